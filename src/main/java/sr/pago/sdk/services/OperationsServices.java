/*
 * Posts a cancel request for one operation through Repository and reports to a
 * CancelOperationListener. Any 2xx answer counts as success and the parsed body is not read; a
 * failure passes only the reason, which may be null, and drops the status code.
 */
package sr.pago.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;

import com.srpago.connectionmanager.ConnectionListener;
import com.srpago.connectionmanager.ConnectionMethod;

import java.io.Serializable;

import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;

public class OperationsServices {
    /**
     * Cancels the operation whose transaction is operationId.
     */
    public static void cancelOperation(Context context, CancelOperationListener listener, String operationId) {
        // PaymentTokenInfoRS is only the class the body is parsed into; the POST has a null body,
        // which Connection sends as JSON.
        new Repository(context).request("/v1/operations/" + operationId + "/cancel", ConnectionMethod.POST, null, PaymentTokenInfoRS.class,
                new ConnectionListener() {
                    @Override
                    public <R extends Serializable> void onSuccessResponse(@NonNull R response) {
                        listener.onCancelSuccess();
                    }
                }, connectionError -> listener.onCancelError(connectionError.getReason()));
    }
}
