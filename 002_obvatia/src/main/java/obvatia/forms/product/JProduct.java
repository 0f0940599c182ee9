/*
 * Edits one product record in a Swing data-entry form; the same form also edits a related model
 * record under a parent product. initialize reads server settings and plant module flags, then
 * builds the controls of each section, with the general and image sections built on two helper
 * threads. jbInit runs initialize and then lays those controls out in a header and a set of tabs.
 * mapObjectToScreen copies a loaded Product onto the controls, and mapScreenToObject writes them
 * back. validateObject guards create and store, which call the product manager. The listener inner
 * classes keep enabled, visible and required states consistent as the merchandise type, check
 * boxes and tables change, all working on the shared product, parentProduct, isProduct and
 * snapshot fields.
 */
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
import obvatia.exceptions.WarningException;
import java.beans.PropertyChangeEvent;
import javax.swing.JOptionPane;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ExpirationCode;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Intrastat;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.ProductCatalogue;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import java.util.Iterator;
import obvatia.bl.IPOChild;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import obvatia.bl.product.ModificationGroup;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import obvatia.bl.customer.CustomerCode;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import javax.swing.JButton;
import javax.swing.UIManager;
import obvatia.models.product.ProductTableModel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSIconProvider;
import java.awt.event.FocusAdapter;
import java.awt.event.ItemListener;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import javax.swing.JComponent;
import javax.swing.JTextField;
import java.awt.FlowLayout;
import javax.swing.JScrollPane;
import obvatia.bl.customer.EDIFactNumber;
import obvatia.bl.product.ProductSize;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.JDataEntryPanel;
import java.io.File;
import javax.swing.ImageIcon;
import java.awt.event.KeyAdapter;

/**
 * The fields below are the controls of every tab plus the settings and module flags read once in
 * initialize. isProduct, taken from the parent form, decides whether the pack tab and weighing
 * category are shown, or whether a read-only parent product field takes the weighing category's
 * place.
 */
public class JProduct extends JABSPresentationObject {

    /**
     * Loaded from the "Product_Res" bundle at the start of initialize. Every label and message
     * text comes from it, so each build method and each dialog depends on initialize having run
     * first.
     */
    transient ABSResourceBundle res;

    protected JLabel lblCode;
    protected JABSStringTextField txtCode;

    protected JLabel lblDescription;
    protected JABSDescriptionField txtDescription;
    /**
     * Grid of short descriptions in the other configured languages, limited to 30 characters like
     * txtDescription. mapScreenToObject pairs its rows index by index with longDescriptionsGrid.
     */
    protected JABSDescriptionsGrid descriptionsGrid;

    private JLabel lblLegacyCode;
    private JABSLegacyCodeTextField txtLegacyCode;
    /**
     * Search field that holds the product code. mapScreenToObject takes the code from its text,
     * and setMode switches it between its two modes.
     */
    public JABSProductSearchField srfProduct;

    private JLabel lblLongDescription;
    /**
     * Required long description in the current language, up to 60 characters. Its description
     * object is added to the product's long descriptions on save.
     */
    public JABSDescriptionField txtLongDescription;

    private JLabel lblEANNumber;
    /**
     * Shows the leading seven digits of the business unit's ILN, computed in setEANValue as the
     * ILN divided by 1000000.
     */
    private JABSRedisplayField txtILNNumber;
    /**
     * Holds the digits typed for the EAN number. When erpProductIntegration is 0 it is limited to
     * five characters, the part that follows the ILN prefix. An empty field is saved as 0.
     */
    private JABSStringTextField dfEANNumber;

    /**
     * Read-only display of the check digit that updateCheckDigit computes from the ILN prefix and
     * the typed EAN part.
     */
    protected JABSRedisplayField dfCheckDigit;

    /**
     * Business unit loaded fully from the plant manager in the constructors; when that fails it
     * falls back to the current unit in ABSSettings. Its ILN number feeds the EAN fields and the
     * warning shown by store.
     */
    private BusinessUnit bu;

    private JLabel lblShortDescription;
    private JABSStringTextField txtShortDescription;

    private JLabel lblProductGroup;
    private ProductGroupComboBox cmbProductGroup;

    private JLabel lblWeighingCategory;
    private WeighingCategoryComboBox cmbWeighingCategory;

    /**
     * Read-only code and description of the parent product. It occupies the same grid cell as
     * cmbWeighingCategory, and mapObjectToScreen shows only one of the two.
     */
    private JABSRedisplayField txtParentProduct;

    private JLabel lblRegistrationUnit;
    private RegistrationUnitComboBox cmbRegistrationUnit;

    private JLabel lblMerchandiseType;
    /**
     * The selected option drives most of the form's behaviour: setFieldsEnabled, the
     * merchandise-type branch of MyActionListener and many branches of mapScreenToObject and
     * validateObject all test it.
     */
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
    /**
     * Composite emblem field whose sub-controls cmbFont, cmbTextColor, cmbBorderColor and
     * btnEmblemType are read and written directly. It is used only for merchandise type 4.
     */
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
    /**
     * Written to the product only when useApparelInterface is set and the value is above 0;
     * otherwise -999 is stored. validateObject accepts only 1, 3 or 4 while the field is enabled.
     */
    private JABSNumberTextField txtFulfillmentGroup;

    private JABSCheckBox cbUniquePoolAllowed;

    private JABSCheckBox cbChargeLoss;

    private JABSCheckBox cbAutoReplacement;
    /**
     * Percentage with two fraction digits. MyItemListener resets it to 0.0 and disables it when
     * cbAutoReplacement is cleared.
     */
    private JABSRealTextField txtAutoReplacement;

    private JLabel lblMinTurnAround;
    private JABSRealTextField txtMinTurnAround;

    private JABSCheckBox cbInvoiceAdjustment;

    private JLabel lblInvoiceColumn;
    private InvoiceColumnComboBox cmbInvoiceColumn;

    // Logistics group
    private JABSFaddingLabel lblLogistics;

    private JLabel lblPackSequence;
    /**
     * Accepts 0 to 999999. It is cleared when an emblem product (type 4) is shown, and
     * setFieldsEnabled makes it required for every type but 4.
     */
    private JABSSpinField spPackSequence;

    private JLabel lblPackAmount;
    /**
     * Accepts 1 to 999, so the short conversion in mapScreenToObject cannot overflow. For type 4
     * it is made optional and emptied.
     */
    private JABSSpinField spPackAmount;

    private JLabel lblVolumeUnits;
    private JABSSpinField spVolumeUnits;

    private JLabel lblTheoreticalWeight;
    private JABSRealTextField txtTheoreticalWeight;

    private JABSCheckBox cbOccupancyRelated;
    private JABSCheckBox cbRecordPassiveStock;

    private JABSCheckBox cbMaxWashes;
    /**
     * Range 0 to 999 while cbMaxWashes is clear. Ticking the box narrows it to 1 to 999 and lifts
     * a 0 to 1, so a ticked box never saves 0.
     */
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
     * False while the chosen MRP code is inactive. validateObject refuses to save in that state
     * whenever cmbMRPCode is enabled. Only cmbMRPCodeItemStateChanged sets it back to true.
     */
    private boolean selectedMRPCodeIsActive = true;

    private JABSCheckBox cbAllowPreWash;
    /**
     * Two-option group built from RBAllowPreWash; the rest of the class reaches the two buttons
     * through getRBButton(1) and getRBButton(2).
     */
    private ABSRBBtnGroup btnGroupAllowPreWash;
    /**
     * Record the pre-wash check box and fixed-option state as mapped from the product in
     * mapObjectToScreen.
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

    /**
     * Three modification group slots. Slot i corresponds to sequence number i + 1 both when
     * loading and when saving.
     */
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
    /**
     * Pack type group with values 0 to 3 from RBPackType. With the ORS module the product counts
     * as a pack for every value except 0.
     */
    private ABSRBBtnGroup rbPackType;
    private JABSCheckBox cbLotNo;

    private JLabel lblAllow;
    /**
     * Option values 0 to 3 from PackTypeAllowComboModel. mapScreenToObject stores the chosen value
     * as the allowed OR pack contents only when the pack type is 0.
     */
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
    /**
     * Pack contents that mapObjectToScreen removed from the table because they are not active
     * today. mapScreenToObject adds them back, so they stay on the product. The list is reset to
     * null on every mapObjectToScreen call and created only when such a content exists.
     */
    private ArrayList<PersistentObject> copyOfPackContents;

    private JABSFaddingLabel lblImageTitle;
    private JLabel lblImage;
    private ImageComboBox cmbImage;
    private JABSScrollablePicture lblPaintImage;

    // Image- Long Description Group
    private JLabel lblLongDescriptionR;
    /**
     * Read-only copy of the long description on the descriptions tab, kept in step by the key,
     * action and focus handlers of the description fields.
     */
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

    /**
     * True when the server reports that this product is itself the content of some pack. While
     * true, cbPack cannot be enabled, and for ORS pack type 2 without allowPacksAsContents it also
     * sets cbAllowORAsContents.
     */
    private boolean productBelongsToAPack;

    //             Listeners
    private transient MyCBListener cbListener;
    /**
     * Settings read once in initialize. The _UsedAsDefault flags gate whether the matching fields
     * are enabled, and the plain values supply the defaults used in mode 1.
     */
    private boolean isAUTOREPLACEMENT_PERC_UsedAsDefault;
    private float autoReplacementPerc;
    private boolean isMIN_TURNAROUND_PERC_UsedAsDefault;
    private boolean isSoilCountLinen;
    private boolean isKeepLinnenStock;
    private boolean isKeepGarmentStock;
    private boolean isKeepDispStock;
    private float minTurnAroundPerc;
    /**
     * Taken from the parent ProductDialog or ProductForm. False means the record is a related
     * model: it has no pack tab, shows txtParentProduct, and inherits fields from parentProduct.
     */
    private boolean isProduct;
    /**
     * Parent of a related record. mapScreenToObject and mapObjectToScreen take it from the product
     * itself when the product is a model outside mode 1, and from the form's parent object
     * otherwise.
     */
    private Product parentProduct;
    /**
     * The product being edited. It is replaced on every map and on store, and the listeners read
     * it for its stored merchandise type.
     */
    private Product product;
    private boolean useInvoiceColumn;
    private boolean settlementActive;
    /**
     * Default put-up type from the PUTUPTYPE setting, written onto a new record in mode 1.
     */
    private int putUpType;
    public boolean isChargeLossForPoolDefault;
    public boolean chargeLossForPool;

    /**
     * Product group captured at the end of mapObjectToScreen. In mode 2, validateObject asks for
     * confirmation when the combo no longer equals it.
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

    /**
     * Snapshot of the emblem-related values taken by mapObjectToScreen for merchandise type 4.
     * After a successful update, store compares the saved product against them to decide whether
     * to offer an emblem template update.
     */
    private EmblemFont oldFont;
    private Color oldBackgroundColor;
    private Color oldTextColor;
    private Fabric oldFabric;
    private Image oldImage;
    private Color oldBorderColor;
    /**
     * Tax group as last loaded or stored. A different selection makes validateObject run the
     * customer and inventory checks before allowing the change.
     */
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
    /**
     * LEGACY_CODE setting: 1 hides the legacy code label and field, and 2 keeps them shown but
     * disabled through setFieldsEnabled. A NullPointerException while reading it is treated as 1.
     */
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
    /**
     * ADDPRODUCTPERPLANT setting, used together with the multi-plant module: 2 makes create attach
     * settings for the current plant, and 3 makes validateObject open the SelectActivePlants
     * dialog for new records.
     */
    private int addProductPerPlantSetting;

    private JABSFaddingLabel lblOptimizedLoadPacking;
    private JLabel lblMaxCartQty;
    private JABSSpinField spMaxCartQty;
    /**
     * Used instead of spMaxCartQty when svProductTransportArticles is 1. Only one of the two is
     * created and laid out.
     */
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
    /**
     * Plant selection dialog opened by validateObject. releaseDataEntryPlantDialog closes it and
     * sets it back to null.
     */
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
    /**
     * MINMAXQTYTODELIVER setting: 0 hides the minimum and maximum quantity spinners, 1 labels them
     * as delivery quantities, and any other positive value labels them as order quantities.
     */
    private int minMaxQtyToDeliverSetting;
    /**
     * Above 0 the residual value scheme combo is built; at 2 a scheme is also required.
     */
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
    /**
     * NOOFWASHESNOCHECKPOINT setting. Above 0 it adds the bypass checkbox and spinner, and for
     * merchandise type 2 setFieldsEnabled presets the spinner to this value.
     */
    private int noOfWashesNoCheckpoint;
    private JLabel lblNoOfWashesNoCheckPoint2;
    private JABSSpinField spNoOfWashesNoCheckPoint;
    private JABSCheckBox cbBypassCheckpoint;
    private JABSFaddingLabel lblSortingSettings;
    /**
     * Set from outside through setInitializationReady. While false, mapObjectToScreen skips
     * refreshing the color, fabric and stockroom lists.
     */
    private boolean initializationReady = false;
    private boolean hasRouteAssistant;
    private boolean hasCGPWorkspots;
    private boolean isConfirmProductOnPdaDefault;
    private boolean confirmProductOnPda;
    /**
     * ERPPRODUCTINTEGRATION setting. At 0 the EAN is entered as a five-digit part after the ILN
     * prefix and the pack weight is summed from the contents. At 1 the stored pack values are
     * shown as they are. Any non-zero value makes the header EAN field wide and read-only.
     */
    private int erpProductIntegration;
    /**
     * PACKWEIGHTCALCULATION setting; only at 1 are the total pack weight label and field laid out
     * and filled.
     */
    private int packWeightCalculation;
    private int ssVolumeUnitPack;
    private boolean hasFlexFields;
    protected JFlexComponent jFlexComp;
    private int dummyMode;
    private boolean hasAdvancedPurchasing;
    private int svProductTransportArticles;

    /**
     * Loads only the business unit; no current object or parent form is set by this constructor.
     */
    public JProduct() {

        try {
            bu = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitInfo(ABSSettings.getCurrentBusinessUnit().getID());
        } catch (Exception ex) {
            // Fallback when the plant manager cannot supply the unit; the failure is only logged,
            // so the form still opens.
            bu = ABSSettings.getCurrentBusinessUnit();
            ExceptionHandler.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Loads the business unit, links the parent form, installs an empty Product as the current
     * object, then adjusts the pack tab and a few settings.
     */
    public JProduct(DataEntryFormIC dataEntryFormIC) {
        try {
            bu = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitInfo(ABSSettings.getCurrentBusinessUnit().getID());
        } catch (Exception ex) {
            bu = ABSSettings.getCurrentBusinessUnit();
            ExceptionHandler.handleWithLogOnly(ex, "");
        }

        // The parent form must be set before isProduct is read from it below.
        setParentPresentationObject(dataEntryFormIC);

        // An empty Product is the current object until a real record is loaded.
        product = new Product();
        setCurrentObject(product);

        // Only these two parent types supply the flag; for any other parent, isProduct keeps its
        // value.
        if (dataEntryFormIC instanceof ProductDialog) {
            isProduct = ((ProductDialog) dataEntryFormIC).isProduct();
        }

        
        if (dataEntryFormIC instanceof ProductForm) {
            isProduct = ((ProductForm) dataEntryFormIC).isProduct();
        }

        // The pack tab is only shown for products
        if (!isProduct) {
            // This relies on tabbedPane already existing when the constructor body runs. Related
            // records lose the pack tab.
            tabbedPane.remove(panelPackComplete);
            tabbedPane.revalidate();
            tabbedPane.repaint();
        } else {
         
            // Index 3 places the pack tab after the general, logistics and sizes tabs, matching
            // the order jbInit uses. JTabbedPane removes a component that is already present
            // before inserting it again, so the tab is moved rather than duplicated.
            tabbedPane.add(panelPackComplete, res.getString("tabPack"), 3);
            tabbedPane.revalidate();
            tabbedPane.repaint();
        }

        // Read from the PRODUCTCODELENGTH setting; 0 when the lookup fails.
        productCodeLength = getSSProductCodeLength();

        // txtDryProgram exists only when initializeMicross ran, hence the null check; the entry is
        // then limited to two characters.
        if (txtDryProgram != null) {
            txtDryProgram.setNoOfChars(2);
        }
    }

    /**
     * Detaches the item and action listeners this class added to six components before the parent
     * class tears the form down.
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
     * Returns the integer PRODUCTCODELENGTH setting, or 0 after the exception has been reported.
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
     * Copies the eight turnover groups from the product's group onto the product. It returns
     * without change when the product has no group or the group cannot be loaded.
     */
    private void fillTurnoverGroups(Product prod) {

        if (prod.getProductGroup() == null) {
            return;
        }
        ProductGroup pg = null;

        // The group is reloaded by ID because the group held by the product may not carry its
        // turnover groups.
        try {
            pg = (ProductGroup) ProxyAppServer.getInstance().getProductMgr().genericLoad(prod.getProductGroup().getID(), ProductGroup.class);
        } catch (Exception e) {
            // turnover groups are left unchanged when the product group cannot be loaded
        }

        if (pg == null) {
            return;
        }

        // The product always takes all eight groups of the loaded group, overwriting any values it
        // already had.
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
     * Inserts the current product: turnover groups are filled from its group first, then optional
     * plant settings are attached, then the product manager adds it. The returned ID becomes the
     * current object's ID.
     */
    @Override
    public void create() throws Exception {

        PersistentObject po = getCurrentObject();

        // Turnover groups must be set before addProduct, which stores them with the product.
        fillTurnoverGroups((Product) po);

        Product prod = (Product) po;

        // With setting 2 a new product gets exactly one plant settings entry, for the current
        // plant. Packing sequence, max cart quantity and fulfillment group are null, and the
        // active flag is copied from the product.
        if (hasModuleMULTIPLANTSETTING && addProductPerPlantSetting == 2) {
            PlantProductSettings pps = new PlantProductSettings();
            pps.setPlant(ABSSettings.getCurrentBusinessUnit().getPlant());
            pps.setProduct(prod);
            pps.setPackingSequence(null);
            pps.setMaxCartQty(null);
            pps.setFulfillmentGroup(null);
            pps.setActive(prod.isActive());
            prod.addPlantsProductSetting(pps);
        }

        // The ID generated by the server replaces the -1 that mapObjectToScreen put on new
        // records.
        po.setID(ProxyAppServer.getInstance().getProductMgr().addProduct(prod));

        // Closes the plant selection dialog that validateObject may have left open under setting
        // 3.
        releaseDataEntryPlantDialog();
    }

    /**
     * Closes, destroys and drops the plant dialog. The null check makes repeated calls harmless.
     */
    public void releaseDataEntryPlantDialog() {

        if (dataEntryDialog != null) {
            dataEntryDialog.actionClose();
            dataEntryDialog.actionDestroy();
            dataEntryDialog = null;
        }
    }

    /**
     * Loads the complete product, including its children, by ID.
     */
    @Override
    public PersistentObject load(long id) throws Exception {

        Product product = (Product) ProxyAppServer.getInstance().getProductMgr().getProductComplete(id,true);
        // Replace the parent product reference with the fully loaded parent

        if (product != null && product.getParentProduct() != null && product.getParentProduct() != product) {
            // A product that names itself as parent is left as it is, so no extra load happens in
            // that case.
            Product parentProduct = (Product) ProxyAppServer.getInstance().getProductMgr().getProduct(product.getParentProduct().getID());
            product.setParentProduct(parentProduct);
        }

        // Recording the loaded tax group lets validateObject detect a later change of the tax
        // group.
        setOldTaxGroup(product != null ? product.getTaxGroup() : null);

        return product;
    }

    public void setOldTaxGroup(TaxGroup oldTaxGroup) {
        this.oldTaxGroup = oldTaxGroup;
    }


    /**
     * Deletes the current object on the server by its ID.
     */
    public void remove() throws Exception {
        ProxyAppServer.getInstance().getProductMgr().deleteProduct(getCurrentObject().getID());
    }

    /**
     * Updates the current product on the server. For emblem products (type 4) whose look changed,
     * it then offers to update the emblem templates. A WarningException from the update is shown,
     * and the size table is reloaded from the server.
     */
    @Override
    public void store() throws Exception {
        // This is only a warning: with the EDI module and a business unit without an ILN, saving
        // still goes ahead.
        if (hasEdiFakt && bu.getILNNumber() == 0)
            JOptionPane.showMessageDialog(this, res.getString("msgILNOfBussinesUnit"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        product = ((Product) getCurrentObject());
        try {
            // The whole product, with its children, goes to the server in one call.
            ProxyAppServer.getInstance().getProductMgr().updateProduct(product);
            // After a successful update, the stored tax group becomes the new reference for
            // validateObject.
            setOldTaxGroup(product.getTaxGroup());
            // merchandise type 4: emblem product
            if (product.getTypeOfMerchandise() == 4) {
                Color newTextColor = product.getEmblemProduct().getTextColor();
                Image newImage = product.getImage();
                Color newBorderColor = product.getEmblemProduct().getBorderColor();
                // Font, background color and fabric count as changed only when a previous value
                // existed. Text color, image and border color count both ways: for example a text
                // color that was null and is now set counts as a change, as does one that was set
                // and is now null.
                if ((oldFont != null && !oldFont.equals(product.getEmblemProduct().getFont())) ||
                        (oldBackgroundColor != null && !oldBackgroundColor.equals(product.getColor())) ||
                        (oldTextColor == null && newTextColor != null) ||
                        (oldTextColor != null && newTextColor == null) ||
                        (oldTextColor != null && newTextColor != null && !oldTextColor.equals(newTextColor)) ||
                        (oldFabric != null && !oldFabric.equals(product.getFabric())) ||
                        (oldImage == null && newImage != null) ||
                        (oldImage != null && newImage == null) ||
                        (oldImage != null && newImage != null && !oldImage.equals(newImage)) ||
                        (oldBorderColor == null && newBorderColor != null) ||
                        (oldBorderColor != null && newBorderColor == null) ||
                        (oldBorderColor != null && newBorderColor != null && !oldBorderColor.equals(newBorderColor))) {
                    // The product is already saved at this point; only the emblem templates depend
                    // on this answer.
                    int result = JOptionPane.showConfirmDialog(this,
                            res.getString("msgChanged4"),
                            res.getString("msgWarning1"),
                            JOptionPane.YES_NO_CANCEL_OPTION);
                    // Only YES triggers the template update. NO and CANCEL both leave the
                    // templates as they are.
                    if (result == JOptionPane.YES_OPTION) {
                        try {
                            ProxyAppServer.getInstance().getGarmentMgr().updateEmblemTemplatesForProduct(product.getID());
                        } catch (Exception e) {
                            ExceptionHandler.handleWithDialog(e,
                                    res.getString("msgChanged5"));
                        }// catch
                    } // if
                } // if
            } // if
        } catch (WarningException we) {
            // On a warning the size definitions are fetched again, so the table shows what the
            // server holds rather than the rejected edits.
            ExceptionHandler.handleWithDialog(we, "");
            product.setAllProductSizes(ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProduct(product.getID()));
            sizeTable.populate(product.getAllProductSizes());
        } // catch
    }

    /**
     * Besides setting the form mode, it switches the search field: mode 3 gives search mode 1,
     * every other mode gives 2.
     */
    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        if (srfProduct == null) return; // !!! Need to create some method for setting "search mode" directly
        // The search field's mode follows the form's: 1 in mode 3, 2 otherwise.
        if (getMode() == 3)
            srfProduct.setMode(1);
        else
            srfProduct.setMode(2);
    }

    /**
     * Forwards change events to the parent handler, except events from the code field while no
     * code is displayed or the current object is not a Product. Edits in the EAN or emblem field
     * mark the form as changed without altering the external-data flag.
     */
    @Override
    public void propertyChange(java.beans.PropertyChangeEvent evt) {
        // Captured before the parent handler runs, so that the flag can be restored afterwards.
        boolean ext = isExternalDataChanged();
        // Events from srfProduct pass on only when a code is displayed and a Product is loaded.
        if (evt.getSource() != srfProduct || (evt.getSource() == srfProduct &&
                currentObject instanceof Product &&
                ((JABSProductSearchField) evt.getSource()).getDisplayedCode() != null))
            super.propertyChange(evt);
        // These two fields mark the record as changed. Restoring the saved flag keeps such edits
        // from counting as externally changed data.
        if (evt.getSource() == dfEANNumber || evt.getSource() == txtEmblemSpecification) {
            setSomethingChanged(true);
            setExternalDataChanged(ext);
        }
    }

    /**
     * Maps the Screen to the Object
     * @param po the object to map to
     */
    protected void mapScreenToObject(PersistentObject po) {
        // Fills the passed product from every control, section by section. Module and setting
        // flags decide which sections are written at all, and the merchandise type decides which
        // values are kept or reset.
        if (po == null) { return; }

        product = (Product)po;

        // For an existing model the parent comes from the product itself; otherwise it comes from
        // the form's parent object.
        if (product.isModel() && getMode() != 1 && product != null) {
            parentProduct = product.getParentProduct();
        }
        else {
            parentProduct = (Product)getParentObject();
        }

        // The product code is always taken from the search field's text.
        String productCode = srfProduct.getText();
        product.setCode(productCode);

        // In mode 1 a product gets a placeholder parent with ID -1, while a related record gets
        // the real parent.
        if (getMode() == 1) {
            if (isProduct) {product.setParentProduct(new Product(-1L));}
            else {product.setParentProduct(parentProduct);} //parent product
        }

        // GENERAL
        if (dfEANNumber.isFilled()) {
            // dfEANNumber accepts only digits, so the text parses as a long. An empty field is
            // stored as 0.
            product.setEANNumber(Long.parseLong(dfEANNumber.getText()));
        } else {
            product.setEANNumber(0L);
        }

        product.setLegacyProductCode(txtLegacyCode.getText());
        // The model flag is always the inverse of isProduct.
        product.setModel(!isProduct);
        product.setShortDescription(txtShortDescription.getText());
        product.setProductGroup((ProductGroup)cmbProductGroup.getSelectedItem());
        product.setTypeOfMerchandise(cmbMerchandiseType.getSelectedOption());
        // Only products carry a weighing category; related records always store null.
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
        // When the invoice column setting is off, the product's column is left untouched.
        if (useInvoiceColumn) {
            if (product.getTypeOfMerchandise() == 2) {
                // The combo index is 0-based and the stored column 1-based: index 2 is saved as
                // column 3. Types other than 2 store 0.
                product.setInvoiceColumn(cmbInvoiceColumn.getSelectedIndex() + 1);
            }
            else {
                product.setInvoiceColumn(0);
            }
        }
        product.setProductRanking((ProductRanking)cmbProductRanking.getSelectedItem());
        product.setPackingSequence(spPackSequence.getIntValue());
        // The spinner range of 1 to 999 keeps the short conversion exact.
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
        // Without the WASHROOM module the first delivery percentage is always 100 and both default
        // grades are null.
        if (hasWashRoom) {
            product.setPercentageFirstDelivery(spFirstDelivery.getIntValue());
            // Merchandise type 5 never keeps sales or mounting grades, even when the module is
            // present.
            if (product.getTypeOfMerchandise() != 5) {
                product.setDefaultSalesGrade((QualityGrade)cmbSalesGrade.getSelectedItem());
                product.setDefaultMountingGrade((QualityGrade)cmbMountingGrade.getSelectedItem());
            }
            else {
                product.setDefaultSalesGrade(null);
                product.setDefaultMountingGrade(null);
            }
        } else {
            // Plants without the module always store these fixed values.
            product.setPercentageFirstDelivery(100);
            product.setDefaultSalesGrade(null);
            product.setDefaultMountingGrade(null);
        }

        // The three deliver-from combos are stored whatever their visibility or enabled state.
        product.setDeliverFromOnPickListRSC(cmbPackingNoteDeliverFrom.getSelectedOption());
        product.setDeliverFromOnPickListRSCMO(cmbMountingDeliverFrom.getSelectedOption());
        product.setDeliverFromOnPickListRSCSN(cmbSalesNoteDeliverFrom.getSelectedOption());

        // Fulfillment group
        if (useApparelInterface && txtFulfillmentGroup.getValue() > 0L) {
            product.setFulFillmentGroup((int)txtFulfillmentGroup.getValue());
        }
        else {
            // -999 marks "no fulfillment group"; mapObjectToScreen shows any value of 0 or below
            // as an empty field.
            product.setFulFillmentGroup(-999);
        }

        product.setOccupancyRelated(cbOccupancyRelated.isSelected());
        product.setRecordPassiveStock(cbRecordPassiveStock.isSelected());
        product.setMaxWashes(spMaxWashes.getIntValue());
        // A null selection clears the scheme, since the combo is emptied when its checkbox is
        // cleared.
        product.setTreatmentCheckScheme((TreatmentCheckScheme)cmbTreatmentCheckScheme.getSelectedItem());
        product.setUniquePoolItem(cbUniquePoolAllowed.isSelected());
        // Written without a module check, unlike the active stock location flag below.
        product.setPutUpType(cmbPutUpType.getSelectedOption());

        // MAT_STORAGE
        if (useMatStorage) {
            // Without MAT_STORAGE the stored flag keeps its previous value.
            product.setStoreActiveStockLocation(cbStoreInActiveStockLocation.isSelected());
        }

        // Route assistant: 1 = confirm on PDA, 2 = do not confirm
        if (hasRouteAssistant) {
            product.setConfirmProductOnPda(cbConfirmProductOnPda.isSelected() ? 1 : 2);

            // For a new record the checkbox is ignored: 1 is stored only when the
            // CONFIRMPRODUCTONPDA setting is true and the type is not 5; otherwise 2.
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
            // A new EmblemProduct is built on every save from the emblem field's sub-controls and
            // replaces any previous one.
            EmblemProduct eProduct = new EmblemProduct();
            eProduct.setFont((EmblemFont)txtEmblemSpecification.cmbFont.getSelectedItem());
            eProduct.setTextColor((Color)txtEmblemSpecification.cmbTextColor.getSelectedItem());
            eProduct.setBorderColor((Color)txtEmblemSpecification.cmbBorderColor.getSelectedItem());
            eProduct.setEmblemType(txtEmblemSpecification.btnEmblemType.getSelectedValue());

            product.setEmblemProduct(eProduct);
        }

        // Link the finishing methods to this product
        Iterator it = finishingMethodTable.getTableModel().getDataArray().iterator();
        // Each row gets its back-reference to this product before the table's list is assigned to
        // it.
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
            // Pre-wash only exists for merchandise types 1 and 2. There, a ticked box with button
            // 1 stores 1 and with button 2 stores 2; every other case stores 0.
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
            // Only type 2 keeps modification groups; other types store null.
            product.setAllModificationGroups(getModificationGroupsList());
        } else {
            product.setAllModificationGroups(null);
        }

        // SIZES
        product.setAllProductSizes(sizeTable.getTableModel().getDataArray());

        // BDE
        if (hasBDE) {
            // The provision group combo exists only with the BDE module, so it is read only then.
            product.setDefaultProvisionGroup((ProvisionGroup)cmbDefaultProvisionGroup.getSelectedItem());
        }

        // LST
        if (isLST) {
            // Square meters exist only in LST databases.
            product.setSquareMeters(txtSquareMeters.getValue());
        }

        // Only Products
        if (isProduct) {
            // PACK CONTENTS
            product.setAllPackContents(packTable.getTableModel().getDataArray());

            // Entries from the saved copy that the table no longer lists are added back. Contents
            // hidden from the table because they are not active today thus stay on the product,
            // and contains() relies on the objects' equality to avoid duplicates.
            if (copyOfPackContents!= null && copyOfPackContents.size() > 0) {
                Iterator<PersistentObject> itr = copyOfPackContents.iterator();
                while (itr.hasNext()) {
                    PersistentObject pc = itr.next();
                    if (!product.getAllPackContents().contains(pc)) {
                        product.getAllPackContents().add(pc);
                    }
                }
            }

            // With ORS the pack type comes from the radio group; without it, cbPack decides.
            if (hasORS) {
                // Pack types 1, 2 and 3 all mark the product as a pack; only 0 does not.
                product.setPackType(rbPackType.getSelectedValue());
                product.setPack(rbPackType.getSelectedValue() != 0);
                product.setLotNumberRequired(cbLotNo.isSelected());

                // Only type 0 takes the allowed contents from cmbAllow; types 1 and 3 always store
                // 0. For type 2 the checkbox gives 1 or 2 depending on sterility; for example
                // sterile with the box ticked stores 2, and the box cleared always stores 0.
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
                // An existing OR pack record is reused; a new one is keyed by the product ID,
                // which is -1 for new records at this point.
                if (productORPack == null) { productORPack = new ProductORPack(product.getID()); }

                // The OR pack details are written and attached only for pack types 2 and 3; for
                // types 0 and 1 an existing record stays on the product unchanged.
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
                // Without ORS the pack type simply mirrors the checkbox: 1 when ticked, 0 when
                // clear.
                product.setPack(cbPack.isSelected());
                product.setPackType(cbPack.isSelected() ? 1 : 0);
            }
            // Both pack totals are stored for every product, whether or not their fields are
            // shown.
            product.setTotalPackWeight(txtTotalPackWeight.getValue());
            product.setPackVolumeUnits(txtPackVolumeUnits.getValue());
        }
        else {
           // Related records are never packs.
           product.setPack(false);
        }

        // A null selection removes the product's image.
        product.setImage((Image)cmbImage.getSelectedItem());

        // Both grids are indexed with the same i, so they must list the same languages in the same
        // order; longDescriptionsGrid needs at least as many rows as descriptionsGrid.
        DescriptionObject[] descriptions = descriptionsGrid.getDescriptionVector();
        DescriptionObject[] longDescrioptions = longDescriptionsGrid.getDescriptionVector();

        // Each language adds at most one entry to each list. A row flagged 'X' or holding only
        // spaces counts as missing.
        ArrayList<DescriptionObject> productDescr = new ArrayList<DescriptionObject>();
        ArrayList<DescriptionObject> productDescr2 = new ArrayList<DescriptionObject>();

        // Each list takes its own description, falling back to the other one when empty or deleted
        for (int i=0; i < descriptions.length; i++) {

          DescriptionObject desc = new DescriptionObject(
                  descriptions[i].getDbFlag(),
                  descriptions[i].getLanguage(),
                  descriptions[i].getDescription());
          DescriptionObject desc1 = new DescriptionObject(
                  longDescrioptions[i].getDbFlag(),
                  longDescrioptions[i].getLanguage(),
                  longDescrioptions[i].getDescription());

          // For example, with an empty short text and a long text present for one language, both
          // lists receive the long text's entry for that language.
          if (descriptions[i].getDbFlag() != 'X'
                  && descriptions[i].getDescription() != null && !(descriptions[i].getDescription().trim()).equals("")) {
            productDescr.add(desc);
          } else if (longDescrioptions[i].getDbFlag() != 'X'
                  && longDescrioptions[i].getDescription() != null && !(longDescrioptions[i].getDescription().trim()).equals("")) {
            productDescr.add(desc1);
          }

          // The mirror rule for the long list: its own text first, the short text as fallback, and
          // nothing when both are missing.
          if (longDescrioptions[i].getDbFlag() != 'X'
                  && longDescrioptions[i].getDescription() != null && !(longDescrioptions[i].getDescription()).trim().equals("")) {
            productDescr2.add(desc1);
          } else if (descriptions[i].getDbFlag() != 'X'
                  && descriptions[i].getDescription() != null && !(descriptions[i].getDescription().trim()).equals("")) {
            productDescr2.add(desc);
          }
        }

        // The lists built above hold only foreign languages; the current-language texts are added
        // next from the header fields.
        product.setAllDescriptions(productDescr);
        // The current-language short and long descriptions come from txtDescription and
        // txtLongDescription, not from the grids.
        product.addDescription(txtDescription.getDescriptionObject());
        product.setAllLongDescriptions(productDescr2);
        product.addLongDescription(txtLongDescription.getDescriptionObject());

        // Each of these special-tab values is written only when its module built the control.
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
            // The MICROSS details are written into the product's existing detail object; with no
            // detail object nothing is written.
            mapScreenToObjectMicross(product.getProductDetailMicross());
        }
        if(hasLOADOPTIMIZER) {
            // With setting 1 no max cart spinner exists, so the max cart quantity is not written
            // here.
            if (svProductTransportArticles != 1) {
                product.setMaxCartQty(spMaxCartQty.getIntValue());
            }
            product.setPackingGroup(spPackingGroup.getIntValue());
            product.setPackingProductType(cmbPackingType.getSelectedOption());
        }
        else if (getMode() != 2){
            // Without the load optimizer, every mode except 2 resets packing type to 1 and packing
            // group to 0.
            product.setPackingProductType(1);
            product.setPackingGroup(0);
        }

        // AMT_Sort
        if(hasAMTSort) {
            // The sort address text is stored as typed, with no length or case change.
            product.setSortAddress(txtSortAddress.getText());
        }

        // BATCHJOB
        if(hasBATCHJOB) {
            product.setOptimaFactor(spOptimaFactor.getIntValue());
        }

        if(showSpecialTab()) {
            if(useResValuePerProd > 0) {
                // Guarded by showSpecialTab because the combo is built only by initializeSpecial,
                // which runs only when that tab is shown.
                product.setDefaultResidualValueScheme((ResidualValueScheme)cmbResidualValue.getSelectedItem());
            }
        }

        // ABC code for BNL
        if(isCustomerBNL) {
            // The ABC code is always stored in upper case.
            product.setABCCode(txtABCCode.getText().toUpperCase());
        }


        if (txtRemark != null) {
            // The remark text goes through a StringBuffer because the product stores the remark as
            // one.
            StringBuffer sb = new StringBuffer();
            sb.append(txtRemark.getText());
            product.setRemark(sb);

            // An empty name or "?" means no attached document, and the product info is dropped.
            if (((txtDocumentName.getText() != null) && (!txtDocumentName.getText().equals(""))) && (!txtDocumentName.getText().equals("?"))) {
                // The product info loaded with the record or built by loadDocument is reused; only
                // when none exists is a new one keyed by the product ID created.
                if (productInfo == null) {
                    productInfo = new ProductInfo(product.getID());
                }
                productInfo.setFileName(txtDocumentName.getText());
                product.setProductInfo(productInfo);
            }
            else {
                // Clearing the name removes the attached document from the product.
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
        // Catalogue rows get their back-reference to the product before the list is assigned, as
        // with the finishing methods.
        while (it.hasNext()) {
            ProductCatalogue pc = (ProductCatalogue)it.next();
            pc.setProduct(product);
        }
        product.setAllProductCatalog(productCatalogTable.getTableModel().getDataArray());

        if (hasCentralStock) {

            // Without a ticked checkbox the default stockroom is cleared, whatever the combo still
            // shows.
            if (cbStockroom.isSelected()) {
                product.setDefaultStockroom((StockRoom) cmbStockroom.getSelectedItem());
            }
            else {
                product.setDefaultStockroom(null);
            }

            // The fixed flag is stored even when no default stockroom is chosen.
            product.setFixedStockRoom(cbFixedStockroom.isSelected());
        }

        // These spinners exist only when initializeSpecial ran with the setting above 0.
        if (showSpecialTab() && minMaxQtyToDeliverSetting > 0) {
            product.setMinQtyToDeliver(spMinQtyToDeliver.getIntValue());
            product.setMaxQtyToDeliver(spMaxQtyToDeliver.getIntValue());
        }

        // Written without a check here; validateObject has already required a code whenever the
        // combo is enabled.
        product.setMrpCode((MRPCode) cmbMRPCode.getSelectedItem());

        // The combo exists only with the sorting system module and a non-zero PRODUCTSORTGROUP, so
        // null is stored otherwise.
        product.setProductSortGroup((ProductSortGroup) (cmbProductSortGroup != null ? cmbProductSortGroup.getSelectedItem() : null));

        if (hasModuleBKLINTERNET) {
            // The approval quantity spinner exists only with the BKLINTERNET module.
            product.setMinApprovalQty(spMinApprovalQty.getIntValue());
        }

        if (hasExtraBags || hasCGPWorkspots) {
            // One checkbox serves both modules; initializeSpecial creates it with a different
            // label for each.
            product.setExtraBag(cbExtraBag.isSelected());
        }

        if (hasSoilCountSizeSplit) {
        	// The size breakdown flag follows the checkbox only when the size split module is
        	// present.
        	product.setSizeBreakDown(cbSizeSplit.isSelected());
        }

        // The spinner value is written first and replaced by null when the bypass box is clear;
        // null means no bypass.
        if (noOfWashesNoCheckpoint > 0) {
            product.setNoOfWashesNoCheckPoint(spNoOfWashesNoCheckPoint.getIntValue());
            if (!cbBypassCheckpoint.isSelected()) {
                product.setNoOfWashesNoCheckPoint(null);
            }
        }

        // Without the loss-for-pool module the flag is always false.
        if (useLossForPool) {
            product.setChargeLossForPool(cbChargeLoss.isSelected());
        } else {
            product.setChargeLossForPool(false);
        }
        if (hasFlexFields) {
            // Flex field values are mapped last, onto the same product.
            jFlexComp.mapScreenToObject(product);
        }
    }

    // copies the product's fields onto the form's controls; a new related product inherits from its parent
    @Override
    protected void mapObjectToScreen(PersistentObject po) {
        // product and copyOfPackContents are reset before the null check, so an empty form also
        // clears the search field and forgets earlier hidden contents.
        product = (Product) po;
        // Hidden pack contents from a previous record must not be carried over to this one.
        copyOfPackContents = null;
        srfProduct.setPersistentObject(product);
        if (po == null) {
            return;
        }
        // Modes 1, 4 and 6 show the record with ID -1; create later assigns the server's ID.
        if ((getMode() == 1) || (getMode() == 4) || (getMode() == 6)) {
            product.setID(-1L);
        }
        // Same parent rule as in mapScreenToObject.
        if (product.isModel() && getMode() != 1) {
            parentProduct = product.getParentProduct();
        } else {
            parentProduct = (Product) getParentObject();
        }
        // The washing process label is renamed here but never set back in this method.
        if (hasModulePWBBASIS && product.getTypeOfMerchandise() == 5) {
            lblWashingProcess.setText(res.getString("cmbDefaultWashingProcess_Text"));
        }
        // The search field's mode follows the form's mode, as in setMode.
        if (getMode() == 3) {
            srfProduct.setMode(1);
        } else {
            srfProduct.setMode(2);
        }
        repaint();
        // The benchmark checkbox exists only with the budget benchmark module.
        if (hasBudgetBenchmark) { cbBenchmark.setSelected(product.isBenchmarkRelevant());}
       if (getMode() == 1) {
          // New records start with the PUTUPTYPE default before any copying from the parent.
          product.setPutUpType(putUpType);
                // A new related record inherits most general, logistics and size values from its
                // parent product.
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
                    // Finishing methods are read from the server and marked 'I', so saving inserts
                    // them as new children of this record instead of updating the parent's rows.
                    try {//copy the product finishing methods from the parent product
                        ArrayList allProductFinMethods =
                                ProxyAppServer.getInstance().getProductMgr().getAllFinishingMethodsForProduct(parentProduct.getID());
                        Iterator it = allProductFinMethods.iterator();
                        while (it.hasNext()) {((IPOChild) it.next()).setDbFlag('I'); // force the db flag to Insert
                        }
                        // A failed read is reported and the record keeps the finishing methods it
                        // already had.
                        product.setAllProductFinishingMethods(allProductFinMethods);
                    } catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                    // Size definitions are copied the same way and also marked for insert.
                    try {//copy the size definitions from the parent product
                        ArrayList allProductSizes =
                                ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProduct(parentProduct.getID());
                        Iterator it = allProductSizes.iterator();
                        while (it.hasNext()) {((IPOChild) it.next()).setDbFlag('I'); // force the db flag to Insert
                        }
                        product.setAllProductSizes(allProductSizes);
                    } catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                    
                    // A fresh list keeps the parent's list object from being shared with this
                    // record.
                    product.setAllModificationGroups(new ArrayList<PersistentObject>());
                    
                    // The modification group objects themselves are shared, not copied.
                    ArrayList<PersistentObject> allModifGroups =parentProduct.getAllModificationGroups();
                    if (allModifGroups != null) {
                         Iterator it = allModifGroups.iterator();
                            while (it.hasNext()) {                               
                                product.getAllModificationGroups().add(it.next());
                            }
                    }

                    if (isLST) { product.setSquareMeters(parentProduct.getSquareMeters()); }

                } else {
                    // A new product starts with no merchandise type chosen. Option 99 is selected
                    // and then cleared, and the field becomes required.
                    cmbMerchandiseType.setSelectedOption(99);
                    cmbMerchandiseType.clearField();

                    // The action listener that reacts to a type change is added here, for new
                    // products only.
                    cmbMerchandiseType.setNotNull(true);
                    cmbMerchandiseType.addActionListener(myActionListener);
                    // For types other than 2, and when dummy mode is not 4, the stock and
                    // turnaround defaults from the settings apply and max washes is 0.
                    if (product.getTypeOfMerchandise() != 2 && getDummyMode() != 4) {
                    product.setRecordPassiveStock(isKeepLinnenStock);
                    product.setMinimumTurnAround(minTurnAroundPerc);
                    product.setMaxWashes(0);}
                }
            } else {
                // In every other mode a related record shows its parent's group, weighing category
                // and merchandise type.
                if (!isProduct && parentProduct != null) { //related product
                    product.setProductGroup(parentProduct.getProductGroup());
                    product.setWeighingCategory(parentProduct.getWeighingCategory());
                    product.setTypeOfMerchandise(parentProduct.getTypeOfMerchandise());
                }


           }

            // The legacy code is shown as stored, then possibly replaced below.
            txtLegacyCode.setText(product.getLegacyProductCode());
            // In modes 1 and 4, with MICROSS and a visible field, the highest legacy code plus one
            // is proposed; a highest code of 41 proposes "42".
            if ((getMode() == 1 || getMode() == 4) && useMicross && txtLegacyCode.isVisible()) {

                try {
                    // A failed lookup is reported and the stored code stays in the field.
                    txtLegacyCode.setText((ProxyAppServer.getInstance().getProductMgr().getMaxLegacyProductCode() + 1L) + "");
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }



            // When there is no description for the current language, or it cannot be read, the
            // field is left empty.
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

            // setEANValue also fills the ILN prefix field from the business unit.
            setEANValue(product.getEANNumber());


            txtShortDescription.setText(product.getShortDescription());
            cmbRegistrationUnit.setSelectedItem(product.getRegistrationUnit());
            cmbProductGroup.setSelectedItem(product.getProductGroup());
            // Products show the weighing category combo; related records show the parent product's
            // code and description in the same place.
            if (isProduct) {
                lblWeighingCategory.setText(res.getString("lblWeighingCategory_Text"));
                cmbWeighingCategory.setSelectedItem(product.getWeighingCategory());
                cmbWeighingCategory.setVisible(true);
                txtParentProduct.setVisible(false);
            } else {
                // The label is renamed to name the parent product, and only the code is shown when
                // the parent has no description in the current language.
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
            // An existing non-model product with type 0 is shown, and later saved, as type 1.
            if (getMode() != 1 && !product.isModel() && product.getTypeOfMerchandise() == 0) {
                product.setTypeOfMerchandise(1);
            }
            cmbMerchandiseType.setSelectedOption(product.getTypeOfMerchandise());

         // Color and fabric lists depend on the type: type 4 uses the emblem lists, type 5 the
         // residential colors, and all others the full lists.
         if (initializationReady) {
                // Lists are refreshed only after setInitializationReady(true); earlier calls keep
                // the lists built during initialize.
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
            // With advanced purchasing the supplier is hidden, cleared and optional.
            lblSupplier.setVisible(!hasAdvancedPurchasing);
            cmbSupplier.setVisible(!hasAdvancedPurchasing);
            cmbSupplier.setSelectedItem(hasAdvancedPurchasing ? null : product.getSupplier());
            cmbSupplier.setNotNull(!hasAdvancedPurchasing);
            // A non-zero percentage ticks the auto replacement checkbox.
            cbAutoReplacement.setSelected(product.getAutoReplacement() != 0.0);
            txtAutoReplacement.setValue(product.getAutoReplacement());
            txtMinTurnAround.setValue(product.getMinimumTurnAround());
            cbInvoiceAdjustment.setSelected(product.isPermitInvoiceAdjust());
            // The column is shown only for type 2, and only when the setting is on.
            if (useInvoiceColumn && product.getTypeOfMerchandise() == 2) {
                cmbInvoiceColumn.setSelectedIndex(product.getInvoiceColumn() - 1); // the index value stored in the db is 1-based
            }
            cmbTaxGroup.setSelectedItem(product.getTaxGroup());
            cmbProductRanking.setSelectedItem(product.getProductRanking());
            finishingMethodTable.populate(product.getAllProductFinishingMethods());
            // setFieldsEnabled, called further down, sets this table's visibility again from
            // hasModulePWBBASIS, so that later call decides the final state.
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
            // Volume units are stored as a float and shown truncated to a whole number.
            spVolumeUnits.setIntValue(new Float(product.getVolumeUnits()).intValue());
            txtTheoreticalWeight.setValue(product.getTheoreticalWeight());
            cmbSoilCountMethod.setSelectedOption(product.getSoilCountMethod());
            cmbExchangeMethod.setSelectedOption(product.getExchangeMethod());
            cmbFinishingCode.setSelectedItem(product.getFinishingCode());
            // Values of 0 or below, including the -999 marker, are shown as an empty field.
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
            // The charge loss box is editable only when CHARGELOSSFORPOOL is used as default. New
            // records show the setting's value and existing ones show their stored value.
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
            // Without unique pool items, charge loss is always off and locked, whatever was set
            // above.
            if (cbUniquePoolAllowed.isSelected() == false) {
                cbChargeLoss.setEnabled(false);
                cbChargeLoss.setSelected(false);
            }
            cmbPutUpType.setSelectedOption(product.getPutUpType());
            // Emblem products (type 4) show no pack sequence and get the emblem field from their
            // EmblemProduct.
            if (product.getTypeOfMerchandise() == 4) {
                // Clearing the pack sequence matters because setFieldsEnabled makes it optional
                // only for type 4.
                spPackSequence.setValue(null);
                EmblemProduct eProduct = product.getEmblemProduct();

                txtEmblemSpecification.cmbFont.setSelectedItem(eProduct.getFont());
                txtEmblemSpecification.cmbTextColor.setSelectedItem(eProduct.getTextColor());
                txtEmblemSpecification.cmbBorderColor.setSelectedItem(eProduct.getBorderColor());
                txtEmblemSpecification.btnEmblemType.setSelectedValue(eProduct.getEmblemType());
                // The field's display text is rebuilt from the sub-controls just set.
                txtEmblemSpecification.setText(txtEmblemSpecification.getTextToDisplay());
            }
            cbStoreInActiveStockLocation.setSelected(product.isStoreActiveStockLocation());
            cbConfirmProductOnPda.setSelected(product.getConfirmProductOnPda()==1);
            // Types other than 1 and 2 always show pre-wash cleared and disabled.
            if (product.getTypeOfMerchandise() != 2 && 
               product.getTypeOfMerchandise() != 1 ) { 
                cbAllowPreWash.setEnabled(false);
                cbAllowPreWash.setSelected(false);
                cbPreWashWasChecked = false;
                btnGroupAllowPreWash.deselectAll();
                rbPreWashFixedWasChecked = false;
            } else {
                // Stored value 1 selects button 1, value 2 selects button 2 and records the fixed
                // option; any other value leaves the box clear.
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
            // The listeners are attached after the pre-wash state is set.
            cbAllowPreWash.addItemListener(myItemListener);
            btnGroupAllowPreWash.getRBButton(2).addItemListener(myItemListener);

            cbMountingProduct.setSelected(product.isMountingProduct());
            cbShowOnMountingOrder.setSelected(product.isShowOnMountingOrder());
            cbShowOnDismountingOrder.setSelected(product.isShowOnDisMountingOrder());
            cbShowOnPicklistRsc.setSelected(product.isShowOnPickListRsc());
            cbUseGradeCategoryDefect.setSelected(product.isUseGradeCategoryDefect());
            cmbQualityGrade.setSelectedItem(product.getDefaultQualityGrade());
            // The first delivery percentage and the two extra grades exist only with the WASHROOM
            // module. For type 5 the grades are hidden.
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

            // An empty MRP list disables the combo, which also skips the MRP checks in
            // validateObject.
            if (cmbMRPCode.getModel().getSize() <= 0) {
                cmbMRPCode.setEnabled(false);
            }
            // selectedMRPCodeIsActive becomes false here, so validateObject blocks saving until an
            // active code is chosen.
            if (product.getMrpCode() != null && product.getMrpCode().isActive() == false) {
                cmbMRPCode.setBackground(java.awt.Color.ORANGE); // highlight an inactive MRP code
                selectedMRPCodeIsActive = false;
            }

            // A new related record takes its size type and special size flag from the parent
            // before they are shown.
            if (!isProduct && getMode() == 1 && parentProduct != null) {
                product.setSizeType(parentProduct.getSizeType());
                product.setSpecialSize(parentProduct.isSpecialSize());
            }
            cmbSizeType.setSelectedItem(product.getSizeType());
            cbAllowSpecialSize.setSelected(product.isSpecialSize());
            cbAllowAlternativeSizeReservation.setSelected(product.isAlternativeSizeReservation());
            
            // Slot i shows the product's modification group with sequence number i + 1.
            for (int i = 0; i < 3; i++) {
                ProductModificationGroup pmg = product.getModificationGroup((short) (i + 1));
                // to set the potential modification group for the selected product                                                  
                cmbModificationGroup[i].setSelectedItem(pmg); 
            }
            
            if (hasBDE) {  cmbDefaultProvisionGroup.setSelectedItem(product.getDefaultProvisionGroup());}
            if (isLST) {  txtSquareMeters.setValue(product.getSquareMeters()); }
            sizeTable.populate(product.getAllProductSizes());
            cmbImage.setSelectedItem(product.getImage());
            // paintImage loads the image chosen just above from the server.
            paintImage();

            if (hasMisInterface) {
                cmbMisProduct.setSelectedItem(product.getMISProduct());
            }
            if (hasINTRASTAT) {
                cmbIntrastat.setSelectedItem(product.getIntrastat());
            }

            // Max cart quantity is loaded only in modes 2, 3 and 4; packing group and type are
            // shown in all modes, and mode 1 then resets them.
            if (hasLOADOPTIMIZER) {
                // The per-transport-article list is fetched only for existing records and given to
                // the external field.
                if (getMode() == 3 || getMode() == 2 || getMode() == 4) {
                    // Setting 1 keeps quantities per transport article in the external field
                    // instead of a single spinner value.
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
                // New records start with max cart quantity 0, packing group 0 and packing type 1.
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

            // The approval quantity is visible only for merchandise type 2.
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
            // Both grids receive the foreign-language entries only; the current language stays in
            // the header fields.
            ArrayList foreignDesc = product.getForeignDescriptions(ABSSettings.getCurrentLanguage());
            descriptionsGrid.setAllDescriptions(foreignDesc);

            // The read-only copy on the descriptions tab mirrors the long description field just
            // filled.
            txtLongDescriptionR.setText(txtLongDescription.getText());
            ArrayList foreignLongDesc = product.getForeignLongDescriptions(ABSSettings.getCurrentLanguage());
            longDescriptionsGrid.setAllDescriptions(foreignLongDesc);


            // setFieldsEnabled runs after all values are shown, because it reads the merchandise
            // type and several checkbox states.
            setFieldsEnabled();
            sizeTable.setParentObject(product);
            // The group shown now is what validateObject compares against in mode 2.
            oldPg = product.getProductGroup();

            // The snapshot is taken only for type 4. For other types the old values from an
            // earlier emblem record remain.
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
            // In modes 1 and 4 an empty MICROSS detail is created, so the screen and a later save
            // have an object to work on.
            if (hasMicross) {
                // Other modes keep a null detail, which leaves the fields empty.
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
                
                // The document box reflects whether product info exists. The open button needs
                // both info and a ticked box, and the choose button is disabled in mode 3.
                cbDocument.setSelected(product.getProductInfo() != null);
                btnOpenDocument.setEnabled((product.getProductInfo() != null && cbDocument.isSelected())); //attached document
                // The name field is required whenever a document is attached.
                btnChooseDocument.setEnabled(cbDocument.isSelected() && getMode() != 3);
                txtDocumentName.setNotNull(cbDocument.isSelected());
                if (product.getProductInfo() != null) {
                    productInfo = product.getProductInfo();
                    txtDocumentName.setText(product.getProductInfo().getFileName());
                } else {
                        txtDocumentName.setText("");
                }
                // The document name is always read-only in the field; it changes only through the
                // choose button.
                txtDocumentName.setEnabled(false);
            }
            if (txtRemarkForWeb != null) {
                if (product.getRemarkForWeb() != null) {               
                    txtRemarkForWeb.setText(product.getRemarkForWeb().toString());               
                } else {
                   txtRemarkForWeb.setText("");
                }
            }
            // Access level 0 makes the catalogue editable and 1 read-only; mode 3 switches it to
            // read-only.
            productCatalogTable.setAccessLevel(0);
            if (getMode() == 3) {
                productCatalogTable.setAccessLevel(1);
            }

            // start of pack part
            rbPackType.setSelectedValue(product.getPackType());
            // checkORPackInformationEnabled sets cbPack for ORS, so it has to run before cbPack is
            // tested below.
            checkORPackInformationEnabled();
            // In mode 3, or for a non-pack, the pack table is read-only.
            if (getMode() == 3 ||  !cbPack.isSelected()) {
                packTable.setAccessLevel(1);
                packTable.setEditable(false);
            } else {
                packTable.setAccessLevel(0);
                packTable.setEnabled(true);
            }
                      
             if (hasCentralStock) {
               // The stockroom list is filtered by the service flag that matches the merchandise
               // type; types outside 1 to 5 add no condition.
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
               
               // The filtered list is loaded only once initialization is ready.
               if(initializationReady) cmbStockroom.refresh(sc); 
               if (product.getDefaultStockroom()!= null){
                  cbStockroom.setSelected(true);
                  cmbStockroom.setSelectedItem(product.getDefaultStockroom());
                  product.setDefaultStockroom((StockRoom)cmbStockroom.getSelectedItem()); //for the update
                  cbFixedStockroom.setSelected(product.isFixedStockRoom());
               } else { //unselect in case nothing is present
                 cbStockroom.setSelected(false);
                 cmbStockroom.setSelectedNullItem();
                 cbFixedStockroom.setSelected(false);
               }
               // The combo is editable only with a ticked default box and outside mode 3.
               cmbStockroom.setEnabled(cbStockroom.isSelected() && getMode()!=3);
               // The fixed flag needs a chosen stockroom.
               cbFixedStockroom.setEnabled(cmbStockroom.getSelectedItem()!=null && getMode()!=3);
            }
                        
            // Same guard as in mapScreenToObject: the spinners exist only when the special tab is
            // shown and the setting is above 0.
            if (showSpecialTab() && minMaxQtyToDeliverSetting > 0){
                spMinQtyToDeliver.setIntValue(product.getMinQtyToDeliver());
                spMaxQtyToDeliver.setIntValue(product.getMaxQtyToDeliver());
            }
            if (hasModuleBKLINTERNET) {
                spMinApprovalQty.setIntValue(product.getMinApprovalQty());
                // The approval quantity can be edited only with full access, while visible, and in
                // modes 1 or 4.
                spMinApprovalQty.setEnabled(getAccessLevel() == 0 && spMinApprovalQty.isVisible() && (getMode() == 1 || getMode() == 4));
            }
            if (hasExtraBags || hasCGPWorkspots) {
                cbExtraBag.setSelected(product.isExtraBag());
            }
            if(hasSoilCountSizeSplit){
              cbSizeSplit.setSelected(product.isSizeBreakDown());  
              // Size split needs type 1 and at least two size rows; MyTableModelListener and
              // MyActionListener apply the same rule later.
              if(getMode() != 3 && 
                  product.getTypeOfMerchandise() == 1 && 
                  sizeTable.getTableModel().getDataArray()!=null && 
                  sizeTable.getTableModel().getDataArray().size() > 1) cbSizeSplit.setEnabled(true); 
              else cbSizeSplit.setEnabled(false);
            }
            
            if (noOfWashesNoCheckpoint > 0) {
                spNoOfWashesNoCheckPoint.clearField();
                // Outside modes 1 and 6 the bypass checkbox reflects a stored value, and only type
                // 2 may change it.
                if (getMode() != 1 && getMode() != 6) {
                    // Other types show the stored value but cannot edit it.
                    cbBypassCheckpoint.setEnabled((getAccessLevel() == 0 && product != null && product.getTypeOfMerchandise() == 2));
                    cbBypassCheckpoint.setSelected(getAccessLevel() == 0 && product.getNoOfWashesNoCheckPoint() != null );
                    if (product.getNoOfWashesNoCheckPoint() != null) {
                        spNoOfWashesNoCheckPoint.setIntValue(product.getNoOfWashesNoCheckPoint());
                    }
                    spNoOfWashesNoCheckPoint.setEnabled(getAccessLevel() == 0 && cbBypassCheckpoint.isSelected());
                } else {
                    // New records start without bypass; setFieldsEnabled enables it later for type
                    // 2.
                    spNoOfWashesNoCheckPoint.setIntValue(0);
                    spNoOfWashesNoCheckPoint.setEnabled(false);
                    cbBypassCheckpoint.setEnabled(false);
                    cbBypassCheckpoint.setSelected(false); 
                }
            }
            
            if (isProduct) {
                // A new product cannot yet be the content of a pack, so the server is not asked.
                if (getMode() == 1) {
                    productBelongsToAPack = false;
                } else {
                    try {
                        // When the query fails, the previous value of the flag is kept.
                        productBelongsToAPack = ProxyAppServer.getInstance().getProductMgr().isProductAPackContent(product.getID());
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                }
                // The checkbox reflects the stored pack flag before the contents are filtered.
                cbPack.setSelected(product.isPack());
                    // keep only the pack contents that are active today
                    Iterator itPC = product.getAllPackContents().iterator(); 
                    // A content stays only when compareSQLDates gives at most 0 for its active
                    // date against now and at least 1 for its inactive date against now. All
                    // others move to copyOfPackContents.
                    while (itPC.hasNext()) {
                        PackContents pc = (PackContents) itPC.next();
                        Date currentTime = new Date(System.currentTimeMillis());
                        if (!(ABSUtil.compareSQLDates(pc.getDateActive(), currentTime) <= 0 && ABSUtil.compareSQLDates(pc.getDateInactive(), currentTime) >= 1)) {
                            if (copyOfPackContents == null) {
                                copyOfPackContents = new ArrayList<PersistentObject>();
                            }
                            copyOfPackContents.add(pc);
                            // Removing through the iterator keeps the loop valid while the
                            // product's list shrinks.
                            itPC.remove();
                        }
                    }
                 // The table shows only the remaining contents; the hidden ones come back in
                 // mapScreenToObject.
                 packTable.populate(product.getAllPackContents());
 
                 if (hasORS) {
                    // OR-specific table behaviour applies only to pack type 2.
                    packTable.setEnabledORS(rbPackType.getSelectedValue()==2);
                    cbLotNo.setSelected(product.isLotNumberRequired());
                    // Pack type 0 is not a pack: it uses the allowed contents combo, while the
                    // label layout and minimum stock are cleared and disabled.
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
                    // A missing OR pack record shows as not sterile, with no process, no
                    // expiration code and stock 0.
                    cbSterile.setSelected(productORPack != null ? productORPack.getSterile() == 1 : false);
                    cmbSterilizationProcess.setSelectedItem(productORPack != null ? productORPack.getTreatmentType() : null);
                    cmbExpirationCode.setSelectedItem(productORPack != null ? productORPack.getExpirationCode() : null);
                    spMinimumActiveStock.setIntValue(productORPack != null ? productORPack.getMinActiveStockLevel() : 0);
                    // In mode 3 the label layout list is reloaded for the stored sterility before
                    // selection.
                    if(getMode()== 3) cmbAssemblyLabelLayout.refresh(4, cbSterile.isSelected());
                    if (productORPack != null) {
                        cmbAssemblyLabelLayout.setSelectedItem(productORPack.getAssemlyLabelLayout());
                    } else {
                        cmbAssemblyLabelLayout.setSelectedNullItem();
                    }
                    // Pack type 2 with a non-zero allowed contents value ticks "allow OR as
                    // contents".
                    if (product.getPackType() == 2 && product.getOrPackContentsAllowed() != 0) {
                    cbAllowORAsContents.setSelected(true);
                    }
        
                    // When packs may not be contents, the box is locked and shows whether this
                    // product is already inside a pack.
                    if (product.getPackType() == 2 && !allowPacksAsContents)
                    {
                        cbAllowORAsContents.setEnabled(false);
                        cbAllowORAsContents.setSelected(productBelongsToAPack);
                    }
                }
            // Pack weight and volume are shown only for pack types 1 and 2.
            if (product.getPackType() == 1 || product.getPackType() == 2) {
                // With PACKWEIGHTCALCULATION 1, the total is either taken from the product or
                // recomputed from the contents.
                if(packWeightCalculation == 1){
                lblTotalPackWeight.setVisible(true);
                txtTotalPackWeight.setVisible(true);
                    // ERP integration 1 shows the stored total unchanged.
                    if (erpProductIntegration == 1) {
                        txtTotalPackWeight.setValue(product.getTotalPackWeight());
                    } else if (erpProductIntegration == 0) {
                        // ERP integration 0 recomputes the total from the table, which now holds
                        // only the contents active today.
                        ArrayList packContents = packTable.getTableModel().getDataArray();
                        double totPackWeight = 0D;
                        if (packContents != null && packContents.size() > 0) {
                            Iterator it = packContents.iterator();
                            while (it.hasNext()) {
                                PackContents pc = (PackContents) it.next();
                                // Each content adds its theoretical weight times its amount:
                                // contents of 0.5 times 4 and 1.2 times 1 give 3.2.
                                totPackWeight += pc.getMTheoreticalWeight() * pc.getAmount();
                            }
                        }
                        product.setTotalPackWeight(totPackWeight);
                        txtTotalPackWeight.setValue(totPackWeight);
                    }
             }
             // With VOLUMEUNITPACK 1 the pack volume is shown; it is editable only when ERP
             // integration is 0.
             if(ssVolumeUnitPack == 1){
                     lblPackVolumeUnits.setVisible(true);
                     txtPackVolumeUnits.setVisible(true);
                     if(erpProductIntegration == 1)  {
                         txtPackVolumeUnits.setValue(product.getPackVolumeUnits());
                     }else if(erpProductIntegration == 0){
                         // Only ERP integration 0 makes the volume field editable.
                         txtPackVolumeUnits.setEditable(true);
                         txtPackVolumeUnits.setValue(product.getPackVolumeUnits());
                     }   
                }                
           } else {
                // Other pack types hide both totals.
                lblTotalPackWeight.setVisible(false);
                txtTotalPackWeight.setVisible(false);
                lblPackVolumeUnits.setVisible(false);
                txtPackVolumeUnits.setVisible(false);
           }          
        }             
        // Runs for every mapped product, after the pack controls are set, so that printed labels
        // can lock them.
        disablePackTabIfLabelsArePrinted();
        if (hasFlexFields) {
            jFlexComp.mapObjectToScreen(product);
        }
                
    }

    
    /**
     * A null detail clears the eight MICROSS fields. Otherwise the four line spinners are narrowed
     * to 1 to 99 and all values are shown.
     */
    protected void mapObjectToScreenMicross(PersistentObject po) {
        ProductDetailMicross product =(ProductDetailMicross )po;
        // A null detail clears all fields, so the previous record's values do not remain.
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
            // These spinners start at 0 to 99 in initializeMicross and are narrowed here whenever
            // a detail exists.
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
     * Writes the MICROSS fields into the given detail; a null detail is skipped.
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
        // The number field returns a long; the dry program is stored as an int.
        product.setDryProgram( (int) txtDryProgram.getValue());
        
    }

    


    /**
     * Builds one ProductModificationGroup per filled slot from the chosen group's ID. Empty slots
     * are skipped, so sequence numbers can have gaps: groups in slots 1 and 3 give sequences 1 and
     * 3.
     */
    private ArrayList getModificationGroupsList(){
        ArrayList modifGroups = new ArrayList();
        for (int i = 0; i < 3; i++ ){
            if(cmbModificationGroup[i].getSelectedItem() != null){
                ProductModificationGroup pmg = new ProductModificationGroup(
                                ((ModificationGroup)cmbModificationGroup[i].
                                    getSelectedItem()).getID());
                    // The sequence is the slot position plus one, the same numbering
                    // mapObjectToScreen reads back.
                    pmg.setSequenceNumber((short)(i+1));
                    modifGroups.add(pmg);
            }
        }
        return modifGroups;
    }

   



   
    
    /**
     * Enables or disables the form. Enabling delegates to setFieldsEnabled; disabling locks the
     * tables and grids but still decides whether cbPack may be used. The pack table and the label
     * check are handled in both cases.
     */
    @Override
    public void setEnabled(boolean enabled) {

        // The parent class's setEnabled runs only at access level 1.
        if(getAccessLevel() == 1) super.setEnabled(enabled);

        if(enabled) {
            setFieldsEnabled();
        }
        else {
            // Disabling locks the size table and both description grids.
            sizeTable.setEnabled(false);

            descriptionsGrid.setEnabled(false);
            longDescriptionsGrid.setEnabled(false);

            // Products edited with full access outside mode 3 can still toggle cbPack. This
            // requires a type other than 2, 4 and 5, and either no pack membership and an empty
            // pack table, or mode 1 or 4.
            if (isProduct && getAccessLevel() == 0 && getMode() != 3) {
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

        // The pack table is writable only when enabling and the product is a pack.
        if (enabled && cbPack.isSelected()) {
            packTable.setAccessLevel(0);
        } else {
            packTable.setAccessLevel(1);
        }
        
        // Printed labels override the pack settings made above.
        disablePackTabIfLabelsArePrinted();

    }

    /**
     * For products of ORS pack type 2 outside mode 3, printed labels lock the pack type and OR
     * settings. A label count of 2 also makes the pack table read-only.
     */
    private void disablePackTabIfLabelsArePrinted() {
        if (getObject() != null && isProduct && getMode() != 3 &&
                rbPackType.getSelectedValue() == 2) {
            int res = -1;
            try {
                // res starts at -1, so a failing call leaves everything unlocked; the failure is
                // only logged.
                res = ProxyAppServer.getInstance().getOrsMgr().getLabelsPerORPack(getCurrentObject().getID());
                // Any printed label, a count above 0, locks the pack type, sterility, OR contents
                // and allow settings and prevents deleting contents.
                if (res > 0 || (rbPackType.getSelectedValue() == 1 && packTable.getTableModel().getDataArray() != null && packTable.getTableModel().getDataArray().size() > 0)) {
                    packTable.setDeleteEnabled(false);
                    cbSterile.setEnabled(false);
                    rbPackType.setEnabled(false);
                    cbAllowORAsContents.setEnabled(false);
                    cmbAllow.setEnabled(false);
                    cmbSterilizationProcess.setEnabled(false);
                    cmbExpirationCode.setEnabled(false);
                    // Only a count of exactly 2 also turns the table read-only.
                    if (res == 2) {
                        packTable.setAccessLevel(1);
                        packTable.setEditable(false);
                    }
                }
            } catch (Exception ex1) {
                // The exception is logged only, so the form stays usable.
                ExceptionHandler.handleWithLogOnly(ex1, "");
            }
            
        }
    }

    /**
     * Recomputes the enabled and required state of the general, logistics, size and pack controls
     * from the merchandise type, access level 0 meaning full access, and mode 3 meaning inquiry.
     * It queries the MATSORTINTERFACE module on every call.
     */
    public void setFieldsEnabled() {
        boolean isFullAccess = getAccessLevel() == 0;
        boolean isInquiryMode = getMode() == 3;
        boolean hasMATSORTINTERFACE = false;
        try {
            // A failed module lookup is reported and counts as not present.
            hasMATSORTINTERFACE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSORTINTERFACE");
        } catch (Exception ex) {
            hasMATSORTINTERFACE = false;
            ExceptionHandler.handle(ex);
        }
        
        int merchType = cmbMerchandiseType.getSelectedOption();

                        // The merchandise type can be chosen only in mode 1, and only for
                        // products.
                        if(getMode() == 1) {
                            cmbMerchandiseType.setEnabled(isProduct);
                        }
                        else {
                            cmbMerchandiseType.setEnabled(false);
                        }


                        // Auto replacement is editable only for type 1, with the setting used as
                        // default, full access and outside inquiry; the field also needs the
                        // ticked box.
                        cbAutoReplacement.setEnabled(merchType == 1 && 
                              isAUTOREPLACEMENT_PERC_UsedAsDefault && 
                              isFullAccess && !isInquiryMode);

                        txtAutoReplacement.setEnabled(merchType == 1 && 
                              isAUTOREPLACEMENT_PERC_UsedAsDefault &&
                              cbAutoReplacement.isSelected() && 
                              isFullAccess && !isInquiryMode);

                        // Without the setting as default the box is always cleared.
                        if(!isAUTOREPLACEMENT_PERC_UsedAsDefault) {
                            cbAutoReplacement.setSelected(false);
                        }

                        // Minimum turnaround is locked for types 4 and 5 and when its setting is
                        // not used as default.
                        txtMinTurnAround.setEnabled((merchType != 4
                             && merchType != 5)  
                             && isMIN_TURNAROUND_PERC_UsedAsDefault && 
                             isFullAccess && !isInquiryMode);

                        // Invoice adjustment is locked for emblem products.
                        cbInvoiceAdjustment.setEnabled(merchType != 4 && isFullAccess && !isInquiryMode);



                        // The expression reduces to: the EU tax definition, or a combo with at
                        // least one item, plus full access outside inquiry.
                        cmbTaxGroup.setEnabled(
                             (cmbTaxGroup.hasTaxDefinitionEU() || 
                             (!cmbTaxGroup.hasTaxDefinitionEU() && 
                              cmbTaxGroup.getItemCount() > 0)) && isFullAccess && !isInquiryMode);

                        if(useInvoiceColumn) { 
                            cmbInvoiceColumn.setEnabled(merchType 
                                == 2 && isFullAccess && !isInquiryMode);
                        }

                         // Occupancy is editable for types 1, 2 and 3.
                         cbOccupancyRelated.setEnabled((merchType == 1 
                          || merchType == 3 
                          || merchType == 2) && isFullAccess && !isInquiryMode);


                         // Max washes and the treatment check scheme are editable for types 1, 2
                         // and 5; each value control also needs its ticked box.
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

                         // Pack sequence is locked for types 4 and 5, but required for every type
                         // except 4.
                         spPackSequence.setEnabled(merchType != 4 
                          && merchType != 5 
                          && isFullAccess && !isInquiryMode);
                         // Type 5 keeps the field required while locked; mapObjectToScreen fills
                         // it from the product.
                         spPackSequence.setNotNull(merchType != 4);

                         boolean enabledForEmblems = merchType == 4 
                          && isFullAccess && !isInquiryMode;
                         
                         txtEmblemSpecification.setEnabled(enabledForEmblems);



                         // Unique pool items need type 1 or 2 and no lot number requirement, since
                         // the two options exclude each other in MyCBListener.
                         cbUniquePoolAllowed.setEnabled(isFullAccess && !isInquiryMode && (
                              merchType == 1 
                              || merchType == 2)
                              && !cbLotNo.isSelected());

                         // Charge loss also requires the CHARGELOSSFORPOOL setting to be used as
                         // default.
                         cbChargeLoss.setEnabled(isFullAccess && !isInquiryMode && cbUniquePoolAllowed.isSelected() &&
                                    isChargeLossForPoolDefault);

                         cmbSoilCountMethod.setEnabled(merchType != 5 && isFullAccess && !isInquiryMode);
                         
                         cmbPutUpType.setEnabled(merchType != 5 && isFullAccess && !isInquiryMode);
                         
                         // The option buttons follow the pre-wash box: enabled only when the box
                         // is enabled and ticked.
                         cbAllowPreWash.setEnabled((merchType == 2 || merchType == 1) && !isInquiryMode && isFullAccess);
                         btnGroupAllowPreWash.setEnabled(cbAllowPreWash.isEnabled() && cbAllowPreWash.isSelected());
                        
                        // Finishing methods are editable for every type except 4.
                        if(merchType != 4 && isFullAccess && !isInquiryMode) {
                            finishingMethodTable.setAccessLevel(0);
                        }
                        else {
                            finishingMethodTable.setAccessLevel(1);
                            finishingMethodTable.setEnabled(false);
                        }

                        // Washing processes are editable only for type 5.
                        if(merchType == 5 && isFullAccess && !isInquiryMode) {
                            washingProcessTable.setAccessLevel(0);
                            washingProcessTable.setEnabled(true);
                        }
                        else {
                            washingProcessTable.setAccessLevel(1);
                            washingProcessTable.setEnabled(false);
                        }

                        // The table's visibility follows the PWB basis module, whatever the type.
                        washingProcessTable.setVisible(hasModulePWBBASIS);



                        // Special sizes are locked for types 4 and 5, and alternative reservation
                        // is allowed only for type 2.
                        cbAllowSpecialSize.setEnabled(merchType != 4 && 
                          merchType != 5 && isFullAccess && !isInquiryMode);


                        cbAllowAlternativeSizeReservation.setEnabled(
                              (merchType == 2) && isFullAccess && !isInquiryMode);
                              
                            spPackAmount.setEnabled(merchType != 4 
                         && isFullAccess && !isInquiryMode);

                        txtTheoreticalWeight.setEnabled(merchType != 4 
                            && merchType != 5 
                            && isFullAccess && !isInquiryMode);

                        // All three modification group slots are editable only for type 2.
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

                        // Sizes can be edited only once a size type is chosen; cmbSizeType's
                        // action listener applies the same rule.
                        if(isFullAccess && !isInquiryMode && cmbSizeType.getSelectedItem() != null) {
                            sizeTable.setAccessLevel(0);
                        }
                        else {
                            sizeTable.setAccessLevel(1);
                            sizeTable.setEnabled(false);
                        }


                        // Products of types other than 2, 4 and 5 may be packs. cbPack is editable
                        // only while the product is not in a pack and the pack table is empty.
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

                            // The pack table's access follows cbPack outside inquiry.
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

                        // Product group and weighing category are editable only for products;
                        // related records keep the parent's values.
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


                        // The finishing code is editable for type 2, for type 1 with
                        // MATSORTINTERFACE, and for type 5 with PWB sort. It is required only for
                        // type 2 and for type 5 with PWB sort.
                        cmbFinishingCode.setEnabled((merchType == 2 
                          && isFullAccess && !isInquiryMode)
                          || (hasMATSORTINTERFACE && merchType == 1
                          && isFullAccess && !isInquiryMode)
                          || (hasPWBSort && merchType == 5
                          && isFullAccess && !isInquiryMode));
                          
                        // Type 1 with MATSORTINTERFACE may set a finishing code but need not.
                        cmbFinishingCode.setNotNull((merchType == 2 
                          && isFullAccess && !isInquiryMode)
                          || (hasPWBSort 
                          && merchType == 5
                          && isFullAccess && !isInquiryMode));
                          

                        // The fulfillment group is editable whenever the apparel interface is
                        // present, regardless of type.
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
                        
                        // The PDA checkbox depends only on whether the setting is used as default,
                        // not on access level or mode.
                        cbConfirmProductOnPda.setEnabled(isConfirmProductOnPdaDefault);
                        
                        // For type 2 bypass is ticked and the spinner is preset to the setting
                        // value on every call, replacing a value shown earlier.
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

                        // Legacy code setting 2 keeps the field visible but read-only.
                        if(settingLegacyCode == 2) {
                            txtLegacyCode.setEnabled(false);
                        }

    }

    
    /**
     * Key handler added only to txtDescription in initializeHeader; the two empty overrides leave
     * the other key events unhandled.
     */
    private class MyKeyAdapter extends java.awt.event.KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            // on Enter or Tab in insert mode, copy the short description
            // into the long description fields
            if ((e.getKeyCode() == KeyEvent.VK_ENTER) && (getMode() == 1) && (txtDescription.isFilled())) {
                txtLongDescription.setText(txtDescription.getText());
                txtLongDescriptionR.setText(txtDescription.getText());
            }
            if ((e.getKeyCode() == KeyEvent.VK_TAB) && (getMode() == 1) && (txtDescription.isFilled())) {
                txtLongDescription.setText(txtDescription.getText());
                txtLongDescriptionR.setText(txtDescription.getText());
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }
    }

    /**
     * Builds all components: listeners and the resource bundle first, then settings and module
     * flags, then each section. The general and image sections run on helper threads while the
     * rest is built on the calling thread.
     */
    @Override
    protected void initialize() {
        System.currentTimeMillis();
        // The listener objects must exist before the build methods register them on components.
        myItemListener = new MyItemListener();
        myActionListener = new MyActionListener();
        cbListener = new MyCBListener();
        // Every build method below reads label texts from this bundle.
        res = ABSResourceBundle.getBundle("Product_Res");
        DataEntryFormIC defIC = getParentDataEntryForm();
        // isProduct is also set here because the build methods run before the constructor body
        // that sets it again.
        if (defIC instanceof ProductDialog) {
            isProduct = ((ProductDialog) defIC).isProduct();
        }
        if (defIC instanceof ProductForm) {
            isProduct = ((ProductForm) defIC).isProduct();
        }
        // These settings are read before any component is built, because the build methods test
        // several of them.
        isAUTOREPLACEMENT_PERC_UsedAsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("AUTOREPLACEMENT_PERC");  
        isChargeLossForPoolDefault=ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSFORPOOL");
        autoReplacementPerc = ProxyAppServer.getInstance().getFloatSettingValue("AUTOREPLACEMENT_PERC");
        isMIN_TURNAROUND_PERC_UsedAsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("MIN_TURNAROUND_PERC");
        isSoilCountLinen = ProxyAppServer.getInstance().getBooleanSettingValue("SOILCOUNT_LINEN");
        isKeepLinnenStock = ProxyAppServer.getInstance().getBooleanSettingValue("KEEP_LINEN_STOCK");
        isKeepGarmentStock = ProxyAppServer.getInstance().getBooleanSettingValue("KEEP_GARMENT_STOCK");
        isKeepDispStock = ProxyAppServer.getInstance().getBooleanSettingValue("KEEP_DISP_STOCK");
        minTurnAroundPerc = ProxyAppServer.getInstance().getFloatSettingValue("MIN_TURNAROUND_PERC");
        useInvoiceColumn = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION2");
        settlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
        putUpType = ProxyAppServer.getInstance().getIntegerSettingValue("PUTUPTYPE");
        useTurnoverGroups = ProxyAppServer.getInstance().getBooleanSettingValue("USETURNOVERGROUP");
        // True only when the TAXDEFINITION setting is exactly "EU".
        taxDefinitionEU = ProxyAppServer.getInstance().getStringSettingValue("TAXDEFINITION").equals("EU");   
        orPackSterile=ProxyAppServer.getInstance().getIntegerSettingValue("ORPACKSTERILE");
        isORPACKSTERILE_UsedAsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("ORPACKSTERILE");
        allowPacksAsContents=ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWPACKSASCONTENTS");
        useTreatmentCheck=ProxyAppServer.getInstance().getIntegerSettingValue("USETREATMENTCHECK");
        useResValuePerProd=ProxyAppServer.getInstance().getIntegerSettingValue("DEFRESVALUEPERPRODUCT");
        productSortGroupSS=ProxyAppServer.getInstance().getIntegerSettingValue("PRODUCTSORTGROUP");
        noOfWashesNoCheckpoint=ProxyAppServer.getInstance().getIntegerSettingValue("NOOFWASHESNOCHECKPOINT");
        chargeLossForPool=ProxyAppServer.getInstance().getBooleanSettingValue("CHARGELOSSFORPOOL");
        isConfirmProductOnPdaDefault=ProxyAppServer.getInstance().isSettingUsedAsDefault("CONFIRMPRODUCTONPDA");
        confirmProductOnPda=ProxyAppServer.getInstance().getBooleanSettingValue("CONFIRMPRODUCTONPDA");
        erpProductIntegration=ProxyAppServer.getInstance().getIntegerSettingValue("ERPPRODUCTINTEGRATION");
        packWeightCalculation=ProxyAppServer.getInstance().getIntegerSettingValue("PACKWEIGHTCALCULATION");
        ssVolumeUnitPack=ProxyAppServer.getInstance().getIntegerSettingValue("VOLUMEUNITPACK");
        svProductTransportArticles=ProxyAppServer.getInstance().getIntegerSettingValue("PRODUCTTRANSPORTARTICLES");
        
       
        // Module flags are loaded before the build methods, which create many components only for
        // active modules.
        loadModulesInfo();
        try {
            useMicross = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "MICROSS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // A failed WASHROOM or ORS lookup counts as the module being absent, without a report.
        try {
            hasWashRoom = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "WASHROOM");
        } catch (Exception e) {
            hasWashRoom = false;
        }
        try {
            hasORS = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "ORS");
            } catch (Exception e) {
                hasORS = false;
            }
        // initializeGeneral runs on its own thread while initializeHeader and the other sections
        // are built here.
        Thread t1Thread = new Thread() {
            @Override
            public void run() {
                initializeGeneral();
            }
        };
        t1Thread.start();
        // The header is built on the calling thread, alongside the two helper threads.
        initializeHeader();
        Thread t2Thread = new Thread() {
            @Override
            public void run() {
                initializePicture();
            }
        };
        t2Thread.start();

        initializeLogistics();
        initializeFinishingMethod();
        initializeProductCatalog();
        initializeWashingProcess();
        initializeSizes();
        initializePack();
        initializeForeignDescriptions();
        initializeRemark();
        initializeRemarkForWeb();
        if (showSpecialTab()) {
            initializeSpecial();
        }
        initializeFlexFields();
        // Both helper threads are joined before initialize returns, so their components exist for
        // jbInit's layout; an interrupt ends the wait without a report.
        try {
            t2Thread.join();
            t1Thread.join();
        } catch (InterruptedException e) {
        }
    }

    
    /**
     * Creates the header controls: code search field, description, legacy code, active box and the
     * EAN fields.
     */
    protected void initializeHeader() {
        lblCode = new javax.swing.JLabel();
        lblCode.setText(res.getString("lblCode_Text")); 
        srfProduct = new JABSProductSearchField() ;
        srfProduct.setDisplayOneColumn(true); 
        srfProduct.setNoOfChars(12);  
        srfProduct.setNotNull(true);
        srfProduct.setFilterForBusinessUnit(false);
        // The search lists products of merchandise types 1 to 5, across all business units.
        srfProduct.setAllowedTypesOfMerchandize(1, 3, 2, 4, 5);
        srfProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        srfProduct.setMaximumSize(ABSGridBagPanel.MEDIUM_FIELD);
        srfProduct.setMinimumSize(ABSGridBagPanel.MEDIUM_FIELD);
        // The focus listener on the editor does nothing when focus is lost.
        srfProduct.getEditor().getEditorComponent().addFocusListener(new java.awt.event.FocusAdapter() { 
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
            }
        });
        // Codes are entered in upper case.
        srfProduct.setUppercase(true); 
        lblCode.setLabelFor(srfProduct);
        srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblCode_Text")); 
        lblDescription = new javax.swing.JLabel();  
        lblDescription.setText(res.getString("lblDescription_Text")); 
        txtDescription = new JABSDescriptionField();
        txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtDescription.addKeyListener(new MyKeyAdapter());
        // Focusing the description selects its whole text, so typing replaces it.
        txtDescription.addFocusListener(new java.awt.event.FocusAdapter() { 
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                txtDescription.selectAll();
            }
        });
        lblDescription.setLabelFor(txtDescription);
        txtDescription.setNoOfChars(30);
        lblLegacyCode=new  javax.swing.JLabel();
        txtLegacyCode=new JABSLegacyCodeTextField(lblLegacyCode);
        txtLegacyCode.setNoOfChars(12);
        // A NullPointerException while reading the setting falls back to 1, which hides the legacy
        // code.
        try {
            settingLegacyCode=ProxyAppServer.getInstance().getIntegerSettingValue("LEGACY_CODE");
        } catch (NullPointerException e) {
            settingLegacyCode=1;
        }
        // Setting 1 hides the field entirely.
        if (settingLegacyCode == 1) {
            lblLegacyCode.setVisible(false);
            txtLegacyCode.setVisible(false);
        }
        cbActive = new JABSCheckBox(res.getString("cbActive")); 
        lblEANNumber = new javax.swing.JLabel();
        lblEANNumber.setText(res.getString("lblEAN")); 
        txtILNNumber = new JABSRedisplayField();
        txtILNNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        dfEANNumber = new JABSStringTextField();
        // With ERP integration 0 only the five-digit part after the ILN prefix is typed.
        if (erpProductIntegration == 0) {
            dfEANNumber.setNoOfChars(5);
        }
        dfEANNumber.setAllowOnlyDigits(true);
        dfEANNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        // With the EDI module a document listener is attached to the EAN field; its three handlers
        // do nothing.
        if (hasEdiFakt) {
            dfEANNumber.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                }
                @Override
                public void removeUpdate(DocumentEvent e) {
                }
                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
        lblEANNumber.setLabelFor(dfEANNumber);
        dfCheckDigit = new JABSRedisplayField();
        // The check digit field is as wide as the short field minus the short_2 field minus 2
        // pixels, and as tall as the short field.
        int width = (int) (ABSGridBagPanel.SHORT_FIELD.getWidth() - ABSGridBagPanel.SHORT_2_FIELD.getWidth() - 2.0);
        int heigth = (int) (ABSGridBagPanel.SHORT_FIELD.getHeight());
        dfCheckDigit.setPreferredSize(new Dimension(width, heigth));
    }

  /**
   * Loads which modules and settings are active for the current plant.
   */
  protected void loadModulesInfo()
  {
    // Each flag starts false and is then asked from the server for the current plant. A failure
    // leaves it false and is mostly reported, though some lookups fail silently.
    useApparelInterface = false;
    try {
      useApparelInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "APPARELINTERFACE");
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    useMatStorage = false;
    try {
      useMatStorage = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    //Module Loss for Pool
    try {
      useLossForPool = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    hasBudgetBenchmark = false;
    try {
      hasBudgetBenchmark = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETBENCHMARK");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasMisInterface = false;
    try {
      hasMisInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MISINTERFACE");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    hasINTRASTAT = false;
    try {
      hasINTRASTAT = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTRASTAT");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    hasMicross = false;
    try{
      hasMicross = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MICROSS");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
        
    hasEdiFakt = false;
    try{
      hasEdiFakt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKT");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasLOADOPTIMIZER = false;
    try{
      hasLOADOPTIMIZER = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOADOPTIMIZER");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasPwbBasis = false;
    try{
      hasPwbBasis = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
        
    hasAMTSort = false;
    try {
      hasAMTSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AMTSORT");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    hasBATCHJOB = false;
    try
    {
      hasBATCHJOB = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    // BNL and LST depend on the database code, compared case-insensitively, rather than on a
    // module.
    isCustomerBNL = false;
    try{
      isCustomerBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
    }
    catch (Exception e)
    {
      isCustomerBNL = false;
    }
    hasBDE = false;
    try
    {
      hasBDE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BDE");
    }
    catch (Exception e) 
    {
      ExceptionHandler.handle(e);
    }
    hasLEANLIFT = false;
    try
    {
      hasLEANLIFT = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LEANLIFT");
    }
    catch (Exception e) 
    {
      hasLEANLIFT = false;
    }

    try{
      isLST = CustomerCode.LST.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
    }
    catch (Exception e)
    {
      isLST = false;
    }
     
    bShowRemark = false;
    try
    {
      bShowRemark = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWPRODREMARKTAB");
    }
    catch (Exception e) 
    {
      bShowRemark = false;
    }
    bShowRemarkForWeb = false;
    try
    {
      bShowRemarkForWeb = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWPRODREMARKWEBTAB");
    }
    catch (Exception e) 
    {
      bShowRemarkForWeb = false;
    }

    hasModuleMULTIPLANTSETTING = false;
    try{
      hasModuleMULTIPLANTSETTING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MULTIPLANTSETTINGS");
    }
    catch (Exception e) {
      hasModuleMULTIPLANTSETTING = false;
    }
    // The ADDPRODUCTPERPLANT value stays 0 when reading fails; the failure is only logged.
    addProductPerPlantSetting = 0;
    try
    {
      addProductPerPlantSetting = ProxyAppServer.getInstance().getIntegerSettingValue("ADDPRODUCTPERPLANT");
    }
    catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
    }
    // The multi-plant flag and the setting value are written to the log together.
    ExceptionHandler.addToLog(hasModuleMULTIPLANTSETTING + " " + addProductPerPlantSetting);
    minMaxQtyToDeliverSetting = 0;
    try {
      minMaxQtyToDeliverSetting = ProxyAppServer.getInstance().getIntegerSettingValue("MINMAXQTYTODELIVER");
    }
    catch (Exception e){
      minMaxQtyToDeliverSetting = 0;
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
    }
          
    hasModulePWBBASIS = false;
    try{
      hasModulePWBBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
    }
    catch (Exception e) {
      hasModulePWBBASIS = false;
    }
        
    hasModuleSortingSystem = false;
    try{
      hasModuleSortingSystem = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM");
    }
    catch (Exception e) {
      hasModuleSortingSystem = false;
    }
    try {
      hasPWBSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBSORT");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasExtraBags = false;
    try
    {
      hasExtraBags = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTRABAGS");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasModuleBKLINTERNET = false;
    try
    {
      hasModuleBKLINTERNET = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNET");
    }
    catch (Exception e)
    {
      hasModuleBKLINTERNET = false;
    }
    
    hasSoilCountSizeSplit = false;
    try {
        hasSoilCountSizeSplit = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SOILCOUNTSIZESPLIT");
    }
    catch (Exception ex) {
        ExceptionHandler.handle(ex);
    }
    
    hasCGPWorkspots = false;
    try {
        hasCGPWorkspots = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CGPWORKSPOTS");
    }
    catch (Exception ex) {
        ExceptionHandler.handle(ex);
    }
    hasRouteAssistant = false;
    try
    {
      // Either of the two route assistant modules enables the PDA confirmation.
      hasRouteAssistant = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") ||
                          ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    hasFlexFields = false;
    try{
      hasFlexFields = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FLEXFIELDS");
    }
    catch (Exception e) {
      hasFlexFields = false;
    }
    
    hasAdvancedPurchasing = false;
    try{
      hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
    }
    catch (Exception e) {
      hasAdvancedPurchasing = false;
    }
    
  }

  /**
   * Creates the components of the general, specification, billing and purchasing sections.
   */
  protected void initializeGeneral()
  {
    // Creates the general section: descriptions, registration unit, product group, merchandise
    // type, specification, billing and purchasing controls. It runs on a helper thread started by
    // initialize.
    lblGeneralTitle = new JABSFaddingLabel(res.getString("titleGeneral"),
                             UIManager.getFont("FaddingLabel.font"));

    lblLongDescription = new JLabel();
    lblLongDescription.setText(res.getString("lblLongDescription_Text"));
    // The button's action listener does nothing, and the button is not added to any panel in this
    // class.
    JButton btnSaveStrings = new JButton("Save translated strings");
    btnSaveStrings.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ev) {
      }
    });
    
    txtLongDescription = new JABSDescriptionField();
    txtLongDescription.setNotNull(true);
    txtLongDescription.setNoOfChars(60);
    txtLongDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblLongDescription.setLabelFor(txtLongDescription);
    txtLongDescription.addActionListener(myActionListener);
    // Leaving the long description copies it to the descriptions tab.
    txtLongDescription.addFocusListener(new java.awt.event.FocusListener(){
      public void focusGained(FocusEvent e)
      {
      }
      public void focusLost(FocusEvent e)
      {
        onFocusLostLongDescription(e);
      }
    });

    lblShortDescription = new JLabel();
    lblShortDescription.setText(res.getString("lblShortDescription_Text"));
    txtShortDescription = new JABSStringTextField();
    txtShortDescription.setNotNull(false);
    txtShortDescription.setNoOfChars(6);
    txtShortDescription.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    lblShortDescription.setLabelFor(txtShortDescription);

    lblRegistrationUnit = new JLabel();
    lblRegistrationUnit.setText(res.getString("lblRegistrationUnit_Text"));
    // Registration units are loaded once here and are required.
    cmbRegistrationUnit = RegistrationUnitComboBox.createComboBox();
    cmbRegistrationUnit.refresh();
    cmbRegistrationUnit.setNotNull(true);
    cmbRegistrationUnit.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblRegistrationUnit.setLabelFor(cmbRegistrationUnit);

    lblProductGroup = new JLabel();
    lblProductGroup.setText(res.getString("lblProductGroup_Text"));
    // Product groups are required, so the form cannot be saved without one.
    cmbProductGroup = ProductGroupComboBox.createComboBox(null);
    cmbProductGroup.setNotNull(true);
    cmbProductGroup.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblProductGroup.setLabelFor(cmbProductGroup);
    // The product group combo reports a "default" request and new descriptions through property
    // changes.
    cmbProductGroup.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equalsIgnoreCase("default")) {
          onDefaultRegistrationUnit();
        }
        if (e.getPropertyName().equalsIgnoreCase("description")) {
          // The new description is copied only when the long description label has empty text; the
          // caret is then moved to the end of the field.
          if (lblLongDescription.getText() != null && lblLongDescription.getText().length() == 0)
          {
            txtLongDescription.setText((String)e.getNewValue());
            txtLongDescription.requestFocus();
            txtLongDescription.setCaretPosition(txtLongDescription.getText().length());
          }
        }
        
      }
    });

    lblWeighingCategory = new JLabel();
    lblWeighingCategory.setText(res.getString("lblWeighingCategory_Text"));
    // Weighing category is optional and shown only for products.
    cmbWeighingCategory = WeighingCategoryComboBox.createComboBox(true);
    cmbWeighingCategory.setNotNull(false);
    cmbWeighingCategory.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblWeighingCategory.setLabelFor(cmbWeighingCategory);

    lblMerchandiseType = new JLabel();
    lblMerchandiseType.setText(res.getString("lblMerchandiseType_Text"));
    // The merchandise type options come from MerchandiseTypeRBBtnGroupModel.
    cmbMerchandiseType = new MerchandiseTypeRBBtnGroupModel().createComboBox();
    lblMerchandiseType.setLabelFor(cmbMerchandiseType);

    lblSpecification = new JABSFaddingLabel(res.getString("titleSpecification"),
          UIManager.getFont("FaddingLabel.font"));

    lblBilling = new JABSFaddingLabel(res.getString("titleBilling"),
                             UIManager.getFont("FaddingLabel.font"));

    lblColor = new JLabel();
    lblColor.setText(res.getString("cmbColor_Text"));
    // Colors and fabrics are required; mapObjectToScreen and MyActionListener reload them
    // according to the merchandise type.
    cmbColor = ColorComboBox.createComboBox(true);
    cmbColor.setNotNull(true);
    cmbColor.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblColor.setLabelFor(cmbColor);

    lblFabric = new JLabel();
    lblFabric.setText(res.getString("cmbFabric_Text"));
    cmbFabric = FabricComboBox.createComboBox();
    cmbFabric.setNotNull(true);
    cmbFabric.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblFabric.setLabelFor(cmbFabric);

    lblWashingProcess = new JLabel();
    lblWashingProcess.setText(res.getString("cmbWashingProcess_Text"));
    cmbWashingProcess = WashingProcessComboBox.createComboBox();
    // Option 5 loads the full list of washing processes
    if (cmbMerchandiseType.getSelectedOption() != 5) {
      cmbWashingProcess.refresh((byte)0);
    }
    else {
      cmbWashingProcess.refresh();
    }
    cmbWashingProcess.setNotNull(true);
    cmbWashingProcess.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    cmbWashingProcess.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent ev){
        cmbWashingProcessOnActionPerformed(ev);
      }
    });
    lblWashingProcess.setLabelFor(cmbWashingProcess);

    txtParentProduct = new JABSRedisplayField();
    txtParentProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);


    lblSupplier = new JLabel();
    lblSupplier.setText(res.getString("cmbSupplier_Text"));
    cmbSupplier = SupplierComboBox.createComboBox();
    // Suppliers are loaded with the smaller info set.
    cmbSupplier.refreshSmallInfo(true);
    cmbSupplier.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblSupplier.setLabelFor(cmbSupplier);

    lblPurchasingCharacteristics = new JABSFaddingLabel(res.getString("lblPurchasingCharacteristics"),
                             UIManager.getFont("FaddingLabel.font"));

    lblMRPCode = new JLabel();
    lblMRPCode.setText(res.getString("lblMRPCode"));
    cmbMRPCode = MRPCodeComboBox.createComboBox();
    // An empty MRP list disables the combo at once, which also turns off the MRP checks in
    // validateObject.
    cmbMRPCode.refresh(true);
    if (cmbMRPCode.getModel().getSize() <= 0) {
      cmbMRPCode.setEnabled(false);
    }
    // Only SELECTED events are forwarded, so deselecting the previous code does not change the
    // active flag.
    cmbMRPCode.addItemListener(new java.awt.event.ItemListener(){
      public void itemStateChanged(ItemEvent ev) {
        if ( ev.getStateChange() == ItemEvent.SELECTED )
          cmbMRPCodeItemStateChanged(ev);
      }
    });
    lblMRPCode.setLabelFor(cmbMRPCode);

    lblEmblemSpecification = new JLabel();
    lblEmblemSpecification.setText(res.getString("lblEmblemSpecification"));
    txtEmblemSpecification = new EmblemSpecificationField();
    txtEmblemSpecification.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblEmblemSpecification.setLabelFor(txtEmblemSpecification);
    cbAutoReplacement = new JABSCheckBox(res.getString("cbAutomatic_Replacement"));
    cbAutoReplacement.addItemListener(myItemListener);
    // Real field with 5 digits and 2 fraction digits.
    txtAutoReplacement = new JABSRealTextField(5,2 );
    txtAutoReplacement.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtAutoReplacement.setFractionDigits(2);

    lblMinTurnAround = new JLabel();
    lblMinTurnAround.setText(res.getString("lblMinTurnAround_Text"));
    txtMinTurnAround = new JABSRealTextField(5, 2);
    txtMinTurnAround.setFractionDigits(2);
    txtMinTurnAround.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblMinTurnAround.setLabelFor(txtMinTurnAround);

    lblProductRanking = new JLabel();
    lblProductRanking.setText(res.getString("lblRanking"));
    cmbProductRanking = ProductRankingComboBox.createComboBox();
    cmbProductRanking.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblProductRanking.setLabelFor(cmbProductRanking);

    cbInvoiceAdjustment = new JABSCheckBox(res.getString("cbInvoice_Adjustment"));
    
    lblTaxGroup = new JLabel();
    lblTaxGroup.setText( res.getString("lblTaxGroup"));
    cmbTaxGroup = TaxGroupComboBox.createComboBox();
    cmbTaxGroup.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblTaxGroup.setLabelFor(cmbTaxGroup);

    lblInvoiceColumn = new JLabel();
    lblInvoiceColumn.setText(res.getString("cmbInvoiceColumn"));
    // The invoice column combo is always created, but labelled and sized only when the setting is
    // on.
    cmbInvoiceColumn = new InvoiceColumnComboBox();
    if (useInvoiceColumn) {
      lblInvoiceColumn.setLabelFor(cmbInvoiceColumn);
      cmbInvoiceColumn.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    }
    
    // cbSizeSplit exists only with the size split module, and every later use checks
    // hasSoilCountSizeSplit.
    if (hasSoilCountSizeSplit) {
        cbSizeSplit = new JABSCheckBox(res.getString("cbSizeSplit"));
    }
    
   
  }

	
	
	
	/**
	 * Focus listener for the document chooser button. Gaining focus runs findDocument(true) unless
	 * the source is the name field, and always marks the record as changed.
	 */
	private class MyFocusAdapterChooserBtn extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			if(e.getSource()!=txtDocumentName)
				findDocument(true);
			
			setSomethingChanged(true);
		}
	}

	
	/**
	 * Pre-wash options with values 1 and 2, the values mapScreenToObject stores as the allow
	 * pre-wash setting.
	 */
	private class RBAllowPreWash extends ABSRBBtnGroupModel{
		
		public RBAllowPreWash(){
			super();
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0]=1;
			optionText[0]=res.getString("rbAllowPreWashDefault");
			optionValues[1]=2;
			optionText[1]=res.getString("rbAllowPreWashFixed");
		}
		
	}

	
	/**
	 * Deliver-from options 0 and 1, shared by the three deliver-from combos. When the picklist box
	 * is cleared, MyCBListener resets the packing note combo to 0 and the other two to 1.
	 */
	private class DeliverFromGroupModel extends ABSRBBtnGroupModel {
		public DeliverFromGroupModel() {
			super();
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0]=0;
			optionText[0]=res.getString("rbDeliverFrom_ActiveStock");
			optionValues[1]=1;
			optionText[1]=res.getString("rbDeliverFrom_PassiveStock");
		}
	}

	
		
	/**
	 * Creates the remark tab controls: a remark text of up to 5000 characters and the attached
	 * document fields.
	 */
	private void initializeRemark(){
		
		// Desc"Bemerkung"
		lblRemark = new JLabel();
		lblRemark.setText(res.getString("lblRemark"));
		
		// Text field for remark
		txtRemark = new JABSTextArea(50, 50);
		// The remark is limited to 5000 characters and is optional.
		txtRemark.setNoOfChars(5000);
		txtRemark.setNotNull(false);
		txtRemark.setEnabled(true);
		txtRemark.setPreferredSize(new Dimension(275, 80));
		
		
		lblAdditionalInfo = new JABSFaddingLabel();
		lblAdditionalInfo.setText(res.getString("lblAdditionalInfo_Text"));
		
		// Ticking the document box enables the name field and shows the choose and open buttons.
		// Clearing it empties the name, which makes mapScreenToObject drop the product info.
		cbDocument = new JABSCheckBox();
		cbDocument.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				txtDocumentName.setEnabled(cbDocument.isSelected());
				if(!cbDocument.isSelected()){
					txtDocumentName.setText("");
				}
				btnChooseDocument.setVisible(cbDocument.isSelected());
				btnOpenDocument.setVisible(cbDocument.isSelected());
				
				setSomethingChanged(true);
			}
		});
		
		
		// The name is filled by the chooser; focusing it marks the record as changed.
		txtDocumentName = new JABSStringTextField();
		txtDocumentName.setEnabled(false);
		txtDocumentName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtDocumentName.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e){
				setSomethingChanged(true);
			}
		});
		
		// The chooser's action marks the record as changed when findDocument reports success,
		// which it always does.
		btnChooseDocument=new ABSFileChooserButton(){
			public void actionPerformed(ActionEvent e) {
				if(findDocument(true)){
					setSomethingChanged(true);
				}
			}
		};
		
		btnChooseDocument.setTitle(res.getString("btnChooseSizeChart_Title"));
		
		MyFocusAdapterChooserBtn faBtn = new MyFocusAdapterChooserBtn();
		// documentPath is null until loadDocument sets it, so the first dialog opens at the
		// chooser's default location.
		btnChooseDocument.setStartedLocation(documentPath);
		// The chooser writes the chosen file name into txtDocumentName.
		btnChooseDocument.setSyncronizeTextField(txtDocumentName);
		btnChooseDocument.setNoFilter();
		btnChooseDocument.addFocusListener(faBtn);
		btnChooseDocument.setPreferredSize(new Dimension(20, 20));
		
		// The open button opens the file named in txtDocumentName; pressing it also marks the
		// record as changed.
		btnOpenDocument = new JABSOpenButton();
		btnOpenDocument.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/next.gif")); //$NON-NLS-1$
		btnOpenDocument.setTextFieldForFile(txtDocumentName);
		btnOpenDocument.setPreferredSize(new Dimension(20, 20));
		btnOpenDocument.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSomethingChanged(true);
			}
		});
	}

	
	
	/**
	 * Creates the web remark label and text area, also limited to 5000 characters.
	 */
	private void initializeRemarkForWeb() {
		
		// Desc"Bemerkung f√ºr Web Bestellung"
		lblRemarkForWeb = new JLabel();
		lblRemarkForWeb.setText(res.getString("lblRemarkForWeb"));
		
		// Text field for remark
		txtRemarkForWeb = new JABSTextArea(50, 50);
		txtRemarkForWeb.setNoOfChars(5000);
		txtRemarkForWeb.setNotNull(false);
		txtRemarkForWeb.setEnabled(true);
		txtRemarkForWeb.setPreferredSize(new Dimension(275, 80));		
	}

	
	
	protected void initializeFinishingMethod() {
		
		// Each child table receives this form as its owner.
		finishingMethodTable = new ProductFinishingMethodTable(this);
		finishingMethodTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
	}

	
	
	protected void initializeProductCatalog() {
		
		
		productCatalogTable = new ProductCatalogueTable(this);
		productCatalogTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
	}

	
	
	protected void initializeWashingProcess() {
		
		washingProcessTable = new ProductWashingProcessTable(this);
		washingProcessTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
	}

	
	/**
	 * Returns the default washing process chosen in the general section, or null.
	 */
	public WashingProcess getDefaultWashingProcess() {
		
		return (WashingProcess) cmbWashingProcess.getSelectedItem();
	}

	
	/**
	 * Creates the logistics controls: pack sequence and amount, max washes or treatment check,
	 * exchange, soil count and put-up methods, pool and charge loss, mounting and grade settings,
	 * stockroom and pre-wash.
	 */
	protected void initializeLogistics() {
		
		lblLogistics = new JABSFaddingLabel(res.getString("titleLogistics"),UIManager.getFont("FaddingLabel.font")); //$NON-NLS-1$ //$NON-NLS-2$
		
		//Desc "Packlistennummer"
		lblPackSequence = new JLabel();
		lblPackSequence.setText(res.getString("lblPackSequence_Text")); //$NON-NLS-1$
		//Spinner Ast Area/Box 
		spPackSequence = new JABSSpinField();
		spPackSequence.setNotNull(true);
		// Pack sequence accepts 0 to 999999.
		spPackSequence.setMinMaxValues(0, 999999);
		lblPackSequence.setLabelFor(spPackSequence);
		spPackSequence.setLabel(lblPackSequence.getName());
		spPackSequence.setLabel(res.getString("lblPackSequence_Text"));
		
		//Desc "Anzahl Art/Kasten"
		lblPackAmount = new JLabel();
		lblPackAmount.setText(res.getString("lblPackAmount_Text")); //$NON-NLS-1$
		//Spinner Packs 
		spPackAmount = new JABSSpinField();
		spPackAmount.setNotNull(true);
		// Pack amount accepts 1 to 999.
		spPackAmount.setMinMaxValues(1, 999);
		lblPackAmount.setLabelFor(spPackAmount);
		spPackAmount.setLabel(lblPackAmount.getName());
		spPackAmount.setLabel(res.getString("lblPackAmount_Text")); //$NON-NLS-1$
		
		// check box max Washes
		cbMaxWashes = new JABSCheckBox(res.getString("cbMaxWashes")); //$NON-NLS-1$
		cbMaxWashes.addItemListener(myItemListener);
		
		//spinner for max washes
		spMaxWashes = new JABSSpinField();
		// The 0 to 999 range applies while the box is clear; MyItemListener switches it to 1 to
		// 999.
		spMaxWashes.setMinMaxValues(0,999);
		spMaxWashes.setLabel(res.getString("cbMaxWashes"));
		
		//cbTreatmentCkeck
		cbTreatmentCheckScheme = new JABSCheckBox(res.getString("lblTreatmentCheckScheme"));
		cbTreatmentCheckScheme.addItemListener(myItemListener);
		// The treatment check scheme is laid out only when USETREATMENTCHECK is 1.
		cmbTreatmentCheckScheme = TreatmentCheckComboBox.createComboBox();
		
		
		lblExchangeMethod = new JLabel();
		lblExchangeMethod.setText(res.getString("cmbExchangeMethod"));
		// The exchange and soil count option lists come from ProductTableModel.
		cmbExchangeMethod = ProductTableModel.createExchangeMethodRBGroupModel().createComboBox();
		cmbExchangeMethod.setNotNull(true);
		lblExchangeMethod.setLabelFor(cmbExchangeMethod);
		
		lblSoilCountMethod = new JLabel();
		lblSoilCountMethod.setText(res.getString("cmbSoilCountMethod")); //$NON-NLS-1$
		cmbSoilCountMethod = ProductTableModel.createProductSoilCountedRBGroupModel().createComboBox();
		lblSoilCountMethod.setLabelFor(cmbSoilCountMethod);
		cmbSoilCountMethod.setNotNull(true);
		
	
		
		lblFinishingCode = new JLabel();
		lblFinishingCode.setText(res.getString("lblFinishingCode"));
		cmbFinishingCode=FinishingCodeComboBox.createComboBox();
		cmbFinishingCode.refresh(true); 
		cmbFinishingCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblFinishingCode.setLabelFor(cmbFinishingCode);
		
		lblFulfillmentGroup = new JLabel();
		lblFulfillmentGroup.setText(res.getString("lblFulfillmentGroup"));
		txtFulfillmentGroup = new JABSNumberTextField();
		txtFulfillmentGroup.setPositive(true);
		txtFulfillmentGroup.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblFulfillmentGroup.setLabelFor(txtFulfillmentGroup);
		
		// Desc "Usage Related to"
		cbOccupancyRelated= new JABSCheckBox(res.getString("cbUsage_Related_to")); //$NON-NLS-1$
		
		// Desc "Record Passive Stock"
		cbRecordPassiveStock= new JABSCheckBox(res.getString("cbRecord_Passive_Stock")); //$NON-NLS-1$
		// Recording passive stock disables the mounting product and picklist boxes. The null
		// checks allow for these boxes not existing yet.
		cbRecordPassiveStock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if(cbMountingProduct != null)
					cbMountingProduct.setEnabled(!cbRecordPassiveStock.isSelected());
				if(cbShowOnPicklistRsc != null)
					cbShowOnPicklistRsc.setEnabled(!cbRecordPassiveStock.isSelected());
			}
		});
		

		
		cbUniquePoolAllowed = new JABSCheckBox(res.getString("cbUniquePoolAllowed")); //$NON-NLS-1$
		// Unique pool items enable charge loss, and with BDE also the provision group, outside
		// inquiry.
		cbUniquePoolAllowed.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				cbChargeLoss.setEnabled(  
						((JABSCheckBox)e.getSource()).isSelected() && !isInquiryMode());
				if(lblDefaultProvisionGroup!=null) lblDefaultProvisionGroup.setEnabled(  
						((JABSCheckBox)e.getSource()).isSelected() && hasBDE && !isInquiryMode());
				if(cmbDefaultProvisionGroup!=null) cmbDefaultProvisionGroup.setEnabled(  
						((JABSCheckBox)e.getSource()).isSelected() && hasBDE && !isInquiryMode() );
			}
			
		});
		
		cbChargeLoss= new JABSCheckBox(res.getString("cbChargeLoss")); //$NON-NLS-1$
		// At creation charge loss follows the still-cleared unique pool box, so it starts
		// disabled.
		cbChargeLoss.setEnabled( cbUniquePoolAllowed.isSelected() && !isInquiryMode());
		
		//cmbPutUpType
		lblPutUpType = new JLabel();
		lblPutUpType.setText(res.getString("cmbPutUpType"));
		// Put-up option 4 is hidden without MAT storage; validateObject also forbids option 4
		// together with storing in the active location.
		cmbPutUpType = ProductTableModel.createPutUpTypeRBGroupModel().createComboBox();
		if(!useMatStorage)
			cmbPutUpType.setOptionVisible(4, false);
		cmbPutUpType.setNotNull(true);
		lblPutUpType.setLabelFor(cmbPutUpType);
		
		//cbStoreInActiveLocation
		cbStoreInActiveStockLocation= new JABSCheckBox(res.getString("cbStoreInActiveStockLocation")); //$NON-NLS-1$
		
		
		//cbConfirmProductPda
		cbConfirmProductOnPda=new JABSCheckBox(res.getString("cbConfirmProductOnPda"));	 //$NON-NLS-1$
		
		//cbMountingProduct
		cbMountingProduct =  new JABSCheckBox(res.getString("lblMountingOrder")); //$NON-NLS-1$
		
		//cbShowOnMountingOrder
		cbShowOnMountingOrder =  new JABSCheckBox(res.getString("showOnMountingOrder")); //$NON-NLS-1$
		
		//cbShowOnDismountingOrder
		cbShowOnDismountingOrder =  new JABSCheckBox(res.getString("showOnDismountingOrder")); //$NON-NLS-1$
		
		//cbShowOnPicklistRsc
		cbShowOnPicklistRsc =  new JABSCheckBox(res.getString("showOnPicklistRsc")); //$NON-NLS-1$
		
		cbUseGradeCategoryDefect = new JABSCheckBox(res.getString("lblUseGrade"));
		// cbListener handles the grade category, picklist, unique pool and lot number boxes.
		cbUseGradeCategoryDefect.addItemListener(cbListener);
		

		cbShowOnPicklistRsc.addItemListener(cbListener);
		cbUniquePoolAllowed.addItemListener(cbListener);

		lblDefaultReturnGrade = new JLabel();
		lblDefaultReturnGrade.setText(res.getString("lblDefaultReturnGrade")); //$NON-NLS-1$
		cmbQualityGrade = QualityGradeComboBox.createComboBox();
		lblDefaultReturnGrade.setLabelFor(cmbQualityGrade);
		cmbQualityGrade.setNotNull(false);
			
		
		// The mounting and grade boxes are created always but visible only with the WASHROOM
		// module.
		cbMountingProduct.setVisible(hasWashRoom);
		cbShowOnMountingOrder.setVisible(hasWashRoom);
		cbShowOnDismountingOrder.setVisible(hasWashRoom);
		cbShowOnPicklistRsc.setVisible(hasWashRoom);
		cbUseGradeCategoryDefect.setVisible(hasWashRoom);
		
		if(hasWashRoom){
			
			// These controls are created only with the WASHROOM module, and every later use is
			// inside a hasWashRoom check.
			lblFirstDelivery = new JLabel();
			lblFirstDelivery.setText(res.getString("lblMountedDelivery"));
			spFirstDelivery = new JABSSpinField();
			spFirstDelivery.setNotNull(true);
			// The first delivery percentage accepts 1 to 100 and starts at 100, the same value
			// stored when the module is absent.
			spFirstDelivery.setMinMaxValues(1, 100);
			spFirstDelivery.setIntValue(100);
			lblFirstDelivery.setLabelFor(spFirstDelivery);
			spFirstDelivery.setLabel(lblPackSequence.getName());
			spFirstDelivery.setLabel(res.getString("lblMountedDelivery"));

			lblDefaultSalesGrade = new JLabel();
			lblDefaultSalesGrade.setText(res.getString("lblDefaultSalesGrade"));
			cmbSalesGrade = QualityGradeComboBox.createComboBox();

			lblDefaultMountingGrade = new JLabel();
			lblDefaultMountingGrade.setText(res.getString("lblDefaultMountingGrade"));		
			
			lblPercent = new JLabel();
			lblPercent.setText("%");
			
			cmbMountingGrade = QualityGradeComboBox.createComboBox();
		}
		
		lblPackingNoteDeliverFrom = new JLabel();
		lblPackingNoteDeliverFrom.setText(res.getString("lblPackingNoteDeliverFrom"));	
		cmbPackingNoteDeliverFrom = (new DeliverFromGroupModel()).createComboBox();
			
		lblMountingDeliverFrom = new JLabel();
		lblMountingDeliverFrom.setText(res.getString("lblMountingDeliverFrom"));	
		cmbMountingDeliverFrom = (new DeliverFromGroupModel()).createComboBox();
		
		lblSalesNoteDeliverFrom = new JLabel();
		lblSalesNoteDeliverFrom.setText(res.getString("lblSalesNoteDeliverFrom"));	
		cmbSalesNoteDeliverFrom = (new DeliverFromGroupModel()).createComboBox();
		

		
		// The central stock flag is read here, not in loadModulesInfo; a failure is only logged.
		hasCentralStock=false;		
		try {
			hasCentralStock=ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK"); //$NON-NLS-1$
		} catch(Exception e) {
			ExceptionHandler.handleWithLogOnly(e,e.getMessage());
		}
		
		if (hasCentralStock) {
			
			lblStockroom = new JABSFaddingLabel();
			lblStockroom.setText(res.getString("lblDefStockroom_Text"));
			
			// The default stockroom box enables its label, the combo and the fixed box.
			cbStockroom = new JABSCheckBox();
			cbStockroom.setText(res.getString("cbDefStockroom_Text"));
			cbStockroom.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					lblStockroomDefault.setEnabled(cbStockroom.isSelected());
					cbFixedStockroom.setEnabled(cbStockroom.isSelected());
					cmbStockroom.setEnabled(cbStockroom.isSelected());
					
				}
			});
			
					
			cmbStockroom = StockRoomComboBox.createComboBox();
			// Choosing a stockroom ticks fixed when a codeable entry is selected, and clears it
			// otherwise.
			cmbStockroom.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					cbFixedStockroom.setSelected(cmbStockroom.getSelectedCodeable()!=null);
					
				}
			});
			cmbStockroom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			
			lblStockroomDefault = new JLabel();
			lblStockroomDefault.setText(res.getString("lblDefStockroom_Text"));
			lblStockroomDefault.setLabelFor(cmbStockroom);
			
			cbFixedStockroom = new JABSCheckBox();
			cbFixedStockroom.setText(res.getString("lblFixed_Text"));
			
	
		}
		
		// Pre-wash buttons are enabled only while the box is ticked and the form is not in
		// inquiry.
		cbAllowPreWash=new JABSCheckBox(res.getString("cbAllowPreWash"));
		cbAllowPreWash.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				btnGroupAllowPreWash.getRBButton(1).setEnabled(cbAllowPreWash.isSelected() && !isInquiryMode());
				btnGroupAllowPreWash.getRBButton(2).setEnabled(cbAllowPreWash.isSelected() && !isInquiryMode());
			}
		});
		
		// Built from RBAllowPreWash, so the buttons carry values 1 and 2.
		btnGroupAllowPreWash = (new RBAllowPreWash()).createABSRBBtnGroup();
		
		// Selecting the fixed option marks the record as changed.
		btnGroupAllowPreWash.getRBButton(2).addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				setSomethingChanged(true);
			}
		});
	}

	/**
	 * Creates the size tab controls: size type, special and alternative size boxes, three
	 * modification groups, volume units, theoretical weight, the size table and the optional BDE
	 * and LST fields.
	 */
	protected void initializeSizes() {
				
		// Desc "Sizes"
		lblSizeTitle = new JABSFaddingLabel(res.getString("titleSize"),UIManager.getFont("FaddingLabel.font")); //$NON-NLS-1$ //$NON-NLS-2$
		
		//Desc "Size type combo"
		lblSizeType = new JLabel();
		lblSizeType.setText(res.getString("cmbSizeType_Text")); //$NON-NLS-1$
		cmbSizeType = SizeTypeComboBox.createComboBox();
		// The size type change is handled by myActionListener, which locks the size table while no
		// type is chosen.
		cmbSizeType.refresh(1);
		cmbSizeType.setNotNull(true);
		cmbSizeType.addActionListener(myActionListener);
		cmbSizeType.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
		lblSizeType.setLabelFor(cmbSizeType);
	
		cbAllowSpecialSize= new JABSCheckBox(res.getString("cbAllow_Special_Sizes")); //$NON-NLS-1$
		cbAllowAlternativeSizeReservation= new JABSCheckBox(res.getString("cbAllow_AlternativeSizeReservation")); //$NON-NLS-1$
		
		
		// Three slots labelled 1 to 3, matching sequence numbers 1 to 3.
		lblModificationGroup = new JLabel[3];
		cmbModificationGroup =  new ModificationGroupComboBox[3];
		for(int i=0; i<cmbModificationGroup.length; i++) {
			lblModificationGroup[i] = new JLabel();
			lblModificationGroup[i].setText(res.getString("cmbModificationGroup_Text")+" "+String.valueOf(i+1)); //$NON-NLS-1$ //$NON-NLS-2$
			cmbModificationGroup[i] = ModificationGroupComboBox.createComboBox();
			cmbModificationGroup[i].refresh();
			cmbModificationGroup[i].setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			cmbModificationGroup[i].setNotNull(false);
			lblModificationGroup[i].setLabelFor(cmbModificationGroup[i]);
		}
		
		
		lblVolumeUnits = new JLabel();
		// With LEANLIFT the same spinner is labelled as the maximum number per location.
		lblVolumeUnits.setText(hasLEANLIFT?res.getString("spMaxNumberPerLocation"):res.getString("lblVolumeUnits_Text")); //$NON-NLS-1$ //$NON-NLS-2$
		spVolumeUnits = new JABSSpinField();
		spVolumeUnits.setNotNull(true);
		spVolumeUnits.setMinMaxValues(1, 999);
		spVolumeUnits.setLabel(lblVolumeUnits.getName());
		lblVolumeUnits.setLabelFor(spVolumeUnits);
		spVolumeUnits.setLabel(hasLEANLIFT?res.getString("spMaxNumberPerLocation"):res.getString("lblVolumeUnits_Text")); //$NON-NLS-1$ //$NON-NLS-2$
		
		
		//theoretical weight label
		lblTheoreticalWeight = new JLabel();
		lblTheoreticalWeight.setText(res.getString("lblTheoreticalWeight_Text")); //$NON-NLS-1$
	
		//theoretical weight field
		txtTheoreticalWeight = new JABSRealTextField(15,4);
		txtTheoreticalWeight.setPositive(true);
		txtTheoreticalWeight.setNotNull(true);
		lblTheoreticalWeight.setLabelFor(txtTheoreticalWeight);
		
		 //Size Table Model 
		sizeTable = new ProductSizeTable(this);
		sizeTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
		// The size table's model listener updates the size split box as rows change.
		sizeTable.getTableModel().addTableModelListener(new MyTableModelListener());
		
		
		// The provision group combo lists only active groups and exists only with BDE.
		if(hasBDE) {
			lblDefaultProvisionGroup=new JLabel();
			lblDefaultProvisionGroup.setText(res.getString("cmbDefaultProvisionGroup_Text")); //$NON-NLS-1$			
			cmbDefaultProvisionGroup=ProvisionGroupComboBox.createComboBox();
			cmbDefaultProvisionGroup.refreshForActive();
			cmbDefaultProvisionGroup.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
			lblDefaultProvisionGroup.setLabelFor(cmbDefaultProvisionGroup);
		}
		
		
		// Square meters take 8 digits with 3 fractions and exist only in LST databases.
		if(isLST){
			lblSquareMeters = new JLabel();
			lblSquareMeters.setText(res.getString("lblSquareMeters_Text")); //$NON-NLS-1$
			txtSquareMeters = new JABSRealTextField(8, 3);
			txtSquareMeters.setPositive(true);
			lblSquareMeters.setLabelFor(txtSquareMeters);
			
		}
		
	}

    /**
     * Four allowed-contents options with values 0 to 3, used for cmbAllow.
     */
    private class PackTypeAllowComboModel extends ABSRBBtnGroupModel
    {
        public PackTypeAllowComboModel()
        {
            super();

            this.optionValues = new int[4];
            this.optionText = new String[4];

            optionValues[0] = 0;
            optionText[0] = res.getString("rb1Allow");

            optionValues[1] = 1;
            optionText[1] = res.getString("rb2Allow");

            optionValues[2] = 2;
            optionText[2] = res.getString("rb3Allow");

            optionValues[3] = 3;
            optionText[3] = res.getString("rb4Allow");

        }
    }

    
    /**
     * Four pack type options with values 0 to 3. Elsewhere 0 means no pack, 1 and 2 count as packs
     * for weight display, and 2 and 3 carry OR pack details.
     */
    private class RBPackType extends ABSRBBtnGroupModel
    {

        public RBPackType()
        {
            super();

            this.optionValues = new int[4];
            this.optionText = new String[4];

            optionValues[0] = 0;
            optionText[0] = res.getString("rb1Pack");

            optionValues[1] = 1;
            optionText[1] = res.getString("rb2Pack");

            optionValues[2] = 2;
            optionText[2] = res.getString("rb3Pack");

            optionValues[3] = 3;
            optionText[3] = res.getString("rb4Pack");
        }
    }

    /**
     * Creates the pack tab controls: the pack box, ORS pack type, lot number, allowed contents, OR
     * pack details, pack totals and the contents table.
     */
    protected void initializePack() {

        panelPack = new ABSGridBagPanel();

        cbPack = new JABSCheckBox(res.getString("cbPack_Product"));
        // Toggling the pack box switches the pack table's access through MyItemListener.
        cbPack.addItemListener(myItemListener);

        lblPackType = new JLabel(res.getString("lblPackType"));

        // The pack type group's action listener does nothing.
        rbPackType = new RBPackType().createABSRBBtnGroup();
        rbPackType.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            }
        });

        cbLotNo = new JABSCheckBox(res.getString("lblLotNo"));

        // Lot number and unique pool exclude each other through cbListener.
        cbLotNo.addItemListener(cbListener);

        lblAllow = new JLabel(res.getString("lblAllow"));

        cmbAllow = new PackTypeAllowComboModel().createComboBox();

        cmbAllow.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        cbAllowORAsContents = new JABSCheckBox(res.getString("cbAllowORAsContents"));

        lblORPackInformation = new JABSFaddingLabel(res.getString("lblORPackInformation"),
                                                                   UIManager.getFont("FaddingLabel.font"));
        cbSterile = new JABSCheckBox(res.getString("lblSterile"));

        // A sterile pack shows and requires a sterilization process; a non-sterile one hides it.
        cbSterile.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                lblSterilizationProcess.setVisible(cbSterile.isSelected());
                cmbSterilizationProcess.setVisible(cbSterile.isSelected());
                cmbSterilizationProcess.setNotNull(cbSterile.isSelected());
            }

        });

        lblSterilizationProcess = new JLabel(res.getString("lblSterilizationProcess"));
        lblSterilizationProcess.setHorizontalAlignment(SwingConstants.LEFT);

        // Sterilization processes are limited to active treatment types of type 1.
        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("active", 1, "Y", 9);
        sc.addCondition("treatmenttypetype", 1, Integer.valueOf(1), 9);

        cmbSterilizationProcess = TreatmentTypeComboBox.createComboBox(sc);
        cmbSterilizationProcess.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblSterilizationProcess.setLabelFor(cmbSterilizationProcess);

        lblMinimumActiveStock = new JLabel();
        lblMinimumActiveStock.setText(res.getString("lblMinimumActiveStock"));
        spMinimumActiveStock = new JABSSpinField();
        spMinimumActiveStock.setNotNull(true);
        // Minimum active stock accepts 0 to 9999 and is required.
        spMinimumActiveStock.setMinMaxValues(0, 9999);
        spVolumeUnits.setLabel(lblVolumeUnits.getName());
        lblMinimumActiveStock.setLabelFor(spMinimumActiveStock);

        lblExpirationCode = new JLabel(res.getString("lblExpirationCode"));
        lblExpirationCode.setHorizontalAlignment(SwingConstants.LEFT);

        cmbExpirationCode = ExpirationCodeComboBox.createComboBox();
        cmbExpirationCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblExpirationCode.setLabelFor(cmbExpirationCode);

        lblAssemblyLabelLayout = new JLabel(res.getString("lblAssemblyLabelLayout"));

        // The assembly label layout list uses layout kind 4, the same kind mapObjectToScreen
        // reloads in mode 3.
        cmbAssemblyLabelLayout = LabelLayoutComboBox.createComboBox(4);
        cmbAssemblyLabelLayout.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblAssemblyLabelLayout.setLabelFor(cmbAssemblyLabelLayout);

        lblTotalPackWeight = new JLabel(res.getString("lblTotalPackWeight"));
        txtTotalPackWeight = new JABSRealTextField(14, 4);
        // The total pack weight is read-only; it is either computed from the contents or taken
        // from the product.
        txtTotalPackWeight.setEditable(false);

        lblPackVolumeUnits = new JLabel(res.getString("lblPackVolumeUnits"));
        // Pack volume units take 9 digits with 5 fractions; mapObjectToScreen makes the field
        // editable for ERP integration 0.
        txtPackVolumeUnits = new JABSRealTextField(9, 5);

        packTable = new PackContentsTable(this);
        packTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
        // The pack table's model listener recomputes the pack weight and cbPack's state as
        // contents change.
        packTable.getTableModel().addTableModelListener(new MyTableModelListener());

    }

    /**
     * Creates the image selector and picture area; runs on the second helper thread.
     */
    protected void initializePicture()
    {
        lblImageTitle = new JABSFaddingLabel(res.getString("titleImage"), UIManager.getFont("FaddingLabel.font"));
        lblImage = new JLabel(); lblImage.setText(res.getString("btnLoadImage"));
        cmbImage = ImageComboBox.createComboBox(1);
        cmbImage.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblImage.setLabelFor(cmbImage);
        cmbImage.addActionListener(myActionListener); 
        // The picture starts empty; paintImage sets it from the selection.
        lblPaintImage = new JABSScrollablePicture(null);
    }

    
    protected void initializeForeignDescriptions()
    {
        // Short foreign descriptions are limited to 30 characters, matching txtDescription.
        descriptionsGrid = new JABSDescriptionsGrid();

        descriptionsGrid.setDescriptionLength(30);

        lblLongDescriptionR = new JLabel();
        lblLongDescriptionR.setText(res.getString("lblLongDescription_Text"));
        txtLongDescriptionR = new JABSRedisplayField();
        txtLongDescriptionR.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblLongDescriptionR.setLabelFor(txtLongDescriptionR);

        longDescriptionsGrid = new JABSDescriptionsGrid();

        // Long foreign descriptions are limited to 60 characters, matching txtLongDescription.
        longDescriptionsGrid.setDescriptionLength(60);

        descriptionsGrid.setPreferredSize(ABSGridBagPanel.HUGE_FIELD);
        longDescriptionsGrid.setPreferredSize(ABSGridBagPanel.HUGE_FIELD);

        descriptionsGrid.getTable().getModel().addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
            }
        });
    }

    /**
     * Creates only the special tab controls of active modules and settings. jbInitSpecial lays
     * them out under the same conditions, and mapping code reads them only under those conditions.
     */
    protected void initializeSpecial()
    {
        lblSpecialTitle = new JABSFaddingLabel(res.getString("titleSpecial"),
                                                           UIManager.getFont("FaddingLabel.font"));

        // The MIS product is required whenever the MIS interface is active.
        if (hasMisInterface)
        {
            lblMisProduct = new JLabel();
            lblMisProduct.setText(res.getString("lblMisProduct"));
            cmbMisProduct = MISProductComboBox.createComboBox();
            cmbMisProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbMisProduct.setNotNull(true);

            lblMisProduct.setLabelFor(cmbMisProduct);
        }

        if (hasINTRASTAT)
        {
            lblIntrastat = new JLabel();
            lblIntrastat.setText(res.getString("cmbIntrastat"));
            cmbIntrastat = IntrastatComboBox.createComboBox();
            cmbIntrastat.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbIntrastat.setNotNull(false);
            lblIntrastat.setLabelFor(cmbIntrastat);
        }

        if (hasBudgetBenchmark)
        {
            cbBenchmark = new JABSCheckBox(res.getString("cbBenchmarkRelevant"));
        }

        if (hasMicross)
        {
            initializeMicross();
        }

        if (hasLOADOPTIMIZER)
        {
            lblOptimizedLoadPacking = new JABSFaddingLabel(res.getString("lblOptimizedLoadPacking"),
                                                                       UIManager.getFont("FaddingLabel.font"));

            lblMaxCartQty = new JLabel(res.getString("spMaxCartQty"));
            
            // Setting 1 uses the per-transport-article external field instead of one spinner.
            if (svProductTransportArticles == 1)
            {
                efSpecificMaxCartQty = new MaxLoadQtyPerTransportArticleExternalField(this);
            }
            else
            {
            	// Setting a number on the spinner also refreshes the external field's transport
            	// article list when that field exists.
            	spMaxCartQty = new JABSSpinField() {

					@Override
					public void setNumber(String number) {
						super.setNumber(number);
						if(efSpecificMaxCartQty!=null)
							efSpecificMaxCartQty.setTransportArticlesList();
					}

					@Override
					public void setNumberValue(int numberValue) {
						super.setNumberValue(numberValue);
						if(efSpecificMaxCartQty!=null)
							efSpecificMaxCartQty.setTransportArticlesList();
					}
				};
                spMaxCartQty.setMinMaxValues(0, 9999);
                spMaxCartQty.setNotNull(true);
                spMaxCartQty.setLabel(lblMaxCartQty.getText());
            }


            lblPackingGroup = new JLabel(res.getString("lblPackingGroup"));

            // The spinner's lostFocusAction is replaced by an empty method; the same is done for
            // several spinners below.
            spPackingGroup = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }

            };

            spPackingGroup.setMinMaxValues(0, 999999);
            spPackingGroup.setNotNull(true);
            spPackingGroup.setLabel(lblPackingGroup.getText());

            lblPackingType = new JLabel(res.getString("lblPackingType"));

            cmbPackingType = new PackingTypeRBBtnGroupModel().createComboBox();

            cmbPackingType.setNotNull(true);

            lblPackingType.setLabelFor(cmbPackingType);

            cmbPackingType.setSelectedOption(1);

        }

        if (hasAMTSort)
        {
            lblSortAddress = new JLabel(res.getString("txtSortAddress"));
            txtSortAddress = new JABSStringTextField();
            txtSortAddress.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

            txtSortAddress.setNoOfChars(6);
            lblSortAddress.setLabelFor(txtSortAddress);
        }

        if (hasBATCHJOB)
        {
            lblOptimaFactor = new JLabel(res.getString("spOptimaFactor"));
            lblOptimaFactor.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            spOptimaFactor = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }

            };

            spOptimaFactor.setMinMaxValues(0, 999999);
            spOptimaFactor.setNotNull(true);
            spOptimaFactor.setLabel(lblOptimaFactor.getText());
        }

        // Above 0 the residual value scheme is offered; at 2 it is required.
        if (useResValuePerProd > 0)
        {
            lblResidualValue = new JLabel(res.getString("cmbResidualValue"));
            cmbResidualValue = ResidualValueSchemeComboBox.createComboBox();

            // Value 2 makes the residual value scheme mandatory.
            if (useResValuePerProd == 2)
            {
                cmbResidualValue.setNotNull(true);
            }

            cmbResidualValue.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblResidualValue.setLabelFor(cmbResidualValue);

        }

        if (isCustomerBNL)
        {
            lblABCCode = new JLabel();

            lblABCCode.setText(res.getString("lblABCCode"));
            txtABCCode = new JABSRedisplayField();
            txtABCCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        }

        // Setting value 1 uses the delivery labels and other values the order labels; the spinners
        // accept 0 to 999999.
        if (minMaxQtyToDeliverSetting > 0)
        {
            // The label key depends on the setting value, as does the message key in
            // validateObject.
            lblMinQtyToDeliver = new JLabel(res.getString(minMaxQtyToDeliverSetting == 1 ? "spMinQtyToDeliver"
                                                                                         : "spMinQtyToOrder"));

            spMinQtyToDeliver = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }
            };

            spMinQtyToDeliver.setMinMaxValues(0, 999999);
            spMinQtyToDeliver.setNotNull(true);
            spMinQtyToDeliver.setLabel(lblMinQtyToDeliver.getText());

            lblMaxQtyToDeliver = new JLabel(res.getString(minMaxQtyToDeliverSetting == 1 ? "spMaxQtyToDeliver"
                                                                                         : "spMaxQtyToOrder"));

            spMaxQtyToDeliver = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }

            };

            spMaxQtyToDeliver.setMinMaxValues(0, 999999);
            spMaxQtyToDeliver.setNotNull(true);
            spMaxQtyToDeliver.setLabel(lblMaxQtyToDeliver.getText());
        }

        if (hasModuleSortingSystem && productSortGroupSS != 0)
        {
            lblProductSortGroup = new JLabel(res.getString("lblProductSortGroup"));
            cmbProductSortGroup = ProductSortGroupComboBox.createComboBox();

            lblProductSortGroup.setLabelFor(cmbProductSortGroup);
            cmbProductSortGroup.setNotNull(true);
        }

        if (hasModuleBKLINTERNET)
        {
            lblMinApprovalQty = new JLabel(res.getString("lblMinApprovalQty"));

            spMinApprovalQty = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }
            };

            lblMinApprovalQty1 = new JLabel(res.getString("lblMinApprovalQty1"));
        }

        // With both modules, the CGP workspots checkbox is created last and replaces the
        // extra-bags one.
        if (hasExtraBags)
        {
            cbExtraBag = new JABSCheckBox(res.getString("cbExtraBag"));
        }

        // The same field receives a differently labelled box for CGP workspots.
        if (hasCGPWorkspots)
        {
            cbExtraBag = new JABSCheckBox(res.getString("cbBag"));
        }

        // Ticking the bypass box enables the spinner and makes it required.
        if (noOfWashesNoCheckpoint > 0)
        {
            cbBypassCheckpoint = new JABSCheckBox();
            cbBypassCheckpoint.setText(res.getString("spNoOfWashesNoCheckPoint1"));
            // The label, the spinner's enabled state and its required state all follow the box.
            cbBypassCheckpoint.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    lblNoOfWashesNoCheckPoint2.setEnabled(cbBypassCheckpoint.isSelected());
                    spNoOfWashesNoCheckPoint.setEnabled(cbBypassCheckpoint.isSelected());
                    spNoOfWashesNoCheckPoint.setNotNull(cbBypassCheckpoint.isSelected());
                }

            });

            lblNoOfWashesNoCheckPoint2 = new JLabel();
            lblNoOfWashesNoCheckPoint2.setText(res.getString("spNoOfWashesNoCheckPoint2"));

            spNoOfWashesNoCheckPoint = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }
            };

            // The bypass wash count accepts 0 to 999.
            spNoOfWashesNoCheckPoint.setMinMaxValues(0, 999);
        }

        // The sorting settings title is needed when any sorting-related control exists.
        if ((hasModuleSortingSystem && (productSortGroupSS != 0)) || hasAMTSort || noOfWashesNoCheckpoint > 0)
        {
            lblSortingSettings = new JABSFaddingLabel(
                    res.getString("lblSortingSettings"),
                    UIManager.getFont("FaddingLabel.font"));

        }
    }

    /**
     * Creates the MICROSS line spinners, the three weight fields and the dry program field. Line
     * ranges start at 0 to 99 and mapObjectToScreenMicross narrows them to 1 to 99.
     */
    protected void initializeMicross()
    {
        lblStorageLine = new JLabel();
        lblStorageLine.setText(res.getString("spStorageLine"));
        spStorageLine = new JABSSpinField()
        {
            public void lostFocusAction()
            {
            }
        };
        // Each line spinner is required and starts with range 0 to 99.
        spStorageLine.setMinMaxValues(0, 99);
        spStorageLine.setNotNull(true);
        spStorageLine.setLabel(lblStorageLine.getText());

        lblOverFlowLine = new JLabel();
        lblOverFlowLine.setText(res.getString("spOverFlowLine"));
        spOverFlowLine = new JABSSpinField()
        {
            public void lostFocusAction()
            {
            }
        };
        spOverFlowLine.setMinMaxValues(0, 99);
        spOverFlowLine.setNotNull(true);
        spOverFlowLine.setLabel(lblOverFlowLine.getText());

        lblOverFlowLine2 = new JLabel();
        lblOverFlowLine2.setText(res.getString("spOverFlowLine2"));
        spOverFlowLine2 = new JABSSpinField()
        {
            public void lostFocusAction()
            {
            }
        };
        spOverFlowLine2.setMinMaxValues(0, 99);
        spOverFlowLine2.setNotNull(true);
        spOverFlowLine2.setLabel(lblOverFlowLine2.getText());

        lblCleanLine = new JLabel();
        lblCleanLine.setText(res.getString("spCleanLine"));
        spCleanLine = new JABSSpinField()
        {
            public void lostFocusAction()
            {
            }
        };
        spCleanLine.setMinMaxValues(0, 99);
        spCleanLine.setNotNull(true);
        spCleanLine.setLabel(lblCleanLine.getText());

        lblAmberWeight = new JLabel();
        lblAmberWeight.setText(res.getString("lblAmberWeight"));
        // Each weight field takes 4 digits with 1 fraction; validateObject requires amber ≤ red ≤
        // over.
        txtAmberWeight = new JABSRealTextField(4, 1);
        txtAmberWeight.setNotNull(true);
        txtAmberWeight.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

        lblAmberWeight.setLabelFor(txtAmberWeight);

        lblRedWeight = new JLabel();
        lblRedWeight.setText(res.getString("lblRedWeight"));
        txtRedWeight = new JABSRealTextField(4, 1);
        txtRedWeight.setNotNull(true);
        txtRedWeight.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

        lblRedWeight.setLabelFor(txtRedWeight);

        lblOverWeight = new JLabel();
        lblOverWeight.setText(res.getString("lblOverWeight"));
        txtOverWeight = new JABSRealTextField(4, 1);
        txtOverWeight.setNotNull(true);
        txtOverWeight.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

        lblOverWeight.setLabelFor(txtOverWeight);

        lblDryProgram = new JLabel();
        lblDryProgram.setText(res.getString("lblDryProgram"));
        // Created with 4 characters; the constructor later reduces it to 2.
        txtDryProgram = new JABSNumberTextField(4);
        txtDryProgram.setNotNull(true);
        txtDryProgram.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

        lblDryProgram.setLabelFor(txtDryProgram);
    }

	
	/**
	 * Grid panel whose components in column 5 get a left inset of 8 pixels, separating the right
	 * half of the general section; other columns use the default handling.
	 */
	private class MyPanel extends ABSGridBagPanel
	{
		public MyPanel()
		{
			super(new Insets(2, 1, 2, 0));
		}
		
		public void addComponent(JComponent component, int row, int col, int width, int height, int anchor, int fill, double weightx,
				double weighty)
		{
			// Column 5 gets the wider inset; the weight arguments are not passed on for that
			// column.
			if (col == 5)
			{
				super.addComponent(component, row, col, width, height, anchor, fill,new Insets(2, 8, 2, 0));
			} else
			{
				super.addComponent(component, row, col, width, height, anchor,  fill, weightx, weighty);
			}
		}
	}

    /**
     * Initialization of the GUI components.
     */
  
    protected void jbInit()
    {
    	// Components must exist before any layout method places them, so initialize runs first.
    	initialize();
    	jbInitHeader();
        jbInitGeneral();
        jbInitLogistics();
        jbInitSizes();        
        jbInitPack();
        jbInitPicture(); 
        jbInitForeignDescription();
        
        // The optional tabs use the same conditions as their build methods.
        if(showSpecialTab()){
	        jbInitSpecial();
        }
        if(showRemarkTab()){
	        jbInitRemark();
        }
        if(showRemarkForWebTab()){
	        jbInitRemarkForWeb();
        }
        // The tabbed pane is created only after all panels exist.
        tabbedPane = new JTabbedPane ();
        
        // The general and logistics panels are wrapped twice in BorderLayout and placed NORTH, so
        // they keep their preferred height.
        JPanel generalBorderLayoutPanel = new JPanel(new BorderLayout());
        generalBorderLayoutPanel.add(panelGeneral, BorderLayout.CENTER);
        
        JPanel p1 = new JPanel(new BorderLayout());
        p1.add(generalBorderLayoutPanel, BorderLayout.NORTH);
        tabbedPane.add(p1, res.getString("tabGeneral"));
        
        JPanel logisticBorderLayoutPanel = new JPanel(new BorderLayout());
        logisticBorderLayoutPanel.add(panelLogistics, BorderLayout.CENTER);
        
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(logisticBorderLayoutPanel, BorderLayout.NORTH);
        tabbedPane.add(p2, res.getString("titleLogistics"));        
        
        tabbedPane.addTab(res.getString("tabSizes"), panelSizes);
        // The pack tab is always added here; the constructor then removes it for related records.
        tabbedPane.addTab(res.getString("tabPack"), panelPackComplete);
        tabbedPane.addTab(res.getString("tabImage"), panelImage);
        // Foreign descriptions appear only when more than one language is configured.
        if(ABSSettings.getAllConfiguredLanguages().size() > 1){
        	tabbedPane.addTab(res.getString("tabForeign_descriptions"), panelDescriptions);
        }
        
        if(showSpecialTab()){ //hide special tab if there is nothing to display.
	        tabbedPane.addTab(res.getString("Special"), specialPanel);
        }
        
        if(showRemarkTab()){ //hide remark tab
	        tabbedPane.addTab(res.getString("lblRemark"), remarkPanel);
        }
        
        if(showRemarkForWebTab()){ //hide remark tab
	        tabbedPane.addTab(res.getString("lblRemarkForWeb"), remarkForWebPanel);
        }
        
        // A flex fields tab is added only when the flex component returns a panel.
        if (hasFlexFields){
			JPanel p = jFlexComp.initialize();
			if (p != null){
				JPanel panel = new JPanel(new BorderLayout());
				panel.add(p, java.awt.BorderLayout.NORTH);
				tabbedPane.addTab(res.getString("titleFlexFields"), panel);
			}
        }
 		// The header sits at the top left and the tabs fill the rest.
 		setLayout(new BorderLayout());
		JPanel panelDummy = new JPanel();
		panelDummy.setLayout(new BorderLayout());

        panelDummy.add(panelHeader, BorderLayout.WEST);        
		add(panelDummy, BorderLayout.NORTH);
        add(tabbedPane, BorderLayout.CENTER);
    }

    
    /**
     * True when any module or setting that contributes to the special tab is active. Of the
     * min-max setting only value 1 counts here, while other checks use "greater than 0".
     */
    protected boolean showSpecialTab(){
    	return minMaxQtyToDeliverSetting == 1 || hasMisInterface || hasINTRASTAT || hasBudgetBenchmark || hasMicross || hasLOADOPTIMIZER || hasAMTSort ||  hasBATCHJOB 
    	|| isCustomerBNL || useApparelInterface || hasModuleSortingSystem || hasModuleBKLINTERNET || noOfWashesNoCheckpoint > 0
    	|| hasExtraBags || hasCGPWorkspots;
    }

    
    /**
     * The remark tabs depend only on their show settings.
     */
    protected boolean showRemarkTab(){
    	return bShowRemark;
    }

    
    protected boolean showRemarkForWebTab(){
    	return bShowRemarkForWeb;
    }

    
    /**
     * Lays out the header: code, active box and legacy code on row 1, description below, and the
     * EAN fields on row 2 when the EDI module is active.
     */
    protected void jbInitHeader()
    {
    	panelHeader =  new ABSGridBagPanel();

        // idx is row 1; the EAN row uses ++idx.
        int idx = 1;
        panelHeader.addComponent(lblCode, idx, 1);
        panelHeader.addComponent(srfProduct, idx, 2);
        panelHeader.addAnchoredComponent(cbActive, idx, 3, GridBagConstraints.EAST);
        // A borderless text field is used as a spacer.
        JTextField dumJTextField = new JTextField("             ");
        dumJTextField.setBorder(null);
        dumJTextField.setRequestFocusEnabled(false);
        panelHeader.addComponent(dumJTextField, idx+1, 3);        
        
        panelHeader.addComponent(lblDescription, idx+1, 1);
        panelHeader.addComponent(txtDescription, idx+1, 2, 2, 1);
        // A label of spaces widens column 3 on row 1.
        panelHeader.addComponent(new JLabel("                                              "), idx, 3);        
        
        panelHeader.addFilledComponent(lblLegacyCode, idx, 4, GridBagConstraints.EAST);
        panelHeader.addFilledComponent(txtLegacyCode, idx, 5, GridBagConstraints.EAST);
        
        // The EAN fields appear only with the EDI module.
        if (hasEdiFakt){
            panelHeader.addComponent(lblEANNumber, ++idx, 4);
            
            // A non-zero ERP integration shows one wide, read-only EAN field; 0 shows the ILN
            // prefix, the typed part and the check digit side by side.
            if(erpProductIntegration != 0){
            	dfEANNumber.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            	dfEANNumber.setEditable(false);
            	dfEANNumber.setEnabled(false);
            	panelHeader.addComponent(dfEANNumber, idx, 5);
            	
            }else{
            	 panelHeader.addComponent(txtILNNumber, idx, 5);
            	 panelHeader.addComponent(dfEANNumber, idx, 6);
            	 panelHeader.addComponent(dfCheckDigit, idx, 7);
            }
           
        }

    }

    
    /**
     * Lays out the general panel in eight columns, with the left half for specification and the
     * right half for billing. The finishing, catalogue and washing tables go on an inner tabbed
     * pane at the bottom.
     */
    protected void jbInitGeneral()
    {
        // MyPanel gives column 5 its wider left inset.
        panelGeneral = new MyPanel();
        int idx = 1;
        panelGeneral.addFilledComponent(lblGeneralTitle, idx++, 1, 8,1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addComponent(lblLongDescription, idx, 1);
        panelGeneral.addFilledComponent(txtLongDescription, idx++, 2, 8, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addComponent(lblShortDescription, idx, 1);
        panelGeneral.addComponent(txtShortDescription, idx, 2);
        panelGeneral.addComponent(lblRegistrationUnit, idx, 3);
        panelGeneral.addFilledComponent(cmbRegistrationUnit, idx, 4, 1,1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(lblMerchandiseType, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(cmbMerchandiseType, idx++, 6, 3, 1, GridBagConstraints.HORIZONTAL);

        panelGeneral.addComponent(lblProductGroup, idx, 1);
        panelGeneral.addFilledComponent(cmbProductGroup, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);        
        panelGeneral.addComponent(lblWeighingCategory, idx, 5);
        // txtParentProduct and cmbWeighingCategory share one cell; mapObjectToScreen keeps only
        // one visible.
        panelGeneral.addFilledComponent(txtParentProduct, idx, 6, 3, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(cmbWeighingCategory, idx++, 6, 3, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addFilledComponent(lblSpecification, idx, 1, 4, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(lblBilling, idx++, 5, 4, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addComponent(lblColor, idx, 1);
        panelGeneral.addFilledComponent(cmbColor, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addFilledComponent(cbAutoReplacement, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addComponent(txtAutoReplacement, idx, 6);
        panelGeneral.addAnchoredComponent(new JLabel("%"), idx++, 7,GridBagConstraints.WEST);
        
        panelGeneral.addComponent(lblFabric, idx, 1);
        panelGeneral.addFilledComponent(cmbFabric, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addFilledComponent(lblMinTurnAround, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addComponent(txtMinTurnAround, idx, 6);
        panelGeneral.addAnchoredComponent(new JLabel("%"), idx++, 7,GridBagConstraints.WEST);
        
        panelGeneral.addComponent(lblWashingProcess, idx, 1);
        panelGeneral.addFilledComponent(cmbWashingProcess, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        
        panelGeneral.addComponent(lblProductRanking, idx, 5); 
        panelGeneral.addFilledComponent(cmbProductRanking, idx, 6, 3, 1,GridBagConstraints.HORIZONTAL);
        
        // The invoice adjustment row exists only when settlement is active.
        if(settlementActive){
        	++idx;
        	panelGeneral.addFilledComponent(cbInvoiceAdjustment, idx, 6,3, 1,GridBagConstraints.HORIZONTAL);
        }
        idx++;
        panelGeneral.addFilledComponent(lblEmblemSpecification, idx, 1,1, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(txtEmblemSpecification, idx, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        panelGeneral.addFilledComponent(lblTaxGroup, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
        panelGeneral.addFilledComponent(cmbTaxGroup, idx++, 6, 3, 1,GridBagConstraints.HORIZONTAL);
        
        // Either branch advances idx by one, so the inner tabs start on the same row in both
        // cases.
        if(useInvoiceColumn){
	        panelGeneral.addFilledComponent(lblInvoiceColumn, idx, 5, 1, 1,GridBagConstraints.HORIZONTAL);
	        panelGeneral.addFilledComponent(cmbInvoiceColumn, idx++, 6, 3, 1, GridBagConstraints.HORIZONTAL);
        }else{
        	idx++;	//no invoice column
        }
        
    	// The washing processes tab is added only with the PWB basis module.
    	tabbedPaneInGeneral = new JTabbedPane ();
        tabbedPaneInGeneral.addTab(res.getString("tabFinishing_Methods"), finishingMethodTable);
    	tabbedPaneInGeneral.addTab(res.getString("tabCatalogue"), productCatalogTable);
    	if (hasModulePWBBASIS){
    		tabbedPaneInGeneral.addTab(res.getString("tabWashingProcesses"), washingProcessTable);
	}
    	panelGeneral.addFilledComponent(tabbedPaneInGeneral, idx, 1, 8, 2, GridBagConstraints.BOTH);
    }

    /**
     * Lays out the logistics panel: methods and flags on the left, pre-wash and quality grade on
     * the right, then the optional WASHROOM, purchasing and stockroom blocks.
     */
    protected void jbInitLogistics()
    {        
        panelLogistics = new ABSGridBagPanel();        
        int idx = 1;
        // The WASHROOM grade combos span wider, so the panel uses 10 columns with the module and 8
        // without.
        int nrCols = hasWashRoom ? 10 : 8;
        panelLogistics.addFilledComponent(lblLogistics, idx, 1, nrCols, 1, GridBagConstraints.HORIZONTAL);
        
        idx++;
        panelLogistics.addComponent(lblPackSequence, idx, 1);

        panelLogistics.addComponent(spPackSequence, idx, 2);
        panelLogistics.addComponent(lblVolumeUnits, idx, 3);
        panelLogistics.addAnchoredComponent(spVolumeUnits, idx, 4,GridBagConstraints.EAST);        
        // USETREATMENTCHECK 0 shows max washes and 1 shows the treatment check scheme; any other
        // value shows neither.
        if(useTreatmentCheck == 0){	        
	        panelLogistics.addComponent(cbMaxWashes, idx, 5);
	        panelLogistics.addComponent(spMaxWashes, idx, 6);
        }else if(useTreatmentCheck == 1){
	        panelLogistics.addComponent(cbTreatmentCheckScheme, idx, 5);
	        panelLogistics.addFilledComponent(cmbTreatmentCheckScheme, idx, 6, 4, 1,GridBagConstraints.HORIZONTAL);
        }
        idx++;
        panelLogistics.addComponent(lblExchangeMethod, idx, 1);
        panelLogistics.addFilledComponent(cmbExchangeMethod, idx, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        panelLogistics.addComponent(cbRecordPassiveStock, idx, 5, 3, 1);
        idx++;
        panelLogistics.addComponent(lblSoilCountMethod, idx, 1);
        panelLogistics.addFilledComponent(cmbSoilCountMethod, idx, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        panelLogistics.addComponent(cbOccupancyRelated, idx, 5, 3, 1);
        
        idx++;
        panelLogistics.addComponent(lblFinishingCode, idx, 1);
        panelLogistics.addFilledComponent(cmbFinishingCode, idx, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        // With loss for pool, unique pool and charge loss share the row; otherwise unique pool
        // spans three columns.
        if (useLossForPool){
        	panelLogistics.addComponent(cbUniquePoolAllowed, idx, 5, 1, 1);
        	panelLogistics.addComponent(cbChargeLoss, idx, 6, 2, 1);
        } else{
        	panelLogistics.addComponent(cbUniquePoolAllowed, idx, 5, 3, 1);
        }
        idx++;
        panelLogistics.addComponent(lblPutUpType, idx, 1);
        panelLogistics.addFilledComponent(cmbPutUpType, idx, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        // Optional rows advance idx only when added.
        if (useMatStorage){
        	panelLogistics.addComponent(cbStoreInActiveStockLocation, idx, 5, 3, 1);
            idx++;
        }
    if(hasRouteAssistant) {
    	panelLogistics.addComponent(cbConfirmProductOnPda, idx, 5, 3, 1);
        idx++;
    }
    // Pre-wash always gets its own row in columns 5 to 7.
    panelLogistics.addComponent(cbAllowPreWash, idx, 5, 1, 1);  
    panelLogistics.addComponent(btnGroupAllowPreWash.getRBButton(1), idx, 6, 1, 1);
    panelLogistics.addComponent(btnGroupAllowPreWash.getRBButton(2), idx, 7, 1, 1);
    ++idx;
        
        lblMountingOrderCharacteristics  = new JABSFaddingLabel(res.getString("lblMountingOrder"), UIManager.getFont("FaddingLabel.font"));
        lblQualityGradeCharacteristics  = new JABSFaddingLabel(res.getString("lblQualityGrade"), UIManager.getFont("FaddingLabel.font"));
        
        
        // The quality grade title is on the pre-wash row; its combo starts one row below unless
        // WASHROOM moves it.
        panelLogistics.addFilledComponent(lblQualityGradeCharacteristics, idx, 5, nrCols - 5, 1, GridBagConstraints.HORIZONTAL);
        // lineQualityGrade and lineAll place the right-hand blocks independently of idx.
        int lineQualityGrade = idx + 1;
        int lineAll = 11;
               
        // With WASHROOM the mounting block fills the left columns, and the sales and mounting
        // grades use fixed rows 10 and 11.
        if (hasWashRoom){
        	panelLogistics.addFilledComponent(lblMountingOrderCharacteristics, idx, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		
			idx++;
			panelLogistics.addComponent(cbMountingProduct, idx, 1, 2, 1);
			panelLogistics.addComponent(cbShowOnDismountingOrder, idx, 3, 2, 1);
			panelLogistics.addComponent(cbUseGradeCategoryDefect, idx++, 5, 3, 1);
			
			panelLogistics.addComponent(cbShowOnPicklistRsc, idx, 1, 2, 1);
			panelLogistics.addComponent(cbShowOnMountingOrder, idx++, 3, 2, 1);
			
			panelLogistics.addComponent(lblPackingNoteDeliverFrom, idx, 1, 1, 1);
			panelLogistics.addFilledComponent(cmbPackingNoteDeliverFrom, idx++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
			panelLogistics.addComponent(lblMountingDeliverFrom, idx, 1, 1, 1);
			panelLogistics.addFilledComponent(cmbMountingDeliverFrom, idx++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
			panelLogistics.addComponent(lblSalesNoteDeliverFrom, idx, 1, 1, 1);
			panelLogistics.addFilledComponent(cmbSalesNoteDeliverFrom, idx++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
			
			panelLogistics.addComponent(lblFirstDelivery, idx, 1, 3, 1);			
			panelLogistics.addComponent(spFirstDelivery, idx, 3, 1, 1);			
			panelLogistics.addComponent(lblPercent, idx++, 4, 1, 1);
			
			// Fixed rows 10 and 11 put the grades beside the left block; the default return grade
			// then moves to row 12 and the stockroom block to row 13.
			panelLogistics.addComponent(lblDefaultSalesGrade, 10, 5);
	        panelLogistics.addFilledComponent(cmbSalesGrade, 10, 6, 4, 1, GridBagConstraints.HORIZONTAL);
	        
	        panelLogistics.addComponent(lblDefaultMountingGrade, 11, 5);
	        panelLogistics.addFilledComponent(cmbMountingGrade, 11, 6, 4, 1, GridBagConstraints.HORIZONTAL);
	        
	        lineQualityGrade = 12;
	        lineAll = 13;
		}
		
		// The purchasing block follows the left column's rows.
		panelLogistics.addFilledComponent(lblPurchasingCharacteristics, idx++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		
		panelLogistics.addComponent(lblMRPCode, idx, 1);              
        panelLogistics.addFilledComponent(cmbMRPCode, idx++, 2, 3, 1,GridBagConstraints.HORIZONTAL);        
		  
        // The default return grade uses the right-hand row counter.
        panelLogistics.addComponent(lblDefaultReturnGrade, lineQualityGrade, 5);
        panelLogistics.addFilledComponent(cmbQualityGrade, lineQualityGrade++, 6, 4, 1, GridBagConstraints.HORIZONTAL);
        
        panelLogistics.addComponent(lblSupplier, idx, 1);
        panelLogistics.addFilledComponent(cmbSupplier, idx++, 2, 3, 1,GridBagConstraints.HORIZONTAL);
        
        // The stockroom block stacks in column 5 from lineAll.
        if(hasCentralStock){
			//add Stockroom section
	        panelLogistics.addFilledComponent(lblStockroom, lineAll++, 5, 3, 1, GridBagConstraints.HORIZONTAL);
	        panelLogistics.addComponent(cbStockroom, lineAll++, 5);
	        
	        panelLogistics.addComponent(cmbStockroom, lineAll, 5);
	        panelLogistics.addComponent(cbFixedStockroom, lineAll++, 6);
		}
    }



    /**
     * Lays out the size tab on fixed rows: size type and flags on rows 2 to 4, pack amount and
     * weight on row 5, provision group on row 6 and the table from row 7; modification groups
     * occupy column 5 on rows 2 to 4.
     */
    protected void jbInitSizes()
    {
        panelSizes = new ABSGridBagPanel();

        // The last argument is a GridBagConstraints fill code; 2 means vertical fill.
        panelSizes.addFilledComponent(lblSizeTitle, 1, 1, 8, 1, 2);

        panelSizes.addComponent(lblSizeType, 2, 1);
        panelSizes.addComponent(cmbSizeType, 2, 2, 4, 1);
        panelSizes.addComponent(cbAllowSpecialSize, 3, 2, 1, 1);
        panelSizes.addComponent(cbAllowAlternativeSizeReservation, 4, 2, 1, 1);

        panelSizes.addComponent(lblPackAmount, 5, 1);
        panelSizes.addComponent(spPackAmount, 5, 2);
        panelSizes.addComponent(lblTheoreticalWeight, 5, 3);
        panelSizes.addComponent(txtTheoreticalWeight, 5, 4);

        if (hasBDE)
        {
            panelSizes.addComponent(lblDefaultProvisionGroup, 6, 1);
            panelSizes.addComponent(cmbDefaultProvisionGroup, 6, 2, 4, 1);
        }

        panelSizes.addComponent(lblModificationGroup[0], 2, 5);
        panelSizes.addFilledComponent(cmbModificationGroup[0], 2, 6, 1, 1, GridBagConstraints.HORIZONTAL);
        panelSizes.addComponent(lblModificationGroup[1], 3, 5);
        panelSizes.addFilledComponent(cmbModificationGroup[1], 3, 6, 1, 1, GridBagConstraints.HORIZONTAL);
        panelSizes.addComponent(lblModificationGroup[2], 4, 5);
        panelSizes.addFilledComponent(cmbModificationGroup[2], 4, 6, 1, 1, GridBagConstraints.HORIZONTAL);

        if (isLST)
        {
            panelSizes.addFilledComponent(lblSquareMeters, 3, 3, 1, 1, GridBagConstraints.HORIZONTAL);
            panelSizes.addComponent(txtSquareMeters, 3, 4);
        }

        // The size table fills both directions from row 7.
        panelSizes.addFilledComponent(sizeTable, 7, 1, 6, 2, GridBagConstraints.BOTH);

    }

    /**
     * Adds the pack controls to panelPack, which initializePack created, then wraps it into
     * panelPackComplete, the tab the constructor removes or re-adds.
     */
    protected void jbInitPack()
    {
        int idx = 1, idx1, idx2 = 1;

        // Without ORS there is only the pack box and the optional totals.
        if (!hasORS)
        {
            panelPack.addComponent(cbPack, idx++, 2);

            idx1 = 1;

            ABSGridBagPanel panelPack1 = new ABSGridBagPanel();
            // The totals are added only for their settings, as in mapObjectToScreen.
            if(packWeightCalculation == 1)
            {
                panelPack1.addComponent(lblTotalPackWeight, idx1, 1);
                panelPack1.addComponent(txtTotalPackWeight, idx1, 2);
            }

            if (ssVolumeUnitPack == 1)
            {
                panelPack1.addComponent(lblPackVolumeUnits, idx1, 3);
                panelPack1.addComponent(txtPackVolumeUnits, idx1, 4);
            }
            panelPack.addFilledComponent(panelPack1, idx++, 1, 7, 1, 1);
        }
        else
        {
            // With ORS, the pack type buttons, lot number, allowed contents, sterility and OR
            // contents go first, then the OR pack details.
            idx1 = 1;

            ABSGridBagPanel panelPack1 = new ABSGridBagPanel();
            panelPack1.addComponent(lblPackType, idx1, 1);
            panelPack1.addComponent(rbPackType.getRBButton(0), idx1, 3);
            panelPack1.addComponent(cbLotNo, idx1++, 4);

            panelPack1.addComponent(lblAllow, idx1, 3);
            panelPack1.addComponent(cmbAllow, idx1++, 4);

            panelPack1.addComponent(rbPackType.getRBButton(1), idx1, 3);
            panelPack1.addComponent(rbPackType.getRBButton(2), idx1, 4);
            panelPack1.addComponent(rbPackType.getRBButton(3), idx1++, 5);

            panelPack1.addComponent(cbSterile, idx1++, 4);
            panelPack1.addComponent(cbAllowORAsContents, idx1++, 4);

            panelPack.addAnchoredComponent(panelPack1, idx++, 1, 7, 1, GridBagConstraints.WEST);

            idx2 = 1;

            ABSGridBagPanel panelPack2 = new ABSGridBagPanel();
            panelPack2.addFilledComponent(lblORPackInformation, idx2++, 1, 7, 1, 2);

            panelPack2.addComponent(lblSterilizationProcess, idx2, 1);
            panelPack2.addAnchoredComponent(cmbSterilizationProcess, idx2, 2, 2, 1, GridBagConstraints.WEST);

            panelPack2.addComponent(lblMinimumActiveStock, idx2, 4);
            panelPack2.addComponent(spMinimumActiveStock, idx2++, 5);

            panelPack2.addComponent(lblExpirationCode, idx2, 1);
            panelPack2.addAnchoredComponent(cmbExpirationCode, idx2, 2, 2, 1, GridBagConstraints.WEST);

            panelPack2.addComponent(lblAssemblyLabelLayout, idx2, 4);
            panelPack2.addAnchoredComponent(cmbAssemblyLabelLayout, idx2++, 5, 2, 1, GridBagConstraints.WEST);

            if(packWeightCalculation == 1)
            {
                panelPack2.addComponent(lblTotalPackWeight, idx2, 1);
                panelPack2.addAnchoredComponent(txtTotalPackWeight, idx2, 2, 2, 1, GridBagConstraints.WEST);
            }

            if (ssVolumeUnitPack == 1)
            {
                panelPack2.addComponent(lblPackVolumeUnits, idx2, 4);
                panelPack2.addAnchoredComponent(txtPackVolumeUnits, idx2++, 5, 2, 1, GridBagConstraints.WEST);
            }

            panelPack.addFilledComponent(panelPack2, idx++, 1, 7, 1, 1);
        }

        // The contents table is always last.
        panelPack.addFilledComponent(packTable, idx++, 1, 7, 2, 1);

        // panelPackComplete is created here, so the constructor's tab handling needs jbInitPack to
        // have run.
        panelPackComplete = new JPanel(new BorderLayout());
        panelPackComplete.add(panelPack, BorderLayout.CENTER);
    }

    /**
     * The image tab shows the selector on top and the scrollable picture below.
     */
    protected void jbInitPicture()
    {
        panelImage = new JPanel(new BorderLayout());

        JPanel northPanelImage = new JPanel(new FlowLayout(FlowLayout.LEFT));

        northPanelImage.add(lblImage);
        northPanelImage.add(cmbImage);

        JScrollPane scrollPane = new JScrollPane(lblPaintImage);

        panelImage.add(northPanelImage, BorderLayout.NORTH);
        panelImage.add(scrollPane, BorderLayout.CENTER);

    }

    /**
     * The descriptions tab shows the short grid, the read-only long description and the long grid,
     * top to bottom.
     */
    protected void jbInitForeignDescription()
    {
        panelDescriptions = new ABSGridBagPanel();

        panelDescriptions.addFilledComponent(descriptionsGrid, 1, 1, 2, 2, 1);
        panelDescriptions.addFilledComponent(lblLongDescriptionR, 3, 1, 1, 1, 0);
        panelDescriptions.addFilledComponent(txtLongDescriptionR, 3, 2, 1, 1, 2);
        panelDescriptions.addFilledComponent(longDescriptionsGrid, 4, 1, 2, 2, 1);

    }

    /**
     * Lays out the special tab: module fields in the left columns, one row each, and the load
     * optimizer and sorting blocks in column 5.
     */
    protected void jbInitSpecial()
    {
        ABSGridBagPanel panel = new ABSGridBagPanel();

        int line = 1;

        // The title spans four columns with vertical fill (2).
        panel.addFilledComponent(lblSpecialTitle, line++, 1, 4, 1, 2);

        if (hasMisInterface)
        {
            panel.addComponent(lblMisProduct, line, 1);
            panel.addComponent(cmbMisProduct, line, 2, 3, 1);
            line++;
        }

        if (hasINTRASTAT)
        {
            panel.addComponent(lblIntrastat, line, 1, 4, 1);
            panel.addComponent(cmbIntrastat, line, 2, 3, 1);

            line++;
        }

        if (hasBudgetBenchmark)
        {
            panel.addComponent(cbBenchmark, line, 2, 3, 1);
            line++;
        }

        if (hasMicross)
        {
            panel.addComponent(lblStorageLine, line, 1);
            panel.addComponent(spStorageLine, line, 2);
            panel.addComponent(lblAmberWeight, line, 3);
            panel.addComponent(txtAmberWeight, line, 4);
            line++;

            panel.addComponent(lblOverFlowLine, line, 1);
            panel.addComponent(spOverFlowLine, line, 2);
            panel.addComponent(lblRedWeight, line, 3);
            panel.addComponent(txtRedWeight, line, 4);
            line++;

            panel.addComponent(lblOverFlowLine2, line, 1);
            panel.addComponent(spOverFlowLine2, line, 2);
            panel.addComponent(lblOverWeight, line, 3);
            panel.addComponent(txtOverWeight, line, 4);
            line++;

            panel.addComponent(lblCleanLine, line, 1);
            panel.addComponent(spCleanLine, line, 2);
            panel.addComponent(lblDryProgram, line, 3);
            panel.addComponent(txtDryProgram, line, 4);
            line++;
        }

        if (hasBATCHJOB)
        {
            panel.addComponent(lblOptimaFactor, line, 1);
            panel.addComponent(spOptimaFactor, line, 2);
            line++;
        }

        // The residual value row needs the same guards as the mapping code.
        if (showSpecialTab() && useResValuePerProd > 0)
        {
            panel.addComponent(lblResidualValue, line, 1);
            panel.addComponent(cmbResidualValue, line, 2, 3, 1);
            line++;
        }

        if (isCustomerBNL)
        {
            panel.addComponent(lblABCCode, line, 1);
            panel.addComponent(txtABCCode, line, 2);
            line++;
        }

        if (useApparelInterface)
        {
            panel.addComponent(lblFulfillmentGroup, line, 1);
            panel.addComponent(txtFulfillmentGroup, line, 2);
            line++;
        }

        if (minMaxQtyToDeliverSetting > 0)
        {
            panel.addComponent(lblMinQtyToDeliver, line, 1);
            panel.addComponent(spMinQtyToDeliver, line, 2);
            panel.addComponent(lblMaxQtyToDeliver, line, 3);
            panel.addComponent(spMaxQtyToDeliver, line, 4);
            line++;
        }

        if (hasModuleBKLINTERNET)
        {
            panel.addComponent(lblMinApprovalQty, line, 1);
            panel.addComponent(spMinApprovalQty, line, 2);
            panel.addComponent(lblMinApprovalQty1, line, 3);
            line++;
        }

        if (hasExtraBags || hasCGPWorkspots)
        {
            panel.addComponent(cbExtraBag, line, 2, 3, 1);
            line++;
        }

        if (hasSoilCountSizeSplit)
        {
            panel.addComponent(cbSizeSplit, line, 2, 3, 1);
            line++;
        }

        ABSGridBagPanel internalPane;

        // rows of the right-hand column (column 5)
        int line2 = 1;

        // The load optimizer block takes rows 1 to 3 of column 5, which pushes the sorting block
        // down to row 4.
        if (hasLOADOPTIMIZER)
        {
            internalPane = new ABSGridBagPanel();

            panel.addFilledComponent(lblOptimizedLoadPacking, 1, 5, 4, 1, GridBagConstraints.HORIZONTAL);

            internalPane.addComponent(lblMaxCartQty, 1, 1);
            if(svProductTransportArticles == 1)
                internalPane.addComponent(efSpecificMaxCartQty, 1, 2);
            else
                internalPane.addComponent(spMaxCartQty, 1, 2);

            internalPane.addComponent(lblPackingGroup, 1, 3);
            internalPane.addComponent(spPackingGroup, 1, 4);

            internalPane.addComponent(lblPackingType, 2, 1);
            internalPane.addFilledComponent(cmbPackingType, 2, 2, 3, 1, GridBagConstraints.HORIZONTAL);

            // The inner panel spans two rows in column 5.
            panel.addComponent(internalPane, 2, 5, 1, 2);

            // sorting settings go below the load optimizer block
            line2 = 4;
        }

        // Sorting settings are shown when a sort group, a sort address or the checkpoint bypass
        // exists.
        if ((hasModuleSortingSystem && productSortGroupSS != 0) || hasAMTSort  || noOfWashesNoCheckpoint > 0)
        {

            internalPane = new ABSGridBagPanel();

            panel.addFilledComponent(lblSortingSettings, line2++, 5, 4, 1, GridBagConstraints.HORIZONTAL);

            int idx = 1;

            if (hasModuleSortingSystem && productSortGroupSS != 0)
            {
                internalPane.addComponent(lblProductSortGroup, idx, 1);
                internalPane.addComponent(cmbProductSortGroup, idx++, 2);
            }

            if (hasAMTSort)
            {
                internalPane.addComponent(lblSortAddress, idx, 1);
                internalPane.addComponent(txtSortAddress, idx++, 2);
            }

            panel.addComponent(internalPane, line2++, 5);

            // The checkpoint bypass gets its own inner panel below the sorting fields.
            if (noOfWashesNoCheckpoint > 0)
            {
                internalPane = new ABSGridBagPanel();

                internalPane.addComponent(cbBypassCheckpoint, 1, 1);
                internalPane.addComponent(spNoOfWashesNoCheckPoint, 1, 2);
                internalPane.addComponent(lblNoOfWashesNoCheckPoint2, 1, 3);

                panel.addComponent(internalPane, line2++, 5);
            }
        }

        // The panel is nested twice in BorderLayout NORTH so it keeps its preferred height.
        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(panel, BorderLayout.NORTH);

        specialPanel = new JPanel(new BorderLayout());
        specialPanel.add(panel2, BorderLayout.NORTH);
    }

    /**
     * The remark tab shows the label on top, the scrollable remark in the middle and the document
     * row at the bottom.
     */
    private void jbInitRemark()
    {
        JPanel panelNord = new JPanel(new BorderLayout());
        panelNord.add(lblRemark);

        JScrollPane scrollPane = new JScrollPane(txtRemark);

        scrollPane.setPreferredSize(new Dimension(275, 80));

        ABSGridBagPanel panelSouth = new ABSGridBagPanel();

        panelSouth.addFilledComponent(lblAdditionalInfo, 1, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        panelSouth.addComponent(cbDocument, 2, 1);
        panelSouth.addComponent(txtDocumentName, 2, 2);
        panelSouth.addComponent(btnChooseDocument, 2, 3);
        panelSouth.addComponent(btnOpenDocument, 2, 4);

        remarkPanel = new JPanel(new BorderLayout());
        remarkPanel.add(panelNord, BorderLayout.NORTH);
        remarkPanel.add(scrollPane, BorderLayout.CENTER);
        remarkPanel.add(panelSouth, BorderLayout.SOUTH);
    }

    /**
     * The web remark tab has the same layout without the document row.
     */
    private void jbInitRemarkForWeb()
    {
        JPanel panelNord = new JPanel(new BorderLayout());
        panelNord.add(lblRemarkForWeb);

        JScrollPane scrollPane = new JScrollPane(txtRemarkForWeb);

        scrollPane.setPreferredSize(new Dimension(275, 80));

        remarkForWebPanel = new JPanel(new BorderLayout());
        remarkForWebPanel.add(panelNord, BorderLayout.NORTH);
        remarkForWebPanel.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Checks the screen before saving. The first failed check shows its message and returns false.
     * Some checks only warn or ask, and a failed server lookup is reported without blocking the
     * save.
     */
    @Override
    protected boolean validateObject() {
        // The parent checks, such as required fields, run first.
        if (!super.validateObject()) {
            return false;
        }

        try {
            // A duplicate EAN blocks saving unless the user answers YES.
            if (dfEANNumber.isFilled()) {
                if (!ProxyAppServer.getInstance().getProductMgr()
                        .isEANPNumberUnique(currentObject.getID(), Long.parseLong(dfEANNumber.getText()))) {
                    int option = JOptionPane.showConfirmDialog(
                            JProduct.this,
                            res.getString("msgEanExist"),
                            res.getString("msgWarning1"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    // Any answer other than YES cancels the save.
                    if (option != JOptionPane.YES_OPTION) {
                        return false;
                    }
                }
            }

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        // check if at least one ProductSize was added
        if (sizeTable.getTableModel().getRowCount() == 0) {
            // At least one size row is required.
            sizeTable.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("msgAt_least_one_possible"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // check if another ProductSize besides "*" was added, if not only "*" was inserted
        boolean starFound = false;
        boolean oneNotStarFound = false;
        // Deleted rows ('D') are ignored. The loop stops at the first size other than "*", so "*"
        // with "M" passes while "*" alone fails.
        for (Iterator it = sizeTable.getTableModel().getDataArray().iterator();
                it.hasNext() && oneNotStarFound == false;) {
            ProductSize ps = (ProductSize) it.next();
            // Rows flagged 'D' count neither as star nor as other size.
            if (ps.getDbFlag() != 'D') {
                if (ps.getCode().equals("*")) {
                    starFound = true;
                } else {
                    oneNotStarFound = true;
                }
            }
        }
        // A star is allowed only next to at least one real size.
        if (!oneNotStarFound && starFound) {
            sizeTable.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("msgAt_least_one_not_star"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // check if a size like "*" was added for a type of merchandise that does not allow it

        if (starFound && product.getTypeOfMerchandise() != 2 &&
                product.getTypeOfMerchandise() != 5) {
            // A star size is accepted only for merchandise types 2 and 5; product is the object
            // last mapped, not the current combo.
            JOptionPane.showMessageDialog(this, res.getString("msgSizeStartNotA"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // check if finishing method was added
        if (cmbMerchandiseType.getSelectedOption() != 4
                && finishingMethodTable.getTableModel().getRowCount() == 0) {
            // Every type except 4 needs at least one finishing method.
            finishingMethodTable.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("msgAl_least_one"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (cmbMerchandiseType.getSelectedOption() == 5) {
            // check if washingprocess was added 
            if (washingProcessTable.getTableModel().getRowCount() == 0) {
                washingProcessTable.requestFocus();
                JOptionPane.showMessageDialog(this, res.getString("msgAl_least_onewp"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // With exactly one washing process, the default process must be that same process.
            if (washingProcessTable.getTableModel().getRowCount() == 1
                    && cmbWashingProcess.getSelectedItem() != null
                    && ((ProductWashingProcess) washingProcessTable.getTableModel().getObjectAt(0)).getWashingProcess().getID() != (
                    (WashingProcess) cmbWashingProcess.getSelectedItem()).getID()) {
                washingProcessTable.requestFocus();
                JOptionPane.showMessageDialog(this, res.getString("msgDefaultProcess"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // With one process and no default, the process becomes the default and a warning is
            // shown, but saving goes on.
            if (washingProcessTable.getTableModel().getRowCount() == 1
                    && cmbWashingProcess.getSelectedItem() == null) {
                cmbWashingProcess.setSelectedItem(((ProductWashingProcess) washingProcessTable.getTableModel().getObjectAt(0)).getWashingProcess());
                JOptionPane.showMessageDialog(this, res.getString("msgSetDefWashProcess"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            }
        }

        // In mode 2 a changed product group needs confirmation; any answer other than YES cancels.
        ProductGroup newPg = (ProductGroup) cmbProductGroup.getSelectedItem();
        // oldPg null, as for a record without a group, skips the question.
        if (getMode() == 2 && oldPg != null && !oldPg.equals(newPg)) {
            if (JOptionPane.showConfirmDialog(this,
                    (res.getString("msgChanged1") + "\n" + res.getString("msgChanged2") + "\n" + res
                            .getString("msgChanged3")),
                    res.getString("msgWarning"), JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
                return false;
            }
        }

        if (useApparelInterface
                && txtFulfillmentGroup.isEnabled()) {
            // With the field enabled, only 1, 3 and 4 are accepted; an empty field counts as 0 and
            // fails.
            if (txtFulfillmentGroup.getValue() != 1L
                    && txtFulfillmentGroup.getValue() != 3L
                    && txtFulfillmentGroup.getValue() != 4L) {
                txtFulfillmentGroup.requestFocus();
                JOptionPane.showMessageDialog(this, res.getString("msgFulfillmentGroup"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        if (useMatStorage) {
            // Storing in the active location cannot be combined with put-up type 4.
            if (cbStoreInActiveStockLocation.isSelected() && cmbPutUpType.getSelectedOption() == 4) {
                JOptionPane.showMessageDialog(this, res.getString("msgStoreOnActiveLoc"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // if TaxGroup is modified then check if at least one customer has no special tax for the new tax-group selected,
        // if this exists then the modification is not allowed
        if (oldTaxGroup != null && !oldTaxGroup.equals(cmbTaxGroup.getSelectedItem())) {
            try {
                // With turnover groups and the EU tax definition, customers without a special tax
                // for the new group block the change; their count is shown.
                if (useTurnoverGroups && taxDefinitionEU) {
                    long noOfCustomersWithNoSpTaxDefined =
                            ProxyAppServer.getInstance().getBillingMgr()
                                    .getNoOfCustGDefTaxChangedForProduct(product.getID(),
                                            ((TaxGroup) cmbTaxGroup.getSelectedItem()).getID());
                    if (noOfCustomersWithNoSpTaxDefined > 0) {
                        JOptionPane.showMessageDialog(this, res.getString("lblSaveNotA") + ".\n\r" + res
                                .getString("lblTaxGroupsCannotCh") + " " + noOfCustomersWithNoSpTaxDefined + " " + res
                                .getString("lblcustomers"),
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }

                // An inventory category for the product also blocks a tax group change.
                if (ProxyAppServer.getInstance().getPWBMgr()
                        .existsInventoryCategoryForProduct(product.getID())) {
                    JOptionPane.showMessageDialog(this, res
                                    .getString("msgTaxGroupCannotBeChanged"),
                            res.getString("msgError"),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } catch (Exception e) {
                // A failing check is shown and saving goes ahead.
                ExceptionHandler.handleWithDialog(e, "");
            }
        }

        if (hasMicross) {
            // Weights must rise from amber to red to over: amber 3.0 with red 2.5 is rejected.
            if (txtAmberWeight.getValue() > txtRedWeight.getValue()) {
                JOptionPane.showMessageDialog(this, res.getString("msgAmberWeightBiggerThanR"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (txtRedWeight.getValue() > txtOverWeight.getValue()) {
                JOptionPane.showMessageDialog(this, res.getString("msgRedWeightBiggerThanO"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        if (hasLOADOPTIMIZER) {
            if (svProductTransportArticles == 1) {
                // With per-article quantities, the product's max cart quantity needs a packing
                // group above 0.
                if (product.getMaxCartQty() > 0 && spPackingGroup.getIntValue() <= 0) {
                    JOptionPane.showMessageDialog(this, res.getString("msgMaxCartQtyNotZero2"),
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } else {
                // A max cart quantity above 0 needs a packing group above 0.
                if (spMaxCartQty.getIntValue() > 0 && spPackingGroup.getIntValue() <= 0) {
                    JOptionPane.showMessageDialog(this, res.getString("msgMaxCartQtyNotZero2"),
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        if (cmbMerchandiseType.getSelectedOption() == 4) {
            // Emblem products need a font and a non-zero emblem type.
            if (txtEmblemSpecification.cmbFont.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgEmblemFont"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Emblem type 0 means none was chosen.
            if (txtEmblemSpecification.btnEmblemType.getSelectedValue() == 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgEmblemType"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Under plant setting 3, new records in modes 1 and 4 first pass through the plant
        // selection dialog.
        if (hasModuleMULTIPLANTSETTING && addProductPerPlantSetting == 3 && (getMode() == 1
                || getMode() == 4)) {

            boolean furtherProcessingNeeded = true;
            // A dialog already saved lets validation continue.
            if (dataEntryDialog != null && dataEntryDialog.isSelectedAndSaved()) {
                // the plants were already selected and saved in the dialog
                releaseDataEntryPlantDialog();
                furtherProcessingNeeded = false;
            }

            if (furtherProcessingNeeded) {

                // An open dialog that was not saved is discarded before a new one is opened.
                releaseDataEntryPlantDialog(); // for the case that the DataEntryDialog was open but has not saved yet

                JABSTablePanel tablePanel = null;
                // Inside a JDataEntryDialog the dialog reuses its table panel; otherwise the
                // parent form must be a ProductForm.
                if (getParentDataEntryForm() instanceof JDataEntryDialog) {
                    tablePanel = ((JDataEntryDialog) getParentDataEntryForm()).getTablePanel();
                }
                // The dialog receives the current object and access level.
                dataEntryDialog = new SelectActivePlants(getAccessLevel(), tablePanel, getCurrentObject());
                if (tablePanel == null) { // not called within a JDataEntryDialog
                    dataEntryDialog.setParentDataEntryForm((JDataEntryPanel) (ProductForm) this.getParentDataEntryForm());
                }
                dataEntryDialog.setParentPresentationObject(this);

                // The dialog opens in the form's mode.
                dataEntryDialog.actionOpen(this.getMode(), tablePanel);

                // Preselected plants mark the dialog as changed, so its own save applies them.
                if (dataEntryDialog.getTableModelSelected().getDataArray() != null
                        && dataEntryDialog.getTableModelSelected().getDataArray().size() > 0) {
                    dataEntryDialog.setSomethingChanged(true);
                }
                // Validation stops here, and the user repeats the save after choosing plants.
                return false;
            }
        }

        if (this.showSpecialTab() && this.minMaxQtyToDeliverSetting > 0) {
            // The minimum quantity may not exceed the maximum; equal values pass.
            if (spMinQtyToDeliver.getIntValue() > spMaxQtyToDeliver.getIntValue()) {
                JOptionPane.showMessageDialog(this, res
                        .getString(
                                this.minMaxQtyToDeliverSetting == 1 ? "msgMinMaxQtyToDeliver" : "msgMinMaxQtyToOrder"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        
        // The MRP checks apply only while the combo is enabled: a code is required and must be
        // active.
        if (cmbMRPCode.isEnabled()) {
            if (cmbMRPCode.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgMRPCodeMandatory"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // The flag reflects the last selection in the combo or the inactive code shown by
            // mapObjectToScreen.
            if (!selectedMRPCodeIsActive) {
                JOptionPane.showMessageDialog(this, res.getString("msgMRPCodeIsInactive"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } 
        
        if (hasFlexFields) {
            // Flex field validation can also block the save.
            boolean isValidateObject = jFlexComp.validateObject();
            if (!isValidateObject) {
                return false;
            }
        }

        // The same modification group in two slots is rejected.
        if (!validateModifications()) {
            JOptionPane.showMessageDialog(this, res.getString("msgDuplicateModifications"), res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }


        // All checks passed.
        return true;
    }

    /**
     * True when no modification group is selected, or when the entries from
     * getModificationGroupsList all report different IDs. For example, two entries reporting the
     * same ID give 1 distinct value for size 2 and fail.
     */
    private boolean validateModifications() {
        ArrayList<ProductModificationGroup> modifications = getModificationGroupsList();
        if (modifications == null || modifications.isEmpty()) {
            return true;
        }

        // Counts the distinct getID() values.
        long numberOfUniqueModifications = modifications.stream()
                .map(pmg -> pmg.getID())
                .distinct()
                .count();

        if (numberOfUniqueModifications < modifications.size()) {
            return false;
        }

        return true;
    }

    /**
     * Shows the selected image, reloaded from the server for its data; without a selection the
     * picture is cleared.
     */
    private void paintImage() {
        if (cmbImage.getSelectedItem() != null) {
            Image image = (Image) cmbImage.getSelectedItem();
            try {
                // When reloading fails, the combo's own object is used for its data.
                image = (Image) ProxyAppServer.getInstance().getGarmentMgr()
                        .genericLoad(image.getID(), Image.class);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            // The icon is built from the image's stored bytes.
            ImageIcon imageIcon = new ImageIcon(image.getImageData());
            lblPaintImage.setIcon(imageIcon);
        } else {
            lblPaintImage.setIcon(null);
        }
    }

    /**
     * Clearing the fields also removes the picture, which the parent class does not clear.
     */
    @Override
    public void clearAllFields() {
        super.clearAllFields();
        lblPaintImage.setIcon(null);
    }

    /**
     * Fills the ILN prefix from the business unit and the EAN field from the given number. 0 and
     * -999 show as empty; with ERP integration 0 only a five-character part is shown.
     */
    private void setEANValue(long eanNumber) {
        // Without an ILN the prefix and EAN fields are both emptied.
        if (bu.getILNNumber() == 0) {
            txtILNNumber.setText("");
            dfEANNumber.setText("");
        } else {
            // Dividing by 1000000 keeps the first seven digits: ILN 1234567000000 gives 1234567.
            txtILNNumber.setText(ABSUtil.getFixLengthLong(bu.getILNNumber() / 1000000, 7, true));
        }

        // 0 and the -999 marker both show as empty.
        if (eanNumber == 0 || eanNumber == -999L) {
            dfEANNumber.setText("");
        } else if (erpProductIntegration == 0) {
            // remove the ILN, only write the variable part
            dfEANNumber.setText(ABSUtil.getFixLengthLong(eanNumber, 5, true));
        } else {
            dfEANNumber.setText(String.valueOf(eanNumber));
        }
    }

    /**
     * Update the calculated check digit
     */
    private void updateCheckDigit() {
        // Builds a number from the ILN prefix followed by the five-digit EAN part and shows its
        // check digit. It shows nothing without an entered part or without an ILN.
        if (this.dfEANNumber.isFilled() && this.bu.getILNNumber() != 0) {
            // ILN 1234567000000 with part 42 gives 1234567 × 100000 + 42 = 123456700042.
            long number = this.bu.getILNNumber() / 1000000;
            number = number * 100000;
            number = number + Long.parseLong(this.dfEANNumber.getText());
            dfCheckDigit.setText(
                    "" + EDIFactNumber.calculateCheckDigit(number));
        } else {
            dfCheckDigit.setText("");
        }
    }

    /**
     * Tells other components whether the ORS module is active.
     */
    public boolean isHasORS() {
        return hasORS;
    }

    public JABSSpinField getSpPackingGroup() {
        return spPackingGroup;
    }

    /**
     * Replaces the pack type group; the layout keeps the buttons of the group built in
     * initializePack.
     */
    public void setRbPackType(ABSRBBtnGroup rbPackType) {
        this.rbPackType = rbPackType;
    }

    public ABSRBBtnGroup getRbPackType() {
        return rbPackType;
    }

    private void saveString() {
    }

    /**
     * Adjusts the pack and OR pack controls to the selected pack type; does nothing in mode 3.
     * Pack types 2 and 3 also force the unique pool box on.
     */
    private void checkORPackInformationEnabled() {
        if (getMode() == 3) {
            return;
        }

        // Pack type 0: lot number is allowed only with passive stock, without unique pool and
        // outside inquiry, and the allowed contents reset to option 0.
        if (rbPackType.getSelectedValue() == 0) {
            cbLotNo.setEnabled(cbRecordPassiveStock.isSelected() && !cbUniquePoolAllowed.isSelected()
                    && !this.isInquiryMode());
            cmbAllow.setEnabled(true);
            cmbAllow.setSelectedOption(0);
            rbPackType.setEnabled(true);
        } else {
            // For pack types other than 0 the lot number and allowed contents are cleared and
            // locked.
            cbLotNo.setSelected(false);
            cbLotNo.setEnabled(false);
            cmbAllow.setEnabled(false);
            cmbAllow.setSelectedNullItem();
            // Without packs as contents the combo is set to option 0 instead of empty.
            if (!allowPacksAsContents) {
                cmbAllow.setEnabled(false);
                cmbAllow.setSelectedOption(0);
            }
        }
        // With ORS, pack types 1 and 2 tick the pack box and others clear it.
        if (this.hasORS) {
            if (rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 1) {
                cbPack.setSelected(true);
            } else {
                cbPack.setSelected(false);
            }
        }

        // Sterility can be changed only for types 2 and 3 and only when ORPACKSTERILE is used as
        // default.
        cbSterile.setEnabled(
                (rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 3)
                        && isORPACKSTERILE_UsedAsDefault);
        cbAllowORAsContents.setEnabled(
                (rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 3)
                        && allowPacksAsContents);
        packTable.setEnabledORS(rbPackType.getSelectedValue() == 2);
        // Outside mode 2 sterility is preset from ORPACKSTERILE: value 1 ticks it for types 2 and
        // 3.
        if (getMode() != 2) {
            cbSterile.setSelected((rbPackType.getSelectedValue() == 2 || rbPackType
                    .getSelectedValue() == 3)
                    && orPackSterile == 1);
        }
        cmbAssemblyLabelLayout.setNotNull(
                rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 3);
        cmbAssemblyLabelLayout
                .setEnabled(rbPackType.getSelectedValue() == 2 || rbPackType
                        .getSelectedValue() == 3);
        cmbTreatmentCheckScheme
                .setEnabled(rbPackType.getSelectedValue() == 2 || rbPackType
                        .getSelectedValue() == 3);
        spMinimumActiveStock.setEnabled(rbPackType.getSelectedValue() == 2);

        // OR packs of types 2 and 3 are always unique pool items.
        if (rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 3) {
            cbUniquePoolAllowed.setSelected(true);
        }
    }

    /**
     * Lets the owner mark initialization as complete, which enables the list refreshes in
     * mapObjectToScreen.
     */
    public void setInitializationReady(boolean initializationReady) {
        this.initializationReady = initializationReady;
    }

    /**
     * Same as findDocument(false), so a found document also marks the record as changed.
     */
    private boolean findDocument() {
        return findDocument(false);
    }

    /**
     * Always returns true. A real name, meaning not empty, not "?" and not the not-null
     * placeholder, marks the record as changed unless forceExit is set; any other text drops the
     * product info and marks the change.
     */
    private boolean findDocument(boolean forceExit) {
        if (txtDocumentName != null && !txtDocumentName.getText().equals("?") && !txtDocumentName.getText()
                .equals("") && !txtDocumentName.getText()
                .equals(UIManager.getString("ABSDataEntryField.notNullText"))) {
            if (forceExit) {
                // do not change anything , return true
            } else {
                setSomethingChanged(true);
            }
            return true;
        } else {
            // no document name given: drop the document data
            productInfo = null;
            // A missing name removes the attached document data.
            setSomethingChanged(true);
            return true;
        }
    }

    /**
     * Builds new product info from the file under the current name and enables the open button.
     * Any failure resets the document fields; the chooser's start location is updated either way.
     */
    private void loadDocument(File thisFile) {
        oldValueDocumentName = txtDocumentName.getText();
        documentPath = thisFile.getAbsolutePath();
        try {
            productInfo = new ProductInfo();
            productInfo.setFileName(oldValueDocumentName);
            // The file is read into the product info here; a missing or unreadable file falls into
            // the catches below.
            productInfo.buidDocumentFromFile(thisFile);
            btnOpenDocument.setEnabled(true);
        } catch (java.io.FileNotFoundException ex) {
            resetDocument();
            JOptionPane.showMessageDialog(this, res.getString("msgDocument_file_not_found_"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        } catch (java.io.IOException ex) {
            resetDocument();
            JOptionPane.showMessageDialog(this, res.getString("msgDocument_file_not_found_"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            resetDocument();
            ExceptionHandler.handle(ex);
        }
        // Even after a failure the chooser starts next time in the file's folder.
        btnChooseDocument.setStartedLocation(documentPath);
    }

    /**
     * Empties the name, drops the product info and disables the open button.
     */
    private void resetDocument() {
        txtDocumentName.setText("");
        // "x" is the remembered name after a reset.
        oldValueDocumentName = "x";
        productInfo = null;
        btnOpenDocument.setEnabled(false);
    }

    /**
     * The flex component exists only with the FLEXFIELDS module; all uses check hasFlexFields.
     */
    private void initializeFlexFields() {
        if(hasFlexFields) {
            jFlexComp = new JFlexComponent("Product",this);
        }
    }

    /**
     * mapObjectToScreen reads this mode: dummy mode 4 skips the stock and washes defaults for new
     * products.
     */
    public void setDummyMode(int dummyMode) {
        this.dummyMode = dummyMode;
    }

    public int getDummyMode() {
        return dummyMode;
    }

  /**
   * Four allowed-contents options with values 0 to 3, the same texts as PackTypeAllowComboModel.
   */
  private class RBAllow extends ABSRBBtnGroupModel {

    public RBAllow() {
      optionValues = new int[4];
      optionText = new String[4];
      optionValues[0] = 0;
      optionText[0] = res.getString("rb1Allow");
      optionValues[1] = 1;
      optionText[1] = res.getString("rb2Allow");
      optionValues[2] = 2;
      optionText[2] = res.getString("rb3Allow");
      optionValues[3] = 3;
      optionText[3] = res.getString("rb4Allow");
    }
  }

  /**
   * Handles four check boxes. The grade box reloads the grade lists, the picklist box enables the
   * deliver-from combos, and unique pool and lot number exclude each other.
   */
  private class MyCBListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      // Each grade list is reloaded in full or only with new and used grades, and the previous
      // selections are kept when possible.
      if (ie.getSource() == cbUseGradeCategoryDefect) {
        QualityGrade current = (QualityGrade)cmbQualityGrade.getSelectedItem();
        QualityGrade currentSalesGrd = null;
        QualityGrade currentMountGrd = null;
        if (hasWashRoom) {
          currentSalesGrd = (QualityGrade)cmbSalesGrade.getSelectedItem();
          currentMountGrd = (QualityGrade)cmbMountingGrade.getSelectedItem();
        }
        if (cbUseGradeCategoryDefect.isSelected()) {
          cmbQualityGrade.refresh();
          if (hasWashRoom) {
            cmbSalesGrade.refresh();
            cmbMountingGrade.refresh();
          }
        } else {
          cmbQualityGrade.refreshOnlyForNewAndUsed();
          if (hasWashRoom) {
            cmbSalesGrade.refreshOnlyForNewAndUsed();
            cmbMountingGrade.refreshOnlyForNewAndUsed();
          }
        }
        // For type 5 the high-priority grade is chosen first, then replaced below whenever a
        // previous grade existed.
        final int merchType = cmbMerchandiseType.getSelectedOption();
        if (merchType == 5) {
          QualityGrade qGrade = cmbQualityGrade.getQualityGradeForHighPriority(false, false);
          cmbQualityGrade.setSelectedItem(qGrade);
        }

        // restore the grades that were selected before the refresh
        if (current != null) {
          // The earlier selection wins over the type 5 default whenever one existed.
          cmbQualityGrade.setSelectedItem(current);
          if (hasWashRoom) {
            cmbSalesGrade.setSelectedItem(currentSalesGrd);
            cmbMountingGrade.setSelectedItem(currentMountGrd);
          }
        }

      } else if (ie.getSource() == cbShowOnPicklistRsc) {
        // Outside mode 3 the deliver-from combos follow the picklist box. Clearing the box resets
        // packing notes to 0 and mounting and sales notes to 1.
        cmbPackingNoteDeliverFrom.setEnabled((cbShowOnPicklistRsc.isSelected() &&  (getMode() != 3)));
        if (!cbShowOnPicklistRsc.isSelected()) {
          cmbPackingNoteDeliverFrom.setSelectedOption(0);
        }
        cmbMountingDeliverFrom.setEnabled((cbShowOnPicklistRsc.isSelected() &&  (getMode() != 3)));
        if (!cbShowOnPicklistRsc.isSelected()) {
          cmbMountingDeliverFrom.setSelectedOption(1);
        }
        cmbSalesNoteDeliverFrom.setEnabled((cbShowOnPicklistRsc.isSelected() &&  (getMode() != 3)));
        if (!cbShowOnPicklistRsc.isSelected()) {
          cmbSalesNoteDeliverFrom.setSelectedOption(1);
        }
      } else if (ie.getSource()== cbUniquePoolAllowed) {
       // Unique pool clears and locks the lot number; clearing unique pool unlocks it outside
       // inquiry.
       if (cbUniquePoolAllowed.isSelected()) {
         cbLotNo.setEnabled(false);
         cbLotNo.setSelected(false);
       }
        else {
        cbLotNo.setEnabled(!isInquiryMode());
       }
      } else if (ie.getSource()==cbLotNo) {
        // A required lot number clears and locks unique pool; clearing it unlocks unique pool only
        // for types 1 and 2.
        if (cbLotNo.isSelected()) {
          cbUniquePoolAllowed.setEnabled(false);
          cbUniquePoolAllowed.setSelected(false);
        } else {
          cbUniquePoolAllowed.setEnabled((cmbMerchandiseType.getSelectedOption() == 2) ||
                                          (cmbMerchandiseType.getSelectedOption() == 1));
        }
      }
    }
  }

  /**
   * Registered on both the pack and size table models. It keeps cbPack, the pack weight and the
   * size split box in step with the rows.
   */
  private class MyTableModelListener implements TableModelListener {
    public void tableChanged(TableModelEvent e) {
      if (e.getSource()==packTable.getTableModel()) {
        final int packTableRowsNumber = packTable.getTableModel().getRowCount();

        // Same cbPack rule as setFieldsEnabled, recomputed as contents are added or removed.
        cbPack.setEnabled((getMode() != 3) && (getAccessLevel() == 0) && (packTableRowsNumber == 0) && (!productBelongsToAPack) && (cmbMerchandiseType.getSelectedOption() != 4) &&
                          (cmbMerchandiseType.getSelectedOption() != 2) && (cmbMerchandiseType.getSelectedOption() != 5));

        // With ERP integration 0 and at least one content, the total is summed as weight times
        // amount and written to the product and the field; emptying the table leaves the last
        // total.
        if ((packTableRowsNumber > 0) && (erpProductIntegration == 0)) {
          // total pack weight is the sum of the theoretical weights of all contents
          ArrayList packContents = packTable.getTableModel().getDataArray();
          double totPackWeight = 0;
          if ((packContents != null) && (packContents.size() > 0)) {
            Iterator it = packContents.iterator();
            while (it.hasNext()) {
              final PackContents pc = (PackContents)it.next();
              totPackWeight = totPackWeight + pc.getMTheoreticalWeight() * pc.getAmount();
            }
          }
          product.setTotalPackWeight(totPackWeight);
          txtTotalPackWeight.setValue(totPackWeight);
        }
      }
      // Size split needs mode other than 3, full access, type 1 and at least two sizes.
      if ((e.getSource() == sizeTable.getTableModel()) && (hasSoilCountSizeSplit)) {
        if ((getMode() != 3) && (getAccessLevel() == 0) &&
          (cmbMerchandiseType.getSelectedOption() == 1) &&
            (!(sizeTable.getTableModel().getDataArray() == null
               || sizeTable.getTableModel().getDataArray().size() <= 1))) {
          cbSizeSplit.setEnabled(true);
        } else {
          cbSizeSplit.setEnabled(false);
        }
      }
    }
  }

	/** Leaving the long description shows it on the descriptions tab too. */
	private void onFocusLostLongDescription(FocusEvent e) {
		// The copy happens only when the short description is filled.
		if (txtDescription.isFilled()) {
			txtLongDescriptionR.setText(txtLongDescription.getText());
		}
	}

	/**
	 * The product group asks for the default registration unit: a new product without one takes the
	 * first unit of the list.
	 */
	private void onDefaultRegistrationUnit() {
		// Only new records without a unit take the first one, and only if the list has any.
		if (getMode() == 1 && cmbRegistrationUnit.getSelectedItem() == null && cmbRegistrationUnit.getItemCount() > 0) {
			cmbRegistrationUnit.setSelectedIndex(0);
		}
	}

	/** Another default washing process was chosen: the record counts as changed. */
	private void cmbWashingProcessOnActionPerformed(ActionEvent ev) {
		// Only modes 1, 2 and 4 mark the record as changed.
		if (getMode() == 1 || getMode() == 2 || getMode() == 4) {
			setSomethingChanged(true);
		}
	}

	/** Another MRP code was chosen: an inactive one is shown in orange and blocks saving. */
	private void cmbMRPCodeItemStateChanged(ItemEvent ev) {
		MRPCode code = (MRPCode) cmbMRPCode.getSelectedItem();
		// No selection counts as active.
		selectedMRPCodeIsActive = code == null || code.isActive();
		// An inactive code turns orange; otherwise the look-and-feel combo background returns.
		cmbMRPCode.setBackground(selectedMRPCodeIsActive ? UIManager.getColor("ComboBox.background") : java.awt.Color.ORANGE);
	}

	/**
	 * Action handler for the description fields, the merchandise type, the size type and the
	 * image. A type change resets many defaults; separate checks handle the size type and image.
	 */
	private class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() ==txtDescription ) {
				if (getMode() == 1 && txtDescription.isFilled())
					txtLongDescription.setText(txtDescription.getText());
			} else if (e.getSource() ==txtLongDescription ) {
				if (txtDescription.isFilled())
					txtLongDescriptionR.setText(txtLongDescription.getText());
			} else if (e.getSource() ==cmbMerchandiseType ) {
				
				// The size table's parent is refreshed before its rules are recomputed.
				sizeTable.setParentObject(getCurrentObject());
				
				int merchType = cmbMerchandiseType.getSelectedOption();
				
				// Enabled states are recomputed first, and the defaults below then set values.
				setFieldsEnabled();
				
				//for merchandise type 3, hide exchange method option 1
				if (merchType == 3) {
					cmbExchangeMethod.setOptionVisible(1, false);
				} else {
					cmbExchangeMethod.setOptionVisible(1, true);
				}
				
				
				// Without settlement, every type except 2 defaults to exchange method 3; otherwise
				// 1.
				if (!settlementActive && merchType!= 2) {
					cmbExchangeMethod.setSelectedOption(3);
				}else {
					cmbExchangeMethod.setSelectedOption(1);			
				}
				
				// Passive stock starts ticked only for type 1 with the KEEP_LINEN_STOCK setting;
				// for other types it is set again further down.
				cbRecordPassiveStock.setSelected(isKeepLinnenStock && merchType == 1);
				
				//if Merchandise Type Emblem, deselect occupancy related
				cbOccupancyRelated.setSelected(merchType != 4);	
				
				//if none of Merchandise Type Linnen or Garment, uncheck unique pool allowed and max washes
				if (merchType !=1 && merchType !=2) {
					cbUniquePoolAllowed.setSelected(false);
					cbMaxWashes.setSelected(false);
					spMaxWashes.setIntValue(0);
				}
				
				// The default return grade is visible for every type except 5.
				if (merchType != 5) {
					lblDefaultReturnGrade.setVisible(true);
					cmbQualityGrade.setVisible(true);
				}
				
				//for residential, set default soil count method
				if (merchType == 5) {
					cmbSoilCountMethod.setSelectedOption(1);
				}
				
				//for residential, set default put-up type
				if (merchType == 5) {
					cmbPutUpType.setSelectedOption(1);
				}
				
				//for residential, grade is not visible
				if (merchType == 5) {
					lblDefaultReturnGrade.setVisible(false);
					cmbQualityGrade.setVisible(false);
					
					// Type 5 selects the non-default high-priority grade although the combo is
					// hidden.
					QualityGrade qGrade = cmbQualityGrade.getQualityGradeForHighPriority(false,false);
					cmbQualityGrade.setSelectedItem(qGrade);
				}
				
				//for Merchandise Type Linnen or Garment, get non default quality grade
				if (merchType == 1 || merchType == 2) {
					QualityGrade qGrade = cmbQualityGrade.getQualityGradeForHighPriority(false,false);
					cmbQualityGrade.setSelectedItem(qGrade);
				}
				
				//for merchandise types 3 and 4, get default quality grade
				if (merchType == 3 || merchType == 4) {
					// Types 3 and 4 select the default high-priority grade; types 1 and 2 the
					// non-default one.
					QualityGrade qGrade = cmbQualityGrade.getQualityGradeForHighPriority(true,false);
					cmbQualityGrade.setSelectedItem(qGrade);
				}
				
				if (hasWashRoom) {
					// The extra grades' visibility follows the product's stored type, while the
					// chosen grade follows the new merchType.
					if (product!=null && product.getTypeOfMerchandise() != 5) {
						    
						lblDefaultSalesGrade.setVisible(true);
						lblDefaultMountingGrade.setVisible(true);
						cmbSalesGrade.setVisible(true);
						cmbMountingGrade.setVisible(true);
						
						if (merchType == 1 || merchType ==2) {
							//if merchandise type is a linnen or garment, get non default quality grade
							QualityGrade qGrade = cmbSalesGrade.getQualityGradeForHighPriority(false,false);
							cmbSalesGrade.setSelectedItem(qGrade);
							cmbMountingGrade.setSelectedItem(qGrade);
						} else {
							//if not, get default quality grade
							QualityGrade qGrade = cmbSalesGrade.getQualityGradeForHighPriority(true,false);
							cmbSalesGrade.setSelectedItem(qGrade);
							cmbMountingGrade.setSelectedItem(qGrade);					
						}
					} else {
						lblDefaultSalesGrade.setVisible(false);
						lblDefaultMountingGrade.setVisible(false);
						cmbSalesGrade.setVisible(false);
						cmbSalesGrade.setSelectedItem(null);
						cmbMountingGrade.setVisible(false);
						cmbMountingGrade.setSelectedItem(null);
					}
				}
				
				// Every type but 1 clears invoice adjustment, occupancy and both size options.
				if (!(merchType == 1)) {
					cbInvoiceAdjustment.setSelected(false);
					cbOccupancyRelated.setSelected(false);
					cbAllowSpecialSize.setSelected(false);
					cbAllowAlternativeSizeReservation.setSelected(false);
					
					// Those types take KEEP_GARMENT_STOCK for passive stock, except type 5, which
					// is cleared.
					if(merchType != 5)
						cbRecordPassiveStock.setSelected(isKeepGarmentStock);
					else cbRecordPassiveStock.setSelected(false);
				}
				
				// Type 2 reloads the first modification group list and drops all pack contents.
				if (merchType == 2) {
					cmbModificationGroup[0].refresh();
					
					cbPack.setSelected(false);
					// Removing all rows also fires the pack table listener.
					packTable.getTableModel().removeAllRows();
					
					
				} else {
					
					// Other types clear all three modification groups.
					for (int i = 0; i < 3; i++) {
						cmbModificationGroup[i].setSelectedItem(null);
					}
					
				}
				
				// Type 4 loads emblem colors and fabrics and resets pack, replacement, turnaround,
				// invoice, occupancy, size and weight values.
				if (merchType ==4) {
					cmbColor.refreshForEmblemTypeAndCustomer(0, -1L); 
					cmbFabric.refreshForEmblem();
					
					cbPack.setSelected(false);
					packTable.getTableModel().removeAllRows();
					
					cbAutoReplacement.setSelected(false);
					txtAutoReplacement.setValue(0.0);
					
					txtMinTurnAround.setValue(0.0);
					
					cbInvoiceAdjustment.setSelected(false);
					
					if (useInvoiceColumn)
						cmbInvoiceColumn.setSelectedIndex(0);
					
					cbOccupancyRelated.setSelected(false);
					
					// Pack amount becomes optional and empty for emblem products.
					spPackAmount.setNotNull(false);
					spPackAmount.setValue(null);
					
					cbAllowSpecialSize.setSelected(false);
					cbAllowAlternativeSizeReservation.setSelected(false);
					
					spPackAmount.setNotNull(false);
					spPackAmount.setValue(null);
					
					// Theoretical weight is reset to 0.0.
					txtTheoreticalWeight.setValue(0.0);
				} else if((merchType==5)) {
				   
					cmbColor.refreshForResidential(); 
					cmbFabric.refresh();
				} else {
					cmbColor.refresh();
					cmbFabric.refresh();
				}

					
				// The finishing code is required for type 2; other types clear it, and the
				// fulfillment group follows with the apparel interface.
				if (merchType == 2) {
					cmbFinishingCode.setNotNull(true);
						if (useApparelInterface) {
							txtFulfillmentGroup.setNotNull(true);	
						}
				} else {
					cmbFinishingCode.setNotNull(false);
					cmbFinishingCode.setSelectedItem(null);
					
						if (useApparelInterface) {
							txtFulfillmentGroup.setNotNull(false);
							txtFulfillmentGroup.setText("");
						}
				} 
							
				// Type 5 requires a finishing code only with PWB sort.
				if (merchType == 5) {
					cmbFinishingCode.setNotNull(hasPWBSort);
				}
				
				//ORS Module
				if(hasORS) {
					// With ORS, types 4 and 5 cannot be OR packs; other types unlock pack types 1
					// and 2 and enable the details for pack types 2 and 3.
					if(merchType==5 || merchType==4){
						
						rbPackType.getRBButton(2).setEnabled(false);
						rbPackType.getRBButton(1).setEnabled(false);
						cbSterile.setEnabled(false);
						cmbAssemblyLabelLayout.setEnabled(false);
						spMinimumActiveStock.setEnabled(false);
						
					}else if(hasORS && (merchType!=5 && merchType!=4)) {
						rbPackType.getRBButton(2).setEnabled(true);
						rbPackType.getRBButton(1).setEnabled(true);
						// These follow the pack type already selected.
						cbSterile.setEnabled(rbPackType.getSelectedValue()==2 || rbPackType.getSelectedValue()==3);
						cmbAssemblyLabelLayout.setEnabled(rbPackType.getSelectedValue()==2 || rbPackType.getSelectedValue()==3);
						spMinimumActiveStock.setEnabled(rbPackType.getSelectedValue()==2 ||rbPackType.getSelectedValue()==3);
						
					}
				}
					
				
				if (hasModuleBKLINTERNET) {
					// The approval quantity's visibility follows the product's stored type, not
					// the new selection.
					lblMinApprovalQty.setVisible(product!=null && product.getTypeOfMerchandise() == 2);
					
	
					spMinApprovalQty.setVisible(product!=null && product.getTypeOfMerchandise() == 2);
					
					spMinApprovalQty.setEnabled(getAccessLevel()== 0 && spMinApprovalQty.isVisible() && (getMode() == 1 || getMode() == 4));
				
					lblMinApprovalQty1.setVisible(product!=null && product.getTypeOfMerchandise() == 2);					
				}
				
				if(hasSoilCountSizeSplit) {
					
					// Size split needs type 1 and at least two sizes.
					if(merchType == 1 && sizeTable.getTableModel().getDataArray()!=null && sizeTable.getTableModel().getDataArray().size()>1) {
						cbSizeSplit.setEnabled(true);
					}
					else cbSizeSplit.setEnabled(false);
					
				}
				
			} if ( e.getSource() == cmbSizeType) {
				
				// Without a size type the size table is read-only.
				if (cmbSizeType.getSelectedItem()==null) {
					sizeTable.setAccessLevel(1);
					sizeTable.setEnabled(false);
					
				} else {
					// With a size type the table takes the form's access and is enabled outside
					// mode 3 with full access.
					boolean makeEnable = getMode() != 3 && getAccessLevel() == 0;
					sizeTable.setAccessLevel(getAccessLevel());
					sizeTable.setEnabled (makeEnable);					
				}
				
			} if (e.getSource() == cmbImage) {
				// The picture follows the image selection.
				paintImage();
			}		
		}			
	}

	
	
	/**
	 * Item handler for auto replacement, max washes, treatment check, pack and pre-wash boxes,
	 * each enabling or resetting its dependent control.
	 */
	private class MyItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent ie) {
			// Clearing auto replacement resets the percentage to 0.0.
			if (ie.getSource() == cbAutoReplacement) {
				if (cbAutoReplacement.isSelected())
					txtAutoReplacement.setEnabled(getAccessLevel() != 1);
				else {
					txtAutoReplacement.setEnabled(false);
					txtAutoReplacement.setValue(0.0);
				}
			} if (ie.getSource() == cbMaxWashes) {
				// Ticking max washes narrows the range to 1 to 999 and turns 0 into 1; clearing it
				// returns to 0 to 999 with value 0.
				if (cbMaxWashes.isSelected()) {
					spMaxWashes.setEnabled(getAccessLevel() != 1);
					// The minimum of 1 keeps a ticked box from saving 0 washes.
					spMaxWashes.setMinMaxValues(1, 999);
					
					if (spMaxWashes.getIntValue() == 0)
						spMaxWashes.setIntValue(1);
				} else {
					spMaxWashes.setEnabled(false);
					spMaxWashes.setMinMaxValues(0, 999);
					spMaxWashes.setIntValue(0);
				}
			} if (ie.getSource() == cbTreatmentCheckScheme) {
				// Clearing the treatment check empties the scheme, so null is saved.
				if (cbTreatmentCheckScheme.isSelected()) {
					cmbTreatmentCheckScheme.setEnabled(getAccessLevel() != 1);
				} else {
					cmbTreatmentCheckScheme.setEnabled(false);
					cmbTreatmentCheckScheme.setSelectedNullItem();
				}
			}else if (ie.getSource() == cbPack) {
				// Ticking pack gives the table the form's access outside mode 3; clearing makes it
				// read-only.
				if (cbPack.isSelected()) {
					if (getMode() != 3 ){
						packTable.setAccessLevel(getAccessLevel());					}
				} else { 
					packTable.setAccessLevel(1);
				}
			}else if (ie.getSource() == cbAllowPreWash) {
				// Ticking pre-wash selects option 1 by default; clearing deselects and disables
				// both options.
				btnGroupAllowPreWash.setEnabled(cbAllowPreWash.isEnabled());
				if (cbAllowPreWash.isSelected()) {
					btnGroupAllowPreWash.getRBButton(1).setSelected(true);
				} else {
					btnGroupAllowPreWash.deselectAll();
					btnGroupAllowPreWash.setEnabled(false);					
				}
			}
		}
	}
}
