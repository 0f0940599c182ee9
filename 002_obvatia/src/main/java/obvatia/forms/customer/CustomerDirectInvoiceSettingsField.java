/*
 * Shows a customer's direct invoice settings as a single line of text and edits them in an
 * OK/Cancel dialog. setCustomer and setFractionDigits store state, then rebuild the text through
 * redisplayFieldText. openDialog builds checkboxes and an amount field from the current customer.
 * On OK it writes them back into the same Customer object, flags the parent presentation as
 * changed and rebuilds the text. Nothing is sent to the server here: the customer is only changed
 * in memory, and the parent decides when it is stored.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.util.ABSResourceBundle;

import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The direct invoice settings of a customer: what a direct invoice is made of (clean weights,
 * soil weights, deliveries, sales notes, all services) and its minimum amount. The field shows
 * them; the button changes them on the customer.
 */
public class CustomerDirectInvoiceSettingsField extends JABSExternalField {

    /**
     * Supplies both the labels of the summary text and the captions of the dialog, so a key
     * renamed in the bundle changes both.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    /**
     * Gives openDialog the access level and mode that decide editability, and receives the changed
     * flag after an accepted edit.
     */
    private final JABSPresentationObject parentPresentation;
    private Customer customer;
    /**
     * Number of decimals used both when formatting the minimum amount in the text and when
     * creating the amount field in the dialog; changing it rebuilds the text at once.
     */
    private int fractionDigits = 2;

    public CustomerDirectInvoiceSettingsField(JABSPresentationObject parentPresentation) {
        super();
        this.parentPresentation = parentPresentation;
    }

    /** Shows the settings of the customer; editable tells whether the button may change them. */
    public void setCustomer(Customer customer, boolean editable) {
        this.customer = customer;
        redisplayFieldText();
    }

    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
        redisplayFieldText();
    }

    /**
     * Builds the text from the five flags in a fixed order, comma-separated, then appends the
     * minimum amount after a semicolon. For example, with clean weights and deliveries set and a
     * minimum of 50 with 2 digits, the text is the two labels joined by ", ", then "; ", the
     * minimum label and the amount formatted as 50.00 in the default locale. With no customer, or
     * with nothing set and a zero minimum, the text is empty.
     */
    private void redisplayFieldText() {
        if (customer == null) {
            setText("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        append(sb, customer.isDirectInvCleanWeights(), "cbDirectInvCleanWeights");
        append(sb, customer.isDirectInvSoilWeights(), "cbDirectInvSoilWeights");
        append(sb, customer.isDirectInvDeliveries(), "cbDirectInvDeliveries");
        append(sb, customer.isDirectInvSalesNotes(), "cbDirectInvSalesNotes");
        append(sb, customer.isDirectInvAllServices(), "cbDirectInvAllServices");
        // A zero minimum amount is treated as no minimum and is left out of the text entirely.
        if (customer.getDirectInvMinimumAmount() != 0) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(fractionDigits);
            nf.setMaximumFractionDigits(fractionDigits);
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(res.getString("lblDirectInvMinimumAmount")).append(' ').append(nf.format(customer.getDirectInvMinimumAmount()));
        }
        setText(sb.toString());
    }

    /**
     * Adds the label of one flag only when it is set, putting a comma before every label except
     * the first.
     */
    private void append(StringBuilder sb, boolean set, String key) {
        if (set) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(res.getString(key));
        }
    }

    /**
     * Does nothing when no customer is set. Otherwise it shows a dialog prefilled from the
     * customer; the dialog is shown even when read-only, but then its inputs are disabled.
     */
    public void openDialog() {
        if (customer == null) {
            return;
        }
        JABSCheckBox cbCleanWeights = new JABSCheckBox(res.getString("cbDirectInvCleanWeights"));
        cbCleanWeights.setSelected(customer.isDirectInvCleanWeights());
        JABSCheckBox cbSoilWeights = new JABSCheckBox(res.getString("cbDirectInvSoilWeights"));
        cbSoilWeights.setSelected(customer.isDirectInvSoilWeights());
        JABSCheckBox cbDeliveries = new JABSCheckBox(res.getString("cbDirectInvDeliveries"));
        cbDeliveries.setSelected(customer.isDirectInvDeliveries());
        JABSCheckBox cbSalesNotes = new JABSCheckBox(res.getString("cbDirectInvSalesNotes"));
        cbSalesNotes.setSelected(customer.isDirectInvSalesNotes());
        JABSCheckBox cbAllServices = new JABSCheckBox(res.getString("cbDirectInvAllServices"));
        cbAllServices.setSelected(customer.isDirectInvAllServices());
        JABSRealTextField txtMinimum = new JABSRealTextField(12, fractionDigits);
        txtMinimum.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtMinimum.setValue(customer.getDirectInvMinimumAmount());

        // Changes are allowed only when this field is enabled, the parent's access level is 0 and
        // its mode is not 3.
        boolean editable = isEnabled() && parentPresentation.getAccessLevel() == 0 && parentPresentation.getMode() != 3;
        JABSCheckBox[] boxes = {cbCleanWeights, cbSoilWeights, cbDeliveries, cbSalesNotes, cbAllServices};
        ABSGridBagPanel panel = new ABSGridBagPanel();
        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setEnabled(editable);
            panel.addComponent(boxes[i], i + 1, 1, 2, 1);
        }
        txtMinimum.setEnabled(editable);
        panel.addComponent(new JLabel(res.getString("lblDirectInvMinimumAmount")), boxes.length + 1, 1);
        panel.addComponent(txtMinimum, boxes.length + 1, 2);
        int answer = JOptionPane.showConfirmDialog(this, panel, res.getString("titleDirectInvoiceSettings"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel, or OK on a read-only dialog, leaves the customer untouched.
        if (answer != JOptionPane.OK_OPTION || !editable) {
            return;
        }
        customer.setDirectInvCleanWeights(cbCleanWeights.isSelected());
        customer.setDirectInvSoilWeights(cbSoilWeights.isSelected());
        customer.setDirectInvDeliveries(cbDeliveries.isSelected());
        customer.setDirectInvSalesNotes(cbSalesNotes.isSelected());
        customer.setDirectInvAllServices(cbAllServices.isSelected());
        customer.setDirectInvMinimumAmount(txtMinimum.getValue());
        // Marks the parent as changed, because the customer was only modified in memory.
        parentPresentation.setSomethingChanged(true);
        redisplayFieldText();
    }
}
