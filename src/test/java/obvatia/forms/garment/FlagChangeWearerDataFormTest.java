/*
 * Seeds a customer, wearer, employment, product and garments straight into the database with JDBC,
 * then exercises the changed-wearer-data window in two ways. Its private garments table model,
 * built by reflection without a window, must show the product's PRODUCT_DESC text. The real
 * window, shown modally on the event thread, must open with all garments selected and flag each
 * one, which the second test counts in UNIQUEITEMFLAG by SQL. Each test uses its own ids (59601,
 * and 62501 to 62504), so their rows stay apart.
 */
package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;

/** The Wearer screen's window of the garments of a wearer whose data changed (FlagChangeWearerDataForm). */
class FlagChangeWearerDataFormTest {

	/** A garment in circulation shows its product's description as the Product screen stores it (PRODUCT_DESC). */
	@Test
	void aGarmentShowsTheDescriptionOfItsProduct() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Every row shares the id 59601, and each table's foreign keys point at rows inserted
			// above it, so the insert order matters.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (59601, 59601, 'Hotel Nord', 1)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FIRSTNAME, FULLNAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL) "
					+ "values (59601, 59601, 101, 'Anna', 'Anna Vos', 'VOS', DATE '2026-01-01', DATE '2099-12-31', 'N')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER) values (59601, 59601, 59601, 101, 1)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (59601, 'L', 'Large', 'N', 'N')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE) values (59601, 'T61', 'Trousers', 'Y')");
			st.execute("insert into PRODUCT_DESC (PRODUCT_ID, DESCRIPTION, LANGUAGE_ID, LONGDESCRIPTION) values (59601, 'Trousers grey', 1, 'Trousers grey')");
			// STATUS_ID and STAY_ID come from subqueries on code, so the test depends on those
			// STATUS and STAY rows already being in the database.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) values (59601, '0000059601', 1, 1, 2, "
					+ "(select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10), "
					+ "59601, 59601, 0, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID) values (59601, DATE '2026-12-14', 1, 'N')");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED, CHARGEDFORLOSS) values (59601, 59601, 'N', 'N', 'N')");
		}
		// the user's language, as the log-on sets it
		ABSSettings.setCurrentLanguage(new Language(1));

		// the garments of the wearer whose data changed, as the window loads them (all employments)
		Constructor<?> model = Class.forName("obvatia.forms.garment.FlagChangeWearerDataForm$GarmentsTableModel").getDeclaredConstructor(FlagChangeWearerDataForm.class);
		model.setAccessible(true);
		// Passing null as the enclosing form builds the model without a window, and the cast to
		// Object makes newInstance treat null as the single argument rather than as a null
		// argument array.
		ABSPOTableModel garments = (ABSPOTableModel) model.newInstance((Object) null);
		// Column 2 of the first row must then hold the PRODUCT_DESC description for language 1,
		// not the product's SHORTDESCRIPTION of Trousers.
		garments.populate(proxy.getScanMgr().getUniqueGarmentsPerWearer(59601, (short) 0, null));
		assertEquals("Trousers grey", garments.getValueAt(0, 2));
	}

	/**
	 * The window opens with every garment of the wearer selected (the table takes more than one row), and Flag puts
	 * the automatic flag for changed wearer data on each of them.
	 */
	@Test
	void theWindowOpensWithEveryGarmentSelectedAndFlagsEachOfThem() throws Exception {
		// Skips rather than fails when no display is available, since this test builds and shows a
		// real window.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (62501, 62501, 'Hotel Oost', 1)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FIRSTNAME, FULLNAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL) "
					+ "values (62501, 62501, 101, 'Anna', 'Anna Vos', 'VOS', DATE '2026-01-01', DATE '2099-12-31', 'N')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER) values (62501, 62501, 62501, 101, 1)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (62501, 'L', 'Large', 'N', 'N')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE) values (62501, 'J62', 'Jacket', 'Y')");
			// Builds the four garment ids 62501 to 62504 by appending i to 6250, and the primary
			// ids by appending i to 000006250, so i must stay a single digit.
			for (int i = 1; i <= 4; i++) {
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
						+ "SIZEDEFINITION_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) values (6250" + i + ", '000006250" + i + "', 1, 1, 2, "
						+ "(select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10), "
						+ "62501, 62501, 0, 0, 0, 'N', 'N')");
				st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID) values (6250" + i + ", DATE '2026-12-14', 1, 'N')");
				st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED, CHARGEDFORLOSS) values (6250" + i + ", 62501, 'N', 'N', 'N')");
			}
			// the automatic flag for changed wearer data (no screen makes flags)
			st.execute("insert into FLAG (FLAG_ID, FLAGTYPE, CODE, PRIORITY, INCLUDEINCOMPLETNESSCHECK, SHOWALWAYS, EXPORTTOGARMENTDISPENSER, USEINWEBAPPLICATION, "
					+ "EXPORTTOPDA, SHOWONWASHLIST, RECALLITEMFROMGARMDISP, ASSIGNFLAGCANCELSCAN, PROHIBITDELIVERY) values (62501, 1, 'WDCHG', 1, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
			// The final count looks for FLAG_ID 62501, so it passes only if the window attaches
			// the flag this AUTOMATICFLAG row points to.
			st.execute("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENT, PLANT_ID, FLAG_ID, SELECTABLE) values (21, '21', 1, 62501, 'Y')");
		}
		ABSSettings.getInstance();
		Wearer wearer = new Wearer(62501);
		// A one-element array lets the lambdas on the event thread hand the form back, since a
		// lambda cannot assign a local variable.
		FlagChangeWearerDataForm[] form = new FlagChangeWearerDataForm[1];
		// the wearer screen makes the window and shows it (modal) on the event thread
		SwingUtilities.invokeAndWait(() -> form[0] = new FlagChangeWearerDataForm(wearer, null));
		// Uses invokeLater, not invokeAndWait, because setVisible on a modal dialog blocks until
		// it closes, and waiting for it would hang the test.
		SwingUtilities.invokeLater(() -> form[0].setVisible(true));
		try {
			// Polls up to 100 times at 100 ms, about ten seconds, for the window to show; if it
			// never does, the loop simply ends and the assertions below fail.
			for (int i = 0; i < 100 && !form[0].isShowing(); i++) {
				Thread.sleep(100);
			}
			// what the window's opening put on the event queue has run
			SwingUtilities.invokeAndWait(() -> {
			});
			JTable table = ((JABSTablePanel) form[0].getContentPane().getComponent(0)).getTable();
			assertArrayEquals(new int[] { 0, 1, 2, 3 }, table.getSelectedRows());

			// Flag
			Method flag = FlagChangeWearerDataForm.class.getDeclaredMethod("actionAttachFlag");
			flag.setAccessible(true);
			SwingUtilities.invokeAndWait(() -> {
				try {
					flag.invoke(form[0]);
				}
				catch (Exception e) {
					// Wraps the reflective failure so that invokeAndWait reports it as an
					// InvocationTargetException and the test fails.
					throw new IllegalStateException(e);
				}
			});
			assertTrue(form[0].isAttachedFlagOK());
		}
		finally {
			// Dispose is queued rather than waited for, so the window closes even after a failed
			// assertion, without blocking the test.
			SwingUtilities.invokeLater(form[0]::dispose);
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from UNIQUEITEMFLAG where FLAG_ID = 62501 and UNIQUEITEM_ID between 62501 and 62504")) {
			rs.next();
			assertEquals(4, rs.getInt(1));
		}
	}
}
