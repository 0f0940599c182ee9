/*
 * Builds an inventory table with no parent and gives it employment 1. It then opens a new
 * inventory line on that table with no object and checks that copying the untouched screen into a
 * new WearerInventory marks the line as a personal garment.
 */
package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.swing.ABSSettings;

/** The inventory line window of the wearer screen (WearerInventoryTable's Add). */
class WearerInventoryLineTest {

	/**
	 * A line added for an employment without garment dispenser holds the wearer's personal garments, which the issue
	 * screens (JWIIssueGarments) issue to a wearer who is not a pool dummy.
	 */
	@Test
	void aNewLineOfAWearerWithoutGarmentDispenserIsPersonal() throws Exception {
		RunningServer.admin();
		ABSSettings.getInstance();
		WearerInventoryTable table = new WearerInventoryTable(null, null);
		table.setRedisplayFields(null, new WearerEmployment(1));
		// JWearerInventoryLine is an inner class, so it is created through the table instance.
		WearerInventoryTable.JWearerInventoryLine line = table.new JWearerInventoryLine();
		line.mapObjectToScreen(null);
		WearerInventory added = new WearerInventory();
		line.mapScreenToObject(added);
		assertTrue(added.isPersonalizedGarment());
	}
}
