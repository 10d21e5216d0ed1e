/*
 * Stand-in for the label server (the app's ami_interface/*.php and popup/*.html paths), for runs and
 * tests on this machine: a small HTTP server on 127.0.0.1. It answers each request from the request
 * fields and its data files (stubs/server: config.json, labels.json, codes.json, prizes.json, www/),
 * and stores what it is sent under its store folder (scans in scans.jsonl). It sends no licence key.
 * The SDK's paths (api/v2/payoffCpm/<payload>, api/v2/jwks, core/connect/token, api/v2/Track/record,
 * api/v2/kb) are served over https: see startSecure.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelServer {
    /** The data files, relative to the project folder. */
    public static final Path DATA = Paths.get("stubs", "server");
    private static final byte[] BOUNDARY = "--******".getBytes(StandardCharsets.ISO_8859_1);

    private final Path data;
    private final Path store;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    // uid -> devices (unique_id) in the order they first verified it
    private final Map<String, List<String>> devices = new HashMap<>();
    // request_id -> the verification it answered (uid, unique_id, label)
    private final Map<String, JSONObject> verified = new HashMap<>();
    private HttpServer http;
    private String base;

    public LabelServer(Path data, Path store) {
        this.data = data;
        this.store = store;
    }

    /** Starts on 127.0.0.1 (port 0: a free one) and returns the base URL, e.g. http://127.0.0.1:PORT/ */
    public String start(int port) throws IOException {
        Files.createDirectories(store.resolve("reports"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    /** Where it stores what it receives. */
    public Path store() {
        return store;
    }

    /** Arguments: [port, 0 for a free one] [store folder]. */
    public static void main(String[] args) throws IOException {
        LabelServer server = new LabelServer(DATA, Paths.get(args.length > 1 ? args[1] : "target/label-server"));
        System.out.println("Label server stand-in at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        System.out.println("SDK paths at " + server.startSecure(args.length > 2 ? Integer.parseInt(args[2]) : 0));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.endsWith(".php")) {
                String reply = answer(path, body);
                send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8", reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8));
            } else {
                Path www = data.resolve("www");
                Path file = www.resolve(path).normalize();
                if (!file.startsWith(www) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(file));
                }
            }
        } catch (JSONException | IOException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // The SDK's paths, over https on 127.0.0.1 (the SDK's resolver sends only to https addresses).
    // The certificate and key: tls.p12 (PKCS12, password "standin", for 127.0.0.1), which tests
    // trust. Accounts and payload contents: resolver.json.

    private static final char[] TLS_PASSWORD = "standin".toCharArray();
    private HttpsServer https;

    /** Starts the SDK's paths on 127.0.0.1 (port 0: a free one) and returns their base URL, e.g. https://127.0.0.1:PORT/ */
    public String startSecure(int port) throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(data), TLS_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        https.createContext("/api/v2/", this::handleSdk);
        startMetricsAndKb(https);
        https.start();
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    /** The certificate and key the SDK's paths are served with. */
    public static KeyStore keyStore(Path data) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("tls.p12"))) {
            store.load(in, TLS_PASSWORD);
        }
        return store;
    }

    private void handleSdk(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/v2/".length());
        ex.getRequestBody().readAllBytes();
        try {
            if (path.equals("jwks")) {
                // its certificate, as PEM text
                KeyStore store = keyStore(data);
                String pem = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(store.getCertificate(store.aliases().nextElement()).getEncoded())
                        + "\n-----END CERTIFICATE-----\n";
                send(ex, 200, "application/x-pem-file", pem.getBytes(StandardCharsets.US_ASCII));
            } else if (path.startsWith("payoffCpm/")) {
                resolve(ex, path.substring("payoffCpm/".length()));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException | GeneralSecurityException | IOException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // Basic credentials (user:password) from resolver.json's accounts; the payload path looked up
    // in its payloads and answered as the ResolvedContent the SDK reads.
    private void resolve(HttpExchange ex, String payloadPath) throws IOException, JSONException {
        JSONObject conf = new JSONObject(Files.readString(data.resolve("resolver.json")));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] user = {""};
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                user = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                // not Base64: no account
            }
        }
        JSONObject content = conf.getJSONObject("payloads").optJSONObject(payloadPath);
        if (user.length < 2 || !user[1].equals(conf.getJSONObject("accounts").optString(user[0], null))) {
            send(ex, 401, "text/plain", "Invalid credentials".getBytes(StandardCharsets.UTF_8));
        } else if (content == null) {
            send(ex, 400, "text/plain", ("Unknown payload path: " + payloadPath).getBytes(StandardCharsets.UTF_8));
        } else {
            content.put("PayloadPath", payloadPath);
            send(ex, 200, "application/json; charset=utf-8", content.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // The SDK's usage metrics and camera knowledge base, on the https listener: core/connect/token
    // gives a token for client credentials found in metrics.json's clients, api/v2/Track/record
    // stores a report sent with a token it gave (metrics.jsonl), api/v2/kb answers camera-kb.json.

    private final Set<String> tokens = new HashSet<>();

    private void startMetricsAndKb(HttpsServer https) {
        https.createContext("/core/connect/token", this::token);
        https.createContext("/api/v2/Track/record", this::record);
        https.createContext("/api/v2/kb", ex -> send(ex, 200, "application/json", Files.readAllBytes(data.resolve("camera-kb.json"))));
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        try {
            JSONObject clients = new JSONObject(Files.readString(data.resolve("metrics.json"))).getJSONObject("clients");
            String secret = clients.optString(String.valueOf(form.get("client_id")), null);
            if (!"client_credentials".equals(form.get("grant_type")) || secret == null || !secret.equals(form.get("client_secret"))) {
                send(ex, 400, "application/json", "{\"error\":\"invalid_client\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(ex, 200, "application/json", new JSONObject().put("access_token", token).put("token_type", "Bearer")
                    .put("expires_in", 3600).put("scope", form.get("scope")).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void record(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(ex, 401, "text/plain", "Invalid token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            JSONObject query = new JSONObject();
            for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) query.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
            append("metrics.jsonl", new JSONObject().put("query", query).put("report", json(body)));
            send(ex, 200, "text/plain", new byte[0]);
        } catch (JSONException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // The app posts raw JSON (also under application/x-www-form-urlencoded), or multipart for reports.
    private String answer(String path, byte[] body) throws IOException, JSONException {
        switch (path) {
            case "ami_interface/update_check.php":
            case "ami_interface/update_uncheck.php":
                return update(json(body)).toString();
            case "ami_interface/privacy_check.php":
                return privacy(json(body)).toString();
            case "ami_interface/time_check.php":
                append("time_check.jsonl", json(body));
                return new JSONObject().put("result", "1").toString();
            case "ami_interface/qrResultReceive.php":
                return code(scan(path, body)).toString();
            case "ami_interface/uid_verify.php":
            case "ami_interface/ahc/uid_verify.php":
                return verify(scan(path, body)).toString();
            case "ami_interface/photo_apply.php":
                return apply(json(body));
            case "ami_interface/failReport_3.php":
            case "ami_interface/ahc/send_failReport.php":
                return report(path, body).toString();
            default:
                return null;
        }
    }

    // A scan sent for checking, kept with the path it came to.
    private JSONObject scan(String path, byte[] body) throws IOException, JSONException {
        JSONObject req = json(body);
        append("scans.jsonl", new JSONObject(req.toString()).put("path", path));
        return req;
    }

    private JSONObject update(JSONObject req) throws IOException, JSONException {
        JSONObject conf = read("config.json");
        String version = req.optString("appVersion", "0");
        JSONObject reply = new JSONObject(conf.toString());
        reply.remove("latest_version");
        reply.remove("lowest_version");
        reply.put("result", compare(version, conf.getString("lowest_version")) < 0 ? "2"
                : compare(version, conf.getString("latest_version")) < 0 ? "1" : "0");
        reply.put("notice_no", conf.getJSONObject("notice_no").optInt(req.optString("appLang"), 0));
        reply.put("request_log_in_id", String.valueOf(ids.incrementAndGet()));
        if (req.has("model")) {
            reply.put("device_info", new JSONObject()
                    .put("model", req.optString("model"))
                    .put("model_name", (req.optString("manufacturer") + " " + req.optString("model")).trim())
                    .put("manufacturer", req.optString("manufacturer"))
                    .put("identifier", req.optString("identifier"))
                    .put("os", req.optString("os"))
                    .put("isp", "")
                    .put("location", (req.optString("city") + " " + req.optString("country")).trim()));
        }
        return reply;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private JSONObject privacy(JSONObject req) throws IOException, JSONException {
        JSONObject conf = read("config.json");
        boolean known = !req.optString("unique_id").isEmpty();
        if (known) append("privacy.jsonl", req);
        JSONObject reply = new JSONObject().put("result", known ? "1" : "0");
        for (String key : new String[]{"SERVER_UNIQUE_ID", "additionalServerList", "prefix_list", "app_text_info", "scan_control_info"}) {
            reply.put(key, conf.get(key));
        }
        return reply;
    }

    private JSONObject code(JSONObject req) throws IOException, JSONException {
        String text = req.optString("uid");
        JSONObject entry = read("codes.json").optJSONObject(text);
        JSONObject reply;
        if (text.isEmpty()) {
            reply = new JSONObject().put("return_type", "Rule").put("return_result", "0");
        } else if (entry == null) {
            // a code not in the registry: another party's code (ETC QR)
            reply = new JSONObject().put("return_type", "Rule").put("return_result", "7");
        } else {
            reply = new JSONObject(entry.toString());
        }
        return reply.put("qrcode", text);
    }

    private JSONObject verify(JSONObject req) throws IOException, JSONException {
        String uid = req.optString("uid");
        String device = req.optString("unique_id");
        JSONObject label = read("labels.json").optJSONObject(uid);
        String requestId = String.valueOf(ids.incrementAndGet());
        JSONObject reply;
        if (uid.isEmpty() || !"valid".equalsIgnoreCase(req.optString("status"))) {
            reply = new JSONObject().put("result", "0");
        } else if (label == null) {
            reply = new JSONObject().put("result", "4");
        } else {
            List<String> seen = devices.computeIfAbsent(uid, k -> new ArrayList<>());
            if (!seen.contains(device)) seen.add(device);
            reply = new JSONObject(label.toString())
                    .put("prefix", req.optString("prefix"))
                    .put("extra", req.optString("extra"))
                    .put("device_order", String.valueOf(seen.indexOf(device) + 1));
            verified.put(requestId, new JSONObject().put("uid", uid).put("unique_id", device).put("label", label));
        }
        return reply.put("request_id", requestId);
    }

    private String apply(JSONObject req) throws IOException, JSONException {
        String device = req.optString("unique_id");
        List<JSONObject> applications = lines("applications.jsonl");
        if ("photo_apply_list".equals(req.optString("action_type"))) {
            JSONArray list = new JSONArray();
            for (JSONObject a : applications) {
                if (a.optString("unique_id").equals(device)) list.put(a);
            }
            return list.toString();
        }
        JSONObject reply = new JSONObject().put("result", "N");
        JSONObject v = verified.get(req.optString("request_id"));
        if (v == null || !v.getString("unique_id").equals(device)
                || devices.get(v.getString("uid")).indexOf(device) != 0) {
            return reply.toString();
        }
        JSONObject label = v.getJSONObject("label");
        String type = label.optString("payoff_type");
        if (!type.startsWith("Photo")) return reply.toString();
        for (JSONObject a : applications) {
            if (a.optString("uid").equals(v.getString("uid"))) return reply.toString();
        }
        // the first prize whose stock is not yet given out
        JSONArray prizes = read("prizes.json").getJSONArray("prizes");
        for (int i = 0; i < prizes.length(); i++) {
            JSONObject prize = prizes.getJSONObject(i);
            int given = 0;
            for (JSONObject a : applications) {
                if (a.optString("code_type").equals(prize.getString("code_type"))) given++;
            }
            if (given < prize.getInt("count")) {
                append("applications.jsonl", new JSONObject()
                        .put("unique_id", device)
                        .put("uid", v.getString("uid"))
                        .put("request_id", req.optString("request_id"))
                        .put("code_type", prize.getString("code_type"))
                        .put("type", type)
                        .put("serial", label.optString("serial"))
                        .put("name", label.optString(type.equals("Photo1") ? "owner" : "template_id"))
                        .put("imgUrl", base + "img/" + label.optString("char_name"))
                        .put("backside", label.optString("backside"))
                        .put("contents", new JSONObject()
                                .put("link_type", label.optString("link_type"))
                                .put("url", label.optString("url"))
                                .put("Youtube_type", label.optString("Youtube_type"))
                                .put("list", label.optString("list"))));
                return reply.put("result", "Y").put("code_type", prize.getString("code_type")).toString();
            }
        }
        return reply.toString();
    }

    // Reports: JSON in a base_info part (UTF-8 text, read as PHP reads a form field), photos in
    // uploaded_file[] parts; the app writes no closing boundary. As PHP does, a photo over
    // upload_max_filesize (config.json, in bytes; 2 MB when absent) is refused: nothing is stored.
    private JSONArray report(String path, byte[] body) throws IOException, JSONException {
        long maxFileSize = read("config.json").optLong("upload_max_filesize", 2 << 20);
        JSONObject fields = null;
        Map<String, byte[]> photos = new LinkedHashMap<>();
        List<byte[]> parts = new ArrayList<>();
        int from = indexOf(body, BOUNDARY, 0);
        while (from >= 0) {
            int next = indexOf(body, BOUNDARY, from + BOUNDARY.length);
            int end = next < 0 ? body.length : next;
            parts.add(Arrays.copyOfRange(body, from + BOUNDARY.length, end));
            from = next;
        }
        byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (byte[] part : parts) {
            int split = indexOf(part, gap, 0);
            if (split < 0) continue;
            String head = new String(part, 0, split, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, split + 4, part.length);
            if (head.contains("name=\"base_info\"")) {
                fields = new JSONObject(new String(content, StandardCharsets.UTF_8));
            } else if (head.contains("filename=\"")) {
                String name = head.substring(head.indexOf("filename=\"") + 10);
                name = name.substring(0, name.indexOf('"')).replaceAll("[^A-Za-z0-9._-]", "_");
                int length = content.length >= 4 && indexOf(content, gap, content.length - 4) >= 0 ? content.length - 4 : content.length;
                photos.put(photos.size() + 1 + "_" + name, Arrays.copyOf(content, length));
            }
        }
        if (fields == null || photos.values().stream().anyMatch(photo -> photo.length > maxFileSize)) {
            return new JSONArray().put(new JSONObject().put("process_flag", false).put("db_key", "0"));
        }
        String id = String.valueOf(ids.incrementAndGet());
        Path dir = Files.createDirectories(store.resolve("reports").resolve(id));
        for (Map.Entry<String, byte[]> photo : photos.entrySet()) {
            Files.write(dir.resolve(photo.getKey()), photo.getValue());
        }
        fields.put("path", path).put("time", Instant.now().toString()).put("photos", new JSONArray(photos.keySet()));
        Files.writeString(dir.resolve("report.json"), fields.toString());
        return new JSONArray().put(new JSONObject().put("process_flag", true).put("db_key", id));
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
            int j = 0;
            while (j < what.length && in[i + j] == what[j]) j++;
            if (j == what.length) return i;
        }
        return -1;
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    // A data file, with {server} replaced by this server's base URL.
    private JSONObject read(String name) throws IOException, JSONException {
        return new JSONObject(Files.readString(data.resolve(name)).replace("{server}", base));
    }

    private void append(String name, JSONObject record) throws IOException, JSONException {
        record.put("time", Instant.now().toString());
        Files.writeString(store.resolve(name), record + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private List<JSONObject> lines(String name) throws IOException, JSONException {
        List<JSONObject> out = new ArrayList<>();
        Path file = store.resolve(name);
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (!line.isEmpty()) out.add(new JSONObject(line));
            }
        }
        return out;
    }
}
