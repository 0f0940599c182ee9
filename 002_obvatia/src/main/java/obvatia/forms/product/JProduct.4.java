package obvatia.forms.product;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.forms.billing.InvoiceColumnComboBox;
import obvatia.forms.billing.TaxGroupComboBox;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.forms.garment.ImageComboBox;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.ors.ExpirationCodeComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSLegacyCodeTextField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;

public class JProduct extends JABSPresentationObject {

    transient ABSResourceBundle res;
    protected JABSDescriptionField txtDescription;
    protected JABSDescriptionsGrid descriptionsGrid;
    private JABSLegacyCodeTextField txtLegacyCode;
    public JABSProductSearchField srfProduct;
    public JABSDescriptionField txtLongDescription;
    private JABSStringTextField txtShortDescription;
    private ProductGroupComboBox cmbProductGroup;
    private JLabel lblWeighingCategory;
    private WeighingCategoryComboBox cmbWeighingCategory;
    private JABSRedisplayField txtParentProduct;
    private RegistrationUnitComboBox cmbRegistrationUnit;
    private JABSOptionsComboBox cmbMerchandiseType;
    private JABSCheckBox cbActive;
    private ColorComboBox cmbColor;
    private FabricComboBox cmbFabric;
    private JLabel lblWashingProcess;
    private WashingProcessComboBox cmbWashingProcess;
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
    private JABSSpinField spVolumeUnits;
    private JABSRealTextField txtTheoreticalWeight;
    private JABSCheckBox cbOccupancyRelated;
    private JABSCheckBox cbRecordPassiveStock;
    private JABSCheckBox cbMaxWashes;
    private JABSSpinField spMaxWashes;
    private JABSOptionsComboBox cmbPutUpType;
    private JABSCheckBox cbStoreInActiveStockLocation;
    private JABSCheckBox cbConfirmProductOnPda;
    private MRPCodeComboBox cmbMRPCode;
    private JLabel lblSupplier;
    private SupplierComboBox cmbSupplier;
    private boolean selectedMRPCodeIsActive = true;
    private JABSCheckBox cbAllowPreWash;
    private ABSRBBtnGroup btnGroupAllowPreWash;
    private boolean cbPreWashWasChecked;
    private boolean rbPreWashFixedWasChecked;
    private ProductFinishingMethodTable finishingMethodTable;
    private ProductWashingProcessTable washingProcessTable;
    private SizeTypeComboBox cmbSizeType;
    private JABSCheckBox cbAllowSpecialSize;
    private JABSCheckBox cbAllowAlternativeSizeReservation; 
    private ModificationGroupComboBox[] cmbModificationGroup;
    private ProductSizeTable sizeTable;
   
    private ProvisionGroupComboBox cmbDefaultProvisionGroup; //BDE
    private JABSRealTextField txtSquareMeters;
    private JABSCheckBox cbPack;
    private ABSRBBtnGroup rbPackType;
    private JABSCheckBox cbLotNo;
    private JABSOptionsComboBox cmbAllow;
    private JABSCheckBox cbAllowORAsContents;
    private JABSCheckBox cbSterile;
    private TreatmentTypeComboBox cmbSterilizationProcess;
    private JABSSpinField spMinimumActiveStock;
    private ExpirationCodeComboBox cmbExpirationCode;
    private LabelLayoutComboBox cmbAssemblyLabelLayout;
    private JLabel lblTotalPackWeight;
    private JABSRealTextField txtTotalPackWeight;
    private JLabel lblPackVolumeUnits;
    private JABSRealTextField txtPackVolumeUnits;
    private PackContentsTable packTable;
    private ArrayList<PersistentObject> copyOfPackContents;
    private ImageComboBox cmbImage;
    private JABSRedisplayField txtLongDescriptionR;
    private JABSDescriptionsGrid longDescriptionsGrid;
    private JABSStringTextField txtSortAddress;
    private JABSSpinField spOptimaFactor;
    private boolean productBelongsToAPack;
    private boolean isKeepLinnenStock;
    private float minTurnAroundPerc;
    private boolean isProduct;
    private Product parentProduct; //the parent or the related product
    private Product product;
    private boolean useInvoiceColumn;
    private int putUpType;
    public boolean isChargeLossForPoolDefault;
    public boolean chargeLossForPool;
    private ProductGroup oldPg = null;
    private transient MyItemListener myItemListener;
    private transient MyActionListener myActionListener;
    private EmblemFont oldFont;
    private Color oldBackgroundColor;
    private Color oldTextColor;
    private Fabric oldFabric;
    private Image oldImage;
    private Color oldBorderColor;
    boolean hasBDE;

    // copies the product's fields onto the form's controls; a new related product inherits from its parent
    @Override
    protected void mapObjectToScreen(PersistentObject po) {
        product = (Product) po;
        copyOfPackContents = null;
        srfProduct.setPersistentObject(product);
        // When there is no product, the search field is cleared and the other controls keep their
        // previous values.
        if (po == null) {
            return;
        }
        if ((getMode() == 1) || (getMode() == 4) || (getMode() == 6)) {
            // In modes 1, 4 and 6 the id is reset to -1 so that saving creates a new record
            // instead of overwriting the loaded one.
            product.setID(-1L);
        }
        // An existing model takes its parent from the product itself. In mode 1, or for a
        // non-model product, the parent comes from the form's parent object.
        if (product.isModel() && getMode() != 1) {
            parentProduct = product.getParentProduct();
        } else {
            parentProduct = (Product) getParentObject();
        }
        if (hasModulePWBBASIS && product.getTypeOfMerchandise() == 5) {
            lblWashingProcess.setText(res.getString("cmbDefaultWashingProcess_Text"));
        }
        if (getMode() == 3) {
            srfProduct.setMode(1);
        } else {
            srfProduct.setMode(2);
        }
        repaint();
        if (hasBudgetBenchmark) { cbBenchmark.setSelected(product.isBenchmarkRelevant());}
       // Mode 1 pre-fills the new object: a related product inherits from its parent, and any
       // other product starts with the form defaults.
       if (getMode() == 1) {
          product.setPutUpType(putUpType);
                if ((!isProduct) && (parentProduct != null)) { //related product
                    product.setShortDescription(parentProduct.getShortDescription());
                    product.setRegistrationUnit(parentProduct.getRegistrationUnit());
                    product.setProductGroup(parentProduct.getProductGroup());
                    product.setWeighingCategory(parentProduct.getWeighingCategory());
                    product.setTypeOfMerchandise(parentProduct.getTypeOfMerchandise());

                    product.setColor(parentProduct.getColor());
                    product.setFabric(parentProduct.getFabric());
                    product.setWashingProcess(parentProduct.getWashingProcess());
                    product.setSupplier(parentProduct.getSupplier());
                    product.setAutoReplacement(parentProduct.getAutoReplacement());
                    product.setMinimumTurnAround(parentProduct.getMinimumTurnAround());
                    product.setPermitInvoiceAdjust(parentProduct.isPermitInvoiceAdjust());
                    product.setPackingSequence(parentProduct.getPackingSequence());
                    product.setVolumeUnits(parentProduct.getVolumeUnits());
                    product.setPackingAmount(parentProduct.getPackingAmount());
                    product.setTheoreticalWeight(parentProduct.getTheoreticalWeight());
                    product.setSoilCountMethod(parentProduct.getSoilCountMethod());
                    product.setOccupancyRelated(parentProduct.isOccupancyRelated());
                    product.setRecordPassiveStock(parentProduct.isRecordPassiveStock());
                    product.setInvoiceColumn(parentProduct.getInvoiceColumn());
                    product.setMaxWashes(parentProduct.getMaxWashes());
                    try {//copy the product finishing methods from the parent product
                        // If loading the parent's finishing methods fails, the error is handled
                        // and mapping continues without them, so the form still opens.
                        ArrayList allProductFinMethods =
                                ProxyAppServer.getInstance().getProductMgr().getAllFinishingMethodsForProduct(parentProduct.getID());
                        Iterator it = allProductFinMethods.iterator();
                        while (it.hasNext()) {((IPOChild) it.next()).setDbFlag('I'); // force the db flag to Insert
                        }
                        product.setAllProductFinishingMethods(allProductFinMethods);
                    } catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                    try {//copy the size definitions from the parent product
                        // If loading the parent's sizes fails, the handler reports the error and
                        // mapping carries on; the new product then keeps whatever size list it
                        // already had.
                        ArrayList allProductSizes =
                                ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProduct(parentProduct.getID());
                        Iterator it = allProductSizes.iterator();
                        while (it.hasNext()) {((IPOChild) it.next()).setDbFlag('I'); // force the db flag to Insert
                        }
                        product.setAllProductSizes(allProductSizes);
                    } catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                    
                    // The new product gets its own list before the parent's groups are added, so
                    // adding entries never changes the parent's list. The group objects themselves
                    // are shared, not copied.
                    product.setAllModificationGroups(new ArrayList<PersistentObject>());
                    
                    ArrayList<PersistentObject> allModifGroups =parentProduct.getAllModificationGroups();
                    if (allModifGroups != null) {
                         Iterator it = allModifGroups.iterator();
                            while (it.hasNext()) {                               
                                product.getAllModificationGroups().add(it.next());
                            }
                    }

                    if (isLST) { product.setSquareMeters(parentProduct.getSquareMeters()); }

                } else {
                    // Setting option 99 and then clearing the field leaves the merchandise type
                    // empty, and making it not-null forces the user to pick one.
                    cmbMerchandiseType.setSelectedOption(99);
                    cmbMerchandiseType.clearField();

                    cmbMerchandiseType.setNotNull(true);
                    // This listener is added on each new-product mapping, so mapping more than
                    // once adds it more than once.
                    cmbMerchandiseType.addActionListener(myActionListener);
                    // Passive stock, minimum turnaround and max washes are reset to the form
                    // defaults, except for merchandise type 2 or when the dummy mode is 4.
                    if (product.getTypeOfMerchandise() != 2 && getDummyMode() != 4) {
                    product.setRecordPassiveStock(isKeepLinnenStock);
                    product.setMinimumTurnAround(minTurnAroundPerc);
                    product.setMaxWashes(0);}
                }
            } else {
                // In other modes a related product is still forced to take the group, weighing
                // category and merchandise type of its parent, so it cannot drift from the parent
                // in these fields.
                if (!isProduct && parentProduct != null) { //related product
                    product.setProductGroup(parentProduct.getProductGroup());
                    product.setWeighingCategory(parentProduct.getWeighingCategory());
                    product.setTypeOfMerchandise(parentProduct.getTypeOfMerchandise());
                }


           }

            txtLegacyCode.setText(product.getLegacyProductCode());
            // For a new or copied record under Micross, the legacy code is proposed as the current
            // maximum plus one. For example, a maximum of 1041 gives 1042. Two users working at
            // the same time can both receive the same proposal.
            if ((getMode() == 1 || getMode() == 4) && useMicross && txtLegacyCode.isVisible()) {

                try {
                    txtLegacyCode.setText((ProxyAppServer.getInstance().getProductMgr().getMaxLegacyProductCode() + 1L) + "");
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }



            try {
                txtDescription.setDescriptionObject(product.getDescription(ABSSettings.getCurrentLanguage()));
            } catch (Exception ex) {
                txtDescription.setText("");
            }
            try {
                txtLongDescription.setDescriptionObject(product.getLongDescription(ABSSettings.getCurrentLanguage()));
            } catch (Exception ex) {
                txtLongDescription.setText("");
            }

            setEANValue(product.getEANNumber());


            txtShortDescription.setText(product.getShortDescription());
            cmbRegistrationUnit.setSelectedItem(product.getRegistrationUnit());
            cmbProductGroup.setSelectedItem(product.getProductGroup());
            if (isProduct) {
                lblWeighingCategory.setText(res.getString("lblWeighingCategory_Text"));
                cmbWeighingCategory.setSelectedItem(product.getWeighingCategory());
                cmbWeighingCategory.setVisible(true);
                txtParentProduct.setVisible(false);
            } else {
                lblWeighingCategory.setText(res.getString("lblParentProduct_Text"));
                if (parentProduct != null) {
                    if (parentProduct.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                        txtParentProduct.setText(parentProduct.getCode(), parentProduct.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                    } else {
                        txtParentProduct.setText(parentProduct.getCode());
                    }
                }
                cmbWeighingCategory.setVisible(false);
                txtParentProduct.setVisible(true);
            }
            cbActive.setSelected(product.isActive());
            // A stored type 0 is shown as type 1 for existing non-model products, and the product
            // object itself is changed, so saving writes 1.
            if (getMode() != 1 && !product.isModel() && product.getTypeOfMerchandise() == 0) {
                product.setTypeOfMerchandise(1);
            }
            cmbMerchandiseType.setSelectedOption(product.getTypeOfMerchandise());

         // The color and fabric lists are reloaded only once the form has been initialised.
         // Reloading before the selection below keeps the selected item within the list that
         // matches the merchandise type.
         if (initializationReady) {
                if (product.getTypeOfMerchandise() == 4) {
                    cmbColor.refreshForEmblemTypeAndCustomer(0, -1L);
                    cmbFabric.refreshForEmblem();
                } else if (product.getTypeOfMerchandise() == 5) {
                    cmbColor.refreshForResidential();
                    cmbFabric.refresh();
                } else {
                    cmbColor.refresh();
                    cmbFabric.refresh();
                }
         }

            cmbColor.setSelectedItem(product.getColor());
            cmbFabric.setSelectedItem(product.getFabric());
            cmbWashingProcess.setSelectedItem(product.getWashingProcess());
            lblSupplier.setVisible(!hasAdvancedPurchasing);
            cmbSupplier.setVisible(!hasAdvancedPurchasing);
            // With advanced purchasing, the supplier combo is hidden, set to null and made
            // optional, so the product's own supplier is not shown.
            cmbSupplier.setSelectedItem(hasAdvancedPurchasing ? null : product.getSupplier());
            cmbSupplier.setNotNull(!hasAdvancedPurchasing);
            cbAutoReplacement.setSelected(product.getAutoReplacement() != 0.0);
            txtAutoReplacement.setValue(product.getAutoReplacement());
            txtMinTurnAround.setValue(product.getMinimumTurnAround());
            cbInvoiceAdjustment.setSelected(product.isPermitInvoiceAdjust());
            if (useInvoiceColumn && product.getTypeOfMerchandise() == 2) {
                // The stored invoice column starts at 1 while the combo index starts at 0. For
                // example, stored column 3 selects index 2.
                cmbInvoiceColumn.setSelectedIndex(product.getInvoiceColumn() - 1); // the index value stored in the db is 1-based
            }
            cmbTaxGroup.setSelectedItem(product.getTaxGroup());
            cmbProductRanking.setSelectedItem(product.getProductRanking());
            finishingMethodTable.populate(product.getAllProductFinishingMethods());
            if ((getMode() == 3 || getMode() == 2) && product.getTypeOfMerchandise() != 5) {
                washingProcessTable.setVisible(false);
            } else {
                washingProcessTable.setVisible(true);
            }
            washingProcessTable.populate(product.getAllProductWashingProcesses());
             productCatalogTable.setParentObject(product);
             productCatalogTable.populate(product.getAllProductCatalog());
            spPackSequence.setIntValue(product.getPackingSequence());
            spPackAmount.setIntValue(product.getPackingAmount());
            // Volume units are shown after dropping the fraction, so 2.7 is displayed as 2.
            spVolumeUnits.setIntValue(new Float(product.getVolumeUnits()).intValue());
            txtTheoreticalWeight.setValue(product.getTheoreticalWeight());
            cmbSoilCountMethod.setSelectedOption(product.getSoilCountMethod());
            cmbExchangeMethod.setSelectedOption(product.getExchangeMethod());
            cmbFinishingCode.setSelectedItem(product.getFinishingCode());
            if (product.getFulFillmentGroup() > 0) {
                txtFulfillmentGroup.setValue(product.getFulFillmentGroup());
            } else {
                txtFulfillmentGroup.setText("");
            }
            cbOccupancyRelated.setSelected(product.isOccupancyRelated());
            cbRecordPassiveStock.setSelected(product.isRecordPassiveStock());
            cbMaxWashes.setSelected(product.getMaxWashes() != 0);
            spMaxWashes.setIntValue(product.getMaxWashes());
            cbTreatmentCheckScheme.setSelected(product.getTreatmentCheckScheme() != null);
            cmbTreatmentCheckScheme.setSelectedItem(product.getTreatmentCheckScheme());
            cbUniquePoolAllowed.setSelected(product.isUniquePoolItem());
            // When charge-loss for pools is not the default, the checkbox shows the value but
            // cannot be changed. New records show the form setting; existing records show the
            // stored flag.
            if (!isChargeLossForPoolDefault) {
                if (getMode() == 1) {
                    cbChargeLoss.setSelected(chargeLossForPool);
                } else {
                    cbChargeLoss.setSelected(product.isChargeLossForPool());
                }
                cbChargeLoss.setEnabled(false);
            } else {
                if (getMode() == 1) {
                    cbChargeLoss.setSelected(chargeLossForPool);
                    cbChargeLoss.setEnabled(true);
                } else {
                    cbChargeLoss.setSelected(product.isChargeLossForPool());
                    cbChargeLoss.setEnabled(true);
                }

            }
            // Unless unique pool items are allowed, charge-loss is always cleared and disabled,
            // whatever value was chosen above.
            if (cbUniquePoolAllowed.isSelected() == false) {
                cbChargeLoss.setEnabled(false);
                cbChargeLoss.setSelected(false);
            }
            cmbPutUpType.setSelectedOption(product.getPutUpType());
            if (product.getTypeOfMerchandise() == 4) {
                spPackSequence.setValue(null);
                // An emblem product (type 4) is expected to have an emblem part, because it is
                // read here without a null check.
                EmblemProduct eProduct = product.getEmblemProduct();

                txtEmblemSpecification.cmbFont.setSelectedItem(eProduct.getFont());
                txtEmblemSpecification.cmbTextColor.setSelectedItem(eProduct.getTextColor());
                txtEmblemSpecification.cmbBorderColor.setSelectedItem(eProduct.getBorderColor());
                txtEmblemSpecification.btnEmblemType.setSelectedValue(eProduct.getEmblemType());
                txtEmblemSpecification.setText(txtEmblemSpecification.getTextToDisplay());
            }
            cbStoreInActiveStockLocation.setSelected(product.isStoreActiveStockLocation());
            cbConfirmProductOnPda.setSelected(product.getConfirmProductOnPda()==1);
            // Pre-wash applies only to merchandise types 1 and 2. For all other types it is
            // cleared and disabled, and the remembered states are reset.
            if (product.getTypeOfMerchandise() != 2 && 
               product.getTypeOfMerchandise() != 1 ) { 
                cbAllowPreWash.setEnabled(false);
                cbAllowPreWash.setSelected(false);
                cbPreWashWasChecked = false;
                btnGroupAllowPreWash.deselectAll();
                rbPreWashFixedWasChecked = false;
            } else {
                // An allow-pre-wash value of 1 selects radio button 1, and 2 selects the fixed
                // radio button 2. The "was checked" flags keep the state as it was when the
                // product loaded.
                if (product.getAllowPreWash() == 1) {
                    cbAllowPreWash.setEnabled(true);
                    cbAllowPreWash.setSelected(true);
                    cbPreWashWasChecked = true;
                    btnGroupAllowPreWash.getRBButton(1).setSelected(true);
                    rbPreWashFixedWasChecked = false;
                } else if (product.getAllowPreWash() == 2) {
                    cbAllowPreWash.setEnabled(true);
                    cbAllowPreWash.setSelected(true);
                    cbPreWashWasChecked = true;
                    btnGroupAllowPreWash.getRBButton(2).setSelected(true);
                    rbPreWashFixedWasChecked = true;
                } else {
                    cbAllowPreWash.setEnabled(true);
                    cbAllowPreWash.setSelected(false);
                    cbPreWashWasChecked = false;
                    rbPreWashFixedWasChecked = false;
                }
            }
            // Listeners are attached after the initial values are set, so loading the product does
            // not fire them. Every call to this method adds the listeners again.
            cbAllowPreWash.addItemListener(myItemListener);
            btnGroupAllowPreWash.getRBButton(2).addItemListener(myItemListener);

            cbMountingProduct.setSelected(product.isMountingProduct());
            cbShowOnMountingOrder.setSelected(product.isShowOnMountingOrder());
            cbShowOnDismountingOrder.setSelected(product.isShowOnDisMountingOrder());
            cbShowOnPicklistRsc.setSelected(product.isShowOnPickListRsc());
            cbUseGradeCategoryDefect.setSelected(product.isUseGradeCategoryDefect());
            cmbQualityGrade.setSelectedItem(product.getDefaultQualityGrade());
            if (hasWashRoom) {
                spFirstDelivery.setIntValue(product.getPercentageFirstDelivery());

                if (product.getTypeOfMerchandise() != 5) {
                    lblDefaultSalesGrade.setVisible(true);
                    lblDefaultMountingGrade.setVisible(true);
                    cmbSalesGrade.setVisible(true);
                    cmbMountingGrade.setVisible(true);
                    cmbSalesGrade.setSelectedItem(product.getDefaultSalesGrade());
                    cmbMountingGrade.setSelectedItem(product.getDefaultMountingGrade());
                } else {
                    lblDefaultSalesGrade.setVisible(false);
                    lblDefaultMountingGrade.setVisible(false);
                    cmbSalesGrade.setVisible(false);
                    cmbMountingGrade.setVisible(false);
                }

            }
            cmbPackingNoteDeliverFrom.setSelectedOption(product.getDeliverFromOnPickListRSC());
            cmbMountingDeliverFrom.setSelectedOption(product.getDeliverFromOnPickListRSCMO());
            cmbSalesNoteDeliverFrom.setSelectedOption(product.getDeliverFromOnPickListRSCSN());


            cmbMRPCode.setSelectedItem(product.getMrpCode());

            if (cmbMRPCode.getModel().getSize() <= 0) {
                cmbMRPCode.setEnabled(false);
            }
            // An inactive MRP code stays selected but is shown in orange, and the flag records
            // this. Neither is reset when an active code is loaded later.
            if (product.getMrpCode() != null && product.getMrpCode().isActive() == false) {
                cmbMRPCode.setBackground(java.awt.Color.ORANGE); // highlight an inactive MRP code
                selectedMRPCodeIsActive = false;
            }

            // A new related product takes its size type and special-size flag from the parent
            // before the size controls are filled.
            if (!isProduct && getMode() == 1 && parentProduct != null) {
                product.setSizeType(parentProduct.getSizeType());
                product.setSpecialSize(parentProduct.isSpecialSize());
            }
            cmbSizeType.setSelectedItem(product.getSizeType());
            cbAllowSpecialSize.setSelected(product.isSpecialSize());
            cbAllowAlternativeSizeReservation.setSelected(product.isAlternativeSizeReservation());
            
            // Modification group slots are numbered 1 to 3, while the combo array indexes are 0 to
            // 2.
            for (int i = 0; i < 3; i++) {
                ProductModificationGroup pmg = product.getModificationGroup((short) (i + 1));
                // to set the potential modification group for the selected product                                                  
                cmbModificationGroup[i].setSelectedItem(pmg); 
            }
            
            if (hasBDE) {  cmbDefaultProvisionGroup.setSelectedItem(product.getDefaultProvisionGroup());}
            if (isLST) {  txtSquareMeters.setValue(product.getSquareMeters()); }
            sizeTable.populate(product.getAllProductSizes());
            cmbImage.setSelectedItem(product.getImage());
            paintImage();

            if (hasMisInterface) {
                cmbMisProduct.setSelectedItem(product.getMISProduct());
            }
            if (hasINTRASTAT) {
                cmbIntrastat.setSelectedItem(product.getIntrastat());
            }

            if (hasLOADOPTIMIZER) {
                // Existing records either load transport articles from the server or show the
                // stored max cart quantity, depending on the setting. New records get defaults of
                // 0, 0 and packing type 1.
                if (getMode() == 3 || getMode() == 2 || getMode() == 4) {
                    if (svProductTransportArticles == 1) {
                        try {
                            product.setTransportArticles(ProxyAppServer.getInstance().getProductMgr().getTransportArticlesPerProduct(product.getID()));
                        } catch (Exception e) {
                            ExceptionHandler.handle(e);
                        }
                        efSpecificMaxCartQty.setProduct(product);
                    } else {
                        spMaxCartQty.setIntValue(product.getMaxCartQty());
                    }
                }
                spPackingGroup.setIntValue(product.getPackingGroup());
                cmbPackingType.setSelectedOption(product.getPackingProductType());
                if (getMode() == 1) {
                    if (svProductTransportArticles == 1) {
                        efSpecificMaxCartQty.setProduct(product);
                    } else {
                        spMaxCartQty.setIntValue(0);
                    }
                    spPackingGroup.setIntValue(0);
                    cmbPackingType.setSelectedOption(1);
                }
            }
            if (hasAMTSort) {
                txtSortAddress.setText(product.getSortAddress());
            }
            if (hasBATCHJOB) {
                spOptimaFactor.setIntValue(product.getOptimaFactor());
            }

            if (showSpecialTab() && useResValuePerProd > 0) {
                cmbResidualValue.setSelectedItem(product.getDefaultResidualValueScheme());
            }

            if (hasModuleBKLINTERNET) {
                lblMinApprovalQty.setVisible((product != null) && (product.getTypeOfMerchandise() == 2));
                spMinApprovalQty.setVisible((product != null) && (product.getTypeOfMerchandise() == 2));
                lblMinApprovalQty1.setVisible((product != null) && (product.getTypeOfMerchandise() == 2));
            }

            if (isCustomerBNL) {
               if (product.getABCCode()!=null)
                   txtABCCode.setText(product.getABCCode().toUpperCase());
               else txtABCCode.setText("");
            }
            if (cmbProductSortGroup != null) {
                cmbProductSortGroup.setSelectedItem(product.getProductSortGroup());
            }
            ArrayList foreignDesc = (ArrayList)product.getForeignDescriptions(ABSSettings.getCurrentLanguage());
            descriptionsGrid.setAllDescriptions(foreignDesc);

            txtLongDescriptionR.setText(txtLongDescription.getText());
            ArrayList foreignLongDesc = (ArrayList)product.getForeignLongDescriptions(ABSSettings.getCurrentLanguage());
            longDescriptionsGrid.setAllDescriptions(foreignLongDesc);


            setFieldsEnabled();
            sizeTable.setParentObject(product);
            // The product group is remembered at load time so that a later change can be detected.
            oldPg = product.getProductGroup();

            // The emblem, color, fabric and image values are remembered as they were at load time,
            // so later code can tell whether the user changed them.
            if (product.getTypeOfMerchandise() == 4) {
                 oldFont = product.getEmblemProduct().getFont();
                 oldBackgroundColor = product.getColor();
                 oldTextColor = product.getEmblemProduct().getTextColor();
                 oldFabric = product.getFabric();
                 oldImage = product.getImage();
                 oldBorderColor = product.getEmblemProduct().getBorderColor();
            }
                                        
            if (getMode() == 2) {
                txtDescription.requestFocus();
            }
            // For a new or copied record, an empty Micross detail is created first, so the Micross
            // mapping always receives an object.
            if (hasMicross) {
                if (getMode() == 1 || getMode() == 4) {
                    if (product.getProductDetailMicross() == null) {
                        product.setProductDetailMicross(new ProductDetailMicross());
                    }
                }
                mapObjectToScreenMicross(product.getProductDetailMicross());
            }

            if (txtRemark != null) {
                if (product.getRemark() != null) {               
                        txtRemark.setText(product.getRemark().toString());
                } else {
                    txtRemark.setText("");
                }
                
                cbDocument.setSelected(product.getProductInfo() != null);
                btnOpenDocument.setEnabled((product.getProductInfo() != null && cbDocument.isSelected())); //attached document
                btnChooseDocument.setEnabled(cbDocument.isSelected() && getMode() != 3);
                txtDocumentName.setNotNull(cbDocument.isSelected());
                if (product.getProductInfo() != null) {
                    productInfo = product.getProductInfo();
                    txtDocumentName.setText(product.getProductInfo().getFileName());
                } else {
                        txtDocumentName.setText("");
                }
                txtDocumentName.setEnabled(false);
            }
            if (txtRemarkForWeb != null) {
                if (product.getRemarkForWeb() != null) {               
                    txtRemarkForWeb.setText(product.getRemarkForWeb().toString());               
                } else {
                   txtRemarkForWeb.setText("");
                }
            }
            productCatalogTable.setAccessLevel(0);
            if (getMode() == 3) {
                productCatalogTable.setAccessLevel(1);
            }

            // start of pack part
            rbPackType.setSelectedValue(product.getPackType());
            checkORPackInformationEnabled();
            // The pack table is editable only outside mode 3 and only while the pack checkbox is
            // selected.
            if (getMode() == 3 ||  !cbPack.isSelected()) {
                packTable.setAccessLevel(1);
                packTable.setEditable(false);
            } else {
                packTable.setAccessLevel(0);
                packTable.setEnabled(true);
            }
                      
             if (hasCentralStock) {
               // The stockroom list is filtered by the service flag that matches the merchandise
               // type. Any other type adds no condition.
               SelectionCriteria sc = new SelectionCriteria();
               if (product.getTypeOfMerchandise() == 1)
                     sc.addCondition("serviceNonGarment",1,"Y", 9);
               else  if (product.getTypeOfMerchandise() == 2)
                     sc.addCondition("serviceGarment",1,"Y", 9);
               else  if (product.getTypeOfMerchandise() == 4)
                     sc.addCondition("serviceEmblem",1,"Y", 9);
               else  if (product.getTypeOfMerchandise() == 3)
                     sc.addCondition("serviceDisposible",1,"Y", 9);
               else  if (product.getTypeOfMerchandise() == 5)
                     sc.addCondition("garmetORnongarment",1,"Y", 9);
               
               if(initializationReady) cmbStockroom.refresh(sc); 
               if (product.getDefaultStockroom()!= null){
                  cbStockroom.setSelected(true);
                  cmbStockroom.setSelectedItem(product.getDefaultStockroom());
                  // The product's stockroom is replaced by the combo's selection, so the saved
                  // value matches the instance held in the loaded list.
                  product.setDefaultStockroom((StockRoom)cmbStockroom.getSelectedItem()); //for the update
                  cbFixedStockroom.setSelected(product.isFixedStockRoom());
               } else { //unselect in case nothing is present
                 cbStockroom.setSelected(false);
                 cmbStockroom.setSelectedNullItem();
                 cbFixedStockroom.setSelected(false);
               }
               cmbStockroom.setEnabled(cbStockroom.isSelected() && getMode()!=3);
               cbFixedStockroom.setEnabled(cmbStockroom.getSelectedItem()!=null && getMode()!=3);
            }
                        
            if (showSpecialTab() && minMaxQtyToDeliverSetting > 0){
                spMinQtyToDeliver.setIntValue(product.getMinQtyToDeliver());
                spMaxQtyToDeliver.setIntValue(product.getMaxQtyToDeliver());
            }
            if (hasModuleBKLINTERNET) {
                spMinApprovalQty.setIntValue(product.getMinApprovalQty());
                spMinApprovalQty.setEnabled(getAccessLevel() == 0 && spMinApprovalQty.isVisible() && (getMode() == 1 || getMode() == 4));
            }
            if (hasExtraBags || hasCGPWorkspots) {
                cbExtraBag.setSelected(product.isExtraBag());
            }
            if(hasSoilCountSizeSplit){
              cbSizeSplit.setSelected(product.isSizeBreakDown());  
              // Size split can be enabled only for type 1 outside view mode, and only when the
              // product has more than one size row.
              if(getMode() != 3 && 
                  product.getTypeOfMerchandise() == 1 && 
                  sizeTable.getTableModel().getDataArray()!=null && 
                  sizeTable.getTableModel().getDataArray().size() > 1) cbSizeSplit.setEnabled(true); 
              else cbSizeSplit.setEnabled(false);
            }
            
            if (noOfWashesNoCheckpoint > 0) {
                spNoOfWashesNoCheckPoint.clearField();
                // New records (mode 1) and mode 6 always start with the checkpoint bypass off and
                // a count of 0.
                if (getMode() != 1 && getMode() != 6) {
                    cbBypassCheckpoint.setEnabled((getAccessLevel() == 0 && product != null && product.getTypeOfMerchandise() == 2));
                    cbBypassCheckpoint.setSelected(getAccessLevel() == 0 && product.getNoOfWashesNoCheckPoint() != null );
                    if (product.getNoOfWashesNoCheckPoint() != null) {
                        spNoOfWashesNoCheckPoint.setIntValue(product.getNoOfWashesNoCheckPoint());
                    }
                    spNoOfWashesNoCheckPoint.setEnabled(getAccessLevel() == 0 && cbBypassCheckpoint.isSelected());
                } else {
                    spNoOfWashesNoCheckPoint.setIntValue(0);
                    spNoOfWashesNoCheckPoint.setEnabled(false);
                    cbBypassCheckpoint.setEnabled(false);
                    cbBypassCheckpoint.setSelected(false); 
                }
            }
            
            if (isProduct) {
                // New products cannot yet be part of a pack, so the server is asked only for
                // existing ones. If that call fails, the previous flag is kept.
                if (getMode() == 1) {
                    productBelongsToAPack = false;
                } else {
                    try {
                        productBelongsToAPack = ProxyAppServer.getInstance().getProductMgr().isProductAPackContent(product.getID());
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                }
                cbPack.setSelected(product.isPack());
                    // keep only the pack contents that are active today
                    Iterator itPC = product.getAllPackContents().iterator(); 
                    while (itPC.hasNext()) {
                        PackContents pc = (PackContents) itPC.next();
                        Date currentTime = new Date(System.currentTimeMillis());
                        // An entry is kept only when its active date is on or before today and its
                        // inactive date is strictly after today; everything else is removed from
                        // the product's own list.
                        if (!(ABSUtil.compareSQLDates(pc.getDateActive(), currentTime) <= 0 && ABSUtil.compareSQLDates(pc.getDateInactive(), currentTime) >= 1)) {
                            itPC.remove();
                        }
                    }
                 packTable.populate(product.getAllPackContents());
 
                 if (hasORS) {
                    packTable.setEnabledORS(rbPackType.getSelectedValue()==2);
                    cbLotNo.setSelected(product.isLotNumberRequired());
                    if (product.getPackType() == 0) {
                        cmbAllow.setSelectedOption(product.getOrPackContentsAllowed());
                        cmbAssemblyLabelLayout.setSelectedNullItem();
                        cmbAssemblyLabelLayout.setEnabled(false);
                        spMinimumActiveStock.setIntValue(0);
                        spMinimumActiveStock.setEnabled(false);
                    }else {
                       cmbAllow.setSelectedNullItem();
                    }
                    ProductORPack productORPack = product.getProductORPack();
                    cbAllowORAsContents.setSelected(false);
                    cbSterile.setSelected(productORPack != null ? productORPack.getSterile() == 1 : false);
                    cmbSterilizationProcess.setSelectedItem(productORPack != null ? productORPack.getTreatmentType() : null);
                    cmbExpirationCode.setSelectedItem(productORPack != null ? productORPack.getExpirationCode() : null);
                    spMinimumActiveStock.setIntValue(productORPack != null ? productORPack.getMinActiveStockLevel() : 0);
                    if(getMode()== 3) cmbAssemblyLabelLayout.refresh(4, cbSterile.isSelected());
                    if (productORPack != null) {
                        cmbAssemblyLabelLayout.setSelectedItem(productORPack.getAssemlyLabelLayout());
                    } else {
                        cmbAssemblyLabelLayout.setSelectedNullItem();
                    }
                    if (product.getPackType() == 2 && product.getOrPackContentsAllowed() != 0) {
                    cbAllowORAsContents.setSelected(true);
                    }
        
                    // When packs are not allowed as contents, the checkbox is locked and shows
                    // whether this product is already inside a pack.
                    if (product.getPackType() == 2 && !allowPacksAsContents)
                    {
                        cbAllowORAsContents.setEnabled(false);
                        cbAllowORAsContents.setSelected(productBelongsToAPack);
                    }
                }
            // Weight and volume totals are shown only for pack types 1 and 2. With ERP integration
            // they come from the product; without it the weight is computed from the table rows.
            if (product.getPackType() == 1 || product.getPackType() == 2) {
                if(packWeightCalculation == 1){
                lblTotalPackWeight.setVisible(true);
                txtTotalPackWeight.setVisible(true);
                    if (erpProductIntegration == 1) {
                        txtTotalPackWeight.setValue(product.getTotalPackWeight());
                    } else if (erpProductIntegration == 0) {
                        // The table was filled above with only today's active contents, so
                        // inactive entries do not count toward the weight.
                        ArrayList packContents = packTable.getTableModel().getDataArray();
                        double totPackWeight = 0D;
                        if (packContents != null && packContents.size() > 0) {
                            Iterator it = packContents.iterator();
                            while (it.hasNext()) {
                                PackContents pc = (PackContents) it.next();
                                // The total pack weight is the sum of theoretical weight times
                                // amount over all rows. For example, 3 items of 0.5 plus 2 items
                                // of 1.2 gives 1.5 + 2.4 = 3.9.
                                totPackWeight += pc.getMTheoreticalWeight() * pc.getAmount();
                            }
                        }
                        // The computed total is written back to the product as well as shown, so a
                        // save stores the value from the current table rows.
                        product.setTotalPackWeight(totPackWeight);
                        txtTotalPackWeight.setValue(totPackWeight);
                    }
             }
             if(ssVolumeUnitPack == 1){
                     lblPackVolumeUnits.setVisible(true);
                     txtPackVolumeUnits.setVisible(true);
                     if(erpProductIntegration == 1)  {
                         txtPackVolumeUnits.setValue(product.getPackVolumeUnits());
                     }else if(erpProductIntegration == 0){
                         txtPackVolumeUnits.setEditable(true);
                         txtPackVolumeUnits.setValue(product.getPackVolumeUnits());
                     }   
                }                
           } else {
                lblTotalPackWeight.setVisible(false);
                txtTotalPackWeight.setVisible(false);
                lblPackVolumeUnits.setVisible(false);
                txtPackVolumeUnits.setVisible(false);
           }          
        }             
        // This runs even when there is no product, so the pack tab state is always refreshed.
        disablePackTabIfLabelsArePrinted();
        if (hasFlexFields) {
            jFlexComp.mapObjectToScreen(product);
        }
                
    }
}
