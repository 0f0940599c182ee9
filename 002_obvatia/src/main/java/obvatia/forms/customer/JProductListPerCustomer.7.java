package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Subcontractor;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.bl.product.WashingProcess;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import javax.swing.event.TableModelListener;

/**
 * Edit form for one customer's product-list entry; it copies the on-screen settings back into a
 * ProductListPerCustomer when saving.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {
    
    private Customer cust = null;
    private boolean settlementActive;
    private boolean deliveryDaysUS = false;
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private SizeDefinitionComboBox cmbSizeDefinition;
    private FinishingMethodComboBox cmbFinishingMethod;
    private JABSDateField dfStartDate;
    public JABSDateField dfEndDate;
    
    private JABSOptionsComboBox cmbBillingMethod;
    private ResidualValueSchemeComboBox cmbResidualValueScheme;
    private JABSCheckBox cbResetRvUponReissue;
    private JABSOptionsComboBox cmbEndRentDateMethod;
    private JABSCheckBox cbMinResidualValueAmount;
    private ResidualValueSchemeComboBox cmbDepreciationLossScheme;
    private JABSRedisplayField txtFixedQty;
    private JABSRadioButton rbChangesPerWeek;
    private JABSCheckBox cbChargeOveruse1;
    private JABSCheckBox cbDelFreqRelatedPricing;
    private JABSCheckBox cbChargeWashesOnlyCOG1;
    private JABSCheckBox cbChargeWash;
    private JABSCheckBox cbUserFixedNumbersOfWearers;
    private ABSRBBtnGroup btnGroupInvBillingTypeBM2;
    
    private JABSSpinField spMinTurnArround;
    private JABSRealTextField txtMinTurnAround;
    private JABSSpinField spMinQuantity;
    private JABSOptionsComboBox cmbCalcRentEvery;
    private JABSCheckBox cbAutoReplacementDifference;
    private ABSRBBtnGroup rbChargeExcess;
    private JABSCheckBox cbChargeLossForPool;
    
    private ABSRBBtnGroup rbPriceUsage;
    
    //billing method 3 fields
    private ABSRBBtnGroup btnGroupInvBillingType;
    private JABSCheckBox cbChargeLossForNotReturnedPool;
    private JABSCheckBox cbChargeOveruse3;
    private JABSSpinField spAfterDeprecCharge;
    private JABSCheckBox cbChargeWashesOnlyCOG3;
    private JABSOptionsComboBox cmbChargeWashesFor3;
    private JABSCheckBox cbInvoiceFrequencyRelatedRentPrice;
    private JABSCheckBox cbInvWashBasedOnSoil;
    private JABSSpinField spAfterWeeks;
    private JABSSpinField spAfterDays;
    private JABSSpinField spAfterDaysBM2;
    private JABSOptionsComboBox cmbChargeRentNotReturned;
    
    private JABSCheckBox cbFreeCleanChange;
    private boolean hasFreeCleanChange;
    
    private JABSOptionsComboBox cmbChargeWashesFor4;
    private ABSRBBtnGroup btnChargeWashesOnlyCOG4;
    
    private JABSCheckBox cbChargeLossForNotReturnedPoolCOG4;
    private JABSSpinField spAfterDaysCOG4;
    
    // billing method 5 fields
    private JABSRadioButton rbChangesPerWeek5;
    private JABSCheckBox cbChargeOveruse5;
    private JABSCheckBox cbChargeWashesOnlyCOG5;
    private JABSCheckBox cbReturnStockAllowed5;
    
    private transient PricesContainer pricesContainer;
    
    private JABSRadioButton rbDelayedEvenExchange;
    private JABSCheckBox cbStraightEvenExchange;
    private JABSCheckBox cbDeeDeliveryFrequency;
    private JABSOptionsComboBox cmbReturnMerchandise;
    private SeasonTypeComboBox cmbSeasonType;
    private JABSOptionsComboBox cmbSeasonalRent;
    private JABSCheckBox cbChargeRentInactive;
    private DeliverySchemeComboBox cmbDeliveryScheme;
    private JProductDeliveryDays dfAllWeek;
    private JABSOptionsComboBox cmbSoilCountMethod;
    
    
    private JABSCheckBox cbCleanCounted;
    
    private JABSCheckBox cbOnSiteInventoryCount;
    
    private JABSCheckBox cbSRCChargeRent;
    private JABSCheckBox cbChargeResValueNewOnly;
    
    private JABSCheckBox cbCodeUniquely;
    
    private JABSCheckBox cbAutomaticSales;
    private JABSCheckBox cbCustomerRelated;
    private JABSCheckBox cbAutoReplAfterLifeTime;
    private JABSCheckBox cbAllowSales;
    
    
    private transient CBRBGroup cbrbSystematicReplacement;
    private JABSRealTextField dfPercOfSoilCount;
    private JABSRealTextField dfPercOfCircInv;
    private JABSNumberTextField dfFixedQtyInventory;
    private JABSRealTextField dfPercOfBilledQty;
    private JABSCheckBox cbDeliverReplaceQty;
    private JABSOptionsComboBox cmbCalculateEvery;
    
    private JABSStringTextField txtCode;
    private JABSStringTextField txtDescription;
    private JABSStringTextField txtLocation;
    private JABSCheckBox cbUniqueLocation;
    private JABSSpinField spSpecificBundleSize;
    
    private JABSSpinField spMaxWashes;
    private int noOfWashesNoCheckpoint;
    
    
    /**
     * Writes every field of the screen into the given ProductListPerCustomer. Nothing is written
     * when no customer is loaded, so the object keeps its previous values. The billing-method
     * switch runs first, because later steps read the billing method and product set here.
     */
    protected void mapScreenToObject(PersistentObject po) {
        ProductListPerCustomer plc = (ProductListPerCustomer) po;
        
        // Without a customer there is no customer ID to attach, and the delivery-day and insurance
        // defaults below depend on it, so the whole mapping is skipped.
        if( cust == null ) {
            return;
        }
        
        plc.setCustomerID(cust.getID());
        
        // Customers whose master account restricts products pick from a limited combo box; all
        // others use the free product search field.
        if( !hasMasterAccountRestrictOnProduct(cust) ){
            plc.setProduct(srfProduct.getSelectedProduct());
        } else {
            plc.setProduct((Product) cmbProduct.getSelectedItem());
        }
        plc.setSizeDefinition((SizeDefinition) cmbSizeDefinition.getSelectedItem());
        plc.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
        plc.setDateActive(dfStartDate.getSQLDate());
        plc.setDateInactive(dfEndDate.getSQLDate());
        plc.setBillingMethod(cmbBillingMethod.getSelectedOption());
        ((ProductListPerCustomer) getObject()).setBillingMethod(cmbBillingMethod.getSelectedOption());
        
        // Each billing method fills only its own fields and resets the shared ones it does not
        // use. For example, every method except 2 sets the minimum quantity and turn-around to
        // zero, so stale values from another method are not kept. A method outside 1 to 5 touches
        // none of these fields.
        switch( plc.getBillingMethod() ) {
            case 1:
                plc.setChangesPerWeek(rbChangesPerWeek.isSelected());
                // The over-use flag is only written while settlement is active; otherwise the
                // stored value stays as it was.
                if(settlementActive){
                    plc.setChargeOverUse(cbChargeOveruse1.isSelected());
                }
                plc.setRentPriceFrequency(cbDelFreqRelatedPricing.isSelected());
                plc.setBm1FixedWearers(cbUserFixedNumbersOfWearers.isSelected());
                plc.setChargeWashesPack(1);
                // -999 is the value for "no fixed quantity". A fixed quantity is only read when
                // changes-per-week is off and the field has text. Non-numeric text makes
                // Integer.parseInt throw.
                if( !plc.isChangesPerWeek() && txtFixedQty.getText().length() > 0 ) {
                    plc.setFixedQuantity(Integer.parseInt(txtFixedQty.getText()));
                } else {
                    plc.setFixedQuantity(-999);
                }
                
                // This system setting takes precedence over COG. COG alone stores 3 for a checked
                // box, while the setting stores 1. If neither applies, 0 is stored.
                if( cogEnabled && !systemSettingChargeWashChGPerWeek ) {
                    plc.setChargeWashesOnlyForCOG((cbChargeWashesOnlyCOG1.isSelected() ? 3 : 0));
                } else if( systemSettingChargeWashChGPerWeek ) {
                    plc.setChargeWashesOnlyForCOG((cbChargeWash.isSelected() ? 1 : 0));
                } else {
                    plc.setChargeWashesOnlyForCOG(0);
                }
                
                plc.setPriceUsage(0);
                plc.setMinimumQuantity(0);
                plc.setMinimumTurnAround(0d);
                
                break;
            case 2: {
                plc.setMinimumQuantity(spMinQuantity.getIntValue());
                // Under-use method 4 allows a fractional minimum turn-around from the real-number
                // field; any other method takes a whole number from the spinner.
                plc.setMinimumTurnAround(underUseMethod == 4 ? txtMinTurnAround.getValue() : spMinTurnArround.getIntValue());
                plc.setMinFrequency(cmbCalcRentEvery.getSelectedOption());
                plc.setChargeWashesPack(1);
                plc.setChargeWashesOnlyForCOG(0);
                plc.setFixedQuantity(-999);
                plc.setPriceUsage(0);
                plc.setInventoryBillingType(btnGroupInvBillingTypeBM2.getSelectedValue());
                // When BM2 excess is not available, the charge-excess value is always 0.
                plc.setChargeExcess(hasBM2Excess ? rbChargeExcess.getSelectedValue() : 0);
                // The unique-pool loss days are only stored when the spinner exists and is shown;
                // otherwise the earlier value remains.
                if (spAfterDaysBM2 != null && spAfterDaysBM2.isVisible() ) {
                    plc.setChargeLossUniquePoolDays(spAfterDaysBM2.getIntValue());
                }
                
                // A disabled loss-for-pool box counts as unchecked, even if it still shows a tick.
                plc.setChargeLossForPool(cbChargeLossForPool.isEnabled() && cbChargeLossForPool.isSelected());
                break;
            }
            case 3:
                plc.setInventoryBillingType(btnGroupInvBillingType.getSelectedValue());
                if(settlementActive){
                    plc.setChargeOverUse(cbChargeOveruse3.isSelected());
                }
                plc.setPercentageAfterDepreciation(spAfterDeprecCharge.getIntValue());
                // A hidden pack selector means the default pack of 1.
                if( cmbChargeWashesFor3.isVisible() ) {
                    plc.setChargeWashesPack(cmbChargeWashesFor3.getSelectedOption());
                } else {
                    plc.setChargeWashesPack(1);
                }
                plc.setChargeWashesOnlyForCOG((cbChargeWashesOnlyCOG3.isSelected() ? 1 : 0));
                plc.setFixedQuantity(-999);
                // A price-usage choice only counts when the billing-3 price type is non-zero;
                // otherwise 0 is stored.
                if( bill3PriceType != 0 ) {
                    plc.setPriceUsage(rbPriceUsage.getSelectedValue());
                } else {
                    plc.setPriceUsage(0);
                }
                plc.setInvoiceFreqRelatedRentPrice(cbInvoiceFrequencyRelatedRentPrice.isSelected() && cbInvoiceFrequencyRelatedRentPrice.isEnabled());
                plc.setMinimumQuantity(0);
                plc.setMinimumTurnAround(0d);
                // Hidden controls leave the stored values unchanged instead of resetting them.
                if (spAfterWeeks.isVisible()) plc.setChargeRentNoReturnPoolAfterWeeks(spAfterWeeks.getIntValue());
                if (cmbChargeRentNotReturned.isVisible()) plc.setChargeRentNotReturned(cmbChargeRentNotReturned.getSelectedOption());
                plc.setChargeLossForPool(cbChargeLossForNotReturnedPool.isSelected());
                if (spAfterDays != null && spAfterDays.isVisible()) {
                    plc.setChargeLossUniquePoolDays(spAfterDays.getIntValue());
                }
                
                break;
            case 4:
                if( cmbChargeWashesFor4.isVisible() ) {
                    plc.setChargeWashesPack(cmbChargeWashesFor4.getSelectedOption());
                } else {
                    plc.setChargeWashesPack(1);
                }
                plc.setChargeWashesOnlyForCOG(btnChargeWashesOnlyCOG4.getSelectedValue());
                plc.setFixedQuantity(-999);
                plc.setPriceUsage(0);
                plc.setMinimumQuantity(0);
                plc.setMinimumTurnAround(0d);
                // A visible, checked not-returned-pool box switches inventory billing type to 5
                // and turns on pool loss with its day count. Otherwise both are reset, to 0 and
                // false.
                if( cbChargeLossForNotReturnedPoolCOG4.isVisible() && cbChargeLossForNotReturnedPoolCOG4.isSelected() ) {
                    plc.setInventoryBillingType(5);
                    plc.setChargeLossUniquePoolDays(spAfterDaysCOG4.getIntValue());
                    plc.setChargeLossForPool(true);
                } else {
                    plc.setInventoryBillingType(0);
                    plc.setChargeLossForPool(false);
                }
                break;
            case 5:
                plc.setChangesPerWeek(rbChangesPerWeek5.isSelected());
                plc.setChargeOverUse(cbChargeOveruse5.isSelected());
                plc.setChargeWashesOnlyForCOG(cbChargeWashesOnlyCOG5.isSelected() ? 3 : 0);
                plc.setReturnStockAllowed(cbReturnStockAllowed5.isSelected());
                plc.setFixedQuantity(-999);
                plc.setPriceUsage(0);
                plc.setMinimumQuantity(0);
                plc.setMinimumTurnAround(0d);
        }
        
        // Washing based on soil count only applies to billing method 3. When the setting is fixed
        // and the box is enabled, the fixed setting value wins over what the box shows.
        if(plc.getBillingMethod() == 3) {
            plc.setInvWashBasedOnSoil((invWashBasedOnSoilCountFixed && cbInvWashBasedOnSoil.isEnabled()) ? invWashBasedOnSoilCount : (cbInvWashBasedOnSoil.isSelected()));
        } else {
            plc.setInvWashBasedOnSoil(false);
        }
        
        plc.setResidualValueScheme((ResidualValueScheme) cmbResidualValueScheme.getSelectedItem());
        plc.setResetRvUponReissue(cbResetRvUponReissue.isSelected() ? 1 : 0);
        plc.setMinResidualValueAmount(cbMinResidualValueAmount.isSelected());
        // The end-rent date method is only stored when the setting equals 1; otherwise the old
        // value is kept.
        if( settingPLPCDETERMINEENDRENTDATE == 1 ) {
            plc.setEndRentDateMethod(cmbEndRentDateMethod.getSelectedOption());
        }
        plc.setDepreciationLossScheme((ResidualValueScheme) cmbDepreciationLossScheme.getSelectedItem());
        
        // A return-merchandise option is only kept with a delayed even exchange. Without one, 0 is
        // stored.
        if( rbDelayedEvenExchange.isSelected() ) {
            plc.setDelayedEvenExchange(cmbReturnMerchandise.getSelectedOption());
        } else {
            plc.setDelayedEvenExchange(0);
        }
        
        // A delivery scheme only belongs to return-merchandise option 7. In every other case it is
        // cleared to null, so no scheme is left behind.
        if( rbDelayedEvenExchange.isSelected() && cmbReturnMerchandise.getSelectedOption() == 7 ) {
            plc.setDeeDeliveryScheme((DeliveryScheme) cmbDeliveryScheme.getSelectedItem());
        } else {
            plc.setDeeDeliveryScheme(null);
        }
        
        plc.setDeeDeliveryFrequency(cbDeeDeliveryFrequency.isSelected() ? 1 : 0);
        
        plc.setSeasonType((SeasonType) cmbSeasonType.getSelectedItem());
        plc.setSeasonalRent(cmbSeasonalRent.getSelectedOption());
        plc.setChargeRentInactiveSeason(cbChargeRentInactive.isSelected());
        
        plc.setStraightEvenExchange(cbStraightEvenExchange.isSelected());
        // The delivery days picked on screen are the default. They are replaced right below unless
        // US delivery days are used.
        plc.setDeliveryDays(dfAllWeek.getDeliveryDays());
        
        // Products with merchandise type 2 take the customer's garment delivery days; every other
        // type takes the linen delivery days.
        if( !deliveryDaysUS && plc.getProduct() != null && cust != null ) {
            plc.setDeliveryDays((plc.getProduct().getTypeOfMerchandise() == 2) ? cust.getGarmentDeliveryDays() : cust.getLinenDeliveryDays());
        }
        
        plc.setAutoReplacementDifference(cbAutoReplacementDifference.isSelected());
        plc.setCodeUniquely(cbCodeUniquely.isSelected());
        plc.setCleanCount(cbCleanCounted.isSelected());
        // With no soil-count method selected, 0 is stored.
        if( cmbSoilCountMethod.getSelectedItem() != null ){
            plc.setSoilCountMethod(cmbSoilCountMethod.getSelectedOption());
        } else{
            plc.setSoilCountMethod(0);
        }
        
        plc.setAutomaticSales(cbAutomaticSales.isSelected());
        plc.setCustomerRelated(cbCustomerRelated.isSelected());
        plc.setAutoReplAfterLifeTime(cbAutoReplAfterLifeTime.isSelected());
        if( hasRelatedLoanBilling ) {
            plc.setAllowSales(cbAllowSales.isSelected() ? 1 : 0);
        }
        plc.setOnSiteInventoryCount(cbOnSiteInventoryCount.isSelected());
        plc.setSrcMethod(cbrbSystematicReplacement.getSelectedValue());
        plc.setSrcPercentageSoilCount((float) dfPercOfSoilCount.getValue());
        plc.setSrcPercentageInventory((float) dfPercOfCircInv.getValue());
        plc.setSrcQuantity((int) dfFixedQtyInventory.getValue());
        if( hasRAS ) {
            plc.setSrcPercentageBilledQty((float) dfPercOfBilledQty.getValue());
        }
        plc.setDeliverReplaceQty(cbDeliverReplaceQty.isSelected());
        plc.setSrcFrequency(cmbCalculateEvery.getSelectedOption());

        if (chargeResValueForGrade != 0) {
            plc.setChargeResValueNewOnly(cbChargeResValueNewOnly.isSelected());
        }

        plc.setCustomCode(txtCode.getText());
        plc.setCustomDescription(txtDescription.getText());
        
        // Empty custom code and description are stored as null rather than "".
        if( (plc.getCustomCode() != null) && ("".equals(plc.getCustomCode())) ) {
            plc.setCustomCode(null);
        }
        
        if( (plc.getCustomDescription() != null) && ("".equals(plc.getCustomDescription())) ) {
            plc.setCustomDescription(null);
        }
        
        plc.setLocation(txtLocation.getText());
        // The location check runs after the location has been written to the object.
        checkLocation();
        plc.setUniqueLocation(cbUniqueLocation.isSelected());
        plc.setCustomBundleSize(spSpecificBundleSize.getIntValue());
        
        // Without treatment check, the maximum washes and special-treatment washes come from the
        // spinners. With it, the treatment check scheme set further down applies instead.
        if( useTreatmentCheck == 0 ) {
            plc.setMaxWashes(spMaxWashes.getIntValue());
            plc.setNumberWashesSpecialTreatment(spWashesSpecialTreatment.getIntValue());
        }
        
        
        
        plc.setSoilWeight(dfAvgWeight.getValue());
        plc.setQtyFreeOfCharge(spQtyFreeOfCharge.getIntValue());
        
        plc.setFreeQtyFrequency(btnGroupFreeOfChargeFreqency.getSelectedValue());
        // When the customer has no wearer budget, the budget is 0 and both kinds of modification
        // are allowed. The same "allowed" default applies when the feature is off altogether.
        if( useWearerGarmentsBudget ) {
            if( cust == null || cust.isWearerGarmentsBudget() ) {
                plc.setWearerGarmentsBudgetValue(spValueWearerBudget.getIntValue());
                plc.setAllowModificationsForSales(cbAllowModificationsForSales.isSelected());
                plc.setAllowModificationsForRent(cbAllowModificationsForRent.isSelected());
                
            } else {
                plc.setWearerGarmentsBudgetValue(0);
                plc.setAllowModificationsForSales(true);
                plc.setAllowModificationsForRent(true);
                
            }
        } else {
            plc.setAllowModificationsForSales(true);
            plc.setAllowModificationsForRent(true);
        }
        plc.setEmblemTemplate((EmblemTemplate) cmbEmblemTemplate.getSelectedItem());
        
        // An unchecked bulk put-up box stores put-up type 0, whatever the combo box shows.
        if( !cbBulkPutUp.isSelected() ) {
            plc.setSpecificPutUpType(0);
        } else {
            plc.setSpecificPutUpType(cmbBulkPutUp.getSelectedOption());
        }
        
        plc.setWashProcess((WashingProcess) cmbWashingProcess.getSelectedItem());
        plc.setFinishingCode((FinishingCode) cmbFinishingCode.getSelectedItem());
        
        // An empty EAN field is stored as 0. Filled text that is not numeric makes Long.parseLong
        // throw.
        if( dfEANNumber.isFilled() ) {
            plc.setEANNumber(Long.parseLong(dfEANNumber.getText()));
        } else {
            plc.setEANNumber(0L);
        }
        
        if( hasEdiFakt && txtNANNumber.isFilled() ) {
            plc.setNANNumber(txtNANNumber.getValue());
        }
        
        plc.setGainReason((GainLostReason) cmbGainReason.getSelectedItem());
        plc.setGainedFrom((Competitor) cmbGainCompetitor.getSelectedItem());
        plc.setLostReason((GainLostReason) cmbLostReason.getSelectedItem());
        plc.setLostTo((Competitor) cmbLostCompetitor.getSelectedItem());
        plc.setSalesPerson(srfSalesPerson.getSelectedEmployee());
        plc.setCommissionPayable(cbCommissionPayable.isSelected());
        plc.setSalesEmployee2(srfSalesEmployee2.getSelectedEmployee());
        plc.setBudgetRelevant(cbBudgetRelevant.isSelected());
        plc.setDepositStockAllowed(cbAllowDepositStock.isSelected());
        
        // Without deposit stock, the location and charge percentage are cleared so that old values
        // are not kept.
        if( cbAllowDepositStock.isSelected() ) {
            plc.setDepositStockLocation(txtDepositStockLocation.getText());
            plc.setDepositStockChargePercentage(dfDepositStockChargePerc.getValue());
        } else {
            plc.setDepositStockLocation(null);
            plc.setDepositStockChargePercentage(0.0);
        }
        
        plc.setAllowToReplace(cbAllowToReplace.isSelected());
        plc.setSortAddress(txtSortAddress.getText());
        plc.setRemark(txtRemark.getText());
        
        if( hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI ) {
            plc.setBudgetUsage(btnGroupBudgetUsage.getSelectedValue());
            
            // A customer budget definition only applies without BI budgeting. The combo box gets
            // the parent object first so it refers to this entry.
            if( (hasTextileControlling || hasBudgetMGMInvoiceing) && !hasBudgetBI ) {
                cmbCustomerBudgetDef.setParentPlpc(plc);
                plc.setCustomerBudegetDef((CustomerBudgetDefinition) cmbCustomerBudgetDef.getSelectedItem());
            }
        }
        
        if( hasSelfPayingClients ) {
            plc.setSelfPayment(rbSelfPayment.getSelectedValue());
        }
        
        plc.setGdImportRelevant(cbGDImportRelevant.isSelected());

        if( hasSRCRent ) {
            // SRC rent is charged (1) only when the box exists, is enabled and is checked; every
            // other case stores 0.
            plc.setSrcChargeRent((cbSRCChargeRent != null && cbSRCChargeRent.isEnabled() && cbSRCChargeRent.isSelected()) ? 1 : 0);
        } else {
            plc.setSrcChargeRent(0);
        }
        
        if( hasFillPercentage ) {
            // A fill percentage is only stored when its box is enabled and checked; otherwise null
            // is stored, meaning there is no specific value.
            plc.setSpecificFillPercentage((cbSpecificFillPercentage.isEnabled() && cbSpecificFillPercentage.isSelected()) ? (Integer) spSpecificFillPercentage.getValue() : null);
        } else {
            plc.setSpecificFillPercentage(null);
        }
        
        
        // A rent business unit needs a real ID above 0. With billing method 4 and the "*" size
        // definition it is always cleared.
        if( (BusinessUnit) cmbRentBU.getSelectedItem() != null && ((BusinessUnit) cmbRentBU.getSelectedItem()).getID() > 0 && !(cmbBillingMethod.getSelectedOption() == 4 && "*".equals(cmbSizeDefinition.getSelectedItem())) ) {
            plc.setRentBusinessUnit((BusinessUnit) cmbRentBU.getSelectedItem());
        } else {
            plc.setRentBusinessUnit(null);
        }
        
        plc.setCommissionEndDate(dfCommissionEndDate.getSQLDate());
        
        // With image care, the value is only reset to 0 for products where image care is not
        // enabled; otherwise the stored value is kept. With easy care, a checked box copies the
        // customer's garment insurance.
        if( hasImageCare ) {
            if( !imageCareEnabled(plc.getProduct()) ) {
                plc.setImageCare(0);
            }
        } else if( hasEasyCare ) {
            plc.setImageCare(cbEasyCare.isSelected() ? cust.getGarmentInsurance() : 0);
        } else {
            plc.setImageCare(0);
        }
        
        if( hasORS ) {
            plc.setDeliveryLabelLayout((LabelLayout) cmbDeliveryLabelLayout.getSelectedItem());
        }
        
        if( useTreatmentCheck != 0 ) {
            plc.setTreatmentCheckScheme((TreatmentCheckScheme) cmbTreatmentCheckScheme.getSelectedItem());
        }
        
        if( hasCleanroomBatches ) {
            plc.setSterilisationRequired(cbSterilisationRequired.isSelected());
            
            if( cbSterilisationRequired.isSelected() ) {
                if( (TreatmentsPerSubcontractor) cmbTreatmentsPerSubcontractor.getSelectedItem() != null ) {
                    plc.setTreatmentPerSubcontractor((TreatmentsPerSubcontractor) cmbTreatmentsPerSubcontractor.getSelectedItem());
                }
                // The subcontractor is set on the treatment object only when both a subcontractor
                // and a treatment exist.
                if( cmbSubcontractor.getSelectedItem() != null && plc.getTreatmentPerSubcontractor() != null ) {
                    plc.getTreatmentPerSubcontractor().setSubcontractor((Subcontractor) cmbSubcontractor.getSelectedItem());
                }
            }
        }
        
        if( hasRouteAssistant ) {
            plc.setConfirmProductOnPda(cmbConfirmProductOnPda.getSelectedOption());
        }
        
        if( hasCustomerProductConversion ) {
            ProductConversion pc = plc.getProductConversion();
            if( pc != null ) {
                // When conversion is switched off, the existing conversion is pushed to the
                // maximum date and given status 2. It is not removed.
                if( !cbConvert.isSelected() ) {
                    pc.setStartDate(ABSUtil.getABSMaxDate());
                    pc.setStatus(2);
                }
            }
        }
        // Return-to-stock option 3 is stored as 0; all other options are stored as they are.
        plc.setAllowReturnToStock(cmbAllowReturnToStock.getSelectedOption() == 3 ? 0 : cmbAllowReturnToStock.getSelectedOption());
        
        if( minMaxQtyToDeliverSetting > 0 ) {
            plc.setMinQtyToDeliver(spMinQtyToDeliver.getIntValue());
            plc.setMaxQtyToDeliver(spMaxQtyToDeliver.getIntValue());
        }
        plc.setShowFOCRentOnInvoice(cbShowFOCInv.isSelected());
        
        if( hasContractPo ) {
            plc.setContractPurchaseOrder((ContractPurchaseOrder) cmbPurchaseOrderNumber.getSelectedItem());
            plc.setContractPurchaseOrderLine((ContractPurchaseOrderLine) cmbPurchaseOrderLine.getSelectedItem());
        }
        plc.setOrderViaWeb(cbOrderViaWeb.isSelected());
        plc.setAllowPreWash(cbAllowPreWash.isSelected() ? 1 : 0);
        
        if( hasCentralStock ) {
            plc.setFixedStockRoom(cbFixedStockroom.isSelected());
            // A chosen stockroom is marked as defined at level 10 and copies the fixed flag set
            // just above. In modes 2 and 4 an unchecked box clears it; in other modes the old
            // value stays.
            if( cbStockroom.isSelected() && cmbStockroom.getSelectedItem() != null ) {
                plc.setDefaultStockroom((StockRoom) cmbStockroom.getSelectedItem());
                plc.getDefaultStockroom().setStockroomDefinedAtLevel(10);
                plc.getDefaultStockroom().setFixedStockroom(plc.isFixedStockRoom());
            } else if( (getMode() == 4) || (getMode() == 2) ){
                plc.setDefaultStockroom(null);
            }
        }
        
        // The default supplier is only changed in modes 1, 2 and 4 with the setting enabled. A
        // checked box with no supplier selected leaves it unchanged.
        if( (settingDEFINEDEFAULTSUPPLIERPLPC == 1) &&
                ((getMode() == 1) || (getMode() == 4) || (getMode() == 2)) &&
                cbDefaultSupplier.isSelected() && srfDefaultSupplier.getSupplier() != null ) {
            plc.setDefaultSupplier(srfDefaultSupplier.getSupplier());
        } else if( (settingDEFINEDEFAULTSUPPLIERPLPC == 1) &&
                ((getMode() == 1) || (getMode() == 4) || (getMode() == 2)) &&
                !cbDefaultSupplier.isSelected() ) {
            plc.setDefaultSupplier(null);
        }
        
        if( hasCustomerCostSpec ) {
            plc.setCustomerCostSpecification((CustomerCostSpecification) cmbCustomerCostSpecification.getSelectedItem());
        }
        
        if( hasServiceCosts ) {
            plc.setChargeServiceCosts(rbChargeServiceCosts.getSelectedValue());
            plc.setChargeServiceCostsFor(rbChargeServiceCostsFor.getSelectedValue());
        }

        /******** Ragged item changes **********/
        if( plc.getProduct() != null ){
            // Ragged-item actions only apply to merchandise types 1 and 2.
            if( (plc.getProduct().getTypeOfMerchandise() == 1) ||
                    (plc.getProduct().getTypeOfMerchandise() == 2)) {
                plc.setRaggedItemAction(cmbRaggedItemAction.getSelectedOption());
            }
        }

        // -999.0 means no internal calculation percentage: the feature is off or the field is
        // empty.
        plc.setInternalCalcPercentageLog(hasInternalCalc && txtInternalCalcLOG.isFilled() ? txtInternalCalcLOG.getValue() : -999.0);
        plc.setInternalCalcPercentageCog(hasInternalCalc && txtInternalCalcCOG.isFilled() ? txtInternalCalcCOG.getValue() : -999.0);

        // The value is set first and then cleared to null if bypass is unchecked, so only a
        // checked bypass keeps the count.
        if (noOfWashesNoCheckpoint > 0) {
            plc.setNoOfWashesNoCheckPoint(spNoOfWashesNoCheckPoint.getIntValue());
            if (!cbBypassCheckpoint.isSelected()) {
                plc.setNoOfWashesNoCheckPoint(null);
            }
        }

        if (hasRelatedLoanBilling) {
            plc.setNotChargeOutstandingLoans(cbNotChargeOutstandingLoans.isSelected());
        }
        
        // getting the current prices and wash prices
        ProductListPerCustomer plpcTemp = (ProductListPerCustomer) pricesContainer.getParentPO();
        if( plpcTemp != null ){
            plc.setAllWashCurrentPrices(plpcTemp.getAllWashCurrentPrices());
            plc.setCurrPrices(plpcTemp.getCurrPrices());
        }
        
        // In mode 4 both price lists are copied over too. The first entry of list 1 becomes the
        // current price under key 1, which assumes getCurrPrices returned a map.
        if( (getMode() == 4) && (plpcTemp != null) ){
            plc.setAllPrices(2, plpcTemp.getAllPrices(2));
            plc.setAllPrices(1, plpcTemp.getAllPrices(1));
            if( (plpcTemp.getAllPrices(1) != null) && !(plpcTemp.getAllPrices(1).isEmpty()) ){
                plc.getCurrPrices().put(1, plpcTemp.getAllPrices(1).get(0));
            }
        }

        // The second half of the condition makes it true when the setting is 0 and the default
        // flag is set, so auto soil is written for any non-zero setting or for the default case.
        if(  (autoSoilSystemSetting != 0) || ((autoSoilSystemSetting == 0) && isDefaultAutoSoilSystemSetting) ) {
            plc.setAutoSoil(cbrbAutoSoil.getSelectedValue());
            plc.setAutoSoilPercentage(dfAutoSoilPercentage.getValue());

            ArrayList autoSoilQuantities = new ArrayList();
            AutoSoilQuantity asq = null;

            // One quantity line per checked weekday, for example Monday and Friday checked gives
            // two lines. Unchecked days produce no line, and the previous list is replaced
            // completely.
            for(int i=0;i<7;i++) {
                if( cbAutoSoilDay[i].isSelected() ) {
                    asq = new AutoSoilQuantity();
                    asq.setDay(days[i]);
                    asq.setQuantity((int)txtAutoSoilQty[i].getValue());
                    autoSoilQuantities.add(asq);
                }
            }

            plc.setAutoSoilQuantityLines(autoSoilQuantities);
        }

        if( hasFreeCleanChange ) {
            plc.setFreeCleanChange(cbFreeCleanChange.isSelected());
        }
        if( hasFlexFields ) {
            // Flex fields are mapped last, so they see the object with all other fields already
            // set.
            jFlexComp.mapScreenToObject(plc);
        }
    }
}
