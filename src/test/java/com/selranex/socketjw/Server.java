package com.selranex.socketjw;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.Tools;

/**
 * The program started from the built jar in a folder of its own, with a web root, a CGI folder
 * and certificates made by keytool, as the README's start does.
 */
final class Server implements AutoCloseable {

    final Path dir;
    final Path webRoot;
    final int httpPort;
    final int httpsPort;
    final Process process;

    Server(Path dir) throws Exception {
        this(dir, freePort(), freePort(), new String[0]);
    }

    /**
     * The program on the given ports, with JVM options (-Dname=value) and further command line
     * arguments after the first four.
     */
    Server(Path dir, int httpPort, int httpsPort, String[] options, String... args) throws Exception {
        this.dir = dir;
        webRoot = Files.createDirectories(dir.resolve("webroot"));
        keytool(dir.resolve("cert.jks"), "localhost");
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(List.of(options));
        cmd.addAll(List.of("-Davoid_jwts_child=true", "-jar", new File(Tools.JAR).getAbsolutePath(),
                "" + httpPort, "" + httpsPort, "secret", "secret"));
        cmd.addAll(List.of(args));
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("console.txt").toFile()).start();
        // the HTTPS listener is bound first, then the HTTP one
        for (int i = 0; i < 300 && !(open(httpsPort) && open(httpPort)); i++) {
            Thread.sleep(100);
        }
    }

    static void keytool(Path store, String cn) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-keysize", "2048", "-alias", cn, "-dname", "CN=" + cn, "-validity", "30", "-keystore", store.toString(),
                "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        p.waitFor(60, TimeUnit.SECONDS);
    }

    /** The ports freePort handed out: the system may offer a closed one again before its host binds it. */
    private static final Set<Integer> handedOut = ConcurrentHashMap.newKeySet();

    static int freePort() throws Exception {
        while (true) {
            try (ServerSocket s = new ServerSocket(0)) {
                if (handedOut.add(s.getLocalPort())) {
                    return s.getLocalPort();
                }
            }
        }
    }

    static boolean open(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Waits up to 10 s for a host the test started to listen on its port; fails with what its
     * log says when it has exited or is not listening by then.
     */
    static void awaitListening(Process host, int port, Path log) throws Exception {
        for (int i = 0; i < 100 && host.isAlive() && !open(port); i++) {
            Thread.sleep(100);
        }
        if (!open(port)) {
            throw new IllegalStateException((host.isAlive() ? "still running but not listening on port " + port
                    : "exited with " + host.exitValue()) + ": " + host.info().command().orElse("") + "\n"
                    + (Files.exists(log) ? Files.readString(log) : ""));
        }
    }

    /**
     * Passes one side's bytes on to the other, on a thread, and writes a copy to seen; at the end
     * of the input the other side's output is shut, on an error both are closed.
     */
    static void pipe(Socket from, Socket to, OutputStream seen) {
        Thread t = new Thread(() -> {
            try {
                byte[] b = new byte[8192];
                for (int n; (n = from.getInputStream().read(b)) > 0;) {
                    seen.write(b, 0, n);
                    to.getOutputStream().write(b, 0, n);
                }
                to.shutdownOutput();
            } catch (IOException e) {
                try {
                    from.close();
                    to.close();
                } catch (IOException e2) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static SSLContext trustAll() throws Exception {
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return c;
    }

    HttpURLConnection http(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
    }

    HttpURLConnection https(String path) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + httpsPort + path).openConnection();
        c.setSSLSocketFactory(trustAll().getSocketFactory());
        c.setHostnameVerifier((host, session) -> true);
        return c;
    }

    static byte[] body(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? new byte[0] : in.readAllBytes();
    }

    @Override
    public void close() {
        process.destroy();
        // the program still writes to its folder on the way out, and the folder is deleted next
        try {
            process.waitFor(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
