/*
 * Builds and sends the SDK's HTTP calls. request first looks up the stored bearer token
 * asynchronously. It then reads the manifest release flag to choose the production or sandbox base
 * URL, sets the JSON, SDK and bearer headers, and hands the call to a new Connection, which
 * answers on the main thread. call adapts request to a typed RepositoryListener, so getServerTime
 * and makeCardPayment only name an endpoint, a method and a response class.
 */
package sr.pago.sdk.model.repository;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.srpago.connectionmanager.Connection;
import com.srpago.connectionmanager.ConnectionError;
import com.srpago.connectionmanager.ConnectionErrorListener;
import com.srpago.connectionmanager.ConnectionListener;
import com.srpago.connectionmanager.ConnectionMethod;
import com.srpago.connectionmanager.ConnectionRequest;
import com.srpago.sdkentities.reader.Definitions;
import com.srpago.storagemanager.repository.AccountRepository;

import java.io.Serializable;
import java.util.HashMap;

import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.dto.ServerTime;
import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;

/**
 * The SDK's API requests. Each one sends the SDK key and secret and the stored account's token.
 */
public class Repository {
    /**
     * Used for the token lookup, the manifest meta-data and each new Connection.
     */
    private final Context context;

    public Repository(Context context) {
        this.context = context;
    }

    /**
     * Sends a request to the API chosen by the manifest's sr_pago_release_mode.
     */
    public <R extends Serializable> void request(String endPoint, ConnectionMethod method, Object body, Class<R> responseClass,
                                                 ConnectionListener listener, ConnectionErrorListener errorListener) {
        // The request is built inside this callback so that the token lookup has finished; when
        // tokenInfo is null the request goes out without an Authorization header.
        AccountRepository.Companion.getBearerTokenAndExpiration(context, tokenInfo -> {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // A missing sr_pago_release_mode flag reads as false, so the sandbox URL is used.
                boolean releaseMode = ai.metaData.getBoolean("sr_pago_release_mode", false);
                // Connection still replaces this base URL when the manifest sets sr_pago_api_url.
                Connection connection = new Connection(context, releaseMode ? "https://api.payments.example" : "https://sandbox-api.payments.example");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("AuthorizationToken", Definitions.Companion.getSdkKey() + " " + Definitions.Companion.getSdkSecret());
                if (tokenInfo != null) {
                    // Only the first element of tokenInfo is sent, as the bearer token.
                    headers.put("Authorization", "Bearer " + tokenInfo.getFirst());
                }
                ConnectionRequest connectionRequest = new ConnectionRequest(endPoint, method, body);
                connectionRequest.setHeaders(headers);
                // The listeners run later on the main thread, posted there by Connection.
                connection.makeConnection(connectionRequest, responseClass, listener, errorListener);
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package not being found is reported with code 0, the same code
                // Connection gives its local failures, so call routes it to onError(code, reason)
                // as "0".
                errorListener.onErrorResponse(new ConnectionError(0, e.getMessage()));
            }
        });
    }

    /**
     * The parsed ServerTime reaches onSuccess; any failure reaches onError with the status code as
     * a string.
     */
    public void getServerTime(RepositoryListener<ServerTime> listener) {
        call("/v1/time", ConnectionMethod.GET, null, ServerTime.class, listener);
    }

    /**
     * A declined card (HTTP 402) reaches onError(CardPaymentError); other failures onError(code, reason).
     */
    public void makeCardPayment(HashMap<String, Object> body, RepositoryListener<PaymentTokenInfoRS> listener) {
        call("/v1/payments/card", ConnectionMethod.POST, body, PaymentTokenInfoRS.class, listener);
    }

    /**
     * Turns request into RepositoryListener callbacks. Example: a 402 whose body is
     * {"message":"x"} reaches onError(CardPaymentError) with message x, a 500 reaches
     * onError("500", reason), and a timeout reaches onError("0", exception message).
     */
    private <R extends Serializable> void call(String endPoint, ConnectionMethod method, Object body, Class<R> responseClass,
                                               RepositoryListener<R> listener) {
        request(endPoint, method, body, responseClass, new ConnectionListener() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Serializable> void onSuccessResponse(@NonNull T response) {
                // Connection parses the body into responseClass, whose type is R, so this
                // unchecked cast holds.
                listener.onSuccess((R) response);
            }
        }, connectionError -> {
            if (connectionError.getCode() == 402) {
                listener.onError(new CardPaymentError(connectionError.getReason()));
            } else {
                listener.onError(String.valueOf(connectionError.getCode()), connectionError.getReason());
            }
        });
    }
}
