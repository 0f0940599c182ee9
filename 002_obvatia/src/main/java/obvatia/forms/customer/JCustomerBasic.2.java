package obvatia.forms.customer;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.Day;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.billing.BankInstitutionComboBox;
import obvatia.forms.billing.LossChargeTriggerComboBox;
import obvatia.forms.billing.LossGraceSchemeComboBox;
import obvatia.forms.delivery.ContainerRecordingDialog;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.TemporaryGarmentRentStopDialog;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.forms.product.MISTurnoverSegmentComboBox;
import obvatia.forms.pwb.CustomerClientDelNoteRemarksDialog;
import obvatia.forms.pwb.LTXSortingMethodComboBox;
import obvatia.swing.ABSDataField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSColorChooserButton;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Abstract base holding the shared fields of the customer form: components, system-setting values
 * and dialogs. It declares no methods, so subclasses must create, lay out and fill every field.
 * Any field they do not assign stays at its Java default: null for objects, false for booleans and
 * 0 for numbers. For example, settingLegacyCode, settingReturnLinen, settingScansOnDelNote,
 * settingConsignmentNoteLevel and chainPerGeneralPriceListSystemSetting all start at 0, which
 * their documented tables give as the first option.
 */
public abstract class JCustomerBasic extends JCustomerInner
{

  /* CONSTANTS & GROUPS */
  protected JABSFaddingLabel              titleDeliveryNoteSettings;
  protected JLabel                        lblQuantitiesPer;
  /** Er word onderscheid gemaakt tussen goederen die te besteden hebben aan deze klant of goederen die geleend zijn
   * aan deze klant.
   */
  protected ABSRBBtnGroup           rbQuantitiesPer;
  protected JLabel lblShowIDCodes;
  protected JABSCheckBox cbOutscannedItems;
  protected JABSCheckBox cbItemsDeliveredFromStock;
  protected JABSCheckBox cbItemsReturnedToStock;
  protected JLabel lblDeliveryNotePrinting;
  protected JABSCheckBox cbSuppressPrintingDelNotesBatch;
  protected JABSCheckBox cbSeasonAutoflagAllowed;
  protected JABSCheckBox cbDepositStockAllowed;
  protected JABSCheckBox cbUseLockerObligated;
  protected JABSFaddingLabel titleLockerServiceCharges;
  protected JABSCheckBox cbChargeRent;
  protected JLabel lblRentPrice;
  protected JABSPriceField txtRentPrice;
  protected ABSRBBtnGroup rbChargeRent;
  protected JABSSpinField sfNrBankLockers;
  protected JABSCheckBox cbChargeService;
  protected JABSPriceField txtServicePrice;
  protected ABSRBBtnGroup rbChargeService;
  protected JABSCheckBox cbShowLockerOnRouteList;
  protected JABSCheckBox cbOutscanConfirmWearerChange;
  protected JABSCheckBox cbShowReasonCodeOutscan;
  protected JABSCheckBox cbInOutscanConfirmDept;
  protected JABSCheckBox cbFlatRatedTypeCharge;
  protected JLabel lblPhasedDeliverySN;
  protected JABSOptionsComboBox cmbPhasedDeliverySN;
  protected JABSLabel lblMasterAccount;
  protected MasterAccountField txtMasterAccount;
  /** settingLegacyCode<br />
   * 0 = not legacy code<br />
   * 1 = two position legacy code override possible<br />
   * 2 = three position legacy code override possible<br />
   * 3 = five position legacy code override possible<br />
   * 4 = not two position legacy code<br />
   * 5 = not three position legacy code <br />
   * 6 = not five position legacy code<br />
   */
  protected int                     settingLegacyCode;
  protected boolean                 fixedSettingSoilCount;
  protected boolean                 settingSoilCount;
  protected boolean                 fixedSettingConsignment;
  protected boolean                 fixedRepairRented;
  protected boolean                 fixedRepairCog;
  protected boolean                 fixedChargeWashFirstIssue;
  protected boolean fixedSettingChargeResidualValue;
  /**
   * The explicit null changes nothing, because an object field already starts as null. Code
   * reading this field must still handle the case where it has not been assigned.
   */
  protected CustomerInternetOptions customerInternetOptions = null;
  protected boolean                 settingCodeGarmentsUniquely;
  protected boolean                 settingSwingSuitDelivery;
  protected boolean                 fixedCodeGarmentsUniquely;
  protected boolean                 fixedSwingSuitDelivery;
  protected boolean                 fixedOutscanConfirmWearerChange;
  protected int                     settingRepairRented;
  protected int                     settingRepairCog;
  protected boolean                 settingChargeWashFirstIssue;
  protected int                     settingReturnGarments;
  protected int                     settingDaysNoPrepCharge;
  protected boolean                 fixedSettingDaysNoPrepCharge;
  protected QualityGrade qualityGradePriority1;
  protected CommunicationMethod defCommunicationMethod;
  /**
   * This is the only public field here, so code outside the package and its subclasses can read or
   * replace it directly.
   */
  public Customer                 initialCustomer;
  /** Supported values:<br />
   *  0: no check<br />
   *  1: show warning<br />
   *  2: give error / no return
   */
  protected int                     settingReturnLinen;
  protected int                     settingStandardQtyDefinition;
  protected boolean                 settingDeliveryDays;
  protected boolean                 settingCorrectShortages;
  protected boolean                 settingCorrectOverDeliveries;
  /**
   * This list starts as null and is never created here. Code must assign it before adding to it or
   * iterating over it.
   */
  protected ArrayList<Day>          days;

  /* BILLING */
  protected boolean       customerBillingInfoActivated;
  /**
   * These amounts are held as binary floating-point doubles, so decimal values are not exact. For
   * example, 0.1 + 0.2 gives 0.30000000000000004, so compare amounts with a tolerance or round
   * them rather than testing for exact equality.
   */
  protected double        settingMinimumInvoiceAmount;
  protected double        settingCreditLimit;
  protected int           settingSendStatement;
  protected int           settingFinanceChargePutOn;
  protected int           settingDelinquentAfter;
  protected int           settingFinanceChargeDays;
  protected boolean       fixedSettingFinanceChargeDays;
  protected int           settingBillingTab;

  /* DIALOGS */
  protected CustomerNonBusinessDaysForm custNonBusinessDaysForm;
  /**
   * These numbered dialog fields are separate slots. dialog2 and dialog3 share a type but are
   * distinct references, so opening one does not affect the other.
   */
  protected CustomerSpecialChargesDialog dialog1;
  protected CustomerBillingCommentDialog dialog2;
  protected CustomerBillingCommentDialog dialog3;
  protected CustomerEmblemTemplatesDialog dialog4;
  protected TemporaryGarmentRentStopDialog dialogTemporaryRentStop;
  protected ContainerRecordingDialog dialogContainerRecording;
  protected MyJFrame customerActivitiesFrame;

  /* REST  */
  protected int                     settingRentSpecification;
  protected int                     settingEmblemSpecification;
  protected boolean                 setting1;
  protected boolean                 setting2;
  protected boolean                 setting3;
  protected boolean                 setting4;
  protected boolean                 setting5;
  protected boolean                 setting6;
  protected boolean                 setting7;
  
  protected BusinessUnit currentBU;
  
  /**
   * These fields are transient, so Java serialization skips them. After deserialization they are
   * null and must be created again before use.
   */
  protected transient ABSDataField groupDeliveryDay, groupDeliveryDayGarments, groupDeliveryDayPwb;
  
  /**
   * Both flags start as false, because no initializer is given.
   */
  protected boolean firstTime;
  protected boolean firstTimePwb;
  
  /* SHOW IN CALENDAR */
  protected CustomerShowInCalendarForm showInCalendarForm;

  /* EXTERNALFIELDS */
  protected JABSCheckBox          cbChargeVat;
  protected JABSCheckBox cbChargeLossForPoolAfterXDays;
  protected JABSSpinField sfChargeLossForPoolNoDays;
  protected JLabel                lblChargeLossForPoolNoDays;

  protected JLabel lblLossGraceScheme;
  /** Loss grace scheme code.<br />
   * <table border="0" cellpadding="0" cellspacing="0">
   * <tr><th align="left" valign="top"> 0 =</th><td>&nbsp;</td><td>no scheme</td></tr>
   * <tr><th align="left" valign="top"> 1 =</th><td> </td><td>garments</td></tr>
   * <tr><th align="left" valign="top"> 2 =</th><td> </td><td>garments and containers</td></tr>
   * </table>
   */
  protected LossGraceSchemeComboBox cmbLossGraceScheme;
  protected JABSFaddingLabel   titleSendTo;
  protected JABSCheckBox cbConsolidatedReportInvoice,
  cbConsolidatedInvoices;
  protected JLabel lblEdiFaktMethod;
  protected JABSOptionsComboBox cmbEdiFaktMethod;
  protected JLabel                lblCreditSqueeze;
  protected JABSRealTextField txtCreditSqueeze;
  protected JABSCheckBox  cbCreditSqueeze;
  protected JLabel lblSplitInvoice,
  lblRentPeriod,
  lblVatNumber,
  lblBankAccount;
  protected JABSOptionsComboBox cmbSplitInvoice;
  protected JABSCheckBox cbAllowPartialInvoicing;
  protected LossChargeTriggerComboBox cmbLossChargeTrigger;
  protected JABSLabel lblSalesOrderDisc;
  protected JABSRealTextField txtSalesOrderDisc;
  protected JABSCheckBox cbContractCoefficient;
  protected JABSRealTextField txtContractCoefficientValue;
  protected JLabel  lblContractCoefficientValue;
  protected JABSCheckBox cbMinInvoicePerCostCenter;

  /* RADIOBUTTONS */
  protected ABSRBBtnGroup           rbRentPeriod;

  /* NO-LABELED CHECKBOXES */
  protected JABSCheckBox cbCorrectAdditionsOnly;

  /* FREE TEXT FIELDS */
  protected JABSStringTextField   txtVatNumber;
  protected JABSButton btnAppendixes;
  protected JABSStringTextField   txtBankAccount;
  /* PAYMENT & BANK FIELDS */
  protected JABSFaddingLabel        titlePayment,
  titleBankInfo;
  /* REDISPLAYFIELDS */
  protected JABSRedisplayField    txtMinInvoiceAmountCurrency,
  txtCreditLimitCurrency,
  txtMinInvoiceAmountToBeReachedCurrency;
  /* MISC. */
  protected JLabel                lblCluster;
  protected ClusterComboBox       cmbCluster;
  protected CustomerInvoiceAppendixDialog dialog8;
  protected boolean                settingClusterObligated;
  protected JLabel                lblBankInstitution;
  protected BankInstitutionComboBox cmbBankInstitution;
  protected JLabel                lblIbanno;
  protected JABSStringTextField txtIbanno;
  protected JABSCheckBox cbSpecificBankForDeposit;
  protected BankInstitutionComboBox cmbLaundryBankInstitution;

  protected JLabel                lblSEPAAuthorizationNumber;
  protected JABSTextField txtSEPAAuthorizationNumber;
  protected JLabel lblSEPAEndDate;
  protected JABSDateField dfSEPAEndDate;
  protected JABSButton btnRouteDescription;
  protected CustomerRouteInfoDialog routeInfo;

  protected JLabel lblSendInvoiceTo;
  protected ABSRBBtnGroup rbSendInvoiceTo;
  protected JABSCheckBox cbInformPriceUpdate;
  protected CustomerBillingInfo lastCustomerBillingInfo;

  protected JLabel lblILNNumber;
  protected JABSStringTextField txtILNNumber;
  protected JABSRedisplayField txt13Digit;
  protected JLabel lblExtraname1;
  protected JABSStringTextField txtExtraname1;
  protected JLabel lblExtraname2;
  protected JABSStringTextField txtExtraname2;
  protected JLabel lblDirectInvoice;
  protected CustomerDirectInvoiceSettingsField txtDirectInvoice;
  protected FormLayoutComboBox cmbConsolidatedInvoiceLayout;
  protected JLabel lblLayout;
  protected boolean useModuleEditFakt;
  protected boolean useModuleEDIFAKTOIO;
  protected boolean useModuleEdiFaktLgr;
  protected boolean useModuleKua;
  protected boolean useModuleKnt;
  protected boolean useKntCompletness;
  protected boolean useExtInvoice;
  protected boolean hasWashRoom;
  protected boolean useExportInvoicesItella;
  protected boolean useExtInvoiceSMG;
  protected boolean hasAssistedSorting;
  protected boolean useMasterAccountManagement;

  /** chainPerGeneralPriceListSystemSetting<br />
   * 0 = use chain<br />
   * 1 = suppress chain<br />
   * 2 = individual<br />
   */
  protected int chainPerGeneralPriceListSystemSetting;
  protected boolean settingUsesBundles;
  protected boolean fixedSettingUsesBundles;
  protected boolean settingBulkDelivery;
  protected boolean fixedSettingBulkDelivery;
  protected boolean fixedSettingFlagRatedTypeCharge;
  protected boolean deleteGDTransactions;
  protected boolean hasAmtSort;
  protected boolean hasSortingSystem;
  protected boolean hasImageCare;
  protected boolean hasEasyCare;

  /** settingScansOnDelNote<br>
   * 0 = no<br>
   * 1 = only scanned (stock level) items<br>
   * 2 = only NOT scanned (ready lists or reused) items<br>
   * 3 = scanned (stock level) and re-used (ready lists or re-stock)<br>
   */
  protected int settingScansOnDelNote;
  protected boolean settingScansOnDelNoteFixed;

  protected JABSCheckBox cbUseCoverPage;
  protected JButton btnCoverPageAddress;
  /** Field to maintain customer cluster contact info.
   */
  protected ClustersPerCustomerExternalField extClusterDetails;
  protected CustomerCoverPageDialog coverPageAddressDialog;
  protected JABSCheckBox cbPrintInvoice;
  protected JABSOptionsComboBox cmbPrintInvoiceType;
  protected JLabel lblSendInvoiceBy;
  protected JABSOptionsComboBox cmbSendInvoiceBy;
  protected boolean useLvmInternet;
  protected boolean useBklInternet;
  protected boolean useWearerWeb;
  protected boolean usePwbInternet;
  protected boolean useShipmentCheckScan;

  /** settingDefaultCustomerNr<br>
   * 0: no proposal<br>
   * 1: proposal<br>
   * 2: auto generate<br>
   * */
  protected int settingDefaultCustomerNr;
  /** settingInvoiceMethod<br>
   * 0: ILN invoice<br>
   * 1: Direct invoice<br>
   * 2: CWE invoice<br>
   * 3: Detailed invoice<br>
   */
  protected int settingInvoiceMethod;
  protected boolean fixedSettingInvoiceMethod;
  protected boolean hasCreditCardInterface;
  protected boolean sysuserAthorised;
  protected int settingDefPartialInvDelSalesNote;
  protected boolean isFixedDefPartialInvDelSalesNote;
  protected boolean hasWEBORDERSUPERVISORAPPROVAL;
  protected JPanel specialPanel;
  protected JABSFaddingLabel titleSpecial;
  protected JLabel                  lblMisTurnoverSegment;
  protected MISTurnoverSegmentComboBox cmbMisTurnoverSegment;
  protected boolean                 useMisInterface;
  protected boolean                 useMicross;
  protected int showCRMCustomerNumber;
  protected boolean                 useCRMCustomerNumber;
  protected JLabel                  lblCRMCustomerNumber;
  protected JABSStringTextField txtCRMCustomerNumber;
  protected JLabel lblLoadingProgram;
  protected JABSStringTextField txtLoadingProgram;
  protected boolean useLoadOptimizer;
  protected JABSCheckBox cbAutoLoadPacking;
  protected JABSCheckBox cbAutoLoadPackingDocument;
  protected JLabel                  lblAllowedTransportArticles;
  protected CustomerTransportArticleExternalField srfAllowedTransportArticles;
  protected JLabel lblAllowedContainerTypes;
  protected AllowedContainerTypesExternalField srfAllowedContainerTypes;
  protected JLabel lblTdcCode;
  protected JABSNumberTextField                txtTdcCode;
  protected JLabel                  lblVisitingMonths;
  protected VisitingMonthsField srfVisitingMonths;
  protected JABSCheckBox cbBonusAgreement;
  protected JABSCheckBox cbUseWearerGarmentsBudget;
  protected boolean                 settingWearerGarmentsBudget;
  protected JABSCheckBox cbReturnSameContainer;
  protected JABSCheckBox cbOwnBatch;
  protected JLabel lblSoldToCustomer;
  protected JABSStringTextField                txtSoldToCustomer;
  protected JABSLabel       lblBillToCustomer;
  protected JABSStringTextField                txtBillToCustomer;
  protected JABSFaddingLabel      titleExport;
  protected JABSCheckBox cbExportDelNoteInfo;
  protected JLabel lblTransportLabelColor;
  protected JABSStringTextField txtTransportLabelColor;
  protected JABSColorChooserButton btnTransportLabelColorChooser;
  protected boolean hasCGPWorkspots;
  protected JLabel lblCGPSortingDefinition;
  protected JABSOptionsComboBox cmbCGPSortingDefinition;
  protected JABSCheckBox cbCGPSealCustomer;
  protected JABSCheckBox cbCGPContainerCustomer;
  /**
   * Three int settings are declared on one line, and each one starts at 0 until it is assigned.
   */
  protected int passwordComplexitySysSetting, minPassLengthSysSetting, defaultPasswordExpiration;
  protected boolean isDefaultValue;
  protected boolean isDefaultValue2;
  
  protected boolean hasCUSTOMERBONUS;
  protected JABSFaddingLabel titleBonus;
  protected JLabel lblBonusPaidTo;
  protected ABSRBBtnGroup rbBonusPaidTo;
  protected JABSCheckBox cbBonusPayable;
  protected JLabel lblBonus;
  protected JLabel lblBonusInterval;
  protected JLabel lblMonths;
  protected JLabel lblBonusRemark;
  protected JABSCustomerSearchField srfCustomerBonus;
  protected JABSRealTextField txtBonus;
  protected JABSNumberTextField  txtBonusInterval;
  protected JABSRemarkExternalField txtBonusRemark;
  protected JPanel panelBonusInterval;
  
  /**
   * This starts as an empty string rather than null, so string methods can be called on it before
   * any bonus customer has been selected.
   */
  protected String lastSelectedCustomerBonus="";

  protected boolean hasDownPayments;
  protected JABSButton btnDownPayments;
  protected CustomerDownPaymentsDialog customerDownPaymentsDialog;
  protected boolean useFinPos;

  /* MISC. */
  protected JLabel                lblDistrict;
  protected JABSSpinField sfDistrict;

  /** Statement flag code field.
   */
  protected JLabel lblStatementFlagCode;

  /** Statement flag code combo box.
   */
  protected JABSOptionsComboBox cmbStatementFlagCode;
  protected JLabel                  lblLastExportDate;
  protected JABSRedisplayDate txtLastExportDate;
  protected JABSButton           btnResetLastExportDate;
  protected JLabel lblPriceConcernCode;
  protected JABSStringTextField txtPriceConcernCode;
  protected JLabel lblInvoiceCouplingCode;
  protected JABSStringTextField txtInvoiceCouplingCode;
  
  /**
   * Environmental Services Fields
   */
  protected JABSFaddingLabel lblEnvironmentalServices;
  protected JLabel        lblWastePerYear;
  protected JABSNumberTextField txtWastePerYear;
  protected JLabel        lblWeighingUnit;
  protected JLabel        lblPowerOfAtt;
  protected JLabel        lblPowerStartDate;
  protected JABSDateField dfPowerStartDate;
  protected JLabel        lblPowerEndDate;
  protected JABSDateField dfPowerEndDate;
  protected JLabel lblMunicipality;
  protected MunicipalityComboBox cmbMunicipality;
  protected JLabel lblWasteSite;
  protected WasteSiteComboBox cmbWasteSite;
  
  /** Scrutiny
   */
  protected JABSFaddingLabel lblScrutiny;
  protected JLabel    lblExcludeCheck;
  protected JABSCheckBox cbExcludeBags;
  protected JABSCheckBox cbExcludeDeliveryVariations;
  protected boolean settingVatNumberObligated;
  protected boolean useDepositStock;
  
  protected boolean                 useRentOnStock;
  protected boolean settingOutscanConfirmWearerChange;
  protected boolean                 settingShowReasonCodeOutscan;
  protected boolean                 fixedShowReasonCodeOutscan;
  protected boolean                 settingFlagRatedTypeCharge;
  protected boolean otherBUBillTo;
  protected boolean useSortingSystemDVT;
  
  protected boolean                 settingInscanBasedForecast;
  protected boolean fixedSettingInscanBasedForecast;
  protected boolean settingChargeResidualValue;
  
  /** Consignment note levels:<br>
   * 0 = on item<br>
   * 1 = on customer<br>
   * 2 = suppress<br>
   */
  protected int    settingConsignmentNoteLevel;
  protected boolean  fixedSettingConsignmentNoteLevel;

  protected boolean alternateSorting;
  protected boolean sysSettingSuppressPrintingDelNotes;
  protected boolean sysSettingSuppressPrintingDelNotesFixed;
  protected boolean sysSettingSuppressPrintingDelNotesBatch;
  protected boolean sysSettingSuppressPrintingDelNotesBatchFixed;
  /**<table border="0" cellpadding="0" cellspacing="0"><caption>Supported values for <i>colDelNoteLinen</i></caption>
   * <tr><th align="right" valign="top">0 = </th><td> </td><td>Don't show linen on collection delivery note</td></tr>
   * <tr><th align="right" valign="top">1 = </th><td> </td><td>Show garments on collection delivery note</td></tr>
   * <tr><th align="right" valign="top">2 = </th><td> </td><td>Show garments and moving items on collection delivery note</td></tr>
   * </table>
   */
  protected int settingSuppressColDelNoteLinen;
  protected int settingOptimizedLoadPackingDoc;
  protected boolean fixedSettingOptimizedLoadPackingDoc;
  protected JTabbedPane tabbedPaneBilling;

  /* PWB */
  protected boolean usePWB;
  
  protected ABSGridBagPanel pwb1Tab;
  protected ABSGridBagPanel pwb2Tab;

  
  protected JABSFaddingLabel        titleServicesPwb;
  protected JABSFaddingLabel        titleSoilReceiving;
  protected JABSFaddingLabel        titleOutscanSorting;
  protected JABSFaddingLabel        titleClientDeliveryNoteLayout;
  protected JLabel                  lblDeliveryOn;
  
  /**
   * This array is null until it is assigned, and its length is set wherever it is created. Code
   * that indexes it must check both conditions.
   */
  protected DeliveryDayInputField[] pwbDeliveryDaysInputFields;
  protected JLabel                  lblCustomerClients;
  protected ABSRBBtnGroup           rbClients;
  protected JLabel                  lblAllowClients;
  protected JABSCheckBox            cbAllowUnknownClient;
  protected JABSCheckBox            cbAllowPoolClient;
  protected JABSOptionsComboBox cmbAllowPoolClient;
  protected JLabel                  lblContinueServiceClients;
  protected JLabel                  lblDaysAfterDateInactive;
  protected JABSSpinField           sfInactiveClientsServiceDays;
  protected JLabel                  lblEndUserPriceList;
  protected GeneralPriceListComboBox cmbEndUserPriceList;
  /** Inscan<br>
   * <table border="0" cellpadding="0" cellspacing="0"><caption>Supported <i>inscan</i> flags</caption>
   * <tr valign="top"><th align="right">0 = </th><td>&nbsp;</td><td>No inscan</td></tr>
   * <tr valign="top"><th align="right">1 = </th><td>&nbsp;</td><td>Inscan per item</td></tr>
   * <tr valign="top"><th align="right">2 = </th><td>&nbsp;</td><td>Inscan per item for inactive clients</td></tr>
   * <tr valign="top"><th align="right">3 = </th><td>&nbsp;</td><td>Inscan per wash</td></tr>
   * <tr valign="top"><th align="right">4 = </th><td>&nbsp;</td><td>Inscan per wash for inactive clients</td></tr>
   * </table><br>
   */
  protected JLabel lblInscan;
  protected JABSCheckBox cbInscan;
  protected ABSRBBtnGroup rbInscan;
  protected JABSCheckBox cbNotRegisteredOut;
  protected JLabel lblInscanPerWash;

  /** Behaviors<br>
   * <table border="0" cellpadding="0" cellspacing="0"><caption>Supported <i>return</i> flags</caption>
   * <tr valign="top"><th align="right">0 = </th><td>&nbsp;</td><td>Don't accept</td></tr>
   * <tr valign="top"><th align="right">1 = </th><td>&nbsp;</td><td>Accept on stock only</td></tr>
   * <tr valign="top"><th align="right">2 = </th><td>&nbsp;</td><td>Accept and reclean</td></tr>
   */
  protected JABSCheckBox cbAcceptItems;
  protected ABSRBBtnGroup rbReturn;
  protected JABSCheckBox cbAcceptItemsInactive;
  protected ABSRBBtnGroup rbReturnInactive;
  /** Behaviors<br>
   * <table border="0" cellpadding="0" cellspacing="0"><caption>Supported <i>acceptProducts</i> flags</caption>
   * <tr valign="top"><th align="right">0 = </th><td>&nbsp;</td><td>Don't accept</td></tr>
   * <tr valign="top"><th align="right">1 = </th><td>&nbsp;</td><td>Accepted</td></tr>
   */
  protected JLabel lblProducts;
  protected ABSRBBtnGroup rbAcceptProducts;
  protected JLabel lblReturnItems;
  protected JABSOptionsComboBox cmbReturnItems;

  /** Sort per<br>
   * <table border="0" cellpadding="0" cellspacing="0"><caption>Supported <i>sortPer</i> flags</caption>
   * <tr valign="top"><th align="right">1 = </th><td>&nbsp;</td><td>Items</td></tr>
   * <tr valign="top"><th align="right">2 = </th><td>&nbsp;</td><td>Specs</td></tr>
   */
  protected JLabel lblSortPer;
  protected JABSOptionsComboBox cmbSortPer;
  protected JLabel lblCustomerNameOnLabelPwb;
  protected JABSStringTextField txtCustomerNameOnLabelPwb;
  protected JABSCheckBox cbPrintSticker;
  protected JABSCheckBox cbPrintWashList;
  protected JABSCheckBox cbPresortCustomer;
  protected JABSCheckBox cbOutscanBulk;

  protected JABSFaddingLabel          titlePrintedLabels;
  
  protected JLabel                  lblLabelLayout;
  protected LabelLayoutComboBox   cmbLabelLayout;
  
  protected JLabel                  lblLabelPrice;
  protected JABSPriceField                txtLabelPrice;
  
  protected JLabel                  lblPatchPrice;
  protected JABSPriceField                txtPatchPrice;
  
  protected JLabel                  lblFirstTimeFreeOfCharge;
  protected JABSSpinField                   txtFirstTimeFreeOfCharge;
  protected JABSCheckBox              cbShowQtyReceived;
  protected JABSCheckBox              cbShowIDCodes;
  protected JABSCheckBox              cbPrintLatePieces;
  
  protected JButton                   btnRemarksOnClientDeliveryNote;
  /**
   * This field is declared as Object, so any value can be stored in it. Readers must check or cast
   * it to the type they expect.
   */
  protected Object                    defaultClientDelNoteLayout;
  protected JABSOptionsComboBox cmbPrintClientDeliveryNote;
  
  protected JLabel                  lblPrintCDN;
  protected CustomerClientDelNoteRemarksDialog custClientDelNoteRemarkDialog;
  
  protected JABSFaddingLabel        titleInvoicingPWB;
  protected JLabel                  lblInvoiceLayoutPWB;
  protected FormLayoutComboBox      cmbInvoiceLayoutPWB;

  protected JLabel                  lblPricePWB;
  protected JABSOptionsComboBox cmbPricePWB;
  
  protected JABSCheckBox            cbCappedClientInvoicesPWB;
  
  protected JLabel                  lblExcessInvoiceLayoutPWB;
  protected FormLayoutComboBox      cmbExcessInvoiceLayoutPWB;
  
  protected JLabel                  lblLayoutClient;
  protected FormLayoutComboBox      cmbLayoutClient;

  protected JLabel lblOutScanSortForResidential;
  protected JABSOptionsComboBox cmbOutScanSortForResidential;
  protected JABSCheckBox cbRejectOnDeviceFull;
  protected JLabel lblLtxSortingMethod,
  lblSortGroup;
  protected LTXSortingMethodComboBox cmbLtxSortingMethod;

}
