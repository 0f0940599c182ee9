/*
 * Lists the wearer functions of one garment customer, chosen through the inherited customer search
 * field, and deletes them through the garment manager. Column setup creates a fixed-price column
 * for model index 14 but leaves it out of the view. populate reloads the customer with its
 * currency, shows or hides that column according to the customer's total-price setting, and then
 * filters rows by customer ID. The customer that populate stores is the one deleteRecord later
 * uses.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.WearerFunction;
import obvatia.forms.CustomerMasterDetailTable;
import obvatia.models.garment.WearerFunctionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Row editing uses the nested WearerFunctionDialog, which builds a JWearerFunction presentation
 * object.
 */
public final class WearerFunctionTable extends CustomerMasterDetailTable {

    
    ABSResourceBundle res = ABSResourceBundle.getBundle("WearerFunction_Res");
    TableColumn tcPrice; 
    TableColumn tcUnimat;
    Customer customer;

    public WearerFunctionTable(Frame parent) {
        super(parent);
        setTitle(res.getString("titleWearer_Functions"));
        // Customer search is limited to the business unit and to garment customers, and inactive
        // customers are not filtered out, so the active-only checkbox is hidden.
        srfCustomer.setFilterForBusinessUnit(true);
        cbOnlyShowActive.setVisible(false);
        srfCustomer.setFilterForActive(false);
        srfCustomer.setFilterForFutureActive(true);
        srfCustomer.setFilterForGarmentCustomers(true);
    }

    /**
     * Requires populate to have stored a customer first, because the customer's ID and its
     * garment-dispenser flag go along with the wearer function ID.
     */
    @Override
    public void deleteRecord(long id) throws Exception {
        ProxyAppServer.getInstance().getGarmentMgr().
            deleteWearerFunctionWithGDTransaction(id, customer.getID(), customer.isUsesGarmentDispenser());
    }

    /**
     * On failure the error is reported and null is returned instead of throwing.
     */
    @Override
    public Collection getCollection(SelectionCriteria conditions) {
        try {
            return ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(conditions, WearerFunction.class);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return null;
        }
    }   //getCollection()

    @Override
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return new WearerFunctionDialog(getAccessLevel(), tableModel);
    }   //createDataEntryDialog()

    @Override
    protected IABSTableModel initTableModel() {
        return new WearerFunctionTableModel();
    }   //initTableModel()

    /**
     * Model index 6 is skipped and the price column is only created here, not added; populate
     * decides whether it appears.
     */
    @Override
    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();

        tcm.addColumn(new TableColumn(0, 70));
        tcm.addColumn(new TableColumn(1, 150));
        tcm.addColumn(new TableColumn(2, 70));
        tcm.addColumn(new TableColumn(3, 90));
        tcm.addColumn(new TableColumn(4, 90));
        tcm.addColumn(new TableColumn(5, 90));
        tcm.addColumn(new TableColumn(7, 90));
        tcPrice = new TableColumn(14, 90);  
        // res can still be null here if this method runs before the field initializer, as it does
        // when a superclass constructor calls it; the fallback load covers that case.
        if (res == null) {
            res = ABSResourceBundle.getBundle("WearerFunction_Res");
        }
        tcPrice.setHeaderValue(res.getString("lblFixedWearerPrice_Text"));

        return tcm;
    }   //initTableColumnModel()
    
    /**
     * Matches on the header text and returns the first column whose header equals it, or null when
     * none does.
     */
    protected TableColumn getTableColumn(String strHeaderColumn) {
        TableColumn tc = null;
        TableColumn[] dataModelColumns = table.getDataModelColumns();
        for ( int i = 0; i < dataModelColumns.length; i++)
        {
            tc = dataModelColumns[i]; 
            String strValue = tc.getHeaderValue().toString();
            if (strValue.equals(strHeaderColumn))
            {
                return tc;
            }
        }
        return null;
    } 
    
    /**
     * Replaces the price column's renderer so amounts show the given number of fraction digits,
     * for example 2 for a currency with two decimals.
     */
    protected void configurePrice(int decimals) {
        AmountCellRenderer renderer = new AmountCellRenderer();
        renderer.setFractionDigits(decimals);
        tcPrice.setCellRenderer(renderer);
    }   
    
    /**
     * A null customer or an ID of zero or less empties the table.
     */
    protected void populate(Customer customer, boolean onlyShowActive) {
        boolean showUnimat = false;
        if (customer != null && customer.getID() > 0){
            long customerID = customer.getID();
            try {
                // Reloads full customer data by ID so that the currency and total-price flag are
                // current. On any failure the error is reported and the steps below run with
                // whichever customer object was last assigned.
                customer = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(customerID);
                Currency currency = (Currency) ProxyAppServer.getInstance().getCustomerMgr().
                        genericLoad(customer.getCurrency().getID(), Currency.class);
                customer.setCurrency(currency);
                CustomerGarmentDispenser cgd = (CustomerGarmentDispenser)ProxyAppServer.getInstance().getGarmentMgr().
                        getCustomerGarmentDispenserNoErrorMessage(customer.getID());
                showUnimat = (cgd != null) && ((cgd.getInterfaceI() == 3) || (cgd.getInterfaceI() == 4));
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            this.customer = customer;
            if (res == null) {
                res = ABSResourceBundle.getBundle("WearerFunction_Res");
            }
            // The price column is looked up by its header first, so repeated calls reuse the
            // column already in the view instead of adding a second one.
            int priceIdx = 14;
            TableColumnModel tcm = table.getColumnModel();
            tcPrice = getTableColumn(res.getString("lblFixedWearerPrice_Text"));
            if (tcPrice == null)
            {
                tcPrice = new TableColumn(14, 90);
                tcPrice.setHeaderValue(res.getString("lblFixedWearerPrice_Text"));
            }
            if ( customer.isAllowWearerTotalPrice() ) {
                configurePrice(customer.getCurrency().getDecimals());
                tcPrice.setModelIndex(priceIdx);
                // A result of -1 means no view column maps model index 14, so the column is added
                // only when it is missing.
                if (table.convertColumnIndexToView(priceIdx) == -1)
                    tcm.addColumn(tcPrice);
            }
            if (!customer.isAllowWearerTotalPrice()) {
                // Removal is by current view position; afterwards the model index is set to -1 so
                // the column no longer points at model data.
                if ( table.convertColumnIndexToView(priceIdx) != -1 )
                    tcm.removeColumn(tcm.getColumn(table.convertColumnIndexToView(priceIdx)));
                tcPrice.setModelIndex(-1);
            }
            
            SelectionCriteria sc = new SelectionCriteria();
            // Uses the customer ID read before the reload.
            sc.addCondition("customer_id", 1, customerID, 9);
            populate(sc);
        } else {
            tableModel.removeAllRows();
        }
    }
    
    private class WearerFunctionDialog extends JDataEntryDialog {

        public WearerFunctionDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel);
            setTitleForm(res.getString("titleWearer_Function"));
        }   //WearerFunctionDialog()

        @Override
        protected JABSPresentationObject createPresentationObject() {
            return new JWearerFunction();
        }   //createPresentationObject()



    }   //WearerFunctionDialog

}   //WearerFunctionTable
