/*
 * Reports an authentication attempt: success, or failure with a message.
 */
package sr.pago.sdk.interfaces;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(String message);
}
