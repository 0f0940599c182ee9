package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSUtil;

public class JSalesOrder extends JWorkOrder {

  /***************************************************************************
   * Declaration
   **************************************************************************/
  // component header
  protected JABSCustomerSearchField srfDebtor; // Facturen aan (facturatie adres)
  private JABSEmployeeSearchField srfResponsibleEmployee;// Verantwoordelijke
  // medewerker
  // component tab Remark
  private JABSTextArea txtInternalRemark; // internal remark
  private JABSTextArea txtExternalRemark; // external remark
  // component tab financial
  private JABSRealRedisplayField txtAccumulatedAllSales;
  private JABSRealRedisplayField txtAccumulatedDiscountAllSales;
  private JABSRealRedisplayField txtAccumulatedAllEmblems;
  private JABSRealRedisplayField txtAccumulatedDiscountAllEmblems;
  private JABSRealRedisplayField txtSubtotal1;
  private JABSRealRedisplayField txtGeneralOrderDiscount;
  private JABSRealTextField txtPercentage;
  private JABSRealRedisplayField txtSubtotal2;
  private JABSRealTextField txtTransportCost;
  private JABSRealTextField txtWeight;
  private JABSRealRedisplayField txtNetOrderAmount;
  private JABSRealRedisplayField txtVAT;
  private JABSRealRedisplayField txtGrossOrderAmount;
  private JABSRedisplayField txtSubtotal1Currency;
  private JABSRedisplayField txtSubtotal2Currency;
  private JABSRedisplayField txtAmountCurrency;
  private JABSRedisplayField txtGrossAmountCurrency;
  // component delivery table
  DeliveriesTable deliveriesTable;
  protected boolean workorderChanged;
  private int calledFromTabNumber;
  boolean internalCustomer;
  
  double subTotal2;
  double totalVAT;
  private boolean hasTrade;
  
  /***************************************************************************
   * SCREEN MAPPING
   **************************************************************************/
  protected void mapObjectToScreenFinancial(PersistentObject po) {
    if (po == null)
      return;
    WorkOrder wo = (WorkOrder) po;
    // Only a stored order (ID above 0) has server-side totals; a new one gets every financial
    // field cleared.
    if (wo.getID() > 0) {
      double salesOrderLinesTotalAmount = 0;
      double salesOrderLinesTotalDiscount = 0;
      double salesOrderLinesEmblemTotalAmount = 0;
      double salesOrderLinesEmblemTotalDiscount = 0;
      double mGeneralOrderDiscount = 0;
      double subTotal1 = 0;
      // subTotal2 and totalVAT are fields, not locals, so the last computed values remain
      // available outside this method.
      subTotal2 = 0;
      double weight = 0;
      double transportCost = 0;
      double totalNetAmount = 0;
      totalVAT = 0;
      double totalGrossAmount = 0;
      int decimals = 2;

      // In add mode a sales-note order starts with a zero percentage; the customer's default may
      // replace it at the end of this method.
      if (getMode() == 1
        && wo.getOrigin() == 6)
        txtPercentage.setValue(0.0);

      // Two decimals are set here before the debtor's currency is looked up; the percentage field
      // keeps two digits even when the currency uses another count.
      txtPercentage.setFractionDigits(decimals);
      txtPercentage.requestFocus();

      // use the decimals and currency code of the debtor's currency
      if (wo.getDebtor() != null && wo.getDebtor().getCurrency() != null) {
        decimals = wo.getDebtor().getCurrency().getDecimals();
        txtAccumulatedAllSales.setFractionDigits(decimals);
        txtAccumulatedDiscountAllSales.setFractionDigits(decimals);
        txtAccumulatedAllEmblems.setFractionDigits(decimals);
        txtAccumulatedDiscountAllEmblems.setFractionDigits(decimals);
        txtSubtotal1.setFractionDigits(decimals);
        txtSubtotal2.setFractionDigits(decimals);
        txtGeneralOrderDiscount.setFractionDigits(decimals);
        txtWeight.setFractionDigits(decimals);
        txtTransportCost.setFractionDigits(decimals);
        txtNetOrderAmount.setFractionDigits(decimals);
        txtVAT.setFractionDigits(decimals);
        txtGrossOrderAmount.setFractionDigits(decimals);
        txtSubtotal1Currency.setText(wo.getDebtor().getCurrency().getCode());
        txtSubtotal2Currency.setText(wo.getDebtor().getCurrency().getCode());
        txtAmountCurrency.setText(wo.getDebtor().getCurrency().getCode());
        txtGrossAmountCurrency.setText(wo.getDebtor().getCurrency().getCode());
      }

      // Each server total is fetched on its own and any failure is swallowed, so a failed call
      // leaves that figure at 0 and the rest of the calculation still runs.
      try {
        salesOrderLinesTotalAmount = ProxyAppServer.getInstance().getGarmentMgr()
          .getSalesOrderLinesTotalAmount(wo.getID());
      } catch (Exception ex) {
      }
      try {
        salesOrderLinesTotalDiscount = ProxyAppServer.getInstance().getGarmentMgr()
          .getSalesOrderLinesTotalDiscount(wo.getID());
      } catch (Exception ex) {
      }
      try {
        salesOrderLinesEmblemTotalAmount = ProxyAppServer.getInstance().getGarmentMgr()
          .getSalesOrderLinesEmblemTotalAmount(wo.getID());
      } catch (Exception ex) {
      }
      try {
        salesOrderLinesEmblemTotalDiscount = ProxyAppServer.getInstance().getGarmentMgr()
          .getSalesOrderLinesEmblemTotalDiscount(wo.getID(), -1);
      } catch (Exception ex) {
      }
      try {
        weight = ProxyAppServer.getInstance().getGarmentMgr().getSalesOrderLinesWeight(wo.getID());
      } catch (Exception ex) {
      }
      try {
        transportCost = ProxyAppServer.getInstance().getGarmentMgr().getSalesOrderTransportCosts(wo.getID(), -1);
      } catch (Exception ex) {
      }
      try {
        totalVAT = ProxyAppServer.getInstance().getGarmentMgr().getSalesOrderTotalVAT(wo.getID(), -1);
      } catch (Exception ex) {
      }
      // Subtotal 1 is the line amounts less their discounts, emblems included. Example: sales
      // 1000, sales discount 100, emblems 200, emblem discount 20 gives 1080.
      subTotal1 = salesOrderLinesTotalAmount - salesOrderLinesTotalDiscount + salesOrderLinesEmblemTotalAmount
        - salesOrderLinesEmblemTotalDiscount;
      
      // Get discount from WorkOrder percentage
      
      // get is a %
      mGeneralOrderDiscount = subTotal1 * wo.getDiscountPercentage() / 100;

      // object discount to JFormat object and display it
      subTotal2 = subTotal1 - mGeneralOrderDiscount;
      txtAccumulatedAllSales.setValue(salesOrderLinesTotalAmount);
      txtAccumulatedDiscountAllSales.setValue(salesOrderLinesTotalDiscount);
      txtAccumulatedAllEmblems.setValue(salesOrderLinesEmblemTotalAmount);
      txtAccumulatedDiscountAllEmblems.setValue(salesOrderLinesEmblemTotalDiscount);
      txtSubtotal1.setValue(subTotal1);
      txtSubtotal2.setValue(subTotal2);

      txtGeneralOrderDiscount.setValue(mGeneralOrderDiscount); 
      
      // A stored theoretical weight of -999 means none was entered, so the weight summed from the
      // order lines is shown instead.
      if (wo.getTheoreticalWeight() == -999) {
        txtWeight.setValue(weight);
      } else {
        txtWeight.setValue(wo.getTheoreticalWeight());
      }
      // Likewise, transport costs of -999 mean no override was stored, so the server's computed
      // transport cost is shown.
      if (wo.getTransportCosts() == -999) {
        txtTransportCost.setValue(transportCost);
      } else {
        txtTransportCost.setValue(wo.getTransportCosts());
      }
      // Net amount reads the transport cost back from the field, not the local variable, so it
      // uses whichever value was shown: the stored override or the server's computed one.
      totalNetAmount = subTotal2 + txtTransportCost.getValue();
      txtNetOrderAmount.setValue(totalNetAmount);
      txtVAT.setValue(totalVAT);
      totalGrossAmount = totalNetAmount + totalVAT;
      txtGrossOrderAmount.setValue(totalGrossAmount);

      // set % to JFormat object and display it
      txtPercentage.setValue(wo.getDiscountPercentage()); 
    } else {
      txtAccumulatedAllSales.clearField();
      txtAccumulatedDiscountAllSales.clearField();
      txtAccumulatedAllEmblems.clearField();
      txtAccumulatedDiscountAllEmblems.clearField();
      txtSubtotal1.clearField();
      txtGeneralOrderDiscount.clearField();
      txtPercentage.clearField();
      txtSubtotal2.clearField();
      txtTransportCost.clearField();
      txtWeight.clearField();
      txtNetOrderAmount.clearField();
      txtVAT.clearField();
      txtGrossOrderAmount.clearField();
      txtSubtotal1Currency.clearField();
      txtSubtotal2Currency.clearField();
      txtAmountCurrency.clearField();
      txtGrossAmountCurrency.clearField();
    }

    // In add mode the customer's sales-order discount overrides the percentage, except when the
    // order type is option 5.
    if (getMode() == 1) {
      customer = srfCustomer.getSelectedCustomer();
      if (customer != null && cmbWorkOrderType.getSelectedOption() != 5)
        txtPercentage.setValue(customer.getSalesOrderDisc());
      actionSalesNoteSelected();
    }

  }

  @Override
  protected void mapObjectToScreen(PersistentObject po) {
    if (po == null)
      return;

    WorkOrder wo = (WorkOrder) po;

    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    // Set for the whole mapping so that handlers fired by the field updates below can tell the
    // changes are not user edits; it is reset at the very end.
    fromMapObjectToScreen = true;

    // An order the workstation check rejects counts as in progress elsewhere, and every tab below
    // is then disabled regardless of modify rights.
    boolean isInProgressAtWorkStation = !checkIssueAtWorkstation(wo);

    // At access level 0 in mode 2 the workstation issue flag is released for this order.
    if (getAccessLevel() == 0 && getMode() == 2) {
    	updateIssueAtWorkstation(wo, false);
    }

    // Status tests need both the code and the status type "WO", because the same code may exist
    // under other status types.
    boolean isWoStatusWaitingForApproval = (wo.getStatus() != null && "05".equals(wo.getStatus().getCode()) &&
        "WO".equals(wo.getStatus().getStatusType()));
    boolean isWoStatusCancelled = (wo.getStatus() != null && "40".equals(wo.getStatus().getCode()) &&
        "WO".equals(wo.getStatus().getStatusType()));
    boolean isWoStatusNew = (wo.getStatus() != null && "10".equals(wo.getStatus().getCode()) &&
        "WO".equals(wo.getStatus().getStatusType()));
    boolean isSalesWo = wo.getOrigin() == 6 && !wo.isDriverSales();

    boolean isWoStatusCompleted = (wo.getStatus() != null && "30".equals(wo.getStatus().getCode()) &&
        "WO".equals(wo.getStatus().getStatusType()));

    // The delivery-note buttons sit on whichever parent form hosts this panel; only the three
    // known parent classes are updated and any other parent is left alone.
    if (getParentDataEntryForm() == null) {
    } else if (getParentDataEntryForm().getClass() == SalesOrderForm.class) {

    	((WorkOrderForm) getParentDataEntryForm()).setSplitButtonVisible(false);

    	((WorkOrderForm) getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible(
    			hasTrade && !isWoStatusWaitingForApproval && !isWoStatusCancelled && !isWoStatusNew &&
    			(isSalesWo || wo.getOrigin() == 7));

    	((WorkOrderForm) getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled(getMode() != 1, wo.getID());

    } else if (getParentDataEntryForm().getClass() == SalesNotesTable.WorkOrderDialog.class) {

    	((SalesNotesTable.WorkOrderDialog) getParentDataEntryForm()).setSplitButtonVisible(false);

    	((SalesNotesTable.WorkOrderDialog) getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible(
    			hasTrade && !isWoStatusWaitingForApproval && !isWoStatusCancelled && !isWoStatusNew &&
    			(isSalesWo || wo.getOrigin() == 7));

    	((SalesNotesTable.WorkOrderDialog) getParentDataEntryForm())
    	.setGenerateDeliveryNotesBtnEnabled(getMode() != 1, wo.getID());

    } else if (getParentDataEntryForm().getClass() == WorkOrdersStatusControlTable.WOSCWorkOrderDialog.class) {

    	((WorkOrdersStatusControlTable.WOSCWorkOrderDialog) getParentDataEntryForm())
    	.setGenerateDeliveryNotesBtnVisible(
    			hasTrade && !isWoStatusWaitingForApproval && !isWoStatusCancelled && !isWoStatusNew &&
    			(isSalesWo || wo.getOrigin() == 7));

    	((WorkOrdersStatusControlTable.WOSCWorkOrderDialog) getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled(getMode() != 1, wo.getID());
    }

    // Defaults when adding
    if (getMode() == 1) {

      // when adding, set set businessunit
      wo.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
      // default needed date is today, may be editted at any time
      wo.setNeededDate(today);
      // when adding a salesnote by default status is hardcoded on initial status
      // and origin 'SalesNote'
      wo.setOrigin(6);
      // Setting 1 or 2, or setting 0 when started from the wizard, makes a new sales note wait for
      // approval; otherwise it starts with the new status.
      wo.setStatus((salesNoteReservationSetting == 1 || salesNoteReservationSetting == 2
        || (salesNoteReservationSetting == 0 && callFromWizz)) 
          ? statusWaitApprove : statusNew);
      cmbWorkOrderType.setSelectedOption(4);
    }
    if (wo.getStatus() != null) {

      // A status without a description in the current language falls back to showing its code.
      try {
        txtStatus.setText(wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      } catch (NullPointerException ne) {
	txtStatus.setText(wo.getStatus().getCode());
      }
    }
    if (getMode() == 2 || getMode() == 3)
      srfWorkOrder.setPersistentObject(wo);
    else
      srfWorkOrder.setPersistentObject(null);

    if (wo.getOrigin() == 6) {
      
      // Origin 6 orders map subtype 2 to option 12 and the rest to option 4; other origins show
      // option 5 with their linked credit order.
      cmbWorkOrderType.setSelectedOption(wo.getSubType() == 2 ? 12 : 4);

      srfCreditForSalesNote.setPersistentObject(null);
    } else {
      cmbWorkOrderType.setSelectedOption(5);

      srfCreditForSalesNote.setPersistentObject(wo.getCreditWorkOrder());
    }
    // Runs after the type is chosen so the fields that depend on the type are already set for the
    // checks that follow.
    actionWorkOrderTypeSelected();
    
    // A credit order is required only for origin 5.
    srfCreditForSalesNote.setNotNull(wo.getOrigin() == 5);
    // When called from the first tab of the parent form, take over its customer.
    if (startedFrom == 2 && getMode() == 1) {
      if (calledFromTabNumber == 1) {
        if (getParentPresObj() != null && getParentPresObj() instanceof JMaintainSalesNotes) {
          Customer cust = ((JMaintainSalesNotes) getParentPresObj()).getCustomer();
          if (cust != null) {
            srfCustomer.setPersistentObject(cust);
            customerSelected();
            try {
              // If the minimal-info lookup fails, the order keeps the customer object taken from
              // the parent form.
              cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfoForWO(cust.getID());
            } catch (Exception ex) {
            }
            wo.setCustomer(cust);
          }
          srfCustomer.setEnabled(false);
        }
      } else {
        srfCustomer.setEnabled(true);
      }
    } else {
      srfCustomer.setPersistentObject(wo.getCustomer());
      srfDebtor.setPersistentObject(wo.getDebtor());
    }

    if (wo.getCustomer() != null)
      internalCustomer = (wo.getCustomer().getCustomerType() == 1);
    srfCustomer.setNotNull(wo.getOrigin() == 6);
    srfDebtor.setNotNull(wo.getOrigin() == 6);

    if (wo.getProcessingStockRoom() != null) {
      cmbStockRoom.setSelectedItem(wo.getProcessingStockRoom());
      oldProcessingStockroomID = wo.getProcessingStockRoom().getID();
    } else {
      cmbStockRoom.setSelectedItem(null);
      oldProcessingStockroomID = -1;
    }
    cbFixedStockroom.setSelected(wo.isFixedStockRoom());

    if (wo.getCustomer() != null) {
      cmbDepartment
        .refresh(wo.getCustomer().getID(), true);
    } else {
      cmbDepartment.setSelectedItem(null); 
    }
    cmbReasonCode.setSelectedItem(wo.getReasonCode());

    if (wo.getDistributionPoint() != null) {
      cmbDepartment.setSelectedItem(wo.getDistributionPoint().getDepartment()); 

      if (extConsumpPointSelection == 0) {
        if (wo.getDistributionPoint().getDepartment() != null) {
          cmbDistributionPoint.refresh(wo.getDistributionPoint().getDepartment().getID(),
            true, true, true);
        }
        cmbDistributionPoint.setSelectedItem(wo.getDistributionPoint()); 
      } else {
        srfConsumptionPoint.setCustomer(srfCustomer.getSelectedCustomer());
        srfConsumptionPoint.setDepartment((Department) cmbDepartment.getSelectedItem());
        srfConsumptionPoint.setPersistentObject(wo.getDistributionPoint());
      }
    } else {
      cmbDistributionPoint.setSelectedItem(null);
    }
    
    displayDeliveryPointInfo(); 
    // Route: calculate at new situation during ADD.
    if (getMode() == 1) {
      calculateRoute();
    } else {
      // When the route list is empty, the order's stored route is added to it so it can still be
      // selected and shown.
      if (cmbRoute.getModel() != null
        && ((ABSPOTableModel) cmbRoute.getModel()).getDataArray() != null
        && ((ABSPOTableModel) cmbRoute.getModel()).getDataArray().size() == 0 && wo.getRoute() != null) {
        ((ABSPOTableModel) cmbRoute.getModel()).getDataArray().add(wo.getRoute());
      } 
      cmbRoute.setSelectedItem(wo.getRoute());
    }
    mapObjectToScreenAdditionalInfo(wo);
    mapObjectToScreenDetails(wo);
    mapObjectToScreenTerms(wo);
    mapObjectToScreenRepresentatives(wo);
    mapObjectToScreenRemark(wo);
    if (hasAxapta) {
      mapObjectToScreenAxapta(wo);
    }
    // Financial mapping runs after the header so it can read the customer selected above when in
    // add mode.
    mapObjectToScreenFinancial(wo);

    enableHeader(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableAdditionalTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableRepresentaivesTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableTermsTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableRemarkTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    enableFinancialTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);

    if (hasAxapta) {
      enableAxaptaTab(isInProgressAtWorkStation ? false : isModifyAllowed((WorkOrder) po), (WorkOrder) po);
    }
    // When called from the second tab, clear customer and delivery point fields.
    if (startedFrom == 2 && getMode() == 1
      && calledFromTabNumber == 2) {
      srfCustomer.setPersistentObject(null);
      srfDebtor.setPersistentObject(null);
      cmbDepartment.removeAllItems();
      cmbDepartment.setSelectedItem(null);
      if (extConsumpPointSelection == 0) {
        cmbDistributionPoint.removeAllItems();
        cmbDistributionPoint.setSelectedItem(null); 
      } else  {
        srfConsumptionPoint.setPersistentObject(null);
      }
      txtDeliveryPoint.setText("");
      txtStreet.setText("");
      txtZipCode.setText("");
      txtCity.setText("");
    }
    // Populate the perentity table with linked lines
    linesTable.populate(wo.getAllWorkOrderLines());
    // Clear the deliveriesTable if you change WO in one form.
    if (workorderChanged || getMode() == 1 || startedFrom == 2) {
      deliveriesTable.clearTable();
    }
    deliveriesTable.setWorkOrder(wo);
    deliveriesTable.populate();

    int woAccessRights = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERACCESSRIGHTS");
    // With the access-rights setting at 1 or higher, an order whose processing stockroom is
    // managed by another business unit is read-only; the order search field stays enabled so the
    // user can still switch orders.
    boolean makeReadOnly = (woAccessRights >= 1 && wo.getProcessingStockRoom() != null
      && wo.getProcessingStockRoom().getManagedByBU() != null
      && wo.getProcessingStockRoom().getManagedByBU().getID() != ABSSettings.getCurrentBusinessUnit().getID());
    if (makeReadOnly) {
      setEnabled(false);
      srfWorkOrder.setEnabled(true);
    }
    // Lines are shown at access level 1 when the order is read-only or in progress at a
    // workstation.
    linesTable.setAccessLevel(
        makeReadOnly || isInProgressAtWorkStation ? 1 : getAccessLevel());
    if (wo.getCreditWorkOrder() != null && wo.getOrigin() == 5)
      mapObjectToScreenDebtorDetails(wo.getCreditWorkOrder().getDebtor());
    // While the responsible employee still shows its not-null text, show it in the not-null color.
    if (getMode() == 1
        && srfResponsibleEmployee.getNotNullText() != null
        && srfResponsibleEmployee.getNotNullText().equals(srfResponsibleEmployee.getText())
        && srfResponsibleEmployee.isNotNull() ) {
      srfResponsibleEmployee.setEditorForegroundColor(srfResponsibleEmployee.getNotNullColor());
    }
    // Delivery and shipping dates are recomputed only when a new order already has lines.
    if (getMode() == 1 && !ABSUtil.isEmpty(wo.getAllWorkOrderLines())) {
      refreshExpectedDeliveryDate(); 
      setMaxExpectedDeliveryDate();
      
            refreshInternalShippingDate();  
      setMaxInternalShippingDate(); 
    }
    cbDirectInvoice.setEnabledSelected(
      linesTable.getDirectInvoiceCheckboxDefaultStatus(
        cmbWorkOrderType.getSelectedOption(),
        fixedSalesNotDirectInvoice,
        fixedMoSalesNoteDirectInvoice,
        fixedDrSalesNoteDirectInvoice,
        settingSalesNoteDirectInvoice,
        drSalesNoteDirectInvoice, 
        moSalesNoteDirectInvoice,
        getMode()
      )
    );
  
    // Reset last, after every mapping step, so that user changes are handled normally again.
    fromMapObjectToScreen = false;
  }

  private void mapObjectToScreenRemark(PersistentObject po) {
    if (po == null)
      return;

    WorkOrder wo = (WorkOrder) po;

    txtInternalRemark.setText(wo.getRemark());
    txtExternalRemark.setText(wo.getExternalRemark());
  }

}
