/*
 * Hosts a JWearer screen in a window of its own and drives it as a data entry form. It loads the
 * selected wearer of the calling table, then saves, closes or moves through the table's rows.
 * actionOpen must run first: it records the table panel and model that navigation, loading and
 * grid refresh rely on. The mode kept here is copied to the screen and decides whether Save is
 * enabled and whether saving creates or stores. The employment buttons follow the mode, the access
 * level and the number of employment tabs.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.swing.ABSSettingsEvent;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The window of one wearer (JWearer) opened from the wearers of a customer (JWearers). It is a
 * frame of its own, so the dialogs of the wearer screen (work orders, garments, budget, web
 * settings) have it as owner. Besides save and cancel it goes through the wearers of the table
 * and adds and removes employments of the wearer.
 */
public class WearerDialog extends JDataEntryDialog implements DataEntryFormIC {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");
	transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

	/** Set while the dialog goes to another wearer of the table (JWearer resets it). */
	public boolean isUsingNavigationButtons = false;

	public JABSButton btnAddEmpl;
	public JABSButton btnDelEmpl;
	protected JABSButton btnSave;
	protected JABSButton btnCancel;

	protected JWearer presentation;
	protected IABSTableModel tableModel;
	protected JABSTablePanel tablePanel;
	protected PersistentObject parentObject;
	protected int accessLevel;
	protected int mode;

	public WearerDialog(int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Wearer_Res");
		}
		this.accessLevel = accessLevel;
		this.tableModel = tableModel;
		// the window's own fields and buttons (below) in place of those of a data entry window
		getContentPane().removeAll();
		presentation = new JWearer();
		presentation.setParentDataEntryForm(this);
		presentation.setAccessLevel(accessLevel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(presentation, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(navigationButton("/obvatia/ts/icons/First.gif", 0));
		buttons.add(navigationButton("/obvatia/icons/Left.gif", 1));
		buttons.add(navigationButton("/obvatia/icons/Right.gif", 2));
		buttons.add(navigationButton("/obvatia/ts/icons/Last.gif", 3));
		btnAddEmpl = new JABSButton();
		btnAddEmpl.setText(res.getString("btnAddEmployment"));
		// After a tab is added or removed, the button states are computed again, since Remove
		// depends on the tab count.
		btnAddEmpl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				presentation.addEmploymentTab();
				enableEmploymentButtons();
			}
		});
		btnDelEmpl = new JABSButton();
		btnDelEmpl.setText(res.getString("btnRemoveEmployment"));
		btnDelEmpl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				presentation.removeEmploymentTab();
				enableEmploymentButtons();
			}
		});
		btnSave = new obvatia.swing.button.JABSSaveAndExitButton();
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The window closes only when saving succeeded; a failed validation or store keeps
				// it open with the user's input.
				if (actionSave()) {
					actionDestroy();
				}
			}
		});
		btnCancel = new obvatia.swing.button.JABSCancelButton();
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});
		buttons.add(btnAddEmpl);
		buttons.add(btnDelEmpl);
		buttons.add(btnSave);
		buttons.add(btnCancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setTitle(res.getString("Title"));
		pack();
		setLocationRelativeTo(obvatia.forms.MainFrame.getInstance());
	}

	/** The wearer's screen is made by the window itself. */
	protected JABSPresentationObjectGeneric createPresentationObject() {
		return null;
	}

	private JABSButton navigationButton(String icon, final int direction) {
		JABSButton b = new JABSButton();
		b.setIcon(obvatia.util.ABSIconProvider.getInstance().getImageIcon(icon));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showWearer(direction);
			}
		});
		return b;
	}

	/** Shows the first (0), previous (1), next (2) or last (3) wearer of the table. */
	protected void showWearer(int direction) {
		// Nothing happens before actionOpen has supplied a table panel, or when the table has no
		// rows.
		if (tablePanel == null || tableModel == null || tableModel.getRowCount() == 0) {
			return;
		}
		// Unsaved changes are confirmed first, except in mode 3, where saving stores nothing. Any
		// answer other than Yes keeps the current wearer.
		if (presentation.isSomethingChanged() && getMode() != 3) {
			int answer = JOptionPane.showConfirmDialog(this, resButtons.getString("msgYou_made_some_changes"),
					resButtons.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
		}
		int current = tablePanel.getSelectedModelRow();
		int last = tableModel.getRowCount() - 1;
		int row;
		switch (direction) {
		case 0:
			row = 0;
			break;
		case 1:
			// The target row is clamped to the table. With 5 rows, Previous on row 0 gives max(0,
			// -1) = 0 and Next on row 4 gives min(4, 5) = 4, so the same wearer is loaded again.
			row = Math.max(0, current - 1);
			break;
		case 2:
			row = Math.min(last, current + 1);
			break;
		default:
			row = last;
			break;
		}
		tablePanel.setSelectedModelIndex(row);
		// Set before loading, so the flag is already true while the screen displays the other
		// wearer.
		isUsingNavigationButtons = true;
		try {
			// The wearer is read again by the ID of the newly selected row. A failed load is
			// reported, and the buttons are still computed afterwards.
			presentation.displayObject(presentation.load(tablePanel.getSelectedID()));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		enableEmploymentButtons();
	}

	/** Employments can be added and removed while the wearer can be changed. */
	public void enableEmploymentButtons() {
		boolean enabled = accessLevel == 0 && getMode() != 3;
		btnAddEmpl.setEnabled(enabled);
		// Remove needs more than one employment tab, so the last employment can never be removed
		// here: with one tab, only Add is enabled.
		btnDelEmpl.setEnabled(enabled && presentation.employmentPanel != null && presentation.employmentPanel.getTabCount() > 1);
	}

	public IABSTableModel getTableModel() {
		return tableModel;
	}

	public JABSTablePanel getTablePanel() {
		return tablePanel;
	}

	public JABSPresentationObjectGeneric getPresentationObject() {
		return presentation;
	}

	/** The wearer's screen knows the screen of the table it was opened from (JWearer reads a dashboard). */
	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
		return actionOpen(recordMode, tablePanel, tablePanel == null ? null : tablePanel.getParentPresentationObjectGeneric());
	}

	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
		this.tablePanel = tablePanel;
		// A model given to the constructor is kept; otherwise the table panel's own model is used.
		if (tablePanel != null && tableModel == null) {
			tableModel = tablePanel.getTableModel();
		}
		if (parentPresentationObject != null) {
			presentation.setParentPresentationObject(parentPresentationObject);
		}
		// Below level 0, the only access level that allows changes, every record mode except 1
		// becomes 3. Level 2 with record mode 2 gives 3. Level 2 with record mode 1 stays 1,
		// though setMode still leaves Save disabled.
		setMode(accessLevel != 0 && recordMode != 1 ? 3 : recordMode);
		try {
			PersistentObject po = null;
			if (recordMode != 1 && tablePanel != null) {
				po = presentation.load(tablePanel.getSelectedID());
				// In mode 4 the loaded wearer gets ID -1, and actionSave later creates it as a new
				// record.
				if (po != null && recordMode == 4) {
					po.setID(-1);
				}
			} else {
				// A new wearer takes the customer set through setParentObject, so that call must
				// come before actionOpen.
				if (parentObject instanceof obvatia.bl.customer.Customer) {
					presentation.setCustomer((obvatia.bl.customer.Customer) parentObject);
				}
				// JWearer fills its fields only for an employment (its record), in add mode a new one
				po = new obvatia.bl.garment.WearerEmployment();
			}
			presentation.displayObject(po);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
		enableEmploymentButtons();
		// The window is shown only after a successful display; on failure it stays hidden and
		// false is returned.
		setVisible(true);
		return true;
	}

	public boolean actionAdd() {
		setMode(1);
		presentation.displayObject(new obvatia.bl.garment.WearerEmployment());
		presentation.setFocusOnFirstField();
		enableEmploymentButtons();
		return true;
	}

	public boolean actionDuplicate() {
		PersistentObject po = presentation.getCurrentObject();
		if (po == null) {
			return false;
		}
		// The screen's current object itself gets ID -1, so the next save creates it as a new
		// record.
		po.setID(-1);
		setMode(4);
		presentation.displayObject(po);
		return true;
	}

	/** Checks and stores the wearer (new in add and duplicate mode) and refreshes the table. */
	public boolean actionSave() {
		// In mode 3 nothing is stored, but true is returned, so Save and Exit simply closes.
		if (getMode() == 3) {
			return true;
		}
		// Every open child dialog of the screen must be closable, and the input valid, before
		// anything is written.
		if (!presentation.canCloseChildDialogs() || !presentation.validateObject()) {
			return false;
		}
		try {
			PersistentObject po = presentation.getCurrentObject();
			if (po != null) {
				presentation.mapScreenToObject(po);
			}
			// Modes 1, 4 and 6 create a new record; every other mode stores the existing one.
			if (getMode() == 1 || getMode() == 4 || getMode() == 6) {
				presentation.create();
			} else {
				presentation.store();
			}
			// Cleared so that a later close or navigation does not ask to confirm changes already
			// saved.
			presentation.setSomethingChanged(false);
			if (tablePanel != null) {
				tablePanel.actionRefreshGrid();
			}
			return true;
		} catch (Exception e) {
			// Errors are reported and false is returned, which keeps the window open.
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/** Saves the wearer and shows it as stored, as Modify opens it (Generate work orders after Add reads its stored lines). */
	public boolean actionSaveDontClose() {
		if (!super.actionSaveDontClose()) {
			return false;
		}
		try {
			// A failed reload is only reported; true is still returned because the save itself
			// succeeded.
			presentation.displayObject(presentation.load(presentation.getObject().getID()));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return true;
	}

	public void actionCancel() {
		actionClose();
	}

	public boolean actionClose() {
		// A No to the question, or a child dialog that cannot be closed, keeps the window open and
		// returns false.
		if (presentation.isSomethingChanged() && getMode() != 3) {
			int answer = JOptionPane.showConfirmDialog(this, resButtons.getString("msgYou_made_some_changes"),
					resButtons.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		if (!presentation.canCloseChildDialogs()) {
			return false;
		}
		return actionDestroy();
	}

	/**
	 * Closes without any question; callers that must confirm changes go through actionClose.
	 */
	public boolean actionDestroy() {
		presentation.setSomethingChanged(false);
		setVisible(false);
		dispose();
		return true;
	}

	public boolean cleanUpAllComponents() {
		presentation.actionDestroy();
		return true;
	}

	public void setParentObject(PersistentObject po) {
		this.parentObject = po;
	}

	public PersistentObject getParentObject() {
		return parentObject;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
		presentation.setAccessLevel(accessLevel);
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setMode(int mode) {
		this.mode = mode;
		presentation.setMode(mode);
		// Save is enabled only at access level 0 and outside mode 3.
		btnSave.setEnabled(mode != 3 && accessLevel == 0);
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
