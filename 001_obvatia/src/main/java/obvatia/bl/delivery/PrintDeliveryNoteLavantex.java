/*
 * printDeliveryNotes turns the input list into note keys and loads the notes through
 * pdPackingNote. It renders each note once with note and appends that text once per copy to one
 * buffer. The buffer is then written to a single timestamped US-ASCII file in TEXTPRINTDIR. A
 * borrowed transaction and an optional progress proxy frame the work, and exceptions are passed to
 * ExceptionHandlerServer.handle. The file is created even when no notes load.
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
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Prints delivery notes as plain ASCII text for a matrix printer, to a text file in the
 * directory of system setting TEXTPRINTDIR: per note its header (number, delivery date, route
 * and stop, customer with address, department, distribution point) and its lines (product,
 * size, description, delivered quantity), each note as many times as copies are asked, separated
 * by a form feed.
 */
public class PrintDeliveryNoteLavantex extends MethodObject {

	/**
	 * Records the number of notes and the file path.
	 */
	private static final Logger logger = Logger.getLogger(PrintDeliveryNoteLavantex.class);

	private static final String CRLF = "\r\n";
	private static final String FORM_FEED = "\f";

	private final Session session;

	/**
	 * Data access used to look up notes by number and to load them for printing.
	 */
	private IPDPackingNote pdPackingNote;

	public PrintDeliveryNoteLavantex(Session session) {
		super();
		this.session = session;
	}

	/**
	 * Prints the notes of the list: their keys, or their note numbers when passNumbers is set.
	 */
	public void printDeliveryNotes(CallbackObject pl, ArrayList ids, int noOfCopies, boolean passNumbers) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		Transaction trans = null;
		Writer writer = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// Without passNumbers, the caller's list is passed on unchanged as note keys.
			ArrayList packingNoteIDs = ids;
			if (passNumbers) {
				packingNoteIDs = new ArrayList();
				for (Iterator it = ids.iterator(); it.hasNext();) {
					// Each entry is read as a Number, so Integer and Long note numbers both work;
					// numbers without a note are dropped without notice.
					PackingNote pn = pdPackingNote.getPackingNoteByNumber(trans, ((Number) it.next()).longValue());
					if (pn != null) {
						packingNoteIDs.add(Long.valueOf(pn.getID()));
					}
				}
			}
			ArrayList notes = pdPackingNote.getDeliveryNotesForAsciiPrinting(trans, packingNoteIDs, false);
			if (proxyPL != null) {
				proxyPL.startProcess();
				// The bar counts notes, and it advances once per note, however many copies are
				// made.
				proxyPL.setNoOfUnitsBar(notes.size());
			}
			StringBuilder sb = new StringBuilder();
			for (Iterator it = notes.iterator(); it.hasNext();) {
				PackingNote pn = (PackingNote) it.next();
				// Rendered once per note and reused for every copy, so all copies are identical.
				String text = note(pn);
				// Copies below 1 still print once. With noOfCopies 2 the same text is appended
				// twice in a row, each copy ending in its own form feed.
				for (int copy = 0; copy < Math.max(1, noOfCopies); copy++) {
					sb.append(text);
				}
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
			String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TEXTPRINTDIR");
			File file = new File(dir, "DELIVERYNOTES_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + ".TXT");
			// Characters that US-ASCII cannot encode are written as the encoder's replacement
			// byte.
			writer = new OutputStreamWriter(new FileOutputStream(file), "US-ASCII");
			writer.write(sb.toString());
			logger.info(notes.size() + " delivery notes printed to " + file.getPath());
			if (proxyPL != null) {
				proxyPL.setMessage(file.getPath());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// A failure on close is only logged, so it cannot hide an earlier error.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			// Released after the writer is closed, on both success and failure.
			TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}

	/**
	 * Builds one note: header lines, a blank line, one line per packing note line, an optional
	 * remark, and a form feed that starts the next note on a new page.
	 */
	private static String note(PackingNote pn) {
		StringBuilder sb = new StringBuilder();
		sb.append("DELIVERY NOTE ").append(pn.getNoteNumber()).append("   ").append(ABSUtil.formatSimpleDate(pn.getDeliveryDate())).append(CRLF);
		// Without a route the route line stays empty but is still printed, so the lines below do
		// not move up.
		if (pn.getRoute() != null) {
			sb.append("ROUTE ").append(pn.getRoute().getRouteNumber()).append("  STOP ").append(pn.getStopNumber());
		}
		sb.append(CRLF);
		sb.append(pn.getCustomer().getNumber()).append(' ').append(nvl(pn.getCustomer().getName())).append(CRLF);
		Address a = pn.getCustomer().getVisitAddress();
		// Without a visit address both address lines are left out, so the header is two lines
		// shorter.
		if (a != null) {
			sb.append(nvl(a.getStreet())).append(CRLF).append(nvl(a.getCity())).append(CRLF);
		}
		sb.append("DEPT ").append(pn.getDepartment().getNumber()).append(' ').append(nvl(pn.getDepartment().getDescription()));
		sb.append("  DP ").append(pn.getDistributionPoint().getDistributionPointNumber()).append(CRLF);
		sb.append(CRLF);
		for (Iterator it = pn.getAllPackingNoteLines().iterator(); it.hasNext();) {
			PackingNoteLine pnl = (PackingNoteLine) it.next();
			// Product code, size code and description are padded with spaces through
			// ABSUtil.rightPad to 12, 8 and 40, so the delivered amount starts in one column when
			// the texts fit.
			sb.append(ABSUtil.rightPad(nvl(pnl.getProduct().getCode()), 12, ' '));
			// A line without a size definition gets an empty, padded size column.
			sb.append(ABSUtil.rightPad(pnl.getSizeDefinition() != null ? nvl(pnl.getSizeDefinition().getCode()) : "", 8, ' '));
			sb.append(ABSUtil.rightPad(nvl(pnl.getProduct().getDescription()), 40, ' '));
			sb.append(pnl.getDeliveredAmount()).append(CRLF);
		}
		// The remark is set off by a blank line and only printed when present.
		if (pn.getRemark() != null) {
			sb.append(CRLF).append(pn.getRemark()).append(CRLF);
		}
		sb.append(FORM_FEED);
		return sb.toString();
	}

	/**
	 * Maps null to empty so missing texts never print as "null".
	 */
	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
