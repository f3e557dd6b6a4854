/*
 * OperationsServices.cancelOperation reports through it whether the cancel request succeeded, or
 * the reason it failed.
 */
package sr.pago.sdk.interfaces;

public interface CancelOperationListener {
    void onCancelSuccess();

    void onCancelError(String message);
}
