/*
 * Gets a web service's HTTP code, response and service id, on success or on error.
 */
package sr.pago.sdk.connection;

import sr.pago.sdk.model.SPResponse;

public interface WebServiceListener {
    void onSuccess(int code, SPResponse response, int webService);

    void onError(int code, SPResponse response, int webService);
}
