/*
 * Replaces the assign panel of receive items from PO with a three-option version: scan an ID code
 * (1), generate ID codes for a quantity (2), or receive a quantity of non unique items (3), plus a
 * lot number field. The constructor builds its own radio group, installs it into the superclass
 * field and lays the whole panel out again. Changing the option calls applyOption, which decides
 * which fields are enabled and filled. An assign, from the button or from Enter in a quantity
 * field, runs validateQuantity or validateIDCode and then processAssign. processAssign reads the
 * quantity, grade and order state from JReceiveItemsPO and records each received ID code per
 * purchase order in its scannedItems map.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.forms.scan.AssignIDCodesPanel;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * Scan and assign panel of receive items from PO: the items of the purchase order line selected
 * are received in stock by scanning their ID codes (1), by generating ID codes for a quantity (2)
 * or as a quantity of non unique items (3); a lot number goes with them when the product needs
 * one. Each assign is passed on to the screen.
 */
public class MyAssignIDCodesPanel extends AssignIDCodesPanel {

	private transient ABSResourceBundle resPanel;

	private JReceiveItemsPO parentReceive;

	/** The scan / generate / non unique choice (the group of the panel, with a third option). */
	ABSRBBtnGroup rbScanOrGenerate;
	/**
	 * This label and field hold the quantity for option 3; the field is enabled only while option
	 * 3 is selected.
	 */
	private JIDCodeLabel lblQuantityNonUnique;
	private JABSNumberTextField txtQuantityNonUnique;
	private JLabel lblLotNumber;
	private JABSStringTextField txtLotNumber;
	/**
	 * This is the non unique quantity that applyOption fills in when option 3 is chosen; it is
	 * never negative.
	 */
	private int defaultNonUnique;
	/** The options the screen allowed before the panel was switched off. */
	private boolean[] optionsAllowed;

	MyAssignIDCodesPanel(JReceiveItemsPO parent) {
		super(true, null);
		this.parentReceive = parent;
		resPanel = ABSResourceBundle.getBundle("ReceiveItemsInStock_Res");

		// The buttons are addressed by their option values 1 to 3, the values that
		// ReceiveOptionRBBtnGroup defines.
		rbScanOrGenerate = (new ReceiveOptionRBBtnGroup()).createABSRBBtnGroup();
		for (int value = 1; value <= 3; value++) {
			rbScanOrGenerate.getRBButton(value).setFont(ABSScanSettings.IDCODE_FONT);
			rbScanOrGenerate.getRBButton(value).setOpaque(false);
		}
		// The subclass field hides the superclass field of the same name, so this assignment makes
		// the superclass code work on the same three-option group.
		super.rbScanOrGenerate = rbScanOrGenerate;
		rbScanOrGenerate.addPropertyChangeListener(new ReceiveOptionChangeListener());

		lblQuantityNonUnique = new JIDCodeLabel();
		lblQuantityNonUnique.setText(resPanel.getString("lblQuantityNonUnique"));
		txtQuantityNonUnique = new JABSNumberTextField();
		txtQuantityNonUnique.setFont(ABSScanSettings.IDCODE_FONT);
		txtQuantityNonUnique.setPreferredSize(SHORT_2_FIELD);
		txtQuantityNonUnique.setNoOfChars(5);
		txtQuantityNonUnique.setNotNull(false);
		txtQuantityNonUnique.setPositive(true);
		txtQuantityNonUnique.setHorizontalAlignment(SwingConstants.RIGHT);
		// Enter in the non unique quantity field assigns at once, but only if the quantity passes
		// validation.
		txtQuantityNonUnique.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (validateQuantity(txtQuantityNonUnique.getValue())) {
					processAssign();
				}
			}
		});
		lblQuantityNonUnique.setLabelFor(txtQuantityNonUnique);

		lblLotNumber = new JLabel(resPanel.getString("lblLotNumber"));
		txtLotNumber = new JABSStringTextField();
		txtLotNumber.setPreferredSize(MEDIUM_FIELD);
		lblLotNumber.setLabelFor(txtLotNumber);

		// the panel is laid out again with the third option and the lot number
		removeAll();
		int lineNo = 1;
		addComponent(rbScanOrGenerate.getRBButton(1), lineNo, 1);
		addFilledComponent(txtIDCode, lineNo, 2, 3, 1, 1);
		lineNo++;
		addComponent(rbScanOrGenerate.getRBButton(2), lineNo, 1);
		addComponent(lblQuantity, lineNo, 2);
		addFilledComponent(txtQuantity, lineNo, 3, 1);
		lineNo++;
		addComponent(rbScanOrGenerate.getRBButton(3), lineNo, 1);
		addComponent(lblQuantityNonUnique, lineNo, 2);
		addFilledComponent(txtQuantityNonUnique, lineNo, 3, 1);
		lineNo++;
		addComponent(lblLotNumber, lineNo, 1);
		addFilledComponent(txtLotNumber, lineNo, 2, 2);
		addAnchoredComponent(btnAssign, lineNo, 4, GridBagConstraints.EAST);

		rbScanOrGenerate.setSelectedValue(DEFAULTSCANORGENERATE);
		// The lot number starts disabled and empty; the screen enables it for products that need
		// one.
		enableOrDisableLotNumber(false);
	}

	public boolean isNonUniqueSelected() {
		return rbScanOrGenerate.getSelectedValue() == 3;
	}

	public int getQuantityNonUnique() {
		// The field value is cast to int, so only quantities within int range come back unchanged.
		return (int) txtQuantityNonUnique.getValue();
	}

	/** The quantity proposed when ID codes are generated. */
	public void setDefaultUnique(int quantity) {
		setDefaultQuantity(quantity);
	}

	/** The quantity proposed for non unique items. */
	public void setDefaultNonUnique(int quantity) {
		// A zero or negative quantity becomes 0. The field changes now only if option 3 is already
		// selected; otherwise applyOption uses the value when option 3 is chosen.
		defaultNonUnique = quantity <= 0 ? 0 : quantity;
		if (isNonUniqueSelected()) {
			txtQuantityNonUnique.setValue(defaultNonUnique);
		}
	}

	/** The lot number can be entered only for products that need one. */
	public void enableOrDisableLotNumber(boolean enable) {
		txtLotNumber.setEnabled(enable);
		txtLotNumber.setEditable(enable);
		lblLotNumber.setEnabled(enable);
		if (!enable) {
			// Disabling the lot number also clears it, so processAssign cannot pass on a lot
			// number left over from a previous product.
			txtLotNumber.setText("");
		}
	}

	/** A line is selected: the panel is enabled with the fields of the option chosen. */
	public void enableAll() {
		setEnabled(true);
		// applyOption must run after the panel is enabled, because it enables fields according to
		// isEnabled().
		applyOption();
	}

	/** No line is selected: nothing can be received. */
	public void disablePanels() {
		setEnabled(false);
		rbScanOrGenerate.setEnabled(false);
		txtIDCode.setEnabled(false);
		txtQuantity.setEnabled(false);
		txtQuantityNonUnique.setEnabled(false);
		btnAssign.setEnabled(false);
	}

	/**
	 * The options keep the state the screen gave them for the line (receive items from PO enables
	 * them one by one); the panel only switches them all off and on again.
	 */
	public void setEnabled(boolean enabled) {
		// A call made before the constructor has set the group only reaches the superclass.
		if (rbScanOrGenerate == null) {
			super.setEnabled(enabled);
			return;
		}
		boolean[] current = new boolean[3];
		boolean anyEnabled = false;
		for (int value = 1; value <= 3; value++) {
			current[value - 1] = rbScanOrGenerate.getRBButton(value).isEnabled();
			anyEnabled = anyEnabled || current[value - 1];
		}
		if (!enabled && anyEnabled) {
			// When the panel is switched off while some options are still on, their states are
			// saved. For example, with options 1 and 3 allowed, [true, false, true] is kept.
			optionsAllowed = current;
		}
		// When switching on while every option is off, the saved states are used. In the example,
		// options 1 and 3 come back on and option 2 stays off.
		boolean[] allowed = (enabled && !anyEnabled && optionsAllowed != null) ? optionsAllowed : current;
		super.setEnabled(enabled);
		// the panel allows the options at all (setting of the default scan or generate) or not
		boolean groupAllowed = rbScanOrGenerate.getRBButton(1).isEnabled();
		for (int value = 1; value <= 3; value++) {
			rbScanOrGenerate.getRBButton(value).setEnabled(enabled && groupAllowed && allowed[value - 1]);
		}
		txtQuantityNonUnique.setEnabled(enabled && isNonUniqueSelected());
	}

	/** Assign with non unique items takes the non unique quantity; the others as the panel does. */
	protected void actionPerformedAssign() {
		if (isNonUniqueSelected()) {
			// Option 3 has its own quantity field, which the superclass does not know about, so it
			// is validated and assigned here without calling super.
			if (validateQuantity(txtQuantityNonUnique.getValue())) {
				processAssign();
			}
			return;
		}
		super.actionPerformedAssign();
	}

	/**
	 * A quantity above what the line still waits for is refused when the user chooses to spread it
	 * over the other lines of the same product and size.
	 */
	protected boolean validateQuantity(long quantity) {
		// Zero or a negative quantity shows an error and stops the assign before the screen is
		// asked anything.
		if (quantity <= 0) {
			JOptionPane.showMessageDialog(this, resPanel.getString("msgQuantity"), resPanel.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The screen decides whether a quantity above what the line still waits for may be spread
		// over other lines.
		return parentReceive.checkDistributeQuantityOnMoreOrderlines(quantity);
	}

	/**
	 * An ID code is received once per purchase order in this session.
	 */
	protected boolean validateIDCode(ScanEvent e) {
		String idCode = e.getIDCode();
		// An empty or blank code is refused without a message.
		if (idCode == null || idCode.trim().length() == 0) {
			return false;
		}
		Long poID = parentReceive.scannedItems.get(idCode);
		// The code is refused only if it was received for the same purchase order; the same code
		// on another order is allowed.
		if (poID != null && parentReceive.po != null && poID.longValue() == parentReceive.po.getID()) {
			JOptionPane.showMessageDialog(this, resPanel.getString("msgIDCodeAlreadyReceived") + " " + idCode,
					resPanel.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The accepted code is handed to the screen before processAssign runs.
		parentReceive.scannedCode = idCode;
		return true;
	}

	/**
	 * Receives the items on the line selected: the scanned code, the generated quantity or the
	 * non unique quantity, with the grade chosen and the lot number.
	 */
	protected boolean processAssign() {
		try {
			// The wait cursor is restored in the finally block, so the early return on a failed
			// validateObject restores it as well.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (!parentReceive.validateObject()) {
				return false;
			}
			int option = rbScanOrGenerate.getSelectedValue();
			// The quantity always comes from the screen, whichever option is chosen; this panel
			// only decides the ID code, the generate flag, the lot number and the grade.
			int quantity = parentReceive.getQuantityEntered();
			String idCode = option == 1 ? txtIDCode.getText() : null;
			// A lot number is passed only when its field is enabled and not blank, and it is
			// passed trimmed; otherwise null.
			String lotNumber = txtLotNumber.isEnabled() && txtLotNumber.getText().trim().length() > 0 ? txtLotNumber.getText().trim() : null;
			// A grade is passed only while the screen shows its grade combo.
			QualityGrade grade = parentReceive.cmbQualityGrade.isVisible() ? (QualityGrade) parentReceive.cmbQualityGrade.getSelectedItem() : null;
			boolean ok = parentReceive.receiveItemsInStock(idCode, quantity, option == 2, grade, lotNumber);
			if (ok && idCode != null && parentReceive.po != null) {
				// Recording the code against the current order is what lets validateIDCode refuse
				// the same code on this order later.
				parentReceive.scannedItems.put(idCode, Long.valueOf(parentReceive.po.getID()));
			}
			// Focus goes back to the input of the active option: the ID code field if enabled,
			// else the generate quantity field.
			if (txtIDCode.isEnabled()) {
				txtIDCode.requestFocus();
			} else if (txtQuantity.isEnabled()) {
				txtQuantity.requestFocus();
			}
			return ok;
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/** The fields of the option chosen are enabled, the others cleared. */
	private void applyOption() {
		// Fields are enabled only if the panel itself is enabled, so a disabled panel keeps its
		// inputs off whichever option is selected.
		boolean enabled = isEnabled();
		switch (rbScanOrGenerate.getSelectedValue()) {
		case 1:
			txtIDCode.setEnabled(enabled);
			txtIDCode.setEditable(enabled);
			txtQuantity.setEnabled(false);
			txtQuantity.setText("");
			txtQuantityNonUnique.setEnabled(false);
			txtQuantityNonUnique.setText("");
			break;
		case 2:
			txtIDCode.setText("");
			txtIDCode.setEnabled(false);
			txtIDCode.setEditable(false);
			txtQuantity.setEnabled(enabled);
			// Option 2 starts with the default unique quantity that setDefaultUnique set; option 3
			// starts with defaultNonUnique.
			txtQuantity.setValue(getDefQuantity());
			txtQuantityNonUnique.setEnabled(false);
			txtQuantityNonUnique.setText("");
			break;
		case 3:
			txtIDCode.setText("");
			txtIDCode.setEnabled(false);
			txtIDCode.setEditable(false);
			txtQuantity.setEnabled(false);
			txtQuantity.setText("");
			txtQuantityNonUnique.setEnabled(enabled);
			txtQuantityNonUnique.setValue(defaultNonUnique);
			break;
		}
		btnAssign.setEnabled(enabled);
	}

	private class ReceiveOptionRBBtnGroup extends ABSRBBtnGroupModel {
		public ReceiveOptionRBBtnGroup() {
			ABSResourceBundle resOptions = ABSResourceBundle.getBundle("IssuePoolItem_Res");
			// The values 1, 2 and 3 are the option numbers checked throughout the panel, for
			// example 3 in isNonUniqueSelected.
			optionValues = new int[] {1, 2, 3};
			optionText = new String[3];
			optionText[0] = resOptions.getString("rbScan_ID_Code");
			optionText[1] = getGenerateTextOnRBButton();
			optionText[2] = ABSResourceBundle.getBundle("ReceiveItemsInStock_Res").getString("rbNonUnique");
		}
	}

	private class ReceiveOptionChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// Only changes coming from the group itself re-apply the option.
			if (evt.getSource() == rbScanOrGenerate) {
				applyOption();
			}
		}
	}
}
