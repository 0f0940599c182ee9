/*
 * Scheduled step that runs exportPrintedInvoices for the process's plant with pdInvoiceHeader, the
 * SMGEXPORTDIR setting and the SMG_ prefix, then commits the caller's transaction.
 */
package obvatia.bl.billing;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.applicationaccess.PlantProcess;

/**
 * The scheduled export of the printed invoices of a plant to SMG: they are written into a file in
 * the plant's SMGEXPORTDIR and marked exported.
 */
public class ProcessExportInvoicesSMG extends MethodObject {

	private static final Logger logger = Logger.getLogger(ProcessExportInvoicesSMG.class);

	private final Session session;
	private final PlantProcess plantProcess;

	private transient IPDInvoiceHeader pdInvoiceHeader;

	public ProcessExportInvoicesSMG(Session session, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.plantProcess = plantProcess;
	}

	/**
	 * The caller supplies and releases the transaction; the commit runs only if the export returns
	 * without an exception.
	 */
	public void exportInvoices(Transaction trans) throws ServerArchipelException {
		ExportInvoicesToStralfors.exportPrintedInvoices(trans, plantProcess.getPlant(), pdInvoiceHeader, "SMGEXPORTDIR", "SMG_");
		trans.commit();
	}
}
