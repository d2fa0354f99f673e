package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started as the README says serves its web root over HTTP and HTTPS, runs CGI
 * scripts and answers its status page.
 */
class WebServerTest {

    @TempDir
    static Path dir;

    static Server server;

    static final byte[] PAGE = "<html><body>hello \u00e9</body></html>".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("webroot/cgi-bin"));
        Files.createDirectories(dir.resolve("multicerts"));
        Files.write(dir.resolve("webroot/page.html"), PAGE);
        Path script = Files.writeString(dir.resolve("webroot/cgi-bin/echo.pl"),
                // This script prints its header block before it reads its body; first.pl reads first.
                "#!/usr/bin/perl\n$| = 1;\nprint \"Content-Type: text/plain\\r\\n\\r\\n\";\n"
                        + "my $body = '';\nread(STDIN, $body, $ENV{CONTENT_LENGTH} || 0);\n"
                        + "print \"method=$ENV{REQUEST_METHOD} query=$ENV{QUERY_STRING} body=$body\";\n");
        script.toFile().setExecutable(true);
        script = Files.writeString(dir.resolve("webroot/cgi-bin/first.pl"),
                "#!/usr/bin/perl\n$| = 1;\nmy $body = '';\nread(STDIN, $body, $ENV{CONTENT_LENGTH});\n"
                        + "print \"Status: 201 Created\\nContent-Type: text/plain\\n\\nread $body\";\n");
        script.toFile().setExecutable(true);
        script = Files.writeString(dir.resolve("webroot/cgi-bin/addr.pl"),
                "#!/usr/bin/perl\nprint \"Content-Type: text/plain\\r\\n\\r\\naddr=$ENV{REMOTE_ADDR} header=$ENV{HTTP_X_FORWARDED_FOR}\";\n");
        script.toFile().setExecutable(true);
        Server.keytool(dir.resolve("multicerts/second.test.jks"), "second.test");
        server = new Server(dir);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void servesAFileOverHttpAndHttps() throws Exception {
        for (HttpURLConnection c : List.of(server.http("/page.html"), server.https("/page.html"))) {
            assertEquals(200, c.getResponseCode());
            assertTrue(c.getContentType().startsWith("text/html"), c.getContentType());
            assertArrayEquals(PAGE, Server.body(c));
        }
    }

    @Test
    void aMissingFileIsNotFoundAndNothingAboveTheWebRootIsServed() throws Exception {
        assertEquals(404, server.http("/no/such.html").getResponseCode());

        Files.writeString(dir.resolve("private.txt"), "not public");
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            s.getOutputStream().write("GET /../private.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(reply.startsWith("HTTP/1.1 404"), reply);
            assertFalse(reply.contains("not public"));
        }
    }

    @Test
    void aRangeRequestGetsThatPart() throws Exception {
        HttpURLConnection c = server.http("/page.html");
        c.setRequestProperty("Range", "bytes=6-11");
        assertEquals(206, c.getResponseCode());
        assertArrayEquals(java.util.Arrays.copyOfRange(PAGE, 6, 12), Server.body(c));
    }

    @Test
    void aSecondDomainGetsItsCertificateBySni() throws Exception {
        try (SSLSocket s = (SSLSocket) Server.trustAll().getSocketFactory().createSocket("127.0.0.1", server.httpsPort)) {
            SSLParameters p = s.getSSLParameters();
            p.setServerNames(List.of(new SNIHostName("second.test")));
            s.setSSLParameters(p);
            s.startHandshake();
            X509Certificate cert = (X509Certificate) s.getSession().getPeerCertificates()[0];
            assertEquals("CN=second.test", cert.getSubjectX500Principal().getName());
        }
    }

    @Test
    void runsACgiScriptWithItsPostBody() throws Exception {
        HttpURLConnection get = server.http("/cgi-bin/echo.pl?a=1");
        assertEquals("method=GET query=a=1 body=", new String(Server.body(get), StandardCharsets.UTF_8));

        HttpURLConnection post = server.http("/cgi-bin/echo.pl");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("x=42".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("method=POST query= body=x=42", new String(Server.body(post), StandardCharsets.UTF_8));
    }

    @Test
    void aCgiScriptMayReadItsBodyFirstEndItsHeaderLinesWithLfAndSetTheStatus() throws Exception {
        HttpURLConnection post = server.http("/cgi-bin/first.pl");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("x=42".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, post.getResponseCode());
        assertEquals("read x=42", new String(Server.body(post), StandardCharsets.UTF_8));
    }

    @Test
    void aCgiScriptsClientAddressIsNotTakenFromAForwardedForHeader() throws Exception {
        HttpURLConnection get = server.http("/cgi-bin/addr.pl");
        get.setRequestProperty("X-Forwarded-For", "203.0.113.9");
        assertEquals("addr= header=203.0.113.9", new String(Server.body(get), StandardCharsets.UTF_8));
    }

    @Test
    void aPostThatExpectsContinueIsAnswered() throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.httpPort)) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(("POST /cgi-bin/echo.pl HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 4\r\n"
                    + "Expect: 100-continue\r\nConnection: close\r\n\r\nx=42").getBytes(StandardCharsets.US_ASCII));
            String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(reply.contains("HTTP/1.1 200") && reply.endsWith("method=POST query= body=x=42"), reply);
        }
    }

    @Test
    void answersTheStatusPageOnLoopback() throws Exception {
        HttpURLConnection c = server.http("/w0j4");
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(Server.body(c), StandardCharsets.UTF_8).contains("AllocatedMemory"));
    }
}
