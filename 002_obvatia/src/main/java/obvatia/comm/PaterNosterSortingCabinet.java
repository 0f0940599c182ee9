/*
 * Drives the sorting cabinet over the serial port that BarCodeReader opens. Each public command
 * method builds a comma-separated line and calls command, which writes it and blocks until fire,
 * overridden here, stores the next line the device sends and wakes it. Both synchronize on this
 * object, and command's wait releases the lock so fire can deliver the answer. openPort must be
 * called before any command.
 */
package obvatia.comm;

import obvatia.bl.applicationaccess.ComportConfiguration;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * The paternoster sorting cabinet (serial device "SRT" of brand PNTechnico). Each box of the batch has a
 * tray of the cabinet; a command brings the tray of a box to the opening of this workstation and shows the
 * quantity and the sorting info on its display. A command is one line
 * "&lt;command&gt;,&lt;workstation position&gt;[,&lt;values&gt;]" ended by a carriage return; the cabinet answers with
 * one line ended by the end character of the device.
 */
public class PaterNosterSortingCabinet extends BarCodeReader {

	private static final Logger log = Logger.getLogger(PaterNosterSortingCabinet.class);

	private static final long ANSWER_TIMEOUT = 3000;

	/** the opening of the cabinet at which this workstation stands */
	private long workstationBoxPosition;

	private String lastAnswer;

	public PaterNosterSortingCabinet(ComportConfiguration comportConfiguration) {
		super(comportConfiguration);
	}

	public void setWorkstationBoxPosition(long workstationBoxPosition) {
		this.workstationBoxPosition = workstationBoxPosition;
	}

	public long getWorkstationBoxPosition() {
		return workstationBoxPosition;
	}

	public void openPort() throws Exception {
		openPortBarCode();
	}

	/**
	 * The tray that holds the box: the cabinet has a tray for each box number.
	 */
	public int getTrayNumber(int boxNumber) {
		return boxNumber;
	}

	/**
	 * Brings the tray of the box to this workstation and shows the quantity and sorting info.
	 *
	 * @return the answer of the cabinet; null when it gave none
	 */
	public String deliverTrayPosition(int boxNumber, int quantity, String sortingInfo) throws Exception {
		// Position 2, box 7, quantity 3 and sorting info "A,B" send "D,2,7,3,A B". Commas in the
		// info become spaces so they cannot split the field, and null info leaves the last field
		// empty.
		return command("D," + workstationBoxPosition + "," + getTrayNumber(boxNumber) + "," + quantity + ","
				+ (sortingInfo == null ? "" : sortingInfo.replace(',', ' ')));
	}

	public String clearBuffers() throws Exception {
		return command("B," + workstationBoxPosition);
	}

	public String clearDisplay() throws Exception {
		return command("C," + workstationBoxPosition);
	}

	/**
	 * Sends the command and waits (a short time) for the answer line.
	 */
	private synchronized String command(String command) throws Exception {
		if (port == null) {
			throw new IOException("COM" + comportConfiguration.getComport() + " not open");
		}
		// Cleared before sending, so an earlier line cannot be taken for this answer. If none
		// comes within 3 s, the loop ends and null is returned instead of an exception.
		lastAnswer = null;
		OutputStream out = port.getOutputStream();
		out.write((command + "\r").getBytes("US-ASCII"));
		out.flush();
		long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
		// The loop rechecks lastAnswer after every wakeup or 100 ms step, so an answer stored
		// before the wait began is still seen.
		while (lastAnswer == null && System.currentTimeMillis() < end) {
			wait(100);
		}
		log.debug("PNTechnico " + command + " -> " + lastAnswer);
		return lastAnswer;
	}

	protected void fire(String code) {
		synchronized (this) {
			// Any line the device sends, requested or not, becomes the answer of a waiting command
			// and is then passed on to the listeners as well.
			lastAnswer = code;
			notifyAll();
		}
		super.fire(code);
	}
}
