/*
 * Builds a customer through the customer manager and the rest of its data by plain SQL: delivery
 * point, department, distribution point, two products, link rows, standard deliveries, product
 * list entries, two scanned unique items and a count. generate passes the dialog's arguments to
 * generateDeliveryNotesFromDeliveryScans. The first call runs before any route exists and must
 * throw; route data and a correction ticket are then added, and the second call must return
 * exactly one finalized note. SQL reads check that note's delivery point, date, stop, quantities,
 * number and linked scans. A manual note and a further count then show a third call adding the
 * counts to an open note.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * Delivery notes generated from scans and counts for a route date, as the generation dialog
 * (GenerationDeliveryNotes_ScansAndCountsForm) asks the server: the garments scanned out for a customer's
 * distribution point, with those counted out for it, become one delivery note of its delivery point, at the customer's stop of the route driven that
 * day; without such a stop the generation stops with the code's own message. The finalized note gets its number from the
 * business unit's note sequence and its scans are linked to it. Counts go to no correction ticket; counted later, they
 * are added to the lines of the day's note still open.
 */
class DeliveryNoteGenerationTest {

	@Test
	void scansOfACustomerBecomeItsDeliveryNoteForTheRouteDate() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// the customer as the customer screen adds it
		Customer customer = new Customer();
		customer.setNumber(15501);
		customer.setName("Care Home Linde");
		customer.setSearchName("CARE HOME LINDE");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1));
		customer.setCurrency(new Currency(1000));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		// addCustomer returns the new customer's ID c, which every insert below uses for the
		// customer and which also becomes the customer link ID.
		long c = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// One fixed ID, 15501, is used for delivery point, department, distribution point,
			// tunic, size and their link rows, so each foreign key below points back at the single
			// row made here.
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (15501, " + c + ", 'L1', 'Laundry room')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (15501, " + c + ", 1, 'Care')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (15501, 15501, 15501, 1, 'Care', 'Y', 0)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID) "
					+ "values (15501, 'TUN1', 'Tunic', 'Y', (select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = 'FLAT'))");
			// Inserted from DUAL only when no link row with ID c exists yet, so an existing row
			// causes no duplicate key and the link ID always equals c.
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) select " + c + ", " + c + ", 15501, 'Care Home Linde' from DUAL "
					+ "where not exists (select 1 from CUSTOMER_LINK where CUSTOMER_LINK_ID = " + c + ")");
			st.execute("insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) "
					+ "values (15501, 15501, " + c + ", 1, 'Care')");
			st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
					+ "values (15501, 15501, 15501, 1, 'Care')");
			st.execute("insert into DELIVERYPOINT_LINK (DELIVERYPOINT_LINK_ID, DELIVERYPOINT_ID, CODE) values (15501, 15501, 'L1')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (15501, 'TUN1', 15501)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (15501, 'M', 'Medium', 'N', 'N')");
			st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (15501, 'M', 15501)");
			// the distribution point's standard delivery
			for (int seq = 0; seq <= 1; seq++) {
				st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, SEQUENCENUMBER, CLEANRETURN, "
						+ "CORRECTOVERDELIVERIES, CORRECTSHORTAGES, DELIVERSTERILE, GENERATEZEROLINES, TRANSPORTARTICLE_ID) values (1550" + (seq + 1) + ", 15501, 15501, "
						+ seq + ", 'N', 'N', 'N', 'N', 'N', (select TRANSPORTARTICLE_ID from TRANSPORTARTICLE where CODE = 'CONT'))");
			}
			// the tunic is on the customer's product list
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (15501, " + c + ", 15501, 15501, 1, DATE '2026-01-01', DATE '2099-12-31')");
			// two tunics scanned out for the route date (their scan times with milliseconds, as the out scan stores them)
			for (int i = 1; i <= 2; i++) {
				// For i = 1 and 2 the items get IDs 15601 and 15602; each needs its item, fixed
				// info, link and non-pool rows before its scan refers to it.
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
						+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) values (1560" + i + ", '0001560" + i
						+ "', 1, 1, 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), (select min(STAY_ID) from STAY where STAYTYPE = 1 and STAYNR = 30), "
						+ "15501, 15501, 1, 3, 0, 0, 'N', 'N')");
				st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
						+ "values (1560" + i + ", DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
				st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (1560" + i + ", 1560" + i + ")");
				st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (1560" + i + ", 'N', 'N')");
				// The scan refers to link rows (item, customer, delivery point, distribution
				// point, product, size), which is why those were inserted above; its planned
				// delivery date is the route date, and it has no note yet, which the scan count
				// after generation checks.
				st.execute("insert into DELIVERYSCAN (BUSINESSUNIT_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
						+ "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, PLANTDEPARTMENT_ID, SCANTIMESTAMP, PLANNEDDELIVERYDATE, CHARGEWASHING, FROMSTOCK, OUTSCANNODELIVERY) values (1, 1560" + i + ", " + c + ", 15501, "
						+ "15501, 15501, 15501, 1, (select min(PLANTDEPARTMENT_ID) from PLANTDEPARTMENT where PLANT_ID = 1), TIMESTAMP '2026-12-14 10:0" + i + ":00.6" + i + "', DATE '2026-12-15', 'Y', 'N', 0)");
			}
			// and five towels counted out (the completeness check's count, F9)
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID) select 15502, 'TOW1', 'Towel', 'Y', PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = 15501");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "select 15502, CUSTOMER_ID, 15502, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 15501");
			// A count of 5 towels for the distribution point on the route date; it must end up as
			// the towel line of the generated note.
			st.execute("insert into CLEANCOUNTDELIVERY (CLEANCOUNTDELIVERY_ID, DELIVERYDATE, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "QUANTITY, QUANTITYCOG) values (15501, DATE '2026-12-15', 15501, 15502, 15501, 1, 5, 0)");
		}

		// The only narrowing selection: one CustomerLink with c, so the generation handles this
		// customer alone.
		ArrayList customers = new ArrayList();
		customers.add(new CustomerLink(c));
		Date routeDate = Date.valueOf("2026-12-15");
		// a delivery note needs the customer's stop on a route driven that day
		ServerArchipelException noStop = assertThrows(ServerArchipelException.class, () -> generate(proxy, customers, routeDate));
		assertTrue(noStop.getMessage().contains("has no visit days"), noStop.getMessage());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (15501, 'W15501', 1, 0)");
			// the customer's activity of the tunics, processed by the business unit (the counts are those of its activities)
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID) select ACTIVITY_ID, " + c + ", 1, 1, 1 from PRODUCTGROUP where CODE = 'FLAT'");
			// The route's driving day is the DAY row whose DAYNUMBER equals
			// ABSUtil.getABSDayOfWeek of the route date, so the route drives on that date's
			// weekday; min takes one row if several match.
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE, "
					+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
					+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
					+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) values (15501, 55, 'East', 1, "
					+ "(select min(DAY_ID) from DAY where DAYNUMBER = " + ABSUtil.getABSDayOfWeek(routeDate) + "), 1, 15501, 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, "
					+ "'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
			// The stop links customer c and delivery point 15501 to route 15501 as stop 3, the
			// number the generated note must carry.
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (15501, 15501, 15501, " + c + ", 15501, 3, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
		}
		// a correction ticket of the distribution point for that day (the correction ticket screen's): no note the counts go to
		obvatia.bl.customer.DistributionPoint dp = (obvatia.bl.customer.DistributionPoint) proxy.getCustomerMgr().genericLoad(15501, obvatia.bl.customer.DistributionPoint.class);
		dp.setDepartment(new obvatia.bl.customer.Department(15501));
		dp.getDepartment().setCustomer(new Customer(c));
		PackingNote ticket = new PackingNote();
		ticket.setDeliveryDate(routeDate);
		ticket.setDistributionPoint(dp);
		ticket.setAllPackingNoteLines(new ArrayList());
		long ticketID = proxy.getDeliveryMgr().addCorrectionPackingNote(ticket, false);
		// The second call returns a list in which String entries are the messages; none may be
		// present, and the list is printed if one is.
		ArrayList errors = generate(proxy, customers, routeDate);
		assertTrue(errors.stream().noneMatch(e -> e instanceof String), String.valueOf(errors));
		// the finalized note comes back for printing
		assertEquals(1, errors.size());
		long noteID = ((PackingNote) errors.get(0)).getID();

		// Tunic lines summed per note: one group is expected, with delivery point 15501, the route
		// date, stop 3 and 2 garments, one per scan.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select pn.PACKINGNOTE_ID, pn.DELIVERYPOINT_ID, pn.DELIVERYDATE, pn.STOPNUMBER, sum(l.DELIVEREDAMOUNT) "
						+ "from PACKINGNOTE pn join PACKINGNOTELINE l on l.PACKINGNOTE_ID = pn.PACKINGNOTE_ID where l.PRODUCT_ID = 15501 "
						+ "group by pn.PACKINGNOTE_ID, pn.DELIVERYPOINT_ID, pn.DELIVERYDATE, pn.STOPNUMBER")) {
			assertTrue(rs.next(), "the scans make a delivery note");
			assertEquals(noteID, rs.getLong(1));
			assertEquals(15501, rs.getLong(2));
			assertEquals(routeDate, rs.getDate(3));
			assertEquals(3, rs.getLong(4));
			assertEquals(2, rs.getLong(5));
			assertFalse(rs.next(), "one delivery note");
		}
		// The number in the table must be positive and equal to the returned note's number, and
		// both scans must now carry the note's ID.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select NOTENUMBER, (select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = " + noteID + ") from PACKINGNOTE where PACKINGNOTE_ID = " + noteID)) {
			assertTrue(rs.next());
			assertTrue(rs.getLong(1) > 0, "the note gets its number from the business unit's sequence");
			assertEquals(((PackingNote) errors.get(0)).getNoteNumber(), rs.getLong(1));
			assertEquals(2, rs.getLong(2), "the scans are linked to the delivered note");
		}
		// The 5 counted towels form one line of the same note that holds the tunics.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select DELIVEREDAMOUNT from PACKINGNOTELINE where PRODUCT_ID = 15502 and PACKINGNOTE_ID = " + noteID)) {
			assertTrue(rs.next());
			assertEquals(5, rs.getLong(1), "the towels counted, on the same note");
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The ticket was open for the same distribution point and day, yet holds 0 lines after
			// the generation.
			try (ResultSet rs = st.executeQuery("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = " + ticketID)) {
				rs.next();
				assertEquals(0, rs.getLong(1), "the correction ticket takes no counted line");
			}
			// three towels more counted for the day
			st.execute("insert into CLEANCOUNTDELIVERY (CLEANCOUNTDELIVERY_ID, DELIVERYDATE, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "QUANTITY, QUANTITYCOG) values (15502, DATE '2026-12-15', 15501, 15502, 15501, 1, 3, 0)");
		}
		// a new note of the day made on the delivery note screen with two towels: the towels counted are added to them
		PackingNote manual = new PackingNote();
		// A note of the route date, status PN 20, with a towel line of 2, made after the further
		// count of 3.
		manual.setCustomer(new Customer(c));
		manual.setDeliveryPoint(new obvatia.bl.customer.DeliveryPoint(15501));
		manual.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(15501));
		manual.setDeliveryDate(routeDate);
		manual.setProcessBU(new BusinessUnit(1, "BU01"));
		manual.setInvoiceBU(new BusinessUnit(1, "BU01"));
		manual.setStatus(proxy.getDeliveryMgr().getStatus("PN", "20"));
		manual.setID(proxy.getDeliveryMgr().addPackingNote(manual));
		PackingNoteLine towels = new PackingNoteLine();
		towels.setPackingNote(manual);
		towels.setProduct(new obvatia.bl.product.Product(15502));
		towels.setSizeDefinition(new obvatia.bl.product.SizeDefinition(15501));
		towels.setFinishingMethod(new obvatia.bl.product.FinishingMethod(1));
		towels.setDeliveredAmount(2);
		proxy.getDeliveryMgr().addPackingNoteLine(towels);
		// Third call, result not used; the count of 3 goes to the open manual note, giving 2 + 3 =
		// 5, while the first count stays on the generated note.
		generate(proxy, customers, routeDate);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select DELIVEREDAMOUNT from PACKINGNOTELINE where PRODUCT_ID = 15502 and PACKINGNOTE_ID = " + manual.getID())) {
			assertTrue(rs.next());
			assertEquals(5, rs.getLong(1), "the towels counted are added to the note's towels");
		}
	}

	/** The call of the generation dialog's thread (MyThread): all route controls, departments and distribution points, with the counts. */
	private static ArrayList generate(ProxyAppServer proxy, ArrayList customers, Date deliveryDate) throws Exception {
		// Each selection list holds a single link with ID -1; only the customer list comes from
		// the caller.
		ArrayList routeControls = new ArrayList();
		routeControls.add(new RouteControl(-1));
		ArrayList departments = new ArrayList();
		departments.add(new DepartmentLink(-1));
		ArrayList distributionPoints = new ArrayList();
		distributionPoints.add(new DistributionPointLink(-1));
		// The date is passed as a long through ABSUtil.fromDateToLong; the returned list is what
		// the test reads for finalized notes and messages.
		return proxy.getDeliveryMgr().generateDeliveryNotesFromDeliveryScans(new CallbackObject("generation"), -1, routeControls, customers,
				departments, distributionPoints, ABSUtil.fromDateToLong(deliveryDate), -1, null, new obvatia.bl.scan.BatchJobContent(-1), false, false,
				"ComplenenessCheckScansAndCounts", 1, true);
	}
}
