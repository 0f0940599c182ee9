/*
 * Combo box of delivery schemes, showing each scheme's code and description. It is filled either
 * by the caller or by refresh, which asks the delivery manager for the schemes of one product,
 * size and finishing method at a distribution point.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the delivery schemes: code and description. The refresh loads the schemes a product of a distribution point is delivered by.
 */
public class DeliverySchemeComboBox extends JABSComboBox {

    private DeliverySchemeComboModel cmbModel;

    private DeliverySchemeComboBox(DeliverySchemeComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static DeliverySchemeComboBox createEmptyComboBox() {
        return new DeliverySchemeComboBox(new DeliverySchemeComboModel());
    }

    /** The delivery schemes of the product, size and finishing method at the distribution point. */
    public void refresh(long distributionPointID, long productID, long sizeID, long finishingMethodID) {
        try {
            // All four ids go to the server as given, and the result replaces the box's rows
            // rather than adding to them.
            cmbModel.setDataArray(ProxyAppServer.getInstance().getDeliveryMgr().getDeliverySchemesThroughPLPDP(
                    distributionPointID, productID, sizeID, finishingMethodID));
        } catch (Exception ex) {
            // On failure the error is reported and the box is emptied, so no schemes from an
            // earlier product remain.
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class DeliverySchemeComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            DeliveryScheme obj = (DeliveryScheme) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Column 0 is the code and column 1 the description; any other column gives null.
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                return obj.getDescription();
            default:
                return null;
            }
        }
    }
}
