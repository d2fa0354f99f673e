/*
 * Keeps, under one key, a queue of payloads that are each tied to a Netty channel, and hands a
 * payload out only after its channel has closed and while it is within the 60-second window of
 * ExpiringChannelPayload. takePayload and release lock on this instance. release drops stale
 * entries from the head of the queue, and once the queue is empty it unregisters this client from
 * ProxyServer.balanceChannelClients.
 */
package com.selranex.socketjw;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.Logger;

public final class BalanceChannelClient {

  private String key;
  private ConcurrentLinkedQueue<ExpiringChannelPayload> payloads = new ConcurrentLinkedQueue<ExpiringChannelPayload>();


  public BalanceChannelClient(String key,
                              Object[] payload,
                              org.jboss.netty.channel.Channel channel) {
    this.key = key;
    addPayload(payload, channel);
  }

  public final Object[] takePayload() {
    if (!payloads.isEmpty()) {
      synchronized (this) {
        final Object[] queue = payloads.toArray();
        // Scans from the tail of the FIFO snapshot, so the most recently added entry whose channel
        // has closed is the one returned.
        for (int i = queue.length - 1; i >= 0; --i) {
          ExpiringChannelPayload f1 = (ExpiringChannelPayload) queue[i];
          if (f1 != null) {
            Object[] p = f1.takeIfChannelClosed();
            if (p != null) {
              try {
                payloads.remove(f1);
              } catch (Exception e) {
              }
              return p;
            }
          }
        }
      }
    }
    return null;
  }

  public final void release() {
    synchronized (this) {
      Iterator iterator;
      ExpiringChannelPayload f1;
      // A new iterator is made on each pass, so next() is always the current head, which poll then
      // removes; the loop stops at the first fresh entry.
      while ((iterator = payloads.iterator()).hasNext()
                 && (f1 = (ExpiringChannelPayload) iterator.next()) != null && !f1.isFresh()) {
        f1.clear();
        payloads.poll();
      }
      if (payloads.isEmpty()) {
        // The two-argument remove drops the mapping only while the key still maps to this very
        // instance.
        if (!ProxyServer.balanceChannelClients.remove(key, this)) {
          Logger.log(new StringBuilder("Balance client postpone removing failed: ")
                                  .append(this).toString());
        }
      }
    }
  }

  public final synchronized void addPayload(Object[] payload, org.jboss.netty.channel.Channel c) {
    payloads.add(new ExpiringChannelPayload(payload, c));
  }


}
