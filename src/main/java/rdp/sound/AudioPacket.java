package rdp.sound;

import app.imaging.ByteCursor;

/**
 * Audio packet
 *
 */
final class AudioPacket {
	/**
	 * RDP byte cursor reference
	 */
	protected ByteCursor data;
	
	/**
	 * Packet timestamp
	 */
	protected int timestamp;
	
	/**
	 * Block index
	 */
	protected int blockIndex;
	
	/**
	 * Player reference
	 */
	private AudioPlayer owner;
	
	/**
	 * One ring slot. Its fields are overwritten each time queueAudio reuses it.
	 */
	AudioPacket(AudioPlayer owner) {
		this.owner = owner;
	}
}
