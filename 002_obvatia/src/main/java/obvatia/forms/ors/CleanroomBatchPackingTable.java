/*
 * Lists the cleanroom batches of the current business unit whose status is 7 or 8, loaded from the
 * ORS manager on the application server, and opens the selected one in a
 * CleanroomBatchViewDetailsDialog. The pack button is enabled only while exactly one row is
 * selected. Both that button and a double click call viewBatchContentAction, which maps the view
 * row to its model row through the sorter before reading the batch. The panel holds at most one
 * details dialog, and that dialog repopulates this table when it is disposed.
 */
package obvatia.forms.ors;

import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.models.ors.CleanroomBatchPackingTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSModifyButton;
import obvatia.swing.table.ABSTableSorter;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CleanroomBatchPackingTable extends JABSTablePanel {
    /**
     * Loaded again in getButtonsToolBarSpecial, which reassigns this field before using it.
     */
    ABSResourceBundle res = ABSResourceBundle.getBundle("CleanRoomBatchPacking_Res");

    private JABSButton btnModify;

    /**
     * Holds the last details dialog that was opened, so it can be disposed before a new one
     * replaces it.
     */
    private CleanroomBatchViewDetailsDialog cleanRoomBatchViewDetailsDialog;

    public CleanroomBatchPackingTable() {
        super(true, 112, false, true, true, false);
        // The pack button's enabled state follows the selection count on every selection change.
        table.getSelectionModel().addListSelectionListener(ev -> onTableItemSelected());
        table.addMouseListener(new CleanroomBatchTableMouseAdapter());
    }

    @Override
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // No data-entry dialog is provided for this table.
        return null;
    }

    @Override
    protected IABSTableModel initTableModel() {
        return new CleanroomBatchPackingTableModel();
    }

    @Override
    public Collection<?> getCollection(SelectionCriteria conditions) throws Exception {
        // The status filter is passed as a list, so a row matches either of the two values.
        List<Integer> statusList = new ArrayList<>();
        statusList.add(7);
        statusList.add(8);

        // The business-unit filter is added to the caller's criteria, so only batches of the unit
        // active at load time are listed.
        conditions.addCondition("businessUnit", 1, ABSSettings.getCurrentBusinessUnit().getID(), 9);
        conditions.addCondition("status", 17, statusList, 9);

        return ProxyAppServer.getInstance().getOrsMgr().getCollectionForCleanroomBatchPacking(conditions);
    }

    @Override
    protected TableColumnModel initTableColumnModel() {
        // Eleven columns bound to model indexes 0 to 10; the second number of each is its width.
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 90));
        tcm.addColumn(new TableColumn(1, 100));
        tcm.addColumn(new TableColumn(2, 90));
        tcm.addColumn(new TableColumn(3, 100));
        tcm.addColumn(new TableColumn(4, 90));
        tcm.addColumn(new TableColumn(5, 90));
        tcm.addColumn(new TableColumn(6, 90));
        tcm.addColumn(new TableColumn(7, 90));
        tcm.addColumn(new TableColumn(8, 90));
        tcm.addColumn(new TableColumn(9, 90));
        tcm.addColumn(new TableColumn(10, 90));
        return tcm;
    }

    @Override
    public void deleteRecord(long id) throws Exception {
    }

    @Override
    protected ArrayList<JABSButton> getButtonsToolBarSpecial() {
        res = ABSResourceBundle.getBundle("CleanRoomBatchPacking_Res");
        ArrayList<JABSButton> listToolBar = new ArrayList<>();

        btnModify = new JABSModifyButton(true);
        btnModify.setText(res.getString("btnPackBatch"));
        // Starts disabled, because no row is selected yet when the toolbar is built.
        btnModify.setEnabled(false);
        btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/dashboard.gif"));
        btnModify.addActionListener(ev -> viewBatchContentAction());

        listToolBar.add(btnModify);

        return listToolBar;
    }

    private void viewBatchContentAction() {
        // The selected view row is converted through the sorter, so the correct object is read
        // even when the table is sorted.
        int selected = ((ABSTableSorter) table.getModel()).getModelRow(table.getSelectedRow());
        DTOCleanroomBatch cleanroomBatchDto = (DTOCleanroomBatch) tableModel.getObjectAt(selected);

        if (cleanroomBatchDto != null) {
            // Any earlier details dialog is disposed first, which also repopulates this table.
            if (cleanRoomBatchViewDetailsDialog != null) {
                cleanRoomBatchViewDetailsDialog.dispose();
            }
            try {
                cleanRoomBatchViewDetailsDialog = new CleanroomBatchViewDetailsDialog(getParentFrame(), this, cleanroomBatchDto);
                cleanRoomBatchViewDetailsDialog.setVisible(true);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    @Override
    public boolean isNoRemoteDataContainer() {
        return true;
    }

    private void onTableItemSelected() {
        // Enabled for exactly one selected row; zero rows or several rows disable the button.
        btnModify.setEnabled(table.getSelectedRowCount() == 1);
    }

    // Opens the batch details on a double click in the table
    private class CleanroomBatchTableMouseAdapter extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                viewBatchContentAction();
            }
        }
    }

}
