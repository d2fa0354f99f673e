package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RDP printing, sound, echo, RemoteApp and network auto-detect through the started program, on a
 * real connection to a private xrdp, where the test plays the server's side of each channel
 * (RdpRelay), as no Debian server does: what the program answers there and what reaches the
 * browser.
 */
class RdpChannelTest {

    @TempDir
    static Path dir;

    static Server server;
    /** The program without printer.bin. */
    static Server plain;
    static Process xrdp;
    static int xrdpPort;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(dir.resolve("settings.bin"), "allow_remote_app=true\n");
        // a converter is a program of at least 50 KB; Debian's gs is a small front end to its
        // library, so the converter is a copy of it with zeros after its end
        Path gs = Files.write(dir.resolve("gs"), Files.readAllBytes(Path.of("/usr/bin/gs")));
        Files.write(gs, new byte[50 * 1024], StandardOpenOption.APPEND);
        gs.toFile().setExecutable(true);
        Files.writeString(dir.resolve("printer.bin"), "PS=" + gs + "\r\nOPT_PS=-q -dSAFER -sDEVICE=pdfwrite -o %target% %source%\r\n"
                + "PRINTERS=PS:MS Publisher Imagesetter%Web Printer%\r\n");
        server = new Server(dir);
        plain = new Server(Files.createDirectories(dir.resolve("plain")));
        xrdpPort = Server.freePort();
        Path ini = dir.resolve("xrdp.ini");
        Files.writeString(ini, Files.readString(Path.of("/etc/xrdp/xrdp.ini"))
                .replaceAll("(?m)^security_layer=.*", "security_layer=rdp").replaceAll("(?m)^crypt_level=.*", "crypt_level=none"));
        xrdp = new ProcessBuilder("/usr/sbin/xrdp", "--nodaemon", "-p", "" + xrdpPort, "-c", ini.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("xrdp.txt").toFile()).start();
        Server.awaitListening(xrdp, xrdpPort, dir.resolve("xrdp.txt"));
    }

    @AfterAll
    static void stop() {
        server.close();
        plain.close();
        xrdp.destroy();
    }

    /** A browser session whose RDP desktop is xrdp through the relay, without RDP encryption. */
    static SessionTest.WebSocket rdp(Server program, String tab, RdpRelay relay, String params) throws Exception {
        SessionTest.WebSocket ws = new SessionTest.WebSocket(program.httpPort, tab);
        ws.send(".rdp.arg=--no_encryption" + params + "&arg=127.0.0.1:" + relay.port);
        return ws;
    }

    static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) b[i];
        }
        return out;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

    /** Reads the session's scripts until they match, for up to 20 s. */
    static Matcher await(SessionTest.WebSocket ws, String regex) throws Exception {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        StringBuilder seen = new StringBuilder();
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            Matcher m = p.matcher(seen.append(ws.receive()));
            if (m.find()) {
                return m;
            }
        }
        throw new AssertionError("no " + regex);
    }

    /** A print job on device 0: create, one write, close; each gets its completion. */
    static void print(RdpRelay relay, byte[] data) throws Exception {
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        RdpRelay.le(w, data.length, 4);
        w.writeBytes(new byte[28]);
        w.writeBytes(data);
        byte[][] bodies = {new byte[32], w.toByteArray(), new byte[32]};
        int[] major = {0, 4, 2};
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream irp = new ByteArrayOutputStream();
            irp.writeBytes(bytes('r', 'D', 'R', 'I', 0, 0, 0, 0, 0, 0, 0, 0, i, 0, 0, 0, major[i], 0, 0, 0, 0, 0, 0, 0));
            irp.writeBytes(bodies[i]);
            relay.send("rdpdr", irp.toByteArray());
            byte[] done = relay.receive("rdpdr");
            assertEquals("rDCI", new String(done, 0, 4, StandardCharsets.US_ASCII));
            assertEquals(i, RdpRelay.le(done, 8, 4));
            assertEquals(0, RdpRelay.le(done, 12, 4));
        }
    }

    static final byte[] PS = ("%!PS-Adobe-3.0\n%%Title: Report\n/Helvetica findfont 24 scalefont setfont 72 700 moveto"
            + " (Printed) show showpage\n").getBytes(StandardCharsets.US_ASCII);

    @Test
    void aJobPrintedInTheSessionArrivesInTheBrowserAsAPdfAndPrinterBinNamesThePrinter() throws Exception {
        // the converter and the printer list are read on a thread of their own at the start
        Path log = dir.resolve("web_log.txt");
        for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log, StandardCharsets.ISO_8859_1).contains("Printers: ")); i++) {
            Thread.sleep(100);
        }
        try (RdpRelay relay = new RdpRelay(xrdpPort, "rdpdr");
                SessionTest.WebSocket ws = rdp(server, "printtab0001", relay, "&login=tester_&arg=-hno&arg=-nprintclient01")) {
            ws.receiveUntil("W.Cset(");
            relay.send("rdpdr", bytes('r', 'D', 'n', 'I', 1, 0, 12, 0, 42, 0, 0, 0));
            assertEquals("rDCC", new String(relay.receive("rdpdr"), 0, 4, StandardCharsets.US_ASCII));
            assertEquals("rDNC", new String(relay.receive("rdpdr"), 0, 4, StandardCharsets.US_ASCII));
            relay.send("rdpdr", bytes('r', 'D', 'C', 'C', 1, 0, 12, 0, 42, 0, 0, 0));
            byte[] devices = relay.receive("rdpdr");
            assertEquals("rDAD", new String(devices, 0, 4, StandardCharsets.US_ASCII));
            // one printer (type 4, id 0), with the driver and the printer name of printer.bin
            assertEquals(1, RdpRelay.le(devices, 4, 4));
            assertEquals(4, RdpRelay.le(devices, 8, 4));
            assertEquals(0, RdpRelay.le(devices, 12, 4));
            assertTrue(RdpRelay.find(devices, utf16("MS Publisher Imagesetter\0")) > 0);
            assertTrue(RdpRelay.find(devices, utf16("Web Printer\0")) > 0);

            print(relay, PS);
            Matcher m = await(ws, "W\\.downloadprintB64\\(\"([^\"]+)\", 0\\)");
            String name = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
            assertTrue(name.endsWith("Report.pdf"), name);
            HttpURLConnection pdf = server.http("/download5/tester_printclient01/" + name);
            assertEquals(200, pdf.getResponseCode());
            assertEquals("%PDF", new String(Server.body(pdf), 0, 4, StandardCharsets.US_ASCII));
        }
    }

    @Test
    void aPostScriptJobWithoutAPsConverterArrivesAsItIs() throws Exception {
        try (RdpRelay relay = new RdpRelay(xrdpPort, "rdpdr");
                SessionTest.WebSocket ws = rdp(plain, "printtab0002", relay, "&login=tester_&arg=-hno&arg=-nprintclient02&arg=-6"
                        + Base64.getEncoder().encodeToString("Web PS,ps".getBytes(StandardCharsets.UTF_8)))) {
            ws.receiveUntil("W.Cset(");
            relay.send("rdpdr", bytes('r', 'D', 'n', 'I', 1, 0, 12, 0, 42, 0, 0, 0));
            relay.receive("rdpdr");
            relay.receive("rdpdr");
            relay.send("rdpdr", bytes('r', 'D', 'C', 'C', 1, 0, 12, 0, 42, 0, 0, 0));
            assertTrue(RdpRelay.find(relay.receive("rdpdr"), utf16("Web PS\0")) > 0);
            print(relay, PS);
            Matcher m = await(ws, "W\\.downloadprintCUSTOM\\(\"0\", \"Web PS\", \"([^\"]+)\", \"1\"\\)");
            String name = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
            HttpURLConnection ps = plain.http("/download5/tester_printclient02/" + name);
            assertEquals(200, ps.getResponseCode());
            assertArrayEquals(PS, Server.body(ps));
        }
    }

    @Test
    void soundFromTheServerIsOfferedInAFormatTheBrowserPlaysAndReachesItWhole() throws Exception {
        byte[] audio = new byte[1000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7 + 3);
        }
        try (RdpRelay relay = new RdpRelay(xrdpPort, "rdpsnd")) {
            // the formats arrive before the screen exists: MS ADPCM, then PCM 44.1 kHz 16-bit stereo
            relay.early("rdpsnd", bytes(7, 0, 56, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 6, 0, 0,
                    2, 0, 2, 0, 0x44, 0xAC, 0, 0, 0x10, 0xB1, 2, 0, 4, 0, 4, 0, 0, 0,
                    1, 0, 2, 0, 0x44, 0xAC, 0, 0, 0x10, 0xB1, 2, 0, 4, 0, 16, 0, 0, 0));
            try (SessionTest.WebSocket ws = rdp(server, "soundtab0001", relay, "")) {
                byte[] formats = relay.receive("rdpsnd");
                assertEquals(7, formats[0]);
                assertEquals(1, RdpRelay.le(formats, 18, 2));
                assertArrayEquals(bytes(1, 0, 2, 0, 0x44, 0xAC, 0, 0, 0x10, 0xB1, 2, 0, 4, 0, 16, 0, 0, 0),
                        Arrays.copyOfRange(formats, 24, 42));
                assertEquals(12, relay.receive("rdpsnd")[0]);
                ws.receiveUntil("W.Cset(");
                relay.send("rdpsnd", bytes(6, 0, 4, 0, 0x34, 0x12, 0, 4));
                assertArrayEquals(bytes(6, 0, 4, 0, 0x34, 0x12, 0, 4), relay.receive("rdpsnd"));
                // wave info with the first four audio bytes, then the wave with the rest
                relay.send("rdpsnd", join(bytes(2, 0, 0xEC, 3, 0x10, 0, 0, 0, 5, 0, 0, 0), Arrays.copyOf(audio, 4)));
                relay.send("rdpsnd", join(new byte[4], Arrays.copyOfRange(audio, 4, audio.length)));
                Matcher m = await(ws, "W\\.setPlayFormat\\(2, 44100, 16, 1\\);.*W\\.soundPlay\\('([^']+)'");
                assertArrayEquals(audio, Base64.getDecoder().decode(m.group(1)));
                byte[] confirm = relay.receive("rdpsnd");
                assertEquals(5, confirm[0]);
                assertEquals(5, confirm[6]);
                // a wave in a format the client did not accept is dropped, and the next PDU is read
                relay.send("rdpsnd", join(bytes(2, 0, 0xEC, 3, 0x20, 0, 1, 0, 6, 0, 0, 0), new byte[4]));
                relay.send("rdpsnd", new byte[20]);
                relay.send("rdpsnd", bytes(6, 0, 4, 0, 0x78, 0x56, 0, 4));
                assertArrayEquals(bytes(6, 0, 4, 0, 0x78, 0x56, 0, 4), relay.receive("rdpsnd"));
            }
        }
    }

    @Test
    void anEchoRequestComesBack() throws Exception {
        try (RdpRelay relay = new RdpRelay(xrdpPort, "drdynvc");
                SessionTest.WebSocket ws = rdp(server, "echotab00001", relay, "&arg=-7echodynamicplugin=true,")) {
            ws.receiveUntil("W.Cset(");
            relay.send("drdynvc", bytes(0x50, 0, 1, 0));
            assertArrayEquals(bytes(0x50, 0, 1, 0), relay.receive("drdynvc"));
            relay.send("drdynvc", bytes(0x10, 7, 'E', 'C', 'H', 'O', 0));
            assertArrayEquals(bytes(0x10, 7, 0, 0, 0, 0), relay.receive("drdynvc"));
            relay.send("drdynvc", bytes(0x30, 7, 'p', 'i', 'n', 'g'));
            assertArrayEquals(bytes(0x30, 7, 'p', 'i', 'n', 'g'), relay.receive("drdynvc"));
            // a close naming the channel in two bytes is answered with the one byte that holds it
            relay.send("drdynvc", bytes(0x41, 7, 0));
            assertArrayEquals(bytes(0x40, 7), relay.receive("drdynvc"));
        }
    }

    @Test
    void ansiTextFromTheServersClipboardReachesTheBrowserWithoutItsTerminator() throws Exception {
        try (RdpRelay relay = new RdpRelay(xrdpPort, "cliprdr");
                SessionTest.WebSocket ws = rdp(server, "ansitab00001", relay, "")) {
            ws.receiveUntil("W.Cset(");
            // a format list with CF_TEXT alone; the program asks for it and gets it, NUL-terminated
            relay.send("cliprdr", join(bytes(2, 0, 0, 0, 36, 0, 0, 0, 1, 0, 0, 0), new byte[32]));
            assertEquals(3, relay.receive("cliprdr")[0]);
            assertArrayEquals(bytes(4, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0), relay.receive("cliprdr"));
            relay.send("cliprdr", join(bytes(5, 0, 1, 0, 11, 0, 0, 0), "plain text\0".getBytes(StandardCharsets.US_ASCII)));
            assertEquals(Base64.getEncoder().encodeToString("plain text".getBytes(StandardCharsets.US_ASCII)),
                    await(ws, "W\\.Gset\\(\"([^\"]*)\"").group(1));
        }
    }

    @Test
    void aRemoteAppSessionStartsTheProgramWithItsDirectoryAndArguments() throws Exception {
        Base64.Encoder b64 = Base64.getEncoder();
        String remoteApp = b64.encodeToString("notepad.exe".getBytes()) + ":" + b64.encodeToString("C:\\Work".getBytes()) + ":"
                + b64.encodeToString("/A readme.txt".getBytes()) + ":" + b64.encodeToString("1".getBytes());
        try (RdpRelay relay = new RdpRelay(xrdpPort, "rail");
                SessionTest.WebSocket ws = rdp(server, "railtab00001", relay, "&arg=-Z" + remoteApp)) {
            ws.receiveUntil("W.Cset(");
            // INFO_RAIL in the client info; Remote Programs and Window List capability sets
            byte[] info = relay.ioPdus.get(0);
            assertEquals(0x40, RdpRelay.le(info, 0, 2));
            assertEquals(0x8000, RdpRelay.le(info, 8, 4) & 0x8000);
            byte[] confirm = relay.ioPdus.stream().filter(p -> p.length > 20 && (p[2] & 0x0F) == 3).findFirst().get();
            assertTrue(RdpRelay.find(confirm, bytes(23, 0, 8, 0, 1, 0, 0, 0)) > 0);
            assertTrue(RdpRelay.find(confirm, bytes(24, 0, 11, 0)) > 0);

            relay.send("rail", bytes(5, 0, 8, 0, 0xB0, 0x1D, 0, 0));
            assertArrayEquals(bytes(5, 0, 8, 0, 0xB0, 0x1D, 0, 0), relay.receive("rail"));
            assertEquals(11, relay.receive("rail")[0]);
            // system parameters: each order's length is what it sends
            byte[] pdu;
            while ((pdu = relay.receive("rail"))[0] == 3) {
                assertEquals(pdu.length, RdpRelay.le(pdu, 2, 2));
                assertEquals(pdu.length, switch (RdpRelay.le(pdu, 4, 4)) {
                    case 0x21, 0x45, 0x25, 0x100B -> 9;
                    case 0x2F -> 16;
                    default -> 18;
                });
            }
            // the exec: exe, working directory, arguments, with the flags that expand both
            byte[] exe = utf16("notepad.exe");
            byte[] work = utf16("C:\\Work");
            byte[] args = utf16("/A readme.txt");
            assertArrayEquals(join(bytes(1, 0, 12 + exe.length + work.length + args.length, 0, 9, 0, exe.length, 0, work.length, 0,
                    args.length, 0), exe, work, args), pdu);
        }
    }

    @Test
    void rttAndBandwidthRequestsWithAutoDetectOnGetTheirResponses() throws Exception {
        try (RdpRelay relay = new RdpRelay(xrdpPort)) {
            // a connect-time RTT measure request on the message channel
            relay.early("msg", bytes(0, 0x10, 0, 0, 6, 0, 0x21, 0, 0x01, 0x10));
            try (SessionTest.WebSocket ws = rdp(server, "autotab00001", relay, "&arg=-7emtautodetect=true,")) {
                assertArrayEquals(bytes(0, 0x20, 0, 0, 6, 1, 0x21, 0, 0, 0), relay.receive("msg"));
                // the early capability flag for network auto-detect in the client core data
                int core = RdpRelay.find(relay.connectInitial, bytes(1, 0xC0, 0xD8, 0));
                assertEquals(0x80, RdpRelay.le(relay.connectInitial, core + 144, 2) & 0x80);
                // a bandwidth measure: start, a payload of 1000 bytes, stop; the results count the payload
                relay.send("msg", bytes(0, 0x10, 0, 0, 6, 0, 0x22, 0, 0x14, 0x10));
                relay.send("msg", join(bytes(0, 0x10, 0, 0, 8, 0, 0x23, 0, 0x02, 0, 0xE8, 0x03), new byte[1000]));
                relay.send("msg", bytes(0, 0x10, 0, 0, 8, 0, 0x24, 0, 0x2B, 0, 0, 0));
                byte[] results = relay.receive("msg");
                assertEquals(0x0003, RdpRelay.le(results, 8, 2));
                assertEquals(1000, RdpRelay.le(results, 14, 4));
            }
        }
    }
}
