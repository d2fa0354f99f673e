package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Enumeration;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnzipTest {

    @TempDir
    Path dir;

    @Test
    void repackJarAddsParameterIniOnce() throws Exception {
        File jar = dir.resolve("client.jar").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("A".getBytes(StandardCharsets.UTF_8));
        }

        byte[] repacked = enzip.repackJar(dir.resolve("client").toString(), "host=127.0.0.1");

        String ini = null;
        boolean kept = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(repacked))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals("parameter.ini")) {
                    ini = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                kept |= e.getName().equals("a.txt");
            }
        }
        assertEquals("host=127.0.0.1", ini);
        assertTrue(kept);

        Files.write(jar.toPath(), repacked);
        assertNull(enzip.repackJar(jar.getPath(), "again"));
    }

    @Test
    void packsTheClientScriptOfItsJar() throws Exception {
        // The program's jar with the client's script files added under software/html5/.
        File jar = dir.resolve("app.jar").toFile();
        try (ZipFile app = new ZipFile(Tools.JAR); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            for (Enumeration<? extends ZipEntry> en = app.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(app.getInputStream(e).readAllBytes());
            }
            add(out, "software/html5/jwweb.org.js", "var W={};\n  W.mainJuerg = function(){return 1;};\n");
            add(out, "software/html5/socket.io.js", "var io={};\n");
            add(out, "software/html5/jwweb.core.js", "W.core=2;\n");
        }

        String out = Tools.run(dir.toFile(), jar.getPath(), "com.enzip");

        assertTrue(out.contains("Uncompressed: 60 compressed: "), out);
        String script = out.substring(out.indexOf("var W={};"));
        assertTrue(script.startsWith("var W={};\n(function(){"), script);
        String b64 = script.substring(script.indexOf("base64_decode_dec('") + 19, script.indexOf("',true)"));
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.getDecoder().decode(b64));
        byte[] plain = new byte[200];
        int n = inflater.inflate(plain);
        assertEquals("  W.mainJuerg = function(){return 1;};\nvar io={};\nW.core=2;\n",
                new String(plain, 0, n, StandardCharsets.ISO_8859_1));
    }

    private static void add(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
