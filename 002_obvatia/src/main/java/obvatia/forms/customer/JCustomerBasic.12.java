package obvatia.forms.customer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.GenericAddressMapPanel;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.billing.InvoiceFrequencyComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.util.ArrayList;

@SuppressWarnings("serial")
public abstract class JCustomerBasic extends JCustomerInner {

	protected transient ABSResourceBundle res;

	protected JABSCustomerSearchField srfCustomer;
	protected JABSCustomerSearchField srfAccountReceivable;
	protected BusinessUnitComboBox cmbDefaultBU;
	protected GenericAddressMapPanel mailAddressPanel;
	protected ChainComboBox cmbChain;
	protected JABSCheckBox cbInternalCustomer;

	protected InvoiceFrequencyComboBox cmbInvoiceFrequency;
		
	protected ABSRBBtnGroup rbPaymentMethod;
	protected JABSOptionsComboBox cmbPaymentType;

	protected JABSPayByCustomerSearchField srfPayByCustomer;
	protected JABSCheckBox cbPayByCustomer;

	protected GenericAddressPanel billingAddress;
	protected GenericAddressPanel billingAddress2;
	protected ContactPersonComboBox cmbStatementContactPerson;

	protected ABSRBBtnGroup rbCreditCardPayment;
	protected MyStringTextField txtCreditCardProfileNumber;
	protected JABSTextArea txtCreditCardInternalInfo;

	public Customer initialCustomer;
	protected boolean customerBillingInfoActivated;
	protected int settingBillingTab;
	protected JABSCheckBox cbConsolidatedInvoices;
	protected ABSRBBtnGroup rbRentPeriod;

	protected ABSRBBtnGroup rbSendInvoiceTo;

	protected JABSCheckBox cbInformPriceUpdate;

	protected CustomerBillingInfo lastCustomerBillingInfo;

	protected JABSStringTextField txtExtraname1;
	protected JABSStringTextField txtExtraname2;
	protected int chainPerGeneralPriceListSystemSetting;
	protected boolean hasCreditCardInterface;
	protected boolean sysuserAthorised;

	protected ABSRBBtnGroup rbClients;
	protected JABSCheckBox cbAllowUnknownClient;
	protected JABSCheckBox cbAllowPoolClient;
	protected JABSOptionsComboBox cmbAllowPoolClient;
	protected JABSCheckBox cbInscan;
	protected ABSRBBtnGroup rbInscan;
	protected JABSOptionsComboBox cmbSortPer;

	// Capped invoices for residential clients
	protected JABSCheckBox cbCappedClientInvoicesPWB;
	protected FormLayoutComboBox cmbExcessInvoiceLayoutPWB;
	// End capped invoices for residential clients

	protected JABSOptionsComboBox cmbOutScanSortForResidential;
	protected boolean hasCappedClientInvoices;
	protected boolean hasResidentialFlatRate;


	protected int settingSpecialClients;
	protected Customer prevDebtor;
	protected boolean useMAG;
	protected boolean isBDE;
	protected boolean settingInternalBU;

	// Cache of the last pay-by lookup
	private long prevDebtorId = -1;
	private int prevNoOfCustomersConnected;

	
	protected JABSOptionsComboBox cmbGarmentBatchSorting;
	protected JABSCheckBox cbBoxDeliveryDocument;
	
	/**
	 * A null bu falls back to the default business unit selected in the combo box.
	 */
	protected void refreshInvoiceFreqComboBox(BusinessUnit bu){
		if (bu == null) {
			bu = (BusinessUnit) cmbDefaultBU.getSelectedItem();	
		}	
		// Billing tab setting 1 uses the invoice-specific lists only for rent period 0 without
		// consolidated invoices; everything else uses the generic refresh. Setting 2 has its own
		// refresh. Any other setting leaves the list untouched.
		if (settingBillingTab == 1) {
			if (rbRentPeriod.getSelectedValue() == 0 && !cbConsolidatedInvoices.isSelected()) {
				if (isBDE) {
					cmbInvoiceFrequency.refreshForBDE(bu);
				} else {
					cmbInvoiceFrequency.refreshInvoice(bu);
				}
			} else {
				cmbInvoiceFrequency.refresh(bu, 1, false, true);
			}
		} else if (settingBillingTab == 2){
			cmbInvoiceFrequency.refresh(bu, 1, true);
		}
	}

	// Caches the result of the last call
	protected int getNoOfCustomersConnectedToPayBy(long debtorId) {
		if (prevDebtorId == debtorId) {
			return prevNoOfCustomersConnected;
		}	
		int noOfCustomersConnected = 0;
		try {
			noOfCustomersConnected = ProxyAppServer.getInstance().getCustomerMgr().getNumberOfCustomersConnectedToPayBy(debtorId);
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
		prevNoOfCustomersConnected = noOfCustomersConnected;
		prevDebtorId = debtorId;
		return noOfCustomersConnected;
	}

	/**
	 * Sets the pay-by search field and its checkbox from the payment type and the selected debtor.
	 * When that debtor is a different customer from initialCustomer, the checkbox is hidden and
	 * the pay-by value is taken from the debtor's billing info and not edited here.
	 */
	private void checkPayByForPaymentType(int noOfCustomersConnected) {
		boolean fullAccess = this.getAccessLevel() == 0 && this.getMode() != 3 && this.customerBillingInfoActivated;

		// The pay-by checkbox is shown only when no debtor is selected or the debtor is this
		// customer itself.
		if(srfAccountReceivable.getSelectedCustomer() != null && srfAccountReceivable.getSelectedCustomer().getID() != initialCustomer.getID() ) {
			cbPayByCustomer.setVisible(false);
		} else {
			cbPayByCustomer.setVisible(true);
		}

		// Payment type 7 makes the pay-by customer mandatory. The checkbox is then cleared and
		// disabled, because the pay-by field holds the value directly.
		if(cmbPaymentType.getSelectedOption() == 7 ) {
			if(srfAccountReceivable.getSelectedCustomer() != null && srfAccountReceivable.getSelectedCustomer().getID() != initialCustomer.getID()) {
				CustomerBillingInfo bi = srfAccountReceivable.getSelectedCustomer().getCustomerBillingInfo();
				// The debtor may come without its billing info loaded, so it is fetched from the
				// server by the debtor's ID.
				if(bi == null){
					bi = new CustomerBillingInfo(srfAccountReceivable.getSelectedCustomer().getID());
					try {
						bi = (CustomerBillingInfo) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
				srfPayByCustomer.setPersistentObject(bi.getPayByCustomer());
			}

			// Outside full access, editing is still allowed in mode 1 when the customer field
			// shows the same code as the debtor field.
			srfPayByCustomer.setEnabled(fullAccess || (this.getMode() == 1 && srfCustomer.getText().equals(String.valueOf(srfAccountReceivable.getDisplayedCode()))));
			srfPayByCustomer.setNotNull(true);
			if (cbPayByCustomer.isVisible()) {
				cbPayByCustomer.setEnabled(false);	
				cbPayByCustomer.setSelected(false);
			}
		} else if (srfAccountReceivable.getSelectedCustomer() != null && srfAccountReceivable.getSelectedCustomer().getID() != initialCustomer.getID()) {
			if(srfAccountReceivable.getSelectedCustomer().getPaymentType() == 7){
				CustomerBillingInfo bi = srfAccountReceivable.getSelectedCustomer().getCustomerBillingInfo();
				if (bi == null) {
					bi = new CustomerBillingInfo(srfAccountReceivable.getSelectedCustomer().getID());
					try {
						bi = (CustomerBillingInfo) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
				srfPayByCustomer.setPersistentObject(bi.getPayByCustomer());
			} else {
				srfPayByCustomer.setPersistentObject(srfAccountReceivable.getSelectedCustomer());
			}
			srfPayByCustomer.setEnabled(false);
			cbPayByCustomer.setEnabled(false);
			cbPayByCustomer.setSelected(false);
		} else {
			srfPayByCustomer.setEnabled(false);
			srfPayByCustomer.setNotNull(false);
			srfPayByCustomer.clearField();
			// The checkbox can be ticked only while no customers are connected to this customer as
			// pay-by. With a count above zero it stays disabled but keeps its current tick.
			if (cbPayByCustomer.isVisible() && (rbPaymentMethod.getSelectedValue() == 2 || cmbPaymentType.getSelectedOption() == 7)) {
				cbPayByCustomer.setEnabled(fullAccess && (noOfCustomersConnected==0));
			} else {
				cbPayByCustomer.setEnabled(false);
				cbPayByCustomer.setSelected(false);
			}
		}
	}


	/**
	 * Runs when the payment type changes. It updates the credit-card fields, then the pay-by
	 * fields, and always ends with the pay-by check.
	 */
	protected void actionPaymentTypeUSSelected() {
		int noOfCustomersConnected = 0 ;	
		// With no previous debtor the connected count stays 0, which leaves the pay-by checkbox
		// enableable under full access.
		if (prevDebtor != null) {
			noOfCustomersConnected = getNoOfCustomersConnectedToPayBy(prevDebtor.getID());
		}
		if (hasCreditCardInterface) {
			boolean fullAccess = this.getAccessLevel() == 0 && this.getMode() != 3 && this.customerBillingInfoActivated;
			// Only payment type 2 opens the credit-card fields, and only for an authorised system
			// user with full access. Any other type resets the card payment to 0 and wipes both
			// card fields.
			if (cmbPaymentType.getSelectedOption() == 2) {
				rbCreditCardPayment.setEnabled(fullAccess && this.sysuserAthorised);
				// In modes 1 and 6 card payment defaults to value 1. In other modes the stored
				// choice is kept.
				if (this.getMode() == 1 || this.getMode() == 6) {
					rbCreditCardPayment.setSelectedValue(1);
				}
				txtCreditCardProfileNumber.setEnabled(fullAccess && this.sysuserAthorised);
				txtCreditCardInternalInfo.setEnabled(fullAccess && this.sysuserAthorised);
			} else {
				rbCreditCardPayment.setSelectedValue(0);
				rbCreditCardPayment.setEnabled(false);
				txtCreditCardProfileNumber.setEnabled(false);
				txtCreditCardInternalInfo.setEnabled(false);
				txtCreditCardProfileNumber.clearField();
				txtCreditCardInternalInfo.clearField();
			}
		}
		checkPayByForPaymentType(noOfCustomersConnected);
	}

	/**
	 * The special-clients setting controls which options appear: the unknown-client box shows for
	 * values 3 and up, the pool box for 1, 2, 4 and 5, and the per-pool combo for 2 and 5. For
	 * example, setting 4 shows both unknown and pool boxes but no combo.
	 */
	protected void actionAllowClients() {
		cbAllowUnknownClient.setVisible(3 <= this.settingSpecialClients);
		cbAllowUnknownClient.setEnabled(getMode() != 3);

		cbAllowPoolClient.setVisible(this.settingSpecialClients == 1 || this.settingSpecialClients == 2
				|| this.settingSpecialClients == 4
				|| this.settingSpecialClients == 5);
		cbAllowPoolClient.setEnabled(getMode() != 3);
		cmbAllowPoolClient.setVisible(this.settingSpecialClients == 2 || this.settingSpecialClients == 5);
		cmbAllowPoolClient.setEnabled(getMode() != 3 && cbAllowPoolClient.isSelected());
		// The pool combo is required only while it is both visible and enabled, so this line must
		// stay after the two lines that set those states.
		cmbAllowPoolClient.setNotNull(cmbAllowPoolClient.isVisible() && cmbAllowPoolClient.isEnabled());
		if (this.settingSpecialClients != 2 &&
				this.settingSpecialClients != 5) {
			cbAllowPoolClient.setText(res.getString("cbAllowPool"));
		} else {
			cbAllowPoolClient.setText(res.getString("cbAllowPoolPer"));
		}
	}

	/**
	 * Option visibility in the sort combos depends on the clients radio: options 3 and 4 appear
	 * only for value 0, and options 1, 2 and 7 disappear for value 1. Any exception is logged
	 * only, so a partial update can remain on screen.
	 */
	protected void actionCustomerClients() {
		try {
			cmbSortPer.setOptionVisible(3, rbClients.getSelectedValue()==0);
			cmbSortPer.setOptionVisible(4, rbClients.getSelectedValue()==0);
			cmbOutScanSortForResidential.setOptionVisible(1, rbClients.getSelectedValue()!=1);
			cmbOutScanSortForResidential.setOptionVisible(2, rbClients.getSelectedValue()!=1);
			cmbOutScanSortForResidential.setOptionVisible(7, rbClients.getSelectedValue()!=1);
			boolean enable = true;
			if (rbClients.getSelectedValue() == 1) { // Clients
				if (hasCappedClientInvoices || this.hasResidentialFlatRate){
					cbCappedClientInvoicesPWB.setSelected(false);
					cbCappedClientInvoicesPWB.setEnabled(false);
					cmbExcessInvoiceLayoutPWB.setSelectedItem(null);
					cmbExcessInvoiceLayoutPWB.setEnabled(false);
		
				}
				// Inscan option 1 is not allowed for clients; a selected 1 is moved to 2.
				rbInscan.getRBButton(1).setEnabled(false);
				if(rbInscan.getSelectedValue()==1)
					rbInscan.setSelectedValue(2);
			} else { // Customer
				if (hasCappedClientInvoices || this.hasResidentialFlatRate){
					// Insurance companies always get capped client invoices
					if(initialCustomer != null && initialCustomer.isInsuranceCompany()){
						cbCappedClientInvoicesPWB.setEnabled(false);
						cbCappedClientInvoicesPWB.setSelected(true);
					} else {
						if (this.getMode() != 3){
							// Capped invoices need at least one delivery day selected. In mode 3
							// no check is made, and the controls are left as they are.
							ArrayList<DeliveryDay> pwbDeliveryDaysSelected = getPwbDeliveryDays();
							if (pwbDeliveryDaysSelected == null || pwbDeliveryDaysSelected.size() == 0){
								enable = false;
							} else {
								enable = true;
							}
						}
						if (enable == false){
							cbCappedClientInvoicesPWB.setEnabled(false);
							cmbExcessInvoiceLayoutPWB.setEnabled(false);
							cbCappedClientInvoicesPWB.setSelected(false);
							cmbExcessInvoiceLayoutPWB.setSelectedItem(null);
						} else {
							if (this.getMode() != 3){
								cbCappedClientInvoicesPWB.setEnabled(true);
								cmbExcessInvoiceLayoutPWB.setEnabled(true);
							}
						}
					}
				}
				// Inscan option 1 follows the inscan checkbox, which must be both enabled and
				// ticked.
				rbInscan.getRBButton(1).setEnabled(cbInscan.isEnabled() && cbInscan.isSelected());
			}
		} catch (Exception e) {
			ExceptionHandler.addToLog(e.getMessage()+"\n"+ABSUtil.getPrintStackTrace(0,-1));
		}
	}

	/**
	 * In mode 1 with a billing tab, each invoice address part keeps its billing-panel value when
	 * it already holds text, and otherwise falls back to the mail address. A non-empty billing
	 * street then overrides street again. Only the billingAddress panel is read, even when
	 * settingBillingTab is 2.
	 */
	private void setLastCustBillingInfo() {

		if (this.getMode() == 1 && this.settingBillingTab > 0) {
			// Assumes lastCustomerBillingInfo and its invoice address are non-null; the caller
			// checks only the former.
			if(lastCustomerBillingInfo.getInvoiceAddress().getStreet() != null && !lastCustomerBillingInfo.getInvoiceAddress().getStreet().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setStreet(billingAddress.txtAddress1.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setStreet(mailAddressPanel.txtAddress1.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getStreet2() != null && !lastCustomerBillingInfo.getInvoiceAddress().getStreet2().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setStreet2(billingAddress.txtAddress2.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setStreet2(mailAddressPanel.txtAddress2.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getCity() != null && !lastCustomerBillingInfo.getInvoiceAddress().getCity().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setCity(billingAddress.txtCity.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setCity(mailAddressPanel.txtCity.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getZipCode() != null && !lastCustomerBillingInfo.getInvoiceAddress().getZipCode().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setZipCode(billingAddress.txtZipCode.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setZipCode(mailAddressPanel.txtZipCode.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getState() != null && !lastCustomerBillingInfo.getInvoiceAddress().getState().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setState(billingAddress.txtState.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setState(mailAddressPanel.txtState.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getCounty() != null && !lastCustomerBillingInfo.getInvoiceAddress().getCounty().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setCounty(billingAddress.txtCounty.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setCounty(mailAddressPanel.txtCounty.getText());

			if (billingAddress.txtAddress1.getText() != null && billingAddress.txtAddress1.getText().length() > 0) {
				lastCustomerBillingInfo.getInvoiceAddress().setStreet(billingAddress.txtAddress1.getText());
			}
			lastCustomerBillingInfo.getInvoiceAddress().setHouseNr(billingAddress.txtHouse.getValue());
			lastCustomerBillingInfo.getInvoiceAddress().setHouseNrExt(billingAddress.txtHouseNrExt.getText());
			lastCustomerBillingInfo.setExtraname1(txtExtraname1.getText());
			lastCustomerBillingInfo.setExtraname2(txtExtraname2.getText());
		}
	}

	protected void refreshInformPriceUpdate() {
		// Applies only when the chain-per-general-price-list setting is 1. When the invoice goes
		// to a debtor other than this customer, the checkbox mirrors the debtor's flag and is
		// locked.
		if (this.chainPerGeneralPriceListSystemSetting == 1 && this.cbInformPriceUpdate!=null) {
			boolean enabled = true;
			if (rbSendInvoiceTo.getSelectedValue() == 1) {
				Customer debtor = srfAccountReceivable.getSelectedCustomer();
				if (this.initialCustomer == null || debtor ==null || this.initialCustomer.getID() != debtor.getID()) {
					enabled = false;
					if (debtor != null) {
						cbInformPriceUpdate.setSelected(debtor.isInformPriceUpdate());
					}
				}
			} else {
				if (this.initialCustomer != null) {
					cbInformPriceUpdate.setSelected(this.initialCustomer.isInformPriceUpdate());
				}
			}
			enabled = enabled && (this.getMode() != 3 && this.getAccessLevel() == 0);
			if (this.cbInformPriceUpdate != null) {
				cbInformPriceUpdate.setEnabled(enabled);
			}		
		}
	}

	/**
	 * With the setting at 1, a chain is required unless MAG or internal BU is in use and the
	 * customer is marked internal.
	 */
	protected void refreshChainForPriceUpdate() {
		if (this.chainPerGeneralPriceListSystemSetting == 1) {
			if (!(this.useMAG || this.settingInternalBU)) {
				cmbChain.setNotNull(true);
			} else {
				if (!this.cbInternalCustomer.isSelected()) {
					cmbChain.setNotNull(true);
				}else {
					cmbChain.setNotNull(false);
				}
			}
		}
	}

	/**
	 * Both billing panels and the extra names start disabled and are re-enabled per send-to
	 * choice. Choice 0 fills them from the customer itself only when billing info is not
	 * activated. Choice 1 fills them from the last debtor billing info.
	 */
	protected void changeAddress() {

		if (this.settingBillingTab == 1) {
			billingAddress.setEnabled(false);
		} else {
			billingAddress2.setEnabled(false);
		}
		txtExtraname1.setEnabled(false);
		txtExtraname2.setEnabled(false);
		boolean enabled = (getMode() != 3 && getAccessLevel() == 0);
		switch (rbSendInvoiceTo.getSelectedValue()) {
		case 0:
			if (customerBillingInfoActivated == false) {
				if (this.settingBillingTab == 1) {
					billingAddress.setEnabled(enabled);
				} else {
					billingAddress2.setEnabled(enabled);
				}
				txtExtraname1.setEnabled(enabled);
				txtExtraname2.setEnabled(enabled);
				// A customer with no invoice address gets a copy of the mail address panel.
				if (initialCustomer.getInvoiceAddress() == null) {
					Address a = new Address();
					this.mailAddressPanel.mapPanelToObject(a);
					if (this.settingBillingTab == 1) {
						billingAddress.mapObjectToPanel(a);
					} else {
						billingAddress2.mapObjectToPanel(a);
					}
				} else {
					if (this.settingBillingTab == 1) {
						billingAddress.mapObjectToPanel(initialCustomer.getInvoiceAddress());
					} else {
						billingAddress2.mapObjectToPanel(initialCustomer.getInvoiceAddress());
					}
				}
				txtExtraname1.setText(initialCustomer.getExtraname1());
				txtExtraname2.setText(initialCustomer.getExtraname2());

				cmbStatementContactPerson.refresh(initialCustomer.getID(), true);
				try {
					cmbStatementContactPerson.setSelectedItem(ProxyAppServer.getInstance().getCustomerMgr().getInvoiceContactPerson(initialCustomer.getID()));
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandler.handle(e);
				}

				cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);

			}
			break;
		case 1:
			if (settingBillingTab == 1) {
				billingAddress.setEnabled(enabled && customerBillingInfoActivated);
			} else {
				billingAddress2.setEnabled(enabled && customerBillingInfoActivated);
			}
			txtExtraname1.setEnabled(enabled && customerBillingInfoActivated);
			txtExtraname2.setEnabled(enabled && customerBillingInfoActivated);
			if (lastCustomerBillingInfo != null) {
				// When called from the ERP, the stored billing info is shown as is, without
				// merging panel values into it.
				if (!calledFromErp) {
					setLastCustBillingInfo();
				}
				if (settingBillingTab == 1) {
					billingAddress.mapObjectToPanel((lastCustomerBillingInfo.getInvoiceAddress() == null) ? new Address() : lastCustomerBillingInfo.getInvoiceAddress());
				} else {
					billingAddress2.mapObjectToPanel(lastCustomerBillingInfo.getInvoiceAddress());
				}
				txtExtraname1.setText(lastCustomerBillingInfo.getExtraname1());
				txtExtraname2.setText(lastCustomerBillingInfo.getExtraname2());
			}

			// The statement contact person can be changed only when the customer is its own debtor
			// or has none.
			if (initialCustomer != null && initialCustomer.getDebtor() != null && initialCustomer.getDebtor().getID() != initialCustomer.getID()) {
				cmbStatementContactPerson.setEnabled(false);
			} else {
				cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);
			}
			if (initialCustomer != null && initialCustomer.getDebtor() != null) {
				try {
					cmbStatementContactPerson.refreshExtraObjectAndSelect(
							ProxyAppServer.getInstance().getCustomerMgr().getInvoiceContactPerson(initialCustomer.getDebtor().getID()));

				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandler.handle(e);
				}
			}

		}

	}

	/* Check if the box delivery document can be chosen */
	protected void checkBoxDeliveryDocument() {
		// If no sorting, we will not print delivery documents!
		if(cmbGarmentBatchSorting.getSelectedOption() == 0) {
			cbBoxDeliveryDocument.setEnabled(false);
			cbBoxDeliveryDocument.setSelected(false);
		} else {
			cbBoxDeliveryDocument.setEnabled(true);
		}
	}	
}
