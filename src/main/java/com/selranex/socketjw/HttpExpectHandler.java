package com.selranex.socketjw;

/**
 * The "httperror" handler of an HTTP connection: request framing with the "Expect:
 * 100-continue" answers and the header and body timeouts of RequestFramingHandler, in front of
 * the HTTP relay or the HTTP codec.
 */
public final class HttpExpectHandler extends RequestFramingHandler {

	public HttpExpectHandler() {
		super();
	}

	public HttpExpectHandler(byte none) {
		super(none);
	}
}
