/*
 * Keeps one socket connection to an RDP server, runs the connection request and confirm exchange
 * with security-protocol negotiation, and frames the traffic that follows with 4-byte TPKT
 * headers. connect opens a socket through the subclass's openSocket and sends a request built by
 * sendConnectionRequest. It reads the reply through receiveConfirm, then upgrades through startTls
 * or negotiateCredSsp, and on some failures loops with another protocol. The chosen protocol is
 * stored in ProxyServer.protocolCache, keyed by destination. The send methods write their header
 * into the 7 bytes that newPacket reserves at the front of each buffer; the receive methods parse
 * each header through the shared header array. socket and the streams are published and cleared
 * under socketLock, and the null checks in the send and receive methods rely on disconnect
 * clearing them.
 */
package app.imaging;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyPipeline;
import com.selranex.socketjw.ProxyServer;

import app.imaging.auth.NlaException;
import auth.CredentialEncoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

public abstract class RdpConnector
{
	/**
	 * Read by the pacing logic in receiveData and handed to callers by getClock.
	 */
	private Clock clock = Clock.create();

	/**
	 * connect assigns socket and both streams while holding this lock, and disconnect clears and
	 * closes them under it, so the two cannot interleave.
	 */
	protected Object socketLock = new Object();
	/**
	 * connect resets this to true. It is cleared when a guarded plain request fails, and after
	 * that sendConnectionRequest leaves out the 8-byte negotiation block.
	 */
	private boolean		  negoAllowed = true;

	/**
	 * These three fields are volatile so that sendData and receiveData on other threads see the
	 * nulls that disconnect writes.
	 */
	protected volatile Socket socket = null;
	protected volatile DataInputStream   inputStream = null;
	protected volatile DataOutputStream  outputStream = null;
	protected ClientSession		  settings = null;
	/**
	 * When true, connect starts with nego 0 and neither adds nor removes protocol-cache entries in
	 * the places that check it.
	 */
	private boolean		  cacheDisabled = false;
	
	private static int connectRequestCode = 0xE0;
	/**
	 * receiveConfirm reports the reply's TPDU code, and connect requires that code to match this
	 * value.
	 */
	private static int connectConfirmCode = 0xD0;
	
	/**
	 * Incoming data packets must carry this code after their length indicator, and every outgoing
	 * data header writes it at offset 5.
	 */
	private static int dataTransferCode   = 0xF0;
	private static int protocolVersion    = 0x03;
	private static int mcsFlags		      = 0x80;

	private boolean countingEnabled = false;
	
	/**
	 * Every received packet starts with these 4 bytes, read with readFully, and packet wraps the
	 * same array so the header can be parsed in place. receiveData and receiveConfirm rewind it
	 * before each read.
	 */
	private byte[] header = new byte[4];
	private HeapByteBuffer packet;
	/**
	 * Used only for the short timed waits in receiveData's pacing.
	 */
	private Object waitLock = new Object();

	/**
	 * Time of the last dispatched raw packet; receiveData compares against it to decide how long
	 * to wait.
	 */
	private long lastTime = clock.nowMillis();
	
	private int byteCount = 0;
	
	/**
	 * Scratch buffers for sendData (out), sendPacket/sendDataPacket (stream) and the receive
	 * readers. A larger buffer is allocated when a packet does not fit, and it is kept for reuse
	 * only when it is at most 5,242,880 bytes long.
	 */
	private byte[] outBuffer = new byte[10000];
	private byte[] streamBuffer = new byte[10000];
	private byte[] receiveBuffer = new byte[10000];

	private RdpConnector()
	{
		// The wrapper's mark is set to the 4 header bytes; parsing of each new header starts from
		// rewind.
		packet = new HeapByteBuffer(header);		
		packet.setMark(header.length);
		packet.setLimit(packet.getPosition());
	}
	
	/**
	 * The negotiate argument is not read. The session is stored and the header view is set up in
	 * the same way as in the private constructor.
	 */
	public RdpConnector(ClientSession session, boolean negotiate)
	{
		this.settings = session;
		this.cacheDisabled = false;
		packet = new HeapByteBuffer(header);		
		packet.setMark(header.length);
		packet.setLimit(packet.getPosition());
	}

	/**
	 * Reserves 7 leading bytes for the TPKT header (4 bytes) plus the 3-byte data header that
	 * sendData and sendDataPacket later write at position 0. For example, newPacket(2) allocates 9
	 * bytes and starts writing the payload at offset 7.
	 */
	public static HeapByteBuffer newPacket(int maxSize)
	{
		HeapByteBuffer buffer = new HeapByteBuffer(maxSize+7);
		buffer.advance(7);
		buffer.setLimit(buffer.getPosition());
		return buffer;
	}

	/**
	 * connect calls this once per attempt, including every retry, so it must return a new,
	 * connected socket each time.
	 */
	protected abstract Socket openSocket(InetAddress dest, int port);
	
	/**
	 * connect calls this when the server picks protocol 1. Any exception disconnects the attempt
	 * and leads to a retry; that retry uses nego 0 unless pacing delays are enabled.
	 */
	protected Socket startTls(Socket socket) throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		return socket;
	}

	/**
	 * connect calls this for protocols 2 and 8 and for preconnection. Overrides may fill
	 * credsspMax[0] with the client maximum and credsspMax[1] with the server maximum, and both
	 * values are logged. An exception from it counts as a failed attempt.
	 */
	protected void negotiateCredSsp(Socket socket, long[] credsspMax)
	{
	}

	/**
	 * Counting adds each received header's length field, so it counts whole packets including
	 * their headers; stopCounting returns the total.
	 */
	public final void startCounting()
	{
		countingEnabled = true;
		byteCount = 0;
	}
	
	public final Clock getClock()
	{
		return clock;
	}
	
	public final int stopCounting()
	{
		countingEnabled = false;
		return byteCount;
	}
	
	public final void resetCounting()
	{
		countingEnabled = false;
		byteCount = 0;
	}

	// Connects to the server and negotiates the security protocol; the agreed
	// protocol is returned in confirmCode[0]
	public final void connect(InetAddress dest, int port, int[] confirmCode) throws ConnectionException, ChannelException, NlaException, IOException 
	{
		Socket socket;
		// Reset to zeros at the start of every attempt.
		long[] credsspMax = new long[2];
		// Cache entry: [0] is the protocol that worked, and [1] is 1 when plain RDP succeeded with
		// negotiation flags still allowed.
		int[] cachedProtocols = null;
		String keyString = "";
		// Filled from a CredSSP failure message and placed in front of the host in later failedNLA
		// script calls.
		String errMessage = "";
		
		ClientSession localSettings = settings;
		HeapByteBuffer confirmData = null;
		// receiveConfirm writes the reply's TPDU code into slot 0.
		int[] serCommStatus = new int[1];
		// Counts CredSSP handshakes that failed with access_denied or internal_error. A second
		// such failure ends the connection with a credentials error.
		int receivedData = 0;
		boolean useSsl = true;
		// Counts retries after failures. The tenth one throws "Max connection tries exceeded!".
		int recon = 0;
		int credCount = 0;
		// Requested protocol: 0 plain, 1 SSL, 2 CredSSP, 8 extended CredSSP, following the log
		// texts below. sendConnectionRequest widens 8 to 11 and 2 to 3 on the wire.
		int nego = 0;
		int securityProtocol = 0;
		boolean skipPreFlags = false;
		negoAllowed = true;
		boolean retry = true;

		// Protocol 8 is requested only when there is no preconnection password and
		// ProxyServer.preferSsl is set; otherwise protocol 2 is requested.
		useSsl = localSettings.preconnectPassword.length() <= 0 && ProxyServer.preferSsl;
		nego = useSsl ? 8 : 2;
		ClientSession.resetSession(localSettings);
		HashMap cache = ProxyServer.protocolCache; 

		// Plain RDP is chosen without looking at the cache. skipPreFlags makes the first request a
		// guarded try, so a failure retries once without the negotiation block.
		if (localSettings.preconnectPassword.length() <= 0 && 
				(cacheDisabled || !localSettings.connection.nlaEnabled))
		{
			nego = 0;
			skipPreFlags = true;
		}
		else if (localSettings.preconnectPassword.length() <= 0 && !ProxyServer.plainRdpAllowed)
		{
			nego = 1;
		}
		else 
		{	
			keyString = dest.toString() + ":" + port + ":" + (localSettings.connection.password.length() <= 0 ? "Passless:" : "");

			synchronized (cache){
				try {
					cachedProtocols = (int[])cache.get(keyString);
				} catch (Exception ex) {}
			}
			
			// A cached result overrides nego. A cached plain result with flag 0 also arms
			// skipPreFlags.
			if (cachedProtocols != null)
			{
				nego = cachedProtocols[0];
				if (nego == 0)
				{
					Logger.log("RDP protocol only on this server supported" +
							(cachedProtocols[1] == 1 ? " with flags" : "") + ".", 
							localSettings.handler);
					if (cachedProtocols[1] == 0)
						skipPreFlags = true;
				}
				else
					Logger.log("RDP via SLL protocol on this server supported.", localSettings.handler);
			}
		}
		
		if (localSettings.connection.password.length() > 0)
		{
			// pauseIfEnabled is evaluated first, so it sleeps 500 ms whenever delays are on. If
			// the session's last success differs from the cache, the last success wins; -1000
			// means there is no recorded success.
			if (pauseIfEnabled() && localSettings.lastSucceedWithPassword != -1000 &&
					cachedProtocols != null && cachedProtocols[0] != localSettings.lastSucceedWithPassword)
			{
				Logger.log("Refresh protocol mismatch: last succeed = " + localSettings.lastSucceedWithPassword +
						", but supported: " + cachedProtocols[0], localSettings.handler);
				nego = localSettings.lastSucceedWithPassword;
			}
		}
		else
		{
			if (pauseIfEnabled() && localSettings.lastSucceedPassless != -1000 &&
					cachedProtocols != null && cachedProtocols[0] != localSettings.lastSucceedPassless)
			{
				Logger.log("Refresh protocol mismatch passless: last succeed = " + localSettings.lastSucceedPassless +
						", but supported: " + cachedProtocols[0], localSettings.handler);
				nego = localSettings.lastSucceedPassless;
			}
			
			// With no password and no preconnection password, NLA cannot be done. If it is
			// demanded, the attempt fails before any socket is opened; otherwise SSL (nego 1) is
			// requested.
			if (localSettings.preconnectPassword.length() > 0)
				;
			else if ((ProxyServer.requireNla && (nego != 1) && (nego != 0)) || ProxyServer.forceNla)
			{
				if (this.socket != null)
					disconnect();

				String localerror = "No password!";
				try { 
					localSettings.handler.runScript("W.failedNLA(\"" + localSettings.connection.host + ":" + 
							localSettings.connection.port + "\", \"\\r\\n" + localerror + "\", 1, 0);", false);
					} catch (Exception ex) {}
				
				throw new UnknownHostException("Wrong Network Level Authentication credentials 0! " + localerror);
			}
			else 
				nego = 1;
		}
		
		// Each pass opens a new socket, so session flags left over from a failed attempt are reset
		// first.
		while (retry)
		{
			credsspMax[0] = 0;
			credsspMax[1] = 0;
			localSettings.connectedMode = 0;
			retry = false;
			confirmCode[0] = 0;
			serCommStatus[0] = 0;
			localSettings.extendedData = false;
			localSettings.emtChannel = false;
			localSettings.connection.credentialsPending = true;
			localSettings.encryptionLevel = 8;
			localSettings.abortRequested = false;

			socket = openSocket(dest, port);
			synchronized (socketLock) {

				this.socket = socket;
				this.inputStream = 
					new DataInputStream(socket.getInputStream());
				this.outputStream = 
					new DataOutputStream(socket.getOutputStream());
				
			}
			
			// Preconnection needs a password. The encoded blob is written before the connection
			// request, then CredSSP runs at once, so the upgrade branch further down is skipped
			// for this path.
			if (localSettings.preconnectPassword.length() > 0)
			{
				if (localSettings.connection.password.length() <= 0)
				{
					disconnect();
					String localerror = "No preconnection password!";
					try { 
						localSettings.handler.runScript("W.failedNLA(\"" + localSettings.connection.host + ":" + 
								localSettings.connection.port + "\", \"\\r\\n" + localerror + "\", 1, 0);", false);
						} catch (Exception ex) {}

					throw new UnknownHostException("Wrong Network Level Authentication credentials 1! " + localerror);
				}

				byte[] decoded = CredentialEncoder.encode(localSettings.preconnectPassword);

				outputStream.write(decoded, 0, decoded.length);
				outputStream.flush();
				
				try
				{
					negotiateCredSsp(socket, credsspMax);
					localSettings.connection.credentialsPending = false;
					localSettings.encryptionLevel = 0;
					localSettings.connectedMode = 1;
					localSettings.securityMode = 1;
				}
				catch (Exception ex)
				{
					disconnect();
					String localerror = ex.getMessage();
					if (localerror == null)
						localerror = "";

					try { 
						localSettings.handler.runScript("W.failedNLA(\"" + localSettings.connection.host + ":" + 
								localSettings.connection.port + "\", \"\\r\\n" + localerror + "\", 1, 0);", false);
						} catch (Exception exx) {}

					throw new UnknownHostException("Wrong Network Level Authentication credentials 2! " + localerror);
				}
			}
			
			// Only the first guarded plain request reaches this branch, because skipPreFlags is
			// cleared. If that send throws, the next pass has negoAllowed false and sends a
			// request with no negotiation block.
			if ((nego == 0) && skipPreFlags && negoAllowed)
			{
				// 0 means we have detected a direct RDP connection type
				skipPreFlags = false;
				try {
					sendConnectionRequest(nego);
				} catch (Exception ex) {
					Logger.log("Failure RDP: retry with disabled nego flags.", localSettings.handler);
					retry = true;
					negoAllowed = false;
					disconnect();
					continue;
				}
			}
			else
				// send connection request to server with negotiation
				sendConnectionRequest(nego);

			// wait for server to confirm connection request
			confirmData = receiveConfirm(serCommStatus);

			if (serCommStatus[0] != connectConfirmCode)
			{
				disconnect();
				throw new ChannelException("Expected CC got:" + Integer.toHexString(serCommStatus[0]).toUpperCase());
			}
			
			try {
				if (localSettings.handler != null)
					ChannelUtil.createTag((ProxyPipeline)localSettings.handler.getConnection().getChannel().getPipeline(), 
							3, null, socket, ProxyServer.trackingSince > -1);
				} catch (Exception ex) {}
			
			// The 8-byte response is type, flags, a 16-bit length and a 32-bit little-endian
			// value. Type 2 means success and type 3 means failure.
			if (localSettings.extendedNegotiation && confirmData.getPosition() + 8 <= confirmData.getSize())
			{
				int flag = confirmData.readUByte();
				int flags = confirmData.readUByte();
				confirmData.readShortLE(); // length
				securityProtocol = confirmData.readIntLE(); 

				// a failure (flag 3) carries a failure code, not protocol bits
				if (flag != 3)
				{
					// The protocol bitmask is reduced to one choice, with 8 preferred over 2: 0x0B
					// becomes 8, 0x03 becomes 2, and 1 or 0 stay as they are.
					if ((securityProtocol & 8) != 0)
						securityProtocol = 8;
					else if ((securityProtocol & 2) != 0)
						securityProtocol = 2;
				}
				
				if (((flags & 1) != 0) &&
					localSettings.extendedDataAllowed)
				{
					localSettings.extendedData = true;
					localSettings.emtChannel = false;
					
					if (securityProtocol == 0)
						Logger.log("Extended client data support activated without emt channel.", localSettings.handler);
					else if (localSettings.emtDisabled)
						Logger.log("Extended client data support activated with forcibly disabled emt channel.", localSettings.handler);
					else
					{
						localSettings.emtChannel = true;
						Logger.log("Extended client data support activated with emt channel.", localSettings.handler);
					}
				}
		
				boolean nlaFailure = false;
				// Every failure drops the cache entry. Codes 2 and 3 retry with plain RDP, code 5
				// throws at once, and any other code throws after being logged.
				if (flag == 3)
				{
					try { synchronized (cache) { cache.remove(keyString); }} catch (Exception ex) 
					{ }
					
					String logText = null;

					switch (securityProtocol)
					{
						case 1:
							logText = "SSL required by server";
							break;
						case 2:
							logText = "SSL not allowed by server";
							nlaFailure = true;
							break;
						case 3:
							logText = "No valid authentication certificate on server";
							nlaFailure = true;
							break;
						case 4:
							logText = "Inconsistent negotiation flags";
							break;
						case 6:
							logText = "SSL with user authentication required by server";
							credCount = 1;
							break;
						case 5:
							disconnect();
							// A 5 reply after one earlier access_denied or internal_error is
							// reported as a credentials error, not as a CredSSP requirement.
							if (receivedData == 1)
							{
								try { localSettings.handler.runScript("W.failedNLA(\"" + errMessage + localSettings.connection.host + ":" + 
										localSettings.connection.port + "\", \"\", 2, 0);", false); } catch (Exception ex) {}
								throw new UnknownHostException("Wrong Network Level Authentication credentials 3!");
							}
							
							if (!cacheDisabled)
							{
								if (cachedProtocols != null)
								{
									if ((cachedProtocols[0] == 2) || (cachedProtocols[0] == 8))
									{}
									else
									{
										synchronized (cache){
											try {
												cache.remove(keyString);
											} 
											catch (Exception ex) {}
										}
									}
								}
							}
							

							try { localSettings.handler.runScript("W.failedNLA(\"" + errMessage + localSettings.connection.host + ":" + 
									localSettings.connection.port + "\", \"\", 3, 0);", false); } catch (Exception ex) {}
							throw new UnknownHostException("CredSSP required by server: " + errMessage);
						default:
							logText = "unknown reason";
							break;
					}

					disconnect();
					
					if (nlaFailure)
					{
						recon++;
						if (recon > 9)
							throw new UnknownHostException("Max connection tries exceeded!");

						nego = 0;
						Logger.log("Failed to negotiate SSL protocol, retrying with plain RDP: " + 
								logText, localSettings.handler);
						retry = true;
						if (negoAllowed)
							skipPreFlags = true;
						continue;
					}

					Logger.log("Failed to connect: " + logText, localSettings.handler);
					// credCount is set only by code 6, so this check matches an SSL-with-user-auth
					// reply after an earlier handshake-failure count of 1.
					if (credCount == 1 && receivedData == 1)
					{
						try { localSettings.handler.runScript("W.failedNLA(\"" + localSettings.connection.host + ":" + 
								localSettings.connection.port + "\", \"\", 4, 0);", false); } catch (Exception ex) {}
						throw new UnknownHostException("Wrong Network Level Authentication credentials 4!");
					}
					
					try { localSettings.handler.runScript("W.failedNLA(\"" + localSettings.connection.host + ":" + 
							localSettings.connection.port + "\", \"" + logText + "\", 5, 0);", false); } catch (Exception ex) {}

					throw new ChannelException("Failed to connect: " + logText);
				}
				
				// A reply that is neither failure nor success is rejected. Its cache entry is
				// removed only if one was found at start.
				if (flag != 2)
				{
					disconnect();

					try { if (cachedProtocols != null) synchronized (cache) { cache.remove(keyString); }} catch (Exception ex) {}
					
					String logText = "Expected RDP_NEG_RSP, got type = " + flag;
					Logger.log(logText, localSettings.handler);
					throw new ChannelException(logText);
				}

				boolean failure = false;
				
				// A preconnected session already ran CredSSP before the request, so no upgrade is
				// attempted here.
				if (localSettings.preconnectPassword.length() <= 0)
				{
					if (securityProtocol == 1)
					{
						try
						{
							startTls(socket);
							localSettings.connection.credentialsPending = false;
							localSettings.encryptionLevel = 0;
						}
						catch (Exception e)
						{
							disconnect();
							recon++;
							if (recon > 9)
								throw new UnknownHostException("Max connection tries exceeded!");

							if (!pauseIfEnabled())
							{
								nego = 0;
								if (negoAllowed)
									skipPreFlags = true;
							}
							retry = true;
							failure = true;
						}

						if (!failure)
						{
							Logger.log("Connection established using SSL.", localSettings.handler);
							localSettings.connectedMode = 1;
						}
					}
					else if ((securityProtocol == 2) || (securityProtocol == 8))
					{
						try
						{
							negotiateCredSsp(socket, credsspMax);
							localSettings.connection.credentialsPending = false;
							localSettings.encryptionLevel = 0;
						}
						catch (Exception e)
						{
							// Example: the message "Received fatal alert: access_denied" sets
							// errMessage to "access_denied ". p is reset to -1, so it becomes
							// non-negative only if "internal_error" is found when "access_denied"
							// is absent.
							disconnect();
							String localerror = e.getMessage();
							if (localerror == null)
								localerror = "";
							String lowerError = localerror.toLowerCase();

							int p = localerror.lastIndexOf(": ");
							if (p >= 0)
							{
								errMessage = localerror.substring(p+2) + " ";
								p = -1;
							}
							
							if ((e instanceof SSLHandshakeException) &&
								((lowerError.indexOf("access_denied") >= 0) ||
								 ((p = lowerError.indexOf("internal_error")) >= 0)))
							{
								errMessage = p == -1 ? "access_denied " : "internal_error ";

								receivedData++;
								
								if ((receivedData > 1) || ProxyServer.requireNla)
								{
									try { localSettings.handler.runScript("W.failedNLA(\"" + 
											localSettings.connection.host + 
											":" + localSettings.connection.port + 
											"\", \"\", 6, 0);", false); } catch (Exception ex) {}
								
									throw new UnknownHostException("Wrong Network Level Authentication credentials 5!");
								}
								else if ((receivedData == 1)&& !cacheDisabled && (cachedProtocols == null))
								{
									cachedProtocols = new int[2];
									cachedProtocols[0] = securityProtocol;
									cachedProtocols[1] = 0;
									synchronized (cache){
										try {
											cache.put(keyString, cachedProtocols);
										} 
										catch (Exception ex) {}
									}
								}
								
							}
							
							recon++;
							if (recon > 9)
								throw new UnknownHostException("Max connection tries exceeded!");

							// Unless pacing delays are on, the next pass asks for SSL instead of
							// CredSSP.
							if (!pauseIfEnabled())
							{
								nego = 1;
								Logger.log("Failed during CredSSP negotiation, try now SSL: " + e.getMessage() + " > " + 
										(localSettings.connection.domain.length() > 0 ? 
										"(" + localSettings.connection.domain + "):" + localSettings.connection.userName : 
											localSettings.connection.userName), 
											localSettings.handler);
							}
							retry = true;
							failure = true;
						}

						if (!failure)
						{
							// With protocol 8, a 4-byte little-endian status follows CredSSP and
							// is read into the shared header array. The value 5 aborts; in that
							// case confirmCode stays 0 and nothing is cached.
							if (securityProtocol == 8)
							{
								// read the 4-byte status that follows the CredSSP exchange; 5 aborts the connection
								int size = 0;
								DataInputStream localStream;
								if (!((localStream = this.inputStream) == null || this.socket == null || this.socket.isClosed()))
								{
									packet.rewind();
									localStream.readFully(header, 0, 4);
	
									size = packet.readIntLE();
									if (countingEnabled)
										byteCount += 4;
								}
	
								if (size == 5)
								{
									localSettings.abortRequested = true;
									disconnect();
									return;
								}
								
								Logger.log("Connection with Ext. CredSSP max-client " + credsspMax[0] +
										(credsspMax[0] != credsspMax[1] ? " but servers max: " + credsspMax[1] : ""),
										localSettings.handler);
							}
							else
							{
								Logger.log("Connection with CredSSP max-client: " + credsspMax[0] +
										(credsspMax[0] != credsspMax[1] ? " but servers max: " + credsspMax[1] : ""),
										localSettings.handler);
							}
							localSettings.connectedMode = 1;
						}
					}
					else if (securityProtocol == 0)
					{
						localSettings.connectedMode = 1;
						Logger.log("Connection established using plain RDP.", localSettings.handler);
					}
					else
					{
						// An unknown protocol value ends connect without an exception, with
						// confirmCode[0] left at 0 and the cache untouched.
						disconnect();
						Logger.log("Unexpected protocol in negotiation response, got data = " + securityProtocol, localSettings.handler);
						return;
					}
				}
			}
			else
			{
				// This branch runs when extended negotiation is off or the confirm is too short;
				// securityProtocol keeps its current value.
				Logger.log("Connection established using plain XP RDP", localSettings.handler);
			}
		}

		// Only a pass that reached the end is recorded here. The cache is written only when no
		// entry was found or created on an earlier pass.
		confirmCode[0] = securityProtocol;
		
		if (localSettings.connection.password.length() > 0)
			localSettings.lastSucceedWithPassword = securityProtocol;
		else
			localSettings.lastSucceedPassless = securityProtocol;
		
		localSettings.lastProtocol = securityProtocol;
		
		if (!cacheDisabled)
		{
			if (cachedProtocols == null)
			{
				cachedProtocols = new int[2];
				cachedProtocols[0] = securityProtocol;
				// Flag 1 marks that plain RDP worked with the negotiation block present. On a
				// later connect it leaves skipPreFlags clear.
				if ((securityProtocol == 0) && negoAllowed)
					cachedProtocols[1] = 1;
				else
					cachedProtocols[1] = 0;

				synchronized (cache){
					try {
						cache.put(keyString, cachedProtocols);
					} 
					catch (Exception ex) {}
				}
			}
		}
	}

	/**
	 * Returns true after a 500 ms wait on a private object when delayEnabled is set, and false at
	 * once otherwise. Callers use it as a condition, so the wait happens wherever it is evaluated.
	 */
	private boolean pauseIfEnabled()
	{
		if (settings.delayEnabled)
		{
			Object obj = new Object();
			
			try 
			{
				synchronized(obj){obj.wait(500);}
			} catch (Exception e) {}
			return true;
		}
		return false;
	}

	/**
	 * Writes the buffer's first mark bytes exactly as they are, with no header added, then
	 * releases the buffer. A null stream makes it return without writing or releasing.
	 */
	public final void sendPacket(HeapByteBuffer buffer, DataOutputStream stream) throws IOException
	{
		if (stream == null)
			return;

		int size = buffer.getMark();
		
		byte[] temp = this.streamBuffer;
		if (temp.length < size)
		{
			temp = new byte[size];
			if (temp.length < 5242881)
				this.streamBuffer = temp;
		}

		buffer.readBytes(temp, 0, 0, size);
		stream.write(temp, 0, size);
		stream.flush();
		buffer.release();
	}

	/**
	 * The 7-byte header is written into the prefix reserved by newPacket, and its length field is
	 * the whole mark. Example: a 2-byte payload gives mark 9, so the header bytes are 03 00 00 09
	 * 02 F0 80.
	 */
	public final void sendDataPacket(HeapByteBuffer buffer, DataOutputStream stream) throws IOException
	{
		if (stream == null)
			return;

		int size = buffer.getMark();
		
		byte[] temp = this.streamBuffer;
		if (temp.length < size)
		{
			temp = new byte[size];
			if (temp.length < 5242881)
				this.streamBuffer = temp;
		}

		buffer.setPosition2(0);
		buffer.writeByte(protocolVersion); // TPKT version
		buffer.writeByte(0); // reserved
		buffer.writeShortBE(size);
		buffer.writeByte(2); // header length
		buffer.writeByte(dataTransferCode); // application data flag
		buffer.writeByte(mcsFlags);
		buffer.readBytes(temp, 0, 0, size);
		stream.write(temp, 0, size);
		stream.flush();
		buffer.release();
	}

	/**
	 * Behaves like sendDataPacket, but writes to this connection's own stream through a separate
	 * scratch buffer. It returns quietly once disconnect has cleared the socket or stream.
	 */
	public final void sendData(HeapByteBuffer buffer) throws IOException
	{
		DataOutputStream stream;
		if ((stream = this.outputStream) == null || this.socket == null)
			return;

		int size = buffer.getMark();

		byte[] temp = this.outBuffer;
		if (temp.length < size)
		{
			temp = new byte[size];
			if (temp.length < 5242881)
				this.outBuffer = temp;
		}

		buffer.setPosition2(0);
		buffer.writeByte(protocolVersion); // TPKT version
		buffer.writeByte(0); // reserved
		buffer.writeShortBE(size);
		buffer.writeByte(2); // header length
		buffer.writeByte(dataTransferCode); // application data flag
		buffer.writeByte(mcsFlags );
		buffer.readBytes(temp, 0, 0, size);
		stream.write(temp, 0, size);
		stream.flush();
		buffer.release();
	}

	/**
	 * The 4 header bytes were already consumed into header, so only size minus 4 bytes are read
	 * and the header is copied back in front. The result starts at the position where header
	 * parsing stopped, for example 4 after a TPKT header.
	 */
	private HeapByteBuffer readFramedPacket(HeapByteBuffer packet, int size, 
			DataInputStream stream) throws IOException {
		checkPacketSize(size);
		byte[] temp = this.receiveBuffer;
		if (temp.length < size)
		{
			temp = new byte[size];
			if (temp.length < 5242881)
				this.receiveBuffer = temp;
		}
		
		stream.readFully(temp, 4, size - 4);
		HeapByteBuffer rdpPacket = new HeapByteBuffer(size);
		
		temp[0] = header[0];
		temp[1] = header[1];
		temp[2] = header[2];
		temp[3] = header[3];
		rdpPacket.writeBytes(temp, 0, 0, size);
		rdpPacket.setMark(size);
		rdpPacket.setPosition2(packet.getPosition());
		rdpPacket.setLimit(0);
		return rdpPacket;
	}

	/**
	 * Sizes below 4 cannot cover the header that was already read, and they would give readFully a
	 * negative length.
	 */
	private static void checkPacketSize(int size) throws IOException
	{
		if (size < 4)
			throw new IOException("Invalid packet size: " + size);
	}

	/**
	 * Reads the same layout as readFramedPacket, but builds the result over the receive scratch
	 * array. Its position starts after the 2 or 3 type and length bytes.
	 */
	private HeapByteBuffer readRawPacket(HeapByteBuffer packet, int size, 
			DataInputStream stream) throws IOException {
		checkPacketSize(size);
		byte[] temp = this.receiveBuffer;
		if (temp.length < size)
		{
			temp = new byte[size];
			if (temp.length < 5242881)
				this.receiveBuffer = temp;
		}
		stream.readFully(temp, 4, size - 4);
		HeapByteBuffer rdpPacket = new HeapByteBuffer(temp, 0, size);
		
		temp[0] = header[0];
		temp[1] = header[1];
		temp[2] = header[2];
		temp[3] = header[3];
		rdpPacket.setMark(size);
		rdpPacket.setPosition2(packet.getPosition());
		rdpPacket.setLimit(0);
		return rdpPacket;
	}

	/**
	 * Loops until a TPKT packet or another non-raw packet arrives, and hands raw packets straight
	 * to the session's inbound dispatcher. Returns null when not connected.
	 */
	public final HeapByteBuffer receiveData() throws ConnectionException, ChannelException, NlaException, IOException 
	{
		HeapByteBuffer packet = this.packet;
		DataInputStream stream;
		if ((stream = this.inputStream) == null)
			return null;

		ClientSession localSettings = settings;
		HeapByteBuffer rdpPacket;
		int size;
		int type;
		
		while (true)
		{
			// read the 4-byte packet header
			packet.rewind();
			stream.readFully(header, 0, 4);

			// First byte 3 means TPKT, with a 16-bit big-endian total length at bytes 2 and 3.
			if ((type = packet.readUByte()) == 3)
			{
				packet.advance(1); // skip reserved byte
				size = packet.readShortBE() & 0xFFFF;

				if (countingEnabled)
					byteCount += size;
				break;
			}
			
			size = packet.readUByte();
			// For other types the length is one byte, or 15 bits when the high bit is set.
			// Example: 0x81 0x2C gives (1 << 8) + 44 = 300.
			if ((size & 0x80) != 0)
			{
				size = (size & ~0x80) << 8;
				size += packet.readUByte();
			}
			
			if (countingEnabled)
				byteCount += size;
			
			if ((type & 0x03) == 0)
			{
				// Estimates the bytes buffered beyond the rest of this packet, measured before the
				// packet is read.
				int estimate = stream.available() - (size - 4);
				localSettings.inbound.dispatch(readRawPacket(packet, size, stream), 
						(type & 0x80) != 0);
				
				int queuedPackets;
				// Pacing applies when more than 40 packets are queued, or when the queue is past
				// its threshold while the socket has little more data waiting.
				if ((queuedPackets = localSettings.throttle.queueDepth) > 40 ||
					(queuedPackets > localSettings.queueThreshold) && (estimate >= 0) && 
					((queuedPackets = stream.available()) < 100) && 
					(queuedPackets - estimate < 100))
				{
					// The wait is about 1 ms per KiB, and the wait plus the time since the last
					// packet is capped at 5 ms. Example: size 8192 gives 8; with delta 2 that
					// becomes 6, is capped at 5, and then 2 + 5 > 5 reduces it to 3.
					int waitMillis = (size / 1024);
					long delta = clock.nowMillis() - lastTime;
					
					if ((delta < waitMillis) && (delta < 6))
					{
						waitMillis -= (int)delta;
						if (waitMillis > 5)
							waitMillis = 5;
						
						if (delta + waitMillis > 5)
							waitMillis = 5 - (int)delta;
						
						if (waitMillis > 0)
						{
							if (localSettings.pendingTimeout > 0)
							{
								// Within 20 s of pendingTimeout the wait is skipped. After that
								// the timeout is cleared and the throttle is adjusted with 5.
								if ((clock.nowMillis() - localSettings.pendingTimeout) <= 20000L)
								{
									lastTime = clock.nowMillis();
									continue;
								}
								else
								{
									localSettings.pendingTimeout = 0;
									try {
										localSettings.throttle.adjust(localSettings, 5);
									} catch (Exception ex) {}
								}
							}							
							else if (localSettings.delayEnabled)
							{}
							else if (localSettings.retryCount < 2)
								waitMillis = 1;
							
							try 
							{
								synchronized(waitLock){waitLock.wait(waitMillis);}
							} catch (Exception ex) {}		
						}
					}
				}
				
				lastTime = clock.nowMillis();
			}
			else
				break;
		}

		rdpPacket = readFramedPacket(packet, size, stream);
		// The framed header is a length indicator, the code and one more byte; after these steps
		// the position is 7, which matches the layout sendData writes.
		rdpPacket.advance(1); // skip length indicator
		if ((type = rdpPacket.readUByte()) == dataTransferCode)
			rdpPacket.advance(1); // skip the byte after the DT code
		else
			throw new ChannelException("Expected DT got wrong: " + ""+type);

		return rdpPacket;
	}
	
	/**
	 * Parses headers like receiveData but without pacing. It returns the first non-raw packet and
	 * puts the TPDU code after its length indicator into confirmCode[0].
	 */
	private HeapByteBuffer receiveConfirm( int[] confirmCode) throws ConnectionException, ChannelException, NlaException, IOException 
	{
		HeapByteBuffer packet = this.packet;
		DataInputStream stream;
		if ((stream = this.inputStream) == null)
			return null;

		ClientSession localSettings = settings;
		HeapByteBuffer rdpPacket;
		int type;

		while (true)
		{
			// read the 4-byte packet header
			packet.rewind();
			stream.readFully(header, 0, 4);

			int size;
			
			if ((type = packet.readUByte()) == 3)
			{
				packet.advance(1); // skip reserved byte
				size = packet.readShortBE() & 0xFFFF;
			}
			else
			{
				size = packet.readUByte();
				if ((size & 0x80) != 0)
				{
					size = (size & ~0x80) << 8;
					size += packet.readUByte();
				}
			}

			if (countingEnabled)
				byteCount += size;
			
			if ((type & 0x03) == 0)
			{
				localSettings.inbound.dispatch(readRawPacket(packet, size, stream), 
						(type & 0x80) != 0);
			}
			else
			{
				rdpPacket = readFramedPacket(packet, size, stream);
				rdpPacket.advance(1); // skip length indicator
				type = rdpPacket.readUByte();
				confirmCode[0] = type;
				break;
			}
		}

		// A data packet skips one byte. Any other packet skips 5 bytes past the code, which
		// mirrors the 2 + 2 + 1 bytes after the code in sendConnectionRequest, so the returned
		// position is where the negotiation block begins.
		if (type == dataTransferCode)
			rdpPacket.advance(1); // skip the byte after the DT code
		else
			rdpPacket.advance(5);

		return rdpPacket; 
	}

	/**
	 * Returns -10 when no socket is set and 0 after a teardown. The whole teardown runs under
	 * socketLock.
	 */
	public final int disconnect()
	{
		Socket socket;
		DataInputStream inputStream;
		DataOutputStream outputStream;

		synchronized (socketLock)
		{
			if ((socket = this.socket) == null)
			{
				Logger.log("RdpSocket null", 
						settings == null ? null : settings.handler); 
				return -10;
			}
	
			inputStream = this.inputStream;
			outputStream = this.outputStream;
			boolean sendBreak = false;

			if (settings != null)
			{
				// Gateway sessions and direct sessions use separate ProxyServer switches for
				// sending the extra packet, and a positive forcedDisconnect suppresses it in both
				// cases.
				if (settings.gatewayMode == true)
				{
					if (ProxyServer.gatewayDisconnect)
						sendBreak = true;
				}
				else if (ProxyServer.directDisconnect)
					sendBreak = true;
				
				if (settings.forcedDisconnect > 0)
					sendBreak = false;
				
				if (sendBreak)
				{
					try {
						if (outputStream != null)
						{
							// Builds a 9-byte packet the same way sendData does: the 7-byte header
							// followed by 0x21 0x80.
							HeapByteBuffer p = newPacket(2);
							p.writeByte(0x21);
							p.writeByte(0x80);
							p.markCurrent();
							int size = p.getMark();
							byte[] packet = new byte[size];
							p.setPosition2(0);
							
							p.writeByte(protocolVersion); // TPKT version
							p.writeByte(0); // reserved
							p.writeShortBE(size);
							p.writeByte(2); // header length
							p.writeByte(dataTransferCode); // application data flag
							p.writeByte(mcsFlags );
							p.readBytes(packet, 0, 0, size);
							outputStream.write(packet, 0, size);
							outputStream.flush();
							p.release();
						}
					} catch (Exception ex) {}
				}
			}

			// set to null so other threads know we are not connected anymore
			this.socket = null;
			this.inputStream = null;
			this.outputStream = null;

			try { if (outputStream != null) outputStream.flush(); } catch (Exception ex) {};

			ClientSession.resetSession(settings);
			
			// After the packet is sent, a 200 ms wait runs before the streams and socket are
			// closed.
			if (sendBreak)
			{
				Object obj = new Object();
				
				try 
				{
					synchronized(obj){obj.wait(200);}
				} catch (Exception e) {}

				try { if (outputStream != null) outputStream.flush(); } catch (Exception ex) {}

				Logger.log("Real disconnect with disconnect request!", 
						settings == null ? null : settings.handler); 
			}
			else
			{
				Logger.log("Real disconnect!", 
						settings == null ? null : settings.handler);
			}
				
			try { if (inputStream != null) inputStream.close(); } catch (Exception ex) {}

			try { if (outputStream != null) outputStream.close(); } catch (Exception ex) {}

			try { if (socket != null) socket.close(); } catch (Exception ex) {}
			
			return 0;
		}
	}

	/**
	 * Request length starts at 11: a 4-byte TPKT header, then the length indicator, code, two
	 * 2-byte references and one more byte. Example: user "administrator" is cut to "administr",
	 * which adds 17 + 9 + 2 = 28 bytes; the negotiation block adds 8 more, giving 47 with length
	 * indicator 42.
	 */
	private void sendConnectionRequest(int nego) throws IOException 
	{
		String cookie = "Cookie: mstshash=";
	    String username = settings.connection.userName;
	    if (username.length() > 9)
	        username = username.substring(0, 9);
	    
	    // A global username or a session cookie override replaces the name and drops the "Cookie:
	    // mstshash=" prefix; the override is checked last and so wins.
	    if (ProxyServer.globalUsername.length() > 0)
	    {
	    	username = ProxyServer.globalUsername;
	    	cookie = "";
	    }

	    if (settings.cookieOverride.length() > 0)
	    {
	    	username = settings.cookieOverride;
	    	cookie = "";
	    }
	    
	    int length = 11;
	    if (username.length() > 0)
	        length += cookie.length() + username.length() + 2;
	    
	    if (settings.extendedNegotiation && negoAllowed)
	        length += 8;
	    HeapByteBuffer packet = new HeapByteBuffer(length);

		packet.writeByte(protocolVersion); // TPKT version
		packet.writeByte(0); // reserved
		packet.writeShortBE(length);		
		packet.writeByte(length - 5); // header length
		packet.writeByte(connectRequestCode); // connect request header
		packet.writeShortBE(0); // source reference
		packet.writeShortBE(0); // dest reference
		packet.writeByte(0);

	    if (username.length() > 0)
	    {
	    	if (cookie.length() > 0) packet.writeString(cookie, cookie.length());
	        packet.writeString(username, username.length());
	        packet.writeByte(0x0D);
	        packet.writeByte(0x0A);
	    }

		if (settings.extendedNegotiation && negoAllowed)
		{
			packet.writeByte(1);
			packet.writeByte(0); // flags
			packet.writeShortLE(8); // length
			// Widens the request: 8 becomes 11 and 2 becomes 3, so the lower protocol bits are
			// offered as well; 0 and 1 are sent unchanged.
			packet.writeIntLE(8 == nego ? 11 : 2 == nego ? 3 : nego);
		}

		packet.markCurrent();

		byte[] packetBytes = new byte[length];
		packet.readBytes(packetBytes, 0, 0, packet.getMark());
		
		outputStream.write(packetBytes, 0, packetBytes.length);
		outputStream.flush();
	}
}
