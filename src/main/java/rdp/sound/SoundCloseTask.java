package rdp.sound;

import com.Logger;

/**
 * Delays closing playback. It waits 5 seconds and sends the close script only if nothing played
 * meanwhile. Each further close request restarts the wait.
 */
public final class SoundCloseTask implements Runnable {
	private SoundChannel channel = null;
	
	/**
	 * Waiting on the lock
	 */
	volatile boolean waiting = false;
	
	/**
	 * Manual wait lock
	 */
	Object lock = new Object();
	
	/**
	 * Restart sound close wait flag
	 */
	public volatile boolean restart = false;
	
	/**
	 * Currently running flag
	 */
	public volatile boolean running = false;
	
	/**
	 * Channel closing already
	 */
	public volatile boolean closing = false;
	
	public SoundCloseTask(SoundChannel channel) {
		this.channel = channel;
	}
	
	@Override
	public final void run() {
		running = true;
		try {
			while (true) {					
				// sleep for 5 sec unless we get interrupted by requeued request and repeat
				synchronized (lock) {
					waiting = true;
					try {
						// Returns early on notifyAll from SoundChannel. The restart flag then
						// decides whether to wait again.
						lock.wait(5000);
					} catch (Exception ex) { }
					waiting = false;
				}
				
				// continue loop
				if (restart) {
					synchronized (lock) {
						this.restart = false;
					}
					continue;
				}
				
				break;
			}		
	
			// nothing played since the close request
			if (channel.playState == 0 && !closing) {
				synchronized (this) {
					// closing already?
					if (closing) return;
				}
	
				channel.formatSet = false;
				channel.player.flushQueue();
				
				// perform action
				try {
					this.channel.session.rdpSession.sendCommands("W.closePlay();", false);
				} catch (Exception ex) { }
			}
			
			// done running
			running = false;
		} catch (Exception ex) {
			// done running
			running = false;
			Logger.log("Err sndclose " + ex.getMessage(), (channel == null || channel.session == null ? null : channel.session.logTarget));
		}
	}
}
