/*
 * Stores a packing note for one delivery date, loads it back, changes only the date and stores it
 * again, then reads it a third time. updatePackingNote with true runs twice: the first call gives
 * the note its number, the second must keep that number.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;

/**
 * A delivery note opened on the delivery note screen and moved to another delivery date: the note
 * keeps its number and is read back with the new date.
 */
class DeliveryDateTest {

	@Test
	void aStoredNoteIsMovedToAnotherDeliveryDate() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryVariationTest.distributionPointWithProduct(proxy, 15301);
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(15301));
		note.setDeliveryPoint(new DeliveryPoint(15301));
		note.setDistributionPoint(new DistributionPoint(15301));
		note.setDeliveryDate(Date.valueOf("2026-12-21"));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setID(proxy.getDeliveryMgr().addPackingNote(note));
		long number = proxy.getDeliveryMgr().updatePackingNote(note, true);

		// the screen loads the note, the date is changed and the note stored again
		PackingNote shown = proxy.getDeliveryMgr().getPackingNote(note.getID(), true);
		shown.setDeliveryDate(Date.valueOf("2026-12-22"));
		proxy.getDeliveryMgr().updatePackingNote(shown, true);

		// Read with the one-argument form, so the check is on what was stored and not on the
		// object just updated.
		PackingNote stored = proxy.getDeliveryMgr().getPackingNote(note.getID());
		assertEquals(Date.valueOf("2026-12-22"), stored.getDeliveryDate());
		// The number from the first update must survive the second one.
		assertEquals(number, stored.getNoteNumber());
		assertEquals(15301, stored.getCustomer().getID());
	}
}
