/*
 * Drives a fax modem over a serial port by writing AT commands and scanning its replies. A caller
 * sets it up with initialize, optionally calls setDebug, then calls sendFax with the page files.
 * sendFax opens the port, resets and configures the modem, dials, sends each file as one page and
 * hangs up. Every step goes through command, which writes a line and then waits in waitFor for an
 * expected reply. An unexpected reply, the end of the stream or a timeout makes sendFax return
 * false at once. The fields set by initialize are shared by all later sendFax calls.
 */
package obvatia.fax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sends documents by fax through a class 2 fax modem on a serial port (COMn on Windows,
 * /dev/ttyS(n-1) elsewhere): the modem is set up with its init string, dials the number and
 * is handed the pages, which must be in the fax format of the modem (T.4).
 */
public class ABSFaxSender {

	private static final Logger log = Logger.getLogger(ABSFaxSender.class);
	/**
	 * How long waitFor keeps reading for an expected reply, in milliseconds, which is 60 seconds.
	 */
	private static final long TIMEOUT_MILLIS = 60000L;

	private boolean debug = false;
	private String stationID;
	private String faxNumber;
	private int comPort;
	private String modemInitString;
	/**
	 * sendFax maps 2 to AT+FLO=2 and 1 to AT+FLO=1; any other value sends AT+FLO=0.
	 */
	private int flowControl;
	private String senderName;

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * @param stationID the fax identification of this station
	 * @param faxNumber the number to dial
	 * @param comPort the number of the serial port of the modem
	 * @param modemInitString the AT commands that set up the modem (null: none)
	 * @param flowControl 0 none, 1 XON/XOFF, 2 RTS/CTS
	 * @param senderName the name shown as sender
	 */
	public void initialize(String stationID, String faxNumber, int comPort, String modemInitString, int flowControl, String senderName) {
		this.stationID = stationID;
		this.faxNumber = faxNumber;
		this.comPort = comPort;
		this.modemInitString = modemInitString;
		this.flowControl = flowControl;
		this.senderName = senderName;
	}

	/** Dials and sends the files as the pages of one fax; returns whether the modem reported them sent. */
	public boolean sendFax(List<String> files) {
		// Windows is detected by "win" in os.name; for example, comPort 3 gives \\.\COM3 there and
		// /dev/ttyS2 elsewhere.
		String device = System.getProperty("os.name", "").toLowerCase().contains("win") ? "\\\\.\\COM" + comPort : "/dev/ttyS" + (comPort - 1);
		try (RandomAccessFile port = new RandomAccessFile(device, "rw")) {
			// Both streams share the port's file descriptor, which the try-with-resources closes
			// when sendFax leaves.
			OutputStream out = new java.io.FileOutputStream(port.getFD());
			InputStream in = new java.io.FileInputStream(port.getFD());
			if (!command(out, in, "ATZ", "OK"))
				return false;
			if (modemInitString != null && modemInitString.trim().length() > 0 && !command(out, in, modemInitString.trim(), "OK"))
				return false;
			String flow = flowControl == 2 ? "AT+FLO=2" : flowControl == 1 ? "AT+FLO=1" : "AT+FLO=0";
			if (!command(out, in, "AT+FCLASS=2", "OK") || !command(out, in, flow, "OK"))
				return false;
			// The answer to the station id is not checked, and a null id is sent as an empty
			// quoted string.
			command(out, in, "AT+FLID=\"" + (stationID == null ? "" : stationID) + "\"", "OK");
			// Dialing counts as successful only when the modem reports +FCON. With an empty file
			// list the page loop is skipped, the modem is hung up and true is returned.
			if (!command(out, in, "ATDT" + faxNumber, "+FCON"))
				return false;
			for (int i = 0; i < files.size(); i++) {
				if (!command(out, in, "AT+FDT", "CONNECT"))
					return false;
				// Each file is read whole into memory and written unchanged as page data.
				out.write(Files.readAllBytes(new File(files.get(i)).toPath()));
				// end of page data: DLE ETX
				out.write(new byte[] { 0x10, 0x03 });
				out.flush();
				if (!waitFor(in, "OK"))
					return false;
				// FET=0 follows every page but the last, and FET=2 follows the last; for three
				// files the sequence is 0, 0, 2.
				String pageEnd = i < files.size() - 1 ? "AT+FET=0" : "AT+FET=2";
				if (!command(out, in, pageEnd, "+FPTS:1"))
					return false;
			}
			// The answer to the hang-up is ignored, so the result depends only on the page steps
			// above.
			command(out, in, "ATH0", "OK");
			if (debug)
				log.info("Fax from " + senderName + " sent to " + faxNumber + " (" + files.size() + " pages)");
			return true;
		}
		catch (IOException e) {
			log.error("Fax to " + faxNumber + " on " + device + " failed", e);
			return false;
		}
	}

	/**
	 * Each command is ended with a carriage return and sent as US-ASCII; the result is whatever
	 * waitFor finds.
	 */
	private boolean command(OutputStream out, InputStream in, String cmd, String expected) throws IOException {
		if (debug)
			log.info("-> " + cmd);
		out.write((cmd + "\r").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		return waitFor(in, expected);
	}

	/**
	 * Bytes are appended one at a time, and after each byte the whole reply is searched: first for
	 * the expected text, then for the modem's failure words, so a reply that holds both counts as
	 * success. Both the end of the stream and the deadline return false, and each call starts with
	 * an empty reply.
	 */
	private boolean waitFor(InputStream in, String expected) throws IOException {
		StringBuilder answer = new StringBuilder();
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			int c = in.read();
			if (c < 0)
				break;
			answer.append((char) c);
			String a = answer.toString();
			if (a.contains(expected)) {
				if (debug)
					log.info("<- " + a.trim());
				return true;
			}
			if (a.contains("ERROR") || a.contains("NO CARRIER") || a.contains("BUSY") || a.contains("NO DIALTONE")) {
				log.warn("Fax modem answered " + a.trim() + " to " + expected);
				return false;
			}
		}
		log.warn("Fax modem gave no " + expected + ": " + answer.toString().trim());
		return false;
	}
}
