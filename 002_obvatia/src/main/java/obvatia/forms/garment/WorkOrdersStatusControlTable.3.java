package obvatia.forms.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import javax.swing.event.ListSelectionListener;

public class WorkOrdersStatusControlTable extends JABSTablePanel implements ListSelectionListener,
        IWorkOrderIssuerParentTable {

    transient ABSResourceBundle res;
    JABSButton btnExportToAxapta;
    JABSButton btnPickOrder;
    JABSButton btnWorkOrder;
    JABSButton btnGarmentPickList;
    JABSButton btnLabels;
    JABSButton btnEmblemPickList;
    JABSButton btnCancelled;
    JABSButton btnPriority;
    JABSButton btnShowPO;
    JABSButton btnIssue;
    JABSButton btnDetAvailability;
    JABSButton btnRecalculate;
    protected JABSButton btnPrintContainerSticker;

    private boolean useApparelInterface;

    private boolean isPrinterDefinedPerWorkStation;

    boolean stockDelTable;
    private boolean useWorkOrderPicking;
    private boolean registerPickingFromStock = false;
    private int workOrderAccessRights = -1;
    private int availabilityCalculation;
    private byte retrieveDataOption = 0;
    private boolean authUserToChangePriority;

    private boolean hasAdvancedPicking = false;

    JABSButton btnOptimizedPickList;
    JABSButton btnAddToPickingPool;
    JABSButton btnDelFromPickingPool;

    // checks that all selected work orders are delivered from stock and that their processing
    // stock rooms agree on picking registration for the current tab
    public boolean areSimilarWorkOrders() {
        // Callers must ensure at least one row is selected; selectedRows[0] is read unguarded and
        // an empty selection throws ArrayIndexOutOfBoundsException.
        int[] selectedRows = table.getSelectedRows();
        int tabNo = ((WorkOrderStatusControlTableModel) tableModel).getTabNo();

        // The first selected row's processing stock room is the reference every other row is
        // compared against, so row order does not change the result.
        StockRoom firstStockRoom = ((WorkOrder) tableModel.getObjectAt(
                table.convertViewRowToModelRow(selectedRows[0]))).getProcessingStockRoom();

        if (firstStockRoom == null) {
            return false;
        }

        // Each flag starts true and is only ever cleared by &=, so one mismatching row anywhere in
        // the selection makes that flag false for good.
        boolean sameRegPickingForWO = true;
        boolean sameRegPickingForSN = true;
        boolean sameRegPickingForGP = true;
        boolean sameRegPickingForCP = true;
        boolean sameRegPickingForSD = true;
        // Origins are tracked as two "all rows" flags; a mixed selection, e.g. one origin 1 and
        // one origin 6, clears both and falls through to false on tabs 2 and 3.
        boolean origin134 = true;
        boolean origin6 = true;

        for (int i = 0; i < selectedRows.length; i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(
                    table.convertViewRowToModelRow(selectedRows[i]));
            if (wo == null) {
                return false;
            }

            // Any row not delivered from stock (deliverFrom other than 2) rejects the whole
            // selection at once, before any stock room comparison.
            if (wo.getDeliverFrom() != 2L) {
                return false;
            }

            StockRoom procStockRoom = wo.getProcessingStockRoom();
            if (procStockRoom == null) {
                return false;
            }

            int origin = wo.getOrigin();
            origin134 &= origin == 1
                    || origin == 3
                    || origin == 4;
            origin6 &= origin == 6;

            sameRegPickingForWO &= procStockRoom.isRegisterPickingForWorkorder()
                    == firstStockRoom.isRegisterPickingForWorkorder();

            sameRegPickingForSN &= procStockRoom.isRegisterPickingForSalesNote()
                    == firstStockRoom.isRegisterPickingForSalesNote();

            sameRegPickingForGP &= procStockRoom.isRegisterPickingForGeneralPool()
                    == firstStockRoom.isRegisterPickingForGeneralPool();

            sameRegPickingForCP &= procStockRoom.isRegisterPickingForCustomerPool()
                    == firstStockRoom.isRegisterPickingForCustomerPool();

            sameRegPickingForSD &= procStockRoom.isRegisterPickingForStockDeliver()
                    == firstStockRoom.isRegisterPickingForStockDeliver();

        }

        // Which picking flag decides depends on the tab: tabs 2 and 3 use the work order or sales
        // note flag by origin, tab 4 accepts agreement on either pool flag, and tab 5 uses stock
        // delivery.
        if (tabNo == 2 || tabNo == 3) {
            if (origin134) {
                return sameRegPickingForWO;
            } else if (origin6) {
                return sameRegPickingForSN;
            }
        } else if (tabNo == 4) {
            return sameRegPickingForGP || sameRegPickingForCP;
        } else if (tabNo == 5) {
            return sameRegPickingForSD;
        }

        // Any other tab, and tabs 2 or 3 with origins outside 1, 3, 4 and 6 or mixed between them,
        // counts as not similar.
        return false;
    }

    private boolean isRegisterPickingFromStock() {
        return registerPickingFromStock;
    }

    @Override
    public void refreshButtons() {
        // The second test is implied by the first, so full access means access level 0 only.
        boolean isFullAccess = getAccessLevel() == 0
                && getAccessLevel() != 1;

        // When opened from the switchboard without full access, every button is disabled and none
        // of the later rules run.
        if (getParentPresentationObject() != null &&
                ((JWorkOrderStatusControl) getParentPresentationObject()).isOpenFromSwitchboard() && !isFullAccess) {
            disableButtons();
            return;
        }

        boolean dialogWODefined = false;

        // If the approval dialog lookup fails, the error is only logged and dialogWODefined stays
        // false, which keeps Show PO off for unordered work orders.
        try {
            dialogWODefined = ProxyAppServer.getInstance().getApplicationAccessMgr().
                    isDialogDefinedForUserGroup("WorkOrderApproval");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }

        int tabNo = ((WorkOrderStatusControlTableModel) tableModel).getTabNo();
        if (btnOptimizedPickList != null) {
            btnOptimizedPickList.setEnabled(isRegisterPickingFromStock());
        }
        if (btnPrintContainerSticker != null) {
            btnPrintContainerSticker.setEnabled(isFullAccess
                    && table.getSelectedRowCount() == 1);
        }
        // With nothing selected only Det. Availability can stay on, and only when availability
        // calculation is not 0 and the user has full access; btnExportToAxapta and btnModify are
        // left as they were.
        if (table.getSelectedRowCount() == 0) {
            if (btnPickOrder != null) {
                btnPickOrder.setEnabled(false);
            }
            btnWorkOrder.setEnabled(false);
            btnGarmentPickList.setEnabled(false);
            btnLabels.setEnabled(false);
            btnEmblemPickList.setEnabled(false);
            btnCancelled.setEnabled(false);
            btnPriority.setEnabled(false);
            btnShowPO.setEnabled(false);
            btnIssue.setEnabled(false);
            if (availabilityCalculation == 0) {
                btnDetAvailability.setEnabled(false);
            } else {
                btnDetAvailability.setEnabled(isFullAccess);
            }
            btnRecalculate.setEnabled(false);
            btnAddToPickingPool.setEnabled(false);
            btnDelFromPickingPool.setEnabled(false);
        } else {
            btnDetAvailability.setEnabled(isFullAccess);
            if (table.getSelectedRowCount() == 1) {

                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
                setStatusWO(wo);
                // Driver sales notes (origin 6) get everything disabled; only Cancel is turned
                // back on, for full access while the status is not 30 or 40.
                if (wo != null && wo.getOrigin() == 6 && wo.isDriverSales()) {
                    disableButtons();
                    btnCancelled.setEnabled(isFullAccess
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40"));
                } else {
                    // Statuses 30 and 40 block picking, labels, cancel and issue here. With
                    // retrieveDataOption 2, the stock room must also be managed by the current
                    // business unit, though a missing stock room or managing unit is let through.
                    btnGarmentPickList.setEnabled(isFullAccess && wo != null
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && wo.getOrigin() != 12);
                    btnLabels.setEnabled(isPrinterDefinedPerWorkStation
                            && wo != null
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && wo.getOrigin() != 12);
                    btnEmblemPickList.setEnabled(wo != null
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && wo.getOrigin() != 12);
                    btnDetAvailability.setEnabled(isFullAccess && wo != null && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID())));
                    // Unlike the other buttons, Cancel with option 2 needs a known stock room and
                    // managing unit, unless workOrderAccessRights is 0, which skips the business
                    // unit test.
                    btnCancelled.setEnabled(isFullAccess
                            && wo != null
                            && (workOrderAccessRights == 0
                            || retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() != null
                            && wo.getProcessingStockRoom().getManagedByBU() != null
                            && wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && wo.getOrigin() != 12);
                    btnPriority.setEnabled(isFullAccess && authUserToChangePriority && wo != null
                            && (wo.getStatus().getCode().equalsIgnoreCase("10")
                            || wo.getStatus().getCode().equalsIgnoreCase("15")
                            || wo.getStatus().getCode().equalsIgnoreCase("20")
                            || wo.getStatus().getCode().equalsIgnoreCase("25")));
                    btnIssue.setEnabled(isFullAccess && wo != null
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && !(wo.getOrigin() == 9 && wo.getSubType() == 1)
                            && !(wo.getOrigin() == 6 && wo.isBlocked())
                            && !JWorkOrder.isWorkOrderProcessByOtherWorkStation(wo)
                            && wo.getOrigin() != 12);

                    if (useApparelInterface && useWorkOrderPicking) {
                        // && binds tighter than ||, so full access is only needed for ordered work
                        // orders; an unordered one in status 10, 15, 20 or 25 enables Show PO
                        // whenever the approval dialog is defined.
                        btnShowPO.setEnabled(isFullAccess && wo != null && wo.isOrdered()
                                || wo != null && !wo.isOrdered() && (wo.getStatus().getCode().equalsIgnoreCase("10")
                                || wo.getStatus().getCode().equalsIgnoreCase("15")
                                || wo.getStatus().getCode().equalsIgnoreCase("20")
                                || wo.getStatus().getCode().equalsIgnoreCase("25")) && dialogWODefined);
                    } else {
                        btnShowPO.setEnabled(wo != null && wo.isExistPurchaseOrder() && !stockDelTable);
                    }

                    btnExportToAxapta.setEnabled(isFullAccess && areRowsSelectedForExportToAxapta());
                }
                // These are enabled for any single selection, including driver sales notes and a
                // null row.
                if (btnPickOrder != null) {
                    btnPickOrder.setEnabled(true);
                }
                btnWorkOrder.setEnabled(true);
                // Recalculate needs stock delivery (deliverFrom 2) and status 10, 20 or 25; status
                // 15 is not included here, unlike Priority.
                btnRecalculate.setEnabled(wo != null
                                && wo.getDeliverFrom() == 2L
                                && (wo.getStatus().getCode().equalsIgnoreCase("10")
                                        || wo.getStatus().getCode().equalsIgnoreCase("20")
                                        || wo.getStatus().getCode().equalsIgnoreCase("25"))
                                && (retrieveDataOption != 2
                                        || (wo.getProcessingStockRoom() == null
                                        || wo.getProcessingStockRoom().getManagedByBU() == null
                                        || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit().getID()))
                                && wo.getOrigin() != 12);
                // wo is not null-checked in this expression; a null row reaches
                // getProcessingStockRoom when access is full, workOrderAccessRights is 2 and
                // retrieveDataOption is 2.
                btnModify.setEnabled(isFullAccess
                        && (workOrderAccessRights != 2
                        || retrieveDataOption != 2 || (wo.getProcessingStockRoom() == null
                        || wo.getProcessingStockRoom().getManagedByBU() == null
                        || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                        .getID())));
                boolean isForPickingPool = wo != null
                        && (retrieveDataOption != 2 || (wo.getProcessingStockRoom() == null
                        || wo.getProcessingStockRoom().getManagedByBU() == null
                        || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                        .getID()));
                // Pick list eligibility is only checked for a non-null row; a null row already
                // made isForPickingPool false above.
                if (wo != null) {
                    isForPickingPool = isForPickingPool && eligibleForPickList(wo, tabNo);
                }
                // Adding to the picking pool also excludes statuses 30 and 40, but removing from
                // it does not, so finished orders can still be taken out of the pool.
                btnAddToPickingPool.setEnabled(isForPickingPool
                        && !wo.getStatus().getCode().equalsIgnoreCase("30")
                        && !wo.getStatus().getCode().equalsIgnoreCase("40")
                        && wo.getOrigin() != 12);
                btnDelFromPickingPool.setEnabled(isForPickingPool
                        && wo.getOrigin() != 12);

                boolean statusCancelOrCompleted = wo != null && wo.getStatus() != null
                        && ("30".equals(wo.getStatus().getCode())
                        || "40".equals(wo.getStatus().getCode()));
                // Cancelled or completed orders force toolbar access level 1; otherwise the menu's
                // access level is passed on, and Add is enabled only when that level is 0.
                if (getParentPresentationObject() != null
                        && getParentPresentationObject().getParentDataEntryForm() != null) {
                    adjustToolbarButtons(statusCancelOrCompleted,
                            statusCancelOrCompleted ? 1
                                    : ((WorkOrderStatusControlForm) getParentPresentationObject().getParentDataEntryForm()).getAccessLevelFromMenu());
                    setEnabledAddButton(((WorkOrderStatusControlForm) getParentPresentationObject().getParentDataEntryForm()).getAccessLevelFromMenu()
                            == 0);

                }

            } else {
                if (table.getSelectedRowCount() > 1) {
                    int[] selectedRows = table.getSelectedRows();
                    boolean isDisable = false;
                    // One driver sales note anywhere in a multi-selection disables all buttons and
                    // sets isDisable, which keeps the bulk enabling below from turning them back
                    // on.
                    for (int i = 0; i < selectedRows.length; i++) {
                        WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                        if (wo != null && wo.getOrigin() == 6 && wo.isDriverSales()) {
                            disableButtons();
                            isDisable = true;
                            break;
                        }
                    }
                    if (btnPickOrder != null) {
                        btnPickOrder.setEnabled(true);
                    }
                    btnWorkOrder.setEnabled(true);
                    // Cancel is re-enabled after disableButtons even for a driver sales note, as
                    // long as access is full and the tab is not 6.
                    btnCancelled.setEnabled(isFullAccess && (tabNo != 6));
                    if (!isDisable) {
                        btnGarmentPickList.setEnabled(isFullAccess && (tabNo != 6));
                        btnLabels.setEnabled(isFullAccess && isPrinterDefinedPerWorkStation && (tabNo != 6));
                        btnEmblemPickList.setEnabled(isFullAccess && (tabNo != 6));
                        btnPriority.setEnabled(isFullAccess && authUserToChangePriority);
                        btnIssue.setEnabled(isFullAccess && areRowsSelectedForIssue() && (tabNo != 6));
                        btnShowPO.setEnabled(false);
                        btnExportToAxapta.setEnabled(isFullAccess && areRowsSelectedForExportToAxapta());
                    }
                    btnRecalculate.setEnabled(tabNo != 6);
                    WorkOrder wo;
                    btnAddToPickingPool.setEnabled(tabNo != 6);
                    // This loop only narrows: rows from another business unit under option 2 turn
                    // buttons off, and the first row with status 30 or 40 turns off its set and
                    // ends the loop, so later rows are not checked here.
                    for (int i = 0; i < selectedRows.length; i++) {
                        wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                        setStatusWO(wo);

                        if (retrieveDataOption == 2 && wo != null
                                && (wo.getProcessingStockRoom() != null
                                && wo.getProcessingStockRoom().getManagedByBU() != null
                                && wo.getProcessingStockRoom().getManagedByBU().getID() != ABSSettings.getCurrentBusinessUnit().getID())) {
                            btnLabels.setEnabled(false);
                            btnGarmentPickList.setEnabled(false);
                            btnEmblemPickList.setEnabled(false);
                            btnDetAvailability.setEnabled(false);
                            btnIssue.setEnabled(false);
                            btnRecalculate.setEnabled(false);
                            btnCancelled.setEnabled(workOrderAccessRights == 0
                                    && (tabNo != 6));
                            btnAddToPickingPool.setEnabled(false);
                            btnDelFromPickingPool.setEnabled(false);
                        }

                        if (wo != null && (wo.getStatus().getCode().equalsIgnoreCase("30")
                                || wo.getStatus().getCode().equalsIgnoreCase("40"))) {
                            btnGarmentPickList.setEnabled(false);
                            btnLabels.setEnabled(false);
                            btnEmblemPickList.setEnabled(false);
                            btnCancelled.setEnabled(false);
                            btnAddToPickingPool.setEnabled(false);
                            break;
                        }
                    }

                    if (!isDisable) {
                        // The stock room agreement check only runs when picking is registered from
                        // stock and the button survived the earlier loop, so areSimilarWorkOrders
                        // sees a non-empty selection.
                        if (btnGarmentPickList.isEnabled() && registerPickingFromStock) {
                            btnGarmentPickList.setEnabled(areSimilarWorkOrders());
                        }
                        // Priority stays on only if every row is in status 10, 15, 20 or 25; the
                        // first row outside them turns it off.
                        if (btnPriority.isEnabled()) {
                            for (int i = 0; i < selectedRows.length; i++) {
                                wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                                setStatusWO(wo);
                                if (wo != null
                                        && (!(wo.getStatus().getCode().equalsIgnoreCase("10")
                                        || wo.getStatus().getCode().equalsIgnoreCase("15")
                                        || wo.getStatus().getCode().equalsIgnoreCase("20")
                                        || wo.getStatus().getCode().equalsIgnoreCase("25")))) {
                                    btnPriority.setEnabled(false);
                                    break;
                                }
                            }
                        }
                    }
                    boolean enableRecalculate = true;
                    // Show PO on a multi-selection needs full access, the apparel interface with
                    // work order picking, and no stock delivery table. Every row must then be
                    // unordered, in an open status, and have the approval dialog defined; a null
                    // row turns it off.
                    boolean enableShowPOs = isFullAccess && useApparelInterface && useWorkOrderPicking && !stockDelTable;
                    boolean isForPickingPool = true;
                    for (int i = 0; i < selectedRows.length; i++) {
                        wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                        setStatusWO(wo);

                        // Null rows do not block Recalculate here, while any non-stock delivery
                        // row or status 30 or 40 does.
                        if (wo != null && (wo.getDeliverFrom() != 2L
                                || wo.getStatus().getCode().equalsIgnoreCase("30")
                                || wo.getStatus().getCode().equalsIgnoreCase("40"))) {
                            enableRecalculate = false;
                        }

                        if (wo == null
                                || wo.isOrdered()
                                || !(wo.getStatus().getCode().equalsIgnoreCase("10")
                                || wo.getStatus().getCode().equalsIgnoreCase("15")
                                || wo.getStatus().getCode().equalsIgnoreCase("20")
                                || wo.getStatus().getCode().equalsIgnoreCase("25")) || !dialogWODefined) {
                            enableShowPOs = false;
                        }
                        if (wo != null) {
                            isForPickingPool = isForPickingPool && eligibleForPickList(wo, tabNo);
                        }
                    }
                    // This overwrites the earlier per-row setting, so Recalculate is decided only
                    // by enableRecalculate and the tab; a business unit mismatch found above no
                    // longer blocks it.
                    btnRecalculate.setEnabled(enableRecalculate && (tabNo != 6));
                    btnShowPO.setEnabled(enableShowPOs);
                    // Add keeps any earlier disable by also requiring its current state, while
                    // Delete is set anew and can be re-enabled after the business unit loop turned
                    // it off.
                    btnAddToPickingPool.setEnabled(isForPickingPool && btnAddToPickingPool.isEnabled() && tabNo != 6);
                    btnDelFromPickingPool.setEnabled(isForPickingPool && tabNo != 6);
                }
            }
        }
    }

    public void setTextOnPickList() {
        // The bundle is loaded lazily because res is transient and may be null, for example after
        // deserialization.
        if (res == null) {
            res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
        }
        if (hasAdvancedPicking) {
            btnGarmentPickList.setText(res.getString("btnManual_Picklist"));
        } else {
            btnGarmentPickList.setText(res.getString("btnGarment_Picklist"));
        }
    }

}
