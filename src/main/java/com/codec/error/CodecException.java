package com.codec.error;

/**
 * Thrown when codec data cannot be read, for example when a stream ends inside a format entry.
 */
public class CodecException extends Exception {
	private static final long serialVersionUID = 1L;

	public CodecException(String message) {
		super(message);
	}

	public CodecException(String message, Throwable cause) {
		super(message, cause);
	}
}
