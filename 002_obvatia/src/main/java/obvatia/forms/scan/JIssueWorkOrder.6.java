package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.forms.garment.JABSWorkOrderSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles issuing work order lines: selecting rows, preparing the screen for a
 * chosen line, and setting up the ID code panel and chip options.
 */
public class JIssueWorkOrder extends JIssueGarments {

	protected JABSWorkOrderSearchField srfWorkOrder;
	protected boolean isWorderActive = true;
	protected obvatia.bl.garment.QualityGrade newQualityGrade;
	
	protected boolean calledFromReceiveItemsFromPO = false;
	
	protected WorkOrder crtWorkOrder;
	private int prevStartRentVal = 0;
	
	private int receiveByOption = -1;
	
	// True when the quantity just issued made every row of the table complete with substitutes.
	private boolean justCompletedWithSubstitutes(int qtyJustIssued){
		
		if (crtWorkOrderLine == null)
			return false;
		if (crtWorkOrderLine.getQuantitySubstitute() - qtyJustIssued >= 
			crtWorkOrderLine.getQuantityTODO())
			return false;
		boolean foundOneRowWithSubstitute = false;
		boolean allRowsComplWithSubstitute = true;
		Iterator it = tablePanel.getTableModel().getDataArray().iterator();
		while(it.hasNext()){
			WorkOrderLine wol = (WorkOrderLine)it.next();
			if (wol.getQuantitySubstitute() > 0)
				foundOneRowWithSubstitute = true;
			if (wol.getQuantitySubstitute() < wol.getQuantityTODO()){
				allRowsComplWithSubstitute = false;
			}
		}
		
		if (!foundOneRowWithSubstitute)
			return false;
		
		if (!allRowsComplWithSubstitute)
			return false;
		
		return true;
		
	}
	
	private void actionPrintDeliveryNote() {}

	@Override
	public void reinitialize(){
		super.reinitialize();
		calledFromReceiveItemsFromPO = false;
	}
	
	public void setReceiveByOption(int receiveByOption){
		this.receiveByOption = receiveByOption;
	}
	
	public int getReceiveByOption(){
		return receiveByOption;
	}
	
	public JABSWorkOrderSearchField getWorkOrderSearchField() {
		return srfWorkOrder;
	}

	public void setSelectedWorkOrderLine(final WorkOrderLine workOrderLine) {
		int newRow = tablePanel.getTableModel().getIndexOf(workOrderLine.getID());
		// The model index is converted because selection works on view rows, which differ from
		// model rows when the table is sorted or filtered.
		newRow = tablePanel.getTable().convertModelRowToViewRow(newRow);
		tablePanel.getTable().setRowSelectionInterval(newRow, newRow);
	}
	
    public void processIssueFinished(){
    	// The next row is chosen before the table selections are rechecked, so its ID is kept and
    	// located again by ID in the loop below.
    	long wolID = selectNextAvailableRowForIssue();
		prevStartRentVal = cmbStartRent.getSelectedOption();
		((WorkOrderLinesToIssueTable)getWorkOrderTablePanel()).checkSelections();
		if (getParentDataEntryForm() instanceof IssueGarmentsForm){
			// A positive line ID from the parent form narrows the selection to that single line;
			// the line is then selected at row 0.
			long workOrderLineID = ((IssueGarmentsForm)getParentDataEntryForm()).workOrderLineId;
			if (workOrderLineID > 0){
				WorkOrderLine wol = null;
				try {
					wol = (WorkOrderLine)ProxyAppServer.getInstance().
						getGarmentMgr().getWorkOrderLine(workOrderLineID);
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
				ArrayList wolList = new ArrayList();
				if (wol != null){
					wolList.add(wol);
					((WorkOrderLinesToIssueTable)getWorkOrderTablePanel()).checkSelections(wolList);
					((WorkOrderLinesToIssueTable)getWorkOrderTablePanel()).getTable().setRowSelectionInterval(0,0);
				}
			}
		}
		// Reselect the next row while keeping the current scan/generate and delivery type choices.
		int crtRow = 0;
    	while (crtRow < tablePanel.getTableModel().getDataArray().size()){
    		WorkOrderLine crtWOL = (WorkOrderLine)tablePanel.getTableModel().getDataArray().get(crtRow);
    		if (crtWOL.getID() == wolID){
    			// Both choices are read before the selection changes, because selecting a row can
    			// reset them.
    			int selValue = panelAssignIDCode.rbScanOrGenerate.getSelectedValue();
				int selValue2 = btnGroupDeliveryType.getSelectedValue();
    			tablePanel.getTable().setRowSelectionInterval(crtRow, crtRow);
    			panelAssignIDCode.rbScanOrGenerate.setSelectedValue(selValue);
    			btnGroupDeliveryType.setSelectedValue(selValue2);
    			break;
    		}
    		crtRow ++;
    	}
    	

    }
    
    public void processIssueStarted(){
    }
    
    /**
     * Returns the ID of the first row, from the current line's view row onward, that still has
     * quantity to do, or -1 when there is none or no current line.
     */
    public long selectNextAvailableRowForIssue(){
    	if (crtWorkOrderLine == null)
    		return -1;
    	int crtRow = tablePanel.getTableModel().
    									getIndexOf(crtWorkOrderLine.getID());
    	crtRow = tablePanel.getTable().convertModelRowToViewRow(crtRow);
    	// The view row indexes the model's data array directly, so this scan matches the screen
    	// order only when the view and model orders coincide.
    	while ((crtRow >= 0) && (crtRow < tablePanel.getTableModel().getDataArray().size())){
    		WorkOrderLine crtWOL = (WorkOrderLine)tablePanel.getTableModel().
    																	getDataArray().get(crtRow);
    		if (crtWOL.getQuantityTODO() > 0){
    			tablePanel.getTable().
    				setRowSelectionInterval(crtRow,crtRow);
    			return crtWOL.getID(); 
    		}
    		crtRow ++;
    	}
    	return -1;
    }
    
	/**
	 * Fills the detail fields for one work order line; a null line leaves the screen unchanged.
	 */
	protected void mapObjectToScreenDetailsForPool(PersistentObject po) {
		if (po == null)
			return;

		crtWorkOrder = (WorkOrder) getCurrentObject();
		crtWorkOrderLine = (WorkOrderLine) po;

		ReasonCode reasonCode = crtWorkOrder.getReasonCode();
		cmbReasonCode.setSelectedItem(reasonCode);
		if (crtWorkOrderLine.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null)
			txtProduct.setText(crtWorkOrderLine.getProduct().getCode(), 
					crtWorkOrderLine.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
		else
			txtProduct.setText(crtWorkOrderLine.getProduct().getCode());

		if (issuedSize.getDescription(ABSSettings.getCurrentLanguage()) != null)
			txtSizeDefinition.setText(issuedSize.getCode(), 
					issuedSize.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
		else
			txtSizeDefinition.setText(issuedSize.getCode());
		
		
		// When called from receiving items from a purchase order, the grade chosen there takes
		// precedence over the line's requested grade.
		if (calledFromReceiveItemsFromPO)
			cmbQualityGrade.setSelectedItem(newQualityGrade);
		else
			cmbQualityGrade.setSelectedItem(crtWorkOrderLine.getRequestedGrade());

		Customer customer = crtWorkOrder.getCustomer();
		try {
			// The first lookup is skipped for customer-owned orders; without a customer product
			// list the rent end date is fixed at the maximum date and locked.
			if ((customer != null) && (!crtWorkOrder.isCustomerOwned())){
				productListPerCustomer = 
					ProxyAppServer.getInstance().getContractMgr().
						getProductListPerCustomerForIssue
							(customer.getID(), 
								 crtWorkOrderLine.getProduct().getID(), 
								 crtWorkOrderLine.getSizeDefinition().getID(), 
								 crtWorkOrderLine.getFinishingMethod().getID(),	
								 ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))
						);
			} else
				productListPerCustomer = null;
			if (productListPerCustomer == null){
				dfEndDateRent.setDate(ABSUtil.getABSMaxDate());
				dfEndDateRent.setEnabled(false);
			} else{
				ResidualValueScheme rvs = (ResidualValueScheme)productListPerCustomer.getResidualValueScheme();
				if (rvs != null){
					// The default rent end is today plus the scheme's calculation weeks; for
					// example 52 weeks gives about one year from today.
					Date defaultDate = ABSUtil.getDatePlusWeeks(new Date(System.currentTimeMillis()) ,rvs.getCalculationWeeks()); 
					dfEndDateRent.setDate(defaultDate);
				}
				else
					dfEndDateRent.setDate(ABSUtil.getABSMaxDate());				
				// The null check here is always true in this branch; the reason code trigger alone
				// can also force an automatic sale.
				boolean automaticSale = productListPerCustomer != null && productListPerCustomer.isAutomaticSales() ||
										reasonCode.getInventoryTrigger() == 9;
				if (automaticSale) {
					dfEndDateRent.setDate(ABSUtil.getABSMaxDate());
					dfEndDateRent.setEnabled(false);
				} else {
					dfEndDateRent.setEnabled(editableRentEndDate);
				}
			}
			
			// Customer-owned orders still load the product list here after the date fields are
			// set, so pricing below can use it without affecting the rent end date.
			if ((customer != null) && (productListPerCustomer == null)){
				productListPerCustomer = 
					ProxyAppServer.getInstance().getContractMgr().
							getProductListPerCustomerForIssue
								(customer.getID(), 
								 crtWorkOrderLine.getProduct().getID(), 
								 crtWorkOrderLine.getSizeDefinition().getID(), 
								 crtWorkOrderLine.getFinishingMethod().getID(),	
								 ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))
							);
			}
			
			// For billing method 5 the current price of type 3 is looked up as of today and stored
			// on the product list.
			if (productListPerCustomer != null && productListPerCustomer.getBillingMethod() == 5){
				productListPerCustomer.setCurrentPrice(3, 
						ProxyAppServer.getInstance().getContractMgr().findPrice(3, 
								productListPerCustomer, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())))); 
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		revalidate();
		btnInfo.setTextToDisplay(crtWorkOrderLine.getInstructions());
		btnShowEmblems.setEmblemTemplateLines(isCodeUniquely() ? emblemTemplateLines : null);
	}

 	
	protected void enableIDCodePanel(WorkOrderLine wol){
		if (wol == null)
			return;
		panelAssignIDCode.setEnabled(true);
					            		
		// A pick list origin sets the default quantity from its pending quantity and skips the
		// scan-mode setup below.
		if (pickListLineOriginID > 0){
			PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);			
			ploDefaultQty = ploTemp.getPendingQty();
			maxQtyAllowed = ploTemp.getMaxQtyAllowed();
			panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
		} else
			if (isWorderActive){
				// The && binds tighter than ||, so direct only counts together with
				// isCodeUniquely().
				boolean isScanMode = wol.isCodeUniquely() || super.fromUniqueStock || btnGroupFromStock.getSelectedValue() == 2 ||
					direct && isCodeUniquely();
				
				panelAssignIDCode.setScanModeOn(
						isScanMode
				);
				// Scan-only mode applies only to uniquely coded lines delivered from source 2, and
				// never when receiving from a purchase order.
				panelAssignIDCode.setScanModeOnly(
						wol.isCodeUniquely() && 
						((WorkOrder)getCurrentObject()).getDeliverFrom()==2 &&
						!calledFromReceiveItemsFromPO)
				;
				panelAssignIDCode.rbScanOrGenerate.setSelectedValue(
						panelAssignIDCode.DEFAULTSCANORGENERATE)
				;
				panelAssignIDCode.setDefaultQuantity(
						(int)wol.getQuantityTODO()
				);
			}
				
		// For uniquely coded lines, choosing to generate codes is possible only when a generation
		// configuration exists.
		if (wol.isCodeUniquely())	
			panelAssignIDCode.rbScanOrGenerate.setEnabled
				(
						panelAssignIDCode.isGenConfigFound()
				)
			;
		
		// The null check on panelAssignIDCode comes after it was already used above, so it cannot
		// prevent an earlier failure.
		if (allowChipNowLater > 0 && panelAssignIDCode != null){
			// Chip options are only offered when both a primary and a secondary ID configuration exist.
			ArrayList<UniqueIdConfiguration> listPrimaryConfig = null;
			ArrayList<UniqueIdConfiguration> listSecondaryConfig = null;
			try {
				SelectionCriteria sc = new SelectionCriteria();

				sc.addCondition("primaryID", 1, Boolean.valueOf(true), 9);
				sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
				sc.addCondition("type", 1, Integer.valueOf(1), 9);
				sc.addCondition("generateIDCodes", 1, "Y", 9);
				sc.addCondition("businessUnit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
				listPrimaryConfig = ProxyAppServer.getInstance().getConfigurationMgr().
						getAllUniqueIdConfigurations(sc);
				sc = new SelectionCriteria();
				sc.addCondition("primaryID", 1, Boolean.valueOf(false), 9);
				sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
				sc.addCondition("type", 1, Integer.valueOf(2), 9);
				sc.addCondition("generateIDCodes", 1, "N", 9);
				sc.addCondition("businessUnit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
				listSecondaryConfig = ProxyAppServer.getInstance().getConfigurationMgr().
						getAllUniqueIdConfigurations(sc);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}	
		
			rbChipItems.getRBButton(1).setVisible(listPrimaryConfig != null && listSecondaryConfig != null &&
					listPrimaryConfig.size() > 0 && listSecondaryConfig.size() > 0);
			rbChipItems.getRBButton(2).setVisible(listPrimaryConfig != null && listSecondaryConfig != null &&
					listPrimaryConfig.size() > 0 && listSecondaryConfig.size() > 0);
			// A fixed setting still shows the options but locks them to the configured value.
			if (rbChipItems.getRBButton(1).isVisible() && fixedAllowChipNowLater){
				rbChipItems.getRBButton(1).setEnabled(false);
				rbChipItems.getRBButton(2).setEnabled(false);
				rbChipItems.setSelectedValue(allowChipNowLater);
			} else
				if (rbChipItems.getRBButton(1).isVisible() && !fixedAllowChipNowLater){
					rbChipItems.getRBButton(1).setEnabled(true);
					rbChipItems.getRBButton(2).setEnabled(true);
					rbChipItems.setSelectedValue(allowChipNowLater);	
				}
			// When stock source is hidden or set to 1, creating codes for chips is disabled and
			// option 2 is forced.
			if (!btnGroupFromStock.isVisible() || 
					btnGroupFromStock.isVisible() && 
					btnGroupFromStock.getSelectedValue() == 1)
			{
				//disable create for chips
				panelAssignIDCode.rbScanOrGenerate.getRBButton(1).setEnabled(false);	
				panelAssignIDCode.rbScanOrGenerate.getRBButton(2).setEnabled(false);	
				panelAssignIDCode.rbScanOrGenerate.setSelectedValue(2);			
			
				// The default is the outstanding quantity: for example 10 ordered, 4 filled and 1
				// cancelled gives 5.
				if (crtWorkOrderLine != null)
					panelAssignIDCode.setDefaultQuantity (crtWorkOrderLine.getQuantityOrdered()-crtWorkOrderLine.getQuantityFilled()-crtWorkOrderLine.getQuantityCancelled());
			}
		} else{
			rbChipItems.getRBButton(1).setVisible(false);
			rbChipItems.getRBButton(2).setVisible(false);
		}	
	
	}

}
