package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.erp.CustomerAndCoverPage;
import obvatia.bl.plant.BusinessUnit;
import obvatia.models.billing.InvoiceFrequencyComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSCripto;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Screen for viewing, adding and modifying a customer; mapObjectToScreen copies a Customer into
 * every tab and sets which controls are enabled for the current mode and settings.
 */
public class JCustomer extends JCustomerAction implements ICustomerComponentNames
{
	private ABSGridBagPanel pwbTab;
	private String oldPassword;

	/**
	 * Fills every tab from the given customer. Modes 1 and 4 are add flows, 2 is modify and 3
	 * makes most controls read-only; po may be null, in which case only the buttons are disabled
	 * and the method returns early.
	 */
	protected void mapObjectToScreen(PersistentObject po)
	{
		initializeAccessLevels();
		initializeCompliancyRules(po);
		// Caches of the previous customer are dropped first so that the lazily loaded child lists
		// are fetched again for this customer.
		allInvoiceAppendixesForAddMode = null;
		deliveryPoints = null;
		contactPersons = null;
		clientDelNoteRemarks = null;
		contracts = null;
		invoiceAppendixes = null;
		coverPageInfo = null;
		customerEDIInfo = null;
		customerDownPayments = null;
		// -1 means no invoice frequency; it is overwritten below when the customer has one.
		prevInvoiceFrecvency = -1L;
		prevContractCoefficient = 0.0;
		if (getMode() == 1)
		{
			prevCustomer = null;
			checkPlantDepartment();
			if (useMasterAccountManagement)
				btnContracts.setEnabled(false);
		}
		else
		{
			if (useMasterAccountManagement)
			{
				btnContracts.setEnabled(true);
			}
		}
		// The cast succeeds on null, so c may be null until the check below returns.
		Customer c = (Customer) po;
		if (c != null)
		{
			initialLinenDeliverydays = c.getLinenDeliveryDays();
			initialGarmentDeliverydays = c.getGarmentDeliveryDays();
			initialPwbDeliverydays = c.getPwbDeliveryDays();
			prevContractCoefficient = c.getContractCoefficient();
			prevInvoiceFrecvency = (c.getInvoiceFrequency() == null) ? -1L : c.getInvoiceFrequency()
					.getID();
			// Seven input fields are filled, one per weekday, from the customer's delivery days.
			for (int i = 0; i < 7; i++)
			{
				garmentDeliveryDaysInputFields[i].setInitialValue(findDeliveryType(
						initialGarmentDeliverydays, i));
				if (usePWB)
					pwbDeliveryDaysInputFields[i].setInitialValue(findDeliveryType(initialPwbDeliverydays,
							i));
			}
		}
		// Outside modes 1 and 4 the internal-customer box is editable only in mode 2 with internal
		// business units enabled and a customer type other than 1.
		if (!(getMode() == 1 || getMode() == 4))
		{
			cbInternalCustomer.setEnabled(getMode() == 2 && settingInternalBU
					&& cmbCustomerType.getSelectedOption() != 1);
		}
		else
		{
			// With the ERP module the number is not calculated here.
			if (!ErpSettings.getInstance().hasErpIntegrationModule())
				calculateCustomerNumber(c);
			// ID -1 makes the object a new record, so saving inserts it rather than updating the
			// source customer.
			if (c != null)
				c.setID(-1L);
			// When custInterface is set, c is dereferenced without a null check, so a customer
			// object must be passed along with the interface record.
			if (custInterface != null)
			{
				c.setCustInterfaceRecNum(custInterface.getRecNum());
				String custName = custInterface.getCustomerName();
				// The name is cut to 40 characters, while the legal name keeps the full text; for
				// example a 55-character name keeps only its first 40 characters.
				if (custName.length() > 40)
					custName = custInterface.getCustomerName().substring(0, 40);
				c.setName(custName);
				c.setLegalName(custInterface.getCustomerName());
				Address a = new Address();
				a.setZipCode(custInterface.getZipcode());
				a.setStreet(custInterface.getAddress());
				a.setCity(custInterface.getCity());
				Address va = new Address();
				va.setZipCode(custInterface.getZipcode());
				va.setStreet(custInterface.getAddress());
				va.setCity(custInterface.getCity());
				Address ia = new Address();
				ia.setStreet(custInterface.getAddress());
				ia.setZipCode(custInterface.getZipcode());
				ia.setCity(custInterface.getCity());
				// With separate house numbers, the address is split by the pattern into street,
				// number and extension. When the pattern does not match, all three stay empty and
				// the number becomes 0.
				if (separateHouseNr)
				{
					String street = "";
					String houseNr = "";
					String houseExt = "";
					Matcher matcher = regExPatternForAddress.matcher(custInterface.getAddress());
					if (matcher.matches())
					{
						street = matcher.group(1);
						houseNr = matcher.group(2);
						houseExt = matcher.group(3);
					}
					long lHouseNr = 0L;
					try
					{
						lHouseNr = Long.parseLong(houseNr);
					}
					catch (NumberFormatException nfe)
					{
						// A missing or non-numeric house number is stored as 0, so the rebuilt
						// street string then contains " 0 ".
						lHouseNr = 0L;
					}
					ia.setStreet(street);
					ia.setHouseNr(lHouseNr);
					ia.setHouseNrExt(houseExt);
					// The mail and visit addresses get one joined street line, for example "Main
					// 12 b", while the invoice address keeps the parts in separate fields.
					a.setStreet((street + " " + lHouseNr + " " + houseExt).trim());
					va.setStreet((street + " " + lHouseNr + " " + houseExt).trim());
				}
				c.setPhoneNo(custInterface.getPhonenumber());
				c.setMailAddress(a);
				c.setVisitAddress(va);
				c.setInvoiceAddress(ia);
				c.setCustInterfaceID(custInterface.getID());
				c.setABSDelToCustomer(custInterface.getAbsDelToCustNr());
				c.setSearchName(c.getName());
				// Each lookup below is tried on its own, so a failed chain, national account or
				// country lookup is reported and the rest are still filled.
				try
				{
					long chainID = ProxyAppServer.getInstance().getHelperMgr()
							.getIDByCode("CHAIN", "CODE", "CHAIN_ID", custInterface.getChainCode());
					Chain chain = new Chain(chainID);
					chain.setCode(custInterface.getChainCode());
					c.setChain(chain);
					// The combo is refreshed before selecting, so the chain just looked up is in
					// its list.
					cmbChain.refresh();
					cmbChain.setSelectedItem(chain);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				try
				{
					long natAccID = ProxyAppServer.getInstance().getHelperMgr()
							.getIDByCode("NATIONALACCOUNT", "CODE", "NATIONALACCOUNT_ID",
							custInterface.getNationalAccountCode());
					NationalAccount na = new NationalAccount(natAccID);
					na.setCode(custInterface.getNationalAccountCode());
					c.setNationalAccount(na);
					cmbNationalAccount.setSelectedItem(na);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				try
				{
					long countryID = ProxyAppServer.getInstance().getHelperMgr()
							.getIDByCode("COUNTRY", "CODE", "COUNTRY_ID", custInterface.getCountrycode());
					Country country = new Country(countryID);
					country.setCode(custInterface.getCountrycode());
					c.setCountry(country);
					cmbCountry.setSelectedItem(c.getCountry());
				}
				catch (Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				c.setPaymentType(defaultPaymentType);
			}
			cbInternalCustomer.setEnabled(true);
		}
		initialCustomer = c;
		firstTime = false;
		firstTimePwb = false;
		// Without a customer, buttons that need a saved customer are disabled and nothing else is
		// mapped.
		if (c == null)
		{
			btnServicePeriods.setEnabled(false);
			if (settingBillingTab == 2)
			{
				btnSpecialCharges.setEnabled(false);
				btnCommentOnInvoice.setEnabled(false);
				btnCommentOnStatement.setEnabled(false);
				btnAppendixes.setEnabled(false);
			}
			if (settingBillingTab == 1)
			{
				extClusterDetails.setEnabled(false);
				btnSpecialCharges.setEnabled(false);
				btnAppendixes.setEnabled(false);
				btnCommentOnInvoice.setEnabled(false);
				btnCustomerActivities.setEnabled(false);
				if (hasDownPayments)
					btnDownPayments.setEnabled(false);
			}
			btnNonBusinessDays.setEnabled(false);
			btnRouteDescription.setEnabled(false);
			return;
		}
		btnRouteDescription.setEnabled(true);
		// Non-business days need a saved customer, so the button is off in add modes 1 and 4.
		if (getMode() == 1 || getMode() == 4)
		{
			btnNonBusinessDays.setEnabled(false);
		}
		else
		{
			btnNonBusinessDays.setEnabled(true);
		}
		// The code field is set before reading its displayed code, which is remembered as the last
		// selection.
		srfCustomer.setPersistentObject(c);
		lastSelectedCustomer = srfCustomer.getDisplayedCode();
		// With CRM, the customer number is locked in mode 2 and also when adding from an interface
		// record.
		if (hasCRM)
		{
			if (getMode() == 2)
			{
				srfCustomer.setEnabled(false);
			}
			else
			{
				srfCustomer.setEnabled(true);
				if (getMode() == 1)
				{
					if (custInterface != null)
						srfCustomer.setEnabled(false);
				}
			}
		}
		else
		{
			if (getMode() == 2)
				srfCustomer.setEnabled(customerNrEditable);
			else
				srfCustomer.setEnabled(true);
		}
		// With ERP integration, the number is editable in modes 1 and 6 only when the ERP customer
		// integration setting is 1, and never in mode 2.
		if (ErpSettings.getInstance().hasErpIntegrationModule())
		{
			if (getMode() == 1 || getMode() == 6)
				srfCustomer.setEnabled(srfCustomer.isEnabled()
						&& ErpSettings.getInstance().getErpCustomerIntegrationSysSetting() == 1);
			if (getMode() == 2)
				srfCustomer.setEnabled(false);
		}
		// actionCustomerSelected runs before the fields below are filled, so the values set below
		// are the ones that stay.
		actionCustomerSelected();
		// General tab
		txtName.setText(c.getName());
		txtLegacyCode.setText(c.getLegacyCustomerNumber());
		txtLegalName.setText(c.getLegalName());
		txtSearchName.setText(c.getSearchName());
		// When the customer is its own debtor in mode 2, the debtor field is locked once other
		// customers use this customer as their debtor.
		if ((getMode() == 2) && (c.getDebtor() != null) && (c.getDebtor().getID() == c.getID()))
		{
			boolean existsAnotherCustomers = false;
			try
			{
				existsAnotherCustomers = ProxyAppServer.getInstance().getCustomerMgr()
						.existsCustomersForDebtor(c.getID(), true);
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}
			if (existsAnotherCustomers)
				srfAccountReceivable.setEnabled(false);
			else
				srfAccountReceivable.setEnabled(true);
		}
		else if (getMode() == 1 || getMode() == 4 || getMode() == 2)
			srfAccountReceivable.setEnabled(true);
		// A value of 0 when the customer is its own debtor, -2 when it has no debtor, and
		// otherwise the debtor's number, which then stays selectable even when that debtor is
		// inactive.
		if (c.getDebtor() != null && c.getDebtor().getID() == c.getID())
			srfAccountReceivable.setOnlyAllowThisInactiveCustomer(0L);
		else
			srfAccountReceivable
					.setOnlyAllowThisInactiveCustomer(c.getDebtor() == null ? -2L : c.getDebtor()
							.getNumber());
		srfAccountReceivable.setPersistentObject(c.getDebtor());
		// if no debtor was selected, the customer will be debtor as well
		if (getMode() == 1 && !srfAccountReceivable.isFilled())
		{
			if (srfCustomer.getText().equals("0"))
				srfAccountReceivable.setPersistentObject(null);
			else
				srfAccountReceivable.setPersistentObject(srfAccountReceivable
						.getPersistentObjectForCode(srfCustomer.getText()));
		}
		// Customers created from an interface record always take themselves as debtor, even when a
		// debtor was already set.
		if (custInterface != null)
		{
			if (srfCustomer.getText().equals("0"))
				srfAccountReceivable.setPersistentObject(null);
			else
				srfAccountReceivable.setPersistentObject(srfAccountReceivable
						.getPersistentObjectForCode(srfCustomer.getText()));
		}
		actionDebtorSelected(); // this method enables the other fields
		// depending on what is done with the
		// debtor field
		if (hasContractPO)
		{
			cbSubcontractor.setSelected(c.getSubcontractor() == 1);
			cbSubcontractor.setEnabled(getMode() == 1);
			// The business-unit combos are refreshed for the subcontractor state before selecting,
			// so the stored units are in their lists.
			refreshBUCombosBasedOnSubcontractor(cbSubcontractor.isSelected() ? 1 : 0);
			cmbDefaultBU.setSelectedItem(c.getDefaultBU());
			cmbDefaultInvoiceBU.setSelectedItem(c.getDefaultInvoiceBU());
			cmbSubcontractPartner.setSelectedItem(c.getSubcontractPartner());
		}
		else
		{
			cmbDefaultBU.setSelectedItem(c.getDefaultBU());
			cmbDefaultInvoiceBU.setSelectedItem(c.getDefaultInvoiceBU());
		}
		// Any type other than 0 counts as internal; the internal-customer handler runs before the
		// type is selected so the combo keeps the stored type.
		cbInternalCustomer.setSelected(c.getCustomerType() != 0);
		internalCustomerChanged();
		cmbCustomerType.setSelectedOption(c.getCustomerType());
		customerTypeChanged();
		if (settingInternalBU)
		{
			// The internal business unit applies only to customer type 2.
			if (c.getCustomerType() == 2)
				cmbInternalBU.setSelectedItem(c.getInternalBU());
			else
				cmbInternalBU.setSelectedItem(null);
		}
		// In mode 1 the loss-for-pool values come from system settings, and otherwise from the
		// customer.
		if (useLossForPool)
		{
			if (getMode() == 1)
			{
				if (settingBillingTab > 0)
				{
					cbChargeLossForPoolAfterXDays.setSelected(chargeLossForPoolItems == 1);
					cmbLossChargeTrigger.setSelectedIndex(lossForPoolTrigger);
				}
			}
			else
			{
				if (settingBillingTab > 0)
					cbChargeLossForPoolAfterXDays.setSelected(c.getChargeLossForPoolItems() == 1);
			}
			if (settingBillingTab > 0)
			{
				// Only loss method 2 uses the number-of-days field.
				if (lossForPoolMethod == 2)
					sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected());
				cmbLossChargeTrigger.setEnabled(cbChargeLossForPoolAfterXDays.isSelected()
						&& isLossForPoolTriggerDefault && (getMode() != 3));
			}
		}
		if (isAMM)
		{
			cbTargetAccount.setSelected(c.isTargetAccount());
		}
		// A missing stock room selects the empty entry, so a previous customer's stock room is not
		// kept.
		if (c.getOrderingStockRoom() != null)
			cmbOrderingStockRoom.setSelectedItem(c.getOrderingStockRoom());
		else
			// no stock room on the customer: set the selection to "null"
			cmbOrderingStockRoom.setSelectedNullItem();
		// The billing address panel is only filled when a billing tab is in use.
		if ((c.getInvoiceAddress() != null) && (settingBillingTab != 0))
			billingAddress.mapObjectToPanel(c.getInvoiceAddress());
		if (c.getMailAddress() != null)
			mailAddressPanel.mapObjectToPanel(c.getMailAddress());
		else
			mailAddressPanel.mapObjectToPanel(new Address());
		// If a visit address exists then it has to appear on the screen,
		// otherwise the panel is cleared so no stale data is shown
		if (getMode() == 1 && c.getVisitAddress() == null)
			deliveryAddressPanel.mapObjectToPanel(new Address());
		cmbCountry.setSelectedItem(c.getCountry());
		setPhoneFax();
		emailAddressPanel.setEmailAddress(c.getEMail());
		emailAddressPanel.enableBtnOpenEmailClient();
		txtPhone.setText(c.getPhoneNo());
		txtPhone.setNotNull(true);
		txtFax.setText(c.getFaxNo());
		cmbLanguage.setSelectedItem(c.getLanguage());
		cmbCurrency.setSelectedItem(c.getCurrency());
		// Price fields take their decimal places from the selected currency.
		if (cmbCurrency.getSelectedItem() != null)
		{
			Currency currency = (Currency) cmbCurrency.getSelectedItem();
			setFractionDigitsForPrices(currency.getDecimals(), currency.getInvoiceAmountDecimals());
		}
		cmbMarketSegment.setSelectedItem(c.getMarketSegment());
		// With ERP integration, the market segment follows the same edit rules as the customer
		// number, and also needs access level 0.
		if (ErpSettings.getInstance().hasErpIntegrationModule())
		{
			if (getMode() == 1 || getMode() == 6)
				cmbMarketSegment.setEnabled(getAccessLevel() == 0
						&& ErpSettings.getInstance().getErpCustomerIntegrationSysSetting() == 1);
			if (getMode() == 2)
				cmbMarketSegment.setEnabled(false);
		}
		cmbSalesArea.setSelectedItem(c.getSalesArea());
		cmbChain.setSelectedItem(c.getChain());
		// -2 when no service employee is set; otherwise the employee's number stays selectable
		// even when inactive.
		srfServiceEmployee
				.setEmployeeNumberAllowed((c.getServiceEmployee() == null ? -2L : c.getServiceEmployee()
						.getEmployeeNumber()));
		srfServiceEmployee.setPersistentObject(c.getServiceEmployee());
		txtCocNumber.setText(c.getCocNumber());
		txtPnNumber.setText(c.getPnNumber());
		cmbRanking.setSelectedItem(c.getCustomerRanking());
		cmbAcquisitionCode.setSelectedItem(c.getAcquisitionCode());
		srfCommonCustomer
				.setOnlyAllowThisInactiveCustomer((c.getCommonCustomer() == null ? -2L : c
						.getCommonCustomer().getNumber()));
		srfCommonCustomer.setPersistentObject(c.getCommonCustomer());
		cmbNationalAccount.setSelectedItem(c.getNationalAccount());
		// With CRM, chain and national account cannot be edited here.
		if (hasCRM)
		{
			// Chain and NationalAccount is loaded from CRM
			cmbChain.setEnabled(false);
			cmbNationalAccount.setEnabled(false);
		}
		if (hasSiccodes)
			srfSicCode.setPersistentObject(srfSicCode.getPersistentObjectForCode(c.getSicCode()));
		else
			txtSiccode.setText(c.getSicCode());
		if (ErpSettings.getInstance().hasErpIntegrationModule())
		{
			if (getMode() == 1 || getMode() == 6)
			{
				if (hasSiccodes)
					srfSicCode.setEnabled(getAccessLevel() == 0
							&& ErpSettings.getInstance().getErpCustomerIntegrationSysSetting() == 1);
				else
					txtSiccode.setEnabled(getAccessLevel() == 0
							&& ErpSettings.getInstance().getErpCustomerIntegrationSysSetting() == 1);
			}
			if (getMode() == 2)
			{
				if (hasSiccodes)
					srfSicCode.setEnabled(false);
				else
					txtSiccode.setEnabled(false);
			}
		}
		txtRemark.setText(c.getRemark());
		dfDateActive.setDate(c.getDateActive());
		dfDateInactive.setDate(c.getDateInactive());
		cbActive.setSelected(c.isActive());
		dfDateInactive.setNotNull(!c.isActive());
		// For an active customer, the inactive date is set as an end date. For an inactive one,
		// the maximum date is shown as empty.
		if (c.isActive())
			dfDateInactive.setEndDateField();
		else if (dfDateInactive.getSQLDate().compareTo(ABSUtil.getABSMaxDate()) == 0)
			dfDateInactive.setDate(null);
		if (hasZipSalesEmpl)
		{
			srfSalesEmpl1.setEmployeeNumberAllowed((c.getSalesEmployee1() == null ? -2L : c
					.getSalesEmployee1().getEmployeeNumber()));
			srfSalesEmpl1.setPersistentObject(c.getSalesEmployee1());
			srfSalesEmpl2.setEmployeeNumberAllowed((c.getSalesEmployee2() == null ? -2L : c
					.getSalesEmployee2().getEmployeeNumber()));
			srfSalesEmpl2.setPersistentObject(c.getSalesEmployee2());
		}
		// Garment Invoice tab
		// A value of 0, means that the object was initialized, but values were not
		// loaded from database, so the combo value has to be set to default value
		// 1 (return linen)
		if (c.getReturnLinen() == 0)
			c.setReturnLinen(1);
		cmbReturnLinen.setSelectedOption(c.getReturnLinen());
		// see previous explanation here
		if (c.getStandardQtyDefinition() == 0)
			c.setStandardQtyDefinition(1);
		rbStandardQuantities.setSelectedValue(c.getStandardQtyDefinition());
		// With fixed standard quantities, only the stored choice can be used; the other radio
		// button is disabled.
		if (isStandardQtyFixed)
		{
			if (c.getStandardQtyDefinition() == 1)
				rbStandardQuantities.getRBButton(2).setEnabled(false);
			else if (c.getStandardQtyDefinition() == 2)
				rbStandardQuantities.getRBButton(1).setEnabled(false);
		}
		else
			rbStandardQuantities.setEnabled(true);
		cbSoilCount.setSelected(c.isSoilCount());
		cmbStandardsBasedOn.setSelectedOption(c.getStandardsBasedOn());
		// Standard quantity option 2 forces "standards based on" to option 0 and locks it.
		if (rbStandardQuantities.getSelectedValue() == 2)
		{
			cmbStandardsBasedOn.setSelectedOption(0);
			cmbStandardsBasedOn.setEnabled(false);
		}
		cmbCommunicationMethod.setSelectedItem(c.getCommunicationMethod());
		if (hasLinenDeliveryStabilizer)
		{
			cbLinenOrderingMethod.setSelected(c.getLinenOrderingMethod() != 0);
			// In modes 1 and 6, the linen ordering method comes from the setting instead of the
			// customer.
			if (getMode() == 1 || getMode() == 6)
				cbLinenOrderingMethod.setSelected(linenOrderingMethodDefault != 0);
			cbLinenOrderingMethod.setEnabled(!linenOrderingMethodFixed && (getMode() != 3));
		}
		cbImportOccupancyHHT.setSelected(c.isImportOccupancyHHT());
		cbAllowNegativeStockCount.setSelected(c.isAllowNegativeStockCount());
		if (useSortingSystemDVT)
		{
			cbInscanBasedForecast.setSelected(c.isInscanBasedForecast());
			cbInscanBasedForecast.setEnabled(!fixedSettingInscanBasedForecast && (getMode() != 3));
		}
		cbCleanReturnsFreeOfCharge.setSelected(c.isCleanReturnFreeOfCharge());
		
		if (hasORS)
			cmbSecondLanguage.setSelectedItem(c.getSecondLanguage());
		cbAllowRecalcPlannedData.setSelected(c.getAllowRecalcPlannedData() == 1);
		cbAllowRecalcPlannedDataWasChanged = false;
		if (useLinenSmoothener)
		{
			cmbLinenReduceFactor.setSelectedOption(c.getLinenReduceFactor());
			cmbLinenReduceFactor.setEnabled(!fixedSettingDefaultReduceFactor && (getMode() != 3));
			cbLinenReduceFactor.setEnabled(!fixedSettingDefaultReduceFactor && (getMode() != 3));
			// In add modes, the reduce factor is taken from the setting before the box is ticked,
			// so the box reflects that value. Factors 1, 2, 3 and 5 tick it.
			if (getMode() == 1 || getMode() == 4)
				c.setLinenReduceFactor(settingDefaultReduceFactor);
			cbLinenReduceFactor.setSelected(c.getLinenReduceFactor() == 1
					|| c.getLinenReduceFactor() == 2
					|| c.getLinenReduceFactor() == 3 || c
					.getLinenReduceFactor() == 5);
			refreshLinenReduceFactor();
			// A non-zero default setting also becomes the combo's default option.
			if ((getMode() == 1 || getMode() == 4)
					&& settingDefaultReduceFactor != 0)
			{
				cmbLinenReduceFactor.setSelectedOption(settingDefaultReduceFactor);
				cmbLinenReduceFactor.setDefaultOptionValue(settingDefaultReduceFactor);
			}
		}
		// Garment Delivery tab
		boolean hasGarmentDeliveryDays = (c.getGarmentDeliveryDays() != null)
				&& (c.getGarmentDeliveryDays().size() > 0);
		// WEB Portal
		cbInternetOrdering.setSelected(c.isInternetOrdering());
		// The web portal options are mapped only for internet-ordering customers; otherwise its
		// controls are disabled and the options cleared.
		if (c.isInternetOrdering())
		{
			customerInternetOptions = c.getCustomerInternetOptions();
			cbWearerWebPortal.setSelected(c.getCustomerInternetOptions().isWearerWebPortal());
			if (getMode() == 1 || getMode() == 4)
				emailAddressForWebTabPanel.getTxtEmailAddress().setText(c.getEMail());
			else
				emailAddressForWebTabPanel.getTxtEmailAddress().setText(
						customerInternetOptions.getWebWearersEmailAddress());
			try
			{
				// The stored password is decrypted for display, and the encrypted form is kept in
				// oldPassword. A decryption failure is reported and the field keeps its previous
				// text.
				txtPassword.setText(ABSCripto.decryptPassword(customerInternetOptions
						.getWebWearersPassword()));
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}
			oldPassword = customerInternetOptions.getWebWearersPassword();
			cbStockCountWebPortal.setSelected(customerInternetOptions.isStockCountWebPortal());
			cbOrderByDateWebPortal.setSelected(customerInternetOptions.isOrderByDateWebPortal());
			cbMaintainStandardDelivery.setSelected(customerInternetOptions.isMaintainStdDeliv());
			cbMaintainStockLevels.setSelected(customerInternetOptions.isMaintainStockLevels());
			cbOrderGarments.setSelected(customerInternetOptions.isOrderGarments());
			cbOrderLinen.setSelected(customerInternetOptions.isOrderLinen());
			cbOrderSalesItems.setSelected(customerInternetOptions.isOrderSalesItems());
			cbGarmentsWebPortal.setSelected(customerInternetOptions.isGarmentsWebPortal());
			if (hasGarmentDeliveryDays)
			{
				cbGarmentsWebPortal.setEnabled(getMode() != 3);
			}
			else
			{
				cbGarmentsWebPortal.setEnabled(false);
			}
			if (customerInternetOptions.isGarmentsWebPortal())
				cbGarmentsUseFunctions.setSelected(customerInternetOptions.isGarmentsUseFunctions());
			else
				cbGarmentsUseFunctions.setSelected(false);
			if (customerInternetOptions.isGarmentsWebPortal())
				cbAutoApproveWebWorkOrder.setSelected(customerInternetOptions.getAutoApproveWebWorkOrder() == 1);
			cbApproveSupervisorRequired.setSelected(customerInternetOptions.isWorkOrderSupApprovalReq());
			// The residential portal is ticked only when the customer has residential (PWB)
			// delivery days.
			if (c.getPwbDeliveryDays() != null && c.getPwbDeliveryDays().size() > 0)
				cbResidentialWebPortal.setSelected(customerInternetOptions.isResidentialWebPortal());
			else
				cbResidentialWebPortal.setSelected(false);
			if (c.getCustomerResidentialSettings() != null)
			{
				if (cbResidentialWebPortal.isSelected())
				{
					if (cbResidentialWebPortal.isEnabled())
						selectResidentialWebPortal();
					cbShowWebPortalBilling.setSelected(c.getCustomerResidentialSettings()
							.getWebPortalBilling() == 1);
					cbShowWebPortalDelayedPieces.setSelected(c.getCustomerResidentialSettings()
							.getWebPortalDelayedPieces() == 1);
					// The label setting is stored from 0 and the radio buttons count from 1, so
					// stored 1 selects button 2, which uses a label printer.
					rbLabels.setSelectedValue(c.getCustomerResidentialSettings().getWebPortalLabels() + 1);
					if (rbLabels.getSelectedValue() == 2)
						cmbLabelPrinter.refresh();
					if (c.getCustomerResidentialSettings().getLabelPrinter() != null)
						cmbLabelPrinter.setSelectedItem(c.getCustomerResidentialSettings().getLabelPrinter());
					else
						cmbLabelPrinter.setSelectedIndex(-1);
				}
				else
				{
					cbShowWebPortalBilling.setSelected(false);
					cbShowWebPortalDelayedPieces.setSelected(false);
					rbLabels.setSelectedValue(1);
				}
			}
			// Web users are listed only for saved customers, in modes 2 and 3; in add mode the
			// table is cleared.
			if (getMode() == 1)
			{
				tableWebUsers.getTableModel().setDataArray(null);
			}
			else if (getMode() == 3 || getMode() == 2)
			{
				ArrayList webUsers = null;
				try
				{
					webUsers = ProxyAppServer.getInstance().getApplicationAccessMgr()
							.getWebUsersPerCustomer(c.getID());
				}
				catch (Exception e)
				{
					ExceptionHandler.handle(e);
				}
				tableWebUsers.getTableModel().setDataArray(webUsers);
			}
			// Outside read-only mode 3, the checkboxes are enabled from their dependencies. The
			// email and password are mapped again here, which replaces the add-mode email set
			// above.
			if (getMode() != 3)
			{
				cbStockCountWebPortal.setEnabled(true);
				cbOrderByDateWebPortal.setEnabled(true);
				cbMaintainStandardDelivery.setEnabled(true);
				cbMaintainStockLevels.setEnabled(true);
				// Ordering linen, garments or sales items needs stock count or order-by-date on
				// the portal.
				cbOrderLinen.setEnabled(customerInternetOptions.isStockCountWebPortal()
						|| customerInternetOptions.isOrderByDateWebPortal());
				cbOrderGarments.setEnabled(customerInternetOptions.isStockCountWebPortal()
						|| customerInternetOptions.isOrderByDateWebPortal());
				cbOrderSalesItems.setEnabled(customerInternetOptions.isStockCountWebPortal()
						|| customerInternetOptions.isOrderByDateWebPortal());
				cbGarmentsWebPortal.setEnabled(hasGarmentDeliveryDays);
				cbWearerWebPortal.setEnabled(cbInternetOrdering.isSelected()
						&& cbGarmentsWebPortal.isSelected());
				cbWearerWebPortal.setSelected(c.getCustomerInternetOptions().isWearerWebPortal());
				emailAddressForWebTabPanel.getTxtEmailAddress().setEnabled(
						cbWearerWebPortal.isSelected());
				emailAddressForWebTabPanel.getTxtEmailAddress().setText(
						customerInternetOptions.getWebWearersEmailAddress());
				txtPassword.setEnabled(cbWearerWebPortal.isSelected());
				try
				{
					txtPassword.setText(ABSCripto.decryptPassword(customerInternetOptions
							.getWebWearersPassword()));
				}
				catch (Exception e)
				{
					ExceptionHandler.handle(e);
				}
				oldPassword = customerInternetOptions.getWebWearersPassword();
				cbGarmentsUseFunctions.setEnabled(cbGarmentsWebPortal.isSelected());
				cbResidentialWebPortal.setEnabled((c.getPwbDeliveryDays() != null)
						&& (c.getPwbDeliveryDays().size() > 0));
				cbAutoApproveWebWorkOrder.setEnabled(cbInternetOrdering.isSelected()
						&& cbGarmentsWebPortal.isSelected() && defaultSettingWebWorkOrderReservation);
				cbShowWebPortalBilling.setEnabled(cbResidentialWebPortal.isSelected());
				cbShowWebPortalDelayedPieces.setEnabled(cbResidentialWebPortal.isSelected());
				rbLabels.setEnabled(cbResidentialWebPortal.isSelected());
				cmbLabelPrinter.setEnabled(rbLabels.isEnabled()
						&& rbLabels.getSelectedValue() == 2);
				cbItemsReceivedFromLaundry.setEnabled(cbInternetOrdering.isSelected());
				cbItemsToSendToLaundry.setEnabled(cbInternetOrdering.isSelected());
			}
		}
		else
		{
			customerInternetOptions = null;
			tableWebUsers.getTableModel().setDataArray(null);
			setControlsEnabled(false);
			cbGarmentsWebPortal.setEnabled(false);
		}
		cbItemsReceivedFromLaundry.setSelected(c.isReceiveFromLaundryScan());
		cbItemsToSendToLaundry.setSelected(c.isSendToLaundryScan());
		// The visit address is mapped here for all modes. Add mode without an address was cleared
		// earlier.
		if (c.getVisitAddress() != null)
			deliveryAddressPanel.mapObjectToPanel(c.getVisitAddress());
		if (cmbDeliveryNoteLayout.isVisible())
			cmbDeliveryNoteLayout.setSelectedItem(c.getDeliveryNoteLayout());
		cbSuppressPrintingDelNotes.setSelected(c.isSuppressPrintDelNote());
		// In add mode the suppress checkbox takes the system setting, unless
		// modeForSuppressCheckBoxes is 4.
		if (getMode() == 1 && modeForSuppressCheckBoxes != 4)
		{
			cbSuppressPrintingDelNotes.setSelected(sysSettingSuppressPrintingDelNotes);
		}
		if (getMode() != 1)
			cbSuppressColDelNoteLinen.setSelected(c.isSuppressColDelNoteLinen());
		else
		{
			// In add mode the setting decides the box: values 3 and 4 tick it, and 0, 2 and 4 lock
			// it.
			if (settingSuppressColDelNoteLinen == 3
					|| settingSuppressColDelNoteLinen == 4)
				cbSuppressColDelNoteLinen.setSelected(true);
			else
				cbSuppressColDelNoteLinen.setSelected(false);
			if (settingSuppressColDelNoteLinen == 0
					|| settingSuppressColDelNoteLinen == 2
					|| settingSuppressColDelNoteLinen == 4)
			{
				cbSuppressColDelNoteLinen.setEnabled(false);
			}
			else
				cbSuppressColDelNoteLinen.setEnabled(getAccessLevel() == 0
						&& getMode() != 3);
		}
		// Any level above 0 means a consignment note is used; the level combo then shows the
		// actual level.
		cbConsignmentNote.setSelected(c.getConsignmentNoteLevel() > 0);
		cmbConsignmentNoteLevel.setSelectedOption(c.getConsignmentNoteLevel());
		cmbConsignmentNoteLayout.setSelectedItem(c.getConsignmentNoteLayout());
		actionConsignmentNote();
		cbShortages.setSelected(c.isCorrectShortages());
		if (isCorrectShortageFixed)
			cbShortages.setEnabled(false);
		else
			cbShortages.setEnabled(getMode() != 3);
		cbOverDeliveries.setSelected(c.isCorrectOverDeliveries());
		if (isCorrectOverdeliveriesFixed)
			cbOverDeliveries.setEnabled(false);
		else
			cbOverDeliveries.setEnabled(getMode() != 3);
		cbPasserByCustomer.setSelected(c.isPasserByCustomer());
		if (getMode() == 1 || getMode() == 6)
			cbSignatureRequired.setSelected(signatureRequired);
		else
			cbSignatureRequired.setSelected(c.isSignatureRequired());
		cbOnSiteSoilScan.setSelected(c.isRouteAssistantOnSiteSoilScan());
		cbSignatureRequired.setEnabled(!fixedSignatureRequired && (getMode() != 3));
		cbUsesBundles.setSelected(c.isUsesBundles());
		// Outside add modes, bundles can only be changed in mode 2 for a customer with exactly one
		// active department.
		if (getMode() == 1 || getMode() == 4)
			cbUsesBundles.setEnabled(!fixedSettingUsesBundles);
		else
			cbUsesBundles.setEnabled(!fixedSettingUsesBundles && getMode() == 2
					&& c.getNrActiveDepartments() == 1);
		cbBulkDelivery.setSelected(c.isBulkDelivery());
		if (hasBudgetControlReallocate)
			cbAllocationMethod.setSelected(c.getAllocationMethod() != 0);
		if (getMode() == 1 || getMode() == 4)
			cbBulkDelivery.setEnabled(!fixedSettingBulkDelivery);
		else
			cbBulkDelivery.setEnabled(!fixedSettingBulkDelivery && getMode() == 2);
		cbPrintPackingNoteForBulk.setSelected(c.getDelnoteForBulkputupItems() != 0);
		actionDelNoteForBulkPutUpItems();
		sfCopies.setIntValue(c.getDelnoteForBulkputupItems());
		cbDeliveryNotePrices.setSelected(c.isDeliveryNoteWithPrices());
		if (!useTRADE)
			cmbPhasedDeliverySN.setSelectedOption(c.getPhasedDeliverySalesNotes());
		// When modeForSuppressCheckBoxes is 4, residential days and settings are removed from the
		// object before the delivery schemes are built.
		if (usePWB && modeForSuppressCheckBoxes == 4)
		{
			c.setPwbDeliveryDays(null);
			c.setCustomerResidentialSettings(null);
		}
		putDeliverySchemes(c);
		putDeliveryPoints();
		enableDisableGarmentPwbTabs(c, true);
		if (hasRentBasedOnReturnWeeks && !settlementActive)
		{
			if (getMode() == 1 || getMode() == 4)
			{
				cbReturnRent.setSelected(settingReturnRentMaxWeeks > 0);
				cbMinRent.setSelected(settingMinRentMaxWeeks > 0);
				cbReturnRent.setEnabled(defaultSettingReturnRentMaxWeeks);
				cbMinRent.setEnabled(defaultSettingMinRentMaxWeeks);
			}
			else
			{
				cbReturnRent.setSelected(c.getAllowChargeReturnRent() == 1);
				sfReturnRentWeeks.setIntValue(c.getReturnRentWeeks());
				cbMinRent.setSelected(c.getAllowChargeMinRent() == 1);
				sfMinRentWeeks.setIntValue(c.getMinRentWeeks());
			}
		}
		// isAddMode excludes the case where modeForSuppressCheckBoxes is 4, so that flow keeps the
		// customer's own values below.
		boolean isAddMode = (getMode() == 1 || getMode() == 6)
				&& modeForSuppressCheckBoxes != 4;
		if (hasResidualValueHistory)
		{
			cbChargeAmortizedUniqueItems
					.setSelected(isAddMode || c.getChargeAmortizedUniqueItems() == 1);
		}
		cbLockerManagement.setSelected(c.isLockerManagement());
		actionLockerManagement(true, false);
		cbUseGarmentDispenser.setSelected(c.isUsesGarmentDispenser());
		checkGarmentDispenser();
		txtCustNameOnLabel.setText(c.getMarkingGarment());
		cbCodeUniquely.setSelected(isAddMode ? settingCodeGarmentsUniquely : c
				.isCodeGarmentsUniquely());
		// The system setting is also the default, so the checkbox can tell when a value differs
		// from it.
		cbCodeUniquely.setDefaultValue(settingCodeGarmentsUniquely);
		if (useExtendedCodeUniqueCog)
		{
			cbCogAllowedOnlyPlpc
					.setSelected(isAddMode ? settingCogAllowOnlyPlpcExt != 2
							: c.isCOGAllowedOnlyPLPC());
		}
		if (getMode() == 1 && modeForSuppressCheckBoxes != 4)
			cbPreWashForGarments.setSelected(settingPREWASHFORGARMENTS > 0);
		else
			cbPreWashForGarments.setSelected(c.getPreWashForGarments() == 1);
		cbPreWashForGarments.setEnabled((getMode() != 3) && defaultPREWASHFORGARMENTS);
		// actionCodeUniquely runs after both uniqueness boxes are set, because it depends on them.
		actionCodeUniquely();
		cbSwingSuitDelivery.setSelected(isAddMode ? settingSwingSuitDelivery : c.isSwingSuitDelivery());
		// The service team list depends on the default business unit, so it is refreshed before
		// selecting.
		refreshServiceTeamCombo(c.getDefaultBU());
		cmbServiceTeam.setSelectedItem(c.getServiceTeam());
		cmbReturnGarments.setSelectedOption(c.getReturnGarments());
		if (getMode() == 1)
			cmbReturnGarments.setSelectedOption(settingReturnGarments);
		// Option 8 is shown only with locker management, and option 9 only with that sort hardware
		// or interface; both are set before the stored option is selected.
		if (hasAssistedSorting)
			cmbOutScanSort.setOptionVisible(8, cbLockerManagement
					.isSelected());
		if (hasAmtSort || (settingSortBatchInterface == 1 && hasSortingSystem))
			cmbOutScanSort.setOptionVisible(9, true);
		cmbOutScanSort.setSelectedOption(c.getOutScanSort());
		actionOutScanSortSelected();
		cbAllowAutomaticSales.setSelected(isAddMode ? settingAllowAutomaticSales : c
				.isAllowAutomaticSales());
		cbChargeWashFirstIssue.setSelected(c.isChargeWashFirstIssue());
		cbChargeResidualValue.setSelected(c.isChargeResidualValue());
		// Repair charges: 0 means not allowed, and 2 means charged; any non-zero value ticks
		// "allow".
		cbChargeRepairs.setSelected(c.getChargeRepairs() == 2);
		cbChargeRepairsCOG.setSelected(c.getChargeRepairCog() == 2);
		if (hasVariableServices)
		{
			cbChargeVariableServices
					.setSelected(c.getVariableServices() == 2);
			cbAllowVariable.setSelected(c.getVariableServices() != 0);
		}
		cbAllow.setSelected(c.getChargeRepairs() != 0);
		cbAllowCOG.setSelected(c.getChargeRepairCog() != 0);
		actionAllowSelected();
		cbChargeLossCharge.setSelected(c.isChargeLossCharge());
		cbDepreciationLossCharge.setSelected(c.isDepreciationLossCharge());
		if (useFakt)
		{
			if (getMode() == 1 || getMode() == 4)
			{
				cmbRepairSpecifOnInvoice.setSelectedOption(ssRepairSpecifOnInvoice);
				cmbRepairSpecifOnInvoice.setEnabled(false);
			}
			else
			{
				// The repair specification can only be edited when repairs and COG repairs are
				// both charged (2), there are no variable services, and the default allows it.
				// Variable services force option 0.
				cmbRepairSpecifOnInvoice.setEnabled((c.getChargeRepairs() == 2)
						&& (c.getChargeRepairCog() == 2)
						&& (c.getVariableServices() == 0) && isDefaultValue2);
				cmbRepairSpecifOnInvoice.setSelectedOption((c.getVariableServices() > 0) ? 0
						: c.getRepairSpecifOnInvoice());
			}
		}
		refreshRentSpecificationComboModel(getMode(), false);
		if (getMode() == 1 || getMode() == 4)
		{
			setRentAndEmblemSpecificationValuesFromSystemSettings();
		}
		else
		{
			// The stored option is made visible before it is selected, even if the model hid it.
			cmbRentSpecification.setOptionVisible(c.getGarmentRentSpecification(), true);
			cmbRentSpecification.setSelectedOption(c.getGarmentRentSpecification());
		}
		// When nothing could be selected, the first entry is used, so refreshByRentSpecification
		// has a value.
		if (cmbRentSpecification.getSelectedItem() == null)
		{
			cmbRentSpecification.setSelectedIndex(0);
		}
		if (cmbRentSpecification.getSelectedItem() != null)
		{
			refreshByRentSpecification(cmbRentSpecification.getSelectedOption());
		}
		else
		{
			refreshByRentSpecification(0);
		}
		if (getMode() == 1 || getMode() == 6)
			c.setScansOnDeliveryNote(settingScansOnDelNote);
		if (c.isScansOnDeliveryNoteProductLevel())
			rbQuantitiesPer.setSelectedValue(0);
		else
			rbQuantitiesPer.setSelectedValue(1);
		cbOutscannedItems.setSelected(c.isAllOutscannedItems());
		cbItemsDeliveredFromStock.setSelected(c.isOutscanFromStockItems());
		cbItemsReturnedToStock.setSelected(c.isReturnedToStockItems());
		if (settingScansOnDelNoteFixed)
		{
			rbQuantitiesPer.setEnabled(false);
			cbOutscannedItems.setEnabled(false);
			cbItemsDeliveredFromStock.setEnabled(false);
			cbItemsReturnedToStock.setEnabled(false);
		}
		cbSuppressPrintingDelNotesBatch.setSelected(c.isSuppressPrintDelNoteBatch());
		if (getMode() == 1 && modeForSuppressCheckBoxes != 4)
		{
			cbSuppressPrintingDelNotesBatch.setSelected(sysSettingSuppressPrintingDelNotesBatch);
		}
		if (getMode() == 1 || getMode() == 4)
			sfNoPrepChargesFor.setIntValue(settingDaysNoPrepCharge);
		else
			sfNoPrepChargesFor.setIntValue(c.getDaysNoPrepCharge());
		cmbFirstDayGrade.setSelectedItem(c.getFirstDaysGrade());
		sfFirstValueChanged(c.getDaysSpecialGrade());
		sfFirst.setIntValue(c.getDaysSpecialGrade());
		cmbFirstIssueGrade.setSelectedItem(c.getFirstIssueGrade());
		if (cmbFirstIssueGrade.getSelectedItem() == null)
			cmbFirstIssueGrade.setSelectedItemByID(qualityGradePriority1.getID());
		cmbQualityGrade.setSelectedItem(c.getQualityGrade());
		if (cmbQualityGrade.getSelectedItem() == null)
			cmbQualityGrade.setDefaultQualityGrade();
		cmbCodeLabelLayout.setSelectedItem(c.getCodeLabelLayout());
		cmbNameLabelLayout.setSelectedItem(c.getNameLabelLayout());
		if (cmbCurrency.getSelectedItem() != null)
		{
			Currency currentCurency = (Currency) cmbCurrency.getSelectedItem();
			setFractionDigitsForPrices(currentCurency.getDecimals(), currentCurency
					.getInvoiceAmountDecimals());
		}
		if (getMode() == 1 || getMode() == 4)
		{
			setRentAndEmblemSpecificationValuesFromSystemSettings();
		}
		else
		{
			cmbEmblemSpecification.setOptionVisible(c.getEmblemSpecification(), true);
			cmbEmblemSpecification.setSelectedOption(c.getEmblemSpecification());
		}
		// Falls back to option 2, and then to the first entry when option 2 is not in the list.
		if (cmbEmblemSpecification.getSelectedItem() == null)
		{
			cmbEmblemSpecification.setSelectedOption(2);
			if (cmbEmblemSpecification.getSelectedItem() == null)
				cmbEmblemSpecification.setSelectedIndex(0);
		}
		// Temporary rent stops and emblem templates need a saved customer.
		if(getMode() == 4 || getMode() == 1){
			btnTemporaryRentStop.setEnabled(false);
			btnEmblemTemplates.setEnabled(false);
		}
		// Season Autoflag override
		cbSeasonAutoflagAllowed.setSelected(c.isSeasonAutoflagAllowed());
		// Stock Location autoflag override
		cbDepositStockAllowed.setSelected(c.isDepositStockAllowed());
		cbOutscanConfirmWearerChange.setSelected(isAddMode ? settingOutscanConfirmWearerChange
				: c.isOutscanconfirmwearerchng());
		cbShowReasonCodeOutscan.setSelected(isAddMode ? settingShowReasonCodeOutscan : c
				.isShowReasonCodeOutscan());
		// Flat Rate Type Charge
		cbFlatRatedTypeCharge.setSelected(c.isFlatRatedTypeCharge());
		
		// Without locker settings, the locker fields are reset to defaults: not charged, option 1
		// and zero banks.
		if (c.getCustomerLockerManagement() != null)
		{
			
			CustomerLockerManagement clm = c.getCustomerLockerManagement();
			cbUseLockerObligated.setSelected(clm.isUseLockerObligated());
			cbChargeRent.setSelected(clm.getChargeRent() != 0);
			actionChargeRent();
			rbChargeRent.setSelectedValue(clm.getChargeRent());
			sfNrBankLockers.setIntValue(clm.getFixedNumberBank());
			cbChargeService.setSelected(clm.getChargeService() != 0);
			actionChargeService();
			rbChargeService.setSelectedValue(clm.getChargeService());
			cbShowLockerOnRouteList.setSelected(clm.isShowLockerOnRouteList());
		}
		else
		{
			cbUseLockerObligated.setSelected(false);
			cbChargeRent.setSelected(false);
			actionChargeRent();
			rbChargeRent.setSelectedValue(1);
			sfNrBankLockers.setIntValue(0);
			cbChargeService.setSelected(false);
			actionChargeService();
			rbChargeService.setSelectedValue(1);
			txtRentPrice.clearField();
			txtServicePrice.clearField();
			cbShowLockerOnRouteList.setSelected(false);
		}
		// In add modes, charges come from defaults. The general prep charge needs garment delivery
		// days, and stays editable when it is ticked but no prep prices exist.
		if (getMode() == 1 || getMode() == 4)
		{
			cbRestockingPrice.setSelected(restockFeeValue);
			if (hasGarmentDeliveryDays)
			{
				cbGeneralPrepCharge.setSelected(generalPrepChargeValue);
				if (cbGeneralPrepCharge.isSelected()
						&& (c.getAllPrepChargePrices() == null || c.getAllPrepChargePrices().size() == 0))
					cbGeneralPrepCharge.setEnabled(true);
				else
					cbGeneralPrepCharge.setEnabled(isGeneralPrepChargeDefault);
			}
			else
			{
				cbGeneralPrepCharge.setSelected(false);
				cbGeneralPrepCharge.setEnabled(false);
			}
			cbStockChargePrice.setSelected(false);
		}
		else
		{
			cbRestockingPrice.setSelected(c.isChargeRestockingFee());
			cbGeneralPrepCharge.setSelected(c.isChargePreCharge());
			cbStockChargePrice.setSelected(c.isChargeStockCharge());
		}
		if (cbChargeServiceCosts != null)
			cbChargeServiceCosts.setSelected(c.isChargeServiceCosts());
		cmbPhasedDeliveryWO.setSelectedOption(c.getPhasedDeliveryWO());
		if (hasGarmentBatchSort)
		{
			cmbGarmentBatchSorting.setSelectedOption(c.getGarmentBatchSorting());
			cbBoxDeliveryDocument.setSelected(c.isBoxDeliveryDocument());
		}
		// In mode 2 a master account (value 2) cannot be changed once other customers are linked
		// to it.
		if ((getMode() == 2) && (c.getUseMasterAccount() == 2))
		{
			boolean existsAnotherCustomers = false;
			try
			{
				ArrayList ar = ProxyAppServer.getInstance().getCustomerMgr()
						.existsCustomersForMasterAccount(c.getID());
				if (ar != null && ar.size() > 0)
					existsAnotherCustomers = true;
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}
			if (existsAnotherCustomers)
				txtMasterAccount.setEnabledModify(false);
			else
				txtMasterAccount.setEnabledModify(true);
		}
		else if (getMode() == 1 || getMode() == 4 || getMode() == 2)
			txtMasterAccount.setEnabledModify(true);
		txtMasterAccount.setAssociationType(c.getAssociationType());
		txtMasterAccount.setValue(c.getUseMasterAccount());
		// Only value 3 carries a referenced master account.
		if (c.getUseMasterAccount() == 3)
			txtMasterAccount.setMasterAccount(c.getMasterAccount());
		else
			txtMasterAccount.setMasterAccount(null);
		txtMasterAccount.setInheritMaPriceList(c.isInheritMAPriceList());
		txtMasterAccount.setRestrictOnMAProducts(c.isRestrictOnMAProducts());
		txtMasterAccount.setAllowOtherContracts(c.isAllowOtherContracts());
		txtMasterAccount.setAllowOtherPriceList(c.isAllowOtherPriceLists());
		txtMasterAccount.setMasterAccountRelation(c.getMasterAccountRelation());
		// Mode 3 shows the customer field in its mode 1, and every other mode uses its mode 2.
		if (getMode() == 3)
		{
			srfCustomer.setMode(1);
		}
		else
		{
			srfCustomer.setMode(2);
		}
		
		// For a new unsaved customer, the business unit, country, language and currency default
		// from the current business unit's plant; calls from ERP keep their own business unit and
		// currency.
		if (getMode() == 1 && c.getID() <= 0L)
		{
			if (!calledFromErp)
			{
				cmbDefaultBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
				cmbDefaultInvoiceBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
			}
			// For type 0 the stock rooms serviced by the default business unit are listed; for
			// internal types they are those managed for this customer, with -1 when no customer is
			// selected.
			if (c.getCustomerType() == 0)
				cmbOrderingStockRoom.refreshServicedByBU(((BusinessUnit) cmbDefaultBU.getSelectedItem()),
						false);
			else
				cmbOrderingStockRoom.refreshForManagedBUInternalCust(((srfCustomer.getSelectedCustomer() != null) ? srfCustomer
						.getSelectedCustomer().getID()
						: -1L), ((BusinessUnit) cmbDefaultBU.getSelectedItem()).getID(), true);
			checkGarmentDispenser();
			// Not applicable for integration.
			if (custInterface == null)
				cmbCountry.setSelectedItem(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry());
			cmbLanguage.setSelectedItem(ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage());
			// The second language list drops the plant's main language.
			if (hasORS)
				cmbSecondLanguage.getModelData().remove(
						ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage());
			if (!calledFromErp)
			{
				Currency currentCurency = ABSSettings.getCurrentBusinessUnit().getPlant().getCountry()
						.getDefaultCurrency();
				cmbCurrency.setSelectedItem(currentCurency);
				setFractionDigitsForPrices(currentCurency.getDecimals(), currentCurency
						.getInvoiceAmountDecimals());
			}
		}
		// A missing second language in modify mode is derived again from the language.
		if (getMode() == 2 && hasORS && (cmbSecondLanguage.getSelectedItem() == null))
			actionChangeLanguage();
		if (getMode() == 1 || getMode() == 4)
		{
			// National accounts are filtered by the chosen country, with -1 when no country is
			// set.
			if (cmbCountry.getSelectedItem() != null)
				cmbNationalAccount.refresh(((Country) cmbCountry.getSelectedItem()).getID());
			else
				cmbNationalAccount.refresh(-1L);
			cmbNationalAccount.setSelectedItem(c.getNationalAccount());
		}
		if (hasWashRoom)
		{
			if (getMode() == 6 || getMode() == 1)
			{
				contractPeriod = settingContractPeriod;
				prolongationPeriod = settingProlongationPeriod;
				cancelAdvancePeriod = settingCancelAdvancePeriod;
			}
			else
			{
				contractPeriod = c.getContractPeriod();
				prolongationPeriod = c.getProlongationPeriod();
				cancelAdvancePeriod = c.getCancelAdvancePeriod();
			}
		}
		else
		{
			contractPeriod = 0;
			prolongationPeriod = 0;
			cancelAdvancePeriod = 0;
		}
		if (c.getNameLabelLayout() == null)
		{
			cbNameTapeLayout.setSelected(false);
			cmbNameLabelLayout.setEnabled(false);
			txtNameLabelLayoutPrice.setEnabled(false);
		}
		else
		{
			cbNameTapeLayout.setSelected(true);
			cmbNameLabelLayout.setEnabled(getAccessLevel() == 0
					&& getMode() != 3);
			txtNameLabelLayoutPrice.setEnabled(getAccessLevel() == 0
					&& getMode() != 3);
		}
		// For US tax definitions in mode 2, the country stays editable only when
		// checkCountryMatching returns a non-zero value.
		if ((isTaxDefinitionUS) && (getMode() == 2))
		{
			boolean enableCmbCountry = false;
			if (checkCountryMatching() != 0)
				enableCmbCountry = true;
			cmbCountry.setEnabled(enableCmbCountry);
		}
		cmbNationalAccount.setSelectedItem(c.getNationalAccount());
		// Billing tab (US)
		if (settingBillingTab == 2)
		{
			// Frequency ID 0 selects radio value 1, and any other frequency selects value 2.
			if (c.getInvoiceFrequency() != null)
				rbFrequency.setSelectedValue((c.getInvoiceFrequency().getID() == 0L) ? 1
						: 2);

			cmbInvoiceFrequency.refresh(c.getDefaultBU(), 1, true);
			cmbInvoiceFrequency.setSelectedItem(c.getInvoiceFrequency());
			actionInvoiceFrequencyUS();
			
			if(c.getInvoiceFrequency()!=null){
				cmbCluster.refresh(c.getInvoiceFrequency().getID());
			}

			cmbCluster.refreshExtraObjectAndSelect(getSingleCluster(c));
			cmbSplitInvoice.setSelectedOption(c.getSplitInvoices());
			cmbInvoiceLayout.setSelectedItem(c.getInvoiceLayout());
			
			// Payment method 0 is treated as 2 and written back to the customer.
			if (c.getPaymentMethod() == 0)
				c.setPaymentMethod(2);
			
			if (srfAccountReceivable.getSelectedCustomer() != null)
			{
				prevDebtor = srfAccountReceivable.getSelectedCustomer();
				prevDebtorIdSelectedInSrf = srfAccountReceivable.getSelectedCustomer().getID(); 
			}
			rbPaymentMethod.setSelectedValue(c.getPaymentMethod());
			
			cmbPaymentType.setSelectedOption(c.getPaymentType());
			if (getMode() == 1 && (!calledFromErp))
			{
				cmbPaymentType.setSelectedOption(defaultPaymentType);
				cmbPaymentType.setEnabled(!fixedSettingDefaultPaymentType);
			}
			// Payment method 1 does not use a payment type, so the combo is disabled and optional.
			if (rbPaymentMethod.getSelectedValue() == 1)
			{
				cmbPaymentType.setEnabled(false);
				cmbPaymentType.setNotNull(false);
			}
			else
			{
				if (getAccessLevel() != 1 && getMode() != 3)
				{
					cmbPaymentType.setEnabled(true);
					// For that setting, a mode 2 customer that is its own debtor cannot change its
					// payment type without the user-group permission. This reads
					// initialCustomer.getDebtor() without a null check.
					if (bnl && getMode() == 2 && !userGroup.isAllowChngCustPaymentTerm())
					{
						if (initialCustomer.getDebtor().getID() == initialCustomer.getID()) 
							cmbPaymentType.setEnabled(false);
					}
					
					cmbPaymentType.setNotNull(true);
				}
				else
				{
					cmbPaymentType.setEnabled(false);
					cmbPaymentType.setNotNull(false);
				}
			}
			sfInvoiceCopies.setIntValue(c.getInvoiceCopies());
			txtMinInvoiceAmount.setValue(c.getMinimumInvoiceAmount());
			cbWeeklyMinInvAmount.setSelected(c.isWeeklyMinInvAmount());
			rbTax.setSelectedValue(c.isTaxable() ? 1 : 2);
			txtTaxExemptCode.setText(c.getTaxExemptCode());
			txtCertificate.setText(c.getCertificate());
			btnOpen.setFieldName(c.getCertificate());
			dfCertifRecDate.setDate(c.getCertifRecDate());
			cmbStates.refresh(c.getCountry(), false, false);
			cmbStates.setSelectedItem(c.getStates());
			if (c.getStates() != null)
			{
				cmbCountyTax.refreshCounty(c.getStates().getID(), false);
				cmbCityTax.refreshCity(c.getStates().getID(), false);
			}
			lblState.setEnabled(true);
			// Taxable customers (1) choose state, county and city; exempt customers (2) enter an
			// exemption code and certificate instead, and their state is cleared.
			if (rbTax.getSelectedValue() == 1 && rbTax.getRBButton(1).isEnabled())
			{
				cmbStates.setEnabled(true);
				cmbStates.setNotNull(true);
				cbCounty.setEnabled(true);
				cbCity.setEnabled(true);
				txtTaxExemptCode.setEnabled(false);
				txtCertificate.setEnabled(false);
				dfCertifRecDate.setEnabled(false);
			}
			else
			{
				cmbStates.setEnabled(false);
				cmbStates.setNotNull(false);
				cbCounty.setEnabled(false);
				cbCity.setEnabled(false);
			}
			if (rbTax.getSelectedValue() == 2 && rbTax.getRBButton(2).isEnabled())
			{
				txtTaxExemptCode.setEnabled(true);
				cmbStates.setSelectedItem(null);
				txtCertificate.setEnabled(true);
				dfCertifRecDate.setEnabled(true);
			}
			cbCounty.setSelected(c.getCountyTaxAuthority() != null);
			cbCity.setSelected(c.getCityTaxAuthority() != null);
			cmbCountyTax.setSelectedItem(c.getCountyTaxAuthority());
			cmbCityTax.setSelectedItem(c.getCityTaxAuthority());
			if (cbCounty.isSelected() && cbCounty.isEnabled())
			{
				cmbCountyTax.setEnabled(true);
				// County and city become required, except for Canadian plants with US tax
				// definition.
				cmbCountyTax.setNotNull(!(isInCanada && isTaxDefinitionUS));
			}
			else
			{
				cmbCountyTax.setEnabled(false);
				cmbCountyTax.setNotNull(false);
			}
			if (cbCity.isSelected() && cbCity.isEnabled())
			{
				cmbCityTax.setEnabled(true);
				cmbCityTax.setNotNull(!(isInCanada && isTaxDefinitionUS));
			}
			else
			{
				cmbCityTax.setEnabled(false);
				cmbCityTax.setNotNull(false);
			}
			cbUseCoverPage.setSelected(c.isUseCoverPage());
			actionUseCoverPageSelect(false);
			if (c instanceof CustomerAndCoverPage && (getMode() == 1 || getMode() == 6))
				coverPageInfo = ((CustomerAndCoverPage) c).getCustomerCoverPageInfo();
			// Without billing info, the US tab is filled from setting defaults and the billing
			// address is copied from the delivery address. The state and city combos override the
			// copied text when set.
			if (initialCustomer.getCustomerBillingInfo() == null)
			{
				mapObjectToBillingTabUS(new CustomerBillingInfo(), initialCustomer);
				if (rbSendStatementIsSelected == false)
				{
					if (settingSendStatement > 0)
						rbSendStatement.setSelectedValue(settingSendStatement);
					else
						rbSendStatement.setSelectedValue(1);
					cmbFrequencyStatement.setDefaultFrequency();
				}
				cmbStatementLayout.setDefaultFormLayout();
				// Aging method 3 sets finance-charge days to 0.
				if (settingAragingMethod == 3)
					sfFinancialChargeDays.setIntValue(0);
				else
					sfFinancialChargeDays.setIntValue(settingFinanceChargeDays);
				if (settingFinanceChargePutOn > 0)
					rbPutOn.setSelectedValue(settingFinanceChargePutOn);
				txtCreditLimit.setValue(settingCreditLimit);
				sfDelinquentAfter.setIntValue(settingDelinquentAfter);
				cmbPaymentTerms.setDefaultPaymentTerms();
				// no billing info yet: the billing address defaults to the delivery address
				billingAddress.txtAddress1.setText(deliveryAddressPanel.txtAddress1.getText());
				billingAddress.txtCity.setText(deliveryAddressPanel.txtCity.getText());
				billingAddress.txtState.setText(deliveryAddressPanel.txtState.getText());
				billingAddress.txtZipCode.setText(deliveryAddressPanel.txtZipCode.getText());
				billingAddress.txtCounty.setText(deliveryAddressPanel.txtCounty.getText());
				if (cmbStates.getSelectedItem() != null)
					billingAddress.txtState.setText(((States) (cmbStates.getSelectedItem())).getName());
				if (cmbCityTax.getSelectedItem() != null)
					billingAddress.txtCity.setText(((CityCounty) (cmbCityTax.getSelectedItem())).getName());
				cbCreditSqueeze.setSelected(false);
				actionSpecificCreditSqueeze();
				txtCreditSqueeze.setValue(0.0);
			}
			enableDisableCustomerBillingInfoUS();
			cbMinInvoicePerCostCenter.setSelected(c.isMinInvoicePerSplitGroup());
		}
		// Billing tab (EU)
		if (settingBillingTab == 1)
		{
			int rentPeriod = c.getRentPeriod();
			// Rent period 0 gives rent period radio 0. Periods 1 and 2 both give radio 1, and only
			// period 1 means "correct additions only".
			switch (rentPeriod)
			{
			case 0:
				rbRentPeriod.setSelectedValue(0);
				cbCorrectAdditionsOnly.setSelected(false);
				break;
			case 1:
				rbRentPeriod.setSelectedValue(1);
				cbCorrectAdditionsOnly.setSelected(true);
				break;
			case 2:
				rbRentPeriod.setSelectedValue(1);
				cbCorrectAdditionsOnly.setSelected(false);
				break;
			default:
				break;
			}
			if (cmbInvoiceFrequency != null && cmbInvoiceFrequency.getAllFrequencies() != null)
			{
				// A copy of the frequency list is edited, so the combo's full list stays as it is.
				ArrayList temp = (ArrayList) cmbInvoiceFrequency.getAllFrequencies().clone();
				InvoiceFrequency freqDirectAllServices = new InvoiceFrequency(5L);
				boolean contains = temp.contains(freqDirectAllServices);
				// Frequency 5 is removed for a new customer without direct invoicing of all
				// services. Otherwise it is added when that feature is on.
				if (getMode() == 1 && !c.isDirectInvAllServices())
				{
					if (contains)
						temp.remove(freqDirectAllServices);
				}
				else if (hasDirectInvoiceAllServices && !contains)
					temp.add(freqDirectAllServices);
				((InvoiceFrequencyComboModel) cmbInvoiceFrequency.getModel()).setDataArray(temp);
				// Rent periods above 0 exclude the monthly price frequency, unless hasBM2Excess is
				// set.
				if (rentPeriod > 0 && !hasBM2Excess)
				{
					cmbInvoiceFrequency.excludeMonthlyPriceFrequency();
				}
			}
			cbCorrectAdditionsOnly.setEnabled(!fixedSettingInvoiceMethod && rentPeriod > 0
					&& getAccessLevel() != 1 && getMode() != 3);
			if (fixedSettingInvoiceMethod)
				rbRentPeriod.setEnabled(false);
			cmbInvoiceFrequency.setSelectedItem(c.getInvoiceFrequency());
			actionInvoiceFrequency();
			if(c.getInvoiceFrequency()!=null){
				cmbCluster.refresh(c.getInvoiceFrequency().getID());
			}
			cmbCluster.refreshExtraObjectAndSelect(getSingleCluster(c));
			txtMinInvoiceAmount.setValue(c.getMinimumInvoiceAmount());
			cbWeeklyMinInvAmount.setSelected(c.isWeeklyMinInvAmount());

			if (cmbCurrency.getSelectedItem() != null)
			{
				txtMinInvoiceAmountCurrency.setText(((Currency) cmbCurrency.getSelectedItem()).getCode());
				txtCreditLimitCurrency.setText(((Currency) cmbCurrency.getSelectedItem()).getCode());
			}
			else
			{
				txtMinInvoiceAmountCurrency.setText("");
				txtCreditLimitCurrency.setText("");
			}
			if (hasMinInvoiceAmntToBeReached)
			{
				txtMinInvoiceAmountToBeReached.setValue(c.getMinInvoiceAmountToBeReached());
				if (cmbCurrency.getSelectedItem() != null)
				{
					Currency currency = (Currency) cmbCurrency.getSelectedItem();
					txtMinInvoiceAmountToBeReachedCurrency.setText(currency.getCode());
					txtMinInvoiceAmountToBeReached.setFractionDigits(currency.getInvoiceAmountDecimals());
					txtMinInvoiceAmount.setFractionDigits(currency.getInvoiceAmountDecimals());
				}
				else
				{
					txtMinInvoiceAmountCurrency.setText("");
				}
			}
			if (hasInvoicePerActivity)
			{
				// Splitting per activity is not possible for frequency IDs 0, 5 and 200.
				cbSplitInvoicesPerActivity.setEnabled((c.getInvoiceFrequency() != null)
						&& (c.getInvoiceFrequency().getID() != 0L)
						&& (c.getInvoiceFrequency().getID() != 5L)
						&& (c.getInvoiceFrequency().getID() != 200L)
						&& (getMode() != 3));
				// Access levels 1 and 6 clear the flag on the object, and the checkbox is left as
				// it was.
				if ((getAccessLevel() == 1)
						|| (getAccessLevel() == 6))
					c.setSplitInvoicesPerActivity(false);
				else
					cbSplitInvoicesPerActivity.setSelected(c.isSplitInvoicesPerActivity());
			}
			// The contract coefficient fields are shown only for frequency 112.
			cbContractCoefficient.setVisible((c.getInvoiceFrequency() != null)
					&& (c.getInvoiceFrequency().getID() == 112L));
			txtContractCoefficientValue.setVisible((c.getInvoiceFrequency() != null)
					&& (c.getInvoiceFrequency().getID() == 112L));
			lblContractCoefficientValue.setVisible((c.getInvoiceFrequency() != null)
					&& (c.getInvoiceFrequency().getID() == 112L));
			cbContractCoefficient.setEnabled(ProxyAppServer.getInstance().getSysUserProfile()
					.getUserGroup().isAllowContractCoefficient()
					&& (getMode() != 3));
			cbContractCoefficient.setSelected(c.isUseContractCoefficient());
			actionSelectContractCoefficient();
			txtContractCoefficientValue.setEnabled((cbContractCoefficient.isSelected()) && (getMode() != 3));
			// A coefficient of 0.0 is shown as 1.0.
			if(c.getContractCoefficient() == 0.0){
				txtContractCoefficientValue.setValue(1.0);
			}
			else{
			txtContractCoefficientValue.setValue(c.getContractCoefficient());
			}
			cmbSplitInvoice.setSelectedOption(c.getSplitInvoices());
			cmbInvoiceLayout.setSelectedItem(c.getInvoiceLayout());
			txtDirectInvoice.setCustomer(c, false);
			sfInvoiceCopies.setIntValue(c.getInvoiceCopies());
			cbChargeVat.setSelected(c.isTaxable());
			if (useTRADE){
				txtSalesOrderDisc.setValue(c.getSalesOrderDisc());
				if (getMode() == 1 || getMode() == 4){
					cbAllowPartialInvoicing.setSelected(settingDefPartialInvDelSalesNote == 1);
				    }
				if(isFixedDefPartialInvDelSalesNote){
					cbAllowPartialInvoicing.setEnabled(false);
				}
				
			}
			actionChargeVat();
			txtVatNumber.setText(c.getVatNumber());
			if (!(useModuleEditFakt || useModuleEDIFAKTOIO))
			{
				cmbEdiFaktMethod.setSelectedOption(c.getEdiMethod());
			}
			else
			{
				if (useModuleEditFakt)
				{
					txtILNNumber.setEnabled((cmbPaymentType.getSelectedOption() == 4)
							&& (getMode() != 3) && (getAccessLevel() == 0));
					cmbEdiFaktMethod.setSelectedOption(c.getEdiMethod());
				}

				else if (useModuleEDIFAKTOIO)
				{
					retrieveEdiMethod(c, c.getDebtor(), false);
				}

				txtILNNumber.setNotNull(cmbPaymentType.getSelectedOption() == 4);
				// The ILN number is split: all but the last digit go, left-padded with zeros to 12
				// digits, into the main field, and the last digit goes into the 13th field. For
				// example 4012345678901 gives "401234567890" and "1".
				if (c.getIlnNumber() > 0L)
				{
					String ilnNumber = String.valueOf(c.getIlnNumber());
					txtILNNumber.setText(ABSUtil.LeftPad(
							ilnNumber.substring(0, ilnNumber.length() - 1), 12, '0'));
					txt13Digit.setText(ilnNumber.substring(ilnNumber.length() - 1, ilnNumber.length()));
				}
				else
				{
					txtILNNumber.setText("");
					txt13Digit.setText("");
				}
			}
			cbUseCoverPage.setSelected(c.isUseCoverPage());
			actionUseCoverPageSelect(false);
			if (c instanceof CustomerAndCoverPage && (getMode() == 1 || getMode() == 6))
				coverPageInfo = ((CustomerAndCoverPage) c).getCustomerCoverPageInfo();
			cbPrintInvoice.setEnabled(true);
			cbPayByCustomer.setEnabled(true);
			if (cbPayByCustomer.isSelected())
			{
				rbPayByCustomerType.setEnabled(true);
				rbPayByCustomerType.setSelectedValue(1);
			}
			else
			{
				rbPayByCustomerType.setSelectedValueNone();
				rbPayByCustomerType.setEnabled(false);
			}
			// Without billing info, a new CustomerBillingInfo is attached to initialCustomer, so
			// saving it also stores the billing info. Interface customers also carry their invoice
			// address into it.
			if (initialCustomer.getCustomerBillingInfo() == null)
			{
				CustomerBillingInfo cbi = new CustomerBillingInfo();
				cbi.setStatementCopies(0);
				cbi.setSendStatement(3);
				cbi.setStatementLayout(cmbInvoiceLayout.getDefaultFormLayout());
				if (custInterface != null)
				{
					cbi.setInvoiceAddress(initialCustomer.getInvoiceAddress());
				}
				mapObjectToBillingTabEU(cbi, initialCustomer);
				initialCustomer.setCustomerBillingInfo(cbi);
				cbCreditSqueeze.setSelected(false);
				actionSpecificCreditSqueeze();
				txtCreditSqueeze.setValue(0.0);
				cmbPaymentTerms.setDefaultPaymentTerms();
				// no billing info yet: the billing address defaults to the delivery address
				if ((billingAddress.txtAddress1.getText() == null)
						|| (billingAddress.txtAddress1.getText().length() <= 0))
					billingAddress.txtAddress1.setText(deliveryAddressPanel.txtAddress1.getText());
				billingAddress.txtCity.setText(deliveryAddressPanel.txtCity.getText());
				billingAddress.txtState.setText(deliveryAddressPanel.txtState.getText());
				billingAddress.txtZipCode.setText(deliveryAddressPanel.txtZipCode.getText());
				billingAddress.txtCounty.setText(deliveryAddressPanel.txtCounty.getText());
				if (separateHouseNr)
				{
					billingAddress.txtHouse.setText(deliveryAddressPanel.txtHouse.getText());
					billingAddress.txtHouseNrExt.setText(deliveryAddressPanel.txtHouseNrExt.getText());
				}
				txtCreditLimit.setValue(settingCreditLimit);
				sfDelinquentAfter.setIntValue(settingDelinquentAfter);
			}
			if (cmbPaymentType.isVisible() && (getMode() == 1) && (!calledFromErp))
			{
				cmbPaymentType.setSelectedOption(defaultPaymentType);
				cmbPaymentType.setEnabled(!fixedSettingDefaultPaymentType);
			}
			// The payment-type handler runs only when the default type is still editable.
			if (cmbPaymentType.isVisible() && cmbPaymentType.isEnabled() && (getMode() == 1)
					&& (!calledFromErp))
				actionPaymentTypeEUSelected();
			enableDisableCustomerBillingInfoEU();
			// outside add mode, or when called from ERP, keep the customer's own payment type
			if ((getMode() != 1) || (calledFromErp))
			{
				cmbPaymentType.setSelectedOption(c.getPaymentType());
			}
			cbMinInvoicePerCostCenter.setSelected(c.isMinInvoicePerSplitGroup());
			
		}
		boolean defaultPrintTaxOnPrrendix = getPrintTaxOnAppendixDefaultValue();
		if (hasCustomerCostSpec)
		{
			if (getMode() == 1 || getMode() == 6)
			{
				cbPrintTaxOnAppendix.setSelected(defaultPrintTaxOnPrrendix);
			}
			else
			{
				cbPrintTaxOnAppendix.setSelected(c.isPrintTaxOnAppendix());
			}
		}
		if (useMisInterface)
		{
			cmbMisTurnoverSegment.setSelectedItem(c.getMISTurnoverSegment());
		}
		if(useMicross){
			txtLoadingProgram.setText(c.getLoadingProgram());
		}
		if (useCRMCustomerNumber)
		{
			txtCRMCustomerNumber.setText(c.getCrmCustomerNumber());
		}
		if (useLoadOptimizer)
		{
			cbAutoLoadPacking.setSelected(c.isAutoLoadPacking());
			cbAutoLoadPackingDocument.setSelected(c.getPrintLoadOptimizerDocument() == 1);
			if (cbAutoLoadPacking.isSelected())
			{
				// The load-packing document can only be edited with auto load packing; add modes
				// take the setting.
				cbAutoLoadPackingDocument.setEnabled((getAccessLevel() != 1)
						&& (getMode() != 3) && !fixedSettingOptimizedLoadPackingDoc);
				if (getMode() == 1 || getMode() == 4)
				{
					cbAutoLoadPackingDocument.setSelected(settingOptimizedLoadPackingDoc == 1);
				}
			}
			else
			{
				cbAutoLoadPackingDocument.setEnabled(false);
			}
		}
		if (hasEdiFaktUS)
		{
			cmbEDIInfo.refresh();
			if (c.getEdiInfo() != null)
			{
				cbEdiInfo.setSelected(true);
				cmbEDIInfo.setSelectedItem(c.getEdiInfo());
				// Each EDI identifier and value pair is shown only when its identifier is
				// non-empty; otherwise it is hidden and cleared.
				if (c.getEdiInfo().getIdentifier1() != null
						&& !c.getEdiInfo().getIdentifier1().equals(""))
				{
					txtIdentifier1.setVisible(true);
					txtIdentifier1.setText(c.getEdiInfo().getIdentifier1());
					txtEdivalue1.setVisible(true);
					txtEdivalue1.setText(c.getEdiValue1());
				}
				else
				{
					txtIdentifier1.setVisible(false);
					txtIdentifier1.clearField();
					txtEdivalue1.setVisible(false);
					txtEdivalue1.clearField();
				}
				if (c.getEdiInfo().getIdentifier2() != null
						&& !c.getEdiInfo().getIdentifier2().equals(""))
				{
					txtIdentifier2.setVisible(true);
					txtIdentifier2.setText(c.getEdiInfo().getIdentifier2());
					txtEdivalue2.setVisible(true);
					txtEdivalue2.setText(c.getEdiValue2());
				}
				else
				{
					txtIdentifier2.setVisible(false);
					txtIdentifier2.clearField();
					txtEdivalue2.setVisible(false);
					txtEdivalue2.clearField();
				}
				if (c.getEdiInfo().getIdentifier3() != null
						&& !c.getEdiInfo().getIdentifier3().equals(""))
				{
					txtIdentifier3.setVisible(true);
					txtIdentifier3.setText(c.getEdiInfo().getIdentifier3());
					txtEdivalue3.setVisible(true);
					txtEdivalue3.setText(c.getEdiValue3());
				}
				else
				{
					txtIdentifier3.setVisible(false);
					txtIdentifier3.clearField();
					txtEdivalue3.setVisible(false);
					txtEdivalue3.clearField();
				}
				if (c.getEdiInfo().getIdentifier4() != null
						&& !c.getEdiInfo().getIdentifier4().equals(""))
				{
					txtIdentifier4.setVisible(true);
					txtIdentifier4.setText(c.getEdiInfo().getIdentifier4());
					txtEdivalue4.setVisible(true);
					txtEdivalue4.setText(c.getEdiValue4());
				}
				else
				{
					txtIdentifier4.setVisible(false);
					txtIdentifier4.clearField();
					txtEdivalue4.setVisible(false);
					txtEdivalue4.clearField();
				}
				if (getParentFrame() != null)
					getParentFrame().repaint();
			}
			else
			{
				cbEdiInfo.setSelected(false);
				cmbEDIInfo.clearField();
				cmbEDIInfo.setNotNull(false);
				setVisibilityEdiInfoFields(false);
			}
			cmbEDIInfo.setEnabled((cbEdiInfo.isSelected()) && (getMode() != 3));
		}
		if(hasContractPO) {
			cbSubcontractor.setSelected(c.getSubcontractor() == 1);
			cmbSubcontractPartner.setSelectedItem(c.getSubcontractPartner());
		}
		
		if (useBatchJob)
		{
			refreshPlantDepCombo();

			// In modify mode, the plant department is locked when the stored department would be
			// highlighted.
			if (isModifyMode())
				cmbPlantDepartment.setEnabled((getAccessLevel() != 1)
						&& (getMode() != 3) && !cmbPlantDepartment.shouldAppearHightlighted(c.getPlantDepartment()));
			cmbPlantDepartment.refreshExtraObjectAndSelect(c.getPlantDepartment());
		}
		if (useFinPos)
		{
			if (c.getCustomerBillingInfo() != null)
			{
				sfDistrict.setEnabled(getAccessLevel() != 1 && (getMode() != 3));
				sfDistrict.setIntValue(c.getCustomerBillingInfo().getDistrict());
				cmbStatementFlagCode.setEnabled(getAccessLevel() != 1 && (getMode() != 3));
				cmbStatementFlagCode.setSelectedOption(c.getCustomerBillingInfo().getStatementFlagCode());
			}
			else
			{
				sfDistrict.setIntValue(0);
				sfDistrict.setEnabled(false);
				cmbStatementFlagCode.setSelectedOption(0);
				cmbStatementFlagCode.setEnabled(false);
			}
			txtLastExportDate.setDate(c.getExportDateFin());
			btnResetLastExportDate.setEnabled((c.getExportDateFin() != null)
					&& (getAccessLevel() != 1) && (getMode() != 3));
		}
		if (useProteus)
		{
			txtPriceConcernCode.setText(c.getPriceConcernCode());
			txtInvoiceCouplingCode.setText(c.getInvoiceCouplingCode());
		}
		if (useExportToCSV)
		{
			// In add mode the separator comes from the system setting,
			// otherwise from the customer's own separator
			if (getMode() == 1)
			{
				int ch = ProxyAppServer.getInstance().getIntegerSettingValue(
						"CSVGRIDEXPORTSEPARATOR");
				cmbCSVFileSeparator.setSelectedOption(ch);
			}
			else
			{
				if(c.getCsvFileSeparator() != null)
				{
					// A stored "," selects option 1, and any other separator selects option 2.
					cmbCSVFileSeparator.setSelectedOption(c.getCsvFileSeparator().equals(",") ? 1
																						: 2);
				}
				else
				{
					cmbCSVFileSeparator.setSelectedNullItem();
				}
			}
		}
		if (hasCGPWorkspots)
		{
			cmbCGPSortingDefinition.setSelectedOption(c.getCgpSortDefinition());
			cbCGPSealCustomer.setSelected(c.getCgpSeal() == 1);
			cbCGPContainerCustomer.setSelected(c.getCgpContainer() == 1);
		}
		// Bonus
		if (hasCUSTOMERBONUS)
		{
			// Bonus paid-to 0 is shown as option 1, but the branches below still use the stored
			// value.
			if (c.getBonusPaidTo() != 0)
				rbBonusPaidTo.setSelectedValue(c.getBonusPaidTo());
			else
				rbBonusPaidTo.setSelectedValue(1);
			txtBonusInterval.setValue(c.getBonusInterval());
			txtBonusRemark.setText(c.getBonusRemark());
			// first enable; only after setting some attributes, disable the fields
			// not to be totally changeable
			srfCustomerBonus.setEnabled(false);
			txtBonus.setEnabled(true);
			// 1 means the customer's own bonus, 2 the debtor's, 3 the master account's, and 4
			// another bonus customer's; values 2 to 4 read the referenced customer without a null
			// check.
			if (c.getBonusPaidTo() == 1)
			{
				cbBonusPayable.setEnabled(getMode() != 3);
				cbBonusPayable.setSelected(c.isBonusPayable());
				txtBonus.setValue(c.getBonus());
				txtBonus.setEnabled(true);
				txtBonusInterval.setEditable(true);
				txtBonusInterval.setEnabled(true);
				srfCustomerBonus.setNotNull(false);
				srfCustomerBonus.setPersistentObject(null);
				srfCustomerBonus.setEnabled(false);
			}
			else if (c.getBonusPaidTo() == 2)
			{
				cbBonusPayable.setEnabled(false);
				cbBonusPayable.setSelected(c.getDebtor().isBonusPayable());
				txtBonus.setValue(c.getDebtor().getBonus());
				txtBonus.setEnabled(false);
				txtBonusInterval.setEditable(false);
				txtBonusInterval.setEnabled(false);
				txtBonusInterval.setValue(c.getDebtor().getBonusInterval());
				srfCustomerBonus.setNotNull(false);
				srfCustomerBonus.setPersistentObject(null);
				srfCustomerBonus.setEnabled(false);
			}
			else if (c.getBonusPaidTo() == 3)
			{
				cbBonusPayable.setEnabled(false);
				cbBonusPayable.setSelected(c.getMasterAccount().isBonusPayable());
				txtBonus.setValue(c.getMasterAccount().getBonus());
				txtBonus.setEnabled(false);
				txtBonusInterval.setEditable(false);
				txtBonusInterval.setEnabled(false);
				txtBonusInterval.setValue(c.getMasterAccount().getBonusInterval());
				srfCustomerBonus.setNotNull(false);
				srfCustomerBonus.setPersistentObject(null);
				srfCustomerBonus.setEnabled(false);
			}
			else if (c.getBonusPaidTo() == 4)
			{
				rbBonusPaidTo.getRBButton(1).setSelected(false);
				rbBonusPaidTo.getRBButton(4).setSelected(true);
				srfCustomerBonus.setPersistentObject(c.getBonusCustomer());
				srfCustomerBonus.setFilterForActive(true);
				srfCustomerBonus.setFilterForDefaultBU(true);
				srfCustomerBonus.setFilterBonusPaidTo(1);
				srfCustomerBonus.setEnabled(true);
				txtBonusInterval.setEditable(false);
				txtBonusInterval.setEnabled(false);
				// The interval, payable flag and bonus come from the bonus customer just selected,
				// so it must resolve to a customer.
				txtBonusInterval.setValue(srfCustomerBonus.getSelectedCustomer().getBonusInterval());
				cbBonusPayable.setEnabled(false);
				cbBonusPayable.setSelected(srfCustomerBonus.getSelectedCustomer().isBonusPayable());
				txtBonus.setValue(srfCustomerBonus.getSelectedCustomer().getBonus());
				txtBonus.setEnabled(false);
			}
			else if (c.getBonusPaidTo() == 0)
			{
				if (getMode() == 3 || getMode() == 2)
				{
					txtBonus.setEditable(true);
					txtBonus.setEnabled(true);
					txtBonusInterval.setEditable(true);
					txtBonusInterval.setEnabled(true);
					cbBonusPayable.setEnabled(true);
				}
			}
		}
		// The residential outscan sort defaults to option 3 in add mode, and stored settings
		// override it below.
		if (usePWB && getMode() == 1)
		{
			cmbOutScanSortForResidential.setSelectedOption(3);
		}
		if (usePWB && c.getCustomerResidentialSettings() != null)
		{
			if (useFakt)
				cmbInvoiceLayoutPWB.setSelectedItem(c.getCustomerResidentialSettings().getClientInvoiceFormLayout());
			rbClients.setSelectedValue(c.getCustomerResidentialSettings().getCustomerClients());
			actionCustomerClients();
			if (hasCappedClientInvoices || hasResidentialFlatRate)
			{
				cbCappedClientInvoicesPWB.setSelected(c.getCustomerResidentialSettings()
						.getCappedClientInvoice() == 1);
				cmbExcessInvoiceLayoutPWB.setSelectedItem(c.getCustomerResidentialSettings()
						.getExcessAmountInvoiceLayout());
			}
			actionAllowClients();
			if (cbAllowUnknownClient.isVisible())
			{
				cbAllowUnknownClient.setSelected(c.getCustomerResidentialSettings()
						.getAllowUnknownClients() == 1);
			}
			if (cbAllowPoolClient.isVisible())
			{
				cbAllowPoolClient.setSelected(c.getCustomerResidentialSettings().getAllowPoolClients() != 0);
				if (cbAllowPoolClient.isSelected())
				{
					cmbAllowPoolClient.setSelectedOption(c.getCustomerResidentialSettings().getAllowPoolClients());
				}
			}
			// Inscan is also ticked when clients are invoiced by basis 1, even with no bulk inscan
			// stored.
			cbInscan.setSelected(c.getCustomerResidentialSettings().getInscanBulkAllowed() > 0
					|| clientInvoicedBasedOn == 1);
			if (c.getCustomerResidentialSettings().getInscanBulkAllowed() > 0)
			{
				rbInscan.setSelectedValue(c.getCustomerResidentialSettings().getInscanBulkAllowed());
			}
			actionInscan();
			cbNotRegisteredOut.setSelected(c.getCustomerResidentialSettings().getOutRegistration() == 1);
			actionNotRegisteredOut();
			cbAcceptItems.setSelected(c.getCustomerResidentialSettings().getAcceptOtherClients() > 0);
			if (c.getCustomerResidentialSettings().getAcceptOtherClients() > 0)
			{
				rbReturn.setSelectedValue(c.getCustomerResidentialSettings().getAcceptOtherClients());
			}
			actionAcceptItems();
			cbAcceptItemsInactive
					.setSelected(c.getCustomerResidentialSettings().getAllowInactiveClients() > 0);
			if (c.getCustomerResidentialSettings().getAllowInactiveClients() > 0)
			{
				rbReturnInactive.setSelectedValue(c.getCustomerResidentialSettings()
						.getAllowInactiveClients());
			}
			// Button 2 for inactive clients needs stored inactive handling and special-client
			// setting 1, 2, 4 or 5.
			rbReturnInactive
					.getRBButton(2)
					.setEnabled(
							(c.getCustomerResidentialSettings().getAllowInactiveClients() > 0)
									&& ((settingSpecialClients == 1)
											|| (settingSpecialClients == 2)
											|| (settingSpecialClients == 4) || (settingSpecialClients == 5)));
			actionAcceptItemsInactive();
			rbAcceptProducts.setSelectedValue(c.getCustomerResidentialSettings().isAcceptAllProducts() ? 1
					: 2);
			cbPrintSticker.setSelected(c.getCustomerResidentialSettings()
					.isPrintStickerAtPackingStation());
			cbPrintWashList.setSelected(c.getCustomerResidentialSettings().isPrintWashList());
			cbPresortCustomer.setSelected(c.getCustomerResidentialSettings().isPresortCustomer());
			cbOutscanBulk.setSelected(c.getCustomerResidentialSettings().isOutscanBulk());
			cmbReturnItems.setSelectedOption(c.getCustomerResidentialSettings().getReturnItems());
			cmbSortPer.setSelectedOption(c.getCustomerResidentialSettings().getSortOrder());
			cmbOutScanSortForResidential.setSelectedOption(c.getCustomerResidentialSettings()
					.getOutScanSort());
			if (useLAUNDRYTECHNIX)
			{
				cbRejectOnDeviceFull.setSelected(c.getCustomerResidentialSettings().isRejectOnDeviceFull());
				txtSortGroup.setText(c.getCustomerResidentialSettings().getSortGroup());
				cmbLtxSortingMethod.setSelectedItem(c.getCustomerResidentialSettings().getLtxSortingMethod());
				
			}
			txtCustomerNameOnLabelPwb.setText(c.getMarkingGarment());
			cmbLabelLayout.setSelectedItem(c.getCustomerResidentialSettings().getLabelLayout());
			txtFirstTimeFreeOfCharge.setIntValue(c.getCustomerResidentialSettings()
					.getFirstTimeFreeOfChargeLabels());
			cbShowQtyReceived.setSelected(c.getCustomerResidentialSettings().isPrintQtyReceived());
			cbShowIDCodes.setSelected(c.getCustomerResidentialSettings().isPrintIDCode());
			cbPrintLatePieces.setSelected(c.getCustomerResidentialSettings().isPrintLatePieces());
			cmbPricePWB.setSelectedOption(c.getCustomerResidentialSettings().getPrintPriceOnDelNote());
			cmbLayoutClient.setSelectedItem(c.getCustomerResidentialSettings().getClientDelNoteFormLayout());
			cmbPrintClientDeliveryNote.setSelectedOption(c.getCustomerResidentialSettings()
					.getPrintClientDeliveryNote());
			// Delivery note options depend on bulk inscan and outscan: 2 needs any bulk inscan, 3
			// needs inscan 2, 5 needs inscan 2 without bulk outscan, and 4 needs no bulk outscan.
			cmbPrintClientDeliveryNote.setOptionVisible(2,
					c.getCustomerResidentialSettings().getInscanBulkAllowed() != 0);
			cmbPrintClientDeliveryNote.setOptionVisible(3,
					c.getCustomerResidentialSettings().getInscanBulkAllowed() == 2);
			cmbPrintClientDeliveryNote.setOptionVisible(5,
					c.getCustomerResidentialSettings().getInscanBulkAllowed() == 2
							&& !c.getCustomerResidentialSettings().isOutscanBulk());
			cmbPrintClientDeliveryNote.setOptionVisible(4, !c.getCustomerResidentialSettings()
					.isOutscanBulk());
			if (usePwbRent)
			{
				cbAllowRentPWB.setSelected(c.getCustomerResidentialSettings().getRentForClients() == 1);
			}
			if (cbOneTimeCharge != null)
			{
				cbOneTimeCharge.setEnabled((isSettingOneTimeChargeAsDefault && (getAccessLevel() != 1)
						&& (getMode() != 3) && (c.getPwbDeliveryDays() != null) && (c
						.getPwbDeliveryDays().size() > 0)));
				// Ticked when the setting is 1 and the customer has no residential delivery days,
				// or when the customer's own one-time charge is 1.
				cbOneTimeCharge
						.setSelected((settingOneTimeCharge == 1)
								&& ((c.getPwbDeliveryDays() == null) || (c.getPwbDeliveryDays().size() == 0))
								|| ((c.getCustomerResidentialSettings() != null) && (c
										.getCustomerResidentialSettings().getOneTimeCharge() == 1)));
				if (cbOneTimeCharge.isSelected())
					srfOneTimeChargeProduct.setPersistentObject(c.getCustomerResidentialSettings()
							.getOneTimeChargeProduct());
				else
					srfOneTimeChargeProduct.setPersistentObject(null);
			}
			cbAllowClientInvoiceEmailing.setSelected(c.getCustomerResidentialSettings()
					.isAllowClientInvoiceEmailing());
			if (useResidentDelNote)
			{
				cmbResDeliveryNoteLayout.setSelectedItem(c.getCustomerResidentialSettings()
						.getDeliveryNoteLayout());
			}
			if (settingInactiveClientDates != 0)
			{
				sfInactiveClientsServiceDays.setVisible(true);
				lblContinueServiceClients.setVisible(true);
				lblDaysAfterDateInactive.setVisible(true);
				sfInactiveClientsServiceDays.setEnabled(!fixedSettingInactiveClientServiceDays);
				sfInactiveClientsServiceDays.setValue(c.getCustomerResidentialSettings()
						.getInactiveClientsServiceDays());
				if (getMode() == 1)
				{
					sfInactiveClientsServiceDays.setValue(settingInactiveClientServiceDays);
				}
				if (getMode() == 3)
				{
					sfInactiveClientsServiceDays.setEnabled(false);
				}
			}
			else
			{
				sfInactiveClientsServiceDays.setVisible(false);
				lblContinueServiceClients.setVisible(false);
				lblDaysAfterDateInactive.setVisible(false);
			}
			if(useFakt && usePWB) {
				if (c.getCustomerResidentialSettings() != null)
					cmbEndUserPriceList.setSelectedItem(c.getCustomerResidentialSettings().getEndUserPriceList());
				else
					cmbEndUserPriceList.setSelectedNullItem();
			}
		}
		if (hasBde)
		{
			txtTdcCode.setValue(c.getTdcCode());
			srfVisitingMonths.setVisitingMonths(c, c.getAllVisitingMonths());
			cbBonusAgreement.setSelected(c.isBonusAgreement());
		}
		if (useLoadOptimizer)
		{
			srfAllowedTransportArticles.setCustomer((Customer) getObject());
		}
		if (hasCleanroomBatches)
		{
			srfAllowedContainerTypes.setCustomer((Customer) getObject());
		}
		// Wearer Garments Budget
		if (useWearerGarmentsBudget)
		{
			cbUseWearerGarmentsBudget.setSelected(c.isWearerGarmentsBudget());
			if (isWearerGarmentsBudgetFixed)
			{
				cbUseWearerGarmentsBudget.setEnabled(false);
			}
			else
			{
				cbUseWearerGarmentsBudget.setEnabled((getAccessLevel() == 0)
						&& (getMode() != 3));
			}
		}
		if (hasCleanroomBatches)
		{
			cbReturnSameContainer.setSelected(c.isReturnSameContainer());
			cbReturnSameContainer.setEnabled((getAccessLevel() == 0)
					&& (getMode() != 3));
			cbOwnBatch.setSelected(c.isOwnBatch());
			cbOwnBatch.setEnabled((getAccessLevel() == 0) && (getMode() != 3));
		}
		if (hasEnvServices)
		{
			if (c.getCustomerEnvInfo() != null)
			{
				txtWastePerYear.setValue(c.getCustomerEnvInfo().getWastePerYear());
				dfPowerStartDate.setDate(c.getCustomerEnvInfo().getStartDatePowerOfAtt());
				dfPowerEndDate.setDate(c.getCustomerEnvInfo().getEndDatePowerOfAtt());
				cmbMunicipality.setSelectedItem(c.getCustomerEnvInfo().getMunicipality());
				cmbWasteSite.setSelectedItem(c.getCustomerEnvInfo().getWasteSite());
			}
			else
			{
				txtWastePerYear.setValue(0L);
				dfPowerStartDate.clearField();
				dfPowerEndDate.clearField();
				cmbMunicipality.clearField();
				cmbWasteSite.clearField();
			}
			checkEnvInfo();
		}
		if (hasScrutiny)
		{
			cbExcludeBags.setSelected(c.getScrutinyExcludeCheckBags() != 0);
			cbExcludeDeliveryVariations
					.setSelected(c.getScrutinyExcludeCheckDV() != 0);
			// The scrutiny exclusions are editable only when the plant's first scrutiny check is
			// 0.
			cbExcludeBags.setEnabled((getMode() != 3)
					&& (ABSSettings.getCurrentBusinessUnit().getPlant().getPlantScrutinyChecks().size() > 0)
					&& (((Integer) ABSSettings.getCurrentBusinessUnit().getPlant().getPlantScrutinyChecks().get(0))
							.intValue() == 0));
			cbExcludeDeliveryVariations
					.setEnabled((getMode() != 3)
							&& (ABSSettings.getCurrentBusinessUnit().getPlant().getPlantScrutinyChecks()
									.size() > 0)
							&& (((Integer) ABSSettings.getCurrentBusinessUnit().getPlant().getPlantScrutinyChecks()
									.get(0)).intValue() == 0));
		}

		// Default values are applied only to unsaved new customers, and they mark both delivery
		// tabs as shown for the first time.
		if ((getMode() == 1 || getMode() == 4) && c.getID() <= 0L)
		{
			putDefaultValues();
			firstTime = true;
			firstTimePwb = true;
		}
		if (getMode() == 2 && initialCustomer.getCustomerResidentialSettings() == null) 
			firstTimePwb = true;
		// These defaults run after everything else, so they override the values mapped above.
		if (getMode() == 1 || getMode() == 4) {
			putDefaultValuesAddOrModify(); // special settings get values dependent on system
			// settings above
			if (dialog8 != null)
				dialog8.removeAllRows();
		}
		cmbCustomerRelated.setSelectedOption(c.getCustomerRelated());
		prevCustomerRelatedOption = cmbCustomerRelated.getSelectedOption();
		actionPrepStockCharges();
		txtCodeLabelLayoutPrice.refreshSpecificCustomer(c.getCodeLabelLayout(),
				(Currency) cmbCurrency.getSelectedItem());
		txtNameLabelLayoutPrice.refreshSpecificCustomer(c.getNameLabelLayout(),
				(Currency) cmbCurrency.getSelectedItem());
		if (usePWB && c.getCustomerResidentialSettings() != null)
		{
			txtLabelPrice.refreshSpecificCustomer(c.getCustomerResidentialSettings().getLabelLayout(),
					(Currency) cmbCurrency.getSelectedItem());
			txtPatchPrice.refreshSpecificCustomer(c.getCustomerResidentialSettings().getLabelLayout(),
					(Currency) cmbCurrency.getSelectedItem());
		}
		txtPrepChargePrice.refresh();
		// The insurance combo is skipped with image care; with easy care and a non-zero setting,
		// new customers take the setting.
		if (!hasImageCare)
			if (hasEasyCare && insuranceDefaultsSystemSetting != 0
					&& getMode() == 1)
			{
				cmbGarmentInsurance.setCustomer(c, true, insuranceDefaultsSystemSetting);
				cmbGarmentInsurance.setValueFromSystemSetting(insuranceDefaultsSystemSetting);
			}
			else
				cmbGarmentInsurance.setCustomer(c, true);
		txtRestockingPrice.refresh();
		txtStockChargePrice.refresh();
		if (txtCustomerServiceCostsPrice != null)
			txtCustomerServiceCostsPrice.refresh();
		// Add modes clear the customer-specific prices that were just refreshed.
		if (getMode() == 4 || getMode() == 1)
		{
			txtRestockingPrice.clearField();
			txtPrepChargePrice.clearField();
			txtStockChargePrice.clearField();
			if (txtCustomerServiceCostsPrice != null)
				txtCustomerServiceCostsPrice.clearField();
		}
		// Open child dialogs belong to the previous customer, so they are closed.
		if (dialog2 != null)
		{
			dialog2.dispose();
			dialog2 = null;
		}
		if (dialog3 != null)
		{
			dialog3.dispose();
			dialog3 = null;
		}
		txtRentPrice.refresh();
		txtServicePrice.refresh();
		if (getMode() == 2)
			txtName.requestFocus();
		if ((getMode() == 1 || getMode() == 4) && cmbInvoiceFrequency != null)
			cmbInvoiceFrequency.setDefaultFrequency();
		if (useExtInvoice){
			// Remembers the pay-by-customer state only when the customer is its own debtor.
			if (srfAccountReceivable.getSelectedCustomer() != null){
				if (c.getID() == srfAccountReceivable.getSelectedCustomer().getID())
					wasPayByCustomer = cbPayByCustomer.isSelected();				
			}		
		} 
		if (isMAL)
		{
			txtSoldToCustomer.setText(c.getSoldToCustomer());
			txtBillToCustomer.setText(c.getBillToCustomer());
		}
		if (hasInvoicePerActivity && settingBillingTab == 1)
			extClusterDetails.setCustomer(c);
		// Without master account management, contract usage is always 0.
		if (getMode() == 1 && useMasterAccountManagement)
			c.setContractUsage(settingContractUsage);
		else if (!useMasterAccountManagement)
			c.setContractUsage(0);
		if (hasExportDelNoteInfo)
			cbExportDelNoteInfo.setSelected(c.isExportDelNoteInfo());
		if (hasPrintTransportLabelsInAdv)
		{
			// New customers and customers without a stored color use black.
			if (c.getLabelColor() != null && getMode() != 1)
				btnTransportLabelColorChooser.setHexadecimalColor(c.getLabelColor());
			else
				btnTransportLabelColorChooser.setColor(Color.BLACK);
			txtTransportLabelColor.setBackground(btnTransportLabelColorChooser.getColor());
			txtTransportLabelColor.setEditable(false);
			btnTransportLabelColorChooser.setEnabled((getMode() != 3)
					&& (getAccessLevel() != 1));
		}
		// -999.0 marks an internal calculation percentage that is not set
		if (hasInternalCalc)
		{
			cbCalcLOG.setSelected(c.getInternalCalcPercentageLog() != -999.0);
			cbCalcCOG.setSelected(c.getInternalCalcPercentageCog() != -999.0);
			if (c.getInternalCalcPercentageLog() != -999.0)
				txtInternalCalcLOG.setValue(c.getInternalCalcPercentageLog());
			else
				txtInternalCalcLOG.clearField();
			if (c.getInternalCalcPercentageCog() != -999.0)
				txtInternalCalcCOG.setValue(c.getInternalCalcPercentageCog());
			else
				txtInternalCalcCOG.clearField();
			txtInternalCalcLOG.setEnabled(cbCalcLOG.isSelected());
			txtInternalCalcCOG.setEnabled(cbCalcCOG.isSelected());
			txtInternalCalcLOG.setNotNull(cbCalcLOG.isSelected());
			txtInternalCalcCOG.setNotNull(cbCalcCOG.isSelected());
		}
		// In add mode the contacts come from the unsaved list; otherwise they are loaded by
		// customer ID.
		if (getMode() == 1)
			cmbConsignmentContactPerson.refresh(getActiveContactPersons());
		else
			cmbConsignmentContactPerson.refresh(c.getID(), true);
		cmbConsignmentContactPerson.setEnabled((c.getConsignmentNoteLevel() == 1)
				&& (getMode() != 3));
		cbConsignmentNoteToEmail.setEnabled((c.getConsignmentNoteLevel() == 1)
				&& c.getConsignmentContactPerson() != null
				&& ((getMode() != 3)));
		cmbConsignmentContactPerson.setSelectedItem(c.getConsignmentContactPerson());
		// A stored contact that is no longer listed is added as an extra entry, so it stays shown.
		if(c.getConsignmentContactPerson() != null && cmbConsignmentContactPerson.getSelectedItem() == null){
			cmbConsignmentContactPerson.refreshExtraObjectAndSelect(c.getConsignmentContactPerson());
		}
		cbConsignmentNoteToEmail.setSelected(c.isConsignmentnoteToEmail());
		cbInOutscanConfirmDept.setSelected(isAddMode ? defConfirmDeptChangeScan == 2
				: c.isInOutscanConfirmDept());
		if (useTRADE)
		{
			if (cmbCurrency.getSelectedItem() != null)
			{
				cmbDeliveryTerm.refreshCurency(((Currency) cmbCurrency.getSelectedItem()).getID());
			}
			cmbDeliveryTerm.refreshExtraObjectAndSelect(c.getDeliveryTerm());
		}
		if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1)
		{
			mainOrderCutOffDate.setDate(c.getMainOrderCutOffDate());
			mainOrderExpectedDeliveryDate.setDate(c.getMainOrderExpectedDeliveryDate());
			if (getMode() == 4 || getMode() == 1 || getMode() == 2)
			{
				// the main order dates are only editable when the garments web portal
				// is selected and garments can be ordered
				if (c.getCustomerInternetOptions() != null
						&& c.getCustomerInternetOptions().isGarmentsWebPortal()
						&& c.getCustomerInternetOptions().isOrderGarments())
				{
					mainOrderCutOffDate.setEnabled(true);
					mainOrderExpectedDeliveryDate.setEnabled(true);
				}
				else
				{
					mainOrderCutOffDate.setEnabled(false);
					mainOrderExpectedDeliveryDate.setEnabled(false);
				}
			}
		}
		// The locker main-customer field is editable only for locker customers with garment days,
		// and it is locked in mode 2 once customers share this main customer.
		if (ssALLOWCUSTLOCKERSHARING == 1)
		{
			txtLockerMainCustomer.setParentCustomerId(-1L);
			if ((getMode() == 2)
					&& (c.getMainCustomerType() == 2))
			{
				txtLockerMainCustomer.setParentCustomerId(c.getID());
			}
			txtLockerMainCustomer.setEnabled(false);
			if ((getMode() == 4) || (getMode() == 1))
				txtLockerMainCustomer
						.setValue(1);
			else
				txtLockerMainCustomer.setValue(c.getMainCustomerType(), c.getSortCustomer());
			if ((getMode() == 4) || (getMode() == 1) || (getMode() == 2))
			{
				if (c.isLockerManagement()
						&& c.getGarmentDeliveryDays() != null
						&& c.getGarmentDeliveryDays().size() > 0)
				{
					txtLockerMainCustomer.setEnabled(getAccessLevel() != 1);
				}
				else
				{
					txtLockerMainCustomer.setEnabled(false);
				}
				if (getMode() == 2
						&& c.getMainCustomerType() == 2)
				{
					try
					{
						boolean exists = ProxyAppServer.getInstance().getCustomerMgr()
								.existsCustomersForLockerMainCustomer(
										srfCustomer.getPersistentObject().getID());
						if (exists)
							txtLockerMainCustomer.setEnabled(false);
					}
					catch (Exception e)
					{
						ExceptionHandler.handle(e);
					}
				}
			}
		}
		if (hasRelatedLoanBilling)
		{
			cbNotChargeOutstandingLoans.setSelected(c.isNotChargeOutstandingLoans());
		}
		// Counts and memo defaults are taken after all mapping, as the baseline for later change
		// checks.
		prevGarmentDeliveryDaysNo = getCountGarmentDeliveryDaysSelected();
		prevPWBDeliveryDaysNo = getCountPWBDeliveryDaysSelected();
		memoDefaultValuesGarment = initializeDefaultValues(memoDefaultValuesGarment);
		memoDefaultValuesPWB = initializeDefaultValues(memoDefaultValuesPWB);
		// With limited access, every control on these tabs is disabled, whatever was enabled
		// above.
		if (acc.isLimitedAccess())
		{
			disableLimitedComponentsGeneral();
			disableLimitedComponentsDelivery();
			disableLimitedComponentsGarments();
			// Orderings
			int cnt = orderingTab.getComponentCount();
			for (int i = 0; i < cnt; i++)
				orderingTab.getComponent(i).setEnabled(false);
			// Billing tabs
			if (billingTab2 != null)
			{
				cnt = billingTab2.getComponentCount();
				for (int i = 0; i < cnt; i++)
					billingTab2.getComponent(i).setEnabled(false);
			}
			if (billingTabUS != null)
			{
				cnt = billingTabUS.getComponentCount();
				for (int i = 0; i < cnt; i++)
					billingTabUS.getComponent(i).setEnabled(false);
			}
			if (billingTab != null)
			{
				cnt = billingTab.getComponentCount();
				for (int i = 0; i < cnt; i++)
					billingTab.getComponent(i).setEnabled(false);
			}
			if (garmentChargesTab != null)
			{
				cnt = garmentChargesTab.getComponentCount();
				for (int i = 0; i < cnt; i++)
					garmentChargesTab.getComponent(i).setEnabled(false);
			}
			if (pwbTab != null)
			{
				cnt = pwbTab.getComponentCount();
				for (int i = 0; i < cnt; i++)
					pwbTab.getComponent(i).setEnabled(false);
			}
			if (webPortalTab != null)
			{
				cnt = webPortalTab.getComponentCount();
				for (int i = 0; i < cnt; i++)
					webPortalTab.getComponent(i).setEnabled(false);
			}
			if (panelSp != null)
			{
				cnt = panelSp.getComponentCount();
				for (int i = 0; i < cnt; i++)
					panelSp.getComponent(i).setEnabled(false);
			}
		}
		// option 4 is only shown when the common customer is related
		cmbCustomerRelated.setOptionVisible(4, false);
		cmbCustomerRelated.setOptionVisible(5, true);
		// A lookup failure is only logged, and option 4 then stays hidden.
		if (c.getCommonCustomer() != null)
		{
			boolean isRelatedCommonCustomer = false;
			try
			{
				isRelatedCommonCustomer = ProxyAppServer.getInstance().getCustomerMgr()
						.isRelatedCommonCustomer(c.getCommonCustomer().getID());
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
			}
			if (isRelatedCommonCustomer)
			{
				cmbCustomerRelated.setOptionVisible(4, true);
			}
		}
		if (getMode() == 1)
		{
			srfOtherCustomer.setPersistentObject(null);
			srfOtherCustomer.setEnabled(false);
			srfOtherCustomer.setNotNull(false);
		}
		else
		{
			srfOtherCustomer.setPersistentObject(c.getOtherCustomer());
		}
		// In modify mode, the other-customer field is locked for related options 3 and below.
		if ((getMode() == 2)
				&& (cmbCustomerRelated.getSelectedOption() <= 3))
		{
			srfOtherCustomer.setEnabled(false);
		}
		if (hasFlexFields)
		{
			jFlexComp.mapObjectToScreen(c);
		}
	}
}
