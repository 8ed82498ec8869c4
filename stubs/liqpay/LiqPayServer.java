/*
 * Stand-in for LiqPay's mobile API server (https://www.liqpay.com/api/mob/), which can't be
 * reached here. It serves, on 127.0.0.1, only the calls that this library makes, and keeps in
 * memory the saved cards and the payments of each public key and device. The tests and the example
 * point the library at it with the system property liqpay.url.
 */
package liqpay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class LiqPayServer {

    private static final String PATH = "/api/mob/";
    /** The page's callback URL, which the library's BrowserActivity watches. */
    private static final String CALLBACK = "https://www.liqpay.com/api/mob/callback?status=";
    private static final String STATUS_WAITING = "3ds_cvv_verify";
    private static final String STATUS_SUCCESS = "success";

    private final HttpServer mServer;
    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, Payment> mPayments = new HashMap<>();
    private long mLastPaymentId;

    /** Starts listening on 127.0.0.1 at the port, or at any free one for 0. */
    public LiqPayServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    /** The address for liqpay.url, with the trailing slash that the endpoints follow. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(PATH.length());
        try {
            switch (call) {
                case "POST card_list":
                    reply(exchange, cardList(device(request(exchange))));
                    break;
                case "POST pay":
                    reply(exchange, pay(request(exchange)));
                    break;
                case "POST report":
                    reply(exchange, report(device(request(exchange))));
                    break;
                case "GET checkout":
                    checkout(exchange);
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found");
            }
        } catch (ApiError e) {
            reply(exchange, error(e.code, e.getMessage()));
        } catch (JSONException e) {
            reply(exchange, error("wrong_request", "The request is not JSON"));
        }
    }

    private JSONObject cardList(Device device) throws JSONException {
        JSONArray cards = new JSONArray();
        for (Card card : device.cards) {
            cards.put(new JSONObject().put("name", card.name).put("card_token", card.token)
                    .put("is_default", card.isDefault));
        }
        return ok().put("card_list", cards);
    }

    private JSONObject pay(JSONObject request) throws JSONException {
        Device device = device(request);
        String amount = request.optString("amount");
        if (!isPositive(amount)) throw new ApiError("wrong_amount", "The amount must be a positive number");
        String currency = request.optString("currency");
        if (currency.isEmpty()) throw new ApiError("no_currency", "The currency is missing");
        String description = request.optString("description");
        if (description.isEmpty()) throw new ApiError("no_description", "The description is missing");
        Card card = null;
        if (request.has("card_token")) {
            card = device.findCard(request.getString("card_token"));
            if (card == null) throw new ApiError("unknown_card", "No saved card has this token");
        }

        Payment payment = new Payment(String.valueOf(++mLastPaymentId), device, amount, currency, description);
        device.payments.add(payment);
        mPayments.put(payment.id, payment);
        JSONObject reply = ok().put("payment_id", payment.id);
        if (card != null) {
            payment.finish(card.name);
            return reply.put("status", payment.status);
        }
        return reply.put("status", payment.status).put("redirect_to", getUrl() + "checkout?payment_id=" + payment.id);
    }

    private JSONObject report(Device device) throws JSONException {
        JSONArray data = new JSONArray();
        for (Payment p : device.payments) {
            data.put(new JSONObject().put("id", p.id).put("amount", p.amount).put("currency", p.currency)
                    .put("amount_origin", p.amount).put("currency_origin", p.currency)
                    .put("create_date", p.createDate)
                    .put("end_date", p.endDate == null ? JSONObject.NULL : p.endDate)
                    .put("description", p.description).put("sender_card", p.senderCard)
                    .put("status", p.status).put("type", "buy"));
        }
        return ok().put("data", data);
    }

    /** The card page: a form without a card; with one, it completes the payment and redirects. */
    private void checkout(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String id = query.getOrDefault("payment_id", "");
        String card = query.get("card");
        if (card == null) {
            String value = id.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Card payment</title></head><body>"
                    + "<form method=\"get\" action=\"checkout\"><input type=\"hidden\" name=\"payment_id\" value=\"" + value + "\">"
                    + "Card number <input name=\"card\"> <input type=\"submit\" value=\"Pay\"></form></body></html>");
            return;
        }

        Payment payment = mPayments.get(id);
        String location;
        if (payment == null) {
            location = errorCallback("unknown_payment", "No payment has this id");
        } else if (payment.endDate != null) {
            location = errorCallback("payment_finished", "This payment is already finished");
        } else {
            payment.finish(payment.device.saveCard(card).name);
            location = CALLBACK + STATUS_SUCCESS + "&payment_id=" + payment.id;
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private Device device(JSONObject request) {
        String key = request.optString("public_key");
        String hashDevice = request.optString("hash_device");
        if (key.isEmpty() || hashDevice.isEmpty()) {
            throw new ApiError("no_device", "public_key and hash_device are required");
        }
        return mDevices.computeIfAbsent(key + "\n" + hashDevice, k -> new Device());
    }

    private static boolean isPositive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static JSONObject request(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "ok");
    }

    private static JSONObject error(String code, String description) {
        return new JSONObject(Map.of("result", "error", "code", code, "description", description));
    }

    private static String errorCallback(String code, String description) {
        return CALLBACK + "error&err_code=" + code + "&err_descr=" + URLEncoder.encode(description, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    private static final class Device {
        final List<Card> cards = new ArrayList<>();
        final List<Payment> payments = new ArrayList<>();

        Card findCard(String token) {
            for (Card card : cards) {
                if (card.token.equals(token)) return card;
            }
            return null;
        }

        /** Saves the card under its number masked but for the last four digits. */
        Card saveCard(String number) {
            int shown = Math.max(0, number.length() - 4);
            Card card = new Card("*".repeat(shown) + number.substring(shown), UUID.randomUUID().toString(), cards.isEmpty());
            cards.add(card);
            return card;
        }
    }

    private static final class Card {
        final String name;
        final String token;
        final boolean isDefault;

        Card(String name, String token, boolean isDefault) {
            this.name = name;
            this.token = token;
            this.isDefault = isDefault;
        }
    }

    private static final class Payment {
        final String id;
        final Device device;
        final String amount;
        final String currency;
        final String description;
        final long createDate = System.currentTimeMillis();
        Long endDate;
        String senderCard;
        String status = STATUS_WAITING;

        Payment(String id, Device device, String amount, String currency, String description) {
            this.id = id;
            this.device = device;
            this.amount = amount;
            this.currency = currency;
            this.description = description;
        }

        void finish(String cardName) {
            senderCard = cardName;
            status = STATUS_SUCCESS;
            endDate = System.currentTimeMillis();
        }
    }
}
