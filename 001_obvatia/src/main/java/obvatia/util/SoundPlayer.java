/*
 * Plays raw sound data in the format the Sound object describes, either on the caller's thread or
 * on a new named thread. A missing device or an unsupported format is only logged.
 */
package obvatia.util;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

import obvatia.bl.garment.Sound;

/** Plays a sound (PCM data with its format) on the sound device of the machine. */
public class SoundPlayer {

	private static final Logger log = Logger.getLogger(SoundPlayer.class);

	private SoundPlayer() {
	}

	/** Plays the sound without waiting for its end. */
	public static void playSound(Sound sound) {
		playSound(sound, false);
	}

	/** Plays the sound; with wait the call returns when it has been played. */
	public static void playSound(final Sound sound, boolean wait) {
		if (sound == null)
			return;
		Runnable r = new Runnable() {
			public void run() {
				play(sound);
			}
		};
		// With wait the sound plays on the caller's thread, which blocks until drain returns.
		if (wait)
			r.run();
		else
			AbsThreadFactory.getInstance().newThread(r, "SoundPlayer").start();
	}

	private static void play(Sound sound) {
		byte[] data = sound.getSoundData();
		if (data == null)
			return;
		// The samples are read as signed PCM; sample rate, size, channels and byte order come from
		// the sound.
		AudioFormat format = new AudioFormat(sound.getSampleRate(), sound.getSampleSizeInBits(), sound.getChannels(), true, sound.isBigEndian());
		// try-with-resources closes the line even when writing fails.
		try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
			line.open(format);
			line.start();
			line.write(data, 0, data.length);
			// drain blocks until the buffered data has been played, so closing the line does not
			// cut off the sound.
			line.drain();
		}
		catch (LineUnavailableException | IllegalArgumentException e) {
			log.debug("No sound device: " + e.getMessage());
		}
	}
}
