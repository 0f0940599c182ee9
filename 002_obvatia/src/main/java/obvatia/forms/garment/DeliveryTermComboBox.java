/*
 * A combo box of delivery terms. createEmptyComboBox builds it empty, and refreshCurency fills it
 * for one currency by asking the delivery manager for DeliveryTerm records with that currency id.
 * When the box was made with onlyActive, an ACTIVE flag of Y is also required. The nested model
 * shows each term as its code and its description in the current language.
 */
package obvatia.forms.garment;

import obvatia.bl.delivery.DeliveryTerm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the delivery terms of a currency: code and description.
 */
public class DeliveryTermComboBox extends JABSComboBox {

    private DeliveryTermComboModel cmbModel;

    /**
     * The constructor is private, so every box comes from createEmptyComboBox and has onlyActive
     * set before any refresh.
     */
    private DeliveryTermComboBox(DeliveryTermComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** Whether refreshCurency loads only the active delivery terms. */
    private boolean onlyActive;

    /** A box without rows; refreshCurency fills it. @param onlyActive only active terms are loaded */
    public static DeliveryTermComboBox createEmptyComboBox(boolean onlyActive) {
        DeliveryTermComboBox cmb = new DeliveryTermComboBox(new DeliveryTermComboModel());
        cmb.onlyActive = onlyActive;
        return cmb;
    }

    /** The delivery terms in the currency. A failed load clears the rows. */
    public void refreshCurency(long currencyID) {
        SelectionCriteria sc = new SelectionCriteria();
        // Each call queries the server again; nothing is cached per currency.
        sc.addCondition("CURRENCY_ID", 1, Long.valueOf(currencyID), 9);
        if (onlyActive) {
            sc.addCondition("ACTIVE", 1, "Y", 9);
        }
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, DeliveryTerm.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // On failure the rows are emptied, so terms of a previously chosen currency do not
            // stay selectable.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box (code and description, as the sales order screen reads them for its default term). */
    static class DeliveryTermComboModel extends ABSCodeDescriptionTableModel {

        /**
         * Column 0 is the code and column 1 is the description.
         */
        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            DeliveryTerm obj = (DeliveryTerm) getObjectAt(row);
            // A missing row object gives null in every column.
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                // the description in the user's language (a work order's term carries only that one)
                return obj.getDescription(ABSSettings.getCurrentLanguage()) == null ? null : obj.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
            default:
                return null;
            }
        }
    }
}
