package com.selranex.socketjw;

/**
 * Null pipeline empty sentinel, acts as null response.
 * @see NullPipelineFactory
 * 
 *
 */
final class NullPipeline extends CgiPipeline {

	public NullPipeline() {
		// The null argument marks this as the empty sentinel.
		super(null);
	}
}
