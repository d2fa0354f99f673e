/*
 * Provides a session with no connection behind it: close and both send methods do nothing, and the
 * buffer, future and context getters return null. It reports itself alive, yet canSend,
 * shouldDispatch and closeChannels all return false. Callers therefore have to accept null from
 * sendBytes, sendChunks, sendBuffer and getContext.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;

public final class NoOpSocketHandler extends AbstractSession {

  public NoOpSocketHandler(String clientId) {
    super(clientId);
  }

  @Override
  public final void close() {
  }

  /**
   * Liveness checks keep this session even though it has no context to send through.
   */
  @Override
  public final boolean isRealAlive() {
    return true;
  }

  @Override
  public final void send(String payload) {
  }

  @Override
  public final void sendBatch(Object[] remoteClients,
                             int[] destinationDelimiters,
                             String[] destinations,
                             int type,
                             String payload,
                             boolean encode) {
  }

  @Override
  public final ChannelBuffer sendBytes(byte[] payload, String destination) {
    return null;
  }

  @Override
  public final ChannelBuffer sendChunks(byte[][] payload, String destination) {
    return null;
  }

  @Override
  public final ChannelFuture sendBuffer(ChannelBuffer buffer) {
    return null;
  }

  @Override
  public final ChannelHandlerContext getContext() {
    return null;
  }

  @Override
  public final boolean closeChannels() {
    return false;
  }

  @Override
  public final boolean shouldDispatch() {
    return false;
  }

  @Override
  public final boolean canSend() {
    return false;
  }
}
