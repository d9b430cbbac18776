/*
 * Tests only: a loopback stand-in for the shop's download server behind BuildConfig.UPDATE_MANIFEST_URL,
 * which can't be had here. It serves the files that a test puts in `files` by path, and one URL stream
 * handler factory, set once per test JVM before any activity is built, sends the https requests for the
 * shop's host to it; a request for any other https address fails.
 */
package com.landevex.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class ShopServer {
    static final String HOST = URI.create(BuildConfig.UPDATE_MANIFEST_URL).getHost();
    static final String MANIFEST_PATH = URI.create(BuildConfig.UPDATE_MANIFEST_URL).getPath();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;

    private ShopServer() {}

    /** Starts the server and routes the shop's host to it (once), and empties it (each test). */
    static synchronized void install() throws IOException {
        files.clear();
        requests.set(0);
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost()) || url.getPort() != -1) throw new IOException("not the shop: " + url);
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile())
                        .openConnection();
            }
        });
    }
}
