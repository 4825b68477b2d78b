/*
 * Talks to the AlsaRo service over HTTP. getSession and verify fill a TreeMap and hand it to call,
 * which drops null values, adds the public key, a timestamp and a signature from sign over all
 * other fields, posts them as a URL-encoded form, and parses each key=value line of the answer
 * into an AlsaRoResponse. Instances keep only their three constructor strings and carry no state
 * from one call to the next.
 */
package com.alsaro.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the AlsaRo web service. Each call is a form POST to the server URL + "/session" or
 * "/verify", carrying the public key, a timestamp in seconds and a signature made with the private
 * key; the answer is key=value lines.
 */
public class AlsaRoUtils {
    private static final Logger log = LoggerFactory.getLogger("atlassian.plugin");
    /**
     * Used for both connecting and reading, so an unreachable or silent server ends the call with
     * an IOException after about ten seconds for that phase instead of blocking.
     */
    static final int TIMEOUT_MS = 10000;

    private final String publicKey;
    private final String privateKey;
    private final String server;

    public AlsaRoUtils(String publicKey, String privateKey, String server) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.server = server;
    }

    /**
     * Opens a session for the user: true for a login challenge, false for the user's settings page.
     */
    public AlsaRoResponse getSession(String userId, String ipAddress, boolean login) throws IOException {
        // A TreeMap keeps the fields in key order and accepts null values; a null userId or
        // ipAddress is dropped in call rather than sent.
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("user_id", userId);
        fields.put("ip", ipAddress);
        fields.put("login", String.valueOf(login));
        return call("session", fields);
    }

    /**
     * Checks the user's answer to the challenge of the session selector.
     */
    public AlsaRoResponse verify(String selector, String row, String col, String phc, String userId, String ipAddress) throws IOException {
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("selector", selector);
        fields.put("row", row);
        fields.put("col", col);
        fields.put("phc", phc);
        fields.put("user_id", userId);
        fields.put("ip", ipAddress);
        return call("verify", fields);
    }

    /**
     * HMAC-SHA256, in hex, of the fields as key=value joined by '&' in key order.
     */
    public static String sign(String key, Map<String, String> fields) {
        StringBuilder data = new StringBuilder();
        // Copying into a TreeMap gives the same string for any map type, e.g. {user_id=u, ip=1}
        // signs ip=1&user_id=u. Values are joined unencoded, so the signature covers the decoded
        // values the receiver reads from the form. A null key throws NullPointerException here.
        for (Map.Entry<String, String> field : new TreeMap<String, String>(fields).entrySet()) {
            data.append(data.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
                // %02x gives two lowercase hex digits per byte and reads a negative byte as
                // unsigned, so -1 gives ff; the 32-byte SHA-256 MAC becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide HmacSHA256, so this is rethrown unchecked instead
            // of being declared.
            throw new IllegalStateException(e);
        }
    }

    private AlsaRoResponse call(String method, Map<String, String> fields) throws IOException {
        // Changes the caller's map in place, so the map must be mutable. Without this step,
        // URLEncoder.encode below would throw NullPointerException on a null value, and sign would
        // append the text null.
        fields.values().removeIf(Objects::isNull);
        // Added before signing, so the signature covers the public key and the timestamp; the
        // signature is put last and is not part of its own input.
        fields.put("public_key", publicKey);
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        fields.put("signature", sign(privateKey, fields));

        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Keys go unencoded; each key used here is made only of letters and underscores.
            // Entries come in TreeMap key order, so the body lists the fields in the same order as
            // the signed string.
            body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }

        log.debug("AlsaRo call " + method + " to " + server);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + method).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }

        // Any status other than 200 becomes an IOException, so callers get either a parsed answer
        // or an exception, never an error page read as fields.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("AlsaRo server answered HTTP " + connection.getResponseCode());
        }

        Map<String, String> answer = new HashMap<String, String>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines with no '=' and lines that start with one; only the first '='
                // splits the line, so a=b=c maps a to b=c, and a repeated key keeps its last
                // value.
                if (eq > 0) {
                    answer.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        return new AlsaRoResponse(answer);
    }

    /**
     * The fields of the server's answer.
     */
    public static class AlsaRoResponse {
        private final Map<String, String> fields;

        public AlsaRoResponse(Map<String, String> fields) {
            this.fields = fields;
        }

        /**
         * Only the exact text true counts: a missing key, TRUE or 1 all give false.
         */
        public boolean is(String key) {
            return "true".equals(fields.get(key));
        }

        public String get(String key) {
            return fields.get(key);
        }
    }
}
