// Replacement for the app's API server, which can't be had here: serves the app's data (one
// JSON object, read from stubs/api-data.json) at http://127.0.0.1:<port>/api, the address that
// the app's api_url setting names. Run alone: java -cp target/classes apiserver.ApiServer [port] [file]
package apiserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ApiServer {
    public static final int PORT = 8089;

    private ApiServer() {
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", exchange -> {
            byte[] body = Files.readAllBytes(data);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static HttpServer start() throws IOException {
        return start(PORT, Paths.get("stubs", "api-data.json"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/api-data.json");
        start(port, data);
        System.out.println("API replacement at http://127.0.0.1:" + port + "/api serving " + data);
    }
}
