/*
 * Drives the delivery variations of the delivery manager against a running server and its
 * database. Each test first calls distributionPointWithProduct with an id of its own, which seeds
 * a customer, department, distribution point, size and product-list row all under that id. It then
 * works through the ProxyAppServer managers and checks the outcome either through the same
 * managers or with direct SQL. generate runs the screen's packing-note generation for one point
 * and day and collects the messages left on its callback object, and processed reads a variation's
 * PROCESSED flag. The screen test builds the Swing form and reaches its private fields and handler
 * by reflection; RouteStopTest reuses distributionPointWithProduct for its own seeding.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.InitLogger;
import obvatia.bl.RunningServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * A delivery variation kept on the delivery variations screen: added for a product of the
 * customer's product list at a distribution point, listed in the screen's grid, opened again to
 * change its quantity, and removed.
 */
class DeliveryVariationTest {

	@Test
	void aVariationIsAddedListedChangedAndRemoved() throws Exception {
		// All ids in this test are 15001, so the rows seeded here cannot match rows seeded by the
		// other tests, which each use their own id.
		ProxyAppServer proxy = RunningServer.admin();
		// The returned ID is the product that sits in the customer's product list, and the
		// variation must name that product to be listed with it.
		long productID = distributionPointWithProduct(proxy, 15001);

		// Point and size use the seeded id, and finishing method 1 is the one
		// distributionPointWithProduct inserts when it is missing, so every reference resolves to
		// an existing row.
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(15001));
		dv.setProduct(new Product(productID));
		dv.setSizeDefinition(new SizeDefinition(15001));
		dv.setFinishingMethod(new FinishingMethod(1));
		dv.setDeliveryDate(Date.valueOf("2026-12-15"));
		dv.setAmount(5);
		dv.setOrigin(3);
		// The id passed after the variation is the one all seeded rows share. A positive return is
		// the stored variation's ID, which the load, update and delete below use.
		long id = proxy.getDeliveryMgr().addDeliveryVariationsAndUnrelatedLoan(dv, 15001, true);
		assertTrue(id > 0);

		// the grid of the screen: the variations of the distribution point, with their price and rented quantity
		SelectionCriteria sc = new SelectionCriteria();
		// These conditions mirror the grid's query. Restricting them to point 15001 means only
		// this test's variation can come back.
		sc.addCondition("distributionpoint_id", 1, Long.valueOf(15001), 9);
		sc.addCondition("coloredPlantDepartment", 1, Boolean.TRUE, 9);
		sc.addCondition("fromDeliveryVariations", -1, null, -1);
		ArrayList rows = proxy.getDeliveryMgr().genericGetAll(sc, DeliveryVariations.class);
		// Exactly one row is expected because the point was freshly seeded and holds only the
		// variation added above.
		assertEquals(1, rows.size());
		DeliveryVariations listed = (DeliveryVariations) rows.get(0);
		assertEquals(id, listed.getID());
		assertEquals(5, listed.getAmount());
		// The listed row carries its product with the code, and the code is "V" plus the seeding
		// id.
		assertEquals("V15001", listed.getProduct().getCode());

		// opened with Modify: loaded on its own, the quantity changed
		DeliveryVariations loaded = (DeliveryVariations) proxy.getDeliveryMgr().genericLoad(id, DeliveryVariations.class);
		// The origin set before adding must survive the round trip through the server.
		assertEquals(3, loaded.getOrigin());
		loaded.setAmount(8);
		// The second genericLoad reads the variation again from the server, so the check proves
		// the change was stored and not only set on the local object.
		proxy.getDeliveryMgr().genericUpdate(loaded);
		assertEquals(8, ((DeliveryVariations) proxy.getDeliveryMgr().genericLoad(id, DeliveryVariations.class)).getAmount());

		// The same criteria are reused after the delete; zero rows shows the variation is gone
		// from the grid.
		proxy.getDeliveryMgr().genericDelete(id, DeliveryVariations.class);
		assertEquals(0, proxy.getDeliveryMgr().genericGetAll(sc, DeliveryVariations.class).size());
	}

	/**
	 * Saving a variation first asks for the note already made for its product on that day: with none the screen
	 * gets its "none" answer (ExhaustedResultSetException), and the server's error log gets no entry for it.
	 */
	@Test
	void aVariationWithoutANoteIsAnsweredWithoutAnErrorLogEntry() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Ids 15901 were never seeded, so no note can exist for them. The look-up must end in
		// ExhaustedResultSetException and not in some other error.
		assertThrows(ExhaustedResultSetException.class, () -> proxy.getDeliveryMgr().getPackingNoteFromDeliveryVariations(15901, 15901, 15901, 1,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-15")), "Y"));
		// the log is written in order: once the mark is there, an entry of the call would be before it
		String mark = "after the variation without a note " + System.nanoTime();
		// System.nanoTime makes the mark unique, so a mark from an earlier run in the same log
		// cannot satisfy the search.
		ExceptionHandlerServer.addToLogOnly(mark);
		// The log file is looked up in the logger's folder by its fixed name.
		Path log = new File(InitLogger.getLogFolder(), "ServerErrorLog.log").toPath();
		String text = "";
		// The entry may not be in the file yet when addToLogOnly returns. The loop rereads the
		// whole file every 100 ms, up to 50 times (about five seconds), and treats a missing file
		// as empty text.
		for (int i = 0; i < 50 && !text.contains(mark); i++) {
			Thread.sleep(100);
			text = Files.exists(log) ? new String(Files.readAllBytes(log), "UTF-8") : "";
		}
		// Requiring the mark first keeps the next assertion from passing only because nothing was
		// written yet.
		assertTrue(text.contains(mark));
		// Everything before the mark includes any entry the failed look-up would have produced, so
		// the method name must appear nowhere in it.
		assertFalse(text.contains("getPackingNoteFromDeliveryVariations"));
	}

	/**
	 * Generate on the screen (Delivery variations, F9) for a variation of an article active in the customer's
	 * product list does not drop it "because the PLPC is not active" (before, it was marked processed without a
	 * note); once the line has ended, it is dropped so, and the next variation of that article and day is saved
	 * (the look-up answers "no note", before: database error 1403).
	 */
	@Test
	void onlyAVariationOfAnEndedArticleIsLeftOffThePackingNote() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long productID = distributionPointWithProduct(proxy, 15021);
		// The product-list row is changed in the database directly, before the variation exists.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update PRODUCTLISTPERCUSTOMER set BILLINGMETHOD = 1 where PRODUCTLISTPERCUSTOMER_ID = 15021");
		}
		Date day = Date.valueOf("2026-12-15");
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(15021));
		dv.setProduct(new Product(productID));
		dv.setSizeDefinition(new SizeDefinition(15021));
		dv.setFinishingMethod(new FinishingMethod(1));
		dv.setDeliveryDate(day);
		dv.setAmount(5);
		dv.setOrigin(3);
		// The variation is stored while its product-list line is still active on the delivery day.
		long id = proxy.getDeliveryMgr().addDeliveryVariationsAndUnrelatedLoan(dv, 15021, true);

		// With the line active, Generate must not give the "not active" message, and the variation
		// stays unprocessed with "N".
		assertFalse(generate(proxy, 15021, day).contains("because the PLPC is not active"));
		assertEquals("N", processed(id));

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Ending the line on the day before the delivery day makes it inactive on that day,
			// which is the case Generate has to drop.
			st.execute("update PRODUCTLISTPERCUSTOMER set DATEINACTIVE = DATE '2026-12-14' where PRODUCTLISTPERCUSTOMER_ID = 15021");
		}
		// Now Generate drops the variation with the message and marks it "Y", so no later run
		// picks it up again.
		assertTrue(generate(proxy, 15021, day).contains("because the PLPC is not active"));
		assertEquals("Y", processed(id));
		// After the drop there is no note for that product and day, and the look-up must answer
		// with ExhaustedResultSetException.
		assertThrows(ExhaustedResultSetException.class, () -> proxy.getDeliveryMgr().getPackingNoteFromDeliveryVariations(15021, productID, 15021, 1,
				ABSUtil.fromDateToLong(day), "Y"));
	}

	/**
	 * Generate for a variation of a product of the seeded product group FLAT, whose standard delivery has one transport article
	 * (as CustomerService.addDistributionPoint makes it): the seeded packing department of the group puts it on a packing note.
	 */
	@Test
	void aVariationOfTheSeededGroupIsPutOnAPackingNote() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The seeded point is reused, but its product is not; the variation below uses a product
		// of the FLAT group instead.
		distributionPointWithProduct(proxy, 15031);
		long flat;
		// The FLAT group is read by its code because it is seeded and its ID is not known here;
		// the assertTrue fails the test if the group is missing.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = 'FLAT'")) {
			assertTrue(rs.next());
			flat = rs.getLong(1);
		}
		Product product = new Product();
		product.setProductGroup(new obvatia.bl.product.ProductGroup(flat));
		product.setCode("F15031");
		product.setShortDescription("Bed sheet");
		product.setActive(true);
		product.setTypeOfMerchandise(1);
		long productID = proxy.getProductMgr().addProduct(product);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The customer gets the activity of the FLAT group, selected from PRODUCTGROUP so it
			// follows whatever ACTIVITY_ID that group carries.
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) "
					+ "select ACTIVITY_ID, 15031, 1, 1 from PRODUCTGROUP where PRODUCTGROUP_ID = " + flat);
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (" + productID + ", 15031, 1)");
			// The product-list row takes 15032 because 15031 is already taken by the row
			// distributionPointWithProduct made for its own product.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CHARGEWASHESONLYFORCOG, "
					+ "DATEACTIVE, DATEINACTIVE) values (15032, 15031, " + productID + ", 15031, 1, 0, DATE '2026-01-01', DATE '2099-12-31')");
			// The point's standard delivery gets one transport article, the one with the lowest id
			// in TRANSPORTARTICLE.
			st.execute("update STANDARDDELIVERY set TRANSPORTARTICLE_ID = (select min(TRANSPORTARTICLE_ID) from TRANSPORTARTICLE), NUMBEROFTRANSPORTARTICLES = 1 "
					+ "where STANDARDDELIVERY_ID = 15031");
		}
		Date day = Date.valueOf("2026-12-15");
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(15031));
		dv.setProduct(new Product(productID));
		dv.setSizeDefinition(new SizeDefinition(15031));
		dv.setFinishingMethod(new FinishingMethod(1));
		dv.setDeliveryDate(day);
		dv.setAmount(12);
		dv.setOrigin(3);
		long id = proxy.getDeliveryMgr().addDeliveryVariationsAndUnrelatedLoan(dv, 15031, true);

		// The generate messages are passed as the assertion message, so a failure shows what
		// Generate reported.
		String text = generate(proxy, 15031, day);
		assertEquals("Y", processed(id), text);
		// The variation's own PACKINGNOTE_ID and PRODUCT_ID lead to its note line. That line must
		// exist and carry the amount of 12 set on the variation.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select L.ACTUALDELIVERY from DELIVERYVARIATIONS DV, PACKINGNOTELINE L where DV.DELIVERYVARIATIONS_ID = " + id
						+ " and L.PACKINGNOTE_ID = DV.PACKINGNOTE_ID and L.PRODUCT_ID = DV.PRODUCT_ID")) {
			assertTrue(rs.next());
			assertEquals(12, rs.getInt(1));
		}
	}

	/** The screen's Generate for the distribution point and day; returns the messages of its progress window. */
	private static String generate(ProxyAppServer proxy, long distributionPointID, Date day) throws Exception {
		ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
		// Generate takes whole DistributionPoint objects, so the point is loaded through the
		// customer manager rather than built from its id.
		points.add((DistributionPoint) proxy.getCustomerMgr().genericLoad(distributionPointID, DistributionPoint.class));
		// The callback object is named "dv" plus the point id, and the loop below fetches its
		// messages by the same name. The day is both the from and the to date of the run.
		proxy.getDeliveryMgr().generatePackingNotes(new CallbackObject("dv" + distributionPointID), 1, 1, points, ABSUtil.fromDateToLong(day), ABSUtil.fromDateToLong(day),
				ABSUtil.fromTimeToLong(java.sql.Time.valueOf("06:00:00")), true, "DeliveryVariations", 1, null, null, null, false);
		StringBuilder text = new StringBuilder();
		// The messages are taken only after generatePackingNotes has returned, one per line, so
		// callers can search the text for a message.
		for (CallbackObject.Message m : CallbackManager.getInstance().getCallbackObject("dv" + distributionPointID).takeMessages())
			text.append(m.getText()).append('\n');
		return text.toString();
	}

	/**
	 * Returns the PROCESSED column of one variation as stored; the assertTrue fails the test when
	 * no row has that id.
	 */
	private static String processed(long id) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select PROCESSED from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = " + id)) {
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	/**
	 * A product that is not in the customer's product list is still accepted as a variation, and
	 * it is booked as an unrelated loan.
	 */
	@Test
	void aProductOutsideTheProductListIsBookedAsAnUnrelatedLoan() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		distributionPointWithProduct(proxy, 15011);
		Product other = new Product();
		other.setProductGroup(new obvatia.bl.product.ProductGroup(15011));
		other.setCode("X15011");
		other.setShortDescription("Blanket");
		// The ID returned by addProduct is set on the object because the variation and the query
		// below both use other.getID().
		other.setID(proxy.getProductMgr().addProduct(other));

		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(15011));
		dv.setProduct(other);
		dv.setSizeDefinition(new SizeDefinition(15011));
		dv.setFinishingMethod(new FinishingMethod(1));
		dv.setDeliveryDate(Date.valueOf("2026-12-15"));
		dv.setAmount(2);
		dv.setOrigin(3);
		dv.setReference("R15011");
		assertTrue(proxy.getDeliveryMgr().addDeliveryVariationsAndUnrelatedLoan(dv, 15011, true) > 0);
		// The loan row is found by customer and product. It must hold the variation's amount as
		// the delivered quantity and its reference.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select DELIVEREDQTY, REFERENCENUMBER from UNRELATEDLOAN where CUSTOMER_ID = 15011 and PRODUCT_ID = " + other.getID())) {
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertEquals("R15011", rs.getString(2));
		}
	}

	/**
	 * A customer with a department and its distribution point (cost center and standard delivery as
	 * the customer screen stores them), and a product of its product list in size id (one of the product's sizes); returns the product.
	 */
	/**
	 * The delivery variations screen: a consumption point chosen in its box shows the remark stored for it, also when
	 * the remark was changed after the box was filled (the point is loaded again and that one is edited).
	 */
	@Test
	void aChosenConsumptionPointShowsItsStoredRemark() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		distributionPointWithProduct(proxy, 63121);
		// getInstance is called, and the business unit and workstation are set, before the form is
		// built.
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.delivery.DeliveryVariationsForm form = new obvatia.forms.delivery.DeliveryVariationsForm(0, null);
		// The form's presentation object is the JDeliveryVariations screen whose boxes the test
		// fills.
		obvatia.forms.delivery.JDeliveryVariations screen = (obvatia.forms.delivery.JDeliveryVariations) form.getPresentationObject();
		((obvatia.forms.customer.JABSCustomerSearchField) field(screen, "srfCustomer"))
				.setPersistentObject(new obvatia.bl.customer.Customer(63121));
		// Choosing the customer fills the department box. Selecting its first entry and calling
		// actionDepartmentSelected then fills the consumption point box.
		screen.actionCustomerSelected(true);
		((javax.swing.JComboBox) field(screen, "cmbDepartment")).setSelectedIndex(0);
		screen.actionDepartmentSelected();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The remark is changed in the database only after the box was filled, so the point
			// held by the box still has the old remark.
			st.execute("update DISTRIBUTIONPOINT set REMARKONPACKINGNOTE = 'Fold in thirds 63121' where DISTRIBUTIONPOINT_ID = 63121");
		}
		// the point chosen again (Enter in its box)
		java.lang.reflect.Method enter = obvatia.forms.delivery.DeliveryVariationsForm.class.getDeclaredMethod("actionEnterPressed");
		enter.setAccessible(true);
		enter.invoke(form);
		assertEquals(63121, screen.getCurrentObject().getID());
		// The remark shown must be the stored one, which the point only has if it was loaded
		// again.
		assertEquals("Fold in thirds 63121", ((DistributionPoint) screen.getCurrentObject()).getRemarkOnPackingNote());
	}

	/**
	 * Reads a private field of JDeliveryVariations by name; a renamed field makes getDeclaredField
	 * throw NoSuchFieldException and fails the test.
	 */
	private static Object field(Object screen, String name) throws Exception {
		java.lang.reflect.Field f = obvatia.forms.delivery.JDeliveryVariations.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/**
	 * The one id serves as the key of every row and as the suffix of their codes, so each caller
	 * must use an id of its own. The customer, its department, delivery point, cost center,
	 * distribution point and standard delivery all point at each other through that id.
	 */
	static long distributionPointWithProduct(ProxyAppServer proxy, int id) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (" + id + ", 'Seestrasse', 3, '8002', 'Zurich')");
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (" + id + ", 'CHF', 'Franc', 2, 2, 1)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, INSCANBASEDFORECAST) "
					+ "values (" + id + ", " + id + ", " + id + ", " + id + ", " + id + ", 'Hotel Adler', 1, " + id + ", 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 'N')");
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
					+ "SPLITINVOICESPERACTIVITY = 'N', CHARGESERVICECOSTS = 'N', MININVOICEPERSPLITGROUP = 'N' where CUSTOMER_ID = " + id);
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) values (" + id + ", " + id + ", 1, 1)");
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (" + id + ", 'LIN" + id + "')");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (" + id + ", 'LIN" + id + "', " + id + ")");
			// Finishing method 1 is inserted only when absent, so all tests share it instead of
			// colliding on its key.
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) select 1, 'STD', 'Y' from DUAL where not exists (select 1 from FINISHINGMETHOD where FINISHINGMETHOD_ID = 1)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (" + id + ", 'S" + id + "', '150x250', 'N', 'N')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (" + id + ", " + id + ", 1, 'Housekeeping', 'Y')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (" + id + ", " + id + ", 'H1', 'Back entrance')");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID, BUDGETRELEVANT) values (" + id + ", 'CC1', 'Rooms', " + id + ", 'N')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (" + id + ", " + id + ", " + id + ", " + id + ", 1, 'Linen room', 'Y')");
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (" + id + ", " + id + ", " + id + ", 1)");
		}
		// The product goes through the product manager rather than SQL, so its ID comes from the
		// server, and the rows below can only be written after it.
		Product product = new Product();
		product.setProductGroup(new obvatia.bl.product.ProductGroup(id));
		product.setCode("V" + id);
		product.setShortDescription("Bed sheet");
		product.setActive(true);
		product.setTypeOfMerchandise(1);
		product.setID(proxy.getProductMgr().addProduct(product));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The product gets the seeded size, and the product-list row, keyed by the id, ties
			// customer, product, size and finishing method 1 together.
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (" + product.getID() + ", " + id + ", 1)");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CHARGEWASHESONLYFORCOG, "
					+ "DATEACTIVE, DATEINACTIVE) values (" + id + ", " + id + ", " + product.getID() + ", " + id + ", 1, 0, DATE '2026-01-01', DATE '2099-12-31')");
		}
		// Callers use the returned ID to name this product in their variations and product lists.
		return product.getID();
	}
}
