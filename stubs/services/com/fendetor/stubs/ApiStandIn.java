/*
 * Stand-in for the remote Fendetor API, which cannot be reached from here. It runs in-process on
 * 127.0.0.1 and keeps real state in memory, seeded by its caller: one parent account, one app key
 * with its secret, limits keyed by parent/child/limit ids, and the debit transactions it creates.
 * Every request must carry the Authorization header that http.KgAsyncHttpClient builds; it is
 * checked with the SDK's own http.signature.SignatureDecoder.
 */
package com.fendetor.stubs;

import com.fendetor.android.plugin.http.signature.SignatureDecoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiStandIn {

    private static final Pattern AUTH = Pattern.compile(
            "KG-HMAC-SHA256 Credential=\"([^/\"]+)/[^\"]*\", SignedHeaders=\"([^\"]*)\", Signature=\"([^\"]*)\"");
    private static final Pattern LIMIT_PATH = Pattern.compile(
            "/sdk/parent/([^/]+)/child/([^/]+)/limit/([^/]+)(/debitTxns|/debitTxn/(\\d+))?");

    private final String email;
    private final String pin;
    private final String keyId;
    private final String secret;
    private final Map<String, JSONObject> limits = new HashMap<>();
    private final Map<Long, JSONObject> txns = new HashMap<>();
    private final Map<Long, String> txnLimits = new HashMap<>();
    private long lastTxnId;
    private HttpServer server;

    public ApiStandIn(String email, String pin, String keyId, String secret) {
        this.email = email;
        this.pin = pin;
        this.keyId = keyId;
        this.secret = secret;
    }

    /**
     * Seeds one limit. interval is "W" or "M"; reset is in epoch milliseconds.
     */
    public synchronized void addLimit(UUID parent, UUID child, UUID limit, double amount, double balance,
                                      String currencyCode, String interval, long reset) throws JSONException {
        limits.put(parent + "/" + child + "/" + limit, new JSONObject().put("amount", amount).put("balance", balance)
                .put("currencyCode", currencyCode).put("interval", interval).put("reset", reset));
    }

    /**
     * Starts on 127.0.0.1 at the given port (0 picks a free one) and returns the base URL.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        JSONObject answer = null;
        try {
            if (!isSigned(exchange, body)) {
                status = 401;
            } else {
                Object[] result = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("X-Kg-Username"),
                        exchange.getRequestHeaders().getFirst("X-Kg-Password"), body);
                status = (Integer) result[0];
                answer = (JSONObject) result[1];
            }
        } catch (RuntimeException | JSONException e) {
            status = 400;
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Recomputes the signature for the key's secret over the listed headers, the path and the body.
     */
    private boolean isSigned(HttpExchange exchange, byte[] body) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : AUTH.matcher(auth);
        if (m == null || !m.matches() || !keyId.equals(m.group(1))) {
            return false;
        }
        URI uri = URI.create(exchange.getRequestURI().getPath());
        HttpRequestBase request;
        if ("POST".equals(exchange.getRequestMethod())) {
            HttpPost post = new HttpPost(uri);
            post.setEntity(new ByteArrayEntity(body));
            request = post;
        } else {
            request = new HttpGet(uri);
        }
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                request.addHeader(header.getKey(), value);
            }
        }
        try {
            return new SignatureDecoder().getSignature(secret, m.group(2).split(";"), request).equals(m.group(3));
        } catch (ParseException e) {
            // a listed header that the request lacks
            return false;
        }
    }

    /**
     * @return the status code and the JSON to answer with, or null for an empty body.
     */
    private synchronized Object[] answer(String method, String path, String user, String password, byte[] body)
            throws JSONException {
        if ("GET".equals(method) && "/sdk/login".equals(path)) {
            boolean match = email.equals(user) && password != null
                    && pin.equals(new String(Base64.getUrlDecoder().decode(password), StandardCharsets.UTF_8));
            return new Object[] {match ? 200 : 401, null};
        }
        Matcher m = LIMIT_PATH.matcher(path);
        String limitKey = m.matches() ? m.group(1) + "/" + m.group(2) + "/" + m.group(3) : null;
        JSONObject limit = limits.get(limitKey);
        if (limit == null) {
            return new Object[] {404, null};
        }
        if (m.group(4) == null) {
            return "GET".equals(method) ? new Object[] {200, limit} : new Object[] {404, null};
        }
        if (m.group(5) == null) {
            if (!"POST".equals(method)) {
                return new Object[] {404, null};
            }
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            double amount = request.getDouble("amount");
            if (amount > limit.getDouble("balance")) {
                return new Object[] {403, null};
            }
            JSONObject txn = new JSONObject().put("txnId", ++lastTxnId).put("amount", amount)
                    .put("currencyCode", request.getString("currencyCode")).put("complete", false)
                    .put("status", "IN_PROGRESS");
            txns.put(lastTxnId, txn);
            txnLimits.put(lastTxnId, limitKey);
            return new Object[] {200, txn};
        }
        long id = Long.parseLong(m.group(5));
        JSONObject txn = txns.get(id);
        if (txn == null || !limitKey.equals(txnLimits.get(id))) {
            return new Object[] {404, null};
        }
        if ("GET".equals(method)) {
            return new Object[] {200, txn};
        }
        if (!"IN_PROGRESS".equals(txn.getString("status"))) {
            return new Object[] {409, null};
        }
        if (new JSONObject(new String(body, StandardCharsets.UTF_8)).getBoolean("cancel")) {
            txn.put("status", "CANCELLED");
        } else {
            limit.put("balance", limit.getDouble("balance") - txn.getDouble("amount"));
            txn.put("status", "COMPLETE").put("complete", true);
        }
        return new Object[] {200, txn};
    }
}
