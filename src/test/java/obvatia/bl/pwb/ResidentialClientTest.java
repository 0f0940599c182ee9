package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * The residents of a care home: the client screen (JClients, ClientTable) lists them per customer and
 * department, the client dashboard (JClientDashBoard, ClientDashBoardTable) finds them by its filters.
 */
class ResidentialClientTest {

	private static boolean masterDataInserted;

	/** The rows the customer screen makes for a care home with one department and two rooms, and two residents. */
	private static synchronized void masterData() throws Exception {
		if (masterDataInserted)
			return;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (17001, 'EUR', 'Euro', 2, 1)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, "
					+ "DATEACTIVE, DATEINACTIVE) values (17001, 17001, 'Care home Linden', 'LINDEN', 1, 17001, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS) values (17001, 0)");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (17001, 17001, 1, 'East wing')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (17002, 17001, 2, 'West wing')");
			st.execute("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, ROOMNUMBER, DEPARTMENT_ID, ACTIVE) values (17001, '101', 17001, 'Y')");
			st.execute("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, ROOMNUMBER, DEPARTMENT_ID, ACTIVE) values (17002, '201', 17002, 'Y')");
			st.execute("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, ADMINNUMBER, GENDER, DATEACTIVE, DATEINACTIVE, CLIENTTYPE, "
					+ "ALLOWONETIMECHARGE, ONETIMECHARGED, BUDGETCLIENT) "
					+ "values (17001, 17001, 1, 'Jansen', 'Anna', 'JANSEN', 'A1', 2, DATE '2026-01-01', DATE '2099-12-31', 0, 0, 0, 0)");
			st.execute("insert into CLIENTRESIDENT (CLIENT_ID, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT) values (17001, 17001, 'N')");
			st.execute("insert into CLIENTBILLINGINFO (CLIENT_ID) values (17001)");
			st.execute("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, ADMINNUMBER, GENDER, DATEACTIVE, DATEINACTIVE, CLIENTTYPE, "
					+ "ALLOWONETIMECHARGE, ONETIMECHARGED, BUDGETCLIENT) "
					+ "values (17002, 17001, 2, 'Bakker', 'Piet', 'BAKKER', 'B2', 1, DATE '2026-01-01', DATE '2099-12-31', 0, 0, 0, 0)");
			st.execute("insert into CLIENTRESIDENT (CLIENT_ID, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT) values (17002, 17002, 'N')");
			st.execute("insert into CLIENTBILLINGINFO (CLIENT_ID) values (17002)");
		}
		masterDataInserted = true;
	}

	@Test
	void theResidentsOfACustomerAreListedPerDepartment() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		masterData();

		// ClientTable.getCollection: the customer chosen in JClients, all departments, then one department
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(17001), 9);
		ArrayList all = proxy.getPWBMgr().getAllClientResidents(sc, true);
		assertEquals(2, all.size());
		sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(17001), 9);
		sc.addCondition("crdepartment", 1, Long.valueOf(17002), 9);
		ArrayList west = proxy.getPWBMgr().getAllClientResidents(sc, true);
		assertEquals(1, west.size());
		assertEquals("Bakker", ((Client) west.get(0)).getName());
	}

	@Test
	void theDashboardFindsAResidentByItsFilters() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		masterData();

		// JClientDashBoard.createSelectionCriteriaFromFilters: only BU 1, only the customer (function 0) and
		// its department, search field 1 (search name) begins with "JAN"
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SRCH_BUSINESSUNIT", 1, Long.valueOf(1), 9);
		sc.addCondition("SRCH_CUSTOMER", 1, Long.valueOf(17001), 9);
		sc.addCondition("SRCH_CUSTOMER_FUNCTION", 1, Integer.valueOf(0), 9);
		sc.addCondition("SRCH_DEPARTMENT", 1, Long.valueOf(17001), 9);
		sc.addCondition(Client.getSelectionCriteriaFieldName(1), 11, "JAN", 9);
		ArrayList found = proxy.getPWBMgr().getCollectionForSwitchBoard(sc);
		assertEquals(1, found.size());
		ClientResident resident = (ClientResident) found.get(0);
		assertEquals(17001, resident.getID());
		assertEquals("101", resident.getDepartmentRoom().getRoomNumber());
		assertEquals("East wing", resident.getDepartmentRoom().getDepartment().getDescription());

		// the active clients of the business unit only: both residents
		sc = new SelectionCriteria();
		sc.addCondition("SRCH_BUSINESSUNIT", 1, Long.valueOf(1), 9);
		sc.addCondition("SRCH_ACTIVECLIENTS", 1, Boolean.TRUE, 9);
		assertTrue(proxy.getPWBMgr().getCollectionForSwitchBoard(sc).stream().filter(c -> ((Client) c).getCustomer().getID() == 17001).count() == 2);
	}
}
