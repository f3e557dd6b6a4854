/*
 * NEWLAND_ME30 keeps BaseReader's behavior and connects to the MAC that SrPagoTP returns.
 */
package sr.pago.sdk.readers.newland;

import android.content.Context;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.BaseReader;

public class NewlandME30 extends BaseReader {
    public NewlandME30(Context context) {
        super(context, SrPagoDefinitions.Reader.NEWLAND_ME30);
    }
}
