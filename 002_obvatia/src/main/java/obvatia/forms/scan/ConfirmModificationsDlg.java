/*
 * Asks in a modal dialog which required modifications have actually been made on a garment before
 * it is issued. Each non-null modification gets a checkbox, ticked when its ID is already in the
 * caller's confirmModifications list. On OK that list is cleared and refilled with
 * UniqueItemModification objects for the ticked boxes, and a UniqueItemFlag is built for each
 * unticked one if a flag was chosen. The constructor returns only after the dialog closes, and the
 * caller then reads isOk and getUIFlagMissingModifications.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.product.Modification;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.forms.ABSSimpleDialog;
import obvatia.forms.garment.FlagComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JLabel;

/**
 * Before a garment is issued, the modifications it must have are confirmed one by one: those
 * confirmed go with the issued item, and for those not made a flag can be put on the item.
 */
public class ConfirmModificationsDlg extends ABSSimpleDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	private final Modification[] modifications;
	/**
	 * Owned by the caller and changed in place on OK; closing without OK leaves it untouched.
	 */
	private final ArrayList confirmModifications;
	/**
	 * Same length as modifications; slots of null modifications stay null.
	 */
	private final JABSCheckBox[] cbModifications;
	private final FlagComboBox cmbMissingFlag;

	private boolean ok;
	private ArrayList uiFlagMissingModifications = new ArrayList();

	/**
	 * @param modifications the modifications required (by sequence number, null for none)
	 * @param confirmModifications receives the modifications confirmed (the item's modifications
	 *            already made are in it and shown as confirmed)
	 */
	public ConfirmModificationsDlg(Frame owner, long productID, Modification[] modifications, ArrayList confirmModifications) {
		super(owner);
		setModal(true);
		setTitleDialog(res.getString("titleConfirmModifications"));
		this.modifications = modifications;
		this.confirmModifications = confirmModifications;

		ABSGridBagPanel panel = new ABSGridBagPanel();
		int lineNo = 1;
		// The modifications array must not be null.
		cbModifications = new JABSCheckBox[modifications.length];
		for (int i = 0; i < modifications.length; i++) {
			if (modifications[i] == null) {
				continue;
			}
			String text = modifications[i].getCode();
			if (modifications[i].getDescription(ABSSettings.getCurrentLanguage()) != null) {
				text += " " + modifications[i].getDescription(ABSSettings.getCurrentLanguage()).getDescription();
			}
			cbModifications[i] = new JABSCheckBox(text);
			cbModifications[i].setSelected(isConfirmed(modifications[i]));
			// Null entries take no row, so lineNo counts only the shown checkboxes; the flag combo
			// lands on the row after the last one.
			panel.addComponent(cbModifications[i], lineNo++, 1, 2, 1);
		}
		cmbMissingFlag = FlagComboBox.createComboBox();
		cmbMissingFlag.refresh(1);
		cmbMissingFlag.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblFlagMissingModification")), lineNo, 1);
		panel.addComponent(cmbMissingFlag, lineNo, 2);

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		buttonPanel.add(btnOK, 0);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		centerDialog();
		// Modal, so the constructor blocks here until actionOK or actionClose disposes the dialog.
		setVisible(true);
	}

	private boolean isConfirmed(Modification modification) {
		for (Object o : confirmModifications) {
			// Entries are matched by ID alone.
			if (((Modification) o).getID() == modification.getID()) {
				return true;
			}
		}
		return false;
	}

	private void actionOK() {
		Flag missingFlag = (Flag) cmbMissingFlag.getSelectedItem();
		Date today = new Date(System.currentTimeMillis());
		// The caller's list is emptied first, so after OK it holds exactly the ticked
		// modifications.
		confirmModifications.clear();
		uiFlagMissingModifications = new ArrayList();
		for (int i = 0; i < modifications.length; i++) {
			if (modifications[i] == null) {
				continue;
			}
			if (cbModifications[i].isSelected()) {
				UniqueItemModification uim = new UniqueItemModification(modifications[i].getID());
				uim.setCode(modifications[i].getCode());
				// The sequence number is the position in the required array, not a count of the
				// ticked boxes. For example, with [A, null, C] both ticked, A gets 1 and C gets 3.
				uim.setSequenceNumber((short) (i + 1));
				confirmModifications.add(uim);
			} else if (missingFlag != null) {
				// Each flag carries today's date and the modification's code.
				UniqueItemFlag flag = new UniqueItemFlag(missingFlag, today, modifications[i].getCode());
				uiFlagMissingModifications.add(flag);
			}
		}
		ok = true;
		dispose();
	}

	public void actionClose() {
		ok = false;
		dispose();
	}

	/** Whether the modifications were confirmed (OK). */
	public boolean isOk() {
		return ok;
	}

	/** The flags for the modifications not made. */
	public ArrayList getUIFlagMissingModifications() {
		return uiFlagMissingModifications;
	}
}
