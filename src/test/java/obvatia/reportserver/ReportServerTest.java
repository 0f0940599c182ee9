package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;

/**
 * The report server as its start (Main) runs it without a window, on the database stand-in of the running
 * application server: a delivery note printed through the client's printing engine is exported to a file.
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

		Path install = Files.createTempDirectory("reportserver");
		Path shipped = Paths.get(ReportServerTest.class.getClassLoader().getResource("reportserver").toURI());
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, install.resolve(shipped.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		int rmiPort = freePort();
		edit(install.resolve("config/ReportServer.properties"), "NSReportServerRMIPort=1100", "NSReportServerRMIPort=" + rmiPort);
		edit(install.resolve("config/ReportServer.properties"), "NSReportServerHTTPPort=9000", "NSReportServerHTTPPort=" + freePort());
		edit(install.resolve("config/ReportServer.properties"), "ReportsPath=reports", "ReportsPath=" + install.resolve("reports").toString().replace('\\', '/'));
		edit(install.resolve("config/crystalclear.properties"), "localhost:9092", "localhost:" + RunningServer.databasePort());
		Main.main(new String[] { "-NoGui", "-Install", install.toString(), "-ABSVERSION:1.0.0.0" });

		// the client's printing engine, as the delivery note screen prints
		ProxyAppServer proxy = RunningServer.admin();
		ArrayList<ReportParam> params = new ArrayList<ReportParam>();
		params.add(new ReportParam(70001, 1, "en"));
		long run = proxy.getApplicationAccessMgr().createReportParams(params);
		ReportServer rs = new ReportServer();
		rs.setHostName("localhost");
		rs.setRMIPortNumber(rmiPort);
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

	private static void edit(Path file, String from, String to) throws Exception {
		String s = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		Files.write(file, s.replace(from, to).getBytes(StandardCharsets.ISO_8859_1));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
