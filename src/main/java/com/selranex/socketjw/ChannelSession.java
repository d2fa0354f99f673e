package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * A browser session as the upload and list pages look it up by its session id: its state (12 and
 * above means ended), its connection and the settings the browser gave it.
 */
public interface ChannelSession {

   public String getSessionId();

   public int getState();

   public ChannelHandlerContext getContext();

   public SessionSettings getSettings();
}
