package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The server's side of chosen virtual channels in a real RDP connection: a relay between the
 * program and xrdp (Standard RDP Security without encryption, so every PDU can be read) that keeps
 * the two sides' data on those channels from each other, hands the test's PDUs to the program on
 * them as the server does, and collects what the program sends there. When the program asks for
 * the message channel, which xrdp lacks, the relay adds it to xrdp's connect response and plays it
 * as "msg" (security header included both ways).
 */
final class RdpRelay implements AutoCloseable {
    static final int IO_CHANNEL = 1003;
    static final int MESSAGE_CHANNEL = 1100;

    final int port;
    /** The I/O channel PDUs the program sent, without their MCS header; the client info first. */
    final List<byte[]> ioPdus = new CopyOnWriteArrayList<>();
    /** The program's MCS connect initial. */
    volatile byte[] connectInitial;
    private final ServerSocket listener;
    private final Map<String, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();
    private final Map<Integer, String> names = new ConcurrentHashMap<>();
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();
    private final List<Object[]> early = new ArrayList<>();
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private volatile OutputStream client;
    private String[] channels = new String[0];

    RdpRelay(int xrdpPort, String... played) throws IOException {
        for (String name : played) {
            received.put(name, new LinkedBlockingQueue<>());
        }
        received.put("msg", new LinkedBlockingQueue<>());
        ids.put("msg", MESSAGE_CHANNEL);
        names.put(MESSAGE_CHANNEL, "msg");
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        port = listener.getLocalPort();
        Thread t = new Thread(() -> {
            try {
                Socket c = listener.accept();
                Socket s = new Socket(InetAddress.getLoopbackAddress(), xrdpPort);
                sockets.add(c);
                sockets.add(s);
                client = c.getOutputStream();
                Thread up = new Thread(() -> pump(c, s, true), "relay to xrdp");
                up.setDaemon(true);
                up.start();
                pump(s, c, false);
            } catch (IOException e) {
                // closed
            }
        }, "relay to the program");
        t.setDaemon(true);
        t.start();
    }

    /**
     * A PDU the program gets just before its client info PDU goes on to xrdp, while it has no
     * screen yet.
     */
    void early(String channel, byte[] pdu) {
        early.add(new Object[] {channel, pdu});
    }

    /** Hands one PDU to the program on a channel, in one chunk. */
    void send(String channel, byte[] pdu) throws IOException {
        Integer id = ids.get(channel);
        assertNotNull(id, "no channel " + channel);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (id != MESSAGE_CHANNEL) {
            le(body, pdu.length, 4);
            le(body, 3, 4);
        }
        body.write(pdu);
        int n = body.size();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(new byte[] {3, 0, (byte) ((n + 15) >> 8), (byte) (n + 15), 2, (byte) 0xF0, (byte) 0x80, 0x68, 0, 0,
                (byte) (id >> 8), (byte) (id & 0xFF), 0x70, (byte) (0x80 | n >> 8), (byte) n});
        body.writeTo(f);
        write(client, f.toByteArray());
    }

    /** The next PDU the program sent on a played channel, waited for up to 20 s. */
    byte[] receive(String channel) throws InterruptedException {
        byte[] pdu = received.get(channel).poll(20, TimeUnit.SECONDS);
        assertNotNull(pdu, "nothing on " + channel);
        return pdu;
    }

    static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(v >> (8 * i));
        }
    }

    static int le(byte[] b, int p, int bytes) {
        int v = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            v = v << 8 | (b[p + i] & 0xFF);
        }
        return v;
    }

    private static void write(OutputStream out, byte[] f) throws IOException {
        synchronized (out) {
            out.write(f);
            out.flush();
        }
    }

    private void pump(Socket from, Socket to, boolean fromClient) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(from.getInputStream()));
            OutputStream out = to.getOutputStream();
            while (true) {
                byte[] f = frame(in);
                f = fromClient ? fromClient(f) : fromServer(f);
                if (f != null) {
                    write(out, f);
                }
            }
        } catch (IOException e) {
            close();
        }
    }

    /** A TPKT or a fast-path PDU. */
    private static byte[] frame(DataInputStream in) throws IOException {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        int head = 2;
        int length = b1;
        if (b0 == 3) {
            length = in.readUnsignedShort();
            head = 4;
        } else if ((b1 & 0x80) != 0) {
            length = (b1 & 0x7F) << 8 | in.readUnsignedByte();
            head = 3;
        }
        byte[] f = new byte[length];
        f[0] = (byte) b0;
        f[1] = (byte) b1;
        if (head == 4) {
            f[2] = (byte) (length >> 8);
            f[3] = (byte) length;
        } else if (head == 3) {
            f[2] = (byte) length;
        }
        in.readFully(f, head, length - head);
        return f;
    }

    private static boolean mcs(byte[] f, int type) {
        return f.length > 11 && f[0] == 3 && f[5] == (byte) 0xF0 && (f[7] & 0xFF) >> 2 == type;
    }

    private static int channel(byte[] f) {
        return (f[10] & 0xFF) << 8 | (f[11] & 0xFF);
    }

    private byte[] fromClient(byte[] f) throws IOException {
        if (f.length > 9 && f[5] == (byte) 0xF0 && f[7] == 0x7F && f[8] == 0x65) {
            connectInitial = f;
            for (int i = 0; i + 8 < f.length; i++) {
                int n = le(f, i + 4, 4);
                if (f[i] == 3 && f[i + 1] == (byte) 0xC0 && n < 32 && le(f, i + 2, 2) == 8 + 12 * n) {
                    channels = new String[n];
                    for (int k = 0; k < n; k++) {
                        channels[k] = new String(f, i + 8 + 12 * k, 8, StandardCharsets.US_ASCII).replace("\0", "");
                    }
                }
            }
        } else if (mcs(f, 14) && channel(f) == MESSAGE_CHANNEL) {
            // join confirm for the message channel, which xrdp does not know
            write(client, new byte[] {3, 0, 0, 15, 2, (byte) 0xF0, (byte) 0x80, 0x3E, 0, f[8], f[9], f[10], f[11], f[10], f[11]});
            return null;
        } else if (mcs(f, 25)) {
            int data = (f[13] & 0x80) != 0 ? 15 : 14;
            byte[] body = Arrays.copyOfRange(f, data, f.length);
            String name = names.get(channel(f));
            if (name != null && received.containsKey(name)) {
                received.get(name).add(name.equals("msg") ? body : Arrays.copyOfRange(body, 8, body.length));
                return null;
            }
            if (channel(f) == IO_CHANNEL) {
                ioPdus.add(body);
                // the first is the client info PDU
                if (ioPdus.size() == 1) {
                    for (Object[] pdu : early) {
                        send((String) pdu[0], (byte[]) pdu[1]);
                    }
                }
            }
        }
        return f;
    }

    private byte[] fromServer(byte[] f) {
        if (f.length > 9 && f[5] == (byte) 0xF0 && f[7] == 0x7F && f[8] == 0x66) {
            for (int i = 0; i + 8 < f.length; i++) {
                if (f[i] == 3 && f[i + 1] == 0x0C && le(f, i + 4, 2) == IO_CHANNEL) {
                    for (int k = 0; k < le(f, i + 6, 2) && k < channels.length; k++) {
                        names.put(le(f, i + 8 + 2 * k, 2), channels[k]);
                        ids.put(channels[k], le(f, i + 8 + 2 * k, 2));
                    }
                }
            }
            return find(connectInitial, (byte) 6, (byte) 0xC0, (byte) 8, (byte) 0) >= 0 ? withMessageChannel(f) : f;
        }
        if (mcs(f, 26) && received.containsKey(names.getOrDefault(channel(f), ""))) {
            return null;
        }
        return f;
    }

    /**
     * The connect response with the server's message channel data block added at its end, which
     * is the end of every structure that holds it.
     */
    private static byte[] withMessageChannel(byte[] f) {
        byte[] block = {4, 0x0C, 6, 0, (byte) MESSAGE_CHANNEL, (byte) (MESSAGE_CHANNEL >> 8)};
        byte[] g = Arrays.copyOf(f, f.length + block.length);
        System.arraycopy(block, 0, g, f.length, block.length);
        int by = block.length;
        int tpkt = ((g[2] & 0xFF) << 8 | (g[3] & 0xFF)) + by;
        g[2] = (byte) (tpkt >> 8);
        g[3] = (byte) tpkt;
        // MCS connect response: its length, then result, calledConnectId, domainParameters and the
        // user data, all BER
        int p = 9;
        growBer(g, p, by);
        p += berSize(g, p);
        for (int i = 0; i < 3; i++) {
            p += 1 + berSize(g, p + 1) + berValue(g, p + 1);
        }
        growBer(g, p + 1, by);
        // GCC: the connect PDU's length, then the user data's after "McDn", both PER
        int gcc = p + 1 + berSize(g, p + 1);
        growPer(g, gcc + 7, by);
        for (int i = gcc; i + 4 < g.length; i++) {
            if (g[i] == 'M' && g[i + 1] == 'c' && g[i + 2] == 'D' && g[i + 3] == 'n') {
                growPer(g, i + 4, by);
                break;
            }
        }
        return g;
    }

    /** Where the bytes b start in f, or -1. */
    static int find(byte[] f, byte... b) {
        for (int i = 0; i + b.length <= f.length; i++) {
            int k = 0;
            while (k < b.length && f[i + k] == b[k]) {
                k++;
            }
            if (k == b.length) {
                return i;
            }
        }
        return -1;
    }

    private static int berSize(byte[] g, int p) {
        return (g[p] & 0x80) == 0 ? 1 : 1 + (g[p] & 0x7F);
    }

    private static int berValue(byte[] g, int p) {
        if ((g[p] & 0x80) == 0) {
            return g[p];
        }
        int v = 0;
        for (int i = 1; i < berSize(g, p); i++) {
            v = v << 8 | (g[p + i] & 0xFF);
        }
        return v;
    }

    private static void growBer(byte[] g, int p, int by) {
        int v = berValue(g, p) + by;
        int n = berSize(g, p) - 1;
        assertTrue(n > 0 || v < 0x80, "BER length form");
        if (n == 0) {
            g[p] = (byte) v;
        }
        for (int i = n; i > 0; i--, v >>= 8) {
            g[p + i] = (byte) v;
        }
    }

    private static void growPer(byte[] g, int p, int by) {
        if ((g[p] & 0x80) == 0) {
            assertTrue(g[p] + by < 0x80, "PER length form");
            g[p] += by;
        } else {
            int v = ((g[p] & 0x3F) << 8 | (g[p + 1] & 0xFF)) + by;
            g[p] = (byte) (0x80 | v >> 8);
            g[p + 1] = (byte) v;
        }
    }

    @Override
    public void close() {
        try {
            listener.close();
        } catch (IOException e) {
            // closed
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }
    }
}
