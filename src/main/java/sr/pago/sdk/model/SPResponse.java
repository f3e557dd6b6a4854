/*
 * Carries a web service's result objects in a mutable list; PaymentService puts one
 * PaymentTokenInfoRS in it.
 */
package sr.pago.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class SPResponse {
    private final List<Object> items = new ArrayList<>();

    public List<Object> getItems() {
        return items;
    }
}
