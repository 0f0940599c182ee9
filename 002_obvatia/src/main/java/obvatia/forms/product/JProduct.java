package obvatia.forms.product;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.garment.Image;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductInfo;
import obvatia.forms.billing.InvoiceColumnComboBox;
import obvatia.forms.billing.TaxGroupComboBox;
import obvatia.forms.customer.ResidualValueSchemeComboBox;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.forms.garment.ImageComboBox;
import obvatia.forms.garment.JABSScrollablePicture;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.forms.ors.ExpirationCodeComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLegacyCodeTextField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.JFlexComponent;
import obvatia.swing.button.JABSOpenButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Presentation object for maintaining a product. It holds the widgets for the general, logistics,
 * sizes, pack and image tabs. Many boolean and int fields mirror server settings or licensed
 * modules and decide which of those widgets apply.
 */
public class JProduct extends JABSPresentationObject {

    transient ABSResourceBundle res;

    protected JLabel lblCode;
    protected JABSStringTextField txtCode;

    protected JLabel lblDescription;
    protected JABSDescriptionField txtDescription;
    protected JABSDescriptionsGrid descriptionsGrid;

    private JLabel lblLegacyCode;
    private JABSLegacyCodeTextField txtLegacyCode;
    public JABSProductSearchField srfProduct;

    private JLabel lblLongDescription;
    public JABSDescriptionField txtLongDescription;

    private JLabel lblEANNumber;
    private JABSRedisplayField txtILNNumber;
    private JABSStringTextField dfEANNumber;

    protected JABSRedisplayField dfCheckDigit;

    private BusinessUnit bu;

    private JLabel lblShortDescription;
    private JABSStringTextField txtShortDescription;

    private JLabel lblProductGroup;
    private ProductGroupComboBox cmbProductGroup;

    private JLabel lblWeighingCategory;
    private WeighingCategoryComboBox cmbWeighingCategory;

    private JABSRedisplayField txtParentProduct;

    private JLabel lblRegistrationUnit;
    private RegistrationUnitComboBox cmbRegistrationUnit;

    private JLabel lblMerchandiseType;
    private JABSOptionsComboBox cmbMerchandiseType;

    private JABSCheckBox cbActive;

    private JABSFaddingLabel lblSpecification;

    private JABSFaddingLabel lblBilling;

    private JLabel lblColor;
    private ColorComboBox cmbColor;

    private JLabel lblFabric;
    private FabricComboBox cmbFabric;

    private JLabel lblWashingProcess;
    private WashingProcessComboBox cmbWashingProcess;

    private JLabel lblEmblemSpecification;
    private EmblemSpecificationField txtEmblemSpecification;

    private JLabel lblTaxGroup;
    private TaxGroupComboBox cmbTaxGroup;

    private JLabel lblExchangeMethod;
    private JABSOptionsComboBox cmbExchangeMethod;

    private JLabel lblSoilCountMethod;
    private JABSOptionsComboBox cmbSoilCountMethod;

    private JLabel lblFinishingCode;
    private FinishingCodeComboBox cmbFinishingCode;

    private JLabel lblFulfillmentGroup;
    private JABSNumberTextField txtFulfillmentGroup;

    private JABSCheckBox cbUniquePoolAllowed;

    private JABSCheckBox cbChargeLoss;

    private JABSCheckBox cbAutoReplacement;
    private JABSRealTextField txtAutoReplacement;

    private JLabel lblMinTurnAround;
    private JABSRealTextField txtMinTurnAround;

    private JABSCheckBox cbInvoiceAdjustment;

    private JLabel lblInvoiceColumn;
    private InvoiceColumnComboBox cmbInvoiceColumn;

    // Logistics group
    private JABSFaddingLabel lblLogistics;

    private JLabel lblPackSequence;
    private JABSSpinField spPackSequence;

    private JLabel lblPackAmount;
    private JABSSpinField spPackAmount;

    private JLabel lblVolumeUnits;
    private JABSSpinField spVolumeUnits;

    private JLabel lblTheoreticalWeight;
    private JABSRealTextField txtTheoreticalWeight;

    private JABSCheckBox cbOccupancyRelated;
    private JABSCheckBox cbRecordPassiveStock;

    private JABSCheckBox cbMaxWashes;
    private JABSSpinField spMaxWashes;

    private JLabel lblPutUpType;
    private JABSOptionsComboBox cmbPutUpType;

    private JABSCheckBox cbStoreInActiveStockLocation;

    private JABSCheckBox cbConfirmProductOnPda;

    // Purchasing group
    private JABSFaddingLabel lblGeneralTitle;
    private JABSFaddingLabel lblPurchasingCharacteristics;

    private JLabel lblMRPCode;
    private MRPCodeComboBox cmbMRPCode;

    private JLabel lblSupplier;
    private SupplierComboBox cmbSupplier;

    /**
     * Starts as true and is used to track whether the selected MRP code is active.
     */
    private boolean selectedMRPCodeIsActive = true;

    private JABSCheckBox cbAllowPreWash;
    private ABSRBBtnGroup btnGroupAllowPreWash;
    /**
     * These two flags remember the pre-wash check box and the fixed pre-wash radio button so their
     * earlier state can be restored.
     */
    private boolean cbPreWashWasChecked;
    private boolean rbPreWashFixedWasChecked;

    private ProductFinishingMethodTable finishingMethodTable;
    private ProductWashingProcessTable washingProcessTable;

    // Sizes group
    private JABSFaddingLabel lblSizeTitle;

    private JLabel lblSizeType;
    private SizeTypeComboBox cmbSizeType;

    private JABSCheckBox cbAllowSpecialSize;
    private JABSCheckBox cbAllowAlternativeSizeReservation;

    private JLabel[] lblModificationGroup;
    private ModificationGroupComboBox[] cmbModificationGroup;

    private ProductSizeTable sizeTable;

    // Pack group
    private JLabel lblDefaultProvisionGroup;
    private ProvisionGroupComboBox cmbDefaultProvisionGroup;

    private JLabel lblSquareMeters;
    private JABSRealTextField txtSquareMeters;

    private JABSCheckBox cbPack;
    private JLabel lblPackType;
    private ABSRBBtnGroup rbPackType;
    private JABSCheckBox cbLotNo;

    private JLabel lblAllow;
    private JABSOptionsComboBox cmbAllow;
    private JABSCheckBox cbAllowORAsContents;

    private JABSFaddingLabel lblORPackInformation;
    private JABSCheckBox cbSterile;
    private JLabel lblSterilizationProcess;
    private TreatmentTypeComboBox cmbSterilizationProcess;

    private JLabel lblMinimumActiveStock;
    private JABSSpinField spMinimumActiveStock;

    private JLabel lblExpirationCode;
    private ExpirationCodeComboBox cmbExpirationCode;

    private JLabel lblAssemblyLabelLayout;
    private LabelLayoutComboBox cmbAssemblyLabelLayout;

    private JLabel lblTotalPackWeight;
    private JABSRealTextField txtTotalPackWeight;

    private JLabel lblPackVolumeUnits;
    private JABSRealTextField txtPackVolumeUnits;

    private PackContentsTable packTable;
    private ArrayList<PersistentObject> copyOfPackContents;

    private JABSFaddingLabel lblImageTitle;
    private JLabel lblImage;
    private ImageComboBox cmbImage;
    private JABSScrollablePicture lblPaintImage;

    // Image- Long Description Group
    private JLabel lblLongDescriptionR;
    private JABSRedisplayField txtLongDescriptionR;
    private JABSDescriptionsGrid longDescriptionsGrid;

    private JLabel lblStorageLine;
    private JABSSpinField spStorageLine;

    private JLabel lblOverFlowLine;
    private JABSSpinField spOverFlowLine;

    private JLabel lblOverFlowLine2;
    private JABSSpinField spOverFlowLine2;

    private JLabel lblCleanLine;
    private JABSSpinField spCleanLine;

    private JLabel lblAmberWeight;
    private JABSRealTextField txtAmberWeight;

    private JLabel lblRedWeight;
    private JABSRealTextField txtRedWeight;

    private JLabel lblOverWeight;
    private JABSRealTextField txtOverWeight;

    private JLabel lblDryProgram;
    private JABSNumberTextField txtDryProgram;

    private JLabel lblSortAddress;
    private JABSStringTextField txtSortAddress;

    private JLabel lblOptimaFactor;
    private JABSSpinField spOptimaFactor;

    private boolean productBelongsToAPack;

    //             Listeners
    private transient MyCBListener cbListener;
    private boolean isAUTOREPLACEMENT_PERC_UsedAsDefault;
    private float autoReplacementPerc;
    private boolean isMIN_TURNAROUND_PERC_UsedAsDefault;
    private boolean isSoilCountLinen;
    private boolean isKeepLinnenStock;
    private boolean isKeepGarmentStock;
    private boolean isKeepDispStock;
    private float minTurnAroundPerc;
    private boolean isProduct;
    private Product parentProduct;
    private Product product;
    private boolean useInvoiceColumn;
    private boolean settlementActive;
    private int putUpType;
    public boolean isChargeLossForPoolDefault;
    public boolean chargeLossForPool;

    /**
     * The product group as it was before editing; null until a group has been recorded.
     */
    private ProductGroup oldPg = null;
    private int productCodeLength;

    //containers
    private JTabbedPane tabbedPane;

    private ABSGridBagPanel panelGeneral;
    private ABSGridBagPanel panelLogistics;
    private ABSGridBagPanel panelSizes;
    private JPanel panelPackComplete;
    private ABSGridBagPanel panelPack;
    private JPanel panelImage;
    private ABSGridBagPanel panelDescriptions;
    private ABSGridBagPanel panelHeader;

    private transient MyItemListener myItemListener;
    private transient MyActionListener myActionListener;

    private EmblemFont oldFont;
    private Color oldBackgroundColor;
    private Color oldTextColor;
    private Fabric oldFabric;
    private Image oldImage;
    private Color oldBorderColor;
    private TaxGroup oldTaxGroup;

    boolean useApparelInterface;
    boolean useMatStorage;
    boolean useLossForPool;

    private JABSFaddingLabel lblSpecialTitle;

    private JLabel lblMisProduct;
    private MISProductComboBox cmbMisProduct;

    private JLabel lblIntrastat;
    private IntrastatComboBox cmbIntrastat;

    private JLabel lblResidualValue;
    private ResidualValueSchemeComboBox cmbResidualValue;

    boolean hasMisInterface;
    private boolean hasINTRASTAT;
    private boolean hasLOADOPTIMIZER;
    boolean hasPwbBasis;
    boolean hasAMTSort;
    boolean hasBATCHJOB;
    boolean isCustomerBNL;
    boolean hasBDE;
    private boolean hasLEANLIFT;

    private JABSCheckBox cbBenchmark;
    private boolean hasBudgetBenchmark;
    private boolean hasMicross;
    private JPanel specialPanel;
    private boolean hasEdiFakt;
    private boolean useTurnoverGroups;
    private boolean taxDefinitionEU;
    private boolean hasPWBSort;

    private JLabel lblABCCode;
    private JABSRedisplayField txtABCCode;

    boolean useMicross;
    int settingLegacyCode;
    boolean isLST;
    protected JABSFaddingLabel lblMountingOrderCharacteristics;
    protected JABSFaddingLabel lblQualityGradeCharacteristics;
    private JABSCheckBox cbMountingProduct;
    private JABSCheckBox cbShowOnMountingOrder;
    private JABSCheckBox cbShowOnDismountingOrder;
    private JABSCheckBox cbShowOnPicklistRsc;
    private JABSCheckBox cbUseGradeCategoryDefect;
    private JLabel lblDefaultReturnGrade;
    QualityGradeComboBox cmbQualityGrade;
    protected boolean hasWashRoom;

    private JLabel lblFirstDelivery;
    private JLabel lblDefaultSalesGrade;
    private JLabel lblDefaultMountingGrade;
    private JLabel lblPercent;
    private JABSSpinField spFirstDelivery;
    private QualityGradeComboBox cmbSalesGrade;
    private QualityGradeComboBox cmbMountingGrade;
    private JLabel lblPackingNoteDeliverFrom;
    private JABSOptionsComboBox cmbPackingNoteDeliverFrom;
    private JLabel lblMountingDeliverFrom;
    private JABSOptionsComboBox cmbMountingDeliverFrom;
    private JLabel lblSalesNoteDeliverFrom;
    private JABSOptionsComboBox cmbSalesNoteDeliverFrom;
    private boolean hasORS;
    private int orPackSterile;
    private boolean isORPACKSTERILE_UsedAsDefault;
    private boolean allowPacksAsContents;
    private boolean hasModuleMULTIPLANTSETTING;
    private boolean hasModulePWBBASIS;
    private boolean hasModuleSortingSystem;
    private int productSortGroupSS;
    private int addProductPerPlantSetting;

    private JABSFaddingLabel lblOptimizedLoadPacking;
    private JLabel lblMaxCartQty;
    private JABSSpinField spMaxCartQty;
    private MaxLoadQtyPerTransportArticleExternalField efSpecificMaxCartQty;
    private JLabel lblPackingGroup;
    private JABSSpinField spPackingGroup;
    private JLabel lblPackingType;
    private JABSOptionsComboBox cmbPackingType;
    private JPanel remarkPanel;
    private JLabel lblRemark;
    private JABSTextArea txtRemark;
    private boolean bShowRemark;
    private JABSFaddingLabel lblAdditionalInfo;
    private JABSCheckBox cbDocument;
    private JABSStringTextField txtDocumentName;
    private ProductInfo productInfo;
    private String documentPath;
    private ABSFileChooserButton btnChooseDocument;
    private String oldValueDocumentName = "";
    private JABSOpenButton btnOpenDocument;
    private JPanel remarkForWebPanel;
    private JLabel lblRemarkForWeb;
    private JABSTextArea txtRemarkForWeb;
    private boolean bShowRemarkForWeb;
    private int useTreatmentCheck;
    private TreatmentCheckComboBox cmbTreatmentCheckScheme;
    private JABSCheckBox cbTreatmentCheckScheme;
    private JLabel lblProductRanking;
    private ProductRankingComboBox cmbProductRanking;
    private SelectActivePlants dataEntryDialog;
    private ProductCatalogueTable productCatalogTable;
    private JTabbedPane tabbedPaneInGeneral;
    private boolean hasCentralStock;
    private JABSFaddingLabel lblStockroom;
    private JABSCheckBox cbStockroom;
    private JABSCheckBox cbFixedStockroom;
    private StockRoomComboBox cmbStockroom;
    private JLabel lblStockroomDefault;
    private JLabel lblMinQtyToDeliver;
    private JABSSpinField spMinQtyToDeliver;
    private JLabel lblMaxQtyToDeliver;
    private JABSSpinField spMaxQtyToDeliver;
    private int minMaxQtyToDeliverSetting;
    private int useResValuePerProd;
    private JLabel lblProductSortGroup;
    private ProductSortGroupComboBox cmbProductSortGroup;
    private boolean hasModuleBKLINTERNET;
    private JLabel lblMinApprovalQty;
    private JLabel lblMinApprovalQty1;
    private JABSSpinField spMinApprovalQty;
    private JABSCheckBox cbExtraBag;
    private boolean hasExtraBags;
    private boolean hasSoilCountSizeSplit;
    private JABSCheckBox cbSizeSplit;
    private int noOfWashesNoCheckpoint;
    private JLabel lblNoOfWashesNoCheckPoint2;
    private JABSSpinField spNoOfWashesNoCheckPoint;
    private JABSCheckBox cbBypassCheckpoint;
    private JABSFaddingLabel lblSortingSettings;
    /**
     * Stays false until initialization has finished, so handlers can ignore events that arrive
     * while the form is being filled.
     */
    private boolean initializationReady = false;
    private boolean hasRouteAssistant;
    private boolean hasCGPWorkspots;
    private boolean isConfirmProductOnPdaDefault;
    private boolean confirmProductOnPda;
    private int erpProductIntegration;
    private int packWeightCalculation;
    private int ssVolumeUnitPack;
    private boolean hasFlexFields;
    protected JFlexComponent jFlexComp;
    private int dummyMode;
    private boolean hasAdvancedPurchasing;
    private int svProductTransportArticles;

    public JProduct() {

        try {
            // The business unit is fetched fresh from the plant manager so the form works with the
            // server's current view of it. If that call fails, the cached unit from the settings
            // is used and the error is only logged, so constructing the form never fails on this
            // step.
            bu = (BusinessUnit) ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitInfo(ABSSettings.getCurrentBusinessUnit().getID());
        } catch (Exception ex) {
            bu = ABSSettings.getCurrentBusinessUnit();
            ExceptionHandler.handleWithLogOnly(ex, "");
        }
    }

    /**
     * The constructor that wires the form into a data entry container. The parent is set before
     * the current object so later steps can already reach the container.
     */
    public JProduct(DataEntryFormIC dataEntryFormIC) {
        try {
            bu = (BusinessUnit) ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitInfo(ABSSettings.getCurrentBusinessUnit().getID());
        } catch (Exception ex) {
            bu = ABSSettings.getCurrentBusinessUnit();
            ExceptionHandler.handleWithLogOnly(ex, "");
        }

        setParentPresentationObject(dataEntryFormIC);

        // A new, empty Product is the current object until a record is loaded, so the bound fields
        // always have an object behind them.
        product = new Product();
        setCurrentObject(product);

        // isProduct stays false unless the container is a ProductDialog or a ProductForm. If a
        // container were both, the ProductForm answer would win because it is checked last.
        if (dataEntryFormIC instanceof ProductDialog) {
            isProduct = ((ProductDialog) dataEntryFormIC).isProduct();
        }

        
        if (dataEntryFormIC instanceof ProductForm) {
            isProduct = ((ProductForm) dataEntryFormIC).isProduct();
        }

        // The pack tab is only shown for products
        if (!isProduct) {
            // For non-products the pack tab is removed. Remove, revalidate and repaint are done in
            // that order so the tab strip lays itself out again and redraws straight away.
            tabbedPane.remove(panelPackComplete);
            tabbedPane.revalidate();
            tabbedPane.repaint();
        } else {
         
            // The pack tab is inserted at index 3, which requires at least three tabs to be
            // present already. Otherwise add throws IndexOutOfBoundsException.
            tabbedPane.add(panelPackComplete, res.getString("tabPack"), 3);
            tabbedPane.revalidate();
            tabbedPane.repaint();
        }

        // The code length comes from the PRODUCTCODELENGTH setting and is 0 if the setting cannot
        // be read.
        productCodeLength = getSSProductCodeLength();

        // The dry program field is only created in some layouts, hence the null check. When it is
        // present it is limited to two characters.
        if (txtDryProgram != null) {
            txtDryProgram.setNoOfChars(2);
        }
    }

    /**
     * Listeners are detached before the superclass teardown so the destroyed widgets no longer
     * hold references to this form. Every listener added for these components must also be removed
     * here.
     */
    @Override
    public void actionDestroy() {

        cbAutoReplacement.removeItemListener(myItemListener);
        cbMaxWashes.removeItemListener(myItemListener);
        cbPack.removeItemListener(myItemListener);
        cmbMerchandiseType.removeActionListener(myActionListener);
        txtLongDescription.removeActionListener(myActionListener);
        cmbImage.removeActionListener(myActionListener);
        super.actionDestroy();
    }

    /**
     * Returns 0 when the lookup fails; the error is reported rather than thrown.
     */
    private int getSSProductCodeLength() {

        try {
            return ProxyAppServer.getInstance().getIntegerSettingValue("PRODUCTCODELENGTH");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return 0;
        }
    }

    /**
     * Copies all eight turnover groups from the product's product group onto the product. Nothing
     * changes when the product has no group, when the group cannot be loaded, or when the load
     * returns null. In those cases any turnover groups already on the product are kept.
     */
    private void fillTurnoverGroups(Product prod) {

        if (prod.getProductGroup() == null) {
            return;
        }
        ProductGroup pg = null;

        try {
            // The group is reloaded by ID so the turnover groups come from the stored group, not
            // from the possibly partial reference held by the product.
            pg = (ProductGroup) ProxyAppServer.getInstance().getProductMgr().genericLoad(prod.getProductGroup().getID(), ProductGroup.class);
        } catch (Exception e) {
            // turnover groups are left unchanged when the product group cannot be loaded
        }

        if (pg == null) {
            return;
        }

        prod.setRentTurnoverGroup(pg.getRentTurnoverGroup());
        prod.setWashTurnoverGroup(pg.getWashTurnoverGroup());
        prod.setWashCOGTurnoverGroup(pg.getWashCOGTurnoverGroup());
        prod.setReplacementTurnoverGroup(pg.getReplacementTurnoverGroup());
        prod.setSalesTurnoverGroup(pg.getSalesTurnoverGroup());
        prod.setLossTurnoverGroup(pg.getLossTurnoverGroup());
        prod.setAdvanceTurnoverGroup(pg.getAdvanceTurnoverGroup());
        prod.setCorrectionsTurnoverGroup(pg.getCorrectionsTurnoverGroup());
    }

    /**
     * Saves a new product. The steps run in a fixed order: turnover groups are filled, then an
     * optional plant setting is attached, then the product is added and given its ID.
     */
    @Override
    public void create() throws Exception {

        PersistentObject po = getCurrentObject();

        // This must run before addProduct so the turnover groups are part of the product being
        // stored.
        fillTurnoverGroups((Product) po);

        Product prod = (Product) po;

        // A plant-specific settings row is created only when the multi-plant module is on and
        // addProductPerPlantSetting is 2. Any other value adds no row.
        if (hasModuleMULTIPLANTSETTING && addProductPerPlantSetting == 2) {
            PlantProductSettings pps = new PlantProductSettings();
            pps.setPlant(ABSSettings.getCurrentBusinessUnit().getPlant());
            pps.setProduct(prod);
            // Packing sequence, max cart quantity and fulfillment group are left null for the new
            // plant row. It copies only the product's active flag.
            pps.setPackingSequence(null);
            pps.setMaxCartQty(null);
            pps.setFulfillmentGroup(null);
            pps.setActive(prod.isActive());
            prod.addPlantsProductSetting(pps);
        }

        // The ID returned by the server is written back onto the current object. Later updates
        // then refer to the stored record instead of creating another one.
        po.setID(ProxyAppServer.getInstance().getProductMgr().addProduct(prod));

        // The plant selection dialog is closed and released only after a successful add. If
        // addProduct throws, the dialog stays open.
        releaseDataEntryPlantDialog();
    }

    /**
     * Safe to call more than once: the field is cleared after closing, so a second call does
     * nothing.
     */
    public void releaseDataEntryPlantDialog() {

        if (dataEntryDialog != null) {
            dataEntryDialog.actionClose();
            dataEntryDialog.actionDestroy();
            dataEntryDialog = null;
        }
    }

    /**
     * Loads the complete product with the given ID. The result may be null, and null is passed on
     * to the caller.
     */
    @Override
    public PersistentObject load(long id) throws Exception {

        Product product = (Product) ProxyAppServer.getInstance().getProductMgr().getProductComplete(id,true);
        // Replace the parent product reference with the fully loaded parent

        if (product != null && product.getParentProduct() != null && product.getParentProduct() != product) {
            // The extra load is skipped when the product is its own parent. This avoids loading
            // the same record twice.
            Product parentProduct = (Product) ProxyAppServer.getInstance().getProductMgr().getProduct(product.getParentProduct().getID());
            product.setParentProduct(parentProduct);
        }

        // The tax group as loaded is remembered so a later change to it can be detected. It is
        // null when no product was found.
        setOldTaxGroup(product != null ? product.getTaxGroup() : null);

        return product;
    }

    /**
     * Records the tax group the product had when it was loaded.
     */
    public void setOldTaxGroup(TaxGroup oldTaxGroup) {
        this.oldTaxGroup = oldTaxGroup;
    }

}
