/*
 * Reads backbalance.bin from the application directory, normalizes its encoding and line breaks,
 * and turns each valid line into a forwarding rule. Each rule is packed into an Object[6] and
 * stored in a map under its source key, which is the source host or handler path, and the first
 * rule for a key wins. Once parsing ends, one maximum-priority thread running a ForwardingWorker
 * is started for each stored rule. An exception thrown while parsing stops the remaining lines,
 * but workers are still started for the rules already collected.
 */
package com.selranex.socketjw;

import com.Logger;
import com.selranex.socketjw.forwarding.ForwardingWorker;
import com.selranex.socketjw.proxy.ProxyAuthHandler;
import com.selranex.socketjw.proxy.ProxyRoute;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a loader designed to read the forwarding host rules
 * from the <code>backbalance.bin</code> file and to start one
 * forwarding worker thread for each distinct rule.
 *
 * Every line holds one rule:
 *
 <pre>
 source=target#host[:port[NO_HEADER]][ -> proxy hops]
 </pre>
 *
 * where the source may be a host (any port is dropped) or a handler
 * path written as <code>~~name</code>, <code>/~~name</code>,
 * <code>localhost/~~name</code> or <code>127.0.0.1/~~name</code>.
 * A missing or invalid port means port 80.
 *
 * @see com.selranex.socketjw.forwarding.ForwardingWorker
 */
public final class BackBalanceLoader implements Runnable
{
	@Override
	public final void run()
	{
		final String fileSeparator=ProxyServer.fileSeparator;
		// Keyed by source host plus handler path, for example "example.com" or "/~~name";
		// putIfAbsent below keeps only the first rule for each key.
		final Map<String, Object[]> bootForwards=new ConcurrentHashMap<String, Object[]>();
		// the backbalance.bin file may be stored as utf-8, utf-16 or ASCII
		String backBalanceFile;
		// The first read only sniffs the leading bytes; if a UTF-8 marker is found the file is
		// read again with UTF-8 decoding.
		if((backBalanceFile=ChannelUtil.readFile(ProxyServer.getAppDirectory()+"backbalance.bin")).startsWith(ChannelUtil.utf8Bom))
		{
			backBalanceFile=ChannelUtil.readFileUtf8(ProxyServer.getAppDirectory()+"backbalance.bin");
			while(backBalanceFile.startsWith(ChannelUtil.utf8Bom))
			{
				backBalanceFile=backBalanceFile.substring(3);
			}
			// Once decoded as UTF-8, the marker shows up as the single character U+FEFF, so it is
			// stripped one character at a time.
			while(backBalanceFile.length() > 0 && backBalanceFile.charAt(0) == '\uFEFF')
			{
				backBalanceFile=backBalanceFile.substring(1);
			}
		}
		else if(backBalanceFile.startsWith(ChannelUtil.utf16Bom))
		{
			// A UTF-16 marker triggers a second read with UTF-16 decoding, and the marker text is
			// then trimmed off.
			backBalanceFile=ChannelUtil.readFileUtf16(ProxyServer.getAppDirectory()+"backbalance.bin");
			while(backBalanceFile.startsWith(ChannelUtil.utf16Bom))
			{
				backBalanceFile=backBalanceFile.substring(2);
			}
		}
		else
		{
			char ch;
			// Plain files lose every leading character outside printable ASCII 0x20-0x7E, such as
			// a tab or a stray byte, so the first rule starts clean.
			while(backBalanceFile.length() > 0 &&
				((ch=backBalanceFile.charAt(0)) < 0x20 ||
				ch > 0x7E))//control and non-printable chars
			{
				backBalanceFile=backBalanceFile.substring(1);
			}
		}
		// An empty file parses nothing and starts no worker threads, since the thread loop also
		// sits inside this branch.
		if(backBalanceFile.length() > 0)
		{
			try
			{
				// CR becomes LF and the doubled LF is then collapsed, so "a\r\nb" becomes "a\n\nb"
				// and then "a\nb", leaving one rule per element after the split.
				backBalanceFile=ChannelUtil.replaceAll(backBalanceFile,
					"\r", "\n");
				backBalanceFile=ChannelUtil.replaceAll(backBalanceFile,
					"\n\n", "\n");
				final String[] backwardsRules=ChannelUtil.split(backBalanceFile, '\n');
				Object[] backwardDestinationFull;
				for(int counter=0; counter < backwardsRules.length; counter++)
				{
					// Leading and trailing semicolons and spaces are trimmed, so " ;a=b#c:81; "
					// becomes "a=b#c:81".
					while(backwardsRules[counter].startsWith(";") || backwardsRules[counter].startsWith(" "))
					{
						backwardsRules[counter]=backwardsRules[counter].substring(1);
					}
					while(backwardsRules[counter].endsWith(";") || backwardsRules[counter].endsWith(" "))
					{
						backwardsRules[counter]=backwardsRules[counter].substring(0,
							backwardsRules[counter].length() - 1);
					}
					final int forwardRuleStart;
					// Lines with no '=' are skipped without a log entry; the source is the text
					// before the first '='.
					if(backwardsRules[counter].length() > 0 && (forwardRuleStart=backwardsRules[counter].indexOf("=")) >= 0)
					{
						String backwardWeight=backwardsRules[counter].substring(0, forwardRuleStart);
						while(backwardWeight.endsWith(" "))
						{
							backwardWeight=backwardWeight.substring(0, backwardWeight.length() - 1);
						}
						String backwardDestination=backwardsRules[counter].substring(forwardRuleStart + 1);
						// Surrounding quotes and leading spaces are removed from the target, so "a
						// = \"b#c\"" yields the target b#c.
						while(backwardDestination.startsWith(" ") || backwardDestination.startsWith("\""))
						{
							backwardDestination=backwardDestination.substring(1);
						}
						while(backwardDestination.endsWith("\""))
						{
							backwardDestination=backwardDestination.substring(0,
								backwardDestination.length() - 1);
						}
						final int proxyRoutingStart;
						ProxyRoute[] proxyHops=null;
						String proxyRoutingDescription=null;
						// Proxy hops follow " -> " in the target; the index must be above zero, so
						// a target made only of hops is not split.
						if(backwardWeight.length() > 0 && backwardDestination.length() > 0 &&
							(proxyRoutingStart=backwardDestination.indexOf(" -> ")) > 0)
						{
							proxyHops=ChannelUtil.parseRoutes(proxyRoutingDescription=backwardDestination.substring(proxyRoutingStart + 4));
							backwardDestination=backwardDestination.substring(0, proxyRoutingStart);
							try
							{
								// If parseRoutes returns null, the raw hop text stays in the
								// description, but it is never stored because the hop array is
								// null.
								if(proxyHops != null)
								{
									proxyRoutingDescription=ProxyAuthHandler.describeHops(proxyHops);
								}
							}
							catch(Exception describeProxyError)
							{
								proxyRoutingDescription="ERR>"+proxyRoutingDescription;
							}
						}
						String webFileAbsoluteForce="";
						if(backwardWeight.length() > 0 && backwardDestination.length() > 0)
						{
							// Trailing slashes and backslashes are removed from the source before
							// its form is checked.
							while(backwardWeight.endsWith("/") || backwardWeight.endsWith("\\"))
							{
								backwardWeight=backwardWeight.substring(0, backwardWeight.length() - 1);
							}
							if(backwardWeight.startsWith("127.0.0.1/~~"))
							{
								webFileAbsoluteForce=backwardWeight.substring(9);
								backwardWeight="localhost";
							}
							else if(backwardWeight.startsWith("/"))
							{
								if(backwardWeight.startsWith("/~~"))
								{
									webFileAbsoluteForce=backwardWeight;
									backwardWeight="localhost";
								}
								else
								{
									// Sources that start with "/" but are not a handler path are
									// dropped without logging.
									continue;
								}
							}
							else if(backwardWeight.startsWith("localhost/"))
							{
								if(backwardWeight.startsWith("localhost/~~"))
								{
									webFileAbsoluteForce=backwardWeight.substring(9);
									backwardWeight="localhost";
								}
								else
								{
									continue;
								}
							}
							else if(backwardWeight.startsWith("~~"))
							{
								webFileAbsoluteForce="/"+backwardWeight;
								backwardWeight="localhost";
							}
							final int udpRoutingStart1;
							// The last '#' splits the target: the text before it is kept as the
							// rule's prefix, and the text after it is host[:port].
							if((udpRoutingStart1=backwardDestination.lastIndexOf("#")) >= 0 && backwardDestination.length() > 0)
							{
								final String microDestinationLocalRouting=backwardDestination.substring(0,
									udpRoutingStart1);
								String udpRoutingStart=backwardDestination.substring(udpRoutingStart1 + 1);
								if(udpRoutingStart.length() > 0 && microDestinationLocalRouting.length() > 0)
								{
									final int nonAbsoluteSubLocalRouting;
									// For a host source any port is cut, so "example.com:8080"
									// becomes "example.com"; for a handler source "localhost"
									// becomes empty, so the key is just "/~~name".
									if(webFileAbsoluteForce.length() <= 0)
									{
										if((nonAbsoluteSubLocalRouting=backwardWeight.indexOf(":")) >= 0)
										{
											backwardWeight=backwardWeight.substring(0, nonAbsoluteSubLocalRouting);
										}
									}
									else
									{
										if(backwardWeight.equals("localhost"))
										{
											backwardWeight="";
										}
									}
									int subLocalRouting=udpRoutingStart.lastIndexOf(":");
									if(udpRoutingStart.startsWith("\\"))
									{
										udpRoutingStart=udpRoutingStart.substring(1);
									}
									if(subLocalRouting >= 0)
									{
										// drive letters and absolute paths carry no port
										if(udpRoutingStart.startsWith(":\\", 1) ||
											udpRoutingStart.startsWith("/"))
										{
											subLocalRouting=-1;
											while(udpRoutingStart.endsWith("/") || udpRoutingStart.endsWith("\\"))
											{
												udpRoutingStart=udpRoutingStart.substring(0, udpRoutingStart.length() - 1);
											}
										}
									}
									if(udpRoutingStart.length() > 0)
									{
										// Slots: 0 is a one-element host holder, 1 holds {port,
										// no-header flag}, 2 is the prefix, 3 is the key, 4 holds
										// the proxy hops and 5 their description.
										backwardDestinationFull=new Object[6];
										final String[] FWH=new String[]{udpRoutingStart};
										backwardDestinationFull[0]=FWH;
										backwardDestinationFull[2]=microDestinationLocalRouting;
										backwardDestinationFull[3]=backwardWeight+webFileAbsoluteForce;
										if(proxyHops == null)
										{
											backwardDestinationFull[4]=null;
											backwardDestinationFull[5]=null;
										}
										else
										{
											backwardDestinationFull[4]=proxyHops;
											backwardDestinationFull[5]=proxyRoutingDescription;
										}
										// The port defaults to 80; ports[1] set to 1 marks
										// NO_HEADER.
										final int[] ports=new int[2];
										ports[0]=80;
										backwardDestinationFull[1]=ports;
										if(subLocalRouting >= 0)
										{
											String specialRoutingUnknown;
											int customSmapChange;
											// For "b.example:8080NO_HEADER" the tail
											// "8080NO_HEADER" is cut to "8080" and the flag is
											// set; a non-numeric or non-positive port such as
											// "abc" or "0" falls back to 80.
											if((customSmapChange=(specialRoutingUnknown=udpRoutingStart.substring(subLocalRouting + 1)).indexOf("NO_HEADER")) >= 0)
											{
												specialRoutingUnknown=specialRoutingUnknown.substring(0, customSmapChange);
												ports[1]=1;
											}
											while(specialRoutingUnknown.endsWith(" "))
											{
												specialRoutingUnknown=specialRoutingUnknown.substring(0,
													specialRoutingUnknown.length() - 1);
											}
											try
											{
												ports[0]=Integer.parseInt(specialRoutingUnknown);
												if(ports[0] <= 0)
												{
													ports[0]=80;
												}
											}
											catch(Exception portParsingProtocol)
											{
												ports[0]=80;
											}
											// An empty host before the colon, as in "#:8080", is
											// logged and the rule is skipped.
											if((udpRoutingStart=udpRoutingStart.substring(0, subLocalRouting)).length() <= 0)
											{
												Logger.log("Error parsing first back forward rules in length: "+backwardsRules[counter]);
												continue;
											}
											// FWH is the same array stored in slot 0, so this
											// update changes the host the worker will receive.
											FWH[0]=udpRoutingStart;
										}
										String backHostAddress;
										try
										{
											final InetAddress backAddress;
											// The DNS lookup only feeds the log line; if it fails,
											// the raw host text is shown and the rule is still
											// registered.
											if((backHostAddress=(backAddress=InetAddress.getByName(udpRoutingStart)).getHostAddress()) == null)
											{
												throw new Exception("Error parsing rules in back domain: "+backwardsRules[counter]);
											}
										}
										catch(Exception backForwardWorkerInitUnknownException)
										{
											backHostAddress=udpRoutingStart;
											Logger.log(backForwardWorkerInitUnknownException);
										}
										// A later rule with a key that is already present is
										// dropped without a log entry.
										if(bootForwards.putIfAbsent(backwardWeight+webFileAbsoluteForce, backwardDestinationFull) == null)
										{
											Logger.log("Forward remote: "+backwardWeight+
												webFileAbsoluteForce+" to: "+FWH[0]+":"+ports[0]+
												" ("+backHostAddress+")"+
												((ports[1]==1)?" no-header":"")+
												((backwardDestinationFull[5] == null)?"":
												(" with proxy: "+(String)backwardDestinationFull[5])));
										}
									}
									else
									{
										Logger.log("Error parsing main3 back forward rules in length: "+backwardsRules[counter]);
									}
								}
								else
								{
									Logger.log("Error parsing main2 back forward rules in length: "+backwardsRules[counter]);
								}
							}
							else
							{
								Logger.log("Error parsing main1 back forward rules in length: "+backwardsRules[counter]);
							}
						}
					}
				}
			}
			catch(Exception staticInitParsingBackBalanceFileException)
			{
				// Parsing stops at the first exception, but the rules gathered before it still get
				// workers below.
				Logger.log("backbalance.bin parsing failed: "+staticInitParsingBackBalanceFileException.getMessage());
			}
			Object[] backForwardInitLooped;
			Thread configurationSafeLoopInitForwarding;
			for(Iterator iterateBootForwarding=bootForwards.values().iterator();iterateBootForwarding.hasNext();)
			{
				// Each worker receives the host, port, prefix, key, no-header flag and proxy hops
				// unpacked from the rule array; priority 10 equals Thread.MAX_PRIORITY.
				if((backForwardInitLooped=(Object[])iterateBootForwarding.next()) != null)
				{
					(configurationSafeLoopInitForwarding=new Thread(new ForwardingWorker(
						((String[])backForwardInitLooped[0])[0],
						((int[])backForwardInitLooped[1])[0],
						(String)backForwardInitLooped[2],
						(String)backForwardInitLooped[3],
						((int[])backForwardInitLooped[1])[1]==1,
						(backForwardInitLooped[4]==null)?null:
						((ProxyRoute[])backForwardInitLooped[4])))).setPriority(10);
					configurationSafeLoopInitForwarding.start();
				}
			}
		}
	}
}
