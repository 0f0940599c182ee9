package obvatia.forms.customer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerEfficiencyCheck;
import obvatia.bl.customer.PhoneFaxDefinition;
import obvatia.forms.MainFrame;
import obvatia.forms.delivery.ContainerRecordingDialog;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.TemporaryGarmentRentStopDialog;
import obvatia.forms.plant.CustomerActivitiesTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shared customer form logic: opens the customer's sub-dialogs (each kept in one field, so at most
 * one instance per field is open at a time) and keeps deposit stock, bulk delivery, locker
 * charging and phone/fax masks consistent with server data.
 */
public abstract class JCustomerBasic extends JCustomerInner {
	
	protected transient ABSResourceBundle res;
	protected JABSCustomerSearchField srfCustomer;
	protected CountryComboBox cmbCountry;	
	protected JABSStringTextField txtPhone, txtFax;
	protected CustomerDeliveryPointsDialog dialog5;
	protected CustomerContactPersonsDialog dialog6;
	protected CustomerContractsDialog dialog7;
	protected ContractCustomerDialog contractCustDialog;
	protected CustomerDeliveryEfficiencyCheckDialog deliveryEfficiencyCheckDialog;
	protected JABSCheckBox cbBulkDelivery;
	protected ContactPersonComboBox cmbStatementContactPerson;
	protected JABSButton btnCommentOnStatement;
	protected JABSCheckBox cbLockerManagement;
	protected JABSCheckBox cbDepositStockAllowed;	
	protected JABSCheckBox cbChargeService;
	protected JABSPriceField txtServicePrice;
	protected ABSRBBtnGroup rbChargeService;
	protected JABSCheckBox cbShowLockerOnRouteList;	
	public Customer initialCustomer;
	protected boolean customerBillingInfoActivated;
	protected int settingBillingTab;
	
	protected CustomerNonBusinessDaysForm custNonBusinessDaysForm;
	protected CustomerSpecialChargesDialog dialog1;
	protected CustomerBillingCommentDialog dialog2;
	protected CustomerBillingCommentDialog dialog3;
	protected CustomerEmblemTemplatesDialog dialog4; 
	protected TemporaryGarmentRentStopDialog dialogTemporaryRentStop;
	protected ContainerRecordingDialog dialogContainerRecording;	
	
	protected MyJFrame customerActivitiesFrame;
	protected JABSRedisplayDate txtLastExportDate;
		
	protected boolean useDepositStock, useRentOnStock, hasPhoneFaxValidation;
	protected int usePhoneFaxMask;
	protected boolean useNationalPrefix, showPhoneMask;
	protected String phoneFaxMask;
	protected ArrayList pfdList;
	protected boolean useNationalMask;
	/**
	 * Starts at -1 so the first determineMask call always computes a mask; afterwards it caches
	 * the mask for the last country asked for.
	 */
	protected long lastCountryID = -1;
	protected ContactPerson previousCp;
	
	protected int settingContractUsage;
	protected boolean fixedSettingContractUsage;

	protected void actionChargeService() {
		// Price and charge-type controls are only editable at access level 0 while locker
		// management is both ticked and enabled.
		boolean isBtnEnabled = (getAccessLevel() == 0) && cbLockerManagement.isSelected() && cbLockerManagement.isEnabled();
		
		try {
			if (cbChargeService.isSelected()) {
				txtServicePrice.setEnabled(isBtnEnabled);
				rbChargeService.setEnabled(isBtnEnabled);
			} else {
				txtServicePrice.setEnabled(false);
				rbChargeService.setEnabled(false);
			}
			
			// In mode 1 the route-list flag follows the charge-service choice automatically; in
			// other modes the user's own setting is kept.
			if ((getMode() == 1)) {
				cbShowLockerOnRouteList.setSelected(cbChargeService.isSelected() && isBtnEnabled);
			}
		} catch (NullPointerException npEx){
			ExceptionHandler.handleWithLogOnly(npEx,"NPE is actionChargeService()");
		}
	}

	/**
	 * Returns false and re-ticks the box when clearing deposit stock would contradict a product
	 * list entry of this customer that still allows deposit stock.
	 */
	protected boolean actionDepositStock() {

		if ((!useDepositStock) && (!useRentOnStock)) {
			return true;
		}

		if (getMode() != 2) {
			// the check only applies when updating an existing customer
			return true;
		}

		if (!cbDepositStockAllowed.isSelected()) {
			// Stays -1 if the lookup fails, which counts as no matching entry, so a server error
			// never blocks unticking.
			long id = -1;
			try {
				id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
						"PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID",
						"CUSTOMER_ID", Long.valueOf(initialCustomer.getID()),
						"DEPOSITSTOCKALLOWED", "Y");
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e,res
						.getString("msgNoPLPCStockDeposit"));
			}

			// Any positive id means at least one product list row for this customer still has
			// DEPOSITSTOCKALLOWED = Y.
			if (id>0){
				String mess;
				if (useRentOnStock){
					mess=res.getString("msgRentOnStockAllowed");
				} else {
					mess=res.getString("msgDepositStockAllowed");
				}
				JOptionPane.showMessageDialog(this,
						mess + "\n"
								+ res.getString("msgDepositStockAllowed2"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				cbDepositStockAllowed.setSelected(true);
				return false;
			}
		}
		return true;
	}

	/**
	 * Unticking bulk delivery is reverted when bulk packing notes already exist for the customer's
	 * bulk department; a customer without such a department (id <= 0) may always untick.
	 */
	protected void actionBulkDeliveryChange() {
		// Starts false, so a failed server call also re-ticks the box after the error is shown.
		boolean ok = false;
		long bulkDepartmentID = -1;
		try {
			bulkDepartmentID = ProxyAppServer.getInstance().getCustomerMgr()
					.getBulkDeliveryDepartment(initialCustomer.getID());
			
			if (bulkDepartmentID > 0) {
				ok = !ProxyAppServer.getInstance().getDeliveryMgr()
						.existsBulkPackingNotes(initialCustomer.getID(),
								bulkDepartmentID);
			} else {
				ok = true;
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (!ok) {
			JOptionPane.showMessageDialog(this,
					res.getString("msgUseBulkDelivery"), 
					res.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
			cbBulkDelivery.setSelected(true);
		}
	}

	protected void actionNonBusinessDays() {
		if (custNonBusinessDaysForm != null) {
			custNonBusinessDaysForm.dispose();
		}
		// Mode 3 forces access level 1 for the non-business days form, whatever the user's own
		// level is.
		if (getMode() == 3) {
			custNonBusinessDaysForm = new CustomerNonBusinessDaysForm(
					1, (Customer) getCurrentObject(), this);
		} else {
			custNonBusinessDaysForm = new CustomerNonBusinessDaysForm(
					getAccessLevel(), (Customer) getCurrentObject(), this);
		}
		custNonBusinessDaysForm.setVisible(true);
	}

	protected void actionEmblemTemplates() {
		if (dialog4 != null) {
			dialog4.actionDestroy();
			dialog4.dispose();
		}
		// Dialogs opened from a grid use the grid's form as owner; otherwise the main frame owns
		// them. The same rule holds for every dialog below.
		if (isOpenedFromGrid()) {
			dialog4 = new CustomerEmblemTemplatesDialog(
					(Frame) getParentDataEntryForm(), initialCustomer, this);
		} else {
			dialog4 = new CustomerEmblemTemplatesDialog(MainFrame.getInstance(),
					initialCustomer, this);
		}
		dialog4.setVisible(true);
		dialog4.requestFocus();
	}
	
	protected void actionTemporaryRentStop() {
			try {
				if (dialogTemporaryRentStop != null) {
					dialogTemporaryRentStop.actionDestroy();
					dialogTemporaryRentStop.dispose();
				}
				if (isOpenedFromGrid()) {
					dialogTemporaryRentStop = new TemporaryGarmentRentStopDialog(
							getAccessLevel(), (Frame) getParentDataEntryForm(), initialCustomer);
				} else {
					dialogTemporaryRentStop = new TemporaryGarmentRentStopDialog(getAccessLevel(), MainFrame.getInstance(),
							initialCustomer);
				}
				dialogTemporaryRentStop.setVisible(true);
				dialogTemporaryRentStop.requestFocus();
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
	}

	protected void actionDeliveryEfficiencyCheck() {

		CustomerEfficiencyCheck customerEfficiencyCheck = null;
		try {
			customerEfficiencyCheck = ProxyAppServer.getInstance()
					.getCustomerMgr().getCustomerEfficiencyCheck(
							initialCustomer.getID());

			// When the server has no record yet, an unsaved one is built for this customer so the
			// dialog always has an object to edit.
			if (customerEfficiencyCheck == null) {
				customerEfficiencyCheck = new CustomerEfficiencyCheck(
						initialCustomer.getID());
				customerEfficiencyCheck.setCustomer(initialCustomer);
			}

		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// Runs even if loading failed, in which case the dialog gets a null efficiency check.
		try {
			if (deliveryEfficiencyCheckDialog != null) {
				deliveryEfficiencyCheckDialog.actionDestroy();
				deliveryEfficiencyCheckDialog.dispose();
			}
			if (isOpenedFromGrid()) {
				deliveryEfficiencyCheckDialog = new CustomerDeliveryEfficiencyCheckDialog(
						getAccessLevel(), this,
						(Frame) getParentDataEntryForm(), customerEfficiencyCheck, getMode());
			} else {
				deliveryEfficiencyCheckDialog = new CustomerDeliveryEfficiencyCheckDialog(
						getAccessLevel(), this, MainFrame.getInstance(),
						customerEfficiencyCheck, getMode());
			}
			deliveryEfficiencyCheckDialog.setVisible(true);
			deliveryEfficiencyCheckDialog.requestFocus();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	protected void actionDeliveryPoints() {
		if (dialog5 != null) {
			dialog5.actionDestroy();
			dialog5.dispose();
		}
		if (isOpenedFromGrid()) {
			dialog5 = new CustomerDeliveryPointsDialog(
					(Frame) getParentDataEntryForm(),
					(Customer) getCurrentObject(), this, deliveryPoints);
		} else {
			dialog5 = new CustomerDeliveryPointsDialog(MainFrame.getInstance(),
					(Customer) getCurrentObject(), this, deliveryPoints);
		}
		dialog5.setVisible(true);
		dialog5.requestFocus();
	}	
		
	protected void actionOpenDialogContainerRecording(){
		
		try {			
			destroyDialogContainerRecording();
			
			if (isOpenedFromGrid()) {
				dialogContainerRecording = new ContainerRecordingDialog(getAccessLevel(), 
							this, (Frame) getParentDataEntryForm(), initialCustomer, getMode());
			} else {
				dialogContainerRecording = new ContainerRecordingDialog(getAccessLevel(), 
							this, MainFrame.getInstance(), initialCustomer, getMode());
			}
			dialogContainerRecording.setVisible(true);
			dialogContainerRecording.requestFocus();
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		
	}	
	
	protected void destroyDialogContainerRecording (){
		if (dialogContainerRecording != null) {
			dialogContainerRecording.actionDestroy();
			dialogContainerRecording.dispose();
			dialogContainerRecording = null;
		}
		
	}
	
	/**
	 * Places the country's mask into phone or fax only when the field is empty, holds "?" or still
	 * shows the unchanged mask, so typed numbers are never overwritten. The phone mask is shown in
	 * red and the fax mask in black.
	 */
	protected void setPhoneFax () {
		if (cmbCountry.getSelectedItem() == null) {
			return;
		}
		
		phoneFaxMask = determineMask(((Country) cmbCountry.getSelectedItem()).getID());
		
		if ((phoneFaxMask != null) && ! phoneFaxMask.equals("")) {
			if ( (txtPhone.getText().equals("")) || (txtPhone.getText().equals("?")) || (txtPhone.getText().equals(phoneFaxMask))) {
				txtPhone.setText(phoneFaxMask);
				txtPhone.setForeground(ABSStyleProperties.NEW_RED_COLOR);
			}
			if ( (txtFax.getText().equals("")) || (txtFax.getText().equals("?")) || (txtFax.getText().equals(phoneFaxMask))) {
				txtFax.setText(phoneFaxMask);
				txtFax.setForeground(Color.black);
			}
		}
	}
		
	protected String determineMask(long countryID) {
		// The cached mask is returned without a server call when the country has not changed.
		if (lastCountryID == countryID) {
			return phoneFaxMask;
		}
		// the national mask is used only for the plant's own country and when no national prefix is required
		if (((usePhoneFaxMask == 1) ||
				(usePhoneFaxMask == 2)) && (hasPhoneFaxValidation)) {
			// Mask rules only apply for setting values 1 or 2 with validation enabled; otherwise
			// the previous mask and flags are kept, yet the country is still cached.
			useNationalMask = false;
			if (countryID == ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().getID()) {
				useNationalMask = true;
				if (useNationalPrefix) {
					useNationalMask = false;
				}
			}
			if (showPhoneMask) {
				try {
					//get national and international mask by the country
					pfdList = ProxyAppServer.getInstance().getCustomerMgr().getDefaultPhoneFaxDefinition(countryID);
					if ((pfdList != null) && (pfdList.size() > 0)) {
						PhoneFaxDefinition pfd = (PhoneFaxDefinition) pfdList.get(0);
						// Only the first definition returned for the country is used.
						phoneFaxMask = useNationalMask ? pfd.getNationalPhoneNoMask() : pfd.getInternationalPhoneMask();
					} else {
						// An empty list gives an empty mask, which setPhoneFax treats as no mask.
						phoneFaxMask = "";
					}
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}
		}
		// Also recorded after a failed lookup, so the same country is not queried again until the
		// country changes.
		lastCountryID = countryID;
		return phoneFaxMask;
	}
	
	/////////////BEGIN///////////contact person////////////////////////
	
	protected void actionContactPersons() {		
		if (dialog6 != null) {
			dialog6.actionDestroy();
			dialog6.dispose();
			dialog6 = null;
		}
		
		// An empty mask is recomputed from the selected country, or from the searched customer's
		// country when none is selected; a null mask is passed on as it is.
		if ((phoneFaxMask != null) && phoneFaxMask.equals("")) {
			if (cmbCountry.getSelectedItem() != null) {
				determineMask(((Country) cmbCountry.getSelectedItem()).getID());
			} else {
				if ((srfCustomer.getSelectedCustomer() != null) && (srfCustomer.getSelectedCustomer().getCountry() != null)) {
					determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
				}
			}
		}
		
		if (isOpenedFromGrid()) {
			dialog6 = new CustomerContactPersonsDialog(
					(Frame) getParentDataEntryForm(),
					(Customer) getCurrentObject(), this, contactPersons, 
					phoneFaxMask, pfdList, useNationalMask);
		} else {
			dialog6 = new CustomerContactPersonsDialog(
					getParentDataEntryForm() instanceof Frame ? (Frame)getParentDataEntryForm() :
					MainFrame.getInstance(),
					(Customer) getCurrentObject(), this, contactPersons, 
					phoneFaxMask, pfdList, useNationalMask);
		}
		// Remembered so setContactPersons can tell whether the statement contact person changed
		// while the dialog was open.
		previousCp = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
		dialog6.setVisible(true);
		dialog6.requestFocus();
	}

	/**
	 * Always stores the list; the statement contact person combo is refreshed only outside mode 3
	 * when billing info is active and the billing tab setting is positive.
	 */
	public void setContactPersons(ArrayList<ContactPerson> cps) {
		
		boolean firstSomethingChanged = isSomethingChanged();
		contactPersons = cps;

		if( getMode()==3){
			return;
		}

		if(!customerBillingInfoActivated){
			return;
		}
		if((settingBillingTab<=0) ){
			return;
		}	
		ContactPerson cp = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
		
		// In mode 1 the persons are not stored yet, so the contact person number is used as the ID
		// that the combo selects by.
		if (getMode() == 1) {
			Iterator it = cps.iterator();
			while (it.hasNext()) {
				ContactPerson obj = (ContactPerson) it.next();
				obj.setID(obj.getContactPersonNumber());
			}
		}
		cmbStatementContactPerson.refresh(cps, true);
		if (cp!=null){
			if((getMode() != 3) && (getAccessLevel() != 1)){
				cmbStatementContactPerson.setEnabled(true);
			}
			cmbStatementContactPerson.refreshExtraObjectAndSelect(cp);
		} else {
			cmbStatementContactPerson.setSelectedItem(null);
		}
		if (cmbStatementContactPerson.getModel().getSize()==0){
			cmbStatementContactPerson.setEnabled(false);
		}else if (getMode() != 3){
			cmbStatementContactPerson.setEnabled(true);
		}
		// Only when the same statement contact person is still selected is the changed flag reset,
		// and only if nothing had changed before the call, so reselecting the same person does not
		// mark the form dirty.
		if ((previousCp==null) || (cp==null) || (previousCp.getID()!=cp.getID())){
			//ok
		}else {
			if (!firstSomethingChanged){
				setSomethingChanged(false);
			}
		}
	}
	
	public ArrayList getContactPersons() {
		return contactPersons;
	}
	
	public ArrayList<ContactPerson> getActiveContactPersons() {
		ArrayList<ContactPerson> list = new ArrayList<ContactPerson>();
		
		// A null list gives an empty result.
		for (int i = 0; (contactPersons != null) && (i < contactPersons.size()); i++) {
			ContactPerson person = (ContactPerson) contactPersons.get(i);
			if (person.isActive()) {
				list.add(person);
			}
		}
		
		return list;
	}
	
	protected void actionResetLastExportDate() {
		int op = JOptionPane.showConfirmDialog(this,
				res.getString("askResetLastExportDate"), 
				res.getString("msgQuestion"),
				JOptionPane.YES_NO_OPTION);
		// Any answer other than Yes, including closing the dialog, leaves the date untouched.
		if (op != JOptionPane.YES_OPTION) {
			((JCustomer)this).restoreFocusOnCustomerName();
			return;
		}
		
		txtLastExportDate.setDate(null);
		setSomethingChanged(true);
	}
	
	/////////////END///////////contact person////////////////////////

	/// contracts of the customer and their grid ////
	
	protected void actionContractCustomer() {
		if (contractCustDialog != null) {
			contractCustDialog.actionDestroy();
			contractCustDialog.dispose();
		}
		
		if (isOpenedFromGrid()) {
			contractCustDialog = new ContractCustomerDialog(
					(Frame) getParentDataEntryForm(),
					(Customer) getCurrentObject(), this, contracts, settingContractUsage,fixedSettingContractUsage);
			contractCustDialog.setUseColorForInactive(true);
		} else {
			contractCustDialog = new ContractCustomerDialog(
					MainFrame.getInstance(),
					(Customer) getCurrentObject(), this, contracts,settingContractUsage,fixedSettingContractUsage);
			contractCustDialog.setUseColorForInactive(true);
		}
		contractCustDialog.setVisible(true);
		contractCustDialog.requestFocus();
		
	}

	protected void actionContracts() {
		if (dialog7 != null) {
			dialog7.actionDestroy();
			dialog7.dispose();
		}
		
		if (isOpenedFromGrid()) {
			dialog7 = new CustomerContractsDialog(
					(Frame) getParentDataEntryForm(),
					(Customer) getCurrentObject(), this, contracts);
			dialog7.setUseColorForInactive(true);
		} else {
			dialog7 = new CustomerContractsDialog(
					MainFrame.getInstance(),
					(Customer) getCurrentObject(), this, contracts);
			dialog7.setUseColorForInactive(true);
		}
		dialog7.setVisible(true);
		dialog7.requestFocus();
	}

	public void setContracts(ArrayList co) {
		contracts = co;
	}
	
	/// end of the customer contracts code ////	
	
	protected void actionSpecialCharge() {
		if (dialog1 != null) {dialog1.actionDestroy(); dialog1.dispose();}
		if (isOpenedFromGrid())	{
			dialog1 = new CustomerSpecialChargesDialog((Frame) getParentDataEntryForm(), this, customerSpecialCharges);
		} else {
  		dialog1 = new CustomerSpecialChargesDialog(MainFrame.getInstance(), this, customerSpecialCharges);
		}
		dialog1.setVisible(true);
		dialog1.requestFocus();
	}

	protected void actionInvoiceComment(int type) {
		// A comment dialog holding unsaved edits is shown again instead of being replaced, so
		// those edits stay.
		if(dialog2 != null && dialog2.isSomethingModified()) {
			dialog2.setVisible(true);
			dialog2.requestFocus();
			return;
		}
		
		if(dialog2 != null) {dialog2.dispose();}
		if (isOpenedFromGrid())	{
			dialog2 = new CustomerBillingCommentDialog((Frame) getParentDataEntryForm(), this,type);
		} else {
  		dialog2 = new CustomerBillingCommentDialog(MainFrame.getInstance(), this,type);
		}
		dialog2.setVisible(true);
		dialog2.requestFocus();
	}

	protected void actionStatementComment(int type) {
		if(dialog3 != null && dialog3.isSomethingModified()){
			dialog3.setVisible(true);
			dialog3.requestFocus();
			return;
		}
		
		if(dialog3 != null) {
			dialog3.dispose();
		}
		if (isOpenedFromGrid())	{
			dialog3 = new CustomerBillingCommentDialog((Frame) getParentDataEntryForm(), this,type);
		} else {
  		dialog3 = new CustomerBillingCommentDialog(MainFrame.getInstance(), this,type);
		}
		// Statement comments become read-only when billing info is inactive, or for type 2 when
		// the button's access level is set (> -1) and is not 0.
		if(!customerBillingInfoActivated){
			dialog3.setAccessDisabled();
		}
		else if(type == 2){
			if(btnCommentOnStatement.getAccessLevel() > -1 &&
			   btnCommentOnStatement.getAccessLevel() != 0){	
				dialog3.setAccessDisabled();
			}
		}
		dialog3.setVisible(true);
		dialog3.requestFocus();
	}
	
	protected void actionCustomerActivities() { 		 			
		// The table gets the previous frame, which is null on the first call; the new frame
		// replaces it in the field.
		CustomerActivitiesTable table = new CustomerActivitiesTable(customerActivitiesFrame);
		customerActivitiesFrame = new MyJFrame(this,res.getString("CustomerActivities_Text"),table,this);
		customerActivitiesFrame.setIconImage(MainFrame.getInstance().getIconImage());
		JPanel contentPane = (JPanel) customerActivitiesFrame.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
		contentPane.setLayout(new BorderLayout());
		int accessLevel = getAccessLevel(); 
		
		// Full access (0) is reduced to 1 unless the form is in mode 2.
		if(0 == accessLevel && getMode() != 2) {
			accessLevel = 1;
		}
		
		table.setAccessLevel(accessLevel);
		contentPane.add(table);		
		customerActivitiesFrame.pack();
		customerActivitiesFrame.setLocationRelativeTo(getParentFrame());
		customerActivitiesFrame.setVisible(true);    
		// The customer is set only after the frame is visible.
		table.setCustomer((Customer)getObject());
	}
	
}
