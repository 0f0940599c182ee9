package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.garment.JABSWorkOrderSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Issue screen for a work order: fills the header from the selected work order and the item
 * details from the selected work order line, and decides which controls stay enabled for that
 * order.
 */
public class JIssueWorkOrder extends JIssueGarments {
  private transient ABSResourceBundle res;
  protected JABSWorkOrderSearchField srfWorkOrder;
  protected JABSRedisplayField txtCustomerReference;
  protected JLabel lblDepartment;
  protected JABSRedisplayField txtDepartment;
  protected JLabel lblDistributionPoint;
  protected JABSRedisplayField txtConsumptionPoint;
  protected JABSRedisplayField txtStatus;
  protected JABSRedisplayDate txtRequireDelivery;
  protected JABSCheckBox cbPhaseDelivery;
  protected boolean isWorderActive = true;
  protected obvatia.bl.garment.QualityGrade newQualityGrade;
  protected boolean calledFromReceiveItemsFromPO = false;
  protected WorkOrder crtWorkOrder;
  private long uniqueItemToBeReplacedId = -1;
  
  private int prevStartRentVal = 0; // previously selected start rent option; 0 when there is none
  
  /**
   * A null work order clears the whole screen and disables editing, then returns before any
   * customer, wearer or delivery-date lookup.
   */
  protected void mapObjectToScreen(PersistentObject po) {
    crtWorkOrder = (WorkOrder) po;
    // A start rent choice from an earlier work order must not carry over, so it is reset before
    // the early return for null as well.
    prevStartRentVal = 0;
    if (po == null) {
      srfCustomer.setPersistentObject(null);
      clearAll();
      cmbQualityGrade.setEnabled(false);
      setEnabled(false);
      enableItemDetails(false);
      return;
    }
    WorkOrder wo = (WorkOrder) po;
    
    srfWorkOrder.setPersistentObject(wo);
    setDirect(crtWorkOrder.getDeliverFrom() == 1);
    
    if (wo.getStatus() != null) {
      try {
        txtStatus.setText(wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      } catch(NullPointerException e) {
        txtStatus.setText(wo.getStatus().getCode());
      }
    }
    else
      txtStatus.setText("");
    customer = wo.getCustomer();
    srfCustomer.setPersistentObject(customer);
    
    ((WorkOrderLinesToIssueTable) tablePanel).setWorkOrderID(wo.getID());
    
    ((WorkOrderLinesToIssueTable) tablePanel).populate(wo.getAllWorkOrderLines(), getReceiveByOption() == 1);
    // Status codes "30" and "40" mark the work order as not active; an inactive order is shown
    // read-only and raises no warning dialogs later.
    if (wo.getStatus() != null && (wo.getStatus().getCode().equals("30") || wo.getStatus().getCode().equals("40")))
      isWorderActive = false;
    else
      isWorderActive = true;
    
    txtCustomerReference.setText(wo.getReferenceNumber());
    txtRequireDelivery.setDate(wo.getNeededDate());
    srfWearerEmployment.setPersistentObject(wo.getWearerEmployment());
    
    fillRemarkField(wo);
    if (allowEditRemark)
      btnThreeDotsRemark.setEnabled(wo.getID() > -1 && !wo.getStatus().getCode().equals("30") && !wo.getStatus().getCode().equals("40"));
    cbPhaseDelivery.setSelected(wo.isAllowPhasedDelivery());
    wearerEmployment = wo.getWearerEmployment();
    panelRedisplayWearer.setWearerEmployment(wearerEmployment);
    
    // Without a customer, the delivery date, reference number and enabling steps below are all
    // skipped.
    if (customer == null)
      return;
    
    if (isWorderActive) {
      getInfoAfterSelectingCustomer();
      // Even an active order is treated as inactive when the customer has no garment delivery days
      // after the lookup.
      if (garmentDeliveryDays == null || garmentDeliveryDays.size() == 0)
        isWorderActive = false;
    }
    
    try {
      long wearerID = -1;
      if (wearerEmployment != null) {
        // The wearer employment is reloaded as of the delivery date currently in the field, before
        // that field is set to the next customer date below.
        wearerEmployment = ProxyAppServer.getInstance().getGarmentMgr().getWearerEmploymentToIssue(wearerEmployment.getID(), ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
        wearerID = wearerEmployment.getWearer().getID();
      }
      if (srfCustomer.getSelectedCustomer() != null)
        dfDeliveryDate.setCustomerID(srfCustomer.getSelectedCustomer().getID());
      if (wearerEmployment != null && wearerEmployment.getDistributionPoint() != null) {
        if (wearerEmployment.getDistributionPoint().getDepartment() != null) {
          dfDeliveryDate.setDepartmentID(wearerEmployment.getDistributionPoint().getDepartment().getID());
          // Once a department is known, the date field stops checking stops.
          dfDeliveryDate.setCheckStops(false);
        }
        dfDeliveryDate.setDistributionPointID(wearerEmployment.getDistributionPoint().getID());
      }
      // This passes -1 as the wearer ID when there is no wearer employment. Any failure here goes
      // to the exception handler and the rest of the mapping still runs.
      java.sql.Date nextDeliveryDate = getNextCustomerDate(srfCustomer.getSelectedCustomer().getID(), wearerID, -1);
      minDeliveryDate = nextDeliveryDate;
      dfDeliveryDate.setDate(nextDeliveryDate);
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    
    if (moduleFixedWoReference && wo.getWorkOrderReferenceNumber() != null)
      txtWorkOrderReferenceNumber.setText(String.valueOf(wo.getWorkOrderReferenceNumber().getReferenceNumber()), wo.getWorkOrderReferenceNumber().getDescription());
    else
      txtWorkOrderReferenceNumber.setText(null);
    
    // Editing stays possible only for an active order that has at least one line; otherwise the
    // quality grade, the screen and the item details are all disabled.
    if (isWorderActive && wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
      cmbQualityGrade.setEnabled(!calledFromReceiveItemsFromPO);
      btnGroupFromStock.getRBButton(1).setVisible(false);
      btnGroupFromStock.getRBButton(2).setVisible(false);
    }
    
    else {
      cmbQualityGrade.setEnabled(false);
      setEnabled(false);
      enableItemDetails(false);
    }
    if (!isWorderActive) {
      cbCustomerRelated.setEnabled(false);
    }
    
    // With exactly one line, that line is selected at once.
    if (tablePanel.getTableModel().getDataArray() != null && tablePanel.getTableModel().getDataArray().size() == 1)
      tablePanel.getTable().setRowSelectionInterval(0, 0);
    
    if (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1)
      panelAssignIDCode.txtIDCode.requestFocusInWindow();
    else
      panelAssignIDCode.txtQuantity.requestFocusInWindow();
    dfDeliveryDate.setEnabled(isWorderActive);
    
    // When receiving from a purchase order, the first line is selected and its details are mapped
    // straight away.
    if (calledFromReceiveItemsFromPO && tablePanel.getTableModel().getDataArray().size() >= 1) {
      tablePanel.getTable().grabFocus();
      tablePanel.getTable().setRowSelectionInterval(0, 0);
      try {
        mapObjectToItemDetails(tablePanel.getSelectedObject());
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }
  }
  
  protected void mapScreenToObject(PersistentObject po) {
    
  }
  
  protected boolean isCodeUniquely() {
    if (crtWorkOrderLine == null)
      return false;
    return crtWorkOrderLine.isCodeUniquely();
  }
  
  public void bringToFrontInstructionsScreenDialog() {
    super.bringToFrontInstructionsScreenDialog();
  }
  
  public void setWOIssueParams(boolean poLinked, int poReceiveOption) {
    ((WorkOrderLinesToIssueTable) tablePanel).setPoLinked(poLinked);
    ((WorkOrderLinesToIssueTable) tablePanel).setPoReceiveOption(poReceiveOption);
  }
  
  protected void makeVisibleFieldsForWOType(boolean forPool) {
    lblWearer.setVisible(!forPool);
    srfWearerEmployment.setVisible(!forPool);
    lblDepartment.setVisible(forPool);
    txtDepartment.setVisible(forPool);
    lblDistributionPoint.setVisible(forPool);
    txtConsumptionPoint.setVisible(forPool);
    
    lblStartRent.setVisible(!forPool);
    lblStartDateRent.setVisible(!forPool);
    cmbStartRent.setVisible(!forPool);
    dfStartDateRent.setVisible(!forPool);
    cbCustomerRelated.setVisible(!forPool);
    panelRedisplayWearer.setVisible(!forPool);
    displayModificationsVisible(!forPool);
  }
  
  @SuppressWarnings("deprecation")
  protected void mapObjectToItemDetails(Object obj) throws Exception {
    super.mapObjectToItemDetails(obj);
    
    // Code-unique lines select from-stock option 2, other lines option 1. If the option already
    // holds that value no change event fires, so actionFromStock is called directly.
    if (btnGroupFromStock.getSelectedValue() != (isCodeUniquely() ? 2 : 1)) {
      btnGroupFromStock.setSelectedValue((isCodeUniquely() ? 2 : 1));
    } else {
      actionFromStock();
    }
    
    enableIDCodePanel(crtWorkOrderLine);
    
    if (crtWorkOrder != null && "".equals(srfCustomer.getText()))
      srfCustomer.setPersistentObject(crtWorkOrder.getCustomer());
    
    // Item details are filled only when the line has a product, a size definition and a finishing
    // method; otherwise the line is dropped and the details are cleared.
    if (crtWorkOrderLine != null && crtWorkOrderLine.getProduct() != null && crtWorkOrderLine.getSizeDefinition() != null && crtWorkOrderLine.getFinishingMethod() != null) {
      emblemTemplateLines = JIssuePoolItem.getEmblemTemplates(crtWorkOrderLine.getAllEmblems());
      JIssuePoolItem.displayEmblems(emblemTemplateLines, txtNoRequiredEmblems, txtRequiredEmblems, 3);
      btnShowEmblems.setEmblemTemplateLines(emblemTemplateLines);

      // load the line's modifications before displaying them
      try {
        crtWorkOrderLine.setAllWorkOrderLineModification(ProxyAppServer.getInstance().getGarmentMgr()
            .getWorkOrderLineModifications(crtWorkOrderLine.getID()));
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }

      fillModifications();
      displayModifications();
      btnInfo.setTextToDisplay(crtWorkOrderLine.getInstructions());
      
      // No wearer employment means a pool work order: department and distribution point are shown
      // in place of the wearer, delivery type is fixed to 2, and the rent fields become optional.
      if (wearerEmployment == null) {
        makeVisibleFieldsForWOType(true);
        srfWearerEmployment.setNotNull(false);
        mapObjectToScreenDetailsForPool((PersistentObject) obj);
        DistributionPoint dip = crtWorkOrder != null ? crtWorkOrder.getDistributionPoint() : null;
        if (dip != null) {
          txtDepartment.setText(dip.getDepartment().getNumber() + "",
                                dip.getDepartment().getDescription());
          txtConsumptionPoint.setText(dip.getDistributionPointNumber() + ""
                                          + dip.getDescription());
        } else {
          txtDepartment.setText("");
          txtConsumptionPoint.setText("");
        }
        btnGroupDeliveryType.setSelectedValue(2);
        btnGroupDeliveryType.setEnabled(false);
        btnSubstitute.setEnabled(false);
        cmbStartRent.setNotNull(false);
        dfStartDateRent.setNotNull(false);
        btnGroupFromStock.getRBButton(1).setVisible(false);
        btnGroupFromStock.getRBButton(2).setVisible(false);
        // The listener is removed before returning, so later from-stock changes on a pool order do
        // not trigger its handler.
        btnGroupFromStock.removePropertyChangeListener(myPropertyChangeListener);
        return;
      }
      
      // Without both a line and a customer, the details and the customer text are cleared.
      if (obj != null && customer != null) {
        makeVisibleFieldsForWOType(false);
        determinePLPC(obj);
        
        wearerInventory = null;
        try {
          wearerInventory = ProxyAppServer.getInstance().getGarmentMgr().getWearerInvMinInfoToIssue(
              wearerEmployment.getID(), crtWorkOrderLine.getProduct().getID(),
              crtWorkOrderLine.getSizeDefinition().getID());
        } catch (Exception e) {
          if (isWorderActive)
            JOptionPane.showMessageDialog(tablePanel, res.getString("msgWearerInv"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
          wearerInventory = null;
        }

        displayItemWillBeSold((ReasonCode)cmbReasonCode.getSelectedItem());
        tablePanel.getTable().repaint();

        DescriptionObject dObj = crtWorkOrderLine.getProduct().getDescription(ABSSettings.getCurrentLanguage());
        txtProduct.setText(crtWorkOrderLine.getProduct().getCode(), dObj == null ? null : dObj.getDescription());
        cmbReasonCode.setSelectedItem(crtWorkOrderLine.getReasonCode());
        
        if (calledFromReceiveItemsFromPO)
          cmbQualityGrade.setSelectedItem(newQualityGrade);
        else
          cmbQualityGrade.setSelectedItem(crtWorkOrderLine.getRequestedGrade());
        
        displayFreeOfCharge(crtWorkOrderLine.getReasonCode());
        displayItemWillBeSold(crtWorkOrderLine.getReasonCode());
        if (stockDelivery)
          btnGroupDeliveryType.setSelectedValue(1);
        else
          btnGroupDeliveryType.setSelectedValue(2);
        
        // fill start rent field
        setDefaultOptionVisible_StartRent();
        
        // A start rent of 0 on the order means none was chosen: the earlier selection is kept,
        // else the default. Options 2 and 3 appear only for code-unique lines whose setting allows
        // them. For a line that is not code-unique, an order value of 2 or 3 falls back to option
        // 1. Any earlier selection (above 0) is always kept visible and selected.
        int woStartRentFrom = crtWorkOrder.getStartRentFrom();
        cmbStartRent.setOptionVisible(2, isCodeUniquely() && isSTARTRENT2ATDELIVERY);
        cmbStartRent.setOptionVisible(3, isCodeUniquely() && isSTARTRENT3INUSE);
        if (prevStartRentVal>0) cmbStartRent.setOptionVisible(prevStartRentVal, true);
        if (woStartRentFrom == 0)
          cmbStartRent.setSelectedOption(prevStartRentVal>0 ? prevStartRentVal : defaultStartRent);
        else if (!isCodeUniquely() && (woStartRentFrom == 2 || woStartRentFrom == 3)) {
          cmbStartRent.setOptionVisible(2, false);
          cmbStartRent.setOptionVisible(3, false);
          cmbStartRent.setOptionVisible(1, true);
          cmbStartRent.setSelectedOption(prevStartRentVal>0 ? prevStartRentVal : 1);
        } else {
          cmbStartRent.setOptionVisible(woStartRentFrom, true);
          cmbStartRent.setSelectedOption(prevStartRentVal>0 ? prevStartRentVal : woStartRentFrom);
        }
        
        // The rent dates are refreshed after the start rent option is chosen, because that choice
        // feeds the default start date set next.
        refreshRentDates();
        
        dfStartDateRent.setDate(getDefaultStartDateRent());
        if (calledFromReceiveItemsFromPO && crtWorkOrderLine != null && crtWorkOrderLine.getPurchaseOrderLine() != null) //we are receiving
            // instead of issuing
          panelAssignIDCode.setDefaultLastUserScanOrGenSelection(crtWorkOrderLine.isCodeUniquely());
        
        if (wearerInventory != null)
          txtSequence.setText(ProxyAppServer.getInstance().getScanMgr().getNextSequenceWI(wearerInventory.getID()) + "");
        else
          txtSequence.setText("");
        
        // Item details are editable only when both the product list entry and the wearer inventory
        // were found.
        enableItemDetails(productListPerCustomer != null && wearerInventory != null);
        
        if (crtWorkOrderLine != null)
          displayItemWillBeSold(crtWorkOrderLine.getReasonCode());
        
        fillCustomerRelated();
        if (!isWorderActive) {
          cbCustomerRelated.setEnabled(false);
          btnSubstitute.setEnabled(false);
        }
        
        // For a pick list origin with confirm-without-scan, lines that are not code-unique are
        // forced to from-stock option 1 and locked. Other lines follow the stock type, 1 giving
        // option 1 and anything else option 2.
        if (pickListLineOriginID > 0) {
          if (confirmPickNoScan == 1) {
            if (crtWorkOrderLine != null && !crtWorkOrderLine.isCodeUniquely()) {
              btnGroupFromStock.setSelectedValue(1);
              btnGroupFromStock.setEnabled(false);
            } else {
              btnGroupFromStock.setSelectedValue((pll.getStockType() == 1) ? 1 : 2);
              btnGroupFromStock.setEnabled(true);
            }
            actionFromStock();
          }
          PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);
          // The pending quantity becomes the default issue quantity, and the maximum allowed
          // quantity is kept as the limit.
          ploDefaultQty = ploTemp.getPendingQty();
          maxQtyAllowed =  ploTemp.getMaxQtyAllowed();
          panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
          
          if (pll != null)
            cmbQualityGrade.setSelectedItem(pll.getStockReservationPerGrade().getQualityGrade());
        }
        
        // setIssuedSize is expected to leave issuedSize non-null, since the next line reads it
        // directly.
        if (issuedSize == null)
          setIssuedSize();
        if (issuedSize.getDescription(ABSSettings.getCurrentLanguage()) != null)
          txtSizeDefinition.setText(issuedSize.getCode(), issuedSize.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        else
          txtSizeDefinition.setText(issuedSize.getCode());
      }
      
      else {
        crtWorkOrderLine = null;
        super.clearAll();
        srfCustomer.setText("");
      }
    }
    
    else {
      crtWorkOrderLine = null;
      super.clearAll();
    }
  }
  
  public PersistentObject load(long id) throws Exception {
    return null;
  }
  
  protected void fillModifications() {
    super.fillModifications();

    // Modifications 1 to 3 of the line fill slots 0 to 2.
    for (int i = 0; i < 3; i++)
      ((Object[]) allModifications)[i] = crtWorkOrderLine.getModification((short) (i + 1));
  }

  /**
   * Resets the original quality grade and selects the work order line matching the scanned item.
   */
  protected boolean foundLine(UniqueItem ui) {
    // The original quality grade is replaced by a new empty grade before matching the scanned item
    // to a line.
    originalQualityGrade = new obvatia.bl.garment.QualityGrade();
    return selectMatchingWorkOrderLine(ui);
  }
  
  /**
   * Name label printing is preselected unless the line's emblem template excludes name labels or
   * the customer has no name label layout.
   */
  protected boolean getSelectDefaultNameLabelPrinting() {
    if (crtWorkOrderLine.getEmblemTemplate() != null) {
      if (!crtWorkOrderLine.getEmblemTemplate().isPrintNameLabel())
        return false;
    }
    if (customer.getNameLabelLayout() == null)
      return false;
    return true;
  }
  
  protected long getWorkOrderID() {
    return srfWorkOrder.getPersistentObject().getID();
  }
  
  public void setUniqueItemToBeReplaced(long uiId) {
    uniqueItemToBeReplacedId = uiId;
  }
  
  protected void actionNotFoundGarmentDeliveryDays() {
  }
  
  /**
   * Finds the customer's product list entry for the line's product, size and finishing method as
   * of the delivery date. If no process business unit is found (-1), the entry is cleared so the
   * line counts as not issuable. Warnings are shown only for an active order.
   */
  protected void determinePLPC(Object obj) throws Exception {
    
    if (obj == null)
      return;
    WorkOrderLine workOrderLine = (WorkOrderLine) obj;
    if (workOrderLine.getProduct() == null || workOrderLine.getSizeDefinition() == null || workOrderLine.getFinishingMethod() == null)
      return;
    
    productListPerCustomer = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(
        customer.getID(), workOrderLine.getProduct().getID(),
        workOrderLine.getSizeDefinition().getID(),
        workOrderLine.getFinishingMethod().getID(),
        ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
    
    if (productListPerCustomer == null) {
      if (isWorderActive)
        JOptionPane.showMessageDialog(tablePanel, res.getString("msgProduct_is_not_in1"), res
            .getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
    }
    
    else {
      processBusinessUnitID = ProxyAppServer.getInstance().getCustomerMgr().getProcessBUForProduct(
          customer.getID(), workOrderLine.getProduct().getID());
      if (processBusinessUnitID == -1) {
        if (isWorderActive)
          JOptionPane.showMessageDialog(tablePanel, res.getString("msgProduct_group1"), res
              .getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        productListPerCustomer = null;
      }
    }
    
    // refresh the current price for billing method 5
    if (productListPerCustomer != null
        && productListPerCustomer.getBillingMethod() == 5) {
      productListPerCustomer.setCurrentPrice(3,
                                            ProxyAppServer.getInstance().getContractMgr().findPrice(
                                                3,
                                                productListPerCustomer,
                                                ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate())));
    }
  }
}
