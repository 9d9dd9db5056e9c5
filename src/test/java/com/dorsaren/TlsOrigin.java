package com.dorsaren;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The origin every mapped host name reaches in tests: https on localhost:443 with the build's
 * self-signed certificate. Replies are set per path; every request is recorded as "METHOD path[?query]".
 * A Content-Length header given to a route is sent as the declared length, so a longer one cuts the body short.
 */
public class TlsOrigin {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public TlsOrigin() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("tls.keyStore"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Replies to path with status, body and header name/value pairs. */
    public void route(String path, int status, String body, String... headers) {
        routes.put(path, new Object[]{status, body.getBytes(StandardCharsets.UTF_8), headers});
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (range == null ? "" : " " + range));
        Object[] reply = routes.getOrDefault(path, new Object[]{404, new byte[0], new String[0]});
        String[] headers = (String[]) reply[2];
        byte[] body = (byte[]) reply[1];
        boolean head = exchange.getRequestMethod().equals("HEAD");
        long length = head || body.length == 0 ? -1 : body.length;
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i].equals("Content-Length")) length = Long.parseLong(headers[i + 1]);
            else exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        exchange.sendResponseHeaders((int) reply[0], length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
