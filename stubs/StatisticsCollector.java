/*
 * Stand-in for the statistics server named by the manifest's STATISTICS_HOSTS
 * (http://127.0.0.1:8750). StatisticsManager posts each event to HOST/logs?project=...; this
 * answers POST /logs (any query) with 200 and prints each body as one line on stdout; any other
 * request gets 404. Run: java stubs/StatisticsCollector.java [PORT] (default 8750).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StatisticsCollector {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8750;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StatisticsCollector::handle);
        server.start();
        System.err.println("StatisticsCollector listening on http://127.0.0.1:" + port + "/logs");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            boolean logs = "POST".equals(exchange.getRequestMethod())
                    && "/logs".equals(exchange.getRequestURI().getPath());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (logs) {
                String line = new String(body, StandardCharsets.UTF_8).replace("\r", " ").replace("\n", " ");
                synchronized (System.out) {
                    System.out.println(line);
                    System.out.flush();
                }
            }
            exchange.sendResponseHeaders(logs ? 200 : 404, -1);
        }
    }
}
