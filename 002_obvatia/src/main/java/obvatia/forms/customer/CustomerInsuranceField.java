/*
 * Shows and edits a customer's garment insurance in one panel, with an options combo box beside a
 * price field whose dialog holds the customer's insurance prices. setCustomer loads both from the
 * customer while the filling flag keeps the combo listener quiet. After that, a combo change
 * writes the option to the customer, and closing the price dialog writes the price list and the
 * price type. The price field is enabled only while the panel is enabled and an option above 0 is
 * chosen. The ABSDataEntryField members pass through to the combo box alone.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.forms.garment.JABSPriceField;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * The garment insurance of a customer: what the insurance covers (the options of
 * JCustomerInner.GarmentInsuranceComboModel) and, while it covers anything, the customer's own
 * insurance prices over time. Both are put on the customer as they change.
 */
public class CustomerInsuranceField extends JPanel implements ABSDataEntryField {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    private final JABSPresentationObject parentPresentation;
    private final JABSOptionsComboBox cmbInsurance;
    private final JABSPriceField txtInsurancePrice;
    private Customer customer;
    /**
     * True only inside setCustomer, so selecting the customer's option there neither writes it
     * back to the customer nor marks the parent screen changed.
     */
    private boolean filling;

    public CustomerInsuranceField(JABSPresentationObject parentPresentation) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.parentPresentation = parentPresentation;
        cmbInsurance = new JCustomerInner.GarmentInsuranceComboModel().createComboBox();
        // Item events go to optionChanged, which returns at once while filling is set.
        cmbInsurance.addItemListener(e -> optionChanged());
        // The price field is subclassed so that, once its price dialog returns, pricesChanged
        // copies the list it now holds onto the customer.
        txtInsurancePrice = new JABSPriceField(parentPresentation) {
            public void openDialog() {
                super.openDialog();
                pricesChanged();
            }
        };
        txtInsurancePrice.setPriceType("CUSTOMERINSURANCEPRICE");
        txtInsurancePrice.setTitle(res.getString("lblInsurancePrices"));
        add(cmbInsurance);
        add(txtInsurancePrice);
    }

    /** Shows the insurance of the customer; refresh reads its prices again. */
    public void setCustomer(Customer customer, boolean refresh) {
        this.customer = customer;
        filling = true;
        try {
            // A null customer shows option 0, which also leaves the price field disabled when
            // enablePrices runs below.
            cmbInsurance.setSelectedOption(customer == null ? 0 : customer.getGarmentInsurance());
            txtInsurancePrice.setCustomer(customer);
            txtInsurancePrice.setParentPO(customer);
            txtInsurancePrice.setMode(parentPresentation.getMode());
            // Without refresh the price field keeps the list it already holds. A null customer
            // always gets an empty list, and so does a customer whose price list is null.
            if (refresh || customer == null) {
                txtInsurancePrice.setAllPrices(customer == null || customer.getAllInsurancePrices() == null ? new ArrayList()
                        : customer.getAllInsurancePrices());
            }
        } finally {
            // Reset in finally so that an exception while loading cannot leave the combo listener
            // silenced.
            filling = false;
        }
        enablePrices();
    }

    /** As setCustomer; a customer not saved yet starts with the insurance option given. */
    public void setCustomer(Customer customer, boolean refresh, int defaultInsurance) {
        // Only a customer not stored yet (ID 0 or below) whose option is still 0 takes the
        // default. For example, a new customer with option 0 and default 2 is shown with 2, while
        // a stored customer keeps its own option.
        if (customer != null && customer.getID() <= 0 && customer.getGarmentInsurance() == 0) {
            customer.setGarmentInsurance(defaultInsurance);
        }
        setCustomer(customer, refresh);
    }

    /** Takes the insurance option of the system setting. */
    public void setValueFromSystemSetting(int value) {
        cmbInsurance.setSelectedOption(value);
        if (customer != null) {
            customer.setGarmentInsurance(value);
        }
    }

    public int getSelectedOption() {
        return cmbInsurance.getSelectedOption();
    }

    public void setFractionDigits(int fractionDigits) {
        txtInsurancePrice.setFractionDigits(fractionDigits);
    }

    private void optionChanged() {
        if (filling) {
            return;
        }
        if (customer != null) {
            customer.setGarmentInsurance(cmbInsurance.getSelectedOption());
        }
        enablePrices();
        parentPresentation.setSomethingChanged(true);
    }

    private void pricesChanged() {
        if (customer == null) {
            return;
        }
        // The list is read after the dialog has returned. A non-empty list gives price type 1, and
        // a null or empty one gives 0, so removing the last price in the dialog sets 0.
        ArrayList prices = txtInsurancePrice.getAllPrices();
        customer.setAllInsurancePrices(prices);
        // insurance price type 1: the customer has insurance prices of its own
        customer.setInsurancePriceType(prices != null && !prices.isEmpty() ? 1 : 0);
        parentPresentation.setSomethingChanged(true);
    }

    /** Prices apply only while the insurance covers anything. */
    private void enablePrices() {
        // For example, option 0 on an enabled panel gives a disabled price field, and so does
        // option 1 on a disabled panel.
        txtInsurancePrice.setEnabled(isEnabled() && cmbInsurance.getSelectedOption() > 0);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cmbInsurance.setEnabled(enabled);
        enablePrices();
    }

    /**
     * Field name, not-null settings, tooltip and isFilled all belong to the combo box; the price
     * field takes no part in them.
     */
    public void setFieldName(String fieldName) {
        cmbInsurance.setFieldName(fieldName);
    }

    public String getFieldName() {
        return cmbInsurance.getFieldName();
    }

    public void setNotNull(boolean notNull) {
        cmbInsurance.setNotNull(notNull);
    }

    public boolean isNotNull() {
        return cmbInsurance.isNotNull();
    }

    public void setNotNullColor(Color notNullColor) {
        cmbInsurance.setNotNullColor(notNullColor);
    }

    public Color getNotNullColor() {
        return cmbInsurance.getNotNullColor();
    }

    public void setNotNullText(String notNullText) {
        cmbInsurance.setNotNullText(notNullText);
    }

    public String getNotNullText() {
        return cmbInsurance.getNotNullText();
    }

    public boolean isFilled() {
        return cmbInsurance.isFilled();
    }

    public void setABSToolTipText(String toolTip) {
        cmbInsurance.setABSToolTipText(toolTip);
    }

    public String getABSToolTipText() {
        return cmbInsurance.getABSToolTipText();
    }

    public void clearField() {
        cmbInsurance.clearField();
        txtInsurancePrice.clearField();
    }

    public void actionDestroy() {
        txtInsurancePrice.actionDestroy();
    }
}
