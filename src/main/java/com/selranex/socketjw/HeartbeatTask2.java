/*
 * Runs as a background housekeeping loop that, roughly every 20 seconds, sweeps shared static
 * registries kept on ProxyServer, RequestFramingHandler, WebSocketHandler, ConnectionRegistry and
 * ProxyRegistry. run waits first and then loops until stop sets the flag and wakes it. Each pass
 * runs the sweeps in a fixed order, and each sweep has its own guard so one failure does not skip
 * the rest. Sweeps either drop stale entries themselves or call a per-entry check method that owns
 * its own timeout logic. Most removals use the two-argument remove(key, value), so an entry that
 * was replaced concurrently under the same key is left in place.
 */
package com.selranex.socketjw;

import java.util.Collection;
import java.util.Enumeration;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.ssl.SslHandler;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.proxy.ChannelSession;
import com.selranex.socketjw.proxy.HostEntry;
import com.selranex.socketjw.proxy.ProxyConnection;
import com.selranex.socketjw.proxy.ProxyRegistry;

/**
 * Implements Runnable so the caller decides which thread drives the loop; stop may be called from
 * any other thread.
 */
public final class HeartbeatTask2 implements Runnable
{
    /**
     * volatile so the looping thread sees the flag written by stop without taking a lock.
     */
    private volatile boolean stopRequested;
    /**
     * Clock used only to space passes apart; the sweeps read their own clocks.
     */
    private Clock hc;
    /**
     * Starts at 0, so the first pass after the initial wait normally passes the 19500 ms check.
     */
    private long lastRunTime;
    /**
     * Shared by all instances and set in the static initializer, so it exists before any run call;
     * only iterateDisconnectedClients reads it.
     */
    protected static Clock systemClock;
    public final void stop(){
        this.stopRequested = true;
        // The flag is set before notifyAll, so a thread woken from wait sees stop and leaves the
        // loop at once instead of sleeping another 20 seconds; exceptions from the monitor are
        // ignored.
        try{synchronized(this){notifyAll();}}catch(Exception e){}
    }

    public HeartbeatTask2(){
        this.stopRequested = false;
        this.hc = Clock.create();
        this.lastRunTime=0;
    }
    
/* -------------------------------------------------------- */
/* Clear all channels from tracking list which has timed out */
/* -------------------------------------------------------- */
    private static void iterateChannels()
    {
        // An entry counts as timed out when its created time was never set (below 1), when more
        // than 20000 ms have passed on its session's synced clock, or when its channel is null or
        // no longer open. Example: created at 1000 and now 25000 gives 24000 > 20000, so it is
        // removed.
        if(ProxyServer.timeOutChannels.isEmpty()) return;
        Collection<ConnectionSession> l = ProxyServer.timeOutChannels.values();
        // Removal inside the loop goes through removeTimedOutChannel; each entry has its own catch
        // so one bad session does not end the sweep.
        for (ConnectionSession c2 : l) {
            try{    
                if( c2.getCreatedTime()<1 ) removeTimedOutChannel(c2);
                else if( c2.getSession2().nowMillisSynced()- c2.getCreatedTime() > 20000 ) removeTimedOutChannel(c2);
                else { Channel c=c2.getChannel();
                    if( c==null ) removeTimedOutChannel(c2);
                    else if( !c.isOpen() ) removeTimedOutChannel(c2);
                }
            }catch(Exception e3){ Logger.log("Exception in iterateChannels: "+e3.toString());}
        }
    }

    private static void iterateBalancedClients()
    {
      // Calls release on every balance client each pass; the client decides what release does.
      if(ProxyServer.balanceClients.isEmpty()) return;
      Collection<BalanceClient> l = ProxyServer.balanceClients.values();
      for (BalanceClient c2 : l) {
          try{    
                c2.release();
          }catch(Exception e3){ Logger.log("Exception in iterateBalancedClients: "+e3.toString());}
      }
    }

    private static void iterateBalanceClientsPostpone()
    {
      // Same pattern as iterateBalancedClients, applied to the channel-based balance clients.
      if(ProxyServer.balanceChannelClients.isEmpty()) return;
      Collection<BalanceChannelClient> l = ProxyServer.balanceChannelClients.values();
      for (BalanceChannelClient c2 : l) {
          try{
                c2.release();
          }catch(Exception e3){ Logger.log("Exception in iterateBalanceClientsPostpone: "+e3.toString());}
      }
    }

    @Override
    public final void run() {
       // The first sweep happens no earlier than about 20 seconds after start, unless stop wakes
       // the thread first.
       try{synchronized(this){this.wait(20000);}}catch(Exception e){}
       while(!this.stopRequested)
       {
            
            long rt2;
            // A pass runs only if at least 19500 ms have passed since the last one, so wakeups
            // from notifyAll or spurious returns from wait do not cause extra sweeps. Example:
            // last 40000 and now 52000 gives 12000 < 19500, so the pass is logged as too fast and
            // skipped.
            if( (rt2=this.hc.nowMillis())- this.lastRunTime < 19500)
            {
                Logger.log("HeartbeatTaskChannelOpen to fast loop: "+(rt2- this.lastRunTime));
                // Clock went backwards: restart the interval from now
                if( rt2- this.lastRunTime<0 ) 
                {
                    // Without this reset, a clock that jumped back would make the difference
                    // negative for a long time and block every pass.
                    this.lastRunTime=rt2;
                }
            }
            else
            {
                // Set before the sweeps so the interval is measured from the start of each pass,
                // not from its end.
                this.lastRunTime=rt2;

                // The order is fixed: timed-out channels are cleared first, and TCP timeouts are
                // checked last.
                try{this.iterateChannels();}catch( Exception e){Logger.log("-Exception in iterateChannels: "+e.toString());}
                try{this.iterateBalancedClients();}catch( Exception e){Logger.log("-Exception in iterateBalanceClients: "+e.toString());}
                try{this.iterateBalanceClientsPostpone();}catch( Exception e){Logger.log("-Exception in iterateBalanceClientsPostpone: "+e.toString());}
                try{this.iterateTrafficHeaders();}catch( Exception e){Logger.log("-Exception in iterateTrafficHeaders: "+e.toString());}
                try{this.iterateChanUtilize();}catch( Exception e){Logger.log("-Exception in iterateChanUtilize: "+e.toString());}
                try{this.iterateChanOnFlushClosed();}catch( Exception e){Logger.log("-Exception in iterateChanOnFlushClosed: "+e.toString());}
                try{this.iterateChanOnIdle();}catch( Exception e){Logger.log("-Exception in iterateChanOnIdle: "+e.toString());}
                try{this.iterateHttpErrUp();}catch( Exception e){Logger.log("-Exception in iterateHttpErrUp: "+e.toString());}
                try{this.iterateHttpErrDown();}catch( Exception e){Logger.log("-Exception in iterateHttpErrDown: "+e.toString());}
                try{this.iterateClientTickets();}catch( Exception e){Logger.log("-Exception in iterateClientTickets: "+e.toString());}
                try{this.iterateDeleteTickets();}catch( Exception e){Logger.log("-Exception in iterateDeleteTickets: "+e.toString());}
                try{this.iterateLogonPass();}catch( Exception e){Logger.log("-Exception in iterateLogonPass: "+e.toString());}
                try{this.iterateDisconnectedClients();}catch( Exception e){Logger.log("-Exception in iterateDisconnectedClients: "+e.toString());}
                try{this.iterateAntiBrute();}catch( Exception e){Logger.log("-Exception in iterateAntiBrute: "+e.toString());}
                try{this.iterateLocalHTTPMessages();}catch( Exception e){Logger.log("-Exception in iterateLocalHTTPMessages: "+e.toString());}
                try{this.iterateRDPClients();}catch( Exception e){Logger.log("-Exception in iterateRDP_Client: "+e.toString());}
                try{this.iterateRDGClients();}catch( Exception e){Logger.log("-Exception in iterateRDG_Client: "+e.toString());}
                try{this.iterateBackConnections();}catch( Exception e){Logger.log("-Exception in iterateBackConnections: "+e.toString());}
                try{this.iterateProxyAlive();}catch( Exception e){Logger.log("-Exception in iterateProxyAlive: "+e.toString());}
                try{this.iterateTcpTimeout();}catch( Exception e){Logger.log("-Exception in iterateTCPtimeout: "+e.toString());}
            }
            
            // The 20000 ms wait is a little longer than the 19500 ms threshold, so normal timer
            // jitter does not trigger the too-fast branch.
            try{synchronized(this){this.wait(20000);}}catch(Exception e){}
        }
    }

    /**
     * A session that is already closed and already gone from the map needs no work. If it is
     * closed but still mapped, it is logged and the cleanup below still runs.
     */
    private static void removeTimedOutChannel(ConnectionSession c) {
        if(c.isClosed()) { 
            if(!ProxyServer.timeOutChannels.containsValue( c)) return; else Logger.log("TimeOutChannel still contained: "+c);
        }
        else
        {
            boolean closed;
            // Re-reads the closed state under the attachment lock, which is the same lock used
            // below around setActive.
            synchronized(c.getAttachment()) { closed=c.isClosed();}
            if(closed)
            {
                if(!ProxyServer.timeOutChannels.containsValue( c)) return; else Logger.log("TimeOutChannel still contained on sync: "+c);
            }
        }
        
        Channel ch=null;

        try{
          // When the session knows its channel, remove(ch, c) succeeds only if that channel still
          // maps to this session. Only the thread that wins the removal closes the session and the
          // channel.
          if(  (ch=c.getChannel())!=null )  {
              if (ProxyServer.timeOutChannels.remove(ch, c)) {
                  synchronized(c.getAttachment()){
                    c.setActive(true);
                  }
                  c.close2();
                  String p="";
                  CgiPipeline pipe=(CgiPipeline) ch.getPipeline();
                  // Labels log lines with "SSL " when the pipeline mode is above 0 or an
                  // SslHandler is installed.
                  if( pipe.mode>0 || ch.getPipeline().get( SslHandler.class)!= null ) p="SSL ";
                  if( ch.isOpen() ) {
                    // The channel is closed only if its pipeline still holds the session's handler
                    // class; otherwise the channel is assumed to be in other use and is left open.
                    if( ch.getPipeline().get( c.getHandlerClass())!=null) {
                        if(ProxyServer.verboseLogging) Logger.log(p+"Channel zero data: "+c.getUsername() );
                        ChannelUtil.closeChannel(ch);
                        // disconnect and unbind errors are ignored because closeChannel may
                        // already have torn the channel down.
                        try{ch.disconnect();}catch(Exception e1){}
                        try{ch.unbind();}catch(Exception e1){}
                    }
                    else Logger.log("HeartBeat of TimeOutChannel type 1 not found!");
                  }
                  else Logger.log( p+"Channel unconnected zero data: "+c.getUsername() );
              }
              else Logger.log("HeartBeat of TimeOutChannel not removed since mapped already to another value: "+ ch);
          }
          else
          {
              // With no channel on the session, the keys are scanned for the one that maps to c.
              // The loop stops after the first successful removal, so at most one channel is
              // closed per call.
              if (ProxyServer.timeOutChannels.containsValue( c) )
              {
                  synchronized(c.getAttachment()){
                    c.setActive(true);
                  }
                  Enumeration cs=ProxyServer.timeOutChannels.keys();
                  while( cs.hasMoreElements())
                  {
                      ch = (Channel) cs.nextElement();
                      if( ch==null ) continue;
                      if (ProxyServer.timeOutChannels.remove(ch, c))
                      {
                        String p="";
                        CgiPipeline pipe=(CgiPipeline) ch.getPipeline();
                        if( pipe.mode>0 || ch.getPipeline().get( SslHandler.class)!= null ) p="SSL ";
                        if( ch.isOpen() ) {
                            if( ch.getPipeline().get( c.getHandlerClass())!=null) {
                                if(ProxyServer.verboseLogging) Logger.log(p+"Channel 2 zero data: "+c.getUsername());
                                ChannelUtil.closeChannel(ch);
                                try{ch.disconnect();}catch(Exception e1){}
                                try{ch.unbind();}catch(Exception e1){}
                            }
                            else Logger.log("HeartBeat of TimeOutChannel type 2 not found!");
                        }
                        else Logger.log( p+"Channel 2 unconnected zero data: "+c.getUsername() );
                        break;
                      }
                  }
              }
          }
        }catch(Exception e)
        {
            // Uses getMessage, which can print null for exceptions that carry no message.
            Logger.log("Error in removeMe: "+e.getMessage() );
        }
    }

    /**
     * Each entry is an array with a Long timestamp at index 1 and its own map key as a String at
     * index 2. The length check guarantees index 2 exists before the casts.
     */
    private static void iterateLogonPass()
    {
      if( ProxyServer.logonPasses.isEmpty() ) return;
      // Inject delay of 2 minutes to the threshold time
      long threshold=ProxyServer.timeSource.nowMillisSynced()-120000;
      Collection<Object[]> l = ProxyServer.logonPasses.values();
      for (Object[] lp : l) {
        if( lp==null ) continue;
        if( lp.length<=2 ) { Logger.log("iterateLogonPass failure by length: "+lp.length); continue;  }
        try{
            if( threshold> (Long)lp[1] )
            {
                // The key is taken from the entry itself, so an entry stored under a different key
                // never matches and is only logged.
                if( !ProxyServer.logonPasses.remove((String)lp[2], lp) )
                    Logger.log("Failed to remove iterateLogonPass due no equality");
            }
        }catch(Exception e3){  Logger.log("iterateLogonPass error while looping: "+e3.getMessage());}
      }
    }

    private static void iterateTrafficHeaders()
    {
      if(ProxyServer.trafficHeaders.isEmpty()) return;
      Collection<Object> l=ProxyServer.trafficHeaders.values();
      // Null values are skipped, and refreshable values get refresh called once per pass.
      for (Object t :l) {
          if( t==null ) continue;
          try{
            if( t instanceof Refreshable )
            {
                ((Refreshable)((Object) t)).refresh();
            }
            else ProxyServer.trafficHeaders.remove(t);
          }catch(Exception e3){ Logger.log("iterateTrafficHeaders error while looping: "+e3.getMessage());}
      }
    }

    private static void iterateChanUtilize()
    {
      if(ProxyServer.idleSuspendables.isEmpty() ) return;
      Collection<Suspendable> l=ProxyServer.idleSuspendables.values();
      // Checks isSuspended on each non-null entry and hands those that report true to remove.
      for (Suspendable t :l) {
          if( t==null ) continue;
          try{
            if( t.isSuspended() )
            {
                ProxyServer.idleSuspendables.remove(t);
            }
          }catch(Exception e3){ Logger.log("iterateChanUtilize error while looping: "+e3.getMessage());}
      }
    }

    private static void iterateChanOnFlushClosed()
    {
      if(ProxyServer.pipelinesToClose.isEmpty()) return;
      Collection<CgiPipeline> l=ProxyServer.pipelinesToClose.values();
      // Checks isClosedOnFlush on each non-null pipeline and hands those that report true to
      // remove.
      for (CgiPipeline t :l) {
          if( t==null ) continue;
          try{
            if( t.isClosedOnFlush() )
            {
                ProxyServer.pipelinesToClose.remove(t);
            }
          }catch(Exception e3){ Logger.log("iterateChanOnFlushClosed error while looping: "+e3.getMessage());}
      }
    }

    private static void iterateChanOnIdle()
    {
      if(ProxyServer.requestPipelines.isEmpty()) return;
      Collection<RequestPipeline> l=ProxyServer.requestPipelines.values();
      // Checks isFinished on each non-null request pipeline and hands those that report true to
      // remove.
      for (RequestPipeline t :l) {
          if( t==null ) continue;
          try{
            if( t.isFinished() )
            {
                ProxyServer.requestPipelines.remove(t);
            }
          }catch(Exception e3){ Logger.log("iterateChanOnIdle error while looping: "+e3.getMessage());}
      }
    }

    private static void iterateHttpErrUp()
    {
      // Each handler waiting for headers applies its own timeout; this sweep only supplies the
      // periodic call.
      if(RequestFramingHandler.headerWaiters.isEmpty() ) return;
      Collection<RequestFramingHandler> l=RequestFramingHandler.headerWaiters.values();
      for (RequestFramingHandler t :l) {
          if( t==null ) continue;
          try{
            t.checkHeaderTimeout();
          }catch(Exception e3){ Logger.log("iterateHttpErrUp error while looping: "+e3.getMessage());}
      }
    }

    private static void iterateHttpErrDown()
    {
      // Same as the header sweep, applied to handlers waiting for a request body.
      if(RequestFramingHandler.bodyWaiters.isEmpty()) return;
      Collection<RequestFramingHandler> l=RequestFramingHandler.bodyWaiters.values();
      for (RequestFramingHandler t :l) {
          if( t==null ) continue;
          try{
            t.checkBodyTimeout();
          }catch(Exception e3){ Logger.log("iterateHttpErrDown error while looping: "+e3.getMessage());}
      }
    }
    
    private static void iterateClientTickets()
    {
      // Tickets indexed by cookie check their own hold expiry.
      if(WebSocketHandler.clientsByCookie.isEmpty() ) return;
      Collection<ClientTicket> l=WebSocketHandler.clientsByCookie.values();
      for (ClientTicket t :l) {
          if( t==null ) continue;
          try{
            t.checkHoldExpired();
          }catch(Exception e3){ Logger.log("iterateClientTickets error while looping: "+e3.getMessage());}
      }
    }
    
    private static void iterateDeleteTickets() {
      // Tickets indexed by tab check their own delete expiry.
      if(WebSocketHandler.clientsByTab.isEmpty() ) return;
      Collection<ClientTicket> l=WebSocketHandler.clientsByTab.values();
      for (ClientTicket t :l) {
          if( t==null ) continue;
          try{
            t.checkDeleteExpired();
          }catch(Exception e3){ Logger.log("iterateDeleteTickets error while looping: "+e3.getMessage());}
      }
    }

    /**
     * Index 0 holds a long pair: start time and a per-entry limit. An entry expires when its age
     * exceeds either the global disconnectTimeout or its own limit. Example: start 1000, limit
     * 30000, now 40000 gives 39000 > 30000, so it expires.
     */
    private static void iterateDisconnectedClients()
    {
      if( WebSocketHandler.getRdpBuffers().isEmpty() ) return;
      long Now = systemClock.nowMillis();
      Collection<Object[]> l=WebSocketHandler.getRdpBuffers().values();
      for (Object[] t :l) {
          if( t==null ) continue;
          try{
            long[] start=(long[]) t[0];
            if( (Now-start[0])>ProxyServer.disconnectTimeout || (Now-start[0])>start[1] )
            { 
                // The map key is rebuilt from indexes 1, 2 and 3 joined with the two separators.
                // It must match the format used when the entry was inserted, or removal fails and
                // is only logged.
                if( !WebSocketHandler.getRdpBuffers().remove(((String)t[1])+"$#@"+((String)t[2])+"@#$"+((String)t[3]), t))
                    Logger.log( new StringBuilder().append("Disconnected client removing failed: ").append(Now-start[0]).append(" > ").append((String)t[2]).toString() );
                else 
                    Logger.log( new StringBuilder().append("Client disconnection id removed due timeout for tab: ").append((String)t[2]).toString() );
            }
          }catch(Exception e3){ Logger.log("iterateDisconnectedClients error while looping: "+e3.getMessage());}
      }
    }

    private static void iterateAntiBrute()
    {
      if(ConnectionRegistry.hostEntries.isEmpty() ) return;
      // With anti-brute off, the whole table is cleared at once instead of purged entry by entry.
      if(!ProxyServer.antiBruteEnabled) { ConnectionRegistry.hostEntries.clear(); return; }
      long Now = ConnectionRegistry.clock.nowMillisSynced();
      Collection<HostEntry> l=ConnectionRegistry.hostEntries.values();
      for (HostEntry e :l) {
          if( e==null ) continue;
          try{
            // Each host entry drops its own expired records against one synced timestamp taken for
            // the whole pass.
            e.purgeExpired(Now);
          }catch(Exception e3){ Logger.log("iterateAntiBrute error while looping: "+e3.getMessage());}
      }
    }
    
    private static void iterateLocalHTTPMessages()
    {
      if(ProxyServer.localMessages.isEmpty()) return;
      long cnt=0L;
      String k;
      Collection<Object[]> l=ProxyServer.localMessages.values();
      for (Object[] e :l) {
          if( e==null ) continue;
          try{
            // Each entry holds the buffer at index 0, the handler at index 3 and the map key at
            // index 4.
            InboundHandler j=(InboundHandler) e[3];
            ChannelBuffer cb=(ChannelBuffer) e[0];
            k=(String)e[4];
            // Removal uses the two-argument form, and continue skips the slot clearing if another
            // value now owns the key.
            if( j==null || cb==null ) {
                // Connection or buffer already gone: drop the entry
                if( k!=null && k.length()>0 )
                {
                    if(!ProxyServer.localMessages.remove(k, e))
                    {
                        Logger.log( "iterateLocalHTTPMessages error 1, value mapped already: "+k );
                        continue;
                    }
                }
                else Logger.log("iterateLocalHTTPMessages error while looping, unexpected len 2: "+k );
                // Clearing the slots drops the references to the buffer and handler even if
                // something else still holds the array.
                e[3]=null;
                e[0]=null;
            }
            else {
                // An inactive handler is counted as a channel that was left open. The count is
                // undone if another value has taken over the key, so the final log reports only
                // entries this pass actually removed or could not key.
                if( !j.isActive() )
                {
                    cnt++;

                    if( k!=null && k.length()>0 )
                    {
                        if(!ProxyServer.localMessages.remove(k, e))
                        {
                            Logger.log( "iterateLocalHTTPMessages error 2, value mapped already: "+k );
                            cnt--;
                            continue;
                        }
                        // The handler's cache key is cleared only after its entry has been removed
                        // from the map.
                        j.clearCacheKey();
                        e[3]=null;
                        e[0]=null;
                    }
                    else Logger.log("iterateLocalHTTPMessages error while looping, unexpected len 2: "+k );
                }
            }
          }catch(Exception e3){ Logger.log("iterateLocalHTTPMessages error while looping: "+e3.getMessage());}
      }
     // A single summary line per pass instead of one line per entry.
     if(cnt>0 ) Logger.log("iterateLocalHTTPMessages unexpected unused/unclosed channels to local webserver: "+cnt);
    }
    
    private static void iterateRDPClients()
    {
      // RDP clients apply their own idle check.
      if(ProxyServer.rdpClients.isEmpty() ) return;
      Collection<RdpClient> l=ProxyServer.rdpClients.values();
      for (RdpClient c :l) {
          try{
            c.checkIdle();
          }catch(Exception e3){ Logger.log("iterateRDP_Client error while looping: "+e3.getMessage());}
      }
    }

    private static void iterateRDGClients()
    {
      // RDG clients use the same RdpClient type and the same idle check.
      if(ProxyServer.rdgClients.isEmpty()) return;
      Collection<RdpClient> l=ProxyServer.rdgClients.values();
      for (RdpClient c :l) {
          try{
            c.checkIdle();
          }catch(Exception e3){ Logger.log("iterateRDG_Client error while looping: "+e3.getMessage());}
      }
    }

    private static void iterateBackConnections()
    {
      if(ProxyServer.backConnections.isEmpty() ) return;
      Collection<ChannelSession> l=ProxyServer.backConnections.values();
      for (ChannelSession s :l) {
          try{
            // A dead session without a hash is neither removed nor closed here.
            if( !s.isAlive() )  { 
                String h=s.getHash();
                if( h!=null )
                {
                    // The hash is cleared only when this sweep removed the mapping, but
                    // close(null) runs in both cases so a dead session is always closed.
                    if( ProxyServer.backConnections.remove(h, s ) )
                    {
                        s.setHash(null);
                        Logger.log("iterateBackConnection closed due bad timing: "+s);
                    }
                    else Logger.log("iterateBackConnection already closed due bad timing: "+s);
                    s.close(null);
                }
            }
          }catch(Exception e3){ Logger.log("Exception in iterateBackConnections: "+e3.toString());}
      }
    }
    
    private static void iterateProxyAlive()
    {
      // Each proxy connection checks its own liveness.
      if(ProxyRegistry.proxies.isEmpty() ) return;
      Collection<ProxyConnection> l=ProxyRegistry.proxies.values();
      for (ProxyConnection s :l) {
          try{
            s.checkAlive();
          }catch(Exception e3){ Logger.log("Exception in iterateProxyAlive: "+e3.toString());}
      }
    }
    
    private static void iterateTcpTimeout() {
        // Each throttle checks its own TCP timeout.
        if(ProxyServer.timeoutRegistry.isEmpty() ) return;
        Collection<ChannelThrottle> l=ProxyServer.timeoutRegistry.values();
        for (ChannelThrottle e :l) {
          try{
            e.checkTimeout();
          }catch(Exception e3){ Logger.log("Exception in iterateTCPtimeout: "+e3.toString());}
      }
    }
    
     static {
        // Created once at class load, so iterateDisconnectedClients never sees a null clock.
        systemClock = Clock.create();
    }
}
