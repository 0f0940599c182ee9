/*
 * Shows one unique garment record (a UniqueItem, UniqueItemNonPool or RaggedItem) as a tabbed
 * Swing form, with a scanner ID field on top and an action toolbar below. mapObjectToScreen clears
 * every tab's populated flag through actionsAfterGettingIDCode and fills only the selected tab.
 * The tab change listener fills each other tab the first time it is shown for that record. In mode
 * 2, MyActionListener checks edits against stock reservations and out-of-service rules, and
 * validateObject, mapScreenToObject and store write them back. Toolbar actions close the scanner
 * ports, open a dialog, then reopen the ports and recompute the buttons.
 */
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
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.UniqueItemBufferInfo;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import java.util.Iterator;
import javax.swing.UIManager;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.util.SelectionCriteria;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.garment.LabelLayout;
import obvatia.scan.ABSScanSettings;
import obvatia.util.ABSIconProvider;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.Box;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.scan.InternalValueHistory;
import javax.swing.SwingConstants;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.forms.MainFrame;
import obvatia.forms.ors.JORPackStatusControlPackDetails;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;
import java.awt.Insets;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.scan.JRepairPointerDialog;
import javax.swing.JOptionPane;
import obvatia.bl.garment.OOSAction;
import obvatia.forms.garment.JWearers;
import obvatia.forms.garment.WearerForm;
import java.awt.Cursor;
import java.awt.event.WindowEvent;
import javax.swing.BorderFactory;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.models.POCodeMLDescriptionTableModel;
import java.awt.Frame;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.forms.garment.JWearer;
import obvatia.scan.JScanButton;
import obvatia.swing.JDataEntryPanel;
import javax.swing.AbstractButton;
import javax.swing.WindowConstants;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.util.JGenerationProgress;
import java.rmi.RemoteException;
import java.text.MessageFormat;

/**
 * transaction entering form for UniqueItem
 */
public class JUniqueItem
	extends JABSPresentationObject
	implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {
  /**
   * Resource bundles loaded in initialize. res holds this form's own texts, res2 the work order
   * issue messages and dialog titles, and res3 the non-pool issue messages used when another
   * workstation is processing a work order. They are transient, so they exist only after
   * initialize has run.
   */
  transient ABSResourceBundle res;
  transient ABSResourceBundle res2;
  transient ABSResourceBundle res3;

  private JIDCodeLabel lblPrimaryID;
  /**
   * Public scanner field for the primary ID. reinitialize rebuilds it as a single-read field when
   * it is null. closeComports and openComports switch its ports and its editability together, so
   * the field is locked whenever a dialog owns the scanner.
   */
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
   * Four parallel rows of flag widgets, indexed 0 to 3. mapObjectToScreenFlags fills rows in order
   * (wearer flag, employment flag, then item flags) and hides every row it did not fill, so index
   * i of each array always belongs to the same displayed row.
   */
  private JLabel lblFlag[];
  private JABSRedisplayFlag txtFlag[];
  private JABSRemarkExternalField txtRemark[];
  private JABSRedisplayDate txtStartDate[];
  private JTextPane txtMessageArea;
  private JABSFaddingLabel msgAreaPanel;
  /**
   * savColor is the details panel background, captured in jbInitDetails and passed back when the
   * message area is reset. savColorRedisplayField is the default background of the internal
   * processing business unit field, restored for each record before that field may be turned red.
   */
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
   * Value of setting SCANBYROUTE, read in jbInitAdditionalInfo. When it is true and the item has
   * no rag reason, the rag reason row is relabelled and reused to show the planned out route
   * number, date and driving day.
   */
  private boolean scanByRoute;

  /**
   * Set in jbInitAdditionalInfo from the PRINTCRSTICKER and UNIQUEBUNDLES module checks. Either
   * one adds the bundle row to the additional info tab. The sticker license alone relabels that
   * row as batch and expiration date.
   */
  private boolean hasPrintCrStickerLicense;
  private boolean hasUniqueBundleLicense;
  /**
   * Last restriction found by getStockRoomOOSRestriction. colorFieldsForOOSAndDenySaving,
   * colorFieldsForNotOOSAndAllowSaving and refreshRowLocationInfo all write it, so it always holds
   * the most recent lookup, whichever action it was for.
   */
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
   * Three modification combos, one per modification sequence number. Index i holds sequence number
   * i+1 everywhere in this class. Example: a UniqueItemModification with sequence number 3 is
   * shown in cmbModifications[2].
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
  /**
   * OR pack found for the current item by mapObjectToScreenORS. The Details button listener reads
   * its primary ID, so the button is enabled only after a pack was found.
   */
  private UniqueORPack uorp;
  private UniqueItemEmblemTable emblemTable;

  private JABSButton btnReturnToStock;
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

  /**
   * All unique ID configurations for package type 1. They are handed to the scanner field so it
   * can recognise scanned codes. reinitialize reloads them, and so does actionsAfterGettingIDCode
   * when the internal calc module is present.
   */
  private ArrayList allConfigurations;

  private boolean calledFromGarmentsPerWearer = false;
  private boolean calledFromUniqueItemsInquiry = false;

  /**
   * Read in jbInitIDCodes from the scan manager. It decides whether the secondary ID label and
   * field are laid out in the top panel, and it is one of the conditions for enabling the Add
   * secondary ID button.
   */
  private boolean isSecondaryConfigDefinedPerBU;

  /**
   * Views of the current record. iUniqueItem is the loaded object itself. The fixed info and
   * non-pool views are derived in mapObjectToScreen from the concrete class. For a RaggedItem all
   * three refer to the same object.
   */
  private transient IUniqueItem iUniqueItem;
  private transient IUniqueItemFixedInfo iUniqueItemFixedInfo;
  private transient IUniqueItemNonPool iUniqueItemNonPool;

  /**
   * Route data loaded by initializeUniqueItemRoute, only when scanning by route is on and the item
   * has no rag reason. Exposed through getUniqueItemRoute.
   */
  private UniqueItemRoute uniqueItemRoute;

  /**
   * Reference day for the current record. It drives flag activity, circulation and stock ages,
   * price lookups and product list lookups. mapObjectToScreen resets it to the current day for
   * each record.
   */
  private Date today;

  /**
   * Printer configured for the item's code label layout at this workstation, found during
   * refreshBottomToolBar, or null. It is passed on to the change ID code and add secondary ID
   * dialogs.
   */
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

  /**
   * Reason chosen by the user during validateObject through getAdjustmentReason. mapScreenToObject
   * writes it to the item's fixed info.
   */
  private ReasonCode adjustmentReasonCode = null;

  /**
   * crtProduct is the product currently chosen in the form, and mapScreenToObject writes it to the
   * item. previousProduct is the product when the details tab was filled; events that reselect it
   * are ignored. previousQualityGrade is the last grade the grade listener handled.
   */
  private Product crtProduct;
  private Product previousProduct;
  private QualityGrade previousQualityGrade;
  /**
   * Snapshot of the record as loaded, taken in actionsAfterGettingIDCode. checkForStockReservation
   * compares the form against it. The listeners restore from it when the user refuses to lose a
   * stock reservation.
   */
  private Product innitialProduct;
  private SizeDefinition innitialSizeDefinition;
  private QualityGrade innitialQualityGrade;
  private StockRoom innitialStockRoom;
  private Modification innitialModification[];
  private boolean innitialStoreWithStandardSize;
  /**
   * Stock reservation state for the current record. reservationChecked avoids asking the server
   * twice, reservationIsDone holds the server's answer, and lostReservationAlreadyAccepted stops
   * repeated warnings once the user has agreed. actionsAfterGettingIDCode clears all three for
   * each new record.
   */
  private boolean reservationIsDone = false;
  private boolean lostReservationAlreadyAccepted = false;
  private boolean reservationChecked = false;

  /**
   * Values of settings CUSTOMEROWNEDEDITABLE and ALLOWCHANGEFREEOFCHARGE, read in
   * initializeDetails and false when they cannot be read. They gate the customer owned and extra
   * item checkboxes in modify mode.
   */
  private boolean enableCustomerOwned;
  private boolean enableExtraItem;

  /**
   * Locations chosen for the item in its stock room. Null or empty means no location is chosen.
   * Only element 0 is written back by mapScreenToObject and checked by validateObject. More than
   * one entry makes displayRowLocationInfo show a multiple marker.
   */
  private ArrayList stockRoomLocations = new ArrayList<>();
  private ArrayList secondaryConfigurations;
  private ArrayList primaryConfigurations;

  /**
   * Residual value state shared by displayResidualValue, determineAndDisplayCommercialValue,
   * recalculateResidualValue and showResidualValue. calculatedValue is a percentage,
   * replacementPrice and residualValue are amounts in customerCurrency, and plpc and rvs are the
   * product list entry and scheme they were derived from.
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

  /**
   * Whether the plant has module MATSTORAGE, checked in jbInitStockRoom. It adds the active stock
   * unique ID, section and location rows to the stock room tab and makes
   * mapObjectToScreenStockRoom fill them.
   */
  private boolean hasMATSTORAGE;

  /**
   * Value of setting MARKLASTSCANDATE. When it is above zero, a last scan date that many days old
   * or older is drawn in red on the additional info tab.
   */
  int settingMarkLastScanDate;

  /**
   * True when the company short name equals the BNL customer code. The Mark to replace button then
   * also requires the item to allow replacement in its active product list.
   */
  private boolean isBNL;

  /**
   * hasBatchJob (module BATCHJOB) and sysSettingCheckWoReplacement (setting CHECKWOREPLACEMENT)
   * switch on the outstanding work order check in bnlCheckBeforeReplace. The check runs only when
   * the module is present and the setting equals 1.
   */
  private boolean hasBatchJob;

  private int sysSettingCheckWoReplacement;

  /** value of the product at the day of the action */
  private int iItemValue;

  /**
   * With iItemValue, decides whether residual amounts are visible. A value of 1 shows them to
   * everyone, a value of 2 only to a sysadmin, and any other value hides them.
   */
  private boolean bcurrentUserAdmin;

  /**
   * Whether module RESIDUALVALUEHISTORY is present. If it is, determineAndDisplayCommercialValue
   * recomputes the value through recalculateResidualValue, taking the item's stored history into
   * account.
   */
  private boolean hasResidualValueHistory;

  /**
   * Issue forms and their dialogs, created lazily by actionIssue through createIssueDialog and
   * kept for reuse. closeComports disposes them and resets these references to null, so the next
   * issue builds fresh ones.
   */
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
  /**
   * Whether the customer info button is currently laid out next to the customer field. addInfoBtn
   * compares against it and rebuilds the layout only when the wanted state differs.
   */
  private boolean saveInfo;
  /**
   * This form, kept so anonymous and inner classes can pass it as the parent of confirmation
   * dialogs.
   */
  private JUniqueItem thisObj = this;

  /**
   * Work order that actionIssue last marked as being issued at this workstation. It is released
   * again before another work order is taken, and in actionDestroy.
   */
  private WorkOrder lastWorkOrder;

  /**
   * True only when the plant has module SORTINGSYSTEM and setting SORTBATCHINTERFACE equals 1. It
   * decides whether the sort address widgets are created and filled, so those widgets are null
   * when it is false.
   */
  private boolean hasModuleSORTINGSYSTEM;

  private boolean bProductModified;

  /**
   * Whether module UHFBUFFER is present. It switches the current and previous buffer rows on, and
   * it decides whether the last reason shares the details grid cell with the buffer row.
   */
  private boolean hasModuleUHFBUFFER;

  /**
   * True when the company short name equals the AMM customer code. The scanner field is then
   * switched to seven alphanumeric characters.
   */
  private boolean isAMM;

  /**
   * Whether module VARIABLESERVICES is present. If it is, jbInit adds a services history tab, and
   * mapObjectToScreen points its table at the current item.
   */
  private boolean hasVariableServices;
  private VariableServicesHistoryTable servHistoryTable;
  private TSAppServiceChargeRegistrationDialog dlgServiceCharge;

  /**
   * Specifies if the unique item form is shown via double clicking a row in the
   * unique orpack details form
   */
  private boolean calledFromORPackDetails;

  /**
   * Set through setReplaceStarted. When it is true, processFinished of ReplaceThread continues
   * straight into issuing the replacement, and exitIssueDialog returns the item to stock once that
   * work order has status code 30. exitIssueDialog clears it again.
   */
  private boolean replaceStarted;

  /**
   * Value of setting SUPPLDELNOENTRYRECEIVEPO. A value above zero shows the external reference
   * (supplier delivery note number) on the stock room tab.
   */
  private int settingSUPPLDELNOENTRYRECEIVEPO;

  /**
   * True only when the plant has module INTERNALCALC and the database uses one overall unique
   * garment ID. It adds the internal processing business unit field, and it lets
   * refreshBottomToolBar ask the server whether an item of another business unit is processed
   * here.
   */
  private boolean hasInternalCalcAndOverallUniqueID;
  private JLabel lblProcessingBU;
  private JLabel lblInternalProcessingBU;
  private JABSRedisplayField txtProcessingBU;
  private JABSRedisplayField txtInternalProcessingBU;
  /**
   * Business unit of the current item. getUniqueIdPrimaryConfigurations and
   * getUniqueIdSecConfigurations use it to pick the configurations, and fall back to the current
   * business unit while it is null.
   */
  private BusinessUnit processingBU = null;
  private BusinessUnit internalProcessingBU = null;

  /**
   * Whether module CENTRALSTOCK is present. Together with hasInternalCalcAndOverallUniqueID it
   * allows code and name labels to be printed for items owned by another business unit.
   */
  private boolean hasCentralStock;

  /**
   * When true, the stock room tab redraws row and location from the stored location. The product,
   * size and grade listeners set it false after a new location is derived, so remapping the tab
   * keeps the user's choice. validateObject also sets it false when it rejects a missing location.
   */
  private boolean refreshRowCodeLocation;

  /**
   * Values of ALLOWFREEINVENTORY and ALLOWREPLACEFREEINVENTORY, read in jbInit.
   * markToReplaceAction offers free inventory only when the first is true, the item is a free
   * extra garment and the second equals 1. It preselects free inventory only when the second comes
   * from the setting default.
   */
  private boolean allowFreeInventorySetting;
  private int allowReplaceFreeInventorySetting;
  private boolean isDefaultAllowReplaceFreeInventorySetting;
  // context wide data member above gets filled initially with
  // setting ALLOWREPLACEFREEI if it is defined
  // in set replaced unique item wt free inv new ctx it can get filled by dynamic
  // value depending on this setting

  private int useStockRoomLocationArea;
  /**
   * Value of setting CUSTOMERRELATEDEDITABLE. A value of 1 lets the customer related box be
   * changed on items with status code 10 that already have a related customer and are not customer
   * owned.
   */
  private int settingCustomerRelatedEditable;

  /** ignore integrity errors on confirm pick no scan */
  private int confirmPickNoScan;

  /**
   * Whether module IMAGEVIEWER is present, checked in initializeBottomToolBar. btnImage and its
   * colors exist only when it is true, so every use of the image button is guarded by this flag or
   * by a null check.
   */
  private boolean hasImageViewer;

  /**
   * Foreground colors of the image button when enabled and when disabled, captured once in
   * initializeBottomToolBar. Blue replaces both while the item has images.
   */
  private Color SAV_FG_DISABLED;
  private Color SAV_FG;

  private DialogImageViewerAndRecorder dlgImageViewerAndRecorder;

  /**
   * Set by colorFieldsForOOSAndDenySaving and cleared by the product field's clearField. While it
   * is true, the product editor stays red and displayRowLocationInfo recolors the fields as out of
   * service.
   */
  private boolean isOutOfService = false;

  /**
   * Ids of the out-of-service restrictions found for the selected stock room, or -1 when none.
   * validateObject tests restrictionChangeStockLocation against values 3 and 4 using the location
   * type. A restrictionChangeProdSizeGrade of 2 blocks saving a changed product, size or grade.
   */
  private int restrictionChangeStockLocation = -1;
  private int restrictionChangeProdSizeGrade = -1;

  /**
   * Read in initialize from the app server. It must be known before initializeDetails, which
   * creates the processing business unit widgets only when it is true.
   */
  private boolean isOverallUniqueID;

  /**
   * ID of the customer last put into the customer field, or -1. When the same customer comes back,
   * mapObjectToScreenDetails uses the extended setter with false arguments instead of the plain
   * setter.
   */
  private long lastCustomerID = -1;
  private final static String SPACE = " ";

  private JABSButton btnRepairHistory;
  /**
   * Repair history dialog, created on first use by repairHistory and reused for later items.
   */
  private JRepairHistory repairHistoryDlg = null;

  /** Constructor */
  public JUniqueItem() {
    // Delegates with both caller flags false, so the form starts as a full scanning and editing
    // form.
    this(false);
  }

  /** Constructor */
  public JUniqueItem(boolean _calledFromGarmentsPerWearer) {
    // Delegates with the unique items inquiry flag false.
    this(_calledFromGarmentsPerWearer, false);
  }

  /** Constructor */
  public JUniqueItem(boolean _calledFromGarmentsPerWearer, boolean _calledFromUniqueItemsInquiry) {
    // Records the caller flags, builds the tab listener and reads the plant-wide settings. Callers
    // from garments per wearer or the unique items inquiry get mode 3 and a view-only form.
    super();
    calledFromGarmentsPerWearer = _calledFromGarmentsPerWearer;
    calledFromUniqueItemsInquiry = _calledFromUniqueItemsInquiry;
    setCurrentObject(null);
    // Created before any mode change because setMode(2) attaches it through addActionListeners,
    // which returns at once while it is null.
    myActionListener = new MyActionListener();
    // This runs on each tab selection change, not only the first time a tab is shown. It maps the
    // current object onto the shown tab and refreshes the layout; the populated flags keep a tab
    // from being filled twice.
    tabChangeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        // a non-pool item without its non-pool info is not mapped, as in mapObjectToScreen
        if (iUniqueItem == null || iUniqueItem.getPoolItem() != 2 || iUniqueItemNonPool != null)
          mapObjectToSelectedTab(tabbedPane.getSelectedIndex(), getObject());
        // refresh the layout of the newly shown tab
        tabbedPane.revalidate();
        // Remapping can change which rows are visible, so the shown tab is laid out and painted
        // again after each switch.
        tabbedPane.repaint();
      }
    };
    // actionDestroy removes this listener when the form is torn down.
    tabbedPane.addChangeListener(tabChangeListener);

    if (_calledFromGarmentsPerWearer || _calledFromUniqueItemsInquiry) {
      // Called from Garments per Wearer -> only show the data
      setMode(3);
    }

    // The residual value Details button stays disabled until displayResidualValue or
    // displayLeaseValue has values to show.
    btnDetails.setEnabled(false);

    try {
      // MARKLASTSCANDATE controls the red coloring of an old last scan date on the additional info
      // tab.
      settingMarkLastScanDate = ProxyAppServer.getInstance().getIntegerSettingValue("MARKLASTSCANDATE");
      isAMM = CustomerCode.AMM.getCode()
          .equalsIgnoreCase(ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName());

    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }

    // Defaults to false first so a failed module lookup leaves central stock switched off.
    hasCentralStock = false;
    try {
      hasCentralStock = ProxyAppServer.getInstance()
          .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
    } catch (Exception exc) {
      ExceptionHandler.handle(exc);
    }
  }


  /**
   * Prepares the form for reuse. It rebuilds the ID field if needed, reloads the ID
   * configurations, disables the toolbar, clears the record and the message area, and re-reads
   * whether residual amounts may be shown to this user.
   */
  public void reinitialize() {
    super.reinitialize();

    // reinitialize primaryCode Txt field
    if (txtPrimaryID == null)
      txtPrimaryID = new JIDCodeFieldSingleRead(JIDCodeField.isTCPIPCommunication());

    tabbedPane.addChangeListener(tabChangeListener);

    allConfigurations = getUniqueIdConfigurations();

    primaryConfigurations = getUniqueIdPrimaryConfigurations();
    secondaryConfigurations = getUniqueIdSecConfigurations();
    if (isAMM) {
      txtPrimaryID.set7AlphaNumeric(true);
    }
    txtPrimaryID.setUniqueIdConfigurations(allConfigurations);

    setEnableBottomToolBar(false);
    
    setCurrentObject(null);
    // An empty, hidden message area with the panel's own background.
    setMessagePanelError("", false, savColor);
    txtCustomer.resetPreviousCustomer();
    try {
      // If either lookup fails the value falls back to 1, which shows residual amounts to every
      // user.
      iItemValue = ProxyAppServer.getInstance().getIntegerSettingValue("ITEMVALUE");
      bcurrentUserAdmin = ProxyAppServer.getInstance().getSysUserProfile().isSysadmin();
    } catch (Exception e) {
      iItemValue = 1;
      ExceptionHandler.handle(e);
    }
    // Example: with ITEMVALUE 2 only a sysadmin sees the amount, currency and Details button. With
    // ITEMVALUE 3 nobody sees them, but the percentage field stays visible.
    if ((iItemValue == 1) || ((iItemValue == 2) && (bcurrentUserAdmin == true))) {
      txtResidualValue.setVisible(true);
      txtResidualValueCurrency.setVisible(true);
      btnDetails.setVisible(true);
    } else {
      txtResidualValue.setVisible(false);
      txtResidualValueCurrency.setVisible(false);
      btnDetails.setVisible(false);
    }
    // An ID of -1 points the services history table at no item.
    if (hasVariableServices)
      servHistoryTable.setUniqueItemID(-1L);
    if (btnRowLocation != null)
      btnRowLocation.reinitializeSelectLocationDialog();
  }

  /**
   * Called whenever a record is set. It resets the reference day, the stock locations and the
   * per-tab state, derives the fixed info and non-pool views from the object's class, fills the ID
   * codes and toolbar, and maps only the selected tab.
   */
  protected void mapObjectToScreen(PersistentObject obj) {
    today = new Date(System.currentTimeMillis());
    // Cleared so a location of the previous record cannot be saved with this one.
    // actionsAfterGettingIDCode sets it again from the new record.
    stockRoomLocations = null;
    refreshRowCodeLocation = true;
    clearAllFields();
    
    iUniqueItem = (IUniqueItem) obj;

    try {
      // The internal business unit must be known before actionsAfterGettingIDCode, which displays
      // it.
      if (hasInternalCalcAndOverallUniqueID && (obj instanceof UniqueItem)) {
        internalProcessingBU = ((UniqueItem) obj).getInternalProcessingBusinessUnit();
      }
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    
    // Runs before the null check so the tab populated flags are cleared even when the form is
    // emptied.
    actionsAfterGettingIDCode(obj);

    if (obj == null) {
      lblFlags.setText(res.getString("lblFlags_Text1"));
      refreshBottomToolBar(null);
      return;
    }

    // Both views are reset before the class checks, so nothing of a previous record remains. A
    // pool UniqueItem keeps iUniqueItemNonPool null.
    iUniqueItemFixedInfo = null;
    iUniqueItemNonPool = null;

    if (obj instanceof UniqueItem) {
      iUniqueItemFixedInfo = ((UniqueItem) obj).getUniqueItemFixedInfo();
    }
    if (obj instanceof UniqueItemNonPool) {
      iUniqueItemNonPool = (IUniqueItemNonPool) obj;
      iUniqueItemFixedInfo = ((UniqueItemNonPool) obj).getUniqueItemFixedInfo();
    }
    // A RaggedItem implements both interfaces itself. Its Modify button turns into Undo rag and is
    // enabled here whatever the mode, and setEnableBottomToolBar leaves a button with that text
    // alone.
    if (obj instanceof RaggedItem) {
      iUniqueItemFixedInfo = (IUniqueItemFixedInfo) obj;
      iUniqueItemNonPool = (IUniqueItemNonPool) obj;
      btnModify.setText("F2 " + res.getString("btnUndoRag"));
      btnModify.setEnabled(true);
    }

    txtPrimaryID.setEditable(true);
    txtPrimaryID.setEnabled(true);
    txtPrimaryID.setText(iUniqueItem.getPrimaryID());
    // select(0, 0) leaves no text selected in the ID field after the code is shown.
    txtPrimaryID.select(0, 0);
    txtSecondaryID.setText(iUniqueItem.getSecondaryID());

    // The primary ID is locked for read-only callers, for OR pack details and in modify mode, so
    // the record cannot be swapped while it is being edited.
    if ((calledFromGarmentsPerWearer == true) || (calledFromUniqueItemsInquiry == true) || (calledFromORPackDetails == true) || (getMode() == 2)) {
      txtPrimaryID.setEditable(false);
      txtPrimaryID.setEnabled(false);
    }

    refreshBottomToolBar(obj);

    // A non-pool item without its non-pool view has nothing more to show, so tab mapping and
    // services history are skipped. The toolbar has already been refreshed at this point.
    if ((iUniqueItem.getPoolItem() == 2) && (iUniqueItemNonPool == null))
      return;

    mapObjectToSelectedTab(tabbedPane.getSelectedIndex(), obj);
    // For a customer whose variable services value is 0, the services history opens with access
    // level 1. For any other customer, or an item without a customer, it uses the form's own
    // access level.
    if (hasVariableServices) {
      servHistoryTable.setUniqueItemID(obj.getID());
      // access to services history depends on the customer's variable services
      Customer customer = iUniqueItem.getCustomer();
      if (customer != null && customer.getVariableServices() == 0) {
        servHistoryTable.setAccessLevel(1);
      } else servHistoryTable.setAccessLevel(getAccessLevel());
      servHistoryTable.populate();
    }
    // refreshBottomToolBar above may have enabled buttons, so the toolbar is switched off again
    // for the OR pack details caller.
    if (calledFromORPackDetails) {
      setEnableBottomToolBar(false);
    }
  }

  /**
   * Applies the base enabling, then limits each edit field to the rules of enableEditing and the
   * checkbox rules. Enabling the panel therefore never unlocks a field the record does not allow.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Product, size and stock location need status code 10 on top of the general rule. Grade,
    // modifications and remark need only a non-ragged item in mode 2.
    boolean enableEditingForStock = enableEditing(/*justForStock=*/true);
    boolean enableEditing = enableEditing(/*justForStock=*/false);

    srfProduct.setEnabled(enableEditingForStock);
    cmbProduct.setEnabled(enableEditingForStock);
    cmbSize.setEnabled(enableEditingForStock);

    cmbGrade.setEnabled(enableEditing);
    
    for (int j = 0; j < 3; j++) {
      cmbModifications[j].setEnabled(enableEditing);
    }
    txtFixedInfoRemark.setEnabled(enableEditing);
    if (cmbStockRoom != null) {
      cmbStockRoom.setEnabled(enableEditingForStock);
      btnRowLocation.setEnabled(enableEditingForStock);
    }

    cbCustomerOwned.setEnabled(enableEditingCustomerOwned());
    cbCustomerRelated.setEnabled(enableEditingCustomerRelated());
    cbExtraItem.setEnabled(enableEditingExtraItem());
  }

  /**
   * The extra item box is editable only in mode 2, for a non-ragged item with pool value 2 and
   * status code 20, and only when setting ALLOWCHANGEFREEOFCHARGE is on.
   */
  protected boolean enableEditingExtraItem() {
    if(iUniqueItem == null) return false; 
    return getMode() == 2 &&
                  !(iUniqueItem instanceof RaggedItem) && 
                  enableExtraItem && 
                  iUniqueItem.getStatus().getCode().equals("20") &&
                  iUniqueItem.getPoolItem() == 2;
  }

  
  /**
   * Two ways to unlock the customer related box. The first is mode 2, pool value 2, status code
   * 20, an item stored as customer owned and the owned box not ticked. The second, in any mode, is
   * status code 10 with setting CUSTOMERRELATEDEDITABLE at 1, an existing related customer and the
   * owned box not ticked.
   */
  protected boolean enableEditingCustomerRelated() {
    if(iUniqueItem == null) 
      return false;
    return
          (getMode() == 2 && 
           iUniqueItem.getPoolItem() == 2 &&
           iUniqueItem.getStatus().getCode().equals("20") &&
           iUniqueItem.isCustomerOwned() &&
           !cbCustomerOwned.isSelected()) ||
           (iUniqueItem.getStatus().getCode().equals("10") &&
            settingCustomerRelatedEditable == 1 &&
            iUniqueItem.getRelatedCustomer() != null &&
            !cbCustomerOwned.isSelected());
  }

  /**
   * Editable only in mode 2 for a non-ragged item with status code 20 or 30 and
   * CUSTOMEROWNEDEDITABLE on. A pool value 1 item also needs a related customer; a pool value 2
   * item does not.
   */
  protected boolean enableEditingCustomerOwned() {
    if (iUniqueItem == null) return false; 
    return getMode() == 2 && 
                    !(iUniqueItem instanceof RaggedItem) && 
                    enableCustomerOwned && 
                  (iUniqueItem.getStatus().getCode().equals("20") ||
                   iUniqueItem.getStatus().getCode().equals("30")) &&
                  ((iUniqueItem.getPoolItem() == 2) || (iUniqueItem.getPoolItem() == 1 && 
                         iUniqueItem.getRelatedCustomer() != null));
  }

  /**
   * General edit rule: mode 2 and not a RaggedItem. With justForStock the item must also have
   * status code 10. Example: a status code 20 item in mode 2 may change its grade but not its
   * product or size.
   */
  protected boolean enableEditing(boolean justForStock) {
    if (iUniqueItem == null) return false; 
    boolean enable = getMode() == 2 && !(iUniqueItem instanceof RaggedItem);
    if (justForStock) {
      enable = enable && iUniqueItem.getStatus().getCode().equals("10");
    }
    return enable;
  }

  /**
   * setMode calls this when entering mode 2 and removeActionListeners when entering mode 3.
   * MyActionListener therefore reacts only to edits, not to the programmatic fills done while
   * viewing.
   */
  private void addActionListeners() {
    if (myActionListener == null) return;
    srfProduct.addActionListener(myActionListener);
    cmbProduct.addActionListener(myActionListener);
    cmbSize.addActionListener(myActionListener);
    cmbGrade.addActionListener(myActionListener);
    if (cmbStockRoom != null)
      cmbStockRoom.addActionListener(myActionListener);
    for (int i = 0; i < 3; i++) {
      cmbModifications[i].addActionListener(myActionListener);
    }
  }

  /**
   * Detaches MyActionListener from the same fields that addActionListeners attached it to,
   * including the stock room combo when it exists.
   */
  private void removeActionListeners() {
    if (myActionListener == null) return;
    srfProduct.removeActionListener(myActionListener);
    cmbProduct.removeActionListener(myActionListener);
    cmbSize.removeActionListener(myActionListener);
    cmbGrade.removeActionListener(myActionListener);
    if (cmbStockRoom != null)
      cmbStockRoom.removeActionListener(myActionListener);
    for (int i = 0; i < 3; i++) {
      cmbModifications[i].removeActionListener(myActionListener);
    }
  }

  /**
   * Fills the Details tab once per record. In order it sets field editability, customer and
   * department, wearer or distribution point, status, stay and buffer, last reason, checkboxes,
   * product attributes and flags. Last it colors the fields for out-of-service and sets the save
   * state.
   */
  protected void mapObjectToScreenDetails(PersistentObject po) {

    if (!detailsTabPopulated && po != null) {

      // A stock item with a related customer picks its product from a combo filled with that
      // customer's stock products, with the current product added as an extra entry. Other stock
      // items use the free product search field.
      if (enableEditing(true)) {

        if (iUniqueItem.getRelatedCustomer() != null) {

          srfProduct.setVisible(false);
          cmbProduct.setVisible(true);
          cmbProduct.refreshForStock(iUniqueItem.getRelatedCustomer().getID());
          cmbProduct.refreshExtraObject(innitialProduct);
          cmbProduct.setSelectedItem(innitialProduct);

          srfProduct.setEnabled(false);
          cmbProduct.setEnabled(true);

        }
        else {
          srfProduct.setVisible(true);
          cmbProduct.setVisible(false);

          srfProduct.setEnabled(true);
          cmbProduct.setEnabled(false);
        }

        // Repeats the choice above explicitly: exactly one of the product search field and the
        // combo is enabled.
        srfProduct.setEnabled(iUniqueItem.getRelatedCustomer() == null);
        cmbProduct.setEnabled(iUniqueItem.getRelatedCustomer() != null);

        cmbSize.setEnabled(true);

      }
      else {
        srfProduct.setVisible(true);
        cmbProduct.setVisible(false);
        srfProduct.setEnabled(false);
        cmbProduct.setEnabled(false);
        cmbSize.setEnabled(false);
      }

      if (enableEditing(false)) {
        cmbGrade.setEnabled(true);
      }
      else {
        cmbGrade.setEnabled(false);
      }

      // The product list entry for the item's customer is loaded here because the owned box
      // depends on it.
      if (enableEditingCustomerOwned()) {
        cbCustomerOwned.setEnabled(true);

        plpc = getPLPC(iUniqueItem.getCustomer());
      }
      else {
        cbCustomerOwned.setEnabled(false);
      }

      cbCustomerRelated.setEnabled(false);

      cbExtraItem.setEnabled(enableEditingExtraItem());

      Department deptToDisplay = iUniqueItem.getDepartment();
      // The customer is reloaded by number in the search field form. If that fails, the item's own
      // customer object is kept.
      custToDisplay = iUniqueItem.getCustomer();
      try {
        if (custToDisplay!=null)
          custToDisplay = ProxyAppServer.getInstance().getCustomerMgr().loadCustForSearchField(
                custToDisplay.getNumber(), false);
      }
      catch (Exception ex) {
        // keep the customer of the item if it cannot be reloaded
      }

      // The same customer as last time is set through the extended setter with false arguments, a
      // new customer through the plain setter. lastCustomerID then records the shown customer, or
      // -1 when there is none.
      if (custToDisplay != null && lastCustomerID == custToDisplay.getID()) {
        txtCustomer.setCustomer(custToDisplay, null, false, false);
        lastCustomerID = custToDisplay.getID();
      }
      else if (custToDisplay != null) {
        txtCustomer.setCustomer(custToDisplay);
        lastCustomerID = custToDisplay.getID();
      }
      else {
        txtCustomer.setCustomer(custToDisplay);
        lastCustomerID = -1;
      }

      if (deptToDisplay != null) {
        txtDepartment.setText(String.valueOf(deptToDisplay.getNumber()), deptToDisplay.
                              getDescription());
      }
      else {
        txtDepartment.setText("");
      }

      txtWearer.setText("");
      txtWearerRemark.setText("");
      txtEmployment.setText("");

      // Pool value 2 items show wearer, remark, bank and locker, and employment. Other items
      // relabel the wearer row for a distribution point and hide the rest.
      if (iUniqueItem.getPoolItem() == 2) {
        lblWearer.setText(res.getString("lblWearer_Text"));
        txtWearer.setVisible(true);
        lblWearerRemark.setVisible(true);
        txtWearerRemark.setVisible(true);
        lblBankLocker.setVisible(true);
        txtBank.setVisible(true);
        txtLocker.setVisible(true);
        lblEmployment.setVisible(true);
        txtEmployment.setVisible(true);

        // The second field is filled from the employment's locker, then its garment dispenser,
        // then its delivery point, whichever is found first. Only the locker form uses the short
        // bank field plus the locker field; the other two widen the bank field and hide the
        // locker.
        if (iUniqueItemNonPool.getWearerEmployment() != null) {

          if (iUniqueItemNonPool.getWearerEmployment().getWearer() != null) {
            Wearer wearer = iUniqueItemNonPool.getWearerEmployment().getWearer();
            txtWearer.setText(String.valueOf(wearer.getWearerNumber()), wearer.getFullName());
            txtWearerRemark.setText(wearer.getRemark());
          }

          txtEmployment.setText(String.valueOf(iUniqueItemNonPool.getWearerEmployment().
              getSequenceNumber()));

          if (iUniqueItemNonPool.getWearerEmployment().getLocker() != null) {
            lblBankLocker.setText(res.getString("lblBankLocker_Text"));
            txtBank.setText(iUniqueItemNonPool.getWearerEmployment().getLocker().getBank());
            txtLocker.setText(iUniqueItemNonPool.getWearerEmployment().getLocker().getLocker());
            txtBank.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtLocker.setVisible(true);
          }
          else if (iUniqueItemNonPool.getWearerEmployment().getGarmentDispenser() != null) {
            lblBankLocker.setText(res.getString("lblBankLocker_Text1"));
            txtBank.setText(iUniqueItemNonPool.getWearerEmployment().getGarmentDispenser().getCode(),
                            iUniqueItemNonPool.getWearerEmployment().getGarmentDispenser().
                            getDescription());
            txtBank.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
            txtLocker.setVisible(false);
          }
          else if (iUniqueItemNonPool.getWearerEmployment().getDeliveryPoint() != null) {
            lblBankLocker.setText(res.getString("lblBankLocker_Text2"));
            txtBank.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
            txtLocker.setVisible(false);
            txtBank.setText(iUniqueItemNonPool.getWearerEmployment().getDeliveryPoint().getCode(),
                            iUniqueItemNonPool.getWearerEmployment().getDeliveryPoint().
                            getDescription());
          }
          else {
            lblBankLocker.setText(res.getString("lblBankLocker_Text"));
            txtBank.setText("");
            txtLocker.setText("");
            txtBank.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtLocker.setVisible(true);
          }
        }
      }
      else {
        lblWearer.setText(res.getString("lblWearer_Text1"));
        lblWearerRemark.setVisible(false);
        txtWearerRemark.setVisible(false);
        lblBankLocker.setVisible(false);
        txtBank.setVisible(false);
        txtLocker.setVisible(false);
        lblEmployment.setVisible(false);
        txtEmployment.setVisible(false);

        // A pool item shows its distribution point number and description in the reused wearer
        // field.
        if (iUniqueItem instanceof UniqueItemPool) {
          DistributionPoint dp = ( (UniqueItemPool) iUniqueItem).getDistributionPoint();
          if (dp != null) {
            txtWearer.setText(String.valueOf(dp.getDistributionPointNumber()),
                              dp.getDescription());
          }
        }
      }

      if (iUniqueItem.getStatus().getDescription(ABSSettings.getCurrentLanguage()) != null) {
        txtStatus.setText(iUniqueItem.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      }
      else {
        txtStatus.setText("");
      }

      // Ragged items get a red status background. Other items get the lighter scrollbar color with
      // black text, which stays readable while disabled.
      if (iUniqueItem instanceof RaggedItem) {
        txtStatus.setBackground(ABSStyleProperties.NEW_RED_COLOR);
      }
      else {
        txtStatus.setBackground(ABSSettings.
                                getLighterColor(UIManager.getColor("ScrollBar.foreground")));
        txtStatus.setForeground(Color.BLACK);
        txtStatus.setDisabledTextColor(Color.BLACK);
      }

      // When the item has no change date, the field is cleared and then set to null.
      java.util.Date d = null;
      if (iUniqueItem.getStatusChangeDate() != null)
        d = new Date(iUniqueItem.getStatusChangeDate().getTime());
      else
        dfStatusChangeDate.clearField();
      dfStatusChangeDate.setDate(d);

      if (iUniqueItem.getStay() != null &&
          iUniqueItem.getStay().getDescription(ABSSettings.getCurrentLanguage()) != null) {
        txtStay.setText(iUniqueItem.getStay().getDescription(ABSSettings.
            getCurrentLanguage()).getDescription());
      }
      else {
        txtStay.setText("");
      }

      // The buffer date is written only when a current production process buffer exists, so a
      // record without one keeps whatever clearAllFields left.
      if (iUniqueItem.getUniqueItemBufferInfo() != null) {
        UniqueItemBufferInfo uniqueItemBufferInfo = iUniqueItem.getUniqueItemBufferInfo();
        if (uniqueItemBufferInfo.getProductionProcessBuffer()!=null) {
          txtCurrentBuffer.setText(uniqueItemBufferInfo.getProductionProcessBuffer().getDescription());
          dfBufferChangeDate.setDate(iUniqueItem.getUniqueItemBufferInfo().getLastScanTimestamp());
        }
      }

      // With the UHF buffer module, the buffer row and the last reason share one grid cell. Ragged
      // items show the reason there, other items the buffer.
      if (hasModuleUHFBUFFER) {
        if (iUniqueItem instanceof RaggedItem) {
          lblCurrentBuffer.setVisible(false);
          txtCurrentBuffer.setVisible(false);
          lblBufferChangeDate.setVisible(false);
          dfBufferChangeDate.setVisible(false);
          lblLastReason.setVisible(true);
          txtLastReason.setVisible(true);
        }
        else {
          lblCurrentBuffer.setVisible(true);
          txtCurrentBuffer.setVisible(true);
          lblBufferChangeDate.setVisible(true);
          dfBufferChangeDate.setVisible(true);
          lblLastReason.setVisible(false);
          txtLastReason.setVisible(false);
        }
      }

      if (iUniqueItem.getStayChangeDate() != null) {
        dfStayChangeDate.setDate(new Date(iUniqueItem.getStayChangeDate().getTime()));
      }
      else {
        dfStayChangeDate.clearField();
        dfStayChangeDate.setDate(null);
      }

      // A reason with a description in the current language shows code and description. A reason
      // without one shows its code only.
      if (iUniqueItemFixedInfo.getReasonCode() == null) {
        txtLastReason.setText("");
      }
      else if (iUniqueItemFixedInfo.getReasonCode().getDescription(ABSSettings.
                                                                                getCurrentLanguage()) !=
                                                                    null) {
        txtLastReason.setText(iUniqueItemFixedInfo.getReasonCode().getCode(),
                              iUniqueItemFixedInfo.getReasonCode().getDescription(ABSSettings.
            getCurrentLanguage()).getDescription());
      }
      else {
        txtLastReason.setText(iUniqueItemFixedInfo.getReasonCode().getCode());
      }

      // The pool box is ticked only for pool value 1. The extra item box reflects the free extra
      // garment flag, and only for items whose pool value is neither 0 nor 1.
      cbPoolItem.setSelected(iUniqueItem.getPoolItem() == 1);
      cbCustomerOwned.setSelected(iUniqueItem.isCustomerOwned());
      if (iUniqueItem.getPoolItem() == 1 || iUniqueItem.getPoolItem() == 0) {
        cbExtraItem.setSelected(false);
      }
      else {
        cbExtraItem.setSelected(iUniqueItemNonPool != null && iUniqueItemNonPool.isFreeExtraGarment());
      }

      cbCustomerRelated.setSelected(iUniqueItem.getRelatedCustomer() != null);

      txtEndFullRent.setDate(iUniqueItemFixedInfo.getEndDateFullRent());

      previousProduct = iUniqueItem.getProduct();
      crtProduct = iUniqueItem.getProduct();

      // The summary field shows the first non-null modification as code and description. As soon
      // as a second one is met the text becomes a placeholder marker. Example: modifications with
      // sequence 1 and 2 show the marker, not either code.
      boolean oneModifFound = false;
      txtModification.setText("");
      if (iUniqueItem.getAllUniqueItemModifications() != null &&
          iUniqueItem.getAllUniqueItemModifications().size() > 0) {
        UniqueItemModification uim;
        Iterator it = iUniqueItem.getAllUniqueItemModifications().iterator();
        while (it.hasNext()) {
          uim = (UniqueItemModification) it.next();
          if (uim != null) {

            if (!oneModifFound) {
              if (uim.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                txtModification.setText(uim.getCode(), uim.getDescription(ABSSettings.
                    getCurrentLanguage()).getDescription());
              }
              else {
                txtModification.setText(uim.getCode());
              }
            }
            else {
              txtModification.setText("<" + res.getString("txtModification_Text") + ">");
            }

            oneModifFound = true;
          }
        }
      }

      if (iUniqueItem.getFinishingMethod() != null) {
        if (iUniqueItem.getFinishingMethod().getDescription(ABSSettings.getCurrentLanguage()) != null)
          txtFinishingMethod.
              setText(iUniqueItem.getFinishingMethod().getCode(), iUniqueItem.getFinishingMethod().
                      getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        else
          txtFinishingMethod.setText(iUniqueItem.getFinishingMethod().getCode(), "");
      }
      else {
        txtFinishingMethod.setText("");
      }

      // The garment sequence number is shown only for items that have a non-pool view and a pool
      // value other than 0 or 1.
      if (iUniqueItem.getPoolItem() == 1 || iUniqueItem.getPoolItem() == 0 ||
          iUniqueItemNonPool == null) {
        txtSeq.setText("");
      }
      else {
        txtSeq.setText(String.valueOf(iUniqueItemNonPool.getGarmentSequenceNumber()));
      }

      mapObjectToScreenFlags(po);

      // Set before the info button and out-of-service checks, so later tab switches do not redo
      // this work for the same record.
      detailsTabPopulated = true;

      // When setCustomer has left the customer field in COLOR_USERINFO, the info button is placed
      // next to it. The button shows the customer's manual info.
      if (txtCustomer.getBackground() == ABSSettings.COLOR_USERINFO) {
        addInfoBtn(true);
      }
      else {
        addInfoBtn(false);
      }

      // An item whose fixed info is out of service gets red product, size and grade fields. Other
      // items get the normal colors, with the Save button untouched because fromField is false.
      if ( (iUniqueItemFixedInfo != null) &&
          (iUniqueItemFixedInfo instanceof UniqueItemFixedInfo) &&
          ( (UniqueItemFixedInfo)iUniqueItemFixedInfo).isOutOfService()) {
        colorFieldsForOOSAndDenySaving();
      }
      else {
        colorFieldsForNotOOSAndAllowSaving(false);
      }

    }
  }

  /**
   * Shows up to four flags. For a non-pool item the wearer flag comes first, then the employment
   * flag, then item flags. A ragged item shows none. Rows that stay unused are cleared and hidden.
   */
  protected void mapObjectToScreenFlags(PersistentObject po)

  {
    int i = 0;
    boolean isActiveFlag = true;

    if (! (po instanceof RaggedItem)) {
      Iterator it = null;
      if (po instanceof UniqueItemNonPool) {
        WearerEmployment wearerEmployment = ( (UniqueItemNonPool) po).getWearerEmployment();
        // A non-pool item reaching here has an employment and a wearer, because both are read
        // without a null check.
        Wearer wearer = wearerEmployment.getWearer();

        Flag wearerFlag = wearer.getFlag();

        if (wearerFlag != null) {
          lblFlag[i].setText(res.getString("lblWearerFlag"));
          // A flag is active when its start date is set and not after the reference day. Only
          // active flags get their color as background. Example: a flag starting tomorrow is shown
          // without color.
          isActiveFlag = (wearer.getFlagStartDate() != null && !wearer.getFlagStartDate().after(today));
          txtFlag[i].setFlag(wearerFlag, isActiveFlag);
          if (isActiveFlag)
            txtFlag[i].setBackground(ABSUtil.getColorFromHexaValue(wearerFlag.getColor()));
          txtRemark[i].setText("");
          txtStartDate[i].setDate(wearer.getFlagStartDate());

          lblFlag[i].setVisible(true);
          txtFlag[i].setVisible(true);
          txtRemark[i].setVisible(true);
          txtStartDate[i].setVisible(true);

          i++;
        }

        Flag employmentFlag = wearerEmployment.getFlag();

        if (employmentFlag != null) {
          lblFlag[i].setText(res.getString("lblEmplFlag"));
          isActiveFlag = (wearerEmployment.getFlagStartDate() != null && !wearerEmployment.
                          getFlagStartDate().after(today));
          txtFlag[i].setFlag(employmentFlag, isActiveFlag);
          if (isActiveFlag)
            txtFlag[i].setBackground(ABSUtil.getColorFromHexaValue(employmentFlag.getColor()));
          txtRemark[i].setText("");
          txtStartDate[i].setDate(wearerEmployment.getFlagStartDate());

          lblFlag[i].setVisible(true);
          txtFlag[i].setVisible(true);
          txtRemark[i].setVisible(true);
          txtStartDate[i].setVisible(true);

          i++;
        }
      }

      // Only non-ragged objects get here, so the cast to UniqueItem holds for both UniqueItem and
      // UniqueItemNonPool.
      if ( ( (UniqueItem) po).getAllUniqueItemFlags() != null) {
        UniqueItemFlag uif;
        it = ( (UniqueItem) po).getAllUniqueItemFlags().iterator();
        // At most four rows are filled. With both a wearer flag and an employment flag, only two
        // item flags fit.
        while (it.hasNext() && i < 4) {
          uif = (UniqueItemFlag)it.next();
          if (uif != null) {
            lblFlag[i].setText(res.getString("lblItemFlag"));
            isActiveFlag = (uif.getStartDate() != null && !uif.getStartDate().after(today));
            txtFlag[i].setFlag(uif, isActiveFlag);
            if (isActiveFlag)
              txtFlag[i].setBackground(ABSUtil.getColorFromHexaValue(uif.getColor()));
            txtRemark[i].setText(uif.getFreeText());
            txtRemark[i].setToolTipText(uif.getFreeText());
            txtStartDate[i].setDate(uif.getStartDate());

            lblFlag[i].setVisible(true);
            txtFlag[i].setVisible(true);
            txtRemark[i].setVisible(true);
            txtStartDate[i].setVisible(true);

            i++;
          }
        }
      }

      // If item flags were left over, the header adds the show all hint. Example: a wearer flag,
      // an employment flag and three item flags show two item flags plus the hint.
      if (it != null && it.hasNext())
        lblFlags.setText(res.getString("lblFlags_Text") + " F3 " + res.getString("lblFlagsAll"));
      else
        lblFlags.setText(res.getString("lblFlags_Text1"));
    }

    // Clears and hides every row from the first unused index up to 3. For a ragged item that means
    // all four rows.
    for (int k = i; k <= 3; k++) {
      lblFlag[k].setText("");
      txtFlag[k].setFlag(null);
      txtRemark[k].setText("");
      txtStartDate[k].setDate(null);

      lblFlag[k].setVisible(false);
      txtFlag[k].setVisible(false);
      txtRemark[k].setVisible(false);
      txtStartDate[k].setVisible(false);
    }
  }

    
    /**
     * Fills the Additional info tab once per record. It covers modification combos and their group
     * labels, usage dates, circulation weeks, wash and repair counters, wash process, rag reason
     * or route, delivery note, last user, bundle or batch, and the residual or lease value.
     */
    protected void mapObjectToScreenAdditionalInfo(PersistentObject po) {
        
        if (po != null && !addInfoTabPopulated) {
            
            //when stock nonpool item, iUniqueItemNonpool is null => nothing to display
            if((iUniqueItem.getPoolItem() == 2) && (iUniqueItemNonPool == null) )
            {
                return;
            }
            
            // When the fields may not be edited, the remark and all three modification combos are
            // disabled. When they may, only the remark is enabled here.
            if (enableEditing(false)) { 
                txtFixedInfoRemark.setEnabled(true);
            }
            else {
                txtFixedInfoRemark.setEnabled(false);
                for (int j = 0; j < 3; j++) {
                    cmbModifications[j].setEnabled(false);
                }
            }
            
            UniqueItemModification uim;
            
            // Each stored modification with sequence 1 to 3 is remembered as initial and selected
            // in its combo after being added as an extra entry. The same is done for ragged items.
            // Sequence numbers outside 1 to 3 are ignored.
            if (po instanceof UniqueItem) {
                if (((UniqueItem)po).getAllUniqueItemModifications() != null) {
                    Iterator it = ((UniqueItem)po).getAllUniqueItemModifications().iterator();
                    
                    while(it.hasNext()) {
                        uim = (UniqueItemModification)it.next();
                        if (uim != null && (uim.getSequenceNumber() > 0) && (uim.getSequenceNumber() <= 3)) {
                            innitialModification[uim.getSequenceNumber()-1] = uim;
                            cmbModifications[uim.getSequenceNumber() - 1].refreshExtraObject(uim);
                            cmbModifications[uim.getSequenceNumber() - 1].setSelectedItem(uim);
                        }
                    }
                }
            } else {
                if (po instanceof RaggedItem) {
                    if (((RaggedItem)po).getAllUniqueItemModifications() != null) {
                        Iterator it = ((RaggedItem)po).getAllUniqueItemModifications().iterator();
                        
                        while(it.hasNext()) {
                            uim = (UniqueItemModification)it.next();
                            if (uim != null && (uim.getSequenceNumber() > 0) && (uim.getSequenceNumber() <= 3)) {
                                innitialModification[uim.getSequenceNumber()-1] = uim;
                                cmbModifications[uim.getSequenceNumber() - 1].refreshExtraObject(uim);
                                cmbModifications[uim.getSequenceNumber() - 1].setSelectedItem(uim);
                            }
                        }
                    }
                }
            }
            
            // Stays an empty list when the lookup fails, so the switch below falls into case 0.
            ArrayList productModificationGroups = new ArrayList();
            
            try {
                if (po instanceof UniqueItem) {
                    productModificationGroups = ProxyAppServer.getInstance().getProductMgr().getAllModificationGroupsForProduct(((UniqueItem)po).getProduct().getID(), true);
                } else if (po instanceof RaggedItem) {
                    productModificationGroups = ProxyAppServer.getInstance().getProductMgr().getAllModificationGroupsForProduct(((RaggedItem)po).getProduct().getID(), true);
                }
                
            } catch(Exception e) {
                ExceptionHandler.handle(e);
            }
            
            // Each of the first three group codes is appended to its label. Example: two groups A
            // and B give "Modifications A", "Modifications B" and plain "Modifications". More than
            // three groups match no case and leave the labels as they were.
            switch (productModificationGroups.size()) {
                case 0:
                    lblModification1.setText(lblModifications.getText());
                    lblModification2.setText(lblModifications.getText());
                    lblModification3.setText(lblModifications.getText());
                    break;
                case 1:
                    lblModification1.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(0)).getCode());
                    lblModification2.setText(lblModifications.getText());
                    lblModification3.setText(lblModifications.getText());
                    break;
                case 2:
                    lblModification1.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(0)).getCode());
                    lblModification2.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(1)).getCode());
                    lblModification3.setText(lblModifications.getText());
                    break;
                case 3:
                    lblModification1.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(0)).getCode());
                    lblModification2.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(1)).getCode());
                    lblModification3.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(2)).getCode());
                    break;
            }//end switch
            
            
            
            
            dfFirstIssue.setDate(iUniqueItemFixedInfo.getFirstIssueDate());
            dfLastIssue.setDate(iUniqueItemFixedInfo.getLastIssueDate());
            
            if (iUniqueItemFixedInfo.getIssuedByWorkOrder() != null) {
                txtLastWorkOrder.setText(String.valueOf(iUniqueItemFixedInfo.getIssuedByWorkOrder().getWorkOrderNumber()));
            }
            else {
                txtLastWorkOrder.setText("");
            }
            
            dfLastScan.setDate(iUniqueItem.getLastScanDate());
            
            if (po instanceof UniqueItem) {
                dfLastOutScan.setDate(((UniqueItem)po).getLastOutScanDate());
            }
            //else - no last out-scan date to show
            else {
                dfLastOutScan.setDate(null);
            }
            
            // Example: with MARKLASTSCANDATE at 30, a last scan 45 days before the reference day
            // is drawn in red, and one 10 days before it in the normal color.
            int noDays = 0;
            if( (settingMarkLastScanDate > 0) && (iUniqueItem.getLastScanDate() != null) ){
                noDays = ABSUtil.getNoDaysInBetween(new Date(iUniqueItem.getLastScanDate().getTime()), today);
            }

            if(((settingMarkLastScanDate > 0) ) &&
                (noDays >= settingMarkLastScanDate))
            {
                dfLastScan.setDisabledTextColor(ABSStyleProperties.NEW_RED_COLOR);
            }
            else {
                dfLastScan.setDisabledTextColor(dfLastIssue.getForeground());
            }
            
            
            if (iUniqueItem.getPrevStay() != null && iUniqueItem.getPrevStay().getDescription(ABSSettings.getCurrentLanguage()) != null) {
                txtPreviousStay.setText(iUniqueItem.getPrevStay().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
            } else {
                txtPreviousStay.setText("");
            }
            
            // The previous buffer text is written only when a previous buffer exists.
            if ((iUniqueItem.getUniqueItemBufferInfo() != null) ) {
                UniqueItemBufferInfo uniqueItemBufferInfo = iUniqueItem.getUniqueItemBufferInfo();
                
                if (uniqueItemBufferInfo.getPrevProductionProcessBuffer() != null) {
                    txtPreviousBuffer.setText(uniqueItemBufferInfo.getPrevProductionProcessBuffer().getDescription());
                }
            }
            // The previous buffer and last reason rows appear only with the UHF buffer module, and
            // never for ragged items.
            if (hasModuleUHFBUFFER && iUniqueItem instanceof RaggedItem) {
                lblPreviousBuffer.setVisible(false); 
                txtPreviousBuffer.setVisible(false);
                lblLastReasonAdditional.setVisible(false); 
                txtLastReasonAdditional.setVisible(false);
            }
            else if (hasModuleUHFBUFFER) {
                lblPreviousBuffer.setVisible(true);
                txtPreviousBuffer.setVisible(true);
                lblLastReasonAdditional.setVisible(true); 
                txtLastReasonAdditional.setVisible(true);                
            } else {
                lblPreviousBuffer.setVisible(false);
                txtPreviousBuffer.setVisible(false);
                lblLastReasonAdditional.setVisible(false);
                txtLastReasonAdditional.setVisible(false);
            }
            
            
            if (iUniqueItemFixedInfo.getReasonCode() == null) {
                txtLastReasonAdditional.setText("");
            } else {
                if (iUniqueItemFixedInfo.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()) != null) {
                    txtLastReasonAdditional.setText(iUniqueItemFixedInfo.getReasonCode().getCode(), iUniqueItemFixedInfo.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                } else {
                    txtLastReasonAdditional.setText(iUniqueItemFixedInfo.getReasonCode().getCode());
                }
            }
            
            if (iUniqueItem.getPrevStatus() != null && iUniqueItem.getPrevStatus().getDescription(ABSSettings.getCurrentLanguage()) != null) {
                txtPreviousStatus.setText(iUniqueItem.getPrevStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
            } else {
                txtPreviousStatus.setText("");
            }
            
            // Circulation days stay 0 for ragged items and for any status other than 20 or 30, so
            // those items show 0 weeks this issue.
            int daysInCirculationThisIssue = 0;
            txtNoOfIssues.setText(String.valueOf(iUniqueItemFixedInfo.getNumberOfIssues()) );
            
            if(hasModuleSORTINGSYSTEM){
                String sortAdress =""; 
              try{
                 sortAdress = ProxyAppServer.getInstance().getScanMgr().getSortAdressForUniqueItem(po.getID());
              }catch(Exception ex){}
               txtSortAdress.setText(sortAdress);
            } 
            
          /**
           * If the item was not already issued, we can't say that it has been in circulation.
           */
            if( (!(po instanceof RaggedItem)) && (iUniqueItem.getStatus().getCode().equals("20") || iUniqueItem.getStatus().getCode().equals("30")) ){
                
            // the last issue date is not in the future
                if((iUniqueItemFixedInfo.getLastIssueDate() != null) && 
                    (ABSUtil.compareSQLDates(iUniqueItemFixedInfo.getLastIssueDate(), today) <= 0)){

                    // Days from the last issue date to the reference day, provided the last issue
                    // date is not in the future.
                    daysInCirculationThisIssue = ABSUtil.getNoDaysInBetween(iUniqueItemFixedInfo.getLastIssueDate(), today);
                }

                else if(iUniqueItemFixedInfo.getLastIssueDate() == null && iUniqueItemFixedInfo.getFirstIssueDate() != null){

                    // With no last issue date, the first issue date is used instead.
                    daysInCirculationThisIssue = ABSUtil.getNoDaysInBetween(today,iUniqueItemFixedInfo.getFirstIssueDate());
                }
            }
            
            // Days are rounded up to whole weeks. Example: 10 days gives ceil(10 / 7.0) = 2 weeks,
            // and 0 days gives 0 weeks.
            txtThisIssueWeeks.setText(String.valueOf((int)Math.ceil(daysInCirculationThisIssue / 7.0)));
            
            // Total circulation adds the days kept from previous issues. Example: 10 days now plus
            // 25 before gives 35 days, so 5 weeks. The total is kept in weeksInCirculationTotal
            // because residual value calculations read it.
            int daysInCirculationTotal = daysInCirculationThisIssue + iUniqueItemFixedInfo.getDaysInCircPrevIssue();
            weeksInCirculationTotal = (int)Math.ceil(daysInCirculationTotal / 7.0);
            
            txtTotalWeeks.setText(String.valueOf(weeksInCirculationTotal));
            
            // If non-pool item, set Washes This Issue .. otherwise set ""
            if (po instanceof UniqueItemNonPool) {
                txtThisIssueWashes.setText(String.valueOf(((UniqueItemNonPool) po).getWashesThisIssue()));
                txtThisIssueRewashes.setText(String.valueOf(((UniqueItemNonPool) po).getRewashThisIssue()));
                txtThisIssueRepairs.setText(String.valueOf(((UniqueItemNonPool) po).getRepairsThisIssue()));
            } else {
                txtThisIssueWashes.setText("");
                txtThisIssueRewashes.setText("");
                txtThisIssueRepairs.setText("");
            }
            
            txtTotalIssueWashes.setText(String.valueOf(iUniqueItem.getWashesTotal()));
            txtTotalIssueRewashes.setText(String.valueOf(iUniqueItem.getRewashTotal()));
            txtTotalIssueRepairs.setText(String.valueOf(iUniqueItem.getRepairsTotal()));
            
            // The repair history button can be used only when the item has at least one repair.
            btnRepairHistory.setEnabled(iUniqueItem.getRepairsTotal() > 0);
            
            WashingProcess wp = null;
            
            if (po instanceof RaggedItem) {
            } else {
                wp = ((UniqueItem)po).getWashingProcess();
            }
            
            
            if (wp == null) {
                txtWashProcess.setText("");
            } else {
                if (wp.getDescription(ABSSettings.getCurrentLanguage()) == null) {
                    txtWashProcess.setText(wp.getCode());
                } else {
                    txtWashProcess.setText(wp.getCode(), wp.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                }
            }
            
            // A ragged item with a rag reason shows it in this row. Otherwise the row is cleared
            // and, when scanning by route, relabelled to show the planned out route number
            // together with the planned date and driving day.
            RagReason rr = null;
            
            if (po instanceof RaggedItem) {
                rr = ((RaggedItem)po).getRagReason();
                if (rr != null) {
                    lblRagReason.setText(res.getString("lblRagReason_Text"));
                }
            }
            
            if (rr == null)  {
                txtRagReason.setText("");
                if(scanByRoute){
                    
                    lblRagReason.setText(res.getString("lblReturnRoute_Text"));
                    try{
                        initializeUniqueItemRoute(po);
                        
                        Route r = uniqueItemRoute.getPlannedOutRoute();
                        
                        if(r != null){
                            String sDay = ""; 
                            try{
                               sDay = r.getDrivingDay().getDescription(ABSSettings.getCurrentLanguage()).getDescription();
                            }catch(Exception ex){}
                             
                            if(uniqueItemRoute.getPlannedOutDate() != null){
                                txtRagReason.setText(String.valueOf(r.getRouteNumber()), String.valueOf(uniqueItemRoute.getPlannedOutDate()) + " | " + sDay);
                            }else{
                                txtRagReason.setText(String.valueOf(r.getRouteNumber()), sDay);
                            }
                        }
                    }catch(Exception ex){
                        ExceptionHandler.handle(ex);
                    }
                }
            }
            else {
                if (rr.getDescription(ABSSettings.getCurrentLanguage()) == null) {
                    txtRagReason.setText(rr.getCode());
                } else {
                    txtRagReason.setText(rr.getCode(), rr.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                }
            }
            
            
            // Only items with a last out-scan date touch these fields. A positive note number
            // shows number and delivery date. A note number of 0 shows a fixed message, and a
            // negative one leaves the field empty; both clear the date.
            if ((po instanceof UniqueItem) &&
                (((UniqueItem) po).getLastOutScanDate()) != null) {
                long noteNumber = ((UniqueItem) po).getLastDeliveryNoteNumber();
                
                if (noteNumber > 0L) {
                    txtLastDeliveryNote.setText(String.valueOf(noteNumber));
                    dfDeliveryDate.setDate(((UniqueItem) po).getDeliveryDate());
                } else {
                    if (noteNumber == 0L) {
                        txtLastDeliveryNote.setText(res.getString("msgDeliveryNote"));
                    } else {
                        txtLastDeliveryNote.setText("");
                    }
                    
                    dfDeliveryDate.setDate(null);
                }
            }
            
            // Fills the last user block of this tab; mapObjectToScreenStockRoom reuses the same
            // helper for its own block.
            displayLastUserInfo(iUniqueItem, txtLastCustomer, txtLastDepartment, txtLastConsumptionPoint, lblLastWearer, txtLastWearer);
           
            // A unique bundle takes priority and shows its primary ID and creation date. Without a
            // bundle, the sticker license reuses the row for the item's batch number and
            // expiration date.
            txtLastBundle.setText("");
            dfBundleDate.setText("");
            UniqueBundle uniqueBundle = null;        
            
            if (iUniqueItem instanceof UniqueItem) {
              uniqueBundle = ((UniqueItem)iUniqueItem).getUniqueBundle();
            }
            
            if(uniqueBundle != null){
              lblLastBundle.setText(res.getString("lblLastBundle"));
              lblBundleDate.setText(res.getString("lblBundleDate"));
            
              //fill in fields with Bundle details
              txtLastBundle.setText(uniqueBundle.getPrimaryID());
              dfBundleDate.setDate(uniqueBundle.getCreationDate());
            }else if(hasPrintCrStickerLicense){

                lblLastBundle.setText(res.getString("lblCrSticker_Batch"));
                lblBundleDate.setText(res.getString("lblCrSticker_ExpirationDate"));

              //fill in fields with Batch info
               if(po instanceof UniqueItem){
                 txtLastBundle.setText(((UniqueItem)po).getBatchNumber());
                 dfBundleDate.setDate(((UniqueItem)po).getExpirationDate());
               }else{
                  txtLastBundle.setText("");
                  dfBundleDate.setText("");
               }   
            }            
            
            //Display residual value information
            
            txtResidualValue.setText("");
            // All residual fields are cleared and the Details button disabled first, so an item
            // whose value cannot be shown leaves them empty.
            txtResidualValuePercentage.setText("");
            txtResidualValueCurrency.setText("");
            btnDetails.setEnabled(false);
            
            // Items with lease weeks show their stored lease value. All others go through the
            // residual value calculation.
            if ( ( ( iUniqueItem instanceof UniqueItem ) && ( ( (UniqueItem) iUniqueItem ).getLeaseWeeks() != null ) ) ) {
                displayLeaseValue( (UniqueItem) iUniqueItem );
            }
            else {
                displayResidualValue(iUniqueItem);
            }
            
            addInfoTabPopulated = true;
        }
    }

    
 
/**
 * Method which initializes the uniqueItem route information  
 */    
    
 public void initializeUniqueItemRoute(PersistentObject po) throws Exception{

    // Asks the scan manager for the route information of the item with this ID and keeps it in
    // uniqueItemRoute.
    uniqueItemRoute = ProxyAppServer.getInstance().getScanMgr().getRouteItemInformation(po.getID());
  }

 public UniqueItemRoute getUniqueItemRoute(){

    return  uniqueItemRoute;
 }

 public IUniqueItemNonPool getIUniqueItemNonPool(){
  
    return  iUniqueItemNonPool;
 }

 
/**
 * Fills in the Lease Value of the currently edited unique item (on Add Info tab)
 */
    
protected void displayLeaseValue(UniqueItem uniqueItem) {
    
    // The item's fixed info currency is the default. When the item has a customer, that customer's
    // currency replaces it.
    customerCurrency = iUniqueItemFixedInfo.getCurrency();
    if ( (iUniqueItem.getCustomer()) != null) {
        
        try {
            customerCurrency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(iUniqueItem.getCustomer().getID());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }
    
    btnDetails.setEnabled(true);
    // Shows the stored percentage with three decimals. Example: a stored 12.5 appears as 12.500%
    // (decimal sign per the default locale). The amount then uses the currency's number of
    // decimals.
    txtResidualValuePercentage.setText(String.format("%.3f", uniqueItem.getResidualValue()) + "%");
    txtResidualValue.setFractionDigits(customerCurrency.getDecimals());
    txtResidualValue.setValue(uniqueItem.getResidualValueAmount());
    txtResidualValueCurrency.setText(customerCurrency.getCode());
}

	
	/**
	 * Displays the residual value of this article
	 */
	protected void displayResidualValue(IUniqueItem iUniqueItem) {
		// Decides which customer the value is for, loads that customer's currency, and shows a
		// commercial value when a customer was found. Customer-owned items and statuses other than
		// 10, 20 and 30 show nothing.
		if(iUniqueItem.isCustomerOwned()) { // don't display anything for customer-owned items
			return;
		}
		if(!iUniqueItem.getStatus().getCode().equals("20") && !iUniqueItem.getStatus().getCode().equals("30")
				&& !iUniqueItem.getStatus().getCode().equals("10")) { // don't display anything for other statuses
			return;
		}
		
		Customer cust = iUniqueItem.getCustomer();
		// A pool value 1 item with no customer and no related customer falls back to its last
		// customer.
		if(cust == null && iUniqueItem.getPoolItem() == 1 && iUniqueItem.getRelatedCustomer() == null) { // pooled item that has a lastCustomer, but no real relation yet
			cust = iUniqueItem.getLastCustomer(); // item is pooled, not yet related, take lastCustomer
		}
		
		// A status code 10 item still without a customer takes the customer of its last wearer
		// employment. Failing an employment link, it takes the customer of its last distribution
		// point.
		if(cust == null && iUniqueItem.getStatus().getCode().equals("10")) { // take the Customer from the last wearer employment or the last distribution point
			if(iUniqueItem.getLastWearerEmploymentLink() != null && iUniqueItem.getLastWearerEmploymentLink().getWearerEmployment() != null) {
				try {
					WearerEmployment we = ProxyAppServer.getInstance().getGarmentMgr().getWearerEmploymentRelatedInfo(iUniqueItem.getLastWearerEmploymentLink().getWearerEmployment().getID());
					if(we != null && we.getWearer() != null) {
						cust = we.getWearer().getCustomer();
					}
				} catch(Exception e) {
					ExceptionHandler.handle(e);
				}
			} else if(iUniqueItem.getLastDistributionPoint() != null) {
				try {
					cust = ProxyAppServer
						.getInstance()
						.getCustomerMgr()
						.getCustomerOfDistributionPoint(iUniqueItem.getLastDistributionPoint().getID());
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
		}
		
		if(cust != null) {
			try {
				customerCurrency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(cust.getID());
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		
		// The Details button is enabled as soon as a value, even 100%, is about to be shown.
		btnDetails.setEnabled(true);
		boolean displayCommercialValue = true;
		
		// Statuses were already limited above, so only a missing customer turns the commercial
		// value off here.
		if(cust == null ||  (!iUniqueItem.getStatus().getCode().equals("20") && !iUniqueItem.getStatus().getCode().equals("10") && !iUniqueItem.getStatus().getCode().equals("30"))) {
			displayCommercialValue = false;
		}
		
		// Clearing these first means showResidualValue never shows values left over from a
		// previous item.
		calculatedValue = 0.0;
		replacementPrice = 0.0;
		residualValue = 0.0;
		plpc = null;
		rvs = null;
		if(displayCommercialValue) {
			determineAndDisplayCommercialValue(cust);
		} else {
			// Example: a pooled item with no customer, last customer or related customer shows
			// 100% with no amount. Any other item without a customer shows empty fields.
			if(cust == null && iUniqueItem.getPoolItem() == 1 && iUniqueItem.getRelatedCustomer() == null) { // pooled item that is totally not related!
				// display a calculationValue of 100%, but don't display a commercial value
				calculatedValue = 100.0;
				txtResidualValuePercentage.setText("100%");
			} else { // clear the values
				txtResidualValuePercentage.setText("");
				txtResidualValue.setText("");
				txtResidualValueCurrency.setText("");
			}
		}	
	}

	
	/**
	 * This method will be called from displayResidualValue to determine and display the residual value of an article
	 * for the given customer
	 *
	 */
	protected void determineAndDisplayCommercialValue(Customer cust) {
		// Display relevant information
		try {
			// When the item has no stored residual value, a temporary product list entry with
			// billing method 1 is built for the customer, product, size and, if present, the
			// item's finishing method. The replacement price is looked up through it for the
			// reference day.
			plpc = getPLPC(cust);
			if((((UniqueItem)iUniqueItem).getResidualValue() == 0.0)){
				ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
				dummyPLPC.setBillingMethod(1);
				dummyPLPC.setCustomer(cust);
				dummyPLPC.setProduct(iUniqueItem.getProduct());
				dummyPLPC.setSizeDefinition(iUniqueItem.getSizeDefinition());
				if(iUniqueItem.getFinishingMethod() != null){ // Priority on item specific finishing method
					dummyPLPC.setFinishingMethod(iUniqueItem.getFinishingMethod());
				}
				GenericPrice genPrice = ProxyAppServer.getInstance().getContractMgr().findPrice(3, dummyPLPC, ABSUtil.fromDateToLong(today));
				if(genPrice != null){
					replacementPrice = genPrice.getPrice();
				}
			} 

			// Without a product list entry for the customer, nothing further is shown and the
			// fields stay as cleared by the caller.
			if(plpc == null) {
				return;
			}
			// The scheme is reloaded by ID so its definitions are complete before ages are applied
			// to them.
			rvs = plpc.getResidualValueScheme();
			// reload
			rvs = (ResidualValueScheme)ProxyAppServer.getInstance().getContractMgr().genericLoad(rvs.getID(), ResidualValueScheme.class);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		// A non-zero stored residual percentage wins: percentage, replacement price and amount are
		// taken from the item as they are.
		if(((UniqueItem)iUniqueItem).getResidualValue() != 0.0){ // take the values already stored on the item
			calculatedValue = ((UniqueItem)iUniqueItem).getResidualValue();
			replacementPrice = ((UniqueItem)iUniqueItem).getReplacementPrice();
			residualValue = ((UniqueItem)iUniqueItem).getResidualValueAmount();
		} else {
			int ageInWeeks = weeksInCirculationTotal;
			int age = 0;
			// Calculation basis 1 measures age in circulation weeks; any other basis uses the
			// total number of washes. An age of 0 is worth 100%.
			if(rvs.getCalculationBasis() == 1) {
				age = ageInWeeks;
			} else {
				age = iUniqueItem.getWashesTotal();
			}
			if(age == 0) {
				calculatedValue = 100.0;
			} else {
				ResValSchemeDefinition def = rvs.getProperDefinition(age);
				if(def != null) {
					calculatedValue = def.getCalculatedValue(age);
				}
			}
			// Example: replacement price 40.00 and 62.5% give 40.00 × 62.5 / 100 = 25.00, then
			// rounded to the currency's decimals.
			residualValue = (replacementPrice * calculatedValue) / 100.0;
			residualValue = ABSUtil.round(residualValue, customerCurrency.getDecimals());
		}
		// With residual value history, the first history record returned for the item decides the
		// recalculation. Items with status 20 or 30 whose first record has transaction type 2 or 3
		// are recalculated without history. Other cases pass that record on.
		if(hasResidualValueHistory) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(((UniqueItem)iUniqueItem).getID()), 9);
	    	ArrayList<ResidualValueHistory> list = null;
			try {
				list = ProxyAppServer.getInstance().getScanMgr().getAllResidualValueHistorys(sc);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			if(list != null && list.size() > 0) {
				ResidualValueHistory rvh = list.get(0);
				if((iUniqueItem.getStatus().getCode().equals("20") || iUniqueItem.getStatus().getCode().equals("30")) &&
				   (rvh.getTransactionType() == 2 || rvh.getTransactionType() == 3)) {
					recalculateResidualValue(plpc, null);
				} else {
					recalculateResidualValue(plpc, rvh);
				}
			} else {
				recalculateResidualValue(plpc, null);
			}
		}
		// The percentage always uses three decimals, and the amount uses the customer currency's
		// decimals.
		txtResidualValuePercentage.setText(String.format("%.3f", calculatedValue) + "%");
		txtResidualValue.setFractionDigits(customerCurrency.getDecimals());
		if(residualValue != -999.0) { // -999 marks a residual value that is not to be displayed
			txtResidualValue.setValue(residualValue);
		} else {
			txtResidualValue.setText("");
		}
		txtResidualValueCurrency.setText(customerCurrency.getCode());
	}

	
	/**
	 * Recalculates the percentage and amount from the product list's scheme and a freshly
	 * calculated replacement price. Calculation basis 1 uses circulation weeks, basis 2 washes,
	 * and basis 3 lets the scan manager compute both values, optionally from a history record.
	 */
	private void recalculateResidualValue(ProductListPerCustomer plpc, ResidualValueHistory rvh) {
		if(plpc == null) {
			return;
		}
		try {
			rvs = plpc.getResidualValueScheme();
			// reload
			rvs = (ResidualValueScheme)ProxyAppServer.getInstance().getContractMgr().genericLoad(rvs.getID(), ResidualValueScheme.class);
			int ageInWeeks = weeksInCirculationTotal;
			int age = 0;
			if(rvs.getCalculationBasis() == 1) {
				age = ageInWeeks;
			} else if(rvs.getCalculationBasis() == 2) {
				age = iUniqueItem.getWashesTotal();
			}
			// For basis 3 no age is computed here. The server result below sets the percentage
			// instead.
			if(rvs.getCalculationBasis() != 3) {
				if(age == 0) {
					calculatedValue = 100.0;
				} else {
					ResValSchemeDefinition def = rvs.getProperDefinition(age);
					if(def != null) {
						calculatedValue = def.getCalculatedValue(age);
					}
				}
			}
			// recalculate
			replacementPrice =  ProxyAppServer.getInstance().getContractMgr().calculateActualReplacementPrice(plpc,((UniqueItem)iUniqueItem).getUniqueItemFixedInfo());

			if(rvs.getCalculationBasis() == 3) {
				// The server returns the amount at index 0 and the percentage at index 1.
				ArrayList results = ProxyAppServer.getInstance().getScanMgr().calculateResidualValueActualWeeksInUse(rvs, (UniqueItem)iUniqueItem, replacementPrice, rvh, rvh != null);
				residualValue = (Double)results.get(0);
				calculatedValue = (Double)results.get(1);
			}
			if(rvs.getCalculationBasis() != 3) {
				residualValue = (replacementPrice * calculatedValue) / 100.0;
			}
			// Rounding happens for every basis, using the currency's decimals. Example: 25.004
			// with two decimals becomes 25.0.
			residualValue = ABSUtil.round(residualValue, customerCurrency.getDecimals());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Fills a last user block given as parameters, so both the additional info tab and the stock
	 * room tab can use it. The wearer row is shown only when the item has a last wearer employment
	 * link.
	 */
	protected void displayLastUserInfo(IUniqueItem iUniqueItem, JABSRedisplayField txtLastCustomer, JABSRedisplayField txtLastDepartment, JABSRedisplayField txtLastConsumptionPoint, JLabel lblLastWearer, JABSRedisplayField txtLastWearer) {
		txtLastCustomer.setText("");
		txtLastDepartment.setText("");
		txtLastConsumptionPoint.setText("");
		txtLastWearer.setText("");
		lblLastWearer.setVisible(false);
		txtLastWearer.setVisible(false);
		if(iUniqueItem.getLastWearerEmploymentLink() != null) {
			txtLastWearer.setText(String.valueOf(iUniqueItem.getLastWearerEmploymentLink().getWearerNumber()), iUniqueItem.getLastWearerEmploymentLink().getWearerName());
			lblLastWearer.setVisible(true);
			txtLastWearer.setVisible(true);
		}
		// For pool value 0 with a wearer employment link, customer, department and consumption
		// point are all read through that link's distribution point. Otherwise the item's own last
		// customer, department and distribution point are shown, each only when present.
		if(iUniqueItem.getPoolItem() == 0) {
			if(iUniqueItem.getLastWearerEmploymentLink() != null) {
				txtLastCustomer.setText(String.valueOf(iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDepartmentLink().getCustomerLink().getCustomerNumber()),iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDepartmentLink().getCustomerLink().getName());
				txtLastDepartment.setText(String.valueOf(iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDepartmentLink().getDepartmentNumber()),iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDepartmentLink().getDescription());
				txtLastConsumptionPoint.setText(String.valueOf(iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDistributionPointNumber()), iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDescription());
			} else {
				if(iUniqueItem.getLastCustomer() != null) {
					txtLastCustomer.setText(String.valueOf(iUniqueItem.getLastCustomer().getNumber()),iUniqueItem.getLastCustomer().getName());
				}
				if(iUniqueItem.getLastDepartment() != null) {
					txtLastDepartment.setText(String.valueOf(iUniqueItem.getLastDepartment().getNumber()),iUniqueItem.getLastDepartment().getDescription());
				}
				if(iUniqueItem.getLastDistributionPoint() != null) {
					txtLastConsumptionPoint.setText(String.valueOf(iUniqueItem.getLastDistributionPoint().getDistributionPointNumber()),iUniqueItem.getLastDistributionPoint().getDescription());
				}
			}
		} else {
			if(iUniqueItem.getLastCustomer() != null) {
				txtLastCustomer.setText(String.valueOf(iUniqueItem.getLastCustomer().getNumber()),iUniqueItem.getLastCustomer().getName());
			}
			if(iUniqueItem.getLastDepartment() != null) {
				txtLastDepartment.setText(String.valueOf(iUniqueItem.getLastDepartment().getNumber()),iUniqueItem.getLastDepartment().getDescription());
			}
			if(iUniqueItem.getLastDistributionPoint() != null) {
				txtLastConsumptionPoint.setText(String.valueOf(iUniqueItem.getLastDistributionPoint().getDistributionPointNumber()),iUniqueItem.getLastDistributionPoint().getDescription());
			}
		}
	}

	
	
	/**
	 * Fills the ORS tab once per record, only with the ORS module. It loads the OR pack containing
	 * the item, with a flag telling the server whether the item is ragged, and points the history
	 * table at the item.
	 */
	protected void mapObjectToScreenORS(PersistentObject po){// set the text fields with the appropriate data
		
		if (!hasORSModule()) {
			return;
		}
		
		if (ORSTabPopulated || po == null ) {
			return;
		} else {
			long id = -1;
			
			try {
				if (po instanceof RaggedItem) {
					RaggedItem raggedItem = (RaggedItem) getObject();
					id = raggedItem.getID();
					uorp = ProxyAppServer.getInstance().getOrsMgr().getUniqueORPackWithContents(id, true);
				} else {
					UniqueItem uniqueItem = (UniqueItem) getObject();
					id = uniqueItem.getID();
					uorp = ProxyAppServer.getInstance().getOrsMgr().getUniqueORPackWithContents(id, false);
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
				
			// With a pack, its ID, product, stay and status are shown and Details is enabled.
			// Without one, the fields are emptied and the history table gets -1.
			if (uorp != null) {
				txtPackID.setText(uorp.getPrimaryID());
				txtPackCodeDesc.setText(uorp.getProduct().getCode()+" | "+uorp.getProduct().getABCCode());
				txtPackStayCodeDesc.setText(uorp.getStay().getStayNr()+" | "+uorp.getStay().getFactoryDescription());
				txtStatusCodeDesc.setText(uorp.getStatus().getCode()+" | "+uorp.getStatus().getFactoryDescription());
				btnORDetails.setEnabled(true);
				ORHistoryTable.setORPackID(id);
			} else {
				txtPackID.setText("");
				txtPackCodeDesc.setText("");
				txtPackStayCodeDesc.setText("");
				txtStatusCodeDesc.setText("");
				btnORDetails.setEnabled(false);
				ORHistoryTable.setORPackID(-1);
			}
			
			ORHistoryTable.setIsRag(po instanceof RaggedItem);
			ORHistoryTable.populateLastSelectionCriteria();
			ORSTabPopulated = true;
			
		}
	}

    /**
     * Fills the stock room tab once per record. It shows purchase data, the days on stock, deposit
     * and active stock locations, the last user for status code 10, and the chosen stock room and
     * location with their edit state.
     */
    protected void mapObjectToScreenStockRoom(PersistentObject po) {
        if (!hasStockRoomModule())
            return;
        //init tab
        if (!stockRoomTabPopulated && po != null) {
            // This local view of the parameter shadows the field of the same name within this
            // method.
            IUniqueItem iUniqueItem = (IUniqueItem) po;
            // non-pool item without its non-pool info: nothing to show
            if ((iUniqueItem.getPoolItem() == 2) && (iUniqueItemNonPool == null))
                return;
        	
            // Stock room and location can be changed only under the stock edit rule: mode 2, not
            // ragged, status code 10.
            if (enableEditing(true)) {
                cmbStockRoom.setEnabled(true);
                btnRowLocation.setEnabled(true);
            } else {
                cmbStockRoom.setEnabled(false);
                btnRowLocation.setEnabled(false);

            }

            if (po instanceof RaggedItem) {
                dfPurchaseDate.setDate(null);
            } else {
                dfPurchaseDate.setDate(iUniqueItemFixedInfo.getPurchaseDate());
            }

            // The order number is shown only when a purchase order line with a header exists;
            // otherwise the field gets null.
            txtOrderNo.setText(iUniqueItemFixedInfo.getPurchaseOrderLine() != null && iUniqueItemFixedInfo.getPurchaseOrderLine().getPurchaseOrderHeader() != null? iUniqueItemFixedInfo.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber() + "" : null);
            double purchasePrice = iUniqueItemFixedInfo.getPurchasePrice();
            txtPurchasePrice.setFractionDigits(iUniqueItemFixedInfo.getCurrency().getDecimals());
            txtPurchasePrice.setValue(purchasePrice);
            txtPurchasePriceCurrency.setText(iUniqueItemFixedInfo.getCurrency().getCode());
            txtSupplier.setText(String.valueOf(iUniqueItemFixedInfo.getSupplier().getSupplierNumber()),iUniqueItemFixedInfo.getSupplier().getName());

            // Ragged items keep their own stock days. Status 20 uses only the days from earlier
            // stock periods. Status 10 and 30 add the current period, from the last on-stock date
            // to the reference day. Any other status leaves 0.
            int daysOnStock = 0;
            if (po instanceof RaggedItem) {
                daysOnStock = ((RaggedItem) po).getDaysInStock();
            } else {
                if (iUniqueItem.getStatus().getCode().equals("20")) { //available on customer
                    daysOnStock = iUniqueItemFixedInfo.getDaysInStockPrevious();
                } else if (iUniqueItem.getStatus().getCode().equals("10") ||
                           iUniqueItem.getStatus().getCode().equals("30")) { //awaiting return or on our stock
                    daysOnStock = iUniqueItemFixedInfo.getDaysInStockPrevious() +
                                  ABSUtil.getNoDaysInBetween(today, iUniqueItemFixedInfo.getLastOnStockDate());
                }
            }

            // Example: 15 days on stock gives ceil(15 / 7.0) = 3 weeks.
            int totalWeeksOnStock = (int) Math.ceil((double)daysOnStock / 7.0);
            txtTotalWeeksOnStock.setText(String.valueOf(totalWeeksOnStock));

            txtExtReference.setText(iUniqueItemFixedInfo.getSupplierDelNoteNumber());

            if (iUniqueItem instanceof UniqueItemNonPool) {
                txtDepositStockLocation.setText(((UniqueItemNonPool)iUniqueItem).getDepositStockLocation());
            }

            //From here ATS (assign to storage)
            if (hasMATSTORAGE) {
                txtActiveStockUniqueID.setText("");
                txtSection.setText("");
                txtActiveLocation.setText("");
                if (iUniqueItem instanceof UniqueItem) {
                    ActiveStockLocation activeStockLocation = ((UniqueItem)iUniqueItem).getActiveStockLocation();
                    if (activeStockLocation != null) {
                        txtActiveStockUniqueID.setText(activeStockLocation.getUniqueID());
                        txtSection.setText(activeStockLocation.getSection());
                        txtActiveLocation.setText(activeStockLocation.getLocation());
                    }
                }
            }
            //To here

            txtLastCustomer2.setText("");
            // The last user block is cleared for every item but filled only for status code 10.
            txtLastDepartment2.setText("");
            txtLastConsumptionPoint2.setText("");
            txtLastWearer2.setText("");
            if (iUniqueItem.getStatus().getCode().equals("10")) {
                displayLastUserInfo(iUniqueItem, txtLastCustomer2, txtLastDepartment2, txtLastConsumptionPoint2, lblLastWearer2, txtLastWearer2);
            }

            // Only a UniqueItem can carry a stored stock room location here; ragged items leave it
            // null.
            StockRoomLocation srl=null;
            if (po instanceof UniqueItem) {
            	srl = ((UniqueItem) po).getUniqueItemFixedInfo().
                                             getStockRoomLocation();
            }
            // For a status code 10 item with a stored location, the stock room is selected and the
            // location becomes the single chosen location. Otherwise the stock room combo is
            // emptied and the location button disabled.
            if (srl != null && iUniqueItem.getStatus().getCode().equals("10")) {
                cmbStockRoom.setSelectedItem( srl.
                                             getStockRoom());
                stockRoomLocations = new ArrayList();
                stockRoomLocations.add( srl);
                // Skipped after the user picked a new location, so the redraw does not replace
                // their choice with the stored one.
                if (refreshRowCodeLocation) {
                  displayRowLocationInfo();
                }
                
                // In modify mode the location button gets the values now selected in the form,
                // including product and grade, so its dialog proposes locations for the edited
                // item.
                if (getMode() == 2) {
                    btnRowLocation.setFields( (StockRoom) cmbStockRoom.
                                             getSelectedItem(),
                                             crtProduct,
                                             (SizeDefinition)cmbSize.getSelectedItem(),
                                             iUniqueItem.getRelatedCustomer(),
                                             iUniqueItem.isCustomerOwned(),
                                             (QualityGrade) cmbGrade.getSelectedItem(),
                                             1);
                    btnRowLocation.selectLocation( srl);
                    btnRowLocation.setEnabled(enableEditing(true));
                }else{
                	btnRowLocation.setEnabled(false);
                }

            } else {
                cmbStockRoom.setSelectedNullItem();
                btnRowLocation.setEnabled(false);
            }

            btnPrintStockReceptionSticker.setEnabled(true);
            // A reception sticker can be printed only for a non-ragged item with a stored
            // location.
            if ( (iUniqueItem instanceof RaggedItem) || (srl == null)) {
                btnPrintStockReceptionSticker.setEnabled(false);
            }

            // On-stock date and weeks are shown only for status code 10, rounded up in the same
            // way as the total weeks.
            dfOnStockSince.setDate(null);
            txtWeeksOnStock.setText("");
            if (iUniqueItem.getStatus().getCode().equals("10")) {
                dfOnStockSince.setDate(iUniqueItemFixedInfo.getLastOnStockDate());

                int weeksOnStock = (int) Math.ceil(ABSUtil.getNoDaysInBetween(today, iUniqueItemFixedInfo.getLastOnStockDate()) / 7.0);
                txtWeeksOnStock.setText(String.valueOf(weeksOnStock));
            }
            stockRoomTabPopulated = true;
            // Set back to true so the next mapping of this tab redraws from the stored location
            // again.
            refreshRowCodeLocation = true;
        }

    }

    /**
     * Fills the scan history table once per record. Read-only callers pass true to populate. The
     * item's customer-owned value is put back as it was before populating.
     */
    protected void mapObjectToScreenScan(PersistentObject po) {
        //scan tab
        if (!scanTabPopulated && po != null) {
            boolean b = false;
            if (po instanceof UniqueItem) {
                b = ( (UniqueItem) po).isCustomerOwned();
            }

            if (po instanceof RaggedItem) {
                b = ( (RaggedItem) po).isCustomerOwned();
            }

            scanTable.populate(calledFromGarmentsPerWearer || calledFromUniqueItemsInquiry);
            scanTabPopulated = true;

            if (po instanceof UniqueItem) {
                ( (UniqueItem) po).setCustomerOwned(b);
            }

            if (po instanceof RaggedItem) {
                ( (RaggedItem) po).setCustomerOwned(b);
            }
        }
    }

    /**
     * Fills the emblem table once per record, for UniqueItem objects only, keeping the item's
     * customer-owned value as it was.
     */
    protected void mapObjectToScreenEmblem(PersistentObject po) {
        if (!emblemTabPopulated && po != null) {
            if (po instanceof UniqueItem) {
                boolean b = ( (UniqueItem) po).isCustomerOwned();
                emblemTable.populate();
                emblemTabPopulated = true;
                ( (UniqueItem) po).setCustomerOwned(b);
            }
        }
    }

    /* actions taken after retrieve, before populating the secondary presentations */
    public void actionsAfterGettingIDCode(PersistentObject po) {

        // Clearing all populated flags makes each tab remap from the new record the first time it
        // is shown.
        detailsTabPopulated = false;
        addInfoTabPopulated = false;
        stockRoomTabPopulated = false;
        ORSTabPopulated = false;
        scanTabPopulated = false;
        emblemTabPopulated = false;
        bProductModified = false;

        if (po == null) {
            return;
        }
        if (po instanceof UniqueItem) {
            //update all the unique garment fields with the content of the current object
            innitialProduct = ( (UniqueItem) po).getProduct();
            processingBU = ( (UniqueItem) po).getBusinessUnit();
            innitialSizeDefinition = ( (UniqueItem) po).getSizeDefinition();
            innitialQualityGrade = ( (UniqueItem) po).getUniqueItemFixedInfo().
                    getQualityGrade();
            cmbGrade.setSelectedItem(innitialQualityGrade);

            crtProduct = innitialProduct;
            srfProduct.setPersistentObject(innitialProduct);
            cmbProduct.refreshExtraObject(innitialProduct);
            cmbProduct.setSelectedItem(innitialProduct);
            if (innitialProduct != null) {
                cmbSize.refreshWithoutStar(innitialProduct.getID());
            }
            cmbSize.refreshExtraObject(innitialSizeDefinition);
            cmbSize.setSelectedItem(innitialSizeDefinition);
            txtFixedInfoRemark.setText( ( (UniqueItem) po).getUniqueItemFixedInfo().getRemark());

            previousQualityGrade = innitialQualityGrade;

            innitialStockRoom = null;
            innitialStoreWithStandardSize = true;
            innitialModification = new Modification[3];
            // All three combos start empty before the item's own modifications are selected, so a
            // previous record's choice cannot remain.
            for (int i = 0; i <= 3 - 1; i++) {
                innitialModification[i] = null;
                cmbModifications[i].setSelectedItem(null);
            }
            if (innitialProduct != null) {
                for (int i = 0; i < 3; i++) {
                    // A product with ID -1 has its combos filled from the product alone. A stored
                    // product fills them for this item and product.
                    if (innitialProduct.getID() == -1L) {
                        cmbModifications[i].refreshFromProduct(innitialProduct.getID(),
                                i + 1);
                    } else {
                        cmbModifications[i].refreshFromProduct(po.getID(),
                                innitialProduct.getID(), i + 1);
                    }
                }
            }
            // Each stored modification with sequence 1 to 3 is selected in its combo.
            // populateModificationsForProduct then runs over all of the item's modifications, once
            // per such entry.
            if ( ( (UniqueItem) po).getAllUniqueItemModifications() != null) {
                for (Iterator it1 = ( (UniqueItem) po).getAllUniqueItemModifications().
                     iterator(); it1.hasNext(); ) {
                    UniqueItemModification uim = (UniqueItemModification) it1.next();
                    if (uim == null) {
                        continue;
                    }
                    if ( (uim.getSequenceNumber() > 0) &&
                        (uim.getSequenceNumber() <= 3)) {
                        ((Object[]) innitialModification)[uim.getSequenceNumber() - 1] = uim;
                        cmbModifications[uim.getSequenceNumber() - 1].
                                refreshExtraObject(uim);
                        cmbModifications[uim.getSequenceNumber() - 1].
                                setSelectedItem(uim);
                        populateModificationsForProduct(innitialProduct.getID(),
                                po);
                    }
                }
            }

            // The stock room combo lists the rooms of the item's business unit. A stored location
            // becomes the initial stock room and the single chosen location. The combo and
            // location button are preset only for status code 10.
            if (hasStockRoomModule()) {
                cmbStockRoom.refreshForManagedBU( ( (UniqueItem) po).
                                                 getBusinessUnit().getID());
                StockRoomLocation stockRoomLocation = ((UniqueItem) po).getUniqueItemFixedInfo().
                        getStockRoomLocation();
                if (stockRoomLocation != null) {
                    innitialStockRoom = stockRoomLocation.getStockRoom();
                    stockRoomLocations = new ArrayList();
                    stockRoomLocations.add(stockRoomLocation);
                    if (((UniqueItem) po).getStatus().getCode().equals("10")) {
                        cmbStockRoom.setSelectedItem(innitialStockRoom);
                        btnRowLocation.setFields(innitialStockRoom, innitialProduct,
                                                 innitialSizeDefinition,
                                                 ( (UniqueItem) po).
                                                 getRelatedCustomer(),
                                                 ( (UniqueItem) po).
                                                 isCustomerOwned(),
                                                 innitialQualityGrade,
                                                 1);
                        btnRowLocation.selectLocation(stockRoomLocation);

                    }
                }
                displayRowLocationInfo();
            }
            // Read after the stock room setup, so this value replaces the true default set above.
            innitialStoreWithStandardSize = ( (UniqueItem) po).isStockWithStandardSize();
        }
        else if (po instanceof RaggedItem) {
            //update all the unique garment fields with the content of the current object
            innitialProduct = ( (RaggedItem) po).getProduct();
            innitialSizeDefinition = ( (RaggedItem) po).getSizeDefinition();
            innitialQualityGrade = ( (RaggedItem) po).getQualityGrade();
            processingBU = ( (RaggedItem) po).getBusinessUnit();

            crtProduct = innitialProduct;
            srfProduct.setPersistentObject(innitialProduct);
            cmbSize.refreshExtraObject(innitialSizeDefinition);
            cmbSize.setSelectedItem(innitialSizeDefinition);
            cmbGrade.setSelectedItem(innitialQualityGrade);

            previousQualityGrade = innitialQualityGrade;

            innitialStockRoom = null;
            innitialStoreWithStandardSize = true;
        }
        // Reservation state belongs to one record, so all three flags start false for each new
        // one.
        if (reservationIsDone) {
            reservationIsDone = false;
        }
        if (lostReservationAlreadyAccepted) {
            lostReservationAlreadyAccepted = false;
        }
        if (reservationChecked) {
            reservationChecked = false;
        }

        // With one overall unique ID, the processing business unit is shown as code and
        // description.
        if (isOverallUniqueID)
            txtProcessingBU.setText(processingBU.getCode() + " / " + processingBU.getDescription());
        // The internal processing business unit is shown only for a UniqueItem with a status other
        // than 10. It turns red when it differs from the business unit this client works in. The
        // ID configurations are then reloaded, because processingBU selects which ones apply.
        if (hasInternalCalcAndOverallUniqueID) {
            txtInternalProcessingBU.setBackground(savColorRedisplayField);
            if (internalProcessingBU != null && internalProcessingBU.getID() > 0 &&
                po instanceof UniqueItem &&
                ((UniqueItem)po).getStatus() != null &&
                !"10".equals(((UniqueItem)po).getStatus().getCode())) {
                txtInternalProcessingBU.setText(internalProcessingBU.getCode() + " / " + internalProcessingBU.getDescription());
                if (internalProcessingBU.getID() != ABSSettings.getCurrentBusinessUnit().getID())
                    txtInternalProcessingBU.setBackground(ABSStyleProperties.NEW_RED_COLOR);
            } else {
                txtInternalProcessingBU.setText("");
            }
            allConfigurations = getUniqueIdConfigurations();
            primaryConfigurations = getUniqueIdPrimaryConfigurations();
            secondaryConfigurations = getUniqueIdSecConfigurations();
        }

        // The ORS tab can be selected only when the product allows OR pack contents.
        if (hasORSModule()) {
        	if (innitialProduct.getOrPackContentsAllowed() == 0) {
                tabbedPane.setEnabledAt(tabbedPane.indexOfTab(res.getString("tabORS")), false);
            }
            else {
            	tabbedPane.setEnabledAt(tabbedPane.indexOfTab(res.getString("tabORS")), true);
            }
        }
    }

    /**
     * Returns false as soon as one selected modification is not stocked with the standard size.
     * Example: no modifications, or only standard-size ones, give true. checkForStockReservation
     * compares the result with the initial value.
     */
    private boolean storeWithStandardSize() {
        for (int i = 0; i < 3; i++) {
            Modification m = (Modification) cmbModifications[i].getSelectedItem();
            if (m != null) {
                if (!m.isStockWithStandardSize()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Switches all toolbar buttons on or off together, then returns focus to the ID field. Modify
     * keeps its state when it reads Undo rag, and is never enabled in mode 2. The image button
     * exists only with the image viewer module.
     */
    private void setEnableBottomToolBar(boolean enable) {
        btnAddSecondaryID.setEnabled(enable);
        btnChangeIDCode.setEnabled(enable);
        btnMaintainFlags.setEnabled(enable);
        if (hasImageViewer) {
            btnImage.setEnabled(enable);
            btnImage.setForeground(btnImage.isEnabled() ? SAV_FG : SAV_FG_DISABLED);
        }
        btnPrintCodeLabel.setEnabled(enable);
        btnPrintNameLabel.setEnabled(enable);
        btnReturnToStock.setEnabled(enable);
        if (!btnModify.getText().equals("F2 " + res.getString("btnUndoRag")))
          btnModify.setEnabled(enable && getMode() != 2);
        btnMarkToReplace.setEnabled(enable);
        btnRepairPointer.setEnabled(enable);
        btnWearer.setEnabled(enable);
        grabFocusOnIDCodeField();
    }

	/**
	 * Recomputes every toolbar button from the access level, mode, caller, item status and
	 * business unit, and looks up the code and name label printers for this workstation. Ragged
	 * items and an empty form disable everything except, for ragged items, the image button.
	 */
	public void refreshBottomToolBar(PersistentObject po)
	{
		boolean isFullAccess = getAccessLevel() == 0;
		boolean isModifyMode = (getMode() == 2);

		if (calledFromUniqueItemsInquiry)
			isFullAccess = true;		// ACC override
			
		if (po == null || (po instanceof RaggedItem))
		{
			setEnableBottomToolBar(false);
			if ((btnImage != null) && (po instanceof RaggedItem))
			{
				btnImage.setEnabled(isFullAccess && !isModifyMode);
				RaggedItem raggedItem = (RaggedItem)po;
				
				// Blue marks an item that already has images; otherwise the saved enabled or
				// disabled color is used.
				btnImage.setForeground(raggedItem.getNumberOfImages() > 0 ? Color.BLUE : btnImage.isEnabled() ? SAV_FG : SAV_FG_DISABLED);
			}
			return;
		}

		UniqueItem uniqueItem = (UniqueItem)po;

		// An item of another business unit still counts as local when the internal calc lookup
		// names this business unit as its internal one. Lookup failures keep it non-local.
		boolean uiIsCurrentBU = uniqueItem.getBusinessUnit().getID()==ABSSettings.getCurrentBusinessUnit().getID(); 

		// Determine if UI can be processed
		if( !uiIsCurrentBU && hasInternalCalcAndOverallUniqueID && uniqueItem.getCustomer()!=null )
		{
			try
			{
				BusinessUnit bu = ProxyAppServer.getInstance().getScanMgr().getInternalBUForProduct(uniqueItem.getCustomer().getID(),uniqueItem.getProduct().getID(),uniqueItem.getBusinessUnit().getID());
				if ( bu != null)
				{
					uiIsCurrentBU = (bu.getID()==ABSSettings.getCurrentBusinessUnit().getID()); 
				}
			}
			catch (Exception use){}
		}

		
		// Status codes 20, 25, 30 and 70 unlock return to stock, flags, replacement and repair
		// pointer.
		boolean statusIsAssignedOrInCirculation = uniqueItem.getStatus().getCode().equals("30")
														|| uniqueItem.getStatus().getCode().equals("20")
														|| uniqueItem.getStatus().getCode().equals("25")
														|| uniqueItem.getStatus().getCode().equals("70");

		// Button: ReturnToStock
		btnReturnToStock.setEnabled(isFullAccess && !calledFromGarmentsPerWearer && !calledFromUniqueItemsInquiry && (statusIsAssignedOrInCirculation || (uniqueItem.getStatus().getCode().equals("10") && hasAdvancedPickingModule() && confirmPickNoScan ==1)) && !isModifyMode && uiIsCurrentBU);

		// Button: ChangeIDCode
		btnChangeIDCode.setEnabled(isFullAccess && !calledFromGarmentsPerWearer && !calledFromUniqueItemsInquiry && !isModifyMode && uiIsCurrentBU);

		// Button: MaintainFlags
		btnMaintainFlags.setEnabled(isFullAccess && statusIsAssignedOrInCirculation && !isModifyMode && uiIsCurrentBU);

		// Button: Image
		if (hasImageViewer)
		{
			btnImage.setEnabled(isFullAccess && !isModifyMode && uiIsCurrentBU);
			btnImage.setForeground((uniqueItem.getNumberOfImages() > 0) ? Color.BLUE : (btnImage.isEnabled() ? SAV_FG : SAV_FG_DISABLED));
		}
		// Button: Modify
		btnModify.setText("F2 " + res.getString("btnModify_Text"));
		// Modify needs full access, a local item, no modify mode and no inquiry caller. Garments
		// per wearer may still modify.
		btnModify.setEnabled(isFullAccess && !calledFromUniqueItemsInquiry && !isModifyMode && uiIsCurrentBU);

		if (po instanceof RaggedItem)
		{
			btnModify.setText("F2 " + res.getString("btnUndoRag"));
		}

		// Button: MarkToReplace
		btnMarkToReplace.setEnabled(isFullAccess && statusIsAssignedOrInCirculation && (uniqueItem.getPoolItem() == 2) && !calledFromUniqueItemsInquiry && !isModifyMode && (!isBNL || (isBNL && uniqueItem.isAllowToReplaceInActivePLPC())) && uiIsCurrentBU);
		// With no replacement work order line the button reads Mark to replace. Once a line
		// exists, or whenever the button is disabled, it reads Issue replacement.
		if (btnMarkToReplace.isEnabled() && ((UniqueItemNonPool)uniqueItem).getReplacementWorkOrderLine() == null && uiIsCurrentBU)
			btnMarkToReplace.setText("F4 " + res.getString("btnMarkToReplace_Text"));
		else
			btnMarkToReplace.setText("F4 " + res.getString("btnIssuereplacement"));

		// Button: RepairPointer
		btnRepairPointer.setEnabled(isFullAccess && statusIsAssignedOrInCirculation && uniqueItem.getProduct().getImage() != null && !isModifyMode && uiIsCurrentBU);

		// Button: PrintCodeLabel
		LabelLayout codeLabelLayout = uniqueItem.getCodeLabelLayout();
		// Reset first so a printer of the previous item is never handed to the ID code dialogs.
		codeLabelPrinter= null;
		
    	if( codeLabelLayout != null )
    	{
	    	try
	    	{
			 	codeLabelPrinter = ProxyAppServer.getInstance().getScanMgr().getConfiguredLabelPrinter(codeLabelLayout.getID(), ABSSettings.getWorkstationSettings().getID());
			}
			catch(Exception ex)
			{
				ExceptionHandler.handle(ex);
			}
        }
            
        // Button: PrintNameLabel
		LabelLayout nameLabelLayout = uniqueItem.getNameLabelLayout();
		LabelPrinter nameLabelPrinter = null;
		
		if( nameLabelLayout != null )
    	{
	    	try
	    	{
	    		nameLabelPrinter = ProxyAppServer.getInstance().getScanMgr().getConfiguredLabelPrinter(nameLabelLayout.getID(), ABSSettings.getWorkstationSettings().getID());
			}
			catch(Exception ex)
			{
				ExceptionHandler.handle(ex);
			}
        }

		btnPrintCodeLabel.setLabelPrinter(codeLabelPrinter);
		// An item without a customer may always print a code label. An item with a customer needs
		// both a layout and a configured printer. In both cases the item must be local, or the
		// internal calc and central stock modules must be present.
		btnPrintCodeLabel.setEnabled(((uniqueItem.getCustomer() == null || codeLabelPrinter != null && codeLabelLayout != null)) && !calledFromUniqueItemsInquiry && (uiIsCurrentBU || (hasInternalCalcAndOverallUniqueID && hasCentralStock)));

		// custToDisplay is set when the details tab is mapped, so the name label decision uses the
		// customer last shown there.
		boolean customerHasNameLabelLayout = custToDisplay != null && custToDisplay.getNameLabelLayout() != null;
		btnPrintNameLabel.setLabelPrinter((uniqueItem.hasPrintNameLabelLayout(customerHasNameLabelLayout) && nameLabelPrinter!= null && ( uiIsCurrentBU || (hasInternalCalcAndOverallUniqueID && hasCentralStock) )) ? nameLabelPrinter : null);
		btnPrintNameLabel.setEnabled(uniqueItem.hasPrintNameLabelLayout(customerHasNameLabelLayout) && nameLabelPrinter!= null &&(uiIsCurrentBU || (hasInternalCalcAndOverallUniqueID && hasCentralStock)) && !calledFromUniqueItemsInquiry);
		
		// Button: AddSecondaryID
		boolean secondaryIDAlreadyDefined = (uniqueItem.getSecondaryID() != null) && !uniqueItem.getSecondaryID().trim().equals("");
		
		btnAddSecondaryID.setEnabled(isFullAccess && 
										!secondaryIDAlreadyDefined && 
										isSecondaryConfigDefinedPerBU &&
										!calledFromUniqueItemsInquiry &&
										getMode() != 2 && uiIsCurrentBU );

		// Button: Wearer
		btnWearer.setEnabled(!calledFromGarmentsPerWearer && !calledFromUniqueItemsInquiry && uniqueItem.getPoolItem() == 2 && uiIsCurrentBU);
	}

	public boolean isAmm()
	{
		return isAMM;
	}

	/**
	 * Writes the edited values into the item before saving: product, size, grade, remark,
	 * adjustment reason, customer owned, related customer, extra item, modifications and the stock
	 * room of the first chosen location. Ragged items and null are left untouched.
	 */
	protected void mapScreenToObject(PersistentObject po)
	{
		if (po == null || (po instanceof RaggedItem))
			return;

		UniqueItem uniqueItem = (UniqueItem)po;

		uniqueItem.setProduct(crtProduct);

		uniqueItem.setSizeDefinition((SizeDefinition)cmbSize.getSelectedItem());
			
		uniqueItem.getUniqueItemFixedInfo().setQualityGrade((QualityGrade)cmbGrade.getSelectedItem());
		uniqueItem.getUniqueItemFixedInfo().setRemark(txtFixedInfoRemark.getText());
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReasonCode);
		
		uniqueItem.setCustomerOwned(cbCustomerOwned.isSelected());

		// set the related customer
		if  (iUniqueItem != null)
		{
			// For pool value 2, ticking the related box on an unrelated item relates it. If the
			// customer's related setting is 0, the item is related to its own customer when stored
			// as customer owned and unrelated otherwise. Any other setting relates it to the
			// customer's related customer. Unticking removes an existing relation.
			if ((iUniqueItem.getPoolItem() ==  2))
			{
				if (iUniqueItem.getRelatedCustomer() == null && cbCustomerRelated.isSelected()) 
				{
					Customer customer = iUniqueItem.getCustomer();
					if (iUniqueItem.getCustomer().getCustomerRelated() == 0)
					{						
						// a customer owned item gets its own customer as related customer
						if(iUniqueItem.isCustomerOwned() == true)
							uniqueItem.setRelatedCustomer(customer); 
						else
							uniqueItem.setRelatedCustomer(null); 
					}
					else
						uniqueItem.setRelatedCustomer(customer.getRelatedCustomer());
				}
				else if (iUniqueItem.getRelatedCustomer() != null && !cbCustomerRelated.isSelected())    
					uniqueItem.setRelatedCustomer(null);
			    
			    if (uniqueItem instanceof UniqueItemNonPool)
			    	((UniqueItemNonPool)uniqueItem).setFreeExtraGarment(cbExtraItem.isSelected());			    				    
			}
			
			// A status code 10 item loses its related customer when the box is unticked, whatever
			// its pool value.
			if ((iUniqueItem != null) && iUniqueItem.getStatus().getCode().equals("10") && iUniqueItem.getRelatedCustomer() != null && !cbCustomerRelated.isSelected())
				uniqueItem.setRelatedCustomer(null);
		}

		// The modification list is rebuilt from the combos with sequence numbers 1 to 3. Example:
		// only the second combo set gives one entry with sequence 2. No selection at all stores
		// null.
		ArrayList uiModifications = null;
		UniqueItemModification uim = null;
		for (int i = 0; i < 3; i++)
		{
			Modification modif = (Modification)cmbModifications[i].getSelectedItem();
			if (modif != null)
			{
				uim = new UniqueItemModification(modif.getID());
				uim.setCode(modif.getCode());
				uim.setAllDescriptions(modif.getAllDescriptions());
				uim.setSequenceNumber((short)(i+1));
				if (uiModifications == null)
					uiModifications = new ArrayList();
				uiModifications.add(uim);
			}
		}
		uniqueItem.setAllUniqueItemModifications(uiModifications);

		// Only the first chosen location is stored, and it takes the stock room selected in the
		// combo. No chosen location stores null.
		if (hasStockRoomModule())
		{
			StockRoomLocation srl = null;
			if (stockRoomLocations != null && stockRoomLocations.size() > 0)
				srl = (StockRoomLocation)stockRoomLocations.get(0);
			if (srl != null && cmbStockRoom.getSelectedItem() != null)
				srl.setStockRoom((StockRoom)cmbStockRoom.getSelectedItem());
	

			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);
		}
	}

	@Override
	public PersistentObject load(long id) throws Exception
	{
		// Loads the item by ID through the scan manager; actions use this to refresh the form
		// after changes.
		return ProxyAppServer.getInstance().getScanMgr().getUniqueItem(id);
	}

	@Override
	public void store() throws Exception
	{
		// Item and stock information are saved in one server call.
		UniqueItem uniqueItem = (UniqueItem)getCurrentObject();
		ProxyAppServer.getInstance().getScanMgr().updateUniqueItemAndStockInfo(uniqueItem);
	}

	@Override
	public void clearAllFields()
	{
		// Besides the base clearing, the status background, the modification combo coloring and
		// the location button's fields are reset.
		super.clearAllFields();
		txtStatus.setBackground(ABSSettings.getLighterColor(UIManager.getColor("ScrollBar.foreground")));
		
		for (int i = 0; i < 3; i++)
		{
			cmbModifications[i].setNeedsColoring(false);
			cmbModifications[i].backgroundColorForTextEditor();
		}

		if (btnRowLocation != null)
			btnRowLocation.setFields(null, null, null, false, null, 0);
	}

	@Override
	public void setMode(int dialogMode)
	{
		// Modify is enabled only outside mode 2 with a record shown. Mode 2 attaches the edit
		// listener, and mode 3 detaches it and reopens the ID field for scanning.
		super.setMode(dialogMode);
		btnModify.setEnabled(isEnabled() && dialogMode != 2 && getObject() != null);
		if( dialogMode == 2 )
			addActionListeners();
		if( dialogMode == 3)
		{
			txtPrimaryID.setEditable(true);
			txtPrimaryID.setEnabled(true);
			removeActionListeners();
		}
		
	}

	
	/**
	 * Creating and removing items are not offered by this form, so both do nothing.
	 */
	@Override
	public void create()
	{
		
	}

	public void remove()
	{
		
	}

	/**
	 * Builds the ID code widgets. The scanner field is set for seven alphanumeric characters for
	 * AMM, reports read errors, and validates scans against all package type 1 configurations. The
	 * secondary ID is display only.
	 */
	protected void initializeIDCodes()
	{
		lblPrimaryID = new JIDCodeLabel();
		lblPrimaryID.setText(res.getString("lblPrimaryID_Text"));
		txtPrimaryID = new JIDCodeFieldSingleRead(JIDCodeField.isTCPIPCommunication());
        // Check the company short name to see if AMM codes are needed
        try
	    {
        	isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName());
	    }
	    catch(Exception e)
	    {
      	    ExceptionHandler.handle(e);
	    }
	    
        if (isAMM)
        	txtPrimaryID.set7AlphaNumeric(true);
		

		txtPrimaryID.setShowErrorMsg(true);
		allConfigurations = getUniqueIdConfigurations();
		primaryConfigurations = getUniqueIdPrimaryConfigurations();
		secondaryConfigurations = getUniqueIdSecConfigurations();

		txtPrimaryID.setUniqueIdConfigurations(allConfigurations);
		lblPrimaryID.setLabelFor(txtPrimaryID);
		txtPrimaryID.setEditable(true);

		lblSecondaryID = new JLabel();
		lblSecondaryID.setText(res.getString("lblSecondaryID_Text"));

		txtSecondaryID = new JABSRedisplayField();
		
		txtSecondaryID.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);		
		lblSecondaryID.setLabelFor(txtSecondaryID);
	}

	/**
	 * Reads the edit settings, then builds the details widgets, the message area and the business
	 * unit fields. isOverallUniqueID must already be set, because both business unit fields depend
	 * on it.
	 */
	protected void initializeDetails() {
		// Preferences
		try {
			enableCustomerOwned = ProxyAppServer.getInstance()
					.getBooleanSettingValue("CUSTOMEROWNEDEDITABLE");
		} catch (Exception ex) {
			enableCustomerOwned = false;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError") + " " + "CUSTOMEROWNEDEDITABLE");
		}
		try {
			settingCustomerRelatedEditable = ProxyAppServer.getInstance()
					.getIntegerSettingValue("CUSTOMERRELATEDEDITABLE");
		} catch (Exception ex) {
			settingCustomerRelatedEditable = 0;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError") + " " + "CUSTOMERRELATEDEDITABLE");
		}
		try {
			enableExtraItem = ProxyAppServer.getInstance()
					.getBooleanSettingValue("ALLOWCHANGEFREEOFCHARGE");
		} catch (Exception ex) {
			enableExtraItem = false;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError") + " " + "ALLOWCHANGEFREEOFCHARGE");
		}
		// User information
		lblUserDetails = new JABSFaddingLabel();
		lblUserDetails.setText(res.getString("lblUserDetails_Text"));
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		txtCustomer = new JABSRedisplayCustomer();
		txtCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblCustomer.setLabelFor(txtCustomer);

		btnInfo = new JABSButton(true);
		btnInfo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/info.gif"));
		btnInfo.setPreferredSize(ABSGridBagPanel.TOUCH_FIELD);
		btnInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				txtCustomer.showManualInfo(custToDisplay);
			}
		});
		lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		txtDepartment = new JABSRedisplayField();
		txtDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblDepartment.setLabelFor(txtDepartment);
		lblWearer = new JLabel();
		lblWearer.setText(res.getString("lblWearer_Text"));
		txtWearer = new JABSRedisplayField();
		txtWearer.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblWearer.setLabelFor(txtWearer);
		lblWearerRemark = new JLabel();
		lblWearerRemark.setText(res.getString("lblWearerRemark_Text"));
		txtWearerRemark = new JABSRedisplayField();
		txtWearerRemark.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblWearerRemark.setLabelFor(txtWearerRemark);
		lblBankLocker = new JLabel();
		lblBankLocker.setText(res.getString("lblBankLocker_Text"));
		txtBank = new JABSRedisplayField();
		txtBank.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblBankLocker.setLabelFor(txtBank);
		txtLocker = new JABSRedisplayField();
		txtLocker.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblEmployment = new JLabel();
		lblEmployment.setText(res.getString("lblEmployment_Text"));
		txtEmployment = new JABSRedisplayField();
		txtEmployment.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
		lblEmployment.setLabelFor(txtEmployment);
		lblStatusStay = new JABSFaddingLabel();
		lblStatusStay.setText(res.getString("lblStatusStay_Text"));
		lblStatus = new JLabel();
		lblStatus.setText(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblStatus.setLabelFor(txtStatus);
		lblStatusChangeDate = new JLabel();
		lblStatusChangeDate.setText(res.getString("lblStatusChangeDate_Text"));
		dfStatusChangeDate = new JABSRedisplayDate(4);
		dfStatusChangeDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblStatusChangeDate.setLabelFor(dfStatusChangeDate);
		lblStay = new JLabel();
		lblStay.setText(res.getString("lblStay_Text"));
		txtStay = new JABSRedisplayField();
		txtStay.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblStay.setLabelFor(txtStay);
		lblStayChangeDate = new JLabel();
		lblStayChangeDate.setText(res.getString("lblStatusChangeDate_Text"));
		dfStayChangeDate = new JABSRedisplayDate(4);
		dfStayChangeDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblStayChangeDate.setLabelFor(dfStayChangeDate);
		lblCurrentBuffer = new JLabel();
		lblCurrentBuffer.setText(res.getString("lblCurrentBuffer_Text"));
		txtCurrentBuffer = new JABSRedisplayField();
		txtCurrentBuffer.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCurrentBuffer.setLabelFor(txtCurrentBuffer);
		lblBufferChangeDate = new JLabel();
		lblBufferChangeDate.setText(res.getString("lblCurrentBufferDate_Text"));
		dfBufferChangeDate = new JABSRedisplayDate(6);
		dfBufferChangeDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblBufferChangeDate.setLabelFor(dfBufferChangeDate);
		lblLastReason = new JLabel();
		lblLastReason.setText(res.getString("lblLastReason_Text"));
		txtLastReason = new JABSRedisplayField();
		txtLastReason.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastReason.setLabelFor(txtLastReason);
		// The pool box is never enabled, because this override ignores the argument.
		cbPoolItem = new JABSCheckBox(res.getString("cbPool_Item")) {

			@Override
			public void setEnabled(boolean e) {
				super.setEnabled(false);
			}

		};

		// A ticked customer owned box is filled red with white text. A disabled but ticked box
		// gets its text redrawn in white from x = 20 over a red band, so it stays readable.
		cbCustomerOwned = new JABSCheckBox(res.getString("cbCustomer_Owned")) {

			private JLabel label = new JLabel(res.getString("cbCustomer_Owned"));

			@Override
			public boolean isOpaque() {
				return false;
			}

			@Override
			protected void paintComponent(Graphics g) {
				Rectangle r = g.getClipBounds();

				if (isSelected()) {
					g.setColor(ABSStyleProperties.NEW_RED_COLOR);
					g.fillRect(r.x, r.y, r.width, r.height);
					setForeground(Color.WHITE);
				} else {
					setForeground(Color.BLACK);
				}
				super.paintComponent(g);
				if (!getModel().isEnabled() && isSelected()) {
					g.setColor(ABSStyleProperties.NEW_RED_COLOR);
					Dimension d = this.getSize();
					g.fillRect(20, 0, d.width, d.height);
					g.setColor(Color.WHITE);
					FontMetrics fm = getFontMetrics(getFont());
					g.drawString(getText(), 21, -1 + d.height / 2 + fm.getAscent() / 2);
				}
			}
		};
		// In modify mode for pool value 2 items, ticking owned forces related on and locks it.
		// Unticking unlocks related only when the customer's related setting is 1; otherwise
		// related is cleared and locked.
		cbCustomerOwned.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (iUniqueItem != null && iUniqueItem.getPoolItem() == 2 && cbCustomerOwned.isEnabled()) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						cbCustomerRelated.setEnabled(false);
						cbCustomerRelated.setSelected(true);
					} else {
						if (iUniqueItem.getCustomer().getCustomerRelated() == 1) {
							cbCustomerRelated.setEnabled(true);
						} else {
							cbCustomerRelated.setSelected(false);
							cbCustomerRelated.setEnabled(false);
						}
					}
				}
			}
		});

		cbExtraItem = new JABSCheckBox(res.getString("cbExtra_Item"));
		cbCustomerRelated = new JABSCheckBox(res.getString("cbCustomer_Related"));
		lblEndFullRent = new JLabel();
		lblEndFullRent.setText(res.getString("lblEndFullRent_Text"));
		txtEndFullRent = new JABSRedisplayDate(4);
		txtEndFullRent.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblEndFullRent.setLabelFor(txtEndFullRent);

		// Item information
		lblItemDetails = new JABSFaddingLabel();
		lblItemDetails.setText(res.getString("lblItemDetails_Text"));
		lblProduct = new JLabel();
		lblProduct.setText(res.getString("lblProduct_Text"));
		// While the item is out of service, the product editor stays red whatever enabled color is
		// asked for. Clearing the field resets the out-of-service state.
		srfProduct = new JABSProductSearchField() {

			public void setDefaultColor(boolean b) {
				if (!isOutOfService) {
					if (!b) {
						setEditorBackgroundColor(bgColorDisabled);
					} else {
						setEditorBackgroundColor(bgColor);
					}
				} else {
					setEditorBackgroundColor(ABSStyleProperties.NEW_RED_COLOR);
				}
			}

			public void clearField() {
				isOutOfService = false;
				super.clearField();
			}
		};
		srfProduct.setType('B');
		srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
		srfProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		// Limits the product search to products with recordPassiveStock set to Y.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("recordPassiveStock", 1, "Y", 9);
		srfProduct.setAdditionalSelectionCriteria(sc);
		cmbProduct = ProductComboBox.createComboBox();
		cmbProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblProduct.setLabelFor(cmbProduct);
		lblModification = new JLabel();
		lblModification.setText(res.getString("lblModification_Text"));
		txtModification = new JABSRedisplayField();
		txtModification.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblModification.setLabelFor(txtModification);
		lblSize = new JLabel();
		lblSize.setText(res.getString("lblSize_Text"));
		cmbSize = SizeDefinitionComboBox.createComboBox();
		cmbSize.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblSize.setLabelFor(cmbSize);
		lblFinishingMethod = new JLabel();
		lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));
		txtFinishingMethod = new JABSRedisplayField();
		txtFinishingMethod.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblFinishingMethod.setLabelFor(txtFinishingMethod);
		lblSeq = new JLabel();
		lblSeq.setText(res.getString("lblSeq_Text") + "#");
		txtSeq = new JABSRedisplayField();
		txtSeq.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblSeq.setLabelFor(txtSeq);
		lblGrade = new JLabel();
		lblGrade.setText(res.getString("lblGrade_Text"));
		cmbGrade = QualityGradeComboBox.createComboBox();
		cmbGrade.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblGrade.setLabelFor(cmbGrade);
		lblFlags = new JABSFaddingLabel();
		lblFlags.setText(res.getString("lblFlags_Text") + " F5 " + res.getString("lblFlagsAll"));
		lblRemark = new JABSFaddingLabel();
		lblRemark.setText(res.getString("lblRemark_Text"));
		lblStartDate = new JABSFaddingLabel();
		lblStartDate.setText(res.getString("lblStartDate_Text"));
		// Four flag rows are built hidden, with read-only remarks. The default labels are replaced
		// when mapObjectToScreenFlags fills a row.
		lblFlag = new JLabel[4];
		txtFlag = new JABSRedisplayFlag[4];
		txtRemark = new JABSRemarkExternalField[4];
		txtStartDate = new JABSRedisplayDate[4];
		for (int i = 0; i < 4; i++) {
			lblFlag[i] = new JLabel();
			txtFlag[i] = new JABSRedisplayFlag();
			lblFlag[i].setLabelFor(txtFlag[i]);
			txtFlag[i].setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			txtRemark[i] = new JABSRemarkExternalField(getParentFrame());
			txtStartDate[i] = new JABSRedisplayDate(4);
			txtRemark[i].setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
			txtStartDate[i].setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
			lblFlag[i].setVisible(false);
			txtFlag[i].setVisible(false);
			txtRemark[i].setVisible(false);
			txtRemark[i].setRemarkReadOnly(true);
			txtStartDate[i].setVisible(false);
		}
		lblFlag[0].setText(res.getString("lblWearerFlag"));
		lblFlag[1].setText(res.getString("lblEmplFlag"));
		lblFlag[2].setText(res.getString("lblItemFlag"));
		lblFlag[3].setText(res.getString("lblItemFlag"));
		// Message area
		txtMessageArea = new JTextPane();
		txtMessageArea.setEditable(false);
		txtMessageArea.setFont(ABSScanSettings.MESSAGE_FONT);
		SimpleAttributeSet set = new SimpleAttributeSet(txtMessageArea.getCharacterAttributes());
		StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(set, true);
		StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT.getFamily());
		StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
		StyleConstants.setSpaceAbove(set, 10);
		txtMessageArea.setParagraphAttributes(set, true);
		msgAreaPanel = new JABSFaddingLabel();
		msgAreaPanel.setMinimumSize(new Dimension(10, 100));
		msgAreaPanel.setMaximumSize(new Dimension(5000, 100));
		msgAreaPanel.setPreferredSize(new Dimension(700, 100));
		msgAreaPanel.setLayout(new BorderLayout());
		msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.NORTH);
		msgAreaPanel.add(txtMessageArea, BorderLayout.CENTER);
		msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);

		// Internal calc counts only together with one overall unique ID, so both conditions are
		// checked here.
		hasInternalCalcAndOverallUniqueID = false;
		try {
			hasInternalCalcAndOverallUniqueID = ProxyAppServer.getInstance().hasModule(
					(ABSSettings.getCurrentBusinessUnit().getPlant().getCode()), "INTERNALCALC")
					&& isOverallUniqueID;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		if (isOverallUniqueID) {
			lblProcessingBU = new JLabel();
			lblProcessingBU.setText(res.getString("lblProcessingBU_Text"));
			txtProcessingBU = new JABSRedisplayField();
			txtProcessingBU.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			lblProcessingBU.setLabelFor(txtProcessingBU);
		}

		// The saved background is what actionsAfterGettingIDCode restores before it may color the
		// field red.
		if (hasInternalCalcAndOverallUniqueID) {
			lblInternalProcessingBU = new JLabel();
			lblInternalProcessingBU.setText(res.getString("lblInternalProcessingBU_Text"));
			txtInternalProcessingBU = new JABSRedisplayField();
			txtInternalProcessingBU.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

			savColorRedisplayField = txtInternalProcessingBU.getBackground();

			lblInternalProcessingBU.setLabelFor(txtInternalProcessingBU);
		}
	}

	/**
	 * Reads ITEMVALUE and CONFIRMPICKNOSCAN, then builds the additional info widgets. ITEMVALUE
	 * falls back to 1 and CONFIRMPICKNOSCAN to 0 when they cannot be read.
	 */
	protected void initializeAdditionalInfo() {
		try {
			iItemValue = ProxyAppServer.getInstance().getIntegerSettingValue("ITEMVALUE"); 

			bcurrentUserAdmin = ProxyAppServer.getInstance().getSysUserProfile().isSysadmin();
					
		} catch (Exception e) { 
			iItemValue = 1;
			ExceptionHandler.handle(e); 
		} 
			
		try {
			confirmPickNoScan = ProxyAppServer.getInstance().getIntegerSettingValue("CONFIRMPICKNOSCAN");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, 
					res.getString("Error"));
			confirmPickNoScan = 0;
		}
		
		lblLastReasonAdditional = new JLabel();
		lblLastReasonAdditional.setText(res.getString("lblLastReason_Text"));
		txtLastReasonAdditional = new JABSRedisplayField();
		txtLastReasonAdditional.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastReasonAdditional.setLabelFor(txtLastReasonAdditional);
		lblLastReasonAdditional.setVisible(false);
		txtLastReasonAdditional.setVisible(false);

		lblUsageHistory = new JABSFaddingLabel();
		lblUsageHistory.setText(res.getString("lblUsageHistory_Text"));

		lblFirstIssue = new JLabel();
		lblFirstIssue.setText(res.getString("lblFirstIssue_Text"));
		dfFirstIssue = new JABSRedisplayDate(4);
		dfFirstIssue.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblFirstIssue.setLabelFor(dfFirstIssue);

		lblLastIssue = new JLabel();
		lblLastIssue.setText(res.getString("lblLastIssue_Text"));
		dfLastIssue = new JABSRedisplayDate(4);
		dfLastIssue.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblLastIssue.setLabelFor(dfLastIssue);

		lblLastWorkOrder = new JLabel();
		lblLastWorkOrder.setText(res.getString("lblLastWorkOrder_Text"));
		txtLastWorkOrder = new JABSRedisplayField();
		txtLastWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblLastWorkOrder.setLabelFor(txtLastWorkOrder);

		lblLastScan = new JLabel();
		lblLastScan.setText(res.getString("lblLastScan_Text"));
		dfLastScan = new JABSRedisplayDate(3);
		dfLastScan.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblLastScan.setLabelFor(dfLastScan);

		lblLastOutScan = new JLabel();
		lblLastOutScan.setText(res.getString("lblLastOutScan_Text"));
		dfLastOutScan = new JABSRedisplayDate(3);
		dfLastOutScan.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblLastOutScan.setLabelFor(dfLastOutScan);

		lblPreviousStay = new JLabel();
		lblPreviousStay.setText(res.getString("lblPreviousStay_Text"));
		txtPreviousStay = new JABSRedisplayField();
		txtPreviousStay.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblPreviousStay.setLabelFor(txtPreviousStay);

		lblPreviousBuffer = new JLabel();
		lblPreviousBuffer.setText(res.getString("lblPreviousBuffer_Text"));
		txtPreviousBuffer = new JABSRedisplayField();
		txtPreviousBuffer.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblPreviousBuffer.setLabelFor(txtPreviousBuffer);

		lblPreviousStatus = new JLabel();
		lblPreviousStatus.setText(res.getString("lblPreviousStatus_Text"));
		txtPreviousStatus = new JABSRedisplayField();
		txtPreviousStatus.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblPreviousStatus.setLabelFor(txtPreviousStatus);		

		lblNoOfIssues = new JLabel();
		lblNoOfIssues.setText("#"+res.getString("lblNoOfIssues_Text"));
		txtNoOfIssues = new JABSRedisplayField();
		txtNoOfIssues.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblNoOfIssues.setLabelFor(txtNoOfIssues);
		txtNoOfIssues.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// The sort address widgets exist only when the sorting system is active.
		// hasModuleSORTINGSYSTEM is set in jbInit before initialize runs.
		if (hasModuleSORTINGSYSTEM) {
			lblSortAdress = new JLabel();
			lblSortAdress.setText(res.getString("lblSortAdress_Text"));
			txtSortAdress = new JABSRedisplayField();
			txtSortAdress.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
			lblSortAdress.setLabelFor(txtSortAdress);
		}

		lblWeeksInCirculation = new JLabel();
		lblWeeksInCirculation.setText(res.getString("lblWeeksInCirculation_Text"));

		lblThisIssueWeeks = new JLabel();
		lblThisIssueWeeks.setText(res.getString("lblThisIssueWeeks_Text"));
		txtThisIssueWeeks = new JABSRedisplayField();
		txtThisIssueWeeks.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		lblThisIssueWeeks.setLabelFor(txtThisIssueWeeks);

		lblTotalWeeks = new JLabel();
		lblTotalWeeks.setText(res.getString("lblTotalWeeks_Text"));
		txtTotalWeeks = new JABSRedisplayField();
		txtTotalWeeks.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		lblTotalWeeks.setLabelFor(txtTotalWeeks);

		txtThisIssueWeeks.setHorizontalAlignment(SwingConstants.RIGHT);
		txtTotalWeeks.setHorizontalAlignment(SwingConstants.RIGHT);

		lblNoOfWashes = new JLabel();
		lblNoOfWashes.setText("#"+res.getString("lblNoOfWashes_Text"));
		lblNoOfRewashes = new JLabel();
		lblNoOfRewashes.setText("#"+res.getString("lblNoOfRewashes_Text"));
		lblNoOfRepairs = new JLabel();
		lblNoOfRepairs.setText("#"+res.getString("lblNoOfRepairs_Text"));
		lblThisIssue = new JLabel();
		lblThisIssue.setText(res.getString("lblThisIssueWeeks_Text"));
		lblTotal = new JLabel();
		lblTotal.setText(res.getString("lblTotalWeeks_Text"));
		
		lblCounters = new JABSFaddingLabel();
		lblCounters.setText(res.getString("titleCounters"));

		txtThisIssueWashes = new JABSRedisplayField();
		txtThisIssueWashes.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtThisIssueWashes.setHorizontalAlignment(SwingConstants.RIGHT);

		txtThisIssueRewashes = new JABSRedisplayField();
		txtThisIssueRewashes.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtThisIssueRewashes.setHorizontalAlignment(SwingConstants.RIGHT);
		
		txtThisIssueRepairs = new JABSRedisplayField();
		txtThisIssueRepairs.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtThisIssueRepairs.setHorizontalAlignment(SwingConstants.RIGHT);
		
		txtTotalIssueWashes = new JABSRedisplayField();
		txtTotalIssueWashes.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtTotalIssueWashes.setHorizontalAlignment(SwingConstants.RIGHT);
		
		txtTotalIssueRewashes = new JABSRedisplayField();
		txtTotalIssueRewashes.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtTotalIssueRewashes.setHorizontalAlignment(SwingConstants.RIGHT);
				
		txtTotalIssueRepairs = new JABSRedisplayField();
		txtTotalIssueRepairs.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
		txtTotalIssueRepairs.setHorizontalAlignment(SwingConstants.RIGHT);

		lblMiscellaneous = new JABSFaddingLabel();
		lblMiscellaneous.setText(res.getString("titleMiscellaneous"));
		
		lblWashProcess = new JLabel();
		lblWashProcess.setText(res.getString("lblWashProcess_Text"));

		txtWashProcess = new JABSRedisplayField();
		txtWashProcess.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblWashProcess.setLabelFor(txtWashProcess);
		
		lblResidualValue = new JLabel();
		lblResidualValue.setText(res.getString("lblResidualValue"));
		txtResidualValuePercentage = new JABSRedisplayField();
		txtResidualValuePercentage.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblResidualValue.setLabelFor(txtResidualValuePercentage);
		txtResidualValue = new JABSRealRedisplayField(15, 4);
		txtResidualValue.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);		
		txtResidualValueCurrency = new JABSRedisplayField();
		txtResidualValueCurrency.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);		
				
		btnDetails = new JABSButton(true);
		btnDetails.setText(res.getString("btnDetails"));
		btnDetails.setABSText();
		btnDetails.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		// Details opens the lease or residual value dialog for the current item.
		btnDetails.addActionListener(ev -> {
	    	showResidualValue();
		});				
		
		// The same visibility rule as in reinitialize, applied when the widgets are first built.
		if ((iItemValue == 1) || ((iItemValue == 2) && bcurrentUserAdmin)) {
			txtResidualValue.setVisible(true);		
			txtResidualValueCurrency.setVisible(true);
			btnDetails.setVisible(true);
		}
		else {
			txtResidualValue.setVisible(false);		
			txtResidualValueCurrency.setVisible(false);
			btnDetails.setVisible(false);
		}

		lblRagReason = new JLabel();
		lblRagReason.setText(res.getString("lblRagReason_Text"));
		txtRagReason = new JABSRedisplayField();
		txtRagReason.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblRagReason.setLabelFor(txtRagReason);

		lblLastDeliveryNote = new JLabel();
		lblLastDeliveryNote.setText(res.getString("lblLastDeliveryNote_Text"));
		txtLastDeliveryNote = new JABSRedisplayField();
		txtLastDeliveryNote.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastDeliveryNote.setLabelFor(txtLastDeliveryNote);

		lblDeliveryDate = new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
		dfDeliveryDate = new JABSRedisplayDate(6);
		dfDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblDeliveryDate.setLabelFor(dfDeliveryDate);
		
		lblFixedInfoRemark = new JLabel();
		lblFixedInfoRemark.setText(res.getString("lblRemark_Text"));
		txtFixedInfoRemark = new JABSStringTextField(30);
		txtFixedInfoRemark.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblFixedInfoRemark.setLabelFor(txtFixedInfoRemark);
		

		lblLastUser = new JABSFaddingLabel();
		lblLastUser.setText(res.getString("lblLastUser_Text"));

		lblLastCustomer = new JLabel();
		lblLastCustomer.setText(res.getString("lblCustomer_Text"));
		txtLastCustomer = new JABSRedisplayField();
		txtLastCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastCustomer.setLabelFor(txtLastCustomer);

		lblLastDepartment = new JLabel();
		lblLastDepartment.setText(res.getString("lblDepartment_Text"));
		txtLastDepartment = new JABSRedisplayField();
		txtLastDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastDepartment.setLabelFor(txtLastDepartment);

		lblLastWearer = new JLabel();
		lblLastWearer.setText(res.getString("lblWearer_Text"));
		txtLastWearer = new JABSRedisplayField();
		txtLastWearer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastWearer.setLabelFor(txtLastWearer);

		lblLastConsumptionPoint = new JLabel();
		lblLastConsumptionPoint.setText(res.getString("lblWearer_Text1"));
		txtLastConsumptionPoint = new JABSRedisplayField();
		txtLastConsumptionPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastConsumptionPoint.setLabelFor(txtLastConsumptionPoint);

		lblLastBundle = new JLabel();
		lblLastBundle.setText(res.getString("lblLastBundle"));
		txtLastBundle = new JABSRedisplayField();
		txtLastBundle.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblLastBundle.setLabelFor(txtLastBundle);

		lblBundleDate = new JLabel();
		lblBundleDate.setText(res.getString("lblBundleDate"));
		dfBundleDate = new JABSRedisplayDate(4);
		dfBundleDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblBundleDate.setLabelFor(dfBundleDate);

		lblModifications = new JABSFaddingLabel();
		lblModifications.setText(res.getString("lblModifications_Text"));

		// Three modification combos with the standard coloring, labelled with the plain heading
		// until group codes are known.
		cmbModifications = new ModificationComboBox[3];
		for (int i=0; i<3; i++){
			cmbModifications[i] = ModificationComboBox.createComboBox();
			cmbModifications[i].setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
			cmbModifications[i].setColoredStandard();
		}
		lblModification1 = new JABSFaddingLabel();
		lblModification1.setText(lblModifications.getText());
		lblModification2 = new JABSFaddingLabel();
		lblModification2.setText(lblModifications.getText());
		lblModification3 = new JABSFaddingLabel();
		lblModification3.setText(lblModifications.getText());
		
		createBtnRepairHistory();
	}

	
	/**
	 * Finds the cost price list line for this plant, product, size and finishing method (-1 when
	 * none) on the reference day, with 1 as the last argument. The list's currency is reloaded in
	 * full, and null is returned on failure.
	 */
	protected CostPriceListDetail getCostPriceListDetail(UniqueItem uniqueItem) {
		try {
			CostPriceListDetail costPriceListDetail = ProxyAppServer.getInstance().getPlantMgr().getCostPriceListDetail(ABSSettings.getCurrentBusinessUnit().getPlant().getID(),
																														uniqueItem.getProduct().getID(), 
																														uniqueItem.getSizeDefinition().getID(), 
																														uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L, 
																														ABSUtil.fromDateToLong(today), 
																														1);
			if (costPriceListDetail != null) costPriceListDetail.getCostPriceList().setCurrency((Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(costPriceListDetail.getCostPriceList().getCurrency().getID(), Currency.class));
			
			return costPriceListDetail;
		}
		catch (Exception e) { 
			ExceptionHandler.handle(e); 
		} 			
		
		return null;
	}

	
	/**
	 * Asks the scan manager for the last internal value history of this item, or null on failure.
	 */
	protected InternalValueHistory getLastInternalValueHistory(UniqueItem uniqueItem) {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("uniqueItem", 1, Long.valueOf(uniqueItem.getID()), 9);
			
			return ProxyAppServer.getInstance().getScanMgr().getLastInternalValueHistory(sc);
		}
		catch (Exception e) { 
			ExceptionHandler.handle(e); 
		} 		
		
		return null;
	}

  /**
   * Read-only dialog showing the status control details of one OR pack; it disposes itself on
   * close.
   */
  private class PackDetailsDialog extends JDataEntryDialog {
    public PackDetailsDialog(DTOORPackStatusControlPacks dto) throws Exception {
      super(1, null, false, false);
      ABSResourceBundle res =
        ABSResourceBundle.getBundle("ORPackStatusControl_Res");
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setTitleForm(res.getString("titlePackDetails"));
      setTextLabel(res.getString("titlePackDetails"));
      JORPackStatusControlPackDetails pnl =
        (JORPackStatusControlPackDetails) getPresentationObject();
      pnl.populate(dto);
    }

    public synchronized boolean actionClose() {
      dispose();
      return true;
    }

    @Override
    protected JABSPresentationObject createPresentationObject() {
      return (new JORPackStatusControlPackDetails());
    }
  }

  /**
   * Prints a stock reception sticker for the current item, when there is one.
   */
  protected class PrintStockReceptionStickerAction extends AbstractAction {

    public void actionPerformed(ActionEvent e) {
      try {
      	if (((UniqueItem) getObject()) != null) {
      		JReturnToStock.printStockReceptionSticker( true , ((UniqueItem) getObject()) ,
                                                       "UniqueItem",
                                                       null);
      	}
      } catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
    }
  }

  /**
   * Shows the lease value dialog for items with lease weeks,
   * otherwise the residual value dialog.
   */
  protected void showResidualValue() {
    if(iUniqueItem == null) {
      return;
    }

    // item with lease weeks, compare with lease payment
    if( iUniqueItem instanceof UniqueItem && ((UniqueItem)iUniqueItem).getLeaseWeeks() != null ) {
      if( leaseValueShowDlg == null ) {
        leaseValueShowDlg = new LeaseValueForUniqueItemDlg( ((UniqueItem)iUniqueItem) );
      }
      else {
        leaseValueShowDlg.setUniqueItem(((UniqueItem)iUniqueItem));
      }
      leaseValueShowDlg.setVisible(true);        
    }
    else { // other info is already in JUniqueItem
      // The residual dialog is reused and gets the values already calculated for the Additional
      // info tab, the item's cost price line (or no currency and a price of 0) and its last
      // internal value history.
      if( residualValueShowDlg == null ) {
        residualValueShowDlg = new ResidualValueForUniqueItemDlg();
      }
      residualValueShowDlg.setResidualValueScheme(rvs);
      residualValueShowDlg.setCurrency(customerCurrency);
      residualValueShowDlg.setReplacementPrice(replacementPrice);
      residualValueShowDlg.setCurrentValue(residualValue);
      residualValueShowDlg.setCurrentValuePerc(calculatedValue);
      residualValueShowDlg.setUniqueItem((UniqueItem)iUniqueItem);
  
      // compare with book value
      CostPriceListDetail costPriceListDetail = getCostPriceListDetail((UniqueItem)iUniqueItem);
      if( costPriceListDetail != null ) {
        residualValueShowDlg.setInternalValueCurrency(costPriceListDetail.getCostPriceList().getCurrency());
        residualValueShowDlg.setMerchandizePrice(costPriceListDetail.getPrice());
      }
      else {
        residualValueShowDlg.setInternalValueCurrency(null);
        residualValueShowDlg.setMerchandizePrice(0d);
      }
  
      InternalValueHistory lastInternalValueHistory = getLastInternalValueHistory((UniqueItem)iUniqueItem);
      residualValueShowDlg.setLastInternalValueHistory(lastInternalValueHistory);
  
      residualValueShowDlg.setVisible(true);
    }
  }

  /**
   * Builds the stock room widgets, only with the MAG module. useStockRoomLocationArea is read
   * first, because the row label and the area field depend on it.
   */
  protected void initializeStockRoom() {

    if( ! JUniqueItem.hasStockRoomModule() ) {
      return;
    }
    try {
		useStockRoomLocationArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA");
	} catch (Exception e) {
        ExceptionHandler.handleWithLogOnly(e, res.getString("Error"));
      useStockRoomLocationArea = 0;
	}

    lblGeneralStockInfo = new JABSFaddingLabel();
    lblGeneralStockInfo.setText(res.getString("titleGeneralStockInfo"));
    lblPurchaseDate = new JLabel();
    lblPurchaseDate.setText(res.getString("lblPurchaseDate_Text"));
    dfPurchaseDate = new JABSRedisplayDate(4);
    dfPurchaseDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    lblPurchaseDate.setLabelFor(dfPurchaseDate);

    lblOrderNo = new JLabel();
    lblOrderNo.setText(res.getString("lblOrderNo_Text"));
    txtOrderNo = new JABSRedisplayField();
    txtOrderNo.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    lblOrderNo.setLabelFor(txtOrderNo);

    lblPurchasePrice = new JLabel();
    lblPurchasePrice.setText(res.getString("lblPurchasePrice_Text"));

    // read-only price field
    txtPurchasePrice =
        new JABSRealTextField(12, 5) {
      public void setEnabled(boolean enabled) {
        super.setEnabled(false);
      }
    };
    lblPurchasePrice.setLabelFor(txtPurchasePrice);

    txtPurchasePriceCurrency = new JABSRedisplayField();
    txtPurchasePriceCurrency.setPreferredSize(
      ABSGridBagPanel.TINY_2_FIELD);

    lblSupplier = new JLabel();
    lblSupplier.setText(res.getString("lblSupplier_Text"));
    txtSupplier = new JABSRedisplayField();
    txtSupplier.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblSupplier.setLabelFor(txtSupplier);

    lblTotalWeeksOnStock = new JLabel();
    lblTotalWeeksOnStock.setText(res.getString("lblTotalWeeksOnStock_Text"));
    txtTotalWeeksOnStock = new JABSRedisplayField();
    txtTotalWeeksOnStock.setPreferredSize(
        ABSGridBagPanel.SHORT_FIELD);
    lblTotalWeeksOnStock.setLabelFor(txtTotalWeeksOnStock);

    lblExtReference = new JLabel();
    lblExtReference.setText(res.getString("lblExtReference_Text"));
    txtExtReference = new JABSRedisplayField();
    txtExtReference.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    lblExtReference.setLabelFor(txtExtReference);

    lblActualStockInfo = new JABSFaddingLabel();
    lblActualStockInfo.setText(res.getString("titleActualStockInfo"));
    lblStockRoom = new JLabel();
    lblStockRoom.setText(res.getString("cmbStockRoom"));

    cmbStockRoom = StockRoomComboBox.createComboBox();
    cmbStockRoom.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    lblStockRoom.setLabelFor(cmbStockRoom);

    lblRow = new JLabel();
    if( useStockRoomLocationArea == 0 ) {
      lblRow.setText(res.getString("lblRow"));
    }
    else {
      lblRow.setText(res.getString("lblRowArea"));
    }
    
    txtRow = new JABSRedisplayField();
    lblRow.setLabelFor(txtRow);
    txtRow.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

    // the area field only exists when stock room areas are in use
    if( useStockRoomLocationArea > 0 ) {
      txtArea = new JABSRedisplayField();
      txtArea.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    }
    
    txtLocation = new JABSRedisplayField();
    txtLocation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

    // Location picker button. propertyChange reacts to its "locationschanged" event by taking its
    // selected locations. The overrides add no behavior.
    btnRowLocation = new RowLocationButton(this, MainFrame.getInstance() ){
      protected void actionsBeforeOpenDlg() {
      }
      
      @Override
      public void setEnabled(boolean b) {
        super.setEnabled(b);
      }
    };
    
    btnRowLocation.setText(res.getString("btnChangeLocation"));
    btnRowLocation.setABSText();

    btnPrintStockReceptionSticker = new JABSButton();
    btnPrintStockReceptionSticker.setText(
        res.getString("btnPrintStockReceptionSticker_Text"));
    btnPrintStockReceptionSticker.setToolTipText("Shift-F6");
    btnPrintStockReceptionSticker.setPreferredSize(new Dimension(30,30));

    actionPrintStockReceptionSticker = new PrintStockReceptionStickerAction();
    // Linked with Shift-F6, as the tooltip states.
    JABSTablePanel.linkActionToButton
      (actionPrintStockReceptionSticker,btnPrintStockReceptionSticker,
       KeyStroke.getKeyStroke(KeyEvent.VK_F6,KeyEvent.SHIFT_DOWN_MASK,true));
    lblOnStockSince = new JLabel();
    lblOnStockSince.setText(res.getString("dfOnStockSince"));
    dfOnStockSince = new JABSRedisplayDate(4);
    dfOnStockSince.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    lblOnStockSince.setLabelFor(dfOnStockSince);
    lblWeeksOnStock = new JLabel();
    lblWeeksOnStock.setText(res.getString("txtWeeksOnStock"));
    txtWeeksOnStock = new JABSRedisplayField();
    txtWeeksOnStock.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
    lblWeeksOnStock.setLabelFor(txtWeeksOnStock);

    lblLastUser2 = new JABSFaddingLabel();
    lblLastUser2.setText(res.getString("lblLastUser_Text"));
    lblLastCustomer2 = new JLabel();
    lblLastCustomer2.setText(res.getString("lblCustomer_Text"));
    txtLastCustomer2 = new JABSRedisplayField();
    txtLastCustomer2.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblLastCustomer2.setLabelFor(txtLastCustomer2);

    lblLastDepartment2 = new JLabel();
    lblLastDepartment2.setText(res.getString("lblDepartment_Text"));
    txtLastDepartment2 = new JABSRedisplayField();
    txtLastDepartment2.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblLastDepartment2.setLabelFor(txtLastDepartment2);

    lblLastWearer2 = new JLabel();
    lblLastWearer2.setText(res.getString("lblWearer_Text"));
    txtLastWearer2 = new JABSRedisplayField();
    txtLastWearer2.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblLastWearer2.setLabelFor(txtLastWearer2);

    lblLastConsumptionPoint2 = new JLabel();
    lblLastConsumptionPoint2.setText(res.getString("lblWearer_Text1"));
    txtLastConsumptionPoint2 = new JABSRedisplayField();
    txtLastConsumptionPoint2.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblLastConsumptionPoint2.setLabelFor(txtLastConsumptionPoint2);

    lblDepositStockLocation = new JLabel();
    lblDepositStockLocation.setText(res.getString("lblDepositStockLocation"));
    txtDepositStockLocation = new JABSRedisplayField();
    txtDepositStockLocation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblActiveStockUniqueID = new JLabel();
    lblActiveStockUniqueID.setText(res.getString("lblActiveStockUniqueID"));
    txtActiveStockUniqueID = new JABSRedisplayField();
    txtActiveStockUniqueID.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblSectionLocation = new JLabel();
    lblSectionLocation.setText(res.getString("lblSection")+ "/" + res.getString("lblLocation"));
    txtSection = new JABSRedisplayField();
    txtSection.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtActiveLocation = new JABSRedisplayField();
    txtActiveLocation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
  }

  /**
   * Builds the ORS widgets, only with the ORS module.
   */
  protected void initializeORS() {
    if( ! JUniqueItem.hasORSModule() ) {
      return;
    }

    lblPackInfo = new JABSFaddingLabel();
    lblPackInfo.setText(res.getString("titlePackInfo"));
    lblLastPack = new JLabel();
    lblLastPack.setText(res.getString("lblPack"));
    txtPackID = new JABSRedisplayField();
    txtPackID.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtPackCodeDesc = new JABSRedisplayField();
    txtPackCodeDesc.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

    btnORDetails = new JABSButton();
    btnORDetails.setText(res.getString("btnDetails"));
    // Details looks the pack up by primary ID and opens its dialog only when exactly one pack
    // matches.
    btnORDetails.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        try {
          SelectionCriteria sc = new SelectionCriteria();
          sc.addCondition(
              "orPackPrimaryID",
              1,
              uorp.getPrimaryID(),
              9);
          ArrayList list = null;
          list = ProxyAppServer.getInstance().getOrsMgr().getORPacks(sc, -1L, -1L,
                      -1, -999L, -999L);
          if (list != null && list.size() == 1) {
            DTOORPackStatusControlPacks dto =
              (DTOORPackStatusControlPacks) list.get(0);
            PackDetailsDialog packDetailsDlg = new PackDetailsDialog(dto);
            packDetailsDlg.setVisible(true);
          }
        } catch (Exception ex) {
          ExceptionHandler.handle(ex);
        }
      }
    });

    lblPackStay = new JLabel();
    lblPackStay.setText(res.getString("lblPackStay"));
    txtPackStayCodeDesc = new JABSRedisplayField();
    txtPackStayCodeDesc.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
    lblORStatus = new JLabel();
    lblORStatus.setText(res.getString("Status"));
    txtStatusCodeDesc = new JABSRedisplayField();
    txtStatusCodeDesc.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    ORHistoryTable = new ORHistoryTable(this, res.getString("titleORInfo"));
  }

  protected void initializeScanHistory() {
    scanTable = new ScanTable(this);
  }

  protected void initializeEmblems() {
    emblemTable = new UniqueItemEmblemTable(this);
  }

  /**
   * Loads the bundles, then builds the widget groups in order. isOverallUniqueID is set before the
   * details, and the toolbar comes last because refreshBottomToolBar uses widgets built earlier.
   */
  protected void initialize() {
    res = ABSResourceBundle.getBundle("MaintainUnique_Res");
    res2 = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
    res3 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

    isOverallUniqueID = false;
    try {
		isOverallUniqueID = ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
	} catch (Exception e) {
	  ExceptionHandler.handle(e);
	}
    
    initializeIDCodes();
    initializeDetails();

    initializeAdditionalInfo();

    initializeStockRoom();
    initializeScanHistory();
    initializeEmblems();

    initializeORS();
    initializeBottomToolBar();
  }



    /**
     * Closes the scanner ports and disables the toolbar before opening return to stock. The return
     * dialog reopens the ports when it is hidden.
     */
    protected class ReturnToStockAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            try {
                grabFocusOnIDCodeField();
                closeComports();
                setEnableBottomToolBar(false);
                returnToStockAction();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * Starts modify, or undo rag for a ragged item.
     */
    protected class ModifyAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            actionModify();
        }
    }

    /**
     * Opens the change ID code dialog and puts focus back on the ID field before and after.
     */
    protected class ChangeIDCodeAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            changeIDCode();
            grabFocusOnIDCodeField();
        }
    }

    protected class AddSecondaryIDAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            addSecondaryID();
        }
    }

    /**
     * Closes the scanner ports and disables the toolbar before opening the flag maintenance
     * dialog. refreshAfterMaintainingFlags reopens the ports.
     */
    protected class MaintainFlagsAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            try {
                grabFocusOnIDCodeField();
                closeComports();
                setEnableBottomToolBar(false);
                maintainFlags();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * Creates the toolbar buttons and links each to its action and a function key matching its
     * text (F2 to F12, Ctrl+F3, Ctrl+W). It then sets their state for the current object.
     */
    protected void initializeBottomToolBar() {
        btnModify = new JABSButton();
        btnModify.setText("F2 " + res.getString("btnModify_Text"));
        btnModify.setMargin(new Insets(0, 0, 0, 0));
        actionModify = new ModifyAction();
        JABSTablePanel.linkActionToButton(actionModify, btnModify, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true));

        btnMaintainFlags = new JABSButton();
        btnMaintainFlags.setMargin(null);
        btnMaintainFlags.setText("F3 " + res.getString("btnMaintainFlags_Text"));
        actionMaintainFlags = new MaintainFlagsAction();
        JABSTablePanel.linkActionToButton(actionMaintainFlags, btnMaintainFlags, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true));

        hasImageViewer = false;
        try {
            hasImageViewer = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "IMAGEVIEWER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        if (hasImageViewer) {
            btnImage = new JABSButton();
            btnImage.setText("Ctrl+F3 " + res.getString("btnImage") );
            btnImage.setOpaque(true);
            btnImage.setMargin(null);
            actionImage = new ImageAction();
            JABSTablePanel.linkActionToButton(actionImage, btnImage, KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.CTRL_DOWN_MASK, true));
            // remember the enabled and disabled foreground colors of the image button
            btnImage.setEnabled(true);
            // Toggling the state first lets the look and feel report both foreground colors of the
            // image button.
            SAV_FG = btnImage.getForeground();
            btnImage.setEnabled(false);
            SAV_FG_DISABLED = btnImage.getForeground();
        }

        btnMarkToReplace = new JABSButton();
        btnMarkToReplace.setText("F4 " + res.getString("btnMarkToReplace_Text"));
        btnMarkToReplace.setMargin(new Insets(0, 0, 0, 0));
        actionMarkToReplace = new MarkToReplaceAction();
        JABSTablePanel.linkActionToButton(actionMarkToReplace, btnMarkToReplace, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true));

        btnRepairPointer = new JABSButton();
        btnRepairPointer.setText("F11 " + res.getString("btnRepairPointer_Text"));
        btnRepairPointer.setMargin(new Insets(0, 0, 0, 0));
        actionRepairPointer = new RepairPointerAction();
        JABSTablePanel.linkActionToButton(actionRepairPointer, btnRepairPointer, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true));

        btnPrintCodeLabel = new PrintLabelButton(1);
        btnPrintCodeLabel.setText("F6 " + res.getString("btnPrintCodeLabel_Text"));
        actionPrintCodeLabel = new PrintCodeLabelAction();
        JABSTablePanel.linkActionToButton(actionPrintCodeLabel, btnPrintCodeLabel, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true));

        btnPrintNameLabel = new PrintLabelButton(2);
        btnPrintNameLabel.setText("F7 " + res.getString("btnPrintNameLabel_Text"));
        actionPrintNameLabel = new PrintNameLabelAction();
        JABSTablePanel.linkActionToButton(actionPrintNameLabel, btnPrintNameLabel, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true));

        btnChangeIDCode = new JABSButton();
        btnChangeIDCode.setBounds(0, 0, 0, 0);
        btnChangeIDCode.setText("F8 " + res.getString("btnChangeIDCode_Text"));
        actionChangeIDCode = new ChangeIDCodeAction();
        JABSTablePanel.linkActionToButton(actionChangeIDCode, btnChangeIDCode, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true));

        btnAddSecondaryID = new JABSButton();
        btnAddSecondaryID.setText("F9 " + res.getString("btnAddSecondaryID_Text"));
        actionAddSecondaryID = new AddSecondaryIDAction();
        JABSTablePanel.linkActionToButton(actionAddSecondaryID, btnAddSecondaryID, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true));

        btnReturnToStock = new JABSButton();
        btnReturnToStock.setText("F12 " + res.getString("btnReturnToStock_Text"));
        btnReturnToStock.setMargin(new Insets(0, 0, 0, 0));
        actionReturnToStock = new ReturnToStockAction();
        JABSTablePanel.linkActionToButton(actionReturnToStock, btnReturnToStock, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true));

        // put the 'Wearer' button in bottom tool bar
        btnWearer = new JABSButton();
        btnWearer.setText("Crtl-W  " + res.getString("btnWearer_Text"));
        btnWearer.setMargin(new Insets(0, 0, 0, 0));
        actionWearerForm = new WearerFormAction();
        JABSTablePanel.linkActionToButton(actionWearerForm, btnWearer, KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_MASK, true));

        // No record is set at this point, so this leaves the buttons disabled.
        refreshBottomToolBar(getObject());
    }

    /**
     * Opens the repair pointer dialog for the current item.
     */
    protected class RepairPointerAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            repairPointerAction();
        }
    }

    /**
     * Opens the code label print dialog for the current item.
     */
    protected class PrintCodeLabelAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            btnPrintCodeLabel.openDialog((UniqueItem)getObject(), 1);
        }
    }

    /**
     * Opens the name label print dialog for the current item.
     */
    protected class PrintNameLabelAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            btnPrintNameLabel.openDialog((UniqueItem)getObject(), 1);
        }
    }

    /**
     * Opens the image viewer for the current record.
     */
    protected class ImageAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            try {
                openImageDialog();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * Closes the scanner ports and disables the toolbar, then opens the wearer window of the
     * item's employment.
     */
    protected class WearerFormAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            try {
                grabFocusOnIDCodeField();
                closeComports();
                setEnableBottomToolBar(false);
                wearerFormAction();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }



    /**
     checks if Stockroom module is installed for this plant
    */
    protected static boolean hasStockRoomModule() {
        // Asks the server on every call. If the module cannot be determined, an error dialog is
        // shown and false is returned, so the stock room tab is treated as absent.
        try {
            boolean hasStock = ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");

            return hasStock;
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if stockroom module is installed");
            return false;
        }
    }

    /**
     checks if ORS module is installed for this plant
    */
    protected static boolean hasORSModule() {
        // Asks the server on every call, and reports no ORS module after showing an error dialog
        // when that fails.
        try {
            boolean hasORS = ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORS");

            return hasORS;
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if ORS module is installed");
            return false;
        }
    }

    protected static boolean hasPrintCrSticker() {
        // Asks the server whether the plant has the PRINTCRSTICKER module; false after an error
        // dialog.
        try {
            return ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRINTCRSTICKER");
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if the plant has license for printing Cleanroom Sticker!");
            return false;
        }
    }

    /**
     checks if the module: Unique bundles license is installed for this plant
    */
    protected static boolean hasUniqueBundleLicense() {
        // Asks the server whether the plant has the UNIQUEBUNDLES module; false after an error
        // dialog.
        try {
            return ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UNIQUEBUNDLES");
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if the plant has license for unique bundles!");
            return false;
        }
    }

    /**
   * checks if the depositstock module is installed for this plant
   */
    protected static boolean hasDepositStockModule() {
        // Asks the server whether the plant has the DEPOSITSTOCK module; false after an error
        // dialog.
        try {
            return ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DEPOSITSTOCK");
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if deposit stock module is installed");
            return false;
        }
    }

    /**
     checks if the ADVANCEDPICKING module is installed for this plant
    */
    protected static boolean hasAdvancedPickingModule() {
        // Asks the server whether the plant has the ADVANCEDPICKING module; false after an error
        // dialog.
        try {
            boolean hasAdvPicking = ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPICKING");
            return hasAdvPicking;
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if ADVANCEDPICKING module is installed");
            return false;
        }
    }

    /**
     checks if the PSPOOS module is installed for this plant
    */
    protected static boolean hasPSPOOSModule() {
        try {
            // Asks the server whether the plant has the PSPOOS module, which turns on the
            // out-of-service checks; false after an error dialog.
            boolean hasPSPOOS = ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PSPOOS");
            return hasPSPOOS;
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if PSPOOS module is installed");
            return false;
        }
    }

    protected void mapObjectToSelectedTab(int tabIndex, PersistentObject po) {
        // Filling a tab sets field values, which can mark the form as changed. The earlier flag is
        // saved and put back afterwards, so mapping never counts as a user change. Outside mode 2
        // the flag is left false.
        boolean saveSomethingChanged =  isSomethingChanged() && getMode() == 2;
        // Each index maps to one tab mapper. Indexes outside 0 to 5 do nothing.
        switch (tabIndex) {
            case 0:  /* details */             mapObjectToScreenDetails(po);
                                               break;
            case 1:  /* additional info */     mapObjectToScreenAdditionalInfo(po);
                                               break;
            case 2:  /* stock room */          if (hasStockRoomModule()) mapObjectToScreenStockRoom(po);
                                               break;
            case 3:  /* scan history */        mapObjectToScreenScan(po);
                                               break;
            case 4:  /* emblems */             mapObjectToScreenEmblem(po);
                                               break;
            case 5:  /* ORS */                 mapObjectToScreenORS(po);
                                               break;
            default:
                                               break;
        }
        setSomethingChanged(saveSomethingChanged);
    }

    protected void jbInit() {

        try {
            // Module and setting flags are read first, because initialize and the layout methods
            // below depend on them.
            isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
        } catch (Exception ex) {
            isBNL = false;
            ExceptionHandler.handle(ex);
        }

        hasModuleSORTINGSYSTEM = false;
        try {
            hasModuleSORTINGSYSTEM = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM")
              && ProxyAppServer.getInstance().getIntegerSettingValue("SORTBATCHINTERFACE") == 1;
        } catch (Exception e) {
            hasModuleSORTINGSYSTEM = false;
        }
        hasModuleUHFBUFFER = false;
        try {
            hasModuleUHFBUFFER = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UHFBUFFER");
        } catch (Exception e) {
            hasModuleUHFBUFFER = false;
        }
        try {
            hasVariableServices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasBatchJob = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            sysSettingCheckWoReplacement = ProxyAppServer.getInstance().getIntegerSettingValue("CHECKWOREPLACEMENT");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        settingSUPPLDELNOENTRYRECEIVEPO =0;
        try {
            settingSUPPLDELNOENTRYRECEIVEPO = ProxyAppServer.getInstance().getIntegerSettingValue("SUPPLDELNOENTRYRECEIVEPO");
        } catch (Exception e) {
        	ExceptionHandler.handleWithLogOnly(e,"");
        }

        try {
            allowFreeInventorySetting=(Boolean) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWFREEINVENTORY");
        } catch (Exception ex) {
            allowFreeInventorySetting=false;
        }

        try {
            allowReplaceFreeInventorySetting = (Integer) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWREPLACEFREEINVENTORY");
            isDefaultAllowReplaceFreeInventorySetting =ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWREPLACEFREEINVENTORY");
        } catch (Exception ex) {
            allowReplaceFreeInventorySetting =0;
            isDefaultAllowReplaceFreeInventorySetting= true;
        }



        // Widgets are built by initialize before any jbInit method places them. The stock room and
        // ORS tabs are built only for plants that have those modules.
        initialize();
        jbInitIDCodes();
        jbInitDetails();
        jbInitAdditionalInfo();
        // initialize Stock room only if stock room module is licensed for this plant
        if (hasStockRoomModule())
            jbInitStockRoom();
        jbInitScanHistory();
        jbInitEmblems();
        // initialize ORS only if ORS module is licensed for this plant
        if (hasORSModule())
            jbInitORS();

        jbInitBottomToolBar();

        // Each grid panel sits at NORTH of a wrapper, so it keeps its preferred height at the top
        // of its tab.
        JPanel dummyPanel1 = new JPanel(new BorderLayout());
        dummyPanel1.add(detailsPanel, BorderLayout.NORTH);
        JPanel dummyPanel2 = new JPanel(new BorderLayout());
        dummyPanel2.add(additionalInfoPanel, BorderLayout.NORTH);
        tabbedPane = new JTabbedPane();
        tabbedPane.add(dummyPanel1, res.getString("tabDetails"));
        tabbedPane.add(dummyPanel2, res.getString("tabAdditional_Info"));
        if (hasStockRoomModule()) {
            JPanel dummyPanel3 = new JPanel(new BorderLayout());
            dummyPanel3.add(stockRoomPanel, BorderLayout.NORTH);
            tabbedPane.add(dummyPanel3, res.getString("tabStockRoom"));
        }
        tabbedPane.add(scanPanel, res.getString("tabScan_History"));
        tabbedPane.add(emblemPanel, res.getString("titleEmblems"));
        if (hasORSModule()) {
            JPanel dummyPanel4 = new JPanel(new BorderLayout());
            dummyPanel4.add(ORSPanel, BorderLayout.NORTH);
            dummyPanel4.add(historyPanel, BorderLayout.CENTER);
            tabbedPane.add(dummyPanel4, res.getString("tabORS") );
        }

        // add Variable services tab if module VARIABLESERVICES is present
        if (hasVariableServices) {
            // The services table is given a dialog opener that loads the item by primary ID and
            // rebuilds the service charge dialog. Pool value 2 items pass their employment's
            // distribution point and employment; others pass the last distribution point.
            servHistoryTable = new VariableServicesHistoryTable(this){
                protected void openDialog(int option) throws Exception {
                    try {
                        UniqueItem uniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItem( iUniqueItem.getPrimaryID(), false);
                        Product product = uniqueItem.getProduct();
                        WearerEmployment wearerEmployment = null;
                        if (iUniqueItem.getPoolItem() == 2) {
                            wearerEmployment = iUniqueItemNonPool.getWearerEmployment();
                        }

                        //dispose before recreating...
                        if (dlgServiceCharge != null) dlgServiceCharge.dispose();

                        //distinction between non pooled items and uniqueitems
                        if(iUniqueItem.getPoolItem() == 2)  dlgServiceCharge= new TSAppServiceChargeRegistrationDialog(null
                                        , (iUniqueItem.getCustomer()!=null) ? iUniqueItem.getCustomer().getID():-1L
                                        , (iUniqueItem.getDepartment()!=null)?iUniqueItem.getDepartment().getID():-1L
                                        , (iUniqueItemNonPool.getWearerEmployment().getDistributionPoint()!=null)?iUniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID():-1L,
                                        null,
                                        iUniqueItem.isCustomerOwned(),
                                        wearerEmployment, product, uniqueItem);
                        else dlgServiceCharge = new TSAppServiceChargeRegistrationDialog(null
                                        , (iUniqueItem.getCustomer()!=null)?iUniqueItem.getCustomer().getID():-1L
                                        , (iUniqueItem.getDepartment()!=null)?iUniqueItem.getDepartment().getID():-1L
                                        , (iUniqueItem.getLastDistributionPoint() !=null)?iUniqueItem.getLastDistributionPoint().getID():-1L
                                        , null
                                        , iUniqueItem.isCustomerOwned()
                                        , wearerEmployment, product, uniqueItem);
                        populate();
                    } catch (Exception ex) {
                        ExceptionHandler.handle(ex, "");
                    }
                }
            };
            servHistoryTable.setTitle(res.getString("VarServicesHistory"));
            tabbedPane.add(servHistoryTable, res.getString("tabVarServices"));
        }

        JPanel wholePanel = new JPanel(new BorderLayout());
        wholePanel.add(topPanel, BorderLayout.NORTH);
        wholePanel.add(tabbedPane, BorderLayout.CENTER);
        wholePanel.add(bottomToolBar, BorderLayout.SOUTH);

        this.setLayout(new BorderLayout());
        add(wholePanel);
    }

  
    /**
     * Decides whether a secondary ID is configured, then lays out the top panel. The panel ignores
     * background changes when the form is shown from OR pack details.
     */
    protected void jbInitIDCodes() {
        try {
            isSecondaryConfigDefinedPerBU = ProxyAppServer.getInstance().getScanMgr().isSecondaryIdCodeConfigured(1, null);
		} catch (Exception ex) {
			isSecondaryConfigDefinedPerBU = false;
            ExceptionHandler.handle(ex);
		}

        topPanel = new ABSGridBagPanel() {
            @Override
            public void setBackground(Color c) {
            	if (!calledFromORPackDetails) {
            		super.setBackground(c);
            	}
            }
        };
        
        topPanel.addComponent(lblPrimaryID, 1, 1);
        // With a secondary configuration, the primary and secondary fields share the row at half
        // weight each. Without one, the primary field stands alone.
        if (isSecondaryConfigDefinedPerBU) {
            topPanel.addComponent(txtPrimaryID, 1, 2, 1, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            topPanel.addAnchoredComponent(lblSecondaryID, 1, 3, GridBagConstraints.EAST);
            topPanel.addComponent(txtSecondaryID, 1, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 0.0);
        } else {
            topPanel.addComponent(txtPrimaryID, 1, 2, 1, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.VERTICAL, 0.5, 1.0);
        }
        
        int line = 3;
        if (isOverallUniqueID) {
            topPanel.addComponent(lblProcessingBU, line, 1, 1, 1);
            topPanel.addComponent(txtProcessingBU, line, 2, 1, 1);
        }
        if (hasInternalCalcAndOverallUniqueID) {
        	topPanel.addAnchoredComponent(lblInternalProcessingBU, line, 3, GridBagConstraints.EAST);
            topPanel.addComponent(txtInternalProcessingBU, line, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 0.0);
        }
    }

    
	/**
	 * Places the customer field over three columns followed by the info button, or over four
	 * columns without it. Nothing is rebuilt when the state already matches saveInfo.
	 */
	private void addInfoBtn(boolean addInfo) {
    	if (addInfo == saveInfo) {
    		// no action needed, so get out of this method
    		return;
    	}
    	saveInfo = addInfo;
    	detailsPanel.remove(txtCustomer);
    	detailsPanel.remove(btnInfo);
    	if (addInfo) {
    		detailsPanel.addComponent(txtCustomer, 2, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
    		detailsPanel.addAnchoredComponent(btnInfo, 2, 5, GridBagConstraints.EAST);
    	} else {
    		detailsPanel.addComponent(txtCustomer, 2, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
    	}
    	this.repaint();
    }

    
    protected void jbInitDetails() {
        detailsPanel = new ABSGridBagPanel();
        
        // saveInfo starts as true so this first call to addInfoBtn(false) actually places the
        // customer field.
        saveInfo = true;
        addInfoBtn(false);
        
        int nextLine = 1;
        detailsPanel.addFilledComponent(lblUserDetails, nextLine, 1, 5, 1, GridBagConstraints.HORIZONTAL);
        detailsPanel.addFilledComponent(lblStatusStay, nextLine++, 6, 4, 1, GridBagConstraints.HORIZONTAL);

        // start row1 details panel
        detailsPanel.addComponent(lblCustomer, nextLine, 1);
        detailsPanel.addComponent(lblStatus, nextLine, 6);
        detailsPanel.addComponent(txtStatus, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblStatusChangeDate, nextLine, 8);
        detailsPanel.addComponent(dfStatusChangeDate, nextLine++, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row2 details panel
        detailsPanel.addComponent(lblStay, nextLine, 6);
        detailsPanel.addComponent(txtStay, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblStayChangeDate, nextLine, 8);
        detailsPanel.addComponent(dfStayChangeDate, nextLine, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row3 details panel
        detailsPanel.addComponent(lblDepartment, nextLine, 1);
        detailsPanel.addComponent(txtDepartment, nextLine++, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row4 details panel
        if (hasModuleUHFBUFFER) {
        	detailsPanel.addComponent(lblCurrentBuffer, nextLine, 6);
	        detailsPanel.addComponent(txtCurrentBuffer, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
	        detailsPanel.addComponent(lblBufferChangeDate, nextLine, 8);
	        detailsPanel.addComponent(dfBufferChangeDate, nextLine, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        	lblLastReason.setVisible(false);
        	txtLastReason.setVisible(false);
        } else {
	        lblCurrentBuffer.setVisible(false);
	        txtCurrentBuffer.setVisible(false);
	        lblBufferChangeDate.setVisible(false);
        	dfBufferChangeDate.setVisible(false);
        }
        // The last reason shares this grid cell with the buffer row; mapObjectToScreenDetails
        // decides which of the two is visible.
        detailsPanel.addComponent(lblLastReason, nextLine, 6);
        detailsPanel.addComponent(txtLastReason, nextLine, 7, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        
        detailsPanel.addComponent(lblWearer, nextLine, 1);
        detailsPanel.addComponent(txtWearer, nextLine++, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);

        detailsPanel.addComponent(cbPoolItem, nextLine, 6);
        detailsPanel.addComponent(cbCustomerOwned, nextLine, 7, 2, 1);
        detailsPanel.addComponent(lblEndFullRent, nextLine, 9);

        // start row5 details panel
        detailsPanel.addComponent(lblWearerRemark, nextLine, 1);
        detailsPanel.addFilledComponent(txtWearerRemark, nextLine++, 2, 4, 1, GridBagConstraints.HORIZONTAL);

        detailsPanel.addComponent(cbExtraItem, nextLine, 6);
        detailsPanel.addComponent(cbCustomerRelated, nextLine, 7, 2, 1);
        detailsPanel.addComponent(txtEndFullRent, nextLine, 9);

        // start row6 details panel
        detailsPanel.addComponent(lblBankLocker, nextLine, 1);
        detailsPanel.addComponent(txtBank, nextLine, 2);
        detailsPanel.addComponent(txtLocker, nextLine, 3);

        detailsPanel.addAnchoredComponent(lblEmployment, nextLine, 4, GridBagConstraints.EAST);
        detailsPanel.addAnchoredComponent(txtEmployment, nextLine++, 5, GridBagConstraints.EAST);

        // start itemdetails row7 panel
        detailsPanel.addFilledComponent(lblItemDetails, nextLine++, 1, 9, 1, GridBagConstraints.HORIZONTAL);

        // start row8 details panel
        detailsPanel.addComponent(lblProduct, nextLine, 1);
        // The product search field and product combo share one cell, and mapObjectToScreenDetails
        // makes only one of them visible.
        detailsPanel.addComponent(srfProduct, nextLine, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(cmbProduct, nextLine, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblSize, nextLine, 6);
        detailsPanel.addComponent(cmbSize, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblSeq, nextLine, 8);
        detailsPanel.addComponent(txtSeq, nextLine++, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row9 details panel
        detailsPanel.addComponent(lblModification, nextLine, 1);
        detailsPanel.addComponent(txtModification, nextLine, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblFinishingMethod, nextLine, 6);
        detailsPanel.addComponent(txtFinishingMethod, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblGrade, nextLine, 8);
        detailsPanel.addComponent(cmbGrade, nextLine++, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row10 details panel
        detailsPanel.addComponent(lblFlags, nextLine, 1, 5, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        detailsPanel.addComponent(lblRemark, nextLine, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        detailsPanel.addFilledComponent(lblStartDate, nextLine++, 9, 1, 1, GridBagConstraints.HORIZONTAL);
		for (int i = 0; i < 4; i++) {
            detailsPanel.addComponent(lblFlag[i], nextLine + i, 1);
            detailsPanel.addComponent(txtFlag[i], nextLine + i, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            detailsPanel.addComponent(txtRemark[i], nextLine + i, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            detailsPanel.addComponent(txtStartDate[i], nextLine + i, 9);
        }
        // Skips the four flag rows plus one spare row before the message area.
        nextLine += 4 + 1;

        // message area panel
        savColor = detailsPanel.getBackground();
        detailsPanel.addComponent(msgAreaPanel, nextLine, 1, 9, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
    	msgAreaPanel.setVisible(false);
    }

	/**
	 * Shows or hides the message area with the given text and background color.
	 */
	public void setMessagePanelError(String message, boolean visible, Color savColor) {
    	// now display error message
		msgAreaPanel.setVisible(visible);
		txtMessageArea.setText(message);
    	txtMessageArea.setBackground(savColor);
    }

	
	public void setColorMessagePanelError(Color savColor) {
		txtMessageArea.setBackground(savColor);
    }

    private void jbInitBottomToolBar() {
		// Two rows of up to six buttons, filled row by row. The image button is present only with
		// the image viewer module.
		bottomToolBar = new JPanel(new GridLayout(2, 6, 5, 5));

		bottomToolBar.add(btnModify);
		bottomToolBar.add(btnMaintainFlags);
		if (hasImageViewer) bottomToolBar.add(btnImage);
		bottomToolBar.add(btnMarkToReplace);
		bottomToolBar.add(btnPrintCodeLabel);
		bottomToolBar.add(btnPrintNameLabel);

		bottomToolBar.add(btnChangeIDCode);
		bottomToolBar.add(btnAddSecondaryID);
		bottomToolBar.add(btnReturnToStock);
		bottomToolBar.add(btnRepairPointer);
		bottomToolBar.add(btnWearer);
    }

		
 	/**
 	 * Reads SCANBYROUTE and the residual history and UHF buffer modules, then lays out the tab.
 	 * Usage and counters fill columns 1 to 5 and miscellaneous data fills columns 6 to 10, both
 	 * starting from row 1.
 	 */
 	protected void jbInitAdditionalInfo() {
        scanByRoute = false;
        try {
            scanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }   		
	         	
  		hasResidualValueHistory = false;
  		try {
  			hasResidualValueHistory=ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
  		} catch (Exception e) { ExceptionHandler.handle(e); }
  		  	         	
		hasModuleUHFBUFFER = false;
		try {
			hasModuleUHFBUFFER = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UHFBUFFER");
		} catch (Exception e) { ExceptionHandler.handle(e); }
				
 		int index = 1;
 		additionalInfoPanel = new ABSGridBagPanel();

 		additionalInfoPanel.addFilledComponent(lblUsageHistory, index++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblFirstIssue, index, 1);
 		additionalInfoPanel.addFilledComponent(dfFirstIssue, index, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblNoOfIssues, index, 4, 1, 1);
 		additionalInfoPanel.addComponent(txtNoOfIssues, index++, 5, 1, 1);
 		additionalInfoPanel.addComponent(lblLastIssue, index, 1);
 		additionalInfoPanel.addFilledComponent(dfLastIssue, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastScan, index, 1);
 		additionalInfoPanel.addFilledComponent(dfLastScan, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
  		additionalInfoPanel.addComponent(lblPreviousStay, index, 1);
 		additionalInfoPanel.addFilledComponent(txtPreviousStay, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
	    if (hasModuleUHFBUFFER) {
	    	additionalInfoPanel.addComponent(lblPreviousBuffer, index, 1);
	    	additionalInfoPanel.addFilledComponent(txtPreviousBuffer, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
	    }
 		additionalInfoPanel.addComponent(lblPreviousStatus, index, 1);
 		additionalInfoPanel.addFilledComponent(txtPreviousStatus, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastOutScan, index, 1);
 		additionalInfoPanel.addFilledComponent(dfLastOutScan, index++, 2, 2, 1, GridBagConstraints.HORIZONTAL);

 		additionalInfoPanel.addFilledComponent(lblCounters, index++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblThisIssue, index, 2);
 		additionalInfoPanel.addComponent(lblTotal, index++, 3);
 		additionalInfoPanel.addComponent(lblWeeksInCirculation, index, 1);
 		additionalInfoPanel.addComponent(txtThisIssueWeeks, index, 2);
 		additionalInfoPanel.addComponent(txtTotalWeeks, index++, 3);
 		additionalInfoPanel.addComponent(lblNoOfWashes, index, 1);
 		additionalInfoPanel.addComponent(txtThisIssueWashes, index, 2);
 		additionalInfoPanel.addComponent(txtTotalIssueWashes, index++, 3);
 		additionalInfoPanel.addComponent(lblNoOfRewashes, index, 1);
 		additionalInfoPanel.addComponent(txtThisIssueRewashes, index, 2);
 		additionalInfoPanel.addComponent(txtTotalIssueRewashes, index++, 3);
 		additionalInfoPanel.addComponent(lblNoOfRepairs, index, 1);
 		additionalInfoPanel.addComponent(txtThisIssueRepairs, index, 2);
 		additionalInfoPanel.addComponent(txtTotalIssueRepairs, index, 3);
 		additionalInfoPanel.addComponent(btnRepairHistory, index, 4);
 		
 		index = 1;
 		additionalInfoPanel.addFilledComponent(lblMiscellaneous, index++, 6, 5, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblFixedInfoRemark, index, 6);
 		additionalInfoPanel.addFilledComponent(txtFixedInfoRemark, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblWashProcess, index, 6);
 		additionalInfoPanel.addFilledComponent(txtWashProcess, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addFilledComponent(lblResidualValue, index, 6);
 		additionalInfoPanel.addFilledComponent(txtResidualValuePercentage, index, 7);
 		additionalInfoPanel.addFilledComponent(txtResidualValue, index, 8);
 		additionalInfoPanel.addFilledComponent(txtResidualValueCurrency, index, 9);
 		additionalInfoPanel.addFilledComponent(btnDetails, index++, 10, 1, 1, GridBagConstraints.BOTH);
 		additionalInfoPanel.addComponent(lblLastWorkOrder, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastWorkOrder, index, 7, 1, 1, GridBagConstraints.HORIZONTAL);
 		// Without the sorting system the row index still moves on, so the right-hand rows below
 		// keep their positions.
 		if (hasModuleSORTINGSYSTEM) {
 			additionalInfoPanel.addAnchoredComponent(lblSortAdress, index, 8, 1, 1, GridBagConstraints.EAST);
 			additionalInfoPanel.addFilledComponent(txtSortAdress, index++, 9, 2, 1, GridBagConstraints.HORIZONTAL);
 		} else {
 			index++;
 		}
		additionalInfoPanel.addComponent(lblRagReason, index, 6);
		additionalInfoPanel.addFilledComponent(txtRagReason, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
		if (hasModuleUHFBUFFER) {
			additionalInfoPanel.addComponent(lblLastReasonAdditional, index, 6);
			additionalInfoPanel.addFilledComponent(txtLastReasonAdditional, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
		}
 		additionalInfoPanel.addComponent(lblLastDeliveryNote, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastDeliveryNote, index, 7, 2, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblDeliveryDate, index, 9);
 		additionalInfoPanel.addFilledComponent(dfDeliveryDate, index++, 10, 1, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addFilledComponent(lblLastUser, index++, 6, 5, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastCustomer, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastCustomer, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastDepartment, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastDepartment, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastConsumptionPoint, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastConsumptionPoint, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblLastWearer, index, 6);
 		additionalInfoPanel.addFilledComponent(txtLastWearer, index++, 7, 4, 1, GridBagConstraints.HORIZONTAL);
 		// The bundle row appears with either license. The sticker license alone relabels it as
 		// batch and expiration date.
 		hasPrintCrStickerLicense = hasPrintCrSticker();
		hasUniqueBundleLicense = hasUniqueBundleLicense();
       	if (hasPrintCrStickerLicense && !hasUniqueBundleLicense) {
       		lblLastBundle.setText(res.getString("lblCrSticker_Batch"));
       		lblBundleDate.setText(res.getString("lblCrSticker_ExpirationDate"));
       	}
 		if (hasUniqueBundleLicense || hasPrintCrStickerLicense) {	
 			additionalInfoPanel.addComponent(lblLastBundle, index, 6);
 			additionalInfoPanel.addFilledComponent(txtLastBundle, index, 7, 2, 1, GridBagConstraints.HORIZONTAL);
 			additionalInfoPanel.addComponent(lblBundleDate, index, 9);
 			additionalInfoPanel.addFilledComponent(dfBundleDate, index++, 10, 1, 1, GridBagConstraints.HORIZONTAL);
 		}
		
 		// The modification labels and combos go one row below the last used right-hand row.
 		index++;
 		additionalInfoPanel.addComponent(lblModification1, index, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(lblModification2, index, 5, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addFilledComponent(lblModification3, index++, 8, 3, 1, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(cmbModifications[0], index, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(cmbModifications[1], index, 5, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 		additionalInfoPanel.addComponent(cmbModifications[2], index++, 8, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
 	}

	/**
	 * Reads MATSTORAGE and SUPPLDELNOENTRYRECEIVEPO, then lays out purchase data, actual stock and
	 * on-stock information in columns 1 to 4, and the last user block in columns 5 and 6.
	 */
	protected void jbInitStockRoom() {
		hasMATSTORAGE = false;
		try {
			hasMATSTORAGE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE");
		} catch (Exception e) { 
			hasMATSTORAGE = false;
			ExceptionHandler.handleWithLogOnly(e, "Cannot determine existence of MAGMODULE");
		}
		settingSUPPLDELNOENTRYRECEIVEPO = 0;
		try {
			settingSUPPLDELNOENTRYRECEIVEPO = ProxyAppServer.getInstance().getIntegerSettingValue("SUPPLDELNOENTRYRECEIVEPO");
		} catch (Exception e) { 
			ExceptionHandler.handleWithLogOnly(e,"");
		}
 		stockRoomPanel = new ABSGridBagPanel();
 		stockRoomPanel.addFilledComponent(lblGeneralStockInfo, 1, 1, 4, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblPurchaseDate, 2, 1);
 		stockRoomPanel.addFilledComponent(dfPurchaseDate, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addAnchoredComponent(lblOrderNo, 2, 3, GridBagConstraints.EAST);
 		stockRoomPanel.addFilledComponent(txtOrderNo, 2, 4, 1, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblPurchasePrice, 3, 1);
 		stockRoomPanel.addComponent(txtPurchasePrice, 3, 2);
 		stockRoomPanel.addComponent(txtPurchasePriceCurrency, 3, 3);
 		stockRoomPanel.addComponent(lblSupplier, 4, 1);
 		stockRoomPanel.addComponent(txtSupplier, 4, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 		stockRoomPanel.addComponent(lblTotalWeeksOnStock, 5, 1);
 		stockRoomPanel.addComponent(txtTotalWeeksOnStock, 5, 2);
 		
 		// SUPPLDELNOENTRYRECEIVEPO
 		stockRoomPanel.addAnchoredComponent(lblExtReference, 5, 3, GridBagConstraints.EAST);
 		stockRoomPanel.addFilledComponent(txtExtReference, 5, 4, 1, 1, GridBagConstraints.HORIZONTAL);	
 		// The external reference row is placed in every case but visible only when the setting is
 		// above 0.
 		lblExtReference.setVisible(settingSUPPLDELNOENTRYRECEIVEPO > 0);
 		txtExtReference.setVisible(settingSUPPLDELNOENTRYRECEIVEPO > 0);
 		// SUPPLDELNOENTRYRECEIVEPO
 		
 		if (useStockRoomLocationArea == 0) {
 			stockRoomPanel.addFilledComponent(lblActualStockInfo, 6, 1, 4, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblStockRoom, 7, 1);
 			stockRoomPanel.addFilledComponent(cmbStockRoom, 7, 2, 3, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblRow, 8, 1);
 			stockRoomPanel.addComponent(txtRow, 8, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addComponent(txtLocation, 8, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addFilledComponent(btnRowLocation, 9, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		} else {
 			stockRoomPanel.addFilledComponent(lblActualStockInfo, 6, 1, 4, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblStockRoom, 7, 1);
 			stockRoomPanel.addFilledComponent(cmbStockRoom, 7, 2, 3, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblRow, 8, 1);
 			stockRoomPanel.addComponent(txtArea, 8, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addComponent(txtRow, 8, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addComponent(txtLocation, 8, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 			stockRoomPanel.addFilledComponent(btnRowLocation, 9, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		} 
		
		boolean hasPRINTSTOCKRECEPTIONSTICKERS = false;
		try {
			hasPRINTSTOCKRECEPTIONSTICKERS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"PRINTSTOCKRECEPTIONSTICKERS");
		} catch (Exception ex) {
			hasPRINTSTOCKRECEPTIONSTICKERS = false;
		}
		// The reception sticker button is placed only with the PRINTSTOCKRECEPTIONSTICKERS module.
		if (hasPRINTSTOCKRECEPTIONSTICKERS) {
			stockRoomPanel.addFilledComponent(btnPrintStockReceptionSticker, 9, 4, 1, 1, GridBagConstraints.HORIZONTAL);
		}
				
 		stockRoomPanel.addComponent(lblOnStockSince, 10, 1);
 		stockRoomPanel.addFilledComponent(dfOnStockSince, 10, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblWeeksOnStock, 11, 1);
 		stockRoomPanel.addFilledComponent(txtWeeksOnStock, 11, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		// deposit stock location
 		if (hasDepositStockModule()) {
 			stockRoomPanel.addComponent(lblDepositStockLocation, 12, 1);
 			stockRoomPanel.addFilledComponent(txtDepositStockLocation, 12, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 		}
 		if (hasMATSTORAGE) {
 			stockRoomPanel.addComponent(lblActiveStockUniqueID, 13, 1);
 			stockRoomPanel.addFilledComponent(txtActiveStockUniqueID, 13, 2, 3, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addComponent(lblSectionLocation, 14, 1);
 			stockRoomPanel.addFilledComponent(txtSection, 14, 2, 2, 1, GridBagConstraints.HORIZONTAL);
 			stockRoomPanel.addFilledComponent(txtActiveLocation, 14, 4, 1, 1, GridBagConstraints.HORIZONTAL);
 		}
 		
 		stockRoomPanel.addFilledComponent(lblLastUser2, 1, 5, 2, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblLastCustomer2, 2, 5);
 		stockRoomPanel.addFilledComponent(txtLastCustomer2, 2, 6, 1, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblLastDepartment2, 3, 5);
 		stockRoomPanel.addFilledComponent(txtLastDepartment2, 3, 6, 1, 1, GridBagConstraints.HORIZONTAL);
 		stockRoomPanel.addComponent(lblLastConsumptionPoint2, 4, 5);
 		stockRoomPanel.addComponent(txtLastConsumptionPoint2, 4, 6, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
 		stockRoomPanel.addComponent(lblLastWearer2, 5, 5);
 		stockRoomPanel.addFilledComponent(txtLastWearer2, 5, 6, 1, 1, GridBagConstraints.HORIZONTAL);
	}

 	protected void jbInitORS(){
 		ORSPanel = new ABSGridBagPanel();
 		ORSPanel.addFilledComponent(lblPackInfo, 1, 1, 7, 1, GridBagConstraints.HORIZONTAL);
 		ORSPanel.addComponent(lblLastPack, 2, 1);
 		ORSPanel.addComponent(txtPackID, 2, 2);
 		ORSPanel.addComponent(txtPackCodeDesc, 2, 3);
 		ORSPanel.addComponent(btnORDetails, 2, 6, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, 0.0, 0.0);

 		ORSPanel.addComponent(lblPackStay, 3, 1);
 		ORSPanel.addComponent(txtPackStayCodeDesc, 3, 2, 2, 1);
 		ORSPanel.addComponent(lblORStatus, 3, 4, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0.0, 0.0);
 		ORSPanel.addComponent(txtStatusCodeDesc, 3, 5, 2, 1);
 	
 		historyPanel = new JPanel(new BorderLayout());
	 	historyPanel.add(ORHistoryTable, BorderLayout.CENTER);
	}

	protected void jbInitScanHistory() {
 		scanPanel = new JPanel(new BorderLayout());
		scanPanel.add(scanTable, BorderLayout.CENTER);
	}

	
	protected void jbInitEmblems(){
		emblemPanel = new JPanel(new BorderLayout());
		emblemPanel.add(emblemTable, BorderLayout.CENTER);
	}


    
    /**
     * Additional validation prior to calling the server
     */
    @Override
    protected boolean validateObject() {
    	// check non-db rules
        if (!super.validateObject()){
            // Checks stop at the first failure, in this order: base rules, product, size, grade, a
            // stock location for status code 10, the adjustment reason dialog, and finally the
            // PSPOOS location type rule.
            return false;
        }
        // validate product (for Ragged item is a required field)
        if (crtProduct == null){
            JOptionPane.showMessageDialog(this, res.getString("msgProduct"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // validate size.
        if (this.cmbSize.getSelectedItem() == null){
            JOptionPane.showMessageDialog(this, res.getString("msgSize"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // validate grade.
        if (this.cmbGrade.getSelectedItem() == null){
            JOptionPane.showMessageDialog(this, res.getString("msgGrade"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // force row, code, location - stock room
        if ( hasStockRoomModule() && iUniqueItem.getStatus().getCode().equals("10")){
            // Only status code 10 items need a chosen first location and a selected stock room.
            if (stockRoomLocations==null || stockRoomLocations.size() <= 0 || stockRoomLocations.get(0) == null || cmbStockRoom.getSelectedItem() == null){
                JOptionPane.showMessageDialog(this, res.getString("msgStockRoomLoc"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE );
                refreshRowCodeLocation = false;
                return false;
            }
        }
        // force selecting a reason code
        if ( (adjustmentReasonCode = getAdjustmentReason()) == null ){
            // A cancelled reason dialog gives null, which stops the save.
            return false;
        }
        // the screen is mapped to the item before these checks (JDataEntryPanel.storeRecord): the reason asked here goes with it
        if (getCurrentObject() instanceof UniqueItem) {
            ((UniqueItem) getCurrentObject()).getUniqueItemFixedInfo().setReasonCode(adjustmentReasonCode);
        }
        if ( hasPSPOOSModule() && stockRoomLocations != null && stockRoomLocations.size() > 0){
            // Only the first stock room location is checked, and only when a location exists.
            StockRoomLocation srl = (StockRoomLocation) stockRoomLocations.get(0);
            try {
                srl = (StockRoomLocation) ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(srl.getID(), StockRoomLocation.class);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                ex.printStackTrace();
                return true;  // do not prevent form saving when the location cannot be loaded
            }

            // The location is loaded fresh so its type is current. Restriction 3 allows only
            // location type 11. Restriction 4 also allows a picking location.
            if(restrictionChangeStockLocation == 3 // as BLOCK
                    && srl.getLocationType().getID() != 11L){
                JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlock"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE );
                return false;
            }
            if(restrictionChangeStockLocation == 4 // as PICK
                    && srl.getLocationType().getID() != 11L
                    && !srl.getLocationType().isPickingLocation() ){
                JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlockOrPicking"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE );
                return false;
            }
        }
        return true;
    }

    
    /**
     * Allows the user to select a reason code, when
     * information is changed on the form
     * @return The adjustment reason
     */
    protected ReasonCode getAdjustmentReason() {
        // Shows the reason dialog and returns the chosen reason. Status code 10 and pool value 1
        // items may add a flag in it. Other items may not, but a flag returned by the dialog is
        // merged into the item's flag list, and an existing equal flag is replaced and marked with
        // update flag U.
        if (adjustmentReasonUniqueItemDialog != null)
            adjustmentReasonUniqueItemDialog.dispose();
        if (iUniqueItem.getStatus().getCode().equals("10") || iUniqueItem.getPoolItem() == 1){
            adjustmentReasonUniqueItemDialog = new AdjustmentReasonUniqueItemDialog(getParentFrame());
            adjustmentReasonUniqueItemDialog.setObject(getCurrentObject());
            adjustmentReasonUniqueItemDialog.setDisableAddFlag(false);
            adjustmentReasonUniqueItemDialog.setVisible(true);
        } else {
            UniqueItem uinp;
            uinp = ((UniqueItem)   getObject());
            adjustmentReasonUniqueItemDialog = new AdjustmentReasonUniqueItemDialog(getParentFrame());
            adjustmentReasonUniqueItemDialog.setObject(getCurrentObject());// not really OK to pass the current object because has not been modified on the screen yet
            adjustmentReasonUniqueItemDialog.setDisableAddFlag(true);
            adjustmentReasonUniqueItemDialog.setVisible(true);
            UniqueItemFlag uif = adjustmentReasonUniqueItemDialog.getUniqueItemFlag();
            ArrayList uniqueItemFlagList = uinp.getAllUniqueItemFlags();
            boolean bContains = false; // check if contains uif
            // A new flag is appended to the list, or starts a new list. A flag already in the list
            // is replaced below.
            if (  uif != null  ) {
                if (  uniqueItemFlagList != null  ) {
                    if (  !uniqueItemFlagList.contains(uif)  ) {
                        uniqueItemFlagList.add(uif);
                    } else bContains = true;
                } else {
                    uniqueItemFlagList = new ArrayList();
                    uniqueItemFlagList.add(uif);
                }

            }
            uinp.setAllUniqueItemFlags(uniqueItemFlagList);
            if (  bContains  ) {
                // replace the existing flag with the selected one, marked for update
                for (Iterator it = uniqueItemFlagList.iterator(); it.hasNext(); ) {
                    UniqueItemFlag uif1 =   (UniqueItemFlag)   it.next();
                    if ((uif1.getID() == uif.getID()) && (uif1.getUniqueItemID() == uif.getUniqueItemID())) {
                        uniqueItemFlagList.remove(uif1);
                        uif.setDbFlag('U');
                        uniqueItemFlagList.add(uif);
                        break;
                    }
                }
            }
            // Same return as below; this branch differs only in the flag handling.
            return (adjustmentReasonUniqueItemDialog.getSelectedReasonCode());
        }
        return adjustmentReasonUniqueItemDialog.getSelectedReasonCode();
    }

    @Override
    public void repopulateCombos() {
        // The stock room combo is refreshed for the current business unit along with the base
        // combos.
        super.repopulateCombos();
        if ( cmbStockRoom != null){
            cmbStockRoom.refreshCurrentBU();
        }
    }

    public void setCalledFromORPackDetails(boolean calledFromORPackDetails) {
        this.calledFromORPackDetails = calledFromORPackDetails;
    }

    public boolean isCalledFromORPackDetails() {
        return calledFromORPackDetails;
    }

    /**
     * Colors the image button to show whether the current item has images
     */
    public void updateNumberOfImagesPerItem(int numberOfImages) {
        if ( !hasImageViewer ) return;

        btnImage.setForeground( numberOfImages > 0 ? Color.BLUE
                : (btnImage.isEnabled()? SAV_FG : SAV_FG_DISABLED) );
    }

    /**
     * A ragged item starts undo rag, unless a unique item with the same primary ID already exists
     * in this business unit. Any other item switches the form to mode 2, clears all tab populated
     * flags so each tab remaps under the edit rules, and lets the parent form switch too.
     */
    public void actionModify() {
        if ( getCurrentObject() instanceof RaggedItem ){
            try  {
                RaggedItem ri = (RaggedItem) getObject();
                boolean existsUI = ProxyAppServer.getInstance().getScanMgr().uniqueItemExists(ri.getPrimaryID(), ABSSettings.getCurrentBusinessUnit().getID() );
                if (existsUI){
                    JOptionPane.showMessageDialog(this, res.getString("IDCodeAlreadyExists") + ABSSettings.getCurrentBusinessUnit().getCode() + "!", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (dialogUndoRag!=null) {
                    dialogUndoRag.dispose();
                }
                dialogUndoRag = new UniqueItemsUndoRagForm(getParentFrame(), ri);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            return;
        }

	    // The parent form enters mode 2 before the populated flags are reset.
	    getParentDataEntryForm().setMode(2);
        btnModify.setEnabled(false);
		detailsTabPopulated = false;
		addInfoTabPopulated = false;
		stockRoomTabPopulated = false;
		ORSTabPopulated = false;
		scanTabPopulated = false;
        emblemTabPopulated = false;
        // refresh size combo box
        if (enableEditing(true)){
            cmbSize.refresh(crtProduct.getID());
        }

        // let the parent form switch to modify mode
        if ( getParentDataEntryForm()  != null ){
            // A UniqueItemForm parent runs its own modify. A JDataEntryDialog parent reloads the
            // item and maps it here directly with editing enabled.
            if ( getParentDataEntryForm() instanceof UniqueItemForm){
                ((UniqueItemForm) getParentDataEntryForm()).actionModify();
            } else if (getParentDataEntryForm() instanceof JDataEntryDialog){
                    setMode(2);
                    PersistentObject obj= null;
                    try {
                        obj = load( getObject().getID() );
                    } catch (Exception e) {
                    }
                    mapObjectToScreen(obj);
                    setEnabled(true);
                    setSomethingChanged(false);
            }
        }
        setSomethingChanged(false);

        // force RAG color for these fields, when OOS
        if ( iUniqueItemFixedInfo != null && iUniqueItemFixedInfo instanceof UniqueItemFixedInfo ){
            if ( ((UniqueItemFixedInfo)iUniqueItemFixedInfo).isOutOfService() ){
                colorFieldsForOOSAndDenySaving();
            }
        }
    }

    
    /**
     * Only when the batch job module is present and CHECKWOREPLACEMENT equals 1: asks the server
     * about incomplete work orders for this item and lets the user cancel. Returns false only when
     * the user answers No or closes the question.
     */
    private boolean bnlCheckBeforeReplace( UniqueItem uniqueItem ){
        boolean b = true;
        if( hasBatchJob && sysSettingCheckWoReplacement == 1 ){
            // if has outstanding Work Orders on this garment
            // give user the option to decide whether to process the action or not
            
            // create a pseudo DTO to pass to the server
			// this will only contain 1 item, selected on the row
			ArrayList data = new ArrayList(1);
			// The server expects a list of wearer product DTOs, here holding only this item.
			DTOWearerProduct d =
				GarmentPerWearerTable.createDtoWearerProduct(uniqueItem);
			data.add(d);


            try {
                b = ProxyAppServer.getInstance().getContractMgr().existsNotCompletedWorkOrders(data);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            
            if( b ){
                int ret = JOptionPane.showConfirmDialog(this,
                        res.getString("msgOutstandingWorkOrdersForUnique1") + "\n" + res.getString("msgOutstandingWorkOrders2"),
			            res.getString("msgWarning"), JOptionPane.YES_NO_OPTION );
                if ( ret == JOptionPane.NO_OPTION || ret == JOptionPane.CLOSED_OPTION )
                    return false;
            }
        }
        
        return true;
    }

     /**
      * Recreates the image dialog for every call, discarding the old one. Menu use may record
      * images; the read-only callers may only view. Customer, wearer, distribution point, product
      * and size are taken from whichever item type is shown.
      */
     public void openImageDialog() {
           try {
               if ( dlgImageViewerAndRecorder != null ) {
                   dlgImageViewerAndRecorder.dispose();
                   dlgImageViewerAndRecorder = null;
               }

               PersistentObject po = getCurrentObject();
               if (po == null) return;

               boolean startedFromMenu = (!calledFromGarmentsPerWearer && !calledFromUniqueItemsInquiry );

               // the dialog is recreated on every use
               dlgImageViewerAndRecorder = new DialogImageViewerAndRecorder(getParentFrame(),
                       this,
                       startedFromMenu ? DialogImageViewerAndRecorder.Mode.VIEW_AND_RECORDER : DialogImageViewerAndRecorder.Mode.VIEW_ONLY,
                       DialogImageViewerAndRecorder.ScreenMode.NORMAL_CLIENT, DialogImageViewerAndRecorder.PackageType.GARMENT,
                           po.getID()
                       );

               Customer customer = null;
               Wearer wearer = null;
               boolean isPoolItem = false;
               DistributionPoint distributionPoint = null;
               Product product = null;
               SizeDefinition size = null;
               String primaryId = null;
               if (po instanceof UniqueItem) {
                   UniqueItem ui = (UniqueItem)po;
                   customer = ui.getCustomer();
                   product = ui.getProduct();
                   size = ui.getSizeDefinition();
                   primaryId = ui.getPrimaryID();
                   if (po instanceof UniqueItemPool) {
                       UniqueItemPool uip = (UniqueItemPool)po;
                       isPoolItem = true;
                       distributionPoint = uip.getDistributionPoint();
                   }
                   if (po instanceof UniqueItemNonPool) {
                       UniqueItemNonPool uinp = (UniqueItemNonPool)po;
                       wearer = uinp.getWearerEmployment().getWearer();
                   }
               }
               if (po instanceof RaggedItem) {
                   RaggedItem ri = (RaggedItem)po;
                   customer = ri.getCustomer();
                   wearer = (ri.getWearerEmployment() == null) ? null : ri.getWearerEmployment().getWearer();
                   product = ri.getProduct();
                   size = ri.getSizeDefinition();
                   primaryId = ri.getPrimaryID();
               }


               dlgImageViewerAndRecorder.showDialog(primaryId,
                       customer, isPoolItem, distributionPoint, wearer, null, // no CWW record at the moment
                       product,
                       size );


           } catch (Exception ex) {
               ExceptionHandler.handle(ex);
           }
     }

    /**
     * Puts the cursor in the ID code field, if it is enabled
     */
    public void grabFocusOnIDCodeField() {
        // Focus is moved only when the field is enabled, as it is locked while a dialog owns the
        // scanner.
        if (txtPrimaryID.isEnabled()){
            txtPrimaryID.requestFocus();
        }
    }

    /**
     * Reopens the scanner ports and unlocks the ID field. Nothing happens for read-only callers or
     * while the parent form is in mode 2, so an edit cannot be replaced by a new scan.
     */
    public void openComports() throws Exception {
        if ( calledFromGarmentsPerWearer || calledFromUniqueItemsInquiry ) return;

        if ( getParentDataEntryForm() != null && getParentDataEntryForm().getMode() == 2 )
            return;

        txtPrimaryID.openComPorts();
        txtPrimaryID.setEditable(true);
        txtPrimaryID.setEnabled(true);
        grabFocusOnIDCodeField();
        txtPrimaryID.requestFocus();

    }

    /**
     * Closes the scanner ports, ignoring failures, and locks the ID field. Issue dialogs and their
     * forms are disposed and their references cleared.
     */
    public void closeComports() {
        try {
            txtPrimaryID.closeComPorts();
        } catch (Exception e) {
        }
        txtPrimaryID.setEditable(false);
        txtPrimaryID.setEnabled(false);

        if (nonPoolDirectIssueDialog != null) {
            nonPoolDirectIssueDialog.dispose();
        }
        if (nonPoolDirectIssueForm != null) {
            nonPoolDirectIssueForm.actionDestroy();
        }
        if (nonPoolStockIssueDialog != null) {
            nonPoolStockIssueDialog.dispose();
        }
        if (nonPoolStockIssueForm != null) {
            nonPoolStockIssueForm.actionDestroy();
        }
        nonPoolDirectIssueDialog = null;
        nonPoolDirectIssueForm = null;
        nonPoolStockIssueDialog = null;
        nonPoolStockIssueForm = null;
    }

    /**
     * Called when a child dialog ends: reopens the ports and recomputes the toolbar, showing a
     * dialog if the ports cannot be opened.
     */
    public void reenable() {
        try {
            openComports();
            refreshBottomToolBar(getCurrentObject());
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgComports_cannot_be"));
        }
    }

    /**
     * Opens the work order dialog for replacing this non-pool item's wearer inventory. Cancel and
     * OK both reenable this form, and OK also disables return to stock. The OK-and-issue button is
     * hidden for the garments per wearer caller.
     */
    public void markToReplaceAction() {

	    try {
            UniqueItem uniqueItem = ((UniqueItem)   getObject());
            Customer customer = uniqueItem.getCustomer();
            Wearer wearer = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer();
        
            ArrayList wearerInventories = new ArrayList();
            wearerInventories.add(((UniqueItemNonPool) uniqueItem).getWearerInventory());
            if (dialogGenerateWorkOrder != null){
                dialogGenerateWorkOrder.dispose();
            }

            // Example: ALLOWFREEINVENTORY true, a free extra garment and ALLOWREPLACEFREEINVENTORY
            // 1 taken from the default both allow and preselect free inventory. The same with a
            // value set explicitly allows it but leaves it unselected.
            boolean generateFreeInventory = false;
            boolean allowFreeInventory = false;
            if(allowFreeInventorySetting && ((UniqueItemNonPool) uniqueItem).isFreeExtraGarment() 
                    && allowReplaceFreeInventorySetting == 1 ){
                allowFreeInventory = true;
                if ( isDefaultAllowReplaceFreeInventorySetting )
                    generateFreeInventory = true;
                else
                    generateFreeInventory = false;
            }
        
            dialogGenerateWorkOrder = new GenerateWorkOrderForm(getParentFrame(), null, 
                null, true, generateFreeInventory, allowFreeInventory, false , false , null, wearerInventories, false, null, false, null, true, true,
                    true, true, allowFreeInventory ){
                @Override
                public void actionCancel(){
                    super.actionCancel();
                    JUniqueItem.this.reenable();
                }
                @Override
                public boolean actionOk(){
                    boolean ret = super.actionOk();
                    JUniqueItem.this.reenable();
                    JUniqueItem.this.btnReturnToStock.setEnabled(false);
                    return ret;
                }
            };


            dialogGenerateWorkOrder.setReplacementRenewal(this,customer, wearer);
            dialogGenerateWorkOrder.setAttributesForRequestedDate( ((UniqueItemNonPool) uniqueItem).getWearerEmployment() );

            if ( calledFromGarmentsPerWearer){
                dialogGenerateWorkOrder.getBtnOkAndIssue().setVisible(false);
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    
    /**
     * Builds one replacement selection from the current non-pool item, with its employment,
     * product, size, finishing method, unique ID and wearer inventory (-1 when none). A
     * ReplaceThread then generates the work orders in the background.
     */
    public void startReplace(String customerReference, Date orderedDate,
            Date requestedDate, ReasonCode reasonCode, int deliverFrom, 
            boolean customerOwned, boolean customerRelated, int activateFlag,
            boolean printWorkOrders, String remark, long stockroomID, 
            boolean isExpressOrder, long priorityID, long workOrderReferenceNumberID, 
            ReasonCode reasonCodeFreeOfCharge ){

        try {
            ArrayList selections = new ArrayList();
            UniqueItemNonPool uinp = ((UniqueItemNonPool)   getObject());
            ReplacementRenewal rr = new ReplacementRenewal();
            rr.setWearerEmployment(uinp.getWearerEmployment());
            rr.setEmploymentNr(uinp.getWearerEmployment().getSequenceNumber());
            rr.setProduct(uinp.getProduct());
            rr.setSize(uinp.getSizeDefinition());
            rr.setFinishingMethod(uinp.getFinishingMethod());
            rr.setStartDate(orderedDate);
            rr.addUniqueID(((UniqueItemNonPool)   getObject()).getID());
            rr.setWearerInventoryId ( uinp.getWearerInventory() != null? uinp.getWearerInventory().getID() : -1 );
                selections.add(rr);
            new ReplaceThread(selections, uinp.getCustomer().getID(),
                false, customerReference, orderedDate, requestedDate, reasonCode,
                deliverFrom, customerOwned, customerRelated, activateFlag,
                printWorkOrders, remark, stockroomID,
                isExpressOrder, priorityID, workOrderReferenceNumberID, uinp.getBusinessUnit(), reasonCodeFreeOfCharge).start();

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Opens the repair pointer dialog for the item, with the scanner ports closed and the toolbar
     * disabled. The finally block always reopens the ports and recomputes the toolbar.
     */
    public void repairPointerAction(){
        try {
		    UniqueItem uniqueItem = ((UniqueItem)   getObject());

            JRepairPointerDialog dlgg = new JRepairPointerDialog(getParentFrame(),
                    false,
                    (String)null,
				    txtPrimaryID!=null? txtPrimaryID.getText() : (String)null );

            dlgg.setLocationRelativeTo(getParentFrame());

    		closeComports();        	// close all ports connected with the CRT form
            setEnableBottomToolBar(false);// make all CRT buttons disabled while dlg is open

            dlgg.prepareToScan();
            dlgg.showRepairs(uniqueItem.getPrimaryID());
            dlgg.setVisible(true); //  modal dialog;
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex,res.getString("msgCannot_open_picture_"));
        } finally{
            try {
                openComports();
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex,res.getString("msgComports_cannot_be"));
            }
            refreshBottomToolBar(getObject());
        }
	}

    /**
     * Opens the change ID code dialog with the primary and secondary configurations and the code
     * label printer. The dialog reports single read support. Ports and toolbar are restored in
     * finally, whether or not the dialog could be built.
     */
    public void changeIDCode(){
        try {
            closeComports();

            btnChangeIDCode.setEnabled(false);

            changeIDCodeForm = new ChangeIDCode(getParentFrame(),
                    this,
                    primaryConfigurations,
                    (UniqueItem)   getObject(),
                    codeLabelPrinter,
                    secondaryConfigurations ){
            protected boolean hasSingleReadSupport() {
                    return true;
            }
        };
            changeIDCodeForm.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        } catch (Exception ex) {
           ExceptionHandler.handleWithDialog(ex,res.getString("msgCannot_close_comports"));
        } finally{
            try {
                openComports();
                refreshBottomToolBar(getObject());
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex,res.getString("msgCannot_open_comports_"));
            }
            grabFocusOnIDCodeField();
        }
    }

	
	/**
	 * Permite mentenance-ul asocierilor cu UniqueItemFlag-urile.
	 *
	 */
	private void maintainFlags(){
		try{
			if (dataEntryDialogFlags == null)
				dataEntryDialogFlags = new UniqueItemFlagsDialog(this, calledFromUniqueItemsInquiry?0:getAccessLevel());
			dataEntryDialogFlags.setVisible(true);
			UniqueItem uniqueItem = (UniqueItem)getCurrentObject();
			dataEntryDialogFlags.setParentObject(uniqueItem);
		}catch (Exception exx){
			ExceptionHandler.handle(exx);
		}
	}

	
	/**
	 * Opens the add secondary ID dialog for the current item. Ports and toolbar are restored in
	 * finally.
	 */
	public void addSecondaryID(){
		try{
			closeComports();
			btnAddSecondaryID.setEnabled(false);
			addSecondaryIDCodeForm = new AddSecondaryIDCode(this.getParentFrame(),this,secondaryConfigurations, (UniqueItem)getObject(), codeLabelPrinter, false);
			addSecondaryIDCodeForm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}catch (Exception e){
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_close_comports"));
		}finally{
			try{
				openComports();
				refreshBottomToolBar(getObject());
			}catch (Exception ex){
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports_"));
			}
		}
	}

	/**
	 * Opens the non-modal return to stock dialog for the current item, building it the first time.
	 * Hiding the dialog reloads the item, resets both sets of ports and refreshes the toolbar. If
	 * the item is refused, ports and focus are restored here and nothing is shown.
	 */
	public void returnToStockAction(){
		setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
		boolean firstTime = false;
		UniqueItem uniqueItem = (UniqueItem)getObject();
		if (returnToStockDialog == null){
			returnToStockDialog = new JDialog(this.getParentFrame(), "Return to Stock", false){
				public void setVisible(boolean visible)
				{
					super.setVisible(visible);
					if(!visible)
					{
						try
						{
							setCurrentObject(load(getObject().getID()));
							jReturnToStock.closeCOMPorts();
							closeComports();
							openComports();
							refreshBottomToolBar(getObject());
						}
						catch (Exception ex)
						{
							ExceptionHandler.handle(ex);
						}
					}
				}							
			};
			ReturnToStockForm returnToStockform = new ReturnToStockForm((java.awt.Frame)returnToStockDialog.getParent());
			jReturnToStock = (JReturnToStock)returnToStockform.getPresentationObject();
			jReturnToStock.setParentDialog(returnToStockDialog);
			returnToStockDialog.getContentPane().setLayout(new java.awt.BorderLayout());
			returnToStockDialog.getContentPane().add(jReturnToStock, BorderLayout.CENTER);
			returnToStockDialog.setModal(false);
			firstTime = true;
		}
		// The item is handed over before the dialog is shown, so a refused item never opens it.
		boolean ok = jReturnToStock.setUniqueItemFromMaintainUnique(uniqueItem);
		if (!ok){
			try{
				setCursor(Cursor.getDefaultCursor());
				 openComports();
				 refreshBottomToolBar(getObject());
			}catch (Exception ex){
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports_"));
			}
			grabFocusOnIDCodeField();
			return;
		}
		// The dialog is centred on the parent frame only the first time; later opens keep its
		// position.
		returnToStockDialog.pack();
		if (firstTime)
			returnToStockDialog.setLocationRelativeTo(getParentFrame());
		returnToStockDialog.setModal(false);
		returnToStockDialog.setVisible(true);
// Set the flags to the returnToStock screen.
		((ReturnToStockForm) jReturnToStock.getParentDataEntryForm()).showFlags(uniqueItem.getAllUniqueItemFlags());

		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Opens a fresh wearer window for the item's employment, disposing any earlier one. Showing
	 * the window opens the ports and hiding it closes them. Closing it sets JWearers.master and
	 * WearerForm.fromMainFrame to true, then reloads the item and refreshes the toolbar.
	 */
	public void wearerFormAction(){
		setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
		UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool)getObject();
		long wearerEmplID = uniqueItemNonPool.getWearerEmployment().getID();
		if(addWearerFrame != null){
			addWearerFrame.dispose();
		}
		addWearerFrame = new JFrame(res.getString("Wearer"))
		{
			protected void processWindowEvent(WindowEvent e)
			{
				super.processWindowEvent(e);
				if (e.getID() == WindowEvent.WINDOW_CLOSING)
				{
					JWearers.master = true;
					WearerForm.fromMainFrame = true;
					setVisible(false);
					dispose();
					try{
						if (getObject() != null)
							setCurrentObject(load(getObject().getID()));
						refreshBottomToolBar(getObject());
					}catch (Exception ex){
						ExceptionHandler.handle(ex);
					}
				}
			}
			public void setVisible(boolean visible)
			{
				if(!visible)
				{
					closeComports();
				}
				else
				{
					try
					{
						openComports();
					}
					catch (Exception e)
					{
						ExceptionHandler.handle(e);
					}
				}
				super.setVisible(visible);
			}
		};
		addWearerFrame.setIconImage(MainFrame.getInstance().getIconImage());
		JPanel contentPane = (JPanel) addWearerFrame.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
		contentPane.setLayout(new BorderLayout());
		wearerForm = new OneWearerForm(1, addWearerFrame);
		try
		{
			// An employment ID of 0 or less opens the wearer form empty.
			if (wearerEmplID > 0)
				wearerForm.openWearerEmployment(wearerEmplID);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleWithDialog(e, "Cannot open Wearer form!");
		}

		contentPane.add(wearerForm);
		addWearerFrame.pack();
		wearerForm.enableSaveExitButtons(false);
		wearerForm.getPresentationObject().setSomethingChanged(false);
		wearerForm.btnCancel.setEnabled(true);
		// The fixed size is set after pack, so it replaces the packed size.
		addWearerFrame.setSize(new Dimension(780, 570));
		addWearerFrame.setLocationRelativeTo(getParentFrame());
		addWearerFrame.setVisible(true);

		setCursor(Cursor.getDefaultCursor());
	}

	
	/**
	 * Reads the new primary ID from the server after a change, and writes it to the item and the
	 * field. If that fails, the field keeps its text.
	 */
	public void refreshAfterChangingIDCode()
	{
		if (getObject() == null)
			return;
		String primaryIDCode = txtPrimaryID.getText();
		try
		{
			primaryIDCode = ProxyAppServer.getInstance().getScanMgr().getPrimaryOrSecondaryID(getObject().getID(), true);
			((UniqueItem)getObject()).setPrimaryID(primaryIDCode);
			txtPrimaryID.setText(primaryIDCode);
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		grabFocusOnIDCodeField();
	}

	
	/**
	 * Reads the secondary ID from the server and writes it to the item and the field. A non-null
	 * code disables Add secondary ID.
	 */
	public void refreshAfterAddingSecondaryID()
	{
		if (getObject() == null)
			return;
		String secondaryIDCode = txtSecondaryID.getText();
		try
		{
			secondaryIDCode = ProxyAppServer.getInstance().getScanMgr().getPrimaryOrSecondaryID(getObject().getID(), false);
			((UniqueItem)getObject()).setSecondaryID(secondaryIDCode);
			txtSecondaryID.setText(secondaryIDCode);
			if (secondaryIDCode != null)
				btnAddSecondaryID.setEnabled(false);
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		grabFocusOnIDCodeField();
	}

	
	/**
	 * Reloads the item's flags from the server when they were changed and redraws the flag rows,
	 * then reopens the ports and recomputes the toolbar. For the read-only callers the selected
	 * row of the parent table gets the new active flags.
	 */
	public void refreshAfterMaintainingFlags(boolean updateFlags){
		PersistentObject po = getObject();
		if (updateFlags){
			ArrayList uniqueItemFlags = null;
			try{
				uniqueItemFlags = ProxyAppServer.getInstance().getScanMgr().getAllUniqueItemFlags(po.getID(), false);
			}catch (Exception ex){
				ExceptionHandler.handle(ex);
			}
			((UniqueItem)po).setAllUniqueItemFlags(uniqueItemFlags);
			mapObjectToScreenFlags(po);
		}
		try{
			openComports();
		}catch (Exception exx){
			ExceptionHandler.handle(exx);
		}
		refreshBottomToolBar(po);
// If the flags come back to "maintainUniqueItems" inquiry, update the flags background color.
		if (calledFromGarmentsPerWearer || calledFromUniqueItemsInquiry){
			try{
				JDataEntryDialog dialog = (JDataEntryDialog)getParentDataEntryForm();
				int row = dialog.getTablePanel().getTable().convertViewRowToModelRow(dialog.getTablePanel().getTable().getSelectedRow());
				UniqueItem ui = (UniqueItem)dialog.getTablePanel().getTableModel().getObjectAt(row);
				// only flags that have already started count as active
				ArrayList flags = ((UniqueItem)po).getAllUniqueItemFlags();
				ArrayList activeflags = new ArrayList();
				Iterator it = flags.iterator();
				while (it.hasNext())
				{
					UniqueItemFlag uif = (UniqueItemFlag)it.next();
					// A flag counts as active from its start date onward, compared with the
					// reference day.
					if(ABSUtil.compareSQLDates(uif.getStartDate(), today)<=0)
						activeflags.add(uif);
				}
				ui.setAllUniqueItemActiveFlags(activeflags);
				dialog.getTablePanel().getTableModel().updateObject(row, ui);
			}catch (Exception e){
				ExceptionHandler.handle(e);
			}
		}
		grabFocusOnIDCodeField();
	}

	
	/**
	 * Loads every unique ID configuration for package type 1, or null after an error dialog.
	 */
	public ArrayList getUniqueIdConfigurations(){
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
		try{
			return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		}catch (Exception e){
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieve"));
		}
		return null;
	}

	
	/**
	 * Secondary configurations for package type 1 and the item's processing business unit, or the
	 * current business unit when none is known yet.
	 */
	public ArrayList getUniqueIdSecConfigurations(){
		SelectionCriteria sc = new SelectionCriteria();
		long buID = (processingBU != null) ? processingBU.getID() : ABSSettings.getCurrentBusinessUnit().getID();
		sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
		sc.addCondition("businessUnit", 1, Long.valueOf(buID), 9);
		sc.addCondition("primaryID", 1, Boolean.valueOf(false), 9);
		try{
			return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		}catch (Exception e){
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieveS"));
		}
		return null;
	}

	
	/**
	 * Primary configurations for package type 1 and the same business unit rule as the secondary
	 * ones.
	 */
	public ArrayList getUniqueIdPrimaryConfigurations(){
		SelectionCriteria sc = new SelectionCriteria();
		long buID = (processingBU != null) ? processingBU.getID() : ABSSettings.getCurrentBusinessUnit().getID();
		sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
		sc.addCondition("businessUnit", 1, Long.valueOf(buID), 9);
		sc.addCondition("primaryID", 1, Boolean.valueOf(true), 9);
		try{
			return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		}catch (Exception e){
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieveS"));
		}
		return null;
	}

	
	/**
	 * Recomputes the toolbar when a watched process has finished.
	 */
	public void processFinished(){
		refreshBottomToolBar(getObject());
	}

	public void processStarted(){}

	
	/**
	 * Tears the form down: closes the scanner ports, disposes every child dialog and window, and
	 * removes the tab listener. It releases the last work order held at this workstation and lays
	 * out the customer field without the info button.
	 */
	public void actionDestroy()
	{
		try
		{
			((obvatia.scan.JIDCodeFieldSingleRead)txtPrimaryID).closeComPorts();
		}
		catch(java.lang.Exception e)
		{
			ExceptionHandler.handle(e);
		}
		if (jReturnToStock != null)
			jReturnToStock.actionDestroy();
		if(returnToStockDialog != null){
			returnToStockDialog.dispose();
			returnToStockDialog = null;
		}
		if(repairPointerShowDialog != null){
			repairPointerShowDialog.dispose();
		}
		if(dialogGenerateWorkOrder != null){
			dialogGenerateWorkOrder.dispose();
		}
		if(dataEntryDialogFlags != null){
			dataEntryDialogFlags.actionDestroy();
			dataEntryDialogFlags.dispose();
		}
		if (addSecondaryIDCodeForm != null)
		{
			addSecondaryIDCodeForm.actionCancel();
			addSecondaryIDCodeForm.dispose();
			addSecondaryIDCodeForm = null;
		}
		if(changeIDCodeForm != null){
			changeIDCodeForm.dispose();
		}

		if(adjustmentReasonUniqueItemDialog != null){
			adjustmentReasonUniqueItemDialog.dispose();
		}
		if(btnRowLocation != null)
			btnRowLocation.disposeDialog();
		if(residualValueShowDlg != null){
			residualValueShowDlg.dispose();
		}
		if(leaseValueShowDlg != null){
			leaseValueShowDlg.dispose();
		}
		tabbedPane.removeChangeListener(tabChangeListener);
		if(addWearerFrame != null){
			addWearerFrame.dispose();
		}
		if(wearerForm != null){
			wearerForm.actionDestroy();
		}
		txtCustomer.disposeInstructionsScreen();
		// Non Pool ---------------
		if (nonPoolDirectIssueDialog != null)
			nonPoolDirectIssueDialog.dispose();
		if (nonPoolDirectIssueForm != null)
			nonPoolDirectIssueForm.actionDestroy();
		if (nonPoolStockIssueDialog != null)
			nonPoolStockIssueDialog.dispose();
		if (nonPoolStockIssueForm != null)
			nonPoolStockIssueForm.actionDestroy();
		// END Non Pool -----------
		try
		{
			if (lastWorkOrder != null)
				ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(lastWorkOrder, true);
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		addInfoBtn(false);
		super.actionDestroy();
	}

	/**
	 * Hides the flag dialog once the base class agrees that child dialogs may close.
	 */
	public boolean canCloseChildDialogs()
	{
		if (!super.canCloseChildDialogs())
			return false;
		if(dataEntryDialogFlags != null){
			dataEntryDialogFlags.setVisible(false);
		}
		return true;
	}

	public void propertyChange(java.beans.PropertyChangeEvent evt)
	{
		super.propertyChange(evt);
		// A location change from the location button marks the form as changed and redraws the row
		// and location fields from the button's selected locations.
		if (evt.getPropertyName().equals("locationschanged"))
		{
			setSomethingChanged(true);
			stockRoomLocations = btnRowLocation.getSelectedLocations();
			displayRowLocationInfo();
		}
	}

	
	/**
	 * Same as the two-argument form with outOfService false.
	 */
	protected void refreshRowLocationInfo(boolean refreshLocation)
	{
		refreshRowLocationInfo(refreshLocation, false);
	}

	/**
	 * Gives the location button the values now in the form. refreshLocation true takes its default
	 * locations; false clears the chosen locations and the row, location and area texts. With
	 * PSPOOS the change location restriction is passed on, and is looked up again when the item is
	 * out of service.
	 */
	protected void refreshRowLocationInfo(boolean refreshLocation, boolean outOfService)
	{
		if (btnRowLocation == null)
			return;
		try
		{
			btnRowLocation.setFields((StockRoom)cmbStockRoom.getSelectedItem(), crtProduct, (SizeDefinition)cmbSize.getSelectedItem(), iUniqueItem.getRelatedCustomer(), iUniqueItem.isCustomerOwned(), (QualityGrade)cmbGrade.getSelectedItem(), 1);
			btnRowLocation.setEnabled(enableEditing(true));
			if (refreshLocation)
				stockRoomLocations = btnRowLocation.getDefaultLocations();
			else
			{
				stockRoomLocations = null;
				btnRowLocation.selectLocation(null);
				txtRow.setText("");
				txtLocation.setText("");
				if (useStockRoomLocationArea == 1)
					txtArea.setText("");
			}
			if (hasPSPOOSModule())
			{
				if (outOfService)
				{
					oosRestriction = getStockRoomOOSRestriction(((StockRoom)cmbStockRoom.getSelectedItem()).getID(), OOSAction.ACTION_MUI_CHANGE_STOCK_LOCATION);
					restrictionChangeStockLocation = ((oosRestriction != null) ? (int)oosRestriction.getID() : -1);
				}
				btnRowLocation.setOosRestriction(restrictionChangeStockLocation);
			}
		}
		catch (NullPointerException e)
		{}
		grabFocusOnIDCodeField();
	}

	
	/**
	 * Shows the single chosen location's row, location and, when the setting is 1, area. Several
	 * locations show a multiple marker and none leaves the fields empty. The fields are then
	 * colored for the current out-of-service state.
	 */
	protected void displayRowLocationInfo()
	{
		txtRow.setText("");
		txtLocation.setText("");
		if (useStockRoomLocationArea == 1)
			txtArea.setText("");
		if (stockRoomLocations != null && stockRoomLocations.size() > 0)
		{
			if (stockRoomLocations.size() > 1)
			{
				txtRow.setText("<" + res.getString("txtMultiple") + ">");
				txtLocation.setText("<" + res.getString("txtMultiple") + ">");
				if (useStockRoomLocationArea == 1)
					txtArea.setText("<" + res.getString("txtMultiple") + ">");
			}
			else
			{
				StockRoomLocation srl = (StockRoomLocation)stockRoomLocations.get(0);
				if (srl != null)
				{
					txtRow.setText(srl.getRowCode());
					txtLocation.setText(srl.getLocationCode());
					if (useStockRoomLocationArea == 1)
						txtArea.setText(srl.getAreaCode());
				}
			}
		}
		if (isOutOfService)
			colorFieldsForOOSAndDenySaving();
		else
			colorFieldsForNotOOSAndAllowSaving(true);
	}

	
	/**
	 * Asks the product manager whether a modification is active. A failed call counts as active,
	 * after an error dialog.
	 */
	protected boolean isModificationActive(long id)
	{
		boolean active = true;
		try{
			active = ProxyAppServer.getInstance().getProductMgr().isModificationActive(id);
		}catch(Exception e){
			ExceptionHandler.handleWithDialog(e, "");
		}
		return active;
	}

    /**
     * Without an item this variant does nothing, because the two-argument form returns on null.
     */
    protected void populateModificationsForProduct(long productID) {
        populateModificationsForProduct(productID, null);
    }

    /**
     * For each stored modification, checks that the combo still offers it. A missing one is added
     * to the combo's data as a placeholder built from the stored code and descriptions, and
     * selected. A selection that moved group, is inactive or was missing is colored orange.
     */
    protected void populateModificationsForProduct(long productID,
                                                   PersistentObject po) {
        boolean enableModif = enableEditing(false);
        if (po == null) {
            return;
        }

        for (Iterator mol = (
           (UniqueItem) po).getAllUniqueItemModifications().
           iterator(); mol.hasNext();) {
            UniqueItemModification modific = (UniqueItemModification) mol.next();
            // The stored sequence number picks the combo. Example: sequence 2 uses
            // cmbModifications[1].
            int i = modific.getSequenceNumber() - 1;
            Modification savedModifications = (Modification)
               cmbModifications[i].getSelectedItem();

            ArrayList cmbValidModifications = cmbModifications[i].
               getValidLines();

            long uniqueItemModifId = modific.getID();
            long currentId = -1;
            boolean foundMatch = false;
            for (int j = 0; j < cmbValidModifications.size(); j++) {
                currentId = ( (Modification) cmbValidModifications.get(j)).
                   getID();
                if (currentId == uniqueItemModifId && uniqueItemModifId != -1) {
                    foundMatch = true;
                }
            }
            // The earlier selection is restored after scanning the valid lines.
            cmbModifications[i].setSelectedItem(savedModifications);

            if (!foundMatch && uniqueItemModifId != -1) {
                Modification obj = new Modification();
                obj.setID(uniqueItemModifId);
                if ( ( (UniqueItem) po).getAllUniqueItemModifications() != null) {
                    obj.setCode(modific.getCode());
                    obj.setAllDescriptions(modific.getAllDescriptions());
                }
                if (!( (POCodeMLDescriptionTableModel)
                      cmbModifications[i].getModel()).getDataArray().contains(obj)) {
                    ( (POCodeMLDescriptionTableModel)
                     cmbModifications[i].getModel()).getDataArray().add(obj);
                    ( (POCodeMLDescriptionTableModel)
                     cmbModifications[i].getModel()).setDataArray(( (
                       POCodeMLDescriptionTableModel)
                     cmbModifications[i].getModel()).getDataArray());

                    cmbModifications[i].setSelectedItem(obj);
                }
            }
            // A combo stays disabled when editing is not allowed or when it has no entries.
            cmbModifications[i].setEnabled(enableModif &&
                                           cmbModifications[i].getModel().
                                           getSize() > 0);
            savedModifications = (Modification)cmbModifications[i].getSelectedItem();
            if (savedModifications != null) {
                savedModifications.setActive(isModificationActive(savedModifications.getID()));
                if (savedModifications.isMovedFromGroup() || !savedModifications.isActive() || !foundMatch) {
                    cmbModifications[i].getEditor().getEditorComponent().setBackground(
                       Color.ORANGE);
                }
                cmbModifications[i].setNeedsColoring(savedModifications.isMovedFromGroup() || !savedModifications.isActive()  ||  !foundMatch);
            }
            cmbModifications[i].backgroundColorForTextEditor();
            cmbModifications[i].setColoredStandard();
        }
    }

    /**
     * After a product choice, asks whether an inactive product should be kept. It then refills
     * sizes and modifications and, when size and grade are chosen, derives the stock location. A
     * refused or empty product clears sizes and all modification combos.
     */
    protected void afterChoosingProduct() {
        if (crtProduct != null && !crtProduct.isActive()) {
            int option = JOptionPane.showConfirmDialog(
               this,
               res.getString(
                  "msgActiveProduct")
               , res.getString("msgWarning"),
               JOptionPane.YES_NO_OPTION,
               JOptionPane.WARNING_MESSAGE);
            if (option != JOptionPane.YES_OPTION) {
                crtProduct = null;
                srfProduct.setPersistentObject(null);
                cmbProduct.setSelectedItem(null);
                if (srfProduct.isVisible()) {
                    srfProduct.requestFocus();
                }
                if (cmbProduct.isVisible()) {
                    cmbProduct.requestFocus();
                }
            }
        }

        // All three modification combos are cleared when no product is chosen.
        if (crtProduct == null) {
            cmbSize.removeAllItems();
            for (int i = 0; i < 3; i++) {
                cmbModifications[i].removeAllItems();
                cmbModifications[i].setSelectedItem(null);
            }
            return;
        }

        cmbSize.refreshWithoutStar(crtProduct.getID());
        populateModificationsForProduct(crtProduct.getID());
        bProductModified = true;

        if (cmbSize.getSelectedItem() == null || cmbGrade.getSelectedItem() == null) {
            return;
        }

        // When the derived location matches the row and location shown, the button's default
        // locations are taken. Otherwise the chosen location is cleared.
        StockRoomLocation stockRoomLocation = getStockLocation();
        if (stockRoomLocation != null &&
            txtRow.getText().equals(stockRoomLocation.getRowCode()) &&
            txtLocation.getText().equals(stockRoomLocation.getLocationCode())) {
            refreshRowLocationInfo(true);
        } else {
            refreshRowLocationInfo(false);
        }

        refreshRowCodeLocation = false;
    }

    /**
     * Asks the server whether the item's initial stock room, product, size, grade, related
     * customer, ownership and size storage hold a stock reservation. It asks only when product,
     * size, grade or size storage differ from the initial values, and returns false otherwise or
     * on failure.
     */
    protected boolean checkForStockReservation() {
        if (iUniqueItem != null &&
            this.innitialStockRoom != null &&
            cmbSize.getSelectedItem() != null &&
            cmbGrade.getSelectedItem() != null &&
            (crtProduct == null ||
             !crtProduct.equals(this.innitialProduct) ||
             cmbSize.getSelectedItem() == null ||
             !cmbSize.getSelectedItem().equals(this.innitialSizeDefinition) ||
             cmbGrade.getSelectedItem() == null ||
             !cmbGrade.getSelectedItem().equals(this.innitialQualityGrade) ||
             storeWithStandardSize() != this.innitialStoreWithStandardSize)) {
            try {
                long customerID = -1;
                if (iUniqueItem.getRelatedCustomer() != null) {
                    customerID = iUniqueItem.getRelatedCustomer().getID();
                }
                reservationIsDone = ProxyAppServer.getInstance().
                   getStockRoomMgr().
                   stockReservationExists(
                      innitialStockRoom.getID(),
                      innitialProduct.getID(),
                      innitialSizeDefinition.getID(),
                      innitialQualityGrade.getID(),
                      customerID,
                      iUniqueItem.isCustomerOwned(),
                      !innitialStoreWithStandardSize);
                reservationChecked = true;
            } catch (Exception e) {
                reservationIsDone = false;
                ExceptionHandler.handleWithDialog(e,
                   res.getString("msgFailCheckRes"));
            }
            return reservationIsDone;
        } else {
            return false;
        }
    }

    /**
     * Returns true when no stock room module exists, the loss was already accepted, or no
     * reservation exists. Otherwise it asks the user, and a Yes is remembered for the rest of this
     * record.
     */
    protected boolean acceptLoosingStockReservation() {
        if (!hasStockRoomModule() || lostReservationAlreadyAccepted) {
            return true;
        }
        if (!reservationChecked) {
            checkForStockReservation();
        }
        if (!reservationIsDone) {
            return true;
        }
        int answer = JOptionPane.showConfirmDialog(this,
           res.getString("msgReserved"), res.getString("msgWarning"),
           JOptionPane.YES_NO_OPTION,
           JOptionPane.WARNING_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) {
            lostReservationAlreadyAccepted = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The location button follows the form to its new parent frame.
     */
    @Override
    public void setParentFrame(Frame parentFrame) {
        super.setParentFrame(parentFrame);
        if (btnRowLocation != null) {
            btnRowLocation.setParentFrame(parentFrame);
        }
    }

    public void createUserInstructionsDlg(Frame parentFrame, boolean modal) {
        txtCustomer.createDialog(parentFrame, modal, "UniqueItem");
    }

    /**
     * Looks up the customer's product list entry for the item's product and size on the reference
     * day. It tries the item's finishing method first and then -1. A failure shows a dialog and
     * returns null.
     */
    protected ProductListPerCustomer getPLPC(Customer cust) {
        ProductListPerCustomer plpcu = null;
        try {
            if (iUniqueItem.getFinishingMethod() != null) {
                plpcu = ProxyAppServer.getInstance().getScanMgr().
                   getProductListPerCustomer(
                      cust.getID(),
                      iUniqueItem.getProduct().getID(),
                      iUniqueItem.getSizeDefinition().getID(),
                      iUniqueItem.getFinishingMethod().getID(),
                      ABSUtil.fromDateToLong(today)
                      );
            }

            if (plpcu == null) {
                plpcu = ProxyAppServer.getInstance().getScanMgr().
                   getProductListPerCustomer(
                      cust.getID(),
                      iUniqueItem.getProduct().getID(),
                      iUniqueItem.getSizeDefinition().getID(),
                      -1,
                      ABSUtil.fromDateToLong(today)
                      );
            }
        } catch (Exception e) {
            ExceptionHandler.
               handleWithDialog(e, "");
            plpcu = null;
        }
        return plpcu;
    }

    /**
     * Issues a replacement work order line. The work order must not have status code 30 or 40 and
     * must not be in process at another workstation. It is then marked at this workstation, and
     * delivery type 1 opens the direct issue form while type 2 opens the stock issue form.
     */
    private void actionIssue(WorkOrder workOrder, WorkOrderLine workOrderLine,
                             long uniqueItemToBeReplacedId) {
        try {
            boolean improvedIssueFromWOSC = ProxyAppServer.getInstance()
               .getBooleanSettingValue("IMPROVEDISSUEFROMWOSC");

            // A missing work order or line only restores the toolbar and ports.
            if (workOrder == null || workOrderLine == null) {
                setEnableBottomToolBar(true);
                openComports();
                return;
            }
            WorkOrder wo = ProxyAppServer.getInstance().
               getGarmentMgr().
               getWorkOrderForIssue(workOrder.getID());
            if (wo.getStatus().getCode().equals("30")
                  || wo.getStatus().getCode().equals("40")) {
                String errorMsg = res2.getString("msgCannotIss")
                      + " " + wo.getWorkOrderNumber() + ". "
                      + res2.getString("msgWasSet") + " ";
                if (wo.getStatus().getCode().equals("30")) {
                    errorMsg = errorMsg + res2.getString("msgCompleted");
                } else {
                    errorMsg = errorMsg + res2.getString("msgCancelled");
                }
                JOptionPane.showMessageDialog(this,
                                              errorMsg,
                                              res2.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                setEnableBottomToolBar(true);
                openComports();
                return;
            }

            Workstation wsProcessing = wo.getInProcessAtWorkStation();
            if (wsProcessing != null
                  && wsProcessing.getID() !=
                  ABSSettings.getWorkstationSettings().getID()) {
                JOptionPane.showMessageDialog(this,
                                              res3.getString(
                   "lblWorkOrder_Text") + " " +
                                              wo.getWorkOrderNumber() + " " +
                                              res3.getString("msgWork_order_is21") +
                                              " " +
                                              wsProcessing.getCode() +
                                              " " +
                                              wsProcessing.getDescription() +
                                              "." +
                                              res3.getString(
                   "msgWork_order_is31"),
                                              res3.getString("msgError1"),
                                              JOptionPane.ERROR_MESSAGE);
                setEnableBottomToolBar(true);
                openComports();
                return;
            }
            // The work order held before is released first, so this workstation holds at most one.
            if (lastWorkOrder != null) {
                ProxyAppServer.getInstance().getGarmentMgr().
                   updateIssueAtWorkstation(lastWorkOrder, true);
            }
            lastWorkOrder = wo;
            ProxyAppServer.getInstance().getGarmentMgr().
               updateIssueAtWorkstation(wo, false);

            // A work order without a wearer employment is marked but not issued from here.
            if (wo.getWearerEmployment() == null) {
                return;
            }

            // 1 = direct delivery, 2 = delivery from stock
            if (wo.getDeliverFrom() == 1L) {
                if (nonPoolDirectIssueDialog == null) {
                    nonPoolDirectIssueDialog = createIssueDialog(0);
                }
                nonPoolDirectIssueForm.setWorkOrder(wo);
                nonPoolDirectIssueForm.setTitle(res2.getString("title1"));
                nonPoolDirectIssueForm.setSelectedWorkOrderLine(workOrderLine);
                nonPoolDirectIssueForm.setUniqueItemToBeReplaced(uniqueItemToBeReplacedId);
                nonPoolDirectIssueForm.setReplaceStarted(isReplaceStarted());
                nonPoolDirectIssueDialog.setVisible(true);
            } else if (wo.getDeliverFrom() == 2L) {
                if (nonPoolStockIssueDialog == null) {
                    // Setting IMPROVEDISSUEFROMWOSC selects the single work order form. The stock
                    // dialog is built and filled only when none exists yet; an existing one is
                    // shown as it is.
                    if (improvedIssueFromWOSC) {
                        nonPoolStockIssueDialog = createIssueDialog(6);
                        issueWorkOrderForm.setWorkOrder(wo);
                        issueWorkOrderForm.setTitle(res2.getString("title2"));
                        issueWorkOrderForm.setSelectedWorkOrderLine(
                           workOrderLine);
                        issueWorkOrderForm.setUniqueItemToBeReplaced(
                           uniqueItemToBeReplacedId);
                    } else {
                        nonPoolStockIssueDialog = createIssueDialog(1);
                        nonPoolStockIssueForm.setWorkOrder(wo);
                        nonPoolStockIssueForm.setTitle(res2.getString("title2"));
                        nonPoolStockIssueForm.setSelectedWorkOrderLine(
                           workOrderLine);
                        nonPoolStockIssueForm.setUniqueItemToBeReplaced(
                           uniqueItemToBeReplacedId);
                        nonPoolStockIssueForm.setReplaceStarted(isReplaceStarted());
                    }
                }
                nonPoolStockIssueDialog.setVisible(true);
            } else {
                return;
            }
        } catch (Exception e) {
            ExceptionHandler.
               handleWithDialog(e, res2.getString("msgCannot"));
        }
    }

    /**
     * Closes an issue dialog, then reopens the ports and recomputes the toolbar. When a
     * replacement was started and its work order now has status code 30, the replaced item is sent
     * to return to stock. The replace state is cleared in every case.
     */
    protected void exitIssueDialog(JDialog issueDlg, boolean stopIssue) {
        issueDlg.setVisible(false);

        try {
            openComports();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex,
               res.getString("msgComports_cannot_be"));
        }

        refreshBottomToolBar(getObject());

        try {
            if (getObject() instanceof UniqueItemNonPool) {
                UniqueItemNonPool uinp = (UniqueItemNonPool) getObject();
                if (isReplaceStarted() &&
                    uinp.getReplacementWorkOrderLine() != null) {

                    WorkOrderLine wol = ProxyAppServer
                       .getInstance().getGarmentMgr().getWorkOrderLine(
                          uinp.
                          getReplacementWorkOrderLine().getID());

                    WorkOrder wo = ProxyAppServer
                       .getInstance().getGarmentMgr().
                       getWorkOrderForIssue(wol.getWorkOrder().getID());

                    if (wo.getStatus().getCode().equals("30")) {
                        returnToStockAction();
                    }
                }

            }
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
        setReplaceStarted(false);
    }

    /**
     * Builds an issue dialog of the given type, showing the wait cursor while the form loads.
     */
    private JDialog createIssueDialog(int issueType) {
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        IssueDialog dlg = new IssueDialog(issueType);
        this.setCursor(Cursor.getDefaultCursor());
        return dlg;
    }

    public void setReplaceStarted(boolean replaceStarted) {
        this.replaceStarted = replaceStarted;
    }

    public boolean isReplaceStarted() {
        return this.replaceStarted;
    }

    /**
     * Asks the stock room manager for the location that suits the chosen product, stock room,
     * size, related customer and ownership. The grade is given as a letter. Any failure gives
     * null.
     */
    private StockRoomLocation getStockLocation() {
        long customerID = -1;
        String newCode = "N";
        QualityGrade qq = (QualityGrade) cmbGrade.getSelectedItem();
        // The letter starts as N. A grade that is neither new nor defect gives U, and a defect
        // grade that is not new gives D. A new grade keeps N even when also marked defect.
        if (!qq.isNewGarment() && !qq.isDefectItem()) {
            newCode = "U";
        } else if (!qq.isNewGarment() && qq.isDefectItem()) {
            newCode = "D";
        }

        Product prod = null;
        if (srfProduct != null && srfProduct.isVisible()) {
            prod = srfProduct.getSelectedProduct();
        } else {
            prod = (Product) cmbProduct.getSelectedItem();
        }

        if (iUniqueItem.getRelatedCustomer() != null) {
            customerID = iUniqueItem.getRelatedCustomer().getID();
        }

        StockRoomLocation stockRoomLocation = null;
        try {
            stockRoomLocation = ProxyAppServer.getInstance().getStockRoomMgr().
               getStockRoomLocationsUI(
                  prod.getID(),
                  ( (StockRoom) cmbStockRoom.getSelectedItem()).getID(),
                  ( (SizeDefinition) cmbSize.getSelectedItem()).getID(),
                  customerID,
                  iUniqueItem.isCustomerOwned(), newCode
                  );
        } catch (Exception ex) {
            stockRoomLocation = null;
        }

        return stockRoomLocation;
    }

    public OOSRestriction getStockRoomOOSRestriction(long stockroomID,
        long oosActionID) {
        OOSRestriction oosRestriction = null;
        try {
            ArrayList list = ProxyAppServer.getInstance().getStockRoomMgr()
               .getAllStockroomOOSActions(stockroomID);
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                StockroomOOSActions sooa = (StockroomOOSActions) i.next();
                if (sooa.getOOSAction().getID() == oosActionID) {
                    oosRestriction = sooa.getOOSRestriction();
                    break;
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        return oosRestriction;
    }

    /**
     * Only with PSPOOS: marks the item out of service and colors product, size and grade red with
     * white disabled text and a tooltip. It then looks up the product, size and grade restriction
     * for the selected stock room.
     */
    private void colorFieldsForOOSAndDenySaving() {
        if (!hasPSPOOSModule()) {
            return;
        }

        isOutOfService = true;

         srfProduct.setEditorBackgroundColor(ABSStyleProperties.NEW_RED_COLOR);

        cmbSize.comboBoxEditor.txtEditor.
           setBackground(ABSStyleProperties.NEW_RED_COLOR);
        cmbSize.comboBoxEditor.txtEditor.
           setDisabledTextColor(Color.WHITE);

        cmbGrade.comboBoxEditor.txtEditor.
           setBackground(ABSStyleProperties.NEW_RED_COLOR);
        cmbGrade.comboBoxEditor.txtEditor.
           setDisabledTextColor(Color.WHITE);

        srfProduct.setToolTipText(res.getString("toolTipOutOfService"));
        cmbSize.setToolTipText(res.getString("toolTipOutOfService"));
        cmbGrade.setToolTipText(res.getString("toolTipOutOfService"));

        if (cmbStockRoom != null && cmbStockRoom.getSelectedItem() != null) {
            oosRestriction = getStockRoomOOSRestriction(
                                     ((StockRoom) cmbStockRoom.getSelectedItem()).getID(),
                                     OOSAction.ACTION_MUI_CHANGE_PROD_SIZE_GRADE);
        }

        restrictionChangeProdSizeGrade = (oosRestriction != null) ?  (int) oosRestriction.getID() : -1;

        // restriction 2: product, size and grade may not be changed
        if (restrictionChangeProdSizeGrade == 2) {
            // With restriction 2, a product, size or grade that differs from the loaded values
            // blocks saving and clears the changed state. Unchanged values allow saving again, and
            // Save is re-enabled if something else changed.
            if (innitialProduct.getID() != srfProduct.getSelectedProduct().getID() ||
                innitialSizeDefinition.getID() !=  ((SizeDefinition) cmbSize.getSelectedItem()).getID() ||
                innitialQualityGrade.getID() != ((QualityGrade) cmbGrade.getSelectedItem()).getID()) {
                ((UniqueItemForm) getParentDataEntryForm()).setAllowedSave(false);
                ((UniqueItemForm) getParentDataEntryForm()).getBtnSave().setEnabled(false);
                setSomethingChanged(false);
            }
            else {
                ((UniqueItemForm) getParentDataEntryForm()).setAllowedSave(true);
                if (isSomethingChanged()) {
                    ((UniqueItemForm) getParentDataEntryForm()).getBtnSave().setEnabled(true);
                }
            }
        }
    }

	/**
	 * Only with PSPOOS: restores the standard colors and tooltips of product, size and grade. A
	 * UniqueItemForm parent is allowed to save; its Save button is enabled only when the call
	 * comes from a field change.
	 */
	private void colorFieldsForNotOOSAndAllowSaving(boolean fromField) {
		if (!hasPSPOOSModule())
			return;

		srfProduct.setEditorBackgroundColor(UIManager
				.getColor("ComboBox.disabledBackground"));
		cmbSize.comboBoxEditor.txtEditor.setBackground(UIManager
				.getColor("ComboBox.disabledBackground"));
		cmbSize.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager
				.getColor("TextField.foreground"));
		cmbGrade.comboBoxEditor.txtEditor.setBackground(UIManager
				.getColor("ComboBox.disabledBackground"));
		cmbGrade.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager
				.getColor("TextField.foreground"));
		srfProduct.setToolTipText(null);
		cmbSize.setToolTipText(null);
		cmbGrade.setToolTipText(null);

		if (cmbStockRoom != null && cmbStockRoom.getSelectedItem() != null) {
			oosRestriction = getStockRoomOOSRestriction(
					((StockRoom) cmbStockRoom.getSelectedItem()).getID(),
					OOSAction.ACTION_MUI_CHANGE_PROD_SIZE_GRADE);
		}

		int restriction = oosRestriction != null ? (int) oosRestriction.getID()
				: -1;
		restriction = 2;
		if (restriction == 2) {
			if (getParentDataEntryForm() instanceof UniqueItemForm) {
				((UniqueItemForm) getParentDataEntryForm()).setAllowedSave(true);
				if (fromField)
					((UniqueItemForm) getParentDataEntryForm()).getBtnSave()
							.setEnabled(true);
			}
		}
	}

	/**
	 * Only with PSPOOS and once product, size and grade are all chosen: asks the server whether
	 * this combination is out of service in the selected stock room. Fields are colored to match
	 * and the location info is refreshed. A failed check counts as not out of service.
	 */
	private void checkOOS() {
		if (!hasPSPOOSModule())
			return;

		if (srfProduct.getSelectedProduct() == null
				|| cmbSize.getSelectedItem() == null
				|| cmbGrade.getSelectedItem() == null)
			return;

		boolean isOOS = false;
		try {
			isOOS = ProxyAppServer
					.getInstance()
					.getStockRoomMgr()
					.checkOutOfService(
							((StockRoom) cmbStockRoom.getSelectedItem())
									.getID(),
							srfProduct.getSelectedProduct().getID(),
							((SizeDefinition) cmbSize.getSelectedItem())
									.getID(),
							((QualityGrade) cmbGrade.getSelectedItem()).getID(),
							null, -1L);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			ex.printStackTrace();
			isOOS = false;
		}
		if (isOOS) {
			colorFieldsForOOSAndDenySaving();
		} else {
			colorFieldsForNotOOSAndAllowSaving(true);
		}

		refreshRowLocationInfo(true, isOOS);

	}

	/**
	 * Opens the repair history for the current item.
	 */
	private class RepairHistoryAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			repairHistory();
		}
	}

	/**
	 * The button starts disabled; the Additional info tab enables it for items with repairs.
	 */
	private void createBtnRepairHistory() {
		btnRepairHistory = new JABSButton(false);
		btnRepairHistory.setText(res.getString("btnRepairHistory_Text"));
		btnRepairHistory.setFont(ABSScanSettings.BUTTON_FONT);
		btnRepairHistory.setHorizontalTextPosition(AbstractButton.CENTER);
		btnRepairHistory.setVerticalTextPosition(AbstractButton.BOTTOM);

		RepairHistoryAction repairHistoryAction = new RepairHistoryAction();
		btnRepairHistory.addActionListener(repairHistoryAction);

		btnRepairHistory.setMargin(JScanButton.BTN_MARGIN);

		btnRepairHistory.setEnabled(false);
	}

	/**
	 * Creates the history dialog on first use, then shows the repairs of the current item by ID
	 * and primary ID.
	 */
	public void repairHistory() {
		if (repairHistoryDlg == null) {
			try {
				repairHistoryDlg = new JRepairHistory(getParentFrame());
				repairHistoryDlg.setTitle(res
						.getString("repairHistoryDlg_Title"));
				repairHistoryDlg.setLocationRelativeTo(getParentFrame());
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
		}

		if (repairHistoryDlg != null) {
			UniqueItemScanInfo uisi = new UniqueItemScanInfo();
			uisi.setId(iUniqueItem.getID());
			uisi.setPrimaryID(iUniqueItem.getPrimaryID());

			repairHistoryDlg.showRepairHistory(uisi, null);
		}
	}

	/**
	 * Non-modal dialog holding one issue form. Type 0 is the direct issue form, 1 the stock issue
	 * form and 6 the single work order form, matching the ISSUE_DIALOG constants. Each form's exit
	 * closes the dialog through exitIssueDialog.
	 */
	public class IssueDialog extends JDialog {
		private int issueType;

		public IssueDialog(int issueType) {
			super(JUniqueItem.this.getParentFrame(), "", false);

			getContentPane().setLayout(new BorderLayout());

			this.issueType = issueType;
			String titleIssue = "";
			// Closing through the window is handled in processWindowEvent, so the default close
			// does nothing.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

			switch (issueType) {
			case 0:
				titleIssue = res2.getString("title1");
				nonPoolDirectIssueForm = new IssueGarmentsWODirectForm(
						getParentFrame(), true) {
					public void actionExit(boolean stopIssue) {
						exitIssueDialog(nonPoolDirectIssueDialog, stopIssue);
					}
				};
				((JIssueGarments) nonPoolDirectIssueForm.getPresentationObject()).srfCustomer
						.setShowInstructions(true, this, false, "Issue");

				getContentPane().add(nonPoolDirectIssueForm, BorderLayout.CENTER);
				break;
			case 1:
				titleIssue = res2.getString("title2");
				nonPoolStockIssueForm = new IssueGarmentsWOFromStockForm(
						getParentFrame(), true) {
					public void actionExit(boolean stopIssue) {
						exitIssueDialog(nonPoolStockIssueDialog, stopIssue);
					}
				};
				((JIssueGarments) nonPoolStockIssueForm.getPresentationObject()).srfCustomer
						.setShowInstructions(true, this, false, "Issue");
				getContentPane().add(nonPoolStockIssueForm, BorderLayout.CENTER);
				break;
			case 6:
				issueWorkOrderForm = new IssueWorkOrderForm(getParentFrame(),
						true) {

					public void actionExit(boolean stopIssue) {
						exitIssueDialog(nonPoolStockIssueDialog, stopIssue);
					}
				};
				((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).srfCustomer
						.setShowInstructions(true, this, false, "Issue");
				titleIssue = res.getString("title7");
				getContentPane().add(issueWorkOrderForm, BorderLayout.CENTER);
				break;
			}

			setTitle(titleIssue);

			pack();
			setSize(new Dimension(750, 550));
			setLocationRelativeTo(getParentFrame());
		}

		/**
		 * Closing the window exits the direct or stock form with stopIssue true, then hides and
		 * disposes the dialog.
		 */
		protected void processWindowEvent(WindowEvent e) {
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				switch (issueType) {
				case 0:
					nonPoolDirectIssueForm.actionExit(true);
					break;
				case 1:
					nonPoolStockIssueForm.actionExit(true);
					break;
				}
				this.setVisible(false);
				this.dispose();
			}
		}

		/**
		 * Showing the dialog opens the direct or stock form's ports, and hiding it closes them.
		 */
		public void setVisible(boolean visible) {
			if (!visible) {
				switch (issueType) {
				case 0:
					nonPoolDirectIssueForm.closeCOMPorts();
					break;
				case 1:
					nonPoolStockIssueForm.closeCOMPorts();
					break;
				}
			} else {
				switch (issueType) {
				case 0:
					nonPoolDirectIssueForm.openCOMPorts();
					break;
				case 1:
					nonPoolStockIssueForm.openCOMPorts();
					break;
				}
			}
			super.setVisible(visible);
		}
	}

	/**
	 * Data entry panel holding one JWearer for the wearer window. Access type 1 opens it in mode 3
	 * and any other value in mode 2. Save and Cancel start disabled.
	 */
	class OneWearerForm extends JDataEntryPanel {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");
		JWearer jWearer;
		Frame f;

		public OneWearerForm(Frame f) {
			this(1, f);
		}

		public OneWearerForm(int accessType, Frame f) {
			super(accessType, f, "", 0, true);
			setTitle(res.getString("Title"));
			btnSave.setVisible(true);
			btnCancel.setVisible(true);

			enableSaveExitButtons(false);
			this.f = f;
			if (accessType == 1)
				setMode(3);
			else
				setMode(2);
		}

		public void enableSaveExitButtons(boolean enabled) {
			btnSave.setEnabled(enabled);
			btnCancel.setEnabled(enabled);
		}

		protected void actionEnterPressed() {
		}

		protected JABSPresentationObject createPresentationObject() {
			jWearer = new JWearer();
			jWearer.setMode(getMode());
			jWearer.setParentPresentationObject(this);
			jWearer.setCalledFromUniqueItem(true);
			jWearer.setSomethingChanged(false);
			return jWearer;
		}

		public void firstKeyFieldGetFocus() {
		}

		public void enableKeyFields() {
		}

		public void firstModifiableFieldGetFocus() {
		}

		/**
		 * Loads the employment, gives its wearer's customer to the form and shows it. Access level
		 * 1 is view-only. The changed flag is cleared, so opening never counts as an edit.
		 */
		public void openWearerEmployment(long wearerEmplID) throws Exception {
			WearerEmployment wEmpl = (WearerEmployment) jWearer
					.load(wearerEmplID);
			jWearer.setCustomer(wEmpl.getWearer().getCustomer());
			jWearer.setCurrentObject(wEmpl);
			if (getAccessLevel() == 1)
				jWearer.setEnabled(false);
			else
				jWearer.setEnabled(true);
			jWearer.setSomethingChanged(false);
		}

		/**
		 * A successful save destroys the panel, which disposes the frame.
		 */
		public boolean actionSave() {
			if (!super.actionSave()) {
				return false;
			}
			actionDestroy();
			return true;
		}

		/**
		 * The base cancel runs only when something changed; the panel is destroyed in both cases.
		 */
		public void actionCancel() {
			if (jWearer != null && jWearer.isSomethingChanged())
				super.actionCancel();
			actionDestroy();
		}

		/**
		 * Clears the changed flag first so the base destroy does not stop on unsaved changes. When
		 * it succeeds, the form is released and the frame disposed.
		 */
		public boolean actionDestroy() {
			if (jWearer != null)
				jWearer.setSomethingChanged(false);

			if (super.actionDestroy()) {
				jWearer = null;
				if (f != null)
					f.dispose();
				return true;
			} else
				return false;
		}

	}

	/**
	 * Reacts to edits made in mode 2. Product, size and grade changes may cost a stock
	 * reservation, so each asks first and reverts to the loaded value when refused. It then
	 * derives a new stock location and checks out-of-service rules.
	 */
	private class MyActionListener implements ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// Mapping the stock room tab first keeps its fields current for the location checks
			// below.
			if (e.getSource() == srfProduct) {
				mapObjectToScreenStockRoom(getObject());
				// Reselecting the product the details tab started with is ignored.
				crtProduct = (Product) srfProduct.getPersistentObject();
				if (crtProduct != null && previousProduct != null
						&& crtProduct.equals(previousProduct))
					return;

				// The out-of-service check runs before the reservation question for the search
				// field.
				checkOOS();
				// refresh stock reserve since product changed
				if (acceptLoosingStockReservation()) {
					afterChoosingProduct();
				} else {
					crtProduct = innitialProduct;
					srfProduct.setPersistentObject(innitialProduct);
				}

			} // END if(e.getSource() == srfProduct)

			else if (e.getSource() == cmbProduct) {
				// The combo path is the same as the search field path without the out-of-service
				// check. The location is derived afterwards.
				crtProduct = (Product) cmbProduct.getSelectedItem();
				if (crtProduct != null && previousProduct != null
						&& crtProduct.equals(previousProduct))
					return;

				if (acceptLoosingStockReservation()) {
					afterChoosingProduct();
				} else {
					crtProduct = innitialProduct;
					cmbProduct.setSelectedItem(innitialProduct);
				}

				getStockLocation();
			}

			else if (e.getSource() == cmbSize) {// se comporta la fel ca si
												// product...
				if (acceptLoosingStockReservation()) {
					// Same location rule as in afterChoosingProduct: keep the default locations
					// when the derived location matches the shown row and location, otherwise
					// clear them.
					StockRoomLocation stockRoomLocation = getStockLocation();// pt.
																				// confirmarea
																				// modificarii
																				// locatiei
																				// garmentului
					if (stockRoomLocation != null
							&& txtRow.getText().equals(
									stockRoomLocation.getRowCode())
							&& txtLocation.getText().equals(
									stockRoomLocation.getLocationCode()))
						refreshRowLocationInfo(true);
					else
						refreshRowLocationInfo(false);
					refreshRowCodeLocation = false;

				} else {
					// A refused size change puts the loaded size back.
					cmbSize.setSelectedItem(innitialSizeDefinition);
				}
				// end pt. confirmarea modificarii locatiei garmentului

				checkOOS();
			}

			else if (e.getSource() == cmbGrade) {

				QualityGrade crtQualityGrade = (QualityGrade) cmbGrade
						.getSelectedItem();
				if (acceptLoosingStockReservation()) {
					// A missing grade, the same grade, or a grade with the same priority needs no
					// new location. Example: switching between two grades of equal priority keeps
					// the current location.
					if (previousQualityGrade == null
							|| crtQualityGrade == null
							|| crtQualityGrade
									.equals(previousQualityGrade)
							|| crtQualityGrade.getPriority() == previousQualityGrade
									.getPriority()) {
						// grade did not change: nothing to do
					} else {
						StockRoomLocation stockRoomLocation = getStockLocation();// pt.
																					// confirmarea
																					// modificarii
																					// locatiei
																					// garmentului
						if (stockRoomLocation != null
								&& txtRow.getText().equals(
										stockRoomLocation.getRowCode())
								&& txtLocation.getText().equals(
										stockRoomLocation.getLocationCode()))
							refreshRowLocationInfo(true);
						else
							refreshRowLocationInfo(false);
						refreshRowCodeLocation = false;
					}

				} else {
					// A refused grade change puts the previous grade back, and
					// previousQualityGrade then records the grade the user picked.
					cmbGrade.setSelectedItem(previousQualityGrade);
				}
				previousQualityGrade = crtQualityGrade;

				checkOOS();
			}

			else if (hasStockRoomModule()
					&& e.getSource() == cmbStockRoom
					&& cmbStockRoom.getSelectedItem() != null
					&& !cmbStockRoom.getSelectedItem().equals(
							innitialStockRoom)) {
				// Choosing another stock room than the loaded one clears the chosen location and
				// applies the out-of-service restriction again.
				refreshRowLocationInfo(false, isOutOfService);
			}

			else if ((e.getSource() == cmbModifications[0])
					|| (e.getSource() == cmbModifications[1])
					|| (e.getSource() == cmbModifications[2])) {
				// The index follows from which of the three combos fired the event.
				int i = 0;
				if (e.getSource() == cmbModifications[1])
					i = 1;
				else if (e.getSource() == cmbModifications[2])
					i = 2;

				// Asks about a reservation only when the standard size storage changes: a new
				// non-standard modification, a change between standard and non-standard, or
				// removing a non-standard one. A refusal restores the loaded modification.
				if (innitialModification != null) {
					// schimb modif...
					if (((innitialModification[i] == null && cmbModifications[i]
							.getSelectedItem() != null && !((Modification) cmbModifications[i]
							.getSelectedItem()).isStockWithStandardSize()) || (innitialModification[i] != null
							&& cmbModifications[i].getSelectedItem() != null && innitialModification[i]
							.isStockWithStandardSize() != ((Modification) cmbModifications[i]
							.getSelectedItem()).isStockWithStandardSize()))

							// schimb la None
							|| (innitialModification[i] != null
									&& !innitialModification[i]
											.isStockWithStandardSize() && cmbModifications[i]
									.getSelectedItem() == null)) {
						if (!acceptLoosingStockReservation()) {
							cmbModifications[i]
									.setSelectedItem(innitialModification[i]);
						}
					}
				} // END if (innitialModification != null)

			} // END else if ... (modif)

		} // END actionPerformed

	}
 // END class MyActionListener



	
	protected class MarkToReplaceAction extends AbstractAction
	{
		/**
		 * Runs the checks that must pass before replacing: confirmations for customer owned,
		 * leased, inactive customer, wearer quit and wearer inventory quit, plus the outstanding
		 * work order check. Then it either starts marking the item or issues the existing
		 * replacement line.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// customer owned items: ask for confirmation before replacing
			UniqueItem uniqueItem = (UniqueItem)getObject();
			// Cancel stops the replacement; any other answer continues.
			if (uniqueItem.isCustomerOwned()) {
				int ret = JOptionPane.showConfirmDialog(thisObj, res.getString("msgCustomerOwnedItems"), res.getString("msgWarning"), JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}
			// lease items aren't bought: warn that the unique item is only leased
			if (!uniqueItem.isCustomerOwned() && uniqueItem.getLeaseWeeks() != null) {
				// Asked only for items that are not customer owned and have lease weeks.
				int ret = JOptionPane.showConfirmDialog(thisObj, res.getString("msgLeaseItems"), res.getString("msgWarning"), JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}

			// checks if customer of the unique is inactive and shows a warning
			boolean foundCustomerInactive = false;
			// Looks for automatic flag 18 on the item. A failed lookup counts as no flag.
			try {
				foundCustomerInactive = ProxyAppServer.getInstance().getGarmentMgr().existsAutomaticFlagForUnique(18, uniqueItem.getID());
			}
			catch (Exception ex) { foundCustomerInactive = false; }
			if (foundCustomerInactive) {
				// customer is inactive -> shows a warning
				int ret = JOptionPane.showConfirmDialog(thisObj, res.getString("msgCustomerInactive"), res.getString("Warning"), JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}

			// BNL check before replace
			if (!bnlCheckBeforeReplace(uniqueItem))
				return;

			// The wearer quit warning applies when the parent object is a wearer whose flag is the
			// automatic flag with number 8. Its inactive date is shown without the time part.
			boolean foundWearerQuit = false;
			boolean foundWearerInventoryQuit = false;
			String startDateWearerQuit = null, startDateWearerInventoryQuit = null;
			try {
				Wearer wearer = (Wearer)getParentObject();
				if (wearer != null) {
					Flag wearerFlag = wearer.getFlag();
					if (wearerFlag != null) {
						AutomaticFlag automaticFlag = ProxyAppServer.getInstance().getScanMgr().getAutomaticFlagForFlagID(wearerFlag.getID());
						Flag flag = ProxyAppServer.getInstance().getGarmentMgr().getAutomaticFlag(8);
						if (automaticFlag != null && flag != null && automaticFlag.getFlag().getID() == flag.getID()) {
							foundWearerQuit = true;
							startDateWearerQuit = wearer.getDateInactive().toString();
							if (startDateWearerQuit.contains(" "))
								startDateWearerQuit = startDateWearerQuit.substring(0, startDateWearerQuit.indexOf(" "));
						}
					}
				}
			} catch (Exception ex) { foundWearerQuit = false; }
			if (foundWearerQuit == true) {
				String pattern = res.getString("msgWearerQuit");
				MessageFormat messageFormat = new MessageFormat("");
				messageFormat.applyPattern(pattern);
				String message = messageFormat.format(new String[] { startDateWearerQuit }) + " " + res.getString("msgAreYouSureReplace");
				int ret = JOptionPane.showConfirmDialog(thisObj, message, res.getString("Warning"), JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}
			try {
				// Automatic flag 24 on the item triggers the wearer inventory warning, with its
				// start date cut at the first space.
				foundWearerInventoryQuit = ProxyAppServer.getInstance().getGarmentMgr().existsAutomaticFlagForUnique(24, uniqueItem.getID());
				startDateWearerInventoryQuit = ProxyAppServer.getInstance().getGarmentMgr().getStartDateForUniqueItemAutomaticFlag(24, uniqueItem.getID());
				if (startDateWearerInventoryQuit.contains(" "))
					startDateWearerInventoryQuit = startDateWearerInventoryQuit.substring(0, startDateWearerInventoryQuit.indexOf(" "));
			} catch (Exception ex) { foundWearerInventoryQuit = false; }
			if (foundWearerInventoryQuit == true) {
				String pattern = res.getString("msgWearerInventoryQuit");
				MessageFormat messageFormat = new MessageFormat("");
				messageFormat.applyPattern(pattern);
				String message = messageFormat.format(new String[] { startDateWearerInventoryQuit }) + " " + res.getString("msgAreYouSureReplace");
				int ret = JOptionPane.showConfirmDialog(thisObj, message, res.getString("Warning"), JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}
			try {
			grabFocusOnIDCodeField();
			closeComports();
			setEnableBottomToolBar(false);
			// issue directly if a replacement work order line already exists
			if (((UniqueItemNonPool)uniqueItem).getReplacementWorkOrderLine() == null) {
				// With no replacement line yet, the work order dialog is opened. An existing line
				// is issued directly.
				markToReplaceAction();
			}
			else {
				WorkOrderLine workOrderLine = ProxyAppServer.getInstance().getGarmentMgr()
						.getWorkOrderLine(((UniqueItemNonPool)uniqueItem).getReplacementWorkOrderLine().getID());
				actionIssue(workOrderLine.getWorkOrder(), workOrderLine, uniqueItem.getID());
			}
			} catch (Exception ex)
			{
				ExceptionHandler.handle(ex);
				return;
			}
		}
	}

	

	/**
	 * Daemon thread that generates replacement work orders through the garment manager, with a
	 * progress dialog fed by a callback thread. When the process finishes, it reloads the item,
	 * may issue the replacement and prints the work orders.
	 */
	private class ReplaceThread extends Thread implements ABSProcessListener
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ReplacementRenewal_Res");
		
		ArrayList selections;
		long customerID;
		boolean test;
		String customerReference;
		String remark;
		Date orderedDate;
		Date requestedDate;
		ReasonCode reasonCode;
		int deliverFrom;
		boolean customerOwned;
		boolean customerRelated;
		int activateFlag;
		boolean printWorkOrders;
		long stockroomID;
		boolean isExpressOrder;
		ArrayList workorders;
		JGenerationProgress progressDlg;
		long priorityID;
		private long workOrderReferenceNumberID;
		BusinessUnit bu;
		ReasonCode reasonCodeFreeOfCharge;		

		ReplaceThread(ArrayList selections, long customerID, boolean test, String customerReference,
				Date orderedDate, Date requestedDate, ReasonCode reasonCode, int deliverFrom,
				boolean customerOwned, boolean customerRelated, int activateFlag,
				boolean printWorkOrders, String remark, long stockroomID,
				boolean isExpressOrder, long priorityID,
				long workOrderReferenceNumberID, BusinessUnit bu,
				ReasonCode reasonCodeFreeOfCharge) throws RemoteException
		{
			super();
			// A daemon thread does not keep the application running after the windows close.
			setDaemon(true);
			this.selections 			= selections;
			this.customerID 			= customerID;
			this.test					= test;
			this.customerReference 		= customerReference;
			this.remark					= remark;
			this.orderedDate			= orderedDate;
			this.requestedDate			= requestedDate;
			this.reasonCode				= reasonCode;
			this.deliverFrom			= deliverFrom;
			this.customerOwned			= customerOwned;
			this.customerRelated		= customerRelated;
			this.activateFlag			= activateFlag;
			this.printWorkOrders		= printWorkOrders;
			this.stockroomID			= stockroomID;
			this.isExpressOrder			= isExpressOrder;
			this.priorityID				= priorityID;
			this.workOrderReferenceNumberID = workOrderReferenceNumberID;
			this.bu						= bu;
			this.reasonCodeFreeOfCharge = reasonCodeFreeOfCharge;

			// The progress dialog and its callback thread start in the constructor, before run
			// begins generating.
			progressDlg = new JGenerationProgress(res.getString("Replacement_Renewal1"), false, true, true);
			progressDlg.setSize(600, 300);
			progressDlg.setVisible(true);
			progressDlg.addABSProcessListener(this);
	     	CallbackObject callbackObj = new CallbackObject(""+hashCode());
		    progressDlg.setCallbackObject(callbackObj);
		    CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
		    callbackThread.start();
		}
			
		public void run()
		{
			try
			{
				// Generates the work orders with phased delivery; the test flag passed by
				// startReplace is false.
				workorders = ProxyAppServer.getInstance().getGarmentMgr().replacementRenewalWithPhasedDelivery(
						progressDlg.getCallbackObject(), customerID, selections, test,
						customerReference, ABSUtil.fromDateToLong(orderedDate),
						ABSUtil.fromDateToLong(requestedDate), reasonCode, deliverFrom,
						customerOwned, customerRelated, activateFlag, remark, false,
						"UniqueItem", stockroomID, isExpressOrder, false, priorityID,
						workOrderReferenceNumberID, bu, reasonCodeFreeOfCharge);
			}
			catch (Exception ex)
			{
				// On failure the progress dialog is disposed and an error dialog shown.
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("Failed_to_make"));
			}			
		}
		
		public void processStarted()
		{
		}

		public void processFinished() 
		{
			// Reloads the current non-pool item so the toolbar sees its new replacement line.
			UniqueItemNonPool uinp = (UniqueItemNonPool) getObject();
			
			if (uinp != null) {
				try {					
					uinp = (UniqueItemNonPool)load(uinp.getID());
					setCurrentObject(uinp);
					refreshBottomToolBar(uinp);
					// When a replacement was started and the item now has a line, that line's work
					// order is issued unless it has status code 30.
					if (isReplaceStarted()
							&& uinp.getReplacementWorkOrderLine() != null) {
						WorkOrderLine wol = ProxyAppServer.getInstance().getGarmentMgr().
											getWorkOrderLine(uinp.getReplacementWorkOrderLine().getID());
						WorkOrder wo = ProxyAppServer.getInstance().getGarmentMgr().
								   		getWorkOrderForIssue(wol.getWorkOrder().getID());
						// issue unless the work order has status code 30
						if (!wo.getStatus().getCode().equals("30")) {								
							actionIssue(wol.getWorkOrder(), wol, uinp.getID());
						}
					}
				}
				catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
			// print the work order forms
			if (printWorkOrders) {
				// Printing runs on a separate thread so it does not hold up this callback.
				new Thread() {
					public void run() {
						GenerateWorkOrderForm.printWorkOrders(workorders);
					}
				}.start();
			}
		}
	}
}
