package obvatia.forms.scan;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.garment.JABSWorkOrderSearchField;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.StockReservationPerGradeNUForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class JIssueWorkOrder extends JIssueGarments{

    	private transient ABSResourceBundle res;
    	protected JLabel lblWorkOrder;
	protected JABSWorkOrderSearchField srfWorkOrder;
    	protected JLabel lblCustomerReference ;
    	protected JABSRedisplayField txtCustomerReference;
    	protected JLabel lblDepartment ;
    	protected JABSRedisplayField txtDepartment;
    	protected JLabel lblDistributionPoint ;
    	protected JABSRedisplayField txtConsumptionPoint;
    	protected JLabel lblStatus;
    	protected JABSRedisplayField txtStatus;
    	protected JLabel lblRequireDelivery;
    	protected JABSRedisplayDate txtRequireDelivery;	
    	protected JABSCheckBox cbPhaseDelivery;
    
     
	protected boolean isWorderActive = true;    
	protected obvatia.bl.garment.QualityGrade newQualityGrade;    
	protected boolean calledFromReceiveItemsFromPO = false;
	   
	StockReservationPerGradeNUForm nuForm = null;
    
    	protected WorkOrder crtWorkOrder;
    	boolean moduleWearerGarmentBudget ;
    
    	private boolean issuePool = false;
	int allowCOGSales;
	int quantDirect = 0;
    	boolean isConfirmEmblems; 
    	int ssConfirmEmblemOption=0;

    	boolean scanCancelledBecauseOfGrade = false;
    	private long uniqueItemToBeReplacedId =-1; 
    	private UniqueItem scannedUniqueItem = null; 

    	boolean allowIssueMoreThanRequestSetting; 
    	Boolean existsUi = null; 
    	private boolean restoreColor = false;
    
    	private long purchaseOrderLineID = -1;
    	private boolean isAssignedToPurchaseOrder = false;
    	private int updateGradeUponIssue;
    	private boolean isDefaultUpdateGradeUponIssue;
    	int optionSelected = 0;
    	private int prevStartRentVal = 0;
    	private int receiveByOption = -1;

    public JIssueWorkOrder() {
		this(false, null);
	}
	
	public JIssueWorkOrder(boolean direct){
		this(direct, null);
	}

	public JIssueWorkOrder(boolean direct, DataEntryFormIC parent){
		super(false, parent);
		setCurrentObject(new WorkOrder());
		// used to determine if module WEARERGARMENTSBUDGET is installed
		moduleWearerGarmentBudget = false;
		try{
			// Any failure while asking for the module counts as the module not being installed.
			moduleWearerGarmentBudget = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");	
		}catch(Exception e){
			moduleWearerGarmentBudget = false; 	
		}	
		try{
			allowCOGSales = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCOGSALES");
		}catch(Exception e){
			allowCOGSales = 0;
			ExceptionHandler.handle(e);
		}
		isConfirmEmblems = false; 
		try{
			isConfirmEmblems = ProxyAppServer.getInstance().getBooleanSettingValue("CONFIRMEMBLEMS");
		}catch(Exception e){
			ExceptionHandler.handle(e);
		}
		try{
			ssConfirmEmblemOption = ProxyAppServer.getInstance().getIntegerSettingValue("CONFIRMEMBLEMOPTION");
		}catch(Exception e){
			ssConfirmEmblemOption = 0;
			ExceptionHandler.handle(e);
		}
		allowIssueMoreThanRequestSetting = false;
		try{
			allowIssueMoreThanRequestSetting = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWISSUEMORETHANREQUEST");
		}catch(Exception e){
			ExceptionHandler.handle(e);
		}					
		// These defaults hold only if the lookup below throws. If the first call succeeds and the
		// second throws, the fetched value is kept and the default flag stays false.
		updateGradeUponIssue = 1;
		isDefaultUpdateGradeUponIssue = false;
		try{
			updateGradeUponIssue = ProxyAppServer.getInstance().getIntegerSettingValue("UPDATEGRADEUPONISSUE");
			isDefaultUpdateGradeUponIssue = ProxyAppServer.getInstance().isSettingUsedAsDefault("UPDATEGRADEUPONISSUE");
		}catch(Exception e){
			ExceptionHandler.handle(e);
		}									
		try{
			allowChipNowLater = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCHIPNOWLATER");
			// The chip-now-later option counts as fixed only when the setting is set explicitly
			// and not taken from its default.
			fixedAllowChipNowLater = !ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWCHIPNOWLATER");
		}catch(Exception e){
			allowChipNowLater = 0;
			ExceptionHandler.handle(e);
		}
		// Unique-item issuing is switched on only after all settings above are read.
		super.setUniqueIssueForm(true); 
	}
    
	public void setCalledFromReceiveItemsFromPO(boolean calledFromReceiveItemsFromPO){
		this.calledFromReceiveItemsFromPO = calledFromReceiveItemsFromPO; 
		try{
			// The priority-1 quality grade is fetched once here and reapplied by clearAll after
			// each reset. If the lookup fails, the grade stays null.
			newQualityGrade = ProxyAppServer.getInstance().getGarmentMgr().getQualityGradeForPriority(1);
		}catch(Exception e){
			ExceptionHandler.handle(e);
		}
	}

	public void actionDestroy(){
		super.actionDestroy();
		if(changeIDCodeform != null){
			changeIDCodeform.dispose();
		}
		// The reservation form is created lazily and may still be null here.
		if(nuForm != null){
			nuForm.dispose();
		}
	}	
    	 
    	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		// These run after super.setEnabled and override it: the work order search and delivery
		// date are always enabled, and customer, wearer and reason code are always disabled,
		// whatever the argument.
		srfWorkOrder.setEnabled(true);
		srfCustomer.setEnabled(false);
		srfWearerEmployment.setEnabled(false);
		cmbReasonCode.setEnabled(false);
		dfDeliveryDate.setEnabled(true);
    	}
    
    	protected void enableItemDetails(boolean enabled){
		// An inactive work order forces every item detail control disabled, whatever the caller
		// asked for.
		if(!isWorderActive){
			enabled = false;
		}
		super.enableItemDetails(enabled);
		enableIDCodePanel(crtWorkOrderLine);
		// The start rent choice is editable only when determineStartRent is 0 or 2, or the current
		// work order's start rent source is 0.
		cmbStartRent.setEnabled(enabled && (determineStartRent == 0 ||  (crtWorkOrder != null && crtWorkOrder.getStartRentFrom() == 0) || determineStartRent == 2) );
		// The start-date field also opens when the work order has no start rent date. With setting
		// 2 it opens only when the start rent option is 4 or 5.
		dfStartDateRent.setEnabled(enabled && (determineStartRent == 0 ||  (crtWorkOrder != null && crtWorkOrder.getStartRentFrom() == 0) || crtWorkOrder.getStartRentDate() == null|| (determineStartRent == 2 && (cmbStartRent.getSelectedOption() == 4 ||  cmbStartRent.getSelectedOption() == 5))));
       		cmbReasonCode.setEnabled(false);
       		// When the form is opened from receiving purchase order items, the grade stays locked
       		// on the priority-1 grade chosen in setCalledFromReceiveItemsFromPO.
       		cmbQualityGrade.setEnabled(enabled && !calledFromReceiveItemsFromPO);
       		// Only the first stock-source radio option stays visible. The property listener is
       		// detached so toggling the hidden options triggers no reaction.
       		btnGroupFromStock.getRBButton(1).setVisible(false);
       		btnGroupFromStock.getRBButton(2).setVisible(false);
       		btnGroupFromStock.removePropertyChangeListener(myPropertyChangeListener);
	} 


	protected void createHeaderPanel(){
		super.createHeaderPanel();
		panelRedisplayWearer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		res = ABSResourceBundle.getBundle("IssueWorkOrder_Res");
		lblWorkOrder = new JLabel();
		lblWorkOrder.setText(res.getString("lblWorkOrder_Text"));            		    
		srfWorkOrder = new JABSWorkOrderSearchField();
		// The work order search covers orders of the business unit or of stockrooms it manages,
		// not only the current business unit. Stock delivery and internal purchase order work
		// orders are excluded.
		srfWorkOrder.setFilterForBUorStockroomManagedByBU(true);
		srfWorkOrder.setFilterForBusinessUnit(false);
		srfWorkOrder.getAccessibleContext().setAccessibleName(res.getString("lblWorkOrder_Text"));
		srfWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		srfWorkOrder.setFilterForNotStockDeliveryAndInternalPO(true);
		lblWorkOrder.setLabelFor(srfWorkOrder);

		// Status
		lblStatus = new JLabel();
		lblStatus.setText(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblStatus.setLabelFor(txtStatus);
		
		// Customer reference
		lblCustomerReference = new JLabel();
		lblCustomerReference.setText(res.getString("lblCustomerReference_Text"));		
		txtCustomerReference = new JABSRedisplayField();
		txtCustomerReference.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblCustomerReference.setLabelFor(txtCustomerReference);

		// Require Delivery
		lblRequireDelivery = new JLabel();
		lblRequireDelivery.setText(res.getString("lblRequireDelivery_Text"));
		txtRequireDelivery = new JABSRedisplayDate(4);
        	txtRequireDelivery.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblRequireDelivery.setLabelFor(txtRequireDelivery);

		// Department
		lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment"));		
		txtDepartment = new JABSRedisplayField();
		txtDepartment.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblDepartment.setLabelFor(txtDepartment);
	
		// Consumption points / Distribution points
		lblDistributionPoint = new JLabel();
		lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text"));	
		txtConsumptionPoint = new JABSRedisplayField();
		txtConsumptionPoint.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblDistributionPoint.setLabelFor(txtConsumptionPoint);

		cbPhaseDelivery = new JABSCheckBox(){
			// Every enable request turns into disable, so the phase delivery box is display only.
			public void setEnabled(boolean enable){
				super.setEnabled(false);
			}
		};
		cbPhaseDelivery.setText(res.getString("cbPhaseDelivery_Text"));
	}


	protected int layoutHeaderPanel(ABSGridBagPanel gridBagPanel){
		int lineNo = 1;
		gridBagPanel.addComponent (lblWorkOrder, lineNo, 1);
		gridBagPanel.addComponent (srfWorkOrder, lineNo, 2);
		gridBagPanel.addComponent (lblStatus, lineNo, 3);
		gridBagPanel.addFilledComponent (txtStatus, lineNo, 4, 2, 1, GridBagConstraints.HORIZONTAL);       		
		gridBagPanel.addComponent (lblCustomerReference, lineNo, 6);
		gridBagPanel.addFilledComponent (txtCustomerReference, lineNo, 7, 2, 1, GridBagConstraints.HORIZONTAL);       		
		gridBagPanel.addComponent (lblDeliveryDate, lineNo, 9);
		gridBagPanel.addFilledComponent (dfDeliveryDate, lineNo, 10, 3, 1, GridBagConstraints.HORIZONTAL);       		
		gridBagPanel.addComponent (lblCustomer, ++lineNo, 1);
		gridBagPanel.addFilledComponent (srfCustomer, lineNo, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent (lblRequireDelivery, lineNo, 6);
		gridBagPanel.addFilledComponent (txtRequireDelivery, lineNo, 7, 2, 1, GridBagConstraints.HORIZONTAL);       		
		// Route and stop share column 10, one anchored west and the other east.
		if(scanByRoute){
			gridBagPanel.addComponent(lblRouteStop, lineNo, 9);
			gridBagPanel.addAnchoredComponent(txtRoute, lineNo, 10, GridBagConstraints.WEST);
			gridBagPanel.addAnchoredComponent(txtStop, lineNo, 10, 3, 1, GridBagConstraints.EAST);	
		}		
		gridBagPanel.addComponent (lblWearer, ++lineNo, 1);
		gridBagPanel.addFilledComponent (srfWearerEmployment, lineNo, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent (lblDepartment, lineNo, 1);
		gridBagPanel.addFilledComponent (txtDepartment, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		
        	scrollPane = new JScrollPane(txtRemark, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        	scrollPane.setPreferredSize(new Dimension(250, 38));

		// With the fixed reference module, the reference takes columns 6 onward on the wearer row
		// and the remark moves down a row. Otherwise the remark shares the wearer row and the row
		// counter advances afterwards. Either way the distribution point lands on the row after
		// the remark label.
		if(moduleFixedWoReference){
			gridBagPanel.addComponent(lblWorkOrderReferenceNumber, lineNo, 6);
			gridBagPanel.addFilledComponent (txtWorkOrderReferenceNumber, lineNo, 7, 3, 1, GridBagConstraints.HORIZONTAL);
			gridBagPanel.addComponent(lblRemark, ++lineNo, 6);
			// The negative top inset pulls the two-row remark box up to line up with its label.
			gridBagPanel.addComponent(scrollPane, lineNo, 7, 5, 2, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.0, 0.0, new java.awt.Insets(-6, 0, 0, 0));

			if(allowEditRemark){
				gridBagPanel.addAnchoredComponent(btnThreeDotsRemark, lineNo, 12, 13);
			} // if(allowEditRemark)

		}else{			
			gridBagPanel.addComponent(lblRemark, lineNo, 6);
			gridBagPanel.addComponent(scrollPane, lineNo, 7, 5, 2, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.0, 0.0, new java.awt.Insets(-6, 0, 0, 0));

			if(allowEditRemark){
				gridBagPanel.addAnchoredComponent(btnThreeDotsRemark, lineNo, 12, 13);
			} // if(allowEditRemark)
			++lineNo;
		} // moduleFixedWoReference

		gridBagPanel.addComponent (lblDistributionPoint, lineNo, 1);
		gridBagPanel.addFilledComponent (txtConsumptionPoint, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);


		makeVisibleFieldsForWOType(false);

		gridBagPanel.addComponent(panelRedisplayWearer.getLabel(), lineNo, 1);
		gridBagPanel.addComponent(panelRedisplayWearer.getTextPanel(), lineNo, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.0, 0.0, new java.awt.Insets(2, 0, 2, 0) );
		if(moduleFixedWoReference){				
			// With the fixed reference module, the phase delivery box gets its own row. Otherwise
			// it sits beside the wearer panel.
			gridBagPanel.addFilledComponent (cbPhaseDelivery, ++lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		}else{
			gridBagPanel.addComponent (cbPhaseDelivery, lineNo, 4, 3, 1);
		}

		// The value returned is the last row index filled.
		return lineNo++;
	}
	
	protected void createDetailsPanel(){
		super.createDetailsPanel();
		// The base reason code combo is replaced by a fresh one. It is always disabled on this
		// form.
		cmbReasonCode = ReasonCodeComboBox.createComboBox();
		
		cmbStartRent.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
	}
		
	/**
	* Overridden method for creating a WorkOrderLinesToIssueTable
	*/
	protected void createTablePanel(){
		// The view shows model columns 0, 1, 3, 4, 6, 23, 8, 9, 20 and 12 in that order. Model
		// columns left out here stay hidden. Each second argument is the starting width in pixels.
		tablePanel = new WorkOrderLinesToIssueTable(this){
		    protected TableColumnModel initTableColumnModel(){
			TableColumnModel tcm = new DefaultTableColumnModel();
			tcm.addColumn(new TableColumn(0, 60));
			tcm.addColumn(new TableColumn(1, 60));
			tcm.addColumn(new TableColumn(3, 120));
			tcm.addColumn(new TableColumn(4, 60));				
			tcm.addColumn(new TableColumn(6,60));
			tcm.addColumn(new TableColumn(23, 70));
			tcm.addColumn(new TableColumn(8, 70));
			tcm.addColumn(new TableColumn(9, 70));
			tcm.addColumn(new TableColumn(20, 70));
			tcm.addColumn(new TableColumn(12, 70));				
			return tcm;
		  }};
		tablePanel.setPreferredSize(new Dimension(400, 160));
	}

	protected void clearAll(){
		super.clearAll();
		// Customer-bound state (delivery calendar cache, route, stop, wearer) is reset only when
		// no customer is selected. This keeps it across work orders scanned for the same customer.
		if(srfCustomer.getSelectedCustomer() == null){
			dfDeliveryDate.setDate(null);
			dfDeliveryDate.resetCustomerDepartmentAndDistributionPoint(); 
	       	 	dfDeliveryDate.initializeDeliveryCalendarCache();
	        	 	prevDeliveryDate = null;
			if(scanByRoute){
				txtRoute.setText(null);
				txtRoute.setPersistenObjectID(-1);
				txtStop.setText(null);
			}
			srfWearerEmployment.setPersistentObject(null);
		}
		txtStatus.setText("");
		txtCustomerReference.setText("");
		dfDeliveryDate.setDate(null);
		 prevDeliveryDate = null;
		txtRequireDelivery.setDate(null);
		panelRedisplayWearer.setWearerEmployment(null);
		txtRemark.setText(null);
       	 	if(allowEditRemark){
			btnThreeDotsRemark.setEnabled(false);
        	}
		tablePanel.getTableModel().removeAllRows();
		// clearAll resets the grade combo, so the receive-from-PO grade has to be selected again.
		if(calledFromReceiveItemsFromPO){
			cmbQualityGrade.setSelectedItem(newQualityGrade);
		}
	}
	
    
}
