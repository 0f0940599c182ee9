/*
 * Shows a modal dialog that asks for the reason of a change to a unique item and, optionally, a
 * flag to add with it. OK needs a reason code. It then stores that code and, if the check box is
 * ticked and a flag is chosen, builds a UniqueItemFlag dated today. Closing the dialog any other
 * way clears both results. The caller should call setObject before showing the dialog, so the flag
 * gets the item's ID, and then reads the getters once the modal dialog returns.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.forms.ABSSimpleDialog;
import obvatia.forms.garment.FlagComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Asks the reason of a change made to a unique item and, when allowed, a flag to put on the item
 * with it.
 */
public class AdjustmentReasonUniqueItemDialog extends ABSSimpleDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	private ReasonCodeComboBox cmbReasonCode;
	private JABSCheckBox cbAddFlag;
	private FlagComboBox cmbFlag;

	private PersistentObject object;
	private ReasonCode selectedReasonCode;
	private UniqueItemFlag uniqueItemFlag;

	public AdjustmentReasonUniqueItemDialog(Frame owner) {
		super(owner);
		setModal(true);
		setTitleDialog(res.getString("titleAdjustmentReason"));

		// The reason combo is marked not-null, but actionOK still checks for an empty selection
		// itself and shows an error instead of closing.
		cmbReasonCode = ReasonCodeComboBox.createComboBox(true, "UniqueItem");
		cmbReasonCode.setNotNull(true);
		cmbReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbAddFlag = new JABSCheckBox(res.getString("cbAddFlag"));
		cmbFlag = FlagComboBox.createComboBox();
		cmbFlag.refresh(1);
		cmbFlag.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// The flag combo starts disabled and follows the check box through the listener below, so
		// a flag can only be chosen while the box is ticked.
		cmbFlag.setEnabled(false);
		cbAddFlag.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cmbFlag.setEnabled(cbAddFlag.isSelected());
			}
		});

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		// Index 0 puts OK in front of the buttons the base dialog already placed in buttonPanel.
		buttonPanel.add(btnOK, 0);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("lblAdjustmentReason")), 1, 1);
		panel.addComponent(cmbReasonCode, 1, 2);
		panel.addComponent(cbAddFlag, 2, 1);
		panel.addComponent(cmbFlag, 2, 2);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		centerDialog();
	}

	/** The unique item that is changed. */
	public void setObject(PersistentObject object) {
		this.object = object;
	}

	/** true: no flag may be put on the item with the change. */
	public void setDisableAddFlag(boolean disableAddFlag) {
		// Unticking the box and disabling the combo together keeps the two in step; otherwise a
		// box ticked earlier would still add a flag after adding is switched off.
		cbAddFlag.setSelected(false);
		cbAddFlag.setEnabled(!disableAddFlag);
		cmbFlag.setEnabled(false);
	}

	private void actionOK() {
		ReasonCode rc = (ReasonCode) cmbReasonCode.getSelectedItem();
		if (rc == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgSelectAdjustmentReason"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		selectedReasonCode = rc;
		// Cleared before the check so that a flag from an earlier OK on this same dialog is never
		// returned when no flag is asked for now.
		uniqueItemFlag = null;
		// Both a ticked box and a chosen flag are needed; a ticked box with an empty combo
		// silently yields no flag.
		if (cbAddFlag.isSelected() && cmbFlag.getSelectedItem() != null) {
			uniqueItemFlag = new UniqueItemFlag((Flag) cmbFlag.getSelectedItem(), new Date(System.currentTimeMillis()), null);
			// The ID is -1 when setObject was never called.
			uniqueItemFlag.setUniqueItemID(object != null ? object.getID() : -1);
		}
		dispose();
	}

	/** Closed without OK: no reason, so the change is not saved. */
	public void actionClose() {
		// Both results are nulled, so a caller that sees a null reason knows the user backed out.
		selectedReasonCode = null;
		uniqueItemFlag = null;
		dispose();
	}

	public ReasonCode getSelectedReasonCode() {
		return selectedReasonCode;
	}

	/** The flag to put on the item with the change, null for none. */
	public UniqueItemFlag getUniqueItemFlag() {
		return uniqueItemFlag;
	}
}
