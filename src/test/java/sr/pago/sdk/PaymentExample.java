/*
 * Walks one payment end to end as a host app would: log in, connect a Bluetooth reader, take a
 * card payment, look up its details by payment token and refund it. Each step waits for its
 * listener event before going on.
 */
package sr.pago.sdk;

import com.srpago.sdkentities.reader.model.database.ReaderInfo;

import org.junit.Test;

import device.CardDevice;

/**
 * The host app's part, on the stand-ins: SdkTest starts the payments API stand-in with an app and
 * the user "ana", and sets the app's meta-data and SrPagoTP.setCredentials. Run it with
 * mvn test -Dtest=PaymentExample
 */
public class PaymentExample extends SdkTest {
    /**
     * Waits until the event is anywhere in the list, then prints the newest event, which may be a
     * later one.
     */
    private void print(String step, String event) {
        awaitEvent(event);
        System.out.println(step + ": " + events.last());
    }

    @Test
    public void payWithABluetoothReader() throws Exception {
        SrPagoTP.authenticateUser(context, "ana", "secreto", events);
        print("Login", "authSuccess");

        // The arguments are address, serial, firmware and battery; the address must match the one
        // set next or the reader does not connect.
        CardDevice reader = CardDevice.plugIn("00:11:22:33:44:55", "SN-0001", "2.1", "85");
        srPago.setBluetoothAddress("00:11:22:33:44:55");
        // Gives startReader a reader type; without one it reports INVALID_READER.
        srPago.saveReaderInfo(context, new ReaderInfo("QPOS_BLUETOOTH_READER", null, null, null));
        srPago.startReader(context, events);
        System.out.println("Reader connected: " + srPago.isReaderConnected());

        srPago.makePayment(250.0, 20.0, "order-1", events);
        print("Payment", "ON_WAITING_CARD:null");
        reader.showCard(new CardDevice.Card("4242424242424242", "12/30", false));
        await(() -> events.last().startsWith("ON_TRANSACTION_APPROVED:"));
        String paymentToken = events.last().substring("ON_TRANSACTION_APPROVED:".length());
        System.out.println("Approved, payment token: " + paymentToken);

        srPago.getPaymentTokenInfo(paymentToken, events);
        awaitEvent("paymentInfo");
        System.out.println("Details: transaction " + events.paymentInfo.getTransaction() + ", amount " + events.paymentInfo.getAmount()
                + ", tip " + events.paymentInfo.getTip() + ", status " + events.paymentInfo.getStatus());

        srPago.makeRefund(context, events.paymentInfo.getTransaction(), events);
        print("Refund", "canceled");
    }
}
