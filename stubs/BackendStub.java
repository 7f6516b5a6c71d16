// Stand-in for the Ajhir backend, which cannot be had here: a small HTTP server on 127.0.0.1
// that serves the one call the app makes, POST /api/devices/push/register.
// Run: java stubs/BackendStub.java [port]   (the app finds it through -Dajhir.apiOrigin)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    /** session -> "platform token" of its device */
    static final Map<String, String> devices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/devices/push/register", BackendStub::register);
        server.start();
        System.out.println("backend stub on http://127.0.0.1:" + port);
    }

    static void register(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            answer(ex, 405, "{\"error\":\"method\"}");
            return;
        }
        String session = find("(?:^|;\\s*)ajhir_session=([^;]+)", ex.getRequestHeaders().getFirst("Cookie"));
        if (session == null) {
            answer(ex, 401, "{\"error\":\"no session\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = find("\"token\"\\s*:\\s*\"([^\"]+)\"", body);
        if (token == null) {
            answer(ex, 400, "{\"error\":\"no token\"}");
            return;
        }
        String platform = find("\"platform\"\\s*:\\s*\"([^\"]*)\"", body);
        devices.put(session, platform + " " + token);
        System.out.println("registered " + platform + " token " + token + " for session " + session);
        answer(ex, 200, "{\"ok\":true,\"platform\":\"" + platform + "\"}");
    }

    static String find(String regex, String text) {
        if (text == null) return null;
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
