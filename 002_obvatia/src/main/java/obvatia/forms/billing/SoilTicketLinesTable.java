/*
 * Table panel listing the lines of a SoilHeader through a SoilTicketLinesTableModel. It opens
 * SoilCountProductPerConsPointDialog to add or change lines. setSoilHeader hands the header's line
 * list to the model and clears the change state, which is a flag plus the model's own edited
 * marker. saveIfChanged and actionSave send the whole SoilCount to processCompleteSoilCount and
 * then reload its lines, and actionCancel reloads them without saving. The inner validator sends
 * reject, shortage and customer-count changes of a single line to the server at once.
 * isForSoilCountPerConsPoint and getCleanroomBatch return fixed defaults here that subclasses can
 * override.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHeader;
import obvatia.bl.billing.SoilLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.dto.DTODouble;
import obvatia.models.billing.SoilTicketLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSValidator;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Component;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The lines of a soil count (or soil ticket) of a screen: the products of the customer with the
 * counts typed for them. Typed counts are kept in the lines until the screen saves them
 * (actionSave processes the soil count on the server); in count mode 2 (system setting COUNTMODE)
 * each typed value goes to the server at once.
 */
public class SoilTicketLinesTable extends JABSTablePanel {

    /**
     * Static because the static helpers exceededVariationAmount and showErrorMessage also read it.
     */
    protected static ABSResourceBundle res = ABSResourceBundle.getBundle("SoilCountEntry_Res");

    /** the soil count (or ticket) whose lines the table shows; null when none is loaded */
    protected SoilHeader soilHeader;

    protected boolean forSoilTicket;

    /** what the printed soil count shows in its header */
    protected Date date;
    /**
     * The dialog reads this customer to refresh sizes and finishing methods; when it is null the
     * dialog uses -1.
     */
    protected Customer customer;
    protected Department department;
    protected DistributionPoint distributionPoint;
    /**
     * -1 means no consumption point chosen.
     */
    protected long distributionPointID = -1;

    /**
     * A Boolean so that null can mean the setting has not been read yet.
     */
    private Boolean newCountMode2;

    /**
     * Set by dialogClosed and cleared only through setSomethingChanged(false).
     */
    private boolean somethingChanged;

    public SoilTicketLinesTable(JABSPresentationObject parentDataEntryForm, int config, boolean forSoilTicket) {
        super(false, config);
        this.forSoilTicket = forSoilTicket;
        // The parent must be a JABSPresentationObjectGeneric or null; a null parent passes the
        // cast.
        setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
    }

    /** True in the tables of the soil count per consumption point. */
    protected boolean isForSoilCountPerConsPoint() {
        return false;
    }

    /** The cleanroom batch the items are counted into; null without. */
    public CleanroomBatch getCleanroomBatch() {
        return null;
    }

    /** Maximum and current weight of the cleanroom batch; null without. */
    public DTODouble getMaxAndCurrentWeight() {
        return ((SoilTicketLinesTableModel) tableModel).getMaxAndCurrentWeight();
    }

    /** True when the system setting COUNTMODE is 2: typed counts are stored on the server at once. */
    public boolean isNewCountMode2() {
        if (newCountMode2 == null) {
            // Read once per table and cached, so later changes to the setting are not seen.
            // COUNTMODE 2 gives true; any other value gives false.
            newCountMode2 = Boolean.valueOf(ProxyAppServer.getInstance().getIntegerSettingValue("COUNTMODE") == 2);
        }
        return newCountMode2.booleanValue();
    }

    protected IABSTableModel initTableModel() {
        // Whether the model works per consumption point follows the isForSoilCountPerConsPoint
        // hook.
        return new SoilTicketLinesTableModel(isForSoilCountPerConsPoint());
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // The dialog shares this table's model and count mode.
        return new SoilCountProductPerConsPointDialog(getAccessLevel(), tableModel, isNewCountMode2(), isForSoilCountPerConsPoint(), forSoilTicket);
    }

    /** Shows the lines of the soil header (none for null). */
    public void setSoilHeader(SoilHeader soilHeader) {
        this.soilHeader = soilHeader;
        // A null header gives an empty list, so the model never holds null.
        tableModel.setDataArray(soilHeader == null ? new ArrayList() : soilHeader.getAllSoilLines());
        // Loading a header is not a change.
        setSomethingChanged(false);
    }

    public SoilHeader getSoilHeader() {
        return soilHeader;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public void setHeaderToPrintInfo(Date date, Customer customer, Department department, DistributionPoint distributionPoint) {
        this.date = date;
        this.customer = customer;
        this.department = department;
        this.distributionPoint = distributionPoint;
    }

    public boolean isSomethingChanged() {
        // Either the flag or the model's own edited marker makes the table count as changed.
        return somethingChanged || tableModel.isAnythingEdited();
    }

    public void setSomethingChanged(boolean somethingChanged) {
        this.somethingChanged = somethingChanged;
        // Clearing also clears the model's marker so isSomethingChanged turns false; setting true
        // leaves the model's marker alone.
        if (!somethingChanged && tableModel instanceof SoilTicketLinesTableModel) {
            ((SoilTicketLinesTableModel) tableModel).setIsAnythingEdited(false);
        }
    }

    public void dialogClosed() {
        super.dialogClosed();
        // Any closing of the line dialog marks the table as changed, whatever was done in it.
        setSomethingChanged(true);
    }

    /** Saves the typed counts when something was changed. */
    public boolean saveIfChanged() {
        cancelEditing();
        if (!isSomethingChanged()) {
            return true;
        }
        // Returns false only when the server call in actionSave failed.
        return actionSave();
    }

    /**
     * Processes the soil count with the typed counts on the server, then shows the lines as the
     * server keeps them.
     */
    protected boolean actionSave() {
        cancelEditing();
        // Only a SoilCount is processed; a soil ticket, or no header at all, just clears the
        // change state and reports success.
        if (!(soilHeader instanceof SoilCount)) {
            setSomethingChanged(false);
            return true;
        }
        try {
            SoilCount soilCount = (SoilCount) soilHeader;
            // The model's lines are written back first, so lines added in the dialog and typed
            // values go to the server.
            soilCount.setAllSoilLines(tableModel.getDataArray());
            CleanroomBatch batch = getCleanroomBatch();
            // -1 is sent when the table has no cleanroom batch.
            ProxyAppServer.getInstance().getBillingMgr().processCompleteSoilCount(soilCount, false, true,
                    batch != null ? batch.getID() : -1, ((SoilTicketLinesTableModel) tableModel).getCustomerContainer());
            // Reloads only when the count has an ID above 0. Only the lines are taken from the
            // reloaded copy; the rest of soilCount stays as it was.
            if (soilCount.getID() > 0) {
                SoilCount reloaded = (SoilCount) ProxyAppServer.getInstance().getBillingMgr().getSoilCount(soilCount.getID(), false,
                        isForSoilCountPerConsPoint(), batch != null, -1);
                if (reloaded != null) {
                    soilCount.setAllSoilLines(reloaded.getAllSoilLines());
                }
            }
            // Shows the lines again and clears the change state.
            setSoilHeader(soilCount);
            return true;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            // The change state is kept on failure, so the typed counts stay in the table and
            // saveIfChanged reports false.
            return false;
        }
    }

    /** Drops the typed counts: the lines are shown again as the server keeps them. */
    public void actionCancel() {
        cancelEditing();
        // A header with an ID of 0 or less keeps its lines; setSoilHeader below still clears the
        // change state.
        if (soilHeader != null && soilHeader.getID() > 0) {
            try {
                SoilHeader reloaded = (SoilHeader) ProxyAppServer.getInstance().getBillingMgr().getSoilCount(soilHeader.getID(), false,
                        isForSoilCountPerConsPoint(), getCleanroomBatch() != null, -1);
                if (reloaded != null) {
                    soilHeader.setAllSoilLines(reloaded.getAllSoilLines());
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
        setSoilHeader(soilHeader);
    }

    /** Moves the selection to the first editable cell of the selected row (the first row if none). */
    public void selectFirstEditableCell() {
        int row = table.getSelectedRow();
        // Without a selection the first row is used; an empty table leaves the selection
        // unchanged.
        if (row < 0) {
            if (table.getRowCount() == 0) {
                return;
            }
            row = 0;
        }
        // Columns are scanned left to right; a row without an editable cell leaves the selection
        // as it is.
        for (int col = 0; col < table.getColumnCount(); col++) {
            if (table.isCellEditable(row, col)) {
                table.changeSelection(row, col, false, false);
                return;
            }
        }
    }

    /**
     * True when the typed value differs from the count of the line by more than the variation the
     * system setting SOILCOUNTVARIATION allows (a percentage of the count) and the user does not
     * confirm it.
     */
    public static boolean exceededVariationAmount(JABSTable table, SoilLine sl, int val) {
        int variation = ProxyAppServer.getInstance().getIntegerSettingValue("SOILCOUNTVARIATION");
        // A setting of zero or less switches the check off.
        if (variation <= 0) {
            return false;
        }
        // A key-pad count never set counts as 0.
        int counted = sl.getCountKeyPad() == SoilTicketLinesTableModel.NOT_SET ? 0 : sl.getCountKeyPad();
        // Computed in double to avoid int overflow. With variation 10 and a key-pad count of 50
        // the limit is 500: a value of 5 gives 500 and passes, 6 gives 600 and asks. With a count
        // of 0, Math.max uses 1, so any value other than 0 asks.
        if (Math.abs(val) * 100.0 <= Math.max(counted, 1) * (double) variation) {
            return false;
        }
        int option = JOptionPane.showConfirmDialog(table, res.getString("msgVariationExceeded"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
        // Yes accepts the value and returns false; No or closing the message returns true, which
        // refuses it.
        return option != JOptionPane.YES_OPTION;
    }

    /** Tells that the total count (or the total of abused items) may not fall below zero. */
    public static void showErrorMessage(JABSTable table, boolean forCount) {
        JOptionPane.showMessageDialog(table, res.getString(forCount ? "msgNegativeTotalCount" : "msgNegativeTotalAbused"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
    }

    /** Cells where counts are typed: yellow. */
    protected class YellowCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Right-aligned, as the cells hold numbers.
            setHorizontalAlignment(RIGHT);
            // Selected cells keep the table's selection background.
            if (!isSelected) {
                c.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
            }
            return c;
        }
    }

    /** A number shown in red when it is not zero (a difference). */
    protected class RedCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(RIGHT);
            boolean nonZero = value instanceof Number && ((Number) value).doubleValue() != 0;
            // The foreground is set on every call, because the same renderer component draws all
            // cells; otherwise one red cell would leave the next cells red as well.
            c.setForeground(nonZero ? Color.RED : (isSelected ? table.getSelectionForeground() : table.getForeground()));
            return c;
        }
    }

    /** The product cells: the product code or description with the product as tool tip. */
    protected class ProductCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // row is a view index, so it is turned into a model row to find the right line after
            // sorting.
            SoilLine sl = (SoilLine) tableModel.getObjectAt(SoilTicketLinesTable.this.table.convertViewRowToModelRow(row));
            // The tool tip reads the product code, a space, then the description.
            setToolTipText(sl == null || sl.getProduct() == null ? null : sl.getProduct().getCode() + " " + sl.getProduct().getDescription());
            return c;
        }
    }

    /**
     * Checks a typed number of rejects (0), shortages (1) or customer count (2) of the line being
     * edited and sends it to the server; the total may not fall below zero.
     */
    protected class MyABSValidator implements ABSValidator {

        /**
         * 0 rejects, 1 shortages, 2 customer count; it also chooses which server field is updated.
         */
        private final int type;
        private final String label;

        public MyABSValidator(int type, String label) {
            this.type = type;
            this.label = label;
        }

        public boolean validateObject(Object obj) {
            if (soilHeader == null) {
                // With no header loaded no value is accepted.
                return false;
            }
            if (obj == null) {
                // An empty cell is accepted without any server call.
                return true;
            }
            int val = ((Integer) obj).intValue();
            // The model row of the row being edited, not of the selected row.
            int row = table.convertViewRowToModelRow(table.getEditingRow());
            SoilLine sl = (SoilLine) tableModel.getObjectAt(row);
            if (!(sl instanceof SoilCountLine)) {
                // Only soil count lines carry these counts, so rows of a soil ticket are refused.
                return false;
            }
            SoilCountLine scl = (SoilCountLine) sl;
            long total = type == 0 ? scl.getCountRejected() : type == 1 ? scl.getCountShortage() : scl.getCountCustomer();
            // The typed value is added to the line's current total. For example, with 3 rejects,
            // typing -5 gives -2 and is refused, while -3 gives 0 and is accepted.
            if (total + val < 0) {
                JOptionPane.showMessageDialog(table, label + ": " + res.getString("msgNegativeTotal"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            try {
                // fields 5 to 7 of the line: rejects, shortages, customer count
                SoilCountLine updated = ProxyAppServer.getInstance().getBillingMgr().updateSoilCountLine(scl.getID(), 5 + type, val);
                // Only the three totals, the user and the timestamp are taken from the server
                // copy; when the server returns null the line stays as it was but the value is
                // still accepted.
                if (updated != null) {
                    scl.setCountRejected(updated.getCountRejected());
                    scl.setCountShortage(updated.getCountShortage());
                    scl.setCountCustomer(updated.getCountCustomer());
                    scl.setSystemUserID(updated.getSystemUserID());
                    scl.setTimestamp(updated.getTimestamp());
                    ((SoilTicketLinesTableModel) tableModel).updateObject(row, scl);
                }
            } catch (Exception ex) {
                // A server failure is reported, but the value is still accepted.
                ExceptionHandler.handle(ex);
            }
            return true;
        }
    }
}
