package obvatia.forms.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.scan.IssuedItemsTable;
import obvatia.forms.scan.ReplacedItemsTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JWorkOrder extends JABSPresentationObject {
	/** The resource bundle used for the labels */
	transient ABSResourceBundle res;
	/** The ready field for the workorder */
	protected JABSWorkOrderSearchField srfWorkOrder;
	/** The select list for the work order type */
	protected JABSOptionsComboBox cmbWorkOrderType;
	/** The original reference number of the customer for this workorder */
	protected JABSStringTextField txtCustomerReference;
	/** The ready field to get the credit field */
	protected JABSWorkOrderSearchField srfCreditForSalesNote;
	/** The searchfield for customer */
	protected JABSCustomerSearchField srfCustomer;
	/** The ready field for the wearer employment (the nr it selected) */
	protected JABSWearerEmploymentSearchField srfWearerEmployment;
	/** The employee number of the wearer */
	protected JABSSpinField sfEmployeeNr;
	/** The administrative number of the wearer */
	protected JABSRedisplayField txtAdminNr;
	/** The department of the wearer */
	protected JABSRedisplayField txtDepartment;
	/** The function of the wearer */
	protected JABSRedisplayField txtFunction;
	/** The bank locker title in this screen */
	protected JLabel lblBankLocker;
	/** The bank of the bank locker*/
	protected JABSRedisplayField txtBank;
	/** The locker of the bank locker*/
	protected JABSRedisplayField txtLocker;
	/** The reason code of this workorder */
	protected ReasonCodeComboBox cmbReasonCode;
	/** The remark of the workorder */
	protected JABSTextArea txtRemark;
	/** The status of the workorder */
	protected JABSRedisplayField txtStatus;
	/** The white stock room (where the stock should be picked */
	protected StockRoomComboBox cmbStockRoom;
	/** The entry date of the workorder */
	protected JABSDateField dfEntryDate;
	/** The date when the wearer ordered */
	protected JABSDateField dfOrderedByCustomer;
	/** The delivery date to the wearer */
	protected JABSDateField dfDeliveryDate;
	/** The date when the customer expacts the fullfillment */
	protected JABSDateField dfExpectedFullfillmentDate;
	/** The actual date of completion */
	protected JABSDateField dfFullfillmentDate;
	/** The radio button group to choose where the delivery comes from */
	protected ABSRBBtnGroup rbType;
	/** The checkbox to allow phased delivery */
	protected JABSCheckBox cbAllowPhasedDelivery;
	/** The opportunity field (only available with the salesforce component) */
	private JABSStringTextField txtOpportunity;
	/** The checkbox to indicate that this should be a direct invoice */
	JABSCheckBox cbDirectInvoice;

	/** The checkbox to indicate that the orders up to requested delivery date can be invoiced*/
	private JABSCheckBox cbInvoicePastRequestedDelDate;

	/** The combobox with the selection of a possible department */
	DepartmentComboBox cmbDepartment;
	/** The combobox with the selection of a possible distribution point */
	DistributionPointComboBox cmbDistributionPoint;

	/** Consumption Point component*/
	protected JABSConsumptionPointSearchField srfConsumptionPoint;

	/** The combobox with the selection of a possible route */
	RouteComboBox cmbRoute;
	/** The table holding the lines of the workorder */
	protected WorkOrderLinesTable linesTable;
	/** The status new, used when it is an add */
	Status statusNew;
	/** The grid panel of the general tab (needed for moving the lblBanklocker) */
	ABSGridBagPanel panelGeneral;
	/** If the delivery from, at the moment of selection of the customer, is fixed by setting */
	boolean fixedSettingDeliveryFrom;
	/** The delivery from, at the moment of selection of the customer, given by setting */
	int settingDeliveryFrom;
	/** If set, the object is not mapped onto the screen */
	boolean create = false;
	/** If the settings specify that the sales note should be by default a dierct invoice */
	boolean settingSalesNoteDirectInvoice;
	/** if by setting it has been fixed that the sales note should always be direct invoice */
	boolean fixedSalesNotDirectInvoice;
	/** The constant which defines the form this screen was started from */
	int startedFrom;
	/** If this workorder is called from the work order status control table*/
	boolean fromWorkOrderStatusControl;
	//AXAPTA
	/** if this module has axapta installed*/
	boolean hasAxapta;
	/** Below are extra's if Axapta is installed. This field is for the line number of the work order*/
	JABSRedisplayField txtLine;
	JABSCheckBox cbExported;
	JABSDateField txtExportDate;
	JABSRedisplayField txtVkoNumber;
	JABSDateField txtSlaDeliveryDate;

	int determineStartRent;
	int extConsumpPointSelection;

	JABSOptionsComboBox cmbStartRent;
	JABSDateField dfStartDateRent;

	protected JTabbedPane workPanel;

	/** This field displays internal or external*/
	protected JABSRedisplayField txtExecutedBy;
	/** Pick List field*/
	protected JABSRedisplayField txtPickListNumber;
	/** If called from the sales notes, the work order is a sales note*/
	boolean callfromSales = false;
	/** The tab were we are located in work order status control table */
	int workOrderStatusControlTabNo;
	/** Called for wizzard sales*/
	boolean callFromWizz = false;
	/** if the settings specify that the sales note should be by default a direct invoice for driversales*/
	boolean drSalesNoteDirectInvoice = false;
	/** if by setting it has been fixed that the sales note should always be direct invoice for driversales*/
	boolean fixedDrSalesNoteDirectInvoice = false;
	/** if the settings specify that the sales note should be by default a direct invoice for mountingOrders */
	boolean moSalesNoteDirectInvoice = false;
	/** if by setting it has been fixed that the sales note should always be direct invoice for mountingOrders */
	boolean fixedMoSalesNoteDirectInvoice = false;
	/** The first and the second sales person fields */
	protected JABSEmployeeSearchField srfSalesPerson1, srfSalesPerson2;

	/** If it has a washroom (the route combo box is visible)*/
	boolean hasWashRoom = false;
	/** if the washroom should record passive truckstock*/
	boolean isRecordPassiveTruckStock = false;
	/** If the route combo box is enabled*/
	boolean canChangeRoute = false;

	/** If the stockroom of the WO may be changed by the user (setting). */
	protected boolean userMayChangeStockroomWO;
	/** if the system is setup to have a central stock and local stock */
	protected boolean hasCentralStock;
	/** If a stock room is given it could be checked that the WO gets issued from this stockroom Remark order is enforced.**/
	protected JABSCheckBox cbFixedStockroom;

	protected  JABSDateField dfInternalShippingDate;

	/** The checkbox for express orders **/
	private JABSCheckBox cbExpressOrder;

    /** The ID of the processing stock room as it was when mapped onto the screen **/
	protected long oldProcessingStockroomID = -1;

	protected JLabel lblEmployee;
	protected JABSRedisplayField txtEmployee;

	/** Total Net Amount*/
	private JLabel lblTotalNetAmount;
    /** Currency*/
	private JABSRedisplayField txtCurrency;
	/** Count of decimals visible for total net amount*/
	private int decimals;
	JABSRealTextField txtTotalNetAmount;

	protected OrderPriorityComboBox cmbPriority;

	// Split work order functionality
	WorkOrderSplitTable splitOrdersTable;

	private JABSComboBox cmbWOReferenceNumber;

	private static int theLineOfBankLocker= 7;

	/** The access rights for the work order */
	private int workOrderAccessRights;
	/** The replacement info panel*/
	JPanel replacementInfoPanel;
	/** The WorkOrderBook table to display replacements where this WO is involved*/
	ReplacedItemsTable replacementForTable;
	/** The IssueTransactionBook table to display replacements with which this WO is replaced*/
	IssuedItemsTable replacedWithTable;
	/** The previously selected work order type*/
	private int prevWorkOrderType ;

	protected boolean fromMapObjectToScreen;
	/** If the expected delivery date was recalculated*/
	private boolean eddWasRecalculated;
	/** If the internal shipping date was recalculated*/
	private boolean isdWasRecalculated;

	private java.sql.Date originalEDD;
	private java.sql.Date originalISD;

	/** If MAG is part of the installed components */
	private boolean hasMAG;
	/** If TRANSFERSTOCK is part of the installed components */
	private boolean hasTRANSFERSTOCK;

	private boolean hasSalesForce;
	
	/** If Trade is installed*/
	private boolean hasTrade;
	private boolean hasAdvancedPurchasing;

	/** Setting: if the reason for change on work orders may be modified */
	private int workOrderReasonChange;

	private boolean hasWEBORDERSUPERVISORAPPROVAL;
	/**
	 * Fills every widget from the given WorkOrder according to the screen mode, the form it was
	 * opened from and the installed components. A null object leaves the screen untouched, and so
	 * does a set create flag. The fromMapObjectToScreen flag stays true for the whole mapping, so
	 * listeners fired by the setters can tell a programmatic fill from a user edit.
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		if (po == null) {
			return;
		}

		if (create) {
			return;
		}
		// Must be set before any widget is touched. It is only cleared on the last line, so an
		// exception thrown partway through leaves it true.
		fromMapObjectToScreen = true;
		Customer cust = null;
		// Reset per mapped object so that the first type selection below is never treated as a
		// change from an earlier work order.
		prevWorkOrderType = -1;
		eddWasRecalculated = false;
		isdWasRecalculated = false;

		WorkOrder wo = (WorkOrder) po;

		// check if the selected WO may be handled at this workstation
		boolean checkIssueAtWorkstation = checkIssueAtWorkstation(wo);
		if(!checkIssueAtWorkstation){
			super.setEnabled(false);
		}

		// Mode codes as used throughout this method: 1 add, 2 modify, 3 inquiry, 4 duplicate.
		boolean isAddMode = (getMode() == 1);
		boolean isModifyMode = (getMode() == 2);
		boolean isDuplicateMode = (getMode() == 4);
		boolean isInquiryMode = (getMode() == 3);

		// At full access (level 0) in modify mode the work order's workstation claim is updated
		// with false.
		if (getAccessLevel() == 0 && isModifyMode) {
			updateIssueAtWorkstation(wo,false);
		}

		// Opened from the sales notes dialog, except when startedFrom is 6: the parent sales notes
		// screen is switched to modify or inquiry to match this access level. Because
		// callfromSales is set here, the type filtering and stock room defaulting below depend on
		// this step running first.
		if(getParentDataEntryForm()!=null &&getParentDataEntryForm().getClass() == SalesNotesTable.WorkOrderDialog.class && startedFrom != 6){
			JDataEntryDialog dataEntry = (JDataEntryDialog) getParentDataEntryForm();
			dataEntry.getTablePanel().getParentPresentationObject().setMode((getAccessLevel() == 0) ? 2 : 3);
			callfromSales = true;
		}

		srfSalesPerson1.setPersistentObject(null);
		srfSalesPerson2.setPersistentObject(null);

		if (isAddMode) {
			if(cbExported!=null)
			{
			    	cbExported.setSelected(false);
			}
		    	// Reset credit sales note and some combo boxes
			srfCreditForSalesNote.setPersistentObject(null);
			cmbDistributionPoint.removeAllItems();
			cmbDistributionPoint.setSelectedItem(null);
			cmbReasonCode.setSelectedItem(null);
		}

		if(hasSalesForce && txtOpportunity.isVisible()) {
			txtOpportunity.setText(wo.getOpportunity());
		}
		// Kept aside because mapping the type and customer can change the reference number on the
		// object. It is written back near the end, after the reference combo has been refilled.
		final WorkOrderReferenceNumber prevRefNumber = wo.getWorkOrderReferenceNumber();

		//keep track of the previous setting for allow phased delivery
		//afterwards it may be altered if it cannot be activated
		boolean isAllowPhasedDelivery = wo.isAllowPhasedDelivery();

		// Type option 5 is hidden when opened from the status control table, unless the call comes
		// from sales.
		if (!callfromSales && fromWorkOrderStatusControl) {
	        cmbWorkOrderType.setOptionVisible(5, false);
		} else {
			cmbWorkOrderType.setOptionVisible(5, true);
		}

		// A new work order always starts with the current business unit and the new status. Types
		// 1, 6 and 121 cannot be picked when adding.
		if (isAddMode) {
			wo.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());

			wo.setStatus(statusNew);

			cmbWorkOrderType.setOptionVisible(1, false);
			cmbWorkOrderType.setOptionVisible(6, false);
			cmbWorkOrderType.setOptionVisible(121, false);

			// From sales or the wizard only type 4 stays selectable. From sales, the customer is
			// also taken over from the parent sales notes screen.
			if (callfromSales || callFromWizz) {
				cmbWorkOrderType.setOptionVisible(4, true);
				cmbWorkOrderType.setOptionVisible(2, false);
				cmbWorkOrderType.setOptionVisible(3, false);
				cmbWorkOrderType.setOptionVisible(6, false);
				cmbWorkOrderType.setOptionVisible(7, false);
				cmbWorkOrderType.setOptionVisible(91, false);
				if (callfromSales) {
					JDataEntryDialog dataEntry = (JDataEntryDialog) getParentDataEntryForm();
					//Take the customer of the sales notes
					cust = ((JMaintainSalesNotes) dataEntry.getTablePanel().getParentPresentationObject()).getCustomer();
					wo.setCustomer(cust);
				}
			}
			// Which types remain depends on the status control tab. Tab 4 hides 7 and 91, and tab
			// 5 hides 2 and 3, matching the type forced for those tabs further down.
			if (fromWorkOrderStatusControl) {
				cmbWorkOrderType.setOptionVisible(4, false);
				cmbWorkOrderType.setOptionVisible(6, false);
				if (workOrderStatusControlTabNo == 4) {
					cmbWorkOrderType.setOptionVisible(7, false);
					cmbWorkOrderType.setOptionVisible(91, false);
				}else if (workOrderStatusControlTabNo == 5) {
					cmbWorkOrderType.setOptionVisible(2, false);
					cmbWorkOrderType.setOptionVisible(3, false);
				}
			}
		} else {
			// Outside add mode the existing order may be of any of these types, so they must stay
			// selectable for it to be shown.
			cmbWorkOrderType.setOptionVisible(1, true);
			cmbWorkOrderType.setOptionVisible(4, true);
			cmbWorkOrderType.setOptionVisible(6, true);
			cmbWorkOrderType.setOptionVisible(121, true);

		}
		// These component checks run after the mode-specific ones, so they override any option
		// made visible above.
		if (!hasMAG || !hasTRANSFERSTOCK) {
			cmbWorkOrderType.setOptionVisible(91, false);
		}

		if(hasTrade && !callfromSales){
			//For these two work order types we need to hide the option 
			//from the type list
			cmbWorkOrderType.setOptionVisible(4, false);
			cmbWorkOrderType.setOptionVisible(5, false);
		}

		if (!hasMAG || !hasAdvancedPurchasing) {
			cmbWorkOrderType.setOptionVisible(121, false);
		}


		//FIRST SET THE OBJECTS INDEPENDENT OF THE WORK ORDER TYPE
		srfWorkOrder.setPersistentObject(wo);

		if (isAddMode) {
			cmbPriority.setSelectedItem(getDefaultPriority());
		} else {
			if (wo.getOrderPriority() != null) {
				cmbPriority.setSelectedItem(wo.getOrderPriority());
			}
		}

		//NEXT MAP THE WORK ORDER TYPE, THEN THE OBJECTS WHICH ARE DEPENDENT ON WHICH TYPE IS SELECTED
		// AND THEN THE REST OF THE FIELDS!!
		//
		//FIRST THE WORK ORDER TYPE AND REALTED FIELDS!!!
		//IN CASE IT IS A WORK ORDER FOR A WEARER, THEN THIS EXISTS

		if ((wo.getDepartment() != null) && (cmbWorkOrderType.getSelectedOption() == 1)) {
			srfCustomer.setPersistentObject(wo.getDepartment().getCustomer());
			srfWearerEmployment.setCustomerToFilterFor(wo.getDepartment().getCustomer());

		} else	if (wo.getCustomer() != null) {
			srfCustomer.setPersistentObject(wo.getCustomer());
			this.customerSelected();
			srfWearerEmployment.setCustomerToFilterFor(wo.getCustomer());
		} else {
			srfCustomer.setPersistentObject(null);
			srfWearerEmployment.setCustomerToFilterFor(null);

		}
		//EXCEPT IF IT IS AN ADD VERSION WE NEED TO FOCUS ON THE WORK ORDER TYPE CAUSE THIS WHILL ENLABLE / DISABLE
		//VARIOUS VERSIONS WHICH WILL INFLUENCE THE SAME OBJECT
		if (isAddMode) {
			cmbWorkOrderType.setEnabled(true);
			if (wo.getWorkOrderType() > 0) {
				cmbWorkOrderType.setSelectedOption(wo.getWorkOrderType());
			}
			if (fromWorkOrderStatusControl) {
				if (workOrderStatusControlTabNo == 5) {
					cmbWorkOrderType.setSelectedOption(7);

				}else if(workOrderStatusControlTabNo == 4) {
					cmbWorkOrderType.setSelectedOption(2);
				}else if(workOrderStatusControlTabNo == 6) {
					cmbWorkOrderType.setSelectedOption(121);
				}

			}

			if (callfromSales || callFromWizz) {
				cmbWorkOrderType.setSelectedOption(4);
			}
		} else {
			// Derives the type from the stored data. A wearer employment always gives type 1,
			// whatever the origin. Origin 9 maps to type 7 when its subtype is 0, otherwise to 91.
			// Without a known origin, the presence of a customer decides between type 3 and type
			// 2. The second check on origin 8 can never be reached, since the first one already
			// catches it.
			if (wo.getWearerEmployment() != null) {
				cmbWorkOrderType.setSelectedOption(1);

			} else if (wo.getOrigin() == 8) {
				cmbWorkOrderType.setSelectedOption(6);

			} else if (wo.getOrigin() == 6) {
				cmbWorkOrderType.setSelectedOption(4);

			} else if (wo.getOrigin() == 7) {
				cmbWorkOrderType.setSelectedOption(5);

			} else if (wo.getOrigin() == 8) {
				cmbWorkOrderType.setSelectedOption(6);

			} else if (wo.getOrigin() == 9) {
				cmbWorkOrderType.setSelectedOption((wo.getSubType() == 0) ? 7 : 91);

			} else if (wo.getOrigin() == 12) {
				cmbWorkOrderType.setSelectedOption(121);

			} else if (wo.getCustomer() == null) {
				cmbWorkOrderType.setSelectedOption(2);

			} else {
				cmbWorkOrderType.setSelectedOption(3);
			}
		}



		txtCustomerReference.setText(wo.getReferenceNumber());

		// Only origin 7 carries a credit work order. Its selection action is fired so the
		// dependent fields follow.
		if (wo.getOrigin() == 7) {
			srfCreditForSalesNote.setPersistentObject(wo.getCreditWorkOrder());
			actionCreditForSalesNoteSelected();
		}

		if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
			srfWearerEmployment.setPersistentObject(wo.getWearerEmployment());
			wearerSelected();
		} else {
			srfWearerEmployment.setPersistentObject(null);
		}

		if (wo.getWearerEmployment() != null) {
			sfEmployeeNr.setIntValue(wo.getWearerEmployment().getSequenceNumber());
		}

		if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
			txtAdminNr.setText(wo.getWearerEmployment().getWearer().getCustomerEmployeeNumber());
		} else {
			txtAdminNr.setText("");
		}

		if (wo.getDepartment() != null) {
			txtDepartment.setText(wo.getDepartment().getNumber() + " | " + wo.getDepartment().getDescription());
		} else {
			txtDepartment.setText("");
		}

		// The employee is shown only for origin 6 in modify or inquiry mode, and stays hidden in
		// add and duplicate mode.
		if((wo.getOrigin() == 6) && (isModifyMode || isInquiryMode)){
			lblEmployee.setVisible(true);
			txtEmployee.setVisible(true);
			if(wo.getEmployee() != null){
				txtEmployee.setText(wo.getEmployee().getEmployeeNumber() + "", wo.getEmployee().getName());
			}else{
				txtEmployee.setText("");
			}
		}else{
			lblEmployee.setVisible(false);
			txtEmployee.setVisible(false);
		}

		if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearerFunction() != null) {
			txtFunction.setText(wo.getWearerEmployment().getWearerFunction().getDescription());
		} else {
			txtFunction.setText("");
		}

		//Also update bank and locker information
		txtBank.setText("");
		txtLocker.setText("");
		if (wo.getWearerEmployment() != null) {
			if (wo.getWearerEmployment().getGarmentDispenser() != null) {
				lblBankLocker.setText(res.getString("lblDispenser_Text"));
				txtBank.setText(wo.getWearerEmployment().getGarmentDispenser().getDescription());
				panelGeneral.remove(txtLocker);
				panelGeneral.addFilledComponent(txtBank, 5, 5, 2, 1, 2);
			} else if (wo.getWearerEmployment().getLocker() != null) {
				lblBankLocker.setText(res.getString("lblBankLocker_Text"));
				txtBank.setText(wo.getWearerEmployment().getLocker().getBank());
				txtLocker.setText(wo.getWearerEmployment().getLocker().getLocker());
				panelGeneral.remove(lblBankLocker);
				panelGeneral.addComponent(lblBankLocker, theLineOfBankLocker, 4, 1,1);
				panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 1, 1, 2);
				panelGeneral.addFilledComponent(txtLocker, theLineOfBankLocker, 6, 1, 1, 2);
			} else {
				lblBankLocker.setText(res.getString("lblDeliveryPoint_Text"));
				if (wo.getWearerEmployment().getDeliveryPoint() != null) {
					txtBank.setText(wo.getWearerEmployment().getDeliveryPoint().getCode() + " | " + wo.getWearerEmployment().getDeliveryPoint().getDescription());
				}
				panelGeneral.remove(txtLocker);
				panelGeneral.remove(lblBankLocker);
				panelGeneral.addComponent(lblBankLocker, theLineOfBankLocker, 4, 1,1);
				panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 2, 1, 2);
			}
		}

		// Remembers the stock room as mapped so a later change by the user can be detected. It is
		// -1 when there is none.
		if (wo.getProcessingStockRoom() != null) {
			cmbStockRoom.setSelectedItem(wo.getProcessingStockRoom());
			oldProcessingStockroomID = wo.getProcessingStockRoom().getID();
		} else {
			cmbStockRoom.setSelectedItem(null);
			oldProcessingStockroomID = -1;
		}

		// If the combo's list lacks the work order's reason code, selecting it has no effect. The
		// code is then added to the model and selected again so the stored value is always shown.
		cmbReasonCode.setSelectedItem(wo.getReasonCode());
		// The reason code is not in the list yet: add it
		if (wo.getReasonCode() != null && cmbReasonCode.getSelectedItem() == null) {
			((ABSPOTableModel) cmbReasonCode.getModel()).addObject(wo.getReasonCode());
			cmbReasonCode.setSelectedItem(wo.getReasonCode());
		}


		txtRemark.setText(wo.getRemark());

		// For the wizard, a type 4 order gets origin 6 and the status is forced to new. This
		// happens before the status text is shown.
		if (callFromWizz) {
			if(cmbWorkOrderType.getSelectedOption()==4) {
				wo.setOrigin(6);
			}

			wo.setStatus(statusNew);
		}

		if (wo.getStatus() != null) {
			// Falls back to the raw status code when there is no description in the current
			// language.
			try {
				txtStatus.setText(wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			} catch (NullPointerException e) {
				txtStatus.setText(wo.getStatus().getCode());
			}
		}

		// Without a processing stock room, one is only proposed when MAG is installed and the
		// order is origin 8 or 9, or comes from sales or the wizard. From sales, the stock room
		// chosen on the sales notes tab is used. With none chosen or "<All>", the fallback order
		// is the customer's ordering stock room, then the highest priority stock room of the
		// customer's default business unit, then that of the current business unit. A lookup
		// failure is only logged, and the combo keeps its selection.
		if (wo.getProcessingStockRoom() != null){
			cmbStockRoom.setSelectedItem(wo.getProcessingStockRoom());
		} else if ((wo.getOrigin() == 8 ||
		wo.getOrigin() == 9 || callfromSales || callFromWizz) && hasMAG) {
			if (callfromSales) {
				JDataEntryDialog dataEntry = (JDataEntryDialog) getParentDataEntryForm();
				int tabNumber =((JMaintainSalesNotes) dataEntry.getTablePanel().getParentPresentationObject()).getSelectedTab();
				StockRoom stockroom;
				if(tabNumber==0){
					stockroom = (StockRoom) ((JMaintainSalesNotes) dataEntry.getTablePanel().getParentPresentationObject()).cmbStockRoom.getSelectedItem();
				} else {
					stockroom = (StockRoom) ((JMaintainSalesNotes) dataEntry.getTablePanel().getParentPresentationObject()).cmbStockRoom_All.getSelectedItem();
				}
				if (stockroom==null || stockroom.getCode().equals("<All>")){
					if (wo.getCustomer() != null && wo.getCustomer().getOrderingStockRoom() != null) {
						cmbStockRoom.setSelectedItemByID(wo.getCustomer().getOrderingStockRoom().getID());
					} else if (wo.getCustomer() != null) {
						try {
							cmbStockRoom.setSelectedItem(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForBU(wo.getCustomer().getDefaultBU().getID()));
						} catch (Exception e) {
							ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving getStockRoomHighestPriorityForBU..." + e.getMessage());
						}
					} else {
						try {
							cmbStockRoom.setSelectedItem(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForBU(ABSSettings.getCurrentBusinessUnit().getID()));
						} catch (Exception e) {
							ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving getStockRoomHighestPriorityForBU..." + e.getMessage());
						}

					}

				}else {
					cmbStockRoom.setSelectedItem(stockroom);
				}

			} else if (wo.getCustomer() != null && wo.getCustomer().getOrderingStockRoom() != null) {
				cmbStockRoom.setSelectedItem(wo.getCustomer().getOrderingStockRoom());
			}
		}

		dfEntryDate.setDate(wo.getEntryDate());
		dfEntryDate.setEnabled(false);

		// When adding, the entry and order dates are today. The delivery date is computed by
		// customerSelected(), and the expected fulfilment date starts at the system maximum date.
		if (isAddMode) {
			dfEntryDate.setDate(new java.sql.Date(System.currentTimeMillis()));
			dfOrderedByCustomer.setDate(new java.sql.Date(System.currentTimeMillis()));

	    		//calculate delivery date
			if (srfCustomer.getSelectedCustomer() != null) {
				customerSelected();
			} else {
				dfDeliveryDate.setDate(null);
			}

			dfExpectedFullfillmentDate.setDate(ABSUtil.getABSMaxDate());
		} else {
			dfOrderedByCustomer.setDate(wo.getRequestDate());
			dfDeliveryDate.setDate(wo.getNeededDate());
			dfExpectedFullfillmentDate.setDate(wo.getExpectedCompleteDate());
		}
		// Captured after the dates are set so a later recalculation can be compared with the value
		// as mapped. The same holds for originalISD below.
		originalEDD = dfExpectedFullfillmentDate.getSQLDate();
		dfExpectedFullfillmentDate.setEnabled(false);
		dfFullfillmentDate.setDate(wo.getCompletionDate());
		dfFullfillmentDate.setEnabled(false);

		// An origin 3 order without a delivery source takes the setting when MAG is installed,
		// otherwise source 1.
		if (wo.getOrigin() == 3 && wo.getDeliverFrom() == 0) {
			rbType.setSelectedValue(hasMAG ? settingDeliveryFrom : 1);
		} else {
			rbType.setSelectedValue( (int) wo.getDeliverFrom());
		}

		dfInternalShippingDate.setDate(wo.getInternalShippingDate());
		dfInternalShippingDate.setEnabled(false);
		originalISD = dfInternalShippingDate.getSQLDate();

		cbAllowPhasedDelivery.setSelected(wo.isAllowPhasedDelivery());
		cbDirectInvoice.setSelected(wo.isDirectInvoice());

		//Reset the Consumption-Point when adding
		if(isAddMode) {
			srfConsumptionPoint.setPersistentObject(null);
			displayDeliveryPointInfo();
		}

		// Only types 3, 4 and 5 use department, distribution point and route. For type 4 with
		// external consumption point selection (setting value 1), the search field replaces the
		// distribution point combo, so only one of the two is filled. The department is refreshed
		// before the distribution point, because the distribution point lookup depends on it.
		if ((cmbWorkOrderType.getSelectedOption() == 4) || (cmbWorkOrderType.getSelectedOption() == 5) || (cmbWorkOrderType.getSelectedOption() == 3)) {
			if (wo.getCustomer() != null) {
				cmbDepartment.refresh(wo.getCustomer().getID(), true);
			}
			if (wo.getDistributionPoint() != null) {
				if ((cmbWorkOrderType.getSelectedOption() == 4) && (extConsumpPointSelection == 1))
				{
					srfConsumptionPoint.setCustomer(srfCustomer.getSelectedCustomer());
					srfConsumptionPoint.setDepartment((Department) cmbDepartment.getSelectedItem());
					srfConsumptionPoint.setPersistentObject(wo.getDistributionPoint());
				} else {
					// A driver sales order refreshes the combo from the distribution point itself
					// and not from its department.
					if (!wo.isDriverSales()) {
						cmbDistributionPoint.refresh(wo.getDistributionPoint().getDepartment().getID());
					} else {
						cmbDistributionPoint.refresh(wo.getDistributionPoint());
					}
				}
			}

			if (!isAddMode) {
				if (wo.getDistributionPoint() != null) {
					cmbDepartment.setSelectedItem(wo.getDistributionPoint().getDepartment());
				}
				if ((cmbWorkOrderType.getSelectedOption() == 4) && (extConsumpPointSelection == 1))
				{
					srfConsumptionPoint.setCustomer(srfCustomer.getSelectedCustomer());
					srfConsumptionPoint.setDepartment((Department) cmbDepartment.getSelectedItem());
					srfConsumptionPoint.setPersistentObject(wo.getDistributionPoint());
					displayDeliveryPointInfo();
				} else {
					cmbDistributionPoint.setSelectedItem(wo.getDistributionPoint());
				}
				cmbRoute.setSelectedItem(wo.getRoute());
			} else {
				cmbDepartment.setSelectedItem(null);
				if ((cmbWorkOrderType.getSelectedOption() == 4) && (extConsumpPointSelection == 1)) {
					srfConsumptionPoint.setPersistentObject(null);
				} else {
					cmbDistributionPoint.removeAllItems();
					cmbDistributionPoint.setSelectedItem(null);
				}
				cmbRoute.setSelectedItem(null);
			}
		}
		//AXAPTA
		if(hasAxapta){
			txtLine.setText(wo.getLineNumber());
			cbExported.setSelected(wo.isExported());
			txtExportDate.setDate(wo.getExportDate());
			// A VKO number of "-999" is shown empty, the same as a missing number.
			if(wo.getAxaptaVKONr() != null && wo.getAxaptaVKONr().equals("-999")){
				txtVkoNumber.setText("");
			} else if (wo.getAxaptaVKONr() == null) {
				txtVkoNumber.setText("");
			} else {
				txtVkoNumber.setText(wo.getAxaptaVKONr() + "");
			}
			txtSlaDeliveryDate.setDate(wo.getSLADeliveryDate());
		}

		// In modify mode the stock room is locked by default. It is only reopened, and only with
		// MAG, while the status allows it. Status 05 always qualifies. Statuses 10, 20 and 25
		// qualify only with central stock. The order must also not be driver sales, origin 7 or 8,
		// or a fixed stock room order, and no pick list may exist for it. A failed pick list
		// lookup is logged and treated as no pick list.
		if(isModifyMode && wo.getStatus() != null){
		    cmbStockRoom.setEnabled(false);
			boolean isConnectedToAPicklist = false;
			if (hasCentralStock) {
				try {
					isConnectedToAPicklist = ProxyAppServer.getInstance().getGarmentMgr().pickListCreatedForWorkOrder(wo.getID());
				} catch (Exception e) {
					ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving pickListCreatedForWorkOrder..." + e.getMessage());
				}
			}
		    if  (!wo.isDriverSales() && (wo.getStatus().getCode().equals("05") ||
			((wo.getStatus().getCode().equals("10")) ||(wo.getStatus().getCode().equals("20"))
				|| (wo.getStatus().getCode().equals("25")))&& hasCentralStock && !wo.getStatus().getCode().equals("15"))
				&& wo.getOrigin() != 8 && wo.getOrigin() != 7 && !wo.isFixedStockRoom() && !isConnectedToAPicklist &&
				(userMayChangeStockroomWO || !hasCentralStock)) {
		    	cmbStockRoom.setEnabled(hasMAG);
		    }
	    	// An order still lacking a processing stock room at status 10 to 25 always gets the
	    	// combo reopened with MAG, so one can be assigned.
	    	if (!cmbStockRoom.isEnabled() && wo.getProcessingStockRoom() == null &&
		    	(wo.getStatus().getCode().equals("10") ||
		    	wo.getStatus().getCode().equals("15") ||
		    	wo.getStatus().getCode().equals("20") ||
		    	wo.getStatus().getCode().equals("25"))) {
	    		cmbStockRoom.setEnabled(hasMAG);
	    	}
		}

		cbFixedStockroom.setSelected(hasMAG && wo.isFixedStockRoom());
		//Determine by setting
		cmbStartRent.setSelectedOption(wo.getStartRentFrom());
		// Start rent option 0 (manual) is hidden by default. It is only shown again below for type
		// 4 when the setting asks for manual determination.
		cmbStartRent.setOptionVisible(0, false);
		dfStartDateRent.setDate(wo.getStartRentDate());


		//Add the lines which already exists
		linesTable.populate(wo.getAllWorkOrderLines());
		linesTable.getButtonForOption(1)
				.setEnabled(!wo.isPickListPrinted() && getAccessLevel() == 0 && linesTable.isEnableForSales());

		// Statuses 30 and 40, and inquiry mode, lock the whole panel. Otherwise the panel follows
		// the sales enablement of the lines table. The stock room and reference combos keep the
		// enabled state decided above, because super.setEnabled would override it.
		if (wo.getStatus() != null) {
			if ( (wo.getStatus().getCode().equals("40")) || (wo.getStatus().getCode().equals("30")) || (isInquiryMode)) {
				super.setEnabled(false);
				linesTable.adjustToolbarButtons(true, 1);
			} else {
				boolean prevEnabledValue = cmbStockRoom.isEnabled();
		  		boolean prevEnabledValueWOReference = cmbWOReferenceNumber.isEnabled();
				super.setEnabled(linesTable.isEnableForSales());
				if (!linesTable.isEnableForSales() && wo.getOrigin() == 7) {
		   			linesTable.adjustToolbarButtons(true);
		   		} else {
		   			linesTable.adjustToolbarButtons(isInquiryMode);
		   		}

				cmbStockRoom.setEnabled(prevEnabledValue);
		  		cmbWOReferenceNumber.setEnabled(prevEnabledValueWOReference);
		  		if(hasAxapta){
			 		cbExported.setEnabled(wo.isExported());
				}

				linesTable.setAccessLevel(getAccessLevel());
			}
		}

		// A new order that was given lines needs its expected delivery and internal shipping dates
		// computed from those lines.
		if(isAddMode && !ABSUtil.isEmpty(wo.getAllWorkOrderLines())){
			refreshExpectedDeliveryDate();
			setMaxExpectedDeliveryDate();
			refreshInternalShippingDate();
			setMaxInternalShippingDate();
		}

		linesTable.setPoolLines(workOrderStatusControlTabNo == 4);

		// Applies the type-dependent visibility. This must run after all type-dependent values are
		// mapped and before the final enablement below, which overrides what it enables.
		actionWorkOrderTypeSelected();
		if (isInquiryMode) {
			srfWorkOrder.setEnabled(getAccessLevel()==0);
		} else {
			srfWorkOrder.setEnabled(false);
		}
		// Customer, department, distribution point and type are fixed once the order exists. Their
		// not-null checks are also dropped so the disabled fields do not block saving. The reason
		// code stays editable only at status 05 when the setting allows it.
		if(isModifyMode){
		    srfCustomer.setEnabled(false);
		    srfCustomer.setNotNull(false);
		    cmbDepartment.setEnabled(false);
		    cmbDepartment.setNotNull(false);
		    cmbDistributionPoint.setEnabled(false);
		    cmbDistributionPoint.setNotNull(false);
		    cmbWorkOrderType.setEnabled(false);

		    boolean enableReasonCode = (workOrderReasonChange == 1) && wo.getStatus().getCode().equals("05");
		    cmbReasonCode.setEnabled(enableReasonCode);
		}
		if (isAddMode) {
			cmbPriority.setEnabled(isEnablePriority(getMode()));
			cmbPriority.setNotNull(isEnablePriority(getMode()));
		} else {
			cmbPriority.setEnabled(false);
		}

		if (cmbPriority.getSelectedItem() != null) {
			cmbPriority.setBackGroundColor(ABSUtil.getColorFromHexaValue ( ((OrderPriority) cmbPriority.getSelectedItem()).getPriorityColor()));
		}
		// Called again because the enablement above may have changed fields that customer
		// selection sets, such as the delivery date.
		if (isAddMode) {
			customerSelected();
		}
		srfWearerEmployment.setEnabled(false);
		sfEmployeeNr.setEnabled(false);
		dfEntryDate.setEnabled(false);
		dfExpectedFullfillmentDate.setEnabled(false);
		dfFullfillmentDate.setEnabled(false);
		dfInternalShippingDate.setEnabled(false);
		// With advanced purchasing, origin 12 orders always deliver from source 3, and the user
		// cannot change it. For all other orders button 3 is hidden. The source then comes from
		// the setting when adding with MAG, is fixed to 1 without MAG, and is forced for origins 8
		// and 9.
		if (hasAdvancedPurchasing && wo.getOrigin() == 12) {
			rbType.getRBButton(1).setEnabled(false);
			rbType.getRBButton(2).setEnabled(false);
			rbType.getRBButton(3).setEnabled(false);
            rbType.getRBButton(3).setVisible(true);
            rbType.getRBButton(3).setSelected(true);
		} else {
			rbType.getRBButton(3).setVisible(false);
			if (isAddMode && hasMAG) {
				rbType.setSelectedValue(settingDeliveryFrom);
				rbType.getRBButton(1).setEnabled(!fixedSettingDeliveryFrom);
				rbType.getRBButton(2).setEnabled(!fixedSettingDeliveryFrom);
			} else if (hasMAG){
				rbType.getRBButton(1).setEnabled(canChangeDeliveryFrom(wo));
				rbType.getRBButton(2).setEnabled(canChangeDeliveryFrom(wo));
			} else {
				rbType.setSelectedValue(1);
				rbType.getRBButton(1).setEnabled(false);
				rbType.getRBButton(2).setEnabled(false);
			}
			if (wo.getOrigin() == 9 || wo.getOrigin() == 8) {
				if (isAddMode && hasMAG) {
                    rbType.setSelectedValue(2);
				} else {
					rbType.setSelectedValue((int) wo.getDeliverFrom());
				}
				rbType.getRBButton(1).setEnabled(false);
				rbType.getRBButton(2).setEnabled(false);
			}

		}

		if(hasAxapta){
			txtExportDate.setEnabled(false);
			txtSlaDeliveryDate.setEnabled(false);
		}

		actionWorkOrderLinesChanged();

		// For type 4, start rent options 4 and 5 allow editing the start date only when the
		// setting value is 2. Both fields are editable only in modify mode.
		startRentSelected(false);
		//Start Rent for advanced work orders
        if (cmbWorkOrderType.getSelectedOption() == 4) {

			if (wo.getStartRentFrom() != 0) {
				cmbStartRent.setSelectedOption(wo.getStartRentFrom());
			} else {
				//If setting specifies that Start Rent should be determine manually
				if (determineStartRent == 0) {
					cmbStartRent.setOptionVisible(0, true);
					cmbStartRent.setSelectedOption(0);
				} else {
					cmbStartRent.setSelectedOption(cmbStartRent.getDefaultOptionValue());
				}
			}
			dfStartDateRent.setDate(wo.getStartRentDate());

			//The Start Rent date is only changeable for start rent options 4 and 5
			boolean startRentDateModificable = false;
			if (determineStartRent == 2 && (cmbStartRent.getSelectedOption() == 4 || cmbStartRent.getSelectedOption() == 5)) {
				startRentDateModificable = true;
			}

			cmbStartRent.setEnabled(isModifyMode && determineStartRent == 2);
			dfStartDateRent.setEnabled(isModifyMode && startRentDateModificable);
		}

		fillProductInformation(wo);
		// An existing driver sales order cannot change its delivery destination, route or delivery
		// date.
		if(isModifyMode && wo.isDriverSales()){
			cmbDepartment.setEnabled(false);
			if ((cmbWorkOrderType.getSelectedOption() == 4) && (extConsumpPointSelection == 1)) {
				srfConsumptionPoint.setEnabled(false);
			} else {
				cmbDistributionPoint.setEnabled(false);
			}
			cmbRoute.setEnabled(false);
			dfDeliveryDate.setEnabled(false);
		}

		// The default and the lock of the direct invoice box depend on the type and the sales,
		// driver sales and mounting order settings. Inquiry mode always disables it afterwards.
		cbDirectInvoice.setEnabledSelected(
		linesTable.getDirectInvoiceCheckboxDefaultStatus(cmbWorkOrderType.getSelectedOption(),fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, fixedDrSalesNoteDirectInvoice, settingSalesNoteDirectInvoice, drSalesNoteDirectInvoice,
				moSalesNoteDirectInvoice, getMode()));

		if (isInquiryMode) {
			cbDirectInvoice.setEnabled(false);
		}

		//Calculate Route
		if (hasWashRoom  &&  cmbWorkOrderType.getSelectedOption() == 4) {
			calculateRoute();
		}

		// The route is only checked with the server for a modify of an origin 6 passive truck
		// stock order that already has a route and is not driver or mounting sales. In every other
		// case the route may be changed.
		if(isModifyMode && hasWashRoom && isRecordPassiveTruckStock &&
			wo.getOrigin() == 6 && !wo.isDriverSales() &&
			!wo.isMountingOrderSales() && cmbRoute.getSelectedItem() != null) {
			canChangeRoute = canChangeRoute(wo.getID());
		} else {
			canChangeRoute = true;
		}

		// When adding, a fixed stock room is proposed with MAG, except for types 2 and 3.
		if(isAddMode) { // When adding a workorder
			cbExpressOrder.setSelected(false);
			if (cmbWorkOrderType.getSelectedOption() == 2 || cmbWorkOrderType.getSelectedOption() == 3) {
				cbFixedStockroom.setSelected(false);
			} else {
				cbFixedStockroom.setSelected(hasMAG);
			}
		}

		cbFixedStockroom.setEnabled(false);
		cbExpressOrder.setEnabled(false);
		cbExpressOrder.setVisible(false);
		cbExpressOrder.setSelected(wo.isExpressOrder());

		if (hasCentralStock && (wo.getOrigin()==1 || wo.getOrigin()==3 || wo.getOrigin()==2)) {
			cbExpressOrder.setVisible(true);
		}
		// An order on a passive truck stock route cannot move to another stock room. This runs
		// after all earlier changes to the stock room's enabled state, so it is final.
		if(isModifyMode && hasCentralStock && hasWashRoom && isRecordPassiveTruckStock &&
				wo.getOrigin() == 6 && !wo.isDriverSales() &&
				wo.getRoute() != null) {
			cmbStockRoom.setEnabled(false);
		}

		// Totals are shown only for type 4. The fraction digits follow the customer's currency,
		// for example 2 decimals for a currency with cents.
		lblTotalNetAmount.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
		txtCurrency.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
		txtTotalNetAmount.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
		if (wo.getCustomer() != null && txtTotalNetAmount.isVisible()) {
			if (wo.getCustomer().getCurrency() != null) {
				decimals = wo.getCustomer().getCurrency().getDecimals();
				txtTotalNetAmount.setFractionDigits(decimals);
				txtCurrency.setText(wo.getCustomer().getCurrency().getCode());
			}
			txtTotalNetAmount.setValue(getTotalNetAmount());
		}

		linesTable.refreshToolbar();

		//Check if phased delivery is ok
		//And afterwards restore the AllowPhasedDelivery from WO
		enablePhasedDelivery();
		if (!isAddMode) {
			cbAllowPhasedDelivery.setSelected(isAllowPhasedDelivery);
		} else {
			txtRemark.setText("");
			dfFullfillmentDate.setDate(ABSUtil.getABSMaxDate());
		}

		// make split button visible for advanced sales notes (Work order type Advanced)
		boolean btnSplitVisible =  cmbWorkOrderType.getSelectedOption() == 4;
		// The generic dialog hides split first. The class checks below then show it again where
		// the exact parent class supports splitting.
		try{
			if(getParentDataEntryForm()!= null && getParentDataEntryForm() instanceof WorkOrderDialog){
				((WorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(false);
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}


		if(getParentDataEntryForm()!=null) {
			if(getParentDataEntryForm().getClass() == WorkOrderForm.class) {
				((WorkOrderForm)getParentDataEntryForm()).setSplitButtonVisible(btnSplitVisible);
				((WorkOrderForm)getParentDataEntryForm()).setSplitButtonEnabled(btnSplitVisible && woCanBeSplitted(wo));
				((WorkOrderForm)getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible();
				((WorkOrderForm)getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled();
			} else if (getParentDataEntryForm().getClass() == WorkOrdersPerPurchaseRequestTable.PurchaseRequestWorkOrderDialog.class){
                ((WorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(false);
			} else if(getParentDataEntryForm().getClass() == WorkOrderDialog.class){
				((WorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(btnSplitVisible);
				((WorkOrderDialog)getParentDataEntryForm()).setSplitButtonEnabled(btnSplitVisible && woCanBeSplitted(wo));
				((WorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible();
				((WorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled();
			} else if (getParentDataEntryForm().getClass() == SalesNotesTable.WorkOrderDialog.class) {
				((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(btnSplitVisible);
				((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).setSplitButtonEnabled(btnSplitVisible && woCanBeSplitted(wo));
				((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled();
				((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible();
			} else if (getParentDataEntryForm().getClass() == WorkOrdersStatusControlTable.WOSCWorkOrderDialog.class) {
				((WorkOrdersStatusControlTable.WOSCWorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(btnSplitVisible);
				((WorkOrdersStatusControlTable.WOSCWorkOrderDialog)getParentDataEntryForm()).setSplitButtonEnabled(btnSplitVisible && woCanBeSplitted(wo));
				((WorkOrdersStatusControlTable.WOSCWorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible();
				((WorkOrdersStatusControlTable.WOSCWorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled();
			}
		}
		//Make tab split orders visible for workorder type advanced
		if(cmbWorkOrderType.getSelectedOption()!=4) {
			int index = workPanel.indexOfTab(res.getString("titleSplitOrders"));
			if(index>=0) {
				workPanel.remove(index);
			}
		}else {
			int index = workPanel.indexOfTab(res.getString("titleSplitOrders"));
			if(index<0) {
				workPanel.add(res.getString("titleSplitOrders"), splitOrdersTable);
			}
		}
		if(cmbWorkOrderType.getSelectedOption()==4) {
			ArrayList<WorkOrder> wordersSplit = new ArrayList<WorkOrder>();
			try{
			 // A failure to load the split orders is ignored, and the table is filled with an
			 // empty list.
			 wordersSplit = ProxyAppServer.getInstance().getGarmentMgr().getWOSplitPerWorkOrder(wo.getID());
			}catch (Exception e){

			}
			splitOrdersTable.populate(wordersSplit);
		}

		// Opened with startedFrom 6, the screen is always inquiry only.
		if (startedFrom==6) setMode(3);

		checkWOReferenceNumberVisible(fromWOTypeToWOOrigin(cmbWorkOrderType.getSelectedOption()));
		checkWOReferenceNumberEnabled(wo);
		if(wo.getCustomer() != null) {
			((WorkOrderReferenceNumberComboBox)cmbWOReferenceNumber).refresh(wo.getCustomer().getID(), isAddMode || isDuplicateMode);
		}
		wo.setWorkOrderReferenceNumber(prevRefNumber);
		cmbWOReferenceNumber.setSelectedItem(wo.getWorkOrderReferenceNumber());
		checkInvoicePastRequestedDelDateVisible(wo.getOrigin(), wo.isDriverSales(), wo.isMountingOrderSales());
		checkInvoicePastRequestedDelDateSelected(wo.getOrigin(), wo.isDirectInvoice());
		if(!isAddMode){
		  	 cbInvoicePastRequestedDelDate.setSelected(wo.getSalesNoteReadyForInvoicing() != 0);
		}

		// More restrictive access rights.
		if (!isInquiryMode) {
			int settingAllowChangePrintedWO = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCHANGEPRINTEDWO");
			int woLineAcess = ProxyAppServer.getInstance().getIntegerSettingValue("LIMITEDWOLINEACCESS");
			boolean isWOLinkedToPOorPR = false;
			if (wo.getID() > 0) {
				try {
					isWOLinkedToPOorPR = ProxyAppServer.getInstance().getGarmentMgr().linkedToPurchReqOrPurchOrder(wo.getID(),-1,true,true,false);
				}catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
			boolean makeReadOnlyPrintedWO = false;
			if (wo.getOrigin() != 6 && wo.getOrigin() != 7) {
				if (woLineAcess == 1 && isWOLinkedToPOorPR || wo.getStatus() == null || wo.getStatus().getCode().equals("30") ||
					wo.getStatus().getCode().equals("40")) {
					makeReadOnlyPrintedWO = true;
				} else {
					makeReadOnlyPrintedWO = (settingAllowChangePrintedWO == 0) ? wo.isWorkOrderPrinted() : false;
				}
			}
			boolean woNotLinkedToCurrentBU = (wo.getProcessingStockRoom()!= null && wo.getProcessingStockRoom().getManagedByBU() != null
					&& wo.getProcessingStockRoom().getManagedByBU().getID() != ABSSettings.getCurrentBusinessUnit().getID()) ? true:false;
			if (getParentDataEntryForm() instanceof WorkOrderDialog && ((WorkOrderDialog)getParentDataEntryForm()).getStartedFrom() == 1) {
				// Work order status control table, tab Created
				boolean retrieveCreated = ((WorkOrdersStatusControlTable) ((WorkOrderDialog)getParentDataEntryForm()).getTablePanel()).getRetrieveDataOption() == 2;
				int woAccessRights = ((WorkOrdersStatusControlTable) ((WorkOrderDialog)getParentDataEntryForm()).getTablePanel()).getWorkOrderAccessRights();
				boolean isReadOnly = (woAccessRights == 1 && retrieveCreated && woNotLinkedToCurrentBU) || makeReadOnlyPrintedWO;
				((WorkOrderDialog)getParentDataEntryForm()).setAccessLevel((isReadOnly) ? 1 : 0);

				// This check dereferences the status, so it needs a non-null status. That holds
				// whenever makeReadOnlyPrintedWO is false only for orders of origin 6 or 7.
				if ( wo.getStatus().getStatusType().equals("WO") && !wo.getStatus().getCode().equals("30") &&
					!wo.getStatus().getCode().equals("40") && (wo.getOrigin() == 1 || wo.getOrigin() == 3) && woLineAcess == 1 && isWOLinkedToPOorPR) {
					((WorkOrderDialog)getParentDataEntryForm()).setAccessLevel(1);
				}
				if ( workOrderAccessRights >= 1 && isReadOnly || makeReadOnlyPrintedWO) {
					linesTable.setAccessLevel(1);
				}
				setEnabled(false);
			}
			if (getParentDataEntryForm() instanceof WorkOrdersTable.WorkOrderDialog) {
				int woAccessRights = ((WorkOrdersTable.WorkOrderDialog)getParentDataEntryForm()).getWorkOrderAccessRights();
				boolean isReadOnly = (woAccessRights == 1 && woNotLinkedToCurrentBU) || makeReadOnlyPrintedWO;
				((WorkOrdersTable.WorkOrderDialog)getParentDataEntryForm()).setAccessLevel((isReadOnly) ? 1 : 0);
				setEnabled(false);
			}

			if(getParentDataEntryForm() instanceof WorkOrderForm){
				int woAccessRights = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERACCESSRIGHTS");
				boolean makeReadOnly = (woAccessRights >= 1 && woNotLinkedToCurrentBU) || (makeReadOnlyPrintedWO);
				if(makeReadOnly){
					super.setEnabled(false);
					srfWorkOrder.setEnabled(true);
				}
				linesTable.setAccessLevel((makeReadOnly) ? 1 : getAccessLevel());
			}
			int isSalesEnabledMode = linesTable.isEnableForSalesMode();
			if (isSalesEnabledMode == 1) {
				super.setEnabled(false);
			}

		}

		// A failed lookup leaves the list empty. One pick list shows its number, several show the
		// "multiple" label.
		ArrayList<PickList> pickList = new ArrayList<>();
		try {
			pickList = ProxyAppServer.getInstance().getGarmentMgr().getPickListsForWorkOrder(wo.getID());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
			if (pickList.size() == 1) {
				PickList pl = pickList.get(0);
				txtPickListNumber.setText(String.valueOf(pl.getPicklistNumber()));
			} else {
				if (pickList.size() > 1) {
					txtPickListNumber.setText("<" + res.getString("lblMultiple") + ">");
				} else {
					txtPickListNumber.setText("");
				}
			}
		// WorkOrder Execution - Internal or External
		if (wo.getExecutedBy() == 1) {
			txtExecutedBy.setText(res.getString("lblInternal"));
		} else if (wo.getExecutedBy() == 2) {
			txtExecutedBy.setText(res.getString("lblExternal"));
		} else{
			txtExecutedBy.setText("");
		}
		// Replacement Info Panel
		int index = workPanel.indexOfTab(res.getString("titleReplacementInfo"));
		if(wo.isReplacement()){
			if(index<0){
				workPanel.add(res.getString("titleReplacementInfo"), replacementInfoPanel);
			}
			workPanel.revalidate();
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("WORKORDER_ID", 1, wo.getID(), 9);
			replacementForTable.populate(sc);
			replacedWithTable.populate(sc);
		}else {
			if(index>=0){
				workPanel.removeTabAt(index);
			}
		}
		mapObjectToScreenRepresentatives(wo);
		if(hasWEBORDERSUPERVISORAPPROVAL){
			mapObjectToScreenSupervision(wo);
		}
		fromMapObjectToScreen = false;
	}

}
