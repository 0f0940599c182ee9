package obvatia.forms.garment;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.scan.JIssueGarments;
import obvatia.models.garment.WorkOrderLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class JWorkOrder extends JABSPresentationObject
{

	transient ABSResourceBundle res;
	
	protected JLabel lblWorkOrder;
	protected JABSWorkOrderSearchField srfWorkOrder;
	protected JLabel lblWorkOrderType;
	protected JABSOptionsComboBox cmbWorkOrderType;
	protected JLabel lblCustomerReference;
	protected JABSStringTextField txtCustomerReference;
	protected JLabel lblCreditForSalesNote;
	protected JABSWorkOrderSearchField srfCreditForSalesNote;
	
	protected JLabel lblCustomer;
	protected JABSCustomerSearchField srfCustomer;
	protected JLabel lblWearer;	
	protected JABSWearerEmploymentSearchField srfWearerEmployment;
	protected JLabel lblEmployeeNr;
	protected JABSSpinField sfEmployeeNr;
	protected JLabel lblAdminNr;
	protected JABSRedisplayField txtAdminNr;
	protected JLabel lblDepartment;
	protected JABSRedisplayField txtDepartment;
	protected JLabel lblFunction;
	protected JABSRedisplayField txtFunction;
	protected JLabel lblBankLocker;
	protected JABSRedisplayField txtBank;
	protected JABSRedisplayField txtLocker;
	protected JLabel lblReasonCode;
	protected ReasonCodeComboBox cmbReasonCode;
	protected JLabel lblStatus;
	protected JABSRedisplayField txtStatus;
	protected JLabel lblStockRoom;
	protected StockRoomComboBox cmbStockRoom;

    protected JLabel lblEntryDate;
    protected JABSDateField dfEntryDate;

	protected JLabel lblOrderedByCustomer;
	protected JABSDateField dfOrderedByCustomer;
	protected JLabel lblDeliveryDate;
	protected JABSDateField dfDeliveryDate;

	protected JLabel lblExpectedFullfillmentDate;
	protected JABSDateField dfExpectedFullfillmentDate;

	protected JLabel lblFullfillmentDate;
	protected JABSDateField dfFullfillmentDate;

	protected JLabel lblDeliveryFrom;
	protected ABSRBBtnGroup rbType;
	protected JABSCheckBox cbAllowPhasedDelivery;
	
	private JLabel lblOpportunity;
	private JABSStringTextField txtOpportunity;

	JABSCheckBox cbDirectInvoice;
	private JABSCheckBox cbInvoicePastRequestedDelDate;

	JLabel lblDepartment2; 
	JLabel lblDistributionPoint;
	DepartmentComboBox cmbDepartment;
	DistributionPointComboBox cmbDistributionPoint;
	protected JABSConsumptionPointSearchField srfConsumptionPoint;
	protected JABSRedisplayField txtDeliveryPoint;
	protected JABSRedisplayField txtStreet;
	protected JABSRedisplayField txtZipCode;
	protected JABSRedisplayField txtCity;

	protected JLabel lblDeliveryPoint;
	protected JLabel lblStreet;
	protected JLabel lblZipCode;
	protected JLabel lblCity;

	JLabel lblRoute;
	RouteComboBox cmbRoute;
	
	protected WorkOrderLinesTable linesTable;
	

	boolean hasAxapta;
	JABSFaddingLabel titleAxapta;
	JLabel lblLine;
	JABSRedisplayField txtLine;
	JLabel lblAxapta;
	JABSCheckBox cbExported;
	JABSDateField txtExportDate;
	JLabel lblVkoNumber;
	JABSRedisplayField txtVkoNumber;
	
	JLabel lblSlaDeliveryDate;
	JABSDateField txtSlaDeliveryDate;
	
	int determineStartRent; 
	int extConsumpPointSelection; 
	JLabel lblStartRent;
	JABSOptionsComboBox cmbStartRent;
	JLabel lblStartDateRent;
	JABSDateField dfStartDateRent;
	
	protected JABSFaddingLabel titleAdditionalInformation;
	protected JABSFaddingLabel titleProdInformation;
	protected JABSFaddingLabel titleProdPrintInformation;
	protected JLabel lblLastModif;
	protected JLabel lblPackingDepartment;
	protected JLabel lblExecutedBy;
	protected JLabel lblByUserName;
	protected JLabel lblByLastModif;
	protected JABSRedisplayField txtPackingDept;
	protected JABSRedisplayField txtExecutedBy;
	protected JABSCheckBox cbReplacement;
	protected JABSCheckBox cbOrdered;
	protected JABSCheckBox cbPickListPrinted;
	protected JABSCheckBox cbEmblemPickList;
	protected JABSCheckBox cbLabels;
	protected JABSCheckBox cbWO;
	protected JLabel lblPickListNumber;
	protected JABSRedisplayField txtPickListNumber;
	
	int updateWOPrinted; //sysettings UpdateWorkOrderPrinted value
	boolean callfromSales = false;
	protected int extendedRemarkSalesNote;
	boolean hasWashRoom = false;
	boolean isRecordPassiveTruckStock = false;
	boolean routeChanged = false;
	boolean canChangeRoute = false;
	protected boolean hasCentralStock;
	protected JABSCheckBox cbFixedStockroom;
	protected JLabel lblPriority;
	
	/**
	 * Builds every widget of the work order form and wires its listeners. Module flags and
	 * settings are read first because later steps depend on them: hasTrade at the work order
	 * search field, hasMAG at the stock room combo and hasSalesForce at the opportunity field.
	 */
	@Override
	protected void initialize(){
		try
		{
			// The reads below run one after another inside a single try. If one call throws, every
			// flag or setting after it keeps the value it had before initialize ran, and building
			// the form continues.
			hasMAG = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
			hasTRANSFERSTOCK = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRANSFERSTOCK");
			hasSalesForce = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SALESFORCE");
			hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
			ssOpportunityIDNullAllowed = ProxyAppServer.getInstance().getIntegerSettingValue("OPPORTUNITYIDNULLALLOWED");
			ssOpportunityIDMaxLength = ProxyAppServer.getInstance().getIntegerSettingValue("OPPORTUNITYIDMAXLENGTH");
			extendedRemarkSalesNote = ProxyAppServer.getInstance().getIntegerSettingValue("EXTENDEDREMARKSALESNOTE");
			workOrderAccessRights = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERACCESSRIGHTS");
			hasExtendedCustomerService = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTENDEDCUSTOMERSERVICE");			
			hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");			
			ssCalcMethodWOISD = ProxyAppServer.getInstance().getIntegerSettingValue("CALCMETHODWOISD");
			hasWEBORDERSUPERVISORAPPROVAL = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEBORDERSUPERVISORAPPROVAL");
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}

		res = ABSResourceBundle.getBundle("WorkOrder_Res");

		lblWorkOrder = new JLabel();
		lblWorkOrder.setText(res.getString("lblWorkOrder_Text"));
		lblWorkOrder.setName(res.getString("lblWorkOrder_Text"));
		srfWorkOrder = new JABSWorkOrderSearchFieldForWoDlg();
		srfWorkOrder.setFilterForBusinessUnit(false);
		if (hasTrade && !callfromSales)
			srfWorkOrder.setFilterForNotSalesAndCreditNotes(true);
		srfWorkOrder.setFilterForBUorStockroomManagedByBU(true);
		srfWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		srfWorkOrder.getAccessibleContext().setAccessibleName(res.getString("lblWorkOrder_Text"));
		srfWorkOrder.setName(res.getString("lblWorkOrder_Text"));
		lblWorkOrder.setLabelFor(srfWorkOrder);
		
		lblWorkOrderType = new JLabel();
		lblWorkOrderType.setText(res.getString("lblWorkOrderType_Text"));
		cmbWorkOrderType = new WorkOrderTypeComboModel().createComboBox();
		cmbWorkOrderType.setPreferredSize(new Dimension(130, 19));
		cmbWorkOrderType.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				actionWorkOrderTypeSelected();				
			} 
		});
		lblWorkOrderType.setLabelFor(cmbWorkOrderType);
		
		lblCustomerReference = new JLabel();
		lblCustomerReference.setText(res.getString("lblCustomerReference_Text"));
		txtCustomerReference = new JABSStringTextField();
		// The customer reference takes at most 30 characters.
		txtCustomerReference.setNoOfChars(30);
		txtCustomerReference.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblCustomerReference.setLabelFor(txtCustomerReference);
		
		lblCreditForSalesNote = new JLabel();
		lblCreditForSalesNote.setText(res.getString("lblCreditForSalesNote"));
		srfCreditForSalesNote = new JABSWorkOrderSearchField();
		srfCreditForSalesNote.setFilterForBusinessUnit(false);
		srfCreditForSalesNote.setFilterForBUorStockroomManagedByBU(true);
		srfCreditForSalesNote.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		srfCreditForSalesNote.getAccessibleContext().setAccessibleName(lblCreditForSalesNote.getText());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("origin", 1, Integer.valueOf(6), 9); //sales
		sc.addCondition("code", 2, "40", 9); //Credit for Sales Note
		// The credit note field offers only work orders that match the criteria above.
		srfCreditForSalesNote.setAdditionalSelectionCriteria(sc);
		srfCreditForSalesNote.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				actionCreditForSalesNoteSelected();				
			} 
		});
		
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomer.setLabelFor(srfCustomer);
		srfCustomer.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				customerSelected();
			} 
		});
		srfCustomer.getAccessibleContext().setAccessibleName(lblCustomer.getText());

		lblWearer = new JLabel();
		lblWearer.setText(res.getString("lblWearer_Text"));
		srfWearerEmployment = new JABSWearerEmploymentSearchField();
		srfWearerEmployment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		srfWearerEmployment.setNotNull(true);
		srfWearerEmployment.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				wearerSelected();
			} 
		});
		srfWearerEmployment.getAccessibleContext().setAccessibleName(lblWearer.getText());
		lblWearer.setLabelFor(srfWearerEmployment);
		
		lblEmployeeNr = new JLabel();
		lblEmployeeNr.setText(res.getString("lblEmployeeNr_Text"));
		sfEmployeeNr = new JABSSpinField();
		sfEmployeeNr.setNotNull(true);
		// The employee number is limited to 0 through 999999 and may not be empty.
		sfEmployeeNr.setMinMaxValues(0, 999999);
		lblEmployeeNr.setLabelFor(sfEmployeeNr);
		
		lblAdminNr = new JLabel();
		lblAdminNr.setText(res.getString("lblAdminNr_Text"));
		txtAdminNr = new JABSRedisplayField();
		txtAdminNr.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		
		lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		txtDepartment = new JABSRedisplayField();
		txtDepartment.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		
		lblFunction = new JLabel();
		lblFunction.setText(res.getString("lblFunction_Text"));
		txtFunction = new JABSRedisplayField();
		txtFunction.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		
		lblBankLocker = new JLabel();
		lblBankLocker.setText(res.getString("lblBankLocker_Text"));
		txtBank = new JABSRedisplayField();
		txtBank.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtLocker = new JABSRedisplayField();
		txtLocker.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
			
		//stockroom
		lblStockRoom = new JLabel();
		lblStockRoom.setText(res.getString("lblStockroom"));
		cmbStockRoom = StockRoomComboBox.createComboBox();
		cmbStockRoom.setNotNull(hasMAG);
		cmbStockRoom.setEnabled(hasMAG);
		// The stock rooms are loaded before the item listener is added, so the initial fill does
		// not trigger the fixed stockroom check or the date refresh.
		refreshStockRoom();
		lblStockRoom.setLabelFor(cmbStockRoom);
		cmbStockRoom.addItemListener(new ItemListener() 	
			{
				@Override
				public void itemStateChanged(ItemEvent event)
				{
				    // The fixed stockroom check runs on every item event, including deselection
				    // and any event fired while an object is being mapped to the screen.
				    checkFixedSalesStockroom(false);
					// pass the selected stock room on to the lines table
					if (linesTable != null && cmbStockRoom.getSelectedItem() != null) {
						linesTable.setStockRoomID(((StockRoom)cmbStockRoom.getSelectedItem()).getID());
					}
					// The dates are not recomputed while an object is being mapped to the screen,
					// or when no stock room or no current object exists. This keeps the stored
					// dates of a loaded order from being overwritten.
					if(!fromMapObjectToScreen&&cmbStockRoom.getSelectedItem() != null && currentObject != null)
					{
						refreshExpectedDeliveryDate();
						refreshInternalShippingDate();
					}
				}
			}
		);

		//reason code
		lblReasonCode = new JLabel();
		lblReasonCode.setText(res.getString("lblReasonCode_Text"));
		cmbReasonCode = ReasonCodeComboBox.createComboBox(true, "WorkOrder"); //$NON-NLS-1$
		cmbReasonCode.setNotNull(true);
		lblReasonCode.setLabelFor(cmbReasonCode);
		cmbReasonCode.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				ReasonCode rc = (ReasonCode) cmbReasonCode.getSelectedItem();
				// An empty selection leaves the replacement checkbox unchanged. Otherwise its
				// state follows whether the inventory trigger equals 6.
				if (rc != null)
				    cbReplacement.setSelected(rc.getInventoryTrigger() == 6);
				// Without MAG the stock room combo is disabled, so the fixed stockroom check is
				// skipped here.
				if(hasMAG)
				    checkFixedSalesStockroom(false);
			} 
		});
		cmbReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		
		lblStatus = new JLabel();
		lblStatus.setText(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblStatus.setLabelFor(txtStatus);
		
		lblEntryDate = new JLabel();
		lblEntryDate.setText(res.getString("lblEntryDate_Text"));
		dfEntryDate = new JABSDateField();
		lblEntryDate.setLabelFor(dfEntryDate);
		
		lblOrderedByCustomer = new JLabel();
		lblOrderedByCustomer.setText(res.getString("lblOrderedByCustomer_Text"));
		dfOrderedByCustomer = new JABSDateField();
		dfOrderedByCustomer.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		dfOrderedByCustomer.setNotNull(true);
		lblOrderedByCustomer.setLabelFor(dfOrderedByCustomer);
		
		lblDeliveryDate = new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
		dfDeliveryDate = new JABSDateField();
		dfDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		dfDeliveryDate.setNotNull(true);
		lblDeliveryDate.setLabelFor(dfDeliveryDate);
		dfDeliveryDate.addDateChangeListener(new DateChangeListener() {
			
			@Override
			public void dateChanged(DateChangeEvent e) {
				WorkOrder wo = (WorkOrder)currentObject;
				// In mode 2, with the wash room and passive truck stock flags set, a sales work
				// order that is not a driver or mounting order may not get a new delivery date
				// unless canChangeRoute is set. The user is told which route it is loaded on, and
				// the needed date is put back.
				if(getMode() == 2 && hasWashRoom && isRecordPassiveTruckStock && 0 != ABSUtil.compareSQLDates(dfDeliveryDate.getSQLDate(), wo.getNeededDate()) && wo.getOrigin() == 6 && !wo.isDriverSales() && !wo.isMountingOrderSales() && !canChangeRoute) {
					JOptionPane.showMessageDialog(getParent(), res.getString("msgTruckLoadList1") + " " + wo.getWorkOrderNumber() + " "+ res.getString("msgTruckLoadList2") + " " + wo.getRoute().getRouteNumber() + "." + res.getString("msgTruckLoadList3"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					// The date is reset to the needed date, so if the field fires this listener
					// again, the comparison above returns 0 and that pass takes the else branch.
					dfDeliveryDate.setDate(wo.getNeededDate());
				} else {
					// Only when the expected date is not computed: the expected fulfillment date
					// follows the delivery date in modes 1, 2 and 4. It is left alone when the
					// status is of type "WO" with code "05".
					if (hasExtendedCustomerService && (getMode()==1 || getMode()==4 || getMode()==2) && !shouldComputeEDD()) {
						if (wo.getStatus() == null || !"WO".equals(wo.getStatus().getStatusType()) || !"05".equals(wo.getStatus().getCode()))
							dfExpectedFullfillmentDate.setDate(dfDeliveryDate.getSQLDate());
					}
					// The route is recalculated only when the date change is accepted, never after
					// a rejected change is reset.
					calculateRoute();
				}
			}
		});

		lblExpectedFullfillmentDate = new JLabel();
		lblExpectedFullfillmentDate.setText(res.getString("lblExpectedFullfillmentDate_Text"));
		dfExpectedFullfillmentDate = new JABSDateField();
		dfExpectedFullfillmentDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblExpectedFullfillmentDate.setLabelFor(dfExpectedFullfillmentDate);
		
		lblFullfillmentDate = new JLabel();
		lblFullfillmentDate.setText(res.getString("lblFullfillmentDate_Text"));
		dfFullfillmentDate = new JABSDateField();
		dfFullfillmentDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblFullfillmentDate.setLabelFor(dfFullfillmentDate);
		
		lblDeliveryFrom = new JLabel();
		lblDeliveryFrom.setText(res.getString("lblDeliveryFrom"));		
		
		rbType = new TypeRBBtnGroup().createABSRBBtnGroup(); 
		// Unlike the stock room listener, this refresh has no guard for screen mapping or a
		// missing current object.
		rbType.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				refreshExpectedDeliveryDate();
				refreshInternalShippingDate();
			}
		});
		
		cbDirectInvoice = new JABSCheckBox();
		cbDirectInvoice.setText(res.getString("cbDirectInvoice_Text")); 
		cbDirectInvoice.addItemListener(
				new ItemListener() {
					public void itemStateChanged(ItemEvent event) {
						try {
							// No object is loaded yet while the form is empty, so the check is
							// skipped then. Errors here are only logged, so toggling the box never
							// shows an error dialog.
							if (getObject() != null) {
								checkInvoicePastRequestedDelDateSelected(((WorkOrder)getObject()).getOrigin(), cbDirectInvoice.isSelected());
							}
						} catch (Exception e) {
							ExceptionHandler.handleWithLogOnly(e, " Error on JWorkOrder.checkInvoicePastRequestedDelDateSelected() " + e.getMessage());
						}
					}
				}
			);
		cbInvoicePastRequestedDelDate = new JABSCheckBox();
		cbInvoicePastRequestedDelDate.setText(res.getString("cbInvoicePastRequestedDelDate_Text"));  
		cbAllowPhasedDelivery = new JABSCheckBox();
		cbAllowPhasedDelivery.setText(res.getString("lblAllow_phased_delivery"));
		
		if(hasSalesForce){
			// These two fields exist only with the SALESFORCE module. Any other code that uses
			// them must allow for null.
			lblOpportunity = new JLabel(res.getString("lblOpportunity"));	
			lblOpportunity.setVisible(false);
			txtOpportunity = new JABSStringTextField();
			txtOpportunity.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			// The field length comes from the OPPORTUNITYIDMAXLENGTH setting. If reading that
			// setting failed, the prior value is used.
			txtOpportunity.setNoOfChars(ssOpportunityIDMaxLength);
			txtOpportunity.setVisible(false);
			lblOpportunity.setLabelFor(txtOpportunity);
		}

		
		lblDepartment2 = new JLabel();
		lblDepartment2.setText(res.getString("lblDepartment_Text"));
		cmbDepartment = DepartmentComboBox.createComboBox();
		cmbDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbDepartment.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				departmentChanged();
			} 
		});
		
		lblDepartment2.setLabelFor(cmbDepartment);
		
		lblDistributionPoint = new JLabel();
		lblDistributionPoint.setText(res.getString("lblDistributionPoint"));
		cmbDistributionPoint = DistributionPointComboBox.createComboBox();
		cmbDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDistributionPoint.setLabelFor(cmbDistributionPoint);
		cmbDistributionPoint.setNotNull(true);
		cmbDistributionPoint.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				// The delivery point details are shown only for work order type 4.
				if (cmbWorkOrderType.getSelectedOption()==4)
					displayDeliveryPointInfo();
				checkLinesForCustomerPool();
				// With a wash room, a type 4 order keeps its route when the distribution point
				// changes. In every other case the route is recalculated.
				if (!hasWashRoom || cmbWorkOrderType.getSelectedOption()!=4) {
					calculateRoute();
				}
			} 
		});
		// The customer and department are taken once here, before the user selects anything, so
		// the field starts from whatever those widgets hold at construction.
		srfConsumptionPoint = new JABSConsumptionPointSearchField(srfCustomer.getSelectedCustomer(), (Department)cmbDepartment.getSelectedItem());
		srfConsumptionPoint.setNotNull(true);
		srfConsumptionPoint.getAccessibleContext().setAccessibleName(res.getString("lblDistributionPoint"));
		srfConsumptionPoint.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) 
			{
				consumptionPointChanged();
			} 
		});
		lblDeliveryPoint = new JLabel();
		lblDeliveryPoint.setText(res.getString("lblDeliveryPoint"));
		txtDeliveryPoint = new JABSRedisplayField();
		txtDeliveryPoint.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		
		lblStreet = new JLabel();
		lblStreet.setText(res.getString("lblStreet"));
		txtStreet = new JABSRedisplayField();
		txtStreet.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		
		lblZipCode = new JLabel();
		lblZipCode.setText(res.getString("lblZipCode"));
		txtZipCode = new JABSRedisplayField();
		txtZipCode.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		
		lblCity = new JLabel();
		lblCity.setText(res.getString("lblCity"));
		txtCity = new JABSRedisplayField();
		txtCity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		
		lblRoute = new JLabel();
		lblRoute.setText(res.getString("lblRoute"));
		cmbRoute = RouteComboBox.createComboBox();
		cmbRoute.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				// routeChanged starts as false on every selection and becomes true only when a
				// change in mode 2 is accepted.
				routeChanged = false;
				if (getMode() == 2 && hasWashRoom && isRecordPassiveTruckStock) {
					WorkOrder wo= (WorkOrder)currentObject;
					// A change is refused when the order already has route control, the same order
					// conditions hold as for the delivery date, and the new selection is empty or
					// a different route.
					if (wo.getOrigin() == 6 
							&& !wo.isDriverSales() 
							&& !wo.isMountingOrderSales() 
							&& wo.getRouteControl()!=null 
							&& !canChangeRoute 
							&&  (cmbRoute.getSelectedItem()==null || ((Route)cmbRoute.getSelectedItem()).getID() != wo.getRoute().getID())) {
						JOptionPane.showMessageDialog(getParent(), res.getString("msgTruckLoadList1") + " " + wo.getWorkOrderNumber() + " "+ res.getString("msgTruckLoadList2") + " " + wo.getRoute().getRouteNumber() + "." + res.getString("msgTruckLoadList3"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						// JComboBox fires an action event when the selection changes
						// programmatically, so this call runs the listener again. On that pass the
						// restored route matches, so the nested call sets routeChanged to true.
						cmbRoute.setSelectedItem(wo.getRoute());
						// This must stay after setSelectedItem. It overrides the true left by the
						// nested call, so a refused change never counts as a route change.
						routeChanged = false;
					} else {
						routeChanged = true;
					}
				}
			} 
		});
		cmbRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblRoute.setLabelFor(cmbRoute);
		
		try
		{
			hasAxapta = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AXAPTAWORKORDER");
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}

		// The Axapta widgets are created only when the module is present. Without it they stay
		// null, including txtExportDate, which the cbExported listener uses.
		if (hasAxapta) {
			titleAxapta = new JABSFaddingLabel();
			titleAxapta.setText(res.getString("titleAxapta_Text"));
			
			lblLine = new JLabel();
			lblLine.setText(res.getString("lblLine"));
			txtLine = new JABSRedisplayField();
			txtLine.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
			
			lblAxapta = new JLabel();
			lblAxapta.setText(res.getString("lblAxapta"));
			cbExported = new JABSCheckBox();
			cbExported.setText(res.getString("cbExported"));
			// The initial checked state comes from comparing the resource text with "Y", ignoring
			// case.
			cbExported.setSelected(res.getString("cbExported").equalsIgnoreCase("Y"));
			cbExported.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						// Unchecking "exported" clears the export date. Checking it does not fill
						// one in.
						if (!cbExported.isSelected())
							txtExportDate.setDate(null);
					} 
				});
			
			txtExportDate = new JABSDateField();
			
			lblVkoNumber = new JLabel();
			lblVkoNumber.setText(res.getString("lblVkoNumber"));
			txtVkoNumber = new JABSRedisplayField();
			txtVkoNumber.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
			
			
			lblSlaDeliveryDate = new JLabel();
			lblSlaDeliveryDate.setText(res.getString("lblSlaDeliveryDate"));
			txtSlaDeliveryDate = new JABSDateField();
		}

		// The zero defaults are set before reading, so a failed read leaves all three settings at
		// 0, not at values from an earlier call.
		determineStartRent = 0;
		updateWOPrinted = 0;
		extConsumpPointSelection = 0;
		try
		{
			determineStartRent = ProxyAppServer.getInstance().getIntegerSettingValue("DETERMINESTARTRENT");
			updateWOPrinted = ProxyAppServer.getInstance().getIntegerSettingValue("UPDATEWORKORDERPRINTED");
			extConsumpPointSelection = ProxyAppServer.getInstance().getIntegerSettingValue("EXTCONSUMPPOINTSELECTION");
	    }
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}

		lblStartRent = new JLabel();
		lblStartRent.setText(res.getString("lblStartRent"));
		// The start rent choices reuse the group defined by JIssueGarments, and the label is
		// passed to it.
		cmbStartRent = new JIssueGarments.StartRentRBGroup(lblStartRent, true).createComboBox();
		cmbStartRent.addItemListener(new MyStartRentListener());
		lblStartRent.setLabelFor(cmbStartRent);

		lblStartDateRent = new JLabel();
		lblStartDateRent.setText(res.getString("lblStartDateRent"));
		dfStartDateRent = new JABSDateField();
		lblStartDateRent.setLabelFor(dfStartDateRent);
		
		// The lines table model hides column 46 depending on callfromSales at the moment the table
		// asks. Changing the flag later affects the next query of that column.
		linesTable = new WorkOrderLinesWOTable(this) {
			@Override
			protected IABSTableModel initTableModel() { 
				return new WorkOrderLinesTableModel(){
					@Override
					public boolean isColumnSuposeToShow(int col){
						// this column is hidden when called from sales
						if (col == 46)
							return !callfromSales;
						return super.isColumnSuposeToShow(col);
					}
				};
			}
		};
		linesTable.setPreferredSize(new Dimension(400, 200));
		// Every change to the lines model, including a full reload, calls
		// actionWorkOrderLinesChanged.
		linesTable.getTableModel().addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged(TableModelEvent e) {
				actionWorkOrderLinesChanged();	 
			}
		});		
		
		titleAdditionalInformation = new JABSFaddingLabel();
		titleAdditionalInformation.setText(res.getString("titleAdditionalInfo_Text"));
		
		titleProdInformation = new JABSFaddingLabel();
		titleProdInformation.setText(res.getString("titleProdInformation"));
		titleProdPrintInformation = new JABSFaddingLabel();
		titleProdPrintInformation.setText(res.getString("titleProdPrintInformation"));
		lblLastModif = new JLabel();
		lblLastModif.setText(res.getString("lblLastModif"));
		lblPackingDepartment = new JLabel();
		lblPackingDepartment.setText(res.getString("lblPackingDepartment"));
		lblExecutedBy = new JLabel();
		lblExecutedBy.setText(res.getString("lblExecutedBy"));
		lblByUserName = new JLabel();
		lblByUserName.setText(res.getString("lblByUserName"));
		lblByLastModif = new JLabel();
		// This label uses the same resource key as lblByUserName.
		lblByLastModif.setText(res.getString("lblByUserName"));
		txtPackingDept = new JABSRedisplayField();
		txtPackingDept.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		txtExecutedBy = new JABSRedisplayField();	
		txtExecutedBy.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		cbReplacement = new JABSCheckBox();
		cbReplacement.setText(res.getString("cbReplacement"));
		cbOrdered = new JABSCheckBox();
		cbOrdered.setText(res.getString("cbOrdered"));
		cbPickListPrinted = new JABSCheckBox();
		cbPickListPrinted.setText(res.getString("cbPickListPrinted"));
		cbEmblemPickList = new JABSCheckBox();
		cbEmblemPickList.setText(res.getString("cbEmblemPickList"));
		cbLabels = new JABSCheckBox();
		cbLabels.setText(res.getString("cbLabels"));
		cbWO = new JABSCheckBox();
		cbWO.setText(res.getString("cbWO"));
		lblPickListNumber = new JLabel();
		lblPickListNumber.setText(res.getString("lblPickListNumber"));
		txtPickListNumber = new JABSRedisplayField();
		txtPickListNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

		//CentralStock
		hasCentralStock = false;
		try
		{
			hasCentralStock = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
			SysUserProfile currentUser = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
			currentUser.isMayChangeStockroomForWO();
		}
		catch(Exception e)
		{
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		cbFixedStockroom = new JABSCheckBox();
		cbFixedStockroom.setText(res.getString("lblFixedStockRoom_Text"));
		cbExpressOrder = new JABSCheckBox();
		cbExpressOrder.setText(res.getString("lblExpressOrder_Text"));
		// The express order checkbox starts hidden, and so do the employee and total net amount
		// fields below.
		cbExpressOrder.setVisible(false);
		lblInternalShippingDate = new JLabel();
		lblInternalShippingDate.setText(res.getString("lblInternalShippingDate"));
		dfInternalShippingDate = new JABSDateField();		
		lblInternalShippingDate.setLabelFor(dfInternalShippingDate);
		
		lblEmployee = new JLabel();
		lblEmployee.setText(res.getString("lblEmployee_Text"));
		txtEmployee = new JABSRedisplayField();
		txtEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		lblEmployee.setVisible(false);
		txtEmployee.setVisible(false);

		lblTotalNetAmount = new JLabel();
		lblTotalNetAmount.setText(res.getString("lblTotalNetAmount_Text"));
		txtCurrency = new JABSRedisplayField();
		txtCurrency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		
		// The field passes false to super.setEnabled whatever it is given, so generic enable logic
		// for the whole form can never make the total editable.
		txtTotalNetAmount = new JABSRealTextField(10){
			@Override
			public void setEnabled(boolean enabled){ //even if enabled comes as true here field must not be enabled
				super.setEnabled(false);
			}
		};
		
		this.lblTotalNetAmount.setVisible(false);
		this.txtCurrency.setVisible(false);
		this.txtTotalNetAmount.setVisible(false);
		
		titleSplitOrders = new JABSFaddingLabel();
		titleSplitOrders.setText(res.getString("titleSplitOrders"));
		splitOrdersTable = new WorkOrderSplitTable(this);

		lblPriority = new JLabel();
		lblPriority.setText(res.getString("lblPriority"));
		// The combo is created empty and then filled with the work order priorities only.
		cmbPriority = OrderPriorityComboBox.createComboBoxEmptyCombobox();
		cmbPriority.refreshForOrderType(OrderPriority.OrderType.WORKORDER, true);
		cmbPriority.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				setPriorityBgColor();
			}
		});
		lblPriority.setLabelFor(cmbPriority);

		// If the user profile cannot be read, mayChargePriorityWO keeps its prior value.
		try {
			mayChargePriorityWO = ProxyAppServer.getInstance().getSysUserProfile().isMayChangePriorityForWO();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		lblWOReferenceNumber = new JLabel(res.getString("lblWOReferenceNumber"));
		cmbWOReferenceNumber = WorkOrderReferenceNumberComboBox.createComboBox();
		// The reference number combo starts disabled.
		cmbWOReferenceNumber.setEnabled(false);
		lblWOReferenceNumber.setLabelFor(cmbWOReferenceNumber);

		// The representative and supervision tabs are built last, after every widget created above
		// exists.
		initializeTabRepresentatives();

		initializeTabSupervision();
	}

}
