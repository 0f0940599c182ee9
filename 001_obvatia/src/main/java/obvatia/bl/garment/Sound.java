/*
 * Keeps an audio clip's format figures (byte order, channels, encoding, frame and sample values)
 * beside its raw bytes and a file name. All methods only store or return fields, with no check
 * that the figures agree with each other or with the bytes. Two byte arrays are held: sound has
 * only a setter, and soundData has both accessors.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Sound, a persistent object of the garment area.
 */
public class Sound extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean bigEndian;
	private int channels;
	private int encoding;
	private String fileName;
	/**
	 * frameLength is a long while the other counts are ints, so lengths beyond Integer.MAX_VALUE
	 * still fit.
	 */
	private long frameLength;
	private float frameRate;
	private int frameSize;
	private float sampleRate;
	private int sampleSizeInBits;
	/**
	 * Arrays are kept by reference, so changing an array after passing it to a setter, or after
	 * getSoundData, changes this object's data too.
	 */
	private byte[] sound;
	private byte[] soundData;

	public Sound() {
		super();
	}

	public Sound(long id) {
		super(id);
	}

	public boolean isBigEndian() {
		return bigEndian;
	}

	public void setBigEndian(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public int getEncoding() {
		return encoding;
	}

	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFrameLength() {
		return frameLength;
	}

	public void setFrameLength(long frameLength) {
		this.frameLength = frameLength;
	}

	public float getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(float frameRate) {
		this.frameRate = frameRate;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(float sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	public void setSampleSizeInBits(int sampleSizeInBits) {
		this.sampleSizeInBits = sampleSizeInBits;
	}

	public void setSound(byte[] sound) {
		this.sound = sound;
	}

	public byte[] getSoundData() {
		return soundData;
	}

	public void setSoundData(byte[] soundData) {
		this.soundData = soundData;
	}

}
