/*
 * Lists work order lines so that their prepared items can be issued. Lines are loaded from the
 * scan manager with the panel's current selection criteria and shown through
 * BackOrdersToIssueTableModel. The panel's only toolbar button, Issue Items, is enabled when the
 * selected line has a prepared quantity and an open quantity. Pressing it opens an
 * IssueItemsPreparedInCheckInDialog for that line, tied to the work order of the parent
 * presentation object. A checkbox adds or removes a hide-completed-lines condition and reloads.
 * calledFor is set from outside and forwarded to the dialog, and actionDestroy closes that dialog
 * along with the panel.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.models.scan.BackOrdersToIssueTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class IssueItemsForSDOTable extends JABSTablePanel implements ListSelectionListener {
    protected ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

    protected JABSButton btnIssueItems;
    // hides completed lines
    private JCheckBox cbHideCompletedLines;
    // Gives the information from where is called.
    protected int calledFor;
    // dialog used to issue the prepared items of the selected line
    protected IssueItemsPreparedInCheckInDialog dialogIssuePreparedForCheckIn;

    /**
     * Possible values of calledFor, passed on to the issue dialog.
     */
    public static final int ISSUE_FOR_BACK_ORDERS = 1;
    public static final int ISSUE_FOR_RESERVATIONS = 2;

    /**
     * Registering this panel as selection listener makes valueChanged update the Issue Items
     * button on every selection change.
     */
    public IssueItemsForSDOTable(JABSPresentationObject parentPresentationObject) {
        super(false, 98);
        setTitle(res.getString("titleBackOrders"));
        setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
        table.getSelectionModel().addListSelectionListener(this);
    }

    @Override
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // No data-entry form is opened from this table.
        return null;
    }

    @Override
    protected void configureTable() {
        // The custom renderer is attached to column 6 only.
        IssueItemsForSDOTable.MyColorCellRenderer tcr = new IssueItemsForSDOTable.MyColorCellRenderer();
        table.setCellRenderer(6, tcr);
    }

    @Override
    protected IABSTableModel initTableModel() {
        return new BackOrdersToIssueTableModel();
    }

    @Override
    protected TableColumnModel initTableColumnModel() {
        // Eight columns of width 120, each mapped to the model column of the same index, 0 to 7.
        TableColumnModel tcm = new DefaultTableColumnModel();
        TableColumn tc = new TableColumn(0, 120);
        tcm.addColumn(tc);
        tc = new TableColumn(1, 120);
        tcm.addColumn(tc);
        tc = new TableColumn(2, 120);
        tcm.addColumn(tc);
        tc = new TableColumn(3, 120);
        tcm.addColumn(tc);
        tc = new TableColumn(4, 120);
        tcm.addColumn(tc);
        tc = new TableColumn(5, 120);
        tcm.addColumn(tc);
        tc = new TableColumn(6, 120);
        tcm.addColumn(tc);
        tc = new TableColumn(7, 120);
        tcm.addColumn(tc);
        return tcm;
    }

    @Override
    public Collection getCollection(SelectionCriteria sc) throws Exception {
        // Rows are WorkOrderLine objects fetched with whatever criteria populate passes, including
        // the hide-completed condition when set.
        return ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, WorkOrderLine.class);
    }

    @Override
    public void deleteRecord(long id) throws Exception {
    }

    @Override
    protected ArrayList getButtonsToolBarStandard() {
        // The toolbar holds only the Issue Items button, created in createActionsAndButtons.
        ArrayList tbList = new ArrayList();
        tbList.add(btnIssueItems);
        return tbList;
    }
    
    @Override
    protected void createActionsAndButtons() {
        super.createActionsAndButtons();
        ABSResourceBundle resBtn = ABSResourceBundle.getBundle("IssueWorkOrder_Res");
        btnIssueItems = new JABSButton(true);
        btnIssueItems.setText(resBtn.getString("btnIssueItems"));
        btnIssueItems.setABSText();
        btnIssueItems.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/issueworkorder4.gif"));
        setToolTipText(resBtn.getString("btnIssueItems"));
        btnIssueItems.addActionListener(e -> actionIssueItems());
    }

    @Override
    protected void refreshToolbar() {
        // Only access level 0 may issue.
        boolean fullAccess = this.getAccessLevel() == 0;
        WorkOrderLine wol = (WorkOrderLine) getSelectedObject();
        // The open quantity is ordered minus filled minus cancelled; with 10 ordered, 6 filled and
        // 4 cancelled it is 0, so the button stays disabled even with items prepared.
        boolean isSomethingToIssue = (wol != null && wol.getQtyPrepared() > 0
                && wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled() > 0);
        btnIssueItems.setEnabled(fullAccess && isSomethingToIssue);
    }

    protected void createAddToolPanel() {
        res = ABSResourceBundle.getBundle("WorkOrder_Res");
        addToolPanel = new JPanel();
        cbHideCompletedLines = new JCheckBox(res.getString("lblHideCompletedLines"));
        // Toggling the checkbox changes the current criteria in place and reloads, so the
        // condition stays in effect for later reloads until unticked.
        cbHideCompletedLines.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    getCurrentSelectionCriteria().addCondition(WorkOrderLine.HIDE_COMPLETED_LINES, 1,
                            1);
                } else {
                    getCurrentSelectionCriteria().removeConditionOnField(WorkOrderLine.HIDE_COMPLETED_LINES);
                }
                populate();
            }
        });
        addToolPanel.add(cbHideCompletedLines);
    }

    @Override
    public void populate() {
        // Without current criteria nothing is loaded.
        if (getCurrentSelectionCriteria() != null) {
            populate(getCurrentSelectionCriteria());
        }
    }

    protected void actionIssueItems() {
        // Any previous dialog is destroyed first, so at most one issue dialog belongs to this
        // panel.
        if (dialogIssuePreparedForCheckIn != null) {
            dialogIssuePreparedForCheckIn.actionDestroy();
        }
        try {
            dialogIssuePreparedForCheckIn = new IssueItemsPreparedInCheckInDialog(this, getAccessLevel());
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, e.getMessage());
            return;
        }
        dialogIssuePreparedForCheckIn.setVisible(true);
        WorkOrderLine wol = (WorkOrderLine) getSelectedObject();
        // The parent must be a JIssueItemsStockDelivery; its current WorkOrder is attached to the
        // selected line before the line goes to the dialog.
        wol.setWorkOrder(((WorkOrder) ((JIssueItemsStockDelivery)getParentPresentationObject()).getObject()));
        dialogIssuePreparedForCheckIn.setWorkOrderLine(wol);
        dialogIssuePreparedForCheckIn.setCalledFor(getCalledFor());
    }

    public int getCalledFor() {
        return calledFor;
    }

    public void setCalledFor(int calledFor) {
        this.calledFor = calledFor;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Applies the same quantity test as refreshToolbar but not the access-level test.
        WorkOrderLine wol = (WorkOrderLine) getSelectedObject();
        btnIssueItems.setEnabled(wol != null && wol.getQtyPrepared() > 0
                && (wol.getQuantityOrdered() - wol.getQuantityCancelled() - wol.getQuantityFilled()) > 0);
    }

    @Override
    public boolean actionDestroy() {
        // When a dialog exists, its destroy result replaces the result of the panel's own destroy.
        boolean result = super.actionDestroy();
        if (dialogIssuePreparedForCheckIn != null) {
            result = dialogIssuePreparedForCheckIn.actionDestroy();
        }
        return result;
    }

    // renderer used for the customer column
    private class MyColorCellRenderer extends DefaultTableCellRenderer {
    }

}
