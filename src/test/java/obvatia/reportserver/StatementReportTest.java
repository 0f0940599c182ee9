/*
 * Builds two invoiced debtors once and checks that statements and several invoice documents,
 * exported through the report server, show only the debtor or invoice their parameters name. Setup
 * calls another test class's delivered-note helper for each debtor, invoices and finalizes the
 * note, and then renames the second debtor so its name tells it apart in the output. Each test
 * finds its keys through the billing manager or by SQL on `DELTOCUSTOMER_LINK_ID`, sets the
 * report's parameters and exports it with `export`, which fails if no file comes back. The
 * statement text files that generation leaves on disk are removed after all tests.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.PersistentObject;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * The statements screen (GenerateStatementsForm, dialog GenerateStatements) for two invoiced debtors: the statement
 * of one of them is generated, found for its print and printed (Statement.rpt) through the report server with only
 * that debtor's invoices, the invoice attached to it too (DirectInvoice.rpt); the test statements (TestStatement.rpt)
 * of a debtor range show only that range. The other invoice documents that had no definition, each for one invoice
 * or customer with the parameters its callers send: the periodical invoice the server exports, the order form of a
 * delivery, an invoice's appendix.
 */
class StatementReportTest {

	/**
	 * Delivery and invoicing date of both notes. It is passed to the helper as a `Date` and to
	 * invoice generation as a long.
	 */
	private static final Date INVOICED = Date.valueOf("2026-12-10");

	/**
	 * Statement date in the long form that both `generateStatement` and `getStatementsForReprint`
	 * take; both must get the same value for the reprint lookup to find the statement.
	 */
	private static final long STATEMENT_DATE = ABSUtil.fromDateToLong(Date.valueOf("2026-12-31"));

	private static ProxyAppServer proxy;

	private static PrintingEngineManager engine;

	/**
	 * For each of the two IDs, the helper delivers a note and returns its ID. That note is
	 * invoiced, then the invoice found for the customer link with that ID is finalized so it is
	 * numbered and open for statements. `assertTrue(rs.next())` stops the setup if invoicing made
	 * no header. The report server is started only after the data exists.
	 */
	@BeforeAll
	static void twoInvoicedDebtors() throws Exception {
		proxy = RunningServer.admin();
		// a delivered note of a new customer, as the invoice tests make it (their package's helper)
		Method deliveredNote = Class.forName("obvatia.bl.billing.DeliveryNoteInvoiceTest").getDeclaredMethod("deliveredNote", ProxyAppServer.class,
				int.class, Date.class);
		deliveredNote.setAccessible(true);
		for (int id : new int[] { 33001, 33002 }) {
			long noteID = (Long) deliveredNote.invoke(null, proxy, id, INVOICED);
			ArrayList notes = new ArrayList();
			notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
			assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
					ABSUtil.fromDateToLong(INVOICED), "GenerateInvoicesDeliveryNotes", 0, -1L));
			// finalized as the maintain invoices screen does: numbered, booked as the debtor's open AR transaction
			ArrayList invoice = new ArrayList();
			try (Connection con = RunningServer.database(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("select INVOICEHEADER_ID from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = " + id)) {
				assertTrue(rs.next());
				invoice.add(Long.valueOf(rs.getLong(1)));
			}
			proxy.getBillingMgr().finalizeInvoices(null, invoice, false, true);
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Renames only the second debtor, after invoicing. The first keeps the name the helper
			// gave it, so each export can be checked for one name and against the other.
			st.execute("update CUSTOMER set NAME = 'Spa Hotel Nord' where CUSTOMER_ID = 33002");
		}
		RunningReportServer.start();
		ReportServer rs = new ReportServer();
		rs.setHostName("localhost");
		rs.setRMIPortNumber(RunningReportServer.rmiPort());
		engine = PrintingEngineManager.getInstance();
		engine.initializeConfiguration(proxy, 100, false, true, null, new PrintingEngineManager.DbLoggingInfo("ABSADM", "WS01", "BU01"), rs,
				"localhost", RunningReportServer.httpPort());
	}

	/** The text files of the generated statements, in the plant's TEXTPRINTDIR (the seed's folder below the working folder). */
	@AfterAll
	static void removeTheStatementFiles() throws Exception {
		// Relative path, resolved from the working folder. `listFiles` returns null when the
		// folder does not exist, which the check below covers.
		File dir = new File("data/export/textprint");
		File[] files = dir.listFiles((d, name) -> name.startsWith("STATEMENTS_"));
		if (files != null)
			for (File f : files)
				f.delete();
		// Climbs from the text print folder and deletes each folder while it is empty, stopping at
		// the first one that still has entries. For example, data/export/textprint, then
		// data/export, then data, then null ends the walk. Folders shared with other files are
		// left alone.
		for (File d = dir; d != null && d.isDirectory() && d.list().length == 0; d = d.getParentFile())
			d.delete();
	}

	/**
	 * Unlike the report test's helper, it passes the document number and debtor as invoice info
	 * and fails if the server exports no file. Every report here is expected to have rows.
	 */
	private static String export(ReportEngineNew report, long number, long debtor) throws Exception {
		File out = Files.createTempDirectory("statements").toFile();
		report.setPdfExportPath(out.getPath());
		report.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(number, 2, debtor));
		engine.connectReportServer();
		String file = engine.exportReportOnServer(report, "WS01", false);
		assertTrue(file != null, "exported");
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void theStatementOfAnInvoicedDebtorIsGeneratedAndPrintedWithItsInvoicesOnly() throws Exception {
		// generate: statement date, debtor range of the one debtor, sorted by number, no finance charges
		proxy.getBillingMgr().generateStatement(null, false, 0, 1, 0, STATEMENT_DATE, 33001, 33001, -1, false, null, null, -1, "GenerateStatements", 1);

		// print: the statements of the date in the range, as the screen finds them
		ArrayList found = proxy.getBillingMgr().getStatementsForReprint(STATEMENT_DATE, 33001, 33001, 1, -1, null, null, -1, 1);
		// The debtor range holds the one debtor, so exactly one statement is expected for the
		// date.
		assertEquals(1, found.size());
		// not among the statements of a statement frequency the debtor does not have
		assertTrue(proxy.getBillingMgr().getStatementsForReprint(STATEMENT_DATE, 33001, 33001, 1, 2, null, null, -1, 1).isEmpty());
		// The reprint list is untyped; its entries are read as `PersistentObject` for their ID.
		long statementID = ((PersistentObject) found.get(0)).getID();
		InvoiceHeader statement = (InvoiceHeader) proxy.getBillingMgr().getStatementInfoForExport(statementID);
		assertEquals(33001, statement.getDebtor().getNumber());
		assertTrue(statement.getInvoiceNumber() > 0, "numbered");
		assertTrue(statement.getDebtor().getCustomerBillingInfo() != null, "the debtor's billing info (copies, e-mail, fax)");
		long invoiceNumber;
		// Document type 1 picks the debtor's invoice; its number is what the attached-invoice list
		// and both exports are checked against.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select INVOICENUMBER from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = 33001 and DOCUMENTTYPE = 1")) {
			assertTrue(rs.next());
			invoiceNumber = rs.getLong(1);
		}
		// the invoices attached to the statement
		ArrayList ids = new ArrayList();
		ids.add(Long.valueOf(statementID));
		// Takes a list of statement IDs and returns the invoices to print with them: here exactly
		// one, the invoice found above.
		ArrayList invoices = proxy.getBillingMgr().getInvoicesToPrintForStatement(ids);
		assertEquals(1, invoices.size());
		assertEquals(invoiceNumber, ((InvoiceHeader) invoices.get(0)).getInvoiceNumber());

		ArrayList params = new ArrayList();
		// The statement run carries the statement ID in the number value, set on an empty
		// `ReportParam` rather than through a constructor.
		ReportParam rp = new ReportParam();
		rp.setNumberValue(statementID);
		params.add(rp);
		ReportEngineNew report = new ReportEngineNew("Statement.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(proxy.getApplicationAccessMgr().createReportParams(params)));
		report.setParameter("{?PARAM_SORT_ON}", "1");
		String text = export(report, statement.getInvoiceNumber(), 33001);
		assertTrue(text.contains("Kurhaus West") && text.contains(String.valueOf(invoiceNumber)) && text.contains("14"), text);
		assertFalse(text.contains("Spa Hotel Nord"), text);

		// the invoice attached to it (a debtor with invoice copies attached), as PrintStatementReport prints it
		ArrayList attached = new ArrayList();
		// The attached invoice is selected by invoice number, not by header ID.
		attached.add(new ReportParam(invoiceNumber, 0));
		ReportEngineNew invoiceReport = new ReportEngineNew("DirectInvoice.rpt");
		invoiceReport.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(proxy.getApplicationAccessMgr().createReportParams(attached)));
		invoiceReport.setParameter("{?PARAM_ASCENDING}", "true");
		invoiceReport.setParameter("{?PARAM_LANGUAGECODE}", "en");
		text = export(invoiceReport, invoiceNumber, 33001);
		assertTrue(text.contains("Kurhaus West") && text.contains("N33001") && text.contains("14"), text);
		assertFalse(text.contains("Spa Hotel Nord"), text);
	}

	@Test
	void theTestStatementsShowTheDebtorsOfTheRangeOnly() throws Exception {
		ReportEngineNew report = new ReportEngineNew("TestStatement.rpt");
		report.setParameter("{?PARAM_CUTOFFDATE}", "null");
		report.setParameter("{?PARAM_STATEMENTDATE}", "2026-12-31");
		// The chain code bounds span every code, so only the customer number range of 33002 alone
		// narrows the debtors.
		report.setParameter("{?PARAM_MIN_CHAINCODE}", " ");
		report.setParameter("{?PARAM_MAX_CHAINCODE}", "ZZZZZZ");
		report.setParameter("{?PARAM_MIN_CUSTOMERNR}", "33002");
		report.setParameter("{?PARAM_MAX_CUSTOMERNR}", "33002");
		report.setParameter("{?PARAM_FREQUENCY_ID}", "-1");
		report.setParameter("{?PARAM_LAYOUT_ID}", "-1");
		report.setParameter("{?PARAM_INCLUDEZEROAMT}", "false");
		report.setParameter("{?PARAM_BUSINESSUNIT_ID}", "1");
		// No document number here, only the debtor, since test statements are not numbered
		// documents.
		String text = export(report, 0, 33002);
		assertTrue(text.contains("Spa Hotel Nord") && text.contains("14"), text);
		assertFalse(text.contains("Kurhaus West"), text);
	}

	@Test
	void aPeriodicalInvoiceExportedWithTheServersParametersShowsThatInvoiceOnly() throws Exception {
		// as SendReportsFromServer.exportPeriodicalInvoice asks for it (the invoice job, e-mailed invoices)
		long invoiceID;
		long invoiceNumber;
		// Reads both the header ID and the number of the second debtor's invoice: the ID selects
		// the rows, and the number goes into the export's invoice info and the assertion.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select INVOICEHEADER_ID, INVOICENUMBER from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = 33002 and DOCUMENTTYPE = 1")) {
			assertTrue(rs.next());
			invoiceID = rs.getLong(1);
			invoiceNumber = rs.getLong(2);
		}
		ArrayList params = new ArrayList();
		params.add(new ReportParam(invoiceID, 0));
		ReportEngineNew report = new ReportEngineNew("PeriodicalInvoice.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(proxy.getApplicationAccessMgr().createReportParams(params)));
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");
		report.setParameter("{?PARAM_COPY}", "0");
		report.setParameter("{?PARAM_PLANT}", "P01");
		String text = export(report, invoiceNumber, 33002);
		assertTrue(text.contains("Spa Hotel Nord") && text.contains(String.valueOf(invoiceNumber)) && text.contains("14"), text);
		assertFalse(text.contains("Kurhaus West"), text);
	}

	@Test
	void theOrderFormOfADeliveryListsThatCustomersProductsOnly() throws Exception {
		// as the delivery notes print it: the customer, the delivery date and the processing business unit
		ReportParam rp = new ReportParam(33002);
		rp.setDateValue1(Date.valueOf("2026-12-14"));
		rp.setNumber5Value(1);
		ArrayList params = new ArrayList();
		params.add(rp);
		ReportEngineNew report = new ReportEngineNew("OrderForm.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(proxy.getApplicationAccessMgr().createReportParams(params)));
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");
		// The business unit and department bounds are left wide, so only the run's customer, date
		// and unit pick the rows.
		report.setParameter("{?PARAM_MIN_BUSINESSUNIT}", " ");
		report.setParameter("{?PARAM_MAX_BUSINESSUNIT}", "ZZZZZZZZZZZZ");
		report.setParameter("{?PARAM_MIN_DEPARTMENT}", "0");
		report.setParameter("{?PARAM_MAX_DEPARTMENT}", "999999");
		report.setParameter("{?PARAM_PLANT}", "P01");
		String text = export(report, 0, 33002);
		assertTrue(text.contains("Spa Hotel Nord") && text.contains("N33002") && text.contains("Kitchen"), text);
		assertFalse(text.contains("Kurhaus West") || text.contains("N33001"), text);
	}

	@Test
	void anInvoicesAppendixListsThatInvoicesLinesByLineType() throws Exception {
		// as PrintAppendixesReports prints an invoice's appendix
		long invoiceID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select INVOICEHEADER_ID from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = 33001 and DOCUMENTTYPE = 1")) {
			assertTrue(rs.next());
			invoiceID = rs.getLong(1);
		}
		ReportEngineNew report = new ReportEngineNew("Appendixes.rpt");
		// The appendix report takes the header ID directly; this export passes that ID, not an
		// invoice number, as the document number.
		report.setParameter("{?PARAM_INVOICEHEADERID}", String.valueOf(invoiceID));
		report.setParameter("{?PARAM_APPENDIXTYPE}", "1");
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");
		String text = export(report, invoiceID, 33001);
		assertTrue(text.contains("Kurhaus West") && text.contains("N33001") && text.contains("14"), text);
		assertFalse(text.contains("Spa Hotel Nord") || text.contains("N33002"), text);
	}
}
