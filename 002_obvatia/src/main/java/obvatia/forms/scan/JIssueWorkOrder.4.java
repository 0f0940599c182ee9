package obvatia.forms.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.scan.UniqueItem;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Cursor;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JOptionPane;

public class JIssueWorkOrder extends JIssueGarments {

    private transient ABSResourceBundle res;

    protected boolean calledFromReceiveItemsFromPO = false;

    /**
     * Working Order that is currently pointed
     */
    protected WorkOrder crtWorkOrder;

	boolean moduleWearerGarmentBudget;
	private boolean issuePool = false;
    boolean allowIssueMoreThanRequestSetting;
   
    /** WorkOrderLine matched with UniqueItem.*/
    private class SelectedWOLWrapper {

        private int currentLine = -1;
        private WorkOrderLine currentWOL = null;

        public SelectedWOLWrapper(int currentLine, WorkOrderLine currentWOL) {
            super();
            this.currentLine = currentLine;
            this.currentWOL = currentWOL;

        }

        public int getCurrentLine() {
            return currentLine;
        }

        public WorkOrderLine getCurrentWOL() {
            return currentWOL;
        }
    }

    /**
     * Search the currently selected working order line is correct for the FixedUnique Object.
     * If not, prompts to change to the correct one (if any).
     */
    private boolean selectMatchingWorkOrderLine(UniqueItem ui) {
        // Reset on every scan so a substitution from an earlier item never carries over; it is set
        // again below only when this item is taken as a substitute.
        substitute = false;

        try {
            // A negative line index is a result code rather than a row: -2, -4 and -11 reject the
            // item without a message here, -5 shows a warning, and other negatives may fall
            // through to substitution or an error.
            SelectedWOLWrapper selectedRowWrapper = getMatchingWorkOrderLineIndex(this, ui, tablePanel, true);
            WorkOrderLine wol = selectedRowWrapper.getCurrentWOL();
            int selectedRow = selectedRowWrapper.getCurrentLine();
            System.out.println("1. selROw=" + tablePanel.getTable().getSelectedRow());

            if (selectedRow >= 0) {
                tablePanel.setSelectedModelIndex(selectedRow);
                // Selecting the row changes what the table reports as selected, so the match is
                // asked for again when the returned line is null or is not the row now selected.
                if ((wol == null) || !wol.equals(tablePanel.getSelectedObject())) {
                    // get information again for the new selected row.
                    selectedRowWrapper = getMatchingWorkOrderLineIndex(this, ui, tablePanel, true);
                    selectedRow = selectedRowWrapper.getCurrentLine();
                }

                // Without the customer's product list or the wearer inventory the item cannot be
                // checked, so it is rejected even though a line matched.
                if ((productListPerCustomer == null) || (wearerInventory == null)) {
                    return false;
                }

                // A direct scan with substitution enabled marks the item as a substitute even on a
                // matching line, using the scanned product, size and quality grade.
                if (direct && allowSubstitute && btnSubstitute.isEnabled()) {
                    substituteProduct = new SubstituteProduct();
                    substituteProduct.setProduct(ui.getProduct());
                    substituteSize = new SubstituteSize();
                    substituteSize.setSize(ui.getSizeDefinition());
                    substituteSize.setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
                    substitute = true;
                }
                return true;
            } else {

                if ((selectedRow == -4) || (selectedRow == -2)) {
                    return false;
                } else if (selectedRow == -5) {
                    JOptionPane.showMessageDialog(getParentFrame(),
                            res.getString("Work_order_line_is"),
                            res.getString("msgWarning"),
                            JOptionPane.WARNING_MESSAGE);

                    return false;
                }
                else if (allowSubstitute && (direct || btnSubstitute.isEnabled())) {
                    // substitute product
                    substituteProduct = new SubstituteProduct();
                    substituteProduct.setProduct(ui.getProduct());
                    substituteSize = new SubstituteSize();
                    substituteSize.setSize(ui.getSizeDefinition());
                    substituteSize.setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
                    substitute = true;
                    return true;
                } else {
                    if (selectedRow == -11) {
                        return false;
                    }
                    // The error panel stays visible while the modal dialog is open and is switched
                    // back afterwards.
                    panelAssignIDCode.showErrorPanel();
                    String msg = res.getString("msgGarment_NOT_Accepted3") + " "
                            + ui.getProduct().getCode() + " "
                            + ((ui.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null) ? ui.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "")
                            + " " + res.getString("msgSize") + " "
                            + ui.getSizeDefinition().getCode() + ".\n"
                            + res.getString("msgScanCancelled");

                    JOptionPane.showMessageDialog(this, msg, res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
                    panelAssignIDCode.showNormalPanel();
                    return false;
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // Reached only when an exception was handled above, so any failure rejects the item.
        return false;
    }

    @Override
    protected void refreshRentDates() {
        // Options 2 and 3 clear the end date and make both dates optional; options 1, 4 and 5
        // require both dates. Option 1 keeps the current end date, while 4 and 5 clear it for
        // re-entry.
        switch (cmbStartRent.getSelectedOption()) {
            case 1:
            	dfStartDateRent.setEnabled(false);
                dfStartDateRent.setNotNull(true);

                dfEndDateRent.setEnabled(editableRentEndDate);
                dfEndDateRent.setNotNull(true);
                dfStartDateRent.setDate(getDefaultStartDateRent());
                break;
            case 2:
                dfStartDateRent.setEnabled(false);
                dfStartDateRent.setNotNull(false);
                dfStartDateRent.setDate(getDefaultStartDateRent());
                dfEndDateRent.setEnabled(false);
                dfEndDateRent.setNotNull(false);
                dfEndDateRent.setDate(null);
                break;
            case 3:
            	dfStartDateRent.setEnabled(false);
                dfStartDateRent.setNotNull(false);
                dfStartDateRent.setDate(getDefaultStartDateRent());
                dfEndDateRent.setEnabled(false);
                dfEndDateRent.setNotNull(false);
                dfEndDateRent.setDate(null);
                break;
            case 4:
            	// For options 4 and 5 the start date can be edited unless determineStartRent is 1.
            	dfStartDateRent.setEnabled(determineStartRent != 1);
                dfStartDateRent.setDate(getDefaultStartDateRent());
                dfStartDateRent.setNotNull(true);
                dfEndDateRent.setEnabled(editableRentEndDate);
                dfEndDateRent.setDate(null);
                dfEndDateRent.setNotNull(true);
                break;
            case 5:
            	dfStartDateRent.setEnabled(determineStartRent != 1);
                dfStartDateRent.setDate(getDefaultStartDateRent());
                dfStartDateRent.setNotNull(true);
                dfEndDateRent.setEnabled(editableRentEndDate);
                dfEndDateRent.setDate(null);
                dfEndDateRent.setNotNull(true);
                break;
        }

    }

    /**
     * Priority: a line start date, then today for options 2 and 3 (or option 1 when the order has
     * no start date), then the work order's start date. With no order start date and no line date,
     * options other than 1 give null.
     */
    protected Date getDefaultStartDateRent() {
        if ((determineStartRent != 0) && (crtWorkOrder.getStartRentDate() != null)) {
			if (determineStartRent == 1 && crtWorkOrder.getStartRentDate() == null) {
				if ((crtWorkOrderLine != null) && (crtWorkOrderLine.getStartRentDate() != null)) {
				    return crtWorkOrderLine.getStartRentDate();
				}
				return null;
			}
			else if (determineStartRent == 2 && crtWorkOrderLine != null && crtWorkOrderLine.getStartRentDate() != null) {
				return crtWorkOrderLine.getStartRentDate();
			}
			else if(cmbStartRent.getSelectedOption() == 2 ||
					cmbStartRent.getSelectedOption() == 3) {
				return new Date(System.currentTimeMillis());
			}
			
			return crtWorkOrder.getStartRentDate();
		} else {
			if ((crtWorkOrderLine != null)
					&& (crtWorkOrderLine.getStartRentDate() != null)) {
				return crtWorkOrderLine.getStartRentDate();
			}

			else if(cmbStartRent.getSelectedOption() == 1) {
				return new Date(System.currentTimeMillis());
			}
			return null;
        }
    }

    /**
     * Validate the quantity, comparing it to the ones in the matched WorkOrderLine
     *
     * @param quantity the quantity to validate
     * @return true if quantity is valid otherwise false
     */
    @Override
    protected boolean doValidateQuantity(long quantity) {
        // A zero quantity is refused before any line check.
        if (quantity == 0) {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgQuantity_should_be_at"),
                    res.getString("msgError1"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } else if (crtWorkOrderLine == null) {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgNo_row_selected_"),
                    res.getString("msgError1"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } else if ((crtWorkOrderLine.getQuantityTODO() <= 0) || (crtWorkOrderLine.getQuantityTODO() < quantity)) {
        	if (!allowIssueMoreThanRequestSetting){
            if ((crtWorkOrderLine.getQuantityTODO() <= 0)) {
                JOptionPane.showMessageDialog(this,
                        res.getString("msgWork_orderline"),
                        res.getString("msgError1"),
                        JOptionPane.ERROR_MESSAGE);
            } else if (crtWorkOrderLine.getQuantityTODO() < quantity) {
                JOptionPane.showMessageDialog(this,
                        res.getString("msgQuantityTooLarge"),
                        res.getString("msgError1"),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }else{
        	if (0 != JOptionPane.showConfirmDialog(this, res.getString("msgWork_orderline")+"\n"+res.getString("msg_nAre_you_sure_you"), res.getString("msgWarning"),
					JOptionPane.YES_NO_OPTION)) {
				return false;
			}
        	
        }
        }
        long toDoQty = Math.max(0, crtWorkOrderLine.getQuantityTODO());
        if (((moduleWearerGarmentBudget && (toDoQty < quantity) && (toDoQty > 0)) || (direct && !isWorkOrderPool() && allowIssueMoreThanRequestSetting)) ){
            PersistentObject poNew = null;
            try {
                // A failed customer lookup is ignored and leaves poNew null, which skips the
                // budget refusal below.
                poNew = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfo(customer.getID());
            } catch (Exception ex) {                	
            }
            // Customers on a wearer garment budget may never receive more than the to-do count,
            // even when over-issuing is allowed.
            if ((toDoQty < quantity) && (poNew != null) && (((Customer) poNew).isWearerGarmentsBudget())) {
                JOptionPane.showMessageDialog(this,
                        res.getString("msgNoMoreIssue"),
                        res.getString("msgError2"),
                        JOptionPane.ERROR_MESSAGE);

                return false;
            }
        }
        // Example: to-do 3 and quantity 5 is refused, or needs confirmation when over-issuing is
        // allowed. A to-do of 0 was already handled above.
        if ((toDoQty < quantity) && (toDoQty > 0)) {
            if (!allowIssueMoreThanRequestSetting) {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgQuantityTooLarge"),
                    res.getString("msgError1"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            if (0 != JOptionPane.showConfirmDialog(this, res.getString("msgThe_EnteredQty"), res.getString("msgWarning"),
                    JOptionPane.YES_NO_OPTION)) {
                return false;
            }
        }
        }

        // for a non-direct scan of a product that records passive stock, the quantity
        // selected on screen must be available in stock
        if (!direct
                && (crtWorkOrderLine.getProduct().isRecordPassiveStock()) && (!isCodeUniquely()) && (!calledFromReceiveItemsFromPO)
                && !isWorkOrderLineLinkedToPickList && !isNUQtyEnoughOnStock(quantity)) {
            return false;
        }
        // Outside work-order picking, a non-direct, non-substitute line with passive stock must
        // have a pool reservation.
        if(!direct
                && (crtWorkOrderLine.getProduct().isRecordPassiveStock()) && (!substitute)
                && (!bIsUseWorkOrderPicking)
                && (!JIssuePoolItem.existsWorkOrderlineReservation(this, crtWorkOrderLine.getID()))){
                return false;
        }
        // Pool work orders skip the checks done by the superclass.
        if(!isWorkOrderPool()){
        	return super.doValidateQuantity(quantity);
        } else {
        	return true;
        }
    }

	@Override
    protected boolean validateObject() {
        boolean validate = super.validateObject();
        if (!validate) {
            return false;
        } else {	
			// Missing product list or wearer inventory is tolerated only for a pool issue;
			// issuePool is set in doProcessAssign.
			if ((productListPerCustomer == null) || (wearerInventory == null)) {
				if (!issuePool) {
					JOptionPane.showMessageDialog(tablePanel, res.getString("msgProduct_is_not_in1"), res.getString("msgWarning"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
            }
			// When delivering from the processing stock room with advanced picking, the line must
			// already be linked to a pick list in status 30 or 50. The result is also kept for
			// doValidateQuantity, where a linked line skips the stock check.
			if (!calledFromReceiveItemsFromPO && !direct && crtWorkOrder.getDeliverFrom() == 2 && hasADVANCEDPICKING
					&& crtWorkOrder.getProcessingStockRoom().isRegisterPickingFromStock()) {
				ArrayList possibleStatuses = new ArrayList();
				possibleStatuses.add(Integer.valueOf(30));
				possibleStatuses.add(Integer.valueOf(50));
				try {
					isWorkOrderLineLinkedToPickList = ProxyAppServer.getInstance().getScanMgr().isWorkOrderLineLinkedToPickList(crtWorkOrderLine.getID(), possibleStatuses);
					if (!isWorkOrderLineLinkedToPickList) {
						JOptionPane.showMessageDialog(this, res.getString("msgNoItemsPicked"), res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}		
			return true;
		}
	}
    
    /**
		 * check if alternative size is listed for the current size
		 * current size (old size) given as parameter sizeDefID
		 */
    private boolean isAlternativeForSize(long sizeDefID,
			long alternativeSIzeToCheck) {		
    	boolean b=false;
    	try {
    	// Any failure is reported and counts as "not an alternative".
    	b=ProxyAppServer.getInstance().getProductMgr().isAlternativeForSize(sizeDefID,alternativeSIzeToCheck);
    	} catch (Exception ex){
    		ExceptionHandler.handle(ex);
    	}
		
		return b;
    }
    
    @Override
    protected boolean doProcessAssign() {
    	try{
    	    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    	// An order with a wearer employment is issued to that wearer; otherwise it is a pool
	    	// issue. The flag is set first because validation reads it.
	    	if(crtWorkOrder.getWearerEmployment() != null) {
	    		issuePool = false;
	    		return processAssignNonPool();
	    	} else {
	    		issuePool = true;
	    		return processAssignPool();
	    	}
		}finally{
			// Restores the cursor even if processing throws.
			setCursor(Cursor.getDefaultCursor());
		}		
    }
    
}
