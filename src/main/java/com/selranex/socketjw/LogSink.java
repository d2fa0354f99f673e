package com.selranex.socketjw;

/**
 * Receives the text a detector reports, such as the name of a detected HTTP method.
 * 
 *
 */
public interface LogSink {

	void write(String text);
}
