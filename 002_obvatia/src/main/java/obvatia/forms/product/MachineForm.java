/*
 * Runs the machine maintenance screen. A combo box lists the machines of the current business
 * unit's plant, and choosing one loads it into the JMachine screen. Save, delete and cancel go
 * through the helper manager, and afterwards the list is read again with the right machine
 * reselected. actionEnterPressed is ignored until the presentation exists and while the form is in
 * mode 1, 2 or 4, so a selection change can't overwrite a record being edited.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Machine;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

/**
 * The machine maintenance screen of the menu: a machine of the plant of the current business unit
 * is chosen in the list above and shown, added, changed, duplicated or deleted in the machine screen
 * (JMachine); the machine is saved here with its compartments, their limits and its washing
 * processes.
 */
public class MachineForm extends JDataEntryPanel {

	ABSResourceBundle res = ABSResourceBundle.getBundle("Machine_Res");

	JMachine presentation;

	private JComboBox cmbMachine;

	public MachineForm(Frame f) {
		this(0, f);
	}

	public MachineForm(int accessType, Frame f) {
		super(accessType, f, "", 15, "Machine");
		if (res == null) {
			res = ABSResourceBundle.getBundle("Machine_Res");
		}
		// the machines belong to the plant of the current business unit (JMachine takes it as parent)
		setParentObject(ABSSettings.getCurrentBusinessUnit().getPlant());
		cmbMachine = new JComboBox();
		cmbMachine.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
				Machine m = (Machine) value;
				return super.getListCellRendererComponent(list, m == null ? "" : m.getCode() + " - " + m.getDescription(), index, selected, focus);
			}
		});
		// Selection changes in the list, including setSelectedItem in fillMachines, call
		// actionEnterPressed.
		cmbMachine.addActionListener(e -> actionEnterPressed());
		panel.add(cmbMachine, BorderLayout.WEST);
		fillMachines(0);
		setTitle(res.getString("titleMachine"));
	}

	/** The machines of the plant in the list; the one with the key (> 0) is chosen and shown. */
	private void fillMachines(long selectID) {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Only machines whose PLANT_ID equals the parent plant's key are read.
			sc.addCondition("PLANT_ID", 1, Long.valueOf(getParentObject().getID()), 9);
			ArrayList machines = ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, Machine.class);
			cmbMachine.removeAllItems();
			// A blank first entry allows choosing no machine, which shows an empty machine.
			cmbMachine.addItem(null);
			Machine chosen = null;
			for (Object o : machines) {
				cmbMachine.addItem(o);
				if (((Machine) o).getID() == selectID) {
					chosen = (Machine) o;
				}
			}
			// chosen stays null when no machine has the key, as after fillMachines(0), which
			// leaves the blank entry selected.
			cmbMachine.setSelectedItem(chosen);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/** Loads the machine chosen in the list; without one an empty machine is shown. */
	protected void actionEnterPressed() {
		if (presentation == null || getMode() == 1 || getMode() == 2 || getMode() == 4) {
			return;
		}
		try {
			Machine chosen = (Machine) cmbMachine.getSelectedItem();
			if (chosen == null) {
				presentation.displayObject(new Machine());
				return;
			}
			// The machine is loaded again by key through the screen rather than taken from the
			// list entry.
			presentation.displayObject(presentation.load(chosen.getID()));
			actionAfterLoad();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public boolean actionSave() {
		// Mode 3 saves nothing and reports success.
		if (getMode() == 3) {
			return true;
		}
		if (!presentation.validateObject()) {
			return false;
		}
		try {
			Machine machine = (Machine) presentation.getCurrentObject();
			presentation.mapScreenToObject(machine);
			// Modes 1 and 4 create a record and take the key the server returns; other modes
			// update the existing record.
			if (getMode() == 1 || getMode() == 4) {
				machine.setID(ProxyAppServer.getInstance().getHelperMgr().genericCreate(machine));
			} else {
				ProxyAppServer.getInstance().getHelperMgr().genericUpdate(machine);
			}
			// The changed flag is cleared, the mode reset to 0 and the list refilled with the
			// saved machine chosen only after the server call succeeds. On failure the form keeps
			// its mode and data.
			presentation.setSomethingChanged(false);
			setMode(0);
			fillMachines(machine.getID());
			return true;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	public void actionDelete() {
		Machine machine = (Machine) presentation.getCurrentObject();
		// A machine with a key of 0 or less, or no machine at all, is never sent for deletion.
		if (machine == null || machine.getID() <= 0) {
			return;
		}
		int answer = JOptionPane.showConfirmDialog(this, resButtons.getString("msgDeleteRecord"), resButtons.getString("msgConfirmation"),
				JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			ProxyAppServer.getInstance().getHelperMgr().genericDelete(machine.getID(), Machine.class);
			setMode(0);
			// After a delete the list is refilled with nothing chosen.
			fillMachines(0);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public void actionCancel() {
		setMode(0);
		Machine chosen = (Machine) cmbMachine.getSelectedItem();
		// The mode is reset first so the explicit actionEnterPressed below isn't ignored. It
		// reloads the chosen machine and drops unsaved edits.
		fillMachines(chosen == null ? 0 : chosen.getID());
		actionEnterPressed();
	}

	public void firstKeyFieldGetFocus() {
		if (cmbMachine != null) {
			cmbMachine.requestFocusInWindow();
		}
	}

	public void firstModifiableFieldGetFocus() {
		presentation.setFocusOnFirstField();
	}

	public void enableKeyFields() {
		if (cmbMachine != null) {
			cmbMachine.setEnabled(true);
		}
	}

	public boolean actionOpen(int accessType, JABSTable table, PersistentObject po) {
		// Always returns false; the form opens no record from a table.
		return false;
	}

	protected JABSPresentationObject createPresentationObject() {
		// presentation stays null until this runs, and actionEnterPressed returns early until
		// then.
		presentation = new JMachine();
		presentation.setParentPresentationObject(this);
		return presentation;
	}
}
