/*
 * Exercises business unit data through the plant and billing managers of an admin proxy, and the
 * JBusinessUnit screen through a subclass that exposes its inherited fields. The tests change and
 * reload the seeded unit 1, insert legal entities over JDBC and filter them on an active
 * condition, and read division and region descriptions for language 1. They also drive the
 * screen's fields to watch its changed flag and a row's Activate button.
 */
package obvatia.bl.plant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Language;
import obvatia.forms.plant.JBusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.SelectionCriteria;

/**
 * The business unit screen (JBusinessUnit): the seeded business unit changed and read back, its legal entities, and the
 * descriptions of its division and region boxes.
 */
class BusinessUnitTest {

	@Test
	void aChangedBusinessUnitIsReadBack() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Unit 1 is loaded, changed, written back and then loaded again, so the assertions read
		// stored values, not the object in memory. The unchanged code shows the update kept the
		// other fields.
		BusinessUnit bu = (BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class);
		bu.setVatNumber("NL13001B01");
		proxy.getPlantMgr().genericUpdate(bu);
		BusinessUnit stored = (BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class);
		assertEquals("NL13001B01", stored.getVatNumber());
		assertEquals(bu.getCode(), stored.getCode());
	}

	/** The screen offers the active legal entities only (a new one is active). */
	@Test
	void theScreenOffersTheActiveLegalEntities() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The first row leaves ACTIVE out, so it takes the column's default, which the test
			// expects to count as active. The second row sets 'N' and must be filtered out.
			st.execute("insert into LEGALENTITY (LEGALENTITY_ID, CODE, NAME) values (13001, 'LE13001', 'Laundry Ltd')");
			st.execute("insert into LEGALENTITY (LEGALENTITY_ID, CODE, NAME, ACTIVE) values (13002, 'LE13002', 'Closed Ltd', 'N')");
		}
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("active", 1, Boolean.TRUE, 9);
		ArrayList offered = proxy.getBillingMgr().genericGetAll(conditions, LegalEntity.class);
		assertTrue(offered.stream().anyMatch(le -> ((LegalEntity) le).getID() == 13001));
		assertTrue(offered.stream().noneMatch(le -> ((LegalEntity) le).getID() == 13002));
	}

	/** The division and region boxes show each row's description in the user's language (DIVISION_DESC, REGION_DESC). */
	@Test
	void divisionsAndRegionsCarryTheirDescriptions() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Language english = new Language(1);
		// Scans all divisions for id 1; findFirst().get() throws if the seeded row is absent.
		Division division = (Division) proxy.getPlantMgr().genericGetAll(null, Division.class).stream()
				.filter(d -> ((Division) d).getID() == 1).findFirst().get();
		assertEquals("Main division", division.getDescription(english).getDescription());
		Region region = (Region) proxy.getPlantMgr().genericGetAll(null, Region.class).stream()
				.filter(r -> ((Region) r).getID() == 1).findFirst().get();
		assertEquals("Main region", region.getDescription(english).getDescription());
	}

	/**
	 * The screen hears its fields (its propertyChange): the seeded unit shown counts as unchanged; a new free space of
	 * a number sequence turns that row's Activate on without marking the unit changed; a new VAT number marks it changed.
	 */
	@Test
	void theScreenHearsItsFields() throws Exception {
		RunningServer.admin();
		ABSSettings.getInstance();
		BusinessUnitScreen screen = new BusinessUnitScreen();
		screen.setMode(2);
		// Loads unit 1 and shows it. Showing it must not itself count as a change, which the first
		// assertion checks.
		screen.displayObject(screen.load(1));
		assertFalse(screen.isSomethingChanged());
		assertFalse(screen.activate(0).isEnabled());

		// A value typed into row 0's free space field turns that row's Activate button on. The
		// unit still counts as unchanged, so this edit is not reported as unsaved work.
		screen.freeSpace(0).setValue(7L);
		assertTrue(screen.activate(0).isEnabled());
		assertFalse(screen.isSomethingChanged());

		screen.vatNumber().setText("NL13002B01");
		assertTrue(screen.isSomethingChanged());
	}

	/** The screen's own fields, as its subclasses see them. */
	static class BusinessUnitScreen extends JBusinessUnit {
		/**
		 * The accessors return the inherited arrays and field as they are; the row index must be
		 * within the arrays' length.
		 */
		obvatia.swing.JABSNumberTextField freeSpace(int row) {
			return txtNoteFreeSpace[row];
		}

		javax.swing.JButton activate(int row) {
			return btnNoteActivate[row];
		}

		obvatia.swing.JABSStringTextField vatNumber() {
			return txtVatNumber;
		}
	}
}
