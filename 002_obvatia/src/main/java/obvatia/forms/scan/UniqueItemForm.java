/*
 * Data entry panel that maintains one existing unique item through a JUniqueItem presentation.
 * Scanning an ID code into the presentation's primary ID field looks the item up through the scan
 * manager, loads it into the presentation, and switches the panel's mode. Add, duplicate and
 * delete are always disabled. Saving is refused while setAllowedSave(false) is in force. Serial
 * ports are opened and closed through the presentation.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.ScanEvent;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;
import javax.swing.JOptionPane;

/**
 * Maintains one unique item: the item is scanned or searched in the presentation and changed there.
 */
public class UniqueItemForm extends JDataEntryPanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	/**
	 * Only assigned in createPresentationObject. It has no initializer, so the value set there is
	 * not overwritten when this class's fields are initialised.
	 */
	protected JUniqueItem presentation;

	/** False while the item has changes that may not be stored (out of stock restrictions). */
	private boolean allowedSave = true;

	public UniqueItemForm(Frame f) {
		this(0, f);
	}

	public UniqueItemForm(int accessType, Frame f) {
		super(accessType, f, "", 0, true);
		setTitle(res.getString("Title"));
		// the ID code read brings the item
		presentation.txtPrimaryID.addScanListener(new IScanListener() {
			public void scanPerformed(ScanEvent se) {
				actionIDCodeScanned(se);
			}
		});
	}

	/**
	 * Shows the item of the ID code read; an ID code not found is told and the screen cleared. A
	 * code the field refuses was told by the field itself.
	 */
	private void actionIDCodeScanned(ScanEvent se) {
		if (!se.isScanOk()) {
			return;
		}
		try {
			// The item is first found by its ID code, then loaded again by its ID. The
			// presentation shows the object returned by load, not the lookup result.
			UniqueItem found = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(se.getIDCode(), false,
					ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID());
			presentation.displayObject(presentation.load(found.getID()));
		}
		catch (Exception e) {
			// Any exception from the lookup or the load shows its message and clears the
			// presentation.
			JOptionPane.showMessageDialog(this, e.getMessage(), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			presentation.displayObject(null);
		}
		// The mode is set whether or not an item was found.
		setMode(3);
	}

	protected JABSPresentationObject createPresentationObject() {
		presentation = new JUniqueItem();
		presentation.setParentPresentationObject(this);
		return presentation;
	}

	public boolean actionSave() {
		// Returns false without saving while saving is not allowed, so the superclass never stores
		// the changes.
		if (!allowedSave) {
			return false;
		}
		return super.actionSave();
	}

	protected void refreshButtons() {
		super.refreshButtons();
		// items are registered elsewhere (issue, receipt): the presentation neither creates nor removes one
		if (btnAdd != null) {
			btnAdd.setEnabled(false);
			btnDuplicate.setEnabled(false);
			btnDelete.setEnabled(false);
		}
		// The save button is forced off only after the superclass has set it, so this override has
		// the last word.
		if (btnSave != null && !allowedSave) {
			btnSave.setEnabled(false);
		}
	}

	public void setAllowedSave(boolean allowedSave) {
		// Only the flag is changed here. The buttons follow it the next time refreshButtons runs.
		this.allowedSave = allowedSave;
	}

	public JABSButton getBtnSave() {
		return btnSave;
	}

	public void openComports() throws Exception {
		if (presentation != null) {
			presentation.openComports();
		}
	}

	public void closeComports() {
		if (presentation != null) {
			presentation.closeComports();
		}
	}

	/**
	 * Enter and the key-field hooks below do nothing on this form.
	 */
	protected void actionEnterPressed() {
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}
}
