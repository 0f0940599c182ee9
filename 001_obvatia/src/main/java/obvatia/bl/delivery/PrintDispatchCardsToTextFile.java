/*
 * printDispatchCards keeps only the delivery scans of one route control and lets card append each
 * scan's dispatch cards to a buffer. The buffer is then written to a timestamped UTF-8 file in
 * TEXTPRINTDIR. The delivery date given to the constructor is printed on every card, so an
 * instance serves one date. No file is written when no card results. The progress listener is only
 * given the file path; this class never starts or ends it.
 */
package obvatia.bl.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Prints the dispatch cards of the delivery scans of a route control to a text file in the
 * directory of system setting TEXTPRINTDIR: every scan gets as many cards as its number of
 * dispatch cards, each naming the delivery date, customer, department, distribution point,
 * wearer, product, size and number of pieces. Cards are separated by a form feed.
 */
public class PrintDispatchCardsToTextFile extends MethodObject {

	private static final Logger logger = Logger.getLogger(PrintDispatchCardsToTextFile.class);

	private static final String CRLF = "\r\n";
	private static final String FORM_FEED = "\f";

	private final Session session;
	/**
	 * Printed at the top of every card instead of a date taken from the scan.
	 */
	private final Date deliveryDate;

	public PrintDispatchCardsToTextFile(Session session, Transaction trans, Date deliveryDate) {
		super();
		this.session = session;
		this.deliveryDate = deliveryDate;
	}

	/**
	 * The cards of the scans that belong to the route control.
	 */
	public void printDispatchCards(ProxyCallbackProgressListener proxyPL, ArrayList deliveryScans, long routeControlID) throws Exception {
		StringBuilder sb = new StringBuilder();
		int cards = 0;
		for (Iterator it = deliveryScans.iterator(); it.hasNext();) {
			DeliveryScan ds = (DeliveryScan) it.next();
			// Scans without a route control, or with another one, are skipped.
			if (ds.getRouteControl() == null || ds.getRouteControl().getID() != routeControlID) {
				continue;
			}
			// A scan with 0 dispatch cards adds none; 2 gives cards 1/2 and 2/2.
			for (int i = 1; i <= ds.getNumberOfDispatchCards(); i++) {
				card(sb, ds, i);
				cards++;
			}
		}
		// Nothing matched, or every count was 0: return without creating a file.
		if (cards == 0) {
			return;
		}
		String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TEXTPRINTDIR");
		// Route control 55 gives DISPATCHCARDS_55_<yyyyMMddHHmmssSSS>.TXT.
		File file = new File(dir, "DISPATCHCARDS_" + routeControlID + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + ".TXT");
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		// The writer is closed even when writing fails, and the exception still reaches the
		// caller.
		try {
			writer.write(sb.toString());
		} finally {
			writer.close();
		}
		logger.info(cards + " dispatch cards printed to " + file.getPath());
		if (proxyPL != null) {
			proxyPL.setMessage(file.getPath());
		}
	}

	/**
	 * Appends five CR LF lines and a form feed. Each link is checked for null; a missing one
	 * leaves its line, or its side of the slash, empty, so every card keeps the same layout.
	 */
	private void card(StringBuilder sb, DeliveryScan ds, int number) {
		sb.append(ABSUtil.formatSimpleDate(deliveryDate)).append("  ").append(number).append('/').append(ds.getNumberOfDispatchCards()).append(CRLF);
		if (ds.getCustomerLink() != null) {
			sb.append(ds.getCustomerLink().getCustomerNumber()).append(' ').append(nvl(ds.getCustomerLink().getName()));
		}
		sb.append(CRLF);
		if (ds.getDepartmentLink() != null) {
			sb.append(ds.getDepartmentLink().getDepartmentNumber());
		}
		// The slash is always printed, so a card with only the distribution point shows " / 7".
		sb.append(" / ");
		if (ds.getDistributionPointLink() != null) {
			sb.append(ds.getDistributionPointLink().getDistributionPointNumber());
		}
		sb.append(CRLF);
		if (ds.getWearerEmploymentLink() != null) {
			sb.append(ds.getWearerEmploymentLink().getWearerNumber()).append(' ').append(nvl(ds.getWearerEmploymentLink().getWearerName()));
		}
		sb.append(CRLF);
		sb.append(ds.getProductLink() != null ? nvl(ds.getProductLink().getCode()) : "").append(' ');
		sb.append(ds.getSizeDefinitionLink() != null ? nvl(ds.getSizeDefinitionLink().getCode()) : "");
		sb.append("  ").append(ds.getTotalNumberOfPieces()).append(CRLF);
		sb.append(FORM_FEED);
	}

	/**
	 * Maps null to empty so missing names and codes never print as "null".
	 */
	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
