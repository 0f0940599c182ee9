package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.Subcontractor;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SubcontractorComboBox;
import obvatia.forms.product.TreatmentsPerSubcontractorComboBox;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {
	private Customer cust = null;
	private int fixedQuantity;
	private boolean hasStdDelLines;
	private boolean normalSize;
	private ViewDeliveryQuantitiesDialog dlgViewDeliveryQuantities;
	private boolean settlementActive;
	private JABSProductSearchField srfProduct;
	private ProductComboBox cmbProduct;
	private JABSOptionsComboBox cmbBillingMethod;
	
	private JABSRentalQtysField dfCircInventory1;
	private JABSRadioButton rbFixedQty;
	private JABSRedisplayField txtFixedQty;
	private JABSRadioButton rbChangesPerWeek;
	private JABSCheckBox cbChargeOveruse1;
	private JABSCheckBox cbDelFreqRelatedPricing;
	private JABSCheckBox cbChargeWashesOnlyCOG1;
	private JABSCheckBox cbChargeWash;

	private JABSRadioButton rbMinTurnArround;
	private JABSSpinField spMinTurnArround;
	private JABSRealTextField txtMinTurnAround;
	private JABSRadioButton rbMinQuantity;
	private JABSSpinField spMinQuantity;
	private JABSOptionsComboBox cmbCalcRentEvery;
	private JABSCheckBox cbAutoReplacementDifference;

	private ABSRBBtnGroup btnGroupInvBillingType;
	private JABSCheckBox cbFreeCleanChange;
	private boolean hasFreeCleanChange;

	private JABSRadioButton rbRealQty5;
	private JABSRadioButton rbChangesPerWeek5;
	private JABSCheckBox cbChargeOveruse5;

	private JABSRadioButton rbDelayedEvenExchange;
	private JABSRadioButton rbFixedDeliveryScheme;
	private JABSCheckBox cbStraightEvenExchange;
	private JABSCheckBox cbDeeDeliveryFrequency;
	private JABSOptionsComboBox cmbReturnMerchandise;

	private JABSCheckBox cbSeasonRelated;
	private SeasonTypeComboBox cmbSeasonType;
	private JABSCheckBox cbChargeRentInactive;
	private JABSRedisplayField txtDeliveryScheme;
	private DeliverySchemeComboBox cmbDeliveryScheme;
	private JProductDeliveryDays dfAllWeek;
	private boolean hasUnderUse;              
	private boolean hasBM2Excess;              
	private ArrayList custDeliverySchemes = null;
	private ArrayList typeOfMerchandise = null;
	private boolean cogEnabled;
	private boolean garmentDeliveryDaysNotDefined = false;
	private boolean linenDeliveryDaysNotDefined = false;
	private int underUseMethod = 1;
	private int allowFreqRelatedPrice;
	private boolean hasServiceCosts;
	protected BusinessUnitComboBox cmbRentBU;
	private static Day[] days = null;

	private JABSCheckBox cbShowFOCInv;

	private boolean hasCleanroomBatches;
	private SubcontractorComboBox cmbSubcontractor;
	private TreatmentsPerSubcontractorComboBox cmbTreatmentsPerSubcontractor;
	
	/**
	 * Dispatches item events from the product-line form by source. Several controls share this one
	 * listener, so each block tests ie.getSource() and more than one block can run for a single
	 * event.
	 */
	private class MyItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent ie) {
			// The season-type block runs for both SELECTED and DESELECTED events, before the
			// deselect filter below, so clearing the season type also closes the quantities dialog
			// and refreshes the table.
			if (ie.getSource() == cmbSeasonType) {
				// Charging rent while inactive only applies when a season type is chosen, and only
				// at access level 0.
				cbChargeRentInactive.setEnabled((cmbSeasonType.getSelectedItem() != null) && (getAccessLevel() == 0));
				if (dlgViewDeliveryQuantities != null) {
					dlgViewDeliveryQuantities.setVisible(false);
					// The dialog is destroyed and the reference cleared rather than hidden, so the
					// next open builds it against the new season type.
					dlgViewDeliveryQuantities.actionDestroy();
					dlgViewDeliveryQuantities = null;
				}
				tableChanged(null);
				refreshSeasonRelated();	
			}

			// Every block after this point reacts only to selection. A radio button or combo
			// firing DESELECTED for the old choice would otherwise run the handler a second time
			// with stale state.
			if (ie.getStateChange() == ItemEvent.DESELECTED) return;
			
			Product prod = null;
			if (cust != null) {
				// Which control holds the product depends on the customer. Without a
				// master-account product restriction it is the search field, otherwise the
				// restricted combo. With no customer, prod stays null, and every block below
				// guards on that.
				if(!hasMasterAccountRestrictOnProduct(cust)) {
					prod = srfProduct.getSelectedProduct();
				} else {
					prod = (Product)cmbProduct.getSelectedItem();
				}
			}
			
			if (ie.getSource() == cmbBillingMethod || ie.getSource() == rbDelayedEvenExchange || ie.getSource() == rbFixedDeliveryScheme) {
				updateBillingMethodPanel(cmbBillingMethod.getSelectedOption());

				if (ie.getSource() == cmbBillingMethod) {
					// Prices are recalculated only when the billing method itself changes, not
					// when the delivery-type radio buttons change.
					updatePrices(true);
				}
				recalculateDepositStockChargedPrice();
				if(getMode()!= 4){
					checkDepositStockEnabled();
				}
				checkSpecificFillPercentage();
				
				displayServiceCostsFields(hasServiceCosts && prod != null && prod.getTypeOfMerchandise() == 2);

				// Billing method 4 takes a fixed rent business unit and locks the combo. Any other
				// method re-enables it and refreshes it for this customer and product, but only
				// when both are known.
				if (cmbBillingMethod.getSelectedOption() == 4) {
					cmbRentBU.setEnabled(false);
					cmbRentBU.refreshBURentForBillingMethod4();
				} else {
					cmbRentBU.setEnabled(true);
					if (cust != null && prod != null) {
						cmbRentBU.refreshForResidentialRentBU(cust.getID(), prod.getID());
					}
				}

				if (ie.getSource() == cmbBillingMethod && hasFreeCleanChange) {
					if (cmbBillingMethod.getSelectedOption() == 3) {
						cbFreeCleanChange.setVisible(true);
						cbFreeCleanChange.setEnabled(getAccessLevel() == 0 && prod != null && prod.getTypeOfMerchandise() == 2);
						cbFreeCleanChange.setSelected(false);
					} else {
						cbFreeCleanChange.setVisible(true);
						cbFreeCleanChange.setEnabled(getAccessLevel() == 0 && prod != null && prod.getTypeOfMerchandise() == 2);
						cbFreeCleanChange.setSelected(false);
					}
				}
				
				// Free-of-charge inventory display applies only to billing method 3 combined with
				// inventory billing type 1.
				cbShowFOCInv.setEnabled(cmbBillingMethod.getSelectedOption() == 3 && btnGroupInvBillingType.getSelectedValue() == 1);
			}

			if (ie.getSource() == rbFixedQty) {
				dfCircInventory1.setEnabled(getAccessLevel() == 0);
				// Fixed quantity shows the stored fixedQuantity, and rbChangesPerWeek clears the
				// field. Washes-only COG and wash charging only apply to changes per week, so they
				// are cleared here.
				txtFixedQty.setText(fixedQuantity + "");
				if (settlementActive) {
					cbChargeOveruse1.setEnabled(false);
				}
				rbFixedDeliveryScheme.setEnabled((getAccessLevel() == 0) && normalSize);
				cbChargeWashesOnlyCOG1.setEnabled(false);
				cbChargeWashesOnlyCOG1.setSelected(false);
				cbChargeWash.setEnabled(false);
				cbChargeWash.setSelected(false);
				// In mode 4 prices are not recalculated on this switch, unlike the
				// changes-per-week branch, which always recalculates.
				if(getMode()!=4) {
					updatePrices(true);
				}
			}
							
			if (ie.getSource() == rbChangesPerWeek) {
				dfCircInventory1.setEnabled(false);
				txtFixedQty.setText("");
				if (settlementActive) {
					cbChargeOveruse1.setEnabled(getAccessLevel() == 0);
				}
				// Without standard delivery lines, changes per week falls back to delayed even
				// exchange.
				if (!hasStdDelLines) {
					rbDelayedEvenExchange.setSelected(true);
				}
				// Billing method 1 cannot be combined with a fixed delivery scheme under changes
				// per week.
				rbFixedDeliveryScheme.setEnabled((getAccessLevel() == 0) && normalSize && (cmbBillingMethod.getSelectedOption() != 1));
				cbChargeWashesOnlyCOG1.setEnabled((getAccessLevel() == 0) && cogEnabled);
				cbChargeWashesOnlyCOG1.setSelected(cogEnabled);
				cbChargeWash.setEnabled(getAccessLevel() == 0 && rbChangesPerWeek.isSelected());
				if (!rbChangesPerWeek.isSelected()) {
					cbChargeWash.setSelected(false);
				}
				
				updatePrices(true);
			}

			if (ie.getSource() == rbRealQty5) {
				cbChargeOveruse5.setEnabled(false);
				cbChargeOveruse5.setSelected(false);
			}
								
			if (ie.getSource() == rbChangesPerWeek5) {
				cbChargeOveruse5.setEnabled((getAccessLevel() == 0));
			}
							
			// Minimum turnaround and minimum quantity exclude each other. The unselected value is
			// reset to 0 and disabled. Under-use method 4 keeps the turnaround as a real number in
			// txtMinTurnAround, while the other methods keep it as an integer in the spinner.
			if (ie.getSource() == rbMinTurnArround) {
				if (underUseMethod == 4) {
					txtMinTurnAround.setEnabled(getAccessLevel() == 0);
				} else {
					spMinTurnArround.setEnabled(getAccessLevel() == 0);
				}
				spMinQuantity.setIntValue(0);
				spMinQuantity.setEnabled(false);
			}
								
			if (ie.getSource() == rbMinQuantity) {
				if (underUseMethod == 4) {
					txtMinTurnAround.setValue(0.0);
					txtMinTurnAround.setEnabled(false);
				} else {
					spMinTurnArround.setIntValue(0);
					spMinTurnArround.setEnabled(false);
				}
				spMinQuantity.setEnabled(getAccessLevel() == 0);
			}
								
			if (ie.getSource() == rbDelayedEvenExchange) {
				cmbReturnMerchandise.setEnabled(getAccessLevel() == 0);
				if (prod != null && cust != null) {
					// The default return method is copied from the customer, linen for type 1 and
					// garments for type 2, except in mode 3.
					if (prod.getTypeOfMerchandise() == 1 && getMode() != 3) {
						cmbReturnMerchandise.setSelectedOption(cust.getReturnLinen());
					}
					if (prod.getTypeOfMerchandise() == 2 && getMode() != 3) {
						cmbReturnMerchandise.setSelectedOption(cust.getReturnGarments());
					}
				}
				// allowFreqRelatedPrice 0 forces frequency-related pricing off. 1 lets level-0
				// users set it. Any other value leaves the checkbox as it is.
				if (allowFreqRelatedPrice == 0) {
					cbDelFreqRelatedPricing.setEnabled(false);
					cbDelFreqRelatedPricing.setSelected(false);
				} else if (allowFreqRelatedPrice == 1) {
					cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
				}
				cbStraightEvenExchange.setEnabled(false);
				cbStraightEvenExchange.setSelected(false);
				
				cbSeasonRelated.setEnabled(getAccessLevel() == 0 && prod!=null && prod.getTypeOfMerchandise()==2);
				cbSeasonRelated.setSelected(false);
			}
								
			if (ie.getSource() == rbFixedDeliveryScheme) {
				cmbReturnMerchandise.setEnabled(false);
				cmbReturnMerchandise.setSelectedItem(null);
				cbDeeDeliveryFrequency.setSelected(false);
				cbDeeDeliveryFrequency.setEnabled(false);
				
				cmbDeliveryScheme.setVisible(false);
				cmbDeliveryScheme.setNotNull(false);
				cmbDeliveryScheme.setSelectedItem(null);
				txtDeliveryScheme.setVisible(true);
				displayDeliveryScheme();
				
				// Allowed days are cleared first, so a product or customer that is missing leaves
				// no days selectable instead of the previous product's days.
				dfAllWeek.setAllowedValues(null,null);
				if ( cust != null && prod != null) {
					ArrayList defaultDeliveryDays;
					if ( prod.getTypeOfMerchandise() == 2) {
						defaultDeliveryDays = cust.getGarmentDeliveryDays();
					} else {
						defaultDeliveryDays = cust.getLinenDeliveryDays();
					}
					dfAllWeek.setAllowedValues(defaultDeliveryDays,null);
					// The line's saved delivery days are restored over the customer defaults when
					// present.
					if(((ProductListPerCustomer)currentObject).getDeliveryDays()!=null) {
						dfAllWeek.setDeliveryDays(((ProductListPerCustomer)currentObject).getDeliveryDays());
					}	
				}

				cbSeasonRelated.setEnabled(getAccessLevel() == 0 && prod!=null && prod.getTypeOfMerchandise()==2);
				cbStraightEvenExchange.setEnabled(getAccessLevel() == 0);
				cbDelFreqRelatedPricing.setEnabled((getAccessLevel() == 0) && (prod != null) && (prod.getTypeOfMerchandise() != 2));

				tableChanged(null);
			}

			if (ie.getSource() == cmbReturnMerchandise) {
				// The delivery-frequency checkbox is unchecked whenever the selected return method
				// cannot carry a delivery scheme, so no hidden selection survives.
				boolean b = ((getAccessLevel() == 0) && ProductListPerCustomer.isReturnMerchandiseForDeeDeliveryScheme(cmbReturnMerchandise.getSelectedOption()));
				if (!b) {
					cbDeeDeliveryFrequency.setSelected(false);
				}
				cbDeeDeliveryFrequency.setEnabled(b);								
				// Return option 7 follows a delivery scheme. Only then is the scheme combo shown
				// and required, and rent option 5 offered, provided neither BM2 excess nor
				// under-use is active.
				boolean isAccordingToDelSch = (cmbReturnMerchandise.getSelectedOption() == 7);
				cmbCalcRentEvery.setOptionVisible(
					5, 
					!hasBM2Excess && !hasUnderUse && isAccordingToDelSch);
				if(isAccordingToDelSch) {
					cmbDeliveryScheme.setVisible(true);
					cmbDeliveryScheme.setNotNull(true);
					txtDeliveryScheme.setVisible(false);
				} else {
					cmbDeliveryScheme.setVisible(false);
					cmbDeliveryScheme.setNotNull(false);
					cmbDeliveryScheme.setSelectedItem(null);
					txtDeliveryScheme.setVisible(true);
					dfAllWeek.setAllowedValues(null,null);
					if ( cust != null && prod != null) {
						ArrayList defaultDeliveryDays;
						if ( prod.getTypeOfMerchandise() == 2) {
							defaultDeliveryDays = cust.getGarmentDeliveryDays();
						} else {
							defaultDeliveryDays = cust.getLinenDeliveryDays();
						}
						dfAllWeek.setAllowedValues(defaultDeliveryDays,null);
						if(((ProductListPerCustomer)currentObject).getDeliveryDays()!=null) {
							dfAllWeek.setDeliveryDays(((ProductListPerCustomer)currentObject).getDeliveryDays());
						}	
					}
				}
			}
			
			if(ie.getSource() == cmbDeliveryScheme){
				// Assumes a scheme is selected and that custDeliverySchemes contains it. Lookup is
				// by ID through CustomerDeliverySchemePerWeek equality. A null selection or idx of
				// -1 would throw here.
				long crtDeliverySchemeID = ((DeliveryScheme)cmbDeliveryScheme.getSelectedItem()).getID();
				int idx = custDeliverySchemes.indexOf(new CustomerDeliverySchemePerWeek(crtDeliverySchemeID));
				ArrayList days = ((CustomerDeliverySchemePerWeek)custDeliverySchemes.get(idx)).getAllDays();
				ArrayList defaultDeliveryDays = null;
				garmentDeliveryDaysNotDefined = false;
				linenDeliveryDaysNotDefined = false;
				if ( cust != null && prod != null) {
					if ( prod.getTypeOfMerchandise() == 2) {
						defaultDeliveryDays = cust.getGarmentDeliveryDays();
					} else {
						defaultDeliveryDays = cust.getLinenDeliveryDays();
					}
					// Flags record that the customer has no default days for this merchandise
					// type, where null and an empty list count the same.
					if((defaultDeliveryDays == null || defaultDeliveryDays.size() <1 )&& prod.getTypeOfMerchandise() == 2) {
						garmentDeliveryDaysNotDefined = true;
					}
					if((defaultDeliveryDays == null || defaultDeliveryDays.size() <1 )&& prod.getTypeOfMerchandise() != 2) {
						linenDeliveryDaysNotDefined = true;
					}
				}
				// Saved delivery days are kept only when the line had no stored scheme or the
				// stored scheme is the one now chosen. Otherwise the days are rebuilt fresh from
				// the new scheme.
				if(((ProductListPerCustomer)currentObject).getDeliveryDays()!=null) {
					if ((((ProductListPerCustomer)currentObject).getDeeDeliveryScheme() != null)
					&& (crtDeliverySchemeID == ((ProductListPerCustomer)currentObject).getDeeDeliveryScheme().getID()) 
					|| (((ProductListPerCustomer)currentObject).getDeeDeliveryScheme() == null) ){
						dfAllWeek.setAllowedValues(days,defaultDeliveryDays);
						dfAllWeek.setDeliveryDays(((ProductListPerCustomer)currentObject).getDeliveryDays());
					}
					else{
						ArrayList deliveryDays = new ArrayList(days.size());
						Iterator it = days.iterator();
						while(it.hasNext()){
							deliveryDays.add(new DeliveryDay((Day)it.next()));
						}
						dfAllWeek.setAllowedValues(days,defaultDeliveryDays);
						dfAllWeek.setDeliveryDays(deliveryDays);
					}	
				}
				else{
					// For a line with no saved days, each scheme day also carries its
					// active-in-future flag into the new DeliveryDay. The rebuild above does not
					// copy it.
					ArrayList deliveryDays = new ArrayList(days.size());
					Iterator it = days.iterator();
					while(it.hasNext()){
						Day day = (Day)it.next();
						DeliveryDay deliveryDay = new DeliveryDay(day) ;
						deliveryDay.setActiveInFuture(day.isActiveInFuture());
						deliveryDays.add(deliveryDay);
					}
					dfAllWeek.setAllowedValues(days,defaultDeliveryDays);
					dfAllWeek.setDeliveryDays(deliveryDays);
				}
				
			}
							
			if (ie.getSource() == cmbCalcRentEvery) {
				// Automatic replacement difference only applies when rent is calculated every
				// period option 2, and is cleared otherwise.
				if (cmbCalcRentEvery.getSelectedOption() == 2) {
					cbAutoReplacementDifference.setEnabled(getAccessLevel() == 0);
				} else {
					cbAutoReplacementDifference.setEnabled(false);
					cbAutoReplacementDifference.setSelected(false);
				}
			}
			if(hasCleanroomBatches) {
				if(ie.getSource() == cmbSubcontractor) {
					// Assumes a subcontractor is selected. A null selection would throw before the
					// treatments refresh.
					cmbTreatmentsPerSubcontractor.refresh(((Subcontractor)cmbSubcontractor.getSelectedItem()).getID());	
				}
			}
			
		}

	};
}
