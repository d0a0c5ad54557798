/*
 * Stand-in for the what-is-my-address service that CellTracker's ipLookupUrl names, which can't be
 * had here: it answers each request with the caller's own address and a newline, as such services
 * do.
 *
 * Start: java stubs/servers/IpAddressServer.java PORT   (listens on 127.0.0.1:PORT/)
 */
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class IpAddressServer {
    private IpAddressServer() {
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] reply = (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("address server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
