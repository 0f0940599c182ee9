/*
 * A thin subclass of StockCountFileImport. The constructor fixes the setting name, the date
 * pattern and the field separator handed to the superclass, and the single public method passes
 * the transaction and plant process on to its importCounts.
 */
package obvatia.bl.delivery;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/**
 * Imports the stock counts of the EasyMobiDik mobile counting application: every file in the
 * directory of system setting EASYMOBIDIKIMPORTDIR of the process's plant holds one counted garment
 * a line, "ID code;count date (yyyy-MM-dd)" (see StockCountFileImport).
 */
public class EasyMobiDikImportExport extends StockCountFileImport {

	public EasyMobiDikImportExport(Session session) {
		super(session, "EASYMOBIDIKIMPORTDIR", "yyyy-MM-dd", ";");
	}

	/**
	 * Adds no behaviour of its own; reading the files and handling errors all happen in the
	 * inherited importCounts.
	 */
	public void importStockCountsFromEasyMobiDik(Transaction trans, PlantProcess plantprocess) throws Exception {
		importCounts(trans, plantprocess);
	}
}
