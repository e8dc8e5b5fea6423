// Stand-in for the portal's login page (https://vtu-portal.example/login/), which can't be had here.
// Run: java stubs/PortalStub.java PORT user:password ...  (then start the app with -Dportal.url=http://localhost:PORT)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PortalStub {
    private static final String FORM = "<form method=\"post\" action=\"/login/\"><input name=\"username\">"
            + "<input name=\"password\" type=\"password\"><button>Sign in</button></form>";

    /** Starts the stand-in on localhost; port 0 takes a free one. Accounts are "user:password". */
    public static HttpServer start(int port, String... accounts) throws IOException {
        Map<String, String> passwords = new HashMap<>();
        for (String account : accounts) {
            String[] parts = account.split(":", 2);
            passwords.put(parts[0], parts[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login/", exchange -> answer(exchange, passwords));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, String> passwords) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String password = passwords.get(form.get("username"));
        if ("POST".equals(exchange.getRequestMethod()) && password != null && password.equals(form.get("password"))) {
            exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + UUID.randomUUID() + "; Path=/; HttpOnly");
            exchange.getResponseHeaders().add("Location", "/profile");
            exchange.sendResponseHeaders(302, -1);
        } else {
            byte[] page = FORM.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Portal stand-in on http://localhost:" + server.getAddress().getPort());
    }
}
