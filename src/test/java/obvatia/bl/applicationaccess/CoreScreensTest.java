/*
 * Calls the server the way the system setting, application server cluster and delivery note
 * maintenance screens do. Setting and cluster changes go through the generic create, load, update
 * and delete methods of the application access manager. The cluster grid and the delivery notes
 * model are built in this JVM and read cell by cell. The test that changes the seeded cluster's
 * master puts the old value back afterwards; the other tests work on rows they add themselves.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.applicationaccess.AppServerClusterTable;
import obvatia.models.delivery.PackingDeliveryNotesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.SelectionCriteria;

/**
 * The system setting and application server cluster tables, and the delivery notes grid of the delivery note
 * maintenance, as their screens call the server.
 */
class CoreScreensTest {

	@Test
	void theMailSettingsShowAsTheirGroupAndATestMailWithoutServerIsRefused() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// the setting group the screen shows its test mail button for (SystemSettingTable)
		ArrayList<SystemSetting> mail = proxy.getConfigurationMgr().getAllSystemSettings(1, "E-Mail settings", null, false);
		assertEquals(4, mail.size());
		assertEquals("MAILPORT", mail.get(0).getName());
		// no SMTP server is set in the seeded plant: the server answers with an error, no mail goes out
		assertThrows(ServerArchipelException.class, () -> proxy.getConfigurationMgr().sendTestEmail(1, "clerk@example.com"));
	}

	@Test
	void aLoadBalancingClusterIsAddedChangedAndRemoved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		AppServerCluster cluster = new AppServerCluster();
		cluster.setCode("CL24001");
		cluster.setDescription("Second cluster");
		cluster.setType(0);
		// genericCreate returns the new ID, which the list, load and delete steps below use.
		long id = proxy.getApplicationAccessMgr().genericCreate(cluster);

		// the table lists the clusters of the type chosen in its header
		SelectionCriteria sc = new SelectionCriteria();
		// Type 0 is the type the new cluster was given, so it must be in this list.
		sc.addCondition("TYPE", 1, Integer.valueOf(0), 9);
		ArrayList<AppServerCluster> clusters = proxy.getApplicationAccessMgr().genericGetAll(sc, AppServerCluster.class);
		assertTrue(clusters.stream().anyMatch(c -> c.getID() == id));

		AppServerCluster stored = (AppServerCluster) proxy.getApplicationAccessMgr().genericLoad(id, AppServerCluster.class);
		stored.setMasterApplicationServer(new ApplicationServer(1));
		proxy.getApplicationAccessMgr().genericUpdate(stored);
		// Loading again after the update proves that the master reached the database and was not
		// only set on the local object.
		stored = (AppServerCluster) proxy.getApplicationAccessMgr().genericLoad(id, AppServerCluster.class);
		assertEquals(1, stored.getMasterApplicationServer().getID());

		proxy.getApplicationAccessMgr().genericDelete(id, AppServerCluster.class);
		clusters = proxy.getApplicationAccessMgr().genericGetAll(sc, AppServerCluster.class);
		// The same criteria are reused, so the cluster's absence means it was deleted and not
		// filtered out.
		assertTrue(clusters.stream().noneMatch(c -> c.getID() == id));
	}

	@Test
	void theClusterGridShowsTheMasterServersName() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The client settings are created before a Swing table is built.
		ABSSettings.getInstance();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("TYPE", 1, Integer.valueOf(0), 9);
		// The first cluster of type 0 is the one the grid shows in row 0. It is loaded in full
		// before it is changed.
		AppServerCluster local = (AppServerCluster) proxy.getApplicationAccessMgr().genericGetAll(sc, AppServerCluster.class).get(0);
		local = (AppServerCluster) proxy.getApplicationAccessMgr().genericLoad(local.getID(), AppServerCluster.class);
		// The current master is kept so it can be written back once the grid has been read.
		ApplicationServer master = local.getMasterApplicationServer();
		local.setMasterApplicationServer(new ApplicationServer(1));
		proxy.getApplicationAccessMgr().genericUpdate(local);
		// the grid opens on the load balancing clusters; its last column names the master server
		AppServerClusterTable table = new AppServerClusterTable(null);
		// Column 3 shows the name of application server 1, which is seeded as LOCALHOST.
		assertEquals("LOCALHOST", table.getTableModel().getValueAt(0, 3));
		// The cluster is reloaded before the old master is restored, so the update starts from the
		// stored row.
		local = (AppServerCluster) proxy.getApplicationAccessMgr().genericLoad(local.getID(), AppServerCluster.class);
		local.setMasterApplicationServer(master);
		proxy.getApplicationAccessMgr().genericUpdate(local);
	}

	@Test
	void aNoteAddedWithoutStatusShowsAsOpenWithItsRouteStopAndDistributionPoint() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The customer is its own master account, and its active window encloses the delivery
			// date used below.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, "
					+ "DATEACTIVE, DATEINACTIVE, INSCANBASEDFORECAST) values (24001, 24001, 24001, 'Clinic West', 1, 1000, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 'N')");
			// the flags the customer screen writes (all off)
			st.execute("update CUSTOMER set PAYMENTMETHOD = 1, SPLITINVOICES = 0, TAXABLE = 'Y', PASSERBYCUSTOMER = 'N', WEEKLYMININVAMOUNT = 'N', CHARGELOSSCHARGE = 'N', "
					+ "OCCUPANCYFROMSTOCKCOUNT = 'N', SOILCOUNT = 'N', INTERNETORDERING = 'N', IMPORTOCCUPANCYHHT = 'N', "
					+ "CODEGARMENTSUNIQUELY = 'N', CORRECTSHORTAGES = 'N', CORRECTOVERDELIVERIES = 'N', "
					+ "ALLOWPREPCHARGEPERTEMPLATE = 'N', ALLOWNEGATIVESTOCKCOUNT = 'N', CHARGEWASHFIRSTISSUE = 'N', "
					+ "ALLOWAUTOMATICSALES = 'N', CHARGERESIDUALVALUE = 'N', USESBUNDLES = 'N', DIRECTINVDELIVERIES = 'N', "
					+ "DIRECTINVCLEANWEIGHTS = 'N', DIRECTINVSOILWEIGHTS = 'N', USECOVERPAGE = 'N', BULKPACKING = 'N', "
					+ "DEPOSITSTOCKALLOWED = 'N', SEASONAUTOFLAGALLOWED = 'N', SIGNATUREREQUIRED = 'N', "
					+ "OUTSCANCONFIRMWEARERCHNG = 'N', FLATRATEDTYPECHARGE = 'N', DIRECTINVSALESNOTES = 'N', "
					+ "DELIVERYNOTEWITHPRICES = 'N', AUTOLOADPACKING = 'N', CHARGEPRECHARGES = 'N', CHARGERESTOCKINGFEE = 'N', "
					+ "CHARGESTOCKCHARGE = 'N', ALTERNATESORTING = 'N', INHERITMAPRICELIST = 'N', RESTRICTONMAPRODUCTS = 'N', "
					+ "COMPLETNESSCHECKCONTAINER = 'N', COGALLOWEDONLYPLPC = 'N', BONUSAGREEMENT = 'N', "
					+ "USEWEARERGARMENTSBUDGET = 'N', ALLOWOTHERCONTRACTS = 'N', ALLOWOTHERPRICELISTS = 'N', "
					+ "PRINTTAXONAPPENDIX = 'N', SUPPRESSPRINTDELNOTE = 'N', SUPPRESSPRINTDELNOTEBATCH = 'N', "
					+ "SPLITINVOICESPERACTIVITY = 'N', CHARGESERVICECOSTS = 'N', MININVOICEPERSPLITGROUP = 'N' where CUSTOMER_ID = 24001");
			// The department, delivery point, distribution point (number 7) and route (number 41)
			// give the note the values that the grid must show.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (24001, 24001, 1, 'East wing')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (24001, 24001, 'W1', 'Ward 1')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (24001, 24001, 24001, 7, 'East wing', 'Y', 0)");
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, ACTIVE, "
					+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
					+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
					+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) "
					+ "values (24001, 41, 'West', 1, 1, 1, 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
		}
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(24001));
		note.setDistributionPoint(new DistributionPoint(24001));
		note.setRoute(new Route(24001));
		note.setStopNumber(3);
		note.setDeliveryDate(Date.valueOf("2026-12-15"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setNoteNumber(0);
		// No status is set on the note. The server-side row below shows that it gets status code
		// "10", which the grid presents as open.
		long id = proxy.getDeliveryMgr().addPackingNote(note);
		assertTrue(id > 0);

		// the maintenance screen with "Open" ticked and "Printed" and "Cancelled" not (JMaintainDeliveryNotes)
		SelectionCriteria sc = new SelectionCriteria();
		// The two status conditions stand for the unticked "Printed" and "Cancelled" boxes; the
		// new note, with code "10", still passes them.
		sc.addCondition("statusCode", 2, "30", 9);
		sc.addCondition("statusCode", 2, "40", 9);
		sc.addCondition("customerNumber", 1, Long.valueOf(24001), 9);
		sc.addCondition("SALESNOTE_ID", 13, null, 9);
		ArrayList notes = proxy.getDeliveryMgr().getDetailsAllPackingAndDeliveryNotes(sc);
		// Customer 24001 has only this note, so exactly one row must come back.
		assertEquals(1, notes.size());
		DTOPackingNote row = (DTOPackingNote) notes.get(0);
		assertEquals(id, row.getID());
		assertEquals("10", row.getStatusCode());

		// the grid's columns: distribution point (4), status (5), route (6), stop (7)
		PackingDeliveryNotesTableModel model = new PackingDeliveryNotesTableModel();
		// The model is filled with the DTOs the server returned, with no further server call.
		model.setDataArray(notes);
		// Traced from the seed: distribution point number 7, status "10", route number 41 and stop
		// 3 from setStopNumber.
		assertEquals(Long.valueOf(7), model.getValueAt(0, 4));
		assertEquals("10", model.getValueAt(0, 5));
		assertEquals(Integer.valueOf(41), model.getValueAt(0, 6));
		assertEquals(Integer.valueOf(3), model.getValueAt(0, 7));
		// Column 0 is only checked for being filled.
		assertNotNull(model.getValueAt(0, 0));
	}

	@Test
	void theMailButtonOfTheEmailPanelFollowsTheTypedAddress() throws Exception {
		// This test needs no server; the panel is built and driven on its own.
		GenericEmailAddressPanel panel = new GenericEmailAddressPanel();
		// The launch button is private, so it is read through reflection.
		java.lang.reflect.Field f = GenericEmailAddressPanel.class.getDeclaredField("btnLaunchEmail");
		f.setAccessible(true);
		javax.swing.JButton button = (javax.swing.JButton) f.get(panel);
		assertFalse(button.isEnabled());
		panel.getTxtEmailAddress().setText("clerk@example.com");
		// Typing a well-formed address enables the button, and the text without an "@" disables it
		// again.
		assertTrue(button.isEnabled());
		panel.getTxtEmailAddress().setText("clerk-at-example");
		assertFalse(button.isEnabled());
	}
}
