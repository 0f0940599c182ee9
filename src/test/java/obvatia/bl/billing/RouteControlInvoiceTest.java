/*
 * Builds one route control with a single stop for a customer whose delivered note comes from
 * DeliveryNoteInvoiceTest, then drives the billing manager through the client's proxy and checks
 * the result in the tables and in objects read back. Both tests start with routeControl, which
 * mixes direct SQL for master data with proxy calls for the route control itself. It returns the
 * route control's id, and every later call is keyed on that id. The soil ticket test goes on
 * through SoilCountEntryForm and then completeSoilTicket, so its steps work only in the order
 * written.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.delivery.Route;
import obvatia.callback.CallbackObject;
import obvatia.forms.billing.SoilCountEntryForm;
import obvatia.forms.billing.SoilTicketLinesTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/** The route status control's delivery documents (GenerateRCInvoicesForm's OK): the invoices of a route control's stops. */
class RouteControlInvoiceTest {

	/**
	 * A customer invoiced directly (invoice frequency number 0) with a delivered note of 40 napkins on
	 * Monday 14 December, the stop of route 800's route control of that day put up: the form's OK
	 * (client's proxy) invoices the note on the route control (40 x 0.35) and marks its invoicing done.
	 */
	@Test
	void theRouteControlsDeliveredNotesAreInvoicedFromTheClient() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 80001;
		Date monday = Date.valueOf("2026-12-14");
		// routeControl does all the setup; id 80001 also gives the route number 800 through id /
		// 100.
		long rcID = routeControl(proxy, id, monday);
		ArrayList routeControls = new ArrayList();
		routeControls.add(new RouteControl(rcID));
		// The route control is passed as a RouteControl holding only its id, and the run must
		// return true before the invoice tables are read.
		assertTrue(proxy.getBillingMgr().generateRCInvoices(new CallbackObject("rc-" + id), 1, routeControls, true, false, false, false, "RouteStatusControl"));

		// Each line is joined to its header through INVOICEHEADER_ID, and only lines with a
		// nonzero amount are kept, so exactly one priced line is expected.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select h.INVOICEDATE, l.INVOICELINETYPE_ID, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.ROUTECONTROL_ID = " + rcID + " and l.AMOUNT <> 0")) {
			assertTrue(rs.next());
			assertEquals(monday, rs.getDate(1));
			assertEquals(2, rs.getInt(2));
			// 40 napkins at 0.35 give 14.0; the 0.001 tolerance allows for floating-point
			// rounding.
			assertEquals(14.0, rs.getDouble(3), 0.001);
			assertFalse(rs.next());
		}
		ArrayList ids = new ArrayList();
		ids.add(Long.valueOf(rcID));
		// The route control is read again, so the status checked is the stored one: 1 when it was
		// added, 3 after the run.
		assertEquals(3, ((RouteControl) proxy.getBillingMgr().getRouteControls(ids).get(0)).getInvoicesGenStatus());
	}

	/**
	 * The customer of a delivered note of 40 napkins on Monday, invoiced directly, visited on Monday by route id / 100's
	 * route control of that day (put up): its id.
	 */
	static long routeControl(ProxyAppServer proxy, int id, Date monday) throws Exception {
		// Creates the customer and its delivered note under id, which every row inserted below
		// reuses as its key, so the route, employee, district and stop point at each other without
		// lookups.
		DeliveryNoteInvoiceTest.deliveredNote(proxy, id, monday);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the direct invoice frequency (number 0; the run takes the first there is)
			st.execute("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, WEEKLY, MONTHLY, PRICEFREQUENCYNUMBER) select " + (id + 1)
					+ ", 0, 'N', 'N', 0 from DUAL where not exists (select 1 from INVOICEFREQUENCY where INVOICEFREQUENCYNUMBER = 0)");
			// Taking min(INVOICEFREQUENCY_ID) among number 0 gives the customer the same frequency
			// whether the insert above ran or was skipped because a frequency with that number
			// already existed.
			st.execute("update CUSTOMER set INVOICEFREQUENCY_ID = (select min(INVOICEFREQUENCY_ID) from INVOICEFREQUENCY where INVOICEFREQUENCYNUMBER = 0) where CUSTOMER_ID = " + id);
			// the customer screen's delivery day of linen: Monday
			st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE) values (" + id + ", 1, 'D', 1)");
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMPLOYEEFUNCTION) values (" + id + ", 1, " + id + ", 'Rita Route', 1)");
			st.execute("insert into DISTRICT (DISTRICT_ID, CODE, DESCRIPTION) values (" + id + ", 'N', 'North')");
			st.execute("insert into DISTRICTPLANT (DISTRICTPLANT_ID, PLANT_ID, DISTRICT_ID, EMPLOYEE_ID) values (" + id + ", 1, " + id + ", " + id + ")");
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, DEFAULTVALUE, FREQUENCY, OFFSETWEEK) values (" + id + ", 'W8', 'N', 1, 0)");
			// ROUTENUMBER is id / 100 in integer division, so 80001 gives route 800 and 80101
			// gives route 801; DRIVINGDAY_ID 1 matches the customer's delivery day inserted above.
			st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, ACTIVE, DRIVINGDAY_ID, DISTRICT_ID, DRIVER_ID, DELIVERYSCHEME_ID, "
					+ "SPAREROUTE, PRINTSOILTICKET, PUTUPREPORTPERROUTE, PUTUPREPORTPERDEPOT, COMMISSIONPAYABLEDRIVER, SPLITPERPACKINGDEPT, PRINTPICKLISTRSC, "
					+ "PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS, CODEONLABEL, PUTUPREPORTPERCUSTOMER, "
					+ "PUTUPREPORTROUTESTOP, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM) "
					+ "values (" + id + ", 1, " + id / 100 + ", 'North', 'Y', 1, " + id + ", " + id + ", " + id + ", 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 0, 0, 0, 0, 0)");
		}
		// the route control of Monday (the route status control's add dialog), put up, with the customer's stop
		SelectionCriteria active = new SelectionCriteria();
		// The loop below keeps the active route whose id matches; if none does, the route control
		// is added with no route set.
		active.addCondition("ACTIVE", 1, "Y", 9);
		RouteControl rc = new RouteControl();
		for (Object o : proxy.getDeliveryMgr().genericGetAll(active, Route.class))
			if (((Route) o).getID() == id)
				rc.setRoute((Route) o);
		rc.setDrivingDate(monday);
		rc.setOriginalDrivingDate(monday);
		rc.setPackingstatus(1);
		rc.setSettlementstatus(1);
		rc.setSoilcountstatus(1);
		// All four statuses start at 1; the invoice test expects the invoicing status to reach 3,
		// and the soil test expects the soil count status to reach 2 and then 3.
		rc.setInvoicesGenStatus(1);
		ArrayList<RouteControl> add = new ArrayList<RouteControl>();
		add.add(rc);
		proxy.getBillingMgr().addRouteControl(add);
		// No id from addRouteControl is used, so the new row is found again by route id and by the
		// driving date converted with ABSUtil.fromDateToLong.
		long rcID = proxy.getBillingMgr().getRouteControlForRouteAndDate(id, ABSUtil.fromDateToLong(monday)).getID();
		try (Connection con = RunningServer.database(); PreparedStatement st = con.prepareStatement(
				"insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTE_ID, CUSTOMER_LINK_ID, STOPNUMBER, DELIVERYPOINT_ID, DRIVINGDATE, STATUS) values (?, ?, ?, ?, 1, ?, ?, 0)")) {
			// The packing status and the stop are both written after the add, because both need
			// rcID, which exists only once the route control is stored.
			con.createStatement().execute("update ROUTECONTROL set PACKINGSTATUS = 4 where ROUTECONTROL_ID = " + rcID);
			// Parameters 1 to 5 all take id: the stop's own key, its route, and the customer link
			// and delivery point keyed like the customer; stop number 1 and status 0 are fixed in
			// the SQL.
			st.setLong(1, id);
			st.setLong(2, rcID);
			st.setLong(3, id);
			st.setLong(4, id);
			st.setLong(5, id);
			st.setDate(6, monday);
			st.execute();
		}
		return rcID;
	}

	/**
	 * The delivery documents with soil tickets: a ticket (numbered from the business unit's sequence) for the route
	 * control's invoice, with a line of the customer's soil counted product; a count saved in the route's soil count
	 * entry (SoilCountEntryForm) is read again and puts the route control's soil count in progress (2), and Mark
	 * completed processes the ticket and completes the soil count (3).
	 */
	@Test
	void theRouteControlsSoilTicketsAreMadeWithTheirLinesCountedAndCompleted() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 80101;
		Date monday = Date.valueOf("2026-12-14");
		long rcID = routeControl(proxy, id, monday);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// A soil count method on the customer's product list rows gives the run a soil-counted
			// product to put on the ticket.
			st.execute("update PRODUCTLISTPERCUSTOMER set SOILCOUNTMETHOD = 1 where CUSTOMER_ID = " + id);
		}
		ArrayList routeControls = new ArrayList();
		routeControls.add(new RouteControl(rcID));
		// This is the same call as in the invoice test except that the second boolean is true;
		// with it the run is expected to make exactly one soil ticket.
		assertTrue(proxy.getBillingMgr().generateRCInvoices(new CallbackObject("rc-" + id), 1, routeControls, true, true, false, false, "RouteStatusControl"));
		ArrayList ids = proxy.getBillingMgr().getSoilTicketIDsForRouteControls(routeControls);
		assertEquals(1, ids.size());
		// The ids come back as Numbers, so longValue() works whatever numeric type the manager
		// returns.
		SoilTicket ticket = (SoilTicket) proxy.getBillingMgr().genericLoad(((Number) ids.get(0)).longValue(), SoilTicket.class);
		assertTrue(ticket.getSoilTicketNumber() > 0);
		assertEquals(id, ticket.getCustomer().getNumber());
		// the entry of the route control chosen in the grid: the count typed on the ticket's line, then Save
		ArrayList rcIDs = new ArrayList();
		rcIDs.add(Long.valueOf(rcID));
		routeControls = proxy.getBillingMgr().getRouteControls(rcIDs);
		obvatia.swing.ABSSettings.getInstance();
		SoilCountEntryForm form = new SoilCountEntryForm((RouteControl) routeControls.get(0), 0, null);
		// Component 1 is taken to be the lines table, and component 2 of component 0 the Save
		// button, so a change to the form's layout order breaks these casts.
		ArrayList lines = ((SoilTicketLinesTable) form.getComponent(1)).getTableModel().getDataArray();
		assertEquals(1, lines.size());
		((SoilTicketLine) lines.get(0)).setCounted(38);
		((javax.swing.JButton) ((java.awt.Container) form.getComponent(0)).getComponent(2)).doClick();
		// The ticket is loaded again so that the count checked is the one Save stored.
		ticket = (SoilTicket) proxy.getBillingMgr().genericLoad(ticket.getID(), SoilTicket.class);
		assertEquals(38, ((SoilTicketLine) ticket.getAllSoilTicketsLines().get(0)).getCounted());
		routeControls = proxy.getBillingMgr().getRouteControls(rcIDs);
		assertEquals(2, ((RouteControl) routeControls.get(0)).getSoilcountstatus());
		// completeSoilTicket gets the route controls as re-read after Save, with the soil count
		// status already at 2.
		proxy.getBillingMgr().completeSoilTicket(new CallbackObject("soil-" + id), routeControls, "RouteStatusControl");
		assertEquals(3, ((RouteControl) proxy.getBillingMgr().getRouteControls(rcIDs).get(0)).getSoilcountstatus());
		assertTrue(((SoilTicket) proxy.getBillingMgr().genericLoad(ticket.getID(), SoilTicket.class)).isProcessed());
	}
}
