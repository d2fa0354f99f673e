package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Forwarding through the started program, set up as the README's "Forwarding" says: a native RDP
 * client and an SSH client on the gateway's port reach xrdp and sshd, a pass-through listener
 * relays an RDP client to xrdp, CONNECT reaches the targets of balance.bin with and without their
 * Basic login, and xfreerdp as an RD gateway client over WebSocket reaches xrdp through the HTTPS
 * port. xrdp, sshd and Xvfb are started here on free ports. Where no server here speaks the
 * protocol (binary RDP, the "_AU" probe, RDG_/RPC_ to the try target), the test plays the target.
 */
class ForwardingTest {

    @TempDir
    static Path dir;

    static Server server;
    static Process xrdp;
    static Process sshd;
    static Process xvfb;
    static int xrdpPort;
    static int sshPort;
    static int passPort;
    static int refusedPort;
    static int display = 80;
    static int flashPort;
    static ServerSocket binaryTarget;
    static ServerSocket probeTarget;
    static ServerSocket tryTarget;

    @BeforeAll
    static void start() throws Exception {
        xrdpPort = Server.freePort();
        xrdp = new ProcessBuilder("/usr/sbin/xrdp", "--nodaemon", "-p", "" + xrdpPort).redirectErrorStream(true)
                .redirectOutput(dir.resolve("xrdp.txt").toFile()).start();
        Server.awaitListening(xrdp, xrdpPort, dir.resolve("xrdp.txt"));
        Path keys = Files.createDirectories(dir.resolve("ssh/etc/ssh"));
        new ProcessBuilder("ssh-keygen", "-A", "-f", dir.resolve("ssh").toString()).start().waitFor();
        Files.createDirectories(Path.of("/run/sshd"));
        sshPort = Server.freePort();
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", "/dev/null", "-p", "" + sshPort, "-o", "ListenAddress=127.0.0.1",
                "-o", "PidFile=none", "-h", keys.resolve("ssh_host_ed25519_key").toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("sshd.txt").toFile()).start();
        Server.awaitListening(sshd, sshPort, dir.resolve("sshd.txt"));

        binaryTarget = new ServerSocket(0);
        probeTarget = new ServerSocket(0);
        // the gateway reaches the try target over TLS; it trusts the target's certificate
        Server.keytool(dir.resolve("target.jks"), "localhost");
        KeyManagerFactory targetKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(dir.resolve("target.jks").toFile())) {
            store.load(in, "secret".toCharArray());
        }
        targetKeys.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(targetKeys.getKeyManagers(), null, null);
        tryTarget = tls.getServerSocketFactory().createServerSocket(0);
        Files.writeString(dir.resolve("settings.bin"), "rdp_forward=true\nssh_forward=true\nflash=true\n"
                + "probe_forward=127.0.0.1:" + probeTarget.getLocalPort() + "\ntry_forward=127.0.0.1:" + tryTarget.getLocalPort()
                + "\nrpc_try_forward=true\n");
        Files.writeString(dir.resolve("balance.bin"), "127.0.0.1:" + sshPort + "\n127.0.0.1:" + xrdpPort + " (user:pw)\n");
        refusedPort = Server.freePort();
        Files.writeString(dir.resolve("rdplist.bin"), "127.0.0.1:" + refusedPort + "\n");
        passPort = Server.freePort();
        flashPort = Server.freePort();
        server = new Server(dir, Server.freePort(), Server.freePort(), new String[] {"-Dpass_through=127.0.0.1:" + passPort + "->127.0.0.1:" + xrdpPort,
                "-Djavax.net.ssl.trustStore=" + dir.resolve("target.jks"), "-Djavax.net.ssl.trustStorePassword=secret"},
                "127.0.0.2", "0", "127.0.0.1", xrdpPort + ":" + binaryTarget.getLocalPort(), "127.0.0.1", "0", "webroot", "127.0.0.1",
                "" + flashPort, "127.0.0.1", "" + sshPort);
        Server.awaitListening(server.process, passPort, dir.resolve("console.txt"));

        while (new File("/tmp/.X11-unix/X" + display).exists() || new File("/tmp/.X" + display + "-lock").exists()) {
            display++;
        }
        xvfb = new ProcessBuilder("Xvfb", ":" + display, "-screen", "0", "1024x768x24", "-nolisten", "tcp", "-noreset").redirectErrorStream(true)
                .redirectOutput(dir.resolve("xvfb.txt").toFile()).start();
        for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + display).exists(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
        binaryTarget.close();
        probeTarget.close();
        tryTarget.close();
        xvfb.destroy();
        sshd.destroy();
        xrdp.descendants().forEach(ProcessHandle::destroy);
        xrdp.destroy();
    }

    @Test
    void aNativeRdpClientOnTheGatewaysPortReachesXrdp() throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            assertEquals(0xd0, connectionRequest(s));
        }
    }

    @Test
    void anSshClientOnTheGatewaysPortReachesSshd() throws Exception {
        Path known = dir.resolve("known_hosts");
        Process ssh = new ProcessBuilder("ssh", "-F", "/dev/null", "-o", "BatchMode=yes", "-o", "StrictHostKeyChecking=accept-new",
                "-o", "UserKnownHostsFile=" + known, "-o", "HostKeyAlgorithms=ssh-ed25519", "-p", "" + server.httpPort,
                "nobody@127.0.0.1", "true").redirectErrorStream(true).redirectOutput(dir.resolve("ssh.txt").toFile()).start();
        assertTrue(ssh.waitFor(30, TimeUnit.SECONDS));
        // the client has taken sshd's host key; the login itself is refused
        String key = Files.readString(dir.resolve("ssh/etc/ssh/ssh_host_ed25519_key.pub")).split(" ")[1];
        assertTrue(Files.exists(known) && Files.readString(known).contains(key), Files.readString(dir.resolve("ssh.txt")));
    }

    @Test
    void aPassThroughListenerRelaysAnRdpClientToXrdp() throws Exception {
        try (Socket s = new Socket("127.0.0.1", passPort)) {
            assertEquals(0xd0, connectionRequest(s));
        }
    }

    @Test
    void connectReachesTheTargetsOfBalanceBinWithTheBasicLoginTheyAskFor() throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            assertTrue(connect(s, sshPort, null).startsWith("HTTP/1.1 200 "));
            s.getOutputStream().write("SSH-2.0-Test\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] banner = new byte[15];
            new DataInputStream(s.getInputStream()).readFully(banner);
            assertEquals("SSH-2.0-OpenSSH", new String(banner, StandardCharsets.US_ASCII));
        }
        for (String login : new String[] {null, "user:wrong"}) {
            try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
                String answer = connect(s, xrdpPort, login);
                assertTrue(answer.startsWith("HTTP/1.1 407 ") && answer.contains("Proxy-Authenticate: Basic"), answer);
            }
        }
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            assertTrue(connect(s, xrdpPort, "user:pw").startsWith("HTTP/1.1 200 "));
            assertEquals(0xd0, connectionRequest(s));
        }
    }

    @Test
    void aGatewayClientOverWebSocketReachesXrdpAndEachSideClosesTheOther() throws Exception {
        long pid = server.process.pid();
        assertEquals(0, RdpTest.connections(pid, xrdpPort, 0));
        Process client = gatewayClient(xrdpPort);
        assertEquals(1, RdpTest.connections(pid, xrdpPort, 1));
        client.destroy();
        assertTrue(client.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, RdpTest.connections(pid, xrdpPort, 0));

        client = gatewayClient(xrdpPort);
        assertEquals(1, RdpTest.connections(pid, xrdpPort, 1));
        // xrdp's process for the connection ends without a word to the client, whose connection the
        // gateway closes at once (the sweep of closed relays would close it after 10 s)
        xrdp.descendants().forEach(ProcessHandle::destroyForcibly);
        assertEquals(0, RdpTest.connections(client.pid(), server.httpsPort, 0), Files.readString(dir.resolve("xfreerdp.txt")));
        // xfreerdp itself may then hang in its cleanup when the machine is busy
        client.destroyForcibly().waitFor();

        // an allowed server (rdplist.bin) that refuses the connection: the client's tunnel closes
        client = gatewayClient(refusedPort);
        assertTrue(client.waitFor(8, TimeUnit.SECONDS), Files.readString(dir.resolve("xfreerdp.txt")));
    }

    @Test
    void aBinaryRdpClientReachesTheSecondRdpHostAndPort() throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            byte[] header = {'^', 0, 0, 0, 0, 0, 0, 0, 2, 'r', 'd', 'p'};
            relays(s, header, header, binaryTarget);
        }
    }

    @Test
    void anAuProbeOpensAnSshConversationWithTheProbeTarget() throws Exception {
        // the gateway greets the probe target with an SSH client's version line in place of "_AU"
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            relays(s, "_AU".getBytes(StandardCharsets.US_ASCII),
                    "SSH-2.0-http://www.sshtools.com J2SSH 0.2.8  [CLIENT]\r\n".getBytes(StandardCharsets.US_ASCII), probeTarget);
        }
    }

    @Test
    void rpcOverPlainHttpReachesTheTryTarget() throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            byte[] request = "RPC_IN_DATA /rpc/rpcproxy.dll HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            relays(s, request, request, tryTarget);
        }
    }

    /**
     * With rdg_try_forward an RDG_OUT_DATA request no longer reaches the WebSocket transport that the
     * start above serves, so it has a start of its own.
     */
    @Test
    void rdgOverTlsReachesTheTryTarget() throws Exception {
        Path own = Files.createDirectories(dir.resolve("rdg"));
        Files.writeString(own.resolve("settings.bin"), "rdg_try_forward=true\ntry_forward=127.0.0.1:" + tryTarget.getLocalPort() + "\n");
        try (Server rdg = new Server(own, Server.freePort(), Server.freePort(), new String[] {"-Djavax.net.ssl.trustStore=" + dir.resolve("target.jks"),
                "-Djavax.net.ssl.trustStorePassword=secret"});
                Socket s = Server.trustAll().getSocketFactory().createSocket("127.0.0.1", rdg.httpsPort)) {
            byte[] request = "RDG_OUT_DATA /remoteDesktopGateway/ HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            relays(s, request, request, tryTarget);
        }
    }

    @Test
    void theFlashListenerOnFlashPortAnswersThePolicyFileRequest() throws Exception {
        try (Socket s = new Socket("127.0.0.1", flashPort)) {
            s.setSoTimeout(10_000);
            s.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII));
            assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).contains("<cross-domain-policy>"));
        }
    }

    /**
     * The client sends its bytes; the target must take a connection from the gateway that brings
     * the bytes expected there, its answer must reach the client and the client's next bytes it.
     */
    static void relays(Socket client, byte[] sent, byte[] arriving, ServerSocket target) throws IOException {
        client.setSoTimeout(10_000);
        target.setSoTimeout(10_000);
        client.getOutputStream().write(sent);
        try (Socket far = target.accept()) {
            far.setSoTimeout(10_000);
            assertArrayEquals(arriving, read(far, arriving.length));
            far.getOutputStream().write("back".getBytes(StandardCharsets.US_ASCII));
            assertEquals("back", new String(read(client, 4), StandardCharsets.US_ASCII));
            client.getOutputStream().write("more".getBytes(StandardCharsets.US_ASCII));
            assertEquals("more", new String(read(far, 4), StandardCharsets.US_ASCII));
        }
    }

    static byte[] read(Socket s, int length) throws IOException {
        byte[] bytes = new byte[length];
        new DataInputStream(s.getInputStream()).readFully(bytes);
        return bytes;
    }

    /**
     * xfreerdp to 127.0.0.1:port through the gateway on the HTTPS port. Its access token stands in
     * for the NTLM login that it otherwise makes with the gateway, which asks for none.
     */
    static Process gatewayClient(int port) throws IOException {
        ProcessBuilder b = new ProcessBuilder("xfreerdp", "/v:127.0.0.1:" + port, "/g:127.0.0.1:" + server.httpsPort, "/gat:token",
                "/cert:ignore", "/u:user", "/p:pass").redirectErrorStream(true).redirectOutput(dir.resolve("xfreerdp.txt").toFile());
        b.environment().put("DISPLAY", ":" + display);
        return b.start();
    }

    /**
     * An RDP client's first message, an X.224 Connection Request for TLS or CredSSP; returns the
     * code of the answer, 0xd0 for a Connection Confirm.
     */
    static int connectionRequest(Socket s) throws IOException {
        byte[] cookie = "Cookie: mstshash=test\r\n".getBytes(StandardCharsets.US_ASCII);
        int length = 11 + cookie.length + 8;
        s.getOutputStream().write(new byte[] {3, 0, 0, (byte) length, (byte) (length - 5), (byte) 0xe0, 0, 0, 0, 0, 0});
        s.getOutputStream().write(cookie);
        s.getOutputStream().write(new byte[] {1, 0, 8, 0, 3, 0, 0, 0});
        s.setSoTimeout(10_000);
        byte[] head = new byte[6];
        new DataInputStream(s.getInputStream()).readFully(head);
        return head[5] & 0xff;
    }

    /**
     * Asks for a tunnel to 127.0.0.1:port, with a Basic login when one is given; returns the
     * answer's header block.
     */
    static String connect(Socket s, int port, String login) throws IOException {
        s.setSoTimeout(10_000);
        s.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n"
                + (login == null ? "" : "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(login.getBytes()) + "\r\n")
                + "\r\n").getBytes(StandardCharsets.US_ASCII));
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = s.getInputStream().read()) >= 0) {
            head.append((char) c);
        }
        return head.toString();
    }
}
