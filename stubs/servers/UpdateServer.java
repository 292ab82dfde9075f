package servers;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

/**
 * Stand-in for the UI update server (stubs/): serves one ui.zip on this machine. md5_2 answers the
 * zip's md5 and size, computed from the file at each request, and the version range given on the
 * command line; downui_2 sends the zip.
 *
 * Run: java stubs/servers/UpdateServer.java ZIP MINVERSION MAXVERSION [PORT (32133)]
 */
public class UpdateServer {
    public static HttpServer start(Path zip, int minversion, int maxversion, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/extern/md5_2", exchange -> {
            byte[] data = Files.readAllBytes(zip);
            String md5;
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
                md5 = hex.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String body = "{\"status\":\"success\",\"md5\":\"" + md5 + "\",\"minversion\":" + minversion
                    + ",\"maxversion\":" + maxversion + ",\"filesize\":" + data.length + "}";
            send(exchange, "application/json", body.getBytes("UTF-8"));
        });
        server.createContext("/api/extern/downui_2", exchange -> send(exchange, "application/zip", Files.readAllBytes(zip)));
        server.start();
        return server;
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        System.out.println("update server: " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 32133;
        start(Path.of(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), port);
        System.out.println("update server on localhost:" + port + " serving " + args[0]);
    }
}
