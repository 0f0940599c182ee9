package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.applicationaccess.LabelPrinterComboBox;
import obvatia.forms.pwb.WebPortalUsersTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

		/**
		 * Each button press opens a new window that holds the one shared users table.
		 */
		private class ViewWebAppUsersFrame extends JFrame{
		public ViewWebAppUsersFrame (){
			setTitle(res.getString("titleWebUsers"));
			final ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/absprint.png");
			setIconImage(iconlogo.getImage());
			add(tableWebUsers);
			setSize(800, 600);
			setLocationRelativeTo(JCustomer.this);
			setVisible(true);
		}
	}

	public void enableDisableCustomerBillingInfoEU() {
		// This only applies when the billing tab setting is 1; any other value leaves every
		// billing control as it is.
		if(settingBillingTab!=1)
			return;
		if(useLossForPool){
			if(isChargeLossForPoolItemsDefault)
				cbChargeLossForPoolAfterXDays.setEnabled(true);
			else
				cbChargeLossForPoolAfterXDays.setEnabled(false);
		
			// The day count is editable only for method 2, only while "charge after X days" is
			// ticked, and only when pool days are not fixed.
			if(lossForPoolMethod ==2)	
				sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected() && !isFixedChargeLossUniquePoolDays);
		}

		// Billing info is edited here only when the account-receivable customer is this customer,
		// compared by number as text. Otherwise the tab shows the receivable customer's billing
		// data read-only.
		if (srfAccountReceivable.getSelectedCustomer()!=null && srfCustomer.getText().equals(String.valueOf(srfAccountReceivable.getSelectedCustomer().getNumber())) ){
			customerBillingInfoActivated=true;
	
			// Option 0 stays disabled while this customer is its own receivable account. Option 1
			// follows the mode and access level, as in the else branch.
			rbSendInvoiceTo.getRBButton(0).setEnabled(false);
			rbSendInvoiceTo.getRBButton(1).setEnabled(this.getMode()!=3 && getAccessLevel()!=1);
			if(this.getMode()!=3 && getAccessLevel()!=1){
				cmbPaymentTerms.setEnabled(true);
				cbCreditSqueeze.setEnabled(true);
				actionSpecificCreditSqueeze();
				checkBankInstitutionInfo();
				if(bnl && this.getMode()==2 && !userGroup.isAllowChngCustPaymentTerm()){
					// Payment terms, payment type and bank account stay locked only when the
					// customer is its own debtor. A customer billed through another debtor keeps
					// the fields enabled above.
					if(initialCustomer.getDebtor().getID()==initialCustomer.getID()){
						cmbPaymentTerms.setEnabled(false);
						cmbPaymentType.setEnabled(false);
						txtBankAccount.setEnabled(false);
						txtBankAccount.setNotNull(false);
						txtBankAccount.setNotNullText("");
					}
				}
					
							
				billingAddress.setEnabled(true);
				cmbStatementContactPerson.setEnabled(true);
				cmbSendInvoiceBy.setEnabled(true);
				cbConsolidatedReportInvoice.setEnabled(true);
				cbConsolidatedInvoices.setEnabled(true);
				txtCreditLimit.setEnabled(true);
				sfDelinquentAfter.setEnabled(true);
				srfCollectionResponsible.setEnabled(true);
			}
			// New customers start from the default payment terms. Mapping further down may
			// overwrite them when billing info already exists.
			if(this.getMode()==1)
				cmbPaymentTerms.setDefaultPaymentTerms();

			cmbPaymentTerms.setNotNull(true);
			cmbPaymentType.setNotNull(true);
			txtCreditSqueeze.setNotNull(true);
			
			// The deposit bank is required only while a specific deposit bank is ticked.
			cmbLaundryBankInstitution.setNotNull(cbSpecificBankForDeposit.isSelected());
			
			txtIbanno.setNotNull(true);
			billingAddress.txtCity.setNotNull(true);
			billingAddress.txtZipCode.setNotNull(true);

			// A new customer with no billing info skips mapping so the defaults set above are
			// kept. Edit and view modes always map, even when the billing info is null.
			if(this.getMode()!=1 || initialCustomer.getCustomerBillingInfo()!=null)
				mapObjectToBillingTabEU(initialCustomer.getCustomerBillingInfo(), initialCustomer);
			
			// In edit mode, if any other customer in the current business unit has this customer
			// as debtor, consolidated invoicing is locked. Turning it on or off would change how
			// those customers' invoices are grouped. A failed lookup leaves the collection null
			// and the checkbox untouched.
			if( otherBUBillTo && this.getMode()==2  && !cbConsolidatedInvoices.isSelected()){
				final SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("customernumber",2, initialCustomer.getNumber()+"", 9);
				sc.addCondition("debtorID",1, initialCustomer.getID()+"", 9);
				sc.addCondition("invoicedbu_id",2, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
				ArrayList collection=null;
				try {
					collection = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomersForSearchField(null, sc, false, false);
					
				} catch (final ServerArchipelException e) {
				} catch (final Exception e) {
				}
				if(collection !=null && collection.size()>0){
					cbConsolidatedInvoices.setEnabled(false);
				}
				
				
			}
			enableEdiSettingsBtn(initialCustomer.getCustomerBillingInfo(), initialCustomer);
			
		}
		else {
			// From here on the tab mirrors the receivable customer's billing data. The loaded copy
			// is stored on this customer, so later reads see the debtor's values.
			customerBillingInfoActivated=false;
			if(srfAccountReceivable.getSelectedCustomer()!=null){
				CustomerBillingInfo bi=new CustomerBillingInfo(srfAccountReceivable.getSelectedCustomer().getID());
				try {
					bi = (CustomerBillingInfo) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);
					// The invoice contact is fetched for this customer, not the receivable
					// customer whose billing info was just loaded.
					bi.setContactPerson(ProxyAppServer.getInstance().getCustomerMgr().getInvoiceContactPerson(initialCustomer.getID()));
					
					mapObjectToBillingTabEU(bi, srfAccountReceivable.getSelectedCustomer());
					initialCustomer.setCustomerBillingInfo(bi);
					enableEdiSettingsBtn(bi, initialCustomer);
					
					if(initialCustomer.getDebtor()!=null ){
						Customer debtor=initialCustomer.getDebtor();
						// When invoices go to a different debtor (option 1), statement contacts
						// come from that debtor. In every other case they come from this customer.
						if(debtor.getID()!= initialCustomer.getID() && rbSendInvoiceTo.getSelectedValue()==1){
							cmbStatementContactPerson.refresh(debtor.getID(), true);
						}
						else
							cmbStatementContactPerson.refresh(initialCustomer.getID(), true);
					}
					else
						cmbStatementContactPerson.refresh(initialCustomer.getID());
						
				} catch (final Exception e) {
					e.printStackTrace();
					ExceptionHandler.handle(e);
					// If loading fails, the tab is reset to empty billing info so that no stale
					// values from an earlier customer stay on screen.
					mapObjectToBillingTabEU(new CustomerBillingInfo(), initialCustomer);
					enableEdiSettingsBtn(new CustomerBillingInfo(), initialCustomer);
				} 			
			}
			else{
				mapObjectToBillingTabEU(null, initialCustomer);
				enableEdiSettingsBtn(null, initialCustomer);
			}
		
			// Every control and not-null rule is switched off here so that validation never
			// demands fields the user cannot edit.
			cmbPaymentTerms.setEnabled(false);
			cbCreditSqueeze.setEnabled(false);
			actionSpecificCreditSqueeze();
			cmbBankInstitution.setEnabled(false);
			cbSpecificBankForDeposit.setEnabled(false);
			cmbLaundryBankInstitution.setEnabled(false);
			
			txtIbanno.setEnabled(false);
			cmbPaymentType.setEnabled(false);
			txtBankAccount.setEnabled(false);
			txtBankAccount.setNotNull(false);
			txtBankAccount.setNotNullText("");
			cbPrintInvoice.setEnabled(false);
			cbPayByCustomer.setEnabled(false);
			rbPayByCustomerType.setEnabled(false);
			cmbSendInvoiceBy.setEnabled(false);	
			cbConsolidatedReportInvoice.setEnabled(false);
			cbConsolidatedInvoices.setEnabled(false);
					
			
			cmbPaymentTerms.setNotNull(false);
			cmbPaymentType.setNotNull(false);
			txtCreditSqueeze.setNotNull(false);
			cmbBankInstitution.setNotNull(false);
			cmbLaundryBankInstitution.setNotNull(false);
			txtIbanno.setNotNull(false);
			billingAddress.txtCity.setNotNull(false);
			billingAddress.txtZipCode.setNotNull(false);
			billingAddress.txtAddress1.setNotNull(false);
			
			rbSendInvoiceTo.getRBButton(0).setEnabled(!useExtInvoice && this.getMode()!=3 && getAccessLevel()!=1);
			rbSendInvoiceTo.getRBButton(1).setEnabled(this.getMode()!=3 && getAccessLevel()!=1);
			
			// The billing address stays editable only while invoices are sent to option 0.
			billingAddress.setEnabled(this.getMode()!=3 && getAccessLevel()!=1 && rbSendInvoiceTo.getSelectedValue()==0);

			txtCreditLimit.setEnabled(false);
			sfDelinquentAfter.setEnabled(false);
			srfCollectionResponsible.setEnabled(false);				
			cmbPrintInvoiceType.setEnabled(false);		
			cbPrintInvoice.setEnabled(false);			
			cbPayByCustomer.setEnabled(false);
			rbPayByCustomerType.setEnabled(false);
		}
		
		// These follow-up actions run after both branches because they depend on the enabled
		// states set above.
		actionConsolidatedInvoicesSelect();
		actionPaymentTypeEUSelected();
		refreshInformPriceUpdate();
		// Pay-by-customer cannot stay enabled once the payment type is locked.
		if(!cmbPaymentType.isEnabled() && srfPayByCustomer.isEnabled())
			srfPayByCustomer.setEnabled(false);
		
		// If the selected invoice target has just been disabled, selection falls back to option 1.
		// View mode (3) is left untouched so the displayed value is not changed.
		if (!rbSendInvoiceTo.getRBButton(rbSendInvoiceTo.getSelectedValue()).isEnabled() && this.getMode()!=3)
			rbSendInvoiceTo.setSelectedValue(1);
		
		refreshChainForPriceUpdate();
		
	}
	
	/**
	 * Builds the web-portal tab controls and wires their listeners. This must run before any code
	 * that reads these fields.
	 */
	protected void initializeWebPortalTab(){
		cbInternetOrdering = new JABSCheckBox();
		cbInternetOrdering.setText(res.getString("cbCustomerUsesWebPortal"));
		cbInternetOrdering.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ticking web-portal use clears every sub-option and resets labels to option 1.
				// Each feature then has to be chosen again explicitly.
				if (cbInternetOrdering.isSelected()){
					final Customer c = (Customer) currentObject; 
					cbStockCountWebPortal.setSelected(false);
					cbOrderByDateWebPortal.setSelected(false);
					cbMaintainStandardDelivery.setSelected(false);
					cbMaintainStockLevels.setSelected(false);
					// A password field that is shown but locked cannot be filled in, so it must
					// not be required.
					if(txtPassword!=null && txtPassword.isVisible() && !txtPassword.isEnabled())
						txtPassword.setNotNull(false);
					cbOrderGarments.setSelected(false);
					cbOrderLinen.setSelected(false);
					cbOrderSalesItems.setSelected(false);
					cbGarmentsWebPortal.setSelected(false);
					cbWearerWebPortal.setSelected(false);
					cbGarmentsUseFunctions.setSelected(false);
					cbResidentialWebPortal.setSelected(false);
					cbShowWebPortalBilling.setSelected(false);
					cbShowWebPortalDelayedPieces.setSelected(false);

					rbLabels.setSelectedValue(1);
					cmbLabelPrinter.refresh();
										
					// In view mode (3) the options are cleared but stay disabled.
					if (getMode() != 3) {
						cbStockCountWebPortal.setEnabled(true);
						cbOrderByDateWebPortal.setEnabled(true);
						cbMaintainStandardDelivery.setEnabled(true);
						cbMaintainStockLevels.setEnabled(true);
						// Linen, garment and sales-item ordering stay disabled even after the
						// portal is switched on.
						cbOrderLinen.setEnabled(false);
						cbOrderGarments.setEnabled(false);
						cbOrderSalesItems.setEnabled(false);
						cbGarmentsWebPortal.setEnabled(checkGarmentDeliveryDays());
						cbGarmentsUseFunctions.setEnabled(cbGarmentsWebPortal.isSelected());
						// Residential portal use requires at least one portal delivery day. A null
						// list counts as none.
						cbResidentialWebPortal.setEnabled(c.getPwbDeliveryDays()!=null && c.getPwbDeliveryDays().size()>0);
						cbShowWebPortalBilling.setEnabled(cbGarmentsWebPortal.isSelected());
						cbShowWebPortalDelayedPieces.setEnabled(cbGarmentsWebPortal.isSelected());
						rbLabels.setEnabled(cbGarmentsWebPortal.isSelected());
						// The label printer is enabled only when the labels group is enabled and
						// option 2 is chosen, which matches the labels listener below.
						cmbLabelPrinter.setEnabled(rbLabels.isEnabled() && rbLabels.getSelectedValue()==2);
						cbItemsToSendToLaundry.setEnabled(true);
						cbItemsReceivedFromLaundry.setEnabled(true);
					}
				}
				else{
					setControlsEnabled(false);
					cbGarmentsWebPortal.setEnabled(false);
				}
			}
		});
		titleOrdering = new JABSFaddingLabel();
		titleOrdering.setText(this.res.getString("titleOrdering"));
		
		titleProductFilter = new JABSFaddingLabel();
		titleProductFilter.setText(this.res.getString("titleProductFilter"));
		lblCustomerUses = new JLabel();
		lblCustomerUses.setText(this.res.getString("lblCustomerUses"));
		
		cbStockCountWebPortal = new JABSCheckBox();
		cbStockCountWebPortal.setText(this.res.getString("cbStockCountWebPortal"));	
		cbStockCountWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableProductFilter();
			}
		});
		
		
		cbOrderByDateWebPortal = new JABSCheckBox();
		cbOrderByDateWebPortal.setText(this.res.getString("cbOrderByDateWebPortal"));
		cbOrderByDateWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableProductFilter();
			}
		});				
		lblCustomerMaintains = new JLabel();
		lblCustomerMaintains.setText(this.res.getString("lblCustomerMaintains"));
		
		
		cbMaintainStockLevels = new JABSCheckBox();
		cbMaintainStockLevels.setText(this.res.getString("cbMaintainStockLevels"));	
		
		
		cbMaintainStandardDelivery = new JABSCheckBox();
		cbMaintainStandardDelivery.setText(res.getString("cbMaintainStdDel"));
		
		lblAllow = new JLabel();
		lblAllow.setText(this.res.getString("lblAllow"));
		
		cbOrderLinen = new JABSCheckBox();
		cbOrderLinen.setText(this.res.getString("cbOrderLinen"));	
		
			
		cbOrderGarments = new JABSCheckBox();
		cbOrderGarments.setText(this.res.getString("cbOrderGarments"));
		
		cbOrderGarments.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Main-order dates take part only when main orders exist and are activated.
				// Unticking garment ordering also clears both dates so that no orphan dates
				// remain.
				if(hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER==1){
					mainOrderCutOffDate.setEnabled(cbOrderGarments.isSelected());
					mainOrderExpectedDeliveryDate.setEnabled(cbOrderGarments.isSelected());
					if(!cbOrderGarments.isSelected()){
						mainOrderCutOffDate.setDate(null);
						mainOrderExpectedDeliveryDate.setDate(null);
					}
				}
			}
		});
		
	
		cbOrderSalesItems = new JABSCheckBox();
		cbOrderSalesItems.setText(this.res.getString("cbOrderSalesItems"));
		
		// Garment and Wearer Services
	 	titleGarmentWearerServices = new JABSFaddingLabel();
	 	titleGarmentWearerServices.setText(this.res.getString("titleGarmentWearerServices"));
		
		lblCustomerUses2 = new JLabel();
		lblCustomerUses2.setText(this.res.getString("lblCustomerUses"));

		 	
	 	cbGarmentsWebPortal = new JABSCheckBox();
	 	cbGarmentsWebPortal.setText(this.res.getString("cbGarmentsWebPortal"));
	 	cbGarmentsWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInternetGarmentsSelected();
	 		}
	 	});
	 	
	 	cbWearerWebPortal = new JABSCheckBox();
	 	cbWearerWebPortal.setText(this.res.getString("cbWearerWebPortal"));
	 	cbWearerWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInternetWearerSelected();
	 		}
	 	});
	 	
	 	
		lblEmailAddress = new JLabel();
		lblEmailAddress.setText(this.res.getString("lblEmailAddress_Text"));
		 
		emailAddressForWebTabPanel = new GenericEmailAddressPanel();
		lblEmailAddress.setLabelFor(emailAddressForWebTabPanel.getTxtEmailAddress());
		// On focus, the field shows the stored web-wearer address if there is one, or else the
		// customer's general address. Any typed value is overwritten each time the field gains
		// focus.
		emailAddressForWebTabPanel.getTxtEmailAddress().addFocusListener(new FocusAdapter() {
			public void focusGained(final FocusEvent e) {
				if(customerInternetOptions!=null && customerInternetOptions.getWebWearersEmailAddress()!=null)
					emailAddressForWebTabPanel.setEmailAddress(customerInternetOptions.getWebWearersEmailAddress());
				else
					emailAddressForWebTabPanel.setEmailAddress(emailAddressPanel.getEmailAddress());

			}
		});
		
		
		cbGarmentsUseFunctions = new JABSCheckBox();
		cbGarmentsUseFunctions.setText(this.res.getString("cbGarmentsUseFunctions"));
	
		
 		cbAutoApproveWebWorkOrder = new JABSCheckBox();
	 	cbAutoApproveWebWorkOrder.setText(this.res.getString("cbAutoApproveWebWorkOrder"));
		
			 	
	 	cbApproveSupervisorRequired = new JABSCheckBox();
	 	cbApproveSupervisorRequired.setText(this.res.getString("cbApproveSupervisorRequired"));
		
	 	
	 	titleResidentialServices = new JABSFaddingLabel();
	 	titleResidentialServices.setText(this.res.getString("titleResidentialServices"));
		
	 	titleShipmentCheckScans = new JABSFaddingLabel();
	 	titleShipmentCheckScans.setText(this.res.getString("titleShipmentCheckScans"));
		
	 	btnViewWebAndAppUsers = new JABSButton(res.getString("btnWebAndAppUsers"));
	 	btnViewWebAndAppUsers.addActionListener(new ActionListener(){
	 		public void actionPerformed(ActionEvent ev){
	 			new ViewWebAppUsersFrame();
	 		}
	 	});
	 	
	 	lblCustomerScans = new JLabel(res.getString("lblCustomerScans"));
		
	 	cbItemsReceivedFromLaundry = new JABSCheckBox(res.getString("cbItemsReceivedFromLaundry"));
		
	 	cbItemsToSendToLaundry = new JABSCheckBox(res.getString("cbItemsToSendToLaundry"));
				
		
	 	lblCustomerUses3 = new JLabel();
		lblCustomerUses3.setText(this.res.getString("lblCustomerUses"));
		
		
	 	cbResidentialWebPortal = new JABSCheckBox();
	 	cbResidentialWebPortal.setText(this.res.getString("cbResidentialWebPortal"));
	 	cbResidentialWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectResidentialWebPortal();
	 		}
	 	});
	 	
	 	lblShow = new JLabel();
		lblShow.setText(this.res.getString("lblShow"));
			 	
	 	cbShowWebPortalBilling = new JABSCheckBox();
	 	cbShowWebPortalBilling.setText(this.res.getString("cbShowWebPortalBilling"));
	
		 	
		 cbShowWebPortalDelayedPieces = new JABSCheckBox();
		 cbShowWebPortalDelayedPieces.setText(this.res.getString("cbShowWebPortalDelayedPieces"));
	
	 	
		 lblLabels = new JLabel();
		 lblLabels.setText(this.res.getString("lblLabels"));
				
		 rbLabels = new JCustomerInner.LabelsRBBtnGroup().createABSRBBtnGroup();
		 rbLabels.addActionListener(new ActionListener() {
			 public void actionPerformed(final ActionEvent e) {
				 // Option 2 makes a label printer mandatory and loads the list when nothing is
				 // selected. Any other option clears the printer so that no hidden choice is kept.
				 if(rbLabels.getSelectedValue()==2){
					 cmbLabelPrinter.setEnabled(true);
					 cmbLabelPrinter.setNotNull(true);
					 if(cmbLabelPrinter.getSelectedItem()==null)
						 cmbLabelPrinter.refresh();
				 }
				 else{	
					 cmbLabelPrinter.setEnabled(false);
					 cmbLabelPrinter.setNotNull(false);
					 cmbLabelPrinter.setSelectedItem(null);
				 }
			 }
		 });
		 
		lblLabelPrinter = new JLabel();
		lblLabelPrinter.setText(this.res.getString("lblLabelPrinter"));
		
		cmbLabelPrinter = LabelPrinterComboBox.createComboBox();
		lblLabelPrinter.setLabelFor(cmbLabelPrinter);
		 
		// The table is built once and reused by every users window that the button opens.
		tableWebUsers = new WebPortalUsersTable(this);

	}


	
}
