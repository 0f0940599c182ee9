/*
 * Grid of a customer's product conversions, loaded for the customer set as parent of the
 * master-detail table. getCollection asks the customer manager for the rows and attaches the
 * parent customer to each. deleteRecord asks the garment manager to delete; when the server
 * refuses, it shows the reason and sets a flag that actionsAfterDelete reads to reload the grid.
 * The nested dialog hands the parent customer to the form before each record opens.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductConversion;
import obvatia.exceptions.DeleteProductConversionException;
import obvatia.forms.CustomerMasterDetailTable;
import obvatia.models.customer.ProductConversionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;

/**
 * The product conversions of the customer chosen in the header (customer selection 0): start date,
 * customer, product converted from and to, product category. A conversion is added, changed and
 * shown in JCustomerProductConversion, which gets the customer from here; one whose phased-in
 * products are in circulation cannot be changed or deleted.
 */
public class CustomerProductConversionTable extends CustomerMasterDetailTable {

    /**
     * Transient, so it is left out when the table is serialized.
     */
    private transient ABSResourceBundle resPC = ABSResourceBundle.getBundle("CustomerProductConversion_Res");

    /** the last deleteRecord was refused by the server */
    private boolean deleteRefused;

    public CustomerProductConversionTable(Frame frame) {
        super(frame, BTN_ADD | BTN_MODIFY | BTN_DELETE | BTN_SELECTION_CRITERIA | BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
        // The server call itself is made in deleteRecord below.
        setDelFromDatabase(true);
        setTitle(resPC.getString("lblConvert"));
        // The flag would have no effect, because populate(Customer, boolean) ignores it, so the
        // check box is hidden.
        cbOnlyShowActive.setVisible(false);
    }

    protected void populate(Customer customer, boolean onlyShowActive) {
        // Both arguments are dropped; the plain populate reloads through getCollection, which
        // reads the customer from getParentObject.
        populate();
    }

    /** The conversions of the header's customer; none while no customer is chosen. */
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        Customer customer = (Customer) getParentObject();
        if (customer == null) {
            return new ArrayList();
        }
        // A conditions object that is passed in is changed in place; the delete-previous calls
        // keep repeated refreshes with the same criteria from piling up customer filters.
        SelectionCriteria sc = conditions == null ? new SelectionCriteria() : conditions;
        sc.addConditionWithDeletePrevious("CUSTOMERLINK", 1, Long.valueOf(customer.getID()), 9);
        sc.addConditionWithDeletePrevious("CUSTOMERSELECTION", 1, Integer.valueOf(0), 9);
        Collection conversions = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, ProductConversion.class);
        // the query loads the customer's ID only: the rows are the header's customer's
        for (Object pc : conversions == null ? new ArrayList() : conversions) {
            ((ProductConversion) pc).setCustomer(customer);
        }
        return conversions;
    }

    /**
     * A conversion whose phased-in products are in circulation is refused, with the reason; type 2
     * tells that the conversion is removed with its phase-in data undone.
     */
    public void deleteRecord(long id) throws Exception {
        try {
            ProxyAppServer.getInstance().getGarmentMgr().deleteProductConversion(id);
        } catch (DeleteProductConversionException dpce) {
            // Type 2 is treated as success: no message and no reload, so the row stays out of the
            // grid.
            if (dpce.getType() == 2) {
                return;
            }
            // the code's own message tells the user; the grid shows the conversion again (actionsAfterDelete)
            handleDeleteProductConversionException(new ProductConversion(id), dpce, this, "");
            deleteRefused = true;
        }
    }

    /** A conversion the server refused to delete comes back into the grid. */
    protected void actionsAfterDelete() {
        // The flag is cleared before reloading, so a later successful delete does not cause
        // another reload; the reload keeps the user's current selection criteria.
        if (deleteRefused) {
            deleteRefused = false;
            populate(getCurrentSelectionCriteria());
        }
    }

    protected IABSTableModel initTableModel() {
        return new ProductConversionTableModel();
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return new ProductConversionDialog(getAccessLevel(), tableModel);
    }

    /**
     * Tells the user that the conversion cannot be changed because its phased-in products are in
     * circulation (with the additional message given); the change may not go on.
     *
     * @return whether saving may continue
     */
    public static boolean handleDeleteProductConversionException(ProductConversion pc, DeleteProductConversionException dpce,
            Component parent, String additionalMessage) {
        // Static and loads its own bundle, so it needs no table instance and other screens can
        // call it.
        ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerProductConversion_Res");
        StringBuilder message = new StringBuilder(res.getString("msgPhasedInProductsInCirc1"));
        message.append("\n").append(res.getString("msgPhasedInProductsInCirc11"));
        if (additionalMessage != null && additionalMessage.length() > 0) {
            message.append("\n").append(additionalMessage);
        }
        JOptionPane.showMessageDialog(parent, message.toString(), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
        // Always false, so a caller that checks the result never goes on with its save after this
        // message.
        return false;
    }

    /** The dialog of one product conversion. */
    class ProductConversionDialog extends JDataEntryDialog {

        ProductConversionDialog(int accessLevel, IABSTableModel model) throws Exception {
            super(accessLevel, model, true);
            setSize(900, 650);
            setTitleForm(resPC.getString("lblConvert"));
        }

        protected JABSPresentationObject createPresentationObject() {
            JCustomerProductConversion presentation = new JCustomerProductConversion();
            presentation.setParentDataEntryForm(this);
            return presentation;
        }

        /** The conversion belongs to the table's customer, chosen as a customer (selection 0). */
        public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
            ((JCustomerProductConversion) getPresentationObject()).setCustomerSelection((Customer) getParentObject(), 0);
            return super.actionOpen(recordMode, tablePanel);
        }
    }
}
