/*
 * Fills a combo box with the lines of one contract purchase order, showing line number, quantity
 * and price. The static factory builds the box empty, and the private constructor keeps the model
 * in cmbModel so that refresh can replace its rows later. Both refresh overloads end in the
 * four-argument one. That method loads the purchase order by id from the contract manager and
 * hands the order's line list to the model, so the rows depend only on the purchase order id.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the lines of a purchase order of a contract: line number, quantity and price. It
 * starts empty; refresh loads the lines of a purchase order.
 */
public class ContractPurchaseOrderLineComboBox extends JABSComboBox {

    /**
     * The same model the superclass displays; refresh swaps its data array.
     */
    private ContractPurchaseOrderLineComboModel cmbModel;

    private ContractPurchaseOrderLineComboBox(ContractPurchaseOrderLineComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    public static ContractPurchaseOrderLineComboBox createEmptyComboBox() {
        return new ContractPurchaseOrderLineComboBox(new ContractPurchaseOrderLineComboModel());
    }

    /** The lines of the purchase order, for any finishing method. */
    public void refresh(long contractPurchaseOrderID, long productID, long sizeDefinitionID) {
        refresh(contractPurchaseOrderID, productID, sizeDefinitionID, -1L);
    }

    /**
     * The lines of the purchase order. A line holds no product of its own, so the lines of the
     * purchase order are offered for the product, size and finishing method of the caller.
     */
    public void refresh(long contractPurchaseOrderID, long productID, long sizeDefinitionID, long finishingMethodID) {
        // An id of zero or less means no purchase order is chosen, so the box is emptied without a
        // server call.
        if (contractPurchaseOrderID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        try {
            ContractPurchaseOrder cpo = (ContractPurchaseOrder) ProxyAppServer.getInstance().getContractMgr()
                    .getContractPurchaseOrder(contractPurchaseOrderID);
            // A missing purchase order, or one without a line list, yields an empty list, so the
            // model never receives null.
            ArrayList lines = cpo == null ? null : cpo.getContractPurchaseOrderLines();
            cmbModel.setDataArray(lines == null ? new ArrayList() : lines);
        } catch (Exception ex) {
            // On failure the old rows are removed so the box does not keep showing lines of a
            // previously loaded order. The error then goes to ExceptionHandler.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Rows of the box: line number, quantity and price of a purchase order line. */
    static class ContractPurchaseOrderLineComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 3;
        }

        public Class getColumnClass(int column) {
            // Column 2 (price) is Double, and columns 0 and 1 (line number, quantity) are Integer,
            // matching what getValueAt returns.
            return column == 2 ? Double.class : Integer.class;
        }

        public Object getValueAt(int row, int column) {
            ContractPurchaseOrderLine line = (ContractPurchaseOrderLine) getObjectAt(row);
            // A null row object yields an empty cell instead of a NullPointerException.
            if (line == null) {
                return null;
            }
            switch (column) {
            case 0:
                return Integer.valueOf(line.getLineNumber());
            case 1:
                return Integer.valueOf(line.getQuantity());
            // Every column other than 0 and 1 returns the price, so column 2 is reached through
            // default.
            default:
                return Double.valueOf(line.getPrice());
            }
        }
    }
}
