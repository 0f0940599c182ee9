/*
 * Tests billing screens as their users do, by calling the same manager methods against a running
 * server. visitedCustomer seeds, by SQL and manager calls, a customer served each Monday on its
 * own route: department, consumption point, product, standard delivery line, route stop and a
 * Monday route control. The soil count, container and put-up tests build on that fixture. Each
 * test passes its own id, which keys every seeded row. The other tests seed their own data: the
 * merchandise report test a route, depot and district of plant 1; the print test a directly
 * invoiced delivered note; the export test none.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.Product;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * Billing screens tried as their users do: the soil count entry per consumption point
 * (JSoilCountEntryPerConsPoint) on a day the customer is visited, its counts typed and saved, the route and depot
 * choices of the plant merchandise requirement report, containers picked up on a route control, put-up documents
 * generated for a route control, an invoice's print data, and the EDIFakt export, which the licence keeps off.
 */
class BillingScreensTest {

	/**
	 * The shared visit day: the route control's driving date and the date the soil count and route
	 * control lookups use.
	 */
	private static final Date MONDAY = Date.valueOf("2026-12-14");

	/**
	 * A customer visited on Mondays, with a consumption point that takes a soil-counted product: its stop on the
	 * route is added as the route stops screen adds it, the route control of a Monday as the route status control
	 * adds it (which makes the customer's visit, a stop of the control).
	 */
	private static long visitedCustomer(ProxyAppServer proxy, int id) throws Exception {
		// The customer, its addresses, currency, master account and debtor all share the given id,
		// as do the department, delivery point and distribution point below.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (" + id + ", 'Seestrasse', 3, '8002', 'Zurich')");
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (" + id + ", 'CHF', 'Franc', 2, 2, 1)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, DEBTOR_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, "
					+ "CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, INSCANBASEDFORECAST) values (" + id + ", " + id + ", " + id + ", "
					+ id + ", " + id + ", " + id + ", 'Hotel Adler', 1, " + id + ", 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 'N')");
			// the flags the customer screen writes (all off)
			st.execute("update CUSTOMER set PAYMENTMETHOD = 1, SPLITINVOICES = 0, TAXABLE = 'Y', PASSERBYCUSTOMER = 'N', WEEKLYMININVAMOUNT = 'N', CHARGELOSSCHARGE = 'N', "
					+ "OCCUPANCYFROMSTOCKCOUNT = 'N', SOILCOUNT = 'N', INTERNETORDERING = 'N', IMPORTOCCUPANCYHHT = 'N', CODEGARMENTSUNIQUELY = 'N', CORRECTSHORTAGES = 'N', "
					+ "CORRECTOVERDELIVERIES = 'N', ALLOWPREPCHARGEPERTEMPLATE = 'N', ALLOWNEGATIVESTOCKCOUNT = 'N', CHARGEWASHFIRSTISSUE = 'N', ALLOWAUTOMATICSALES = 'N', "
					+ "CHARGERESIDUALVALUE = 'N', USESBUNDLES = 'N', DIRECTINVDELIVERIES = 'N', DIRECTINVCLEANWEIGHTS = 'N', DIRECTINVSOILWEIGHTS = 'N', USECOVERPAGE = 'N', "
					+ "BULKPACKING = 'N', DEPOSITSTOCKALLOWED = 'N', SEASONAUTOFLAGALLOWED = 'N', SIGNATUREREQUIRED = 'N', OUTSCANCONFIRMWEARERCHNG = 'N', "
					+ "FLATRATEDTYPECHARGE = 'N', DIRECTINVSALESNOTES = 'N', DELIVERYNOTEWITHPRICES = 'N', AUTOLOADPACKING = 'N', CHARGEPRECHARGES = 'N', "
					+ "CHARGERESTOCKINGFEE = 'N', CHARGESTOCKCHARGE = 'N', ALTERNATESORTING = 'N', INHERITMAPRICELIST = 'N', RESTRICTONMAPRODUCTS = 'N', "
					+ "COMPLETNESSCHECKCONTAINER = 'N', COGALLOWEDONLYPLPC = 'N', BONUSAGREEMENT = 'N', USEWEARERGARMENTSBUDGET = 'N', ALLOWOTHERCONTRACTS = 'N', "
					+ "ALLOWOTHERPRICELISTS = 'N', PRINTTAXONAPPENDIX = 'N', SUPPRESSPRINTDELNOTE = 'N', SUPPRESSPRINTDELNOTEBATCH = 'N', SPLITINVOICESPERACTIVITY = 'N', "
					+ "CHARGESERVICECOSTS = 'N', MININVOICEPERSPLITGROUP = 'N' where CUSTOMER_ID = " + id);
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (" + id + ", 'LIN" + id + "')");
			// processed internally by the business unit of the session (the soil count screen's internal calculation)
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID) "
					+ "values (" + id + ", " + id + ", 1, 1, 1)");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (" + id + ", 'LIN" + id + "', " + id + ")");
			// Finishing method 1 is only inserted when missing, so tests and repeated runs can
			// share it without a key clash.
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) select 1, 'STD', 'Y' from DUAL where not exists (select 1 from FINISHINGMETHOD where FINISHINGMETHOD_ID = 1)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (" + id + ", 'S" + id + "', '150x250', 'N', 'N')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (" + id + ", " + id + ", 1, 'Housekeeping', 'Y')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (" + id + ", " + id + ", 'H1', 'Back entrance')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (" + id + ", " + id + ", " + id + ", 1, 'Linen room', 'Y', 0)");
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (" + id + ", " + id + ", " + id + ", 1)");
			// visited every Monday (day 1), driven by route 'North' of the plant
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, DEFAULTVALUE, FREQUENCY, OFFSETWEEK) values (" + id + ", 'W" + id + "', 'Y', 1, 0)");
			// Day 1 in the delivery scheme stands for Monday per the comment above. The route
			// drives on day 1 and packs on day 7.
			st.execute("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (" + id + ", 1, " + id + ", 'Y')");
			// The route number is id % 1000, so for example 22501 gives 501.
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE, "
					+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
					+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
					+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) "
					+ "values (" + id + ", " + (id % 1000) + ", 'North', 1, 1, 7, " + id + ", 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
		}
		Product product = new Product();
		product.setProductGroup(new obvatia.bl.product.ProductGroup(id));
		product.setCode("V" + id);
		product.setShortDescription("Bed sheet");
		product.setActive(true);
		product.setTypeOfMerchandise(1);
		// addProduct returns the new id, which is set back on the product so the inserts below can
		// use it.
		product.setID(proxy.getProductMgr().addProduct(product));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (" + product.getID() + ", " + id + ", 1)");
			// The product list row shares the id used for the consumption point's product row and
			// the standard delivery line.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "CHARGEWASHESONLYFORCOG, SOILCOUNTMETHOD, DATEACTIVE, DATEINACTIVE) values (" + id + ", " + id + ", " + product.getID() + ", " + id
					+ ", 1, 0, 1, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (" + id + ", " + id + ", " + product.getID() + ", " + id + ", 1)");
			st.execute("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, "
					+ "PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, DATEACTIVE, DATEINACTIVE) values (" + id + ", " + id + ", " + id + ", " + id + ", " + id
					+ ", " + id + ", " + id + ", DATE '2026-01-01', DATE '2099-12-31')");
		}
		Route route = (Route) proxy.getDeliveryMgr().genericLoad(id, Route.class);
		RouteStop stop = new RouteStop();
		stop.setRoute(route);
		stop.setReturnRoute(route);
		stop.setCustomer(new Customer(id));
		stop.setDeliveryPoint(new DeliveryPoint(id));
		stop.setStopNumber(1);
		stop.setActiveDate(Date.valueOf("2026-01-01"));
		stop.setInactiveDate(Date.valueOf("2099-12-31"));
		stop.setInstructionsStartDate(stop.getActiveDate());
		stop.setInstructionsEndDate(stop.getInactiveDate());
		stop.setDbFlag('I');
		ArrayList<RouteStop> stops = new ArrayList<RouteStop>();
		stops.add(stop);
		// The stop flagged 'I' is inserted by saving the route's stop list under the route id.
		proxy.getDeliveryMgr().updateAllRouteStops(id, stops);
		RouteControl rc = new RouteControl();
		rc.setRoute(route);
		rc.setDrivingDate(MONDAY);
		rc.setOriginalDrivingDate(MONDAY);
		ArrayList<RouteControl> add = new ArrayList<RouteControl>();
		add.add(rc);
		// Per the method comment, adding the route control also makes the customer's visit, which
		// the soil count test counts as a STOP row.
		proxy.getBillingMgr().addRouteControl(add);
		// Only the product id is returned; the other seeded rows can all be found by the id given.
		return product.getID();
	}

	@Test
	void soilCountsAreEnteredPerConsumptionPointOnAVisitDay() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long productID = visitedCustomer(proxy, 22501);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from STOP S, ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
						+ "and S.CUSTOMER_LINK_ID = 22501 and RC.ROUTE_ID = 22501")) {
			rs.next();
			assertEquals(1, rs.getInt(1), "the route control of the Monday holds the customer's visit");
		}

		// the screen's load (customer, consumption point and date chosen): one line for the product, no count yet
		long lDate = ABSUtil.fromDateToLong(MONDAY);
		// The customer and the consumption point are both the fixture id, and the date is MONDAY.
		// -999 in the keypad count means that nothing has been counted yet.
		SoilCount count = proxy.getBillingMgr().getSoilCountForInternalCalc(22501, 22501, lDate, true, null, true, false, -1);
		assertNotNull(count);
		assertEquals(1, count.getAllSoilLines().size());
		SoilCountLine line = (SoilCountLine) count.getAllSoilLines().get(0);
		assertEquals(productID, line.getProduct().getID());
		assertEquals("V22501", line.getProduct().getCode());
		assertEquals("S22501", line.getSizeDefinition().getCode());
		assertEquals(-999, line.getCountKeyPad());

		// counts typed in the count column add up on the server; the abused column keeps its own total
		assertEquals(12, proxy.getBillingMgr().updateSoilCountLine(line.getID(), 3, 12).getCountKeyPad());
		assertEquals(15, proxy.getBillingMgr().updateSoilCountLine(line.getID(), 3, 3).getCountKeyPad());
		SoilCountLine abused = proxy.getBillingMgr().updateSoilCountLine(line.getID(), 4, 2);
		assertEquals(15, abused.getCountKeyPad());
		assertEquals(2, abused.getCountAbused());

		// loaded again (another date and back): the same count and line, with the counts kept
		SoilCount again = proxy.getBillingMgr().getSoilCountForInternalCalc(22501, 22501, lDate, true, null, true, false, -1);
		// The same id on reload shows that loading again finds the existing count rather than
		// creating a second one.
		assertEquals(count.getID(), again.getID());
		assertEquals(1, again.getAllSoilLines().size());
		assertEquals(15, ((SoilCountLine) again.getAllSoilLines().get(0)).getCountKeyPad());

		// a count typed in the grid and saved (SoilTicketLinesTable.actionSave): added to the counter, the cell cleared
		SoilCount shown = (SoilCount) proxy.getBillingMgr().getSoilCount(count.getID(), false, true, false, -1);
		SoilCountLine typed = (SoilCountLine) shown.getAllSoilLines().get(0);
		// Worked: 5 typed and saved add to the counter, 15 + 5 = 20, and the typed cell reads -999
		// again.
		typed.setCounted(5);
		typed.setDbFlag('U');
		proxy.getBillingMgr().processCompleteSoilCount(shown, false, true, -1, null);
		SoilCountLine saved = (SoilCountLine) ((SoilCount) proxy.getBillingMgr().getSoilCount(count.getID(), false, true, false, -1)).getAllSoilLines().get(0);
		assertEquals(20, saved.getCountKeyPad());
		assertEquals(-999, saved.getCounted());

		// a product of the customer's list that the point's standard delivery lacks, added in the product window
		// (SoilCountProductPerConsPointDialog) and saved with the count: shown again when the count is loaded again
		Product other = new Product();
		other.setProductGroup(new obvatia.bl.product.ProductGroup(22501));
		other.setCode("W22501");
		other.setShortDescription("Towel");
		other.setActive(true);
		other.setTypeOfMerchandise(1);
		other.setID(proxy.getProductMgr().addProduct(other));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Gives the second product the same size as the first line, whose size definition the
			// added line reuses.
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (" + other.getID() + ", 22501, 1)");
		}
		SoilCountLine added = new SoilCountLine();
		added.setProduct(other);
		added.setSizeDefinition(line.getSizeDefinition());
		added.setFinishingMethod(line.getFinishingMethod());
		added.setCounted(4);
		// The keypad count starts at -999, nothing counted, as for a loaded line.
		added.setCountKeyPad(-999);
		added.setDbFlag('I');
		shown.getAllSoilLines().add(added);
		proxy.getBillingMgr().processCompleteSoilCount(shown, false, true, -1, null);
		// Two lines are expected: the standard line and the added product.
		assertEquals(2, proxy.getBillingMgr().getSoilCountForInternalCalc(22501, 22501, lDate, true, null, true, false, -1).getAllSoilLines().size());
	}

	@Test
	void containersPickedUpAreKeptForTheCustomersOfARouteControl() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		visitedCustomer(proxy, 22701);
		// The route control that visitedCustomer added is found by route id and the Monday date.
		RouteControl rc = (RouteControl) proxy.getBillingMgr().getRouteControlForRouteAndDate(22701, ABSUtil.fromDateToLong(MONDAY));
		assertNotNull(rc);

		// the containers dialog of the route control (RouteControlContainersPickedUpDialog) offers the customers of its stops
		Customer customer = null;
		for (Customer c : proxy.getDeliveryMgr().findAllCustomersForRouteControl(rc))
			if (c.getID() == 22701)
				customer = c;
		assertNotNull(customer);

		// a row added in its detail (JRouteControlContainersPickedUp): the stop of the customer, a consumption point, a container type
		obvatia.bl.delivery.PickedUpContainers row = new obvatia.bl.delivery.PickedUpContainers();
		row.setStop(proxy.getDeliveryMgr().getFirstStopForCustomerInRouteControl(rc, customer));
		assertNotNull(row.getStop());
		row.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(22701));
		row.setContainerType(new obvatia.bl.delivery.ContainerType(1));
		row.setPickedUpQuantity(3);
		// genericCreate returns the new row's id, which is set on the row so it can be loaded and
		// deleted by that id.
		row.setID(proxy.getDeliveryMgr().genericCreate(row));
		assertEquals(1, proxy.getDeliveryMgr().findPickedUpContainersForRouteControl(rc).size());

		// changed, then removed
		row = (obvatia.bl.delivery.PickedUpContainers) proxy.getDeliveryMgr().genericLoad(row.getID(), obvatia.bl.delivery.PickedUpContainers.class);
		row.setPickedUpQuantity(4);
		proxy.getDeliveryMgr().genericUpdate(row);
		// The reload after the update shows the new quantity, 4.
		assertEquals(4, proxy.getDeliveryMgr().findPickedUpContainersForRouteControl(rc).get(0).getPickedUpQuantity());
		proxy.getDeliveryMgr().genericDelete(row.getID(), obvatia.bl.delivery.PickedUpContainers.class);
		assertEquals(0, proxy.getDeliveryMgr().findPickedUpContainersForRouteControl(rc).size());
	}

	@Test
	void putUpDocumentsAreGeneratedForARouteControl() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long productID = visitedCustomer(proxy, 22801);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// delivered on Mondays, 20 a Monday at the consumption point, packed by the plant department PD01
			st.execute("update CUSTOMER set ALLOCATIONMETHOD = 0, STANDARDQTYDEFINITION = 1 where CUSTOMER_ID = 22801");
			st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE) values (22801, 1, 'D', '1')");
			st.execute("update PRODUCT set PLANTDEPARTMENT_ID = 1 where PRODUCT_ID = " + productID);
			st.execute("update STANDARDDELIVERY set CLEANRETURN = 'N', DELIVERSTERILE = 'N', GENERATEZEROLINES = 'N', CORRECTSHORTAGES = 'N', "
					+ "CORRECTOVERDELIVERIES = 'N', LINENREDUCTION = '0', RECALCULATEMINSTOCKQTY = '0', RECALCULATESTDDELIVERYQTY = '0', "
					+ "ALLOWRECALCPLANNEDDATA = '0' where STANDARDDELIVERY_ID = 22801");
			st.execute("update STANDARDDELIVERYLINE set AVERAGEBASEDSTANDARD = 'N', RENEWAL = 'N', RECALCULATEMINSTOCKQTY = 'N', "
					+ "RECALCULATESTDDELIVERYQTY = 'N' where STANDARDDELIVERYLINE_ID = 22801");
			st.execute("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT, PREVIOUSAMOUNT) values (22801, 1, 20, 0)");
		}
		long lDate = ABSUtil.fromDateToLong(MONDAY);
		RouteControl rc = (RouteControl) proxy.getBillingMgr().getRouteControlForRouteAndDate(22801, lDate);
		ArrayList<RouteControl> routes = new ArrayList<RouteControl>();
		// The route control is loaded in full by its id and passed in a list, as the dialog passes
		// the controls chosen.
		routes.add((RouteControl) proxy.getBillingMgr().genericLoad(rc.getID(), RouteControl.class));

		// the dialog's OK for the route control chosen on the route status control (GeneratePutUpDocumentsForm.doGenerate)
		proxy.getDeliveryMgr().generatePackingNotes(null, 1, 1, lDate, routes, "PD01", "PD01", lDate,
				ABSUtil.fromTimeToLong(java.sql.Time.valueOf("06:00:00")), false, "RouteStatusControl", 0, false);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select PNL.PRODUCT_ID, PNL.STANDARDAMOUNT from PACKINGNOTE PN, PACKINGNOTELINE PNL "
						+ "where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.ROUTECONTROL_ID = " + rc.getID())) {
			assertTrue(rs.next(), "a packing note of the route control with its line");
			assertEquals(productID, rs.getLong(1));
			// One line only: the product with the standard amount of 20.
			assertEquals(20, rs.getInt(2));
			assertFalse(rs.next());
		}
	}

	@Test
	void theMerchandiseReportOffersTheRoutesAndDepotsOfItsDay() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMPLOYEEFUNCTION) values (22601, 1, 22601, 'Dirk Driver', 1)");
			st.execute("insert into DISTRICT (DISTRICT_ID, CODE, DESCRIPTION) values (22601, 'S', 'South')");
			st.execute("insert into DISTRICTPLANT (DISTRICTPLANT_ID, PLANT_ID, DISTRICT_ID, EMPLOYEE_ID) values (22601, 1, 22601, 22601)");
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (22601, 'W22601', 1, 0)");
			st.execute("insert into DEPOT (DEPOT_ID, CODE, DESCRIPTION, PLANT_ID) values (22601, 'D22601', 'South depot', 1)");
			// Route 601 drives on day 3 and packs on day 2, and is tied to the new depot and
			// district.
			st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, ACTIVE, DRIVINGDAY_ID, PACKINGDAY_ID, DISTRICT_ID, DELIVERYSCHEME_ID, DEPOT_ID, "
					+ "SPAREROUTE, PRINTSOILTICKET, PUTUPREPORTPERROUTE, PUTUPREPORTPERDEPOT, COMMISSIONPAYABLEDRIVER, SPLITPERPACKINGDEPT, PRINTPICKLISTRSC, "
					+ "PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS, CODEONLABEL, PUTUPREPORTPERCUSTOMER, "
					+ "PUTUPREPORTROUTESTOP, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM) "
					+ "values (22601, 1, 601, 'South', 'Y', 3, 2, 22601, 22601, 22601, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 0, 0, 0, 0, 0)");
		}
		// the route typed in the route search field (JABSRouteSearchField): an active route of the current plant
		obvatia.swing.ABSSettings.getInstance();
		// The search field looks up active routes of the current plant, so business unit 1 is set
		// as current before it is used.
		obvatia.swing.ABSSettings.setCurrentBusinessUnit(
				(obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		// "601" is the route number typed, and the route found is expected to be the one inserted.
		Route typed = (Route) new obvatia.forms.delivery.JABSRouteSearchField().getPersistentObjectForCode("601");
		assertNotNull(typed);
		assertEquals(22601, typed.getID());

		// the depot boxes (DepotComboBox): the depots of the plant's routes driven, or packed, on the day of the date chosen
		Day wednesday = new Day(3);
		Day tuesday = new Day(2);
		obvatia.forms.plant.DepotComboBox depots = obvatia.forms.plant.DepotComboBox.createComboBox();
		// Worked: with false, the day given is matched against the driving day. Wednesday, day 3,
		// finds the depot.
		depots.refresh(wednesday, false);
		assertTrue(depotCodes(depots).contains("D22601"));
		// With true, the day is matched against the packing day: Tuesday, day 2, finds the depot
		// and Wednesday does not.
		depots.refresh(tuesday, true);
		assertTrue(depotCodes(depots).contains("D22601"));
		depots.refresh(wednesday, true);
		assertFalse(depotCodes(depots).contains("D22601"));
	}

	/**
	 * Lists the codes of the box's items in order. Each item is cast to Depot, so an item of any
	 * other type throws.
	 */
	private static ArrayList<String> depotCodes(obvatia.forms.plant.DepotComboBox box) {
		ArrayList<String> codes = new ArrayList<String>();
		for (int i = 0; i < box.getItemCount(); i++)
			codes.add(((obvatia.bl.plant.Depot) box.getItemAt(i)).getCode());
		return codes;
	}

	@Test
	void anInvoiceIsPrintedWithItsCustomersCopiesAndLanguage() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, 22901, Date.valueOf("2026-12-10"));
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new obvatia.bl.plant.BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(MONDAY), "GenerateInvoicesDeliveryNotes", 0, -1L));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The copies are changed after invoicing. The expected 2 shows that the print data
			// reads the customer's current row.
			st.execute("update CUSTOMER set INVOICECOPIES = 2 where CUSTOMER_ID = 22901");
		}
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		// Selects the headers of the customer 22901 and takes the first; this test makes only one
		// invoice for that customer.
		sc.addConditionWithDeletePrevious("customer", 1, Long.valueOf(22901), 9);
		InvoiceHeader invoice = (InvoiceHeader) proxy.getBillingMgr().getAllInvoiceHeaders(sc, true).get(0);

		// what PrintInvoiceReportNew reads for the invoice's print: the copies and the language of its customer
		Customer printed = (Customer) proxy.getBillingMgr().getCustomerInfoForPrint(invoice);
		assertEquals(22901, printed.getID());
		assertEquals(2, printed.getInvoiceCopies());
		assertEquals("EN", printed.getLanguage().getCode());
		// The customer is expected to have no consolidated invoicing in its billing info.
		assertFalse(printed.getCustomerBillingInfo().isConsolidatedInvoice());
	}

	@Test
	void theEdiFaktExportStaysOffWithoutItsLicensedModules() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// EdiFaktExportForm.actionOk refuses ("Cannot export") unless one of these modules is licensed
		for (String module : new String[] { "EDIFAKTLGR", "EDIFAKTVOLVO", "EDIFAKTSTD", "EDIFAKT" })
			assertFalse(proxy.hasModule("P01", module), module);
	}
}
