/*
 * Runs as a task that keeps polling the owner's queue until the owner's pendingCount, decremented
 * once per pass under the queue's lock, reaches zero, and then clears the owner's binding flag.
 * Each session polled is either registered under a derived hash or closed when the back channel is
 * gone or the owner is closed. Hash clashes are retried with a new sequence number.
 */
package com.selranex.socketjw.proxy;

import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.codec.Base64;
import com.Logger;

import crypto.Bytes;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;

/**
 * Drains owner.pendingRequests, gives each session a hash, registers it in
 * ProxyServer.backConnections and writes a one-byte reply to the back channel.
 */
final class
SessionBinder
	implements Runnable
{
	private BackServerProxy owner;
	private String prefix;
	
	SessionBinder( final BackServerProxy owner, final String prefix)
	{
		this.owner = owner;
		this.prefix = prefix;
	}

	@Override
	public final void
	run()
	{
		final BackServerProxy owner = this.owner;
		
		this.owner = null;
		
		String prefix;

		// Example: "localhost/~~abc" becomes "/~~abc#", since substring(9) keeps the slash; any
		// other prefix just gets "#" appended.
		if( this.prefix.startsWith( "localhost/~~" ) )
		{
			prefix = this.prefix.substring( 9 ) + "#";
		}//if( this.prefix.startsWith( "localhost/~~" ) )
		else
		{
			prefix = this.prefix + "#";
		}//else
		
		this.prefix = prefix;

		while( true )
		{
			ChannelSession session = (ChannelSession)owner.pendingRequests.poll();

			if( session != null )
			{
				// The pipeline is detached while the session is unregistered and is put back only
				// after a hash has been set.
				final ChannelPipeline pipeline = session.pipeline;
				
				session.pipeline = null;

				// register the session under a fresh hash

				Channel channel = owner.getBackChannel();

				if(channel == null || !channel.isOpen() || owner.closed )
				{
					session.close(null);
				}//if
				else
				{
					while( true )
					{
						// Each attempt takes a new sequence number, so a retry after a clash
						// yields a different hash.
						long currentSequence = owner.nextSequence();
						
						final byte[] seq;

						String sequence = "" + currentSequence;

						// The decimal sequence is hashed with routeBytes, Base64 encoded and
						// stripped of trailing '=' padding. That result is hashed with secretBytes
						// in the same way, and then a hash of that string with saltBytes is
						// appended. The final string is the prefix plus two padding-free Base64
						// parts.
						seq = Bytes.hash(owner.routeBytes, sequence);

						sequence = Base64.encode(seq);

						while( sequence.endsWith( "=" ) )
						{
							sequence = sequence.substring( 0, sequence.length() - 1 );
						}//while( sequence.endsWith( "=" ) )

						sequence = Base64.encode(Bytes.hash(owner.secretBytes, sequence));

						while( sequence.endsWith( "=" ) )
						{
							sequence = sequence.substring( 0, sequence.length() - 1 );
						}//while( sequence.endsWith( "=" ) )

						sequence += Base64.encode(Bytes.hash(owner.saltBytes, sequence));

						while( sequence.endsWith( "=" ) )
						{
							sequence = sequence.substring( 0, sequence.length() - 1 );
						}//while( sequence.endsWith( "=" ) )

						sequence = prefix + sequence;

						session.setHash(sequence);
						session.pipeline = pipeline;

						// The back channel is checked again after the hashing; if it closed in the
						// meantime, the session is undone and closed rather than registered.
						Channel c = owner.getBackChannel();

						if(c == null || !c.isOpen() || owner.closed )
						{
							session.setHash(null);
							session.pipeline = null;
							session.close(null);

							break;
						}//if

						// The connect time is stamped before publication, so a session found in
						// the map already counts as alive.
						session.markConnected();

						// On a clash the existing entry stays in the map, this session's state is
						// cleared, replyCodes[1] is written, and the loop retries with the next
						// sequence.
						if(ProxyServer.backConnections.putIfAbsent(sequence, session)
								!= null )
						{
							session.setHash(null);
							session.pipeline = null;
							session.reset();

							byte header = Constants.replyCodes[1];
							
							byte[] bytes = new byte[] { header };
							
							ChannelBuffer buff = ChannelBuffers.wrappedBuffer(
								ByteOrder.BIG_ENDIAN, bytes);
							
							ChannelUtil.writeMessage(c, buff );
							
							Logger.log(
								"backServerProxy unexpected" +
								" - already present hash: " + sequence);

							continue;
						}//if

						// Only a successful registration writes replyCodes[0] and ends the retry
						// loop.
						byte header = Constants.replyCodes[0];
						
						byte[] bytes = new byte[] { header };
						
						ChannelBuffer buff = ChannelBuffers.wrappedBuffer(
							ByteOrder.BIG_ENDIAN, bytes);

						ChannelUtil.writeMessage(c, buff );
						
						break;
					}//end loop
				}//else
			}//if

			// one pending request handled per pass
			synchronized(owner.pendingRequests)
			{
				// The count also drops on a pass where poll returned null. While it stays above
				// zero the outer loop polls again; at zero the binding flag is cleared inside the
				// same lock.
				if(--owner.pendingCount > 0 )
				{
					continue;
				}//if

				owner.setBinding(false);
			}//sync

			return;
		}//end loop
	}//end run()
}//SessionBinder
