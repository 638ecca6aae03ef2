/*
 * Stand-in for the Flickr and Twitter profile pages, which can't be reached from here.
 * It is an HTTP proxy as the JVM sees one (http.proxyHost / http.proxyPort): for each requested
 * absolute URL it answers a profile page whose head advertises a feed link built from that
 * request's host and path, so each user gets a link of their own.
 * Start: java stubs/ProfilePages.java PORT
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class ProfilePages {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String feed = "http://" + host + "/feeds" + uri.getRawPath() + ".rss";
            byte[] page = ("<html><head><title>" + uri.getRawPath() + "</title>\n"
                    + "<link rel=\"alternate\" type=\"application/rss+xml\" href=\"" + feed + "\">\n"
                    + "</head><body></body></html>\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Profile pages stand-in listening on localhost:" + args[0]);
    }
}
