package sr.pago.sdk.model.dto;

/**
 * A card payment that the API declined.
 */
public class CardPaymentError {
    private final String message;

    public CardPaymentError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
