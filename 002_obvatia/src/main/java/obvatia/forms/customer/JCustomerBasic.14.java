package obvatia.forms.customer;

import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.MainFrame;
import obvatia.forms.billing.CityCountyComboBox;
import obvatia.forms.billing.InvoiceFrequencyComboBox;
import obvatia.forms.billing.StatesComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import javax.swing.JTabbedPane;

public abstract class JCustomerBasic extends JCustomerInner {

    protected transient ABSResourceBundle res;
    protected BusinessUnitComboBox cmbDefaultBU;
    protected JABSCheckBox cbLinenReduceFactor;
    protected JABSOptionsComboBox cmbLinenReduceFactor;
     /** value for settings DEFAULT_LINEN_REDUCE_FACTOR*/
    protected int settingDefaultReduceFactor;
    protected ABSRBBtnGroup rbFrequency;
    protected InvoiceFrequencyComboBox cmbInvoiceFrequency;
    protected ABSRBBtnGroup rbPaymentMethod;
    protected JABSOptionsComboBox cmbPaymentType;
    protected JABSPayByCustomerSearchField srfPayByCustomer;
    protected JABSCheckBox cbPayByCustomer;
    protected ABSRBBtnGroup rbTax;
    protected JABSCheckBox cbPrintTaxOnAppendix;
    protected JABSStringTextField txtTaxExemptCode;
    protected JABSStringTextField txtCertificate;
    protected JABSDateField dfCertifRecDate;
    protected StatesComboBox cmbStates;
    protected JABSCheckBox cbCounty;
    protected CityCountyComboBox cmbCountyTax;
    protected JABSCheckBox cbCity;
    protected CityCountyComboBox cmbCityTax;
    protected ABSRBBtnGroup rbSendStatement;
    protected boolean rbSendStatementIsSelected = false;
    protected InvoiceFrequencyComboBox cmbFrequencyStatement;

    /** The initial customer */
    public Customer initialCustomer;
    protected ArrayList<Day> days;

    /** Flag to sign if the current user can activate a Customer BillingInfo of a debtor */
    protected boolean customerBillingInfoActivated;
    protected ABSRBBtnGroup rbRentPeriod;
    protected JABSCheckBox cbCorrectAdditionsOnly;

    protected boolean fixedSettingInvoiceMethod; 
    /** has any DownPayments */
    protected boolean hasDownPayments;
    /** DOWN PAYMENTS BUTTON */
    protected JABSButton btnDownPayments;
    /** DOWN PAYMENTS DIALOG */
    protected CustomerDownPaymentsDialog customerDownPaymentsDialog;
    protected JTabbedPane tabbedPaneBilling;
    
    protected DeliveryDayInputField[] pwbDeliveryDaysInputFields;
    
    protected boolean isInCanada;
    protected boolean isTaxDefinitionUS;
    protected Customer prevDebtor;
    
    /** BNL Country */
    protected boolean bnl;
    
    protected UserGroup userGroup;
    protected boolean hasCustomerCostSpec;
    protected boolean hasBM2Excess;


    /**
     * Listener for tax changes
     *
     */
    protected class TaxChangeListener implements PropertyChangeListener{
        public void propertyChange(PropertyChangeEvent evt){
            if (evt.getSource() == rbTax){
                if (rbTax.getSelectedValue() == 1 && rbTax.getRBButton(1).isEnabled()){
                    //tax applied
                    cmbStates.setEnabled(true);
                    cmbStates.setNotNull(true);
                    cbCounty.setEnabled(true);
                    cbCity.setEnabled(true);

                    txtTaxExemptCode.setEnabled(false);
                    txtTaxExemptCode.clearField();
                    txtCertificate.setEnabled(false);
                    txtCertificate.clearField();
                    dfCertifRecDate.setEnabled(false);
                    dfCertifRecDate.clearField();

                    //combo for city tax
                    if (cbCity.isSelected() && cbCity.isEnabled()){
                        cmbCityTax.setEnabled(true);
                        // The city combo is mandatory unless the customer is in Canada under US
                        // tax definitions, where it may stay empty.
                        cmbCityTax.setNotNull(!(isInCanada && isTaxDefinitionUS));
                    }else{
                        cmbCityTax.setEnabled(false);
                        cmbCityTax.setNotNull(false);
                    }

                    //combo for county tax
                    if (cbCounty.isSelected() && cbCounty.isEnabled()){
                        cmbCountyTax.setEnabled(true);
                        // Same Canada/US-definition exemption as for the city combo.
                        cmbCountyTax.setNotNull(!(isInCanada && isTaxDefinitionUS));
                    }else{
                        cmbCountyTax.setEnabled(false);
                        cmbCountyTax.setNotNull(false);
                    }

                    // Runs after the enabled/mandatory settings above, so an unticked county box
                    // always leaves its combo empty even if it had a stale value.
                    if (!cbCounty.isSelected())
                        cmbCountyTax.setSelectedItem(null);
                    if (!cbCity.isSelected())
                        cmbCityTax.setSelectedItem(null);

                } else {
                    cmbStates.setEnabled(false);
                    cmbStates.setNotNull(false);

                    // Only a real change away from "tax applied" clears the state and the county
                    // and city boxes; when option 1 is still selected but its button is disabled,
                    // those choices are kept and only locked.
                    if (rbTax.getSelectedValue() != 1){
                        cmbStates.setSelectedItem(null);
                        cbCounty.setSelected(false);
                        cbCity.setSelected(false);
                    }
                    cbCounty.setEnabled(false);
                    cbCity.setEnabled(false);
                    cmbCityTax.setEnabled(false);
                    cmbCityTax.setNotNull(false);
                    cmbCountyTax.setEnabled(false);
                    cmbCountyTax.setNotNull(false);

                    if (!cbCounty.isSelected())
                        cmbCountyTax.setSelectedItem(null);
                    if (!cbCity.isSelected())
                        cmbCityTax.setSelectedItem(null);
                }

                // Checked separately from the block above, so the exemption fields open only for
                // option 2 with an enabled button; any other value leaves them disabled as the
                // first branch set them.
                if (rbTax.getSelectedValue() == 2 && rbTax.getRBButton(2).isEnabled()){
                    //tax not applied
                    txtTaxExemptCode.setEnabled(true);
                    txtCertificate.setEnabled(true);
                    dfCertifRecDate.setEnabled(true);
                }

                // Re-applies the appendix default on every tax change, overwriting a manual
                // choice, but only for customers with a cost specification.
                if (hasCustomerCostSpec)
                    cbPrintTaxOnAppendix.setSelected(getPrintTaxOnAppendixDefaultValue());
            }
        }
    }

    /**
     * Listener for send statement changes
     *
     */
    protected class SendStatementChangeListener implements PropertyChangeListener{
        public void propertyChange(PropertyChangeEvent evt){
            if (evt.getSource() == rbSendStatement){
                // Set on every change of the group, including programmatic ones, so it records
                // that the group has fired at least once.
                rbSendStatementIsSelected = true;
                switch (rbSendStatement.getSelectedValue()){
                    case 1:
                        // The current frequency is saved before the refresh so it can be restored
                        // afterwards; a null selection is not restored, leaving whatever the
                        // refresh selected.
                        InvoiceFrequency stFreq = (InvoiceFrequency) cmbFrequencyStatement.getSelectedItem();
                        cmbFrequencyStatement.refreshStatement((BusinessUnit) cmbDefaultBU.getSelectedItem());
                        if (stFreq != null)
                            cmbFrequencyStatement.setSelectedItem(stFreq);
                        // The combo becomes editable and mandatory only when the "send statement"
                        // button itself is enabled; otherwise a restored value stays visible but
                        // locked.
                        if (rbSendStatement.getRBButton(1).isEnabled()){
                            cmbFrequencyStatement.setEnabled(true);
                            cmbFrequencyStatement.setNotNull(true);
                        } else {
                            cmbFrequencyStatement.setEnabled(false);
                            cmbFrequencyStatement.setNotNull(false);
                        }
                        break;
                    // Options 2 and 3 are treated alike: no statement frequency, so the combo is
                    // emptied and made optional.
                    case 2:
                        cmbFrequencyStatement.setEnabled(false);
                        cmbFrequencyStatement.setNotNull(false);
                        cmbFrequencyStatement.setSelectedItem(null);
                        break;
                    case 3:
                        cmbFrequencyStatement.setEnabled(false);
                        cmbFrequencyStatement.setNotNull(false);
                        cmbFrequencyStatement.setSelectedItem(null);
                        break;
                }
            }
        }
    }

    /**
     * Rent period change listener
     *
     */
    protected class RentPeriodChangeListener implements PropertyChangeListener{
        public void propertyChange(PropertyChangeEvent evt){
            if (evt.getSource() == rbRentPeriod){
                int rentPeriod=rbRentPeriod.getSelectedValue();
                // Corrections-only applies to a rent period, so it is enabled only when one is set
                // (value above 0), the invoice method is not fixed by settings, access level is
                // not 1 and mode is not 3.
                cbCorrectAdditionsOnly.setEnabled(!fixedSettingInvoiceMethod && rentPeriod>0 && getAccessLevel()!=1 && getMode()!=3);
                // With no rent period the flag is cleared as well, so a disabled box never keeps a
                // stale tick.
                if(rentPeriod == 0)
                    cbCorrectAdditionsOnly.setSelected(false);
                // down payments only if no rent period is set
                if (hasDownPayments)
                    btnDownPayments.setEnabled(rentPeriod==0 && getMode()!=1 && getMode()!=6);
                
                // The selected frequency is saved before the combo is rebuilt and put back
                // afterwards; if the rebuilt list no longer holds it, the restore cannot select
                // it.
                Object freq=cmbInvoiceFrequency.getSelectedItem();
                refreshInvoiceFreqComboBox();
                // With a rent period and no BM2 excess, monthly price frequencies are removed from
                // the list before the restore.
                if (rentPeriod > 0 && !hasBM2Excess)
                  cmbInvoiceFrequency.excludeMonthlyPriceFrequency();
                cmbInvoiceFrequency.setSelectedItem(freq);
            }
        }
    }

    /**
     * Action listener for payment method changes
     *
     */
    protected class PaymentMethodChangeListener implements PropertyChangeListener{
        public void propertyChange(PropertyChangeEvent evt){
            if (evt.getSource() == rbPaymentMethod){
                switch (rbPaymentMethod.getSelectedValue()){
                    // Option 1 is third party invoicing: payment type and pay-by are cleared and
                    // locked, frequency is forced to value 1 and the first billing tab is shown.
                    case 1:
                        //3rd party invoicing
                        cmbInvoiceFrequency.refreshAll();
                        cmbPaymentType.setEnabled(false);
                        cmbPaymentType.setNotNull(false);
                        rbFrequency.setEnabled(false);
                        rbFrequency.setSelectedValue(1);
                        tabbedPaneBilling.setSelectedIndex(0);
                        cmbPaymentType.setSelectedItem(null);
                        cbPayByCustomer.setEnabled(false);
                        cbPayByCustomer.setSelected(false);
                        break;
                    case 2:
                        InvoiceFrequency freq = (InvoiceFrequency) cmbInvoiceFrequency.getSelectedItem();
                        refreshInvoiceFreqComboBox();
                        cmbInvoiceFrequency.setSelectedItem(freq);
                        // when access level is read only or in view mode, the financial fields are always disabled
                        if(getAccessLevel()!=1 && getMode()!=3){
                            cmbPaymentType.setEnabled(true);

                            // in BNL countries, users not allowed to change the payment term cannot change it
                            // for a customer that is its own debtor
                            if(bnl && getMode()==2 && !userGroup.isAllowChngCustPaymentTerm() &&
                              initialCustomer.getDebtor().getID()==initialCustomer.getID()) {
                              cmbPaymentType.setEnabled(false);
                            }
                            cmbPaymentType.setNotNull(true);

                            // Pay-by fields are editable only with access level 0, outside mode 3,
                            // and when the user may activate a debtor's billing info.
                            boolean isEnable = ((getAccessLevel()==0) && getMode()!=3&&customerBillingInfoActivated);

                            // Stays 0 when there is no previous debtor, which lets the pay-by
                            // checkbox be enabled.
                            int noOfCustomerConnected=0;
                            if(prevDebtor!=null)
                                noOfCustomerConnected=getNoOfCustomersConnectedToPayBy(prevDebtor.getID());

                            if(cmbPaymentType.getSelectedOption()==7){

                                // when payment type is 'PayByCustomer'-7, and the current user has 'full access' then PayByCustomer will be enabled
                                if ((initialCustomer.getDebtor()!=null) && initialCustomer.getDebtor().getID()!=initialCustomer.getID()&&initialCustomer.getDebtor().getCustomerBillingInfo()!=null){
                                    srfPayByCustomer.setPersistentObject(initialCustomer.getDebtor().getCustomerBillingInfo().getPayByCustomer());
                                }
                                srfPayByCustomer.setEnabled(isEnable);
                                srfPayByCustomer.setNotNull(true);
                                // Option 7 already names a pay-by customer, so the checkbox is
                                // cleared and locked to keep the two from being combined.
                                cbPayByCustomer.setEnabled(false);
                                cbPayByCustomer.setSelected(false);
                            } else {
                                srfPayByCustomer.setEnabled(false);
                                srfPayByCustomer.setNotNull(false);
                                srfPayByCustomer.clearField();

                                // when the current user has 'full access', there are no customers connected, and PaymentType is NOT 'PayByCustomer'-7 then PayByCustomer will be enabled
                                cbPayByCustomer.setEnabled(isEnable && noOfCustomerConnected==0);
                            }

                            rbFrequency.setEnabled(true);
                        }else{
                            cmbPaymentType.setEnabled(false);
                            cmbPaymentType.setNotNull(false);
                            rbFrequency.setEnabled(false);
                        }
                        break;
                }
                // Runs after every payment method change, including values other than 1 and 2,
                // which the switch leaves untouched.
                actionPaymentTypeUSSelected();
            }
        }
    }

    /**
     * Abstract base class for all delivery days input fields.
     *
     */
    protected abstract class DeliveryDayInputField implements ABSDataEntryField
    {

        private JABSCheckBox cbDelivery;
        private CustomerDeliveryTextField txtDelivery;
        private boolean deliveryDaysUsEnabled;
        private int dayNo;
        private ABSDataEntryField currentField;
        private String initialValue;


        /**
         * Create an input field for the delivery day nr. dayNo
         *
         * @param deliveryDaysUsEnabled
         *  Indicates if Delivery days USE/NAVY mode is enabled
         * @param dayNo
         *  Index of the day, starting at 0
         */
        public DeliveryDayInputField(boolean deliveryDaysUsEnabled, int dayNo)
        {
            this.deliveryDaysUsEnabled = deliveryDaysUsEnabled;
            this.dayNo = dayNo;

            int i = this.dayNo;
            // The mode is fixed for the life of the field; only one of cbDelivery and txtDelivery
            // is ever created, so the other stays null.
            if (!this.deliveryDaysUsEnabled) {
                // Normal mode: simple checkbox
                cbDelivery = new JABSCheckBox();
                // A NullPointerException anywhere in the chain (missing day, code or description)
                // falls back to the resource label; labels are 1-based, so day index 0 reads
                // "lblDay1".
                try {
                    cbDelivery.setText(days.get(i).getCode(ABSSettings.getCurrentLanguage()).getDescription());
                } catch (NullPointerException e) {
                    cbDelivery.setText(res.getString("lblDay" + (i + 1)));

                }
                cbDelivery.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        deliveryDayChanged();
                    }
                });

                currentField = cbDelivery;
            } else {
                txtDelivery = initDeliveryTextField();
                txtDelivery.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        deliveryDayChanged();
                    }
                });

                // Losing focus also reports a change, so typed text that was never confirmed with
                // Enter still reaches deliveryDayChanged.
                txtDelivery.addFocusListener(new java.awt.event.FocusListener() {
                    @Override
                    public void focusGained(java.awt.event.FocusEvent e) {
                    }

                    @Override
                    public void focusLost(java.awt.event.FocusEvent e) {
                        deliveryDayChanged();
                    }
                });
                currentField = txtDelivery;
            }
        }

        /**
         * Method is to be overridden by subclasses.
         *
         * It is called whenever the delivery day changes state.
         */
        protected abstract void deliveryDayChanged();

        public void setInitialValue(String initialValue) {
            this.initialValue = initialValue;
        }

        public java.awt.Component getComponent()
        {
            if (deliveryDaysUsEnabled)
                return txtDelivery;
            else
                return cbDelivery;
        }

        /**
         * Get the char describing the delivery type of
         * this delivery day.
         *
         * If delivery days USE/Navy mode is disabled or the txtDelivery field is empty
         * always 'D' is returned; otherwise the delivery type is retrieved from the txtDelivery field.
         *
         * @return
         *  The delivery type of this day.
         */
        public char getDeliveryType()
        {
            // Only the first character of the text is used as the delivery type; for example "N2"
            // gives 'N'.
            if (deliveryDaysUsEnabled && !txtDelivery.getText().equals(""))
                return txtDelivery.getText().charAt(0);
            else
                return 'D';
        }

        /**
         *  Indicates if this day has been selected. In traditional mode (= checkbox)
         *  if the checkbox is checked this method will return true.
         *  If Delivery days USE/NAVY mode is enabled a day is considered selected if the
         *  txtDelivery field is not empty.
         *
         *
         * @return
         *  true if this day has already been selected, false otherwise.
         */
        public boolean isSelected()
        {
            if (deliveryDaysUsEnabled)
                return txtDelivery.isFilled();
            else
                return cbDelivery.isSelected();
        }

        public void setSelected(boolean b)
        {
            if (deliveryDaysUsEnabled) {
                // Selecting in text mode writes back the value set through setInitialValue, which
                // is null until that is called.
                if(b)
                    txtDelivery.setText(initialValue);
                else
                    txtDelivery.clearField();
            }
            else
                cbDelivery.setSelected(b);
        }


        public void setMargin(java.awt.Insets insets)
        {
            // Margins apply only to the checkbox; in text mode this does nothing.
            if (!deliveryDaysUsEnabled)
                cbDelivery.setMargin(insets);
        }

        public void setEnabled(boolean b)
        {
            if (deliveryDaysUsEnabled)
                txtDelivery.setEnabled(b);
            else
                cbDelivery.setEnabled(b);
        }

        public boolean isEnabled() {
            if (deliveryDaysUsEnabled)
                return txtDelivery.isEnabled();
            else
                return cbDelivery.isEnabled();
        }

        /**
         * Sets the field name.
         *
         * @param fieldName
         *  The new field name.
         */
        public void setFieldName(String fieldName)
        {
            currentField.setFieldName(fieldName);
        }

        /**
         * Gets the field name.
         *
         * @return
         *  The field name.
         */
        public String getFieldName()
        {
            return currentField.getFieldName();
        }

        /**
         * Sets the color of the field when "Field must be filled"
         *
         * @param notNullColor
         *  The new NotNullColor
         */
        public void setNotNullColor(java.awt.Color notNullColor)
        {
            currentField.setNotNullColor(notNullColor);
        }

        /**
         * Get the color of the field when "Field must be filled"
         *
         * @return
         *  The NotNullColor
         */
        public java.awt.Color getNotNullColor()
        {
            return currentField.getNotNullColor();
        }

        /**
         * Sets the notNullText.
         *
         * @param notNullText
         *  The new NotNullText
         */
        public void setNotNullText(String notNullText)
        {
            currentField.setNotNullText(notNullText);
        }

        /**
         * Gets the notNullText.
         *
         * @return
         *  The notNullText
         */
        public String getNotNullText()
        {
            return currentField.getNotNullText();
        }

        /**
         * Sets the not null flag for this component.
         *
         * @param isNull
         *  Not null flag.
         */
        public void setNotNull(boolean isNull)
        {
            currentField.setNotNull(isNull);
        }

        /**
         * Gets the not null flag for this component.
         *
         * @return
         *  isNotNull Not null flag.
         */
        public boolean isNotNull()
        {
            return currentField.isNotNull();
        }

        /**
         * If field is not mandatory then fill always true else check is it filled.
         *
         * @return
         *  true if field is filled.
         */
        public boolean isFilled()
        {
            return currentField.isFilled();
        }

        /**
         * Sets a field blank.
         */
        public void clearField()
        {
            currentField.clearField();
        }

        /**
         * Disposes everything set up for this field.
         */
        public void actionDestroy()
        {
            currentField.actionDestroy();
        }

        /**
         *  Sets a tool tip text.
         *
         * @param toolTip
         *  New tool tip text.
         */
        public void setABSToolTipText(String toolTip)
        {
            currentField.setABSToolTipText(toolTip);
        }

        /**
         * Gets the tool tip text .
         *
         * @return
         *  The tool tip text.
         */
        public String getABSToolTipText()
        {
            return currentField.getABSToolTipText();
        }

        /**
         * @return
         *  The field currently used for input.
         */
        public ABSDataEntryField getCurrentField()
        {
            return currentField;
        }

    }

    /**
     * Notifies all PWB fields that the underlying state has changed.
     *
     */
    protected void firePwbDeliveryDayChanged()
    {
        // Always visits indexes 0 to 6, one per weekday, so the array is expected to hold at least
        // seven fields when it is not null.
        for (int i=0; i<7; i++)
            if (pwbDeliveryDaysInputFields != null && pwbDeliveryDaysInputFields[i].isEnabled()) {
                pwbDeliveryDaysInputFields[i].deliveryDayChanged();
            }
    }

    protected void refreshLinenReduceFactor () {
        if (!cbLinenReduceFactor.isSelected()) {
            // Defaults up to 4 use options 1 to 4 and larger defaults use options 5 and 6;
            // unticked shows only the fixed option (4 or 6), ticked shows the alternatives.
            if (settingDefaultReduceFactor <= 4) {
                cmbLinenReduceFactor.setOptionVisible(4, true);
                // Option 4 is made visible before it is selected, so the selection targets a
                // visible entry.
                cmbLinenReduceFactor.setSelectedOption(4);
                cmbLinenReduceFactor.setOptionVisible(1, false);
                cmbLinenReduceFactor.setOptionVisible(2, false);
                cmbLinenReduceFactor.setOptionVisible(3, false);
            } else {
                cmbLinenReduceFactor.setOptionVisible(5, false);
                cmbLinenReduceFactor.setOptionVisible(6, true);
                cmbLinenReduceFactor.setSelectedOption(6);
            }
        } else {
            if (settingDefaultReduceFactor <= 4) {
                cmbLinenReduceFactor.setOptionVisible(1, true);
                cmbLinenReduceFactor.setOptionVisible(2, true);
                cmbLinenReduceFactor.setOptionVisible(3, true);
                // In this branch no option is selected, so the previous selection stands while
                // option 4 is hidden.
                cmbLinenReduceFactor.setOptionVisible(4, false);
            } else {
                cmbLinenReduceFactor.setOptionVisible(5, true);
                cmbLinenReduceFactor.setOptionVisible(6, false);
                cmbLinenReduceFactor.setSelectedOption(5);
            }
        }
        
   }

    protected void actionDownPayments () {
        // Any dialog still open is destroyed and disposed first, so only one down payments dialog
        // exists at a time.
        if (customerDownPaymentsDialog != null ) {
            customerDownPaymentsDialog.actionDestroy();
            customerDownPaymentsDialog.dispose();
        } 
        // A form opened from a grid parents the dialog to that form, which is cast to Frame;
        // otherwise the main frame is the parent.
        if(isOpenedFromGrid())
            customerDownPaymentsDialog = new CustomerDownPaymentsDialog((Frame)getParentDataEntryForm(), this, customerDownPayments, (Customer) getCurrentObject());
        else
            customerDownPaymentsDialog = new CustomerDownPaymentsDialog(MainFrame.getInstance(), this, customerDownPayments, (Customer) getCurrentObject());
        customerDownPaymentsDialog.setVisible(true);
        customerDownPaymentsDialog.requestFocus();
       
    }
        
}
