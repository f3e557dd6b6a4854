/*
 * Stand-in for the payments API, which cannot be reached from here: an HTTP server on 127.0.0.1
 * (ephemeral port) for the tests and the example, set up with one application (token, secret,
 * bundle), its users and a token lifetime. It logs users and apps in, issues bearer tokens, charges
 * cards, keeps the payments it approved and cancels them. The SDK reaches it through the app's
 * manifest meta-data "sr_pago_api_url" = url().
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.srpago.sdkentities.reader.Definitions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentsApi implements AutoCloseable {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String application;
    private final String bundle;
    private final long tokenLifetimeMillis;
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();
    private final Map<String, String> cardTokens = new ConcurrentHashMap<>();

    public PaymentsApi(String appToken, String appSecret, String bundle, long tokenLifetimeMillis) throws IOException {
        this.application = appToken + " " + appSecret;
        this.bundle = bundle;
        this.tokenLifetimeMillis = tokenLifetimeMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                answer(exchange, 500, error(String.valueOf(e)));
            }
        });
        server.start();
    }

    public void addUser(String username, String password, String email, String phone) {
        users.put(username, new String[]{password, email, phone});
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonElement json = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JsonObject body = json.isJsonObject() ? json.getAsJsonObject() : null;
        boolean appKnown = application.equals(exchange.getRequestHeaders().getFirst("AuthorizationToken"));
        if (path.startsWith("/v1/auth/")) {
            String username = text(body, "username");
            String[] user = username == null ? null : users.get(username);
            boolean userLogin = path.equals("/v1/auth/login-my") && user != null && user[0].equals(text(body, "password"));
            boolean appLogin = path.equals("/v1/auth/login/application") && bundle.equals(text(body, "applicationBundle"));
            answer(exchange, 200, appKnown && (userLogin || appLogin) ? login(userLogin ? username : bundle, user)
                    : gson.toJsonTree(Map.of("isSuccess", false, "failure", Map.of("message", "Credenciales incorrectas"))).getAsJsonObject());
            return;
        }
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        if (!appKnown || tokens.getOrDefault(bearer, 0L) <= System.currentTimeMillis()) {
            answer(exchange, 401, error("Token inválido o expirado"));
        } else if (path.equals("/v1/time")) {
            answer(exchange, 200, gson.toJsonTree(Map.of("currentDate", format("yyyyMMddHHmmss", System.currentTimeMillis()))).getAsJsonObject());
        } else if (path.equals("/v1/payments/card")) {
            pay(exchange, body);
        } else if (path.startsWith("/v1/payments/")) {
            JsonObject payment = payments.get(path.substring("/v1/payments/".length()));
            answer(exchange, payment == null ? 404 : 200, payment == null ? error("Pago no encontrado") : payment);
        } else if (path.matches("/v1/operations/[^/]+/cancel")) {
            String transaction = path.split("/")[3];
            JsonObject payment = payments.values().stream().filter(p -> transaction.equals(text(p, "transaction"))).findFirst().orElse(null);
            if (payment == null) {
                answer(exchange, 404, error("Operación no encontrada"));
            } else if ("CANCELED".equals(text(payment, "status"))) {
                answer(exchange, 409, error("La operación ya fue cancelada"));
            } else {
                payment.addProperty("status", "CANCELED");
                answer(exchange, 200, payment);
            }
        } else {
            answer(exchange, 404, error("No encontrado"));
        }
    }

    private JsonObject login(String userName, String[] user) {
        String token = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() + tokenLifetimeMillis;
        tokens.put(token, expires);
        return gson.toJsonTree(Map.of("isSuccess", true,
                "connection", Map.of("token", token, "expires", format(Definitions.Companion.TIMESTAMP(), expires)),
                "profileData", Map.of("userName", userName, "email", user == null ? "" : user[1], "phone", user == null ? "" : user[2])))
                .getAsJsonObject();
    }

    /** Approves a Luhn-valid, unexpired card or a card token issued here; anything else is declined with 402. */
    private void pay(HttpExchange exchange, JsonObject body) throws IOException {
        String cardToken = text(body, "cardToken");
        if (cardToken == null && body.has("card")) {
            JsonObject card = body.getAsJsonObject("card");
            String number = text(card, "number");
            if (luhn(number) && !YearMonth.parse(text(card, "expiration"), DateTimeFormatter.ofPattern("MM/yy")).isBefore(YearMonth.now())) {
                cardToken = cardTokens.computeIfAbsent(number, n -> UUID.randomUUID().toString());
            }
        } else if (!cardTokens.containsValue(cardToken)) {
            cardToken = null;
        }
        if (cardToken == null) {
            answer(exchange, 402, error("Tarjeta declinada"));
            return;
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("token", UUID.randomUUID().toString());
        payment.addProperty("transaction", String.valueOf(payments.size() + 1000001));
        payment.addProperty("cardToken", cardToken);
        for (String field : new String[]{"amount", "tip", "reference", "months", "date"}) {
            payment.add(field, body.get(field));
        }
        payment.addProperty("status", "APPROVED");
        payments.put(text(payment, "token"), payment);
        answer(exchange, 200, payment);
    }

    private static boolean luhn(String number) {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 - (digit > 4 ? 9 : 0);
        }
        return sum % 10 == 0;
    }

    private static String text(JsonObject object, String name) {
        return object == null || !object.has(name) || object.get(name).isJsonNull() ? null : object.get(name).getAsString();
    }

    private static String format(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(Definitions.Companion.GMT()));
        return format.format(new Date(millis));
    }

    private JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
