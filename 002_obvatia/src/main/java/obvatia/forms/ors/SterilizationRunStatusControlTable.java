/*
 * Table panel of the sterilization runs of the current business unit, loaded through the ORS
 * manager. getCollection narrows the caller's criteria to that unit. Rows open in a
 * SterilizationRunStatusControlEntryDialog that shares this panel's table model. Rows are loaded
 * once while the panel is being built.
 */
package obvatia.forms.ors;

import obvatia.models.ors.SterilizationRunTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.Collection;

/**
 * The sterilization runs of the business unit (menu item SterilizationRunStatusControl); each is
 * controlled in the window of JSterilizationRunStatusControl, which reads the run from these rows.
 */
public class SterilizationRunStatusControlTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SterilizationRunStatusControl_Res");

	public SterilizationRunStatusControlTable(Frame parent) {
		// no Delete: the run's window removes nothing (JSterilizationRunStatusControl.remove)
		super(true, BTN_ADD | BTN_MODIFY | BTN_DUPLICATE | BTN_PRINT | BTN_REFRESH);
		setTitle(res.getString("titleSterilizationRun"));
		// Loads at once, so building the panel already makes a server call.
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		if (sc == null) {
			sc = new SelectionCriteria();
		}
		// The current business unit is read on every load, not stored, so each refresh uses
		// whatever unit is current at that moment.
		sc.addCondition("BUSINESSUNIT_ID", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
		return ProxyAppServer.getInstance().getOrsMgr().getAllSterilizationRun(sc);
	}

	protected IABSTableModel initTableModel() {
		return new SterilizationRunTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets the shared tableModel, which is where the run is read from.
		return new SterilizationRunStatusControlEntryDialog(getAccessLevel(), tableModel);
	}
}
