package org.jboss.netty.a.a.a;

import com.selranex.socketjw.DirectThrottle;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.FileRegion;

/**
 * File region sent through a DirectThrottle: the bytes of every transfer are reported to the
 * throttle as pending, as the write completion events later report them as written.
 */
public final class a_2 implements FileRegion {

  private final DefaultFileRegion region;

  private final DirectThrottle throttle;

  public a_2(DefaultFileRegion region, DirectThrottle throttle) {
    this.region = region;
    this.throttle = throttle;
  }

  public long getPosition() {
    return region.getPosition();
  }

  public long getCount() {
    return region.getCount();
  }

  public long transferTo(WritableByteChannel target, long position) throws IOException {
    long written = region.transferTo(target, position);
    if (written > 0) {
      throttle.sendBytes(written);
    }
    return written;
  }

  public void releaseExternalResources() {
    region.releaseExternalResources();
  }
}
