/*
 * Fills a cleanroom batch with a scanned garment, changes the delivery date of its content, marks
 * and unmarks it as a repair batch, and runs a treatment check scheme through create, change and
 * delete, all through the proxy's managers. Master data with IDs from 22001 is inserted once under
 * a static flag in a synchronized helper, and each test adds its own garment and batch keyed by
 * the item ID. Scans go through the scan manager in a scan mode tied to the batch number, which is
 * reset afterwards, so a scan is only put into the batch while that mode is set. Results are
 * checked in the content DTOs, in reloaded objects and in the SCAN table.
 */
package obvatia.bl.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.IScanMgr;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * A cleanroom batch filled on JCleanroomBatch: its garments scanned in through the batch's inscan window (F3 Scan,
 * CleanRoomBatchInscanDialog), the delivery of its content changed (ModifyCleanRoomBatchContentDialog), the batch marked
 * and unmarked as a repair batch (F6): the calls the screens make.
 */
class CleanroomTest {

	/**
	 * Reads the first column of the first row; the select must return a row, and a SQL NULL is
	 * read as 0.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Set after the first masterData call, so the fixed-ID rows are inserted only once while the
	 * class stays loaded.
	 */
	private static boolean masterDataInserted;

	/**
	 * A customer's theatre with a wearer whose scrub suits are on the customer's product list, and the machine of the
	 * cleanroom; then a scrub suit of the wearer (its ID the last digits of the code) and the batch made on F9.
	 */
	private static synchronized CleanroomBatch batchWithAGarment(ProxyAppServer proxy, long item) throws Exception {
		// Synchronized with the static flag, so concurrent callers cannot both insert the master
		// data; the item rows below are new for each item ID.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			if (!masterDataInserted) {
				masterData(st);
				masterDataInserted = true;
			}
			// The primary ID is five zeros followed by the item ID, so item 22001 is scanned as
			// 0000022001; the status and stay are looked up by their type and code, and the
			// product, size and finishing method are the 22001 rows of the master data.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
					+ "values (" + item + ", '00000" + item + "', 1, 1, 2, " + one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'") + ", "
					+ one(st, "select min(STAY_ID) from STAY where STAYTYPE = 1 and STAYNR = 10") + ", 22001, 22001, 22001, 3, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (" + item + ", DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (" + item + ", " + item + ")");
			// The item is bound to wearer employment 22001, so it belongs to the wearer of the
			// customer whose product list holds the scrub suits.
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (" + item + ", 22001, 'N', 'N')");
		}
		// F9 New batch, then Save (JCleanroomBatch.create)
		CleanroomBatch batch = new CleanroomBatch();
		batch.setCleanRoomBatchNumber(proxy.getScanMgr().getNextCleanroomBatchNumber());
		batch.setBusinessUnit(new BusinessUnit(1));
		batch.setBatchStatus(0);
		batch.setCreationDate(new Timestamp(System.currentTimeMillis()));
		batch.setCreationUser(proxy.getCurrentSysUserID());
		batch.setPlantDepartment(new PlantDepartment(1));
		batch.setCreationEmployee(new Employee(22001));
		// The item ID modulo 100 picks the cart: item 22001 gives 22000 + 1 = 22001 and item 22002
		// gives 22002, the two carts masterData inserts, so each test's batch has its own cart.
		batch.setInternalCart(new Cart(22000 + item % 100));
		batch.setWashingProcess(new WashingProcess(22001));
		batch.setMachineCompartment(new MachineCompartment(22001));
		batch.setID(proxy.getOrsMgr().addCleanroomBatch(batch));
		return batch;
	}

	/**
	 * F3 Scan: the inscan window of the batch puts its scans into the batch (cleanroom batch mode) while it is open
	 * (CleanRoomBatchInscanDialog), the scan as JGenericScanPanel.processScan sends it.
	 */
	private static void scanIntoBatch(IScanMgr scanMgr, CleanroomBatch batch, String code) throws Exception {
		// The batch number is passed as a string both to the scan mode and to processScan.
		scanMgr.setScanMode(5, String.valueOf(batch.getCleanRoomBatchNumber()));
		try {
			// The item is looked up by its scanned code first, and only its ID is handed to
			// processScan.
			UniqueItemScanInfo uisi = scanMgr.getUniqueItemInfoForScan(code, 1, ABSUtil.fromDateToLong(null), -1L);
			scanMgr.processScan(uisi.getId(), new ArrayList(), 1, true, String.valueOf(batch.getCleanRoomBatchNumber()), ABSUtil.fromDateToLong(null),
					-1L, -1L, ABSUtil.fromDateToLong(null), -1L, ABSUtil.fromDateToLong(null), -1L, null, null, 0.0);
		} finally {
			// the window closes
			scanMgr.setScanMode(0, null);
		}
	}

	/**
	 * Inserts a customer with cost center, delivery point, department, distribution point and a
	 * wearer employment, their link rows, the product, size and finishing method, two carts and
	 * the cleanroom machine.
	 */
	private static void masterData(Statement st) throws Exception {
		st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (22001, 'EUY', 'Euro', 2, 1)");
		st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, "
				+ "DATEINACTIVE, DEPOSITSTOCKALLOWED, OUTSCANCONFIRMWEARERCHNG, FLATRATEDTYPECHARGE, CHARGEPRECHARGES, CHARGEWASHFIRSTISSUE, "
				+ "SWINGSUITDELIVERY, INSCANBASEDFORECAST) values (22001, 22001, 'Clinic North', 'CLINIC NORTH', 1, 22001, 1, 'Y', DATE '2026-01-01', "
				+ "DATE '2099-12-31', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
		st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (22001, 22001, 'OR', 'Theatre')");
		st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (22001, 22001, 'T1', 'Theatre')");
		st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, COSTCENTER_ID) values (22001, 22001, 1, 'Theatre', 22001)");
		st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
				+ "values (22001, 22001, 22001, 1, 'Theatre', 'Y', 22001)");
		st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FIRSTNAME, FULLNAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL) "
				+ "values (22001, 22001, 7, 'Eva', 'Eva Smit', 'SMIT', DATE '2026-01-01', DATE '2099-12-31', 'N')");
		st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID, WEARERNUMBER, SEQUENCENUMBER) "
				+ "values (22001, 22001, 22001, 22001, 22001, 22001, 7, 1)");
		// Only process 22001 is linked to the machine and set on the product; 22002 exists as a
		// second process that differs from the garments' one.
		st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, TYPE) values (22001, 'CR90', 0)");
		st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, TYPE) values (22002, 'CR40', 0)");
		st.execute("insert into MACHINE (MACHINE_ID, CODE, PLANT_ID, ACTIVE) values (22001, 'CRW', 1, 'Y')");
		st.execute("insert into MACHINECOMPARTMENT (MACHINECOMPARTMENT_ID, CODE, MACHINE_ID, DESCRIPTION, MAXLOAD) values (22001, 'W1', 22001, 'Compartment', 50)");
		st.execute("insert into MACHINEWASHINGPROCESS (MACHINE_ID, WASHINGPROCESS_ID) values (22001, 22001)");
		st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) "
				+ "values (22001, 1, 22001, 'Operator', DATE '2026-01-01', DATE '2099-12-31')");
		st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (22001, 'L', 'Large', 'N', 'N')");
		st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (22001, 'CR')");
		st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, WASHINGPROCESS_ID, ACTIVE) "
				+ "values (22001, 'SCRUB', 'Scrub suit', 22001, 22001, 'Y')");
		st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (22001, 22001, 22001, 'Clinic North')");
		st.execute("insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) values (22001, 22001, 22001, 1, 'Theatre')");
		st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
				+ "values (22001, 22001, 22001, 1, 'Theatre')");
		st.execute("insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_LINK_ID, SEQUENCENUMBER, WEARERNUMBER, "
				+ "WEARERNAME, WEARERSEARCHNAME) values (22001, 22001, 22001, 1, 7, 'Eva Smit', 'SMIT')");
		st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (22001, 'SCRUB', 22001)");
		st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (22001, 'L', 22001)");
		// Carts 22001 and 22002 match the cart IDs that batchWithAGarment works out from the item
		// IDs.
		for (int cart = 22001; cart <= 22002; cart++) {
			st.execute("insert into CART (CART_ID, PLANT_ID, CARTNUMBER, CARTTYPE_ID, STATUS_ID) values (" + cart + ", 1, " + cart + ", "
					+ "(select min(CARTTYPE_ID) from CARTTYPE where CATEGORY = 2), (select STATUS_ID from STATUS where STATUSTYPE = 'CA' and CODE = '10'))");
		}
		// the scrub suits are on the customer's product list, washed with the product's process
		st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
				+ "DATEACTIVE, DATEINACTIVE) values (22001, 22001, 22001, 22001, 22001, DATE '2026-01-01', DATE '2099-12-31')");
	}

	/**
	 * One scrub suit scanned into the batch must show up as one content row with quantity 1, its
	 * scan must carry the batch number, and changing the delivery date must keep the row and its
	 * quantity.
	 */
	@Test
	void aGarmentScannedInOnTheBatchGoesIntoItsContentWhoseDeliveryIsChanged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		CleanroomBatch batch = batchWithAGarment(proxy, 22001);
		scanIntoBatch(proxy.getScanMgr(), batch, "0000022001");

		// the content list of the batch (CleanroomBatchContentTable) and its pieces
		List<DTOCleanroomBatchContent> content = proxy.getOrsMgr().getCleanroomBatchContent(batch.getID());
		assertEquals(1, content.size());
		DTOCleanroomBatchContent row = content.get(0);
		assertEquals(22001, row.getCustomerNumber());
		assertEquals("SCRUB", row.getProductCode());
		assertEquals(1, row.getQuantity());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The SCAN row is found by the item's link ID, which equals the item ID because
			// UNIQUEITEM_LINK was inserted with both set to it.
			assertEquals(batch.getCleanRoomBatchNumber(), one(st, "select BATCHNUMBER from SCAN where UNIQUEITEM_LINK_ID = 22001"));
		}

		// Modify: the delivery date of the customer's content (JCleanroomBatchModifyContent.store)
		CleanroomBatchCustomer batchCustomer = (CleanroomBatchCustomer) proxy.getOrsMgr().genericLoad(row.getID(), CleanroomBatchCustomer.class);
		batchCustomer.setDeliveryDate(Date.valueOf("2026-12-23"));
		proxy.getOrsMgr().updateDeliveryDateForCleanroomBatchCustomer(batchCustomer);
		content = proxy.getOrsMgr().getCleanroomBatchContent(batch.getID());
		assertEquals(1, content.size());
		// The list is fetched again, so the new date is checked as the server returns it.
		assertEquals(Date.valueOf("2026-12-23"), content.get(0).getDeliveryDate());
		assertEquals(1, content.get(0).getQuantity());
	}

	/**
	 * The repair flag is set and checked on a reloaded batch, and clearing it is validated against
	 * a washing process first.
	 */
	@Test
	void aBatchIsMarkedAsRepairAndUnmarkedOnlyForTheWashingProcessOfItsGarments() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		CleanroomBatch batch = batchWithAGarment(proxy, 22002);
		scanIntoBatch(proxy.getScanMgr(), batch, "0000022002");

		// F6 Mark as repair
		proxy.getOrsMgr().updateRepairBatch(batch.getID(), true);
		assertTrue(((CleanroomBatch) proxy.getOrsMgr().genericLoad(batch.getID(), CleanroomBatch.class)).isRepairBatch());

		// F6 Unmark as repair: refused for another washing process than the garments' (the screen shows its message),
		// allowed for theirs
		assertFalse(proxy.getOrsMgr().validateWashingProcessForBatchItems(batch.getID(), 22002));
		assertTrue(proxy.getOrsMgr().validateWashingProcessForBatchItems(batch.getID(), 22001));
		proxy.getOrsMgr().updateRepairBatch(batch.getID(), false);
		assertFalse(((CleanroomBatch) proxy.getOrsMgr().genericLoad(batch.getID(), CleanroomBatch.class)).isRepairBatch());
	}

	/**
	 * The scheme window's add, change and delete are run through the product manager.
	 */
	@Test
	void aTreatmentCheckSchemeIsMadeChangedAndRemoved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Add on the list of the schemes (TreatmentCheckSchemeTable): JTreatmentCheckScheme.create
		TreatmentCheckScheme scheme = new TreatmentCheckScheme();
		scheme.setCode("TCS22");
		scheme.setDescription("Theatre checks");
		scheme.setActive(true);
		obvatia.bl.product.TreatmentType type = new obvatia.bl.product.TreatmentType();
		type.setCode("TT22");
		type.addDescription(new obvatia.bl.DescriptionObject('I', new obvatia.bl.customer.Language(1), "Steam"));
		// The treatment type is created first, because the detail row refers to it.
		type.setID(proxy.getProductMgr().genericCreate(type));
		scheme.setCheckSchemeDetails(new ArrayList());
		// The scheme is saved with an empty detail list and its detail is created afterwards, with
		// ID -1, pointing at both the scheme and the type.
		scheme.setID(proxy.getProductMgr().genericCreate(scheme));
		TreatmentCheckSchemeDetail detail = new TreatmentCheckSchemeDetail(-1);
		detail.setTreatmentType(type);
		detail.setTreatmentCheckScheme(scheme);
		proxy.getProductMgr().genericCreate(detail);
		assertTrue(proxy.getProductMgr().genericGetAll(new obvatia.util.SelectionCriteria(), TreatmentCheckScheme.class).stream()
				.anyMatch(o -> ((TreatmentCheckScheme) o).getID() == scheme.getID()));

		// Modify: load and store
		TreatmentCheckScheme loaded = (TreatmentCheckScheme) proxy.getProductMgr().genericLoad(scheme.getID(), TreatmentCheckScheme.class);
		assertEquals("TCS22", loaded.getCode());
		// the details grid shows the treatment type's description in the user's language
		obvatia.swing.ABSSettings.setCurrentLanguage(new obvatia.bl.customer.Language(1));
		obvatia.models.ors.TreatmentCheckSchemeDetailTableModel grid = new obvatia.models.ors.TreatmentCheckSchemeDetailTableModel();
		grid.setDataArray(loaded.getCheckSchemeDetails());
		// Column 1 of the details grid shows the treatment type's description rather than its
		// code.
		assertEquals("Steam", grid.getValueAt(0, 1));
		loaded.setDescription("Theatre weekly");
		proxy.getProductMgr().genericUpdate(loaded);
		assertEquals("Theatre weekly", ((TreatmentCheckScheme) proxy.getProductMgr().genericLoad(scheme.getID(), TreatmentCheckScheme.class)).getDescription());

		// Delete
		proxy.getProductMgr().genericDelete(scheme.getID(), TreatmentCheckScheme.class);
		assertFalse(proxy.getProductMgr().genericGetAll(new obvatia.util.SelectionCriteria(), TreatmentCheckScheme.class).stream()
				.anyMatch(o -> ((TreatmentCheckScheme) o).getID() == scheme.getID()));
	}
}
