package obvatia.forms.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ExpirationCode;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Intrastat;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductCatalogue;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductInfo;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.forms.billing.InvoiceColumnComboBox;
import obvatia.forms.billing.TaxGroupComboBox;
import obvatia.forms.customer.ResidualValueSchemeComboBox;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.forms.garment.ImageComboBox;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.ors.ExpirationCodeComboBox;
import obvatia.swing.ABSRBBtnGroup;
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
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("unchecked")
public class JProduct extends JABSPresentationObject {

    /**
     * Main Division
     */
    protected JABSDescriptionField txtDescription;
    protected JABSDescriptionsGrid descriptionsGrid;
    private JABSLegacyCodeTextField txtLegacyCode;
    public JABSProductSearchField srfProduct;
    public JABSDescriptionField txtLongDescription;
    private JABSStringTextField dfEANNumber;
    private JABSStringTextField txtShortDescription;
    private ProductGroupComboBox cmbProductGroup;
    private WeighingCategoryComboBox cmbWeighingCategory;
    private RegistrationUnitComboBox cmbRegistrationUnit;
    private JABSOptionsComboBox cmbMerchandiseType;
    private JABSCheckBox cbActive;
    private ColorComboBox cmbColor;
    private FabricComboBox cmbFabric;
    private WashingProcessComboBox cmbWashingProcess;

    /**
     * General Division
     */
    private EmblemSpecificationField txtEmblemSpecification;
    private TaxGroupComboBox cmbTaxGroup;
    private JABSOptionsComboBox cmbExchangeMethod;
    private JABSOptionsComboBox cmbSoilCountMethod;
    private FinishingCodeComboBox cmbFinishingCode;
    private JABSNumberTextField txtFulfillmentGroup;
    private JABSCheckBox cbUniquePoolAllowed;
    private JABSCheckBox cbChargeLoss;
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
    private JABSSpinField spMaxWashes;
    private JABSOptionsComboBox cmbPutUpType;
    private JABSCheckBox cbStoreInActiveStockLocation;
    private JABSCheckBox cbConfirmProductOnPda;
    private MRPCodeComboBox cmbMRPCode;
    private SupplierComboBox cmbSupplier;

    /**
     * Treatment
     */
    private JABSCheckBox cbAllowPreWash;
    private ABSRBBtnGroup btnGroupAllowPreWash;
    private ProductFinishingMethodTable finishingMethodTable;
    private ProductWashingProcessTable washingProcessTable;

    /**
     * Size
     */
    private SizeTypeComboBox cmbSizeType;
    private JABSCheckBox cbAllowSpecialSize;
    private JABSCheckBox cbAllowAlternativeSizeReservation;
    private ProductSizeTable sizeTable;

    /**
     * BDE
     */
    private ProvisionGroupComboBox cmbDefaultProvisionGroup;

    /**
     * LST
     */
    private JABSRealTextField txtSquareMeters;

    /**
     * Pack Contents
     */
    private JABSCheckBox cbPack;
    private ABSRBBtnGroup rbPackType;
    private JABSCheckBox cbLotNo;

    //ORS
    private JABSOptionsComboBox cmbAllow;
    private JABSCheckBox cbAllowORAsContents;
    private JABSCheckBox cbSterile;
    private TreatmentTypeComboBox cmbSterilizationProcess;
    private JABSSpinField spMinimumActiveStock;
    private ExpirationCodeComboBox cmbExpirationCode;
    private LabelLayoutComboBox cmbAssemblyLabelLayout;

    private JABSRealTextField txtTotalPackWeight;
    private JABSRealTextField txtPackVolumeUnits;
    private PackContentsTable packTable;
    private ArrayList<PersistentObject> copyOfPackContents;

    /**
     * Image
     */
    private ImageComboBox cmbImage;

    /**
     * Long Description
     */
    private JABSDescriptionsGrid longDescriptionsGrid;

    /**
     * AMT Sort
     */
    private JABSStringTextField txtSortAddress;

    /**
     * BATCHJOB
     */
    private JABSSpinField spOptimaFactor;

    private boolean isProduct;

    private Product parentProduct;

    private Product product;

    private boolean useInvoiceColumn;

    boolean useApparelInterface;

    boolean useMatStorage;

    boolean useLossForPool;

    private MISProductComboBox cmbMisProduct;

    private IntrastatComboBox cmbIntrastat;

    private ResidualValueSchemeComboBox cmbResidualValue;

    boolean hasMisInterface;

    private boolean hasINTRASTAT;

    private boolean hasLOADOPTIMIZER;

    boolean hasAMTSort;

    boolean hasBATCHJOB;

    boolean isCustomerBNL;

    boolean hasBDE;

    /**
     * BNL
     */
    private JABSCheckBox cbBenchmark;

    private boolean hasBudgetBenchmark;

    private boolean hasMicross;

    private JABSRedisplayField txtABCCode;

    boolean isLST;

    private JABSCheckBox cbMountingProduct;
    private JABSCheckBox cbShowOnMountingOrder;
    private JABSCheckBox cbShowOnDismountingOrder;
    private JABSCheckBox cbShowOnPicklistRsc;
    private JABSCheckBox cbUseGradeCategoryDefect;

    QualityGradeComboBox cmbQualityGrade;

    protected boolean hasWashRoom;
    private JABSSpinField spFirstDelivery;
    private QualityGradeComboBox cmbSalesGrade;

    /**
     * Maps the Screen to the Object
     * @param po the object to map to
     */
    protected void mapScreenToObject(PersistentObject po) {
        if (po == null) { return; }

        product = (Product)po;

        // A model outside mode 1 takes its parent from the product itself. Everything else uses
        // the form's parent object.
        if (product.isModel() && getMode() != 1 && product != null) {
            parentProduct = product.getParentProduct();
        }
        else {
            parentProduct = (Product)getParentObject();
        }

        String productCode = srfProduct.getText();
        product.setCode(productCode);

        // The parent link is only set in mode 1. A product gets a placeholder parent with id -1,
        // while a model is linked to the current parent.
        if (getMode() == 1) {
            if (isProduct) {product.setParentProduct(new Product(-1L));}
            else {product.setParentProduct(parentProduct);} //parent product
        }

        // GENERAL
        if (dfEANNumber.isFilled()) {
            // The field is parsed as a long. An empty field stores 0 as "no EAN number".
            product.setEANNumber(Long.parseLong(dfEANNumber.getText()));
        } else {
            product.setEANNumber(0L);
        }

        product.setLegacyProductCode(txtLegacyCode.getText());
        product.setModel(!isProduct);
        product.setShortDescription(txtShortDescription.getText());
        product.setProductGroup((ProductGroup)cmbProductGroup.getSelectedItem());
        product.setTypeOfMerchandise(cmbMerchandiseType.getSelectedOption());
        // Only products carry a weighing category; models always have it cleared.
        if (isProduct) { // Weighing category
            product.setWeighingCategory((WeighingCategory)cmbWeighingCategory.getSelectedItem());
        }
        else {
            product.setWeighingCategory(null);
        }
        product.setRegistrationUnit((RegistrationUnit)cmbRegistrationUnit.getSelectedItem());
        product.setActive(cbActive.isSelected());
        product.setColor((Color)cmbColor.getSelectedItem());
        product.setFabric((Fabric)cmbFabric.getSelectedItem());
        product.setWashingProcess((WashingProcess)cmbWashingProcess.getSelectedItem());
        product.setSupplier((Supplier)cmbSupplier.getSelectedItem());
        product.setAutoReplacement(txtAutoReplacement.getValue());
        product.setMinimumTurnAround(txtMinTurnAround.getValue());
        product.setPermitInvoiceAdjust(cbInvoiceAdjustment.isSelected());
        product.setTaxGroup((TaxGroup)cmbTaxGroup.getSelectedItem());
        if (useInvoiceColumn) {
            // The invoice column is the combo index plus one, so the first entry is stored as 1. 0
            // is stored for any merchandise type other than 2. Without the setting the value is
            // left as it was.
            if (product.getTypeOfMerchandise() == 2) {
                product.setInvoiceColumn(cmbInvoiceColumn.getSelectedIndex() + 1);
            }
            else {
                product.setInvoiceColumn(0);
            }
        }
        product.setProductRanking((ProductRanking)cmbProductRanking.getSelectedItem());
        product.setPackingSequence(spPackSequence.getIntValue());
        // The spinner value is cut to a short. A value above 32767 wraps, for example 32768
        // becomes -32768.
        product.setPackingAmount(Integer.valueOf(spPackAmount.getIntValue()).shortValue());
        product.setVolumeUnits(spVolumeUnits.getIntValue());
        product.setTheoreticalWeight(txtTheoreticalWeight.getValue());
        product.setExchangeMethod(cmbExchangeMethod.getSelectedOption());
        product.setSoilCountMethod(cmbSoilCountMethod.getSelectedOption());
        product.setFinishingCode((FinishingCode)cmbFinishingCode.getSelectedItem());

        // Mounting and quality grades
        product.setMountingProduct(cbMountingProduct.isSelected());
        product.setShowOnMountingOrder(cbShowOnMountingOrder.isSelected());
        product.setShowOnDisMountingOrder(cbShowOnDismountingOrder.isSelected());
        product.setShowOnPickListRsc(cbShowOnPicklistRsc.isSelected());
        product.setUseGradeCategoryDefect(cbUseGradeCategoryDefect.isSelected());
        product.setDefaultQualityGrade((QualityGrade)cmbQualityGrade.getSelectedItem());
        // Without a wash room the first-delivery percentage is forced to 100 and both grades are
        // cleared. With one, type 5 merchandise still gets no sales or mounting grade.
        if (hasWashRoom) {
            product.setPercentageFirstDelivery(spFirstDelivery.getIntValue());
            if (product.getTypeOfMerchandise() != 5) {
                product.setDefaultSalesGrade((QualityGrade)cmbSalesGrade.getSelectedItem());
                product.setDefaultMountingGrade((QualityGrade)cmbMountingGrade.getSelectedItem());
            }
            else {
                product.setDefaultSalesGrade(null);
                product.setDefaultMountingGrade(null);
            }
        } else {
            product.setPercentageFirstDelivery(100);
            product.setDefaultSalesGrade(null);
            product.setDefaultMountingGrade(null);
        }

        product.setDeliverFromOnPickListRSC(cmbPackingNoteDeliverFrom.getSelectedOption());
        product.setDeliverFromOnPickListRSCMO(cmbMountingDeliverFrom.getSelectedOption());
        product.setDeliverFromOnPickListRSCSN(cmbSalesNoteDeliverFrom.getSelectedOption());

        // Fulfillment group
        if (useApparelInterface && txtFulfillmentGroup.getValue() > 0L) {
            product.setFulFillmentGroup((int)txtFulfillmentGroup.getValue());
        }
        else {
            product.setFulFillmentGroup(-999);
        }

        product.setOccupancyRelated(cbOccupancyRelated.isSelected());
        product.setRecordPassiveStock(cbRecordPassiveStock.isSelected());
        product.setMaxWashes(spMaxWashes.getIntValue());
        product.setTreatmentCheckScheme((TreatmentCheckScheme)cmbTreatmentCheckScheme.getSelectedItem());
        product.setUniquePoolItem(cbUniquePoolAllowed.isSelected());
        product.setPutUpType(cmbPutUpType.getSelectedOption());

        // MAT_STORAGE
        if (useMatStorage) {
            product.setStoreActiveStockLocation(cbStoreInActiveStockLocation.isSelected());
        }

        // Route assistant: 1 = confirm on PDA, 2 = do not confirm
        if (hasRouteAssistant) {
            product.setConfirmProductOnPda(cbConfirmProductOnPda.isSelected() ? 1 : 2);

            // In mode 1 the checkbox value set just above is overridden. The flag
            // confirmProductOnPda decides, and merchandise type 5 always gets 2 (do not confirm).
            if (getMode() == 1) {
                if (confirmProductOnPda && product.getTypeOfMerchandise() != 5) {
                    product.setConfirmProductOnPda(1);
                }
                else {
                    product.setConfirmProductOnPda(2);
                }
            }
        }

        // set emblem specifications
        if (product.getTypeOfMerchandise() == 4) {
            EmblemProduct eProduct = new EmblemProduct();
            eProduct.setFont((EmblemFont)txtEmblemSpecification.cmbFont.getSelectedItem());
            eProduct.setTextColor((Color)txtEmblemSpecification.cmbTextColor.getSelectedItem());
            eProduct.setBorderColor((Color)txtEmblemSpecification.cmbBorderColor.getSelectedItem());
            eProduct.setEmblemType(txtEmblemSpecification.btnEmblemType.getSelectedValue());

            product.setEmblemProduct(eProduct);
        }

        // Link the finishing methods to this product
        Iterator it = finishingMethodTable.getTableModel().getDataArray().iterator();
        while (it.hasNext()) {
            ProductFinishingMethod pfm = (ProductFinishingMethod)it.next();
            pfm.setProduct(product);
        }
        product.setAllProductFinishingMethods(finishingMethodTable.getTableModel().getDataArray());

        // Link the washing processes to this product
        it = washingProcessTable.getTableModel().getDataArray().iterator();
        while (it.hasNext()) {
            ProductWashingProcess pwp = (ProductWashingProcess)it.next();
            pwp.setProduct(product);
        }
        product.setAllProductWashingProcesses(washingProcessTable.getTableModel().getDataArray());

        // TREATMENT
        if (product.getTypeOfMerchandise() != 2 && product.getTypeOfMerchandise() != 1) {
            product.setAllowPreWash(0);
        } else {
            if (cbAllowPreWash.isSelected() && btnGroupAllowPreWash.getRBButton(1).isSelected()) {
                product.setAllowPreWash(1);
            } else if (cbAllowPreWash.isSelected() && btnGroupAllowPreWash.getRBButton(2).isSelected()) {
                product.setAllowPreWash(2);
            } else {
                product.setAllowPreWash(0);
            }
        }

        // SIZE
        product.setSizeType((SizeType)cmbSizeType.getSelectedItem());
        product.setSpecialSize(cbAllowSpecialSize.isSelected());
        product.setAlternativeSizeReservation(cbAllowAlternativeSizeReservation.isSelected());

        // Modification groups
        if (product.getTypeOfMerchandise() == 2) {
            product.setAllModificationGroups(getModificationGroupsList());
        } else {
            product.setAllModificationGroups(null);
        }

        // SIZES
        product.setAllProductSizes(sizeTable.getTableModel().getDataArray());

        // BDE
        if (hasBDE) {
            product.setDefaultProvisionGroup((ProvisionGroup)cmbDefaultProvisionGroup.getSelectedItem());
        }

        // LST
        if (isLST) {
            product.setSquareMeters(txtSquareMeters.getValue());
        }

        // Only Products
        if (isProduct) {
            // PACK CONTENTS
            product.setAllPackContents(packTable.getTableModel().getDataArray());

            // Entries from the saved copy that the table no longer lists are added back. A pack
            // content removed in the table stays on the product, and contains() relies on the
            // objects' equality to avoid duplicates.
            if (copyOfPackContents!= null && copyOfPackContents.size() > 0) {
                Iterator<PersistentObject> itr = copyOfPackContents.iterator();
                while (itr.hasNext()) {
                    PersistentObject pc = itr.next();
                    if (!product.getAllPackContents().contains(pc)) {
                        product.getAllPackContents().add(pc);
                    }
                }
            }

            if (hasORS) {
                product.setPackType(rbPackType.getSelectedValue());
                // Any pack type other than 0 marks the product as a pack.
                product.setPack(rbPackType.getSelectedValue() != 0);
                product.setLotNumberRequired(cbLotNo.isSelected());

                // Allowed OR pack contents depend on the pack type. Type 0 takes the combo option
                // and types 1 and 3 force 0. Type 2 gives 2 when sterile and 1 when not, but only
                // if "allow OR as contents" is ticked, else 0. Any other value leaves the setting
                // unchanged.
                switch (rbPackType.getSelectedValue()) {
                    case 0:
                        product.setOrPackContentsAllowed(cmbAllow.getSelectedOption());
                        break;
                    case 1:
                        product.setOrPackContentsAllowed(0);
                        break;
                    case 2:
                        if (cbSterile.isSelected()) {
                            product.setOrPackContentsAllowed(cbAllowORAsContents.isSelected()? 2 : 0);
                        }
                        else {
                            product.setOrPackContentsAllowed(cbAllowORAsContents.isSelected()? 1 : 0);
                        }
                        break;
                    case 3:
                        product.setOrPackContentsAllowed(0);
                        break;
                    default:
                        break;
                }

                // PACK
                ProductORPack productORPack = product.getProductORPack();
                // An OR pack record is created on demand with the product's id. It is only
                // attached to the product for pack types 2 and 3, so for other types a newly built
                // record is dropped.
                if (productORPack == null) { productORPack = new ProductORPack(product.getID()); }

                if (rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 3) {
                    productORPack.setSterile(cbSterile.isSelected() ? 1 : 0);
                    productORPack.setTreatmentType((TreatmentType)cmbSterilizationProcess.getSelectedItem());
                    productORPack.setExpirationCode((ExpirationCode)cmbExpirationCode.getSelectedItem());
                    productORPack.setMinActiveStockLevel(spMinimumActiveStock.getIntValue());
                    productORPack.setAssemlyLabelLayout((LabelLayout)cmbAssemblyLabelLayout.getSelectedItem());
                    product.setProductORPack(productORPack);
                }
            }
            else {
                // Without ORS the single pack checkbox sets both values: pack type 1 when ticked,
                // 0 when not.
                product.setPack(cbPack.isSelected());
                product.setPackType(cbPack.isSelected() ? 1 : 0);
            }
            product.setTotalPackWeight(txtTotalPackWeight.getValue());
            product.setPackVolumeUnits(txtPackVolumeUnits.getValue());
        }
        else {
           product.setPack(false);
        }

        product.setImage((Image)cmbImage.getSelectedItem());

        DescriptionObject[] descriptions = descriptionsGrid.getDescriptionVector();
        DescriptionObject[] longDescrioptions = longDescriptionsGrid.getDescriptionVector();

        ArrayList<DescriptionObject> productDescr = new ArrayList<DescriptionObject>();
        ArrayList<DescriptionObject> productDescr2 = new ArrayList<DescriptionObject>();

        // Each list takes its own description, falling back to the other one when empty or deleted
        for (int i=0; i < descriptions.length; i++) {

          // Fresh copies are made so the saved lists do not share objects with the grids. Each
          // copy keeps the row's flag, language and text.
          DescriptionObject desc = new DescriptionObject(
                  descriptions[i].getDbFlag(),
                  descriptions[i].getLanguage(),
                  descriptions[i].getDescription());
          DescriptionObject desc1 = new DescriptionObject(
                  longDescrioptions[i].getDbFlag(),
                  longDescrioptions[i].getLanguage(),
                  longDescrioptions[i].getDescription());

          // A row goes into the short list from the short grid when it is neither flagged 'X' nor
          // blank; otherwise the long grid's row for the same index fills the slot. A language
          // with both sides flagged 'X' or blank adds nothing to this list.
          if (descriptions[i].getDbFlag() != 'X'
                  && descriptions[i].getDescription() != null && !(descriptions[i].getDescription().trim()).equals("")) {
            productDescr.add(desc);
          } else if (longDescrioptions[i].getDbFlag() != 'X'
                  && longDescrioptions[i].getDescription() != null && !(longDescrioptions[i].getDescription().trim()).equals("")) {
            productDescr.add(desc1);
          }

          // This mirrors the block above with the grids swapped. A language filled only in the
          // short grid still gets a long description, copied from the short text.
          if (longDescrioptions[i].getDbFlag() != 'X'
                  && longDescrioptions[i].getDescription() != null && !(longDescrioptions[i].getDescription()).trim().equals("")) {
            productDescr2.add(desc1);
          } else if (descriptions[i].getDbFlag() != 'X'
                  && descriptions[i].getDescription() != null && !(descriptions[i].getDescription().trim()).equals("")) {
            productDescr2.add(desc);
          }
        }

        // The grid lists are set first, then the main field's description is added on top. The
        // field's text therefore joins whatever the grid gave for that language.
        product.setAllDescriptions(productDescr);
        product.addDescription(txtDescription.getDescriptionObject());
        product.setAllLongDescriptions(productDescr2);
        product.addLongDescription(txtLongDescription.getDescriptionObject());

        if(hasMisInterface) {
            product.setMISProduct((MISProduct)cmbMisProduct.getSelectedItem());
        }

        if (hasINTRASTAT) {
            product.setIntrastat((Intrastat) cmbIntrastat.getSelectedItem());
        }

        if(hasBudgetBenchmark) {
            product.setBenchmarkRelevant(cbBenchmark.isSelected());
        }
        if(hasMicross) {
            mapScreenToObjectMicross(product.getProductDetailMicross());
        }
        // Without the load optimizer, packing type 1 and group 0 are written in every mode except
        // 2. In mode 2 the stored values are kept. With the optimizer, the cart quantity is
        // skipped when svProductTransportArticles is 1.
        if(hasLOADOPTIMIZER) {
            if (svProductTransportArticles != 1) {
                product.setMaxCartQty(spMaxCartQty.getIntValue());
            }
            product.setPackingGroup(spPackingGroup.getIntValue());
            product.setPackingProductType(cmbPackingType.getSelectedOption());
        }
        else if (getMode() != 2){
            product.setPackingProductType(1);
            product.setPackingGroup(0);
        }

        // AMT_Sort
        if(hasAMTSort) {
            product.setSortAddress(txtSortAddress.getText());
        }

        // BATCHJOB
        if(hasBATCHJOB) {
            product.setOptimaFactor(spOptimaFactor.getIntValue());
        }

        if(showSpecialTab()) {
            if(useResValuePerProd > 0) {
                product.setDefaultResidualValueScheme((ResidualValueScheme)cmbResidualValue.getSelectedItem());
            }
        }

        // ABC code for BNL
        if(isCustomerBNL) {
            // The ABC code is always stored in upper case.
            product.setABCCode(txtABCCode.getText().toUpperCase());
        }


        // Remark, document name and web remark are only mapped when their fields exist. A document
        // name that is empty or "?" clears the product info. Otherwise the existing info object is
        // reused, or one is created with the product's id.
        if (txtRemark != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(txtRemark.getText());
            product.setRemark(sb);

            if (((txtDocumentName.getText() != null) && (!txtDocumentName.getText().equals(""))) && (!txtDocumentName.getText().equals("?"))) {
                if (productInfo == null) {
                    productInfo = new ProductInfo(product.getID());
                }
                productInfo.setFileName(txtDocumentName.getText());
                product.setProductInfo(productInfo);
            }
            else {
                product.setProductInfo(null);
            }
        }

        if (txtRemarkForWeb != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(txtRemarkForWeb.getText());
            product.setRemarkForWeb(sb);
        }

        // Link the catalog entries to this product
        it = productCatalogTable.getTableModel().getDataArray().iterator();
        while (it.hasNext()) {
            ProductCatalogue pc = (ProductCatalogue)it.next();
            pc.setProduct(product);
        }
        product.setAllProductCatalog(productCatalogTable.getTableModel().getDataArray());

        if (hasCentralStock) {

            // The default stockroom is only kept while its checkbox is ticked; unticking it clears
            // the stockroom.
            if (cbStockroom.isSelected()) {
                product.setDefaultStockroom((StockRoom) cmbStockroom.getSelectedItem());
            }
            else {
                product.setDefaultStockroom(null);
            }

            product.setFixedStockRoom(cbFixedStockroom.isSelected());
        }

        if (showSpecialTab() && minMaxQtyToDeliverSetting > 0) {
            product.setMinQtyToDeliver(spMinQtyToDeliver.getIntValue());
            product.setMaxQtyToDeliver(spMaxQtyToDeliver.getIntValue());
        }

        product.setMrpCode((MRPCode) cmbMRPCode.getSelectedItem());

        product.setProductSortGroup((ProductSortGroup) (cmbProductSortGroup != null ? cmbProductSortGroup.getSelectedItem() : null));

        if (hasModuleBKLINTERNET) {
            product.setMinApprovalQty(spMinApprovalQty.getIntValue());
        }

        if (hasExtraBags || hasCGPWorkspots) {
            product.setExtraBag(cbExtraBag.isSelected());
        }

        if (hasSoilCountSizeSplit) {
        	product.setSizeBreakDown(cbSizeSplit.isSelected());
        }

        // The spinner value is stored first and then replaced by null when the bypass checkbox is
        // off. Null means no checkpoint bypass.
        if (noOfWashesNoCheckpoint > 0) {
            product.setNoOfWashesNoCheckPoint(spNoOfWashesNoCheckPoint.getIntValue());
            if (!cbBypassCheckpoint.isSelected()) {
                product.setNoOfWashesNoCheckPoint(null);
            }
        }

        // The pool loss flag is forced off when the setting is not in use, so an old value never
        // survives.
        if (useLossForPool) {
            product.setChargeLossForPool(cbChargeLoss.isSelected());
        } else {
            product.setChargeLossForPool(false);
        }
        // Flex fields are mapped last, after every standard setter, so they see the fully mapped
        // product.
        if (hasFlexFields) {
            jFlexComp.mapScreenToObject(product);
        }
    }

}
