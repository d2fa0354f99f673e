/*
 * Command-line tool that counts language codes reported in weblog.txt, compares them with the
 * counts in langlog.txt and writes a sorted report of code=count lines, increases and a total to
 * langlog.txt.
 */
package com;

import com.selranex.socketjw.ChannelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class log {

    private ConcurrentHashMap <String, Integer> counts = new ConcurrentHashMap <> ();

    public static void main (String[] args) {

        log l = new log ();
        String log = ChannelUtil.readFile ("weblog.txt");
        String log2 = ChannelUtil.readFile ("langlog.txt");
        String sp[] = log.split ("\r\n");
        StringBuffer b = new StringBuffer (1000);
        for (int il = 0; il < sp.length; il++) {
            int lang = -1;
            // multi is the marker length: 18 for Use auto keyboard plus a space, 32 for the
            // browser-language marker, which wins when both appear. Example: a line containing Use
            // auto keyboard de-DE now yields de-DE, the text up to the next space.
            int multi = 18;
            int ip2;
            if ((ip2 = sp[il].indexOf ("Use auto keyboard "))>=0) {
                lang = ip2;
            }
            if ((ip2 = sp[il].indexOf ("Browser language was not found: "))>=0) {
                lang = ip2;
                multi = 32;
            }
            if (lang >= 0) {
                String devs = sp[il].substring (lang + multi);
                int ip;
                if ((ip = devs.indexOf (" "))>=0) {
                    devs = devs.substring (0, ip);
                }

                // Missing codes start at 1, others are incremented.
                if (!l.counts.containsKey (devs)) {
                    l.counts.put (devs, 1);
                } else {
                    int f = l.counts.get (devs);
                    ++f;
                    l.counts.put (devs, f);
                }
            }
        }
        List <String> list1 = new ArrayList <> (l.counts.keySet ());
        Collections.sort (list1);
        int count = 0, diffs = 0;
        for (String s : list1) {
            int i0 = l.counts.get (s);
            count += i0;
            b.append (s + "=" + i0);
            int ip3;
            // Reads the previous count from the line "s=N" or "s=N (+k)". Only increases are
            // shown. A non-numeric count makes Integer.valueOf throw and ends the tool.
            if ((ip3 = ("\r\n" + log2).indexOf ("\r\n" + s + "="))>=0) {
                // The search text has CRLF prepended, so the match index equals the position of
                // the code in log2; adding the code length and the equals sign lands on the count.
                // Example: log2 starting de=5 and CRLF gives index 0, ip3 3 and count 5.
                ip3 += s.length () + 1;
                int ip4;
                if ((ip4 = log2.indexOf ("\r\n", ip3))>=0) {
                    String dff = log2.substring (ip3, ip4);
                    int ip5;
                    if ((ip5 = dff.indexOf (" ("))>=0) {
                        dff = dff.substring (0, ip5);
                    }
                    int i2;
                    if ((i2 = Integer.valueOf (dff))<i0) {
                        b.append (" (+" + (i0 - i2) + ")");
                        diffs += (i0 - i2);
                    }
                }
            }
            b.append ("\r\n");
        }
        b.append ("Total users = " + count);
        if (diffs > 0) {
            b.append (" (+" + diffs + ")");
        }
        b.append ("\r\n");
        ChannelUtil.writeFile ("langlog.txt", b.toString (), true);
    }

}
