/*
 * Lists rental quantity adjustments as 26 columns: adjustment date, reason, quantity and remark,
 * then delivery variation dates, mounting work order data, sales fields and up to two sales
 * employees. The constructor reads several module flags and one setting from the application
 * server for the current business unit's plant, and isColumnSuposeToShow combines them to decide
 * which columns appear. No cell is editable. getFirstDateWithNegativeRentalAmount asks the
 * delivery manager for the first date on which the circulating inventory limit is exceeded, but
 * only for adjustments of origin 0 or 2 that pass its guard; in every other case it returns null.
 * isRowActive compares each row's adjustment date with today.
 */
package obvatia.models.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.Status;
import obvatia.dto.DTONumber;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.IABSActiveRowTableModel;
import obvatia.swing.table.TableModelConstraint;
import obvatia.swing.table.TableModelConstraintException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class RentalQuantityAdjustmentTableModel extends ABSPOChildTableModel implements IABSActiveRowTableModel {

    transient ABSResourceBundle res;
    /**
     * Module flags read in the constructor. Each catch block sets its flags to false, so a failed
     * lookup hides the columns that depend on that flag.
     */
    boolean hasWashroomModule;
    boolean hasSampleModule;
    private boolean settingKeepSalesPerson;
    private boolean hasZipSalesEmployee;
    private boolean hasRelatedLoanBilling;

    public RentalQuantityAdjustmentTableModel(){
        res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
        this.addTableModelConstraint(new MyTableModelConstraint());
        try{
        	hasWashroomModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHROOM");
        	hasSampleModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SAMPLE");
        }catch(Exception ex){
        	ExceptionHandler.handle(ex);
        	hasWashroomModule = false;
        	hasSampleModule = false;
        }
        settingKeepSalesPerson = ProxyAppServer.getInstance().getBooleanSettingValue("KEEPSALESPERSONCPL");
        try{
        	hasZipSalesEmployee = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ZIPSALESEMPLOYEE");
        }catch(Exception ex){
        	ExceptionHandler.handle(ex);
        	hasZipSalesEmployee = false;
        }
        // The zip-sales-employee module forces settingKeepSalesPerson on, whatever
        // KEEPSALESPERSONCPL says, because column 24 is shown only while that flag is true.
        if (hasZipSalesEmployee) settingKeepSalesPerson = true;
        try{
        	hasRelatedLoanBilling = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
        }catch(Exception ex){
        	ExceptionHandler.handle(ex);
        	hasRelatedLoanBilling = false;
        }
    }

    /**
     * Cells draw on the adjustment itself, its reason code, delivery variation, mounting order and
     * sales employees. Each of these nested objects is null-checked before use.
     */
    public Object getValueAtColumn(IPOChild po,  int col) {
        RentalQuantityAdjustment rentalquantityadjustment = (RentalQuantityAdjustment)po;
        switch(col){
	        case 0: return rentalquantityadjustment.getAdjustmentDate();
	        // The description lookup is guarded twice. A missing reason code, or a missing
	        // description in the current language, yields null instead of throwing.
	        case 1: return rentalquantityadjustment.getReasonCode() != null && rentalquantityadjustment.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()) != null ? rentalquantityadjustment.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
	        case 2: return rentalquantityadjustment.getQuantity();
	        case 3: return rentalquantityadjustment.getRemark();
	        case 4: return ProxyAppServer.getInstance().getSysUserName(rentalquantityadjustment.getSystemUserID());
	        case 5: return rentalquantityadjustment.getTimestamp();
	        case 6: return rentalquantityadjustment.getReasonCode() == null ? null : rentalquantityadjustment.getReasonCode().getCode();
	        case 7: return rentalquantityadjustment.isSampleItem();
	        case 8: return rentalquantityadjustment.getDeliveryVariation() == null ? null : rentalquantityadjustment.getDeliveryVariation().getDeliveryDate();
	        case 9: return rentalquantityadjustment.getDeliveryVariation() == null ? null : rentalquantityadjustment.getDeliveryVariation().getEndDate();
	        case 10: return rentalquantityadjustment.getDeliveryVariation() == null ? null : rentalquantityadjustment.getDeliveryVariation().getChargeStartDate();	
	        case 11: return rentalquantityadjustment.getQuitMatsToBeFlagged();
	        case 12: return rentalquantityadjustment.getQuitMatsFlagged();
	        case 13: return rentalquantityadjustment.getDesiredMountingDate();
	        case 14: return rentalquantityadjustment.getActualMountingDate();
	        // Without a mounting order, the work order number is 0L rather than null, which
	        // matches the Long column class.
	        case 15: return rentalquantityadjustment.getMountingOrder() != null ? rentalquantityadjustment.getMountingOrder().getWorkOrderNumber() : (long)0;
	        case 16: 
	        	// Status text comes from the mounting order when there is one, and is empty if its
	        	// status or description is missing. Otherwise origin 1 shows the originConversions
	        	// label, and any other origin shows an empty string.
	        	if (rentalquantityadjustment.getMountingOrder() != null){
	        		return rentalquantityadjustment.getMountingOrder().getStatus() != null && 
	        			   rentalquantityadjustment.getMountingOrder().getStatus().getDescription(ABSSettings.getCurrentLanguage()) != null ? rentalquantityadjustment.getMountingOrder().getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "";
	        	}
	        	else if (rentalquantityadjustment.getOrigin() == 1){
	        		return res.getString("originConversions");
	        	}
	        	else return "";
	        	case 17: return rentalquantityadjustment.isSalesItem();
	        	case 18: return rentalquantityadjustment.getSalesPrice();
	        	case 19: return rentalquantityadjustment.getQuantityFirstDelivery();
	        	case 20: return rentalquantityadjustment.isToBeMounted();
	        	case 21: return rentalquantityadjustment.isStartService();
	        	case 22: return rentalquantityadjustment.getExpirationDate();
	        	case 23: return rentalquantityadjustment.isAutoBillOnExpirationDate();	        	
	        	// A missing sales employee shows as an empty string, not null.
	        	case 24: return rentalquantityadjustment.getSalesPerson() != null ? rentalquantityadjustment.getSalesPerson().getName() : ""; 
	        	case 25: return rentalquantityadjustment.getSalesEmployee2() != null ? rentalquantityadjustment.getSalesEmployee2().getName() : "";
	        default: return null;
        }
    }

    public void setValueAt(Object value, int row, int col) { 

    }

    /**
     * Every column, including any index past 25, is read-only.
     */
    public boolean isCellEditable(int row,int col){ 
	    switch(col){
	        case 0: return false;
	        case 1: return false;
	        case 2: return false;
	        case 3: return false;
	        case 4: return false;
	        case 5: return false;
	        case 6: return false;
	        case 7: return false;
	        case 8: return false;
	        case 9: return false;
	        case 10: return false;
	        case 11: return false;
	        case 12: return false;
	        case 13: return false;
	    	case 14: return false;
	    	case 15: return false;
	    	case 16: return false;
	    	case 17: return false;
	    	case 18: return false;
	    	case 19: return false;
	    	case 20: return false;
	    	case 21: return false;
	    	case 22: return false;
	    	case 23: return false;
	    	case 24: return false;
	    	case 25: return false;
	        default: return false;
	    }
    }

    public int getColumnCount() {
    	return 26;
    }

    @Override
    public boolean isColumnSuposeToShow(int columnIndex) {
    	// Related loan billing hides every column from 11 to 25. Without it, columns 13 to 23 need
    	// the washroom or sample module, 24 needs the keep-sales-person flag, and 25 needs the
    	// zip-sales-employee module. Columns 0 to 10 are always shown.
    	if (columnIndex == 11) return !hasRelatedLoanBilling;
    	else if (columnIndex == 12) return !hasRelatedLoanBilling;
    	else if (columnIndex >= 13 && columnIndex <= 23) return !hasRelatedLoanBilling && (hasWashroomModule || hasSampleModule);
    	else if (columnIndex == 24) return !hasRelatedLoanBilling && settingKeepSalesPerson;
    	else if (columnIndex == 25) return !hasRelatedLoanBilling && hasZipSalesEmployee;
    	else return true;
    }

    public String getColumnName(int col) {     
	    switch(col){
	        case 0: return res.getString("colStartDateRent");
	        case 1: return res.getString("Adjustment_Reason");
	        case 2: return res.getString("colRQAQuantity");
	        case 3: return res.getString("Remark");
	        case 4: return res.getString("System_User");
	        case 5: return res.getString("Timestamp");
	        case 6: return res.getString("Adjustment_Reason1");
	        case 7: return res.getString("SampleItem");
	        case 8: return res.getString("colDeliveryDateDV");
			case 9: return res.getString("colExpectedReturnDate");
			case 10: return res.getString("colDeliveryDatePN");
			case 11: return res.getString("QuitMatsToBeFlagged");
			case 12: return res.getString("QuitMatsFlagged");
			case 13: return res.getString("DesiredMountingdate");
			case 14: return res.getString("ActualMountingdate");
			case 15: return res.getString("WoNumber");
			case 16: return res.getString("WoStatus");
			case 17: return res.getString("SalesItem");
			case 18: return res.getString("SalesPrice");
			case 19: return res.getString("QuantityFirstDelivery");
			case 20: return res.getString("ToBeMounted");
			case 21: return res.getString("StartService");
			case 22: return res.getString("ExpirationDate");
			case 23: return res.getString("AutoBilling");
			// The heading switches to the first-employee label when the zip-sales-employee module
			// is active, pairing it with the second-employee column 25.
			case 24: return hasZipSalesEmployee ? res.getString("colSalesEmployee1") : res.getString("lblSalesPerson_Text");
			case 25: return res.getString("colSalesEmployee2");
	        default:return "";
	    }
    }

    public Class getColumnClass(int col) {     
	    switch(col){
	        case 0: return Date.class;
	        case 1: return String.class;
	        case 2: return Integer.class;
	        case 3: return String.class;
	        case 4: return String.class;
	        case 5: return Timestamp.class;
	        case 6: return String.class;
	        case 7: return Boolean.class;
	        case 8: return Date.class;
	        case 9: return Date.class;
	        case 10: return Date.class;
	        case 11: return Integer.class;
	        case 12: return Integer.class;
	        case 13: return Date.class;
	        case 14: return Date.class;
	        case 15: return Long.class;
	        case 16: return String.class;
	        case 17: return Boolean.class;
	        case 18: return Double.class;
	        case 19: return Integer.class;
	        case 20: return Boolean.class;
	        case 21: return Boolean.class;
	        case 22: return Date.class;
	        case 23: return Boolean.class; 
	        case 24: return String.class;
	        case 25: return String.class;
	        default:return String.class; 
	    }
    }

    /**
     * Only columns 0 to 3 map to property paths, and column 1 names the nested path
     * reasonCode.code. Every other column returns null.
     */
    public String getColumnProperty(int col) {     
	    switch(col){
	        case 0: return "adjustmentDate";
	        case 1: return "reasonCode.code";
	        case 2: return "quantity";
	        case 3: return "remark";
	        case 4: return null;
	        case 5: return null;
	        default: return null;
	    }
    }
    
    protected void checkConstraintsOk(Object po, int withoutRow) throws TableModelConstraintException {
        super.checkConstraintsOk(po, withoutRow);
    }
    
    private class MyTableModelConstraint implements TableModelConstraint {

        public void checkConstraint(Object obj, Collection existingObjects, int withoutRow) throws TableModelConstraintException {
        }
    }
    
    // Returns the date from which the circulating inventory limit is exceeded, or null
    public Date getFirstDateWithNegativeRentalAmount(RentalQuantityAdjustment rqaSelected, int typeOfAction, int typeOfFieldChecked){
    	// The check proceeds only when all of these hold: the selected row is not null; its
    	// quantity is zero or negative for any action except 5, or zero or positive for action 5;
    	// field check 1 is not paired with origin 2 and field check 3 is not paired with any other
    	// origin; and actions 1 and 4 do not carry a positive quantity. For example, action 5 with
    	// quantity 3 passes the sign test, while action 2 with quantity 3 does not.
    	if (rqaSelected != null && (typeOfAction != 5 ? rqaSelected.getQuantity() <= 0 : rqaSelected.getQuantity() >= 0) && 
    			!((typeOfFieldChecked == 1 && rqaSelected.getOrigin() == 2) ||
       		       (typeOfFieldChecked == 3 && rqaSelected.getOrigin() != 2)) &&
       		     !((typeOfAction == 1 || typeOfAction == 4) && rqaSelected.getQuantity() > 0)){
    		// Origins other than 0 and 2 take this branch, which ends in a null result. Origins 0
    		// and 2 go to the server-side limit check in the else branch.
    		if (rqaSelected.getOrigin() != 0 && rqaSelected.getOrigin() != 2){
    	    	ArrayList<RentalQuantityAdjustment> tempData = new ArrayList<RentalQuantityAdjustment>();
    	    	Iterator it = getDataArray().iterator();
    	    	RentalQuantityAdjustment rqa = null;
    	    	Status status = null;
    	    	while (it.hasNext()){
    	    		rqa = (RentalQuantityAdjustment)it.next();
    	    		status = null;
    	    		if (rqa.getMountingOrder() != null){
    	    			try{
    	    				// Loads the full Status of the row's mounting order. Any failure,
    	    				// including a missing status, leaves status null, and the filter below
    	    				// then excludes the row.
    	    				status = (Status)ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(rqa.getMountingOrder().getStatus().getID(), Status.class);
    	    			}catch (Exception e){
    	    				status = null;
    	    			}
    	    		}
    	    		// A row is kept when three things hold. First, it is not the selected row
    	    		// itself; this is matched by ID, and only for actions other than 1 and 4.
    	    		// Second, it has no mounting order, or one whose status has type MO and a code
    	    		// other than 40. Third, it fits the field check: 1 keeps origins other than 2,
    	    		// 3 keeps origin 2, and 4 keeps every origin.
    	    		if (!((typeOfAction != 1 && typeOfAction != 4 && rqa.getID() == rqaSelected.getID()) ||
    	    			  (rqa.getMountingOrder() != null && (status == null || !status.getStatusType().equals("MO") || status.getCode().equals("40")))) &&
    	    			  ((typeOfFieldChecked == 1 && rqa.getOrigin() != 2) ||
    	    			   (typeOfFieldChecked == 3 && rqa.getOrigin() == 2) ||
    	    			   (typeOfFieldChecked == 4))){
    	    			tempData.add(rqa);
    	    		}
    	    	}
    			// Action 5 never adds the selected row. Action 2 adds it only when it has no
    			// mounting order or passes the same MO/non-40 status test. Every other action adds
    			// it unconditionally.
    			if (typeOfAction != 5){
    				if (typeOfAction == 2){
    					status = null;
    					if (rqaSelected.getMountingOrder() != null){
							try{
								status = (Status)ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(rqaSelected.getMountingOrder().getStatus().getID(), Status.class);
							}catch (Exception e){
								status = null;
							}
						}	
    					if (rqaSelected.getMountingOrder() == null || (status != null && status.getStatusType().equals("MO") && !status.getCode().equals("40"))){
    						tempData.add(rqaSelected);
    					}
    				}
    				else tempData.add(rqaSelected);
    			}
    		} else {
    			Date wrongDate = null;
				try {
					Date date = null;
					// The delivery manager receives the distribution point, product, size and
					// finishing method IDs of the selected row's product list entry. It also
					// receives the quantity (negated for action 5, so quantity 3 is sent as -3),
					// the adjustment date, and a DTONumber pairing the row ID with the action. Its
					// long result is converted back into a Date.
					wrongDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getDeliveryMgr().checkCirculatingInvLimit(
							rqaSelected.getProductListPerDistributionPoint().getDistributionPoint().getID(), 
							rqaSelected.getProductListPerDistributionPoint().getProduct().getID(),
							rqaSelected.getProductListPerDistributionPoint().getSizeDefinition().getID(), 
							rqaSelected.getProductListPerDistributionPoint().getFinishingMethod().getID(),
							typeOfAction == 5 ? -rqaSelected.getQuantity() : rqaSelected.getQuantity(), 
							ABSUtil.fromDateToLong(rqaSelected.getAdjustmentDate()), 
							ABSUtil.fromDateToLong(date), true,
							new DTONumber(rqaSelected.getID(), typeOfAction), typeOfFieldChecked, rqaSelected.isSampleItem())
					);
				} catch (Exception e) {ExceptionHandler.handle(e);}
				// Stays null if the server call threw, after ExceptionHandler has handled the
				// error.
				return wrongDate;
    		}
    		return null;
    	}
    	return null;
    }

	@Override
	public boolean isRowActive(int row) {
		RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) getObjectAt(row);
		// The row is active when compareSQLDates, given today's date first and the adjustment date
		// second, returns zero or a positive value.
		return (ABSUtil.compareSQLDates((new java.sql.Date(System.currentTimeMillis())), rqa.getAdjustmentDate()) >= 0);
	}
    
}
