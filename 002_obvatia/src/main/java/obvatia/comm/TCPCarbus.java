/*
 * Holds one TCP connection to the rack card and writes light commands on it as ASCII. Every I/O
 * failure is rethrown as ABSSocketException. openReader must succeed before sendMessageToReader,
 * which otherwise throws "not connected".
 */
package obvatia.comm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * The Carbus rs485 card of a residential sorting rack, over TCP/IP: it lights the box of the rack that
 * the scanned item goes to. A message is "#&lt;rack&gt;,&lt;box&gt;" ended by a carriage return.
 */
public class TCPCarbus {

	private static final Logger log = Logger.getLogger(TCPCarbus.class);

	private static final int CONNECT_TIMEOUT = 5000;

	private Socket socket;
	private OutputStream out;

	public TCPCarbus() {
	}

	public void openReader(String ipAddress, Integer portNumber) throws ABSSocketException {
		try {
			socket = new Socket();
			// connect waits at most CONNECT_TIMEOUT ms for the connection.
			socket.connect(new InetSocketAddress(ipAddress, portNumber), CONNECT_TIMEOUT);
			out = socket.getOutputStream();
		} catch (IOException e) {
			// Both fields are cleared so a failed open leaves the same not-connected state that
			// sendMessageToReader checks.
			socket = null;
			out = null;
			throw new ABSSocketException("Carbus " + ipAddress + ":" + portNumber + " - " + e.getMessage(), e);
		}
	}

	public void closeReader() throws ABSSocketException {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			throw new ABSSocketException("Carbus - " + e.getMessage(), e);
		} finally {
			// Reset even when close throws, so a later openReader starts from scratch.
			socket = null;
			out = null;
		}
	}

	/**
	 * Lights the box of the rack.
	 */
	public synchronized void sendMessageToReader(Integer rackNumber, int boxNumber) throws ABSSocketException {
		if (out == null) {
			throw new ABSSocketException("Carbus - not connected");
		}
		// For example, rack 3 and box 12 give "#3,12\r".
		String message = "#" + rackNumber + "," + boxNumber + "\r";
		try {
			out.write(message.getBytes("US-ASCII"));
			out.flush();
			// trim drops the carriage return from the log line.
			log.debug("Carbus sent " + message.trim());
		} catch (IOException e) {
			throw new ABSSocketException("Carbus - " + e.getMessage(), e);
		}
	}
}
