package org.java8;

import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Names the server in the client's TLS hello (SNI). Loaded by name, so that the callers also run
 * on a Java without javax.net.ssl.SNIHostName.
 */
public class SNISSLEngine {

	public static void mainDirect(SSLEngine engine, String name) {
		SSLParameters params = engine.getSSLParameters();
		params.setServerNames(Collections.singletonList(new SNIHostName(name)));
		engine.setSSLParameters(params);
	}

	public static void mainDirectSocket(SSLSocket socket, String name) {
		SSLParameters params = socket.getSSLParameters();
		params.setServerNames(Collections.singletonList(new SNIHostName(name)));
		socket.setSSLParameters(params);
	}
}
