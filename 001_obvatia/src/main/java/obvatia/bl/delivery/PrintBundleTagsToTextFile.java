/*
 * Both public methods delegate to print, with a flag that chooses garments or flatwork. print
 * borrows a transaction, loads the bundle packing notes of the route controls within the
 * plant-department range, and writes the tags one at a time to a timestamped UTF-8 file in
 * TEXTPRINTDIR. The garments flag sets both the file prefix and which of the route's counts is
 * used. An optional progress proxy is started, advanced once per note and ended in finally, after
 * the writer is closed and the transaction is released.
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
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Prints the bundle tags of the delivery notes of route controls to a text file for a label
 * printer, in the directory of system setting TEXTPRINTDIR. Every note gets as many tags as its
 * route asks for flatwork (printBundleTags) or garments (printGarmentBundleTags); tags are
 * separated by a form feed.
 */
public class PrintBundleTagsToTextFile extends MethodObject {

	/**
	 * Records the tag total and the file path.
	 */
	private static final Logger logger = Logger.getLogger(PrintBundleTagsToTextFile.class);

	private static final String CRLF = "\r\n";
	private static final String FORM_FEED = "\f";

	private final Session session;

	/**
	 * Data access that supplies the bundle packing notes.
	 */
	private IPDPackingNote pdPackingNote;

	public PrintBundleTagsToTextFile(Session session) {
		super();
		this.session = session;
	}

	/**
	 * The flatwork bundle tags of the route controls' notes packed in the plant departments from
	 * minPlantDep to maxPlantDep.
	 */
	public void printBundleTags(CallbackObject callbackObject, ArrayList routeControls, String minPlantDep, String maxPlantDep, String dialogCode)
			throws Exception {
		print(callbackObject, routeControls, minPlantDep, maxPlantDep, dialogCode, false);
	}

	/**
	 * The garment bundle tags of the route controls' notes packed in the plant departments from
	 * minPlantDep to maxPlantDep.
	 */
	public void printGarmentBundleTags(CallbackObject callbackObject, ArrayList routeControls, String minPlantDep, String maxPlantDep, String dialogCode)
			throws Exception {
		print(callbackObject, routeControls, minPlantDep, maxPlantDep, dialogCode, true);
	}

	private void print(CallbackObject callbackObject, ArrayList routeControls, String minPlantDep, String maxPlantDep, String dialogCode,
			boolean garments) throws Exception {
		// Progress reporting is optional; every use below checks proxyPL for null.
		ProxyCallbackProgressListener proxyPL = callbackObject != null ? new ProxyCallbackProgressListener(callbackObject) : null;
		Transaction trans = null;
		Writer writer = null;
		try {
			// The transaction is only read from and is never committed here; finally always
			// releases it.
			trans = TransactionManager.getInstance().getTransaction(session);
			ArrayList notes = pdPackingNote.getBundlePackingNotesForRouteControls(trans, routeControls, minPlantDep, maxPlantDep);
			if (proxyPL != null) {
				proxyPL.startProcess();
				// The bar counts notes, not tags, because it advances once per note.
				proxyPL.setNoOfUnitsBar(notes.size());
			}
			String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TEXTPRINTDIR");
			// With garments set and dialogCode D1 the name is
			// GARMENTBUNDLETAGS_D1_<yyyyMMddHHmmssSSS>.TXT; a null dialogCode drops that part
			// together with its underscore.
			File file = new File(dir, (garments ? "GARMENTBUNDLETAGS_" : "BUNDLETAGS_") + (dialogCode != null ? dialogCode + "_" : "")
					+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + ".TXT");
			// The file is opened before the loop, so an empty note list still leaves an empty file
			// behind.
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			int tags = 0;
			for (Iterator it = notes.iterator(); it.hasNext();) {
				PackingNote pn = (PackingNote) it.next();
				// A note without a route gets no tags; otherwise the route's count applies, so
				// bundleTagsFlatw 3 gives tags 1/3, 2/3 and 3/3.
				int count = pn.getRoute() == null ? 0 : (garments ? pn.getRoute().getBundleTagsGarm() : pn.getRoute().getBundleTagsFlatw());
				for (int i = 1; i <= count; i++) {
					// Each tag is written as soon as it is built instead of collecting the whole
					// file in memory.
					writer.write(tag(pn, i, count));
					tags++;
				}
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
			logger.info(tags + " bundle tags printed to " + file.getPath());
			if (proxyPL != null) {
				proxyPL.setMessage(file.getPath());
			}
		} finally {
			if (writer != null) {
				// Closing flushes the written tags; exceptions from the try block still reach the
				// caller.
				writer.close();
			}
			TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}

	/**
	 * Builds one tag as six CR LF lines and a form feed. It is only called for notes whose route
	 * is not null, which its first line relies on.
	 */
	private static String tag(PackingNote pn, int number, int count) {
		StringBuilder sb = new StringBuilder();
		sb.append("ROUTE ").append(pn.getRoute().getRouteNumber()).append("  STOP ").append(pn.getStopNumber()).append(CRLF);
		sb.append(pn.getCustomer().getNumber()).append(' ').append(pn.getCustomer().getName()).append(CRLF);
		// Missing department and distribution point descriptions print as empty text after the
		// number.
		sb.append(pn.getDepartment().getNumber()).append(' ').append(nvl(pn.getDepartment().getDescription())).append(CRLF);
		sb.append(pn.getDistributionPoint().getDistributionPointNumber()).append(' ').append(nvl(pn.getDistributionPoint().getDescription())).append(CRLF);
		sb.append("NOTE ").append(pn.getNoteNumber()).append("  ").append(ABSUtil.formatSimpleDate(pn.getDeliveryDate())).append(CRLF);
		sb.append(number).append('/').append(count).append(CRLF);
		sb.append(FORM_FEED);
		return sb.toString();
	}

	/**
	 * Maps null to empty so that a missing description never prints as "null".
	 */
	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
