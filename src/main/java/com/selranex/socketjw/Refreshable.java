package com.selranex.socketjw;

/**
 * Interface marks an implicit or utility handlers that do not follow the
 * idle timeout protocol using idle handlers but still mark their presence as
 * active connection on the pipeline
 * 
 *
 */
public interface Refreshable {
	
	/**
	 * Event/Method invoked to notify implementing class it should revise its
	 * self as not to be timed out or dropped
	 */
	void refresh();
	
}
