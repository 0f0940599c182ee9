package obvatia.newprintingengine;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.proxy.ProxyAppServer;
import obvatia.reportserver.IReportServer;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Desktop;
import java.io.File;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.log4j.Logger;

/**
 * Prints, previews and exports reports (ReportEngineNew) through the report server: the report server
 * makes the PDF of the report; a preview opens it, a print sends it to the printer (as many copies as
 * asked). The print configuration of a dialog and report on a workstation (printer, copies, preview)
 * is read from the server. Reports may be collected in a batch and printed when it ends.
 */
public class PrintingEngineManager {

	private static final Logger log = Logger.getLogger(PrintingEngineManager.class);

	/** the name the report server binds itself as in its RMI registry */
	private static final String REPORT_SERVER_NAME = "ReportServer";

	private static PrintingEngineManager instance;

	/**
	 * Who prints (user, workstation, business unit), for the database logging of the report server.
	 */
	public static class DbLoggingInfo {

		private final String userName;
		private final String workstationCode;
		private final String businessUnitCode;

		public DbLoggingInfo(String userName, String workstationCode, String businessUnitCode) {
			this.userName = userName;
			this.workstationCode = workstationCode;
			this.businessUnitCode = businessUnitCode;
		}

		public String getUserName() {
			return this.userName;
		}

		public String getWorkstationCode() {
			return this.workstationCode;
		}

		public String getBusinessUnitCode() {
			return this.businessUnitCode;
		}
	}

	protected ProxyAppServer proxy;

	protected int zoom = 100;

	protected boolean reportServerLogging;

	protected boolean startedFromClient = true;

	protected String charset;

	protected DbLoggingInfo dbLoggingInfo;

	protected ReportServer reportServer;

	protected String reportServerName = "localhost";

	protected int reportServerRMIport = 1100;

	protected Object workstationCluster;

	protected boolean closePreviewAfterPrint;

	protected Workstation workstation;

	protected IReportServer reportServerRemote;

	protected ArrayList<AbstractPrintBatch> batches = new ArrayList<AbstractPrintBatch>();

	/** how the report preview window looks */
	protected SwingViewerContextFactory swingViewerContextfactory = new SwingViewerContextFactory();

	protected PrintingEngineManager() {
	}

	public static synchronized PrintingEngineManager getInstance() {
		if (instance == null) {
			instance = new PrintingEngineManager();
		}
		return instance;
	}

	public void initializeConfiguration(ProxyAppServer proxy, int zoom, boolean reportServerLogging, boolean startedFromClient, String charset,
			DbLoggingInfo dbLoggingInfo, ReportServer reportServer, String reportServerName, Integer httpPort) {
		this.proxy = proxy;
		this.zoom = zoom;
		this.reportServerLogging = reportServerLogging;
		this.startedFromClient = startedFromClient;
		this.charset = charset;
		this.dbLoggingInfo = dbLoggingInfo;
		this.reportServer = reportServer;
		this.reportServerName = reportServerName;
		if (reportServer != null && reportServer.getRMIPortNumber() > 0) {
			this.reportServerRMIport = reportServer.getRMIPortNumber();
		}
	}

	public int getZoom() {
		return this.zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public void setWorkstationCluster(Object workstationCluster) {
		this.workstationCluster = workstationCluster;
	}

	public boolean isClosePreviewAfterPrint() {
		return this.closePreviewAfterPrint;
	}

	public void setClosePreviewAfterPrint(boolean closePreviewAfterPrint) {
		this.closePreviewAfterPrint = closePreviewAfterPrint;
	}

	public void setWorkstationCode(Workstation workstation) {
		this.workstation = workstation;
	}

	public void setStartedFromClient(boolean startedFromClient) {
		this.startedFromClient = startedFromClient;
	}

	public void setReportServerName(String reportServerName) {
		this.reportServerName = reportServerName;
		this.reportServerRemote = null;
	}

	public void setReportServerRMIport(int port) {
		this.reportServerRMIport = port;
		this.reportServerRemote = null;
	}

	/**
	 * The report server configured for the client.
	 */
	public ReportServer getReportServerFromConfig() {
		return this.reportServer;
	}

	/**
	 * The report server cluster of the workstation, else a cluster of the configured report server.
	 */
	public ReportServerCluster getDefaultReportServerCluster(int index) {
		if (this.workstationCluster instanceof ReportServerCluster) {
			return (ReportServerCluster) this.workstationCluster;
		}
		ReportServerCluster cluster = new ReportServerCluster();
		ArrayList<ReportServer> servers = new ArrayList<ReportServer>();
		if (this.reportServer != null) {
			servers.add(this.reportServer);
		}
		cluster.setAllReportServers(servers);
		return cluster;
	}

	/**
	 * The printer of the print configuration of the dialog and report on the workstation, null if none.
	 */
	public static String getPrinterNameForReport(String dialogCode, String reportName, Workstation ws) {
		FormPrintConfiguration fpc = getInstance().hasPrintConfiguration(dialogCode, reportName, ws);
		return fpc == null ? null : printerName(fpc);
	}

	/**
	 * Name of the printer of the system's default print service, null if there is none.
	 */
	public String getDefaultPrinterName() {
		PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
		return ps == null ? null : ps.getName();
	}

	// ********** report server **********

	/**
	 * Looks up the report server in its RMI registry (once) and checks that it answers.
	 */
	public synchronized IReportServer connectReportServer() throws Exception {
		if (this.reportServerRemote == null) {
			this.reportServerRemote = (IReportServer) Naming.lookup("rmi://" + this.reportServerName + ":" + this.reportServerRMIport + "/"
					+ REPORT_SERVER_NAME);
		}
		this.reportServerRemote.testPing();
		return this.reportServerRemote;
	}

	protected String workstationCode(Workstation ws) {
		Workstation w = ws != null ? ws : this.workstation;
		return w == null ? "" : w.getCode();
	}

	/**
	 * Makes the PDF of the report on the report server for the workstation (null: the workstation of
	 * the manager); returns its path (null when nothing was made).
	 */
	public String exportReportOnServer(ReportEngineNew ren, String workstationCode, boolean docuWare) throws Exception {
		ArrayList result = this.exportReportOnServerAndReturnPageCount(ren, workstationCode != null ? workstationCode : this.workstationCode(null),
				Locale.getDefault(), "PDF", ren.getPdfExportPath(), docuWare ? 1 : 0);
		return result == null || result.isEmpty() ? null : (String) result.get(0);
	}

	/**
	 * Makes the file of the report in the format given (PDF, ...) on the report server; returns its path.
	 */
	public String exportReportOnServer(ReportEngineNew ren, String workstationCode, String format) throws Exception {
		ArrayList result = this.exportReportOnServerAndReturnPageCount(ren, workstationCode != null ? workstationCode : this.workstationCode(null),
				Locale.getDefault(), format, ren.getPdfExportPath(), 0);
		return result == null || result.isEmpty() ? null : (String) result.get(0);
	}

	/**
	 * Makes the file of the report on the report server: its path and its number of pages.
	 */
	public ArrayList exportReportOnServerAndReturnPageCount(ReportEngineNew ren, String workstationCode, Locale locale, String format,
			String exportPath, int exportType) throws Exception {
		java.util.Properties request = ren.toRequestProperties();
		request.setProperty("cmd", "export");
		request.setProperty("export_fmt", format == null ? "pdf" : format.toLowerCase());
		if (locale != null) {
			request.setProperty("locale", locale.getLanguage());
			request.setProperty("localecountry", locale.getCountry());
		}
		if (this.dbLoggingInfo != null) {
			request.setProperty("dbinfotype", "1");
			request.setProperty("dbwktcode", this.dbLoggingInfo.getWorkstationCode());
			request.setProperty("dbsysusername", this.dbLoggingInfo.getUserName());
			request.setProperty("dbbucode", this.dbLoggingInfo.getBusinessUnitCode());
		}
		ReportServer server = this.reportServerFor(ren.getDialogCode());
		if (server != null && server.getHostName() != null
				&& (!server.getHostName().equals(this.reportServerName) || server.getRMIPortNumber() != this.reportServerRMIport)) {
			this.setReportServerName(server.getHostName());
			this.setReportServerRMIport(server.getRMIPortNumber());
		}
		String path = exportPath != null ? exportPath : (ren.getPdfExportPath() != null ? ren.getPdfExportPath() : System.getProperty("java.io.tmpdir"));
		return this.connectReportServer().exportReportOnServerAndReturnPageCount(request, workstationCode, path, exportType);
	}

	/**
	 * The first active report server of the dialog's own cluster, null when the dialog has none.
	 */
	protected ReportServer reportServerFor(String dialogCode) {
		ReportServerCluster cluster = obvatia.swing.ABSSettings.getReportServerClusterForForm(dialogCode);
		if (cluster == null || cluster.getAllReportServers() == null) {
			return null;
		}
		for (Iterator<ReportServer> it = cluster.getAllReportServers().iterator(); it.hasNext();) {
			ReportServer rs = it.next();
			if (rs.isActive()) {
				return rs;
			}
		}
		return null;
	}

	// ********** print configuration **********

	/**
	 * The print configuration of the dialog and report on the workstation, null if there is none; it is
	 * also kept as the current print configuration of the settings.
	 */
	public FormPrintConfiguration hasPrintConfiguration(String dialogCode, String reportName, Workstation ws) {
		if (dialogCode == null || ws == null || ProxyAppServer.getInstance() == null) {
			return null;
		}
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("dialogCode", 1, dialogCode, 0);
			sc.addCondition("reportName", 1, reportName, 0);
			sc.addCondition("workstationID", 1, Long.valueOf(ws.getID()), 0);
			ArrayList list = ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, FormPrintConfiguration.class);
			FormPrintConfiguration fpc = list == null || list.isEmpty() ? null : (FormPrintConfiguration) list.get(0);
			// the screens read the configuration found from the settings
			obvatia.swing.ABSSettings.setFormPrintConfiguration(fpc);
			return fpc;
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, dialogCode + "/" + reportName);
			return null;
		}
	}

	/**
	 * Takes printer and number of copies for the report from the print configuration of the dialog.
	 */
	public FormPrintConfiguration setPrintConfiguration(ReportEngineNew ren, String dialogCode, Workstation ws) {
		FormPrintConfiguration fpc = this.hasPrintConfiguration(dialogCode, ren.getReportFileName(), ws);
		if (fpc != null) {
			ren.setPrinterName(printerName(fpc));
			if (fpc.getNumberOfCopies() > 0) {
				ren.setNoOfCopies(fpc.getNumberOfCopies());
			}
			ren.setDialogCode(dialogCode);
		}
		return fpc;
	}

	private static String printerName(FormPrintConfiguration fpc) {
		if (fpc.getLocalPrinter() != null && fpc.getLocalPrinter().getPrinterName() != null) {
			return fpc.getLocalPrinter().getPrinterName();
		}
		return fpc.getPrinter() == null ? null : fpc.getPrinter().getName();
	}

	/**
	 * Prints the report as the print configuration of the dialog says (preview or printer and copies);
	 * without configuration it is previewed.
	 */
	public void doPrintConfigured(ReportEngineNew ren, String reportName, int operation, String dialogCode, boolean askIfNotConfigured, int copies,
			Workstation ws) throws Exception {
		if (reportName != null) {
			ren.setReportFileName(reportName);
		}
		FormPrintConfiguration fpc = this.setPrintConfiguration(ren, dialogCode, ws);
		if (copies > 0) {
			ren.setNoOfCopies(copies);
		}
		if (fpc == null || fpc.isPreview()) {
			this.printPreview(ren);
		} else {
			this.print(ren, operation);
		}
	}

	// ********** print and preview **********

	public void printPreview(ReportEngineNew ren) throws Exception {
		String pdf = this.exportReportOnServer(ren, (String) null, false);
		if (pdf != null) {
			JReportPreviewFrameNew.getInstance().addReport(ren.getReportFileName(), pdf);
		}
	}

	public void print(ReportEngineNew ren) throws Exception {
		this.print(ren, 0);
	}

	/**
	 * Prints the report (as many copies as set); inside an open batch it is only collected.
	 */
	public void print(ReportEngineNew ren, int operation) throws Exception {
		AbstractPrintBatch batch = ren.getPrintBatch();
		if (batch != null && batch.isOpen()) {
			batch.addReport(ren);
			return;
		}
		String pdf = this.exportReportOnServer(ren, (String) null, false);
		if (pdf == null) {
			return;
		}
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.PRINT)) {
			log.warn("No printing on this system, report kept as " + pdf);
			return;
		}
		for (int i = 0; i < Math.max(1, ren.getNoOfCopies()); i++) {
			Desktop.getDesktop().print(new File(pdf));
		}
	}

	// ********** batches **********

	public synchronized AbstractPrintBatch startBatch(Object printers) {
		AbstractPrintBatch batch = new OnePrintJobBatch();
		this.batches.add(batch);
		return batch;
	}

	public synchronized NoWaitingPrintBatch startNoWaitingBatch() {
		NoWaitingPrintBatch batch = new NoWaitingPrintBatch();
		this.batches.add(batch);
		return batch;
	}

	public synchronized OnePrintJobBatch startOnePrintJobBatch(String printerName, String dialogCode) {
		OnePrintJobBatch batch = new OnePrintJobBatch();
		this.batches.add(batch);
		return batch;
	}

	/**
	 * Closes the batch and prints its reports.
	 */
	public void endBatch(AbstractPrintBatch batch) {
		if (batch == null) {
			return;
		}
		batch.close();
		try {
			for (Iterator<ReportEngineNew> it = batch.getReports().iterator(); it.hasNext();) {
				ReportEngineNew ren = it.next();
				ren.setPrintBatch(null);
				this.print(ren);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		} finally {
			synchronized (this) {
				this.batches.remove(batch);
			}
		}
	}

	public void printReportsInOnePrintJob(OnePrintJobBatch batch) {
		this.endBatch(batch);
	}

	/**
	 * Number of batches not yet printed.
	 */
	public synchronized int getBatchedInProgress() {
		return this.batches.size();
	}

	public void setSwingViewerContextfactory(SwingViewerContextFactory swingViewerContextfactory) {
		this.swingViewerContextfactory = swingViewerContextfactory;
	}

	public SwingViewerContextFactory getSwingViewerContextfactory() {
		return this.swingViewerContextfactory;
	}
}
