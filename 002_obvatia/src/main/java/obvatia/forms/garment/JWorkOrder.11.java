package obvatia.forms.garment;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.forms.ABSSelectionDialog2;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.forms.scan.IssuedItemsTable;
import obvatia.forms.scan.ReplacedItemsTable;
import obvatia.models.garment.StockRoomComboModel;
import obvatia.models.garment.WorkOrderLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class JWorkOrder extends JABSPresentationObject 
{
    transient ABSResourceBundle res;
    
    protected JABSWorkOrderSearchField srfWorkOrder ;
    
    protected JABSOptionsComboBox cmbWorkOrderType;    
    
    protected JABSCustomerSearchField srfCustomer;
    
    protected StockRoomComboBox cmbStockRoom;
    
    protected JABSDateField dfExpectedFullfillmentDate;
    
    
    protected JABSCheckBox cbAllowPhasedDelivery;  
    
    private JABSCheckBox cbInvoicePastRequestedDelDate;
    private int settingSalesNoteReadyForInvoicin;
    private boolean fixedSettingSalesNoteReadyForInvoicin;
    
    
    DepartmentComboBox cmbDepartment;

	DistributionPointComboBox cmbDistributionPoint;
	protected JABSConsumptionPointSearchField srfConsumptionPoint;
    
    protected WorkOrderLinesTable linesTable;
    
    int startedFrom;
    boolean fromWorkOrderStatusControl ;
    
    int extConsumpPointSelection;
    
    boolean callfromSales = false;
    
    boolean canChangeRoute = false;
    
    private int decimals;
    
    WorkOrderSplitTable splitOrdersTable;
    
    int allowPartlyIssueIntPO;
    
    private boolean hasFIXEDWOREFERENCE;
    private JLabel lblWOReferenceNumber;
	private JABSComboBox cmbWOReferenceNumber;
    
    ReplacedItemsTable replacementForTable;	
	IssuedItemsTable replacedWithTable;
	
	
	private boolean hasMAG;
    
    private void refreshStockRoom()
    {
    	// Does nothing unless hasMAG is set, so the stock room combo keeps whatever it last held.
    	if (!hasMAG)
    		return;
    	
    	// The ordering stock room is forced when the loaded work order has origin 8 or 9, or when
    	// type 91 is selected, and only if the customer has an ordering stock room; otherwise the
    	// list is refreshed from the work order and a default is picked below.
    	if (((((WorkOrder)srfWorkOrder.getPersistentObject()) != null) && (srfCustomer.getSelectedCustomer()!=null)
                && (srfCustomer.getSelectedCustomer().getOrderingStockRoom()!=null)
        	&& ((((WorkOrder)srfWorkOrder.getPersistentObject()).getOrigin()==8) || 
        			(((WorkOrder)srfWorkOrder.getPersistentObject()).getOrigin()==9)))
        	|| (srfCustomer.getSelectedCustomer()!=null && srfCustomer.getSelectedCustomer().getOrderingStockRoom()!=null &&
        		(Integer)cmbWorkOrderType.getSelectedOption() == 91))
        	cmbStockRoom.refreshServicedByBU(ABSSettings.getCurrentBusinessUnit(),false,srfCustomer.getSelectedCustomer().getOrderingStockRoom().getID(),true);
    	else 
        	{
    			cmbStockRoom.refreshServicedByBUFromWO(ABSSettings.getCurrentBusinessUnit());
    			if(srfCustomer.getSelectedCustomer()!=null)
    			{
	    			// When opened from sales notes, the stock room chosen on the parent's active
	    			// tab wins, except the "<All>" entry; then the customer's ordering stock room,
	    			// then the highest priority stock room of the customer's default business
	    			// unit.
	    			if (callfromSales)
					{
    					JDataEntryDialog dataEntry =(JDataEntryDialog) getParentDataEntryForm();
    					int tabNumber = ((JMaintainSalesNotes)dataEntry.getTablePanel().getParentPresentationObject()).getSelectedTab();
						StockRoom stockroom;
						
						// Tab 0 reads cmbStockRoom, every other tab reads cmbStockRoom_All.
						if(tabNumber == 0)
							 stockroom =  (StockRoom)((JMaintainSalesNotes)dataEntry.getTablePanel().getParentPresentationObject()).cmbStockRoom.getSelectedItem();
						else
							 stockroom =  (StockRoom)((JMaintainSalesNotes)dataEntry.getTablePanel().getParentPresentationObject()).cmbStockRoom_All.getSelectedItem();
						
		    			if (stockroom != null && !stockroom.getCode().equals("<All>"))
		    				cmbStockRoom.setSelectedItemByID(stockroom.getID());
		    			else if (srfCustomer.getSelectedCustomer()!=null && srfCustomer.getSelectedCustomer().getOrderingStockRoom()!=null)
		    				cmbStockRoom.setSelectedItemByID(srfCustomer.getSelectedCustomer().getOrderingStockRoom().getID());
    					else if (srfCustomer.getSelectedCustomer()!=null)
    						try{
	    							// A failed lookup is only logged, leaving the current
	    							// selection unchanged.
	    							cmbStockRoom.setSelectedItem(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForBU(srfCustomer.getSelectedCustomer().getDefaultBU().getID()));
    						}catch (Exception e){ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving getStockRoomHighestPriorityForBU..."+e.getMessage());}
    					else
    						try{
	    							cmbStockRoom.setSelectedItem(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForBU(ABSSettings.getCurrentBusinessUnit().getID()));
							}catch (Exception e){ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving getStockRoomHighestPriorityForBU..."+e.getMessage());}
					}
					else
	    			if (srfCustomer.getSelectedCustomer().getOrderingStockRoom()!=null)
	    				cmbStockRoom.setSelectedItem(srfCustomer.getSelectedCustomer().getOrderingStockRoom());
	    			else
	    			{	
	    				StockRoom srHigh = cmbStockRoom.getStockRoomsHighestPriority();
	    				// Keeps the current selection when no highest priority stock room is
	    				// found, so the combo is never cleared here.
	    				cmbStockRoom.setSelectedItem(srHigh!=null?srHigh:cmbStockRoom.getSelectedItem());
	    			}
    			}

        	}
    }
    
    
    /********************************************************************
     * The route may only be changed when the work order's sales note
     * does not come from a truck load; false if this cannot be checked.
     ********************************************************************/
    public boolean canChangeRoute(long woID) 
	{
    	boolean result = true;
    	try 
    	{
    		// Any failure of the check counts as "cannot change", so the route is locked when the
    		// server cannot answer.
    		result = !ProxyAppServer.getInstance().getStockRoomMgr().isSalesNoteFromTruckLoad(woID);
		}catch(Exception e)	{result=false;}
		return result;
	}
    

    /**
     * Modal dialog that blocks in its constructor until closed; read the result with getStockRoom
     * afterwards.
     */
    public class StockRoomInputDialog extends ABSSelectionDialog2 
{
        
        private static final long serialVersionUID = 1L;
        
        private JLabel lblDlgStockRoom;
        private StockRoomComboBox cmbDlgStockRoom;
        
        private boolean cancelled = false;
        
        public StockRoomInputDialog(Frame frame, StockRoom stockroom) 
        {
            super(frame);
            
            try 
            {
                jbInit();
            } 
            catch (Exception e) {
                e.printStackTrace();
            }

            pack();
            setResizable(false);
            centerDialog();
            // With a given stock room the choice is fixed: it is added to the list if absent,
            // selected and locked, and Save is enabled at once.
            if (stockroom != null)
            {            	
            	cmbDlgStockRoom.refreshExtraObject(stockroom);
            	cmbDlgStockRoom.setSelectedItem(stockroom);
            	cmbDlgStockRoom.setEnabled(false);
                btnSave.setEnabled(true);
            }
            setModal(true);
            setVisible(true);
            
        }
        
        public void jbInit() throws Exception 
        {
            super.jbInit();
            
            btnSave.setEnabled(false);
            
            ABSGridBagPanel panel = new ABSGridBagPanel();
            setTitleDialog(res.getString("msgSelectStockroom"));
            
            lblDlgStockRoom = new JLabel();
            lblDlgStockRoom.setText(res.getString("lblDelivFromStockroom"));
            
            cmbDlgStockRoom = StockRoomComboBox.createComboBox();
            cmbDlgStockRoom.setNotNull(true);
            cmbDlgStockRoom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblDlgStockRoom.setLabelFor(cmbDlgStockRoom);
            
            // The dialog shares the outer form's stock room list, so it offers the same choices as
            // cmbStockRoom.
            ArrayList stockRooms = ((StockRoomComboModel)cmbStockRoom.getModel()).getDataArray();
            
            ((StockRoomComboModel)cmbDlgStockRoom.getModel()).setDataArray(stockRooms);
            
            cmbDlgStockRoom.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e) {
    				btnSave.setEnabled(cmbDlgStockRoom.getSelectedItem() != null);					
            }});
            
            // Starts with nothing selected so Save stays disabled until the user picks a stock
            // room.
            cmbDlgStockRoom.setSelectedItem(null);
            btnSave.setEnabled(cmbDlgStockRoom.getSelectedItem() != null);
            
            panel.addComponent(lblDlgStockRoom, 1, 1);
            panel.addComponent(cmbDlgStockRoom, 1, 2);
            
            getContentPane().add(panel, BorderLayout.CENTER);
        }
        
        protected boolean actionCancel() 
        {
            super.actionCancel();
            cancelled = true;
            
            return true;
        }
        
        /**
         * Returns null after Cancel, even if a stock room was selected.
         */
        public StockRoom getStockRoom() 
        {
            return cancelled ? null : (StockRoom)cmbDlgStockRoom.getSelectedItem();
        }
    }
    
    private double getTotalNetAmount()
    {
        double totalNetAmount = 0d;
    
        // column 36 holds the net amount of the line
        for (int i = 0; i < linesTable.getTableModel().getRowCount(); i ++)
                if (linesTable.getTableModel().getValueAt(i, 36) != null)
                    totalNetAmount += ((Double)linesTable.getTableModel().getValueAt(i, 36)).doubleValue();
    
        // Rounded only when decimals is positive; for example 10.005 with 2 decimals rounds to two
        // places, while 0 decimals leaves the raw sum.
        if (decimals > 0)
            totalNetAmount = ABSUtil.round(totalNetAmount, decimals);
    
        return totalNetAmount;
    }
    
    /**
     * Only status 20 or 25, not invoiced and not exported orders qualify, and at least one line
     * must still be open, e.g. ordered 10, cancelled 2, filled 5 leaves 3 open.
     */
    private boolean woCanBeSplitted(WorkOrder wo)
    {
            if ((!wo.getStatus().getCode().equals("20") && !wo.getStatus().getCode().equals("25")) ||
                            wo.getInvoiceHeader() != null ||wo.isExported())
            {
                    return false;
            }
            
            ArrayList wolL = wo.getAllWorkOrderLines();
            Iterator it = wolL.iterator();
            while (it.hasNext())
            { 
                WorkOrderLine wol = (WorkOrderLine)it.next(); 
                if (wol.getQuantityOrdered() > (wol.getQuantityCancelled() + wol.getQuantityFilled()))
                    return true;
            }
    
            return false;
    }
    
    /**
     * Returns false if another workstation holds the order and warns the user; status 40, no
     * holder, or this workstation all allow the update. A lookup error also allows it.
     */
    protected boolean checkIssueAtWorkstation(WorkOrder workOrder)
    {
            boolean updateOK = true;
            
            try
            {
                    if (workOrder == null)
                            return false;
                    
                    long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("workorder","workordernumber","inprocessatworkstation_id",workOrder.getWorkOrderNumber());
                    
                    if (inProcessatworkstationID <= 0)   //nothing to check...
                        return updateOK;
                    
                    if (workOrder.getStatus().getCode().equals("40"))
                            return updateOK;
                    
                    // Loads the holding workstation so the warning can show its code and
                    // description.
                    workOrder.setInProcessAtWorkStation((Workstation)ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(inProcessatworkstationID,Workstation.class));
                    
                    if (inProcessatworkstationID == ABSSettings.getWorkstationSettings().getID())
                            return updateOK;
            
                    //Display message
                    JOptionPane.showMessageDialog(this,res.getString("msgWorkOrderBeingProcessed1")+" "+workOrder.getWorkOrderNumber()+" "
                                                                                    +res.getString("msgWorkOrderBeingProcessed2")+" "+workOrder.getInProcessAtWorkStation().getCode()+" "+workOrder.getInProcessAtWorkStation().getDescription()+"\n"
                                                                                    +res.getString("msgWorkOrderBeingProcessed3"),
                                                                                    res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);
            
                    return false;
            }
            catch(Exception e){}
            return updateOK;
    }
    
    /**
     * Returns false when the order is unsaved or held by another workstation. Otherwise it claims
     * the order for this workstation, or clears the holder when release is true. Server errors are
     * only logged and still return true.
     */
    public static boolean updateIssueAtWorkstation(WorkOrder workOrder, boolean release)
    {
            boolean updateOK = true;
            
            try
            {
                    if ((workOrder == null) || (workOrder.getWorkOrderNumber() <= 0))
                            return false;
                    
                    long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("workorder","workordernumber","inprocessatworkstation_id",workOrder.getWorkOrderNumber());
                    
                    if (inProcessatworkstationID > 0)
                    {        
                        
                            workOrder.setInProcessAtWorkStation((Workstation)ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(inProcessatworkstationID,Workstation.class));
                            if (inProcessatworkstationID != ABSSettings.getWorkstationSettings().getID())
                                    return false;
                    }
                    
                    if (release)
                            workOrder.setInProcessAtWorkStation(null);

                    ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(workOrder, release, false);
            }
            catch(Exception e) 
            {
            	ExceptionHandler.handleWithLogOnly(e, "Fail to update Workorder.InProcessAtWorkstation");
            }
            
            return updateOK;
    }
    
    /**
     * True only when a workstation other than this one holds the order; errors and unsaved orders
     * count as not held.
     */
    public static boolean isWorkOrderProcessByOtherWorkStation(WorkOrder workOrder)
    {
    	
            try
            {
                    if (workOrder == null)
                            return false;
                    
                    long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("workorder","workordernumber","inprocessatworkstation_id",workOrder.getWorkOrderNumber());
                    
                    if (inProcessatworkstationID <= 0)   //nothing to check...
                        return false;
                    workOrder.setInProcessAtWorkStation((Workstation)ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(inProcessatworkstationID,Workstation.class));
                    
                    if (inProcessatworkstationID == ABSSettings.getWorkstationSettings().getID())
                    	return false;
            
                    return true;
            }
            catch(Exception e) 
            {
            	ExceptionHandler.handleWithLogOnly(e, "Fail to to get Workorder.InProcessAtWorkstation");
            }
            return false;
    }
    

    
 public void enablePhasedDelivery()
 {	
 	// Phased delivery is off and locked for type 1 or 4 when the customer's matching phased
 	// delivery setting is 2, and for types 5 and 6.
 	if (((Integer)cmbWorkOrderType.getSelectedOption() == 1 &&
 		 (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getPhasedDeliveryWO() == 2)) ||
 		((Integer)cmbWorkOrderType.getSelectedOption() == 4 &&
 		 (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() == 2)) ||
 		((Integer)cmbWorkOrderType.getSelectedOption() == 5) ||
 		((Integer)cmbWorkOrderType.getSelectedOption() == 6)
 	   )
 	{
 		cbAllowPhasedDelivery.setSelected(false);
 		cbAllowPhasedDelivery.setEnabled(false);
 	}
 	else if ((Integer)cmbWorkOrderType.getSelectedOption() == 7 ||
 			 (Integer)cmbWorkOrderType.getSelectedOption() == 91	
 	   )
 	{
 		cbAllowPhasedDelivery.setSelected(allowPartlyIssueIntPO == 1);
 		cbAllowPhasedDelivery.setEnabled(false);
 	}
 	else if ((Integer)cmbWorkOrderType.getSelectedOption() == 121)
 	{
 		cbAllowPhasedDelivery.setSelected(true);
 		cbAllowPhasedDelivery.setEnabled(false);
 	}
 	else
 	{
 		cbAllowPhasedDelivery.setSelected(false);
 		// In other cases it is editable except in mode 3. New type 4 orders start checked when the
 		// customer's sales note setting is 1.
 		cbAllowPhasedDelivery.setEnabled(getMode() != 3);	
 		if ((getMode() == 1) && 
 				 (Integer)cmbWorkOrderType.getSelectedOption() == 4 &&
 				 (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes()==1)) 	
 			cbAllowPhasedDelivery.setSelected(true);
 	}
 }
 
 
 public void setStartedFrom(int startedFrom)
 {
 	this.startedFrom = startedFrom;
 	// Only startedFrom 1 marks the form as opened from work order status control.
 	fromWorkOrderStatusControl = startedFrom == 1;
 }
 
 private void checkWOReferenceNumberVisible(final int origin)
 {
 	// The reference number combo and its label are shown only with the fixed reference setting and
 	// an origin below 8.
 	cmbWOReferenceNumber.setVisible(hasFIXEDWOREFERENCE && origin < 8);
 	lblWOReferenceNumber.setVisible(cmbWOReferenceNumber.isVisible());
 	
 }
 
 private void checkWOReferenceNumberEnabled(final WorkOrder wo)
 {
	 
	 // Editable only in mode 1, with a customer, and for origins 2, 6 or 7.
	 cmbWOReferenceNumber.setEnabled(getMode() == 1 && 
			 						 wo.getCustomer()!=null && 
			 						 (wo.getOrigin() == 2 || wo.getOrigin() == 6 || wo.getOrigin() == 7));
 }
 
 private void checkInvoicePastRequestedDelDateVisible(final int origin, final boolean isDriverSales, final boolean isMountingOrderSales)
 {
    	// Hidden whenever the sales note invoicing setting is fixed; otherwise shown for origin 7,
    	// and for origin 6 unless it is a driver or mounting order sale.
    	cbInvoicePastRequestedDelDate.setVisible(!fixedSettingSalesNoteReadyForInvoicin && ((origin==6 && !isDriverSales && !isMountingOrderSales) || origin==7));
 }
 
 private void checkInvoicePastRequestedDelDateSelected(final int origin, final boolean isDirectInvoice)
 {
    	cbInvoicePastRequestedDelDate.setEnabled(getMode()!=3 && cbInvoicePastRequestedDelDate.isVisible() && !isDirectInvoice);
    	// A fixed setting decides the state: 1 selects it for origin 6 or 7 unless it is a direct
    	// invoice; any other value clears it.
    	if (fixedSettingSalesNoteReadyForInvoicin)
    	{
    		if (settingSalesNoteReadyForInvoicin==1)
    		{
    			if ((origin==6 || origin==7) && !isDirectInvoice)
    				cbInvoicePastRequestedDelDate.setSelected(true);
    			else
    				cbInvoicePastRequestedDelDate.setSelected(false);
    		}
    		else
    			cbInvoicePastRequestedDelDate.setSelected(false);
    	}
    	else
    		if (getMode()!=3 && !cbInvoicePastRequestedDelDate.isEnabled())
    			cbInvoicePastRequestedDelDate.setSelected(false);
    	
    	// In mode 1 an enabled box takes the default from the setting, where any nonzero value
    	// means selected. This overrides the choices above.
    	if (getMode() == 1 && cbInvoicePastRequestedDelDate.isEnabled())
    		cbInvoicePastRequestedDelDate.setSelected(settingSalesNoteReadyForInvoicin != 0);
 }
 
 
    /**
     * Maps the selected work order type to an origin. Types 2 and 3 give 2, 4 and 8 give 6, 7 and
     * 91 give 9, and unlisted types give 5.
     */
    private int fromWOTypeToWOOrigin(final int WOType)
    {
    	switch(WOType)
    	{
    	case 1: return 1; 
    	case 2:
    	case 3: return 2;
    	case 4:
    	case 8: 	return 6;
    	case 5:	return 7;
    	case 6: return 8;
    	case 7:
    	case 91: return 9;
    	default: return 5;
    	}
    }
    
    /**
     * Matches on product, size definition and reason code together. Every line must have all three
     * set, or the compare throws.
     */
    public static boolean isModelContainsSameProduct(ArrayList data, WorkOrderLine wol)
    {
            if ((data == null) || (data.size() == 0))
                    return false;
                    
            Iterator it = data.iterator();
            
            while (it.hasNext())
            {
            	WorkOrderLine wol2 = (WorkOrderLine)it.next();
                if ((wol2.getProduct().getID() == wol.getProduct().getID()) && 
                    (wol2.getSizeDefinition().getID() == wol.getSizeDefinition().getID()) && 
                    (wol2.getReasonCode().getID() == wol.getReasonCode().getID()))
                    return true;
            }
            
            return false;
    }
    
    
    /**
     * Releases each child table and the customer field before the parent, skipping ones never
     * created.
     */
    public void actionDestroy()
    {
    	if (linesTable != null)
    		linesTable.actionDestroy();
    	if (splitOrdersTable != null)
    		splitOrdersTable.actionDestroy();
    	if (replacementForTable != null)
    		replacementForTable.actionDestroy();
    	if (replacedWithTable != null)
    		replacedWithTable.actionDestroy();
    	if (srfCustomer != null)
    		srfCustomer.actionDestroy();
    	
    	super.actionDestroy();
    }

    /**
     * Returns -1 unless both a distribution point and a department are selected. The point comes
     * from the search field when extConsumpPointSelection is 1, otherwise from the combo.
     */
    public long getDepartmentID()
    {
		DistributionPoint distrPoint = null;
		
		if(extConsumpPointSelection == 1)
			distrPoint = (DistributionPoint)srfConsumptionPoint.getPersistentObject();
		else
			distrPoint = (DistributionPoint)cmbDistributionPoint.getSelectedItem();
				
		if (distrPoint != null && cmbDepartment.getSelectedItem() != null)
			return ((Department)cmbDepartment.getSelectedItem()).getID();
		else
			return -1;
	}
    
    public boolean shouldComputeEDD()
    {
    	WorkOrder wo = (WorkOrder)currentObject;
    	// Orders in work order status 05 never get a computed expected delivery date; types 2, 7
    	// and 91 are excluded too.
    	if(wo != null && wo.getStatus() != null && "WO".equals(wo.getStatus().getStatusType()) && "05".equals(wo.getStatus().getCode()))
    		return false;
    	int currentWOType = (Integer)cmbWorkOrderType.getSelectedOption();
    	return currentWOType != 2 && currentWOType != 91 && currentWOType != 7;
    }
    
    public void computeEDDForSales(final long stockroomID, final long customerID, final long businessUnitID, final long wearerID)
	{
		// When the calculation fails or returns nothing, the header date and line dates stay as
		// they were. On success both get the same default date.
		DTOWorkOrderDelivery dto = null;
	    
		try
		{
			dto = ProxyAppServer.getInstance().getStockRoomMgr().calculateExpectedDeliveryDateForExtendedCustomerService(stockroomID, 
				customerID, wearerID, businessUnitID, ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())), 
				false, -1, 0, getDepartmentID(), 1);
		}
		catch (Exception e){ExceptionHandler.addToLog("Err on calculateDefaultDeliveryDate: "+e.getMessage());}
		
		if(dto != null)
		{
			dfExpectedFullfillmentDate.setDate(dto.getDefaultDeliveryDate());
			((WorkOrderLinesTableModel)linesTable.getTableModel()).setExpectedDeliveryDate(dto.getDefaultDeliveryDate());
		}
	}

}
