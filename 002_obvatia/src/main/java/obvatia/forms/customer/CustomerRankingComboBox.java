package obvatia.forms.customer;

import obvatia.bl.customer.CustomerRanking;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;


/**
 * Combo box of the customer rankings.
 */
public class CustomerRankingComboBox extends JABSComboBox {

    private CustomerRankingComboModel cmbModel;

    private CustomerRankingComboBox(CustomerRankingComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static CustomerRankingComboBox createEmptyComboBox() {
        return new CustomerRankingComboBox(new CustomerRankingComboModel());
    }

    /** Rows of the box. */
    static class CustomerRankingComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            CustomerRanking obj = (CustomerRanking) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getRanking();
            default:
                return null;
            }
        }
    }
}
