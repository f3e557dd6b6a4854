/*
 * Receives a payment token lookup's result: the payment's details, or a message with an SDK error.
 */
package sr.pago.sdk.interfaces;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;

public interface TMPaymentInfoListener {
    void onPaymentTokenInfoSuccess(PaymentTokenInfoRS paymentTokenInfo);

    void onError(String message, SrPagoDefinitions.Error error);
}
