/*
 * Wraps one payload tied to a Netty channel and stamps it with the clock's time at creation.
 * takeIfChannelClosed hands the payload over at most once under a private lock, and only after the
 * channel has closed, and it returns it only within 60000 ms of creation.
 */
package com.selranex.socketjw;

import com.Clock;

public final class ExpiringChannelPayload {

  private Object[] payload;
  private long timestamp;
  private org.jboss.netty.channel.Channel channel = null;
  private Clock clock = Clock.create();
  private Object lock = new Object();

  public ExpiringChannelPayload(Object[] payload, org.jboss.netty.channel.Channel channel) {
    this.channel = channel;
    this.payload = payload;
    this.timestamp = clock.nowMillisSynced();
  }

  public final void clear() {
    payload = null;
    channel = null;
  }

  final Object[] takeIfChannelClosed() {
    synchronized (lock) {
      if ( channel == null || channel.isOpen() ) return null;
      Object[] p  = payload;
      payload     = null;
      channel     = null;
      // The payload is cleared even when it has expired: created at t and taken at t+60000, it
      // returns null.
      return p != null && ( clock.nowMillisSynced() - timestamp < 60000l )
                 ? p
                 : null;
    }
  }

  public final boolean isFresh() {
    return payload != null &&
               channel != null &&
               clock.nowMillisSynced() - timestamp < 60000l;
  }
}
