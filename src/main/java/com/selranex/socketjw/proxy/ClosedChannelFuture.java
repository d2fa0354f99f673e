/*
 * A ChannelFuture that is already finished and failed, with no channel attached, used to report a
 * closed connection without a real Netty future. Every wait returns at once and every state query
 * gives a fixed answer, so the future can be handed straight to a listener's operationComplete, as
 * the connect listener does when the auth handler is already closed.
 */
package com.selranex.socketjw.proxy;

import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public final class ClosedChannelFuture implements ChannelFuture
{
    /**
     * Never null after construction, unless setFailure is later called with null.
     */
    private Throwable cause;

    public ClosedChannelFuture()
    {
        cause = new ClosedChannelException();
    }

    public ClosedChannelFuture(Throwable exception)
    {
        // Passing null, as the connect listener does, yields the same ClosedChannelException as
        // the no-argument constructor.
        cause = exception != null ? exception : new ClosedChannelException();
    }

    @Override
    public final boolean isSuccess()
    {
        return false;
    }

    @Override
    public final boolean setSuccess()
    {
        return false;
    }

    @Override
    public final Channel getChannel()
    {
        return null;
    }

    @Override
    public final boolean isDone()
    {
        return true;
    }

    @Override
    public final boolean isCancelled()
    {
        return false;
    }

    @Override
    public final Throwable getCause()
    {
        return cause;
    }

    @Override
    public final boolean cancel()
    {
        return false;
    }

    @Override
    public final boolean setFailure(Throwable cause)
    {
        // Replaces the cause and reports true, yet isSuccess stays false and isDone stays true
        // whatever is passed.
        this.cause = cause;
        return true;
    }

    @Override
    public final boolean setProgress(long amount, long current, long total)
    {
        return false;
    }

    /**
     * Listeners are neither stored nor called, so code must invoke operationComplete itself with
     * this future.
     */
    @Override
    public final void addListener(ChannelFutureListener listener)
    {

    }

    @Override
    public final void removeListener(ChannelFutureListener listener)
    {

    }

    @Override
    public final ChannelFuture sync()
    {
        return this;
    }

    @Override
    public final ChannelFuture syncUninterruptibly()
    {
        return this;
    }

    @Override
    public final ChannelFuture await() 
    {
        return this;
    }

    @Override
    public final ChannelFuture awaitUninterruptibly()
    {
        return this;
    }

    /**
     * The timed waits return true, as the future is done.
     */
    @Override
    public final boolean await(long timeout, TimeUnit unit)
    {
        return true;
    }

    @Override
    public final boolean await(long timeoutMillis)
    {
        return true;
    }

    @Override
    public final boolean awaitUninterruptibly(long timeout, TimeUnit unit)
    {
        return true;
    }

    @Override
    public final boolean awaitUninterruptibly(long timeoutMillis)
    {
        return true;
    }

}
