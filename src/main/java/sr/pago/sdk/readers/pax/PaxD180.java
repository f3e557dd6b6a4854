/*
 * PAX_D180 keeps BaseReader's behavior and connects to the MAC that SrPagoTP returns.
 */
package sr.pago.sdk.readers.pax;

import android.content.Context;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.BaseReader;

public class PaxD180 extends BaseReader {
    public PaxD180(Context context) {
        super(context, SrPagoDefinitions.Reader.PAX_D180);
    }
}
