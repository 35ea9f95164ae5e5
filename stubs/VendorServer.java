/*
 * Stand-in for the vendor's cloud server (apps.vendor.example), which can't be had here: a small
 * HTTPS server for the two calls that the app makes, run as its own process on this machine.
 *
 *   GET  /sql-calc-download.php?keycode=..&vendorid=ID
 *        answers a JSON array with the vendor's row, or [] for an unknown vendor; a field that
 *        was sent empty is answered as null.
 *   POST /sql-calc-upload.php  form fields KeyCode, vendorid, PIN, JsonData
 *        stores JsonData as the vendor's row when PIN is the one held for that vendor, else
 *        refuses and stores nothing.
 *
 * The key codes are placeholders in the app and are not judged. The vendors' PINs and starting
 * rows come from a settings file (stubs/vendors.properties); rows are kept while it runs.
 *
 * Start: java stubs/VendorServer.java PORT KEYSTORE PASSWORD SETTINGS
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class VendorServer {
    /** The vendor-ID field of the query, the upload form and the rows. */
    static final String VENDOR_ID = "vendorid";
    /** A "key": "value" or "key": null pair of a flat JSON object. */
    static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|null)");

    static final Map<String, String> pins = new ConcurrentHashMap<>();
    static final Map<String, Map<String, String>> rows = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[3]))) {
            settings.load(in);
        }
        for (String name : settings.stringPropertyNames()) {
            String vendor = name.substring(name.indexOf('.') + 1);
            if (name.startsWith("pin.")) pins.put(vendor, settings.getProperty(name));
            if (name.startsWith("row.")) rows.put(vendor, parseObject(settings.getProperty(name)));
        }

        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/sql-calc-download.php", VendorServer::download);
        server.createContext("/sql-calc-upload.php", VendorServer::upload);
        server.start();
        System.out.println("vendor server stand-in listening on " + server.getAddress());
    }

    static void download(HttpExchange exchange) throws IOException {
        Map<String, String> row = rows.get(form(exchange.getRequestURI().getRawQuery()).getOrDefault(VENDOR_ID, ""));
        reply(exchange, row == null ? "[]" : "[" + toJson(row) + "]");
    }

    static void upload(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String vendor = fields.getOrDefault(VENDOR_ID, "");
        String pin = pins.get(vendor);
        if (pin != null && pin.equals(fields.get("PIN"))) {
            rows.put(vendor, parseObject(fields.get("JsonData")));
            reply(exchange, "Saved the prices of vendor " + vendor);
        } else {
            reply(exchange, "Refused: wrong PIN for vendor " + vendor + ", nothing saved");
        }
    }

    static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes a query or form body: name=value pairs joined with "&". */
    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : (encoded == null ? "" : encoded).split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            fields.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
        return fields;
    }

    /** Reads a flat JSON object of string values, as the app sends it; null is read as "". */
    static Map<String, String> parseObject(String json) {
        Map<String, String> object = new LinkedHashMap<>();
        Matcher pair = PAIR.matcher(json);
        while (pair.find()) {
            object.put(unescape(pair.group(1)), pair.group(2) == null ? "" : unescape(pair.group(2)));
        }
        return object;
    }

    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = text.charAt(++i);
            switch (c) {
                case 'u': out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Writes a row as a JSON object; an empty field becomes null. */
    static String toJson(Map<String, String> row) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : row.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append(quote(field.getKey())).append(':');
            json.append(field.getValue().isEmpty() ? "null" : quote(field.getValue()));
        }
        return json.append('}').toString();
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
