package com.selranex.socketjw;

/**
 * Interface tagged to pipeline objects, indicates the pipeline is being manipulated normally
 * or it is slowed/stalled/suspended
 * 
 *
 */
public interface Suspendable {
	
	/**
	 * True while the pipeline is slowed, stalled or suspended.
	 */
	public boolean isSuspended();
	
	public void resume();
}
