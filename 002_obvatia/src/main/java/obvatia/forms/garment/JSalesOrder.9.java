package obvatia.forms.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.button.JABSUserInstructionButton;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class JSalesOrder extends JWorkOrder {

    private JABSUserInstructionButton btnInstructionsCustomer;
    private JABSUserInstructionButton btnInstructionsDebtor;
        
    protected JABSCustomerSearchField srfDebtor;
        
    private JABSCheckBox cbCustomerRelatedStock;
    private JABSCheckBox cbOffer;
    private JABSCheckBox cbBlockedForInvoice;
        
    private ShipmentTypeComboBox cmbShipmentType;
    private DeliveryTermComboBox cmbDeliveryTerms;
        
    private JABSRealTextField txtTransportCost;
    private JABSRealRedisplayField txtNetOrderAmount;
    private JABSRealRedisplayField txtGrossOrderAmount;
	
	DeliveriesTable deliveriesTable;
	
	private boolean modifyHeaderAllow;
	
	JTabbedPane mainPanel;
	
	double subTotal2;
    double totalVAT;
    
    @Override
    protected void departmentChanged() {
        if (cmbDepartment.getSelectedItem() != null) {
	        if (extConsumpPointSelection == 0) {
	            Object prevObj = cmbDistributionPoint.getSelectedItem();
	            cmbDistributionPoint.refresh(
	                    ((Department) cmbDepartment.getSelectedItem()).getID(),
	                    true, true, true);
	            // In mode 1 the previous distribution point is not carried over after the refresh;
	            // in other modes the earlier choice is reselected if it is still in the list.
	            if (getMode() != 1) {
		            cmbDistributionPoint.setSelectedItem(prevObj);
                    } else {
		            cmbDistributionPoint.setSelectedItem(null);
                    }
            } else {
	            srfConsumptionPoint.setCustomer(
	                    ((Customer) srfCustomer.getSelectedCustomer()));
	            srfConsumptionPoint.setDepartment(
	                    (Department) cmbDepartment.getSelectedItem());
	            // Customer and department must be set before this call, since the lookup is scoped
	            // by both.
	            srfConsumptionPoint.getAndSelectPoIfOneDIP();
	            
            }
        } else {
            srfConsumptionPoint.setPersistentObject(null);
            cmbDistributionPoint.removeAllItems();
        }
    }

	private void actionBlockedForInvoice() {
		// Clearing the blocked flag on a type 12 order needs confirmation; answering No sets it
		// back to selected.
		if ((!cbBlockedForInvoice.isSelected()) &&
			(cmbWorkOrderType.getSelectedOption() == 12)) {
			int answer = JOptionPane.showConfirmDialog(this,
			                    res.getString("msgBlockedForInvoice"),
			                    res.getString("msgWarning"),
			                    JOptionPane.YES_NO_OPTION);
			if (JOptionPane.NO_OPTION == answer) {
				cbBlockedForInvoice.setSelected(true);
			}
		}
	}

	private void actionDeliverType() {
		WorkOrder wo = (WorkOrder) srfWorkOrder.getPersistentObject();

		// collecting (1) never uses customer related stock
        if (rbType.getSelectedValue() == 1) {
            cbCustomerRelatedStock.setSelected(false);
        }
        		
		if (cmbWorkOrderType.getSelectedOption() != 5) {
			if (rbType.getSelectedValue() == 2 &&
				srfCustomer.getSelectedCustomer() != null &&
				(((Customer) srfCustomer.getSelectedCustomer()).getCustomerRelated() > 0)
			) {
				// Only enabled in mode 1, or in mode 2 while the work order status code is "05";
				// wo may be null, and then mode 2 would throw.
				cbCustomerRelatedStock.setEnabled(((getMode() == 1) || 
					((getMode() == 2) && (wo.getStatus() != null) && wo.getStatus().getCode().equals("05"))
					));
			} else {
				cbCustomerRelatedStock.setEnabled(false);
			}
		} else {
			cbCustomerRelatedStock.setEnabled(false);
		}
	}

	@Override
	public void actionCreditForSalesNoteSelected() {
	    WorkOrder creditWo = (WorkOrder) srfCreditForSalesNote.getPersistentObject();
        if (creditWo != null) {
            try {
                // If reloading fails, the exception is swallowed and the partly loaded
                // search-field object is used for the steps below.
                creditWo = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(creditWo.getID());
            } catch (Exception e) {
            }
            
            srfCustomer.setPersistentObject(creditWo.getCustomer());
            
            customerSelected();
            
            if (cmbDepartment != null && creditWo.getDistributionPoint() != null) {
                cmbDepartment.setSelectedItem(creditWo.getDistributionPoint().getDepartment()); 
            }
            
            // When extConsumpPointSelection is 0 the distribution point comes from the combo,
            // which must be refreshed for the department before selection; otherwise the
            // consumption point search field needs customer and department set first.
            if (extConsumpPointSelection == 0) {
                if (cmbDistributionPoint != null && creditWo.getDistributionPoint() != null) {
                    cmbDistributionPoint.refresh(creditWo.getDistributionPoint().getDepartment().getID(),
                            true, true, true);
                }
                cmbDistributionPoint.setSelectedItem(creditWo.getDistributionPoint());
            } else {
                if (creditWo.getDistributionPoint() != null) {
                    srfConsumptionPoint.setCustomer(
                            ((Customer) srfCustomer.getSelectedCustomer()));
                    srfConsumptionPoint.setDepartment(
                            (Department) cmbDepartment.getSelectedItem());
                    srfConsumptionPoint.setPersistentObject(creditWo.getDistributionPoint());
                }
            }
            
            if (creditWo.getProcessingStockRoom() != null) {
                cmbStockRoom.setSelectedItem(creditWo.getProcessingStockRoom());
            }
            
            displayDeliveryPointInfo();
            
            // The debtor is copied from the credit work order and locked, so a credit note keeps
            // the original debtor.
            srfDebtor.setPersistentObject(creditWo.getDebtor());
            srfDebtor.setEnabled(false);
            cbFixedStockroom.setSelected(creditWo.isFixedStockRoom());            

            // The route list depends on the weekday of the credit note's needed date, so it is
            // refreshed for that day before the route is selected; selecting first could miss an
            // entry that is not yet loaded.
            long dayID = ABSUtil.getABSDayOfWeek(creditWo.getNeededDate());
            cmbRoute.refresh(new Day(dayID));
            cmbRoute.setSelectedItem(creditWo.getRoute());
        
            mapObjectToScreenAdditionalInfo(creditWo);
            mapObjectToScreenRepresentatives(creditWo);
            mapObjectToScreenTerms(creditWo);
            mapObjectToScreenDebtorDetails(creditWo.getDebtor());

            // The header and tabs are re-enabled for the form's current object, not the credit
            // work order.
            enableHeader(true, (WorkOrder) getCurrentObject());
            enableAdditionalTab(true, (WorkOrder) getCurrentObject());
            enableTermsTab(true, (WorkOrder) getCurrentObject());

            // The origin is set on the reloaded credit work order, not on the form's current
            // object.
            creditWo.setOrigin(5);

            linesTable.refreshToolbarWO();
        }
	}
	
	@Override
	protected boolean validateObject() {
        
	    boolean ret = super.validateObject();
        if (!ret) return false;
        
		// An inactive shipment type is only a warning: validation goes on once the user confirms
		// with Yes (0).
		if (cmbShipmentType.getSelectedItem() != null && !((ShipmentType)cmbShipmentType.getSelectedItem()).isActive() && 
			(0 != JOptionPane.showConfirmDialog(this,
					res.getString("msgShipment"),
					res.getString("msgWarning"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE))){
				cmbShipmentType.requestFocus();
				return false;
		}
		
        // delivery term must be active
        if ((cmbDeliveryTerms.getSelectedItem() != null) && 
            !((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).isActive()) {
            
            // An inactive delivery term is an error except on type 5 orders, where it is accepted.
            if (cmbWorkOrderType.getSelectedOption() != 5) {
                JOptionPane.showMessageDialog(this,
                        res.getString("msgDeliveryTermNotActive"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                cmbDeliveryTerms.requestFocus();
                return false;
            }
        }
		
		if(((Customer) srfCustomer.getSelectedCustomer()) != null) {
        	// For customer type 1 the delivery term currency is checked against the debtor's
        	// currency, otherwise against the customer's; the check is skipped if either currency
        	// is missing.
        	if((((Customer) srfCustomer.getSelectedCustomer()).getCustomerType() == 1)){
                //check delivery term and debtor currency
                if(cmbDeliveryTerms.getSelectedItem() != null && 
                        ((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).getCurrency() != null && 
                        (srfDebtor.getSelectedCustomer() != null && ((Customer)srfDebtor.getSelectedCustomer()).getCurrency() != null)){
                    if(((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).getCurrency().getID() != ((Customer) srfDebtor.getSelectedCustomer()).getCurrency().getID()){
                        JOptionPane.showMessageDialog(this, res.getString("msgDeliveryTermCurrency"), 
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        cmbDeliveryTerms.requestFocus ();
                        return false;
                    }
                }
                
            } else if(cmbDeliveryTerms.getSelectedItem() != null && 
                    ((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).getCurrency() != null && 
                    (srfCustomer.getSelectedCustomer() != null && ((Customer)srfCustomer.getSelectedCustomer()).getCurrency() != null)){
                if(((DeliveryTerm) cmbDeliveryTerms.getSelectedItem()).getCurrency().getID() != ((Customer) srfCustomer.getSelectedCustomer()).getCurrency().getID()){
                    JOptionPane.showMessageDialog(this, res.getString("msgDeliveryTermCurrency"), 
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    cmbDeliveryTerms.requestFocus ();
                    return false;
                }
            }
        }
		
		//check twin sales persons
		if ((!allowDuplicateSalesPerson) && (keep1SalesPersonSalesNote > 0) && (keep2SalesPersonSalesNote > 0) &&
			!zipSalesEmployee &&
			(srfSalesPerson1.getPersistentObject() != null) &&
			(srfSalesPerson2.getPersistentObject() != null) &&
			(srfSalesPerson1.getPersistentObject().getID() ==
			 srfSalesPerson2.getPersistentObject().getID())) {
			JOptionPane.showMessageDialog(this, res.getString("msgSalesPersons"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}

     @Override
     protected void consumptionPointChanged() {
         cmbDepartment.setSelectedItem(srfConsumptionPoint.getDepartment());
        displayDeliveryPointInfo();
	}

    @Override
    public void actionWorkOrderLinesChanged() {
        // Recomputing dates is skipped while the screen is being filled from the object, so
        // loading does not overwrite stored dates.
        if (!fromMapObjectToScreen) {
            setMaxExpectedDeliveryDate();
            setMaxInternalShippingDate();
        }
    }
	
	public void actionShipmentType(){
		// Declining the warning only returns early; the inactive shipment type stays selected.
		if ((cmbShipmentType != null) &&
			(cmbShipmentType.getSelectedItem() != null) &&
			(!((ShipmentType) cmbShipmentType.getSelectedItem()).isActive())) {
			boolean ok = (0 == JOptionPane.showConfirmDialog(this,
										res.getString("msgShipment"),
										res.getString("msgWarning"),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE));
			if (!ok) {
				return;
			}
		}
	}

	/**
	 * Returns the first shipment type in the combo model flagged as default, or null when the
	 * combo, its data or a default entry is absent.
	 */
	protected ShipmentType getDefaultShipmentType() {
		ArrayList array = null;
		if (cmbShipmentType != null) {
			array = ((ABSCodeDescriptionTableModel) cmbShipmentType.getModel()).getDataArray(); 
		}
		if (array == null || array.size() == 0) {
			return null;	
		}
		Iterator it = array.iterator();
		while (it.hasNext()) {
			ShipmentType shipmentType = (ShipmentType) it.next();
			if (shipmentType.isDefaultShipmentType()) {
				return shipmentType;
			}
		}
		return null;	}
	
	/**
	 * Returns true only when the work order is marked as in process at a workstation ID above 0
	 * that differs from this workstation. Lookup errors are logged and give false.
	 */
	public static boolean isWorkOrderProcessByOtherWorkStation(DTOWorkOrderSalesNotesTable workOrder) {
        try {
        	if (workOrder == null) {
        		return false;
        	}
        	long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
                    "workorder", "workordernumber","inprocessatworkstation_id", Long.valueOf(workOrder.getWorkOrderNumber()));
        	if (inProcessatworkstationID <= 0 ) {
        		return false;
        	}
        	workOrder.setInProcessAtWorkStationID(inProcessatworkstationID);
            return inProcessatworkstationID != ABSSettings.getWorkstationSettings().getID();
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e , "Fail to to get Workorder.InProcessAtWorkstation");
        }
		
		return false;
	}
	
	/**
	 * Refuses (false) when another workstation holds the order; if none holds it, or this one
	 * does, the server is updated, claiming the order or releasing it when release is true. A
	 * failed server call is only logged and still returns true.
	 */
	public static boolean updateIssueAtWorkstation(DTOWorkOrderSalesNotesTable workOrder, boolean release) {
        boolean updateOK = true;
        try {
        	if (workOrder == null || workOrder.getWorkOrderNumber() <= 0)  {
        		return false;
        	}
        	long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
                    "workorder", "workordernumber","inprocessatworkstation_id", Long.valueOf(workOrder.getWorkOrderNumber()));
        	if (inProcessatworkstationID > 0 ) {
        		workOrder.setInProcessAtWorkStationID(inProcessatworkstationID);
	            if (inProcessatworkstationID !=  ABSSettings.getWorkstationSettings().getID()) {
	            	return false;
	            }
        	}
        	if (release) {
        		workOrder.setInProcessAtWorkStationID(-1L);
        	}
        	ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(workOrder.getID(),release, false);
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e , "Fail to update Workorder.InProcessAtWorkstation");
        }
		return updateOK;
	}
	
	/**
	 * Same rule as the default shipment type: the first delivery term flagged as default, else
	 * null.
	 */
	protected DeliveryTerm getDefaultDeliveryTerm() {
		ArrayList array = null;
		if (cmbDeliveryTerms != null) {
			array = ((ABSCodeDescriptionTableModel) cmbDeliveryTerms.getModel()).getDataArray(); 
		}
		if (array == null || array.size() == 0) {
			return null;	
		}
		Iterator it = array.iterator();
		while (it.hasNext()) {
			DeliveryTerm deliveryTerm = (DeliveryTerm) it.next();
			if (deliveryTerm.isDefaultDeliveryTerm()) {
				return deliveryTerm;
			}
		}
		return null;
	}

	@Override
	public void actionWorkOrderTypeSelected() {
		int option = cmbWorkOrderType.getSelectedOption();
		// Phased delivery is never allowed on type 5 orders, or when the deciding party has phased
		// delivery set to 2; for customer type 1 that party is the debtor, otherwise the customer.
		if (((Customer) srfCustomer.getSelectedCustomer()) != null && (((Customer) srfCustomer.getSelectedCustomer()).getCustomerType() == 1)) {
		    cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5 && 
		                srfDebtor.getSelectedCustomer() != null &&
		                ((Customer) srfDebtor.getSelectedCustomer()).getPhasedDeliverySalesNotes() != 2);
		} else {
		    cbAllowPhasedDelivery.setEnabled(cmbWorkOrderType.getSelectedOption() != 5 && 
		                srfCustomer.getSelectedCustomer() != null &&
		                ((Customer) srfCustomer.getSelectedCustomer()).getPhasedDeliverySalesNotes() != 2);
		    
		}

        // A new order (mode 1) starts as waiting for approval when it is not type 5 and the
        // reservation setting is 1, or is 0 and the form was opened from the wizard; otherwise it
        // starts as new.
        if (getMode() == 1) {
            ((WorkOrder) getObject()).setStatus((option != 5) && 
	               (
                       (salesNoteReservationSetting == 1) ||
                       (salesNoteReservationSetting == 0 && callFromWizz)
                   )
                   ? statusWaitApprove : statusNew);
            if (((WorkOrder) getObject()).getStatus() != null) {
                try {
        	            txtStatus.setText(((WorkOrder) getObject()).getStatus().getDescription(
                        ABSSettings.getCurrentLanguage()).getDescription());
                } catch (NullPointerException e) {
                    txtStatus.setText(((WorkOrder) getObject()).getStatus().getCode());
                }
            }
        }

        switch (option) {
			case  4:srfCreditForSalesNote.setEnabled(false);
					srfCreditForSalesNote.setNotNull(false);
					srfCreditForSalesNote.clearField();
				break;
			case  5:refreshReasonCodeCreditNote();
	              	srfCreditForSalesNote.setEnabled(true);
					srfCreditForSalesNote.setNotNull(true);
					
					cbOffer.setEnabled(false);
					// The option is 5 here, so this always clears the blocked flag.
					cbBlockedForInvoice.setSelected ((cmbWorkOrderType.getSelectedOption() == 12) );	
				break;
			case  12:cbBlockedForInvoice.setSelected ((cmbWorkOrderType.getSelectedOption() == 12) );
				cbOffer.setEnabled(false);
				break;
			default:refreshReasonCodeSales();
	                srfCreditForSalesNote.setNotNull(false);
				
					cbOffer.setEnabled(true);
					cbBlockedForInvoice.setSelected ((cmbWorkOrderType.getSelectedOption() == 12) );	
			break;
		}
	}
		
    @Override
    protected void refreshReasonCodeSales() {
        Object prevRc = cmbReasonCode.getSelectedItem();
        
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("inventoryTrigger", 1, Integer.valueOf(9),
                9);
        if (hasCentralStock) {
            sc.addCondition("forCentralStockRoom", 1, "",
                    9);
        }
        cmbReasonCode.refresh(sc);
        cmbReasonCode.setSelectedItem(prevRc);
        // If the old reason code is filtered out by the new criteria, it is added back to the
        // model so an existing selection is kept.
        if (cmbReasonCode.getSelectedItem() == null && prevRc != null) {
                ((ABSPOTableModel) cmbReasonCode.getModel()).addObject(prevRc);
                cmbReasonCode.setSelectedItem(prevRc);
        }
    }
    
    @Override
    protected boolean canChangeDeliveryFrom(WorkOrder wo) {
        if (wo != null && wo.getStatus() != null) {
            // Origin 7 orders never allow changing the delivery source, whatever their status.
            if (wo.getOrigin() == 7) {
                return false;
            }
            // Status "05" always allows it. Statuses "10" to "25" need central stock and user
            // permission, and the order must not be driver sales or mounting order sales and must
            // have no printed pick list.
            if (wo.getStatus().getCode().equals("05")) {
                return true;
            } else if ((startedFrom == 1 || startedFrom == 2) &&
                     hasCentralStock &&  userMayChangeSN && wo.getStatus().getCode().equals("10") &&!wo.isDriverSales() 
                     && !wo.isMountingOrderSales() && !wo.isPickListPrinted()) {
                return true;
            } else {
                if ((wo.getStatus().getCode().equals("10") || wo.getStatus().getCode().equals("15") ||
                     wo.getStatus().getCode().equals("20") || wo.getStatus().getCode().equals("25")) && 
                     hasCentralStock &&  userMayChangeSN && !wo.isDriverSales() 
                     && !wo.isMountingOrderSales() && !wo.isPickListPrinted()) {
                    return true;
                }
            }
        } 
        return false;
    }
	
	public void setModifyHeaderAllow(boolean modifyHeaderAllow) {
		this.modifyHeaderAllow = modifyHeaderAllow;
	}
	
	public boolean isModifyHeaderAllow() {
		return this.modifyHeaderAllow;
	}
	
	public void actionPerformed( ActionEvent e ) {
		
		if(mainPanel == null) return;
			
			
		// The deliveries table is only refreshed with full customer info while tab index 5 is
		// shown.
		if ( mainPanel.getSelectedIndex() == 5 ) {
			
			if ( e != null && e.getSource() == srfCustomer && srfCustomer.getSelectedCustomer() != null ) {
				
				try {
					Customer customer = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(srfCustomer.getSelectedCustomer().getID());
					deliveriesTable.setCustomer(customer);
				} catch ( Exception ex ) {
					ExceptionHandler.handleWithDialog(ex, "Cannot find customer!");
				}
			}
		}
	}
	
	@Override
	public void actionDestroy() {
		// Grid layout is stored before the parent teardown runs.
		if ( deliveriesTable != null ) {
			deliveriesTable.storeDefaultGridInfo();
		}
		
		super.actionDestroy();
	}
	
	private void actionTransportCostChanged() {
	    // Totals are only recomputed after a positive subtotal is known. Example: subtotal 100,
	    // transport 10, VAT 23 gives net 110 and gross 133.
	    if (subTotal2 > 0) {
	        txtNetOrderAmount.setValue(subTotal2 + txtTransportCost.getValue());
	        txtGrossOrderAmount.setValue(txtNetOrderAmount.getValue() + totalVAT);
	    }
	}
	
}
