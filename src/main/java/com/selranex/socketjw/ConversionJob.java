package com.selranex.socketjw;

/**
 * A queued print conversion job in ProxyServer.conversionJobs. At shutdown ServerShutdown cancels
 * every job first, then disposes of each one.
 */
public interface ConversionJob
{
	/**
	 * Stops the job's conversion if it is still running.
	 */
	void cancel();

	/**
	 * Frees the job's files and data.
	 */
	void dispose();
}
