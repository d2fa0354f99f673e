package com.selranex.socketjw;

/**
 * A desktop session (RdpSession or VncSession) as the browser session drives it: setActive tells
 * it whether the browser shows it, setPort wakes its output, setHost queues a script for the
 * browser, and exitWithReason ends it. It also gives its name, path, aliases, credentials and the
 * browser session it answers.
 */
public interface SocketSettings {

  public boolean isActive();

  public void setActive(boolean active);

  public void setPort(int iport);

  public void setHost(String host);

  public void exitWithReason(String reason);

  public String getName2();

  public String getPath();

  public String[] getAliases();

  public Session getSession();

  public String getUser();

  public String getPassword();

  public String getLogonDomain();
}
