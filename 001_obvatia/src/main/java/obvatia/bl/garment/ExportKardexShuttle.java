/*
 * Writes one purchase order as a semicolon separated text file for the Kardex shuttle.
 * exportPurchaseOrder reads the export folder of the session's plant, asks pdPurchaseOrderLine for
 * the order's lines within the constructor's transaction, and writes one line per
 * PurchaseOrderLine; the boolean result tells the caller whether the writing finished.
 */
package obvatia.bl.garment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import org.apache.log4j.Logger;
import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.exceptions.ServerArchipelException;

/**
 * The announcement of an internal purchase order to the Kardex shuttle of the stock room: the
 * garments still to receive (product code, size code, quantity, description), one semicolon
 * separated line each, in a file named after the order in the folder of the plant setting
 * EXPDIRLEANLIFT.
 */
public class ExportKardexShuttle extends MethodObject {

	private static final Logger log = Logger.getLogger(ExportKardexShuttle.class);

	private final Session session;
	private final Transaction trans;

	private IPDPurchaseOrderLine pdPurchaseOrderLine;

	public ExportKardexShuttle(Session session, Transaction trans) {
		super();
		this.session = session;
		this.trans = trans;
	}

	/**
	 * Whether the file of the order was written.
	 */
	public boolean exportPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException {
		// A missing setting, or a path that is not an existing folder, returns false before any
		// lines are read; spaces around the setting are ignored.
		String directory = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRLEANLIFT");
		if (directory == null || !new File(directory.trim()).isDirectory()) {
			log.error("Export folder for the Kardex shuttle (EXPDIRLEANLIFT) not valid: " + directory);
			return false;
		}
		ArrayList lines = pdPurchaseOrderLine.getPurchaseOrderLinesForExportKardexShuttle(trans, po.getID());
		// The name depends only on the order number, so exporting the same order again replaces
		// the earlier file.
		File file = new File(directory.trim(), "KARDEX_PO" + po.getPurchaseOrderNumber() + ".TXT");
		Writer writer = null;
		try {
			// The encoding is fixed to ISO-8859-1 rather than taken from a setting.
			writer = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1");
			for (Object o : lines) {
				PurchaseOrderLine pol = (PurchaseOrderLine) o;
				// A product without a description in the session's language gets an empty last
				// field, e.g. "P100;XL;5;" followed by CRLF.
				String description = pol.getProduct().getDescription(session.getCurrentLanguage()) != null
						? pol.getProduct().getDescription(session.getCurrentLanguage()).getDescription() : "";
				writer.write(pol.getProduct().getCode() + ";" + pol.getSizeDefinition().getCode() + ";" + pol.getQuantityOrdered() + ";" + description + "\r\n");
			}
			return true;
		} catch (Exception ex) {
			log.error("Kardex shuttle file " + file + " not written", ex);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					log.error("Kardex shuttle file " + file + " not closed", e);
				}
			}
		}
	}
}
