package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.DTONumber2;
import obvatia.forms.MainFrame;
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
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Issue form for work orders: assigns or generates ID codes for non-pool items on the current work
 * order line and issues them directly or from stock.
 */
public class JIssueWorkOrder extends JIssueGarments {

  private transient ABSResourceBundle res;

  protected JABSWorkOrderSearchField srfWorkOrder;

  protected JABSRedisplayField txtStatus;

  protected boolean isWorderActive = true;

  protected boolean calledFromReceiveItemsFromPO = false;

  StockReservationPerGradeNUForm nuForm = null;

  protected WorkOrder crtWorkOrder;

  int quantDirect = 0;

  int ssConfirmEmblemOption = 0;

  private long uniqueItemToBeReplacedId = -1L;

  private UniqueItem scannedUniqueItem = null;

  boolean allowIssueMoreThanRequestSetting;

  Boolean existsUi = null;

  private boolean restoreColor = false;

  private long purchaseOrderLineID = -1;

  private int updateGradeUponIssue;

  private boolean isDefaultUpdateGradeUponIssue;

  /**
   * Runs the whole issue of the selected work order line. Returns false when a check fails or the
   * user cancels, and the caller must treat that as "nothing issued". Returns true both after a
   * successful issue and after an exception has been shown to the user. It also returns true,
   * skipping processIssueFinished(), when the modifications dialog is not confirmed.
   */
  protected boolean processAssignNonPool() {
    if (!super.doProcessAssign()) {
      return false;
    }

    try {
      if (!validateObject()) {
        return false;
      }

      // The inventory copy is only replaced by a phase-in inventory further down. The live
      // wearerInventory is still what the server calls receive.
      WearerInventory wiForIssue = (WearerInventory) wearerInventory.makeCopy();
      DTONumber2 dtoPhaseInQty = null;

      boolean issueUnique = isCodeUniquely();

      /*
       * Set the direct flag depending on what options user selected
       * was and if the wearer inventory exist or
       * not
       */
      if (panelAssignIDCode.isGenerateSelected()) {
        // The direct flag is only recomputed when codes are generated. When an item is scanned,
        // the value already set on the form is kept.
        direct = isDirectIssue();
      }

      // checking if there is enough emblem item quantity on stock
      ArrayList uiEmblemLines = null;

      boolean updateUniqueItemProductSize = false;
      boolean issueDirectSubstituteAsFromStock = false;

      // Stock is handled on the ordered product/size by default. A substitute switches it to the
      // substitute product/size.
      obvatia.bl.product.Product productForStockHandling = crtWorkOrderLine.getProduct();
      obvatia.bl.product.SizeDefinition sizeDefForStockHandling = issuedSize;
      // The days already spent in circulation at the previous issue are subtracted from the rent
      // end date in every issue call below. For example, an end date 100 days out with 30 days
      // already spent gives 70.
      int daysInCirculationPrevIssue = 0;
      if (ui != null && ui.getUniqueItemFixedInfo() != null) {
        daysInCirculationPrevIssue = ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue();
      }

      if (substitute) {
        productForStockHandling = substituteProduct.getProduct();
        sizeDefForStockHandling = substituteSize.getSize();

        boolean sameProductSize = ui != null && substituteProduct.getProduct().equals(crtWorkOrderLine.getProduct())
            && substituteSize.getSize().equals(issuedSize);

        if (dlgIssueSubstitute != null) {
          dlgIssueSubstitute.dispose();
        }

        // The change button needs a scanned item when product/size match. Otherwise it is always
        // enabled, unless allowChangeIssueSubtitute is 0, in which case it also needs a scanned
        // item.
        boolean enableChangeBtn = sameProductSize ? (ui != null) : (allowChangeIssueSubtitute == 0 ? (ui != null) : true);

        ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
        // Substitution is offered only for a non automatic-sales product list, a reason code whose
        // inventory trigger is not 9, and a wearer without a garment dispenser.
        boolean enableSustitute = productListPerCustomer == null ? false
            : !productListPerCustomer.isAutomaticSales() && reasonCode.getInventoryTrigger() != 9
                && wearerEmployment.getGarmentDispenser() == null;

        obvatia.bl.garment.QualityGrade qg = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();
        if (ui != null && ui.getUniqueItemFixedInfo() != null) {
          qg = ui.getUniqueItemFixedInfo().getQualityGrade();
        }

        obvatia.bl.garment.QualityGrade scannedGrade = substituteSize.getQualityGrade();
        if (ui != null && ui.getUniqueItemFixedInfo() != null) {
          scannedGrade = ui.getUniqueItemFixedInfo().getQualityGrade();
        }

        // requestedGrade falls back to the work order line only when the combo itself is null. A
        // null selection is not caught and would fail at getID() below.
        obvatia.bl.garment.QualityGrade requestedGrade = (cmbQualityGrade != null)
            ? ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem())
            : crtWorkOrderLine.getRequestedGrade();

        // Grades are compared by ID, so two grade objects with the same ID count as equal.
        boolean sameProductSizeGrade = sameProductSize && (scannedGrade.getID() == requestedGrade.getID());

        ProductConversionSize pcs = null;
        try {
          // This call has no use beyond throwing when the inventory has no product, which then
          // gets logged together with the conversion lookup.
          wearerInventory.getProduct().getID();
          pcs = ProxyAppServer.getInstance().getGarmentMgr().getProductConversionForIssueSubstitute(
              crtWorkOrderLine.getID(), 0);
        } catch (Exception ex) {
          ExceptionHandler.addToLog("JWOIssueGarments.doProcessAssign() direct = " + direct + ", substitute="
              + substitute + "ui=" + ui + ". Error when retrieving productConversion: " + ex.getMessage());
          ExceptionHandler.handle(ex);
        }

        // The scanned item matches a product conversion target (same destination product, and same
        // or alternative size). In that case the issue is booked as a phase-in on the conversion's
        // inventory instead of as a substitute.
        if (pcs != null && pcs.getProductConversion() != null && pcs.getDestinationSizeDefinition() != null // test of nulls
            && ui != null && ui.getProduct().getID() == pcs.getProductConversion().getDestinationProduct().getID()
            && (pcs.getDestinationSizeDefinition().getID() == ui.getSizeDefinition().getID() || isAlternativeForSize(
                ui.getSizeDefinition().getID(), pcs.getDestinationSizeDefinition().getID()))) {

          // An ID of -1 means no phase-in inventory exists for the destination product/size yet,
          // so the issue is refused.
          if (pcs.getID() == -1) {
            JOptionPane.showMessageDialog(this, res.getString("msgPhaseInWearerInventory1") + " "
                + pcs.getProductConversion().getDestinationProduct().getCode() + "/"
                + pcs.getDestinationSizeDefinition().getCode() + " " + res.getString("msgPhaseInWearerInventory2"));
            clearSubstituteProductSize();
            return false;
          }
          // the ID gets initialized from pcs.getID()
          wiForIssue = new WearerInventory(pcs.getID());

          // This carries the conversion ID, the source inventory ID and the destination finishing
          // method to the server for the phase-in quantity.
          dtoPhaseInQty = new DTONumber2(pcs.getID(), wearerInventory.getID(), -1, null);
          dtoPhaseInQty.setID(pcs.getID());
          dtoPhaseInQty.setNumber(wearerInventory.getID());// wearerInventoryID
          dtoPhaseInQty.setNumber2(pcs.getDestinationFinishingMethodID());// destinationFinishingMethodID

          clearSubstituteProductSize();
        } else if (!sameProductSizeGrade) {
          setSubstituteProductSize(substituteProduct, substituteSize);
          int answer = -1;

          // same product/size without a default for updating the grade upon issue: no dialog
          boolean singleDefaultOptionAvailable = !isDefaultUpdateGradeUponIssue && sameProductSize;

          if (singleDefaultOptionAvailable) {
            if (updateGradeUponIssue == 1) {
              // update the unique item without asking
              answer = 2;
            }
          } else {
            dlgIssueSubstitute = new IssueSubstituteDecisionDlg(getParentFrame(), allowSubstitute,
                substituteProduct.getProduct(), substituteSize.getSize(), crtWorkOrderLine.getProduct(), issuedSize, qg,
                crtWorkOrderLine.getRequestedGrade(), enableChangeBtn, sameProductSize, enableSustitute);

            answer = dlgIssueSubstitute.getAnswer();
          }
          // Answer 1 means issue as a substitute, answer 2 means update the unique item's
          // product/size/grade, and answers 0 and 3 mean cancel or change the code.
          if (answer == 1) {
            Flag f = null;
            try {
              f = ProxyAppServer.getInstance().getScanMgr().getAutoFlag(12);
            } catch (Exception ex) {
              ExceptionHandler.handle(ex);
            }
            // Substituting needs automatic flag 12 to be defined. Without it the issue stops
            // before anything is booked.
            if (f == null) {// f is the "substitute" flag
              JOptionPane.showMessageDialog(this, res.getString("msgAutoFlagSubstitute"));
              clearSubstituteProductSize();
              return false;
            }

            substitute = true;

            try {
              // The substitute product is reloaded with its full info before it is issued. A
              // failed reload is reported, but the issue continues with the object already held.
              substituteProduct.setProduct((obvatia.bl.product.Product) ProxyAppServer.getInstance().getProductMgr()
                  .getProductInfo(substituteProduct.getProduct().getID()));
            } catch (Exception ex) {
              ExceptionHandler.handle(ex);
            }

            // A direct substitute is issued through the from-stock branch, so that its stock is
            // booked.
            if (direct) {
              issueDirectSubstituteAsFromStock = true;
            }
          } else if (answer == 2) {
            clearSubstituteProductSize();
            updateUniqueItemProductSize = true;
            if (direct) {
              issueDirectSubstituteAsFromStock = true;
            }
          } else if (answer == 3 || answer == 0) {
            // cancel & change both leaves the user
            // to change the product code -> return false
            clearSubstituteProductSize();
            return false;
          }
        } else {
          clearSubstituteProductSize();
          if (direct) {
            issueDirectSubstituteAsFromStock = true;
          }
        }
      } else {
        if (emblemTemplateLines != null && emblemTemplateLines.size() > 0) {
          // A quantity of 0 means the quantity field is not used, which stands for one item. The
          // same rule is applied each time the quantity is read below.
          int qty = panelAssignIDCode.getQuantity();
          if (qty == 0) {// quantity not used
            qty = 1;
          }
          uiEmblemLines = ProxyAppServer.getInstance().getScanMgr()
              .getUniqueIemEmblemsToAttachWOL(crtWorkOrderLine.getID(), ui != null ? ui.getID() : -1);
          // The emblem stock check is skipped when ssConfirmEmblemOption is 2 or higher.
          if (ssConfirmEmblemOption < 2
              && !EmblemAttachDlg.checkAvailableStockEmblems(this, qty, uiEmblemLines)) {
            return false;
          }
        }
      }

      // The line is already fully filled while a scan is being made. Going over the requested
      // quantity is blocked, unless the setting allows it and the user confirms.
      if (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 && crtWorkOrderLine != null
          && crtWorkOrderLine.getQuantityTODO() <= 0) {
        // see if the issue more than request setting is checked
        if (!allowIssueMoreThanRequestSetting) {
          panelAssignIDCode.showErrorPanel();

          JOptionPane
              .showMessageDialog(this, res.getString("msgWork_orderline"), res.getString("msgError1"), JOptionPane.ERROR_MESSAGE
              );
          // restoreColor marks that the error highlight set by showErrorPanel must be reset later.
          restoreColor = true;
          return false;
        } else {
          if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, res.getString("msgWork_orderline") + "\n"
              + res.getString("msg_nAre_you_sure_you"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION)) {
            restoreColor = true;
            return false;
          }
        }
      }

      ArrayList stockReservations = null;

      long qtyNonUnique = 0;

      // Non-unique quantities are summed over every reservation from every grade. A positive total
      // makes a uniquely coded, non-direct scan fall back to a non-unique issue.
      ArrayList reservationsNU = this.getMixedStockReservationsPerGrade();
      if (reservationsNU != null && reservationsNU.size() > 0) {
        for (int j = 0; j < reservationsNU.size(); j++) {
          qtyNonUnique += ((StockReservationPerGrade) reservationsNU.get(j)).getQtyNonUnique();
        }
      }

      if (!panelAssignIDCode.isGenerateSelected()) {
        if (issueUnique && (existsUi == null || existsUi.booleanValue() == false)) {
          if (issueUnique && !direct && qtyNonUnique > 0) {
            issueUnique = false;
          }

          long deliverFrom = crtWorkOrder.getDeliverFrom();
          // When delivery comes from source 2 and no non-unique stock is available, at least one
          // item is forced to be issued directly.
          quantDirect = ((deliverFrom == 2) && (getAvailableNUStock() == 0)) ? 1 : quantDirect;
        }
      }
      /*
       * Two cases - cancel in stock reservation form or
       * int not checked (quantity needed cannot be alocated) - stop and do
       * no checks If stock reservation OK, then go on with issuing...
       */
      if (!calledFromReceiveItemsFromPO
          && (!direct && (!hasADVANCEDPICKING || !crtWorkOrder.getProcessingStockRoom().isRegisterPickingForWorkorder()))
          && (!issueUnique || panelAssignIDCode.isGenerateSelected()) && substituteProduct == null
          /*
           * we don't record anything on the primary product/size, because in case of substitute
           * product/size = complements to original product/size. what is important is here
           * substituteProduct/Size
           */
          && crtWorkOrderLine.getProduct().isRecordPassiveStock()) {
        StockRoom defaultStockRoom = (getCurrentObject() != null) ? ((WorkOrder) getCurrentObject()).getProcessingStockRoom()
            : null;
        // determine stock allocation per grade
        if (nuForm != null) {
          nuForm.dispose();
          nuForm = null;
        }

        obvatia.bl.garment.QualityGrade grade = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();

        nuForm = new StockReservationPerGradeNUForm(getParentFrame());

        boolean existsWOLRForUnfSize = false;
        Boolean existsWOLRForAlternativeSize = null;

        // check for existing work order line reservations (unfinished and alternative sizes)
        try {
          // Existing line reservations on the unfinished size and on alternative sizes are passed
          // to the dialog. A failed lookup leaves them false/null and the issue continues.
          if (crtWorkOrderLine.getSizeDefinition().getUnfinishedSizeDefinition() != null) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("sizeDefID", 1, crtWorkOrderLine.getSizeDefinition()
                .getUnfinishedSizeDefinition().getID(), 9);
            sc.addCondition("productID", 1, crtWorkOrderLine.getProduct().getID(), 9);
            sc.addCondition("stockType", 1, 1, 9);
            sc.addCondition("workOrderLineID", 1, crtWorkOrderLine.getID(), 9);
            existsWOLRForUnfSize = ProxyAppServer.getInstance().getStockRoomMgr().existsWorkOrderlineReservation(sc);
          }

          if (crtWorkOrderLine.getProduct().isAlternativeSizeReservation()) {
            existsWOLRForAlternativeSize = ProxyAppServer.getInstance().getStockRoomMgr()
                .existsWorkOrderlineReservationForAlternativeSize(crtWorkOrderLine.getSizeDefinition().getID(),
                    crtWorkOrderLine.getProduct().getID(), 1, crtWorkOrderLine.getID());
          }
        } catch (Exception ex1) {
          ExceptionHandler.handleWithDialog(ex1, "WorkOrderLineRes not found!");
        }

        // The dialog is shown unless there is exactly one reservation with a positive non-unique
        // quantity. That single reservation is used as it is.
        if (reservationsNU == null || (reservationsNU != null && reservationsNU.size() != 1)
            || (reservationsNU != null && reservationsNU.size() == 1 && ((StockReservationPerGrade) reservationsNU.get(0))
                .getQtyNonUnique() <= 0)) {
          nuForm.show(productForStockHandling, sizeDefForStockHandling,
              (panelAssignIDCode.getQuantity() == 0 ? 1 : panelAssignIDCode.getQuantity()), customer,
              productListPerCustomer.isCustomerRelated(), grade, existsWOLRForUnfSize, existsWOLRForAlternativeSize,
              defaultStockRoom, crtWorkOrderLine.getID());

          if (nuForm.isCancel()) {
            return false;
          }

          stockReservations = nuForm.getStockReservations();
          quantDirect = nuForm.getIssueDirectQty();
        } else {
          // a single reservation with non-unique quantity is used as it is
          stockReservations = reservationsNU;
          // The ordered count of the single reservation grows by 1 for a scan, or by the entered
          // quantity when generating. For example, 2 ordered plus a quantity of 3 gives 5.
          if (isCodeUniquely() && !issueUnique && !direct) {
            ((StockReservationPerGrade) reservationsNU.get(0)).setQtyNonUniqueOrdered(((StockReservationPerGrade) reservationsNU
                .get(0)).getQtyNonUniqueOrdered() + 1);
          } else if (panelAssignIDCode.isGenerateSelected()) {
            ((StockReservationPerGrade) reservationsNU.get(0)).setQtyNonUniqueOrdered(((StockReservationPerGrade) reservationsNU
                .get(0)).getQtyNonUniqueOrdered() + panelAssignIDCode.getQuantity());
          }
          quantDirect = 0;
        }
      }
      // this is to record appropriate stock for substitute
      if (((!calledFromReceiveItemsFromPO
          && (!direct && (!hasADVANCEDPICKING || !crtWorkOrder.getProcessingStockRoom().isRegisterPickingForWorkorder()))
          && !issueUnique && substituteProduct != null)
          || (!calledFromReceiveItemsFromPO && direct && panelAssignIDCode.isGenerateSelected() && substituteProduct != null))
          && substituteProduct.getProduct().isRecordPassiveStock()) {
        StockRoom defaultStockRoom = crtWorkOrder.getProcessingStockRoom();
        // Without a processing stock room, the business unit's highest-priority stock room for the
        // line is used as the base.
        if (defaultStockRoom == null) {
          // we have no default stock room - fetch a
          // default stockroom in which we base our actions
          defaultStockRoom = ProxyAppServer.getInstance().getStockRoomMgr()
              .getStockRoomWithHigherPriorityForWOL(ABSSettings.getCurrentBusinessUnit().getID(),
                  crtWorkOrderLine.getID());
        }
        // determine stock allocation per grade

        if (nuForm != null) {
          nuForm.dispose();
          nuForm = null;
        }

        nuForm = new StockReservationPerGradeNUForm(MainFrame.getInstance());
        nuForm.show(productForStockHandling, sizeDefForStockHandling,
            (panelAssignIDCode.getQuantity() == 0 ? 1 : panelAssignIDCode.getQuantity()), null, false,
            substituteSize.getQualityGrade(), false, null, defaultStockRoom, true);
        if (nuForm.isCancel()) {
          return false;
        }

        stockReservations = nuForm.getStockReservations();
        quantDirect = nuForm.getIssueDirectQty();
      }

      ArrayList confirmModifications = new ArrayList();
      ArrayList uiFlagMissingModifications = new ArrayList();
      if (ui != null && ui.getAllUniqueItemFlags() != null) {
        uiFlagMissingModifications = ui.getAllUniqueItemFlags();
      }

      // Modifications must be confirmed only for a non-substitute issue. Dismissing the dialog
      // returns true without issuing and without calling processIssueFinished().
      if (!substitute && (oneModificationExist()
          || (ui != null && ui.getAllUniqueItemModifications() != null && ui.getAllUniqueItemModifications().size() != 0))) {
        if (ui != null && ui.getAllUniqueItemModifications() != null) {
          confirmModifications = ui.getAllUniqueItemModifications();
        }
        ConfirmModificationsDlg dlg = new ConfirmModificationsDlg(getParentFrame(),
            crtWorkOrderLine.getProduct().getID(), allModifications, confirmModifications);
        if (!dlg.isOk()) {
          return true;
        }

        /**
         * use hour glass from this point
         */
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (dlg.getUIFlagMissingModifications() != null && dlg.getUIFlagMissingModifications().size() > 0) {
          uiFlagMissingModifications.addAll(dlg.getUIFlagMissingModifications());
        }
      }
      /*
       * if start date description is visible, ask user for the date of free of charge flag to be
       * put on garment. Otherwise, default is current date
       */
      boolean freeOfChargeFlagPut = false;
      // The free-of-charge flag starts today, unless the start date field is visible and automatic
      // flag 5 exists. In that case the user picks the date.
      Date flagStartDate = new Date(System.currentTimeMillis());

      if (txtStartDateDescription.isVisible()) {
        // show dialog to select the start date of the free of charge flag
        AutomaticFlag autoFlag = (AutomaticFlag) ProxyAppServer.getInstance().getScanMgr().getAutomaticFlag(5);
        if (autoFlag.getFlag() != null) {
          DescriptionObject dObj = autoFlag.getFlag().getDescription(ABSSettings.getCurrentLanguage());
          IssueFreeOfChargeDlg dlg = new IssueFreeOfChargeDlg(getParentFrame(), dfDeliveryDate.getSQLDate(), dObj == null ? null
              : dObj.getDescription());
          flagStartDate = dlg.getSelectedDate();
          freeOfChargeFlagPut = true;
        }
      }

      String IDCode = panelAssignIDCode.getIDCode();
      // in case of a unique item pool use pre-selected unique item to set his code
      if (isCodeUniquely() && panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 && IDCode == null) {
        IDCode = ui.getPrimaryID();
      }
      // A temporary ID has to be replaced before the issue. The COM ports are closed while the
      // change dialog runs and are always reopened afterwards.
      if (ui != null && ui.getUniqueItemFixedInfo().isTemporaryID() && !direct) {
        // new ID is generated
        try {
          ui.setWearerEmployment(wearerEmployment);
          panelAssignIDCode.closeCOMPorts();

          if (changeIDCodeform != null) {
            changeIDCodeform.dispose();
          }
          changeIDCodeform = new ChangeIDCode(getParentFrame(), this, ProxyAppServer.getInstance().getConfigurationMgrHelper()
              .getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 1),
              ui, null, false);
          IDCode = ui.getPrimaryID();
        } catch (Exception ex) {
          ExceptionHandler.handleWithDialog(ex, ex.getMessage());
        } finally {
          try {
            panelAssignIDCode.openCOMPorts();
          } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, ex.getMessage());
          }
        }
      }

      // Label layouts are reselected only once per newly selected line. They come from the wearer
      // function first, then from the customer, and are reloaded by ID.
      if (isPrinterDefinedPerWorkStation && newLineSelected) {
        newLineSelected = false;
        isWearerChanged = false;
        codeLabelLayout = null;
        nameLabelLayout = null;
        boolean selectDefaultNameLabelPrinting = getSelectDefaultNameLabelPrinting();
        if (wearerEmployment.getWearerFunction() != null) {
          codeLabelLayout = wearerEmployment.getWearerFunction().getCodeLabelLayout();
          nameLabelLayout = wearerEmployment.getWearerFunction().getNameLabelLayout();
        }
        if (codeLabelLayout == null) {
          codeLabelLayout = customer.getCodeLabelLayout();
        }
        if (nameLabelLayout == null) {
          nameLabelLayout = customer.getNameLabelLayout();
        }
        if (codeLabelLayout != null) {
          codeLabelLayout = (LabelLayout) ProxyAppServer.getInstance().getGarmentMgr()
              .genericLoad(codeLabelLayout.getID(), LabelLayout.class);
        }
        if (nameLabelLayout != null) {
          nameLabelLayout = (LabelLayout) ProxyAppServer.getInstance().getGarmentMgr()
              .genericLoad(nameLabelLayout.getID(), LabelLayout.class);
        }

        ConfirmPrintLabelsDialog confirmPrintLabels = new ConfirmPrintLabelsDialog(this.getParentFrame(), codeLabelLayout,
            nameLabelLayout, true, selectDefaultNameLabelPrinting, true, true);
        codeLabelLayout = confirmPrintLabels.getSelectedCodeLabelLayout();
        nameLabelLayout = confirmPrintLabels.getSelectedNameLabelLayout();
      }
      ArrayList confirmEmblems = new ArrayList();
      boolean putMissingFlag = false;
      Date missingFlagDate = null;
      String missingFlagRemark = null;

      // When the server says emblems must be detached first, refusing stops the issue.
      if (ui != null && ProxyAppServer.getInstance().getScanMgr().shouldDetachEmblems(ui.getID(), -1, crtWorkOrderLine.getID())) {
        if (JOptionPane.showConfirmDialog(this, res.getString("msgRemoveEmblems"), res.getString("msgQuestion"),
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
          new DetachEmblemDialog(getParentFrame(), this, ui, null, 1,
              6, crtWorkOrderLine);
        } else {
          return false;
        }
      }

      if (emblemTemplateLines != null && emblemTemplateLines.size() > 0 && !substitute) {
        boolean showPutMissingFlag = false;
        // The missing-emblem flag is offered only if its automatic flag exists. For uniquely coded
        // products it is offered when no item is scanned or the item lacks flag 11. Otherwise it
        // is offered only when no free-of-charge flag was put.
        if (autoFlagMissingEmblemDefined) {
          if (productListPerCustomer.isCodeUniquely()) {
            if (ui == null) {
              showPutMissingFlag = true;
            } else {
              showPutMissingFlag = !ProxyAppServer.getInstance().getScanMgr()
                  .hasAutoFlagDefined(ui.getID(), 11);
            }
          } else {
            showPutMissingFlag = !freeOfChargeFlagPut;
          }
        }

        int qty = panelAssignIDCode.getQuantity();
        if (qty == 0) {// quantity not used
          qty = 1;
        }

        if (uiEmblemLines != null && ssConfirmEmblemOption > 0) {
          EmblemAttachDlg dlg = null;

          if (ssConfirmEmblemOption == 1) {
            dlg = new EmblemAttachDlg(getParentFrame(), uiEmblemLines, qty, showPutMissingFlag,
                5, null, productListPerCustomer.isCodeUniquely()
                    && panelAssignIDCode.isGenerateSelected(), crtWorkOrder.getProcessingStockRoom());
          } else {
            dlg = new EmblemAttachDlg(getParentFrame(), uiEmblemLines, qty, showPutMissingFlag,
                5, null, productListPerCustomer.isCodeUniquely()
                    && panelAssignIDCode.isGenerateSelected(), crtWorkOrder.getProcessingStockRoom());
          }
          if (!dlg.isOkPressed()) {
            return false;
          }
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

          confirmEmblems = dlg.getUIEmblems();

          putMissingFlag = dlg.isPutMissingFlag();
          missingFlagDate = dlg.getDate();
          missingFlagRemark = dlg.getRemark();
        }
      }
      // A missing required grade is taken from the default order panel.
      if (requiredGrade == null) // if it's null then use the value from
                                 // default order panel
        requiredGrade = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();

      // The status starts as the work order's current status and is replaced by whatever each
      // issue call returns.
      long newStatusID = ((WorkOrder) srfWorkOrder.getPersistentObject()).getStatus().getID();
      // Billing method 5 issues the item as a lease item.
      boolean issueAsLeaseItem = (productListPerCustomer.getBillingMethod() == 5);

      { // replacement price
        double replacementPrice = 0;
        if (productListPerCustomer != null) {
          // Price type 3 is read as the replacement price. A substitute uses the price from its
          // own product list and falls back to 0.
          GenericPrice genericPrice = productListPerCustomer.getCurrentPrice(3);
          if (genericPrice != null) {
            replacementPrice = genericPrice.getPrice();
          }
        }
        if (substitute) {
          ProductListPerCustomer plpc = determinePLPCForSubstitute();
          replacementPrice = 0;
          if (plpc != null) {
            GenericPrice genericPrice = plpc.getCurrentPrice(3);
            if (genericPrice != null) {
              replacementPrice = genericPrice.getPrice();
            }
          }
        }
        PickListLineOrigin plo = null;
        if (this.getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) {
          plo = ((IssuePoolGarmentsDirectForm) this.getParentDataEntryForm()).pickListLineOrigin;
        } else if (this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
          plo = ((IssueGarmentsForm) this.getParentDataEntryForm()).pickListLineOrigin;
        }
        int totalQty = panelAssignIDCode.getQuantity();
        boolean isIDCodeScanned = false;
        // With the quantity unused, one item is issued and its code is treated as scanned. That
        // sends a quantity of 0 to the direct call and 1 to the stock calls.
        if (totalQty == 0) {// quantity not used
          totalQty = 1;
          isIDCodeScanned = true;
        }
        // A direct issue makes a single server call for the whole quantity. It loops only when a
        // secondary chip ID is scanned per item, and then issues one item per pass.
        if (direct && !issueDirectSubstituteAsFromStock) {
          for (int qtyIssued = 0; qtyIssued < totalQty; qtyIssued++) {
            boolean isSecondaryIDScanned = false;
            // generate a new id code number (if no substitute)

            String primaryIdCode = panelAssignIDCode.getIDCode();
            // Chip-now mode on uniquely coded items: the scanned item gets a secondary ID, or a
            // freshly generated primary ID does. A failed add clears the secondary code so that
            // none is sent.
            if (isCodeUniquely() && this.allowChipNowLater > 0 && rbChipItems.getSelectedValue() == 1 && !isIDCodeScanned) {
              isSecondaryIDScanned = true;
              if (this.scannedUniqueItem != null && this.scannedUniqueItem.getPrimaryID() != null
                  && !this.scannedUniqueItem.getPrimaryID().equals("")) {
                if (addSecondaryID(this.scannedUniqueItem, true) < 1) {
                  this.secondaryIDCode = null;
                }
              } else {
                primaryIdCode = ProxyAppServer.getInstance().getScanMgr().generateIdCode(1);
                UniqueItem uiForAdd = new UniqueItemNonPool();
                uiForAdd.setPrimaryID(primaryIdCode);
                uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
                if (addSecondaryID(uiForAdd, true) < 1) {
                  this.secondaryIDCode = null;
                }
              }
            }

            ArrayList IDAndprintQueues = ProxyAppServer.getInstance().getScanMgr().issueNonPoolItemDirectWO(
                ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()),
                (this.txtRoute != null ? (txtRoute.getText() != null && txtRoute.getText().equals("")) ? -1
                    : txtRoute.getPersistenObjectID() : -1),
                wearerInventory.getID(), crtWorkOrderLine.getID(), getWorkOrderID(), wearerEmployment.getID(),
                processBusinessUnitID, isCodeUniquely(), ((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
                requiredGrade.getID(), ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getID(),
                cmbStartRent.getSelectedOption(), ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),// dfStartDateRent
                // end date minus the days in circulation at the previous issue
                ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(dfEndDateRent.getSQLDate(), -daysInCirculationPrevIssue)),
                ABSUtil.fromDateToLong(flagStartDate), // free of charge date
                txtStartDateDescription.isVisible(), txtEndDateDescription.isVisible(), cbCustomerRelated.isSelected(),
                (btnGroupDeliveryType.getSelectedValue() == 2), primaryIdCode,
                (!isIDCodeScanned ? !isSecondaryIDScanned ? totalQty : 1 : 0), confirmModifications,
                confirmEmblems, (codeLabelLayout == null) ? -1 : codeLabelLayout.getID(),
                (nameLabelLayout == null) ? -1 : nameLabelLayout.getID(), calledFromReceiveItemsFromPO, issueAsLeaseItem,
                replacementPrice,
                putMissingFlag, ABSUtil.fromDateToLong(missingFlagDate), missingFlagRemark, substituteProduct, substituteSize,
                stockReservations, issueDirectSubstituteAsFromStock, uniqueItemToBeReplacedId, uiFlagMissingModifications, 0,
                (this.getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) this
                    .getParentDataEntryForm()).pickListId : ((this.getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) this
                    .getParentDataEntryForm()).pickListId : -1), (plo == null) ? -1 : plo.getID(), secondaryIDCode,
                (txtStop != null ? txtStop.getPersistenObjectID() : -1), null,
                ((WorkOrder) srfWorkOrder.getPersistentObject()).getReferenceImmediateIssue());
            newStatusID = ScanMgrHelper.printLabelsForIssue(IDAndprintQueues);
            if (!isSecondaryIDScanned) {
              break;
            }
          }
        } else {
          // The from-stock path issues first the direct quantity (quantDirect), then each
          // reservation in turn, with each reservation removed from the list once consumed.
          ArrayList stockType = getStockTypeFromStockReservations(stockReservations);
          boolean fromUniqueStock;
          if (!direct) {// for substitute or existingUnique or unique
            if (!panelAssignIDCode.isGenerateSelected()) {
              // A scan takes from unique stock only when the unique item exists. Generated codes
              // never take from unique stock in the non-direct case.
              fromUniqueStock = (existsUi != null && existsUi.booleanValue() == true);
            } else {
              fromUniqueStock = false;
            }
          } else {
            fromUniqueStock = !panelAssignIDCode.isGenerateSelected();
          }
          Iterator it = (stockReservations != null) ? stockReservations.iterator() : null;
          if (totalQty == 0) {// quantity not used
            totalQty = 1;
          }
          int qty = 0;

          // Each pass lowers totalQty. A reservation subtracts its whole ordered plus on-stock
          // quantity. For example, 2+1+0 takes 3 from a total of 5, leaving 2.
          while (totalQty > 0) {
            // Direct items are issued one at a time, each call with quantity 1, before any
            // reservation is used.
            if (quantDirect > 0) {
              String primaryIdCode = IDCode;
              if (!fromUniqueStock && isCodeUniquely() && this.allowChipNowLater > 0 && rbChipItems.getSelectedValue() == 1) {
                if (this.scannedUniqueItem != null && this.scannedUniqueItem.getPrimaryID() != null
                    && !this.scannedUniqueItem.getPrimaryID().equals("")) {
                  if (addSecondaryID(this.scannedUniqueItem, true) < 1) {
                    this.secondaryIDCode = null;
                  }
                } else {
                  primaryIdCode = ProxyAppServer.getInstance().getScanMgr().generateIdCode(1);
                  UniqueItem uiForAdd = new UniqueItemNonPool();
                  uiForAdd.setPrimaryID(primaryIdCode);
                  uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
                  if (addSecondaryID(uiForAdd, true) < 1) {
                    this.secondaryIDCode = null;
                  }
                }
              }
              // srg is always null here, so the grade always comes from the combo.
              StockReservationPerGrade srg = null;
              ArrayList IDAndprintQueues = ProxyAppServer.getInstance().getScanMgr().issueNonPoolItemFromStockWO(
                  ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()), (this.txtRoute != null ? (txtRoute
                      .getText() != null && txtRoute.getText().equals("")) ? -1 : txtRoute.getPersistenObjectID() : -1),
                  wearerInventory.getID(), crtWorkOrderLine.getID(), getWorkOrderID(), wearerEmployment.getID(),
                  processBusinessUnitID, isCodeUniquely(), ((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
                  requiredGrade.getID(), (srg == null ? ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getID() : srg
                      .getQualityGrade().getID()), cmbStartRent.getSelectedOption(),
                  ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),// dfStartDateRent
                  // end date minus the days in circulation at the previous issue
                  ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(dfEndDateRent.getSQLDate(), -daysInCirculationPrevIssue)),
                  ABSUtil.fromDateToLong(flagStartDate), // free of charge
                                                         // date
                  txtStartDateDescription.isVisible(), txtEndDateDescription.isVisible(), cbCustomerRelated.isSelected(),
                  (btnGroupDeliveryType.getSelectedValue() == 2), fromUniqueStock,
                  stockType, (primaryIdCode == null ? "" : primaryIdCode), 1, confirmModifications, confirmEmblems,
                  (codeLabelLayout == null) ? -1 : codeLabelLayout.getID(),
                  (nameLabelLayout == null) ? -1 : nameLabelLayout.getID(), calledFromReceiveItemsFromPO, issueAsLeaseItem,
                  replacementPrice, putMissingFlag, ABSUtil.fromDateToLong(missingFlagDate), missingFlagRemark, substituteProduct,
                  substituteSize, stockReservations, updateUniqueItemProductSize, issueDirectSubstituteAsFromStock, 1,
                  uniqueItemToBeReplacedId, uiFlagMissingModifications, 0,
                  (this.getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) this
                      .getParentDataEntryForm()).pickListId : ((this.getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) this
                      .getParentDataEntryForm()).pickListId : -1), (plo == null) ? -1 : plo.getID(), dtoPhaseInQty,
                  secondaryIDCode, (txtStop != null ? txtStop.getPersistenObjectID() : -1), isWorkOrderLineLinkedToPickList,
                  this.purchaseOrderLineID, null, reference,
                  ((WorkOrder) srfWorkOrder.getPersistentObject()).getReferenceImmediateIssue());
              newStatusID = ScanMgrHelper.printLabelsForIssue(IDAndprintQueues);
              quantDirect--;
              totalQty--;
              if (totalQty == 0) {
                break;
              }
            }

            // it.remove() changes stockReservations itself, so later calls that pass the full list
            // only see the reservations not yet used.
            StockReservationPerGrade srg = (it != null && it.hasNext()) ? (StockReservationPerGrade) it.next() : null;
            ArrayList reservation = null;
            if (srg != null) {
              reservation = new ArrayList();
              reservation.add(srg);
              it.remove();
              qty = (int) (srg.getQtyNonUniqueOrdered() + srg.getQtyUniqueOrdered() + srg.getQtyOnStock());
              totalQty -= qty;
            }
            // Without a reservation, the loop runs over the remaining total. Unless chips are
            // added per item, one call with the full quantity ends it.
            for (int qtyIssued = 0; qtyIssued < (srg != null ? qty : totalQty); qtyIssued++) {
              String primaryIdCode = IDCode;

              boolean isSecondaryIDScanned = false;
              if (!fromUniqueStock && isCodeUniquely() && this.allowChipNowLater > 0 && rbChipItems.getSelectedValue() == 1) {
                isSecondaryIDScanned = true;
                if (this.ui != null && this.ui.getPrimaryID() != null && !this.ui.getPrimaryID().equals("")) {
                  if (addSecondaryID(this.ui, true) < 1) {
                    this.secondaryIDCode = null;
                  }
                } else {
                  primaryIdCode = ProxyAppServer.getInstance().getScanMgr().generateIdCode(1);
                  UniqueItem uiForAdd = new UniqueItemNonPool();
                  uiForAdd.setPrimaryID(primaryIdCode);
                  uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
                  if (addSecondaryID(uiForAdd, true) < 1) {
                    this.secondaryIDCode = null;
                  }
                }
                // Each chipped item counts down the total by one on its own.
                totalQty--;
              }
              ArrayList IDAndprintQueues = ProxyAppServer.getInstance().getScanMgr().issueNonPoolItemFromStockWO(
                  ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()), (this.txtRoute != null ? (txtRoute
                      .getText() != null && txtRoute.getText().equals("")) ? -1 : txtRoute.getPersistenObjectID() : -1),
                  wearerInventory.getID(), crtWorkOrderLine.getID(), getWorkOrderID(), wearerEmployment.getID(),
                  processBusinessUnitID, isCodeUniquely(), ((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
                  requiredGrade.getID(), (srg == null ? ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getID() : srg
                      .getQualityGrade().getID()), cmbStartRent.getSelectedOption(),
                  ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),// dfStartDateRent
                  // end date minus the days in circulation at the previous issue
                  ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(dfEndDateRent.getSQLDate(), -daysInCirculationPrevIssue)),
                  ABSUtil.fromDateToLong(flagStartDate), // free of charge
                                                         // date
                  txtStartDateDescription.isVisible(), txtEndDateDescription.isVisible(), cbCustomerRelated.isSelected(),
                  (btnGroupDeliveryType.getSelectedValue() == 2), fromUniqueStock,
                  stockType, (primaryIdCode == null ? "" : primaryIdCode),
                  (!isIDCodeScanned ? !isSecondaryIDScanned ? (srg != null ? qty : totalQty) : 1 : 1),
                  confirmModifications, confirmEmblems, (codeLabelLayout == null) ? -1 : codeLabelLayout.getID(),
                  (nameLabelLayout == null) ? -1 : nameLabelLayout.getID(), calledFromReceiveItemsFromPO, issueAsLeaseItem,
                  replacementPrice, putMissingFlag, ABSUtil.fromDateToLong(missingFlagDate), missingFlagRemark, substituteProduct,
                  substituteSize, srg != null ? reservation : stockReservations, updateUniqueItemProductSize,
                  issueDirectSubstituteAsFromStock, quantDirect, uniqueItemToBeReplacedId, uiFlagMissingModifications, 0,
                  (this.getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) this
                      .getParentDataEntryForm()).pickListId : ((this.getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) this
                      .getParentDataEntryForm()).pickListId : -1), (plo == null) ? -1 : plo.getID(), dtoPhaseInQty,
                  secondaryIDCode, (txtStop != null ? txtStop.getPersistenObjectID() : -1), isWorkOrderLineLinkedToPickList,
                  this.purchaseOrderLineID, pll, reference,
                  ((WorkOrder) srfWorkOrder.getPersistentObject()).getReferenceImmediateIssue());
              newStatusID = ScanMgrHelper.printLabelsForIssue(IDAndprintQueues);
              if (!isSecondaryIDScanned) {
                if (srg != null) {
                  qty = 0;
                } else {
                  totalQty = 0;
                }
                break;
              }
            }
          }
        }
      }
      // The sequence shown is the wearer inventory's next sequence, read after the issue.
      txtSequence.setText(ProxyAppServer.getInstance().getScanMgr().getNextSequenceWI(wearerInventory.getID()) + "");
      Status newStatus = (Status) ProxyAppServer.getInstance().getDeliveryMgr()
          .genericLoad(newStatusID, Status.class);

      if (newStatus.getDescription(ABSSettings.getCurrentLanguage()) != null) {
        txtStatus.setText(newStatus.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      } else {
        txtStatus.setText("");
      }

      int quantity = panelAssignIDCode.getQuantity(); // in order to use just
                                                      // one call to getter
      if (quantity == 0) {// quantity not used
        quantity = 1;
      }
      // increase nb filled in work order line
      if (!substitute) {
        // Only regular issues raise the filled and circulating counts. Substitutes raise the
        // substitute count, so the line's open quantity stays as it was.
        crtWorkOrderLine.setQuantityFilled(crtWorkOrderLine.getQuantityFilled() + quantity);

        wearerInventory.setCircInventory(wearerInventory.getCircInventory() + quantity);

      } else {
        crtWorkOrderLine.setQuantitySubstitute(crtWorkOrderLine.getQuantitySubstitute() + quantity);
      }

      // With a pick list origin, the default quantity comes from what is still pending on it.
      // Otherwise it comes from what is still to do on the line.
      if (pickListLineOriginID > 0) {
        PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);
        ploDefaultQty = ploTemp.getPendingQty();
        maxQtyAllowed = ploTemp.getMaxQtyAllowed();
        panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
      } else {
        panelAssignIDCode.setDefaultQuantity((int) crtWorkOrderLine.getQuantityTODO());// it is used for default
      }

      tablePanel.getTable().repaint();

      String dialogNameForReport = "WorkOrderStatusControl";

      // Status code 30 means the work order is now complete. Replacement flags are activated for
      // old items, the completion dialog is shown and the form is disabled.
      if (newStatus.getCode().equals("30")) {
        ProxyAppServer.getInstance().getScanMgr().activateReplacementFlagForAllOldItems(getWorkOrderID(), cmbStartRent.getSelectedOption(),
            ABSUtil.fromDateToLong(crtWorkOrder.getStartRentDate()));
        JIssueGarments.CompletedWOOptionPaneWithDeliveryNote woCompleted = new JIssueGarments.CompletedWOOptionPaneWithDeliveryNote(
            crtWorkOrder, issueWorkOrderPrint, this.getParentFrame(), res.getString("msgWork_order_completed_"),
            res.getString("msgWork_order_completed_"), dialogNameForReport);

        isWorderActive = false;

        Runnable doWorkRunnable = new Runnable() {
          public void run() {
            srfWorkOrder.requestFocus();
          }
        };

        // Focus is moved to the work order field later on the event thread, after the dialogs
        // close.
        SwingUtilities.invokeLater(doWorkRunnable);
        enableItemDetails(false);
        cmbQualityGrade.setEnabled(false);
        if (this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
          ((IssueGarmentsForm) this.getParentDataEntryForm()).actionExit(false);
        }
        if ((woCompleted.getMakeDialog() != null) && woCompleted.isMakeDeliveryNote()) {
          woCompleted.getMakeDialog().setVisible(true);
        }
        woCompleted.setMakeDeliveryNote(false);
      } else {
        // A line finished only through substitutes is warned about and closes the issue form.
        if (justCompletedWithSubstitutes(quantity)) {
          JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgSubstCompl"), res.getString("msgWarning"),
              JOptionPane.WARNING_MESSAGE);

          if (this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
            ((IssueGarmentsForm) this.getParentDataEntryForm()).actionExit(false);
          }
        }
      }

      // An issue started from receiving a purchase order closes the form once the line is no
      // longer active.
      if (calledFromReceiveItemsFromPO && !crtWorkOrderLine.isActive()) {
        if (this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
          ((IssueGarmentsForm) this.getParentDataEntryForm()).actionExit();
        }
      }

      // The form closes once nothing is left pending on the pick list origin.
      if (pickListLineOriginID > 0 && ploDefaultQty <= 0 && this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
        ((IssueGarmentsForm) this.getParentDataEntryForm()).actionExit();
      }

    } catch (Exception ex) {
      // Any failure is shown to the user and processing still ends with true. Server calls already
      // made are not undone here.
      ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_issue_1"), getParentFrame());
    }
    processIssueFinished();

    return true;
  }
}
