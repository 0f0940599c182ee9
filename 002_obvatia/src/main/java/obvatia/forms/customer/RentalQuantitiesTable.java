/*
 * Lists, read only, the rental quantities of one consumption point. setDistributionPoint stores
 * the point; when the grid is populated, getCollection fetches the point's product lines from the
 * contract manager, and RentalQuantitiesTableModel shows each line as product, size, finishing
 * method and quantity. No data-entry dialog is made for a row.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The rental quantities of the products of a consumption point: product, size, finishing method and
 * the quantity rented there. They are maintained with the product list of the customer; here they
 * are listed.
 */
public class RentalQuantitiesTable extends JABSTablePanel {

    private transient ABSResourceBundle resRQ = ABSResourceBundle.getBundle("StandardDelivery_Res");

    private DistributionPoint distributionPoint;

    public RentalQuantitiesTable() {
        // Only show-columns, print and refresh buttons, so there is no add, modify or delete here.
        super(false, BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
        setDelFromDatabase(false);
        setTitle(resRQ.getString("Rental_Quantities1"));
    }

    /** The consumption point whose rental quantities are shown (populate reads them). */
    public void setDistributionPoint(DistributionPoint distributionPoint) {
        // Only stores the point; the grid changes when it is populated again.
        this.distributionPoint = distributionPoint;
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // A missing point or an unsaved one with ID 0 or below gives an empty grid without a
        // server call.
        if (distributionPoint == null || distributionPoint.getID() <= 0) {
            return new ArrayList();
        }
        // with the codes of product, size and finishing method and the rental quantity of today
        return ProxyAppServer.getInstance().getContractMgr().getPLPDCollectionForInventoryTab(null, distributionPoint.getID());
    }

    protected IABSTableModel initTableModel() {
        return new RentalQuantitiesTableModel();
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // No dialog is made for a row; the panel only lists.
        return null;
    }

    class RentalQuantitiesTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resRQ = ABSResourceBundle.getBundle("StandardDelivery_Res");

        private final String[] keys = {"colProduct", "colSize", "colPDFinishingMethod", "colRentalQuantity"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return resRQ.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            // Column 3, the rental quantity, is the only number; this matches the Integer that
            // getValueAt returns for it.
            return column == 3 ? Integer.class : String.class;
        }

        public Object getValueAt(int row, int column) {
            ProductListPerDistributionPoint plpdp = (ProductListPerDistributionPoint) getObjectAt(row);
            if (plpdp == null) {
                return null;
            }
            switch (column) {
            case 0:
                return plpdp.getProduct() == null ? null : plpdp.getProduct().getCode();
            case 1:
                return plpdp.getSizeDefinition() == null ? null : plpdp.getSizeDefinition().getCode();
            case 2:
                return plpdp.getFinishingMethod() == null ? null : plpdp.getFinishingMethod().getCode();
            default:
                // The default branch serves column 3, boxing the int quantity.
                return Integer.valueOf(plpdp.getRentalQuantity());
            }
        }
    }
}
