/*
 * Shared entry point that turns a ReportEngineNew into output. It builds a request from the
 * report's properties, the locale and logging data, then points a URLRenderData at the report
 * server's HTTP listener: the active server of the dialog's cluster, else the configured host and
 * port. The render data either goes to the preview window or has every page fetched as text and
 * printed through the Java Print Service. Exports go over RMI to the server found in its registry,
 * cached until host or port changes. Print configurations decide printer, copies and preview, and
 * an open batch captures pages for later printing.
 */
package obvatia.newprintingengine;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.proxy.ProxyAppServer;
import obvatia.reportserver.IReportServer;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.nio.charset.StandardCharsets;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;

import com.inet.viewer.URLRenderData;

import org.apache.log4j.Logger;

/**
 * Prints, previews and exports reports (ReportEngineNew) through the report server: a preview shows the
 * pages that the report server's request listener makes (JReportPreviewFrameNew), a print sends those
 * pages to the printer (as many copies as asked), an export has the report server write the file of a
 * document (invoice, note: its number and customer). The print configuration of a dialog and report on a
 * workstation (printer, copies, preview) is read from the server. Reports may be collected in a batch and
 * printed when it ends.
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

	/**
	 * Preview font size in percent; 100 gives the preview its 12-point base.
	 */
	protected int zoom = 100;

	protected boolean reportServerLogging;

	protected boolean startedFromClient = true;

	protected String charset;

	protected DbLoggingInfo dbLoggingInfo;

	protected ReportServer reportServer;

	/**
	 * Defaults apply until initializeConfiguration or the setters change them; both the RMI lookup
	 * and the fallback HTTP host use this name.
	 */
	protected String reportServerName = "localhost";

	protected int reportServerRMIport = 1100;

	/** the port of the report server's request listener (HTTP), which makes the pages */
	protected int reportServerHttpPort = 9000;

	/**
	 * Only a ReportServerCluster value is used, by getDefaultReportServerCluster; any other value
	 * leads to the fallback cluster.
	 */
	protected Object workstationCluster;

	protected boolean closePreviewAfterPrint;

	protected Workstation workstation;

	/**
	 * Cached RMI stub; the host and port setters set it to null so the next connectReportServer
	 * looks the server up again.
	 */
	protected IReportServer reportServerRemote;

	/**
	 * Batches started and not yet ended; endBatch removes them and getBatchedInProgress counts
	 * them, both under this object's lock.
	 */
	protected ArrayList<AbstractPrintBatch> batches = new ArrayList<AbstractPrintBatch>();

	/** how the report preview window looks */
	protected SwingViewerContextFactory swingViewerContextfactory = new SwingViewerContextFactory();

	protected PrintingEngineManager() {
	}

	/**
	 * Created on the first call; synchronized so two threads cannot create two managers.
	 */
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
		// A null server, a null HTTP port or a port of 0 or less keeps the previous value (1100
		// and 9000 by default).
		if (reportServer != null && reportServer.getRMIPortNumber() > 0) {
			this.reportServerRMIport = reportServer.getRMIPortNumber();
		}
		if (httpPort != null && httpPort.intValue() > 0) {
			this.reportServerHttpPort = httpPort.intValue();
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
		// When the workstation has no cluster, a new cluster is built on each call; it holds the
		// configured server, or nothing when none is configured.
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
		// Reading the configuration through hasPrintConfiguration also stores it in the settings
		// as the current one.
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
		// The registry lookup happens once per host and port, but the ping runs on every call, so
		// an unreachable cached server throws here each time.
		if (this.reportServerRemote == null) {
			this.reportServerRemote = (IReportServer) Naming.lookup("rmi://" + this.reportServerName + ":" + this.reportServerRMIport + "/"
					+ REPORT_SERVER_NAME);
		}
		this.reportServerRemote.testPing();
		return this.reportServerRemote;
	}

	protected String workstationCode(Workstation ws) {
		Workstation w = ws != null ? ws : this.workstation;
		// Empty string when neither the argument nor the manager's workstation is set.
		return w == null ? "" : w.getCode();
	}

	/**
	 * Makes the PDF of the report on the report server for the workstation (null: the workstation of
	 * the manager); returns its path (null when nothing was made).
	 */
	public String exportReportOnServer(ReportEngineNew ren, String workstationCode, boolean docuWare) throws Exception {
		// docuWare true is passed as export type 1, false as 0; the first entry of the server's
		// answer is taken as the file path.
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
		Properties request = this.requestProperties(ren, locale);
		request.setProperty("cmd", "export");
		// A null format asks for PDF; any other format is sent in lower case, so "PDF" and "pdf"
		// make the same request.
		request.setProperty("export_fmt", format == null ? "pdf" : format.toLowerCase());
		ReportServer server = this.reportServerFor(ren.getDialogCode());
		// When the dialog's cluster has an active server at another host or RMI port, the manager
		// switches to it, and the setters drop the cached stub so connectReportServer looks up the
		// new server. The switch stays in place for later calls.
		if (server != null && server.getHostName() != null
				&& (!server.getHostName().equals(this.reportServerName) || server.getRMIPortNumber() != this.reportServerRMIport)) {
			this.setReportServerName(server.getHostName());
			this.setReportServerRMIport(server.getRMIPortNumber());
		}
		// Export directory: the argument first, then the report's PDF export path, then the JVM's
		// temp directory.
		String path = exportPath != null ? exportPath : (ren.getPdfExportPath() != null ? ren.getPdfExportPath() : System.getProperty("java.io.tmpdir"));
		return this.connectReportServer().exportReportOnServerAndReturnPageCount(request, workstationCode, path, exportType);
	}

	/**
	 * The request of the report for the report server: report, parameters, document, locale and who asks.
	 */
	protected Properties requestProperties(ReportEngineNew ren, Locale locale) {
		// Starts from the report's own properties; the locale and logging keys set below replace
		// any key of the same name.
		Properties request = ren.toRequestProperties();
		if (locale != null) {
			request.setProperty("locale", locale.getLanguage());
			request.setProperty("localecountry", locale.getCountry());
		}
		// Logging keys are sent only when initializeConfiguration was given a DbLoggingInfo.
		if (this.dbLoggingInfo != null) {
			request.setProperty("dbinfotype", "1");
			request.setProperty("dbwktcode", this.dbLoggingInfo.getWorkstationCode());
			request.setProperty("dbsysusername", this.dbLoggingInfo.getUserName());
			request.setProperty("dbbucode", this.dbLoggingInfo.getBusinessUnitCode());
		}
		return request;
	}

	/**
	 * The pages of the report as the request listener of the report server (the dialog's own, else the
	 * configured one) makes them; preview or print tells the report server what they are for: its log
	 * and, for a finalized document (invoice info), the PDF it keeps of it.
	 */
	public URLRenderData createRenderData(ReportEngineNew ren, boolean preview) {
		String host = this.reportServerName;
		int port = this.reportServerHttpPort;
		ReportServer server = this.reportServerFor(ren.getDialogCode());
		// Host and port change only together, and only when the dialog's server has a host and a
		// positive HTTP port. Unlike an export, this does not change the manager's own host.
		if (server != null && server.getHostName() != null && server.getPortNumber() > 0) {
			host = server.getHostName();
			port = server.getPortNumber();
		}
		URLRenderData data = new URLRenderData("http://" + host + ":" + port + "/");
		Properties request = this.requestProperties(ren, Locale.getDefault());
		for (Iterator<String> it = request.stringPropertyNames().iterator(); it.hasNext();) {
			String key = it.next();
			data.setReportProperty(key, request.getProperty(key));
		}
		// The manager's own workstation code, empty when no workstation is set.
		data.setReportProperty("workstation", this.workstationCode(null));
		// the report server reads a preview from the first letter "p"
		data.setReportProperty("absoperation", preview ? "preview" : "direct");
		return data;
	}

	/**
	 * The first active report server of the dialog's own cluster, null when the dialog has none.
	 */
	protected ReportServer reportServerFor(String dialogCode) {
		ReportServerCluster cluster = obvatia.swing.ABSSettings.getReportServerClusterForForm(dialogCode);
		if (cluster == null || cluster.getAllReportServers() == null) {
			return null;
		}
		// Servers are tried in the cluster's list order and inactive ones are skipped, so a
		// cluster with none active gives null, the same as a dialog with no cluster.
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
		// Without a dialog code, a workstation or a running application-server proxy, there is no
		// lookup and no change to the settings.
		if (dialogCode == null || ws == null || ProxyAppServer.getInstance() == null) {
			return null;
		}
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Matches on dialog code, report name and workstation ID; when several rows match, the
			// first one returned is used.
			sc.addCondition("dialogCode", 1, dialogCode, 0);
			sc.addCondition("reportName", 1, reportName, 0);
			sc.addCondition("workstationID", 1, Long.valueOf(ws.getID()), 0);
			ArrayList list = ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, FormPrintConfiguration.class);
			FormPrintConfiguration fpc = list == null || list.isEmpty() ? null : (FormPrintConfiguration) list.get(0);
			// the screens read the configuration found from the settings
			obvatia.swing.ABSSettings.setFormPrintConfiguration(fpc);
			return fpc;
		} catch (Exception e) {
			// A failed lookup is only logged and counts as no configuration, which
			// doPrintConfigured turns into a preview.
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
			// The printer name can become null when the configuration names no printer; printPages
			// then uses the default printer. A copy count of 0 or less keeps the report's own
			// count.
			ren.setPrinterName(printerName(fpc));
			if (fpc.getNumberOfCopies() > 0) {
				ren.setNoOfCopies(fpc.getNumberOfCopies());
			}
			ren.setDialogCode(dialogCode);
		}
		return fpc;
	}

	private static String printerName(FormPrintConfiguration fpc) {
		// A local printer with a name wins over the configuration's printer.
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
		// A copies argument above 0 replaces the configured count, because it is applied after
		// setPrintConfiguration.
		if (copies > 0) {
			ren.setNoOfCopies(copies);
		}
		// With no configuration, or one set to preview, the report is previewed; otherwise it is
		// printed at once or collected into an open batch.
		if (fpc == null || fpc.isPreview()) {
			this.printPreview(ren);
		} else {
			this.printOrCollect(ren);
		}
	}

	// ********** print and preview **********

	/**
	 * Shows the report's pages in the preview window; the report server must make it (else an exception
	 * with its answer, and no window).
	 */
	public void printPreview(ReportEngineNew ren) throws Exception {
		URLRenderData data = this.createRenderData(ren, true);
		// The page count is requested before the window is touched, so if that request fails no
		// tab is added.
		int pages = data.getPageCount();
		JReportPreviewFrameNew.getInstance().addReport(ren, data, pages);
	}

	public void print(ReportEngineNew ren) throws Exception {
		this.print(ren, 0);
	}

	/**
	 * Prints the report (as many copies as set); operation 1 (the print screens' preview) previews it
	 * instead. Inside an open batch it is only collected.
	 */
	public void print(ReportEngineNew ren, int operation) throws Exception {
		// Any other operation value prints the report.
		if (operation == 1) {
			this.printPreview(ren);
			return;
		}
		this.printOrCollect(ren);
	}

	private void printOrCollect(ReportEngineNew ren) throws Exception {
		AbstractPrintBatch batch = ren.getPrintBatch();
		// A closed batch no longer collects, so the report is printed at once. Pages are made now
		// even when the report is collected, so the batch holds them as they are at this call.
		if (batch != null && batch.isOpen()) {
			batch.addReport(new AbstractPrintBatch.BatchedReport(ren, this.pagesForPrint(ren)));
			return;
		}
		this.printOnPrinter(ren);
	}

	/**
	 * Has the report server make the pages of the report for print and sends them to the report's
	 * printer (the default printer when it names none that is here), as many copies as set.
	 */
	protected void printOnPrinter(ReportEngineNew ren) throws Exception {
		this.printPages(this.pagesForPrint(ren), ren.getPrinterName(), ren.getNoOfCopies(), ren.getReportFileName());
	}

	/** The pages of the report, as the report server makes them for print (it logs the print). */
	protected ArrayList<String> pagesForPrint(ReportEngineNew ren) throws Exception {
		URLRenderData data = this.createRenderData(ren, false);
		// The server's answer to the page-count request is read as UTF-8 text and parsed, and text
		// that is not a number throws before any printing. Each page is then fetched by its number
		// starting at 1, so a count of 3 means three more requests.
		int count = Integer.parseInt(new String(data.request("get_pg_count", -1), StandardCharsets.UTF_8).trim());
		ArrayList<String> pages = new ArrayList<String>();
		for (int i = 1; i <= count; i++) {
			pages.add(new String(data.getPageData(i), StandardCharsets.UTF_8));
		}
		return pages;
	}

	/** Sends the pages to the printer of that name (none, or not here: the default printer) as one print job. */
	protected void printPages(ArrayList<String> pages, String printerName, int copies, String jobName) throws Exception {
		// Names are matched without regard to case, and an unknown name falls back to the default
		// printer instead of failing.
		PrintService service = printService(printerName);
		if (service == null) {
			service = PrintServiceLookup.lookupDefaultPrintService();
		}
		if (service == null) {
			throw new PrinterException("No printer for " + jobName);
		}
		PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
		// A count of 0 or less is sent as one copy; the printer makes the copies from the single
		// job.
		attributes.add(new Copies(Math.max(1, copies)));
		attributes.add(new JobName(jobName == null ? "report" : jobName, null));
		// With the SERVICE_FORMATTED PRINTABLE flavor, the service calls TextPages.print for each
		// page until it gets NO_SUCH_PAGE.
		service.createPrintJob().print(new SimpleDoc(new TextPages(pages), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), attributes);
		log.info("Printed " + jobName + " (" + pages.size() + " pages) on " + service.getName());
	}

	/** The print service of that name, null if there is none. */
	private static PrintService printService(String printerName) {
		if (printerName == null) {
			return null;
		}
		// Printers are looked up again on every call, so printers added while the program runs are
		// found.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		for (int i = 0; i < services.length; i++) {
			if (services[i].getName().equalsIgnoreCase(printerName)) {
				return services[i];
			}
		}
		return null;
	}

	/** The pages of a report (text from the report server), one printed page each. */
	private static class TextPages implements Printable {

		private final ArrayList<String> pages;

		TextPages(ArrayList<String> pages) {
			this.pages = pages;
		}

		public int print(Graphics g, PageFormat pf, int pageIndex) {
			// The print system asks for pages by 0-based index until it gets NO_SUCH_PAGE, and it
			// may ask for the same page more than once; drawing keeps no state, so each call draws
			// the same output.
			if (pageIndex >= this.pages.size()) {
				return NO_SUCH_PAGE;
			}
			Graphics2D g2 = (Graphics2D) g;
			g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
			int lineHeight = 12;
			// The first baseline sits one line height below the top of the printable area, and
			// each later line is 12 points below the one before.
			int y = (int) pf.getImageableY() + lineHeight;
			String[] lines = this.pages.get(pageIndex).split("\n");
			for (int i = 0; i < lines.length; i++) {
				g2.drawString(expandTabs(lines[i]), (int) pf.getImageableX(), y);
				y += lineHeight;
			}
			return PAGE_EXISTS;
		}

		/** The line with its tabs as spaces up to the next column of 16, as the preview shows it. */
		private static String expandTabs(String line) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c == '\t') {
					// A tab always adds at least one space, then fills up to the next multiple of
					// 16 on the built string. For example, "ab\tc" becomes "ab", 14 spaces, then
					// "c" at column 16, and a tab at column 16 adds 16 spaces.
					do {
						sb.append(' ');
					} while (sb.length() % 16 != 0);
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}
	}

	// ********** batches **********

	public synchronized AbstractPrintBatch startBatch(Object printers) {
		// Always a OnePrintJobBatch with no printer of its own; it counts as in progress until
		// endBatch.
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
		OnePrintJobBatch batch = new OnePrintJobBatch(printerName, dialogCode);
		this.batches.add(batch);
		return batch;
	}

	/**
	 * Closes the batch and prints the reports it still holds, each on its own printer.
	 */
	public void endBatch(AbstractPrintBatch batch) {
		if (batch == null) {
			return;
		}
		// The batch is closed first, so reports printed from now on go straight to the printer
		// instead of into a batch that is no longer drained.
		batch.close();
		try {
			// Each report prints as its own job, in the order it was added. The first print that
			// fails is passed to ExceptionHandler and ends the loop, and finally still removes the
			// batch from the in-progress list.
			for (Iterator<AbstractPrintBatch.BatchedReport> it = batch.takeReports().iterator(); it.hasNext();) {
				AbstractPrintBatch.BatchedReport report = it.next();
				this.printPages(report.pages, report.printerName, report.noOfCopies, report.reportFileName);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		} finally {
			synchronized (this) {
				this.batches.remove(batch);
			}
		}
	}

	/**
	 * Prints the reports collected in the batch so far in one print job (each as many copies as set) on the
	 * batch's printer, else on the printer of its first report.
	 */
	public void printReportsInOnePrintJob(OnePrintJobBatch batch) throws Exception {
		// Taking empties the batch, so a second call prints only the reports added since the
		// first.
		ArrayList<AbstractPrintBatch.BatchedReport> reports = batch.takeReports();
		if (reports.isEmpty()) {
			return;
		}
		ArrayList<String> pages = new ArrayList<String>();
		for (Iterator<AbstractPrintBatch.BatchedReport> it = reports.iterator(); it.hasNext();) {
			AbstractPrintBatch.BatchedReport report = it.next();
			// Copies become repeated pages in a single job sent as one copy. A 2-page report with
			// 3 copies adds 6 pages, one copy after another, and a count of 0 counts as 1.
			for (int i = 0; i < Math.max(1, report.noOfCopies); i++) {
				pages.addAll(report.pages);
			}
		}
		// The job is named after the first report's file name.
		this.printPages(pages, batch.getPrinterName() != null ? batch.getPrinterName() : reports.get(0).printerName, 1,
				reports.get(0).reportFileName);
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
