package org.jboss.netty.a.a.a;

/**
 * Where the script that the web server puts into its error pages comes from.
 */
public final class c_2 {

  /**
   * Path of the script file that e puts into its 404 and 500 pages; empty means no script.
   */
  public static String scriptPath = "";

  private c_2() {
  }
}
