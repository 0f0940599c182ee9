package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.garment.EmblemTemplateComboBox;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import java.util.ArrayList;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener{

    private Customer cust = null;

    private boolean hasStdDelLines;
    private boolean normalSize;

    private ViewDeliveryQuantitiesDialog dlgViewDeliveryQuantities;
    private SizeDefinitionComboBox cmbSizeDefinition;
    private JABSOptionsComboBox cmbBillingMethod;
    private JButton btnPerReasonCode;
    private JABSRadioButton rbFixedQty;
    private JABSRadioButton rbChangesPerWeek;
    private JABSCheckBox cbDelFreqRelatedPricing;
    private JABSCheckBox cbChargeWashesOnlyCOG1;
    private JABSCheckBox cbChargeWash;

    private ButtonGroup btnGroup1;
    
    private ABSRBBtnGroup btnGroupInvBillingTypeBM2;
    private JABSRealQtyInCircField dfRealCirc;
    private JABSRadioButton rbMinTurnArround;
    private JABSRadioButton rbMinQuantity;
    private JABSOptionsComboBox cmbCalcRentEvery;
    private ABSRBBtnGroup btnGroupInvBillingType;

    private JABSRentalQtysField dfCircInventory4;
    private ABSRBBtnGroup btnChargeWashesOnlyCOG4;
    
    private JABSRadioButton rbRealQty5;
    private JABSRadioButton rbChangesPerWeek5;
    
    private JABSCheckBox cbChargeOveruse5;

    private JABSRadioButton rbDelayedEvenExchange;
    private JABSRadioButton rbFixedDeliveryScheme;
    private JABSCheckBox cbStraightEvenExchange;
    private JProductDeliveryDays dfAllWeek;
    private JABSCheckBox cbSoilCounted;
    private JABSCheckBox cbOnSiteInventoryCount;
    private JABSCheckBox cbCodeUniquely;
    private JButton btnViewUI;
    private JABSCheckBox cbCustomerRelated;
    private JDialog uniqueItemsInquiryDlg;
    private transient CBRBGroup cbrbSystematicReplacement;
    private JABSCheckBox cbSystematicReplacement;
    private EmblemTemplateComboBox cmbEmblemTemplate;
    private JButton btnConnectTmpToWearer;
    private JABSCheckBox cbFinishingCode;
    private JABSCheckBox cbAllowDepositStock;

    private boolean hasUnderUse;
    private boolean customerRelated;
    private boolean hasDepositStock;
    private boolean hasBM2Excess;
    private boolean isBNLCustomer;
    private boolean isBDECustomer;
    
    ResValSchemePerPLPCReasonCodeDialog resValPerPLPC;

    private int underUseMethod = 1;
    private boolean isORPack = false;
    private boolean hasORS;
    private JABSCheckBox cbDeliveryLabelLayout;
    private LabelLayoutComboBox cmbDeliveryLabelLayout;
    private boolean isGarmentProduct = false;
    protected BusinessUnitComboBox cmbRentBU;

    private void setBillingControls(int typeOfMerchandise, boolean specialSize) {
        // a size definition coded "*" is a special size
        SizeDefinition sdf = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
        // A size definition counts as normal only when one is selected and its code is not "*";
        // with nothing selected, normalSize is false, so controls gated on it stay disabled.
        normalSize = sdf != null && !sdf.getCode().equals("*");

        /* billing method specific controls */

        if (cmbBillingMethod.getSelectedOption() == 1) {
            // Billing method 1: the enabled radio buttons depend on merchandise type, and write
            // access (access level 0) is required for any of them.
            switch (typeOfMerchandise) {
                case 1:
                    btnGroup1.clearSelection();
                    rbFixedQty.setSelected(rbFixedDeliveryScheme.isSelected());
                    rbFixedQty.setEnabled(getAccessLevel() == 0&& !isGarmentProduct);
                    rbChangesPerWeek.setEnabled(false);
                    rbFixedDeliveryScheme.setEnabled(normalSize && getAccessLevel() == 0);

                    // Washes-only and charge-wash apply only when changes per week is chosen; they
                    // are cleared otherwise so no hidden selection is kept. In this case
                    // rbChangesPerWeek was just disabled, but its selected state is still
                    // honoured.
                    cbChargeWashesOnlyCOG1.setEnabled(getAccessLevel() == 0 && rbChangesPerWeek.isSelected());
                    if (!rbChangesPerWeek.isSelected()) {
                        cbChargeWashesOnlyCOG1.setSelected(false);
                    }
                    cbChargeWash.setEnabled(getAccessLevel() == 0 && rbChangesPerWeek.isSelected());
                    if (!rbChangesPerWeek.isSelected()) {
                        cbChargeWash.setSelected(false);
                    }
                    break;
                case 2:
                    rbFixedQty.setEnabled(false);
                    if (!rbChangesPerWeek.isSelected()) {
                        rbChangesPerWeek.setSelected(rbDelayedEvenExchange.isSelected());
                        rbDelayedEvenExchange.setSelected(!hasStdDelLines);
                        rbFixedDeliveryScheme.setEnabled(false);
                    }
                    rbChangesPerWeek.setEnabled(getAccessLevel() == 0);
                    if (hasUnderUse) {
                        rbMinTurnArround.setSelected(true);
                        rbMinTurnArround.setEnabled(false);
                        rbMinQuantity.setEnabled(false);
                    }

                    // In mode 2, an existing BM2 excess locks the minimum quantity or turnaround
                    // choice already made.
                    if ((rbMinQuantity.isSelected() || rbMinTurnArround.isSelected()) && (2 == getMode())) {
                        if (hasBM2Excess) {
                            rbMinQuantity.setEnabled(false);
                            rbMinTurnArround.setEnabled(false);

                        }
                    }
                    break;
                case 3:
                    rbFixedDeliveryScheme.setSelected(true);
                    rbFixedDeliveryScheme.setEnabled(false);
                    rbDelayedEvenExchange.setEnabled(false);
                    break;
            }
        } else {
            if (!rbFixedQty.isSelected()) {
                rbFixedQty.setSelected(true);
            }
        }

        if (cmbBillingMethod.getSelectedOption() == 2) {
            // Under BM2, invoice billing options stay disabled and are reset to option 0 unless
            // the under-use method is 4.
            boolean enableUndeuse4 = underUseMethod == 4;
            if (!enableUndeuse4) {
                btnGroupInvBillingTypeBM2.setOptionEnabled(0, false);
                btnGroupInvBillingTypeBM2.setSelectedValue(0);
                btnGroupInvBillingTypeBM2.setOptionEnabled(1, false);
                dfRealCirc.setEnabled(false);
            } else {
                switch (typeOfMerchandise) {
                    case 1:
                        btnGroupInvBillingTypeBM2.setOptionEnabled(0, false);
                        btnGroupInvBillingTypeBM2.setSelectedValue(0);
                        btnGroupInvBillingTypeBM2.setOptionEnabled(1, false);
                        dfRealCirc.setEnabled(false);

                        break;

                    case 2:
                        btnGroupInvBillingTypeBM2.setOptionEnabled(0, normalSize && getAccessLevel() == 0);
                        btnGroupInvBillingTypeBM2.setSelectedValue(1);
                        btnGroupInvBillingTypeBM2.setOptionEnabled(1, normalSize && getAccessLevel() == 0);
                        dfRealCirc.setEnabled(getAccessLevel() == 0);
                        break;
                }

                // When under-use method 4 applies, the rent calculation period is fixed at option
                // 1 and cannot be edited.
                cmbCalcRentEvery.setEnabled(false);
                cmbCalcRentEvery.setSelectedOption(1);
            }
            // The rent period field is mandatory only under billing method 2.
            cmbCalcRentEvery.setNotNull(true);
           
        } else {
            cmbCalcRentEvery.setNotNull(false);
            
        }
        

        if (cmbBillingMethod.getSelectedOption() == 3) {
            if (specialSize) {
                btnGroupInvBillingType.setOptionEnabled(0, false);
                btnGroupInvBillingType.setOptionEnabled(1, getAccessLevel() == 0);
                if (getAccessLevel() == 0) {
                    btnGroupInvBillingType.setSelectedValue(1);
                }

            } else {
                // In mode 1, if option 0 was disabled and option 1 is still selected from an
                // earlier product, selection falls back to option 0, except for garments, which
                // always use option 1.
                if (getMode() == 1 && !btnGroupInvBillingType.getRBButton(0).isEnabled()
                        && btnGroupInvBillingType.getSelectedValue() == 1 && typeOfMerchandise != 2) {
                    btnGroupInvBillingType.setSelectedValue(0);
                }
                if (typeOfMerchandise == 2) {
                btnGroupInvBillingType.setSelectedValue(1);
                }
                btnGroupInvBillingType.setOptionEnabled(0, getAccessLevel() == 0 );

            }

        }

        if (cmbBillingMethod.getSelectedOption() == 4) {
            dfCircInventory4.setEnabled(!specialSize && getAccessLevel() == 0);


            switch (typeOfMerchandise) {
                case 1:
                case 2:
                    btnChargeWashesOnlyCOG4.setEnabled(getAccessLevel() == 0);
                    codeUniquelySelected();   
                    // Billing-type option 4 needs write access, and if a customer is loaded, that
                    // customer must allow automatic sales; with no customer it is allowed.
                    btnChargeWashesOnlyCOG4.getRBButton(4).setEnabled(getAccessLevel() == 0 && ((cust == null) || (cust.isAllowAutomaticSales())));
                    break;
                case 3:
                    btnChargeWashesOnlyCOG4.setEnabled(false);
                    btnChargeWashesOnlyCOG4.setSelectedValue(4);
                    break;
                default:
                    btnChargeWashesOnlyCOG4.setEnabled(false);
                    btnChargeWashesOnlyCOG4.setSelectedValue(0);
                    btnChargeWashesOnlyCOG4.getRBButton(4).setEnabled(getAccessLevel() == 0 && ((cust == null) || (cust.isAllowAutomaticSales())));
                    break;

            }

             // For BDE customers, defaults follow unique coding and the billing method; this runs
             // after codeUniquelySelected so it sees the current coding state.
             if (isBDECustomer) {
                setDefaultDependingOnCodeUniquelyAndBM(typeOfMerchandise);
            }          
            // The rent business unit can be chosen for every billing method except 4.
            cmbRentBU.setEnabled(false);
        } else {
            cmbRentBU.setEnabled(true);
        }

        if (cmbBillingMethod.getSelectedOption() == 5) {
            switch (typeOfMerchandise) {
                case 1:
                    rbRealQty5.setSelected(true);
                    rbRealQty5.setEnabled(getAccessLevel() == 0);
                    rbChangesPerWeek5.setEnabled(false);
                    break;
                default:
                    rbRealQty5.setEnabled(getAccessLevel() == 0);
                    rbChangesPerWeek5.setEnabled(getAccessLevel() == 0);
                    // Overuse charging follows the enabled state of changes per week under billing
                    // method 5.
                    cbChargeOveruse5.setEnabled(rbChangesPerWeek5.isEnabled());

                    break;
            }

            setDefaultControlsForLease();
        }
		
}

    @Override
    public boolean canCloseChildDialogs() {
        if(!super.canCloseChildDialogs())
            return false;
        // Child dialogs are checked only outside modes 1 and 4. If the delivery quantities dialog
        // exists, its close result is returned at once, so the remaining dialogs are not handled
        // in that call.
        if((getMode() != 1 && getMode() != 4)){
            if(dlgViewDeliveryQuantities != null)
                return dlgViewDeliveryQuantities.actionClose();

            if(uniqueItemsInquiryDlg != null)
                uniqueItemsInquiryDlg.dispose();

            if(resValPerPLPC != null)
            {
            	// A refused close of the residual value dialog keeps this form open.
            	if(! resValPerPLPC.actionClose())
            		return false;
            }
            
            	
            uniqueItemsInquiryDlg = null;

        }
        return true;
    }

    private void setTypeOfMerchandise(Product product) {

        ArrayList defaultDeliveryDays = new ArrayList();

        if (cust != null) {

            // Outside mode 2, delivery days and unique coding are reset from the customer
            // defaults; garments (type 2) use garment delivery days, everything else uses linen
            // days.
            if (getMode() != 2) {
                defaultDeliveryDays = (product.getTypeOfMerchandise() == 2) ? cust.getGarmentDeliveryDays() : cust.getLinenDeliveryDays();
                dfAllWeek.setAllowedValues(defaultDeliveryDays, null);
                dfAllWeek.setDeliveryDays(defaultDeliveryDays);
                if (product.getTypeOfMerchandise() == 2) {
                    cbCodeUniquely.setSelected(cust.isCodeGarmentsUniquely());
                } else {
                    cbCodeUniquely.setSelected(false);
                }

                codeUniquelySelected();
            }

            // Billing method 5 always codes items uniquely, overriding the customer default chosen
            // just above.
            if (cmbBillingMethod.getSelectedOption() == 5) {
                cbCodeUniquely.setSelected(true);
                codeUniquelySelected();
            }
        }
        SizeDefinition sdef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
        boolean specialSize = sdef != null ? sdef.getCode().equals("*") : false;

        // The selected billing method is saved before option visibility changes, then reselected
        // in each merchandise branch; type 3 overrides it to 4 because that is the only option
        // left visible.
        int savBillingMethod = cmbBillingMethod.getSelectedOption();
        
        isORPack = (product.getPackType() == 2);
        
        // OR packs are always coded uniquely and never customer related; both boxes are locked so
        // later code cannot re-enable them, because the enable calls below check !isORPack.
        if(isORPack)
        {
            cbCodeUniquely.setSelected(true);
            cbCodeUniquely.setEnabled(false);
            codeUniquelySelected();
            cbCustomerRelated.setSelected(false);
            cbCustomerRelated.setEnabled(false);
        }
        if(hasORS)
        {
            cbDeliveryLabelLayout.setEnabled(isORPack);
            cbDeliveryLabelLayout.setSelected(false);
            cmbDeliveryLabelLayout.setEnabled(false);
            if(isORPack)
                cmbDeliveryLabelLayout.refresh(5, product instanceof ProductORPack && ((ProductORPack) product).getSterile() == 1);
            cmbDeliveryLabelLayout.setSelectedItem(null);
        }
        isGarmentProduct = (product.getTypeOfMerchandise() == 2);
        // isGarmentProduct must be set before setBillingControls runs below, because billing
        // method 1 with merchandise type 1 reads it to decide whether rbFixedQty can be enabled.
        checkFixedQty(isSpecialSize());
        switch (product.getTypeOfMerchandise()) {
            case 1:
                if (cust != null && cust.isSoilCount()) {
                    rbDelayedEvenExchange.setSelected(true);
                } else {
                    rbFixedDeliveryScheme.setSelected(true);
                }

                if (getMode() == 1) {
                    cbrbSystematicReplacement.setSelectedValue(0);
                    cbSystematicReplacement.setEnabled(getAccessLevel() == 0);
                    cbSystematicReplacement.setSelected(product.getAutoReplacement() > 0);
                }

                if (getMode() == 1) {
                    setResidualValueScheme(product);
                }

                
                cmbBillingMethod.setOptionVisible(1, true);
                cmbBillingMethod.setOptionVisible(2, !specialSize);
                cmbBillingMethod.setOptionVisible(3, true);
                cmbBillingMethod.setOptionVisible(4, true);
                // Billing method 5 is offered only for customer related lines that are not OR
                // packs.
                cmbBillingMethod.setOptionVisible(5, customerRelated && !isORPack);

                cmbBillingMethod.setSelectedOption(savBillingMethod);
                
                cbSoilCounted.setEnabled(getAccessLevel() == 0);
                cbSoilCounted.setSelected(product.getSoilCountMethod() > 0 && cust != null && cust.isSoilCount());                
                cbOnSiteInventoryCount.setEnabled(getAccessLevel() == 0  && cbSoilCounted.isSelected());                
                cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
                cbFinishingCode.setEnabled(false);
                cbFinishingCode.setSelected(false);

                if(savBillingMethod != 5 && !isORPack)
                    cbCodeUniquely.setEnabled(getAccessLevel() == 0);
                cbAllowDepositStock.setSelected(false);
                cbAllowDepositStock.setEnabled(false);
                btnViewUI.setVisible(true);
                btnViewUI.setEnabled(getAccessLevel() == 0 && cbCodeUniquely.isSelected() && getMode() != 1);                
                // The per-reason-code button is shown only for BNL customers and never in mode 1.
                btnPerReasonCode.setVisible(isBNLCustomer && getMode() != 1);
                
                break;
            case 2:
                if (getMode() != 4) {
                    rbDelayedEvenExchange.setSelected(true);
                }                
                cbrbSystematicReplacement.setSelectedValue(0);
                cbSystematicReplacement.setEnabled(false);

                if (getMode() == 1) {
                    setResidualValueScheme(product);
                }

                cmbBillingMethod.setOptionVisible(1, true);
                // For garments a special size still allows billing method 2 when the under-use
                // method is 4; linen (type 1) hides it for any special size.
                cmbBillingMethod.setOptionVisible(2, !specialSize || (underUseMethod == 4));
                cmbBillingMethod.setOptionVisible(3, true);

                cmbBillingMethod.setOptionVisible(4, true);
                cmbBillingMethod.setOptionVisible(5, customerRelated && !isORPack);

                
                cmbBillingMethod.setSelectedOption(savBillingMethod);
                cbSoilCounted.setEnabled(getAccessLevel() == 0);
                cbSoilCounted.setSelected(product.getSoilCountMethod() > 0 && cust != null && cust.isSoilCount());                
                cbOnSiteInventoryCount.setEnabled(getAccessLevel() == 0  && cbSoilCounted.isSelected());                
                cbDelFreqRelatedPricing.setEnabled(false);
                cbDelFreqRelatedPricing.setSelected(false);
                cbFinishingCode.setEnabled(getAccessLevel() == 0);
                if(savBillingMethod != 5 && !isORPack)
                    cbCodeUniquely.setEnabled(getAccessLevel() == 0);
                // Deposit stock needs the feature, a customer that allows it and unique coding;
                // with no customer it stays disabled.
                boolean enable = hasDepositStock && (cust != null) && cust.isDepositStockAllowed() && cbCodeUniquely.isSelected();
                cbAllowDepositStock.setEnabled(getAccessLevel() == 0 && enable);
                btnViewUI.setVisible(product.isUniquePoolItem());
                btnViewUI.setEnabled(getAccessLevel() == 0 && cbCodeUniquely.isSelected() && getMode() != 1);                
                btnPerReasonCode.setVisible(isBNLCustomer && getMode() != 1);
                
                break;
            case 3:
                rbFixedDeliveryScheme.setSelected(!specialSize);
                rbDelayedEvenExchange.setEnabled(isBDECustomer);
                rbFixedDeliveryScheme.setEnabled(isBDECustomer);
                
                cbrbSystematicReplacement.setSelectedValue(0);
                cbSystematicReplacement.setEnabled(false);
                if (getMode() == 1) {
                    setResidualValueScheme(product);

                }

                // Merchandise type 3 allows only billing method 4, so every other option is hidden
                // and 4 is forced whatever was selected before.
                savBillingMethod = 4;
                cmbBillingMethod.setOptionVisible(1, false);
                cmbBillingMethod.setOptionVisible(2, false);
                cmbBillingMethod.setOptionVisible(3, false);
                cmbBillingMethod.setOptionVisible(4, true);
                cmbBillingMethod.setOptionVisible(5, false);
                cmbBillingMethod.setSelectedOption(savBillingMethod);
                
                cbSoilCounted.setEnabled(isBDECustomer);
                cbSoilCounted.setSelected(false);
                cbOnSiteInventoryCount.setEnabled(false);
                cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
                cbFinishingCode.setEnabled(false);
                cbFinishingCode.setSelected(false);
                
                cbCodeUniquely.setEnabled(false);
                cbCodeUniquely.setSelected(false);
                cbAllowDepositStock.setSelected(false);
                cbAllowDepositStock.setEnabled(false);
                
                btnViewUI.setVisible(false);                
                btnPerReasonCode.setVisible(false);
                
                break;
        }


        btnGroupInvBillingType.setOptionEnabled(1, getAccessLevel()== 0 && product.getTypeOfMerchandise() == 2);
        btnGroupInvBillingType.setOptionEnabled(2, getAccessLevel() == 0 && product.getTypeOfMerchandise() == 2);        
        // The fifth billing-type option exists only in some layouts, so index 4 is touched only
        // when the group has five options, avoiding an out-of-range access.
        if(btnGroupInvBillingType.getNoOfOptions() == 5)
            btnGroupInvBillingType.setOptionEnabled(4, getAccessLevel() == 0 && (product.isUniquePoolItem() || product.getTypeOfMerchandise() == 2) && cbCodeUniquely.isSelected());


        // Billing controls are refreshed only after visibility and the reselected billing method
        // are settled, since setBillingControls reads getSelectedOption on cmbBillingMethod.
        setBillingControls(product.getTypeOfMerchandise(), specialSize);
        cmbEmblemTemplate.setEnabled(getAccessLevel() == 0 && product.getTypeOfMerchandise() == 2);
        if (product.getTypeOfMerchandise() == 2) {
            cmbEmblemTemplate.setSelectedItem(null);
        }
        btnConnectTmpToWearer.setEnabled(getAccessLevel() == 0 && product.getTypeOfMerchandise() == 2);
        
        // A special size disables both exchange radio buttons even when a merchandise branch above
        // enabled them, so this must stay after the switch and after setBillingControls.
        if (specialSize) {
            rbDelayedEvenExchange.setEnabled(false);
            rbFixedDeliveryScheme.setEnabled(false);
        }

        // The product's exchange method is applied last so it can override the defaults set per
        // merchandise type; method 2 only ticks straight even exchange when that box is already
        // enabled.
        switch (product.getExchangeMethod()) {
            case 1:
                if (getMode() != 4) {
                    rbDelayedEvenExchange.setSelected(true);
                }
                break;
            case 2:
                if (cbStraightEvenExchange.isEnabled()) {
                    cbStraightEvenExchange.setSelected(true);
                }
                break;
        }

        checkInvWashBasedOnSoilCount();
        checkSpecificFillPercentage();
        refreshResetRvUponReissue(product);
        refreshEndRentDateMethod(product);
    }

}
