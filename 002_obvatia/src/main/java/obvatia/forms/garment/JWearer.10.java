package obvatia.forms.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class JWearer extends JABSPresentationObject implements ABSProcessListener {
    ABSResourceBundle res;

    public JABSDateField dfDateActive;

    public JABSDateField dfDateInactive;

    private JABSCheckBox cbDummyForPool;

    private FlagComboBox cmbFlag;

    private JABSButton btnShowGarments;

    private JABSButton btnGenerateInsetOrder;

    protected WearerInventoryTable wearerInventoryTable;

    protected JTabbedPane employmentPanel;

    private int currentSeq = 0;

    private Customer customer;

    protected Wearer wearer = null;

    public Date currentDate;

    protected ArrayList employmentList;

    private HashMap inventoryList;

    private boolean mapso = false;

    protected ArrayList panels;

    private ArrayList removedPanels;

    WearerWorkOrdersDialog dialogShowWorkOrders;

    BudgetInfoDialog dialogBudgetInfo;

    GenerateWorkOrderForm dialogGenerateWorkOrder;

// disable (GenerateWorkOrder) button if there are no WearerInventory records valid to generate a WorkOrder
    boolean generateFreeInventory;

    boolean generateNotFreeInventory;

    boolean allowFreeInventorySetting;

    WearerGarmentsDialog formWearerGarments;

// whether a stock room is available to perform work order generation of inset garments
    boolean hasStockRoom;

    boolean calledFromUniqueItem = false;

    boolean somethingChangedRepopWearerInvTbl = true;

    ArrayList dataDep = null;

    ArrayList dataCC = null;

    ArrayList dataWF = null;

    ArrayList dataDelp = null;

    boolean isWearerInventorySelection;

    ArrayList wearerInventories;

    ArrayList wearerInventoriesValidToGenerateWorkOrder;

    HashMap quantityOrderedHash;

    private FlagChangeWearerDataForm dialogFlagAttached;

    private int allowReplaceFreeInventorySetting;

    /**
     * Works out which wearer inventories may get a work order and turns the generate-inset-order
     * button on for them. Eligibility is reset and set again on every WearerInventory it visits.
     * Passing true clears the cached valid list before each employment is filtered.
     */
    protected void checkConditionsGenerateWorkOrders(boolean resetWearerInventoriesValidToGenerateWorkOrder) {
        cbDummyForPool.setEnabled(getAccessLevel() != 1);
        ArrayList wemplIDs = new ArrayList();
        isWearerInventorySelection = false;
        try {
            isWearerInventorySelection = ProxyAppServer.getInstance().getIntegerSettingValue("WEARERINVENTORYSELECTION") == 1;
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Error getting system setting WEARERINVENTORYSELECTION");
        }
        // The pool checkbox is locked as soon as any employment has inventory. The lookup key is
        // the sequence number minus one, as a string; sequence 1 uses key "0".
        for (int x = 0; x < employmentList.size(); x++) {
            WearerEmployment we = (WearerEmployment) employmentList.get(x);
            int i = we.getSequenceNumber() - 1;
            // This dereferences we before the null check below, so a null entry throws here. The
            // null check only guards the ID collection.
            if (inventoryList.get(Integer.toString(i)) != null && ((ArrayList) inventoryList.get(Integer.toString(i))).size() > 0) {
                cbDummyForPool.setEnabled(false);
            }
            if (we == null) {
                continue;
            }
            wemplIDs.add(Long.valueOf(we.getID()));
        }
        // The flags and the button are reset only past this point. Without a stock room they keep
        // whatever the previous call left.
        if (!hasStockRoom) {
            return;
        }
        ArrayList wearerEmployments = employmentList;
        generateFreeInventory = false;
        generateNotFreeInventory = false;
        btnGenerateInsetOrder.setEnabled(false);
        if (getParentPresObjGeneric() != null) {
            String className = getParentPresObjGeneric().getClass().getName();
            if (className.contains("Dashboard") && !ABSSettings.getCurrentBusinessUnit().equals(customer.getDefaultBU())) {
                return;
            }
        }
        if (wearerEmployments == null || wearerEmployments.size() == 0) {
            return;
        }
        if (getAccessLevel() == 1) {
            return;
        }
        // A wearer whose inactive date is already past gets no work order generation.
        if (ABSUtil.compareSQLDates(wearer.getDateInactive(), new Date(System.currentTimeMillis())) < 0) {
            return;
        }
        // With the selection setting on, only the selected rows count, and the same list is used
        // for every employment. With nothing selected, the list is null and every employment is
        // skipped.
        if (isWearerInventorySelection && wearerInventoryTable.getTableModel().getDataArray() != null && wearerInventoryTable.getTableModel().getDataArray().size() > 0 && wearerInventoryTable.getTable().getSelectedRows() != null && wearerInventoryTable.getTable().getSelectedRows().length > 0) {
            int[] selected = wearerInventoryTable.getTable().getSelectedRows();
            if (selected.length > 0) {
                wearerInventories = new ArrayList();
                for (int i = 0; i < selected.length; i++) {
                    // Selected view rows are mapped to model rows so the choice still holds under
                    // sorting or filtering.
                    int wearerIndex = wearerInventoryTable.getTable().convertViewRowToModelRow(selected[i]);
                    if (wearerIndex >= 0) {
                        WearerInventory wi = (WearerInventory) wearerInventoryTable.getTableModel().getObjectAt(wearerIndex);
                        if (wi != null) {
                            wearerInventories.add(wi);
                        }
                    }
                }
            } else {
                wearerInventories = null;
            }
        } else if (isWearerInventorySelection) {
            wearerInventories = null;
        }
        for (int x = 0; x < wearerEmployments.size(); x++) {
            WearerEmployment we = (WearerEmployment) wearerEmployments.get(x);
            int index = we.getSequenceNumber() - 1;
            if (!isWearerInventorySelection) {
                wearerInventories = (ArrayList) inventoryList.get(Integer.toString(index));
            }
            if (wearerInventories == null) {
                continue;
            }
            if (resetWearerInventoriesValidToGenerateWorkOrder) resetWearerInventoriesValidToGenerateWorkOrder();
            ArrayList newWearerInventoriesValidToGenerateWorkOrder = filterWearerInventoriesByPlpcActive(wearerInventories);
            // Ordered quantities are fetched from the server only when the filtered list differs
            // from the cached one. Otherwise the earlier quantityOrderedHash is reused.
            if (newWearerInventoriesValidToGenerateWorkOrder != null && !newWearerInventoriesValidToGenerateWorkOrder.equals(wearerInventoriesValidToGenerateWorkOrder)) {
                try {
                    quantityOrderedHash = ProxyAppServer.getInstance().getGarmentMgr().getOrderedQtyForWearerInventory(newWearerInventoriesValidToGenerateWorkOrder);
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
            wearerInventoriesValidToGenerateWorkOrder = newWearerInventoriesValidToGenerateWorkOrder;
            // This assumes the filter returned a list. A null from
            // filterWearerInventoriesByPlpcActive throws here.
            for (Iterator it = wearerInventoriesValidToGenerateWorkOrder.iterator(); it.hasNext(); ) {
                WearerInventory wi = (WearerInventory) it.next();
                wi.setEligibleForWorkOrderGeneration(false);
                QuantityOrderedDTO qtyToBeOrdered = new QuantityOrderedDTO();
                // If the hash has no entry for wi, qtyToBeOrdered becomes null and the item stays
                // ineligible.
                if (quantityOrderedHash != null) {
                    try {
                        qtyToBeOrdered = (QuantityOrderedDTO) quantityOrderedHash.get(wi);
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                }
                // Only items inactive after currentDate qualify. They must also be personalized,
                // unless the pool checkbox is ticked. An item whose product conversion starts on
                // or before currentDate is skipped.
                if ((ABSUtil.compareSQLDates(wi.getDateInActive(), currentDate) > 0) && (cbDummyForPool.isSelected() || wi.isPersonalizedGarment())) {
                    if (wi.getStartDateProductConversion() != null && ABSUtil.compareSQLDates(wi.getStartDateProductConversion(), currentDate) <= 0) {
                        continue;
                    }
                    if (qtyToBeOrdered != null && qtyToBeOrdered.canBeOrdered(false)) {
                        // When called from a unique item, eligibility and the flags are still set,
                        // but the button is left untouched.
                        if (!calledFromUniqueItem) btnGenerateInsetOrder.setEnabled(true);
                        wi.setEligibleForWorkOrderGeneration(true);
                        generateNotFreeInventory = true;
                    }
                    // Free ordering needs the free-inventory setting. With the replace setting at
                    // 1 it checks canBeOrdered(true); at 0 it checks canBeOrderedChargeForFree
                    // instead.
                    if (allowFreeInventorySetting && allowReplaceFreeInventorySetting == 1 && qtyToBeOrdered != null && qtyToBeOrdered.canBeOrdered(true)) {
                        if (!calledFromUniqueItem) btnGenerateInsetOrder.setEnabled(true);
                        wi.setEligibleForWorkOrderGeneration(true);
                        generateFreeInventory = true;
                    }
                    if (allowFreeInventorySetting && allowReplaceFreeInventorySetting == 0 && qtyToBeOrdered != null && qtyToBeOrdered.canBeOrderedChargeForFree()) {
                        if (!calledFromUniqueItem) btnGenerateInsetOrder.setEnabled(true);
                        wi.setEligibleForWorkOrderGeneration(true);
                        generateFreeInventory = true;
                    }
                }
            }
        }
    }

    /**
     * Returns the number of a work order for this product, size and finishing that has a line with
     * inventory trigger 6, in status 05, 10, 15, 20 or 25. The first order seen in status 20 or 25
     * is preferred over that line's own order. If none match, Integer.MIN_VALUE is returned as a
     * long.
     */
    public long getWOInProgressForProduct(ArrayList workOrdersLines, Product product, SizeDefinition size, FinishingMethod fin) {
        if (workOrdersLines == null || workOrdersLines.size() == 0 || product == null) {
            return Integer.MIN_VALUE;
        }
        long woInProgressID = -1;
        for (Iterator it = workOrdersLines.iterator(); it.hasNext(); ) {
            WorkOrderLine line = (WorkOrderLine) it.next();
            if ((line.getProduct().getID() == product.getID()) && (line.getSizeDefinition().getID() == size.getID()) && (line.getFinishingMethod().getID() == fin.getID())) {
                if (line.getWorkOrder().getStatus().getCode().equals("20") || line.getWorkOrder().getStatus().getCode().equals("25")) {
                    // Keeps only the first 20/25 order number found. -1 means none has been seen
                    // yet.
                    woInProgressID = woInProgressID < 0 ? line.getWorkOrder().getWorkOrderNumber() : woInProgressID;
                }
                if (line.getWorkOrder().getStatus().getCode().equals("15") || line.getWorkOrder().getStatus().getCode().equals("20") || line.getWorkOrder().getStatus().getCode().equals("25") || line.getWorkOrder().getStatus().getCode().equals("05") || line.getWorkOrder().getStatus().getCode().equals("10")) {
                    if (line.getReasonCode().getInventoryTrigger() == 6) {
                        return woInProgressID > 0 ? woInProgressID : line.getWorkOrder().getWorkOrderNumber();
                    }
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Sums the open quantity (ordered minus filled minus cancelled) of lines that match product,
     * size and finishing. With freeAmount true, only trigger-5 lines count; with false, trigger-5
     * lines are excluded. Example: 10 ordered, 4 filled, 1 cancelled adds 5. A null or empty list,
     * or a null product, gives 0.
     */
    public static int getAmountFromWorkOrderLines(ArrayList workOrdersLines, Product product, SizeDefinition size, FinishingMethod fin, boolean freeAmount) {
        if (workOrdersLines == null || workOrdersLines.size() == 0) {
            return 0;
        }
        if (product == null) return 0;
        int amount = 0;
        for (Iterator it = workOrdersLines.iterator(); it.hasNext(); ) {
            WorkOrderLine line = (WorkOrderLine) it.next();
            // inventory trigger 5 marks free lines
            if (freeAmount && line.getReasonCode().getInventoryTrigger() != 5 || (!freeAmount && line.getReasonCode().getInventoryTrigger() == 5)) continue;
            if (line.getProduct().getID() == product.getID() && line.getSizeDefinition().getID() == size.getID() && line.getFinishingMethod().getID() == fin.getID()) {
                amount += line.getQuantityOrdered() - line.getQuantityFilled() - line.getQuantityCancelled();
            }
        }
        return amount;
    }

    /**
     * Closing stops at the first child dialog that refuses. The work order dialog is cancelled and
     * the flag dialog disposed without asking.
     */
    @Override
    public boolean canCloseChildDialogs() {
        boolean retValue = super.canCloseChildDialogs();
        if (!retValue) {
            return false;
        }
        if (dialogShowWorkOrders != null && !dialogShowWorkOrders.actionClose()) {
            return false;
        }
        if (dialogBudgetInfo != null && !dialogBudgetInfo.actionClose()) {
            return false;
        }
        if (dialogGenerateWorkOrder != null) {
            dialogGenerateWorkOrder.actionCancel();
        }
        if (dialogFlagAttached != null) {
            dialogFlagAttached.dispose();
        }
        for (Iterator i = panels.iterator(); i.hasNext(); ) {
            EmploymentPanel ePanel = (EmploymentPanel) i.next();
            if (ePanel.btnEmbroideryLettering != null) {
                ePanel.btnEmbroideryLettering.disposeDialog();
            }
        }
        return true;
    }

    /**
     * False makes the inventory table read-only (access level 1, mode 2) and disables the generate
     * and employment buttons. True re-runs the checks and restores edit access only at access
     * level 0. The ClassCastException is swallowed when the parent is not a WearerDialog.
     */
    public void enableButtonsForDateInactive(boolean bool) {
        if (!bool) {
            btnGenerateInsetOrder.setEnabled(bool);
            wearerInventoryTable.setAccessLevel(1);
            wearerInventoryTable.setMode(2);
            try {
                ((WearerDialog) getParentDataEntryForm()).btnAddEmpl.setEnabled(bool);
                ((WearerDialog) getParentDataEntryForm()).btnDelEmpl.setEnabled(bool);
            } catch (ClassCastException e) {
            }
        } else {
            checkConditionsGenerateWorkOrders(false);
            if (getAccessLevel() == 0) {
                wearerInventoryTable.setAccessLevel(0);
            }
            try {
                ((WearerDialog) getParentDataEntryForm()).enableEmploymentButtons();
            } catch (ClassCastException e) {
            }
        }
    }

    public void setDateForEmployments(boolean setDateActive) {
        if (employmentList != null && employmentList.size() > 0) {
            Iterator it = employmentList.iterator();
            WearerEmployment we = null;
            while (it.hasNext()) {
                we = (WearerEmployment) it.next();
                if (we.getWearer() != null) {
                    if (setDateActive) {
                        we.getWearer().setDateActive(dfDateActive.getSQLDate());
                    } else {
                        we.getWearer().setDateInactive(dfDateInactive.getSQLDate());
                    }
                    // Only the employment shown in the current tab (sequence currentSeq + 1) gets
                    // its table fields redisplayed.
                    if (we.getSequenceNumber() == currentSeq + 1) {
                        wearerInventoryTable.setRedisplayFields(customer, we);
                    }
                }
            }
        }
    }

    /**
     * Writes the screen into the object first, with mapso set during the call. Any open garments
     * dialog is destroyed before a new one opens. Both show methods always pass the first
     * employment.
     */
    public void actionShowAllGarments() {
        mapso = true;
        mapScreenToObject(getCurrentObject());
        mapso = false;
        WearerEmployment we = (WearerEmployment) employmentList.get(0);
        we.setWearer(wearer);
        if (formWearerGarments != null) {
            formWearerGarments.actionDestroy();
            formWearerGarments.dispose();
        }
        formWearerGarments = new WearerGarmentsDialog((Frame) getParentDataEntryForm(), customer, we, null, this, employmentPanel.getSelectedIndex());
        formWearerGarments.setVisible(true);
    }

    public void actionShowGarments() {
        mapso = true;
        mapScreenToObject(getCurrentObject());
        mapso = false;
        WearerEmployment we = (WearerEmployment) employmentList.get(0);
        we.setWearer(wearer);
        if (formWearerGarments != null) {
            formWearerGarments.actionDestroy();
            formWearerGarments.dispose();
        }
        // Uses the single selected row. With no selection, the view row is -1 and the result
        // depends on the table's conversion.
        formWearerGarments = new WearerGarmentsDialog((Frame) getParentDataEntryForm(), customer, we, (WearerInventory) wearerInventoryTable.getTableModel().getObjectAt(wearerInventoryTable.getTable().convertViewRowToModelRow(wearerInventoryTable.getTable().getSelectedRow())), this, employmentPanel.getSelectedIndex());
        formWearerGarments.setVisible(true);
    }

    public boolean getDummyForPool() {
        return cbDummyForPool.isSelected();
    }

    /**
     * Only acts in mode 2. If any inventory has circulating stock, the user is warned and the pool
     * checkbox is flipped back.
     */
    private void checkInventories() {
        if (getMode() != 2) {
            return;
        }
        if (employmentList != null && employmentList.size() > 0) {
            WearerEmployment we = new WearerEmployment();
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                we = (WearerEmployment) it.next();
                ArrayList inventories = we.getWearerInventories();
                if (inventories != null) {
                    for (Iterator it2 = inventories.iterator(); it2.hasNext(); ) {
                        WearerInventory wi = (WearerInventory) it2.next();
                        if (wi.getCircInventory() > 0) {
                            JOptionPane.showMessageDialog(this, res.getString("msgDummyForPool"));
                            cbDummyForPool.setSelected(!cbDummyForPool.isSelected());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Buys out the selected rows only if every one is leased. The first non-lease row aborts with
     * a message, and the user must confirm with Yes (0) before the buy-out thread starts.
     */
    protected void actionBuyOutLease() {
        ArrayList selWI = new ArrayList();
        int[] selected = wearerInventoryTable.getTable().getSelectedRows();
        if (selected == null || selected.length == 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgNoWI"));
            return;
        }
        boolean find = false;
        for (int i = 0; i < selected.length; i++) {
            WearerInventory wi = (WearerInventory) wearerInventoryTable.getTableModel().getObjectAt(wearerInventoryTable.getTable().convertViewRowToModelRow(selected[i]));
            if (!checkLeaseProductListPerCustomer(wi)) {
                find = true;
                break;
            } else {
                // Sets the customer on the inventory's department before the item is handed to the
                // buy-out thread.
                wi.getWearerEmployment().getDistributionPoint().getDepartment().setCustomer(customer);
                selWI.add(wi);
            }
        }
        if (find) {
            JOptionPane.showMessageDialog(this, res.getString("msgBuyOut"));
            return;
        }
        if (0 != JOptionPane.showConfirmDialog(this, res.getString("msgBuyOut2"), res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
            return;
        }
        try {
            new BuyOutThread(selWI).start();
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgFailedBuyOut"));
        }
    }

    /**
     * Checks the product list entry valid today for this customer. Any lookup error is handled and
     * counted as not leased.
     */
    public boolean checkLeaseProductListPerCustomer(WearerInventory wi) {
        try {
            ProductListPerCustomer plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customer.getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(), ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
            // billing method 5 is leasing
            if (plpc == null || plpc.getBillingMethod() != 5) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return false;
    }

    public boolean areLockersAttached() {
        if (employmentList != null && employmentList.size() > 0) {
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                WearerEmployment we = (WearerEmployment) it.next();
                if (we.getLocker() != null) return true;
            }
        }
        return false;
    }

    public boolean areExternalLockersAttached() {
        if (employmentList != null && employmentList.size() > 0) {
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                WearerEmployment we = (WearerEmployment) it.next();
                if (we.getExternalLocker() != null) return true;
            }
        }
        return false;
    }

    /**
     * The locker's delivery point takes over. If it has none, the distribution point's delivery
     * point is used.
     */
    public void releaseLockers() {
        if (employmentList != null && employmentList.size() > 0) {
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                WearerEmployment we = (WearerEmployment) it.next();
                if (we.getLocker() != null) {
                    we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                    we.setLocker(null);
                    if (we.getDeliveryPoint() == null) we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                }
            }
        }
    }

    public void releaseExternalLockers() {
        if (employmentList != null && employmentList.size() > 0) {
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                WearerEmployment we = (WearerEmployment) it.next();
                if (we.getExternalLocker() != null) we.setExternalLocker(null);
            }
        }
    }

    public void enableShowGarments(boolean b) {
        // Enabled only outside unique-item mode and modes 1 and 4.
        btnShowGarments.setEnabled(!calledFromUniqueItem && b && getMode() != 1 && getMode() != 4);
    }

    public void repopulateWearerInventoryGrid() {
        try {
            // Reloads from the server only when there are no unsaved edits. The flag pair stops
            // the reload from marking the form as changed.
            if (!isSomethingChanged()) {
                somethingChangedRepopWearerInvTbl = false;
                setCurrentObject(load(currentObject.getID()));
                somethingChangedRepopWearerInvTbl = true;
                setSomethingChanged(false);
            }
            Frame frame = getParentFrame();
            if (frame != null) {
                Point p = frame.getLocation();
                Dimension size = frame.getSize();
                // Restores the frame from minimized while keeping its position and size.
                frame.setState(Frame.NORMAL);
                frame.setLocation(p);
                frame.setSize(size);
                frame.setVisible(true);
            }
            wearerInventoryTable.requestFocus();
            if (wearerInventoryTable.getTableModel().getRowCount() > 0) wearerInventoryTable.getTable().setRowSelectionInterval(0, 0);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    @Override
    public void repopulateCombos() {
        repopulateCombos(true);
        // The cached combo data is cleared after the refresh so the next use fetches fresh lists.
        dataDep = null;
        dataCC = null;
        dataWF = null;
        dataDelp = null;
    }

    public void repopulateCombos(boolean refreshFlags) {
        ArrayList allFlags = null;
        if (refreshFlags) {
            cmbFlag.refresh(1, "Wearer", true);
            allFlags = new ArrayList();
            allFlags.addAll(((IABSTableModel) cmbFlag.getModel()).getDataArray());
        }
        Iterator it = panels.iterator();
        ArrayList data = null;
        while (it.hasNext()) {
            EmploymentPanel panel = (EmploymentPanel) it.next();
            if (refreshFlags) {
                // The flag list is built once from the first panel, with auto flags removed, and
                // shared by the other panels.
                if (data == null) {
                    if (allFlags != null) {
                        ((IABSTableModel) panel.cmbFlagEmpl.getModel()).setDataArray(allFlags);
                    } else {
                        panel.cmbFlagEmpl.refresh(1, "Wearer", true);
                    }
                    panel.cmbFlagEmpl.removeAutoFlags();
                    data = ((IABSTableModel) panel.cmbFlagEmpl.getModel()).getDataArray();
                } else {
                    ((IABSTableModel) panel.cmbFlagEmpl.getModel()).setDataArray(data);
                }
            }
            panel.cmbDeliveryPoint.setCustomerID(-1L);
            panel.cmbDepartment.setCustomerID(-1L);
            panel.cmbDistributionPoint.setDepartmentID(-1L);
            panel.cmbWearerFunction.setCustomerID(-1L);
        }
    }

    // fills the panel list up to five employment tabs, starting at tab number lastNo
    private void refreshPanels(int lastNo) {
        // Panel numbering continues from lastNo. If lastNo is already 5 or more, nothing is added.
        while (lastNo < 5) {
            EmploymentPanel ePanel = new EmploymentPanel(this);
            ePanel.setNoOfTab(lastNo++);
            panels.add(ePanel);
        }
        removedPanels = new ArrayList(5);
    }

    private void reinitializePanels(int noOfPanels) {
        for (int i = 0; i < noOfPanels; i++) {
            EmploymentPanel ePanel = (EmploymentPanel) panels.get(i);
            ePanel.setInitialGarmentDispenser(null);
        }
    }

    public GarmentDispenser getSelectedGarmentDispenser() {
        GarmentDispenser selected = null;
        // Assumes the panel list follows tab order. The dispenser is returned only when its combo
        // exists and is visible; otherwise null.
        EmploymentPanel empPanel = (EmploymentPanel) panels.get(employmentPanel.getSelectedIndex());
        if (empPanel.cmbGarmentDispenser != null && empPanel.cmbGarmentDispenser.isVisible()) {
            selected = (GarmentDispenser) empPanel.cmbGarmentDispenser.getSelectedItem();
        }
        return selected;
    }
}
