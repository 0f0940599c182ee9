/*
 * Extends IPersistenceDelegate for CSVExport with appendix queries that return raw lists for an
 * InvoiceHeader or its id at a given number of decimals. It also adds a session-number lookup and
 * a deletion of exported rows.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CSVExport;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.billing.ExportInvoiceAppendixToCSV;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for CSVExport.
 */
public interface IPDCSVExport extends IPersistenceDelegate<CSVExport> {

	/**
	 * Takes no Transaction; the export is identified by customer number, session number and a byte
	 * type.
	 */
	void deleteExportedCSV(String billtocustomerno, long csvExportSessionNo, byte csvExportType) throws ServerArchipelException;

	void exportCollectionForCostsPerWearerAppendixCSV(SelectionCriteria sc, ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV) throws ServerArchipelException;

	ArrayList getClientDeliveryNotesAppendixCSV(Transaction trans, InvoiceHeader ih, int decimals) throws ServerArchipelException;

	ArrayList getCostsPerWearerAppendixCSV(Transaction trans, InvoiceHeader ih, int decimals) throws ServerArchipelException;

	/**
	 * Declares the broad Exception, unlike the rest of this interface, so callers must catch
	 * Exception itself.
	 */
	long getCsvExportSessionNo(Transaction trans) throws Exception;

	ArrayList getInvoiceAppendixCSV(Transaction trans, long invoiceHeaderID, int decimals) throws ServerArchipelException;

}
