/*
 * Sets up the shared stock count import with the HHT directory setting, the ddMMyyyy date pattern
 * and ',' as separator, and offers it under its own method name; all reading and applying is done
 * by the inherited importCounts.
 */
package obvatia.bl.delivery;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/**
 * Imports the stock counts of hand-held terminals (HHT): every file in the directory of system
 * setting HHTIMPORTDIR of the process's plant holds one counted garment a line, "ID code,count
 * date (ddMMyyyy)" (see StockCountFileImport).
 */
public class HHTImportExport extends StockCountFileImport {

	public HHTImportExport(Session session) {
		super(session, "HHTIMPORTDIR", "ddMMyyyy", ",");
	}

	public void importCountsFromHHt(Transaction trans, PlantProcess plantprocess) throws Exception {
		// Adds nothing to the inherited import and passes the same transaction and plant process
		// through.
		importCounts(trans, plantprocess);
	}
}
