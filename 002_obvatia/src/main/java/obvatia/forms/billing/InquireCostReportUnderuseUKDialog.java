/*
 * Reuses the cost report dialog for underuse lines by overriding createTableModel, which the
 * parent constructor calls, so the title, the modal display and the decimal renderer come from
 * InquireCostReportDialog. UnderuseModel maps each CostReportExtraInfo row to year, week and
 * standard quantity.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.CostReportExtraInfo;
import obvatia.bl.billing.InvoiceLine;
import obvatia.swing.table.ABSPOTableModel;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * The cost report of an underuse line (charged per week): per week the standard quantity of the
 * line (its cost report extra info lines).
 */
public class InquireCostReportUnderuseUKDialog extends InquireCostReportDialog {

    public InquireCostReportUnderuseUKDialog(Frame owner, InvoiceLine invoiceLine, int decimals) {
        super(owner, invoiceLine, decimals);
    }

    protected ABSPOTableModel createTableModel() {
        UnderuseModel model = new UnderuseModel();
        ArrayList lines = invoiceLine.getAllCostReportExtraInfoLines();
        // A line with no extra info lines gives an empty table.
        model.setDataArray(lines != null ? lines : new ArrayList());
        return model;
    }

    class UnderuseModel extends ABSPOTableModel {

        private final String[] keys = {"colYear", "colWeek", "colStandardQty"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            // Year and week are Integer; the standard quantity is the only Double column and so
            // the only one rendered with the decimals.
            return column < 2 ? Integer.class : Double.class;
        }

        public Object getValueAt(int row, int column) {
            CostReportExtraInfo cri = (CostReportExtraInfo) getObjectAt(row);
            if (cri == null) {
                // A null row shows empty cells.
                return null;
            }
            switch (column) {
            case 0:
                return Integer.valueOf(cri.getYear());
            case 1:
                return Integer.valueOf(cri.getWeek());
            case 2:
                return Double.valueOf(cri.getStandardQuantity());
            default:
                return null;
            }
        }
    }
}
