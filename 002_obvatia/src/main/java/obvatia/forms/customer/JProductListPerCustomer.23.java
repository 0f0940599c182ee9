package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.billing.RouteAssistantTransactionListTable;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.JABSSupplierExternalField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {

    private Customer cust = null;

    private Product product = null;
    private SizeDefinition sizeDefinition = null;

    private FinishingMethod finishingMethod = null;

    private int fixedQuantity;
    private boolean normalSize;

    private boolean percAfterDepreciationFixedValue = false;

    private boolean settlementActive;
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private SizeDefinitionComboBox cmbSizeDefinition;
    private FinishingMethodComboBox cmbFinishingMethod;

    private JABSOptionsComboBox cmbBillingMethod;
    private JABSRentalQtysField dfCircInventory1;

    private JABSRadioButton rbFixedQty;
    private JABSRedisplayField txtFixedQty;

    private JABSRadioButton rbChangesPerWeek;
    private JABSCheckBox cbUserFixedNumbersOfWearers;
    private JABSRedisplayField txtNumberOfWearer;
    private JABSRedisplayField txtNumberOfChanges;

    private JABSButton btnFixedWearersChanges;
    private ABSRBBtnGroup rbPriceUsage;
    private ABSRBBtnGroup btnGroupInvBillingType;
    private JABSRentalQtysField dfCircInventory3;
    private JABSCheckBox cbChargeOveruse3;
    private JABSSpinField spAfterDeprecCharge;
    private JABSCheckBox cbChargeWashesOnlyCOG3;
    private JABSCheckBox cbInvoiceFrequencyRelatedRentPrice;
    private JABSSpinField spAfterWeeks;

    private JABSOptionsComboBox cmbChargeRentNotReturned;
    private transient PricesContainer pricesContainer;

    private JABSRadioButton rbDelayedEvenExchange;
    private JABSRadioButton rbFixedDeliveryScheme;
    private JButton btnDefineDeliveryQuantity;

    private JABSCheckBox cbCleanCounted;
    private JButton btnCustomLogoMatDetails;
    private int settingDEFINEDEFAULTSUPPLIERPLPC;
    JABSSupplierExternalField srfDefaultSupplier;
    private JProductListPerCustomer thisObj;
    private boolean useMasterAccountManagement;
    private int underUseMethod = 1;
    private JABSOptionsComboBox cmbAllowReturnToStock;
    private boolean hasCentralStock;
    private JABSCheckBox cbStockroom;
    private boolean cmbAlreadyLoad;
    private boolean cmbDummyAlreadyLoad;
    private JLabel lblChargeServiceCosts;
    private ABSRBBtnGroup rbChargeServiceCosts;
    JABSPriceField txtCustomerServiceCostsPrice;
    private JLabel lblChargeServiceCostsFor;
    private ABSRBBtnGroup rbChargeServiceCostsFor;
    private int systemSettingFixedWearersChanges;

    /**
     * Shows or hides the service cost label, its three charge options, the two "for" options and
     * the price field together.
     */
    protected void displayServiceCostsFields(boolean visible) {
        lblChargeServiceCosts.setVisible(visible);
        rbChargeServiceCosts.getRBButton(0).setVisible(visible);
        rbChargeServiceCosts.getRBButton(1).setVisible(visible);
        rbChargeServiceCosts.getRBButton(2).setVisible(visible);
        lblChargeServiceCostsFor.setVisible(visible);
        rbChargeServiceCostsFor.getRBButton(0).setVisible(visible);
        rbChargeServiceCostsFor.getRBButton(1).setVisible(visible);
        txtCustomerServiceCostsPrice.setVisible(visible);
    }

    /**
     * Price usage 3 disables most rent and billing controls and clears invoice-frequency pricing
     * and, when settlement is active, overuse charging. A null price-usage group is treated as
     * "not 3". Prices are recalculated at the end.
     */
    protected void enableControlsForPriceUsage() {
        btnGroupInvBillingType.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
        dfCircInventory3.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                && btnGroupInvBillingType.getSelectedValue() == 0);
        cbInvoiceFrequencyRelatedRentPrice.setEnabled(getAccessLevel() == 0
                && (btnGroupInvBillingType.getSelectedValue() == 0)
                && cust != null
                && cust.isSplitInvoicesPerActivity()
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
        if (rbPriceUsage != null && rbPriceUsage.getSelectedValue() == 3) {
            cbInvoiceFrequencyRelatedRentPrice.setSelected(false);
        }
        if (settlementActive) {
            if (rbPriceUsage != null && rbPriceUsage.getSelectedValue() == 3) {
                cbChargeOveruse3.setSelected(false);
            }
            cbChargeOveruse3.setEnabled(getAccessLevel() == 0
                    && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                    && btnGroupInvBillingType.getSelectedValue() == 1);
        }
        spAfterDeprecCharge.setEnabled(getAccessLevel() == 0
                && !percAfterDepreciationFixedValue
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                && (btnGroupInvBillingType.getSelectedValue() == 1
                || btnGroupInvBillingType.getSelectedValue() == 2));
        if (rbPriceUsage != null && rbPriceUsage.getSelectedValue() == 2) {
            cbChargeWashesOnlyCOG3.setSelected(false);
        }
        // Washes-only charging is available only for price usage 3, or when there is no
        // price-usage group; selecting price usage 2 clears it first.
        cbChargeWashesOnlyCOG3.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() == 3));
        // Weeks-based charging and charging rent for items not returned apply only to billing type
        // 4.
        spAfterWeeks.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                && (btnGroupInvBillingType.getSelectedValue() == 4));
        cmbChargeRentNotReturned.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                && (btnGroupInvBillingType.getSelectedValue() == 4));
        updatePrices(true);
    }

    private class MyProductListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only "selectedItem" changes trigger a product change; other property events from the
            // field are ignored.
            if (!evt.getPropertyName().equals("selectedItem")) {
                return;
            }
            productChange();
        }
    }

    private class MyProductActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            productChange();
        }
    }

    // Reacts to selection changes of the size definition and finishing method combo boxes.
    private class MySizeFinishingMethodListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (cust == null) {
                    return;
                }
                if (settingDEFINEDEFAULTSUPPLIERPLPC == 1) {
                    srfDefaultSupplier.setSizeDefinition((SizeDefinition) cmbSizeDefinition.getSelectedItem());
                }
                if (e.getSource() == cmbFinishingMethod) {
                    // When master account management applies outside mode 2, the size list is
                    // limited to sizes that have existing price lists for the product and
                    // finishing method; finMethodID stays -1 when no method is selected.
                    if (useMasterAccountManagement && getMode() != 2) {
                        if (cust.getContractUsage() == 1) {
                            Product prod = null;
                            // The product comes from the search field unless the customer's master
                            // account restricts products, in which case it comes from the product
                            // combo box.
                            if (!hasMasterAccountRestrictOnProduct(cust)) {
                                prod = (Product) srfProduct.getPersistentObject();
                            } else {
                                prod = (Product) cmbProduct.getSelectedItem();
                            }
                            if (prod == null) {
                                return;
                            }
                            long finMethodID = -1;
                            if (cmbFinishingMethod.getSelectedItem() != null) {
                                finMethodID = ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID();
                            }
                            // In the route assistant's new dialog, -1 is passed instead of the
                            // customer ID. Otherwise, customers restricted by their master account
                            // are looked up through the master account's ID.
                            if (thisObj.getParentDataEntryForm() instanceof RouteAssistantTransactionListTable.ProductListPerCustomerNewDialog) {
                                cmbSizeDefinition.refreshForExistingPriceLists(prod.getID(), prod.getTypeOfMerchandise() == 2, -1,
                                    finMethodID);
                            } else {
                                if (!hasMasterAccountRestrictOnProduct(cust)) {
                                    cmbSizeDefinition.refreshForExistingPriceLists(prod.getID(), prod.getTypeOfMerchandise() == 2,
                                        cust.getID(),finMethodID);
                                } else {
                                    cmbSizeDefinition.refreshForExistingPriceLists(cust.getMasterAccount().getID(), prod.getID(), cust.getID(), finMethodID);
                                }
                            }
                        }
                    }
                    updatePrices(true);
                }
                Product prod = null;
                if (!hasMasterAccountRestrictOnProduct(cust)) {
                    prod = (Product) srfProduct.getPersistentObject();
                } else {
                    prod = (Product) cmbProduct.getSelectedItem();
                }
                SizeDefinition sizeDef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
                FinishingMethod finMeth = (FinishingMethod) cmbFinishingMethod.getSelectedItem();
                if ((prod == null) || (sizeDef == null) || (finMeth == null)) {
                    // The finishing method colour is applied even when the selection is
                    // incomplete, so the editor shows the chosen method's colour, or white
                    // ("FFFFFF") when there is no method or it has no colour, before returning.
                    cmbFinishingMethod.backgroundColorForTextEditor(finMeth != null ? finMeth.getColor() != null ? finMeth.getColor() : "FFFFFF" : "FFFFFF");
                    return;
                }
                // The product, size and finishing method fields are only overwritten once all
                // three selections are non-null, so a partial selection leaves the previous state
                // in place.
                product = prod;
                sizeDefinition = sizeDef;
                finishingMethod = finMeth;
                dfCircInventory1.getParentPO().setSizeDefinition(sizeDefinition);
                dfCircInventory1.getParentPO().setFinishingMethod(finishingMethod);
                // The billing option is saved before options are shown or hidden and restored
                // after, so hiding option 1 or 2 does not silently drop the user's choice.
                int savBillingMethod = cmbBillingMethod.getSelectedOption();
                if (getMode() != 4) {
                    // A size code of "*" marks a non-normal size: billing option 1 is hidden for
                    // merchandise type 1, option 2 appears only for type 2 with under-use method
                    // 4, and the return-to-stock options flip from 3 to 0 and 1.
                    if (sizeDefinition.getCode().equals("*")) {
                        cmbBillingMethod.setOptionVisible(2,
                                prod.getTypeOfMerchandise() == 2 && underUseMethod == 4);
                        if (prod.getTypeOfMerchandise() == 1) {
                            cmbBillingMethod.setOptionVisible(1, false);
                        }
                        normalSize = false;
                        cmbAllowReturnToStock.setOptionVisible(1, true);
                        cmbAllowReturnToStock.setOptionVisible(3, false);
                        cmbAllowReturnToStock.setOptionVisible(0, true);
                    } else {
                        cmbBillingMethod.setOptionVisible(1, true);
                        if (prod.getTypeOfMerchandise() == 1
                            || prod.getTypeOfMerchandise() == 2) {
                            cmbBillingMethod.setOptionVisible(2, true);
                        }
                        normalSize = true;
                        cmbAllowReturnToStock.setOptionVisible(1, false);
                        cmbAllowReturnToStock.setOptionVisible(3, true);
                        cmbAllowReturnToStock.setOptionVisible(0, false);
                    }
                }
                btnCustomLogoMatDetails.setVisible(!"*".equals(sizeDefinition.getCode())
                    && prod.getTypeOfMerchandise() == 1);

                if (getMode() != 4) {
                    cmbBillingMethod.setSelectedOption(savBillingMethod);
                }
                checkSpecificFillPercentage();
                ProductListPerDistributionPoint lastPLPDP = null;
                // The fixed rent quantity is fetched only for user changes, not while an object is
                // being mapped to the screen, so loading a record does not overwrite its stored
                // quantity.
                if (!isFromMapObjectToScreen()) {
                    try {
                        // The size definition ID is passed twice to the contract manager; today's
                        // date is converted to the long form the call expects.
                        fixedQuantity = ProxyAppServer.getInstance().getContractMgr().getFixedRentQuantity(
                                ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
                                cust.getID(),
                                prod.getID(),
                                sizeDef.getID(),
                                sizeDef.getID(),
                                true);

                        // The fixed quantity text is only refreshed when the fixed-quantity option
                        // is active; otherwise the fetched value is kept in the field without
                        // being shown.
                        if (rbFixedQty.isSelected()) {
                            txtFixedQty.setText("" + fixedQuantity);
                        }
                    } catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                }
                setBillingControls(prod.getTypeOfMerchandise(), sizeDef.getCode().equals("*"));
                // After a user change with central stock, the stockroom combo caches are reset so
                // they reload for the new selection, and the stockroom box is cleared except in
                // mode 4.
                if (hasCentralStock && !isFromMapObjectToScreen()) {
                    cmbAlreadyLoad = false;
                    cmbDummyAlreadyLoad = false;
                    if (getMode() != 4) {
                        cbStockroom.setSelected(false);
                    }
                }
                // Always true here, since the null check above returns when sizeDef is null; this
                // block re-applies the selected size to the prices container's parent object.
                if (sizeDef != null) {
                    sizeDefinition = sizeDef;
                    normalSize = !sizeDefinition.getCode().equals("*");
                    ((ProductListPerCustomer)pricesContainer.getParentPO()).setSizeDefinition(sizeDef);
                }
                try {
                    // Mode 1 reloads price data from scratch; other modes recalculate the prices
                    // already present.
                    if (getMode() == 1) {
                        pricesContainer.refreshPriceData(-1);
                    } else {
                        updatePrices(false);
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
                // Non-normal sizes cannot use delayed even exchange, fixed delivery schemes or
                // clean counting; for normal sizes, fixed delivery is also blocked when billing
                // option 1 is combined with changes per week.
                if (!normalSize) {
                    rbDelayedEvenExchange.setEnabled(false);
                    rbFixedDeliveryScheme.setEnabled(false);
                    cbCleanCounted.setEnabled(false);
                } else {
                    boolean cw = cmbBillingMethod.getSelectedOption() == 1 && rbChangesPerWeek.isSelected();
                    rbDelayedEvenExchange.setEnabled((normalSize && getAccessLevel() == 0));
                    rbFixedDeliveryScheme.setEnabled(!cw && normalSize && getAccessLevel() == 0);
                    cbCleanCounted.setEnabled(getAccessLevel() == 0);
                }
                // The current option is selected again so any listeners on the billing combo
                // re-run against the newly visible options.
                cmbBillingMethod.setSelectedOption(cmbBillingMethod.getSelectedOption());
                btnDefineDeliveryQuantity.setEnabled(normalSize);
                // Fixed wearers and changes are editable only with changes per week and a positive
                // system setting; otherwise all related controls are disabled.
                if (rbChangesPerWeek.isSelected() && systemSettingFixedWearersChanges > 0) {
                    cbUserFixedNumbersOfWearers.setEnabled(true);
                    btnFixedWearersChanges.setEnabled(cbUserFixedNumbersOfWearers.isSelected());
                } else {
                    cbUserFixedNumbersOfWearers.setEnabled(false);
                    btnFixedWearersChanges.setEnabled(false);
                    txtNumberOfChanges.setEnabled(false);
                    txtNumberOfWearer.setEnabled(false);
                }

            } else if (settingDEFINEDEFAULTSUPPLIERPLPC == 1) {
                srfDefaultSupplier.setSizeDefinition((SizeDefinition) cmbSizeDefinition.getSelectedItem());
            }
            // This runs for every item event, including deselection, so the wearer and change
            // counts are zeroed whenever the user-fixed option is off.
            if (!cbUserFixedNumbersOfWearers.isSelected()) {
                txtNumberOfWearer.setText("0");
                txtNumberOfChanges.setText("0");
            }

            refreshPurchaseOrders();
            actionPurchaseOrderNumber();
            checkEnableGDImportRelevant(product);
            enableDefineDeliveryButton();
        }
    }



}
