package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;

/**
 * The report server as its start (Main) runs it without a window (RunningReportServer), on the database stand-in
 * of the running application server: a delivery note printed through the client's printing engine is exported to
 * a file.
 */
class ReportServerTest {

	@Test
	void aDeliveryNoteIsExportedToTheCustomersFolder() throws Exception {
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (9001, 9001, 'Hotel Zur Post', 1)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9001, 9001, 'K1', 'Kitchen')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (9001, 'K300', 'Kitchen towel')");
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DELIVERYDATE) values (9001, 70001, 9001, DATE '2026-12-14')");
			st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT, PRICE) values (9001, 9001, 9001, 40, 0.35)");
		}

		RunningReportServer.start();

		// the client's printing engine, as the delivery note screen prints
		ProxyAppServer proxy = RunningServer.admin();
		ArrayList<ReportParam> params = new ArrayList<ReportParam>();
		params.add(new ReportParam(70001, 1, "en"));
		long run = proxy.getApplicationAccessMgr().createReportParams(params);
		ReportServer rs = new ReportServer();
		rs.setHostName("localhost");
		rs.setRMIPortNumber(RunningReportServer.rmiPort());
		PrintingEngineManager engine = PrintingEngineManager.getInstance();
		engine.initializeConfiguration(proxy, 100, false, true, null, new PrintingEngineManager.DbLoggingInfo("ABSADM", "WS01", "BU01"), rs,
				"localhost", 9000);
		ReportEngineNew report = new ReportEngineNew("DeliveryNote.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run));
		report.setParameter("{?REPRINT}", "false");
		report.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", "false");
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");
		File out = Files.createTempDirectory("export").toFile();
		report.setPdfExportPath(out.getPath());
		report.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(70001, 4, 9001));
		engine.connectReportServer();
		File file = new File(engine.exportReportOnServer(report, "WS01", false));

		assertEquals(new File(new File(out, "9001"), "DeliveryNote_70001.pdf"), file);
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("Hotel Zur Post") && text.contains("Kitchen towel") && text.contains("40"), text);

		// a report that does not exist exports nothing
		report.setReportFileName("NoSuchReport.rpt");
		assertNull(engine.exportReportOnServer(report, "WS01", false));
	}

	@Test
	void onlyFilesOfTheExportFolderAreSent() throws Exception {
		File[] files = exportedAndOtherFile();
		try {
			assertEquals("invoice", MainReportServer.getInstance().getReportData(files[0].getPath()));
			assertEquals("", MainReportServer.getInstance().getReportData(files[1].getPath()));
		} finally {
			exportFolder(null);
		}
	}

	@Test
	void onlyFilesOfTheExportFolderAreDeleted() throws Exception {
		File[] files = exportedAndOtherFile();
		try {
			MainReportServer.getInstance().deleteFile(files[1].getPath());
			MainReportServer.getInstance().deleteFile(files[0].getPath());
			assertTrue(files[1].exists());
			assertFalse(files[0].exists());
		} finally {
			exportFolder(null);
		}
	}

	/** A file in a new folder that PDFEXPORTPATH names, and one outside it. */
	private static File[] exportedAndOtherFile() throws Exception {
		RunningReportServer.start();
		File exports = Files.createTempDirectory("pdfexport").toFile();
		File[] files = { new File(exports, "Invoice_1.pdf"), File.createTempFile("other", ".txt") };
		Files.write(files[0].toPath(), "invoice".getBytes(StandardCharsets.UTF_8));
		Files.write(files[1].toPath(), "other".getBytes(StandardCharsets.UTF_8));
		exportFolder(exports.getPath());
		return files;
	}

	private static void exportFolder(String path) throws Exception {
		try (Connection con = RunningServer.database();
				PreparedStatement st = con.prepareStatement("update SYSTEMSETTING set VALUE = ? where NAME = 'PDFEXPORTPATH'")) {
			st.setString(1, path);
			st.executeUpdate();
		}
	}
}
