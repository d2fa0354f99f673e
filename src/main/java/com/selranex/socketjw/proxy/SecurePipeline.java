package com.selranex.socketjw.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelSink;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ExceptionEvent;

import com.Logger;

/**
 * Pipeline that holds the handlers of a connection to a back server until PipelineRestorer moves
 * them onto the back channel's own pipeline. Its nodes are DefaultHandlerContexts and, until it
 * is attached, its sink is a DetachedSink. Handlers are added and removed here without the
 * lifecycle callbacks, so moving a handler away (an SslHandler above all, whose engine closes on
 * removal) leaves it intact for its new pipeline.
 */
public final class
SecurePipeline
	implements ChannelPipeline
{
	private static final ChannelSink detachedSink = new DetachedSink();

	private volatile Channel channel;
	private volatile ChannelSink sink;

	private volatile DefaultHandlerContext head;
	private volatile DefaultHandlerContext tail;

	private final Map<String, DefaultHandlerContext> name2ctx =
		new HashMap<String, DefaultHandlerContext>(4);

	public SecurePipeline()
	{
	}//SecurePipeline()


	@Override
	public final Channel
	getChannel()
	{
		return channel;
	}//getChannel()

	@Override
	public final ChannelSink
	getSink()
	{
		ChannelSink sink = this.sink;
		if(sink == null)
		{
			return detachedSink;
		}//if
		return sink;
	}//getSink()

	@Override
	public final void
	attach(Channel channel, ChannelSink sink)
	{
		if(channel == null)
		{
			throw new NullPointerException( "channel" );
		}//if
		if(sink == null)
		{
			throw new NullPointerException( "sink" );
		}//if
		if(this.channel != null || this.sink != null)
		{
			throw new IllegalStateException( "attached already" );
		}//if
		this.channel = channel;
		this.sink = sink;
	}//attach()

	@Override
	public final boolean
	isAttached()
	{
		return sink != null;
	}//isAttached()

	@Override
	public final synchronized void
	addFirst(String name, ChannelHandler handler)
	{
		link( null, head, name, handler );
	}//addFirst()

	@Override
	public final synchronized void
	addLast(String name, ChannelHandler handler)
	{
		link( tail, null, name, handler );
	}//addLast()

	@Override
	public final synchronized void
	addBefore(String baseName, String name, ChannelHandler handler)
	{
		DefaultHandlerContext ctx = getContextOrDie( baseName );
		link( ctx.prev, ctx, name, handler );
	}//addBefore()

	@Override
	public final synchronized void
	addAfter(String baseName, String name, ChannelHandler handler)
	{
		DefaultHandlerContext ctx = getContextOrDie( baseName );
		link( ctx, ctx.next, name, handler );
	}//addAfter()

	@Override
	public final synchronized void
	remove(ChannelHandler handler)
	{
		remove( getContextOrDie( handler ) );
	}//remove()

	@Override
	public final synchronized ChannelHandler
	remove(String name)
	{
		return remove( getContextOrDie( name ) ).getHandler( );
	}//remove()

	@Override
	@SuppressWarnings("unchecked")
	public final synchronized <T extends ChannelHandler> T
	remove(Class<T> handlerType)
	{
		return (T) remove( getContextOrDie( handlerType ) ).getHandler( );
	}//remove()

	private DefaultHandlerContext
	remove(DefaultHandlerContext ctx)
	{
		unlink( ctx );
		return ctx;
	}//remove()

	@Override
	public final synchronized ChannelHandler
	removeFirst()
	{
		return removeEnd( head );
	}//removeFirst()

	@Override
	public final synchronized ChannelHandler
	removeLast()
	{
		return removeEnd( tail );
	}//removeLast()

	/**
	 * Removes the head or the tail; NoSuchElementException when the pipeline is empty.
	 */
	private ChannelHandler
	removeEnd(DefaultHandlerContext end)
	{
		if(name2ctx.isEmpty())
		{
			throw new java.util.NoSuchElementException( );
		}//if
		unlink( end );
		return end.getHandler( );
	}//removeEnd()

	@Override
	public final synchronized void
	replace(ChannelHandler oldHandler, String newName, ChannelHandler newHandler)
	{
		replace( getContextOrDie( oldHandler ), newName, newHandler );
	}//replace()

	@Override
	public final synchronized ChannelHandler
	replace(String oldName, String newName, ChannelHandler newHandler)
	{
		return replace( getContextOrDie( oldName ), newName, newHandler );
	}//replace()

	@Override
	@SuppressWarnings("unchecked")
	public final synchronized <T extends ChannelHandler> T
	replace(Class<T> oldHandlerType, String newName, ChannelHandler newHandler)
	{
		return (T) replace( getContextOrDie( oldHandlerType ), newName, newHandler );
	}//replace()

	private ChannelHandler
	replace(DefaultHandlerContext ctx, String newName, ChannelHandler newHandler)
	{
		if(ctx == head)
		{
			removeFirst( );
			addFirst( newName, newHandler );
		}
		else if(ctx == tail)
		{
			removeLast( );
			addLast( newName, newHandler );
		}
		else
		{
			boolean sameName = ctx.getName( ).equals( newName );
			if(!sameName)
			{
				checkDuplicateName( newName );
			}//if
			DefaultHandlerContext prev = ctx.prev;
			DefaultHandlerContext next = ctx.next;
			DefaultHandlerContext newCtx =
				new DefaultHandlerContext( this, prev, next, newName, newHandler );
			prev.next = newCtx;
			next.prev = newCtx;
			if(!sameName)
			{
				name2ctx.remove( ctx.getName( ) );
			}//if
			name2ctx.put( newName, newCtx );
		}//if
		return ctx.getHandler( );
	}//replace()

	@Override
	public final synchronized ChannelHandler
	getFirst()
	{
		return handlerOf( head );
	}//getFirst()

	@Override
	public final synchronized ChannelHandler
	getLast()
	{
		return handlerOf( tail );
	}//getLast()

	@Override
	public final synchronized ChannelHandler
	get(String name)
	{
		return handlerOf( name2ctx.get( name ) );
	}//get()

	@Override
	@SuppressWarnings("unchecked")
	public final synchronized <T extends ChannelHandler> T
	get(Class<T> handlerType)
	{
		return (T) handlerOf( getContext( handlerType ) );
	}//get()

	@Override
	public final synchronized ChannelHandlerContext
	getContext(String name)
	{
		if(name == null)
		{
			throw new NullPointerException( "name" );
		}//if
		return name2ctx.get( name );
	}//getContext()

	@Override
	public final synchronized ChannelHandlerContext
	getContext(ChannelHandler handler)
	{
		if(handler == null)
		{
			throw new NullPointerException( "handler" );
		}//if
		for(DefaultHandlerContext ctx = head; ctx != null; ctx = ctx.next)
		{
			if(ctx.getHandler( ) == handler)
			{
				return ctx;
			}//if
		}//end loop
		return null;
	}//getContext()

	@Override
	public final synchronized ChannelHandlerContext
	getContext(Class<? extends ChannelHandler> handlerType)
	{
		if(handlerType == null)
		{
			throw new NullPointerException( "handlerType" );
		}//if
		for(DefaultHandlerContext ctx = head; ctx != null; ctx = ctx.next)
		{
			if(handlerType.isAssignableFrom( ctx.getHandler( ).getClass( ) ))
			{
				return ctx;
			}//if
		}//end loop
		return null;
	}//getContext()

	@Override
	public final List<String>
	getNames()
	{
		List<String> list = new ArrayList<String>( );
		for(DefaultHandlerContext ctx = head; ctx != null; ctx = ctx.next)
		{
			list.add( ctx.getName( ) );
		}//end loop
		return list;
	}//getNames()

	/**
	 * Names and handlers from first to last.
	 */
	@Override
	public final Map<String, ChannelHandler>
	toMap()
	{
		Map<String, ChannelHandler> map = new LinkedHashMap<String, ChannelHandler>( );
		for(DefaultHandlerContext ctx = head; ctx != null; ctx = ctx.next)
		{
			map.put( ctx.getName( ), ctx.getHandler( ) );
		}//end loop
		return map;
	}//toMap()

	@Override
	public final String
	toString()
	{
		StringBuilder buf = new StringBuilder( getClass( ).getSimpleName( ) ).append( '{' );
		for(DefaultHandlerContext ctx = head; ctx != null; ctx = ctx.next)
		{
			if(ctx != head)
			{
				buf.append( ", " );
			}//if
			buf.append( '(' ).append( ctx.getName( ) ).append( " = " )
				.append( ctx.getHandler( ).getClass( ).getName( ) ).append( ')' );
		}//end loop
		return buf.append( '}' ).toString( );
	}//toString()

	@Override
	public final void
	sendUpstream(ChannelEvent e)
	{
		DefaultHandlerContext head = findUpstreamContext( this.head );
		if(head == null)
		{
			// no upstream handler: the event is dropped
			return;
		}//if
		sendUpstream( head, e );
	}//sendUpstream()

	final void
	sendUpstream(DefaultHandlerContext ctx, ChannelEvent e)
	{
		try
		{
			((ChannelUpstreamHandler) ctx.getHandler( )).handleUpstream( ctx, e );
		}
		catch(Throwable t)
		{
			notifyHandlerException( e, t );
		}//end try/catch
	}//sendUpstream()

	@Override
	public final void
	sendDownstream(ChannelEvent e)
	{
		DefaultHandlerContext tail = findDownstreamContext( this.tail );
		if(tail == null)
		{
			try
			{
				getSink( ).eventSunk( this, e );
			}
			catch(Throwable t)
			{
				notifyHandlerException( e, t );
			}//end try/catch
			return;
		}//if
		sendDownstream( tail, e );
	}//sendDownstream()

	final void
	sendDownstream(DefaultHandlerContext ctx, ChannelEvent e)
	{
		try
		{
			((ChannelDownstreamHandler) ctx.getHandler( )).handleDownstream( ctx, e );
		}
		catch(Throwable t)
		{
			// the failed write or operation learns of it through its future as well
			e.getFuture( ).setFailure( t );
			notifyHandlerException( e, t );
		}//end try/catch
	}//sendDownstream()

	/**
	 * The first upstream handler from ctx on towards the last, null when there is none.
	 */
	final DefaultHandlerContext
	findUpstreamContext(DefaultHandlerContext ctx)
	{
		DefaultHandlerContext realCtx = ctx;
		while(realCtx != null && !realCtx.canHandleUpstream( ))
		{
			realCtx = realCtx.next;
		}//end loop
		return realCtx;
	}//findUpstreamContext()

	/**
	 * The first downstream handler from ctx on towards the first, null when there is none.
	 */
	final DefaultHandlerContext
	findDownstreamContext(DefaultHandlerContext ctx)
	{
		DefaultHandlerContext realCtx = ctx;
		while(realCtx != null && !realCtx.canHandleDownstream( ))
		{
			realCtx = realCtx.prev;
		}//end loop
		return realCtx;
	}//findDownstreamContext()

	@Override
	public final ChannelFuture
	execute(Runnable task)
	{
		return getSink( ).execute( this, task );
	}//execute()

	/**
	 * Hands a handler's exception to the sink; an exception raised while an exception event was
	 * handled, or thrown back by the sink, is only logged.
	 */
	final void
	notifyHandlerException(ChannelEvent e, Throwable t)
	{
		if(e instanceof ExceptionEvent)
		{
			Logger.log( "SecurePipeline exception while handling an exception event: " + t );
			return;
		}//if

		ChannelPipelineException pe;
		if(t instanceof ChannelPipelineException)
		{
			pe = (ChannelPipelineException) t;
		}
		else
		{
			pe = new ChannelPipelineException( t );
		}//if

		try
		{
			getSink( ).exceptionCaught( this, e, pe );
		}
		catch(Exception e1)
		{
			Logger.log( "SecurePipeline exception raised by the sink: " + e1 );
		}//end try/catch
	}//notifyHandlerException()

	/**
	 * Puts a new context for the handler between prev and next, which are neighbours; a null prev
	 * makes it the head, a null next the tail.
	 */
	private void
	link(DefaultHandlerContext prev, DefaultHandlerContext next, String name, ChannelHandler handler)
	{
		checkDuplicateName( name );
		DefaultHandlerContext ctx =
			new DefaultHandlerContext( this, prev, next, name, handler );
		if(prev == null)
		{
			head = ctx;
		}
		else
		{
			prev.next = ctx;
		}//if
		if(next == null)
		{
			tail = ctx;
		}
		else
		{
			next.prev = ctx;
		}//if
		name2ctx.put( name, ctx );
	}//link()

	/**
	 * Takes ctx, a context of this pipeline, out of the list and the name map.
	 */
	private void
	unlink(DefaultHandlerContext ctx)
	{
		DefaultHandlerContext prev = ctx.prev;
		DefaultHandlerContext next = ctx.next;
		if(prev == null && next == null)
		{
			head = tail = null;
			name2ctx.clear( );
			return;
		}//if
		if(prev == null)
		{
			head = next;
		}
		else
		{
			prev.next = next;
		}//if
		if(next == null)
		{
			tail = prev;
		}
		else
		{
			next.prev = prev;
		}//if
		name2ctx.remove( ctx.getName( ) );
	}//unlink()

	/**
	 * The handler of ctx, null without a context.
	 */
	private static ChannelHandler
	handlerOf(ChannelHandlerContext ctx)
	{
		if(ctx == null)
		{
			return null;
		}//if
		return ctx.getHandler( );
	}//handlerOf()

	private void
	checkDuplicateName(String name)
	{
		if(name2ctx.containsKey( name ))
		{
			throw new IllegalArgumentException( "Duplicate handler name: " + name );
		}//if
	}//checkDuplicateName()

	private DefaultHandlerContext
	getContextOrDie(String name)
	{
		return orDie( getContext( name ), name );
	}//getContextOrDie()

	private DefaultHandlerContext
	getContextOrDie(ChannelHandler handler)
	{
		return orDie( getContext( handler ), handler.getClass( ).getName( ) );
	}//getContextOrDie()

	private DefaultHandlerContext
	getContextOrDie(Class<? extends ChannelHandler> handlerType)
	{
		return orDie( getContext( handlerType ), handlerType.getName( ) );
	}//getContextOrDie()

	/**
	 * The context found, or NoSuchElementException naming what was looked for.
	 */
	private static DefaultHandlerContext
	orDie(ChannelHandlerContext ctx, String what)
	{
		if(ctx == null)
		{
			throw new java.util.NoSuchElementException( what );
		}//if
		return (DefaultHandlerContext) ctx;
	}//orDie()
}//SecurePipeline
