/*
 * Holds one TCP connection to a code reader. openPortBarCode connects, starts a daemon thread
 * running readCodes, optionally logs in and then calls the initReader hook that subclasses
 * override. That thread splits the byte stream into text lines and passes each to received.
 * received fires GPI events at once, and fires code events only while reading is set, filtering
 * repeats through barcodeList. Commands go out through the synchronized init; close sets closing
 * before it closes the socket, so the read thread ends quietly.
 */
package obvatia.comm;

import obvatia.llrp.ABSGPIChangeEvent;
import obvatia.llrp.ABSGPIChangeListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A (multi) scanner or HF reader of the workstation reached over TCP/IP. The reader sends each code as
 * text, ended by a carriage return or line feed, or framed by STX and ETX (DATAMARS, SICK); a line
 * "GPI &lt;port&gt; &lt;0|1&gt;" reports an input of the reader (TAGPILOT). In single scan mode every code goes to
 * the listeners; otherwise a code goes once until the list of codes read is reset. Codes that come
 * while reading is stopped are dropped. A reader that asks for a login gets "LOGIN &lt;user&gt; &lt;password&gt;
 * &lt;reader ID&gt;" first.
 */
public class BarcodeTCPReader {

	private static final Logger log = Logger.getLogger(BarcodeTCPReader.class);

	private static final int CONNECT_TIMEOUT = 5000;
	private static final char STX = 0x02;
	private static final char ETX = 0x03;

	/**
	 * Only TAGSYSSTXNG changes what the factory builds; the other values are kept in protocol and
	 * share the line handling here.
	 */
	public enum TCPReaderProtocols {
		POSITEK, DATAMARS, TAGSYS, UDOOR, TAGSYSSTXNG, SICK, TAGPILOT
	}

	protected final TCPReaderProtocols protocol;
	protected final boolean autoStartReading;
	protected Socket socket;
	protected OutputStream out;
	private Thread readerThread;
	private volatile boolean closing;
	private volatile boolean reading;
	private boolean singleScan = true;
	private final Set<String> barcodeList = new HashSet<String>();
	private final ArrayList<DeviceListener> listeners = new ArrayList<DeviceListener>();
	private final ArrayList<ABSGPIChangeListener> gpiListeners = new ArrayList<ABSGPIChangeListener>();
	private String address;

	protected BarcodeTCPReader(TCPReaderProtocols protocol, boolean autoStartReading) {
		this.protocol = protocol;
		this.autoStartReading = autoStartReading;
	}

	public static BarcodeTCPReader getBarcodeTCPReader(TCPReaderProtocols protocol) {
		return getBarcodeTCPReader(protocol, true);
	}

	/**
	 * @param autoStartReading whether reading starts as soon as the port is open (else by startReading)
	 */
	public static BarcodeTCPReader getBarcodeTCPReader(TCPReaderProtocols protocol, boolean autoStartReading) {
		// TAGSYSSTXNG gets the TCPTagSysSTXNGPort subclass; every other protocol gets this class
		// itself.
		if (protocol == TCPReaderProtocols.TAGSYSSTXNG) {
			return new TCPTagSysSTXNGPort(autoStartReading);
		}
		return new BarcodeTCPReader(protocol, autoStartReading);
	}

	/**
	 * Connects to the reader (and logs in, with credentials that have a user name).
	 */
	public void openPortBarCode(String ipAddress, int portNumber, TCPCredentials credentials) throws Exception {
		address = ipAddress + ":" + portNumber;
		closing = false;
		socket = new Socket();
		socket.connect(new InetSocketAddress(ipAddress, portNumber), CONNECT_TIMEOUT);
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		// The read thread starts before the login and initReader, so whatever the reader sends
		// back to them is read off the socket. Being a daemon, it does not keep the JVM alive.
		readerThread = new Thread("BarcodeTCPReader-" + address) {
			public void run() {
				readCodes(in);
			}
		};
		readerThread.setDaemon(true);
		readerThread.start();
		if (credentials != null && credentials.getUsername() != null && credentials.getUsername().length() > 0) {
			// For example, user "op" with a null password and reader ID 4 gives "LOGIN op  4" and
			// a CR, with the empty password between two spaces.
			init("LOGIN " + credentials.getUsername() + " " + (credentials.getPassword() == null ? "" : credentials.getPassword())
					+ " " + credentials.getReaderID() + "\r");
		}
		initReader();
		reading = autoStartReading;
	}

	public void setSingleScan(boolean singleScan) {
		this.singleScan = singleScan;
	}

	public boolean isActiveCommunication() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Sends the command text to the reader.
	 */
	public synchronized void init(String command) throws IOException {
		if (out == null) {
			throw new IOException("TCP reader " + address + " not connected");
		}
		out.write(command.getBytes("US-ASCII"));
		out.flush();
	}

	/**
	 * Prepares the reader after the connection; the plain readers need nothing.
	 */
	public void initReader() throws IOException {
	}

	public void startReading() {
		reading = true;
	}

	public void stopReading() {
		reading = false;
	}

	public synchronized void resetListBarcode() {
		barcodeList.clear();
	}

	public synchronized void clearIDsFromBarcodeList(Collection ids) {
		if (ids != null) {
			barcodeList.removeAll(ids);
		}
	}

	public void close() {
		// closing is set first, so the IOException that closing the socket causes in the blocked
		// read is not logged as a failure.
		closing = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			log.warn(address + ": " + e.getMessage());
		}
		socket = null;
		out = null;
		if (readerThread != null) {
			readerThread.interrupt();
			readerThread = null;
		}
	}

	public synchronized void addBarCodeReaderListener(DeviceListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public synchronized void removeBarCodeReaderListener(DeviceListener l) {
		listeners.remove(l);
	}

	public synchronized void addABSGPIChangeListener(ABSGPIChangeListener l) {
		if (!gpiListeners.contains(l)) {
			gpiListeners.add(l);
		}
	}

	public synchronized void removeABSGPIChangeListener(ABSGPIChangeListener l) {
		gpiListeners.remove(l);
	}

	private void readCodes(InputStream in) {
		StringBuilder buffer = new StringBuilder();
		try {
			int c;
			while (!closing && (c = in.read()) != -1) {
				char ch = (char) c;
				// STX starts a frame and drops any text collected before it, while ETX, CR and LF
				// each end a line. So STX "ABC" ETX and "ABC" CR LF both yield "ABC" once: the
				// empty line after CR is trimmed away and skipped.
				if (ch == STX) {
					buffer.setLength(0);
				} else if (ch == ETX || ch == '\r' || ch == '\n') {
					String text = buffer.toString().trim();
					buffer.setLength(0);
					if (text.length() > 0) {
						received(text);
					}
				} else {
					buffer.append(ch);
				}
			}
		} catch (IOException e) {
			if (!closing) {
				log.warn("TCP reader " + address + ": " + e.getMessage());
			}
		}
	}

	/**
	 * A text line of the reader: a GPI report or a code.
	 */
	protected void received(String text) {
		// "GPI 2 1" fires port 2 as on, and "GPI 2 0" or any third word but "1" fires it as off. A
		// line with another word count or a non-numeric port falls through and is handled as a
		// code. GPI reports pass even while reading is stopped.
		if (text.startsWith("GPI ")) {
			String[] parts = text.split("\\s+");
			if (parts.length == 3) {
				try {
					fireGPI(Integer.parseInt(parts[1]), "1".equals(parts[2]));
					return;
				} catch (NumberFormatException e) {
					// not a GPI report: a code
				}
			}
		}
		if (!reading) {
			return;
		}
		synchronized (this) {
			// add returns false for a code already in the list, but the repeat is dropped only
			// outside single scan mode. There "A", "A" gives one event until resetListBarcode or
			// clearIDsFromBarcodeList removes it. In single scan mode codes are still added, so
			// the list keeps growing.
			if (!barcodeList.add(text) && !singleScan) {
				return;
			}
		}
		DeviceEvent event = new DeviceEvent(this, text);
		ArrayList<DeviceListener> copy;
		synchronized (this) {
			// Listeners are copied under the lock and called outside it, so a listener may change
			// the listener lists or call the synchronized methods while it runs.
			copy = new ArrayList<DeviceListener>(listeners);
		}
		for (DeviceListener l : copy) {
			l.receiveMessage(event);
		}
	}

	private void fireGPI(int port, boolean state) {
		ABSGPIChangeEvent event = new ABSGPIChangeEvent(this, port, state);
		ArrayList<ABSGPIChangeListener> copy;
		synchronized (this) {
			copy = new ArrayList<ABSGPIChangeListener>(gpiListeners);
		}
		for (ABSGPIChangeListener l : copy) {
			l.stateGPIChanged(event);
		}
	}
}
