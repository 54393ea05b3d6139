// Backend stand-in: the presence socket wss://socket.service.example:8081/sock/websocket, a small STOMP broker over
// WebSocket (RFC 6455 handshake, unfragmented text frames) on TLS with the backend's key. It answers CONNECT (CONNECTED
// with a session header), SUBSCRIBE, SEND (MESSAGE to the destination's subscribers) and DISCONNECT, and keeps the
// connected sessions by the studentId header of their CONNECT.
package backend;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

final class StompBroker {

    static final int PORT = 8081;
    private static final String PATH = "/sock/websocket";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** Connected sessions by session id, oldest first. */
    private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    private static int lastSession;
    private static int lastMessage;

    /** One client socket: its STOMP session once connected, and its subscriptions (id to destination). */
    private static final class Session {
        final OutputStream out;
        final Map<String, String> subscriptions = new HashMap<>();
        String id;
        String studentId;

        Session(OutputStream out) {
            this.out = out;
        }
    }

    private StompBroker() {
    }

    static void start(SSLContext ssl) throws IOException {
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread client = new Thread(() -> serve(socket), "stomp-client");
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "stomp-broker");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The session ids of the student's connected sockets, oldest first. */
    static synchronized List<String> sessionsOf(String studentId) {
        List<String> ids = new ArrayList<>();
        for (Session session : SESSIONS.values()) {
            if (studentId != null && studentId.equals(session.studentId)) {
                ids.add(session.id);
            }
        }
        return ids;
    }

    private static void serve(Socket socket) {
        Session session = null;
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String request = readLine(in);
            String key = null;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            if (request == null || !request.startsWith("GET " + PATH + " ") || key == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            session = new Session(out);
            while (true) {
                int first = in.read();
                int second = in.read();
                if (first < 0 || second < 0) {
                    return;
                }
                int opcode = first & 0x0f;
                long length = second & 0x7f;
                int lengthBytes = length == 126 ? 2 : length == 127 ? 8 : 0;
                if (lengthBytes > 0) {
                    length = 0;
                    for (int i = 0; i < lengthBytes; i++) {
                        length = (length << 8) | in.read();
                    }
                }
                byte[] mask = (second & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] payload = in.readNBytes((int) length);
                for (int i = 0; mask != null && i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                // Only close, ping and text frames are acted on, and each text frame is read as a
                // whole STOMP frame. Continuation (0x0) and binary (0x2) frames are dropped, so
                // the later parts of a message the client splits across frames are lost. An RFC
                // 6455 server would put such fragments back together.
                if (opcode == 0x8) {
                    writeFrame(out, 0x8, payload);
                    return;
                } else if (opcode == 0x9) {
                    writeFrame(out, 0xA, payload);
                } else if (opcode == 0x1 && !onFrame(session, new String(payload, StandardCharsets.UTF_8))) {
                    return;
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // the client went away
        } finally {
            if (session != null) {
                synchronized (StompBroker.class) {
                    SESSIONS.remove(session.id);
                }
            }
        }
    }

    /** Handles one STOMP frame; false after an ERROR, which ends the connection. */
    private static boolean onFrame(Session session, String text) throws IOException {
        String frame = text.replace("\r\n", "\n").replaceFirst("^\n+", "");
        if (frame.endsWith("\0")) {
            frame = frame.substring(0, frame.length() - 1);
        }
        if (frame.isEmpty()) {
            return true; // heart-beat
        }
        int blank = frame.indexOf("\n\n");
        String[] lines = (blank < 0 ? frame : frame.substring(0, blank)).split("\n");
        String body = blank < 0 ? "" : frame.substring(blank + 2);
        String command = lines[0].trim();
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // Header values are kept raw: the STOMP 1.2 escapes (\r, \n, \c, \\) are not
                // decoded. A content-length header is ignored, and the body runs to the frame's
                // trailing NUL.
                headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        if (command.equals("CONNECT") || command.equals("STOMP")) {
            synchronized (StompBroker.class) {
                session.id = "ws-" + (++lastSession);
                session.studentId = headers.get("studentId");
                SESSIONS.put(session.id, session);
            }
            // CONNECTED always claims version 1.2, whatever accept-version the client sent; a
            // STOMP broker picks a version from the client's list.
            send(session, "CONNECTED", "version:1.2\nsession:" + session.id + "\nheart-beat:0,0\n", "");
            return true;
        }
        if (session.id == null) {
            send(session, "ERROR", "message:Not connected\n", "");
            return false;
        }
        switch (command) {
            case "SUBSCRIBE":
                synchronized (StompBroker.class) {
                    session.subscriptions.put(headers.get("id"), headers.get("destination"));
                }
                return true;
            case "SEND":
                deliver(headers.get("destination"), body);
                return true;
            case "DISCONNECT":
                synchronized (StompBroker.class) {
                    SESSIONS.remove(session.id);
                    session.id = null;
                }
                // Only DISCONNECT gets a RECEIPT; a receipt header on any other frame is ignored,
                // where a STOMP broker answers it on any client frame.
                if (headers.containsKey("receipt")) {
                    send(session, "RECEIPT", "receipt-id:" + headers.get("receipt") + "\n", "");
                }
                return true;
            default:
                // UNSUBSCRIBE, ACK, NACK, BEGIN, COMMIT and ABORT land here, and the connection
                // stays open after the ERROR. A STOMP broker handles those commands and closes the
                // connection after sending any ERROR.
                send(session, "ERROR", "message:Unknown command " + command + "\n", "");
                return true;
        }
    }

    /** A MESSAGE to every subscription of the destination. */
    private static void deliver(String destination, String body) {
        List<Object[]> targets = new ArrayList<>();
        synchronized (StompBroker.class) {
            for (Session session : SESSIONS.values()) {
                for (Map.Entry<String, String> subscription : session.subscriptions.entrySet()) {
                    if (subscription.getValue() != null && subscription.getValue().equals(destination)) {
                        targets.add(new Object[] {session, subscription.getKey(), ++lastMessage});
                    }
                }
            }
        }
        for (Object[] target : targets) {
            try {
                send((Session) target[0], "MESSAGE", "destination:" + destination + "\nsubscription:" + target[1]
                        + "\nmessage-id:" + target[2] + "\n", body);
            } catch (IOException e) {
                // that subscriber went away; its reader removes it
            }
        }
    }

    /** A STOMP frame (headers as "key:value\n" lines) in one text frame. */
    private static void send(Session session, String command, String headers, String body) throws IOException {
        writeFrame(session.out, 0x1, (command + "\n" + headers + "\n" + body + "\0").getBytes(StandardCharsets.UTF_8));
    }

    /** A server frame: final, unmasked. */
    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >>> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    out.write((int) ((long) payload.length >>> shift) & 0xff);
                }
            }
            out.write(payload);
            out.flush();
        }
    }

    /** One header line of the upgrade request, without its line end; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
