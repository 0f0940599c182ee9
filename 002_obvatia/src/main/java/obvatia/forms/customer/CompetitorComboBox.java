/*
 * Builds a two-column combo box of Competitor code and description, filled either with every
 * competitor from the customer manager or with a list the caller supplies. Both factories fill the
 * model before the box is built around it.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Competitor;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the competitors: code and description.
 */
public class CompetitorComboBox extends JABSComboBox {

    private CompetitorComboModel cmbModel;

    private CompetitorComboBox(CompetitorComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** Creates a box holding every competitor. */
    public static CompetitorComboBox createComboBox() {
        CompetitorComboModel cmbModel = new CompetitorComboModel();
        try {
            // If the call fails, setDataArray is never reached, and the box starts with the
            // model's initial rows.
            cmbModel.setDataArray(ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Competitor.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        return new CompetitorComboBox(cmbModel);
    }


    /** Creates a box holding the competitors of the list given (null: an empty box). */
    public static CompetitorComboBox createComboBox(ArrayList dataArray) {
        CompetitorComboModel cmbModel = new CompetitorComboModel();
        // A given list is passed on as it stands; null becomes a new empty list.
        cmbModel.setDataArray(dataArray == null ? new ArrayList() : dataArray);
        return new CompetitorComboBox(cmbModel);
    }

    /** Rows of the box: code and description. */
    static class CompetitorComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Competitor obj = (Competitor) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Any column other than 0 gives the description.
            return column == 0 ? obj.getCode() : obj.getDescription();
        }
    }
}
