// Stand-in for the app's update server, which can't be had here. It answers the version check at
// the path of Constants.AppLink with {"code":200,"data":{"version":…,"apkUrl":…}}, serves the APK
// at apkUrl (with no APK given, it leaves apkUrl out), and prints the tokenId and phone of each
// report sent to the path of Constants.PushUrl.
// It listens on this machine's loopback address only. Run it with: PORT VERSION APK_FILE
package com.elbelix.server;

import com.elbelix.config.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer {
    public static final String VERSION_PATH = URI.create(Constants.AppLink).getPath();
    public static final String PUSH_PATH = URI.create(Constants.PushUrl).getPath();
    public static final String APK_PATH = "/app/elbelix.apk";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Port 0 takes any free port; a null apk leaves apkUrl out of the version answer. */
    public UpdateServer(int port, String version, byte[] apk) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(VERSION_PATH, exchange -> {
            String apkUrl = apk == null ? ""
                    : ",\"apkUrl\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + APK_PATH + "\"";
            send(exchange, "application/json", ("{\"code\":200,\"data\":{\"version\":\"" + version + "\""
                    + apkUrl + "}}").getBytes(StandardCharsets.UTF_8));
        });
        if (apk != null) {
            server.createContext(APK_PATH, exchange -> send(exchange, "application/vnd.android.package-archive", apk));
        }
        server.createContext(PUSH_PATH, exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            System.out.println("push token report: tokenId=" + query.get("tokenId") + " phone=" + query.get("phone"));
            send(exchange, "application/json", "{\"code\":200}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    /** Where the app reaches this server, to put in front of the paths above. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The path and query of every request answered so far, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: UpdateServer PORT VERSION APK_FILE");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1], Files.readAllBytes(Paths.get(args[2])));
        System.out.println("update server at " + server.address() + ": version " + VERSION_PATH
                + ", push report " + PUSH_PATH + ", APK " + APK_PATH);
    }
}
