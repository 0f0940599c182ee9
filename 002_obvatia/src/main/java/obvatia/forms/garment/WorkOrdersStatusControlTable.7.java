package obvatia.forms.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.IndexValidator;
import obvatia.util.JGenerationProgress;
import java.awt.Color;
import java.awt.Cursor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionListener;

public class WorkOrdersStatusControlTable extends JABSTablePanel implements ListSelectionListener,
        IWorkOrderIssuerParentTable {

    transient ABSResourceBundle res;
    String callingDlg = "WorkOrderStatusControl";
    private boolean useApparelInterface;
    PurchaseOrdersPerWorkOrderDialog purchaseOrdersDialog;
    ArrayList selected;
    boolean refreshAll = false;
    int linesToRefresh = 0;
    private int saveRowSelected = 0;
    protected boolean hasKARDEXSHUTTLE = false;
    private boolean useWorkOrderPicking;
    private int workOrderAccessRights = -1;
    private int availabilityCalculation;
    private byte retrieveDataOption = 0;
    private SetOrderPriorityDialog dlgChangeOrderPriority = null;
    private boolean hasTrade;
    private boolean openSalesOrder = false;

    protected void configureTable() {
        table.setCellRenderer(1, new MyColorCellRenderer());
        table.setCellRenderer(28, new AvailabilityColorCellRenderer());
        table.setCellRenderer(45, new MyPickListCellRenderer());
        table.setCellRenderer(106, new MyPickListCellRenderer());
        table.setDefaultRenderer(Color.class, new JABSTablePanel.MyColorCellRenderer());
        table.setIndexValidator(new LocalIndexValidator());
        MyMouseAdapter aMouseAda = new MyMouseAdapter(this);
        table.addMouseMotionListener(aMouseAda);
    }

    /* set the status property if needed */
    private void setStatusWO(WorkOrder wo) {
        // Lists served only as DTOs have no Status object, so one is built from the DTO status
        // code; the status checks below read getStatus().getCode().
        if (wo != null) {
            if ((wo.getStatus() == null) && (wo.getDTOStatus() != null)) {
                wo.setStatus(new Status());
                wo.getStatus().setCode(wo.getDTOStatus().getCode());
            }
        }
    }

    /* true when no selected work order is already exported or has a status other than 10, 20 or 25 */
    private boolean areRowsSelectedForExportToAxapta() {
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
            setStatusWO(wo);
            // The codes compare case-insensitively. A null row from the model is skipped rather
            // than rejected.
            if (wo != null && (wo.isExported() == true
                    || (wo.getStatus().getCode().equalsIgnoreCase("10") == false
                    && wo.getStatus().getCode().equalsIgnoreCase("20") == false
                    && wo.getStatus().getCode().equalsIgnoreCase("25") == false))) {
                return false;
            }
        }
        return true;
    }

    protected void actionShowGeneratePO() {
        boolean showPO = false;
        try {
            if (useApparelInterface && useWorkOrderPicking) {
                // With picking on, a single selected work order that is already ordered opens the
                // purchase order dialog instead of starting generation.
                if (table.getSelectedRows().length == 1 && ((WorkOrder) tableModel.getObjectAt(
                        table.convertViewRowToModelRow(table.getSelectedRow()))).isOrdered()) {
                    showPO = true;
                } else if (isValidGeneratePO()) {
                    int[] selectedRows = table.getSelectedRows();
                    selected = new ArrayList();
                    ArrayList workorders = new ArrayList();
                    // Work orders are collected only when availabilityCalculation is 0. Otherwise
                    // the thread gets an empty list and selected stays empty, so nothing is
                    // reselected after the refresh.
                    if (availabilityCalculation == 0) {
                        for (int i = 0; i < selectedRows.length; i++) {
                            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(
                                    table.convertViewRowToModelRow(selectedRows[i]));
                            workorders.add(wo);
                            selected.add(Long.valueOf(wo.getID()));
                        }
                    }

                    // Generation runs off the event thread. The thread's constructor shows the
                    // progress dialog before start().
                    new GeneratePOThread(workorders, callingDlg).start();
                }
            } else {
                showPO = true;
            }
            if (showPO) {
                // Only one purchase order dialog is kept open. The previous one is disposed before
                // a new one is created.
                if (purchaseOrdersDialog != null) {
                    purchaseOrdersDialog.dispose();
                }
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
                purchaseOrdersDialog = new PurchaseOrdersPerWorkOrderDialog(getParentFrame(), wo);
                purchaseOrdersDialog.setVisible(true);
            }
        } catch (RemoteException e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgErrorGeneratingPO"));
        }
    }

    protected void actionDetAvailability() {
        try {
            int[] selectedRows = table.getSelectedRows();
            selected = new ArrayList();
            ArrayList workorders = new ArrayList();
            // The same rule as in actionShowGeneratePO applies: rows are gathered and remembered
            // for reselection only when availabilityCalculation is 0.
            if (availabilityCalculation == 0) {
                for (int i = 0; i < selectedRows.length; i++) {
                    WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                    workorders.add(wo);
                    selected.add(Long.valueOf(wo.getID()));
                }

            }
            new DetermineAvailabilityThread(workorders).start();
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }
    }

    public void refreshAll() {
        int sav = 0;
        // Only a selected row above 0 is saved. Row 0 and no selection both leave sav at 0.
        if (table.getSelectedRow() > 0) {
            sav = table.getSelectedRow();
        }
        linesToRefresh = 0;
        refreshAll = true;
        refreshAll = false;
        // reselectWorkOrders always leaves selected null, so the saved row is restored afterwards.
        reselectWorkOrders();
        if (table != null) {
            if ((selected == null) || (selected.size() == 0)) {
                table.setRowSelectionInterval(sav, sav);
            }
        }
        // If nothing is selected after reselection, the saved view row is selected again.
        if (table.getSelectedRow() < 0) {
            table.setRowSelectionInterval(sav, sav);
        }
        saveRowSelected = sav;
        refreshButtons();
    }

    public void reselectWorkOrders() {
        // Only row 0 is deselected here. Any other selected rows keep their selection and are
        // added to below.
        table.removeRowSelectionInterval(0, 0);
        if (selected != null && !selected.isEmpty()) {
            int rows = tableModel.getRowCount();

            for (int i = 0; i < rows; i++) {
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(i);
                // Rows are matched by work order ID, not by position, so the same orders are
                // reselected even when the refresh reorders them. Model indices are converted back
                // to view rows.
                if (selected.contains(Long.valueOf(wo.getID()))) {
                    table.addRowSelectionInterval(table.convertModelRowToViewRow(i), table.convertModelRowToViewRow(i));
                }
            }
        }
        // The ID list is used once. It is cleared so a later refresh does not reselect stale
        // orders.
        selected = null;
        table.repaint();

    }

    private boolean areRowsSelectedForIssue() {
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
            setStatusWO(wo);
            // A work order blocks issuing if its status is 30 or 40, if it has origin 9 with
            // subtype 1, or if it has origin 6 and is blocked.
            if (wo != null && (wo.getStatus().getCode().equalsIgnoreCase("30") == true
                    || wo.getStatus().getCode().equalsIgnoreCase("40") == true
                    || (wo.getOrigin() == 9 && wo.getSubType() == 1)
                    || (wo.getOrigin() == 6 && wo.isBlocked()))) {
                return false;
            }
        }
        return true;
    }

    private void exportLeanlift() {
        byte result;
        if (res == null) {
            res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res"); // NOI18N
        }

        try {
            int[] selRows = table.getSelectedRows();
            // IDs follow the order of the selected view rows. getSelectedRowCount() equals
            // selRows.length, so every slot is filled.
            long selIDs[] = new long[selRows.length];
            for (int i = 0; i < table.getSelectedRowCount(); i++) {
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selRows[i]));
                selIDs[i] = wo.getID();
            }
            result = ProxyAppServer.getInstance().getGarmentMgr().exportGarmentPickList(selIDs, hasKARDEXSHUTTLE);
            // Each server result code is shown through its own resource key: 11 is appended, 10 is
            // created, 1 is an invalid directory, 2 is file not found, and 3 and 4 are a generic
            // error. Any other code shows nothing.
            if (result == 11) {
                JOptionPane.showMessageDialog(getParent(), res.getString("exportFileAppended"), res.getString("txtInformation"), JOptionPane.INFORMATION_MESSAGE);
            } else if (result == 10) {
                JOptionPane.showMessageDialog(getParent(), res.getString("exportFileCreated"), res.getString("txtInformation"), JOptionPane.INFORMATION_MESSAGE);
            } else if (result == 1) {
                JOptionPane.showMessageDialog(getParent(), res.getString("expDirNotValid"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            } else if (result == 2) {
                JOptionPane.showMessageDialog(getParent(), res.getString("expFileNotFound"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            } else if (result == 3) {
                JOptionPane.showMessageDialog(getParent(), res.getString("msgError"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            } else if (result == 4) {
                JOptionPane.showMessageDialog(getParent(), res.getString("msgError"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            System.out.println("ERR");
            e.printStackTrace();
            
        }
    }

    public void actionUpdateWOPickingPool(int added) {
        try {
            ArrayList woList = new ArrayList();
            int[] selectedRows = table.getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++) {
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                woList.add(wo);
            }
            // An empty selection returns before the server call and before the grid refresh.
            if (woList.size() == 0) {
                return;
            }
            ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrdersPickingPool(woList, added);
            actionRefreshGrid();
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }
    }

    public void actionRecalculate() {
        try {
            ArrayList woList = new ArrayList();
            int[] selectedRows = table.getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++) {
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                woList.add(wo);
            }
            if (woList.size() == 0) {
                return;
            }
            // The list is replaced with the server's result, which carries the pick lists used by
            // isRecalculateReservations.
            woList = ProxyAppServer.getInstance().getGarmentMgr().getPickListsForWorkOrders(woList);
            String woListNotPossibleRecalculate = "";
            StringBuilder result = new StringBuilder(woListNotPossibleRecalculate);
            for (int i = 0; i < woList.size(); i++) {
                WorkOrder wo = (WorkOrder) woList.get(i);
                if (!wo.isRecalculateReservations()) {
                    // The order numbers are joined with ", ". For orders 12 and 15 this gives "12,
                    // 15".
                    if (result.length() > 0) {
                        ABSUtil.concatenateStringsToStringBuilder(result, new String[]{", "});
                    }
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(wo.getWorkOrderNumber())});
                }
            }
            woListNotPossibleRecalculate = result.toString();
            // Confirmation is asked only when at least one order cannot recalculate its
            // reservations.
            if (!woListNotPossibleRecalculate.equals("")) {
                int option = JOptionPane.showConfirmDialog(this, res.getString("msgRecalculateReservations1")
                        + " " + woListNotPossibleRecalculate + " " + res.getString("msgRecalculateReservations2"), res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION);
                // Only an explicit No aborts. Closing the dialog returns CLOSED_OPTION, and
                // recalculation still starts.
                if (option == JOptionPane.NO_OPTION) {
                    return;
                }
            }
            new RecalculateThread(woList).start();
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }
    }

    public boolean isColumnSuposeToShow(int column) {
        return tableModel.isColumnSuposeToShow(column);
    }

    private void actionToPriorityWorkOrder() {
        if (dlgChangeOrderPriority != null) {
            dlgChangeOrderPriority.dispose();
        }

        int[] selectedRows = table.getSelectedRows();
        long[] objectIds = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
            objectIds[i] = wo.getID();
        }

        // The dialog is modal (second argument true), so the refresh below runs after the user
        // closes it.
        dlgChangeOrderPriority = new SetOrderPriorityDialog(getParentFrame(),
                true, OrderPriority.OrderType.WORKORDER, objectIds, true);

        actionRefreshGrid();
        int column = table.getSelectedColumn();
        boolean first = true;
        // After the refresh, every row whose ID was in the selection is reselected. The first
        // match passes toggle false and replaces the selection; later matches pass toggle true and
        // add to it.
        for (int i = 0; i < getTableModel().getRowCount(); i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(i));
            if (found(objectIds, wo.getID())) {
                table.changeSelection(i, column, !first, false);
                if (first) {
                    first = false;
                }
            }
        }

        refreshButtons();

    }

    private boolean found(long[] objectIds, long woId) {
        boolean f = false;
        for (int i = 0; i < objectIds.length; i++) {
            if (woId == objectIds[i]) {
                return true;
            }
        }
        return f;
    }

    private boolean checkSalesOrderWorkOrder(WorkOrder wo) {
        int woStatusControlTabNo = ((WorkOrderStatusControlTableModel) getTableModel()).getTabNo();
        boolean ok = false;
        // The check applies only when trade is on, the order has origin 6 or 7, and the table is
        // on tab 2 or 3.
        boolean checkOpenDialog = hasTrade()
                && wo != null
                && (wo.getOrigin() == 6
                || wo.getOrigin() == 7)
                && (woStatusControlTabNo == 2
                || woStatusControlTabNo == 3);

        // Returns true when checkOpenDialog equals openSalesOrder. For example, checkOpenDialog
        // true with openSalesOrder false rejects the row, and both false accepts it.
        ok = (checkOpenDialog && openSalesOrder) || (!openSalesOrder && !checkOpenDialog);
        return ok;
    }

    private boolean acceptWO(WorkOrder wo) {
        // The business-unit filter applies only when both workOrderAccessRights and
        // retrieveDataOption are 2. Even then, an order with no processing stock room, or a stock
        // room with no managing unit, is accepted.
        return workOrderAccessRights != 2
                || retrieveDataOption != 2
                || wo.getProcessingStockRoom() == null
                || wo.getProcessingStockRoom().getManagedByBU() == null
                || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit().getID();
    }

    protected boolean isPrintContainerStickerAvailable() {
        return Boolean.FALSE;
    }

    private boolean eligibleForPickList(WorkOrder wo, int tabNo) {
        int origin = wo.getOrigin();
        StockRoom stockRoom = wo.getProcessingStockRoom();

        // Tab numbers 2 to 5 select which stock room picking flag applies. Other tab numbers never
        // qualify.
        boolean tab1or2UniqueRep = tabNo == 2
                || tabNo == 3;
        boolean tab3UniqueRep = tabNo == 4;
        boolean tab4UniqueRep = tabNo == 5;

        if (stockRoom == null) {
            tab1or2UniqueRep = false;
            tab3UniqueRep = false;
            tab4UniqueRep = false;
        } else {
            // && binds tighter than ||. Origin 6 (not driver sales, with sales-note picking)
            // qualifies on tab 2 or 3 even when workorder picking is off. The &= keeps the tab
            // condition.
            tab1or2UniqueRep &= stockRoom.isRegisterPickingForWorkorder() && (origin == 1 || origin == 3 || origin == 4) ||
                    (origin == 6 && !wo.isDriverSales() && stockRoom.isRegisterPickingForSalesNote());
            tab3UniqueRep &= stockRoom.isRegisterPickingForGeneralPool() || stockRoom.isRegisterPickingForCustomerPool();
            tab4UniqueRep &= stockRoom.isRegisterPickingForStockDeliver();
        }

        // Beyond the tab and stock room rule, a unique pick list also needs deliverFrom to equal
        // 2.
        boolean uniquePickList = (tab1or2UniqueRep || tab3UniqueRep || tab4UniqueRep)
                && (wo.getDeliverFrom() == 2L);
        return uniquePickList;
    }

    private class GeneratePOThread extends Thread implements ABSProcessListener {

        ArrayList workOrders;
        String callingDlg;
        JGenerationProgress progressDlg;

        GeneratePOThread(ArrayList workOrders, String callingDlg) throws RemoteException {
            // As a daemon thread it does not keep the JVM alive if the application exits
            // mid-generation.
            setDaemon(true);
            this.workOrders = workOrders;
            this.callingDlg = callingDlg;
            progressDlg = new JGenerationProgress(res.getString("titleGeneratePO"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);
            // The callback ID is built from this thread's hash code, so each run gets its own
            // channel to the progress dialog.
            CallbackObject callbackObj = new CallbackObject("" + hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        @Override
        public void run() {
            try {
                table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                ProxyAppServer.getInstance().getGarmentMgr().generatePOForPickedOrders(progressDlg.getCallbackObject(), workOrders, callingDlg);
                // The grid is refreshed only after the server call returns without an exception.
                // The cursor is reset in every case.
                actionRefreshGrid();
            } catch (Exception e) {
                // Errors are only logged here, off the event thread. No dialog is raised.
                ExceptionHandler.handleWithLogOnly(e, res.getString("msgErrorGeneratingPO"));
            } finally {
                table.setCursor(Cursor.getDefaultCursor());
            }
        }

        public void processStarted() {
        }

        public void processFinished() {
        }
    }

    private class RecalculateThread extends Thread implements ABSProcessListener {

        JGenerationProgress progressDlg;
        ArrayList woList;

        RecalculateThread(ArrayList woList) throws RemoteException {
            setDaemon(true);
            this.woList = woList;
            progressDlg = new JGenerationProgress(res.getString("titleRecalculateWOR"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            // The "progressDlg" prefix on the hash code gives this run its own callback ID.
            CallbackObject callbackObj = new CallbackObject("progressDlg" + hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        @Override
        public void run() {
            try {
                ProxyAppServer.getInstance().getGarmentMgr().recalculateReservations(progressDlg.getCallbackObject(),
                        woList, false, "WorkOrderStatusControl");
            } catch (Exception ex) {
                // On failure the progress dialog is closed here, because processFinished may never
                // be called.
                progressDlg.dispose();
                ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
            }
        }

        public void processStarted() {
        }

        /**
         * The grid and selection are refreshed only when the progress dialog reports that the
         * server process has finished.
         */
        public void processFinished() {
            actionRefreshGrid();
            refreshAll();
            return;
        }
    }

    private class LocalIndexValidator implements IndexValidator {

        /**
         * A model row is shown only if it passes both the business-unit rule and the sales order
         * tab rule.
         */
        public boolean validate(int index) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(index);
            return acceptWO(wo) && checkSalesOrderWorkOrder(wo);
        }
    };

}
