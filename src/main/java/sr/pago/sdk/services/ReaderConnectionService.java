package sr.pago.sdk.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import sr.pago.sdk.SrPagoTP;

/**
 * Every second, on the main looper, posts whether the reader is connected to
 * SrPagoTP.mReaderConnectionLiveData when that has changed.
 */
public class ReaderConnectionService implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Boolean connected;

    public ReaderConnectionService(Context context) {
        handler.post(this);
    }

    @Override
    public void run() {
        boolean now = SrPagoTP.getInstance().isReaderConnected();
        if (connected == null || connected != now) {
            connected = now;
            SrPagoTP.getInstance().mReaderConnectionLiveData.setValue(now);
        }
        handler.postDelayed(this, 1000);
    }
}
