/*
 * Runs the display-control dynamic channel for a ClientSession. The server's caps message (type 5)
 * sets the monitor and size maxima and, when the session allows it, turns on dynamic resizing and
 * records the server in a shared host list. sendMonitorLayout builds a layout packet (type 2) from
 * MonitorLayout entries. It either sends the packet at once or, when postponing is on and the
 * session is busy with multifragment or file-system work, keeps it in pendingPacket until
 * flushPending sends it. Both send paths hold lock and set the manager's activeCount and the
 * session's monitorChangeTime around the send.
 */
package rdp.dynamicchannel.display;

import com.Logger;

import com.selranex.socketjw.ProxyServer;

import app.imaging.ByteCursor;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;
import rdp.dynamicchannel.DynamicChannel;
import rdp.dynamicchannel.DynamicChannelManager;
import app.file.sync.RdpdrChannel;

public final class DisplayChannel extends DynamicChannel {
	/**
	 * One 800x600 monitor at scale 100, which the MonitorLayout constructor stores as scale 0.
	 */
	public static MonitorLayout[] defaultMonitors = new MonitorLayout[] {
			new MonitorLayout(1, 0, 0, 800, 600, 0, 0, 0, 100, 100) };

	/**
	 * Guards pendingPacket and the send sequences in sendMonitorLayout and flushPending.
	 */
	private Object lock = new Object();

	/**
	 * Cap on monitors per layout packet; replaced by the server's caps value.
	 */
	private int maxMonitors = 16;
	private int maxWidth = 8192, maxHeight = 8192;
	/**
	 * Latest postponed layout packet; a newer postponed packet replaces it.
	 */
	private HeapByteBuffer pendingPacket = null;

	public DisplayChannel() {
		channelName = "Microsoft::Windows::RDS::DisplayControl";
	}

	/**
	 * Each message starts with two little-endian ints, type and length; the length is read but not
	 * used. Exceptions are logged rather than passed back to the manager.
	 */
	@Override
	public final void onData(ByteCursor v) {
		try {
			int i = 0;
			int j = 0;
			i = v.getSize();
			if (v.getMark() > 0) {
				i = v.getMark();
			}
			j = i - v.getPosition();
			// We need at least 8 bytes of data
			final int headersize = 8;
			if (j < headersize) {
				Logger.log("Display Channel: not enough remaining data " + headersize,
						manager == null || manager.session == null ? null : manager.session.scriptRunner);
				return;
			}
			j = v.readIntLE();
			v.readIntLE();
			switch (j) {
				case 0x00000005:
					// The server sent its display control caps
					handleMonitorLayout(v);
					break;
				default:
					Logger.log("Type not recognized! " + j,
							manager == null || manager.session == null ? null : manager.session.scriptRunner);
					break;
			}
		} catch (Exception exception) {
			Logger.log("Error in display channel: " + exception.getMessage(),
					manager == null || manager.session == null ? null : manager.session.scriptRunner);
		}
	}

	/**
	 * The three caps ints are stored even when a later check returns early. Resizing is turned on
	 * only with a positive monitor count, a session with a script runner, and
	 * displayChannelEnabled set.
	 */
	private void handleMonitorLayout(ByteCursor v) {
		int i = 0;
		int j = 0;
		j = v.getSize();
		if (v.getMark() > 0) {
			j = v.getMark();
		}
		i = j - v.getPosition();
		// We need at least 12 bytes of data
		final int headersize = 12;
		if (i < headersize) {
			Logger.log("Display Channel: not enought remaining data " + headersize,
					manager == null || manager.session == null ? null : manager.session.scriptRunner);
			return;
		}
		// Read caps data
		this.maxMonitors = v.readIntLE();
		this.maxWidth = v.readIntLE();
		this.maxHeight = v.readIntLE();
		// Dynamic resizing is only enabled when the server supports at least one monitor
		if (maxMonitors <= 0) {
			return;
		}
		if (manager == null || manager.session == null) {
			return;
		}
		ClientSession cs = manager.session;
		if (cs.scriptRunner == null) {
			return;
		}

		if (!cs.displayChannelEnabled) {
			return;
		}
		cs.displayChannel = this;
		cs.dynamicResize = true;
		cs.dynDimPending = true;
		cs.scriptRunner.execute("W.dynDim(true, true);", false);

		synchronized (cs.dynDimLock) {
			cs.displayChannel = this;
			cs.dynamicResize = true;
		}
		// The host is stored with a ';' terminator and checked again inside the lock, so two
		// sessions adding the same server at once add it only once.
		if (cs.options.server != null && (ClientSession.dynDimHosts.indexOf(cs.options.server + ";") < 0)) {
			synchronized (ClientSession.dynDimHostsLock) {
				if (ClientSession.dynDimHosts.indexOf(cs.options.server + ";") < 0) {
					ClientSession.dynDimHosts += cs.options.server + ";";
				}
			}
		}
	}

	/**
	 * Sends and clears the postponed packet, with activeCount set to l during the send.
	 * monitorChangePending is cleared whenever manager and session exist, even with nothing
	 * pending. A failed send only resets monitorChangeTime to 0, and the exception is not passed
	 * on.
	 */
	public final void flushPending(int l) {
		DynamicChannelManager dcm = null;
		ClientSession cs = null;
		synchronized (lock) {
			HeapByteBuffer b = pendingPacket;
			pendingPacket = null;
			if ((dcm = this.manager) == null) {
				return;
			}
			if ((cs = dcm.session) == null) {
				return;
			}
			cs.monitorChangePending = false;
			if (b == null) {
				return;
			}
			dcm.activeCount = l;
			cs.monitorChangeTime = System.nanoTime();
			try {
				sendToManager(b.getSize(), b);
			} catch (Exception exception) {
				cs.monitorChangeTime = 0;
			}
			dcm.activeCount = 0;
			Logger.log("Postponed pending monitor change written: " + l, cs.scriptRunner);
		}
	}

	/**
	 * ml must hold at least monitorCount entries after the cap at maxMonitors, and those entries
	 * are changed in place. The packet length is 16 plus 40 per monitor, e.g. 96 bytes for two
	 * monitors.
	 */
	public final void sendMonitorLayout(int monitorCount, MonitorLayout[] ml, ClientSession cs) {
		if (!open) {
			return;
		}
		DynamicChannelManager dcm = null;
		if (monitorCount > maxMonitors) {
			monitorCount = maxMonitors;
		}
		final int l = 16 + monitorCount * 40;
		HeapByteBuffer b = new HeapByteBuffer(l);

		// Display control request PDU
		b.writeIntLE(2);
		b.writeIntLE(l);
		b.writeIntLE(40);
		b.writeIntLE(monitorCount);
		for (int i = 0; i < monitorCount; ++i) {
			// Width is made even and then held to 200..8192, so 1365 becomes 1364, and 151 becomes
			// 150 and then 200. Height is only held to the range.
			ml[i].width = ml[i].width - ml[i].width % 2;
			if (ml[i].width < 200) {
				ml[i].width = 200;
			}
			if (ml[i].width > 8192) {
				ml[i].width = 8192;
			}
			if (ml[i].width % 2 != 0) {
				--ml[i].width;
			}
			if (ml[i].height < 200) {
				ml[i].height = 200;
			}
			if (ml[i].height > 8192) {
				ml[i].height = 8192;
			}
			b.writeIntLE(ml[i].active);
			b.writeIntLE(ml[i].originX);
			b.writeIntLE(ml[i].originY);
			b.writeIntLE(ml[i].width);
			b.writeIntLE(ml[i].height);
			b.writeIntLE(ml[i].physicalWidth);
			b.writeIntLE(ml[i].physicalHeight);
			b.writeIntLE(ml[i].orientation);
			b.writeIntLE(ml[i].scaleFactor);
			b.writeIntLE(ml[i].desktopScaleFactor);
		}
		b.markCurrent();
		synchronized (lock) {
			dcm = this.manager;
			// Sends at once when postponing is off or the session has no display channel
			// registered. cs comes from the manager here, so the argument is used only when the
			// manager is null.
			if (!ProxyServer.postponeMonitorChanges || (dcm == null) || (cs = dcm.session) == null
					|| cs.displayChannel == null) {
				// Cannot postpone
				pendingPacket = null;
				if (dcm != null) {
					// activeCount is 1 only while the send runs; a failed send resets it and
					// monitorChangeTime before the exception is rethrown.
					dcm.activeCount = 1;
				}
				if (cs != null) {
					cs.monitorChangeTime = System.nanoTime();
				}
				try {
					sendToManager(l, b);
				} catch (Exception exception) {

					if (dcm != null) {
						dcm.activeCount = 0;
					}
					if (cs != null) {
						cs.monitorChangeTime = 0;
					}
					throw exception;
				}
				if (dcm != null) {
					dcm.activeCount = 0;
				}
				return;
			}
			RdpdrChannel rc = null;
			// A held packet waits for flushPending, and monitorChangePending marks the session as
			// having one.
			if (cs.isMultifragmentBusy()) {
				// Must wait for multifragments
				pendingPacket = b;
				cs.monitorChangePending = true;
				Logger.log("Pending monitor change postponed due multifragments", cs.scriptRunner);
				return;
			} else // Postpone this one too if some FS request is scheduled
				if ((cs.pendingRequests != null) && !cs.pendingRequests.isEmpty()
						&& ((cs.rdpdrState != null) && ((rc = cs.rdpdrState.rdpdr) != null) && (!rc.confirmed || rc.busy))) {
					pendingPacket = b;
					cs.monitorChangePending = true;
					Logger.log("Pending monitor change postponed - confirm packet sent: " + rc.confirmed + ":" + rc.busy,
							cs.scriptRunner);
					return;
			}
			// Send now
			pendingPacket = null;
			if (dcm != null) {
				dcm.activeCount = 1;
			}
			if (cs != null) {
				cs.monitorChangeTime = System.nanoTime();
			}
			try {
				sendToManager(l, b);
			} catch (Exception exception) {
				if (dcm != null) {
					dcm.activeCount = 0;
				}
				if (cs != null) {
					cs.monitorChangeTime = 0;
				}
				throw exception;
			}
			if (dcm != null) {
				dcm.activeCount = 0;
			}
		}
	}

	/**
	 * Runs a session action for the channel's session. Action 3 ends the session; rdpdr uses it
	 * once the last print handle of a session that closes when printed is closed.
	 */
	public final void sendAction(int action) {
		// Any other action value, or a session without an owner, does nothing.
		DynamicChannelManager dcm = this.manager;
		ClientSession cs;
		if (dcm == null || (cs = dcm.session) == null) {
			return;
		}
		if (action == 3 && cs.owner != null) {
			Logger.log("Session closed after printing", cs.scriptRunner);
			cs.owner.exitWithReason("Closed after printing");
		}
	}

	/**
	 * attach calls this after the manager is set; it marks the session's dynamic-resize state as 1
	 * under dynDimLock.
	 */
	@Override
	public final void onOpen() {
		if (manager == null) {
			return;
		}
		ClientSession cs = manager.session;
		if (cs == null) {
			return;
		}
		try {
			synchronized (cs.dynDimLock) {
				cs.dynDimState = 1;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * close calls this before it clears manager, so the session is still reachable. Any exception
	 * is swallowed so that close can finish its cleanup.
	 */
	@Override
	public final void onClosed(boolean caused_by_peer) {
		if (manager == null) {
			return;
		}
		ClientSession cs = manager.session;
		if (cs == null) {
			return;
		}
		try {
			synchronized (cs.dynDimLock) {
				cs.dynDimState = 0;
				cs.dynamicResize = false;
			}
			if (cs.scriptRunner != null) {
				cs.scriptRunner.execute("W.dynDimOnclose();", false);
			}
			cs.updateDisplayState(caused_by_peer);
		} catch (Exception exception) {
		}
	}
}
