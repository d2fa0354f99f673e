package com.selranex.socketjw;

/**
 * A registered worker with a name that can be asked whether it still runs and told to stop.
 * 
 *
 */
public interface Lifecycle {

	void stop();

	boolean isRunning();

	String getName();
}
