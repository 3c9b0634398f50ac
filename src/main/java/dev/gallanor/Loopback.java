package dev.gallanor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** A minimal HTTP server on a loopback address: each accepted connection carries
 *  one request, which is read by hand, handed to the server's taker, and answered
 *  later through {@link #respond} with "Connection: close". */
final class Loopback {

    /** One received request. The body is captured raw, limited to
     *  {@code BODY_MOST} bytes.
     *
     *  <p>As JSON: {"request":N,"method":M,"path":P,
     *  "headers":[[name,value],…]}; the body is not included. */
    public static final class Asked {
        public Asked(long request, String method, String path,
                     List<String[]> headers, byte[] body) {
            this.request = request; this.method = method; this.path = path;
            this.headers = headers; this.body = body;
        }
        final long request;
        final String method, path;
        final List<String[]> headers;
        final byte[] body;

        /** The first value of the named header, ignoring case, or "" when absent. */
        public String header(String name) {
            for (String[] h : headers) {
                // Only the first match is returned, so "" cannot tell an absent header from an
                // empty value.
                if (h[0].equalsIgnoreCase(name)) return h[1];
            }
            return "";
        }

        public String json() {
            StringBuilder buf = new StringBuilder();
            buf.append("{\"request\":").append(request).append(",\"method\":")
                    .append(quote(method)).append(",\"path\":").append(quote(path))
                    .append(",\"headers\":[");
            for (int i = 0; i < headers.size(); i++) {
                if (i > 0) buf.append(',');
                buf.append('[').append(quote(headers.get(i)[0])).append(',')
                        .append(quote(headers.get(i)[1])).append(']');
            }
            return buf.append("]}").toString();
        }
    }

    /** Receives each request, and null once the server has ended. */
    public interface Taker {
        void took(Asked delivered);
    }

    /** One registry slot. Guarded by its own monitor; {@code closed} makes
     *  orderly close and the accept loop's failure one path — whichever flips it
     *  first removes the registry entry and reports the end. */
    public static final class Server {
        final int id, port;
        final ServerSocket socket;
        final Taker taker;
        volatile boolean closed;
        /** Connections awaiting a response, keyed by request number. */
        final Map<Long, Socket> asked = new ConcurrentHashMap<>();
        final AtomicLong next = new AtomicLong(1);

        public Server(int id, ServerSocket socket, Taker taker) {
            this.id = id;
            this.socket = socket;
            this.port = socket.getLocalPort();
            this.taker = taker;
        }
    }

    private static final Map<Integer, Server> servers = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger(1);
    /** The header section's limit. */
    private static final int HEAD_MOST = 65536;
    /** The most body bytes kept per request. */
    private static final int BODY_MOST = 1_000_000;
    private static final int READ_MS = 15_000;

    private Loopback() {}

    /** Opens a listener on a loopback address and the given port (0 = any),
     *  delivering each accepted request to the taker. A failed bind is thrown.
     *  Returns the server id. */
    public static int open(String host, int port, Taker taker) throws IOException {
        InetAddress address;
        if (host.equals("127.0.0.1")) {
            // Passing raw bytes with a host name avoids any name lookup.
            address = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
        } else if (host.equals("::1")) {
            address = InetAddress.getByAddress("localhost", new byte[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
        } else {
            // Only loopback addresses are accepted.
            DirectReader.failArgument("not a loopback address: " + host);
            return 0;
        }
        if (port < 0 || port > 65535) {
            DirectReader.failArgument("no such port: " + port);
            return 0;
        }
        ServerSocket sock = new ServerSocket();
        try {
            sock.bind(new InetSocketAddress(address, port), 16);
        } catch (IOException e) {
            // The unbound socket is closed before the bind failure is rethrown.
            sock.close();
            throw e;
        }
        Server server = new Server(ids.getAndIncrement(), sock, taker);
        // Registered before the accept thread starts, so port() and close() work as soon as open()
        // returns.
        servers.put(server.id, server);
        LoginService.listening(servers.size());
        Thread thread = new Thread(() -> acceptLoop(sock, server),
                Helpers.concatIntSuffix(server.port, "mbui-loopback-"));
        thread.setDaemon(true);
        thread.start();
        return server.id;
    }

    /** The port a server is listening on, or 0 for an unknown (closed) server. */
    public static int port(int serverId) {
        Server server = servers.get(serverId);
        return server != null ? server.port : 0;
    }

    private static void acceptLoop(ServerSocket sock, Server server) {
        // Runs until the listening socket fails or is closed, which ends the server.
        for (;;) {
            Socket connection;
            try {
                connection = sock.accept();
            } catch (IOException e) {
                ended(server);
                return;
            }
            // Each request is read on its own thread.
            Thread handler = new Thread(() -> take(server, connection),
                    Helpers.concatIntTail("mbui-loopback-", "-request", server.port));
            handler.setDaemon(true);
            handler.start();
        }
    }

    /** Reads one request from the connection and hands it to the taker; the
     *  connection stays open until {@link #respond} answers it. */
    private static void take(Server server, Socket connection) {
        Asked asked = null;
        try {
            // The timeout applies to each blocking read, not to the request as a whole.
            connection.setSoTimeout(READ_MS);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            // The number is taken before reading, so requests that fail to read still use up
            // numbers; the sequence starts at 1.
            asked = read(server.next.getAndIncrement(), in);
        } catch (IOException e) {
            // A malformed or timed-out request is simply not delivered.
        }
        // A request that could not be read, or that arrives after close, is not
        // delivered; its connection is closed.
        boolean parked;
        // Checked and parked under the monitor that ended() flips closed with, so ended() closes
        // every parked connection.
        synchronized (server) {
            parked = asked != null && !server.closed;
            // Parked before the take, so respond() can find it.
            if (parked) server.asked.put(asked.request, connection);
        }
        if (parked) {
            // The taker runs on this handler thread. After it returns, the connection stays open
            // until respond() removes it.
            server.taker.took(asked);
            return;
        }
        try { connection.close(); } catch (IOException ignored) {}
    }

    private static Asked read(long request, InputStream in) throws IOException {
        // The last four bytes read, as an int: CRLF CRLF is 0x0D0A0D0A in hex.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int anchor = 0;
        while (anchor != 0x0D0A0D0A) {
            int b = in.read();
            // Returns null at end of stream, or once HEAD_MOST bytes have been kept without a
            // blank line, so a header section may hold at most 65536 bytes.
            if (b < 0 || head.size() >= HEAD_MOST) return null;
            head.write(b);
            // Shifting by 8 drops the oldest byte, so the loop ends right after the first CRLF
            // CRLF and leaves any body unread in the stream.
            anchor = (anchor << 8) | (b & 0xFF);
        }
        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes. split drops
        // trailing empty strings, so the closing blank line never shows up as a header line.
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        if (lines.length == 0) return null;
        String[] parts = lines[0].split(" ");
        // Exactly three parts are required, so a doubled space in the request line gives an empty
        // part and the request is rejected.
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) return null;
        List<String[]> headers = new ArrayList<>();
        long contentLength = 0;
        for (int i = 1; i < lines.length; i++) {
            int at = lines[i].indexOf(':');
            // A line with no colon, or one that starts with a colon, is skipped rather than
            // rejected.
            if (at <= 0) continue;
            String name = lines[i].substring(0, at).trim();
            String value = lines[i].substring(at + 1).trim();
            headers.add(new String[]{ name, value });
            if (name.equalsIgnoreCase("content-length")) {
                try {
                    // When Content-Length repeats, the last value wins; a non-numeric value
                    // rejects the whole request.
                    contentLength = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        // A body beyond the cap is still read to its end, just not kept.
        if (contentLength < 0) return null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] bucket = new byte[8192];
        long left = contentLength;
        while (left > 0) {
            // The cast is safe because the minimum is at most 8192.
            int n = in.read(bucket, 0, (int) Math.min(bucket.length, left));
            if (n < 0) return null;
            if (body.size() < BODY_MOST) {
                // Only what fits under the cap is written. For example, with 999,000 bytes kept
                // and 8192 read, 1000 are written and the rest are dropped.
                body.write(bucket, 0, Math.min(n, BODY_MOST - body.size()));
            }
            // left counts bytes read, not bytes kept, so the stream stays in step with the
            // declared length.
            left -= n;
        }
        return new Asked(request, parts[0], parts[1], headers, body.toByteArray());
    }

    /** The listening socket is gone, by close() or by failure. Runs once per
     *  server: unregisters it, closes unanswered connections and reports null
     *  to the taker. */
    private static void ended(Server server) {
        // The check and the flip share the monitor, so only one of close() or the accept loop gets
        // past here.
        synchronized (server) {
            if (server.closed) return;
            server.closed = true;
        }
        // The two-argument remove leaves the entry alone if the id now maps to some other Server.
        servers.remove(server.id, server);
        // Close every connection still waiting for an answer.
        for (Socket held : server.asked.values()) {
            try { held.close(); } catch (IOException ignored) {}
        }
        server.asked.clear();
        LoginService.listening(servers.size());
        // Reported last, after the connections are closed and the count is updated.
        server.taker.took(null);
    }

    /** Answers a delivered request and closes its connection. Unknown servers or
     *  requests are ignored; a failed write is not reported. */
    public static void respond(int serverId, long request, int status,
                               List<String[]> headers, byte[] body) {
        Server server = servers.get(serverId);
        // remove() makes each request answerable at most once; a second call finds nothing and
        // returns.
        Socket connection = server != null ? server.asked.remove(request) : null;
        if (connection == null) return;
        // try-with-resources closes the connection on every path, including a failed write.
        try (connection) {
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(status).append(' ')
                    .append(reason(status)).append("\r\n");
            for (String[] header : headers) {
                // Framing headers are written by this server; any the taker set
                // are dropped.
                String name = header[0].toLowerCase(Locale.ROOT);
                if (name.equals("connection") || name.equals("transfer-encoding")
                        || name.equals("content-length") || name.equals("keep-alive")) continue;
                // CR and LF are stripped so a value cannot add header lines.
                head.append(header[0]).append(": ")
                        .append(header[1].replace("\r", "").replace("\n", ""))
                        .append("\r\n");
            }
            // A null body is sent as Content-Length: 0.
            byte[] payload = body != null ? body : new byte[0];
            head.append("Connection: close\r\n")
                    .append("Content-Length: ").append(payload.length).append("\r\n\r\n");
            OutputStream out = connection.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(payload);
            out.flush();
        } catch (IOException ignored) {
            // An asker gone mid-answer needs no report.
        }
    }

    /** Closes a server's listening socket; the accept loop then ends the server.
     *  Unknown servers are ignored. */
    public static void close(int serverId) {
        Server server = servers.get(serverId);
        if (server == null) return;
        try {
            // Closing the socket makes accept() throw on the accept thread, and that thread then
            // calls ended().
            server.socket.close();
        } catch (IOException e) {
            // If close itself fails, the server is ended here; the closed flag keeps a later call
            // from repeating it.
            ended(server);
        }
    }

    /** Quotes a string as a JSON string literal. */
    public static String quote(String s) {
        StringBuilder buf = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') buf.append('\\').append(ch);
            else if (ch < 0x20) buf.append(String.format("\\u%04x", (int) ch));
            else buf.append(ch);
        }
        return buf.append('"').toString();
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 302 -> "Found";
            case 303 -> "See Other";
            case 400 -> "Bad Request";
            case 404 -> "Not Found";
            case 502 -> "Bad Gateway";
            // Statuses not listed still get a non-empty reason phrase.
            default -> "Status";
        };
    }
}
