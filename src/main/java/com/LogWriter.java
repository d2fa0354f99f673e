/*
 * Runs one background writer that drains a shared queue into web_log.txt in the app directory,
 * moving any earlier file to weblog_old.txt on start and again on exit. Producers call enqueue,
 * which adds an item and, if the writer is idle, wakes it through lock. LogEntry items are handed
 * to ChannelUtil.writeLog instead of the file. shutdown sets stopped and wakes the writer so run
 * closes the file and exits.
 */
package com;

import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.ProxyServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

final class LogWriter implements Runnable {

    /**
     * Holds either LogEntry objects or Object arrays of message, Date and an optional session id.
     */
    ConcurrentLinkedQueue<Object> queue = new ConcurrentLinkedQueue<>();
    /**
     * True only while run waits on lock with an empty queue; enqueue checks it to decide whether a
     * notify is needed.
     */
    volatile boolean idle = false;
    volatile boolean stopped = false;
    Object lock = new Object();

    LogWriter() {
    }

    @Override
    public final void run() {
        byte[] bd = {13, 10};
        RandomAccessFile raf = null;
        String lastdate = null;
        File f = new File(ProxyServer.getAppDirectory() + "web_log.txt");
        File f2 = new File(ProxyServer.getAppDirectory() + "weblog_old.txt");
        if (f.exists()) {
            try {
                if (f2.exists()) {
                    f2.delete();
                }
                f.renameTo(f2);
            } catch (Exception ex) {
            }
        }

        try {
            raf = new RandomAccessFile(f, "rw");
        } catch (Exception ex2) {
            return;
        }

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String lastact = "";
        Object o;
        while (true) {
            if (queue.isEmpty()) {
                // The emptiness check is repeated under lock so an item added between the first
                // check and taking the lock is not slept on; each wait is capped at 2 seconds.
                synchronized (lock) {
                    if (queue.isEmpty()) {
                        if (!stopped) {
                            idle = true;
                            try {
                                lock.wait(2000);
                            } catch (Exception e) {
                            }
                        } else if (queue.isEmpty()) {
                            break;
                        }
                        idle = false;
                        continue;
                    }
                    idle = false;
                }
            }
            if ((o = queue.poll()) instanceof LogEntry) {
                LogEntry lge = (LogEntry) o;
                String lt = lge.message;
                lge.message = null;
                ChannelUtil.writeLog(lt, lge.code);
                continue;
            } else if (!(o instanceof Object[])) {
                continue;
            }

            String act;
            Object[] oa = (Object[]) o;
            act = (String) oa[0];

            // Two-element arrays carry no session, so lastact is reset and the next session line
            // shows its id header again.
            if (oa.length < 3) {
                if (lastact.length() > 0) {
                    lastact = "";
                }
            } else {
                // Session lines are indented by one space and preceded by the session id whenever
                // it differs from the previous one, with a leading CRLF kept at the very front.
                // Example: message hello for session A after another session becomes A, CRLF, then
                // a space and hello.
                String hrd = (String) oa[2];
                if (act.startsWith("\r\n")) {
                    act = "\r\n " + act.substring(2);
                } else {
                    act = " " + act;
                }
                if (!lastact.equals(hrd)) {
                    lastact = hrd;
                    if (act.startsWith("\r\n")) {
                        act = "\r\n" + lastact + act;
                    } else {
                        act = lastact + "\r\n" + act;
                    }
                }
            }
            // A timestamp line is prepended only when the formatted second differs from the last
            // written one, so lines within the same second share one header.
            String ci = df.format((Date) oa[1]);
            if (!ci.equals(lastdate)) {
                lastdate = ci;
                if (act.startsWith("\r\n")) {
                    act = "\r\n" + lastdate + act;
                } else {
                    act = lastdate + "\r\n" + act;
                }
            }
            byte[] b;
            try {
                // Text is stored as windows-1252; if that charset is unavailable the item is
                // skipped.
                b = act.getBytes("windows-1252");
            } catch (Exception e) {
                continue;
            }

            if (ProxyServer.logToConsole && !stopped) {
                System.out.println(act);
            }
            long tpos;
            try {
                tpos = f.exists() ? raf.length() : 0;
            } catch (Exception ex4) {
                tpos = 0;
            }
            // maxLogSize 0 means no limit. A negative value stops writing once the file exceeds
            // its magnitude and drops further items, for example -1000 with a 1200-byte file; a
            // positive value deletes the file and starts a new empty one.
            if (tpos > Math.abs(ProxyServer.maxLogSize) && ProxyServer.maxLogSize != 0) {
                if (ProxyServer.maxLogSize < 0) {
                    if (stopped) {
                        break;
                    }
                    continue;
                }
                if (f.exists()) {
                    try {
                        raf.close();
                    } catch (Exception e) {
                    }
                    try {
                        f.delete();
                    } catch (Exception ex3) {
                    }
                    try {
                        raf = new RandomAccessFile(f, "rw");
                    } catch (Exception ex2) {
                        break;
                    }
                }
                try {
                    tpos = f.exists() ? raf.length() : 0;
                } catch (Exception ex4) {
                    tpos = 0;
                }

            }

            // Writes at the current file length so each item is appended, followed by CRLF; a
            // write failure closes the file and ends the writer.
            try {
                raf.seek(tpos);
                raf.write(b, 0, b.length);
                raf.write(bd, 0, 2);
            } catch (Exception e) {
                try {
                    raf.close();
                    break;
                } catch (Exception ex3) {
                    break;
                }
            }
            // Once stopped, the loop ends after the current item, leaving anything still queued
            // unwritten.
            if (stopped) {
                break;
            }
        }

        try {
            raf.close();
        } catch (Exception ex) {
        }

        if (f.exists()) {
            try {
                if (f2.exists()) {
                    f2.delete();
                }
                f.renameTo(f2);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Queues a timestamped message without a session id; when more than 150 items are pending, the
     * whole queue is cleared, this message included.
     */
    void enqueue(String message) {
        try {
            queue.add(new Object[]{message, new Date()});
        } catch (Exception e) {
        }
        if (!idle) {
            // writer is not waiting: drop the backlog once it grows too large
            try {
                if (!queue.isEmpty() && queue.size() > 150) {
                    queue.clear();
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        // idle is rechecked under lock and cleared before notifyAll, so a waiting writer is woken
        // once.
        synchronized (lock) {
            if (idle) {
                idle = false;
                try {
                    lock.notifyAll();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same as the plain variant but adds the session id, or UNIQUE-UNKNOWN when session is null,
     * so the writer groups lines under that id.
     */
    void enqueue(String message, ClientSession session) {
        String id;
        if (session == null) {
            id = "UNIQUE-UNKNOWN";
        } else {
            id = session.getUniqueId();
        }
        try {
            queue.add(new Object[]{message, new Date(), id});
        } catch (Exception e) {
        }
        if (!idle) {
            try {
                if (!queue.isEmpty() && queue.size() > 150) {
                    queue.clear();
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        synchronized (lock) {
            if (idle) {
                idle = false;
                try {
                    lock.notifyAll();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Queues an entry that the writer hands to ChannelUtil.writeLog, with the same overflow and
     * wake-up rules as the other variants.
     */
    void enqueue(LogEntry entry) {
        try {
            queue.add(entry);
        } catch (Exception e) {
        }
        if (!idle) {
            try {
                if (!queue.isEmpty() && queue.size() > 150) {
                    queue.clear();
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        synchronized (lock) {
            if (idle) {
                idle = false;
                try {
                    lock.notifyAll();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Turns off console echo, marks the writer stopped, drops pending items and wakes it if
     * waiting, so run closes and rotates the file.
     */
    void shutdown() {
        ProxyServer.logToConsole = false;
        stopped = true;
        if (queue != null) {
            try {
                queue.clear();
            } catch (Exception e) {
            }
        }
        if (idle) {
            synchronized (lock) {
                if (idle) {
                    idle = false;
                    try {
                        lock.notifyAll();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
