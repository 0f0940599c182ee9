package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.ra.RouteAssistantMobileWS;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.bl.webservices.IWebservicesMgr;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSCripto;
import obvatia.proxy.IAppServerMgr;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServer;

/**
 * The route assistant's web service calls, sent to the running server on this machine through its
 * RemoteBridge as a web service front end sends them: the mobile user logs on with plant and device
 * (IAppServerMgr.loginMobileUser), then IWebservicesMgr is called in that session. The log-on is refused
 * for an unknown plant, an unknown device and a device without a driver; the download of the route data
 * is refused while the route assistant module is not licensed. A modify wearer transaction of the upload is
 * handed to the service as the upload hands it on.
 */
class RouteAssistantServiceTest {

	@Test
	void theRouteAssistantGetsItsAnswers() throws Exception {
		RunningServer.client();
		IRemoteBridge bridge = (IRemoteBridge) LocateRegistry.getRegistry("localhost", RunningServer.rmiPort()).lookup("RemoteBridge");
		IAppServerMgr appServer = (IAppServerMgr) ProxyAppServer.createProxy(IAppServerMgr.class, bridge::invoke, null);
		String password = ABSCripto.encryptPassword("user1");

		WebServicesException e = assertThrows(WebServicesException.class, () -> appServer.loginMobileUser("3.0", "USER1", password, "NOPLANT", "PDA17001"));
		assertEquals("ERR_LOGIN_002", e.getMessage());
		e = assertThrows(WebServicesException.class, () -> appServer.loginMobileUser("3.0", "USER1", password, "P01", "PDA17001"));
		assertEquals("ERR_LOGIN_003", e.getMessage());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, BUSINESSUNIT_ID, CODE) values (17001, 1, 1, 'PDA17001')");
		}
		e = assertThrows(WebServicesException.class, () -> appServer.loginMobileUser("3.0", "USER1", password, "P01", "PDA17001"));
		assertEquals("ERR_LOGIN_004", e.getMessage());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE, MOBILEDEVICE_ID) "
					+ "values (17002, 1, 17002, 'Driver', DATE '2026-01-01', DATE '2099-12-31', 17001)");
		}

		UserSession session = appServer.loginMobileUser("3.0", "USER1", password, "P01", "PDA17001");
		IWebservicesMgr ws = (IWebservicesMgr) ProxyAppServer.createProxy(IWebservicesMgr.class, bridge::invoke, session.getSessionUUID());
		assertEquals("OK", ws.testConnection("USER1", "P01", "PDA17001"));
		// the device and its driver are known; the route assistant module is not licensed here
		e = assertThrows(WebServicesException.class, () -> ws.downloadAllData("3.0", "downloadAllData", "USER1", "P01", "PDA17001"));
		assertEquals("ERR_LOGIN_011", e.getMessage());
		appServer.logoutMobileUser(session.getSessionUUID());
	}

	private static long routeCustomerID;

	/** A hotel (made as the customer screen saves a new one) with a stop on a route. */
	private static synchronized long routeCustomer() throws Exception {
		if (routeCustomerID > 0)
			return routeCustomerID;
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (17011, 'R17', 'Route', 2, 1)");
			st.execute("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE, BATCHCHECK) values (17011, 'R17', 'N')");
			st.execute("insert into SALESAREA (SALESAREA_ID, CODE) values (17011, 'R17')");
		}
		Customer customer = new Customer();
		customer.setNumber(17011);
		customer.setName("Route Hotel");
		customer.setSearchName("ROUTE HOTEL");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1000));
		customer.setCurrency(new Currency(17011));
		customer.setMarketSegment(new MarketSegment(17011));
		customer.setSalesArea(new SalesArea(17011));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		long customerID = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE, PACKINGSTATUS) values (17011, DATE '2027-01-05', 1)");
			st.execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) values (17011, 17011, " + customerID + ", 0)");
		}
		routeCustomerID = customerID;
		return customerID;
	}

	/**
	 * The modify wearer transaction (type 311) as the upload of the garment transactions hands it on: a fault of the
	 * transaction is written to the route assistant's log and the upload goes on and is committed.
	 */
	private static void modifyWearer(RouteTransaction modify) throws Exception {
		RouteAssistantMobileWS ra = new RouteAssistantMobileWS(AppServer.getInstance().getSessionByWorkStation("WS01"));
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			try {
				ra.processModifyWearerTransaction(trans, modify);
			} catch (Exception e) {
				// as processAllGarmentTransactions: logged, and the upload goes on
			}
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	private static String value(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	/** The driver renames a female wearer on the device: her new name is stored and her sex stays female. */
	@Test
	void aModifiedWearerKeepsHerSex() throws Exception {
		long customerID = routeCustomer();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, SEX, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL) "
					+ "values (17011, " + customerID + ", 1, 'Ann Smith', 'SMITH', 'F', DATE '2026-01-01', DATE '2099-12-31', 'N')");
		}
		RouteTransaction modify = new RouteTransaction();
		modify.setStop(new Stop(17011));
		modify.setWearer(new Wearer(17011));
		modify.setNumberValue7(1);
		modify.setStringValue1("Ann Jones");
		modify.setStringValue3("JONES");
		modifyWearer(modify);
		assertEquals("Ann Jones", value("select FULLNAME from WEARER where WEARER_ID = 17011"));
		assertEquals("F", value("select SEX from WEARER where WEARER_ID = 17011"));
	}
}
