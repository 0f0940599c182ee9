package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;

/**
 * The stock status runs (StatusQuoScheduledProcess) as the scheduler starts their plant processes: the items in
 * circulation (process 1), the stock charge (process 24) and the compression of the status quo per wearer (process 39).
 */
class StatusQuoTest {

	private static boolean rowsInserted;

	/**
	 * A hotel with a cook (a wearer with two shirts on his inventory line, both issued to him) and three shirts of its
	 * own in the plant's stock, charged for its stock; the customer has a rent stop over this week.
	 */
	private static synchronized void rows() throws Exception {
		RunningServer.admin();
		if (rowsInserted)
			return;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, CHARGESTOCKCHARGE) values (73001, 73001, 'Hotel 73001', 1, 1, 'Y', 'Y')");
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (73001, 73001, 73001, 'Hotel 73001')");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (73001, 73001, 1, 1)");
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (73001, 'GARM73')");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVE, ACTIVITY_ID) values (73001, 'GARM73', 'Y', 73001)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, ACTIVE, TYPEOFMERCHANDISE, PRODUCTGROUP_ID) values (73001, 'SHIRT73', 'Chef shirt', 73001, 'Y', 2, 73001)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (73001, 'L73', 'Large', 'N', 'N')");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (73001, 73001, 73001, 73001, 1, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, ACTIVE) values (73001, 1, 'Kitchen', 73001, 'Y')");
			st.execute("insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) values (73001, 73001, 73001, 1, 'Kitchen')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID, COSTCENTER_ID) values (73001, 73001, 1, 'Cooks', 'Y', 0, 0)");
			st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (73001, 73001, 73001, 1, 'Cooks')");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (73001, 73001, 1, 'A. Cook')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (73001, 73001, 73001, 1, 1, 73001)");
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
					+ "DATEINACTIVE, CHANGESPERWEEK, MAXINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY, CIRCINVENTORY, RETURNEDQTY, QTYTOBERETURNEDREPLACEMENT, "
					+ "QTYTOBERETURNEDDECREASEMAX, QTYTOBERETURNEDDECREASEFREE, PERSONALIZEDGARMENT) values (73001, 73001, 73001, 73001, 1, DATE '2026-01-01', "
					+ "DATE '2099-12-31', 2, 4, 0, 0, 2, 0, 0, 0, 0, 'N')");
			for (int i = 1; i <= 2; i++) {
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CUSTOMEROWNED, WASHESTOTAL) "
						+ "values (7300" + i + ", '0007300" + i + "', 1, 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), "
						+ "(select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20), 73001, 73001, 1, 'N', 3)");
				st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE) values (7300" + i + ", CURRENT_DATE - 60)");
				st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (7300" + i + ", 73001, 73001, 'N', 'N')");
			}
			// the customer's rent stop (the customer screen's dialog stores its dates) over this week
			st.execute("insert into TEMPORARYGARMENTRENTSTOP (TEMPORARYGARMENTRENTSTOP_ID, CUSTOMER_ID, STARTDATE, ENDDATE) values (73001, 73001, CURRENT_DATE - 1, CURRENT_DATE + 7)");
			// its stock charge prices (the customer screen's), the second from June on
			st.execute("insert into CUSTOMERSTOCKCHARGEPRICE (CUSTOMERSTOCKCHARGEPRICE_ID, CUSTOMER_ID, PRICE, STARTDATE) values (73001, 73001, 0.5, DATE '2026-01-01')");
			st.execute("insert into CUSTOMERSTOCKCHARGEPRICE (CUSTOMERSTOCKCHARGEPRICE_ID, CUSTOMER_ID, PRICE, STARTDATE) values (73002, 73001, 0.6, DATE '2026-06-01')");
			for (int i = 3; i <= 5; i++)
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CUSTOMEROWNED, "
						+ "LASTDISTRIBUTIONPOINT_LINK_ID) values (7300" + i + ", '0007300" + i + "', 1, 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '10'), "
						+ "73001, 73001, 1, 'Y', 73001)");
		}
		rowsInserted = true;
	}

	/** The scheduler's run of the plant's status quo process. */
	private static void run(int process) throws Exception {
		run(process, 1, 73100 + process);
	}

	private static void run(int process, long plantID, long plantProcessID) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID) select " + process + ", 'Status quo " + process + "', 'StatusQuo" + process
					+ "', 1 from DUAL where not exists (select 1 from PROCESS where PROCESS_ID = " + process + ")");
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (" + plantProcessID + ", " + plantID + ", 0, " + process + ", 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		PlantProcess plantProcess = new PlantProcess(plantProcessID);
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, plantProcess);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		TaskScheduledProcess task = new TaskScheduledProcess(plantProcess, null, null, null);
		task.run();
		assertNull(task.getException());
	}

	/** The cook's two shirts are in circulation at his distribution point, both in the customer's rent stop of this week. */
	@Test
	void theItemsInCirculationCountTheWearersShirtsAndTheCustomersRentStop() throws Exception {
		rows();
		run(1);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select Q.TOTALCIRCINV, Q.QTYCUSTOMERRENTSTOP, Q.PRODUCT_LINK_ID, Q.DISTRIBUTIONPOINT_LINK_ID from SQITEMINCIRCULATION Q, STATUSQUOHEADER H "
						+ "where H.STATUSQUOHEADER_ID = Q.STATUSQUOHEADER_ID and H.STATUSQUOTYPE = 1 and H.STATUSQUODATE = CURRENT_DATE and Q.CUSTOMER_LINK_ID = 73001")) {
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
			assertEquals(73001, rs.getLong(3));
			assertEquals(73001, rs.getLong(4));
			assertFalse(rs.next());
		}
	}

	/**
	 * The items in circulation counted in the database (process 89, PACK_SQItemsInCirculation) for a second plant's
	 * laundry: a waiter's two aprons issued to him are in circulation and rented at his distribution point, and the
	 * customer's product list gets them as its totals in circulation, as process 1 counts them in the server.
	 */
	@Test
	void theItemsInCirculationOfTheDatabaseCountTheWearersAprons() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PLANT (PLANT_ID, CODE, NAME, PLANTNUMBER, LANGUAGE_ID, COUNTRY_ID, ACTIVE) values (100001, 'P100001', 'Plant 100001', 100001, 1, 1000, 'Y')");
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (100001, 'BU100001', 'Unit 100001', 100001, 1, 1)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (100001, 100001, 'Cafe 100001', 1, 100001, 'Y')");
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (100001, 'GARM1001')");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (100001, 100001, 100001, 100001)");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVE, ACTIVITY_ID) values (100001, 'GARM1001', 'Y', 100001)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, ACTIVE, TYPEOFMERCHANDISE, PRODUCTGROUP_ID) values (100001, 'APRON1001', 'Apron', 100001, 'Y', 2, 100001)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (100001, 'M1001', 'Medium', 'N', 'N')");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (100001, 100001, 100001, 100001, 1, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, ACTIVE) values (100001, 1, 'Bar', 100001, 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID, COSTCENTER_ID) values (100001, 100001, 1, 'Waiters', 'Y', 0, 0)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (100001, 100001, 1, 'A. Waiter')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (100001, 100001, 100001, 1, 1, 100001)");
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, "
					+ "CHANGESPERWEEK, MAXINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY, CIRCINVENTORY, PERSONALIZEDGARMENT) values (100001, 100001, 100001, 100001, 1, "
					+ "DATE '2026-01-01', DATE '2099-12-31', 2, 4, 0, 0, 2, 'N')");
			for (int i = 1; i <= 2; i++) {
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CUSTOMEROWNED, WASHESTOTAL) "
						+ "values (10000" + i + ", '010000" + i + "', 100001, 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), "
						+ "(select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20), 100001, 100001, 1, 'N', 3)");
				st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE) values (10000" + i + ", CURRENT_DATE - 20)");
				st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (10000" + i + ", 100001, 100001, 'N', 'N')");
			}
		}
		run(89, 100001, 100001);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select Q.TOTALCIRCINV, Q.QTYRENTEDOTHER, Q.DISTRIBUTIONPOINT_LINK_ID, Q.WEAREREMPLOYMENT_LINK_ID, H.TOTALQUANTITY, "
						+ "L.TOTALINCIRCULATION, L.TOTALINCIRCULATIONCHARGED from SQITEMINCIRCULATION Q, STATUSQUOHEADER H, PRODUCTLISTPERCUSTOMER L "
						+ "where H.STATUSQUOHEADER_ID = Q.STATUSQUOHEADER_ID and H.STATUSQUOTYPE = 1 and H.PROCESSBUSINESSUNIT_ID = 100001 and Q.PRODUCT_LINK_ID = 100001 "
						+ "and L.PRODUCTLISTPERCUSTOMER_ID = 100001")) {
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
			assertEquals(100001, rs.getLong(3));
			assertNull(rs.getObject(4));
			assertEquals(2, rs.getInt(5));
			assertEquals(2, rs.getInt(6));
			assertEquals(2, rs.getInt(7));
			assertFalse(rs.next());
		}
	}

	/** The customer's three shirts in stock are charged once, whatever number of stock charge prices it has. */
	@Test
	void theStockChargeCountsTheCustomersOwnShirtsInStockOnce() throws Exception {
		rows();
		run(24);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select QUANTITY, PRODUCT_ID from SQSTOCKCHARGE where CUSTOMER_ID = 73001")) {
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			assertEquals(73001, rs.getLong(2));
			assertFalse(rs.next());
		}
	}

	/**
	 * The hotel's invoice delivered by a route whose driver earns commission: the commission run gives the driver the
	 * plant's share of the turnover group and his own (2 + 5 percent) and marks the debit as calculated.
	 */
	@Test
	void theCommissionGivesTheDriverThePlantsAndHisOwnShare() throws Exception {
		rows();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID) values (73001, 73001, 'Driver 73001', 1)");
			st.execute("insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE, PLANT_ID, ACTIVE) values (73001, 'TG73001', 1, 'Y')");
			st.execute("insert into EMPLOYEETURNOVERGROUP (EMPLOYEETURNOVERGROUP_ID, EMPLOYEE_ID, TURNOVERGROUP_ID, COMMISSIONPERCENTAGE) values (73001, 73001, 73001, 5)");
			st.execute("insert into PLANTTURNOVERGROUP (PLANTTURNOVERGROUP_ID, PLANT_ID, TURNOVERGROUP_ID, COMMISSIONPERCENTAGE) values (73001, 1, 73001, 2)");
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVER_ID, COMMISSIONPAYABLEDRIVER, ACTIVE) values (73001, 73001, 'Route 73001', 1, 73001, 'Y', 'Y')");
			st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, ROUTE_ID, INVOICEDATE) values (73001, 73001, 73001, 73001, CURRENT_DATE)");
			st.execute("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, TYPENUMBER, DEBITCREDIT) select 73001, 1, 'D' from DUAL "
					+ "where not exists (select 1 from ARTRANSACTIONTYPE where TYPENUMBER = 1 and DEBITCREDIT = 'D')");
			st.execute("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, DELTOCUSTOMER_LINK_ID, INVOICEHEADER_ID, DEBITCREDIT, COMMISSIONCALCULATED, "
					+ "ARTRANSACTIONTYPE_ID, ARTRANSACTIONDATE, AMOUNT, AMOUNTOPEN) select 73001, 1, 73001, 73001, 'D', 'N', min(ARTRANSACTIONTYPE_ID), CURRENT_DATE, 100, 100 "
					+ "from ARTRANSACTIONTYPE where TYPENUMBER = 1 and DEBITCREDIT = 'D'");
			st.execute("insert into ARTRANSACTIONDETAIL (ARTRANSACTIONDETAIL_ID, ARTRANSACTION_ID, TURNOVERGROUP_ID, AMOUNT, BUSINESSUNIT_ID) values (73001, 73001, 73001, 100, 1)");
		}
		run(51);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select C.EMPLOYEE_ID, C.COMMISSIONPERCENTAGE, C.DRIVER, A.COMMISSIONCALCULATED from ARTRANSACTIONCOMMISSION C, ARTRANSACTION A "
						+ "where A.ARTRANSACTION_ID = C.ARTRANSACTION_ID and C.ARTRANSACTION_ID = 73001")) {
			assertTrue(rs.next());
			assertEquals(73001, rs.getLong(1));
			assertEquals(7, rs.getDouble(2));
			assertEquals("Y", rs.getString(3));
			assertEquals("Y", rs.getString(4));
			assertFalse(rs.next());
		}
	}

	/**
	 * The cook's shirts on site counted 5 two days ago: the first on-site inventory run (process 30) writes their
	 * count plus the count weighted by its two days to yesterday, over the one day from then to yesterday: 15.
	 */
	@Test
	void theOnSiteInventoryWritesTheAverageOfTheOnlyProductList() throws Exception {
		rows();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (73001, 73001, 73001, 73001, 1)");
			st.execute("insert into ONSITEINVENTORYADJUSTMENT (ONSITEINVENTORYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, INVENTORYDATE, QUANTITY) values (73001, 73001, CURRENT_DATE - 2, 5)");
		}
		run(30);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select AVERAGEINVENTORYQTY from SQONSITEINVENTORY where CUSTOMER_ID = 73001")) {
			assertTrue(rs.next());
			assertEquals(15, rs.getDouble(1));
			assertFalse(rs.next());
		}
	}

	/**
	 * A second plant with two units, the first with an on-site inventory run yesterday and the second never run: the
	 * second unit's first run counts its cook's shirts as a first run (15, as on the only product list above), not
	 * from the first unit's run of yesterday.
	 */
	@Test
	void theOnSiteInventoryOfAUnitNeverRunIsAFirstRunAfterAUnitRunBefore() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PLANT (PLANT_ID, CODE, NAME, PLANTNUMBER, LANGUAGE_ID, COUNTRY_ID, ACTIVE) values (77830, 'P77830', 'Plant 77830', 77830, 1, 1000, 'Y')");
			for (int i = 1; i <= 2; i++) {
				String id = "7783" + i;
				st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (" + id + ", 'BU" + id + "', 'Unit " + id + "', 77830, 1, 1)");
				st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (" + id + ", " + id + ", 'Hotel " + id + "', 1, " + id + ", 'Y')");
				st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (" + id + ", 'GARM" + id + "')");
				st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (" + id + ", " + id + ", " + id + ", " + id + ")");
				st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVE, ACTIVITY_ID) values (" + id + ", 'GARM" + id + "', 'Y', " + id + ")");
				st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, ACTIVE, TYPEOFMERCHANDISE, PRODUCTGROUP_ID) values (" + id + ", 'SHIRT" + id + "', 'Chef shirt', " + id + ", 'Y', 2, " + id + ")");
				st.execute("insert into DEPARTMENT (DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, ACTIVE) values (" + id + ", 1, 'Kitchen', " + id + ", 'Y')");
				st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID, COSTCENTER_ID) values (" + id + ", " + id + ", 1, 'Cooks', 'Y', 0, 0)");
			}
			// the first unit's on-site inventory run of yesterday
			st.execute("insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUSQUOTYPE, STATUSQUODATE, \"YEAR\", WEEK, \"MONTH\", SUBTYPE, TIMESTAMP) "
					+ "values (77831, 77831, 77831, 8, CURRENT_DATE - 1, 2026, 1, 1, 0, CURRENT_TIMESTAMP - 1)");
			// the second unit's shirts on site counted 5 two days ago
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (77832, 'L77832', 'Large', 'N', 'N')");
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (77832, 77832, 77832, 77832, 1)");
			st.execute("insert into ONSITEINVENTORYADJUSTMENT (ONSITEINVENTORYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, INVENTORYDATE, QUANTITY) values (77832, 77832, CURRENT_DATE - 2, 5)");
		}
		run(30, 77830, 77830);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select AVERAGEINVENTORYQTY from SQONSITEINVENTORY where CUSTOMER_ID = 77832")) {
			assertTrue(rs.next());
			assertEquals(15, rs.getDouble(1));
			assertFalse(rs.next());
		}
	}

	/**
	 * A past status quo on wearer level (two cooks' rows at the distribution point) is compressed to one row of their
	 * sums without wearer, and the rows per wearer are removed.
	 */
	@Test
	void theCompressionSumsTheRowsPerWearerOfAPastWeek() throws Exception {
		rows();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUSQUOTYPE, STATUSQUODATE, \"YEAR\", WEEK, \"MONTH\", SUBTYPE) "
					+ "values (73101, 1, 1, 1, DATE '2026-10-02', 2026, 40, 10, 0)");
			for (int i = 1; i <= 2; i++)
				st.execute("insert into SQITEMINCIRCULATION (SQITEMINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
						+ "WEAREREMPLOYMENT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, TOTALCIRCINV, MAXINV, CHANGESPERWEEK) "
						+ "values (7310" + i + ", 73101, 73001, 73001, 73001, 7310" + i + ", 73001, 73001, 1, " + (i + 1) + ", 4, 2)");
		}
		run(39);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select WEAREREMPLOYMENT_LINK_ID, TOTALCIRCINV, MAXINV, CHANGESPERWEEK, DISTRIBUTIONPOINT_LINK_ID from SQITEMINCIRCULATION where STATUSQUOHEADER_ID = 73101")) {
			assertTrue(rs.next());
			assertNull(rs.getObject(1));
			assertEquals(5, rs.getInt(2));
			assertEquals(8, rs.getInt(3));
			assertEquals(4, rs.getInt(4));
			assertEquals(73001, rs.getLong(5));
			assertFalse(rs.next());
		}
	}
}
