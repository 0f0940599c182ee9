/*
 * Builds plain-text container stickers in a StringBuilder and writes them in one go to a
 * timestamped US-ASCII file. The two note-based printStickers overloads load packing notes through
 * pdPackingNote and hand each note to noteStickers. noteStickers resolves region, route and
 * address once per note and calls sticker once per collo; the value-based overload calls sticker
 * directly. Every path ends in write, which does nothing for an empty buffer, so an unknown note
 * or zero colli creates no file.
 */
package obvatia.bl.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Prints container stickers as plain ASCII to a text file for the label printer, in the
 * directory of system setting TEXTPRINTDIR: one sticker per collo, showing the region (the
 * route's district), route and stop, the customer with address, the department and the collo
 * number. Stickers are separated by a form feed.
 */
public class PrintASCIIContainerStickerLST extends MethodObject {

	/**
	 * Records the path of every file written.
	 */
	private static final Logger logger = Logger.getLogger(PrintASCIIContainerStickerLST.class);

	/**
	 * Line ends are always CR LF, whatever the server platform's own line separator is.
	 */
	private static final String CRLF = "\r\n";
	/**
	 * Ends every sticker; the line-based overload uses its length to cut it off again before
	 * appending the line key.
	 */
	private static final String FORM_FEED = "\f";

	/**
	 * Supplies the current business unit's plant, from which write reads TEXTPRINTDIR.
	 */
	private final Session session;

	/**
	 * Data access through which both note-based overloads load their notes.
	 */
	private IPDPackingNote pdPackingNote;

	public PrintASCIIContainerStickerLST(Session session) {
		super();
		this.session = session;
	}

	/**
	 * The stickers of one note; noOfColli below 1 takes the note's number of colli.
	 */
	public void printStickers(Transaction trans, long packingNoteID, int noOfColli) throws ServerArchipelException {
		PackingNote pn = pdPackingNote.getPackingNoteForContainerStickerLST(trans, packingNoteID);
		// An unknown note returns quietly, without creating a file.
		if (pn == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		noteStickers(sb, pn, noOfColli);
		// The note number goes into the file name: note 1234 gives
		// CONTAINERSTICKERS_NOTE1234_<timestamp>.TXT.
		write(sb, "NOTE" + pn.getNoteNumber());
	}

	/**
	 * The stickers of the notes (keys); noOfColli below 1 takes each note's number of colli.
	 */
	public void printStickers(Transaction trans, ArrayList packingNoteIDs, int noOfColli) throws ServerArchipelException {
		// Notes are appended in the order the data access returns them, and all of them go into a
		// single file.
		ArrayList notes = pdPackingNote.getPackingNotesForContainerStickerLST(trans, packingNoteIDs);
		StringBuilder sb = new StringBuilder();
		for (Iterator it = notes.iterator(); it.hasNext();) {
			noteStickers(sb, (PackingNote) it.next(), noOfColli);
		}
		// If no notes load, or every note has zero colli, write finds an empty buffer and creates
		// no file.
		write(sb, "NOTES");
	}

	/**
	 * noOfColli stickers with the values given; pnlID, the packing note line, closes each sticker.
	 */
	public void printStickers(Transaction trans, String regionCode, int routeNumber, int stopNumber, String customerName,
			String customerExtraName1, long customerNumber, String customerStreet, String customerStreet2, String customerCity,
			long departmentNumber, int noOfColli, long pnlID) throws ServerArchipelException {
		StringBuilder sb = new StringBuilder();
		// Counts from 1 so each sticker reads i/noOfColli; a noOfColli of 0 or less appends
		// nothing and so writes nothing.
		for (int i = 1; i <= noOfColli; i++) {
			sticker(sb, regionCode, routeNumber, stopNumber, customerName, customerExtraName1, customerNumber, customerStreet,
					customerStreet2, customerCity, departmentNumber, i, noOfColli);
			sb.setLength(sb.length() - FORM_FEED.length());
			sb.append(pnlID).append(CRLF).append(FORM_FEED);
		}
		write(sb, "LINE" + pnlID);
	}

	/**
	 * A positive noOfColli overrides the note; otherwise the note's colli, cast to int, are used.
	 * With 0 passed and 3 colli this gives stickers 1/3, 2/3 and 3/3.
	 */
	private void noteStickers(StringBuilder sb, PackingNote pn, int noOfColli) {
		int colli = noOfColli > 0 ? noOfColli : (int) pn.getNumberOfColli();
		Customer c = pn.getCustomer();
		Address a = c.getVisitAddress();
		// Without a route the region is empty and the route number 0, and a route without a
		// district plant also gives an empty region, so the stickers still print.
		String region = pn.getRoute() != null && pn.getRoute().getDistrictPlant() != null ? pn.getRoute().getDistrictPlant().getCode() : "";
		int routeNumber = pn.getRoute() != null ? pn.getRoute().getRouteNumber() : 0;
		for (int i = 1; i <= colli; i++) {
			// A missing visit address gives three blank address lines rather than fewer lines, so
			// every sticker keeps the same layout.
			sticker(sb, region, routeNumber, pn.getStopNumber(), c.getName(), c.getExtraname1(), c.getNumber(), a == null ? null : a.getStreet(),
					a == null ? null : a.getStreet2(), a == null ? null : a.getCity(), pn.getDepartment().getNumber(), i, colli);
		}
	}

	/**
	 * Appends seven CR LF lines and a form feed. Null text becomes an empty line, so the line
	 * count never changes. Region N1, route 12 and stop 3 give the first line "N1  ROUTE 12  STOP
	 * 3".
	 */
	private static void sticker(StringBuilder sb, String regionCode, int routeNumber, int stopNumber, String customerName,
			String customerExtraName1, long customerNumber, String street, String street2, String city, long departmentNumber,
			int collo, int colli) {
		sb.append(nvl(regionCode)).append("  ROUTE ").append(routeNumber).append("  STOP ").append(stopNumber).append(CRLF);
		sb.append(customerNumber).append(' ').append(nvl(customerName)).append(CRLF);
		sb.append(nvl(customerExtraName1)).append(CRLF);
		sb.append(nvl(street)).append(CRLF);
		sb.append(nvl(street2)).append(CRLF);
		sb.append(nvl(city)).append(CRLF);
		sb.append("DEPT ").append(departmentNumber).append("  ").append(collo).append('/').append(colli).append(CRLF);
		sb.append(FORM_FEED);
	}

	/**
	 * Returns without touching the file system when sb is empty. The file name carries the time to
	 * the millisecond. Failures while reading the setting, opening or writing are passed to
	 * ExceptionHandlerServer.handle.
	 */
	private void write(StringBuilder sb, String name) throws ServerArchipelException {
		if (sb.length() == 0) {
			return;
		}
		Writer writer = null;
		try {
			String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TEXTPRINTDIR");
			File file = new File(dir, "CONTAINERSTICKERS_" + name + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + ".TXT");
			// Characters that US-ASCII cannot encode are written as the encoder's replacement
			// byte.
			writer = new OutputStreamWriter(new FileOutputStream(file), "US-ASCII");
			writer.write(sb.toString());
			logger.info("Container stickers printed to " + file.getPath());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing flushes the text. A failure on close is only logged, so it cannot replace an
			// earlier error.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		}
	}

	/**
	 * StringBuilder.append of a null String would print the text "null"; this maps null to empty
	 * instead.
	 */
	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
