/*
 * Shows and edits the lines of the work order that is this panel's parent object, deciding which
 * toolbar buttons and dialogs are available from that order's type, origin, status, print flags
 * and server settings. The constructor loads the work order statuses and settings once, and the
 * toolbar and checkbox rules later read them. Refreshing the toolbar runs the base rules and then
 * narrows them through isEnableForSalesMode. Opening a line picks a sales, credit note or general
 * dialog by order type, or a push issue form for type 91. Deletes are checked against issued or
 * returned quantities before the server call.
 */
package obvatia.forms.garment;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.forms.scan.IssueItemsToSDOPushForm;
import obvatia.models.garment.WorkOrderLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOActiveChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Several methods cast the parent presentation object to JWorkOrder and the table model to
 * WorkOrderLinesTableModel, so the panel works only with those types.
 */
public abstract class WorkOrderLinesTable extends JABSTablePanel implements ListSelectionListener{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so it is not serialized with the panel; createAddToolPanel assigns it again
	 * itself.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");
	/**
	 * While selected, the model shows only active lines; created in createAddToolPanel and read by
	 * populate and MyItemListener.
	 */
	JCheckBox cbHideFullfilledLines;
	boolean poolWO;
	/**
	 * Currency decimals of the customer; set by populate only for origin 6 orders whose customer
	 * has a currency.
	 */
	int decimals;
	/**
	 * Zero or non-zero picks between the modes in isEnableForSalesMode; stays 0 if the settings
	 * lookup fails.
	 */
	int salesNoteReservationSetting;
	/**
	 * Stays null if loading fails, and then getStatusForCode returns -1 for every code.
	 */
	ArrayList<Status> statusList = null;
	/**
	 * When zero, a status-30 order gets checkbox state 4 in getDirectInvoiceCheckboxDefaultStatus.
	 */
	int allowChangeDirectInvoice; // ALLOWCHANGEDIRECTINVOICE setting
	boolean modifySalesLineAllow = false ; 
	private long stockRoomID;
	/**
	 * True when the company short name matches the AUS customer code, ignoring case;
	 * refreshToolbarWO then skips adjustToolbarButtons(true) for printed orders.
	 */
	boolean isAUS;
	/**
	 * Decides whether invoice existence is read from the order itself or asked of the server.
	 */
	boolean hasTRADE = false;

	/**
	 * The three dialog references are kept so that actionDestroy can destroy whichever ones were
	 * created.
	 */
	private WorkOrderLinesSalesDialog workOrderLinesSalesDialog;
	private WorkOrderLinesCreditNoteDialog workOrderLinesCreditNoteDialog;
	private WorkOrderLinesDialog workOrderLinesDialog;
	
	public WorkOrderLinesTable(JABSPresentationObject parentDataEntryForm) {
		super(false, 111);

		setTitle(res.getString("titleOrdered_Items"));
		 
		setAccessLevel(parentDataEntryForm.getAccessLevel());
		setDelFromDatabase(true);
		setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
		// valueChanged is empty, so selection changes do nothing by themselves here.
		table.getSelectionModel().addListSelectionListener(this);
		((WorkOrderLinesTableModel)tableModel).setParentPanel(this);
		
		// If this block fails, statusList stays null and isAUS stays false.
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("type", 1, "WO", 9);
			statusList = (ArrayList<Status>) ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc,Status.class);
			isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName());
			
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		 
		// Reset first so the flag is false if hasModule throws.
		hasTRADE = false;
		// If hasModule throws, neither setting is read and both keep the value 0.
		try {
			hasTRADE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
			salesNoteReservationSetting = ProxyAppServer.getInstance().getIntegerSettingValue("SALESNOTERESERVATION");
			allowChangeDirectInvoice = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCHANGEDIRECTINVOICE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			 
		}
		
	}

	protected void createAddToolPanel(){
		// Assigned here instead of relying on the field initializer, because field initializers
		// run only after the superclass constructor returns.
		res = ABSResourceBundle.getBundle("WorkOrder_Res");
		
		addToolPanel = new JPanel();
		
		cbHideFullfilledLines = new JCheckBox(res.getString("cbHide_Fullfilled_Lines"));
		// The listener is attached before the checkbox is selected, so the initial selection
		// already runs MyItemListener and turns on the active-only filter.
		cbHideFullfilledLines.addItemListener(new MyItemListener());
		cbHideFullfilledLines.setSelected(true);
		addToolPanel.add(cbHideFullfilledLines);
		
	}

	public JCheckBox getCbHideFullfilledLines() {
		return cbHideFullfilledLines;
	}

	public void setModifySalesLineAllow(boolean modifySalesLineAllow) {
		this.modifySalesLineAllow = modifySalesLineAllow;
	}
	
	public boolean isModifySalesLineAllow() {
		return modifySalesLineAllow;
	}
	
	/**
	 * If you need to refresh buttons, call adjustToolbarButtons
	 */
	public void valueChanged(ListSelectionEvent e) {
	}
	
	/**
	 * The base refresh runs first so that the work order rules can narrow the states it set.
	 */
	protected void refreshToolbar() {
		super.refreshToolbar();
		refreshToolbarWO();
	}
	
	/**
	 * Each rule only turns buttons off or ANDs them with their current state, except the modify
	 * rule and the two adjust calls at the end; the order therefore matters.
	 */
	protected void refreshToolbarWO() { 
		
        WorkOrder parentWO = null;
        if (getParentObject()!=null) { 
        	parentWO = (WorkOrder)getParentObject();
        	// Orders of type 1, 6 or 121 never allow adding, deleting or duplicating lines here.
        	if (parentWO.getWorkOrderType() == 1  
                    || parentWO.getWorkOrderType() == 6
                    || parentWO.getWorkOrderType() == 121)
            { 
                btnAdd.setEnabled(false); 
                btnDelete.setEnabled(false); 
                btnDuplicate.setEnabled(false);
            }
        	// An ordered work order still allows deleting and duplicating, but not adding.
        	if (parentWO.isOrdered())
        	{
        		btnAdd.setEnabled(false);
        	
        	}
        }
        
        // The mode check runs only when a parent exists, because the || short-circuits.
        if (parentWO == null || getParentPresentationObject().getMode() == 3)
            btnAdd.setEnabled(false); 
        
        // Any mode other than 0 turns off all three. For example, mode 1 (amounts locked) disables
        // add, delete and duplicate. Add also needs access level 0.
        boolean enableForSales = isEnableForSales();
        btnAdd.setEnabled(btnAdd.isEnabled() && enableForSales && getAccessLevel()==0);
        btnDelete.setEnabled(btnDelete.isEnabled() && enableForSales);
        btnDuplicate.setEnabled(btnDuplicate.isEnabled() && enableForSales);
        
        // Only for a form started from 2 and with bit 2 set in currentConfig. For example, 3 & 2 =
        // 2, so modify is then enabled exactly when the grid has rows.
        if(this.getParentPresentationObject()!=null){
            if (((JWorkOrder)getParentPresentationObject()).startedFrom==2){
                boolean gridFilled = tableModel.getRowCount()>0;
                if ((this.currentConfig&2) != 0)
                    btnModify.setEnabled(gridFilled);
            }
        }
        
        
        // Origin 6 orders that are not driver sales are locked once the pick list is printed and
        // the processing stock room registers picking for sales notes.
        if (parentWO != null && parentWO.getOrigin() == 6 &&
                !parentWO.isDriverSales() && parentWO.isPickListPrinted()
                && parentWO.getProcessingStockRoom() != null && parentWO.getProcessingStockRoom().isRegisterPickingForSalesNote()) {
            btnAdd.setEnabled(false); 
            btnDelete.setEnabled(false); 
            btnDuplicate.setEnabled(false); 
        }
        
        // This calls this class's adjustToolbarButtons, and the line after it calls the superclass
        // version with a flag for access level 1.
        if (parentWO != null && parentWO.isWorkOrderPrinted() && !isAUS){
    		adjustToolbarButtons(true);
        }
        
        super.adjustToolbarButtons(getAccessLevel() == 1);        
    }

	public void setPoolLines(boolean bPool){poolWO = bPool;}
	public boolean isPoolWO(){return poolWO;}
	
	/**
	 * Each cached dialog is destroyed and its reference cleared before the base cleanup runs, so a
	 * destroyed dialog is not reached again through these fields.
	 */
	public boolean actionDestroy(boolean poolJPO) {
		if (workOrderLinesSalesDialog != null)
		{
			workOrderLinesSalesDialog.actionDestroy();
			workOrderLinesSalesDialog = null;
		}
		if (workOrderLinesCreditNoteDialog != null)
		{
			workOrderLinesCreditNoteDialog.actionDestroy();
			workOrderLinesCreditNoteDialog = null;
		}
		if (workOrderLinesDialog != null)
		{
			workOrderLinesDialog.actionDestroy();
			workOrderLinesDialog = null;
		}
		return super.actionDestroy(poolJPO);
	}
	
	/**
	 * Type 4 gets the sales dialog, type 5 the credit note dialog, and every other type the
	 * general dialog. Only the general dialog is centered. The reference is kept for
	 * actionDestroy.
	 */
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		WorkOrder wo = (WorkOrder)getParentObject();
		if(wo.getWorkOrderType()==4)	{		
			workOrderLinesSalesDialog = new WorkOrderLinesSalesDialog(this, getAccessLevel(), tableModel);
		return workOrderLinesSalesDialog;
		}
		else if(wo.getWorkOrderType()==5)	{		
			workOrderLinesCreditNoteDialog = new WorkOrderLinesCreditNoteDialog(this, getAccessLevel(), tableModel);
			return workOrderLinesCreditNoteDialog;
		}
		else {
			workOrderLinesDialog = new WorkOrderLinesDialog(this, getAccessLevel(), tableModel);
			workOrderLinesDialog.centerDialog();		
		return workOrderLinesDialog;
		}
	}
	
	/**
	 * A missing reason code stops the method before any dialog is touched. Type 91 opens its own
	 * form and returns. For other types a cached dialog of the wrong kind is destroyed and cleared
	 * before the base openDialog runs.
	 */
	protected void openDialog(int mode) throws Exception {
		WorkOrder wo = (WorkOrder)getParentObject();  
		
		if (wo.getReasonCode() == null) {
			//only reason code is mandatory
			JOptionPane.showMessageDialog(this, res.getString("lblReasonCode_Text") + " " + res.getString("shouldFill"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The type is read before any reload, so the switch follows the order shown in the form.
		int woType = wo.getWorkOrderType();
		
		// Saved orders (ID above 0) without an employment are reread from the server. Only the
		// type 91 branch uses the reloaded object.
		if (wo.getID() > 0 && wo.getWearerEmployment() == null) // reload from database if employment is null
			wo = (WorkOrder)ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(wo.getID());

		switch (woType) 
		{
		    // Credit notes keep only a cached credit note dialog; any other kind is discarded.
		    case 5:
		    	if (!(dataEntryDialog instanceof WorkOrderLinesCreditNoteDialog))
		    	{
					if( dataEntryDialog != null) {
						dataEntryDialog.actionDestroy();
					}
					dataEntryDialog = null;
		    	}
				break;
		    // Any cached dialog is dropped. The push form gets the reloaded order and a copy of
		    // the current grid rows in its issued-before table.
		    case 91:
		    {
				if( dataEntryDialog != null) {
					dataEntryDialog.actionDestroy();
					dataEntryDialog = null;
				}
				IssueItemsToSDOPushForm dialogIssueItemsToSDOPush = new IssueItemsToSDOPushForm(getParentFrame(), this);			
				dialogIssueItemsToSDOPush.setWorkOrder(wo);
				boolean updateWO = dialogIssueItemsToSDOPush.updateIssueAtWorkstation(false);			
				
				dialogIssueItemsToSDOPush.getIssuedBeforeTable().getTableModel().setDataArray(getTableModel().getDataArray());
				dialogIssueItemsToSDOPush.redisplayHeaderFields(wo);
				// When updateIssueAtWorkstation returns false, the form is cancelled but is still
				// made visible on the thread below.
				if (!updateWO) {
					dialogIssueItemsToSDOPush.actionCancel();
				}
				
				// The form is shown from a new thread, so openDialog returns without waiting for
				// it. Centering and focus happen only when the update succeeded.
				new Thread() 
				{
					public void run() { 
						if (updateWO) {
							dialogIssueItemsToSDOPush.centerDialog();					
							dialogIssueItemsToSDOPush.controls.setFocusOnFistActiveCell();
						}
						dialogIssueItemsToSDOPush.setVisible(true);
					}
				}.start();
				return;
		    }
		    // Sales orders keep only a cached sales dialog.
		    case 4:
		    	if (!(dataEntryDialog instanceof WorkOrderLinesSalesDialog))
		    	{
					if( dataEntryDialog != null) {
						dataEntryDialog.actionDestroy();
					}
					dataEntryDialog = null;
		    	}
				break;
		    // Other types discard a cached sales or credit note dialog but reuse a general one.
		    default:
		    	if (dataEntryDialog instanceof WorkOrderLinesSalesDialog
		    			|| dataEntryDialog instanceof WorkOrderLinesCreditNoteDialog)
		    	{
					dataEntryDialog.actionDestroy();
					dataEntryDialog = null;
		    	}
				break;
		}
		
		// After the base call, dataEntryDialog must be a JDataEntryDialog for the focus step to
		// work.
		super.openDialog(mode);
		((JDataEntryDialog)dataEntryDialog).getPresentationObject().setFocusOnFirstField();
		
	}
	
/**
 * Rejects push orders whose status ID matches status 05, 30, 40 or 15, showing the matching error
 * message, and returns true for any other status. The four statuses are looked up on the server on
 * every call.
 */
protected boolean checkWOStatusForPushOrder(long statusID) throws Exception
{
 boolean ret = true;
 ABSResourceBundle issueRes = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
 
 Status statusWaitingAppr = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "05");
 Status statusCompleted = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "30");
 Status statusCancelled = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "40");
 Status statusPicked = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "15");
 
 if (statusID == statusWaitingAppr.getID())
 {
  ret = false;
  JOptionPane.showMessageDialog(this, 
                            issueRes.getString("msgSDONotApproved"), 
                            issueRes.getString("msgError"), 
                            JOptionPane.ERROR_MESSAGE);
 }
 else if (statusID == statusCompleted.getID())
 {
  ret = false;
  JOptionPane.showMessageDialog(this, 
                            issueRes.getString("msgSDOCompleted"), 
                            issueRes.getString("msgError"), 
                            JOptionPane.ERROR_MESSAGE);
 }
 else if (statusID == statusCancelled.getID())
 {
  ret = false;
  JOptionPane.showMessageDialog(this, 
                            issueRes.getString("msgSDOCancelled"), 
                            issueRes.getString("msgError"), 
                            JOptionPane.ERROR_MESSAGE);
 }
	else if (statusID == statusPicked.getID())
	{							
			ret = false;							
			JOptionPane.showMessageDialog(this, 
						issueRes.getString("msgSDOPicked"),
						issueRes.getString("msgError"), 
						JOptionPane.ERROR_MESSAGE); 
	}

	return ret;
}
	
	/**
	 * Origin 7 orders are blocked by any returned quantity; other orders by any filled or
	 * cancelled quantity. For example, filled 0 and cancelled 1 gives 1 > 0, so the delete is
	 * refused. When allowed, the line is removed from the parent order in memory before returning
	 * true.
	 */
	protected boolean actionsBeforeDelete(Object obj) throws Exception {
		WorkOrderLine line = (WorkOrderLine)obj;
		WorkOrder wo = (WorkOrder)getParentObject();
		if (wo.getOrigin() != 7) {
			if (line.getQuantityFilled()+line.getQuantityCancelled() > 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgThere_are_issued"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} else {
			if (line.getQuantityReturned() > 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgQtyReturned"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		
		wo.removeOneLine(line.getID());
		return true;
	}
	
	/**
	 * The server deletes the line, told by the form whether to update the EDD on the order. The
	 * returned user ID and timestamp are copied onto the parent, so the parent carries the values
	 * the server recorded for this change.
	 */
	public void deleteRecord(long id) throws Exception {
		boolean shouldUpdateEDDOnWO = ((JWorkOrder)getParentPresentationObject()).shouldUpdateEDDOnWO();

		POUpdateInfo info = ProxyAppServer.getInstance().getGarmentMgr().deleteWorkOrderLine(id, shouldUpdateEDDOnWO);

		if (info != null) {
			getParentObjectSimple().setSystemUserID(info.getSystemUserID());
			getParentObjectSimple().setTimestamp(info.getTimestamp());
		}
	}
	
	/**
	 * Must stay a WorkOrderLinesTableModel, because the constructor and populate cast the model to
	 * it.
	 */
	protected IABSTableModel initTableModel() {
		return new WorkOrderLinesTableModel();
	}
	
	/**
	 * Each column names a model index and a width. Model columns such as 2, 5 and 7 are not shown,
	 * and column 20 is placed between 9 and 10.
	 */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(3, 150));
		tcm.addColumn(new TableColumn(4, 80));
		tcm.addColumn(new TableColumn(6, 80));
		tcm.addColumn(new TableColumn(8, 80));
		tcm.addColumn(new TableColumn(9, 80));
		tcm.addColumn(new TableColumn(20, 80));
		tcm.addColumn(new TableColumn(10, 80));
		tcm.addColumn(new TableColumn(12, 80));
		tcm.addColumn(new TableColumn(23, 100));
		
		return tcm;
	}
	
	/**
	 * Renderers are bound by model column index: 23 shows stock rooms and 29 availability.
	 */
	protected void configureTable() {
		table.setCellRenderer(23, new StockroomCellRenderer());
		table.setCellRenderer(29, new AvailabilityColorCellRenderer());
	}
	
	/**
	 * Lines are reloaded from the server only for a saved order that already has lines and whose
	 * line count differs from the grid. For example, 3 lines on the order against 2 rows triggers
	 * a reload. If the load fails, the lines already in memory are shown.
	 */
	public void actionRefreshGrid()
	{
		if (!actionsBeforeRefresh()) return;
		
		WorkOrder wo = (WorkOrder)getParentObject();
		if (wo != null && wo.getID() != -1 && wo.getAllWorkOrderLines().size()>0 && tableModel.getRowCount() != wo.getAllWorkOrderLines().size())
		{	
			try {
				ArrayList<WorkOrderLine> workOrderLines = (ArrayList<WorkOrderLine>)ProxyAppServer.getInstance().getGarmentMgr().genericLoadAll(wo.getID(), WorkOrderLine.class);
				wo.setAllWorkOrderLines(workOrderLines);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			
		}
		//refresh data from model
		if (wo != null) {
			populate(wo.getAllWorkOrderLines());
		}
		actionsAfterRefresh();
	}
	
	/**
	 * Origin 6 orders with a customer currency format columns 34 to 36 with that currency's
	 * decimals; all other orders set the model decimals to 0. Renderers installed by an earlier
	 * call are not removed. The checkbox must already exist, because its state is applied after
	 * the rows are loaded.
	 */
	public void populate(ArrayList data) {
		//this is called at refresh Button
		WorkOrder wo = (WorkOrder)getParentObject();
		ABSPOActiveChildTableModel poChildTM = (ABSPOActiveChildTableModel)tableModel;
		
		if (wo.getOrigin() == 6  && wo.getCustomer() != null && wo.getCustomer().getCurrency() != null){
			decimals = wo.getCustomer().getCurrency().getDecimals();
			table.setCellRenderer(34, new AmountCellRenderer(decimals));
			table.setCellRenderer(35, new AmountCellRenderer(decimals));
			table.setCellRenderer(36, new AmountCellRenderer(decimals));
			((WorkOrderLinesTableModel)poChildTM).setDecimals(decimals);
		} else {
			((WorkOrderLinesTableModel)poChildTM).setDecimals(0);
		}
		
		poChildTM.populate((ArrayList<Object>) data);
		poChildTM.setShowOnlyActive(cbHideFullfilledLines.isSelected());
	}

	/**
	 * Rows come from the parent order through populate, not from a criteria query.
	 */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return null;
	}

	/**
	 * Builds a single header row holding the title, the work order number and the reference
	 * number.
	 */
	public ArrayList getHeaderForPrint() {
		ArrayList<ABSPrintGridHeaderRow> header = new ArrayList<ABSPrintGridHeaderRow>();
		WorkOrder wo = (WorkOrder)getParentObject();
		header.add(new ABSPrintGridHeaderRow(res.getString("titleWorkOrder"),
										wo.getWorkOrderNumber(),
										wo.getReferenceNumber()));
		return header;
	}

	/**
	 * Runs checks by order type before a line is added. Returns false, usually after an error
	 * message, when a required header value is missing. Types without a case are allowed.
	 */
	protected boolean actionsBeforeAdd() throws Exception {
		WorkOrder wo = (WorkOrder)getParentObject();
		switch (wo.getWorkOrderType()) {
		case 0: 	JOptionPane.showMessageDialog(this, res.getString("msgChooseWorkOrderType"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
													return false;
		case 1:       if (wo.getCustomer() == null || wo.getWearerEmployment() == null) {
														JOptionPane.showMessageDialog(this, res.getString("msgChoose_first_a"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
														return false;
													}
													break;
		// Type 2 relies entirely on the form's own validation.
		case 2:		
													if (!((JWorkOrder)getParentPresentationObject()).validateObject())
													{
														return false;
													}
													break;							
					
		// Types 3 and 4 need a customer. For them the current distribution point is also recorded
		// on the form as the previous one.
		case 3:
		case 4: 	if (wo.getCustomer() == null) {
													JOptionPane.showMessageDialog(this, res.getString("msgChoose_first_a1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
													return false;
												}
												((JWorkOrder)getParentPresentationObject()).setPrevDistributionPoint(wo.getDistributionPoint());
												break;
		case 5: if (wo.getCreditWorkOrder() == null) {
													JOptionPane.showMessageDialog(this, res.getString("msgChoose_first_SalesNote"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
													return false;
												}
												break;
		case 7: if (wo.getCustomer() == null) {
														JOptionPane.showMessageDialog(this, res.getString("msgChoose_first_a1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
														return false;
			
													}
													
													break;
		// An unsaved type 91 order (ID -1) must validate and be in mode 1. It is then given
		// subtype 1, created, switched to mode 2 and reloaded as the current object, so the new
		// line belongs to a saved order. Saved type 91 orders fall through to default and are
		// allowed.
		case 91:		if (wo.getID() == -1)
													{

														if (((JWorkOrder)getParentPresentationObject()).validateObject())
														{
															if(getParentPresentationObject().getMode() == 1)
															{
																wo.setSubType(1);
																((JWorkOrder)getParentPresentationObject()).create();															
																WorkOrder woUpdated = (WorkOrder)((JWorkOrder)getParentPresentationObject()).getCurrentObject();
																((JWorkOrder)getParentPresentationObject()).setMode(2);															
																getParentPresentationObject().setCurrentObject(woUpdated);
															}
															else
															{
																return false;
															}
														}
														else
														{
															return false;
														}
													}
												
		default: 
				}
		return true;
	}

	/**
	 * Linear search by status code. Returns -1 when the code is not found or the status list
	 * failed to load.
	 */
	public long getStatusForCode(String statusCode) {
		if(statusList!=null){
			for(Status status:statusList){
				if(status.getCode().equals(statusCode)) return status.getID();
			}
		}
		return -1;
	}

	/**
	 * Lines are editable only when isEnableForSalesMode returns 0.
	 * Modes:
	 * 0 - YES
	 * 1 - YES EXCEPT AMOUNTS
	 * 2 - YES EXCEPT DELETE
	 * 3 - YES EXCEPT DELETE AND AMOUNT
	 * 4 - NO
	 */
	public boolean isEnableForSales() {
		int enable = isEnableForSalesMode(); 
		return enable == 0;
	}
	
	/**
	 * Returns 0 when there is no parent or the parent is unsaved (ID -1). Otherwise the first
	 * matching rule wins, and 0 when none matches.
	 */
	public int isEnableForSalesMode() {
		int ret = 0;
		if(getParentObject() != null && getParentObject().getID() != -1) {
			WorkOrder wo = (WorkOrder)getParentObject();
			// processing stock room, otherwise the one with the highest priority for the business unit
			StockRoom stockRoom = wo.getProcessingStockRoom();
			// Without a processing stock room, the highest-priority stock room of the order's
			// business unit is used; if that lookup fails, no stock room is used.
			if(stockRoom == null){
				try {
					stockRoom = ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomWithHighestPriorityForBusinessUnit(wo.getBusinessUnit().getID());
				} catch (Exception e) {
					ExceptionHandler.handle(e);			
					stockRoom = null;
				}
			}
			
				// Origin 6, not driver sales, pick list printed and a stock room that does not
				// register picking: statuses 20, 25 and 15 stay fully editable.
				if (wo.getOrigin() == 6 && wo.isPickListPrinted() &&
						stockRoom != null &&
						!stockRoom.isRegisterPickingForSalesNote() &&
						(wo.getStatus().getID() == getStatusForCode("20") ||
						 wo.getStatus().getID() == getStatusForCode("25") ||
						 wo.getStatus().getID() == getStatusForCode("15")) && !wo.isDriverSales()){
					ret = 0;				
				}else if (wo.getOrigin() == 6 && 
						wo.isPickListPrinted() && 
						stockRoom != null && stockRoom.isRegisterPickingForSalesNote() ||
						wo.getExternalPrintTimestamp() != null){
				ret = salesNoteReservationSetting == 0?4:1;
			} else if (wo.getOrigin() == 6 && !wo.isDriverSales() && wo.getStatus().getID() == getStatusForCode("05") && !wo.isPickListPrinted()){
				ret = 0;
	  	  	}	else if (wo.getOrigin() == 6 && !wo.isDriverSales() && wo.getStatus().getID() == getStatusForCode("10") && !wo.isPickListPrinted()){
				ret = salesNoteReservationSetting == 0?0:3;
	  	  	}else if (wo.getOrigin() == 7 && 
	  	  			!wo.isDriverSales() &&
	  	  			(wo.getStatus().getID() == getStatusForCode("10") ||
	  	  			 wo.getStatus().getID() == getStatusForCode("20") ||
	  	  			wo.getStatus().getID() == getStatusForCode("25") ||		
	  	  			wo.getStatus().getID() == getStatusForCode("15")) ){
				ret = salesNoteReservationSetting == 0?0:4;
			}
		} 
		return ret;
	}

	/**
	 * Computes a state code for the direct invoice checkbox. The checks run in order and the first
	 * one that applies wins: 0 for no parent or an origin other than 6 or 7; 4 for form mode 3, an
	 * unknown or status-40 order, an existing invoice, or status 30 without the allow setting; 1
	 * for customers that invoice sales notes directly. After that, the result depends on the kind
	 * of sale and its setting pair.
	 */
	public int getDirectInvoiceCheckboxDefaultStatus(
			int workOrderType, 
			boolean fixedSalesNotDirectInvoice,
			boolean fixedMoSalesNoteDirectInvoice,
			boolean fixedDrSalesNoteDirectInvoice,
			boolean settingSalesNoteDirectInvoice,
			boolean drSalesNoteDirectInvoice,
			boolean moSalesNoteDirectInvoice,
			int dataEntryFormMode) {

		if (getParentObject() == null) {
			return 0;
		}

		WorkOrder wo = (WorkOrder)getParentObject();
		if (wo.getOrigin() != 6 && wo.getOrigin() != 7){
			return 0;
		}
		
		if (dataEntryFormMode == 3) {
			return 4;
		}

		// we don't know status of sales note if it is null - we can disable it
		if (wo.getStatus() == null) {
			return 4;
		}
		
		// if status is cancelled it is disabled
		if (wo.getStatus().getID() == getStatusForCode("40")) {
			return 4;
		}
		
		
		// if exists at least one invoice
		boolean existAtLeastOneInvoice = false;
		// Without the TRADE module, an invoice exists when the order's invoice header has an ID
		// above -1; with it, the server is asked. A server error leaves the value false.
		if (!hasTRADE){
			existAtLeastOneInvoice = wo.getInvoiceHeader() != null && wo.getInvoiceHeader().getID() > -1;
		}else{
			try{
		  	  existAtLeastOneInvoice =ProxyAppServer.getInstance().getGarmentMgr().existsAtLeastOneInvoice(wo.getID());
		  	}catch(Exception exc){
		  		ExceptionHandler.handle(exc);
		  	}	  
		}
		if (existAtLeastOneInvoice) {
			return 4;
		}

		if (wo.getStatus().getID() == getStatusForCode("30") && allowChangeDirectInvoice == 0) {
			return 4;
		}
		
		// customers with direct invoicing for sales notes
		Customer cust = null;
		// If the customer lookup fails, the customer rule is skipped and the kind-of-sale rules
		// decide.
		try {
			if (wo.getCustomer() != null) {
				cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfoForWO(wo.getCustomer().getID());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (cust != null && cust.isDirectInvSalesNotes()) {
			return 1;
		}
		
		
		// Plain sales outside type 8: in mode 2 the result is 4 if the fixed flag is set, else 5.
		// Otherwise setting and fixed gives 1, setting only gives 3, fixed only gives 0, and
		// neither gives 2. For example, setting true and fixed false gives 3.
		if ( !wo.isMountingOrderSales() && !wo.isDriverSales() && workOrderType != 8
				){
			if(  dataEntryFormMode == 2){
				if (fixedSalesNotDirectInvoice)
					return 4;
				return 5;
			} else {
				if (settingSalesNoteDirectInvoice && fixedSalesNotDirectInvoice){
					return 1;
				}
				if (settingSalesNoteDirectInvoice && !fixedSalesNotDirectInvoice){
					return 3;
				}
				if (!settingSalesNoteDirectInvoice && fixedSalesNotDirectInvoice){
					return 0;
				}
				return 2;
			}
		} else if ( !wo.isMountingOrderSales() && wo.isDriverSales()
				){
			if(  dataEntryFormMode == 2){
				if (fixedDrSalesNoteDirectInvoice)
					return 4;
				return 5;
			} else {
				if (drSalesNoteDirectInvoice && fixedDrSalesNoteDirectInvoice){
					return 1;
				}
				if (drSalesNoteDirectInvoice && !fixedDrSalesNoteDirectInvoice){
					return 3;
				}
				if (!drSalesNoteDirectInvoice && fixedDrSalesNoteDirectInvoice){
					return 0;
				}
				return 2;
			}
		} else if ( wo.isMountingOrderSales() && !wo.isDriverSales() && workOrderType != 8
				){
			if(  dataEntryFormMode == 2){
				if (fixedMoSalesNoteDirectInvoice)
					return 4;
				return 5;
			} else {
				if (moSalesNoteDirectInvoice && fixedMoSalesNoteDirectInvoice){
					return 1;
				}
				if (moSalesNoteDirectInvoice && !fixedMoSalesNoteDirectInvoice){
					return 3;
				}
				if (!moSalesNoteDirectInvoice && fixedMoSalesNoteDirectInvoice){
					return 0;
				}
				return 2;
			}
		}
		 
		// Reached for orders that are both mounting order and driver sales, and for non-driver
		// sales of type 8.
		return 0;
	}
	
	public int getSalesNoteReservationSetting() {
		return salesNoteReservationSetting;
	}
	
	/**
	 * Applies the checkbox state as the active-only filter, then fires a data change so the grid
	 * redraws with the filtered rows.
	 */
	private class MyItemListener implements ItemListener{
		public void itemStateChanged(ItemEvent e) {
			((ABSPOActiveChildTableModel)tableModel).setShowOnlyActive(cbHideFullfilledLines.isSelected());
			tableModel.fireTableDataChanged();

		}
		
	}
	
	/**
	 * Shows Double amounts right-aligned with exactly the given number of decimals, using the
	 * default locale's number format. For example, with 2 decimals, 1234.5 becomes "1,234.50" in
	 * an English locale. A null value shows an empty cell.
	 */
	class AmountCellRenderer extends DefaultTableCellRenderer {
		int decimals;
		
		public AmountCellRenderer(int decimals) {
			this.decimals = decimals;
		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {
			
			// Set on every call, because the same renderer component is reused for every cell.
			setHorizontalAlignment(SwingConstants.RIGHT);
					
			// Only works inside a JABSTable; any other table causes a RuntimeException.
			if (!(table instanceof JABSTable)) {
				throw new RuntimeException("Conversion cannot be done between type received and JABSTable");
			}

			if (value == null) {
				Component comp = super.getTableCellRendererComponent(table, "",isSelected, hasFocus, row, col);
				setToolTipText(null);
				return comp;
			}
			
			// Non-null values must be Double, or the cast fails.
			Double amount = (Double)value;
			NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setMaximumFractionDigits(decimals);
			numberFormat.setMinimumFractionDigits(decimals);
			return super.getTableCellRendererComponent(table, numberFormat.format(amount.doubleValue()), isSelected, hasFocus, row,col);
		}
		
	}

	/**
	 * A list value is shown as "<Multiple>", with an HTML tooltip listing each stock room name. A
	 * null value is shown blank, and any other value is shown as is. Neither of those has a
	 * tooltip.
	 */
	private class StockroomCellRenderer extends DefaultTableCellRenderer {
	
		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {
								
			if (!(table instanceof JABSTable)) {
				throw new RuntimeException("Conversion cannot be done between type received and JABSTable");
			}

			if (value == null) {
				Component comp = super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, col);
				setToolTipText(null);
				return comp;
			}
						
			String stock;
			if(value.getClass()==ArrayList.class){
			// The base call prepares colors and focus; the text is replaced below.
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			Iterator it;
			StringBuffer tooltipText = new StringBuffer("<HTML>"+
						"<head>"+
						"<title></title>"+
						"<style type=\"text/css\">"+
						"<!--"+
						" td { font-size : 10pt;font-family :  "+ABSSettings.getABSFontName()+";"+"}"+
						"//-->" +
						"</style>"+
					"</head>"+
					"<body>   "+
						"<table border=\"0\" width=\"100%\">" + "<tr><td>" + "Name" +
						"</td></tr>");
										
			// Every element of the list must be a String, or the cast fails.
			it = ((ArrayList)value).iterator();
				while (it.hasNext()) {
					stock = (String) it.next();
					tooltipText.append("<tr>"+"\t<td>"+stock);
					tooltipText.append("</td></tr>");
				}
			tooltipText.append("</table></body></html>");
			setToolTipText(tooltipText.toString());
			// Set after the base call so it replaces the text produced from the list's toString.
			setText("<Multiple>");
			return comp;
			}
	
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			setToolTipText(null);
			return comp;
			
		}
		
	}
	
	/**
	 * Sets the modify button directly; a later refreshToolbarWO may change it again for forms
	 * started from 2.
	 */
	public void setModifyAllow(boolean modify){
		btnModify.setEnabled(modify);
	}
	
	/**
	 * Only stored and returned here; nothing else in this class reads it.
	 */
	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}


	/** Adds, changes and shows one line of the work order in JWorkOrderLine. */
	public class WorkOrderLinesDialog extends JDataEntryDialog {

		/**
		 * Links the dialog back to its owning table so the dialog can work with this panel.
		 */
		public WorkOrderLinesDialog(WorkOrderLinesTable table, int accessLevel, IABSTableModel tableModel) {
			super(accessLevel, tableModel, true);
			this.tablePanel = table;
			setTitleForm(res.getString("titleWorkOrderLine"));
		}

		/**
		 * Each line is edited in a JWorkOrderLine form.
		 */
		protected JABSPresentationObjectGeneric createPresentationObject() {
			return new JWorkOrderLine();
		}

		public obvatia.swing.button.JABSButton getBtnSave() {
			return btnSave;
		}

		/** Puts the dialog in the middle of the main window. */
		public void centerDialog() {
			setLocationRelativeTo(getOwner());
		}
	}
}
