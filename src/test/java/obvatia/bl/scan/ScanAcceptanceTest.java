/*
 * Drives four user jobs end to end against the running server and its database. The first lowers a
 * cleanroom batch count line through the ORS manager. The second creates a product and then
 * modifies it through a data-entry panel that has no window. The third issues a new garment
 * directly by its ID code, and the fourth shows the issue screen's stock choice enabling a radio
 * button again. Each test seeds rows with plain SQL on a connection from RunningServer.database()
 * and closes it before calling the admin proxy. It then opens a fresh connection to check the
 * stored rows, and each test keeps to its own ID range (41501, 49001 and so on) for what it seeds.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.PersistentObject;
import obvatia.bl.RunningServer;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * A new user's scan and product jobs: the counted content of a cleanroom batch corrected on
 * CleanRoomBatchContentDialog (JCleanroomBatchCountContent: load, lower quantity, store), a new garment
 * registered by its ID code on the direct issue screen with "outscan
 * later" (JWIIssueGarments), and a product saved on the product screen and changed right after (ProductForm).
 */
class ScanAcceptanceTest {

	/**
	 * Runs a query and returns the first column of the first row as a long. The result of next()
	 * is not checked, so every query passed in must return at least one row. A numeric text
	 * column, such as a status code, is read through getLong as well.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Seeds a count content line of 10 and links it through SOILCOUNT_ID to a soil count line also
	 * counted at 10. It then repeats the dialog's load, baseline and store steps. The server is
	 * expected to move the soil count line by the same difference, 10 - 7 = 3, so both columns end
	 * at 7.
	 */
	@Test
	void aCountedLineOfACleanroomBatchIsLoweredAndItsSoilCountLineFollows() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID) values (41501, 41501)");
			st.execute("insert into SOILCOUNT (SOILCOUNT_ID, COUNTDATE) values (41501, DATE '2026-03-02')");
			// The soil count line carries the same product, size and finishing method link IDs
			// (all 41501) as the count content line seeded below.
			st.execute("insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, SOILCOUNT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRODUCT_LINK_ID, "
					+ "SIZEDEFINITION_LINK_ID, COUNTED) values (41501, 41501, 41501, 41501, 41501, 41501, 41501, 10)");
			// SOILCOUNT_ID ties this line to the soil count seeded above, and QUANTITY 10 is the
			// figure the later change is measured against.
			st.execute("insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, "
					+ "SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, CUSTOMERCONTAINER, QUANTITY, SOILCOUNT_ID) values (41501, 41501, 41501, 41501, 41501, 'BOX1', 10, 41501)");
		}
		// the window loads the line (load), keeps the loaded quantity as its baseline (mapObjectToScreen),
		// takes the lower quantity typed (mapScreenToObject) and stores it (store)
		CleanroomBatchCountContent line = (CleanroomBatchCountContent) proxy.getOrsMgr().genericLoad(41501, CleanroomBatchCountContent.class);
		assertEquals(10, line.getQuantity());
		// The loaded 10 must be kept as the old quantity before 7 is set.
		// modifyCleanroomBatchCountContent then receives both values, and the expected drop of 3
		// on SOILCOUNTLINE rests on this baseline.
		line.setQuantityOld(line.getQuantity());
		line.setQuantity(7);
		proxy.getOrsMgr().modifyCleanroomBatchCountContent(line);

		// Reads the stored rows back on a fresh connection after the server call.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(7, one(st, "select QUANTITY from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = 41501"));
			// the soil count line the count came from counts three fewer
			assertEquals(7, one(st, "select COUNTED from SOILCOUNTLINE where SOILCOUNTLINE_ID = 41501"));
		}
	}
	/** The seeded row of the class with the code (the lists the product screen offers). */
	private static PersistentObject seeded(ProxyAppServer proxy, Class entityClass, String code) throws Exception {
		// Fetches every row of the class with an empty SelectionCriteria and calls each row's
		// public getCode by reflection. The first row whose code equals the given one is returned.
		// A missing code fails the test with an AssertionError naming the class and the code. code
		// must not be null, while a row whose getCode returns null simply does not match.
		for (Object row : proxy.getProductMgr().genericGetAll(new SelectionCriteria(), entityClass)) {
			if (code.equals(row.getClass().getMethod("getCode").invoke(row))) {
				return (PersistentObject) row;
			}
		}
		throw new AssertionError("no " + entityClass.getSimpleName() + " " + code);
	}

	/**
	 * The product screen's form without a screen: its record saved as ProductForm saves it (JProduct.create:
	 * addProduct, the ID written back; JProduct.store: updateProduct; JProduct.load: getProductComplete).
	 */
	private static class ProductScreen extends JDataEntryPanel<Product> {
		ProductScreen() {
			super(0, null, "", 15);
		}

		/**
		 * Supplies the presentation object that the panel's save path calls. create writes the ID
		 * returned by addProduct back onto the record, so a later store updates that same product.
		 * store sends updateProduct, and load fetches the complete product by ID. Each method asks
		 * RunningServer.admin() for the proxy again rather than holding one.
		 */
		protected JABSPresentationObjectGeneric<Product> createPresentationObject() {
			return new JABSPresentationObjectGeneric<Product>() {
				public void create() throws Exception {
					getCurrentObject().setID(RunningServer.admin().getProductMgr().addProduct(getCurrentObject()));
				}

				public void store() throws Exception {
					RunningServer.admin().getProductMgr().updateProduct(getCurrentObject());
				}

				public Product load(long id) throws Exception {
					return (Product) RunningServer.admin().getProductMgr().getProductComplete(id, true);
				}
			};
		}

		/**
		 * save and record give the test the panel's save routine and its current record. save
		 * returns the success flag of saveCurrentRecord, which the test asserts after each save.
		 */
		boolean save() {
			return saveCurrentRecord();
		}

		Product record() {
			return absPresentationObject.getCurrentObject();
		}

		/**
		 * The focus and key-field hooks stay empty because the panel has no visible fields to
		 * focus or enable.
		 */
		public void firstKeyFieldGetFocus() {
		}

		public void enableKeyFields() {
		}

		public void firstModifiableFieldGetFocus() {
		}
	}

	/**
	 * Builds a product the way the screen fills one, creates it through ProductScreen, then
	 * modifies it and saves it again. The final counts prove the second save only updated the
	 * product. With the lines inserted again there would be 4 size rows and 2 finishing method
	 * rows instead of 2 and 1.
	 */
	@Test
	void aProductSavedWithSizesAndAColourIsChangedRightAfterWithoutItsLinesAddedTwice() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The returned settings instance is not used; it is fetched before the panel is
		// constructed.
		ABSSettings.getInstance();
		// as the product screen fills a new product: colour, size type, two sizes and a finishing method chosen (flag 'I')
		Product product = new Product();
		product.setCode("T49001");
		product.setShortDescription("Work shirt");
		product.setActive(true);
		product.setTypeOfMerchandise(2);
		product.setParentProduct(new Product(-1L));
		product.setColor((Color) seeded(proxy, Color.class, "WH"));
		product.setSizeType((SizeType) seeded(proxy, SizeType.class, "SML"));
		// Each size line is built on the seeded size definition's ID for L and for S, and points
		// back at the product being filled.
		ArrayList sizes = new ArrayList();
		for (String code : new String[] { "L", "S" }) {
			ProductSize size = new ProductSize(seeded(proxy, SizeDefinition.class, code).getID());
			size.setCode(code);
			size.setProduct(product);
			size.setDbFlag('I');
			sizes.add(size);
		}
		product.setAllProductSizes(sizes);
		ProductFinishingMethod fold = new ProductFinishingMethod(seeded(proxy, FinishingMethod.class, "FOLD").getID());
		fold.setProduct(product);
		fold.setDbFlag('I');
		ArrayList methods = new ArrayList();
		methods.add(fold);
		product.setAllProductFinishingMethods(methods);

		// The record is handed to the panel's presentation object, not typed into fields. The mode
		// is set before the first save.
		ProductScreen screen = new ProductScreen();
		screen.setMode(1);
		screen.getPresentationObject().setCurrentObject(product);
		assertTrue(screen.save());
		// This ID is the one create wrote back from addProduct, and every final query filters on
		// it.
		long id = screen.record().getID();
		// Modify and Save straight after: the record shown is the stored one, so nothing is added again
		screen.actionModify();
		screen.record().setShortDescription("Work shirt blue");
		assertTrue(screen.save());

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(2, one(st, "select count(*) from PRODUCTSIZE where PRODUCT_ID = " + id));
			assertEquals(1, one(st, "select count(*) from PRODUCTFINISHINGMETHOD where PRODUCT_ID = " + id));
			assertEquals(1, one(st, "select count(*) from PRODUCT where PRODUCT_ID = " + id + " and SHORTDESCRIPTION = 'Work shirt blue'"));
		}
	}

	/**
	 * Adds a garment reason code and a wearer inventory line for employment 9401 on top of
	 * ScanTest.masterData. It then issues one garment directly with ID code 0000049001 and checks
	 * its status and its inventory line.
	 */
	@Test
	void aNewGarmentIsRegisteredByItsIDCodeOnTheDirectIssueScreenToBeOutscannedLater() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long grade;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			ScanTest.masterData(st);
			// REASONCODE has many mandatory flag columns. Here only GARMENTREASON is 'Y', and
			// every other flag is 'N' or 0.
			st.execute("insert into REASONCODE (REASONCODE_ID, CODE, INTERNETSELECTABLE, ALLOWPREPCHARGES, GARMENTREASON, LINENREASON, EXPORTTOHANDHELD, "
					+ "CANCELINVOICE, INVOICEADJUSTMENT, FIRSTISSUE, INVENTORYTRIGGER, CHARGERESIDUALVALUE, CHARGERESTOCKINGFEE, REASONMAKECOGUNIQUEITEM, "
					+ "PROCESSLOSTITEMS, CUSTOMERUNDELIVERED, SAMPLEISSUE, REGPHYSICALSTOCKTRANS, DRIVERSALES, CALCULATERENTONSTOCK, SERVICETRUCK, "
					+ "DEFAULTREASONFORLABELING, DEFAULTREASONUNDORECEIVEPO, DEFAULTRECEIVESDOPUSH, EXCLUDEEXCESSCHARGE, ADJUSTCIRCFROMFIXEDDELIVERY, "
					+ "RESIDENTIALREASON, STOCKINVENTORYTRANSACTION, REASONFORMAINORDER, EXCLUDESCRUTINYCHECK, CHARGEEMBLEM, CANCELORPACKDELNOTE, "
					+ "CHARGERESIDUALINSURANCE, REASONFORAPO, PHASEINOUTPRODUCTS, CORRECTDELIVERYHISTORY, STOCKREPLENISHMENTREASON, ADJUSTLOSS, ADJUSTRETURNED) "
					+ "values (49001, 'NEWW', 'N', 'N', 'Y', 'N', 'N', 0, 0, 'N', 0, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', "
					+ "'N', 'N', 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 'N', 'N')");
			// The inventory line runs from 2026-01-01 to 2099-12-31 and uses product, size and
			// finishing method 9401, so an issue made today falls inside it.
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
					+ "DATEINACTIVE, CHANGESPERWEEK, MAXINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY, CIRCINVENTORY, RETURNEDQTY, QTYTOBERETURNEDREPLACEMENT, "
					+ "QTYTOBERETURNEDDECREASEMAX, QTYTOBERETURNEDDECREASEFREE, PERSONALIZEDGARMENT) values (49001, 9401, 9401, 9401, 9401, DATE '2026-01-01', "
					+ "DATE '2099-12-31', 2, 4, 0, 0, 0, 0, 0, 0, 0, 'Y')");
			// The grade with code NEW is looked up rather than assumed, and it is passed as both
			// grade arguments of the issue.
			grade = one(st, "select QUALITYGRADE_ID from QUALITYGRADE where CODE = 'NEW'");
		}
		// today and none are the long date forms the manager takes. none is what fromDateToLong
		// returns for a missing date, and it fills every date argument that is not used.
		long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
		long none = ABSUtil.fromDateToLong(null);
		// as JWIIssueGarments sends it: start rent on the day of issue (option 1), delivery type "outscan later", the ID code scanned
		proxy.getScanMgr().issueNonPoolItemDirect(today, -1L, 49001, 1, true, 49001, grade, grade, Integer.valueOf(1), today, none, none, false, false,
				false, true, "0000049001", 0, null, null, -1L, -1L, false, 0, false, none, null, null, null, null, false, null, 9401, 9401, -1L, null, -1L,
				null);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the new garment of the wearer's inventory line waits in the plant for its outscan
			assertEquals(20, one(st, "select S.CODE from UNIQUEITEM U, STATUS S where S.STATUS_ID = U.STATUS_ID and U.PRIMARYID = '0000049001'"));
			assertEquals(49001, one(st, "select N.WEARERINVENTORY_ID from UNIQUEITEM U, UNIQUEITEMNONPOOL N where N.UNIQUEITEM_ID = U.UNIQUEITEM_ID "
					+ "and U.PRIMARYID = '0000049001'"));
		}
		// and the unique item screen (UniqueItemForm) finds it by its ID code
		assertEquals("0000049001", proxy.getScanMgr().getUniqueItem("0000049001", false, false).getPrimaryID());
	}

	/**
	 * Reads a field declared on exactly class c from object o, even a private one.
	 * getDeclaredField does not search superclasses. That is why callers pass the class that
	 * declares the field, JIssueGarments or AssignIDCodesPanel, rather than the runtime class.
	 */
	private static Object field(Class<?> c, Object o, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Issue garments from stock (JWIIssueGarments): after the line's refresh fixed Generate for non-unique stock,
	 * choosing "From unique stock" for a uniquely coded product offers Scan ID code again (the screen's listener on
	 * the stock choice, JIssueGarments.MyPropertyChangeListener, hears the group's choice).
	 */
	@Test
	void issueFromUniqueStockOffersTheScanOfAnItemOnStock() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		// Business unit 1 and workstation 1 are put into ABSSettings before the screen is
		// constructed.
		ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1,
				obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.scan.JWIIssueGarments screen = new obvatia.forms.scan.JWIIssueGarments(false);
		obvatia.bl.customer.ProductListPerCustomer line = new obvatia.bl.customer.ProductListPerCustomer();
		line.setCodeUniquely(true);
		// The product line is written straight into JIssueGarments' private field, so the stock
		// listener works with a uniquely coded product.
		java.lang.reflect.Field plpc = obvatia.forms.scan.JIssueGarments.class.getDeclaredField("productListPerCustomer");
		plpc.setAccessible(true);
		plpc.set(screen, line);
		obvatia.swing.ABSRBBtnGroup stock = (obvatia.swing.ABSRBBtnGroup) field(obvatia.forms.scan.JIssueGarments.class, screen, "btnGroupFromStock");
		Object panel = field(obvatia.forms.scan.JIssueGarments.class, screen, "panelAssignIDCode");
		obvatia.swing.ABSRBBtnGroup scanOrGenerate = (obvatia.swing.ABSRBBtnGroup) field(obvatia.forms.scan.AssignIDCodesPanel.class, panel, "rbScanOrGenerate");
		// Recreates the state left after the refresh for non-unique stock: button 1 of the
		// scan-or-generate group is disabled and value 2 is selected.
		scanOrGenerate.getRBButton(1).setEnabled(false);
		scanOrGenerate.setSelectedValue(2);
		// Choosing value 2 on the stock group is the only step after the setup. The two assertions
		// show the listener enabled button 1 again and moved the selection to 1.
		stock.setSelectedValue(2);
		assertTrue(scanOrGenerate.getRBButton(1).isEnabled());
		assertEquals(1, scanOrGenerate.getSelectedValue());
	}
}
