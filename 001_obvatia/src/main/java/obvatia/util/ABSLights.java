/*
 * Runs the external program ABSLights from a bin folder, with an event name as its only argument,
 * and waits for it to end. One instance is kept. The folder and debug flag of the first
 * getInstance call stay until setInstanceNull clears them, and the arguments of later calls are
 * ignored.
 */
package obvatia.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Drives the signal lights of a scan station through the device program "ABSLights" in the bin
 * folder of the client, given the event to show (for instance "SCAN_ALL_OFF").
 */
public class ABSLights {

	private static final Logger log = Logger.getLogger(ABSLights.class);
	/**
	 * Read and written only by the synchronized static methods.
	 */
	private static ABSLights instance;

	private final String binFolder;
	private final boolean debug;

	private ABSLights(String binFolder, boolean debug) {
		this.binFolder = binFolder;
		this.debug = debug;
	}

	public static synchronized ABSLights getInstance(String binFolder, boolean debug) {
		if (instance == null)
			instance = new ABSLights(binFolder, debug);
		return instance;
	}

	/** Forgets the lights (the next getInstance makes them again). */
	public static synchronized void setInstanceNull() {
		instance = null;
	}

	/** Switches every light of the scan off. */
	public void sendEventSignalLightScanALLOff() {
		sendEvent("SCAN_ALL_OFF");
	}

	private void sendEvent(String event) {
		File program = new File(binFolder, "ABSLights");
		try {
			Process p = new ProcessBuilder(program.getPath(), event).redirectErrorStream(true).start();
			// Blocks the calling thread until the program exits; the exit code is logged only in
			// debug mode.
			int rc = p.waitFor();
			if (debug)
				log.info("Signal lights " + event + ": " + rc);
		}
		catch (IOException e) {
			log.error("Signal light program cannot be run: " + program, e);
		}
		catch (InterruptedException e) {
			// Sets the interrupt flag again so the caller still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}
}
