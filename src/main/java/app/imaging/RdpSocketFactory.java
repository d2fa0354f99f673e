package app.imaging;

import auth.CredentialEncoder;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class RdpSocketFactory extends RdpConnector {
	public RdpSocketFactory(ClientSession connectionState) {
		super(connectionState, false);
	}

	@Override
	protected final Socket openSocket(InetAddress ip, int port) {
		try {
			if (this.socket != null) this.disconnect();

			//connect
			Socket socket = new Socket();

			Exception ex;

			if (ProxyServer.keepAliveEnabled) {
				try {
					socket.setKeepAlive(true);
				} catch (Exception e) {
					Logger.log("Failed to set keep alive!", this.settings == null ? null : this.settings.logTarget);
				}
			}

			boolean tcpNoDelaySet = false;

			if (ProxyServer.tcpNoDelay) {
				try {
					socket.setTcpNoDelay(true);
					tcpNoDelaySet = true;
				} catch (Exception e) {
					Logger.log("Failed to set tcp delay!", this.settings == null ? null : this.settings.logTarget);
				}
			}

			boolean isLocalIPOrZero = false;

			String remoteIP;

			try {
				remoteIP = ip.getHostAddress();
				isLocalIPOrZero = ChannelUtil.matchesPrefix(remoteIP, "127.", 1);
			} catch (Exception e) {
				remoteIP = "";
			}

			if (ProxyServer.noDelayRemote) {
				boolean localIP = false;

				if (ChannelUtil.matchesPrefix(remoteIP, "10.", 1) || isLocalIPOrZero || ChannelUtil.matchesPrefix(remoteIP, "192.168.", 2) ||
						ChannelUtil.matchesPrefix(remoteIP, "169.254.", 2) || ChannelUtil.isPrivateAddress(remoteIP)) {
					localIP = true;
				} else if (ChannelUtil.matchesPrefix(remoteIP, "172.", 1)) {
					String check = remoteIP.substring(4);
					int firstDot;

					if ((firstDot = check.indexOf(".")) >= 0) {
						try {
							int num = Integer.parseInt(check.substring(0, firstDot));

							if (num > 15 && num < 32) localIP = true;
						} catch (Exception e) {
						}
					}
				}

				if (localIP && !tcpNoDelaySet && ProxyServer.noDelayRemote) { //only private and loopback ips
					try {
						socket.setTcpNoDelay(true);
					} catch (Exception e1) {
						Logger.log("Failed to set tcp delay!", this.settings == null ? null : this.settings.logTarget);
					}
				}
			}

			String localBindAddress;

			if ((localBindAddress = ProxyServer.localBindAddress).length() > 0) {
				boolean isCatchAll = false;

				//"*" binds to a random loopback address when the target is a loopback address
				if (localBindAddress.equals("*")) {
					localBindAddress = "";
					isCatchAll = true;

					if (isLocalIPOrZero) isLocalIPOrZero = ChannelUtil.isLocalAddress(remoteIP);

					if (isLocalIPOrZero) {
						int counter = 0;
						String check = "";

						if (ProxyServer.localBindMode > 0 && this.settings.useGeneratedAddress) check = this.settings.generatedAddress;

						try {
							Random random = new Random();
							int octet1;

							while (true) {
								if ((octet1 = random.nextInt(253)) >= 0) {
									int octet2;

									while ((octet2 = random.nextInt(253)) < 0) ;

									int octet3;

									while ((octet3 = random.nextInt(253)) < 0) ;

									if (octet1 == 0 && octet2 == 0 && octet3 < 10) {
										while ((octet3 = random.nextInt(253)) < 10) ;
									}

									String address = "127." + octet1 + "." + octet2 + "." + octet3;

									if (!remoteIP.equals(address) && !check.equals(address) || counter >= 10) {
										localBindAddress = address;

										break;
									}

									counter++;
								}
							}
						} catch (Throwable e) {
						}
					}
				}

				//check valid else abort
				if (isLocalIPOrZero && localBindAddress.length() > 8 || !isLocalIPOrZero && localBindAddress.length() > 0 && !isCatchAll) {
				} else {
					Logger.log("First failed to bind to local remote rdp html5: " + isLocalIPOrZero, this.settings == null ? null : this.settings.logTarget);

					localBindAddress = "";
				}
			}

			if (ProxyServer.localBindMode > 0 && this.settings.useGeneratedAddress) {
				boolean hasGeneratedAddress = false;

				String generatedAddress = this.settings.generatedAddress;

				if (generatedAddress.length() > 0) hasGeneratedAddress = true;

				int counter = 0;

				try {
					if (generatedAddress.length() <= 0 && ChannelUtil.matchesPrefix(ip.getHostAddress(), "127.", 1)) {
						Random random = new Random();
						int octet1;
						int octet2;
						int octet3;

						for (int i = 0; i < 10; i++) {
							if ((octet1 = random.nextInt(255)) >= 0)
								if ((octet2 = random.nextInt(255)) >= 0)
									if ((octet3 = random.nextInt(255)) >= 0) {
										if (octet1 != 0 || octet2 != 0 || octet3 >= 10) {
											if (octet1 != 255 || octet2 != 255 || octet3 != 255) {
												generatedAddress = "127." + octet1 + "." + octet2 + "." + octet3;

												if (!localBindAddress.equals(generatedAddress) && !remoteIP.equals(generatedAddress) || counter >= 10) {
													break;
												}

												generatedAddress = "";

												counter++;
											}
										}
									}
						}

						if (generatedAddress.length() > 8) {
							try {
								ip = InetAddress.getByName(generatedAddress);

								if (ProxyServer.localBindMode == 1) this.settings.generatedAddress = generatedAddress;
							} catch (Exception e) {
								generatedAddress = "";
							}
						}
					} else if (generatedAddress.length() > 8) {
						try {
							ip = InetAddress.getByName(generatedAddress);
						} catch (Exception e) {
							generatedAddress = "";
						}
					}
				} catch (Exception f) {
				}

				if (generatedAddress.length() > 0 && !hasGeneratedAddress) {
					try {
						if (localBindAddress.length() > 0) {
							try {
								socket.bind(new InetSocketAddress(localBindAddress, 0));
								socket.connect(new InetSocketAddress(ip, port), 3000);
							} catch (Exception e) {
								socket.bind(null);
								socket.connect(new InetSocketAddress(ip, port), 3000);

								Logger.log("Second failed to bind to local remote rdp html5: " + localBindAddress, this.settings == null ? null : this.settings.logTarget);
							}
						} else {
							socket.connect(new InetSocketAddress(ip, port), 3000);
						}
					} catch (IOException ex2) {
						ex = ex2;

						if (ChannelUtil.describe(ex2).toLowerCase().indexOf("permission denied: ") >= 0) {
							this.settings.useGeneratedAddress = false;
							this.settings.generatedAddress = "";
						}

						throw ex;
					}
				} else {
					if (localBindAddress.length() > 0) {
						try {
							socket.bind(new InetSocketAddress(localBindAddress, 0));
							socket.connect(new InetSocketAddress(ip, port), 3000);
						} catch (Exception e) {
							socket.bind(null);
							socket.connect(new InetSocketAddress(ip, port), 3000);

							Logger.log("Third failed to bind to local remote rdp html5: " + localBindAddress, this.settings == null ? null : this.settings.logTarget);
						}
					} else {
						socket.connect(new InetSocketAddress(ip, port), 3000);
					}
				}
			} else {
				if (localBindAddress.length() > 0) {
					try {
						socket.bind(new InetSocketAddress(localBindAddress, 0));
						socket.connect(new InetSocketAddress(ip, port), 3000);
					} catch (Exception e) {
						socket.bind(null);
						socket.connect(new InetSocketAddress(ip, port), 3000);

						Logger.log("Fourth failed to bind to local remote rdp html5: " + localBindAddress, this.settings == null ? null : this.settings.logTarget);
					}
				} else {
					socket.connect(new InetSocketAddress(ip, port), 3000);
				}
			}

			try {
				Logger.log("Socket: " + socket.getLocalSocketAddress().toString() + " > " + socket.getRemoteSocketAddress().toString() + " > " +
						"buffer_size_receive: " + socket.getReceiveBufferSize() + " buffer_size_send: " + socket.getSendBufferSize() + (socket.getTcpNoDelay() ? " > tcp_no_delay: true" : ""), this.settings == null ? null : this.settings.logTarget);
			} catch (Exception e) {
			}

			return socket;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	protected final Socket startTls(Socket socket) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		try {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			SecureRandom secureRandom;

			try {
				secureRandom = SecureRandom.getInstance("SHA1PRNG");
			} catch (Exception e) {
				secureRandom = new SecureRandom();
			}

			sslContext.init(null, new TrustManager[]{new TrustAllManager()}, secureRandom);

			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);

			sslSocket.setUseClientMode(true);

			ClientSession localSettings = this.settings;

			//sni engine
			if (ProxyServer.sniEnabled && ProxyServer.javaVersionNumber > 1.7) {
				String ident;
				if (localSettings == null || localSettings.ident == null || localSettings.ident.length() <= 0) {
					ident = socket.getInetAddress().getHostAddress();
				} else {
					ident = localSettings.ident;
				}

				try {
					((Class<?>) Class.forName("org.java8.SNISSLEngine"))
							.getMethod("mainDirectSocket", new Class[]{SSLSocket.class, String.class})
							.invoke(null, new Object[]{sslSocket, ident});

					Logger.log("Ident set to: " + ident, this.settings == null ? null : this.settings.logTarget);
				} catch (Exception ex) {
					Logger.log("SNISSLEngine negotiateSSL issue2: " + ident + " > " + ex.getMessage() + " " + ex.toString(), this.settings == null ? null : this.settings.logTarget);
				}
			}

			synchronized (socketLock) {
				//the connection may have been closed meanwhile
				if (this.socket == null || outputStream == null) {
					Logger.log("Rdp-socket was closed by SSL - negotiateSSL", this.settings == null ? null : this.settings.logTarget);

					throw new Exception("Rdp-socket was closed by SSL");
				} else {
					this.socket = sslSocket;
					this.inputStream = new DataInputStream(sslSocket.getInputStream());
					this.outputStream = new DataOutputStream(sslSocket.getOutputStream());
				}
			}

			SSLSession connectionSession = sslSocket.getSession();

			try {
				Certificate serverCertificate = connectionSession.getPeerCertificates()[0];

				if (serverCertificate.getPublicKey() instanceof RSAPublicKey) {
					RSAPublicKey publicKey = (RSAPublicKey) serverCertificate.getPublicKey();

					Logger.log("RDP encryption: " + connectionSession.getCipherSuite() + " > RSA key size: " + publicKey.getModulus().bitLength() + " " + connectionSession.getProtocol(), this.settings == null ? null : this.settings.logTarget);
				} else {
					Logger.log("RDP encryption: " + connectionSession.getCipherSuite() + " " + connectionSession.getProtocol(), this.settings == null ? null : this.settings.logTarget);
				}
			} catch (Exception e) {
			}

			return sslSocket;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	protected final void negotiateCredSsp(Socket socket, long[] button) {
		try {
			ClientSession localSettings = this.settings;

			if (localSettings == null) return;

			//fill hybrid response
			Object[] results = (Object[]) CredentialEncoder.encode(button, localSettings, socket, localSettings.negotiation.protocol, localSettings.negotiation.encryptedKey, localSettings.negotiation.decryptedKey, localSettings.negotiation.nonce, localSettings.negotiation.challenge, localSettings.ident);

			synchronized (socketLock) {
				//the connection may have been closed meanwhile
				if (this.socket == null || outputStream == null) {
					Logger.log("Rdp-socket was closed by SSL - negotiateHybrid", this.settings == null ? null : this.settings.logTarget);

					throw new Exception("Rdp-socket was closed by SSL");
				} else {
					this.socket = (Socket) results[0];
					this.inputStream = (DataInputStream) results[1];
					this.outputStream = (DataOutputStream) results[2];
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	//rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
