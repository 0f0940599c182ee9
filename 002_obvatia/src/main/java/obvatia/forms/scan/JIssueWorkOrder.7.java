package obvatia.forms.scan;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.garment.JABSWorkOrderSearchField;
import obvatia.forms.garment.StockReservationPerGradeNUForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.ScanMgrHelper;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.Cursor;
import java.util.ArrayList;
import javax.swing.JOptionPane;

public class JIssueWorkOrder extends JIssueGarments{
   

    private transient ABSResourceBundle res;
    protected JABSWorkOrderSearchField srfWorkOrder;
    protected JABSRedisplayField txtStatus;
    protected boolean isWorderActive = true;
    protected boolean calledFromReceiveItemsFromPO = false;
    StockReservationPerGradeNUForm nuForm = null;
    protected WorkOrder crtWorkOrder;
    int quantDirect = 0;
    private UniqueItem scannedUniqueItem = null;
    Boolean existsUi = null;
    private long purchaseOrderLineID = -1;

    /**
     * Issues the current work order line from the pool. The picked grade and
     * stock type are checked first; returns false when a check fails or the
     * user cancels.
     */
    protected boolean processAssignPool() {
        // Stops before any dialog or server call when the inherited validation fails.
        if (!super.validateObject())
            return false;

        // Reset on every call. Each check below can set it to a code from 1 to 7. The last code
        // set wins, and it is passed to both issuePoolItem calls.
        reference = 0;

        // The grade and stock-type checks run only when confirmPickNoScan is 1 and a pick list
        // line with a positive origin ID is loaded. Otherwise the issue goes ahead with reference
        // 0.
        if (confirmPickNoScan == 1 && pickListLineOriginID > 0 && pll != null) {
            String message = "";
            if (ui != null) {
                // We should check if the picked grade is the same as the scanned
                // grade.

                if (ui.getUniqueItemFixedInfo() == null) {
                    //We have to check if the requested grade is now the same as
                    //the picked grade.
                    if (btnGroupFromStock.getSelectedValue() == 1) {
                        // The grade combo takes precedence. The work order line's requested grade
                        // is used only when there is no combo.
                        QualityGrade requestedGrade = cmbQualityGrade != null ? (QualityGrade) cmbQualityGrade.getSelectedItem() : crtWorkOrderLine.getRequestedGrade();
                        int option = JOptionPane.showOptionDialog(this,
                                    res.getString("msgGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + " " + res.getString("msgIssuingGrade") + " " + requestedGrade.getCode() + res.getString("msgSure"),
                                    res.getString("Question"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    null,
                                    null,
                                    null);
                        // In a YES_NO_OPTION dialog, 1 is the NO answer. Closing the dialog
                        // returns -1, so it does not cancel the issue.
                        if (option == 1) {
                            return false;
                        }
                        // Stock type 1 with a different grade gives code 7. The two checks below
                        // need a stock type above 1, so at most one of these three fires.
                        if (pll.getStockType() == 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() != requestedGrade.getID()) {
                            message = res.getString("msgPickedGrade") + " " + requestedGrade.getCode() + " " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + ".\n" + res.getString("msgStockCorrections");
                            reference = 7;
                        }
                        // Stock type above 1 splits on whether the grades match: same grade gives
                        // code 2, a different grade gives code 3.
                        if (pll.getStockType() > 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() == requestedGrade.getID()) {
                            message = res.getString("msgPickedStockType") + " (not unique) " + res.getString("msgDoNotMatchStockType") + " (unique) " + ".\n" + res.getString("msgStockCorrections");
                            reference = 2;
                        }
                        if (pll.getStockType() > 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() != requestedGrade.getID()) {
                            message = res.getString("msgPickedGrade") + " " + requestedGrade.getCode() + " " + res.getString("msgAndStockType") + " (not unique) " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + " " + res.getString("msgAndStockType") + " (unique) " + ".\n" + res.getString("msgStockCorrections");
                            reference = 3;
                        }
                    }
                } else {
                    // With fixed info on the unique item, a grade mismatch against the original
                    // grade gives code 1. The stock-type checks run only when the grades agree.
                    if (originalQualityGrade != null && originalQualityGrade.getID() != pll.getStockReservationPerGrade().getQualityGrade().getID()) {
                        message = res.getString("msgPickedGrade") + " " + originalQualityGrade.getCode() + " " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + ".\n" + res.getString("msgStockCorrections");
                        reference = 1;
                    } else {
                        // Stock type 1 on a unique item with fixed info always gives code 4.
                        if (pll.getStockType() == 1) {
                            message = res.getString("msgPickedStockType") + " (unique) " + res.getString("msgDoNotMatchStockType") + " (not unique).\n" + res.getString("msgStockCorrections");
                            reference = 4;
                        } else {
                            try {
                                // The number of modifications decides the mismatch. Type 2 with
                                // one or more gives code 5; type 3 with none gives code 6. Other
                                // combinations keep reference at 0.
                                long numModif = ProxyAppServer.getInstance().getScanMgr().getNoOfExistingModifications(ui.getID());
                                if (pll.getStockType() == 2 && numModif >= 1) {
                                    message = res.getString("msgPickedStockType") + " " + res.getString("msgStoreModification") + " " +
                                                res.getString("msgDoNotMatchStockType") + " " + res.getString("msgStoreStandardSize") + ".\n" +
                                                res.getString("msgStockCorrections");
                                    reference = 5;
                                }
                                if (pll.getStockType() == 3 && numModif <= 0) {
                                    message = res.getString("msgPickedStockType") + " " + res.getString("msgStoreStandardSize") + " " +
                                                res.getString("msgDoNotMatchStockType") + " " + res.getString("msgStoreModification") + ".\n" +
                                                res.getString("msgStockCorrections");
                                    reference = 6;
                                }
                            } catch (Exception ex) {
                                // If the lookup fails, the error is shown and reference keeps its
                                // value. The issue then continues without the confirmation below.
                                ExceptionHandler.handleWithDialog(ex, ex.getMessage());
                            }
                        }
                    }
                }
            } else {
                // With no scanned item, the same grade prompt and codes 7, 2 and 3 apply as in the
                // branch above.
                if (btnGroupFromStock.getSelectedValue() == 1) {
                    QualityGrade requestedGrade = cmbQualityGrade != null ? (QualityGrade) cmbQualityGrade.getSelectedItem() : crtWorkOrderLine.getRequestedGrade();
                    int option = JOptionPane.showOptionDialog(this,
                                res.getString("msgGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + " " + res.getString("msgIssuingGrade") + " " + requestedGrade.getCode() + res.getString("msgSure"),
                                res.getString("Question"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                null,
                                null);
                    if (option == 1) {
                        return false;
                    }
                    if (pll.getStockType() == 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() != requestedGrade.getID()) {
                        message = res.getString("msgPickedGrade") + " " + requestedGrade.getCode() + " " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + ".\n" + res.getString("msgStockCorrections");
                        reference = 7;
                    }
                    if (pll.getStockType() > 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() == requestedGrade.getID()) {
                        message = res.getString("msgPickedStockType") + " (not unique) " + res.getString("msgDoNotMatchStockType") + " (unique) " + ".\n" + res.getString("msgStockCorrections");
                        reference = 2;
                    }
                    if (pll.getStockType() > 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() != requestedGrade.getID()) {
                        message = res.getString("msgPickedGrade") + " " + requestedGrade.getCode() + " " + res.getString("msgAndStockType") + " (not unique) " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + " " + res.getString("msgAndStockType") + " (unique) " + ".\n" + res.getString("msgStockCorrections");
                        reference = 3;
                    }
                }
            }
            // A second confirmation is shown only when a check produced a code. Answering NO here
            // cancels the issue.
            if (reference > 0) {
                int option = JOptionPane.showOptionDialog(this,
                            message,
                            res.getString("Question"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            null,
                            null);
                if (option == 1) {
                    return false;
                }
            }
        }

        // Reset so that a split quantity left over from an earlier issue cannot carry into this
        // one.
        quantDirect = 0;

        ArrayList uiEmblemLines = null;

        boolean isDirectIssue = direct;
        // A direct issue is treated as a normal issue when the scanned unique item exists and its
        // status code is "10". The direct field itself is left unchanged.
        if (direct && existsUi != null && existsUi &&
                    scannedUniqueItem.getStatus().getCode().equals("10")) {
            isDirectIssue = false;
        }
        try {
            //This code block is common for Workorderlines and Purchase order line
            if (emblemTemplateLines != null && emblemTemplateLines.size() > 0) {
                // Emblems are looked up for the unique item, or with -1 when nothing was scanned.
                // The available stock is checked before anything is issued.
                uiEmblemLines =
                            ProxyAppServer.getInstance().getScanMgr().
                                        getUniqueIemEmblemsToAttachWOL(crtWorkOrderLine.getID(),
                                        ui != null ? ui.
                                        getID() : -1);
                // A quantity of 0 counts as 1, here and in the other quantity checks below.
                int qty = panelAssignIDCode.getQuantity();
                if (qty == 0) {
                    qty = 1;
                }
                if (uiEmblemLines != null &&
                            !EmblemAttachDlg.checkAvailableStockEmblems(this,
                                        qty, uiEmblemLines)) {
                    return false;
                }
            }

            WorkOrder workOrder = (WorkOrder) getCurrentObject();
            QualityGrade issuedQualityGrade = (QualityGrade) cmbQualityGrade.getSelectedItem();

            boolean isWorkOrderLineLinkedToPickList = false;
            // The pick-list check applies only when the order delivers from 2, advanced picking is
            // on, and the stock room registers picking for this pool. The customer pool is used
            // when there is a customer, the general pool when there is none. Calls from the
            // purchase-order receipt path and direct issues skip it.
            if (!calledFromReceiveItemsFromPO && !isDirectIssue &&
                        crtWorkOrder.getDeliverFrom() == 2 &&
                        hasADVANCEDPICKING &&
                        ((crtWorkOrder.getCustomer() != null && crtWorkOrder.getProcessingStockRoom().isRegisterPickingForCustomerPool()) ||
                        ((crtWorkOrder.getCustomer() == null && crtWorkOrder.getProcessingStockRoom().isRegisterPickingForGeneralPool())))) {
                ArrayList possibleStatuses = new ArrayList();
                possibleStatuses.add(30);
                possibleStatuses.add(50);
                // The line must be linked to a pick list with status 30 or 50. If the lookup
                // throws, the error is handled and the flag stays false. The issue then continues
                // without the linked-to-pick-list marking.
                try {
                    isWorkOrderLineLinkedToPickList = ProxyAppServer.getInstance().
                                getScanMgr().isWorkOrderLineLinkedToPickList(crtWorkOrderLine.getID(),
                                                possibleStatuses);

                    if (!isWorkOrderLineLinkedToPickList) {
                        JOptionPane.showMessageDialog(this, res.getString("msgNoItemsPicked"),
                                    res.getString("msgError1"),
                                    JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }

            ArrayList stockReservations = null;
            long qtyNonUnique = 0;
            // Sums the non-unique quantity over all mixed reservations for this line.
            boolean issueUnique = isCodeUniquely();
            ArrayList reservationsNU = getMixedStockReservationsPerGrade();
            if (reservationsNU != null && reservationsNU.size() > 0) {
                for (int j = 0; j < reservationsNU.size(); j++) {
                    qtyNonUnique += ((StockReservationPerGrade) reservationsNU.get(j)).getQtyNonUnique();
                }
            }

            // Applies when coding uniquely, not generating, and the scanned item is not known to
            // exist. Here issueUnique reduces to (direct || qtyNonUnique <= 0). For example, with
            // qtyNonUnique 3 and not direct, it becomes false and non-unique stock is used.
            if (!panelAssignIDCode.isGenerateSelected() && issueUnique &&
                        (existsUi == null || !existsUi)) {
                issueUnique = !issueUnique || direct ||
                            qtyNonUnique <= 0;
                // With delivery from 2 and no non-unique stock at all, one item is set aside for
                // direct issue.
                quantDirect = (crtWorkOrder.getDeliverFrom() == 2 && qtyNonUnique == 0 ? 1 : quantDirect);
            }

            // The reservation step runs only for products that record passive stock. It applies
            // when generating or issuing non-unique stock, outside advanced pool picking, and
            // never for direct issues or purchase-order receipts.
            if (!calledFromReceiveItemsFromPO && !isDirectIssue && (panelAssignIDCode.isGenerateSelected() ||
                        !issueUnique) &&
                        crtWorkOrderLine.getProduct().isRecordPassiveStock() &&
                        !(hasADVANCEDPICKING &&
                        ((crtWorkOrder.getCustomer() != null && crtWorkOrder.getProcessingStockRoom().isRegisterPickingForCustomerPool()) ||
                        ((crtWorkOrder.getCustomer() == null && crtWorkOrder.getProcessingStockRoom().isRegisterPickingForGeneralPool()))))) {
                StockRoom defaultStockRoom = null;

                if (getCurrentObject() != null) {
                    defaultStockRoom = ((WorkOrder) getCurrentObject()).getProcessingStockRoom();
                } else {
                    defaultStockRoom = null;
                }
                // Any earlier reservation form is disposed before a new one is created, so only
                // one is open.
                if (nuForm != null) {
                    nuForm.dispose();
                    nuForm = null;
                }
                QualityGrade grade = (QualityGrade) cmbQualityGrade.getSelectedItem();
                nuForm = new StockReservationPerGradeNUForm(getParentFrame());
                boolean existsWOLRForUnfSize = false;
                Boolean existsWOLRForAlternativeSize = null;

                //Check if WorkOrderlineRes exists for the unfinished size of the configured
                //size set.

                try {
                    // The reservation lookup for the unfinished size is limited to stock type 1 on
                    // this product and line. A failure only shows a dialog and leaves the flags
                    // false or null.
                    if (crtWorkOrderLine.getSizeDefinition().
                                getUnfinishedSizeDefinition() != null) {
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("sizeDefID", 1,
                                    crtWorkOrderLine.getSizeDefinition().
                                    getUnfinishedSizeDefinition().getID(), 9);
                        sc.addCondition("productID", 1, crtWorkOrderLine.getProduct().getID(), 9);
                        sc.addCondition("stockType", 1, 1, 9);
                        sc.addCondition("workOrderLineID", 1, crtWorkOrderLine.getID(), 9);

                        existsWOLRForUnfSize =
                                    ProxyAppServer.getInstance().
                                    getStockRoomMgr().
                                    existsWorkOrderlineReservation(sc);
                    }
                    // Stays null when the product has no alternative-size reservation. This lets
                    // the form tell "not checked" apart from "none found".
                    if (crtWorkOrderLine.getProduct().isAlternativeSizeReservation()) {
                        existsWOLRForAlternativeSize =
                                    ProxyAppServer.getInstance().
                                    getStockRoomMgr().
                                    existsWorkOrderlineReservationForAlternativeSize(crtWorkOrderLine.getSizeDefinition().getID(),
                                            crtWorkOrderLine.getProduct().getID(), 1, crtWorkOrderLine.getID());
                    }
                } catch (Exception ex1) {
                    ExceptionHandler.handleWithDialog(ex1, "WorkOrderLineRes not found!");
                }

                // A single reservation with non-unique quantity is used without showing the form.
                // Its ordered count goes up by 1 for a non-unique scan, or by the entered quantity
                // when generating. The direct split is cleared.
                if (reservationsNU != null && reservationsNU.size() == 1 && ((StockReservationPerGrade) reservationsNU.get(0)).getQtyNonUnique() > 0) {
                    stockReservations = reservationsNU;
                    if (isCodeUniquely() && !issueUnique && !direct) {
                        ((StockReservationPerGrade) reservationsNU.get(0)).setQtyNonUniqueOrdered(((StockReservationPerGrade) reservationsNU.get(0)).getQtyNonUniqueOrdered() + 1);
                    } else if (panelAssignIDCode.isGenerateSelected()) {
                        ((StockReservationPerGrade) reservationsNU.get(0)).setQtyNonUniqueOrdered(((StockReservationPerGrade) reservationsNU.get(0)).getQtyNonUniqueOrdered() + (panelAssignIDCode.getQuantity()));
                    }
                    quantDirect = 0;
                } else {
                    // Otherwise the user picks reservations. Cancelling aborts the issue, and the
                    // form also supplies the direct-issue quantity.
                    nuForm.show(crtWorkOrderLine.getProduct(),
                                crtWorkOrderLine.getSizeDefinition(),
                                (panelAssignIDCode.getQuantity() == 0 ? 1 : panelAssignIDCode.getQuantity()),
                                workOrder.getCustomer(),
                                productListPerCustomer == null ? false : productListPerCustomer.isCustomerRelated(),
                                grade,
                                existsWOLRForUnfSize,
                                existsWOLRForAlternativeSize,
                                defaultStockRoom, crtWorkOrderLine.getID());
                    if (nuForm.isCancel()) {
                        return false;
                    } else {
                        stockReservations = nuForm.getStockReservations();
                        quantDirect = nuForm.getIssueDirectQty();
                    }
                }
            }
            // A direct issue draws from unique stock whenever IDs are not generated. Other issues
            // also require issueUnique.
            if (!isDirectIssue) {
                fromUniqueStock = issueUnique && !panelAssignIDCode.isGenerateSelected();
            } else {
                fromUniqueStock = !panelAssignIDCode.isGenerateSelected();
            }
            String IDCode = panelAssignIDCode.getIDCode();

            // An item with a temporary ID gets a change-ID dialog. The ID sent to the server is
            // then read back from the item's primary ID, which replaces the typed code.
            if (ui != null && ui.getUniqueItemFixedInfo().isTemporaryID() &&
                        !isDirectIssue &&
                        fromUniqueStock) {
                try {
                    try {

                        if (changeIDCodeform != null) {
                            changeIDCodeform.dispose();
                        }
                        changeIDCodeform = new ChangeIDCode(getParentFrame(), this,
                                    ProxyAppServer.getInstance().getConfigurationMgrHelper().
                                    getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().
                                    getID(),
                                    1),
                                    ui, null, false);

                        IDCode = ui.getPrimaryID();

                    } catch (Exception ex) {
                        ExceptionHandler.handleWithDialog(ex, ex.getMessage());
                    }
                } finally {
                }
            }

            // With per-workstation printers, the label layout is confirmed only for the first
            // issue after a new line is chosen. Resetting the flag keeps the dialog from showing
            // again for the same line.
            if (isPrinterDefinedPerWorkStation && newLineSelected) {

                newLineSelected = false;
                isWearerChanged = false;
                if (workOrder.getCustomer() != null) {
                    codeLabelLayout = workOrder.getCustomer().getCodeLabelLayout();
                }

                try {
                    if (codeLabelLayout != null) {
                        // Reloads the customer's layout by ID. A load failure is handled, and the
                        // unreloaded layout is kept.
                        codeLabelLayout = (LabelLayout) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(codeLabelLayout.getID(), LabelLayout.class);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                ConfirmPrintLabelsDialog confirmPrintLabels = new ConfirmPrintLabelsDialog(getParentFrame(), codeLabelLayout,
                            null, true, false, true, false) {
                            public void actionPerformOKEnterKey() {
                                codeLabelLayout = (LabelLayout) cmbCodeLayout.getSelectedItem();
                            }
                };

                codeLabelLayout = confirmPrintLabels.getSelectedCodeLabelLayout();
            }
            //This code block is common for Workorderlines and Purchase order line

            ArrayList selectedEmblemTemplateLines = new ArrayList();

            //If the scanned uniqueItem has the emblems not detached
            if (ui != null && ProxyAppServer.getInstance().
                        getScanMgr().shouldDetachEmblems(ui.getID(), -1, crtWorkOrderLine.getID())) {
                //Detach the emblems
                new DetachEmblemDialog(getParentFrame(), absPresentationObject, ui,
                            null, 1, 6);
            }

            // The emblem dialog appears only when the template has lines and the earlier lookup
            // returned emblems.
            if (emblemTemplateLines != null && emblemTemplateLines.size() > 0 && uiEmblemLines != null && uiEmblemLines.size() > 0) {
                boolean showPutMissingFlag = false;
                // The missing-emblem flag is offered only when auto-flagging is defined. For a
                // scanned item, it is offered only if the item has no auto flag 11 yet.
                if (autoFlagMissingEmblemDefined) {
                    if (ui == null) {
                        showPutMissingFlag = true;
                    } else {
                        showPutMissingFlag = !ProxyAppServer.getInstance().getScanMgr().hasAutoFlagDefined(ui.getID(), 11);
                    }
                }

                int qty = panelAssignIDCode.getQuantity();
                if (qty == 0) {
                    qty = 1;
                }
                EmblemAttachDlg dlg =
                            new EmblemAttachDlg(getParentFrame(), uiEmblemLines, qty,
                            showPutMissingFlag, 1,
                            null,
                            panelAssignIDCode.isGenerateSelected(), this.crtWorkOrder.getProcessingStockRoom());
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                selectedEmblemTemplateLines = dlg.getUIEmblems();
            }

            long customerID = -1;
            if (workOrder.getCustomer() != null) {
                customerID = workOrder.getCustomer().getID();
            }

            boolean isCustomerOwnedStock = false;
            boolean isCustomerRelatedStock = false;

            if (!isDirectIssue) {
                isCustomerRelatedStock = cbCustomerRelated.isSelected();
            }

            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            long uiID = -1;
            // Stays -1 when IDs are generated, so a scanned item is never sent along with a
            // generate request.
            if (scannedUniqueItem != null && !panelAssignIDCode.isGenerateSelected()) {
                uiID = scannedUniqueItem.getID();
            }

            double replacementPrice = 0;
            boolean issueAsLeaseItem = false;

            // The replacement price is 0 when there is no customer product list or no current
            // price of type 3. Billing method 5 makes it a lease issue.
            if (productListPerCustomer != null) {
                GenericPrice genericPrice = productListPerCustomer.getCurrentPrice(3);
                if (genericPrice != null) {
                    replacementPrice = genericPrice.getPrice();
                }
                issueAsLeaseItem = productListPerCustomer.getBillingMethod() == 5;
            }
            long newStatusID = -1;
            // The pick-list origin comes from whichever of the two parent forms hosts this panel,
            // and is null for any other parent.
            PickListLineOrigin plo =
                        getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm ?
                        ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).
                        pickListLineOrigin :
                        getParentDataEntryForm() instanceof IssueGarmentsForm ?
                        ((IssueGarmentsForm) getParentDataEntryForm()).
                        pickListLineOrigin : null;

            // When the entered quantity exceeds a positive direct quantity, the direct part is
            // issued in a separate first call. For example, generating 5 with quantDirect 2 sends
            // 2 here and then 3 in the call below, with 0 direct.
            if ((Integer) panelAssignIDCode.txtQuantity.getValue() > quantDirect && quantDirect > 0) {
                //We have to insert two records
                //One for the quantity for issue and one for the quantity for issue Direct
                ArrayList statusIDAndPrintQueue =
                            ProxyAppServer.getInstance().getScanMgr().
                            issuePoolItem(panelAssignIDCode.
                                        rbScanOrGenerate.getSelectedValue() == 1 &&
                                        stockReservations != null &&
                                        stockReservations.size() > 0 ?
                                        true :
                                        issueUnique, isDirectIssue,
                                        (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 2),
                                        panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 ? 1 :
                                        quantDirect,
                                        workOrder.getID(),
                                        crtWorkOrderLine.getID(),
                                        customerID,
                                        crtWorkOrderLine.getProduct().getID(),
                                        issuedSize.getID(),
                                        crtWorkOrderLine.getFinishingMethod().
                                        getID(),
                                        crtWorkOrderLine.getReasonCode().getID(),
                                        crtWorkOrderLine.getRequestedGrade().
                                        getID(),
                                        issuedQualityGrade.getID(),
                                        IDCode,
                                        codeLabelLayout != null ?
                                        codeLabelLayout.getID() :
                                        -1,
                                        -1,
                                        selectedEmblemTemplateLines,
                                        ABSUtil.fromDateToLong(dfEndDateRent.getSQLDate()),
                                        isCustomerOwnedStock,
                                        isCustomerRelatedStock,
                                        uiID,
                                        calledFromReceiveItemsFromPO,
                                        issueAsLeaseItem,
                                        replacementPrice,
                                        false,
                                        ABSUtil.fromDateToLong(null),
                                        null,
                                        false,
                                        stockReservations,
                                        panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 ? 1 :
                                        quantDirect,
                                        fromUniqueStock,
                                        getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm ? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListId : getParentDataEntryForm() instanceof IssueGarmentsForm ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListId : -1,
                                        plo != null ? plo.getID() : -1,
                                        isWorkOrderLineLinkedToPickList,
                                        pll,
                                        reference,
                                        purchaseOrderLineID,
                                        null,
                                        workOrder.getReferenceImmediateIssue(),
                                        allowChipNowLater > 0 ? rbChipItems.getSelectedValue() : -999);

                // The returned status is overwritten by the second call below, so only the final
                // status is shown.
                newStatusID =
                            ScanMgrHelper.printLabelsForIssue(statusIDAndPrintQueue);

            }
            // In scan mode (1), one item is issued. Otherwise, with 5 entered and quantDirect 2,
            // this gives 3. With quantDirect 0 it gives the full 5.
            int qtyToIssue = panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 ? 1 : (((Integer) panelAssignIDCode.txtQuantity.getValue()) > quantDirect && quantDirect > 0 ? (Integer) panelAssignIDCode.txtQuantity.getValue() - quantDirect : (Integer) panelAssignIDCode.txtQuantity.getValue());
            // In scan mode, the whole quantDirect is passed as direct. Otherwise it is 0 when the
            // first call already issued the direct part.
            int qtyToIssueDirect = panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 ? quantDirect : (((Integer) panelAssignIDCode.txtQuantity.getValue()) > quantDirect && quantDirect > 0 ? 0 : quantDirect);

            ArrayList statusIDAndPrintQueue =
                        ProxyAppServer.getInstance().getScanMgr().
                        issuePoolItem(panelAssignIDCode.
                                    rbScanOrGenerate.getSelectedValue() == 1 &&
                                    stockReservations != null &&
                                    stockReservations.size() > 0 ?
                                    true :
                                    issueUnique,
                                    isDirectIssue,
                                    (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 2),
                                    qtyToIssue,
                                    workOrder.getID(),
                                    crtWorkOrderLine.getID(),
                                    customerID,
                                    crtWorkOrderLine.getProduct().getID(),
                                    issuedSize.getID(),
                                    crtWorkOrderLine.getFinishingMethod().getID(),
                                    crtWorkOrderLine.getReasonCode().getID(),
                                    crtWorkOrderLine.getRequestedGrade().getID(),
                                    issuedQualityGrade.getID(),
                                    IDCode,
                                    codeLabelLayout != null ? codeLabelLayout.
                                    getID() : -1,
                                    -1,
                                    selectedEmblemTemplateLines,
                                    ABSUtil.fromDateToLong(dfEndDateRent.getSQLDate()),
                                    isCustomerOwnedStock,
                                    isCustomerRelatedStock,
                                    uiID,
                                    calledFromReceiveItemsFromPO,
                                    issueAsLeaseItem,
                                    replacementPrice,
                                    false,
                                    ABSUtil.fromDateToLong(null),
                                    null,
                                    false,
                                    stockReservations,
                                    qtyToIssueDirect,
                                    fromUniqueStock,
                                    getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm ? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListId : getParentDataEntryForm() instanceof IssueGarmentsForm ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListId : -1,
                                    plo != null ? plo.getID() : -1,
                                    isWorkOrderLineLinkedToPickList,
                                    pll,
                                    reference,
                                    purchaseOrderLineID,
                                    null,
                                    workOrder.getReferenceImmediateIssue(),
                                    allowChipNowLater > 0 ? rbChipItems.getSelectedValue() : -999);

            newStatusID =
                        ScanMgrHelper.printLabelsForIssue(statusIDAndPrintQueue);
            // The status returned after printing is loaded so its description can be shown. An
            // empty text is used when no description exists in the current language.
            Status newStatus = (Status) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(newStatusID, Status.class);

            if (newStatus.getDescription(
                        ABSSettings.getCurrentLanguage()) != null) {
                txtStatus.setText(
                            newStatus.getDescription(
                            ABSSettings.getCurrentLanguage()).getDescription());
            } else {
                txtStatus.setText("");
            }

            int quantity = panelAssignIDCode.getQuantity();
            if (quantity == 0) {
                quantity = 1;
            }

            // The filled count goes up by the entered quantity, with 0 counting as 1.
            crtWorkOrderLine.setQuantityFilled(crtWorkOrderLine.getQuantityFilled() + quantity);

            // For pick-list issues, the default becomes the pending quantity of the origin. When
            // nothing is pending, the hosting form is closed.
            if (pickListLineOriginID > 0) {
                PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);
                ploDefaultQty = ploTemp.getPendingQty();
                maxQtyAllowed = ploTemp.getMaxQtyAllowed();
                panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
                if (ploDefaultQty <= 0) {
                    if (getParentDataEntryForm() instanceof
                                IssuePoolGarmentsDirectForm) {
                        ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).
                                    actionExit();
                    }
                    if (getParentDataEntryForm() instanceof IssueGarmentsForm) {
                        ((IssueGarmentsForm) getParentDataEntryForm()).
                                    actionExit();
                    }
                }
            } else {
                panelAssignIDCode.setDefaultQuantity((int) crtWorkOrderLine.
                            getQuantityTODO());
            }

            tablePanel.getTable().repaint();

            // Status "30" ends issuing for this work order. The grade combo is disabled and focus
            // goes back to the work-order field.
            if (newStatus.getCode().equals("30")) {
                JOptionPane.showMessageDialog(this,
                            res.getString("msgWork_order_completed_"),
                            res.getString("msgWarning"),
                            JOptionPane.INFORMATION_MESSAGE);
                isWorderActive = false;
                srfWorkOrder.requestFocus();
                cmbQualityGrade.setEnabled(false);
                if (!calledFromReceiveItemsFromPO && getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) {
                    ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).actionExit(false);
                }
            }
            // On the purchase-order receipt path, the direct form closes once the line is no
            // longer active.
            if (calledFromReceiveItemsFromPO && !crtWorkOrderLine.isActive() &&
                        getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) {
                ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).
                            actionExit();
            }
        } catch (Exception e) {
            // The error is shown here, but execution then goes on below, so the method still
            // returns true after a failed issue.
            ExceptionHandler.handleWithDialog(e,
                        res.getString("msgCannot_issue_item_s_"));
        } finally {
            // Always restores the cursor and puts focus on the ID field if it is enabled,
            // otherwise on the quantity field.
            setCursor(Cursor.getDefaultCursor());
            if (panelAssignIDCode.txtIDCode.isEnabled()) {
                panelAssignIDCode.txtIDCode.requestFocus();
            } else {
                panelAssignIDCode.txtQuantity.requestFocus();
            }
        }
        // The scanned item is cleared so the next issue must scan again.
        ui = null;
        processIssueFinished();
        return true;
    }

}
