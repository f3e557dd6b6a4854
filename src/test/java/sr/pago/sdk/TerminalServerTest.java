package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class TerminalServerTest extends SdkTest {
    /**
     * The request is only sent when the caller reads the response code or body, as
     * HttpURLConnection defers it until then.
     */
    private static HttpURLConnection request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:5960" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    @Test
    public void terminalServerShowsTheDeviceAndTakesPaymentRequests() throws Exception {
        srPago.isReaderPaired(context);
        srPago.setDeviceName("caja 1");
        srPago.setDeviceId("id-9");
        srPago.createServer(context);
        srPago.startServer(context, null);
        assertTrue(srPago.isServerStarted());
        try {
            // The \A delimiter makes Scanner return the whole body as one token.
            String terminal = new Scanner(request("GET", "/terminal", null).getInputStream()).useDelimiter("\\A").next();
            assertEquals("{\"name\":\"caja 1\",\"id\":\"id-9\",\"ip\":\"" + srPago.getDeviceIp() + "\"}", terminal);
            srPago.updateTerminalListener(context, events);
            assertEquals(200, request("POST", "/payment", "{\"amount\":100,\"tip\":5,\"reference\":\"mesa 4\"}").getResponseCode());
            // Amounts arrive as doubles, so 100 and 5 show as 100.0 and 5.0.
            awaitEvent("paymentRequest:100.0,5.0,mesa 4");
            assertEquals(400, request("POST", "/payment", "{\"tip\":5}").getResponseCode());
        } finally {
            // Stopped in finally so the port is released even if an assertion fails.
            srPago.stopServer();
        }
        assertFalse(srPago.isServerStarted());
    }
}
