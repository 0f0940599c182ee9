package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerBudgetInvLineType;
import obvatia.models.customer.InvoiceLineTypeBudgetChildTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table for Sales Budget Line Type definition form
 */
public class InvoiceLineTypeBudgetChildTable extends JABSTablePanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerBudgetDefinition_Res");
    protected DataEntryFormIC dataEntryDialogSC = null;
    // Label and text to display in table for print/pdf export
    protected String firstLabelText = "";

    protected AvailableInvoiceLineTypes jABSAvailableOptions = null;

    /**
     * Construct
     */
    public InvoiceLineTypeBudgetChildTable(JABSPresentationObject parentDataEntryForm) {
        super(false, 101);
        setTitle(res.getString("tabInvoiceLineTypes"));
        setDisplayCounterInStatusBar(false);
        //Set access control before authorize.
        setAccessLevel(parentDataEntryForm.getAccessLevel()); // Preia accesul de la parent

        // Deleted rows are removed in the database, so tableChanged does not raise the change flag
        // for deletions.
        setDelFromDatabase(true);

        setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
        setDisplayCounterInStatusBar(false);
    }

    /**
     * Demonstrates how to customize a dialog for adding/editing records
     * @return A Dialog box for editing/adding records.
     * */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        jABSAvailableOptions = new AvailableInvoiceLineTypes(getAccessLevel(), this, true);
        return jABSAvailableOptions;
    }

    /**
     * Before showing the dialog, checks that budget def start and end dates
     * have been set
     */
    public void dialogOpened() {
        // Make sure Budget start and end dates have been set
        if (getParentPresentationObject() != null && (getParentPresentationObject() instanceof JCustomerBudgetDefinition)) {
            // If the budget definition has no valid start and end dates, the dialog does not open,
            // because the available line types are filtered by that date range.
            if (!((JCustomerBudgetDefinition) getParentPresentationObject()).checkStartAndEndDate()) {
                return;
            }
        }
        if (getParentObject() != null && jABSAvailableOptions != null &&
                getParentObject() instanceof CustomerBudgetDefinition) {
            // The dates are copied into the dialog before it opens, since
            // getInitialCollectionAvailable reads them when it loads the available list.
            jABSAvailableOptions.setCustomerBudgetStartDate(((CustomerBudgetDefinition)getParentObject()).getStartDate());
            jABSAvailableOptions.setCustomerBudgetEndDate(((CustomerBudgetDefinition)getParentObject()).getEndDate());
        }
        super.dialogOpened();
    }


    public void saveAllLines() {
        CustomerBudgetDefinition po = (CustomerBudgetDefinition) getParentObject();
        // The parent is given the grid's current rows before the server call, so the server saves
        // what the grid shows. The grid is then reloaded from the server so that new rows get
        // their stored IDs.
        po.setAllCustomerBudgetLineTypes(tableModel.getDataArray());
        try {
            // A failed save is reported, but the reload still runs and shows what the server
            // actually holds.
            ProxyAppServer.getInstance().getCustomerMgr().createInvoiceLinesTypesForCustomerBudget(po.getID(), po.getAllCustomerBudgetLineTypes());
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "");
        }
        try {
            populate(ProxyAppServer.getInstance().getCustomerMgr().getInvoiceLinesTypesForCustomerBudget(po.getID()));
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "");
        }
    }

    /**
     * Delete a selected record and stay on the grid
     * @throws Exception
     */
    public void deleteRecord(long id) throws Exception {
        CustomerBudgetDefinition po = (CustomerBudgetDefinition) getParentObject();
        // The parent is kept in sync with the grid before the row is deleted on the server.
        po.setAllCustomerBudgetLineTypes(tableModel.getDataArray());
        try {
            ProxyAppServer.getInstance().getCustomerMgr().deleteInvoiceLinesTypesForCustomerBudget(id);
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "");
        }
    }

    /**
     * Init Table Model - Instantiate a table model.
     * @return A table model ABSPOChildTableModel.class
     */
    protected IABSTableModel initTableModel() {
        return new InvoiceLineTypeBudgetChildTableModel();
    }

    /**
     * Init Column Model - Instantiate a column model/ info per column
     * @return ColumnModel
     */
    protected TableColumnModel initTableColumnModel() {
        int i = 0;
        TableColumnModel tcm = new DefaultTableColumnModel();
        TableColumn tc = null;
        tc = new TableColumn(i, 75);
        tcm.addColumn(tc);
        i++;
        tc = new TableColumn(i, 350);
        tcm.addColumn(tc);

        return tcm;
    }

    /**
     * Get Column Model with a given name
     * @param strHeaderColumn String:  Header from given table
     * @return TableColumn:Found table by header name
     */
    protected TableColumn getTableColumn(String strHeaderColumn) {
        TableColumn tc = null;
        TableColumn[] dataModelColumns = table.getDataModelColumns();
        for (int i = 0; i < dataModelColumns.length; i++) {
            tc = dataModelColumns[i];
            String strValue = tc.getHeaderValue().toString();
            if (strValue.equals(strHeaderColumn)) {
                return tc;
            }
        }
        // With no match this returns the last column checked, not null, and returns null only when
        // there are no columns.
        return tc;
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        return null;
    }

    /**
     * user clicked REFRESH
     * Refresh the grid with the current record from parent or replace
     * the collection with a new collection
     */
    public void actionRefreshGrid() {
        if (!actionsBeforeRefresh()) {
            return;
        }

        if (getParentObject() != null) {
            populate(((CustomerBudgetDefinition)getParentObject()).getAllCustomerBudgetLineTypes());
       }

        actionsAfterRefresh();
    }

    /**
     * Populate the table model and fire data change to repaint it.
     * @param data The descendent from PersistentObject collection
     */
    public void populate(ArrayList data) {
        ABSPOChildTableModel poChildTM = (ABSPOChildTableModel) tableModel;
        poChildTM.populate(data);
    }

    /**
     * Returns header for print forms after values are filled
     * @return ArrayList: Header records
     */
    public ArrayList getHeaderForPrint() {
        ArrayList header = new ArrayList();
        header.add(new ABSPrintGridHeaderRow(firstLabelText, getTextValues()));
        return header;
    }

    /**
     * This is called whenever the data of the table, or its structure changes
     * @param e e
     */
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        if (e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.UPDATE) {
            firePropertyChange("tableModel", true, false);
        }
        // With database deletes on, a DELETE event does not mark the form changed, since the row
        // is already gone from the database.
        if (e.getType() == TableModelEvent.DELETE && !isDelFromDatabase()) {
            firePropertyChange("tableModel", true, false);
        }
    }


    /**
     * Returns header for print forms before values are filled
     * @return ArrayList: labels to be displayed
     */
    protected ArrayList getLabelValues() {
        ArrayList data = new ArrayList();
        firstLabelText = res.getString("title");
        data.add(firstLabelText);
        return data;
    }

    /**
     * Returns header for print forms after values are filled
     * @return ArrayList: Header records
     */
    protected ArrayList getTextValues() {
        ArrayList data = new ArrayList();

        PersistentObject po = getParentObject();
        if (po == null) {
            // Two empty entries keep the list the same size, because the header field reads index
            // 0 and index 1.
            data.add("");
            data.add("");
        } else {
            CustomerBudgetDefinition cb = ((CustomerBudgetDefinition) po);
            data.add(cb.getCode() != null ? cb.getCode() : "");
            data.add(cb.getDescription() != null ? cb.getDescription() : "");
        }

        return data;
    }

    /**
     * @param jABSAvailableOptions The jABSAvailableOptions to set.
     */
    public void setJABSAvailableOptions(AvailableInvoiceLineTypes jABSAvailableOptions) {
        this.jABSAvailableOptions = jABSAvailableOptions;
    }

    /**
     * @return Returns the jABSAvailableOptions.
     */
    public AvailableInvoiceLineTypes getJABSAvailableOptions() {
        return jABSAvailableOptions;
    }

    /**
     * Dialog to select Invoice Line Types that can be used for the table
     */
    private class AvailableInvoiceLineTypes extends JABSAvailableOptions {

        // Panel de sus - care contine field-ul cu titlul
        private JLabel lblParentField;
        private JABSRedisplayField txtParentField;

        private Date customerBudgetDefStartDate = null;
        private Date customerBudgetDefEndDate = null;

        public AvailableInvoiceLineTypes(int accessLevel, JABSTablePanel tablePanel, boolean dbAccessEnabled) {
            super(accessLevel, tablePanel, dbAccessEnabled);
            setTitleForm(InvoiceLineTypeBudgetChildTable.this.res.getString("Maintain_Invoice_Line"));
            setTitleAvailable(InvoiceLineTypeBudgetChildTable.this.res.getString("Available_Invoice"));
            setTitleSelected(InvoiceLineTypeBudgetChildTable.this.res.getString("Selected_Invoice_Line"));
        }

        /**
         * Get all the charges which can be loaded for sepcified filter
         * @return ArrayList
         */
        public ArrayList getInitialCollectionAvailable() {
            ArrayList allData = new ArrayList();
            try {
                // Conditions on the invoice line types to retrieve
                SelectionCriteria sc = new SelectionCriteria();
                // Five conditions on "type" with values 1, 2, 3, 4 and 18 choose which invoice
                // line types can be offered.
                sc.addCondition("type", 2, Integer.valueOf(1), 9);
                sc.addCondition("type", 2, Integer.valueOf(2), 9);
                sc.addCondition("type", 2, Integer.valueOf(3), 9);
                sc.addCondition("type", 2, Integer.valueOf(4), 9);
                sc.addCondition("type", 2, Integer.valueOf(18), 9);
                // Get all the invoice types for selected plant
                allData = ProxyAppServer.getInstance().getBillingMgr().
                        getAllInvoiceLineTypeChildPerPlant(sc,
                                ABSSettings.getCurrentBusinessUnit().getPlant().getID(),
                                ABSUtil.fromDateToLong(getCustomerBudgetStartDate()),
                                ABSUtil.fromDateToLong(getCustomerBudgetEndDate()),
                                ((CustomerBudgetDefinition)parentTablePanel.
                                        getParentObject()).getCustomer().getID());
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, InvoiceLineTypeBudgetChildTable.this.res.getString("msgCannotLoad") + "!");
            }
            return allData;
        }

        /**
         * All operations and tests for saving, including the most necessary operation
         * - return the list of selected objects from the map
         * @return boolean
         */
        public boolean actionSave() {
            boolean ret = super.actionSave();
            // In mode 1 the parent is not yet stored, so the selection is only copied onto the
            // parent object to be saved with it.
            if (getParentPresentationObject().getMode() == 1) {
                CustomerBudgetDefinition c = (CustomerBudgetDefinition) parentTablePanel.getParentObject();
                if (c != null)
                    c.setAllCustomerBudgetLineTypes(parentTablePanel.getTableModel().getDataArray());
            }
            return ret;
        }

        /** Select the object that you want to put it in the righ list box
         * with selected objects
         * @return ArrayList
         */
        public ArrayList getCollectionSelected() {
            ArrayList selectedArray = new ArrayList();
            Iterator it = parentTablePanel.getTableModel().getDataArray().iterator();
            while (it.hasNext()) {
                CustomerBudgetInvLineType inv = (CustomerBudgetInvLineType) it.next();
                // Rows marked 'D' are pending deletion, so their line types are left out of the
                // selected list and appear as available again.
                if (inv.getDbFlag() == 'D')
                    continue;
                InvoiceLineType ilt = inv.getInvoiceLineType();
                selectedArray.add(ilt);
            }
            return selectedArray;
        }

        /**
         * Change the objects from the ArrayList with the selected objects from the list box
         * into objects which can be added in the table
         * @param  po PO:  PersistentObject
         * @return  PersistentObject
         */
        public PersistentObject selectedObject2TableObject(PersistentObject po) {
            InvoiceLineType invlineType = (InvoiceLineType) po;
            // Gaseste daca acest Inv exista deja in lista
            // Are nevoie de id pentru a identifica obiectul, daca acesta este persistent
            long id = -1;
            Iterator it = parentTablePanel.getTableModel().getDataArray().iterator();
            while (it.hasNext()) {
                CustomerBudgetInvLineType currinv = (CustomerBudgetInvLineType) it.next();
                InvoiceLineType ilt = currinv.getInvoiceLineType();
                // The last matching row's ID is kept, so re-selecting a line type that is already
                // in the grid reuses its record instead of adding a duplicate.
                if (invlineType.equals(ilt)) {
                    id = currinv.getID();
                }
            }
            if (id < 0) {
                // Could not find such a CustomerBudgetInvLineType in the currently existing list
                if (po.getID() > 0) {//exists in the sql database
                    id = po.getID();
                }
            }

            // Create new object
            CustomerBudgetInvLineType inv;
            if (id != -1) {
                inv = new CustomerBudgetInvLineType(id);
            } else {
                inv = new CustomerBudgetInvLineType();
            }

            inv.setCustomerBudgetDefinition((CustomerBudgetDefinition)(parentTablePanel.getParentObject()));
            inv.setInvoiceLineType((InvoiceLineType) po);
            return inv;
        }

        public void fillHeaderPanelControls(ArrayList labelValues, ArrayList textValues) {
            if (labelValues != null) {
                lblParentField.setText((String) labelValues.get(0));
            }

            if (textValues != null) {
                // textValues always holds two entries, code and description, and either may be an
                // empty string.
                txtParentField.setText((String) textValues.get(0), (String) textValues.get(1));
            }
        }

        public void setVisible(boolean visible) {
            super.setVisible(visible);
            if (txtParentField != null && lblParentField != null) {
                fillHeaderPanelControls(InvoiceLineTypeBudgetChildTable.this.getLabelValues(),
                        InvoiceLineTypeBudgetChildTable.this.getTextValues());
            }

        }

        public void fillHeaderPanelControls() { }

        protected void createHeaderPanel() {
            headerPanel = new ABSGridBagPanel();
            lblParentField = new JLabel();
            txtParentField = new JABSRedisplayField();
            txtParentField.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            lblParentField.setLabelFor(txtParentField);

            ((ABSGridBagPanel) headerPanel).addComponent(lblParentField, 1, 1);
            ((ABSGridBagPanel) headerPanel).addComponent(txtParentField, 1, 2);
        }

        /**
         * Save current items - take all items from left to right
         * @return boolean
         */
        protected boolean saveSelectedItems() {
            boolean bRet = super.saveSelectedItems();

            // Mark the parent as changed so that the selection gets saved
            parentTablePanel.getParentPresentationObject().setSomethingChanged(true);

            return bRet;
        }


        private void setCustomerBudgetStartDate(Date date) {
            customerBudgetDefStartDate = date;
        }
        private Date getCustomerBudgetStartDate() {
            return customerBudgetDefStartDate;
        }

        private void setCustomerBudgetEndDate(Date date) {
            customerBudgetDefEndDate = date;
        }
        private Date getCustomerBudgetEndDate() {
            return customerBudgetDefEndDate;
        }
    }

    protected boolean actionsBeforeDelete(Object obj) throws Exception {
        boolean bRet = super.actionsBeforeDelete(obj);

        return bRet;
    }
}
