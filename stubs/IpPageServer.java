/*
 * Stand-in for the external address page that ExternalIpUtil asks (its ic.asp page), which can't
 * be reached here: an HTTP server on this machine that answers every GET with a page holding the
 * requesting client's address between [ and ], as that page does.
 *
 * Start it with `java stubs/IpPageServer.java PORT` (0 takes a free port; it prints the port), and
 * point the JVM that runs ExternalIpUtil at it as its HTTP proxy:
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IpPageServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] page = ("<html><body>Your IP: [" + ip + "]</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("port " + start(Integer.parseInt(args[0])).getAddress().getPort());
    }
}
