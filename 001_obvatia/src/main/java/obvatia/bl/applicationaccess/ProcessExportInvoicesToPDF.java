/*
 * run first checks the PDFEXPORTPATH setting and points the printing engine at the report server
 * that ServerMgr names. It then walks the list from getInvoicesToExport one invoice at a time.
 * Each invoice gets its own report run: a parameter row, a commit, the export on the report
 * server, then the export date and a second commit. A failing invoice is rolled back and logged
 * while the others go on. The log file records the stops, the failures and the final count.
 */
package obvatia.bl.applicationaccess;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSUtil;

/**
 * The scheduled export of the plant's invoices as PDF: every numbered invoice of the plant not
 * exported yet is exported by the report server into the folder of the bill-to customer under
 * the plant's PDFEXPORTPATH (Invoice_<number>.pdf) and gets its export date.
 */
public class ProcessExportInvoicesToPDF extends MethodObject {

	private final Session session;
	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	/**
	 * Nothing in this class assigns these persistence delegates, so they must be set before run is
	 * called.
	 */
	private transient IPDReportParam pdReportParam;
	private transient IPDInvoiceHeader pdInvoiceHeader;

	public ProcessExportInvoicesToPDF(Session session, Transaction trans, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	public Session getSession() {
		return session;
	}

	public void run() throws ServerArchipelException {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		String exportPath = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "PDFEXPORTPATH");
		// Without a path the run stops before any query, leaving one log line.
		if (exportPath == null || exportPath.trim().length() == 0) {
			log.addMessageLinePlusNewLine("System setting PDFEXPORTPATH is not set; no invoices exported", 3);
			log.end();
			return;
		}
		// The host and port are set once before the loop, but connectReportServer is still called
		// for each invoice.
		PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
		PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
		int exported = 0;
		for (long[] invoice : getInvoicesToExport()) {
			// The row layout from getInvoicesToExport is index 0 the header ID, 1 the invoice
			// number, 2 the bill-to customer number.
			long invoiceHeaderID = invoice[0];
			long invoiceNumber = invoice[1];
			long customerNumber = invoice[2];
			try {
				// the report server writes the invoice into the customer's folder below the path it is given
				File folder = new File(exportPath.trim());
				ArrayList parameters = new ArrayList();
				parameters.add(new ReportParam(invoiceHeaderID));
				// The single parameter holds the invoice header ID; createReportParams returns the
				// run ID that the report reads back through PARAM_REPORT_RUN_ID.
				long reportRunID = pdReportParam.createReportParams(trans, parameters);
				// the report server reads the invoice to print from these rows on a connection of its own
				trans.commit();
				ReportEngineNew ren = new ReportEngineNew("Invoice.rpt");
				// Tells the report engine which document this is: the invoice number, the type
				// value 1 and the customer number.
				ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(invoiceNumber, 1, customerNumber));
				ren.setParameter("{?REPRINT}", String.valueOf(true));
				ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
				ren.setPdfExportPath(folder.getPath());
				// Example: invoice 1234 is written as Invoice_1234.pdf.
				ren.setFileNameForExport("Invoice_" + invoiceNumber + ".pdf");
				PrintingEngineManager.getInstance().connectReportServer();
				// A null result from the export counts as a failure and goes to the catch block.
				if (PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false) == null) {
					throw new ServerArchipelException("The report server made no file of invoice " + invoiceNumber);
				}
				// Setting PDFEXPORTDATE keeps this invoice out of the next query, and it is
				// committed only after the file was made.
				pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "PDFEXPORTDATE", invoiceHeaderID, new Timestamp(System.currentTimeMillis()));
				trans.commit();
				exported++;
			} catch (Exception e) {
				// The parameter rows were committed before the export, so only later uncommitted
				// work, such as the export date, is undone; the invoice keeps a null PDFEXPORTDATE
				// and is tried again on the next run.
				trans.rollback();
				log.addMessageLinePlusNewLine("Invoice " + invoiceNumber + " not exported: " + e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
		// exported counts only the invoices that reached the second commit.
		log.addMessageLinePlusNewLine(exported + " invoices exported to " + exportPath);
		log.end();
	}

	/**
	 * The invoices (ID, number, bill-to customer number) of the plant not exported yet.
	 */
	private ArrayList<long[]> getInvoicesToExport() throws ServerArchipelException {
		ArrayList<long[]> invoices = new ArrayList<long[]>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// INVOICENUMBER > 0 leaves out invoices without a number; a null bill-to customer
			// number is read as 0.
			stmt = trans.getConnection().prepareStatement("select ih.INVOICEHEADER_ID, ih.INVOICENUMBER, ih.BILLTOCUSTOMERNUMBER from INVOICEHEADER ih, BUSINESSUNIT bu "
					+ "where ih.INVOICEBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ? and ih.INVOICENUMBER > 0 and ih.PDFEXPORTDATE is null "
					+ "order by ih.INVOICENUMBER");
			stmt.setLong(1, plantProcess.getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				invoices.add(new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) });
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoices;
	}
}
