package org.jboss.netty.cgi;

import com.Logger;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.RequestPipeline;

import java.io.RandomAccessFile;

import org.jboss.netty.a.a.a.e;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.channel.FileRegion;

/** Finalizes stream by releasing external resources such as the FileRegion.
*/
public final class FileReleaseListener implements ChannelFutureProgressListener {

//------------------------------ FIELDS ------------------------------

    private FileRegion region = null;
    private RandomAccessFile file = null;
    private long position;
    private Object lock = new Object();

//--------------------------- CONSTRUCTORS ---------------------------

    /**
      @param region A FileRegion backing the file to be transferred.
      @param raf A RandomAccessFile of the file being transferred.
      @param position The transfer position reported to the pipeline on completion.
      */
    public FileReleaseListener( final FileRegion region, final RandomAccessFile raf, long position) {
        this.region = region;
        this.file = raf;
        this.position = position;
    }

    /**
     * Used for chunked transfers, where there is no region to release.
     */
    public FileReleaseListener( final RandomAccessFile raf, long position) {
        this.file = raf;
        this.position = position;
    }


//------------------------ CANONICAL METHODS ------------------------

	/** Called when the transfer operation completes, either succeeded, or failed.
	*/
    public final void operationComplete(final ChannelFuture future) {

			if (future != null) {
				final Channel ch = future.getChannel();

				if (ch != null && ch.isOpen()) {

					final RequestPipeline pipe = ((RequestPipeline)ch.getPipeline());
					long current = 0;
					// completeTransfer returns the pipeline's current position. A different value
					// means a later request moved it first, which is only logged.
					if ((current = pipe.completeTransfer(ch, position)) != position) {
						if (ProxyServer.debugLogging)
							Logger.log("Next HSFSH request processing before last finished: " + position + ">" + current);
					}
				}
			}

			// Runs on success or failure, and also when the channel is already closed.
			release();
    }


	/** Progress is not tracked.
	*/
  public final void operationProgressed(final ChannelFuture future, final long amount, final long current, final long total) { }

//	 -------------------------- OTHER METHODS --------------------------

	  public final void release() {

			FileRegion fr;
			RandomAccessFile rraf;

			// The fields are taken and nulled under the lock, so repeated or concurrent calls
			// close the file and release the region at most once.
			synchronized(lock) {
				if (region == null && file == null)
					return;
				fr = region;
				rraf = file;
				region = null;
				file = null;
			}

			// Closing happens outside the lock to keep the critical section short.
			e.closeQuietly(rraf);

      try {
				if (fr != null)
					fr.releaseExternalResources();
      } catch (final Exception ex) {
      }

	  }
}
