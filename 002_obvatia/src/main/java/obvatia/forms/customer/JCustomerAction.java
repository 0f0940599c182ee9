/*
 * Holds the behaviour of the customer screen's fields declared in JCustomerBasic. Listeners call
 * these handlers, which enable, disable, clear, require or default dependent fields as boxes and
 * combos change. Helpers keep the customer's cluster links, compare delivery days, check phone
 * masks and GLN check digits, propose customer numbers and ask for confirmations before saving.
 * initializeTabPWB builds the residential tab whose fields the other methods read. Most enabling
 * rules share one test, mode 3 or access level 1 leaving a field disabled. The unsaved cover page,
 * EDI and appendix details live here until the customer is stored.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Cluster;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.Language;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.AccessControllerCustomer;
import obvatia.forms.garment.JABSPriceField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSStyleProperties;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import obvatia.bl.customer.CustomerCoverPageInfo;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.bl.customer.CustomerInterface;

import java.util.ArrayList;

/**
 * The actions of the customer screen between its fields (JCustomerBasic) and its layout
 * (JCustomer), and the state they share.
 */
public abstract class JCustomerAction extends JCustomerBasic {

    /** The ERP interface record the customer is created from; null when none. */
    protected CustomerInterface custInterface;

    /** The lists the fixed combo boxes are filled from (ICustomerMgr.getFixedInfoForCombosInCustomerScreen). */
    protected ArrayList comboFixedInfo;

    /** The mode the suppress check boxes are set for. */
    protected int modeForSuppressCheckBoxes;

    /** The details of a customer not saved yet (see JCustomerInner). */
    protected ArrayList invoiceAppendixes;
    protected ArrayList allInvoiceAppendixesForAddMode;
    /**
     * Null until the cover page address is entered. It is cleared again when the cover page box is
     * unticked, and a user tick with null opens the address dialog.
     */
    protected CustomerCoverPageInfo coverPageInfo;
    /**
     * Handed to the EDI settings dialog, and dropped as soon as invoices are no longer sent by
     * option 3.
     */
    protected CustomerEDIInfo customerEDIInfo;

    /** Whether the customer of the add mode was created by the last save. */
    private boolean customerCreated;

    /** The access rights of the form replace those the screen read for itself. */
    public void setAccessController(AccessControllerCustomer acc) {
        // Replaces the inherited acc field.
        this.acc = acc;
    }

    /**
     * The customer made current is shown in the fields, as the customer screen expects when it
     * loads one through the key field or duplicates one (a copy keeps the time of its last change);
     * a blank new customer (no ID, never stored) only becomes current, its fields are filled by the
     * screen.
     */
    @Override
    public void setCurrentObject(PersistentObject po) {
        // The object is made current before any mapping, so the mapping reads it as the current
        // one.
        super.setCurrentObject(po);
        // A stored customer (ID above 0) or a copy (timestamp set) is mapped. An object with ID 0
        // and no timestamp only becomes current.
        if (po != null && (po.getID() > 0L || po.getTimestamp() != null)) {
            // the invoice frequencies of the customer's default business unit, among which the screen
            // selects the customer's own (its business unit box tells its listener only on user input)
            if (po instanceof Customer && cmbDefaultBU != null && cmbInvoiceFrequency != null) {
                // The business unit must be selected and the frequency list refreshed before
                // mapObjectToScreen, so the customer's frequency is found among that unit's
                // entries.
                cmbDefaultBU.setSelectedItem(((Customer) po).getDefaultBU());
                refreshInvoiceFreqComboBox();
            }
            mapObjectToScreen(po);
        }
    }

    /** The ERP interface record a new customer is made from (the ERP customer grid). */
    public void setCustInterface(CustomerInterface custInterface) {
        this.custInterface = custInterface;
        // calledFromErp is true exactly when an interface record is given; null resets both.
        this.calledFromErp = custInterface != null;
    }

    public boolean isCustomerCreated() {
        return customerCreated;
    }

    public void setCustomerCreated(boolean customerCreated) {
        this.customerCreated = customerCreated;
    }

    public void setModeForSuppressCheckBoxes(int mode) {
        this.modeForSuppressCheckBoxes = mode;
    }

    // ============ clusters ==============

    /** The cluster links of the customer that are not marked for deletion. */
    protected ArrayList getAllNotDeletedClusters(Customer cust) {
        // Always a fresh list, empty for a null customer or a null link list. Links flagged 'D'
        // are left out, and links with any other flag are kept.
        ArrayList result = new ArrayList();
        if (cust == null || cust.getAllCustomersPerCluster() == null) {
            return result;
        }
        for (Iterator it = cust.getAllCustomersPerCluster().iterator(); it.hasNext();) {
            CustomersPerCluster cpc = (CustomersPerCluster) it.next();
            if (cpc.getDbFlag() != 'D') {
                result.add(cpc);
            }
        }
        return result;
    }

    /** The cluster links of before that after still holds (same record). */
    protected ArrayList calcCommonClusters(ArrayList before, ArrayList after) {
        // Delegates to PersistentObject.intersect; which links count as the same is decided there.
        return PersistentObject.intersect(before, after);
    }

    /** The only live cluster link of the customer (without invoice per activity there is one at most). */
    protected CustomersPerCluster getSingleCustomersPerCluster(Customer cust) {
        ArrayList all = getAllNotDeletedClusters(cust);
        // With several live links, the first in list order is taken; with none, null.
        return all.isEmpty() ? null : (CustomersPerCluster) all.get(0);
    }

    protected Cluster getSingleCluster(Customer cust) {
        CustomersPerCluster cpc = getSingleCustomersPerCluster(cust);
        return cpc == null ? null : cpc.getCluster();
    }

    /**
     * Links the customer to the one cluster given: a link to another cluster is marked for
     * deletion (a new one is dropped), null removes the link.
     */
    protected void setSingleCluster(Customer cust, Cluster cluster) {
        // The list is created on the customer when missing, so the new link below can be added.
        ArrayList all = cust.getAllCustomersPerCluster();
        if (all == null) {
            all = new ArrayList();
            cust.setAllCustomersPerCluster(all);
        }
        CustomersPerCluster cpc = getSingleCustomersPerCluster(cust);
        // A link to a cluster with the same ID stays as it is and nothing is flagged.
        if (cpc != null && cluster != null && cpc.getCluster() != null
                && cpc.getCluster().getID() == cluster.getID()) {
            return;
        }
        if (cpc != null) {
            // A stored link is flagged 'D' so that getAllNotDeletedClusters skips it, while an
            // unsaved one leaves the list. Example: a stored link to cluster A set to cluster B
            // flags A's link 'D' and appends a link to B; set to null, A's link is flagged and
            // nothing is added.
            if (cpc.getID() > 0) {
                cpc.setDbFlag('D');
            } else {
                all.remove(cpc);
            }
        }
        if (cluster != null) {
            CustomersPerCluster newCpc = new CustomersPerCluster();
            newCpc.setCluster(cluster);
            newCpc.setCustomer(cust);
            all.add(newCpc);
        }
    }

    // ============ customer number ==============

    /**
     * Proposes the next free customer number: one above the highest number in use, within the
     * default range when one is set.
     */
    protected void calculateCustomerNumber(Customer cust) {
        if (cust == null) {
            return;
        }
        try {
            Customer max = null;
            try {
                // The highest customer number of the current business unit. When there is none,
                // the manager throws ExhaustedResultSetException, caught just below.
                max = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getMaxCustomer(false, false,
                        ABSSettings.getCurrentBusinessUnit().getID(), false, (SelectionCriteria) null);
            } catch (ExhaustedResultSetException noCustomerYet) {
                // no customer yet: numbering starts at 1
            }
            // One above the highest number, raised to defaultCustomerMin when below it. Example:
            // highest 120 with minimum 1000 gives 1000, and highest 1500 gives 1501. A minimum of
            // 0 or less sets no floor.
            long nr = (max != null ? max.getNumber() : 0L) + 1;
            if (defaultCustomerMin > 0 && nr < defaultCustomerMin) {
                nr = defaultCustomerMin;
            }
            cust.setNumber(nr);
            // The proposal is written on the customer and in the customer field alike.
            srfCustomer.setText(String.valueOf(nr));
        } catch (Exception ex) {
            // Any other failure is reported, and neither the customer nor the field changes.
            ExceptionHandler.handle(ex);
        }
    }

    // ============ phone and fax ==============

    /** Whether the text still holds the characters of the phone mask (not all typed over). */
    protected boolean containsMask(String text) {
        // With no mask, or an empty one, no text counts as masked.
        if (text == null || phoneFaxMask == null || phoneFaxMask.equals("")) {
            return false;
        }
        if (text.equals(phoneFaxMask)) {
            return true;
        }
        // A character counts as a mask character only when it is a letter that also appears in the
        // mask. Punctuation and digits never do. Example: with mask "(999) XXX-XXXX", the text
        // "(012) 345-67XX" still holds X and gives true, while "(012) 345-6789" gives false.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isDigit(ch) && phoneFaxMask.indexOf(ch) >= 0 && Character.isLetter(ch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a phone or fax number against the mask of the country: 0 valid, -1 still the mask,
     * -2 empty, -3 not matching the mask. With showMessage a wrong number is reported.
     */
    protected int isValidPhoneFax(JABSStringTextField field, boolean showMessage) {
        // An empty text, blanks or "?" gives -2 before the mask is looked at, even when no mask is
        // set.
        String text = field.getText();
        if (text == null || text.trim().equals("") || text.equals("?")) {
            return -2;
        }
        // Without a mask, or with validation off, any filled text is valid and shown in black.
        if (phoneFaxMask == null || phoneFaxMask.equals("") || !hasPhoneFaxValidation) {
            field.setForeground(Color.black);
            return 0;
        }
        // The untouched mask gives -1 and keeps the field's colour.
        if (text.equals(phoneFaxMask)) {
            return -1;
        }
        // The lengths must be equal. A letter, '#' or '9' in the mask needs a digit at that
        // position, and any other mask character must appear as typed. Example: mask "999-9999"
        // accepts "555-1234" and gives -3 for "555 1234" or "55-1234".
        boolean valid = text.length() == phoneFaxMask.length();
        for (int i = 0; valid && i < text.length(); i++) {
            char m = phoneFaxMask.charAt(i);
            char ch = text.charAt(i);
            if (Character.isLetter(m) || m == '#' || m == '9') {
                valid = Character.isDigit(ch);
            } else {
                valid = (m == ch);
            }
        }
        if (valid) {
            field.setForeground(Color.black);
            return 0;
        }
        // Only a result of -3 turns the field red. The message, with the mask appended, appears
        // only when showMessage is set.
        field.setForeground(ABSStyleProperties.NEW_RED_COLOR);
        if (showMessage) {
            JOptionPane.showMessageDialog(this, res.getString("msgInvalidPhoneFax") + " " + phoneFaxMask,
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        }
        return -3;
    }

    // ============ delivery days ==============

    /** Whether both lists hold the same days with the same delivery type. */
    protected boolean compareDeliveryDays(ArrayList initial, ArrayList current) {
        // A null list counts as empty, so null and an empty list compare equal.
        int n1 = initial == null ? 0 : initial.size();
        int n2 = current == null ? 0 : current.size();
        if (n1 != n2) {
            return false;
        }
        // With equal sizes, the lists count as the same when no current entry is missing from
        // initial. Example: initial {day 1, type 1} against current {day 1, type 2} differ.
        return n1 == 0 || !isDeliveryDayAdded(initial, current);
    }

    /** Whether current holds a day (or a day with another delivery type) that initial does not. */
    protected boolean isDeliveryDayAdded(ArrayList initial, ArrayList current) {
        if (current == null) {
            return false;
        }
        for (Iterator it = current.iterator(); it.hasNext();) {
            DeliveryDay dd = (DeliveryDay) it.next();
            boolean found = false;
            if (initial != null) {
                for (Iterator it2 = initial.iterator(); it2.hasNext() && !found;) {
                    DeliveryDay old = (DeliveryDay) it2.next();
                    // ID and delivery type must both match, so the same day with another type
                    // counts as added.
                    found = old.getID() == dd.getID() && old.getDeliveryType() == dd.getDeliveryType();
                }
            }
            if (!found) {
                return true;
            }
        }
        return false;
    }

    /** The garment tab is usable only while the customer has garment delivery days. */
    protected void enableDisableGarmentTab(ArrayList deliveryDays, boolean resetValues) {
        // With no days the tab is locked. With days, it is also locked in mode 3 or at access
        // level 1.
        boolean hasDays = deliveryDays != null && !deliveryDays.isEmpty();
        boolean editable = hasDays && getMode() != 3 && getAccessLevel() != 1;
        // The values remembered by initializeDefaultValues are put back only when the days are
        // gone, resetValues is set and a memo exists.
        if (!hasDays && resetValues && memoDefaultValuesGarment != null) {
            restoreDefaultValues(garmentsTab, memoDefaultValuesGarment);
        }
        // The delivery day fields are passed along, so they stay usable and a day can be added to
        // unlock the tab again.
        setTabComponentsEnabled(garmentsTab, editable, garmentDeliveryDaysInputFields);
        // The day count is kept for later comparison, 0 for a null list.
        prevGarmentDeliveryDaysNo = deliveryDays == null ? 0 : deliveryDays.size();
    }

    /** The PWB tab is usable only while the customer has PWB delivery days. */
    protected void enableDisablePwbTab(ArrayList pwbDeliveryDays) {
        boolean hasDays = pwbDeliveryDays != null && !pwbDeliveryDays.isEmpty();
        boolean editable = hasDays && getMode() != 3 && getAccessLevel() != 1;
        // Unlike the garment tab, the PWB defaults are restored whenever no days are left, without
        // a reset flag.
        if (!hasDays && memoDefaultValuesPWB != null && pwbPanel != null) {
            restoreDefaultValues(pwbPanel, memoDefaultValuesPWB);
        }
        if (pwbPanel != null) {
            setTabComponentsEnabled(pwbPanel, editable, pwbDeliveryDaysInputFields);
        }
        prevPWBDeliveryDaysNo = pwbDeliveryDays == null ? 0 : pwbDeliveryDays.size();
    }

    /** Enables the components of a tab, except the delivery day fields, which stay usable. */
    private void setTabComponentsEnabled(Container tab, boolean enabled, DeliveryDayInputField[] dayFields) {
        if (tab == null) {
            return;
        }
        // Only the tab's direct children are visited, and labels are never touched.
        for (int i = 0; i < tab.getComponentCount(); i++) {
            Component comp = tab.getComponent(i);
            boolean isDayField = false;
            for (int j = 0; dayFields != null && j < dayFields.length && !isDayField; j++) {
                // A child is a day field when it is the very component one of the day fields
                // returns.
                isDayField = dayFields[j] != null && dayFields[j].getComponent() == comp;
            }
            if (!isDayField && !(comp instanceof JLabel)) {
                comp.setEnabled(enabled);
            }
        }
    }

    /**
     * The values the check boxes, option groups and text fields of the garment and PWB tabs had
     * when the customer was shown, by component name; made once per screen.
     */
    protected Map<String, Object> initializeDefaultValues(Map<String, Object> memo) {
        Map<String, Object> values = new HashMap<String, Object>();
        // The tab is chosen by which memo is passed. memoDefaultValuesPWB (not null) takes the PWB
        // panel. Null takes the PWB panel once the garment memo exists, and the garment tab before
        // that. So two calls with null memorise the garment tab first, then the PWB tab.
        Container tab = (memo == memoDefaultValuesPWB && memo != null) || (memo == null && memoDefaultValuesGarment != null)
                ? pwbPanel : garmentsTab;
        if (tab == null) {
            return values;
        }
        for (int i = 0; i < tab.getComponentCount(); i++) {
            Component comp = tab.getComponent(i);
            // The key is the tab's class name and the child index. restoreDefaultValues builds the
            // same key, so it must run on the same container with its children in the same order.
            String key = tab.getClass().getName() + "#" + i;
            // Buttons store their selection and text components their text; other children are not
            // remembered.
            if (comp instanceof AbstractButton) {
                values.put(key, Boolean.valueOf(((AbstractButton) comp).isSelected()));
            } else if (comp instanceof JTextComponent) {
                values.put(key, ((JTextComponent) comp).getText());
            }
        }
        return values;
    }

    private void restoreDefaultValues(Container tab, Map<String, Object> values) {
        for (int i = 0; i < tab.getComponentCount(); i++) {
            Component comp = tab.getComponent(i);
            Object value = values.get(tab.getClass().getName() + "#" + i);
            // A value is put back only on a component of the kind it was read from; a missing key
            // leaves the component as it is.
            if (value instanceof Boolean && comp instanceof AbstractButton) {
                ((AbstractButton) comp).setSelected(((Boolean) value).booleanValue());
            } else if (value instanceof String && comp instanceof JTextComponent) {
                ((JTextComponent) comp).setText((String) value);
            }
        }
    }

    // ============ general tab ==============

    /** The customer types apply to internal customers only. */
    protected void internalCustomerChanged() {
        boolean internal = cbInternalCustomer.isSelected();
        // The type is editable only while the box is ticked and itself enabled. It is required
        // whenever ticked and cleared on untick.
        cmbCustomerType.setEnabled(internal && cbInternalCustomer.isEnabled());
        cmbCustomerType.setNotNull(internal);
        if (!internal) {
            cmbCustomerType.clearField();
        }
    }

    /** The internal business unit applies to customer type 2 only. */
    protected void customerTypeChanged() {
        if (cmbInternalBU == null) {
            return;
        }
        // The internal business unit applies only to an internal customer whose type is option 2.
        // It is also locked in mode 3 or at access level 1, and cleared otherwise.
        boolean internalBU = cbInternalCustomer.isSelected() && cmbCustomerType.getSelectedOption() == 2;
        cmbInternalBU.setEnabled(internalBU && getMode() != 3 && getAccessLevel() != 1);
        cmbInternalBU.setNotNull(internalBU);
        if (!internalBU) {
            cmbInternalBU.clearField();
        }
    }

    /** The second language offers every language but the main one. */
    protected void actionChangeLanguage() {
        if (cmbSecondLanguage == null) {
            return;
        }
        // Both selections are read before setModelData replaces the second list.
        Language second = (Language) cmbSecondLanguage.getSelectedItem();
        Language main = (Language) cmbLanguage.getSelectedItem();
        ArrayList languages = new ArrayList();
        if (cmbLanguage.getModelData() != null) {
            languages.addAll(cmbLanguage.getModelData());
        }
        if (main != null) {
            // The main language is removed from a copy of the main list, so the main combo's own
            // data is untouched.
            languages.remove(main);
        }
        cmbSecondLanguage.setModelData(languages);
        // The earlier second language stays when its ID differs from the main one. Otherwise the
        // first remaining language is selected, or none (-1) when the list is empty.
        if (second != null && (main == null || second.getID() != main.getID())) {
            cmbSecondLanguage.setSelectedItem(second);
        } else {
            cmbSecondLanguage.setSelectedIndex(languages.isEmpty() ? -1 : 0);
        }
    }

    /**
     * Sets the fraction digits of the price fields to the price decimals of the currency and
     * those of the amount fields to its invoice amount decimals.
     */
    protected void setFractionDigitsForPrices(int priceDecimals, int amountDecimals) {
        // Fields whose tab was not built are null and are skipped.
        JABSPriceField[] prices = {txtCodeLabelLayoutPrice, txtNameLabelLayoutPrice, txtPrepChargePrice,
                txtRestockingPrice, txtStockChargePrice, txtRentPrice, txtServicePrice, txtLabelPrice,
                txtPatchPrice, txtCustomerServiceCostsPrice};
        for (int i = 0; i < prices.length; i++) {
            if (prices[i] != null) {
                prices[i].setFractionDigits(priceDecimals);
            }
        }
        if (txtMinInvoiceAmount != null) {
            txtMinInvoiceAmount.setFractionDigits(amountDecimals);
        }
        if (txtCreditLimit != null) {
            txtCreditLimit.setFractionDigits(amountDecimals);
        }
    }

    /**
     * US tax: customer, debtor, common customer and master account lie in one country. 0 when
     * they do; 1 the debtor, 2 the common customer, 3 the master account lies elsewhere.
     */
    protected int checkCountryMatching() {
        // With no country selected every check passes. Otherwise the checks run in order and the
        // first mismatch is returned. Example: debtor and master account both in another country
        // give 1.
        Country country = (Country) cmbCountry.getSelectedItem();
        if (country == null) {
            return 0;
        }
        Customer debtor = srfAccountReceivable.getSelectedCustomer();
        // A debtor that is the customer itself is never a mismatch.
        if (debtor != null && srfCustomer.getSelectedCustomer() != null
                && debtor.getID() != srfCustomer.getSelectedCustomer().getID()
                && getCountryIDForCustomerID(debtor.getID()) != country.getID()) {
            return 1;
        }
        Customer common = srfCommonCustomer != null ? srfCommonCustomer.getSelectedCustomer() : null;
        if (common != null && getCountryIDForCustomerID(common.getID()) != country.getID()) {
            return 2;
        }
        Customer master = txtMasterAccount != null ? txtMasterAccount.getMasterAccount() : null;
        if (master != null && getCountryIDForCustomerID(master.getID()) != country.getID()) {
            return 3;
        }
        return 0;
    }

    /** The VAT number of a Belgian customer follows its company number. */
    protected void setVat() {
        // An empty company number does nothing, and a VAT number already filled is not
        // overwritten.
        String coc = txtCocNumber.getText() == null ? "" : txtCocNumber.getText().trim();
        if (coc.equals("") || txtVatNumber == null) {
            return;
        }
        if (!txtVatNumber.isFilled()) {
            Country country = (Country) cmbCountry.getSelectedItem();
            // Country code and company number joined. Example: "BE" and "0123456789" give
            // "BE0123456789", and without a code the number alone is used.
            txtVatNumber.setText((country != null && country.getCode() != null ? country.getCode() : "") + coc);
        }
    }

    /** Fills the check digit of the ILN (GLN) number: the modulo 10 digit of the 12 digits. */
    protected void updateCheckDigit() {
        String base = txtILNNumber.getText() == null ? "" : txtILNNumber.getText().trim();
        // Anything but exactly 12 digits clears the check digit field.
        if (base.length() != 12 || !base.chars().allMatch(Character::isDigit)) {
            txt13Digit.setText("");
            return;
        }
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = base.charAt(i) - '0';
            // Counting from the left with index 0, digits at even positions weigh 1 and those at
            // odd positions 3. Example: 400638133393 gives 20 + 3 × 23 = 89, so the check digit is
            // (10 − 9) % 10 = 1.
            sum += (i % 2 == 0) ? digit : digit * 3;
        }
        // The outer % 10 turns a result of 10 into 0 when the sum is a multiple of 10.
        txt13Digit.setText(String.valueOf((10 - sum % 10) % 10));
    }

    /** Keeps the PWB copy of the name on the label the same as the garment one. */
    protected void corelateCustomerNameOnLabel(boolean fromGarments) {
        if (txtCustomerNameOnLabelPwb == null || txtCustNameOnLabel == null) {
            return;
        }
        final JABSStringTextField source = fromGarments ? txtCustNameOnLabel : txtCustomerNameOnLabelPwb;
        final JABSStringTextField target = fromGarments ? txtCustomerNameOnLabelPwb : txtCustNameOnLabel;
        // Equal texts need nothing, which also stops the two fields from updating each other
        // endlessly.
        if (!source.getText().equals(target.getText())) {
            // the document of the source is being changed: update the other after the event
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Compared again when the task runs, since either field may have changed in
                    // the meantime.
                    if (!source.getText().equals(target.getText())) {
                        target.setText(source.getText());
                    }
                }
            });
        }
    }

    /** A garment dispenser needs a free licence of the plant of the default business unit. */
    protected void checkGarmentDispenser() {
        // Without a selected business unit or its plant, the dispenser box keeps its state.
        BusinessUnit bu = (BusinessUnit) cmbDefaultBU.getSelectedItem();
        if (bu == null || bu.getPlant() == null) {
            return;
        }
        long nrLicenses = 0;
        try {
            // A failed lookup is only logged. The count stays 0, so the box is then unticked and
            // locked.
            nrLicenses = ProxyAppServer.getInstance().getConfigurationMgr().getGarmentDispenserLicenses(bu.getPlant().getCode());
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
        if (nrLicenses <= 0) {
            cbUseGarmentDispenser.setSelected(false);
            cbUseGarmentDispenser.setEnabled(false);
        } else if (!(cbLockerManagement.isSelected() && ssCombineLockerGD == 0)) {
            cbUseGarmentDispenser.setEnabled(getMode() != 3 && getAccessLevel() != 1);
        }
    }

    /** The plant departments of the plant of the default business unit. */
    protected void refreshPlantDepCombo() {
        BusinessUnit bu = (BusinessUnit) cmbDefaultBU.getSelectedItem();
        if (bu == null || bu.getPlant() == null) {
            // Falls back to the current business unit when none is selected or it has no plant.
            bu = ABSSettings.getCurrentBusinessUnit();
        }
        Object selected = cmbPlantDepartment.getSelectedItem();
        cmbPlantDepartment.refreshPlantDepartmentsForPlant(bu.getPlant().getID());
        // The earlier department is selected again after the list is reloaded.
        if (selected != null) {
            cmbPlantDepartment.setSelectedItem(selected);
        }
    }

    /** A new customer starts on the default department of its plant (the only one, if one). */
    protected void checkPlantDepartment() {
        // Only with useBatchJob and a department combo.
        if (!useBatchJob || cmbPlantDepartment == null) {
            return;
        }
        refreshPlantDepCombo();
        // A single department is chosen only when nothing is selected yet.
        if (cmbPlantDepartment.getSelectedItem() == null && cmbPlantDepartment.getItemCount() == 1) {
            cmbPlantDepartment.setSelectedIndex(0);
        }
    }

    /** The service teams offered for the default business unit; the selection is kept. */
    protected void refreshServiceTeamCombo(BusinessUnit bu) {
        if (cmbServiceTeam == null) {
            return;
        }
        Object selected = cmbServiceTeam.getSelectedItem();
        // The earlier selection is put back even when it was null.
        cmbServiceTeam.refresh(bu);
        cmbServiceTeam.setSelectedItem(selected);
    }

    /** The environmental data go together: once one is entered, all are required. */
    protected void checkEnvInfo() {
        if (!hasEnvServices) {
            return;
        }
        // The waste per year counts only when filled and not 0. Any one of the five filled makes
        // all five required, and all empty makes none required.
        boolean anyFilled = (txtWastePerYear.isFilled() && txtWastePerYear.getValue() != 0)
                || dfPowerStartDate.isFilled() || dfPowerEndDate.isFilled()
                || cmbMunicipality.getSelectedItem() != null || cmbWasteSite.getSelectedItem() != null;
        txtWastePerYear.setNotNull(anyFilled);
        dfPowerStartDate.setNotNull(anyFilled);
        dfPowerEndDate.setNotNull(anyFilled);
        cmbMunicipality.setNotNull(anyFilled);
        cmbWasteSite.setNotNull(anyFilled);
    }

    // ============ delivery and garment tabs ==============

    /** The number of packing notes applies only while they are printed for bulk put-up items. */
    protected void actionDelNoteForBulkPutUpItems() {
        boolean print = cbPrintPackingNoteForBulk.isSelected();
        sfCopies.setEnabled(print && cbPrintPackingNoteForBulk.isEnabled());
        // Not printing sets the copies to 0. Printing with 0 copies sets 1, and any other count
        // stays.
        if (!print) {
            sfCopies.setIntValue(0);
        } else if (sfCopies.getIntValue() == 0) {
            sfCopies.setIntValue(1);
        }
    }

    /** The delivery terms offered in the currency of the customer. */
    protected void actionDeliveryTermRefresh() {
        if (cmbDeliveryTerm == null) {
            return;
        }
        Currency currency = (Currency) cmbCurrency.getSelectedItem();
        // Without a currency the terms list is not refreshed.
        if (currency == null) {
            return;
        }
        Object selected = cmbDeliveryTerm.getSelectedItem();
        cmbDeliveryTerm.refreshCurency(currency.getID());
        cmbDeliveryTerm.refreshExtraObjectAndSelect(selected);
    }

    /** The route information of the customer (directions for the driver). */
    protected void actionRouteDescription() {
        // An open route dialog is disposed first, so only one is open at a time.
        if (routeInfo != null) {
            routeInfo.dispose();
        }
        routeInfo = new CustomerRouteInfoDialog(getParentFrame(), this);
        routeInfo.setVisible(true);
        routeInfo.requestFocus();
    }

    /** The residential web portal shows its billing only when it is used. */
    protected void selectResidentialWebPortal() {
        boolean residential = cbResidentialWebPortal.isSelected();
        cbShowWebPortalBilling.setEnabled(residential && cbResidentialWebPortal.isEnabled());
        // Unticking the residential portal also unticks its billing box.
        if (!residential) {
            cbShowWebPortalBilling.setSelected(false);
        }
    }

    /** The controls of the web portal tab, besides its garments box. */
    protected void setControlsEnabled(boolean enabled) {
        // The boxes follow mode and access as well, while the web user table follows enabled
        // alone.
        boolean editable = enabled && getMode() != 3 && getAccessLevel() != 1;
        cbStockCountWebPortal.setEnabled(editable);
        cbOrderByDateWebPortal.setEnabled(editable);
        cbResidentialWebPortal.setEnabled(editable);
        cbMaintainStandardDelivery.setEnabled(editable);
        cbMaintainStockLevels.setEnabled(editable);
        tableWebUsers.setEnabled(enabled);
        // Disabling clears the portal boxes, the wearer login, the e-mail and the password, and
        // makes the password optional. Enabling restores none of them.
        if (!enabled) {
            cbStockCountWebPortal.setSelected(false);
            cbOrderByDateWebPortal.setSelected(false);
            cbResidentialWebPortal.setSelected(false);
            // without the portal there is no wearer portal login to enter
            cbWearerWebPortal.setEnabled(false);
            cbWearerWebPortal.setSelected(false);
            emailAddressForWebTabPanel.getTxtEmailAddress().setText("");
            emailAddressForWebTabPanel.getTxtEmailAddress().setEnabled(false);
            txtPassword.setText("");
            txtPassword.setEnabled(false);
            txtPassword.setNotNull(false);
        }
        // Called last so the dependent boxes follow the state just set.
        selectResidentialWebPortal();
        enableProductFilter();
    }

    /** The products of the portal can be filtered for stock counts and orders by date. */
    protected void enableProductFilter() {
        boolean filter = (cbStockCountWebPortal.isSelected() || cbOrderByDateWebPortal.isSelected())
                && getMode() != 3 && getAccessLevel() != 1;
        if (cbOrderGarments != null) {
            // The order box is unlocked when filtering applies, or while it is still ticked so it
            // can be unticked.
            cbOrderGarments.setEnabled(filter || cbOrderGarments.isSelected());
        }
    }

    // ============ billing tabs ==============

    /** A specific credit squeeze is entered only while its box is ticked. */
    protected void actionSpecificCreditSqueeze() {
        boolean specific = cbCreditSqueeze.isSelected();
        // The squeeze field is editable only while the box is ticked and itself enabled. It is
        // required while ticked and reset to 0.0 when unticked.
        txtCreditSqueeze.setEnabled(specific && cbCreditSqueeze.isEnabled());
        txtCreditSqueeze.setNotNull(specific);
        if (!specific) {
            txtCreditSqueeze.setValue(0.0);
        }
    }

    /**
     * The payment type of the European billing tab: the EDI method follows it (type 4).
     */
    protected void actionPaymentTypeEUSelected() {
        // Full access needs access level 0, a mode other than 3 and billing info of its own.
        boolean fullAccess = getAccessLevel() == 0 && getMode() != 3 && customerBillingInfoActivated;
        // The EDI method check runs first; for payment option 4 its enabled state is then
        // overridden by full access.
        actionCheckEdiFaktMethod();
        if (cmbEdiFaktMethod != null && cmbPaymentType.getSelectedOption() == 4) {
            cmbEdiFaktMethod.setEnabled(fullAccess);
        }
    }

    /** The payment terms of a pay-by customer apply to the customers it pays for. */
    protected void checkPaymentTermsForPayByCustomer() {
        Customer payBy = srfPayByCustomer.getSelectedCustomer();
        if (payBy == null) {
            // Without a pay-by customer, the terms are the customer's own and editable by mode,
            // access and billing info.
            cmbPaymentTerms.setEnabled(getMode() != 3 && getAccessLevel() != 1 && customerBillingInfoActivated);
            return;
        }
        CustomerBillingInfo bi = payBy.getCustomerBillingInfo();
        try {
            if (bi == null) {
                // The pay-by customer's billing info is loaded when it did not come with the
                // customer.
                bi = (CustomerBillingInfo) ProxyAppServer.getInstance().getCustomerMgr()
                        .genericLoad(payBy.getID(), CustomerBillingInfo.class);
            }
        } catch (Exception ex) {
            // A failed load is reported; the terms keep their value but are still locked below.
            ExceptionHandler.handle(ex);
        }
        if (bi != null && bi.getPaymentTerms() != null) {
            cmbPaymentTerms.setSelectedItem(bi.getPaymentTerms());
        }
        cmbPaymentTerms.setEnabled(false);
    }

    /** The bank institution is required once a bank account is entered. */
    protected void checkBankInstitutionInfo() {
        if (cmbBankInstitution == null) {
            return;
        }
        // A bank account or an IBAN makes the institution required. Whether it is editable does
        // not depend on that.
        boolean hasAccount = (txtBankAccount != null && txtBankAccount.isFilled())
                || (txtIbanno != null && txtIbanno.isFilled());
        cmbBankInstitution.setEnabled(getMode() != 3 && getAccessLevel() != 1);
        cmbBankInstitution.setNotNull(hasAccount);
        if (cmbLaundryBankInstitution != null) {
            // The deposit bank is editable only while the specific bank box is ticked.
            cmbLaundryBankInstitution.setEnabled(cbSpecificBankForDeposit.isSelected() && getMode() != 3
                    && getAccessLevel() != 1);
        }
    }

    /** The cover page address is kept only while a cover page is used. */
    protected void actionUseCoverPageSelect(boolean userAction) {
        boolean use = cbUseCoverPage.isSelected();
        btnCoverPageAddress.setEnabled(use && cbUseCoverPage.isEnabled());
        // Only a tick by the user with no cover page info yet opens the address dialog; calls with
        // userAction false never do.
        if (use && userAction && coverPageInfo == null) {
            actionCoverPageAddress();
        }
        // Unticking discards the address and closes its dialog.
        if (!use) {
            coverPageInfo = null;
            if (coverPageAddressDialog != null) {
                coverPageAddressDialog.dispose();
                coverPageAddressDialog = null;
            }
        }
    }

    /** The contract coefficient is entered only while its box is ticked; 1.0 changes nothing. */
    protected void actionSelectContractCoefficient() {
        boolean use = cbContractCoefficient.isSelected();
        txtContractCoefficientValue.setEnabled(use && cbContractCoefficient.isEnabled());
        txtContractCoefficientValue.setNotNull(use);
        // Unticked, or ticked with 0, gives 1.0. Example: ticked with 1.25 keeps 1.25.
        if (!use || txtContractCoefficientValue.getValue() == 0.0) {
            txtContractCoefficientValue.setValue(1.0);
        }
    }

    /** Clusters belong to a periodic invoice frequency; a direct one (ID 0) has none. */
    protected void actionInvoiceFrequency() {
        InvoiceFrequency freq = (InvoiceFrequency) cmbInvoiceFrequency.getSelectedItem();
        // Periodic means a frequency is selected and its ID is not 0. With none selected, the
        // cluster list is refreshed with -1 and nothing is periodic.
        boolean periodic = freq != null && freq.getID() != 0L;
        if (cmbCluster != null) {
            Object prevCluster = cmbCluster.getSelectedItem();
            cmbCluster.refresh(freq != null ? freq.getID() : -1L);
            // The earlier cluster is selected again only for a periodic frequency; otherwise the
            // selection is cleared.
            cmbCluster.refreshExtraObjectAndSelect(periodic ? prevCluster : null);
            cmbCluster.setEnabled(periodic && getMode() != 3 && getAccessLevel() != 1);
            // Clusters are required only when the frequency is periodic and
            // settingClusterObligated is set.
            cmbCluster.setNotNull(periodic && settingClusterObligated);
        }
        if (cmbSplitInvoice != null) {
            cmbSplitInvoice.setEnabled(periodic && getMode() != 3 && getAccessLevel() != 1);
            if (!periodic) {
                // A direct frequency resets the split option to 0.
                cmbSplitInvoice.setSelectedOption(0);
            }
        }
        // Runs after the split option may have been reset, since it reads that option.
        enableDisableMinInvPerSplitGroup();
    }

    /** The minimum invoice amount per split group applies to split invoices with a minimum amount. */
    protected void enableDisableMinInvPerSplitGroup() {
        if (cbMinInvoicePerCostCenter == null) {
            return;
        }
        // Both are needed: a split option above 0 and a minimum invoice amount above 0. Example:
        // split option 1 with amount 0 unticks and locks the box.
        boolean split = cmbSplitInvoice != null && cmbSplitInvoice.getSelectedOption() > 0;
        boolean minimum = txtMinInvoiceAmount.isFilled() && txtMinInvoiceAmount.getValue() > 0;
        cbMinInvoicePerCostCenter.setEnabled(split && minimum && getMode() != 3 && getAccessLevel() != 1);
        if (!(split && minimum)) {
            cbMinInvoicePerCostCenter.setSelected(false);
        }
    }

    /** The weekly check of the minimum invoice amount needs a minimum amount. */
    protected void enableWeeklyMinInvAmtCheckBox() {
        boolean minimum = txtMinInvoiceAmount.isFilled() && txtMinInvoiceAmount.getValue() > 0;
        // The weekly box is unlocked only while there is a minimum above 0 and the amount field
        // itself is enabled.
        cbWeeklyMinInvAmount.setEnabled(minimum && txtMinInvoiceAmount.isEnabled());
        if (!minimum) {
            cbWeeklyMinInvAmount.setSelected(false);
        }
    }

    /** The print type applies only while invoices are printed; send option 0 (post) needs a print. */
    protected void checkPrintInvoiceType() {
        boolean print = cbPrintInvoice.isSelected();
        cmbPrintInvoiceType.setNotNull(print);
        cmbPrintInvoiceType.setEnabled(print && cbPrintInvoice.isEnabled());
        if (print) {
            if (cmbPrintInvoiceType.getSelectedItem() == null) {
                // A ticked print box with no type selected takes option 2 with useExtInvoiceSMG,
                // and option 1 otherwise.
                cmbPrintInvoiceType.setSelectedOption(useExtInvoiceSMG ? 2 : 1);
            }
        } else {
            cmbPrintInvoiceType.clearField();
            // Without printing, send option 0 is cleared when selected and hidden from the list;
            // it shows again once printing is ticked.
            if (cmbSendInvoiceBy.getSelectedOption() == 0) {
                cmbSendInvoiceBy.setSelectedItem(null);
            }
        }
        cmbSendInvoiceBy.setOptionVisible(0, print);
    }

    /** The EDI settings apply to invoices sent by EDI (option 3). */
    protected void actionSendInvoiceByEDI() {
        boolean edi = cmbSendInvoiceBy.getSelectedOption() == 3;
        btnEDISettings.setEnabled(edi && cmbSendInvoiceBy.isEnabled());
        // Any option other than 3 drops the EDI details kept for the customer.
        if (!edi) {
            customerEDIInfo = null;
        }
    }

    /** The EDI settings of the customer (kept for a customer not saved yet). */
    protected void actionEDISettings() {
        if (ediSettingsDialog != null) {
            ediSettingsDialog.dispose();
        }
        // The dialog gets the current EDI details, null when none are kept yet.
        ediSettingsDialog = new CustomerEDISettingsDialog(getParentFrame(), this, customerEDIInfo);
        ediSettingsDialog.setVisible(true);
        ediSettingsDialog.requestFocus();
    }

    /** The invoice appendixes of the customer; directInvoice for a direct invoice frequency. */
    protected void actionInvoiceAppendix(boolean directInvoice) {
        if (dialog8 != null) {
            // An earlier appendix dialog is destroyed and disposed before a new one opens.
            dialog8.actionDestroy();
            dialog8.dispose();
        }
        // The dialog receives the shared invoiceAppendixes list, which holds the appendixes of a
        // customer not saved yet.
        dialog8 = new CustomerInvoiceAppendixDialog(getParentFrame(), (Customer) getCurrentObject(), this,
                invoiceAppendixes, directInvoice);
        dialog8.setVisible(true);
        dialog8.requestFocus();
    }

    protected void actionInvoiceAppendix() {
        // Direct when the selected frequency has ID 0; with none selected, false.
        actionInvoiceAppendix(cmbInvoiceFrequency.getSelectedItem() != null
                && ((InvoiceFrequency) cmbInvoiceFrequency.getSelectedItem()).getID() == 0L);
    }

    /** Outstanding loans are charged unless the box says not to; nothing else follows it. */
    protected void actionCBNotChargeOutstandingLoans() {
        // Only marks the screen as changed.
        setSomethingChanged(true);
    }

    /**
     * The EDI method of the customer comes from its debtor when it is billed through another
     * customer; with fromPayBy the pay-by customer of the debtor decides.
     */
    protected void retrieveEdiMethod(Customer cust, Customer debtor, boolean fromPayBy) {
        if (cmbEdiFaktMethod == null) {
            return;
        }
        Customer source = debtor;
        // The pay-by customer replaces the debtor only with fromPayBy and a pay-by customer
        // selected.
        if (fromPayBy && srfPayByCustomer != null && srfPayByCustomer.getSelectedCustomer() != null) {
            source = srfPayByCustomer.getSelectedCustomer();
        }
        // Without a source, or with the customer as its own source, the method stays as it is and
        // editable by mode and access.
        if (source == null || (cust != null && source.getID() == cust.getID())) {
            cmbEdiFaktMethod.setEnabled(getMode() != 3 && getAccessLevel() != 1);
            return;
        }
        try {
            // The source's method is read from the customer manager (second argument 1) and shown.
            // The combo is then locked, and on failure it stays locked with its old value.
            int method = ProxyAppServer.getInstance().getCustomerMgr().getCustForEDIFAKTOIO(source.getID(), 1);
            cmbEdiFaktMethod.setSelectedOption(method);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        cmbEdiFaktMethod.setEnabled(false);
    }

    // ============ checks before saving ==============

    /**
     * Rent invoiced in advance until the last cut-off date; switching to in arrear starts from
     * that date, which the user confirms.
     */
    protected boolean canChangeInAdvanceToInArrear(Customer cust) {
        Object maxCutOff = null;
        try {
            // A failed lookup is reported and the switch is refused.
            maxCutOff = ProxyAppServer.getInstance().getCustomerMgr().getMaxCutOffDate(cust.getID());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return false;
        }
        // the server gives the date as a yyyymmdd number
        newCutOffDate = ABSUtil.fromLongToDate((Long) maxCutOff);
        // No cut-off date yet allows the switch without asking.
        if (newCutOffDate == null) {
            return true;
        }
        int opt = JOptionPane.showConfirmDialog(this,
                res.getString("msgChangeInAdvanceToInArrear") + " " + ABSUtil.getABSDateFormatted(null, newCutOffDate),
                res.getString("msgWarning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer but Yes, closing the dialog included, refuses the switch and clears
        // newCutOffDate; Yes leaves the date set.
        if (opt != JOptionPane.YES_OPTION) {
            newCutOffDate = null;
            return false;
        }
        return true;
    }

    /** Test invoices of the customer (not numbered yet) stand in the way of consolidation changes. */
    protected boolean existsTestInvoices(long customerID) {
        SelectionCriteria sc = new SelectionCriteria();
        // Invoices delivered to this customer with invoice number 0.
        sc.addCondition("INVOICEHEADER.DELTOCUSTOMER_LINK_ID", 1, Long.valueOf(customerID), 1);
        sc.addCondition("INVOICEHEADER.INVOICENUMBER", 1, Long.valueOf(0), 9);
        try {
            // A failed query is reported and treated as no test invoices.
            return ProxyAppServer.getInstance().getBillingMgr().existsInvoice(sc);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return false;
        }
    }

    /**
     * Making the customer inactive puts the automatic flag on its items from the inactive date
     * on, when the user agrees.
     */
    protected boolean canAddAutomaticFlag(Date dateInactive) {
        int opt = JOptionPane.showConfirmDialog(this,
                res.getString("msgAddAutomaticFlag") + " " + ABSUtil.getABSDateFormatted(null, dateInactive),
                res.getString("msgWarning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Yes keeps the inactive date in addFlagStartDate; any other answer clears it and returns
        // false.
        if (opt != JOptionPane.YES_OPTION) {
            addFlagStartDate = null;
            return false;
        }
        addFlagStartDate = dateInactive;
        return true;
    }

    /** The EDI method shown on the billing tab (0: none). */
    protected int getEdiMethod() {
        // No combo or no selection reads as 0.
        if (cmbEdiFaktMethod == null || cmbEdiFaktMethod.getSelectedItem() == null) {
            return 0;
        }
        return cmbEdiFaktMethod.getSelectedOption();
    }

    /**
     * The finance export fields (district, statement flag code) belong to the billing info: they
     * are editable only while the customer has billing info of its own.
     */
    protected void enableDisableFinPosFields() {
        // Only with useFinPos.
        if (!useFinPos) {
            return;
        }
        boolean enabled = customerBillingInfoActivated && getAccessLevel() != 1 && getMode() != 3;
        sfDistrict.setEnabled(enabled);
        cmbStatementFlagCode.setEnabled(enabled);
        // Without billing info of its own, the district is reset to 0 and the statement flag to
        // option 0.
        if (!customerBillingInfoActivated) {
            sfDistrict.setIntValue(0);
            cmbStatementFlagCode.setSelectedOption(0);
        }
    }

    /**
     * The mode the locker rent and service price histories open in: that of the screen while
     * locker management is on and the user may change the customer, view only (3) otherwise.
     */
    protected int getLockerServicePriceMode() {
        // Otherwise, as also at any access level but 0, the histories open in mode 3.
        if (cbLockerManagement.isSelected() && getAccessLevel() == 0) {
            return getMode();
        }
        return 3;
    }

    // ============ defaults of a new customer ==============

    /**
     * The values a new customer starts with: the country, currency and language of the plant,
     * the default payment terms, and the options whose system settings give their default.
     */
    protected void putDefaultValues() {
        // Only empty combos are filled: the current business unit's plant country, that country's
        // default currency and the current language. A failure is reported and skips the rest of
        // this block, not the rest of the method.
        try {
            if (cmbCountry != null && cmbCountry.getSelectedItem() == null) {
                cmbCountry.setSelectedItem(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry());
            }
            if (cmbCurrency != null && cmbCurrency.getSelectedItem() == null) {
                cmbCurrency.setSelectedItem(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().getDefaultCurrency());
            }
            if (cmbLanguage != null && cmbLanguage.getSelectedItem() == null) {
                cmbLanguage.setSelectedItem(ABSSettings.getCurrentLanguage());
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        // the invoice frequencies of the default business unit's plant, of which the default is chosen
        if (cmbInvoiceFrequency != null && cmbInvoiceFrequency.getItemCount() == 0) {
            refreshInvoiceFreqComboBox();
        }
        // the billing tabs exist only with their modules
        if (cmbPaymentTerms != null && cmbPaymentTerms.getSelectedItem() == null) {
            cmbPaymentTerms.setDefaultPaymentTerms();
        }
        if (txtMinInvoiceAmount != null) {
            // The minimum invoice amount is always set to the system setting, whatever it held.
            txtMinInvoiceAmount.setValue(settingMinimumInvoiceAmount);
        }
        // Each option is set to its setting whatever it showed before; missing boxes are skipped.
        select(cbChargeLossCharge, settingChargeLossCharge);
        select(cbChargeResidualValue, settingChargeResidualValue);
        select(cbChargeWashFirstIssue, settingChargeWashFirstIssue);
        select(cbDepreciationLossCharge, settingDepreciationLossCharge);
        select(cbInscanBasedForecast, settingInscanBasedForecast);
        select(cbSoilCount, settingSoilCount);
        select(cbUsesBundles, settingUsesBundles);
        select(cbBulkDelivery, settingBulkDelivery);
        select(cbShortages, settingCorrectShortages);
        select(cbOverDeliveries, settingCorrectOverDeliveries);
        select(cbUseWearerGarmentsBudget, settingWearerGarmentsBudget);
        if (cmbReturnLinen != null) {
            cmbReturnLinen.setSelectedOption(settingReturnLinen);
        }
        if (rbStandardQuantities != null) {
            rbStandardQuantities.setSelectedValue(settingStandardQtyDefinition);
        }
        // A new customer is active from today unless a date is already filled.
        if (dfDateActive != null && !dfDateActive.isFilled()) {
            dfDateActive.setDate(new Date(System.currentTimeMillis()));
        }
        // The PWB defaults apply only with the module and a built panel.
        if (usePWB && pwbPanel != null) {
            putDefaultValuesPWB();
        }
    }

    private void select(AbstractButton option, boolean selected) {
        if (option != null) {
            option.setSelected(selected);
        }
    }

    /** The PWB options whose system settings give their default. */
    private void putDefaultValuesPWB() {
        cbPresortCustomer.setSelected(settingPresortAllowed);
        // The inscan box is ticked when the setting is above 0, and that value then selects the
        // radio. Accepting other clients' items works the same way.
        cbInscan.setSelected(settingInscanBulkAllowed > 0);
        if (settingInscanBulkAllowed > 0) {
            rbInscan.setSelectedValue(settingInscanBulkAllowed);
        }
        cbAcceptItems.setSelected(settingAcceptOtherClient > 0);
        if (settingAcceptOtherClient > 0) {
            rbReturn.setSelectedValue(settingAcceptOtherClient);
        }
        // The boolean setting maps to radio value 1 when set and 0 otherwise.
        rbAcceptProducts.setSelectedValue(settingAcceptResProducts ? 1 : 0);
        sfInactiveClientsServiceDays.setNumberValue(settingInactiveClientServiceDays);
        // The client layout is chosen only when a default layout exists.
        if (defaultClientDelNoteLayout != null) {
            cmbLayoutClient.setSelectedItem(defaultClientDelNoteLayout);
        }
    }

    /**
     * An option whose system setting is not a default (fixed) takes the value of the setting and
     * cannot be changed on the customer; the others stay as the screen has them.
     */
    protected void putDefaultValuesAddOrModify() {
        // fixOption sets and locks an option only when its setting is fixed; otherwise the option
        // keeps the customer's value.
        fixOption(cbChargeLossCharge, fixedSettingChargeLossCharge, settingChargeLossCharge);
        fixOption(cbChargeResidualValue, fixedSettingChargeResidualValue, settingChargeResidualValue);
        fixOption(cbChargeWashFirstIssue, fixedChargeWashFirstIssue, settingChargeWashFirstIssue);
        fixOption(cbDepreciationLossCharge, fixedSettingDepreciationLossCharge, settingDepreciationLossCharge);
        fixOption(cbSoilCount, fixedSettingSoilCount, settingSoilCount);
        fixOption(cbCodeUniquely, fixedCodeGarmentsUniquely, settingCodeGarmentsUniquely);
        // These boxes are only locked, keeping whatever value they show.
        if (fixedSettingAllowAutomaticSales && cbAllowAutomaticSales != null) {
            cbAllowAutomaticSales.setEnabled(false);
        }
        if (fixedOutscanConfirmWearerChange && cbOutscanConfirmWearerChange != null) {
            cbOutscanConfirmWearerChange.setEnabled(false);
        }
        if (fixedShowReasonCodeOutscan && cbShowReasonCodeOutscan != null) {
            cbShowReasonCodeOutscan.setEnabled(false);
        }
        if (fixedSwingSuitDelivery && cbSwingSuitDelivery != null) {
            cbSwingSuitDelivery.setEnabled(false);
        }
        if (fixedRepairRented && cbChargeRepairs != null) {
            // The repair boxes are ticked only when their setting is exactly 1, then locked.
            cbChargeRepairs.setSelected(settingRepairRented == 1);
            cbChargeRepairs.setEnabled(false);
        }
        if (fixedRepairCog && cbChargeRepairsCOG != null) {
            cbChargeRepairsCOG.setSelected(settingRepairCog == 1);
            cbChargeRepairsCOG.setEnabled(false);
        }
        if (fixedSettingConsignment && cbConsignmentNote != null) {
            cbConsignmentNote.setEnabled(false);
        }
        if (fixedSettingDaysNoPrepCharge && sfNoPrepChargesFor != null) {
            sfNoPrepChargesFor.setNumberValue(settingDaysNoPrepCharge);
            sfNoPrepChargesFor.setEnabled(false);
        }
        if (usePWB && pwbPanel != null) {
            fixOption(cbPresortCustomer, fixedSettingPresortAllowed, settingPresortAllowed);
            // A fixed inscan setting also locks the radio, so neither can differ from the setting.
            if (fixedSettingInscanBulkAllowed) {
                cbInscan.setSelected(settingInscanBulkAllowed > 0);
                if (settingInscanBulkAllowed > 0) {
                    rbInscan.setSelectedValue(settingInscanBulkAllowed);
                }
                cbInscan.setEnabled(false);
                rbInscan.setEnabled(false);
            }
            if (fixedSettingAcceptOtherClient) {
                cbAcceptItems.setSelected(settingAcceptOtherClient > 0);
                if (settingAcceptOtherClient > 0) {
                    rbReturn.setSelectedValue(settingAcceptOtherClient);
                }
                cbAcceptItems.setEnabled(false);
                rbReturn.setEnabled(false);
            }
            if (fixedSettingAcceptResProducts) {
                rbAcceptProducts.setSelectedValue(settingAcceptResProducts ? 1 : 0);
                rbAcceptProducts.setEnabled(false);
            }
            if (fixedSettingInactiveClientServiceDays) {
                sfInactiveClientsServiceDays.setNumberValue(settingInactiveClientServiceDays);
                sfInactiveClientsServiceDays.setEnabled(false);
            }
        }
    }

    private void fixOption(AbstractButton option, boolean fixed, boolean value) {
        // Does nothing for a missing box or an option that is not fixed.
        if (option != null && fixed) {
            option.setSelected(value);
            option.setEnabled(false);
        }
    }

    // ============ addresses ==============

    /**
     * After a new zip code is typed, the city, state and county of the address are taken from
     * another address of the customer with the same zip code, where they are still empty.
     */
    protected void fillDefaultPostalInfo(obvatia.forms.GenericAddressPanel panel, String lastZipCode) {
        String zip = panel.txtZipCode.getText();
        // Only a filled zip code that differs from lastZipCode is looked up.
        if (zip == null || zip.trim().equals("") || zip.equals(lastZipCode)) {
            return;
        }
        obvatia.forms.GenericAddressPanel[] others = {mailAddressPanel, deliveryAddressPanel, billingAddress, billingAddress2};
        for (int i = 0; i < others.length; i++) {
            obvatia.forms.GenericAddressPanel other = others[i];
            // The panel itself, missing panels and panels with another zip code are skipped.
            if (other == null || other == panel || !zip.equals(other.txtZipCode.getText())) {
                continue;
            }
            // Only empty fields are filled. Example: a delivery address given the mail address's
            // zip code takes its city while keeping a state already typed.
            if (!panel.txtCity.isFilled() && other.txtCity.isFilled()) {
                panel.txtCity.setText(other.txtCity.getText());
            }
            if (!panel.txtState.isFilled() && other.txtState.isFilled()) {
                panel.txtState.setText(other.txtState.getText());
            }
            if (!panel.txtCounty.isFilled() && other.txtCounty.isFilled()) {
                panel.txtCounty.setText(other.txtCounty.getText());
            }
            // The first panel with the same zip code decides; later ones are not read.
            return;
        }
    }

    /**
     * With US tax definitions a customer lies in the country of its master account: another
     * country is replaced by the master account's, with a message.
     */
    protected void checkCountryForMa(obvatia.bl.customer.MasterAccount ma) {
        if (ma == null) {
            return;
        }
        Country maCountry = ma.getCountry();
        if (maCountry == null) {
            try {
                // Without a country on the master account, its customer info is loaded by the
                // master account's ID. A failed load is reported and the country is left as it is.
                Customer loaded = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(ma.getID());
                maCountry = loaded == null ? null : loaded.getCountry();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                return;
            }
        }
        Country country = (Country) cmbCountry.getSelectedItem();
        // An unknown master account country, or the same country ID, changes nothing.
        if (maCountry == null || (country != null && country.getID() == maCountry.getID())) {
            return;
        }
        // The warning appears only when another country was selected; an empty country is set
        // without a message.
        if (country != null) {
            JOptionPane.showMessageDialog(this, res.getString("msgCountryDiffersFromMA"), res.getString("msgWarning"),
                    JOptionPane.WARNING_MESSAGE);
        }
        cmbCountry.setSelectedItem(maCountry);
    }

    // ============ lost business ==============

    /**
     * A customer made inactive records the business lost with it (date and revenue); false when
     * the user cancels.
     */
    protected boolean checkLostBusiness() {
        // Asks only in mode 2 when the initial customer was active and the active box is now
        // unticked; every other case passes without a dialog.
        if (getMode() != 2 || initialCustomer == null || !initialCustomer.isActive() || cbActive.isSelected()) {
            return true;
        }
        Customer cust = (Customer) getCurrentObject();
        if (cust == null) {
            return true;
        }
        if (recordLostBusinessDialog != null) {
            recordLostBusinessDialog.dispose();
        }
        recordLostBusinessDialog = new JCustomerInner.MyRecordLostBusinessForm(getParentFrame(), cust,
                dfDateInactive.isFilled() ? dfDateInactive.getSQLDate() : new Date(System.currentTimeMillis()));
        recordLostBusinessDialog.setVisible(true);
        return recordLostBusinessDialog.isAccepted();
    }

    // ============ PWB (residential) tab ==============

    /** The PWB delivery days selected, each with the type of its field (none without the PWB tab). */
    protected ArrayList<DeliveryDay> getPwbDeliveryDays() {
        ArrayList<DeliveryDay> pwbDeliveryDays = new ArrayList<DeliveryDay>();
        if (pwbDeliveryDaysInputFields == null) {
            return pwbDeliveryDays;
        }
        // Field i stands for days.get(i). Each selected field adds a new DeliveryDay built from
        // that day, with the field's delivery type.
        for (int i = 0; i < 7; i++) {
            if (pwbDeliveryDaysInputFields[i].isSelected()) {
                DeliveryDay dd = new DeliveryDay(days.get(i));
                dd.setDeliveryType(pwbDeliveryDaysInputFields[i].getDeliveryType());
                pwbDeliveryDays.add(dd);
            }
        }
        return pwbDeliveryDays;
    }

    /** Options (radio buttons or combo box) of the PWB tab: values and texts "key" + value. */
    private static obvatia.swing.ABSRBBtnGroupModel pwbOptions(final String key, final int[] values) {
        return new obvatia.swing.ABSRBBtnGroupModel() {
            {
                obvatia.util.ABSResourceBundle r = obvatia.util.ABSResourceBundle.getBundle("Customer_Res");
                optionValues = values;
                optionText = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    optionText[i] = r.getString(key + values[i]);
                }
            }
        };
    }

    private obvatia.swing.JABSCheckBox pwbCheckBox(String key, java.awt.event.ActionListener listener) {
        obvatia.swing.JABSCheckBox cb = new obvatia.swing.JABSCheckBox(res.getString(key));
        // Without a listener of its own, the box only marks the screen as changed.
        cb.addActionListener(listener != null ? listener : e -> setSomethingChanged(true));
        return cb;
    }

    /**
     * Builds the tab of the residential (PWB) services: its delivery days, soil receiving,
     * outscan sorting, printed labels, invoicing and the client delivery note layout. Built even
     * without the PWB module (the screen's mappings read its fields); the settings are read only
     * with it.
     */
    protected void initializeTabPWB() {
        // The settings are read only with the module. A setting counts as fixed when it is not
        // used as a default, which putDefaultValuesAddOrModify then enforces.
        if (usePWB) {
            ProxyAppServer proxy = ProxyAppServer.getInstance();
            settingSpecialClients = proxy.getIntegerSettingValue("SPECIALCLIENTS");
            settingInscanBulkAllowed = proxy.getIntegerSettingValue("INSCANBULKALLOWED");
            fixedSettingInscanBulkAllowed = !proxy.isSettingUsedAsDefault("INSCANBULKALLOWED");
            settingInactiveClientServiceDays = proxy.getIntegerSettingValue("INACTIVECLIENTSERVICEDAYS");
            fixedSettingInactiveClientServiceDays = !proxy.isSettingUsedAsDefault("INACTIVECLIENTSERVICEDAYS");
            settingInactiveClientDates = proxy.getIntegerSettingValue("INACTIVECLIENTDATES");
            settingPresortAllowed = proxy.getBooleanSettingValue("PRESORTALLOWED");
            fixedSettingPresortAllowed = !proxy.isSettingUsedAsDefault("PRESORTALLOWED");
            settingPWBScanByRoute = proxy.getBooleanSettingValue("PWBSCANBYROUTE");
            settingAcceptResProducts = proxy.getBooleanSettingValue("ACCEPTRESPRODUCTS");
            fixedSettingAcceptResProducts = !proxy.isSettingUsedAsDefault("ACCEPTRESPRODUCTS");
            settingAcceptOtherClient = proxy.getIntegerSettingValue("ACCEPTOTHERCLIENT");
            fixedSettingAcceptOtherClient = !proxy.isSettingUsedAsDefault("ACCEPTOTHERCLIENT");
        }

        // delivery days
        lblDeliveryDaysPwb = new JLabel(res.getString("lblDeliveryDaysPwb"));
        pwbDeliveryDaysInputFields = new JCustomerBasic.DeliveryDayInputField[7];
        for (int i = 0; i < 7; i++) {
            // Each day field marks a change and enables or disables the tab from all PWB days
            // selected at that moment.
            pwbDeliveryDaysInputFields[i] = new JCustomerBasic.DeliveryDayInputField(settingDeliveryDays, i) {
                protected void deliveryDayChanged() {
                    setSomethingChanged(true);
                    enableDisablePwbTab(getPwbDeliveryDays());
                }
            };
        }

        // soil receiving
        titleSoilReceiving = new obvatia.swing.JABSFaddingLabel(res.getString("titleSoilReceiving"));
        rbClients = pwbOptions("optPwbClients", new int[] {0, 1}).createABSRBBtnGroup();
        rbClients.addActionListener(e -> {
            setSomethingChanged(true);
            actionCustomerClients();
        });
        cbAllowUnknownClient = pwbCheckBox("cbAllowUnknownClient", null);
        cbAllowPoolClient = pwbCheckBox("cbAllowPoolClient", e -> {
            setSomethingChanged(true);
            actionAllowClients();
        });
        cmbAllowPoolClient = pwbOptions("optAllowPoolClient", new int[] {1, 2}).createComboBox();
        cbInscan = pwbCheckBox("cbInscan", e -> {
            setSomethingChanged(true);
            actionInscan();
        });
        rbInscan = pwbOptions("optInscanBulk", new int[] {1, 2}).createABSRBBtnGroup();
        rbInscan.addActionListener(e -> {
            setSomethingChanged(true);
            actionInscanRb();
        });
        cbAcceptItems = pwbCheckBox("cbAcceptItems", e -> {
            setSomethingChanged(true);
            actionAcceptItems();
        });
        rbReturn = pwbOptions("optReturnOtherClient", new int[] {1, 2}).createABSRBBtnGroup();
        rbReturn.addActionListener(e -> setSomethingChanged(true));
        cbAcceptItemsInactive = pwbCheckBox("cbAcceptItemsInactive", e -> {
            setSomethingChanged(true);
            actionAcceptItemsInactive();
        });
        rbReturnInactive = pwbOptions("optReturnInactiveClient", new int[] {1, 2}).createABSRBBtnGroup();
        rbReturnInactive.addActionListener(e -> setSomethingChanged(true));
        lblProducts = new JLabel(res.getString("lblProducts"));
        rbAcceptProducts = pwbOptions("optAcceptProducts", new int[] {0, 1}).createABSRBBtnGroup();
        rbAcceptProducts.addActionListener(e -> setSomethingChanged(true));
        lblContinueServiceClients = new JLabel(res.getString("lblContinueServiceClients"));
        sfInactiveClientsServiceDays = new obvatia.swing.JABSSpinField();
        sfInactiveClientsServiceDays.setMinMaxValues(0, 999);
        sfInactiveClientsServiceDays.addChangeListener(e -> setSomethingChanged(true));
        lblDaysAfterDateInactive = new JLabel(res.getString("lblDaysAfterDateInactive"));

        // outscan sorting
        titleOutscanSorting = new obvatia.swing.JABSFaddingLabel(res.getString("titleOutscanSorting"));
        cbNotRegisteredOut = pwbCheckBox("cbNotRegisteredOut", e -> {
            setSomethingChanged(true);
            actionNotRegisteredOut();
        });
        cbOutscanBulk = pwbCheckBox("cbOutscanBulk", e -> {
            setSomethingChanged(true);
            outscanBulk();
        });
        cbPresortCustomer = pwbCheckBox("cbPresortCustomer", null);
        cbPrintSticker = pwbCheckBox("cbPrintSticker", null);
        cbPrintWashList = pwbCheckBox("cbPrintWashList", null);
        cbRejectOnDeviceFull = pwbCheckBox("cbRejectOnDeviceFull", null);
        lblSortPer = new JLabel(res.getString("lblSortPer"));
        cmbSortPer = pwbOptions("optSortPer", new int[] {0, 1, 2, 3, 4}).createComboBox();
        cmbSortPer.addItemListener(e -> setSomethingChanged(true));
        cmbOutScanSortForResidential = pwbOptions("optOutScanSortResidential", new int[] {0, 1, 2, 3, 4, 5, 6, 7}).createComboBox();
        cmbOutScanSortForResidential.addItemListener(e -> setSomethingChanged(true));
        txtSortGroup = new JABSStringTextField(10);
        lblReturnItems = new JLabel(res.getString("lblReturnItems"));
        cmbReturnItems = pwbOptions("optReturnItems", new int[] {1, 2}).createComboBox();
        cmbReturnItems.addItemListener(e -> setSomethingChanged(true));
        cmbLtxSortingMethod = obvatia.forms.pwb.LTXSortingMethodComboBox.createComboBox();
        // The sorting method is editable only with useLAUNDRYTECHNIX.
        cmbLtxSortingMethod.setEnabled(useLAUNDRYTECHNIX);

        // printed labels
        titlePrintedLabels = new obvatia.swing.JABSFaddingLabel(res.getString("titlePrintedLabels"));
        lblCustomerNameOnLabelPwb = new JLabel(res.getString("lblCustomerNameOnLabelPwb"));
        txtCustomerNameOnLabelPwb = new JABSStringTextField(40);
        cmbLabelLayout = obvatia.forms.garment.LabelLayoutComboBox.createComboBox();
        txtLabelPrice = new JABSPriceField(this);
        txtLabelPrice.setTitle(res.getString("lblLabelPrice"));
        txtPatchPrice = new JABSPriceField(this);
        txtPatchPrice.setTitle(res.getString("lblPatchPrice"));
        txtFirstTimeFreeOfCharge = new obvatia.swing.JABSSpinField();
        txtFirstTimeFreeOfCharge.setMinMaxValues(0, 999);
        txtFirstTimeFreeOfCharge.addChangeListener(e -> setSomethingChanged(true));
        cbShowIDCodes = pwbCheckBox("cbShowIDCodes", null);

        // services and invoicing
        titleServicesPwb = new obvatia.swing.JABSFaddingLabel(res.getString("titleServicesPwb"));
        cbOneTimeCharge = pwbCheckBox("cbOneTimeCharge", e -> {
            setSomethingChanged(true);
            // The product search is editable only while the box is ticked and itself enabled.
            srfOneTimeChargeProduct.setEnabled(cbOneTimeCharge.isSelected() && cbOneTimeCharge.isEnabled());
        });
        srfOneTimeChargeProduct = new obvatia.forms.product.JABSProductSearchField();
        cbAllowRentPWB = pwbCheckBox("cbAllowRentPWB", null);
        // The rent box shows only with usePwbRent.
        cbAllowRentPWB.setVisible(usePwbRent);
        titleInvoicingPWB = new obvatia.swing.JABSFaddingLabel(res.getString("titleInvoicingPWB"));
        cmbEndUserPriceList = GeneralPriceListComboBox.createComboBox();
        cmbInvoiceLayoutPWB = obvatia.forms.plant.FormLayoutComboBox.createComboBox();
        cmbExcessInvoiceLayoutPWB = obvatia.forms.plant.FormLayoutComboBox.createComboBox();
        cbCappedClientInvoicesPWB = pwbCheckBox("cbCappedClientInvoicesPWB", null);
        cbAllowClientInvoiceEmailing = pwbCheckBox("cbAllowClientInvoiceEmailing", null);

        // client delivery note
        titleClientDeliveryNoteLayout = new obvatia.swing.JABSFaddingLabel(res.getString("titleClientDeliveryNoteLayout"));
        lblPrintCDN = new JLabel(res.getString("lblPrintCDN"));
        cmbPrintClientDeliveryNote = pwbOptions("optPrintClientDeliveryNote", new int[] {0, 1, 2, 3, 4, 5}).createComboBox();
        cmbPrintClientDeliveryNote.addItemListener(e -> setSomethingChanged(true));
        cmbLayoutClient = obvatia.forms.plant.FormLayoutComboBox.createComboBox();
        lblResDeliveryNoteLayout = new JLabel(res.getString("lblResDeliveryNoteLayout"));
        cmbResDeliveryNoteLayout = obvatia.forms.plant.FormLayoutComboBox.createComboBox();
        cmbPricePWB = pwbOptions("optPricePWB", new int[] {0, 1, 2}).createComboBox();
        cmbPricePWB.addItemListener(e -> setSomethingChanged(true));
        cbShowQtyReceived = pwbCheckBox("cbShowQtyReceived", null);
        cbPrintLatePieces = pwbCheckBox("cbPrintLatePieces", null);
        btnRemarksOnClientDeliveryNote = new javax.swing.JButton(res.getString("btnRemarksOnClientDeliveryNote"));
        btnRemarksOnClientDeliveryNote.addActionListener(e -> actionRemarksOnClientDeliveryNote());

        // layout: soil receiving and sorting left, labels, invoicing and delivery note right
        pwb1Tab = new ABSGridBagPanel();
        // The day fields take columns 2 to 8 of the first row; titles and single boxes span all 8
        // columns, and paired controls take 4 columns each.
        int line = 1;
        pwb1Tab.addComponent(lblDeliveryDaysPwb, line, 1);
        for (int i = 0; i < 7; i++) {
            pwb1Tab.addComponent(pwbDeliveryDaysInputFields[i].getComponent(), line, 2 + i);
        }
        line++;
        pwb1Tab.addComponent(titleSoilReceiving, line++, 1, 8, 1);
        pwb1Tab.addComponent(rbClients, line++, 1, 8, 1);
        pwb1Tab.addComponent(cbAllowUnknownClient, line++, 1, 8, 1);
        pwb1Tab.addComponent(cbAllowPoolClient, line, 1, 4, 1);
        pwb1Tab.addComponent(cmbAllowPoolClient, line++, 5, 4, 1);
        pwb1Tab.addComponent(cbInscan, line, 1, 4, 1);
        pwb1Tab.addComponent(rbInscan, line++, 5, 4, 1);
        pwb1Tab.addComponent(cbAcceptItems, line, 1, 4, 1);
        pwb1Tab.addComponent(rbReturn, line++, 5, 4, 1);
        pwb1Tab.addComponent(cbAcceptItemsInactive, line, 1, 4, 1);
        pwb1Tab.addComponent(rbReturnInactive, line++, 5, 4, 1);
        pwb1Tab.addComponent(lblProducts, line, 1, 4, 1);
        pwb1Tab.addComponent(rbAcceptProducts, line++, 5, 4, 1);
        pwb1Tab.addComponent(lblContinueServiceClients, line, 1, 4, 1);
        pwb1Tab.addComponent(sfInactiveClientsServiceDays, line, 5);
        pwb1Tab.addComponent(lblDaysAfterDateInactive, line++, 6, 3, 1);
        pwb1Tab.addComponent(titleOutscanSorting, line++, 1, 8, 1);
        pwb1Tab.addComponent(cbNotRegisteredOut, line, 1, 4, 1);
        pwb1Tab.addComponent(cbOutscanBulk, line++, 5, 4, 1);
        pwb1Tab.addComponent(cbPresortCustomer, line, 1, 4, 1);
        pwb1Tab.addComponent(cbRejectOnDeviceFull, line++, 5, 4, 1);
        pwb1Tab.addComponent(cbPrintSticker, line, 1, 4, 1);
        pwb1Tab.addComponent(cbPrintWashList, line++, 5, 4, 1);
        pwb1Tab.addComponent(lblSortPer, line, 1, 4, 1);
        pwb1Tab.addComponent(cmbSortPer, line++, 5, 4, 1);
        pwb1Tab.addComponent(cmbOutScanSortForResidential, line, 5, 4, 1);
        line++;
        pwb1Tab.addComponent(txtSortGroup, line, 5, 2, 1);
        pwb1Tab.addComponent(cmbLtxSortingMethod, line++, 7, 2, 1);
        pwb1Tab.addComponent(lblReturnItems, line, 1, 4, 1);
        pwb1Tab.addComponent(cmbReturnItems, line++, 5, 4, 1);

        // The right-hand tab has 4 columns: labels in column 1, fields spanning columns 2 to 4.
        pwb2Tab = new ABSGridBagPanel();
        line = 1;
        pwb2Tab.addComponent(titlePrintedLabels, line++, 1, 4, 1);
        pwb2Tab.addComponent(lblCustomerNameOnLabelPwb, line, 1);
        pwb2Tab.addComponent(txtCustomerNameOnLabelPwb, line++, 2, 3, 1);
        pwb2Tab.addComponent(cmbLabelLayout, line++, 2, 3, 1);
        pwb2Tab.addComponent(new JLabel(res.getString("lblLabelPrice")), line, 1);
        pwb2Tab.addComponent(txtLabelPrice, line++, 2, 3, 1);
        pwb2Tab.addComponent(new JLabel(res.getString("lblPatchPrice")), line, 1);
        pwb2Tab.addComponent(txtPatchPrice, line++, 2, 3, 1);
        pwb2Tab.addComponent(txtFirstTimeFreeOfCharge, line++, 2);
        pwb2Tab.addComponent(cbShowIDCodes, line++, 1, 4, 1);
        pwb2Tab.addComponent(titleServicesPwb, line++, 1, 4, 1);
        pwb2Tab.addComponent(cbOneTimeCharge, line, 1);
        pwb2Tab.addComponent(srfOneTimeChargeProduct, line++, 2, 3, 1);
        pwb2Tab.addComponent(cbAllowRentPWB, line++, 1, 4, 1);
        pwb2Tab.addComponent(titleInvoicingPWB, line++, 1, 4, 1);
        pwb2Tab.addComponent(cmbEndUserPriceList, line++, 2, 3, 1);
        pwb2Tab.addComponent(cmbInvoiceLayoutPWB, line++, 2, 3, 1);
        pwb2Tab.addComponent(cmbExcessInvoiceLayoutPWB, line++, 2, 3, 1);
        pwb2Tab.addComponent(cbCappedClientInvoicesPWB, line++, 1, 4, 1);
        pwb2Tab.addComponent(cbAllowClientInvoiceEmailing, line++, 1, 4, 1);
        pwb2Tab.addComponent(titleClientDeliveryNoteLayout, line++, 1, 4, 1);
        pwb2Tab.addComponent(lblPrintCDN, line, 1);
        pwb2Tab.addComponent(cmbPrintClientDeliveryNote, line++, 2, 3, 1);
        pwb2Tab.addComponent(cmbLayoutClient, line++, 2, 3, 1);
        pwb2Tab.addComponent(lblResDeliveryNoteLayout, line, 1);
        pwb2Tab.addComponent(cmbResDeliveryNoteLayout, line++, 2, 3, 1);
        pwb2Tab.addComponent(cmbPricePWB, line++, 2, 3, 1);
        pwb2Tab.addComponent(cbShowQtyReceived, line++, 1, 4, 1);
        pwb2Tab.addComponent(cbPrintLatePieces, line++, 1, 4, 1);
        pwb2Tab.addComponent(btnRemarksOnClientDeliveryNote, line++, 1, 2, 1);

        // In the north of its own panel the right-hand grid keeps its height at the top. The
        // GridLayout gives both halves equal width.
        pwbLayoutsPanel = new javax.swing.JPanel(new java.awt.BorderLayout());
        pwbLayoutsPanel.add(pwb2Tab, java.awt.BorderLayout.NORTH);
        pwbPanel = new javax.swing.JPanel(new java.awt.GridLayout(1, 2));
        pwbPanel.add(pwb1Tab);
        pwbPanel.add(pwbLayoutsPanel);
        // The dependent soil receiving fields are set once here, and only with the module.
        if (usePWB) {
            actionCustomerClients();
            actionAllowClients();
        }
    }
}
