package obvatia.forms.garment;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionListener;

public class WorkOrdersStatusControlTable extends JABSTablePanel implements ListSelectionListener,
		IWorkOrderIssuerParentTable {
	/** For i18n */
	transient ABSResourceBundle res;

	private Status statusCanceled;
	
	private Status statusInProgress;
	
	/** a reference to a purchase order engine dialog */
	PurchaseOrdersPerWorkOrderDialog purchaseOrdersDialog;

	private boolean custTable;

	private boolean isLST=false;
	
	/** A work order issuer. */
	private transient WorkOrderIssuer workOrderIssuer = new WorkOrderIssuer(this, this);
	

	/** Dialog for changing the order priority */
	private SetOrderPriorityDialog dlgChangeOrderPriority = null;
	
	/** Dialog for seeing the optimized pick list */
	private OptimizedPickListDialog dlgOptimizedPickList = null;
	
	boolean hasINTERNALCALC = false;


	/**
	 * Prints one emblem pick list preview for the selected work orders, asking again for any
	 * already printed; each accepted one is marked printed on the server before the report runs.
	 */
	private void actionEmblemPickList() {
		if (table.getSelectedRowCount() > 0) {
			try {
				int[] selectedRows = table.getSelectedRows();
				// language translating description
				Language language = null;
				// The report language is the user's language when descriptions are translated,
				// otherwise the plant's language, reloaded from the server to get its code.
				if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
					language = ABSSettings.getCurrentLanguage();
				} else {
					language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
				}
				language = ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
				ReportEngineNew ren = new ReportEngineNew("EmblemPickList.rpt");
				ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
				ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
				
				ArrayList parameters = new ArrayList();
				ReportParam rp = null;
				boolean hasData = false;
				for (int i = 0; i < selectedRows.length; i++) {
					WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
					if (wo.isEmblemPickListPrinted()) {
						Object[] options = { res.getString("btnYes"), res.getString("btnNo") };
						int nRet = JOptionPane.showOptionDialog(this,
								res.getString("msgWork_order1") + wo.getWorkOrderNumber()
										+ res.getString("msg_already_printed_on"), res
										.getString("msgPrint_emblem_picklist"), JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
						// No, this was not the work order you were looking
						// for,
						// move along townsman...
						if (nRet == 1 || nRet == JOptionPane.CLOSED_OPTION) {
							continue;
						}
					}
					hasData = true;
					rp = new ReportParam(wo.getWorkOrderNumber());
					parameters.add(rp);
					// Marked printed as soon as it is picked, before the preview opens; an update
					// failure is reported and the loop goes on.
					wo.setEmblemPickListPrinted(true);
					try {
						ProxyAppServer.getInstance().getGarmentMgr().updatePickListPrinted(wo.getID(), true, true);
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
				// Nothing is printed when every selected work order was declined.
				if (hasData) {
					boolean perSupplier=false;
					// The per-supplier question is asked only when isLST is false; otherwise
					// per-supplier stays false.
					if(!isLST){
						Object[] options = { res.getString("btnYes"), res.getString("btnNo") };
						int nRet = JOptionPane.showOptionDialog(
								this,
								res.getString("msgPrintPerSupplier"),
								res.getString("msgPrint_emblem_picklist"), 
								JOptionPane.YES_NO_OPTION,
			                    JOptionPane.QUESTION_MESSAGE, 
			                    null, 
			                    options, 
			                    options[1]);
						if (nRet == 0) {
							perSupplier=true;
						}
					}
					// The work order numbers are stored on the server as one report run, and the
					// report reads them through that run ID.
					long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
					ren.setParameter("{?PARAM_PER_SUPPLIER}", String.valueOf(perSupplier));
					PrintingEngineManager.getInstance().printPreview(ren);
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
	}

	/**
	 * Asks once for confirmation, then checks each selected work order and cancels the ones that
	 * pass, showing the stock to return first.
	 */
	private void actionCancelled() {
		// Create a dialog asking the user if he wants to Cancel the Work Order
		// since this action cannot be undone.
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, 
				res.getString("msgAre_you_sure_you_want"), 
				res.getString("msgConfirmation"), 
				JOptionPane.YES_NO_OPTION)) {
			return;
		}

		// If user Cancelled Proceed.
		if (table.getSelectedRowCount() > 0) {
			
			boolean showSubstituteMsg = false;
			
			int[] selectedRows = table.getSelectedRows();
			
			ArrayList itemsToReturn = null;
			
			ArrayList woIDs = new ArrayList();
			Map IDToNumber = new HashMap();
			ArrayList toBeCancelled = new ArrayList();
			ArrayList linesToUpdate = new ArrayList();
			for (int i = 0; i < selectedRows.length; i++) {

				Map IDToNumberPerWo = new HashMap();
				
				WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
				long woID = wo.getID();
				
				try {
					
					// check if a picklist number exists for the work order.
					// if it does check the status of the PL and deny the action
					// if not approved/issued
					
					boolean doCancel = true;
					
					ArrayList pickLists = ProxyAppServer.getInstance().getGarmentMgr().getPickListsForWorkOrder(woID);
					
					// A work order with pick lists is kept only if it is already picked or all its
					// pick lists are confirmed or issued; otherwise the user is told which pick
					// lists block it and it is skipped.
					if(pickLists != null && pickLists.size() > 0){
						// get the ID for the status confirmed or issed
						long confirmedStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("PL","30", Locale.getDefault());
						long issuedStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("PL","60", Locale.getDefault());

						StringBuffer notConfirmedPL = new StringBuffer();
						for (int j = 0; j < pickLists.size(); j++) {
							PickList pl = (PickList) pickLists.get(j);
							
							if(pl.getStatus().getID() != confirmedStatusID && pl.getStatus().getID() != issuedStatusID){
										if(notConfirmedPL.length() > 0){
											notConfirmedPL.append(", ");
										}
										notConfirmedPL.append(Long.toString(pl.getPicklistNumber()));
							}else{
								
								IDToNumberPerWo.put(pl.getID(), pl.getPicklistNumber());
								
							}
						}
						// Being picked overrides unconfirmed pick lists: a picked work order is
						// cancelled even if some pick lists are still open.
						doCancel = wo.isWorkOrderPicked();

						if(!doCancel && notConfirmedPL.length() > 0){
							JOptionPane.showMessageDialog(this, res.getString("msgPickList") + " < " + notConfirmedPL + " > "+
									res.getString("msgPickListCreated") + " < " + wo.getWorkOrderNumber() + " > " + res.getString("msgPickListNotConfirmed"));
							// Dropping this work order's pick list numbers keeps them out of the
							// shared return-to-stock lookup.
							IDToNumberPerWo.clear();
							continue;
						}
						
					}
					
					// The ID is recorded before the replacement and substitute prompts, so a work
					// order the user then declines still counts in the filled-quantity check,
					// although answering No returns from the whole action anyway.
					woIDs.add(new Long(woID));
					IDToNumber.putAll(IDToNumberPerWo);
					
					
					// Replacement work orders still in progress get their own confirmation showing
					// old, returned and new inventory; the three entries of info are used in that
					// order.
					if ( wo.getDTOReasonCode() != null && wo.getDTOReasonCode().getInvTrigger() == 6 && statusInProgress.getID() == wo.getDTOStatus().getID()) {
						// replacement work orders in progress
						ArrayList info = ProxyAppServer.getInstance().getGarmentMgr().getInfoAboutReplacementWO(woID);
							
						if (info != null && info.size() == 3) {
							int answer = JOptionPane.showConfirmDialog(this,
										res.getString("msgReplacementWO") + "\n" +
										res.getString("msgOldInv") + " " + info.get(0) + ", " + res.getString("msgReturned") + " " + info.get(1) + ".\n" +
										res.getString("msgNewInv") + " " + info.get(2) + ".\n" +
										res.getString("msgCancelRepl"),
										res.getString("msgConfirmation"), 
										JOptionPane.YES_NO_OPTION);
							// Declining for any single work order aborts the whole cancel,
							// including work orders already accepted earlier in the loop.
							if (answer != 0) {
								// user does not want to cancel WO since it may have later issues/returns
								refreshButtons();
								return;
							}
						}
					} else if (!showSubstituteMsg) {
						// other work orders might have substitutes
						boolean hasSubstitutes = ProxyAppServer.getInstance().getGarmentMgr().hasWorkOrderSubstitutes(woID);
						
						if (hasSubstitutes) {
							int answer = JOptionPane.showConfirmDialog(this,
									res.getString("msgCancellingThisWorkOrder"),
									res.getString("msgConfirmation"), 
									JOptionPane.YES_NO_OPTION);
							if (answer != 0) {
								// user does not want to cancel WO since it may have later issues/returns
								refreshButtons();
								return;
							}
							// to avoid showing the same message for every wo
							showSubstituteMsg = true;
						}
							
					}
					
					toBeCancelled.add(wo);
					// The recorded index is the position in the selection, kept in step with
					// toBeCancelled; the two lists are walked in parallel below.
					linesToUpdate.add(new Integer(i));
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
				
			}
			
			try {
				// Only informs the user; a failure here is ignored and the cancel still goes
				// ahead.
				long qtyFilled = ProxyAppServer.getInstance().getGarmentMgr().getQuantityFilledForWO(woIDs);
				
				if(qtyFilled > 0){
					JOptionPane.showMessageDialog(this, res.getString("msgWork_order_items_issued"));
				}
			} catch (Exception e) {
			}
			
			// Builds a comma-separated ID list, e.g. IDs 12, 15 and 20 give "12,15,20"; the server
			// call is skipped when it is empty.
			Iterator itIDs = woIDs.iterator();
			StringBuffer IDs = new StringBuffer();
			while (itIDs.hasNext()) {
				Long id = (Long) itIDs.next();
				if(IDs.length() == 0){
					IDs.append(""+id);
				}else{
					IDs.append(","+id);
				}
			}
			
			try {
				if(IDs.length() > 0){
					itemsToReturn = ProxyAppServer.getInstance().getGarmentMgr().getLinesBeforeCancelWorkOrder(IDs.toString());
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			
			if(itemsToReturn != null && itemsToReturn.size() > 0){
								JPanel messagePanel = new JPanel();
								JTextPane textArea = new JTextPane();
								
								textArea.setContentType("text/html");
								textArea.setBounds(0,0, 500, 150);
								
								JScrollPane scrollPane = new JScrollPane(textArea);
								scrollPane.setPreferredSize(new Dimension(500,150));
								
								messagePanel.setLayout(new BorderLayout());
								messagePanel.add(scrollPane, BorderLayout.CENTER);
								
								Iterator it = itemsToReturn.iterator();
								StringBuilder stringLines = new StringBuilder();
								StringBuilder stringDetailLines = new StringBuilder();
								long prevPickListID = -1;
								long prevWoID = -1;
								// Rows are expected grouped by work order (index 6) and by pick
								// list (index 0) within it; a change of work order closes the
								// current group and shows one warning dialog per work order.
								while (it.hasNext()) {
									ArrayList line = (ArrayList) it.next();
									
									// Runs only after the first row (prevWoID is -1 until then)
									// and flushes the previous work order's last pick list table
									// before its dialog is shown.
									if(((Long)line.get(6)).longValue() != prevWoID && prevWoID != -1){
										
										if(stringDetailLines.length() > 0){
										// The pick list number comes from IDToNumber, which holds
										// only confirmed or issued pick lists of work orders kept
										// for cancel; any other ID prints as null.
										stringLines.append(" <b>" + res.getString("msgReturnToStock_1")+ " " + IDToNumber.get(Long.valueOf(prevPickListID)) + 
												" " + res.getString("msgReturnToStock_2")+"</b> " + "<br>\n");
										
										stringLines.append("<table>\n");
										stringLines.append("<tr><td>"+res.getString("colProductCode")+"</td><td>&nbsp;</td><td>"+res.getString("colSizeCode")+"</td><td>&nbsp;</td><td>"+res.getString("colGrade")+"</td><td>&nbsp;</td><td>"+res.getString("colStockType")+"</td><td>&nbsp;</td><td>"+res.getString("colQuantity")+"</td></tr>\n"+stringDetailLines.toString());
										stringLines.append("</table>\n");
										}
										
										textArea.setText(stringLines.toString());
										//clean for a new work order
										JOptionPane.showMessageDialog(this, messagePanel, res.getString("titleReturnToStock"), JOptionPane.WARNING_MESSAGE);
										stringLines = new StringBuilder();
										stringDetailLines = new StringBuilder();
										prevPickListID = -1;
									}
									
									// A change of pick list within the same work order closes the
									// previous pick list's table; the first row of each work order
									// skips this because prevPickListID was reset to -1.
									if(((Long)line.get(0)).longValue() != prevPickListID && prevPickListID != -1){
										stringLines.append(" <b>" + res.getString("msgReturnToStock_1")+ " " + IDToNumber.get(Long.valueOf(prevPickListID)) + 
												" " + res.getString("msgReturnToStock_2") +"</b> " + "<br>\n");
										
										stringLines.append("<table>\n");
										stringLines.append("<tr><td>"+res.getString("colProductCode")+"</td><td>&nbsp;</td><td>"+res.getString("colSizeCode")+"</td><td>&nbsp;</td><td>"+res.getString("colGrade")+"</td><td>&nbsp;</td><td>"+res.getString("colStockType")+"</td><td>&nbsp;</td><td>"+res.getString("colQuantity")+"</td></tr>\n"+stringDetailLines.toString());
										stringLines.append("</table>\n");
										
										stringDetailLines = new StringBuilder();
									}
									
									prevPickListID = ((Long)line.get(0)).longValue();

									stringDetailLines.append("<tr><td>"+line.get(1)+"</td><td>&nbsp;</td><td>");
									stringDetailLines.append(line.get(2)+"</td><td>&nbsp;</td><td>");
									stringDetailLines.append(line.get(3)+"</td><td>&nbsp;</td><td>");
									stringDetailLines.append(line.get(4)+"</td><td>&nbsp;</td><td>");
									stringDetailLines.append(line.get(5)+"</td><td>\n");
									
									prevWoID = ((Long)line.get(6)).longValue();
								}
								// Flushes the pick list still open when the rows run out; the last
								// work order's dialog is shown below.
								if(stringDetailLines.length() > 0){
								stringLines.append(" <b>" + res.getString("msgReturnToStock_1")+ " " + IDToNumber.get(Long.valueOf(prevPickListID)) + 
										" " + res.getString("msgReturnToStock_2") +"</b> " + "<br>\n");
								
								stringLines.append("<table>\n");
								stringLines.append("<tr><td>"+res.getString("colProductCode")+"</td><td>&nbsp;</td><td>"+res.getString("colSizeCode")+"</td><td>&nbsp;</td><td>"+res.getString("colGrade")+"</td><td>&nbsp;</td><td>"+res.getString("colStockType")+"</td><td>&nbsp;</td><td>"+res.getString("colQuantity")+"</td></tr>\n"+stringDetailLines.toString());
								stringLines.append("</table>\n");
								}
								
								textArea.setText(stringLines.toString());
			
				JOptionPane.showMessageDialog(this, messagePanel, res.getString("titleReturnToStock"), JOptionPane.WARNING_MESSAGE);
				
			}
			
			if(!toBeCancelled.isEmpty() && !linesToUpdate.isEmpty()){
			Iterator cancelIterator = toBeCancelled.iterator();
			Iterator lineIt = linesToUpdate.iterator();
			// Each work order is cancelled separately; a server error on one shows a dialog and
			// moves on to the next.
			while(cancelIterator.hasNext() && lineIt.hasNext()){
				try{
					WorkOrder current = (WorkOrder)cancelIterator.next();
				// With advanced purchasing, back orders linked to requisitions (level 1) or to
				// purchase orders awaiting approval (level 3) stop the action, and level 2 needs
				// confirmation; returning here leaves the rest uncancelled and skips the refresh
				// below.
				if (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING")) {
					int backOrderExecProcessingLevel = ProxyAppServer.getInstance().getGarmentMgr().getBackOrderExecutionProcessingLevelForWO(current.getID());
					if (backOrderExecProcessingLevel == 1) {
						JOptionPane.showMessageDialog(this, res.getString("msgLinkedBackOrdersToRequisitions"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (backOrderExecProcessingLevel == 2) {
						if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, res.getString("msgLinkedBackOrdersToApprovedPurchaseOrder"), res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION)) {
							return;
						}	
					}
					if (backOrderExecProcessingLevel == 3) {
						JOptionPane.showMessageDialog(this, res.getString("msgLinkedBackOrdersToPOWaitingForApproval"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						return;
					}					
				}
				
				// The second argument is true only when getDeliverFrom() is 1.
				ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderStatusToCancel(current.getID(),(current.getDeliverFrom()==1));
				current.setStatus(statusCanceled);
				}catch(Exception e){
					ExceptionHandler.handleWithDialog(e, res.getString("msgWork_Order_cannot_be"));
				}
			}
			}
			actionRefresh();
			refreshButtons();			
		}
	}

	/**
	 * Refreshes the Work Order status in the current selected rows
	 */
	private void refreshWorkOrderStatuses() {
			try {
				// Selected rows are read from the table on each pass; the model row index is used
				// both to read and to write back.
				for( int i = 0; i < table.getSelectedRows().length; i++){
				
				int ViewRow = table.convertViewRowToModelRow(table.getSelectedRows()[i]);
				WorkOrder wo = (WorkOrder)tableModel.getObjectAt(ViewRow);
				Status newWOStatus = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderStatus(wo.getID());
				wo.setStatus(newWOStatus);
				tableModel.updateObject(ViewRow,wo);
				}
			} catch (Exception e) {
				ExceptionHandler.handleWithDialog(e,res.getString("msgCannot1"));
			}
	}

	@Override
	protected void setHeaderControlsEnabled(boolean enabled) {
		super.setHeaderControlsEnabled(enabled);
		
		// The load buttons keep their own state, so toggling all toolbar buttons must not change
		// them.
		boolean loadAllLoadMoreEnabled = btnLoadMore.isEnabled();
		toolBar.setEnableAllButtons(enabled);
		btnLoadMore.setEnabled(loadAllLoadMoreEnabled);
		btnLoadAll.setEnabled(loadAllLoadMoreEnabled);
	}

	/**
	 * Checks whether the work order's customer is processed by the current business unit.
	 * Shows an error message if it is not.
	 * @param wo work order to check
	 * @return true if the workorder is valid, false otherwise
	 */
	private boolean isValidCust_WO(WorkOrder wo) {
		
		if (wo == null)
			return true;
	
		if(wo.getCustomer() == null || !custTable)
		{
			return true;
		}
		// no validation required for these origins
		if (wo.getOrigin() == 9 || wo.getOrigin() == 8 || wo.getOrigin() == 12) {
			return true;
		}
		// check customer for the business unit 
		boolean hasActivities = false;
		try {
			hasActivities = ProxyAppServer.getInstance().getCustomerMgr().isCustomerProcessedByBusinessUnit(wo.getCustomer().getID(), ABSSettings.getCurrentBusinessUnit().getID());
		} catch(Exception e) { }

		if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
			try {
				Wearer wearer = (Wearer) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(wo.getWearerEmployment().getWearer().getID(), Wearer.class);
				wo.getWearerEmployment().setWearer(wearer);
			} catch(Exception e) { }
		}
		// Rejected only without the internal calc flag, when the customer has no activity in the
		// business unit, and either there is no wearer employment or the wearer belongs to the
		// same customer.
		if ( !hasINTERNALCALC && !hasActivities &&
				(wo.getWearerEmployment() == null || (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null && 
				wo.getWearerEmployment().getWearer().getCustomer() != null &&	wo.getCustomer().getID() == wo.getWearerEmployment().getWearer().getCustomer().getID()))) {
			// not an activated customer
			String msg = res.getString("titleWork_Order") + " " + String.valueOf(wo.getWorkOrderNumber()) + " " + res.getString("msgInvalidCustomer_NoActBU");
			
			JOptionPane.showMessageDialog(this, msg, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private boolean isValidGeneratePO() {
		int ret = 0;
		int[] selectedRows = table.getSelectedRows();
		ret = JOptionPane.showConfirmDialog(this, res.getString("msgGeneratePO"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
		// Only an explicit No stops here; closing the dialog goes on.
		if (ret == JOptionPane.NO_OPTION)
			return false;

		for (int i = 0; i < selectedRows.length; i++)	{
			WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
			
			if (wo == null)
				continue;
	
			// Status code "10" marks a work order not yet picked; the warning is shown once, for
			// the first such work order.
			if (wo.getStatus().getCode().equals("10")) {
				ret = JOptionPane.showConfirmDialog(this,res.getString("msgWONotPicked"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
				if (ret == JOptionPane.NO_OPTION)
					return false;
				else
					break;				
			}
		}

		return true;
	}
	
	/** Issue the selected work orders. */
	private void actionIssue() {
		// Clears any earlier stop request so this run is not halted right away.
		workOrderIssuer.setIssueStopped(false);
		
		int[] selectedRows = table.getSelectedRows();
		
		ArrayList workOrdersToIssue = new ArrayList();
		
		for (int i = 0; i < selectedRows.length; i++) {
			WorkOrder wo = ((WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i])));
			if (wo == null || !isValidCust_WO(wo))
				continue;
			workOrdersToIssue.add(wo);
		}
		// Nothing is issued when every selected work order failed the customer check.
		if (workOrdersToIssue.size() <= 0)
			return;
		workOrderIssuer.issueAllWorkOrders(workOrdersToIssue);
		
	}
	
	public void openComports() throws Exception {
	}
	
	public void closeComports() {
		if (purchaseOrdersDialog != null) {
			purchaseOrdersDialog.dispose();
		}
		workOrderIssuer.closeComports();
	}
	
	@Override
	public boolean actionDestroy() {
		return actionDestroy(false);
	}

	@Override
	public boolean actionDestroy(boolean poolJPO) {
		workOrderIssuer.actionDestroy();
		if(dlgChangeOrderPriority != null){
			dlgChangeOrderPriority.dispose();
		}
		if(purchaseOrdersDialog != null){
			purchaseOrdersDialog.dispose();
		}
		if(dlgOptimizedPickList != null){
			dlgOptimizedPickList.dispose();
		}
		return super.actionDestroy(poolJPO);
	}
}
