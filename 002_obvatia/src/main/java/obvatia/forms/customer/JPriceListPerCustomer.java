/*
 * Shows, without editing, which general price lists a chosen customer is linked to. Setting the
 * customer or toggling the only-active box calls refreshPriceLists, which asks the inner table
 * panel to repopulate. The table's getCollection then builds its own query from the stored
 * customer and the box state, so both must hold the wanted values before a refresh. The inner
 * table reads the outer fields directly and has no state of its own beyond its model.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;

/**
 * The price lists of a customer: a customer is chosen in the key field and the general price
 * lists it is linked to are shown below it (price type, price list, priority, active period),
 * loaded through the contract manager. "Only active" hides the links that ended before today.
 */
public class JPriceListPerCustomer extends JABSPresentationObject {

    protected JABSCustomerSearchField srfCustomer;
    protected JABSCheckBox cbOnlyActive;
    protected PriceListsTable priceListsTable;

    /**
     * The customer whose links are shown; getCollection reads it on every refresh, and null gives
     * an empty table.
     */
    private Customer customer;

    public JPriceListPerCustomer() {
        super();
        ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");
        srfCustomer = new JABSCustomerSearchField();
        srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfCustomer.setRememberLastCustomer(true);
        srfCustomer.setChangeBackgroundColorOnInactive(true);
        // Runs right after srfCustomer is made because it configures that field; cbOnlyActive and
        // priceListsTable do not exist yet, so an override must not use them.
        buFilter();
        cbOnlyActive = new JABSCheckBox(res.getString("cbOnlyActivePriceLists"));
        // Ticked by default, so the first load asks for active links only; every toggle reloads
        // the table.
        cbOnlyActive.setSelected(true);
        cbOnlyActive.addActionListener(e -> refreshPriceLists());
        priceListsTable = new PriceListsTable();

        JLabel lblCustomer = new JLabel(res.getString("lblCustomer"));
        lblCustomer.setLabelFor(srfCustomer);
        ABSGridBagPanel keyPanel = new ABSGridBagPanel();
        keyPanel.addComponent(lblCustomer, 1, 1);
        keyPanel.addFilledComponent(srfCustomer, 1, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        keyPanel.addComponent(cbOnlyActive, 2, 2);
        setLayout(new BorderLayout());
        add(keyPanel, BorderLayout.NORTH);
        add(priceListsTable, BorderLayout.CENTER);
    }

    /** Only the customers processed or invoiced by the current business unit are offered. */
    protected void buFilter() {
        // Without a current business unit no filter is set, so the search field offers every
        // customer.
        if (ABSSettings.getCurrentBusinessUnit() != null) {
            srfCustomer.setFilterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId(ABSSettings.getCurrentBusinessUnit().getID());
        }
    }

    /** Shows the price lists of the customer (none for null). */
    public void setCustomer(Customer customer) {
        this.customer = customer;
        refreshPriceLists();
    }

    public Customer getCustomer() {
        return customer;
    }

    public void refreshPriceLists() {
        // The criteria are null because getCollection ignores them and builds its own from the
        // customer and the checkbox.
        priceListsTable.populate((SelectionCriteria) null);
    }

    public void setAccessLevel(int accessLevel) {
        super.setAccessLevel(accessLevel);
        // The table is null until the constructor has built it, so the level is passed on only
        // once it exists.
        if (priceListsTable != null) {
            priceListsTable.setAccessLevel(accessLevel);
        }
    }

    public void actionDestroy() {
        priceListsTable.actionDestroy();
        super.actionDestroy();
    }

    /** The price list links of the customer. */
    protected class PriceListsTable extends JABSTablePanel {

        // static: the grid asks for its column names while the panel is still being built
        private static final ABSResourceBundle resPL = ABSResourceBundle.getBundle("Prices_Res");

        PriceListsTable() {
            // The button mask offers only show-columns, print and refresh, which fits a table that
            // cannot add or edit.
            super(false, BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
            setTitle(resPL.getString("titlePriceListsPerCustomer"));
        }

        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            // With no customer the table clears without any server call.
            if (customer == null) {
                return new ArrayList();
            }
            SelectionCriteria sc = new SelectionCriteria();
            // Only this customer's links are asked for, selected by its ID.
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
            // The checkbox is read at load time, so the rows always match the box as it stood at
            // the last refresh.
            ArrayList all = ProxyAppServer.getInstance().getContractMgr().getAllPriceListPerCustomers(sc, cbOnlyActive.isSelected());
            // A null answer becomes an empty list, so the table model never receives null.
            return all == null ? new ArrayList() : all;
        }

        protected IABSTableModel initTableModel() {
            return new PriceListsTableModel();
        }

        /** The links are shown only. */
        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }

        class PriceListsTableModel extends ABSPOTableModel {

            private final String[] keys = {"colPriceType", "colPriceList", "colPriceListDescription", "colPriority", "colDateActive",
                    "colDateInactive"};

            public int getColumnCount() {
                return keys.length;
            }

            public String getColumnName(int column) {
                return resPL.getString(keys[column]);
            }

            /**
             * Price type and priority are numbers and the two dates are java.sql.Date, so the grid
             * renders them by type; the codes and the description are text.
             */
            public Class getColumnClass(int column) {
                switch (column) {
                case 0:
                case 3:
                    return Integer.class;
                case 4:
                case 5:
                    return java.sql.Date.class;
                default:
                    return String.class;
                }
            }

            public Object getValueAt(int row, int column) {
                // A null row object gives an empty row rather than an exception.
                PriceListPerCustomer plc = (PriceListPerCustomer) getObjectAt(row);
                if (plc == null) {
                    return null;
                }
                GeneralPriceList gpl = plc.getGeneralPriceList();
                switch (column) {
                case 0:
                    return Integer.valueOf(plc.getPriceType());
                case 1:
                    // A link without a general price list shows the txtOwnPrices text in place of
                    // a code and leaves its description empty.
                    return gpl == null ? resPL.getString("txtOwnPrices") : gpl.getCode();
                case 2:
                    return gpl == null ? null : gpl.getDescription();
                case 3:
                    return Integer.valueOf(plc.getPriority());
                case 4:
                    return plc.getDateActive();
                default:
                    return plc.getDateInactive();
                }
            }
        }
    }
}
