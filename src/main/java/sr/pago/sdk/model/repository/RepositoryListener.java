/*
 * Typed result of a Repository call: the parsed response, a status code as a string with its
 * reason, or a declined card.
 */
package sr.pago.sdk.model.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sr.pago.sdk.model.dto.CardPaymentError;

public interface RepositoryListener<T> {
    void onSuccess(@Nullable T result);

    void onError(@NonNull String errorCode, String errorMessage);

    void onError(CardPaymentError error);
}
