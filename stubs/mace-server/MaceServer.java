/*
 * Stand-in for the MACE access-control backend, which cannot be had here. It is not that service:
 * a small in-memory server on the JDK's HttpServer, bound to 127.0.0.1, serving exactly the calls
 * the SDK makes (ApiClient, UserServiceImpl and IdentityServiceImpl's logo download) and the app's
 * connectivity check (GET /) with the status codes that code handles. Accounts, sessions and
 * identities live in memory; pending identities (add-by-code) come from a seed file or from
 * addPendingIdentity.
 *
 * Standalone: java stubs/mace-server/MaceServer.java <port> <client key> [seed.json]
 */
package stubs.mace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class MaceServer {

    private static final String API = "/api/internal/v2";
    private static final int MAX_RESET_REQUESTS = 3;

    private final String clientKey;
    private final SecureRandom random = new SecureRandom();
    /** e-mail -> account: email_address, password, first_name, last_name, identities (list of identity maps) */
    private final Map<String, Map<String, Object>> accounts = new HashMap<>();
    /** access token -> e-mail */
    private final Map<String, String> sessions = new HashMap<>();
    /** each: email, code, identity (identity map handed out once validated) */
    private final List<Map<String, Object>> pending = new ArrayList<>();
    private final Map<String, Integer> resetRequests = new HashMap<>();
    private HttpServer server;

    public MaceServer(String clientKey) {
        this.clientKey = clientKey;
    }

    public static void main(String[] args) {
        MaceServer server = new MaceServer(args.length > 1 ? args[1] : "MACE-API-KEY");
        if (args.length > 2) {
            server.seed(Paths.get(args[2]));
        }
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("MACE stand-in listening at " + server.url());
    }

    /**
     * Reads pending identities from a JSON file:
     * {"pending": [{"email", "code", "name", "style": {"name", "color"}, "security": {"maxTimeOfflineUsage", "automaticRevocationTime"}}]}
     */
    @SuppressWarnings("unchecked")
    public synchronized MaceServer seed(Path seedJson) {
        try {
            Map<String, Object> seed = (Map<String, Object>) new Json(new String(Files.readAllBytes(seedJson), StandardCharsets.UTF_8)).value();
            for (Object o : (List<Object>) seed.get("pending")) {
                Map<String, Object> p = (Map<String, Object>) o;
                addPending((String) p.get("email"), (String) p.get("code"), identity((String) p.get("name"),
                        (Map<String, Object>) p.get("style"), (Map<String, Object>) p.get("security")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // region test controls

    /**
     * Returns the uuid the identity will have.
     */
    public synchronized String addPendingIdentity(String email, String code, String identityName) {
        Map<String, Object> identity = identity(identityName, null, null);
        addPending(email, code, identity);
        return (String) identity.get("uuid");
    }

    public synchronized void expireSessions() {
        sessions.clear();
    }

    @SuppressWarnings("unchecked")
    public synchronized void revokeIdentities(String email) {
        for (Map<String, Object> identity : (List<Map<String, Object>>) accounts.get(email).get("identities")) {
            ((Map<String, Object>) identity.get("security")).put("automaticRevocationTime", utc(System.currentTimeMillis() - 60000));
        }
    }

    public synchronized int resetRequests(String email) {
        return resetRequests.getOrDefault(email, 0);
    }

    // endregion

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            synchronized (this) {
                Object[] answer = route(exchange);
                status = (Integer) answer[0];
                body = answer[1];
            }
        } catch (RuntimeException e) {
            status = 400;
            body = null;
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body == null ? new byte[0] : Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/png" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private Object[] route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/") && method.equals("GET")) {
            // the app's connectivity check (connection.check.url), which sends no Accept-Version
            return answer(200, null);
        }
        if (!"1.0".equals(exchange.getRequestHeaders().getFirst("Accept-Version"))) {
            return answer(412, null);
        }
        byte[] raw = exchange.getRequestBody().readAllBytes();
        Map<String, Object> request = raw.length == 0 ? new HashMap<>() : (Map<String, Object>) new Json(new String(raw, StandardCharsets.UTF_8)).value();

        if (path.equals(API + "/user/register") || path.equals(API + "/login") || path.equals(API + "/resetrequest")) {
            if (!"POST".equals(method)) {
                return answer(405, null);
            }
            if (!clientKey.equals(exchange.getRequestHeaders().getFirst("Api-Key"))) {
                return answer(403, null);
            }
            String email = (String) request.get("email_address");
            Map<String, Object> account = accounts.get(email);
            if (path.endsWith("/register")) {
                if (account != null || email == null || request.get("password") == null) {
                    return answer(400, null);
                }
                account = new LinkedHashMap<>(request);
                account.put("identities", new ArrayList<Map<String, Object>>());
                accounts.put(email, account);
                return answer(200, new LinkedHashMap<>());
            }
            if (path.endsWith("/login")) {
                if (account == null || !account.get("password").equals(request.get("password"))) {
                    return answer(401, null);
                }
                String token = hex(16);
                sessions.put(token, email);
                return answer(200, map("access_token", token));
            }
            int count = resetRequests.merge(String.valueOf(email), 1, Integer::sum);
            if (account == null) {
                return answer(400, null);
            }
            if (count > MAX_RESET_REQUESTS) {
                return answer(429, null);
            }
            System.out.println("MACE stand-in: password reset requested for " + email);
            return answer(200, new LinkedHashMap<>());
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String email = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
        if (email == null) {
            return answer(401, null);
        }
        Map<String, Object> account = accounts.get(email);
        List<Map<String, Object>> identities = (List<Map<String, Object>>) account.get("identities");
        if (path.equals(API + "/identity/list") && method.equals("POST")) {
            return answer(200, map("identities", identities));
        }
        if (path.equals(API + "/identity/create") && method.equals("POST")) {
            if (!identities.isEmpty()) {
                return answer(400, null);
            }
            Map<String, Object> identity = identity(account.get("first_name") + " " + account.get("last_name"), null, null);
            identities.add(withLogo(identity));
            return answer(200, map("identity", identity));
        }
        if (path.equals(API + "/pendingidentity/list") && method.equals("GET")) {
            boolean any = false;
            for (Map<String, Object> p : pending) {
                any |= email.equals(p.get("email"));
            }
            return answer(200, map("result", any));
        }
        if (path.equals(API + "/pendingidentity/validate") && method.equals("POST")) {
            for (Iterator<Map<String, Object>> it = pending.iterator(); it.hasNext(); ) {
                Map<String, Object> p = it.next();
                if (email.equals(p.get("email")) && p.get("code").equals(request.get("verification_code"))) {
                    it.remove();
                    identities.add(withLogo((Map<String, Object>) p.get("identity")));
                    return answer(200, map("identity", p.get("identity")));
                }
            }
            return answer(400, null);
        }
        if (path.startsWith("/logos/") && method.equals("GET")) {
            for (Map<String, Object> a : accounts.values()) {
                for (Map<String, Object> identity : (List<Map<String, Object>>) a.get("identities")) {
                    if (path.equals("/logos/" + identity.get("uuid") + ".png")) {
                        return answer(200, png((String) ((Map<String, Object>) identity.get("style")).get("color")));
                    }
                }
            }
            return answer(404, null);
        }
        return answer(404, null);
    }

    private void addPending(String email, String code, Map<String, Object> identity) {
        pending.add(map("email", email, "code", code, "identity", identity));
    }

    /**
     * An identity as IdentityData(JSONObject), RangesData, StyleData and SecurityData read it; uuid
     * and key are 32 hex digits, the key an AES-128 key.
     */
    private Map<String, Object> identity(String name, Map<String, Object> style, Map<String, Object> security) {
        String uuid = hex(16);
        Map<String, Object> s = new LinkedHashMap<>(map("name", "MACE stand-in", "color", "#E8630A"));
        if (style != null) {
            s.putAll(style);
        }
        Map<String, Object> sec = new LinkedHashMap<>(map("maxTimeOfflineUsage", 7 * 24 * 3600, "automaticRevocationTime", null));
        if (security != null) {
            sec.putAll(security);
        }
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            number.append(random.nextInt(10));
        }
        return map("name", name, "uuid", uuid, "key", hex(16), "humanReadable", number.toString(),
                "ranges", map("immediate", -50, "near", -70, "far", -90), "style", s, "security", sec);
    }

    /**
     * Points the identity's logo_url back at this server once the identity belongs to an account.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> withLogo(Map<String, Object> identity) {
        ((Map<String, Object>) identity.get("style")).put("logo_url", url() + "/logos/" + identity.get("uuid") + ".png");
        return identity;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static Object[] answer(int status, Object body) {
        return new Object[]{status, body};
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A 32x32 PNG filled with the identity's colour (#RRGGBB): 8-bit RGB, one filter byte per row.
     */
    private static byte[] png(String color) throws IOException {
        int rgb = Integer.parseInt(color.substring(1), 16);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 32; y++) {
                deflate.write(0);
                for (int x = 0; x < 32; x++) {
                    deflate.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeAndData = new byte[4 + data.length];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, typeAndData, 0, 4);
        System.arraycopy(data, 0, typeAndData, 4, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeAndData);
        writeInt(out, data.length);
        out.write(typeAndData);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * Just enough JSON for the request bodies and the seed file: objects, arrays, strings, numbers,
     * true, false and null.
     */
    private static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    pos++; // ':'
                    map.put(key, value());
                    if (skip() == ',') {
                        pos++;
                    }
                }
                pos++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') {
                        pos++;
                    }
                }
                pos++;
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else {
                            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                        }
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            switch (word) {
                case "true":
                    return true;
                case "false":
                    return false;
                case "null":
                    return null;
                default:
                    return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return text.charAt(pos);
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value == null || value instanceof Number || value instanceof Boolean) {
                return String.valueOf(value);
            }
            StringBuilder sb = new StringBuilder();
            if (value instanceof Map) {
                sb.append('{');
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (value instanceof List) {
                sb.append('[');
                for (Object o : (List<Object>) value) {
                    sb.append(sb.length() > 1 ? "," : "").append(write(o));
                }
                return sb.append(']').toString();
            }
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }
    }
}
