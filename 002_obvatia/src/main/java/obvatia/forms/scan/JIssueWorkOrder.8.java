package obvatia.forms.scan;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.UniqueItem;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JIssueWorkOrder extends JIssueGarments {

	private transient ABSResourceBundle res;

	protected WorkOrder crtWorkOrder;
	
	/**
	 * Only 0 and 1 are checked explicitly in validateObjectPool; any other value lets a
	 * customer-owned garment be sold again without a prompt.
	 */
	int allowCOGSales; //0=no 1=warning, other=allow
	boolean scanCancelledBecauseOfGrade = false;
	private UniqueItem scannedUniqueItem = null;
	boolean allowIssueMoreThanRequestSetting; 
	
	Boolean existsUi = null;
	private boolean restoreColor = false;
	
	protected boolean isWorkOrderPool(){
		// A work order without a wearer employment is a pool order.
		return crtWorkOrder.getWearerEmployment()==null;
	}
	
	protected boolean isDirectIssue(){
		
		try{
			// Sets existsUi as a side effect for doValidateIDCode; it stays null if the lookup
			// throws, and the non-pool branch then treats the code as not existing.
			existsUi = ProxyAppServer.getInstance().getScanMgr().existsUniqueItem(processBusinessUnitID,
					                    panelAssignIDCode.getIDCode(),false);
		}catch(Exception exx){
			ExceptionHandler.addToLog("JIssueWorkOrder.isDirectIssue(): Check if exists uniqueItem with code: "+
					                   panelAssignIDCode.getIDCode()+". "+(existsUi!=null?existsUi:""));
		}	
		
		// Deliver-from value 1 marks a direct issue.
		return crtWorkOrder!=null &&
		       crtWorkOrder.getDeliverFrom()==1L;
	}
	
	@Override
	protected boolean doValidateIDCode(ScanEvent e){
		
		//////////////////////////////////////////////////////////////////////////////////
		//First step - Generic check (for both direct and non-direct issue, pool and not)
		//////////////////////////////////////////////////////////////////////////////////
		
		if(crtWorkOrderLine==null){
			JOptionPane.showMessageDialog(this, 
					  res.getString("msgNo_row_selected_"),
					  res.getString("msgError1"),
					  JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		//check if the order line is already filled
		if(crtWorkOrderLine.getQuantityFilled()>=crtWorkOrderLine.getQuantityOrdered()){
			if(!allowIssueMoreThanRequestSetting){
				JOptionPane.showMessageDialog(this, res.getString("Work_order_line_is1"),
						                      res.getString("msgError1"),JOptionPane.ERROR_MESSAGE);
				return false;
			}else{
				if(0!=JOptionPane.showConfirmDialog(this,res.getString("msgWork_orderline")+"\n"+
								                         res.getString("msg_nAre_you_sure_you"),
												     res.getString("msgWarning"),JOptionPane.YES_NO_OPTION)){
					return false;
				}
			}
		}
		
		// Must run before the pool branch, because validateIDCodePool and validateObjectPool read
		// direct and existsUi.
		direct = isDirectIssue();
		
		if(isWorkOrderPool()){
			boolean validPool = validateIDCodePool(e);
			// restoreColor is set to true whenever validation fails.
			restoreColor = !validPool;
			return validPool;
		}
		else {
			
			// Non-unique quantity reserved across grades; any amount above zero sends the scan
			// through stock validation even when the code is unknown.
			long qtyNonUnique = 0;
			ArrayList reservationsNU = getMixedStockReservationsPerGrade(); 

			if(reservationsNU!=null&&reservationsNU.size()>0){
				for(int j=0;j<reservationsNU.size();j++){
					StockReservationPerGrade  srpg = (StockReservationPerGrade)reservationsNU.get(j);
					qtyNonUnique+=srpg.getQtyNonUnique();
				}
			}
			
			if(direct){
				/*
				 * For direct issue the existing unique item is ignored and super.doValidateIDCode_Direct runs
				 */
				boolean directValidationOK = super.doValidateIDCode_Direct(e);
				restoreColor = !directValidationOK;
				return directValidationOK;
			}
			else{
				//search for stock reservation
				if(qtyNonUnique>0||existsUi!=null&&existsUi){
					// 2 when the line is coded uniquely, otherwise 1.
					btnGroupFromStock.setSelectedValue(isCodeUniquely()?2:1);
					boolean existingCodeOK = super.doValidateIDCode_ForStock(e);
					// An unknown code is not an error here: the flags are cleared so the
					// stock-validation error is not shown, and the issue continues from stock as a
					// non-unique item.
					if(!existingCodeOK && IDCodeNotFound){
							  displayErrorForValidateIDCode_ForStock = false;
							  IDCodeNotFound = false;
							  //put 'From Stock' and continue
							  btnGroupFromStock.setSelectedValue(1);
							  return true;
					}
					restoreColor = !existingCodeOK;
					return existingCodeOK;
				}
				else{
					boolean directOK = super.doValidateIDCode_Direct(e);
					restoreColor = !directOK;
					return directOK;					
				}
			}
		}
	}
	
	
	
	protected boolean validateIDCodePool(ScanEvent event){

		String idCode = event.getIDCode();
		
		// Cleared first so a failed lookup cannot leave the item from the previous scan;
		// exceptions from the lookup are ignored and leave it null.
		scannedUniqueItem = null;
		
		try{
			scannedUniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItemForIssue(
					                    panelAssignIDCode.getIDCode());
		}catch(Exception e){}

		if(scannedUniqueItem!=null){
			Status status;
			try {
				// Reloads the full Status so that its code and descriptions can be read below; if
				// this fails, the status already on the item is kept.
				status = (Status)ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(
						                            scannedUniqueItem.getStatus().getID(),Status.class);
				scannedUniqueItem.setStatus(status);
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e,"");
			} 
		}

		
		if(direct){
			
			//if idcode number already in DB, show error and clear panel
			if(scannedUniqueItem!=null && !scannedUniqueItem.getStatus().getCode().equals("10")){
				panelAssignIDCode.showErrorPanel();
				JOptionPane.showMessageDialog(this,
											  res.getString("msgID_Code") + " " + idCode +
											  " " + res.getString("msgalready_exists"),
											  res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				
				panelAssignIDCode.txtIDCode.requestFocus();
				panelAssignIDCode.txtIDCode.setText("");
				return false;
			}
			else if(!panelAssignIDCode.isPrimaryNOTGenerationConfigurationOk() &&
					!isAllowSecondaryConfigurationForScanning() &&
					scannedUniqueItem!=null && !scannedUniqueItem.getStatus().getCode().equals("10")){
				//for direct
				JOptionPane.showMessageDialog(panelAssignIDCode,
	                          				  res.getString("ID_Code_2"),
										      res.getString("msgError"),
										      JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}else{
		
			if(isCodeUniquely()){
				
				if(scannedUniqueItem == null){
					// The summed quantity is not used; an unknown code is always accepted on a
					// uniquely coded pool line.
					long qtyNonUnique = 0;
					ArrayList reservationsNU = getMixedStockReservationsPerGrade(); 

					if(reservationsNU!=null&&reservationsNU.size()>0){
						for(int j=0;j<reservationsNU.size();j++){
							StockReservationPerGrade  srpg = (StockReservationPerGrade)reservationsNU.get(j);
							qtyNonUnique+=srpg.getQtyNonUnique();
						}
					}					
					return true;
				}
				else if( !scannedUniqueItem.getStatus().getCode().equals("10")){
					panelAssignIDCode.showErrorPanel();
					String description = null;
					// Description falls back from the current language to the default description
					// and then to the factory description.
					if(scannedUniqueItem.getStatus().getDescription(ABSSettings.getCurrentLanguage()) != null){
						description = scannedUniqueItem.getStatus().getDescription(ABSSettings.getCurrentLanguage()).toString();
					}
					else if(scannedUniqueItem.getStatus().getDescription() != null){
						description = scannedUniqueItem.getStatus().getDescription();
					}
					else{
						description = scannedUniqueItem.getStatus().getFactoryDescription();
					}
					JOptionPane.showMessageDialog(this,res.getString("msgGarment_NOT_Accepted")+description,
												  res.getString("msgError3"), 
												  JOptionPane.ERROR_MESSAGE);
					panelAssignIDCode.txtIDCode.requestFocus();
					panelAssignIDCode.txtIDCode.setText("");
					return false;
				}
				else if(crtWorkOrder.getCustomer() == null && scannedUniqueItem.isCustomerOwned()){ 
					JOptionPane.showMessageDialog(this, res.getString("msgNotAllowed3"),res.getString("msgError3"),JOptionPane.ERROR_MESSAGE);
					panelAssignIDCode.txtIDCode.requestFocus();
					panelAssignIDCode.txtIDCode.setText("");
					return false;
				}
				else if(crtWorkOrder.getCustomer()!=null){
					// Ownership is accepted when it matches the customer, its debtor or its master
					// account.
					long customerID = crtWorkOrder.getCustomer().getID();
					long billToCustomerID = crtWorkOrder.getCustomer().getDebtor().getID();
					long masterAccountID = crtWorkOrder.getCustomer().getMasterAccount().getID();
					if(scannedUniqueItem.isCustomerOwned()&&scannedUniqueItem.getCustomer()!=null&&
							scannedUniqueItem.getCustomer().getID()!=customerID&&
							scannedUniqueItem.getCustomer().getID()!= billToCustomerID&&
							scannedUniqueItem.getCustomer().getID()!=masterAccountID){
						JOptionPane.showMessageDialog(this,
	                                                  res.getString("msgGarment_NOT_Accepted_")+
                                                      res.getString("msg_nGarment_is_owned_by"),
													  res.getString("msgError3"), 
													  JOptionPane.ERROR_MESSAGE);
						panelAssignIDCode.txtIDCode.requestFocus();
						panelAssignIDCode.txtIDCode.setText("");
						return false;
					}
					else if(scannedUniqueItem.getRelatedCustomer() != null &&
							scannedUniqueItem.getRelatedCustomer().getID() != customerID &&
							scannedUniqueItem.getRelatedCustomer().getID() != billToCustomerID &&
							scannedUniqueItem.getRelatedCustomer().getID() != masterAccountID){
						JOptionPane.showMessageDialog(this, 
												      res.getString("msgGarment_NOT_Accepted_")+"\n"+res.getString("msg_nGarment_is_related"),
												      res.getString("msgError3"),
												      JOptionPane.ERROR_MESSAGE);
						panelAssignIDCode.txtIDCode.requestFocus();
						panelAssignIDCode.txtIDCode.setText("");
						return false;
					}
				}
				else{
					//pool + uniquely + no customer
					if(scannedUniqueItem.getRelatedCustomer() != null){
						JOptionPane.showMessageDialog(this, 
								                      res.getString("msgGarment_NOT_Accepted_")+"\n"+
								                      res.getString("msg_nGarment_is_relatedAndWO"),
										              res.getString("msgError3"),
												      JOptionPane.ERROR_MESSAGE);
						panelAssignIDCode.txtIDCode.requestFocus();
						panelAssignIDCode.txtIDCode.setText("");
						return false;				
					}
					else if(scannedUniqueItem.getLeaseWeeks() != null){
						JOptionPane.showMessageDialog(this, 
							                          res.getString("msgGarment_NOT_Accepted_")+"\n"+
							                          res.getString("msg_nGarment_is_related2"),
													  res.getString("msgError3"),
													  JOptionPane.ERROR_MESSAGE);
						panelAssignIDCode.txtIDCode.requestFocus();
						panelAssignIDCode.txtIDCode.setText("");
						return false;								
					}
				}

				// Moves the selection to the best matching line, which changes crtWorkOrderLine
				// for the checks that follow.
				if(!selectMatchingWorkOrderLinePool(scannedUniqueItem)){
					if(!scanCancelledBecauseOfGrade){
						panelAssignIDCode.showErrorPanel();
						JOptionPane.showMessageDialog(this,res.getString("msgGarment_NOT_Accepted1")+". "+"\n"+res.getString("msgScanCancelled"),
												  res.getString("msgError3"), 
												  JOptionPane.ERROR_MESSAGE);
						panelAssignIDCode.txtIDCode.requestFocus();
						panelAssignIDCode.txtIDCode.setText("");
					}
					return false;
				}
				else{
					try{
						// When work order picking is in use, the reservation check is skipped;
						// otherwise the user can override a failed check by answering Yes.
						if(!bIsUseWorkOrderPicking && 
						   !ProxyAppServer.getInstance().getScanMgr().
						         isUniqueItemReservationOK(scannedUniqueItem.getID(),crtWorkOrderLine.getID())){
							if(JOptionPane.showConfirmDialog(this,
									                         res.getString("msgGarment_NOT_Accepted3"),
												             res.getString("msgError3"),
												             JOptionPane.YES_NO_OPTION)!=0){
								panelAssignIDCode.txtIDCode.requestFocus();
								panelAssignIDCode.txtIDCode.setText("");								
								return false;
							}
						}
					}catch(Exception ex){
						ExceptionHandler.handleWithDialog(ex,ex.getMessage());
						return false;
					}
				}	
			}
			else {
				// On lines not coded uniquely, only new codes are accepted.
				if(scannedUniqueItem!=null){
					panelAssignIDCode.showErrorPanel();
					JOptionPane.showMessageDialog(this,res.getString("msgID_Code")+" "+
													  idCode+" "+res.getString("msgalready_exists"),
												  res.getString("msgError3"), 
												  JOptionPane.ERROR_MESSAGE);
					panelAssignIDCode.txtIDCode.requestFocus();
					panelAssignIDCode.txtIDCode.setText("");
					return false;
				}
			}
		}
		
		/////////////////////////////////////////////////////////////////////////////////
		//Second step - generic check (for both direct and non-direct issue, pool and not)
		////////////////////////////////////////////////////////////////////////////////
		if(crtWorkOrderLine == null){
			panelAssignIDCode.showErrorPanel();
			JOptionPane.showMessageDialog(this, 
					                      res.getString("msgNo_row_selected_"),
					                      res.getString("msgError3"),
										  JOptionPane.ERROR_MESSAGE);
			panelAssignIDCode.txtIDCode.requestFocus();
			panelAssignIDCode.txtIDCode.setText("");
			return false;
		}
		

		//check if quantity to deliver is GT 0
		if(crtWorkOrderLine.getQuantityTODO() <= 0){
			// In the setting that allows over-issuing, a Yes focuses the assign button and returns
			// true at once, so the product and size check below is skipped.
			if(allowIssueMoreThanRequestSetting){
				if(0==JOptionPane.showConfirmDialog(this,
						                            res.getString("msgWork_orderline")+
                                                    "\n"+res.getString("msg_nAre_you_sure_you"),
												    res.getString("msgWarning"),
												    JOptionPane.YES_NO_OPTION)){
					panelAssignIDCode.btnAssign.requestFocus();
					return true;
				}
				else{
					panelAssignIDCode.txtIDCode.requestFocus();
					panelAssignIDCode.txtIDCode.setText("");
					return false;
				}
			}else{
				panelAssignIDCode.showErrorPanel();
				JOptionPane.showMessageDialog(this,res.getString("msgWork_orderline"),
			  	  							  res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// a scanned unique item must match the product of the line and the issued size
		boolean sameProductSize =
				scannedUniqueItem!=null&&scannedUniqueItem.getProduct().equals(crtWorkOrderLine.getProduct())&&
				scannedUniqueItem.getSizeDefinition().equals(issuedSize);
 		if(!sameProductSize&&scannedUniqueItem!=null){
			panelAssignIDCode.showErrorPanel();
			JOptionPane.showMessageDialog(this,res.getString("titleDiffScan"),
					                      res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}

	private boolean selectMatchingWorkOrderLinePool(UniqueItem scannedUniqueItem){
		
		int selectedRow = getMatchingWorkOrderLineIndexPool(this, scannedUniqueItem, tablePanel, false);
		
		// -2 means the user declined the grade dialog, which already informed them, so the caller
		// skips its own "not accepted" message.
		scanCancelledBecauseOfGrade = selectedRow == -2;

		if(selectedRow >= 0){
			// The returned index is in model order; it is converted to view order because the
			// table may be sorted.
			int tableRow = tablePanel.getTable().convertModelRowToViewRow(selectedRow);
			tablePanel.getTable().setRowSelectionInterval(tableRow,tableRow);
			tablePanel.setSelectedModelIndex(selectedRow);
			return true;
		}
		else{
			panelAssignIDCode.txtIDCode.setText("");
			return false;
		}
	}

	public boolean validateObjectPool(){
		
		// validate object
		
		//check first the Grade that is not validated anywhere else
	    if(cmbQualityGrade.getSelectedItem()==null){
	    	JOptionPane.showMessageDialog(this,res.getString("msgGrade_should_be"));
	    	cmbQualityGrade.requestFocus();
	        return false;
	    }
	    
	    Date today = new Date(System.currentTimeMillis());
		// The rent end date must be today or later.
		if(dfEndDateRent.getSQLDate() != null && ABSUtil.compareSQLDates(dfEndDateRent.getSQLDate(),today)>=0){
			//not pertinent for COG
			if(productListPerCustomer!=null&&productListPerCustomer.getBillingMethod()!=5&&!direct && scannedUniqueItem!=null && scannedUniqueItem.getLeaseWeeks() != null){
				JOptionPane.showMessageDialog(this, 
						                      res.getString("msgGarment_NOT_Accepted_")+"\n"+
										      res.getString("msg_nGarment_is_related3"),
										      res.getString("msgError3"),
										      JOptionPane.ERROR_MESSAGE);
				panelAssignIDCode.txtIDCode.requestFocus();
				return false;
			}
			else{
				// Inventory trigger 9 on the reason code, or automatic sales on the product list,
				// means the garment is sold.
				boolean bSoldTwice = crtWorkOrderLine.getReasonCode().getInventoryTrigger() == 9; 
				if(!bSoldTwice && productListPerCustomer!=null){
					bSoldTwice = productListPerCustomer.isAutomaticSales();
				}
				if(bSoldTwice&&!direct&&scannedUniqueItem!=null&&scannedUniqueItem.isCustomerOwned()){
					if(allowCOGSales == 0){ //no
						JOptionPane.showMessageDialog(this, 
						                              res.getString("msg_nGarment_SoldTwice"),
													  res.getString("msgError3"),
													  JOptionPane.ERROR_MESSAGE);
						panelAssignIDCode.txtIDCode.requestFocus();
						return false;
					}
					else if(allowCOGSales == 1 ){ //warning
						// 1 is No; only No rejects, while closing the dialog returns -1 and
						// accepts.
						if(1==JOptionPane.showConfirmDialog(this,res.getString("msgCOGSoldTwice"),
		                  	                                res.getString("msgQuestion"),
		                                     	            JOptionPane.YES_NO_OPTION)){
							panelAssignIDCode.txtIDCode.requestFocus();
							return false;
						}else{
							panelAssignIDCode.txtIDCode.requestFocus();
							return true;
						}
					}
				}
			}
		}
		else{
			JOptionPane.showMessageDialog(this, res.getString("msgEnd_Date_Full_Rent"));
			dfEndDateRent.requestFocus();					
			return false;
		}		

		return true;
	}
	
	protected int getMatchingWorkOrderLineIndexPool(JPanel parentPanel,UniqueItem scannedUI, 
			                                        JABSTablePanel linesTable, boolean uniquelyCodedLines){
		
		// finds the best matching WorkOrderLine for the scanned unique item:
		//  - filter the lines per product and size
		//  - if 'uniquelyCodedLines' is asked, include only the lines that are coded uniquely
		//  - a line with the same grade and still something to do is taken at once;
		//    otherwise the line with something to do and the closest grade is chosen
		//  - the user is asked to confirm when the grade of the item is lower than requested,
		//    or higher while a higher grade is reserved
		//  - returns -2 when the user cancels the scan, -1 when no line matches
		
		WorkOrderLine selectedWOL = null;
		int uniqueItemPriority = -1;
		QualityGrade uniqueItemGrade = scannedUI.getUniqueItemFixedInfo().getQualityGrade();
		if(uniqueItemGrade!=null){
			uniqueItemPriority = uniqueItemGrade.getPriority();
		}
		int selectedRow = -1;
		
		for(int crtRow = 0;crtRow <linesTable.getTableModel().getDataArray().size();crtRow++){
			
			WorkOrderLine crtWOL = (WorkOrderLine)linesTable.getTableModel().getDataArray().get(crtRow);
			
			//is this a WOL of the same product and same size and (optional condition: 'codedUniquely' rule)
			if(crtWOL.getProduct().equals(scannedUI.getProduct())&&
			   crtWOL.getSizeDefinition().equals(scannedUI.getSizeDefinition())&&
			   (crtWOL.isCodeUniquely()||!uniquelyCodedLines)){
			
				//this is true for the first match
				if(selectedWOL == null){
					selectedWOL = crtWOL;
					selectedRow = crtRow;
				}
				// A line whose requested grade equals the item's grade and that still has quantity
				// to do is returned immediately; when the item has no grade, the first matching
				// line with quantity to do wins.
				if((uniqueItemPriority == -1||crtWOL.getRequestedGrade().equals(uniqueItemGrade))&&
						crtWOL.getQuantityTODO()>0){
					//best possible
					return crtRow;
				}
				int crtPriority = crtWOL.getRequestedGrade().getPriority();
				int selectedPriority = selectedWOL.getRequestedGrade().getPriority();
				
				//prefer the line where quantityTODO>0, or whose grade matches, or whose grade is closer
				// (on a tie the higher grade) than the one selected
				if((crtWOL.getQuantityTODO()>0&&selectedWOL.getQuantityTODO()<=0)||
				   ((uniqueItemGrade!=null&&crtWOL.getRequestedGrade().equals(uniqueItemGrade))&&
				   !selectedWOL.getRequestedGrade().equals(uniqueItemGrade))||
				   ((!crtWOL.getRequestedGrade().equals(uniqueItemGrade)&&!selectedWOL.getRequestedGrade().equals(uniqueItemGrade))
					&&Math.abs(crtPriority - uniqueItemPriority)<Math.abs(selectedPriority - uniqueItemPriority))||
				   (!crtWOL.getRequestedGrade().equals(uniqueItemGrade)&&!selectedWOL.getRequestedGrade().equals(uniqueItemGrade)&&
					Math.abs(crtPriority - uniqueItemPriority)==Math.abs(selectedPriority - uniqueItemPriority)&&
					crtPriority < selectedPriority)){
				
						selectedWOL = crtWOL;
						selectedRow = crtRow;
				}
			}
		}
			
		if(uniqueItemGrade!=null && selectedWOL!=null){
		
			int selectedPriority = selectedWOL.getRequestedGrade().getPriority(); 
			
			// A larger priority number than the chosen line's counts as a lower grade, so the user
			// must confirm; declining returns -2, which the caller reads as a scan cancelled
			// because of grade.
			if(uniqueItemPriority > selectedPriority){
			
				String strLH = res.getString("msglower");
				if(0!=JOptionPane.showConfirmDialog(parentPanel,
						                            res.getString("msgGrade_of_item_is")+" "+strLH+" "+
                                                    res.getString("msgthen_requested_grade_")+"\n"+
												    res.getString("msg_nAccept_scan_Y_N_"),
												    res.getString("msgWarning"),JOptionPane.YES_NO_OPTION)){
					return -2;
				}
			}
			else{ //uniqueItemPriority <= selectedPriority
				//check reservations
				int highestPriorityReserved = 9;
				try{
					highestPriorityReserved = ProxyAppServer.getInstance().getStockRoomMgr().
					                                         getHighestPriorityReserved(selectedWOL.getID());
				}catch(Exception ex){
					ExceptionHandler.handleWithLogOnly(ex,"Issue");
				}
				
				//only ask if the highest priority reserved is greater than the priority of the item
				if(highestPriorityReserved > uniqueItemPriority){
					String strLH = res.getString("msghigher");
					if(0!=JOptionPane.showConfirmDialog(parentPanel,
							                            res.getString("msgGrade_of_item_is")+" "+strLH+" "+
														res.getString("msgthen_requested_grade_")+"\n"+
														res.getString("msg_nAccept_scan_Y_N_"),
														res.getString("msgWarning"),JOptionPane.YES_NO_OPTION)){
						return -2;
					}
				} // end  if(highestPriorityReserved > uniqueItemPriority) 
			} // end  if(uniqueItemPriority > selectedPriority)
		}
		
		// -1 when no line has the same product and size; otherwise the best candidate, even if its
		// quantity to do is zero.
		return selectedRow;
	}
}
