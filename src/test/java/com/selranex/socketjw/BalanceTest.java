package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two instances of the program, each in its own folder. The front's balance.bin sends a host name
 * to the second instance, which is also a back server of the front (backbalance.bin) for two
 * routes: one straight, through a relay here that watches the control link, and one through a
 * chain of two tinyproxy instances with logins. Where the front balances other protocols, the
 * test plays the balanced server. A third instance, with its client data prefix off, sends a host
 * to python's http.server.
 */
class BalanceTest {

    @TempDir
    static Path dir;

    static Server front;
    static Server back;
    static Server plain;
    static Process webServer;
    static final List<Process> proxies = new ArrayList<>();
    static ServerSocket relay;
    static ServerSocket target;
    static ServerSocket cookieTarget;
    /** Set once the front has answered the back server's idle probe ("(?)*") with byte 5. */
    static volatile boolean probeAnswered;

    @BeforeAll
    static void start() throws Exception {
        // bound before the ports the instances take are picked, so that none of them is one of those
        relay = new ServerSocket(0);
        target = new ServerSocket(0);
        target.setSoTimeout(20000);
        cookieTarget = new ServerSocket(0);
        cookieTarget.setSoTimeout(20000);
        int frontPort = Server.freePort();
        int backPort = Server.freePort();
        int[] hops = {Server.freePort(), Server.freePort()};
        for (int i = 0; i < 2; i++) {
            Path conf = Files.writeString(dir.resolve("tinyproxy" + i + ".conf"), "Port " + hops[i]
                    + "\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth user" + i + " pass" + i + "\n");
            Path log = dir.resolve("tinyproxy" + i + ".txt");
            proxies.add(new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true)
                    .redirectOutput(log.toFile()).start());
            Server.awaitListening(proxies.get(i), hops[i], log);
        }
        Files.writeString(Files.createDirectories(dir.resolve("front/webroot")).resolve("page.html"), "front page");
        Path folder = Files.createDirectories(dir.resolve("folder"));
        Files.writeString(folder.resolve("f.txt"), "folder file");
        Files.writeString(dir.resolve("front/balance.bin"), "balanced.test = 127.0.0.1:" + backPort
                + "\nSSL  spaced.test = 127.0.0.1:" + backPort + "\nback.test = secret#:*\nproxied.test = other#:*\nrdp.test = 127.0.0.1:" + target.getLocalPort() + " RDPPORT\n"
                + "cookie.test = 127.0.0.1:" + cookieTarget.getLocalPort() + " RDPPORT\nfolder.test = " + folder + "\n/~~fold = " + folder + "\n");
        Files.writeString(dir.resolve("front/cgi_req.bin"), "/~~cgib=127.0.0.1:" + backPort + " CGI_BALANCE\nb.pl=127.0.0.1:" + backPort + "\n");
        Files.writeString(dir.resolve("front/settings.bin"), "allow_balancer_create=true\nprimary_balancer_host=127.0.0.1\n"
                + "primary_balancer_port=" + target.getLocalPort() + "\nbalance_routing=true\n");
        front = new Server(dir.resolve("front"), frontPort, Server.freePort(), new String[] {"-Djwts_webserver=127.0.0.2:" + Server.freePort()});
        relay(frontPort);
        Files.writeString(Files.createDirectories(dir.resolve("back/webroot")).resolve("page.html"), "back page");
        Files.writeString(Files.createDirectories(dir.resolve("back/webroot/cgi-bin")).resolve("b.pl"),
                "print \"Content-Type: text/plain\\r\\n\\r\\nback script\";\n");
        Files.writeString(dir.resolve("back/backbalance.bin"), "back.test=secret#127.0.0.1:" + relay.getLocalPort()
                + "\nproxied.test=other#127.0.0.1:" + frontPort + " -> user0:pass0@127.0.0.1:" + hops[0]
                + " -> user1:pass1@127.0.0.1:" + hops[1] + "\n");
        back = new Server(dir.resolve("back"), backPort, Server.freePort(), new String[] {"-Djwts_webserver=127.0.0.2:" + Server.freePort(),
                "-Dcgi_balance=cgib"});

        int webPort = Server.freePort();
        Files.writeString(Files.createDirectories(dir.resolve("web")).resolve("page.html"), "plain page");
        webServer = new ProcessBuilder("python3", "-m", "http.server", "" + webPort, "--bind", "127.0.0.1", "--directory",
                dir.resolve("web").toString()).redirectErrorStream(true).redirectOutput(dir.resolve("web.txt").toFile()).start();
        Server.awaitListening(webServer, webPort, dir.resolve("web.txt"));
        Files.writeString(Files.createDirectories(dir.resolve("plain/webroot")).resolve("page.html"), "own page");
        Files.writeString(dir.resolve("plain/balance.bin"), "plain.test = 127.0.0.1:" + webPort + "\n");
        Files.writeString(dir.resolve("plain/settings.bin"), "primary_balancer_port=38641x\nprefix_disabled=true\n");
        plain = new Server(dir.resolve("plain"), Server.freePort(), Server.freePort(), new String[] {"-Djwts_webserver=127.0.0.2:" + Server.freePort()});
    }

    @AfterAll
    static void stop() throws Exception {
        back.close();
        front.close();
        plain.close();
        webServer.destroy();
        proxies.forEach(Process::destroy);
        relay.close();
        target.close();
        cookieTarget.close();
    }

    @Test
    void aBalanceRuleSendsItsHostToTheSecondInstance() throws Exception {
        assertTrue(get("balanced.test", "/page.html").endsWith("\r\n\r\nback page"));
        assertTrue(get("127.0.0.1", "/page.html").endsWith("\r\n\r\nfront page"));
        // a rule with more than one space after its TLS prefix, to a plain client
        assertTrue(get("spaced.test", "/page.html").endsWith("\r\n\r\nback page"));
    }

    @Test
    void aBackServerStaysRegisteredPastTheProbeAndServesItsRoute() throws Exception {
        for (int i = 0; i < 600 && !probeAnswered; i++) {
            Thread.sleep(100);
        }
        assertTrue(probeAnswered, "the front did not answer the back server's probe");
        assertTrue(get("back.test", "/page.html").endsWith("\r\n\r\nback page"));
    }

    @Test
    void aBackServerServesItsRouteThroughAChainOfProxies() throws Exception {
        assertTrue(await("proxied.test").endsWith("\r\n\r\nback page"));
    }

    @Test
    void aReconfigurationRequestReloadsBalanceBin() throws Exception {
        assertTrue(get("late.test", "/page.html").endsWith("\r\n\r\nfront page"));
        Files.writeString(front.dir.resolve("balance.bin"), "late.test = 127.0.0.1:" + back.httpPort + "\n", StandardOpenOption.APPEND);
        assertTrue(get("127.0.0.1", "/w0j3balance.bin").endsWith("\r\n\r\nbalance.bin, "));
        assertTrue(await("late.test").endsWith("\r\n\r\nback page"));
    }

    @Test
    void settingsBinTurnsOnTheBalancerAndTheRoutesClientsAnnounce() throws Exception {
        // a protocol the front does not know goes to the primary balancer
        try (Socket s = new Socket("127.0.0.1", front.httpPort); Socket t = write(s, "hello balancer\r\n".getBytes())) {
            assertEquals("hello balancer\r\n", new String(t.getInputStream().readNBytes(16), StandardCharsets.ISO_8859_1));
        }
        // a client names its route, and its next RDP connection goes there; so does the one after
        // that connection has closed
        try (Socket s = new Socket("127.0.0.1", front.httpPort)) {
            s.getOutputStream().write("jwsJWS1:rdp.test".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("1", new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        byte[] request = {3, 0, 0, 19, 14, (byte) 0xe0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 3, 0, 0, 0};
        for (int i = 0; i < 2; i++) {
            Socket s = new Socket("127.0.0.1", front.httpPort);
            try (Socket t = write(s, request)) {
                assertArrayEquals(request, t.getInputStream().readNBytes(request.length));
                s.close();
                assertEquals(-1, t.getInputStream().read());
            }
        }
    }

    @Test
    void aFolderTargetServesItsFilesByHostAndByName() throws Exception {
        assertTrue(get("folder.test", "/f.txt").endsWith("\r\n\r\nfolder file"));
        assertTrue(get("127.0.0.1", "/~~fold/f.txt").endsWith("\r\n\r\nfolder file"));
    }

    @Test
    void cgiReqBinRoutesReachTheSecondInstanceAndRunItsScript() throws Exception {
        // the second instance knows its own web server as /~~cgib (cgi_balance)
        assertTrue(get("127.0.0.1", "/~~cgib/page.html").endsWith("\r\n\r\nback page"));
        assertTrue(get("127.0.0.1", "/cgi-bin/b.pl").endsWith("\r\n\r\nback script"));
    }

    @Test
    void withThePrefixOffABalanceRuleBringsAPlainWebServersPage() throws Exception {
        assertTrue(get(plain, "plain.test", "/page.html").endsWith("\r\n\r\nplain page"));
    }

    @Test
    void aSettingsBinValueThatDoesNotParseIsLoggedAndTheProgramServes() throws Exception {
        assertTrue(get(plain, "127.0.0.1", "/page.html").endsWith("\r\n\r\nown page"));
        assertTrue(Files.readString(plain.dir.resolve("web_log.txt")).contains("primary_balancer_port=38641x"));
    }

    @Test
    void anRdpCookieNamingARuleReachesItsRdpPortTarget() throws Exception {
        // a route the client announced (see above) gives way to its cookie
        byte[] cookie = "Cookie: mstshash=cookie.test\r\n".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(new byte[] {3, 0, 0, (byte) (19 + cookie.length), (byte) (14 + cookie.length), (byte) 0xe0, 0, 0, 0, 0, 0});
        request.write(cookie);
        request.write(new byte[] {1, 0, 8, 0, 3, 0, 0, 0});
        try (Socket s = new Socket("127.0.0.1", front.httpPort); Socket t = write(s, request.toByteArray(), cookieTarget)) {
            assertArrayEquals(request.toByteArray(), t.getInputStream().readNBytes(request.size()));
        }
    }

    /**
     * Writes the bytes to the front and returns the connection the balanced server gets for them.
     */
    static Socket write(Socket s, byte[] bytes) throws Exception {
        return write(s, bytes, target);
    }

    static Socket write(Socket s, byte[] bytes, ServerSocket server) throws Exception {
        s.getOutputStream().write(bytes);
        Socket t = server.accept();
        t.setSoTimeout(20000);
        return t;
    }

    /**
     * The front's whole answer to a GET of the path for the host.
     */
    static String get(String host, String path) throws Exception {
        return get(front, host, path);
    }

    static String get(Server server, String host, String path) throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Asks for the host's page for up to 30 s, until the back server answers it.
     */
    static String await(String host) throws Exception {
        String page = "";
        for (long end = System.currentTimeMillis() + 30000; !page.endsWith("back page") && System.currentTimeMillis() < end;) {
            Thread.sleep(300);
            try {
                page = get(host, "/page.html");
            } catch (IOException e) {
                page = e.toString();
            }
        }
        return page;
    }

    /**
     * Passes the connections the back server makes for back.test on to the front, and sets
     * probeAnswered when byte 5 comes back.
     */
    static void relay(int frontPort) {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket in = relay.accept();
                    Socket out = new Socket("127.0.0.1", frontPort);
                    Server.pipe(in, out, OutputStream.nullOutputStream());
                    Server.pipe(out, in, new OutputStream() {
                        @Override
                        public void write(int b) {
                            probeAnswered |= b == 5;
                        }
                    });
                }
            } catch (IOException e) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }
}
