// Stand-in for the signage server, which commands other machines and is not rebuilt here: a small
// HTTPS server on localhost that serves what the player asks for, computed from its folder of media
// files and its settings. It prints one line for each request it answers.
//
//   java stubs/SignageServer.java [port=8443] [dir=stubs/content] [screen=lobby] [latest=1.2.4]
//       [min=1.0.0] [apk=target/resources.ap_] [keystore=target/tls/server.p12] [reports=target/crash-reports.jsonl]
//
// GET /player                    the player page, naming each file of dir with the screen id
// GET /media/NAME                a file of dir
// GET /api/player/manifest       {"version", "assets"}: the page's media, the version changing with dir
// GET /api/player/app-version    {"latest", "minSupported", "apkUrl"}, apkUrl on this host
// GET /app/update.apk            the apk file
// POST /api/player/crash         each JSON report is printed and appended to the reports file
// The key (CN=localhost) and the app's trust store are made by the Maven build in target/tls.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignageServer {
    private final Map<String, String> settings = new HashMap<>(Map.of(
        "port", "8443", "dir", "stubs/content", "screen", "lobby", "latest", "1.2.4", "min", "1.0.0",
        "apk", "target/resources.ap_", "keystore", "target/tls/server.p12",
        "reports", "target/crash-reports.jsonl"));

    public static void main(String[] args) throws Exception {
        SignageServer stand = new SignageServer();
        for (String arg : args) {
            stand.settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        stand.start();
    }

    private void start() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(settings.get("keystore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        int port = Integer.parseInt(settings.get("port"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                System.out.println("stand-in: " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("stand-in: signage server on https://localhost:" + port + " serving " + settings.get("dir"));
    }

    private File[] media() {
        File[] files = new File(settings.get("dir")).listFiles(File::isFile);
        Arrays.sort(files);
        return files;
    }

    private String mediaUrl(File file) {
        return "/media/" + file.getName() + "?screenId=" + settings.get("screen");
    }

    private void answer(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        byte[] body = null;
        String type = "application/json";
        if (method.equals("GET") && path.equals("/player")) {
            type = "text/html";
            body = ("<!doctype html><html><body style=\"background:#000\">\n"
                + Arrays.stream(media()).map(f -> "<img src=\"" + mediaUrl(f) + "\">\n").collect(Collectors.joining())
                + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
        } else if (method.equals("GET") && path.startsWith("/media/")) {
            for (File f : media()) {
                if (path.equals("/media/" + f.getName())) {
                    type = URLConnection.guessContentTypeFromName(f.getName());
                    body = Files.readAllBytes(f.toPath());
                }
            }
        } else if (method.equals("GET") && path.equals("/api/player/manifest")
                && query.equals("screenId=" + settings.get("screen"))) {
            File[] files = media();
            String version = Integer.toHexString(Arrays.stream(files)
                .map(f -> f.getName() + f.length() + f.lastModified()).collect(Collectors.joining()).hashCode());
            body = ("{\"version\":\"" + version + "\",\"assets\":["
                + Arrays.stream(files).map(f -> "{\"url\":\"" + mediaUrl(f) + "\"}").collect(Collectors.joining(","))
                + "]}").getBytes(StandardCharsets.UTF_8);
        } else if (method.equals("GET") && path.equals("/api/player/app-version")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            body = ("{\"latest\":\"" + settings.get("latest") + "\",\"minSupported\":\"" + settings.get("min")
                + "\",\"apkUrl\":\"https://" + host + "/app/update.apk\"}").getBytes(StandardCharsets.UTF_8);
        } else if (method.equals("GET") && path.equals("/app/update.apk")) {
            type = "application/vnd.android.package-archive";
            body = Files.readAllBytes(new File(settings.get("apk")).toPath());
        } else if (method.equals("POST") && path.equals("/api/player/crash")) {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("stand-in: crash report " + report);
            Files.writeString(new File(settings.get("reports")).toPath(), report + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("stand-in: " + method + " " + exchange.getRequestURI() + " -> "
            + (body == null ? "404" : "200, " + body.length + " bytes"));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
    }
}
