package com.selranex.socketjw;

import com.Logger;

/**
 * Cancels and disposes all queued conversion jobs, then drops the job list and index.
 */
public final class ServerShutdown
	implements Runnable
{

	// private synchronize object
	private Object lock = new Object();

	// server running state
	private boolean running = false;
	public Thread thread = null;

	// server stop param
	private boolean stopRequested = false;

	// constructor
	protected ServerShutdown()
	{

	}

	/**
	 * After this call, run only logs and returns.
	 */
	protected final void requestStop(boolean stopServer)
	{

		this.stopRequested = true;

	}

	@Override
	public final void run()
	{

		// write message for termination
		Logger.log("Stop server called: " + this.stopRequested);

		// check for stop server flag
		if (this.stopRequested == true)
		{

			// Stopping here skips the log flush and all job cleanup.
			return;

		}

		// flush log files
		Logger.flush();

		// synchronize next code
		synchronized (lock)
		{

			this.running = false;

			// try to cancel all pending jobs and free resources
			if (ProxyServer.conversionJobs != null)
			{

				try
				{

					// trim to size first
					ProxyServer.conversionJobs.trimToSize();

					// convert list to array
					ConversionJob jobs[] = ProxyServer.conversionJobs.toArray(new ConversionJob[ProxyServer.conversionJobs.size()]);

					// cancel all jobs
					for (int i = 0; i < jobs.length; i++)
					{

						// Every job is cancelled before any is disposed. Each call is guarded so
						// one failing job cannot stop the others.
						if (jobs[i] != null)
						{

							// cancel the job if possible
							try
							{

								jobs[i].cancel();

							}

							catch (Throwable tr)
							{

							}

						}

					}

					// destroy all jobs
					for (int i = 0; i < jobs.length; i++)
					{

						if (jobs[i] != null)
						{

							// dispose all data in the job
							try
							{

								jobs[i].dispose();

							}

							catch (Throwable tr)
							{

							}

							// remove job from array
							jobs[i] = null;

						}

					}

				}

				catch (Exception tr)
				{

				}

				// destroy and free all resources
				ProxyServer.conversionJobs.clear();
				// Setting these to null makes a second run skip cleanup. Other users of these
				// fields must check for null.
				ProxyServer.conversionJobs = null;
				ProxyServer.jobIndex = null;

			}

		}

	}

}
