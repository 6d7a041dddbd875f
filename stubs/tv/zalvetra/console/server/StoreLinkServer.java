/*
 * Stand-in for the console's web service: a small HTTP server on 127.0.0.1 (a free port) that
 * answers GET /api/v1/store_link with the store link a test gave it, or with the status a test
 * gave it. Until a test sets either, it has no store link and answers 404.
 */
package tv.zalvetra.console.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StoreLinkServer {
    private static final String STORE_LINK_PATH = "/api/v1/store_link";

    private final HttpServer server;
    private volatile int code = 404;
    private volatile String body = "";

    /**
     * Starts the server on a free port.
     */
    public StoreLinkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(STORE_LINK_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean known = "GET".equals(exchange.getRequestMethod())
                        && STORE_LINK_PATH.equals(exchange.getRequestURI().getPath());
                byte[] bytes = known ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
                exchange.sendResponseHeaders(known ? code : 404, bytes.length > 0 ? bytes.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /**
     * The address to set as the web service's base URL.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Answers 200 with this JSON body from now on.
     */
    public void setStoreLink(String json) {
        body = json;
        code = 200;
    }

    /**
     * Answers this status with no body from now on.
     */
    public void setStatus(int status) {
        body = "";
        code = status;
    }

    public void stop() {
        server.stop(0);
    }
}
