package app.imaging;

import com.Clock;

/**
 * Browser input turned into RDP input events, with the pauses the session options ask for before
 * mouse and key releases, and the modifier and click state the tile streamer reads.
 */
public abstract class TimedInputHandler {
	public static final int PTRFLAGS_WHEEL = 0x0200;
	public static final int PTRFLAGS_WHEEL_NEGATIVE = 0x0100;
	public static final int PTRFLAGS_MOVE = 0x0800;
	public static final int PTRFLAGS_DOWN = 0x8000;
	public static final int PTRFLAGS_BUTTON1 = 0x1000;
	public static final int PTRFLAGS_BUTTON2 = 0x2000;
	public static final int PTRFLAGS_BUTTON3 = 0x4000;
	public static final int KBDFLAGS_EXTENDED = 0x0100;
	public static final int KBDFLAGS_DOWN = 0x4000;
	public static final int KBDFLAGS_RELEASE = 0x8000;

	public final Clock clock = Clock.create();
	/** Time of the last left click, for the edit-click hint of text cursors. */
	public volatile long lastClickTime = 0L;
	public volatile int clickEditSent = 0;
	/** 1 while the user is giving input, 0 when idle. */
	public volatile int activeInput = 0;
	public volatile boolean shiftDown = false;
	public volatile boolean ctrlDown = false;
	public volatile boolean altDown = false;

	protected final ClientSession session;

	protected TimedInputHandler(ClientSession session) {
		this.session = session;
	}

	/** Sends one input event; implemented by the connection side. */
	protected abstract void send(int messageType, int flags, int param1, int param2);

	private static void pause(int millis) {
		if (millis <= 0) {
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public final void mouseMove(int x, int y) {
		this.activeInput = 1;
		send(RdpSession3.INPUT_EVENT_MOUSE, PTRFLAGS_MOVE, x, y);
	}

	/** button 0 = left, 1 = middle, 2 = right (browser numbering). */
	public final void mouseButton(int button, boolean down, int x, int y) {
		this.activeInput = 1;
		int flag = button == 2 ? PTRFLAGS_BUTTON2 : button == 1 ? PTRFLAGS_BUTTON3 : PTRFLAGS_BUTTON1;
		if (down) {
			pause(this.session.waitBeforeMouseDown);
			if (button == 0) {
				this.lastClickTime = this.clock.nowMillisSynced();
			}
			send(RdpSession3.INPUT_EVENT_MOUSE, flag | PTRFLAGS_DOWN, x, y);
		} else {
			pause(this.session.waitBeforeMouseUp);
			send(RdpSession3.INPUT_EVENT_MOUSE, flag, x, y);
		}
	}

	/** Wheel rotation in units of 120 per notch; positive is away from the user. */
	public final void mouseWheel(int delta, int x, int y) {
		this.activeInput = 1;
		int rotation = Math.max(-255, Math.min(255, delta));
		int flags = PTRFLAGS_WHEEL | (rotation & 0x1FF);
		send(RdpSession3.INPUT_EVENT_MOUSE, flags, x, y);
	}

	public final void key(int scancode, boolean down, boolean extended) {
		this.activeInput = 1;
		switch (scancode) {
		case 0x2A:
		case 0x36:
			this.shiftDown = down;
			break;
		case 0x1D:
			this.ctrlDown = down;
			break;
		case 0x38:
			this.altDown = down;
			break;
		default:
			break;
		}
		int flags = (down ? 0 : KBDFLAGS_RELEASE) | (extended ? KBDFLAGS_EXTENDED : 0);
		if (!down) {
			pause(this.session.waitBeforeCharUp);
		}
		send(RdpSession3.INPUT_EVENT_SCANCODE, flags, scancode & 0xFF, 0);
	}

	public final void unicode(int ch, boolean down) {
		this.activeInput = 1;
		if (!down) {
			pause(this.session.waitBeforeCharUp);
		}
		send(RdpSession3.INPUT_EVENT_UNICODE, down ? 0 : KBDFLAGS_RELEASE, ch & 0xFFFF, 0);
	}

	/** Types a text: with a keyboard layout the key sequences, otherwise Unicode events. */
	public final void type(String text, KeyboardLayout layout) {
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int[][] actions = layout == null || this.session.unicodeEnabled ? null
					: layout.getKeyActions(Integer.toString(ch));
			if (actions != null && actions[0] != null) {
				for (int a : actions[0]) {
					key(Math.abs(a), a > 0, false);
				}
			} else {
				unicode(ch, true);
				unicode(ch, false);
			}
		}
	}

	/** Sets the lock keys of the server. */
	public final void syncLocks(boolean numLock, boolean capsLock, boolean scrollLock) {
		int flags = (scrollLock ? 1 : 0) | (numLock ? 2 : 0) | (capsLock ? 4 : 0);
		send(RdpSession3.INPUT_EVENT_SYNC, 0, flags, 0);
	}

	/** Marks the user idle. */
	public final void idle() {
		this.activeInput = 0;
	}

	/**
	 * A named key event: "name" presses and releases the key, ":.:name" releases a held key
	 * (used to free modifiers that stayed down during a page refresh).
	 */
	public final void sendKey(String key) {
		boolean releaseOnly = key.startsWith(":.:");
		String name = key.substring(key.lastIndexOf(':') + 1);
		int code = scanCode(name);
		if (code == 0) {
			return;
		}
		boolean extended = (code & 0x100) != 0;
		if (!releaseOnly) {
			key(code & 0xFF, true, extended);
		}
		key(code & 0xFF, false, extended);
	}

	/** Scan code of a key name, with 0x100 for extended keys; 0 for an unknown name. */
	public static int scanCode(String name) {
		String n = name.toLowerCase();
		switch (n) {
		case "shift":
			return 0x2A;
		case "ctrl":
		case "control":
			return 0x1D;
		case "alt":
			return 0x38;
		case "altgr":
			return 0x138;
		case "enter":
			return 0x1C;
		case "esc":
		case "escape":
			return 0x01;
		case "tab":
			return 0x0F;
		case "backspace":
			return 0x0E;
		case "space":
			return 0x39;
		case "capslock":
			return 0x3A;
		case "numlock":
			return 0x45;
		case "scrolllock":
			return 0x46;
		case "delete":
			return 0x153;
		case "insert":
			return 0x152;
		case "home":
			return 0x147;
		case "end":
			return 0x14F;
		case "pageup":
			return 0x149;
		case "pagedown":
			return 0x151;
		case "up":
			return 0x148;
		case "down":
			return 0x150;
		case "left":
			return 0x14B;
		case "right":
			return 0x14D;
		case "win":
		case "meta":
			return 0x15B;
		case "menu":
			return 0x15D;
		case "f11":
			return 0x57;
		case "f12":
			return 0x58;
		default:
			if (n.length() >= 2 && n.charAt(0) == 'f') {
				try {
					int f = Integer.parseInt(n.substring(1));
					if (f >= 1 && f <= 10) {
						return 0x3A + f;
					}
				} catch (NumberFormatException ex) {
				}
			}
			return 0;
		}
	}
}
