package obvatia.forms.customer;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.customer.RentalQtysTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.sql.Date;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {

    transient ABSResourceBundle res;
    private Customer cust = null;
    private Product product = null;
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private SizeDefinitionComboBox cmbSizeDefinition;
    private FinishingMethodComboBox cmbFinishingMethod;
    private JABSOptionsComboBox cmbBillingMethod;
    private ResidualValueSchemeComboBox cmbResidualValueScheme;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private JABSRentalQtysField dfCircInventory1;
    private JABSRadioButton rbChangesPerWeek;
    private JABSCheckBox cbDelFreqRelatedPricing;
    private JABSCheckBox cbChargeWashesOnlyCOG1;
    private JABSCheckBox cbChargeWash;
    private JABSRentalQtysField dfCircInventory2;
    private JABSOptionsComboBox cmbCalcRentEvery;
    private JLabel lblChargeExcess;
    private ABSRBBtnGroup rbChargeExcess;
    private ABSRBBtnGroup rbPriceUsage;
    private JABSRentalQtysField dfCircInventory3;
    private JLabel lblChargeWashesFor3;
    private JABSCheckBox cbChargeWashesOnlyCOG3;
    private JABSOptionsComboBox cmbChargeWashesFor3;
    private JABSCheckBox cbInvoiceFrequencyRelatedRentPrice;
    private JABSRentalQtysField dfCircInventory4;
    private JLabel lblChargeWashesFor4;
    private JABSOptionsComboBox cmbChargeWashesFor4;
    private ABSRBBtnGroup btnChargeWashesOnlyCOG4;
    private JABSCheckBox cbChargeLossForNotReturnedPoolCOG4;
    private JABSCheckBox cbChargeWashesOnlyCOG5;
    private transient PricesContainer pricesContainer;
    private boolean matchExactCustomerFrequency = false;
    private JABSRadioButton rbFixedDeliveryScheme;
    private JABSCheckBox cbStraightEvenExchange;
    private JABSCheckBox cbSeasonRelated;
    private SeasonTypeComboBox cmbSeasonType;
    private JABSCheckBox cbCodeUniquely;
    private JABSCheckBox cbCustomerRelated;
    private JABSRealTextField dfDepositStockChargePerc;
    private JLabel lblCalculatedRentPriceCurrency;
    private JABSRedisplayField txtCalculatedRentPrice;
    private int lastBillingMethod = -1;
    private boolean fetchRecord = false;
    private boolean hasDepositStock;
    private boolean hasRentOnStock;
    private boolean hasBM2Excess;
    private boolean systemSettingChargeWashChGPerWeek;
    private boolean cogEnabled;
    private int bill3PriceType;
    private boolean hasInvoicePerActivity;
    private boolean isORPack = false;
    private RentalQtysTableModel rentalQtysTableModel;
    private boolean hasRelatedLoanBilling;

    /**
     * Wraps the panel in a scroll pane so that it can be added to the
     * CardLayout panel.
     *
     * @param panelToWrap the panel to wrap
     */
    private JScrollPane wrapForScroll(JPanel panelToWrap) {
        // Placing the panel at NORTH keeps it at its preferred height instead of letting it
        // stretch, and the scroll pane takes over when the card area is smaller.
        JPanel wrappedPanel = new JPanel(new BorderLayout());
        wrappedPanel.add(panelToWrap, BorderLayout.NORTH);
        JScrollPane scrolledWrapPanel
                = new JScrollPane(wrappedPanel,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        return scrolledWrapPanel;
    }

    /**
     * It updates the rent prices for the selected product, size and
     * finishing method.
     */
    private synchronized void updateRentPrices() {
        try {
            ProductListPerCustomer plpc = (ProductListPerCustomer) pricesContainer.getParentPO();

            // Prices are not fetched while the screen is being filled from the object, so loading
            // a record never triggers server calls.
            if (isFromMapObjectToScreen()) {
                // return immediately without attempting to get the price
                return;
            }

            // A customer ID of -1 means no customer is linked yet, so there is nothing to price
            // against.
            if (plpc.getCustomerID() == -1) {
                return;
            }
            // Customers with a master-account product restriction choose from the combo box. All
            // others use the search field, so the null check has to match the source that is read
            // below.
            if (!hasMasterAccountRestrictOnProduct(plpc.getCustomer())) {
                if (srfProduct.getSelectedProduct() == null) {
                    return;
                }
            } else {
                if (cmbProduct.getSelectedItem() == null) {
                    return;
                }
            }

            if (cmbSizeDefinition.getSelectedItem() == null) {
                return;
            }
            if (cmbFinishingMethod.getSelectedItem() == null) {
                return;
            }

            Product prod = null;
            if (!hasMasterAccountRestrictOnProduct(plpc.getCustomer())) {
                prod = srfProduct.getSelectedProduct();
            } else {
                prod = (Product) cmbProduct.getSelectedItem();
            }
            SizeDefinition sizeDef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
            FinishingMethod finMeth = (FinishingMethod) cmbFinishingMethod.getSelectedItem();

            // nothing to do if the rent settings have not changed
            if ((plpc.isChangesPerWeek() == rbChangesPerWeek.isSelected())
                    && (plpc.isRentPriceFrequency() == cbDelFreqRelatedPricing.isSelected())) {
                return;
            }

            plpc.setProduct(prod);
            plpc.setSizeDefinition(sizeDef);
            plpc.setFinishingMethod(finMeth);
            plpc.setBillingMethod(cmbBillingMethod.getSelectedOption());
            ((ProductListPerCustomer) getObject()).setBillingMethod(cmbBillingMethod.getSelectedOption());
            plpc.setChangesPerWeek(rbChangesPerWeek.isSelected());
            plpc.setRentPriceFrequency(cbDelFreqRelatedPricing.isSelected());

            // The price lookups below are given a copy taken after all fields are set, so the
            // server sees a complete snapshot. The copy also stays unaffected by the
            // setCurrentPrice calls made on plpc afterwards.
            ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
            // The price and the discount are both looked up for price index 2 at the current
            // moment. Both calls build their own Date, so they can fall a few milliseconds apart.
            plpc.setCurrentPrice(2,
                    ProxyAppServer.getInstance().getContractMgr().findPrice(2,
                            plpcCopy, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));

            plpc.setCurrentDiscount(2,
                    ProxyAppServer.getInstance().getContractMgr().findDiscount(2,
                            plpcCopy, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));

            // Exact customer-frequency matching requires all of the following: a known customer
            // that splits invoices per activity, invoice-frequency related rent prices on the
            // line, billing method 3, and the invoice-per-activity flag. In every other case it is
            // reset to false, so a value from an earlier call never carries over.
            if ((cust != null) && cust.isSplitInvoicesPerActivity()
                    && plpc.isInvoiceFreqRelatedRentPrice()
                    && (plpc.getBillingMethod() == 3)
                    && hasInvoicePerActivity) {
                matchExactCustomerFrequency = true;
            } else {
                matchExactCustomerFrequency = false;
            }

            plpc.setAllChangePerWeekCurrentPrices(
                    ProxyAppServer.getInstance().
                            getContractMgr().getCurrentCWRentPrices(plpcCopy, matchExactCustomerFrequency));

            // The changed object is handed back to the container so it picks up the new current
            // prices.
            pricesContainer.setParentPO(plpc);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
        }
    }

    /**
     * It updates prices, with the new product (or with the new billing method).
     */
    private synchronized void updatePrices(boolean all) {
        try {
            // Skipped while a record is being fetched, so that values placed into the controls are
            // not taken for user edits.
            if (fetchRecord) {
                return;
            }
            ProductListPerCustomer plpc = (ProductListPerCustomer) pricesContainer.getParentPO();
            if (plpc.getCustomerID() == -1) {
                return;
            }
            if (!hasMasterAccountRestrictOnProduct(plpc.getCustomer())) {
                if (srfProduct.getSelectedProduct() == null) {
                    return;
                }
            } else {
                if (cmbProduct.getSelectedItem() == null) {
                    return;
                }
            }
            if (cmbSizeDefinition.getSelectedItem() == null) {
                return;
            }
            if (cmbFinishingMethod.getSelectedItem() == null) {
                return;
            }
            Product prod = null;

            if (!hasMasterAccountRestrictOnProduct(plpc.getCustomer())) {
                prod = srfProduct.getSelectedProduct();
            } else {
                prod = (Product) cmbProduct.getSelectedItem();
            }

            SizeDefinition sizeDef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
            FinishingMethod finMeth = (FinishingMethod) cmbFinishingMethod.getSelectedItem();

            boolean updateAll = all;
            boolean fmChanged = false;
            boolean rentalChanged = false;
            boolean billChanged = false;

            //check if product has changed
            if (!prod.equals(plpc.getProduct())) {
                updateAll = true;
            }

            if (!sizeDef.equals(plpc.getSizeDefinition())) {
                updateAll = true;
            }

            if (!finMeth.equals(plpc.getFinishingMethod())) {
                fmChanged = true;
            }

            // In mode 4 a finishing-method change alone does not trigger a reload. In that mode
            // the result is also never pushed back to the container.
            if (getMode() == 4) {
                fmChanged = false;
            }

            //check if billing method has changed
            if (plpc.getBillingMethod() != cmbBillingMethod.getSelectedOption()) {
                updateAll = true;
            }

            if (plpc.isChangesPerWeek() != rbChangesPerWeek.isSelected()) {
                rentalChanged = true;
            }
            // These are read before the setters below overwrite them, because the comparisons
            // further down need the old values.
            int savCOG = plpc.getChargeWashesOnlyForCOG();
            int savPriceUsage = plpc.getPriceUsage();

            plpc.setProduct(prod);
            plpc.setSizeDefinition(sizeDef);
            plpc.setFinishingMethod(finMeth);

            plpc.setBillingMethod(cmbBillingMethod.getSelectedOption());
            ((ProductListPerCustomer) getObject()).
                    setBillingMethod(cmbBillingMethod.getSelectedOption());

            plpc.setChangesPerWeek(rbChangesPerWeek.isSelected());
            // Price usage applies only to billing method 3. For any other method it is forced to
            // 0, and that still counts as a change when the old value was not 0.
            if ((rbPriceUsage != null)
                    && (plpc.getBillingMethod() == 3)) {
                plpc.setPriceUsage(rbPriceUsage.getSelectedValue());
            } else {
                plpc.setPriceUsage(0);
            }
            // The stored code depends on the billing method: method 3 and method 1 with the
            // wash-per-week setting store 1 when ticked, while method 5 and method 1 with COG
            // enabled store 3. The wash-per-week setting is tested before COG, so it wins when
            // both are on. Method 4 takes the radio group's value and also sets inventory billing
            // type 5 or 0.
            if (plpc.getBillingMethod() == 3) {
                plpc.setChargeWashesOnlyForCOG(cbChargeWashesOnlyCOG3.isSelected() ? 1 : 0);
            } else if (plpc.getBillingMethod() == 5) {
                plpc.setChargeWashesOnlyForCOG(cbChargeWashesOnlyCOG5.isSelected() ? 3 : 0);
            } else if (plpc.getBillingMethod() == 1 && systemSettingChargeWashChGPerWeek) {
                plpc.setChargeWashesOnlyForCOG(cbChargeWash.isSelected() ? 1 : 0);
            } else if (plpc.getBillingMethod() == 1 && cogEnabled) {
                plpc.setChargeWashesOnlyForCOG(cbChargeWashesOnlyCOG1.isSelected() ? 3 : 0);
            } else if (plpc.getBillingMethod() == 4) {
                plpc.setChargeWashesOnlyForCOG(btnChargeWashesOnlyCOG4.getSelectedValue());
                plpc.setInventoryBillingType(cbChargeLossForNotReturnedPoolCOG4.isSelected() ? 5 : 0);
            } else {
                plpc.setChargeWashesOnlyForCOG(0);
            }
            if (savCOG != plpc.getChargeWashesOnlyForCOG()) {
                rentalChanged = true;
            }
            // The checkbox is recalculated on every pass. This test does not include
            // hasInvoicePerActivity, so it can be ticked even when exact frequency matching stays
            // off.
            cbInvoiceFrequencyRelatedRentPrice.setSelected(
                    (cust != null) && cust.isSplitInvoicesPerActivity()
                    && plpc.isInvoiceFreqRelatedRentPrice()
                    && (plpc.getBillingMethod() == 3));

            // One reload covers current prices, discounts, change-per-week prices and wash prices.
            // It happens only when something that affects pricing has changed, or when the caller
            // forced it through the all argument.
            if (updateAll || fmChanged || billChanged || rentalChanged || savPriceUsage != plpc.getPriceUsage()) {
                ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
                plpc.setCurrPrices(
                        ProxyAppServer.getInstance().getContractMgr().getAllProductListPerCustomerPrices(plpcCopy));
                plpc.setCurrDiscounts(
                        ProxyAppServer.getInstance().getContractMgr().getAllProductListPerCustomerDiscounts(plpcCopy));

                if ((cust != null) && cust.isSplitInvoicesPerActivity()
                        && plpc.isInvoiceFreqRelatedRentPrice()
                        && (plpc.getBillingMethod() == 3)
                        && hasInvoicePerActivity) {
                    matchExactCustomerFrequency = true;
                } else {
                    matchExactCustomerFrequency = false;
                }

                plpc.setAllChangePerWeekCurrentPrices(
                        ProxyAppServer.getInstance().
                                getContractMgr().getCurrentCWRentPrices(plpcCopy, matchExactCustomerFrequency));
                plpc.setAllWashCurrentPrices(
                        ProxyAppServer.getInstance().
                                getContractMgr().getCurrentWashPrices(plpcCopy));

                if (getMode() != 4) {
                    pricesContainer.setParentPO(plpc);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
        }
    }

    private void recalculateDepositStockChargedPrice() {
        txtCalculatedRentPrice.setText(null);
        lblCalculatedRentPriceCurrency.setText(null);
        // The charged price is shown only for deposit or rent-on-stock setups under billing method
        // 3 when a current price exists. Both fields are cleared first so that stale text never
        // remains otherwise.
        if ((hasDepositStock || hasRentOnStock) && (pricesContainer.getParentPO().getCurrentPrice(2) != null)
                && (cust != null) && cmbBillingMethod.getSelectedOption() == 3) {
            //If the currency code of the customer is empty (or not initialised),
            //load the currency from the server by ID and set it in the customer.
            if (cust.getCurrency().getCode() == null || cust.getCurrency().getCode().equals("")) {
                try {
                    Currency currency = (Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getCurrency().getID(), Currency.class);
                    cust.setCurrency(currency);
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
            }
            // The charge is the percentage of the current rent price, rounded to the currency's
            // decimals. For example, a price of 12.50 at 40 % with 2 decimals gives 5.0.
            double value = pricesContainer.getParentPO().getCurrentPrice(2).getPrice()
                    * ((double) dfDepositStockChargePerc.getValue()) / 100;
            value = ABSUtil.round(value, cust.getCurrency().getDecimals());
            txtCalculatedRentPrice.setText("" + String.valueOf(value));
            lblCalculatedRentPriceCurrency.setText(cust.getCurrency().getCode());
        }
    }

    private void updateBillingMethodPanel(int billingMethod) {
        Product prod = null;
        if (!hasMasterAccountRestrictOnProduct(cust)) {
            prod = srfProduct.getSelectedProduct();
        } else {
            prod = (Product) cmbProduct.getSelectedItem();
        }

        // The charge-washes-for controls are shown and made mandatory only for packs of type 1 or
        // 2 under billing method 3 or 4. This part runs before the same-method check, so a product
        // change alone still refreshes them.
        if (prod != null) {
            lblChargeWashesFor3.setVisible((billingMethod == 3)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor3.setVisible((billingMethod == 3)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor3.setNotNull((billingMethod == 3)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            lblChargeWashesFor4.setVisible((billingMethod == 4)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor4.setVisible((billingMethod == 4)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor4.setNotNull((billingMethod == 4)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor3.setEnabled(true);
            cmbChargeWashesFor4.setEnabled(true);
            if (getMode() == 1) {
                cmbChargeWashesFor3.setSelectedOption(1);
                cmbChargeWashesFor4.setSelectedOption(1);
            }
        }

        // Everything below runs only when the billing method actually changes.
        if (lastBillingMethod == billingMethod) {
            return;
        }

        checkInvWashBasedOnSoilCount();

        // Leaving billing method 5 puts back the rent price title and the code-uniquely,
        // customer-related and residual-value controls. In mode 1 the two flags are reloaded from
        // the current object.
        if (lastBillingMethod == 5) {
            pricesContainer.changeRentPriceTitle(true);
            cbCodeUniquely.setEnabled((getAccessLevel() == 0) && !isORPack);
            cbCustomerRelated.setEnabled((getAccessLevel() == 0) && !isORPack);
            cmbResidualValueScheme.setEnabled((getAccessLevel() == 0));
            if (getMode() == 1) {
                cbCodeUniquely.setSelected(((ProductListPerCustomer) getCurrentObject()).isCodeUniquely());
                cbCustomerRelated.setSelected(((ProductListPerCustomer) getCurrentObject()).isCustomerRelated());
            }
        }
        // This is recorded before the card switch so that the next call compares against the
        // method now shown.
        lastBillingMethod = billingMethod;

        // Card names are the billing method numbers as strings. For example, method 3 shows the
        // card added under "3".
        cardLayout.show(cardPanel, String.valueOf(billingMethod));

        // Changes per week apply only to billing method 1, so the flag is cleared for every other
        // method.
        if (billingMethod != 1) {
            rbChangesPerWeek.setSelected(false);
        }
        // Only methods 1 to 4 have their own rental quantities field. Any other method leaves no
        // table model.
        switch (billingMethod) {
            case 1:
                rentalQtysTableModel = dfCircInventory1.getRentalQtysTable() != null
                        ? (RentalQtysTableModel) dfCircInventory1.getRentalQtysTable().
                        getTableModel() : null;
                break;
            case 2:
                rentalQtysTableModel = dfCircInventory2.getRentalQtysTable() != null
                        ? (RentalQtysTableModel) dfCircInventory2.getRentalQtysTable().
                        getTableModel() : null;
                break;
            case 3:
                rentalQtysTableModel = dfCircInventory3.getRentalQtysTable() != null
                        ? (RentalQtysTableModel) dfCircInventory3.getRentalQtysTable().
                        getTableModel() : null;
                break;
            case 4:
                rentalQtysTableModel = dfCircInventory4.getRentalQtysTable() != null
                        ? (RentalQtysTableModel) dfCircInventory4.getRentalQtysTable().
                        getTableModel() : null;
                break;
            default:
                rentalQtysTableModel = null;
                break;
        }

        // All four quantity dialogs are closed, because the one that was open may belong to the
        // card that has just been hidden.
        dfCircInventory1.closeDialog();
        dfCircInventory2.closeDialog();
        dfCircInventory3.closeDialog();
        dfCircInventory4.closeDialog();

        SizeDefinition sdef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
        if (prod != null && sdef != null) {
            // A size code of "*" is passed on as a flag when the billing controls are set up.
            setBillingControls(prod.getTypeOfMerchandise(), (sdef.getCode().equals("*")));
        }

        // Under lease billing (method 5), defaults are applied when the product or the size is
        // still missing, since the controls above could not be set up without them.
        if (((billingMethod == 5)) && ((prod == null) || (sdef == null))) {
            setDefaultControlsForLease();
        }
        cbStraightEvenExchange.setEnabled((getAccessLevel() == 0) && rbFixedDeliveryScheme.isSelected());

        cbSeasonRelated.setEnabled((prod != null) ? prod.getTypeOfMerchandise() == 2 : false);
        cmbSeasonType.setEnabled((getAccessLevel() == 0) && cbSeasonRelated.isSelected());

        lblChargeExcess.setVisible(hasBM2Excess
                && (billingMethod == 2));
        rbChargeExcess.getRBButton(0).setVisible(hasBM2Excess
                && (billingMethod == 2));
        rbChargeExcess.getRBButton(1).setVisible(hasBM2Excess
                && (billingMethod == 2));
        rbChargeExcess.getRBButton(2).setVisible(hasBM2Excess
                && (billingMethod == 2));
        if (hasRelatedLoanBilling) {
            this.setAllowSalesField();
        }
        // When BM2 excess is in use, rent is always calculated every period option 1 and cannot be
        // changed.
        if (hasBM2Excess) {
            cmbCalcRentEvery.setSelectedOption(1);
            cmbCalcRentEvery.setEnabled(false);
        }
        // In mode 1 under billing method 3, a price usage still at 1 is replaced by the system's
        // bill-3 price type when that type is 2 or 3.
        if (bill3PriceType != 0) {
            if ((rbPriceUsage.getSelectedValue() == 1) && (billingMethod == 3) && getMode() == 1) {
                if (bill3PriceType == 2) {
                    rbPriceUsage.setSelectedValue(2);
                } else if (bill3PriceType == 3) {
                    rbPriceUsage.setSelectedValue(3);
                }
            }
        }
        refreshResetRvUponReissue(product);
    }

}
