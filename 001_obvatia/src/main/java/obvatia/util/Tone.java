/*
 * Synthesises a sine tone into a Clip on the first play and reuses that clip on every later play,
 * starting it from the beginning each time; stop halts it. Both methods are synchronized on the
 * instance, so play and stop do not interleave on the shared clip.
 */
package obvatia.util;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;

import org.apache.log4j.Logger;

/** A signal tone that can be started and stopped: 1 confirms (a high beep), 2 warns (a low tone). */
public class Tone {

	private static final Logger log = Logger.getLogger(Tone.class);
	private static final float SAMPLE_RATE = 22050f;

	private final int type;
	private Clip clip;

	public Tone(int type) {
		this.type = type;
	}

	/** Plays the tone from its start. */
	public synchronized void play() {
		try {
			if (clip == null) {
				// Any type other than 2 gets the high beep.
				double freq = type == 2 ? 220 : 1320;
				int millis = type == 2 ? 700 : 200;
				// Frames are rate times duration: 22050 × 700 / 1000 = 15435 for type 2 and 4410
				// for the 200 ms beep, with two bytes per frame.
				int n = (int) (SAMPLE_RATE * millis / 1000);
				byte[] data = new byte[n * 2];
				for (int i = 0; i < n; i++) {
					short v = (short) (Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * 12000);
					// Low byte first, which matches bigEndian false in the format below; the
					// amplitude 12000 stays inside the short range.
					data[2 * i] = (byte) (v & 0xff);
					data[2 * i + 1] = (byte) ((v >> 8) & 0xff);
				}
				AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
				clip = AudioSystem.getClip();
				clip.open(format, data, 0, data.length);
			}
			// Rewinds so that a repeated play starts at the beginning, not where the last run
			// ended.
			clip.setFramePosition(0);
			clip.start();
		}
		catch (LineUnavailableException | IllegalArgumentException e) {
			// Without a sound device the tone is skipped and only logged.
			log.debug("No sound device: " + e.getMessage());
		}
	}

	/** Stops the tone. */
	public synchronized void stop() {
		if (clip != null)
			clip.stop();
	}
}
