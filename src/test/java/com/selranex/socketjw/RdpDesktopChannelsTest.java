package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The RDP channels of a logged-in desktop, against xrdp and its session manager started here on
 * ports of their own, with an Xorg session (xorgxrdp) in which xrdp-chansrv serves the clipboard,
 * the drives over FUSE and the display control: the clipboard both ways, the session folder as a
 * drive (settings.bin names it) and resizing without a reconnect. xclip sets and reads the
 * session's clipboard. The user is the one .ci/run creates.
 */
class RdpDesktopChannelsTest {

    static final String USER = "rdpdesk";
    static final String PASSWORD = "desk-pass";
    /** The session's folder is download5/LOGIN + FOLDER, FOLDER its client name. */
    static final String FOLDER = "chanfolder0001";
    static final String LOGIN = "tester_";
    static final Pattern PART = Pattern.compile("W\\.GsetPart(Text|Image)\\((\\w+), \"(\\w*)\", \"([^\"]*)\"\\)");

    @TempDir
    static Path dir;

    static Server server;
    static Process xrdp;
    static int xrdpPort;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(dir.resolve("settings.bin"), "drive_name=Session\n");
        server = new Server(dir);
        int sesmanPort = Server.freePort();
        int display = 70;
        while (new File("/tmp/.X11-unix/X" + display).exists() || new File("/tmp/.X" + display + "-lock").exists()) {
            display++;
        }
        Path sesmanIni = dir.resolve("sesman.ini");
        Files.writeString(sesmanIni, Files.readString(Path.of("/etc/xrdp/sesman.ini"))
                .replaceAll("(?m)^ListenPort=.*", "ListenPort=" + sesmanPort)
                .replaceAll("(?m)^X11DisplayOffset=.*", "X11DisplayOffset=" + display)
                .replaceAll("(?m)^LogFile=.*", "LogFile=" + dir.resolve("sesman.log"))
                .replaceAll("(?m)^EnableSyslog=.*", "EnableSyslog=false"));
        Path xrdpIni = dir.resolve("xrdp.ini");
        Files.writeString(xrdpIni, Files.readString(Path.of("/etc/xrdp/xrdp.ini"))
                .replaceAll("(?m)^LogFile=.*", "LogFile=" + dir.resolve("xrdp.log"))
                .replaceAll("(?m)^EnableSyslog=.*", "EnableSyslog=false"));
        // xrdp and the session's xrdp-chansrv read /etc/xrdp/sesman.ini only: sesman and xrdp run
        // in a mount namespace of their own where this one is bound there, and so do the drives
        xrdpPort = Server.freePort();
        xrdp = new ProcessBuilder("unshare", "-m", "sh", "-c", "mount --bind \"$0\" /etc/xrdp/sesman.ini"
                + " && { xrdp-sesman --nodaemon -c \"$0\" & exec xrdp --nodaemon -p \"$1\" -c \"$2\"; }",
                sesmanIni.toString(), "" + xrdpPort, xrdpIni.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("xrdp.txt").toFile()).start();
        Server.awaitListening(xrdp, xrdpPort, dir.resolve("xrdp.txt"));
        // sesman takes 127.0.0.1 as ::1
        for (int i = 0; i < 100 && !listens("::1", sesmanPort); i++) {
            Thread.sleep(100);
        }
        assertTrue(listens("::1", sesmanPort), "sesman: " + Files.readString(dir.resolve("xrdp.txt")));
    }

    @AfterAll
    static void stop() {
        server.close();
        if (xrdp != null) {
            xrdp.descendants().forEach(ProcessHandle::destroy);
            xrdp.destroy();
        }
    }

    static boolean listens(String host, int port) {
        try (Socket s = new Socket(host, port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void theSessionsClipboardArrivesInTheBrowserWholeAndOnRequest() throws Exception {
        try (Desktop desktop = new Desktop("cliptab00001")) {
            copy(null, "short text".getBytes(StandardCharsets.UTF_8));
            desktop.until("W\\.Gset\\(\"" + b64("short text") + "\", false, 0, true\\)");
            // 40,000 characters are more than one part of 24,000 Base64 characters
            String text = "0123456789".repeat(4000);
            copy(null, text.getBytes(StandardCharsets.UTF_8));
            desktop.until("W\\.Gset\\(\"" + b64(text) + "\"");
            // the browser's request is answered with the text, marked as an answer
            desktop.send(".clipget.");
            desktop.until("W\\.Gset\\(\"" + b64(text) + "\", false, 1, true\\)");

            BufferedImage image = picture();
            ByteArrayOutputStream bmp = new ByteArrayOutputStream();
            ImageIO.write(image, "bmp", bmp);
            copy("image/bmp", bmp.toByteArray());
            String png = desktop.until("W\\.newGsetImage\\(\"data:image/png;base64,([^\"]*)\"");
            assertSamePixels(image, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png))));
        }
    }

    @Test
    void aFourBitImageWithPaddedRowsAndAnImageWithoutItsSizeArriveWhole() throws Exception {
        try (Desktop desktop = new Desktop("cliptab00003")) {
            byte[] gray = new byte[16];
            for (int i = 0; i < 16; i++) {
                gray[i] = (byte) (i * 17);
            }
            BufferedImage four = new BufferedImage(121, 9, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, gray, gray, gray));
            Random random = new Random(7);
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 121; x++) {
                    four.setRGB(x, y, random.nextInt(16) * 17 * 0x10101);
                }
            }
            ByteArrayOutputStream bmp = new ByteArrayOutputStream();
            ImageIO.write(four, "bmp", bmp);
            copy("image/bmp", bmp.toByteArray());
            String png = desktop.until("W\\.newGsetImage\\(\"data:image/png;base64,([^\"]*)\"");
            assertSamePixels(four, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png))));

            // a zero image size in the info header (file offset 34) is valid for uncompressed rows
            desktop.seen.clear();
            bmp.reset();
            ImageIO.write(picture(), "bmp", bmp);
            byte[] unsized = bmp.toByteArray();
            Arrays.fill(unsized, 34, 38, (byte) 0);
            copy("image/bmp", unsized);
            png = desktop.until("W\\.newGsetImage\\(\"data:image/png;base64,([^\"]*)\"");
            assertSamePixels(picture(), ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png))));
        }
    }

    @Test
    void theBrowsersTextAndImageArePastedInTheSession() throws Exception {
        try (Desktop desktop = new Desktop("cliptab00002")) {
            desktop.send(".clip." + b64("from the browser\nline two"));
            assertEquals("from the browser\r\nline two", new String(paste(null, "from the browser"), StandardCharsets.UTF_8));
            BufferedImage image = picture();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            desktop.send(".clipimg.data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
            assertSameRows(image, paste("image/bmp", "BM"));
            // a new text replaces the image
            desktop.send(".clip." + b64("a new text"));
            assertEquals("a new text", new String(paste(null, "a new text"), StandardCharsets.UTF_8));
            String targets = new String(paste("TARGETS", ""), StandardCharsets.UTF_8);
            assertFalse(targets.contains("image/bmp"), targets);
        }
    }

    @Test
    void theSessionFolderIsADriveBothWays() throws Exception {
        Path folder = Files.createDirectories(server.webRoot.resolve("download5").resolve(LOGIN + FOLDER));
        String tab = "drivetab0001";
        try (Desktop desktop = new Desktop(tab)) {
            // the browser's upload lands in the session's folder, which the session sees as its
            // drive; the folder takes uploads once the user has logged on
            String refused = "";
            for (int i = 0; i < 60 && refused != null; i++) {
                Thread.sleep(i == 0 ? 0 : 500);
                HttpURLConnection post = server.http("/socket.io/uploads/" + tab + "/upload/?path=" + FOLDER + "&login=" + LOGIN);
                post.setDoOutput(true);
                post.setRequestProperty("X-File-Name", "up.txt");
                try (OutputStream out = post.getOutputStream()) {
                    out.write("uploaded by the browser".getBytes(StandardCharsets.UTF_8));
                }
                assertEquals(200, post.getResponseCode());
                refused = post.getHeaderField("Spec-Error");
            }
            assertNull(refused);
            assertEquals("uploaded by the browser", new String(inSession("cat ~/thinclient_drives/Session/up.txt", null, "uploaded"), StandardCharsets.UTF_8));

            // a file the session writes there is offered to the browser and downloads
            inSession("cat > ~/thinclient_drives/Session/made.txt", "made in the session".getBytes(StandardCharsets.UTF_8), "");
            desktop.until("W\\.NewFileRefresh\\(\"" + b64("made.txt") + "\"");
            assertEquals("made in the session", new String(Server.body(server.http("/download5/" + LOGIN + FOLDER + "/made.txt")), StandardCharsets.UTF_8));
            assertTrue(Files.exists(folder.resolve("made.txt")));

            // a file still open is offered once its writes have gone quiet
            Process held = session("exec 3>~/thinclient_drives/Session/held.txt; echo held >&3; sleep 40").start();
            try {
                desktop.until("W\\.NewFileRefresh\\(\"" + b64("held.txt") + "\"");
                assertTrue(held.isAlive());
            } finally {
                held.descendants().forEach(ProcessHandle::destroy);
                held.destroy();
            }
        }
    }

    @Test
    void resizingTheBrowserResizesTheDesktopWithoutAReconnect() throws Exception {
        try (Desktop desktop = new Desktop("sizetab00001")) {
            desktop.until("W\\.dynDim\\(true, true\\)");
            long logins = logins();
            desktop.send(".dynresize.w=900&h=700");
            desktop.until("W\\.resizeScreen\\(0,0,900,700,");
            String size = new String(inSession("xwininfo -root | sed -n 's/.*-geometry //p'", null, "900x700"), StandardCharsets.UTF_8);
            assertEquals("900x700+0+0", size.trim());
            assertEquals(logins, logins());
        }
    }

    /**
     * The logins sesman has taken, new and returning.
     */
    static long logins() throws Exception {
        return Files.readAllLines(dir.resolve("sesman.log")).stream().filter(l -> l.contains("++ ")).count();
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static BufferedImage picture() {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_3BYTE_BGR);
        Random random = new Random(5);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        return image;
    }

    static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth() + "x" + expected.getHeight(), actual.getWidth() + "x" + actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals(expected.getRGB(x, y) & 0xffffff, actual.getRGB(x, y) & 0xffffff, x + "," + y);
            }
        }
    }

    /**
     * The session's image/bmp as xrdp 0.9 makes it, with a short file size in its header and its
     * last 14 bytes cut: the rows are compared here, bottom-up, as far as they are whole.
     */
    static void assertSameRows(BufferedImage expected, byte[] bmp) {
        ByteBuffer b = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        int width = expected.getWidth();
        int height = expected.getHeight();
        assertEquals(width + "x" + height, b.getInt(18) + "x" + b.getInt(22));
        int stride = (width * 3 + 3) & ~3;
        assertEquals(height * stride, b.getInt(34), "info header's image size");
        int rows = (bmp.length - b.getInt(10)) / stride;
        assertTrue(rows >= height - 1, "rows " + rows);
        for (int r = 0; r < rows; r++) {
            for (int x = 0; x < width; x++) {
                int at = b.getInt(10) + r * stride + x * 3;
                assertEquals(expected.getRGB(x, height - 1 - r) & 0xffffff,
                        (bmp[at + 2] & 0xff) << 16 | (bmp[at + 1] & 0xff) << 8 | bmp[at] & 0xff, x + "," + r);
            }
        }
    }

    /**
     * A shell command as the user, in the desktop session's display and mount namespace.
     */
    static ProcessBuilder session(String command) throws Exception {
        Matcher m = Pattern.compile("on display (\\d+)").matcher("");
        String display = null;
        for (int i = 0; i < 300 && display == null; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            if (m.reset(Files.readString(dir.resolve("sesman.log"))).find()) {
                display = m.group(1);
            }
        }
        return new ProcessBuilder("nsenter", "-t", "" + xrdp.pid(), "-m", "su", USER, "-c", "DISPLAY=:" + display + " " + command).redirectError(ProcessBuilder.Redirect.DISCARD);
    }

    /**
     * Runs a command in the session with input on its standard input, again for up to 30 s
     * until its output starts with expected; returns the output.
     */
    static byte[] inSession(String command, byte[] input, String expected) throws Exception {
        byte[] out = new byte[0];
        for (int i = 0; i < 60 && !new String(out, StandardCharsets.ISO_8859_1).startsWith(expected) || i == 0; i++) {
            Thread.sleep(i == 0 ? 0 : 500);
            Process p = session(command).start();
            try (OutputStream in = p.getOutputStream()) {
                if (input != null) {
                    in.write(input);
                }
            }
            out = p.getInputStream().readAllBytes();
            p.waitFor(30, TimeUnit.SECONDS);
        }
        return out;
    }

    static void copy(String type, byte[] data) throws Exception {
        inSession("xclip -selection clipboard -i" + (type == null ? "" : " -t " + type) + " >/dev/null", data, "");
    }

    static byte[] paste(String type, String expected) throws Exception {
        return inSession("xclip -selection clipboard -o" + (type == null ? "" : " -t " + type), null, expected);
    }

    /**
     * A browser logged on to the desktop, which it shows; a thread takes the session's scripts as they come, so
     * that the program is never held up by an unread socket.
     */
    static final class Desktop implements AutoCloseable {
        final SessionTest.WebSocket ws;
        final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();
        final List<String> seen = new ArrayList<>();

        Desktop(String tab) throws Exception {
            ws = new SessionTest.WebSocket(server.httpPort, tab);
            ws.socket.setSoTimeout(0);
            ws.send(".rdp.user=" + USER + "&pass=" + PASSWORD + "&login=" + LOGIN + "&arg=-n&arg=" + FOLDER + "&arg=-g1024x768&arg=127.0.0.1:" + xrdpPort);
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        scripts.add(ws.receive());
                    }
                } catch (Exception e) {
                    scripts.add("closed: " + e);
                }
            });
            reader.setDaemon(true);
            reader.start();
            // the desktop is shown
            until("W\\.[CEJ]set\\(");
        }

        void send(String command) throws Exception {
            ws.send(command);
        }

        /**
         * Looks through the scripts seen so far, then takes the session's scripts for up to 60 s,
         * until one matches; returns its first group, or the whole match. The parts of a long clipboard text or image are asked for one by one
         * and matched together as one W.Gset or W.newGsetImage script.
         */
        String until(String regex) throws Exception {
            Pattern wanted = Pattern.compile(regex);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            StringBuilder parts = new StringBuilder();
            for (String m : seen) {
                Matcher found = wanted.matcher(m);
                if (found.find()) {
                    return found.groupCount() > 0 ? found.group(1) : found.group();
                }
            }
            String m;
            while ((m = scripts.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
                Matcher part = PART.matcher(m);
                if (part.find() && !part.group(3).isEmpty()) {
                    parts.append(part.group(4));
                    if (part.group(2).matches("true|false")) {
                        ws.send(".clipins." + (part.group(1).equals("Text") ? 0 : 1));
                        continue;
                    }
                    m = (part.group(1).equals("Text") ? "W.Gset(\"" : "W.newGsetImage(\"") + parts + "\", false, " + part.group(2) + ", true)";
                    parts.setLength(0);
                }
                seen.add(m);
                Matcher found = wanted.matcher(m);
                if (found.find()) {
                    return found.groupCount() > 0 ? found.group(1) : found.group();
                }
            }
            throw new AssertionError("no " + (regex.length() > 200 ? regex.substring(0, 200) : regex));
        }

        @Override
        public void close() throws Exception {
            ws.close();
        }
    }
}
