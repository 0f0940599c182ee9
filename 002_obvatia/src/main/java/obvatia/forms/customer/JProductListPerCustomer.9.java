package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.product.Product;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSResourceBundle;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelListener;

/**
 * Customer product-list form; listens to table model changes. Enablement of most detail fields
 * depends on the selected product, the billing method, getMode() and getAccessLevel(), and fields
 * stay editable only while getMode() != 3 and getAccessLevel() == 0.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener
{

  transient ABSResourceBundle res;

  //Settings
  private Customer cust = null;
  private int srcFrequency = 0;

  //Account
  private JABSProductSearchField srfProduct;
  private ProductComboBox cmbProduct;
  private JABSOptionsComboBox cmbBillingMethod;
  private ResidualValueSchemeComboBox cmbResidualValueScheme;
  private JABSCheckBox cbResetRvUponReissue;
  private JABSPriceField txtCustomerReissuePrice;
  private JABSOptionsComboBox cmbEndRentDateMethod;
  private JABSCheckBox cbMinResidualValueAmount;
  private JGenericPriceField minResValueAmountField;

  private JABSCheckBox cbUserFixedNumbersOfWearers;
  private JABSRedisplayField txtNumberOfWearer;
  private JABSRedisplayField txtNumberOfChanges;
  private transient PricesContainer pricesContainer;

  private JABSCheckBox cbSRCChargeRent;
  private transient CBRBGroup cbrbSystematicReplacement;
  private JABSRealTextField dfPercOfSoilCount;
  private JABSRealTextField dfPercOfCircInv;
  private JABSNumberTextField dfFixedQtyInventory;
  private JABSRealTextField dfPercOfBilledQty;
  private JABSCheckBox cbDeliverReplaceQty;
  private JABSOptionsComboBox cmbCalculateEvery;
  private JABSCheckBox cbSpecificFillPercentage;
  private JABSSpinField spSpecificFillPercentage;

  private boolean hasSRCRent;
  private boolean hasRAS;
  private int underUseMethod = 1;
  private boolean hasFillPercentage;
  private int plpcResetRvOnReissueSystemSetting;

  // System Settings
  private int settingPLPCDETERMINEENDRENTDATE;

  private void refreshEndRentDateMethod(Product product) {
    // Only acts when the end-rent-date system setting is 1; otherwise the combo is left exactly as
    // it is.
    if (settingPLPCDETERMINEENDRENTDATE != 1) {
      return;
    }
    // A missing product counts as merchandise type 1, so the end rent date method is reset to
    // option 0 and disabled until a type 2 product is chosen.
    int typeOfMerch = (product == null ? 1 : product.getTypeOfMerchandise());
    boolean enabled = (typeOfMerch == 2);

    if (!enabled) {
      cmbEndRentDateMethod.setSelectedOption(0);
      cmbEndRentDateMethod.setEnabled(false);
    }
    else {
      cmbEndRentDateMethod.setEnabled( (getMode() != 3 &&
                                        getAccessLevel() == 0));
    }
  }

  private void refreshResetRvUponReissue(Product product) {
    // Only acts when the reset-on-reissue system setting is 1; otherwise the checkbox and the
    // reissue price field are left untouched.
    if (plpcResetRvOnReissueSystemSetting != 1) {
      return;
    }
    int billingMethod = cmbBillingMethod.getSelectedOption();
    int typeOfMerch = (product == null ? 1 : product.getTypeOfMerchandise());

    // Reset on reissue applies only to type 2 merchandise and never to billing method 5; a null
    // product counts as type 1 and disables it.
    boolean enabled = (billingMethod != 5 &&
                       typeOfMerch == 2);

    if (!enabled) {
      cbResetRvUponReissue.setSelected(false);
      cbResetRvUponReissue.setEnabled(false);
    }
    else {
      cbResetRvUponReissue.setEnabled( (getMode() != 3 &&
                                        getAccessLevel() == 0));
    }
    // Must run after the checkbox is changed so the reissue price field follows its final selected
    // state.
    actionResetRvUponReissu();
  }

  private void actionResetRvUponReissu() {
    txtCustomerReissuePrice.setEnabled(cbResetRvUponReissue.isSelected());
  }

  private void actionMinResValueAmount() {
    if (!cbMinResidualValueAmount.isSelected()) {
      // Unticking puts the amount field into its not-applicable state instead of just disabling
      // it.
      minResValueAmountField.setNotApplicable();
    }
    else {
      minResValueAmountField.setEnabled(true);
    }
  }

  private void setResidualValueScheme(Product product) {
    // Defaults are applied only in mode 1, so a scheme on an existing entry is never overwritten
    // here.
    if (getMode() == 1) {
      DefResidualValueScheme def = getDefaultResidualValueScheme(product);
      if (def != null) {
        cmbResidualValueScheme.setSelectedItem(def.getResidualValueScheme());
        // With a default scheme, the combo stays editable only when the default's use-as-default
        // flag is set.
        cmbResidualValueScheme.setEnabled(def.isUseAsDefault());
      }
      else {
        cmbResidualValueScheme.setSelectedItem(null);
        cmbResidualValueScheme.setEnabled(getAccessLevel() == 0);
      }
    }
  }

  private void checkSRCChargeRent() {
    if (hasSRCRent && cbrbSystematicReplacement != null) {
      // Charging rent for systematic replacement needs a replacement method other than 0, full
      // access and delivered replacement quantities.
      boolean enable = (cbrbSystematicReplacement.getSelectedValue() != 0 &&
                        getAccessLevel() == 0 &&
                        cbDeliverReplaceQty.isSelected());
                        
      cbSRCChargeRent.setEnabled(enable);
    }
  }
  
  private void checkSpecificFillPercentage() {
    if (hasFillPercentage &&
        cbSpecificFillPercentage != null &&
        spSpecificFillPercentage != null) {
      
      Product currentProduct = null;
      // The product comes from the combo box when the master account restricts products, otherwise
      // from the search field.
      if (!hasMasterAccountRestrictOnProduct(cust)) {
        currentProduct = srfProduct == null ? null : (Product) srfProduct.getPersistentObject();
      } else {
        currentProduct = cmbProduct == null ? null : (Product) cmbProduct.getSelectedItem();
      }
      
      // A specific fill percentage applies only to type 1 merchandise, never to billing method 5,
      // and needs full access.
      boolean enable = ((cmbBillingMethod.getSelectedOption() != 5) &&
                        (currentProduct != null && currentProduct.getTypeOfMerchandise() == 1) &&
                        (getAccessLevel() == 0));

      // Clears the selection only when the checkbox goes from enabled to disabled, so a selection
      // on an already disabled checkbox is kept.
      if (cbSpecificFillPercentage.isEnabled() && !enable) {
        cbSpecificFillPercentage.setSelected(false);
      }

      // New and copied entries preselect a specific fill percentage for billing methods 2, 3 and 4
      if (getMode() == 1 || getMode() == 6) {
        boolean selected = (cmbBillingMethod.getSelectedOption() == 2 ||
                            cmbBillingMethod.getSelectedOption() == 3 ||
                            cmbBillingMethod.getSelectedOption() == 4); 
        
        cbSpecificFillPercentage.setSelected(selected);
        selectFillPercentage();
      }
      cbSpecificFillPercentage.setEnabled(enable);
      
    }
  }

  private void setSystematicReplacement(Product product) {
    double defValueAutomaticReplacement = 0;
    if (product != null) {
      defValueAutomaticReplacement = product.getAutoReplacement();
    }
    // Each replacement method enables only its own quantity field and zeroes the others. Methods
    // 1, 2 and 4 prefill from the product's auto replacement, which is 0 without a product; method
    // 3 starts the fixed quantity at 0.
    switch (cbrbSystematicReplacement.getSelectedValue()) {
      case 0:
        dfPercOfSoilCount.setEnabled(false);
        dfPercOfSoilCount.setValue(0.0);
        dfPercOfCircInv.setEnabled(false);
        dfPercOfCircInv.setValue(0.0);
        dfFixedQtyInventory.setEnabled(false);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          dfPercOfBilledQty.setEnabled(false);
          dfPercOfBilledQty.setValue(0.0);
        }

        cmbCalculateEvery.setEnabled(false);
        cmbCalculateEvery.setSelectedItem(null);
        cbDeliverReplaceQty.setSelected(false);
        cbDeliverReplaceQty.setEnabled(false);

        // Method 0 also clears and disables delivered replacement, so checkSRCChargeRent below
        // disables rent charging.
        break;
      case 1:
        dfPercOfSoilCount.setEnabled(getAccessLevel() == 0);
        dfPercOfSoilCount.setValue(defValueAutomaticReplacement);
        dfPercOfCircInv.setEnabled(false);
        dfPercOfCircInv.setValue(0.0);
        dfFixedQtyInventory.setEnabled(false);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          dfPercOfBilledQty.setEnabled(false);
          dfPercOfBilledQty.setValue(0.0);
        }

        cmbCalculateEvery.setEnabled(false);
        cmbCalculateEvery.setSelectedItem(null);
        cbDeliverReplaceQty.setEnabled(getAccessLevel() == 0);
        break;
      case 2:
        dfPercOfSoilCount.setEnabled(false);
        dfPercOfSoilCount.setValue(0.0);
        dfPercOfCircInv.setEnabled(getAccessLevel() == 0);
        dfPercOfCircInv.setValue(defValueAutomaticReplacement);
        dfFixedQtyInventory.setEnabled(false);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          dfPercOfBilledQty.setEnabled(false);
          dfPercOfBilledQty.setValue(0.0);
        }

        cmbCalculateEvery.setEnabled(getAccessLevel() == 0);
        // Methods 2 and 3 keep an existing calculation frequency and only fall back to
        // srcFrequency when none is selected.
        if (cmbCalculateEvery.getSelectedItem() == null) {
          cmbCalculateEvery.setSelectedOption(srcFrequency);
        }
        cbDeliverReplaceQty.setEnabled(getAccessLevel() == 0);
        break;
      case 3:
        dfPercOfSoilCount.setEnabled(false);
        dfPercOfSoilCount.setValue(0.0);
        dfPercOfCircInv.setEnabled(false);
        dfPercOfCircInv.setValue(0.0);

        dfFixedQtyInventory.setEnabled(getAccessLevel() == 0);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          dfPercOfBilledQty.setEnabled(false);
          dfPercOfBilledQty.setValue(0.0);
        }

        cmbCalculateEvery.setEnabled(getAccessLevel() == 0);
        if (cmbCalculateEvery.getSelectedItem() == null) {
          cmbCalculateEvery.setSelectedOption(srcFrequency);
        }
        cbDeliverReplaceQty.setEnabled(getAccessLevel() == 0);
        break;

      case 4:
        dfPercOfSoilCount.setEnabled(false);
        dfPercOfSoilCount.setValue(0.0);
        dfPercOfCircInv.setEnabled(false);
        dfPercOfCircInv.setValue(0.0);
        dfFixedQtyInventory.setEnabled(false);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          // Method 4 enables its fields regardless of access level and always unticks delivered
          // replacement.
          dfPercOfBilledQty.setEnabled(true);
          dfPercOfBilledQty.setValue(defValueAutomaticReplacement);
        }

        cbDeliverReplaceQty.setEnabled(true);
        cbDeliverReplaceQty.setSelected(false);
        break;
    }
    // Must run after the delivered-replacement checkbox is updated, because rent charging depends
    // on it.
    checkSRCChargeRent();
  }

  private boolean validateBillingMethod(int billingMethod, int typeOfMerchandise, boolean specialSize) {
    // Special sizes are refused for billing method 1 on type 1 merchandise and for billing method
    // 2 unless underUseMethod is 4.
    if ( (billingMethod == 1 && typeOfMerchandise == 1 && specialSize) ||
        (billingMethod == 2 && specialSize &&
         underUseMethod != 4)) {
      JOptionPane.showMessageDialog(this,
                                    res.getString("This_combination_of"),
                                    res.getString("Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else if ( ( (billingMethod == 1 ||
         billingMethod == 2 ||
         billingMethod == 3) && typeOfMerchandise == 3) ||
        (billingMethod == 2 &&
         typeOfMerchandise == 2 &&
         specialSize &&
         underUseMethod != 4)) {
      JOptionPane.showMessageDialog(this,
                                    res.getString("This_combination_of1"),
                                    res.getString("Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else if (billingMethod == 5 &&
        !pricesContainer.isPriceDefined(2)) {
      JOptionPane.showMessageDialog(this,
                                    res.getString("msgLease_price_must_be_filled"),
                                    res.getString("Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else if (cbUserFixedNumbersOfWearers.isSelected() &&
             txtNumberOfWearer.getText().equals("0") &&
             txtNumberOfChanges.getText().equals("0")) {
      // Fixed wearer counts without any quantities need the user's confirmation
      int option = JOptionPane.showConfirmDialog(this,
                                      res.getString("msgNo_quantities_for_invoicing"),
                                      res.getString("Warning"),
                                      JOptionPane.YES_NO_CANCEL_OPTION,
                                      JOptionPane.QUESTION_MESSAGE);
      // Both No and Cancel, and closing the dialog, reject the entry.
      if (option!= JOptionPane.YES_OPTION) {
        return false;
      }
    }
    return true;
  }
}
