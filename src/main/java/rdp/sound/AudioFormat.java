/*
 * Holds one audio format's fields as public mutable values and renders them as a bracketed label
 * list for logging.
 */
package rdp.sound;

/**
 * Audio format struct
 */
public final class AudioFormat {
	public int formatTag;
	public int channels;
	
	public int samplesPerSec;
	public int avgBytesPerSec;
	
	public int blockAlign;
	public int bitsPerSample;
	public int extraSize;
	
	/**
	 * Fixed capacity of 256 bytes whatever extraSize holds; toString prints extraSize but not
	 * these bytes.
	 */
	public byte[] extra = new byte[256];
	
	@Override
	public final String toString() {
		StringBuffer out = new StringBuffer(256);
		
		out.append("[wFormatTag: ").append(formatTag)
			.append(", nChannels: ").append(channels)
			.append(", nSamplesPerSec: ");
		out.append(samplesPerSec).append(", nAvgBytesPerSec: ").append(avgBytesPerSec).append(", nBlockAlign: ");
		out.append(blockAlign).append(", wBitsPerSample: ").append(bitsPerSample).append(", cbSize: ").append(extraSize);
		out.append("]");
		
		return out.toString();
	}
}
