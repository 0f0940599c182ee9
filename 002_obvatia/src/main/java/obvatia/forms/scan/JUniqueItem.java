package obvatia.forms.scan;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.IUniqueItemFixedInfo;
import obvatia.bl.scan.IUniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.scan.UniqueORPack;
import obvatia.forms.applicationaccess.PrintLabelButton;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.ors.ORHistoryTable;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ModificationComboBox;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRedisplayFlag;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.DialogImageViewerAndRecorder;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * transaction entering form for UniqueItem
 */
public class JUniqueItem
	extends JABSPresentationObject
	implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {
  transient ABSResourceBundle res;
  transient ABSResourceBundle res2;
  transient ABSResourceBundle res3;

  private JIDCodeLabel lblPrimaryID;
  public JIDCodeField txtPrimaryID;
  private JLabel lblSecondaryID;
  private JABSRedisplayField txtSecondaryID;
  private JABSFaddingLabel lblUserDetails;
  private JLabel lblCustomer;
  private JABSRedisplayCustomer txtCustomer;
  private JLabel lblDepartment;
  private JABSRedisplayField txtDepartment;
  private JLabel lblWearer;
  private JABSRedisplayField txtWearer;
  private JLabel lblWearerRemark;
  private JABSRedisplayField txtWearerRemark;
  private JLabel lblBankLocker;
  private JABSRedisplayField txtBank;
  private JABSRedisplayField txtLocker;
  private JLabel lblEmployment;
  private JABSRedisplayField txtEmployment;
  private JABSFaddingLabel lblStatusStay;
  private JLabel lblStatus;
  private JABSRedisplayField txtStatus;
  private JLabel lblStay;
  private JABSRedisplayField txtStay;
  private JLabel lblCurrentBuffer;
  private JABSRedisplayField txtCurrentBuffer;
  private JLabel lblPreviousBuffer;
  private JABSRedisplayField txtPreviousBuffer;

  private JLabel lblStatusChangeDate;
  private JABSRedisplayDate dfStatusChangeDate;
  private JLabel lblStayChangeDate;
  private JABSRedisplayDate dfStayChangeDate;
  private JLabel lblBufferChangeDate;
  private JABSRedisplayDate dfBufferChangeDate;

  private JLabel lblLastReasonAdditional;
  private JABSRedisplayField txtLastReasonAdditional;
  private JLabel lblLastReason;
  private JABSRedisplayField txtLastReason;

  private JABSCheckBox cbPoolItem;
  private JABSCheckBox cbExtraItem;

  private JABSCheckBox cbCustomerOwned;
  private JABSCheckBox cbCustomerRelated;
  private JLabel lblEndFullRent;
  private JABSRedisplayDate txtEndFullRent;

  private JABSFaddingLabel lblItemDetails;
  private JLabel lblProduct;
  private JABSProductSearchField srfProduct;
  private ProductComboBox cmbProduct;
  private JLabel lblModification;
  private JABSRedisplayField txtModification;
  private JLabel lblSize;
  private SizeDefinitionComboBox cmbSize;
  private JLabel lblFinishingMethod;
  private JABSRedisplayField txtFinishingMethod;
  private JLabel lblSeq;
  private JABSRedisplayField txtSeq;
  private JLabel lblGrade;
  private QualityGradeComboBox cmbGrade;
  private JABSFaddingLabel lblFlags;
  private JABSFaddingLabel lblRemark;
  private JABSFaddingLabel lblStartDate;

  /**
   * The four arrays lblFlag, txtFlag, txtRemark and txtStartDate are indexed in parallel. Entry i
   * of each belongs to the same flag.
   */
  private JLabel lblFlag[];
  private JABSRedisplayFlag txtFlag[];
  private JABSRemarkExternalField txtRemark[];
  private JABSRedisplayDate txtStartDate[];
  private JTextPane txtMessageArea;
  private JABSFaddingLabel msgAreaPanel;
  private Color savColor;
  private Color savColorRedisplayField;

  private JABSFaddingLabel lblUsageHistory;
  private JLabel lblFirstIssue;
  private JABSRedisplayDate dfFirstIssue;
  private JLabel lblLastIssue;
  private JABSRedisplayDate dfLastIssue;
  private JLabel lblLastScan;
  private JABSRedisplayDate dfLastScan;

  private JLabel lblPreviousStatus;
  private JABSRedisplayField txtPreviousStatus;
  private JLabel lblPreviousStay;
  private JABSRedisplayField txtPreviousStay;

  private JLabel lblLastOutScan;
  private JABSRedisplayDate dfLastOutScan;

  private JABSFaddingLabel lblCounters;
  private JLabel lblNoOfIssues;
  private JABSRedisplayField txtNoOfIssues;

  private JLabel lblSortAdress;
  private JABSRedisplayField txtSortAdress;

  private JLabel lblWeeksInCirculation;
  private JLabel lblThisIssueWeeks;
  private JABSRedisplayField txtThisIssueWeeks;
  private JLabel lblTotalWeeks;
  private JABSRedisplayField txtTotalWeeks;

  private JLabel lblThisIssue;
  private JLabel lblTotal;
  private JLabel lblNoOfWashes;
  private JLabel lblNoOfRewashes;
  private JLabel lblNoOfRepairs;

  private JABSRedisplayField txtThisIssueWashes;
  private JABSRedisplayField txtThisIssueRewashes;
  private JABSRedisplayField txtThisIssueRepairs;
  private JABSRedisplayField txtTotalIssueWashes;
  private JABSRedisplayField txtTotalIssueRewashes;
  private JABSRedisplayField txtTotalIssueRepairs;

  private JABSFaddingLabel lblMiscellaneous;
  private JLabel lblFixedInfoRemark;
  private JABSStringTextField txtFixedInfoRemark;
  private JLabel lblWashProcess;
  private JABSRedisplayField txtWashProcess;

  private JLabel lblResidualValue;
  private JABSRedisplayField txtResidualValuePercentage;
  private JABSRealRedisplayField txtResidualValue;
  private JABSRedisplayField txtResidualValueCurrency;

  private JABSButton btnDetails;

  private JLabel lblLastWorkOrder;
  private JABSRedisplayField txtLastWorkOrder;

  private JLabel lblRagReason;
  private JABSRedisplayField txtRagReason;

  private JLabel lblLastDeliveryNote;
  private JABSRedisplayField txtLastDeliveryNote;

  /**
   * When true, scanning works by route rather than by the usual single item lookup.
   */
  private boolean scanByRoute;

  private boolean hasPrintCrStickerLicense;
  private boolean hasUniqueBundleLicense;
  private OOSRestriction oosRestriction;

  private JLabel lblDeliveryDate;
  private JABSRedisplayDate dfDeliveryDate;

  private JABSFaddingLabel lblLastUser;

  private JLabel lblLastCustomer;
  private JABSRedisplayField txtLastCustomer;
  private JLabel lblLastDepartment;
  private JABSRedisplayField txtLastDepartment;
  private JLabel lblLastWearer;
  private JABSRedisplayField txtLastWearer;
  private JLabel lblLastConsumptionPoint;
  private JABSRedisplayField txtLastConsumptionPoint;

  private JLabel lblLastBundle;
  private JABSRedisplayField txtLastBundle;
  private JLabel lblBundleDate;
  private JABSRedisplayDate dfBundleDate;

  /** Modifications fields */
  private JABSFaddingLabel lblModifications;
  private JABSFaddingLabel lblModification1;
  private JABSFaddingLabel lblModification2;
  private JABSFaddingLabel lblModification3;

  /**
   * There is one combo box per modification slot, matching the labels lblModification1 to
   * lblModification3.
   */
  private ModificationComboBox[] cmbModifications;

  /** General stock related */
  private JABSFaddingLabel lblGeneralStockInfo;
  private JLabel lblPurchaseDate;
  private JABSRedisplayDate dfPurchaseDate;

  private JLabel lblOrderNo;
  private JABSRedisplayField txtOrderNo;
  private JLabel lblPurchasePrice;
  private JABSRealTextField txtPurchasePrice;
  private JABSRedisplayField txtPurchasePriceCurrency;

  private JLabel lblSupplier;
  private JABSRedisplayField txtSupplier;
  private JLabel lblTotalWeeksOnStock;
  private JABSRedisplayField txtTotalWeeksOnStock;

  private JLabel lblExtReference;
  private JABSRedisplayField txtExtReference;

  /** OR pack related */
  private JABSFaddingLabel lblPackInfo;
  private JLabel lblLastPack;
  private JABSRedisplayField txtPackID;
  private JABSRedisplayField txtPackCodeDesc;
  private JABSButton btnORDetails;

  private JLabel lblPackStay;
  private JABSRedisplayField txtPackStayCodeDesc;

  private JLabel lblORStatus;
  private JABSRedisplayField txtStatusCodeDesc;

  private ORHistoryTable ORHistoryTable;

  private JPanel historyPanel;

  /** additional fields for bestel/leveringsgegevens */
  private JABSFaddingLabel lblLastUser2;

  private JLabel lblLastCustomer2;
  private JABSRedisplayField txtLastCustomer2;
  private JLabel lblLastDepartment2;
  private JABSRedisplayField txtLastDepartment2;
  private JLabel lblLastWearer2;
  private JABSRedisplayField txtLastWearer2;
  private JLabel lblLastConsumptionPoint2;
  private JABSRedisplayField txtLastConsumptionPoint2;

  /** additional fields for Receptie/Retourgegevens */

  private JABSFaddingLabel lblActualStockInfo;
  private JLabel lblStockRoom;
  private StockRoomComboBox cmbStockRoom;
  private JLabel lblRow;
  private JABSRedisplayField txtRow;
  private JABSRedisplayField txtLocation;
  private JABSRedisplayField txtArea;
  private RowLocationButton btnRowLocation;

  private JABSButton btnPrintStockReceptionSticker;
  private JLabel lblOnStockSince;
  private JABSRedisplayDate dfOnStockSince;
  private JLabel lblWeeksOnStock;
  private JABSRedisplayField txtWeeksOnStock;
  private JLabel lblDepositStockLocation;
  private JABSRedisplayField txtDepositStockLocation;

  private JLabel lblActiveStockUniqueID;
  private JABSRedisplayField txtActiveStockUniqueID;
  private JLabel lblSectionLocation;
  private JABSRedisplayField txtSection;
  private JABSRedisplayField txtActiveLocation;

  // -------------------------------------------------------------------------

  private ScanTable scanTable;
  private UniqueORPack uorp;
  private UniqueItemEmblemTable emblemTable;

  private JABSButton btnReturnToStock;
  /**
   * This one button handles either a pick up or a reservation.
   */
  private JABSButton btnModify; // pick up or reservation
  private JABSButton btnChangeIDCode;
  private JABSButton btnMaintainFlags;
  private JABSButton btnImage;
  private JABSButton btnMarkToReplace;
  private JABSButton btnRepairPointer;
  private PrintLabelButton btnPrintCodeLabel;
  private PrintLabelButton btnPrintNameLabel;
  private JABSButton btnAddSecondaryID;
  private JABSButton btnWearer;

  private AbstractAction actionReturnToStock = null;
  private AbstractAction actionModify = null;
  private AbstractAction actionChangeIDCode = null;
  private AbstractAction actionMaintainFlags = null;
  private AbstractAction actionImage = null;
  private AbstractAction actionMarkToReplace = null;
  private AbstractAction actionRepairPointer = null;
  private AbstractAction actionPrintCodeLabel = null;
  private AbstractAction actionPrintNameLabel = null;
  private AbstractAction actionAddSecondaryID = null;
  private AbstractAction actionWearerForm = null;
  private AbstractAction actionPrintStockReceptionSticker = null;

  private JTabbedPane tabbedPane;
  public ABSGridBagPanel topPanel;
  private ABSGridBagPanel detailsPanel;
  private ABSGridBagPanel additionalInfoPanel;
  private ABSGridBagPanel stockRoomPanel;
  private ABSGridBagPanel ORSPanel;
  private JPanel scanPanel;
  private JPanel emblemPanel;

  private JPanel bottomToolBar;

  /**
   * Determines whether there are already components present on the tab with given
   * index within the tabbed pane.
   */
  private boolean detailsTabPopulated;
  private boolean addInfoTabPopulated;
  private boolean stockRoomTabPopulated;
  private boolean ORSTabPopulated;
  private boolean scanTabPopulated;
  private boolean emblemTabPopulated;

  /**
   * Reference to a change event listener which will be added to the tabbed pane
   * when it is constructed.<br>
   * The listener is needed to define custom logic when a tab is showed which is
   * to be executed every time the tab is shown.<br>
   * NOTE: do not use the
   * {@link javax.swing.JTabbedPane#setUI(javax.swing.plaf.TabbedPaneUI)} method
   * on the tabbedPane as this will cause it not to send any events anymore to
   * listeners!
   */
  private transient ChangeListener tabChangeListener;

  private ArrayList allConfigurations;

  private boolean calledFromGarmentsPerWearer = false;
  private boolean calledFromUniqueItemsInquiry = false;

  private boolean isSecondaryConfigDefinedPerBU;

  private transient IUniqueItem iUniqueItem;
  private transient IUniqueItemFixedInfo iUniqueItemFixedInfo;
  private transient IUniqueItemNonPool iUniqueItemNonPool;

  private UniqueItemRoute uniqueItemRoute;

  private Date today;

  private LabelPrinter codeLabelPrinter;

  /**
   * Specific data entry dialog to add details on flags
   */
  private UniqueItemFlagsDialog dataEntryDialogFlags;

  /** Work Order */
  private GenerateWorkOrderForm dialogGenerateWorkOrder;

  private UniqueItemsUndoRagForm dialogUndoRag;

  private RepairPointerShowDialog repairPointerShowDialog;

  private JDialog returnToStockDialog;
  private JReturnToStock jReturnToStock;

  private AddSecondaryIDCode addSecondaryIDCodeForm;
  private ChangeIDCode changeIDCodeForm;

  private AdjustmentReasonUniqueItemDialog adjustmentReasonUniqueItemDialog;

  private ResidualValueForUniqueItemDlg residualValueShowDlg;

  private LeaseValueForUniqueItemDlg leaseValueShowDlg;

  private JFrame addWearerFrame;
  private OneWearerForm wearerForm;

  private ReasonCode adjustmentReasonCode = null;

  private Product crtProduct;
  private Product previousProduct;
  private QualityGrade previousQualityGrade;
  /**
   * The values from innitialProduct through innitialStoreWithStandardSize hold what was loaded
   * before editing. Comparing against them shows whether product, size, grade, stock room or
   * modifications changed.
   */
  private Product innitialProduct;
  private SizeDefinition innitialSizeDefinition;
  private QualityGrade innitialQualityGrade;
  private StockRoom innitialStockRoom;
  /**
   * One slot per modification combo box, in the same order as cmbModifications.
   */
  private Modification innitialModification[];
  private boolean innitialStoreWithStandardSize;
  /**
   * The three reservation flags start as false for each new form instance. They record whether a
   * reservation was made, whether a lost reservation was accepted, and whether the reservation
   * check has run.
   */
  private boolean reservationIsDone = false;
  private boolean lostReservationAlreadyAccepted = false;
  private boolean reservationChecked = false;

  private boolean enableCustomerOwned;
  private boolean enableExtraItem;

  /**
   * This list starts empty rather than null, so it can be iterated before any stock room is
   * chosen.
   */
  private ArrayList stockRoomLocations = new ArrayList<>();
  private ArrayList secondaryConfigurations;
  private ArrayList primaryConfigurations;

  /**
   * These package-visible working values for residual value calculation start at zero or null
   * until an item and its customer pricing are loaded.
   */
  double calculatedValue = 0;
  double replacementPrice = 0;
  double residualValue = 0;
  ProductListPerCustomer plpc = null;
  ResidualValueScheme rvs = null;
  Currency customerCurrency = null;
  Customer relatedCustomer;

  /**
   * ActionListener specific for this form to capture changes on the fields of
   * its panels.
   */
  private transient MyActionListener myActionListener;

  private boolean hasMATSTORAGE;

  int settingMarkLastScanDate;

  private boolean isBNL;

  private boolean hasBatchJob;

  private int sysSettingCheckWoReplacement;

  /** value of the product at the day of the action */
  private int iItemValue;

  private boolean bcurrentUserAdmin;

  private boolean hasResidualValueHistory;

  private IssueGarmentsWODirectForm nonPoolDirectIssueForm;

  private IssueGarmentsWOFromStockForm nonPoolStockIssueForm;
  private IssueWorkOrderForm issueWorkOrderForm;

  private JDialog nonPoolDirectIssueDialog;
  private JDialog nonPoolStockIssueDialog;

  // This one is for constant. Its position points to
  // key-description system-action-name
  // formInvocations.jUniqueItem.addIssue "Performs transaction Issue iso Issue
  // Garments WO Direct, Issue Garments Wt Reservation, Issue Work Order."
  private static final int ISSUE_DIALOG_GARMENTS_DIRECT = 0;
  private static final int ISSUE_DIALOG_GARMENTS_STOCK = 1;
  private static final int ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM = 6;

  // This value holds the total number of weeks in circulation a garment
  // would be valued upon.
  private int weeksInCirculationTotal;

  private JABSButton btnInfo;
  private Customer custToDisplay;
  private boolean saveInfo;
  /**
   * This keeps a reference to the outer form so inner listeners and dialogs can reach it without
   * using JUniqueItem.this.
   */
  private JUniqueItem thisObj = this;

  private WorkOrder lastWorkOrder;

  private boolean hasModuleSORTINGSYSTEM;

  private boolean bProductModified;

  private boolean hasModuleUHFBUFFER;

  private boolean isAMM;

  private boolean hasVariableServices;
  private VariableServicesHistoryTable servHistoryTable;
  private TSAppServiceChargeRegistrationDialog dlgServiceCharge;

  /**
   * Specifies if the unique item form is shown via double clicking a row in the
   * unique orpack details form
   */
  private boolean calledFromORPackDetails;

  private boolean replaceStarted;

  private int settingSUPPLDELNOENTRYRECEIVEPO;

  private boolean hasInternalCalcAndOverallUniqueID;
  private JLabel lblProcessingBU;
  private JLabel lblInternalProcessingBU;
  private JABSRedisplayField txtProcessingBU;
  private JABSRedisplayField txtInternalProcessingBU;
  private BusinessUnit processingBU = null;
  private BusinessUnit internalProcessingBU = null;

  private boolean hasCentralStock;

  private boolean refreshRowCodeLocation;

  private boolean allowFreeInventorySetting;
  private int allowReplaceFreeInventorySetting;
  private boolean isDefaultAllowReplaceFreeInventorySetting;
  // context wide data member above gets filled initially with
  // setting ALLOWREPLACEFREEI if it is defined
  // in set replaced unique item wt free inv new ctx it can get filled by dynamic
  // value depending on this setting

  private int useStockRoomLocationArea;
  private int settingCustomerRelatedEditable;

  /** ignore integrity errors on confirm pick no scan */
  private int confirmPickNoScan;

  private boolean hasImageViewer;

  private Color SAV_FG_DISABLED;
  private Color SAV_FG;

  private DialogImageViewerAndRecorder dlgImageViewerAndRecorder;

  /**
   * The form starts assuming the item is in service.
   */
  private boolean isOutOfService = false;

  /**
   * A value of -1 means the restriction has not been determined yet. Any value found later
   * replaces it.
   */
  private int restrictionChangeStockLocation = -1;
  private int restrictionChangeProdSizeGrade = -1;

  private boolean isOverallUniqueID;

  /**
   * The value -1 means no customer has been shown yet, so the first real customer id always counts
   * as a change.
   */
  private long lastCustomerID = -1;
  /**
   * This is a single space used when joining display values.
   */
  private final static String SPACE = " ";

  private JABSButton btnRepairHistory;
  private JRepairHistory repairHistoryDlg = null;

  /** Constructor */
  public JUniqueItem() {
    // This is the plain entry, with both caller flags false, so the form opens in its default
    // mode.
    this(false);
  }

  /** Constructor */
  public JUniqueItem(boolean _calledFromGarmentsPerWearer) {
    // This only sets the garments per wearer flag; the inquiry flag stays false.
    this(_calledFromGarmentsPerWearer, false);
  }

  /** Constructor */
  public JUniqueItem(boolean _calledFromGarmentsPerWearer, boolean _calledFromUniqueItemsInquiry) {
    super();
    calledFromGarmentsPerWearer = _calledFromGarmentsPerWearer;
    calledFromUniqueItemsInquiry = _calledFromUniqueItemsInquiry;
    // The form starts with no current object. Field contents stay empty until an item is loaded.
    setCurrentObject(null);
    myActionListener = new MyActionListener();
    // This runs on each tab selection change, not only the first time a tab is shown. It only
    // refreshes the layout; filling a tab is tracked separately by the populated flags.
    tabChangeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        // refresh the layout of the newly shown tab
        tabbedPane.revalidate();
        tabbedPane.repaint();
      }
    };
    // The listener is registered once per form instance, so every tab switch from here on triggers
    // a revalidate and repaint of the whole tabbed pane.
    tabbedPane.addChangeListener(tabChangeListener);

    // Both callers, garments per wearer and the unique items inquiry, get mode 3. Their own entry
    // points never reach the editable modes.
    if (_calledFromGarmentsPerWearer || _calledFromUniqueItemsInquiry) {
      // Called from Garments per Wearer -> only show the data
      setMode(3);
    }

    // Details stays disabled until later code enables it, so the button cannot act before an item
    // is loaded.
    btnDetails.setEnabled(false);

    // The scan date setting and the company check share one try block. If reading the setting
    // throws, isAMM is never evaluated and keeps its default of false.
    try {
      settingMarkLastScanDate = ProxyAppServer.getInstance().getIntegerSettingValue("MARKLASTSCANDATE");
      // The comparison ignores case. The company short name from the configuration manager is
      // matched against the AMM customer code.
      isAMM = CustomerCode.AMM.getCode()
          .equalsIgnoreCase(ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName());

    } catch (Exception ex) {
      // A failure is reported through the handler and construction continues. The form is still
      // built with default values for these fields.
      ExceptionHandler.handle(ex);
    }

    // The flag is reset to false before the lookup, so any exception in the module query leaves
    // central stock off rather than undefined.
    hasCentralStock = false;
    try {
      // The module check uses the plant of the current business unit at the moment the form is
      // built. Switching business units afterwards does not update this flag.
      hasCentralStock = ProxyAppServer.getInstance()
          .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
    } catch (Exception exc) {
      ExceptionHandler.handle(exc);
    }
  }

}
