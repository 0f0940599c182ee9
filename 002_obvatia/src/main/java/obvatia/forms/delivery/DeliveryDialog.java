/*
 * Frame around a JRouteStops screen that fulfils the data entry form contract itself. It keeps the
 * mode, the access level and the key of the record, and passes mode and access level down to the
 * screen. actionOpen picks the mode and the key, then calls load, which reads the record and
 * displays it. The Save and Exit button runs actionSave and closes the window on success. The
 * Cancel button and the window's close box both go through actionCancel and then actionDestroy.
 * Most other DataEntryFormIC members have nothing to do here.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.swing.ABSSettingsEvent;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSSaveAndExitButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * The window of the stops of a route (JRouteStops): it shows the route whose key is set
 * (setPKField, load), so the screen can switch to another route itself, and saves or drops the
 * changes.
 */
public class DeliveryDialog extends JFrame implements DataEntryFormIC {

	private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

	protected JRouteStops presentation;
	protected PersistentObject parentObject;
	protected int accessLevel;
	/**
	 * Starts at 2 (modify). 1 is add and 3 is inquiry, the modes the methods below test for.
	 */
	protected int mode = 2;
	/** Key of the record shown. */
	protected long pkField = -1;

	public DeliveryDialog(int accessLevel) {
		super(ABSResourceBundle.getBundle("Route_Res").getString("titleRoute_Stops1"));
		this.accessLevel = accessLevel;
		this.presentation = new JRouteStops();
		presentation.setParentDataEntryForm(this);
		presentation.setAccessLevel(accessLevel);
		// The close box does nothing by itself, so closing the window always goes through the
		// unsaved changes check in actionCancel.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionCancel();
			}
		});
		JABSSaveAndExitButton btnSave = new JABSSaveAndExitButton();
		// Only access level 0 may save; at any other level the button stays off.
		btnSave.setEnabled(accessLevel == 0);
		btnSave.addActionListener(e -> {
			// The window closes only when the save worked. A failed save keeps it open with the
			// user's input.
			if (actionSave()) {
				dispose();
			}
		});
		JABSCancelButton btnCancel = new JABSCancelButton();
		btnCancel.addActionListener(e -> actionCancel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnSave);
		buttons.add(btnCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(presentation, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(900, 650);
		setLocationRelativeTo(obvatia.forms.MainFrame.getInstance());
	}

	/** The key of the record to show on the next load. */
	public void setPKField(long pkField) {
		this.pkField = pkField;
	}

	/** Reads the record of the key set and shows it. */
	public void load() {
		try {
			// the stops are filled in the table when shown (not in modify mode, 2, which keeps the table's rows); filled in
			// no mode (0), not as an inquiry (3), whose table keeps Add off after the mode is back
			presentation.setMode(mode == 2 ? 0 : mode);
			// A key of 0 or below displays null, which clears the screen instead of reading a
			// record.
			presentation.displayObject(pkField > 0 ? presentation.load(pkField) : null);
			// The real mode is set back afterwards, so the screen's controls match the mode the
			// dialog is in.
			presentation.setMode(mode);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
		return actionOpen(recordMode, tablePanel, null);
	}

	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
		// A null parent keeps whatever parent the screen already had.
		if (parentPresentationObject != null) {
			presentation.setParentPresentationObject(parentPresentationObject);
		}
		// Without access level 0, every mode except add becomes an inquiry (3). For example,
		// access 1 with mode 2 opens as 3, while mode 1 stays an add.
		setMode(accessLevel != 0 && recordMode != 1 ? 3 : recordMode);
		// An add keeps the key it had; any other mode takes the key of the row selected in the
		// table.
		if (tablePanel != null && recordMode != 1) {
			pkField = tablePanel.getSelectedID();
		}
		load();
		setVisible(true);
		return true;
	}

	public boolean actionAdd() {
		setMode(1);
		// Null clears the screen for a new record.
		presentation.displayObject(null);
		return true;
	}

	public boolean actionDuplicate() {
		return false;
	}

	public boolean actionSave() {
		// An inquiry never saves and counts as success, so Save and Exit just closes the window.
		if (getMode() == 3) {
			return true;
		}
		try {
			PersistentObject po = presentation.getCurrentObject();
			if (po != null) {
				// The screen's fields are copied into the object before create or store sends it.
				presentation.mapScreenToObject(po);
			}
			if (getMode() == 1) {
				presentation.create();
			} else {
				presentation.store();
			}
			// Cleared after a good save, so a later cancel or close asks no question.
			presentation.setSomethingChanged(false);
			return true;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return false;
		}
	}

	public void actionCancel() {
		// Only unsaved changes outside inquiry mode bring up the question. Answering No, or
		// closing the question, keeps the window open.
		if (presentation.isSomethingChanged() && getMode() != 3) {
			int answer = JOptionPane.showConfirmDialog(this, resButtons.getString("msgYou_made_some_changes"), resButtons.getString("msgConfirmation"),
					JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
		}
		actionDestroy();
	}

	public void setParentObject(PersistentObject po) {
		this.parentObject = po;
	}

	public PersistentObject getParentObject() {
		return parentObject;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setMode(int mode) {
		this.mode = mode;
		presentation.setMode(mode);
	}

	public int getMode() {
		return mode;
	}

	public boolean isSomethingChanged() {
		return presentation.isSomethingChanged();
	}

	public void setSomethingChanged(boolean somethingChanged) {
		presentation.setSomethingChanged(somethingChanged);
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
		presentation.setAccessLevel(accessLevel);
	}

	public boolean actionDestroy() {
		// Changes are dropped, not saved: the flag is cleared and the window is hidden and
		// released.
		presentation.setSomethingChanged(false);
		setVisible(false);
		dispose();
		return true;
	}

	public boolean cleanUpAllComponents() {
		// The cleanup is left to the screen's own actionDestroy; the frame itself is left as it
		// is.
		presentation.actionDestroy();
		return true;
	}

	public void setFocusFields() {
		presentation.setFocusOnFirstField();
	}

	public void displayCounter() {
	}

	public void setParentTabbedPane(JTabbedPane tabPane, int index) {
	}

	public void parentTabSelected() {
	}

	public JABSTablePanel getTableToExport() {
		return null;
	}

	public void openComports() throws Exception {
	}

	public void closeComports() {
	}

	public void settingChanged(ABSSettingsEvent ev) {
	}
}
