package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;

/**
 * A delivery note made on the delivery note screen: the note is added without a number, a line of a product of the
 * customer's product list is added to it, and storing it draws its number from the business unit's sequence.
 */
class DeliveryNoteTest {

	@Test
	void aNewDeliveryNoteGetsItsNumberFromTheBusinessUnitWhenStored() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (9101, 9101, 'Clinic Nord', 1)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9101, 9101, 'W2', 'Ward 2')");
		}
		Product product = new Product();
		product.setCode("S200");
		product.setShortDescription("Bed sheet");
		product.setID(proxy.getProductMgr().addProduct(product));

		// the line dialog of a note not stored yet (id -1) asks for its delivery scans: it has none
		assertFalse(proxy.getDeliveryMgr().existsDeliveryScansForProdSizeFmPN(product.getID(), 1, 1, -1));

		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(9101));
		note.setDeliveryPoint(new DeliveryPoint(9101));
		note.setDeliveryDate(Date.valueOf("2026-12-14"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setNoteNumber(0);
		long id = proxy.getDeliveryMgr().addPackingNote(note);
		assertTrue(id > 0);
		note.setID(id);

		PackingNoteLine line = new PackingNoteLine();
		line.setPackingNote(note);
		line.setProduct(product);
		line.setSizeDefinition(new SizeDefinition(1));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setDeliveredAmount(25);
		// only products of the customer's product list may be delivered
		assertThrows(ServerArchipelException.class, () -> proxy.getDeliveryMgr().addPackingNoteLine(line));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (9101, 9101, " + product.getID() + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
		}
		proxy.getDeliveryMgr().addPackingNoteLine(line);

		long number = proxy.getDeliveryMgr().updatePackingNote(note, true);
		assertTrue(number > 0);
		PackingNote stored = proxy.getDeliveryMgr().getPackingNote(id);
		assertEquals(number, stored.getNoteNumber());
		assertEquals(9101, stored.getDeliveryPoint().getID());
		// the screen shows the stored note's customer and delivery point (a note of a delivery point only)
		assertEquals("9101 Clinic Nord", stored.getCustomer().getNumber() + " " + stored.getCustomer().getName());
		assertEquals("W2 Ward 2", stored.getDeliveryPoint().getCode() + " " + stored.getDeliveryPoint().getDescription());
	}

	/**
	 * The delivery note screen's lines: the note is read once, and its line dialog adds and changes lines one by one
	 * against it (each checks that nobody changed the note), then the note is saved; once delivered, the screen shows
	 * the note's lines read only.
	 */
	@Test
	void linesAreAddedAndChangedOneByOneOnTheNoteAsTheScreenReadIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (92001, 92001, 'Hotel Linde', 1)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (92001, 92001, 'MAIN', 'Main entrance')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, OCCUPANCYRELATED, PACK, UNIQUEPOOLITEM) "
					+ "values (92001, 'LD92001', 'Pillow case', 'Y', 1, 1, 'N', 'N', 'N')");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (92001, 92001, 92001, 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
		}
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(92001));
		note.setDeliveryPoint(new DeliveryPoint(92001));
		note.setDeliveryDate(Date.valueOf("2026-12-14"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setNoteNumber(0);
		long id = proxy.getDeliveryMgr().addPackingNote(note);
		// the screen holds the note as it loaded it
		PackingNote shown = proxy.getDeliveryMgr().getPackingNote(id);

		PackingNoteLine first = new PackingNoteLine();
		first.setPackingNote(shown);
		first.setProduct(new Product(92001));
		first.setSizeDefinition(new SizeDefinition(1));
		first.setFinishingMethod(new FinishingMethod(1));
		first.setDeliveredAmount(20);
		first.setID(proxy.getDeliveryMgr().addPackingNoteLine(first));
		PackingNoteLine second = (PackingNoteLine) first.makeCopy();
		second.setID(-1);
		second.setDeliveredAmount(5);
		proxy.getDeliveryMgr().addPackingNoteLine(second);
		first.setDeliveredAmount(25);
		proxy.getDeliveryMgr().updatePackingNoteLine(first);
		proxy.getDeliveryMgr().updatePackingNote(shown, true);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select sum(DELIVEREDAMOUNT), count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = " + id)) {
			rs.next();
			assertEquals(30, rs.getLong(1));
			assertEquals(2, rs.getLong(2));
			// delivered: the delivery note screen shows its lines for browsing only
			st.execute("update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30') where PACKINGNOTE_ID = " + id);
		}
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.delivery.DeliveryNoteForm form = new obvatia.forms.delivery.DeliveryNoteForm(null);
		obvatia.forms.delivery.JDeliveryNote screen = (obvatia.forms.delivery.JDeliveryNote) form.getPresentationObject();
		screen.displayObject(screen.load(id));
		assertEquals(1, screen.getDeliveryNoteLinesTable().getAccessLevel());
	}

	/**
	 * A stored note keeps its distribution point when the point has since been made inactive: the delivery note
	 * screen lists the department's points with the inactive ones for a note it shows, and selects the note's point.
	 */
	@Test
	void aStoredNoteShowsItsInactiveDistributionPoint() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long c = addCustomer(proxy, 98501, "Hotel Ost");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, "
					+ "EXCLUDEFROMBULKDELIVERY) values (98501, " + c + ", 1, 'Rooms', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (98501, " + c + ", 'MAIN', 'Main entrance', 'Y')");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (98501, " + c + ", 'CC1', 'Rooms', 'N')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (98501, 98501, 98501, 98501, 1, 'Linen room', 'N')");
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (98501, 98501, 1)");
		}
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(c));
		note.setDeliveryPoint(new DeliveryPoint(98501));
		note.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(98501));
		note.setDeliveryDate(Date.valueOf("2026-12-14"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setNoteNumber(0);
		long id = proxy.getDeliveryMgr().addPackingNote(note);

		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.delivery.DeliveryNoteForm form = new obvatia.forms.delivery.DeliveryNoteForm(null);
		obvatia.forms.delivery.JDeliveryNote screen = (obvatia.forms.delivery.JDeliveryNote) form.getPresentationObject();
		screen.displayObject(screen.load(id));
		obvatia.bl.customer.DistributionPoint shown = (obvatia.bl.customer.DistributionPoint) screen.cmbDistributionPoint.getSelectedItem();
		assertEquals(98501, shown == null ? -1 : shown.getID());
	}

	/**
	 * A new note of a customer with two delivery points: the distribution point chosen selects its delivery point
	 * (given by its key) in the box, and the screen's later refresh of the box for the same customer keeps it, so the
	 * note's second screen shows it (JDeliveryNote.actionDistributionPointSelected, actionCustomerSelected).
	 */
	@Test
	void theDeliveryPointChosenByTheDistributionPointStaysInTheBox() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (99501, 99501, 'Hotel Eiche', 1)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (99501, 99501, 'MAIN', 'Main entrance', 'Y')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (99502, 99501, 'BACK', 'Back yard', 'Y')");
		}
		obvatia.swing.ABSSettings.getInstance();
		obvatia.forms.customer.DeliveryPointComboBox box = obvatia.forms.customer.DeliveryPointComboBox.createComboBox();
		box.refresh(99501, true);
		box.setSelectedItem(new DeliveryPoint(99502));
		box.refresh(99501, true);
		DeliveryPoint chosen = (DeliveryPoint) box.getSelectedItem();
		assertEquals("BACK", chosen == null ? null : chosen.getCode());
	}

	/**
	 * A new note (Add), its department chosen: the distribution point box offers the department's active points only, as
	 * the department box offers the customer's active departments, so a department whose other point is inactive fills
	 * its one active point by itself (JDeliveryNote.actionDepartmentSelected; before, the inactive point was offered too).
	 */
	@Test
	void aNewNoteOffersTheActivePointsOfTheDepartmentChosen() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (99601, 99601, 'Hotel Linde', 1)");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, "
					+ "EXCLUDEFROMBULKDELIVERY) values (99601, 99601, 1, 'Rooms', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (99601, 99601, 'MAIN', 'Main entrance', 'Y')");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (99601, 99601, 'CC1', 'Rooms', 'N')");
			for (int p = 1; p <= 2; p++) {
				st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9960"
						+ p + ", 99601, 99601, 99601, " + p + ", '" + (p == 1 ? "Linen room" : "Kitchen") + "', '" + (p == 1 ? "N" : "Y") + "')");
				st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (9960" + p + ", 99601, 9960" + p + ", 1)");
			}
		}
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.delivery.DeliveryNoteForm form = new obvatia.forms.delivery.DeliveryNoteForm(null);
		obvatia.forms.delivery.JDeliveryNote screen = (obvatia.forms.delivery.JDeliveryNote) form.getPresentationObject();
		form.actionAdd();
		java.lang.reflect.Field f = obvatia.forms.delivery.JDeliveryNote.class.getDeclaredField("cmbDepartment");
		f.setAccessible(true);
		obvatia.forms.customer.DepartmentComboBox department = (obvatia.forms.customer.DepartmentComboBox) f.get(screen);
		department.refresh(99601, true);
		department.setSelectedItem(new obvatia.bl.customer.Department(99601));
		screen.actionDepartmentSelected();
		assertEquals(1, screen.cmbDistributionPoint.getModel().getSize());
		obvatia.bl.customer.DistributionPoint chosen = (obvatia.bl.customer.DistributionPoint) screen.cmbDistributionPoint.getSelectedItem();
		assertEquals("Kitchen", chosen == null ? null : chosen.getDescription());
	}

	/**
	 * A new note, its customer typed in the Customer box: the customer that the box hands on carries its default invoice
	 * unit, which the screen takes when no product or weighing category gives one (JDeliveryNote.refreshInvoiceBU);
	 * before, the search field's customer had none and leaving the box answered a NullPointerException.
	 */
	@Test
	void aNewNoteTakesTheCustomersDefaultInvoiceUnit() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long c = addCustomer(proxy, 98601, "Hotel Nord");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// as the customer screen stores them: active from today, an activity of the business unit
			st.execute("update CUSTOMER set ACTIVE = 'Y', DATEACTIVE = CURRENT_DATE, DATEINACTIVE = DATE '9999-12-31' where CUSTOMER_ID = " + c);
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID) values (1, " + c + ", 1, 1, 1)");
		}
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.delivery.DeliveryNoteForm form = new obvatia.forms.delivery.DeliveryNoteForm(null);
		obvatia.forms.delivery.JDeliveryNote screen = (obvatia.forms.delivery.JDeliveryNote) form.getPresentationObject();
		form.actionAdd();
		screen.srfCustomer.setPersistentObject(screen.srfCustomer.getPersistentObjectForCode("98601"));
		screen.refreshInvoiceBU();
		java.lang.reflect.Field f = obvatia.forms.delivery.JDeliveryNote.class.getDeclaredField("invBu");
		f.setAccessible(true);
		BusinessUnit invoiceUnit = (BusinessUnit) f.get(screen);
		assertEquals(1, invoiceUnit == null ? -1 : invoiceUnit.getID());
	}

	/**
	 * A note stored (Save) and shown again: the Note number box shows the note's number, also when the screen's focus
	 * request on Save (selectDefaultValue) does not reach the locked box; before, it read the number with the
	 * customer's name ('1 - Hotel Alpha').
	 */
	@Test
	void aStoredNoteShowsItsNumberInTheNoteNumberBox() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long c = addCustomer(proxy, 98701, "Hotel West");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, "
					+ "EXCLUDEFROMBULKDELIVERY) values (98701, " + c + ", 1, 'Rooms', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (98701, " + c + ", 'MAIN', 'Main entrance', 'Y')");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (98701, " + c + ", 'CC1', 'Rooms', 'N')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (98701, 98701, 98701, 98701, 1, 'Kitchen', 'Y')");
		}
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(c));
		note.setDeliveryPoint(new DeliveryPoint(98701));
		note.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(98701));
		note.setDeliveryDate(Date.valueOf("2026-12-14"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setNoteNumber(0);
		long id = proxy.getDeliveryMgr().addPackingNote(note);
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.delivery.DeliveryNoteForm form = new obvatia.forms.delivery.DeliveryNoteForm(null);
		obvatia.forms.delivery.JDeliveryNote screen = (obvatia.forms.delivery.JDeliveryNote) form.getPresentationObject();
		// as the screen's Save ends: the note read back from the server is shown, the focus asked for the first field
		PackingNote stored = proxy.getDeliveryMgr().getPackingNote(id);
		screen.setPackingNote(stored);
		screen.srfNumber.selectDefaultValue();
		assertEquals(String.valueOf(stored.getNoteNumber()), ((javax.swing.text.JTextComponent) screen.srfNumber.getEditor().getEditorComponent()).getText());
	}


	/**
	 * Processing a customer packing note (origin 14) whose linked note is not yet in progress fails; a customer note
	 * processed after it in the same run does not get the failed note committed as processed.
	 */
	@Test
	void aFailedCustomerNoteIsNotCommittedWithTheNotesAfterIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryVariationTest.distributionPointWithProduct(proxy, 56201);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// two customer notes in progress (PN 20); the first has a linked note still at PN 10
			for (int i = 1; i <= 3; i++) {
				st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, "
						+ "INVOICEBUSINESSUNIT_ID, ORIGIN, BULKPACKINGNOTE_ID, STATUS_ID) select 5620" + i + ", 5620" + i + ", 56201, 56201, TRUNC(SYSDATE), 1, 1, "
						+ (i == 2 ? "1, 56201" : "14, null") + ", STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '" + (i == 2 ? "10" : "20") + "'");
			}
		}
		proxy.getDeliveryMgr().processDeliveryNotes(new obvatia.callback.CallbackObject("pn56201"), new java.util.ArrayList(java.util.Arrays.asList(
				proxy.getDeliveryMgr().getPackingNote(56201), proxy.getDeliveryMgr().getPackingNote(56203))), new obvatia.bl.plant.Plant(1), false, "MaintainDeliveryNotes");
		assertEquals("20", proxy.getDeliveryMgr().getPackingNote(56201).getStatus().getCode());
		// the failed note is counted as an error, not shown processed
		String log = "";
		for (obvatia.callback.CallbackObject.Message m : obvatia.callback.CallbackManager.getInstance().getCallbackObject("pn56201").takeMessages())
			log += m.getText() + "\n";
		assertTrue(log.contains("1 Notes processed,1 Errors"), log);
	}

	/**
	 * After processing, the screen has the processed notes sent by e-mail: the mail settings (none in the seed) are
	 * checked only when the department of a note takes its delivery notes by e-mail.
	 */
	@Test
	void processedNotesAreMailedOnlyWhenTheirDepartmentTakesThemByEmail() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (9131, 9131, 'Clinic Mail', 1)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9131, 9131, 'M1', 'Dock')");
			for (int i = 1; i <= 2; i++) {
				st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, DELNOTETOEMAIL) values (913" + i
						+ ", 9131, " + i + ", 'Ward', 'Y', '" + (i == 1 ? "N" : "Y") + "')");
				st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE, "
						+ "COSTCENTER_ID) values (913" + i + ", 913" + i + ", 1, 'Ward', 9131, 'Y', 0)");
				st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, "
						+ "INVOICEBUSINESSUNIT_ID) values (913" + i + ", 913" + i + ", 913" + i + ", 9131, TRUNC(SYSDATE), 1, 1)");
			}
		}
		proxy.getDeliveryMgr().sendDeliveryNotesByMail(new obvatia.callback.CallbackObject(), new java.util.ArrayList(java.util.Arrays.asList(9131L)));
		ServerArchipelException e = assertThrows(ServerArchipelException.class, () -> proxy.getDeliveryMgr()
				.sendDeliveryNotesByMail(new obvatia.callback.CallbackObject(), new java.util.ArrayList(java.util.Arrays.asList(9131L, 9132L))));
		assertTrue(e.getMessage().contains("MAILUSERNAME"), e.getMessage());
	}

	/**
	 * A new note saved, another note's number typed in the Note number box and Enter: the screen shows the note
	 * typed; before, the box stayed locked after Save and the saved note stayed on screen.
	 */
	@Test
	void anotherNumberTypedAfterSaveShowsThatNote() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long c = addCustomer(proxy, 98702, "Hotel East");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, "
					+ "EXCLUDEFROMBULKDELIVERY) values (98702, " + c + ", 1, 'Rooms', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (98702, " + c + ", 'MAIN', 'Main entrance', 'Y')");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (98702, " + c + ", 'CC1', 'Rooms', 'N')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (98702, 98702, 98702, 98702, 1, 'Kitchen', 'Y')");
			st.execute("insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) values (98702, 98702, " + c + ", 1, 'Rooms')");
			st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
					+ "values (98702, 98702, " + c + ", 98702, 1, 'Kitchen')");
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, NUMBEROFTRANSPORTARTICLES) "
					+ "values (98702, 98702, 98702, 1, 1, 1)");
			// found by the screen's customer field: active and processed by the business unit
			st.execute("update CUSTOMER set DATEACTIVE = DATE '2026-01-01', DATEINACTIVE = DATE '2099-12-31' where CUSTOMER_ID = " + c);
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INTERNALPROCESSINGBU_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) values (98702, " + c + ", 1, 1, 1)");
		}
		PackingNote earlier = new PackingNote();
		earlier.setCustomer(new Customer(c));
		earlier.setDeliveryPoint(new DeliveryPoint(98702));
		earlier.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(98702));
		earlier.setDeliveryDate(new Date(System.currentTimeMillis()));
		earlier.setProcessBU(new BusinessUnit(1, "BU01"));
		earlier.setInvoiceBU(new BusinessUnit(1, "BU01"));
		earlier.setNoteNumber(0);
		earlier = proxy.getDeliveryMgr().getPackingNote(proxy.getDeliveryMgr().addPackingNote(earlier));
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.delivery.DeliveryNoteForm form = new obvatia.forms.delivery.DeliveryNoteForm(null);
		obvatia.forms.delivery.JDeliveryNote screen = (obvatia.forms.delivery.JDeliveryNote) form.getPresentationObject();
		// Add, the customer chosen, Save
		assertTrue(form.actionAdd());
		screen.srfCustomer.selectFoundObject(screen.srfCustomer.getPersistentObjectForCode(String.valueOf(98702)));
		assertTrue(form.actionSave());
		PackingNote saved = (PackingNote) screen.getCurrentObject();
		assertTrue(saved.getNoteNumber() != earlier.getNoteNumber());
		// the earlier note's number typed and Enter
		javax.swing.text.JTextComponent box = (javax.swing.text.JTextComponent) screen.srfNumber.getEditor().getEditorComponent();
		assertTrue(screen.srfNumber.isEnabled() && box.isEnabled());
		box.setText(String.valueOf(earlier.getNoteNumber()));
		java.awt.event.KeyEvent enter = new java.awt.event.KeyEvent(box, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_ENTER, '\n');
		for (java.awt.event.KeyListener l : box.getKeyListeners()) {
			l.keyPressed(enter);
		}
		assertEquals(earlier.getNoteNumber(), ((PackingNote) screen.getCurrentObject()).getNoteNumber());
	}

	/**
	 * The lines of a bulk note (DeliveryNoteLinesTable on the bulk form): ordered 20 (standard 15, variation 5) lowered
	 * to 12 keeps standard 12 and variation 0, so ordered and to be delivered are the 12 entered.
	 */
	@Test
	void anOrderedQuantityLoweredOnTheBulkFormKeepsTheStandardLessTheDecrease() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1, obvatia.bl.applicationaccess.Workstation.class));
		obvatia.forms.delivery.DeliveryNoteLinesTable lines = new obvatia.forms.delivery.DeliveryNoteLinesTable(null);
		lines.setFromBulkFrom(true);
		PackingNoteLine line = new PackingNoteLine();
		line.setProduct(new Product(63101));
		line.setStandardAmount(15);
		line.setVariationAmount(5);
		lines.getTableModel().setDataArray(new java.util.ArrayList(java.util.Arrays.asList(line)));
		lines.getTableModel().setValueAt(Integer.valueOf(12), 0, obvatia.forms.delivery.DeliveryNoteLinesTable.DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT);
		assertEquals(12, line.getStandardAmount());
		assertEquals(0, line.getVariationAmount());
		assertEquals(12, line.getToBeDeliveredAmount());
	}

	private static long addCustomer(ProxyAppServer proxy, long number, String name) throws Exception {
		// the customer as the customer screen adds it
		Customer customer = new Customer();
		customer.setNumber(number);
		customer.setName(name);
		customer.setSearchName(name.toUpperCase());
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new obvatia.bl.customer.Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new obvatia.bl.customer.Debtor(-1));
		customer.setCountry(new obvatia.bl.customer.Country(1));
		customer.setCurrency(new obvatia.bl.customer.Currency(1000));
		customer.setMarketSegment(new obvatia.bl.customer.MarketSegment(1));
		customer.setSalesArea(new obvatia.bl.customer.SalesArea(1));
		customer.setCommunicationMethod(new obvatia.bl.customer.CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new obvatia.bl.plant.FormLayout(1));
		customer.setInvoiceLayout(new obvatia.bl.plant.FormLayout(2));
		customer.setMailAddress(new obvatia.bl.customer.Address());
		customer.setVisitAddress(new obvatia.bl.customer.Address());
		return proxy.getCustomerMgr().addCustomer(null, customer, new java.util.ArrayList(), new java.util.ArrayList(), new java.util.ArrayList(),
				new java.util.ArrayList(), null, new java.util.ArrayList(), new java.util.ArrayList(), null, 0, new java.util.ArrayList());
	}
}
