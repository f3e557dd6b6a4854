package sr.pago.sdk.model.dto;

import java.io.Serializable;

public class ServerTime implements Serializable {
    private String currentDate;

    /**
     * @return the server's clock as yyyyMMddHHmmss.
     */
    public String getCurrentDate() {
        return currentDate;
    }
}
