/*
 * Base for the SDK tests under Robolectric: before each test it drops the SrPagoTP singleton,
 * starts a fresh payments API with one user, writes its URL and app keys into the app's meta-data
 * and sets the SDK credentials; after each test it closes the API. Events records every callback
 * as a string, and await drives the main looper so results posted from background threads arrive.
 */
package sr.pago.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;
import com.srpago.sdkentities.reader.model.database.ReaderInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.PaymentsApi;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.TMPaymentInfoListener;
import sr.pago.sdk.interfaces.TerminalListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;

/**
 * A fresh SrPagoTP in an app whose meta-data points the SDK at the payments API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected final Events events = new Events();
    protected PaymentsApi api;
    protected SrPagoTP srPago;

    @Before
    public void setUpSdk() throws Exception {
        // Clears the static srPago field by reflection so getInstance builds a new SrPagoTP and no
        // state carries over between tests.
        Field instance = SrPagoTP.class.getDeclaredField("srPago");
        instance.setAccessible(true);
        instance.set(null, null);
        srPago = SrPagoTP.getInstance();
        // Tokens last 60 000 ms here; expiredTokenIsRefused swaps in an API with 0 ms.
        startApi(60_000);
        SrPagoTP.setCredentials("app-token", "app-secret");
    }

    /** Starts the API stand-in with "ana", whose tokens last tokenLifetimeMillis, and points the app at it. */
    protected void startApi(long tokenLifetimeMillis) throws Exception {
        // Built with the same app keys the meta-data and setCredentials hand the SDK, and with the
        // app's package name.
        api = new PaymentsApi("app-token", "app-secret", context.getPackageName(), tokenLifetimeMillis);
        api.addUser("ana", "secreto", "ana@example.com", "5512345678");
        Bundle metaData = new Bundle();
        metaData.putString("sr_pago_debug_application_token", "app-token");
        metaData.putString("sr_pago_debug_application_secret", "app-secret");
        metaData.putString("sr_pago_api_url", api.url());
        // Writes the bundle into the app's package info through the Robolectric package manager
        // shadow, so later reads of the app's meta-data see the API URL.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    @After
    public void closeApi() {
        api.close();
    }

    /** Runs the main looper until done, for ten seconds at most. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        // Each pass idles the main looper, so results the SDK's background threads posted there
        // run on this thread, then sleeps 5 ms to let those threads work.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected void awaitEvent(String event) {
        // Matches the event anywhere in the list, so an earlier identical event satisfies it at
        // once.
        await(() -> events.contains(event));
    }

    protected void login(String password) {
        // Waits for any new event, success or error; callers check last() for which.
        int before = events.size();
        SrPagoTP.authenticateUser(context, "ana", password, events);
        await(() -> events.size() > before);
    }

    /** Every callback of the SDK, as "name" or "name:value". */
    protected static class Events extends CopyOnWriteArrayList<String> implements AuthListener, PaymentListener, ReaderListener,
            TMPaymentInfoListener, CancelOperationListener, UpdateReaderListener, TerminalListener {
        /**
         * paymentInfo and readerInfo are set before their event is added, so once a test has seen
         * the event the field is filled in.
         */
        PaymentTokenInfoRS paymentInfo;
        ReaderInfo readerInfo;

        String last() {
            // null on an empty list.
            return isEmpty() ? null : get(size() - 1);
        }

        public void onAuthSuccess() { add("authSuccess"); }

        public void onAuthError(String message) { add("authError:" + message); }

        /**
         * The message is dropped; only the Error is recorded.
         */
        public void onPaymentError(SrPagoDefinitions.Error error, String message) { add("paymentError:" + error); }

        /**
         * A null message is recorded as the text null, as in ON_WAITING_CARD:null.
         */
        public void onUpdateMessage(SrPagoDefinitions.Status status, String message) { add(status + ":" + message); }

        public void onError(SrPagoDefinitions.Error error) { add("readerError:" + error); }

        public void onReaderInfo(ReaderInfo readerInfo) { this.readerInfo = readerInfo; add("readerInfo"); }

        public void onPaymentTokenInfoSuccess(PaymentTokenInfoRS paymentTokenInfo) { paymentInfo = paymentTokenInfo; add("paymentInfo"); }

        public void onError(String message, SrPagoDefinitions.Error error) { add("infoError:" + error); }

        public void onCancelSuccess() { add("canceled"); }

        public void onCancelError(String message) { add("cancelError:" + message); }

        public void onUpdateSuccess() { add("updated"); }

        public void onUpdateError(String message) { add("updateError"); }

        public void onPaymentRequest(double amount, double tip, String reference) { add("paymentRequest:" + amount + "," + tip + "," + reference); }
    }
}
