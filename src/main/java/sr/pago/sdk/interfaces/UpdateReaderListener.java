/*
 * Reports the outcome of BaseReader.updateReader's file install, with a message on failure.
 */
package sr.pago.sdk.interfaces;

public interface UpdateReaderListener {
    void onUpdateSuccess();

    void onUpdateError(String message);
}
