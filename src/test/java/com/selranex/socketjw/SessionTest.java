package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Browser sessions through the started program: a WebSocket session and a long-polling session
 * answer commands and end, and a session's folder takes uploads, lists them and serves them back.
 * The desktop is a VNC session to a TigerVNC server (Xvnc) started here.
 */
class SessionTest {

    @TempDir
    static Path dir;

    static Server server;
    static Process xvnc;
    static int vncPort;

    @BeforeAll
    static void start() throws Exception {
        server = new Server(dir);
        vncPort = Server.freePort();
        int display = 40;
        while (new File("/tmp/.X11-unix/X" + display).exists() || new File("/tmp/.X" + display + "-lock").exists()) {
            display++;
        }
        xvnc = new ProcessBuilder("Xvnc", ":" + display, "-rfbport", "" + vncPort, "-SecurityTypes", "None",
                "-geometry", "320x200", "-localhost", "-nolisten", "tcp").redirectErrorStream(true)
                .redirectOutput(dir.resolve("xvnc.txt").toFile()).start();
        Server.awaitListening(xvnc, vncPort, dir.resolve("xvnc.txt"));
    }

    @AfterAll
    static void stop() {
        server.close();
        xvnc.destroy();
    }

    @Test
    void aWebSocketSessionAnswersItsCommandAndEndsWithItsSocket() throws Exception {
        String folder = "wsfolder123456";
        Files.createDirectories(downloads().resolve("tester_" + folder));
        try (WebSocket ws = new WebSocket(server.httpPort, "wstab0000001")) {
            assertTrue(ws.token.matches("[0-9a-f]{24}"), ws.token);
            ws.send(".vnc.arg=127.0.0.1:" + vncPort + "&ruser=tester&path=" + folder);
            // the VNC desktop answers with the screen size, then the screen as tiles
            ws.receiveUntil("W.resizeScreen(0,0,320,200,");
            ws.receiveUntil("W.Cset(0,0,");
            assertTrue(list("wstab0000001", folder, "tester_").contains("var path_main = \"" + folder + "\";"));
        }
        // with its socket gone the session and its folder are no longer served
        String refused = "";
        for (int i = 0; i < 50 && !refused.contains("FAILED 5"); i++) {
            Thread.sleep(100);
            refused = list("wstab0000001", folder, "tester_");
        }
        assertTrue(refused.contains("FAILED 5"), refused);
        assertFalse(refused.contains("path_main"), refused);
    }

    @Test
    void aPollingSessionAnswersThroughPollsAndEndsWhenThePollsStop() throws Exception {
        HttpURLConnection open = server.http("/socket.io/xhr-polling//" + System.nanoTime() + "?tab=xhrtab000001");
        String handshake = new String(Server.body(open), StandardCharsets.UTF_8);
        assertTrue(handshake.matches("~m~24~m~[0-9a-f]{24}"), handshake);
        String token = handshake.substring(8);

        // a VNC server that is not there: the browser gets the error notice as the command's answer
        String command = ".vnc.arg=127.0.0.1:" + Server.freePort();
        HttpURLConnection post = server.http("/socket.io/xhr-polling/" + token + "/send");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("~m~" + command.length() + "~m~" + command).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("ok", new String(Server.body(post), StandardCharsets.UTF_8));
        String answer = "";
        for (int i = 0; i < 10 && !answer.startsWith("W.failedNLA(\"VNC ERROR\""); i++) {
            answer = poll(token);
        }
        assertTrue(answer.contains("Connecting to the VNC server 127.0.0.1"), answer);

        // no more polls: the heartbeat closes the session after 12 missed beats of 5 s
        Path log = dir.resolve("web_log.txt");
        long deadline = System.currentTimeMillis() + 90_000;
        String text = "";
        while (!text.contains("XHR DISCONNECT ON TIMEOUT") && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            text = Files.exists(log) ? Files.readString(log, StandardCharsets.ISO_8859_1) : "";
        }
        assertEquals(404, server.http("/socket.io/xhr-polling/" + token + "/" + System.nanoTime()).getResponseCode());
    }

    @Test
    void aSessionFolderTakesAnUploadListsItAndServesItBack() throws Exception {
        String folder = "upfolder123456";
        String tab = "uptab0000001";
        Path target = Files.createDirectories(downloads().resolve("tester_" + folder));
        byte[] data = new byte[300_000];
        new Random(7).nextBytes(data);
        try (WebSocket ws = new WebSocket(server.httpPort, tab)) {
            ws.send(".vnc.arg=127.0.0.1:" + vncPort + "&ruser=tester&path=" + folder);
            ws.receiveUntil("W.resizeScreen(");
            String upload = "/socket.io/uploads/" + tab + "/upload/?path=" + folder + "&login=tester_";

            HttpURLConnection post = server.http(upload);
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ123");
            try (OutputStream out = post.getOutputStream()) {
                out.write(("--XyZ123\r\nContent-Disposition: form-data; name=\"file\"; filename=\"data.bin\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(data);
                out.write("\r\n--XyZ123--\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            assertEquals(200, post.getResponseCode());
            assertNull(post.getHeaderField("Spec-Error"));
            Server.body(post);
            assertArrayEquals(data, Files.readAllBytes(target.resolve("data.bin")));

            String listing = list(tab, folder, "tester_");
            assertTrue(listing.contains("var files = \"data.bin|\";"), listing);
            assertTrue(listing.contains("var filesizes = \"" + data.length + "|\";"), listing);

            HttpURLConnection download = server.http("/download5/tester_" + folder + "/data.bin");
            assertEquals(200, download.getResponseCode());
            assertArrayEquals(data, Server.body(download));

            // a file name that leaves the folder is refused
            HttpURLConnection escape = server.http(upload);
            escape.setDoOutput(true);
            escape.setRequestProperty("X-File-Name", "../escape.bin");
            try (OutputStream out = escape.getOutputStream()) {
                out.write(data, 0, 100);
            }
            assertEquals("ERROR -1: FILE WAS NOT ALLOWED!", escape.getHeaderField("Spec-Error"));
            assertFalse(Files.exists(target.resolveSibling("escape.bin")));
        }
    }

    /**
     * Where the sessions' folders are: download5 below the web root, which serves them at
     * /download5/.
     */
    static Path downloads() {
        return server.webRoot.resolve("download5");
    }

    static String list(String tab, String folder, String login) throws Exception {
        HttpURLConnection c = server.http("/socket.io/uploads/" + tab + "/list/?path=" + folder + "&login=" + login);
        return new String(Server.body(c), StandardCharsets.UTF_8);
    }

    /**
     * One long poll: the next script of the session, or W.dummy(); from the heartbeat.
     */
    static String poll(String token) throws Exception {
        HttpURLConnection c = server.http("/socket.io/xhr-polling/" + token + "/" + System.nanoTime());
        c.setReadTimeout(20_000);
        assertEquals(200, c.getResponseCode());
        return new String(Server.body(c), StandardCharsets.UTF_8);
    }

    /**
     * A browser's side of a session WebSocket (RFC 6455 over a plain socket), with the
     * "~m~length~m~" framing of its messages.
     */
    static final class WebSocket implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final String token;
        private final SecureRandom random = new SecureRandom();

        WebSocket(int port, String tab) throws Exception {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(20_000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            byte[] key = new byte[16];
            random.nextBytes(key);
            out.write(("GET /socket.io/websocket?tab=" + tab + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "
                    + Base64.getEncoder().encodeToString(key) + "\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            String status = line();
            assertTrue(status.startsWith("HTTP/1.1 101"), status);
            while (!line().isEmpty()) {
                // the rest of the header block
            }
            String first = receive();
            assertTrue(first.startsWith("~m~"), first);
            token = first.substring(first.indexOf("~m~", 3) + 3);
        }

        private String line() throws IOException {
            StringBuilder s = new StringBuilder();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0) {
                    throw new EOFException();
                }
                if (c != '\r') {
                    s.append((char) c);
                }
            }
            return s.toString();
        }

        void send(String message) throws IOException {
            byte[] payload = ("~m~" + message.length() + "~m~" + message).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x81);
            if (payload.length < 126) {
                frame.write(0x80 | payload.length);
            } else {
                frame.write(0x80 | 126);
                frame.write(payload.length >> 8);
                frame.write(payload.length);
            }
            byte[] mask = new byte[4];
            random.nextBytes(mask);
            frame.write(mask);
            for (int i = 0; i < payload.length; i++) {
                frame.write(payload[i] ^ mask[i & 3]);
            }
            out.write(frame.toByteArray());
            out.flush();
        }

        /**
         * The next text message from the server; pings and pongs are skipped.
         */
        String receive() throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int head = in.readUnsignedByte();
                int length = in.readUnsignedByte() & 0x7f;
                long size = length == 126 ? in.readUnsignedShort() : length == 127 ? in.readLong() : length;
                byte[] payload = new byte[(int) size];
                in.readFully(payload);
                int opcode = head & 0x0f;
                if (opcode == 8) {
                    throw new EOFException("closed by the server");
                }
                if (opcode == 9 || opcode == 10) {
                    continue;
                }
                message.write(payload);
                if ((head & 0x80) != 0) {
                    return message.toString(StandardCharsets.UTF_8);
                }
            }
        }

        String receiveUntil(String part) throws IOException {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            String m;
            do {
                m = receive();
            } while (!m.contains(part) && System.nanoTime() < deadline);
            assertTrue(m.contains(part), m);
            return m;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
