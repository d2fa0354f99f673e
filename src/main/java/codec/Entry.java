package codec;

/**
 * One host name of the server_name extension of a TLS ClientHello.
 */
public final class Entry {

	private final String value;

	public Entry(String value) {
		this.value = value;
	}

	/**
	 * @return the server name as sent by the client
	 */
	public String getValue() {
		return value;
	}
}
