package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.DescriptionObject;
import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * The garments of a wearer: a new one is registered by its ID code as it is issued to the wearer; one
 * that comes back from the customer is returned to stock, or ragged with a rag reason made on the rag
 * reason screen: the calls the issue screen (JWIIssueGarments), the return to stock screen
 * (JReturnToStock) and the rag reason screen (RagReasonTable) make, in order.
 */
class WearerItemTest {

	/** The language of the administrator (the seed's first). */
	private static final Language ENGLISH = new Language(1);

	/**
	 * Returns the first column of the first row as a long. An empty result throws on getLong, so a
	 * missing lookup fails at once.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Set once the shared rows exist, so later calls skip inserts that would collide on the fixed
	 * ids 16001. rows and item are synchronized on the class, so two tests cannot both see false
	 * and insert twice.
	 */
	private static boolean rowsInserted;

	/**
	 * The customer, wearer and product of the scan test; a reason code of the garments, and the
	 * wearer's inventory line of the product.
	 */
	private static synchronized void rows(Statement st) throws Exception {
		// Called on every call, ahead of the flag check.
		ScanTest.masterData(st);
		if (!rowsInserted) {
			// The restocking fee and passive stock settings are switched off for the customer and
			// product that every return and rag below goes through.
			st.execute("update CUSTOMER set CHARGERESTOCKINGFEE = 'N' where CUSTOMER_ID = 9401");
			st.execute("update PRODUCT set RECORDPASSIVESTOCK = 'N' where PRODUCT_ID = 9401");
			// Reason code 16001, WORN, is a garment reason. It is the one scanned() attaches and
			// startReplace is given.
			st.execute("insert into REASONCODE (REASONCODE_ID, CODE, INTERNETSELECTABLE, ALLOWPREPCHARGES, GARMENTREASON, LINENREASON, EXPORTTOHANDHELD, "
					+ "CANCELINVOICE, INVOICEADJUSTMENT, FIRSTISSUE, INVENTORYTRIGGER, CHARGERESIDUALVALUE, CHARGERESTOCKINGFEE, REASONMAKECOGUNIQUEITEM, "
					+ "PROCESSLOSTITEMS, CUSTOMERUNDELIVERED, SAMPLEISSUE, REGPHYSICALSTOCKTRANS, DRIVERSALES, CALCULATERENTONSTOCK, SERVICETRUCK, "
					+ "DEFAULTREASONFORLABELING, DEFAULTREASONUNDORECEIVEPO, DEFAULTRECEIVESDOPUSH, EXCLUDEEXCESSCHARGE, ADJUSTCIRCFROMFIXEDDELIVERY, "
					+ "RESIDENTIALREASON, STOCKINVENTORYTRANSACTION, REASONFORMAINORDER, EXCLUDESCRUTINYCHECK, CHARGEEMBLEM, CANCELORPACKDELNOTE, "
					+ "CHARGERESIDUALINSURANCE, REASONFORAPO, PHASEINOUTPRODUCTS, CORRECTDELIVERYHISTORY, STOCKREPLENISHMENTREASON, ADJUSTLOSS, ADJUSTRETURNED) "
					+ "values (16001, 'WORN', 'N', 'N', 'Y', 'N', 'N', 0, 0, 'N', 0, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', "
					+ "'N', 'N', 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 'N', 'N')");
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
					+ "DATEINACTIVE, CHANGESPERWEEK, MAXINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY, CIRCINVENTORY, RETURNEDQTY, QTYTOBERETURNEDREPLACEMENT, "
					+ "QTYTOBERETURNEDDECREASEMAX, QTYTOBERETURNEDDECREASEFREE, PERSONALIZEDGARMENT) values (16001, 9401, 9401, 9401, 9401, DATE '2026-01-01', "
					+ "DATE '2099-12-31', 2, 4, 0, 0, 2, 0, 0, 0, 0, 'N')");
			rowsInserted = true;
		}
	}

	/**
	 * The rows above and the item with the ID code, issued to the wearer (on the wearer's inventory
	 * line), at the customer.
	 */
	private static synchronized void item(Statement st, long id) throws Exception {
		// rows() first, so the inventory line exists before the UNIQUEITEMNONPOOL row refers to
		// it.
		rows(st);
		long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20");
		long grade = one(st, "select QUALITYGRADE_ID from QUALITYGRADE where CODE = 'NEW'");
		// The same primary id scheme as TreatmentScanTest: id 16001 gives ID code 0000016001.
		st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
				+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
				+ "values (" + id + ", '00000" + id + "', 1, 1, 2, " + status + ", " + stay + ", 9401, 9401, 9401, 12, 0, 0, 'N', 'N')");
		st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, "
				+ "LOSSCHARGEINVOICELINE_ID, QUALITYGRADE_ID) values (" + id + ", DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0, " + grade + ")");
		st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (" + id + ", " + id + ")");
		st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, FREEEXTRAGARMENT, CUSTOMEROWNED, CHARGEDFORLOSS) "
				+ "values (" + id + ", 9401, 16001, 'N', 'N', 'N')");
	}

	/** The garment as the screen gets it when its ID code is read, with the reason chosen (JReturnToStock.actionReturnToStockOrRagReason). */
	private static UniqueItem scanned(ProxyAppServer proxy, String code) throws Exception {
		// The item is fetched the way the return to stock screen reads it. The chosen reason is
		// then set on its fixed info, so the reason travels inside the object passed to the return
		// or rag call.
		UniqueItem ui = proxy.getScanMgr().getUniqueItemForReturnToStock(code);
		ui.getUniqueItemFixedInfo().setReasonCode((ReasonCode) proxy.getScanMgr().genericLoad(16001, ReasonCode.class));
		return ui;
	}

	/** The seeded reason code is offered by the reason code boxes of Return to stock and of the issue from stock (REASONCODEDIALOGS). */
	@Test
	void theSeededReasonCodeIsOfferedOnTheReturnAndIssueScreens() throws Exception {
		RunningServer.admin();
		obvatia.swing.ABSSettings.getInstance();
		// Both boxes are built the way their screens build them: the return one from
		// ReturnToStock, the issue one from IssueGarmentsFromStock.
		obvatia.forms.garment.ReasonCodeComboBox returned = obvatia.forms.garment.ReasonCodeComboBox.createComboBox(true, "ReturnToStock");
		obvatia.forms.garment.ReasonCodeComboBox issued = obvatia.forms.garment.ReasonCodeComboBox.createComboBoxForIssue("IssueGarmentsFromStock");
		// The code looked for is GEN, a reason already in the seed, not the WORN row these tests
		// add.
		for (obvatia.forms.garment.ReasonCodeComboBox box : new obvatia.forms.garment.ReasonCodeComboBox[] { returned, issued })
			assertTrue(((obvatia.swing.table.IABSTableModel) box.getModel()).getDataArray().stream().anyMatch(r -> "GEN".equals(((ReasonCode) r).getCode())));
	}

	@Test
	void aNewGarmentIsRegisteredByItsIDCodeAsItIsIssuedToTheWearer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long grade;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			rows(st);
			// The grade is read by code because only its code is fixed.
			grade = one(st, "select QUALITYGRADE_ID from QUALITYGRADE where CODE = 'NEW'");
		}
		long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
		long none = ABSUtil.fromDateToLong(null);
		// issued directly (not from stock) on the wearer's inventory line, the ID code scanned (quantity 0)
		proxy.getScanMgr().issueNonPoolItemDirect(today, -1L, 16001, 1, true, 16001, grade, grade, null, today, none, none, false, false, false, false,
				"0000016004", 0, null, null, -1L, -1L, false, 0, false, none, null, null, null, null, false, null, 9401, 9401, -1L, null, -1L, null);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// a wearer's item now, assigned to the wearer's inventory line
			assertEquals(2, one(st, "select POOLITEM from UNIQUEITEM where PRIMARYID = '0000016004'"));
			assertEquals(30, one(st, "select S.CODE from UNIQUEITEM U, STATUS S where S.STATUS_ID = U.STATUS_ID and U.PRIMARYID = '0000016004'"));
			assertEquals(16001, one(st, "select N.WEARERINVENTORY_ID from UNIQUEITEM U, UNIQUEITEMNONPOOL N where N.UNIQUEITEM_ID = U.UNIQUEITEM_ID "
					+ "and U.PRIMARYID = '0000016004'"));
			// the issue is a scan of the item: directly, without work order, of an assigned item
			assertEquals(31, one(st, "select T.CODE from UNIQUEITEM U, UNIQUEITEM_LINK L, SCAN S, TRANSACTIONTYPE T where L.UNIQUEITEM_ID = U.UNIQUEITEM_ID "
					+ "and S.UNIQUEITEM_LINK_ID = L.UNIQUEITEM_LINK_ID and T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID and U.PRIMARYID = '0000016004'"));
		}
		// the maintenance screen (UniqueItemForm) finds it by its code and shows its wearer
		UniqueItem found = proxy.getScanMgr().getUniqueItem("0000016004", false, false);
		// The item is first found by its code, then loaded by id, as the maintenance screen does;
		// the wearer's name comes from ScanTest's master data.
		UniqueItem shown = proxy.getScanMgr().getUniqueItem(found.getID());
		assertEquals("Jan Kok", ((UniqueItemNonPool) shown).getWearerEmployment().getWearer().getFullName());
	}

	@Test
	void aGarmentOfAWearerIsReturnedToStock() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			item(st, 16001);
		}
		UniqueItem ui = scanned(proxy, "0000016001");
		// what the screen shows and goes by: the wearer, the status the item leaves
		assertEquals("20", ui.getStatus().getCode());
		assertEquals(9401, ((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getID());
		// Size and grade are read before the call and passed back unchanged, so the item returns
		// to stock as it was.
		SizeDefinition prevSize = ui.getSizeDefinition();
		QualityGrade prevQuality = ui.getUniqueItemFixedInfo().getQualityGrade();
		// back on stock in the grade chosen, no action on the wearer's inventory (1)
		proxy.getScanMgr().returnToStockUniqueItem(ui, prevSize, 100, 100, 0, prevQuality, null, false, null, 1, -1L, 2);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// After the return, status code, stay and POOLITEM all change, and the
			// UNIQUEITEMNONPOOL row is deleted: the item no longer belongs to the wearer.
			assertEquals(10, one(st, "select S.CODE from UNIQUEITEM U, STATUS S where S.STATUS_ID = U.STATUS_ID and U.UNIQUEITEM_ID = 16001"));
			assertEquals(10, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 16001"));
			assertEquals(0, one(st, "select POOLITEM from UNIQUEITEM where UNIQUEITEM_ID = 16001"));
			assertEquals(0, one(st, "select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 16001"));
			// the return is a scan of its own
			assertEquals(15, one(st, "select T.CODE from SCAN S, TRANSACTIONTYPE T where T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID "
					+ "and S.UNIQUEITEM_LINK_ID = 16001"));
		}
		// and shows in the item's scan history (CheckPointScanForm, the maintenance screen's scan tab)
		SelectionCriteria sc = new SelectionCriteria();
		// A condition on uniqueItemLink with the id 16001 as a Long; exactly one Scan must match.
		sc.addCondition("uniqueItemLink", 1, Long.valueOf(16001), 9);
		assertEquals(1, proxy.getScanMgr().genericGetAll(sc, Scan.class).size());
	}

	/**
	 * A garment returned to stock (Return to stock; without the stock room module it has no stock location) is
	 * issued from unique stock to the wearer again (JWIIssueGarments, "Scan ID code").
	 */
	@Test
	void aGarmentReturnedToStockIsIssuedFromUniqueStockAgain() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long grade;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			item(st, 46101);
			grade = one(st, "select QUALITYGRADE_ID from QUALITYGRADE where CODE = 'NEW'");
		}
		UniqueItem ui = scanned(proxy, "0000046101");
		// The garment is returned to stock first, so that the issue below takes it from stock.
		proxy.getScanMgr().returnToStockUniqueItem(ui, ui.getSizeDefinition(), 100, 100, 0, ui.getUniqueItemFixedInfo().getQualityGrade(), null, false, null, 1, -1L, 2);

		long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
		long none = ABSUtil.fromDateToLong(null);
		proxy.getScanMgr().issueNonPoolItemFromStock(today, -1L, 16001, 1, true, 16001, grade, grade, null, today, none, none, false, false, false, true, true,
				null, "0000046101", 1, null, null, -1L, -1L, new ArrayList(), false, 0, false, none, null, null, null, false, false, null, 9401, 9401, -1L, -1L,
				null, null);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The item is tied to the line again and counts as a wearer's item (POOLITEM 2) once
			// more.
			assertEquals(16001, one(st, "select WEARERINVENTORY_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 46101"));
			assertEquals(2, one(st, "select POOLITEM from UNIQUEITEM where UNIQUEITEM_ID = 46101"));
		}
	}

	/**
	 * A garment of another size on unique stock, issued to the wearer's line as a substitute (JWIIssueGarments, "Scan ID code",
	 * "Issue as substitute"), counts in the circulating inventory of the line it stands in for.
	 */
	@Test
	void aSubstituteFromUniqueStockCountsOnTheLineItStandsInFor() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long grade;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			item(st, 46301);
			// A second size, 54, is added together with its link row.
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (46301, '54', 'Size 54', 'N', 'N')");
			st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (46301, '54', 46301)");
			st.execute("update UNIQUEITEM set SIZEDEFINITION_ID = 46301 where UNIQUEITEM_ID = 46301");
			grade = one(st, "select QUALITYGRADE_ID from QUALITYGRADE where CODE = 'NEW'");
		}
		UniqueItem ui = scanned(proxy, "0000046301");
		proxy.getScanMgr().returnToStockUniqueItem(ui, ui.getSizeDefinition(), 100, 100, 0, ui.getUniqueItemFixedInfo().getQualityGrade(), null, false, null, 1, -1L, 2);
		long circulating;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Circulating inventory is read after the return and before the issue, so the expected
			// +1 comes from the issue alone.
			circulating = one(st, "select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 16001");
		}
		// The substitute names the line's product 9401 and the stock item's size 46301 with the
		// grade.
		obvatia.bl.product.SubstituteProduct substituteProduct = new obvatia.bl.product.SubstituteProduct();
		substituteProduct.setProduct(new obvatia.bl.product.Product(9401));
		obvatia.bl.product.SubstituteSize substituteSize = new obvatia.bl.product.SubstituteSize();
		substituteSize.setSize(new SizeDefinition(46301));
		substituteSize.setQualityGrade(new QualityGrade(grade));
		long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
		long none = ABSUtil.fromDateToLong(null);
		proxy.getScanMgr().issueNonPoolItemFromStock(today, -1L, 16001, 1, true, 16001, grade, grade, null, today, none, none, false, false, false, true, true,
				null, "0000046301", 1, null, null, -1L, -1L, new ArrayList(), false, 0, false, none, null, substituteProduct, substituteSize, false, false, null,
				9401, 9401, -1L, -1L, null, null);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The item records the size it stands in for, 9401 (the line's size), not its own
			// 46301.
			assertEquals(9401, one(st, "select SUBSTITUTEFORSIZEDEFINITION_ID from UNIQUEITEM where UNIQUEITEM_ID = 46301"));
			// For example, if the return left the line at 2, the substitute issue must bring it to
			// 3.
			assertEquals(circulating + 1, one(st, "select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 16001"));
		}
	}

	@Test
	void aRagReasonIsMadeAndAGarmentRagged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			item(st, 16002);
		}
		// the rag reason screen adds one (RagReasonTable: code, description in the user's language, active)
		RagReason ragReason = new RagReason();
		ragReason.setCode("TORN");
		ragReason.addDescription(new DescriptionObject(' ', ENGLISH, "Torn"));
		ragReason.setActive(true);
		// genericCreate returns the new rag reason's id; reloading it shows what was actually
		// stored.
		long id = proxy.getScanMgr().genericCreate(ragReason);
		RagReason stored = (RagReason) proxy.getScanMgr().genericLoad(id, RagReason.class);
		assertEquals("TORN", stored.getCode());
		assertEquals("Torn", stored.getDescription(ENGLISH).getDescription());
		assertTrue(stored.isActive());
		// allowReIssue was never set, and it comes back false.
		assertFalse(stored.isAllowReIssue());
		// and Return to stock's "Record as rag" box offers it
		obvatia.swing.ABSSettings.getInstance();
		obvatia.forms.scan.RagReasonComboBox offered = obvatia.forms.scan.RagReasonComboBox.createComboBox(true, "ReturnToStock");
		// The combo box is built as Return to stock builds it and must hold the new reason by id.
		assertTrue(offered.getDataArray().stream().anyMatch(r -> ((RagReason) r).getID() == id));

		UniqueItem ui = scanned(proxy, "0000016002");
		// The rag call is given the stored rag reason along with the item that carries reason code
		// 16001.
		proxy.getScanMgr().ragUniqueItem(ui, ui.getSizeDefinition(), 100, 100, 0, stored, ui.getUniqueItemFixedInfo().getQualityGrade(), null, false,
				null, 1, -1L, 3);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// out of circulation: a ragged item, with its reason, no longer a unique item in use
			assertEquals(0, one(st, "select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 16002"));
			assertEquals(1, one(st, "select count(*) from RAGGEDITEM where PRIMARYID = '0000016002'"));
			assertEquals(40, one(st, "select T.CODE from SCAN S, TRANSACTIONTYPE T where T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID "
					+ "and S.UNIQUEITEM_LINK_ID = 16002"));
		}
		// a ragged garment is not found among the garments
		assertThrows(ServerArchipelException.class, () -> proxy.getScanMgr().getUniqueItem("0000016002", false, false));
	}

	@Test
	void anIDCodeThatIsNotKnownGetsTheCodesOwnMessage() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Only master data is seeded, so 0000016999 is known to neither call.
			ScanTest.masterData(st);
		}
		// the return to stock screen
		ServerArchipelException notFound = assertThrows(ServerArchipelException.class,
				() -> proxy.getScanMgr().getUniqueItemForReturnToStock("0000016999"));
		// Only containment of the code is checked, not the full text.
		assertTrue(notFound.getMessage().contains("0000016999"));
		// the scan screens (JGenericScanPanel, which shows its own text for it in the message area)
		notFound = assertThrows(ServerArchipelException.class,
				() -> proxy.getScanMgr().getUniqueItemInfoForScan("0000016999", 2, ABSUtil.fromDateToLong(null), -1L));
		assertTrue(notFound.getMessage().contains("0000016999"));
	}

	/**
	 * Unique item screen, F4 Mark to replace (JUniqueItem.markToReplaceAction): the Generate work order window's row of
	 * the garment shows the employment, product, size and circulating inventory of the garment's line, ticked, as OK
	 * orders it (the garment holds its line by its id only).
	 */
	@Test
	void markToReplaceShowsTheGarmentsLineTicked() throws Exception {
		// Opening the window needs a display; on a headless machine the test is skipped, not
		// failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		long circulating;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			item(st, 16005);
			circulating = one(st, "select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 16001");
		}
		obvatia.swing.ABSSettings.getInstance();
		// The line is taken from the loaded item, so the form gets it as the garment holds it.
		UniqueItemNonPool shown = (UniqueItemNonPool) proxy.getScanMgr().getUniqueItem(16005);
		ArrayList lines = new ArrayList();
		lines.add(shown.getWearerInventory());
		GenerateWorkOrderForm form = new GenerateWorkOrderForm(null, null, null, true, false, false, false, false, null, lines, false,
				null, false, null, true, true, true, true, false);
		try {
			// table() returns the first JTable found depth-first in the form.
			TableModel row = table(form.getContentPane()).getModel();
			assertEquals("true 1 CHEF 52 " + circulating,
					row.getValueAt(0, 0) + " " + row.getValueAt(0, 1) + " " + row.getValueAt(0, 2) + " " + row.getValueAt(0, 3) + " " + row.getValueAt(0, 4));
		} finally {
			// The form is disposed even when the assert fails.
			form.dispose();
		}
	}

	/**
	 * Unique item screen, F4 Mark to replace and OK (JUniqueItem.startReplace): once the server has ordered the
	 * garment's replacement, the button reads "F4 Issue replacement" (as it then issues the replacement line), not
	 * only after the garment is read again.
	 */
	@Test
	void afterTheReplacementIsOrderedF4ReadsIssueReplacement() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			item(st, 16006);
		}
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		// The anonymous subclass returns this frame as the screen's parent, so dialogs the screen
		// opens have an owner without the main window.
		java.awt.Frame owner = new java.awt.Frame();
		obvatia.forms.scan.JUniqueItem screen = new obvatia.forms.scan.JUniqueItem() {
			// the screen's window (the main window when it is opened from the menu)
			public java.awt.Frame getParentFrame() {
				return owner;
			}
		};
		// The F4 button is private; reflection reads it so that its text can be checked.
		java.lang.reflect.Field f4 = obvatia.forms.scan.JUniqueItem.class.getDeclaredField("btnMarkToReplace");
		f4.setAccessible(true);
		javax.swing.AbstractButton button = (javax.swing.AbstractButton) f4.get(screen);
		UniqueItem shown = proxy.getScanMgr().getUniqueItem(16006);
		// displayObject runs on the event thread, and invokeAndWait blocks until it is done.
		javax.swing.SwingUtilities.invokeAndWait(() -> screen.displayObject(shown));
		assertEquals("F4 Mark to replace", button.getText());
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		// Orders the replacement with reason code 16001.
		screen.startReplace("", today, today, (ReasonCode) proxy.getScanMgr().genericLoad(16001, ReasonCode.class), 1, false, false, 0, false,
				"", -1, false, -1, -1, null);
		// The label may change only after startReplace returns, so this polls up to 100 times at
		// 100 ms, about ten seconds, before asserting.
		for (int i = 0; i < 100 && !"F4 Issue replacement".equals(button.getText()); i++)
			Thread.sleep(100);
		assertEquals("F4 Issue replacement", button.getText());
	}

	/**
	 * Unique item screen, F3 Maintain flags, Remove flag and Exit (UniqueItemFlagsDialog): the screen shows the
	 * garment's flags as stored (the removed one gone) and its ID code field and buttons work again.
	 */
	@Test
	void afterTheFlagsWindowIsLeftTheScreenShowsTheStoredFlagsAndWorks() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			item(st, 16007);
			// The flag 16007, WDCHG, is assigned to the garment, so the screen opens with one flag
			// to remove.
			st.execute("insert into FLAG (FLAG_ID, FLAGTYPE, CODE, PRIORITY, INCLUDEINCOMPLETNESSCHECK, SHOWALWAYS, EXPORTTOGARMENTDISPENSER, USEINWEBAPPLICATION, "
					+ "EXPORTTOPDA, SHOWONWASHLIST, RECALLITEMFROMGARMDISP, ASSIGNFLAGCANCELSCAN, PROHIBITDELIVERY) values (16007, 1, 'WDCHG', 1, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
			st.execute("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (16007, 16007, DATE '2026-01-10', 1, CURRENT_TIMESTAMP)");
		}
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		// the workstation whose ID code reader the screen's field opens
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1,
				obvatia.bl.applicationaccess.Workstation.class));
		java.awt.Frame owner = new java.awt.Frame();
		obvatia.forms.scan.JUniqueItem screen = new obvatia.forms.scan.JUniqueItem() {
			// the screen's window (the main window when it is opened from the menu)
			public java.awt.Frame getParentFrame() {
				return owner;
			}
		};
		javax.swing.AbstractButton f3 = (javax.swing.AbstractButton) field(obvatia.forms.scan.JUniqueItem.class, screen, "btnMaintainFlags");
		// txtFlag is an array of components; the first is the one whose visibility shows whether
		// the garment has a flag.
		java.awt.Component itemFlag = ((java.awt.Component[]) field(obvatia.forms.scan.JUniqueItem.class, screen, "txtFlag"))[0];
		UniqueItem shown = proxy.getScanMgr().getUniqueItem(16007);
		javax.swing.SwingUtilities.invokeAndWait(() -> screen.displayObject(shown));
		assertTrue(itemFlag.isVisible());
		// The click runs on the event thread. The dialog it opens is read afterwards from the
		// screen's private field.
		javax.swing.SwingUtilities.invokeAndWait(f3::doClick);
		javax.swing.JDialog flags = (javax.swing.JDialog) field(obvatia.forms.scan.JUniqueItem.class, screen, "dataEntryDialogFlags");
		try {
			// Select, remove and exit run in one event-thread task, so they happen in order with
			// no other event in between. Runnable cannot throw checked exceptions, so reflection
			// errors are wrapped.
			javax.swing.SwingUtilities.invokeAndWait(() -> {
				try {
					((obvatia.swing.JABSTablePanel) field(flags.getClass(), flags, "flagsTable")).getTable().setRowSelectionInterval(0, 0);
					((javax.swing.AbstractButton) field(flags.getClass(), flags, "btnRemove")).doClick();
					exit(flags.getContentPane()).doClick();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				// Exit leaves no UNIQUEITEMFLAG row for the garment.
				assertEquals(0, one(st, "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 16007"));
			}
			// The flag indicator hides once the stored flags are shown again.
			assertFalse(itemFlag.isVisible());
			assertTrue(f3.isEnabled() && screen.txtPrimaryID.isEnabled());
		} finally {
			// Both windows are released even when an assertion fails.
			flags.dispose();
			owner.dispose();
		}
	}

	/**
	 * getDeclaredField searches only the given class, not its superclasses, so type must be the
	 * class that declares the field.
	 */
	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Depth-first search for the first JABSExitButton in the tree; it returns null when there is
	 * none.
	 */
	private static javax.swing.AbstractButton exit(Container container) {
		for (Component c : container.getComponents()) {
			javax.swing.AbstractButton found = c instanceof obvatia.swing.button.JABSExitButton ? (javax.swing.AbstractButton) c
					: c instanceof Container ? exit((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Depth-first search for the first JTable; it returns null when none is found, and the caller
	 * would then fail on getModel.
	 */
	private static JTable table(Container container) {
		for (Component c : container.getComponents()) {
			JTable found = c instanceof JTable ? (JTable) c : c instanceof Container ? table((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
