package com.selranex.socketjw;

/**
 * Endpoint settings: name, path, aliases, credentials and session, with setters for activity, port
 * and host.
 */
public interface SocketSettings {

  public boolean isActive();

  public void setActive(boolean active);

  public void setPort(int iport);

  public void setHost(String host);

  public void setName(String name);

  public String getName();

  public String getPath();

  public String[] getAliases();

  public Session getSession();

  public String getUser();

  public String getPassword();
}
