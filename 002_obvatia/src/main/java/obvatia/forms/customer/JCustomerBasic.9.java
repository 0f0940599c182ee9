package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.MainFrame;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.forms.plant.ServiceTeamComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Frame;
import java.util.ArrayList;
import javax.swing.JOptionPane;

/**
 * Basic class of the customer form. It holds the panels and fields of the customer form, which are
 * made available to the other classes in the hierarchy through inheritance.
 *
 * @see JCustomerInner
 */
public abstract class JCustomerBasic extends JCustomerInner {

	protected transient ABSResourceBundle res;

	/** customer record fields */
	protected JABSCustomerSearchField srfCustomer;
	protected JABSCustomerSearchField srfAccountReceivable;
	protected CountryComboBox cmbCountry;
	protected JABSCheckBox cbInternetOrdering;
	protected JABSCheckBox cbGarmentsWebPortal;
	protected JABSCheckBox cbGarmentsUseFunctions;
	protected JABSCheckBox cbAutoApproveWebWorkOrder;
	protected JABSCheckBox cbWearerWebPortal;
	protected JABSPasswordField txtPassword;
	protected JABSCheckBox cbApproveSupervisorRequired;
	protected FormLayoutComboBox cmbConsignmentNoteLayout;
	protected JABSCheckBox cbConsignmentNote;
	protected JABSOptionsComboBox cmbConsignmentNoteLevel;
	protected CustomerSurveyTypeDialog dialog9;
	protected JABSOptionsComboBox cmbPaymentType;
	protected JABSCheckBox cbPrintTaxOnAppendix;
	protected JABSCheckBox cbLockerManagement;
	protected JABSCheckBox cbUseGarmentDispenser;
	protected ServiceTeamComboBox cmbServiceTeam;
	protected JABSCheckBox cbGeneralPrepCharge;
	protected JABSPriceField txtPrepChargePrice;
	protected JABSOptionsComboBox cmbOutScanSort;
	protected JABSOptionsComboBox cmbCustomerRelated;
	protected JABSCheckBox cbRestockingPrice;
	protected JABSPriceField txtRestockingPrice;
	protected JABSCheckBox cbStockChargePrice;
	protected JABSPriceField txtStockChargePrice;
	protected LockerMainCustomerField txtLockerMainCustomer;
	protected JABSCheckBox cbUseLockerObligated;
	protected JABSCheckBox cbChargeRent;
	protected JABSPriceField txtRentPrice;
	protected ABSRBBtnGroup rbChargeRent;
	protected JABSSpinField sfNrBankLockers;
	protected JABSCheckBox cbChargeService;
	protected JABSPriceField txtServicePrice;
	protected JABSCheckBox cbShowLockerOnRouteList;
	protected JABSCheckBox cbFlatRatedTypeCharge;
	protected boolean customerBillingInfoActivated;
	protected int settingBillingTab;
	protected JABSCheckBox cbChargeVat;
	protected JABSCheckBox cbConsolidatedInvoices;
	protected JABSOptionsComboBox cmbEdiFaktMethod;
	protected JABSStringTextField txtVatNumber;
	protected FormLayoutComboBox cmbConsolidatedInvoiceLayout;
	protected boolean useModuleEdiFaktLgr;
	protected boolean hasAssistedSorting;
	protected boolean fixedSettingFlagRatedTypeCharge;
	protected JABSCheckBox cbUseCoverPage;
	protected CustomerCoverPageDialog coverPageAddressDialog;
	protected boolean useBklInternet;
	protected boolean hasCUSTOMERBONUS;
	protected ABSRBBtnGroup rbBonusPaidTo;
	protected JABSCheckBox cbBonusPayable;
	protected JABSRealTextField txtBonus;
	protected JABSNumberTextField txtBonusInterval;
	protected boolean settingVatNumberObligated;
	protected boolean settingFlagRatedTypeCharge;
	protected int settingConsignmentNoteLevel;
	protected boolean fixedSettingConsignmentNoteLevel;
	protected boolean isTaxDefinitionUS;
	protected boolean hasCustomerCostSpec;
	protected int settingWebWorkOrderReservation;
	protected boolean defaultSettingWebWorkOrderReservation;
	protected JABSCheckBox cbChargeServiceCosts;
	protected JABSPriceField txtCustomerServiceCostsPrice;

	protected ContactPersonComboBox cmbConsignmentContactPerson;
	protected JABSCheckBox cbConsignmentNoteToEmail;

	protected int ssALLOWCUSTLOCKERSHARING;
	protected int ssCombineLockerGD;

	protected transient GenericEmailAddressPanel emailAddressPanel;
	protected transient GenericEmailAddressPanel emailAddressForWebTabPanel;

	/**
	 * With consolidated invoices selected and billing info not activated, the cover page option
	 * stays disabled.
	 */
	protected void actionConsolidatedInvoicesSelect() {
		if (cbConsolidatedInvoices.isSelected() && !customerBillingInfoActivated) {
			cbUseCoverPage.setEnabled(false);
		} else {
			cbUseCoverPage.setEnabled((getAccessLevel() == 0 && getMode() != 3));
		}

		// Only with billing tab setting 1 is the consolidated invoice layout enabled and required.
		// It is cleared when the box is unticked.
		if (settingBillingTab == 1) {
			cmbConsolidatedInvoiceLayout.setEnabled(
					cbConsolidatedInvoices.isSelected() && cbConsolidatedInvoices.isEnabled());
			cmbConsolidatedInvoiceLayout
					.setNotNull(cmbConsolidatedInvoiceLayout.isEnabled());
			if (!cbConsolidatedInvoices.isSelected()) {
				cmbConsolidatedInvoiceLayout.setSelectedItem(null);
			}
		}
	}

	/**
	 * Does nothing unless the internet module flag is set. Unticking the garments portal also
	 * shuts the wearer portal controls and empties the e-mail and password, so no stale login data
	 * stays on the form.
	 */
	protected void actionInternetGarmentsSelected() {
		if (!useBklInternet)
			return;

		if (cbGarmentsWebPortal.isSelected()) {

			cbWearerWebPortal.setEnabled(cbInternetOrdering.isSelected());
			cbGarmentsUseFunctions
					.setEnabled(getAccessLevel() == 0
							&& getMode() != 3);
			cbAutoApproveWebWorkOrder.setEnabled(cbInternetOrdering.isSelected()
					&& getAccessLevel() == 0
					&& getMode() != 3
					&& defaultSettingWebWorkOrderReservation);

			// In mode 1 the auto-approve box starts from the reservation setting, where 1 means
			// selected.
			if (getMode() == 1) {
				cbAutoApproveWebWorkOrder
						.setSelected((settingWebWorkOrderReservation == 1) ? true : false);
			}

			cbApproveSupervisorRequired.setEnabled(cbInternetOrdering.isSelected()
					&& getAccessLevel() == 0
					&& getMode() != 3);
		} else {
			cbWearerWebPortal.setEnabled(false);
			txtPassword.setNotNull(false);
			cbGarmentsUseFunctions.setEnabled(false);
			cbGarmentsUseFunctions.setSelected(false);
			cbAutoApproveWebWorkOrder.setEnabled(false);
			cbAutoApproveWebWorkOrder.setSelected(false);
			emailAddressForWebTabPanel.getTxtEmailAddress().setText("");
			emailAddressForWebTabPanel.getTxtEmailAddress().setEnabled(false);
			txtPassword.setText("");
			txtPassword.setEnabled(false);
			cbApproveSupervisorRequired.setEnabled(false);
		}
	}

	protected void actionInternetWearerSelected() {
		if (!useBklInternet)
			return;
		// The wearer e-mail prefers the stored internet options. For a customer without them it
		// falls back to the general e-mail address. A password is required while the wearer portal
		// is on.
		if (cbWearerWebPortal.isSelected()) {
			if (((Customer) currentObject).getCustomerInternetOptions() != null) {
				emailAddressForWebTabPanel.getTxtEmailAddress().setText(
						((Customer) currentObject).getCustomerInternetOptions()
								.getWebWearersEmailAddress());
			} else {
				emailAddressForWebTabPanel.getTxtEmailAddress()
						.setText(emailAddressPanel.getEmailAddress());
			}
			emailAddressForWebTabPanel.getTxtEmailAddress().setEnabled(true);
			txtPassword.setEnabled(true);
			txtPassword.setNotNull(true);
		} else {
			emailAddressForWebTabPanel.getTxtEmailAddress().setEnabled(false);
			emailAddressForWebTabPanel.getTxtEmailAddress().setText("");
			txtPassword.setText("");
			txtPassword.setEnabled(false);
			txtPassword.setNotNull(false);
		}
	}

	/**
	 * Sort option 5 needs a service team, so the first team is picked if none is set. With
	 * assisted sorting, option 8 locks the locker management checkbox.
	 */
	protected void actionOutScanSortSelected() {
		if ((cmbOutScanSort.getSelectedOption() == 5)
				&& cmbOutScanSort.isEnabled()) {
			cmbServiceTeam.setNotNull(true);
			if (cmbServiceTeam.getSelectedItem() == null)
				cmbServiceTeam.setSelectedIndex(0);
		} else
			cmbServiceTeam.setNotNull(false);

		if (hasAssistedSorting) {
			if (cmbOutScanSort.getSelectedOption() == 8)
				cbLockerManagement.setEnabled(false);
			else
				cbLockerManagement.setEnabled(cmbOutScanSort.isEnabled());
		}
	}

	protected void actionLockerManagement() {
		actionLockerManagement(false, false);
	}

	/**
	 * Shared handler for the locker management checkbox. When called while loading a record
	 * (calledFromMapScreenToObject) or while building tabs (calledFromInitTabs), the main customer
	 * field and the sharing warnings are left alone, so loading never pops dialogs or overwrites
	 * stored values.
	 */
	protected void actionLockerManagement(boolean calledFromMapScreenToObject,
			boolean calledFromInitTabs) {
		// Option 8 of the out-scan sort list is only offered while locker management is selected.
		// It is not toggled during record mapping, so a stored option 8 stays visible.
		if (hasAssistedSorting && !calledFromMapScreenToObject)
			cmbOutScanSort.setOptionVisible(8,
					cbLockerManagement.isSelected());
		if (cbLockerManagement.isSelected()) {
			cbUseLockerObligated.setEnabled(cbLockerManagement.isEnabled());
			cbChargeRent.setEnabled(cbLockerManagement.isEnabled());
			actionChargeRent();
			cbChargeService.setEnabled(cbLockerManagement.isEnabled());
			actionChargeService();
			cbShowLockerOnRouteList.setEnabled(cbLockerManagement.isEnabled());
			if ((txtLockerMainCustomer != null) && !calledFromInitTabs && !calledFromMapScreenToObject) {
				txtLockerMainCustomer.setEnabled(true);
			}
		} else {
			cbUseLockerObligated.setEnabled(false);
			cbUseLockerObligated.setSelected(false);
			cbChargeRent.setEnabled(false);
			cbChargeRent.setSelected(false);
			txtRentPrice.clearField();
			actionChargeRent();
			cbChargeService.setEnabled(false);
			cbChargeService.setSelected(false);
			txtServicePrice.clearField();
			actionChargeService();
			cbShowLockerOnRouteList.setSelected(false);
			cbShowLockerOnRouteList.setEnabled(false);
			// When locker sharing is allowed, unticking locker management is refused for a
			// customer whose main customer type is 2 or 3. The box is re-ticked and the method
			// returns early, so the garment dispenser rule below is skipped for that call.
			if ((ssALLOWCUSTLOCKERSHARING == 1) && !calledFromInitTabs && !calledFromMapScreenToObject) {
				// a customer that is a locker main customer for others keeps its locker management
				if (srfCustomer.getPersistentObject() != null) {
					Customer cust = (Customer) srfCustomer.getPersistentObject();
					if (cust.getMainCustomerType() == 2) {
						JOptionPane.showMessageDialog(getParent(),
								res.getString("errorMessLocker1"),
								res.getString("msgWarning"),
								JOptionPane.WARNING_MESSAGE);
						cbLockerManagement.setSelected(true);
						return;
					} else if (cust.getMainCustomerType() == 3) {
						JOptionPane.showMessageDialog(getParent(),
								res.getString("errorMessLocker2"),
								res.getString("msgWarning"),
								JOptionPane.WARNING_MESSAGE);
						cbLockerManagement.setSelected(true);
						return;
					}
				}
				// Without locker management the customer gets a main customer value of 1 and the
				// field is locked.
				txtLockerMainCustomer.setValue(1);
				txtLockerMainCustomer.setEnabled(false);
			}
		}
		// Unless the setting allows combining lockers with garment dispensers (ssCombineLockerGD
		// != 0), the two options exclude each other, so the dispenser is cleared while lockers are
		// managed.
		if (cbLockerManagement.isSelected()
				&& (ssCombineLockerGD == 0)) {
			cbUseGarmentDispenser.setSelected(false);
			cbUseGarmentDispenser.setEnabled(false);
		} else
			cbUseGarmentDispenser.setEnabled(cbLockerManagement.isEnabled());
	}

	/**
	 * Any earlier survey dialog is destroyed first, so only one stays open. Its owner is the
	 * grid's form or the main frame.
	 */
	protected void actionSurvey() {
		if (dialog9 != null) {
			dialog9.actionDestroy();
			dialog9.dispose();
		}
		if (isOpenedFromGrid())
			dialog9 =
					new CustomerSurveyTypeDialog(
							(Frame) getParentDataEntryForm(), (Customer) getCurrentObject(),
							this, surveyTypes);
		else
			dialog9 =
					new CustomerSurveyTypeDialog(
							MainFrame.getInstance(), (Customer) getCurrentObject(), this,
							surveyTypes);
		dialog9.setVisible(true);
		dialog9.requestFocus();
	}

	protected void actionServicePeriods() {
		try {
			ServicePeriodDialog dialog = new ServicePeriodDialog(getParentFrame(), (Customer) getObject(), this);
			dialog.setEditable((getAccessLevel() == 0) && (getMode() != 3));
			dialog.setVisible(true);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Level option 0 is only offered while no consignment note is used. Unticking forces level 0
	 * and clears layout, contact person and e-mail. Ticking takes the configured default level in
	 * modes 1 and 6, otherwise the level stored on the customer.
	 */
	protected void actionConsignmentNote() {
		cmbConsignmentNoteLayout.setEnabled(cbConsignmentNote.isEnabled()
				&& cbConsignmentNote.isSelected());
		cmbConsignmentNoteLevel
				.setEnabled(cbConsignmentNote.isEnabled() && cbConsignmentNote.isSelected()
						&& !fixedSettingConsignmentNoteLevel);
		cmbConsignmentNoteLevel.setOptionVisible(0, !cbConsignmentNote.isSelected());
		cmbConsignmentNoteLevel.setNotNull(cmbConsignmentNoteLevel.isEnabled());
		// The layout is required exactly when the level combo is enabled. A fixed level setting
		// therefore also makes the layout optional.
		cmbConsignmentNoteLayout.setNotNull(cmbConsignmentNoteLevel.isEnabled());
		if (!cbConsignmentNote.isSelected()) {
			cmbConsignmentNoteLevel.setSelectedOption(0);
			cmbConsignmentNoteLayout.setSelectedItem(null);
			cmbConsignmentContactPerson.setSelectedItem(null);
			cmbConsignmentContactPerson.setEnabled(false);
			cbConsignmentNoteToEmail.setSelected(false);
			cbConsignmentNoteToEmail.setEnabled(false);
		} else {
			if (getMode() == 1 || getMode() == 6)
				cmbConsignmentNoteLevel.setSelectedOption(settingConsignmentNoteLevel);
			else {
				if (getObject() != null)
					cmbConsignmentNoteLevel.setSelectedOption(((Customer) getObject())
							.getConsignmentNoteLevel());
			}
		}
	}

	/**
	 * Keeps the three price fields, and the optional service cost field, in step with their
	 * checkboxes. An unticked charge cancels any open price dialog except in mode 3, then clears
	 * and disables its field.
	 */
	protected void actionPrepStockCharges() {
		txtPrepChargePrice.setNotNull(cbGeneralPrepCharge.isSelected());

		if (getMode() == 1) {
			txtRestockingPrice.setEnabled(cbRestockingPrice.isEnabled());
			txtPrepChargePrice.setEnabled(cbGeneralPrepCharge.isEnabled());
			txtStockChargePrice.setEnabled(cbStockChargePrice.isSelected()
					&& cbStockChargePrice.isEnabled());
			if (txtCustomerServiceCostsPrice != null) {
				txtCustomerServiceCostsPrice.setEnabled(cbChargeServiceCosts != null && cbChargeServiceCosts.isSelected() && cbChargeServiceCosts.isEnabled());
			}
		} else {
			txtPrepChargePrice.setEnabled(cbGeneralPrepCharge.isSelected()
					&& getMode() != 3);
			txtPrepChargePrice.refresh();
			txtRestockingPrice.setEnabled(cbRestockingPrice.isSelected()
					&& getMode() != 3);
			txtRestockingPrice.refresh();
			txtStockChargePrice.setEnabled(cbStockChargePrice.isSelected()
					&& cbStockChargePrice.isEnabled() && getMode() != 3);
			txtStockChargePrice.refresh();
			if (txtCustomerServiceCostsPrice != null) {
				txtCustomerServiceCostsPrice.setEnabled(cbChargeServiceCosts != null && cbChargeServiceCosts.isSelected() && cbChargeServiceCosts.isEnabled() && getMode() != 3);
				txtCustomerServiceCostsPrice.refresh();
			}
		}
		txtStockChargePrice.setNotNull(cbStockChargePrice.isSelected());
		cbFlatRatedTypeCharge.setEnabled(!fixedSettingFlagRatedTypeCharge
				&& txtPrepChargePrice.isEnabled());

		ArrayList<DeliveryDay> garmDelDays = getGarmentDeliveryDays();

		// The restocking price is only required when the customer has garment delivery days. A
		// null or empty list makes it optional even with the box ticked.
		txtRestockingPrice
				.setNotNull(cbRestockingPrice.isSelected() && (garmDelDays != null)
						&& (garmDelDays.size() > 0));
		if (!cbGeneralPrepCharge.isSelected()) {
			if ((txtPrepChargePrice.dialog != null) && (getMode() != 3)) {
				txtPrepChargePrice.dialog.actionCancel();
			}
			txtPrepChargePrice.clearField();
			txtPrepChargePrice.setEnabled(false);
			txtPrepChargePrice.refresh();
			// With a fixed flat-rate setting, the checkbox falls back to the configured value
			// instead of being cleared.
			if (!fixedSettingFlagRatedTypeCharge)
				cbFlatRatedTypeCharge.setSelected(false);
			else
				cbFlatRatedTypeCharge.setSelected(settingFlagRatedTypeCharge);
		}
		if (!cbRestockingPrice.isSelected()) {
			if ((txtRestockingPrice.dialog != null) && (getMode() != 3)) {
				txtRestockingPrice.dialog.actionCancel();
			}
			txtRestockingPrice.setEnabled(false);
			txtRestockingPrice.clearField();
			txtRestockingPrice.refresh();
		}
		if (!cbStockChargePrice.isSelected()) {
			if ((txtStockChargePrice.dialog != null)
					&& (getMode() != 3)) {
				txtStockChargePrice.dialog.actionCancel();
			}
			txtStockChargePrice.setEnabled(false);
			txtStockChargePrice.clearField();
			txtStockChargePrice.refresh();
		}
		// The service cost controls are optional on this form, so they are only touched when the
		// price field exists.
		if (txtCustomerServiceCostsPrice != null) {
			if (!cbChargeServiceCosts.isSelected()) {
				if ((txtCustomerServiceCostsPrice.dialog != null) && (getMode() != 3)) {
					txtCustomerServiceCostsPrice.dialog.actionCancel();
				}
				txtCustomerServiceCostsPrice.setEnabled(false);
				txtCustomerServiceCostsPrice.clearField();
				txtCustomerServiceCostsPrice.refresh();
			}
			txtCustomerServiceCostsPrice.setNotNull(cbChargeServiceCosts.isSelected());
		}


	}

	/**
	 * A cover page dialog with unsaved changes is reshown instead of rebuilt, which keeps the
	 * edits.
	 */
	protected void actionCoverPageAddress() {
		if ((coverPageAddressDialog != null) && coverPageAddressDialog.isSomethingModified()) {
			coverPageAddressDialog.setVisible(true);
			coverPageAddressDialog.requestFocus();

		} else {
			if (coverPageAddressDialog != null) {
				coverPageAddressDialog.dispose();
			}
			if (isOpenedFromGrid()) {
				coverPageAddressDialog =
						new CustomerCoverPageDialog((Frame) getParentDataEntryForm(), this);
			} else {
				coverPageAddressDialog =
						new CustomerCoverPageDialog(MainFrame.getInstance(), this);
			}

			coverPageAddressDialog.setVisible(true);
			coverPageAddressDialog.requestFocus();
		}
	}

	protected void actionCheckEdiFaktMethod() {
		if (!useModuleEdiFaktLgr)
			return;

		if (cmbPaymentType.getSelectedItem() == null)
			return;
		if (cmbEdiFaktMethod == null)
			return;

		// EDI method is only selectable for payment type 4. Any other type resets it to option 0
		// and disables it.
		if (cmbPaymentType.getSelectedOption() != 4) {
			cmbEdiFaktMethod.setSelectedOption(0);
			cmbEdiFaktMethod.setEnabled(false);
			return;
		}
	}

	/**
	 * Returns 0 for a non-positive id, and also when the server call fails. The failure is
	 * reported through ExceptionHandler instead of being thrown.
	 */
	public long getCountryIDForCustomerID(long customerID) {
		if (customerID <= 0)
			return 0;
		long countryID = 0L;
		try {
			countryID = ProxyAppServer.getInstance().getCustomerMgr()
					.getCountryIDForCustomerID(customerID);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		return countryID;
	}

	/**
	 * Option 2 of the customer related list only makes sense when the account receivable is a
	 * different customer, compared by number text.
	 */
	protected void actionDebtorSelected() {
		if ((srfAccountReceivable.getSelectedCustomer() != null)
				&& !srfCustomer.getText().equals(
						String.valueOf(srfAccountReceivable.getSelectedCustomer().getNumber())))
			cmbCustomerRelated.setOptionVisible(2, true);
		else
			cmbCustomerRelated.setOptionVisible(2, false);

		if (hasCUSTOMERBONUS) {
			// With bonus paid to the debtor (value 2), the bonus fields mirror the debtor's
			// values. Otherwise they reset to zero and not payable.
			if ((srfAccountReceivable.getSelectedCustomer() != null) && (rbBonusPaidTo.getSelectedValue() == 2)) {
				txtBonus.setValue(srfAccountReceivable.getSelectedCustomer()
						.getBonus());
				cbBonusPayable.setSelected(srfAccountReceivable.getSelectedCustomer()
						.isBonusPayable());
				txtBonusInterval.setValue(srfAccountReceivable.getSelectedCustomer()
						.getBonusInterval());
			} else {
				txtBonus.setValue(0.0D);
				cbBonusPayable.setSelected(false);
				txtBonusInterval.setValue(0L);
			}
		}

		// Under US tax definitions the country becomes editable when debtor and customer lie in
		// different countries. Each lookup is a server call.
		if (isTaxDefinitionUS && (srfAccountReceivable.getSelectedCustomer() != null)
				&& (srfCustomer.getSelectedCustomer() != null)
				&& (srfAccountReceivable.getSelectedCustomer().getID() != srfCustomer
						.getSelectedCustomer().getID())
				&& (getCountryIDForCustomerID(srfAccountReceivable.getSelectedCustomer()
						.getID()) != getCountryIDForCustomerID(srfCustomer
						.getSelectedCustomer().getID()))) {
			cmbCountry.setEnabled((getMode() != 3)
					&& (getAccessLevel() == 0));
		}
	}

	protected void actionChargeVat() {
		txtVatNumber.setNotNull(cbChargeVat.isSelected() && cbChargeVat.isEnabled()
				&& settingVatNumberObligated);
		if (hasCustomerCostSpec)
			cbPrintTaxOnAppendix.setSelected(getPrintTaxOnAppendixDefaultValue());
	}

	/**
	 * Rent fields are editable only outside inquiry mode, with access level 0 and locker
	 * management on. Unticking rent also resets the number of bank lockers to 0.
	 */
	protected void actionChargeRent() {
		boolean fullAccess =
				(!isInquiryMode() && (getAccessLevel() == 0) && cbLockerManagement
						.isSelected());
		try {
			if (cbChargeRent.isSelected()) {
				txtRentPrice.setEnabled(fullAccess);
				rbChargeRent.setEnabled(fullAccess);
				sfNrBankLockers.setEnabled(fullAccess);
			} else {
				txtRentPrice.setEnabled(false);
				rbChargeRent.setEnabled(false);
				sfNrBankLockers.setEnabled(false);
				sfNrBankLockers.setIntValue(0);
			}
		} catch (NullPointerException e) {
			ExceptionHandler.handleWithLogOnly(e , "NPE is actionChargeRent()");
		}
	}

}
