/*
 * Offers two packaging helpers. repackJar copies a jar into memory, keeping from META-INF only the
 * main section of the manifest, and appends a parameter.ini built from the given text.
 * getClientScript builds a JavaScript client from the software/html5/ resources of the jar holding
 * this class: one part stays plain, the rest is deflated, Base64-encoded and wrapped in a loader,
 * and the result is kept in cachedScript and scriptBuffer. All deflate calls share one static
 * Deflater and buffer, so they must not run concurrently.
 */
package com;

import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.codec.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class enzip {

    /**
     * Cp1252 bytes of the built script; stays null when no script could be compressed.
     */
    public static ChannelBuffer scriptBuffer = null;
    /**
     * Checked by length, so an empty result is rebuilt on every call.
     */
    private static String cachedScript = "";
    private static Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);

    private static byte[] buffer = new byte[100 * 1024];


    public static void main(String[] args) {

        String script = enzip.getClientScript();
        Logger.log(script);

    }

    public static byte[] repackJar(String file, String inidata) {
        try {

            // Example: client becomes client.jar.
            if (!file.endsWith(".jar")) {
                file = file + ".jar";
            }

            File f = new File(file);
            if (!f.exists()) {
                Logger.log("Not found!");
                return null;
            }

            ZipFile zipfile = new ZipFile(file);

            //create streams
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ZipOutputStream zipstream = new ZipOutputStream(bs);

            byte[] tmpbuf = new byte[4096];
            ZipEntry entry;

            Enumeration ze = zipfile.entries();
            while (ze.hasMoreElements()) {
                entry = (ZipEntry) ze.nextElement();
                String ename = entry.getName();
                // Every META-INF entry not ending in .MF is dropped from the copy.
                if (ename.startsWith("META-INF/")) {
                    if (!ename.endsWith(".MF")) {
                        //skip other META-INF files
                        continue;
                    }
                    try {
                        InputStream is = zipfile.getInputStream(entry);
                        ByteArrayOutputStream sbs = new ByteArrayOutputStream();
                        int size = is.read(tmpbuf);
                        while (size >= 0) {
                            sbs.write(tmpbuf, 0, size);
                            size = is.read(tmpbuf);
                        }
                        sbs.flush();
                        sbs.close();
                        byte[] bufin = sbs.toByteArray();
                        String manifest = new String(bufin, "UTF-8");
                        // keep only the main section of the manifest
                        int i1 = manifest.indexOf("\r\n\r\n");
                        // Only a CRLF blank line is searched for, so a manifest using bare LF
                        // separators is kept whole. Example: two header lines, a blank line and a
                        // Name section keep just the two headers plus CRLF CRLF.
                        if (i1 >= 0) {
                            manifest = manifest.substring(0, i1) + "\r\n\r\n";
                            bufin = manifest.getBytes("UTF-8");
                        }
                        // A fresh entry carries only the name, so the size and checksum of the old
                        // entry do not clash with the shortened content.
                        entry = new ZipEntry(entry.getName());
                        zipstream.putNextEntry(entry);
                        zipstream.write(bufin, 0, bufin.length);
                        zipstream.closeEntry();
                        continue;
                    } catch (Exception ex) {
                    }
                }

                // Reached for all other entries and for a manifest whose rewrite threw; bytes are
                // copied unchanged.
                InputStream is = zipfile.getInputStream(entry);

                //fresh entry so that only the name is taken over
                zipstream.putNextEntry(new ZipEntry(entry.getName()));

                int size = is.read(tmpbuf);
                while (size >= 0) {
                    zipstream.write(tmpbuf, 0, size);
                    size = is.read(tmpbuf);
                }
                zipstream.closeEntry();
            }

            // Added last; a source jar that already contains parameter.ini makes this a duplicate
            // entry, which ZipOutputStream rejects, so the method returns null.
            zipstream.putNextEntry(new ZipEntry("parameter.ini"));
            byte[] bb = inidata.getBytes("UTF-8");
            zipstream.write(bb, 0, bb.length);
            zipstream.closeEntry();


            zipstream.flush();
            zipstream.close();
            zipfile.close();
            bs.flush();
            bs.close();
            return bs.toByteArray();
        } catch (Exception ex) {
            // Any failure is logged and reported as null.
            Logger.log(ex.getMessage());
            return null;
        }

    }

    private static byte[] deflate(byte[] bufin) {
        try {
            // finish marks all input as given; the loop then drains zlib output in buffer-sized
            // chunks, and reset makes the shared Deflater reusable. If deflating throws, the input
            // is returned uncompressed.
            deflater.setInput(bufin);

            ByteArrayOutputStream bos = new ByteArrayOutputStream(bufin.length);

            deflater.finish();
            byte[] tmpbuf = enzip.buffer;
            while (!deflater.finished()) {
                int imax = deflater.deflate(tmpbuf);
                bos.write(tmpbuf, 0, imax);
            }
            bos.close();
            deflater.reset();
            return bos.toByteArray();

        } catch (Exception ex) {
            deflater.reset();
            return bufin;
        }
    }

    public static String getClientScript() {
        if (cachedScript.length()>0) {
            return cachedScript;
        }
        enzip i = new enzip();
        Class cla = i.getClass();
        // The resource URL of this class tells where it was loaded from; only a jar URL yields a
        // script, otherwise an empty one is cached.
        String requestpath = cla.getName().replace(".", "/") + ".class";
        URL fulluri = cla.getClassLoader().getResource(requestpath);
        String subpath = "software/html5/";
        int il = subpath.length();
        String ab = System.getProperty("file.separator");
        String basePath = ProxyServer.getBaseDirectory() + ab + ProxyServer.defaultPrinterName + ab;
        basePath = ChannelUtil.replaceAll(basePath, "//", ab);
        basePath = ChannelUtil.replaceAll(basePath, "\\\\", ab);
        String script = "";
        if (fulluri.getProtocol().equals("jar")) {
            String uri2 = fulluri.getPath();
            // Cuts the jar file path out of the URL path. Example: file:/a/b.jar!/com/enzip.class
            // becomes /a/b.jar, which is then URL-decoded.
            uri2 = uri2.substring(5, uri2.indexOf("!"));

            JarFile jfile = null;
            try {
                jfile = new JarFile(URLDecoder.decode(uri2, "UTF-8"));
            } catch (Exception ex) {
            }

            if (jfile != null) {
                Enumeration entries = jfile.entries();
                Set<String> files = new HashSet<>();
                while (entries.hasMoreElements()) {
                    JarEntry entity = (JarEntry) entries.nextElement();
                    String enname = entity.getName();
                    // Collects file names below subpath with that prefix removed, skipping
                    // directory entries.
                    if (enname.startsWith(subpath)) {
                        if (!enname.endsWith("/")) {
                            try {
                                enname = enname.substring(il);
                                if (enname.length() > 0) {
                                    files.add(enname);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }

                String[] fx = files.toArray(new String[files.size()]);
                // Sorted so that when several names share a prefix checked below, the
                // alphabetically last one wins.
                Arrays.sort(fx);

                String pre1 = "";
                String mainScript = "";
                String pre2 = "";
                String postclient = "";

                for (int i1 = 0; i1 < fx.length; i1++) {
                    ByteArrayOutputStream bs1 = ChannelUtil.readResource((subpath + fx[i1]));
                    if (bs1 != null) {
                        try {
                            // The text before the main function definition, in either spacing,
                            // becomes pre1 and stays uncompressed; the rest is mainScript. When
                            // the content begins with that definition, all of it is mainScript;
                            // with no marker found, both keep their earlier values.
                            if (fx[i1].startsWith("jwweb.org.js")) {
                                String content = new String(bs1.toByteArray(), "Cp1252");
                                if (!content.startsWith("W.mainJuerg")) {
                                    int ipf1 = content.indexOf("  W.mainJuerg = function(");
                                    if (ipf1 >= 0) {
                                        pre1 = content.substring(0, ipf1);
                                        mainScript = content.substring(ipf1);
                                    } else {
                                        int ipf2 = content.indexOf("  W.mainJuerg=function(");
                                        if (ipf2 >= 0) {
                                            pre1 = content.substring(0, ipf2);
                                            mainScript = content.substring(ipf2);
                                        }
                                    }
                                } else {
                                    mainScript = new String(bs1.toByteArray(), "Cp1252");
                                }
                            } else if (fx[i1].startsWith("socket.io.js")) {
                                pre2 = new String(bs1.toByteArray(), "Cp1252");
                            } else if (fx[i1].startsWith("jwweb.core.js")) {
                                postclient = new String(bs1.toByteArray(), "Cp1252");
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                try {

                    // Only mainScript, the socket.io source and the core file are compressed, in
                    // that order; the logged lengths compare this uncompressed text with the final
                    // script.
                    byte[] compressed = deflate((mainScript + pre2 + postclient).getBytes("Cp1252"));
                    String uncomp = mainScript + pre2 + postclient;
                    String b64 = Base64.encode(compressed);
                    // the client inflates and runs the packed script itself
                    script = pre1 + "(function(){if(W.cf){return;}if((undo=function(k){new window.Function(\"W\", k)(W);return true})&&undo((W.ZipPako()).inflate(W.base64_decode_dec('" + b64 + "',true)[0],{to:'string'}))){}})();";
                    Logger.log("Uncompressed: " + uncomp.length() + " compressed: " + script.length());

                    // Wraps the array produced by getBytes as a big-endian buffer.
                    scriptBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, script.getBytes("Cp1252"));
                } catch (Exception ex) {
                }
            }
 
        }
        cachedScript = script;
        return script;
    }
}
