package org.jboss.netty.cgi;

import com.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches CGI processes whose runner is finishing. addProcess registers a process before its
 * streams are closed; removeProcess is called after that. A process still alive once its time is
 * up (30 s after addProcess while the streams are being closed, 10 s after removeProcess) is a
 * leftover and is killed by the checker thread, which runs only while processes are watched.
 */
public final class ProcessCloseChecker implements Runnable {

	private static final long closeTimeout = 30000L;
	private static final long leftoverTimeout = 10000L;

	/** Watched processes and the time at which they are killed if still alive. */
	private static final ConcurrentHashMap<Process, Long> processes = new ConcurrentHashMap<Process, Long>();
	private static final Object lock = new Object();
	private static Thread thread = null;

	private ProcessCloseChecker() {
	}

	/**
	 * @return true when the process is now watched; false when it has already ended or is
	 *         watched through another call
	 */
	public static boolean addProcess(Process process) {
		if (process == null || !process.isAlive()) {
			return false;
		}
		if (processes.putIfAbsent(process, System.currentTimeMillis() + closeTimeout) != null) {
			return false;
		}
		startChecker();
		return true;
	}

	/**
	 * Ends the close phase of a process: an ended process is forgotten, a living one gets a
	 * short time to end by itself before it is killed.
	 */
	public static void removeProcess(Process process) {
		if (process == null) {
			return;
		}
		if (!process.isAlive()) {
			processes.remove(process);
			return;
		}
		processes.put(process, System.currentTimeMillis() + leftoverTimeout);
		startChecker();
	}

	private static void startChecker() {
		synchronized (lock) {
			if (thread == null) {
				thread = new Thread(new ProcessCloseChecker(), "CGI process close checker");
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	@Override
	public final void run() {
		while (true) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ex) {
			}
			long now = System.currentTimeMillis();
			Iterator<Map.Entry<Process, Long>> it = processes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Process, Long> entry = it.next();
				Process process = entry.getKey();
				if (!process.isAlive()) {
					it.remove();
				} else if (now >= entry.getValue()) {
					it.remove();
					Logger.log("CGI process left running, killed: " + process);
					process.destroyForcibly();
				}
			}
			synchronized (lock) {
				if (processes.isEmpty()) {
					thread = null;
					return;
				}
			}
		}
	}
}
