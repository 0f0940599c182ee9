package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ModificationComboBox;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class JUniqueItem
   extends JABSPresentationObject
   implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {


    transient ABSResourceBundle res;
    transient ABSResourceBundle res2;
    transient ABSResourceBundle res3;

    private JABSRedisplayCustomer txtCustomer;
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private SizeDefinitionComboBox cmbSize;
    private QualityGradeComboBox cmbGrade;
    private OOSRestriction oosRestriction;
    private ModificationComboBox cmbModifications[];
    private StockRoomComboBox cmbStockRoom;
    private JABSRedisplayField txtRow;
    private JABSRedisplayField txtLocation;
    private RowLocationButton btnRowLocation;
    private transient IUniqueItem iUniqueItem;
    private Date today;
    private Product crtProduct;
    private Product innitialProduct;
    private SizeDefinition innitialSizeDefinition;
    private QualityGrade innitialQualityGrade;
    private StockRoom innitialStockRoom;
    private boolean innitialStoreWithStandardSize;
    private boolean reservationIsDone = false;
    private boolean lostReservationAlreadyAccepted = false;
    private boolean reservationChecked = false;
    private IssueGarmentsWODirectForm nonPoolDirectIssueForm;
    private IssueGarmentsWOFromStockForm nonPoolStockIssueForm;
    private IssueWorkOrderForm issueWorkOrderForm;
    private JDialog nonPoolDirectIssueDialog;
    private JDialog nonPoolStockIssueDialog;
    private WorkOrder lastWorkOrder;
    private boolean bProductModified;
    private boolean replaceStarted;
    private boolean refreshRowCodeLocation;
    private boolean isOutOfService = false;
    private int restrictionChangeProdSizeGrade = -1;

    protected void populateModificationsForProduct(long productID) {
        populateModificationsForProduct(productID, null);
    }

    protected void populateModificationsForProduct(long productID,
                                                   PersistentObject po) {
        // enableEditing(false) is called before the null check, so the editing state is read even
        // when there is no item to show.
        boolean enableModif = enableEditing(false);
        if (po == null) {
            return;
        }

        // Fills the modification combos from the item's stored modifications, keeping the current
        // selection when the stored one is in the valid list and otherwise adding it to the combo
        // so the saved value still shows.
        for (Iterator mol = (
           (UniqueItem) po).getAllUniqueItemModifications().
           iterator(); mol.hasNext();) {
            UniqueItemModification modific = (UniqueItemModification) mol.next();
            // The sequence number is one-based and indexes the combo array directly, so a stored
            // modification with sequence number n fills cmbModifications[n - 1]; a value outside
            // the array length throws here.
            int i = modific.getSequenceNumber() - 1;
            Modification savedModifications = (Modification)
               cmbModifications[i].getSelectedItem();

            ArrayList cmbValidModifications = cmbModifications[i].
               getValidLines();

            long uniqueItemModifId = modific.getID();
            long currentId = -1;
            boolean foundMatch = false;
            // The loop does not stop at the first match; foundMatch only records whether the
            // stored ID occurs anywhere in the valid lines.
            for (int j = 0; j < cmbValidModifications.size(); j++) {
                currentId = ( (Modification) cmbValidModifications.get(j)).
                   getID();
                // An ID of -1 never counts as a match, so an unset modification is never marked as
                // found.
                if (currentId == uniqueItemModifId && uniqueItemModifId != -1) {
                    foundMatch = true;
                }
            }
            // Restores the selection that was read before the valid-line scan, so the scan itself
            // leaves the user's choice unchanged.
            cmbModifications[i].setSelectedItem(savedModifications);

            // A stored modification that is no longer a valid line is rebuilt from its ID, code
            // and descriptions so the combo can still show it.
            if (!foundMatch && uniqueItemModifId != -1) {
                Modification obj = new Modification();
                obj.setID(uniqueItemModifId);
                if ( ( (UniqueItem) po).getAllUniqueItemModifications() != null) {
                    obj.setCode(modific.getCode());
                    obj.setAllDescriptions(modific.getAllDescriptions());
                }
                // The contains check keeps repeated calls from adding the same modification twice;
                // setDataArray is called again with the list it already holds so the model sees
                // the added row.
                if (!( (POCodeMLDescriptionTableModel) (POCodeMLDescriptionTableModel)
                      cmbModifications[i].getModel()).getDataArray().contains(obj)) {
                    ( (POCodeMLDescriptionTableModel) (POCodeMLDescriptionTableModel)
                     cmbModifications[i].getModel()).getDataArray().add(obj);
                    ( (POCodeMLDescriptionTableModel) (POCodeMLDescriptionTableModel)
                     cmbModifications[i].getModel()).setDataArray(( (
                       POCodeMLDescriptionTableModel) (
                       POCodeMLDescriptionTableModel)
                     cmbModifications[i].getModel()).getDataArray());

                    cmbModifications[i].setSelectedItem(obj);
                }
            }
            // A combo with no rows stays disabled even when editing is allowed.
            cmbModifications[i].setEnabled(enableModif &&
                                           cmbModifications[i].getModel().
                                           getSize() > 0);
            // Read again because the selection may have been replaced by the added modification
            // above.
            savedModifications = (Modification)cmbModifications[i].getSelectedItem();
            if (savedModifications != null) {
                savedModifications.setActive(isModificationActive(savedModifications.getID()));
                // Orange marks a value that moved from its group, is inactive, or is not among the
                // product's valid modifications; setNeedsColoring keeps the same three conditions
                // so later repaints agree.
                if (savedModifications.isMovedFromGroup() || !savedModifications.isActive() || !foundMatch) {
                    cmbModifications[i].getEditor().getEditorComponent().setBackground(
                       Color.ORANGE);
                }
                cmbModifications[i].setNeedsColoring(savedModifications.isMovedFromGroup() || !savedModifications.isActive()  ||  !foundMatch);
            }
            cmbModifications[i].backgroundColorForTextEditor();
            cmbModifications[i].setColoredStandard();
        }
    }

    protected void afterChoosingProduct() {
        if (crtProduct != null && !crtProduct.isActive()) {
            int option = JOptionPane.showConfirmDialog(
               this,
               res.getString(
                  "msgActiveProduct")
               , res.getString("msgWarning"),
               JOptionPane.YES_NO_OPTION,
               JOptionPane.WARNING_MESSAGE);
            // Refusing an inactive product clears it, and the code below then empties size and
            // modification choices.
            if (option != JOptionPane.YES_OPTION) {
                crtProduct = null;
                srfProduct.setPersistentObject(null);
                cmbProduct.setSelectedItem(null);
                if (srfProduct.isVisible()) {
                    srfProduct.requestFocus();
                }
                if (cmbProduct.isVisible()) {
                    cmbProduct.requestFocus();
                }
            }
        }

        // Only combos 1 and 2 are cleared; combo 0 keeps its contents when no product is chosen.
        if (crtProduct == null) {
            cmbSize.removeAllItems();
            for (int i = 1; i < 3; i++) {
                cmbModifications[i].removeAllItems();
                cmbModifications[i].setSelectedItem(null);
            }
            return;
        }

        cmbSize.refreshWithoutStar(crtProduct.getID());
        populateModificationsForProduct(crtProduct.getID());
        bProductModified = true;

        if (cmbSize.getSelectedItem() == null || cmbGrade.getSelectedItem() == null) {
            return;
        }

        // When the row and location fields already show the location found for the new selection
        // the refresh is told so with true; otherwise it gets false.
        StockRoomLocation stockRoomLocation = getStockLocation();
        if (stockRoomLocation != null &&
            txtRow.getText().equals(stockRoomLocation.getRowCode()) &&
            txtLocation.getText().equals(stockRoomLocation.getLocationCode())) {
            refreshRowLocationInfo(true);
        } else {
            refreshRowLocationInfo(false);
        }

        refreshRowCodeLocation = false;
    }

    /**
     * Asks the server whether a reservation exists, but only when the item has a stock room and a
     * size and grade are chosen, and at least one of product, size, grade or the standard-size
     * flag differs from the values loaded.
     */
    protected boolean checkForStockReservation() {
        if (iUniqueItem != null &&
            this.innitialStockRoom != null &&
            cmbSize.getSelectedItem() != null &&
            cmbGrade.getSelectedItem() != null &&
            (crtProduct == null ||
             !crtProduct.equals(this.innitialProduct) ||
             cmbSize.getSelectedItem() == null ||
             !cmbSize.getSelectedItem().equals(this.innitialSizeDefinition) ||
             cmbGrade.getSelectedItem() == null ||
             !cmbGrade.getSelectedItem().equals(this.innitialQualityGrade) ||
             storeWithStandardSize() != this.innitialStoreWithStandardSize)) {
            try {
                long customerID = -1;
                if (iUniqueItem.getRelatedCustomer() != null) {
                    customerID = iUniqueItem.getRelatedCustomer().getID();
                }
                // The query uses the values as first loaded, not the new selections, because the
                // reservation belongs to the stock the item is leaving. A customer ID of -1 stands
                // for an item with no related customer.
                reservationIsDone = ProxyAppServer.getInstance().
                   getStockRoomMgr().
                   stockReservationExists(
                      innitialStockRoom.getID(),
                      innitialProduct.getID(),
                      innitialSizeDefinition.getID(),
                      innitialQualityGrade.getID(),
                      customerID,
                      iUniqueItem.isCustomerOwned(),
                      !innitialStoreWithStandardSize);
                reservationChecked = true;
            } catch (Exception e) {
                // A failed check is taken as no reservation, so the user is not asked to give one
                // up; reservationChecked stays false and the next call tries again.
                reservationIsDone = false;
                ExceptionHandler.handleWithDialog(e,
                   res.getString("msgFailCheckRes"));
            }
            return reservationIsDone;
        } else {
            return false;
        }
    }

    /**
     * Returns true when saving may go on. Once the user agrees to lose the reservation the
     * question is not asked again for this form.
     */
    protected boolean acceptLoosingStockReservation() {
        if (!hasStockRoomModule() || lostReservationAlreadyAccepted) {
            return true;
        }
        // Only checks when no earlier check succeeded, so the answer is reused while the
        // selections stay the same.
        if (!reservationChecked) {
            checkForStockReservation();
        }
        if (!reservationIsDone) {
            return true;
        }
        int answer = JOptionPane.showConfirmDialog(this,
           res.getString("msgReserved"), res.getString("msgWarning"),
           JOptionPane.YES_NO_OPTION,
           JOptionPane.WARNING_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) {
            lostReservationAlreadyAccepted = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setParentFrame(Frame parentFrame) {
        super.setParentFrame(parentFrame);
        if (btnRowLocation != null) {
            btnRowLocation.setParentFrame(parentFrame);
        }
    }

    public void createUserInstructionsDlg(Frame parentFrame, boolean modal) {
        txtCustomer.createDialog(parentFrame, modal, "UniqueItem");
    }

    /**
     * Looks up the customer's product list entry with the item's finishing method first, then
     * falls back to -1 as the finishing-method ID when there is no method or no entry for it. Any
     * failure shows a dialog and returns null.
     */
    protected ProductListPerCustomer getPLPC(Customer cust) {
        ProductListPerCustomer plpcu = null;
        try {
            if (iUniqueItem.getFinishingMethod() != null) {
                plpcu = ProxyAppServer.getInstance().getScanMgr().
                   getProductListPerCustomer(
                      cust.getID(),
                      iUniqueItem.getProduct().getID(),
                      iUniqueItem.getSizeDefinition().getID(),
                      iUniqueItem.getFinishingMethod().getID(),
                      ABSUtil.fromDateToLong(today)
                      );
            }

            if (plpcu == null) {
                plpcu = ProxyAppServer.getInstance().getScanMgr().
                   getProductListPerCustomer(
                      cust.getID(),
                      iUniqueItem.getProduct().getID(),
                      iUniqueItem.getSizeDefinition().getID(),
                      -1,
                      ABSUtil.fromDateToLong(today)
                      );
            }
        } catch (Exception e) {
            ExceptionHandler.
               handleWithDialog(e, "");
            plpcu = null;
        }
        return plpcu;
    }

    /**
     * Opens the issue dialog for a work order line. Every early exit re-enables the bottom toolbar
     * and reopens the com ports, so callers are expected to have turned them off before calling.
     */
    private void actionIssue(WorkOrder workOrder, WorkOrderLine workOrderLine,
                             long uniqueItemToBeReplacedId) {
        try {
            boolean improvedIssueFromWOSC = ProxyAppServer.getInstance()
               .getBooleanSettingValue("IMPROVEDISSUEFROMWOSC");

            if (workOrder == null || workOrderLine == null) {
                setEnableBottomToolBar(true);
                openComports();
                return;
            }
            // The work order is fetched again from the server so status and workstation checks use
            // current data, not the copy passed in.
            WorkOrder wo = (WorkOrder) ProxyAppServer.getInstance().
               getGarmentMgr().
               getWorkOrderForIssue(workOrder.getID());
            // Status "30" gets the completed message and "40" the cancelled message; neither can
            // be issued.
            if (wo.getStatus().getCode().equals("30")
                  || wo.getStatus().getCode().equals("40")) {
                String errorMsg = res2.getString("msgCannotIss")
                      + " " + wo.getWorkOrderNumber() + ". "
                      + res2.getString("msgWasSet") + " ";
                if (wo.getStatus().getCode().equals("30")) {
                    errorMsg = errorMsg + res2.getString("msgCompleted");
                } else {
                    errorMsg = errorMsg + res2.getString("msgCancelled");
                }
                JOptionPane.showMessageDialog(this,
                                              errorMsg,
                                              res2.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                setEnableBottomToolBar(true);
                openComports();
                return;
            }

            Workstation wsProcessing = wo.getInProcessAtWorkStation();
            // A work order in process at another workstation cannot be issued here.
            if (wsProcessing != null
                  && wsProcessing.getID() !=
                  ABSSettings.getWorkstationSettings().getID()) {
                JOptionPane.showMessageDialog(this,
                                              res3.getString(
                   "lblWorkOrder_Text") + " " +
                                              wo.getWorkOrderNumber() + " " +
                                              res3.getString("msgWork_order_is21") +
                                              " " +
                                              wsProcessing.getCode() +
                                              " " +
                                              wsProcessing.getDescription() +
                                              "." +
                                              res3.getString(
                   "msgWork_order_is31"),
                                              res3.getString("msgError1"),
                                              JOptionPane.ERROR_MESSAGE);
                setEnableBottomToolBar(true);
                openComports();
                return;
            }
            // The previous work order is marked released at this workstation before the new one is
            // marked in use, so this workstation holds at most one.
            if (lastWorkOrder != null) {
                ProxyAppServer.getInstance().getGarmentMgr().
                   updateIssueAtWorkstation(lastWorkOrder, true);
            }
            lastWorkOrder = wo;
            ProxyAppServer.getInstance().getGarmentMgr().
               updateIssueAtWorkstation(wo, false);

            // Returns without re-enabling the toolbar or reopening the com ports when the order
            // has no wearer employment.
            if (wo.getWearerEmployment() == null) {
                return;
            }

            // 1 = direct delivery, 2 = delivery from stock
            if (wo.getDeliverFrom() == 1L) {
                // Each dialog is created once and reused. The direct-delivery form gets the work
                // order, line and replacement state on every call.
                if (nonPoolDirectIssueDialog == null) {
                    nonPoolDirectIssueDialog = createIssueDialog(0);
                }
                nonPoolDirectIssueForm.setWorkOrder(wo);
                nonPoolDirectIssueForm.setTitle(res2.getString("title1"));
                nonPoolDirectIssueForm.setSelectedWorkOrderLine(workOrderLine);
                nonPoolDirectIssueForm.setUniqueItemToBeReplaced(uniqueItemToBeReplacedId);
                nonPoolDirectIssueForm.setReplaceStarted(isReplaceStarted());
                nonPoolDirectIssueDialog.setVisible(true);
            } else if (wo.getDeliverFrom() == 2L) {
                if (nonPoolStockIssueDialog == null) {
                    // The stock-delivery forms get the work order, line and replacement ID only
                    // when the dialog is first built; later calls show the dialog with the values
                    // from that first call. The setting is read on every call but only matters on
                    // that first build.
                    if (improvedIssueFromWOSC) {
                        nonPoolStockIssueDialog = createIssueDialog(6);
                        issueWorkOrderForm.setWorkOrder(wo);
                        issueWorkOrderForm.setTitle(res2.getString("title2"));
                        issueWorkOrderForm.setSelectedWorkOrderLine(
                           workOrderLine);
                        issueWorkOrderForm.setUniqueItemToBeReplaced(
                           uniqueItemToBeReplacedId);
                    } else {
                        nonPoolStockIssueDialog = createIssueDialog(1);
                        nonPoolStockIssueForm.setWorkOrder(wo);
                        nonPoolStockIssueForm.setTitle(res2.getString("title2"));
                        nonPoolStockIssueForm.setSelectedWorkOrderLine(
                           workOrderLine);
                        nonPoolStockIssueForm.setUniqueItemToBeReplaced(
                           uniqueItemToBeReplacedId);
                        nonPoolStockIssueForm.setReplaceStarted(isReplaceStarted());
                    }
                }
                nonPoolStockIssueDialog.setVisible(true);
            } else {
                return;
            }
        } catch (Exception e) {
            ExceptionHandler.
               handleWithDialog(e, res2.getString("msgCannot"));
        }
    }

    /**
     * Hides the issue dialog and restores the form; if a replacement was started and its work
     * order is now completed ("30"), the replaced item goes back to stock. The replace flag is
     * always cleared at the end.
     */
    protected void exitIssueDialog(JDialog issueDlg, boolean stopIssue) {
        issueDlg.setVisible(false);

        try {
            openComports();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex,
               res.getString("msgComports_cannot_be"));
        }

        refreshBottomToolBar(getObject());

        try {
            if (getObject() instanceof UniqueItemNonPool) {
                UniqueItemNonPool uinp = (UniqueItemNonPool) getObject();
                if (isReplaceStarted() &&
                    uinp.getReplacementWorkOrderLine() != null) {

                    WorkOrderLine wol = (WorkOrderLine) ProxyAppServer
                       .getInstance().getGarmentMgr().getWorkOrderLine(
                          uinp.
                          getReplacementWorkOrderLine().getID());

                    WorkOrder wo = (WorkOrder) ProxyAppServer
                       .getInstance().getGarmentMgr().
                       getWorkOrderForIssue(wol.getWorkOrder().getID());

                    if (wo.getStatus().getCode().equals("30")) {
                        returnToStockAction();
                    }
                }

            }
        } catch (Exception e) {
            // Errors here are only logged, so closing the dialog still finishes and clears the
            // replace flag.
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
        setReplaceStarted(false);
    }


    private JDialog createIssueDialog(int issueType) {
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        IssueDialog dlg = new IssueDialog(issueType);
        this.setCursor(Cursor.getDefaultCursor());
        return dlg;
    }

    public void setReplaceStarted(boolean replaceStarted) {
        this.replaceStarted = replaceStarted;
    }

    public boolean isReplaceStarted() {
        return this.replaceStarted;
    }

    /**
     * Finds the stock room location for the chosen product, stock room, size, customer and
     * condition. Needs a selected grade, stock room and size; returns null if the server call
     * fails.
     */
    private StockRoomLocation getStockLocation() {
        long customerID = -1;
        String newCode = "N";
        QualityGrade qq = (QualityGrade) cmbGrade.getSelectedItem();
        // Condition code: "N" for a new garment, "U" for used and not defective, "D" for used and
        // defective. A grade marked both new and defective stays "N".
        if (!qq.isNewGarment() && !qq.isDefectItem()) {
            newCode = "U";
        } else if (!qq.isNewGarment() && qq.isDefectItem()) {
            newCode = "D";
        }

        Product prod = null;
        // The product comes from the search field when it is visible, otherwise from the combo,
        // matching whichever control the user sees.
        if (srfProduct != null && srfProduct.isVisible()) {
            prod = srfProduct.getSelectedProduct();
        } else {
            prod = (Product) cmbProduct.getSelectedItem();
        }

        if (iUniqueItem.getRelatedCustomer() != null) {
            customerID = iUniqueItem.getRelatedCustomer().getID();
        }

        StockRoomLocation stockRoomLocation = null;
        try {
            stockRoomLocation = ProxyAppServer.getInstance().getStockRoomMgr().
               getStockRoomLocationsUI(
                  prod.getID(),
                  ( (StockRoom) cmbStockRoom.getSelectedItem()).getID(),
                  ( (SizeDefinition) cmbSize.getSelectedItem()).getID(),
                  customerID,
                  iUniqueItem.isCustomerOwned(), newCode
                  );
        } catch (Exception ex) {
            stockRoomLocation = null;
        }

        return stockRoomLocation;
    }

    /**
     * Returns the restriction set for the given out-of-service action in this stock room, or null
     * when none is set or the lookup fails.
     */
    public OOSRestriction getStockRoomOOSRestriction(long stockroomID,
        long oosActionID) {
        OOSRestriction oosRestriction = null;
        try {
            ArrayList list = ProxyAppServer.getInstance().getStockRoomMgr()
               .getAllStockroomOOSActions(stockroomID);
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                StockroomOOSActions sooa = (StockroomOOSActions) i.next();
                if (sooa.getOOSAction().getID() == oosActionID) {
                    oosRestriction = sooa.getOOSRestriction();
                    break;
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        return oosRestriction;
    }

    /**
     * Marks product, size and grade in red for an out-of-service item and, under restriction 2,
     * blocks saving whenever any of the three differs from the loaded values.
     */
    private void colorFieldsForOOSAndDenySaving() {
        if (!hasPSPOOSModule()) {
            return;
        }

        isOutOfService = true;

         srfProduct.setEditorBackgroundColor(ABSStyleProperties.NEW_RED_COLOR);

        cmbSize.comboBoxEditor.txtEditor.
           setBackground(ABSStyleProperties.NEW_RED_COLOR);
        cmbSize.comboBoxEditor.txtEditor.
           setDisabledTextColor(Color.WHITE);

        cmbGrade.comboBoxEditor.txtEditor.
           setBackground(ABSStyleProperties.NEW_RED_COLOR);
        cmbGrade.comboBoxEditor.txtEditor.
           setDisabledTextColor(Color.WHITE);

        srfProduct.setToolTipText(res.getString("toolTipOutOfService"));
        cmbSize.setToolTipText(res.getString("toolTipOutOfService"));
        cmbGrade.setToolTipText(res.getString("toolTipOutOfService"));

        // Without a selected stock room the field keeps the restriction from an earlier call.
        if (cmbStockRoom != null && cmbStockRoom.getSelectedItem() != null) {
            oosRestriction = getStockRoomOOSRestriction(
                                     ((StockRoom) cmbStockRoom.getSelectedItem()).getID(),
                                     OOSAction.ACTION_MUI_CHANGE_PROD_SIZE_GRADE);
        }

        restrictionChangeProdSizeGrade = (oosRestriction != null) ?  (int) oosRestriction.getID() : -1;

        // restriction 2: product, size and grade may not be changed
        if (restrictionChangeProdSizeGrade == 2) {
            if (innitialProduct.getID() != srfProduct.getSelectedProduct().getID() ||
                innitialSizeDefinition.getID() !=  ((SizeDefinition) cmbSize.getSelectedItem()).getID() ||
                innitialQualityGrade.getID() != ((QualityGrade) cmbGrade.getSelectedItem()).getID()) {
                ((UniqueItemForm) getParentDataEntryForm()).setAllowedSave(false);
                ((UniqueItemForm) getParentDataEntryForm()).getBtnSave().setEnabled(false);
                // Clearing the changed flag keeps the form from treating the blocked edit as a
                // pending save.
                setSomethingChanged(false);
            }
            else {
                ((UniqueItemForm) getParentDataEntryForm()).setAllowedSave(true);
                // Save is only re-enabled when there is something to save.
                if (isSomethingChanged()) {
                    ((UniqueItemForm) getParentDataEntryForm()).getBtnSave().setEnabled(true);
                }
            }
        }
    }
}
