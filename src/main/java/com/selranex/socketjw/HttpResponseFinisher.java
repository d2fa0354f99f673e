/*
 * Finishes an outbound HTTP proxy connection once its connect or handshake future completes. On
 * success it checks the two TLS sessions, drains the inbound session's pending bytes, writes them
 * to the outbound channel and lets both sides read again. On failure it reports to the inbound
 * channel and tears down. A header buffer is built once in the constructor from the session, the
 * pipeline and the queued arguments, and takeBuffer hands it over a single time, so it is prefixed
 * at most once. isValid binds the outbound channel into both this object and the shared session
 * before operationComplete uses them. Session state is changed under the session's outboundLock,
 * channelLock, counterLock and errorLock, and the normal return paths clear every reference held
 * here.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.ssl.SslHandler;

import com.Hasher;
import com.Logger;
import com.selranex.socketjw.codec.Base64;
import com.selranex.socketjw.proxy.ChannelSession;

/** 
 *  Completes the outbound connection: optionally prefixes an SJ header, then writes the buffered data of the
 *  inbound session to the outbound channel and resumes reading on both channels. On failure an error message
 *  is forwarded to the inbound channel. Once done it resets its references.
*/
final class HttpResponseFinisher extends ChannelSession {
      /**
       * When positive and the outbound channel is open, the drained data is parked in
       * ProxyServer.localMessages and only a short key is written instead of the data.
       */
      private int ttl;
      private HttpChannelHandler session;
      private MessageEvent messageEvent;
      private boolean secureRequest;
      private org.jboss.netty.channel.ChannelHandlerContext context;
      private boolean usePathHeader;
      private String hstsValue;
      /**
       * Consumed at most once: buildHeaderBuffer takes it and nulls it under session.outboundLock.
       * When present it is expected to hold five elements, with a String at index 4.
       */
      private java.lang.Object[] queuedArgs;
      private boolean isCustom;
      private boolean isCgi;
      private InboundHandler entry;
 
      /**
       * Stays -1 unless the second constructor sets it. A value above zero adds an SSL note to
       * failure logs and makes the failure path close the outbound channel.
       */
      private int stage = -1;
      /**
       * Empty except while operationComplete calls itself after a certificate error. Being
       * non-empty skips the early-release branch and replaces the default text forwarded to the
       * inbound channel.
       */
      private String errorHtml= "";
      /**
       * Index 0 supplies the local certificate and index 1 the peer certificate for the public-key
       * comparison in operationComplete. When null, that check is skipped.
       */
      private SslHandler[] sslHandlers;
      private ChannelBuffer pendingBuffer = null;
      /**
       * Shared by all instances to draw the three random bytes of each localMessages key.
       */
      private static final java.security.SecureRandom keyRandom = new java.security.SecureRandom();

      HttpResponseFinisher(int ttl, InboundHandler entry, boolean isCgi, HttpChannelHandler session, MessageEvent messageEvent,
               org.jboss.netty.channel.Channel channel, boolean secureRequest, boolean usePathHeader,
               org.jboss.netty.channel.ChannelHandlerContext context, String hstsValue, Object[] queuedArgs,
               boolean isCustom, SslHandler[] sslHandlers) {
         // buildHeaderBuffer reads the fields assigned below, so the call that fills pendingBuffer
         // must stay after every assignment.
         this.ttl = ttl;this.entry = entry;
         this.isCgi = isCgi;
         this.session = session;
         this.messageEvent = messageEvent;
         this.channel = channel;
         this.secureRequest = secureRequest;
         this.context = context;
         this.usePathHeader = usePathHeader;
         this.hstsValue = hstsValue;
         this.queuedArgs = queuedArgs;
         this.isCustom = isCustom;
         this.sslHandlers = sslHandlers;
         // The inbound channel is passed in, so any path prefix chained into the SJW header comes
         // from the inbound channel's ProxyPipeline.
         this.pendingBuffer = buildHeaderBuffer(session.inboundChannel, this);
      }

      HttpResponseFinisher(int ttl, InboundHandler entry, boolean isCgi, HttpChannelHandler session, MessageEvent messageEvent,
            org.jboss.netty.channel.Channel channel, boolean secureRequest, boolean usePathHeader,
            org.jboss.netty.channel.ChannelHandlerContext context, String hstsValue, Object[] queuedArgs,
            boolean isCustom, SslHandler[] sslHandlers, int stage) {
         // Delegating first builds the header buffer with stage still -1. The stage is not read
         // there, so setting it afterwards is enough.
         this(ttl, entry, isCgi, session, messageEvent, channel, secureRequest, usePathHeader,
               context, hstsValue, queuedArgs, isCustom, sslHandlers);
         
         this.stage = stage;
      }

      /**
       * Hands the header buffer to the caller and forgets it, so a second call returns null and
       * the header can never be written twice.
       */
      public final ChannelBuffer takeBuffer() {
         ChannelBuffer out = pendingBuffer;
         pendingBuffer = null;
         return out;
      }

      /**
       * Returns null when secure headers are skipped, for CGI requests, when the inbound pipeline
       * is not TLS-enabled, or when no branch produces text. Otherwise it returns the Cp1252 bytes
       * of one header string wrapped big-endian.
       */
      private static ChannelBuffer buildHeaderBuffer(org.jboss.netty.channel.Channel channel, HttpResponseFinisher finisher) {
         if (ProxyServer.skipSecureHeaders) {
            return null;
         }
         String str1;
         byte[] buff;
         String enc, mOut;
         ChannelBuffer out = null;
         if (! finisher.isCgi) {
            Object[] args2;
            if (finisher.isCustom) {
               args2 = null;
               // Reads and clears queuedArgs under the same lock used for the drain in
               // operationComplete, so the arguments feed at most one header.
               synchronized (finisher.session.outboundLock) {
                  args2 = finisher.queuedArgs;
                  finisher.queuedArgs = null;
               }
               // SJB is used only when there are exactly five arguments and the fifth string is
               // non-empty. In every other case the custom path can only yield a plain SJHSTS
               // header.
               if (args2 != null && args2.length == 5 && ((String)args2[4]).length() > 0) {
                  if ((((ProxyPipeline)finisher.context.getChannel().getPipeline()).tlsEnabled)) {
                     enc = "";
                     
                     // If UTF-8 encoding or Base64 throws, enc falls back to empty, and the code
                     // below then emits only the SJHSTS part when an HSTS value exists.
                     try {if ((enc = (String)args2[4]).length() > 0) {enc = Base64.encode(enc.getBytes("UTF-8"));}} catch (Exception exc) {enc = "";}
                  
                     if (enc.length() > 0) {
                        // For example, a fifth argument "abc" becomes "SJBYWJj(#)", followed by
                        // "SJHSTS(value)" if hstsValue is set.
                        mOut = "SJB" + enc + "(#)";
                        if (finisher.hstsValue != null) {mOut += "SJHSTS(" + finisher.hstsValue + ")";}
                        buff = null;
                        // Falls back to the platform default charset when Cp1252 is unavailable,
                        // so bytes are still produced.
                        try {buff = mOut.getBytes("Cp1252");}catch(Exception exc) { 
                           buff = mOut.getBytes();
                        }
                        
                        // Rejects any result of three bytes or fewer, leaving out as null.
                        if (buff.length > 3) {
                           out = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buff);
                        }
                     } 
                     else if (finisher.hstsValue != null) {
                        mOut = "SJHSTS(" + finisher.hstsValue + ")";
                        buff = null;
                        try {buff = mOut.getBytes("Cp1252");}catch(Exception exc) { 
                           buff = mOut.getBytes();
                        }
                        if (buff.length > 3) {
                           out = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buff);
                        }
                     }
                  } 
               }
               else {
                  if (finisher.hstsValue != null) {
                     if ((((ProxyPipeline)finisher.context.getChannel().getPipeline()).tlsEnabled)) {
                        mOut = "SJHSTS(" + finisher.hstsValue + ")";
                        buff = null;
                        try {buff = mOut.getBytes("Cp1252");}catch(Exception exc) { 
                           buff = mOut.getBytes();
                        }
                        if (buff.length > 3) {
                           out = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buff);
                        }
                     }
                  }
               }
            } else if (! finisher.secureRequest) {
               ProxyPipeline pc = (ProxyPipeline)finisher.context.getChannel().getPipeline();
               if ((! ProxyServer.skipPipelineHeaders) && pc.tlsEnabled) {
                  enc = "";
                  str1 = finisher.session.requestPath;
                  // With an empty requestPath, enc stays empty and the header carries only the
                  // address fields.
                  if (str1.length() > 0) {
                     String chained = "";
                     if (channel != null) {
                        try{chained = ((ProxyPipeline)channel.getPipeline()).pathPrefix;} catch(Exception exc) {chained = "";}
                     }
                  
                     // The marker is "~~" when either the previous or the current protocol type is
                     // 2, and "~-" otherwise. For example, path "app" with prefix "edge" gives
                     // "edge/~~app", which is then Base64-encoded behind a comma.
                     try {enc = ((finisher.session.previousProtocol == 2 || finisher.session.protocolType == 2)? "~~" : "~-") + str1;
                        if (chained != null && chained.length() > 0) {enc = chained + "/" + enc;}
                        enc = "," + Base64.encode(enc.getBytes("UTF-8"));
                     } catch (Exception exc) {enc = "";}
                  }
                  // The local port is joined directly to protocolTag with no separator, and the
                  // optional ",base64" path follows.
                  mOut = "SJW" + pc.clientAddress + "," + pc.clientHost + "," + pc.localAddress + "," + pc.localPort + pc.protocolTag + enc +"(#)";
                  buff = null;
                  try {buff = mOut.getBytes("Cp1252");}catch(Exception exc) { 
                     buff = mOut.getBytes();
                  }
                  
                  if (buff.length > 3) {
                     out = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buff);
                  }
               }
            } else {
               // A secure request gets SJA only when usePathHeader is set and either path is
               // non-empty, with requestPath taking priority over pendingPath.
               if (finisher.usePathHeader && (finisher.session.requestPath.length() > 0 || finisher.session.pendingPath.length() > 0)) {
                  if ((((ProxyPipeline)finisher.context.getChannel().getPipeline()).tlsEnabled)) {enc = "";
                     try {
                        // requestPath is encoded with a "/~~" prefix, while pendingPath is encoded
                        // exactly as stored.
                        if (finisher.session.requestPath.length() > 0) { enc = Base64.encode(("/~~" + finisher.session.requestPath).getBytes("UTF-8"));}
                        else { enc = Base64.encode(finisher.session.pendingPath.getBytes("UTF-8"));}
                     } catch (Exception exc) {enc = "";}
                     if (enc.length() > 0) {
                        mOut = "SJA" + enc + "(#)";
                        if (finisher.hstsValue != null) {mOut += "SJHSTS(" + finisher.hstsValue + ")";}
                        buff = null;
                        try {buff = mOut.getBytes("Cp1252");}catch(Exception exc) { 
                           buff = mOut.getBytes();
                        }
                        
                        if (buff.length > 3) {
                           out = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buff);
                        }
                     } 
                     else if (finisher.hstsValue != null) {
                        mOut = "SJHSTS(" + finisher.hstsValue + ")";
                        buff = null;
                        try {buff = mOut.getBytes("Cp1252");}catch(Exception exc) { 
                           buff = mOut.getBytes();
                        }
                        if (buff.length > 3) {
                           out = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buff);
                        }
                     }
                  }
               } 
               else if (finisher.hstsValue != null) {
                  if ((((ProxyPipeline)finisher.context.getChannel().getPipeline()).tlsEnabled)) {
                     mOut = "SJHSTS(" + finisher.hstsValue + ")";
                     buff = null;
                     try {buff = mOut.getBytes("Cp1252");}catch(Exception exc) { 
                        buff = mOut.getBytes();
                     }
                     if (buff.length > 3) {
                        out = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buff);
                     }
                  }
               }
            }
         }
         
         return out;
      }

      @Override
      public final boolean isValid(final org.jboss.netty.channel.Channel chan) {
         if ((session != null) && session.inboundChannel != null) {
            if (session.inboundChannel.isOpen() && (! session.closed)) {
               session.outboundChannel = chan;
               channel = chan;
               return true;
            }
         }
         return false;
      }
      
      @Override
      public final boolean isIdle() {
         // A null session means this finisher has already released its references. It reports not
         // idle here, while a missing inbound channel counts as idle.
         if (session == null) {return false;}
         
         if (session.inboundChannel == null) {
            return true;
         } else if ( session.inboundChannel.isOpen() && (! session.closed)) {
            return false;
         } else {return true;}
      }
      
      // operation complete handler
      @Override
      public final void operationComplete(final ChannelFuture future) {
         // Early release applies when nothing is left to serve and no error text is pending. The
         // outbound channel is closed only if the future succeeded, or there was no future, and
         // the channel is still open.
         if ( ((errorHtml.length() <= 0) && (session == null || session.closed || session.inboundChannel == null || entry == null))  ) {
            entry = null;messageEvent = null; context = null;queuedArgs = null;
            session = null;sslHandlers = null; pendingBuffer = null;
            try {
               if ((future == null || future.isSuccess()) && (channel != null) && (channel.isOpen())) {ChannelUtil.closeChannel(channel);}
            } catch (Exception e) {}
            
            channel = null;
            return;
         }
         
         if (session != null && channel != null) {
            synchronized (session.channelLock) {
               // A mismatch is only logged. Processing carries on with the channel and entry held
               // here.
               if ( ! channel.equals(session.outboundChannel) || ((entry != null) && ! entry.equals(session.innerHandler))) {
                  Logger.log("Outbound channel is not anymore matching to next in default future: " + ((future != null)? future.isSuccess() : "future_null") +
                     ":" + channel + "\r\n" + session.outboundChannel + "\r\n" + session.innerHandler + "\r\n" + entry + "\r\n\r\n");
               }
            }
            
         }
         
         if ((future != null) && future.isSuccess()) {
            if (entry != null) {
               // Marks the inner handler closed under its own lock before the data is handed over.
               synchronized(entry) {entry.setClosed(true);}
            }
            
            if (sslHandlers != null) {
               boolean verified = false;
               session.lastActivity = (session.clock).now();
               String err = "";
               try {
                  byte[] myCert = null;
                  byte[] theirCert = null;
                  // Compares the encoded public key of the local certificate with that of the
                  // peer's first certificate byte by byte. Lengths must match before any byte is
                  // compared.
                  myCert = sslHandlers[0].getEngine().getSession().getLocalCertificates()[0].getPublicKey().getEncoded();
                  if (myCert != null) {
                     try {
                        theirCert = sslHandlers[1].getEngine().getSession().getPeerCertificates()[0].getPublicKey().getEncoded();
                        if (theirCert == null) { verified = false;err = "0 - bad cert zero"; } 
                        else if (theirCert.length == myCert.length) { verified = true;
                           for (int iIdx = 0; iIdx < theirCert.length; iIdx++) {
                              if (myCert[iIdx] != theirCert[iIdx]) {
                                 err = "2 - bad result while comparing certificates " + iIdx + " > " + myCert[iIdx] + ":" + theirCert[iIdx];
                                 verified = false;
                                 break;
                              }
                           }
                        } else { err = "1 - bad length of certificate " + myCert.length + ":" + theirCert.length; }
                           
                        if (! verified && theirCert != null) {
                           // Falls back to a list of trusted digests. The search wraps the digest
                           // in commas, so the list must begin and end with a comma, for example
                           // ",h1,h2,", for the first and last entries to match.
                           if (ProxyServer.trustedCertHashes.length() > 0) {
                              try {
                                 if (ProxyServer.trustedCertHashes.indexOf("," + Hasher.digest(theirCert) + ",") >= 0) {verified = true;}
                              } catch (Exception e) {}
                           }
                        }
                        // Any earlier code in err is cleared once either comparison succeeds.
                        if (verified) { err = "";} 
                     } catch (Exception e) {verified = false;err = "3 - cert main exception " + e.getMessage();}
                  }
               } catch (Exception e) {err = "4 - cert local exception " + e.getMessage();}
               
               // Codes 0 to 4 mark the failure point. The recursive call with a null future takes
               // the failure branch and forwards errorHtml to the inbound side, which also clears
               // all references, so this call must return straight after.
               if (err.length() > 0) {
                  errorHtml = err + "<br />";
                  Logger.log("HDPIH_HTTP error > " + err );
                  operationComplete(null);
                  errorHtml = "";
                  return;
               }
            }
            
            session.lastActivity = (session.clock).now();
            
            org.jboss.netty.channel.Channel out = session.inboundChannel;
            ChannelPipeline oPipe = out.getPipeline();
            ChannelBuffer b = takeBuffer();
            ChannelBuffer out_buffer = null;
            // Drains, prefixes the header and updates the session flags atomically with respect to
            // other users of outboundLock. The header buffer b comes first in the composite, ahead
            // of the drained bytes.
            synchronized (session.outboundLock) {
               HttpChannelHandler.setBusy(session, true);
               // When headerEnd is non-zero, drainPending is called once with true before the call
               // whose result is written.
               if (session.headerEnd != 0) {HttpChannelHandler.drainPending(session, null, true);}
               out_buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, HttpChannelHandler.drainPending(session, null, false));
               
               if (b != null) {out_buffer = ChannelBuffers.wrappedBuffer(new ChannelBuffer[] {b, out_buffer});}
               
               HttpChannelHandler.setHeadersSent(session, false);
               HttpChannelHandler.setBodyDone(session, true);
               // Picks up the error handler currently installed under "httperror" in the inbound
               // pipeline if it differs from the one the session holds.
               ChannelHandler check = oPipe.get("httperror");
               if (check != null && session.errorHandler != check) {
                  synchronized (session.errorLock) {session.errorHandler = (RequestFramingHandler)check;}
               }
            }
            
            // with a ttl the data is parked in pendingResponses under a random key and only that key is written
            if (ttl > 0 && channel.isOpen()) {
               boolean ok = true;
               String localStr = null;
               try{ localStr = ((java.net.InetSocketAddress)channel.getLocalAddress()).toString();} catch( Exception exc) { ok = false;}
               
               // The key is three random chars, each in 0 to 255, then "@" and the local address
               // string. For example, bytes -1, 16, 65 give chars 255, 16, 65. The first byte is
               // never 0.
               if (ok && localStr != null && localStr.length() > 0) {
                  java.util.Random r;
                  byte[] b2 = new byte[3];
                  try { r = keyRandom; r.nextBytes(b2); }catch(Exception e){b2[0] = 1; b2[1] = 2; b2[2] = 3;}
                  if (b2[0] == 0) {b2[0] = 1;}
                  
                  String id = "" + (char)(0xFF & b2[0]) + (char)(0xFF & b2[1]) + (char)(0xFF & b2[2]) + "@" + localStr;
                  
                  ok = true;
                  ProxyPipeline pc = (ProxyPipeline)out.getPipeline();
                  // Slot layout: 0 is a copy of the data, 1 is a "client > local" label, 2 is the
                  // ttl, 3 is the inner handler, and 4 is the key, which retries keep current.
                  Object[] d2 = new Object[]{null, pc.clientAddress + " > " + pc.localAddress, new int[]{ttl}, null, id};
                  // If the inner link has already closed, nothing is parked and the full data is
                  // written as usual.
                  synchronized (entry) {if (entry.linkClosed) { ok = false;} else { entry.refCount = ttl;entry.cacheKey = id; } }
                  
                  if (ok) {
                     // Stores an independent copy of the readable bytes, so the stored data does
                     // not depend on out_buffer after it is replaced.
                     d2[0] = out_buffer.copy(0, out_buffer.readableBytes());
                     d2[3] = entry;
                     entry.idleSince = entry.clock.now();
                     
                     boolean replaceBuffer = true;
                     // putIfAbsent returns the existing value on a key collision, so new random
                     // bytes are drawn until a free key is found. The loop stops early if the
                     // random source fails or the link closes, and a link close keeps the full
                     // data as the write.
                     while ( (Object) (ProxyServer.localMessages.putIfAbsent(id, d2)) != null ) {
                        b2 = new byte[3]; ok = true;
                        try { r = keyRandom; r.nextBytes(b2); }catch(Exception e){ ok = false;}
                        if (ok) { if (b2[0] == 0) {b2[0] = 1;}
                           
                           id = "" + (char)(0xFF & b2[0]) + (char)(0xFF & b2[1]) + (char)(0xFF & b2[2]) + "@" + localStr;
                           entry.cacheKey = id;
                           d2[4] = id;
                           
                           Logger.log("Already present http local string: " + id);
                           synchronized (entry) {
                              entry.cacheKey = id;
                              if (entry.linkClosed) { replaceBuffer = false; break; }
                           }
                           entry.idleSince = entry.clock.now();
                       
                        } else { break; }
                     }
                     // On success only the three random key bytes are written to the outbound
                     // channel, not the "@" suffix and not the data.
                     if (replaceBuffer) {
                        out_buffer = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, b2);
                     }
                  }
               }
            }
            
            session.firstMessageSeen = false;

            ChannelUtil.writeMessage(channel, out_buffer);

            // If the inbound side went away meanwhile, the outbound channel is closed after this
            // write flushes. Otherwise reads resume on both channels.
            if ((session.inboundChannel == null) || (! out.isOpen()) || (session.closed)) {
               ChannelUtil.closeAfterFlush(channel);
            } else {ChannelUtil.setReadable(channel, true);ChannelUtil.setReadable(out, true);}
         }
         else {
            // On failure, the session's retry counter is reset, the outbound side is marked done
            // and a close is requested. innerClosed records whether the session was already
            // closed.
            session.unregisterPending();
            synchronized(session.counterLock) {HttpChannelHandler.setRetryCount(session, 0);}
            synchronized(session.outboundLock) {HttpChannelHandler.setOutboundDone(session, true);}
            boolean innerClosed=true;
            if (! (innerClosed=session.closed)) {synchronized(session) {session.closeRequested = true;innerClosed = session.closed;}}

            if (future == null || future.getCause() == null)
            {
               if (stage > 0) {Logger.log(((channel != null)? channel.toString() : "Chan is null -") + " failure https-hdpih future null " + stage);}
            }
            else
            {
               String err = null;
               err = future.getCause().toString();
               // A ClosedChannelException or an empty cause is not logged.
               if ((err == null || err.length() <= 0 || err.indexOf("ClosedChannelException") >= 0) ) {}
               else
               {
                  Logger.log(((channel != null)? channel.toString() : "Chan is null -") + " failure https-hdpih " + stage + ((stage > 0)?" SSL TLS issue":"") + " > " + err + ((channel != null)?" outbound: " + channel.isReadable():"") + " inbound: "
                      + session.inboundChannel.isReadable() + ((channel != null)?" outbound_open: " + channel.isOpen():"")
                      );}
            }
            
            org.jboss.netty.channel.Channel out = session.inboundChannel;

            try {
               // The inbound client is told only if the session was open before this failure and
               // its channel is still open. The message is errorHtml when set, or else "HTTP " or
               // "HTTP CGI ".
               if ((! innerClosed) && out.isOpen()) {
               HttpChannelHandler.forwardMessage(session.outboundLock, out, (reusable)? "**back_server_connection**" : session.targetHost, session.targetPort,
                  (!(errorHtml.length() > 0))?
                    ((isCgi == false)? "HTTP " : "HTTP CGI ") : errorHtml );

               }
            } catch (Exception e) {}
            
            
            // Only a failure at a positive stage closes the outbound channel here.
            if ((stage > 0) && channel != null && channel.isOpen()) {
               ChannelUtil.closeChannel(channel);
            }
         }
         
         // Drops every reference, so a later call finds session null and only re-runs the
         // early-release branch with no channel to close.
         entry = null; session = null; messageEvent = null; channel = null; context = null;
         queuedArgs = null;sslHandlers = null; pendingBuffer = null;
      }
   }
