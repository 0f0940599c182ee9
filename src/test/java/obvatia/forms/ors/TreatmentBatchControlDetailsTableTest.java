package obvatia.forms.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

import obvatia.bl.RunningServer;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JFlagPane;
import obvatia.swing.ABSSettings;
import obvatia.swing.ABSStatusBar;
import obvatia.util.ABSResourceBundle;

/** The content of a treatment batch (TreatmentBatchControlDetailsTable, the View content window of Treatment batch control). */
class TreatmentBatchControlDetailsTableTest {

	/** A garment of the batch selected, Flags, a flag ticked and OK: the garment has the flag. */
	@Test
	void theFlagTickedIsPutOnTheSelectedGarment() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (73001, 'M73', 'Medium', 'N', 'N')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE) values (73001, 'GOWN73', 'Theatre gown', 'Y')");
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) values (73001, '0000073001', 1, 1, 1, "
					+ "(select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10), "
					+ "73001, 73001, 0, 0, 0, 'N', 'N')");
			st.execute("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER, BUSINESSUNIT_ID, BATCHSTATUS, CREATIONDATE, CREATIONUSER_ID, PLANTDEPARTMENT_ID) "
					+ "values (73001, 73001, 1, 0, CURRENT_TIMESTAMP, 1, 1)");
			st.execute("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID, SCANNINGWORKSTATION_ID, PRODUCTWEIGHT) "
					+ "values (73001, 73001, 73001, 1, 0.4)");
			// a flag offered on the screen (no screen makes flags)
			st.execute("insert into FLAG (FLAG_ID, FLAGTYPE, CODE, PRIORITY, INCLUDEINCOMPLETNESSCHECK, SHOWALWAYS, EXPORTTOGARMENTDISPENSER, USEINWEBAPPLICATION, "
					+ "EXPORTTOPDA, SHOWONWASHLIST, RECALLITEMFROMGARMDISP, ASSIGNFLAGCANCELSCAN, PROHIBITDELIVERY) values (73001, 1, 'STERIL', 1, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
			st.execute("insert into FLAGOPTIONS (FLAGOPTIONS_ID, FLAG_ID, DIALOG_ID, SELECTABLE, SHOW) values (73001, 73001, "
					+ "(select DIALOG_ID from DIALOGS where CODE = 'TreatmentBatchControl'), 'Y', 'Y')");
		}
		// the client's main window, whose status bar counts the rows: a window of that class without a started client
		Field main = MainFrame.class.getDeclaredField("mainFrame");
		main.setAccessible(true);
		if (main.get(null) == null)
			main.set(null, ReflectionFactory.getReflectionFactory().newConstructorForSerialization(MainFrame.class, JFrame.class.getDeclaredConstructor()).newInstance());
		if (MainFrame.getInstance().statusBarPanel == null)
			MainFrame.getInstance().statusBarPanel = new ABSStatusBar("ABSADM");
		CleanroomBatch batch = (CleanroomBatch) proxy.getOrsMgr().genericLoad(73001, CleanroomBatch.class);
		TreatmentBatchControlDetailsTable[] table = new TreatmentBatchControlDetailsTable[1];
		SwingUtilities.invokeAndWait(() -> {
			table[0] = new TreatmentBatchControlDetailsTable(batch);
			table[0].getTable().setRowSelectionInterval(0, 0);
		});
		Method flags = TreatmentBatchControlDetailsTable.class.getDeclaredMethod("openFlagSelection");
		flags.setAccessible(true);
		SwingUtilities.invokeLater(() -> {
			try {
				flags.invoke(table[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		JFlagPane pane = null;
		for (int i = 0; i < 100 && pane == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JFlagPane && w.isShowing())
					pane = (JFlagPane) w;
		}
		JFlagPane shown = pane;
		try {
			String ok = ABSResourceBundle.getBundle("Scan_Res").getString("btnOK");
			SwingUtilities.invokeAndWait(() -> {
				find(shown, JCheckBox.class, null).setSelected(true);
				find(shown, AbstractButton.class, ok).doClick();
			});
			try (Connection con = RunningServer.database(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 73001 and FLAG_ID = 73001")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}
		} finally {
			SwingUtilities.invokeLater(shown::dispose);
		}
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
