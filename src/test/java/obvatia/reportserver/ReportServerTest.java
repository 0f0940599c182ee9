package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;

/**
 * The report server as its start (Main) runs it without a window, on the database stand-in of the running
 * application server: a delivery note exported to a file on request, as the client's printing engine asks for it.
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
			st.execute("insert into REPORTPARAM (REPORTPARAM_ID, NUMBER_VALUE, COPYNUMBER, SEQUENCENUMBER) values (9001, 70001, 1, 1)");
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

		IReportServer server = (IReportServer) Naming.lookup("rmi://localhost:" + rmiPort + "/ReportServer");
		Properties request = new Properties();
		request.setProperty("report", "DeliveryNote.rpt");
		request.setProperty("invoicenumber", "70001");
		request.setProperty("customernumber", "9001");
		request.setProperty("reporttype", "7");
		request.setProperty("locale", "en");
		request.setProperty("localecountry", "US");
		request.setProperty("param_param_report_run_id", "9001");
		File out = Files.createTempDirectory("export").toFile();
		ArrayList result = server.exportReportOnServerAndReturnPageCount(request, "WS01", out.getPath(), 0);

		File file = new File((String) result.get(0));
		assertEquals(new File(new File(out, "9001"), "DeliveryNote_70001.pdf"), file);
		assertEquals(1, result.get(1));
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("Hotel Zur Post") && text.contains("Kitchen towel") && text.contains("40"), text);

		// a report that does not exist exports nothing
		request.setProperty("report", "NoSuchReport.rpt");
		assertTrue(server.exportReportOnServerAndReturnPageCount(request, "WS01", out.getPath(), 0).isEmpty());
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
