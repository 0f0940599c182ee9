/*
 * Collects a delivery date and the options for generating packing notes. On OK it passes them to
 * the IGeneratingPackingNotes given to the constructor, always with the normal deliveries type.
 * initializeMainPanel builds the fields, and the constructor then only shows or hides the
 * all-departments box, sets the title and sizes the window. That is why the fields must already
 * exist when super(owner) returns. actionOk keeps the dialog open until a date is given and turns
 * blank texts into null.
 */
package obvatia.forms.delivery;

import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSSelectDeliveryDateField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextField;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Asks the delivery date and the options with which packing notes are generated (reference,
 * remarks for the packing and delivery notes, transport labels, pre-packing notes, and, when offered,
 * all departments of the customer); OK hands them to the screen that generates.
 */
public class GenerationDeliveryDateDialog extends ABSSelectionDialog {

	/** packing notes for the deliveries of the normal type */
	private static final int DELIVERIES_TYPE_NORMAL = 1;

	/**
	 * Set in initializeMainPanel; every text in the dialog comes from it.
	 */
	private ABSResourceBundle res;

	private JABSSelectDeliveryDateField dfDeliveryDatePanel;
	private JABSDateFieldDelivery dfDeliveryDate;
	private JABSCheckBox cbAllDepartments;
	private JABSTextField txtReference;
	private JABSStringTextField txtPNRemark;
	private JABSStringTextField txtDNRemark;
	private JABSCheckBox cbPrintTransportLabels;
	private JABSCheckBox cbPrePackingNotes;

	private IGeneratingPackingNotes generator;

	/**
	 * @param showAllDepartments the "all departments" option is offered
	 */
	public GenerationDeliveryDateDialog(Frame owner, IGeneratingPackingNotes generator, boolean showAllDepartments) {
		super(owner);
		this.generator = generator;
		// Hidden when the caller does not offer the option; its state is still passed on in
		// actionOk.
		cbAllDepartments.setVisible(showAllDepartments);
		setTitle(res.getString("titleGeneratePackingNotes"));
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	public void initializeMainPanel() throws Exception {
		res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
		JLabel lblDeliveryDate = new JLabel(res.getString("lblDeliveryDate"));
		dfDeliveryDatePanel = new JABSSelectDeliveryDateField();
		// The label points at the inner date field, which actionOk reads; the outer panel is what
		// gets laid out.
		dfDeliveryDate = dfDeliveryDatePanel.getDateField();
		lblDeliveryDate.setLabelFor(dfDeliveryDate);
		cbAllDepartments = new JABSCheckBox(res.getString("cbAllDepartments"));
		JLabel lblReference = new JLabel(res.getString("lblReference"));
		txtReference = new JABSTextField();
		txtReference.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblReference.setLabelFor(txtReference);
		JLabel lblPNRemark = new JLabel(res.getString("lblRemarkPackingNote"));
		txtPNRemark = new JABSStringTextField();
		txtPNRemark.setNoOfChars(80);
		txtPNRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblPNRemark.setLabelFor(txtPNRemark);
		JLabel lblDNRemark = new JLabel(res.getString("lblRemarkDeliveryNote"));
		txtDNRemark = new JABSStringTextField();
		txtDNRemark.setNoOfChars(80);
		txtDNRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDNRemark.setLabelFor(txtDNRemark);
		cbPrintTransportLabels = new JABSCheckBox(res.getString("cbPrintTransportLabels"));
		cbPrePackingNotes = new JABSCheckBox(res.getString("cbPrePackingNotes"));

		// line counts rows from the top and moves on after each field. Delivery date is on row 1,
		// all departments on row 2, reference on row 3, the two remarks on rows 4 and 5, and the
		// two check boxes on rows 6 and 7.
		int line = 1;
		mainPanel.addComponent(lblDeliveryDate, line, 1);
		mainPanel.addComponent(dfDeliveryDatePanel, line++, 2);
		mainPanel.addComponent(cbAllDepartments, line++, 2);
		mainPanel.addComponent(lblReference, line, 1);
		mainPanel.addComponent(txtReference, line++, 2);
		mainPanel.addComponent(lblPNRemark, line, 1);
		mainPanel.addComponent(txtPNRemark, line++, 2);
		mainPanel.addComponent(lblDNRemark, line, 1);
		mainPanel.addComponent(txtDNRemark, line++, 2);
		mainPanel.addComponent(cbPrintTransportLabels, line++, 2);
		mainPanel.addComponent(cbPrePackingNotes, line++, 2);
	}

	@Override
	public boolean actionOk() {
		// Without a date the error is shown, and false keeps the dialog open.
		if (dfDeliveryDate.getSQLDate() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgDeliveryDateMandatory"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Texts are trimmed and blank ones become null; for example, a reference of "  " is passed
		// as null.
		String reference = txtReference.getText().trim();
		String pnRemark = txtPNRemark.getText().trim();
		String dnRemark = txtDNRemark.getText().trim();
		generator.generatePackingNotes(dfDeliveryDate.getSQLDate(), cbAllDepartments.isSelected(), DELIVERIES_TYPE_NORMAL,
				reference.length() == 0 ? null : reference, cbPrintTransportLabels.isSelected(), pnRemark.length() == 0 ? null : pnRemark,
				dnRemark.length() == 0 ? null : dnRemark, cbPrePackingNotes.isSelected());
		// true reports the input as accepted once the generator has been called.
		return true;
	}
}
