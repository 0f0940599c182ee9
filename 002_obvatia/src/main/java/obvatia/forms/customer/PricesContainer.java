/*
 * Keeps one price field and one label per price type, in the order addPriceType was called, and
 * lays them out in a grid panel. The screen adds its types first, then passes settings, a title
 * and the parent line on to every field. Each field's saveChanges is overridden so that it calls
 * checkPricesStatus after a successful save, which is the hook a screen overrides. Several methods
 * deal only with the rent price (type 2); methods given a type that was never added do nothing.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Contract;
import obvatia.bl.customer.IPriceParent;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The price fields of a parent (a product list per customer line): one JGenericPriceField per
 * price type added (2 rent, 1 wash, 3 replacement, 4 sales, 104 loan rent, 105 heavy soil), laid
 * out by createPricesPanel. checkPricesStatus is called after the prices of a type are saved; the
 * screen overrides it to follow the prices.
 */
public class PricesContainer {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");

    /** The number of price fields on a row of the panel. */
    private int columns;

    /** The price field per price type, in the order the types were added. */
    private LinkedHashMap<Integer, JGenericPriceField> priceFields = new LinkedHashMap<Integer, JGenericPriceField>();
    /**
     * Keyed like priceFields and filled in the same call, so every type that has a field also has
     * a label, and the label lookups for type 2 never return null once the rent field exists.
     */
    private LinkedHashMap<Integer, JLabel> priceLabels = new LinkedHashMap<Integer, JLabel>();

    /** An empty line until the screen hands its line on: the screen's listeners write to it while its fields are first filled. */
    private IPriceParent parentPO = new ProductListPerCustomer();
    /**
     * Kept so that fields added after setParentTitle also receive the current title.
     */
    private String parentTitle = "";

    /**
     * @param hasRelatedLoanBilling whether the screen adds the loan rent price (type 104)
     * @param hasHeavySoil whether the screen adds the heavy soil price (type 105)
     */
    public PricesContainer(int columns, boolean hasRelatedLoanBilling, boolean hasHeavySoil) {
        // The two flags are not stored. Which prices appear depends only on the types the screen
        // later passes to addPriceType.
        this.columns = columns;
    }

    /** Called after prices were saved; the screen showing the container follows the prices here. */
    public void checkPricesStatus() {
    }

    /** Adds the price field of the type; the rent types (2, 104) get a rent price field. */
    public void addPriceType(int type) {
        JGenericPriceField field;
        if (type == 2 || type == 104) {
            // The anonymous subclasses call checkPricesStatus only after super.saveChanges
            // returns. If that save throws, the exception reaches the caller and the status check
            // is skipped.
            JGenericRentPriceField rentField = new JGenericRentPriceField() {
                public void saveChanges(ArrayList pricesToSave) throws Exception {
                    super.saveChanges(pricesToSave);
                    checkPricesStatus();
                }
            };
            // Marking type 104 as the loan rent price makes setParentPO hand the parent to
            // setParentPOForLoan instead of setParentPO.
            rentField.setLoanRentPrice(type == 104);
            field = rentField;
        } else {
            field = new JGenericPriceField(type) {
                public void saveChanges(ArrayList pricesToSave) throws Exception {
                    super.saveChanges(pricesToSave);
                    checkPricesStatus();
                }
            };
        }
        field.setParentPriceContainer(this);
        // The title and the label both come from the key "lblPrice" followed by the type, for
        // example "lblPrice4" for the sales price.
        field.setTitle(res.getString("lblPrice" + type));
        field.setParentTitle(parentTitle);
        field.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        JLabel label = new JLabel(res.getString("lblPrice" + type));
        label.setLabelFor(field);
        // Adding a type a second time replaces its field and label while keeping the position of
        // the first addition, because a LinkedHashMap keeps insertion order when a key is inserted
        // again.
        priceFields.put(Integer.valueOf(type), field);
        priceLabels.put(Integer.valueOf(type), label);
    }

    /** The panel of the price fields: a label and a field per type, columns fields a row. */
    public JPanel createPricesPanel(boolean withLabels) {
        ABSGridBagPanel panel = new ABSGridBagPanel();
        int i = 0;
        for (Iterator<Integer> it = priceFields.keySet().iterator(); it.hasNext(); i++) {
            Integer type = it.next();
            // Math.max treats 0 or a negative column count as 1. Example with columns 3 and
            // labels: the fifth type (i = 4) goes to row 4/3+1 = 2 and column (4%3)*2+1 = 3, so
            // its label is in grid column 3 and its field in column 4.
            int row = i / Math.max(1, columns) + 1;
            int col = (i % Math.max(1, columns)) * (withLabels ? 2 : 1) + 1;
            if (withLabels) {
                panel.addComponent(priceLabels.get(type), row, col);
                panel.addComponent(priceFields.get(type), row, col + 1);
            } else {
                panel.addComponent(priceFields.get(type), row, col);
            }
        }
        return panel;
    }

    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
        for (JGenericPriceField field : priceFields.values()) {
            field.setParentTitle(parentTitle);
        }
    }

    /**
     * The rent specification of the customer, the decimals of its currency and the priorities
     * of its specific price lists per price type.
     */
    public void setSettings(int grSpec, int decimals, Hashtable pricePriorities, Hashtable discountPriorities) {
        // One NumberFormat for the default locale is shared by all fields and fixed to exactly the
        // given number of decimals. For example, 2 shows 5 as 5.00.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(decimals);
        nf.setMaximumFractionDigits(decimals);
        for (Integer type : priceFields.keySet()) {
            JGenericPriceField field = priceFields.get(type);
            field.setNumberFormat(nf);
            // The Hashtable is read with the Integer type as its key. A missing entry, or a value
            // that is not a Number, gives a priority of -1. discountPriorities is not read.
            Object priority = pricePriorities == null ? null : pricePriorities.get(type);
            field.setSpecificPriority(priority instanceof Number ? ((Number) priority).intValue() : -1);
            if (field instanceof JGenericRentPriceField) {
                ((JGenericRentPriceField) field).setGRSpec(grSpec);
            }
        }
    }

    public IPriceParent getParentPO() {
        return parentPO;
    }

    /** The contract whose prices are shown: none, the container shows the prices of a product list line. */
    public Contract getContract() {
        return null;
    }

    /** Shows the prices of the parent in every field. */
    public void setParentPO(ProductListPerCustomer parentPO) {
        this.parentPO = parentPO;
        for (Integer type : priceFields.keySet()) {
            JGenericPriceField field = priceFields.get(type);
            try {
                // Each field is handled in its own try, so an exception from one field is reported
                // through ExceptionHandler and the remaining fields still receive the parent.
                if (field instanceof JGenericRentPriceField && ((JGenericRentPriceField) field).isLoanRentPrice()) {
                    ((JGenericRentPriceField) field).setParentPOForLoan(parentPO);
                } else {
                    field.setParentPO(parentPO);
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * The parent the prices of the type are read for: -1 makes the field keep the prices on the
     * parent (a line not saved yet, e.g. a copy), 0 reads them for the parent itself.
     */
    public void setParentID(long parentID, int type) {
        JGenericPriceField field = priceFields.get(Integer.valueOf(type));
        if (field != null) {
            // Only the copy flag is set: -1 turns copying on, and any other ID, 0 included, turns
            // it off.
            field.setCopyPrices(parentID == -1L);
        }
    }

    /**
     * With onlyActual the field of the type shows the price in force of the line given and its
     * history cannot be opened.
     */
    public void setOnlyActualPrice(boolean onlyActual, int type, ProductListPerCustomer plpc) {
        JGenericPriceField field = priceFields.get(Integer.valueOf(type));
        if (field == null) {
            return;
        }
        // The open button is enabled only when not limited to the actual price and the field
        // itself is enabled at this moment.
        field.btnOpen.setEnabled(!onlyActual && field.isEnabled());
        // If plpc is null, onlyActual only disables the button and leaves the shown price as it
        // is.
        if (onlyActual && plpc != null) {
            field.setGenericPrice(plpc.getCurrentPrice(type));
        }
    }

    /** The text after the title of the rent price (the invoice frequency its prices are for). */
    public void changeRentPriceFrequency(String frequencyText) {
        JGenericPriceField field = priceFields.get(Integer.valueOf(2));
        JLabel label = priceLabels.get(Integer.valueOf(2));
        if (field != null) {
            // Example: "weekly" gives the lblPrice2 text followed by a space and "weekly". A null
            // or empty text restores the bare title.
            String title = res.getString("lblPrice2") + (frequencyText == null || frequencyText.equals("") ? "" : " " + frequencyText);
            field.setTitle(title);
            label.setText(title);
        }
    }

    /** The invoice frequency the rent prices are for; -1 for any. */
    public void changeRentPriceFrequency(long invoiceFrequencyNumber) {
        JGenericPriceField field = priceFields.get(Integer.valueOf(2));
        // The instanceof test also covers the case where no rent field was added, because null is
        // not an instance.
        if (field instanceof JGenericRentPriceField) {
            ((JGenericRentPriceField) field).changeRentPriceFrequency(invoiceFrequencyNumber);
        }
    }

    /** Shows or hides the rent price (it does not apply to every billing method). */
    public void changeRentPriceTitle(boolean showRentPrice) {
        JGenericPriceField field = priceFields.get(Integer.valueOf(2));
        if (field != null) {
            field.setVisible(showRentPrice);
            priceLabels.get(Integer.valueOf(2)).setVisible(showRentPrice);
        }
    }

    /** Saves the prices of the type through its field. */
    public void savePrices(ArrayList prices, int type) throws Exception {
        // For a type without a field, nothing is saved and no exception is thrown. For an existing
        // field, its overridden saveChanges also runs checkPricesStatus.
        JGenericPriceField field = priceFields.get(Integer.valueOf(type));
        if (field != null) {
            field.saveChanges(prices);
        }
    }

    /** The message that prices cannot be copied is shown again once. */
    public void setShowCopyMsg() {
        for (JGenericPriceField field : priceFields.values()) {
            field.setShowCopyMsg(true);
        }
    }

    /** Reads the prices of the type again; -1 for every type. */
    public void refreshPriceData(int type) throws Exception {
        for (Integer t : priceFields.keySet()) {
            // With -1 every field is refreshed; otherwise only the field of that type is. The
            // current price is taken from the parent before the field refreshes, and is skipped
            // when there is no parent.
            if (type == -1 || t.intValue() == type) {
                JGenericPriceField field = priceFields.get(t);
                if (parentPO != null) {
                    field.setGenericPrice(parentPO.getCurrentPrice(t.intValue()));
                }
                field.refresh();
            }
        }
    }

    public boolean isPriceDefined(int type) {
        JGenericPriceField field = priceFields.get(Integer.valueOf(type));
        // Checks only whether the field holds a price; the parent line is not asked.
        return field != null && field.getGenericPrice() != null;
    }

    /** Whether the parent has several prices of the type in force (rent prices per changes per week). */
    public boolean isMultiplePriceDefined(int type) {
        // Only the rent type of a ProductListPerCustomer parent can have several prices. One
        // current price or none gives false.
        if (type != 2 || !(parentPO instanceof ProductListPerCustomer)) {
            return false;
        }
        ArrayList prices = ((ProductListPerCustomer) parentPO).getAllChangePerWeekCurrentPrices();
        return prices != null && prices.size() > 1;
    }

    public boolean isPriceEnabled(int type) {
        JGenericPriceField field = priceFields.get(Integer.valueOf(type));
        return field != null && field.isEnabled();
    }

    public void setAccessLevel(int accessLevel) {
        for (JGenericPriceField field : priceFields.values()) {
            field.setAccessLevel(accessLevel);
        }
    }

    public void destroy() {
        // Dialogs are closed before the maps are cleared. After that, every type lookup finds
        // nothing, so the other methods do nothing.
        for (JGenericPriceField field : priceFields.values()) {
            field.closeDialog();
        }
        priceFields.clear();
        priceLabels.clear();
    }
}
