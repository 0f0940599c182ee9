package obvatia.forms.customer;

import obvatia.bl.billing.BankInstitution;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.billing.BankInstitutionComboBox;
import obvatia.forms.billing.InvoiceFrequencyComboBox;
import obvatia.forms.billing.LossChargeTriggerComboBox;
import obvatia.forms.billing.LossGraceSchemeComboBox;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Customer form
 * 
 */

public class JCustomer extends JCustomerAction implements ICustomerComponentNames { 

	// ------------------------------------------------------------
	// billing (European version)
	// ------------------------------------------------------------

	protected void initializeTabBillingEU() {

		// Builds the billing and payment tabs for the EU variant. Server settings and module
		// licences are read first because many of the fields below are only created when a module
		// is present. The components are then laid out on billingTab and billingTab2. The layout
		// part must stay after the creation part, since it adds fields that exist only when their
		// module flag is set.
		int creditSqueezeType = ProxyAppServer.getInstance().getIntegerSettingValue("CREDITSQUEEZETYPE");

		// The licence lookups below go through the current business unit's plant code. A failed
		// lookup is reported and leaves the flag false, so that feature stays hidden instead of
		// aborting the form.
		boolean hasFaxLicense = false;
		try {
			hasFaxLicense = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FAXMODULE");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		useExtInvoice = false;
		try {
			useExtInvoice = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTINVOICESTRALFORS");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			useExtInvoice = false;
		}
		
		// These two flags are not reset before the lookup, so on failure they keep whatever value
		// the field already had. Only their combination matters later: cbInsuranceCompany is
		// created and placed when either one is true.
		try {
			hasCappedClientInvoices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CAPPEDCLIENTINVOICES");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		try {
			hasResidentialFlatRate = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLIENTCEILINGAMOUNT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		useExportInvoicesItella = false;
		try {
			useExportInvoicesItella = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESITELLA");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			useExportInvoicesItella = false;
		}
		
		// A failure here is only logged, not shown to the user. The button stays hidden and the
		// cluster row falls back to the plain combo box.
		hasInvoicePerActivity = false;
		try {
			hasInvoicePerActivity = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasDirectInvoiceAllServices = false;
		try {
			hasDirectInvoiceAllServices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DIRECTINVOICEALLSERVICES");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasMinInvoiceAmntToBeReached = ProxyAppServer.getInstance().getBooleanSettingValue("MININVOICEAMNTTOBEREACHED");
		
		titleInvoice = new JABSFaddingLabel();
		titleInvoice.setText(res.getString("titleInvoice_Text"));		

		// Decides whether the invoice frequency combo is optimised. A failure leaves isBDE at its
		// prior value.
		try {
			isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		hasCustomerCostSpec = false;
		try {
			hasCustomerCostSpec = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERCOSTSPEC");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		useExtInvoiceSMG = false;
		try {
			useExtInvoiceSMG = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESSMG");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			useExtInvoiceSMG = false;
		}
		
		try {
			useLossForPool = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		// The loss-for-pool settings fall back to 0 or false when they cannot be read. With
		// lossForPoolMethod 0, the no-of-days spinner is never created, because it exists only
		// when the method is 2.
		try {
			lossForPoolMethod = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLMETHOD");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			lossForPoolMethod = 0;
		}
		
		try {
			chargeLossUniquePoolDays = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSUNIQUEPOOLDAYS");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			chargeLossUniquePoolDays = 0;
		}
		
		try {
			chargeLossForPoolItems = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSFORPOOLITEMS");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			chargeLossForPoolItems = 0;
		}
		
		try {
			isChargeLossForPoolItemsDefault  = ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSFORPOOLITEMS");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			isChargeLossForPoolItemsDefault = false;
		}
		
		try {
			isChargeLossUniquePoolDaysDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSUNIQUEPOOLDAYS");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			isChargeLossUniquePoolDaysDefault = false;
		}
		
		try {
			lossForPoolTrigger = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLTRIGGER");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			lossForPoolTrigger = 0;
		}
		
		try {
			isLossForPoolTriggerDefault  = ProxyAppServer.getInstance().isSettingUsedAsDefault("LOSSFORPOOLTRIGGER");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			isLossForPoolTriggerDefault = false;
		}

		// This value is used unguarded as the character limit of the VAT number field.
		int VATNumberLength = ProxyAppServer.getInstance().getIntegerSettingValue("VATNUMBERLENGTH");
		
		lblInvoiceFrequency = new JLabel();
		lblInvoiceFrequency.setText(res.getString("lblFrequency"));

		// Invoice frequency is mandatory. Combo optimisation is switched off only for the BDE
		// database.
		cmbInvoiceFrequency = InvoiceFrequencyComboBox.createEmptyComboBox();
		if (!isBDE) {
			cmbInvoiceFrequency.setOptimiseCombo(true);
		} else {
			cmbInvoiceFrequency.setOptimiseCombo(false);
		}
		cmbInvoiceFrequency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbInvoiceFrequency.setNotNull(true);
		cmbInvoiceFrequency.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInvoiceFrequency();
			}
		});
		lblInvoiceFrequency.setLabelFor(cmbInvoiceFrequency);

		cbContractCoefficient = new JABSCheckBox();
		cbContractCoefficient.addActionListener(ev -> actionSelectContractCoefficient());		

		lblContractCoefficientValue = new JLabel();
		lblContractCoefficientValue.setText(res
				.getString("cbContractCoefficient"));

		txtContractCoefficientValue = new JABSRealTextField();
		txtContractCoefficientValue.setNotNull(true);
		lblContractCoefficientValue.setLabelFor(txtContractCoefficientValue);
		txtContractCoefficientValue.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtContractCoefficientValue
				.setNoOfChars(15);
		txtContractCoefficientValue
				.setFractionDigits(3);

		lblCluster = new JLabel();
		lblCluster.setText(res.getString("lblCluster_Text"));
		
		extClusterDetails = new JCustomerBasic.ClustersPerCustomerExternalField(this);
		extClusterDetails.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);

		cmbCluster = ClusterComboBox.createComboBox(true);
		cmbCluster.setHighlightUnavailableObject(true);
		cmbCluster.setOptimizedCombo(true);
		cmbCluster.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

		try {
			settingClusterObligated = ProxyAppServer.getInstance().getBooleanSettingValue("CLUSTEROBLIGATED");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// Cluster becomes mandatory only when CLUSTEROBLIGATED is set. If the read fails, the
		// field keeps its previous value.
		cmbCluster.setNotNull(settingClusterObligated);

		lblCluster.setLabelFor(cmbCluster);

		lblMinInvoiceAmount = new JLabel();
		lblMinInvoiceAmount.setText(res.getString("lblMinInvoiceAmount_Text"));

		// The two fraction digits are only a fallback. When a currency is already selected, its
		// invoice-amount decimal count replaces them.
		txtMinInvoiceAmount = new JABSRealTextField();
		txtMinInvoiceAmount.setNoOfChars(12);
		txtMinInvoiceAmount.setFractionDigits(2);

		if (cmbCurrency.getSelectedItem() != null) {
			txtMinInvoiceAmount.setFractionDigits(((Currency) cmbCurrency
					.getSelectedItem()).getInvoiceAmountDecimals());
		}

		txtMinInvoiceAmount.setNotNull(true);
		lblMinInvoiceAmount.setLabelFor(txtMinInvoiceAmount);

		txtMinInvoiceAmountCurrency = new JABSRedisplayField();

		cbWeeklyMinInvAmount = new JABSCheckBox();
		cbWeeklyMinInvAmount.setText(res.getString("cbWeeklyMinInvAmount"));

		txtMinInvoiceAmount.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableWeeklyMinInvAmtCheckBox();
			}
		});

		// Temporary focus loss, such as switching windows, is ignored. The weekly checkbox is
		// re-evaluated only when the user really leaves the field.
		txtMinInvoiceAmount.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (e.isTemporary()) {
					return;
				}
				enableWeeklyMinInvAmtCheckBox();
			}
		});

		// Removing text does not re-evaluate the per-split-group option; only inserts and
		// attribute changes do. Clearing the amount therefore leaves that option in its previous
		// enabled state until another edit or a split-invoice change.
		txtMinInvoiceAmount.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				enableDisableMinInvPerSplitGroup();
			}
			public void removeUpdate(DocumentEvent e) {
			}
			public void changedUpdate(DocumentEvent e) {
				enableDisableMinInvPerSplitGroup();
			}
		});
		
		
		lblMinInvoiceAmountToBeReached = new JLabel();
		lblMinInvoiceAmountToBeReached.setText(res.getString("lblMinInvoiceAmountToBeReached_Text"));
		// Unlike the plain minimum amount, this value must be positive. It also takes its decimal
		// count from the selected currency.
		txtMinInvoiceAmountToBeReached = new JABSRealTextField();
		txtMinInvoiceAmountToBeReached.setNoOfChars(12);
		txtMinInvoiceAmountToBeReached.setFractionDigits(2);
		txtMinInvoiceAmountToBeReached.setPositive(true);
		if (cmbCurrency.getSelectedItem() != null) {
			txtMinInvoiceAmountToBeReached.setFractionDigits(((Currency) cmbCurrency
					.getSelectedItem()).getInvoiceAmountDecimals());
		}
		txtMinInvoiceAmountToBeReached.setNotNull(true);
		lblMinInvoiceAmountToBeReached.setLabelFor(txtMinInvoiceAmountToBeReached);
		txtMinInvoiceAmountToBeReachedCurrency = new JABSRedisplayField();
		txtMinInvoiceAmountToBeReachedCurrency.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		

		cbSplitInvoicesPerActivity = new JABSCheckBox();
		cbSplitInvoicesPerActivity.setText(res.getString("cbSplitInvoicesPerActivity_Text1"));
		
		lblRentPeriod = new JLabel();
		lblRentPeriod.setText(res.getString("lblRentPeriod_Text"));
		
		rbRentPeriod = new JCustomerInner.RentPeriodComboModel().createABSRBBtnGroup();
		rbRentPeriod.addPropertyChangeListener(new JCustomerBasic.RentPeriodChangeListener());
		
		cbCorrectAdditionsOnly = new JABSCheckBox();
		cbCorrectAdditionsOnly.setText(res.getString("cbCorrectAdditionsOnly"));

		cbChargeVat = new JABSCheckBox();
		cbChargeVat.setText(res.getString("cbChargeVat_Text"));
		cbChargeVat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionChargeVat();
			}
		});

		lblVatNumber = new JLabel();
		lblVatNumber.setText(res.getString("lblVatNumber_Text"));

		txtVatNumber = new JABSStringTextField();
		// The character limit comes from the VATNUMBERLENGTH setting read above.
		txtVatNumber.setNoOfChars(VATNumberLength);
		lblVatNumber.setLabelFor(txtVatNumber);
		
		// The sales order discount is a percentage, capped at 100.0 with two decimals. It exists
		// only with TRADE.
		if(useTRADE)
		{
			lblSalesOrderDisc = new JABSLabel(res.getString("lblSalesOrderDisc"));
			lblSalesOrderDisc.setName("lblSalesOrderDisc");
			txtSalesOrderDisc = new JABSRealTextField();
			txtSalesOrderDisc.setNoOfChars(6);
			txtSalesOrderDisc.setFractionDigits(2);
			txtSalesOrderDisc.setMaxValue(100.0);
			txtSalesOrderDisc.setName("txtSalesOrderDisc");
			lblSalesOrderDisc.setLabelFor(txtSalesOrderDisc);
		}

		// With the loss-for-pool module, the after-X-days checkbox drives the trigger combo. With
		// method 2 it also drives the days spinner, unless the day count is fixed. The listener
		// reads sfChargeLossForPoolNoDays and cmbLossChargeTrigger when it fires, not when it is
		// added, so creating them afterwards in this block is fine.
		if(useLossForPool)
		{
			
			cbChargeLossForPoolAfterXDays = new JABSCheckBox();
			cbChargeLossForPoolAfterXDays.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {	
					if(lossForPoolMethod == 2)
					{
						sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected() && !isFixedChargeLossUniquePoolDays);
					}
					cmbLossChargeTrigger.setEnabled(cbChargeLossForPoolAfterXDays.isSelected());
				}
			});
			if(lossForPoolMethod == 2)
			{
				sfChargeLossForPoolNoDays = new JABSSpinField();
				// The day count is kept to 1–999 and starts from the CHARGELOSSUNIQUEPOOLDAYS
				// setting.
				sfChargeLossForPoolNoDays.setMinMaxValues(1, 999);
				sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);		
				lblChargeLossForPoolNoDays = new JLabel();
				lblChargeLossForPoolNoDays.setText(res.getString("lblChargeLossForPoolDays"));
				cbChargeLossForPoolAfterXDays.setText(res.getString("cbChargeLossForPoolAfter_Text"));
 
			} else {
				cbChargeLossForPoolAfterXDays.setText(res.getString("cbChargeLossForPoolAfter_Text2"));
			}
			
			lblLossGraceScheme = new JLabel(res.getString("lblLossGraceScheme"));
			cmbLossGraceScheme = LossGraceSchemeComboBox.createComboBox();
			cmbLossGraceScheme.setPreferredSize(new Dimension(200,17));
			cmbLossChargeTrigger = LossChargeTriggerComboBox.createComboBox();
			cmbLossChargeTrigger.setPreferredSize(new Dimension(200,17));
			// Sorting is turned off so the trigger options keep their model order.
			cmbLossChargeTrigger.setSortingAllowed(false);
		}

		if (hasCustomerCostSpec){
			cbPrintTaxOnAppendix = new JABSCheckBox();
			cbPrintTaxOnAppendix.setText(res.getString("lblPrintTaxOnAppendix"));
		}
		
		btnSpecialCharges = new JABSButton();
		btnSpecialCharges.setText(res.getString("btnSpecialCharges_Text"));
		btnSpecialCharges.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSpecialCharge();
			}
		});
		btnSpecialCharges.setPreferredSize(new java.awt.Dimension(150, 23));
		
		btnAppendixes = new JABSButton();
		btnAppendixes.setText(res.getString("btnAppendixes_Text"));
		btnAppendixes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInvoiceAppendix();
			}
		});
		btnAppendixes.setPreferredSize(new java.awt.Dimension(150, 23));
		
		btnCommentOnInvoice = new JABSButton();
		btnCommentOnInvoice.setText(res.getString("btnCommentOnInvoice_Text"));
		btnCommentOnInvoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInvoiceComment(1);
			}
		});
		btnCommentOnInvoice.setPreferredSize(new java.awt.Dimension(150, 23));

		btnCustomerActivities = new JABSButton();
		btnCustomerActivities.setText(res.getString("CustomerActivities_Text"));
		btnCustomerActivities.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCustomerActivities();
			}
		});
		btnCustomerActivities.setPreferredSize(new java.awt.Dimension(150, 23));
		// The activities button is always created, because it is always laid out, but it is
		// visible only with invoice-per-activity.
		btnCustomerActivities.setVisible(hasInvoicePerActivity);

		if (hasDownPayments) {
			btnDownPayments = new JABSButton();
			btnDownPayments.setText(res.getString("btnDownPayments_Text"));
			btnDownPayments.setPreferredSize(new java.awt.Dimension(150, 23));
			btnDownPayments.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionDownPayments();
				}
			});
			if (getMode() == 1
				|| getMode() == 6) {
				// down payments are not available in these form modes
				btnDownPayments.setEnabled(false);
			}
		}

		lblSplitInvoice = new JLabel();
		lblSplitInvoice.setText(res.getString("lblSplitInvoice_Text"));

		cmbSplitInvoice = new JCustomerInner.SplitInvoicesComboModel().createComboBox();
		cmbSplitInvoice.setNotNull(true);
		cmbSplitInvoice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		//item listener
		cmbSplitInvoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				enableDisableMinInvPerSplitGroup();
			}
		});

		lblSplitInvoice.setLabelFor(cmbSplitInvoice);

		cbMinInvoicePerCostCenter = new JABSCheckBox(res.getString("cbMinInvoicePerCostCenter"));

		// Entry 8 of comboFixedInfo is a map from layout type to layout list. "IN" feeds the
		// invoice layout and "CI" the consolidated invoice layout. A missing map gives both combos
		// null model data.
		HashMap map = (HashMap) comboFixedInfo.get(8);

		lblInvoiceLayout = new JLabel();
		lblInvoiceLayout.setText(res.getString("lblInvoiceLayout"));
		cmbInvoiceLayout = FormLayoutComboBox.createComboBox();
		cmbInvoiceLayout.setModelData((map == null) 
										? null
										: (ArrayList) map.get("IN"));
		cmbInvoiceLayout.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbInvoiceLayout.setNotNull(true);
		lblInvoiceLayout.setLabelFor(cmbInvoiceLayout);
		lblInvoiceLayout.setName("InvoiceLayout");

		lblInvoiceCopies = new JLabel();
		lblInvoiceCopies.setText(res.getString("lblInvoiceCopies_Text"));
        sfInvoiceCopies = new JABSSpinField();
		// One to nine invoice copies, mandatory.
		sfInvoiceCopies.setMinMaxValues(1, 9);
		sfInvoiceCopies.setNotNull(true);
		lblInvoiceCopies.setLabelFor(sfInvoiceCopies);

		lblDirectInvoice = new JLabel();
		lblDirectInvoice.setText(res.getString("lblDirectInvoice"));
		txtDirectInvoice = new CustomerDirectInvoiceSettingsField(this);
		txtDirectInvoice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblDirectInvoice.setLabelFor(txtDirectInvoice);

		titleSendTo = new JABSFaddingLabel();
		titleSendTo.setText(res.getString("titleSendTo_Text"));		

		lblSendInvoiceTo = new JLabel();
		lblSendInvoiceTo.setText(res.getString("lblSendInvoiceTo_text"));

		rbSendInvoiceTo = new JCustomerInner.SendInvoiceToRBBtnGroup().createABSRBBtnGroup();
		rbSendInvoiceTo.addPropertyChangeListener(new JCustomerBasic.SendInvoiceToChangeListener());

		useModuleEditFakt = false;
		try {
			useModuleEditFakt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		// EDIFAKT and EDIFAKTOIO exclude each other, and EDIFAKT wins. After this, at most one of
		// the two flags is true, which the label text and the EDI settings button depend on.
		useModuleEDIFAKTOIO = false;
		try {
			useModuleEDIFAKTOIO = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTOIO");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (useModuleEditFakt && useModuleEDIFAKTOIO) {
			useModuleEDIFAKTOIO = false;
		}
		
		if (useModuleEditFakt || useModuleEDIFAKTOIO) {
			lblILNNumber = new JLabel();

			// The ILN/EAN field takes digits only, up to 12 of them. Every edit, including
			// deletions, recomputes the check digit shown in txt13Digit, which together make a
			// 13-digit number.
			txtILNNumber = new JABSStringTextField(12);
			txtILNNumber.setAllowOnlyDigits(true);
			txtILNNumber.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
			//document listener
			txtILNNumber.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					updateCheckDigit();
				}
				public void insertUpdate(DocumentEvent e) {
					updateCheckDigit();
				}
				public void removeUpdate(DocumentEvent e) {
					updateCheckDigit();
				}
			});
			lblILNNumber.setLabelFor(txtILNNumber);

			txt13Digit = new JABSRedisplayField();
			txt13Digit.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
			if (useModuleEditFakt) {
				lblILNNumber.setText(res.getString("lblILNNumber_Text"));								
			} else if (useModuleEDIFAKTOIO) {
				lblILNNumber.setText(res.getString("lblEANNumber_Text"));
				btnEDISettings = new JButton();
				btnEDISettings.setText(res.getString("btnEDISettings"));
				btnEDISettings.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
				btnEDISettings.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						actionEDISettings();
					}
				});
			}			
		}
		
		if (chainPerGeneralPriceListSystemSetting == 1){
			cbInformPriceUpdate = new JABSCheckBox(res.getString("cbInformPriceUpdate_Text"));
		}

		lblExtraname1 = new JLabel();
		lblExtraname1.setText(res.getString("lblExtraname1"));

		txtExtraname1 = new JABSStringTextField();
		txtExtraname1.setNoOfChars(40);

		lblExtraname2 = new JLabel();
		lblExtraname2.setText(res.getString("lblExtraname2"));
		txtExtraname2 = new JABSStringTextField();
		txtExtraname2.setNoOfChars(40);

		lblStatementContactPerson = new JLabel();
		lblStatementContactPerson.setText(res.getString("lblStatementContactPerson_Text1"));

		cmbStatementContactPerson = ContactPersonComboBox.createComboBox(true);
		cmbStatementContactPerson.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbStatementContactPerson.setOptimiseCombo(true);
		cmbStatementContactPerson.setHighlightUnavailableObject(true);
		lblStatementContactPerson.setLabelFor(cmbStatementContactPerson);

		btnLaunchEmailForContactPerson = new JABSButton();
		btnLaunchEmailForContactPerson.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
		btnLaunchEmailForContactPerson.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mail.png"));
		btnLaunchEmailForContactPerson.setToolTipText(res.getString("btnLaunchEmailApp"));
		//action listener
		btnLaunchEmailForContactPerson.addActionListener(ev -> actionOpenMailForContactPerson());
		// The mail button starts disabled. The contact person combo's listener enables or disables
		// it as the selection changes.
		btnLaunchEmailForContactPerson.setEnabled(false);
		
		//item listener
		cmbStatementContactPerson.addItemListener(ev -> enableOrDisableEmailBtn());
		
		billingAddress = new GenericAddressPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry(), true);
		// The zip code seen on focus gain is remembered, so on focus loss fillDefaultPostalInfo
		// can compare the new value with the previous one.
		billingAddress.txtZipCode.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				saveLastZipcode = billingAddress.txtZipCode.getText();
			}
			public void focusLost(FocusEvent e) {
				fillDefaultPostalInfo(billingAddress, saveLastZipcode);
			}
		});

		cbConsolidatedReportInvoice = new JABSCheckBox();
		cbConsolidatedReportInvoice.setText(res.getString("cbConsolidatedReportInvoice_Text"));

		cbConsolidatedInvoices = new JABSCheckBox();
		cbConsolidatedInvoices.setText(res.getString("cbConsolidatedInvoice_Text"));
		cbConsolidatedInvoices.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The change flag is set before the handler runs, so the handler and any save
				// logic can tell that the user touched the box.
				isCbConsolidatedInvoicesChanged = true;
				actionConsolidatedInvoicesSelect();
			}
		});

		lblLayout = new JLabel();
		lblLayout.setText(res.getString("lblConsolidateInvoiceLayout_Text"));
		lblLayout.setName("ConsolidateInvoiceLayout");

		cmbConsolidatedInvoiceLayout = FormLayoutComboBox.createComboBox();
		cmbConsolidatedInvoiceLayout.setModelData((map == null) 
			                                          ? null
													  : (ArrayList) map.get("CI"));
		cmbConsolidatedInvoiceLayout.setPreferredSize(ABSGridBagPanel.DIMENSION_140);

		lblLayout.setLabelFor(cmbConsolidatedInvoiceLayout);

		cbUseCoverPage = new JABSCheckBox();
		cbUseCoverPage.setText(res.getString("cbUseCoverPage_Text"));
		cbUseCoverPage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionUseCoverPageSelect(true);
			}
		});

		btnCoverPageAddress = new JButton();
		btnCoverPageAddress.setText(res.getString("btnCoverPageAddress"));
		btnCoverPageAddress.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCoverPageAddress();
			}
		});
		btnCoverPageAddress.setPreferredSize(ABSGridBagPanel.DIMENSION_140);
		
		titlePayment = new JABSFaddingLabel();
		titlePayment.setText(res.getString("titlePayment_Text"));		

		lblPaymentTerms = new JLabel();
		lblPaymentTerms.setText(res.getString("lblPaymentTerms_Text"));

		cmbPaymentTerms = PaymentTermsComboBox.createEmptyComboBox();
		// Entry 7 of comboFixedInfo holds the payment terms list.
		cmbPaymentTerms.setModelData((ArrayList) comboFixedInfo.get(7));
		cmbPaymentTerms.setNotNull(true);
		cmbPaymentTerms.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblPaymentTerms.setLabelFor(cmbPaymentTerms);

		lblPaymentMethod = new JABSLabel();
		lblPaymentMethod.setText(res.getString("lblPaymentMethod_Text1"));

		cmbPaymentType = new JCustomerInner.PaymentTypeEUComboModel().createComboBox();
		cmbPaymentType.setNotNull(true);
		cmbPaymentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// item listener 
		cmbPaymentType.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {			
				actionPaymentTypeEUSelected();
				// Payment-by-customer terms are rechecked only with external invoicing, and only
				// when the selected option is not 7.
				if (useExtInvoice && cmbPaymentType.getSelectedOption() != 7)
					checkPaymentTermsForPayByCustomer();
			}
		});

		lblPayByCustomer = new JABSLabel();
		lblPayByCustomer.setText(res.getString("lblPayByCustomer_Text"));
		
		srfPayByCustomer = new JABSPayByCustomerSearchField();
		srfPayByCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfPayByCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				if (useModuleEDIFAKTOIO) {
					// With EDIFAKTOIO, the EDI method is looked up again for the customer in
					// srfAccountReceivable whenever the pay-by customer changes. The payment terms
					// are then rechecked in every case.
					retrieveEdiMethod(initialCustomer,srfAccountReceivable.getSelectedCustomer(),true);
				}
				
				checkPaymentTermsForPayByCustomer();
			}
		});
		srfPayByCustomer.getAccessibleContext().setAccessibleName(res.getString("lblPayByCustomer_Text"));
		srfPayByCustomer.setChangeBackgroundColorOnInactive(true);
		
		cbPayByCustomer = new JABSCheckBox();
		cbPayByCustomer.setText(res.getString("cbPayByCustomer"));
		
		if(hasCappedClientInvoices || hasResidentialFlatRate)
		{
			cbInsuranceCompany = new JABSCheckBox();
			if(!hasEasyCare) {
				cbInsuranceCompany.setText(res.getString("cbInsuranceCompany"));
			} else {
				cbInsuranceCompany.setText(res.getString("cbEasyCareCompany"));
			}
		}
		
		// Under external invoicing, ticking pay-by-customer hides payment option 7 and clears it
		// first if it was selected. It also enables the type radio group with value 1. Unticking
		// restores option 7 and clears and disables the group. The listener uses
		// rbPayByCustomerType, which is assigned only after this block; that works because it runs
		// later, on a click.
		if (useExtInvoice) {
			cbPayByCustomer.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					if (cbPayByCustomer.isSelected())
					{
						if (cmbPaymentType.getSelectedOption() == 7)
						{
							cmbPaymentType.setSelectedItem(null);
							actionPaymentTypeEUSelected();
						}
						cmbPaymentType.setOptionVisible(7, false);
						rbPayByCustomerType.setEnabled(cbPayByCustomer.isEnabled());
						rbPayByCustomerType.setSelectedValue(1);
					}
					else
					{
						cmbPaymentType.setOptionVisible(7, true);
						
						rbPayByCustomerType.setSelectedValueNone();
						rbPayByCustomerType.setEnabled(false);
					}
				}
			});
		}		
		
		rbPayByCustomerType = new JCustomerInner.PayByCustomerTypeRBBtnGroup().createABSRBBtnGroup();

		lblEdiFaktMethod = new JLabel();
		lblEdiFaktMethod.setText(res.getString("lblEdiFaktMethod_Text"));

		cmbEdiFaktMethod = new JCustomerInner.EdiFaktMethodComboModel().createComboBox();
		cmbEdiFaktMethod.setNotNull(true);
		cmbEdiFaktMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblEdiFaktMethod.setLabelFor(cmbEdiFaktMethod);

		lblCreditSqueeze = new JLabel();
		lblCreditSqueeze.setText(res.getString("lblCreditSqueeze_Text"));
		
		// Any other creditSqueezeType value keeps the default credit squeeze label. The checkbox
		// text below is built from whichever label text was set, plus the "specific" suffix.
		if (creditSqueezeType == 1)
		{
			lblCreditSqueeze.setText(res.getString("lblCreditSqueeze_Text"));
		}
		else if (creditSqueezeType == 2)
		{
			lblCreditSqueeze.setText(res.getString("lblPaymentDiscount"));
		}
		txtCreditSqueeze = new JABSRealTextField();
		txtCreditSqueeze.setNoOfChars(5);
		txtCreditSqueeze.setFractionDigits(2);
		
		lblCreditSqueeze.setLabelFor(txtCreditSqueeze);
		cbCreditSqueeze = new JABSCheckBox();
        cbCreditSqueeze.setText(lblCreditSqueeze.getText() + " " + res.getString("lblSpecific"));
		cbCreditSqueeze.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSpecificCreditSqueeze();
			}
		});

		titleBankInfo = new JABSFaddingLabel();
		titleBankInfo.setText(res.getString("titleBankInfo_Text"));
		
		lblBankAccount = new JLabel();
		lblBankAccount.setText(res.getString("lblBankAccount_Text"));
		txtBankAccount = new JABSStringTextField();
		txtBankAccount.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtBankAccount.setNoOfChars(30);
		lblBankAccount.setLabelFor(txtBankAccount);

		lblBankInstitution = new JLabel();
		lblBankInstitution.setText(res.getString("lblBankInstitution"));
		cmbBankInstitution = BankInstitutionComboBox.createComboBox();
		cmbBankInstitution.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblBankInstitution.setLabelFor(cmbBankInstitution);

		cbSpecificBankForDeposit = new JABSCheckBox();
		cbSpecificBankForDeposit.setText(res.getString("cbSpecificBankForDeposit"));
		cbSpecificBankForDeposit.addActionListener(new ActionListener() {
			// A specific deposit bank can be chosen only while the main bank combo is editable,
			// and it is then mandatory. In form mode 1 it is preset to the default bank of the
			// selected default business unit. Unticking disables it, drops the requirement and
			// clears the value.
			public void actionPerformed(ActionEvent e) {			
				if (cbSpecificBankForDeposit.isSelected()) {
					cmbLaundryBankInstitution.setEnabled(cmbBankInstitution.isEnabled());
					cmbLaundryBankInstitution.setNotNull(cmbBankInstitution.isEnabled());
					
					// preselect the default bank institution of the selected business unit
					if (getMode()==1 &&
							((BusinessUnit)cmbDefaultBU.getSelectedItem()) != null) {
					    
						cmbLaundryBankInstitution.setSelectedItem(
								((BusinessUnit)cmbDefaultBU.getSelectedItem()).getDefaultBankInstitution());
					    
					}
				} else {
					cmbLaundryBankInstitution.setEnabled(false);
					cmbLaundryBankInstitution.setNotNull(false);
					cmbLaundryBankInstitution.setSelectedItem(null);
				}
			}
		});
		cmbLaundryBankInstitution = BankInstitutionComboBox.createComboBox();
		cmbLaundryBankInstitution.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbLaundryBankInstitution.getAccessibleContext().setAccessibleName(res.getString("cbSpecificBankForDeposit"));		
		
		lblIbanno = new JLabel();
		lblIbanno.setText(res.getString("lblIbanNr"));
		txtIbanno = new JABSStringTextField();
		// 34 characters, the maximum length of an IBAN.
		txtIbanno.setNoOfChars(34);
		txtIbanno.setPreferredSize(ABSGridBagPanel.LONG_FIELD);				
		lblIbanno.setLabelFor(txtIbanno);
		
		// the 'Pay by Customer' payment type is only offered with external invoicing
		if (!useExtInvoice)
			cmbPaymentType.setOptionVisible(7, false);

		lblSEPAAuthorizationNumber = new JLabel();
		lblSEPAAuthorizationNumber.setText(res.getString("lblSEPAAuthorizationNumber"));

		txtSEPAAuthorizationNumber = new JABSTextField();
		txtSEPAAuthorizationNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtSEPAAuthorizationNumber.setNoOfChars(35);
		lblSEPAAuthorizationNumber.setLabelFor(txtSEPAAuthorizationNumber);

		lblSEPAEndDate = new JLabel();
		lblSEPAEndDate.setText(res.getString("lblSEPAEndDate"));

		dfSEPAEndDate = new JABSDateField();
		lblSEPAEndDate.setLabelFor(dfSEPAEndDate);

		titleCreditInformation = new JABSFaddingLabel();
		titleCreditInformation.setText(res.getString("titleCreditInformation_Text"));		

		lblCreditLimit = new JLabel();
		lblCreditLimit.setText(res.getString("lblCreditLimit_Text"));

		// The credit limit has up to 12 characters and no decimals.
		txtCreditLimit = new JABSRealTextField(12, 0);
		txtCreditLimit.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCreditLimit.setLabelFor(txtCreditLimit);
		txtCreditLimitCurrency = new JABSRedisplayField();
		txtCreditLimitCurrency
		 	.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblDelinquentAfter = new JLabel();
		lblDelinquentAfter.setText(res.getString("lblDelinquentAfter_Text"));
        sfDelinquentAfter = new JABSSpinField();
		// Delinquency runs from 0 to 999 days, moved in 15-day steps by the spinner.
		sfDelinquentAfter.setMinMaxValues(0, 999);
		sfDelinquentAfter.setSpinStep(15);
		lblDelinquentAfter.setLabelFor(sfDelinquentAfter);

		lblCollectionResponsible = new JLabel();
		lblCollectionResponsible.setText(res.getString("lblCollectionResponsible_Text"));

		srfCollectionResponsible = new JABSEmployeeSearchField("Customer");
		srfCollectionResponsible.setFilterForActivePlantAndDialog(true);
		srfCollectionResponsible.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		srfCollectionResponsible.setChangeBackgroundColorOnInactive(true);
		srfCollectionResponsible.getAccessibleContext().setAccessibleName(res.getString("lblCollectionResponsible_Text"));		
		
        cbPrintInvoice = new JABSCheckBox();
		cbPrintInvoice.setText(res.getString("cbPrintInvoice"));
		cbPrintInvoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				checkPrintInvoiceType();	
			}
		});

		cmbPrintInvoiceType = new JCustomerInner.PrintInvoiceTypeComboModel().createComboBox();
		cmbPrintInvoiceType.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbPrintInvoiceType.getAccessibleContext().setAccessibleName(res.getString("cbPrintInvoice"));

		lblSendInvoiceBy = new JLabel();
		lblSendInvoiceBy.setText(res.getString("lblSendInvoiceBy"));

		cmbSendInvoiceBy = new JCustomerInner.SendInvoiceByComboModel().createComboBox();
		cmbSendInvoiceBy.setPreferredSize(ABSGridBagPanel.DIMENSION_140);
		cmbSendInvoiceBy.setNotNull(true);
		if (useModuleEDIFAKTOIO){
			cmbSendInvoiceBy.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	actionSendInvoiceByEDI();  	  
	            }
			});
		}
		lblSendInvoiceBy.setLabelFor(cmbSendInvoiceBy);
		
		// Option 1 of the send-by combo is hidden without the fax licence.
		if (!hasFaxLicense)
			cmbSendInvoiceBy.setOptionVisible(1,false);
		if (useTRADE) {			
			cbAllowPartialInvoicing = new JABSCheckBox();
			cbAllowPartialInvoicing.setText(res.getString("cbAllowPartialInvoicing"));
			if (isFixedDefPartialInvDelSalesNote)
				cbAllowPartialInvoicing.setEnabled(false);
			// The partial invoicing default comes from the setting, where 1 means allowed. It
			// cannot be changed when that setting is fixed.
			cbAllowPartialInvoicing.setSelected(settingDefPartialInvDelSalesNote==1);
		}		
		// --- billing tab ---
		
		int line = 1;

		// The left column advances `line`, and the right column, from row 2, advances `idRow`. A
		// row counter is incremented only by the last component placed on that row. Adding a
		// component to a row must keep that increment on the final call, or the next row will
		// overlap.
		billingTab.addFilledComponent(titleInvoice, line++, 1, 9, 1, 2);

		billingTab.addFilledComponent(lblInvoiceFrequency, line, 1, 2);
		billingTab.addComponent(cmbInvoiceFrequency, line++, 2, 5, 1, 17, 2, 0.5, 1.0);

		billingTab.addFilledComponent(rbRentPeriod.getRBButton(0), line, 2, 2, 1, 2);
		
		billingTab.addFilledComponent(rbRentPeriod.getRBButton(1), line, 4, 1, 1, 2);
				
		billingTab.addFilledComponent(cbCorrectAdditionsOnly, line++, 5, 2, 1, 2);

		billingTab.addFilledComponent(cbContractCoefficient, line, 2, 1, 1, 2);

		billingTab.addFilledComponent(lblContractCoefficientValue, line, 3, 1, 1, 2);
		billingTab.addFilledComponent(txtContractCoefficientValue, line++, 4, 1, 1, 2);

		billingTab.addFilledComponent(lblCluster, line, 1, 2);
		
		// The cluster row shows either the per-customer cluster details or the single cluster
		// combo, never both.
		if(hasInvoicePerActivity) billingTab.addFilledComponent(extClusterDetails, line++, 2, 5, 1, 2);
		else billingTab.addFilledComponent(cmbCluster, line++, 2, 5, 1, 2);
		
		billingTab.addFilledComponent(lblMinInvoiceAmount, line, 1, 2);
		billingTab.addFilledComponent(txtMinInvoiceAmount, line, 2, 1, 1, 2);

		txtMinInvoiceAmountCurrency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		billingTab.addFilledComponent(txtMinInvoiceAmountCurrency, line, 3, 1, 1, 2);
		
		billingTab.addComponent(cbWeeklyMinInvAmount, line, 4);
		
		billingTab.addAnchoredComponent(lblInvoiceCopies, line, 5, 13);
		billingTab.addAnchoredComponent(sfInvoiceCopies, line++, 6, 1, 1, 13);


		// minimum invoice amount to be reached for performing an invoice
		if(hasMinInvoiceAmntToBeReached)
		{
			billingTab.addFilledComponent(lblMinInvoiceAmountToBeReached, line, 1, 2);
			billingTab.addFilledComponent(txtMinInvoiceAmountToBeReached, line, 2, 1, 1, 2);
			txtMinInvoiceAmountToBeReachedCurrency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			billingTab.addFilledComponent(txtMinInvoiceAmountToBeReachedCurrency, line, 3, 1, 1, 2);
		}
		// The min-amount-to-be-reached row and the split-per-activity checkbox share one row. The
		// counter is advanced once: by the checkbox when it is present, otherwise by the explicit
		// increment, and not at all when neither is shown.
		if(hasInvoicePerActivity) billingTab.addComponent(cbSplitInvoicesPerActivity, line++, 4, 3, 1);
		else if (hasMinInvoiceAmntToBeReached) ++line;

		billingTab.addFilledComponent(lblSplitInvoice, line, 1, 2);
		billingTab.addFilledComponent(cmbSplitInvoice, line, 2, 3, 1, 2);
		billingTab.addComponent(cbMinInvoicePerCostCenter, line++, 5, 2, 1);

		billingTab.addFilledComponent(lblInvoiceLayout, line, 1, 2);
		billingTab.addFilledComponent(cmbInvoiceLayout, line++, 2, 5, 1, 2);
		
		billingTab.addFilledComponent(lblDirectInvoice, line, 1, 2);
		billingTab.addFilledComponent(txtDirectInvoice, line++, 2, 5, 1, 2);
		
		if (useTRADE)
		{
			billingTab.addFilledComponent(cbAllowPartialInvoicing, line++, 2, 5, 1, 2);
		}	
		// the right-hand column is filled from its own row counter
		int idRow = 2;
		if(useLossForPool){
			JPanel panelChargeForPool = new JPanel(new FlowLayout(FlowLayout.LEFT));
			((FlowLayout)panelChargeForPool.getLayout()).setVgap(0);
			((FlowLayout)panelChargeForPool.getLayout()).setHgap(0);
			panelChargeForPool.add(cbChargeLossForPoolAfterXDays);
			if(lossForPoolMethod == 2){
				panelChargeForPool.add(sfChargeLossForPoolNoDays);
				panelChargeForPool.add(lblChargeLossForPoolNoDays);
			}							
			billingTab.addAnchoredComponent(panelChargeForPool, idRow++, 7, 3, 1, 17);
			billingTab.addAnchoredComponent(cmbLossChargeTrigger, idRow++, 7, 5, 1, 17);
			// The preferred width is raised from 200 to 300 after the combo is placed, so the
			// wider size is the one the layout uses.
			cmbLossChargeTrigger.setPreferredSize(new Dimension(300,17));
			billingTab.addComponent(lblLossGraceScheme, idRow, 7, 1, 1);
			billingTab.addFilledComponent(cmbLossGraceScheme, idRow++, 8, 3, 1, 2);
		}
		// put Charge VAT on empty space on the right
		billingTab.addComponent(cbChargeVat, idRow++, 7, 1, 1);
		
		if(hasCustomerCostSpec){
			billingTab.addComponent(cbPrintTaxOnAppendix, idRow++, 8, 1, 1);
		}
		// put VAT Number on empty space on the right
		billingTab.addComponent(lblVatNumber, idRow, 7);
		billingTab.addFilledComponent(txtVatNumber, idRow++, 8, 3, 1, 2);
		if(useTRADE)
		{
			JLabel lblPerc = new JLabel("%");
			billingTab.addComponent(lblSalesOrderDisc, idRow, 7);
			billingTab.addComponent(txtSalesOrderDisc, idRow, 8);
			billingTab.addComponent(lblPerc, idRow++, 8, 1, 1, 10, 0, new Insets(0,30,0,0));
		}		
		
		billingTab.addFilledComponent(btnSpecialCharges, idRow++, 7, 3, 1, 2);

		billingTab.addFilledComponent(btnAppendixes, idRow++, 7, 3, 1, 2);

		billingTab.addFilledComponent(btnCommentOnInvoice, idRow++, 7, 3, 1, 2);

		billingTab.addFilledComponent(btnCustomerActivities, idRow++, 7, 3, 1, 2);
		
		if (hasDownPayments) billingTab.addFilledComponent(btnDownPayments, idRow++, 7, 3, 1, 2);

		// The next section starts below whichever column is taller. For example, line 9 and idRow
		// 12 give 12.
		line = (line > idRow) ? line : idRow;

		billingTab.addFilledComponent(titleSendTo, line++, 1, 9, 1, 2);

        billingTab.addFilledComponent(lblSendInvoiceTo, line, 1, 2);

        ABSGridBagPanel pSendInvoiceTo = new ABSGridBagPanel();
        int idx=1;
        pSendInvoiceTo.addComponent(rbSendInvoiceTo.getRBButton(1), 1, idx++, 1, 1);
        pSendInvoiceTo.addComponent(rbSendInvoiceTo.getRBButton(0), 1, idx++, 1, 1);
        // Button 1 is placed before button 0, so the radio buttons appear in reverse model order.
        billingTab.addFilledComponent(pSendInvoiceTo, line, 2, 3, 1, 17);

        billingTab.addComponent(cbConsolidatedReportInvoice, line, 7, 2, 1);
		
		// Without the price update checkbox the row still has to advance, which the else branch
		// does.
		if(chainPerGeneralPriceListSystemSetting == 1){
			billingTab.addAnchoredComponent(cbInformPriceUpdate, line++, 5, 2, 1, 13);
		}
		else line++;

		billingTab.addFilledComponent(lblExtraname1, line, 1, 2);
		billingTab.addFilledComponent(txtExtraname1, line, 2, 5, 1, 2);
		
		billingTab.addComponent(cbConsolidatedInvoices, line++, 7, 2, 1);

        billingTab.addFilledComponent(lblExtraname2, line, 1, 2);
        billingTab.addFilledComponent(txtExtraname2, line, 2, 5, 1, 2);

		billingTab.addAnchoredComponent(lblLayout, line, 7, 1, 1, 13);
		billingTab.addComponent(cmbConsolidatedInvoiceLayout, line++, 8);
	            
        billingTab.addFilledComponent(lblStatementContactPerson, line, 1, 2);
        ABSGridBagPanel panel= new ABSGridBagPanel();
        panel.addFilledComponent(cmbStatementContactPerson,1,1,4,1,2);
        panel.addComponent(btnLaunchEmailForContactPerson,1,5);

        billingTab.addFilledComponent(panel, line, 2, 5, 1, 2);
        
        billingTab.addComponent(cbUseCoverPage, line, 7, 1, 1);
		billingTab.addComponent(btnCoverPageAddress, line++, 8, 2, 1);        
		
		// The address panel spans columns 1–6 from this row, while the print and send-by controls
		// fill the right column. `line` is advanced only by the calls on the right, so the
		// right-hand controls must stay in step with the address panel's rows.
		billingAddress.setComponentsOnPanel(billingTab, line, 1, 6);

		billingTab.addComponent(cbPrintInvoice, line, 7, 1, 1);
		billingTab.addFilledComponent(cmbPrintInvoiceType, line++, 8, 2, 1, 2);
		
		billingTab.addComponent(lblSendInvoiceBy, line, 7, 1, 1);
		billingTab.addComponent(cmbSendInvoiceBy, line, 8, 1, 1);
		
		// btnEDISettings exists only when EDIFAKTOIO is active. In every other case the row is
		// advanced without it.
		if (useModuleEDIFAKTOIO)
			billingTab.addComponent(btnEDISettings, line++, 9, 1, 1);
		else
			++line;
			
		billingAddress.txtAddress1.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		billingAddress.txtAddress2.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);				

        separateHouseNr = false;
		try {
			// SEPARATEHOUSENR is read after the address panel is already laid out, so it cannot
			// change the layout built above.
			separateHouseNr = ProxyAppServer.getInstance().getBooleanSettingValue("SEPARATEHOUSENR");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		if (useModuleEditFakt || useModuleEDIFAKTOIO) {
			billingTab.addComponent(lblILNNumber, line, 7);
			billingTab.addFilledComponent(txtILNNumber, line, 8, 1, 1, 2);
			billingTab.addComponent(txt13Digit, line++, 9, 2, 1);
		}

		// --- payment tab ---
		int iddxx = 1;
		// The payment tab uses its own row counter. Its grid is six columns wide, against nine on
		// the billing tab.
		billingTab2.addFilledComponent(titlePayment, iddxx, 1, 6, 1, 2);			
		
		iddxx++;
		billingTab2.addComponent(lblPaymentTerms, iddxx, 1);

		// External invoicing shortens the payment terms and payment type combos to two columns.
		// This frees columns 4–5 for the pay-by checkbox and the three pay-by type radio buttons,
		// one on each following row.
		if (useExtInvoice)
		{
			billingTab2.addComponent(cmbPaymentTerms, iddxx, 2, 2, 1);	
			billingTab2.addComponent(cbPayByCustomer, iddxx, 4, 2, 1);	
		}
		else
		{
			billingTab2.addComponent(cmbPaymentTerms, iddxx, 2, 5, 1);
		}
		
		iddxx++;
		billingTab2.addComponent(lblPaymentMethod, iddxx, 1);
		
		// With the EdiFakt LGR module, the EDI method sits next to the payment type. Under
		// external invoicing that spot is taken by the radio buttons, so the EDI method moves to
		// its own row below.
		if (useModuleEdiFaktLgr) {
			billingTab2.addComponent(cmbPaymentType, iddxx, 2, 2, 1);
			if (!useExtInvoice) {
				billingTab2.addComponent(lblEdiFaktMethod, iddxx, 4, 1, 1);
				billingTab2.addComponent(cmbEdiFaktMethod, iddxx, 5, 1, 1);
			}
		} else {
			if (!useExtInvoice) 
				billingTab2.addComponent(cmbPaymentType, iddxx, 2, 5, 1);
			else 
				billingTab2.addComponent(cmbPaymentType, iddxx, 2, 2, 1);
		}
		if (useExtInvoice) 
			billingTab2.addComponent(rbPayByCustomerType.getRBButton(1),iddxx,5,1,1);
		
		iddxx++;
		if(useExtInvoice){
			billingTab2.addComponent(lblPayByCustomer, iddxx,1);
			billingTab2.addComponent(srfPayByCustomer, iddxx,2,2,1);
			
			billingTab2.addComponent(rbPayByCustomerType.getRBButton(2),iddxx,5,1,1);			
			iddxx++;
		}
		
		billingTab2.addComponent(cbCreditSqueeze, iddxx, 1);
		billingTab2.addFilledComponent(txtCreditSqueeze, iddxx, 2, 1, 1, 2);
		JLabel lblPerc = new JLabel("%");
		billingTab2.addComponent(lblPerc, iddxx, 3, 1, 1);
		
		if(useExtInvoice){
			billingTab2.addComponent(rbPayByCustomerType.getRBButton(3), iddxx, 5, 1, 1);
		}		
		iddxx++;
			
		if(hasCappedClientInvoices || hasResidentialFlatRate)
		{
			billingTab2.addComponent(cbInsuranceCompany, iddxx++, 4, 2, 1);
		}				
		
		if(useModuleEdiFaktLgr && useExtInvoice){
			billingTab2.addComponent(lblEdiFaktMethod, iddxx, 4, 1, 1);
			billingTab2.addComponent(cmbEdiFaktMethod, iddxx++, 5, 1, 1);
		}
		
		idx=iddxx;		
		// The bank section title appears if either the bank institution or the bank account fields
		// will follow. The account field is hidden only when bankAccountObligated equals 1.
		if (bankInstitution || bankAccountObligated !=1)
		{
			billingTab2.addFilledComponent(titleBankInfo, idx, 1, 6, 1, 2);
			++idx;
		}
					
		if (bankInstitution) 
		{
			// Entry 10 of comboFixedInfo holds all bank institutions. The deposit combo gets only
			// those flagged as laundry banks. A null or empty list leaves it empty.
			ArrayList allBankInstitutions =(ArrayList) comboFixedInfo.get(10);
			cmbBankInstitution.setModelData(allBankInstitutions);
			ArrayList laundryBankInstitutions=new ArrayList();
			if(allBankInstitutions!=null && allBankInstitutions.size()>0){
				Iterator it= allBankInstitutions.iterator();
				while(it.hasNext()) {
					BankInstitution b=(BankInstitution)it.next();
					if(b.isLaundryBank()){
					  laundryBankInstitutions.add(b);
					}
				}
			}
			cmbLaundryBankInstitution.setModelData(laundryBankInstitutions);
			billingTab2.addComponent(lblBankInstitution, idx, 1);
			billingTab2.addComponent(cmbBankInstitution, idx++, 2, 4, 1);
		}

        if (bankAccountObligated !=1) {
			billingTab2.addComponent(lblBankAccount, idx, 1);
			billingTab2.addComponent(txtBankAccount, idx++, 2, 3, 1);
        }
        
    	if (bankInstitution) 
		{
			billingTab2.addComponent(lblIbanno, idx, 1);
			billingTab2.addComponent(txtIbanno, idx++, 2, 3, 1);
		
			billingTab2.addComponent(cbSpecificBankForDeposit, idx++, 2, 4, 1);
			billingTab2.addComponent(cmbLaundryBankInstitution, idx++, 2, 4, 1);
		}
    	
    	// The SEPA authorisation fields are shown only for a positive SEPAAuthorization setting.
    	if (SEPAAuthorization > 0) {
			billingTab2.addComponent(lblSEPAAuthorizationNumber, idx, 1);
			billingTab2.addComponent(txtSEPAAuthorizationNumber, idx, 2, 3, 1);
			billingTab2.addComponent(lblSEPAEndDate, idx, 5);
			billingTab2.addComponent(dfSEPAEndDate, idx++, 6, 1, 1);
    	}
		                    
		billingTab2.addFilledComponent(titleCreditInformation, idx, 1, 6, 1, 2);			
		
		++idx;
		billingTab2.addComponent(lblCreditLimit, idx, 1);
		billingTab2.addComponent(txtCreditLimit, idx, 2, 2, 1);
		billingTab2.addComponent(txtCreditLimitCurrency, idx++, 4, 1, 1);

		billingTab2.addComponent(lblDelinquentAfter, idx, 1);
		billingTab2.addComponent(sfDelinquentAfter, idx, 2, 1, 1);
		JLabel lblDaysMark = new JLabel();
		lblDaysMark.setText(res.getString("lblFinancialChargeDays_Text"));
		billingTab2.addComponent(lblDaysMark, idx++, 3, 1, 1);
		
		billingTab2.addComponent(lblCollectionResponsible, idx, 1);
		billingTab2.addComponent(srfCollectionResponsible, idx++, 2, 4, 1);
	}
}
