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

	private static PrintingEngineManager engine;

	private static ProxyAppServer proxy;

	/** what the file printer printed last (PostScript) */
	private static File printed;

	@BeforeAll
	static void reportServer() throws Exception {
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (19001, 19001, 'Gasthof Krone', 1)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (19001, 19001, 'R1', 'Rooms')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (19001, 'B190', 'Bath towel')");
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DELIVERYDATE, STATUS_ID) values (19001, 190001, 19001, DATE '2026-12-14', "
					+ "(select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'))");
			st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT, PRICE) values (19001, 19001, 19001, 60, 0.45)");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID) values (19001, 19001)");
			st.execute("insert into CLIENT (CLIENT_ID, CLIENTNUMBER) values (19001, 1901)");
			st.execute("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ROOMNUMBER, DELIVERYDATE)"
					+ " values (19001, 190011, 19001, 19001, 'Anna Berger', 12, DATE '2026-12-14')");
			st.execute("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, QTYSCANNEDOUT, QTYCOUNTEDOUT)"
					+ " values (19001, 19001, 19001, 3, 1)");
			st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMERNUMBER, INVOICEDATE, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT)"
					+ " values (19001, 190021, 19001, 19001, DATE '2026-12-15', 27, 32.13)");
			st.execute("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, BILLEDQTY, PRICE, AMOUNT)"
					+ " values (19001, 19001, 1, 'B190', 'Bath towel rent', 60, 0.45, 27)");
			// the delivery note screen prints on a printer of the workstation
			st.execute("insert into PRINTERPERWORKSTATION (PRINTERPERWORKSTATION_ID, WORKSTATION_ID, PRINTERNAME) values (19001, 1, 'File printer 19001')");
			st.execute("insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, DIALOGCODE, REPORTNAME, WORKSTATION_ID, PREVIEW, PRINTERPERWORKSTATION_ID, NUMBEROFCOPIES)"
					+ " values (19001, 'MaintainDeliveryNotes', 'DeliveryNote.rpt', 1, 'N', 19001, 1)");
		}
		// a printer of the system that writes each print job as PostScript to a file of its own
		PrintService filePrinter = (PrintService) Proxy.newProxyInstance(ReportPreviewTest.class.getClassLoader(), new Class<?>[] { PrintService.class },
				(p, m, a) -> {
					if (m.getName().equals("getName"))
						return "File printer 19001";
					if (m.getName().equals("createPrintJob"))
						printed = Files.createTempFile("printed", ".ps").toFile();
					StreamPrintService toFile = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE,
							"application/postscript")[0].getPrintService(printed == null ? OutputStream.nullOutputStream() : new FileOutputStream(printed, true));
					return m.invoke(toFile, a);
				});
		PrintServiceLookup.registerService(filePrinter);

		RunningReportServer.start();

		// the client's printing engine as the client's start sets it up
		proxy = RunningServer.admin();
		ReportServer rs = new ReportServer();
		rs.setHostName("localhost");
		rs.setPortNumber(RunningReportServer.httpPort());
		rs.setRMIPortNumber(RunningReportServer.rmiPort());
		engine = PrintingEngineManager.getInstance();
		engine.initializeConfiguration(proxy, 100, false, true, null, new PrintingEngineManager.DbLoggingInfo("ABSADM", "WS01", "BU01"), rs,
				"localhost", RunningReportServer.httpPort());
	}

	@Test
	void aDeliveryNoteIsPreviewedPageByPage() throws Exception {
		URLRenderData pages = engine.createRenderData(deliveryNote(), true);

		assertEquals(1, pages.getPageCount());
		String page = new String(pages.getPageData(1), StandardCharsets.UTF_8);
		assertTrue(page.contains("Gasthof Krone") && page.contains("Bath towel") && page.contains("60"), page);
		assertThrows(IOException.class, () -> pages.getPageData(2));
	}

	@Test
	void theDeliveryNotesScreenListsTheNoteToPrint() throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("NOTENUMBER", 1, Long.valueOf(190001), 9);

		ArrayList notes = proxy.getDeliveryMgr().getDetailsAllPackingAndDeliveryNotes(sc);

		assertEquals(1, notes.size());
		DTOPackingNote note = (DTOPackingNote) notes.get(0);
		assertEquals("30", note.getStatusCode());
		assertEquals("Gasthof Krone", note.getCustomerName());
	}

	@Test
	void aDeliveryNoteIsPrintedOnTheScreensPrinter() throws Exception {
		String printer = PrintingEngineManager.getPrinterNameForReport("MaintainDeliveryNotes", "DeliveryNote.rpt", new Workstation(1));
		assertEquals("File printer 19001", printer);
		long run = run(new ReportParam(190001, 1, "en"));

		new PrintDeliveryNoteReport(0).printDeliveryNoteReport(null, printer, run, false, "en", false, false, 2);

		String text = new String(Files.readAllBytes(printed.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%!PS") && text.contains("%%Page: 1") && text.contains("/NumCopies 2"), text.substring(0, Math.min(300, text.length())));
		assertFalse(text.contains("%%Page: 2"), "one page");
	}

	@Test
	void reportsOfAOnePrintJobBatchArePrintedTogetherWhenItIsSent() throws Exception {
		OnePrintJobBatch batch = engine.startOnePrintJobBatch("File printer 19001", "MaintainDeliveryNotes");
		printed = null;
		for (int i = 0; i < 2; i++) {
			ReportEngineNew report = deliveryNote();
			report.setPrintBatch(batch);
			engine.print(report);
		}
		assertEquals(null, printed, "nothing printed while the batch collects");

		engine.printReportsInOnePrintJob(batch);
		engine.endBatch(batch);

		String text = new String(Files.readAllBytes(printed.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("%%Page: 2") && !text.contains("%%Page: 3"), "both notes in one job");
		assertEquals(0, engine.getBatchedInProgress());
	}

	@Test
	void aClientDeliveryNoteIsPreviewed() throws Exception {
		ReportEngineNew report = new ReportEngineNew("ClientDeliveryNote.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run(new ReportParam(19001))));
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");

		URLRenderData pages = engine.createRenderData(report, true);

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
		report.setPdfExportPath(out.getPath());
		report.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(190021, 1, 19001));
		File pdf = new File(new File(out, "19001"), "Invoice_190021.pdf");

		URLRenderData preview = engine.createRenderData(report, true);
		assertEquals(1, preview.getPageCount());
		assertFalse(pdf.exists(), "counting the pages of a preview keeps nothing");
		String page = new String(preview.getPageData(1), StandardCharsets.UTF_8);
		assertTrue(page.contains("Bath towel rent") && page.contains("32"), page);
		assertTrue(pdf.exists());

		assertTrue(pdf.delete());
		URLRenderData print = engine.createRenderData(report, false);
		print.request("get_pg_count", -1);
		assertTrue(pdf.exists());
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8).contains("Bath towel rent"));
	}

	@Test
	void aReportThatDoesNotExistOpensNoPreview() {
		ReportEngineNew report = new ReportEngineNew("NoSuchReport.rpt");

		IOException e = assertThrows(IOException.class, () -> engine.printPreview(report));
		assertTrue(e.getMessage().contains("Report not found"), e.getMessage());
	}

	private static ReportEngineNew deliveryNote() throws Exception {
		ReportEngineNew report = new ReportEngineNew("DeliveryNote.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run(new ReportParam(190001, 1, "en"))));
		report.setParameter("{?REPRINT}", "false");
		report.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", "false");
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");
		return report;
	}

	private static long run(ReportParam param) throws Exception {
		ArrayList<ReportParam> params = new ArrayList<ReportParam>();
		params.add(param);
		return proxy.getApplicationAccessMgr().createReportParams(params);
	}

}
