package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RDP desktops through the started program: xrdp's login screen arrives as PNG tiles with its
 * cursor, keys and clicks reach it, the TLS hello names the server, an NLA server (freerdp-shadow
 * on Xvfb) takes the right password and refuses a wrong one, a host that does not answer gets the
 * connect error, and the browser's exit ends the RDP connection. xrdp is started here when port 3389 is closed.
 */
class RdpTest {

    @TempDir
    static Path dir;

    static Server server;
    static final List<Process> started = new ArrayList<>();
    static int shadowPort;

    @BeforeAll
    static void start() throws Exception {
        server = new Server(dir);
        if (!Server.open(3389)) {
            Process xrdp = new ProcessBuilder("/usr/sbin/xrdp", "--nodaemon").redirectErrorStream(true)
                    .redirectOutput(dir.resolve("xrdp.txt").toFile()).start();
            started.add(xrdp);
            Server.awaitListening(xrdp, 3389, dir.resolve("xrdp.txt"));
        }
        int display = 60;
        while (new File("/tmp/.X11-unix/X" + display).exists() || new File("/tmp/.X" + display + "-lock").exists()) {
            display++;
        }
        started.add(new ProcessBuilder("Xvfb", ":" + display, "-screen", "0", "800x600x24", "-nolisten", "tcp", "-noreset")
                .redirectErrorStream(true).redirectOutput(dir.resolve("xvfb.txt").toFile()).start());
        Path sam = dir.resolve("sam.txt");
        new ProcessBuilder("winpr-hash", "-u", "user", "-p", "pass", "-f", "sam").redirectOutput(sam.toFile()).start().waitFor();
        for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + display).exists(); i++) {
            Thread.sleep(100);
        }
        shadowPort = Server.freePort();
        ProcessBuilder shadow = new ProcessBuilder("freerdp-shadow-cli", "/port:" + shadowPort, "/sec:nla", "/sam-file:" + sam)
                .redirectErrorStream(true).redirectOutput(dir.resolve("shadow.txt").toFile());
        shadow.environment().put("DISPLAY", ":" + display);
        Process shadowHost = shadow.start();
        started.add(shadowHost);
        Server.awaitListening(shadowHost, shadowPort, dir.resolve("shadow.txt"));
    }

    @AfterAll
    static void stop() {
        server.close();
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).destroy();
        }
    }

    @Test
    void theLoginScreenArrivesAsPngTilesWithItsCursor() throws Exception {
        try (SessionTest.WebSocket ws = new SessionTest.WebSocket(server.httpPort, "rdptab000001")) {
            ws.send(".rdp.arg=-g1024x768&arg=127.0.0.1:3389");
            Screen screen = new Screen();
            while (screen.cursor == null || !screen.covers(1024, 768)) {
                screen.apply(ws.receive());
            }
            BufferedImage cursor = png(screen.cursor);
            assertTrue(cursor.getWidth() >= 16 && cursor.getWidth() <= 128, "cursor " + cursor.getWidth());
            int[] tile = screen.tileAt(450, 424);
            BufferedImage image = png(screen.tiles.get(key(tile)));
            assertEquals(tile[2], image.getWidth());
            assertEquals(tile[3], image.getHeight());
            // the username field on the login box: white, grey and the black frame at least
            Set<Integer> colours = new HashSet<>();
            for (int y = 0; y < tile[3]; y++) {
                for (int x = 0; x < tile[2]; x++) {
                    colours.add(image.getRGB(x, y));
                }
            }
            assertTrue(colours.size() >= 3, colours.toString());
        }
    }

    @Test
    void keysAndAClickChangeTheLoginBox() throws Exception {
        try (SessionTest.WebSocket ws = new SessionTest.WebSocket(server.httpPort, "rdptab000002")) {
            ws.send(".rdp.arg=-g1024x768&arg=127.0.0.1:3389");
            Screen screen = new Screen();
            while (!screen.covers(1024, 768)) {
                screen.apply(ws.receive());
            }
            // "ab" into the username field, which has the focus
            for (int sc : new int[] {0x1e, 0x30}) {
                ws.send(".rdpkey.sc=" + sc + "&down=1");
                ws.send(".rdpkey.sc=" + sc + "&down=0");
            }
            screen.waitForChange(ws, 450, 424);
            // a click into the password field, then "c" there
            ws.send(".rdpptr.x=552&y=450");
            ws.send(".rdpptr.x=552&y=450&button=0&down=1");
            ws.send(".rdpptr.x=552&y=450&button=0&down=0");
            ws.send(".rdpkey.sc=46&down=1");
            ws.send(".rdpkey.sc=46&down=0");
            screen.waitForChange(ws, 450, 450);
        }
    }

    @Test
    void theClientHelloOverTlsNamesTheServer() throws Exception {
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        try (ServerSocket tap = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                SessionTest.WebSocket ws = new SessionTest.WebSocket(server.httpPort, "rdptab000007")) {
            ws.send(".rdp.arg=-g1024x768&arg=127.0.0.1:" + tap.getLocalPort());
            try (Socket program = tap.accept(); Socket xrdp = new Socket("127.0.0.1", 3389)) {
                Server.pipe(xrdp, program, OutputStream.nullOutputStream());
                Server.pipe(program, xrdp, hello);
                Screen screen = new Screen();
                while (!screen.covers(1024, 768)) {
                    screen.apply(ws.receive());
                }
            }
        }
        // the server_name entry: host_name (0), its length, the name
        assertTrue(RdpRelay.find(hello.toByteArray(), "\0\0\t127.0.0.1".getBytes(StandardCharsets.US_ASCII)) > 0);
    }

    @Test
    void nlaTakesTheRightPasswordRefusesAWrongOneAndASilentHostGetsTheConnectError() throws Exception {
        // a listener whose backlog is full: connects to it time out as to a host that does not answer
        List<Socket> fillers = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                SessionTest.WebSocket unanswered = new SessionTest.WebSocket(server.httpPort, "rdptab000003")) {
            try {
                while (fillers.size() < 10) {
                    fillers.add(new Socket());
                    fillers.get(fillers.size() - 1).connect(silent.getLocalSocketAddress(), 500);
                }
            } catch (SocketTimeoutException e) {
                // full
            }
            unanswered.send(".rdp.arg=127.0.0.1:" + silent.getLocalPort());

            try (SessionTest.WebSocket ws = new SessionTest.WebSocket(server.httpPort, "rdptab000004")) {
                ws.send(".rdp.user=user&pass=pass&arg=127.0.0.1:" + shadowPort);
                ws.receiveUntil("W.Cset(");
            }
            try (SessionTest.WebSocket ws = new SessionTest.WebSocket(server.httpPort, "rdptab000005")) {
                ws.send(".rdp.user=user&pass=wrong&arg=127.0.0.1:" + shadowPort);
                String refused = ws.receiveUntil("W.failedNLA(");
                assertTrue(refused.startsWith("W.failedNLA(\"access_denied 127.0.0.1:" + shadowPort + "\""), refused);
                assertThrows(EOFException.class, ws::receive);
            }
            // six tries of 3 s with 4 s pauses
            unanswered.socket.setSoTimeout(90_000);
            String error;
            do {
                error = unanswered.receive();
            } while (!error.startsWith("W.internConnectError("));
            assertEquals("W.internConnectError(\"e5\", \"<br />127.0.0.1:" + silent.getLocalPort() + "\");", error);
        } finally {
            for (Socket filler : fillers) {
                filler.close();
            }
        }
    }

    @Test
    void theBrowsersExitEndsTheRdpConnection() throws Exception {
        long pid = ProcessHandle.current().children()
                .filter(p -> p.info().arguments().map(a -> List.of(a).contains("" + server.httpPort)).orElse(false))
                .findFirst().get().pid();
        try (SessionTest.WebSocket ws = new SessionTest.WebSocket(server.httpPort, "rdptab000006")) {
            // the sessions of the other tests end on their own threads
            assertEquals(0, connections(pid, 3389, 0));
            ws.send(".rdp.arg=127.0.0.1:3389");
            ws.receiveUntil("W.Cset(");
            assertEquals(1, connections(pid, 3389, 1));
            ws.send(".exit.");
            assertThrows(EOFException.class, () -> {
                while (true) {
                    ws.receive();
                }
            });
        }
        assertEquals(0, connections(pid, 3389, 0));
    }

    static BufferedImage png(String base64) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        assertNotNull(image);
        return image;
    }

    static String key(int[] tile) {
        return tile[0] + "," + tile[1] + "," + tile[2] + "," + tile[3];
    }

    /**
     * The number of established TCP connections of process pid to port on this host, read from
     * /proc until it is expected, for up to 5 s.
     */
    static int connections(long pid, int port, int expected) throws Exception {
        int count = -1;
        for (int i = 0; i < 50 && count != expected; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            count = connections(pid, port);
        }
        return count;
    }

    static int connections(long pid, int port) throws Exception {
        Set<String> sockets = new HashSet<>();
        int count = 0;
        try (var fds = Files.list(Path.of("/proc/" + pid + "/fd"))) {
            fds.forEach(fd -> {
                try {
                    sockets.add(Files.readSymbolicLink(fd).toString());
                } catch (Exception e) {
                    // closed meanwhile
                }
            });
            for (String table : new String[] {"tcp", "tcp6"}) {
                for (String line : Files.readAllLines(Path.of("/proc/" + pid + "/net/" + table))) {
                    String[] f = line.trim().split("\\s+");
                    if (f[2].endsWith(String.format(":%04X", port)) && f[3].equals("01") && sockets.contains("socket:[" + f[9] + "]")) {
                        count++;
                    }
                }
            }
        } catch (NoSuchFileException e) {
            // the process has ended, and its connections with it
            return 0;
        }
        return count;
    }

    /**
     * The browser's view of the desktop: the tiles by "x,y,w,h" as base64 PNG, the tile cache
     * and the last cursor image.
     */
    static final class Screen {
        static final Pattern SET = Pattern.compile("W\\.([CEJ])set\\((\\d+),(\\d+),(\\d+),(\\d+),'([^']*)'(?:,'([^']*)','([^']*)')?");
        static final Pattern CURSOR = Pattern.compile("W\\.Kset\\(\\d+,'([^']+)'");
        final Map<String, String> tiles = new HashMap<>();
        final Map<String, String> cache = new HashMap<>();
        String cursor;

        /**
         * Applies the tiles and cursors of a message; returns the keys of the tiles it changed.
         */
        Set<String> apply(String message) {
            Set<String> changed = new HashSet<>();
            Matcher m = SET.matcher(message);
            while (m.find()) {
                String png = m.group(6);
                if (m.group(1).equals("E")) {
                    cache.put(m.group(7), png = m.group(8));
                } else if (m.group(1).equals("J")) {
                    png = cache.get(png);
                }
                String key = m.group(2) + "," + m.group(3) + "," + m.group(4) + "," + m.group(5);
                if (!png.equals(tiles.put(key, png))) {
                    changed.add(key);
                }
            }
            Matcher c = CURSOR.matcher(message);
            while (c.find()) {
                cursor = c.group(1);
            }
            return changed;
        }

        int[] tileAt(int x, int y) {
            for (String key : tiles.keySet()) {
                int[] t = Arrays.stream(key.split(",")).mapToInt(Integer::parseInt).toArray();
                if (x >= t[0] && x < t[0] + t[2] && y >= t[1] && y < t[1] + t[3]) {
                    return t;
                }
            }
            return null;
        }

        boolean covers(int width, int height) {
            int area = 0;
            for (String key : tiles.keySet()) {
                String[] t = key.split(",");
                area += Integer.parseInt(t[2]) * Integer.parseInt(t[3]);
            }
            return area >= width * height;
        }

        /**
         * Reads messages until the tile at x,y is drawn anew with other content.
         */
        void waitForChange(SessionTest.WebSocket ws, int x, int y) throws Exception {
            String key = key(tileAt(x, y));
            while (!apply(ws.receive()).contains(key)) {
                // other tiles or scripts
            }
        }
    }
}
