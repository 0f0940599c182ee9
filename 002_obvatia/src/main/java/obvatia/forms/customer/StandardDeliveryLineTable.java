/*
 * A table of standard delivery lines whose model is an ABSTableMap over the shared
 * StandardDeliveryHistoryTableModel instance returned for isFromSwitch(). Other views of the same
 * screen therefore see the same lines. Ticking the check box installs an IndexValidator on the
 * table that hides lines whose inactive date lies before today. deleteRecord removes a line on the
 * server and then from the shared model. closeChildDialogs must be asked before the screen closes,
 * so that the open line dialog can be saved or dropped.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.forms.MainFrame;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.ABSTableMap;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.IndexValidator;

import java.sql.Date;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The standard delivery lines of the consumption point shown in the standard delivery screen. The
 * lines are those of the shared model of the screen's tab (StandardDeliveryHistoryTableModel),
 * which the screen fills; "only show active" hides the lines that ended before today.
 */
public class StandardDeliveryLineTable extends StandardDeliveryHistoryTable {

    /**
     * Protected so that subclasses can read or set the filter state.
     */
    protected JCheckBox cbOnlyShowActive;

    public StandardDeliveryLineTable() {
        super(MainFrame.getInstance());
        cbOnlyShowActive = new JCheckBox(res.getString("cbOnlyShowActive"));
        cbOnlyShowActive.addActionListener(e -> adjustShowOnlyActive());
        addToolPanel.add(cbOnlyShowActive);
    }

    /** Whether the screen was opened from the switch board (it has a model of its own then). */
    protected boolean isFromSwitch() {
        return false;
    }

    /** The model of the tab the table belongs to, seen through a map (ABSTableMap). */
    protected IABSTableModel initTableModel() {
        // Overriding isFromSwitch chooses which shared instance of the model is wrapped.
        return new ABSTableMap(StandardDeliveryHistoryTableModel.getInstance(isFromSwitch()));
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 90)); // product
        tcm.addColumn(new TableColumn(1, 50)); // size
        tcm.addColumn(new TableColumn(2, 85)); // date active
        tcm.addColumn(new TableColumn(3, 85)); // date inactive
        // Adds one 45-pixel column per day, from COL_FIRST_DAY to COL_LAST_DAY. Columns 11 to 13
        // are then added by fixed index, so they assume the day columns end before 11.
        for (int i = StandardDeliveryHistoryTableModel.COL_FIRST_DAY; i <= StandardDeliveryHistoryTableModel.COL_LAST_DAY; i++) {
            tcm.addColumn(new TableColumn(i, 45));
        }
        tcm.addColumn(new TableColumn(11, 70)); // fixed rent quantity
        tcm.addColumn(new TableColumn(12, 60)); // season
        tcm.addColumn(new TableColumn(13, 90)); // location
        return tcm;
    }

    /** A line deleted in the table is deleted on the server (as its dialog removes it) and leaves the tab's model. */
    public void deleteRecord(long id) throws Exception {
        // The server delete comes first. If it throws, the row stays and the exception goes to the
        // caller.
        ProxyAppServer.getInstance().getContractMgr().genericDelete(id, StandardDeliveryLine.class);
        // The row is found by ID, not by selection. An ID not in the model gives -1 and nothing is
        // removed.
        int row = tableModel.getIndexOf(id);
        if (row >= 0) {
            tableModel.removeRow(row);
        }
    }

    /** Shows all lines, or only those still active today when the box is ticked. */
    protected void adjustShowOnlyActive() {
        if (cbOnlyShowActive.isSelected()) {
            // Today is fixed when the box is ticked. The filter keeps this date until the box is
            // ticked again.
            final Date today = new Date(System.currentTimeMillis());
            table.setIndexValidator(new IndexValidator() {
                public boolean validate(int index) {
                    StandardDeliveryLine sdl = (StandardDeliveryLine) tableModel.getObjectAt(index);
                    // A line is kept when it has no object, no inactive date, or an inactive date
                    // that compares at or after today. For example, a line inactive from yesterday
                    // is hidden, and one inactive from today is still shown.
                    return sdl == null || sdl.getDateInactive() == null || ABSUtil.compareSQLDates(sdl.getDateInactive(), today) >= 0;
                }
            });
        } else {
            // Removing the validator shows every line again.
            table.setIndexValidator(null);
        }
    }

    /**
     * Shows the lines again after the planned data of the standard delivery changed (the quantities
     * may be edited or not).
     */
    public void refreshGridForPlannedData() {
        // Only redraws the rows, so cells are asked again for their values and editability.
        tableModel.fireTableDataChanged();
    }

    /**
     * Closes the line dialog; unsaved changes are saved or dropped as the user says. False when the
     * user keeps the dialog open.
     */
    public boolean closeChildDialogs() {
        // With no dialog, or a hidden one, there is nothing to save, so closing may go on.
        if (sdhDlg == null || !sdhDlg.isVisible()) {
            return true;
        }
        // The prompt is skipped when nothing changed or the dialog is in mode 3. The dialog is
        // then just hidden.
        if (sdhDlg.getPresentationObject().isSomethingChanged() && sdhDlg.getPresentationObject().getMode() != 3) {
            int answer = JOptionPane.showConfirmDialog(sdhDlg, resButtons.getString("msgYou_made_some_changes"),
                    resButtons.getString("msgConfirmation"), JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                // A failed save keeps the dialog open and stops the close.
                if (!sdhDlg.actionSave()) {
                    return false;
                }
            } else if (answer == JOptionPane.NO_OPTION) {
                sdhDlg.actionCancel();
            } else {
                return false;
            }
        }
        sdhDlg.setVisible(false);
        return true;
    }
}
