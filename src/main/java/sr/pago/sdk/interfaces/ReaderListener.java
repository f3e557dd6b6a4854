/*
 * BaseReader sends it the connected device's ReaderInfo, or NO_READER_CONNECTED when there is no
 * device to connect or read.
 */
package sr.pago.sdk.interfaces;

import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.model.database.ReaderInfo;

public interface ReaderListener {
    void onError(SrPagoDefinitions.Error error);

    void onReaderInfo(ReaderInfo readerInfo);
}
