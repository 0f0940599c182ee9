/*
 * Declares invoice export and print-selection operations on a delegate typed on InvoiceHeader.
 * Several exports return a Map keyed by Integer, others return nothing, and the selection methods
 * return raw lists. Every method takes the caller's Transaction first. Several also declare
 * SQLException, so callers must handle it alongside ServerArchipelException.
 */
package obvatia.dal.billing;

import java.sql.SQLException;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Map;
import obvatia.bl.customer.Customer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import obvatia.bl.plant.Plant;

/**
 * Persistence delegate for GenericInvoiceHeaderForExport.
 */
public interface IPDGenericInvoiceHeaderForExport extends IPersistenceDelegate<InvoiceHeader> {

	Map<Integer, Object> exportARExchecker(Transaction trans, long reportRunID, String divisionCode, long systemUser_ID) throws ServerArchipelException, SQLException;

	/**
	 * Customer bounds are longs while business-unit bounds are Strings. The two Date parameters
	 * are adjacent, so swapping them compiles unnoticed.
	 */
	void exportInvoiceData(Transaction trans, boolean notExported, String minBUCode, String maxBUCode, long minCustomer, long maxCustomer, Date date, Date date2, long absLogProcessJobID) throws ServerArchipelException;

	void exportInvoicesOIOUBL(Transaction trans, long absLogProcessJobPartID) throws ServerArchipelException, SQLException;

	void exportInvoicesToEDIFakt(Transaction trans, Customer customer, Date date, Date date2) throws ServerArchipelException;

	/**
	 * Returns a Map keyed by Integer like the other export entry points here, and takes a plain
	 * int period.
	 */
	Map<Integer, Object> exportToBGG(Transaction trans, long systemUser_ID, int period) throws ServerArchipelException, SQLException;

	Map<Integer, Object> exportToFinanceSun(Transaction trans, long systemUser_ID, int period) throws ServerArchipelException, SQLException;

	void exportToPocWin4(Transaction trans, long systemUser_ID, String exportCustomers, String exportInvoices) throws ServerArchipelException, SQLException;

	ArrayList getChildInvoicesForPrintInvoiceJob(Transaction trans, long consInvoiceID) throws ServerArchipelException;

	ArrayList getInvoiceLinesForPosExport(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * This three-argument overload takes an untyped Object in second place. The thirteen-argument
	 * form declared next spells out date, customer, pay-by, frequency and cluster ranges instead.
	 */
	ArrayList getInvoicesForEDIFaktOIO(Transaction trans, Object object, long id) throws ServerArchipelException;

	ArrayList getInvoicesForEDIFaktOIO(Transaction trans, int ediMethod, Date date, Date date2, long id, long maxDebtorNr, long minPayByNr, long maxPayByNr, long minInvoiceFrequency, long maxInvoiceFrequency, String str, String maxCluster, long invoiceJobSchedulerID) throws ServerArchipelException;

	ArrayList getInvoicesForPosExport(Transaction trans) throws ServerArchipelException;

	void updateEDIForConsolidatedInvoices(Transaction trans, long id) throws ServerArchipelException;

	void updateInvoiceForPosExport(Transaction trans, long iD) throws ServerArchipelException;

	void updateInvoiceHeaderEdiInfoForResendOIOUBL(Transaction trans, ArrayList selectedInvoices) throws ServerArchipelException, SQLException;

	void updateInvoiceHeaderEmailFaxStatus(Transaction trans, ArrayList invoiceHeaders, boolean email) throws ServerArchipelException;

	/**
	 * The caller supplies both the output writer and the log writer, so creating them is the
	 * caller's job.
	 */
	ArrayList getDailyInvoicesForPosExport(Transaction trans, Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException;

	/**
	 * Invoice-job and business-unit ranges are passed as String bounds, unlike the long ID and the
	 * Date pair that follow.
	 */
	ArrayList getInvoicesForPrintInvoiceJob(Transaction trans, String minInvoiceJobCode, String maxInvoiceJobCode, String minBUCode, String maxBUCode, long id, Date date, Date date2) throws ServerArchipelException;
}
