/*
 * Runs a NanoHTTPD server on the device. serve answers GET /terminal with the device's name, id
 * and Wi-Fi IP as JSON. For POST /payment it reads amount, tip and reference from the JSON body
 * and posts them to the TerminalListener on the main thread, answering OK without waiting for the
 * payment. Any other method or path gets 404. The Wi-Fi helpers read the current connection from
 * WifiManager on each call.
 */
package sr.pago.sdk.webserver;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;

import fi.iki.elonen.NanoHTTPD;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.interfaces.TerminalListener;
import sr.pago.sdk.utils.Logger;

/**
 * The terminal server: a point of sale on the network reads this device at GET /terminal and asks it
 * for a payment at POST /payment.
 */
public class AndroidWebServer<T extends Context> extends NanoHTTPD {
    /**
     * Used only to reach WifiManager through the application context.
     */
    private final T context;
    /**
     * Set from the caller's thread and read on NanoHTTPD's request threads when a payment arrives.
     */
    private TerminalListener terminalListener;

    public AndroidWebServer(int port, T context) {
        super(port);
        this.context = context;
    }

    /**
     * Starts listening on the port the server was built with.
     */
    public void startServer(int port) {
        try {
            // The false makes NanoHTTPD's listening thread a non-daemon thread. A bind failure is
            // only logged, and Logger is off by default, so isServerStarted is how a caller learns
            // the result.
            start(SOCKET_READ_TIMEOUT, false);
        } catch (IOException e) {
            Logger.logWarning("AndroidWebServer", "Port " + port + ": " + e.getMessage());
        }
    }

    public void stopServer() {
        stop();
    }

    public boolean isServerStarted() {
        return isAlive();
    }

    public void setTerminalListener(TerminalListener terminalListener) {
        this.terminalListener = terminalListener;
    }

    /**
     * Same effect as setTerminalListener; a request already accepted keeps the listener it
     * captured.
     */
    public void updateTerminalListener(TerminalListener terminalListener) {
        this.terminalListener = terminalListener;
    }

    private WifiInfo wifiInfo() {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    /**
     * @return the Wi-Fi IPv4 address, dotted; "0.0.0.0" when there is none.
     */
    public String getIp() {
        // The int holds the address with its lowest byte first. Example: 0x0A01A8C0 gives
        // 192.168.1.10. The unsigned shift keeps a high byte of 128 or more from coming out
        // negative.
        int ip = wifiInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    public String getWifiSsid() {
        return wifiInfo().getSSID();
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() == Method.GET && "/terminal".equals(session.getUri())) {
            JsonObject terminal = new JsonObject();
            // Name and id come from SrPagoTP; ip is this device's Wi-Fi address.
            terminal.addProperty("name", SrPagoTP.getInstance().getDeviceName());
            terminal.addProperty("id", SrPagoTP.getInstance().getDeviceId());
            terminal.addProperty("ip", getIp());
            return newFixedLengthResponse(Response.Status.OK, "application/json", terminal.toString());
        }
        if (session.getMethod() == Method.POST && "/payment".equals(session.getUri())) {
            try {
                HashMap<String, String> body = new HashMap<>();
                // For a non-form body, NanoHTTPD puts the raw text under "postData"; a missing or
                // non-JSON body throws, and the catch below answers 400.
                session.parseBody(body);
                JsonObject request = JsonParser.parseString(body.get("postData")).getAsJsonObject();
                if (!request.has("amount")) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "amount is required");
                }
                // Example: {"amount":100,"tip":10} gives tip 10 and reference "", and a missing
                // tip is 0.
                double amount = request.get("amount").getAsDouble();
                double tip = request.has("tip") ? request.get("tip").getAsDouble() : 0;
                String reference = request.has("reference") ? request.get("reference").getAsString() : "";
                // Captured now, so a later updateTerminalListener does not change who receives
                // this request.
                TerminalListener listener = terminalListener;
                // The listener runs on the main thread after the OK has already been returned.
                new Handler(Looper.getMainLooper()).post(() -> listener.onPaymentRequest(amount, tip, reference));
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null".
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
