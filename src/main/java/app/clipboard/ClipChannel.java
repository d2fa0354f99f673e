package app.clipboard;

import app.imaging.ClientSession;

/**
 * Links clipboard work to a session: raw writes, the host session and browser state.
 */
public interface ClipChannel
{
  public void           writeData(byte[] data, int length);

  public ClientSession  getHost();

  public BrowserConnection getState();
}
