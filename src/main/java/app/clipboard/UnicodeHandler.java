/*
 * Moves UTF-16LE clipboard text. receive copies the incoming bytes into a lock-guarded slot and
 * starts a ClipTextTask. exchangeData both fills that slot and wakes any thread parked on
 * waitLock. sendClipboard takes the browser's text entry, base64-decodes it as UTF-8, normalises
 * line ends to CRLF and writes it as UTF-16LE, sending a lone line end when there is nothing to
 * send.
 */
package app.clipboard;

import app.imaging.ByteCursor;
import com.Logger;

import java.io.ByteArrayOutputStream;

public final class UnicodeHandler extends FormatHandler {
   /**
    * waitLock and waiting let a thread block until exchangeData stores new data; the thread must
    * set waiting to true before it waits on waitLock, or no notify is sent.
    */
   protected Object waitLock = new Object();
   protected volatile boolean waiting = false;
   private Object lock = new Object();

   private byte[] data = null;

   public UnicodeHandler() {
      super();
   }

   @Override
   public final boolean accepts( final int format ) {
      if ( format == FormatHandler.UNICODE_FORMAT ) return true;
      return false;
   }

   @Override
   public final int getFormat() {
      return FormatHandler.UNICODE_FORMAT;
   }

   @Override
   public final void receive( ByteCursor reader, int length, ClipChannel source ) {
      // A non-positive length is read as one byte. Reading stops early if readUByte throws, and an
      // empty result becomes a single zero byte, so the slot never holds an empty array.
      if ( length <= 0 ) length = 1;
      final ByteArrayOutputStream clipBytes = new ByteArrayOutputStream();
      try {
         while ( clipBytes.size() < length )
            clipBytes.write( reader.readUByte() );
      } catch ( final Exception e ) {
         // keep the bytes that were available
      }
      final byte[] byteClip = clipBytes.size() > 0 ? clipBytes.toByteArray() : new byte[1];

      try {
         exchangeData( byteClip );
         new Thread( new ClipTextTask( source.getHost().logTarget, this, true, source.getState(), reader.attachment ), "Unicode clipBoardSend to browser" ).start();
      } catch ( final Throwable e ) {
         Logger.log( "Unicode handler error: " + e.getMessage(), (source.getHost() == null ? null : source.getHost().logTarget) );
      }
   }

   protected final byte[] exchangeData( final byte[] data2 ) {
      if ( data2 == null ) {
         byte[] retval;
         synchronized ( lock ) {
            retval = data;
            data = null;
         }
         return retval;
      }
      synchronized ( lock ) {
         data = data2;
      }

      //only wake up if something was ever waiting for a notification
      if ( waiting ) { //check just this before bothering to aquire sync!
         synchronized ( waitLock ) {
            if ( waiting ) { //re-check, now that we own the lock
               waiting = false; //do this first
               try {
                  waitLock.notifyAll();
               } catch ( final Exception e ) {
               }
            }
         }
      }
      return null;
   }

   @Override
   public final void clear() {
      synchronized ( lock ) {
         data = null;
      }
   }

   @Override
   public final void sendClipboard( final ClipChannel channel ) {
      byte[] buffer = null;
      final BrowserConnection host = channel.getState();
      final String clipData = host.exchange( null );
      if ( clipData == null || clipData.length() == 0 ) buffer = new byte[0];
      else {
         final String clip = clipData.substring( 1 );
         // Unlike TextHandler, the entry goes back through exchange with "2" in front rather than
         // through marker.
         host.exchange( "2" + clip );
         try {
            buffer = com.selranex.socketjw.codec.Base64.decode( clip );
         } catch ( final Exception ee ) {
            try {
               buffer = "Error base64 Unicode RDP Text".getBytes( "UTF-8" );
            } catch ( final Exception sessionurl ) {
            }
         }
         try {
            // Text arrives as UTF-8 and leaves as UTF-16LE, two bytes per BMP character, so "A"
            // becomes 41 00. Line ends go out as CRLF, like TextHandler sends them.
            final String outClip = new String( buffer, "UTF-8" );
            // Example: "a\r\nb\n" becomes "a\nb\n" and then "a\r\nb\r\n"; a lone "\r" is left as
            // it is.
            buffer = outClip.replace( "\r\n", "\n" ).replace( "\n", "\r\n" ).getBytes( "UTF-16LE" );
         } catch ( final Exception ee ) {
            try {
               buffer = "Error base64 Unicode Text2".getBytes( "UTF-16LE" );
            } catch ( final Exception sessionurl ) {
            }
         }
      }
      if ( buffer.length > 0 ) {
         channel.writeData( buffer, buffer.length );
      }
      else {
         // Having nothing to send still writes a line end: 0A 00 in UTF-16LE, or two zero bytes if
         // encoding fails.
         final String crLf = "\n";
         try {
            buffer = crLf.getBytes( "UTF-16LE" );
         } catch ( final Exception ee ) {
            buffer = new byte[2];
         }
         channel.writeData( buffer, buffer.length );
      }
   }
}
