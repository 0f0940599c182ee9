package obvatia.forms.product;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.forms.billing.InvoiceColumnComboBox;
import obvatia.forms.billing.TaxGroupComboBox;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.forms.ors.ExpirationCodeComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSLegacyCodeTextField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.util.ArrayList;
import javax.swing.JPanel;

/**
 * Swing form for a product record, including the Micross detail fields. Most field enablement here
 * depends on the selected merchandise type option, the access level (0 allows editing), and the
 * mode (3 is treated as inquiry, which keeps fields read-only).
 */
public class JProduct extends JABSPresentationObject {

     /**
     * Internationalization support
     */
    transient ABSResourceBundle res;


    

    protected JABSDescriptionsGrid descriptionsGrid;
    private JABSLegacyCodeTextField txtLegacyCode;
    private ProductGroupComboBox cmbProductGroup;
    private WeighingCategoryComboBox cmbWeighingCategory;
    private JABSOptionsComboBox cmbMerchandiseType;
    private EmblemSpecificationField txtEmblemSpecification;
    private TaxGroupComboBox cmbTaxGroup;
    private JABSOptionsComboBox cmbExchangeMethod;
    private JABSOptionsComboBox cmbSoilCountMethod;
    private FinishingCodeComboBox cmbFinishingCode;
    private JABSNumberTextField txtFulfillmentGroup;
    private JABSCheckBox cbUniquePoolAllowed;
    private JABSCheckBox cbChargeLoss;
    private JABSCheckBox cbAutoReplacement;
    private JABSRealTextField txtAutoReplacement;
    private JABSRealTextField txtMinTurnAround;
    private JABSCheckBox cbInvoiceAdjustment;
    private InvoiceColumnComboBox cmbInvoiceColumn;
    private JABSSpinField spPackSequence;
    private JABSSpinField spPackAmount;
    private JABSRealTextField txtTheoreticalWeight;
    private JABSCheckBox cbOccupancyRelated;
    private JABSCheckBox cbRecordPassiveStock;
    private JABSCheckBox cbMaxWashes;
    private JABSSpinField spMaxWashes;

    private JABSOptionsComboBox cmbPutUpType;
    private JABSCheckBox cbStoreInActiveStockLocation;
    private JABSCheckBox cbConfirmProductOnPda;
    private JABSCheckBox cbAllowPreWash;
    private ABSRBBtnGroup btnGroupAllowPreWash;
    private ProductFinishingMethodTable finishingMethodTable;
    private ProductWashingProcessTable washingProcessTable;
    private SizeTypeComboBox cmbSizeType;
    private JABSCheckBox cbAllowSpecialSize;
    private JABSCheckBox cbAllowAlternativeSizeReservation; 
    private ModificationGroupComboBox[] cmbModificationGroup;
    private ProductSizeTable sizeTable;
    private JABSRealTextField txtSquareMeters;
    private JABSCheckBox cbPack;
    private ABSRBBtnGroup rbPackType;
    private JABSCheckBox cbLotNo;
    private JABSOptionsComboBox cmbAllow;
    private JABSCheckBox cbAllowORAsContents;
    private JABSCheckBox cbSterile;
    private TreatmentTypeComboBox cmbSterilizationProcess;
    private ExpirationCodeComboBox cmbExpirationCode;
    private PackContentsTable packTable;
    private JABSDescriptionsGrid longDescriptionsGrid;

    private JABSSpinField spStorageLine;
    private JABSSpinField spOverFlowLine;
    private JABSSpinField spOverFlowLine2;
    private JABSSpinField spCleanLine;
    private JABSRealTextField txtAmberWeight;
    private JABSRealTextField txtRedWeight;
    private JABSRealTextField txtOverWeight;
    private JABSNumberTextField txtDryProgram;
    
    private boolean productBelongsToAPack;
    private boolean isAUTOREPLACEMENT_PERC_UsedAsDefault;
    private boolean isMIN_TURNAROUND_PERC_UsedAsDefault;
    private boolean isProduct;
    private boolean useInvoiceColumn;
    public boolean isChargeLossForPoolDefault;
    
    private JPanel panelPackComplete;
    
    boolean useApparelInterface;
    
    private boolean hasPWBSort;
    
    int settingLegacyCode;
    
    boolean isLST;
    
    private boolean hasModulePWBBASIS;

    private TreatmentCheckComboBox cmbTreatmentCheckScheme;
    
    private JABSCheckBox cbTreatmentCheckScheme;

    private int noOfWashesNoCheckpoint;

    private JABSSpinField spNoOfWashesNoCheckPoint;

    private JABSCheckBox cbBypassCheckpoint;
    
    private boolean isConfirmProductOnPdaDefault;
    
    /**
     * Copies a ProductDetailMicross into the Micross fields. A null object clears every field
     * instead of leaving values from the previous record on screen.
     */
    protected void mapObjectToScreenMicross(PersistentObject po) {
        ProductDetailMicross product =(ProductDetailMicross )po;
        if(product==null) {
        	spStorageLine.clearField();
        	spOverFlowLine.clearField();
        	spOverFlowLine2.clearField();
        	spCleanLine.clearField();
        	txtAmberWeight.clearField();
        	txtRedWeight.clearField();
        	txtOverWeight.clearField();
        	txtDryProgram.clearField();
            
        } else {
            // The range is set before the values, so each line number is loaded against the 1..99
            // bounds rather than against whatever range the spinner held before.
            spStorageLine.setMinMaxValues(1,99);
            spOverFlowLine.setMinMaxValues(1,99);
            spOverFlowLine2.setMinMaxValues(1,99);
            spCleanLine.setMinMaxValues(1,99);
            
            spStorageLine.setIntValue(product.getStorageLine());
            spOverFlowLine.setIntValue(product.getOverFlowLine());
            spOverFlowLine2.setIntValue(product.getOverFlowLine2());
            spCleanLine.setIntValue(product.getCleanLine());
            txtAmberWeight.setValue(product.getAmberWeight());
            txtRedWeight.setValue(product.getRedWeight());
            txtOverWeight.setValue(product.getOverWeight());
            txtDryProgram.setValue(product.getDryProgram());
        }
    }
    
    /**
     * Reverse of mapObjectToScreenMicross. A null object is ignored, so nothing is written and no
     * exception is thrown.
     */
    protected void mapScreenToObjectMicross(PersistentObject po) {
        ProductDetailMicross product =(ProductDetailMicross )po;
        if(product==null) return;
        
        product.setStorageLine( spStorageLine.getIntValue());
        product.setOverFlowLine( spOverFlowLine.getIntValue());
        product.setOverFlowLine2( spOverFlowLine2.getIntValue());
        product.setCleanLine( spCleanLine.getIntValue());
        product.setAmberWeight( txtAmberWeight.getValue());
        product.setRedWeight( txtRedWeight.getValue());
        product.setOverWeight( txtOverWeight.getValue());
        // The dry program is held as an int, so the text field value is cast and any fractional
        // part is truncated, e.g. 12.7 becomes 12.
        product.setDryProgram( (int) txtDryProgram.getValue());
        
    }

    


    /**
     * Builds one ProductModificationGroup for each of the three combo boxes that has a selection.
     * The sequence number is the combo position plus one, not the count of groups added. So if
     * only the second and third combos are filled, the groups get sequences 2 and 3, and an empty
     * first combo leaves a gap. The array must hold at least three combos.
     */
    private ArrayList getModificationGroupsList(){
        ArrayList modifGroups = new ArrayList();
        for (int i = 0; i < 3; i++ ){
            if(cmbModificationGroup[i].getSelectedItem() != null){
                ProductModificationGroup pmg = new ProductModificationGroup(
                                ((ModificationGroup)cmbModificationGroup[i].
                                    getSelectedItem()).getID());
                    pmg.setSequenceNumber((short)(i+1));
                    modifGroups.add(pmg);
            }
        }
        return modifGroups;
    }
   



   
    
    /**
     * The base panel is enabled or disabled only at access level 1. Enabling always goes through
     * setFieldsEnabled. Disabling turns off the grids and size table, but at full access outside
     * inquiry mode it still decides whether the pack check box stays usable.
     */
    @Override
    public void setEnabled(boolean enabled) {

        if(getAccessLevel() == 1) super.setEnabled(enabled);

        if(enabled) {
            setFieldsEnabled();
        }
        else {
            sizeTable.setEnabled(false);

            descriptionsGrid.setEnabled(false);
            longDescriptionsGrid.setEnabled(false);

            if (isProduct && getAccessLevel() == 0 && getMode() != 3) {
                // Disabling may still leave the pack check box enabled. This happens when the
                // merchandise type is not 2, 4 or 5, and either the product is not in a pack with
                // an empty pack table, or the mode is 1 or 4.
                if (cmbMerchandiseType.getSelectedOption() != 4 &&
                 cmbMerchandiseType.getSelectedOption() != 2 &&
                 cmbMerchandiseType.getSelectedOption() != 5 &&
                 ((!productBelongsToAPack && packTable.getTableModel().getRowCount() == 0) ||
                 getMode() == 1 || getMode() == 4)) {
                    cbPack.setEnabled(true);
                } 
                else {
                    cbPack.setEnabled(false);
                }
            }
        }

        // The pack table is editable only while the form is enabled and the pack check box is
        // ticked. In every other case it drops to access level 1.
        if (enabled && cbPack.isSelected()) {
            packTable.setAccessLevel(0);
        } else {
            packTable.setAccessLevel(1);
        }
        
        // Runs last, so a locked pack configuration overrides the enablement decided above.
        disablePackTabIfLabelsArePrinted();

    }
    /**
     * For pack type 2 on a stored product outside inquiry mode, the server is asked how many
     * labels exist for the OR pack. Any positive count locks the pack settings and pack table
     * deletion. A count of exactly 2 also makes the pack table read-only. If the server call
     * fails, the failure is logged and the pack controls stay as they were.
     */
    private void disablePackTabIfLabelsArePrinted() {
        if (getObject() != null && isProduct && getMode() != 3 &&
                rbPackType.getSelectedValue() == 2) {
            int res = -1;
            try {
                res = ProxyAppServer.getInstance().getOrsMgr().getLabelsPerORPack(getCurrentObject().getID());
                // The pack type was already required to be 2 to reach this point, so the type-1
                // alternative in this condition cannot be true here. Only the label count decides.
                if (res > 0 || (rbPackType.getSelectedValue() == 1 && packTable.getTableModel().getDataArray() != null && packTable.getTableModel().getDataArray().size() > 0)) {
                    packTable.setDeleteEnabled(false);
                    cbSterile.setEnabled(false);
                    rbPackType.setEnabled(false);
                    cbAllowORAsContents.setEnabled(false);
                    cmbAllow.setEnabled(false);
                    cmbSterilizationProcess.setEnabled(false);
                    cmbExpirationCode.setEnabled(false);
                    if (res == 2) {
                        packTable.setAccessLevel(1);
                        packTable.setEditable(false);
                    }
                }
            } catch (Exception ex1) {
                ExceptionHandler.handleWithLogOnly(ex1, "");
            }
            
        }
    }

    /**
     * Recomputes the enabled state of every field from the merchandise type, the access level, the
     * mode and the module or setting flags loaded for the form. This runs each time the form is
     * enabled, so any rule added here is applied on every refresh.
     */
    public void setFieldsEnabled() {
        boolean isFullAccess = getAccessLevel() == 0;
        boolean isInquiryMode = getMode() == 3;
        boolean hasMATSORTINTERFACE = false;
        try {
            // Module lookup for the current plant. If the lookup fails, the module is treated as
            // absent and the error is reported, so the finishing code then stays disabled for
            // merchandise type 1.
            hasMATSORTINTERFACE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSORTINTERFACE");
        } catch (Exception ex) {
            hasMATSORTINTERFACE = false;
            ExceptionHandler.handle(ex);
        }
        
        int merchType = cmbMerchandiseType.getSelectedOption();

                        // The merchandise type can be changed only in mode 1, and only for a
                        // product.
                        if(getMode() == 1) {
                            cmbMerchandiseType.setEnabled(isProduct);
                        }
                        else {
                            cmbMerchandiseType.setEnabled(false);
                        }


                        cbAutoReplacement.setEnabled(merchType == 1 && 
                              isAUTOREPLACEMENT_PERC_UsedAsDefault && 
                              isFullAccess && !isInquiryMode);

                        txtAutoReplacement.setEnabled(merchType == 1 && 
                              isAUTOREPLACEMENT_PERC_UsedAsDefault &&
                              cbAutoReplacement.isSelected() && 
                              isFullAccess && !isInquiryMode);

                        // When the auto-replacement default is not in use, the check box is
                        // cleared as well as disabled. Without this, a hidden selection could be
                        // saved.
                        if(!isAUTOREPLACEMENT_PERC_UsedAsDefault) {
                            cbAutoReplacement.setSelected(false);
                        }

                        txtMinTurnAround.setEnabled((merchType != 4
                             && merchType != 5)  
                             && isMIN_TURNAROUND_PERC_UsedAsDefault && 
                             isFullAccess && !isInquiryMode);

                        cbInvoiceAdjustment.setEnabled(merchType != 4 && isFullAccess && !isInquiryMode);



                        // The condition reduces to: an EU tax definition exists, or the combo box
                        // has at least one item.
                        cmbTaxGroup.setEnabled(
                             (cmbTaxGroup.hasTaxDefinitionEU() || 
                             (!cmbTaxGroup.hasTaxDefinitionEU() && 
                              cmbTaxGroup.getItemCount() > 0)) && isFullAccess && !isInquiryMode);

                        if(useInvoiceColumn) { 
                            cmbInvoiceColumn.setEnabled(merchType 
                                == 2 && isFullAccess && !isInquiryMode);
                        }

                         cbOccupancyRelated.setEnabled((merchType == 1 
                          || merchType == 3 
                          || merchType == 2) && isFullAccess && !isInquiryMode);


                         cbMaxWashes.setEnabled((merchType == 1 
                          || merchType == 2 
                          || merchType == 5) && isFullAccess && !isInquiryMode);
                         
                         spMaxWashes.setEnabled((merchType == 1 
                          || merchType == 2
                          || merchType == 5) && isFullAccess && !isInquiryMode && cbMaxWashes.isSelected());
                         
                         cbTreatmentCheckScheme.setEnabled((merchType == 1 
                          || merchType == 2
                          || merchType == 5) && isFullAccess && !isInquiryMode);
                         
                         cmbTreatmentCheckScheme.setEnabled((merchType == 1 
                          || merchType == 2
                          || merchType == 5) && isFullAccess && !isInquiryMode && cbTreatmentCheckScheme.isSelected());

                         spPackSequence.setEnabled(merchType != 4 
                          && merchType != 5 
                          && isFullAccess && !isInquiryMode);
                         // A pack sequence is required for every merchandise type except 4. Type 5
                         // is still required even though its field is disabled one line above.
                         spPackSequence.setNotNull(merchType != 4);

                         boolean enabledForEmblems = merchType == 4 
                          && isFullAccess && !isInquiryMode;
                         
                         txtEmblemSpecification.setEnabled(enabledForEmblems);



                         cbUniquePoolAllowed.setEnabled(isFullAccess && !isInquiryMode && (
                              merchType == 1 
                              || merchType == 2)
                              && !cbLotNo.isSelected());

                         // Charge loss depends on the unique-pool check box as it stands at this
                         // point. That check box is disabled, but not cleared, when a lot number
                         // is selected.
                         cbChargeLoss.setEnabled(isFullAccess && !isInquiryMode && cbUniquePoolAllowed.isSelected() &&
                                    isChargeLossForPoolDefault);

                         cmbSoilCountMethod.setEnabled(merchType != 5 && isFullAccess && !isInquiryMode);
                         
                         cmbPutUpType.setEnabled(merchType != 5 && isFullAccess && !isInquiryMode);
                         
                         cbAllowPreWash.setEnabled((merchType == 2 || merchType == 1) && !isInquiryMode && isFullAccess);
                         // Reads the enabled state set on the line above, so these two lines must
                         // stay in this order.
                         btnGroupAllowPreWash.setEnabled(cbAllowPreWash.isEnabled() && cbAllowPreWash.isSelected());
                        
                        if(merchType != 4 && isFullAccess && !isInquiryMode) {
                            finishingMethodTable.setAccessLevel(0);
                        }
                        else {
                            finishingMethodTable.setAccessLevel(1);
                            finishingMethodTable.setEnabled(false);
                        }

                        if(merchType == 5 && isFullAccess && !isInquiryMode) {
                            washingProcessTable.setAccessLevel(0);
                            washingProcessTable.setEnabled(true);
                        }
                        else {
                            washingProcessTable.setAccessLevel(1);
                            washingProcessTable.setEnabled(false);
                        }

                        // The washing process table is shown only when the PWBBASIS module is
                        // present, whatever its enabled state.
                        washingProcessTable.setVisible(hasModulePWBBASIS);



                        cbAllowSpecialSize.setEnabled(merchType != 4 && 
                          merchType != 5 && isFullAccess && !isInquiryMode);


                        cbAllowAlternativeSizeReservation.setEnabled(
                              (merchType == 2) && isFullAccess && !isInquiryMode);
                              
                            spPackAmount.setEnabled(merchType != 4 
                         && isFullAccess && !isInquiryMode);

                        txtTheoreticalWeight.setEnabled(merchType != 4 
                            && merchType != 5 
                            && isFullAccess && !isInquiryMode);

                        for (int i = 0; i < 3; i++){
                            cmbModificationGroup[i].setEnabled(
                              merchType == 2 && 
                              isFullAccess && !isInquiryMode);
                        }

                        if(isLST) {
                            txtSquareMeters.setEnabled(merchType != 4 
                                && merchType != 2 && 
                                isFullAccess && !isInquiryMode);
                        }

                        // Sizes can be edited only after a size type is chosen.
                        if(isFullAccess && !isInquiryMode && cmbSizeType.getSelectedItem() != null) {
                            sizeTable.setAccessLevel(0);
                        }
                        else {
                            sizeTable.setAccessLevel(1);
                            sizeTable.setEnabled(false);
                        }


                        // Packs apply only to products whose merchandise type is not 2, 4 or 5. A
                        // product that already belongs to a pack, or that already has pack
                        // contents, cannot toggle the pack check box.
                        if(isProduct && merchType != 4 
                        && merchType != 2 
                        && merchType != 5) {
                           if (isFullAccess && !isInquiryMode
                               && !productBelongsToAPack
                               && packTable.getTableModel().getRowCount() == 0){
                                cbPack.setEnabled(true);
                            }
                            else {
                                cbPack.setEnabled(false);
                            }

                            if (!isInquiryMode && cbPack.isSelected()) {
                                packTable.setAccessLevel(0);
                            } 
                            else {
                                packTable.setAccessLevel(1); 
                            }
                        }
                        else { 
                            cbPack.setEnabled(false);
                            packTable.setAccessLevel(1);
                            panelPackComplete.setEnabled(false);
                        }

                        if(isFullAccess && !isInquiryMode) {
                            longDescriptionsGrid.setEnabled(true);
                            if(isProduct) {
                                cmbProductGroup.setEnabled(true);
                                cmbWeighingCategory.setEnabled(true);
                                longDescriptionsGrid.setEnabled(true);
                            }
                        }
                        else {
                            cmbProductGroup.setEnabled(false);
                            cmbWeighingCategory.setEnabled(false);
                            longDescriptionsGrid.setEnabled(false);
                        }


                        cmbFinishingCode.setEnabled((merchType == 2 
                          && isFullAccess && !isInquiryMode)
                          || (hasMATSORTINTERFACE && merchType == 1
                          && isFullAccess && !isInquiryMode)
                          || (hasPWBSort && merchType == 5
                          && isFullAccess && !isInquiryMode));
                          
                        // The finishing code is mandatory for type 2, and for type 5 when PWB
                        // sorting is present. For type 1 with MATSORTINTERFACE it is enabled but
                        // optional.
                        cmbFinishingCode.setNotNull((merchType == 2 
                          && isFullAccess && !isInquiryMode)
                          || (hasPWBSort 
                          && merchType == 5
                          && isFullAccess && !isInquiryMode));
                          

                        txtFulfillmentGroup.setEnabled(useApparelInterface &&
                            isFullAccess && !isInquiryMode);


                        cmbExchangeMethod.setEnabled(
                             merchType != 5 && 
                             isFullAccess && !isInquiryMode);

                        cbRecordPassiveStock.setEnabled(
                             merchType != 5 && 
                             isFullAccess && !isInquiryMode);
                             
                        cbStoreInActiveStockLocation.setEnabled(
                             merchType != 5 && 
                             isFullAccess && !isInquiryMode);
                        
                        cbConfirmProductOnPda.setEnabled(isConfirmProductOnPdaDefault);
                        
                        // When a washes-without-checkpoint count is configured, a type 2 product
                        // is forced to bypass the checkpoint with that count. This overwrites
                        // whatever the user had selected on every refresh. Other types get the
                        // bypass cleared. When the count is 0, the controls are left untouched.
                        if (noOfWashesNoCheckpoint > 0) {
                        	if (merchType == 2) {
                        		cbBypassCheckpoint.setEnabled(isFullAccess && !isInquiryMode);
                        		cbBypassCheckpoint.setSelected(true);
                        		spNoOfWashesNoCheckPoint.setEnabled(isFullAccess && !isInquiryMode && cbBypassCheckpoint.isSelected());
                        		spNoOfWashesNoCheckPoint.setIntValue(noOfWashesNoCheckpoint);
                        	} else {
                        		cbBypassCheckpoint.setEnabled(false);
                        		cbBypassCheckpoint.setSelected(false);
                        		spNoOfWashesNoCheckPoint.setEnabled(false);
                        	}
                        }

                        // Legacy code setting 2 locks the legacy code field. The field is never
                        // re-enabled here, so it stays disabled for the rest of the form's life.
                        if(settingLegacyCode == 2) {
                            txtLegacyCode.setEnabled(false);
                        }

    }

}
