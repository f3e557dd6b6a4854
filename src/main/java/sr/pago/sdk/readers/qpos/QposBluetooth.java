/*
 * QPOS_BLUETOOTH_READER keeps BaseReader's behavior and connects to the MAC that SrPagoTP returns.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.BaseReader;

public class QposBluetooth extends BaseReader {
    public QposBluetooth(Context context) {
        super(context, SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER);
    }
}
