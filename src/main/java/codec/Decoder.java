package codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server names (SNI) from the first bytes of a TLS connection, a ClientHello in a TLS
 * handshake record. Only the host names (name type 0) are kept, in the order the client sent
 * them; an SSLv2 hello, a hello without the extension or a hello cut short gives an empty list.
 */
public final class Decoder {

	private final List<Entry> items = new ArrayList<Entry>();

	public Decoder() {
	}

	/**
	 * @param data the bytes received on the connection, starting with the TLS record header
	 * @return the decoder holding the server names found
	 */
	public static Decoder parse(byte[] data) {
		Decoder decoder = new Decoder();
		if (data == null) {
			return decoder;
		}
		int limit = data.length;
		// record header: type 22 (handshake), version, length
		if (limit < 5 || (data[0] & 0xFF) != 22) {
			return decoder;
		}
		int recordEnd = 5 + readShort(data, 3);
		if (recordEnd < limit) {
			limit = recordEnd;
		}
		int p = 5;
		// handshake header: type 1 (ClientHello) and a 3 byte length
		if (p + 4 > limit || (data[p] & 0xFF) != 1) {
			return decoder;
		}
		int helloEnd = p + 4 + (((data[p + 1] & 0xFF) << 16) | readShort(data, p + 2));
		if (helloEnd < limit) {
			limit = helloEnd;
		}
		// client version and random
		p += 4 + 2 + 32;
		// session id
		if (p + 1 > limit) {
			return decoder;
		}
		p += 1 + (data[p] & 0xFF);
		// cipher suites
		if (p + 2 > limit) {
			return decoder;
		}
		p += 2 + readShort(data, p);
		// compression methods
		if (p + 1 > limit) {
			return decoder;
		}
		p += 1 + (data[p] & 0xFF);
		// extensions
		if (p + 2 > limit) {
			return decoder;
		}
		int extensionsEnd = p + 2 + readShort(data, p);
		if (extensionsEnd < limit) {
			limit = extensionsEnd;
		}
		p += 2;
		while (p + 4 <= limit) {
			int type = readShort(data, p);
			int length = readShort(data, p + 2);
			p += 4;
			if (type == 0) {
				decoder.readServerNames(data, p, Math.min(p + length, limit));
				break;
			}
			p += length;
		}
		return decoder;
	}

	/**
	 * Reads the server_name list: a 2 byte list length, then per entry the name type, a 2 byte
	 * length and the name.
	 */
	private void readServerNames(byte[] data, int p, int limit) {
		if (p + 2 > limit) {
			return;
		}
		int listEnd = p + 2 + readShort(data, p);
		if (listEnd < limit) {
			limit = listEnd;
		}
		p += 2;
		while (p + 3 <= limit) {
			int type = data[p] & 0xFF;
			int length = readShort(data, p + 1);
			p += 3;
			if (p + length > limit) {
				break;
			}
			if (type == 0) {
				items.add(new Entry(new String(data, p, length, StandardCharsets.US_ASCII)));
			}
			p += length;
		}
	}

	private static int readShort(byte[] data, int p) {
		return ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
	}

	/**
	 * @return the host names the client asked for, empty when none
	 */
	public List<Entry> getItems() {
		return items;
	}
}
