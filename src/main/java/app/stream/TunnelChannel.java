package app.stream;

import com.Logger;

import app.imaging.ByteCursor;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;

/**
 * A device redirection channel without devices. Windows servers send audio output only to clients
 * that also joined "rdpdr", so this channel answers the rdpdr core handshake (announce, client
 * name, capabilities) and announces an empty device list.
 */
public final class TunnelChannel extends Channel2 {
	private static final int RDPDR_CTYP_CORE = 0x4472;
	private static final int PAKID_CORE_SERVER_ANNOUNCE = 0x496E;
	private static final int PAKID_CORE_CLIENTID_CONFIRM = 0x4343;
	private static final int PAKID_CORE_CLIENT_NAME = 0x434E;
	private static final int PAKID_CORE_DEVICELIST_ANNOUNCE = 0x4441;
	private static final int PAKID_CORE_SERVER_CAPABILITY = 0x5350;
	private static final int PAKID_CORE_CLIENT_CAPABILITY = 0x4350;

	private final String name;
	private final int options;
	private int versionMinor = 0x000C;

	public TunnelChannel(String name, int options, ClientSession session) {
		super(session);
		this.name = name;
		this.options = options;
	}

	@Override
	public final String getKey() {
		return this.name;
	}

	@Override
	public final int getType() {
		return this.options;
	}

	@Override
	public final void reset() {
		reset2();
	}

	@Override
	public final void dispose() {
		dispose2();
		this.buffer = null;
	}

	@Override
	public final void emit(ByteCursor data) {
		if (data.getSize() - data.getPosition() < 4) {
			return;
		}
		int component = data.readShortLE() & 0xFFFF;
		int packetId = data.readShortLE() & 0xFFFF;
		if (component != RDPDR_CTYP_CORE) {
			return;
		}
		try {
			switch (packetId) {
			case PAKID_CORE_SERVER_ANNOUNCE: {
				data.readShortLE();
				int minor = data.readShortLE() & 0xFFFF;
				int clientId = data.readIntLE();
				if (minor < this.versionMinor) {
					this.versionMinor = minor;
				}
				HeapByteBuffer reply = new HeapByteBuffer(12);
				reply.writeShortLE(RDPDR_CTYP_CORE);
				reply.writeShortLE(PAKID_CORE_CLIENTID_CONFIRM);
				reply.writeShortLE(1);
				reply.writeShortLE(this.versionMinor);
				reply.writeIntLE(clientId);
				reply.markCurrent();
				sendPacket(reply);

				String computer = "";
				ClientSession s = this.session;
				if (s != null && s.options.clientName != null) {
					computer = s.options.clientName;
				}
				if (computer.length() == 0) {
					computer = "webclient";
				}
				int nameLength = (computer.length() + 1) * 2;
				HeapByteBuffer nameRequest = new HeapByteBuffer(16 + nameLength);
				nameRequest.writeShortLE(RDPDR_CTYP_CORE);
				nameRequest.writeShortLE(PAKID_CORE_CLIENT_NAME);
				nameRequest.writeIntLE(1);
				nameRequest.writeIntLE(0);
				nameRequest.writeIntLE(nameLength);
				nameRequest.writeWideStringZ(computer, computer.length() * 2);
				nameRequest.markCurrent();
				sendPacket(nameRequest);
				break;
			}
			case PAKID_CORE_SERVER_CAPABILITY: {
				HeapByteBuffer caps = new HeapByteBuffer(8 + 44);
				caps.writeShortLE(RDPDR_CTYP_CORE);
				caps.writeShortLE(PAKID_CORE_CLIENT_CAPABILITY);
				caps.writeShortLE(1);
				caps.writeShortLE(0);
				caps.writeShortLE(1); // CAP_GENERAL_TYPE
				caps.writeShortLE(44);
				caps.writeIntLE(2); // GENERAL_CAPABILITY_VERSION_02
				caps.writeIntLE(0); // osType
				caps.writeIntLE(0); // osVersion
				caps.writeShortLE(1); // protocolMajorVersion
				caps.writeShortLE(this.versionMinor);
				caps.writeIntLE(0x0000FFFF); // ioCode1
				caps.writeIntLE(0); // ioCode2
				caps.writeIntLE(3); // extendedPDU: device remove, display name
				caps.writeIntLE(0); // extraFlags1
				caps.writeIntLE(0); // extraFlags2
				caps.writeIntLE(0); // SpecialTypeDeviceCap
				caps.markCurrent();
				sendPacket(caps);
				break;
			}
			case PAKID_CORE_CLIENTID_CONFIRM: {
				HeapByteBuffer list = new HeapByteBuffer(8);
				list.writeShortLE(RDPDR_CTYP_CORE);
				list.writeShortLE(PAKID_CORE_DEVICELIST_ANNOUNCE);
				list.writeIntLE(0);
				list.markCurrent();
				sendPacket(list);
				break;
			}
			default:
				break;
			}
		} catch (Exception ex) {
			ClientSession s = this.session;
			Logger.log("Tunnel channel " + this.name + ": " + ex.getMessage(), s == null ? null : s.logSink);
		}
	}
}
