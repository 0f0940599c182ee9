/*
 * Runs report definitions through a locally started report server and checks that each report's
 * exported text holds the rows its parameters pick and none of a second, parallel set of rows.
 * Every test first builds two look-alike data sets, either through server managers or by direct
 * SQL on the test database. It then passes one set's key to the report, either as a report-run ID
 * from `run` or as a plain parameter. Finally it reads the export back through `export` or `print`
 * and asserts on substrings. The static proxy and engine are set up once in `reportServer`, and
 * every export goes through that shared engine.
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
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.WorkOrder;
import obvatia.callback.CallbackObject;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;

/**
 * Reports that screens and server jobs ask the report server for, each run with the parameters its caller sends and
 * showing only the rows its parameters name: the garment pick lists of the work order status control and of the
 * server's pick order job and of the pick list status control, the mounting orders; the route documents of the route
 * status control and its put-up documents (route list, soil tickets, put-up lists, sorting list, delivery note and
 * container stickers); the accept giro appendix of an invoice.
 */
class ScreenAndJobReportsTest {

	/**
	 * Admin connection to the running application server, shared by setup, data creation and
	 * `run`.
	 */
	private static ProxyAppServer proxy;

	/**
	 * Printing engine singleton; `reportServer` configures it once and every export uses it.
	 */
	private static PrintingEngineManager engine;

	/**
	 * Starts the report server before reading its RMI and HTTP ports, because both the
	 * `ReportServer` handle and the engine configuration need them. The engine is bound to the
	 * admin proxy and to the WS01 workstation that `export` names again.
	 */
	@BeforeAll
	static void reportServer() throws Exception {
		proxy = RunningServer.admin();
		RunningReportServer.start();
		ReportServer rs = new ReportServer();
		rs.setHostName("localhost");
		rs.setRMIPortNumber(RunningReportServer.rmiPort());
		engine = PrintingEngineManager.getInstance();
		engine.initializeConfiguration(proxy, 100, false, true, null, new PrintingEngineManager.DbLoggingInfo("ABSADM", "WS01", "BU01"), rs,
				"localhost", RunningReportServer.httpPort());
	}

	/**
	 * Exports one report on the server into a fresh temporary folder and returns the file's text
	 * as UTF-8. Each call makes a new folder, so earlier exports never mix in. The engine
	 * reconnects before every export. Invoice info is always (0, 2, 0) here because these reports
	 * are not tied to one invoice. A null file name becomes "", so `assertFalse(contains …)` still
	 * passes on a report with no rows.
	 */
	private static String export(ReportEngineNew report) throws Exception {
		File out = Files.createTempDirectory("morereports").toFile();
		report.setPdfExportPath(out.getPath());
		report.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(0, 2, 0));
		engine.connectReportServer();
		String file = engine.exportReportOnServer(report, "WS01", false);
		// a report without rows exports no file
		return file == null ? "" : new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Stores one `ReportParam` as a new report run and returns its ID. Reports read their rows by
	 * that ID through `{?PARAM_REPORT_RUN_ID}`, so each call selects exactly the keys passed in.
	 * For example, `run(new ReportParam(38511))` gives a run that names only route 38511.
	 */
	private static long run(ReportParam rp) throws Exception {
		ArrayList params = new ArrayList();
		params.add(rp);
		return proxy.getApplicationAccessMgr().createReportParams(params);
	}

	/**
	 * Two approved work orders of two wearers with their stock reserved; one of them gets its pick list. The status
	 * control's garment pick list (work order numbers), its one-step work order and pick list (work order IDs) and
	 * the pick order job's pick list (work order number) each show that order only, with its stock location.
	 */
	@Test
	void theGarmentPickListsShowTheChosenWorkOrderOnly() throws Exception {
		// The helper is a non-public static method of another test class, so it is found with
		// `getDeclaredMethod`, opened with `setAccessible` and invoked with a null target.
		Method approvedOrder = Class.forName("obvatia.bl.garment.PickListTest").getDeclaredMethod("approvedOrder", ProxyAppServer.class, long.class);
		approvedOrder.setAccessible(true);
		WorkOrder wo = (WorkOrder) approvedOrder.invoke(null, proxy, 38501L);
		WorkOrder other = (WorkOrder) approvedOrder.invoke(null, proxy, 38502L);
		// the four shirts these orders reserve, on stock at the stock room's location (other tests reserve theirs)
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Both rows rise by the same 4, so the reservation and the stock on hand grow
			// together. Adding rather than setting keeps whatever other tests put in the same
			// rows.
			st.execute("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = QTYNONUNIQUE + 4 where STOCKRESERVATIONPERGRADE_ID = 20501");
			st.execute("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE + 4 where STOCKQUANTITY_ID = 20501");
		}
		ArrayList orders = new ArrayList();
		orders.add(wo);
		orders.add(other);
		// Availability is determined for both orders so that both have their stock reserved. Only
		// `wo` stays in the list passed to `processWOForPickList`, so `other` gets no pick list;
		// the `PickList.rpt` check further down relies on that.
		proxy.getGarmentMgr().determineAvailability(new CallbackObject("38501"), orders, "WorkOrderStatusControl");
		orders.remove(other);
		proxy.getStockRoomMgr().processWOForPickList(orders);

		// as WorkOrdersStatusControlTable.actionGarmentPickList asks for it
		ReportEngineNew report = new ReportEngineNew("GarmentPickList.rpt");
		report.setParameter("{?PARAM_SHOW_AREA}", "False");
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");
		report.setParameter("{?PARAM_PLANT}", "Plant");
		report.setParameter("{?PARAM_PLANTDEPARTMENT}", "null");
		report.setParameter("{?PARAM_STOCKROOM}", "Shirt stock");
		report.setParameter("{?PARAM_DATESELECTION}", "0");
		report.setParameter("{?PARAM_MIN_DATE}", "2026-12-13");
		report.setParameter("{?PARAM_MAX_DATE}", "2026-12-13");
		report.setParameter("{?PARAM_SELECTIONCRITERIA}", "All");
		// Selects by work order number. `WorkOrder_PL.rpt` below selects by ID instead, and each
		// report is checked against the order it was not given.
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run(new ReportParam(wo.getWorkOrderNumber()))));
		report.setParameter("{?PARAM_PRINTWORKORDERPICKLIST}", "false");
		String text = export(report);
		assertTrue(text.contains("38501") && text.contains("S20501") && text.contains("A-20501"), text);
		assertFalse(text.contains("38502"), text);

		report = new ReportEngineNew("WorkOrder_PL.rpt");
		report.setParameter("{?PARAM_LANGUAGECODE}", "en");
		report.setParameter("{?PARAM_PLANT}", "Plant");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run(new ReportParam(other.getID()))));
		report.setParameter("{?PARAM_SPLITWORKORDER}", "false");
		report.setParameter("{?PARAM_PRINTWORKORDERPICKLIST}", "true");
		text = export(report);
		assertTrue(text.contains("38502") && text.contains("S20501") && text.contains("A-20501"), text);
		assertFalse(text.contains("38501"), text);

		// the status control's pick order (printPickOrderReport) by work order ID
		text = print(new ReportEngineNew("PickOrder.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(wo.getID()))), "PARAM_LANGUAGECODE", "en",
				"PARAM_WO_ID", String.valueOf(wo.getID()));
		assertTrue(text.contains("38501") && text.contains("A-20501"), text);
		assertFalse(text.contains("38502"), text);

		// the mounting orders status control prints its work orders by ID
		text = print(new ReportEngineNew("MountingOrder.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(other.getID()))), "PARAM_LANGUAGECODE", "en",
				"PARAM_PLANT", "Plant");
		assertTrue(text.contains("38502") && text.contains("S20501"), text);
		assertFalse(text.contains("38501"), text);

		// as ProcessPrintPickOrders prints the pick list it generated
		report = new ReportEngineNew("PickList.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run(new ReportParam(wo.getWorkOrderNumber()))));
		text = export(report);
		assertTrue(text.contains(String.valueOf(wo.getWorkOrderNumber())) && text.contains("S20501") && text.contains("A-20501"), text);
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(run(new ReportParam(other.getWorkOrderNumber()))));
		text = export(report);
		assertFalse(text.contains("S20501"), "no pick list for the other order: " + text);

		// the pick list status control prints the pick list by its work order number (type 1) or by its ID (types 2, 4)
		text = print(new ReportEngineNew("UniqueStockroomItemPickList.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(wo.getWorkOrderNumber()))),
				"PARAM_LANGUAGECODE", "en", "PARAM_PLANT", "Plant", "PARAM_SHOW_AREA", "False", "PARAM_PRINTWORKORDERPICKLIST", "true");
		assertTrue(text.contains("S20501") && text.contains("A-20501"), text);
		// `get(0)` assumes the order has at least one pick list; `processWOForPickList` made it
		// above.
		PickList pickList = (PickList) proxy.getGarmentMgr().getPickListsForWorkOrder(wo.getID()).get(0);
		text = print(new ReportEngineNew("OptimizedPickList.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(pickList.getID()))),
				"PARAM_LANGUAGECODE", "en", "PARAM_PLANT", "Plant", "PARAM_PRINTWORKORDERPICKLIST", "true");
		// The tab between pick list number and work order number checks that both appear in the
		// same row of the export.
		assertTrue(text.contains(pickList.getPicklistNumber() + "\t" + wo.getWorkOrderNumber()) && text.contains("S20501"), text);
	}

	/** The report's page text, with its parameters given as name, value, name, value ... */
	private static String print(ReportEngineNew report, String... nameValues) throws Exception {
		// Walks the pairs two at a time and wraps each name as `{?name}`. For example,
		// ("PARAM_LANGUAGECODE", "en") sets `{?PARAM_LANGUAGECODE}` to "en". An odd count of
		// arguments throws on the missing value.
		for (int i = 0; i < nameValues.length; i += 2)
			report.setParameter("{?" + nameValues[i] + "}", nameValues[i + 1]);
		return export(report);
	}

	/**
	 * Two routes driven on one day, each with a route control, a stop of its own customer, that stop's delivery note
	 * (a route put-up, two containers) and soil ticket. Each document of the route status control, asked for the first
	 * route's rows as the screen asks, shows the first customer only; so do the put-up lists.
	 */
	@Test
	void theRouteDocumentsShowTheChosenRouteControlOnly() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Inserts two complete chains that are identical except for the ID, with customer,
			// route, route control, stop, delivery note and soil ticket all keyed by the same
			// number. Any "38512" or second name in an export therefore proves the filter let the
			// second route through.
			for (int id = 38511; id <= 38512; id++) {
				// Each ID gets its own customer name, so the name in an export identifies which
				// chain it came from.
				String name = id == 38511 ? "Zur Linde" : "Hotel Adler";
				st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (" + id + ", " + id + ", '" + name + "', 1)");
				st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (" + id + ", " + id + ", " + id + ", '" + name + "')");
				st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (" + id + ", " + id + ", 'K1', 'Kitchen')");
				st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, THEORETICALWEIGHT) values (" + id + ", 'T" + id + "', 'Table cloth', 0.5)");
				st.execute("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID) values (" + id + ", " + id + ", 'Driver " + id + "', 1)");
				st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVER_ID) values (" + id + ", 1, " + id + ", 'Route " + id + "', " + id + ")");
				// Both route controls share one driving date, so the date alone cannot separate
				// them in any report below.
				st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE, PLANT_ID) values (" + id + ", " + id + ", DATE '2026-12-17', 1)");
				st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER) values (" + id + ", " + id + ", " + id + ", " + id + ", 1)");
				st.execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, STOPNUMBER, DELIVERYPOINT_ID) values (" + id + ", " + id + ", "
						+ id + ", " + id + ", 1, " + id + ")");
				// `NUMBEROFCOLLI` is 2, the container count that the sticker checks at the end
				// expect for each note.
				st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DELIVERYDATE, ROUTE_ID, STOP_ID, ROUTECONTROL_ID, NUMBEROFCOLLI) values ("
						+ id + ", " + id + ", " + id + ", DATE '2026-12-17', " + id + ", " + id + ", " + id + ", 2)");
				st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) values (" + id + ", " + id + ", "
						+ id + ", 1, 30)");
				// the soil ticket the route status control generates for the stop (createSoilTickets), with its line
				st.execute("insert into SOILTICKET (SOILTICKET_ID, SOILTICKETNUMBER, CUSTOMER_ID, STOP_ID, ROUTECONTROL_ID, ROUTESTOPNUMBER, INVOICEDATE) values ("
						+ id + ", " + id + ", " + id + ", " + id + ", " + id + ", 1, DATE '2026-12-17')");
				st.execute("insert into SOILTICKETLINE (SOILTICKETLINE_ID, SOILTICKET_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, INVENTORY) values ("
						+ id + ", " + id + ", " + id + ", 1, 1, 120)");
			}
		}
		ArrayList routeControls = new ArrayList();
		// Looks up the first route's control for the shared driving date, converted to the long
		// form the billing manager takes. The soil ticket lookup below is given only this control.
		routeControls.add(proxy.getBillingMgr().getRouteControlForRouteAndDate(38511, obvatia.util.ABSUtil.fromDateToLong(java.sql.Date.valueOf("2026-12-17"))));

		// RouteStatusControlTable.doPrintRouteList: one row per route control
		String text = print(new ReportEngineNew("RouteList.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(38511))), "PARAM_LANGUAGECODE", "en",
				"PARAM_PRINT_ALL_DELNOTES", "false");
		// "\t38511" requires the number to follow a tab, that is, to stand in its own column.
		assertTrue(text.contains("Route 38511") && text.contains("Driver 38511") && text.contains("Zur Linde") && text.contains("\t38511"), text);
		assertFalse(text.contains("38512") || text.contains("Hotel Adler"), text);

		// GenerateRCInvoicesForm.doPrintSoilTickets: the soil tickets of the route controls
		ArrayList ids = proxy.getBillingMgr().getSoilTicketIDsForRouteControls(routeControls);
		// Exactly one ticket, the first route control's own; the second control was never passed
		// in.
		assertEquals(1, ids.size());
		// The list is untyped, so the ID is read through `Number` whatever boxed type it holds.
		ReportParam ticket = new ReportParam(((Number) ids.get(0)).longValue());
		text = print(new ReportEngineNew("SoilTicket.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(run(ticket)), "PARAM_LANGUAGECODE", "en");
		assertTrue(text.contains("Zur Linde") && text.contains("T38511") && text.contains("120"), text);
		assertFalse(text.contains("Hotel Adler") || text.contains("T38512"), text);

		// GeneratePutUpDocumentsForm: the route's put-up by delivery note number, per route
		text = print(new ReportEngineNew("Bulkputup.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(run(new ReportParam(38511))), "PARAM_PERDEPOT", "false",
				"PARAM_LANGUAGECODE", "en", "PARAM_PLANT", "Plant", "PARAM_WEIGHT_UNIT", "Kg");
		// 15 is the 30 delivered pieces times the product's theoretical weight of 0.5, printed
		// alongside the Kg unit passed in.
		assertTrue(text.contains("T38511\tTable cloth\t30") && text.contains("15"), text);
		assertFalse(text.contains("T38512"), text);

		// the put-up list per route stop by route control, with the packing department range of the screen
		long putUpRun = run(new ReportParam(38511));
		text = print(new ReportEngineNew("RouteStopPutUpList.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(putUpRun), "PARAM_LANGUAGECODE", "en",
				"PARAM_SPLIT_PACK_DEPT", "false", "PARAM_MIN_PACK_DEPT", "null", "PARAM_MAX_PACK_DEPT", "null");
		assertTrue(text.contains("Zur Linde") && text.contains("T38511\tTable cloth\t") && text.contains("\t30"), text);
		assertFalse(text.contains("T38512"), text);
		text = print(new ReportEngineNew("RouteStopPutUpListFinMeth.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(putUpRun), "PARAM_LANGUAGECODE", "en");
		assertTrue(text.contains("\tT38511\tTable cloth\t30"), text);
		assertFalse(text.contains("T38512"), text);

		text = print(new ReportEngineNew("SortingList.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(putUpRun), "PARAM_LANGUAGECODE", "en");
		assertTrue(text.contains("Zur Linde") && text.contains("T38511\tTable cloth\t"), text);
		assertFalse(text.contains("T38512"), text);
		// PrintPutUpDocForm: a sticker a copy of each delivery note, by note number
		ArrayList copies = new ArrayList();
		// Two params for the same note with copy numbers 1 and 2. The sticker report must print
		// one row per copy, checked as "38511\t1\t" and "38511\t2\t".
		copies.add(new ReportParam(38511, 1));
		copies.add(new ReportParam(38511, 2));
		// Both params go into one run, which is why `createReportParams` is called directly here
		// instead of through `run`.
		text = print(new ReportEngineNew("PackingNoteSticker.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(proxy.getApplicationAccessMgr().createReportParams(copies)));
		assertTrue(text.contains("38511\t1\t") && text.contains("38511\t2\t") && text.contains("Zur Linde"), text);
		assertFalse(text.contains("Hotel Adler"), text);

		// PrintDeliveryNoteReport.printContainerStickerReport: one row per container of the note
		ArrayList stickers = new ArrayList();
		stickers.add(new ReportParam(38511, 1));
		stickers.add(new ReportParam(38511, 2));
		text = print(new ReportEngineNew("ContainerSticker.rpt"), "PARAM_REPORT_RUN_ID", String.valueOf(proxy.getApplicationAccessMgr().createReportParams(stickers)),
				"PARAM_LANGUAGECODE", "en", "PARAM_PN_ID", "38511");
		// Each container row shows its number, the note's container total of 2 and the note
		// number. For example, "1\t2\t38511" is the first of the two containers.
		assertTrue(text.contains("1\t2\t38511") && text.contains("2\t2\t38511") && text.contains("Zur Linde"), text);
		assertFalse(text.contains("Hotel Adler"), text);
	}

	/** The accept giro slip of one invoice, as the server exports it with the invoice and as the client prints it. */
	@Test
	void theAcceptGiroShowsTheChosenInvoiceOnly() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Two invoices of the same document type, amount and month, each with its own debtor
			// and accept giro reference. Only the ID or the paying customer can set them apart.
			for (int id = 38521; id <= 38522; id++) {
				String name = id == 38521 ? "Brauhaus Ost" : "Cafe Sued";
				st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (" + id + ", " + id + ", '" + name + "', 1)");
				st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, DEBTOR_ID, INVOICEDATE, PAYTHISAMOUNT, ACCEPTGIROREFERENCE) values ("
						+ id + ", " + id + ", 1, " + id + ", DATE '2026-11-10', 99.5, 'AG" + id + "')");
			}
		}
		// SendReportsFromServer.exportInvoiceAppendix: "InvoiceAppendix" + the appendix type
		String text = print(new ReportEngineNew("InvoiceAppendix18.rpt"), "PARAM_INVOICEHEADER_ID", "38521", "PARAM_APPENDIXTYPE", "18", "PARAM_LANGUAGECODE", "en",
				"PARAM_FILTERONCUSTOMERLANGUAGE", "0", "PARAM_WEIGHTUNIT", "Kg", "PARAM_PLANT", "Plant");
		assertTrue(text.contains("AG38521") && text.contains("Brauhaus Ost") && text.contains("99.5"), text);
		assertFalse(text.contains("Cafe Sued"), text);
		// PrintAppendixesReports (appendix type 18) and PrintInvoiceReportNew.printAcceptGiro (a paying customer's invoices of a period)
		text = print(new ReportEngineNew("AppendixAcceptGiroPayBy.rpt"), "PARAM_INVOICEHEADERID", "38522", "PARAM_APPENDIXTYPE", "18", "PARAM_LANGUAGECODE", "en");
		assertTrue(text.contains("AG38522") && text.contains("Cafe Sued"), text);
		assertFalse(text.contains("Brauhaus Ost"), text);
		// The same report is selected by invoice date range and paying customer instead of by
		// invoice. The range covers both invoices, so only the paying customer 38521 keeps the
		// second invoice out.
		text = print(new ReportEngineNew("AppendixAcceptGiroPayBy.rpt"), "PARAM_FROM_INVOICEDATE", "2026-11-01", "PARAM_TO_INVOICEDATE", "2026-11-30",
				"PARAM_PAYBYCUSTOMER_ID", "38521");
		assertTrue(text.contains("AG38521") && text.contains("Brauhaus Ost"), text);
		assertFalse(text.contains("Cafe Sued"), text);
	}
}
