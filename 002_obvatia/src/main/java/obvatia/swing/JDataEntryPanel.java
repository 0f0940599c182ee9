package obvatia.swing;

import obvatia.bl.PersistentObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Screen of the main window that shows one record (a master record such as a customer) in its
 * presentation object. The key fields pick the record; actionModify opens it for changes, actionSave
 * stores it, actionCancel drops the changes.
 */
public abstract class JDataEntryPanel extends JPanel implements DataEntryFormIC {

	protected ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

	protected JABSPresentationObject absPresentationObject;

	protected Frame parentFrame;

	protected String title;

	protected int accessLevel;

	protected int mode = 0;

	protected int buttonsConfig;

	protected String keyName;

	protected PersistentObject parentObject;

	protected JTabbedPane parentTabbedPane;

	protected int tabIndex = -1;

	public JDataEntryPanel(int accessType, Frame f, String title, boolean withButtons) {
		this(accessType, f, title, 0, withButtons, null);
	}

	public JDataEntryPanel(int accessType, Frame f, String title, int buttonsConfig) {
		this(accessType, f, title, buttonsConfig, true, null);
	}

	public JDataEntryPanel(int accessType, Frame f, String title, int buttonsConfig, boolean withButtons) {
		this(accessType, f, title, buttonsConfig, withButtons, null);
	}

	public JDataEntryPanel(int accessType, Frame f, String title, int buttonsConfig, String keyName) {
		this(accessType, f, title, buttonsConfig, true, keyName);
	}

	private JDataEntryPanel(int accessType, Frame f, String title, int buttonsConfig, boolean withButtons, String keyName) {
		super(new BorderLayout());
		this.accessLevel = accessType;
		this.parentFrame = f;
		this.title = title;
		this.buttonsConfig = buttonsConfig;
		this.keyName = keyName;
		this.absPresentationObject = this.createPresentationObject();
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setParentDataEntryForm(this);
			this.absPresentationObject.setAccessLevel(accessType);
			this.add(this.absPresentationObject, BorderLayout.CENTER);
		}
	}

	protected abstract JABSPresentationObject createPresentationObject();

	/**
	 * Enter was pressed in a key field.
	 */
	protected void actionEnterPressed() {
	}

	public abstract void firstKeyFieldGetFocus();

	public abstract void enableKeyFields();

	public abstract void firstModifiableFieldGetFocus();

	public JABSPresentationObject getPresentationObject() {
		return this.absPresentationObject;
	}

	public PersistentObject getPersistentObject() {
		return this.absPresentationObject == null ? null : this.absPresentationObject.getCurrentObject();
	}

	public Frame getParentFrame() {
		return this.parentFrame;
	}

	/**
	 * Opens the record for changes (inquiry when the access level is read only).
	 */
	public void actionModify() {
		this.setMode(this.accessLevel == 0 ? 2 : 3);
		this.firstModifiableFieldGetFocus();
	}

	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
		PersistentObject po = null;
		try {
			if (recordMode != 1 && tablePanel != null) {
				po = this.absPresentationObject.load(tablePanel.getSelectedID());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
		return this.actionOpen(recordMode, tablePanel == null ? null : tablePanel.getTable(), po);
	}

	/**
	 * Shows the object in the mode.
	 */
	public boolean actionOpen(int recordMode, JABSTable table, PersistentObject po) {
		this.setMode(this.accessLevel != 0 && recordMode != 1 ? 3 : recordMode);
		this.absPresentationObject.displayObject(po);
		return true;
	}

	public boolean actionSave() {
		if (this.absPresentationObject == null || this.getMode() == 3) {
			return true;
		}
		if (!this.absPresentationObject.validateObject()) {
			return false;
		}
		try {
			PersistentObject po = this.absPresentationObject.getCurrentObject();
			if (po != null) {
				this.absPresentationObject.mapScreenToObject(po);
			}
			if (this.getMode() == 1 || this.getMode() == 4 || this.getMode() == 6) {
				this.absPresentationObject.create();
			} else {
				this.absPresentationObject.store();
			}
			this.absPresentationObject.setSomethingChanged(false);
			return true;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/**
	 * Drops the changes: the record is shown again as stored.
	 */
	public void actionCancel() {
		try {
			PersistentObject po = this.absPresentationObject.getCurrentObject();
			if (po != null && po.getID() > 0) {
				po = this.absPresentationObject.load(po.getID());
			}
			this.absPresentationObject.displayObject(po);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		this.setMode(0);
		this.enableKeyFields();
		this.firstKeyFieldGetFocus();
	}

	/**
	 * Closes the screen, asking first when something was changed.
	 */
	public boolean actionDestroy() {
		if (this.isSomethingChanged()) {
			int answer = JOptionPane.showConfirmDialog(this, this.resButtons.getString("msgYou_made_some_changes"),
					this.resButtons.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		this.closeComports();
		if (this.absPresentationObject != null) {
			this.absPresentationObject.actionDestroy();
		}
		return true;
	}

	public boolean cleanUpAllComponents() {
		JABSPresentationObject.destroyComponents(this);
		return true;
	}

	public void setTitle(String title) {
		this.title = title;
		if (this.parentTabbedPane != null && this.tabIndex >= 0 && this.tabIndex < this.parentTabbedPane.getTabCount()) {
			this.parentTabbedPane.setTitleAt(this.tabIndex, title);
		}
	}

	public String getTitle() {
		return this.title;
	}

	public void setParentObject(PersistentObject po) {
		this.parentObject = po;
	}

	public PersistentObject getParentObject() {
		return this.parentObject;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setAccessLevel(accessLevel);
		}
	}

	public int getAccessLevel() {
		return this.accessLevel;
	}

	public void setMode(int mode) {
		this.mode = mode;
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setMode(mode);
		}
	}

	public int getMode() {
		return this.mode;
	}

	public boolean isSomethingChanged() {
		return this.absPresentationObject != null && this.absPresentationObject.isSomethingChanged();
	}

	public void setSomethingChanged(boolean somethingChanged) {
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setSomethingChanged(somethingChanged);
		}
	}

	public void setFocusFields() {
		this.firstKeyFieldGetFocus();
	}

	public void displayCounter() {
	}

	public void setParentTabbedPane(JTabbedPane tabPane, int index) {
		this.parentTabbedPane = tabPane;
		this.tabIndex = index;
	}

	public void parentTabSelected() {
		this.setFocusFields();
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
