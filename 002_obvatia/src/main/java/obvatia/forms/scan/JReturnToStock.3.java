package obvatia.forms.scan;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Swing form for returning scanned garments to stock or ragging them, with a unique-item path
 * (plain field names) and a non-unique path (fields ending in NU). The "prev" fields keep the last
 * choices made on each path.
 */
public class JReturnToStock extends JABSPresentationObject implements ABSProcessListener {

    private transient ABSResourceBundle res;


    JABSRealTextField txtResidualValue;
    JABSRealTextField txtCalculatedValue;

    ABSRBBtnGroup btnAction;



    JABSCheckBox cbRelatedToCustomer;

    RagReasonComboBox cmbRagReason;

    JABSOKButton btnReturn;
    UniqueItem uniqueitem;

    int normLifeTime = 0;
    int normLifeTimeNU = 0;

    NonUniqueItemsTable garmentsTable;

    ReasonCodeComboBox cmbReasonNU;
    JABSRealTextField txtResidualValueNU;
    JABSRealTextField txtCalculatedValueNU;

    ABSRBBtnGroup btnActionNU;

    ABSRBBtnGroup btnReturnToStockNU;
    JABSCheckBox cbRelatedToCustomerNU;

    QualityGradeComboBox cmbStockGradeNU;

    JABSComboBox cmbLengthNU;

    RagReasonComboBox cmbRagReasonNU;

    RowLocationButton btnRowLocationNU;

    Customer customer;
    WearerEmployment wearerEmployment;

    JABSOKButton btnReturnNU;

    WearerInventory wearerInventory;

    boolean stockRoomModule;

    private ArrayList<StockRoomLocation> stockRoomLocations;

    private SizeDefinition previousSizeDefinitionNU = null;
    private QualityGrade previousQualityGradeNU = null;

    ArrayList scanFlags;


    ReasonCode prevReasonCodeNU;


    RagReason prevRagReason;
    RagReason prevRagReasonNU;
    QualityGrade prevQualityGrade;
    SizeDefinition prevSize;
    QualityGrade prevQuality;

    ArrayList<NonUniqueItem> nonUniqueItems;
    ProductListPerCustomer plpcU;
    ArrayList emblems;
    int prevActionNU = 1;
    boolean createWearerGarmBudgetTrans;

    Date currentDate = new Date(System.currentTimeMillis());

    private static String stickerReportPath = null;

    private boolean isDFD;

    private boolean hasPSPOOS;
    private OOSRestriction oosRestriction;

    /**
     * Prints the stock reception sticker for one unique item. The report reads its parameters from
     * a stored report-param row created here, so that row must exist before printing.
     */
    public static void printStockReceptionSticker(boolean printConfigured, long uniqueItemId, String dialogCode,
            Long stockRoomLocationID) throws Exception {
        // The report path is cached in a static field after the first lookup and shared by every
        // instance. A change to the setting is not seen until restart.
        if (stickerReportPath == null) {
            stickerReportPath = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
        }
        ReportEngineNew ren = new ReportEngineNew("StockReceptionSticker.rpt");
        ren.setParameter("{?PARAM_UNIQUEITEM_ID}", String.valueOf(uniqueItemId));
        ren.setParameter("{?PARAM_LANGUAGECODE}", ABSSettings.getCurrentLanguage().getCode());

        ReportParam rp = new ReportParam(uniqueItemId);
        ArrayList parameters = new ArrayList();
        parameters.add(rp);
        // The stock room location travels in the first number slot of the param row. It is left
        // unset when no location is given.
        if (stockRoomLocationID != null) {
            rp.setNumber1Value(stockRoomLocationID);
        }
        // If creating the params fails, the error is handled and printing still goes ahead with
        // run id -1.
        long reportRunID = -1;
        try {
            reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

        // A configured print uses the workstation settings, the dialog code and the report's own
        // copy count. Otherwise the engine prints with a fixed argument of 2.
        if (printConfigured) {
            Workstation ws = ABSSettings.getWorkstationSettings();
            PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, dialogCode, false, ren.getNoOfCopies(),
                    ws);
        } else {
            PrintingEngineManager.getInstance().print(ren, 2);
        }
    }

    public void actionRag() {
        actionRag(this.uniqueitem);
    }

    public void actionRag(UniqueItem ui) {
        actionRag(ui, -1);
    }

    /**
     * Rags one unique item. A workOrderReplacementID of -1 is what the shorter overloads pass. A
     * null item returns before any UI state is touched.
     */
    public void actionRag(UniqueItem ui, long workOrderReplacementID) {
        if (ui == null) {
            return;
        }
        double enteredPercentage = (double) this.txtResidualValue.getValue();
        double calculatedPercentage = (double) this.txtCalculatedValue.getValue();
        // The chosen reason is remembered so it can be offered again for the next item.
        this.prevRagReason = (RagReason) this.cmbRagReason.getSelectedItem();
        RagReason ragReason = (RagReason) this.cmbRagReason.getSelectedItem();

        try {
            // The refund flag stays false unless the item has a customer, plpcU is set, budget
            // transactions are enabled and the customer uses a wearer garment budget.
            boolean yes = false;
            if (ui.getCustomer() != null && plpcU != null) {
                Customer cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(ui.getCustomer().getID());
                plpcU.setCustomer(cust);
                if (createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget()) {
                    // In DFD mode no question is asked. The refund follows ownership:
                    // customer-owned items get no refund. Ownership is read from the form's
                    // current item, not from ui.
                    if (!isDFD) {
                        yes = 0 == JOptionPane.showConfirmDialog(this, res.getString("msgQuestionRefund"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    } else {
                        yes = !uniqueitem.isCustomerOwned();
                    }
                }
            }
            btnReturn.setEnabled(false);
            // The last argument is 3 when the form's current item has status code "20", and 4
            // otherwise. The status is taken from this.uniqueitem even when a different ui is
            // passed.
            ProxyAppServer.getInstance().getScanMgr().ragUniqueItem(ui, this.prevSize, enteredPercentage, calculatedPercentage,
                    this.normLifeTime, ragReason, this.prevQuality, scanFlags, yes, plpcU, this.btnAction.getSelectedValue(), workOrderReplacementID, uniqueitem.getStatus().getCode().equals("20") ? 3 : 4);
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_rag_uniqueitem"));
            return;
        } finally {
            // Runs on every exit path, the error return included. The cancel is queued on the
            // event thread so it happens after the error dialog and after this handler returns.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    actionBtnCancel();
                }
            });
        }
    }

    /**
     * Blocking checks apply only to action 3; every other action passes straight away. Customer,
     * wearer, wearer inventory and the product-list entry must each be active on currentDate. Each
     * failure shows a dialog and returns false.
     */
    public boolean validateNU() {

        if (btnActionNU.getSelectedValue() != 3) {
            return true;
        }

        try {
            if (this.customer != null) {
                Customer cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(this.customer.getID());
                // A customer fails if it is inactive, starts after today, or ended before today.
                // Exactly how the ABSUtil date helper treats a null end date is not shown here.
                if (!cust.isActive() || ABSUtil.compareSQLDates(cust.getDateActive(), currentDate) > 0 || ABSUtil.compareSQLDates(currentDate, cust.getDateInactive()) > 0) {
                    // The message tail depends on the return-to-stock radio: 1 means return to
                    // stock, anything else means ragging.
                    JOptionPane.showMessageDialog(this, res.getString("lblCustomer_Text") + " " + res.getString("msgis_not_active") + " " + (btnReturnToStockNU.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") : res.getString("msgragging_not_possible")), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            if (this.wearerEmployment != null && this.wearerEmployment.getWearer() != null) {
                Wearer wearer = (Wearer) ProxyAppServer.getInstance().getGarmentMgr().getWearerInfo(this.wearerEmployment.getWearer().getID());
                // Wearers are checked only on their date window. There is no isActive flag check
                // as for customers.
                if (ABSUtil.compareSQLDates(wearer.getDateActive(), currentDate) > 0 || ABSUtil.compareSQLDates(currentDate, wearer.getDateInactive()) > 0) {
                    JOptionPane.showMessageDialog(this, res.getString("lblWearer_Text") + " " + res.getString("msgis_not_active") + " " + (btnReturnToStockNU.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") : res.getString("msgragging_not_possible")), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            if (this.wearerInventory != null) {
                if (ABSUtil.compareSQLDates(this.wearerInventory.getDateActive(), currentDate) > 0 || ABSUtil.compareSQLDates(currentDate, this.wearerInventory.getDateInActive()) > 0) {
                    JOptionPane.showMessageDialog(this, res.getString("lblWearerInventory_Text") + " " + res.getString("msgis_not_active") + " " + (btnReturnToStockNU.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") : res.getString("msgragging_not_possible")), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            // The product-list lookup runs only when customer, product, size and finishing method
            // are all known. Otherwise this check is skipped.
            if (customer != null && wearerInventory != null && wearerInventory.getProduct() != null && wearerInventory.getSizeDefinition() != null && wearerInventory.getFinishingMethod() != null) {
                ProductListPerCustomer plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customer.getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), wearerInventory.getFinishingMethod().getID(), ABSUtil.fromDateToLong(currentDate));
                if (plpc == null) {
                    String msgPLPCNotActive = res.getString("msgPLPC") + " " +
                            res.getString("msgis_not_active") + " " +
                            (btnReturnToStockNU.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") : res.getString("msgragging_not_possible"));
                    JOptionPane.showMessageDialog(this, msgPLPCNotActive, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("msgFailed_to_check_replacement"));
        }
        return true;
    }

    /**
     * Entry point for the NU action. It collects the selected rows, validates, checks the stock
     * room restrictions and then dispatches to replace, return or rag.
     */
    public void actionReturnToStockOrRagReasonNU(ArrayList emblems) {

        this.emblems = emblems;

        // Clears the size and grade remembered from the previous run before a new run starts.
        this.previousSizeDefinitionNU = null;
        this.previousQualityGradeNU = null;

        this.nonUniqueItems = new ArrayList<NonUniqueItem>();

        // Only rows marked selected are acted on. A null table model leaves the list empty.
        ArrayList<NonUniqueItem> dataArray = garmentsTable.getTableModel().getDataArray();
        if (dataArray != null) {
            Iterator it = dataArray.iterator();
            while (it.hasNext()) {
                NonUniqueItem obj = (NonUniqueItem) it.next();
                if (obj.isSelected()) {
                    this.nonUniqueItems.add(obj);
                }
            }
        }

        // Validation runs after the selection is built. A failed validation cancels the whole
        // form, not just this action.
        boolean valid = validateNU();
        if (!valid) {
            this.actionBtnCancel();
            return;
        }

        // Remembered before dispatch, so the next run can preset the reason and the return or rag
        // choice.
        prevReasonCodeNU = (ReasonCode) cmbReasonNU.getSelectedItem();
        prevActionNU = btnReturnToStockNU.getSelectedValue();

        if (btnReturnToStockNU.getSelectedValue() == 1) {

            // Stock room restrictions apply only to return to stock when hasPSPOOS is set. Only
            // the first stock room location is checked.
            if (hasPSPOOS) {
                StockRoomLocation srl = null;
                if (this.stockRoomLocations != null) {
                    srl = this.stockRoomLocations.get(0);
                }

                try {

                    if (srl != null) {
                        // Reloads the location from the server so its location type is current. If
                        // the load fails, the method stops with an error dialog.
                        srl = (StockRoomLocation) ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(srl.getID(), StockRoomLocation.class);
                    }

                } catch (Exception ex) {
                    ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
                    return;
                }

                // The restriction is fetched lazily, once, for the receive-items action of the
                // selected stock room. Later calls reuse the cached value.
                if (this.oosRestriction == null && btnRowLocationNU.getStockRoom() != null) {
                    this.getStockRoomOOSRestriction(btnRowLocationNU.getStockRoom().getID(), OOSAction.ACTION_RECEIVE_ITEMS_ON_STOCK);
                }

                // Restriction 3 allows only location type 11. Restriction 4 also allows picking
                // locations. Either violation warns and aborts before anything is saved.
                if (this.oosRestriction != null && this.oosRestriction.getID() == 3L && srl != null && srl.getLocationType().getID() != 11L) {
                    JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlock"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                if (this.oosRestriction != null && this.oosRestriction.getID() == 4L && srl != null && srl.getLocationType().getID() != 11L && !srl.getLocationType().isPickingLocation()) {
                    JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlockOrPicking"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // Action 3 means replacement, whatever the return or rag choice. It goes through
            // actionReplace with the remembered reason code.
            if (btnActionNU.getSelectedValue() == 3) {
                actionReplace(prevReasonCodeNU);
            } else {
                actionReturnToStockNU(false);
            }
        } else if (btnActionNU.getSelectedValue() == 3) {
            actionReplace(prevReasonCodeNU);
        } else {
            actionRagNU(emblems, false);
        }
        // After a replacement the table is not repopulated here.
        if (btnActionNU.getSelectedValue() != 3) {
            this.garmentsTable.populate(this.wearerInventory);
        }

    }

    /**
     * Returns the selected NU items to stock. waitLock chooses between the blocking and the
     * no-wait server call. Both get identical arguments.
     */
    public void actionReturnToStockNU(boolean waitLock) {
        QualityGrade quality = (QualityGrade) this.cmbStockGradeNU.getSelectedItem();
        prevQualityGrade = (QualityGrade) this.cmbStockGradeNU.getSelectedItem();
        ReasonCode reason = (ReasonCode) this.cmbReasonNU.getSelectedItem();
        double enteredPercentage = (double) this.txtResidualValueNU.getValue();
        double calculatedPercentage = (double) this.txtCalculatedValueNU.getValue();
        try {
            btnReturnNU.setEnabled(false);
            Customer cust = this.customer;
            // Customer details are reloaded so the default BU and the budget flag are current. A
            // null customer ends up in the error dialog.
            cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(this.customer.getID());

            long sizeID = this.wearerInventory.getSizeDefinition().getID();
            // A visible length choice that differs from the inventory size replaces the size id,
            // so items can go back to stock under another length.
            if (this.cmbLengthNU.isVisible() && this.cmbLengthNU.getSelectedItem() != null &&
                    ((SizeDefinition) this.cmbLengthNU.getSelectedItem()).getID() != sizeID) {
                sizeID = ((SizeDefinition) this.cmbLengthNU.getSelectedItem()).getID();
            }

            // Without the stock room module, room id 0 and null locations are sent. With it, a
            // stock room must be selected.
            if (waitLock) {
                ProxyAppServer.getInstance().getScanMgr().returnToStockNonUniqueItem(nonUniqueItems, this.wearerInventory.getProduct().getID(),
                        sizeID,
                        cust.getID(),
                        cust.getDefaultBU().getID(),
                        wearerEmployment.getID(),
                        wearerEmployment.getDistributionPoint().getID(),
                        calculatedPercentage, enteredPercentage, reason,
                        quality.getID(), cbRelatedToCustomerNU.isSelected(),
                        normLifeTimeNU,
                        this.stockRoomModule ? this.btnRowLocationNU.getStockRoom().getID() : 0,
                        this.stockRoomModule ? this.stockRoomLocations : null, emblems, createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget(), this.btnActionNU.getSelectedValue());
            } else {
                ProxyAppServer.getInstance().getScanMgr().returnToStockNonUniqueItemNoWait(nonUniqueItems, this.wearerInventory.getProduct().getID(),
                        sizeID,
                        cust.getID(),
                        cust.getDefaultBU().getID(),
                        wearerEmployment.getID(),
                        wearerEmployment.getDistributionPoint().getID(),
                        calculatedPercentage, enteredPercentage, reason,
                        quality.getID(), cbRelatedToCustomerNU.isSelected(),
                        normLifeTimeNU,
                        this.stockRoomModule ? this.btnRowLocationNU.getStockRoom().getID() : 0,
                        this.stockRoomModule ? this.stockRoomLocations : null, emblems, createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget(), this.btnActionNU.getSelectedValue());
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_return_to"));
            return;
        } finally {
            // Always refreshes the wearer inventory view, even after an error.
            this.actionWearerInventorySelected();
        }
    }

    /**
     * Rags the selected NU items. The customer is loaded before the precondition checks, so a null
     * customer fails in the error handler before any of the messages below.
     */
    public void actionRagNU(ArrayList emblems, boolean waitLock) {
        RagReason ragReason = (RagReason) this.cmbRagReasonNU.getSelectedItem();
        prevRagReasonNU = (RagReason) this.cmbRagReasonNU.getSelectedItem();
        ReasonCode reason = (ReasonCode) this.cmbReasonNU.getSelectedItem();
        double enteredPercentage = (double) this.txtResidualValueNU.getValue();
        double calculatedPercentage = (double) this.txtCalculatedValueNU.getValue();

        try {
            this.btnReturnNU.setEnabled(false);

            Customer cust = this.customer;
            cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(this.customer.getID());

            // Each missing input shows a specific message and stops. The finally block still
            // refreshes the view.
            if (this.nonUniqueItems == null || this.nonUniqueItems.isEmpty()) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoLineSelected") + " " + res.getString("msgRagNUNotPossible"));
                return;
            }
            if (this.wearerInventory == null || this.wearerInventory.getProduct() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoProductSelected") + " " + res.getString("msgRagNUNotPossible"));
                return;
            }
            if (this.wearerInventory.getSizeDefinition() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoSizeSelected") + " " + res.getString("msgRagNUNotPossible"));
                return;
            }
            if (this.wearerEmployment == null || this.wearerEmployment.getDistributionPoint() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoWearerEmploymentSelected") + " " + res.getString("msgRagNUNotPossible"));
                return;
            }

            if (waitLock) {
                ProxyAppServer.getInstance().getScanMgr().ragNonUniqueItem(this.nonUniqueItems, this.wearerInventory.getProduct().getID(),
                        this.wearerInventory.getSizeDefinition().getID(),
                        cust.getID(),
                        cust.getDefaultBU().getID(),
                        wearerEmployment.getID(),
                        wearerEmployment.getDistributionPoint().getID(),
                        calculatedPercentage, enteredPercentage, reason,
                        ragReason, cbRelatedToCustomerNU.isSelected(),
                        normLifeTimeNU, emblems, createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget(), this.btnActionNU.getSelectedValue());
            } else {
                ProxyAppServer.getInstance().getScanMgr().ragNonUniqueItemNoWait(this.nonUniqueItems, this.wearerInventory.getProduct().getID(),
                        this.wearerInventory.getSizeDefinition().getID(),
                        cust.getID(),
                        cust.getDefaultBU().getID(),
                        wearerEmployment.getID(),
                        wearerEmployment.getDistributionPoint().getID(),
                        calculatedPercentage, enteredPercentage, reason,
                        ragReason, cbRelatedToCustomerNU.isSelected(),
                        normLifeTimeNU, emblems, createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget(), this.btnActionNU.getSelectedValue());
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_rag"));
            return;
        } finally {
            this.actionWearerInventorySelected();
        }
    }


    public void actionCheckRelatedToCustomer() {
        if (this.cbRelatedToCustomer.isSelected() && this.cbRelatedToCustomer.isEnabled()) {
            try {
                // Looks up the customer the item can be sent to. If none is found the user either
                // cancels the form or continues with the box unchecked. In both cases the related
                // customer ends up null.
                Customer cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedInfo(uniqueitem.getCustomer().getID());
                if (cust == null) {
                    int op = JOptionPane.showConfirmDialog(this, res.getString("msgItem_cannot_be_sent"), res.getString("msgError"), JOptionPane.YES_NO_OPTION);
                    if (op != JOptionPane.YES_OPTION) {
                        getParentDataEntryForm().actionCancel();
                        return;
                    } else {
                        cbRelatedToCustomer.setSelected(false);
                    }
                }
                uniqueitem.setRelatedCustomer(cust);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
                return;
            }
        } else {
            // An unchecked or disabled box always clears the related customer.
            uniqueitem.setRelatedCustomer(null);
        }
    }

    /**
     * Same check as the unique-item version, but against the form's customer. No related customer
     * is stored on the items here.
     */
    public void actionCheckRelatedToCustomerNU() {
        if (this.cbRelatedToCustomerNU.isSelected() && this.cbRelatedToCustomerNU.isEnabled()) {
            try {
                Customer cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedInfo(this.customer.getID());
                if (cust == null) {
                    int op = JOptionPane.showConfirmDialog(this, res.getString("msgItem_cannot_be_sent"), res.getString("msgError"), JOptionPane.YES_NO_OPTION);
                    if (op != JOptionPane.YES_OPTION) {
                        getParentDataEntryForm().actionCancel();
                        return;
                    } else {
                        cbRelatedToCustomerNU.setSelected(false);
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
                return;
            }
        }
    }
}
