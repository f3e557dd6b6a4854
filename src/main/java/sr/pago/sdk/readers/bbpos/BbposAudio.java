/*
 * BBPOS_AUDIO_READER connects with the fixed address "audio" instead of a MAC; its unplug callback
 * disconnects it and fails a running transaction.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.BaseReader;

public class BbposAudio extends BaseReader {
    public BbposAudio(Context context) {
        super(context, SrPagoDefinitions.Reader.BBPOS_AUDIO_READER);
    }

    @Override
    protected String getAddress(Context context) {
        return "audio";
    }

    public void onAudioDeviceUnplugged() {
        onUnplugged();
    }
}
