/*
 * Looks up a payment by its token through Repository and answers in the WebServiceListener form. A
 * success wraps the parsed PaymentTokenInfoRS as the single item of an SPResponse, with code 200.
 * A failure passes the HTTP status, or 0 for a local failure, with a null response. Both carry
 * WS_PAYMENT_TOKEN_INFO as the service id.
 */
package sr.pago.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;

import com.srpago.connectionmanager.ConnectionListener;
import com.srpago.connectionmanager.ConnectionMethod;

import java.io.Serializable;

import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;

public class PaymentService {
    /**
     * Service id that this class passes to its listener, so one listener can tell its calls apart.
     */
    public static final int WS_PAYMENT_TOKEN_INFO = 1;

    /**
     * The payment that the token names reaches onSuccess as the response's one item.
     */
    public static void getTokenInfo(Context context, String token, WebServiceListener listener) {
        // The token is appended to the path as given.
        new Repository(context).request("/v1/payments/" + token, ConnectionMethod.GET, null, PaymentTokenInfoRS.class,
                new ConnectionListener() {
                    @Override
                    public <R extends Serializable> void onSuccessResponse(@NonNull R response) {
                        SPResponse spResponse = new SPResponse();
                        spResponse.getItems().add(response);
                        // The code passed is the constant 200, whatever 2xx status arrived.
                        listener.onSuccess(200, spResponse, WS_PAYMENT_TOKEN_INFO);
                    }
                }, connectionError -> listener.onError(connectionError.getCode(), null, WS_PAYMENT_TOKEN_INFO));
    }
}
