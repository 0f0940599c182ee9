package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractComponentBilling;
import obvatia.bl.customer.ContractComponentPayment;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.GenericAddressMapPanel;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.models.customer.CustomerRankingComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Locale;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Form for entering and maintaining a customer; this part builds the General tab's fields and
 * wires the listeners that keep related fields in step.
 */
public class JCustomer extends JCustomerAction implements ICustomerComponentNames {
   
   /**
    * Creates the General tab's labels and inputs and attaches their listeners; it reads
    * comboFixedInfo by fixed index (0, 1, 2, 3, 4, 5, 9, 15, 16, 19), so those lists must be
    * loaded before this runs.
    */
   protected void initializeTabGeneral() {
      lblNumber = new JABSLabel();
      lblNumber.setName("lblNumber");
      lblNumber.setText(res.getString("lblNumber_Text"));
      lblNumber.setEnabled(true);
      lblNumber.setVisible(true);
      srfCustomer = new JABSCustomerSearchField();
      srfCustomer.setName("srfCustomer");
      srfCustomer.setVisible(true);
      srfCustomer.setEnabled(true);
      srfCustomer.setNotNull(true);
      srfCustomer.setDisplayOneColumn(true);
      srfCustomer.setNoOfChars(12);
      buFilter(true);
      srfCustomer.setFilterForActive(false);
      // On leaving the number field, the typed text becomes the displayed code; the rest runs only
      // when that code differs from the last one seen, so refocusing without an edit does nothing.
      srfCustomer.getEditor().getEditorComponent().addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  srfCustomer.setDisplayedCode(srfCustomer.getText());
                  if (!lastSelectedCustomer.equals(srfCustomer.getDisplayedCode())) {
                     lastSelectedCustomer = srfCustomer.getDisplayedCode();
                     // In mode 1, the account receivable is filled in only while it is still empty
                     // or has no stored ID (ID <= 0), so a debtor the user already chose is never
                     // overwritten.
                     if ((getMode() == 1) && (srfAccountReceivable.getPersistentObject() == null || srfAccountReceivable.getPersistentObject().getID() <= 0)) {
                        // A number of "0" clears the account receivable instead of looking it up.
                        if (srfCustomer.getText().equals("0"))
                           srfAccountReceivable.setPersistentObject(null);
                        else {
                           // The lookup goes through the overridden getPersistentObjectForCode
                           // below, so a number equal to this form's own customer number gives the
                           // customer being edited.
                           srfAccountReceivable.setPersistentObject(srfAccountReceivable.getPersistentObjectForCode(srfCustomer.getText()));
                           enableDisableCustomerBillingInfoUS();
                           enableDisableCustomerBillingInfoEU();
                        }
                     }
                  }
               }
            });
      lblNumber.setLabelFor(srfCustomer);
      srfCustomer.getAccessibleContext().setAccessibleName(res.getString("lblNumber_Text"));
      srfCustomer.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  actionCustomerSelected();
               }
            });

      titleGeneral = new JABSFaddingLabel();
      titleGeneral.setText(res.getString("titleGeneral_Text"));
      lblName = new JABSLabel();
      lblName.setText(res.getString("lblName_Text"));
      // The name field overrides setEnabled so that any call to enable it is turned into a disable
      // while acc reports limited access; calls that disable it always pass through.
      txtName = new JABSStringTextField() {
      	public void setEnabled(boolean enabled) {
      		boolean bool = enabled;
      		
      		if (bool) {
      			if (acc != null && acc.isLimitedAccess())
      				bool = false;
      		}
      			
      		super.setEnabled(bool);
      	}
      };
      txtName.setNoOfChars(settingNameLength);
      txtName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      txtName.setNotNull(true);
      lblName.setLabelFor(txtName);
      // legacy code
      lblLegacyCode = new JABSLabel();
      lblLegacyCode.setText(res.getString("lblLegacyCode_Text"));
      txtLegacyCode = new JABSStringTextField();
      txtLegacyCode.setNoOfChars(12);
      txtLegacyCode.setNotNull(false);
      txtLegacyCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      lblLegacyCode.setLabelFor(txtLegacyCode);
      
      // A NullPointerException while reading the LEGACY_CODE setting is treated as value 1, which
      // hides the legacy code field below.
      try {
         settingLegacyCode = ProxyAppServer.getInstance().getIntegerSettingValue("LEGACY_CODE");
      } catch (NullPointerException e) {
         settingLegacyCode = 1;
      }

      // With setting value 1 the legacy code label and field stay hidden; any other value leaves
      // them visible.
      if (settingLegacyCode == 1) {
         lblLegacyCode.setVisible(false);
         txtLegacyCode.setVisible(false);
      } 
      //Legacy code code end      
      lblLegalName = new JABSLabel();
      lblLegalName.setText(res.getString("lblLegalName_Text"));
      txtLegalName = new JABSStringTextField();
      txtLegalName.setNoOfChars(80);
      txtLegalName.setNotNull(true);
      txtLegalName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblLegalName.setLabelFor(txtLegalName);
      txtLegalName.addFocusListener(
            new FocusAdapter () {
               public void focusGained(FocusEvent e) {
                  // In mode 1, the legal name is prefilled from the name when it gets focus, only
                  // if it is still empty and the name is filled.
                  if (getMode() == 1) {
                     if (!txtLegalName.isFilled() && txtName.isFilled()) {
                        txtLegalName.setText(txtName.getText());
                     }
                  }
               }
            });
      lblSearchName = new JLabel();
      lblSearchName.setText(res.getString("lblSearchName_Text"));
      txtSearchName = new JABSStringTextField();
      txtSearchName.setNoOfChars(10);
      txtSearchName.setUppercase(true);
      txtSearchName.setNotNull(true);
      txtSearchName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      lblSearchName.setLabelFor(txtSearchName);
      txtSearchName.addFocusListener(
            new FocusAdapter () {
               public void focusGained(FocusEvent e) {
                  // In mode 1, the search name is prefilled from the first 10 characters of the
                  // name, the same limit as its setNoOfChars(10); for example a 14-character name
                  // gives its first 10 characters, and a name of 10 or fewer is copied whole.
                  if (getMode() == 1) {
                     if (!txtSearchName.isFilled()) {
                        String text;
                        if (txtName.getText().length() <= 10) {
                            text = txtName.getText();
                        }
                        else {
                            text = txtName.getText().substring(0, 10);
                        }
                        txtSearchName.setText(text);
                     }
                  }
               }
            });
      lblAccountReceivable = new JABSLabel();
      lblAccountReceivable.setText(res.getString("lblAccountReceivable_Text"));
      // The debtor search field is overridden so the customer being edited can choose itself as
      // debtor before it exists on the server.
      srfAccountReceivable = new JABSCustomerSearchField() {
          public PersistentObject getPersistentObjectForCode(String custNumber) {
              try {
                  // When the code asked for equals this form's customer number, a Customer is
                  // built in memory from the form fields instead of being looked up.
                  if (custNumber.equals(srfCustomer.getText())) {
                     Customer cust = new Customer();
                     cust.setNumber(Long.parseLong(custNumber));
                     cust.setName(txtName.getText());
                     // The ID is copied only when a customer is selected and the form is not
                     // duplicating, so a duplicate never points at the source customer's record.
                     if (srfCustomer.getSelectedCustomer() != null && !isDuplicateMode()) {
                        cust.setID(srfCustomer.getSelectedCustomer().getID());
                     }
                     return cust;
                  }
              }
              catch (NumberFormatException e) {
                  // A number that does not parse as a long falls back to the normal lookup.
                  return super.getPersistentObjectForCode(custNumber);
              }
              return super.getPersistentObjectForCode(custNumber);
          }

          public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
              Customer cust = null;
              // In customer modes 1 and 6, a Customer is built from the form fields and passed to
              // the server search, so the customer being entered can show up among the results; in
              // other modes null is passed.
              if ((getCustomerMode() == 1) || 
                  (getCustomerMode() == 6)) {                                                  
                  cust = new Customer();
                  long custNumber = 0;
                  // A null or non-numeric customer number is searched as number 0.
                  try {
                      if (srfCustomer.getText() != null) {
                          custNumber = Long.parseLong(srfCustomer.getText());
                      }
                  }
                  catch (Exception e) {
                      custNumber = 0;
                  }
                  cust.setNumber(custNumber);
                  cust.setName(txtName.getText());
                  // An empty Currency is set on the in-memory customer before it is passed to the
                  // search.
                  cust.setCurrency(new Currency());
                  if (srfCustomer.getSelectedCustomer() != null && !isDuplicateMode()) {
                     cust.setID(srfCustomer.getSelectedCustomer().getID());
                  }          
              }                     
              
              setDataArrayNoRemoteDataContainer(ProxyAppServer.getInstance().getCustomerMgr().getCustomerSRCData(pl, sc, true, false, cust));
          }
      };    
      srfAccountReceivable.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  // The listener reacts only when there was no earlier debtor (-1) or a different
                  // one is now selected; selecting the same debtor again skips all of the work
                  // below.
                  if (prevDebtorIdSelectedInSrf == -1 || (srfAccountReceivable.getSelectedCustomer() != null && prevDebtorIdSelectedInSrf != srfAccountReceivable.getSelectedCustomer().getID())) {
                  	// The unsettled-invoice check and the copying of contract settings are done
                  	// only outside modes 1, 4 and 6.
                  	if (getMode() != 1 && getMode() != 4 && getMode() != 6) {
                        if (srfCustomer.getSelectedCustomer() != null && prevCustomer != null) {
                           // Changing the debtor is refused while an unsettled invoice exists for
                           // this customer and the previous debtor; in that case
                           // prevDebtorIdSelectedInSrf and the dependent fields are left as they
                           // were.
                           try {
                              long unsettledStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN", "1", Locale.getDefault());
                              SelectionCriteria sc = new SelectionCriteria();
                              sc.addCondition("customer", 1, srfCustomer.getSelectedCustomer().getID(), 9);
                              sc.addCondition("debtor", 1, prevCustomer.getDebtor().getID(), 9);
                              sc.addCondition("status", 1, unsettledStatusID, 9);
									boolean existsUnsettledInvoice = ProxyAppServer.getInstance().getBillingMgr().existsInvoice(sc);
									if (existsUnsettledInvoice) {
										JOptionPane.showMessageDialog(getParent(), res.getString("msgUnsettledInvoice"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
										return;
									}
                           }
                           catch (Exception ex) {
                              ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                           }
                        }
                        // When the customer becomes its own debtor, the statement and payment
                        // settings are loaded from its active billing or all-inclusive contract
                        // into the form.
                        if (srfAccountReceivable.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getID() == srfAccountReceivable.getSelectedCustomer().getID()) {
                           ContractComponentBilling ccb = null;
                           ContractComponentPayment ccp = null;
                           Contract contract = null;
                           try {
                              contract = ProxyAppServer.getInstance().getCustomerMgr().getActiveBillingOrAllInclusiveContractIDForCustomer(srfAccountReceivable.getSelectedCustomer().getID());
                              ccb = (ContractComponentBilling)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(contract.getID(), ContractComponentBilling.class, false);
                           }
                           catch (NoDataFoundException e1) {
                              ccb = null;
                           }
                           catch (ServerArchipelException ex) {
                              ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                           }
                           try {
                              // This load uses contract.getID() even when the first try block
                              // ended with an exception.
                              ccp = (ContractComponentPayment)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(contract.getID(), ContractComponentPayment.class, false);
                           }
                           catch (NoDataFoundException e1) {
                              ccp = null;
                           }
                           catch (ServerArchipelException ex) {
                              ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                           }
                           if (ccb != null) {
                              cbSendByFaxStat.setSelected(ccb.isSendStatementByFax());
                              cbSendByEmail.setSelected(ccb.isSendStatementByEmail());
                              rbSendStatement.setSelectedValue(ccb.getSendStatement());
                              cmbFrequencyStatement.setSelectedItem(ccb.getStatementFrequency());
                              cbAttachInvoice.setSelected(ccb.isAttachInvoiceCopies());
                              cbStatementPerCustomer.setSelected(ccb.isStatementPerCustomer());
                           }
                           if (ccp != null) {
                           	cmbPaymentTerms.setSelectedItem(ccp.getPaymentTerms());
                           	sfFinancialChargeDays.setValue(ccp.getFinanceChargeDays());
                              rbPutOn.setSelectedValue(ccp.getPutFinanceChargeOn());
                           }
                        }
                     }
                  	
                  	// The chosen debtor ID is remembered so the check at the top can tell a real
                  	// change; with no debtor it goes back to -1.
                  	prevDebtorIdSelectedInSrf = srfAccountReceivable.getSelectedCustomer() != null ? srfAccountReceivable.getSelectedCustomer().getID() : -1;
                     enableDisableCustomerBillingInfoUS();
                     enableDisableCustomerBillingInfoEU();
                     enableDisableFinPosFields();
                     actionDebtorSelected();
                     if (useModuleEDIFAKTOIO) {
                        retrieveEdiMethod(initialCustomer, srfAccountReceivable.getSelectedCustomer(), false);
                     }
                     if (hasCUSTOMERBONUS) {
                        // The bonus values are copied from the debtor only when the bonus is paid
                        // to option 2; otherwise they are reset to zero and not payable.
                        if (srfAccountReceivable.getSelectedCustomer() != null && 
                            (rbBonusPaidTo.getSelectedValue() == 2)) {
                           txtBonus.setValue(srfAccountReceivable.getSelectedCustomer().getBonus());
                           cbBonusPayable.setSelected(srfAccountReceivable.getSelectedCustomer().isBonusPayable());
                           txtBonusInterval.setValue(srfAccountReceivable.getSelectedCustomer().getBonusInterval());
                        }
                        else {
                           txtBonus.setValue(0d);                  
                           cbBonusPayable.setSelected(false);
                           txtBonusInterval.setValue(0l);
                        }
                     }
                  }
               }
            });
      srfAccountReceivable.setRememberLastCustomer(false);
      srfAccountReceivable.setChangeBackgroundColorOnInactive(true);
      otherBUBillTo = false;
      // If the OTHERBUBILLTO setting cannot be read, it stays false, and the debtor search is then
      // limited to the business unit.
      try {
         otherBUBillTo = ProxyAppServer.getInstance().getBooleanSettingValue("OTHERBUBILLTO");
      }
      catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      srfAccountReceivable.setFilterForBusinessUnit(!otherBUBillTo);
      srfAccountReceivable.setSearchForDebtor(true);
      srfAccountReceivable.setNotNull(true);
      srfAccountReceivable.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfAccountReceivable.getAccessibleContext().setAccessibleName(res.getString("lblAccountReceivable_Text"));

      // The subcontractor controls are created only when hasContractPO is set; in all other cases
      // these fields stay null.
      if (hasContractPO) {
         cbSubcontractor = new JABSCheckBox();
         cbSubcontractor.setText(res.getString("lblSubcontractor"));
         cbSubcontractor.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent actionEvent) {
                 refreshBUCombosBasedOnSubcontractor(cbSubcontractor.isSelected() ? 1 : 0);
             }
         });
         lblSubcontractPartner = new JLabel();
         lblSubcontractPartner.setText(res.getString("lblSubcontractPartner"));
         cmbSubcontractPartner = CompetitorComboBox.createComboBox();
         cmbSubcontractPartner.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      }

      lblDefaultBU = new JLabel();
      lblDefaultBU.setText(res.getString("lblDefaultBU_Text"));
      cmbDefaultBU = new BusinessUnitComboBox();
      cmbDefaultBU.setModelData((ArrayList)comboFixedInfo.get(0));
      cmbDefaultBU.setNotNull(true);
      cmbDefaultBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblDefaultBU.setLabelFor(cmbDefaultBU);
      cmbDefaultBU.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  // Changing the default business unit refreshes the invoice frequency list; the
                  // previously selected frequency is saved first so it can be selected again
                  // afterwards.
                  BusinessUnit currentBU = (BusinessUnit)cmbDefaultBU.getSelectedItem();
                  if (settingBillingTab > 0) {
                     InvoiceFrequency freq = (InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem();
                     refreshInvoiceFreqComboBox(currentBU);
                     if (settingBillingTab != 1) {
                        // With billing tab setting 2, the statement frequency is refreshed for the
                        // new business unit and its earlier choice restored when there was one.
                        if (settingBillingTab == 2) {
                           if (customerBillingInfoActivated) {
                              InvoiceFrequency stFreq = (InvoiceFrequency)cmbFrequencyStatement.getSelectedItem();
                              cmbFrequencyStatement.refreshStatement(currentBU);
                              if (stFreq != null)
                                 cmbFrequencyStatement.setSelectedItem(stFreq);
                           }
                        }
                        else {
                           // With billing tab settings other than 1 and 2, the frequency falls
                           // back to ID 0 unless option 2 is selected.
                           if (rbFrequency.getSelectedValue() != 2) {
                              freq = new InvoiceFrequency(0L);
                           }
                        }
                     }
                     if (freq != null) {
                        cmbInvoiceFrequency.setSelectedItem(freq);
                        // The cluster list follows the frequency: when the saved frequency is no
                        // longer in the refreshed list, the selection comes back null and the
                        // clusters are refreshed with -1.
                        if (cmbInvoiceFrequency.getSelectedItem() != null) {
                           Cluster prevCluster = (Cluster)cmbCluster.getSelectedItem();
                           cmbCluster.refresh(freq.getID());
                           cmbCluster.refreshExtraObjectAndSelect(prevCluster);
                        }
                        else {
                           cmbCluster.refresh(-1L);
                        }
                     }
                     else {
                        cmbCluster.refresh(-1L);
                     }
                  }
                  checkGarmentDispenser();
                  
                  if (cmbDefaultBU.getSelectedItem() != null) {
                     // The ordering stock room is saved before the list is refreshed for the new
                     // business unit, then selected again.
                     StockRoom orderingStockRoom = (StockRoom)cmbOrderingStockRoom.getSelectedItem();
                     cmbOrderingStockRoom.refreshServicedByBU((BusinessUnit)cmbDefaultBU.getSelectedItem(), false);
                     cmbOrderingStockRoom.setSelectedItem(orderingStockRoom);
                     if (useBatchJob) {
                        refreshPlantDepCombo();
                        Plant plant = ((BusinessUnit)cmbDefaultBU.getSelectedItem()).getPlant();
                        if (plant != null) {
                           cmbPlantDepartment.refreshPlantDepartmentsForPlant(plant.getID());
                        }
                     }
                     refreshServiceTeamCombo((BusinessUnit) cmbDefaultBU.getSelectedItem());
                  }
                  
               }
            });

      lblDefaultInvoiceBU = new JLabel();
      lblDefaultInvoiceBU.setText(res.getString("lblDefaultInvoiceBU_Text"));
      cmbDefaultInvoiceBU = new BusinessUnitComboBox();
      cmbDefaultInvoiceBU.setModelData((ArrayList)comboFixedInfo.get(0));
      cmbDefaultInvoiceBU.setNotNull(true);
      cmbDefaultInvoiceBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblDefaultInvoiceBU.setLabelFor(cmbDefaultInvoiceBU);
      cmbCustomerType = (new JCustomerInner.CustomerTypeRBBtnGroup()).createComboBox();
      cmbCustomerType.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      cmbCustomerType.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  customerTypeChanged();
               }
            });      
      JLabel lblCustomerType1 = new JLabel(res.getString("cbInternalCustomer_Text"));
      lblCustomerType1.setLabelFor(cmbCustomerType);
      // The address panel is created with the country of the current business unit's plant.
      mailAddressPanel = new GenericAddressMapPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry());
      mailAddressPanel.txtAddress1.addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  // Leaving street line 1 copies it to the delivery address in mode 1; it is
                  // copied to billing in mode 1, or in mode 2 only when billing's street is still
                  // empty, and only when a billing tab is configured.
                  boolean copyAddressInAddMode = getMode() == 1 && mailAddressPanel.txtAddress1.isFilled();
                  boolean copyAddressToBillingTabInModifyMode = getMode() == 2 && !billingAddress.txtAddress1.isFilled() && mailAddressPanel.txtAddress1.isFilled();
                  if (copyAddressInAddMode) {
                     deliveryAddressPanel.txtAddress1.setText(mailAddressPanel.txtAddress1.getText());
                  }
                  if (settingBillingTab > 0 && (copyAddressInAddMode || copyAddressToBillingTabInModifyMode)) {
                     billingAddress.txtAddress1.setText(mailAddressPanel.txtAddress1.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setStreet(mailAddressPanel.txtAddress1.getText());
                     }
                  }
                  mailAddressPanel.enableBtnLocateOnMap();
               }
            });
      // The street 2 listener is attached only for a US plant or when displayStreet2 is set.
      if (ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().getCode().equals("US") || displayStreet2) {
         mailAddressPanel.txtAddress2.addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  boolean copyAddressInAddMode = getMode() == 1 && mailAddressPanel.txtAddress2.isFilled();
                  boolean copyAddressToBillingTabInModifyMode = getMode() == 2 && !billingAddress.txtAddress2.isFilled() && mailAddressPanel.txtAddress2.isFilled();                  
                  if (copyAddressInAddMode) {
                     deliveryAddressPanel.txtAddress2.setText(mailAddressPanel.txtAddress2.getText());
                  }
                  if (settingBillingTab > 0 && (copyAddressInAddMode || copyAddressToBillingTabInModifyMode)) {
                     billingAddress.txtAddress2.setText(mailAddressPanel.txtAddress2.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setStreet2(mailAddressPanel.txtAddress2.getText());
                     }
                  }
               }
            });
      }
      mailAddressPanel.txtCity.addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  if (getMode() == 1 && mailAddressPanel.txtCity.isFilled()) {
                     // When postal code lookup is on, the city is copied only once the zip code is
                     // filled, so a lookup result is not overwritten by a partial entry.
                     if (postalCodeLookup && hasPostalCode) {
                        if (mailAddressPanel.txtZipCode.isFilled()) {
                           deliveryAddressPanel.txtCity.setText(mailAddressPanel.txtCity.getText());
                        }
                     }
                     else {
                        deliveryAddressPanel.txtCity.setText(mailAddressPanel.txtCity.getText());
                     }
                  }
                  if (getMode() == 1 && settingBillingTab > 0 && mailAddressPanel.txtCity.isFilled()) {
                     if (postalCodeLookup && hasPostalCode) {
                        if (mailAddressPanel.txtZipCode.isFilled()) {
                           billingAddress.txtCity.setText(mailAddressPanel.txtCity.getText());
                        }   
                     }
                     else {
                        billingAddress.txtCity.setText(mailAddressPanel.txtCity.getText());
                     }
                  }         
                  // The cached billing info gets the city on every focus loss, in any mode, even
                  // when it was not copied to the billing panel.
                  if (lastCustomerBillingInfo != null) {
                     lastCustomerBillingInfo.getInvoiceAddress().setCity(mailAddressPanel.txtCity.getText());                     
                  }
               }
            });
      mailAddressPanel.txtZipCode.addFocusListener(
            new FocusAdapter() {
               // The zip code is saved on focus gain so that fillDefaultPostalInfo can compare
               // against it on focus loss.
               public void focusGained(FocusEvent e) {
               	saveLastZipcode = mailAddressPanel.txtZipCode.getText();
               }
               
               public void focusLost(FocusEvent e) {
                  fillDefaultPostalInfo(mailAddressPanel, saveLastZipcode);
                  boolean copyAddressInAddMode = getMode() == 1 && mailAddressPanel.txtZipCode.isFilled();
                  // In mode 2, the zip code is copied to delivery or billing only where that
                  // panel's zip is still empty.
                  boolean copyAddressToDeliveryTabInModifyMode = getMode() == 2 && !deliveryAddressPanel.txtZipCode.isFilled() && mailAddressPanel.txtZipCode.isFilled();
                  boolean copyAddressToBillingTabInModifyMode = getMode() == 2 && !billingAddress.txtZipCode.isFilled() && mailAddressPanel.txtZipCode.isFilled();
                  if (copyAddressInAddMode || copyAddressToDeliveryTabInModifyMode) {
                     deliveryAddressPanel.txtZipCode.setText(mailAddressPanel.txtZipCode.getText());
                  }
                  if (settingBillingTab > 0 && (copyAddressInAddMode || copyAddressToBillingTabInModifyMode)) {
                     billingAddress.txtZipCode.setText(mailAddressPanel.txtZipCode.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setZipCode(mailAddressPanel.txtZipCode.getText());
                     }
                  }
               }
            });
      mailAddressPanel.txtState.addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  if (getMode() == 1 && mailAddressPanel.txtState.isFilled()) {
                     deliveryAddressPanel.txtState.setText(mailAddressPanel.txtState.getText());
                  }
                  if (getMode() == 1 && settingBillingTab > 0 && mailAddressPanel.txtState.isFilled()) {
                     billingAddress.txtState.setText(mailAddressPanel.txtState.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setState(mailAddressPanel.txtState.getText());
                     }
                  }
               }
            });
      mailAddressPanel.txtCounty.addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  if (getMode() == 1 && mailAddressPanel.txtCounty.isFilled()) {
                     deliveryAddressPanel.txtCounty.setText(mailAddressPanel.txtCounty.getText());
                  }
                  if (getMode() == 1 && settingBillingTab > 0 && mailAddressPanel.txtCounty.isFilled()) {
                     billingAddress.txtCounty.setText(mailAddressPanel.txtCounty.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setCounty(mailAddressPanel.txtCounty.getText());
                     }
                  }
               }
            });
      lblCountry = new JLabel();
      lblCountry.setText(res.getString("lblCountry_Text"));
      cmbCountry = CountryComboBox.createComboBox(null, false);
      cmbCountry.setModelData((ArrayList)comboFixedInfo.get(1));
      cmbCountry.setNotNull(true);
      cmbCountry.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblCountry.setLabelFor(cmbCountry);
      cmbCountry.addItemListener(
            new ItemListener() {
               public void itemStateChanged(ItemEvent e) {               	   
                  // With billing tab setting 2, a country change refreshes the state list and the
                  // national account list; no country selected refreshes the national accounts
                  // with -1.
                  if (settingBillingTab == 2) {
                     if (cmbStates != null)
                        cmbStates.refresh((Country)cmbCountry.getSelectedItem(),false, false);
                     if (cmbCountry.getSelectedItem() != null) {
                        cmbNationalAccount.refresh(((Country)cmbCountry.getSelectedItem()).getID());
                     }
                     else {
                        cmbNationalAccount.refresh(-1L);
                     }
                  }
                  setPhoneFax();
               }
            });
      lblEmail = new JLabel();
      lblEmail.setText(res.getString("lblEmail_Text"));
      emailAddressPanel = new GenericEmailAddressPanel();
      lblEmail.setLabelFor(emailAddressPanel.getTxtEmailAddress());
      emailAddressPanel.getTxtEmailAddress().addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {            	              	   
            	   if ((getMode() == 1 || getMode() == 4 || getMode() == 2) 
            			 && !emailAddressForWebTabPanel.getTxtEmailAddress().isFilled() 
            			 && emailAddressPanel.getTxtEmailAddress().isFilled() 
            			 && cbWearerWebPortal.isVisible() && cbWearerWebPortal.isEnabled() && cbWearerWebPortal.isSelected())
            		   emailAddressForWebTabPanel.setEmailAddress(emailAddressPanel.getEmailAddress());                  
               }  
                        });
      lblPassword = new JLabel();
      lblPassword.setText(res.getString("lblPassword_Text"));
      txtPassword = new JABSPasswordField();
      txtPassword.setNotNull(false);
      txtPassword.setNoOfChars(80);
      txtPassword.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblPassword.setLabelFor(txtPassword);
      lblPhone = new JLabel();
      lblPhone.setText(res.getString("lblPhone_Text"));
      txtPhone = new JABSStringTextField();

      if (phoneFaxLength==0) {
         txtPhone.setNoOfChars(15);
         txtPhone.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      } else {
         txtPhone.setNoOfChars(30);
         txtPhone.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      }
      
      txtPhone.setNotNull(true);
      lblPhone.setLabelFor(txtPhone);
      txtPhone.addFocusListener
      (
         new FocusAdapter () {
            public void focusLost(FocusEvent e) {
               // On focus loss, the mask is fetched when it is null or empty: from the selected
               // country first, otherwise from the selected customer's country.
               if ((phoneFaxMask == null) || (phoneFaxMask.equals(""))) {

                  if (cmbCountry != null && cmbCountry.getSelectedItem() != null ) {
                     determineMask(((Country)cmbCountry.getSelectedItem()).getID());
                  }
                  else if (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null) {
                     determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
                  }                  
               }
               isValidPhoneFax(txtPhone, false);
            }
            public void focusGained(FocusEvent e) {
               if ((phoneFaxMask != null) && (phoneFaxMask.equals("")))  {
                  if (cmbCountry.getSelectedItem() != null) {
                     determineMask(((Country)cmbCountry.getSelectedItem()).getID());
                  }
                  else if (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null) {
                     determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
                  }                  
               }
               
               // An unedited mask is cleared on entry so the user types over it, and a lone "?" is
               // turned back into the mask, shown in red for the phone field.
               if ((phoneFaxMask != null) && (!phoneFaxMask.equals("")))  {
                  if (txtPhone.getText().equals(phoneFaxMask)) {
                     txtPhone.setText("");
                   	txtPhone.setForeground(Color.black);
                  }
                  if (txtPhone.getText().equals("?")) {
                     txtPhone.setText(phoneFaxMask);
                     txtPhone.setForeground(ABSStyleProperties.NEW_RED_COLOR);
                  }
               }
            }
         }
      );
      lblFax = new JLabel();
      lblFax.setText(res.getString("lblFax_Text"));
      txtFax = new JABSStringTextField();
      
      if (phoneFaxLength==0) {
         txtFax.setNoOfChars(15);
         txtFax.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      } else {
         txtFax.setNoOfChars(30);
         txtFax.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      }
      
      txtFax.setNotNull(false);
      txtFax.addFocusListener(
         new FocusAdapter () {
            public void focusLost (FocusEvent e) {
               // The fax listener fetches the mask only when it is empty, not when it is null,
               // unlike the phone field on focus loss.
               if ((phoneFaxMask != null) && (phoneFaxMask.equals("")))  {
                  if (cmbCountry.getSelectedItem() != null) {
                     determineMask(((Country)cmbCountry.getSelectedItem()).getID());
                  }
                  else if (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null) {
                     determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
                  }                  
               }
               isValidPhoneFax(txtFax, false);
            }          
            public void focusGained (FocusEvent e) {
               if ((phoneFaxMask != null) && (phoneFaxMask.equals(""))) {
                  if (cmbCountry.getSelectedItem() != null) {
                     determineMask(((Country)cmbCountry.getSelectedItem()).getID());
                  }
                  else if (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null) {
                     determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
                  }                  
               }
                  
               if ((phoneFaxMask != null) && (!phoneFaxMask.equals(""))) {
                  if (txtFax.getText().equals(phoneFaxMask)) {
                     txtFax.setText("");
                     txtFax.setForeground(Color.black);
                  }
                  // For fax, the restored mask is shown in black, not red.
                  if (txtFax.getText().equals("?"))  {
                     txtFax.setText(phoneFaxMask);
                     txtFax.setForeground(Color.black);
                  }               
               }
            }
         }
      );
      lblFax.setLabelFor( txtFax);
      lblLanguage = new JLabel();
      lblLanguage.setText(res.getString("lblLanguage_Text"));
      cmbLanguage = LanguageComboBox.createComboBox(false);
      cmbLanguage.setModelData((ArrayList)comboFixedInfo.get(2));
      cmbLanguage.setNotNull(true);
      cmbLanguage.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      cmbLanguage.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  if (hasORS) {
                     actionChangeLanguage();
                  }
               }
            });
      lblLanguage.setLabelFor(cmbLanguage);
      lblCurrency = new JLabel();
      lblCurrency.setText(res.getString("lblCurrency_Text"));
      cmbCurrency = CurrencyComboBox.createComboBox(false);
      cmbCurrency.setModelData((ArrayList)comboFixedInfo.get(9));
      cmbCurrency.setNotNull(true);
      cmbCurrency.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      cmbCurrency.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  if (cmbCurrency.getSelectedItem() != null) {
                     if (txtMinInvoiceAmount != null) {
                        txtMinInvoiceAmount.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getInvoiceAmountDecimals());
                     }
                     txtCodeLabelLayoutPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     txtNameLabelLayoutPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());  
                     if (usePWB) {
                        txtLabelPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                        txtPatchPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     }
                     txtPrepChargePrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     if (!hasImageCare)
                        cmbGarmentInsurance.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     txtRestockingPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     txtStockChargePrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     if (txtDirectInvoice != null) {
                        txtDirectInvoice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getInvoiceAmountDecimals());
                     }
                     if (settingBillingTab == 1) {                     	
                     	txtMinInvoiceAmountCurrency.setText(((Currency)cmbCurrency.getSelectedItem()).getCode());
                     	txtCreditLimitCurrency.setText(((Currency)cmbCurrency.getSelectedItem()).getCode());
                     	
                     	if (hasMinInvoiceAmntToBeReached) {                     		
                     		txtMinInvoiceAmountToBeReached.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getInvoiceAmountDecimals());
                     		txtMinInvoiceAmountToBeReachedCurrency.setText(((Currency)cmbCurrency.getSelectedItem()).getCode());
                     	}
                     }
                     txtRentPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     txtServicePrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     actionDeliveryTermRefresh();
                  }
               }
            });
      lblCurrency.setLabelFor(cmbCurrency);      
      lblMarketSegment = new JLabel();
      lblMarketSegment.setText(res.getString("lblMarketSegment_Text"));
      cmbMarketSegment = MarketSegmentComboBox.createEmptyComboBox();
      cmbMarketSegment.setModelData((ArrayList)comboFixedInfo.get(3));
      cmbMarketSegment.setNotNull(true);
      cmbMarketSegment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblMarketSegment.setLabelFor(cmbMarketSegment);      
      lblSalesArea = new JLabel();
      lblSalesArea.setText(res.getString("lblSalesArea_Text"));
      cmbSalesArea = SalesAreaComboBox.createEmptyComboBox();
      cmbSalesArea.setModelData((ArrayList)comboFixedInfo.get(4));
      cmbSalesArea.setNotNull(true);
      cmbSalesArea.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblSalesArea.setLabelFor(cmbSalesArea);      
      lblChain = new JLabel();
      lblChain.setText(res.getString("lblChain"));
      cmbChain = ChainComboBox.createComboBox(false);
      cmbChain.setModelData((ArrayList)comboFixedInfo.get(5));
      cmbChain.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      lblChain.setLabelFor(cmbChain);      
      lblSiccode = new JLabel();
      lblSiccode.setText(res.getString("lblSiccode_Text2"));
      txtSiccode = new JABSStringTextField();
      txtSiccode.setNoOfChars(6);
      txtSiccode.setNotNull(false);
      txtSiccode.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
      lblSiccode.setLabelFor(txtSiccode);       
      if (hasSiccodes) {
         srfSicCode = new JABSSicCodeSearchField();
         srfSicCode.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
         srfSicCode.setNotNull(true);
         srfSicCode.getAccessibleContext().setAccessibleName(res.getString("lblSiccode"));
      }
      lblServiceEmployee = new JLabel();
      lblServiceEmployee.setText(res.getString("lblServiceEmployee"));
      srfServiceEmployee = new JABSEmployeeSearchField("Customer");
      srfServiceEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfServiceEmployee.setFilterForActivePlantAndDialog(true);
      srfServiceEmployee.setChangeBackgroundColorOnInactive(true);
      srfServiceEmployee.getAccessibleContext().setAccessibleName(res.getString("lblServiceEmployee"));
      
      lblCocNumber = new JABSLabel();
      lblCocNumber.setText(res.getString("lblCocNumber"));      
      // A CoC length of 10 makes the CoC and PN numeric, positive-only fields; any other length
      // makes them text fields.
      if (cocDefinition == 10) {
         txtCocNumber = new JABSNumberTextField();
         ((JABSNumberTextField)txtCocNumber).setPositive(true);
         txtPnNumber = new JABSNumberTextField();
         ((JABSNumberTextField)txtPnNumber).setPositive(true);
      }
      else {
       txtCocNumber = new JABSStringTextField();
         txtPnNumber = new JABSStringTextField();
      }         
      txtCocNumber.setNoOfChars(cocDefinition);
      txtCocNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      txtCocNumber.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e) { /* do nothing */ }
         public void focusLost(FocusEvent e) {
            // Leaving either field empty, blank or showing only its not-null placeholder stores
            // "0".
            if (txtCocNumber.getText() == null || "".equals(txtCocNumber.getText().trim()) || txtCocNumber.getText().trim().equals(txtCocNumber.getNotNullText()))
               txtCocNumber.setText("0");
         }
      });
      txtPnNumber.addFocusListener (new FocusListener() {
         public void focusGained(FocusEvent e) { /* do nothing */ }
         public void focusLost(FocusEvent e) {
            if (txtPnNumber.getText() == null || "".equals(txtPnNumber.getText().trim()) || txtPnNumber.getText().trim().equals(txtPnNumber.getNotNullText()))
               txtPnNumber.setText("0");
         }
      });
      // With hasBde, the VAT is set again after Enter and after focus leaves the CoC number.
      if (hasBde) {
         txtCocNumber.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               setVat();
            }
         });
         txtCocNumber.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) { }
            public void focusLost(FocusEvent e) {
               setVat();
            }
         });      
      }   
      txtPnNumber.setNoOfChars(cocDefinition);
      // This preferred size replaces the SHORT_FIELD set earlier for txtCocNumber.
      txtCocNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      txtPnNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      
      lblRanking = new JLabel();
      lblRanking.setText(res.getString("lblRanking"));
      cmbRanking = CustomerRankingComboBox.createEmptyComboBox();
      cmbRanking.setOptimiseCombo(true);
      // an empty entry goes first, then the ranking data
      ArrayList dataArray = (ArrayList)comboFixedInfo.get(19);
      // The null is put at the front of the list stored in comboFixedInfo, so each later call adds
      // one more null to that same list.
      dataArray.add(0, null);
      ((CustomerRankingComboModel)cmbRanking.getModel()).setDataArray(dataArray);
      cmbRanking.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      lblRanking.setLabelFor(cmbRanking);      
      lblAcquisition = new JLabel();
      lblAcquisition.setText(res.getString("lblAcquisition"));
      cmbAcquisitionCode = AcquisitionCodeComboBox.createEmptyComboBox();
      cmbAcquisitionCode.setModelData((ArrayList)comboFixedInfo.get(15));
      cmbAcquisitionCode.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      lblCommonCustomer = new JLabel();
      lblCommonCustomer.setText(res.getString("lblCommonCustomer"));
      srfCommonCustomer = new JABSCustomerSearchField();
      srfCommonCustomer.setFilterForActive(true);
      SelectionCriteria scCommonCustomer = new SelectionCriteria();
      // The common customer search is limited to customers that match the COMMONCUSTOMER condition
      // and are active.
      scCommonCustomer.addCondition("COMMONCUSTOMER", 13, null, 9);
      srfCommonCustomer.setAdditionalSelectionCriteria(scCommonCustomer);
      srfCommonCustomer.setChangeBackgroundColorOnInactive(true);
      srfCommonCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfCommonCustomer.setRememberLastCustomer(false);
      srfCommonCustomer.setNoOfChars(12);
      srfCommonCustomer.addActionListener(
              new ActionListener() {
                 public void actionPerformed(ActionEvent event) {
                    // For US tax definitions, the country is enabled when the common customer is a
                    // different customer in a different country.
                    if (isTaxDefinitionUS && srfCommonCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null) {
                       if (srfCommonCustomer.getSelectedCustomer().getID() != srfCustomer.getSelectedCustomer().getID()) {
                          if (getCountryIDForCustomerID(srfCommonCustomer.getSelectedCustomer().getID()) != getCountryIDForCustomerID(srfCustomer.getSelectedCustomer().getID())) {
                             cmbCountry.setEnabled(true);
                          }
                       }
                    }
                    // Option 4 of cmbCustomerRelated is made visible whenever any common customer
                    // is selected.
                    if (srfCommonCustomer.getSelectedCustomer() != null) {
                    	 cmbCustomerRelated.setOptionVisible(4, true);
                    }
                 }
              }
            );
      if (hasZipSalesEmpl) {
	      lblSalesEmpl1 = new JLabel();
	      lblSalesEmpl1.setText(res.getString("lblSalesEmpl1"));
	      srfSalesEmpl1 = new JABSEmployeeSearchField("Customer");
	      srfSalesEmpl1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	      srfSalesEmpl1.setFilterForActivePlantAndDialog(true);
	      srfSalesEmpl1.setChangeBackgroundColorOnInactive(true);
	      lblSalesEmpl2 = new JLabel();
	      lblSalesEmpl2.setText(res.getString("lblSalesEmpl2"));
	      srfSalesEmpl2 = new JABSEmployeeSearchField("Customer");
	      srfSalesEmpl2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	      srfSalesEmpl2.setFilterForActivePlantAndDialog(true);
	      srfSalesEmpl2.setChangeBackgroundColorOnInactive(true);
      }
      lblNationalAccount = new JABSLabel();
      lblNationalAccount.setText(res.getString("lblNationalAccount"));
      cmbNationalAccount = NationalAccountComboBox.createEmptyComboBox();
      cmbNationalAccount.setModelData((ArrayList)comboFixedInfo.get(16));
      cmbNationalAccount.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      lblRemark = new JLabel();
      lblRemark.setText(res.getString("lblRemark_Text"));
      txtRemark = new JABSTextArea(10, 20);
      txtRemark.setNoOfChars(settingRemarkLength);
      txtRemark.setNotNull(false);
      txtRemark.setPreferredSize(new Dimension(275, 80));
      lblRemark.setLabelFor(txtRemark);      
      lblDateActive = new JLabel();
      lblDateActive.setText(res.getString("lblDateActive_Text"));
      dfDateActive = new JABSDateField();
      dfDateActive.setNotNull(true);
      lblDateActive.setLabelFor(dfDateActive);
      lblDateInactive = new JLabel();
      lblDateInactive.setText(res.getString("lblDateInactive_Text"));
      dfDateInactive = new JABSDateField();
      dfDateInactive.setNotNull(true);
      lblDateInactive.setLabelFor(dfDateInactive);
      lblStatus = new JLabel();
      lblStatus.setText(res.getString("lblStatus_Text"));
      cbActive = new JABSCheckBox();
      cbActive.setText(res.getString("cbActive_Text"));
      cbActive.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  // The inactive date is mandatory only while the customer is inactive; checking
                  // active sets it to the end date, and unchecking clears it only when it still
                  // holds the maximum date.
                  dfDateInactive.setNotNull(!cbActive.isSelected());
                  if (cbActive.isSelected()) {
                     dfDateInactive.setEndDateField();
                  }
                  else {
                     if (dfDateInactive.getSQLDate().compareTo(ABSUtil.getABSMaxDate()) == 0)
                        dfDateInactive.setDate(null);
                  }
               }
            });
      titleContactInfo = new JABSFaddingLabel();
      titleContactInfo.setText(res.getString("titleContactInfo_Text"));
      titleCategories = new JABSFaddingLabel();
      titleCategories.setText(res.getString("titleCategories_Text"));
      titleMiscellaneous = new JABSFaddingLabel();
      titleMiscellaneous.setText(res.getString("titleMiscellaneous_Text"));
      btnContactPersons = new JABSButton();
      btnContactPersons.setText(res.getString("tabContact_persons"));
      btnContactPersons.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  actionContactPersons();
               }
            });
      btnContactPersons.setPreferredSize(new Dimension(200, 22));
      btnContracts = new JABSButton();
      btnContracts.setText(res.getString("btnContracts_Text"));
      btnContracts.addActionListener(
          new ActionListener() {
             public void actionPerformed(ActionEvent e) {
                // In mode 2, unsaved changes must be saved before contracts can be opened.
                if (getMode() == 2) {
                    if (isSomethingChanged()) {
                        JOptionPane.showMessageDialog((Component)getParentDataEntryForm(), res.getString("msgSaveCustomerFirst"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                if (useMasterAccountManagement) {
                   actionContractCustomer();
                }
                else
                   actionContracts();
             }
          });
      btnSurvey = new JABSButton();
      btnSurvey.setText(res.getString("btnSurvey_Text"));
      btnSurvey.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  actionSurvey();
               }
            });
      btnServicePeriods = new JABSButton();
      btnServicePeriods.setText(res.getString("ServicePeriods_Text"));
      btnServicePeriods.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  actionServicePeriods();
               }
            });
      
      btnServicePeriods.setVisible(hasWashRoom);
      useModuleEdiFaktLgr = false;
      try {
      	useModuleEdiFaktLgr = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTLGR");
      } catch (Exception e) {
      	ExceptionHandler.handle(e);
      }
      
      lblMasterAccount = new JABSLabel();
      lblMasterAccount.setText(res.getString("titleMasterAccount_Text"));
      // For US tax definitions, the country is checked against the master account before the
      // master account field closes.
      txtMasterAccount = new MasterAccountField(this) {
  			public void actionClose() {
  			   if (isTaxDefinitionUS) {
  			      checkCountryForMa(getMasterAccount());
  			   }
  	  			super.actionClose();
  			}
      };
      txtMasterAccount.setPreferredSize(ABSGridBagPanel.LONG_FIELD);      
      
   	lblMasterAccount.setLabelFor(txtMasterAccount);
   	cbInternalCustomer = new JABSCheckBox();
   	cbInternalCustomer.setText(res.getString("cbInternalCustomer_Text"));
   	cbInternalCustomer.addActionListener(
   			new ActionListener() {
   				public void actionPerformed(ActionEvent e) {            	   
   					// internalCustomerChanged is called before customerTypeChanged.
   					internalCustomerChanged();
   					customerTypeChanged();
   				}
   			});
   }
}
