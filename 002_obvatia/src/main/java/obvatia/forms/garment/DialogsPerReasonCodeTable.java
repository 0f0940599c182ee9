/*
 * An editable table panel that lists the dialogs linked to a reason code and lets the user tick a
 * per-row selectable flag in column 1. populate(ReasonCode, boolean) stores the reason code and
 * the fill flag, then runs the inherited populate() to reload the rows. getCollection picks the
 * server query from those two fields. actionSave sends existing links back to the server one row
 * at a time through saveRecord. saveReasonCodeDialogs instead adds every row as a new link for the
 * reason code it is given.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReasonCodeDialogs;
import obvatia.models.garment.DialogsPerReasonCodeTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSEditableTablePanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.table.ABSEditableTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;

/**
 * This class is a JABSEditableTable panel for editing dialogs that associated to reason code.
 */
public class DialogsPerReasonCodeTable extends JABSEditableTablePanel {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ReasonCode_Res");

    /**
     * Stays null until populate or actionSave sets it, and while it is null getCollection returns
     * no rows.
     */
    private ReasonCode reasonCode;
    /**
     * When true, getCollection asks the server with -1 instead of the reason code's own id.
     */
    private boolean fillTable;

    public DialogsPerReasonCodeTable(JABSPresentationObject parentDataEntryForm) {
        // The empty title given here is replaced from the resource bundle on the next line.
        super("", false, 32);

        setTitle(res.getString("titleDialogsPerReasonCode"));
        setReportTitle(res.getString("titleDialogsPerReasonCode"));
        setAccessLevel(parentDataEntryForm.getAccessLevel());
        setDelFromDatabase(false);
        // The parent must really be a JABSPresentationObjectGeneric, or this cast throws
        // ClassCastException.
        setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
    }

    /**
     * When fillTable is set, loads the dialogs for a new reason code;
     * otherwise loads the dialogs of the current reason code, unless its id is -1.
     */
    public Collection getCollection(SelectionCriteria sc) throws Exception {
        if (reasonCode == null || (reasonCode.getID() == -1 && !fillTable)) {
            return null;
        } else {
            try {
                if (fillTable) {
                    // Both branches call the same server method and differ only in the id they
                    // pass, so the fill case ignores the reason code's id.
                    return ProxyAppServer.getInstance().getGarmentMgr().getDialogsForNewReasonCode(-1);
                } else {
                    return ProxyAppServer.getInstance().getGarmentMgr().getDialogsForNewReasonCode(reasonCode.getID());
                }
            } catch (Exception ex) {
                // A server failure is reported here and turned into a null result, so it never
                // reaches the caller even though the method declares Exception.
                ExceptionHandler.handle(ex);
                return null;
            }
        }
    }

    public void deleteRecord(long id) throws Exception {
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    protected IABSTableModel initTableModel() {
        return new DialogsPerReasonCodeTableModel();
    }

    /**
     * Four columns map model columns 0 to 3 at widths 200, 75, 100 and 100. Column 1 is the
     * checkbox column that configureTable and mapRowToObject use.
     */
    protected javax.swing.table.TableColumnModel initTableColumnModel() {
        javax.swing.table.DefaultTableColumnModel tcm = new javax.swing.table.DefaultTableColumnModel();

        //create columns
        tcm.addColumn(new javax.swing.table.TableColumn(0, 200));
        tcm.addColumn(new javax.swing.table.TableColumn(1, 75));
        tcm.addColumn(new javax.swing.table.TableColumn(2, 100));
        tcm.addColumn(new javax.swing.table.TableColumn(3, 100));

        return tcm;
    }

    public PersistentObject mapRowToObject(int row, PersistentObject obj) {
        // obj must be a ReasonCodeDialogs, or the cast throws ClassCastException.
        ReasonCodeDialogs efd = (ReasonCodeDialogs) obj;
        try {
            // Boolean.valueOf gives true only for "true" in any case, and any other text gives
            // false. A null cell throws inside the try, the error is printed, and the flag keeps
            // its old value.
            efd.setSelectable(Boolean.valueOf(tableModel.getValueAt(row, 1).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return efd;
    }

    protected void createHeaderPanel() {
    }

    public java.util.ArrayList getHeaderForPrint() {
        return null;
    }

    /**
     * Sets the reason code and the fill flag, then reloads the table.
     */
    public void populate(ReasonCode ef, boolean fillTable) {
        this.reasonCode = ef;
        this.fillTable = fillTable;

        populate();
    }

    /**
     * Save the list of records.
     * Briefly: each modified row with a valid "id" is updated through saveRecord(row);
     * afterwards every row without a valid "id" is passed to saveRecord(row), which rejects it.
     */
    public boolean actionSave(long idReasonCode) {
        if (reasonCode == null) {
            // With nothing loaded, a reason code is built from the given id so that the rest of
            // the save has one to work with.
            reasonCode = new ReasonCode(idReasonCode);
        }
        // An id of 0 or less, such as the -1 of an unsaved code, is replaced by the passed id.
        if (reasonCode.getID() <= 0) {
            reasonCode.setID(idReasonCode);
        }
        setMode(3);

        // Ends any edit still in progress so that a checkbox toggled last is in the model before
        // the rows are read.
        table.editingStopped(new ChangeEvent(table));

        //Save valid rows
        int row;
        if (((ABSEditableTableModel) tableModel).somethingChanged) {
            // modifiedRows holds Integer row indices. Only rows whose id is above 0 are updated
            // here.
            int index = ((ABSEditableTableModel) tableModel).modifiedRows.size();
            for (int i = 0; i < index; i++) {
                row = ((Integer) ((ABSEditableTableModel) tableModel).modifiedRows.get(i)).intValue();
                if (tableModel.getRowID(row) > 0) {
                    try {
                        this.saveRecord(row);
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                        // The first failure stops the save at once. Rows already updated stay
                        // updated, and somethingChanged and modifiedRows keep their values.
                        return false;
                    }
                }
            }
        }
        //Add invalid rows
        int index = tableModel.getRowCount();
        for (int i = 0; i < index; i++) {
            // saveRecord throws for any id of 0 or less, so a single such row makes actionSave
            // report the error and return false.
            if (tableModel.getRowID(i) <= 0) {
                try {
                    this.saveRecord(i);
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                    return false;
                }
            }
        }

        ((ABSEditableTableModel) tableModel).somethingChanged = false;
        ((ABSEditableTableModel) tableModel).modifiedRows.clear();
        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.clearSelection();
        // After a successful save the first row is reselected.
        table.setRowSelectionInterval(0, 0);

        return true;  //if code reaches this point all is fine; otherwise exception occurs.
    }

    public void saveRecord(int row) throws Exception {
        ReasonCodeDialogs efd = null;
        long id;
        long idDialog = 0;

        id = tableModel.getRowID(row);

        ArrayList line = (ArrayList) getTableModel().getObjectAt(row);
        // Index 1 of the row's backing list is parsed as the dialog id. Text that is not a number
        // throws NumberFormatException to the caller.
        idDialog = Long.parseLong(line.get(1).toString());


        if (id > 0) {
            // Loads the stored link by dialog id and row id, copies the row's flag onto it, and
            // sends the update.
            efd = (ReasonCodeDialogs) ProxyAppServer.getInstance().getGarmentMgr().getReasonCodeDialogs(idDialog, id);
            efd = (ReasonCodeDialogs) mapRowToObject(row, efd);
            ProxyAppServer.getInstance().getGarmentMgr().updateReasonCodeDialogs(efd);
        } else {
            throw new IllegalArgumentException("DialogsPerReasonCodeTable.saveRecord(" + row + ") " + "id==0");
        }
    }

    public void saveReasonCodeDialogs(ReasonCode efd) throws Exception {
        ArrayList line = null;
        ReasonCodeDialogs ed = null;
        long idDialog = -1;

        // Every row becomes a new link whatever its id. The rows are added one at a time, so a
        // failure part way leaves the earlier rows added. For example, a backing list with "12" at
        // index 1 and "true" at index 3 gives dialog 12 with selectable true.
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            line = (ArrayList) getTableModel().getObjectAt(row);
            ed = new ReasonCodeDialogs();
            ed.setReasonCode(efd);
            idDialog = Long.parseLong(line.get(1).toString());
            ed.setDialogs(new Dialogs(idDialog));
            ed.setSelectable(Boolean.parseBoolean(line.get(3).toString()));
            ProxyAppServer.getInstance().getGarmentMgr().addReasonCodeDialogs(ed);
        }
    }

    public boolean areNewRowsInTable() {
        int rows = tableModel.getRowCount();
        for (int i = 0; i < rows; i++) {
            // Only an id of exactly 0 counts as new, while actionSave treats every id of 0 or less
            // as unsaved.
            if (tableModel.getRowID(i) == 0) {
                return true;
            }
        }
        return false;
    }

    protected void configureTable() {
        javax.swing.JCheckBox checkBox = new javax.swing.JCheckBox();
        checkBox.setHorizontalAlignment(javax.swing.JCheckBox.CENTER);  //set checkBox to the center
        // Column 1 is edited with a centred checkbox.
        table.setCellEditor(1, new DefaultCellEditor(checkBox));
    }
}
