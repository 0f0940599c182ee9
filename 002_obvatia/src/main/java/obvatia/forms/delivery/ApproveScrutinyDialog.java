/*
 * Collects a delivery date, and a reference when the "only with reference" box is ticked, and
 * passes them to the DeliveryVariationsChildTable given to the constructor, whose approveScrutiny
 * does the approving. The widgets and the resource bundle are built in initializeMainPanel. The
 * constructor reads the bundle for the title right after the superclass constructor returns, so
 * that method must already have run by then. actionOk checks the input and calls the table only
 * when the input passes.
 */
package obvatia.forms.delivery;

import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSSelectDeliveryDateField;
import obvatia.swing.JABSTextField;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Asks the delivery date (and optionally a reference) for which the delivery variations of the
 * distribution point under scrutiny are approved; OK hands them to the grid.
 */
public class ApproveScrutinyDialog extends ABSSelectionDialog {

	/**
	 * Assigned only in initializeMainPanel. Like the widget fields it has no initializer, since an
	 * initializer runs after super(owner) and would overwrite what that method had set.
	 */
	private ABSResourceBundle res;

	private JABSSelectDeliveryDateField dfDeliveryDatePanel;
	private JABSDateFieldDelivery dfDeliveryDate;
	private JABSCheckBox cbOnlyWithReference;
	private JABSTextField txtReference;

	private DeliveryVariationsChildTable parentTable;

	public ApproveScrutinyDialog(Frame owner, DeliveryVariationsChildTable parentTable) {
		super(owner);
		this.parentTable = parentTable;
		setTitle(res.getString("titleApproveScrutiny"));
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	public void initializeMainPanel() throws Exception {
		res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
		JLabel lblDeliveryDate = new JLabel(res.getString("lblDeliveryDate"));
		dfDeliveryDatePanel = new JABSSelectDeliveryDateField();
		dfDeliveryDate = dfDeliveryDatePanel.getDateField();
		lblDeliveryDate.setLabelFor(dfDeliveryDate);
		cbOnlyWithReference = new JABSCheckBox(res.getString("cbOnlyWithReference"));
		JLabel lblReference = new JLabel(res.getString("lblReference"));
		txtReference = new JABSTextField();
		txtReference.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblReference.setLabelFor(txtReference);

		mainPanel.addComponent(lblDeliveryDate, 1, 1);
		mainPanel.addComponent(dfDeliveryDatePanel, 1, 2);
		mainPanel.addComponent(cbOnlyWithReference, 2, 2);
		mainPanel.addComponent(lblReference, 3, 1);
		mainPanel.addComponent(txtReference, 3, 2);
	}

	@Override
	public boolean actionOk() {
		// A missing date stops here, before approveScrutiny is reached, so nothing is approved.
		if (dfDeliveryDate.getSQLDate() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgDeliveryDateMandatory"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The reference is required only when the box is ticked. A text of only blanks, such as "
		// ", trims to length 0 and counts as empty.
		if (cbOnlyWithReference.isSelected() && txtReference.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgReferenceMandatory"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The reference is passed untrimmed, and it is passed even when the box is not ticked.
		parentTable.approveScrutiny(dfDeliveryDate.getSQLDate(), cbOnlyWithReference.isSelected(), txtReference.getText());
		return true;
	}
}
