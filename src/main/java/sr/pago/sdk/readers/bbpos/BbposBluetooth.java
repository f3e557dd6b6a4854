/*
 * BBPOS_BLUETOOTH_READER keeps BaseReader's behavior and connects to the MAC that SrPagoTP
 * returns.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.BaseReader;

public class BbposBluetooth extends BaseReader {
    public BbposBluetooth(Context context) {
        super(context, SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER);
    }
}
