/*
 * Payment tests with one reader at BB:01: the tests log in, start the reader, pay, show a card
 * through CardDevice and check the listener's events and, once approved, the details fetched by
 * payment token.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.srpago.sdkentities.reader.SrPagoDefinitions.Reader;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Status;

import org.junit.Test;

import java.util.HashMap;

import device.CardDevice;

public class PaymentTest extends SdkTest {
    /**
     * The false third argument marks a chip card; true, as in the band card test, a band card.
     */
    private static final CardDevice.Card CHIP_CARD = new CardDevice.Card("4242424242424242", "12/99", false);

    /**
     * Pairs the same address the device is plugged in at, so startReader connects to it.
     */
    private CardDevice startReader() {
        CardDevice device = CardDevice.plugIn("BB:01", "SN-1", "1.0", "90");
        srPago.prepareReaderType(Reader.QPOS_BLUETOOTH_READER);
        srPago.setBluetoothAddress("BB:01");
        srPago.startReader(context, events);
        return device;
    }

    /**
     * Returns with the reader waiting for a card, so the caller only has to show one.
     */
    private CardDevice startPayment() throws Exception {
        login("secreto");
        CardDevice device = startReader();
        srPago.makePayment(100, 10, "ref-1", events);
        awaitEvent("ON_WAITING_CARD:null");
        return device;
    }

    private String approvedToken() {
        // Stops at approval or any payment error and asserts approval, showing the last event if
        // not; String.valueOf covers an empty list, where last gives null.
        await(() -> String.valueOf(events.last()).matches("ON_TRANSACTION_APPROVED:.*|paymentError:.*"));
        assertTrue(events.last(), events.last().startsWith("ON_TRANSACTION_APPROVED:"));
        return events.last().substring("ON_TRANSACTION_APPROVED:".length());
    }

    @Test
    public void approvedPaymentIsReadAndRefundedOnce() throws Exception {
        login("secreto");
        startReader();
        srPago.requestServerTime(context);
        // A token the API does not know is reported to the info listener as NO_INTERNET.
        srPago.getPaymentTokenInfo("unknown", events);
        awaitEvent("infoError:NO_INTERNET");
        HashMap<String, Object> connectData = new HashMap<>();
        connectData.put("seller", "7");
        srPago.makePayment(150, 10, "ref-1", events, connectData);
        CardDevice.connect("BB:01").showCard(CHIP_CARD);
        srPago.getPaymentTokenInfo(approvedToken(), events);
        awaitEvent("paymentInfo");
        assertEquals(150, events.paymentInfo.getAmount(), 0);
        assertEquals("ref-1", events.paymentInfo.getReference());
        assertEquals("APPROVED", events.paymentInfo.getStatus());
        assertTrue(events.paymentInfo.getDate().matches("\\d{14}"));
        srPago.makeRefund(context, events.paymentInfo.getTransaction(), events);
        awaitEvent("canceled");
        // A second refund of the same transaction fails with the API's message.
        srPago.makeRefund(context, events.paymentInfo.getTransaction(), events);
        awaitEvent("cancelError:La operación ya fue cancelada");
        // After unpairing, the test also expects INVALID_READER on the payment listener, which
        // awaitEvent finds anywhere in the list.
        srPago.clearReaderVinculation(context);
        srPago.requestServerTime(context);
        srPago.makeRefund(context, "999", events);
        awaitEvent("cancelError:Operación no encontrada");
        awaitEvent("paymentError:INVALID_READER");
    }

    @Test
    public void cardTokenPaysWithoutACard() throws Exception {
        startPayment().showCard(CHIP_CARD);
        srPago.getPaymentTokenInfo(approvedToken(), events);
        awaitEvent("paymentInfo");
        // Empties the list for the token payments; paymentInfo is a field, so the card token read
        // next is kept.
        events.clear();
        // The last argument is the first payment's card token; no card is shown, yet the payment
        // is approved.
        srPago.makePayment(20, 0, "ref-2", "aff", events, null, events.paymentInfo.getCardToken());
        approvedToken();
        // A token the API never issued is declined.
        srPago.makePayment(20, 0, "ref-3", "aff", events, null, "not-issued");
        awaitEvent("paymentError:PAYMENT_DECLINED");
    }

    @Test
    public void monthsAreAskedFromTheMinimumAmount() throws Exception {
        login("secreto");
        startReader();
        // The minimum is inclusive: a payment of exactly 300 brings the months prompt.
        srPago.setMinMSIAmount(300);
        srPago.makePayment(300, 0, "ref-1", events);
        CardDevice.connect("BB:01").showCard(CHIP_CARD);
        awaitEvent("ON_SELECT_MONTHS:null");
        srPago.selectMonths(6);
        srPago.getPaymentTokenInfo(approvedToken(), events);
        awaitEvent("paymentInfo");
        assertEquals(6, events.paymentInfo.getMonths());
    }

    @Test
    public void bandCardsAreRefusedWhenSetSo() throws Exception {
        login("secreto");
        startReader();
        srPago.setBandCardPreference(false);
        srPago.makePayment(100, 0, "ref-1", events);
        CardDevice.connect("BB:01").showCard(new CardDevice.Card("4242424242424242", "12/99", true));
        awaitEvent("paymentError:BAND_CARD_NOT_ALLOWED");
    }

    @Test
    public void invalidCardIsDeclined() throws Exception {
        startPayment().showCard(new CardDevice.Card("4242424242424241", "12/99", false));
        awaitEvent("paymentError:PAYMENT_DECLINED");
    }

    @Test
    public void paymentNeedsAConnectedIdleReaderAndAValidToken() throws Exception {
        // The reader is started before any login, so the payment fails with NO_TOKEN.
        startReader();
        srPago.makePayment(100, 0, "ref-1", events);
        awaitEvent("paymentError:NO_TOKEN");
        login("secreto");
        srPago.makePayment(100, 0, "ref-1", events);
        awaitEvent("ON_WAITING_CARD:null");
        // These checks read last() without waiting, so READER_BUSY, the cancel and
        // NO_READER_CONNECTED are reported before each call returns.
        srPago.makePayment(100, 0, "ref-1", events);
        assertEquals("paymentError:READER_BUSY", events.last());
        srPago.cancelPayment();
        assertEquals("ON_TRANSACTION_CANCELED:null", events.last());
        assertEquals(Status.ON_TRANSACTION_CANCELED, srPago.getLastStatus());
        CardDevice.connect("BB:01").unplug();
        srPago.makePayment(100, 0, "ref-1", events);
        assertEquals("paymentError:NO_READER_CONNECTED", events.last());
    }

    @Test
    public void expiredTokenIsRefused() throws Exception {
        // Replaces the API with one whose tokens last 0 ms, so the login token is already expired
        // at payment; closeApi then closes the new one.
        api.close();
        startApi(0);
        startReader();
        login("secreto");
        srPago.makePayment(100, 0, "ref-1", events);
        awaitEvent("paymentError:TOKEN_EXPIRED");
    }
}
