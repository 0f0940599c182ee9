/*
 * Checks the route tab of the scans and counts completeness screen against a running server. The
 * first test inserts a delivery scheme and route 64001, adds a route control for it through the
 * billing manager, and then expects the tab's selection criteria to name that control's id under
 * ROUTE_CONTROL_ID. The second test builds the whole screen and calls its private tab listener
 * with -1, passing if nothing is thrown.
 */
package obvatia.forms.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.SelectionCriteria;

/**
 * The route tab of the completeness check of scans and counts (SCANBYROUTE): the route and date chosen find
 * the route control added for them on the route status control, whose stops the grid then reads.
 */
class RouteScansAndCountsTableTest {

	@Test
	void theRouteTabFindsTheRouteControlOfTheRouteAndDate() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The route is given a delivery scheme of its own, 64001, inserted with it.
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, DEFAULTVALUE, FREQUENCY, OFFSETWEEK) values (64001, 'W64', 'Y', 1, 0)");
			st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, ACTIVE, DRIVINGDAY_ID, DELIVERYSCHEME_ID, "
					+ "SPAREROUTE, PRINTSOILTICKET, PUTUPREPORTPERROUTE, PUTUPREPORTPERDEPOT, COMMISSIONPAYABLEDRIVER, SPLITPERPACKINGDEPT, PRINTPICKLISTRSC, "
					+ "PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS, CODEONLABEL, PUTUPREPORTPERCUSTOMER, "
					+ "PUTUPREPORTROUTESTOP, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM) "
					+ "values (64001, 1, 641, 'North', 'Y', 1, 64001, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 0, 0, 0, 0, 0)");
		}
		// The route is loaded back through the server, so the route control below refers to a
		// stored route.
		Route route = (Route) proxy.getDeliveryMgr().genericLoad(64001, Route.class);
		Date monday = Date.valueOf("2026-12-14");
		// Route status control > Add for the route and the day
		RouteControl rc = new RouteControl();
		rc.setRoute(route);
		rc.setDrivingDate(monday);
		// The driving date and the original driving date are both set to the chosen day.
		rc.setOriginalDrivingDate(monday);
		ArrayList<RouteControl> add = new ArrayList<RouteControl>();
		add.add(rc);
		// The route control is stored through the server, as the Add action of the route status
		// control does, so the tab has to find it by route and date and not by an id known to the
		// test.
		proxy.getBillingMgr().addRouteControl(add);

		ABSSettings.getInstance();
		// The table is built with no parent, after the settings instance exists.
		RouteScansAndCountsTable table = new RouteScansAndCountsTable(null);
		table.setRouteInfo(monday, route);
		SelectionCriteria sc = new SelectionCriteria();
		// addConditions must return true and add a ROUTE_CONTROL_ID condition; a null condition
		// would mean no control was found for the route and day.
		assertTrue(table.addConditions(sc));
		SelectionCriteria.ConditionObject co = sc.getConditionForField("ROUTE_CONTROL_ID");
		assertNotNull(co);
		// The condition's value is a Long; the route control it names is loaded again and must
		// belong to route 64001.
		assertEquals(64001, ((RouteControl) proxy.getBillingMgr().genericLoad(((Long) co.value).longValue(), RouteControl.class)).getRoute().getID());
	}

	/**
	 * Closing the screen empties its tabs, which tells the tab listener that no tab (-1) is selected; without the
	 * routes per date tab that was taken for that tab and stopped with "dfDate is null" (seen with SCANBYROUTE on).
	 */
	@Test
	void noTabSelectedWhileTheScreenClosesIsNoError() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1,
				obvatia.bl.applicationaccess.Workstation.class));
		JComplenenessCheckScansAndCountsForm screen = new JComplenenessCheckScansAndCountsForm();
		// tabChanged is private, so it is invoked by reflection; an exception inside it comes back
		// as an InvocationTargetException and fails the test.
		java.lang.reflect.Method tabChanged = JComplenenessCheckScansAndCountsForm.class.getDeclaredMethod("tabChanged", int.class);
		tabChanged.setAccessible(true);
		tabChanged.invoke(screen, -1);
	}
}
