/*
 * Keeps three combo boxes in step. setCustomer fills the product box with the customer's products.
 * Choosing a product, by the user through myActionListener or through setProduct, reloads the size
 * and finishing method boxes through refreshCombos. The listener also records the IDs picked in
 * the size and finishing method boxes, and refreshCombos tries to pick those IDs again after every
 * reload, so a choice can carry over from one product to the next. The screen must attach
 * getMyActionListener to all three boxes; events from any other source are ignored.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Ties the product, size and finishing method combo boxes of a screen to the product list of a
 * customer: the product box holds the customer's products, and choosing a product loads its
 * sizes and finishing methods (from the customer's contract, or all those of the product). The
 * size and finishing method chosen last are remembered, so they can be chosen again after a
 * reload.
 */
public class CustomerProductContractView {

    private ProductComboBox cmbProduct;
    private SizeDefinitionComboBox cmbSize;
    private FinishingMethodComboBox cmbFinishingMethod;

    private Customer customer;
    private ArrayList allowedTypesOfMerchandise;
    private boolean onlyActive;
    /** The sizes and finishing methods come from the customer's contract only. */
    private boolean onlyFromContract;
    /**
     * Only compared with 1, in setProduct; it stays 0 until setMode is called, so the setProduct
     * call in the constructor always inserts the product.
     */
    private int mode;

    /**
     * -1 while nothing is chosen; set only by the listener, and passed to setSelectedItemByID
     * after each reload.
     */
    private long lastSizeDefinitionID = -1;
    private long lastFinishingMethodID = -1;

    private final ActionListener myActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The source is compared by identity, so an event from any other component falls
            // through every branch.
            if (e.getSource() == cmbProduct) {
                Product product = (Product) cmbProduct.getSelectedItem();
                // With no product chosen there is no ID to load, so the dependent boxes are
                // emptied rather than refreshed.
                if (product == null) {
                    cmbSize.removeAllItems();
                    cmbFinishingMethod.removeAllItems();
                } else {
                    refreshCombos(product.getID());
                }
            } else if (e.getSource() == cmbSize) {
                SizeDefinition size = (SizeDefinition) cmbSize.getSelectedItem();
                // A cleared size box records -1 rather than keeping the previous ID.
                lastSizeDefinitionID = size == null ? -1 : size.getID();
            } else if (e.getSource() == cmbFinishingMethod) {
                FinishingMethod fm = (FinishingMethod) cmbFinishingMethod.getSelectedItem();
                lastFinishingMethodID = fm == null ? -1 : fm.getID();
            }
        }
    };

    /**
     * @param customer the customer, or null to set it later (setCustomer)
     * @param allowedTypesOfMerchandise the merchandise types of the products offered (null: all)
     * @param product the product chosen first, or null
     * @param onlyActive only the active lines of the customer's product list
     * @param onlyFromContract sizes and finishing methods from the customer's contract only
     */
    public CustomerProductContractView(Customer customer, ProductComboBox cmbProduct, SizeDefinitionComboBox cmbSize,
            FinishingMethodComboBox cmbFinishingMethod, ArrayList allowedTypesOfMerchandise, Product product,
            boolean onlyActive, boolean onlyFromContract) {
        // The boxes and onlyFromContract are set first because setCustomer fills cmbProduct, and
        // setProduct calls refreshCombos, which reads onlyFromContract.
        this.cmbProduct = cmbProduct;
        this.cmbSize = cmbSize;
        this.cmbFinishingMethod = cmbFinishingMethod;
        this.onlyFromContract = onlyFromContract;
        if (customer != null) {
            setCustomer(customer, allowedTypesOfMerchandise, onlyActive);
        } else {
            this.allowedTypesOfMerchandise = allowedTypesOfMerchandise;
            this.onlyActive = onlyActive;
        }
        if (product != null) {
            setProduct(product);
        }
    }

    /** The listener the screen attaches to the three combo boxes. */
    public ActionListener getMyActionListener() {
        return myActionListener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Loads the products of the customer's product list in the current business unit. */
    public void setCustomer(Customer customer, ArrayList allowedTypesOfMerchandise, boolean onlyActive) {
        this.customer = customer;
        this.allowedTypesOfMerchandise = allowedTypesOfMerchandise;
        this.onlyActive = onlyActive;
        // Stays empty when the customer is null or the query fails (the error goes to
        // ExceptionHandler), so the product box is cleared rather than left with the previous
        // customer's products.
        ArrayList products = new ArrayList();
        if (customer != null) {
            try {
                products = ProxyAppServer.getInstance().getProductMgr().getAllProductsPerCustomer(customer.getID(),
                        ABSSettings.getCurrentBusinessUnit().getID(), Boolean.valueOf(onlyActive), allowedTypesOfMerchandise, true);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        setProducts(products);
    }

    /** Loads the products of the customer's product list, for the processing business units given. */
    public void setCustomer(Customer customer, ArrayList allowedTypesOfMerchandise, boolean onlyActive, boolean calledFromORS,
            long processingBuID, long internalBuID) {
        this.customer = customer;
        this.allowedTypesOfMerchandise = allowedTypesOfMerchandise;
        this.onlyActive = onlyActive;
        ArrayList products = new ArrayList();
        if (customer != null) {
            try {
                products = ProxyAppServer.getInstance().getProductMgr().getAllProductsPerCustomer(customer.getID(),
                        ABSSettings.getCurrentBusinessUnit().getID(), Boolean.valueOf(onlyActive), allowedTypesOfMerchandise, true,
                        calledFromORS, processingBuID, internalBuID);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        setProducts(products);
    }

    /**
     * A null list becomes an empty one, so the model always gets a list; the cast relies on the
     * product box's model implementing IABSTableModel.
     */
    private void setProducts(ArrayList products) {
        ((IABSTableModel) cmbProduct.getModel()).setDataArray(products == null ? new ArrayList() : products);
    }

    /**
     * Chooses the product and loads its sizes and finishing methods; outside add mode (1) a product
     * no longer in the list (an inactive line) is added to it.
     */
    public void setProduct(Product product) {
        if (product == null) {
            cmbProduct.setSelectedItem(null);
            cmbSize.removeAllItems();
            cmbFinishingMethod.removeAllItems();
            return;
        }
        // insertItem runs before setSelectedItem so that the product is in the list when it is
        // chosen.
        if (mode != 1) {
            cmbProduct.insertItem(product);
        }
        cmbProduct.setSelectedItem(product);
        refreshCombos(product.getID());
    }

    /** Loads the sizes and finishing methods of the product and chooses the last ones again. */
    public void refreshCombos(long productID) {
        // The contract path needs a customer; with none set, onlyFromContract is ignored and all
        // sizes and finishing methods of the product load.
        if (customer != null && onlyFromContract) {
            cmbSize.refresh(customer.getID(), productID);
            cmbFinishingMethod.refresh(customer.getID(), productID, true);
        } else {
            cmbSize.refresh(productID);
            cmbFinishingMethod.refresh(productID);
        }
        // Runs after the refresh because refresh replaces the items; the last IDs are applied
        // again even when they were picked for another product.
        cmbSize.setSelectedItemByID(lastSizeDefinitionID);
        cmbFinishingMethod.setSelectedItemByID(lastFinishingMethodID);
    }

    public long getLastSizeDefinitionID() {
        return lastSizeDefinitionID;
    }

    public long getLastFinishingMethodID() {
        return lastFinishingMethodID;
    }
}
