/*
 * Drives reports end to end, as the client's screens do. One-time setup seeds rows, registers a
 * printer that writes PostScript files, starts the report server and configures the
 * PrintingEngineManager singleton with its ports. Each test then builds a ReportEngineNew, sets
 * parameters and either fetches pages through URLRenderData or prints. run() stores a ReportParam
 * and returns the run id that reports read through PARAM_REPORT_RUN_ID. The static printed file is
 * shared state: the printer replaces it on every new print job, so a test that reads it must print
 * first.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.viewer.URLRenderData;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.forms.delivery.PrintDeliveryNoteReport;
import obvatia.newprintingengine.OnePrintJobBatch;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * Reports previewed and printed as the client's print screens do it: the pages come from the report server's
 * request listener (a preview page by page, a print all pages for the printer); a finalized invoice is kept as
 * PDF by the report server when it is previewed or printed.
 */
class ReportPreviewTest {

	/**
	 * Singleton configured once in reportServer(); every test uses this same configured instance.
	 */
	private static PrintingEngineManager engine;

	/**
	 * Admin connection to the application server, used by run() and by the screen test to reach
	 * the managers.
	 */
	private static ProxyAppServer proxy;

	/** what the file printer printed last (PostScript) */
	private static File printed;

	/**
	 * Runs once before all tests. Seeded ids start at 19001, apart from the 9001 rows of
	 * ReportServerTest and the 26001 rows of the last test here.
	 */
	@BeforeAll
	static void reportServer() throws Exception {
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (19001, 19001, 'Gasthof Krone', 1)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (19001, 19001, 'R1', 'Rooms')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (19001, 'B190', 'Bath towel')");
			// The status is looked up by type and code, not by id, so the note gets whatever id
			// status 30 has; the screen test expects code 30 back.
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DELIVERYDATE, STATUS_ID) values (19001, 190001, 19001, DATE '2026-12-14', "
					+ "(select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'))");
			// 60 pieces at 0.45: the preview test looks for 60 on the page, and the invoice line
			// below bills 60 × 0.45 = 27.
			st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT, PRICE) values (19001, 19001, 19001, 60, 0.45)");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID) values (19001, 19001)");
			st.execute("insert into CLIENT (CLIENT_ID, CLIENTNUMBER) values (19001, 1901)");
			st.execute("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ROOMNUMBER, DELIVERYDATE)"
					+ " values (19001, 190011, 19001, 19001, 'Anna Berger', 12, DATE '2026-12-14')");
			// 3 scanned out plus 1 counted out; the client delivery note test looks for 4 on its
			// page.
			st.execute("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, QTYSCANNEDOUT, QTYCOUNTEDOUT)"
					+ " values (19001, 19001, 19001, 3, 1)");
			// The total excluding VAT, 27, matches the single invoice line. The invoice test finds
			// the pay amount on the page as 32.
			st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMERNUMBER, INVOICEDATE, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT)"
					+ " values (19001, 190021, 19001, 19001, DATE '2026-12-15', 27, 32.13)");
			st.execute("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, BILLEDQTY, PRICE, AMOUNT)"
					+ " values (19001, 19001, 1, 'B190', 'Bath towel rent', 60, 0.45, 27)");
			// the delivery note screen prints on a printer of the workstation
			st.execute("insert into PRINTERPERWORKSTATION (PRINTERPERWORKSTATION_ID, WORKSTATION_ID, PRINTERNAME) values (19001, 1, 'File printer 19001')");
			// Ties the delivery notes screen and DeliveryNote.rpt, for workstation 1, to the
			// printer row above with preview off; getPrinterNameForReport reads this back.
			st.execute("insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, DIALOGCODE, REPORTNAME, WORKSTATION_ID, PREVIEW, PRINTERPERWORKSTATION_ID, NUMBEROFCOPIES)"
					+ " values (19001, 'MaintainDeliveryNotes', 'DeliveryNote.rpt', 1, 'N', 19001, 1)");
		}
		// a printer of the system that writes each print job as PostScript to a file of its own
		PrintService filePrinter = (PrintService) Proxy.newProxyInstance(ReportPreviewTest.class.getClassLoader(), new Class<?>[] { PrintService.class },
				(p, m, a) -> {
					// Answers getName itself, so a lookup by name finds this printer under the
					// name stored in PRINTERPERWORKSTATION.
					if (m.getName().equals("getName"))
						return "File printer 19001";
					// Every createPrintJob starts a new temp file, so a job's output never mixes
					// with an earlier job's.
					if (m.getName().equals("createPrintJob"))
						printed = Files.createTempFile("printed", ".ps").toFile();
					// Every call gets a fresh PostScript stream service from the first factory
					// able to print a Printable. Before the first job, printed is null and output
					// goes to a null stream. The file is opened for append, so all writes of one
					// job, made through several services, land in the same file.
					StreamPrintService toFile = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE,
							"application/postscript")[0].getPrintService(printed == null ? OutputStream.nullOutputStream() : new FileOutputStream(printed, true));
					// The method runs on that stream service, so the proxy behaves as the service
					// except for its name.
					return m.invoke(toFile, a);
				});
		// Registered with the Java print lookup, so the engine finds it by name like an installed
		// printer.
		PrintServiceLookup.registerService(filePrinter);

		// Starts only once per program; a later call from ReportServerTest reuses the same server.
		RunningReportServer.start();

		// the client's printing engine as the client's start sets it up
		proxy = RunningServer.admin();
		// Client-side description of the report server: the host, the listener port for page
		// requests, and the RMI port.
		ReportServer rs = new ReportServer();
		rs.setHostName("localhost");
		rs.setPortNumber(RunningReportServer.httpPort());
		rs.setRMIPortNumber(RunningReportServer.rmiPort());
		engine = PrintingEngineManager.getInstance();
		// Must complete before any test uses engine. It hands the engine the proxy, the report
		// server description and the listener's host and port.
		engine.initializeConfiguration(proxy, 100, false, true, null, new PrintingEngineManager.DbLoggingInfo("ABSADM", "WS01", "BU01"), rs,
				"localhost", RunningReportServer.httpPort());
	}

	@Test
	void aDeliveryNoteIsPreviewedPageByPage() throws Exception {
		// true asks for preview render data, which serves pages one at a time; the invoice test
		// uses false for the print variant.
		URLRenderData pages = engine.createRenderData(deliveryNote(), true);

		// The seeded note has a single line, so it fits on one page.
		assertEquals(1, pages.getPageCount());
		// Page data arrives as bytes and is read as UTF-8 text to search for the seeded values.
		String page = new String(pages.getPageData(1), StandardCharsets.UTF_8);
		assertTrue(page.contains("Gasthof Krone") && page.contains("Bath towel") && page.contains("60"), page);
		// A page past the count fails with IOException rather than returning empty data.
		assertThrows(IOException.class, () -> pages.getPageData(2));
	}

	@Test
	void theDeliveryNotesScreenListsTheNoteToPrint() throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		// The condition the delivery notes screen builds for a note number; only note 190001
		// matches.
		sc.addCondition("NOTENUMBER", 1, Long.valueOf(190001), 9);

		// Raw ArrayList as the manager returns it; the cast below relies on its elements being
		// DTOPackingNote.
		ArrayList notes = proxy.getDeliveryMgr().getDetailsAllPackingAndDeliveryNotes(sc);

		assertEquals(1, notes.size());
		DTOPackingNote note = (DTOPackingNote) notes.get(0);
		assertEquals("30", note.getStatusCode());
		assertEquals("Gasthof Krone", note.getCustomerName());
	}

	@Test
	void aDeliveryNoteIsPrintedOnTheScreensPrinter() throws Exception {
		// Resolved through the FORMPRINTCONFIGURATION and PRINTERPERWORKSTATION rows seeded for
		// workstation 1.
		String printer = PrintingEngineManager.getPrinterNameForReport("MaintainDeliveryNotes", "DeliveryNote.rpt", new Workstation(1));
		assertEquals("File printer 19001", printer);
		// A report run for note 190001; its id is what printDeliveryNoteReport passes on to the
		// report.
		long run = run(new ReportParam(190001, 1, "en"));

		// Prints to the file printer; the expected /NumCopies 2 below comes from the final 2.
		new PrintDeliveryNoteReport(0).printDeliveryNoteReport(null, printer, run, false, "en", false, false, 2);

		// ISO-8859-1 maps each byte to one char, so PostScript bytes read as text without decoding
		// errors.
		String text = new String(Files.readAllBytes(printed.toPath()), StandardCharsets.ISO_8859_1);
		// Checks the PostScript header, a first page and the copy count; on failure only the first
		// 300 chars are shown.
		assertTrue(text.startsWith("%!PS") && text.contains("%%Page: 1") && text.contains("/NumCopies 2"), text.substring(0, Math.min(300, text.length())));
		assertFalse(text.contains("%%Page: 2"), "one page");
	}

	@Test
	void reportsOfAOnePrintJobBatchArePrintedTogetherWhenItIsSent() throws Exception {
		// The batch collects the reports printed with it and sends them later as a single job to
		// the named printer.
		OnePrintJobBatch batch = engine.startOnePrintJobBatch("File printer 19001", "MaintainDeliveryNotes");
		// Reset so the next check can tell whether any print job was created while the batch was
		// collecting.
		printed = null;
		for (int i = 0; i < 2; i++) {
			ReportEngineNew report = deliveryNote();
			report.setPrintBatch(batch);
			// With a batch set, print only adds the report to it; no job reaches the printer yet.
			engine.print(report);
		}
		assertEquals(null, printed, "nothing printed while the batch collects");

		// Sends both collected reports as one job: one createPrintJob, so one file holding pages 1
		// and 2 and no third.
		engine.printReportsInOnePrintJob(batch);
		// Ends the batch after sending; the in-progress count must then be back at 0.
		engine.endBatch(batch);

		String text = new String(Files.readAllBytes(printed.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("%%Page: 2") && !text.contains("%%Page: 3"), "both notes in one job");
		assertEquals(0, engine.getBatchedInProgress());
	}

	@Test
	void aClientDeliveryNoteIsPreviewed() throws Exception {
		ReportEngineNew report = new ReportEngineNew("ClientDeliveryNote.rpt");
		// 19001 here is the client delivery note's id, not a note number.
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run(new ReportParam(19001))));
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");

		URLRenderData pages = engine.createRenderData(report, true);

		// Only the last page is read; the checked values must appear there.
		String page = new String(pages.getPageData(pages.getPageCount()), StandardCharsets.UTF_8);
		assertTrue(page.contains("Anna Berger") && page.contains("Bath towel") && page.contains("4"), page);
	}

	@Test
	void aFinalizedInvoiceIsKeptAsPdfWhenPreviewedAndWhenPrinted() throws Exception {
		ReportEngineNew report = new ReportEngineNew("Invoice.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run(new ReportParam(19001, 0))));
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");
		report.setParameter("{?PARAM_SORT_ON_CUSTOMER}", "false");
		File out = Files.createTempDirectory("invoices").toFile();
		// PDFs go below this path, in a folder named after the third InvoiceInfo value. For
		// InvoiceInfo(190021, 1, 19001) the file is 19001/Invoice_190021.pdf, as built two lines
		// down.
		report.setPdfExportPath(out.getPath());
		report.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(190021, 1, 19001));
		File pdf = new File(new File(out, "19001"), "Invoice_190021.pdf");

		URLRenderData preview = engine.createRenderData(report, true);
		// Counting pages alone writes no PDF, as the next assert checks.
		assertEquals(1, preview.getPageCount());
		assertFalse(pdf.exists(), "counting the pages of a preview keeps nothing");
		String page = new String(preview.getPageData(1), StandardCharsets.UTF_8);
		assertTrue(page.contains("Bath towel rent") && page.contains("32"), page);
		// Fetching the first page of the finalized invoice's preview is what stores the PDF.
		assertTrue(pdf.exists());

		// Deleted so the print variant below must write it anew.
		assertTrue(pdf.delete());
		URLRenderData print = engine.createRenderData(report, false);
		// Unlike the preview, asking the print variant only for its page count is enough to store
		// the PDF.
		print.request("get_pg_count", -1);
		assertTrue(pdf.exists());
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8).contains("Bath towel rent"));
	}

	@Test
	void aReportThatDoesNotExistOpensNoPreview() {
		ReportEngineNew report = new ReportEngineNew("NoSuchReport.rpt");

		// The preview fails at once with IOException; its message says the report was not found.
		IOException e = assertThrows(IOException.class, () -> engine.printPreview(report));
		assertTrue(e.getMessage().contains("Report not found"), e.getMessage());
	}

	@Test
	void eachReportDefinitionOfThePrintingScreensLoadsAndRunsOnTheTestDatabase() throws Exception {
		// Seeds its own rows with ids from 26001 and 26501, apart from the class setup's 19001
		// rows.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (26001, 26001, 'Gasthof Post', 1)");
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (26001, 26001, 26001, 'Gasthof Post')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (26001, 26001, 'K1', 'Kitchen')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (26001, 'J260', 'Work jacket')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID) values (26001, 26001)");
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, REQUESTDATE) values (26001, 260001, 26001, DATE '2026-12-14')");
			st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, SALESPRICE) values (26001, 26001, 26001, 5, 12.5)");
			st.execute("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (26001, 26001, 'Textil Huber')");
			st.execute("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, SUPPLIER_ID, ORDERDATE, ORDERAMOUNT) values (26001, 260011, 26001, DATE '2026-12-14', 320)");
			st.execute("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, PURCHASEPRICE, ORDERAMOUNT) values (26001, 26001, 26001, 40, 8, 320)");
			st.execute("insert into WORKORDERLINEPURCHORDLINE (WORKORDERLINEPURCHORDLINE_ID, WORKORDERLINE_ID, PURCHASEORDERLINE_ID) values (26001, 26001, 26001)");
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DELIVERYDATE, PRODUCTIONDATE) values (26001, 260001, 26001, DATE '2026-12-21', DATE '2026-12-20')");
			st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT) values (26001, 26001, 26001, 80)");
			// A second note marked as a correction for note 260001, delivering -3.
			// CorrectionTicket.rpt runs for 260002 and shows 260001 and -3.
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DELIVERYDATE, ORIGIN, CORRECTIONFORNOTE_ID) values (26002, 260002, 26001, DATE '2026-12-22', 3, 26001)");
			st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT) values (26002, 26002, 26001, -3)");
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID) values (26001, 2601, 'Eva Gruber', 1)");
			st.execute("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, AMOUNT, INVOICENUMBER, DELTOCUSTOMER_LINK_ID) values (26001, DATE '2026-12-10', 500, 260021, 26001)");
			// Flagged as salesperson only, matching PARAM_SHOW_SALESPERSONS true and the
			// SALESPERSON text expected on the commission report.
			st.execute("insert into ARTRANSACTIONCOMMISSION (ARTRANSACTIONCOMMISSION_ID, ARTRANSACTION_ID, EMPLOYEE_ID, SALESPERSON, DRIVER, ACCOUNTMANAGER, COMMISSIONPERCENTAGE, AMOUNT)"
					+ " values (26001, 26001, 26001, 'Y', 'N', 'N', 5, 25.75)");
			// The scan time lies within the MIN_DATETIME to MAX_DATETIME range that the scans
			// parameters give for the same day.
			st.execute("insert into SCAN (SCAN_ID, SCANTIMESTAMP, TRANSACTIONTYPE_ID, PRIMARYID, SCANSTATION, CUSTOMER_LINK_ID, PRODUCT_LINK_ID) values (26001, TIMESTAMP '2026-12-21 10:15:00', 26001, 'E2600001', 'WS26', 26001, 26001)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEARCHNAME) values (26001, 26001, 7, 'HOFER')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (26001, 26001)");
			// Status 26001 is the PARAM_INCIRCULATIONSTATUS_ID given to the completeness reports.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, STATUS_ID, LASTINSCANDATE) values (26001, 'E2600002', 26001, 26001, TIMESTAMP '2026-12-20 08:00:00')");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID) values (26001, 26001)");
			st.execute("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER) values (26001, 2601)");
			st.execute("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID) values (26001, 26001, 26001)");
			// Quantity 6, which CleanroomBatchCard.rpt shows next to the product.
			st.execute("insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCH_ID, PRODUCT_LINK_ID, QUANTITY) values (26001, 26001, 26001, 6)");
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (26501, 2651, 'Innenstadt')");
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER) values (26501, 26501, 26001, 3)");
			st.execute("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, CUSTOMER_ID, ROUTE_ID, DELIVERYDATE) values (26501, 265001, 26001, 26501, DATE '2026-12-23')");
			// Packing note on the consignment note and route, with 4 colli; AirplaneTag.rpt
			// expects 265011, the route 2651 and the 4.
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DELIVERYDATE, CONSIGNMENTNOTE_ID, ROUTE_ID, NUMBEROFCOLLI) values (26501, 265011, 26001, DATE '2026-12-23', 26501, 26501, 4)");
			st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT) values (26501, 26501, 26001, 12)");
		}
		// the completeness screens store the customer or route numbers selected and the delivery date
		ReportParam customer = new ReportParam(-1);
		customer.setDateValue1(java.sql.Date.valueOf("2026-12-21"));
		customer.setNumber8Value(26001);
		customer.setNumber9Value(26001);
		ReportParam route = new ReportParam(2651);
		route.setDateValue1(java.sql.Date.valueOf("2026-12-21"));
		route.setNumber8Value(2651);
		route.setNumber9Value(2651);
		// Shared by all four completeness reports; each gets its own PARAM_REPORTPARAM_ID appended
		// through with().
		String[] completeness = new String[] { "PARAM_DELIVERY_DATE", "2026-12-21", "PARAM_LANGUAGECODE", "en", "PARAM_INCIRCULATIONSTATUS_ID", "26001",
				"PARAM_ASSIGNEDSTATUS_ID", "26002", "PARAM_MAXCOMPLETENESSDAYS", "3" };
		// the consignment note screens' ranges span every business unit, department and delivery point
		String[] consignment = new String[] { "PARAM_REPORT_RUN_ID", "" + run(new ReportParam(26501, 1, "en")), "PARAM_LANGUAGECODE", "en",
				"PARAM_CORRECTIONTICKETS", "false", "PARAM_MIN_BUSINESSUNIT", " ", "PARAM_MAX_BUSINESSUNIT", "ZZZZZZZZZZZZ", "PARAM_MIN_DEPARTMENT", "0",
				"PARAM_MAX_DEPARTMENT", "999999", "PARAM_MIN_DELIVERYPOINT", " ", "PARAM_MAX_DELIVERYPOINT", "ZZZZZZZZZZZZ", "PARAM_EXTERNAL_ORDER_NUMBER", "" };
		// the plant merchandise requirement screen prints either report, as "ordered by product group" is ticked
		String[] merchandise = new String[] { "PARAM_DATE", "2026-12-21", "PARAM_PRODUCTIONDATE", "1900-01-01", "PARAM_INTERNALBU_ID", "-2",
				"PARAM_BUSINESSUNIT_ID", "-1", "PARAM_MIN_PLANTDEPARTMENT", " ", "PARAM_MAX_PLANTDEPARTMENT", "ZZZZ", "PARAM_MIN_DEPOT", " ", "PARAM_MAX_DEPOT",
				"ZZZZZZZZZZZZ", "PARAM_MIN_ROUTE", "0", "PARAM_MAX_ROUTE", "999999", "PARAM_MIN_CUSTOMER", "0", "PARAM_MAX_CUSTOMER", "999999999999",
				"PARAM_MIN_ACTIVITY", " ", "PARAM_MAX_ACTIVITY", "ZZZZZZ", "PARAM_MIN_PRODUCT", " ", "PARAM_MAX_PRODUCT", "ZZZZZZZZZZZZ", "PARAM_LANGUAGECODE", "en",
				"PARAM_SHOWCUSTOMERLEVEL", "true" };
		// the scans screen prints Scans.rpt, or CondensedScans.rpt when "print condensed" is ticked
		String[] scans = new String[] { "PARAM_MIN_DATETIME", "2026-12-21 00:00:00.0", "PARAM_MAX_DATETIME", "2026-12-21 23:59:59.999", "PARAM_MIN_CUSTOMER", "0",
				"PARAM_MAX_CUSTOMER", "999999999999", "PARAM_MIN_TRANSACTIONTYPE_ID", "0", "PARAM_MAX_TRANSACTIONTYPE_ID", "999999", "PARAM_MIN_WORKSTATION", " ",
				"PARAM_MAX_WORKSTATION", "ZZZZZZZZZZZZ", "PARAM_MIN_STAFF", " ", "PARAM_MAX_STAFF", "ZZZZZZZZZZZZZZZZZZZZ", "PARAM_MIN_REASONCODE", " ",
				"PARAM_MAX_REASONCODE", "ZZZZZZ", "PARAM_MIN_ROUTE", "0", "PARAM_MAX_ROUTE", "999999", "PARAM_LANGUAGECODE", "en" };
		// report, its parameters as the screen that prints it sets them, what its page shows
		Object[][] reports = {
				{ "WorkOrder.rpt", new String[] { "PARAM_REPORT_RUN_ID", "" + run(new ReportParam(26001)), "PARAM_LANGUAGECODE", "en", "PARAM_PLANT", "Main plant",
						"PARAM_SPLITWORKORDER", "false" }, new String[] { "260001", "Gasthof Post", "Work jacket\t\t5" } },
				{ "SalesOrder.rpt", new String[] { "PARAM_REPORT_RUN_ID", "" + run(new ReportParam(26001)), "PARAM_LANGUAGECODE", "en", "PARAM_PLANT", "Main plant" },
						new String[] { "260001", "Work jacket", "62.5" } },
				{ "SalesNote.rpt", new String[] { "PARAM_REPORT_RUN_ID", "" + run(new ReportParam(26001)), "PARAM_LANGUAGECODE", "en", "PARAM_PLANT", "Main plant" },
						new String[] { "Sales note", "260001", "62.5" } },
				{ "PurchaseOrder.rpt", new String[] { "PARAM_REPORT_RUN_ID", "" + run(new ReportParam(26001)), "PARAM_LANGUAGECODE", "en", "PARAM_SHOW_WORKORDER", "true" },
						new String[] { "260011", "Textil Huber", "Work jacket", "320", "\t260001\t" } },
				{ "CorrectionTicket.rpt", new String[] { "PARAM_REPORT_RUN_ID", "" + run(new ReportParam(260002)), "REPRINT", "false", "PARAM_FILTER_ON_CUST_LANGUAGECODE", "false",
						"PARAM_LANGUAGECODE", "en" }, new String[] { "260002\t", "\t260001\t", "Gasthof Post", "-3" } },
				{ "Packingnote.rpt", new String[] { "PARAM_REPORT_RUN_ID", "" + run(new ReportParam(260001)), "PARAM_EXCLUDEBULKPUTUP", "true", "REPRINT", "false",
						"PARAM_LANGUAGECODE", "en" }, new String[] { "260001", "Kitchen", "Work jacket\t80" } },
				{ "CommissionBySalesPerson.rpt", new String[] { "PARAM_EXPORT", "false", "PARAM_EMPLOYEENUMBER", "-1", "PARAM_PLANT", "1", "PARAM_STARTDATE", "2026-12-01",
						"PARAM_ENDDATE", "2026-12-31", "PARAM_FROM_ROUTE", "0", "PARAM_TO_ROUTE", "999999", "PARAM_SHOW_DRIVERS", "false", "PARAM_SHOW_SALESPERSONS", "true",
						"PARAM_SHOW_ACCOUNTMANAGERS", "false", "PARAM_LANGUAGE_CODE", "en" }, new String[] { "Eva Gruber", "SALESPERSON", "Gasthof Post", "25.75" } },
				{ "PlantMerchandiseRequirementReport.rpt", merchandise, new String[] { "Gasthof Post", "Work jacket\t80" } },
				{ "PlantMerchandiseReqOrderedByPGReport.rpt", merchandise, new String[] { "Gasthof Post", "J260\tWork jacket\t80" } },
				{ "Scans.rpt", scans, new String[] { "WS26", "E2600001", "Gasthof Post", "Work jacket" } },
				{ "CondensedScans.rpt", scans, new String[] { "Gasthof Post\tJ260\tWork jacket\t1" } },
				{ "CompletenessReportCust.rpt", with(completeness, "PARAM_REPORTPARAM_ID", "" + run(customer)), new String[] { "HOFER", "E2600002", "Work jacket", "\tN" } },
				{ "CompletenessReportRoute.rpt", with(completeness, "PARAM_REPORTPARAM_ID", "" + run(route)), new String[] { "2651", "Gasthof Post", "HOFER", "E2600002", "\tN" } },
				{ "DetailedCompletenessReportCust.rpt", with(completeness, "PARAM_REPORTPARAM_ID", "" + run(customer)), new String[] { "26001", "HOFER", "E2600002", "Work jacket" } },
				{ "DetailedCompletenessReportRoute.rpt", with(completeness, "PARAM_REPORTPARAM_ID", "" + run(route)), new String[] { "2651", "Gasthof Post", "E2600002" } },
				{ "ConsignmentNote.rpt", consignment, new String[] { "265001", "Gasthof Post", "Kitchen", "265011", "Work jacket\t12" } },
				{ "AirplaneTag.rpt", new String[] { "PARAM_REPORT_RUN_ID", "" + run(new ReportParam(265011, 1, "en")), "REPRINT", "false", "PARAM_FILTER_ON_CUST_LANGUAGECODE", "false",
						"PARAM_LANGUAGECODE", "en" }, new String[] { "265011", "Gasthof Post", "Kitchen", "2651", "4" } },
				{ "CleanroomBatchCard.rpt", new String[] { "PARAM_CLEANROOMBATCH_ID", "26001", "PARAM_LANGUAGECODE", "en" },
						new String[] { "2601", "E2600002", "Work jacket\t6" } } };
		// Each entry holds a report file name, name/value parameter pairs, and texts its pages
		// must contain. Expected texts with tabs rely on neighbouring fields being tab-separated
		// in the page data.
		for (Object[] r : reports) {
			ReportEngineNew report = new ReportEngineNew((String) r[0]);
			String[] params = (String[]) r[1];
			// Pairs are read two at a time, and each name is wrapped in {? } to form the report's
			// parameter name.
			for (int i = 0; i < params.length; i += 2)
				report.setParameter("{?" + params[i] + "}", params[i + 1]);

			// Preview render data, as for the other previews; the pages are fetched one by one
			// below.
			URLRenderData pages = engine.createRenderData(report, true);

			// Text of all pages joined, so an expected text may sit on any page but must not be
			// split across two.
			StringBuilder text = new StringBuilder();
			for (int p = 1; p <= pages.getPageCount(); p++)
				text.append(new String(pages.getPageData(p), StandardCharsets.UTF_8));
			// The failure message names the report and the missing text, followed by the whole
			// page text.
			for (String shown : (String[]) r[2])
				assertTrue(text.toString().contains(shown), r[0] + " shows " + shown + ":\n" + text);
		}
	}

	/**
	 * Builds a new report with a new run for note 190001 on every call; the batch test needs two
	 * separate reports.
	 */
	private static ReportEngineNew deliveryNote() throws Exception {
		ReportEngineNew report = new ReportEngineNew("DeliveryNote.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run(new ReportParam(190001, 1, "en"))));
		report.setParameter("{?REPRINT}", "false");
		report.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", "false");
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");
		return report;
	}

	/**
	 * Returns a copy two longer with the pair appended. The shared array is left as it is, so each
	 * completeness report gets its own run id.
	 */
	private static String[] with(String[] params, String name, String value) {
		String[] all = java.util.Arrays.copyOf(params, params.length + 2);
		all[params.length] = name;
		all[params.length + 1] = value;
		return all;
	}

	/**
	 * Stores the single ReportParam as a report run on the application server and returns its id,
	 * which the reports use to find their parameters.
	 */
	private static long run(ReportParam param) throws Exception {
		ArrayList<ReportParam> params = new ArrayList<ReportParam>();
		params.add(param);
		return proxy.getApplicationAccessMgr().createReportParams(params);
	}

}
