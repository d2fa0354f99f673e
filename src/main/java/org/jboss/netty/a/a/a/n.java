package org.jboss.netty.a.a.a;

/**
 * Marks of the prefix that a forwarding front end writes in front of a request.
 */
public final class n {

  /**
   * "(#)", the end of an "SJW", "SJA" or "SJB" prefix.
   */
  public static final byte[] a = { '(', '#', ')' };

  private n() {
  }
}
