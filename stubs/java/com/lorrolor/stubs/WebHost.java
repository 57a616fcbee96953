/*
 * The stand-in web host: answers for the remote servers the app calls (the app maker's servers
 * under *.example and the public APIs), over http on port 80 and https on port 443. A request is
 * answered from the content folder stubs/content/<host>/<path>: the file "<path>?<query>" when
 * one exists, else "<path>" (a folder answers with its "index" file). The few endpoints that are
 * not plain files are Routes, listed in ROUTES. Runs and tests point the host names at this
 * machine with -Djdk.net.hosts.file=stubs/hosts and trust its certificate with
 * -Djavax.net.ssl.trustStore (build/certificate.sh makes both stores).
 */
package com.lorrolor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebHost {

    /** An endpoint that is not a plain file: answers the request and returns true, or returns false. */
    public interface Route {
        boolean answer(Request request, HttpExchange exchange) throws IOException;
    }

    /** One request as the web host saw it. */
    public static class Request {
        public final String method, host, path, query;
        public final byte[] body;

        Request(String method, String host, String path, String query, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String body() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }

        /** The content file at this host and the given path, which may not exist. */
        public File file(String path) {
            return new File(new File(content, host), path);
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + (body.length > 0 ? " " + body() : "");
        }
    }

    static final List<Route> ROUTES = new ArrayList<Route>(Arrays.<Route>asList(
            new SoundCloudResolve(), new SignIn(), new IcyStream(), new SoundCloudStream()));

    private static final String REQUESTS = "webhost.requests";
    static File content;
    private static boolean started;

    /** Starts the web host once; a second start (another class loader of the same JVM) finds it running. */
    public static synchronized void start() throws Exception {
        if (started) return;
        content = new File(System.getProperty("webhost.content", "stubs/content")).getAbsoluteFile();
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("webhost.http", 80)), 50);
            http.createContext("/", handler);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();

            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(System.getProperty("webhost.keystore", "target/webhost.jks"));
            try {
                keys.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("webhost.https", 443)), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        } catch (BindException alreadyRunning) {
            // started by another class loader of this JVM
        }
        started = true;
    }

    /** Every request answered so far, in order (kept in the JVM's properties, shared by all class loaders). */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        synchronized (System.getProperties()) {
            Object list = System.getProperties().get(REQUESTS);
            if (list == null) {
                list = Collections.synchronizedList(new ArrayList<String>());
                System.getProperties().put(REQUESTS, list);
            }
            return (List<String>) list;
        }
    }

    static void serve(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) host = "localhost";
            host = host.replaceFirst(":\\d+$", "").toLowerCase();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            Request request = new Request(exchange.getRequestMethod(), host, exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body.toByteArray());
            requests().add(request.toString());
            for (Route route : ROUTES) {
                if (route.answer(request, exchange)) return;
            }
            File file = request.query == null ? null : request.file(request.path + "?" + request.query);
            if (file == null || !file.isFile()) file = request.file(request.path);
            if (file.isDirectory()) file = new File(file, "index");
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                return;
            }
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    static String contentType(String name) {
        String n = name.replaceFirst("\\?.*$", "").toLowerCase();
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".xml") || n.endsWith(".rss")) return "text/xml; charset=utf-8";
        if (n.endsWith(".html") || n.equals("index")) return "text/html; charset=utf-8";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return "text/plain; charset=utf-8";
    }
}
