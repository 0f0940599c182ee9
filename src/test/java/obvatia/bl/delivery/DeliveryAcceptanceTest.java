package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Date;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.delivery.JABSDeliveryNoteSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;

/**
 * The delivery note screen (DeliveryNoteForm with JDeliveryNote) as a new user opens a note: the number typed in its
 * note number field (JABSDeliveryNoteSearchField with the filters the screen sets) finds a note packed in the packing
 * department of the workstation the client runs on, as the delivery note generation makes them.
 */
class DeliveryAcceptanceTest {

	@Test
	void aNoteOfTheWorkstationsPackingDepartmentIsFoundByItsNumber() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryVariationTest.distributionPointWithProduct(proxy, 34501);
		// the client's start: its business unit and the settings of its workstation
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		Workstation workstation = (Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class);
		ABSSettings.setWorkstationSettings(workstation);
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
		long noteID = proxy.getDeliveryMgr().addPackingNote(note);
		note.setID(noteID);
		long noteNumber = proxy.getDeliveryMgr().updatePackingNote(note, true);

		// the note number field as JDeliveryNote sets it up
		JABSDeliveryNoteSearchField field = new JABSDeliveryNoteSearchField();
		field.setShowInactiveCustomers(true);
		field.setFilterForPackingDepartment(true, true);
		field.setFilterForOriginSpecialOrder(true);
		field.setFilterForBusinessUnit(true);
		if (workstation.getDelNoteHistoryConsult() < 3)
			field.setFilterForHistoryConsult(true);
		PackingNote found = (PackingNote) field.getPersistentObjectForCode(String.valueOf(noteNumber));
		assertNotNull(found, "the typed note number finds the note");
		assertEquals(noteID, found.getID());
	}
}
