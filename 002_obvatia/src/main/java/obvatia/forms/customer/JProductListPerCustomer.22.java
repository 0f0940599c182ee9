package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.billing.ImageCareField;
import obvatia.forms.garment.JABSSupplierExternalField;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelListener;

/**
 * This Object represents the Product List per Customer.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {

    /**
     * <code>res</code> is the resource bundle.
     */
    transient ABSResourceBundle res;

    /**
     * <code>cust</code> is a reference to the Customer object.
     */
    private Customer cust = null;

    /**
     * <code>currentplpc</code> is a reference to the ProductListPerCustomer object.
     */
    private ProductListPerCustomer currentplpc = null;

    private boolean settlementActive;

    private int replacementMethod = 0;

    /**
     * <code>srfProduct</code> is a visual Object used for displaying the Product object of
     * studied ProductListPerCustomer object.
     */
    private JABSProductSearchField srfProduct;

    private ProductComboBox cmbProduct;
    /**
     * <code>cmbSizeDefinition</code> is a visual Object used for displaying
     * the SizeDefinition object of the
     * studied ProductListPerCustomer object.
     */
    private SizeDefinitionComboBox cmbSizeDefinition;
    /**
     * <code>cmbFinishingMethod</code> is a visual Object used for displaying
     * the FinishingMethod object of the
     * studied ProductListPerCustomer object.
     */
    private FinishingMethodComboBox cmbFinishingMethod;
    /**
     * <code>cmbBillingMethod</code> is a visual Object used for displaying
     * the billingMethod of the
     * studied ProductListPerCustomer object.
     */
    private JABSOptionsComboBox cmbBillingMethod;

    /**
     * <code>cmbDepreciationLossScheme</code> is a grouping for
     * the 2 defined Residual Value schemes .
     */
    private ResidualValueSchemeComboBox cmbDepreciationLossScheme;

    /**
     * <code>dfCircInventory1</code> is a visual Object used for displaying
     * the circular inventory '1' (rent)of the
     * studied ProductListPerCustomer object.
     */
    private JABSRentalQtysField dfCircInventory1;

    /**
     * <code>cbDelFreqRelatedPricing</code> is a visual component regarding the related option.
     */
    private JABSCheckBox cbDelFreqRelatedPricing;

    /**
     * <code>cbFreeCleanChange</code> is a visual component regarding the Free Clean Change option.
     */
    private JABSCheckBox cbFreeCleanChange;

    private boolean hasFreeCleanChange;

    /**
     * <code>pricesContainer</code> is a container that is managed by this class
     * and is used to provide a table for setting prices for the ProductListPerCustomer object.
     */
    private transient PricesContainer pricesContainer;

    private JABSRadioButton rbDelayedEvenExchange;
    private SeasonTypeComboBox cmbSeasonType;
    private JABSOptionsComboBox cmbSeasonalRent;

    private transient CBRBGroup cbrbSystematicReplacement;

    private JABSCheckBox cbSystematicReplacement;

    private JABSCheckBox cbBulkPutUp;

    private JABSOptionsComboBox cmbBulkPutUp;

    private JABSCheckBox cbWashingProcess;

    private int noOfWashesNoCheckpoint;
    private JABSSpinField spNoOfWashesNoCheckPoint;
    /**
     * <code>cbBypassCheckpoint</code> is a visual Object used for displaying
     * the Bypass checkpoint option of the
     * studied ProductListPerCustomer object.
     */
    private JABSCheckBox cbBypassCheckpoint;

    private int settingDEFINEDEFAULTSUPPLIERPLPC;
    JABSSupplierExternalField srfDefaultSupplier;

    private ImageCareField cmbImageCare;

    private JABSExternalField srfCustomerBudgetDefinition;

    private boolean hasSelfPayingClients;
    private JLabel lblSelfPayment;
    private ABSRBBtnGroup rbSelfPayment;
    private JABSCheckBox cbGDImportRelevant;
    private JABSOptionsComboBox cmbRaggedItemAction;

    private boolean useMatStorage;
    private boolean hasBudgetBI;

    private boolean hasLossForPool;

    private ArrayList typeOfMerchandise = null; // Types of merchandises belonging to both PLPC Product & PC StockLocalization

    private boolean useMasterAccountManagement;

    private int allowFreqRelatedPrice;
    private boolean hasImageCare;
    private JABSCheckBox cbOrderViaWeb;
    private boolean hasCentralStock;
    private JABSCheckBox cbStockroom;
    private boolean cmbAlreadyLoad;
    private boolean cmbDummyAlreadyLoad;
    private JABSCheckBox cbAllowPreWash;
    private boolean hasServiceCosts;
    private boolean hasRelatedLoanBilling;
    private boolean hasCustomerInsurancePriceProduct;

    protected BusinessUnitComboBox cmbRentBU;

    //Params For Auto Soil and Info Soil.
    private int autoSoilSystemSetting;
    private boolean isDefaultAutoSoilSystemSetting;

    private JABSCheckBox cbShowFOCInv;

    private JLabel lblPlpcInsurance;
    private JGenericPriceField plpcInsurancePriceField;

    /**
     * Re-applies all product-dependent screen state after the selected product changes. Returns
     * early when no customer is loaded, because nearly every later step reads cust. In mode 2 only
     * the residual value scheme and the GD import relevant visibility are refreshed.
     */
    private void productChange() {
        if (cust == null)
            return;

        Product prod = null;
        // With the master account product restriction the product comes from the combo box,
        // otherwise from the search field. Every later branch must read the product from the same
        // source, or the two controls can disagree.
        if (!hasMasterAccountRestrictOnProduct(cust))
            prod = (Product) srfProduct.getPersistentObject();
        else
            prod = (Product) cmbProduct.getSelectedItem();

        // The residual value scheme applies only to type of merchandise 2; a null product disables
        // it.
        cmbDepreciationLossScheme.setEnabled(prod != null && prod.getTypeOfMerchandise() == 2);
        showHideGDImportRelevant();
        // Mode 2 stops here, so none of the defaults below overwrite the shown values in that
        // mode.
        if (this.getMode() == 2) {
            return;
        }

        //Enable GDImportRelevant.
        checkEnableGDImportRelevant(prod);

        if (settingDEFINEDEFAULTSUPPLIERPLPC == 1)
            srfDefaultSupplier.setProduct(srfProduct.getSelectedProduct());

        verifySeason();

        checkInvWashBasedOnSoilCount();

        //check if the customer has a master account and if the product exists at the customer contract.
        if (useMasterAccountManagement && cust.getContractUsage() == 1
                && (((cust.getUseMasterAccount() == 2 && cust.getMasterAccountRelation() == 1)
                || (cust.getUseMasterAccount() == 3 && cust.getMasterAccount().getMasterAccountRelation() == 1)))) {
            try {
                long customerID = cust.getID();
                // With use master account 3 the contract belongs to the master account, so its ID
                // is checked instead of the customer's.
                if (cust.getUseMasterAccount() == 3)
                    customerID = cust.getMasterAccount().getID();
                // prod is not null-checked before this call. A null product throws here, and the
                // catch below only reports it, so processing goes on with the null branch.
                boolean defined = ProxyAppServer.getInstance().getContractMgr().isProductDefinedInCustomerContract(prod.getID(), customerID);
                if (!defined) {
                    JOptionPane.showMessageDialog(this, cust.getUseMasterAccount() == 3 ? res.getString("msgProduct_not_def_ma_contract") + "." : res.getString("msgProduct_not_def_contract") + ".", res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
                    // Clears both product controls and the dependent combos so that no size or
                    // finishing method is left for a rejected product.
                    srfProduct.setPersistentObject(null);
                    cmbProduct.setSelectedItem(null);
                    cmbSizeDefinition.removeAllItems();
                    cmbFinishingMethod.removeAllItems();
                    return;
                }
            } catch (Exception ex) {
                // A failed contract lookup is reported but does not reject the product.
                ExceptionHandler.handle(ex);
            }
        }

        // No product selected: resets the product-dependent controls to their empty state and
        // stops before any product ID is used.
        if (prod == null) {
            cbBulkPutUp.setSelected(false);
            cmbSizeDefinition.removeAllItems();
            cmbFinishingMethod.removeAllItems();
            if (rbDelayedEvenExchange.isSelected()) {
                if (allowFreqRelatedPrice == 0) {
                    cbDelFreqRelatedPricing.setEnabled(false);
                    cbDelFreqRelatedPricing.setSelected(false);
                } else if (allowFreqRelatedPrice == 1)
                    cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
            }
            cbOrderViaWeb.setEnabled(false);
            cbOrderViaWeb.setSelected(false);
            cbOrderViaWeb.setVisible(false);
            // The stockroom flag is kept while the screen is being filled from a stored object,
            // and in mode 4.
            if (hasCentralStock && !isFromMapObjectToScreen() && getMode() != 4) cbStockroom.setSelected(false);

            if (hasSelfPayingClients) {
                lblSelfPayment.setVisible(false);
                rbSelfPayment.getRBButton(1).setVisible(false);
                rbSelfPayment.getRBButton(2).setVisible(false);
            }

            refreshPurchaseOrders();
            actionPurchaseOrderNumber();
            return;
        }

        // if product has models ask user for models before allowing pl.
        try {
            // Products with models need the user's confirmation; declining clears the selection
            // the same way as a product missing from the contract.
            if (ProxyAppServer.getInstance().getProductMgr().hasModels(prod.getID())) {
                if (JOptionPane.showConfirmDialog(srfProduct, res.getString("msgThis_Product_Has"), res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    srfProduct.setPersistentObject(null);
                    cmbProduct.setSelectedItem(null);
                    cmbSizeDefinition.removeAllItems();
                    cmbFinishingMethod.removeAllItems();
                    if (hasCentralStock && !isFromMapObjectToScreen() && getMode() != 4) cbStockroom.setSelected(false);
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        if (useMatStorage)
            cmbBulkPutUp.setOptionVisible(4, !prod.isStoreActiveStockLocation());

        setDefaultValuesForMultiplantSetting(1);

        // With contract usage, the size and finishing method lists are limited to entries that
        // already have price lists for this customer. sizeDefinitionID and finMethodID are read
        // but not used afterwards.
        if (useMasterAccountManagement && cust.getContractUsage() == 1) {
            long sizeDefinitionID = -1;
            if (cmbSizeDefinition.getSelectedItem() != null) sizeDefinitionID = ((SizeDefinition) cmbSizeDefinition.getSelectedItem()).getID();
            long finMethodID = -1;
            if (cmbFinishingMethod.getSelectedItem() != null) finMethodID = ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID();
            if (!hasMasterAccountRestrictOnProduct(cust))
                cmbSizeDefinition.refreshForExistingPriceLists(prod.getID(), prod.getTypeOfMerchandise() == 2, cust.getID(),
                        -1);
            else
                cmbSizeDefinition.refreshForExistingPriceLists(cust.getMasterAccount().getID(), prod.getID(), cust.getID(), -1);
            if (!hasMasterAccountRestrictOnProduct(cust))
                cmbFinishingMethod.refreshForExistingPriceLists(prod.getID(), cust.getID(), -1);
            else
                cmbFinishingMethod.refreshForExistingPriceLists(cust.getMasterAccount().getID(), prod.getID(), cust.getID(), -1);
        } else {

            if (!hasMasterAccountRestrictOnProduct(cust))
                cmbSizeDefinition.refresh(prod.getID(), (prod.getTypeOfMerchandise() == 2 && getMode() != 1));
            else
                cmbSizeDefinition.refresh(cust.getMasterAccount().getID(), prod.getID(), true, false);

            if (!hasMasterAccountRestrictOnProduct(cust))
                cmbFinishingMethod.refresh(prod.getID(), false, false);
            else
                cmbFinishingMethod.refresh(cust.getMasterAccount().getID(), prod.getID(), true, false);
        }

        if (cbWashingProcess.isSelected()) {
            // The multiplant default 2 is applied here when washing process is selected, and again
            // unconditionally further down.
            setDefaultValuesForMultiplantSetting(2);
        }
        ((ProductListPerCustomer) (pricesContainer.getParentPO())).setProduct(prod);
        dfCircInventory1.getParentPO().setProduct(prod);
        try {
            // Reloads the full product info. On failure the previously selected instance is kept.
            prod = (Product) ProxyAppServer.getInstance().getProductMgr().getProductInfo(prod.getID());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        setTypeOfMerchandise(prod);

        // The stored replacement method is restored only when systematic replacement is checked;
        // otherwise value 0 is selected.
        if (cbSystematicReplacement.isSelected())
            cbrbSystematicReplacement.setSelectedValue(replacementMethod);
        else
            cbrbSystematicReplacement.setSelectedValue(0);
        setSystematicReplacement(prod);

        // Writes the reloaded product back into both controls so that later reads see the full
        // instance.
        srfProduct.setPersistentObject(prod);
        cmbProduct.setSelectedItem(prod);

        if (rbDelayedEvenExchange.isSelected()) {
            if (allowFreqRelatedPrice == 0) {
                cbDelFreqRelatedPricing.setEnabled(false);
                cbDelFreqRelatedPricing.setSelected(false);
            } else if (allowFreqRelatedPrice == 1) {
                cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
            }
        }
        if (hasImageCare) {
            cmbImageCare.setEnabled(getAccessLevel() == 0 && imageCareEnabled(prod));
        }
        if (hasCustomerInsurancePriceProduct) {
            lblPlpcInsurance.setVisible(prod != null && prod.getTypeOfMerchandise() == 2);
            plpcInsurancePriceField.setVisible(prod != null && prod.getTypeOfMerchandise() == 2);
            plpcInsurancePriceField.setEnabled(
                    //user has full right
                    getAccessLevel() == 0 &&
                            //product is a garment
                            prod != null && prod.getTypeOfMerchandise() == 2 &&
                            //customer has an insurance
                            cust.getGarmentInsurance() != 0 && cust.getInsurancePriceType() != 0 &&
                            //existing prices
                            existsCustAndPriceType(cust.getID(), 9));
        }
        // Order via web is offered only for type 2 products of customers with internet ordering;
        // when offered it is preselected, and it is hidden when not offered.
        cbOrderViaWeb.setEnabled(cust.isInternetOrdering() && (prod.getTypeOfMerchandise() == 2));
        if (cbOrderViaWeb.isEnabled())
            cbOrderViaWeb.setSelected(true);
        else
            cbOrderViaWeb.setSelected(false);
        cbOrderViaWeb.setVisible(cbOrderViaWeb.isEnabled());

        // Resets the combo-loaded flags so the central stock combos reload for the new product.
        if (hasCentralStock && !isFromMapObjectToScreen()) {
            cmbAlreadyLoad = false;
            cmbDummyAlreadyLoad = false;
            if (getMode() != 4) cbStockroom.setSelected(false);
        }

        if (hasLossForPool) {
            enableChargeLossNonReturnedAfterDays(cust, prod);
            enableChargeLossNonReturnedCOG4(prod);
        }

        // Multiplant defaults 3 and then 2 are applied in this order after the product-specific
        // settings above.
        setDefaultValuesForMultiplantSetting(3);

        setDefaultValuesForMultiplantSetting(2);

        displayServiceCostsFields(hasServiceCosts && prod.getTypeOfMerchandise() == 2);

        makeRaggedItemVisible(prod);
        // The ragged item action always returns to option 0 on a product change.
        cmbRaggedItemAction.setSelectedOption(0);

        refreshPurchaseOrders();
        actionPurchaseOrderNumber();

        ProductListPerCustomer plpc;
        // Mode 3 takes the current object from the field directly instead of through
        // getCurrentObject().
        if (this.getMode() != 3) plpc = (ProductListPerCustomer) getCurrentObject();
        else plpc = (ProductListPerCustomer) currentObject;

        setBillingMethodDefault(plpc);
        if (hasRelatedLoanBilling) {
            setAllowSalesField();
        }

        // number of washes without checkpoint
        if (noOfWashesNoCheckpoint > 0) {
            if (prod.getTypeOfMerchandise() == 2) {
                cbBypassCheckpoint.setEnabled(getAccessLevel() == 0);
                cbBypassCheckpoint.setSelected(true);
                spNoOfWashesNoCheckPoint.setEnabled(getAccessLevel() == 0 && cbBypassCheckpoint.isSelected());
                spNoOfWashesNoCheckPoint.setIntValue(noOfWashesNoCheckpoint);
            } else {
                cbBypassCheckpoint.setEnabled(false);
                cbBypassCheckpoint.setSelected(false);
                spNoOfWashesNoCheckPoint.setEnabled(false);
            }
        }
        //initialize the rent business unit combo box.
        if (cust != null) {

            // Billing method 4 or a size of "*" uses the method 4 business unit list and selects
            // its first entry, which assumes the list is not empty. Otherwise the residential rent
            // business units are loaded, and a single entry is selected and locked.
            if ((cmbBillingMethod.getSelectedOption() != 4 && !("*".equals(cmbSizeDefinition.getSelectedItem())))) {
                cmbRentBU.refreshForResidentialRentBU(cust.getID(), prod.getID());
                int items = cmbRentBU.getItemCount();
                if (items == 1) {
                    cmbRentBU.setSelectedIndex(0);
                    cmbRentBU.setEnabled(false);
                } else if (cmbBillingMethod.getSelectedOption() != 4 && !("*".equals(cmbSizeDefinition.getSelectedItem())))
                    cmbRentBU.setEnabled(true);
            } else {
                cmbRentBU.refreshBURentForBillingMethod4();

                cmbRentBU.setSelectedItem(cmbRentBU.getDataArray().get(0));
            }
        }
        if (hasSelfPayingClients) {
            // Self payment is offered only for type 1; other types are forced to value 1 and the
            // buttons are hidden.
            if (prod.getTypeOfMerchandise() == 1) {
                lblSelfPayment.setVisible(true);
                rbSelfPayment.getRBButton(1).setVisible(true);
                rbSelfPayment.getRBButton(2).setVisible(true);
            } else {
                lblSelfPayment.setVisible(false);
                rbSelfPayment.setSelectedValue(1);
                rbSelfPayment.getRBButton(1).setVisible(false);
                rbSelfPayment.getRBButton(2).setVisible(false);
            }
        }

        try {
            // The price container is rebound to the current object so the price table follows the
            // new product.
            pricesContainer.setParentPO(plpc);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        //Params For Auto Soil and Info Soil.
        if (autoSoilSystemSetting != 0 || (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
            setAutoSoilTabVisibility(cust, prod);
        }

        if (hasFreeCleanChange) {
            // Free clean change is always visible and always cleared; it can be enabled only with
            // billing method 3, full access, and a type 2 product.
            if (cmbBillingMethod.getSelectedOption() == 3) {
                cbFreeCleanChange.setVisible(true);
                cbFreeCleanChange.setEnabled(getAccessLevel() == 0 && prod != null && prod.getTypeOfMerchandise() == 2);
                cbFreeCleanChange.setSelected(false);
            } else {
                cbFreeCleanChange.setVisible(true);
                cbFreeCleanChange.setEnabled(false);
                cbFreeCleanChange.setSelected(false);
            }
        }

        refreshSeasonRelated(prod);

        cbShowFOCInv.setVisible(!settlementActive && prod.getTypeOfMerchandise() == 2);

        // Pre-wash can be edited only when the product's allow value is exactly 1, but it is
        // preselected for any positive value. Both need type 1 or 2 and a customer pre-wash
        // setting of 1.
        boolean productAllowsPrewashDefault = ((prod.getTypeOfMerchandise() == 2 || prod.getTypeOfMerchandise() == 1) && prod.getAllowPreWash() == 1);
        boolean customerAllowsPrewash = cust != null && (cust.getPreWashForGarments() == 1);
        cbAllowPreWash.setEnabled(productAllowsPrewashDefault && customerAllowsPrewash);

        boolean productAllowsPrewash = ((prod.getTypeOfMerchandise() == 2 || prod.getTypeOfMerchandise() == 1) && prod.getAllowPreWash() > 0);
        cbAllowPreWash.setSelected(productAllowsPrewash && customerAllowsPrewash);

        if (hasBudgetBI) {
            ((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).setParentPlpcAndSelect(currentplpc);
        }
    }

    //Enable GDImportRelevant that depend on specific rules/settings.
    public void checkEnableGDImportRelevant(Product prod) {
        // Only modes 1 and 4 evaluate the rule. Both the product and the size must be set, because
        // the check is per product and size.
        if (this.cust != null && (this.getMode() == 1 || this.getMode() == 4)) {
            //SizeDefinition is taken into account
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setCustomerID(cust.getID());
            plpc.setProduct(prod);
            plpc.setSizeDefinition((SizeDefinition) this.cmbSizeDefinition.getSelectedItem());
            if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) return;
            boolean isPLPCTheOnlyRowActive = false; //First row of active PlpC.
            try {
                //Check whether the same product/Size[/FinishingMethod] has already been created as an active PLPC.
                isPLPCTheOnlyRowActive = ProxyAppServer.getInstance().getGarmentMgr().isPLPCTheOnlyRowActive(plpc, true);
            } catch (Exception e) {
                // A failed lookup is only logged, and the row is then treated as not the only
                // active row.
                ExceptionHandler.handleWithLogOnly(e, "");
            }
            plpc.setTheOnlyActiveRowWithThisProdSize(isPLPCTheOnlyRowActive);
            //the selection of cbGDImportRelevant on the GUI.
            plpc.setGdImportRelevant(this.cbGDImportRelevant.isSelected());
            this.enableGDImportRelevant(plpc);
        }
    }

    //Season based rentals
    private void refreshSeasonRelated(Product product) {
        // A null product counts as type 1, which disables seasonal rent.
        int typeOfMerch = (product == null) ? 1 : product.getTypeOfMerchandise();
        boolean enabled = typeOfMerch == 2 && cmbSeasonType.getSelectedItem() != null;
        if (!enabled) {
            cmbSeasonalRent.setEnabled(false);
        } else {
            cmbSeasonalRent.setEnabled(getMode() != 3 && getAccessLevel() == 0);
        }

        // In modes 1 and 4 the seasonal rent option follows whether a season type is chosen: 1
        // when one is chosen, 0 when none is.
        if (getMode() == 1 || getMode() == 4)
            cmbSeasonalRent.setSelectedOption(cmbSeasonType.getSelectedItem() != null ? 1 : 0);
    }

    /**
     * Reads the product from the same control that productChange uses. Without a customer, the
     * product is null.
     */
    private void refreshSeasonRelated() {
        Product prod = null;
        if (cust != null) {
            if (!hasMasterAccountRestrictOnProduct(cust))
                prod = srfProduct.getSelectedProduct();
            else
                prod = (Product) cmbProduct.getSelectedItem();
        }
        refreshSeasonRelated(prod);
    }
}
