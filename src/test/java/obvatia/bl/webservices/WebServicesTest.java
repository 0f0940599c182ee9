package obvatia.bl.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.IAppServer;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservices.id.ItemDispenseMobileWS;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dto.id.ItemDispenseSyncronizeRequestDTO;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.dto.id.ItemDispenseWearerAssignmentDTO;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.dto.la.LAOccupancyLevelsTransactionDTO;
import obvatia.dto.la.LAProductSeqChangesTransactionDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.dto.la.LAScanTransactionDTO;
import obvatia.dto.ga.GAResponseDTO;
import obvatia.dto.ga.GAScanTransactionDTO;
import obvatia.dto.si.SIWebUserDTO;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSCripto;

/**
 * The server's web services (IWebservicesMgr, reached over the RemoteBridge as the services' front end calls it, and
 * the packing assistant's requests handed to IAppServer.processWebServiceRequest): a web user made as the web user
 * screen saves it, linked to a clinic with a ward, a sheet on the ward's lists and one sheet in the pool, logs on in
 * the linen assistant, the garment assistant and the SI tag app, downloads the clinic's data and uploads counts,
 * scans, occupancy and count order; item dispense stops at its licence module.
 */
class WebServicesTest {

	static long customerID;
	static long webUserID;
	static long sheetID;
	static IWebservicesMgr ws;
	static IAppServer frontEnd;

	/** The clinic, its ward with the sheet, the web user of the clinic and the proxies of the web services. */
	@BeforeAll
	static synchronized void webUser() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (23501, 'W35', 'Web', 2, 1)");
			st.execute("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE, BATCHCHECK) values (23501, 'W35', 'N')");
			st.execute("insert into SALESAREA (SALESAREA_ID, CODE) values (23501, 'W35')");
		}
		Customer customer = new Customer();
		customer.setNumber(23501);
		customer.setName("Clinic Web");
		customer.setSearchName("CLINIC WEB");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1000));
		customer.setCurrency(new Currency(23501));
		customer.setMarketSegment(new MarketSegment(23501));
		customer.setSalesArea(new SalesArea(23501));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		customerID = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (23501, " + customerID + ", 'WARD', 'Ward', 'Y')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (23501, " + customerID + ", 1, 'Surgery', 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (23501, 23501, 23501, 1, 'Surgery ward', 'Y', 0)");
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (23501, 'LIN23501')");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (23501, 'SHT23501', 23501)");
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (23501, 'F23501', 'Y')");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (23501, 'S23501', 'Single', 'N', 'N')");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (23502, 'D23502', 'Double', 'N', 'N')");
		}
		Product sheet = new Product();
		sheet.setProductGroup(new ProductGroup(23501));
		sheet.setCode("SHEET23501");
		sheet.setShortDescription("Bed sheet");
		sheetID = proxy.getProductMgr().addProduct(sheet);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (23501, " + customerID + ", " + sheetID + ", 23501, 23501, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) "
					+ "values (23501, 23501, " + sheetID + ", 23501, 23501, 1)");
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) "
					+ "values (23502, 23501, " + sheetID + ", 23502, 23501, 2)");
			// the linen assistant's product of the customer (no code of the program fills this table: the database's)
			st.execute("insert into LACUSTOMERPRODUCT (LACUSTOMERPRODUCT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (23501, " + customerID + ", " + sheetID + ", 23501, 23501)");
			// a sheet of the customer's pool at the ward
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
			long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20");
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK, DISTRIBUTIONPOINT_ID) "
					+ "values (23501, '23501001', 1, 1, 1, " + status + ", " + stay + ", " + sheetID + ", 23501, 23501, 3, 0, 0, 'N', 'N', 23501)");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (23501, DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (23501, 23501)");
		}
		// the web user as the web user screen (WebUserDialog) saves a new one
		WEBUser wu = new WEBUser();
		wu.setLoginName("NURSE23501");
		wu.setPassword("Ward23501");
		wu.setActive(true);
		wu.setAccessGarments(true);
		wu.setAccessNonGarments(true);
		wu.setLanguage(new Language(1));
		wu.setPlant(new Plant(1));
		webUserID = proxy.getCustomerMgr().genericCreate(wu);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, CUSTOMER_ID, WEBUSER_ID) values (23501, " + customerID + ", " + webUserID + ")");
		}
		IRemoteBridge bridge = (IRemoteBridge) LocateRegistry.getRegistry("localhost", RunningServer.rmiPort()).lookup("RemoteBridge");
		ws = (IWebservicesMgr) ProxyAppServer.createProxy(IWebservicesMgr.class, bridge::invoke, proxy.getLocalSessionUUID());
		// the web service front end hands the packing assistant's requests to the server without a session of its own
		frontEnd = (IAppServer) ProxyAppServer.createProxy(IAppServer.class, bridge::invoke, null);
	}

	/** A nurse logs on in the linen assistant and downloads her customer's wards, products and their lists. */
	@Test
	void linenAssistantDownloadsItsCustomer() throws Exception {
		LAResponseDTO r = ws.loginWebUserAndRetrieveData("1.00", "NURSE23501", ABSCripto.encryptPassword("Ward23501"), "PHONE23501");
		assertEquals("OK", r.getErrorCode());
		assertEquals(webUserID, r.getWebUser().getWebUserID());
		assertEquals(customerID, r.getWebUser().getCustomers().get(0).getCustomerID());
		r = ws.downloadCustomerDepartmentDataLA(customerID);
		assertEquals("OK", r.getErrorCode());
		assertEquals(23501, r.getConsumptionPoints().get(0).getConsumptionPointID());
		r = ws.downloadCustomerProductDataLA("1.00", webUserID, customerID);
		assertEquals("OK", r.getErrorCode());
		assertEquals(sheetID, r.getProducts().get(0).getProductID());
		r = ws.downloadCustomerPLPDDataLA(customerID);
		assertEquals("OK", r.getErrorCode());
		assertEquals(2, r.getPlpd().size());
		r = ws.downloadUIDataLA("1.00", webUserID, customerID);
		assertEquals("OK", r.getErrorCode());
		assertTrue(r.getUniqueItems().get(0).getUniqueItems().contains("23501001"));
		assertEquals("OK", ws.downloadReplSchedDataLA(customerID).getErrorCode());
		assertEquals("OK", ws.downloadDeliveryDataLA(customerID).getErrorCode());
		assertEquals(customerID, ws.refreshCustomerDataLA(webUserID).getWebUser().getCustomers().get(0).getCustomerID());
	}

	/** A wrong password, an unknown name and a web user without customers are told apart at the log-on. */
	@Test
	void linenAssistantRefusesTheLogOn() throws Exception {
		assertEquals("WU005", ws.loginWebUserAndRetrieveData("1.00", "NURSE23501", ABSCripto.encryptPassword("wrong"), "PHONE23501").getErrorCode());
		assertEquals("WU001", ws.loginWebUserAndRetrieveData("1.00", "NOBODY23501", ABSCripto.encryptPassword("Ward23501"), "PHONE23501").getErrorCode());
		assertEquals("WU004", ws.refreshCustomerDataLA(-23501).getErrorCode());
	}

	/** The stock counted at the ward is uploaded: it becomes the ward's on site inventory and an internet order line. */
	@Test
	void linenAssistantUploadsACount() throws Exception {
		LACountTransactionDTO count = new LACountTransactionDTO();
		count.setTransactionType(2);
		count.setCustomerID(customerID);
		count.setConsumptionPointID(23501);
		count.setProductListPerDistributionPointID(23501);
		count.setRequestedDelDate(20270105L);
		count.setTransactionTimestamp(java.sql.Timestamp.valueOf("2027-01-04 09:30:00").getTime());
		count.setEnteredQuantity(12);
		count.setMDiff(12);
		count.setNormStockQty(20);
		count.setStandardDelQty(8);
		count.setOverruleStandardDelQty("-");
		ArrayList<LACountTransactionDTO> counts = new ArrayList<LACountTransactionDTO>();
		counts.add(count);
		assertEquals("OK", ws.uploadCountTransactions(counts, webUserID, false).getErrorCode());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(12, one(st, "select QUANTITY from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 23501 and ORIGIN = 7"));
			assertEquals(12, one(st, "select L.QUANTITY from INTERNETORDER O, INTERNETORDERLINE L where L.INTERNETORDER_ID = O.INTERNETORDER_ID "
					+ "and O.STATUS = 2 and L.PRODUCTCODE = 'SHEET23501'"));
		}
	}

	/** A count confirmed at once is processed: the ward's order (the ward is delivered Monday to Friday) becomes a delivery variation. */
	@Test
	void linenAssistantConfirmsACount() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) select 23501, DAY_ID from DAY where DAYNUMBER <= 5 "
					+ "and not exists (select 1 from DELIVERYDAY where DEPARTMENT_ID = 23501)");
		}
		LACountTransactionDTO count = new LACountTransactionDTO();
		count.setTransactionType(2);
		count.setCustomerID(customerID);
		count.setConsumptionPointID(23501);
		count.setProductListPerDistributionPointID(23502);
		count.setRequestedDelDate(20270106L);
		count.setTransactionTimestamp(java.sql.Timestamp.valueOf("2027-01-05 09:30:00").getTime());
		count.setEnteredQuantity(7);
		count.setMDiff(7);
		count.setNormStockQty(10);
		count.setStandardDelQty(3);
		count.setOverruleStandardDelQty("-");
		ArrayList<LACountTransactionDTO> counts = new ArrayList<LACountTransactionDTO>();
		counts.add(count);
		// a department loaded without its delivery days never finds the next delivery day
		assertEquals("OK", assertTimeoutPreemptively(Duration.ofSeconds(60), () -> ws.uploadCountTransactions(counts, webUserID, true)).getErrorCode());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(3, one(st, "select O.STATUS from INTERNETORDER O, INTERNETORDERLINE L where L.INTERNETORDER_ID = O.INTERNETORDER_ID "
					+ "and L.SIZEDEFINITION_LINK_ID = 23502"));
			// a stock count (origin 2) of 7 against a ward list without norm stock
			assertEquals(-7, one(st, "select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 23501 and SIZEDEFINITION_ID = 23502 and ORIGIN = 2 "
					+ "and DELIVERYDATE = DATE '2027-01-06'"));
		}
	}

	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** The sheets read at the ward are uploaded: each known item gets its count scan. */
	@Test
	void linenAssistantUploadsScans() throws Exception {
		LAScanTransactionDTO scan = new LAScanTransactionDTO();
		scan.setTransactionType(1);
		scan.setCustomerID(customerID);
		scan.setConsumptionPointID(23501);
		scan.setIdCode("23501001,23501002");
		scan.setScanTimestamp(System.currentTimeMillis());
		ArrayList<LAScanTransactionDTO> scans = new ArrayList<LAScanTransactionDTO>();
		scans.add(scan);
		long before;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			before = one(st, "select count(*) from SCAN where PRIMARYID = '23501001'");
		}
		assertEquals("OK", ws.uploadScanTransactions(scans, "WS01").getErrorCode());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(before + 1, one(st, "select count(*) from SCAN where PRIMARYID = '23501001'"));
			assertEquals(0, one(st, "select count(*) from MULTIREADSCANBATCHCONTENTS where IDCODE = '23501001'"));
		}
	}

	/** The ward's occupancy and the order in which its products are counted are uploaded from the linen assistant. */
	@Test
	void linenAssistantUploadsOccupancyAndCountOrder() throws Exception {
		LAOccupancyLevelsTransactionDTO occupancy = new LAOccupancyLevelsTransactionDTO();
		occupancy.setDepartmentID(23501);
		occupancy.setOccupationLevel(17);
		ArrayList<LAOccupancyLevelsTransactionDTO> levels = new ArrayList<LAOccupancyLevelsTransactionDTO>();
		levels.add(occupancy);
		assertEquals("OK", ws.uploadOccupationLevelsTransactions(levels).getErrorCode());
		ArrayList<LAProductSeqChangesTransactionDTO> order = new ArrayList<LAProductSeqChangesTransactionDTO>();
		for (long plpd : new long[] { 23502, 23501 }) {
			LAProductSeqChangesTransactionDTO change = new LAProductSeqChangesTransactionDTO();
			change.setConsumptionPointID(23501);
			change.setProductListPerDistributionPointID(plpd);
			order.add(change);
		}
		assertEquals("OK", ws.uploadProductSeqChangesTransactions(order).getErrorCode());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(17, one(st, "select OCCUPANCY from DEPARTMENT where DEPARTMENT_ID = 23501"));
			assertEquals(1, one(st, "select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 23502"));
			assertEquals(2, one(st, "select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 23501"));
		}
	}

	/** The garment assistant's web user logs on and downloads the customer's products. */
	@Test
	void garmentAssistantDownloadsItsCustomer() throws Exception {
		GAResponseDTO r = ws.loginWebUserAndRetrieveDataGA("1.00", "NURSE23501", ABSCripto.encryptPassword("Ward23501"), "PHONE23501");
		assertEquals("OK", r.getErrorCode());
		assertEquals(webUserID, r.getWebUser().getWebUserID());
		assertEquals("OK", ws.refreshCustomerDataGA(webUserID).getErrorCode());
		assertEquals("OK", ws.downloadCustomerProductDataGA("1.00", webUserID, customerID).getErrorCode());
		assertEquals("OK", ws.downloadUIDataGA("1.00", webUserID, customerID).getErrorCode());
		assertEquals("WU005", ws.loginWebUserAndRetrieveDataGA("1.00", "NURSE23501", ABSCripto.encryptPassword("wrong"), "PHONE23501").getErrorCode());
	}

	/** The garment assistant sends the soiled sheet back to the laundry: the sheet is received in the plant. */
	@Test
	void garmentAssistantSendsASheetToTheLaundry() throws Exception {
		GAScanTransactionDTO scan = new GAScanTransactionDTO();
		scan.setTransactionType(5);
		scan.setCustomerID(customerID);
		scan.setIdCode("23501001");
		scan.setScanTimestamp(System.currentTimeMillis());
		ArrayList<GAScanTransactionDTO> scans = new ArrayList<GAScanTransactionDTO>();
		scans.add(scan);
		assertEquals("OK", ws.uploadScanTransactionsGA(scans, "WS01").getErrorCode());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 30"), one(st, "select STAY_ID from UNIQUEITEM where UNIQUEITEM_ID = 23501"));
		}
	}

	/** The SI tag app's web user logs on; an ID code that names no residential item is answered as such. */
	@Test
	void siTagLogsOnAndLooksUpAnItem() throws Exception {
		SIWebUserDTO r = ws.loginWebUserSI("1.00", "NURSE23501", ABSCripto.encryptPassword("Ward23501"), "PHONE23501");
		assertEquals("OK", r.getErrorCode());
		assertEquals(webUserID, r.getWebUserID());
		assertEquals("SI001", ws.retrieveClientItemSI("NOITEM23501", webUserID, "1.00", "PHONE23501").getErrorCode());
		assertEquals("WU001", ws.loginWebUserSI("1.00", "NOBODY23501", ABSCripto.encryptPassword("Ward23501"), "PHONE23501").getErrorCode());
	}

	/** Item dispense synchronizes only where the ITEMDISPENSE module is licensed: here it is not. */
	@Test
	void itemDispenseStopsAtTheLicence() throws Exception {
		ItemDispenseSyncronizeRequestDTO rq = new ItemDispenseSyncronizeRequestDTO();
		rq.setWebUserLoginName("NURSE23501");
		rq.setWebUserPassword(ABSCripto.encryptPassword("Ward23501"));
		assertEquals("WU008", ws.synchronizeDataItemDispense(rq).getErrorCode());
		rq.setWebUserPassword(ABSCripto.encryptPassword("wrong"));
		assertEquals("WU005", ws.synchronizeDataItemDispense(rq).getErrorCode());
	}

	/**
	 * A clean issue or a closed flag uploaded by item dispense that the database refuses (the row is held by another
	 * station's transaction) fails the upload, as the service's other faults do, instead of being dropped while the rest is
	 * committed and the device told OK. The upload is run past the licence check, as synchronizeData runs it.
	 */
	@Test
	void itemDispenseFailsACleanIssueItCannotStore() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (23501, " + customerID + ", 1, 'A. Nurse')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) "
					+ "values (23501, 23501, " + customerID + ", 1, 1, 23501)");
		}
		ItemDispenseMobileWS itemDispense = new ItemDispenseMobileWS(AppServer.getInstance().getSessionByWorkStation("WS01"));
		Field webUser = ItemDispenseMobileWS.class.getDeclaredField("webUser");
		webUser.setAccessible(true);
		webUser.set(itemDispense, new WEBUser());
		ItemDispenseWearerAssignmentDTO issue = new ItemDispenseWearerAssignmentDTO();
		issue.setUniqueItemId(23501);
		issue.setEmploymentId(23501L);
		issue.setIssueDistributionPointId(23501);
		issue.setCleanIssueDate(java.sql.Timestamp.valueOf("2027-01-06 08:00:00").getTime());
		ArrayList<ItemDispenseWearerAssignmentDTO> issues = new ArrayList<ItemDispenseWearerAssignmentDTO>();
		issues.add(issue);
		ItemDispenseSyncronizeRequestDTO rq = new ItemDispenseSyncronizeRequestDTO();
		rq.setWearerAssignmentList(issues);
		Method upload = ItemDispenseMobileWS.class.getDeclaredMethod("processUploadedData", Transaction.class, ItemDispenseSyncronizeRequestDTO.class);
		upload.setAccessible(true);
		try (Connection other = RunningServer.database(); Statement st = other.createStatement()) {
			other.setAutoCommit(false);
			st.executeUpdate("update UNIQUEITEM set WASHESTOTAL = WASHESTOTAL where UNIQUEITEM_ID = 23501");
			Transaction trans = TransactionManager.getInstance().getServerTransaction();
			try {
				assertThrows(InvocationTargetException.class, () -> upload.invoke(itemDispense, trans, rq));
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
				other.rollback();
			}
		}
		// a flag closed on the device, whose row the database cannot remove, fails the upload the same way
		ItemDispenseUIFlagDTO flag = new ItemDispenseUIFlagDTO();
		flag.setUniqueItemId(23501);
		flag.setFlagId(23501);
		flag.setClosedDate(java.sql.Timestamp.valueOf("2027-01-06 08:00:00").getTime());
		ItemDispenseSyncronizeRequestDTO flags = new ItemDispenseSyncronizeRequestDTO();
		flags.setUniqueItemFlagList(java.util.List.of(flag));
		try (Connection other = RunningServer.database(); Statement st = other.createStatement()) {
			st.execute("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (23501, 23501, DATE '2027-01-05')");
			other.setAutoCommit(false);
			st.executeUpdate("update UNIQUEITEMFLAG set STARTDATE = STARTDATE where UNIQUEITEM_ID = 23501");
			Transaction trans = TransactionManager.getInstance().getServerTransaction();
			try {
				assertThrows(InvocationTargetException.class, () -> upload.invoke(itemDispense, trans, flags));
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
				other.rollback();
			}
		}
	}

	/**
	 * The packing assistant (a request of workstation WS01, as the web service front end hands it to the server) asks for
	 * a packing note: from a device the plant does not know, and from its own device by a note number that names no note.
	 */
	@Test
	void packingAssistantRefusesUnknownDevicesAndNotes() throws Exception {
		WebServiceResponse response = frontEnd.processWebServiceRequest(packingNoteRequest(23599, 1, 23599));
		assertTrue(response.getWebServiceHeaderResponse().contains("PAS002"), response.getWebServiceHeaderResponse());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, BUSINESSUNIT_ID, CODE, PACKINGASSISTANTWORKSTATION_ID) "
					+ "select 23501, 1, 1, 'PA23501', 1 from DUAL where not exists (select 1 from MOBILEDEVICE where MOBILEDEVICE_ID = 23501)");
		}
		response = frontEnd.processWebServiceRequest(packingNoteRequest(23501, 1, 23599));
		assertTrue(response.getWebServiceHeaderResponse().contains("PAS011"), response.getWebServiceHeaderResponse());
	}

	/** The packer scans the note number of a new packing note of the ward: the note is handed out, with its customer and ward. */
	@Test
	void packingAssistantHandsOutAScannedNote() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, BUSINESSUNIT_ID, CODE, PACKINGASSISTANTWORKSTATION_ID) "
					+ "select 23501, 1, 1, 'PA23501', 1 from DUAL where not exists (select 1 from MOBILEDEVICE where MOBILEDEVICE_ID = 23501)");
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUS_ID, TRANSPORTARTICLE_ID) "
					+ "values (23501, 235010, 23501, 23501, DATE '2027-01-05', 1, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), "
					+ "(select min(TRANSPORTARTICLE_ID) from TRANSPORTARTICLE))");
		}
		WebServiceResponse response = frontEnd.processWebServiceRequest(packingNoteRequest(23501, 1, 235010));
		assertTrue(response.getWebServiceHeaderResponse().contains("OK"), response.getWebServiceHeaderResponse());
		assertTrue(response.getWebServiceResponse().contains("<PNID>23501</PNID>"), response.getWebServiceResponse());
		assertTrue(response.getWebServiceResponse().contains("Clinic Web"), response.getWebServiceResponse());
	}

	/** The count and the delivered quantities of a packing note go to their own functions: a note that is not there is refused, so is a query transaction. */
	@Test
	void packingAssistantCountsOnlyKnownNotes() throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, BUSINESSUNIT_ID, CODE, PACKINGASSISTANTWORKSTATION_ID) "
					+ "select 23501, 1, 1, 'PA23501', 1 from DUAL where not exists (select 1 from MOBILEDEVICE where MOBILEDEVICE_ID = 23501)");
		}
		WebServiceRequest request = new WebServiceRequest();
		request.setWorkStationNumber("WS01");
		request.setWebServiceHeaderRequest("<ABSServiceHeader><TransactionType>U</TransactionType><Function>Count</Function></ABSServiceHeader>");
		request.setWebServiceRequest("<PackingAssistantCountRequest><MobileDeviceID>23501</MobileDeviceID><PackingNoteID>23599</PackingNoteID></PackingAssistantCountRequest>");
		WebServiceResponse response = frontEnd.processWebServiceRequest(request);
		assertTrue(response.getWebServiceHeaderResponse().contains("PAS011"), response.getWebServiceHeaderResponse());
		request.setWebServiceRequest("<PackingAssistantDeliveredQuantityRequest><MobileDeviceID>23501</MobileDeviceID><PackingNoteID>23599</PackingNoteID>"
				+ "</PackingAssistantDeliveredQuantityRequest>");
		response = frontEnd.processWebServiceRequest(request);
		assertTrue(response.getWebServiceHeaderResponse().contains("PAS011"), response.getWebServiceHeaderResponse());
		request.setWebServiceHeaderRequest("<ABSServiceHeader><TransactionType>Q</TransactionType><Function>DeliveredQuantity</Function></ABSServiceHeader>");
		response = frontEnd.processWebServiceRequest(request);
		assertTrue(response.getWebServiceHeaderResponse().contains("ABS006"), response.getWebServiceHeaderResponse());
		// a new note of the ward is counted
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUS_ID, TRANSPORTARTICLE_ID) "
					+ "values (23502, 235020, 23501, 23501, DATE '2027-01-05', 1, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), "
					+ "(select min(TRANSPORTARTICLE_ID) from TRANSPORTARTICLE))");
		}
		request.setWebServiceHeaderRequest("<ABSServiceHeader><TransactionType>U</TransactionType><Function>Count</Function></ABSServiceHeader>");
		request.setWebServiceRequest("<PackingAssistantCountRequest><MobileDeviceID>23501</MobileDeviceID><PackingNoteID>23502</PackingNoteID></PackingAssistantCountRequest>");
		response = frontEnd.processWebServiceRequest(request);
		assertTrue(response.getWebServiceHeaderResponse().contains("OK"), response.getWebServiceHeaderResponse());
		assertTrue(response.getWebServiceResponse().contains("<PNID>23502</PNID>"), response.getWebServiceResponse());
	}

	private static WebServiceRequest packingNoteRequest(long mobileDeviceID, int action, long scannedNoteNumber) {
		WebServiceRequest request = new WebServiceRequest();
		request.setWorkStationNumber("WS01");
		request.setWebServiceHeaderRequest("<ABSServiceHeader><TransactionType>U</TransactionType><Function>PackingNote</Function></ABSServiceHeader>");
		request.setWebServiceRequest("<PackingAssistantPackingnoteRequest><MobileDeviceID>" + mobileDeviceID + "</MobileDeviceID><Action>" + action
				+ "</Action><RouteControlID>-1</RouteControlID><PlantDepartmentID>-1</PlantDepartmentID><ScannedNoteNumber>" + scannedNoteNumber
				+ "</ScannedNoteNumber></PackingAssistantPackingnoteRequest>");
		return request;
	}
}
