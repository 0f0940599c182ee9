package obvatia.bl.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.forms.ors.CleanroomBatchPackingDetailsTable;
import obvatia.forms.ors.CleanroomBatchPackingTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.SelectionCriteria;

/**
 * Cleanroom batch packing (CleanroomBatchPackingForm): the list of the batches to pack (statuses 7 and 8),
 * the packing details of a batch (CleanroomBatchViewDetailsDialog around CleanroomBatchPackingDetailsTable):
 * counted out typed and saved, auto complete (F8) and complete (F10), which makes the delivery note.
 */
class CleanroomBatchPackingTest {

	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A clinic's theatre on a Tuesday route with gowns on its product list, and a batch of 12 counted gowns to pack. */
	private static void batchToPack(Statement st) throws Exception {
		st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (57001, 'E57', 'Euro', 2, 1)");
		st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, "
				+ "DATEINACTIVE, DEPOSITSTOCKALLOWED, OUTSCANCONFIRMWEARERCHNG, FLATRATEDTYPECHARGE, CHARGEPRECHARGES, CHARGEWASHFIRSTISSUE, SWINGSUITDELIVERY, "
				+ "INSCANBASEDFORECAST, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH) values (57001, 57001, 'Clinic North', 'CLINIC NORTH', 1, 57001, 1, 'Y', "
				+ "DATE '2026-01-01', DATE '2099-12-31', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
		st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (57001, 57001, 1, 1)");
		st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (57001, 57001, 1, 'Theatre')");
		st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (57001, 57001, 'DP57001', 'Dock')");
		st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE, COSTCENTER_ID) "
				+ "values (57001, 57001, 1, 'Theatre', 57001, 'Y', 0)");
		st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (57001, 57001, 57001, 'Clinic North')");
		st.execute("insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) values (57001, 57001, 57001, 1, 'Theatre')");
		st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
				+ "values (57001, 57001, 57001, 1, 'Theatre')");
		st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERROUTE, PUTUPREPORTPERDEPOT, "
				+ "PUTUPREPORTROUTESTOP, PRINTSOILTICKET, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM, ACTIVE, COMMISSIONPAYABLEDRIVER, SPAREROUTE, SPLITPERPACKINGDEPT, "
				+ "PRINTPICKLISTRSC, PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS) "
				+ "values (57001, 57001, 'Tuesday north', 1, 2, 0, 'N', 'N', 0, 'N', 0, 0, 0, 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
		st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, DATEACTIVE, DATEINACTIVE, "
				+ "INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) values (57001, 57001, 57001, 57001, 57001, 1, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2026-01-01')");
		st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, ACTIVE) values (57001, 'CRGOWN57', 'Theatre gown', 57001, 'Y')");
		st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (57001, 'CRGOWN57', 57001)");
		st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (57001, 'M57', 'Medium', 'N', 'N')");
		st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (57001, 'M57', 57001)");
		st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (57001, 'F57')");
		st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
				+ "values (57001, 57001, 57001, 57001, 57001, DATE '2026-01-01', DATE '2099-12-31')");
		st.execute("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER, BUSINESSUNIT_ID, BATCHSTATUS, CREATIONDATE, CREATIONUSER_ID, PLANTDEPARTMENT_ID) "
				+ "values (57001, 57001, 1, 7, CURRENT_TIMESTAMP, 1, 1)");
		st.execute("insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DELIVERYDATE, DISTRIBUTIONPOINT_LINK_ID) values (57001, 57001, DATE '2026-12-15', 57001)");
		st.execute("insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
				+ "FINISHINGMETHOD_ID, CUSTOMERCONTAINER, QUANTITY, PRODUCTWEIGHT) values (57001, 57001, 57001, 57001, 57001, 'BOX7', 12, 0.4)");
	}

	@Test
	void aBatchIsListedForPackingCountedOutAndCompletedIntoADeliveryNote() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			batchToPack(st);
		}
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));

		// Choose selection: the unit's batches in status 7 or 8 (a list of statuses)
		List batches = new ArrayList(new CleanroomBatchPackingTable().getCollection(new SelectionCriteria()));
		assertTrue(batches.stream().anyMatch(o -> ((DTOCleanroomBatch) o).getID() == 57001));

		// Pack batch: the details, 12 counted in; 10 counted out typed and saved
		DTOCleanroomBatch batch = new DTOCleanroomBatch();
		batch.setID(57001);
		batch.setBatchNumber(57001);
		CleanroomBatchPackingDetailsTable details = new CleanroomBatchPackingDetailsTable(batch);
		details.populate();
		assertEquals(1, details.getTableModel().getRowCount());
		assertEquals(12, details.getTableModel().getValueAt(0, 11));
		details.getTableModel().setValueAt(Integer.valueOf(10), 0, 14);
		assertEquals(2, details.getTableModel().getValueAt(0, 15));
		assertTrue(details.actionSave());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(10, one(st, "select QUANTITY from CLEANCOUNTDELIVERY where CLEANROOMBATCH_ID = 57001"));
		}

		// F8 Auto complete: the 2 missing are counted out too
		details.populate();
		List<DTOCleanroomBatchDetails> missing = ((List<DTOCleanroomBatchDetails>) details.getTableModel().getDataArray()).stream()
				.filter(d -> d.getDiff() > 0).collect(Collectors.toCollection(ArrayList::new));
		proxy.getOrsMgr().updateCleanCountDeliveryForAutocomplete(57001, missing);

		// F10 Complete: a delivery note for the theatre with the 12 gowns, the batch completed
		assertEquals(1, proxy.getDeliveryMgr().generateDeliveryNoteForCleanroomBatch(new CallbackObject("crb57001"), 57001, 57001).size());
		proxy.getOrsMgr().updateBatchStatusToCompleted(57001);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			long note = one(st, "select PACKINGNOTE_ID from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = 57001");
			assertEquals(12, one(st, "select DELIVEREDAMOUNT from PACKINGNOTELINE where PRODUCT_ID = 57001 and PACKINGNOTE_ID = " + note));
			assertEquals(note, one(st, "select PACKINGNOTE_ID from CLEANCOUNTDELIVERY where CLEANROOMBATCH_ID = 57001"));
			assertEquals(2, one(st, "select BATCHSTATUS from CLEANROOMBATCH where CLEANROOMBATCH_ID = 57001"));
		}
	}

	@Test
	void theContainersOfABatchLeaveOutContentWithoutContainer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER, BUSINESSUNIT_ID, BATCHSTATUS, CREATIONDATE, CREATIONUSER_ID, PLANTDEPARTMENT_ID) "
					+ "values (57002, 57002, 1, 7, CURRENT_TIMESTAMP, 1, 1)");
			st.execute("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, CUSTOMERCONTAINER) values (57002, 57002, null)");
			st.execute("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, CUSTOMERCONTAINER) values (57003, 57002, 'BOX8')");
		}
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		// the Containers column of the packing list: a scanned item without container and one in BOX8
		CleanroomBatchPackingTable table = new CleanroomBatchPackingTable();
		table.setDisplayCounterInStatusBar(false);
		table.populateRows(new ArrayList(table.getCollection(new SelectionCriteria())));
		int row = table.getTableModel().getIndexOf(57002);
		assertEquals("BOX8", table.getTableModel().getValueAt(row, 6));
	}

	/** Showing the sterilization run again for a scanned product of a batch gives the run its content was sterilized in. */
	@Test
	void theSterilizationRunOfAScannedProductIsThatOfItsContent() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into STERILIZATIONRUN (STERILIZATIONRUN_ID) values (57009)");
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (57004, 57004, 57004, 57004)");
			st.execute("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID, STERILIZATIONRUN_ID) values (57004, 57004, 57004, 57009)");
		}
		DTOCleanroomBatchDetails item = new DTOCleanroomBatchDetails();
		item.setScanIn(1);
		item.setProductID(57004);
		item.setSizeID(57004);
		item.setFinishingMethodID(57004);
		assertEquals(57009, proxy.getOrsMgr().findSterilizationRunForCleanroomBatchOrItem(57004, item, true).getID());
	}
}
