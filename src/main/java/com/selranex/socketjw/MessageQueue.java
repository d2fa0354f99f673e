/*
 * Serializes a session's incoming work on one worker thread. enqueue adds to a lock-free queue and
 * either wakes the worker parked in run or, on the first call, starts that thread. run drains
 * messages in order: text frames go to RequestParams.process, queued XhrSession objects get
 * drainMessage, a ResetMarker swaps queues with a client, and a ClipInsert issues a clip command.
 * When idle the worker waits on waitLock up to 10000 ms per pass, and it ends once closed is set
 * by close or by its own idle checks. It then discards the queue, so later enqueue calls drop
 * their messages.
 */
package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.imaging.ClientSession;
import com.Logger;

public final class MessageQueue implements Runnable {
   /**
    * Handed to run, which takes it and clears the field.
    */
   private Session connection;
   protected volatile boolean closed = false;
   /**
    * True only while run waits on waitLock; enqueue and close notify only then.
    */
   private volatile boolean waiting = false;
   /**
    * Set to the target client's pending queue during transferQueue, so an enqueue that reads it
    * adds under the same monitor as the swap.
    */
   private volatile Object transferLock = null;
   protected volatile Thread worker = null;
   /**
    * Set once, so each MessageQueue starts at most one worker.
    */
   private volatile boolean workerStarted = false;
   /**
    * Becomes null when run ends, after which enqueue drops messages.
    */
   private ConcurrentLinkedQueue<Object> messages;
   private Object startLock = new Object();
   private Object waitLock = new Object();

   public MessageQueue(Session connection) {
      this.messages = new ConcurrentLinkedQueue();
      this.connection = connection;
   }

   public final void enqueue(Object message) {
      ConcurrentLinkedQueue<Object> localMessages = this.messages;
      // A null message is not added but still wakes or starts the worker.
      if(message != null && localMessages != null) {
         Object localLock;
         if((localLock = this.transferLock) != null) {
            synchronized(localLock) {
               localMessages.add(message);
            }
         } else {
            localMessages.add(message);
         }
      }

      if(this.waiting) {
         synchronized(this.waitLock) {
            // Re-checked under the lock so several concurrent enqueue calls notify once.
            if(this.waiting) {
               this.waiting = false;

               try {
                  this.waitLock.notifyAll();
               } catch (Exception e) {
                  ;
               }
            }
         }
      } else if(!this.workerStarted) {
         synchronized(this.startLock) {
            if(!this.workerStarted) {
               this.workerStarted = true;
               // Closed before the first message: pending messages are discarded and no thread is
               // started.
               if(this.closed) {
                  if(this.messages != null) {
                     this.messages.clear();
                  }

                  return;
               }

               try {
                  Thread t = new Thread(this, ProxyServer.serviceName + " MessageQueue thread");
                  t.setPriority(10);
                  // Recorded before the start, so that run keeps the idle queue open for as long
                  // as this thread lives, until close.
                  this.worker = t;
                  t.start();
               } catch (Throwable e) {
                  // workerStarted stays true, so a failed start is not retried and queued messages
                  // stay unprocessed.
                  Logger.log("Thread error9: " + e.getMessage() + " " + e.toString());
               }
            }

         }
      }
   }

   /**
    * Only sets flags and wakes the worker; the worker exits on its next idle check, after draining
    * the messages still queued.
    */
   public final void close() {
      this.closed = true;
      if(this.waiting) {
         synchronized(this.waitLock) {
            if(this.waiting) {
               this.waiting = false;

               try {
                  this.waitLock.notifyAll();
               } catch (Exception e) {
                  ;
               }
            }
         }
      }

      this.worker = null;
      // The session reference is dropped only when nothing is queued.
      if(this.connection != null && (this.messages == null || this.messages.isEmpty())) {
         this.connection = null;
      }

   }

   // Swaps pending messages through the target client's queue while the dispatcher allows it.
   private boolean transferQueue(Session fromSession) {
      ConcurrentLinkedQueue localQueue = this.messages;
      Dispatcher fromDispatcher = null;
      Object target;
      // Works only when the session's dispatcher has a ClientSession target; otherwise any
      // dispatcher obtained is released and false is returned.
      if(localQueue != null && (fromDispatcher = fromSession.getDispatcher()) != null && (target = fromDispatcher.getTarget()) != null && target instanceof ClientSession) {
         ConcurrentLinkedQueue toQueue;
         // Swaps only when the target has pending messages and the dispatcher is ready; otherwise
         // the target's queue is cleared.
         if((toQueue = ((ClientSession)target).pendingQueue) != null && !toQueue.isEmpty() && fromDispatcher.isReady()) {
            this.transferLock = toQueue;
            synchronized(toQueue) {
               try {
                  Object message;
                  // Local messages go to the tail of the target queue and then the whole target
                  // queue comes back, so local [a, b] with target [x] ends as local [x, a, b] and
                  // an empty target.
                  while(!localQueue.isEmpty()) {
                     if((message = localQueue.poll()) != null) {
                        toQueue.add(message);
                     }
                  }

                  while(!toQueue.isEmpty()) {
                     if((message = toQueue.poll()) != null) {
                        localQueue.add(message);
                     }
                  }

                  fromDispatcher.release();
               } catch (Exception e) {
                  ;
               }

               this.transferLock = null;
            }

            return true;
         }

         if(toQueue != null) {
            toQueue.clear();
         }

         fromDispatcher.release();
         return false;
      } else {
         if(fromDispatcher != null) {
            fromDispatcher.release();
         }

         return false;
      }
   }

   @Override
   public final void run() {
      // A second run on the same queue finds null, logs and returns.
      Session thisSession = this.connection;
      this.connection = null;
      if(thisSession == null) {
         Logger.log("Unexpectively closed MessageQueue: " + this);
      } else {
         int oC = 0;
         String[] parsed = null;
         // saveBuf and extra are reused for every message as splitFrames' storage; extra[0] gives
         // the frame count used when more than one frame comes back.
         String[][] saveBuf = new String[][]{new String[1], new String[100]};
         int[] extra = new int[]{0};
         // A ClipInsert queued before any String frame writes into the single-frame slot.
         parsed = saveBuf[0];
         int loopCounts = 0;

         mainLoop:
         while(true) {
            while(!this.messages.isEmpty()) {
               Object msg;
               if((msg = this.messages.poll()) != null) {
                  int msgsNum;
                  if(msg instanceof String) {
                     if((parsed = HtmlClientDefaults.splitFrames((String)msg, saveBuf, extra)).length == 1) {
                        thisSession.markActivity();
                        RequestParams.process(thisSession, parsed, 0);
                        // Slots are blanked after processing so the reused arrays hold no old
                        // text.
                        parsed[0] = "";
                     } else {
                        for(msgsNum = 0; msgsNum < extra[0]; ++msgsNum) {
                           thisSession.markActivity();
                           RequestParams.process(thisSession, parsed, msgsNum);
                           parsed[msgsNum] = "";
                        }
                     }
                  } else if(msg instanceof XhrSession) {
                     XhrSession connection = (XhrSession)msg;
                     connection.drainMessage();
                  } else if(msg instanceof ResetMarker) {
                     // The swap result is not used; the loop carries on either way.
                     this.transferQueue(thisSession);
                  } else if(msg instanceof ClipInsert) {
                     // Writes slot 0 of whichever array parsed last pointed to, so clip 7 is
                     // processed as ".clipins.7".
                     parsed[0] = ".clipins." + ((ClipInsert)msg).clipName;
                     RequestParams.process(thisSession, parsed, 0);
                     parsed[0] = "";
                  }

                  // Any processed message restarts the idle count.
                  loopCounts = 0;
               } else {
                  // an empty poll falls through to the idle wait
                  break;
               }
            }

            synchronized(this.waitLock) {
               if(!this.closed) {
                  if(this.worker != null) {
                     // Only a recorded worker that is no longer alive leads here: one 4000 ms
                     // wait, then the queue closes with code 1.
                     if(!this.worker.isAlive()) {
                        this.waiting = true;

                        try {
                           this.waitLock.wait(4000L);
                        } catch (Exception e) {
                           ;
                        }

                        this.waiting = false;
                        if(!this.closed) {
                           this.closed = true;
                           oC = 1;
                        }
                        break;
                     }
                  } else if(!this.closed && ++loopCounts > 5) {
                     this.closed = true;
                     oC = 2;
                     break;
                  }

                  this.waiting = true;
                  // enqueue wakes only a worker it sees waiting, so a message added after the
                  // queue was last found empty is taken now instead of after the wait.
                  if(!this.messages.isEmpty()) {
                     this.waiting = false;
                     continue;
                  }

                  try {
                     this.waitLock.wait(10000L);
                  } catch (Exception e) {
                     ;
                  }

                  this.waiting = false;
                  continue;
               }
            }
            break;
         }

         // Under startLock so requeueFirstSession reads either the live queue or null.
         synchronized(this.startLock) {
            if(this.messages != null) {
               this.messages.clear();
               this.messages = null;
            }
         }

         saveBuf[0][0] = "";
         saveBuf[1][0] = "";
         // Only the idle-check closes (codes 1 and 2) are logged; a close through close leaves oC
         // at 0.
         if(oC > 0) {
            Logger.log("Thread MessageQueue unexpectively closed: " + loopCounts + " > " + this.worker + " > " + oC);
         }

         this.worker = null;
      }
   }

   /**
    * Empties the queue and puts back only the first XhrSession found, through enqueue so the
    * worker wakes; everything else is dropped, so ["a", x1, "b", x2] becomes [x1].
    */
   public final void requeueFirstSession() {
      ConcurrentLinkedQueue localQueue;
      synchronized(this.startLock) {
         localQueue = this.messages;
      }

      if(localQueue != null && !localQueue.isEmpty()) {
         Object[] obj = localQueue.toArray();
         localQueue.clear();

         for(int i = 0; i < obj.length; ++i) {
            if(obj[i] instanceof XhrSession) {
               this.enqueue(obj[i]);
               break;
            }
         }
      }

   }
}
