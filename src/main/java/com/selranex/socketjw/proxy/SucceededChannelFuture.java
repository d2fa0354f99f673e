/*
 * A ChannelFuture that is already finished and successful, with no channel, for handing to
 * listeners that expect a completed operation. Queries return fixed values and every wait returns
 * at once, since nothing is ever pending.
 */
package com.selranex.socketjw.proxy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public final class SucceededChannelFuture implements ChannelFuture
{
   
    /**
     * Holds a placeholder Throwable even though the future reports success, so getCause is never
     * null unless setFailure sets it to null; callers must test isSuccess rather than the cause.
     */
    private Throwable cause;

    {
        cause = new Throwable("ChannelFutureSuccess emulation");
    }

    @Override
    public final boolean isSuccess()
    {
        return true;
    }

    @Override
    public final boolean setSuccess()
    {
        return true;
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
        // Only the cause changes; isSuccess keeps returning true after a failure is set.
        this.cause = cause;
        return true;
    }

    @Override
    public final boolean setProgress(long amount, long current, long total)
    {
        return false;
    }

    /**
     * The listener is dropped without being called, so callers must call operationComplete
     * directly.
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

    @Override
    public final boolean await(long timeout, TimeUnit unit)
    {
        // Returns true at once without waiting, since the future counts as done.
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
