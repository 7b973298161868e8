/*
 * Static helpers around org.json: parsing text into objects or arrays, building objects from
 * alternating key/value arguments, deep copying, reading a stream under a size cap, SHA-256 hex
 * digests and HTML escaping. Parse and put failures are rethrown as unchecked exceptions, so
 * callers need no checked handling.
 */
package org.dornebex.yixue.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class Json {
    static JSONObject object(String text) {
        try { return new JSONObject(text); }
        catch (Exception e) { throw new IllegalArgumentException("文件内容不是有效 JSON。", e); }
    }

    static JSONArray array(String text) {
        try { return new JSONArray(text); }
        catch (Exception e) { throw new IllegalArgumentException("列表内容不是有效 JSON。", e); }
    }

    static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        // Expects an even number of arguments in key, value order; each key goes through
        // String.valueOf.
        for (int i = 0; i < pairs.length; i += 2) put(object, String.valueOf(pairs[i]), pairs[i + 1]);
        return object;
    }

    static JSONObject put(JSONObject object, String key, Object value) {
        // A null value becomes JSONObject.NULL, so the key is kept with an explicit null rather
        // than removed as org.json does for a plain null.
        try { object.put(key, value == null ? JSONObject.NULL : value); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return object;
    }

    /**
     * Serialising and reparsing yields a deep copy that shares no nested objects with input.
     */
    static JSONObject copy(JSONObject input) { return object(input.toString()); }
    static String now() { return Instant.now().toString(); }

    static String text(JSONObject object, String key) {
        // Gives "" for a null object, a missing key or a JSON null.
        return object == null ? "" : object.optString(key, "");
    }

    static String read(InputStream input, int limit) throws IOException {
        // Listing input as a resource means the caller's stream is closed here too.
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                // The check runs before writing, so no more than limit bytes are held. With a
                // limit of 16*1024*1024, the message reports 16 MB.
                if (output.size() + n > limit) throw new IOException("文件过大，最多允许 " + limit / 1024 / 1024 + " MB。");
                output.write(buffer, 0, n);
            }
            // Decoding happens only after the whole read, so UTF-8 characters split across two
            // buffer reads still decode correctly.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            // The & 255 masking gives unsigned values, so each of the 32 digest bytes becomes two
            // hex digits, 64 characters in all.
            for (byte item : digest) text.append(String.format("%02x", item & 255));
            return text.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String html(String value) {
        // "&" is replaced first so the ampersands of the later entities are not escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
