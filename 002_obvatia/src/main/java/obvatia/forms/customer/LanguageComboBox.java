/*
 * Combo box listing Language objects as code and description, built only through createComboBox.
 * That factory either loads all languages from the customer manager or leaves the model for the
 * caller to fill. The inner model supplies two String columns read from the Language at each row.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Language;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the languages: code and description.
 */
public class LanguageComboBox extends JABSComboBox {

    private LanguageComboModel cmbModel;

    /**
     * Private: instances come only from createComboBox, which sets up the model first.
     */
    private LanguageComboBox(LanguageComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /**
     * Without populate the box starts empty and the caller fills it (setModelData). A failed load
     * also leaves it empty, the error having gone to ExceptionHandler.
     */
    public static LanguageComboBox createComboBox(boolean withPopulate) {
        LanguageComboModel cmbModel = new LanguageComboModel();
        if (withPopulate) {
            try {
                ArrayList dataArray = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Language.class);
                cmbModel.setDataArray(dataArray);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        return new LanguageComboBox(cmbModel);
    }

    /** Rows of the box: code and description. */
    static class LanguageComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Language obj = (Language) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Column 0 is the code, and any other column index gives the description. A row with
            // no object shows nothing.
            return column == 0 ? obj.getCode() : obj.getDescription();
        }
    }
}
