/*
 * Checks the report definitions shipped under reportserver/reports/STANDARD against a running
 * application server and report server. The first test loads and runs every name in CALLED locally
 * with an Engine; the others insert two sets of rows with matching ids, ask a report for the first
 * set the way its caller asks, and require the exported text to show that set and not the other.
 * run stores ReportParam rows on the server and returns the id of the run, which most reports take
 * as PARAM_REPORT_RUN_ID; print sets prompts, exports on the report server and reads the exported
 * file as text. Both need the engine configured once in reportServer before any test runs. The
 * last test builds only a JOptionPane and needs neither server.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.report.Engine;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.button.JABSButton;

/**
 * The report names that screens, stations and server jobs pass to the report path each have a definition in the
 * shipped STANDARD reports that loads and runs; the reports whose prompts pick rows show the rows their callers name
 * and no others; the main window's message about failed processes leads to its report.
 */
class MissingReportsTest {

	/** Every report name the code passes to the report path (new ReportEngineNew, setReportFileName, exports). */
	private static final String[] CALLED = { "AirplaneTag.rpt", "AppendixAcceptGiroPayBy.rpt", "Appendixes.rpt", "BagTag.rpt",
			"BankLockerSticker.rpt", "BatchSortList.rpt", "BatchTreatmentContentPerCustomer.rpt", "BulkShortageReport.rpt", "Bulkputup.rpt",
			"CleanWeighingTicket.rpt", "CleanroomBatchCard.rpt", "CleanroomSticker.rpt", "ClientDelivery.rpt", "ClientDeliveryNote.rpt",
			"CommissionBySalesPerson.rpt", "CompletenessReportCust.rpt", "CompletenessReportRoute.rpt", "CondensedScans.rpt",
			"ConsignmentNote.rpt", "ConsolidatedInvoice.rpt", "ConsolidatedInvoice.Layout1.rpt", "ConsolidatedInvoice.Layout2.rpt",
			"ConsolidatedInvoice.Layout3.rpt", "ConsolidatedInvoiceChild.rpt", "ContainerSticker.rpt", "ContainerStickersInAdvance.rpt",
			"CorrectionTicket.rpt", "CustomerAddressSticker.rpt", "CustomerSticker.rpt", "DeliveryNote.rpt",
			"DetailedCompletenessReportCust.rpt", "DetailedCompletenessReportRoute.rpt", "DirectInvoice.rpt", "DirectInvoiceEU.rpt",
			"DirectInvoiceReceipt.rpt", "DirectInvoiceUS.rpt", "DismountingOrder.rpt", "EmblemPickList.rpt", "FailedProcesses.rpt",
			"GarmentInsuranceRagged.rpt", "GarmentPickList.rpt", "InventoryUsageAnalysis.rpt", "Invoice.rpt", "InvoiceAppendix18.rpt",
			"InvoiceCoverPage.rpt", "Invoice_CWS.rpt", "MatDeliveryNote.rpt", "MatsScan.rpt", "MountingOrder.rpt", "NotScannedItemsRV.rpt",
			"OnsiteSoilScanList.rpt", "OptimizedLoadPackingDoc.rpt", "OptimizedPickList.rpt", "OrderForm.rpt",
			"OutscanPerRouteCompletness.rpt", "PackerGarmentLinen.rpt", "PackerLinen.rpt", "PackerLooseLinen.rpt", "PackingNoteSticker.rpt",
			"Packingnote.rpt", "PeriodicalInvoice.rpt", "PickList.rpt", "PickOrder.rpt", "PlantMerchandiseReqOrderedByPGReport.rpt",
			"PlantMerchandiseRequirementReport.rpt", "PurchaseOrder.rpt", "RaggedItemsFromCirc.rpt", "Repairs.rpt",
			"ReportContainerUsage.rpt", "RouteFollowUp.rpt", "RouteList.rpt", "RouteList.EDE.rpt", "RouteStopPutUpList.rpt",
			"RouteStopPutUpListFinMeth.rpt", "RouteStopPutUpListPackDpt.rpt", "SalesNote.rpt", "SalesNote_PL.rpt", "SalesOrder.rpt",
			"SalesOrder_PL.rpt", "Scans.rpt", "SendToLaundry.rpt", "Separator.rpt", "SoilReasonability.rpt", "SoilTicket.rpt",
			"SoilWeighingTicket.rpt", "SortingList.rpt", "Statement.rpt", "StockReceptionSticker.rpt", "StockroomItemPickList.rpt",
			"SummarizedInventoryActivity_sh.rpt", "SummaryOfSettlementSheets.rpt", "TestStatement.rpt", "TreatmentCertification.rpt",
			"UniqueStockroomItemPickList.rpt", "UniqueTruckLoadList.rpt", "WiperSticker.rpt", "WorkOrder.rpt", "WorkOrder_PL.rpt" };

	private static ProxyAppServer proxy;

	/**
	 * Configured in reportServer; print connects it to the report server before every export.
	 */
	private static PrintingEngineManager engine;

	@BeforeAll
	static void reportServer() throws Exception {
		// The application server is started first, since the engine configuration below takes the
		// proxy.
		proxy = RunningServer.admin();
		RunningReportServer.start();
		ReportServer rs = new ReportServer();
		rs.setHostName("localhost");
		// The RMI and HTTP ports come from the report server that has just been started, so
		// nothing depends on fixed port numbers.
		rs.setRMIPortNumber(RunningReportServer.rmiPort());
		engine = PrintingEngineManager.getInstance();
		engine.initializeConfiguration(proxy, 100, false, true, null, new PrintingEngineManager.DbLoggingInfo("ABSADM", "WS01", "BU01"), rs,
				"localhost", RunningReportServer.httpPort());
	}

	/** Each called name has a shipped definition that loads and runs with none of its prompts given. */
	@Test
	void everyCalledReportHasADefinitionThatRuns() throws Exception {
		// Failures are collected so that one run names every failing report, rather than only the
		// first.
		List<String> failed = new ArrayList<String>();
		for (String name : CALLED) {
			// The definition is looked up on the test class path; a null URL is recorded and the
			// loop moves on to the next name.
			URL url = getClass().getClassLoader().getResource("reportserver/reports/STANDARD/" + name);
			if (url == null) {
				failed.add(name + ": no definition");
				continue;
			}
			// Each report gets a connection of its own, closed again when its try block ends.
			try (Connection con = RunningServer.database()) {
				Engine report = new Engine("pdf");
				// Paths.get on the URI requires the definition to be a plain file; a resource
				// packed in a jar throws here and is recorded as a failure.
				report.setReportFile(Paths.get(url.toURI()).toString());
				report.setConnection(con);
				report.execute();
				// An AssertionError is not an Exception, so a report with no pages escapes the
				// catch and stops the loop, with the report's name as the message.
				assertTrue(report.getPageCount() > 0, name);
			} catch (Exception e) {
				failed.add(name + ": " + e.getMessage());
			}
		}
		// All recorded failures are reported together, one per line.
		assertTrue(failed.isEmpty(), String.join("\n", failed));
	}

	/**
	 * Two routes driven on one day, each with a route control and a stop of its own customer, the stop's delivery note
	 * (two lines, one short and scanned short, in a consignment note) and soil count. The route status control's
	 * documents and the put-up documents, asked for the first route's rows as their callers ask, show the first
	 * customer only: follow-up, soil reasonability, settlement summary, mat scan list, out scan completeness, the EDE
	 * route list; the mat delivery note, load packing document, packer lists and wiper sticker; the bulk shortages of
	 * the consignment note and the container usage of the stop.
	 */
	@Test
	void theRouteAndDeliveryNoteDocumentsShowTheChosenRowsOnly() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Ids 47511 and 47512 are each used as the id of every row in their set, so a document
			// asked for 47511 shows the first customer and must not show the second.
			for (int id = 47511; id <= 47512; id++) {
				String name = id == 47511 ? "Gasthof Krone" : "Hotel Sonne";
				st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (" + id + ", " + id + ", '" + name + "', 1)");
				st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (" + id + ", " + id + ", " + id
						+ ", '" + name + "', 1)");
				st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (" + id + ", " + id + ", 'K1', 'Kitchen')");
				st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (" + id + ", 'N" + id + "', 'Napkin')");
				st.execute("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID) values (" + id + ", " + id + ", 'Driver " + id + "', 1)");
				st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVER_ID) values (" + id + ", 1, " + id + ", 'Route " + id + "', " + id + ")");
				st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE, PLANT_ID) values (" + id + ", " + id + ", DATE '2026-12-18', 1)");
				st.execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTE_ID, CUSTOMER_LINK_ID, STOPNUMBER, DELIVERYPOINT_ID, DRIVINGDATE, TOTALCASHCOLLECTED) values ("
						+ id + ", " + id + ", " + id + ", " + id + ", 1, " + id + ", DATE '2026-12-18', 75)");
				// Each packing note refers to its consignment note, stop, route and route control,
				// all with the same id.
				st.execute("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, CUSTOMER_ID, DELIVERYDATE) values (" + id + ", " + id + ", " + id
						+ ", DATE '2026-12-18')");
				st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DELIVERYDATE, ROUTE_ID, STOP_ID, ROUTECONTROL_ID, NUMBEROFCOLLI, "
						+ "CONSIGNMENTNOTE_ID, LOADSEQUENCENR) values (" + id + ", " + id + ", " + id + ", DATE '2026-12-18', " + id + ", " + id + ", " + id + ", 3, "
						+ id + ", 1)");
				st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, SCANNEDQTY) values ("
						+ id + ", " + id + ", " + id + ", 40, 40, 40)");
				// The second line is 10 ids higher: 25 to deliver, 18 delivered and 18 scanned,
				// the short line; the first line is 40 of 40.
				st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, SCANNEDQTY) values ("
						+ (id + 10) + ", " + id + ", " + id + ", 25, 18, 18)");
				st.execute("insert into SOILCOUNT (SOILCOUNT_ID, STOP_ID) values (" + id + ", " + id + ")");
				// 61 counted, set against the 40 + 18 = 58 delivered on the two lines.
				st.execute("insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, SOILCOUNT_ID, PRODUCT_ID, COUNTED) values (" + id + ", " + id + ", " + id + ", 61)");
			}
		}
		// RouteControlsReportDialog, RouteStatusControlTable: a row per route control
		for (String report : new String[] { "RouteFollowUp.rpt", "SoilReasonability.rpt", "SummaryOfSettlementSheets.rpt", "MatsScan.rpt",
				"OutscanPerRouteCompletness.rpt", "RouteList.EDE.rpt" }) {
			// One parameter row keyed 47511 is stored, and its run id is handed to each route
			// document as text.
			String text = print(report, "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47511))), "PARAM_LANGUAGECODE", "EN", "PARAM_PLANT", "Plant");
			assertTrue(text.contains("Gasthof Krone"), report + ": " + text);
			assertFalse(text.contains("Hotel Sonne"), report + ": " + text);
		}
		String text = print("RouteFollowUp.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47511))), "PARAM_LANGUAGECODE", "EN");
		// 75 is the stop's TOTALCASHCOLLECTED.
		assertTrue(text.contains("Driver 47511") && text.contains("75"), text);
		text = print("SoilReasonability.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47511))), "PARAM_LANGUAGECODE", "EN");
		// The line must read product code, name, 61.00 counted and 58.00 delivered, separated by
		// tabs.
		assertTrue(text.contains("N47511\tNapkin\t61.00\t58.00"), "61 counted against 58 delivered: " + text);
		text = print("OutscanPerRouteCompletness.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47511))), "PARAM_LANGUAGECODE", "EN");
		// 25 to deliver, 18 scanned, 25 − 18 = 7.00 still to scan.
		assertTrue(text.contains("\t25\t18\t7.00"), "7 still to scan: " + text);

		// the put-up documents: by note number (mat delivery note with its copies, load packing document) or by note ID
		text = print("MatDeliveryNote.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47511, 0, "EN"), new ReportParam(47511, 1, "EN"))),
				"PARAM_REPRINT", "false", "PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Gasthof Krone") && text.contains("COPY") && text.contains("\t25\t18.00"), text);
		assertFalse(text.contains("Hotel Sonne"), text);
		// This one asks for the second note, 47512, so here the second customer must show and the
		// first must not.
		text = print("OptimizedLoadPackingDoc.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47512))), "REPRINT", "false",
				"PARAM_LANGUAGECODE", "EN", "PARAM_EXCLUDEBULKPUTUP", "true");
		assertTrue(text.contains("Hotel Sonne") && text.contains("N47512"), text);
		assertFalse(text.contains("Gasthof Krone"), text);
		for (String report : new String[] { "PackerLinen.rpt", "PackerLooseLinen.rpt", "PackerGarmentLinen.rpt", "WiperSticker.rpt" }) {
			// Each packer document and the sticker take one row for note 47512 and the same flags.
			text = print(report, "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47512, 1))), "PARAM_LANGUAGECODE", "EN", "PARAM_COMPANYCODE", " ",
					"PARAM_LINENPACKER", "true", "PARAM_GARMENTPACKER", "false", "PARAM_LOOSELINENPACKER", "false");
			assertTrue(text.contains("Hotel Sonne") && text.contains("47512"), report + ": " + text);
			assertFalse(text.contains("Gasthof Krone"), report + ": " + text);
		}

		// JBulkDeliveryNote.printShortagesReport: only the short line of the consignment note
		text = print("BulkShortageReport.rpt", "PARAM_CONSNOTE_ID", "47511", "PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Gasthof Krone") && text.contains("\t25\t18\t7.00"), text);
		// The full 40/40 line and the second customer must both be absent.
		assertFalse(text.contains("\t40\t40") || text.contains("Hotel Sonne"), text);

		// SendReportsByEmail.exportContainerUsage: the stop's notes, for a customer of the given language
		text = print("ReportContainerUsage.rpt", "PARAM_STOP_ID", "47512", "REPRINT", "false", "PARAM_FILTER_ON_CUST_LANGUAGECODE", "true",
				"PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Hotel Sonne") && text.contains("47512"), text);
		assertFalse(text.contains("Gasthof Krone"), text);
	}

	/**
	 * Two customers, each with a department, a distribution point at its delivery point (with an address), a bag tag,
	 * a bank locker of a wearer and an item in a stock location. Each sticker, asked for the first customer's rows as
	 * its caller keys them, shows that customer only: the container stickers in advance (distribution point, route,
	 * delivery point as ContainerStickerUtil sends them, numbered per sticker), bag tag, bank locker, customer address,
	 * cleanroom and stock reception stickers, and the items not scanned with their residual value.
	 */
	@Test
	void theStickersShowTheChosenRowsOnly() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Ids 47531 and 47532 again key every row of one customer's set.
			for (int id = 47531; id <= 47532; id++) {
				String name = id == 47531 ? "Klinik Nord" : "Klinik Sued";
				st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (" + id + ", " + id + ", '" + name + "', 1)");
				st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (" + id + ", 'Street " + id + "', '1234', 'City " + id + "')");
				st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, DELIVERYADDRESS_ID) values (" + id + ", " + id
						+ ", 'W" + id + "', 'Ward', " + id + ")");
				st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (" + id + ", " + id + ", 1, 'Surgery')");
				st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, COSTCENTER_ID) values ("
						+ id + ", " + id + ", " + id + ", 1, 'Room " + id + "', 0)");
				st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) values (" + id + ", 1, " + id + ", 'Route " + id + "')");
				// PRIMARYID is the text "9" followed by the id, so 47531 gives 947531, the text
				// that BagTag.rpt is expected to show.
				st.execute("insert into BAGTAG (BAGTAG_ID, CODE, PRIMARYID, DISTRIBUTIONPOINT_ID, ROUTE_ID) values (" + id + ", 'B" + id + "', 9" + id + ", " + id
						+ ", " + id + ")");
				st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (" + id + ", " + id + ", " + id + ", 'Wearer " + id + "')");
				st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (" + id + ", " + id + ", " + id + ", " + id
						+ ")");
				// The locker is connected to the wearer employment with the same id, so the
				// sticker can show the wearer's name.
				st.execute("insert into LOCKER (LOCKER_ID, BANK, LOCKER, CUSTOMER_ID, DELIVERYPOINT_ID, CONNECTEDWEAREREMP_ID) values (" + id + ", 'Bank " + id
						+ "', 7, " + id + ", " + id + ", " + id + ")");
				st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (" + id + ", 'G" + id + "', 'Gown')");
				st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, AREACODE, ROWCODE, LOCATIONCODE) values (" + id + ", 'A', 'R', 'L-" + id + "')");
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, RELATEDCUSTOMER_ID, ACTIVESTOCKLOCATION_ID) values (" + id + ", 'U" + id
						+ "', " + id + ", " + id + ", " + id + ")");
			}
		}
		// ContainerStickerUtil.print: two stickers of the distribution point, on its route, no delivery point of its own
		ReportParam[] stickers = new ReportParam[2];
		// Two rows for distribution point 47531 with sequence numbers 1 and 2, each with number1
		// 47531, number4 -1 and EN as the second string.
		for (int k = 1; k <= 2; k++) {
			stickers[k - 1] = new ReportParam(47531, k);
			stickers[k - 1].setNumber1Value(47531);
			stickers[k - 1].setNumber4Value(-1);
			stickers[k - 1].setStringValue2("EN");
		}
		String text = print("ContainerStickersInAdvance.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(stickers)), "PARAM_DELIVERYDATE", "2026-12-21",
				"PARAM_STOP_NUMBER", "4", "PARAM_PLANT_NAME", "Plant", "PARAM_PLANT_PHONE_NO", "", "PARAM_BUSINESSUNIT_DESC", "Laundry", "PARAM_LANGUAGECODE", "EN");
		// Each sticker prints its number and the count, 1 of 2 and 2 of 2, followed by the
		// delivery date passed in.
		assertTrue(text.contains("1\t2\t2026-12-21") && text.contains("2\t2\t2026-12-21"), "stickers 1 and 2 of 2: " + text);
		// "\t47531\t4\t" is the route number followed by the stop number given in
		// PARAM_STOP_NUMBER.
		assertTrue(text.contains("Klinik Nord") && text.contains("Room 47531") && text.contains("W47531") && text.contains("\t47531\t4\t"), text);
		assertFalse(text.contains("Klinik Sued"), text);

		// Each pair is a report and a text that only the first customer's rows produce.
		String[][] reports = { { "BagTag.rpt", "947531" }, { "BankLockerSticker.rpt", "Wearer 47531" }, { "CustomerAddressSticker.rpt", "Street 47531" },
				{ "CleanroomSticker.rpt", "U47531" }, { "StockReceptionSticker.rpt", "L-47531" }, { "NotScannedItemsRV.rpt", "U47531" } };
		for (String[] report : reports) {
			ReportParam row = new ReportParam(47531, 1);
			// Only the not-scanned list gets a residual value, 12.5, which is expected to print as
			// 12.50.
			if (report[0].startsWith("NotScanned"))
				row.setNumber3Value(12.5);
			// All reports get the same prompts; a report ignores those it does not have.
			text = print(report[0], "PARAM_REPORT_RUN_ID", String.valueOf(run(row)), "PARAM_LANGUAGECODE", "EN", "PARAM_BUSINESSUNIT_ID", "1",
					"PARAM_PRODUCTIONDATE", "2026-12-21", "PARAM_CLEANROOMBATCHNUMBER", "CR1", "PARAM_UNIQUEITEM_ID", "47531", "PARAM_SORTORDER", "1");
			// && binds tighter than ||, so a report passes with its text and the first customer's
			// name, while StockReceptionSticker.rpt passes with its location code alone.
			assertTrue(text.contains(report[1]) && text.contains("Klinik Nord") || report[0].startsWith("StockReception") && text.contains(report[1]),
					report[0] + ": " + text);
			// The second customer's id 47532 must not appear either, as part of any code.
			assertFalse(text.contains("Klinik Sued") || text.contains("47532"), report[0] + ": " + text);
		}
		// text still holds the last report of the loop, NotScannedItemsRV.rpt, the only one given
		// a residual value.
		assertTrue(text.contains("12.50"), "the residual value passed with the item: " + text);
	}

	/**
	 * Two insured customers, each with a wearer of a product: a ragged garment, a repair, the wearer's inventory, an
	 * item last scanned a month ago and scanned once in the period, an emblem on a work order line, a failed plant
	 * process. The range reports, asked for the first customer (or process) as their dialogs ask, show it only: ragged
	 * items from circulation and garment insurance, repairs, inventory usage, summarized inventory activity, emblem
	 * pick list, failed processes.
	 */
	@Test
	void theRangeReportsShowTheChosenRangeOnly() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The rag reason and repair type are inserted once, outside the loop, and shared by
			// both customers.
			st.execute("insert into RAGREASON (RAGREASON_ID, CODE) values (47551, 'WORN')");
			st.execute("insert into REPAIRTYPE (REPAIRTYPE_ID, CODE) values (47551, 'ZIP')");
			for (int id = 47551; id <= 47552; id++) {
				String name = id == 47551 ? "Werk Ost" : "Werk West";
				st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, GARMENTINSURANCE) values (" + id + ", " + id + ", '" + name
						+ "', 1, 'Y')");
				st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (" + id + ", " + id + ", " + id + ", '" + name + "')");
				st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (" + id + ", 'J" + id + "', 'Jacket')");
				st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (" + id + ", " + id + ", 'J" + id + "')");
				st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (" + id + ", " + id + ", 1, 'Wearer " + id + "')");
				st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (" + id + ", " + id + ", " + id + ", 1)");
				st.execute("insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEAREREMPLOYMENT_ID, WEARER_ID, WEARERNUMBER, WEARERNAME) values (" + id
						+ ", " + id + ", " + id + ", 1, 'Wearer " + id + "')");
				st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, MAXINVENTORY, CHANGESPERWEEK) values (" + id + ", "
						+ id + ", " + id + ", 5, 1)");
				st.execute("insert into RAGGEDITEM (RAGGEDITEM_ID, CUSTOMER_ID, PRODUCT_ID, PRIMARYID, RAGTIMESTAMP, RAGREASON_ID, RESIDUALVALUE, "
						+ "LASTWEAREREMPLOYMENT_LINK_ID) values (" + id + ", " + id + ", " + id + ", 'R" + id + "', TIMESTAMP '2026-12-10 09:00:00', 47551, 8, " + id + ")");
				st.execute("insert into REPAIRHISTORY (REPAIRHISTORY_ID, CUSTOMER_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, PRIMARYID, REPAIRDATE, WEEK, REPAIRTYPE_ID, "
						+ "QUANTITY, AMOUNT) values (" + id + ", " + id + ", " + id + ", " + id + ", 'R" + id + "', DATE '2026-12-10', 50, 47551, 1, 6.5)");
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, RELATEDCUSTOMER_ID, LASTWEAREREMPLOYMENT_LINK_ID, LASTSCANDATE) values ("
						+ id + ", 'I" + id + "', " + id + ", " + id + ", " + id + ", DATE '2026-11-10')");
				st.execute("insert into SCAN (SCAN_ID, WEAREREMPLOYMENT_LINK_ID, PRODUCT_LINK_ID, SCANTIMESTAMP) values (" + id + ", " + id + ", " + id
						+ ", TIMESTAMP '2026-11-10 08:00:00')");
				st.execute("insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (" + id + ", 'E" + id + "', 'Logo', " + id + ")");
				st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID) values (" + id + ", " + id + ", " + id
						+ ", " + id + ")");
				st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, EMBLEMTEMPLATE_ID, QUANTITYORDERED) values (" + id + ", "
						+ id + ", " + id + ", " + id + ", 2)");
				st.execute("insert into PROCESS (PROCESS_ID, DESCRIPTION) values (" + id + ", 'Job " + id + "')");
				// Both plant processes get the same STATUS and LASTRUN, so only the process range
				// separates them.
				st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, LASTRUN) values (" + id + ", 1, 3, " + id
						+ ", TIMESTAMP '2026-12-10 03:00:00')");
			}
		}
		// The customer range 47551 to 47551 is the only bound that excludes the second customer;
		// every other range is wide open.
		String text = print("RaggedItemsFromCirc.rpt", "PARAM_FROM_DATE", "2026-12-01", "PARAM_TO_DATE", "2026-12-13", "PARAM_CHAIN_FROM", " ",
				"PARAM_CHAIN_TO", "ZZZZZZZZZZ", "PARAM_CUSTOMER_FROM", "47551", "PARAM_CUSTOMER_TO", "47551", "PARAM_DEPT_FROM", "0", "PARAM_DEPT_TO",
				"999999999", "PARAM_WEARER_FROM", "0", "PARAM_WEARER_TO", "999999999", "PARAM_PRODUCT_FROM", " ", "PARAM_PRODUCT_TO", "ZZZZZZZZZZZZ",
				"PARAM_REASON_FROM", " ", "PARAM_REASON_TO", "ZZZZZZ", "PARAM_RAGREASON_FROM", "WORN", "PARAM_RAGREASON_TO", "WORN", "PARAM_LANGUAGE_CODE", "EN");
		assertTrue(text.contains("Werk Ost") && text.contains("R47551") && text.contains("WORN"), text);
		assertFalse(text.contains("Werk West"), text);
		// forms.garment.MyThread: by bill-to and delivery customer, rag date, product and size
		text = print("GarmentInsuranceRagged.rpt", "PARAM_FROMBUSINESSUNIT", " ", "PARAM_TOBUSINESSUNIT", "ZZZ", "PARAM_FROMBILLTOCUSTOMER", "47551",
				"PARAM_TOBILLTOCUSTOMER", "47551", "PARAM_FROMDELTOCUSTOMER", "0", "PARAM_TODELTOCUSTOMER", "999999999", "PARAM_FROMPRODUCT", " ", "PARAM_TOPRODUCT",
				"ZZZ", "PARAM_FROMSIZE", " ", "PARAM_TOSIZE", "ZZZ", "PARAM_FROMRAGDATE", "2026-12-01", "PARAM_TORAGDATE", "2026-12-13", "PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Werk Ost") && text.contains("R47551"), text);
		assertFalse(text.contains("Werk West"), text);
		// Both customers are in range here, but the rag-date range starts after both garments were
		// ragged, so neither R47551 nor R47552 may appear, which is why the prefix R4755 is
		// checked.
		text = print("GarmentInsuranceRagged.rpt", "PARAM_FROMBILLTOCUSTOMER", "47551", "PARAM_TOBILLTOCUSTOMER", "47552", "PARAM_FROMDELTOCUSTOMER", "0",
				"PARAM_TODELTOCUSTOMER", "999999999", "PARAM_FROMRAGDATE", "2026-12-11", "PARAM_TORAGDATE", "2026-12-13");
		assertFalse(text.contains("R4755"), "nothing ragged after the 10th: " + text);

		text = print("Repairs.rpt", "PARAM_MIN_CUSTOMER", "47551", "PARAM_MAX_CUSTOMER", "47551", "PARAM_MIN_DEPARTMENT", "0", "PARAM_MAX_DEPARTMENT", "0",
				"PARAM_MIN_WEARER", "0", "PARAM_MAX_WEARER", "0", "PARAM_MIN_YEAR", "2026", "PARAM_MAX_YEAR", "2026", "PARAM_MIN_WEEK", "49", "PARAM_MAX_WEEK",
				"51", "PARAM_MIN_REPAIR", " ", "PARAM_MAX_REPAIR", "ZZZ", "PARAM_CURRENT_BU", "1", "PARAM_LANGUAGECODE", "EN");
		// Amount 6.5 prints as 6.50 next to the repair type ZIP.
		assertTrue(text.contains("Werk Ost") && text.contains("ZIP") && text.contains("6.50"), text);
		assertFalse(text.contains("Werk West"), text);

		// ReportCombinedCustomerVisitationForm: the period and customer range as a report parameter row
		ReportParam period = new ReportParam(0);
		period.setDateValue1(java.sql.Date.valueOf("2026-09-16"));
		period.setDateValue2(java.sql.Date.valueOf("2026-12-16"));
		period.setNumber1Value(47551);
		period.setNumber2Value(47551);
		text = print("InventoryUsageAnalysis.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(period)), "PARAM_FROM_CHAIN", " ", "PARAM_TO_CHAIN", "ZZZ",
				"PARAM_FROM_WEARER", "0", "PARAM_TO_WEARER", "999999999", "PARAM_FROM_PRODUCT", " ", "PARAM_TO_PRODUCT", "ZZZ");
		// The wearer line holds MAXINVENTORY 5 and there is one scan inside the period, so the row
		// ends in 1 and 5.00, and the period's end is printed with a count of 1.
		assertTrue(text.contains("Wearer 47551\tJ47551\tJacket\t1\t5.00") && text.contains("2026-12-16 00:00:00.0\t1\n"), "inventory 5, scanned once in the period: " + text);
		assertFalse(text.contains("Werk West"), text);
		// Only a start date is given, with the same customer range.
		ReportParam since = new ReportParam(0);
		since.setDateValue1(java.sql.Date.valueOf("2026-12-01"));
		since.setNumber1Value(47551);
		since.setNumber2Value(47551);
		text = print("SummarizedInventoryActivity_sh.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(since)), "PARAM_FROM_CHAIN", " ", "PARAM_TO_CHAIN", "ZZZ",
				"PARAM_FROM_DEPARTMENT", "0", "PARAM_TO_DEPARTMENT", "0", "PARAM_FROM_WEARER", "0", "PARAM_TO_WEARER", "0", "PARAM_FROM_PRODUCT", " ",
				"PARAM_TO_PRODUCT", "ZZZ", "PARAM_LANGUAGE", "EN");
		// One item for the wearer's product, counted once in the last column, as last scanned
		// before the start date.
		assertTrue(text.contains("Wearer 47551\tJ47551\tJacket\t1\t1\n"), "one item, not scanned since the 1st: " + text);
		assertFalse(text.contains("Werk West"), text);

		// WorkOrdersStatusControlTable: the emblem pick list by work order number
		text = print("EmblemPickList.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47552))), "PARAM_LANGUAGECODE", "EN", "PARAM_PLANT", "Plant");
		assertTrue(text.contains("Werk West") && text.contains("E47552") && text.contains("2.00"), text);
		assertFalse(text.contains("Werk Ost"), text);

		// ReportFailedProcessesForm: all plants, the typed process range, failed ones
		text = print("FailedProcesses.rpt", "PARAM_MIN_PLANT", "", "PARAM_MAX_PLANT", "", "PARAM_MIN_PROCESS", "47551", "PARAM_MAX_PROCESS", "47551",
				"PARAM_FAILED", "true", "PARAM_RESCHEDULED", "true", "PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Job 47551"), text);
		assertFalse(text.contains("Job 47552"), text);
		// MainFrame at log-on: every plant and process
		text = print("FailedProcesses.rpt", "PARAM_MIN_PLANT", " ", "PARAM_MAX_PLANT", "ZZZZZZ", "PARAM_MIN_PROCESS", " ", "PARAM_MAX_PROCESS", "ZZZZZZZZZZ",
				"PARAM_FAILED", "true", "PARAM_RESCHEDULED", "true");
		assertTrue(text.contains("Job 47551") && text.contains("Job 47552"), text);
		// With failed processes excluded, neither process may appear, which is why the prefix Job
		// 4755 is checked.
		text = print("FailedProcesses.rpt", "PARAM_MIN_PROCESS", "47551", "PARAM_MAX_PROCESS", "47552", "PARAM_FAILED", "false", "PARAM_RESCHEDULED", "true");
		assertFalse(text.contains("Job 4755"), "none is scheduled again: " + text);
	}

	/**
	 * Two customers, each with an invoice, a consolidated invoice over a period invoice, a weighing ticket, a batch of
	 * the residential laundry holding a client's delivery note, a cleanroom batch with a counted product and a treated
	 * item, and a multi-read batch of items sent to the laundry. Each document, asked for the first customer's rows as
	 * its caller asks, shows them only: the CWS invoice, the consolidated invoice layouts, the direct invoice receipt,
	 * the soil and clean weighing tickets, the batch sort list, customer sticker and compiled client delivery list, the
	 * treatment batch content, the treatment certification and the send-to-laundry list of the business unit.
	 */
	@Test
	void theInvoiceAndStationDocumentsShowTheChosenRowsOnly() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The treatment type is inserted once, outside the loop, and shared by both customers'
			// scans.
			st.execute("insert into TREATMENTTYPE (TREATMENTTYPE_ID, CODE) values (47571, 'STERI')");
			for (int id = 47571; id <= 47572; id++) {
				String name = id == 47571 ? "Heim Linde" : "Heim Birke";
				st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (" + id + ", " + id + ", '" + name + "', 1)");
				st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (" + id + ", " + id + ", " + id
						+ ", '" + name + "', 1)");
				st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (" + id + ", 'S" + id + "', 'Sheet')");
				st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (" + id + ", " + id + ", 'S" + id + "')");
				st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, DOCUMENTTYPE, INVOICEDATE, PAYTHISAMOUNT) values ("
						+ id + ", " + id + ", " + id + ", 1, DATE '2026-12-12', 99)");
				// The second header, id + 10, points at the first through PARENTINVOICEHEADER_ID;
				// its line, Washing plus the id, is what the consolidated layouts must show.
				st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, DOCUMENTTYPE, PARENTINVOICEHEADER_ID, STARTDATE) "
						+ "values (" + (id + 10) + ", " + (id + 10) + ", " + id + ", 1, " + id + ", DATE '2026-12-01')");
				st.execute("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, DESCRIPTION, AMOUNT) values (" + id + ", " + id + ", 1, 'Rent "
						+ id + "', 99)");
				st.execute("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, DESCRIPTION, AMOUNT) values (" + (id + 10) + ", " + (id + 10)
						+ ", 1, 'Washing " + id + "', 40)");
				st.execute("insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, CUSTOMER_ID, PROCESSBU_ID, WEIGHINGDATE) values (" + id + ", " + id + ", "
						+ id + ", 1, DATE '2026-12-12')");
				// 120 gross and 20 tare, from which the tickets are expected to print 100.00 net.
				st.execute("insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, WEIGHINGSEQUENCENR, GROSSWEIGHT, TAREWEIGHT) values (" + id
						+ ", " + id + ", 1, 120, 20)");
				// BATCHNUMBER is the id minus 47000, so 47571 gives batch 571 and 47572 gives
				// batch 572, the numbers used below.
				st.execute("insert into BATCH (BATCH_ID, BATCHNUMBER, BATCHCODE, YEAR, WEEK, CUSTOMER_LINK_ID) values (" + id + ", " + (id - 47000) + ", 'C" + id
						+ "', 2026, 50, " + id + ")");
				st.execute("insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CLIENTNUMBER, CUSTOMER_LINK_ID, NAME) values (" + id + ", " + id + ", " + id + ", "
						+ id + ", 'Client " + id + "')");
				st.execute("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, "
						+ "ROOMNUMBER, PRESORTNUMBER, DELIVERYDATE) values (" + id + ", " + id + ", " + id + ", " + id + ", " + id + ", 'Client " + id
						+ "', 12, 1, DATE '2026-12-12')");
				st.execute("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, QTYSCANNEDIN) values (" + id
						+ ", " + id + ", " + id + ", 3)");
				st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINTNUMBER, "
						+ "DESCRIPTION) values (" + id + ", " + id + ", " + id + ", 1, 'OR " + id + "')");
				st.execute("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER, TREATMENTTYPE_ID) values (" + id + ", " + id + ", 47571)");
				st.execute("insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DISTRIBUTIONPOINT_LINK_ID) values (" + id + ", " + id
						+ ", " + id + ")");
				st.execute("insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, PRODUCT_LINK_ID, "
						+ "QUANTITY) values (" + id + ", " + id + ", " + id + ", " + id + ", 12)");
				// Both scans carry batch number B1, so for the treatment certification only the
				// customer range separates them.
				st.execute("insert into SCAN (SCAN_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, PRIMARYID, BATCHNUMBER, TREATMENTTYPE_ID) values (" + id + ", " + id
						+ ", " + id + ", 'T" + id + "', 'B1', 47571)");
				st.execute("insert into TREATMENTSCAN (TREATMENTSCAN_ID, SCAN_ID, TREATMENTTYPE_ID, TREATMENTDATE) values (" + id + ", " + id
						+ ", 47571, TIMESTAMP '2026-12-12 10:00:00')");
				// The first customer's batch belongs to business unit 47599 and the second's to
				// 47598, so SendToLaundry.rpt asked for 47599 may show the first customer only.
				st.execute("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID) values (" + id + ", " + (id == 47571 ? 47599 : 47598) + ")");
				st.execute("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, CUSTOMER_ID, PRODUCT_ID) values (" + id
						+ ", " + id + ", " + id + ", " + id + ")");
			}
		}
		// PrintInvoiceReportNew: the invoice with its copies, the consolidated invoice by its header, the receipt by ID
		String text = print("Invoice_CWS.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47571, 0))), "PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Heim Linde") && text.contains("Rent 47571"), text);
		assertFalse(text.contains("Heim Birke"), text);
		// Builds ConsolidatedInvoice.Layout1.rpt to Layout3.rpt; each must show the first
		// customer's child line and no 47572 text at all.
		for (int layout = 1; layout <= 3; layout++) {
			text = print("ConsolidatedInvoice.Layout" + layout + ".rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(47571, 0))),
					"PARAM_LANGUAGECODE", "EN");
			assertTrue(text.contains("Heim Linde") && text.contains("Washing 47571"), text);
			assertFalse(text.contains("47572"), text);
		}
		// Asked by header id for the second customer; its PAYTHISAMOUNT of 99 prints as 99.00.
		text = print("DirectInvoiceReceipt.rpt", "PARAM_INVOICEHEADERID", "47572", "PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Heim Birke") && text.contains("Rent 47572") && text.contains("99.00"), text);
		assertFalse(text.contains("Heim Linde"), text);

		// TSAppWeighingTicket.printReport: the ticket by number and business unit, net weight gross minus tare
		for (String report : new String[] { "SoilWeighingTicket.rpt", "CleanWeighingTicket.rpt" }) {
			ReportParam ticket = new ReportParam(47571);
			// number9 is set to 1 on the ticket row; both weighing tickets read the same row.
			ticket.setNumber9Value(1);
			text = print(report, "PARAM_REPORT_RUN_ID", String.valueOf(run(ticket)), "REPRINT", "true", "PARAM_FILTER_ON_CUST_LANGUAGECODE", "false",
					"PARAM_LANGUAGECODE", "EN");
			// REPRINT is true, so the text must say REPRINT, with gross, tare and net as 120.00,
			// 20.00 and 100.00.
			assertTrue(text.contains("REPRINT") && text.contains("Heim Linde") && text.contains("\t120.00\t20.00\t100.00"), report + ": " + text);
			assertFalse(text.contains("Heim Birke"), report + ": " + text);
		}

		// QuitBatchDialog: the batch's sort list and the compiled delivery list of its year, week and number
		ReportParam batch = new ReportParam(47571);
		// The batch row carries EN as its string value, besides the EN passed as a prompt.
		batch.setStringValue("EN");
		text = print("BatchSortList.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(batch)), "PARAM_PLANT", "Plant", "PARAM_BATCHCODEUSAGE", "1",
				"PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Heim Linde") && text.contains("Client 47571") && text.contains("S47571\tSheet\t3"), text);
		assertFalse(text.contains("Heim Birke"), text);
		// The batch range 571 to 571 picks the first customer's batch, 47571 − 47000; every other
		// range is wide open.
		text = print("ClientDelivery.rpt", "PARAM_CUSTOMER", "", "PARAM_YEAR", "2026", "PARAM_WEEK", "50", "PARAM_MIN_BATCHNR", "571", "PARAM_MAX_BATCHNR",
				"571", "PARAM_MIN_NOTENR", "0", "PARAM_MAX_NOTENR", "99999999", "PARAM_MIN_DELIVERYDATE", "1900-01-01", "PARAM_MAX_DELIVERYDATE", "2099-12-31",
				"PARAM_MIN_PRODUCT", " ", "PARAM_MAX_PRODUCT", "ZZZZZZZZZZZZ", "PARAM_MIN_SIZE", " ", "PARAM_MAX_SIZE", "ZZZZZZ", "PARAM_MIN_FINISHINGMETHOD", " ",
				"PARAM_MAX_FINISHINGMETHOD", "ZZZZZZ", "PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Heim Linde") && text.contains("Client 47571"), text);
		assertFalse(text.contains("Heim Birke"), text);
		// PrintClientDeliveryNoteUtil: a sticker per customer of the batch, with its number of notes
		ReportParam customer = new ReportParam(47572);
		customer.setNumber1Value(47572);
		text = print("CustomerSticker.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(customer)), "PARAM_LANGUAGECODE", "EN");
		// The sticker shows name, batch 572 and batch code C47572 separated by tabs, and one
		// delivery note, the trailing 1.
		assertTrue(text.contains("Heim Birke\t572\tC47572") && text.contains("\t1\n"), "one note in batch 572: " + text);
		assertFalse(text.contains("Heim Linde"), text);

		// PrintBatchTreatmentContentPerCustomer, TreatmentScanForm, MultiRead (send to laundry)
		text = print("BatchTreatmentContentPerCustomer.rpt", "PARAM_CLEANROOMBATCH_ID", "47571", "PARAM_LANGUAGECODE", "EN");
		// Asked by cleanroom batch id; the count of 12 for the first customer's product must show.
		assertTrue(text.contains("Heim Linde") && text.contains("OR 47571") && text.contains("S47571\tSheet\t12"), text);
		assertFalse(text.contains("Heim Birke"), text);
		// The row holds the treatment date, the customer range 47571 to 47571 and batch B1.
		ReportParam treatment = new ReportParam();
		treatment.setDateValue1(java.sql.Date.valueOf("2026-12-12"));
		treatment.setNumber1Value(47571);
		treatment.setNumber2Value(47571);
		treatment.setStringValue("B1");
		text = print("TreatmentCertification.rpt", "PARAM_REPORT_RUN_ID", String.valueOf(run(treatment)), "PARAM_LANGUAGECODE", "EN");
		assertTrue(text.contains("Heim Linde") && text.contains("STERI") && text.contains("T47571"), text);
		assertFalse(text.contains("T47572"), text);
		// Only the business unit is passed; see the multi-read batch rows above.
		text = print("SendToLaundry.rpt", "PARAM_BUSINESSUNIT_ID", "47599");
		assertTrue(text.contains("Heim Linde") && text.contains("S47571"), text);
		assertFalse(text.contains("Heim Birke"), text);
	}

	/**
	 * The main window's message at log-on about failed scheduled processes offers its buttons as the pane's options:
	 * "View report" answers the pane with its index, which makes the main window print the failed processes report.
	 */
	@Test
	void theLogOnMessageAnswersWithTheButtonPressed() {
		// The buttons are the pane's options, so JOptionPane shows them as they are.
		JABSButton[] paneOptions = { new JABSButton("Ok"), new JABSButton("View report") };
		JOptionPane pane = new JOptionPane("Scheduled processes failed", JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null,
				paneOptions, paneOptions[0]);
		// No dialog is shown: the pane is only built, and clicking the second button must set the
		// pane's value to that button.
		paneOptions[1].doClick();
		assertEquals(paneOptions[1], pane.getValue());
	}

	private static long run(ReportParam... rows) throws Exception {
		// The rows are copied into a raw ArrayList, the type that createReportParams takes; it
		// returns the id of the stored run.
		ArrayList params = new ArrayList();
		for (ReportParam rp : rows)
			params.add(rp);
		return proxy.getApplicationAccessMgr().createReportParams(params);
	}

	/** The report's page text as the report server exports it, its parameters given as name, value, name, value ... */
	private static String print(String reportName, String... nameValues) throws Exception {
		ReportEngineNew report = new ReportEngineNew(reportName);
		// The values come in name, value pairs; an odd count throws at nameValues[i + 1]. Each
		// name is wrapped as {?NAME}, the form setParameter is given here.
		for (int i = 0; i < nameValues.length; i += 2)
			report.setParameter("{?" + nameValues[i] + "}", nameValues[i + 1]);
		// Every call exports into a new temporary directory, so exports of one report never
		// overwrite each other.
		File out = Files.createTempDirectory("missingreports").toFile();
		report.setPdfExportPath(out.getPath());
		report.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(0, 2, 0));
		// The engine connects again before every export, so each call of print stands on its own.
		engine.connectReportServer();
		// exportReportOnServer returns the path of the exported file, or null when nothing was
		// exported.
		String file = engine.exportReportOnServer(report, "WS01", false);
		// a report without rows exports no file
		return file == null ? "" : new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}
}
