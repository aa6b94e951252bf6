/*
 * Provides three stateless helpers for POST bodies: buildPayload serialises a field map to JSON
 * with Gson, sign hashes that exact string with HMAC-SHA256 as lowercase hex, and encode
 * URL-encodes it as UTF-8. The signature covers the payload string's bytes, so the string that is
 * signed must be the one that is sent.
 */
package com.torbevel.instagram.unfollowforins.api;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds and signs the JSON payloads of the POST requests.
 */
public class RequestSigner {

    /**
     * One JSON object, keys in the map's iteration order.
     */
    public static String buildPayload(Map<String, String> data) {
        return new Gson().toJson(data);
    }

    /**
     * Hex HMAC-SHA256 of the payload under the key.
     */
    public static String sign(String payload, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits, with a leading zero where needed
                // (0x0a gives 0a), so a SHA-256 result is 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String payload) {
        try {
            return URLEncoder.encode(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
