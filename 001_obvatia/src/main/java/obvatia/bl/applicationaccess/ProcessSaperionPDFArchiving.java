/*
 * doExport prepares the run and then hands control to three persistence delegates: packing notes
 * first, then work orders, then client delivery notes. Each delegate calls back into this object
 * through exportPackingNote, exportSalesNote or exportClientDeliveryNote for every document it
 * selects. All three callbacks end in export, which fills one report run and asks the report
 * server to write the PDF. The fields log, archivePath and exported are state that doExport sets
 * and the callbacks use, so the callbacks must only be used while doExport runs.
 */
package obvatia.bl.applicationaccess;

import java.io.File;
import java.util.ArrayList;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSUtil;

/**
 * The scheduled archiving of the plant's documents in the Saperion PDF archive: every processed
 * delivery note, completed sales note and client delivery note that is not archived yet is
 * exported by the report server as a PDF into the archive folder (subfolder Saperion of the
 * plant's PDFEXPORTPATH); the persistence delegates mark each archived document.
 */
public class ProcessSaperionPDFArchiving extends MethodObject {

	/**
	 * This subfolder name is appended to the PDFEXPORTPATH setting.
	 */
	private static final String ARCHIVE_FOLDER = "Saperion";

	private final transient Transaction trans;
	private final Session session;
	private final PlantProcess plantProcess;

	private transient IPDPackingNote pdPackingNote;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDClientDeliveryNote pdClientDeliveryNote;
	private transient IPDReportParam pdReportParam;

	/**
	 * Set at the start of each doExport and read by export.
	 */
	private String archivePath;
	private ScheduledProcessLogFile log;
	/**
	 * Counts the exports that did not throw, and is reset to 0 by each doExport.
	 */
	private int exported;

	public ProcessSaperionPDFArchiving(Transaction trans, Session session, PlantProcess plantProcess) {
		super();
		this.trans = trans;
		this.session = session;
		this.plantProcess = plantProcess;
	}

	public void doExport() throws ServerArchipelException {
		long plantID = plantProcess.getPlant().getID();
		log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		String exportPath = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "PDFEXPORTPATH");
		if (exportPath == null || exportPath.trim().length() == 0) {
			log.addMessageLinePlusNewLine("System setting PDFEXPORTPATH is not set; no documents archived", 3);
			log.end();
			return;
		}
		File folder = new File(exportPath.trim(), ARCHIVE_FOLDER);
		// An existing folder is reused; otherwise it is created with any missing parents, and a
		// failure to create it ends the run before any delegate is called.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			log.addMessageLinePlusNewLine("Archive folder " + folder.getPath() + " cannot be made; no documents archived", 3);
			log.end();
			return;
		}
		archivePath = folder.getPath();
		exported = 0;
		PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
		PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
		// Passing this lets each delegate call the matching export method for every document it
		// selects.
		pdPackingNote.exportToSaperionPDFArchiving(trans, plantID, this);
		pdWorkOrder.exportToSaperionPDFArchiving(trans, plantID, this);
		pdClientDeliveryNote.exportToSaperionPDFArchiving(trans, plantID, this);
		log.addMessageLinePlusNewLine(exported + " documents archived in " + archivePath);
		log.end();
	}

	public Session getSession() {
		return session;
	}

	public void exportPackingNote(PackingNote packingNote) throws ServerArchipelException {
		// A note without a customer is exported with customer number 0.
		export("DeliveryNote", packingNote.getNoteNumber(), packingNote.getCustomer() != null ? packingNote.getCustomer().getNumber() : 0, 4);
	}

	public void exportSalesNote(WorkOrder workOrder) throws ServerArchipelException {
		// The customer is reached through distribution point, department and customer, and any
		// missing link leaves 0.
		long customerNumber = 0;
		if (workOrder.getDistributionPoint() != null && workOrder.getDistributionPoint().getDepartment() != null
				&& workOrder.getDistributionPoint().getDepartment().getCustomer() != null) {
			customerNumber = workOrder.getDistributionPoint().getDepartment().getCustomer().getNumber();
		}
		// The sales note report is keyed by the work order number.
		export("SalesNote", workOrder.getWorkOrderNumber(), customerNumber, 6);
	}

	public void exportClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) throws ServerArchipelException {
		export("ClientDeliveryNote", clientDeliveryNote.getNoteNumber(), clientDeliveryNote.getCustomer() != null ? clientDeliveryNote.getCustomer().getNumber() : 0, 5);
	}

	/**
	 * The report of the document, for its number, exported as PDF <report>_<number>.pdf into the
	 * archive folder.
	 */
	private void export(String report, long number, long customerNumber, int documentType) throws ServerArchipelException {
		try {
			ArrayList parameters = new ArrayList();
			parameters.add(new ReportParam(number));
			// The report run gets one parameter row holding the document number, and its run ID
			// reaches the report through PARAM_REPORT_RUN_ID.
			long reportRunID = pdReportParam.createReportParams(trans, parameters);
			ReportEngineNew ren = new ReportEngineNew(report + ".rpt");
			ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(number, documentType, customerNumber));
			ren.setParameter("{?REPRINT}", String.valueOf(true));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			ren.setPdfExportPath(archivePath);
			// Example: client delivery note 5678 is written as ClientDeliveryNote_5678.pdf, with
			// type value 5 in its InvoiceInfo.
			ren.setFileNameForExport(report + "_" + number + ".pdf");
			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
			// The document is counted when exportReportOnServer returns without throwing.
			exported++;
		} catch (ServerArchipelException e) {
			throw e;
		} catch (Exception e) {
			log.addMessageLinePlusNewLine(report + " " + number + " not archived: " + e.getMessage(), 3);
			ExceptionHandlerServer.handle(e);
		}
	}
}
