/*
 * Drives the delivery note screen and its search fields against the running server, as a client
 * would. Each test makes a distribution point with a product through
 * DeliveryVariationTest.distributionPointWithProduct under its own ID, sets ABSSettings to
 * business unit 1 and workstation 1, and stores a packing note through the delivery manager.
 * addPackingNote gives the note its ID, and updatePackingNote with true returns the note number,
 * which the search fields then get as typed text. The screen tests open the note by setting the
 * number field's object and firing its action listeners by hand, then walk the pages with the
 * screen's and form's actions. The last test uses only a customer field whose lookup is
 * overridden.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.PersistentObject;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.DeliveryNoteForm;
import obvatia.forms.delivery.JABSDeliveryNoteSearchField;
import obvatia.forms.delivery.JDeliveryNote;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;

/**
 * The delivery note screen (DeliveryNoteForm with JDeliveryNote) as a new user opens a note: the number typed in its
 * note number field (JABSDeliveryNoteSearchField with the filters the screen sets) finds a note packed in the packing
 * department of the workstation the client runs on, as the delivery note generation makes them; the note opened by
 * its number shows its lines, and Modify opens them for changes again after a save.
 */
class DeliveryAcceptanceTest {

	@Test
	void aNoteOfTheWorkstationsPackingDepartmentIsFoundByItsNumber() throws Exception {
		// The ID passed to the helper is reused below as the customer, delivery point and
		// distribution point ID, so the note refers to the rows that helper call set up under that
		// number.
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryVariationTest.distributionPointWithProduct(proxy, 34501);
		// the client's start: its business unit and the settings of its workstation
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		Workstation workstation = (Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class);
		// The workstation's packing department is read from these loaded settings and given to the
		// note at the set-up of its department, so the packing department filter of the field
		// matches it.
		ABSSettings.setWorkstationSettings(workstation);
		// Without a department the note would be stored with none, and the department filter could
		// not be what finds it.
		assertNotNull(workstation.getPlantDepartment());

		// a note of today packed in the workstation's packing department, stored (numbered)
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(34501));
		note.setDeliveryPoint(new DeliveryPoint(34501));
		note.setDistributionPoint(new DistributionPoint(34501));
		note.setDeliveryDate(new Date(System.currentTimeMillis()));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setPlantDepartment(workstation.getPlantDepartment());
		// addPackingNote returns the new note's ID, which is copied onto the same object because
		// that object is what updatePackingNote is handed next.
		long noteID = proxy.getDeliveryMgr().addPackingNote(note);
		note.setID(noteID);
		// The returned value is the note number, not the ID; it is what the field is searched by
		// below.
		long noteNumber = proxy.getDeliveryMgr().updatePackingNote(note, true);

		// the note number field as JDeliveryNote sets it up
		JABSDeliveryNoteSearchField field = new JABSDeliveryNoteSearchField();
		field.setShowInactiveCustomers(true);
		field.setFilterForPackingDepartment(true, true);
		field.setFilterForOriginSpecialOrder(true);
		field.setFilterForBusinessUnit(true);
		// Same condition as the screen: for a workstation value of 0, 1 or 2 the history consult
		// filter is on, for 3 and up the field searches without it.
		if (workstation.getDelNoteHistoryConsult() < 3)
			field.setFilterForHistoryConsult(true);
		// The number is passed as text, as if typed; the field returns a PersistentObject or null,
		// and null fails the next assertion with its message.
		PackingNote found = (PackingNote) field.getPersistentObjectForCode(String.valueOf(noteNumber));
		assertNotNull(found, "the typed note number finds the note");
		// Compared by ID, since the object found is the field's own and not the note built here.
		assertEquals(noteID, found.getID());
	}

	@Test
	void aNoteOpenedByItsNumberShowsItsLines() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The helper's return value is the product ID the note line is built with.
		long productID = DeliveryVariationTest.distributionPointWithProduct(proxy, 34502);
		// The row changed is the product list row with the test's ID; try-with-resources closes
		// statement and connection before the screen is opened.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// as the product list screen stores the line
			st.execute("update PRODUCTLISTPERCUSTOMER set CODEUNIQUELY = 'N' where PRODUCTLISTPERCUSTOMER_ID = 34502");
		}
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));

		// a stored note of today with 12 sheets
		Date today = new Date(System.currentTimeMillis());
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(34502));
		note.setDeliveryPoint(new DeliveryPoint(34502));
		note.setDistributionPoint(new DistributionPoint(34502));
		note.setDeliveryDate(today);
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		// the status the screen stores a note with
		note.setStatus(proxy.getDeliveryMgr().getStatus("PN", "20"));
		// The ID must be on the note before the line is added, because the line refers to this
		// note object.
		note.setID(proxy.getDeliveryMgr().addPackingNote(note));
		PackingNoteLine line = new PackingNoteLine();
		line.setPackingNote(note);
		line.setProduct(new Product(productID));
		line.setSizeDefinition(new SizeDefinition(34502));
		line.setFinishingMethod(new FinishingMethod(1));
		line.setDeliveredAmount(12);
		proxy.getDeliveryMgr().addPackingNoteLine(line);
		// Numbered only after the line exists, so the note found by this number already holds the
		// 12 sheets.
		long noteNumber = proxy.getDeliveryMgr().updatePackingNote(note, true);

		// the delivery note screen: the number typed and confirmed in its note number field
		DeliveryNoteForm form = new DeliveryNoteForm(null);
		JDeliveryNote screen = (JDeliveryNote) form.getPresentationObject();
		// The object found for the number is put into the field first, then every action listener
		// of the field gets an ACTION_PERFORMED event, which is how confirming the field reaches
		// the screen's loading code.
		screen.srfNumber.setPersistentObject(screen.srfNumber.getPersistentObjectForCode(String.valueOf(noteNumber)));
		for (ActionListener l : screen.srfNumber.getActionListeners())
			l.actionPerformed(new ActionEvent(screen.srfNumber, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(note.getID(), screen.getCurrentObject().getID());
		// One row, and row 0 holding 12, show that the lines came with the note and not only its
		// header.
		assertEquals(1, screen.getDeliveryNoteLinesTable().getTableModel().getRowCount(), "the note's line shows");
		assertEquals(12, ((PackingNoteLine) screen.getDeliveryNoteLinesTable().getTableModel().getObjectAt(0)).getDeliveredAmount());

		// saved from its lines page (back on the first page, read only), then Modify: its lines page takes changes again
		screen.actionGoToPreviousScreen(true);
		form.actionModify();
		screen.actionGoToNextScreen();
		// Access level 0 is the editable state here, against 1 for the read-only screen in the
		// next test.
		assertEquals(0, screen.getDeliveryNoteLinesTable().getAccessLevel());
	}

	/** Add right after a delivered note was shown read only opens the new note's customer field. */
	@Test
	void addAfterADeliveredNoteOpensTheCustomerField() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryVariationTest.distributionPointWithProduct(proxy, 34503);
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(34503));
		note.setDeliveryPoint(new DeliveryPoint(34503));
		note.setDistributionPoint(new DistributionPoint(34503));
		note.setDeliveryDate(new Date(System.currentTimeMillis()));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		// Stored and numbered before its status is changed in the table below.
		note.setID(proxy.getDeliveryMgr().addPackingNote(note));
		long noteNumber = proxy.getDeliveryMgr().updatePackingNote(note, true);
		// The status is written by SQL after the last updatePackingNote, so the screen loads the
		// note with status PN 30.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// delivered (the processing of the delivery notes): PN 30
			st.execute("update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30') where PACKINGNOTE_ID = " + note.getID());
		}

		DeliveryNoteForm form = new DeliveryNoteForm(null);
		JDeliveryNote screen = (JDeliveryNote) form.getPresentationObject();
		screen.srfNumber.setPersistentObject(screen.srfNumber.getPersistentObjectForCode(String.valueOf(noteNumber)));
		for (ActionListener l : screen.srfNumber.getActionListeners())
			l.actionPerformed(new ActionEvent(screen.srfNumber, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(note.getID(), screen.getCurrentObject().getID());
		// back from its lines page on the first page, read only (as after its processing)
		screen.actionGoToPreviousScreen(true);
		// The read-only state is checked before Add, so the assertion after Add covers leaving a
		// read-only delivered note.
		assertEquals(1, screen.getAccessLevel());

		// actionAdd on the form; the check is that the customer field of the new note is enabled,
		// not still read only from the note shown before.
		form.actionAdd();
		assertTrue(screen.srfCustomer.isEnabled(), "the new note's customer can be chosen");
	}

	/**
	 * The bulk delivery note screen (JBulkDeliveryNote) reads its customer field again when the field tells it of the
	 * customer typed: the customer, now shown with its number and name, stays chosen (it was looked up by that text).
	 */
	@Test
	void theBulkNoteScreenKeepsTheCustomerTyped() throws Exception {
		// Called for the server's set-up only; the proxy it returns is not used in this test.
		RunningServer.admin();
		ABSSettings.getInstance();
		Customer customer = new Customer(104001);
		customer.setNumber(104001);
		customer.setName("Hotel Linde");
		customer.setActive(true);
		customer.setDateActive(Date.valueOf("2026-01-01"));
		customer.setDateInactive(Date.valueOf("2099-12-31"));
		// the customer field with the screen's listener; the number typed finds the customer
		JABSCustomerSearchField field = new JABSCustomerSearchField() {
			public PersistentObject getPersistentObjectForCode(String code) {
				return "104001".equals(code) ? customer : null;
			}
		};
		// The listener reads the field again, as the bulk note screen's listener does when the
		// field reports the customer.
		field.addActionListener(e -> field.selectEnteredItem());
		field.setText("104001");
		// If the field text is rewritten to number and name, the listener's second lookup gets
		// null from the override, so the assertion holds only if the field keeps the customer it
		// already chose.
		field.selectEnteredItem();
		assertEquals(customer, field.getPersistentObject());
	}
}
