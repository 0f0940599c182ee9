/*
 * Swing form that issues garments against one selected work order. Loading an order through the
 * search field runs mapObjectToScreen, which fills the header and the lines table; selecting a
 * line runs mapObjectToItemDetails, which fills the item details. A scan passes through
 * doValidateIDCode, which either validates against the pool or hands over to the inherited direct
 * or from-stock checks, and foundLine picks the work order line that best matches the scanned
 * item. doProcessAssign then chooses processAssignNonPool when the order has a wearer employment
 * and processAssignPool when it has none; each collects reservations and dialog choices, calls the
 * scan manager to issue and print labels, and ends in processIssueFinished, which moves to the
 * next line with quantity left. Settings read once in the constructor, together with fields such
 * as crtWorkOrder, crtWorkOrderLine, ui, existsUi and quantDirect, are the state these steps
 * share, so they must run in that order.
 */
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
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.util.ABSUtil;
import java.sql.Date;
import javax.swing.JOptionPane;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.swing.JABSTablePanel;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JPanel;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import java.awt.Cursor;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.DTONumber2;
import obvatia.forms.MainFrame;
import obvatia.proxy.ScanMgrHelper;
import obvatia.util.SelectionCriteria;
import javax.swing.SwingUtilities;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSIconProvider;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JDialog;
import javax.swing.SwingConstants;

public class JIssueWorkOrder extends JIssueGarments{

    	/**
    	 * Resource bundle loaded in createHeaderPanel and used by almost every method for labels
    	 * and messages, so createHeaderPanel has to run before any of them.
    	 */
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
    
     
	/**
	 * Cleared when the order status code is 30 or 40, when the customer has no garment delivery
	 * days, or after an issue finishes the order; while false, enableItemDetails forces the
	 * details off and most warnings are not shown.
	 */
	protected boolean isWorderActive = true;    
	/**
	 * Grade with priority 1, loaded in setCalledFromReceiveItemsFromPO and put into the grade
	 * combo whenever the form receives from a purchase order.
	 */
	protected obvatia.bl.garment.QualityGrade newQualityGrade;    
	/**
	 * True while the form receives purchase order items instead of issuing normally; it skips the
	 * stock reservation and picking checks, keeps the grade combo locked and changes how the form
	 * exits.
	 */
	protected boolean calledFromReceiveItemsFromPO = false;
	   
	/**
	 * Stock reservation dialog for non-unique stock; it is disposed and rebuilt on each assign and
	 * disposed again in actionDestroy.
	 */
	StockReservationPerGradeNUForm nuForm = null;
    
    	/**
    	 * Order shown on screen, set by mapObjectToScreen and mapObjectToScreenDetailsForPool;
    	 * most issue methods read it without a null check, so an order must be loaded first.
    	 */
    	protected WorkOrder crtWorkOrder;
    	/**
    	 * Whether the WEARERGARMENTSBUDGET module is installed for the current plant; when it is,
    	 * doValidateQuantity checks the customer's wearer budget before an issue above the
    	 * remaining quantity.
    	 */
    	boolean moduleWearerGarmentBudget ;
    
    	/**
    	 * Set by doProcessAssign before either assign path runs; validateObject skips its product
    	 * list and wearer inventory check when it is true.
    	 */
    	private boolean issuePool = false;
	/**
	 * ALLOWCOGSALES setting: 0 refuses to sell an item the customer already owns, 1 asks the user
	 * first, and any other value lets the issue go on.
	 */
	int allowCOGSales;
	/**
	 * Number of items still to be issued directly rather than from stock; the reservation dialog
	 * or the scan checks set it, and the non-pool from-stock loop counts it down by one per call.
	 */
	int quantDirect = 0;
    	/**
    	 * CONFIRMEMBLEMS setting, false when it cannot be read.
    	 */
    	boolean isConfirmEmblems; 
    	/**
    	 * CONFIRMEMBLEMOPTION setting: below 2 the emblem stock is checked before a non-pool
    	 * issue, and above 0 the emblem attach dialog is shown.
    	 */
    	int ssConfirmEmblemOption=0;

    	/**
    	 * Set by selectMatchingWorkOrderLinePool when the user refused the grade difference, so
    	 * validateIDCodePool does not show its generic "not accepted" error on top of that.
    	 */
    	boolean scanCancelledBecauseOfGrade = false;
    	/**
    	 * Unique item that this issue replaces, -1 for none; it is passed unchanged to every scan
    	 * manager issue call in the non-pool path.
    	 */
    	private long uniqueItemToBeReplacedId =-1; 
    	/**
    	 * Item loaded by validateIDCodePool for the scanned code, with its status loaded in full;
    	 * processAssignPool reads its ID and status.
    	 */
    	private UniqueItem scannedUniqueItem = null; 

    	/**
    	 * ALLOWISSUEMORETHANREQUEST setting; when true, issuing beyond the line's remaining
    	 * quantity becomes a confirmation instead of an error.
    	 */
    	boolean allowIssueMoreThanRequestSetting; 
    	/**
    	 * Three states: null until isDirectIssue has looked up the typed code, then true or false
    	 * for whether a unique item with that code exists.
    	 */
    	Boolean existsUi = null; 
    	/**
    	 * Set when a scan validation fails; actionsAfterScanPerformedForIssueGarments then resets
    	 * the assign panel background and clears it again.
    	 */
    	private boolean restoreColor = false;
    
    	/**
    	 * Purchase order line being received, -1 when none; it is sent to the table and to the
    	 * issue calls.
    	 */
    	private long purchaseOrderLineID = -1;
    	private boolean isAssignedToPurchaseOrder = false;
    	/**
    	 * UPDATEGRADEUPONISSUE setting, default 1. Value 3 (when not the default) blocks any grade
    	 * difference, value 4 blocks items of a worse grade, and the value is also the option
    	 * preselected in IssueGradeWOOptionPane.
    	 */
    	private int updateGradeUponIssue;
    	/**
    	 * True when UPDATEGRADEUPONISSUE falls back to its default; only then is the user asked
    	 * how to handle a grade difference.
    	 */
    	private boolean isDefaultUpdateGradeUponIssue;
    	/**
    	 * Grade handling chosen for the last match, starting from updateGradeUponIssue; 2
    	 * overwrites the item's grade and 3 cancels.
    	 */
    	int optionSelected = 0;
    	/**
    	 * Copied from the start rent combo in processIssueFinished so that the next line mapped
    	 * keeps the same choice; mapObjectToScreen resets it for each new order.
    	 */
    	private int prevStartRentVal = 0;
    	/**
    	 * Receive mode set by the caller, -1 when unset; mapObjectToScreen passes whether it
    	 * equals 1 to the table's populate.
    	 */
    	private int receiveByOption = -1;

    public JIssueWorkOrder() {
		// Delegates with direct issue off and no parent form.
		this(false, null);
	}
	
	public JIssueWorkOrder(boolean direct){
		// Delegates without a parent form.
		this(direct, null);
	}

	public JIssueWorkOrder(boolean direct, DataEntryFormIC parent){
		// The superclass is always built with false here; the direct flag is set later from the
		// loaded order's deliverFrom in mapObjectToScreen.
		super(false, parent);
		// An empty order as current object, so getCurrentObject is not null before the user picks
		// an order.
		setCurrentObject(new WorkOrder());
		// used to determine if module WEARERGARMENTSBUDGET is installed
		moduleWearerGarmentBudget = false;
		try{
			moduleWearerGarmentBudget = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");	
		}catch(Exception e){
			moduleWearerGarmentBudget = false; 	
		}	
		try{
			allowCOGSales = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCOGSALES");
		}catch(Exception e){
			// 0 is the strictest choice, refusing to sell an item the customer already owns.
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
		// Defaults are set before the read, so a failure leaves 1 and "not default".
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
			// fixedAllowChipNowLater is true when the setting was set explicitly;
			// enableIDCodePanel then locks the chip radio buttons to that value.
			fixedAllowChipNowLater = !ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWCHIPNOWLATER");
		}catch(Exception e){
			allowChipNowLater = 0;
			ExceptionHandler.handle(e);
		}
		// Marks the superclass as a unique-issue form.
		super.setUniqueIssueForm(true); 
	}
    
	public void setCalledFromReceiveItemsFromPO(boolean calledFromReceiveItemsFromPO){
		// The priority-1 grade is loaded at the same time, so clearAll and the detail mapping can
		// preselect it.
		this.calledFromReceiveItemsFromPO = calledFromReceiveItemsFromPO; 
		try{
			newQualityGrade = ProxyAppServer.getInstance().getGarmentMgr().getQualityGradeForPriority(1);
		}catch(Exception e){
			ExceptionHandler.handle(e);
		}
	}

	public void actionDestroy(){
		// Besides the superclass cleanup, closes the ID code change dialog and the stock
		// reservation dialog if either is still open.
		super.actionDestroy();
		if(changeIDCodeform != null){
			changeIDCodeform.dispose();
		}
		if(nuForm != null){
			nuForm.dispose();
		}
	}	
    	 
    	public void setEnabled(boolean enabled){
		// After the superclass sets every field, the order search field and delivery date stay
		// usable while customer, wearer and reason code stay read-only, because they come from the
		// order.
		super.setEnabled(enabled);
		srfWorkOrder.setEnabled(true);
		srfCustomer.setEnabled(false);
		srfWearerEmployment.setEnabled(false);
		cmbReasonCode.setEnabled(false);
		dfDeliveryDate.setEnabled(true);
    	}
    
    	protected void enableItemDetails(boolean enabled){
		// An inactive order forces every detail field off, whatever the caller asked for.
		if(!isWorderActive){
			enabled = false;
		}
		super.enableItemDetails(enabled);
		// Refreshes the scan/generate panel for the current line before the rent fields are worked
		// out.
		enableIDCodePanel(crtWorkOrderLine);
		// The start rent combo is editable when determineStartRent is 0 or 2, or when the order
		// has no start rent source (0).
		cmbStartRent.setEnabled(enabled && (determineStartRent == 0 ||  (crtWorkOrder != null && crtWorkOrder.getStartRentFrom() == 0) || determineStartRent == 2) );
		// The start rent date is also editable when the order has no start rent date, or under
		// determineStartRent 2 when option 4 or 5 is selected.
		dfStartDateRent.setEnabled(enabled && (determineStartRent == 0 ||  (crtWorkOrder != null && crtWorkOrder.getStartRentFrom() == 0) || crtWorkOrder.getStartRentDate() == null|| (determineStartRent == 2 && (cmbStartRent.getSelectedOption() == 4 ||  cmbStartRent.getSelectedOption() == 5))));
       		cmbReasonCode.setEnabled(false);
       		cmbQualityGrade.setEnabled(enabled && !calledFromReceiveItemsFromPO);
       		// The two from-stock choices are hidden and their listener removed, so changes to that
       		// group no longer reach myPropertyChangeListener.
       		btnGroupFromStock.getRBButton(1).setVisible(false);
       		btnGroupFromStock.getRBButton(2).setVisible(false);
       		btnGroupFromStock.removePropertyChangeListener(myPropertyChangeListener);
	} 


	protected void createHeaderPanel(){
		// The superclass builds the shared fields first; this adds the work order specific labels
		// and fields.
		super.createHeaderPanel();
		panelRedisplayWearer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		res = ABSResourceBundle.getBundle("IssueWorkOrder_Res");
		lblWorkOrder = new JLabel();
		lblWorkOrder.setText(res.getString("lblWorkOrder_Text"));            		    
		srfWorkOrder = new JABSWorkOrderSearchField();
		// The order search is filtered to orders of the business unit or of stock rooms it
		// manages, not to the business unit alone, and stock delivery and internal purchase orders
		// are left out.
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

		// setEnabled is overridden to always disable, so the phased delivery box only shows the
		// order's value, even when the parent form enables every component.
		cbPhaseDelivery = new JABSCheckBox(){
			public void setEnabled(boolean enable){
				super.setEnabled(false);
			}
		};
		cbPhaseDelivery.setText(res.getString("cbPhaseDelivery_Text"));
	}


	protected int layoutHeaderPanel(ABSGridBagPanel gridBagPanel){
		// Lays out the header grid and returns the last row it used; the return lineNo++ hands
		// back the value before the increment.
		int lineNo = 1;
		gridBagPanel.addComponent (lblWorkOrder, lineNo, 1);
		gridBagPanel.addComponent (srfWorkOrder, lineNo, 2);
		gridBagPanel.addComponent (lblStatus, lineNo, 3);
		gridBagPanel.addFilledComponent (txtStatus, lineNo, 4, 2, 1, GridBagConstraints.HORIZONTAL);       		
		gridBagPanel.addComponent (lblCustomerReference, lineNo, 6);
		gridBagPanel.addFilledComponent (txtCustomerReference, lineNo, 7, 2, 1, GridBagConstraints.HORIZONTAL);       		
		gridBagPanel.addComponent (lblDeliveryDate, lineNo, 9);
		gridBagPanel.addFilledComponent (dfDeliveryDate, lineNo, 10, 3, 1, GridBagConstraints.HORIZONTAL);       		
		// Row 2: customer, required delivery date and, when scanning by route, route and stop in
		// column 10.
		gridBagPanel.addComponent (lblCustomer, ++lineNo, 1);
		gridBagPanel.addFilledComponent (srfCustomer, lineNo, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent (lblRequireDelivery, lineNo, 6);
		gridBagPanel.addFilledComponent (txtRequireDelivery, lineNo, 7, 2, 1, GridBagConstraints.HORIZONTAL);       		
		if(scanByRoute){
			gridBagPanel.addComponent(lblRouteStop, lineNo, 9);
			gridBagPanel.addAnchoredComponent(txtRoute, lineNo, 10, GridBagConstraints.WEST);
			gridBagPanel.addAnchoredComponent(txtStop, lineNo, 10, 3, 1, GridBagConstraints.EAST);	
		}		
		// Wearer and department go into the same cells of row 3; makeVisibleFieldsForWOType shows
		// only one of the two pairs.
		gridBagPanel.addComponent (lblWearer, ++lineNo, 1);
		gridBagPanel.addFilledComponent (srfWearerEmployment, lineNo, 2, 4, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent (lblDepartment, lineNo, 1);
		gridBagPanel.addFilledComponent (txtDepartment, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		
        	// The remark scroll pane is built here rather than in createHeaderPanel; it always
        	// shows a vertical scrollbar and never a horizontal one.
        	scrollPane = new JScrollPane(txtRemark, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        	scrollPane.setPreferredSize(new Dimension(250, 38));

		// With fixed work order references, the reference takes row 3 and the remark moves down to
		// row 4; otherwise the remark sits on row 3 and lineNo is moved on by hand, so both cases
		// continue on row 4.
		if(moduleFixedWoReference){
			gridBagPanel.addComponent(lblWorkOrderReferenceNumber, lineNo, 6);
			gridBagPanel.addFilledComponent (txtWorkOrderReferenceNumber, lineNo, 7, 3, 1, GridBagConstraints.HORIZONTAL);
			gridBagPanel.addComponent(lblRemark, ++lineNo, 6);
			// The negative top inset pulls the two-row remark box up by 6 pixels so it lines up
			// with its label.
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

		// Consumption point and the wearer redisplay panel share row 4, column 1;
		// makeVisibleFieldsForWOType decides which one is shown.
		gridBagPanel.addComponent (lblDistributionPoint, lineNo, 1);
		gridBagPanel.addFilledComponent (txtConsumptionPoint, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);


		// Starts with the wearer layout; mapObjectToItemDetails switches to the pool layout when
		// the order has no wearer.
		makeVisibleFieldsForWOType(false);

		gridBagPanel.addComponent(panelRedisplayWearer.getLabel(), lineNo, 1);
		gridBagPanel.addComponent(panelRedisplayWearer.getTextPanel(), lineNo, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.0, 0.0, new java.awt.Insets(2, 0, 2, 0) );
		if(moduleFixedWoReference){				
			// The phased delivery box goes to row 5 with fixed references and to row 4, column 4
			// otherwise, so the return value is 5 or 4.
			gridBagPanel.addFilledComponent (cbPhaseDelivery, ++lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		}else{
			gridBagPanel.addComponent (cbPhaseDelivery, lineNo, 4, 3, 1);
		}

		return lineNo++;
	}
	
	protected void createDetailsPanel(){
		super.createDetailsPanel();
		// Replaces the superclass reason code combo with the shared reason code combo.
		cmbReasonCode = ReasonCodeComboBox.createComboBox();
		
		cmbStartRent.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
	}
		
	/**
	* Overridden method for creating a WorkOrderLinesToIssueTable
	*/
	protected void createTablePanel(){
		// The table shows only the model columns added below, in this order and with these widths;
		// the other model indexes are not displayed.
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
		// A customer chosen on screen keeps its delivery calendar, route and wearer; without one
		// those are reset too.
		super.clearAll();
		if(srfCustomer.getSelectedCustomer() == null){
			dfDeliveryDate.setDate(null);
			dfDeliveryDate.resetCustomerDepartmentAndDistributionPoint(); 
	       	 	// The calendar cache is rebuilt because the customer, department and distribution
	       	 	// point filters were just reset.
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
		// The delivery date and its previous value are cleared whether or not a customer is still
		// selected.
		dfDeliveryDate.setDate(null);
		 prevDeliveryDate = null;
		txtRequireDelivery.setDate(null);
		panelRedisplayWearer.setWearerEmployment(null);
		txtRemark.setText(null);
       	 	if(allowEditRemark){
			btnThreeDotsRemark.setEnabled(false);
        	}
		// All rows are removed, so the next order's lines start from an empty table.
		tablePanel.getTableModel().removeAllRows();
		// When receiving from a purchase order, the priority-1 grade is selected again after the
		// superclass cleared the combo.
		if(calledFromReceiveItemsFromPO){
			cmbQualityGrade.setSelectedItem(newQualityGrade);
		}
	}
	
    

 // previously selected start rent option; 0 when there is none
  
  protected void mapObjectToScreen(PersistentObject po) {
    // Shows the order po: header fields, lines table, active state, next delivery date and how far
    // the details are enabled; null clears the form instead. The steps run in a fixed order: the
    // customer is set before getInfoAfterSelectingCustomer, and the table is filled before a lone
    // row is selected.
    crtWorkOrder = (WorkOrder) po;
    // Start rent choices from an earlier order must not carry over.
    prevStartRentVal = 0;
    if (po == null) {
      srfCustomer.setPersistentObject(null);
      clearAll();
      txtDepartment.setText(""); // no order: no department or consumption point of the order shown before
      txtConsumptionPoint.setText("");
      // Without an order, the grade combo and every field stay disabled until another order is
      // picked.
      cmbQualityGrade.setEnabled(false);
      setEnabled(false);
      enableItemDetails(false);
      panelAssignIDCode.txtQuantity.setText(""); // after enableItemDetails, which proposes the quantity of the line shown before
      return;
    }
    WorkOrder wo = (WorkOrder) po;
    
    srfWorkOrder.setPersistentObject(wo);
    // deliverFrom 1 switches the form to direct issue; any other value issues from stock.
    setDirect(crtWorkOrder.getDeliverFrom() == 1);
    
    if (wo.getStatus() != null) {
      // When the status has no description in the current language, getDescription returns null,
      // the chained call throws, and the status code is shown instead.
      try {
        txtStatus.setText(wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      } catch(NullPointerException e) {
        txtStatus.setText(wo.getStatus().getCode());
      }
    }
    else
      txtStatus.setText("");
    // customer is a shared field that determinePLPC, the validations and the issue calls read
    // later.
    customer = wo.getCustomer();
    srfCustomer.setPersistentObject(customer);
    
    ((WorkOrderLinesToIssueTable) tablePanel).setWorkOrderID(wo.getID());
    
    ((WorkOrderLinesToIssueTable) tablePanel).populate(wo.getAllWorkOrderLines(), getReceiveByOption() == 1);
    // Status codes 30 and 40 mark the order inactive; the same two codes also turn off remark
    // editing below.
    if (wo.getStatus() != null && (wo.getStatus().getCode().equals("30") || wo.getStatus().getCode().equals("40")))
      isWorderActive = false;
    else
      isWorderActive = true;
    
    txtCustomerReference.setText(wo.getReferenceNumber());
    txtRequireDelivery.setDate(wo.getNeededDate());
    srfWearerEmployment.setPersistentObject(wo.getWearerEmployment());
    
    fillRemarkField(wo);
    if (allowEditRemark)
      btnThreeDotsRemark.setEnabled(wo.getID() > -1 && !wo.getStatus().getCode().equals("30") && !wo.getStatus().getCode().equals("40"));
    cbPhaseDelivery.setSelected(wo.isAllowPhasedDelivery());
    wearerEmployment = wo.getWearerEmployment();
    panelRedisplayWearer.setWearerEmployment(wearerEmployment);
    
    // Without a customer, the delivery date, reference number, grade and focus steps below are
    // skipped.
    if (customer == null)
      return;
    
    if (isWorderActive) {
      // getInfoAfterSelectingCustomer loads the garment delivery days; a customer with none makes
      // the order inactive.
      getInfoAfterSelectingCustomer();
      if (garmentDeliveryDays == null || garmentDeliveryDays.size() == 0)
        isWorderActive = false;
    }
    
    try {
      long wearerID = -1;
      if (wearerEmployment != null) {
        // Reloads the wearer employment valid on the current delivery date, so the wearer,
        // department and distribution point fit that date.
        wearerEmployment = ProxyAppServer.getInstance().getGarmentMgr().getWearerEmploymentToIssue(wearerEmployment.getID(), ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
        wearerID = wearerEmployment.getWearer().getID();
      }
      if (srfCustomer.getSelectedCustomer() != null)
        dfDeliveryDate.setCustomerID(srfCustomer.getSelectedCustomer().getID());
      if (wearerEmployment != null && wearerEmployment.getDistributionPoint() != null) {
        if (wearerEmployment.getDistributionPoint().getDepartment() != null) {
          // With a known department the delivery calendar filters by department and stops checking
          // route stops.
          dfDeliveryDate.setDepartmentID(wearerEmployment.getDistributionPoint().getDepartment().getID());
          dfDeliveryDate.setCheckStops(false);
        }
        dfDeliveryDate.setDistributionPointID(wearerEmployment.getDistributionPoint().getID());
      }
      // -1 passes no further filter; the date found becomes both the earliest allowed date and the
      // date shown.
      java.sql.Date nextDeliveryDate = getNextCustomerDate(srfCustomer.getSelectedCustomer().getID(), wearerID, -1);
      minDeliveryDate = nextDeliveryDate;
      dfDeliveryDate.setDate(nextDeliveryDate);
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    
    // Shows the fixed reference number and its description, or clears the field when the module is
    // off or the order has none.
    if (moduleFixedWoReference && wo.getWorkOrderReferenceNumber() != null)
      txtWorkOrderReferenceNumber.setText(String.valueOf(wo.getWorkOrderReferenceNumber().getReferenceNumber()), wo.getWorkOrderReferenceNumber().getDescription());
    else
      txtWorkOrderReferenceNumber.setText(null);
    
    // Details are enabled only for an active order with at least one line; grade editing also
    // stays off while receiving from a purchase order.
    if (isWorderActive && wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
      cmbQualityGrade.setEnabled(!calledFromReceiveItemsFromPO);
      btnGroupFromStock.getRBButton(1).setVisible(false);
      btnGroupFromStock.getRBButton(2).setVisible(false);
    }
    
    else {
      cmbQualityGrade.setEnabled(false);
      setEnabled(false);
      enableItemDetails(false);
    }
    if (!isWorderActive) {
      cbCustomerRelated.setEnabled(false);
    }
    
    // A one-line order gets its only row selected, so the user can scan right away.
    if (tablePanel.getTableModel().getDataArray() != null && tablePanel.getTableModel().getDataArray().size() == 1)
      tablePanel.getTable().setRowSelectionInterval(0, 0);
    
    // Focus goes to the ID code field in scan mode (value 1) and to the quantity field otherwise.
    if (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1)
      panelAssignIDCode.txtIDCode.requestFocusInWindow();
    else
      panelAssignIDCode.txtQuantity.requestFocusInWindow();
    dfDeliveryDate.setEnabled(isWorderActive);
    
    // When receiving from a purchase order, the first row is selected and its details mapped at
    // once, without waiting for a click.
    if (calledFromReceiveItemsFromPO && tablePanel.getTableModel().getDataArray().size() >= 1) {
      tablePanel.getTable().grabFocus();
      tablePanel.getTable().setRowSelectionInterval(0, 0);
      try {
        mapObjectToItemDetails(tablePanel.getSelectedObject());
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }
  }

  
  /**
   * Left empty: issuing writes through the scan manager calls in processAssignNonPool and
   * processAssignPool, not by copying screen fields onto the order.
   */
  protected void mapScreenToObject(PersistentObject po) {
    
  }

  
  protected boolean isCodeUniquely() {
    // Without a selected line, it answers as if the line were not coded uniquely.
    if (crtWorkOrderLine == null)
      return false;
    return crtWorkOrderLine.isCodeUniquely();
  }

  
  public void bringToFrontInstructionsScreenDialog() {
    // Makes the inherited method public for callers outside the package.
    super.bringToFrontInstructionsScreenDialog();
  }

  
  public void setWOIssueParams(boolean poLinked, int poReceiveOption) {
    ((WorkOrderLinesToIssueTable) tablePanel).setPoLinked(poLinked);
    ((WorkOrderLinesToIssueTable) tablePanel).setPoReceiveOption(poReceiveOption);
  }

  
  protected void makeVisibleFieldsForWOType(boolean forPool) {
    // true gives the pool layout (department and consumption point, no wearer, rent or
    // customer-related fields); false gives the wearer layout.
    lblWearer.setVisible(!forPool);
    srfWearerEmployment.setVisible(!forPool);
    lblDepartment.setVisible(forPool);
    txtDepartment.setVisible(forPool);
    lblDistributionPoint.setVisible(forPool);
    txtConsumptionPoint.setVisible(forPool);
    
    lblStartRent.setVisible(!forPool);
    lblStartDateRent.setVisible(!forPool);
    cmbStartRent.setVisible(!forPool);
    dfStartDateRent.setVisible(!forPool);
    cbCustomerRelated.setVisible(!forPool);
    panelRedisplayWearer.setVisible(!forPool);
    displayModificationsVisible(!forPool);
  }

  
  /**
   * Fills the item details for the selected line obj. Lines without product, size or finishing
   * method are cleared; pool orders get the pool layout and return early; wearer orders load the
   * product list entry, wearer inventory, grade, start rent and pick list defaults, in that order,
   * because the start rent and enabling steps read what the earlier steps set.
   */
  @SuppressWarnings("deprecation")
  protected void mapObjectToItemDetails(Object obj) throws Exception {
    super.mapObjectToItemDetails(obj);
    
    // Selects from-stock value 2 for uniquely coded lines and 1 otherwise; when that value is
    // already selected, actionFromStock is called directly so its effects still reach the newly
    // mapped line.
    if (btnGroupFromStock.getSelectedValue() != (isCodeUniquely() ? 2 : 1)) {
      btnGroupFromStock.setSelectedValue((isCodeUniquely() ? 2 : 1));
    } else {
      actionFromStock();
    }
    
    enableIDCodePanel(crtWorkOrderLine);
    
    // The customer field is filled again from the order if clearing emptied it.
    if (crtWorkOrder != null && "".equals(srfCustomer.getText()))
      srfCustomer.setPersistentObject(crtWorkOrder.getCustomer());
    
    // Only lines with product, size and finishing method get details; any other line clears them
    // in the outer else.
    if (crtWorkOrderLine != null && crtWorkOrderLine.getProduct() != null && crtWorkOrderLine.getSizeDefinition() != null && crtWorkOrderLine.getFinishingMethod() != null) {
      // The line's emblems are turned into template lines shared with the emblem button and with
      // both assign paths.
      emblemTemplateLines = JIssuePoolItem.getEmblemTemplates(crtWorkOrderLine.getAllEmblems());
      JIssuePoolItem.displayEmblems(emblemTemplateLines, txtNoRequiredEmblems, txtRequiredEmblems, 3);
      btnShowEmblems.setEmblemTemplateLines(emblemTemplateLines);

      // load the line's modifications before displaying them
      try {
        crtWorkOrderLine.setAllWorkOrderLineModification(ProxyAppServer.getInstance().getGarmentMgr()
            .getWorkOrderLineModifications(crtWorkOrderLine.getID()));
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }

      // Modifications are shown only after the server copy replaced the line's list above.
      fillModifications();
      displayModifications();
      btnInfo.setTextToDisplay(crtWorkOrderLine.getInstructions());
      
      // No wearer employment means a pool order: pool layout, pool mapping, and rent fields no
      // longer required; the early return skips the wearer inventory steps.
      if (wearerEmployment == null) {
        makeVisibleFieldsForWOType(true);
        srfWearerEmployment.setNotNull(false);
        mapObjectToScreenDetailsForPool((PersistentObject) obj);
        // Department and consumption point come from the order's distribution point, and are blank
        // when it has none.
        DistributionPoint dip = crtWorkOrder != null ? crtWorkOrder.getDistributionPoint() : null;
        if (dip != null) {
          txtDepartment.setText(dip.getDepartment().getNumber() + "",
                                dip.getDepartment().getDescription());
          txtConsumptionPoint.setText(dip.getDistributionPointNumber() + ""
                                          + dip.getDescription());
        } else {
          txtDepartment.setText("");
          txtConsumptionPoint.setText("");
        }
        // Pool issues use delivery type 2 and cannot be switched or substituted.
        btnGroupDeliveryType.setSelectedValue(2);
        btnGroupDeliveryType.setEnabled(false);
        btnSubstitute.setEnabled(false);
        cmbStartRent.setNotNull(false);
        dfStartDateRent.setNotNull(false);
        btnGroupFromStock.getRBButton(1).setVisible(false);
        btnGroupFromStock.getRBButton(2).setVisible(false);
        // Same hiding as in enableItemDetails, so the pool layout shows no from-stock choice.
        btnGroupFromStock.removePropertyChangeListener(myPropertyChangeListener);
        return;
      }
      
      // A wearer order also needs a customer; without one the details are cleared in the else
      // branch.
      if (obj != null && customer != null) {
        makeVisibleFieldsForWOType(false);
        // determinePLPC sets productListPerCustomer and processBusinessUnitID, which decide below
        // whether the details get enabled.
        determinePLPC(obj);
        
        wearerInventory = null;
        try {
          // Wearer inventory for this product and size; any failure leaves it null, which keeps
          // the details disabled, and the warning is shown only on active orders.
          wearerInventory = ProxyAppServer.getInstance().getGarmentMgr().getWearerInvMinInfoToIssue(
              wearerEmployment.getID(), crtWorkOrderLine.getProduct().getID(),
              crtWorkOrderLine.getSizeDefinition().getID());
        } catch (Exception e) {
          if (isWorderActive)
            JOptionPane.showMessageDialog(tablePanel, res.getString("msgWearerInv"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
          wearerInventory = null;
        }

        displayItemWillBeSold((ReasonCode)cmbReasonCode.getSelectedItem());
        tablePanel.getTable().repaint();

        // Product code plus its description in the current language, or the code alone when there
        // is no description.
        DescriptionObject dObj = crtWorkOrderLine.getProduct().getDescription(ABSSettings.getCurrentLanguage());
        txtProduct.setText(crtWorkOrderLine.getProduct().getCode(), dObj == null ? null : dObj.getDescription());
        cmbReasonCode.setSelectedItem(crtWorkOrderLine.getReasonCode());
        
        // Receiving from a purchase order always uses the priority-1 grade; otherwise the line's
        // requested grade is preselected.
        if (calledFromReceiveItemsFromPO)
          cmbQualityGrade.setSelectedItem(newQualityGrade);
        else
          cmbQualityGrade.setSelectedItem(crtWorkOrderLine.getRequestedGrade());
        
        displayFreeOfCharge(crtWorkOrderLine.getReasonCode());
        displayItemWillBeSold(crtWorkOrderLine.getReasonCode());
        // stockDelivery selects delivery type 1, otherwise 2.
        if (stockDelivery)
          btnGroupDeliveryType.setSelectedValue(1);
        else
          btnGroupDeliveryType.setSelectedValue(2);
        
        // fill start rent field
        setDefaultOptionVisible_StartRent();
        
        // Start rent options 2 and 3 appear only on uniquely coded lines with their settings on,
        // and a choice kept from the previous issue wins. With an order start rent of 0 the
        // default is used; on a non-unique line with order value 3, option 1 is shown and picked;
        // on a unique line with value 3, option 3 is shown and picked.
        int woStartRentFrom = crtWorkOrder.getStartRentFrom();
        cmbStartRent.setOptionVisible(2, isCodeUniquely() && isSTARTRENT2ATDELIVERY);
        cmbStartRent.setOptionVisible(3, isCodeUniquely() && isSTARTRENT3INUSE);
        if (prevStartRentVal>0) cmbStartRent.setOptionVisible(prevStartRentVal, true);
        if (woStartRentFrom == 0)
          cmbStartRent.setSelectedOption(prevStartRentVal>0 ? prevStartRentVal : defaultStartRent);
        else if (!isCodeUniquely() && (woStartRentFrom == 2 || woStartRentFrom == 3)) {
          cmbStartRent.setOptionVisible(2, false);
          cmbStartRent.setOptionVisible(3, false);
          cmbStartRent.setOptionVisible(1, true);
          cmbStartRent.setSelectedOption(prevStartRentVal>0 ? prevStartRentVal : 1);
        } else {
          cmbStartRent.setOptionVisible(woStartRentFrom, true);
          cmbStartRent.setSelectedOption(prevStartRentVal>0 ? prevStartRentVal : woStartRentFrom);
        }
        
        // refreshRentDates sets enabling and not-null rules for the chosen option before the start
        // date gets its default.
        refreshRentDates();
        
        dfStartDateRent.setDate(getDefaultStartDateRent());
        // When receiving for a purchase order line, the scan/generate choice last used for that
        // kind of line is restored.
        if (calledFromReceiveItemsFromPO && crtWorkOrderLine != null && crtWorkOrderLine.getPurchaseOrderLine() != null) //we are receiving
            // instead of issuing
          panelAssignIDCode.setDefaultLastUserScanOrGenSelection(crtWorkOrderLine.isCodeUniquely());
        
        // Sequence shown is the next one the scan manager gives out for this wearer inventory,
        // empty when there is none.
        if (wearerInventory != null)
          txtSequence.setText(ProxyAppServer.getInstance().getScanMgr().getNextSequenceWI(wearerInventory.getID()) + "");
        else
          txtSequence.setText("");
        
        // Details stay disabled unless both a product list entry and a wearer inventory were
        // found.
        enableItemDetails(productListPerCustomer != null && wearerInventory != null);
        
        if (crtWorkOrderLine != null)
          displayItemWillBeSold(crtWorkOrderLine.getReasonCode());
        
        fillCustomerRelated();
        if (!isWorderActive) {
          cbCustomerRelated.setEnabled(false);
          btnSubstitute.setEnabled(false);
        }
        
        // Pick list lines with confirm-without-scan force the from-stock choice: non-unique lines
        // use 1 and lock it; unique lines follow the picked stock type (1 gives 1, anything else
        // 2).
        if (pickListLineOriginID > 0) {
          if (confirmPickNoScan == 1) {
            if (crtWorkOrderLine != null && !crtWorkOrderLine.isCodeUniquely()) {
              btnGroupFromStock.setSelectedValue(1);
              btnGroupFromStock.setEnabled(false);
            } else {
              btnGroupFromStock.setSelectedValue((pll.getStockType() == 1) ? 1 : 2);
              btnGroupFromStock.setEnabled(true);
            }
            actionFromStock();
          }
          // Default quantity and upper limit come from the pick list line origin's pending and
          // maximum quantities.
          PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);
          ploDefaultQty = ploTemp.getPendingQty();
          maxQtyAllowed =  ploTemp.getMaxQtyAllowed();
          panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
          
          // The grade of the picked reservation replaces the requested grade.
          if (pll != null)
            cmbQualityGrade.setSelectedItem(pll.getStockReservationPerGrade().getQualityGrade());
        }
        
        // issuedSize is filled on first use, then shown with its description when one exists.
        if (issuedSize == null)
          setIssuedSize();
        if (issuedSize.getDescription(ABSSettings.getCurrentLanguage()) != null)
          txtSizeDefinition.setText(issuedSize.getCode(), issuedSize.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        else
          txtSizeDefinition.setText(issuedSize.getCode());
      }
      
      else {
        // A line with details but no customer or object: the line is dropped, the details cleared
        // and the customer text emptied.
        crtWorkOrderLine = null;
        super.clearAll();
        srfCustomer.setText("");
      }
    }
    
    else {
      crtWorkOrderLine = null;
      super.clearAll();
    }
  }

  
  public PersistentObject load(long id) throws Exception {
    // Always returns null, so no order is loaded by ID through this hook.
    return null;
  }

  
  protected void fillModifications() {
    // Fills the first three modification slots with modifications 1 to 3 of the current line; it
    // needs crtWorkOrderLine and a superclass array with at least three entries.
    super.fillModifications();

    for (int i = 0; i < 3; i++)
      ((Object[]) allModifications)[i] = crtWorkOrderLine.getModification((short) (i + 1));
  }

  /**
   * Resets the original quality grade and selects the work order line matching the scanned item.
   */
  protected boolean foundLine(UniqueItem ui) {
    // A blank grade is set first; getMatchingWorkOrderLineIndex then replaces it with a copy of
    // the scanned item's grade, or null when the item has none.
    originalQualityGrade = new obvatia.bl.garment.QualityGrade();
    return selectMatchingWorkOrderLine(ui);
  }

  
  protected boolean getSelectDefaultNameLabelPrinting() {
    // Name labels are proposed by default only when the line's emblem template does not turn them
    // off and the customer has a name label layout.
    if (crtWorkOrderLine.getEmblemTemplate() != null) {
      if (!crtWorkOrderLine.getEmblemTemplate().isPrintNameLabel())
        return false;
    }
    if (customer.getNameLabelLayout() == null)
      return false;
    return true;
  }

  
  protected long getWorkOrderID() {
    // Needs an order selected in the search field.
    return srfWorkOrder.getPersistentObject().getID();
  }

  
  public void setUniqueItemToBeReplaced(long uiId) {
    uniqueItemToBeReplacedId = uiId;
  }

  
  /**
   * Left empty: mapObjectToScreen already marks the order inactive when no delivery days exist.
   */
  protected void actionNotFoundGarmentDeliveryDays() {
  }

  
  protected void determinePLPC(Object obj) throws Exception {
    
    // Only lines with product, size and finishing method get a product list entry; otherwise the
    // previous entry is left as it was.
    if (obj == null)
      return;
    WorkOrderLine workOrderLine = (WorkOrderLine) obj;
    if (workOrderLine.getProduct() == null || workOrderLine.getSizeDefinition() == null || workOrderLine.getFinishingMethod() == null)
      return;
    
    // Looks up the customer's product list entry for the line's product, size and finishing method
    // on the chosen delivery date.
    productListPerCustomer = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(
        customer.getID(), workOrderLine.getProduct().getID(),
        workOrderLine.getSizeDefinition().getID(),
        workOrderLine.getFinishingMethod().getID(),
        ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
    
    if (productListPerCustomer == null) {
      if (isWorderActive)
        JOptionPane.showMessageDialog(tablePanel, res.getString("msgProduct_is_not_in1"), res
            .getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
    }
    
    else {
      // The process business unit is looked up only when the entry exists; -1 means none was
      // found, and the entry is then dropped so the details stay disabled.
      processBusinessUnitID = ProxyAppServer.getInstance().getCustomerMgr().getProcessBUForProduct(
          customer.getID(), workOrderLine.getProduct().getID());
      if (processBusinessUnitID == -1) {
        if (isWorderActive)
          JOptionPane.showMessageDialog(tablePanel, res.getString("msgProduct_group1"), res
              .getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        productListPerCustomer = null;
      }
    }
    
    // refresh the current price for billing method 5
    if (productListPerCustomer != null
        && productListPerCustomer.getBillingMethod() == 5) {
      // Price type 3 is looked up again for the delivery date and stored on the entry, so the
      // replacement price used in the issue matches that date.
      productListPerCustomer.setCurrentPrice(3,
                                            ProxyAppServer.getInstance().getContractMgr().findPrice(
                                                3,
                                                productListPerCustomer,
                                                ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate())));
    }
  }

   /**
    * Result of getMatchingWorkOrderLineIndex: the chosen row and line, or a negative code. -1
    * means no match, a lease item or an error; -2 a grade refusal; -3 an unfinished length
    * refused; -4 an alternative size refused; -5 no quantity left; -11 a refused sale of an item
    * the customer already owns.
    */
   private class SelectedWOLWrapper {

        private int currentLine = -1;
        private WorkOrderLine currentWOL = null;

        public SelectedWOLWrapper(int currentLine, WorkOrderLine currentWOL) {
            this.currentLine = currentLine;
            this.currentWOL = currentWOL;
        }

        public int getCurrentLine() {
            return this.currentLine;
        }

        public WorkOrderLine getCurrentWOL() {
            return this.currentWOL;
        }

    }

    /**
     * Match quality of one line against the scanned item. Enums compare by declaration order, so a
     * later constant ranks higher; product is compared first, then size, then grade, and
     * quantityTodo is only carried, never compared.
     */
    static class MyWolMatching implements Comparable<MyWolMatching> {
        enum Product {
            INEXACT, EXACT;
        };
        enum SizeDefinition {
            INEXACT, ALTERNATIVE, EXACT;
        };
        enum QualityGrade {
            INEXACT, EXACT;
        };

        Product product;
        SizeDefinition sizeDefinition;
        QualityGrade qualityGrade;
        long quantityTodo;

        MyWolMatching(Product productMatch, SizeDefinition sizeDefinitionMatch, QualityGrade qualityGradeMatch, long quantityTodo) {
            this.product = productMatch;
            this.sizeDefinition = sizeDefinitionMatch;
            this.qualityGrade = qualityGradeMatch;
            this.quantityTodo = quantityTodo;
        }

        /**
         * With the same product, (EXACT size, INEXACT grade) outranks (ALTERNATIVE size, EXACT
         * grade), because size is decided before grade.
         */
        public int compareTo(MyWolMatching other) {
            int result = this.product.compareTo(other.product);
            if (result != 0) {
                return result;
            }

            result = this.sizeDefinition.compareTo(other.sizeDefinition);
            if (result != 0) {
                return result;
            }

            result = this.qualityGrade.compareTo(other.qualityGrade);
            return result;
        }
    }

    ;

    /**
     * Finds the line that best fits scannedUI, asks the user to confirm alternative sizes,
     * unfinished lengths, grade differences and sales of owned items, and returns the row or a
     * negative code. The first loop ranks every row; the second only runs when the grade differs
     * and looks for the closest grade.
     */
    protected SelectedWOLWrapper getMatchingWorkOrderLineIndex(JPanel parentPanel, UniqueItem scannedUI,
            JABSTablePanel linesTable, boolean uniquelyCodedLines) {
        ABSResourceBundle resPool = ABSResourceBundle.getBundle("IssuePoolItem_Res");
        ABSResourceBundle resWorkOrder = ABSResourceBundle.getBundle("IssueWorkOrder_Res");
        ABSResourceBundle resNonPool = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

        // Starts as the table's selected line; when no row matches, the grade and size checks
        // below still run on it and it is returned with row -1.
        WorkOrderLine selectedWOL = (WorkOrderLine) linesTable.getSelectedObject();
        obvatia.bl.garment.QualityGrade uniqueItemGrade = scannedUI.getUniqueItemFixedInfo().getQualityGrade();
        // Copy of the item's grade, kept before any later step can change the item's grade.
        this.originalQualityGrade = (uniqueItemGrade == null) ? null : (obvatia.bl.garment.QualityGrade) uniqueItemGrade.makeCopy();
        // -1 stands for an item without a grade and skips the grade search.
        int uniqueItemPriority = (uniqueItemGrade == null) ? -1 : uniqueItemGrade.getPriority();

        int selectedRow = -1;
        ArrayList<MyWolMatching> wolMatchingList = new ArrayList<MyWolMatching>();
        MyWolMatching selectedWolMatching = null;
        boolean foundProductSize = false;

        ArrayList alternativeSizes = new ArrayList();
        obvatia.bl.product.SizeDefinition alternativeSizeFound = null;
        // Each row adds exactly one entry to wolMatchingList, so the list index always equals the
        // row index used with get(selectedRow).
        for (int crtRow = 0; crtRow < linesTable.getTableModel().getDataArray().size(); crtRow++) {
            WorkOrderLine crtWOL = (WorkOrderLine) (linesTable.getTableModel().getDataArray().get(crtRow));

            //Don't look at this WorkOrderLine if its quantity to do is used up.
            if (crtWOL.getQuantityTODO() <= 0) {
                // An all-INEXACT entry keeps the index aligned and can never be picked.
                wolMatchingList.add(new MyWolMatching(MyWolMatching.Product.INEXACT, MyWolMatching.SizeDefinition.INEXACT,
                        MyWolMatching.QualityGrade.INEXACT, crtWOL.getQuantityTODO()));
                continue;
            }

            //Calculate the product matching
            MyWolMatching.Product myMatchingProduct
                    = MyWolMatching.Product.INEXACT;
            if (crtWOL.getProduct().equals(scannedUI.getProduct())) {
                myMatchingProduct
                        = MyWolMatching.Product.EXACT;
            }

            //Calculate the sizeDefinition matching.
            MyWolMatching.SizeDefinition myMatchingSizeDefinition
                    = MyWolMatching.SizeDefinition.INEXACT;
            // An unfinished-length item matches a line whose size has that unfinished size; any
            // other item needs the same size. A scanned unfinished 32 thus matches a line whose
            // size points to unfinished 32.
            boolean myMatchingSizeDefinitionExact
                    = (scannedUI.getSizeDefinition().isUnfinishedLength()
                    && crtWOL.getSizeDefinition().getUnfinishedSizeDefinition() != null
                    && scannedUI.getSizeDefinition().equals(crtWOL.getSizeDefinition().getUnfinishedSizeDefinition()))
                    || (!scannedUI.getSizeDefinition().isUnfinishedLength()
                    && crtWOL.getSizeDefinition().equals(scannedUI.getSizeDefinition()));

            if (myMatchingSizeDefinitionExact) {
                myMatchingSizeDefinition
                        = MyWolMatching.SizeDefinition.EXACT;
            } else {

                // Lines without an exact size look up the alternative sizes of their own product
                // and size on the server; if the scanned size is among them, the match becomes
                // ALTERNATIVE.
                try {
                    alternativeSizes = ProxyAppServer.getInstance().getProductMgr().getAllAlternativeSizesForProductSize(crtWOL.getSizeDefinition().getID(),
                            crtWOL.getProduct().getID());
                } catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "");
                }
                for (Iterator itAlt = alternativeSizes.iterator(); itAlt.hasNext();) {
                    obvatia.bl.product.SizeDefinition sd = (obvatia.bl.product.SizeDefinition) itAlt.next();
                    if (sd.getID() == scannedUI.getSizeDefinition().getID()) {
                        myMatchingSizeDefinition
                                = MyWolMatching.SizeDefinition.ALTERNATIVE;
                        break;
                    }
                }
            }

            //Calculate the quality grade matching.
            MyWolMatching.QualityGrade myMatchingQualityGrade
                    = MyWolMatching.QualityGrade.INEXACT;
            // Grade EXACT needs the line's requested grade to equal the item's grade, which may be
            // null.
            if (crtWOL.getRequestedGrade().equals(uniqueItemGrade)) {
                myMatchingQualityGrade
                        = MyWolMatching.QualityGrade.EXACT;
            }
            selectedWolMatching = new MyWolMatching(myMatchingProduct, myMatchingSizeDefinition,
                    myMatchingQualityGrade, crtWOL.getQuantityTODO());
            wolMatchingList.add(selectedWolMatching);

            // Rows that are not uniquely coded are left out only after their entry was added, so
            // the indexes stay aligned.
            if (!crtWOL.isCodeUniquely() && uniquelyCodedLines) {
                continue;
            }
            //Check for the best approximation based on the matching results.
            if (selectedWolMatching.product == MyWolMatching.Product.INEXACT || selectedWolMatching.sizeDefinition == MyWolMatching.SizeDefinition.INEXACT) {
                // A candidate needs the exact product and at least an alternative size.
                continue;
            }
            // The first candidate is taken; a later one replaces it only when it ranks strictly
            // higher, so on a tie the earlier row wins.
            if (selectedRow == -1) {
                selectedRow = crtRow;
            } else {
                if (selectedWolMatching.compareTo(wolMatchingList.get(selectedRow)) > 0) {
                    selectedRow = crtRow;
                }
            }
        }// end For

        if (selectedRow != -1) {
            selectedWolMatching = wolMatchingList.get(selectedRow);

            if (selectedWolMatching.quantityTodo <= 0) {
                return new SelectedWOLWrapper(-5, null);
            }
            selectedWOL = (WorkOrderLine) (linesTable.getTableModel().getDataArray().get(selectedRow));

            //if the Item to be issued has no grade its no use to try and find the best WOL
            //if the WOL has a QualityGrade.EXACT match then return the WOL
            if (uniqueItemPriority == -1 || selectedWolMatching.qualityGrade == MyWolMatching.QualityGrade.EXACT) {
                // With no grade to compare or an exact grade, only the size still needs
                // confirming: an alternative size returns the row on Yes and -4 on No.
                if (selectedWolMatching.sizeDefinition == MyWolMatching.SizeDefinition.ALTERNATIVE) {
                    int option = JOptionPane.showConfirmDialog(this, res.getString("msgAlternative1") + " " + scannedUI.getSizeDefinition().getCode() + ", " + res.getString("msgAlternative2") + " " + selectedWOL.getSizeDefinition().getCode() + res.getString("KEY"), res.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        panelAssignIDCode.showNormalPanel();
                        return new SelectedWOLWrapper(selectedRow, selectedWOL);
                    } else {
                        return new SelectedWOLWrapper(-4, null);
                    }

                }
                // For an unfinished-length item, Yes returns the row at once; No goes on to the
                // checks below.
                if (scannedUI.getSizeDefinition().isUnfinishedLength()) {

                    String message1 = (selectedWOL.getSizeDefinition().getLength() != null)
                            ? resWorkOrder.getString("Unfinished_length") + " " + selectedWOL.getSizeDefinition().getLength()
                            : resWorkOrder.getString("Unfinished_length1");
                    int option = JOptionPane.showConfirmDialog(this, message1 + resWorkOrder.getString("KEY"), resWorkOrder.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        return new SelectedWOLWrapper(selectedRow, selectedWOL);
                    }
                }
            }
            //Look for the line whose requested grade is closest to the grade of the item
            if (selectedWolMatching.qualityGrade != MyWolMatching.QualityGrade.EXACT) {
                // Grade search over every row: a row with quantity left beats a selected row
                // without; an exact grade beats a non-exact one; otherwise the smaller priority
                // distance wins, and on a tie the lower priority number. Item priority 2 with
                // lines at 1 and 3 therefore picks 1.
                for (int crtRow = 0; crtRow < linesTable.getTableModel().getDataArray().size(); crtRow++) {
                    WorkOrderLine crtWOL = (WorkOrderLine) (linesTable.getTableModel().getDataArray().get(crtRow));
                    int crtPriority = crtWOL.getRequestedGrade().getPriority();
                    int selectedPriority = selectedWOL.getRequestedGrade().getPriority();
                    // Only rows that pass the unique-coding filter and have a product and size
                    // match can replace the selection.
                    if (((crtWOL.getQuantityTODO() > 0 && selectedWOL.getQuantityTODO() <= 0)
                            || (uniqueItemGrade != null && crtWOL.getRequestedGrade().equals(uniqueItemGrade) && !selectedWOL.getRequestedGrade().equals(uniqueItemGrade))
                            || (!crtWOL.getRequestedGrade().equals(uniqueItemGrade) && !selectedWOL.getRequestedGrade().equals(uniqueItemGrade) && Math.abs(crtPriority - uniqueItemPriority) < Math.abs(selectedPriority - uniqueItemPriority))
                            || (!crtWOL.getRequestedGrade().equals(uniqueItemGrade) && !selectedWOL.getRequestedGrade().equals(uniqueItemGrade) && Math.abs(crtPriority - uniqueItemPriority) == Math.abs(selectedPriority - uniqueItemPriority) && crtPriority < selectedPriority))
                            && (crtWOL.isCodeUniquely() || !uniquelyCodedLines)
                            && wolMatchingList.get(crtRow).product != MyWolMatching.Product.INEXACT
                            && wolMatchingList.get(crtRow).sizeDefinition != MyWolMatching.SizeDefinition.INEXACT) {

                        selectedRow = crtRow;
                        selectedWOL = crtWOL;

                    }
                }
            }
        }
        // Checks that need both a graded item and a line: lease items and owned items sold again.
        if (uniqueItemGrade != null && selectedWOL != null) {
            try {

                ProductListPerCustomer thisPLPC;
                // Product list entry of the chosen line for the delivery date; billing method 5 is
                // not treated as rental here.
                thisPLPC = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customer.getID(), selectedWOL.getProduct().getID(), selectedWOL.getSizeDefinition().getID(),
                        selectedWOL.getFinishingMethod().getID(), ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
                boolean rentalStatus = (thisPLPC != null && thisPLPC.getBillingMethod() != 5);
                // A rental line cannot take the form's current item when it carries lease weeks;
                // the error panel is shown and -1 returned.
                if (rentalStatus && ui.getLeaseWeeks() != null) {
                    panelAssignIDCode.showErrorPanel();

                    JOptionPane.showMessageDialog(parentPanel, res.getString("msgGarment_NOT_Accepted") + "\n"
                            + res.getString("msg_nGarment_is_related3"),
                            res.getString("msgError2"), JOptionPane.ERROR_MESSAGE);
                    panelAssignIDCode.showNormalPanel();
                    return new SelectedWOLWrapper(-1, selectedWOL);

                }

                //Check whether an item already owned by the customer would be sold again.
                if (!direct) {
                    // An owned item is sold again when the entry sells automatically or the
                    // selected reason code has inventory trigger 9.
                    ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
                    if (((thisPLPC != null && thisPLPC.isAutomaticSales()) || (reasonCode != null && reasonCode.getInventoryTrigger() == 9)) && (ui != null) && ui.isCustomerOwned()) {
                        // allowCOGSales 0 refuses with -11; 1 asks, and a No answer (option 1)
                        // also gives -11.
                        if (allowCOGSales == 0) {
                            panelAssignIDCode.showErrorPanel();
                            JOptionPane.showMessageDialog(this, res.getString("msgErrSoldTwice"), res.getString("msgError2"), JOptionPane.ERROR_MESSAGE);
                            panelAssignIDCode.showNormalPanel();
                            return new SelectedWOLWrapper(-11, selectedWOL);
                        }
                        else {
                            if (allowCOGSales == 1) {
                                panelAssignIDCode.showErrorPanel();
                                if (1 == JOptionPane.showConfirmDialog(this, res.getString("msgCOGSoldTwice"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION)) {
                                    panelAssignIDCode.showNormalPanel();
                                    return new SelectedWOLWrapper(-11, selectedWOL);
                                }
                                panelAssignIDCode.showNormalPanel();
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                // Any failure in these checks is logged and the scan treated as having no matching
                // line.
                ExceptionHandler.handleWithLogOnly(ex, "");
                return new SelectedWOLWrapper(-1, null);
            }
        }
        // The grade choice starts from the setting and can be changed by the dialog below.
        optionSelected = updateGradeUponIssue;
        if (selectedWOL != null) {
            int selectedPriority = selectedWOL.getRequestedGrade().getPriority();
            obvatia.bl.garment.QualityGrade selectedGrade = selectedWOL.getRequestedGrade();
            // A visible grade combo with a value overrides the line's requested grade.
            if (cmbQualityGrade != null && cmbQualityGrade.isVisible() && (cmbQualityGrade.getSelectedItem() != null)) {
                selectedPriority = ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getPriority();
                selectedGrade = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();
            }
            // Name of the item's grade for messages: its description, else its code, or empty when
            // there is no grade.
            String qualityGradeScanned
                    = (uniqueItemGrade == null) ? "" : scannedUI.getUniqueItemFixedInfo().getQualityGrade().getDescription(ABSSettings.getCurrentLanguage()) != null ? scannedUI.getUniqueItemFixedInfo().getQualityGrade().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : scannedUI.getUniqueItemFixedInfo().getQualityGrade().getCode();

            String qualityGradeSelected = selectedGrade.getDescription(ABSSettings.getCurrentLanguage()) != null
                    ? selectedGrade.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : selectedGrade.getCode();

            //if the scanned item has a different priority than the matching grade and the settings do not
            //allow the grade difference, the item cannot be issued.
            if ((uniqueItemPriority != selectedPriority) && (((!isDefaultUpdateGradeUponIssue && updateGradeUponIssue == 3) || (updateGradeUponIssue == 4 && uniqueItemPriority > selectedPriority)))) {
                // Example: with setting 4, an item of priority 3 against a selected priority 2 is
                // refused with -2, while priority 1 against 2 goes on.
                JOptionPane.showMessageDialog(this, resNonPool.getString("msgCannotIssue1") + " \"" + qualityGradeScanned + "\" " + resNonPool.getString("msgCannotIssue2") + " \"" + qualityGradeSelected + "\"", res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return new SelectedWOLWrapper(-2, null);
            }

            // Defaults to 9 when the lookup fails. The user is involved when the highest reserved
            // priority number is above the item's or when the item's priority number is above the
            // selected one.
            int highestPriorityReserved = 9;
            try {
                highestPriorityReserved = ProxyAppServer.getInstance().getStockRoomMgr().getHighestPriorityReserved(selectedWOL.getID());
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "Issue");
            }
            //verify q grade
            if ((highestPriorityReserved > uniqueItemPriority) || (uniqueItemPriority > selectedPriority)) {
                //let the user choose how to handle the grade difference
                if (isDefaultUpdateGradeUponIssue) {
                    // Only with the default setting does the dialog appear; its message says
                    // whether the item grade is lower or higher than the requested one.
                    String strLH = "";
                    if (uniqueItemPriority > selectedPriority) {
                        strLH = resPool.getString("msglower");
                    }
                    if (uniqueItemPriority < selectedPriority) {
                        strLH = resPool.getString("msghigher");
                    }
                    String message = resNonPool.getString("msgGrade_of_item") + " \""
                            + qualityGradeScanned + "\" " + resNonPool.getString("msgIs") + " " + strLH + " " + resNonPool.getString("msgthan_requested_grade") + " \"" + qualityGradeSelected + "\" ";
                    // The dialog is modal, so getOption reads the answer after the user closes it;
                    // option 3 cancels with -2.
                    IssueGradeWOOptionPane chooseActionForm = new IssueGradeWOOptionPane(this.getParentFrame(), qualityGradeScanned, qualityGradeSelected, message, optionSelected);
                    optionSelected = chooseActionForm.getOption();
                    if (optionSelected == 3) {
                        return new SelectedWOLWrapper(-2, null);
                    }
                }
                //ask for confirmation before the grade is changed
                if ((updateGradeUponIssue != 4) && (highestPriorityReserved != uniqueItemPriority)
                        && isDefaultUpdateGradeUponIssue) {
                    // A confirmation follows unless the setting is 4 or the reserved priority
                    // equals the item's; anything but Yes cancels with -2.
                    if (0 != JOptionPane.showConfirmDialog(this, resNonPool.getString("msgGarment_NOT_Accepted4"), res.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
                        return new SelectedWOLWrapper(-2, null);
                    }
                }
                //yes update grade on item
                if ((uniqueItemPriority > selectedPriority) && (optionSelected == 2)) {
                    // Option 2 on a worse-graded item changes the item's grade in memory to the
                    // selected grade before the issue.
                    scannedUI.getUniqueItemFixedInfo().setQualityGrade(selectedGrade);
                }
            }
        }

        //Check if the selected size is not the same as the scanned size but is found in the alternative list
        //of the selected size....if it is ok continue if not ok the user will have to scan another item.
        if (selectedWOL == null) {
            // Without a line there are no alternatives to check.
            alternativeSizes = new ArrayList();
        } else {
            try {
                alternativeSizes = ProxyAppServer.getInstance().getProductMgr().
                        getAllAlternativeSizesForProductSize(selectedWOL.getSizeDefinition().getID(),
                        selectedWOL.getProduct().getID());
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "");
            }
        }
        // Looks for the form's current item size among the alternatives of the chosen line.
        for (Iterator itAlt = alternativeSizes.iterator(); itAlt.hasNext();) {
            obvatia.bl.product.SizeDefinition sd = (obvatia.bl.product.SizeDefinition) itAlt.next();
            if (sd.getID() == ui.getSizeDefinition().getID()) {
                alternativeSizeFound = sd;
                break;
            }
        }
        // An alternative size on a line with nothing left gives -5; otherwise the user must
        // confirm, and No gives -4.
        if ((selectedWOL != null) && (alternativeSizeFound != null)) {
            if (selectedWOL.getQuantityTODO() <= 0) {
                return new SelectedWOLWrapper(-5, selectedWOL);
            }
            int option = JOptionPane.showConfirmDialog(this, res.getString("msgAlternative1") + " " + alternativeSizeFound.getCode() + ", " + res.getString("msgAlternative2") + " " + selectedWOL.getSizeDefinition().getCode() + res.getString("KEY"), res.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
            if ((option != JOptionPane.YES_OPTION)) {
                return new SelectedWOLWrapper(-4, selectedWOL);
            }
        }

        //If the scanned item is unfinished and a Work Order Line has been selected,
        //the user has to confirm the length of the selected Work Order Line.
        if (selectedWOL != null && scannedUI.getSizeDefinition().isUnfinishedLength()) {
            // Every unfinished-length item needs the chosen line's length confirmed here; No gives
            // -3.
            int option = JOptionPane.showConfirmDialog(this, resWorkOrder.getString("Unfinished_length") + " " + selectedWOL.getSizeDefinition().getLength() + resWorkOrder.getString("KEY"), resWorkOrder.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
            if (option != JOptionPane.YES_OPTION) {
                return new SelectedWOLWrapper(-3, selectedWOL);
            }
        }
        return new SelectedWOLWrapper(selectedRow, selectedWOL);
    }

    /**
     * Search the currently selected working order line is correct for the FixedUnique Object.
     * If not, prompts to change to the correct one (if any).
     */
    private boolean selectMatchingWorkOrderLine(UniqueItem ui) {
        // Reset so a substitute flag from the previous scan does not carry over.
        substitute = false;

        try {
            // Only uniquely coded lines can match a scan here.
            SelectedWOLWrapper selectedRowWrapper = getMatchingWorkOrderLineIndex(this, ui, tablePanel, true);
            WorkOrderLine wol = selectedRowWrapper.getCurrentWOL();
            int selectedRow = selectedRowWrapper.getCurrentLine();
            System.out.println("1. selROw=" + tablePanel.getTable().getSelectedRow());

            // A real row is selected in the table and the match rerun when the selected object
            // differs from the line found.
            if (selectedRow >= 0) {
                tablePanel.setSelectedModelIndex(selectedRow);
                if ((wol == null) || !wol.equals(tablePanel.getSelectedObject())) {
                    // get information again for the new selected row.
                    selectedRowWrapper = getMatchingWorkOrderLineIndex(this, ui, tablePanel, true);
                    selectedRow = selectedRowWrapper.getCurrentLine();
                }

                // The selected line still needs a product list entry and a wearer inventory, both
                // filled when its details were mapped.
                if ((productListPerCustomer == null) || (wearerInventory == null)) {
                    return false;
                }

                // In direct issue with substitution allowed, a matching scan still records the
                // scanned product, size and grade as substitute.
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

                // These codes mean the user already answered a dialog, so the scan is just refused
                // without another message.
                if ((selectedRow == -4) || (selectedRow == -2) || (selectedRow == -11)) {
                    return false;
                } else if (selectedRow == -5) {
                    // -5 gets its own warning that the line is fully issued.
                    JOptionPane.showMessageDialog(getParentFrame(),
                            res.getString("Work_order_line_is"),
                            res.getString("msgWarning"),
                            JOptionPane.WARNING_MESSAGE);

                    return false;
                }
                else if (allowSubstitute && (direct || btnSubstitute.isEnabled())) {
                    // substitute product
                    substituteProduct = new SubstituteProduct();
                    // No usable match but substitution allowed: the scanned product, size and
                    // grade become the substitute and the scan is accepted.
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
                    // Otherwise the scan is refused with the scanned product code, description and
                    // size in the message.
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
            // Any exception is handled and the scan refused.
            ExceptionHandler.handle(e);
        }
        return false;
    }

    @Override
    protected void refreshRentDates() {
        // Option 1 and options 4 and 5 require both dates; options 2 and 3 fix the start to its
        // default and clear the end date. Options 4 and 5 leave the start editable unless
        // determineStartRent is 1, and any other option leaves the fields as they are.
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

    protected Date getDefaultStartDateRent() {
        // Needs crtWorkOrder. When determineStartRent is set and the order has a start rent date:
        // setting 2 prefers the line's date, options 2 and 3 use today, and otherwise the order's
        // date is returned.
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
			// Otherwise the line's own date is used, then today for option 1, else null.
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
        // Checks run in order: not zero, a line selected, within the remaining quantity, the
        // wearer budget, passive stock and reservations, then the superclass checks for wearer
        // orders.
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
        	// The quantity is above the remaining quantity or nothing is left: without the setting
        	// this is an error, with it the user must confirm.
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
        // The customer is loaded again to see whether wearer garment budgets apply; a failed load
        // leaves poNew null and skips this check.
        if (((moduleWearerGarmentBudget && (toDoQty < quantity) && (toDoQty > 0)) || (direct && !isWorkOrderPool() && allowIssueMoreThanRequestSetting)) ){
            PersistentObject poNew = null;
            try {
                poNew = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfo(customer.getID());
            } catch (Exception ex) {                	
            }
            if ((toDoQty < quantity) && (poNew != null) && (((Customer) poNew).isWearerGarmentsBudget())) {
                JOptionPane.showMessageDialog(this,
                        res.getString("msgNoMoreIssue"),
                        res.getString("msgError2"),
                        JOptionPane.ERROR_MESSAGE);

                return false;
            }
        }
        // A quantity above a positive remainder, for example 3 against 2, is refused without the
        // setting and asked again with it, after the prompt above.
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
            // Non-direct, non-unique passive-stock issues outside purchase order receiving and
            // pick lists need enough non-unique stock for the quantity.
            return false;
        }
        // The same kind of product also needs a work order line reservation, unless it is a
        // substitute or work order picking is used.
        if(!direct
                && (crtWorkOrderLine.getProduct().isRecordPassiveStock()) && (!substitute)
                && (!bIsUseWorkOrderPicking)
                && (!JIssuePoolItem.existsWorkOrderlineReservation(this, crtWorkOrderLine.getID()))){
                return false;
        }
        // Pool orders skip the superclass quantity check.
        if(!isWorkOrderPool()){
        	return super.doValidateQuantity(quantity);
        } else {
        	return true;
        }
    }

	@Override
    protected boolean validateObject() {
        // The superclass validation must pass first.
        boolean validate = super.validateObject();
        if (!validate) {
            return false;
        } else {	
			// Wearer orders need a product list entry and a wearer inventory; issuePool is set by
			// doProcessAssign before this runs.
			if ((productListPerCustomer == null) || (wearerInventory == null)) {
				if (!issuePool) {
					JOptionPane.showMessageDialog(tablePanel, res.getString("msgProduct_is_not_in1"), res.getString("msgWarning"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
            }
			// For stock orders with deliverFrom 2 under advanced picking with registered picking
			// from stock, the line must be on a pick list with status 30 or 50; the answer is also
			// kept in the field that later checks and issue calls read.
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
					// A failed lookup is handled and validation still passes.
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
    	// false also when the lookup fails.
    	boolean b=false;
    	try {
    	b=ProxyAppServer.getInstance().getProductMgr().isAlternativeForSize(sizeDefID,alternativeSIzeToCheck);
    	} catch (Exception ex){
    		ExceptionHandler.handle(ex);
    	}
		
		return b;
    }

    
    @Override
    protected boolean doProcessAssign() {
    	try{
    	    // The wait cursor is always restored in finally, whichever path returns or throws.
    	    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    	// Orders with a wearer employment use the non-pool path; the others use the pool path,
	    	// and issuePool records which one.
	    	if(crtWorkOrder.getWearerEmployment() != null) {
	    		issuePool = false;
	    		return processAssignNonPool();
	    	} else {
	    		issuePool = true;
	    		return processAssignPool();
	    	}
		}finally{
			setCursor(Cursor.getDefaultCursor());
		}		
    }

  protected boolean processAssignNonPool() {
    // Issues the current line to a wearer. The superclass and validateObject checks come first,
    // then substitute or phase-in handling, reservations, modifications, ID code, labels and
    // emblems, then the scan manager calls, and last the counters, status and completion handling.
    if (!super.doProcessAssign()) {
      return false;
    }

    try {
      if (!validateObject()) {
        return false;
      }

      // Working copy of the wearer inventory; a phase-in conversion below replaces it.
      WearerInventory wiForIssue = (WearerInventory) wearerInventory.makeCopy();
      DTONumber2 dtoPhaseInQty = null;

      // Starts from the line's coding and may drop to non-unique issue below when non-unique
      // reservations exist.
      boolean issueUnique = isCodeUniquely();

      /*
       * Set the direct flag depending on what options user selected
       * was and if the wearer inventory exist or
       * not
       */
      if (panelAssignIDCode.isGenerateSelected()) {
        // When generating codes, the direct flag follows the order again, and isDirectIssue also
        // refreshes existsUi.
        direct = isDirectIssue();
      }

      // checking if there is enough emblem item quantity on stock
      ArrayList uiEmblemLines = null;

      boolean updateUniqueItemProductSize = false;
      boolean issueDirectSubstituteAsFromStock = false;

      // Stock is handled on the line's product and issued size, or on the substitute when there is
      // one.
      obvatia.bl.product.Product productForStockHandling = crtWorkOrderLine.getProduct();
      obvatia.bl.product.SizeDefinition sizeDefForStockHandling = issuedSize;
      // Days the item was already in circulation; they are taken off the rent end date in every
      // issue call, so an end date of the 30th with 5 days becomes the 25th.
      int daysInCirculationPrevIssue = 0;
      if (ui != null && ui.getUniqueItemFixedInfo() != null) {
        daysInCirculationPrevIssue = ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue();
      }

      if (substitute) {
        productForStockHandling = substituteProduct.getProduct();
        sizeDefForStockHandling = substituteSize.getSize();

        // Same product and size needs a scanned item whose product and size equal the line's.
        boolean sameProductSize = ui != null && substituteProduct.getProduct().equals(crtWorkOrderLine.getProduct())
            && substituteSize.getSize().equals(issuedSize);

        if (dlgIssueSubstitute != null) {
          dlgIssueSubstitute.dispose();
        }

        // The change button is offered for the same product and size only with a scanned item, and
        // for a different one also when the ALLOWCHANGEISSUESUBSTITUTE value is not 0.
        boolean enableChangeBtn = sameProductSize ? (ui != null) : (allowChangeIssueSubtitute == 0 ? (ui != null) : true);

        ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
        // Substitution needs a product list entry without automatic sales, a reason code without
        // trigger 9 and a wearer without a garment dispenser.
        boolean enableSustitute = productListPerCustomer == null ? false
            : !productListPerCustomer.isAutomaticSales() && reasonCode.getInventoryTrigger() != 9
                && wearerEmployment.getGarmentDispenser() == null;

        // The scanned item's grade replaces the combo grade when the item has fixed info.
        obvatia.bl.garment.QualityGrade qg = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();
        if (ui != null && ui.getUniqueItemFixedInfo() != null) {
          qg = ui.getUniqueItemFixedInfo().getQualityGrade();
        }

        obvatia.bl.garment.QualityGrade scannedGrade = substituteSize.getQualityGrade();
        if (ui != null && ui.getUniqueItemFixedInfo() != null) {
          scannedGrade = ui.getUniqueItemFixedInfo().getQualityGrade();
        }

        obvatia.bl.garment.QualityGrade requestedGrade = (cmbQualityGrade != null)
            ? ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem())
            : crtWorkOrderLine.getRequestedGrade();

        // Grades are compared by ID; equal product, size and grade need no decision dialog.
        boolean sameProductSizeGrade = sameProductSize && (scannedGrade.getID() == requestedGrade.getID());

        ProductConversionSize pcs = null;
        try {
          wearerInventory.getProduct().getID();
          // Looks for a product conversion on this line that the substitute could satisfy.
          pcs = ProxyAppServer.getInstance().getGarmentMgr().getProductConversionForIssueSubstitute(
              crtWorkOrderLine.getID(), 0);
        } catch (Exception ex) {
          ExceptionHandler.addToLog("JWOIssueGarments.doProcessAssign() direct = " + direct + ", substitute="
              + substitute + "ui=" + ui + ". Error when retrieving productConversion: " + ex.getMessage());
          ExceptionHandler.handle(ex);
        }

        // When the scanned item is the conversion's destination product, in its size or an
        // alternative of it, the issue becomes a phase-in instead of a substitute.
        if (pcs != null && pcs.getProductConversion() != null && pcs.getDestinationSizeDefinition() != null // test of nulls
            && ui != null && ui.getProduct().getID() == pcs.getProductConversion().getDestinationProduct().getID()
            && (pcs.getDestinationSizeDefinition().getID() == ui.getSizeDefinition().getID() || isAlternativeForSize(
                ui.getSizeDefinition().getID(), pcs.getDestinationSizeDefinition().getID()))) {

          // ID -1 means no phase-in wearer inventory exists for the destination, so the user is
          // told and the issue stops.
          if (pcs.getID() == -1) {
            JOptionPane.showMessageDialog(this, res.getString("msgPhaseInWearerInventory1") + " "
                + pcs.getProductConversion().getDestinationProduct().getCode() + "/"
                + pcs.getDestinationSizeDefinition().getCode() + " " + res.getString("msgPhaseInWearerInventory2"));
            clearSubstituteProductSize();
            return false;
          }
          // the ID gets initialized from pcs.getID()
          wiForIssue = new WearerInventory(pcs.getID());

          // The DTO carries the conversion ID, the current wearer inventory ID and the destination
          // finishing method for the from-stock issue call.
          dtoPhaseInQty = new DTONumber2(pcs.getID(), wearerInventory.getID(), -1, null);
          dtoPhaseInQty.setID(pcs.getID());
          dtoPhaseInQty.setNumber(wearerInventory.getID());// wearerInventoryID
          dtoPhaseInQty.setNumber2(pcs.getDestinationFinishingMethodID());// destinationFinishingMethodID

          // The substitute is dropped because the phase-in data now describes the issue.
          clearSubstituteProductSize();
        } else if (!sameProductSizeGrade) {
          setSubstituteProductSize(substituteProduct, substituteSize);
          int answer = -1;

          // same product/size without a default for updating the grade upon issue: no dialog
          boolean singleDefaultOptionAvailable = !isDefaultUpdateGradeUponIssue && sameProductSize;

          if (singleDefaultOptionAvailable) {
            if (updateGradeUponIssue == 1) {
              // update the unique item without asking
              answer = 2;
            }
          } else {
            // The dialog shows both product, size and grade pairs and returns the user's answer.
            dlgIssueSubstitute = new IssueSubstituteDecisionDlg(getParentFrame(), allowSubstitute,
                substituteProduct.getProduct(), substituteSize.getSize(), crtWorkOrderLine.getProduct(), issuedSize, qg,
                crtWorkOrderLine.getRequestedGrade(), enableChangeBtn, sameProductSize, enableSustitute);

            answer = dlgIssueSubstitute.getAnswer();
          }
          if (answer == 1) {
            Flag f = null;
            try {
              // Auto flag 12 must exist for a substitute to be issued; without it the user is told
              // and the issue stops.
              f = ProxyAppServer.getInstance().getScanMgr().getAutoFlag(12);
            } catch (Exception ex) {
              ExceptionHandler.handle(ex);
            }
            if (f == null) {// f is the "substitute" flag
              JOptionPane.showMessageDialog(this, res.getString("msgAutoFlagSubstitute"));
              clearSubstituteProductSize();
              return false;
            }

            substitute = true;

            try {
              // Full product data is loaded for the substitute before stock handling reads it.
              substituteProduct.setProduct((obvatia.bl.product.Product) ProxyAppServer.getInstance().getProductMgr()
                  .getProductInfo(substituteProduct.getProduct().getID()));
            } catch (Exception ex) {
              ExceptionHandler.handle(ex);
            }

            // A direct substitute is issued as if from stock.
            if (direct) {
              issueDirectSubstituteAsFromStock = true;
            }
          } else if (answer == 2) {
            // Answer 2 issues the scanned item as the line's own product and size and updates the
            // item.
            clearSubstituteProductSize();
            updateUniqueItemProductSize = true;
            if (direct) {
              issueDirectSubstituteAsFromStock = true;
            }
          } else if (answer == 3 || answer == 0) {
            // cancel & change both leaves the user
            // to change the product code -> return false
            clearSubstituteProductSize();
            return false;
          }
        } else {
          // Same product, size and grade: no substitute; in direct issue it still goes the
          // from-stock way.
          clearSubstituteProductSize();
          if (direct) {
            issueDirectSubstituteAsFromStock = true;
          }
        }
      } else {
        // Emblems are checked only on non-substitute issues whose line has emblem templates.
        if (emblemTemplateLines != null && emblemTemplateLines.size() > 0) {
          // A quantity of 0 means one scanned item.
          int qty = panelAssignIDCode.getQuantity();
          if (qty == 0) {// quantity not used
            qty = 1;
          }
          uiEmblemLines = ProxyAppServer.getInstance().getScanMgr()
              .getUniqueIemEmblemsToAttachWOL(crtWorkOrderLine.getID(), ui != null ? ui.getID() : -1);
          // With option below 2, the emblem stock must cover the quantity or the issue stops.
          if (ssConfirmEmblemOption < 2
              && !EmblemAttachDlg.checkAvailableStockEmblems(this, qty, uiEmblemLines)) {
            return false;
          }
        }
      }

      // In scan mode a fully issued line is refused without the setting and needs confirmation
      // with it; restoreColor is set so the panel colour is reset after the scan.
      if (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 && crtWorkOrderLine != null
          && crtWorkOrderLine.getQuantityTODO() <= 0) {
        // see if the issue more than request setting is checked
        if (!allowIssueMoreThanRequestSetting) {
          panelAssignIDCode.showErrorPanel();

          JOptionPane
              .showMessageDialog(this, res.getString("msgWork_orderline"), res.getString("msgError1"), JOptionPane.ERROR_MESSAGE
              );
          restoreColor = true;
          return false;
        } else {
          if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, res.getString("msgWork_orderline") + "\n"
              + res.getString("msg_nAre_you_sure_you"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION)) {
            restoreColor = true;
            return false;
          }
        }
      }

      ArrayList stockReservations = null;

      long qtyNonUnique = 0;

      // Sums the non-unique quantity over all mixed reservations; reservations of 2 and 3 give 5.
      ArrayList reservationsNU = this.getMixedStockReservationsPerGrade();
      if (reservationsNU != null && reservationsNU.size() > 0) {
        for (int j = 0; j < reservationsNU.size(); j++) {
          qtyNonUnique += ((StockReservationPerGrade) reservationsNU.get(j)).getQtyNonUnique();
        }
      }

      // In scan mode, a uniquely coded line scanned with a code that is not an existing item
      // becomes a non-unique issue when non-direct and non-unique reservations exist.
      if (!panelAssignIDCode.isGenerateSelected()) {
        if (issueUnique && (existsUi == null || existsUi.booleanValue() == false)) {
          if (issueUnique && !direct && qtyNonUnique > 0) {
            issueUnique = false;
          }

          long deliverFrom = crtWorkOrder.getDeliverFrom();
          // deliverFrom 2 with no non-unique stock available sets one direct item; otherwise
          // quantDirect stays as it was.
          quantDirect = ((deliverFrom == 2) && (getAvailableNUStock() == 0)) ? 1 : quantDirect;
        }
      }
      /*
       * Two cases - cancel in stock reservation form or
       * int not checked (quantity needed cannot be alocated) - stop and do
       * no checks If stock reservation OK, then go on with issuing...
       */
      if (!calledFromReceiveItemsFromPO
          && (!direct && (!hasADVANCEDPICKING || !crtWorkOrder.getProcessingStockRoom().isRegisterPickingForWorkorder()))
          && (!issueUnique || panelAssignIDCode.isGenerateSelected()) && substituteProduct == null
          /*
           * we don't record anything on the primary product/size, because in case of substitute
           * product/size = complements to original product/size. what is important is here
           * substituteProduct/Size
           */
          && crtWorkOrderLine.getProduct().isRecordPassiveStock()) {
        // Reached for non-direct, non-unique or generated, non-substitute issues of passive-stock
        // products without registered work order picking and outside purchase order receiving; the
        // stock to use is chosen per grade.
        StockRoom defaultStockRoom = (getCurrentObject() != null) ? ((WorkOrder) getCurrentObject()).getProcessingStockRoom()
            : null;
        // determine stock allocation per grade
        if (nuForm != null) {
          // An earlier dialog is closed before a new one is built.
          nuForm.dispose();
          nuForm = null;
        }

        obvatia.bl.garment.QualityGrade grade = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();

        nuForm = new StockReservationPerGradeNUForm(getParentFrame());

        // Boolean null means the product has no alternative size reservation, so that check was
        // not made.
        boolean existsWOLRForUnfSize = false;
        Boolean existsWOLRForAlternativeSize = null;

        // check for existing work order line reservations (unfinished and alternative sizes)
        try {
          if (crtWorkOrderLine.getSizeDefinition().getUnfinishedSizeDefinition() != null) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("sizeDefID", 1, crtWorkOrderLine.getSizeDefinition()
                .getUnfinishedSizeDefinition().getID(), 9);
            sc.addCondition("productID", 1, crtWorkOrderLine.getProduct().getID(), 9);
            sc.addCondition("stockType", 1, 1, 9);
            sc.addCondition("workOrderLineID", 1, crtWorkOrderLine.getID(), 9);
            existsWOLRForUnfSize = ProxyAppServer.getInstance().getStockRoomMgr().existsWorkOrderlineReservation(sc);
          }

          if (crtWorkOrderLine.getProduct().isAlternativeSizeReservation()) {
            existsWOLRForAlternativeSize = ProxyAppServer.getInstance().getStockRoomMgr()
                .existsWorkOrderlineReservationForAlternativeSize(crtWorkOrderLine.getSizeDefinition().getID(),
                    crtWorkOrderLine.getProduct().getID(), 1, crtWorkOrderLine.getID());
          }
        } catch (Exception ex1) {
          // A failed lookup shows a dialog and leaves both flags as they were.
          ExceptionHandler.handleWithDialog(ex1, "WorkOrderLineRes not found!");
        }

        // The dialog is skipped only with exactly one reservation holding a positive non-unique
        // quantity; reservations of size 2, or one with 0, open it.
        if (reservationsNU == null || (reservationsNU != null && reservationsNU.size() != 1)
            || (reservationsNU != null && reservationsNU.size() == 1 && ((StockReservationPerGrade) reservationsNU.get(0))
                .getQtyNonUnique() <= 0)) {
          // A quantity of 0 is passed as 1, the single scanned item.
          nuForm.show(productForStockHandling, sizeDefForStockHandling,
              (panelAssignIDCode.getQuantity() == 0 ? 1 : panelAssignIDCode.getQuantity()), customer,
              productListPerCustomer.isCustomerRelated(), grade, existsWOLRForUnfSize, existsWOLRForAlternativeSize,
              defaultStockRoom, crtWorkOrderLine.getID());

          if (nuForm.isCancel()) {
            return false;
          }

          // The dialog decides the reservations to use and how many items go direct.
          stockReservations = nuForm.getStockReservations();
          quantDirect = nuForm.getIssueDirectQty();
        } else {
          // a single reservation with non-unique quantity is used as it is
          stockReservations = reservationsNU;
          // The single reservation is reused: its ordered non-unique count rises by 1 for a unique
          // line issued as non-unique, or by the quantity when generating.
          if (isCodeUniquely() && !issueUnique && !direct) {
            ((StockReservationPerGrade) reservationsNU.get(0)).setQtyNonUniqueOrdered(((StockReservationPerGrade) reservationsNU
                .get(0)).getQtyNonUniqueOrdered() + 1);
          } else if (panelAssignIDCode.isGenerateSelected()) {
            ((StockReservationPerGrade) reservationsNU.get(0)).setQtyNonUniqueOrdered(((StockReservationPerGrade) reservationsNU
                .get(0)).getQtyNonUniqueOrdered() + panelAssignIDCode.getQuantity());
          }
          // Everything comes from that reservation, so nothing goes direct.
          quantDirect = 0;
        }
      }
      // this is to record appropriate stock for substitute
      if (((!calledFromReceiveItemsFromPO
          && (!direct && (!hasADVANCEDPICKING || !crtWorkOrder.getProcessingStockRoom().isRegisterPickingForWorkorder()))
          && !issueUnique && substituteProduct != null)
          || (!calledFromReceiveItemsFromPO && direct && panelAssignIDCode.isGenerateSelected() && substituteProduct != null))
          && substituteProduct.getProduct().isRecordPassiveStock()) {
        // Without a processing stock room, the stock room with the highest priority for this line
        // in the current business unit is used.
        StockRoom defaultStockRoom = crtWorkOrder.getProcessingStockRoom();
        if (defaultStockRoom == null) {
          // we have no default stock room - fetch a
          // default stockroom in which we base our actions
          defaultStockRoom = ProxyAppServer.getInstance().getStockRoomMgr()
              .getStockRoomWithHigherPriorityForWOL(ABSSettings.getCurrentBusinessUnit().getID(),
                  crtWorkOrderLine.getID());
        }
        // determine stock allocation per grade

        if (nuForm != null) {
          nuForm.dispose();
          nuForm = null;
        }

        // The substitute dialog has no customer and is not customer-related; it uses the
        // substitute's grade.
        nuForm = new StockReservationPerGradeNUForm(MainFrame.getInstance());
        nuForm.show(productForStockHandling, sizeDefForStockHandling,
            (panelAssignIDCode.getQuantity() == 0 ? 1 : panelAssignIDCode.getQuantity()), null, false,
            substituteSize.getQualityGrade(), false, null, defaultStockRoom, true);
        if (nuForm.isCancel()) {
          return false;
        }

        stockReservations = nuForm.getStockReservations();
        quantDirect = nuForm.getIssueDirectQty();
      }

      ArrayList confirmModifications = new ArrayList();
      ArrayList uiFlagMissingModifications = new ArrayList();
      // Flags already on the item are kept and extended with missing modifications.
      if (ui != null && ui.getAllUniqueItemFlags() != null) {
        uiFlagMissingModifications = ui.getAllUniqueItemFlags();
      }

      // Without a substitute, modifications on the line or the item must be confirmed; cancelling
      // returns true without issuing anything.
      if (!substitute && (oneModificationExist()
          || (ui != null && ui.getAllUniqueItemModifications() != null && ui.getAllUniqueItemModifications().size() != 0))) {
        if (ui != null && ui.getAllUniqueItemModifications() != null) {
          confirmModifications = ui.getAllUniqueItemModifications();
        }
        ConfirmModificationsDlg dlg = new ConfirmModificationsDlg(getParentFrame(),
            crtWorkOrderLine.getProduct().getID(), allModifications, confirmModifications);
        if (!dlg.isOk()) {
          return true;
        }

        /**
         * use hour glass from this point
         */
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (dlg.getUIFlagMissingModifications() != null && dlg.getUIFlagMissingModifications().size() > 0) {
          uiFlagMissingModifications.addAll(dlg.getUIFlagMissingModifications());
        }
      }
      /*
       * if start date description is visible, ask user for the date of free of charge flag to be
       * put on garment. Otherwise, default is current date
       */
      boolean freeOfChargeFlagPut = false;
      // The free-of-charge flag starts today unless the dialog below picks another date.
      Date flagStartDate = new Date(System.currentTimeMillis());

      if (txtStartDateDescription.isVisible()) {
        // show dialog to select the start date of the free of charge flag
        AutomaticFlag autoFlag = ProxyAppServer.getInstance().getScanMgr().getAutomaticFlag(5);
        // The date is asked only when automatic flag 5 has a flag configured.
        if (autoFlag.getFlag() != null) {
          DescriptionObject dObj = autoFlag.getFlag().getDescription(ABSSettings.getCurrentLanguage());
          IssueFreeOfChargeDlg dlg = new IssueFreeOfChargeDlg(getParentFrame(), dfDeliveryDate.getSQLDate(), dObj == null ? null
              : dObj.getDescription());
          flagStartDate = dlg.getSelectedDate();
          freeOfChargeFlagPut = true;
        }
      }

      String IDCode = panelAssignIDCode.getIDCode();
      // in case of a unique item pool use pre-selected unique item to set his code
      if (isCodeUniquely() && panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 && IDCode == null) {
        // A scanned unique item with no typed code uses the item's own primary ID.
        IDCode = ui.getPrimaryID();
      }
      // A non-direct item with a temporary ID must get a new one: the wearer is set on it, the
      // serial ports are closed while ChangeIDCode runs and reopened in finally.
      if (ui != null && ui.getUniqueItemFixedInfo().isTemporaryID() && !direct) {
        // new ID is generated
        try {
          ui.setWearerEmployment(wearerEmployment);
          panelAssignIDCode.closeCOMPorts();

          if (changeIDCodeform != null) {
            changeIDCodeform.dispose();
          }
          changeIDCodeform = new ChangeIDCode(getParentFrame(), this, ProxyAppServer.getInstance().getConfigurationMgrHelper()
              .getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 1),
              ui, null, false);
          // The code used for the issue is the one ChangeIDCode put on the item.
          IDCode = ui.getPrimaryID();
        } catch (Exception ex) {
          ExceptionHandler.handleWithDialog(ex, ex.getMessage());
        } finally {
          try {
            panelAssignIDCode.openCOMPorts();
          } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, ex.getMessage());
          }
        }
      }

      // With printers per workstation, labels are chosen once per newly selected line: wearer
      // function layouts first, then customer layouts, loaded in full, then confirmed by the user.
      if (isPrinterDefinedPerWorkStation && newLineSelected) {
        newLineSelected = false;
        isWearerChanged = false;
        codeLabelLayout = null;
        nameLabelLayout = null;
        boolean selectDefaultNameLabelPrinting = getSelectDefaultNameLabelPrinting();
        if (wearerEmployment.getWearerFunction() != null) {
          codeLabelLayout = wearerEmployment.getWearerFunction().getCodeLabelLayout();
          nameLabelLayout = wearerEmployment.getWearerFunction().getNameLabelLayout();
        }
        if (codeLabelLayout == null) {
          codeLabelLayout = customer.getCodeLabelLayout();
        }
        if (nameLabelLayout == null) {
          nameLabelLayout = customer.getNameLabelLayout();
        }
        if (codeLabelLayout != null) {
          codeLabelLayout = (LabelLayout) ProxyAppServer.getInstance().getGarmentMgr()
              .genericLoad(codeLabelLayout.getID(), LabelLayout.class);
        }
        if (nameLabelLayout != null) {
          nameLabelLayout = (LabelLayout) ProxyAppServer.getInstance().getGarmentMgr()
              .genericLoad(nameLabelLayout.getID(), LabelLayout.class);
        }

        ConfirmPrintLabelsDialog confirmPrintLabels = new ConfirmPrintLabelsDialog(this.getParentFrame(), codeLabelLayout,
            nameLabelLayout, true, selectDefaultNameLabelPrinting, true, true);
        codeLabelLayout = confirmPrintLabels.getSelectedCodeLabelLayout();
        nameLabelLayout = confirmPrintLabels.getSelectedNameLabelLayout();
      }
      ArrayList confirmEmblems = new ArrayList();
      boolean putMissingFlag = false;
      Date missingFlagDate = null;
      String missingFlagRemark = null;

      // An item with emblems still attached must have them detached first; No stops the issue.
      if (ui != null && ProxyAppServer.getInstance().getScanMgr().shouldDetachEmblems(ui.getID(), -1, crtWorkOrderLine.getID())) {
        if (JOptionPane.showConfirmDialog(this, res.getString("msgRemoveEmblems"), res.getString("msgQuestion"),
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
          new DetachEmblemDialog(getParentFrame(), this, ui, null, 1,
              6, crtWorkOrderLine);
        } else {
          return false;
        }
      }

      // Emblem attachment for non-substitute issues: the missing-emblem flag is offered when that
      // auto flag exists, for unique lines when there is no item or it lacks auto flag 11, and for
      // others when no free-of-charge flag was put.
      if (emblemTemplateLines != null && emblemTemplateLines.size() > 0 && !substitute) {
        boolean showPutMissingFlag = false;
        if (autoFlagMissingEmblemDefined) {
          if (productListPerCustomer.isCodeUniquely()) {
            if (ui == null) {
              showPutMissingFlag = true;
            } else {
              showPutMissingFlag = !ProxyAppServer.getInstance().getScanMgr()
                  .hasAutoFlagDefined(ui.getID(), 11);
            }
          } else {
            showPutMissingFlag = !freeOfChargeFlagPut;
          }
        }

        int qty = panelAssignIDCode.getQuantity();
        if (qty == 0) {// quantity not used
          qty = 1;
        }

        // The attach dialog opens only with emblem lines and option above 0; cancelling stops the
        // issue.
        if (uiEmblemLines != null && ssConfirmEmblemOption > 0) {
          EmblemAttachDlg dlg = null;

          if (ssConfirmEmblemOption == 1) {
            dlg = new EmblemAttachDlg(getParentFrame(), uiEmblemLines, qty, showPutMissingFlag,
                5, null, productListPerCustomer.isCodeUniquely()
                    && panelAssignIDCode.isGenerateSelected(), crtWorkOrder.getProcessingStockRoom());
          } else {
            dlg = new EmblemAttachDlg(getParentFrame(), uiEmblemLines, qty, showPutMissingFlag,
                5, null, productListPerCustomer.isCodeUniquely()
                    && panelAssignIDCode.isGenerateSelected(), crtWorkOrder.getProcessingStockRoom());
          }
          if (!dlg.isOkPressed()) {
            return false;
          }
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

          // Chosen emblems and missing-flag details go into the issue call.
          confirmEmblems = dlg.getUIEmblems();

          putMissingFlag = dlg.isPutMissingFlag();
          missingFlagDate = dlg.getDate();
          missingFlagRemark = dlg.getRemark();
        }
      }
      if (requiredGrade == null) // if it's null then use the value from
                                 // default order panel
        requiredGrade = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();

      // Starts as the order's current status; each print step returns the new one.
      long newStatusID = ((WorkOrder) srfWorkOrder.getPersistentObject()).getStatus().getID();
      // Billing method 5 sends the issue as a lease item.
      boolean issueAsLeaseItem = (productListPerCustomer.getBillingMethod() == 5);

      { // replacement price
        // Replacement price is price type 3 of the entry, or of the substitute's entry for
        // substitutes, 0 when missing.
        double replacementPrice = 0;
        if (productListPerCustomer != null) {
          GenericPrice genericPrice = productListPerCustomer.getCurrentPrice(3);
          if (genericPrice != null) {
            replacementPrice = genericPrice.getPrice();
          }
        }
        if (substitute) {
          ProductListPerCustomer plpc = determinePLPCForSubstitute();
          replacementPrice = 0;
          if (plpc != null) {
            GenericPrice genericPrice = plpc.getCurrentPrice(3);
            if (genericPrice != null) {
              replacementPrice = genericPrice.getPrice();
            }
          }
        }
        // Pick list data comes from whichever parent form opened this one.
        PickListLineOrigin plo = null;
        if (this.getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) {
          plo = ((IssuePoolGarmentsDirectForm) this.getParentDataEntryForm()).pickListLineOrigin;
        } else if (this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
          plo = ((IssueGarmentsForm) this.getParentDataEntryForm()).pickListLineOrigin;
        }
        // A quantity of 0 means one scanned code, which is sent as quantity 0 below.
        int totalQty = panelAssignIDCode.getQuantity();
        boolean isIDCodeScanned = false;
        if (totalQty == 0) {// quantity not used
          totalQty = 1;
          isIDCodeScanned = true;
        }
        // Direct issue: one call for the whole quantity, unless chip-now-or-later secondary IDs
        // are used, which makes one call per item. Generating 3 items with chips gives 3 calls of
        // 1; without chips 1 call of 3.
        if (direct && !issueDirectSubstituteAsFromStock) {
          for (int qtyIssued = 0; qtyIssued < totalQty; qtyIssued++) {
            boolean isSecondaryIDScanned = false;
            // generate a new id code number (if no substitute)

            String primaryIdCode = panelAssignIDCode.getIDCode();
            // Chip option 1 on a generated unique item needs a secondary ID before the issue.
            if (isCodeUniquely() && this.allowChipNowLater > 0 && rbChipItems.getSelectedValue() == 1 && !isIDCodeScanned) {
              isSecondaryIDScanned = true;
              // An existing scanned item gets the secondary ID; otherwise a new primary code is
              // generated and a bare item built to carry it. A result below 1 drops the secondary
              // code.
              if (this.scannedUniqueItem != null && this.scannedUniqueItem.getPrimaryID() != null
                  && !this.scannedUniqueItem.getPrimaryID().equals("")) {
                if (addSecondaryID(this.scannedUniqueItem, true) < 1) {
                  this.secondaryIDCode = null;
                }
              } else {
                primaryIdCode = ProxyAppServer.getInstance().getScanMgr().generateIdCode(1);
                UniqueItem uiForAdd = new UniqueItemNonPool();
                uiForAdd.setPrimaryID(primaryIdCode);
                uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
                if (addSecondaryID(uiForAdd, true) < 1) {
                  this.secondaryIDCode = null;
                }
              }
            }

            ArrayList IDAndprintQueues = ProxyAppServer.getInstance().getScanMgr().issueNonPoolItemDirectWO(
                ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()),
                (this.txtRoute != null ? (txtRoute.getText() != null && txtRoute.getText().equals("")) ? -1
                    : txtRoute.getPersistenObjectID() : -1),
                wearerInventory.getID(), crtWorkOrderLine.getID(), getWorkOrderID(), wearerEmployment.getID(),
                processBusinessUnitID, isCodeUniquely(), ((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
                requiredGrade.getID(), ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getID(),
                cmbStartRent.getSelectedOption(), ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),// dfStartDateRent
                // end date minus the days in circulation at the previous issue
                ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(dfEndDateRent.getSQLDate(), -daysInCirculationPrevIssue)),
                ABSUtil.fromDateToLong(flagStartDate), // free of charge date
                txtStartDateDescription.isVisible(), txtEndDateDescription.isVisible(), cbCustomerRelated.isSelected(),
                (btnGroupDeliveryType.getSelectedValue() == 2), primaryIdCode,
                (!isIDCodeScanned ? !isSecondaryIDScanned ? totalQty : 1 : 0), confirmModifications,
                confirmEmblems, (codeLabelLayout == null) ? -1 : codeLabelLayout.getID(),
                (nameLabelLayout == null) ? -1 : nameLabelLayout.getID(), calledFromReceiveItemsFromPO, issueAsLeaseItem,
                replacementPrice,
                putMissingFlag, ABSUtil.fromDateToLong(missingFlagDate), missingFlagRemark, substituteProduct, substituteSize,
                stockReservations, issueDirectSubstituteAsFromStock, uniqueItemToBeReplacedId, uiFlagMissingModifications, 0,
                (this.getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) this
                    .getParentDataEntryForm()).pickListId : ((this.getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) this
                    .getParentDataEntryForm()).pickListId : -1), (plo == null) ? -1 : plo.getID(), secondaryIDCode,
                (txtStop != null ? txtStop.getPersistenObjectID() : -1), null,
                ((WorkOrder) srfWorkOrder.getPersistentObject()).getReferenceImmediateIssue());
            // Prints the returned labels and takes the order's new status.
            newStatusID = ScanMgrHelper.printLabelsForIssue(IDAndprintQueues);
            if (!isSecondaryIDScanned) {
              break;
            }
          }
        } else {
          // Stock types are derived from the reservations chosen earlier.
          ArrayList stockType = getStockTypeFromStockReservations(stockReservations);
          boolean fromUniqueStock;
          // Non-direct issues count as from unique stock only for a scanned existing item; direct
          // issues whenever not generating.
          if (!direct) {// for substitute or existingUnique or unique
            if (!panelAssignIDCode.isGenerateSelected()) {
              fromUniqueStock = (existsUi != null && existsUi.booleanValue() == true);
            } else {
              fromUniqueStock = false;
            }
          } else {
            fromUniqueStock = !panelAssignIDCode.isGenerateSelected();
          }
          // Reservations are consumed one by one and removed from the list as they are taken.
          Iterator it = (stockReservations != null) ? stockReservations.iterator() : null;
          if (totalQty == 0) {// quantity not used
            totalQty = 1;
          }
          int qty = 0;

          // Each pass issues at most one direct item, then one reservation. Total 5, two direct,
          // one reservation of 3: pass one issues 1 direct (total 4), then the reservation of 3
          // (total 1); pass two issues the second direct item and stops at 0.
          while (totalQty > 0) {
            if (quantDirect > 0) {
              String primaryIdCode = IDCode;
              if (!fromUniqueStock && isCodeUniquely() && this.allowChipNowLater > 0 && rbChipItems.getSelectedValue() == 1) {
                if (this.scannedUniqueItem != null && this.scannedUniqueItem.getPrimaryID() != null
                    && !this.scannedUniqueItem.getPrimaryID().equals("")) {
                  if (addSecondaryID(this.scannedUniqueItem, true) < 1) {
                    this.secondaryIDCode = null;
                  }
                } else {
                  primaryIdCode = ProxyAppServer.getInstance().getScanMgr().generateIdCode(1);
                  UniqueItem uiForAdd = new UniqueItemNonPool();
                  uiForAdd.setPrimaryID(primaryIdCode);
                  uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
                  if (addSecondaryID(uiForAdd, true) < 1) {
                    this.secondaryIDCode = null;
                  }
                }
              }
              // No reservation belongs to a direct item, so the grade comes from the combo.
              StockReservationPerGrade srg = null;
              ArrayList IDAndprintQueues = ProxyAppServer.getInstance().getScanMgr().issueNonPoolItemFromStockWO(
                  ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()), (this.txtRoute != null ? (txtRoute
                      .getText() != null && txtRoute.getText().equals("")) ? -1 : txtRoute.getPersistenObjectID() : -1),
                  wearerInventory.getID(), crtWorkOrderLine.getID(), getWorkOrderID(), wearerEmployment.getID(),
                  processBusinessUnitID, isCodeUniquely(), ((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
                  requiredGrade.getID(), (srg == null ? ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getID() : srg
                      .getQualityGrade().getID()), cmbStartRent.getSelectedOption(),
                  ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),// dfStartDateRent
                  // end date minus the days in circulation at the previous issue
                  ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(dfEndDateRent.getSQLDate(), -daysInCirculationPrevIssue)),
                  ABSUtil.fromDateToLong(flagStartDate), // free of charge
                                                         // date
                  txtStartDateDescription.isVisible(), txtEndDateDescription.isVisible(), cbCustomerRelated.isSelected(),
                  (btnGroupDeliveryType.getSelectedValue() == 2), fromUniqueStock,
                  stockType, (primaryIdCode == null ? "" : primaryIdCode), 1, confirmModifications, confirmEmblems,
                  (codeLabelLayout == null) ? -1 : codeLabelLayout.getID(),
                  (nameLabelLayout == null) ? -1 : nameLabelLayout.getID(), calledFromReceiveItemsFromPO, issueAsLeaseItem,
                  replacementPrice, putMissingFlag, ABSUtil.fromDateToLong(missingFlagDate), missingFlagRemark, substituteProduct,
                  substituteSize, stockReservations, updateUniqueItemProductSize, issueDirectSubstituteAsFromStock, 1,
                  uniqueItemToBeReplacedId, uiFlagMissingModifications, 0,
                  (this.getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) this
                      .getParentDataEntryForm()).pickListId : ((this.getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) this
                      .getParentDataEntryForm()).pickListId : -1), (plo == null) ? -1 : plo.getID(), dtoPhaseInQty,
                  secondaryIDCode, (txtStop != null ? txtStop.getPersistenObjectID() : -1), isWorkOrderLineLinkedToPickList,
                  this.purchaseOrderLineID, null, reference,
                  ((WorkOrder) srfWorkOrder.getPersistentObject()).getReferenceImmediateIssue());
              newStatusID = ScanMgrHelper.printLabelsForIssue(IDAndprintQueues);
              // One direct item less and one item less in total.
              quantDirect--;
              totalQty--;
              if (totalQty == 0) {
                break;
              }
            }

            // Next reservation, if any, issued on its own.
            StockReservationPerGrade srg = (it != null && it.hasNext()) ? (StockReservationPerGrade) it.next() : null;
            ArrayList reservation = null;
            if (srg != null) {
              reservation = new ArrayList();
              reservation.add(srg);
              it.remove();
              // A reservation's size is its ordered non-unique plus ordered unique plus on-stock
              // quantities.
              qty = (int) (srg.getQtyNonUniqueOrdered() + srg.getQtyUniqueOrdered() + srg.getQtyOnStock());
              totalQty -= qty;
            }
            // Without chips the first call covers the whole reservation or remainder and the loop
            // breaks; with chips each item gets its own call of 1.
            for (int qtyIssued = 0; qtyIssued < (srg != null ? qty : totalQty); qtyIssued++) {
              String primaryIdCode = IDCode;

              boolean isSecondaryIDScanned = false;
              if (!fromUniqueStock && isCodeUniquely() && this.allowChipNowLater > 0 && rbChipItems.getSelectedValue() == 1) {
                isSecondaryIDScanned = true;
                if (this.ui != null && this.ui.getPrimaryID() != null && !this.ui.getPrimaryID().equals("")) {
                  if (addSecondaryID(this.ui, true) < 1) {
                    this.secondaryIDCode = null;
                  }
                } else {
                  primaryIdCode = ProxyAppServer.getInstance().getScanMgr().generateIdCode(1);
                  UniqueItem uiForAdd = new UniqueItemNonPool();
                  uiForAdd.setPrimaryID(primaryIdCode);
                  uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
                  if (addSecondaryID(uiForAdd, true) < 1) {
                    this.secondaryIDCode = null;
                  }
                }
                // One item less for each chip call.
                totalQty--;
              }
              ArrayList IDAndprintQueues = ProxyAppServer.getInstance().getScanMgr().issueNonPoolItemFromStockWO(
                  ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()), (this.txtRoute != null ? (txtRoute
                      .getText() != null && txtRoute.getText().equals("")) ? -1 : txtRoute.getPersistenObjectID() : -1),
                  wearerInventory.getID(), crtWorkOrderLine.getID(), getWorkOrderID(), wearerEmployment.getID(),
                  processBusinessUnitID, isCodeUniquely(), ((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
                  requiredGrade.getID(), (srg == null ? ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getID() : srg
                      .getQualityGrade().getID()), cmbStartRent.getSelectedOption(),
                  ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),// dfStartDateRent
                  // end date minus the days in circulation at the previous issue
                  ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(dfEndDateRent.getSQLDate(), -daysInCirculationPrevIssue)),
                  ABSUtil.fromDateToLong(flagStartDate), // free of charge
                                                         // date
                  txtStartDateDescription.isVisible(), txtEndDateDescription.isVisible(), cbCustomerRelated.isSelected(),
                  (btnGroupDeliveryType.getSelectedValue() == 2), fromUniqueStock,
                  stockType, (primaryIdCode == null ? "" : primaryIdCode),
                  (!isIDCodeScanned ? !isSecondaryIDScanned ? (srg != null ? qty : totalQty) : 1 : 1),
                  confirmModifications, confirmEmblems, (codeLabelLayout == null) ? -1 : codeLabelLayout.getID(),
                  (nameLabelLayout == null) ? -1 : nameLabelLayout.getID(), calledFromReceiveItemsFromPO, issueAsLeaseItem,
                  replacementPrice, putMissingFlag, ABSUtil.fromDateToLong(missingFlagDate), missingFlagRemark, substituteProduct,
                  substituteSize, srg != null ? reservation : stockReservations, updateUniqueItemProductSize,
                  issueDirectSubstituteAsFromStock, quantDirect, uniqueItemToBeReplacedId, uiFlagMissingModifications, 0,
                  (this.getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) this
                      .getParentDataEntryForm()).pickListId : ((this.getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) this
                      .getParentDataEntryForm()).pickListId : -1), (plo == null) ? -1 : plo.getID(), dtoPhaseInQty,
                  secondaryIDCode, (txtStop != null ? txtStop.getPersistenObjectID() : -1), isWorkOrderLineLinkedToPickList,
                  this.purchaseOrderLineID, pll, reference,
                  ((WorkOrder) srfWorkOrder.getPersistentObject()).getReferenceImmediateIssue());
              newStatusID = ScanMgrHelper.printLabelsForIssue(IDAndprintQueues);
              if (!isSecondaryIDScanned) {
                // One call covered everything, so the counter in use is zeroed to leave both
                // loops.
                if (srg != null) {
                  qty = 0;
                } else {
                  totalQty = 0;
                }
                break;
              }
            }
          }
        }
      }
      // Shows the next sequence now that items were added.
      txtSequence.setText(ProxyAppServer.getInstance().getScanMgr().getNextSequenceWI(wearerInventory.getID()) + "");
      // The new status is loaded in full to show its description, or blank without one.
      Status newStatus = (Status) ProxyAppServer.getInstance().getDeliveryMgr()
          .genericLoad(newStatusID, Status.class);

      if (newStatus.getDescription(ABSSettings.getCurrentLanguage()) != null) {
        txtStatus.setText(newStatus.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      } else {
        txtStatus.setText("");
      }

      // A quantity of 0 counts as one scanned item.
      int quantity = panelAssignIDCode.getQuantity(); // in order to use just
                                                      // one call to getter
      if (quantity == 0) {// quantity not used
        quantity = 1;
      }
      // increase nb filled in work order line
      if (!substitute) {
        // Filled and circulating counts grow by the quantity; substitutes only raise the
        // substitute count.
        crtWorkOrderLine.setQuantityFilled(crtWorkOrderLine.getQuantityFilled() + quantity);

        wearerInventory.setCircInventory(wearerInventory.getCircInventory() + quantity);

      } else {
        crtWorkOrderLine.setQuantitySubstitute(crtWorkOrderLine.getQuantitySubstitute() + quantity);
      }

      // Next default quantity is the pick list's pending quantity, or the line's remaining
      // quantity.
      if (pickListLineOriginID > 0) {
        PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);
        ploDefaultQty = ploTemp.getPendingQty();
        maxQtyAllowed = ploTemp.getMaxQtyAllowed();
        panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
      } else {
        panelAssignIDCode.setDefaultQuantity(crtWorkOrderLine.getQuantityTODO());// it is used for default
      }

      tablePanel.getTable().repaint();

      String dialogNameForReport = "WorkOrderStatusControl";

      // Status code 30 after the issue: old items get their replacement flags, the completion
      // dialog appears, the order turns inactive and the parent form closes.
      if (newStatus.getCode().equals("30")) {
        ProxyAppServer.getInstance().getScanMgr().activateReplacementFlagForAllOldItems(getWorkOrderID(), cmbStartRent.getSelectedOption(),
            ABSUtil.fromDateToLong(crtWorkOrder.getStartRentDate()));
        JIssueGarments.CompletedWOOptionPaneWithDeliveryNote woCompleted = new JIssueGarments.CompletedWOOptionPaneWithDeliveryNote(
            crtWorkOrder, issueWorkOrderPrint, this.getParentFrame(), res.getString("msgWork_order_completed_"),
            res.getString("msgWork_order_completed_"), dialogNameForReport);

        isWorderActive = false;

        // The focus request is queued so it runs after the current event handling.
        Runnable doWorkRunnable = new Runnable() {
          public void run() {
            srfWorkOrder.requestFocus();
          }
        };

        SwingUtilities.invokeLater(doWorkRunnable);
        enableItemDetails(false);
        cmbQualityGrade.setEnabled(false);
        if (this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
          ((IssueGarmentsForm) this.getParentDataEntryForm()).actionExit(false);
        }
        // The delivery note dialog opens only when the user asked for it in the completion dialog.
        if ((woCompleted.getMakeDialog() != null) && woCompleted.isMakeDeliveryNote()) {
          woCompleted.getMakeDialog().setVisible(true);
        }
        woCompleted.setMakeDeliveryNote(false);
      } else {
        // Otherwise the user is warned when substitutes alone just completed every line.
        if (justCompletedWithSubstitutes(quantity)) {
          JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgSubstCompl"), res.getString("msgWarning"),
              JOptionPane.WARNING_MESSAGE);

          if (this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
            ((IssueGarmentsForm) this.getParentDataEntryForm()).actionExit(false);
          }
        }
      }

      // Receiving from a purchase order ends once the line is no longer active.
      if (calledFromReceiveItemsFromPO && !crtWorkOrderLine.isActive()) {
        if (this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
          ((IssueGarmentsForm) this.getParentDataEntryForm()).actionExit();
        }
      }

      // Pick list issues close the form when nothing is pending.
      if (pickListLineOriginID > 0 && ploDefaultQty <= 0 && this.getParentDataEntryForm() instanceof IssueGarmentsForm) {
        ((IssueGarmentsForm) this.getParentDataEntryForm()).actionExit();
      }

    } catch (Exception ex) {
      // Errors are shown in a dialog; processIssueFinished still runs and the method still returns
      // true.
      ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_issue_1"), getParentFrame());
    }
    processIssueFinished();

    return true;
  }

	
	// True when the quantity just issued made every row of the table complete with substitutes.
	private boolean justCompletedWithSubstitutes(int qtyJustIssued){
		
		// No current line means no warning.
		if (crtWorkOrderLine == null)
			return false;
		// Only the issue that reaches the remaining quantity reports: when the substitute count
		// before this issue already covered it, the answer is false.
		if (crtWorkOrderLine.getQuantitySubstitute() - qtyJustIssued >= 
			crtWorkOrderLine.getQuantityTODO())
			return false;
		// Every row must have substitutes covering its remaining quantity, and at least one row
		// must have substitutes.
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
		// A purchase order receive does not carry over to the next use of the form.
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
		// Maps the line's model index to the view row before selecting it, since the table may be
		// sorted.
		int newRow = tablePanel.getTableModel().getIndexOf(workOrderLine.getID());
		newRow = tablePanel.getTable().convertModelRowToViewRow(newRow);
		tablePanel.getTable().setRowSelectionInterval(newRow, newRow);
	}

	
    public void processIssueFinished(){
    	// Moves to the next line with quantity left and keeps the start rent choice for it.
    	long wolID = selectNextAvailableRowForIssue();
		prevStartRentVal = cmbStartRent.getSelectedOption();
		((WorkOrderLinesToIssueTable)getWorkOrderTablePanel()).checkSelections();
		// A parent opened for one specific work order line limits the selection to that line,
		// loaded again from the server.
		if (getParentDataEntryForm() instanceof IssueGarmentsForm){
			long workOrderLineID = ((IssueGarmentsForm)getParentDataEntryForm()).workOrderLineId;
			if (workOrderLineID > 0){
				WorkOrderLine wol = null;
				try {
					wol = ProxyAppServer.getInstance().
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
    	// Selecting the row again can reset the scan/generate and delivery type choices, so they
    	// are saved before and restored after.
    	while (crtRow < tablePanel.getTableModel().getDataArray().size()){
    		WorkOrderLine crtWOL = (WorkOrderLine)tablePanel.getTableModel().getDataArray().get(crtRow);
    		if (crtWOL.getID() == wolID){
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

    
    public long selectNextAvailableRowForIssue(){
    	// -1 without a current line.
    	if (crtWorkOrderLine == null)
    		return -1;
    	int crtRow = tablePanel.getTableModel().
    									getIndexOf(crtWorkOrderLine.getID());
    	crtRow = tablePanel.getTable().convertModelRowToViewRow(crtRow);
    	// Searches downward from the current row and does not wrap; -1 when no later row has
    	// quantity left.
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

    
	protected void mapObjectToScreenDetailsForPool(PersistentObject po) {
		if (po == null)
			return;

		// Pool mapping reads the order from the current object and uses the order's reason code,
		// not the line's.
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
		
		
		if (calledFromReceiveItemsFromPO)
			cmbQualityGrade.setSelectedItem(newQualityGrade);
		else
			cmbQualityGrade.setSelectedItem(crtWorkOrderLine.getRequestedGrade());

		// Product list entries are read for today; customer-owned orders skip the first lookup.
		Customer customer = crtWorkOrder.getCustomer();
		try {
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
			// Without an entry the end date is the maximum date and locked.
			if (productListPerCustomer == null){
				dfEndDateRent.setDate(ABSUtil.getABSMaxDate());
				dfEndDateRent.setEnabled(false);
			} else{
				// A residual value scheme sets the end to today plus its calculation weeks, 52
				// weeks giving a year ahead; without one the maximum date is used.
				ResidualValueScheme rvs = productListPerCustomer.getResidualValueScheme();
				if (rvs != null){
					Date defaultDate = ABSUtil.getDatePlusWeeks(new Date(System.currentTimeMillis()) ,rvs.getCalculationWeeks()); 
					dfEndDateRent.setDate(defaultDate);
				}
				else
					dfEndDateRent.setDate(ABSUtil.getABSMaxDate());				
				// Automatic sales or reason trigger 9 lock the end date to the maximum.
				boolean automaticSale = productListPerCustomer != null && productListPerCustomer.isAutomaticSales() ||
										reasonCode.getInventoryTrigger() == 9;
				if (automaticSale) {
					dfEndDateRent.setDate(ABSUtil.getABSMaxDate());
					dfEndDateRent.setEnabled(false);
				} else {
					dfEndDateRent.setEnabled(editableRentEndDate);
				}
			}
			
			// A customer order still without an entry looks it up again, leaving the end date as
			// set above.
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
			
			// Price type 3 is refreshed for today for billing method 5.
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
		// Emblems are shown only on uniquely coded lines.
		btnShowEmblems.setEmblemTemplateLines(isCodeUniquely() ? emblemTemplateLines : null);
	}

 	
	protected void enableIDCodePanel(WorkOrderLine wol){
		// null lines leave the panel as it is.
		if (wol == null)
			return;
		panelAssignIDCode.setEnabled(true);
					            		
		// Pick list lines only take their pending quantity; otherwise active orders set scan mode,
		// scan-only mode and the remaining quantity.
		if (pickListLineOriginID > 0){
			PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);			
			ploDefaultQty = ploTemp.getPendingQty();
			maxQtyAllowed = ploTemp.getMaxQtyAllowed();
			panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
		} else
			if (isWorderActive){
				// Scan mode for unique lines, unique stock, from-stock value 2 or direct unique
				// issues.
				boolean isScanMode = wol.isCodeUniquely() || super.fromUniqueStock || btnGroupFromStock.getSelectedValue() == 2 ||
					direct && isCodeUniquely();
				
				panelAssignIDCode.setScanModeOn(
						isScanMode
				);
				// Scan-only when a unique line is issued from stock (deliverFrom 2) outside
				// purchase order receiving.
				panelAssignIDCode.setScanModeOnly(
						wol.isCodeUniquely() && 
						((WorkOrder)getCurrentObject()).getDeliverFrom()==2 &&
						!calledFromReceiveItemsFromPO)
				;
				panelAssignIDCode.rbScanOrGenerate.setSelectedValue(
						panelAssignIDCode.DEFAULTSCANORGENERATE)
				;
				panelAssignIDCode.setDefaultQuantity(
						wol.getQuantityTODO()
				);
			}
				
		// Unique lines may switch to generating only when a generation configuration exists.
		if (wol.isCodeUniquely())	
			panelAssignIDCode.rbScanOrGenerate.setEnabled
				(
						panelAssignIDCode.isGenConfigFound()
				)
			;
		
		if (allowChipNowLater > 0 && panelAssignIDCode != null){
			// Chip options are only offered when both a primary and a secondary ID configuration exist.
			ArrayList<UniqueIdConfiguration> listPrimaryConfig = null;
			ArrayList<UniqueIdConfiguration> listSecondaryConfig = null;
			try {
				SelectionCriteria sc = new SelectionCriteria();

				// The first query asks for generating primary configurations, the second for
				// non-generating secondary ones, both for the current business unit.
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
		
			// The chip buttons show only when both lists are non-empty.
			rbChipItems.getRBButton(1).setVisible(listPrimaryConfig != null && listSecondaryConfig != null &&
					listPrimaryConfig.size() > 0 && listSecondaryConfig.size() > 0);
			rbChipItems.getRBButton(2).setVisible(listPrimaryConfig != null && listSecondaryConfig != null &&
					listPrimaryConfig.size() > 0 && listSecondaryConfig.size() > 0);
			// An explicitly set value is forced and locked; a default value is preselected and
			// left editable.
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
			// With the from-stock group hidden or set to 1, generating is turned off: value 2 is
			// forced and the quantity becomes ordered minus filled minus cancelled, so 10, 4 and 1
			// give 5.
			if (!btnGroupFromStock.isVisible() || 
					btnGroupFromStock.isVisible() && 
					btnGroupFromStock.getSelectedValue() == 1)
			{
				//disable create for chips
				panelAssignIDCode.rbScanOrGenerate.getRBButton(1).setEnabled(false);	
				panelAssignIDCode.rbScanOrGenerate.getRBButton(2).setEnabled(false);	
				panelAssignIDCode.rbScanOrGenerate.setSelectedValue(2);			
			
				if (crtWorkOrderLine != null)
					panelAssignIDCode.setDefaultQuantity (crtWorkOrderLine.getQuantityOrdered()-crtWorkOrderLine.getQuantityFilled()-crtWorkOrderLine.getQuantityCancelled());
			}
		} else{
			rbChipItems.getRBButton(1).setVisible(false);
			rbChipItems.getRBButton(2).setVisible(false);
		}	
	
	}

    /**
     * Issues the current work order line from the pool. The picked grade and
     * stock type are checked first; returns false when a check fails or the
     * user cancels.
     */
    protected boolean processAssignPool() {
        // Calls the inherited validation directly, so the product list and wearer inventory check
        // of this class's validateObject is skipped for pools.
        if (!super.validateObject())
            return false;

        // reference stays 0 unless a pick mismatch is found; its value is passed to issuePoolItem.
        reference = 0;

        // Only confirm-without-scan pick list lines compare the picked stock with the issue.
        if (confirmPickNoScan == 1 && pickListLineOriginID > 0 && pll != null) {
            String message = "";
            // An item without fixed info is treated like a non-unique pick.
            if (ui != null) {
                // We should check if the picked grade is the same as the scanned
                // grade.

                if (ui.getUniqueItemFixedInfo() == null) {
                    //We have to check if the requested grade is now the same as
                    //the picked grade.
                    if (btnGroupFromStock.getSelectedValue() == 1) {
                        QualityGrade requestedGrade = cmbQualityGrade != null ? (QualityGrade) cmbQualityGrade.getSelectedItem() : crtWorkOrderLine.getRequestedGrade();
                        // The picked grade versus the issuing grade must be confirmed; No (option
                        // 1) stops.
                        int option = JOptionPane.showOptionDialog(this,
                                    res.getString("msgGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + " " + res.getString("msgIssuingGrade") + " " + requestedGrade.getCode() + res.getString("msgSure"),
                                    res.getString("Question"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    null,
                                    null,
                                    null);
                        if (option == 1) {
                            return false;
                        }
                        // Picked stock type 1 with another grade sets 7; type above 1 with the
                        // same grade sets 2, and with another grade 3.
                        if (pll.getStockType() == 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() != requestedGrade.getID()) {
                            message = res.getString("msgPickedGrade") + " " + requestedGrade.getCode() + " " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + ".\n" + res.getString("msgStockCorrections");
                            reference = 7;
                        }
                        if (pll.getStockType() > 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() == requestedGrade.getID()) {
                            message = res.getString("msgPickedStockType") + " (not unique) " + res.getString("msgDoNotMatchStockType") + " (unique) " + ".\n" + res.getString("msgStockCorrections");
                            reference = 2;
                        }
                        if (pll.getStockType() > 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() != requestedGrade.getID()) {
                            message = res.getString("msgPickedGrade") + " " + requestedGrade.getCode() + " " + res.getString("msgAndStockType") + " (not unique) " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + " " + res.getString("msgAndStockType") + " (unique) " + ".\n" + res.getString("msgStockCorrections");
                            reference = 3;
                        }
                    }
                } else {
                    // A scanned item whose kept grade differs from the picked grade sets 1;
                    // otherwise type 1 sets 4, and types 2 and 3 are checked against the item's
                    // modifications.
                    if (originalQualityGrade != null && originalQualityGrade.getID() != pll.getStockReservationPerGrade().getQualityGrade().getID()) {
                        message = res.getString("msgPickedGrade") + " " + originalQualityGrade.getCode() + " " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + ".\n" + res.getString("msgStockCorrections");
                        reference = 1;
                    } else {
                        if (pll.getStockType() == 1) {
                            message = res.getString("msgPickedStockType") + " (unique) " + res.getString("msgDoNotMatchStockType") + " (not unique).\n" + res.getString("msgStockCorrections");
                            reference = 4;
                        } else {
                            try {
                                // Stock type 2 with modifications sets 5; type 3 without any sets
                                // 6.
                                long numModif = ProxyAppServer.getInstance().getScanMgr().getNoOfExistingModifications(ui.getID());
                                if (pll.getStockType() == 2 && numModif >= 1) {
                                    message = res.getString("msgPickedStockType") + " " + res.getString("msgStoreModification") + " " +
                                                res.getString("msgDoNotMatchStockType") + " " + res.getString("msgStoreStandardSize") + ".\n" +
                                                res.getString("msgStockCorrections");
                                    reference = 5;
                                }
                                if (pll.getStockType() == 3 && numModif <= 0) {
                                    message = res.getString("msgPickedStockType") + " " + res.getString("msgStoreStandardSize") + " " +
                                                res.getString("msgDoNotMatchStockType") + " " + res.getString("msgStoreModification") + ".\n" +
                                                res.getString("msgStockCorrections");
                                    reference = 6;
                                }
                            } catch (Exception ex) {
                                ExceptionHandler.handleWithDialog(ex, ex.getMessage());
                            }
                        }
                    }
                }
            } else {
                if (btnGroupFromStock.getSelectedValue() == 1) {
                    QualityGrade requestedGrade = cmbQualityGrade != null ? (QualityGrade) cmbQualityGrade.getSelectedItem() : crtWorkOrderLine.getRequestedGrade();
                    int option = JOptionPane.showOptionDialog(this,
                                res.getString("msgGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + " " + res.getString("msgIssuingGrade") + " " + requestedGrade.getCode() + res.getString("msgSure"),
                                res.getString("Question"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                null,
                                null);
                    if (option == 1) {
                        return false;
                    }
                    if (pll.getStockType() == 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() != requestedGrade.getID()) {
                        message = res.getString("msgPickedGrade") + " " + requestedGrade.getCode() + " " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + ".\n" + res.getString("msgStockCorrections");
                        reference = 7;
                    }
                    if (pll.getStockType() > 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() == requestedGrade.getID()) {
                        message = res.getString("msgPickedStockType") + " (not unique) " + res.getString("msgDoNotMatchStockType") + " (unique) " + ".\n" + res.getString("msgStockCorrections");
                        reference = 2;
                    }
                    if (pll.getStockType() > 1 && pll.getStockReservationPerGrade().getQualityGrade().getID() != requestedGrade.getID()) {
                        message = res.getString("msgPickedGrade") + " " + requestedGrade.getCode() + " " + res.getString("msgAndStockType") + " (not unique) " + res.getString("msgDoNotMatchGrade") + " " + pll.getStockReservationPerGrade().getQualityGrade().getCode() + " " + res.getString("msgAndStockType") + " (unique) " + ".\n" + res.getString("msgStockCorrections");
                        reference = 3;
                    }
                }
            }
            // Any mismatch is shown once more; No stops.
            if (reference > 0) {
                int option = JOptionPane.showOptionDialog(this,
                            message,
                            res.getString("Question"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            null,
                            null);
                if (option == 1) {
                    return false;
                }
            }
        }

        // Direct items are worked out again below.
        quantDirect = 0;

        ArrayList uiEmblemLines = null;

        // An existing item with status code 10 is issued from stock even in direct mode.
        boolean isDirectIssue = direct;
        if (direct && existsUi != null && existsUi &&
                    scannedUniqueItem.getStatus().getCode().equals("10")) {
            isDirectIssue = false;
        }
        try {
            //This code block is common for Workorderlines and Purchase order line
            if (emblemTemplateLines != null && emblemTemplateLines.size() > 0) {
                // Emblem stock must cover the quantity, and 0 counts as 1.
                uiEmblemLines =
                            ProxyAppServer.getInstance().getScanMgr().
                                        getUniqueIemEmblemsToAttachWOL(crtWorkOrderLine.getID(),
                                        ui != null ? ui.
                                        getID() : -1);
                int qty = panelAssignIDCode.getQuantity();
                if (qty == 0) {
                    qty = 1;
                }
                if (uiEmblemLines != null &&
                            !EmblemAttachDlg.checkAvailableStockEmblems(this,
                                        qty, uiEmblemLines)) {
                    return false;
                }
            }

            WorkOrder workOrder = (WorkOrder) getCurrentObject();
            QualityGrade issuedQualityGrade = (QualityGrade) cmbQualityGrade.getSelectedItem();

            // Local flag, separate from the field of the same name that validateObject sets.
            boolean isWorkOrderLineLinkedToPickList = false;
            // Advanced picking for customer or general pool orders requires the line to be on a
            // pick list in status 30 or 50.
            if (!calledFromReceiveItemsFromPO && !isDirectIssue &&
                        crtWorkOrder.getDeliverFrom() == 2 &&
                        hasADVANCEDPICKING &&
                        ((crtWorkOrder.getCustomer() != null && crtWorkOrder.getProcessingStockRoom().isRegisterPickingForCustomerPool()) ||
                        ((crtWorkOrder.getCustomer() == null && crtWorkOrder.getProcessingStockRoom().isRegisterPickingForGeneralPool())))) {
                ArrayList possibleStatuses = new ArrayList();
                possibleStatuses.add(30);
                possibleStatuses.add(50);
                try {
                    isWorkOrderLineLinkedToPickList = ProxyAppServer.getInstance().
                                getScanMgr().isWorkOrderLineLinkedToPickList(crtWorkOrderLine.getID(),
                                                possibleStatuses);

                    if (!isWorkOrderLineLinkedToPickList) {
                        JOptionPane.showMessageDialog(this, res.getString("msgNoItemsPicked"),
                                    res.getString("msgError1"),
                                    JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }

            ArrayList stockReservations = null;
            long qtyNonUnique = 0;
            // Non-unique quantity decides below whether a unique line is issued as unique.
            boolean issueUnique = isCodeUniquely();
            ArrayList reservationsNU = getMixedStockReservationsPerGrade();
            if (reservationsNU != null && reservationsNU.size() > 0) {
                for (int j = 0; j < reservationsNU.size(); j++) {
                    qtyNonUnique += ((StockReservationPerGrade) reservationsNU.get(j)).getQtyNonUnique();
                }
            }

            // A scanned code that is not an existing item keeps unique issue only when direct or
            // with no non-unique reservations, so 3 non-unique with non-direct gives false.
            if (!panelAssignIDCode.isGenerateSelected() && issueUnique &&
                        (existsUi == null || !existsUi)) {
                issueUnique = !issueUnique || direct ||
                            qtyNonUnique <= 0;
                // deliverFrom 2 with no non-unique reservations sends one item direct.
                quantDirect = (crtWorkOrder.getDeliverFrom() == 2 && qtyNonUnique == 0 ? 1 : quantDirect);
            }

            // Reservation choice for non-direct, generated or non-unique passive-stock issues
            // without registered pool picking.
            if (!calledFromReceiveItemsFromPO && !isDirectIssue && (panelAssignIDCode.isGenerateSelected() ||
                        !issueUnique) &&
                        crtWorkOrderLine.getProduct().isRecordPassiveStock() &&
                        !(hasADVANCEDPICKING &&
                        ((crtWorkOrder.getCustomer() != null && crtWorkOrder.getProcessingStockRoom().isRegisterPickingForCustomerPool()) ||
                        ((crtWorkOrder.getCustomer() == null && crtWorkOrder.getProcessingStockRoom().isRegisterPickingForGeneralPool()))))) {
                StockRoom defaultStockRoom = null;

                if (getCurrentObject() != null) {
                    defaultStockRoom = ((WorkOrder) getCurrentObject()).getProcessingStockRoom();
                } else {
                    defaultStockRoom = null;
                }
                if (nuForm != null) {
                    nuForm.dispose();
                    nuForm = null;
                }
                QualityGrade grade = (QualityGrade) cmbQualityGrade.getSelectedItem();
                nuForm = new StockReservationPerGradeNUForm(getParentFrame());
                boolean existsWOLRForUnfSize = false;
                Boolean existsWOLRForAlternativeSize = null;

                //Check if WorkOrderlineRes exists for the unfinished size of the configured
                //size set.

                try {
                    if (crtWorkOrderLine.getSizeDefinition().
                                getUnfinishedSizeDefinition() != null) {
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("sizeDefID", 1,
                                    crtWorkOrderLine.getSizeDefinition().
                                    getUnfinishedSizeDefinition().getID(), 9);
                        sc.addCondition("productID", 1, crtWorkOrderLine.getProduct().getID(), 9);
                        sc.addCondition("stockType", 1, 1, 9);
                        sc.addCondition("workOrderLineID", 1, crtWorkOrderLine.getID(), 9);

                        existsWOLRForUnfSize =
                                    ProxyAppServer.getInstance().
                                    getStockRoomMgr().
                                    existsWorkOrderlineReservation(sc);
                    }
                    if (crtWorkOrderLine.getProduct().isAlternativeSizeReservation()) {
                        existsWOLRForAlternativeSize =
                                    ProxyAppServer.getInstance().
                                    getStockRoomMgr().
                                    existsWorkOrderlineReservationForAlternativeSize(crtWorkOrderLine.getSizeDefinition().getID(),
                                            crtWorkOrderLine.getProduct().getID(), 1, crtWorkOrderLine.getID());
                    }
                } catch (Exception ex1) {
                    ExceptionHandler.handleWithDialog(ex1, "WorkOrderLineRes not found!");
                }

                // One reservation with non-unique quantity is used directly, its ordered count
                // rising as in the non-pool path.
                if (reservationsNU != null && reservationsNU.size() == 1 && ((StockReservationPerGrade) reservationsNU.get(0)).getQtyNonUnique() > 0) {
                    stockReservations = reservationsNU;
                    if (isCodeUniquely() && !issueUnique && !direct) {
                        ((StockReservationPerGrade) reservationsNU.get(0)).setQtyNonUniqueOrdered(((StockReservationPerGrade) reservationsNU.get(0)).getQtyNonUniqueOrdered() + 1);
                    } else if (panelAssignIDCode.isGenerateSelected()) {
                        ((StockReservationPerGrade) reservationsNU.get(0)).setQtyNonUniqueOrdered(((StockReservationPerGrade) reservationsNU.get(0)).getQtyNonUniqueOrdered() + (panelAssignIDCode.getQuantity()));
                    }
                    quantDirect = 0;
                } else {
                    // Otherwise the dialog picks reservations and the direct quantity; cancel
                    // stops.
                    nuForm.show(crtWorkOrderLine.getProduct(),
                                crtWorkOrderLine.getSizeDefinition(),
                                (panelAssignIDCode.getQuantity() == 0 ? 1 : panelAssignIDCode.getQuantity()),
                                workOrder.getCustomer(),
                                productListPerCustomer == null ? false : productListPerCustomer.isCustomerRelated(),
                                grade,
                                existsWOLRForUnfSize,
                                existsWOLRForAlternativeSize,
                                defaultStockRoom, crtWorkOrderLine.getID());
                    if (nuForm.isCancel()) {
                        return false;
                    } else {
                        stockReservations = nuForm.getStockReservations();
                        quantDirect = nuForm.getIssueDirectQty();
                    }
                }
            }
            // fromUniqueStock is inherited state read by enableIDCodePanel too.
            if (!isDirectIssue) {
                fromUniqueStock = issueUnique && !panelAssignIDCode.isGenerateSelected();
            } else {
                fromUniqueStock = !panelAssignIDCode.isGenerateSelected();
            }
            String IDCode = panelAssignIDCode.getIDCode();

            // A temporary ID issued non-direct from unique stock is replaced through ChangeIDCode
            // first.
            if (ui != null && ui.getUniqueItemFixedInfo().isTemporaryID() &&
                        !isDirectIssue &&
                        fromUniqueStock) {
                try {
                    try {

                        if (changeIDCodeform != null) {
                            changeIDCodeform.dispose();
                        }
                        changeIDCodeform = new ChangeIDCode(getParentFrame(), this,
                                    ProxyAppServer.getInstance().getConfigurationMgrHelper().
                                    getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().
                                    getID(),
                                    1),
                                    ui, null, false);

                        IDCode = ui.getPrimaryID();

                    } catch (Exception ex) {
                        ExceptionHandler.handleWithDialog(ex, ex.getMessage());
                    }
                } finally {
                }
            }

            // Pools only choose a code label, starting from the customer's layout.
            if (isPrinterDefinedPerWorkStation && newLineSelected) {

                newLineSelected = false;
                isWearerChanged = false;
                if (workOrder.getCustomer() != null) {
                    codeLabelLayout = workOrder.getCustomer().getCodeLabelLayout();
                }

                try {
                    if (codeLabelLayout != null) {
                        codeLabelLayout = (LabelLayout) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(codeLabelLayout.getID(), LabelLayout.class);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                ConfirmPrintLabelsDialog confirmPrintLabels = new ConfirmPrintLabelsDialog(getParentFrame(), codeLabelLayout,
                            null, true, false, true, false) {
                            // OK or Enter takes the layout currently in the combo.
                            public void actionPerformOKEnterKey() {
                                codeLabelLayout = (LabelLayout) cmbCodeLayout.getSelectedItem();
                            }
                };

                codeLabelLayout = confirmPrintLabels.getSelectedCodeLabelLayout();
            }
            //This code block is common for Workorderlines and Purchase order line

            ArrayList selectedEmblemTemplateLines = new ArrayList();

            //If the scanned uniqueItem has the emblems not detached
            if (ui != null && ProxyAppServer.getInstance().
                        getScanMgr().shouldDetachEmblems(ui.getID(), -1, crtWorkOrderLine.getID())) {
                //Detach the emblems
                new DetachEmblemDialog(getParentFrame(), absPresentationObject, ui,
                            null, 1, 6);
            }

            // Emblems are attached only when the item has emblem lines to attach.
            if (emblemTemplateLines != null && emblemTemplateLines.size() > 0 && uiEmblemLines != null && uiEmblemLines.size() > 0) {
                boolean showPutMissingFlag = false;
                if (autoFlagMissingEmblemDefined) {
                    if (ui == null) {
                        showPutMissingFlag = true;
                    } else {
                        showPutMissingFlag = !ProxyAppServer.getInstance().getScanMgr().hasAutoFlagDefined(ui.getID(), 11);
                    }
                }

                int qty = panelAssignIDCode.getQuantity();
                if (qty == 0) {
                    qty = 1;
                }
                EmblemAttachDlg dlg =
                            new EmblemAttachDlg(getParentFrame(), uiEmblemLines, qty,
                            showPutMissingFlag, 1,
                            null,
                            panelAssignIDCode.isGenerateSelected(), this.crtWorkOrder.getProcessingStockRoom());
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                selectedEmblemTemplateLines = dlg.getUIEmblems();
            }

            // -1 for a general pool order without customer.
            long customerID = -1;
            if (workOrder.getCustomer() != null) {
                customerID = workOrder.getCustomer().getID();
            }

            // Customer-owned stock stays false in this path; customer-related stock follows the
            // checkbox for non-direct issues.
            boolean isCustomerOwnedStock = false;
            boolean isCustomerRelatedStock = false;

            if (!isDirectIssue) {
                isCustomerRelatedStock = cbCustomerRelated.isSelected();
            }

            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            // Only a scanned item's ID is passed; generated issues pass -1.
            long uiID = -1;
            if (scannedUniqueItem != null && !panelAssignIDCode.isGenerateSelected()) {
                uiID = scannedUniqueItem.getID();
            }

            double replacementPrice = 0;
            boolean issueAsLeaseItem = false;

            if (productListPerCustomer != null) {
                GenericPrice genericPrice = productListPerCustomer.getCurrentPrice(3);
                if (genericPrice != null) {
                    replacementPrice = genericPrice.getPrice();
                }
                issueAsLeaseItem = productListPerCustomer.getBillingMethod() == 5;
            }
            long newStatusID = -1;
            PickListLineOrigin plo =
                        getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm ?
                        ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).
                        pickListLineOrigin :
                        getParentDataEntryForm() instanceof IssueGarmentsForm ?
                        ((IssueGarmentsForm) getParentDataEntryForm()).
                        pickListLineOrigin : null;

            // When the quantity is above a positive direct quantity, a first call issues the
            // direct part: generating 5 with 2 direct gives a call of 2 here.
            if ((int) panelAssignIDCode.txtQuantity.getValue() > quantDirect && quantDirect > 0) {
                //We have to insert two records
                //One for the quantity for issue and one for the quantity for issue Direct
                ArrayList statusIDAndPrintQueue =
                            ProxyAppServer.getInstance().getScanMgr().
                            issuePoolItem(panelAssignIDCode.
                                        rbScanOrGenerate.getSelectedValue() == 1 &&
                                        stockReservations != null &&
                                        stockReservations.size() > 0 ?
                                        true :
                                        issueUnique, isDirectIssue,
                                        (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 2),
                                        panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 ? 1 :
                                        quantDirect,
                                        workOrder.getID(),
                                        crtWorkOrderLine.getID(),
                                        customerID,
                                        crtWorkOrderLine.getProduct().getID(),
                                        issuedSize.getID(),
                                        crtWorkOrderLine.getFinishingMethod().
                                        getID(),
                                        crtWorkOrderLine.getReasonCode().getID(),
                                        crtWorkOrderLine.getRequestedGrade().
                                        getID(),
                                        issuedQualityGrade.getID(),
                                        IDCode,
                                        codeLabelLayout != null ?
                                        codeLabelLayout.getID() :
                                        -1,
                                        -1,
                                        selectedEmblemTemplateLines,
                                        ABSUtil.fromDateToLong(dfEndDateRent.getSQLDate()),
                                        isCustomerOwnedStock,
                                        isCustomerRelatedStock,
                                        uiID,
                                        calledFromReceiveItemsFromPO,
                                        issueAsLeaseItem,
                                        replacementPrice,
                                        false,
                                        ABSUtil.fromDateToLong(null),
                                        null,
                                        false,
                                        stockReservations,
                                        panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 ? 1 :
                                        quantDirect,
                                        fromUniqueStock,
                                        getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm ? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListId : getParentDataEntryForm() instanceof IssueGarmentsForm ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListId : -1,
                                        plo != null ? plo.getID() : -1,
                                        isWorkOrderLineLinkedToPickList,
                                        pll,
                                        reference,
                                        purchaseOrderLineID,
                                        null,
                                        workOrder.getReferenceImmediateIssue(),
                                        allowChipNowLater > 0 ? rbChipItems.getSelectedValue() : -999);

                newStatusID =
                            ScanMgrHelper.printLabelsForIssue(statusIDAndPrintQueue);

            }
            // The second call issues the rest, 3 in that example; scanning always issues 1.
            int qtyToIssue = panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 ? 1 : (((int) panelAssignIDCode.txtQuantity.getValue()) > quantDirect && quantDirect > 0 ? (int) panelAssignIDCode.txtQuantity.getValue() - quantDirect : (int) panelAssignIDCode.txtQuantity.getValue());
            // Direct quantity left for the second call: 0 after a split, else quantDirect.
            int qtyToIssueDirect = panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1 ? quantDirect : (((int) panelAssignIDCode.txtQuantity.getValue()) > quantDirect && quantDirect > 0 ? 0 : quantDirect);

            ArrayList statusIDAndPrintQueue =
                        ProxyAppServer.getInstance().getScanMgr().
                        issuePoolItem(panelAssignIDCode.
                                    rbScanOrGenerate.getSelectedValue() == 1 &&
                                    stockReservations != null &&
                                    stockReservations.size() > 0 ?
                                    true :
                                    issueUnique,
                                    isDirectIssue,
                                    (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 2),
                                    qtyToIssue,
                                    workOrder.getID(),
                                    crtWorkOrderLine.getID(),
                                    customerID,
                                    crtWorkOrderLine.getProduct().getID(),
                                    issuedSize.getID(),
                                    crtWorkOrderLine.getFinishingMethod().getID(),
                                    crtWorkOrderLine.getReasonCode().getID(),
                                    crtWorkOrderLine.getRequestedGrade().getID(),
                                    issuedQualityGrade.getID(),
                                    IDCode,
                                    codeLabelLayout != null ? codeLabelLayout.
                                    getID() : -1,
                                    -1,
                                    selectedEmblemTemplateLines,
                                    ABSUtil.fromDateToLong(dfEndDateRent.getSQLDate()),
                                    isCustomerOwnedStock,
                                    isCustomerRelatedStock,
                                    uiID,
                                    calledFromReceiveItemsFromPO,
                                    issueAsLeaseItem,
                                    replacementPrice,
                                    false,
                                    ABSUtil.fromDateToLong(null),
                                    null,
                                    false,
                                    stockReservations,
                                    qtyToIssueDirect,
                                    fromUniqueStock,
                                    getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm ? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListId : getParentDataEntryForm() instanceof IssueGarmentsForm ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListId : -1,
                                    plo != null ? plo.getID() : -1,
                                    isWorkOrderLineLinkedToPickList,
                                    pll,
                                    reference,
                                    purchaseOrderLineID,
                                    null,
                                    workOrder.getReferenceImmediateIssue(),
                                    allowChipNowLater > 0 ? rbChipItems.getSelectedValue() : -999);

            newStatusID =
                        ScanMgrHelper.printLabelsForIssue(statusIDAndPrintQueue);
            Status newStatus = (Status) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(newStatusID, Status.class);

            if (newStatus.getDescription(
                        ABSSettings.getCurrentLanguage()) != null) {
                txtStatus.setText(
                            newStatus.getDescription(
                            ABSSettings.getCurrentLanguage()).getDescription());
            } else {
                txtStatus.setText("");
            }

            int quantity = panelAssignIDCode.getQuantity();
            if (quantity == 0) {
                quantity = 1;
            }

            // Filled quantity grows by the issued amount, 0 counting as 1.
            crtWorkOrderLine.setQuantityFilled(crtWorkOrderLine.getQuantityFilled() + quantity);

            if (pickListLineOriginID > 0) {
                PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);
                ploDefaultQty = ploTemp.getPendingQty();
                maxQtyAllowed = ploTemp.getMaxQtyAllowed();
                panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
                // A pick list with nothing pending closes the parent form.
                if (ploDefaultQty <= 0) {
                    if (getParentDataEntryForm() instanceof
                                IssuePoolGarmentsDirectForm) {
                        ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).
                                    actionExit();
                    }
                    if (getParentDataEntryForm() instanceof IssueGarmentsForm) {
                        ((IssueGarmentsForm) getParentDataEntryForm()).
                                    actionExit();
                    }
                }
            } else {
                panelAssignIDCode.setDefaultQuantity(crtWorkOrderLine.
                            getQuantityTODO());
            }

            tablePanel.getTable().repaint();

            // Status code 30 ends the order; the parent closes unless receiving.
            if (newStatus.getCode().equals("30")) {
                JOptionPane.showMessageDialog(this,
                            res.getString("msgWork_order_completed_"),
                            res.getString("msgWarning"),
                            JOptionPane.INFORMATION_MESSAGE);
                isWorderActive = false;
                srfWorkOrder.requestFocus();
                cmbQualityGrade.setEnabled(false);
                if (!calledFromReceiveItemsFromPO && getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) {
                    ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).actionExit(false);
                }
            }
            if (calledFromReceiveItemsFromPO && !crtWorkOrderLine.isActive() &&
                        getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) {
                ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).
                            actionExit();
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e,
                        res.getString("msgCannot_issue_item_s_"));
        } finally {
            // Cursor and focus are restored whatever happened.
            setCursor(Cursor.getDefaultCursor());
            if (panelAssignIDCode.txtIDCode.isEnabled()) {
                panelAssignIDCode.txtIDCode.requestFocus();
            } else {
                panelAssignIDCode.txtQuantity.requestFocus();
            }
        }
        // The item is cleared so the next scan starts without it.
        ui = null;
        processIssueFinished();
        return true;
    }

	
	protected boolean isWorkOrderPool(){
		// Pool orders have no wearer employment.
		return crtWorkOrder.getWearerEmployment()==null;
	}

	
	protected boolean isDirectIssue(){
		
		try{
			// Refreshes existsUi for the typed code as a side effect; a failure is only logged and
			// existsUi keeps its old value.
			existsUi = ProxyAppServer.getInstance().getScanMgr().existsUniqueItem(processBusinessUnitID,
					                    panelAssignIDCode.getIDCode(),false);
		}catch(Exception exx){
			ExceptionHandler.addToLog("JIssueWorkOrder.isDirectIssue(): Check if exists uniqueItem with code: "+
					                   panelAssignIDCode.getIDCode()+". "+(existsUi!=null?existsUi:""));
		}	
		
		// Direct issue follows deliverFrom 1 only.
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
			// A filled line needs the setting and a confirmation.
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
		
		// direct is refreshed per scan, together with existsUi.
		direct = isDirectIssue();
		
		if(isWorkOrderPool()){
			// Pool orders use their own validation; restoreColor follows the result.
			boolean validPool = validateIDCodePool(e);
			restoreColor = !validPool;
			return validPool;
		}
		else {
			
			long qtyNonUnique = 0;
			// Non-unique reservations decide whether a wearer scan is validated from stock.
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
				// Direct wearer issues use the inherited direct validation.
				restoreColor = !directValidationOK;
				return directValidationOK;
			}
			else{
				//search for stock reservation
				if(qtyNonUnique>0||existsUi!=null&&existsUi){
					// With reservations or an existing item, validation is done from stock with
					// value 2 for unique lines.
					btnGroupFromStock.setSelectedValue(isCodeUniquely()?2:1);
					boolean existingCodeOK = super.doValidateIDCode_ForStock(e);
					// A code not found in stock is accepted as from-stock value 1 without an
					// error.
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
					// Otherwise the scan is validated as direct.
					boolean directOK = super.doValidateIDCode_Direct(e);
					restoreColor = !directOK;
					return directOK;					
				}
			}
		}
	}

	
	
	
	protected boolean validateIDCodePool(ScanEvent event){

		String idCode = event.getIDCode();
		
		// Cleared so a failed lookup leaves no item from an earlier scan.
		scannedUniqueItem = null;
		
		try{
			// Loads by the panel's code; the event code is only used in messages, and a failure
			// leaves null.
			scannedUniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItemForIssue(
					                    panelAssignIDCode.getIDCode());
		}catch(Exception e){}

		if(scannedUniqueItem!=null){
			Status status;
			try {
				// The status is loaded in full so its code and descriptions can be read.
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
				// Direct issue refuses any existing item whose status code is not 10.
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
				
				// A code that is not an existing item on a unique line is accepted as a new item.
				if(scannedUniqueItem == null){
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
					// Non-direct issue refuses items with a status other than 10, naming the
					// status by language description, plain description or factory description.
					panelAssignIDCode.showErrorPanel();
					String description = null;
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
					// General pool orders refuse customer-owned items.
					JOptionPane.showMessageDialog(this, res.getString("msgNotAllowed3"),res.getString("msgError3"),JOptionPane.ERROR_MESSAGE);
					panelAssignIDCode.txtIDCode.requestFocus();
					panelAssignIDCode.txtIDCode.setText("");
					return false;
				}
				else if(crtWorkOrder.getCustomer()!=null){
					// Customer, bill-to and master account IDs all count as the same customer.
					long customerID = crtWorkOrder.getCustomer().getID();
					long billToCustomerID = crtWorkOrder.getCustomer().getDebtor().getID();
					long masterAccountID = crtWorkOrder.getCustomer().getMasterAccount().getID();
					// Items owned by or related to another customer are refused.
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
						// Pool orders without customer refuse related items and items with lease
						// weeks.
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

				// The item must match a line; a grade refusal suppresses the generic error.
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
						// Without work order picking, a reservation mismatch needs confirmation.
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
				// Non-unique lines refuse any code that already exists.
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
			// A line with nothing left needs the setting and confirmation; Yes moves focus to the
			// assign button.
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
 		// The scanned item must have the line's product and the issued size.
 		if(!sameProductSize&&scannedUniqueItem!=null){
			panelAssignIDCode.showErrorPanel();
			JOptionPane.showMessageDialog(this,res.getString("titleDiffScan"),
					                      res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}

	private boolean selectMatchingWorkOrderLinePool(UniqueItem scannedUniqueItem){
		
		// Any line may match, uniquely coded or not.
		int selectedRow = getMatchingWorkOrderLineIndexPool(this, scannedUniqueItem, tablePanel, false);
		
		// -2 marks a grade refusal for the caller.
		scanCancelledBecauseOfGrade = selectedRow == -2;

		if(selectedRow >= 0){
			// The model row is mapped to the view row before selecting it.
			int tableRow = tablePanel.getTable().convertModelRowToViewRow(selectedRow);
			tablePanel.getTable().setRowSelectionInterval(tableRow,tableRow);
			tablePanel.setSelectedModelIndex(selectedRow);
			return true;
		}
		else{
			// A failed match clears the typed code.
			panelAssignIDCode.txtIDCode.setText("");
			return false;
		}
	}

	public boolean validateObjectPool(){
		
		// validate object
		
		//check first the Grade that is not validated anywhere else
	    if(cmbQualityGrade.getSelectedItem()==null){
	    	// Grade is not checked anywhere else, so it is required here.
	    	JOptionPane.showMessageDialog(this,res.getString("msgGrade_should_be"));
	    	cmbQualityGrade.requestFocus();
	        return false;
	    }
	    
	    Date today = new Date(System.currentTimeMillis());
		// The end date must be today or later; an earlier one is refused.
		if(dfEndDateRent.getSQLDate() != null && ABSUtil.compareSQLDates(dfEndDateRent.getSQLDate(),today)>=0){
			//not pertinent for COG
			if(productListPerCustomer!=null&&productListPerCustomer.getBillingMethod()!=5&&!direct && scannedUniqueItem!=null && scannedUniqueItem.getLeaseWeeks() != null){
				// Rental issues refuse non-direct items with lease weeks.
				JOptionPane.showMessageDialog(this, 
						                      res.getString("msgGarment_NOT_Accepted_")+"\n"+
										      res.getString("msg_nGarment_is_related3"),
										      res.getString("msgError3"),
										      JOptionPane.ERROR_MESSAGE);
				panelAssignIDCode.txtIDCode.requestFocus();
				return false;
			}
			else{
				// Reason trigger 9 or automatic sales count as selling; owned items follow
				// allowCOGSales as elsewhere.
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
		// -1 means the item has no grade.
		int uniqueItemPriority = -1;
		QualityGrade uniqueItemGrade = scannedUI.getUniqueItemFixedInfo().getQualityGrade();
		if(uniqueItemGrade!=null){
			uniqueItemPriority = uniqueItemGrade.getPriority();
		}
		int selectedRow = -1;
		
		// Only exact product and size match here; alternative and unfinished sizes do not.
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
				// The first line with quantity left and the item's grade, or any grade for an
				// ungraded item, is returned at once without confirmations.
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
				
						// Same rules as the grade search in getMatchingWorkOrderLineIndex.
						selectedWOL = crtWOL;
						selectedRow = crtRow;
				}
			}
		}
			
		if(uniqueItemGrade!=null && selectedWOL!=null){
		
			int selectedPriority = selectedWOL.getRequestedGrade().getPriority(); 
			
			// A worse grade always asks; No returns -2.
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
				// Defaults to 9 when the lookup fails.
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
		
		return selectedRow;
	}

	/**
	 * Returns the quantity available in the stock rooms for non unique stock
	 * items.
	 *
	 * @return long The quantity available in the stock
	 */
	protected long getAvailableNUStock() {
		// -1 when the stock lookup fails.
		long qtyNU = -1;
		boolean settingUseStockRoomPriority = ProxyAppServer.getInstance().getBooleanSettingValue("USESTOCKROOMPRIORITY");
		try {
			int priorityGrade = 9;
			long customerID = -1;
			long productID = -1;
			long sizeDefinitionID = -1;
			long unfinishedSizeID = -1;
			// Without substitute the line's product, issued size, combo grade and related customer
			// are used; substitutes use their own product, size and grade.
			if (substituteProduct==null){
				if (customer!=null && customer.getRelatedCustomer() != null) {
					customerID = customer.getRelatedCustomer().getID();
				}
				priorityGrade = ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getPriority();
				productID = crtWorkOrderLine.getProduct().getID();
				sizeDefinitionID = issuedSize.getID();
				if (issuedSize.getUnfinishedSizeDefinition() != null) {
					unfinishedSizeID = issuedSize.getUnfinishedSizeDefinition().getID();
				}
			} else {
				priorityGrade = substituteSize.getQualityGrade().getPriority();
				productID = substituteProduct.getProduct().getID();
				sizeDefinitionID = substituteSize.getSize().getID();				
			}
			long stockroomId = -1L;
			// The work order's stock room limits the lookup only with USESTOCKROOMPRIORITY.
			if (settingUseStockRoomPriority) {
				WorkOrder wo = (WorkOrder)getWorkOrderSearchField().getPersistentObject();
				stockroomId = wo.getProcessingStockRoom().getID();
			}
			qtyNU = ProxyAppServer.getInstance().getStockRoomMgr().getNUQuantityOnStock(
				productID, sizeDefinitionID, customerID, priorityGrade, unfinishedSizeID, true, stockroomId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qtyNU;
	}

	/**
	 * Retrieves the mixed stock reservations per quality grade for the current
	 * work order line.
	 *
	 * @return ArrayList The reservations per grade, or null if they could not be retrieved
	 */
	protected ArrayList getMixedStockReservationsPerGrade(){
		// null when the lookup fails; an empty list is returned as it is.
		ArrayList reservationsNU = null;
		// Processing stock room, product, size, customer, grade priority, unfinished size and line
		// each fall back to -1 when missing.
		StockRoom defaultStockRoom = (getCurrentObject() != null) ? ((WorkOrder)getCurrentObject()).getProcessingStockRoom() : null;
		obvatia.bl.garment.QualityGrade grade = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();
		try{
			reservationsNU = ProxyAppServer.getInstance().getStockRoomMgr().getMixedStockReservationsPerGrade(
				(defaultStockRoom!=null)?defaultStockRoom.getID():-1,
				(crtWorkOrderLine!=null && (crtWorkOrderLine.getProduct()!=null))?crtWorkOrderLine.getProduct().getID():-1,
				(crtWorkOrderLine!=null && (crtWorkOrderLine.getSizeDefinition()!=null))?crtWorkOrderLine.getSizeDefinition().getID():-1,
				true,
				true,
				(crtWorkOrder!=null && crtWorkOrder.getCustomer()!=null)?crtWorkOrder.getCustomer().getID():-1,
				(grade != null)? grade.getPriority(): 99, //If there is no grade selected then consider it the maximum acceptable grade.
				(crtWorkOrderLine!=null && (crtWorkOrderLine.getSizeDefinition().getUnfinishedSizeDefinition()!=null))?crtWorkOrderLine.getSizeDefinition().getUnfinishedSizeDefinition().getID():-1,
				false,
				(crtWorkOrderLine != null)?crtWorkOrderLine.getID():-1);
		}catch(Exception e){
			reservationsNU = null;
		}
		if (reservationsNU != null && reservationsNU.size() != 0) {
			return reservationsNU;
		}
		return reservationsNU;
	}

	/**
	 * @see obvatia.forms.scan.JIssueGarments#actionsAfterScanPerformedForIssueGarments()
	 */
	@Override
	protected void actionsAfterScanPerformedForIssueGarments(){
		// Resets the panel background to the label's after a failed scan coloured it.
		if (restoreColor) {
          this.panelAssignIDCode.setBackground(lblCustomer.getBackground());
          restoreColor = false;
		}
	}

	/**
	 * Sets the purchase order line id, when used in context of a purchase order.
	 *
	 * @param purchaseOrderLineID The purchase order line id.
	 */
	public void setPurchaseOrderLineID(long purchaseOrderLineID) {
		// The table needs the same ID.
		this.purchaseOrderLineID = purchaseOrderLineID;
		((WorkOrderLinesToIssueTable)tablePanel).setPurchaseOrderLineID(purchaseOrderLineID);
	}

	/**
	 * sets the purchase order work order association flag.
	 *
	 * @param isAssignedToPurchaseOrder the purchase order work order association flag.
	 */
	public void setAssignedToPurchaseOrder(boolean isAssignedToPurchaseOrder) {
		// Forwarded to the table as well.
		this.isAssignedToPurchaseOrder = isAssignedToPurchaseOrder;
		((WorkOrderLinesToIssueTable)tablePanel).setAssignedToPurchaseOrder(isAssignedToPurchaseOrder);
	}

	/**
	 * Gets the purchase order line id.
	 *
	 * @return long the purchase order line id.
	 */
	public long getPurchaseOrderLineID() {
		return this.purchaseOrderLineID;
	}

	/**
	 * Gets the purchase order work order association flag.
	 *
	 * @return boolean the purchase order work order association flag.
	 */
	public boolean getAssignedToPurchaseOrder() {
		return this.isAssignedToPurchaseOrder;
	}

	/**
	 * Selects the first row on the table. Place the focus on the field and grabs it.
	 */
	public void selectFirstRowOnTable() {
		int position = 0;
		// Selects the first row only when there is one; focus follows scan mode.
		if (tablePanel.getTableModel().getDataArray().size() >= 1) {
			tablePanel.getTable().grabFocus();
			tablePanel.getTable().setRowSelectionInterval(position, position);
		}
		if (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1) {
			panelAssignIDCode.txtIDCode.requestFocusInWindow();
		} else {
			panelAssignIDCode.txtQuantity.requestFocusInWindow();
		}
	}

	/**
	 * Check if the secondary id must be issued before any other action.
	 * This kind of scenario is happened if the secondary pid/scan setting is or 1 or 2.
	 *
	 * @param evt
	 * @return boolean
	 */
	public boolean checkSecondaryIDCode(ScanEvent evt) {
		//If the user settings says YES for assigning secondaryPID/Scan. (Setting Type = 1)
		if (ui != null && ABSUtil.isEmpty(ui.getSecondaryID())
			&& (((settingSecondaryIDCode == 1) && (
				(wearerInventory != null  && (wearerInventory.getWearerEmployment() != null) &&
					(wearerInventory.getWearerEmployment().getGarmentDispenser() != null)
				)))
			|| (settingSecondaryIDCode == 2))) {
				// Reached only when the item has no secondary ID and either setting 1 with a
				// garment dispenser or setting 2 applies; a bare item carries the scanned code as
				// primary.
				UniqueItemNonPool uinp = new UniqueItemNonPool(ui.getID());
				uinp.setPrimaryID(evt.getIDCode());
				uinp.setBusinessUnit(ui.getBusinessUnit());
				// A result below 1 refuses the scan.
				if (addSecondaryID(uinp, direct) < 1) {
					return false;
				}
			}
		return true;
	}

	/**
	 * Popup showing the issued grade and the requested grade, letting the user
	 * choose between them or a third option.
	 */
	class IssueGradeWOOptionPane extends JDialog{
		/**
		 * Modal grade choice: 1 and 2 pick one of the two shown grades, 3 cancels the issue.
		 */
		private JABSOKButton btnOk;
		private ABSRBBtnGroup btnOption;
		private JLabel lblMessage1;
		private JLabel lblMessage2;
		private JLabel lblMessage3;
		private JLabel lblIssuedGrade;
		private JLabel lblReqGrade;
		private int option;

		/**
		 * Resources
		 */
		ABSResourceBundle res1 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		/**
		 * @param issuedGrade the quality grade that actually is able to issue.
		 * @param requestedGrade the quality grade that would be issue.
		 * @param message the main message for the current grade option.
		  */
		public IssueGradeWOOptionPane(Frame parentFrame, String issuedGrade, String requestedGrade, String message, int optionSelected){
			// Built non-modal and made modal just before setVisible, so the constructor returns
			// after the user closes it.
			super(parentFrame, "", false);
			setTitle(res1.getString("titleWarning"));
			btnOption = new IssueGradeRBGroup().createABSRBBtnGroup();
			btnOk=new JABSOKButton(false);
			btnOk.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					// OK stores the selected option and closes.
					setOption(btnOption.getSelectedValue());
					dispose();
				}
			});
			lblMessage1 = new JLabel(message,SwingConstants.LEFT);
			Font fontBold = new Font(ABSSettings.getABSFontName(), Font.BOLD, lblMessage1.getFont().getSize());
			lblMessage1.setFont(fontBold);
			lblMessage2 = new JLabel(res1.getString("msgQuestionGrade"),SwingConstants.LEFT);
			lblMessage3 = new JLabel(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Question.gif"));
			lblMessage3.setPreferredSize(new Dimension(120,40));
			lblIssuedGrade = new JLabel(issuedGrade, SwingConstants.LEFT);
			lblIssuedGrade.setFont(fontBold);
			lblReqGrade = new JLabel(requestedGrade, SwingConstants.LEFT);
			lblReqGrade.setFont(fontBold);
			getContentPane().setLayout(new BorderLayout());
			ABSGridBagPanel mainPanel = new ABSGridBagPanel();
			// Message, icon and question on top, then the three options with the grade names.
			mainPanel.addComponent(lblMessage1,1,1,4,1);
			mainPanel.addComponent(lblMessage3,2,1,1,1);
			mainPanel.addComponent(lblMessage2,2,2,3,1);
			mainPanel.addComponent(btnOption.getRBButton(1),3,1,2,1);
			mainPanel.addComponent(lblIssuedGrade,3,3);
			mainPanel.addComponent(btnOption.getRBButton(2),4,1,2,1);
			mainPanel.addComponent(lblReqGrade,4,3);
			mainPanel.addComponent(btnOption.getRBButton(3),5,1,2,1);
			// Setting 4 becomes option 1 and the requested-grade option is disabled.
			if (optionSelected == 4) {
				optionSelected = 1;
				btnOption.getRBButton(2).setEnabled(false);
				lblReqGrade.setEnabled(false);
			}
			btnOption.setSelectedValue(optionSelected);
			getContentPane().add(mainPanel,BorderLayout.NORTH);
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(btnOk);
			getContentPane().add(buttonPanel,BorderLayout.CENTER);
			validate();
			pack();
			setModal(true);
			setLocationRelativeTo(parentFrame);
			setVisible(true);
		}

		public void setOption(int option){
			btnOption.setSelectedValue(option);
			this.option = option;
		}

		public int getOption(){
			// Reads the radio group again, so closing without OK returns the current selection.
			this.option = btnOption.getSelectedValue();
			return this.option;
		}
	}
}
