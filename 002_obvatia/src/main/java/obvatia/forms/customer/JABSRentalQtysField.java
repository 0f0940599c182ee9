/*
 * Text field with a button that holds the rental quantity of one customer product line. For type 1
 * the number is the sum that RentalQtysTableModel computes over the distribution point lines in a
 * single RentalQtysTable, shown in a modal dialog opened by openDialog; closing that dialog
 * recomputes the sum. For type 2 the caller sets the number directly. Modify in the table opens a
 * second modal dialog with the adjustments of one distribution point line. Those adjustments set
 * that line's rental quantity, and the sum is then refreshed. setParentPO and actionDestroy close
 * the dialog, so a dialog never shows the table of a replaced line.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.models.customer.RentalQtysTableModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The rental quantity of a product list line: the sum of the quantities of its distribution
 * point lines (type 1, the circulating inventory per billing method) or its on-site inventory
 * (type 2). The button opens the quantities per distribution point (RentalQtysTable); when that
 * closes the field shows their sum again. Modify on a distribution point line opens its rental
 * quantity adjustments (RentalQuantityAdjustmentTable).
 */
public class JABSRentalQtysField extends JABSExternalField {

    /** 1: circulating inventory, 2: on-site inventory. */
    private int type;
    /** An empty line until the screen hands its line on: the screen's listeners write to it while its fields are first filled. */
    private ProductListPerCustomer parentPO = new ProductListPerCustomer();
    /**
     * Supplies the customer ID to the adjustments table; 0 is passed when it is null.
     */
    private Customer customer;
    /**
     * Title of both the quantities dialog and the adjustments dialog.
     */
    private String parentTitle = "";
    private int rentalQuantity;

    /**
     * Built on the first openDialog and kept until closeDialog.
     */
    private JDialog dialog;
    private RentalQtysTable rentalQtysTable;

    public JABSRentalQtysField(int type) {
        super();
        this.type = type;
        // The one table instance lives as long as the field and is moved into each new dialog.
        rentalQtysTable = new RentalQtysTable();
        editor.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
    }

    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
    }

    /** The product list line (of the customer) whose quantities the field shows. */
    public void setParentPO(ProductListPerCustomer parentPO, Customer customer) {
        // The open dialog is closed before the line changes, so it never lists the rows of the
        // previous line.
        closeDialog();
        this.parentPO = parentPO;
        this.customer = customer;
        rentalQtysTable.setParentObject(parentPO);
    }

    public ProductListPerCustomer getParentPO() {
        return parentPO;
    }

    /** The table of the quantities per distribution point (it exists before the dialog is shown). */
    public RentalQtysTable getRentalQtysTable() {
        return rentalQtysTable;
    }

    public int getRentalQuantity() {
        return rentalQuantity;
    }

    public void setRentalQuantity(int rentalQuantity) {
        this.rentalQuantity = rentalQuantity;
        setText(String.valueOf(rentalQuantity));
    }

    public void setOnSiteInventoryQuantity(int onSiteInventory) {
        setRentalQuantity(onSiteInventory);
    }

    /** Shows the sum of the quantities per distribution point. */
    public void refresh() {
        if (type == 1) {
            // Type 2 keeps the number given to setOnSiteInventoryQuantity, because nothing is
            // summed for it.
            setRentalQuantity(((RentalQtysTableModel) rentalQtysTable.getTableModel()).getSumRentalQty());
        }
    }

    /** Shows the distribution point lines given and the sum of their quantities. */
    public void refresh(ArrayList productListsPerDistributionPoint) {
        // A null list is replaced by an empty one, so the model never holds null.
        rentalQtysTable.getTableModel().setDataArray(productListsPerDistributionPoint == null ? new ArrayList()
                : productListsPerDistributionPoint);
        refresh();
    }

    public void openDialog() {
        // Nothing opens when setParentPO was given a null line.
        if (parentPO == null) {
            return;
        }
        // The dialog is reused across calls until closeDialog disposes it.
        if (dialog == null) {
            dialog = new JDialog(getParentFrame(), parentTitle, true);
            dialog.getContentPane().setLayout(new BorderLayout());
            dialog.getContentPane().add(rentalQtysTable, BorderLayout.CENTER);
            dialog.setSize(600, 300);
            dialog.setLocationRelativeTo(getParentFrame());
            // Only closing by the window control triggers the sum. Hiding through closeDialog does
            // not, so callers that close it that way call refresh themselves.
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    refresh();
                }
            });
        }
        // Access level 0 when the field is enabled and 1 otherwise, the same values
        // openAdjustments uses for modify and inquiry.
        rentalQtysTable.setAccessLevel(isEnabled() ? 0 : 1);
        // The dialog is modal, so this call returns only after it has been closed.
        dialog.setVisible(true);
    }

    public void closeDialog() {
        if (dialog != null) {
            dialog.setVisible(false);
            // The shared table is detached before disposal so the next dialog can add it again.
            dialog.getContentPane().remove(rentalQtysTable);
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * The dialog goes first, so the table is no longer shown when it is destroyed, and the base
     * class is cleaned up last.
     */
    public void actionDestroy() {
        closeDialog();
        rentalQtysTable.actionDestroy();
        super.actionDestroy();
    }

    /**
     * The rental quantity adjustments of the distribution point line, in a window of their own over
     * the quantities; those of a line not saved yet stay with the line and are saved with it. The
     * line then shows the rental quantity they add up to.
     */
    private void openAdjustments(ProductListPerDistributionPoint plpdp, boolean modify) {
        // The table gets the nearest enclosing presentation object, found by walking up the
        // component tree; it is null when there is none.
        RentalQuantityAdjustmentTable rqaTable = new RentalQuantityAdjustmentTable(
                (JABSPresentationObject) SwingUtilities.getAncestorOfClass(JABSPresentationObject.class, this));
        rqaTable.setParentObject(plpdp);
        rqaTable.setCustomerID(customer == null ? 0 : customer.getID());
        // A line without a product passes product ID 0.
        rqaTable.setProductID(parentPO.getProduct() == null ? 0 : parentPO.getProduct().getID());
        rqaTable.setAccessLevel(modify ? 0 : 1);
        // A saved line (ID above 0) loads its adjustments from the server. An unsaved one shows a
        // copy of its own list, so edits reach the line only after the dialog closes.
        if (plpdp.getID() > 0) {
            rqaTable.populate();
        } else {
            rqaTable.populateRows(plpdp.getAllRentalQuantitiesAdjustment() == null ? new ArrayList()
                    : new ArrayList(plpdp.getAllRentalQuantitiesAdjustment()));
        }
        // Owned by the quantities dialog and modal, so the steps below wait until the user closes
        // it.
        JDialog rqaDialog = new JDialog(dialog, parentTitle, true);
        rqaDialog.getContentPane().add(rqaTable, BorderLayout.CENTER);
        rqaDialog.setSize(700, 350);
        rqaDialog.setLocationRelativeTo(dialog);
        rqaDialog.setVisible(true);
        // Only unsaved lines get the edited rows back; saved lines were handled by the table
        // itself.
        if (plpdp.getID() <= 0) {
            plpdp.setAllRentalQuantitiesAdjustment(new ArrayList(rqaTable.getTableModel().getDataArray()));
        }
        // The TYPE_QTY_RENTAL amount becomes the line's rental quantity. The cast to int drops any
        // fraction, so 4.7 gives 4.
        plpdp.setRentalQuantity((int) rqaTable.getRentalAmount(RentalQuantityAdjustmentTable.TYPE_QTY_RENTAL));
        rqaDialog.dispose();
        rqaTable.actionDestroy();
        ((RentalQtysTableModel) rentalQtysTable.getTableModel()).fireTableDataChanged();
        // After the row change is announced, the field's own number is summed again.
        refresh();
    }

    /** The quantities per distribution point of the line, edited in the table. */
    public class RentalQtysTable extends JABSTablePanel {

        RentalQtysTable() {
            // The table offers only the modify button.
            super(false, BTN_MODIFY);
        }

        /** Modify (or inquiry) opens the rental quantity adjustments of the selected line. */
        protected void openDialog(int mode) throws Exception {
            ProductListPerDistributionPoint plpdp = (ProductListPerDistributionPoint) getSelectedObject();
            if (plpdp != null) {
                // Mode 2 opens the adjustments for change and any other mode for inquiry only;
                // nothing happens without a selected row.
                openAdjustments(plpdp, mode == 2);
            }
        }

        protected IABSTableModel initTableModel() {
            return new RentalQtysTableModel();
        }

        /** The quantities are edited in the table itself. */
        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            // No entry dialog is returned, so no separate entry form opens for a row.
            return null;
        }
    }
}
