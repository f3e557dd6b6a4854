/*
 * AndroidWebServer calls it on the main thread for each accepted POST /payment.
 */
package sr.pago.sdk.interfaces;

public interface TerminalListener {
    void onPaymentRequest(double amount, double tip, String reference);
}
