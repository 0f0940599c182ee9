/*
 * Drives a sorting machine over one TCP connection. processBoxNumber writes a "BOX" line; if
 * confirmation mode is on and the box is positive, it sets the waiting flag and notifies the
 * listeners. The daemon thread from startPollingSensors wakes every interval and queries the
 * machine only while that flag is set. A reply of "1" clears the flag and notifies the listeners
 * again. send and isSensorPressed lock the same object, so no other line can come between a query
 * and its answer. Every line sent or received goes to the optional FileLogger, which close also
 * closes.
 */
package obvatia.comm;

import obvatia.bl.applicationaccess.SorTexxDeviceConfig;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.util.ABSFolders;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The SorTexx sorting machine over TCP/IP. The box number of each scanned item is sent as "BOX &lt;n&gt;";
 * in confirmation mode the machine is then polled ("SENSOR?", every poll interval) until it answers "1":
 * the item was put in the box. While it waits, the listeners are told, and the scan field is kept.
 * Every line sent and received is written to the log file of the session.
 */
public class TCPSorTexx {

	private static final Logger log = Logger.getLogger(TCPSorTexx.class);

	private static final int CONNECT_TIMEOUT = 5000;

	/**
	 * With no config, confirmation mode is never used and no waiting starts.
	 */
	private SorTexxDeviceConfig config;
	private Workstation workstation;
	private Socket socket;
	private OutputStream out;
	private BufferedReader in;
	private FileLogger logger;
	private ArrayList<ISorTexxWaitForSensorListener> listeners = new ArrayList<ISorTexxWaitForSensorListener>();
	/**
	 * Volatile because the caller thread sets it and the poll thread reads and clears it.
	 */
	private volatile boolean waitingForSensors;
	private Thread pollThread;
	private volatile boolean polling;

	public TCPSorTexx() {
	}

	public void configure(SorTexxDeviceConfig config, Workstation workstation) {
		this.config = config;
		this.workstation = workstation;
	}

	public void openReader(String ipAddress, int port, FileLogger logger) throws ABSSocketException {
		this.logger = logger;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT);
			// Read timeout: readLine in isSensorPressed waits at most CONNECT_TIMEOUT ms, then
			// fails with an IOException.
			socket.setSoTimeout(CONNECT_TIMEOUT);
			out = socket.getOutputStream();
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			// The workstation code is added only when configure ran before.
			log("open " + ipAddress + ":" + port + (workstation != null ? " " + workstation.getCode() : ""));
		} catch (IOException e) {
			socket = null;
			throw new ABSSocketException("SorTexx " + ipAddress + ":" + port + " - " + e.getMessage(), e);
		}
	}

	public synchronized void addWaitForSensorsListener(ISorTexxWaitForSensorListener l) {
		// Duplicates are ignored, so each listener is notified once per event.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public synchronized void removeWaitForSensorsListener(ISorTexxWaitForSensorListener l) {
		listeners.remove(l);
	}

	/**
	 * Starts the thread that polls the sensors while the machine waits for them.
	 */
	public void startPollingSensors(final int interval) {
		polling = true;
		pollThread = new Thread("SorTexxSensorPolling") {
			public void run() {
				while (polling) {
					try {
						// An interval of 0 or less falls back to 200 ms.
						Thread.sleep(interval > 0 ? interval : 200);
						// Only while waiting is the machine queried, so outside confirmation mode
						// there is no sensor traffic.
						if (waitingForSensors && isSensorPressed()) {
							stopWaiting();
						}
					} catch (InterruptedException e) {
						return;
					} catch (ABSSocketException e) {
						// Socket errors, a read timeout included, are logged; waiting stays set
						// and the query repeats on the next tick.
						log.error(e.getMessage(), e);
					}
				}
			}
		};
		pollThread.setDaemon(true);
		pollThread.start();
	}

	/**
	 * Sends the box number; in confirmation mode the machine then waits for its sensors.
	 */
	public void processBoxNumber(int boxNumber) throws ABSSocketException {
		send("BOX " + boxNumber);
		// A box number of 0 or less is still sent, but the machine is never waited on for it.
		if (config != null && config.isConfirmModeDefOn() && boxNumber > 0) {
			startWaiting();
		}
	}

	public boolean isWaitingForSensors() {
		return waitingForSensors;
	}

	private synchronized boolean isSensorPressed() throws ABSSocketException {
		send("SENSOR?");
		try {
			String answer = in.readLine();
			log("< " + answer);
			// Any other answer, or null at end of stream, counts as not pressed; surrounding
			// whitespace is ignored.
			return answer != null && answer.trim().equals("1");
		} catch (IOException e) {
			throw new ABSSocketException("SorTexx - " + e.getMessage(), e);
		}
	}

	private void startWaiting() {
		waitingForSensors = true;
		// Listeners are called on a copy and outside the lock, so one may add or remove itself
		// during the call; this runs in the caller's thread, while stopWaiting runs in the poll
		// thread.
		for (Iterator<ISorTexxWaitForSensorListener> it = copyListeners().iterator(); it.hasNext();) {
			it.next().startWaitingForSensors();
		}
	}

	private void stopWaiting() {
		waitingForSensors = false;
		for (Iterator<ISorTexxWaitForSensorListener> it = copyListeners().iterator(); it.hasNext();) {
			it.next().stopWaitingForSensors();
		}
	}

	private synchronized ArrayList<ISorTexxWaitForSensorListener> copyListeners() {
		return new ArrayList<ISorTexxWaitForSensorListener>(listeners);
	}

	private synchronized void send(String line) throws ABSSocketException {
		if (out == null) {
			throw new ABSSocketException("SorTexx - not connected");
		}
		try {
			// Each line ends with CR LF.
			out.write((line + "\r\n").getBytes("US-ASCII"));
			out.flush();
			log("> " + line);
		} catch (IOException e) {
			throw new ABSSocketException("SorTexx - " + e.getMessage(), e);
		}
	}

	public void close() throws ABSSocketException {
		polling = false;
		waitingForSensors = false;
		if (pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			throw new ABSSocketException("SorTexx - " + e.getMessage(), e);
		} finally {
			// Fields are cleared and the log file is closed even if socket.close fails; afterwards
			// send throws "not connected".
			socket = null;
			out = null;
			in = null;
			log("close");
			if (logger != null) {
				logger.close();
			}
		}
	}

	private void log(String text) {
		if (logger != null) {
			logger.write(text);
		}
	}

	/**
	 * The log file of a SorTexx session, in the log folder of the client.
	 */
	public static class FileLogger {

		private String currentFileName;
		private PrintWriter writer;
		/**
		 * SimpleDateFormat is not thread-safe; the synchronized write guards it.
		 */
		private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

		/**
		 * Creates the log folder if missing and appends to "<fileName>.log" with autoflush, so
		 * each line is written at once.
		 */
		public FileLogger(String fileName) throws IOException {
			File folder = new File(ABSFolders.getInstance().getLogFolder());
			folder.mkdirs();
			currentFileName = new File(folder, fileName + ".log").getPath();
			writer = new PrintWriter(new FileWriter(currentFileName, true), true);
		}

		public String getCurrentFileName() {
			return currentFileName;
		}

		public synchronized void write(String text) {
			// After close, writes are silently dropped.
			if (writer != null) {
				writer.println(timeFormat.format(new java.util.Date()) + " " + text);
			}
		}

		public synchronized void close() {
			if (writer != null) {
				writer.close();
				writer = null;
			}
		}
	}
}
