package obvatia.forms.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.models.garment.WorkOrderLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;

public class JWorkOrder extends JABSPresentationObject {
	
	protected JABSOptionsComboBox cmbWorkOrderType;
	protected JABSCustomerSearchField srfCustomer;
	protected StockRoomComboBox cmbStockRoom;
	protected JABSDateField dfExpectedFullfillmentDate;
	JABSCheckBox cbDirectInvoice;
	protected WorkOrderLinesTable linesTable;
	
	boolean settingSalesNoteDirectInvoice;
	boolean fixedSalesNotDirectInvoice;
	
	boolean drSalesNoteDirectInvoice = false; // default value
	boolean fixedDrSalesNoteDirectInvoice = false; // default value
	boolean moSalesNoteDirectInvoice = false; // default value
	boolean fixedMoSalesNoteDirectInvoice = false; // default value
	
	protected JABSDateField dfInternalShippingDate;
	private boolean eddWasRecalculated;
	private boolean isdWasRecalculated;
	
	private Date originalEDD;
	private Date originalISD;
	
	private boolean hasExtendedCustomerService;
	private int ssCalcMethodWOISD;
	
	/**
	 * Asks the server for a default internal shipping date as of today, passing -1 as the wearer
	 * ID and 0 as the last argument; the same date is written to the header field and to every
	 * line in the table model.
	 */
	public void computeISDForSales(long stockroomID, long customerID, long businessUnitID) 
	{
		DTOWorkOrderDelivery dto = null;
		try {
			dto = ProxyAppServer.getInstance().getStockRoomMgr().calculateInternalShippingDateForExtendedCustomerService(
													stockroomID, customerID, -1L, businessUnitID
													, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), 0);
		} catch (Exception e) {
			// A failed server call is only logged; dto stays null, so both the header field and
			// the lines keep their current dates.
			ExceptionHandler.addToLog("Err on calculateInternalShippingDate: " + e.getMessage());
		} 
		if(dto!=null)
		{
			dfInternalShippingDate.setDate(dto.getDefaultDeliveryDate());
			
			((WorkOrderLinesTableModel)linesTable.getTableModel()).
				setInternalShippingDate(dto.getDefaultDeliveryDate());
		}				
	}

	/**
	 * Does nothing unless the extended customer service flag is set and shouldComputeEDD() agrees.
	 * Stockroom, customer and wearer fall back to -1 when not selected, but the business unit is
	 * read directly and must be set on the work order.
	 */
	protected void refreshExpectedDeliveryDate() 
	{
		if( 
			hasExtendedCustomerService &&
			shouldComputeEDD()
		)
		{
			eddWasRecalculated = true;
			WorkOrder wo = (WorkOrder)currentObject;
			long stockroomID = cmbStockRoom.getSelectedItem()!=null? 
								((StockRoom)cmbStockRoom.getSelectedItem()).getID():-1L;
			long customerID = srfCustomer.getSelectedCustomer()!=null? 
								srfCustomer.getSelectedCustomer().getID():-1L;
			long wearerID = wo.getWearerEmployment()!=null && wo.getWearerEmployment().getWearer()!=null?
								wo.getWearerEmployment().getWearer().getID():-1L; 
			long businessUnitID = wo.getBusinessUnit().getID(); 
			
			// work order type 4: sales note
			if(cmbWorkOrderType.getSelectedOption() == 4)
			{
				// Sales notes compute one header-level date; the other types let the table model
				// recalculate each line, which also receives the department.
				computeEDDForSales(
						stockroomID, customerID, businessUnitID, wearerID);
			}
			else
			{
				((WorkOrderLinesTableModel)linesTable.getTableModel()).
					refreshExpectedDeliveryDate(
							stockroomID, customerID, 
							businessUnitID, 
							getDepartmentID(), 
							wearerID
							);				
			}
		}
	}
	 
	
	
	/**
	 * Uses the same guard as refreshExpectedDeliveryDate, so shipping and delivery dates are
	 * recalculated together or not at all.
	 */
	protected void refreshInternalShippingDate() 
	{
		if( 
			hasExtendedCustomerService &&
			shouldComputeEDD()
		)
		{
			isdWasRecalculated = true;
			long stockroomID = cmbStockRoom.getSelectedItem()!=null? 
								((StockRoom)cmbStockRoom.getSelectedItem()).getID():-1L;
			long customerID = srfCustomer.getSelectedCustomer()!=null? 
								srfCustomer.getSelectedCustomer().getID():-1L;
			long businessUnitID = ((WorkOrder)currentObject).getBusinessUnit().getID(); 
			
			// Sales notes, and setting ssCalcMethodWOISD to 1, use a single header date for every
			// line instead of a per-line calculation.
			if(cmbWorkOrderType.getSelectedOption() == 4 
				|| 
				ssCalcMethodWOISD == 1
			)
			{
				computeISDForSales(
						stockroomID, customerID, businessUnitID);
			}
			else
			{
				((WorkOrderLinesTableModel)linesTable.getTableModel()).
					refreshInternalShippingDate(
							stockroomID, customerID, 
							businessUnitID 
							);				
			}
		}
	}
	
	
	/**
	 * Only in mode 2, and never for sales notes, a difference between either displayed date and
	 * its original value marks the form as changed, so the user can save it.
	 */
	public void checkEDDChangedAndEnableSaveButton()
	{
		if(hasExtendedCustomerService && getMode() == 2)
		{
			if(
				shouldComputeEDD() 
				&& cmbWorkOrderType.getSelectedOption() != 4
				&& 
					(
						ABSUtil.compareSQLDates(originalEDD, dfExpectedFullfillmentDate.getSQLDate())!=0
						||
						ABSUtil.compareSQLDates(originalISD, dfInternalShippingDate.getSQLDate())!=0
					)
			)
			{
				setSomethingChanged(true);
			}
		}
	}
	
	
	public boolean shouldUpdateEDDOnWO()
	{
		if(
				hasExtendedCustomerService && getMode() == 2
				&&
				shouldComputeEDD()
		)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	
	/*
	 * This class is being used to prevent find manual input 0 (zero)
	 * 
	 */
	private class JABSWorkOrderSearchFieldForWoDlg extends JABSWorkOrderSearchField
	{

		/**
		 * A number of "0" finds nothing rather than being looked up; a null number throws here
		 * before the lookup.
		 */
		@Override
		public PersistentObject getPersistentObjectForCode(String workOrderNumber) 
		{
			if(workOrderNumber.equals("0"))
			{
				return null;
			}
			else
			{
				return super.getPersistentObjectForCode(workOrderNumber);
			}
		}
		
	}


	public void setCBDirectInvoiceEnabledSelected() {
		cbDirectInvoice.setEnabledSelected(
				linesTable.getDirectInvoiceCheckboxDefaultStatus(
					cmbWorkOrderType.getSelectedOption(), 
					fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, 
					fixedDrSalesNoteDirectInvoice,settingSalesNoteDirectInvoice, 
					drSalesNoteDirectInvoice, moSalesNoteDirectInvoice,
					getMode()));
	}

}
