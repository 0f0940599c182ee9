/*
 * Provides a table panel, with a print button and two custom buttons, that lists the
 * CustomerDeliverySchemePerWeek rows of the customer given to populate, read through
 * getAllCustomerDeliverySchemes and left empty for a customer without a positive ID. Add offers
 * the plant's active schemes not listed yet, asks for days in a confirm dialog and appends a new
 * row; Remove drops the selected row unless routes serve it. Both change only the table model and
 * mark the parent screen changed. refreshToolbar ties the two buttons to the access level, the
 * parent's mode and the row count, and dayName serves both the day check boxes and the Days
 * column.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The delivery schemes of a customer (CustomerDeliverySchemePerWeek): scheme, frequency, offset
 * week, the days and whether routes serve it. A saved customer's schemes are read from the
 * server; on the screen schemes are added with their days, or removed while no route serves
 * them. The rows go with the customer when it is saved (Customer.setAllDeliverySchemes).
 */
public class CustomerDeliverySchemeTable extends JABSTablePanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    /** The customer whose schemes are shown (set by populate). */
    protected Customer customer;

    /** The delivery points of the customer (those on the screen). */
    protected ArrayList deliveryPoints;

    private JABSButton btnAddScheme;
    private JABSButton btnRemoveScheme;

    public CustomerDeliverySchemeTable(JABSPresentationObject parent) {
        super(false, BTN_PRINT);
        // Loads the transient bundle again if it is null, as getButtonsToolBarSpecial also does.
        if (res == null) {
            res = ABSResourceBundle.getBundle("Customer_Res");
        }
        setTitle(res.getString("titleDeliverySchemes"));
        setParentPresentationObject((JABSPresentationObjectGeneric) parent);
        setAccessLevel(parent.getAccessLevel());
        setDelFromDatabase(false);
    }

    public void setDeliveryPoints(ArrayList deliveryPoints) {
        this.deliveryPoints = deliveryPoints;
    }

    /** Shows the schemes of the customer; a customer not saved yet has none. */
    public void populate(Customer customer) {
        // The customer is stored before populate because getCollection reads this field to choose
        // between an empty list and a server read; refreshToolbar then updates Remove for the new
        // row count.
        this.customer = customer;
        populate();
        refreshToolbar();
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // A null customer or an ID of 0 or less gives no rows, and a null answer from the server
        // is turned into an empty list.
        if (customer == null || customer.getID() <= 0) {
            return new ArrayList();
        }
        ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomerDeliverySchemes(customer.getID());
        return all == null ? new ArrayList() : all;
    }

    /** The weekdays a scheme can be given (the screen gives its own list). */
    protected ArrayList getAllDays() {
        try {
            // Null criteria fetch every Day; on failure the error is reported and the empty list
            // makes the add dialog show no day boxes, so OK there always ends in the no-days
            // message.
            return ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Day.class);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return new ArrayList();
        }
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // Rows are not opened in a form; the table is changed through the two custom buttons.
        return null;
    }

    protected IABSTableModel initTableModel() {
        return new CustomerDeliverySchemeTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        // Column model indices 0 to 5 follow the order of the model's keys, each with its starting
        // width.
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 70));
        tcm.addColumn(new TableColumn(1, 120));
        tcm.addColumn(new TableColumn(2, 50));
        tcm.addColumn(new TableColumn(3, 50));
        tcm.addColumn(new TableColumn(4, 140));
        tcm.addColumn(new TableColumn(5, 50));
        return tcm;
    }

    protected ArrayList getButtonsToolBarSpecial() {
        // The bundle is loaded here when this runs before the field initializer, as happens for
        // any method called from a superclass constructor; the buttons are kept in fields so
        // refreshToolbar can enable them.
        if (res == null) {
            res = ABSResourceBundle.getBundle("Customer_Res");
        }
        ArrayList list = new ArrayList();
        btnAddScheme = new JABSButton(res.getString("btnAddDeliveryScheme"));
        btnAddScheme.addActionListener(e -> actionAddScheme());
        list.add(btnAddScheme);
        btnRemoveScheme = new JABSButton(res.getString("btnRemoveDeliveryScheme"));
        btnRemoveScheme.addActionListener(e -> actionRemoveScheme());
        list.add(btnRemoveScheme);
        return list;
    }

    protected void refreshToolbar() {
        super.refreshToolbar();
        // Without a parent screen, at any access level other than 0, or in parent mode 3, both
        // buttons are disabled.
        boolean editable = getAccessLevel() == 0 && getParentPresentationObject() != null
                && getParentPresentationObject().getMode() != 3;
        if (btnAddScheme != null) {
            btnAddScheme.setEnabled(editable);
        }
        if (btnRemoveScheme != null) {
            // Remove also needs at least one row.
            btnRemoveScheme.setEnabled(editable && tableModel.getRowCount() > 0);
        }
    }

    private boolean hasScheme(DeliveryScheme ds) {
        // Rows are matched to the scheme by ID; a row added for a scheme is built with that
        // scheme's ID, so the scheme is not offered again.
        ArrayList data = tableModel.getDataArray();
        for (int i = 0; data != null && i < data.size(); i++) {
            if (((DeliveryScheme) data.get(i)).getID() == ds.getID()) {
                return true;
            }
        }
        return false;
    }

    /** The day's description in the user's language, else the weekday's name (as the route stops' print header shows a day). */
    static String dayName(Day day) {
        // Without a description in the current language it falls back to the default locale's
        // weekday name, indexing DateFormatSymbols.getWeekdays, which follows the Calendar day
        // constants, with the day number converted by fromABSToJavaDayOfWeek.
        return day.getDescription(ABSSettings.getCurrentLanguage()) != null ? day.getDescription(ABSSettings.getCurrentLanguage()).getDescription()
                : new DateFormatSymbols().getWeekdays()[ABSUtil.fromABSToJavaDayOfWeek(day.getDayNumber())];
    }

    /** Adds a scheme of the plant the customer does not have yet, on the days chosen. */
    private void actionAddScheme() {
        ArrayList schemes;
        try {
            // Null criteria fetch every scheme; on failure the error is reported and nothing is
            // added.
            schemes = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, DeliveryScheme.class);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return;
        }
        JComboBox cmbScheme = new JComboBox();
        for (int i = 0; schemes != null && i < schemes.size(); i++) {
            DeliveryScheme ds = (DeliveryScheme) schemes.get(i);
            // A null active flag counts as active, so only schemes explicitly marked false, or
            // already listed, are left out.
            if ((ds.getActive() == null || ds.getActive().booleanValue()) && !hasScheme(ds)) {
                cmbScheme.addItem(new SchemeChoice(ds));
            }
        }
        // When every active scheme is already listed, only an information message is shown.
        if (cmbScheme.getItemCount() == 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgNoMoreDeliverySchemes"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        ArrayList allDays = getAllDays();
        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("colDeliveryScheme")), 1, 1);
        panel.addComponent(cmbScheme, 1, 2, 7, 1);
        // One check box per day, placed left to right on grid row 2 from column 2, below the
        // scheme combo, which spans seven columns.
        JABSCheckBox[] cbDays = new JABSCheckBox[allDays == null ? 0 : allDays.size()];
        for (int i = 0; i < cbDays.length; i++) {
            Day day = (Day) allDays.get(i);
            cbDays[i] = new JABSCheckBox(dayName(day));
            panel.addComponent(cbDays[i], 2, 2 + i);
        }
        // Cancel or closing the confirm dialog returns with nothing changed.
        if (JOptionPane.showConfirmDialog(this, panel, res.getString("btnAddDeliveryScheme"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        DeliveryScheme ds = ((SchemeChoice) cmbScheme.getSelectedItem()).scheme;
        // The new row is built with the chosen scheme's ID and copies its code, frequency, offset
        // week, descriptions and active flag.
        CustomerDeliverySchemePerWeek cds = new CustomerDeliverySchemePerWeek(ds.getID());
        cds.setCode(ds.getCode());
        cds.setFrequency(ds.getFrequency());
        cds.setOffsetWeek(ds.getOffsetWeek());
        cds.setAllDescriptions(ds.getAllDescriptions());
        cds.setActive(ds.getActive());
        ArrayList days = new ArrayList();
        for (int i = 0; i < cbDays.length; i++) {
            if (cbDays[i].isSelected()) {
                days.add(allDays.get(i));
            }
        }
        // With no day checked an error is shown and nothing is added; the scheme has to be chosen
        // again.
        if (days.isEmpty()) {
            JOptionPane.showMessageDialog(this, res.getString("msgNoDaysForScheme"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        cds.setAllDays(days);
        // A new row starts with an empty route list, so its Routes cell shows false and Remove
        // accepts it.
        cds.setAllRoutes(new ArrayList());
        cds.setDbFlag('I');
        // The row goes only into the table model; the parent screen is flagged as changed so the
        // row goes with the customer when the screen saves it.
        tableModel.addObject(cds);
        getParentPresentationObject().setSomethingChanged(true);
        refreshToolbar();
    }

    /** Removes the selected scheme unless routes serve it (those are changed on the routes). */
    private void actionRemoveScheme() {
        // Nothing is selected, so there is nothing to remove.
        int row = getSelectedModelRow();
        if (row < 0) {
            return;
        }
        CustomerDeliverySchemePerWeek cds = (CustomerDeliverySchemePerWeek) tableModel.getObjectAt(row);
        // A row whose route list is null or empty can be removed; one with any route is refused
        // with an error message.
        if (cds.getAllRoutes() != null && !cds.getAllRoutes().isEmpty()) {
            JOptionPane.showMessageDialog(this, res.getString("msgDeliverySchemeHasRoutes"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        tableModel.removeRow(row);
        getParentPresentationObject().setSomethingChanged(true);
        refreshToolbar();
    }

    /**
     * Wraps a scheme for the combo, whose toString shows the code followed by a space and the
     * description in the current language, or the code alone when that description is missing.
     */
    private static class SchemeChoice {
        final DeliveryScheme scheme;

        SchemeChoice(DeliveryScheme scheme) {
            this.scheme = scheme;
        }

        public String toString() {
            return scheme.getCode() + (scheme.getDescription(ABSSettings.getCurrentLanguage()) == null ? "" : " " + scheme.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        }
    }

    /** Rows: code, description, frequency, offset week, days, routes. */
    class CustomerDeliverySchemeTableModel extends ABSPOTableModel {

        private final transient ABSResourceBundle modelRes = ABSResourceBundle.getBundle("Customer_Res");

        /**
         * The key at each index names that column, so this order must match the cases in
         * getValueAt and the columns of initTableColumnModel.
         */
        private final String[] keys = {"colSchemeCode", "colDeliveryScheme", "colFrequency", "colOffsetWeek", "colDays", "colRoutes"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return modelRes.getString(keys[column]);
        }

        /**
         * Frequency and offset week report Integer and Routes reports Boolean, so JTable's default
         * renderers show numbers and a check box.
         */
        public Class getColumnClass(int column) {
            switch (column) {
            case 2:
            case 3:
                return Integer.class;
            case 5:
                return Boolean.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            CustomerDeliverySchemePerWeek cds = (CustomerDeliverySchemePerWeek) getObjectAt(row);
            // A missing object at the row gives an empty cell instead of an exception.
            if (cds == null) {
                return null;
            }
            switch (column) {
            case 0:
                return cds.getCode();
            case 1:
                return cds.getDescription(ABSSettings.getCurrentLanguage()) != null ? cds.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
            case 2:
                return Integer.valueOf(cds.getFrequency());
            case 3:
                return Integer.valueOf(cds.getOffsetWeek());
            case 4:
                // Day names are joined with ", ", so a scheme with a Monday and a Thursday shows
                // those two names separated by a comma and a space; a null day list gives an empty
                // string.
                StringBuilder sb = new StringBuilder();
                if (cds.getAllDays() != null) {
                    for (Iterator it = cds.getAllDays().iterator(); it.hasNext();) {
                        Day day = (Day) it.next();
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(dayName(day));
                    }
                }
                return sb.toString();
            default:
                // True when at least one route serves the scheme, the same test actionRemoveScheme
                // uses to refuse a removal.
                return Boolean.valueOf(cds.getAllRoutes() != null && !cds.getAllRoutes().isEmpty());
            }
        }
    }
}
