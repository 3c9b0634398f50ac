/*
 * A stand-in for the reporting server that Crashes.send posts to (MBUI_REPORT_URL). It takes each
 * batch, {"api_key": ..., "batch": [event, ...]} POSTed to /batch/, refuses one without a key,
 * and keeps every event as one JSON line in a file, so a run can read what was sent.
 *
 *     java stubs/ReportServer.java PORT FILE
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public final class ReportServer {
    private ReportServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("reports on http://127.0.0.1:" + server.getAddress().getPort() + " into " + args[1]);
    }

    /** Serves on 127.0.0.1:port (0 for any free port), appending to events. */
    public static HttpServer start(int port, Path events) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/batch/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            if (!exchange.getRequestMethod().equals("POST")) status = 405;
            else if (!body.matches("(?s).*\"api_key\"\\s*:\\s*\"[^\"]+\".*")) status = 401;
            else {
                List<String> batch = elements(body);
                if (batch == null) status = 400;
                else {
                    synchronized (ReportServer.class) {
                        Files.writeString(events, batch.isEmpty() ? "" : String.join("\n", batch) + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    status = 200;
                }
            }
            byte[] answer = ("{\"status\":" + (status == 200 ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    /** The elements of the "batch" array, each as its JSON text; null when there is none. */
    static List<String> elements(String body) {
        int at = body.indexOf("\"batch\"");
        if (at < 0) return null;
        at = body.indexOf('[', at);
        if (at < 0) return null;
        List<String> out = new ArrayList<>();
        int depth = 0, from = -1;
        boolean inString = false;
        for (int i = at + 1; i < body.length(); i++) {
            char c = body.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') inString = true;
            else if (c == '{' || c == '[') {
                if (depth++ == 0) from = i;
            } else if (c == '}' || c == ']') {
                if (depth == 0) return out;
                if (--depth == 0) out.add(body.substring(from, i + 1));
            }
        }
        return null;
    }
}
