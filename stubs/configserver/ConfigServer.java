// Stand-in for the app's config server (not available here): answers every request on 127.0.0.1
// with the JSON it was started with, and records what it received.
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Listens on a free port of 127.0.0.1 from construction until stop().
 */
public class ConfigServer {
    private final HttpServer server;
    private final byte[] answer;
    private volatile String lastBody;
    private volatile int requestCount;

    public ConfigServer(String json) throws IOException {
        answer = json.getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                lastBody = body.toString("UTF-8");
                requestCount++;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    public static ConfigServer start(String json) throws IOException {
        return new ConfigServer(json);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int getRequestCount() {
        return requestCount;
    }

    /** The body of the last request, as sent (form-encoded for the app's POST), or null. */
    public String getLastBody() {
        return lastBody;
    }

    public void stop() {
        server.stop(0);
    }
}
