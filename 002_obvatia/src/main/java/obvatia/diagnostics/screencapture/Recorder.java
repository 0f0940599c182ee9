package obvatia.diagnostics.screencapture;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Records the screen during a diagnostics session: one PNG picture a second, kept in the zip file
 * folder + name + ".zip" (getScreenCaptureFileName).
 */
public class Recorder {

	private static final Logger logger = Logger.getLogger(Recorder.class);

	private static final long INTERVAL = 1000L;

	private final String fileName;
	private volatile boolean recording = false;
	private Thread thread;

	public Recorder(String folder, String name) {
		this.fileName = folder + name + ".zip";
	}

	public String getScreenCaptureFileName() {
		return this.fileName;
	}

	public void startRecord() {
		if (this.recording || GraphicsEnvironment.isHeadless()) {
			return;
		}
		this.recording = true;
		this.thread = new Thread(new Runnable() {
			public void run() {
				Recorder.this.record();
			}
		}, "ScreenRecorder");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	public void stopRecord() {
		this.recording = false;
		if (this.thread != null) {
			try {
				this.thread.join(5000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			this.thread = null;
		}
	}

	private void record() {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(this.fileName))) {
			Robot robot = new Robot();
			Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			int frame = 0;
			while (this.recording) {
				long start = System.currentTimeMillis();
				BufferedImage image = robot.createScreenCapture(screen);
				zip.putNextEntry(new ZipEntry(String.format("frame%06d-%d.png", frame++, start)));
				ImageIO.write(image, "png", zip);
				zip.closeEntry();
				long wait = INTERVAL - (System.currentTimeMillis() - start);
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (Exception e) {
			logger.error("Screen recording stopped", e);
		}
	}
}
