/*
 * Checks the screens opened by the garment and scan menu rows through the server calls those
 * screens make. It first confirms each new menu row names a loadable screen class with a Frame
 * constructor. It then covers customer setup for dispensers, dispenser create, load, update and
 * delete, and the lookup of a customer's dispenser interface. It also covers the wearer of an
 * employment to issue, reason codes filtered per dialog, and the start-rent settings. Fixtures are
 * written either through the proxy managers or with plain SQL over RunningServer.database(), and
 * several tests build on WearerTest's helpers.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * The screens that the menu rows of the garment and scan groups open and no row opened before: the garment
 * dispensers of a customer (CustomerGarmentDispenserTable with JCustomerGarmentDispenser), the issue of garments to
 * a wearer without a work order (IssueGarmentsDirectForm and IssueGarmentsFromStockForm with JWIIssueGarments) and
 * the purchase requisitions (PurchaseRequisitionForm with JPurchaseRequisition): the rows, and the calls the screens
 * make, in order.
 */
class DispenserTest {

	/**
	 * Returns the first column of the first row as a long, or -1 when the query returns no row;
	 * only the result set is closed, and the caller keeps the statement.
	 */
	private static long value(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/**
	 * Each new menu row names a screen as MainFrame opens one: obvatia.forms.PACKAGE.CODE plus Table for a grid-only
	 * dialog, else Form, made with the main frame.
	 */
	@Test
	void eachNewMenuRowOpensItsScreen() throws Exception {
		RunningServer.admin();
		// Each pair is a dialog code and the forms package its screen class lives in.
		String[][] rows = { { "PurchaseRequisition", "garment" }, { "CustomerGarmentDispenser", "garment" },
				{ "IssueGarmentsDirect", "scan" }, { "IssueGarmentsFromStock", "scan" } };
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			for (String[] row : rows) {
				// The joins require a menu item and a menu group for the dialog, so a dialog
				// without a menu row makes rs.next() false and fails with the code as message.
				try (ResultSet rs = st.executeQuery("select D.GRIDONLY, D.DIALOGONLY, G.MENUGROUP_ID from DIALOGS D, MENUITEM M, MENUGROUP G "
						+ "where M.DIALOG_ID = D.DIALOG_ID and G.MENUGROUP_ID = M.MENUGROUP_ID and D.CODE = '" + row[0] + "'")) {
					assertTrue(rs.next(), row[0]);
					// Rows marked dialog-only are not opened this way, so each must have
					// DIALOGONLY N.
					assertEquals("N", rs.getString(2), row[0]);
					// For example, CustomerGarmentDispenser with GRIDONLY Y resolves to
					// obvatia.forms.garment.CustomerGarmentDispenserTable; any other GRIDONLY
					// value gives the Form suffix.
					String name = "obvatia.forms." + row[1] + "." + row[0] + ("Y".equals(rs.getString(1)) ? "Table" : "Form");
					// Loading with initialize false does not run static initializers; a missing
					// class or a missing public Frame constructor throws and fails the test before
					// assertNotNull.
					assertNotNull(Class.forName(name, false, DispenserTest.class.getClassLoader()).getConstructor(Frame.class), name);
				}
			}
		}
	}

	/**
	 * A new customer given the seeded weekly delivery scheme on two days and garment deliveries on them, as the customer
	 * screen saves it: the scheme's days are kept with the customer (the garment days stay open when it is changed), and
	 * the dispensers' customer search, which keeps customers with a garment delivery day, finds it.
	 */
	@Test
	void aNewCustomerKeepsItsDeliverySchemeAndIsFoundForDispensers() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Customer customer = new Customer();
		customer.setNumber(45701);
		customer.setName("Dispenser Clinic");
		customer.setSearchName("DISPCLINIC");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1000));
		customer.setCurrency(new Currency(1000));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setInvoiceFrequency(new InvoiceFrequency(10));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		customer.setInvoiceAddress(new Address());
		CustomerBillingInfo billing = new CustomerBillingInfo();
		billing.setInvoiceAddress(new Address());
		billing.setPaymentTerms(new PaymentTerms(1));
		customer.setCustomerBillingInfo(billing);
		// Takes the first delivery scheme the manager returns, and uses its ID for the customer's
		// per-week scheme.
		DeliveryScheme weekly = (DeliveryScheme) proxy.getCustomerMgr().genericGetAll(null, DeliveryScheme.class).get(0);
		CustomerDeliverySchemePerWeek scheme = new CustomerDeliverySchemePerWeek(weekly.getID());
		// The scheme's days and the garment delivery days use the same IDs, 2 and 4.
		scheme.setAllDays(new ArrayList(Arrays.asList(new Day(2), new Day(4))));
		customer.setAllDeliverySchemes(new ArrayList<DeliveryScheme>(Arrays.asList(scheme)));
		customer.setGarmentDeliveryDays(new ArrayList(Arrays.asList(new DeliveryDay(2), new DeliveryDay(4))));
		long id = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Two active rows are expected for the scheme and the new customer, one per chosen
			// day.
			assertEquals(2, value(st, "select count(*) from CUSTOMERDELIVERYSCHEME where ACTIVE = 'Y' and DELIVERYSCHEME_ID = " + weekly.getID()
					+ " and CUSTOMER_ID = " + id));
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customernumber", 1, Long.valueOf(45701), 9);
		// The condition is added with a null value; the search must still find exactly the one
		// customer numbered 45701.
		sc.addCondition("selectgarmentcustomers", 1, null, 9);
		assertEquals(1, proxy.getCustomerMgr().getAllCustomersForSearchField(null, sc, false, false).size());
	}

	/**
	 * A dispenser made on the customer's dispenser table: saved as JCustomerGarmentDispenser maps it, listed for the
	 * customer, loaded with the customer's number and name (the dialog shows them), changed and removed.
	 */
	@Test
	void aGarmentDispenserOfACustomerIsAddedChangedAndRemoved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The dispenser hangs on the customer the WearerTest helper provides; the number and name
		// checked below come from that customer.
		WearerTest.customer();
		Customer customer = new Customer(WearerTest.customerID);
		GarmentDispenser dispenser = new GarmentDispenser();
		dispenser.setCustomer(customer);
		dispenser.setCode("GD32501");
		dispenser.setDescription("Locker bank hall A");
		dispenser.setDispenserNumber(3);
		dispenser.setSortAddress1("Row 1");
		dispenser.setDeliveryPoint(new DeliveryPoint(12001));
		// The created ID is set back on the object, so the load and delete below address the saved
		// row.
		dispenser.setID(proxy.getGarmentMgr().genericCreate(dispenser));

		SelectionCriteria sc = new SelectionCriteria();
		// Exactly one dispenser is expected for the customer, so the customer must have no other
		// dispensers.
		sc.addCondition("customer_id", 1, Long.valueOf(customer.getID()), 9);
		ArrayList rows = proxy.getGarmentMgr().genericGetAll(sc, GarmentDispenser.class);
		assertEquals(1, rows.size());
		assertEquals("GD32501", ((GarmentDispenser) rows.get(0)).getCode());

		// The load must fill in the customer's number and name as well as the delivery point,
		// since the dialog shows them.
		GarmentDispenser shown = (GarmentDispenser) proxy.getGarmentMgr().genericLoad(dispenser.getID(), GarmentDispenser.class);
		assertEquals(12001, shown.getCustomer().getNumber());
		assertEquals("Garage Ost", shown.getCustomer().getName());
		assertEquals(12001, shown.getDeliveryPoint().getID());
		shown.setDescription("Locker bank hall B");
		proxy.getGarmentMgr().genericUpdate(shown);
		// Reloaded after the update, so the new description is read from storage.
		shown = (GarmentDispenser) proxy.getGarmentMgr().genericLoad(dispenser.getID(), GarmentDispenser.class);
		assertEquals("Locker bank hall B", shown.getDescription());

		proxy.getGarmentMgr().genericDelete(dispenser.getID(), GarmentDispenser.class);
		// The same criteria after the delete return no dispenser.
		assertEquals(0, proxy.getGarmentMgr().genericGetAll(sc, GarmentDispenser.class).size());
	}

	/**
	 * The parent of the dispensers on the table: the customer's dispenser interface, which decides the fields the
	 * dispenser dialog offers; a customer without one has none.
	 */
	@Test
	void theDispenserInterfaceOfTheCustomerIsFound() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The interface row uses 32501 for both its ID and customer; INTERFACEI 3 and
			// CUSTOMERRELATEDPOOL Y are what the assertions read back.
			st.execute("insert into CUSTOMERGARMENTDISPENSER (CUSTOMERGARMENTDISPENSER_ID, CUSTOMER_ID, CUSTOMERRELATEDPOOL, ENHANCED, EXPORTTOGD, "
					+ "GENERALPOOL, GENERALPOOLORDERING, IMPORTGARMTRANS, IMPORTIDCODELENGTH, IMPORTWEARERTRANS, INTERFACEI, NOREGULAROUTSCAN, NUMBERERRORS, "
					+ "NUMBERTRANSEXPORTED, NUMBERTRANSIMPORTED, PROCESSINSCAN, PROCESSOUTSCAN, USEWEARERIDFIELD) "
					+ "values (32501, 32501, 'Y', 'N', 'N', 'N', 0, 'N', 0, 'N', 3, 0, 0, 0, 0, 'N', 'N', 0)");
		}
		CustomerGarmentDispenser cgd = proxy.getGarmentMgr().getCustomerGarmentDispenserNoErrorMessage(32501);
		assertNotNull(cgd);
		assertEquals(3, cgd.getInterfaceI());
		assertTrue(cgd.isCustomerRelatedPool());
		// For a customer with no interface row this call returns null rather than raising.
		assertNull(proxy.getGarmentMgr().getCustomerGarmentDispenserNoErrorMessage(32502));
	}

	/**
	 * The wearer issue screen shows the employment chosen with its wearer (number and name; whether it is a pool's
	 * dummy wearer decides which garments it may get).
	 */
	@Test
	void theIssueScreenGetsTheWearerOfTheEmployment() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WearerTest.customer();
		// addWearerAndLocker returns the wearer's ID, and WearerTest.listed finds the employment
		// made for it.
		long wearerID = proxy.getGarmentMgr().addWearerAndLocker(WearerTest.newWearer(32501, "Ida", "Lorenz"));
		WearerEmployment employment = WearerTest.listed(proxy, wearerID);
		// The issue date is today, passed in the long form that ABSUtil.fromDateToLong gives.
		WearerEmployment toIssue = proxy.getGarmentMgr().getWearerEmploymentToIssue(employment.getID(),
				ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
		assertEquals(wearerID, toIssue.getWearer().getID());
		assertEquals(32501, toIssue.getWearer().getWearerNumber());
		// The full name is expected to equal only the surname given to newWearer.
		assertEquals("Lorenz", toIssue.getWearer().getFullName());
	}

	/**
	 * The reason codes the wearer issue screens offer: the garment reasons linked to their dialog (the reason code
	 * screen's dialogs per reason code), as ReasonCodeComboBox asks for them.
	 */
	@Test
	void theIssueScreensOfferTheReasonsOfTheirDialog() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Reason 32501 is a garment reason and not a linen reason; below it is linked to one
			// dialog only.
			st.execute("insert into REASONCODE (REASONCODE_ID, CODE, INTERNETSELECTABLE, ALLOWPREPCHARGES, GARMENTREASON, LINENREASON, EXPORTTOHANDHELD, "
					+ "CANCELINVOICE, INVOICEADJUSTMENT, FIRSTISSUE, INVENTORYTRIGGER, CHARGERESIDUALVALUE, CHARGERESTOCKINGFEE, REASONMAKECOGUNIQUEITEM, "
					+ "PROCESSLOSTITEMS, CUSTOMERUNDELIVERED, SAMPLEISSUE, REGPHYSICALSTOCKTRANS, DRIVERSALES, CALCULATERENTONSTOCK, SERVICETRUCK, "
					+ "DEFAULTREASONFORLABELING, DEFAULTREASONUNDORECEIVEPO, DEFAULTRECEIVESDOPUSH, EXCLUDEEXCESSCHARGE, ADJUSTCIRCFROMFIXEDDELIVERY, "
					+ "RESIDENTIALREASON, STOCKINVENTORYTRANSACTION, REASONFORMAINORDER, EXCLUDESCRUTINYCHECK, CHARGEEMBLEM, CANCELORPACKDELNOTE, "
					+ "CHARGERESIDUALINSURANCE, REASONFORAPO, PHASEINOUTPRODUCTS, CORRECTDELIVERYHISTORY, STOCKREPLENISHMENTREASON, ADJUSTLOSS, ADJUSTRETURNED) "
					+ "values (32501, 'NEW32', 'N', 'N', 'Y', 'N', 'N', 0, 0, 'N', 0, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', "
					+ "'N', 'N', 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 'N', 'N')");
			// The dialog ID is looked up by code; value gives -1 when no such dialog exists.
			long direct = value(st, "select DIALOG_ID from DIALOGS where CODE = 'IssueGarmentsDirect'");
			st.execute("insert into REASONCODEDIALOGS (REASONCODE_ID, DIALOG_ID, SELECTABLE) values (32501, " + direct + ", 'Y')");
		}
		for (String dialog : new String[] { "IssueGarmentsDirect", "IssueGarmentsFromStock" }) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("garmentReason", 1, "Y", 9);
			sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);
			sc.addCondition("filterForDialog", 1, dialog, 9);
			ArrayList offered = proxy.getGarmentMgr().genericGetAll(sc, ReasonCode.class);
			// found is ORed over all offered reasons, so it is true when any of them has ID 32501.
			boolean found = false;
			for (Object o : offered)
				found |= ((ReasonCode) o).getID() == 32501;
			// The reason is expected only for IssueGarmentsDirect; finding it for
			// IssueGarmentsFromStock would mean the dialog filter was not applied.
			assertEquals(dialog.equals("IssueGarmentsDirect"), found, dialog);
		}
	}

	/**
	 * The start of the rent the issue screens propose (DEFAULTSTARTRENT, the day of issue) is among the options
	 * their start rent box shows: the box shows an option only when its setting is on.
	 */
	@Test
	void theIssueScreensOfferTheDayOfIssueAsStartOfRent() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The proposed start rent is 1, and the setting named for that option must be on so the
		// box shows it.
		assertEquals(1, proxy.getIntegerSettingValue("DEFAULTSTARTRENT"));
		assertTrue(proxy.getBooleanSettingValue("STARTRENT1TODAY"));
	}
}
