/*
 * Stand-in for the app's backend API server, part of stubs/: one request's params (form or
 * multipart), its uploaded file and the user its token names.
 */
package apiserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class Req {

    private final Store store;
    private final Map<String, String> params;
    /** The bytes of the multipart file part "image", or null. */
    byte[] image;
    private JSONObject user;

    Req(Store store, byte[] body, String contentType) {
        this.store = store;
        if (contentType != null && contentType.startsWith("multipart/form-data"))
            params = multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
        else
            params = ApiServer.form(new String(body, StandardCharsets.UTF_8));
    }

    /** An unknown token is refused with 1003; the guest feed's "dummyToken" counts as none. */
    void resolveToken() throws ApiServer.ApiError {
        String token = get("token");
        if (token == null || token.equals("dummyToken"))
            return;
        user = store.users.get(store.tokens.get(token));
        if (user == null)
            throw new ApiServer.ApiError(1003, "Invalid token");
    }

    /** The value, or null when absent, empty or the text "null". */
    String get(String key) {
        String v = params.get(key);
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }

    String need(String key) throws ApiServer.ApiError {
        String v = get(key);
        if (v == null)
            throw new ApiServer.ApiError(1001, "Missing parameter " + key);
        return v;
    }

    int num(String key, int def) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    String page() {
        return get("page_fanscup_id");
    }

    /** The token's user, or null for a request without one. */
    JSONObject viewer() {
        return user;
    }

    /** The token's user; a request without token gets 1003. */
    JSONObject user() throws ApiServer.ApiError {
        if (user == null)
            throw new ApiServer.ApiError(1003, "Login required");
        return user;
    }

    /** The user of param user_id, else the token's user. */
    JSONObject userParam() throws ApiServer.ApiError {
        JSONObject u = get("user_id") == null ? user() : store.users.get(get("user_id"));
        if (u == null)
            throw new ApiServer.ApiError(1404, "No such user");
        return u;
    }

    private Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> map = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // past the delimiter and its CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0 || start >= body.length)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next)
                break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int from = headersEnd + 4;
            int to = Math.max(from, next - 2); // the CRLF before the next delimiter
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                if (name.equals("image"))
                    image = java.util.Arrays.copyOfRange(body, from, to);
            } else {
                map.put(name, new String(body, from, to - from, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return map;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
