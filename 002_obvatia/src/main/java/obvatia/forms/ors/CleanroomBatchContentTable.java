/*
 * Shows the contents of a cleanroom batch inside a batch presentation object and lets users with
 * full access open a content-modification dialog. getCollection finds the batch from the parent
 * presentation, loads its contents, and stores the batch for the dialog that createDataEntryDialog
 * builds. Both the toolbar button and a double-click open that dialog, and both work only while
 * the button is enabled through enableModify.
 */
package obvatia.forms.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.models.ors.CleanroomBatchContentsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSModifyButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CleanroomBatchContentTable extends JABSTablePanel {

    /**
     * Assigned only in getButtonsToolBarSpecial.
     */
    private ABSResourceBundle res;
    /**
     * Set by getCollection and passed to every dialog created afterwards, so rows must be loaded
     * before a dialog is opened.
     */
    private CleanroomBatch cleanroomBatch;
    private ModifyCleanRoomBatchContentDialog modifyCleanroomBatchModifyContentDialog;

    public CleanroomBatchContentTable() {
        super(true, 96);
        // double click opens the batch content when modifying is allowed
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Gated on the button's state so that a double-click can't get around the rules
                // enableModify applies.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2 && btnModify.isEnabled()) {
                    viewBatchContentAction();
                }
            }
        });
    }

    /**
     * Replaces the inherited modify button with one labelled for content editing. It starts
     * disabled, and only enableModify turns it on.
     */
    protected ArrayList getButtonsToolBarSpecial() {
        res = ABSResourceBundle.getBundle("CleanroomBatch_Res");
        ArrayList<JABSButton> listToolBar = new ArrayList<JABSButton> ();
        btnModify = new JABSModifyButton(true);
        btnModify.setText(res.getString("btnModifyContent"));
        btnModify.setEnabled(false);
        btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/dashboard.gif"));
        btnModify.addActionListener((ActionEvent ev) -> {
                viewBatchContentAction();
        });

        listToolBar.add(btnModify);
        return listToolBar;
    }

    private void viewBatchContentAction() {
    	if (modifyCleanroomBatchModifyContentDialog != null) {
    		modifyCleanroomBatchModifyContentDialog.dispose();
    	}
        // Failures are only logged with an empty message, so the user sees no error dialog.
        try {
            openDialogFromExistingRow(2);
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return new ModifyCleanRoomBatchContentDialog(getAccessLevel(), tableModel, true, cleanroomBatch);
    }

    protected IABSTableModel initTableModel() {
        return new CleanroomBatchContentsTableModel();
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        Collection result = null;
        JABSPresentationObjectGeneric<?> presentation = getParentPresentationObjectGeneric();
       cleanroomBatch = ((JCleanroomBatch) presentation).getObject();
        // Inside a CleanroomBatchForm the contents of the shown batch are loaded. Inside a
        // CleanroomBatchDialog the contents of the batch it was cloned from are loaded, because
        // the new batch takes them over. In any other parent, or with no batch or source batch,
        // null is returned.
        if (presentation instanceof JCleanroomBatch
            && presentation.getParentDataEntryForm() instanceof CleanroomBatchForm) {
            if (cleanroomBatch != null) {
                result = ProxyAppServer.getInstance().getOrsMgr().getCleanroomBatchContent(cleanroomBatch.getID());
            }            
        } else {
            if (presentation instanceof JCleanroomBatch
                && presentation.getParentDataEntryForm() instanceof CleanroomBatchDialog) {
                if ((cleanroomBatch != null) && (cleanroomBatch.getClonedFromBatch() != null)) {
                    result = ProxyAppServer.getInstance().getOrsMgr().getCleanroomBatchContent(cleanroomBatch.getClonedFromBatch().getID());
                }
            }
        }
        return result;
    }

    protected TableColumnModel initTableColumnModel() {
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

    /**
     * The requested state is honoured only with access level 0 and at least one row. For example,
     * a request to enable with access 0 and 3 rows enables the button, and the same request with 0
     * rows disables it.
     */
    public void enableModify(boolean enabled) {
        boolean fullAccess = (this.getAccessLevel() == 0);
        boolean gridFilled = (this.tableModel.getRowCount() == 0) ? false : true;
        enabled = (fullAccess) && gridFilled && (enabled);
        btnModify.setEnabled(enabled);
    }

    public void deleteRecord(long id) throws Exception {
    }
}
