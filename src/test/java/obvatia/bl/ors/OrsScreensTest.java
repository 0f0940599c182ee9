/*
 * Drives the OR screens' server calls and list tables against a running server through an admin
 * proxy. The first test seeds a chain of rows over JDBC: product, customer, department,
 * distribution point, packing note, unique item and OR pack, all keyed 47001. It then queries the
 * customer search and the packs table the way the screen does. The second test creates a
 * sterilization run through the ORS manager and finds it in the unit's list. The third walks the
 * Swing component tree of the run list to see which buttons it carries.
 */
package obvatia.bl.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.forms.ors.ORPackStatusControlPacksTable;
import obvatia.forms.ors.SterilizationRunStatusControlTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.button.JABSDeleteButton;
import obvatia.swing.button.JABSModifyButton;
import obvatia.util.SelectionCriteria;

/**
 * The OR screens: the OR pack status control (JORPackStatusControl) and the sterilization run
 * status control (JSterilizationRunStatusControl) as their menu items open them in the main business unit.
 */
class OrsScreensTest {

	/** A customer processed in the main business unit with a packing note of today holding one OR pack. */
	private static void orPackOfToday(Statement st) throws Exception {
		// Every row uses the fixed key 47001 so the foreign keys line up. The packing note line,
		// the unique item and the OR pack all point at this product, customer and delivery point,
		// so the helper assumes none of these rows exist yet.
		st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE) values (47001, 'OR47001', 'OR set', 'Y')");
		st.execute("insert into PRODUCTORPACK (PRODUCT_ID, STERILE) values (47001, '1')");
		st.execute("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (47001, 'Main street 1', 'Springfield')");
		st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, "
				+ "VISITADDRESS_ID, DEBTOR_ID, MASTERACCOUNT_ID) values (47001, 47001, 'City hospital', 'CITY HOSPITAL', 1, 1, 'Y', DATE '2026-01-01', "
				+ "DATE '2099-12-31', 47001, 47001, 47001)");
		st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (47001, 47001, 47001, 'City hospital')");
		st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (47001, 47001, 1, 1)");
		st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (47001, 47001, 1, 'Theatre', 'Y')");
		st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (47001, 47001, 'DP47001', 'Dock')");
		st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE, COSTCENTER_ID) "
				+ "values (47001, 47001, 1, 'Theatre 1', 47001, 'Y', 0)");
		// DELIVERYDATE is TRUNC(SYSDATE), the database's current day without a time part, so the
		// note is always of the day the test runs.
		st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, "
				+ "INVOICEBUSINESSUNIT_ID) values (47001, 47001, 47001, 47001, TRUNC(SYSDATE), 1, 1)");
		st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT) values (47001, 47001, 47001, 2)");
		st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, BUSINESSUNIT_ID) values (47001, 'ORP47001', 47001, 1)");
		// CREATIONTIMESTAMP is the database's current time, which the packs table's today-to-today
		// date range must catch.
		st.execute("insert into UNIQUEORPACK (UNIQUEORPACK_ID, UNIQUEITEM_ID, ASSEMBLYPACKINGNOTELINE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, CREATIONTIMESTAMP) "
				+ "values (47001, 47001, 47001, 47001, 47001, CURRENT_TIMESTAMP)");
	}

	@Test
	void theOrPackStatusControlOpensInTheMainUnitAndFindsItsCustomersAndThePacksOfTheDaysChosen() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Seeding runs on a separate JDBC connection that try-with-resources closes before any
		// proxy call below.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			orPackOfToday(st);
		}
		// the menu opens the OR screens only in a unit that services OR packs (MainFrame.actionSideIconButtonClick);
		// the unit is read at logon as JABSLogin.selectBusinessUnit reads it
		BusinessUnit main = null;
		// Keeps the business unit with id 1 from those the logged-on system user may use. If it is
		// not among them, main stays null and the assertion below fails with a
		// NullPointerException rather than an assertion message.
		for (Object o : proxy.getPlantMgr().getBusinessUnitPerSystemUser())
			if (((BusinessUnit) o).getID() == 1)
				main = (BusinessUnit) o;
		assertTrue(main.isOrServicingBU());

		// the customer field of the screen (JABSCustomerSearchField with the screen's filterForORDeliveryBU of
		// the current unit, set by initDefaults) finds a customer processed in a unit the OR unit delivers to
		SelectionCriteria sc = new SelectionCriteria();
		// Both conditions apply together, the OR delivery filter for unit 1 and customer number
		// 47001, so only the seeded customer should come back.
		sc.addCondition("filterForORDeliveryBU", 1, Long.valueOf(1), 9);
		sc.addCondition("customernumber", 1, Long.valueOf(47001), 9);
		// The size check of 1 relies on customer number 47001 matching a single customer in the
		// database.
		assertEquals(1, proxy.getCustomerMgr().getAllCustomersForSearchField(null, sc, false, false).size());

		// F11 packs tab, product typed, Load (actionLoad, getConditions): the packs made between the dates of the screen
		ABSSettings.getInstance();
		ORPackStatusControlPacksTable packs = new ORPackStatusControlPacksTable(null, null, "Packs");
		packs.setDateType(1);
		// The same current date is given as both ends of the range, so only packs created today
		// can match.
		Date today = new Date(System.currentTimeMillis());
		packs.setFromDate(today);
		packs.setToDate(today);
		SelectionCriteria product = new SelectionCriteria();
		product.addCondition("orPackProduct", 1, Long.valueOf(47001), 9);
		// The product condition narrows the packs to product 47001. With the one seeded pack the
		// result has a single row, whose primary id comes from the UNIQUEITEM row and whose
		// customer name comes from the CUSTOMER row.
		Collection rows = packs.getCollection(product);
		assertEquals(1, rows.size());
		DTOORPackStatusControlPacks pack = (DTOORPackStatusControlPacks) rows.iterator().next();
		assertEquals("ORP47001", pack.getPrimaryID());
		assertEquals("City hospital", pack.getCustomerName());

		// The same day one year earlier gives a range that excludes the pack made today. The same
		// product query must then return nothing, showing that the dates, and not only the
		// product, select the rows.
		Date lastYear = Date.valueOf(today.toLocalDate().minusYears(1));
		packs.setFromDate(lastYear);
		packs.setToDate(lastYear);
		assertEquals(0, packs.getCollection(product).size());
	}

	@Test
	void aSterilizationRunIsAddedOnItsStatusControlAndListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Employee 47002 of plant 1, with an active span that covers the current day, for the
			// run to refer to.
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) "
					+ "values (47002, 1, 47002, 'Sterile operator', DATE '2026-01-01', DATE '2099-12-31')");
		}
		// Add on the list (SterilizationRunStatusControlTable), employee and charge number typed, Save and exit
		// (JSterilizationRunStatusControl.mapScreenToObject, create)
		SterilizationRun run = new SterilizationRun();
		run.setChargeType((byte) 0);
		// The employee and the business unit are built from ids only; the manager gets references,
		// not loaded objects.
		run.setEmployee(new Employee(47002));
		run.setChargeNumber("CH47002");
		run.setStatus(0);
		run.setBusinessUnit(new BusinessUnit(1));
		// No carts are attached (null). The returned id is written back onto run so the list below
		// can be matched against it.
		run.setID(proxy.getOrsMgr().createSterilizationRunWithCartsAttached(run, null));
		assertTrue(run.getID() > 0);

		// the list of the unit's runs shows it, ready for sterilization
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("BUSINESSUNIT_ID", 1, Long.valueOf(1), 9);
		SterilizationRun listed = null;
		// The result is copied into an ArrayList before iterating, and the run is matched by id
		// because the unit may hold other runs. If the run is absent, listed stays null and the
		// next line fails.
		for (Object o : new ArrayList<Object>(proxy.getOrsMgr().getAllSterilizationRun(sc)))
			if (((SterilizationRun) o).getID() == run.getID())
				listed = (SterilizationRun) o;
		assertEquals("CH47002", listed.getChargeNumber());
		assertEquals(0, listed.getStatus());
		assertEquals(47002, listed.getEmployee().getID());
	}

	@Test
	void theSterilizationRunListOffersNoDeleteThatItsWindowCannotDo() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The settings instance and the current business unit are set first, since the table is
		// built with only a null argument.
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		// JSterilizationRunStatusControl.remove removes nothing: the list offers Modify, not Delete
		ArrayList<Class<?>> buttons = new ArrayList<Class<?>>();
		// Collects the class of every component nested anywhere in the table, so a button inside a
		// sub panel still counts.
		buttonsOf(new SterilizationRunStatusControlTable(null), buttons);
		// The collected class list is the failure message, so a failing run shows what the table
		// actually holds.
		assertTrue(buttons.contains(JABSModifyButton.class) && !buttons.contains(JABSDeleteButton.class), buttons.toString());
	}

	/**
	 * Depth-first walk of the AWT tree: each child's class is added before its own children, and
	 * the recursion stops at containers whose getComponents is empty.
	 */
	private static void buttonsOf(java.awt.Container c, ArrayList<Class<?>> buttons) {
		for (java.awt.Component child : c.getComponents()) {
			buttons.add(child.getClass());
			if (child instanceof java.awt.Container)
				buttonsOf((java.awt.Container) child, buttons);
		}
	}
}
