/*
 * Builds short beeps as sine waves in 16-bit little-endian mono PCM at 22050 Hz and wraps them in
 * Sound objects. Every public getter calls tone with a list of frequencies and a length for each,
 * so each call builds a new byte array.
 */
package obvatia.util;

import obvatia.bl.garment.Sound;

/**
 * The sounds of the scans: a high beep for a good scan, a low one for an error and a double
 * beep for a delivery from stock (16-bit mono PCM). Each comes long or short (a quick tick for
 * scans that follow fast).
 */
public class ABSSoundsProvider {

	private static final ABSSoundsProvider instance = new ABSSoundsProvider();
	private static final float SAMPLE_RATE = 22050f;

	private ABSSoundsProvider() {
	}

	public static ABSSoundsProvider getInstance() {
		return instance;
	}

	public Sound getGoodScanningSound() {
		return getGoodScanningSound(true);
	}

	public Sound getGoodScanningSound(boolean full) {
		return tone(new double[] { 1320 }, full ? 150 : 60);
	}

	public Sound getErrorScanningSound() {
		return getErrorScanningSound(true);
	}

	public Sound getErrorScanningSound(boolean full) {
		return tone(new double[] { 220 }, full ? 600 : 150);
	}

	public Sound getDelFromStockScanningSound() {
		return tone(new double[] { 880, 0, 880 }, 120);
	}

	/** The frequencies one after the other (0: silence), each for the milliseconds given. */
	private static Sound tone(double[] frequencies, int millis) {
		// For the long good-scan beep, 22050 * 150 / 1000 = 3307.5 samples, cut to 3307.
		int samplesPerTone = (int) (SAMPLE_RATE * millis / 1000);
		// Each sample takes two bytes. The delivery sound holds three tones of 2646 samples, which
		// is 15876 bytes.
		byte[] data = new byte[samplesPerTone * frequencies.length * 2];
		int pos = 0;
		for (double f : frequencies) {
			for (int i = 0; i < samplesPerTone; i++) {
				// The amplitude rises over the first 5 ms and falls over the last 5 ms (110.25
				// samples each), so the tone starts and stops without a click.
				double fade = Math.min(1.0, Math.min(i, samplesPerTone - i) / (SAMPLE_RATE * 0.005));
				// A peak of 12000 stays within the range of a short. A frequency of 0 or less
				// writes silence of the same length.
				short v = (short) (f <= 0 ? 0 : Math.sin(2 * Math.PI * f * i / SAMPLE_RATE) * 12000 * fade);
				// The low byte comes first, to match setBigEndian(false).
				data[pos++] = (byte) (v & 0xff);
				data[pos++] = (byte) ((v >> 8) & 0xff);
			}
		}
		Sound s = new Sound();
		s.setSampleRate(SAMPLE_RATE);
		s.setFrameRate(SAMPLE_RATE);
		s.setSampleSizeInBits(16);
		s.setChannels(1);
		s.setFrameSize(2);
		s.setBigEndian(false);
		// The frame length counts 2-byte frames, not bytes.
		s.setFrameLength(data.length / 2);
		s.setSoundData(data);
		return s;
	}
}
