/*
 * Rebuilds the proxy's routing tables from the balance.bin rules file in the application directory
 * and publishes them to shared maps and flags on ProxyServer. run reads the file, strips any
 * byte-order mark and parses it line by line. Lines without '=' become entries appended to
 * ProxyServer.connectFilters, and key=target lines become host, RDP or local-directory routes.
 * Routes collect in temporary maps, and the whole load runs under ProxyServer.balanceLock. At the
 * end each shared map is replaced by the new contents under its own lock, and the enable flags are
 * set from what was loaded.
 */
package com.selranex.socketjw;

import com.IconEncoder;
import com.Logger;
import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

public final class BalanceRulesLoader implements Runnable{
    /**
     * Number of plain domain routes added: no RDPPORT_ prefix and no ~~ path. A non-zero count
     * sets ProxyServer.balancedDomainsOnly and is logged at the end.
     */
    private int balancedDomainCount = 0;

    /**
     * Parses balance.bin into fresh maps and then publishes them. A line that fails to parse is
     * logged and skipped. Empty file text leaves the route table holding only the CGI routes, and
     * it is cleared if there are none.
     */
    @Override
    public final void run(){
        final String pathSeparator = ProxyServer.fileSeparator;
        // File-route and upload-route maps for this load, keyed by domain plus optional ~~ path.
        // They replace ProxyServer.balanceServerFile and balanceServerUploadFile at the end.
        final ConcurrentHashMap balanceServerFileTmp = new ConcurrentHashMap();
        final ConcurrentHashMap balanceServerUploadFileTmp = new ConcurrentHashMap();
        synchronized(ProxyServer.balanceLock) {
            // Seeded with the CGI routes, so those entries are part of every published route table
            // and make it count as non-empty whenever such routes exist.
            final ConcurrentHashMap balanceServerTmp = ClientTicket.buildCgiRoutes();
            final ConcurrentHashMap balanceServer = ProxyServer.balanceTable;
            final ConcurrentHashMap balanceServerFile = ProxyServer.balanceServerFile;
            final ConcurrentHashMap balanceServerUploadFile = ProxyServer.balanceServerUploadFile;
            String data = ChannelUtil.readFile(ProxyServer.getAppDirectory() + "balance.bin");
            // The file is first read raw to detect a byte-order mark. On a UTF-8 or UTF-16 mark it
            // is read again with that charset and the leading marks are cut off; otherwise leading
            // control and non-ASCII characters are dropped.
            if(data.startsWith(ChannelUtil.utf8Bom)) {
                data = ChannelUtil.readFileUtf8(ProxyServer.getAppDirectory() + "balance.bin");
                while (data.startsWith(ChannelUtil.utf8Bom)) {
                    data = data.substring(3);
                }
                // After the UTF-8 re-read the mark may also appear as the single character U+FEFF,
                // which is removed here.
                while(data.length() > 0 && data.charAt(0) == '\uFEFF'){
                    data = data.substring(1);
                }
            }else if(data.startsWith(ChannelUtil.utf16Bom)) {
                data = ChannelUtil.readFileUtf16(ProxyServer.getAppDirectory() + "balance.bin");
                while (data.startsWith(ChannelUtil.utf16Bom)) {
                    data = data.substring(2);
                }
            }else{
                // skip leading non-printable characters
                while(data.length() > 0 && (data.charAt(0) < ' ' || data.charAt(0) > '~')){
                    data = data.substring(1);
                }
            }
            if (data.length() > 0) {
                try {
                    // CR becomes LF so all line-end styles split the same way; any blank lines
                    // still left are skipped by the length check below.
                    final String[] balanceList = ChannelUtil.split(ChannelUtil.replaceAll(ChannelUtil.replaceAll(data, "\r", "\n"), "\n\n", "\n"), '\n');
                    for (int i = 0; i < balanceList.length; i++) {
                        // Per-line try: a rule whose parsing throws is logged and the loop moves
                        // on to the next line.
                        try {
                        // Spaces and semicolons are trimmed from both ends before indexOfEquals is
                        // taken, so that index refers to the trimmed line.
                        while (balanceList[i].startsWith(";") || balanceList[i].startsWith(" ")) {
                            balanceList[i] = balanceList[i].substring(1);
                        }
                        while (balanceList[i].endsWith(";") || balanceList[i].endsWith(" ")) {
                            balanceList[i] = balanceList[i].substring(0, balanceList[i].length() - 1);
                        }
                        // Per-line state: rdpDirect marks an RDPPORT route and keyPrefix is
                        // prepended to its map key. listen is the SSL level from 0 to 4, with
                        // profitUc as its printed name, and glut keeps a wildcard port text for
                        // the log.
                        int rdpDirect = 0;
                        String keyPrefix = "";
                        int listen = 0;
                        String profitUc = "";
                        String glut = "";
                        if (balanceList[i].length() <= 0) {
                            continue;
                        }
                        int indexOfEquals = balanceList[i].indexOf("=");
                        // Every path through this branch ends in continue, so filter lines never
                        // reach the route parsing below.
                        if (indexOfEquals < 0) {
                            // host:port [(user:password)] lines become CONNECT filter rules
                            String rule = balanceList[i];
                            String authUser = "";
                            String authSuffix = "";
                            while (rule.startsWith(" ")) {
                                rule = rule.substring(1);
                            }
                            while (rule.endsWith(" ")) {
                                rule = rule.substring(0, rule.length() - 1);
                            }
                            int indexOfSplitter = rule.indexOf(":");
                            int indexOfAuth = rule.indexOf(" (");
                            // Credentials are taken only when ' (' follows the host:port colon, a
                            // closing ')' exists and the text inside has a colon. For example,
                            // 'proxy:8080 (user:pass)' gives rule 'proxy:8080', authUser 'user'
                            // and authSuffix ' (user:pass)'. Any other shape sets indexOfSplitter
                            // to -1, so the line is only logged.
                            if (indexOfSplitter >= 0 && indexOfAuth >= 0) {
                                if (indexOfAuth > indexOfSplitter) {
                                    final String authData = rule.substring(indexOfAuth + 2);
                                    rule = rule.substring(0, indexOfAuth);
                                    while (rule.endsWith(" ")) {
                                        rule = rule.substring(0, rule.length() - 1);
                                    }
                                    final int indexOfClose = authData.lastIndexOf(")");
                                    if (indexOfClose >= 0) {
                                        final String credentials = authData.substring(0, indexOfClose);
                                        final int indexOfCredentialSplitter = credentials.indexOf(":");
                                        if (indexOfCredentialSplitter >= 0) {
                                            authUser = credentials.substring(0, indexOfCredentialSplitter);
                                            authSuffix = " (" + credentials + ")";
                                        } else {
                                            indexOfSplitter = -1;
                                        }
                                    } else {
                                        indexOfSplitter = -1;
                                    }
                                } else {
                                    indexOfSplitter = -1;
                                }
                                if (indexOfSplitter == -1) {
                                    Logger.log("Error parsing forward rules in basic auth, fix it: " + balanceList[i]);
                                }
                            }
                            if (indexOfSplitter >= 0) {
                                final String name = rule.substring(0, indexOfSplitter);
                                final String portData = rule.substring(indexOfSplitter + 1);
                                // The host must be non-empty and not just '#', and the port text
                                // must be non-empty. A port of '*' means any port and is stored as
                                // -1, which prints back as '*'. A number that is zero, negative or
                                // unparsable skips the line.
                                if (name.length() > 0 && portData.length() > 0 && !name.equals("#")) {
                                    int port = 0;
                                    String hostAddress;
                                    try {
                                        if (!portData.equals("*")) {
                                            try {
                                                port = Integer.parseInt(portData);
                                            } catch (Exception e) {
                                                port = 0;
                                            }
                                            if (port <= 0) {
                                                Logger.log("Error parsing forward rules in port evaluation: " + balanceList[i]);
                                                continue;
                                            }
                                        } else {
                                            port = -1;
                                        }
                                        // Names ending in '#' are kept as written; others are
                                        // resolved through DNS, and a failed lookup is logged and
                                        // falls back to the name.
                                        if (!name.endsWith("#")) {
                                            if ((hostAddress = InetAddress.getByName(name).getHostAddress()) == null) {
                                                throw new Exception("Error parsing forward rules in domain: " + balanceList[i]);
                                            }
                                        } else {
                                            hostAddress = name;
                                        }
                                    } catch (Exception e) {
                                        hostAddress = name;
                                        Logger.logError(e);
                                    }
                                    synchronized (balanceServerTmp) {
                                        // a resolved address gets its own rule besides the name
                                        if (!name.equals(hostAddress)) {
                                            final String filter = hostAddress + ":" + (port == -1 ? "*" : Integer.valueOf(port)) + ";";
                                            final String filterRule = hostAddress + ":" + (port == -1 ? "*" : Integer.valueOf(port)) + authSuffix + ";";
                                            // A leading ';' on both sides makes the check match
                                            // whole entries only. With connectFilters 'ba:80;',
                                            // the text ';ba:80;' does not contain ';a:80;', so
                                            // 'a:80;' is still appended.
                                            if ((";" + ProxyServer.connectFilters).indexOf(";" + filterRule) == -1) {
                                                ProxyServer.connectFilters = ProxyServer.connectFilters + filterRule;
                                                if (authSuffix.length() > 0) {
                                                    Logger.log("Forward CONNECT filter with basic auth: " + authUser + "@" + filter);
                                                } else {
                                                    Logger.log("Forward CONNECT filter: " + filter);
                                                }
                                            } else {
                                                Logger.log("Forward CONNECT filter already in rules: " + filter);
                                            }
                                            // Reset to the name so the code below also adds the
                                            // rule for the name itself.
                                            hostAddress = name;
                                        }
                                        final String filter = hostAddress + ":" + (port == -1 ? "*" : Integer.valueOf(port)) + ";";
                                        final String filterRule = hostAddress + ":" + (port == -1 ? "*" : Integer.valueOf(port)) + authSuffix + ";";
                                        if ((";" + ProxyServer.connectFilters).indexOf(";" + filterRule) == -1) {
                                            ProxyServer.connectFilters = ProxyServer.connectFilters + filterRule;
                                            if (authSuffix.length() > 0) {
                                                Logger.log("Forward CONNECT filter with basic auth: " + authUser + "@" + filter);
                                            } else {
                                                Logger.log("Forward CONNECT filter: " + filter);
                                            }
                                        } else {
                                            Logger.log("Forward CONNECT filter already in rules: " + filter);
                                        }
                                        continue;
                                    }
                                }
                                Logger.log("Error parsing forward rules in length: " + balanceList[i]);
                            }
                            continue;
                        }
                        // SSL prefixes may be stacked and are stripped in any order. listen keeps
                        // the highest level seen: SSL 1, SSL_JVM_TM 2, SSL_STRICT 3,
                        // SSL_JVM_TM_STRICT 4. indexOfEquals shrinks by each removed length so it
                        // still points at '='. For example, 'SSL_STRICT SSL a=b:443' ends with
                        // listen 3 and the text 'a=b:443'.
                        while (balanceList[i].startsWith("SSL ") || balanceList[i].startsWith("SSL_STRICT ") || balanceList[i].startsWith("SSL_JVM_TM ") || balanceList[i].startsWith("SSL_JVM_TM_STRICT ")) {
                            if (balanceList[i].startsWith("SSL ")) {
                                balanceList[i] = balanceList[i].substring(4);
                                indexOfEquals -= 4;
                                if (listen <= 0) {
                                    listen = 1;
                                    profitUc = "SSL";
                                }
                            } else if (balanceList[i].startsWith("SSL_JVM_TM ")) {
                                balanceList[i] = balanceList[i].substring(11);
                                indexOfEquals -= 11;
                                if (listen < 2) {
                                    listen = 2;
                                    profitUc = "SSL_JVM_TM";
                                }
                            } else if (balanceList[i].startsWith("SSL_STRICT ")) {
                                balanceList[i] = balanceList[i].substring(11);
                                indexOfEquals -= 11;
                                if (listen < 3) {
                                    listen = 3;
                                    profitUc = "SSL_STRICT";
                                }
                            } else if (balanceList[i].startsWith("SSL_JVM_TM_STRICT ")) {
                                balanceList[i] = balanceList[i].substring(18);
                                indexOfEquals -= 18;
                                if (listen < 4) {
                                    listen = 4;
                                    profitUc = "SSL_JVM_TM_STRICT";
                                }
                            }
                            while (balanceList[i].startsWith(";") || balanceList[i].startsWith(" ")) {
                                balanceList[i] = balanceList[i].substring(1);
                                indexOfEquals--;
                            }
                            if (balanceList[i].length() <= 0) {
                            }
                        }
                        // siek is the route key before '=' and target the destination after it;
                        // spaces and surrounding double quotes are removed from the target.
                        String siek = balanceList[i].substring(0, indexOfEquals);
                        while (siek.endsWith(" ")) {
                            siek = siek.substring(0, siek.length() - 1);
                        }
                        String target = balanceList[i].substring(indexOfEquals + 1);
                        while (target.startsWith(" ") || target.startsWith("\"")) {
                            target = target.substring(1);
                        }
                        while (target.endsWith("\"")) {
                            target = target.substring(0, target.length() - 1);
                        }
                        String packageName = "";
                        // A line with an empty key or an empty target adds nothing.
                        if (siek.length() > 0 && target.length() > 0) {
                            while (siek.endsWith("/") || siek.endsWith("\\")) {
                                siek = siek.substring(0, siek.length() - 1);
                            }
                            if (siek.startsWith("127.0.0.1/~~")) {
                                packageName = siek.substring(9);
                                siek = "localhost";
                            } else if (siek.startsWith("/")) {
                                if (siek.startsWith("/~~")) {
                                    packageName = siek;
                                    siek = "localhost";
                                } else {
                                    continue;
                                }
                            } else if (siek.startsWith("localhost/")) {
                                if (siek.startsWith("localhost/~~")) {
                                    packageName = siek.substring(9);
                                    siek = "localhost";
                                } else {
                                    continue;
                                }
                            } else if (siek.startsWith("~~")) {
                                packageName = "/" + siek;
                                siek = "localhost";
                            }
                            int indexOfSplitter;
                            // Without a path, a port on the key is dropped, so 'site:8080' and
                            // 'site' share the key 'site'.
                            if (packageName.length() <= 0 && (indexOfSplitter = siek.indexOf(":")) >= 0) {
                                siek = siek.substring(0, indexOfSplitter);
                            }
                            int portIndex;
                            int wildcardIndex;
                            // The port normally follows the last ':', but a '#:*' marker earlier
                            // in the target moves it there. For 'pool#:*a:b' the last ':' is at
                            // index 8 and '#:*' at 4, so portIndex becomes 5 and the port text is
                            // '*a:b'.
                            if ((portIndex = target.lastIndexOf(":")) >= 0
                                    && (wildcardIndex = target.lastIndexOf("#:*")) >= 0 && wildcardIndex + 1 < portIndex) {
                                portIndex = wildcardIndex + 1;
                            }
                            int clpEnPport = -1;
                            // A leading backslash on a target is stripped. When
                            // ProxyServer.internalUploadsOnly is set, it gives the upload flag -2.
                            if (target.startsWith("\\")) {
                                if (ProxyServer.internalUploadsOnly) {
                                    clpEnPport = -2;
                                }
                                target = target.substring(1);
                            }
                            // A target with ':\' at its second character (a drive letter) or one
                            // starting with '/' is a directory path. Its colon is therefore not a
                            // port, and trailing separators are dropped.
                            if (portIndex >= 0 && (target.startsWith(":\\", 1) || target.startsWith("/"))) {
                                portIndex = -1;
                                while (target.endsWith("/") || target.endsWith("\\")) {
                                    target = target.substring(0, target.length() - 1);
                                }
                            }
                            // Route value: evtxt[0] is a String[] holding the host and, for
                            // wildcard ports, the port text. evtxt[1] is an int[] port, 80 by
                            // default.
                            Object[] evtxt = new Object[2];
                            evtxt[0] = new String[]{target};
                            final int[] adresu = new int[1];
                            adresu[0] = 80;
                            evtxt[1] = adresu;
                            if (portIndex >= 0) {
                                int rdpIndex;
                                int rdpSuffixIndex;
                                // RDPPORT is found either as ' RDPPORT' or glued to the port. The
                                // glued form counts only when just spaces or ';' follow it and
                                // ChannelUtil.isPortMarker accepts the text from the character
                                // before it. If it lies after the port colon the target is cut
                                // there: 'srv:3389 RDPPORT' gives portIndex 3, rdpIndex 8 and
                                // target 'srv:3389'.
                                if ((rdpIndex = target.lastIndexOf(" RDPPORT")) < 0
                                        && (rdpSuffixIndex = target.lastIndexOf("RDPPORT")) >= 0) {
                                    String plum = target.substring(rdpSuffixIndex + 7);
                                    while (plum.endsWith(" ") || plum.endsWith(";")) {
                                        plum = plum.substring(0, plum.length() - 1);
                                    }
                                    if (plum.length() <= 0 && rdpSuffixIndex > 0 && ChannelUtil.isPortMarker(target.substring(rdpSuffixIndex - 1))) {
                                        rdpIndex = rdpSuffixIndex;
                                    }
                                }
                                if (rdpIndex > portIndex) {
                                    target = target.substring(0, rdpIndex);
                                    while (target.endsWith(" ")) {
                                        target = target.substring(0, target.length() - 1);
                                    }
                                    rdpDirect = 1;
                                }
                                // Port text starting with '*' stores port 1 and keeps the text as
                                // a second host-array element. Any other text is parsed, and zero,
                                // negative or non-numeric text falls back to 80, so 'srv:abc' gets
                                // port 80.
                                try {
                                    String dungPort;
                                    if ((dungPort = target.substring(portIndex + 1)).startsWith("*")) {
                                        adresu[0] = 1;
                                        evtxt[0] = new String[]{((String[]) evtxt[0])[0], dungPort};
                                        glut = dungPort;
                                    } else {
                                        adresu[0] = Integer.parseInt(dungPort);
                                        if (adresu[0] <= 0) {
                                            adresu[0] = 80;
                                        }
                                    }
                                } catch (Exception exx) {
                                    adresu[0] = 80;
                                }
                                // The host part before the port must be non-empty and not '#', and
                                // an RDP target may not end in '#'.
                                if ((target = target.substring(0, portIndex)).length() <= 0 || target.equals("#")
                                        || rdpDirect != 0 && target.endsWith("#")) {
                                    Logger.log("Error parsing first forward rules in length: " + balanceList[i]);
                                    continue;
                                }
                                ((String[]) evtxt[0])[0] = target;
                                // RDP routes get a three-element value with int[]{1} appended and
                                // are stored under keys prefixed 'RDPPORT_', so they do not
                                // collide with a plain route for the same domain.
                                if (rdpDirect != 0) {
                                    final Object[] rdpEntry = new Object[3];
                                    rdpEntry[0] = evtxt[0];
                                    rdpEntry[1] = evtxt[1];
                                    final int[] rdpFlag = new int[1];
                                    rdpFlag[0] = 1;
                                    rdpEntry[2] = rdpFlag;
                                    for (int j = 0; j < 2; j++) {
                                        evtxt[j] = null;
                                    }
                                    evtxt = rdpEntry;
                                    keyPrefix = "RDPPORT_";
                                } else if (listen > 0) {
                                    // port, reserved slot and SSL mode
                                    final int[] casovalLama = new int[3];
                                    // For SSL targets the port array grows to three ints, so
                                    // 'SSL_JVM_TM s=h:443' stores {443, 0, 2}.
                                    casovalLama[1] = 0;
                                    casovalLama[2] = listen;
                                    casovalLama[0] = adresu[0];
                                    evtxt[1] = casovalLama;
                                }
                            } else {
                                // A target without a port that still ends in RDPPORT is dropped.
                                if (target.endsWith(" RDPPORT") || target.length() > 7 && target.endsWith("RDPPORT")
                                        && ChannelUtil.isPortMarker(target.substring(target.length() - 8))) {
                                    continue;
                                }
                                // Directory targets are created if missing, and a failed creation
                                // is only logged. An existing plain file, or a path under a
                                // drive's Windows folder (any letter case), skips the line.
                                if (target.startsWith(":\\", 1) || target.startsWith("/")) {
                                    // local directory served as file forward
                                    final File dyrka = new File(target);
                                    if (!dyrka.exists()) {
                                        try {
                                            dyrka.mkdirs();
                                        } catch (Exception e) {
                                        }
                                        if (!dyrka.exists()) {
                                            Logger.log("Directory can't be created: " + target);
                                        }
                                    } else if (!dyrka.isDirectory()) {
                                        Logger.log("Directory is a file: " + target + " can't be used, delete it before!");
                                        continue;
                                    }
                                    if (target.toLowerCase().startsWith(":\\windows", 1)) {
                                        Logger.log("Directory under ?:\\Windows is not allowed due security: " + target);
                                        continue;
                                    }
                                    // File route value: [0] is the file server host and [1] its
                                    // port from ProxyServer, [2] the canonical directory path
                                    // ending in a separator, and [3] the upload flag, -1 or -2
                                    // from a leading backslash.
                                    final Object[] evtxtUpload = new Object[4];
                                    final int[] uploadFlag = new int[1];
                                    evtxtUpload[0] = new String[]{ProxyServer.fileServerHost};
                                    adresu[0] = ProxyServer.fileServerPort;
                                    evtxtUpload[1] = adresu;
                                    try {
                                        evtxtUpload[2] = new File(((String[]) evtxt[0])[0]).getCanonicalPath();
                                    } catch (Exception e) {
                                        evtxtUpload[2] = ((String[]) evtxt[0])[0];
                                    }
                                    if (((String) evtxtUpload[2]).length() > 0 && !((String) evtxtUpload[2]).endsWith("/")
                                            && !((String) evtxtUpload[2]).endsWith("\\")) {
                                        evtxtUpload[2] = (String) evtxtUpload[2] + pathSeparator;
                                    }
                                    uploadFlag[0] = clpEnPport;
                                    evtxtUpload[3] = uploadFlag;
                                    for (int j = 0; j < 2; j++) {
                                        evtxt[j] = null;
                                    }
                                    // With internal uploads only, backslash targets go only to the
                                    // upload map; all others go to both maps. A directory is
                                    // registered only when its key is first added, so for a
                                    // duplicate key the first target stays.
                                    if (ProxyServer.internalUploadsOnly && clpEnPport == -2) {
                                        if (balanceServerUploadFileTmp.putIfAbsent(siek + packageName, evtxtUpload) == null) {
                                            Logger.log("Internal file uploads only, setup your third web server for forwarding to: " + target);
                                            ProxyServer.registerUploadDirectory(pathSeparator, (String) evtxtUpload[2]);
                                        }
                                        continue;
                                    }
                                    if (balanceServerFileTmp.putIfAbsent(siek + packageName, evtxtUpload) == null) {
                                        Logger.log("Forward: " + siek + packageName + " to file: " + target);
                                    }
                                    if (balanceServerUploadFileTmp.putIfAbsent(siek + packageName, evtxtUpload) == null) {
                                        ProxyServer.registerUploadDirectory(pathSeparator, (String) evtxtUpload[2]);
                                    }
                                    continue;
                                }
                            }
                            String hostAddress;
                            // Only non-SSL targets not ending in '#' are resolved. hostAddress
                            // feeds only the log, and a failed lookup logs the error and shows the
                            // target instead.
                            if (listen <= 0) {
                                try {
                                    if (!target.endsWith("#")) {
                                        if ((hostAddress = InetAddress.getByName(target).getHostAddress()) == null) {
                                            throw new Exception("Error parsing rules in domain: " + balanceList[i]);
                                        }
                                    } else {
                                        hostAddress = target;
                                    }
                                } catch (Exception fff) {
                                    hostAddress = target;
                                    Logger.logError(fff);
                                }
                            } else {
                                hostAddress = target;
                            }
                            // putIfAbsent makes the first rule for a key win; later duplicates are
                            // ignored without logging.
                            if (balanceServerTmp.putIfAbsent(keyPrefix + siek + packageName, evtxt) == null) {
                                if (keyPrefix.length() == 0 && packageName.length() == 0 && siek.length() > 0) {
                                    balancedDomainCount++;
                                }
                                // punycode form of the domain is registered as well
                                String pq = "";
                                // Each dot-separated label goes through IconEncoder.encode. A
                                // trailing '-' is dropped, and 'xn--' is prefixed only when the
                                // result differs from the label, so a label 'abc' encoded as
                                // 'abc-' stays 'abc'. The extra key maps to the same value, and an
                                // encoding error just skips it.
                                try {
                                    if (siek.indexOf(".") >= 0) {
                                        final String[] labels = ChannelUtil.split(siek, '.');
                                        for (int i1 = 0; i1 < labels.length; i1++) {
                                            String ft;
                                            if ((ft = IconEncoder.encode(labels[i1])).endsWith("-")) {
                                                ft = ft.substring(0, ft.length() - 1);
                                            }
                                            if (!ft.equals(labels[i1])) {
                                                ft = "xn--" + ft;
                                            }
                                            pq = pq + ft + ".";
                                        }
                                        if (pq.endsWith(".")) {
                                            pq = pq.substring(0, pq.length() - 1);
                                        }
                                    } else {
                                        String ft;
                                        if ((ft = IconEncoder.encode(siek)).endsWith("-")) {
                                            ft = ft.substring(0, ft.length() - 1);
                                        }
                                        if (!ft.equals(siek)) {
                                            ft = "xn--" + ft;
                                        }
                                        pq = ft;
                                    }
                                    if (pq.length() > 0) {
                                        balanceServerTmp.putIfAbsent(keyPrefix + pq + packageName, evtxt);
                                    }
                                } catch (Exception exz) {
                                }
                                // Targets ending in '#' are logged without their address, with the
                                // wildcard port text in the BACKBALANCE note.
                                if (rdpDirect == 0) {
                                    Logger.log("Forward: " + siek + packageName + (!siek.equals(pq) ? "(" + pq + ")" : "") + " to: " + (target.endsWith("#") ? "*pass_is_hidden*" : ((String[]) evtxt[0])[0] + ":" + ((int[]) evtxt[1])[0] + " (" + hostAddress + ")") + (listen > 0 ? " >>> " + profitUc : "") + (target.endsWith("#") ? " - BACKBALANCE " + glut : ""));
                                } else {
                                    Logger.log("Forward: " + siek + packageName + (!siek.equals(pq) ? "(" + pq + ")" : "") + " to: " + (target.endsWith("#") ? "*pass_is_hidden*" : ((String[]) evtxt[0])[0] + ":" + ((int[]) evtxt[1])[0] + " (" + hostAddress + ") RDP DIRECT") + (target.endsWith("#") ? " - BACKBALANCE " + glut : ""));
                                }
                            }
                        }
                        } catch (Exception ex) {
                            // one rule that fails to parse is left out, and the lines after it still load
                            Logger.log("Error parsing forward rules: " + balanceList[i]);
                        }
                    }
                } catch (Exception easd) {
                }
            }
            // The new entries are added first and then only they are retained, so the shared map
            // does not go empty while it is replaced. Five old entries and three new ones sharing
            // two keys give six after putAll and three after retainAll. putAll stores the same
            // arrays that retainAll compares against, so every new entry survives.
            synchronized (balanceServer) {
                if (!balanceServerTmp.isEmpty()) {
                    balanceServer.putAll(balanceServerTmp);
                    ProxyServer.balanceEnabled = true;
                    ProxyServer.balancedDomainsOnly = balancedDomainCount > 0;
                    final int size = balanceServer.size();
                    if (size > balanceServerTmp.size()) {
                        try {
                            balanceServer.entrySet().retainAll(balanceServerTmp.entrySet());
                            Logger.log("Collection balanceServer retained: " + size + ">" + balanceServer.size());
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // With no routes at all, balancing is turned off and the table is cleared.
                    ProxyServer.balanceEnabled = false;
                    ProxyServer.balancedDomainsOnly = false;
                    balanceServer.clear();
                }
                // File forwarding is on when either file map has entries. Each shared file map is
                // then replaced the same way as the route table, or cleared when its new map is
                // empty.
                if (balanceServerUploadFileTmp.isEmpty() && balanceServerFileTmp.isEmpty()) {
                    ProxyServer.fileForwardActive = false;
                    balanceServerUploadFile.clear();
                    balanceServerFile.clear();
                } else {
                    if (!balanceServerUploadFileTmp.isEmpty()) {
                        balanceServerUploadFile.putAll(balanceServerUploadFileTmp);
                        ProxyServer.fileForwardActive = true;
                        final int size = balanceServerUploadFile.size();
                        if (size > balanceServerUploadFileTmp.size()) {
                            try {
                                balanceServerUploadFile.entrySet().retainAll(balanceServerUploadFileTmp.entrySet());
                                Logger.log("Collection balanceServerUploadFile retained: " + size + ">" + balanceServerUploadFile.size());
                            } catch (Exception ef) {
                            }
                        }
                    } else {
                        balanceServerUploadFile.clear();
                    }
                    if (!balanceServerFileTmp.isEmpty()) {
                        balanceServerFile.putAll(balanceServerFileTmp);
                        ProxyServer.fileForwardActive = true;
                        final int size = balanceServerFile.size();
                        if (size > balanceServerFileTmp.size()) {
                            try {
                                balanceServerFile.entrySet().retainAll(balanceServerFileTmp.entrySet());
                                Logger.log("Collection balanceServerFile retained: " + size + ">" + balanceServerFile.size());
                            } catch (Exception ef) {
                            }
                        }
                    } else {
                        balanceServerFile.clear();
                    }
                }
            }
            // the web server takes the named routes and folders, the framing the CGI script routes
            ProxyServer.domainMapEnabled = ProxyServer.cgiCacheEnabled = ProxyServer.balanceEnabled;
            ProxyServer.extendedDomainMapEnabled = ProxyServer.fileForwardActive;
            if (ProxyServer.balancedDomainsOnly) {
                Logger.log("Balanced domains only: " + balancedDomainCount);
            }
        }
    }
}
