package obvatia.forms.customer;

import obvatia.forms.garment.StockRoomComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ExceptionHandler;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

	/**
	 * Instantiates the tab ordering's components.
	 */
	protected void initializeTabOrdering() {

		//
		// --- Delayed Even Exchange
		//
		titleDelayedEvenExchange = new JABSFaddingLabel();
		titleDelayedEvenExchange.setText(res.getString("titleDelayedEvenExchange_Text")); 

		//
		// --- Standard Quantities
		//
		titleStandardQuantities = new JABSFaddingLabel();
		titleStandardQuantities.setText(res.getString("titleStandardQuantities_Text")); 

		cbSoilCount = new JABSCheckBox();
		cbSoilCount.setText(res.getString("cbSoilCount_Text")); 
		cbSoilCount.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblReturnLinen = new JLabel();
		lblReturnLinen.setText(res.getString("lblReturnLinen_Text")); 
		
		// Each field in this tab is built, given its label text from res and then sized; the label
		// is bound to its field with setLabelFor only once the field exists.
		cmbReturnLinen = new JCustomerInner.ReturnLinenRBBtnGroup().createComboBox();
		cmbReturnLinen.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		lblStandardQuantities = new JLabel();
		lblStandardQuantities.setText(res.getString("lblStandardQuantities")); 

		rbStandardQuantities = new JCustomerInner.StandardQuantitiesRBBtnGroup().createABSRBBtnGroup();
		
		// The listener is added only when standard quantities are not fixed; when they are fixed,
		// cmbStandardsBasedOn never follows the radio group.
		if (!isStandardQtyFixed) {
			// The listener reads cmbStandardsBasedOn, which is created further down; it must not
			// fire before that point, or cmbStandardsBasedOn is still null.
			rbStandardQuantities.addPropertyChangeListener(
					new PropertyChangeListener(){
						public void propertyChange(PropertyChangeEvent evt) {
							if (evt.getSource() == rbStandardQuantities) {
								switch (rbStandardQuantities.getSelectedValue()) {
								case 1:
									// Choosing option 1 enables cmbStandardsBasedOn except in mode
									// 3, where it stays disabled.
									if (getMode() != 3) {
										cmbStandardsBasedOn.setEnabled(true);
									}
									break;
								case 2:
									// Choosing option 2 disables cmbStandardsBasedOn and resets it
									// to option 0, so no stale choice remains behind a disabled
									// field.
									cmbStandardsBasedOn.setEnabled(false);
									cmbStandardsBasedOn.setSelectedOption(0);
									
									break;
								}
							}
						}
					}
				);
		}

		lblStandardsBasedOn = new JLabel();
		lblStandardsBasedOn.setText(res.getString("lblStandardsBasedOn")); 
		cmbStandardsBasedOn = new JCustomerInner.StandardsBasedOnRBBtnGroup().createComboBox();
		cmbStandardsBasedOn.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblCommunicationMethod = new JLabel();
		lblCommunicationMethod.setText(res.getString("lblCommunicationMethod_Text")); 
		cmbCommunicationMethod = CommunicationMethodComboBox.createEmptyComboBox();
		// Index 6 of comboFixedInfo holds the communication methods; the cast fails if that slot
		// holds something other than an ArrayList.
		cmbCommunicationMethod.setModelData((ArrayList)comboFixedInfo.get(6));
		cmbCommunicationMethod.setNotNull(true);
		cmbCommunicationMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCommunicationMethod.setLabelFor(cmbCommunicationMethod);
		
		// cbLinenOrderingMethod exists only with the linen delivery stabilizer; in any other case
		// it stays null.
		if (hasLinenDeliveryStabilizer) {
			cbLinenOrderingMethod = new JABSCheckBox();
			cbLinenOrderingMethod.setText(res.getString("cbLinenOrderingMethod_Text"));
		}
		

		//
		// --- stock counting
		//
		titleStockCounting = new JABSFaddingLabel();
		titleStockCounting.setText(res.getString("titleStockCounting_Text")); 

		cbImportOccupancyHHT = new JABSCheckBox();
		cbImportOccupancyHHT.setText(res.getString("cbImportOccupancyHHT_Text")); 
		
		cbAllowNegativeStockCount = new JABSCheckBox();
		cbAllowNegativeStockCount.setText(res.getString("cbAllowNegativeStockCount") );
		
		//
		// --- Customer Related
		//
		lblCustomerRelated = new JLabel();
		lblCustomerRelated.setText(res.getString("lblCustomerRelated_Text")); 
		cmbCustomerRelated = new JCustomerInner.CustomerRelatedComboModel().createComboBox();
		cmbCustomerRelated.setNotNull(true);
		cmbCustomerRelated.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomerRelated.setLabelFor(cmbCustomerRelated);
		// The related-customer option decides what srfOtherCustomer holds. In mode 1, options 1 to
		// 3 clear it and leave it optional. In other modes they fill it from the customer, the
		// account receivable or the master account and make it mandatory. Only option 5 lets the
		// user pick a customer.
		cmbCustomerRelated.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// The handler calls methods on srfOtherCustomer, which is created later in
					// this method, so the combo must not fire an action before that point.
					switch(cmbCustomerRelated.getSelectedOption()) {
					case 0:
						srfOtherCustomer.setEnabled(false);
						srfOtherCustomer.setPersistentObject(null); 
						srfOtherCustomer.setNotNull(false);
						break;
					case 1:
						if (getMode() == 1) {
							srfOtherCustomer.setNotNull(false);
							srfOtherCustomer.setPersistentObject(null); 
						} else {
							srfOtherCustomer.setNotNull(true);
							srfOtherCustomer.setPersistentObject(srfCustomer.getSelectedCustomer()); 
						}
						srfOtherCustomer.setEnabled(false);
						break;
					case 2:
						if (getMode() == 1) {
							srfOtherCustomer.setNotNull(false);
							srfOtherCustomer.setPersistentObject(null); 
						} else {
							srfOtherCustomer.setNotNull(true);
							srfOtherCustomer.setPersistentObject(srfAccountReceivable.getSelectedCustomer()); 
						}
						srfOtherCustomer.setEnabled(false);
						break;
					case 3:
						if (getMode() == 1) {
							srfOtherCustomer.setNotNull(false);
							srfOtherCustomer.setPersistentObject(null); 
						} else {
							srfOtherCustomer.setNotNull(true);
							srfOtherCustomer.setPersistentObject(txtMasterAccount.getMasterAccount());
						}
						srfOtherCustomer.setEnabled(false);
						break;
					case 4:
						srfOtherCustomer.setEnabled(false);
						// For option 4 the common customer is copied only when the application
						// server reports it as related. If the call fails, the error is logged
						// only and the field keeps its current value.
						if (srfCommonCustomer.getSelectedCustomer() != null) {
							boolean isRelatedCommonCustomer = false;
							try {
								isRelatedCommonCustomer = ProxyAppServer.getInstance().getCustomerMgr().isRelatedCommonCustomer(srfCommonCustomer.getSelectedCustomer().getID());
							} catch (Exception exc) {
								ExceptionHandler.handleWithLogOnly(exc, exc.getMessage());
							}
							if (isRelatedCommonCustomer) {
								srfOtherCustomer.setPersistentObject(srfCommonCustomer.getSelectedCustomer()); 
							}
						}
						break;
					case 5:
						srfOtherCustomer.setEnabled(true);
						srfOtherCustomer.setNotNull(true);
						// With option 5 the search drops the business-unit filter, but still
						// requires an active customer and filters on customer-related 1.
						srfOtherCustomer.setFilterForBusinessUnit(false);
						srfOtherCustomer.setFilterForActive(true);
						srfOtherCustomer.setFilterForCustomerRelated(1);
						break;
					} //switch

				}
			}
		);

		lblOtherCustomer = new JLabel();
		lblOtherCustomer.setText(res.getString("lblOtherCustomer_Text")); 

		srfOtherCustomer = new JABSCustomerSearchField();
		srfOtherCustomer.getAccessibleContext().setAccessibleName(res.getString("lblOtherCustomer_Text"));
		srfOtherCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfOtherCustomer.setFilterForActive(true);
		srfOtherCustomer.setRememberLastCustomer(false);
		srfOtherCustomer.setNoOfChars(12);
		lblOtherCustomer.setLabelFor(srfOtherCustomer);
		srfOtherCustomer.setNotNull(false);
		srfOtherCustomer.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// a related customer from another country is not accepted
					if (srfOtherCustomer.getSelectedCustomer() != null && srfOtherCustomer.getSelectedCustomer().getCountry() != null && 
						srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null 
						&& srfOtherCustomer.getSelectedCustomer().getCountry().getID() != srfCustomer.getSelectedCustomer().getCountry().getID()) {
						srfOtherCustomer.setPersistentObject(null);
					}
				}
			}
		);
		
		//
		// --- Ordening
		//
		cbInscanBasedForecast = new JABSCheckBox();
		cbInscanBasedForecast.setText(res.getString("cbInscanBasedForecast_Text")); 
		
		//
		// --- general ordening
		// 
		lblStockRoom = new JLabel();
		lblStockRoom.setText( res.getString("lblDefaultStockRoom_Text") );
		cmbOrderingStockRoom = StockRoomComboBox.createComboBox();
		cmbOrderingStockRoom.setOptimizedCombo(true);
		lblStockRoom.setLabelFor(cmbOrderingStockRoom);
		
		lblCleanReturns = new JLabel();
		lblCleanReturns.setText( res.getString("lblCleanReturns_Text"));
		
		cbCleanReturnsFreeOfCharge = new JABSCheckBox();		
		cbCleanReturnsFreeOfCharge.setText(res.getString("cbCleanReturnsFreeOfCharge_Text"));
		lblCleanReturns.setLabelFor(cbCleanReturnsFreeOfCharge);

		
		// The clean-returns label and checkbox are shown only when hasBM2Excess is set.
		lblCleanReturns.setVisible(hasBM2Excess);
		cbCleanReturnsFreeOfCharge.setVisible(hasBM2Excess);
		
		//
		// --- language
		//
		if (hasORS) {
			lblSecondLanguage = new JLabel();
			lblSecondLanguage.setText(res.getString("lblSecondLanguage_Text")); 
			cmbSecondLanguage = LanguageComboBox.createComboBox(false);
			ArrayList arrayLanguages = (ArrayList) comboFixedInfo.get(2);
			// A new list receives the entries of comboFixedInfo index 2, so the combo does not
			// hold the shared list; if that slot is null, the combo gets an empty list.
			ArrayList arrayLanguagesCopy = new ArrayList();
			if (arrayLanguages != null) {
				for (Iterator it = arrayLanguages.iterator(); it.hasNext();) {
					arrayLanguagesCopy.add(it.next());
				}
			}
			cmbSecondLanguage.setModelData(arrayLanguagesCopy);
			cmbSecondLanguage.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			lblSecondLanguage.setLabelFor(cmbSecondLanguage);
		}
		
		cbAllowRecalcPlannedData = new JABSCheckBox();
		cbAllowRecalcPlannedData.setText(res.getString("cbAllowRecalcPlannedData"));
	
		cbAllowRecalcPlannedData.addActionListener(
				new ActionListener() {		
					public void actionPerformed(ActionEvent e) {						
						// The flag is only ever set to true here, never cleared, so it records
						// that the user toggled the checkbox at least once.
						cbAllowRecalcPlannedDataWasChanged = true;						
					}
				}
			);

		if (useLinenSmoothener) {
			cbLinenReduceFactor = new JABSCheckBox();
			// The "with factor" text and cmbLinenReduceFactor are shown only when
			// settingDefaultReduceFactor is 4 or less; for example 3 shows both, and 5 shows
			// neither.
			cbLinenReduceFactor.setText(res.getString("cbLinenReduceFactor") + (settingDefaultReduceFactor <= 4 ? " " + res.getString("lblWithFactor") : ""));		

			cbLinenReduceFactor.addActionListener(
				new ActionListener() {		
					public void actionPerformed(ActionEvent e) {						
						refreshLinenReduceFactor();
					}
				}
			);

			cmbLinenReduceFactor = new JCustomerInner.LinenReduceFactorRBBtnGroup().createComboBox();
			cmbLinenReduceFactor.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			cmbLinenReduceFactor.setVisible(settingDefaultReduceFactor <= 4);
			// Options 0, 5 and 6 are hidden, so the user can pick only options 1 to 4.
			cmbLinenReduceFactor.setOptionVisible(0, false);
			cmbLinenReduceFactor.setOptionVisible(5, false);
			cmbLinenReduceFactor.setOptionVisible(6, false);

		}
	}

}
