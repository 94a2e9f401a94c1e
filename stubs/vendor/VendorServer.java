// Stand-in for the vendor's server (api.vendor.example), which cannot be had here. It answers
// GET /index/slock?package=... with the JSON kept for that package in a data file that its caller names
// (an object keyed by package name, e.g. stubs/vendor/slock.json), and 404 for a package it does not know.
// The app's URL stays as written: the JVM's http.proxyHost and http.proxyPort point it at this server.
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class VendorServer {
    private final HttpServer server;

    public VendorServer(File data) throws Exception {
        final JSONObject answers = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/index/slock", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject answer = answers.optJSONObject(queryValue(exchange.getRequestURI().getRawQuery(), "package"));
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = answer.toString().getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
    }

    private static String queryValue(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    public InetSocketAddress getAddress() {
        return server.getAddress();
    }

    public void stop() {
        server.stop(0);
    }
}
