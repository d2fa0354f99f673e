package org.jboss.netty.cgi;

import com.selranex.socketjw.ChannelUtil;

import java.io.RandomAccessFile;

import org.jboss.netty.a.a.a.e;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.handler.stream.ChunkedNioFile;

/**
* Listener that starts a file transfer once the preceding write has completed.
*/
public final class FileTransferListener implements ChannelFutureListener {

// ------------------------------ FIELDS ------------------------------

  // File handler, channel, file and optional range of the transfer.
  private Object[] state;
  // Transfer position reported to the pipeline when the transfer completes.
  private long position;
  // Length of the intended file transfer.
  private long length;
  // Flag indicating that the backend channel should not be closed after the file has been written out.
  private boolean keepOpen;

// --------------------------- CONSTRUCTORS ---------------------------

  public FileTransferListener(Object[] state, long position, long length, boolean keepOpen) {
    this.state = state;
    this.position = position;
    this.length = length;
    this.keepOpen = keepOpen;
  }


// --------------------- Interface ChannelFutureListener ---------------------

  /**
  * Invoked when the preceding write operation completed with either success or failure.
  */
  public final void operationComplete(ChannelFuture future) {

    // The state array is detached and its first slots cleared, so after this call the listener
    // holds no reference to the handler, channel or file.
    Object[] state = this.state;
    this.state = null;
    final e fileHandler = (e) state[0];
    final Channel backChannel = (Channel) state[1];
    final RandomAccessFile raf = (RandomAccessFile) state[2];

    state[0] = null;
    state[1] = null;
    state[2] = null;

    long offset = 0;
    long len = length;

    ChannelFuture writeFuture = null;
    FileReleaseListener listener = null;

    if (state[3] != null) {
      final FileRange fr = (FileRange) state[3];
      state[3] = null;
      offset = fr.start;
      // Range ends are inclusive, so start 100 and end 199 give a length of 100 bytes.
      len = fr.end - fr.start + 1;
    }

    // If the preceding write failed or is missing, or the channel has closed, writeFuture stays
    // null and the cleanup branch below runs.
    if (future != null && future.isSuccess() && backChannel.isOpen()) {


      if (!fileHandler.secure) {
        DefaultFileRegion region = new DefaultFileRegion(raf.getChannel(), offset, len, true);
        listener = new FileReleaseListener(region, raf, position);
        writeFuture = backChannel.write(region);
      } else {

        // Send the file in 8 KiB chunks instead of as a file region.
        ChunkedNioFile chunkedFile = null;
        // If the chunked file cannot be created, writeFuture stays null, so the file and channel
        // are closed below.
        try {
          chunkedFile = new ChunkedNioFile(raf.getChannel(), offset, len, 8192);
        } catch (final Exception e) {
          chunkedFile = null;
        }

        if (chunkedFile != null) {
          listener = new FileReleaseListener(raf, position); // Using the null-region constructor
          writeFuture = backChannel.write(chunkedFile);
        }
      }
    }

    if (writeFuture != null) {

      writeFuture.addListener(listener);

      FileReleaseListener oldListener;
      // Swap in the new listener and release the previous one.
      synchronized (fileHandler.stateLock) {
        oldListener = fileHandler.cgiSession;
        fileHandler.cgiSession = listener;
      }
      try {
        if (oldListener != null)
          oldListener.release();
      } catch (Exception e) {
      }

      // If the channel already closed, close it directly. Otherwise close it once the file write
      // completes.
      if (!keepOpen) {
        if (!backChannel.isOpen())
          ChannelUtil.closeChannel(backChannel);
        else
          writeFuture.addListener(ChannelUtil.closeListener());
      }

    } else {
      // Nothing was written, so release any listener and close the channel and the file here.
      try {
        if (listener != null)
          listener.release();
      } catch (Exception e) {
      }
      if (backChannel.isOpen()) {
        ChannelUtil.closeChannel(backChannel);
      }
      e.closeQuietly(raf);
    }

  }

}
