/*
 * Corrects the counted content of a cleanroom batch through the content window's table and the
 * count line window, and checks that the soil count line and the delivery variation behind each
 * count line change with it. The master data is inserted once under IDs from 50501, guarded by a
 * static flag inside a synchronized helper. Each test then makes a batch whose count line, soil
 * count, soil count line, delivery variation and batch customer row all share one key, so the
 * database can be checked by that key. The content table is rebuilt for each read from a generic
 * window holding the batch as its current object.
 */
package obvatia.bl.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.WashingProcess;
import obvatia.forms.ors.CleanroomBatchCountContentTable;
import obvatia.forms.ors.JCleanroomBatchCountContent;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.table.IABSTableModel;

/**
 * The counted content of a cleanroom batch corrected from the cleanroom batch status control: Modify
 * opens the batch's content window (CleanRoomBatchContentDialog) listing its count lines
 * (CleanroomBatchCountContentTable); a line is lowered in JCleanroomBatchCountContent or removed, and
 * the soil count line and delivery variation the count came from follow.
 */
class CleanroomCorrectionTest {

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
	 * Set after the first masterData call, so the rows with fixed IDs are inserted only once while
	 * the class stays loaded.
	 */
	private static boolean masterDataInserted;

	/** A theatre gown of a clinic's theatre, and the machine, operator and carts of the cleanroom. */
	private static void masterData(Statement st) throws Exception {
		// Every row uses ID 50501 except the carts, so the customer, its department and
		// distribution point, their link rows, the product, size and finishing method all refer to
		// each other by the same number.
		st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (50501, 'EUZ', 'Euro', 2, 1)");
		st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, "
				+ "DATEINACTIVE, DEPOSITSTOCKALLOWED, OUTSCANCONFIRMWEARERCHNG, FLATRATEDTYPECHARGE, CHARGEPRECHARGES, CHARGEWASHFIRSTISSUE, "
				+ "SWINGSUITDELIVERY, INSCANBASEDFORECAST) values (50501, 50501, 'Clinic South', 'CLINIC SOUTH', 1, 50501, 1, 'Y', DATE '2026-01-01', "
				+ "DATE '2099-12-31', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
		st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (50501, 50501, 1, 'Theatre')");
		st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID, COSTCENTER_ID) values (50501, 50501, 1, 'Theatre', 'Y', 0, 0)");
		st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (50501, 50501, 50501, 'Clinic South')");
		st.execute("insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) values (50501, 50501, 50501, 1, 'Theatre')");
		st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
				+ "values (50501, 50501, 50501, 1, 'Theatre')");
		st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, ACTIVE) values (50501, 'GOWN', 'Theatre gown', 50501, 'Y')");
		st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (50501, 'GOWN', 50501)");
		st.execute("insert into PRODUCT_LINK_DESC (PRODUCT_LINK_ID, LANGUAGE_ID, DESCRIPTION) values (50501, 1, 'Theatre gown')");
		st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (50501, 'M', 'Medium', 'N', 'N')");
		st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (50501, 'M', 50501)");
		st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (50501, 'FO')");
		st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, TYPE) values (50501, 'CR95', 0)");
		st.execute("insert into MACHINE (MACHINE_ID, CODE, PLANT_ID, ACTIVE) values (50501, 'CRX', 1, 'Y')");
		st.execute("insert into MACHINECOMPARTMENT (MACHINECOMPARTMENT_ID, CODE, MACHINE_ID, DESCRIPTION, MAXLOAD) values (50501, 'X1', 50501, 'Compartment', 50)");
		st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE) "
				+ "values (50501, 1, 50501, 'Operator', DATE '2026-01-01', DATE '2099-12-31')");
		// Carts 50501 and 50502 match the two keys the tests use, so each test's batch stands on
		// its own cart; each cart gets the lowest category 2 cart type and the CA status with code
		// 10, looked up in the insert itself.
		for (int cart = 50501; cart <= 50502; cart++) {
			st.execute("insert into CART (CART_ID, PLANT_ID, CARTNUMBER, CARTTYPE_ID, STATUS_ID) values (" + cart + ", 1, " + cart + ", "
					+ "(select min(CARTTYPE_ID) from CARTTYPE where CATEGORY = 2), (select STATUS_ID from STATUS where STATUSTYPE = 'CA' and CODE = '10'))");
		}
	}

	/**
	 * A batch made on its cart (JCleanroomBatch, F9 and Save) whose count (key id) of gowns for the
	 * theatre came from a soil count line and a delivery variation of the same quantity.
	 */
	private static synchronized CleanroomBatch batchWithACount(ProxyAppServer proxy, long id, int quantity) throws Exception {
		CleanroomBatch batch = new CleanroomBatch();
		batch.setCleanRoomBatchNumber(proxy.getScanMgr().getNextCleanroomBatchNumber());
		batch.setBusinessUnit(new BusinessUnit(1));
		batch.setBatchStatus(0);
		batch.setCreationDate(new Timestamp(System.currentTimeMillis()));
		batch.setCreationUser(proxy.getCurrentSysUserID());
		batch.setPlantDepartment(new PlantDepartment(1));
		batch.setCreationEmployee(new Employee(50501));
		batch.setInternalCart(new Cart(id));
		batch.setWashingProcess(new WashingProcess(50501));
		batch.setMachineCompartment(new MachineCompartment(50501));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The master data is inserted before addCleanroomBatch, because the batch refers to
			// the employee, washing process, compartment and cart it holds.
			if (!masterDataInserted) {
				masterData(st);
				masterDataInserted = true;
			}
			batch.setID(proxy.getOrsMgr().addCleanroomBatch(batch));
			// The key serves as the ID of every row below, so batches made with 50501 and 50502
			// never share rows.
			st.execute("insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DELIVERYDATE, DISTRIBUTIONPOINT_LINK_ID) values ("
					+ id + ", " + batch.getID() + ", DATE '2026-12-15', 50501)");
			st.execute("insert into SOILCOUNT (SOILCOUNT_ID, COUNTDATE, DISTRIBUTIONPOINT_ID) values (" + id + ", DATE '2026-12-13', 50501)");
			st.execute("insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, SOILCOUNT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRODUCT_LINK_ID, "
					+ "SIZEDEFINITION_LINK_ID, COUNTED) values (" + id + ", " + id + ", 50501, 50501, 50501, 50501, 50501, " + quantity + ")");
			// The soil count line's COUNTED, the variation's AMOUNT and the count line's QUANTITY
			// all start at the same quantity, so a correction can be checked on all three.
			st.execute("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DELIVERYDATE, AMOUNT, CLEANROOMBATCH_ID) values (" + id + ", 50501, 50501, 50501, 50501, DATE '2026-12-15', " + quantity + ", " + batch.getID() + ")");
			// The count line points at its batch customer, soil count and delivery variation
			// through the same key.
			st.execute("insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
					+ "FINISHINGMETHOD_ID, CUSTOMERCONTAINER, QUANTITY, SOILCOUNT_ID, DELIVERYVARIATIONS_ID, PRODUCTWEIGHT) values (" + id + ", " + id
					+ ", 50501, 50501, 50501, 'BOX7', " + quantity + ", " + id + ", " + id + ", 0.4)");
		}
		return batch;
	}

	/** The count lines of the batch as the content window shows them for the batch of the row. */
	private static CleanroomBatchCountContentTable contentWindow(CleanroomBatch batch) {
		// the client's settings, made at its start, give the grids their look
		ABSSettings.getInstance();
		// The table finds its batch through the parent presentation object's current object, so
		// the parent is set before populate.
		JABSPresentationObjectGeneric<CleanroomBatch> window = new JABSPresentationObjectGeneric<CleanroomBatch>();
		window.setCurrentObject(batch);
		CleanroomBatchCountContentTable table = new CleanroomBatchCountContentTable();
		table.setParentPresentationObject(window);
		table.populate();
		return table;
	}

	/**
	 * A count of 12 is listed with its customer, codes, container, quantity and delivery date,
	 * lowered to 9 in the count line window, and the 9 must reach the soil count line and the
	 * delivery variation too.
	 */
	@Test
	void aCountLineOfTheBatchIsListedOnItsContentWindowAndLowered() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		CleanroomBatch batch = batchWithACount(proxy, 50501, 12);

		CleanroomBatchCountContentTable table = contentWindow(batch);
		IABSTableModel lines = table.getTableModel();
		assertEquals(1, lines.getRowCount());
		// The line ID in column 0 is compared as a Long and the quantity in column 6 as an
		// Integer, so the column types matter as well as the values.
		assertEquals(50501L, lines.getValueAt(0, 0));
		assertEquals("Clinic South", lines.getValueAt(0, 1));
		assertEquals("GOWN", lines.getValueAt(0, 2));
		assertEquals("M", lines.getValueAt(0, 3));
		assertEquals("FO", lines.getValueAt(0, 4));
		assertEquals("BOX7", lines.getValueAt(0, 5));
		assertEquals(12, lines.getValueAt(0, 6));
		assertEquals(Date.valueOf("2026-12-15"), lines.getValueAt(0, 7));

		// Modify on the line: the count line window loads it with what it shows, takes the lower
		// quantity and stores it
		JCleanroomBatchCountContent lineWindow = new JCleanroomBatchCountContent();
		// The line is loaded by the ID the table model holds for the row, not by its position.
		CleanroomBatchCountContent line = lineWindow.load(lines.getRowID(0));
		lineWindow.displayObject(line);
		assertEquals("Theatre gown", line.getProductLink().getDescription());
		assertEquals("Clinic South", line.getCleanroomBatchCustomer().getDistributionPoint().getDepartment().getCustomer().getName());
		line.setQuantity(9);
		lineWindow.store();

		// populate is called again, so the 9 comes from the stored data and not from the table's
		// earlier rows.
		table.populate();
		assertEquals(9, table.getTableModel().getValueAt(0, 6));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(9, one(st, "select COUNTED from SOILCOUNTLINE where SOILCOUNTLINE_ID = 50501"));
			assertEquals(9, one(st, "select AMOUNT from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 50501"));
		}
	}

	/**
	 * Deleting a count line of 5 from the table must remove the line and bring its soil count line
	 * and delivery variation down with it.
	 */
	@Test
	void aCountLineRemovedFromTheContentWindowTakesItsCountsAlong() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		CleanroomBatch batch = batchWithACount(proxy, 50502, 5);

		CleanroomBatchCountContentTable table = contentWindow(batch);
		assertEquals(1, table.getTableModel().getRowCount());
		// Delete on the line, agreed
		table.deleteRecord(table.getTableModel().getRowID(0));

		// A fresh content window is built so the empty list reflects the database after the
		// delete.
		assertEquals(0, contentWindow(batch).getTableModel().getRowCount());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(0, one(st, "select count(*) from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = 50502"));
			// one() needs a row, so the soil count line and the variation must still exist after
			// the delete; their 5 must now read as 0, which also holds if the column is NULL.
			assertEquals(0, one(st, "select COUNTED from SOILCOUNTLINE where SOILCOUNTLINE_ID = 50502"));
			assertEquals(0, one(st, "select AMOUNT from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 50502"));
		}
	}
}
