/*
 * Checked exception signalling that a compressed packet could not be decoded.
 */
package app.compression;

public final class DecompressionException extends Exception
{

	public DecompressionException() { super(); }
	public DecompressionException(String message) { super(message);}
}
