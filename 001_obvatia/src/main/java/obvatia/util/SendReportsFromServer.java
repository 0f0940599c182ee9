/*
 * Builds a request for each kind of document from its parameters and passes it, with the
 * workstation code, target folder and export type, to a remote report server. The server is found
 * again on every call by walking the report server clusters and taking the first whose RMI
 * registry returns the stub. The file name comes back from the call, and the page count is kept on
 * the instance for getPageCount. Invoice reports read their data by a run ID, which
 * createReportParamForPeriodicalInvoice stores in its own committed transaction before the export
 * is asked for.
 */
package obvatia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.reportserver.IReportServer;

/**
 * Has documents of the application server (invoices, work orders, consignment notes, ...)
 * written as PDF files by a report server: the first active report server of the report server
 * clusters that answers (looked up as "ReportServer" in its RMI registry) runs the report with
 * the parameters of the document and writes the file into the export folder. The request holds
 * the report ("report"), the numbers the file is named after ("invoicenumber",
 * "customernumber", "reporttype") and every prompt of the report as "param_" + its name.
 */
public class SendReportsFromServer {

	private static final Logger log = Logger.getLogger(SendReportsFromServer.class);

	// the kinds of document as the report server names their files
	private static final int TYPE_INVOICE = 1;
	private static final int TYPE_APPENDIX = 3;
	private static final int TYPE_DELIVERY_NOTE = 7;

	/**
	 * May be null; requests then go under the workstation code "SERVER".
	 */
	private final Session session;
	private final String exportPath;
	/**
	 * Passed unchanged to the report server with every export.
	 */
	private final int typeOfExport;
	/**
	 * Shared by all exports of this instance and overwritten by each one, so read it right after
	 * the export it belongs to.
	 */
	private int pageCount = 0;

	/** @param docuWare the file is for the document archive (DocuWare) rather than for a customer */
	public SendReportsFromServer(Session session, String exportPath, boolean docuWare) {
		// A true docuWare becomes export type 1 and false becomes 0; type 2 can only be asked for
		// through the int constructor.
		this(session, exportPath, docuWare ? 1 : 0);
	}

	/** @param typeOfExport 0 for a customer, 1 for the document archive, 2 under a file name of its own */
	public SendReportsFromServer(Session session, String exportPath, int typeOfExport) {
		this.session = session;
		this.exportPath = exportPath;
		this.typeOfExport = typeOfExport;
	}

	/**
	 * The kind of an invoice: 1 the parent of a consolidated invoice (its own parent), 2 a direct
	 * invoice (no invoice frequency), 3 a direct invoice with route settlement, 0 a periodical invoice.
	 */
	public static int getInvoiceType(long invoiceHeaderID, long parentInvoiceHeaderID, int invoiceFrequencyNumber, boolean settlementActive) {
		// The parent check comes first, so a consolidated parent without frequency is still 1.
		// Example: IDs 5 and 5 give 1; IDs 5 and 7 with frequency 0 and settlement give 3, without
		// settlement 2; with frequency 4 the result is 0.
		if (parentInvoiceHeaderID == invoiceHeaderID)
			return 1;
		if (invoiceFrequencyNumber == 0)
			return settlementActive ? 3 : 2;
		return 0;
	}

	/** The number of pages of the file written last. */
	public int getPageCount() {
		return pageCount;
	}

	/** Whether a report server answers. */
	public boolean testConnection() {
		try {
			// Any failure, during the lookup or the ping, counts as unreachable and is only
			// logged.
			findReportServer().testPing();
			return true;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "No report server reachable");
			return false;
		}
	}

	/** Stores the parameter of an invoice report (the ID, the copy) and returns the run ID the report reads it by. */
	public long createReportParamForPeriodicalInvoice(long id, int copyNumber) throws ServerArchipelException {
		ReportParam rp = new ReportParam(id);
		rp.setCopyNumber(copyNumber);
		ArrayList<ReportParam> params = new ArrayList<ReportParam>();
		params.add(rp);
		Transaction trans = null;
		try {
			// The transaction is committed before the run ID is returned. On any failure it is
			// rolled back and handed to ExceptionHandlerServer, and -1 is returned if that handler
			// does not throw. The finally block releases the transaction in every case.
			trans = TransactionManager.getInstance().getTransaction(session);
			long runID = Main.applicationContext.getBean(ApplicationAccessService.class).createReportParams(trans, params);
			trans.commit();
			return runID;
		}
		catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			return -1L;
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------------------------------------------------ invoices

	public String exportPeriodicalInvoice(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean copy, String fileNameForExport) throws ServerArchipelException {
		return exportInvoice("PeriodicalInvoice.rpt", plant, ih, reportRunID, languageCode, copy, fileNameForExport);
	}

	public String exportConsolidatedInvoice(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode) throws ServerArchipelException {
		return exportInvoice("ConsolidatedInvoice.rpt", plant, ih, reportRunID, languageCode, false, null);
	}

	public String exportConsolidatedInvoiceChild(Transaction trans, Plant plant, InvoiceHeader ih, long reportRunID, String languageCode) throws ServerArchipelException {
		return exportInvoice("ConsolidatedInvoiceChild.rpt", plant, ih, reportRunID, languageCode, false, null);
	}

	public String exportDirectInvoiceEU(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean copy) throws ServerArchipelException {
		return exportInvoice("DirectInvoiceEU.rpt", plant, ih, reportRunID, languageCode, copy, null);
	}

	public String exportDirectInvoiceUS(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean copy) throws ServerArchipelException {
		return exportInvoice("DirectInvoiceUS.rpt", plant, ih, reportRunID, languageCode, copy, null);
	}

	/** An appendix of an invoice (its report by the appendix type), in the language of the customer when asked for. */
	public String exportInvoiceAppendix(Plant plant, InvoiceHeader ih, InvoiceAppendix appendix, Language language, boolean filterOnCustomerLanguage, long debtorNumber, String weighingUnit, String fileNameForExport)
			throws ServerArchipelException {
		// The keys get "param_" put in front and are lowercased in export, so PARAM_PLANT goes out
		// as "param_param_plant".
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM_INVOICEHEADER_ID", String.valueOf(ih.getID()));
		params.put("PARAM_APPENDIXTYPE", String.valueOf(appendix.getInvoiceAppendixType()));
		// A missing language or weighing unit is sent as an empty string.
		params.put("PARAM_LANGUAGECODE", language == null ? "" : language.getCode());
		params.put("PARAM_FILTERONCUSTOMERLANGUAGE", filterOnCustomerLanguage ? "1" : "0");
		params.put("PARAM_WEIGHTUNIT", weighingUnit == null ? "" : weighingUnit);
		params.put("PARAM_PLANT", plant.getName());
		// The report file follows the appendix type, so type 2 runs "InvoiceAppendix2.rpt"; the
		// file is numbered by the invoice number and the debtor number.
		return export("InvoiceAppendix" + appendix.getInvoiceAppendixType() + ".rpt", ih.getInvoiceNumber(), debtorNumber, TYPE_APPENDIX, fileNameForExport, params);
	}

	private String exportInvoice(String report, Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean copy, String fileNameForExport) throws ServerArchipelException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM_REPORT_RUN_ID", String.valueOf(reportRunID));
		params.put("PARAM_LANGUAGECODE", languageCode);
		params.put("PARAM_COPY", copy ? "1" : "0");
		params.put("PARAM_PLANT", plant.getName());
		// An invoice without a customer is sent with customer number -1.
		long customerNumber = ih.getCustomer() == null ? -1L : ih.getCustomer().getNumber();
		return export(report, ih.getInvoiceNumber(), customerNumber, TYPE_INVOICE, fileNameForExport, params);
	}

	// ------------------------------------------------------------------ other documents

	public String exportWorkOrder(Plant plant, ArrayList workOrders, long reportRunID, long oneWONumber, String languageCode) throws ServerArchipelException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM_REPORT_RUN_ID", String.valueOf(reportRunID));
		params.put("PARAM_LANGUAGECODE", languageCode);
		params.put("PARAM_PLANT", plant.getName());
		// A null list is sent as 0 work orders.
		params.put("PARAM_NUMBEROFWORKORDERS", String.valueOf(workOrders == null ? 0 : workOrders.size()));
		// Only oneWONumber names the file, with customer number 0.
		return export("WorkOrder.rpt", oneWONumber, 0L, TYPE_DELIVERY_NOTE, null, params);
	}

	public String exportConsignmentNote(Plant plant, long reportRunID, long noteNumber, long customerNumber, boolean corrections, String minBU, String maxBU, long minDep, long maxDep, String minDp, String maxDp,
			String externalOrderNr, String languageCode, String pdfExportPath) throws ServerArchipelException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM_REPORT_RUN_ID", String.valueOf(reportRunID));
		params.put("PARAM_LANGUAGECODE", languageCode);
		// String.valueOf gives "true" or "false" here, unlike the "1" or "0" other flags use.
		params.put("PARAM_CORRECTIONTICKETS", String.valueOf(corrections));
		// These bounds may be null; export sends a null value as an empty string, because
		// Properties.setProperty rejects null.
		params.put("PARAM_MIN_BUSINESSUNIT", minBU);
		params.put("PARAM_MAX_BUSINESSUNIT", maxBU);
		params.put("PARAM_MIN_DEPARTMENT", String.valueOf(minDep));
		params.put("PARAM_MAX_DEPARTMENT", String.valueOf(maxDep));
		params.put("PARAM_MIN_DELIVERYPOINT", minDp);
		params.put("PARAM_MAX_DELIVERYPOINT", maxDp);
		params.put("PARAM_EXTERNAL_ORDER_NUMBER", externalOrderNr == null ? "" : externalOrderNr);
		params.put("PARAM_PLANT", plant.getName());
		// Written to pdfExportPath instead of the folder given to the constructor.
		return export("ConsignmentNote.rpt", noteNumber, customerNumber, TYPE_DELIVERY_NOTE, null, params, pdfExportPath);
	}

	public String exportOrderForm(Plant plant, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep, long maxDep, String languageCode, String pdfExportPath)
			throws ServerArchipelException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM_REPORT_RUN_ID", String.valueOf(reportRunID));
		params.put("PARAM_LANGUAGECODE", languageCode);
		params.put("PARAM_MIN_BUSINESSUNIT", minBU);
		params.put("PARAM_MAX_BUSINESSUNIT", maxBU);
		params.put("PARAM_MIN_DEPARTMENT", String.valueOf(minDep));
		params.put("PARAM_MAX_DEPARTMENT", String.valueOf(maxDep));
		params.put("PARAM_PLANT", plant.getName());
		return export("OrderForm.rpt", noteNumber, customerNumber, TYPE_DELIVERY_NOTE, null, params, pdfExportPath);
	}

	/** The list of the soil scans of a stop of an on-site customer. */
	public String exportOnsiteSoilScanList(Transaction trans, Plant plant, long stopID, long customerNumber) throws ServerArchipelException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM_STOP_ID", String.valueOf(stopID));
		params.put("PARAM_PLANT", plant.getName());
		// The stop ID also serves as the number the file is named after.
		return export("OnsiteSoilScanList.rpt", stopID, customerNumber, TYPE_DELIVERY_NOTE, null, params);
	}

	// ------------------------------------------------------------------ the report server

	private String export(String report, long number, long customerNumber, int reportType, String fileNameForExport, HashMap<String, String> params) throws ServerArchipelException {
		// Uses the export folder given to the constructor.
		return export(report, number, customerNumber, reportType, fileNameForExport, params, exportPath);
	}

	/** Has the report written; returns the name of the file (null when the report server wrote none). */
	private String export(String report, long number, long customerNumber, int reportType, String fileNameForExport, HashMap<String, String> params, String path) throws ServerArchipelException {
		Properties request = new Properties();
		request.setProperty("report", report);
		request.setProperty("invoicenumber", String.valueOf(number));
		request.setProperty("customernumber", String.valueOf(customerNumber));
		request.setProperty("reporttype", String.valueOf(reportType));
		// Language and country come from the application server JVM's default locale, not from the
		// session.
		request.setProperty("locale", java.util.Locale.getDefault().getLanguage());
		request.setProperty("localecountry", java.util.Locale.getDefault().getCountry());
		if (fileNameForExport != null)
			request.setProperty("filenameforexport", fileNameForExport);
		for (java.util.Map.Entry<String, String> e : params.entrySet())
			request.setProperty("param_" + e.getKey().toLowerCase(), e.getValue() == null ? "" : e.getValue());
		// Reset before the call, so a failed or empty export leaves 0.
		pageCount = 0;
		String workstation = session != null && session.getWorkstation() != null ? session.getWorkstation().getCode() : "SERVER";
		try {
			// The result holds the file name at index 0 and, when present and a Number, the page
			// count at index 1; for example ["x.pdf", 3] returns "x.pdf" and sets pageCount to 3.
			ArrayList result = findReportServer().exportReportOnServerAndReturnPageCount(request, workstation, path, typeOfExport);
			if (result == null || result.isEmpty())
				return null;
			if (result.size() > 1 && result.get(1) instanceof Number)
				pageCount = ((Number) result.get(1)).intValue();
			return (String) result.get(0);
		}
		catch (ServerArchipelException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ServerArchipelException("Report " + report + " could not be exported", e.toString());
		}
	}

	/** The first active report server that answers (those of the default cluster first). */
	private IReportServer findReportServer() throws ServerArchipelException {
		HashMap<Long, ReportServerCluster> clusters = AppServer.getInstance().buildListOfReportServers();
		StringBuilder failures = new StringBuilder();
		for (ReportServerCluster cluster : clusters.values()) {
			// A cluster without a server list is skipped.
			if (cluster.getAllReportServers() == null)
				continue;
			for (ReportServer rs : cluster.getAllReportServers()) {
				try {
					Hashtable<String, String> env = new Hashtable<String, String>();
					env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
					env.put(Context.PROVIDER_URL, "rmi://" + rs.getHostName() + ":" + rs.getRMIPortNumber());
					Context ctx = new InitialContext(env);
					try {
						// A server counts as found as soon as its registry returns the stub;
						// whether it answers shows only when a method is called on it. The context
						// is closed in finally, on the return as well.
						return (IReportServer) ctx.lookup("ReportServer");
					}
					finally {
						ctx.close();
					}
				}
				catch (NamingException | RuntimeException e) {
					log.debug("Report server " + rs.getHostName() + " not reachable: " + e);
					failures.append('\n').append(rs.getHostName()).append(':').append(rs.getRMIPortNumber()).append(' ').append(e.getMessage());
				}
			}
		}
		// Without any server configured, the failure text is empty.
		throw new ServerArchipelException("No report server reachable", failures.toString());
	}
}
