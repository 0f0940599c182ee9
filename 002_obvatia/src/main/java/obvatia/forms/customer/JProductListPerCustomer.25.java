package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SubcontractorComboBox;
import obvatia.forms.product.TreatmentsPerSubcontractorComboBox;
import obvatia.forms.product.WashingProcessComboBox;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JLabel;
import javax.swing.event.TableModelListener;

/**
 * Form for one customer's product-list entry; it listens to table-model changes and, through
 * MyCBListener, keeps dependent fields enabled only for access level 0.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {
    transient ABSResourceBundle res;
    private Customer cust = null;
    private boolean defaultOnSiteInventoryCount = false;
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private JABSOptionsComboBox cmbBillingMethod;
    private JABSCheckBox cbDelFreqRelatedPricing;
    private JABSCheckBox cbChargeWashesOnlyCOG1;
    private JABSCheckBox cbChargeWash;
    private JABSCheckBox cbUserFixedNumbersOfWearers;
    private JABSButton btnFixedWearersChanges;
    private JABSCheckBox cbAutoReplacementDifference;
    private JABSCheckBox cbChargeLossForNotReturnedPool;
    private JABSCheckBox cbChargeWashesOnlyCOG3;
    private JABSCheckBox cbInvoiceFrequencyRelatedRentPrice;
    private JABSSpinField spAfterDays;
    private JABSCheckBox cbChargeWashesOnlyCOG5;
    private transient PricesContainer pricesContainer;
    private JABSCheckBox cbStraightEvenExchange;
    private JABSCheckBox cbSeasonRelated;
    private SeasonTypeComboBox cmbSeasonType;
    private JABSCheckBox cbChargeRentInactive;
    private JABSCheckBox cbSoilCounted;
    private JABSOptionsComboBox cmbSoilCountMethod;
    private JABSRentalQtysField dfOnSiteInventory;
    private JABSCheckBox cbOnSiteInventoryCount;
    private JABSCheckBox cbCodeUniquely;
    private JABSCheckBox cbAutomaticSales;
    private JABSCheckBox cbAllowSales;
    private transient CBRBGroup cbrbSystematicReplacement;
    private JABSCheckBox cbSystematicReplacement;
    private JABSCheckBox cbDeliverReplaceQty;
    private JABSCheckBox cbSpecificBundleSize;
    private JABSSpinField spSpecificBundleSize;
    private JABSCheckBox cbMaxWashes;
    private JABSSpinField spMaxWashes;
    private JABSCheckBox cbBulkPutUp;
    private JABSOptionsComboBox cmbBulkPutUp;
    private JABSCheckBox cbWashingProcess;
    private WashingProcessComboBox cmbWashingProcess;
    private JABSCheckBox cbFinishingCode;
    private FinishingCodeComboBox cmbFinishingCode;
    private JABSCheckBox cbWashesSpecialTreatment;
    private JABSSpinField spWashesSpecialTreatment;
    private JABSCheckBox cbAllowDepositStock;
    private JABSStringTextField txtDepositStockLocation;
    private JABSRealTextField dfDepositStockChargePerc;
    private JLabel lblCalculatedRentPriceCurrency;
    private JABSRedisplayField txtCalculatedRentPrice;

    private boolean hasLossForPool;
    private boolean hasInvoicePerActivity;
    private int invoiceFrequencyNumber;
    private transient ABSRBBtnGroupModel rbPriceFrequencyNumber;

    private int useTreatmentCheck;

    private boolean hasORS;
    private JABSCheckBox cbDeliveryLabelLayout;
    private LabelLayoutComboBox cmbDeliveryLabelLayout;

    private JABSCheckBox cbTreatmentCheckScheme;
    private TreatmentCheckComboBox cmbTreatmentCheckScheme;
    private boolean hasRelatedLoanBilling;


    private boolean hasCleanroomBatches;
    private JABSCheckBox cbSterilisationRequired;

    private SubcontractorComboBox cmbSubcontractor;
    private TreatmentsPerSubcontractorComboBox cmbTreatmentsPerSubcontractor;

    // Keeps the dependent controls, prices and settings in step with the form's checkboxes
    private class MyCBListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent ie)  {
            // Every branch reads customer settings or the selected product, so no checkbox change
            // has any effect until a customer is set.
            if (cust == null) return;
            Product prod = null;
            // The product comes from the search field by default, but from the combo box when the
            // customer's master account restricts products; prod may still be null.
            if (!hasMasterAccountRestrictOnProduct(cust)) prod = (Product)srfProduct.getPersistentObject();
            else prod = (Product)cmbProduct.getSelectedItem();

            if (ie.getSource() == cbSpecificBundleSize) {
                // Throughout, a dependent field is editable only when its checkbox is on and
                // getAccessLevel() is 0.
                spSpecificBundleSize.setEnabled(cbSpecificBundleSize.isSelected() && getAccessLevel()==0);
                // The lower bound drops to 0 when unchecked so the reset value below stays within
                // range; setting bounds first keeps setIntValue from meeting the old limits.
                if (cbSpecificBundleSize.isSelected()) spSpecificBundleSize.setMinMaxValues(1,9999);
                else spSpecificBundleSize.setMinMaxValues(0,9999);

                spSpecificBundleSize.setIntValue(cbSpecificBundleSize.isSelected() ? 1 : 0);
            }
            // Wash limits are edited here only when useTreatmentCheck is 0; otherwise the
            // treatment-check scheme branch applies.
            if (useTreatmentCheck == 0 && ie.getSource() == cbMaxWashes) {
                spMaxWashes.setEnabled(cbMaxWashes.isSelected() && getAccessLevel()==0);
                if (cbMaxWashes.isSelected()) spMaxWashes.setMinMaxValues(1,9999);
                else spMaxWashes.setMinMaxValues(0,9999);
                // When checked, the limit starts from the product's own max washes, or 0 without a
                // product; unchecked always writes 0.
                spMaxWashes.setIntValue(cbMaxWashes.isSelected() ? (prod!=null ? prod.getMaxWashes() : 0) : 0);
            }
            if (useTreatmentCheck == 0 && ie.getSource() == cbWashesSpecialTreatment) {
                spWashesSpecialTreatment.setEnabled(cbWashesSpecialTreatment.isSelected() && getAccessLevel()==0);
                if (cbWashesSpecialTreatment.isSelected()) spWashesSpecialTreatment.setMinMaxValues(1,9999);
                else spWashesSpecialTreatment.setMinMaxValues(0,9999);
                spWashesSpecialTreatment.setIntValue(cbWashesSpecialTreatment.isSelected() ? 1 : 0);
            }
            if (ie.getSource() == cbSoilCounted) {
                if (cbSoilCounted.isSelected()) {
                    cmbSoilCountMethod.setEnabled(getAccessLevel()==0);
                    cmbSoilCountMethod.setSelectedOption(1);
                    dfOnSiteInventory.setEnabled(getAccessLevel()==0);
                    cbOnSiteInventoryCount.setEnabled(getAccessLevel()==0);
                    // Checking soil counting restores the on-site inventory count to the form's
                    // default instead of keeping the previous choice.
                    cbOnSiteInventoryCount.setSelected(defaultOnSiteInventoryCount);
                }
                else {
                    cmbSoilCountMethod.setEnabled(false);
                    cmbSoilCountMethod.setSelectedItem(null);
                    dfOnSiteInventory.setEnabled(false);
                    cbOnSiteInventoryCount.setSelected(false);
                    cbOnSiteInventoryCount.setEnabled(false);
                }
                if (hasRelatedLoanBilling) {
                    // With related loan billing, sales and soil counting exclude each other: sales
                    // stay allowed only without soil counting and when there is no product, the
                    // product has merchandise type 3, automatic sales is on, or billing method
                    // option 4 is chosen.
                    cbAllowSales.setEnabled(!cbSoilCounted.isSelected() &&
                            (srfProduct.getPersistentObject()==null
                            || ((Product)srfProduct.getPersistentObject()).getTypeOfMerchandise()==3
                            || cbAutomaticSales.isSelected()
                            || cmbBillingMethod.getSelectedOption()==4));
                    // A disabled sales checkbox is also cleared so no hidden selection remains.
                    if (!cbAllowSales.isEnabled()) cbAllowSales.setSelected(false);
                }
                checkInvWashBasedOnSoilCount();
            }
            if (hasRelatedLoanBilling && ie.getSource() == cbAllowSales) {
                // Reverse side of the same exclusion: allowing sales disables and clears soil
                // counting.
                cbSoilCounted.setEnabled(!cbAllowSales.isSelected());
                if (!cbSoilCounted.isEnabled()) cbSoilCounted.setSelected(false);
            }
            if (ie.getSource() == cbWashingProcess) {
                // The numbers 1, 2 and 3 select which multiplant default is applied: bulk put-up,
                // washing process and treatment-check scheme.
                setDefaultValuesForMultiplantSetting(2);
                cmbWashingProcess.setEnabled(cbWashingProcess.isSelected() && getAccessLevel()==0);
            }
            if (useTreatmentCheck != 0 && ie.getSource() == cbTreatmentCheckScheme) {
                cmbTreatmentCheckScheme.setEnabled(cbTreatmentCheckScheme.isSelected() && getAccessLevel()==0);
                setDefaultValuesForMultiplantSetting(3);
            }
            if (hasCleanroomBatches && ie.getSource() == cbSterilisationRequired) {
                // Checking sterilisation reloads the subcontractor list; unchecking clears both
                // the subcontractor and its treatment so no stale pair is kept.
                if (cbSterilisationRequired.isSelected()) cmbSubcontractor.refresh();
                else {
                    cmbSubcontractor.setSelectedNullItem();
                    cmbTreatmentsPerSubcontractor.setSelectedNullItem();
                }
                cmbSubcontractor.setEnabled(cbSterilisationRequired.isSelected() && getAccessLevel()==0);
                cmbTreatmentsPerSubcontractor.setEnabled(cbSterilisationRequired.isSelected() && getAccessLevel()==0);
            }
            if (hasORS && ie.getSource() == cbDeliveryLabelLayout) {
                cmbDeliveryLabelLayout.setEnabled(cbDeliveryLabelLayout.isSelected() && getAccessLevel()==0);
                // The label layout is cleared on every toggle, so re-checking starts empty.
                cmbDeliveryLabelLayout.setSelectedItem(null);
            }
            if (ie.getSource() == cbFinishingCode) {
                cmbFinishingCode.setEnabled(cbFinishingCode.isSelected() && getAccessLevel()==0);
                // The finishing code is required only while it is editable; when checked it is
                // prefilled from the product.
                cmbFinishingCode.setNotNull(cmbFinishingCode.isEnabled());
                if (cbFinishingCode.isSelected() && prod!=null) cmbFinishingCode.setSelectedItem(prod.getFinishingCode());
                else cmbFinishingCode.setSelectedItem(null);
            }
            if (ie.getSource() == cbSeasonRelated) {
                cmbSeasonType.setEnabled(cbSeasonRelated.isSelected() && getAccessLevel()==0);
                // The season type is required only while season-related is on, and the
                // charge-rent-inactive flag is reset on every toggle.
                cmbSeasonType.setNotNull(cbSeasonRelated.isSelected());
                cmbSeasonType.setSelectedItem(null);
                cbChargeRentInactive.setSelected(false);
                refreshSeasonRelated();
            }
            if (ie.getSource() == cbDelFreqRelatedPricing) {
                updateRentPrices();
            }
            if (ie.getSource() == cbStraightEvenExchange) {
                // Soil count methods 2 and 3 are offered only with straight even exchange.
                cmbSoilCountMethod.setOptionVisible(2,cbStraightEvenExchange.isSelected());
                cmbSoilCountMethod.setOptionVisible(3,cbStraightEvenExchange.isSelected());
            }
            if (ie.getSource() == cbBulkPutUp) {
                cmbBulkPutUp.setEnabled(cbBulkPutUp.isSelected() && getAccessLevel()==0);
                setDefaultValuesForMultiplantSetting(1);
            }
            if (ie.getSource() == cbCodeUniquely) {
                checkDepositStockEnabled();
                codeUniquelySelected();
                // The loss-for-pool settings depend on unique coding, so they are recalculated
                // after it changes.
                if (hasLossForPool) {
                    enableChargeLossNonReturnedAfterDays(cust,prod);
                    enableChargeLossNonReturnedCOG4(prod);
                }
            }
            if (ie.getSource() == cbAllowDepositStock) {
                if (cbAllowDepositStock.isSelected()) {
                    txtDepositStockLocation.setEnabled(getAccessLevel() == 0);
                    // The deposit stock charge percentage can be edited only with billing method
                    // option 3.
                    dfDepositStockChargePerc.setEnabled(getAccessLevel() == 0
                            && cmbBillingMethod.getSelectedOption() == 3);
                } else {
                    txtDepositStockLocation.setEnabled(false);
                    // Unchecking deposit stock clears the location, the percentage (to 0.0) and
                    // the calculated rent price display.
                    txtDepositStockLocation.setText(null);
                    dfDepositStockChargePerc.setEnabled(false);
                    dfDepositStockChargePerc.setValue(0.0);
                    txtCalculatedRentPrice.setText(null);
                    lblCalculatedRentPriceCurrency.setText(null);
                }
            }
            if ((ie.getSource() == cbChargeWashesOnlyCOG3 || ie.getSource() == cbChargeWashesOnlyCOG5
                    || ie.getSource() == cbChargeWash || ie.getSource() == cbChargeWashesOnlyCOG1) && getMode()!=4) {
                updatePrices(true);
            }
            if (ie.getSource() == cbAutoReplacementDifference) {
                if (cbAutoReplacementDifference.isSelected()) {
                    // Automatic replacement of the difference turns off systematic replacement;
                    // re-enabling requires no product or merchandise type 1.
                    cbrbSystematicReplacement.setSelectedValue(0);
                    cbSystematicReplacement.setEnabled(false);
                }
                else {
                    cbSystematicReplacement.setEnabled(getAccessLevel()==0 && (prod==null || prod.getTypeOfMerchandise() == 1));
                }
            }
            if (hasInvoicePerActivity && ie.getSource() == cbInvoiceFrequencyRelatedRentPrice) {
                try {
                    // The rent price follows the invoice frequency only when the customer splits
                    // invoices per activity; otherwise the link is removed.
                    if (cbInvoiceFrequencyRelatedRentPrice.isSelected() && cust.isSplitInvoicesPerActivity()) {
                        ((ProductListPerCustomer)getObject()).setInvoiceFreqRelatedRentPrice(true);
                        // The container gets the current object again before each change so it
                        // edits the object now shown on the form.
                        pricesContainer.setParentPO((ProductListPerCustomer)getObject());
                        //rent frequency is set to the invoice frequency
                        pricesContainer.changeRentPriceFrequency("{" + rbPriceFrequencyNumber.getOptionText(invoiceFrequencyNumber) + "}");
                        pricesContainer.changeRentPriceFrequency(invoiceFrequencyNumber);
                    }
                    else {
                        ((ProductListPerCustomer)getObject()).setInvoiceFreqRelatedRentPrice(false);
                        pricesContainer.setParentPO((ProductListPerCustomer)getObject());
                        pricesContainer.changeRentPriceFrequency("");
                        // An empty text and -1 together clear the invoice-linked frequency.
                        pricesContainer.changeRentPriceFrequency(-1L);
                    }
                }
                catch (Exception ex) {
                    // Failures are shown in a dialog; the checkbox keeps its new state even if the
                    // price update did not complete.
                    ExceptionHandler.handleWithDialog(ex,res.getString("Cannot_retrieve"));
                }
            }
            if (ie.getSource() == cbDeliverReplaceQty) {
                checkSRCChargeRent();
            }
            if (ie.getSource() == cbChargeLossForNotReturnedPool) {
                // The days field is editable only while loss for non-returned pool items is
                // charged; no access-level check applies here.
                spAfterDays.setEnabled(cbChargeLossForNotReturnedPool.isSelected());
            }
            if (ie.getSource() == cbUserFixedNumbersOfWearers) {
                // The wearer-changes button and the redisplay text follow the
                // fixed-number-of-wearers checkbox.
                btnFixedWearersChanges.setEnabled(cbUserFixedNumbersOfWearers.isSelected());
                populateNumberOfWearersAndChangesRedisplayText();
            }
        }
    }
}
