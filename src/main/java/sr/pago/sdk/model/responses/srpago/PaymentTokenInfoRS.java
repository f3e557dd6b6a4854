/*
 * Holds a payment as the API returns it. Connection fills the fields from the JSON body with Gson
 * by field name, and any field missing from the JSON stays null or zero; the getters only read
 * them. The same class is the parse target for card charges, token lookups and cancel requests,
 * and BaseReader takes the token of an approved charge.
 */
package sr.pago.sdk.model.responses.srpago;

import java.io.Serializable;

public class PaymentTokenInfoRS implements Serializable {
    private String token;
    private String transaction;
    private String cardToken;
    private double amount;
    private double tip;
    private String reference;
    private int months;
    private String status;
    private String date;

    public String getToken() {
        return token;
    }

    public String getTransaction() {
        return transaction;
    }

    public String getCardToken() {
        return cardToken;
    }

    public double getAmount() {
        return amount;
    }

    public double getTip() {
        return tip;
    }

    public String getReference() {
        return reference;
    }

    public int getMonths() {
        return months;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }
}
