/*
 * Stand-in for the payment server (the maker's server): a small HTTP server on a loopback port
 * given to it, built on the JDK's HttpServer. It serves the payments of data/payments.json, the
 * automaton documents of data/automata/ (filled in with the payment's values and this server's
 * address), the JavaScript libraries of data/js/ and the bank pages of data/bank/, and keeps in
 * memory the payment updates, the notifications and the dumps the app sends.
 *   POST /api/1.0/payment, /api/1.0/updatePayment              a payment (JSON; a payment's "answerAfter"
 *                                                                 is answered only that many seconds later)
 *   GET  /api/1.0/automaton/{id}, /api/1.0/automaton/payment/{id} an automaton document (XML)
 *   POST /api/1.0/notifyOperationComplete/{id}                    the operation's result (a payment's
 *                                                                 "confirmAfter" refuses the first ones,
 *                                                                 "failsBecause" fails the operation)
 *   POST /api/1.0/notifyPreAuthorization/{id}                    refused for a payment "refusedBecause"
 *   POST /api/1.0/notify.../{id}                                 {"success":true}
 *   POST /dump/uploadOk, /dump/uploadError                       empty
 *   GET  /js/version/{id}?min=&es=                               a library's code
 *   GET  /bank/{page}, /bank/{image}.png                          a bank page (HTML) or image
 */
package paymentserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PaymentServer {

    private static final String API = "/api/1.0/";

    private final File data;
    private final HttpServer server;
    /** Answers side by side, so that a late answer holds back no other. */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();
    /** Payments by id, as loaded and then updated. */
    private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();
    private final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<String> dumps = Collections.synchronizedList(new ArrayList<>());

    public PaymentServer(int port, File dataDirectory) throws IOException {
        this.data = dataDirectory;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        JsonObject all = JsonParser.parseString(read("payments.json").replace("${server}", address())).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
            payments.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every call the app made, in order: "call" (its path below the API) and its form fields. */
    public List<Map<String, String>> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public List<String> dumps() {
        synchronized (dumps) {
            return new ArrayList<>(dumps);
        }
    }

    public JsonObject payment(String id) {
        return payments.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> call = type != null && type.contains("form-urlencoded") ? form(body) : new LinkedHashMap<>();
            if (exchange.getRequestURI().getRawQuery() != null) {
                call.putAll(form(exchange.getRequestURI().getRawQuery()));
            }
            call.put("call", path.startsWith(API) ? path.substring(API.length()) : path);
            calls.add(call);
            if (path.startsWith("/dump/")) {
                dumps.add(body);
                send(exchange, 200, "text/plain", "");
            } else if (path.startsWith("/js/version/")) {
                File library = new File(data, "js/" + path.substring("/js/version/".length()) + ".js");
                sendFile(exchange, library, "application/javascript");
            } else if (path.startsWith("/bank/")) {
                String page = path.substring("/bank/".length());
                sendFile(exchange, new File(data, "bank/" + (page.contains(".") ? page : page + ".html")), page.endsWith(".png") ? "image/png" : "text/html");
            } else if (path.equals(API + "payment")) {
                JsonObject payment = payments.get(call.get("paymentId"));
                if (payment != null && payment.has("answerAfter")) {
                    try {
                        Thread.sleep(payment.get("answerAfter").getAsLong() * 1000);
                    } catch (InterruptedException e) {
                        return; // the server stopped first
                    }
                }
                sendPayment(exchange, payment);
            } else if (path.equals(API + "updatePayment")) {
                sendPayment(exchange, update(call));
            } else if (path.startsWith(API + "automaton/payment/")) {
                sendAutomatonOfPayment(exchange, payments.get(path.substring((API + "automaton/payment/").length())));
            } else if (path.startsWith(API + "automaton/")) {
                String id = path.substring((API + "automaton/").length());
                sendAutomaton(exchange, id, id, "", "0", null);
            } else if (path.startsWith(API + "notifyOperationComplete/")) {
                // a payment's bank may confirm the transfer only at its "confirmAfter"-th notification
                String id = path.substring((API + "notifyOperationComplete/").length());
                JsonObject payment = payments.get(id);
                long asked = calls().stream().filter(c -> c.get("call").equals(call.get("call"))).count();
                if (payment != null && payment.has("confirmAfter") && asked < payment.get("confirmAfter").getAsInt()) {
                    send(exchange, 200, "application/json", gson.toJson(refusal("The bank has not confirmed payment " + id + " yet")));
                } else if (payment != null && payment.has("failsBecause")) {
                    send(exchange, 200, "application/json", "{\"success\":true,\"operationResult\":\"failure\",\"resultMessage\":"
                            + gson.toJson(payment.get("failsBecause").getAsString()) + "}");
                } else {
                    send(exchange, 200, "application/json", "{\"success\":true,\"operationResult\":\"success\",\"resultMessage\":"
                            + gson.toJson("Payment " + id + " confirmed") + "}");
                }
            } else if (path.startsWith(API + "notifyPreAuthorization/") && payments.containsKey(path.substring((API + "notifyPreAuthorization/").length()))
                    && payments.get(path.substring((API + "notifyPreAuthorization/").length())).has("refusedBecause")) {
                // a payment the shop no longer takes: the transfer may not go ahead
                send(exchange, 200, "application/json", gson.toJson(refusal(payments.get(path.substring((API + "notifyPreAuthorization/").length())).get("refusedBecause").getAsString())));
            } else if (path.startsWith(API + "notify")) {
                send(exchange, 200, "application/json", "{\"success\":true}");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Sets the chosen bank and e-mail on the payment; an unknown bank or a bad e-mail is refused. */
    private JsonObject update(Map<String, String> call) {
        JsonObject payment = payments.get(call.get("paymentId"));
        if (payment == null) {
            return null;
        }
        String bankId = call.get("bank.id");
        String email = call.get("email");
        if (bank(payment, bankId) == null) {
            return refusal("Unknown bank " + bankId);
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return refusal("Invalid e-mail " + email);
        }
        payment.addProperty("bankId", bankId);
        payment.addProperty("email", email);
        return payment;
    }

    private JsonObject bank(JsonObject payment, String bankId) {
        if (bankId == null || !payment.has("banks")) {
            return null;
        }
        for (JsonElement bank : payment.getAsJsonArray("banks")) {
            if (bank.getAsJsonObject().get("id").getAsString().equals(bankId)) {
                return bank.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject refusal(String error) {
        JsonObject refusal = new JsonObject();
        refusal.addProperty("success", false);
        refusal.addProperty("error", error);
        return refusal;
    }

    private void sendPayment(HttpExchange exchange, JsonObject payment) throws IOException {
        if (payment == null) {
            payment = refusal("Unknown payment");
        } else if (!payment.has("success")) {
            payment = payment.deepCopy();
            payment.addProperty("success", true);
        }
        send(exchange, 200, "application/json", gson.toJson(payment));
    }

    /** The document of the automaton of the payment's bank, filled in with the payment. */
    private void sendAutomatonOfPayment(HttpExchange exchange, JsonObject payment) throws IOException {
        JsonObject bank = payment == null ? null : bank(payment, payment.has("bankId") ? payment.get("bankId").getAsString() : null);
        if (bank == null) {
            send(exchange, 404, "text/plain", "No payment with a bank");
            return;
        }
        sendAutomaton(exchange, bank.get("automaton").getAsString(), payment.get("paymentId").getAsString(),
                payment.get("subject").getAsString(), payment.get("amount").getAsString(), payment);
    }

    private void sendAutomaton(HttpExchange exchange, String automaton, String paymentId, String subject, String amount,
                               JsonObject payment) throws IOException {
        File file = new File(data, "automata/" + automaton + ".xml");
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "No automaton " + automaton);
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("server", address());
        values.put("paymentId", paymentId);
        values.put("subject", subject);
        values.put("amount", amount);
        values.put("merchant", payment == null ? "" : payment.getAsJsonObject("merchant").get("name").getAsString());
        // an automaton started by its id has no payment: its amounts are in pesos
        JsonObject currency = payment == null ? JsonParser.parseString("{code:'CLP',symbolLeft:'$',symbolRight:'',decimalPlaces:0}").getAsJsonObject()
                : payment.getAsJsonObject("merchant").getAsJsonObject("currency");
        for (String key : new String[]{"code", "symbolLeft", "symbolRight", "decimalPlaces"}) {
            values.put("currency." + key, currency.get(key).getAsString());
        }
        String document = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> value : values.entrySet()) {
            document = document.replace("${" + value.getKey() + "}", escapeXml(value.getValue()));
        }
        send(exchange, 200, "text/xml", document);
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
        } else {
            send(exchange, 200, type.startsWith("image/") ? type : type + "; charset=utf-8", Files.readAllBytes(file.toPath()));
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
