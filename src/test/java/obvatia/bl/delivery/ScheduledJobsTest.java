/*
 * Checks two server paths against the running test server and its database. The first reads the
 * active plant processes of the cluster coded LOCAL and picks the one with process ID 75. It
 * checks that process's daily frequency, has it compute its next run, then stores and reloads it
 * inside a server transaction that is rolled back and always released. The second creates a
 * customer through the customer manager and writes its delivery structure, scanned items, delivery
 * days and route directly with SQL. It then asks the scan manager for the customer's scans and
 * counts and checks the single row returned.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.scan.ScanAndCount;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * The server's scheduled invoice job as the master of the shipped cluster plans it, and the customer tab of the
 * completeness check of scans and counts, from which the delivery note generation dialog
 * (GenerationDeliveryNotes_ScansAndCountsForm) opens for the distribution points listed.
 */
class ScheduledJobsTest {

	@Test
	void theInvoiceJobIsPlannedDailyOnTheShippedClusterAndAPassedRunMovesToTheNextDay() throws Exception {
		// The returned proxy is not used here; the call comes before Main.applicationContext is
		// read for the bean.
		RunningServer.admin();
		IPDPlantProcess pdPlantProcess = Main.applicationContext.getBean(IPDPlantProcess.class);
		// The transaction is released in the finally block on every path, including a failed
		// assertion or an exception from the delegate.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			long clusterID;
			// The cluster ID is read over a separate plain JDBC connection; assertTrue fails the
			// test when no cluster with code LOCAL exists.
			try (Connection con = RunningServer.database(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("select APPSERVERCLUSTER_ID from APPSERVERCLUSTER where CODE = 'LOCAL'")) {
				assertTrue(rs.next());
				clusterID = rs.getLong(1);
			}
			// the master's selection (AppServer.getAllServerProcesses): the active processes of its cluster
			SelectionCriteria sc = new SelectionCriteria();
			// Restricts the collection to the LOCAL cluster's rows, and the next condition to
			// active ones, so an inactive invoice process on the cluster is not picked.
			sc.addCondition("APPSERVERCLUSTER_ID", 1, Long.valueOf(clusterID), 9);
			sc.addCondition("active", 1, Boolean.TRUE, 9);
			PlantProcess invoiceJob = null;
			// When several processes carry ID 75 the loop keeps the last one; when none does,
			// invoiceJob stays null and the assertNotNull below reports it.
			for (Object o : pdPlantProcess.getCollection(trans, sc)) {
				if (((PlantProcess) o).getProcess().getID() == 75) {
					invoiceJob = (PlantProcess) o;
				}
			}
			assertNotNull(invoiceJob, "the invoice job process is planned on the cluster");
			// 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the frequency must equal exactly one
			// day.
			long day = 24L * 60 * 60 * 1000;
			assertEquals(day, invoiceJob.getMillisecondsScheduledProcessFrequency());

			// its shipped time has passed: the server plans the next run, whole days after it, and stores it
			// (AppServer.createAndScheduleProcess)
			long now = System.currentTimeMillis();
			Timestamp shipped = invoiceJob.getScheduledDateTime();
			// The next run must lie after now and at most one day later, and a whole number of
			// days after the shipped time; for example, shipped at 02:00 two days ago and now
			// 10:00 gives tomorrow 02:00, three days after, remainder 0.
			Timestamp firstRun = invoiceJob.computeScheduledDateTime();
			// The failure message shows the computed timestamp, so a run planned too early or too
			// far ahead can be read off directly.
			assertTrue(firstRun.getTime() > now && firstRun.getTime() <= now + day, String.valueOf(firstRun));
			assertEquals(0, (firstRun.getTime() - shipped.getTime()) % day);
			// Stores the plant process with its new scheduled time in the same transaction the
			// reload below uses.
			pdPlantProcess.storeInfo(trans, invoiceJob);
			// A fresh object holding only the ID is loaded, so the comparison proves the stored
			// row carries the new time, not just the in-memory object.
			PlantProcess stored = new PlantProcess(invoiceJob.getID());
			pdPlantProcess.load(trans, stored);
			assertEquals(firstRun, stored.getScheduledDateTime());
			// Rolling back undoes the stored schedule, so the shipped scheduled time stays in the
			// database for later runs.
			trans.rollback();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Test
	void theCustomerTabListsTheDistributionPointWithItsScansOut() throws Exception {
		// The proxy is needed for both the customer manager and the scan manager calls below.
		ProxyAppServer proxy = RunningServer.admin();
		Customer customer = new Customer();
		customer.setNumber(46501);
		customer.setName("Care Home Birke");
		customer.setSearchName("CARE HOME BIRKE");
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
		// addCustomer returns the new customer's ID, which the SQL below uses both as CUSTOMER_ID
		// and as the customer link ID.
		long c = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		// routeDate is both the planned delivery date of the scans and the day whose weekday picks
		// the route's driving day.
		Date routeDate = Date.valueOf("2026-12-21");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Every fixture row shares the ID 46501, so the department, delivery point,
			// distribution point and link rows all point at each other with that one value.
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (46501, " + c + ", 'B1', 'Linen room')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (46501, " + c + ", 1, 'Care')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (46501, 46501, 46501, 1, 'Care', 'Y', 0)");
			// The product group is looked up by its code rather than given as a fixed ID.
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID) "
					+ "values (46501, 'TUN46501', 'Tunic', 'Y', (select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = 'FLAT'))");
			// The insert ... select ... where not exists adds the customer link only when no row
			// with ID c is there yet, so an existing link for the new customer does not cause a
			// duplicate-key error.
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) select " + c + ", " + c + ", 46501, 'Care Home Birke' from DUAL "
					+ "where not exists (select 1 from CUSTOMER_LINK where CUSTOMER_LINK_ID = " + c + ")");
			st.execute("insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) values (46501, 46501, " + c + ", 1, 'Care')");
			st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
					+ "values (46501, 46501, 46501, 1, 'Care')");
			st.execute("insert into DELIVERYPOINT_LINK (DELIVERYPOINT_LINK_ID, DELIVERYPOINT_ID, CODE) values (46501, 46501, 'B1')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (46501, 'TUN46501', 46501)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (46501, 'L', 'Large', 'N', 'N')");
			st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (46501, 'L', 46501)");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (46501, " + c + ", 46501, 46501, 1, DATE '2026-01-01', DATE '2099-12-31')");
			// three tunics scanned out for the route date
			for (int i = 1; i <= 3; i++) {
				// Item IDs are built by string concatenation: for i = 1, 2 and 3 they are 46511,
				// 46512 and 46513, with primary IDs 00046511 to 00046513. Status and stay are
				// looked up with sub-selects, min picking a single stay.
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
						+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) values (4651" + i + ", '0004651" + i
						+ "', 1, 1, 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), (select min(STAY_ID) from STAY where STAYTYPE = 1 and STAYNR = 30), "
						+ "46501, 46501, 1, 3, 0, 0, 'N', 'N')");
				// Each item gets a link row with the same ID, which the delivery scan refers to.
				st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (4651" + i + ", 4651" + i + ")");
				// One out scan per item: each points at the item link and at the customer,
				// delivery point, distribution point, product and size links. The scan minute
				// follows i, and the planned delivery date is the route date.
				st.execute("insert into DELIVERYSCAN (BUSINESSUNIT_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
						+ "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, PLANTDEPARTMENT_ID, SCANTIMESTAMP, PLANNEDDELIVERYDATE, CHARGEWASHING, FROMSTOCK, OUTSCANNODELIVERY) values (1, 4651" + i + ", " + c + ", 46501, "
						+ "46501, 46501, 46501, 1, (select min(PLANTDEPARTMENT_ID) from PLANTDEPARTMENT where PLANT_ID = 1), TIMESTAMP '2026-12-20 10:0" + i + ":00', DATE '2026-12-21', 'Y', 'N', 0)");
			}
			// the customer's delivery days (the customer screen's), for the next delivery date the tab shows
			st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE) select " + c + ", DAY_ID, 1, 2 from DAY");
			// the customer's stop on a route driven on the route date
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (46501, 'W46501', 1, 0)");
			// The driving day is the DAY row whose DAYNUMBER equals
			// ABSUtil.getABSDayOfWeek(routeDate), so the route is driven on the route date's
			// weekday; min picks one if several rows match.
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE, "
					+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
					+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
					+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) values (46501, 465, 'North', 1, "
					+ "(select min(DAY_ID) from DAY where DAYNUMBER = " + ABSUtil.getABSDayOfWeek(routeDate) + "), 1, 46501, 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, "
					+ "'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
			// The stop ties the new customer and delivery point 46501 to route 46501, active over
			// a range that contains the route date.
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (46501, 46501, 46501, " + c + ", 46501, 4, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
		}

		// the conditions the customer tab's grid reads with (CustomerScansAndCountsTable): the form's business unit,
		// plant and packing department, the customer, its delivery point and next delivery date
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PROCESSING_BUSINESSUNIT_ID", 1, Long.valueOf(1), 9);
		sc.addCondition("PROCESSING_PLANT_ID", 1, Long.valueOf(1), 9);
		sc.addCondition("PROCESSING_PLANTDEPARTMENT_ID", 1, Long.valueOf(1), 9);
		sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(c), 9);
		sc.addCondition("DELIVERY_POINT_ID", 1, Long.valueOf(46501), 9);
		sc.addCondition("NEXT_DELIVERY_DATE", 1, routeDate, 9);
		// A single row is expected because only one distribution point was made; the failure
		// message prints the rows returned.
		ArrayList rows = proxy.getScanMgr().getScansAndCountsPerCustomer(sc);
		assertEquals(1, rows.size(), String.valueOf(rows));
		ScanAndCount row = (ScanAndCount) rows.get(0);
		// The row is for distribution point 46501 and carries its department, 46501.
		assertEquals(46501, row.getDistributionPoint().getID());
		assertEquals(46501, row.getDistributionPoint().getDepartment().getID(), "the generation dialog takes the point's department");
		// Three out scans, one for each item inserted in the loop.
		assertEquals(3, row.getScansOUT());
	}
}
