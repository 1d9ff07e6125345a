/*
 * Stand-in for the Bamboo server's REST import endpoints (/rest/api/latest/import/...). Bamboo
 * itself is not available here; this accepts what BambooServer.publish POSTs, checks the Basic
 * credentials, stores each YAML body as a file and answers as Bamboo would on success or on a
 * failed login. It does not interpret the YAML.
 *
 * Usage: BambooImportServer <port> <user> <password> <output folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public class BambooImportServer {

    private static final String IMPORT_PATH = "/rest/api/latest/import/";

    public static void main(String... args) throws IOException {
        if (args.length != 4) {
            System.err.println("Usage: BambooImportServer <port> <user> <password> <output folder>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String expectedAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        Path outputDir = Files.createDirectories(Paths.get(args[3]));
        AtomicInteger imports = new AtomicInteger();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(IMPORT_PATH, exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    respond(exchange, 401, "{\"message\": \"Authentication failed for the given user\"}");
                    return;
                }
                String endpoint = exchange.getRequestURI().getPath().substring(IMPORT_PATH.length()).replace('/', '-');
                int number = imports.incrementAndGet();
                Path file = outputDir.resolve(String.format("%03d-%s.yaml", number, endpoint));
                Files.copy(body, file);
                System.out.println("import " + number + ": " + endpoint + " -> " + file);
                respond(exchange, 200, "{}");
            }
        });
        server.start();
        System.out.println("Listening on http://localhost:" + port + IMPORT_PATH);
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
