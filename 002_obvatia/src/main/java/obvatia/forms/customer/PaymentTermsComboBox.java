/*
 * Combo box with a two-column model of payment terms, showing the code and the description in the
 * current language. The model is kept in a field so that setDefaultPaymentTerms can select its
 * first row, or clear the selection when the box has no rows.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.PaymentTerms;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;


/**
 * Combo box of the payment terms: code and description.
 */
public class PaymentTermsComboBox extends JABSComboBox {

    private PaymentTermsComboModel cmbModel;

    private PaymentTermsComboBox(PaymentTermsComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static PaymentTermsComboBox createEmptyComboBox() {
        return new PaymentTermsComboBox(new PaymentTermsComboModel());
    }

    /** Selects the default payment terms: the first of the box (none when the box is empty). */
    public void setDefaultPaymentTerms() {
        if (cmbModel.getRowCount() > 0) {
            // Which row comes first depends on the order in which the caller filled the box.
            setSelectedItem(cmbModel.getObjectAt(0));
        } else {
            setSelectedItem(null);
        }
    }

    /** Rows of the box. */
    static class PaymentTermsComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            PaymentTerms obj = (PaymentTerms) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                // the description in the user's language (PAYMENTTERMS_DESC; the row has none of its own)
                return obj.getDescription(ABSSettings.getCurrentLanguage()) == null ? null : obj.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
            default:
                // Columns other than 0 and 1 give null.
                return null;
            }
        }
    }
}
