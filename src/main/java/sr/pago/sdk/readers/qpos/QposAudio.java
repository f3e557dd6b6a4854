/*
 * QPOS_AUDIO_READER connects with the fixed address "audio" instead of a MAC; its disconnect
 * callback disconnects it and fails a running transaction.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.BaseReader;

public class QposAudio extends BaseReader {
    public QposAudio(Context context) {
        super(context, SrPagoDefinitions.Reader.QPOS_AUDIO_READER);
    }

    @Override
    protected String getAddress(Context context) {
        return "audio";
    }

    public void onReaderDisconnected() {
        onUnplugged();
    }
}
