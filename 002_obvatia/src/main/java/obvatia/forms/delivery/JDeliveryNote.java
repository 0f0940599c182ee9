package obvatia.forms.delivery;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Sound;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.comm.WeighingScale;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.customer.TransportArticleComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.forms.scan.MultiReadScanDialog;
import obvatia.forms.scan.PrintContainerStickersDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JConfirmFlagPane;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.JMessageFlagPane;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSWeightTextField;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.swing.button.JABSRemoveOneButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Timer;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.BorderLayout;
import java.util.Iterator;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.ABSIconProvider;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.product.WeighingCategory;
import java.awt.Cursor;
import obvatia.bl.customer.CustomerCode;
import java.awt.event.ActionEvent;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.ScanEvent;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSSearchDialog;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import java.awt.GridBagConstraints;
import obvatia.forms.scan.MultiReadScanPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import obvatia.bl.customer.StandardDelivery;
import obvatia.swing.table.ABSPOTableModel;
import java.util.Calendar;
import javax.swing.SwingUtilities;
import obvatia.swing.JDataEntryDialog;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.scan.ScanFlag;
import obvatia.bl.scan.UniqueBundle;
import obvatia.diagnostics.ClientDiagnostics;
import obvatia.proxy.ScanMgrHelper;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.SoundPlayer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.swing.SwingUtils;
import java.awt.Component;
import java.awt.Frame;
import java.sql.Timestamp;
import obvatia.bl.scan.UniqueORPack;
import obvatia.exceptions.NoDataFoundException;
import java.awt.Point;
import java.rmi.RemoteException;
import javax.swing.JDialog;
import javax.swing.ListSelectionModel;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.forms.MainFrame;
import obvatia.bl.delivery.RouteStop;
import obvatia.forms.billing.GenerateDirectInvoiceAllServicesDeliveryNoteThread;
import obvatia.forms.billing.GenerateDirectInvoicesFromDeliveryNoteThread;
import obvatia.newprintingengine.JReportPreviewFrameNew;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTable;
import java.util.Locale;
import javax.swing.event.ChangeEvent;
import obvatia.forms.scan.PrintCustomerAddressStickerForm;
import java.util.HashSet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener
{
	
	transient ABSResourceBundle res;
	
	private static final Dimension GRID_BIG = new Dimension(613, 400);
  
  private static final String PROP_NAME_BUSINESSUNIT_PROCESSING = "cmbBusinessUnitSavedValue";
  private static final String PROP_NAME_BUSINESSUNIT_INTERNAL = "cmbBusinessUnitInternalSavedValue";
  
  private static final String DELIVERYNOTES_FILENAME     = "deliveryNotes.properties";
  
  
  private static final Dimension FIRSTTAB_MEDIUM        = new Dimension(265, 19);
  private static final Dimension FIRSTTAB_MEDIUM_2        = new Dimension(165, 19);
  private static final Dimension FIRSTTAB_MEDIUM_3        = new Dimension(143, 19);
  private static       Dimension SECONDTAB_LONG_4  = new Dimension(320, 19);

  private CardLayout cardLayout;
  private JPanel cardPanel;
  
  private ABSGridBagPanel firstScreen;
  private JPanel secondScreen;
  private UndoOutScanDialog dlgUndoOutScan;
  
  private JPanel toolBar;
  
	private JABSRedisplayField txtStatus;
  
	JPanel noteNrPanel; 
  private JLabel lblNoteNumber;
	public JABSDeliveryNoteSearchField srfNumber;
  
	public JABSCustomerSearchField srfCustomer;
	
	JLabel lblRoute;
  private RouteComboBox cmbRoute;
  
  private JLabel lblDepartment;
  private DepartmentComboBox cmbDepartment;
  
  private JLabel lblOccupation;
  private JABSRedisplayField txtOccupation;  
  
  private JLabel lblDistributionPoint;
  public DistributionPointComboBox cmbDistributionPoint;
  
  private JLabel lblDeliveryPoint;
  private DeliveryPointComboBox cmbDeliveryPoint;
   
  public TransportArticleComboBox cmbTransportArticle;  
  
  JLabel lblDeliveryDate;
  public JABSDateFieldDelivery dfDeliveryDate;
  private Date prevDeliveryDate;
  private JABSRedisplayDate txtRedisplayDate;
  
  JPanel datePanel;
  
    
  JLabel lblRemark;
  protected JABSStringTextField txtRemark;
  private JABSExternalField efRemark;  
  
    
  JLabel lblPNRemark;
  
  protected JABSStringTextField txtPNRemark;
  private JABSExternalField efPNRemark;

  private JLabel lblWeightCategory;
  private WeighingCategoryComboBox cmbWeighingCategory;

  private JLabel lblContainerType;
  public ContainerTypeComboBox cmbContainerType;

  private JLabel lblGross;
  private JLabel lblTare;
  private JLabel lblNeto;
  private JLabel lblWeightUnit;

  private JABSWeightTextField txtGross;
  private JABSRealTextField txtTare;  
  private JABSRealTextField txtNeto;
  
  JABSFaddingLabel titleContainerCompl;
  private JLabel lblScannedIn;
  private JLabel lblScannedOut;
  private JLabel lblDifference;
  private MyJABSRedisplayField txtScannedIn;
  private MyJABSRedisplayField txtScannedOut;
  private MyJABSRedisplayField txtDifference;

  JLabel lblEmployee;
  private JABSEmployeeSearchField srfEmployee;
  
  public JABSMoveOneButton btnNextScreen;
  public JABSRemoveOneButton btnPrevScreen;

  public JABSPrintInvoiceButton btnPrint;
  public JABSButton btnNextNote;
  public JABSButton btnShowContainers;
  public JABSButton btnAddOutScans;
  public JABSButton btnOutScanPool;
  public JABSButton btnPrintAddressStickers;
  private JABSButton btnPrintContainerStickers;
  private JABSButton btnCopyDeliveryNote;
  private JABSButton btnUndoOutScan;
  private JABSButton btnLinkedNotes;
  private PrintContainerStickersDialog printContainerStickerDialog;
  private LinkedNotesDialog linkedNotesDialog;
  private CopyDeliveryNoteForm copyDeliveryNoteDialog;
  private MyJABSRedisplayField txtNoteNumber;
  private MyJABSRedisplayField txtDeliveryDate2;
  
  JABSFaddingLabel titleShipTo;
  private JLabel lblCustomer;
  private MyJABSRedisplayField txtCustomer;
  private MyJABSRedisplayField txtDepartment;
  private MyJABSRedisplayField txtDisPoint;
  private MyJABSRedisplayField txtDeliveryPoint2;
  private MyJABSRedisplayField txtWeight;
  
  private JLabel lblParcelNumber;
  private JLabel lblParcelNumberSecondTab;
  private JABSStringTextField txtParcelNumber;  
  private JABSRedisplayField txtRedisplayParcelNumber; 
  
  private JIDCodeLabel IDCodeLabel;
  public JIDCodeField IDCodeField;
  private JPanel scanPanel;
  private JPanel scanPanel2;
  private JPanel headerPanel;
  
  protected JTextPane txtMessageArea;
  protected JABSFaddingLabel msgAreaPanel;
  
  private MyJABSRedisplayField txtProduct;
  private MyJABSRedisplayField txtSize;
 
  private MyJABSRedisplayField txtToDo;
  
	private ABSRBBtnGroup rbScan;
	
	private boolean useUniqueBundles;
	private boolean calledFromProcessing = false;
	
	private boolean useORPacks;
	private boolean hasBundleSort;
	
  protected DeliveryNoteLinesTable deliveryNoteLinesTable;
  protected DeliveryNoteOutstandingVariationsTable deliveryVarNoteLinesTable;
	
	/**
	 * Stays -1 until create() succeeds, and is read by getpnID as a fallback.
	 */
	public long createdObjectID = -1; // deliveryNoteID
	
	private boolean statusLoaded = false;

  private Status status = null;
	
	/**
	 * Static and shared across all instances, together with plantDepartment.
	 */
	private static boolean plantDepartmentLoaded = false;
	
  private static PlantDepartment plantDepartment = null;
	
  private Date currentDate = null;
  private long employeeID = 0;
  
  private int noOfDecimals;
  private boolean recordWeight;
  private boolean recordEmployee;

  private String reportName = null;
  private boolean isReprint = false;
  
  private boolean firstScreenVisible = true;
  
  private boolean correction;
  
  private boolean tablePopulated;
  
  public boolean fromClient = true;
  
  private Workstation workStation;
  
  boolean outscanPool;
  
  private Customer customer;
  private String weightUnit;
  private Customer pnCustomer = null;
  
  private Stop stop;
  private int stopNumber;
  private RouteControl routeControl;
  
  private String outScanText;
  private String stopScanText;
  
  private String outScanTextToolTip;
  private String stopScanTextToolTip;
  
  private String sizeDescription = null;
  
  private JPanel panel;
  private JConfirmFlagPane confirmFlagPane;
 
  private ArrayList<FlagOptions> showFlagsOptions;
  private ArrayList<Sound> flagSounds;
  private int scanMessageTime;
  
  private Timer timer;
  private boolean processing = false;
  
  private Color savIDColor;
  private Color savToDoColor;
  private UniqueItemScanInfo uniqueItemScanInfo;
  private JMessageFlagPane messageFlagPane;
 
  private PackingNoteLine pnl = null;
  /**
   * Static, so its value is shared by every instance of this form.
   */
  private static boolean newLine = false;
  
  private BusinessUnit invBu = null; // invoice business unit
  private boolean addAll = true;
  
	private transient WeighingScale ws;
  private boolean weighingScaleAttached;
  
  private ABSGridBagPanel header;
 
  boolean bulkForm = false;
  
  private JIDCodeLabel lblContainer;
  protected JIDCodeField txtContainer;
   
  private String prevIDCode;
  
  boolean containerRecording;
  private Container container;
 
  public PackingNoteContainerTable weightsTable;
  
  private JLabel lblFreeOfChargeReason;
  private ReasonCodeComboBox cmbFreeOfChargeReason;
  
  private boolean processed;
  private boolean cancelled;
  
  private boolean allowFreeOfCharge;
  
  private ReasonCode initialReasonCode;
  private String initialRemark;
  private String currentStatus;
 
  private SelectContainerStickerReportDlg dlgContainerSticker;
  
  private boolean calledFromGrid;
  
  private Status cancelStatus;
  private Status inProgressStatus;

  int origin;
  
  boolean weighingCertification;
  String weighingSequencenr;
  int weighingRules;
  String companyShortName;
  
  boolean hasCustomerRouteStops;
  
  boolean usePointOfSale;
  boolean hasOrderBasedSorting;
  
  boolean printAddressSticker;
  
  String customerCode;
  
  JABSButton btnInvoices;
  
  boolean invoiced;
  
  DistributionPoint prevDP;
  DeliveryPoint prevDelivPoint;
  long prevEmployeeNr;
 
  boolean containerCompletnessModule;
  CompletnessContainer dialog1;
  boolean printConsignmentNote;
  
  UniqueItemScanInfo uisi;
  
  boolean isCustomerSuppressPrintDelNote;
  
  int isExtendedRemark;
  private JABSCheckBox cbFinishedPacking;
  JPanel signedPanel;
  private JABSCheckBox cbSigned;
   
  boolean isBDE;
  boolean settingOrderedQtyEditable;
  boolean isDFD;
  boolean isBUB;
  
  private boolean showDelVar;
  
  boolean hasRouteAssistent;
  boolean hasRouteAssistentEU;
  boolean hasORS;
  
  private ArrayList<Long> delVarAdded;
  
  private boolean canUpdateRoute;
  
  private MultiReadScanDialog multiReadScanDialog;
  private int allowOverDeliveryMultiRead;
  
  private boolean noDefault = false;
  private long numberOfColli;
  
  private boolean fromCopyDeliveryNote = false;
  
  private boolean hasExportDelNoteInfo;
  
  private boolean hasLCTTransactions;
  
  private boolean allowSecretEmplyeeNumber;
  private boolean isRouteObligated;
  
  private Employee systemUserEmployee;
  
  private boolean hasDirectInvoiceAllServices;
  private Date maxCutOffDate;
  private boolean isDirectInvoiceAllServices;
  
  
  private boolean hasInternalCalc;
  private JLabel lblCurrentBU1;
  private JLabel lblProcessingBU1;
  private JLabel lblCurrentBU2;
  private JLabel lblProcessingBU2; 
  private JABSRedisplayField txtCurrentBU1;
  private JABSRedisplayField txtProcessingBU1;
  private JABSRedisplayField txtCurrentBU2;
  private JABSRedisplayField txtProcessingBU2;
  
  
  JABSFaddingLabel titleDelivery;
  JLabel lblDeliveryIn;
  
  protected JABSFaddingLabel lblBUSelection;
  protected JABSFaddingLabel lblNote;
  private JLabel lblInternal;
  private BusinessUnitComboBox cmbBusinessUnitInternal;
  private JLabel lblProcessing;
  private BusinessUnitComboBox cmbBusinessUnit; // the processing BU
  
  private boolean signedAction;
  private boolean signed;
  private boolean parcelChangedAction = false;
  
  private boolean donotInitializeFirstScreen;
  private boolean generateNoteNumber;
  
  private boolean showMessageFlagPane;
  
  private int allowDeliveryBeforeCutOff;
 
  public static final String SPACE = " ";
  
  private Route prevRoute = null;
  private boolean isSettlementActive = false;
  private boolean hasTradeModule;
  
  private String containerTypeUniqueLabelSS = "0";
  
  protected JABSStringTextField txtRemark2;
  private JABSExternalField efRemark2;  
   
    
  protected JABSStringTextField txtPNRemark2;
  private JABSExternalField efPNRemark2;
  
  private JABSRedisplayField txtRoute;
  private JABSButton btnDeliveryNoteBox;
  
  boolean hasBagTags;
  public JIDCodeField IDCodeFieldBagTag;
  
  boolean containerModule                 = false;
  boolean containerRecordingActive        = false;    
  private int finalizeDNwithoutLines;
  
  
  boolean hasBoxLabelsModule              = false;
  
  private int lastRBScan;
  long idPackingNoteContainer = -1;
  
  private int ssAllowChangeFMForPool;
  private int ssPNScanNewProductSize;
  
  private long previousNoteID;
  
  boolean hasCustomerPackingNote;
  private boolean dialogOpenedIndividually = false;
  
  private PackingNoteLine pnlBackup;
  private boolean calledFromOutscanMultiRead;
  private AcceptMessageDialog dialog;
  private boolean isSMG;
  
 private InvoiceHeader invoiceHeaderShortCut = null;
  
  public JDeliveryNote()
  {
        this(false);
  }
  
  /**
   * Every new form starts from an empty PackingNote and takes today's date once. That date is
   * reused by create() for the production and original dates.
   */
  public JDeliveryNote(boolean showInstructionsScreen)
  {
    if (showInstructionsScreen)
        srfCustomer.setShowInstructions(true, "DeliveryNote");
    
   
    PackingNote deliveryNote = new PackingNote();
    
    setCurrentObject(deliveryNote);
    
    currentDate = new java.sql.Date(System.currentTimeMillis());
    
    // The free-of-charge reason label and combo are shown only when the workstation allows
    // free-of-charge deliveries.
    allowFreeOfCharge = ABSSettings.getWorkstationSettings().isAllowFreeOfChargeDeliv();
    lblFreeOfChargeReason.setVisible(allowFreeOfCharge);
    cmbFreeOfChargeReason.setVisible(allowFreeOfCharge); 
    
    ABSSettings.setDefaultFont();
  }
 
  /**
   * Every change of the dirty flag also relabels the parent's cancel button, keeping it in step
   * with the unsaved state.
   */
  public void setSomethingChanged(boolean somethingChanged)
  {
      super.setSomethingChanged(somethingChanged);
      repaintCancelButton();
  }
  
  /**
   * With unsaved changes, the parent's cancel button reads "cancel", otherwise "exit". This only
   * happens when the parent is a DeliveryNoteForm and its btnCancel exists.
   */
  private void repaintCancelButton()
  {
	  if (getParentDataEntryForm() != null && getParentDataEntryForm() instanceof DeliveryNoteForm &&
		  ((JDataEntryPanel) getParentDataEntryForm()).btnCancel != null)
	  {
		  if (isSomethingChanged())
		  {
			  ((JDataEntryPanel) getParentDataEntryForm()).btnCancel.setText(res.getString("btnCancel"));
			  ((JDataEntryPanel) getParentDataEntryForm()).btnCancel.setToolTipText(res.getString("btnCancel"));
		  }
		  else
		  {
			  ((JDataEntryPanel) getParentDataEntryForm()).btnCancel.setText(res.getString("btnExit"));
			  ((JDataEntryPanel) getParentDataEntryForm()).btnCancel.setToolTipText(res.getString("btnExit"));
		  }
          
          // setABSText is applied after the label change, so toolbar text mode picks up the new
          // caption.
          if (ABSSettings.isShowToolbarText())
          {
            ((JDataEntryPanel) getParentDataEntryForm()).btnCancel.setABSText();
          }
	  }
  }
  
  /**
   * Switches to the delivery note font, then opens the serial ports for whichever input is active.
   */
  public void openComports() throws Exception
  {
    ABSSettings.setDeliveryNoteFont();
    
    // The weights table takes precedence. The container field opens its ports only when no visible
    // weights table exists, on the bulk form with container recording while the second screen is
    // showing.
    if (weightsTable != null && weightsTable.getDataEntryFormIC() != null && weightsTable.getDataEntryFormIC().isVisible())
      weightsTable.openComports();
    else if (containerRecording && bulkForm && txtContainer != null && secondScreen.isVisible())
     txtContainer.openComPorts();
    if (messageFlagPane != null && showMessageFlagPane)
    {
      messageFlagPane.setVisible(true);
    }
    
    
    // Bag tag ports stay open only while the first screen is visible outside mode 1, which is add
    // mode in create(). In any other state they are closed explicitly.
    if (IDCodeFieldBagTag != null)
    {
      if (firstScreen.isVisible() && getMode() != 1)
        IDCodeFieldBagTag.openComPorts();
      else
        IDCodeFieldBagTag.closeComPorts();
    }
  }

  /**
   * Restores the default font and releases every port opened in openComports. The fields are
   * checked only for null, not for which screen is showing.
   */
  public void closeComports()
  {
    ABSSettings.setDefaultFont();
    
    // When the out-scan pool is active on closing, actionOutScanPool is called first.
    if (outscanPool)
      actionOutScanPool();
    if (txtContainer != null)
      txtContainer.closeComPorts();
     if (weightsTable != null)
      weightsTable.closeComports();
    if (messageFlagPane != null)
    {
      messageFlagPane.setVisible(false);
    }
    
    if (IDCodeFieldBagTag != null)
         IDCodeFieldBagTag.closeComPorts();
   
  }
  
  public void setShowInstructionsScreen(boolean showInstructionsScreen)
  {
    srfCustomer.setShowInstructions(showInstructionsScreen, "DeliveryNote");
  }
  
  /**
   * Builds the header of a new packing note and stores it through the delivery manager. If no
   * plant department can be found, it shows an error and returns before anything is saved, so
   * createdObjectID keeps its previous value.
   */
  @Override
  public void create() throws Exception
  { 
      // The "PN"/"20" status is fetched only once for each form instance. Later calls reuse the
      // cached value even if it came back null.
      if (!statusLoaded)
      {
          status = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "20");
          statusLoaded = true;
      }
      
      // plantDepartment and its flag are static, so every delivery note form in this JVM shares
      // the first department found. When the lookup fails, the flag stays false and the next
      // create() tries again.
      if (!plantDepartmentLoaded)
      {
        plantDepartment = ABSSettings.getWorkstationSettings().getPlantDepartment();
        if (plantDepartment != null)
        {
        	plantDepartmentLoaded = true;
        }	
        else
        {
            // fall back to the first plant department of the current plant
            ArrayList<PlantDepartment> a = ProxyAppServer.getInstance().getPlantMgr().getAllPlantDepartments(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
            // Only the first entry of the list is used. The loop just picks element zero and exits
            // at once.
            if (a != null && a.size() != 0)
            {
                for (PlantDepartment pd : a)
                {
                    plantDepartment = pd;
                    plantDepartmentLoaded = true;
                    break;
                }
            }
        }
      }
      
      // Either the workstation setting or the plant lookup has supplied a department, or saving is
      // refused here.
      if (plantDepartment == null)
      {
          JOptionPane.showMessageDialog(this, res.getString("msgCannot_Save") + " " +
                res.getString("msgPlease_Define"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
          return;
      }
    
      PackingNote po = (PackingNote)getCurrentObject();
    
      po.setPlantDepartment(plantDepartment);
      
      // Without internal calculation, the invoice business unit is looked up for the customer,
      // distribution point and sequence number. A sequence number of zero or less skips the
      // lookup, and a null result falls back to the current business unit. With internal
      // calculation, the form's invBu field is used as it stands. The local variable below shadows
      // that field.
      if (!hasInternalCalc)
      {
        BusinessUnit invBu = null;
        // This branch reads srfCustomer's selected customer and the note's distribution point
        // without a null check. Both must already be set when the sequence number is positive.
        if (po.getSequenceNumber() > 0)
        {
          invBu = (BusinessUnit)ProxyAppServer.getInstance().getProductMgr().getInvoiceBusinessUnitForProduct(srfCustomer.getSelectedCustomer().getID(), 
                po.getDistributionPoint().getID(), po.getSequenceNumber(), true);
        }
        if (invBu == null)
          po.setInvoiceBU(ABSSettings.getCurrentBusinessUnit());
        else
          po.setInvoiceBU(invBu);
      }
      else
        po.setInvoiceBU(this.invBu);
      
      po.setCleanReturn(false);
      // cmbDepartment must have a Department selected, otherwise the cast or getOccupancy fails.
      po.setOccupancy(((Department)cmbDepartment.getSelectedItem()).getOccupancy());
      // Production and original date both take the date captured in the constructor, not the
      // moment of saving.
      po.setProductionDate(currentDate);
      po.setOriginalDate(currentDate);
      po.setOrigin(1);

      // The delivery remark flag is true whenever the remark differs from the one the form started
      // with. A change from null to text, or from text to null, also counts. For example, initial
      // "A" and current "A" gives false, while initial null and current "" gives true.
      if ((initialRemark == null && po.getRemark() != null) ||
         (initialRemark != null && po.getRemark() == null) ||
         (initialRemark != null && po.getRemark() != null && !initialRemark.equals(po.getRemark())))
      {   
           po.setDeliveryRemark(true);
      }
      else
      {  
           po.setDeliveryRemark(false);
      }
      
      boolean isAddMode = getMode() == 1;
      
      // Add mode always forces a generated note number. Otherwise the current generateNoteNumber
      // setting decides.
      if (isAddMode)
        setGenerateNoteNumber(true);
      // The note number becomes 0 when one is to be generated and -1 when it is not.
      po.setNoteNumber(generateNoteNumber ? 0 : -1);

      // Container and weight rows from the table are attached only on the non-bulk form, and only
      // when containers or weights are recorded.
      if (!bulkForm  && (containerRecording || recordWeight) && weightsTable != null)
      {
        po.setAllPNContainers(weightsTable.getTableModel().getDataArray());
      }
     
      
      // Only with isBDE can the customer's suppress-print setting hide the note from the invoice
      // appendix. In every other case it is shown.
      if (isBDE)
      {
        if (ProxyAppServer.getInstance().getCustomerMgr().isCustomerSuppressPrintDelNote(srfCustomer.getSelectedCustomer().getID()))
          po.setShowOnInvoiceAppendix(false);
        else
          po.setShowOnInvoiceAppendix(true);
      }
      else
        po.setShowOnInvoiceAppendix(true);

      
      // The returned ID is written back to the note and also kept in createdObjectID, so getpnID
      // still has it when no current object is available.
      po.setID(ProxyAppServer.getInstance().getDeliveryMgr().addPackingNote(po));
      createdObjectID = po.getID(); 
  }
  
  /**
   * Returns the ID of the current note, or the ID from the last successful create() when
   * getObject() gives null. Before any create, that fallback is -1.
   */
  public long getpnID()
  {
      PackingNote po = (PackingNote)getObject();
    
      if (po == null)
          return createdObjectID;
      else
          return po.getID();
  }
  
 
  /**
   * Redisplay field whose text switches to white on the green and red status backgrounds, so it
   * stays readable. Every other background resets the text to black.
   */
  class MyJABSRedisplayField extends JABSRedisplayField
  {
      public void setBackground(Color color)
      {
          super.setBackground(color);
          // NEW_GREEN_COLOR and NEW_RED_COLOR are the first argument, so a null color takes the
          // black branch instead of throwing.
          if (ABSStyleProperties.NEW_GREEN_COLOR.equals(color) || 
              ABSStyleProperties.NEW_RED_COLOR.equals(color))
          {
              setForeground(Color.WHITE);
              setDisabledTextColor(Color.WHITE);
          }
          else
          {
              setForeground(Color.BLACK);
              setDisabledTextColor(Color.BLACK);
          }
      }
  }



    @Override
    public PersistentObject load(long id) throws Exception {
        // Cleared on every load so an ID from an earlier create is not carried over to this note.
        createdObjectID = -1;
        // the previously shown note is dropped from the cache unless it is the one being loaded
        PersistentObject po = ProxyAppServer.getInstance().getDeliveryMgr().getPNWithCacheAndRemovePrevPNFromCache(id, (id == previousNoteID)? 0 : previousNoteID, true, false);
        initialReasonCode = ((PackingNote) po).getFreeOfChargeReason();
        return po;
    }

    public void remove() throws Exception {
    }

    @Override
    public void store() throws Exception {
        // The "PN"/"20" status is fetched only on the first store and reused afterwards.
        if (!statusLoaded) {
            status = ProxyAppServer.getInstance()
                    .getDeliveryMgr().getStatus("PN",
                            "20");
            statusLoaded = true;
        }
        populateDeliveryNoteLinesTable();
        PackingNote pn = (PackingNote) getCurrentObject();

        try {      		
    			// In mode 3 the timestamp is taken from a fresh server copy so the update below is
    			// checked against the stored version; a failed refresh is only logged and the
    			// store goes on.
    			if (getMode() == 3) {
    				PackingNote packNote = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
    				pn.setTimestamp(packNote.getTimestamp());
    			} 
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex,
                    "Error refreshing packing note timestamp! ");
        }

        if (getSignedAction()) {
        	pn.setSigned(isSigned());
        } 
        initSignedField();
        
        // Container rows from the weights table replace the note's containers only on the non-bulk
        // form and when containers or weights are recorded.
        if (!bulkForm && (containerRecording || recordWeight) && weightsTable != null) {
            pn.setAllPNContainers(weightsTable.getTableModel().getDataArray());
        }
        
        if (!pn.isDeliveryRemark()) {
			// A remark counts as changed when exactly one of the initial and current remarks is
			// null, or both are set and differ; once the flag is true it is left as is.
			if (initialRemark == null && pn.getRemark() != null
					|| (initialRemark != null && pn.getRemark() == null)
					|| (initialRemark != null && pn.getRemark() != null && !initialRemark.equals(pn.getRemark()))) {

				pn.setDeliveryRemark(true);
			} else {
				pn.setDeliveryRemark(false);
			}
        }
        putFreeOfChargeReason(pn);
        updatePoInfo(pn);
        ProxyAppServer.getInstance().getDeliveryMgr().updatePackingNote(pn, true);
        // The note is read back after the update so the form shows what the server saved, not the
        // edited copy.
        pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());        
        setCurrentObject(pn);
        setPackingNote(pn);
    }

    
	/**
	 * Copies the current timestamp and user ID onto the note and only onto its first container,
	 * and only when that container has an ID of zero or more.
	 */
	private void updatePoInfo(PersistentObject po) throws Exception {
		POUpdateInfo poi = ProxyAppServer.getInstance().getConfigurationMgr().getPOUpdateInfo("PACKINGNOTE", po.getID());
		po.setTimestamp(poi.getTimestamp());
		po.setSystemUserID(poi.getSystemUserID());
		ArrayList<PackingNoteContainer> pncList = ((PackingNote) po).getAllPNContainers();
		if (pncList != null && pncList.size() > 0) {
			Iterator<PackingNoteContainer> it = pncList.iterator();
			if (it.hasNext()) {
				PackingNoteContainer pnCont =  it.next();
				if (pnCont.getID() >= 0) {
					POUpdateInfo poiCont = ProxyAppServer.getInstance().getConfigurationMgr().getPOUpdateInfo("PACKINGNOTECONTAINER", pnCont.getID());
					pnCont.setTimestamp(poiCont.getTimestamp());
					pnCont.setSystemUserID(poiCont.getSystemUserID());				}
			}
		}
	}

    /**
     * Keeps line reasons in step with the note: a note reason fills lines that have none, and a
     * missing note reason clears line reasons. Lines flagged 'D' are never touched, and lines
     * flagged 'I' keep their flag instead of becoming 'U'.
     */
    public void putFreeOfChargeReason(PackingNote pn) {

        if (pn.getAllPackingNoteLines() != null) {
            Iterator<PackingNoteLine> it = pn.getAllPackingNoteLines().iterator();
            while(it.hasNext()) {
            	PackingNoteLine pnl = it.next();
            	if (pn.getFreeOfChargeReason() != null && pnl.getFreeOfChargeReason() == null && pnl.getDbFlag() != 'D') {
                    pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
                    if (pnl.getDbFlag() != 'I') {
                        pnl.setDbFlag('U');
                    }
                }
                if (pn.getFreeOfChargeReason() == null && pnl.getFreeOfChargeReason() != null && pnl.getDbFlag() != 'D') {
                    pnl.setFreeOfChargeReason(null);
                    if (pnl.getDbFlag() != 'I') {
                        pnl.setDbFlag('U');
                    }
                }
            }
        }
    }

    public void setTablePopulated(boolean b) {
        tablePopulated = b;
    }

    protected void jbInit() {
        initializeSystemSettingsAndModules();
        res = ABSResourceBundle.getBundle("DeliveryNote_Res");
        // Note numbers are generated here only when internal calculation is off.
        setGenerateNoteNumber(!hasInternalCalc);
        recordWeight = ABSSettings.getWorkstationSettings().isDelNoteRecordWeight();
        recordEmployee = ABSSettings.getWorkstationSettings().isDelNoteReqEmployeeNumber();
        
        firstScreen = new ABSGridBagPanel();
        secondScreen = new JPanel();
        secondScreen.setLayout(new BorderLayout(0, 0));
        toolBar = new JPanel();
        initializeFirstScreen();
        jbInitFirstScreen();
        initializeSecondScreen();
        createToolBar();
        setFocusCycleRoot(true);
        cardPanel = new JPanel();
        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);
        
        // Without the variance view or a visible weights table, the first screen is pinned to the
        // top of a wrapper so it keeps its own height instead of stretching over the card.
        if (showDelVar || (weightsTable != null && weightsTable.isVisible())) {
        	 cardPanel.add(firstScreen, "1");
        } else {
        	final JPanel dummyF = new JPanel();
        	dummyF.setLayout(new BorderLayout());
        	dummyF.add(firstScreen, BorderLayout.NORTH);
        	cardPanel.add(dummyF, "1");
        }
        cardPanel.add(secondScreen, "2");
        setLayout(new BorderLayout());
        add(cardPanel, BorderLayout.CENTER);
        add(toolBar, BorderLayout.SOUTH);
        cardLayout.show(cardPanel, "1");
        
    }

    
    public boolean isWorkstationNotAllowAddModifyWeigths(java.util.Date deliveryDate) {
    	int delHist = ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult();
    	// Only settings below 3 restrict anything; a null delivery date never blocks.
    	if(delHist < 3 && deliveryDate != null){
			// setting 1 blocks any earlier week, setting 2 blocks weeks more than one back in the same year
			Date tempNow = ABSUtil.getDateABSFirstDayOfWeek(currentDate);
			Date tempDel = ABSUtil.getDateABSFirstDayOfWeek(new java.sql.Date(deliveryDate.getTime()));
			int curWeek = ABSUtil.getWeekNumber(tempNow);
			int delWeek = ABSUtil.getWeekNumber(tempDel);
			int curYear = ABSUtil.getYearNumberOfWeek(tempNow);
			int delYear = ABSUtil.getYearNumberOfWeek(tempDel);
			// Example with setting 2: current week 10 and delivery week 8 of the same year gives
			// 2, so it is blocked, while week 9 gives 1 and is allowed. Under setting 2 a delivery
			// from an earlier year is never blocked.
			if((((delHist == 1) && ((delWeek < curWeek && curYear == delYear) || delYear < curYear)) || 
					(delHist == 2) && (curWeek-delWeek)>0 && (curWeek-delWeek)>1 && (curYear == delYear))) {
				return true;
			} 
    	}
    	return false;
    }

    private void setCanUpdateRoute(boolean canUpdateRoute) {
        this.canUpdateRoute = canUpdateRoute;
    }

    private boolean canUpdateRoute() {
        return canUpdateRoute;
    }


	/**
	 * Fills every field of the delivery note form from a packing note. Per-note state (employee,
	 * customer, previous selections, message text) is reset first, so nothing from the previously
	 * shown note survives into the next one.
	 */
	@Override
	protected void mapObjectToScreen(PersistentObject po) {
		PackingNote pn = (PackingNote) po;
		
		if (hasInternalCalc && (!dialogOpenedIndividually )) {
			cmbBusinessUnit.setSelectedNullItem();
			cmbBusinessUnitInternal.setSelectedNullItem();
		}

		employeeID = 0;
		pnCustomer = null;
		prevDP = null;
		txtMessageArea.setText("");
		prevDelivPoint = null;
		prevEmployeeNr = 0;
		if (btnCopyDeliveryNote != null)
			btnCopyDeliveryNote.setEnabled(false);

		// A null packing note only clears state: the completeness dialog is disposed and the
		// variation mark button is disabled, and no field below is touched.
		if (pn == null) {

			if (dialog1 != null)
				dialog1.dispose();
			if (this.deliveryVarNoteLinesTable != null)
				this.deliveryVarNoteLinesTable.setEnableMarkBtn(false);
			return;
		}
		if(pn.getStatus()!=null) {
			currentStatus = pn.getStatus().getCode(); 
		}
			
		this.numberOfColli = pn.getNumberOfColli();
		this.origin = pn.getOrigin();
		try {
			txtStatus.setText(pn.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
		} catch (Exception e) {
			txtStatus.setText("");
		}
		
		// Printing stays available for a status "40" customer packing note whose linked notes are
		// processed, and for a linked note in status "30"; the same flag later keeps the print
		// button enabled for status "40".
		boolean isPrintEnabledForCustomerPackingNote = ((pn.getStatus()!=null)&& (((isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && pn.isCustomerPNWithProcessedLinkedNotes() )||
				(pn.isLinkedNote() && pn.getStatus().getCode().equals("30")))));
		if(pn.getStatus()!=null) {
			if (pn.getStatus().getCode().equals("30") ||
					isPrintEnabledForCustomerPackingNote){
				btnPrint.setText("F8 " + res.getString(" btnPrint_Text"));
				btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon(
						"/obvatia/icons/Print.gif"));
				if (btnCopyDeliveryNote != null)
					btnCopyDeliveryNote.setEnabled(!isCustomerPackingNote() && !pn.isLinkedNote()); 
			} else {
				// The print button shows the process icon when the customer suppresses delivery
				// note printing or the workstation print-and-processing setting is 2; the button
				// text reads as "process" in both icon cases.
				if ((pn.getCustomer() != null && pn.getCustomer().isSuppressPrintDelNote()) || ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 2) {
					btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));
				} else {
					btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Print.gif"));
				}
				
				btnPrint.setText("F8 " + res.getString("txtPrintButtonProcess" ));
			} 
		}
		
		// Status "40" and "60" disable printing unless the customer packing note rule above
		// applies. Nothing in this method enables it again, so that is left to other code.
		if((pn.getStatus()!=null) && ((pn.getStatus().getCode().equals("40") || pn.getStatus().getCode().equals("60")) && !isPrintEnabledForCustomerPackingNote)){
			btnPrint.setEnabled(false);
		}
		
		
		// In mode 1 the note is not stored yet, so the invoice business unit comes from the
		// current settings and the note number search field is cleared rather than set to the
		// unsaved note.
		if (this.getMode() == 1)
			invBu = ABSSettings.getCurrentBusinessUnit();
		else
			invBu = pn.getInvoiceBU();

		if (this.getMode() != 1)
			this.srfNumber.setPersistentObject(pn);
		else
			this.srfNumber.setPersistentObject(null);
		this.txtNoteNumber.setText(Long.toString(pn.getNoteNumber()));
		this.srfCustomer.setPersistentObject(pn.getCustomer());
		pnCustomer = pn.getCustomer();
		stop = pn.getStop();
		stopNumber = pn.getStopNumber();
		routeControl = pn.getRouteControl();
		if (isBUB&&this.origin!=2) {
			reportName = "AirplaneTag.rpt";
		} else {
			reportName = "DeliveryNote.rpt";
		}

		if (pn.getCustomer() != null) {
			this.txtCustomer.setText(Long.toString(pn.getCustomer().getNumber())
					+ " | " + pn.getCustomer().getName());

			hasCustomerRouteStops = false;
			// A route stop id above zero means the customer has route stops. When the lookup finds
			// no row it throws ExhaustedResultSetException, and the flag then stays false.
			try {
				long id = ProxyAppServer.getInstance().getHelperMgr()
						.getIDByCode("ROUTESTOP", "CUSTOMER_ID", "ROUTE_ID",
								pn.getCustomer().getID());
				hasCustomerRouteStops = id > 0;
			} catch (ExhaustedResultSetException ers) {
				// result set exhausted
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

		} else {
			this.txtCustomer.setText("");
		}
		// route combo box will be filled when deliverydate is set.
		setCanUpdateRoute(false);

		this.cmbTransportArticle
				.setSelectedItem(pn.getTransportArticle());
		// A finished packing value of 1 or 0 is editable only at access level 0 and outside mode
		// 3. Any other value means the flag is not set at note level: the box shows checked and is
		// locked.
		if (pn.getFinishedPacking() == 1){
			cbFinishedPacking.setSelected(true);
			cbFinishedPacking.setEnabled(getAccessLevel() == 0 && getMode() != 3);
		} else if (pn.getFinishedPacking() == 0){
			cbFinishedPacking.setSelected(false);
			cbFinishedPacking.setEnabled(getAccessLevel() == 0 && getMode() != 3);
		} else {
			// If not set as finished packing at PN level. 
			cbFinishedPacking.setSelected(true);
			cbFinishedPacking.setEnabled(false);
		}
		cbSigned.setSelected(pn.isSigned());
		cbSigned.setEnabled(cbSigned.isVisible());
		this.txtParcelNumber.setText(pn.getParcelTraceCode());
		this.txtRedisplayParcelNumber.setText(pn.getParcelTraceCode());
		
		// The parcel trace fields on both tabs are shown only for origins 11 and 12.
		if (pn.getOrigin() == 12 || pn.getOrigin() == 11) {
			lblParcelNumber.setVisible(true);
			lblParcelNumberSecondTab.setVisible(true);
			this.txtParcelNumber.setVisible(true);
			this.txtRedisplayParcelNumber.setVisible(true);
		} else {
			lblParcelNumber.setVisible(false);
			lblParcelNumberSecondTab.setVisible(false); 
			this.txtParcelNumber.setVisible(false);
			this.txtRedisplayParcelNumber.setVisible(false);
		}
		// Department, distribution point and delivery point lists are refreshed for the owning
		// customer or department before the note's value is selected, otherwise that value may not
		// be in the list.
		if (pn.getCustomer() != null) {
			this.cmbDepartment.refresh(pn.getCustomer().getID(),
					getMode() == 1);
		}
		
		this.cmbDepartment.setSelectedItem(pn.getDepartment());
		if (pn.getDepartment() != null) {
			this.txtDepartment.setText(
							String.valueOf(pn.getDepartment().getNumber()),
							pn.getDepartment().getDescription());
		} else {
			this.txtDepartment.setText("");
		}
		txtOccupation.setText(pn.getOccupancy() + "%");

		if (pn.getDepartment() != null) {
			this.cmbDistributionPoint.refresh(pn.getDepartment().getID(),
					getMode() == 1, false);
		}
		this.cmbDistributionPoint.setSelectedItem(pn
				.getDistributionPoint());
		if (pn.getDistributionPoint() != null) {
			this.txtDisPoint.setText(Long.toString(pn.getDistributionPoint()
					.getDistributionPointNumber()), pn
					.getDistributionPoint().getDescription());
			// In mode 1 selecting a distribution point also runs its selection handling, as a user
			// choice would.
			if(this.getMode() == 1){
				actionDistributionPointSelected();
			}
		} else {
			this.txtDisPoint.setText("");
		}
		
		if (pn.getCustomer() != null) {
			this.cmbDeliveryPoint.refresh(pn.getCustomer().getID(), true);
		}

		this.cmbDeliveryPoint.setSelectedItem(pn.getDeliveryPoint());
		if (pn.getDeliveryPoint() != null) {
			this.txtDeliveryPoint2.setText(pn.getDeliveryPoint().getCode(), pn
					.getDeliveryPoint().getDescription());
		}
		
		this.cmbTransportArticle.setSelectedItem(pn
				.getTransportArticle());

		String remarkText = ""; 
		String pnRemarkText = "";
		// In mode 1 the distribution point remarks are used while their end date is after the
		// delivery date, or after the form's current date when the note has none. Otherwise the
		// note's own remark is kept. The end dates are dereferenced without a null check.
		if (pn.getDistributionPoint() != null && getMode() == 1) {
			// first time in ADD
			if (pn
							.getDistributionPoint()
							.getDeliverRemarkEndDate()
							.after(pn.getDeliveryDate() != null ? pn
									.getDeliveryDate() : currentDate)) {
				remarkText = pn.getDistributionPoint()
						.getRemarkOnDeliveryNote();
			} else {
				if ((remarkText == null || remarkText == "")
						&& pn.getRemark() != null)
					remarkText = pn.getRemark();
			}
			if (pn
							.getDistributionPoint()
							.getPackRemarkEndDate()
							.after(pn.getDeliveryDate() != null ? pn
									.getDeliveryDate() : currentDate)) {
				pnRemarkText = pn.getDistributionPoint()
						.getRemarkOnPackingNote();
			} else {
				if ((pnRemarkText == null || pnRemarkText == "")
						&& pn.getPnRemark() != null)
					pnRemarkText = pn.getPnRemark();
			}
		} else {
			remarkText = pn.getRemark();
			pnRemarkText = pn.getPnRemark();
		}
		// isExtendedRemark chooses between the plain text fields and the external fields with
		// tooltips. initialRemark holds the text as displayed so later changes can be compared
		// against it.
		if (isExtendedRemark == 0) {
			this.txtRemark.setText(remarkText);
			this.initialRemark = txtRemark.getText();
			txtRemark2.setText(remarkText);
			this.txtPNRemark.setText(pnRemarkText);
			txtPNRemark2.setText(pnRemarkText);
		} else {
			this.efRemark.setText(remarkText);
			this.efRemark.setToolTipText(ABSUtil
					.prepareToolTipText(remarkText));
			this.initialRemark = efRemark.getText();
			efRemark2.setText(remarkText);
			efRemark2.setToolTipText(ABSUtil.prepareToolTipText(remarkText));
			this.efPNRemark.setText(pnRemarkText);
			efPNRemark.setToolTipText(ABSUtil.prepareToolTipText(pnRemarkText));
			efPNRemark2.setText(pnRemarkText);
			efPNRemark2.setToolTipText(ABSUtil.prepareToolTipText(pnRemarkText));
		}
		
		// Free-of-charge reasons are reloaded only when the box is visible, limited to inventory
		// trigger values 1, 5 and 9.
		if(cmbFreeOfChargeReason.isVisible()){
    		SelectionCriteria sc2 = new SelectionCriteria(); 
    		sc2.addCondition("inventoryTrigger", 1, 5, 9);
    		cmbFreeOfChargeReason.refresh(sc2);
    	}
		
		this.cmbFreeOfChargeReason.setSelectedItem(pn.getFreeOfChargeReason());
		
		setCanUpdateRoute(true);
		if (pn.getCustomer() != null){
			this.dfDeliveryDate.setCustomerID(pn.getCustomer().getID());
		}
		if (pn.getDepartment() != null){
			this.dfDeliveryDate.setDepartmentID(pn.getDepartment().getID());
		}
		if (pn.getDistributionPoint() != null){
			this.dfDeliveryDate.setDistributionPointID(pn.getDistributionPoint().getID());
		}
		this.dfDeliveryDate.setCheckStops(isRouteObligated);
		// A new note in mode 1 is dated today. prevDeliveryDate keeps the starting value so later
		// date changes can be detected.
		if (this.getMode() == 1) {
			currentDate = new Date(System.currentTimeMillis());
			dfDeliveryDate.setDate(currentDate);
			prevDeliveryDate = currentDate;
		} else {
			dfDeliveryDate.setDate(pn.getDeliveryDate());
			prevDeliveryDate = pn.getDeliveryDate();
		}

		if (this.dfDeliveryDate.getDate() != null) {
			this.txtDeliveryDate2.setText(this.dfDeliveryDate.getSQLDate()
					.toString());
		}
		setRoute();
		Route route = pn.getRoute();
		displayRoute(route);
		prevRoute = route;
		container = null;

		// A note counts as processed once it has an invoice header or status "30", and as
		// cancelled at status "40". Weight editing below depends on processed.
		processed = pn.getInvoiceHeaderShortCut() != null || ((pn.getStatus()!=null) && pn.getStatus().getCode().equals("30"));
		invoiced = pn.getInvoiceHeaderShortCut() != null;
		cancelled = ((pn.getStatus()!=null) && pn.getStatus().getCode().equals("40"));

		weighingSequencenr = "";
		// Bulk forms show only the first packing note container; an empty list falls back to a
		// new, blank container. The weight shown is gross minus soil portion, and the net is gross
		// minus tare minus soil, e.g. 120 - 20 - 5 = 95.
		if (bulkForm && (containerRecording || recordWeight)) {
			PackingNoteContainer pnc = new PackingNoteContainer();
			if (pn.getAllPNContainers() != null
					&& pn.getAllPNContainers().size() > 0)
				pnc = (PackingNoteContainer) pn.getAllPNContainers().get(0);
			weighingSequencenr = pnc.getWeighingSequencenr();
			if (containerRecording && pnc.getContainer() != null
					&& this.txtContainer != null) {
				this.txtContainer.setText(pnc.getContainer()
						.getPrimaryID());
				container = pnc.getContainer();
			} else if (containerRecording && this.txtContainer != null) {
				this.txtContainer.setText("");
			}
			if(pn.getCustomer() != null && this.getMode() == 2 )
				refresWeighingCategories(pn.getCustomer().getID());
			this.cmbWeighingCategory.setSelectedItem(pnc
					.getWeighingCategory());
			this.cmbContainerType.setSelectedItem(pnc
					.getContainerType());
			this.txtGross.setValue(pnc.getGrossWeight() - pnc.getSoilPortion());
			// When weights are recorded, tare comes from the note container; otherwise it comes
			// from the scanned container's own tare weight, if there is a container.
			if (recordWeight) {
				this.txtTare.setValue(pnc.getTareWeight());
			} else if (pnc.getContainer() != null) {
				this.txtTare.setValue(pnc.getContainer()
						.getTareWeight());
			}
			this.txtNeto.setValue(pnc.getGrossWeight() - pnc.getTareWeight() - pnc.getSoilPortion());
			if (recordWeight) {
				this.txtWeight.setText(String.valueOf(pnc.getGrossWeight()
						- pnc.getTareWeight() - pnc.getSoilPortion()));
			}
			// Weights are editable only when weighing categories exist and the note is not
			// processed.
			if (cmbWeighingCategory.getItemCount() > 0 && !processed) {
				enableWeights(true);
			} else {
				enableWeights(false);
			}
		}
		Employee emp = pn.getEmployee();
		if (weightsTable != null && (containerRecording || recordWeight)) {
			this.weightsTable.populate(pn.getAllPNContainers());
			// The weights table is editable only for status 10 or 20 with invoice status 0.
			// Non-bulk origins 6 and 14 and workstations that may not add or modify weights for
			// that delivery date get read-only access (level 1).
			if (pn.getStatus()!=null && ((pn.getStatus().getCode().equals("10") || pn.getStatus()
					.getCode().equals("20")) && pn.getInvoiceStatus() == 0)) {
				if (bulkForm == false
						&& (pn.getOrigin() == 6 || pn.getOrigin() == 14))
					weightsTable.setAccessLevel(1);
				else if (isWorkstationNotAllowAddModifyWeigths(pn
						.getDeliveryDate()))
					weightsTable.setAccessLevel(1);
				else if (getParentDataEntryForm().getAccessLevel() == 0)
					weightsTable.setAccessLevel(getAccessLevel());
			} else
				weightsTable.setAccessLevel(1);

			if (containerRecording && recordWeight)
				weightsTable.setTitle(this.res
						.getString("titleWeighingContainers"));
			else if (recordWeight)
				weightsTable.setTitle(this.res.getString("titleWeighing"));
			else
				weightsTable.setTitle(this.res
						.getString("titleContainers"));

			fillContainerScanInformation();
		}
		// The employee read before populating the weights table is put back on the note, in case
		// that step replaced it.
		pn.setEmployee(emp);
		if (recordEmployee) {

			// A new note defaults to the logged-in user's employee. The SECRETEMPLOYEENUMBER
			// setting decides whether the field takes an asterisk-masked number and turns off
			// searching.
			if (this.getMode() == 1 && systemUserEmployee != null) {
				try {
					allowSecretEmplyeeNumber = ProxyAppServer
							.getInstance().getBooleanSettingValue(
									"SECRETEMPLOYEENUMBER");
				} catch (Exception exp) {
					ExceptionHandler.handle(exp);
				}
				if (allowSecretEmplyeeNumber) {
					this.srfEmployee.setAllowAsterix(true);
					this.srfEmployee.setSearchable(false);

				} else {
					this.srfEmployee.setAllowAsterix(false);
					this.srfEmployee.setSearchable(true);
				}
				if (srfEmployee.getPersistentObjectForCode(String
						.valueOf(this.systemUserEmployee.getEmployeeNumber()),
						false) != null) {
					this.srfEmployee
							.setPersistentObject(this.systemUserEmployee);
				}
				((JABSStringTextField) this.srfEmployee.getEditor()
						.getEditorComponent())
						.setSavedSecretValue(String
								.valueOf(this.systemUserEmployee
										.getEmployeeNumber()));

			} else {
				emp = null;
				if (pn.getEmployee() != null) {
					// An employee without a loaded name is fetched again by id. If the fetch
					// fails, the field is set to null, but employeeID still takes the note's id.
					if (pn.getEmployee().getName() == null) {
						try {
							emp = ProxyAppServer.getInstance()
									.getPlantMgr()
									.getEmployeeNameNumberDate(
											pn.getEmployee().getID());
						} catch (Exception e) {
							ExceptionHandler.handle(e);
						}
						this.srfEmployee.setPersistentObject(emp);
					} else {
						this.srfEmployee.setPersistentObject(pn
								.getEmployee());
					}

					employeeID = pn.getEmployee().getID();
				} else
					this.srfEmployee.setPersistentObject(null);
			}

		}

		if (getAccessLevel() == 1){
			if (recordWeight) {
				txtTare.setEnabled(false);
				txtNeto.setEnabled(false);
				txtWeight.setEnabled(false);
				txtGross.setEnabled(false);
				this.cmbContainerType.setEnabled(false);
				this.cmbWeighingCategory.setEnabled(false);
			}
			this.btnNextNote.setEnabled(true);
			this.btnNextScreen.setEnabled(true);
		}
		// Employee entry is optional on bulk forms, and the outscan pool disables the controls
		// altogether.
		if (bulkForm == true && recordEmployee == true) {
			this.srfEmployee.setNotNull(false);
			if (outscanPool) {
				enableControls(false);
			}
		}
		
		// A process business unit missing on the note keeps the current selection instead of
		// clearing it.
		this.cmbBusinessUnit.setSelectedItem(pn.getProcessBU() != null ? pn.getProcessBU() : this.cmbBusinessUnit.getSelectedItem());
		if (hasInternalCalc) {
			this.cmbBusinessUnitInternal.setSelectedItem(pn.getInternalProcessingBU() != null ? pn.getInternalProcessingBU() : this.cmbBusinessUnitInternal.getSelectedItem());
		}
		
		this.deliveryNoteLinesTable.clearTable();
		// Lines are treated as manual for origin 1 or a new note, and as sales order lines for
		// origins 11 to 13.
		this.deliveryNoteLinesTable.setManualPackingNote(this.origin == 1 || this.getMode() == 1);
		this.deliveryNoteLinesTable.setIsSalesOrder(this.origin == 11 || this.origin == 12 || this.origin == 13);
		
		tablePopulated = false;
		if (calledFromGrid == true) {
			afterMapObjectToScreenIfCalledFormGrid(pn);
		}
		showDelVar = ABSSettings.getWorkstationSettings().isDelNoteAllowDeliveryVariations();
		populateOnShowDelVar(pn);
		// The maximum cut-off date is fetched only for direct invoicing of all services. On
		// failure it is logged and left null.
		if (this.hasDirectInvoiceAllServices && this.srfCustomer.getSelectedCustomer() != null) {
			try {
				maxCutOffDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getCustomerMgr()
						.getMaxCutOffDate(this.srfCustomer.getSelectedCustomer().getID()));
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, "Error in getting max cut off date !!!");
				maxCutOffDate = null;
			}
		}
		this.setBusinessUnits(pn.getProcessBU(), pn.getInternalProcessingBU(), pn.getInvoiceBU());
		// The route is shown again after the business units are set, since setting them may have
		// changed the route display.
		displayRoute(route);
		
		if (getMode() == 1) {
			this.srfCustomer.requestFocusInWindow();
		}
	}

  private boolean isDirectInvoiceAllServices() {
    // This is true only for a customer with direct invoicing of all services and invoice frequency
    // ID 5, and only when the delivery date is later than maxCutOffDate.
    if (this.hasDirectInvoiceAllServices
        && this.srfCustomer.getSelectedCustomer() != null
        && this.srfCustomer.getSelectedCustomer().isDirectInvAllServices()
        && this.srfCustomer.getSelectedCustomer().getInvoiceFrequency() != null
        && this.srfCustomer.getSelectedCustomer().getInvoiceFrequency().
        getID() == 5
        && ABSUtil.compareSQLDates(this.dfDeliveryDate.getSQLDate(),this.maxCutOffDate) > 0) {
      return true;
    }
    return false;
  }

  private void populateOnShowDelVar(PackingNote pn) {
     if (pn == null || this.deliveryVarNoteLinesTable == null ){
            return;
     }
     if (!ABSSettings.getWorkstationSettings().isDelNoteAllowDeliveryVariations()) {
         return;
     }
    this.deliveryVarNoteLinesTable.setPackingNote(pn);
    // A note without a loaded status but with a database ID is fetched again. A failed fetch is
    // ignored and the note passed in is used.
    if (pn!=null && pn.getStatus()==null && pn.getID()>0){
        try {
            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
        } catch (Exception ex) {
        }
     }
    // In mode 2 the lines stay editable unless the note has status 30 or 40
    if (pn!=null && pn.getStatus()!=null){
        if (getMode() == 2)
            this.deliveryVarNoteLinesTable.setEditable(!pn.getStatus().getCode().equals("30") && !pn.getStatus().getCode().equals("40"));

    }
    // A new unsaved note, with ID -1, always has editable lines, even in mode 2.
    if (pn == null || pn.getID() == -1 )
             this.deliveryVarNoteLinesTable.setEditable(true);
    if (pn != null && pn.getID() > 0 && getMode() == 3) {
              this.deliveryVarNoteLinesTable.setEditable(false);
    }
    // In modes 1 and 6 the note is given the date and distribution point from the screen before
    // populate, so the lines are selected with the current values.
    if (pn != null && (getMode() == 1 || getMode() == 6) ){
              pn.setDeliveryDate(this.dfDeliveryDate.getSQLDate());
              pn.setDistributionPoint(
                  (
                      (DistributionPoint) this.cmbDistributionPoint.
                                            getSelectedItem())
                                            );
    }
    deliveryVarNoteLinesTable.populate();
    // The mark button stays off for an empty table or for a saved note viewed in mode 3.
    if (this.deliveryVarNoteLinesTable.getTableModel().getDataArray().size() == 0) {
                this.deliveryVarNoteLinesTable.setEnableMarkBtn(false);
    }
    else {
        if (pn != null && pn.getID() > 0 && getMode() == 3)
                this.deliveryVarNoteLinesTable.setEnableMarkBtn(false);
        else
            this.deliveryVarNoteLinesTable.setEnableMarkBtn(true);
    }

  }

   protected void afterMapObjectToScreenIfCalledFormGrid(PackingNote pn) {
       if (pn==null) return;
       if (pn.getStatus() == null) return;
       this.tablePopulated = false;
       this.populateDeliveryNoteLinesTable();
       // Only status 10 or 20 can be modified. Origins 6, 7, 13 and 14 are always excluded, and
       // origins 11 and 12 only allow it at status 20.
       boolean enableToModify = (pn.getStatus().getCode().equals("10") ||
                                   pn.getStatus().getCode().equals("20")) &&
                                  pn.getOrigin() != 7 &&
                                  pn.getOrigin() != 14 &&
                                  pn.getOrigin() != 6 &&
                                  !(pn.getOrigin() == 11 &&
                                    !pn.getStatus().getCode().equals("20")) &&
                                  !(pn.getOrigin() == 12 &&
                                    !pn.getStatus().getCode().equals("20")) &&
                                  pn.getOrigin() != 13;
       // Origin 6 bulk notes are editable only when the ordered-quantity setting is on, and then
       // only through the weights and lines, as the checks below show.
       boolean enableToModifyForBulkNote = (pn.getStatus().getCode().equals("10") ||
                                             pn.getStatus().getCode().equals("20")) &&
                                            pn.getOrigin() == 6 &&
                                            this.settingOrderedQtyEditable;
       enableToModify = (enableToModify ||
                          enableToModifyForBulkNote);
       Workstation processingWorkstation = null;
       try{
     // This claims the note for this workstation and returns the workstation already processing
     // it, if any. The note claimed before is released afterwards, so one workstation holds at
     // most one note from this form.
     processingWorkstation = ProxyAppServer.getInstance().getDeliveryMgr().
         updateInProcessAtWorkstation(pn.getID(), ABSSettings.getWorkstationSettings().getID(),true);
      if (previousNoteID >0){
      ProxyAppServer.getInstance().getDeliveryMgr().
         updateInProcessAtWorkstation(previousNoteID, ABSSettings.getWorkstationSettings().getID(),false);
      }
         previousNoteID = pn.getID();

         // The form switches to modify mode only when the note is free or already claimed by this
         // workstation, and only for a parent form at access level 0.
         if (enableToModify && ((processingWorkstation == null) ||(ABSSettings.
         getWorkstationSettings().getID() == processingWorkstation.getID()))){
       if(getParentDataEntryForm().getAccessLevel() == 0){
         setMode(2);
             setAccessLevel(0);
         }
       }
       else {
         setMode(3);
             setAccessLevel(1);
         // When a note is editable but held by another workstation, only a message is shown.
         // processingWorkstation is not null here, because a null value would have taken the
         // branch above.
         if (enableToModify){
             String message =  res.getString("msgPackingDeliveryNote") +" "+ pn.getNoteNumber() + " "+res.getString("msgIsProcessedByWorkstation") + " "+ processingWorkstation.getCode() + " "+ processingWorkstation.getDescription() +". " +res.getString("msgModifyNotAllowed");
             JOptionPane.showMessageDialog(this,
                           message,
                           res.getString("msgError"),
                           JOptionPane.ERROR_MESSAGE);
         }
         else
            if (processingWorkstation != null){
               // For a note that may not be modified, this resets the in-process flag of the other
               // workstation that holds it.
               if (ABSSettings.getWorkstationSettings().getID() != processingWorkstation.getID()){
                   ProxyAppServer.getInstance().getDeliveryMgr().
                       updateInProcessAtWorkstation(pn.getID(), processingWorkstation.getID(), false);

               }
            }
      }
     }
     catch (Exception e) {
       ExceptionHandler.handle(e);
     }
     enableDisableButtons(pn);
     enableControlsAfterActionModify();
     // Mode and access level may have changed above, so the permission is worked out again before
     // the controls are enabled.
     enableToModify = (enableToModify &&
                        getAccessLevel() == 0
                        && getMode() != 3);

       srfNumber.setEnabled(false);
       //The route combo stays disabled for cleanroom notes

        cmbRoute.setEnabled(enableToModify && !enableToModifyForBulkNote && !isCleanroomPN(pn));

        if (this.isExtendedRemark == 0 ) {
              txtRemark.setEnabled(enableToModify && !enableToModifyForBulkNote);
              txtRemark2.setEnabled(enableToModify && !enableToModifyForBulkNote);
        } else {
          efRemark.setEnabled(enableToModify && !enableToModifyForBulkNote);
          efRemark2.setEnabled(enableToModify && !enableToModifyForBulkNote);
        }
        //if there are delivery lines we must disable/enable the components...
         boolean hasDNLines = hasDeliveryNoteLines();
         boolean hasWeighingLines = false;
         if (weightsTable!=null)
             hasWeighingLines = weightsTable.getTableModel().getRowCount()>0;
         if (enableToModifyForBulkNote && weightsTable != null){
             weightsTable.setAccessLevel(1);
         }
         // Any status other than 10 or 20 forces view mode and a read-only weights table, even
         // when the note could be modified.
         if (pn.getStatus() != null &&
             !pn.getStatus().getCode().equals("10") &&
             !pn.getStatus().getCode().equals("20")){
             setMode(3);
             if (weightsTable != null){
               weightsTable.setAccessLevel(1);
             }
         }
         dfDeliveryDate.setEnabled(enableToModify && !enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbTransportArticle.setEnabled(enableToModify && !enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbFreeOfChargeReason.setEnabled(enableToModify && !
                                          enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbDeliveryPoint.setEnabled(enableToModify && !hasDNLines &&
                                     !hasWeighingLines &&
                                     !enableToModifyForBulkNote && !isCleanroomPN(pn));
         srfCustomer.setEnabled(enableToModify && !hasDNLines &&
                                !hasWeighingLines &&
                                !enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbDepartment.setEnabled(enableToModify && !hasDNLines &&
                                  !hasWeighingLines &&
                                  !enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbDistributionPoint.setEnabled(enableToModify && !hasDNLines &&
                                         !hasWeighingLines && !enableToModifyForBulkNote && !isCleanroomPN(pn));
         if (recordEmployee &&
             srfEmployee.getSelectedEmployee() != null){
           srfEmployee.setEnabled(enableToModify &&
                                  !enableToModifyForBulkNote && !isCleanroomPN(pn));
         }

   }

  public void populateDeliveryNoteLinesTable() {
    // The tablePopulated flag guards against repeated loads. Callers reset it to force a reload,
    // and it stays false when the note has no customer.
    if (this.tablePopulated) {
    return;
    }
    PackingNote pn = (PackingNote) getCurrentObject();
    if (pn == null) {
      return;
    }
    if (pn.getCustomer()!=null){
       // The wait cursor is reset only when populate returns normally; an exception leaves it set.
       setCursor(new Cursor(Cursor.WAIT_CURSOR));
       SelectionCriteria sc = new SelectionCriteria();
       sc.addCondition("packingnote_id",
                    1,
                    Long.valueOf(pn.getID()),
                    9);
       sc.addCondition("loadPLPC", 1, null, 9);
       sc.addCondition("customerID",
                    1,
                    Long.valueOf(pn.getCustomer().getID()),
                    9);
       sc.addCondition("pnDate",
                    1,
                    pn.getDeliveryDate(),
                    9);
       this.deliveryNoteLinesTable.populate(sc);
       setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
       this.tablePopulated = true;
    }
    this.deliveryNoteLinesTable.setRedisplayFields(
          this.srfCustomer.getSelectedCustomer(),
             (Department)this.cmbDepartment.getSelectedItem(),
                pn.getInvoiceBU(),
                  this.correction);
    this.deliveryNoteLinesTable.startEditing();
  }

  public void populateWeightsTable() {
          // The containers are reloaded from the server by note ID. On failure the note keeps its
          // previous list, and the table shows that list.
          PackingNote packingNote = (PackingNote) getObject();
          if (packingNote == null) {
            return;
          }
                try {
                    packingNote.setAllPNContainers(
                    ProxyAppServer.getInstance().getDeliveryMgr().
                          getAllPackingNoteContainers(packingNote.getID())
                        );

                } catch (Exception exception) {
                    ExceptionHandler.handle(exception);
                }


                if (weightsTable != null){
            weightsTable.populate(packingNote.getAllPNContainers());
          }

  }

  /** Maps screen components to packing note */
  protected void mapScreenToObject(PersistentObject po) {
       if (po == null){
         return;
       }
       PackingNote pn = (PackingNote) po;
    pn.setNumberOfColli(numberOfColli);

    if(this.srfNumber.getSelectedNote() !=null){
        pn.setNoteNumber(this.srfNumber.getSelectedNote().getNoteNumber());
    }

    pn.setDistributionPoint(
            (DistributionPoint)this.cmbDistributionPoint.getSelectedItem()
            );
    if (pn.getDistributionPoint()!=null){
        pn.getDistributionPoint().setDepartment(
            (Department)this.cmbDepartment.getSelectedItem()
            );
        if (pn.getDistributionPoint().getDepartment()!=null){
            pn.getDistributionPoint().getDepartment().setCustomer(
                this.srfCustomer.getSelectedCustomer()
                );
        }
    }

    pn.setDeliveryDate(
        this.dfDeliveryDate.getSQLDate()
        );
    if (canUpdateRoute())
      pn.setDeliveryPoint(
          (DeliveryPoint)this.cmbDeliveryPoint.getSelectedItem());
    pn.setTransportArticle(
        (TransportArticle)this.cmbTransportArticle.getSelectedItem()
        );
    pn.setFreeOfChargeReason(
        (ReasonCode)this.cmbFreeOfChargeReason.getSelectedItem());



    // 1 = selected and enabled, 2 = selected but disabled, 0 = not selected
    pn.setFinishedPacking((this.cbFinishedPacking.isSelected() && this.cbFinishedPacking.isEnabled() ? 1 :
                          ((!this.cbFinishedPacking.isEnabled() && this.cbFinishedPacking.isSelected()) ? 2 : 0)));
    pn.setSigned(this.cbSigned.isSelected());

    pn.setStop(this.stop);
    pn.setStopNumber(this.stopNumber);

    pn.setRouteControl(this.routeControl);

    if (canUpdateRoute())
      pn.setRoute(
        (Route)this.cmbRoute.getSelectedItem()
        );
    pn.setSequenceNumber((byte)1);

    String occup = txtOccupation.getText();
    // Occupancy is only set when the text contains "%"; the part before the first "%" must parse
    // as a short, so "85%" gives 85, while "85 %" or an empty prefix throws NumberFormatException.
    if (occup.indexOf("%")>=0){
        occup = occup.substring(0,occup.indexOf("%"));
        pn.setOccupancy(Short.parseShort(occup));
    }


    if (!this.noDefault)  {
      // When both remark fields exist, the one holding focus wins, so text still being typed in
      // the second field is taken over the first one.
      if (isExtendedRemark==0) {
          if (this.txtRemark2.isFocusOwner()){
            pn.setRemark(this.txtRemark2.getText());
          }
          else {
              pn.setRemark(this.txtRemark.getText());
          }
          if (this.txtPNRemark2.isFocusOwner()){
            pn.setPnRemark(this.txtPNRemark2.getText());
          }
          else {
              pn.setPnRemark(this.txtPNRemark.getText());
          }
       } else {
             if (this.efRemark2.isFocusOwner()){
                pn.setRemark(this.efRemark2.getText());
             }
             else {
                pn.setRemark(this.efRemark.getText());
             }
             if (this.efPNRemark2.isFocusOwner()){
                pn.setPnRemark(this.efPNRemark2.getText());
             }
             else {
                   pn.setPnRemark(this.efPNRemark.getText());
             }
       }
    }

    if (bulkForm) {
      if (this.containerRecording || this.recordWeight){
        PackingNoteContainer pnc = new PackingNoteContainer();
        //check if there are packing note containers for the selected packing note
        if (pn.getAllPNContainers()!=null &&
            pn.getAllPNContainers().size()>0){
          pnc = (PackingNoteContainer)pn.getAllPNContainers().get(0);
          if (pnc.getID()>0){
            pnc.setDbFlag('U');
          }
        }
        else {
          pnc.setDbFlag('I');
        }
        if (this.containerRecording)
            pnc.setContainer(this.container);
        pnc.setContainerType(
          (ContainerType)this.cmbContainerType.getSelectedItem()
          );
          if (this.recordWeight) {
            pnc.setWeighingCategory(
              (WeighingCategory)this.cmbWeighingCategory.getSelectedItem()
              );
            if ( this.cmbWeighingCategory.getSelectedItem() !=null ){
              pnc.setTareWeight(
                this.txtTare.getValue());
              // The soil portion of the container is added to the entered gross weight, so a gross
              // of 12.5 with a soil portion of 0.5 is stored as 13.0.
              pnc.setGrossWeight(this.txtGross.getValue() +pnc.getSoilPortion());
              if (weighingScaleAttached){
                pnc.setWeightDecimals(this.noOfDecimals);
                pnc.setWeighingTimestamp(this.txtGross.getWeighingTimestamp());
                pnc.setWeighingSequencenr(this.txtGross.getWeighingSequenceNr());
              } else {
                pnc.setWeightDecimals(this.noOfDecimals);
              }
            }
          }
          // The new container is attached only when the note had none; an existing first container
          // was changed in place above.
          if(pn.getAllPNContainers()==null ||
            pn.getAllPNContainers().size()==0) {
            pn.addPackingNoteContainer(pnc);
          }
      }

    }
    else {
        // Outside the bulk form the containers come from the weights table, which replaces the
        // note's whole container list.
        if ( (this.containerRecording || this.recordWeight) && weightsTable != null){
          pn.setAllPNContainers(this.weightsTable.getTableModel().
                                				          getDataArray());
        }
    }

    if (recordEmployee) {
      	String srfEmployeeText = srfEmployee.getText();
        if(srfEmployee.getPersistentObject() == null &&
           srfEmployeeText != null &&
           !(srfEmployeeText.equals("")) &&
           !(srfEmployeeText.equals("?")))
        {
          PersistentObject emplPO = srfEmployee.getPersistentObjectForCode(srfEmployeeText);
          srfEmployee.setPersistentObject(emplPO);
        }
        if (this.srfEmployee.getPersistentObject() != null){
           this.employeeID = ( (Employee) this.srfEmployee.getPersistentObject()).
                	  getID();
        }

        // employeeID is a field and is never reset in this method, so an employee found on an
        // earlier call keeps this condition true; setEmployee may then receive null when the
        // search field is now empty.
        if (this.employeeID != 0){
        	pn.setEmployee((Employee) this.srfEmployee.getPersistentObject());
        }
    }

    // Once a status has been loaded it is applied unless the note already has status 30 or 40;
    // those two statuses are never overwritten here.
    if (this.statusLoaded){
      if (pn.getStatus()==null){
        pn.setStatus(this.status);
      } else {
        if (!pn.getStatus().getCode().equals("30") &&
          !pn.getStatus().getCode().equals("40")){
          pn.setStatus(this.status);
        }
      }
    }

    //here the packing note lines are mapped
    pn.setAllPackingNoteLines(deliveryNoteLinesTable.getTableModel().getDataArray());
    // Notes of origin 6 or 7 are always marked so that no e-mail may be sent.
    if ( pn.getOrigin() == 6 ||
       pn.getOrigin() == 7 )
       pn.setEmailMayBeSent(false);
   // An empty business unit combo keeps the value the note already has instead of clearing it.
   pn.setProcessBU((this.cmbBusinessUnit.getSelectedItem() != null)?(BusinessUnit)this.cmbBusinessUnit.getSelectedItem():pn.getProcessBU());
   pn.setInternalProcessingBU((this.cmbBusinessUnitInternal.getSelectedItem() != null)?(BusinessUnit)this.cmbBusinessUnitInternal.getSelectedItem():pn.getInternalProcessingBU());

           // The invoice business unit is looked up from the customer and the weighing category of
           // the first weights row. When that lookup is skipped, the invBu field from an earlier
           // call is still stored. A null selected customer throws inside the try and goes to the
           // exception handler.
           if (weightsTable != null) {
                 if (weightsTable.getTable() != null) {
                   if (weightsTable.getTableModel().getRowCount()>0) {
                         if (((PackingNoteContainer) weightsTable.getTableModel().getObjectAt(0)) != null) {
                             if (((PackingNoteContainer) weightsTable.getTableModel().getObjectAt(0)).getWeighingCategory() != null) {
                               try {
                                 long wcID = ((PackingNoteContainer) weightsTable.getTableModel().getObjectAt(0)).getWeighingCategory().getID();
                                 long bID = this.srfCustomer.getSelectedCustomer().getID();
                                 long inBUID = ProxyAppServer.getInstance().getCustomerMgr().getInvoiceBUForWeighingCategory(bID, wcID);
                                 invBu = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitCodeAndDesc(inBUID);
                               }
                               catch (Exception e) {
                                 ExceptionHandler.handle(e);
                               }

                             }
                         }

                   }
                 }

               }
         pn.setInvoiceBU(invBu);
        pn.setParcelTraceCode(txtParcelNumber.getText());

  }

    private void redisplaySelectedRoute() {
        if (this.cmbRoute.getSelectedItem() != null) {
         this.txtRoute.setText(String.valueOf(((Route)this.cmbRoute.getSelectedItem()).getRouteNumber()) + " " + ((Route)this.cmbRoute.getSelectedItem()).getDescription());
        } else
            this.txtRoute.setText("");
    }

    /**
     * Each setting and module flag is read in its own try block, so one failing server call does
     * not stop the rest from loading. Fields with an explicit default before the try keep it on
     * failure; the others keep whatever value they held before. Module checks use the plant of the
     * current business unit from ABSSettings, so that unit must be set before this runs.
     */
    private void initializeSystemSettingsAndModules() {

        // This default of 2 decimals applies only when the setting cannot be read.
        noOfDecimals = 2;
        try {
            noOfDecimals = ProxyAppServer.getInstance().getIntegerSettingValue("WEIGHTDECIMALSMANUALINPUT");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex, res.getString("msgError_getting"));
        }

        try {
            correction = ProxyAppServer.getInstance().getBooleanSettingValue("DELNOTEALLOWNEGATIVE");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex, res.getString("Error_getting"));
        }

        try {
            // Each of the three flags asks the server for the company short name again and
            // compares it to a fixed code without regard to case. If any call throws, the flags
            // not yet assigned keep their previous values, false on a fresh form.
            isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase((ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName()));
            isDFD = CustomerCode.DFD.getCode().equalsIgnoreCase((ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName()));
            isBUB = CustomerCode.BUB.getCode().equalsIgnoreCase((ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName()));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        settingOrderedQtyEditable = false;
        try {
            settingOrderedQtyEditable = ProxyAppServer.getInstance().getBooleanSettingValue("ORDEREDQTYEDITABLE");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        isExtendedRemark = 0;
        try {
            isExtendedRemark = (ProxyAppServer.getInstance().getIntegerSettingValue("EXTENDEDREMARK"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }
        hasRouteAssistent = false;
        try {
            // The flag is true if either module code is present for the plant; the second check is
            // skipped when the first is true.
            hasRouteAssistent = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT")
                    || ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasORS = false;
        try {
            hasORS = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORS"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasRouteAssistentEU = false;
        try {
            hasRouteAssistentEU = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTEU"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasInternalCalc = false;
        try {
            hasInternalCalc = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        // Both statuses are looked up with group "PN" and codes "40" and "20". A failure shows a
        // dialog rather than only logging, and leaves the field null, so later code that reads
        // cancelStatus or inProgressStatus must allow for that.
        try {
            cancelStatus = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "40");
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgError_getting_status"));
        }
        try {
            inProgressStatus = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "20");
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgError_getting_status"));
        }

        // An empty name is set both before and after a failure, so companyShortName is never left
        // null by an exception here; it can still be null if the server returns null.
        companyShortName = "";
        try {

            companyShortName = ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName();

        } catch (Exception ex) {
            companyShortName = "";
            ExceptionHandler.handle(ex);
        }

        usePointOfSale = false;
        try {
            usePointOfSale = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POINTOFSALE");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasOrderBasedSorting = false;
        try {
            hasOrderBasedSorting = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORDERBASEDSORTING");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        try {
            this.customerCode = ProxyAppServer.getInstance().getCompanyShortName();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            allowOverDeliveryMultiRead = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWOVERDELIVMULTIREAD");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }


        try {
            hasExportDelNoteInfo = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTDELNOTEINFO");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            hasLCTTransactions = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LCTTRANSACTIONS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            systemUserEmployee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        // This is always false here; no setting is read for it.
        showDelVar = false;

        try {
            allowDeliveryBeforeCutOff = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWDELIVERYBEFORECUTOFF");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            isSettlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        hasTradeModule = false;
        try {
            hasTradeModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
        } catch (Exception ex) {
            hasTradeModule = false;
        }

        hasBagTags = false;
        try {
            hasBagTags = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        try {
            isRouteObligated = ProxyAppServer.getInstance().getBooleanSettingValue("ROUTEOBLIGATED");
        } catch (Exception e) {
            // Unlike the other lookups, this failure is only logged, and the flag is forced to
            // false so that routes are not required when the setting cannot be read.
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            isRouteObligated = false;
        }
        containerCompletnessModule = false;
        try {
            containerCompletnessModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNTCOMPLETENESS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            containerModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            containerRecordingActive = ProxyAppServer.getInstance().getBooleanSettingValue("CONTAINERRECORDINGACTIVE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            weightUnit = ProxyAppServer.getInstance().getStringSettingValue("WEIGHTUNIT");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            finalizeDNwithoutLines = ProxyAppServer.getInstance().getIntegerSettingValue("FINALIZEDNWITHOUTLINES");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // The point of sale, order based sorting and settlement values are read a second time
        // here. Each later read overwrites the earlier one, so these results are the ones that
        // remain.
        usePointOfSale = false;
        try {
            usePointOfSale = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POINTOFSALE");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasOrderBasedSorting = false;
        try {
            hasOrderBasedSorting = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORDERBASEDSORTING");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        try {
            isSettlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasDirectInvoiceAllServices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DIRECTINVOICEALLSERVICES");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        hasBoxLabelsModule = false;
        try {
            hasBoxLabelsModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BOXLABELS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            containerTypeUniqueLabelSS = ProxyAppServer.getInstance().getStringSettingValue("CONTAINERTYPEUNQBRCLABEL");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            ssAllowChangeFMForPool = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCHANGEFMFORPOOL");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            ssPNScanNewProductSize = ProxyAppServer.getInstance().getIntegerSettingValue("PNSCANNEWPRODUCTSIZE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        hasCustomerPackingNote = false;
        try{
            hasCustomerPackingNote = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"CUSTOMERPACKINGNOTE");
         } catch (Exception e){
            ExceptionHandler.handle(e);
        }
        isSMG = false;
        try{
            // This local variable hides the customerCode field, so the field set earlier from
            // getCompanyShortName stays as it was; isSMG depends only on the database code and is
            // false when it is null or any other value.
            String customerCode = ProxyAppServer.getInstance().getDatabaseCode();
            if(customerCode!=null && customerCode.equals("SMG")){
                isSMG = true;
            }
         } catch (Exception ex){
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * This combo box holds the state that buCmbFillItActionListener needs: whether a value is
     * still required, and which unit to go back to.
     */
    class MyBusinessUnitComboBox extends BusinessUnitComboBox {

        boolean toFillIt=false;
        BusinessUnit previousValue = null;
    }

    /**
     * The event source must be a MyBusinessUnitComboBox, or the cast throws ClassCastException.
     */
    void buCmbFillItActionListener(ActionEvent e) {
        MyBusinessUnitComboBox buCmbSource = (MyBusinessUnitComboBox) e.getSource();
        // The flag is set elsewhere on the combo box; only when it is true does an action event
        // here reject the change, restore previousValue and clear the flag. Since the flag is
        // cleared, the setSelectedItem call, which may fire this listener again, just falls
        // through.
        if (buCmbSource.toFillIt) {
            JOptionPane.showMessageDialog(getParentFrame(),"BusinessUnit field should be filled!",res.getString("msgError"),JOptionPane.ERROR_MESSAGE);

            // This puts back the value held before the change; if previousValue is still null, the
            // box is set to no selection.
            buCmbSource.setSelectedItem(buCmbSource.previousValue);

              // Clearing the flag after restoring means one pending check is used up per dialog,
              // so the user is not shown the same error twice in a row.
              buCmbSource.toFillIt=false;
              buCmbSource.requestFocus();
        }
    }

  
  private void initializeFirstScreen() {
	  
	  ABSSettings.setDeliveryNoteFont();
	  
    // remember the previous business unit when the selection is cleared while the combo has focus
    ItemListener buCmbFillItItemListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          MyBusinessUnitComboBox buCmbSource = (MyBusinessUnitComboBox) e.getSource();
          // All four focus checks are needed: without a parent frame or focus owner the combo is
          // being cleared by code, not by the user, and nothing is remembered.
          if (buCmbSource.getSelectedItem() == null && e.getItem() != null
              && getParentFrame() != null
              && getParentFrame().getFocusOwner() != null
              && getParentFrame().getFocusOwner().getParent() == buCmbSource) {
            buCmbSource.previousValue = (BusinessUnit) e.getItem();
            buCmbSource.toFillIt = true;
          }
        }
      }
    };

    lblBUSelection = new JABSFaddingLabel();
    lblBUSelection.setText(res.getString("msgBUSelection"));
    
    lblProcessing = new JLabel();
    lblProcessing.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblProcessing.setText(res.getString("lblProcessingBU_Text"));
    cmbBusinessUnit = new MyBusinessUnitComboBox();
    cmbBusinessUnit.setNotNull(true);
    cmbBusinessUnit.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbBusinessUnit.setSplitPercentage(6);
    cmbBusinessUnit.addItemListener(buCmbFillItItemListener);
    cmbBusinessUnit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The fill-it handling runs before the change handler, so the change handler sees the
        // restored unit and not the transient null.
        buCmbFillItActionListener(e);
        // Runs on every action event of the processing combo, including ones fired while the form
        // fills it.
        processingBusinessUnitChanged();
       }
   });

    lblInternal = new JLabel();
    lblInternal.setText(res.getString("lblCurrentBU_Text"));

    lblNote = new JABSFaddingLabel();
    lblNote.setText(res.getString("lblNote"));
    
    cmbBusinessUnitInternal = new MyBusinessUnitComboBox();
    cmbBusinessUnitInternal.setNotNull(true);
    lblInternal.setLabelFor(cmbBusinessUnitInternal);
    
    cmbBusinessUnitInternal.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbBusinessUnitInternal.setSplitPercentage(6);
    cmbBusinessUnitInternal.addItemListener(buCmbFillItItemListener);
    
    cmbBusinessUnitInternal.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            buCmbFillItActionListener(e);
            // Runs on every action event of the current combo, including ones fired while the form
            // fills it.
            internalBusinessUnitChanged();
          }
      });

    lblNoteNumber = new JLabel();
    lblNoteNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblNoteNumber.setText(res.getString("lblNoteNumber_Text"));
    srfNumber = new JABSDeliveryNoteSearchField();
    srfNumber.setShowInactiveCustomers(true);
    srfNumber.setPreferredSize(FIRSTTAB_MEDIUM_3);
    // Restricts note lookup to the packing department, to special-order origins and, below, to the
    // current business unit. Each optional filter is switched on only when its module or setting
    // applies.
    srfNumber.setFilterForPackingDepartment(true, true);
    srfNumber.setFilterForOriginSpecialOrder(true);
    
    srfNumber.setFilterForBusinessUnit(true);
    
    if(hasInternalCalc)
    	srfNumber.setFilterForInternalProcessingBU(true);
    
  	if (hasTradeModule)
  		srfNumber.setFilterForOriginSalesOrder(true);

    // Workstations with a history consult level below 3 may only look up notes within the history
    // window. Level 3 or higher sees all notes.
    if(ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult() < 3)
  		srfNumber.setFilterForHistoryConsult(true);

    srfNumber.setNotNull(false);
    srfNumber.addActionListener(this);
    // The number field stays disabled after its search dialog closes, so focus can move on to the
    // next field.
    srfNumber.setEnableFieldOnClose(false);
    // Adds two extra conditions on origin (values 6 and 7) to every note search, on top of the
    // filters set above.
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("origin", 2, Integer.valueOf(6), 9);
    sc.addCondition("origin", 2, Integer.valueOf(7), 9);
    srfNumber.setAdditionalSelectionCriteria(sc);
    lblNoteNumber.setLabelFor(srfNumber);
    srfNumber.getAccessibleContext().setAccessibleName(res.getString("lblNoteNumber_Text"));

    txtStatus = new JABSRedisplayField();
    txtStatus.setEnabled(false);
    txtStatus.setRequestFocusEnabled(false);

    txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);

    noteNrPanel = new JPanel();
    noteNrPanel.setLayout(new java.awt.BorderLayout(1, 0));
    noteNrPanel.add(srfNumber, java.awt.BorderLayout.WEST);
    noteNrPanel.add(txtStatus, java.awt.BorderLayout.CENTER);

    btnNextNote = new JABSButton();
    btnNextNote.setText(res.getString("btnNextNote_Text"));
    btnNextNote.setIcon(ABSIconProvider.getInstance().
                      getImageIcon("/obvatia/icons/NextOne.gif"));
    btnNextNote.setToolTipText(res.getString("btnNextNote_ToolTipText"));

    titleShipTo = new JABSFaddingLabel();
    titleShipTo.setText(res.getString("titleShipTo_Text"));
    
    lblCustomer = new JLabel();
    lblCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblCustomer.setText(res.getString("lblCustomer_Text"));
    // Customer field with local rules. In add mode with internal calculation, a customer can only
    // be chosen after the current business unit is set.
    srfCustomer    = new JABSCustomerSearchField() {
    	public void setPersistentObject(PersistentObject po){
    	if (JDeliveryNote.this.isAddMode() && po != null && JDeliveryNote.this.hasInternalCalc
    	    && JDeliveryNote.this.cmbBusinessUnitInternal.getSelectedItem() == null) {
          // The field is cleared before the dialog is shown, so a rejected customer never stays in
          // the field.
          super.setPersistentObject(null); 
          JOptionPane.showMessageDialog(JDeliveryNote.this.getParentFrame(), 
          JDeliveryNote.this.res.getString("lblCurrentBU_Text") + " " + JDeliveryNote.this.res.getString("msgMandatory"), 
          JDeliveryNote.this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
    	}
    	else {
    		super.setPersistentObject(po);
    	}
    	}
    	
        // Customer codes typed here are cut off at 7 characters.
        public int getMaximumNoOfChars(){return 7;}

        public JABSSearchDialog createDialog(){
          // Focus moves to the next-screen button before the dialog opens, so closing the dialog
          // does not leave focus in a half-typed field.
          JDeliveryNote.this.btnNextScreen.requestFocus();
          return super.createDialog();	
      	  }
    	 	  
  	 	  // Always true, so the search dialog never offers inactive customers.
  	 	  public boolean isFilterForActive()
   	 	  {
   	 	    return true;
   	 	  }
  	 	  
  	 	  public void actionsAfterCreatingDlg(){
  	 		super.actionsAfterCreatingDlg();
  	 		// The active filter is set again after the dialog is built, in case building the
  	 		// dialog reset it.
  	 		JDeliveryNote.this.srfCustomer.setFilterForActive(true);
  	 	  }
    };
    srfCustomer.setFilterForActive(true);
    srfCustomer.setDisplayOneColumn(false);
    srfCustomer.setNotNull(true);
    // The form and the anonymous listener both receive customer events. The form's own handler is
    // added first, so it runs before afterSelectingCustomer.
    srfCustomer.addActionListener(this);
    lblCustomer.setLabelFor(srfCustomer);
    srfCustomer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Customer customer = srfCustomer.getSelectedCustomer();
        // The selection may be null when the field is cleared, and that null is passed on
        // unchanged.
        afterSelectingCustomer(customer);
      }
    }
    );
    srfCustomer.getAccessibleContext().setAccessibleName(res.getString("lblCustomer_Text"));
    
    lblDeliveryPoint = new JLabel();
    lblDeliveryPoint.setText(res.getString("lblDeliveryPoint_Text"));
    cmbDeliveryPoint = DeliveryPointComboBox.createComboBox();
    cmbDeliveryPoint.setNotNull(true);
    cmbDeliveryPoint.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbDeliveryPoint.setSplitPercentage(6);
    cmbDeliveryPoint.addActionListener(this);
    lblDeliveryPoint.setLabelFor(cmbDeliveryPoint);
    
    lblDepartment = new JLabel();
    lblDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblDepartment.setText(res.getString("lblDepartment_Text"));
    cmbDepartment = DepartmentComboBox.createComboBox();
    cmbDepartment.setNotNull(true);
    cmbDepartment.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbDepartment.setSplitPercentage(6);
    cmbDepartment.addActionListener(this);
    lblDepartment.setLabelFor(cmbDepartment);
    
    lblOccupation = new JLabel();
    lblOccupation.setText(res.getString("lblOccupation_Text"));
    txtOccupation = new JABSRedisplayField();
    txtOccupation.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    txtOccupation.setEnabled(false);
    txtOccupation.setRequestFocusEnabled(false);
    lblOccupation.setLabelFor(txtOccupation);
    
    lblDistributionPoint = new JLabel();
    lblDistributionPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text"));
    cmbDistributionPoint = DistributionPointComboBox.createComboBox();
    cmbDistributionPoint.setNotNull(true);
    cmbDistributionPoint.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbDistributionPoint.setSplitPercentage(6);
    cmbDistributionPoint.addActionListener(this);
    lblDistributionPoint.setLabelFor(cmbDistributionPoint);
    
    lblFreeOfChargeReason = new JLabel();
    lblFreeOfChargeReason.setText(res.getString("FreeOfChargeReason"));
    // The reason list is the one for the "DeliveryNote" context. The first argument is passed
    // through as given.
    cmbFreeOfChargeReason =        ReasonCodeComboBox.createComboBox(true, "DeliveryNote");
    cmbFreeOfChargeReason.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbFreeOfChargeReason.setSplitPercentage(6);
    lblFreeOfChargeReason.setLabelFor(cmbFreeOfChargeReason);
    
   //CURRENT BUSINESS UNIT
    if(hasInternalCalc)
    {
    	 lblCurrentBU1 = new JLabel();
	     lblCurrentBU1.setText(res.getString("lblCurrentBU_Text"));
	     lblProcessingBU1 = new JLabel();
	     lblProcessingBU1.setText(res.getString("lblProcessingBU_Text"));
	     txtCurrentBU1 = new JABSRedisplayField();
	     txtCurrentBU1.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
	     lblCurrentBU1.setLabelFor(txtCurrentBU1);
	     txtProcessingBU1 = new JABSRedisplayField();
	     txtProcessingBU1.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
	     lblProcessingBU1.setLabelFor(txtProcessingBU1);
	     
	     // Filled once, from the business unit of the session, as "code / description".
	     txtCurrentBU1.setText(ABSSettings.getCurrentBusinessUnit().getCode() + " / " + ABSSettings.getCurrentBusinessUnit().getDescription());
    }

    //delivery in
    titleDelivery = new JABSFaddingLabel();
    titleDelivery.setText(res.getString("titleDelivery_Text"));

    lblDeliveryIn = new JLabel();
    lblDeliveryIn.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblDeliveryIn.setText(res.getString("lblDeliveryIn_Text"));
    cmbTransportArticle = TransportArticleComboBox.createComboBox();
    cmbTransportArticle.setNotNull(true);
    cmbTransportArticle.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbTransportArticle.setSplitPercentage(6);
    lblDeliveryIn.setLabelFor(cmbTransportArticle);
    
    // Finished for packing
    JLabel lblFinishedPacking = new JLabel();
    lblFinishedPacking.setText(res.getString("lblFinishedPacking_Text"));
    cbFinishedPacking = new JABSCheckBox();
    lblFinishedPacking.setLabelFor(cbFinishedPacking);
    lblFinishedPacking.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    cbFinishedPacking.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
    
    //---------EU Route Assistant
    JLabel lblSigned = new JLabel();
    lblSigned.setText(res.getString("lblSigned_Text")); 
    cbSigned = new JABSCheckBox();
    cbSigned.setText(res.getString("lblSigned_Text"));
    cbSigned.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
    cbSigned.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
    	actionSigned();
      }
    });
    signedPanel = new JPanel();
    signedPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    signedPanel.add(cbSigned);
    signedPanel.add(lblSigned);
    
    // Finished-packing is shown only for BDE. It is still added to the signed panel either way, so
    // the panel layout does not change.
    cbFinishedPacking.setVisible(isBDE);
    lblFinishedPacking.setVisible(isBDE);
    
    signedPanel.add(cbFinishedPacking);
    signedPanel.add(lblFinishedPacking);

    
    // The signed box is hidden unless one of the route assistant modules is present. The panel
    // itself stays in the layout.
    if(!hasRouteAssistent && !hasRouteAssistentEU)
    {
    	cbSigned.setVisible(false);
    	lblSigned.setVisible(false);
    }

    lblDeliveryDate = new JLabel();
    lblDeliveryDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
    dfDeliveryDate = new JABSDateFieldDelivery() {
      // Leaving the date field runs the date-change logic. The date listener below ignores changes
      // while the field has focus, so edits made by typing are handled only here.
      public void focusLost(FocusEvent e){
    	JDeliveryNote.this.actionDeliveryDateChanged();
      }
    };
    dfDeliveryDate.setNotNull(true);
    dfDeliveryDate.addActionListener(this);
    
    // New notes default to today. prevDeliveryDate starts equal to it, so the first real change
    // can be detected against it.
    currentDate = new Date(System.currentTimeMillis());
    dfDeliveryDate.setDate(currentDate);
    prevDeliveryDate = currentDate;
    
	// Refill the routes based on the selected date
	dfDeliveryDate.setOnlyDepartmentDays(true);
    dfDeliveryDate.addDateChangeListener (new DateChangeListener()
	{
	      public void dateChanged(DateChangeEvent e) {
	    	  // Skipped while the user is typing in the field, so the route is not refilled on
	    	  // every keystroke. The focus-lost handler covers that case.
	    	  if (dfDeliveryDate.isFocusOwner()) return;
	    	  // txtDeliveryDate2 is assumed to exist before any date change fires from outside the
	    	  // field.
	    	  txtDeliveryDate2.setText(dfDeliveryDate.getSQLDate().toString());
	    	if (canUpdateRoute())
	    		setRoute();
	      }
	    }
	);
    
    lblDeliveryDate.setLabelFor(dfDeliveryDate);

    txtRedisplayDate = new JABSRedisplayDate();
    txtRedisplayDate.setRedisplayFor(dfDeliveryDate);
    txtRedisplayDate.setEnabled(false);
	txtRedisplayDate.setPreferredSize(FIRSTTAB_MEDIUM_2);

    datePanel = new JPanel();
    datePanel.setLayout(new java.awt.BorderLayout(1, 0));
    datePanel.add(dfDeliveryDate, java.awt.BorderLayout.WEST);
    datePanel.add(txtRedisplayDate, java.awt.BorderLayout.CENTER);

    lblRoute = new JLabel();
    lblRoute.setText(res.getString("lblRoute_Text"));
    cmbRoute = RouteComboBox.createComboBox(); 
    cmbRoute.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbRoute.setSplitPercentage(6);
    // No route is picked automatically. Route selection stays with setRoute or the user.
    cmbRoute.setAutoSelectFirstRow(false);
    
    cmbRoute.addActionListener(
	    new ActionListener()
	    {
	       public void actionPerformed(ActionEvent e)
	       {
	    	 // The selected route is handled before it is redisplayed, so the redisplay shows the
	    	 // final state.
	    	 actionRouteSelected();
	         redisplaySelectedRoute();
	       }
	     });
    lblRoute.setLabelFor(cmbRoute);
    
    lblParcelNumber = new JLabel();
    lblParcelNumber.setText(res.getString("lblParcelNumber"));
    txtParcelNumber = new JABSStringTextField();
    txtParcelNumber.setPreferredSize(FIRSTTAB_MEDIUM);
    txtParcelNumber.setNoOfChars(30);
    txtParcelNumber.setUppercase(true);
    // Parcel changes are handled both on Enter and on focus loss. actionParcelModified can
    // therefore run twice for one edit and must tolerate that.
    txtParcelNumber.addActionListener(
            new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
            	   actionParcelModified();
               }
             });                                                                        
    txtParcelNumber.addFocusListener(
            new FocusListener() {
              public void focusGained(FocusEvent e){}
              public void focusLost(FocusEvent e){
            	  actionParcelModified();
            	}
            });
    lblParcelNumber.setLabelFor(txtParcelNumber);

    lblRemark = new JLabel();
    lblRemark.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblRemark.setText(res.getString("lblRemark_Text"));
    // With value 0 the remarks are plain text fields, otherwise dialog-based external fields. Only
    // one of each pair is created, and the other stays null.
    if ( isExtendedRemark == 0){ // plain remark field
	    txtRemark = new JABSStringTextField();
	    // The note remark allows 80 characters. The packing note remark below allows 1000.
	    txtRemark.setNoOfChars(80);
	    txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	    // copy the remark to the second remark field
	    txtRemark.addFocusListener(
	            new FocusListener() {
	              public void focusGained(FocusEvent e){}
	              public void focusLost(FocusEvent e){
	            	  // Each remark is copied into its second-screen twin when focus leaves, so
	            	  // both screens show the same text. txtRemark2 must already exist at that
	            	  // point.
	            	  if (txtRemark == null || txtRemark.getText()== null) return;
	            	  txtRemark2.setText(txtRemark.getText());
	            	}
	            });
	    lblRemark.setLabelFor(txtRemark);
    }else{ // extended remark option: dialog based remark field
    	efRemark = new JABSRemarkExternalField(this){
    		public void actionOk(){
    			super.actionOk();
    			// Confirming the dialog marks the form changed, because the external field does
    			// not fire the usual edit events.
    			JDeliveryNote.this.setSomethingChanged(true);
    			if (JDeliveryNote.this.efRemark == null || JDeliveryNote.this.efRemark.getText()== null) return;
    			JDeliveryNote.this.efRemark2.setText(JDeliveryNote.this.efRemark.getText());
    		}
    	};
    	efRemark.setNotNull(false);
    	efRemark.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
    	AbstractAction remark = new AbstractAction("remark") {
  		public void actionPerformed(ActionEvent e){
  		  efRemark.openDialog();
  		}
  	  };
  	  // Ctrl+R (on key release) opens the remark dialog from anywhere in the window.
  	  efRemark.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
  	      put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK, true), "remark");
    	efRemark.getActionMap().put(remark.getValue(AbstractAction.NAME), remark);
    	
    	lblRemark.setLabelFor(efRemark);
    }    

    lblPNRemark = new JLabel();
    lblPNRemark.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblPNRemark.setText(res.getString("lblPNRemark_Text"));
    if( isExtendedRemark == 0){ // plain remark field
	    txtPNRemark = new JABSStringTextField();
	    txtPNRemark.setNoOfChars(1000);
	    txtPNRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	    // copy the remark to the second remark field
	    txtPNRemark.addFocusListener(
	            new FocusListener() {
	              public void focusGained(FocusEvent e){}
	              public void focusLost(FocusEvent e){
	            	  if (txtPNRemark == null || txtPNRemark.getText()== null) return;
	            	  txtPNRemark2.setText(txtPNRemark.getText());
	            	}
	            });
	    // The packing note remark is read-only on this screen in both variants.
	    txtPNRemark.setEnabled(false);
	    lblPNRemark.setLabelFor(txtPNRemark);
    }else{ // extended remark option: dialog based remark field
    	efPNRemark = new JABSRemarkExternalField(this){
    		public void actionOk(){
    			super.actionOk();
    			JDeliveryNote.this.setSomethingChanged(true);
    			if (JDeliveryNote.this.efPNRemark == null || JDeliveryNote.this.efPNRemark.getText()== null) return;
    			JDeliveryNote.this.efPNRemark2.setText(JDeliveryNote.this.efPNRemark.getText());
    		}
    	};
    	efPNRemark.setNotNull(false);
    	efPNRemark.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
    	AbstractAction pnremark = new AbstractAction("pnremark") {
  		public void actionPerformed(ActionEvent e){
  		  efPNRemark.openDialog();
  		}
  	  };
  	  // This binds the same Ctrl+R keystroke as the note remark, in the same window map. Which
  	  // dialog opens depends on which binding the window resolves.
  	  efPNRemark.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
  	      put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK, true), "pnremark");
    	efPNRemark.getActionMap().put(pnremark.getValue(AbstractAction.NAME), pnremark);
    	efPNRemark.setEnabled(false);
    	lblPNRemark.setLabelFor(efPNRemark);
    }//end else

    showDelVar = ABSSettings.getWorkstationSettings().isDelNoteAllowDeliveryVariations();
    
    // Container scanning needs the module, the active recording flag and the workstation
    // permission all together.
    containerRecording = containerModule && containerRecordingActive && ABSSettings.getWorkstationSettings().isAllowScanContainers(); 

    // The scan field is skipped when the first screen is not to be initialized, and then
    // txtContainer stays null.
    if (containerRecording && !donotInitializeFirstScreen) {
        //specify container IDCode field       
        lblContainer = new JIDCodeLabel();
        
        txtContainer = new JIDCodeField() {
        	// The field manages its own focus, so Tab reaches the key listener below instead of
        	// moving focus away.
        	public boolean isManagingFocus() {return true;}
        };
        txtContainer.setContainerType();
        txtContainer.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION_1);
        try{
          // An error while loading the ID configurations is reported, and the field is still
          // created without them.
          txtContainer.setUniqueIdConfigurations(ProxyAppServer.getInstance().
                                                   getConfigurationMgrHelper().
                                                   getAllUniqueIdConfigurations(-1L, 3));
        } catch (Exception e) {ExceptionHandler.handle(e);}
        txtContainer.addScanListener(new IScanListener() {
          public void scanPerformed(ScanEvent event) {
            // prevIDCode is reset only when the scan is valid and a container was found. Any other
            // outcome clears the field for the next scan.
            if (event.isScanOk() && determineContainer(event)){
              prevIDCode = "";
            } else {
              if(!event.isScanOk()) {
                txtContainer.setText("");
                // Focus is taken both before and after the error message is shown, so focus stays
                // in the field after the message area is updated.
                txtContainer.grabFocus();
                txtMessageArea.setText(event.getErrorMessage());
                txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                txtContainer.grabFocus();
              }
              txtContainer.setText("");
            }
          }
        });
        txtContainer.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        	}
        	public void focusGained(FocusEvent e){
        		// Each time the field gains focus the previous ID code is forgotten, so the same
        		// code can be scanned again.
        		prevIDCode = "";
        	}
        	});
        txtContainer.addKeyListener(new KeyAdapter()
        {
          public void keyPressed(KeyEvent e)
          {
            if (e.getKeyCode() == KeyEvent.VK_TAB)
            {
            	// Tab first submits what was typed, then moves on: to the weighing category when
            	// it is enabled, otherwise to the note lines. cmbWeighingCategory always exists
            	// here, because container recording also creates the weight fields.
            	txtContainer.actionPerformed(null);
            		if (cmbWeighingCategory.isEnabled())
          		  cmbWeighingCategory.
          		  getEditor().
          		  getEditorComponent().
          		  requestFocus();
          	  else
          		deliveryNoteLinesTable.requestFocus();
            }
          }
        });
         
    }
    
    // The weight fields exist only with weight or container recording. Otherwise they stay null.
    if (recordWeight || containerRecording){
      lblWeightCategory = new JLabel();
      lblWeightCategory.setText(res.getString(" lblWeightCategory_Text"));
      cmbWeighingCategory = WeighingCategoryComboBox.createComboBox();
      cmbWeighingCategory.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      lblWeightCategory.setLabelFor(cmbWeighingCategory);
      lblGross = new JLabel();

      lblGross.setText(res.getString(" lblGross_Text"));
      lblGross.setAlignmentY(1);
      txtGross = new JABSWeightTextField();
      txtGross.setNoOfChars(9);
      // Gross, tare and net all show the same fixed number of decimals, noOfDecimals.
      txtGross.setFractionDigits(noOfDecimals);
      txtGross.useFixedFractionDigits(true);
      txtGross.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
      txtGross.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
        {
          // Enter and Tab recompute the weight at once. The focus listener covers leaving by
          // mouse, so the recompute may run twice.
          if ((e.getKeyCode() == KeyEvent.VK_ENTER)  ||
            (e.getKeyCode() == KeyEvent.VK_TAB))
          {
            actionGrossSelected();
          }
         }
     });
      txtGross.addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent e)
        {
        	actionGrossSelected();
        }
      });
      lblGross.setLabelFor(txtGross);

      lblNeto = new JLabel();
      lblNeto.setText(res.getString(" lblNeto_Text"));
      txtNeto = new JABSRealTextField();
      txtNeto.setNoOfChars(6);
      txtNeto.setFractionDigits(noOfDecimals);
      txtNeto.useFixedFractionDigits(true);
      txtNeto.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
      // Net is only displayed, as the result of the weight calculation.
      txtNeto.setEnabled(false);
      txtNeto.setRequestFocusEnabled(false);
      lblNeto.setLabelFor(txtNeto);
      
      lblWeightUnit = new JLabel();
      lblWeightUnit.setText(weightUnit);

      lblContainerType = new JLabel();
      lblContainerType.setText(res.getString(" lblContainerType_Text"));
      cmbContainerType = ContainerTypeComboBox.createComboBox();
      cmbContainerType.refreshForActive();
      cmbContainerType.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      cmbContainerType.addActionListener(this);
      lblContainerType.setLabelFor(cmbContainerType);
      lblTare = new JLabel();
      lblTare.setText("P.T.");
      txtTare = new JABSRealTextField();
      txtTare.setNoOfChars(6);
      txtTare.setFractionDigits(noOfDecimals);
      txtTare.useFixedFractionDigits(true);
      txtTare.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
      txtTare.setEnabled(false);
      // Tare is disabled but still recomputes the weight if it ever loses focus.
      txtTare.addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent e)
        {
        	actionGrossSelected();
        }
      });
      txtTare.setRequestFocusEnabled(false);
      lblTare.setLabelFor(txtTare);
    }
    if (recordEmployee) {
      lblEmployee = new JLabel();
      lblEmployee.setText(res.getString(" lblEmployee_Text"));
      srfEmployee = new JABSEmployeeSearchField("DeliveryNote");
      // With secret employee numbers an asterisk is accepted and searching is turned off, so
      // numbers cannot be looked up from a list.
      if(allowSecretEmplyeeNumber){
    	  srfEmployee.setAllowAsterix(true);
    	  srfEmployee.setSearchable(false);
      }
      else {
          srfEmployee.setAllowAsterix(false);
          srfEmployee.setSearchable(true);
      }
      srfEmployee.setNotNull(true);
      srfEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfEmployee.getAccessibleContext().setAccessibleName(res.getString(" lblEmployee_Text"));
      srfEmployee.setFilterForActivePlantAndDialog(true);
      lblEmployee.setLabelFor(srfEmployee);
    }

    btnNextScreen = new JABSMoveOneButton();
    btnNextScreen.setText("PgDn "+res.getString("btnNextScreen_Text"));
    btnNextScreen.addActionListener(this);
    btnNextScreen.setToolTipText(res.getString("btnNextScreen_ToolTipText"));
    AbstractAction nextScreenAction = new AbstractAction("nextScreenAction") {
		public void actionPerformed(ActionEvent e){
		  actionGoToNextScreen();
		}
	  };
	  // PgDn triggers the next screen from anywhere in the window, on key release.
	  btnNextScreen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
	      put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0, true), "nextScreenAction");
	  btnNextScreen.getActionMap().put(nextScreenAction.getValue(AbstractAction.NAME), nextScreenAction);

    // Outstanding delivery variations and the weights table are exclusive. With variations shown,
    // weightsTable stays null.
    if (showDelVar)
    	{
    	  deliveryVarNoteLinesTable = new DeliveryNoteOutstandingVariationsTable(this){
    	    //Disable the toolbar buttons if the customer note is already linked.
    	    protected void refreshToolbar(){
    	      super.refreshToolbar();
    	      PackingNote note = (PackingNote)JDeliveryNote.this.getObject();
    	      // Toolbar buttons are disabled on a customer packing note that is already linked.
    	      if (note != null && JDeliveryNote.this.isCustomerPackingNote() && note.isLinkedNote())
    	      {
    	        disableToolbarButtons();
    	      }
    	    }
    	  	};
    	  	
    	  // the table is smaller when the container fields are visible
    	  if (containerCompletnessModule && containerRecording)
    		  deliveryVarNoteLinesTable.setPreferredSize(new Dimension(400, 115));
  	    else if (recordEmployee && containerRecording)
  	    	deliveryVarNoteLinesTable.setPreferredSize(new Dimension(400, 165));
  	    else
  	    	deliveryVarNoteLinesTable.setPreferredSize(new Dimension(400, 190));
    	  deliveryVarNoteLinesTable.setEnableMarkBtn(false);
    	}
      else if (!showDelVar && (containerRecording || recordWeight) && !donotInitializeFirstScreen) {
      	weightsTable = new PackingNoteContainerTable(this, containerRecording, recordWeight){
    	    protected void refreshToolbar(){
    	      super.refreshToolbar();
    	      PackingNote note = (PackingNote)JDeliveryNote.this.getObject();
    	      // Editing is disabled for customer packing notes, and for linked notes with status
    	      // code 30 or 40.
    	      if (note != null && (JDeliveryNote.this.isCustomerPackingNote() || note.isLinkedNote() && 
    	    		  (note.getStatus().getCode().equals("30") || note.getStatus().getCode().equals("40"))))
    	      {
    	        disableToolbarButtons();
    	      }

    	      // disable scanning empty containers for processed customer packing notes without
    	      // processed linked notes and for processed linked notes
    	      if ((note != null) && (((JDeliveryNote.this.isCustomerPackingNote()  &&
    	    		  note.getStatus().getCode().equals("40") && 
    	    		  !note.isCustomerPNWithProcessedLinkedNotes()) ||
    	          note.isLinkedNote() && note.getStatus().getCode().equals("40"))))
    	      {
    	    	  enableScanEmptyContainer(false);
    	      } 
    	      else
    	      {
    	    	  // Outside the two cases above, scanning empty containers is allowed unless the
    	    	  // status code is 60. It is also allowed when there is no note or no status.
    	    	  enableScanEmptyContainer(note == null || note.getStatus() == null || 
    	    			  !"60".equals(note.getStatus().getCode()));
    	      }
    	    }
    	    
    	    // Left empty, so the weights table shows no footer.
    	    protected void createFooterPanel() { }
    	    
    	  	};
    	  	
    	  	weightsTable.setNoDecimals(noOfDecimals);
    	  	weightsTable.setPreferredSize(new Dimension(400, 150));

	    // Every change to the weights rows refreshes the totals and the scan counts. It also locks
	    // the customer, delivery point, department and distribution point once any row exists on
	    // either table.
	    weightsTable.getTableModel().addTableModelListener(new TableModelListener() { 
	       public void tableChanged(TableModelEvent e) {
	          displayWeight();
	          fillContainerScanInformation();
	          
	          boolean hasDNLines = false;
	          if (deliveryNoteLinesTable != null)
	        	  hasDNLines = deliveryNoteLinesTable.getTableModel().getRowCount() > 0;
	          boolean hasWeighingLines = weightsTable.getTableModel().getRowCount() > 0;
	          
	          // These fields are also disabled with access level 1 or in mode 3, whatever the
	          // rows.
	          cmbDeliveryPoint.setEnabled(!(hasDNLines || hasWeighingLines) && getAccessLevel() != 1 && getMode() != 3);
	          srfCustomer.setEnabled(!(hasDNLines || hasWeighingLines) && getAccessLevel() != 1 && getMode() != 3);
	          cmbDepartment.setEnabled(!(hasDNLines || hasWeighingLines) && getAccessLevel() != 1 && getMode() != 3);
	          cmbDistributionPoint.setEnabled(!(hasDNLines || hasWeighingLines) && getAccessLevel() != 1 && getMode() != 3);
	       }
	     });
      } 
      // container completeness check
	  if (containerCompletnessModule && containerRecording)
	  {
		  titleContainerCompl = new JABSFaddingLabel();
		  titleContainerCompl.setText(res.getString("titleContainerCompletnessCheckInfo"));
	 
		  lblScannedIn = new JLabel();
		  lblScannedIn.setText(res.getString("lblScannedIn"));
	      txtScannedIn = new MyJABSRedisplayField();
	      txtScannedIn.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	      lblScannedIn.setLabelFor(txtScannedIn);
	
	      lblScannedOut = new JLabel();
	      lblScannedOut.setText(res.getString("lblScannedOut"));
	      txtScannedOut = new MyJABSRedisplayField();
	      txtScannedOut.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	      lblScannedOut.setLabelFor(txtScannedOut);
	      
	      lblDifference = new JLabel();
	      lblDifference.setText(res.getString("Difference"));
	      txtDifference = new MyJABSRedisplayField();
	      txtDifference.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	      lblDifference.setLabelFor(txtDifference);
	      
	      btnShowContainers = new JABSButton();
	      btnShowContainers.setText(res.getString("lblContainers"));
	      btnShowContainers.addActionListener(new ActionListener() {
	    	    public void actionPerformed(ActionEvent e) {
	    	    	actionShowContainers();
	    	    }
	      });
	} //endif containerCompletnessModule && containerRecording
    

	  //------ scan field for bag tag ID codes: opens the matching delivery note
      if(hasBagTags && !containerRecording && weightsTable == null)
      { 
    	  IDCodeFieldBagTag = new JIDCodeField();
    	  try
          {
    		 // Bag tag ID configurations are those of the current business unit, type 8.
    		 IDCodeFieldBagTag.setUniqueIdConfigurations(ProxyAppServer.
    			 getInstance().
                 getConfigurationMgrHelper().
                 getAllUniqueIdConfigurations(ABSSettings.
                         getCurrentBusinessUnit().
                         getID(), 
                         8));
              IDCodeFieldBagTag.setShowErrorMsg(false);
              IDCodeFieldBagTag.addScanListener(new IScanListener() {
                public void scanPerformed(ScanEvent event) {
                  if (event.isScanOk()){
                	  // A valid tag loads the note with that code and acts as if Enter was pressed
                	  // on the form. The parent form must be a DeliveryNoteForm.
                	  srfNumber.setPersistentObject(srfNumber.getPersistentObjectForCode(event.getIDCode()));
	   	              ((DeliveryNoteForm)getParentDataEntryForm()).actionEnterPressed();
                  } else {
                	  JOptionPane.showMessageDialog(getParentFrame(), event.getErrorMessage(),
                                                    res.getString("msgError"),
                                                    JOptionPane.ERROR_MESSAGE);
                	  // An invalid tag shows the error and clears the whole form.
                	  clearAllFields();
                  }    
                }
              });
	        }
	      catch (Exception e){
	          // A setup failure is only logged. The bag tag field then exists without its scan
	          // listener.
	          ExceptionHandler.handleWithLogOnly(e, res.getString("msgError"));
	      }
      }
    // Defaults are applied last, after every optional field has been created or left null.
    headerControlDefaults();
  }

       
 

    /**
    * Lays out the components of the first screen.
    */                
    private void jbInitFirstScreen() {

       int idx = 1;

       if (hasInternalCalc ) {
           firstScreen.addFilledComponent(lblBUSelection, idx++, 1, 10, 1, 
                   GridBagConstraints.HORIZONTAL);

           firstScreen.addComponent(lblProcessing,idx,1);
           firstScreen.addFilledComponent(cmbBusinessUnit,idx,2, 1, 1, 
                         GridBagConstraints.HORIZONTAL);

           firstScreen.addAnchoredComponent(lblInternal,idx,3,1,1,GridBagConstraints.EAST);
           firstScreen.addFilledComponent(cmbBusinessUnitInternal,idx,4, 1, 1, 
                   GridBagConstraints.HORIZONTAL);
           
       }
       // Advanced whether or not the business-unit row was added, so that row index stays reserved
       // and every later row sits at the same grid position in both modes.
       idx++;
       firstScreen.addFilledComponent(lblNote, idx++, 1, 10, 1, GridBagConstraints.HORIZONTAL);
 

       firstScreen.addComponent(lblNoteNumber,idx,1);

       firstScreen.addComponent(noteNrPanel,idx,2);
       
       firstScreen.addComponent(btnNextNote,idx,4);
     
       idx++;
 
       firstScreen.addFilledComponent(titleShipTo, idx++, 1, 10, 1, GridBagConstraints.HORIZONTAL);
 
       firstScreen.addComponent(lblCustomer,idx,1);
       firstScreen.addFilledComponent(srfCustomer,idx,2,1,1,GridBagConstraints.HORIZONTAL);
  
       // Department and distribution point go one and two rows below the customer without
       // advancing idx, so they share rows with the delivery point, occupation and free-of-charge
       // reason placed in column 3/4 below.
       firstScreen.addComponent(lblDepartment  ,idx + 1 ,1);
       firstScreen.addFilledComponent(cmbDepartment,idx + 1,2,1,1,GridBagConstraints.HORIZONTAL);
    
       firstScreen.addComponent(lblDistributionPoint  ,idx + 2 ,1);
       firstScreen.addFilledComponent(cmbDistributionPoint,idx + 2,2,1,1,GridBagConstraints.HORIZONTAL);

       firstScreen.addAnchoredComponent(lblDeliveryPoint ,idx ,3,1,1,GridBagConstraints.EAST);
       firstScreen.addFilledComponent(cmbDeliveryPoint,idx,4,1,1,GridBagConstraints.HORIZONTAL);
    
       
      
       // Placed four rows below the customer row, in the slot the later title and signed-panel
       // rows skip over; for example with the customer on row 5 this lands on row 9.
       firstScreen.addComponent(lblDeliveryIn,idx+4,1);
       firstScreen.addComponent(cmbTransportArticle,idx+4,2);
       
       // The next two increments move the column 3/4 items onto the department row and then the
       // distribution point row.
       idx++;    

       firstScreen.addAnchoredComponent(lblOccupation,idx,3,1,1,GridBagConstraints.EAST);
       firstScreen.addComponent(txtOccupation,idx,4);
       idx++;   
       firstScreen.addComponent(lblFreeOfChargeReason,idx,3);
       firstScreen.addComponent(cmbFreeOfChargeReason,idx,4);
       
       idx++;
       
  // dates
      firstScreen.addFilledComponent(titleDelivery, idx++, 1, 10, 1, GridBagConstraints.HORIZONTAL);
      
	  // The signed panel shares its row with the delivery title, which spans columns 1 to 10, so
	  // the two overlap in column 4.
	  firstScreen.addAnchoredComponent(signedPanel, idx, 4, 1, 1, GridBagConstraints.WEST);

      idx++;    
      
       firstScreen.addComponent(lblDeliveryDate,idx,1);
       firstScreen.addComponent(datePanel,idx,2);
       
       firstScreen.addAnchoredComponent(lblRoute,idx,3,1,1,GridBagConstraints.EAST);
       firstScreen.addComponent(cmbRoute,idx,4);
       
       idx++;
       // The parcel-number row only exists with the trade module; without it the remark row moves
       // up one.
       if (hasTradeModule){
           
           firstScreen.addAnchoredComponent(lblParcelNumber,idx,3,1,1,GridBagConstraints.EAST);
           firstScreen.addComponent(txtParcelNumber,idx, 4);
           idx++;
       }
       
       firstScreen.addComponent(lblRemark,idx,1);
       // A value of zero selects the plain text field; any other value selects the external field,
       // and the same rule applies to the PN remark below.
       if (isExtendedRemark == 0) firstScreen.addFilledComponent(txtRemark, idx, 2, 9, 1, GridBagConstraints.HORIZONTAL);
       else                       firstScreen.addFilledComponent(efRemark, idx, 2, 9, 1, GridBagConstraints.HORIZONTAL);
       idx++;
    
           firstScreen.addComponent(lblPNRemark,idx,1);
           if (isExtendedRemark == 0) firstScreen.addFilledComponent(txtPNRemark, idx, 2, 9, 1, GridBagConstraints.HORIZONTAL);
           else firstScreen.addFilledComponent(efPNRemark, idx, 2, 9, 1, GridBagConstraints.HORIZONTAL);
           idx++;

       
       if (recordEmployee) {

           firstScreen.addComponent(lblEmployee,idx,1);
           firstScreen.addFilledComponent(srfEmployee,idx++,2, 9, 1, GridBagConstraints.HORIZONTAL);
       }
       
       if (showDelVar) { 

           // The variations table takes precedence: when it is shown, the weights table is never
           // added, even if container or weight recording is on.
           firstScreen.addFilledComponent(deliveryVarNoteLinesTable,idx++,1, 10, 3, 1);
       }
       else if (!showDelVar && (containerRecording || recordWeight) && !donotInitializeFirstScreen)   
            firstScreen.addFilledComponent(weightsTable,idx++,1,10,2,1);
       
        
       // Two spare rows are left after the table area, and a third is added before the
       // completeness block.
       idx++;
       idx++;
       // The completeness block appears only when both the module and container recording are
       // enabled.
       if (containerCompletnessModule && containerRecording) {
           idx++ ;  
           
           // The scanned-in, scanned-out and difference fields share one flow panel, so they stay
           // on one line instead of taking grid columns.
           JPanel containerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
           
           firstScreen.addFilledComponent(titleContainerCompl,idx++, 1, 10, 1, GridBagConstraints.HORIZONTAL);
           
           containerPanel.add(lblScannedIn);
           containerPanel.add(txtScannedIn);           
           containerPanel.add(lblScannedOut);
           containerPanel.add(txtScannedOut);           
           containerPanel.add(lblDifference);
           containerPanel.add(txtDifference);           
           
           containerPanel.add(btnShowContainers);
           
           firstScreen.addFilledComponent(containerPanel,idx++,1,10,1,GridBagConstraints.HORIZONTAL);
       }

        
    }

    
    /**
    * Handles a change of the signed check box.
    */      
    private void actionSigned() {
    	// The signed-action flag is set before the check box state is read into signed.
    	setSignedAction(true);
    	signed = cbSigned.isSelected();
    	// Inside a DeliveryNoteForm the save button is shown and enabled directly; in any other
    	// parent, or with no parent, only the changed flag is raised.
    	if (getParentDataEntryForm() != null && 
    		getParentDataEntryForm() instanceof DeliveryNoteForm) {
    		// De knop Opslaan moet worden geactiveerd!!!!
    		 ((DeliveryNoteForm)getParentDataEntryForm()).btnSave.setVisible(true);
   		     ((DeliveryNoteForm)getParentDataEntryForm()).btnSave.setEnabled(true);
    	} else {
    		setSomethingChanged(true);
    	}
    }

    
    /**
    * Handles a change of the parcel number.
    */    
    private void actionParcelModified() {
    	// This follows the same pattern as the signed handler. The flag is set first, then either
    	// the parent form's save button is enabled or the changed flag is raised.
    	setParcelChangedAction(true);
    	if (getParentDataEntryForm() != null && 
        		getParentDataEntryForm() instanceof DeliveryNoteForm) {
        	// De knop Opslaan moet worden geactiveerd!!!!
        	 ((DeliveryNoteForm)getParentDataEntryForm()).btnSave.setVisible(true);
       		 ((DeliveryNoteForm)getParentDataEntryForm()).btnSave.setEnabled(true);
        } else {
        	setSomethingChanged(true);
        }
    }

	
	private class PrevScreenAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			actionGoToPreviousScreen(false);
		}
	}

	/**
	 * Description: Define the options of the radio button group used for selecting
	 * the method of scanning items.
	 */
	private class ScanRBBtnGroup extends ABSRBBtnGroupModel {
		ScanRBBtnGroup() {
			optionValues = new int[3];
			optionText = new String[3];
			optionValues[0] = 1;
			optionText[0] = res.getString("rbBundles") + "(F5)";
			optionValues[1] = 2;
			optionText[1] = res.getString("rbPoolItems") + "(F6)";
			optionValues[2] = 3;
			optionText[2] = res.getString("rbORPacks") + "(F9)";
		}
	}

	private class ScanChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			actionSelectRBScan(rbScan.getSelectedValue(), false);
		}
	}

	/**
	 * Description: Define all the text used and the fields that have to be put
	 * on the screen, and create the buttons of the screen. Event: None to return.
	 */
	private void initializeSecondScreen() {
		
		// idxSec is the grid row counter. Every block bumps it after filling a row, so rows keep
		// their places even when optional fields are left out.
		int idxSec = 1; 
		
		header = new ABSGridBagPanel();
		JABSFaddingLabel lblBU2 = new JABSFaddingLabel();
		lblBU2.setText(res.getString("lblBU"));
		/** Processing Business Unit. */
		lblProcessingBU2 = new JLabel();
		lblProcessingBU2.setText(res.getString("lblProcessingBU_Text"));
		txtProcessingBU2 = new JABSRedisplayField();
		txtProcessingBU2.setSplitSeparatorWidth(12);
		txtProcessingBU2.setPreferredSize(SECONDTAB_LONG_4);
		lblProcessingBU2.setLabelFor(txtProcessingBU2);
		
		lblCurrentBU2 = new JLabel();
		lblCurrentBU2.setText(res.getString("lblCurrentBU_Text"));
		txtCurrentBU2 = new JABSRedisplayField();
		txtCurrentBU2.setSplitSeparatorWidth(12);
		txtCurrentBU2.setPreferredSize(SECONDTAB_LONG_4);
		lblCurrentBU2.setLabelFor(txtCurrentBU2);
		// The business-unit fields are always created, even when they are not placed. Later code
		// can then use them without a null check.
		if (hasInternalCalc) {
			header.addFilledComponent( lblBU2,idxSec++,1, 5,1,2);
			header.addComponent( lblProcessingBU2,idxSec,1);
			header.addComponent( txtProcessingBU2,idxSec,2);
			header.addComponent( lblCurrentBU2,idxSec,3);
			header.addComponent( txtCurrentBU2,idxSec,4);
		}
		// This bump runs even when the business-unit row is not shown, so the note section always
		// starts on row 3. Without internal calculation, rows 1 and 2 stay empty.
		idxSec++;

		JABSFaddingLabel lblNote2 = new JABSFaddingLabel();
		lblNote2.setText(res.getString("lblNote"));
		header.addFilledComponent( lblNote2,idxSec++,1, 5,1,2);
		
		JLabel lblNoteNumber = new JLabel();
		lblNoteNumber.setText(res.getString("lblNoteNumber_Text"));
		txtNoteNumber = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtNoteNumber.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);
		txtNoteNumber.setRequestFocusEnabled(false);
		lblNoteNumber.setLabelFor(txtNoteNumber);
		header.addComponent( lblNoteNumber,idxSec,1);
		header.addComponent( txtNoteNumber,idxSec,2);
		JLabel lblDeliveryDate = new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
		txtDeliveryDate2 = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtDeliveryDate2.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtDeliveryDate2.setRequestFocusEnabled(false);
		lblDeliveryDate.setLabelFor(txtDeliveryDate2);
		header.addComponent( lblDeliveryDate,idxSec,3);
		header.addComponent( txtDeliveryDate2,idxSec++,4);	
		
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		txtCustomer = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtCustomer.setSplitSeparatorWidth(12);
		txtCustomer.setPreferredSize(SECONDTAB_LONG_4);
		txtCustomer.setRequestFocusEnabled(false);
		lblCustomer.setLabelFor(txtCustomer);
		header.addComponent( lblCustomer,idxSec,1);
		header.addComponent( txtCustomer,idxSec,2);
		
		JLabel lblRoute2 = new JLabel();
		lblRoute2.setText(res.getString("lblRoute_Text"));
		txtRoute = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtRoute.setSplitSeparatorWidth(12);
		txtRoute.setPreferredSize(SECONDTAB_LONG_4);
		txtRoute.setRequestFocusEnabled(false);
		lblRoute2.setLabelFor(txtRoute);
		header.addComponent(lblRoute2,idxSec,3);
		header.addComponent(txtRoute,idxSec,4);
		
		idxSec++;
		
		lblParcelNumberSecondTab = new JLabel();
		lblParcelNumberSecondTab.setText(res.getString("lblParcelNumber"));
		txtRedisplayParcelNumber = new JABSRedisplayField();
		txtRedisplayParcelNumber.setPreferredSize(SECONDTAB_LONG_4);
		lblParcelNumberSecondTab.setLabelFor(txtRedisplayParcelNumber);
		// The parcel number shares this row with the department, in columns 3 and 4. It is placed
		// only with the trade module, although the field itself always exists.
		if(hasTradeModule) {
			header.addComponent(lblParcelNumberSecondTab,idxSec,3);
			header.addComponent(txtRedisplayParcelNumber,idxSec,4);
		}
		
		JLabel lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		txtDepartment = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtDepartment.setRequestFocusEnabled(false);
		txtDepartment.setSplitSeparatorWidth(12);
		txtDepartment.setPreferredSize(SECONDTAB_LONG_4);
		lblDepartment.setLabelFor(txtDepartment);
		header.addComponent( lblDepartment,idxSec,1);
		header.addComponent( txtDepartment, idxSec,2);
		idxSec++;
		
		JLabel lblDistributionPoint = new JLabel();
		lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text1"));
		txtDisPoint = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtDisPoint.setSplitSeparatorWidth(12);
		txtDisPoint.setPreferredSize(SECONDTAB_LONG_4);
		txtDisPoint.setRequestFocusEnabled(false);
		lblDistributionPoint.setLabelFor(txtDisPoint);
		header.addComponent( lblDistributionPoint,idxSec,1);
		header.addComponent( txtDisPoint,idxSec++,2);
		JLabel lblDeliveryPoint2 = new JLabel();
		lblDeliveryPoint2.setText(res.getString("lblDeliveryPoint_Text"));
		txtDeliveryPoint2 = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtDeliveryPoint2.setSplitSeparatorWidth(12);
		txtDeliveryPoint2.setPreferredSize(SECONDTAB_LONG_4);
		txtDeliveryPoint2.setRequestFocusEnabled(false);
		lblDeliveryPoint2.setLabelFor(txtDeliveryPoint2);
		header.addComponent( lblDeliveryPoint2,idxSec,1);
		header.addComponent( txtDeliveryPoint2,idxSec,2);
		JLabel lblWeight = new JLabel();
		lblWeight.setText(res.getString(" lblWeight_Text"));
		// txtWeight is created only when weight is recorded, so it stays null otherwise. Any code
		// that reads it must first check recordWeight.
		if(recordWeight){
			txtWeight = new MyJABSRedisplayField(){
				@Override
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
				}
			};
			txtWeight.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtWeight.setRequestFocusEnabled(false);
			txtWeight.setHorizontalAlignment(JTextField.LEFT);
			lblWeight.setLabelFor(txtWeight);
			header.addComponent( lblWeight, idxSec,3);
			header.addComponent(txtWeight,idxSec,4);
		}
		idxSec++;
		JLabel lblRemark2 = new JLabel();
		lblRemark2.setText(res.getString("lblRemark_Text"));
		header.addComponent( lblRemark2,idxSec,1);
		// With isExtendedRemark at 0 the plain text fields are built, and efRemark2 and
		// efPNRemark2 stay null. With any other value the external fields are built, and
		// txtRemark2 and txtPNRemark2 stay null instead.
		if (isExtendedRemark == 0) {
			txtRemark2 = new JABSStringTextField();
			txtRemark2.setNoOfChars(1000);
			txtRemark2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtRemark2.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					if(txtRemark2 != null && txtRemark2.getText() != null)
						txtRemark.setText(txtRemark2.getText());

				}
			});
			lblRemark2.setLabelFor(txtRemark2);
			header.addFilledComponent( txtRemark2,idxSec,2, 3,1,2);
		} else {
			efRemark2 = new JABSRemarkExternalField(this) {
				@Override
				public void actionOk() {
					super.actionOk();
					JDeliveryNote.this.setSomethingChanged(true);
					if(efRemark2 != null && efRemark2.getText() != null)
						efRemark.setText(efRemark2.getText());
				}
			};
			efRemark2.setNotNull(false);
			efRemark2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			AbstractAction remark = new AbstractAction(
					"remark") {
				@Override
				public void actionPerformed(ActionEvent e) {
					efRemark2.openDialog();
				}
			};
			// Ctrl+R fires on key release. The PN remark field binds the same keystroke with
			// WHEN_IN_FOCUSED_WINDOW, so both bindings compete in the same window.
			efRemark2.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_R,
					KeyEvent.CTRL_DOWN_MASK, true), remark.getValue(Action.NAME));
			efRemark2.getActionMap().put(remark.getValue(Action.NAME), remark);
			lblRemark2.setLabelFor(efRemark2);
			header.addFilledComponent( efRemark2,idxSec,2, 3,1,2);
		}
		
		idxSec++;
		JLabel lblPNRemark2 = new JLabel();
		lblPNRemark2.setText(res.getString("lblPNRemark_Text"));
		header.addComponent( lblPNRemark2,idxSec,1);
		if (isExtendedRemark == 0) {
			txtPNRemark2 = new JABSStringTextField();
			txtPNRemark2.setNoOfChars(1000);
			txtPNRemark2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtPNRemark2.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					if(txtPNRemark2 != null && txtPNRemark2.getText() != null)
						txtPNRemark.setText(txtPNRemark2.getText());

				}
			});
			lblPNRemark2.setLabelFor(txtPNRemark2);
			header.addFilledComponent( txtPNRemark2,idxSec,2, 3,1,2);
		} else {
			efPNRemark2 = new JABSRemarkExternalField(this) {
				@Override
				public void actionOk() {
					super.actionOk();
					JDeliveryNote.this.setSomethingChanged(true);
					if(efPNRemark2 != null && efPNRemark2.getText() != null)
						efPNRemark.setText(efPNRemark2.getText());
					
				}
			};
			efPNRemark2.setNotNull(false);
			efPNRemark2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			AbstractAction pnremark = new AbstractAction(
					"pnremark") {
				@Override
				public void actionPerformed(ActionEvent e) {
					efPNRemark2.openDialog();
				}
			};
			efPNRemark2.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_R,
					KeyEvent.CTRL_DOWN_MASK, true),
					pnremark.getValue(Action.NAME));
			efPNRemark2.getActionMap().put(pnremark.getValue(Action.NAME),
					pnremark);
			lblPNRemark2.setLabelFor(efPNRemark2);
			header.addFilledComponent( efPNRemark2,idxSec,2, 3,1,2);
		}
		idxSec++;
		createGrid();
		deliveryNoteLinesTable.setPreferredSize(GRID_BIG);
		deliveryNoteLinesTable.getTableModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				deliveryNoteTableChanged();
			}});
		// The lines table is placed after the remark rows and spans 8 columns by 4 rows. Any edit
		// to its model calls deliveryNoteTableChanged.
		header.addFilledComponent(deliveryNoteLinesTable, idxSec++, 1, 8, 4, 1);
		secondScreen.add(header,BorderLayout.CENTER);
		headerPanel = new JPanel();
		headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,2));
		headerPanel.setBorder(BorderFactory.createEmptyBorder());
		scanPanel = new JPanel();
		scanPanel.setLayout(new BorderLayout(4,6));
		scanPanel.setBorder(BorderFactory.createEmptyBorder());
		useUniqueBundles = false;
		try {
			useUniqueBundles = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"UNIQUEBUNDLES");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		try {
			hasBundleSort = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"BUNDLESORT");
		} catch (Exception e) {
			hasBundleSort = false;
		}
		// The bundle-sort module implies unique-bundle scanning, so either module turns on the
		// bundles option. A failed bundle-sort lookup is swallowed and counts as absent, while a
		// failed unique-bundles lookup is reported but also leaves the flag false.
		useUniqueBundles = useUniqueBundles || hasBundleSort;
		workStation = ABSSettings.getWorkstationSettings();
		useORPacks = false;
		ArrayList ORConfigurations = null;
		boolean isDeliverToBU = false;
		try {
			ORConfigurations = ProxyAppServer.getInstance()
					.getConfigurationMgrHelper()
					.getAllUniqueIdConfigurations(
							ABSSettings.getCurrentBusinessUnit().getID(),
							6);
			isDeliverToBU = ProxyAppServer.getInstance().getOrsMgr().isDeliverToBU(ABSSettings.getCurrentBusinessUnit().getID());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// OR packs are offered only when all three hold: the workstation enables them, the
		// business unit has at least one unique-ID configuration of type 6, and the business unit
		// delivers to a business unit. If the server call fails, the list stays null or the flag
		// stays false, so the option stays off.
		useORPacks = workStation.getOutscanORPacks() != 0
				&& ORConfigurations != null && ORConfigurations.size() != 0 && isDeliverToBU;
		if (useUniqueBundles || useORPacks) {
			JLabel lblScan = new JLabel(res.getString("lblScan"));
			// Option values 1, 2 and 3 map to bundles, pool items and OR packs, and F5, F6 and F9
			// below select them by those values. F6 and F9 are also bound to the container-sticker
			// and box-delivery-note buttons in the same window.
			rbScan = new ScanRBBtnGroup().createABSRBBtnGroup();
			AbstractAction selectAction = new AbstractAction(
					"select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionSelectRBScan(1, true);
				}
			};
			rbScan.getRBButton(1).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, true),
					selectAction.getValue(Action.NAME));
			rbScan.getRBButton(1).getActionMap().put(
					selectAction.getValue(Action.NAME), selectAction);
			AbstractAction selectAction2 = new AbstractAction(
					"select2") {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionSelectRBScan(2, true);
				}
			};
			rbScan.getRBButton(2).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true),
					selectAction2.getValue(Action.NAME));
			rbScan.getRBButton(2).getActionMap().put(
					selectAction2.getValue(Action.NAME), selectAction2);
			AbstractAction selectAction3 = new AbstractAction(
					"select3") {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionSelectRBScan(3, true);
				}
			};
			rbScan.getRBButton(3).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true),
					selectAction3.getValue(Action.NAME));
			rbScan.getRBButton(3).getActionMap().put(
					selectAction3.getValue(Action.NAME), selectAction3);
			// A selection made by mouse reaches actionSelectRBScan with false as its second
			// argument. Selections made by function key pass true instead.
			rbScan.addPropertyChangeListener(new ScanChangeListener());
			scanPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			scanPanel2.add(lblScan);
			scanPanel2.add(rbScan.getRBButton(1));
			scanPanel2.add(rbScan.getRBButton(2));
			scanPanel2.add(rbScan.getRBButton(3));
			// The scan-method row starts hidden, and scanPanel2 exists only when bundles or OR
			// packs are in use. The panel assembly further down adds it under that same condition,
			// so the two checks must stay in step.
			scanPanel2.setVisible(false);
			// Only one option is hidden, never both: without unique bundles the bundles button is
			// hidden, and otherwise, without OR packs, the OR packs button is hidden. The
			// pool-items button stays visible in every case.
			if (!useUniqueBundles) {
				rbScan.getRBButton(1).setVisible(false);
			} else if (!useORPacks) {
				rbScan.getRBButton(3).setVisible(false);
			}
		}
		IDCodeLabel = new JIDCodeLabel();
		IDCodeField = new JIDCodeField();
		IDCodeField.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION_1);
		headerPanel.add(IDCodeLabel);
		headerPanel.add(IDCodeField);
		txtProduct = new MyJABSRedisplayField();
		txtProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		txtSize = new MyJABSRedisplayField();
		txtSize.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		ABSGridBagPanel productInfoPanel = new ABSGridBagPanel();
		productInfoPanel.addComponent(txtProduct, 1, 1);
		productInfoPanel.addComponent(txtSize, 2, 1);
		productInfoPanel.setBorder(BorderFactory.createEmptyBorder());
		headerPanel.add(productInfoPanel);
		JIDCodeLabel toDoLabel = new JIDCodeLabel();
		toDoLabel.setText(res.getString("lblTo_Do"));
		txtToDo = new MyJABSRedisplayField();
		txtToDo.setPreferredSize(ABSScanSettings.TODO_DIMENSION);
		txtToDo.setFont(ABSScanSettings.IDCODE_FONT);
		savToDoColor = txtToDo.getBackground();
		txtToDo.setForeground(ABSScanSettings.COLOR_FOREGROUND);
		txtToDo.setHorizontalAlignment(JTextField.RIGHT);
		headerPanel.add(toDoLabel);
		headerPanel.add(txtToDo);
		txtMessageArea = new JTextPane();
		txtMessageArea.setEditable(false);
		txtMessageArea.setFont(ABSScanSettings.MESSAGE_FONT);
		SimpleAttributeSet set = new SimpleAttributeSet(
				txtMessageArea.getCharacterAttributes());
		StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(set, true);
		StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT
				.getFamily());
		StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
		StyleConstants.setSpaceAbove(set, 10f);
		txtMessageArea.setParagraphAttributes(set, true);
		msgAreaPanel = new JABSFaddingLabel();
		msgAreaPanel.setMinimumSize(new Dimension(10, 100));
		msgAreaPanel.setMaximumSize(new Dimension(5000, 100));
		msgAreaPanel.setPreferredSize(new Dimension(700, 100));
		msgAreaPanel.setLayout(new BorderLayout());
		msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.NORTH);
		msgAreaPanel.add(txtMessageArea, BorderLayout.CENTER);
		msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);
		scanPanel.add(headerPanel, BorderLayout.NORTH);
		scanPanel.add(msgAreaPanel, BorderLayout.SOUTH);
		scanPanel.setVisible(false);
		
		btnPrevScreen = new JABSRemoveOneButton();
		btnPrevScreen.setText("PgUp " + res.getString("btnPrevScreen_Text"));
		btnPrevScreen.setToolTipText(res.getString("btnPrevScreen_ToolTipText"));
		btnPrevScreen.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPrevScreen.setVerticalTextPosition(SwingConstants.BOTTOM);
		PrevScreenAction prevScreenAction = new PrevScreenAction();
		btnPrevScreen.addActionListener(prevScreenAction);
		btnPrevScreen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0, true), prevScreenAction.getClass().getName());
		btnPrevScreen.getActionMap().put(prevScreenAction.getClass().getName(), prevScreenAction);
		btnPrevScreen.setMargin(new Insets(2,2,2,2));
		
		btnAddOutScans = new JABSButton();
		btnAddOutScans.setText("F3 " + res.getString("btnAddOutScans_Text1"));
		btnAddOutScans.setToolTipText(res
				.getString("btnAddOutScans_ToolTipText"));
		btnAddOutScans.setHorizontalTextPosition(SwingConstants.CENTER);
		btnAddOutScans.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnAddOutScans.addActionListener(this);
		btnAddOutScans.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/AddOutscan.gif"));
		AbstractAction addOutScansAction = new AbstractAction(
				"addOutScans") {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionAddDeliveryScans();
			}
		};
		btnAddOutScans.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true),
				addOutScansAction.getValue(Action.NAME));
		btnAddOutScans.getActionMap().put(
				addOutScansAction.getValue(Action.NAME), addOutScansAction);
		btnAddOutScans.setMargin(new Insets(2,2,2,2));
		// Adding outscans is hidden when there is no workstation or when the workstation setting
		// is 0.
		if (workStation == null || workStation.getAddOutscans() == 0) {
			btnAddOutScans.setVisible(false);
		}
		
		// When getOutscanPoolItems is neither 1 nor 2, outScanText stays null, and the F4 button
		// would then be labelled "F4 null". A value of 0 hides the button further down.
		if (ABSSettings.getWorkstationSettings().getOutscanPoolItems() == 1) {
			outScanText = res.getString("btnOutScanPool");
		} else if (ABSSettings.getWorkstationSettings().getOutscanPoolItems() == 2) {
			outScanText = res.getString("btnOutScan");
		}
		stopScanText = res.getString("btnStopScan");
		outScanTextToolTip = res.getString("btnOutScanPool_ToolTipText");
		stopScanTextToolTip = res.getString("btnStopScan_ToolTipText");
		btnOutScanPool = new JABSButton();
		btnOutScanPool.setText("F4 " + outScanText);
		btnOutScanPool.setToolTipText(outScanTextToolTip);
		btnOutScanPool.setHorizontalTextPosition(SwingConstants.CENTER);
		btnOutScanPool.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnOutScanPool.addActionListener(this);
		btnOutScanPool.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/OutscanPool.gif"));
		AbstractAction outScanPoolAction = new AbstractAction(
				"outScanPool") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The box-delivery-note button exists only with the box labels module. Its enabled
				// state follows outscanPool as read at the moment F4 is pressed.
				if(btnDeliveryNoteBox != null)
					btnDeliveryNoteBox.setEnabled(outscanPool);
				// The multi-read scan runs when over-delivery with multi-read is allowed and a
				// multi-read scanner is attached, or when a UHF multi-reader exists. In all other
				// cases the normal pool outscan runs.
				if ((allowOverDeliveryMultiRead > 0 && ABSSettings
						.getWorkstationSettings().isMultiReadScannerAttached())
						|| MultiReadScanPanel.existsUHFMultiReader()) {
					actionMultiReadScan();
				} else {
					actionOutScanPool();
				}
				revalidate();
				repaint();
				headerPanel.revalidate();
				headerPanel.repaint();
			}
		};
		btnOutScanPool.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true),
				outScanPoolAction.getValue(Action.NAME));
		btnOutScanPool.getActionMap().put(
				outScanPoolAction.getValue(Action.NAME), outScanPoolAction);
		btnOutScanPool.setMargin(new Insets(2,2,2,2));
		
		if(hasBoxLabelsModule){
			btnDeliveryNoteBox = new JABSButton();
			btnDeliveryNoteBox.setText("F9 " + res.getString("btnDeliveryNoteBox"));
			btnDeliveryNoteBox.setHorizontalTextPosition(SwingConstants.CENTER);
			btnDeliveryNoteBox.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnDeliveryNoteBox.addActionListener(this);
			btnDeliveryNoteBox.setIcon(ABSIconProvider.getInstance().getImageIcon(
					"/obvatia/icons/deliverynote.gif"));
			AbstractAction bodDeliveryNoteAction = new AbstractAction(
					"boxDeliveryNote") {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionBoxDeliveryNotes();
				}
			};
			btnDeliveryNoteBox.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true),
					bodDeliveryNoteAction.getValue(Action.NAME));
			btnDeliveryNoteBox.getActionMap().put(
					bodDeliveryNoteAction.getValue(Action.NAME), bodDeliveryNoteAction);
			btnDeliveryNoteBox.setMargin(new Insets(2, 2, 2, 2));
		}
		
		// The scan machinery below is set up only when pool outscans are allowed. Otherwise
		// confirmFlagPane, messageFlagPane and timer stay null.
		if (workStation == null
				|| workStation.getOutscanPoolItems() == 0) {
			btnOutScanPool.setVisible(false);
		} else {
			try {
				// The F4 button is hidden when the screen was opened from the outscan multi-read.
				btnOutScanPool.setVisible(!calledFromOutscanMultiRead);
				IDCodeField.setUniqueIdConfigurations(ProxyAppServer
						.getInstance()
						.getConfigurationMgrHelper()
						.getAllUniqueIdConfigurations(
								ABSSettings.getCurrentBusinessUnit().getID(),
								1));
				IDCodeField.addScanListener(this);
				try {
					showFlagsOptions = ProxyAppServer
							.getInstance()
							.getScanMgr()
							.getShowFlagsPerDialog(
									2);
				} catch (Exception e2) {
					ExceptionHandler.handleWithLogOnly(e2, res
							.getString("msgError"));
				}
				try {
					flagSounds = ProxyAppServer
							.getInstance()
							.getScanMgr()
							.getFlagSoundsForDialog(
									2);
				} catch (Exception e2) {
					ExceptionHandler.handleWithLogOnly(e2, res
							.getString("msgError"));
				}
				// Both flag panes share the same flag options and sounds for dialog 2. If either
				// lookup failed, the panes get null for that list.
				confirmFlagPane = new JConfirmFlagPane(getParentFrame(),
						showFlagsOptions, flagSounds);
				messageFlagPane = new JMessageFlagPane(getParentFrame(),
						showFlagsOptions, flagSounds);
				try {
					scanMessageTime = ProxyAppServer.getInstance()
							.getIntegerSettingValue("SCANMESSAGETIME");
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex, res
							.getString("msgError"));
					// If the setting cannot be read, messages stay for 800 ms. Because the timer's
					// listener is this form, each tick arrives in actionPerformed.
					scanMessageTime = 800;
				}
				IDCodeField.setEditable(true);
				IDCodeField.closeComPorts();
				savIDColor = scanPanel.getBackground();
				txtMessageArea.setBackground(savIDColor);
				timer = new Timer(scanMessageTime, this);
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, res.getString("msgError"));
			}
		}
		btnPrint = new JABSPrintInvoiceButton();
		btnPrint.setEnabled(false);
		btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/Print.gif"));
		btnPrint.setToolTipText(res.getString("btnPrint_ToolTipText"));
		btnPrint.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPrint.setVerticalTextPosition(SwingConstants.BOTTOM);
		AbstractAction printAction = new AbstractAction("printare") {
			@Override
			public void actionPerformed(ActionEvent e) {
				PackingNote pn = (PackingNote) getCurrentObject();
				// Nothing happens when no packing note is loaded.
				if (pn == null)
					return;
				// A status code of 30 always prints with the extended call. A code of 40 uses it
				// only on a customer packing note with processed linked notes. A linked note with
				// a code of 30 is already covered by the plain 30 check. Every other status uses
				// the default print.
				boolean isPrintEnabledForCustomerPackingNote = pn.getStatus() != null
						&& ((isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && pn
								.isCustomerPNWithProcessedLinkedNotes()) || (pn
								.isLinkedNote() && pn.getStatus().getCode().equals("30")));
				if (pn.getStatus() != null
						&& (pn.getStatus().getCode().equals("30") || isPrintEnabledForCustomerPackingNote)) {
					actionPrintPressed(false, null, true);
				} else
					actionPrintPressed();
			}
		};
		btnPrint.addActionListener(printAction);
		btnPrint.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true),
				printAction.getValue(Action.NAME));
		btnPrint.getActionMap().put(printAction.getValue(Action.NAME),
				printAction);
		
		btnPrint.setMargin(new Insets(2,2,2,2));
		printAddressSticker = false;
		try {
			printAddressSticker = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"PRINTADDRESSSTICKER");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (printAddressSticker) {
			btnPrintAddressStickers = new JABSButton();
			btnPrintAddressStickers.setEnabled(false);
			btnPrintAddressStickers.setText("F12 "
					+ res.getString("btnPrintAddressStickers_Text1"));
			btnPrintAddressStickers.setIcon(ABSIconProvider.getInstance()
					.getImageIcon("/obvatia/icons/Print.gif"));
			btnPrintAddressStickers.setHorizontalTextPosition(SwingConstants.CENTER);
			btnPrintAddressStickers.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnPrintAddressStickers.setMargin(new Insets(2,2,2,2));
			AbstractAction printActionStickersAction = new AbstractAction(
					"printActionStickers") {
				@Override
				public void actionPerformed(ActionEvent e) {
					makePrintAdressStickerAction();
				}
			};
			btnPrintAddressStickers.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true),
					printActionStickersAction.getValue(Action.NAME));
			btnPrintAddressStickers.getActionMap().put(
					printActionStickersAction.getValue(Action.NAME),
					printActionStickersAction);
			// The button click and F12 both run the same sticker action. Without the module,
			// btnPrintAddressStickers stays null.
			btnPrintAddressStickers.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					makePrintAdressStickerAction();
				}
			});
		}
		
		btnPrintContainerStickers = new JABSButton();
		btnPrintContainerStickers.setEnabled(false);
		btnPrintContainerStickers.setText("F6 " + res.getString("btnPrintContainerStickers_Text"));
		btnPrintContainerStickers.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printcontainerlabel.gif"));
		btnPrintContainerStickers.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPrintContainerStickers.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnPrintContainerStickers.setMargin(new Insets(2, 2, 2, 2));
		AbstractAction printContainerStickers = new AbstractAction(
				"printContainerStickers") {
			@Override
			public void actionPerformed(ActionEvent e) {
				printContainerStickers();
			}
		};
		btnPrintContainerStickers.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true),
				printContainerStickers.getValue(Action.NAME));
		btnPrintContainerStickers.getActionMap().put(
				printContainerStickers.getValue(Action.NAME),
				printContainerStickers);
		btnPrintContainerStickers.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				printContainerStickers();
			}
		});
		
		btnLinkedNotes = new JABSButton();
		btnLinkedNotes.setEnabled(false);
		btnLinkedNotes.setText(res.getString("btnLinkedNotes_Text"));
		btnLinkedNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/batchdeliverynote.gif"));
		btnLinkedNotes.setHorizontalTextPosition(SwingConstants.CENTER);
		btnLinkedNotes.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnLinkedNotes.setMargin(new Insets(2, 2, 2, 2));
		AbstractAction linkedNotes = new AbstractAction(
				"linkedNotes") {
			@Override
			public void actionPerformed(ActionEvent e) {
				linkedNotes();
			}
		};
		// No keystroke is bound to this action, so linked notes open only through the button.
		btnLinkedNotes.getActionMap().put(
				linkedNotes.getValue(Action.NAME), linkedNotes);
		btnLinkedNotes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				linkedNotes();
			}
		});
		
		btnInvoices = new JABSButton();
		btnInvoices.setText("F7 " + res.getString("btnPrintDirectInvoice"));
		btnInvoices.setToolTipText(res.getString("btnPrintDirectInvoiceToolTip"));
		btnInvoices.setHorizontalTextPosition(SwingConstants.CENTER);
		btnInvoices.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnInvoices.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printinvoice.gif"));
		btnInvoices.setMargin(new Insets(2,2,2,2));
		
		// btnCopyDeliveryNote stays null unless the workstation allows copying.
		if(ABSSettings.getWorkstationSettings().isAllowCopyDeliveryNote())
		{
			btnCopyDeliveryNote = new JABSButton();
			btnCopyDeliveryNote.setText(res.getString("btnCopyDeliveryNote"));
			btnCopyDeliveryNote.setToolTipText(res.getString("btnCopyDeliveryNote"));
			btnCopyDeliveryNote.setHorizontalTextPosition(SwingConstants.CENTER);
			btnCopyDeliveryNote.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnCopyDeliveryNote.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printinvoice.gif"));
			btnCopyDeliveryNote.setMargin(new Insets(2,2,2,2));
			btnCopyDeliveryNote.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					actionCopyDeliveryNote();
				}
			}); 
		}
		
		btnUndoOutScan = new JABSButton();
		btnUndoOutScan.setText("F2 " + res.getString("btnUndoOutScan"));
		btnUndoOutScan.setToolTipText(res.getString("btnUndoOutScan"));
		btnUndoOutScan.setHorizontalTextPosition(SwingConstants.CENTER);
		btnUndoOutScan.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnUndoOutScan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/UndoOutscan.gif"));
		btnUndoOutScan.setMargin(new Insets(2,2,2,2));
		btnUndoOutScan.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionUndoOutScan();
		}});
		
		AbstractAction undoOutScanAction = new AbstractAction("undoOutScanAction") {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionUndoOutScan();
			}
		};
		btnUndoOutScan.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true),
				undoOutScanAction.getValue(Action.NAME));
		btnUndoOutScan.getActionMap().put(
				undoOutScanAction.getValue(Action.NAME), undoOutScanAction);
		
		AbstractAction generateAndPrintInvoicesAction = new AbstractAction(
				"generateAndPrintInvoices") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				actionGenerateAndPrintInvoices();
			}
		};
		btnInvoices.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true),
				generateAndPrintInvoicesAction.getValue(Action.NAME));
		btnInvoices.getActionMap().put(
				generateAndPrintInvoicesAction.getValue(Action.NAME),
				generateAndPrintInvoicesAction);
		btnInvoices.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				actionGenerateAndPrintInvoices();
			}
		});
		
		panel = new JPanel();
		outscanPool = false;
		panel.setLayout(new BorderLayout());
		if (useUniqueBundles || useORPacks) {
			panel.add(scanPanel2, BorderLayout.NORTH);
		}
		panel.add(scanPanel, BorderLayout.CENTER);
		secondScreen.add(panel, BorderLayout.SOUTH);
		// A value of -1 means no scan method has been chosen yet.
		lastRBScan = -1;
	}



	// <end> HEADER BUTTONS




	public void createGrid() {
		deliveryNoteLinesTable = new DeliveryNoteLinesTable(this, false) {
			@Override
			protected void refreshToolbar() {
				super.refreshToolbar();
				PackingNote note = (PackingNote) JDeliveryNote.this.getObject();
				if (note != null) {
					// Notes of origin 14, or origin 6 when ordered quantities are editable, are
					// browse-only: toolbar disabled and cell editing off.
					if (note.getOrigin() == 6 && settingOrderedQtyEditable || note.getOrigin() == 14) {
						disableToolbarButtons();
						// but keep browsing
						deliveryNoteLinesTable.setAccessLevel(1);
						// but keep browsing
						deliveryNoteLinesTable.getTable().setEditingAllowed(false);
					}
					// Status 30 or 40 makes lines read-only but leaves the toolbar state from the
					// super call.
					if (note.getStatus() != null && (note.getStatus().getCode().equals("30") || note.getStatus().getCode().equals("40"))) {
						// but keep browsing
						deliveryNoteLinesTable.setAccessLevel(1);
					}
				}
			}

		};
		deliveryNoteLinesTable.getTable().setNextRowWhenStopEdit(true);
	}

	public void createToolBar() {
		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT));
		// CREATE PANEL FOR PLACING THE BUTTONS
		ABSGridBagPanel buttonsPanel = new ABSGridBagPanel();
		buttonsPanel.add(btnPrevScreen);
		btnPrevScreen.setVisible(false);
		buttonsPanel.add(btnAddOutScans);
		btnAddOutScans.setVisible(false);

		buttonsPanel.add(btnOutScanPool);
		btnOutScanPool.setVisible(false);

		if (btnPrintContainerStickers != null) {
			buttonsPanel.add(btnPrintContainerStickers);
			btnPrintContainerStickers.setVisible(false);
		}
		if (btnLinkedNotes != null) {
			buttonsPanel.add(btnLinkedNotes);
			btnLinkedNotes.setVisible(false);
		}

		// print button for pre-invoicing
		buttonsPanel.add(btnPrint);
		btnPrint.setVisible(false);

		if ((usePointOfSale || hasDirectInvoiceAllServices) && !isSettlementActive) {
			buttonsPanel.add(btnInvoices);
			btnInvoices.setVisible(false);
		}

		if (printAddressSticker) {
			// print button for address stickers
			buttonsPanel.add(btnPrintAddressStickers);
			btnPrintAddressStickers.setVisible(false);
		}

		if (btnCopyDeliveryNote != null) {
			buttonsPanel.add(btnCopyDeliveryNote);
			btnCopyDeliveryNote.setVisible(false);
		}

		if (btnDeliveryNoteBox != null) {
			buttonsPanel.add(btnDeliveryNoteBox);
			btnDeliveryNoteBox.setVisible(false);

		}

		// btnOutScanPool is added a second time; the panel keeps a component only once, so this
		// moves it to just before the undo button.
		buttonsPanel.add(btnOutScanPool);
		btnOutScanPool.setVisible(false);
		if (btnUndoOutScan != null) {
			buttonsPanel.add(btnUndoOutScan);
			btnUndoOutScan.setVisible(false);
		}
		// always place the move to next screen button
		buttonsPanel.add(btnNextScreen);
		// add buttons panel to the toolbar
		toolBar.add(buttonsPanel);
	}

	public void actionsBeforeDestroyDN() {
		// release the in-process flag of the selected note at this workstation
		try {
			PackingNote pn = srfNumber.getSelectedNote();

			if (pn != null) {
				ProxyAppServer.getInstance().getDeliveryMgr().updateInProcessAtWorkstation(pn.getID(), ABSSettings.getWorkstationSettings().getID(), false);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (messageFlagPane != null) {
			messageFlagPane.dispose();
			showMessageFlagPane = false;
		}
		// close the COM port
		IDCodeField.closeComPorts();
		// The container scan field holds its own port only on bulk forms with container recording.
		if (bulkForm && containerRecording) {
			// collect textfield of the container
			if (txtContainer != null) {
				txtContainer.closeComPorts();
			}
		}

		// close weighing scale if weight recording
		if (txtGross != null) {
			if (txtGross.getWeighingScale() != null) {
				// Events are stopped before closing so no weight arrives at a form being
				// destroyed.
				txtGross.getWeighingScale().stopSendingEvents();
				txtGross.getWeighingScale().close();
				ws = null;
			}
		}
		// destroying container information dialog
		if (dlgContainerSticker != null) {
			dlgContainerSticker.dispose();
			dlgContainerSticker = null;
		}
		// destroying dlgPrintContainerSticker dialog
		if (printContainerStickerDialog != null) {
			printContainerStickerDialog.dispose();
			printContainerStickerDialog = null;
		}

		// destroying dlg CopyDeliveryNote panel
		if (copyDeliveryNoteDialog != null) {
			copyDeliveryNoteDialog.dispose();
			copyDeliveryNoteDialog = null;
		}

		if (IDCodeFieldBagTag != null) {
			IDCodeFieldBagTag.closeComPorts();
		}

		if (dlgUndoOutScan != null) {
			dlgUndoOutScan.actionDestroy();
			dlgUndoOutScan.dispose();
		}
	}

	@Override
	public void actionDestroy() {
		// Resources are released before the screen refresh and before the superclass tears the
		// form down.
		actionsBeforeDestroyDN();
		refreshScreen();
		if (dialog1 != null) {
			dialog1.actionDestroy();
			dialog1.dispose();
		}

		if (dialog != null) {
			dialog.dispose();
		}

		super.actionDestroy();
	}

	private void clearIDCode() {
		IDCodeField.setEditable(true);
		headerPanel.setBackground(savIDColor);
		txtMessageArea.setBackground(savIDColor);
		IDCodeField.setText("");
		IDCodeField.requestFocus();
		txtProduct.setText(null);
		txtSize.setText(null);
		txtToDo.setText(null);
		// RESTORE COLOR
		txtToDo.setBackground(savToDoColor);
	}

	public synchronized void actionPerformed(ActionEvent e) {

		if (e.getSource() == srfCustomer) {
			actionCustomerSelected();
		} else if (e.getSource() == cmbDepartment) {
			actionDepartmentSelected();

		} else if (e.getSource() == cmbDistributionPoint) {
			actionDistributionPointSelected();
		} else if (e.getSource() == cmbDeliveryPoint) {

			// Delivery date is set before the point details are shown, and the route is
			// recalculated only in mode 2.
			setDeliveryDate();
			actionDDeliveryPointSelected();

			if (getMode() == 2) {
				setRoute();
			}

		}

		else if (e.getSource() == srfNumber) {
			actionNoteNumberSelected();
		} else if (e.getSource() == cmbContainerType) {
			actionContainerTypeSelected();
		} else if (e.getSource() == dfDeliveryDate) {
			actionDeliveryDateSelected();
		}

		else if (e.getSource() == btnNextScreen) {
			// not available from the delivery note form
			if (!(getParentDataEntryForm() instanceof DeliveryNoteForm)) {
				actionGoToNextScreen();
			}
		} else if (e.getSource() == btnAddOutScans) {
			actionAddDeliveryScans();
		} else if (e.getSource() == btnOutScanPool) {

			if (btnDeliveryNoteBox != null) {
				btnDeliveryNoteBox.setEnabled(outscanPool);
			}

			// A multi-read scan is used when over-delivery multi-read is allowed with such a
			// scanner attached, or when a UHF multi-reader exists; otherwise the pool dialog
			// opens.
			if ((allowOverDeliveryMultiRead > 0 && ABSSettings.getWorkstationSettings().isMultiReadScannerAttached()) || MultiReadScanPanel.existsUHFMultiReader()) {
				actionMultiReadScan();
			} else {
				actionOutScanPool();
			}
			// to validate correctly last screen to refresh summary
			this.revalidate();
			this.repaint();
			headerPanel.revalidate();
			headerPanel.repaint();

		} else if (e.getSource() == btnDeliveryNoteBox) {
			actionBoxDeliveryNotes();
		}

		else if (e.getSource() == timer) {
			// shortly after a scan clear status and ID code text field
			if (timer.isRunning()) {
				timer.stop();
			}
			// only when no scan is being processed
			if (!processing) {
				clearIDCode();
			}

		}

	}

	public boolean employeeSelected() {
		// A disabled employee field counts as satisfied, so forms without employee entry never
		// block.
		if (!srfEmployee.isEnabled()) {
			return true;
		}
		if (srfEmployee.getSelectedEmployee() != null) {
			prevEmployeeNr = srfEmployee.getSelectedEmployee().getEmployeeNumber();
		}
		// The re-check compares prevEmployeeNr with the current selection, so a null selection
		// here throws; the earlier guard only skips the store, it does not return.
		if (prevEmployeeNr == srfEmployee.getSelectedEmployee().getEmployeeNumber()) {
			return true;
		}
		return false;

	}

	public void actionNoteNumberSelected() {
		PackingNote pn = srfNumber.getSelectedNote();

		// verify that note delivery date is within the workstation's history
		// consult range
		if (pn != null) {
			int historyConsult = ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult();
			Date today = new Date(Calendar.getInstance().getTime().getTime());
			// History limits apply only to notes with status 10 or 20; other statuses can be
			// opened regardless of age.
			if (pn.getStatus().getCode().equalsIgnoreCase("10") || pn.getStatus().getCode().equalsIgnoreCase("20")) {
				// Mode 1 rejects notes dated before today; mode 2 rejects notes older than 7 days,
				// e.g. today minus 7 days is the oldest accepted date. Rejection clears the
				// selection.
				if (historyConsult == 1) { // same day
					// compare dates
					if (ABSUtil.compareSQLDates(pn.getDeliveryDate(), today) < 0) {
						JOptionPane.showMessageDialog(this, res.getString("msgWrongDateHistoryConsult1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						pn = null;
					}
				}
				if (historyConsult == 2) { // same week
					// compare week dates go back 7 days
					if (ABSUtil.compareSQLDates(pn.getDeliveryDate(), ABSUtil.getDatePlusDays(today, -7)) < 0) {
						JOptionPane.showMessageDialog(this, res.getString("msgWrongDateHistoryConsult2"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						pn = null;
					}
				}
			}
		}
		if (pn == null) {
			txtNoteNumber.setText("");
		} else {
			txtNoteNumber.setText(Long.toString(pn.getNoteNumber()));
		}
		if (dialog1 != null) {
			dialog1.dispose();
		}
	}

	public void actionCustomerSelected() {
		Customer cust = srfCustomer.getSelectedCustomer();
		// Selecting the same customer again is a no-op, so dependent combos and weighing fields
		// are not reloaded; pnCustomer is what this comparison keys on.
		if (cust != null && pnCustomer != null && cust.getID() == pnCustomer.getID()) {
			return;
		}
		pnCustomer = cust;
		if (cust == null) {
			txtCustomer.setText("");
			// In mode 1 the other fields are kept when the customer is cleared; in every other
			// mode they are wiped.
			if (getMode() != 1) {
				clearAllFields();
			}
		} else {
			dfDeliveryDate.setCustomerID(cust.getID());
			hasCustomerRouteStops = false;
			// check if this customer has route stops
			try {
				long id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("ROUTESTOP", "CUSTOMER_ID", "ROUTE_ID", Long.valueOf(cust.getID()));

				hasCustomerRouteStops = (id > 0);
			} catch (ExhaustedResultSetException e) {
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

			// remove all elements first
			cmbDistributionPoint.removeAllItems();
			cmbDepartment.refresh(cust.getID(), true);
			cmbDeliveryPoint.refresh(cust.getID(), true);
			refreshInvoiceBU();

			if (recordWeight) {
				// load weighing categories for this customer
				refresWeighingCategories(cust.getID());
				// Weighing controls are enabled only if the customer has weighing categories, and
				// only with full access outside mode 3; otherwise every weight field is cleared so
				// no stale weight stays with the new customer.
				if (cmbWeighingCategory.getItemCount() > 0) {
					cmbWeighingCategory.setEnabled(getAccessLevel() == 0 && getMode() != 3);
					cmbContainerType.setEnabled(getAccessLevel() == 0 && getMode() != 3);
					txtGross.setEnabled(canEnableWeightButton());
					// Tare is never typed in directly; it stays disabled in both branches.
					txtTare.setEnabled(false);
				} else {
					cmbWeighingCategory.setEnabled(false);
					cmbContainerType.setSelectedItem(null);
					cmbContainerType.setEnabled(false);
					txtGross.setText(null);
					txtGross.setEnabled(false);
					txtTare.setText(null);
					txtTare.setEnabled(false);
					txtNeto.setText(null);
				}
			}

			txtCustomer.setText(Long.toString(cust.getNumber()) + " | " + cust.getName());
			DeliveryNoteForm form = (DeliveryNoteForm) getParentDataEntryForm();
			if (form != null && form.btnShowWeighingCat != null) {
				form.btnShowWeighingCat.setEnabled(true);
			}
		}

		if (srfCustomer.isEnabled()) {
			fillContainerScanInformation();
		}

		// Forgetting the previous delivery date lets the new customer's date be applied without
		// comparison to the old one.
		prevDeliveryDate = null;
		setRoute();

	}

	public void actionDepartmentSelected() {
		if (cmbDepartment.getSelectedItem() == null) {
			txtDepartment.setText("");
			txtOccupation.setText("");
		} else {
			Department department = (Department) cmbDepartment.getSelectedItem();
			// set ID in the date field to obtain corresponding distribution
			// points
			dfDeliveryDate.setDepartmentID(department.getID());

			cmbDistributionPoint.refresh(((Department) cmbDepartment.getSelectedItem()).getID(), true);

			// A department with exactly one distribution point selects it automatically, which
			// then fills the rest through actionDistributionPointSelected.
			if (((ABSPOTableModel) cmbDistributionPoint.getModel()).getRowCount() == 1) {
				cmbDistributionPoint.setSelectedIndex(0);
			}
			txtDepartment.setText(String.valueOf(department.getNumber()));

			txtOccupation.setText(department.getOccupancy() + "%");
			if (cmbDistributionPoint.getSelectedItem() != null) {

				actionDistributionPointSelected();
			}
		}
	}

	public void actionDDeliveryPointSelected() {
		DeliveryPoint devp = (DeliveryPoint) cmbDeliveryPoint.getSelectedItem();
		if (devp != null) {
			txtDeliveryPoint2.setText(devp.getCode(), devp.getDescription());
		}
	}

	public void actionDistributionPointSelected() {

		Customer cust = srfCustomer.getSelectedCustomer();
		DistributionPoint dp = (DistributionPoint) cmbDistributionPoint.getSelectedItem();

		// don't reload when the distribution point doesn't change
		if (prevDP != null && dp != null && prevDP.getID() == dp.getID()) {
			return;
		}

		// prevDP is stored before loading, so a later event for the same point is ignored even if
		// this load throws part way.
		prevDP = dp;

		if (dp == null) {
			txtDisPoint.setText("");
		} else {
			dfDeliveryDate.setDistributionPointID(dp.getID());
			if (cust != null) {
				// reset delivery points
				cmbDeliveryPoint.refresh(cust.getID(), true);
			}
			cmbDeliveryPoint.setSelectedItem(dp.getDeliveryPoint());
			PackingNote currentPN = (PackingNote) getObject();
			if (cmbDeliveryPoint.isEnabled()) {

				String remark = "";
				String pnRemark = "";
				// only copy dp remarks if the note has no delivery remark
				if (!currentPN.isDeliveryRemark()) {
					if (dp.getDeliverRemarkEndDate() != null
							&& dp.getDeliverRemarkEndDate().after(currentPN.getDeliveryDate() != null ? currentPN.getDeliveryDate() : currentDate)) {
						remark = dp.getRemarkOnDeliveryNote();
					}
					if (dp.getPackRemarkEndDate() != null && dp.getPackRemarkEndDate().after(currentPN.getDeliveryDate() != null ? currentPN.getDeliveryDate() : currentDate)) {
						pnRemark = dp.getRemarkOnPackingNote();
					}
					// TAKE INTO ACCOUNT EXTENDED REMARKS
					if (isExtendedRemark == 0) { // no extended remark
						txtRemark.setText(remark);
						// initialRemark records the remark as loaded, in both the plain and the
						// extended variant.
						initialRemark = remark;
						txtPNRemark.setText(pnRemark);
					} else {
						// set text into the external field
						efRemark.setText(remark);
						initialRemark = remark;
						efPNRemark.setText(pnRemark);
					}
				}
			}

			txtDisPoint.setText(Long.toString(dp.getDistributionPointNumber()));
			// retrieve the transport article from the standard delivery of this
			// distribution point, otherwise use the default one
			if (getMode() == 1) {
				cmbTransportArticle.setSelectedItem(null);
				try {
					StandardDelivery sd = (StandardDelivery) ProxyAppServer.getInstance().getContractMgr().getStandardDelivery(dp.getID(), (byte) 1);
					if (sd != null) {
						cmbTransportArticle.setSelectedItem(sd.getTransportArticle());
					}
				} catch (Exception e) {

				}
				if (cmbTransportArticle.getSelectedItem() == null) {
					try {
						TransportArticle ta = (TransportArticle) ProxyAppServer.getInstance().getContractMgr().getDefaultTransportArticle();
						if (ta != null) {
							cmbTransportArticle.setSelectedItem(ta);
						}
					} catch (Exception e) {

					}
				}
			}
			// this will be done only if a delivery point was already selected
			if (cmbDeliveryPoint.getSelectedItem() != null) {
				setDeliveryDate();
			}
		}
		refreshInvoiceBU();
		if (recordWeight) {
			if (cust != null) {
				refresWeighingCategories(cust.getID());
			}
			if (cmbWeighingCategory.getItemCount() > 0) {
				cmbWeighingCategory.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				cmbContainerType.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				txtGross.setEnabled(canEnableWeightButton());
				txtTare.setEnabled(false);
			} else {
				cmbWeighingCategory.setEnabled(false);
				cmbContainerType.setSelectedItem(null);
				cmbContainerType.setEnabled(false);
				txtGross.setText(null);
				txtGross.setEnabled(false);
				txtTare.setText(null);
				txtTare.setEnabled(false);
				txtNeto.setText(null);

			}
		}
		// refresh access to the weights table when changing distribution point
		if (weightsTable != null) {
			if (containerRecording || recordWeight) {
				// True when the workstation may add or modify weights
				// for this date. The weights table becomes read-only (level 1) once processed,
				// when that is refused, or when the parent form is itself read-only.
				boolean allowAddModifyWeights = !isWorkstationNotAllowAddModifyWeigths(dfDeliveryDate.getDate());
				weightsTable.setAccessLevel(!processed && allowAddModifyWeights && getParentDataEntryForm().getAccessLevel() != 1 ? getAccessLevel() : 1);
				weightsTable.enableDisableAddButton(!processed && allowAddModifyWeights && getParentDataEntryForm().getAccessLevel() != 1);
			}
		}

		PackingNote pn = (PackingNote) getObject();
		populateOnShowDelVar(pn);
	}

	
	/**
	 * Only mode 1 presets the date, to the first delivery/visit or move-in date; prevDeliveryDate
	 * keeps that value for later comparison.
	 */
	public void setDeliveryDate() {
		if (getMode() != 1)
			return;
		try {
			Department dept = (Department)cmbDepartment.getSelectedItem();
			long id = -1;
			if (dept != null)
				id = dept.getID();
			DeliveryPoint delPoint = (DeliveryPoint)cmbDeliveryPoint.getSelectedItem();
			prevDelivPoint = delPoint;
			dfDeliveryDate.setCheckStops(isRouteObligated);
			dfDeliveryDate.setDate(dfDeliveryDate.getFirstDeliveryAndVisitOrMovedInDate());
			prevDeliveryDate = dfDeliveryDate.getFirstDeliveryAndVisitOrMovedInDate();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex,res.getString("msgError1"));
		}
	}

	
	public void setRoute() {
		try {
			// With no customer, or a date that is neither a delivery/visit day nor a move-in day,
			// no route can apply, so the list is emptied.
			if (srfCustomer.getSelectedCustomer()==null || dfDeliveryDate!= null && !dfDeliveryDate.isDeliveryAndVisitDay(dfDeliveryDate.getSQLDate()) && !dfDeliveryDate.isDayWithMoveIn(dfDeliveryDate.getSQLDate())){
				cmbRoute.removeAllItems();
				return;	
			}
			if (!hasCustomerRouteStops) {
		    	cmbRoute.removeAllItems();
		    	cmbRoute.setSelectedItem(null);
		    	prevRoute = null;
		    	return;
		    }
			try {
				DeliveryPoint delPoint = (DeliveryPoint)cmbDeliveryPoint.getSelectedItem();
				long dayID = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate());
				Object prevObj = null;
				prevObj = cmbRoute.getSelectedItem();
				
				// Plant comes from the selected business unit when it has one; otherwise the
				// current business unit's plant is used, so routes are always filtered by some
				// plant.
				long plantID = (BusinessUnit)cmbBusinessUnit.getSelectedItem() != null && ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getPlant() != null 
					 			? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getPlant().getID() 
					 			: ABSSettings.getCurrentBusinessUnit().getPlant().getID();
				
				// Modes 1 and 2 filter routes by the weekday of the delivery date; other modes
				// pass day 0.
				if (getMode() == 1 || getMode() == 2) {
					cmbRoute.refreshForDeliveryNote(
							srfCustomer.getSelectedCustomer().getID(), 
							dayID, 
							delPoint==null? -1: delPoint.getID(), false, dfDeliveryDate.getSQLDate(), plantID);
				} else {
					cmbRoute.refreshForDeliveryNote(
							srfCustomer.getSelectedCustomer().getID(), 0, 
							delPoint==null? -1: delPoint.getID(), false, dfDeliveryDate.getSQLDate(), plantID);
				}
				// Reselect the route chosen before the refresh so it is kept when it is still
				// offered.
				if (prevObj!= null)
					cmbRoute.setSelectedItem(prevObj);
				// Precedence makes this "mode 1, or (mode 2 and exactly one route)": in mode 1 the
				// dummy first route is always applied, in mode 2 only when a single route is
				// offered.
				if (getMode()==1 || getMode()==2 && cmbRoute.getItemCount() == 1)
					cmbRoute.setFirstRouteUsingDummy();
				prevRoute = (Route)cmbRoute.getSelectedItem();
			} catch (Exception ex) {
				cmbRoute.setSelectedItem(null);
				prevRoute = null;
			}
		} finally {
			// Runs on every exit path, including the early returns, so the redisplayed route
			// always matches the combo.
			redisplaySelectedRoute();
		}	
	}

	
	public void actionContainerTypeSelected() {
		ContainerType ct = (ContainerType) cmbContainerType.getSelectedItem();
		if (ct!=null) {
			txtTare.setValue(ct.getDefaultTareWeight());
			// Net is gross minus the new tare, e.g. gross 12.5 and tare 2.0 give 10.5; it can go
			// negative here.
			txtNeto.setValue(txtGross.getValue()-txtTare.getValue());
			// Tare is editable only when the container type has no default tare, and then only for
			// access level 0 outside mode 3.
			if (ct.getDefaultTareWeight() == 0) { 
				txtTare.setEnabled(getAccessLevel() == 0 && getMode() != 3);
			} else {
				txtTare.setEnabled(false);
			}				
		}
	}

	public void actionDeliveryDateSelected() {
		if (dfDeliveryDate.getDate() != null)
			txtDeliveryDate2.setText(dfDeliveryDate.getDate().toString());
		else
			txtDeliveryDate2.setText("");
		populateOnShowDelVar((PackingNote) getCurrentObject());
	}

	
	public void actionGrossSelected() {
		txtNeto.setValue(txtGross.getValue()-txtTare.getValue());
		// A zero or negative net, e.g. tare above gross, is shown as weight "0".
		if (txtNeto.getValue()>0)
			txtWeight.setText(txtNeto.getText());
		else txtWeight.setText("0");
	}

	public void actionGoToNextScreen() {
		PackingNote pn = (PackingNote)getObject();
		enablePrintButton();
		if (weightsTable != null) {
			// commit to weighing line weight changes
			weightsTable.actionRefreshGrid();
		}
		if (weightsTable != null && workStation != null && workStation.isDelNoteRecordWeight()
			&& weightsTable.getTableModel().getDataArray() != null && weightsTable.getTableModel().getDataArray().size()>0) {			
			if ((getMode()==1 || getMode()==2) && weightsTable.isEnabledAddButton()) {
				try {
					// Reloading the note from the server must not by itself mark the form changed,
					// so the flag is saved and restored after the tables are refilled.
					boolean prevSomethingChanged = isSomethingChanged();
					getCurrentObject();
					PackingNote pnUpd = null;
					if (srfCustomer.getSelectedCustomer() != null)
						pnUpd = ProxyAppServer.getInstance().getDeliveryMgr().updateStopAndRouteControl(
								pn, srfCustomer.getSelectedCustomer().getID(), ABSUtil.fromDateToLong(pn.getDeliveryDate()));
					if (pnUpd != null) {
						// update packing note model
						ArrayList pnLines = pnUpd.getAllPackingNoteLines();
						// Weight lines are taken before setCurrentObject, which may reset the
						// grid, and put back afterwards.
						ArrayList weightsLines = weightsTable.getTableModel().getDataArray();
						if (recordEmployee)
							pnUpd.setEmployee(srfEmployee.getSelectedEmployee());
						setCurrentObject(pnUpd);
						setTablePopulated(true);
						deliveryNoteLinesTable.getTableModel().setDataArray(pnLines);
						deliveryNoteLinesTable.sortTableForDnProductGridSorting();
						weightsTable.getTableModel().setDataArray(weightsLines);
						setSomethingChanged(prevSomethingChanged);
					}
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex,
							"actionGoToNextScreen() error: "+ex.getMessage());
				}
			}
		}
		if (pn.getID()!=-1 && pn.getCustomer()!=null){
			isCustomerSuppressPrintDelNote = pn.getCustomer().isSuppressPrintDelNote();
		}
		
		// Weight recording is on but no weights were entered: warn and let the user stay on card
		// 1. Answer 1 (No) aborts the move.
		if (weightsTable != null && workStation != null && workStation.isDelNoteRecordWeight()
			&& (weightsTable.getTableModel().getDataArray() == null || weightsTable.getTableModel().getDataArray().size() == 0) 
			&& (getMode()==1 || getMode()==2) && weightsTable.isEnabledAddButton()) {
			boolean showConfirmationMessage = true;
			if (srfCustomer.getSelectedCustomer() != null){
				boolean existsWcPerCust = true;
				try {
					long processedBUID = cmbBusinessUnit.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID() : -1;
					long internalBUID = hasInternalCalc && cmbBusinessUnitInternal.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID() : -1;
					existsWcPerCust = ProxyAppServer.getInstance().getCustomerMgr().isAnyWeighingCategoryDefinedForCustomer(srfCustomer.getSelectedCustomer().getID(), processedBUID, internalBUID);
				} catch (Exception e) {
					ExceptionHandler.handle(e);
					// If the lookup fails the warning is still shown.
					existsWcPerCust = true;
				}
				// Customers without any weighing category for these business units get no warning.
				showConfirmationMessage = existsWcPerCust;
			}
			if (showConfirmationMessage) {
				if (1 == JOptionPane.showConfirmDialog(this, res.getString("msgWarningNoRecord"),
				res.getString("msgQuestion"),JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
					return;
			}
		}
		
		//Restore packing note lines if necessary
		if (getDelVarAdded()!=null && getDelVarAdded().size()>0) {
			try {
				if (getpnID()>0) {
					PersistentObject po = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(getpnID());
					try {
						ProxyAppServer.getInstance().getDeliveryMgr().addToDeliveryNote(((PackingNote)po), getDelVarAdded());
					} catch (Exception ex) {
						ExceptionHandler.handleWithDialog(ex, res.getString("msgErrorDelOut"));
					}
					setCurrentObject(po);
					tablePopulated = false;
					populateDeliveryNoteLinesTable();
				}
				restoreDelVarAdded();
			} catch (Exception ex2) {
				ExceptionHandler.handle(ex2); 
			}
		}
		//CHECK BUSINESS UNIT
		try {
			// With internal calculation the user group must be allowed for the processed or
			// internal business unit; otherwise the screen does not change. A failing check is
			// only logged and does not block.
			if (hasInternalCalc) {			
				long processedBU = cmbBusinessUnit.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID() : -1;
				long internalBU = cmbBusinessUnitInternal.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID() : -1;
				boolean checkBu = ProxyAppServer.getInstance().getDeliveryMgr().checkBUForUserGroup(processedBU, internalBU);
				if (!checkBu){
					JOptionPane.showMessageDialog(this,res.getString("msgAtLeastOneBU"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		} catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, "Error at checkBUForUserGroup: " + e.getMessage() + "\n" + ABSUtil.getPrintStackTrace(0,-1));			
		}
        // mark the note as changed while it is still in packing note status 10
        if (isSMG && hasInternalCalc && getMode() == 2){
            try {
                Status statusPN = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "10");
                if (pn.getStatus() != null && pn.getStatus().getID() == statusPN.getID()){
                    setSomethingChanged(true);
                }
            } catch (Exception e){
                ExceptionHandler.handle(e);
            }
        }

		// From here on card "2" is shown and the buttons are switched for the second screen.
		cardLayout.show(cardPanel, "2");
		firstScreenVisible = false;
		txtRedisplayParcelNumber.setText(txtParcelNumber.getText());
		btnNextScreen.setVisible(false);
		btnPrevScreen.setVisible(true);
        btnPrevScreen.grabFocus();
		if (workStation != null && workStation.getAddOutscans() != 0)
    		btnAddOutScans.setVisible(!calledFromOutscanMultiRead);
		else
			btnAddOutScans.setVisible(false);
		if (workStation != null && workStation.getOutscanPoolItems() != 0)
			btnOutScanPool.setVisible(!calledFromOutscanMultiRead);
    	else
    		btnOutScanPool.setVisible(false);
		if (btnPrintContainerStickers != null) {
			btnPrintContainerStickers.setVisible(true);
			btnPrintContainerStickers.setEnabled(
					(ABSSettings.getWorkstationSettings().isPrintContainerSticker()) &&
					(pn.getStatus() != null && !"60".equals(pn.getStatus().getCode()))
			);
			// && binds tighter than ||: disabled for a status 40 customer note without processed
			// linked notes, or for any status 40 linked note. pn.getStatus() must be non-null
			// here.
			if (isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && !pn.isCustomerPNWithProcessedLinkedNotes() ||
					pn.isLinkedNote() && pn.getStatus().getCode().equals("40"))
				btnPrintContainerStickers.setEnabled(false);
		}
		if (btnLinkedNotes != null) {
			btnLinkedNotes.setVisible(hasCustomerPackingNote);
			// Only notes of origin 14 offer linked notes, and only once linked notes are processed
			// or while status is 10 or 20.
			btnLinkedNotes.setEnabled(pn.getOrigin() == 14 && (pn.isCustomerPNWithProcessedLinkedNotes() || 
					pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")));
		}
		if (btnCopyDeliveryNote != null) {				
			btnCopyDeliveryNote.setVisible(true);
		}
		enableBtnUndoOutScan(pn);
		btnPrint.setVisible(true);
		if (printAddressSticker) {
			btnPrintAddressStickers.setVisible(true);
			if ((srfCustomer.getSelectedCustomer() == null) || (cmbDeliveryPoint.getSelectedItem() == null))
			    btnPrintAddressStickers.setEnabled(false);
			else
				btnPrintAddressStickers.setEnabled(true);
			
			if (isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && !pn.isCustomerPNWithProcessedLinkedNotes() ||
					pn.isLinkedNote() && pn.getStatus().getCode().equals("40"))
				btnPrintAddressStickers.setEnabled(false);
		}
    	customer = null;
    	try {
    		if (srfCustomer.getSelectedCustomer() != null)
				customer = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(srfCustomer.getSelectedCustomer().getID());
		} catch (Exception e) {
			e.printStackTrace();
		}
		isDirectInvoiceAllServices = isDirectInvoiceAllServices();
    	// Invoice button appears when all services are invoiced directly, or the customer invoices
    	// deliveries directly and no free-of-charge reason is set.
    	btnInvoices.setVisible(
    			isDirectInvoiceAllServices || 
    			(customer!= null && customer.isDirectInvDeliveries() && cmbFreeOfChargeReason.getSelectedItem() == null));

		// Invoice status 2 blocks invoicing, as do invoiced or cancelled notes.
		btnInvoices.setEnabled(!invoiced && !cancelled && pn.getInvoiceStatus()!=2);		
		
		// Customer notes never invoice here; linked notes only in status 30.
		if (isCustomerPackingNote() || pn.isLinkedNote() && !pn.getStatus().getCode().equals("30"))
			btnInvoices.setEnabled(false);

		if (weightsTable != null) {
			weightsTable.scanEnd();
		}

		if (pn.getInvoiceBU() != null)
			deliveryNoteLinesTable.setRedisplayFields(srfCustomer.getSelectedCustomer(), (Department)cmbDepartment.getSelectedItem(), pn.getInvoiceBU(), correction);
		else
			deliveryNoteLinesTable.setRedisplayFields(srfCustomer.getSelectedCustomer(), (Department)cmbDepartment.getSelectedItem(), null, correction);
		
		if (btnDeliveryNoteBox != null) {
	    	btnDeliveryNoteBox.setVisible(true);
	    }
		actionDDeliveryPointSelected();
		repaintCancelButton();
		packDialog();
		deliveryNoteLinesTable.setAccessLevel(getAccessLevel());
		
		// run async - allow UI to refresh; preserve screen status, don't mark table as changed
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
                    if (deliveryNoteLinesTable != null) {
                    	boolean prevSomethingChange = isSomethingChanged();
                        if (containerRecording && bulkForm && txtContainer != null) {
                        	txtContainer.requestFocus();
                        } else {
                        	deliveryNoteLinesTable.startEditing();	
                        }
                    	// Status "10" notes keep whatever change flag editing set; others get the
                    	// previous flag back so focusing does not mark the table changed.
                    	if (!"10".equals(currentStatus))
                    		setSomethingChanged(prevSomethingChange);
                    }
				}
			}
		);
        
	}

	
	public void enableBtnUndoOutScan(PackingNote pn){
		if (btnUndoOutScan == null)
			return;
		boolean isBtnUndoEnabled = false;
    	// Undo is offered only for saved notes in status 20 with at least one uniquely scanned
    	// item, access level 0, outside mode 3, and never for customer packing notes.
    	if ( (getAccessLevel() == 0)
				&& (getMode() != 3)
				&&  pn.getStatus() != null && pn.getStatus().getCode().equals("20") && pn.getID() > 0 ) {
    		try {
    			isBtnUndoEnabled = ProxyAppServer.getInstance().getScanMgr().getCountUniqueItemForPackingNote(pn.getID()) > 0;
    		} catch (Exception e){
    			ExceptionHandler.handle(e);    				
    		}
    	}
    	btnUndoOutScan.setEnabled(isBtnUndoEnabled && !isCustomerPackingNote());
		// Hidden when opened from the multi-read outscan, like the add-outscan and pool buttons.
		btnUndoOutScan.setVisible(!calledFromOutscanMultiRead);
	}

		
	public void actionGoToPreviousScreen() {
		actionGoToPreviousScreen(false);
	}

	public void actionGoToPreviousScreen(boolean actionCompleted){

		// If scan mode is still on, it is switched off first so the serial ports are released
		// before the first screen returns.
		if(scanPanel.isVisible()){
			actionOutScanPool();
		}


		cardLayout.show(cardPanel, "1");
		firstScreenVisible = true;

		btnNextScreen.setVisible(true);
		btnPrevScreen.setVisible(false);

		btnAddOutScans.setVisible(false);
		btnOutScanPool.setVisible(false);
		btnUndoOutScan.setVisible(false);
               
                if(btnPrintContainerStickers!=null) {
                    btnPrintContainerStickers.setVisible(false);
                }
                if (btnLinkedNotes != null) {
                    btnLinkedNotes.setVisible(false);
                }
		btnPrint.setVisible(false);
		if(printAddressSticker)btnPrintAddressStickers.setVisible(false);

		btnInvoices.setVisible(false);

		// Remarks typed on the second screen are copied back to their first-screen fields; a null
		// text leaves the first-screen value as it is.
		if (efRemark2 != null && efRemark2.getText() != null) {
        	efRemark.setText(efRemark2.getText());
        }
		if (txtRemark2 != null && txtRemark2.getText() != null) {
        	txtRemark.setText(txtRemark2.getText());
        }
		if (efPNRemark2 != null && efPNRemark2.getText() != null) {
        	efPNRemark.setText(efPNRemark2.getText());
        }
		if (txtPNRemark2 != null && txtPNRemark2.getText() != null) {
        	txtPNRemark.setText(txtPNRemark2.getText());
        }

		if(btnCopyDeliveryNote!=null){
			btnCopyDeliveryNote.setVisible(false);
		}

        // After a completed action the form returns to mode 3 with access level 1.
        if (actionCompleted) {
			setMode(3);
			setAccessLevel(1);
		}

        if(btnDeliveryNoteBox != null){
        	btnDeliveryNoteBox.setVisible(false);
        }

		btnNextScreen.grabFocus();

		repaintCancelButton();

		packDialog();
	}

	/**
	 * Toggles scan mode. Entering it locks the lines table and other controls, shows the scan
	 * panels and moves the serial ports from the container field to the ID code field; leaving it
	 * reverses each step in the opposite order, so only one field holds the ports at a time.
	 */
	public void actionOutScanPool(){


		if (!outscanPool) {
			btnOutScanPool.setText("F4 " + stopScanText);
			btnOutScanPool.setToolTipText(stopScanTextToolTip);
			outscanPool = true;
			enableControls(false);
			if ( useUniqueBundles || useORPacks) {
				scanPanel2.setVisible(true);
				 // -1 means no scan type was chosen yet in this session; unique bundles take
				 // precedence over OR packs as the default.
				 if(lastRBScan==-1){
					if(useUniqueBundles){
						rbScan.setSelectedValue(1);
						actionSelectRBScan(1, false);
					}else{
						rbScan.setSelectedValue(3);
						actionSelectRBScan(3, false);
					}
				}else{
					rbScan.setSelectedValue(lastRBScan);
				}
			}
			scanPanel.setVisible(true);
			this.validate();

			if (containerRecording && bulkForm) {
				if (txtContainer != null) {
					txtContainer.closeComPorts();
				}
			}

			try{

				IDCodeField.setEditable(true);
				headerPanel.setBackground(savIDColor);
				txtMessageArea.setBackground(savIDColor);
				IDCodeField.setText("");

				// A port failure is reported but scan mode stays on, so the user can still type
				// codes by hand.
				IDCodeField.openComPorts();


			}catch (Exception ex) {
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports"));
			}
			IDCodeField.grabFocus();
			// Enter is kept from closing option panes while scanning, so a scanner's trailing
			// Enter does not confirm a dialog by accident; it is switched back on when scan mode
			// ends.
			ABSSettings.enableEnterOnOptionPane(false);
			packDialog();
		}
		else {
			btnOutScanPool.setText("F4 " + outScanText);
			btnOutScanPool.setToolTipText(outScanTextToolTip);
			outscanPool = false;
			enableControls(true);
			if (confirmFlagPane != null) confirmFlagPane.dispose();
			if (messageFlagPane != null) {
                                messageFlagPane.dispose();
                                showMessageFlagPane = false;
                        }
			if ( useUniqueBundles || useORPacks) {
				scanPanel2.setVisible(false);
			}
			scanPanel.setVisible(false);

			header.updateUI();
			this.validate();

			IDCodeField.closeComPorts();

			if (containerRecording  && bulkForm) {
				 if (txtContainer != null) {
					try {
						txtContainer.openComPorts();
					}catch (Exception ex) {
						ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports"));
					}
				}
			}
			ABSSettings.enableEnterOnOptionPane(true);

			// Leaving scan mode re-evaluates whether the last out-scan can be undone, since scans
			// may have changed the note.
			PackingNote po = (PackingNote)getCurrentObject();
			enableBtnUndoOutScan(po);
		}
	}

	/**
	 * Out-scanning is blocked while the box dialog is open and is afterwards allowed again only
	 * for notes that are not customer packing notes.
	 */
	public void actionBoxDeliveryNotes(){
		btnOutScanPool.setEnabled(false);

		DeliveryNoteBoxDialog boxDialog = new DeliveryNoteBoxDialog(getParentFrame(), (PackingNote)getCurrentObject(), this);
		boxDialog.setVisible(true);
		btnOutScanPool.setEnabled(!isCustomerPackingNote());

	}

	public void packDialog() {
		if (getParentDataEntryForm() instanceof JDataEntryDialog) {
			JDataEntryDialog parentDataEntryForm = (JDataEntryDialog) getParentDataEntryForm();

		}
	}

        public void enableControls(boolean enable){

			// Disabling always makes the table read-only; enabling makes it editable only when
			// this form or its parent has access level 0, otherwise the table keeps its current
			// level.
			if(!enable){
                                deliveryNoteLinesTable.setAccessLevel(1);
			}else if(getParentDataEntryForm()!=null &&
                getParentDataEntryForm().getAccessLevel() == 0
                || getAccessLevel() == 0){
                                deliveryNoteLinesTable.setAccessLevel(0);
			}

               btnPrevScreen.setEnabled(enable);

            PackingNote pn = (PackingNote)getCurrentObject();

			// Customer and linked notes can only be printed in certain statuses: a customer note
			// at "10" or "20", or at "40" once its linked notes are processed, and a linked note
			// at "30". Cleanroom notes can always be printed.
			boolean isPrintEnabledForCustomerPackingNote = pn!=null && pn.getStatus()!=null &&
							((isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && pn.isCustomerPNWithProcessedLinkedNotes()) ||
							(isCustomerPackingNote() && (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20"))) ||
                                                        (pn.isLinkedNote() && pn.getStatus().getCode().equals("30")));

			if(pn!=null && (isCustomerPackingNote() || pn.isLinkedNote() || isCleanroomPN(pn))){
				if(!isPrintEnabledForCustomerPackingNote && !isCleanroomPN(pn)){
					btnPrint.setEnabled(false);
				}else{
					btnPrint.setEnabled(true);
				}
			} else {
				btnPrint.setEnabled(enable);
			}

			// Status "60" blocks printing whatever the rules above allowed.
			if(pn!=null && pn.getStatus()!=null &&
						("60".equals(pn.getStatus().getCode()))){
						btnPrint.setEnabled(false);
			}

			btnAddOutScans.setEnabled(enable);
			// Adding out-scans also needs delivery scans to be available and is never offered for
			// customer or cleanroom notes.
			if(enable)btnAddOutScans.setEnabled(!isCustomerPackingNote() && !isCleanroomPN(pn) && areDeliveryScansAvailable());

                }

        private boolean isCleanroomPN(PackingNote pn) {
    		return pn.isCleanroomBatch();
        }

		public boolean updatePackingNoteLineBeforeProcessing() throws Exception {
		// A scan cannot be booked without a current line, so this fails early with a message.
		if(pnl==null) throw new Exception(res.getString("msgPacking_Note_line"));
		pnl.setPackingNote((PackingNote)getCurrentObject());
		boolean statusChanged = false;

		// Only a note still at status "10" moves to "20" on its first scan; the "20" status is
		// fetched from the server once and reused for the life of this form.
		if (pnl.getPackingNote().getStatus().getCode().equals("10")) {
			if (!statusLoaded) {
				status = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "20");
				statusLoaded = true;
			}
			statusChanged = true;
		}
		return statusChanged;

	}

        public void updateDeliveryNoteTableAfterProcessingScan(JConfirmFlagPane confirmFlagPane,
                                PackingNote currentPN,
                                boolean statusChanged,
                                long prevPnlID,
                                long currentPnlID) throws Exception {
            updateDeliveryNoteTableAfterProcessingScan(confirmFlagPane, currentPN, statusChanged, prevPnlID, currentPnlID, -1);
        }

	public void updateDeliveryNoteTableAfterProcessingScan(JConfirmFlagPane confirmFlagPane,
								PackingNote currentPN,
								boolean statusChanged,
								long prevPnlID,
								long currentPnlID,
                                long scannedBundle) throws Exception {
		// The status object is the one loaded in updatePackingNoteLineBeforeProcessing, so
		// statusChanged must only be true after that method ran and loaded it.
		if (statusChanged) {
			txtStatus.setText(status.getDescription(ABSSettings.getCurrentLanguage())==null?null:status.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			//update PackingNote timestamp
			try{
				PackingNote packNote = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(currentPN.getID());
				currentObject.setTimestamp(packNote.getTimestamp());
			}catch(Exception ex){
				ExceptionHandler.handleWithLogOnly(ex,"Error refreshing packing note timestamp! ");
			}
		}

		// A scan counts as finished when no confirmation was asked or the user accepted it.
		if (confirmFlagPane == null || confirmFlagPane.isAccepted()) {
			scanEnd();
		}
		else {
			// When the confirmation was declined, an existing line has its scan reversed by one
			// and its row refreshed; a newly created line is left alone here.
			if (!newLine) {
				deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
				int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
				if (vrow >= 0) {
					int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
					PackingNoteLine line = (PackingNoteLine)deliveryNoteLinesTable.getTableModel().getObjectAt(row);
					deliveryNoteLinesTable.getTableModel().updateObject(row, line);
				}
			}
		}
		// A line scanned onto the note for the first time has no database ID yet (prevPnlID zero
		// or negative); once the server assigns one, the selected row takes that ID and flag 'X'
		// so later edits address the stored line rather than insert it again.
		if (prevPnlID <= 0 && currentPnlID > 0) {
			int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
			if (vrow >= 0) {
				int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
				PackingNoteLine line = (PackingNoteLine)deliveryNoteLinesTable.getTableModel().getObjectAt(row);
				line.setID(currentPnlID);
				line.setDbFlag('X');
				// A bundle count is only written when the caller passed one; the shorter overload
				// passes -1, which skips it.
				if (scannedBundle > 0) {
					line.setScannedBundles(scannedBundle);
				}
				deliveryNoteLinesTable.getTableModel().updateObject(row, line);
			}
		}
	}

    @Override
    public synchronized void scanPerformed(ScanEvent se) {
        txtMessageArea.setText("");
        PackingNote currentPN = (PackingNote) getCurrentObject();
        long beginTime = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

        boolean isScansLoggingEnabled = ClientDiagnostics.isScansLoggingEnabled();
        if (isScansLoggingEnabled) {
            ExceptionHandler.addToLog(ABSUtil._getHeaderForExtralogging(se.getIDCode()));
        }

        // Bundle mode is used only when unique bundles are turned on and the first radio option is
        // chosen.
        if (useUniqueBundles && rbScan.getSelectedValue() == 1) {
            //<BundleOut>
            boolean scanOk = false;
            try {
                processing = true;
                IDCodeField.setEditable(false);
                scanOk = se.isScanOk();
                if (scanOk) {
                    try {
                        long s = System.currentTimeMillis();

                        // The bundle is looked up for the customer on this packing note. A bundle
                        // that fails validation makes the scan fail without an error dialog.
                        UniqueBundle ub = ProxyAppServer.getInstance().getScanMgr().getUniqueBundleForPoolOutScan(se.getIDCode(), pnCustomer.getID());

                        if (validateUniqueBundle(ub)) {
                            uniqueItemScanInfo = new UniqueItemScanInfo();
                            uniqueItemScanInfo.setProductID(ub.getProduct().getID());
                            uniqueItemScanInfo.setSizeID(ub.getSizeDefinition().getID());
                            actionBundleScanned(ub);
                        } else {
                            scanOk = false;
                        }                        
                    } catch (Exception ex) {
                        errorScan();
                        processException(ex);
                        scanOk = false;
                    }
                }
                if (scanOk) {
                    SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());

                    this.headerPanel.setBackground(ABSScanSettings.COLOR_OK);
                    this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);

                    try {
                        // This must run before the server call. It decides whether the note status
                        // changes, and it sets up pnl, whose old ID is kept to find a newly
                        // created line.
                        boolean statusChanged = updatePackingNoteLineBeforeProcessing();
                        long prevID = pnl.getID();

                        ArrayList pnl_info = ProxyAppServer.getInstance().getScanMgr().processOutScanBundleOnDeliveryNote(srfCustomer.getSelectedCustomer().getID(), pnl, statusChanged);

                        // The server answers with a list in this order: line ID, bundles scanned
                        // so far, and finishing method ID.
                        long id = (long) pnl_info.get(0);
                        long scannedbundles = (long) pnl_info.get(1);
                        long fmId = (long) pnl_info.get(2);

                        pnl.setScannedBundles(scannedbundles);

                        // A finishing method already on the line is kept. The server's value is
                        // used only when the line has none.
                        if (pnl.getFinishingMethod() == null) {
                            pnl.setFinishingMethod(new FinishingMethod(fmId));
                        }

                        updateDeliveryNoteTableAfterProcessingScan(null, currentPN, statusChanged, prevID, id, scannedbundles);
                    } catch (Exception ex) {
                        errorScan();
                        scanOk = false;
                        // After a failed server call, the line from the backup is put back in the
                        // selected table row so the table does not show half-applied changes.
                        this.restorePNLAndUpdateTable();
                        ExceptionHandler.handleWithDialog(ex, res.getString("msgScan_Dialog"));
                    }

                    if (scanOk) {
                        this.txtMessageArea.setText(res.getString("msgScanOK"));
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
                    } else {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                    // The current lines become the new original that later restores compare
                    // against. This runs whether the scan worked or not.
                    this.deliveryNoteLinesTable.updateOriginalPNLines();
                } else {
                    errorScan();
                    // The scanner's message is shown only when the scan event itself failed. A
                    // failed validation leaves whatever message the validation set.
                    if (!se.isScanOk()) {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                }
                // The timer clears the ID field later. In bundle mode the timer may be null, and
                // then the finally block does not clear the field either.
                if (timer != null) {
                    timer.start();
                }
            } finally {
                // The finally block always clears the processing flag. The ID field is cleared at
                // once only when the timer is not running.
                processing = false;
                if (timer != null) {
                    if (!timer.isRunning()) {
                        clearIDCode();
                    }
                }
            }
        } 
        else if (useORPacks && rbScan.getSelectedValue() == 3) {
            //<OR packOut>
            boolean scanOk = false;
            try {
                processing = true;
                // Flag panes left from the last scan are closed first, so their answers cannot be
                // mixed up with this scan's answers.
                if (confirmFlagPane != null) {
                    confirmFlagPane.dispose();
                }
                if (messageFlagPane != null) {
                    messageFlagPane.dispose();
                    showMessageFlagPane = false;
                }
                IDCodeField.setEditable(false);
                scanOk = se.isScanOk();
                if (scanOk) {
                    try {
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("2. BEFORE VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                        if (validateORPack(se.getIDCode())) {
                            // uisi is filled in by the validation call, so it must be read only
                            // after validateORPack returns true.
                            uniqueItemScanInfo = uisi;
                            actionIDCodeScanned(uniqueItemScanInfo);
                        } else {
                            scanOk = false;
                        }
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("3. AFTER VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                    } catch (Exception ex) {
                        errorScan();
                        processException(ex);
                        scanOk = false;
                    }
                }
                if (scanOk) {
                    SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());

                    this.headerPanel.setBackground(ABSScanSettings.COLOR_OK);
                    this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);

                    if (isScansLoggingEnabled) {
                        ExceptionHandler.addToLog("4. BEFORE CONFIRM FLAGS " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                    }

                    // If the user does not get past the flag prompt, nothing is processed, but
                    // scanOk stays true and the OK message is still shown.
                    if (confirmFlags(uniqueItemScanInfo.getFlags())) {
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("5. AFTER CONFIRM FLAGS " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                        try {
                            if (confirmFlagPane.isAccepted()) {
                                // attach messages on flags with no action when accepted
                                showFlags(uniqueItemScanInfo.getFlags());
                            }

                            boolean statusChanged = updatePackingNoteLineBeforeProcessing();

                            long prevID = pnl.getID();
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("6. BEFORE PROCESS OUTSCAN ON DN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // The customer ID and packing note ID go with the line, so the server
                            // can tie the outscan to this delivery note. The flags and accepted
                            // state come from the confirm pane that confirmFlags just showed.
                            HashMap<Long, ArrayList> hm = ProxyAppServer.getInstance().getScanMgr().processOutScanOnDeliveryNote(uniqueItemScanInfo.getId(), confirmFlagPane.getScanFlags(), confirmFlagPane.isAccepted(), srfCustomer.getSelectedCustomer().getID(), pnl, statusChanged, currentPN.getID(), true);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("7. AFTER PROCESS OUTSCAN ON DN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                                ExceptionHandler.addToLog("8. BEFORE PRINT LABELS OUTSCAN ON DN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // The ID returned from printing is the line's server ID. Later steps
                            // compare it with prevID to spot a line that was just created.
                            long id = ScanMgrHelper.printLabelsOutscanOnDeliveryNote(hm);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("9. AFTER PRINT LABELS OUTSCAN ON DN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // 'X' marks the line as saved, so it is not sent again as an insert.
                            pnl.setDbFlag('X');
                            // The assembled quantity is read back from the server using the line
                            // ID that printing returned.
                            pnl.setAssembledQuantity(ProxyAppServer.getInstance().getScanMgr().getAssembledQtyForPNL(id));

                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("10. BEFORE UPDATE DELIVERY NOTE TABLE AFTER PROCESSING SCAN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            updateDeliveryNoteTableAfterProcessingScan(confirmFlagPane, currentPN, statusChanged, prevID, id);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("11. AFTER UPDATE DELIVERY NOTE TABLE AFTER PROCESSING SCAN " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }

                        } catch (Exception ex) {
                            errorScan();
                            scanOk = false;
                            this.restorePNLAndUpdateTable();
                            ExceptionHandler.handleWithDialog(ex, res.getString("msgScan_Dialog"));
                        }
                    } else if (isScansLoggingEnabled) {
                        ExceptionHandler.addToLog("5. AFTER CONFIRM FLAGS " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                    }

                    if (scanOk) {
                        this.txtMessageArea.setText(res.getString("msgScanOK"));
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
                    } else {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                    this.deliveryNoteLinesTable.updateOriginalPNLines();
                } else {
                    errorScan();
                    if (!se.isScanOk()) {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    }
                }

                if (isScansLoggingEnabled) {
                    ExceptionHandler.addToLog(ABSUtil._getFooterForExtralogging(se.getIDCode(), beginTime));
                }
                // In OR-pack and unique-item modes the timer must not be null, or this line throws
                // an exception.
                timer.start();
            } finally {
                processing = false;
                if (!timer.isRunning()) {
                    clearIDCode();
                }
            }
        } else {
            //<UniqueItemOut>
            boolean scanOk = false;
            try {
                processing = true;
                if (confirmFlagPane != null) {
                    confirmFlagPane.dispose();
                }
                if (messageFlagPane != null) {
                    messageFlagPane.dispose();
                    showMessageFlagPane = false;
                }
                IDCodeField.setEditable(false);
                scanOk = se.isScanOk();
                if (scanOk) {
                    try {
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("2. BEFORE VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                        if (validateUniqueItem(se.getIDCode())) {
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("3. AFTER VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // uisi is filled in by validateUniqueItem and is read only after that
                            // call succeeds.
                            uniqueItemScanInfo = uisi;
                            actionIDCodeScanned(uniqueItemScanInfo);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("4. BEFORE ATTACH MAX WASHES FLAG " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                            // The max-washes flag is added before processing, so confirmFlags
                            // inside processScanForOutscanPool sees it.
                            attachMaxXXWashesFlag(uniqueItemScanInfo);
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("5. AFTER ATTACH MAX WASHES FLAG " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                        } else {
                            scanOk = false;
                            if (isScansLoggingEnabled) {
                                ExceptionHandler.addToLog("3. AFTER VALIDATE ITEM " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                            }
                        }
                    } catch (Exception ex) {
                        errorScan();
                        processException(ex);
                        scanOk = false;
                    }
                }
                if (scanOk) {
                    try {
                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("6. BEFORE PROCESS OUTSCAN FOR POOL " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }
                        // pnl is sent as it is. processScanForOutscanPool throws an exception when
                        // there is no line, and the catch block here restores the line.
                        processScanForOutscanPool(false, uniqueItemScanInfo, pnl, scanOk);

                        if (isScansLoggingEnabled) {
                            ExceptionHandler.addToLog("6. AFTER PROCESS OUTSCAN FOR POOL " + se.getIDCode() + " TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                        }

                    } catch (Exception ex) {
                        errorScan();
                        scanOk = false;
                        this.restorePNLAndUpdateTable();
                        ExceptionHandler.handleWithDialog(ex, res.getString("msgScan_Dialog"));
                    }
                }
                if (!scanOk) {
                    errorScan();
                    if (!se.isScanOk()) {
                        this.txtMessageArea.setText(se.getErrorMessage());
                        this.txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);

                    }
                }

                if (isScansLoggingEnabled) {
                    ExceptionHandler.addToLog(ABSUtil._getFooterForExtralogging(se.getIDCode(), beginTime));
                }
                timer.start();
            } finally {
                processing = false;
                if (!timer.isRunning()) {
                    clearIDCode();
                }
            }
        }
    }

    protected void restorePNLAndUpdateTable() {
        restorePNLFromBackup();
        // The selected view row is mapped to its model row, because the table may be sorted. If no
        // row is selected, only the backup is restored.
        int vrow = this.deliveryNoteLinesTable.getTable().getSelectedRow();
        if (vrow >= 0) {
            int row = this.deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
            try {
                this.deliveryNoteLinesTable.getTableModel().updateObject(row, pnl);
            } catch (Exception e) {
                ExceptionHandler.handleWithDialog(e, res.getString("msgScan_Dialog"));
            }
        }

    }

    /**
     * Processes one unique-item outscan on a packing note line. fromMultiScan skips the sound, the
     * confirm pane and the null-line check. The scanOk argument is not read here.
     */
    public void processScanForOutscanPool(boolean fromMultiScan, UniqueItemScanInfo uniqueitemScan, PackingNoteLine pnLine, boolean scanOk) throws Exception {
        if (!fromMultiScan) {
            // In single-scan mode the good sound and green colours come before flag confirmation.
            // A multi-scan handles its own feedback.
            SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());
            this.headerPanel.setBackground(ABSScanSettings.COLOR_OK);
            this.txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
        }

        if (fromMultiScan || confirmFlags(uniqueitemScan.getFlags())) { // attach messages on flags that need confirmation

            if (!fromMultiScan && confirmFlagPane.isAccepted()) {
                // attach messages on flags with no action when accepted
                showFlags(uniqueitemScan.getFlags());
            }

            // Only a single scan is checked for a missing line. A multi-scan must always pass a
            // line that is not null.
            if (!fromMultiScan && pnLine == null) {// no packing note line available! Throw exception!
                throw new Exception(res.getString("msgPacking_Note_line"));
            }
            pnLine.setPackingNote((PackingNote) this.getCurrentObject());

            boolean statusChanged = false;
            // Status code "10" means the note has not been moved on yet. The first outscan moves
            // it to status "20", and statusChanged tells the server to change it.
            if(pnLine.getPackingNote().getStatus().getCode().equals("10")){
                // Status "20" is fetched once per form and then reused for later scans.
                if (!statusLoaded) {
                    status = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "20");
                    statusLoaded = true;
                }
                statusChanged = true;
            }

            long prevID = pnLine.getID();
            PackingNote pn = pnLine.getPackingNote();
            long pnID = pn.getID();
            // The packing note is taken off the line before it is sent to the server. Its ID
            // travels separately as pnID.
            pnLine.setPackingNote(null);
            // A line counts as new only while it has no ID and is still flagged 'I'. This local
            // value hides the static field of the same name.
            boolean newLine = (pnLine.getID() == 0 && 'I' == pnLine.getDbFlag());

            // A multi-scan has no confirm pane. Its flags are built from the saved flag options
            // and are always treated as accepted.
            HashMap<Long, ArrayList> hm = ProxyAppServer.getInstance().getScanMgr().processOutScanOnDeliveryNote(uniqueitemScan.getId(), fromMultiScan ? makeScanFlags(uniqueitemScan.getFlags()) : this.confirmFlagPane.getScanFlags(), fromMultiScan ? true : this.confirmFlagPane.isAccepted(), srfCustomer.getSelectedCustomer().getID(), pnLine, statusChanged, pnID, true);

            long id = ScanMgrHelper.printLabelsOutscanOnDeliveryNote(hm);

            pnLine.setDbFlag('X');

            if (statusChanged) {
                this.txtStatus.setText(status.getDescription(ABSSettings.getCurrentLanguage()) == null ? null : status.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                // if the update was performed, the timestamp changed and we have to update the current object of this form with current timestamp
                try {
                    // Changing the status updates the stored packing note and so its timestamp.
                    // The form reloads that timestamp so a later save on the form does not clash
                    // with it. If the reload fails, the error is only logged.
                    PackingNote packNote = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pnID);
                    currentObject.setTimestamp(packNote.getTimestamp());
                } catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "Error refreshing packing note timestamp! ");
                }
            }

            // If the flags were rejected, the item is taken off the selected line again. A line
            // that was new just now is left alone.
            if (!fromMultiScan && !confirmFlagPane.isAccepted()) {
                if (!newLine) {
                    //only reverse last unique item added
                    deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                    int vrow = this.deliveryNoteLinesTable.getTable().getSelectedRow();
                    if (vrow >= 0) {
                        int row = this.deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                        PackingNoteLine line = (PackingNoteLine) this.deliveryNoteLinesTable.getTableModel().getObjectAt(row);
                        this.deliveryNoteLinesTable.getTableModel().updateObject(row, line);
                    }
                }
            } else {
                // A new line is reported to scanEnd as new only for single scans.
                this.scanEnd(uniqueitemScan, newLine && !fromMultiScan ? true : false, pnLine);
            }

            // prevID of zero or less with a positive returned ID means the server created the
            // line. The selected row gets the new ID and is marked saved.
            if (prevID <= 0 && id > 0) {
                // it was a new line where we need to clear and update the last selected pn line
                int vrow = this.deliveryNoteLinesTable.getTable().getSelectedRow();
                if (vrow >= 0) {
                    int row = this.deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                    PackingNoteLine line = (PackingNoteLine) this.deliveryNoteLinesTable.getTableModel().getObjectAt(row);

                    line.setID(id);
                    line.setDbFlag('X');
                    this.deliveryNoteLinesTable.getTableModel().updateObject(row, line);
                }
            }
        }
    }

    /**
     * Builds the confirmed scan flags for a multi-scan, where no confirm pane asks the user. It
     * returns null when flags is null.
     */
    private ArrayList makeScanFlags(ArrayList flags) {
        if (flags == null) {
            return null;
        }
        ArrayList list = new ArrayList();
        for (int i = 0; i < flags.size(); i++) {
            Flag flag = (Flag) flags.get(i);
            // Every flag must have an entry in showFlagsOptions. If it does not, indexOf returns
            // -1 and get fails.
            int iIndex = showFlagsOptions.indexOf(flag);
            FlagOptions options = showFlagsOptions.get(iIndex);
            boolean confirm = options.isConfirm();
            if (confirm) {
                // Only flags whose options need confirming go in, and they are confirmed as "Y".
                // Flags that need no confirming are left out.
                ScanFlag sf = new ScanFlag(flag, "Y");
                list.add(sf.createVO());
            }
        }
        return list;
    }

    /**
     * Finds the first line with the same product and size as the scanned item and selects it in
     * the view. The model index is turned into a view index before it is selected, because the
     * table may be sorted.
     */
    public boolean existsItemAndSelect(UniqueItemScanInfo uniqueitemScan) {
        boolean existItem = false;
        ArrayList lines = deliveryNoteLinesTable.getTableModel().getDataArray();
        if (lines != null && lines.size() > 0) {
            PackingNoteLine row = null;
            for (int i = 0; i < lines.size(); i++) {
                row = (PackingNoteLine) this.deliveryNoteLinesTable.getTableModel().getObjectAt(i);
                if (row.getProduct().getID() == uniqueitemScan.getProductID()
                        && row.getSizeDefinition().getID() == uniqueitemScan.getSizeID()) {
                    existItem = true;
                    i = this.deliveryNoteLinesTable.getTable().convertModelRowToViewRow(i);
                    this.deliveryNoteLinesTable.getTable().setRowSelectionInterval(i, i);
                    return existItem;
                }
            }
        }
        return existItem;
    }

    
    /**
     * Builds a new, unsaved line ('I', id 0) for one delivered piece. Its product is assembled
     * from the scan data, while the size and finishing method are loaded from the server. Both
     * timestamps use the current time, and the user is the current system user.
     */
    public PackingNoteLine createPnl(PackingNote packingNote, UniqueItemScanInfo uniqueitemScan, boolean addAll,boolean addCog) throws Exception {
        PackingNoteLine pnLine = new PackingNoteLine(0L);
        pnLine.setDbFlag('I');
        pnLine.setDeliveredAmount(1);
        // A piece that is not charged is counted as a no-charge piece of the active season.
        if (!addAll) {
            pnLine.setNoChargeActiveSeason(1);
        }
        if (addCog){
            pnLine.setDeliveredCogQty(1);
        }
        Product product = new Product(uniqueitemScan.getProductID());
        product.setCode(uniqueitemScan.getProductCode());
        product.addDescription(new DescriptionObject('X', ABSSettings.getCurrentLanguage(),uniqueitemScan.getProductDescription()));
        pnLine.setProduct(product);
        SizeDefinition size = (SizeDefinition) ProxyAppServer.getInstance().getProductMgr().genericLoad(uniqueitemScan.getSizeID(), SizeDefinition.class);
        pnLine.setSizeDefinition(size);
        FinishingMethod fm = (FinishingMethod) ProxyAppServer.getInstance().getProductMgr().genericLoad(uniqueitemScan.getFinishingMethodID(), FinishingMethod.class);
        pnLine.setFinishingMethod(fm);
        pnLine.setPackingNote(packingNote);
        pnLine.setOrigin(1);
        pnLine.setToBeDeliveredAmount(0);
        pnLine.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
        pnLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
        pnLine.setPackingSequence(1);
        pnLine.setFreeOfChargeReason(packingNote.getFreeOfChargeReason());
        pnLine.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
        pnLine.setCreationSystemUserId(ProxyAppServer.getInstance().getCurrentSysUserID());
        return pnLine;
    }

    /**
     * Returns true only when the item was accepted.
     */
    private boolean validateUniqueItem(String idCode) throws Exception {
        if (validateUniqueItem(idCode,txtMessageArea, this.getParentFrame(),txtToDo, this) == null)
            return false;
        return true;
    }

    
    /**
     * Returns the scan info when the item is accepted, or null when it is rejected or the user
     * declines. Messages go to txtMessageArea or to dialogs. A server warning is rethrown as a
     * plain Exception carrying the same message.
     */
    public UniqueItemScanInfo validateUniqueItem(String idCode,JTextPane txtMessageArea, Frame parentFrame, JABSRedisplayField txtToDo,  Component window) throws Exception{
        boolean isScansLoggingEnabled=ClientDiagnostics.isScansLoggingEnabled();
        java.text.SimpleDateFormat dateFormat=new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

        ProductListPerCustomer plpc;    
        PackingNote pn = (PackingNote) getCurrentObject();
        if(isScansLoggingEnabled){
            ExceptionHandler.addToLog(" BEFORE validateDeliveryNote_UniqueItem: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));

        }
        try{
         uisi = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote_UniqueItem(idCode, customer, pn,11);
        }
        catch(WarningException we){
            throw new Exception(we.getMessage());
        }

        if(isScansLoggingEnabled){
            ExceptionHandler.addToLog(" AFTER validateDeliveryNote_UniqueItem: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));

        }

        // While the note is still empty and unnumbered, the invoice unit is taken from the first
        // scanned item, so later scans are checked against it by the condition below.
        if(this.hasInternalCalc && uisi!=null && weightsTable!=null && weightsTable.getTableModel().getRowCount()==0 && deliveryNoteLinesTable.getTableModel().getRowCount()==0){
            BusinessUnit invoiceBU =ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitCodeAndDesc(uisi.getInvoiceBUID());
            pn.setInvoiceBU(invoiceBU) ;
        }
        if(this.hasInternalCalc && (deliveryNoteLinesTable.getTableModel().getRowCount()>0 || (weightsTable!=null && weightsTable.getTableModel().getRowCount()>0) || pn.getNoteNumber()>0) &&
        (uisi.getBusinessUnitID()!=((BusinessUnit) this.cmbBusinessUnit.getSelectedItem()).getID() || uisi.getInternalBUID()!=((BusinessUnit) this.cmbBusinessUnitInternal.getSelectedItem()).getID() ||
        uisi.getInvoiceBUID()!=pn.getInvoiceBU().getID())){
            // A scan that would mix business units is refused once the note already has lines,
            // weights or a number; the note's process, internal and invoice units are shown so the
            // user can see which ones it is bound to.
            JOptionPane.showMessageDialog(window, res.getString("msgWrongBusinessUnit1") + " "+ pn.getProcessBU().getCode()+
                                          "  "+res.getString("msgWrongBusinessUnit2") + " "+ pn.getInternalProcessingBU().getCode()+
                                          " "+res.getString("msgWrongBusinessUnit3") + " "+ pn.getInvoiceBU().getCode()+ " "+
                                         res.getString("msgWrongBusinessUnit4"), res.getString("msgError"), JOptionPane.OK_OPTION);

            return null;
        }
        if (uisi != null && uisi.getFlags() != null) {
            Iterator<UniqueItemFlag> flagIterator = uisi.getFlags().iterator();
            while(flagIterator.hasNext()){
                Flag fl = flagIterator.next();
                // One flag that prohibits delivery rejects the whole item, even when other flags
                // allow it.
                if(fl.isProhibitDelivery()){
                     txtMessageArea.setText(res.getString("msgRejectProhibitDelivery"));
                     txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                     return null;
                }
            }
        }
                
        // A treatment check value of 2 blocks the item; any other non-zero value only shows the
        // item's flags. Negative values skip both.
        if(uisi.getTreatmentCheckNeeded()>=0){
                 if(uisi.getTreatmentCheckNeeded() == 2){
                     txtMessageArea.setText(res.getString("msgTreatmentCheckNeeded"));
                     txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                     return null;
                 }else if(uisi.getTreatmentCheckNeeded() != 0 && uisi.getFlags() != null && uisi.getFlags().size() != 0){
                     showFlags(uisi.getFlags(), parentFrame);
                 }
            }
        boolean existItem = existsItemAndSelect(uisi);
        sizeDescription = null;
        if (!existItem) {
            //check product code, size code and fin method only if new unique item
            ProductListPerCustomer plpc1;

            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" BEFORE getProductListPerCustomerSmallInfo: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            // For a new item the contract is first looked up without a finishing method (-1) to
            // check product and size alone. It is then looked up again with the item's method, so
            // the two kinds of mismatch can be reported separately.
            plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(srfCustomer.getSelectedCustomer().getID(),
                    uisi.getProductID(), uisi.getSizeID(), -1L, ABSUtil.fromDateToLong(currentDate));
            if((pn.getOrigin()==1 || pn.getOrigin()==2 || pn.getOrigin()==0)){
                if (plpc == null) {
                    txtMessageArea.setText(res.getString("msgScan_not_accepted1"));
                    txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    return null;
                }
                if (pn.getOrigin() == 0) {
                    if (ssPNScanNewProductSize == 1) {
                        int result = JOptionPane.showConfirmDialog(window, res.getString("msgAcceptProductAndSize"),
                                 res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                            // With YES_NO_OPTION a result of 1 means No, so the scan is dropped.
                            if (result == 1) {
                                return null;
                            }
                    } else if (ssPNScanNewProductSize == 2) {
                        JOptionPane.showMessageDialog(window, res.getString("msgNotOrderedViaThisPN"), res.getString("msgError"), JOptionPane.OK_OPTION);
                        return null;
                    }
                }
                plpc1 = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(srfCustomer.getSelectedCustomer().getID(),
                        uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), ABSUtil.fromDateToLong(currentDate));
                if (plpc1 == null) {
                     // When the finishing method differs, the setting decides what happens. With 0
                     // the scan is refused, with 1 the user is asked, and any other value silently
                     // applies the contract's method to the item.
                     if (ssAllowChangeFMForPool==0) {
                            JOptionPane.showMessageDialog(window, res.getString("msgDifferentFinMeth"), res.getString("msgError"), JOptionPane.OK_OPTION);
                            return null;
                        } else if (ssAllowChangeFMForPool==1) {
                            int result = JOptionPane.showConfirmDialog(window, res.getString("msgChangeFinMethod"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                            if (result == 1) {
                                return null;
                            }
                            uisi.setFinishingMethodID(plpc.getFinishingMethod().getID());
                        }else{
                             uisi.setFinishingMethodID(plpc.getFinishingMethod().getID());
                        }

                }
                  if(isScansLoggingEnabled){
                      ExceptionHandler.addToLog(" AFTER getProductListPerCustomerSmallInfo: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                  }
            }
            boolean addCog=false;
            try {
                if(isScansLoggingEnabled){
                    ExceptionHandler.addToLog(" BEFORE validateDeliveryNote: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));

                }
                ArrayList boolList = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote(uisi, srfCustomer.getSelectedCustomer(), pn, false);
                if(isScansLoggingEnabled){
                    ExceptionHandler.addToLog(" AFTER validateDeliveryNote: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                }
                // The server returns two flags. The first tells whether the piece is charged; when
                // false it is counted as no-charge in the active season. The second tells whether
                // it adds to the cog quantity. If validation fails, the values from the previous
                // scan are kept, because the failure is only logged.
                addAll = ((Boolean)boolList.get(0)).booleanValue();
                addCog = ((Boolean)boolList.get(1)).booleanValue();
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            DTONumber rqa = null;
            // The previously built line is backed up before being replaced. Its RQA value carries
            // over to the new line.
            backupPNL(null);
            if(pnl!=null)
               rqa = pnl.getDtoRQA();
            pnl = createPnl(pn, uisi, addAll,addCog);
            pnl.setDtoRQA(rqa);
            SizeDefinition size = pnl.getSizeDefinition();
            if (size != null && size.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                sizeDescription = size.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
            }


            newLine = true;
            txtToDo.setBackground(savToDoColor);

            // Both on-site inventory checks must pass for one piece. Otherwise the new line is
            // dropped before it reaches the table.
            if(!deliveryNoteLinesTable.checkOnSiteInventory(pnl,1))
                return null;
        
            if(!deliveryNoteLinesTable.checkOnSiteInventory3(pnl,1))
                return null;        
        
        }
        else {
            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" BEFORE getProductListPerCustomerSmallInfo: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(srfCustomer.getSelectedCustomer().getID(),
                        uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), ABSUtil.fromDateToLong(currentDate));
            if (plpc == null) {
                if (ssAllowChangeFMForPool== 0) {
                    JOptionPane.showMessageDialog(window, res.getString("msgDifferentFinMeth"), res.getString("msgError"), JOptionPane.OK_OPTION);
                    return null;
                } else if (ssAllowChangeFMForPool== 1){
                    int result = JOptionPane.showConfirmDialog(window, res.getString("msgChangeFinMethod"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                    if (result == 1) {
                        return null;
                    }
                   // For an item already on the note, the finishing method is taken from the
                   // selected row instead of the contract.
                   this.setFinishingMethogToUniqueItem();

                } else {
                    this.setFinishingMethogToUniqueItem();
                }
            }
            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" AFTER getProductListPerCustomerSmallInfo: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            pnl = deliveryNoteLinesTable.getSelectedPackingNoteLine(1);
            DTONumber rqa = null;
            if(pnl!=null)
               rqa = pnl.getDtoRQA();
            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" BEFORE genericLoad Packingnoteline: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            // The selected row is reloaded from the server and backed up. Its RQA value is kept
            // from the table row, because the reload would otherwise lose it.
            pnl = loadPNLAndBackup(pnl.getID());
            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" AFTER genericLoad Packingnoteline: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            pnl.setDtoRQA(rqa);
            // If an inventory check fails, the row selection made by existsItemAndSelect is
            // reverted so the table stays unchanged.
            if(!deliveryNoteLinesTable.checkOnSiteInventory(pnl,pnl.getDeliveredAmount())){
               deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
               return null;
            }

            if(!deliveryNoteLinesTable.checkOnSiteInventory3(pnl,pnl.getDeliveredAmount())){
               deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
               return null;
            }
            boolean addCog=false;
            try {
                if(isScansLoggingEnabled){
                    ExceptionHandler.addToLog(" BEFORE validateDeliveryNote: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));

                }
                ArrayList boolList = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote(uisi, srfCustomer.getSelectedCustomer(), pn, true);
                if(isScansLoggingEnabled){
                    ExceptionHandler.addToLog(" AFTER validateDeliveryNote: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                }
                addAll = ((Boolean)boolList.get(0)).booleanValue();
                addCog = ((Boolean)boolList.get(1)).booleanValue();
            } catch (Exception e) {
                    ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            newLine = false;
            int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
            if (vrow >= 0) {
                int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                int oldVal = ((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 5)).intValue() +
                        ((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 18)).intValue();
                // Each row holds at most 9998 pieces, counted as column 5 plus column 18. At 9999
                // the scan is refused and the row selection is reverted.
                if (oldVal - 9999 >= 0) {
                    JOptionPane.showMessageDialog(window, res.getString("msgMaximum_number"), res.getString("msgError"), JOptionPane.OK_OPTION);
                    deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                    return null;
                }
                deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);

                sizeDescription = (String) deliveryNoteLinesTable.getTableModel().getValueAt(row, 1);

                // The line keeps the count that was in the table row, read before this scan, while
                // the actual delivery is raised by one. The extra charge and cog counters only go
                // up when the server validation asked for them.
                pnl.setDeliveredAmount(oldVal);
                if (!addAll) {
                    pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason() + 1);
                }
                if(addCog){
                    pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + 1);
                }
                pnl.setActualDelivery(pnl.getActualDelivery() + 1);
                // A linked note compares against the ordered amount in column 37, other notes
                // against column 4. With 10 ordered and 7 already delivered, the to-do field shows
                // 3 in the error colour.
                int ordered =  (pn.isLinkedNote())?((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 37)).intValue():((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 4)).intValue();
                int currentVal = ordered - oldVal;
                if (currentVal > 0) {
                    txtToDo.setBackground(ABSScanSettings.COLOR_ERROR);
                    txtToDo.setText(String.valueOf(currentVal));
                } else if (currentVal < 0) {
                    // An over-delivery needs confirmation only when something was ordered. Rows
                    // with zero ordered accept extra pieces silently.
                    if( ordered > 0){
                         int ret = SwingUtils.showYesNoOptionDialogWithNoDefaultSelection(parentFrame,
                                                    res.getString("msgOrderedExceeds"),
                                                    res.getString("msgWarning"));
                         if (ret != 0) {
                             deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                             return null;
                         }
                    }
                    txtToDo.setBackground(savToDoColor);
                    txtToDo.setText(null);
                } else {
                    txtToDo.setBackground(ABSScanSettings.COLOR_OK);
                    txtToDo.setText(res.getString("lblEnough"));
                }
                deliveryNoteLinesTable.getTableModel().updateObject(row, pnl);
            }
        }
        return uisi;
    }

    
    private void setFinishingMethogToUniqueItem() {
        pnl = deliveryNoteLinesTable.getSelectedPackingNoteLine();
        uisi.setFinishingMethodID(pnl.getFinishingMethod().getID());
    }

    /**
     * Returns null if the server cannot load the line. The backup is still taken with that null.
     */
    private PackingNoteLine loadPNLAndBackup(long id){
      PackingNoteLine pnl;
      try{
           pnl = (PackingNoteLine) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(id, PackingNoteLine.class);
      }catch(ServerArchipelException e){
          pnl = null ;
      }
      backupPNL(pnl);
      return pnl;
   }

    /**
     * Returns true only when the pack was accepted.
     */
    private boolean validateORPack(String idCode) throws Exception {
        if (validateORPack(idCode,txtMessageArea,txtToDo,this) == null) {
            return false;
        }
        return true;
    }

    /**
     * This method validates a scanned OR pack. Either the product and size of
     * the pack already exist in the lines table, so its delivered quantity is
     * increased, or they don't, so a new line is inserted for them, provided
     * the product is in the customer's product list.
     *
     * @param code A barcode code
     * @param txtMessageArea Messages TextPane
     * @param txtToDo TextField describing what should be done
     * @param parentComponent Component of parent
     * @return An entity with packing information in it
     * @throws Exception
     */
    public UniqueItemScanInfo validateORPack(String code, JTextPane txtMessageArea, JABSRedisplayField txtToDo, Component parentComponent) throws Exception {

        PackingNote pn = (PackingNote) getCurrentObject();

        try {
            uisi = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote_UniqueItem(code, customer, pn, 27);
        } catch (WarningException we) {
            throw new Exception(we.getMessage());
        } catch (ExhaustedResultSetException ex) {
            txtMessageArea.setText(ex.getOriginalMessage());
            txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
            return null;
        }

        if (uisi != null && uisi.getFlags() != null) {
            Iterator flagIterator = uisi.getFlags().iterator();
            while (flagIterator.hasNext()) {
                Flag fl = (Flag) flagIterator.next();
                if (fl.isProhibitDelivery()) {
                    txtMessageArea.setText(res.getString("msgRejectProhibitDelivery"));
                    txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    return null;
                }
            }
        }

        boolean existItem = false;
        ArrayList lines = deliveryNoteLinesTable.getTableModel().getDataArray();

        PackingNoteLine pnlRow = null;
        if (lines != null && lines.size() > 0) {
            for (int i = 0; i < lines.size(); i++) {
                pnlRow = (PackingNoteLine) deliveryNoteLinesTable.getTableModel().getObjectAt(i);
                // A line matches on product and size only; the finishing method is ignored here,
                // unlike the bundle match below.
                if (pnlRow.getProduct().getID() == uisi.getProductID()
                        && pnlRow.getSizeDefinition().getID() == uisi.getSizeID()) {
                    existItem = true;
                    // The loop index is reused to hold the view row and the loop then breaks, so
                    // the value is only valid for the selection call that follows.
                    i = deliveryNoteLinesTable.getTable().convertModelRowToViewRow(i);
                    deliveryNoteLinesTable.getTable().setRowSelectionInterval(i, i);
                    break;
                }
            }
        }

        // Mode 1 rejects outright anything not already on the note or already fully delivered;
        // mode 2 silently drops unknown packs and asks only about over-delivery; mode 3 asks about
        // packs that were not ordered. Other modes do none of these checks.
        if (workStation.getOutscanORPacks() == 1 && (!existItem || pnlRow.getDeliveredAmount() >= pnlRow.getToBeDeliveredAmount())) {

            if (!existItem) {
                txtMessageArea.setText(res.getString("msgItemForOtherCustomer"));
            }
            // pnlRow still refers to the matched row only because the loop broke on it; when there
            // is no match it holds the last row scanned, so it must only be read together with
            // existItem.
            if (existItem && pnlRow.getDeliveredAmount() >= pnlRow.getToBeDeliveredAmount()) {
                txtMessageArea.setText(res.getString("msgDeliveredBiggerThanOrdered"));
            }

            txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
            return null;

        } else if (workStation.getOutscanORPacks() == 2) {
            if (!existItem) {
                return null;
            }
            if (pnlRow.getDeliveredAmount() >= pnlRow.getToBeDeliveredAmount()) {
                // Η παρακάτω εντολή είναι σε περίπτωση που εμφανίζεται
                // διάλογος παράδοσης περισσότερων από την προγραμματισμένη
                // ποσότητα
                // The command below is in case you view the dialog passing
                // more than the programmed quantity
                if (JOptionPane.showConfirmDialog(parentComponent, res.getString("msgMoreDelivered"),
                        res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) == 1) {
                    return null;
                }
            }
        }
        // Αν εμφανίζεται διάλογος παράδοσης περισσότερων από την
        // προγραμματισμένη ποσότητα ή ενός προϊόντος που δεν έχει
        // προγραμματιστεί
        // If there is dialog delivering more than the programmed quantity or
        // products not programmed
        if (workStation.getOutscanORPacks() == 3 && !existItem) {
            if (JOptionPane.showConfirmDialog(parentComponent, res.getString("msgPackNotOrdered"),
                    res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) == 1) {
                return null;
            }
            // For an unordered pack in mode 3 both questions must be confirmed before the pack is
            // accepted.
            if (JOptionPane.showConfirmDialog(this, res.getString("msgMoreDelivered"),
                    res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) == 1) {
                return null;
            }
        }

        sizeDescription = null;

        // The pack counts as expired when its expiration date is on or before the delivery date,
        // and the check is skipped if either date is missing.
        if (uisi.getExpirationDate() != null && pn.getDeliveryDate() != null
                && ABSUtil.compareSQLDates(uisi.getExpirationDate(), pn.getDeliveryDate()) <= 0) {
            txtMessageArea.setText(res.getString("msgPackExpired"));
            txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
            return null;
        }

        UniqueORPack uniqueOrPack = null;
        try {
            // If this lookup fails, the error is only handled and uniqueOrPack stays null, which
            // skips the stock expiry warning rather than stopping the scan.
            uniqueOrPack = ProxyAppServer.getInstance().getOrsMgr().getUniqueORPack(uisi.getId());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        if (uniqueOrPack != null 
                && uniqueOrPack.getStockExpirationDate() != null
                && pn.getDeliveryDate() != null
                && ABSUtil.compareSQLDates(uniqueOrPack.getStockExpirationDate(), pn.getDeliveryDate()) <= 0) {
            if (JOptionPane.showConfirmDialog(parentComponent, res.getString("msgItemExpiredOnStock"),
                    res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) == 1) {
                return null;
            }
        }

        if (!existItem) {
            // A new line is allowed only if the customer has a product list entry for this product
            // and size valid at currentDate; -1 is passed for the finishing method.
            ProductListPerCustomer plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(srfCustomer.getSelectedCustomer().getID(), uisi.getProductID(), uisi.getSizeID(), -1, ABSUtil.fromDateToLong(currentDate));
            if (plpc == null) {
                txtMessageArea.setText(res.getString("msgScan_not_accepted1"));
                txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                return null;
            }

            if (pn.getOrigin() == 0) {
                int result = JOptionPane.showConfirmDialog(parentComponent, res.getString("msgProduct/Size"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                if (result == 1) {
                    return null;
                }
            }
            boolean addCog = false;
            try {
                ArrayList boolList = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote(uisi, srfCustomer.getSelectedCustomer(), pn, false);
                // If the server call throws, addAll keeps its value from the previous scan and
                // addCog stays false.
                addAll = (Boolean) boolList.get(0);
                addCog = (Boolean) boolList.get(1);
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            // The backup is cleared because a new line has no stored state to restore.
            backupPNL(null);
            pnl = new PackingNoteLine(0);
            pnl.setDbFlag('I');
            pnl.setDeliveredAmount(1);
            if (!addAll) {
                pnl.setNoChargeActiveSeason(1);
            }
            if (addCog) {
                pnl.setDeliveredCogQty(1);
            }
            Product product = new Product(uisi.getProductID());
            product.setCode(uisi.getProductCode());
            product.addDescription(new DescriptionObject('X', ABSSettings.getCurrentLanguage(), uisi.getProductDescription()));
            pnl.setProduct(product);
            SizeDefinition size = (SizeDefinition) ProxyAppServer.getInstance().getProductMgr().genericLoad(uisi.getSizeID(), SizeDefinition.class);
            if (size.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                sizeDescription = size.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
            }
            pnl.setSizeDefinition(size);
            // The finishing method of the new line comes from the customer's product list entry,
            // not from the scanned item.
            pnl.setFinishingMethod((FinishingMethod) ProxyAppServer.getInstance().getProductMgr().genericLoad(plpc.getFinishingMethod().getID(), FinishingMethod.class));
            pnl.setPackingNote(pn);
            // A line created from an OR pack gets origin 2 with nothing to be delivered, while a
            // line created from a bundle gets origin 1.
            pnl.setOrigin(2);
            pnl.setToBeDeliveredAmount(0);
            pnl.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
            pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnl.setPackingSequence(1);
            pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
            newLine = true;

            txtToDo.setBackground(savToDoColor);
            //Μήπως το προϊόν αυτό δεν έχει αρκετό στοκ;
            //Maybe the product does not have enough stock?
            if (!deliveryNoteLinesTable.checkOnSiteInventory(pnl, 1)) {
                return null;
            }
            if (!deliveryNoteLinesTable.checkOnSiteInventory3(pnl, 1)) {
                return null;
            }

        } else {
            pnl = deliveryNoteLinesTable.getSelectedPackingNoteLine(1);
            // The line is reloaded and a backup is taken before it is changed, so
            // restorePNLFromBackup can bring back the stored state.
            pnl = loadPNLAndBackup(pnl.getID());
            //Μήπως το προϊόν αυτό δεν έχει αρκετό στοκ;
            //Maybe the product does not have enough stock?
            if (!deliveryNoteLinesTable.checkOnSiteInventory(pnl, pnl.getDeliveredAmount())) {
                // getSelectedPackingNoteLine(1) has already counted this scan, so every rejection
                // after it must reverse the same quantity.
                deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                return null;
            }
            if (!deliveryNoteLinesTable.checkOnSiteInventory3(pnl, pnl.getDeliveredAmount())) {
                deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                return null;
            }
            boolean addCog = false;
            try {
                ArrayList boolList = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote(uisi, srfCustomer.getSelectedCustomer(), pn, true);
                addAll = (Boolean) boolList.get(0);
                addCog = (Boolean) boolList.get(1);
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            newLine = false;
            int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
            if (vrow >= 0) {
                int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                // Columns 5 and 18 of the model row are added to give the new delivered total, so
                // this is the running count after the scan, not the count before it; a limit of
                // 9999 is enforced on that sum.
                int oldVal = (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 5) + (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 18);
                // At or above 9999 the scan is refused and the selected line is reversed by 1, so
                // the table returns to its state before the scan; the check is written as a
                // subtraction against zero.
                if (oldVal - 9999 >= 0) {
                    JOptionPane.showMessageDialog(this, res.getString("msgMaximum_number"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                    return null;
                }
                deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);
                sizeDescription = (String) deliveryNoteLinesTable.getTableModel().getValueAt(row, 1);
                pnl.setDeliveredAmount(oldVal);
                if (!addAll) {
                    pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason() + 1);
                }
                if (addCog) {
                    pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + 1);
                }

                int ordered = (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 4);
                // Worked example: ordered 10 and new total 7 gives 3 still to do, shown on an
                // error background; a total of 10 gives 0 and shows "enough"; a total of 12 gives
                // -2 and asks for confirmation only if something was ordered at all.
                int currentVal = ordered - oldVal;
                if (currentVal > 0) {
                    txtToDo.setBackground(ABSScanSettings.COLOR_ERROR);
                    txtToDo.setText(String.valueOf(currentVal));
                } else if (currentVal < 0) {
                    // When nothing was ordered (ordered is 0) an excess is accepted silently,
                    // because any delivery would otherwise prompt.
                    if (ordered > 0) {
                        int ret = JOptionPane.showConfirmDialog(parentComponent, res.getString("msgOrderedExceeds"),
                                res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                        // Any answer other than YES, including closing the dialog, undoes the
                        // increment on the selected line and rejects the scan.
                        if (ret != 0) {
                            deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                            return null;
                        }
                    }
                    txtToDo.setBackground(savToDoColor);
                    txtToDo.setText(null);
                } else {
                    txtToDo.setBackground(ABSScanSettings.COLOR_OK);
                    txtToDo.setText(res.getString("lblEnough"));
                }
                // The table row is overwritten only after every check has passed.
                deliveryNoteLinesTable.getTableModel().updateObject(row, pnl);
            }
        }

        return uisi;
    }

    /**
     *
     * @param pnl PackingNoteLine to be backupped
     */
    private void backupPNL(PackingNoteLine pnl) {
        // The backup is a copy made with makeCopy, so later changes to pnl do not alter the
        // backup.
        pnlBackup = (pnl != null) ? (PackingNoteLine) pnl.makeCopy() : null;
    }

    /**
     * Only the field is reassigned; table rows that were already updated are not restored.
     */
    private void restorePNLFromBackup() {
        pnl = pnlBackup;
    }

    /**
     * This method validates the Unique Bundle. Either its product and size
     * already exist in the lines table, so it is necessary to increase the
     * delivered quantity, or they don't exist in this table, so it is
     * necessary to insert a new line.
     *
     * @param ub A unique bundle object
     * @return It returns if a unique bundle is valid
     * @throws Exception
     */
    public boolean validateUniqueBundle(UniqueBundle ub) throws Exception {
        return validateUniqueBundle(ub, txtToDo, this);
    }

    /**
     * This method validates the Unique Bundle. Either its product and size
     * already exist in the lines table, so it is necessary to increase the
     * delivered quantity, or they don't exist in this table, so it is
     * necessary to insert a new line.
     *
     * @param ub A unique bundle object
     * @param txtToDo What should be done
     * @param parentObject A parent component object
     * @return It returns if a unique bundle is valid
     * @throws Exception
     */
    public boolean validateUniqueBundle(UniqueBundle ub, JABSRedisplayField txtToDo, Component parentObject) throws Exception {

        PackingNote pn = (PackingNote) getCurrentObject();

        boolean existItem = false;
        ArrayList lines = deliveryNoteLinesTable.getTableModel().getDataArray();
        if (lines != null && !lines.isEmpty()) {
            PackingNoteLine row = null;
            for (int i = 0; i < lines.size(); i++) {
                row = (PackingNoteLine) deliveryNoteLinesTable.getTableModel().getObjectAt(i);
                // A bundle with no finishing method matches any finishing method; otherwise the
                // finishing method must also match.
                if (row.getProduct().getID() == ub.getProduct().getID() && row.getSizeDefinition().getID() == ub.getSizeDefinition().getID()
                        && (ub.getFinishingMethod() == null || row.getFinishingMethod().getID() == ub.getFinishingMethod().getID())) {
                    existItem = true;
                    i = deliveryNoteLinesTable.getTable().convertModelRowToViewRow(i);
                    deliveryNoteLinesTable.getTable().setRowSelectionInterval(i, i);
                    break;
                }
            }
        }
        sizeDescription = null;

        if (!existItem) {
            if (pn.getOrigin() == 0 && !CustomerCode.LAV.getCode().equalsIgnoreCase(customerCode)) {
                int result = JOptionPane.showConfirmDialog(this, res.getString("msgProduct/Size"), res.getString("msgQuestion"),
                        JOptionPane.YES_NO_OPTION);
                if (result == 1) {
                    return false;
                }
            }

            // The charging check uses the delivery date and its week number with -1 as the
            // finishing method; when it returns false, the whole bundle quantity is counted as no
            // charge.
            addAll = ProxyAppServer.getInstance().getContractMgr().isProductInActiveSeasonChargedWashings(ABSUtil.fromDateToLong(pn.getDeliveryDate()),
                    srfCustomer.getSelectedCustomer().getID(), ub.getProduct().getID(), ub.getSizeDefinition().getID(), -1, ABSUtil.getWeekNumber(pn.getDeliveryDate()));

            backupPNL(null);
            pnl = new PackingNoteLine(0);
            pnl.setDbFlag('I');
            pnl.setDeliveredAmount(ub.getQuantity());
            if (!addAll) {
                pnl.setNoChargeActiveSeason(ub.getQuantity());
            }
            pnl.setProduct(ub.getProduct());
            pnl.setSizeDefinition(ub.getSizeDefinition());
            pnl.setFinishingMethod(ub.getFinishingMethod());
            pnl.setPackingNote(pn);
            pnl.setOrigin(1);
            // When the note itself has origin 1, a new bundle line expects nothing; otherwise the
            // expected amount is set to the bundle quantity.
            pnl.setToBeDeliveredAmount((pn.getOrigin() == 1) ? 0 : ub.getQuantity());
            pnl.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
            pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnl.setPackingSequence(1);
            pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
            newLine = true;
            txtToDo.setBackground(savToDoColor);
        } else {
            pnl = deliveryNoteLinesTable.getSelectedPackingNoteLine(ub.getQuantity());
            pnl = loadPNLAndBackup(pnl.getID());
            // Unlike a new line, an existing line is checked against its own finishing method.
            addAll = ProxyAppServer.getInstance().getContractMgr().isProductInActiveSeasonChargedWashings(ABSUtil.fromDateToLong(pn.getDeliveryDate()),
                    srfCustomer.getSelectedCustomer().getID(),
                    pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(),
                    pnl.getFinishingMethod().getID(),
                    ABSUtil.getWeekNumber(pn.getDeliveryDate()));
            newLine = false;
            int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
            if (vrow >= 0) {
                int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                // Same running total as for OR packs, but the reversal below uses the bundle
                // quantity, so the amount reversed always matches the amount the bundle added.
                int oldVal = (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 5) + (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 18);
                if (oldVal - 9999 >= 0) {
                    JOptionPane.showMessageDialog(parentObject, res.getString("msgMaximum_number"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    deliveryNoteLinesTable.reverseSelectedPackingNoteLine(ub.getQuantity());
                    return false;
                }
                deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);
                sizeDescription = (String) deliveryNoteLinesTable.getTableModel().getValueAt(row, 1);
                pnl.setDeliveredAmount(oldVal);
                if (!addAll) {
                    pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason() + ub.getQuantity());
                }
                // Bundles compare against column 13 while OR packs compare against column 4, so
                // the "to do" figure comes from a different column depending on the scan type.
                int ordered = (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 13);
                int currentVal = ordered - oldVal;
                if (currentVal > 0) {
                    txtToDo.setBackground(ABSScanSettings.COLOR_ERROR);
                    txtToDo.setText(String.valueOf(currentVal));
                } else if (currentVal < 0) {
                    // The LAV customer code skips the over-delivery confirmation for bundles,
                    // exactly as it skips the product/size question when a new line is added.
                    if (ordered > 0 && !CustomerCode.LAV.getCode().equalsIgnoreCase(customerCode)) {
                        int ret = JOptionPane.showConfirmDialog(parentObject, res.getString("msgOrderedExceeds"),
                                res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                        if (ret != 0) {
                            deliveryNoteLinesTable.reverseSelectedPackingNoteLine(ub.getQuantity());
                            return false;
                        }
                    }
                    txtToDo.setBackground(savToDoColor);
                    txtToDo.setText(null);
                } else {
                    txtToDo.setBackground(ABSScanSettings.COLOR_OK);
                    txtToDo.setText(res.getString("lblEnough"));
                }
                deliveryNoteLinesTable.getTableModel().updateObject(row, pnl);
            }
        }
        return true;
    }

    private void scanEnd() throws Exception {
        scanEnd(uniqueItemScanInfo, newLine, pnl);
    }

	

	
	/**
	 * Finishes a scan. The scan lights are always switched off first, even when there is no scan
	 * info. A new line is added, priced and selected. Otherwise the selected row's amounts are
	 * updated.
	 */
	private void scanEnd(UniqueItemScanInfo uniqueItemScanInfoV, boolean newLineV, PackingNoteLine pnLine) 
		throws Exception
	{
		ABSSettings.sendEventSignalLightScanALLOff();
		if (uniqueItemScanInfoV == null)
		{
			return;
		}
		if (newLineV)
		{
			// A new line gets its rent amount from the distribution point, product, size,
			// finishing method and delivery date of the current note. The same value is used for
			// both parts of the DTONumber.
			long rqa =
				ProxyAppServer.getInstance().getDeliveryMgr().
				getRentAmountForProduct(
						((PackingNote) getCurrentObject()).getDistributionPoint().getID(),
						pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(),
						pnl.getFinishingMethod().getID(),
						ABSUtil.fromDateToLong(
								((PackingNote) getCurrentObject()).getDeliveryDate()));
			pnLine.setDtoRQA(new DTONumber(rqa, rqa));
			deliveryNoteLinesTable.getTableModel().addObject(pnLine);
			
			if(hasInternalCalc)
			{
				// Only the first line of an empty note, with no container weights yet, triggers
				// storing the note. The server returns the note number, which is set before the
				// note is shown again.
				if(deliveryNoteLinesTable.getTableModel().getRowCount() == 1
					&& weightsTable != null && weightsTable.getTableModel().getRowCount() == 0)
				{
					PackingNote pn = (PackingNote) getCurrentObject();
					pn.setNoteNumber(ProxyAppServer.getInstance().getDeliveryMgr().updatePackingNote(pn, true));
					setPackingNote(pn);
				}	
			}
			
			//keep the new line 'picked'
	    	ListSelectionModel selectionModel =
	    		deliveryNoteLinesTable.getTable().getSelectionModel();
	    	selectionModel.clearSelection();
	    	deliveryNoteLinesTable.getTable().setRowSelectionInterval(0, 0);
	    	
	    	deliveryNoteLinesTable.sortTableForDnProductGridSorting();
	    	// Select the row of the new line after sorting
	    	int nrRows = deliveryNoteLinesTable.getTableModel().getRowCount();
	    	int row = 0;
	    	PackingNoteLine line = null;
	    	for(int i = 0; i < nrRows; i++)
	    	{
	    		line = (PackingNoteLine) 
	    		deliveryNoteLinesTable.getTableModel().getObjectAt(i);
	    		if(line.getID() == pnLine.getID())
	    		{
	    			row = i;
	    			break;
	    		}
	    	}
	    	
	    	row = deliveryNoteLinesTable.getTable().convertModelRowToViewRow(row);
	    	deliveryNoteLinesTable.getTable().setRowSelectionInterval(row, row);
	    	
			return;
		}
		
		int vrow = this.deliveryNoteLinesTable.getTable().getSelectedRow();
		if(vrow >= 0)
		{
			int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
			// Column 5 holds the delivered amount shown for the row. The new line amount is the
			// old value plus column 18, and column 5 is written back with the old value.
			int oldVal = ((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 5)).intValue();
			PackingNoteLine line = (PackingNoteLine) deliveryNoteLinesTable.
			        getTableModel().getObjectAt(row);
			line.setDeliveredAmount(oldVal + ((Integer) deliveryNoteLinesTable.getTableModel().
			        getValueAt(row, 18)).intValue());
			deliveryNoteLinesTable.getTableModel().setValueAt(oldVal, row, 5);			
			deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);
			sizeDescription = (String) deliveryNoteLinesTable.getTableModel().getValueAt(row, 1);
			// Column 4 is the ordered amount and column 6 the remaining one. When more is
			// delivered than ordered, the negative difference is written only if something was
			// ordered. With ordered 0, column 6 keeps its previous value.
			int ordered = ((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 4)).intValue();
			if(ordered - oldVal > 0)
			{
				deliveryNoteLinesTable.getTableModel().setValueAt(ordered - oldVal, row, 6);
			}
			else if(ordered - oldVal < 0)
			{
				if(ordered > 0)
				{
					deliveryNoteLinesTable.getTableModel().setValueAt(ordered - oldVal, row, 6);
				}
			}
			else
			{
				deliveryNoteLinesTable.getTableModel().setValueAt(0, row, 6);
			}
			
			// A failed reload only gets logged. The line is still updated in the model with its
			// old timestamp.
			try
            {
                // Lines with an ID of zero or less are not reloaded, so their timestamp stays as
                // it is.
                if (line.getID() > 0)
                {
                	PackingNoteLine pli =
                	    (PackingNoteLine) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(line.getID(),
                	        PackingNoteLine.class);
                	line.setTimestamp(pli.getTimestamp());
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handleWithLogOnly(e, "Error refreshing packing note line timestamp! ");
            }
			deliveryNoteLinesTable.getTableModel().updateObject(row, line);			
		}
		// This runs even when no row was selected (vrow is -1).
		deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);
	}

	
	private void actionIDCodeScanned(UniqueItemScanInfo uisi) throws Exception
	{
		txtProduct.setText(uisi.getProductDescription());
		txtSize.setText(sizeDescription);
	}

	
	private void actionBundleScanned(UniqueBundle ub) throws Exception
	{
		if(ub.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null)
		{
			txtProduct.setText(ub.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
		}
		else
		{
			txtProduct.setText("");
		}
		if(ub.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()) != null)
		{
			txtSize.setText(ub.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
		}
		else
		{
			txtSize.setText("");
		}
	}

	
	private void errorScan()
	{
		SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound());
		headerPanel.setBackground(ABSScanSettings.COLOR_ERROR);
	}

	
	/**
	 * Shows the message of the given scan error and logs it.
	 */
	private void processException(Throwable thr)
	{
		String textToDisplay = null;
		// A NullPointerException is shown with the same "ID code not found" message as
		// NoDataFoundException.
		if(thr instanceof NoDataFoundException || thr instanceof NullPointerException)
		{
			textToDisplay = res.getString("msgID_Code_not_found");
		}
		else if(thr instanceof RemoteException)
		{
			textToDisplay = res.getString("msgServer_not_responding");
		}
		else if(thr instanceof ServerArchipelException)
		{
			textToDisplay = ((ServerArchipelException) thr).getMessage();
		}
		else if(thr.getMessage() != null)
		{
			textToDisplay = thr.getMessage();
		}
		else
		{
			textToDisplay = thr.toString();
		}
		
		// An empty text leaves the previous message in place, but the area is still coloured as an
		// error.
		if(!textToDisplay.equals(""))
		{
			txtMessageArea.setText(textToDisplay);
		}
		txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
		ExceptionHandler.handleWithLogOnly(thr, res.getString("msgScan_Dialog"));
	}

	
	private boolean showFlags(ArrayList<? extends Flag> flags)
	{
		return showFlags(flags, getParentFrame());
	}

	
	/**
	 * Shows the flags which do not need a confirmation in the message flag pane.
	 */
	private boolean showFlags(ArrayList<? extends Flag> flags, Frame parent)
	{
		ArrayList<Flag> flagsToShow = new ArrayList<Flag>();
		if(flags != null && flags.size() != 0)
		{
			Iterator<? extends Flag> it = flags.iterator();
			while(it.hasNext())
			{
				Flag flag = it.next();
				int index = showFlagsOptions.indexOf(flag);
				if(index != -1)
				{
					FlagOptions fo = showFlagsOptions.get(index);
					if(!fo.isConfirm())
					{
						flagsToShow.add(flag);
					}
				}
				else
				{
					flagsToShow.add(flag);
				}
			}
		}
		
		// The message pane is created once and reused. Its options and sounds are the ones present
		// at that first call.
		if(messageFlagPane == null)
		{
			messageFlagPane = new JMessageFlagPane(parent, showFlagsOptions, flagSounds);
		}
		setLocationAbove(messageFlagPane, IDCodeLabel);
		messageFlagPane.showFlags(flagsToShow);
		
		Iterator<Flag> it1 = flagsToShow.iterator();
		while(it1.hasNext())
		{
			Flag flag = it1.next();
			int foIndex = showFlagsOptions.indexOf(flag);
			if(foIndex == -1)
			{
				continue;
			}
			FlagOptions fo = showFlagsOptions.get(foIndex);
			if(fo.isShow())
			{
				showMessageFlagPane = true;
				break;
			}
		}
		return true;
	}

	
	private boolean confirmFlags(ArrayList flags)
	{
		// A new confirm pane is created on every call.
		confirmFlagPane = new JConfirmFlagPane(getParentFrame(), showFlagsOptions, flagSounds);
		setLocationAbove(confirmFlagPane, IDCodeLabel);
		confirmFlagPane.showFlags(flags);
		return true;
	}

	
	/**
	 * Places the dialog at the configured flag screen position or, when none is set,
	 * right above the given component.
	 */
	private void setLocationAbove(JDialog dialog, JComponent comp)
	{
		Point p = comp.getLocationOnScreen();
		int x = ABSSettings.getFlagScreenXCoordinate();
		int y = ABSSettings.getFlagScreenYCoordinate();
		// A configured position of 0,0 means none is set. The dialog then goes directly above the
		// component, its top at the component's y minus the dialog height.
		if(x == 0 && y == 0)
		{
			y = (int) p.getY() - dialog.getHeight();
			x = (int) p.getX();
		}
		dialog.setLocation(x, y);
	}

	
	public void actionDeliveryDateChanged()
	{
		if (dfDeliveryDate.getSQLDate() == null)
		{
			return;
		}
		txtDeliveryDate2.setText(dfDeliveryDate.getSQLDate().toString());
		
		
		if (canUpdateRoute())
		{
			setRoute();
		}
		
		try
		{
			// The question is only asked when the date really changed (or no previous date exists)
			// and a department is selected. Answering no restores the previous date.
			if ((prevDeliveryDate == null || 
					ABSUtil.compareSQLDates(prevDeliveryDate, dfDeliveryDate.getSQLDate()) != 0)
					&& cmbDepartment.getSelectedItem() != null)
			{
				if (!dfDeliveryDate.isDeliveryAndVisitDay(dfDeliveryDate.getSQLDate()) && 
				        !dfDeliveryDate.isDayWithMoveIn(dfDeliveryDate.getSQLDate()))
				{
					int response = JOptionPane.showConfirmDialog(this, res.getString("msgCustomerNotDelivered"), 
							res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
					if (response == JOptionPane.NO_OPTION)
					{
						dfDeliveryDate.setDate(prevDeliveryDate);
						txtDeliveryDate2.setText(dfDeliveryDate.getSQLDate().toString());
					}
				}
			}
			
			// This is reached after a "no" answer too, so the restored date becomes the previous
			// one again.
			prevDeliveryDate = dfDeliveryDate.getSQLDate();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleWithDialog(ex, res.getString("Check_on_department"));
		}
	}

	
	public void actionAddDeliveryScans()
	{
		if (workStation == null)
		{
			return;
		}
    	// In mode 1 a plant department is required. Mode 2 sends -1 as the department instead.
    	if(workStation.getAddOutscans() == 1 && workStation.getPlantDepartment() == null)
        {
	        JOptionPane.showMessageDialog(this,
	        	res.getString("msgDefine_first"),
	        		res.getString("msgError"),
	        		JOptionPane.ERROR_MESSAGE);
	        return;
        }
		
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		PackingNote oldPN = (PackingNote) getCurrentObject();
		// Unsaved lines are stored and reloaded first, so the server adds scans to the current
		// amounts.
		if(isSomethingChanged())
		{
			try
			{
				ProxyAppServer.getInstance().getDeliveryMgr().storeAllPackingNotesLines(
	    			oldPN.getID(), deliveryNoteLinesTable.getTableModel().getDataArray());			
		        SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("packingnote_id", 1, Long.valueOf(oldPN.getID()), 9);
				sc.addCondition("loadPLPC", 1, null, 9);
				sc.addCondition("customerID", 1, Long.valueOf(oldPN.getCustomer().getID()), 9);
				sc.addCondition("pnDate", 1, oldPN.getDeliveryDate(), 9);
				deliveryNoteLinesTable.populate(sc);
			}
			catch(Exception e)
			{
				ExceptionHandler.handleWithDialog(e, "Error");
			}
		}	
		boolean scanAdded = false;
		if(oldPN.getRouteControl() != null)
		{
		}
			// Without internal calculation the internal BU is -1. Otherwise it is the note's
			// internal processing BU, or the current business unit when the note has none.
			long internalBUID = 
				hasInternalCalc ? 
					oldPN.getInternalProcessingBU() != null ? oldPN.getInternalProcessingBU().getID() : 
					ABSSettings.getCurrentBusinessUnit().getID() : -1L;
				
			try
			{
				ArrayList addedLines = 				
						ProxyAppServer.getInstance().getDeliveryMgr().addScansToDeliveryNote(
							oldPN.getID(),			
							oldPN.getProcessBU().getID(),
							oldPN.getDistributionPoint().getID(),
							oldPN.getDeliveryPoint().getID(),
							-1L,
							this.workStation.getAddOutscans() == 2 ? -1L :
							this.workStation.getPlantDepartment().getID(),
							internalBUID,
							invBu != null ? invBu.getID() : -1L);
				PackingNote pn = 
					ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(oldPN.getID(), true);
				
				if(hasInternalCalc)
				{
					setBusinessUnits(pn.getProcessBU(), pn.getInternalProcessingBU(), pn.getInvoiceBU());
				}
				
				if(addedLines != null && addedLines.size() > 0)
				{
					// The comparison must run before the table is filled with the added lines,
					// because it reads the old table contents.
					scanAdded = compareModels(
		    			deliveryNoteLinesTable.getTableModel().getDataArray(), addedLines);		    	
					
					deliveryNoteLinesTable.getTableModel().populate(addedLines);
					
					deliveryNoteLinesTable.sortTableForDnProductGridSorting();
				}
				
				if(!scanAdded)
				{
					JOptionPane.showMessageDialog(
			    			this,
							res.getString("msgNo_delivery_scans"),
							res.getString("msgWarning"),
							JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					txtNoteNumber.setText(Long.toString(pn.getNoteNumber()));
				}
				btnAddOutScans.setEnabled(
						!isCustomerPackingNote() && !isCleanroomPN(pn) && areDeliveryScansAvailable());
				// setCurrentObject may change tablePopulated, so its value is kept and restored.
				boolean tablePopulatedTemp = tablePopulated;
				setCurrentObject(pn);
				setTablePopulated(tablePopulatedTemp);	    
				
				if(isSomethingChanged())
			   	{
					try
					{
						putFreeOfChargeReason(pn);
						ProxyAppServer.getInstance().getDeliveryMgr().storeAllPackingNotesLines(
							pn.getID(), deliveryNoteLinesTable.getTableModel().getDataArray());			
				        SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
						sc.addCondition("loadPLPC", 1, null, 9);
						sc.addCondition("customerID", 1, Long.valueOf(pn.getCustomer().getID()), 9);
						sc.addCondition("pnDate", 1, pn.getDeliveryDate(), 9);
						deliveryNoteLinesTable.populate(sc);
					}
					catch(Exception e)
					{
						ExceptionHandler.handleWithDialog(e, "Error");
					}		    		
			   	}	
			}
			catch(Exception e)
			{
				// Errors here are only printed. The cursor is still reset afterwards.
				e.printStackTrace();
			}			
		
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	
	/** 
	 * Returns true if oldModel is empty, has fewer elements than newModel or if a line
	 * found by ID in both models has a different delivered amount.
	 */
	private boolean compareModels(ArrayList oldModel, ArrayList newModel) 
	{
		if(oldModel == null || oldModel.size() == 0)
		{
			return true;
		}
		if(oldModel.size() < newModel.size())
		{
			return true;
		}
		
		Iterator ito = oldModel.iterator();
		PackingNoteLine old = null;
		Iterator itn = newModel.iterator();

		boolean found = false;
		PackingNoteLine pnl = null;
		while(ito.hasNext())
		{
			old = (PackingNoteLine) ito.next();
			// Find in new
			itn = newModel.iterator();
			found = false;
			while(!found && itn.hasNext())
			{
				pnl = (PackingNoteLine) itn.next();
				if(pnl.getID() == old.getID())
				{
					found = true;
					if(pnl.getDeliveredAmount() != old.getDeliveredAmount())
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}

	
	public boolean isFirstScreenVisible()
	{
		return firstScreenVisible;
	}

	
	public boolean actionProcessAndPrintDeliveryNote(boolean cancelledNote, 
			PackingNote pn)
	{
		return this.actionProcessAndPrintDeliveryNote(cancelledNote, pn, false);
	}

    private class PrintConsNotesThread extends Thread {
        String languageCode;
        ArrayList consNotes;

        PrintConsNotesThread(String languageCode, ArrayList consNotes) {
            this.languageCode = languageCode;
            this.consNotes = consNotes;
        }

        public void run() {
            PrintDeliveryNoteThread.printConsignmentNoteReport(languageCode, consNotes);
        }
    }

    //<editor-fold defaultstate="collapsed" desc=" actionProcessAndPrintDeliveryNote(boolean cancelledNote, PackingNote pn, boolean alwaysProcess)">
    /**
     * Process and print delivery note.
     */
    public boolean actionProcessAndPrintDeliveryNote(boolean cancelledNote, PackingNote pn,
                                                     boolean alwaysProcess) {
        boolean result = false;
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            // Processing is skipped only when the workstation print-and-processing setting is 3
            // and the form is not a bulk form; the Point of Sale and alwaysProcess checks below
            // can still turn it back on.
            boolean process = bulkForm ||
                    ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing()
                            != 3;
            // The note is shown on the invoice appendix unless both flags are set: the customer
            // suppresses delivery note printing and the form is in BDE mode.
            pn.setShowOnInvoiceAppendix(!isCustomerSuppressPrintDelNote || !isBDE);

            // Origins 11 and 12 count as sales orders, which skip the exports and the consignment
            // note generation further down.
            boolean isSalesOrder = pn.getOrigin() == 11
                    || pn.getOrigin() == 12;

            //always process if Point of Sale flag is not active
            if (!usePointOfSale) {
                process = true;
            }

            if (alwaysProcess) {
                process = true;
            }

            ArrayList consNotes = null;

            // Status "30" notes and cancelled notes are never sent to the server for processing,
            // even when alwaysProcess is true.
            if (!pn.getStatus().getCode().equals("30") && !cancelledNote &&
                    process) {
                updatePoInfo(pn);

                Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();

                //use the plant of the processing business unit when it is not loaded
                if (pn.getProcessBU().getPlant() == null) {
                    // If the plant ID lookup fails, the error is only printed and processing goes
                    // on with the current business unit's plant.
                    try {
                        long idPlant = ProxyAppServer.getInstance().getHelperMgr().
                                getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID",
                                        "PLANT_ID", pn.getProcessBU().getID());
                        plant = new Plant(idPlant);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Origin 14 uses the customer delivery note call, which always passes false for
                // the third argument; every other origin passes whether the origin is 3.
                if (pn.getOrigin() == 14) {
                    ProxyAppServer.getInstance().getDeliveryMgr().processCustomerDeliveryNote(pn, plant,
                            false, !cancelledNote);
                } else {
                    ProxyAppServer.getInstance().getDeliveryMgr().processDeliveryNote(pn, plant,
                            pn.getOrigin() == 3, !cancelledNote);
                }

                if (!isSalesOrder && hasExportDelNoteInfo) {
                    /* Export delivery note info */
                    if (srfCustomer.getSelectedCustomer() != null &&
                            srfCustomer.getSelectedCustomer().isExportDelNoteInfo()) {
                        ArrayList auxList = new ArrayList();
                        auxList.add(Long.valueOf(pn.getID()));
                        // The export runs on its own thread, so failures there do not reach the
                        // catch block of this method.
                        ExportDeliveryNotesThread edt = new ExportDeliveryNotesThread(auxList);
                        edt.start();
                    }
                }

                if (!isSalesOrder && hasLCTTransactions) {
                    // LCT transactions are exported only when the selected customer's search name
                    // matches "KLM", ignoring case.
                    if (srfCustomer.getSelectedCustomer() != null &&
                            srfCustomer.getSelectedCustomer()
                                    .getSearchName()
                                    .equalsIgnoreCase("KLM")) {
                        ProxyAppServer.getInstance().getDeliveryMgr().exportLCTTransactions(pn.getID());
                    }
                }

            }

            // Consignment notes are generated only under the same status and process conditions as
            // processing, and never for sales orders. When this is skipped, consNotes stays null
            // and is handed to the print calls as null.
            if (!pn.getStatus().getCode().equals("30") && process &&
                    !isSalesOrder) {
                if (printConsignmentNote) {
                    consNotes = ProxyAppServer.getInstance().getDeliveryMgr()
                            .generateConsignmentNoteForCustomer(null,
                                    ABSUtil.fromDateToLong(pn.getDeliveryDate()),
                                    srfCustomer.getSelectedCustomer().getID(), -1, -1, null, null,
                                    null, true);
                }
            }
            // Printing is skipped only when the workstation setting is 2 and the form is not bulk,
            // which is the mirror of the processing rule above.
            boolean print = bulkForm ||
                    ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing()
                            != 2;
            boolean print2 = !isCustomerSuppressPrintDelNote;
            Language language = null;
            try {
                // A missing or failing language lookup is treated as "no language", so the plant
                // language is used instead.
                language = ProxyAppServer.getInstance().getCustomerMgr()
                        .getLanguageForCustomer(pnCustomer.getID());
            } catch (Exception ex) {
                //no language for customer
                language = null;
            }
            boolean filterOnLanguage = true;
            // Without a customer language that translates descriptions, the plant's language is
            // reloaded in full and the report is not filtered on language.
            if (language == null || !language.isTranslateDescription()) {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
                language = (Language) ProxyAppServer.getInstance().getCustomerMgr()
                        .genericLoad(language.getID(), Language.class);
                filterOnLanguage = false;
            }

            String languageCode = language.getCode();

            if (isReprint || print) {
                // For cancelled notes only the consignment notes are printed. The exception is a
                // customer packing note (origin 14) with processed linked notes and status "40",
                // which gets the full report instead.
                if (cancelledNote &&
                        (pn.getOrigin() != 14 || !pn.isCustomerPNWithProcessedLinkedNotes() || !pn.getStatus()
                                .getCode()
                                .equals("40"))) {

                    //consignment notes are printed in their own thread
                    if (isPrintConsignmentNote()) {
                        new PrintConsNotesThread(languageCode, consNotes).start();
                    }
                } else {
                    printReport(pn, languageCode, filterOnLanguage, consNotes, print2);
                }

            } else {
                // When nothing is printed, container stickers are still printed for
                // non-sales-order notes that have at least one collo.
                if (!isSalesOrder) {
                    int coli = getNumberOfColli(getNoOfContainers(pn.getID()));
                    if (coli > 0) {
                        PrintDeliveryNoteReport pdr = new PrintDeliveryNoteReport(
                                ABSSettings.getCurrentOpenedForm(), -1);
                        pdr.printContainerStickerReport(null, languageCode, pn.getID(), coli);
                    }

                    refreshScreen();
                }

            }
            // The result is true once processing and printing get through without an exception;
            // the PNThread started next does not affect it.
            result = true;

            PNThread pnthread = new PNThread(pn);
            pnthread.start();

        } catch (Exception ex) {
            // An exact class match is used here, so subclasses of IntegrityConstraintException
            // take the generic branch. An integrity exception whose message names neither product
            // list constraint shows no dialog at all.
            if (ex.getClass() == IntegrityConstraintException.class) {
                String errOriginalMessage =
                        ((IntegrityConstraintException) ex).getOriginalMessage();
                if (errOriginalMessage != null && (errOriginalMessage.indexOf(
                        "RENTQTYADJ_PRODUCTLISTPERDISTR") != -1 ||
                        errOriginalMessage.indexOf(
                                "STDDELLINE_PRODUCTLISTPERDISTR") != -1)) {
                    ExceptionHandler.handleWithDialog(ex,
                            res.getString("msgPackingnote_ProductNotInCPL"));
                }
            } else {
                ExceptionHandler.handleWithDialog(ex, res.getString("msgDelivery_note_not"));
            }
            // The lines table is reloaded after a failure so the screen shows what the server
            // actually holds.
            populateDeliveryNoteLinesTable();
        } finally {
            // The cursor is reset in finally so it never stays as the wait cursor after an
            // exception.
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        return result;
    }

    //</editor-fold>

    public void setReprint(boolean reprint) {
        isReprint = reprint;
    }

    public boolean isReprint() {
        return isReprint;
    }

    public void setPrintConsignmentNote(boolean print) {
        printConsignmentNote = print;
    }

    public boolean isPrintConsignmentNote() {
        return printConsignmentNote;
    }

    //<editor-fold defaultstate="collapsed" desc=" setEnabled">
    public void setEnabled(boolean enabled) {
        //check for access level
        if (getAccessLevel() == 1) {
            // Only at access level 1 does the whole panel follow the enabled flag; the print
            // button is disabled first and then set again by enablePrintButton below.
            super.setEnabled(enabled);
            btnPrint.setEnabled(false);
        }

        txtStatus.setEnabled(false);
        txtOccupation.setEnabled(false);

        if (recordWeight) {
            txtTare.setEnabled(false);
            txtNeto.setEnabled(false);
            txtWeight.setEnabled(false);

            ContainerType ct = (ContainerType) cmbContainerType.getSelectedItem();
            // Tare can be typed only when the container type has no default tare (0.0), access
            // level is 0 and mode is not 3.
            if (ct != null && ct.getDefaultTareWeight() == 0.0) {
                txtTare.setEnabled(getAccessLevel() == 0 &&
                        getMode() != 3);
            }
        }
        txtNoteNumber.setEnabled(false);
        txtDeliveryDate2.setEnabled(false);
        txtCustomer.setEnabled(false);
        txtDepartment.setEnabled(false);
        txtDisPoint.setEnabled(false);
        txtDeliveryPoint2.setEnabled(false);
        txtRoute.setEnabled(false);
        btnNextNote.setEnabled(false);
        enablePrintButton();
        btnNextScreen.setEnabled(false);
        // Only the remark widgets in use are disabled: the text fields when isExtendedRemark is 0,
        // the external fields otherwise.
        if (isExtendedRemark == 0) {
            txtPNRemark.setEnabled(false);
            txtPNRemark2.setEnabled(false);
        } else {
            efPNRemark.setEnabled(false);
            efPNRemark2.setEnabled(false);
        }
    }

    private void enablePrintButton() {
        // Above access level 0, the button stays enabled unless its caption is the F8 process-only
        // text.
        boolean shoudBtnPrintBeEnabled = (getAccessLevel() == 0) ||
                (btnPrint.getText() != null && !btnPrint.getText()
                        .equals("F8 " + res.getString("txtPrintButtonProcess")));

        PackingNote pn = (PackingNote) getObject();
        // Printing is allowed for customer packing notes in status 10 or 20, or in status 40 with
        // processed linked notes, and for linked notes in status 30.
        boolean isPrintEnabledForCustomerPackingNote = (pn != null && pn.getStatus() != null &&
                ((isCustomerPackingNote() && pn.getStatus().getCode().equals("40") &&
                        pn.isCustomerPNWithProcessedLinkedNotes()) ||
                        (isCustomerPackingNote() &&
                                (pn.getStatus().getCode().equals("10") ||
                                        pn.getStatus().getCode().equals("20"))) ||
                        (pn.isLinkedNote() && pn.getStatus()
                                .getCode()
                                .equals("30"))));

        // Customer, linked and cleanroom notes must pass the status rule above; all other notes
        // depend only on access level and caption.
        if (pn != null && (isCustomerPackingNote() || pn.isLinkedNote() || isCleanroomPN(pn))) {
            if (isPrintEnabledForCustomerPackingNote || isCleanroomPN(pn)) {
                btnPrint.setEnabled(shoudBtnPrintBeEnabled);
            } else {
                btnPrint.setEnabled(false);
            }
        } else {
            btnPrint.setEnabled(shoudBtnPrintBeEnabled);
        }
        // Status 40 blocks printing unless the customer or linked rule above or the cleanroom case
        // allows it.
        if (pn != null && pn.getStatus() != null &&
                pn.getStatus().getCode().equals("40") &&
                !isPrintEnabledForCustomerPackingNote &&
                !isCleanroomPN(pn)) {
            btnPrint.setEnabled(false);
        }

        //no printing for status 60
        if (pn != null && pn.getStatus() != null &&
                "60".equals(pn.getStatus().getCode())) {
            btnPrint.setEnabled(false);
        }

    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" deliveryNoteTableChanged">
    public void deliveryNoteTableChanged() {
        // This only ever turns a disabled print button on or off; an already enabled button is
        // left alone.
        if (!btnPrint.isEnabled()) {
            if (getAccessLevel() != 1) {
                if (btnOutScanPool.isVisible() && outscanPool) {
                    // we do not want the buttons to be enabled if we are in outscan pool mode
                } else if (deliveryNoteLinesTable.getTableModel().getRowCount() > 0) {
                    PackingNote pn = (PackingNote) getObject();
                    // Client-side forms enable print as soon as rows exist, before the status
                    // checks. The status checks can still disable it, but a null note or status
                    // returns early and leaves it enabled.
                    if (isFromClient()) {
                        btnPrint.setEnabled(true);
                    }

                    if (pn == null || pn.getStatus() == null) {
                        return;
                    }

                    boolean isPrintEnabledForCustomerPackingNote = (isCustomerPackingNote() &&
                            pn.getStatus().getCode().equals("40") &&
                            pn.isCustomerPNWithProcessedLinkedNotes()) ||
                            (isCustomerPackingNote() &&
                                    (pn.getStatus().getCode().equals("10") ||
                                            pn.getStatus().getCode().equals("20"))) ||
                            (pn.isLinkedNote() && pn.getStatus()
                                    .getCode()
                                    .equals("30"));

                    if (isCustomerPackingNote() || pn.isLinkedNote()) {
                        if (isPrintEnabledForCustomerPackingNote) {
                            btnPrint.setEnabled(true);
                        } else {
                            btnPrint.setEnabled(false);
                        }
                    }
                    //no printing for status 60
                    if (pn.getStatus().getCode().equals("60")) {
                        btnPrint.setEnabled(false);
                    }
                }
            }
        }
        boolean hasDNLines = deliveryNoteLinesTable.getTableModel().getRowCount() > 0;
        boolean hasWeighingLines = false;
        if (weightsTable != null) {
            hasWeighingLines = weightsTable.getTableModel().getRowCount() > 0;
        }

        // Customer, department, distribution point and delivery point stay locked once the note
        // has lines or weighings, because the lines depend on them.
        cmbDeliveryPoint.setEnabled(!hasDNLines && !hasWeighingLines &&
                getAccessLevel() != 1 &&
                getMode() != 3);
        srfCustomer.setEnabled(!hasDNLines && !hasWeighingLines &&
                getAccessLevel() != 1 &&
                getMode() != 3);
        cmbDepartment.setEnabled(!hasDNLines && !hasWeighingLines &&
                getAccessLevel() != 1 &&
                getMode() != 3);
        cmbDistributionPoint.setEnabled(!hasDNLines && !hasWeighingLines &&
                getAccessLevel() != 1 &&
                getMode() != 3);
    }

    //</editor-fold>

    public boolean isSomethingChanged() {
        return super.isSomethingChanged();
    }

    public boolean hasDeliveryNoteLines() {
        // This throws if no note is selected. A server error is reported as "no lines".
        long pnID = srfNumber.getSelectedNote().getID();
        boolean hasPackingNoteLines = false;
        try {
            hasPackingNoteLines = ProxyAppServer.getInstance().getDeliveryMgr().hasPackingNoteLines(pnID);
        } catch (Exception ex) {
            return false;
        }
        return hasPackingNoteLines;
    }

    /**
     * A note counts as empty when no line has a delivered amount, or an actual delivery for
     * customer packing notes. In BDE mode any row at all makes it non-empty.
     */
    private boolean isPackingNoteEmpty() {
        // iterate over the deliverynotelines
        Iterator it = deliveryNoteLinesTable.getTableModel()
                .getDataArray().iterator();
        while (it.hasNext()) {
            PackingNoteLine pnl = (PackingNoteLine) it.next();
            if (isBDE) {//for bde if some row in table than continue with validation
                return false;
            }
            if (isCustomerPackingNote() && pnl.getActualDelivery() != 0) {
                return false;
            }

            if (pnl.getDeliveredAmount() != 0) {
                return false;
            }
        }

        return true;
    }

    private boolean packingNoteHasToBeDeliveredAmount() {
        // iterate over the deliverynotelines
        Iterator it = deliveryNoteLinesTable.getTableModel()
                .getDataArray().iterator();
        while (it.hasNext()) {
            PackingNoteLine pnl = (PackingNoteLine) it.next();
            if (pnl.getToBeDeliveredAmount() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * For bulk forms a selected weighing category counts as weight; otherwise at least one
     * container weighing row is needed.
     */
    private boolean packingNoteHasWeigths() {
        boolean weight = false;
        if (!bulkForm) {
            //check if there are packingnotecontainerlines, if yes than pn has weight
            if (weightsTable != null && weightsTable.getTableModel().getRowCount() > 0) {
                weight = true;
            }
        } else { // bulk form
            if (cmbWeighingCategory != null && cmbWeighingCategory.getSelectedItem() != null) {
                weight = true;
            }
        }
        return weight;
    }

    //<editor-fold defaultstate="collapsed" desc=" fillDefaultValues">
    public void fillDefaultValues() {
        srfNumber.setPersistentObject(new PackingNote(0));
        dfDeliveryDate.setDate(currentDate);
        // The previous date is kept in step so later date-change checks compare against the
        // default date.
        prevDeliveryDate = currentDate;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="validateObject">
    public boolean validateObject() {
        return validateObject(false);
    }

    public boolean validateObject(boolean fromMultiread) {
        if (!super.validateObject()) {
            return false;
        }

        PackingNote pn = (PackingNote) getCurrentObject();

        // Finished packing is set to 2 without asking when called from processing; otherwise it is
        // set only if the user does not answer No.
        if (isBDE && verifyFinishedPacking()) {
            if (!calledFromProcessing &&
                    JOptionPane.showConfirmDialog(cbFinishedPacking.getParent(),
                            res.getString("msgSet_del_note_to_finished"), res.getString("msgWarning"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
            } else {
                pn.setFinishedPacking(2);
                cbFinishedPacking.setEnabled(false);
                cbFinishedPacking.setSelected(true);
            }
        }

        if (bulkForm) {
            if (containerRecording && (container == null || txtContainer.getText().equals(""))) {
                JOptionPane.showMessageDialog(this, res.getString("msgYou_should_scan_a1"),
                        res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // A container type is required unless the weighing category has weighting use 1.
            if (recordWeight && cmbContainerType.isEnabled() &&
                    cmbContainerType.getSelectedItem() == null &&
                    (cmbWeighingCategory.getSelectedItem() == null ||
                            ((WeighingCategory) cmbWeighingCategory.getSelectedItem()).getWeightingUse() !=
                                    1)) {
                JOptionPane.showMessageDialog(this, res.getString("msgContainerType_should"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (recordWeight && cmbWeighingCategory.getSelectedItem() != null &&
                    txtGross.isEnabled() && txtTare.getValue() > txtGross.getValue()) {
                JOptionPane.showMessageDialog(this, res.getString("msgGross_weight_should"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (recordWeight && !containerRecording && cmbWeighingCategory.isEnabled() &&
                    cmbWeighingCategory.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgWeighingcategory_should"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (recordWeight && cmbWeighingCategory.isEnabled() &&
                    cmbWeighingCategory.getSelectedItem() == null && txtGross.isEnabled() &&
                    txtGross.getValue() > 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgWeighingcategory_should"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // This check runs for every form, not just bulk ones, and uses the entered delivery date.
        if (isWorkstationNotAllowAddModifyWeigths(dfDeliveryDate.getDate())) {
            JOptionPane.showMessageDialog(this, res.getString("msgYou_are_not_allowed"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The dates are compared as strings in the java.sql.Date text format (yyyy-mm-dd), so
        // string order matches date order; for example "2023-01-05" sorts before "2023-01-10". The
        // past-date notice is only a warning and does not stop validation.
        if (dfDeliveryDate.getSQLDate().toString().compareTo(currentDate.toString()) < 0) {

            if (pn.getStatus() != null && !"30".equals(pn.getStatus()
                    .getCode()) && !"40".equals(pn.getStatus().getCode())) {
                JOptionPane.showMessageDialog(this, res.getString("msgDelivery_date_is_in"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);

            }
        }
        try {
            // A customer not delivered on this date gets only a warning, but a failing check
            // blocks saving.
            if (!ProxyAppServer.getInstance().getCustomerMgr().isCustomerDeliveredOnDate(srfCustomer.getSelectedCustomer().getID(),
                            ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()))) {
                JOptionPane.showMessageDialog(this, res.getString("msgCustomer_is_not"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCheck_on_customer"));
            return false;
        }

        //validation: in case new packing note and no packing note lines (including no to be delivered amounts)
        if (!fromMultiread && (getMode() == 2) &&
                !fromCopyDeliveryNote && isPackingNoteEmpty() && !packingNoteHasWeigths() &&
                !pn.getStatus().getCode().equals("30") &&
                !pn.getStatus().getCode().equals("40") &&
                !(finalizeDNwithoutLines == 2 &&
                        isNegativeDeliveryVariationLinkedToPN(pn.getID()) &&
                        !packingNoteHasToBeDeliveredAmount())) {
            JOptionPane.showMessageDialog(this, res.getString("msgNo_products"),
                    res.getString("msgWarning"), JOptionPane.ERROR_MESSAGE);
        }

        if ((isCustomerPackingNote() || pn.isLinkedNote()) && pn.getAllPackingNoteLines() != null &&
                pn.getAllPackingNoteLines().size() > 0) {
            ArrayList<PackingNoteLine> list = pn.getAllPackingNoteLines();
            for (PackingNoteLine pnl : list) {
                // The bundle check applies only when the department uses standard pack amounts and
                // the bundle size is greater than 1.
                if (pnl.getBundleQty() > 1 && pn.getDistributionPoint()
                        .getDepartment()
                        .isStandardPackAmount() && (pn.isLinkedNote() || pnl.isSameBundleQtyOnAllLinkedNotes())) {
                    // The actual delivery must be a whole number of bundles, for example 25 with a
                    // bundle of 12 leaves 1 and is rejected.
                    int remainder = pnl.getActualDelivery() % pnl.getBundleQty();
                    if (remainder > 0) {
                        JOptionPane.showMessageDialog(this,
                                res.getString("lblProduct") + " " + pnl.getProduct().getCode() + " " +
                                        res.getString("msgActualDelivery_should"),
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
        }

        return true;
    }
    //</editor-fold>


	
 	public JABSRedisplayField getTxtToDo()
	{
		return txtToDo;
	}

	public Color getSavToDoColor()
	{
		return savToDoColor;
	}

	private void setSignedAction(boolean wasSelected)
	{
		this.signedAction = wasSelected;
	}

	public boolean getSignedAction()
	{
		return signedAction;
	}

	public boolean isSigned()
	{
		return signed;
	}

	public void setFromClient(boolean fromClient)
	{
		this.fromClient = fromClient;
	}

	public boolean getFromClient()
	{
		return fromClient;
	}

	public boolean isFromClient()
	{
		return fromClient;
	}

	public void setDonotInitializeFirstScreen(boolean donotInitializeFirstScreen)
	{
		this.donotInitializeFirstScreen = donotInitializeFirstScreen;
	}

	public boolean isDonotInitializeFirstScreen()
	{
		return donotInitializeFirstScreen;
	}

	public BusinessUnit getProcessBu()
	{
		return (BusinessUnit)cmbBusinessUnit.getSelectedItem();
	}

	public BusinessUnit getInternalBu()
	{
		return (BusinessUnit)cmbBusinessUnitInternal.getSelectedItem();
	}

	public void setGenerateNoteNumber(boolean generateNoteNumber)
	{
		this.generateNoteNumber = generateNoteNumber;
	}

	public boolean isGenerateNoteNumber()
	{
		return generateNoteNumber;
	}

	public PackingNoteLine getCurrentPackingNoteLine()
	{
		return pnl;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}

	public void setCurrentStatus(String currentStatus)
	{
		this.currentStatus = currentStatus;
	}

	public String getCurrentStatus()
	{
		return currentStatus;
	}

	private boolean isNegativeDeliveryVariationLinkedToPN(long id)
	{
		Boolean result = false;
		try
		{
			result = ProxyAppServer.getInstance().getDeliveryMgr().isNegativeDeliveryVariationLinkedToPN(id);
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
	   return result;
	}

	private void enableWeights(boolean b)
	{
		// The container field follows the processed state, not b, so it can stay enabled while the
		// weights are locked.
		if(containerRecording && txtContainer != null)
			txtContainer.setEnabled(!processed);
		cmbWeighingCategory.setEnabled(b);
		cmbContainerType.setEnabled(b && !containerRecording);
		if(b)
			txtGross.setEnabled(canEnableWeightButton());
		else
			txtGross.setEnabled(b);
		txtTare.setEnabled(false);
		// Fields are only cleared when weights are disabled and no category is chosen;
		// container-recording values for type and tare are kept.
		if(!b && cmbWeighingCategory.getSelectedItem() == null)
		{
			if(!containerRecording)
				cmbContainerType.setSelectedItem(null);
			txtGross.setText(null);
			if(!containerRecording)
				txtTare.setText(null);
			txtNeto.setText(null);
		}
	}

	public void refreshScreen()
	{
		// A copied note keeps its screen untouched after printing.
		if (!fromCopyDeliveryNote)
		{
			if (!bulkForm)
				enableControlsAfterSave();
			else
			{
				getParentDataEntryForm().actionCancel();
				((JDataEntryDialog)getParentDataEntryForm()).getTablePanel().actionRefreshGrid();
			}
		}
	}

	
	private int getNoOfColiForContainerStickerReport(int defaultValue)
	{
		dlgContainerSticker = new SelectContainerStickerReportDlg(
				getParentFrame() != null ? getParentFrame() : MainFrame.getInstance(), defaultValue);
		dlgContainerSticker.setVisible(true);
		return dlgContainerSticker.getSelectedNoOfColi();
	}

	
	private int getNoOfContainers(long packingNoteID)
	{
		int noOfContainers = 0;
		try
		{
			noOfContainers = ProxyAppServer.getInstance().getDeliveryMgr().getNumberOfContainersPerDeliveryNote(packingNoteID);
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		return noOfContainers;
	}

	
	private int getNumberOfColli(int noOfContainers)
	{
		// -1 means no sticker count was asked: bulk form, sticker printing off, or BDE.
		int coli = -1;
		if(!bulkForm && ABSSettings.getWorkstationSettings().isPrintContainerSticker() && !isBDE)
			coli = getNoOfColiForContainerStickerReport(noOfContainers);
		return coli;
	}

	public void printReport(PackingNote pn, String languageCode, boolean filterOnLanguage, ArrayList consNotes, boolean print2)
	{
	   printReport(pn, languageCode, filterOnLanguage, consNotes, print2, null);
	}

	public void printReport(PackingNote pn, String languageCode, boolean filterOnLanguage, ArrayList consNotes, boolean print2, String dialogName)
	{
	   if(dialogName == null)
			dialogName = "DeliveryNote";
	   int noOfContainers = getNoOfContainers(pn.getID());
	   int nrOfBagLabelsColi;
	   int coli = -1;
	   // The "0" code means no unique-label container type is configured: ask for a colli count
	   // and print directly, with no bag-label containers created.
	   if(containerTypeUniqueLabelSS.equals("0"))
	   {
		   coli = getNumberOfColli(noOfContainers);
		   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, coli);
	   }
	   else if(isReprint)  //retipariere doc iese un msg, restul la fel (la uniquebag - sunt unice)
	   {
		   // Reprint path: the bag labels already exist, so their stored colli count is offered
		   // instead of creating new containers.
		   nrOfBagLabelsColi = 0;
		   try
		   {
			   nrOfBagLabelsColi = ProxyAppServer.getInstance().getDeliveryMgr().getNrOfBaglabelsColiForPackingNote(pn.getID());
		   }
		   catch(Exception e)
		   {
			   ExceptionHandler.handle(e);
		   }
		   if(isDFD && nrOfBagLabelsColi > 0 && !bulkForm && ABSSettings.getWorkstationSettings().isPrintContainerSticker())
		   {
			   int response = JOptionPane.showConfirmDialog(this, res.getString("msgReprintBagLabelIDs"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
			   // Yes reuses the stored bag-label count; No passes coli still at -1, so no new
			   // sticker count is asked for on this branch.
			   if (response == JOptionPane.YES_OPTION)
				   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, nrOfBagLabelsColi);
			   else
				   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, coli);
		   }
		   else
		   {
			   coli = getNumberOfColli(noOfContainers);
			   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, coli);
		   }
	   }
	   else
	   {	
		   // First print with a unique-label container type: the colli count is asked before
		   // checking the configuration, so the dialog shows even when printing is then refused.
		   coli = getNumberOfColli(noOfContainers);
		   boolean canGenerateUniqueBagLabelIdCodes = canGenerateUniqueBagLabelIdCodes();
		   // When the check fails, nothing is printed at all, not even the delivery note; the
		   // check has already shown the reason to the user.
		   if(canGenerateUniqueBagLabelIdCodes)
		   {
			   // Containers are only created for DFD with a positive colli count; the note still
			   // prints when creation fails, since the exception is only reported.
			   if(isDFD && coli > 0)
			   try
			   {
				   ProxyAppServer.getInstance().getDeliveryMgr().createPackingNoteContainersBasedOnBagLabelID(coli, pn.getID(), idPackingNoteContainer);
			   }
			   catch(Exception e)
			   {
       			ExceptionHandler.handle(e);
			   }
			   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, coli);
		   }
	   }
	   // Refreshing after print is best effort; any failure here is swallowed so it cannot undo or
	   // hide a print that has already started.
	   try
	   {
		   refreshScreen();
	   }
	   catch(Exception e)
	   {}
	}

    public void printDnAndColi(PackingNote pn, String languageCode, boolean filterOnLanguage, ArrayList consNotes, boolean print2, String dialogName, int noOfContainers, int coli)
    {
		PrintDeliveryNoteThread thread =
			new PrintDeliveryNoteThread(pn, languageCode, filterOnLanguage, consNotes, reportName,
			bulkForm, usePointOfSale, hasOrderBasedSorting, isReprint, printConsignmentNote, getParentFrame(), coli, noOfContainers, print2, dialogName);
		// Printing runs on its own thread, so this returns before the report is produced and
		// refreshScreen may run first.
		thread.start();
    }

	/**
	 * Checks that the unique-label container type code resolves to an ID above zero and that at
	 * least one ID-code configuration is set to generate codes for it. Side effect:
	 * idPackingNoteContainer is reset to -1 first and keeps the found ID, which printReport passes
	 * on when creating containers.
	 */
	public boolean canGenerateUniqueBagLabelIdCodes()
	{
		idPackingNoteContainer = -1;
 		boolean result = false;
		boolean isSS = false; 
		boolean hasContainerBarCodeConfiguration = true;
    	try
    	{
			try
			{
				idPackingNoteContainer = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("CONTAINERTYPE", "CODE", "CONTAINERTYPE_ID", containerTypeUniqueLabelSS);
			}
			catch (Exception exc)
			{
				// A failed lookup is treated like an unknown code, so the user gets the missing
				// container type message rather than an exception.
				idPackingNoteContainer = -1;
			}
			isSS = idPackingNoteContainer > 0;
			if (!isSS)
			{
				JOptionPane.showMessageDialog(this, res.getString("msgContainerTypeUniqueCodeSS"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				// Returns before the configuration query, so only one error dialog is shown.
				return false;
			}

			//check if there is a configuration id code for container
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("packageType", 1, Integer.valueOf(3), 9);
			sc.addCondition("generateIDCodes", 1, Boolean.valueOf(true), 9);
			ArrayList configurationsBarCode = ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
			hasContainerBarCodeConfiguration = configurationsBarCode != null && configurationsBarCode.size() > 0;
			if(hasContainerBarCodeConfiguration)
				result = true;
			else
				JOptionPane.showMessageDialog(this, res.getString("msgNoIdCodeRangeBagLabel"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
			// Any unexpected failure in the configuration query lets printing proceed instead of
			// blocking it; the exception is still reported.
			result = true;
		}
		return result;
	}

	//recalculate invoice businessunit
	public void refreshInvoiceBU()
	{
        try
        {
            // Only recalculated in mode 1; in any other mode invBu keeps its previous value.
            if (getMode() != 1)
            	return;
            if (srfCustomer.getSelectedCustomer() != null)
            {
               	long dipID = -1;
                if (cmbDistributionPoint.getSelectedItem() != null)
                    dipID = ((DistributionPoint)cmbDistributionPoint.getSelectedItem()).getID();
                // Fallback order: the product's invoice unit for this customer and distribution
                // point (-1 when none is selected), then the one for the weighing category, then
                // the customer's default invoice unit.
                invBu = (BusinessUnit)ProxyAppServer.getInstance().getProductMgr().getInvoiceBusinessUnitForProduct(
                                        srfCustomer.getSelectedCustomer().getID(), dipID, (byte) 1, Boolean.TRUE);
                if (invBu == null)
	                invBu = ProxyAppServer.getInstance().getCustomerMgr().getInvoiceBusinessUnitForWeighingCategory(srfCustomer.getSelectedCustomer().getID());
                if (invBu == null && srfCustomer.getSelectedCustomer() != null)
                {
                	long customerInvoiceBu = srfCustomer.getSelectedCustomer().getDefaultInvoiceBU().getID();
                	invBu =	ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitCodeAndDesc(customerInvoiceBu);
                }
            }
        }
        catch (Exception e)
        {
        	ExceptionHandler.handle(e);
        }		
	}

	public void refresWeighingCategories(long customer_id)
	{
		try
		{
			Object prevObject = cmbWeighingCategory.getSelectedItem();
			
			// The weighing category list is only refreshed when a process business unit is
			// selected; without an invoice unit it falls back to the process unit, and the
			// internal unit is -1 unless internal calculation is on.
			if (cmbBusinessUnit != null && cmbBusinessUnit.getSelectedItem() != null)
				cmbWeighingCategory.refreshClean(customer_id, 
												((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID(), 
												invBu == null ? ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID() : invBu.getID(),
												hasInternalCalc && getInternalBu() != null ? getInternalBu().getID() : -1,
												hasInternalCalc, false);
			
				// Restores the previous choice after the refresh; this also runs when no refresh
				// happened.
				cmbWeighingCategory.setSelectedItem(prevObject);
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Rebuilds the second screen as a bin layout: the original header is replaced by a new one
	 * built from the container and weight settings, and bulkForm is set, so later saves cancel and
	 * refresh the grid.
	 */
	public void changeSecondScreenForBinDeliveryNote()
	{
		ABSGridBagPanel header2 = new ABSGridBagPanel();
		ABSGridBagPanel center = new ABSGridBagPanel();
		boolean addContainerType = false;

		//container recording
		if(containerRecording && txtContainer != null)
		{
			try
			{
				txtContainer.openComPorts();
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports"));
			}
			header2.addComponent(lblContainer, 1, 1);
			header2.addFilledComponent(txtContainer, 1, 2, 3, 1, GridBagConstraints.HORIZONTAL);
			header2.addComponent(lblContainerType, 2, 1);
			header2.addFilledComponent(cmbContainerType, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL);
			addContainerType = true;
			addComponent(lblContainer);
			addComponent(txtContainer);
			addComponent(lblContainerType);
			addComponent(cmbContainerType);
		}

		//record weight
		if(recordWeight)
		{
			// Stays false unless a scale opens; on failure the gross field stays editable for
			// manual input.
			weighingScaleAttached = false;
			try
			{
				ws = ABSSettings.getInstance().openWeighingScale();
				if(ws != null)
				{
					txtGross.setWeighingScale(ws);
					weighingScaleAttached = true;
					// Gross decimals follow the scale, e.g. a scale reporting 2 decimals shows
					// 12.35.
					noOfDecimals = ws.getSerialDevice().getWeightdecimals();
					txtGross.setFractionDigits(noOfDecimals);
				}
			}
			catch(Exception ce)
			{
				ExceptionHandler.handleWithDialog(ce, res.getString("msgCannot_open_Weighing"));
			}

			weighingCertification = false;
			try
       		{
				weighingCertification = ProxyAppServer.getInstance().getBooleanSettingValue("WEIGHINGCERTIFICATION");
       	    }
       	    catch(Exception ex)
       	    {
  				ExceptionHandler.handle(ex, res.getString("msgError_getting2"));
       	    }
			// Default rule 1 when the setting can't be read, which keeps manual edit off whenever
			// a scale is attached.
			weighingRules = 1;
			try
			{
				weighingRules = ProxyAppServer.getInstance().getIntegerSettingValue("WEIGHINGRULES");
		   	}
			catch(Exception ex)
			{
				ExceptionHandler.handle(ex, res.getString("msgError_getting2"));
			}
			//allow manual edit when no weighing scale is attached, or without certification under weighing rule 2
			txtGross.setEditable(!weighingScaleAttached || (!weighingCertification && weighingRules == 2));

			// Container type was already placed in row 2 for container recording; adding it twice
			// would put the combo in two places.
			if(!addContainerType)
			{
				header2.addComponent(lblContainerType, 2, 1);
				header2.addFilledComponent(cmbContainerType, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL);
				addComponent(lblContainerType);
				addComponent(cmbContainerType);
			}
			header2.addComponent(lblWeightCategory, 3, 1);
			header2.addComponent(cmbWeighingCategory, 3, 2);
			header2.addComponent(lblCustomer, 2, 3);
			header2.addComponent(txtCustomer, 2, 4, 5, 1);
			header2.addComponent(lblGross, 3, 3);
			header2.addComponent(txtGross, 3, 4);
			header2.addComponent(lblTare, 3, 5);
			header2.addComponent(txtTare, 3, 6);
			header2.addComponent(lblNeto, 3, 7);
			header2.addComponent(txtNeto, 3, 8);
			header2.addComponent(lblWeightUnit, 3, 9);
			addComponent(lblWeightCategory);
			addComponent(cmbWeighingCategory);
			addComponent(txtGross);
		}
		else if(containerRecording)
		{
			header2.addComponent(lblTare, 2,  3);
			header2.addFilledComponent(txtTare, 2, 4, 1, 1, GridBagConstraints.HORIZONTAL);
			header2.addComponent(lblCustomer, 3,  1);
			header2.addFilledComponent(txtCustomer, 3, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		}

		//no record weight and container recording
		if(!containerRecording && !recordWeight)
		{
			header2.addComponent(lblCustomer, 1, 1);
			header2.addComponent(txtCustomer, 1, 2, 3, 1);
		}

		center.addFilledComponent(deliveryNoteLinesTable, 1, 1, 7, 12, GridBagConstraints.BOTH);

		// The original header must be removed before the new panel is added, or both headers would
		// show in the screen's layout.
		secondScreen.remove(header);
		JPanel panel = new JPanel(new BorderLayout());

		panel.add(header2, BorderLayout.NORTH);
		panel.add(center, BorderLayout.CENTER);
		secondScreen.add(panel, BorderLayout.CENTER);
		bulkForm = true;
	}

    /**
     * Sets enabled and visible states of the buttons from the note's status, origin and invoice
     * state. Does nothing when there is no note or the note has no status.
     */
    public void enableDisableButtons(PackingNote pn){
        if (pn == null || pn.getStatus() == null){
            return;
        }
        boolean isInvoiced = pn.getInvoiceStatus() != 0;
        String status = pn.getStatus().getCode();
        // Origins 11, 12 and 13 are treated as sales orders; they never get the out scan buttons
        // or the invoices button enabled.
        boolean isSalesOrder = (pn.getOrigin() == 11 || pn.getOrigin() == 12 || pn.getOrigin() == 13); 

        // notes of origin 5 in status 10 or 20 count as not invoiced
        if (pn.getOrigin() == 5 && (status.equals("10") || status.equals("20"))){
            isInvoiced = false;
        }

        // Note in status 10 or 20 and not invoiced: still editable
        if((status.equals("10") || status.equals("20")) && !isInvoiced) {
            // Access level 1 is treated as read-only here: navigation is enabled and scan buttons
            // are disabled.
            if (getAccessLevel() == 1){
                btnNextNote.setEnabled(true);
                if (!calledFromGrid){
                    srfNumber.setEnabled(true);
                }
                btnAddOutScans.setEnabled(false);
                if (! isSalesOrder && ! isCleanroomPN(pn)){ 
                    btnPrint.setEnabled(false);
                }
                btnOutScanPool.setEnabled(false);
                if(btnDeliveryNoteBox!=null){
                    btnDeliveryNoteBox.setEnabled(false);
                }
                srfCustomer.getEditor().getEditorComponent().requestFocus();
            }else{
                btnNextNote.setEnabled(false);
                if (!calledFromGrid){
                    srfNumber.setEnabled(false);
                }
                if (!outscanPool){
                    btnAddOutScans.setEnabled(! isSalesOrder && !isCustomerPackingNote() && ! isCleanroomPN(pn) && areDeliveryScansAvailable());
                }
                btnOutScanPool.setEnabled(! isSalesOrder && !isCustomerPackingNote());
                // While the note is being edited, closing the search field must not re-enable it.
                srfNumber.setEnableFieldOnClose(false);
                // The delivery note box is offered only for linked notes in status 30 that are
                // neither customer packing notes nor cleanroom notes.
                if (btnDeliveryNoteBox!=null && !isCustomerPackingNote() && pn.isLinkedNote() && pn.getStatus().getCode().equals("30") && ! isCleanroomPN(pn)){
                    btnDeliveryNoteBox.setEnabled(true);
                }
                cmbTransportArticle.getEditor().getEditorComponent().requestFocus();
            }

            btnNextScreen.grabFocus();
            if (! outscanPool){
                // The lines table takes the parent form's access level when this form is embedded,
                // otherwise this form's own level.
                deliveryNoteLinesTable.setAccessLevel(getParentDataEntryForm()!=null ? getParentDataEntryForm().getAccessLevel():
                    getAccessLevel());
            }

            // display or hide the btnLinkedNotes
            if (btnLinkedNotes != null ) {
                if (!btnNextScreen.isVisible()  && !btnNextScreen.isEnabled() ){
                    btnLinkedNotes.setVisible(hasCustomerPackingNote);
                    btnLinkedNotes.setEnabled(pn.getOrigin() == 14 && (pn.isCustomerPNWithProcessedLinkedNotes() || pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")));
                }
            }
        } else{
            // Note no longer editable
            srfNumber.setEnableFieldOnClose(true);
            btnPrint.setEnabled(true);
            // Printing is not possible for notes in status 40 or 60.
            if ("40".equals(pn.getStatus().getCode())||"60".equals(pn.getStatus().getCode())){
                btnPrint.setEnabled(false);
            }
            
            // For customer packing notes, linked notes and cleanroom notes, printing depends only
            // on the combined rule below, overriding the status 40/60 rule above.
            if (hasCustomerPackingNote){
                boolean isPrintEnabledForCustomerPackingNote = (isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && pn.isCustomerPNWithProcessedLinkedNotes()) ||
                        (isCustomerPackingNote() && (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20"))) ||
                        (pn.isLinkedNote() &&  pn.getStatus().getCode().equals("30") );

                if (isCustomerPackingNote() || pn.isLinkedNote() || isCleanroomPN(pn)){                    
                    if (isPrintEnabledForCustomerPackingNote){
                        btnPrint.setEnabled(true);
                    }else {
                        btnPrint.setEnabled(false);
                    }
                }
            }
            btnNextNote.setEnabled(true);
            btnNextScreen.setEnabled(true);
            if (!calledFromGrid){
                srfNumber.setEnabled(true);
            }
            btnAddOutScans.setEnabled(false);
            btnOutScanPool.setEnabled(false);
            if(btnDeliveryNoteBox!=null){
                btnDeliveryNoteBox.setEnabled(false);      
            }
            // Level 1 and no editing make the lines table read-only for notes that can no longer
            // be changed.
            deliveryNoteLinesTable.setAccessLevel(1);
            
            deliveryNoteLinesTable.getTable().setEditingAllowed(false);
        }

        if (!btnNextScreen.isVisible() && !btnNextScreen.isEnabled()){
            enableBtnUndoOutScan(pn);
        }
        // The invoices button is shown only on the second screen, when all services are invoiced
        // directly, or when the customer invoices deliveries directly and no free-of-charge reason
        // is chosen.
        btnInvoices.setVisible((! isFirstScreenVisible() && isDirectInvoiceAllServices) || (! isFirstScreenVisible() && pnCustomer!=null && pnCustomer.isDirectInvDeliveries() && cmbFreeOfChargeReason.getSelectedItem() == null) );
        
        
        btnInvoices.setEnabled(!isSalesOrder && ! invoiced);
        // Customer packing notes, and linked notes not in status 30, can never be invoiced from
        // here.
        if(isCustomerPackingNote() || (pn.isLinkedNote() && ! pn.getStatus().getCode().equals("30"))){
            btnInvoices.setEnabled(false);
        }
        cbSigned.setEnabled(cbSigned.isVisible());
    }

    /**
     * Caches the last scanned code: a repeat scan of the same code reuses the previous lookup
     * result without asking the server again. Returns true only when a container was found and
     * passed every check; the container type and tare are then copied into the form.
     */
    public boolean determineContainer(ScanEvent se){
        // A code rejected earlier for date, business unit or customer still has a non-null
        // container, so a repeat scan of that code returns true without the checks.
        if (se.getIDCode().equals(prevIDCode) ){
            return (container != null);
        }
        // Cleared before the lookup so that a failed or empty lookup leaves no container from an
        // earlier scan.
        container = null;        
        prevIDCode = se.getIDCode();       
        try {
            container = ProxyAppServer.getInstance().getDeliveryMgr().getContainer(se.getIDCode());
        }catch (Exception e){
            ExceptionHandler.handleWithDialog(e,res.getString("msgFailedContainer"));            
        }    
        
        // Only one not-found dialog is kept open: the previous one is disposed before a new one is
        // shown.
        if (container == null){
            if(dialog!=null){
                dialog.dispose();
            }
            dialog = new AcceptMessageDialog(getParentFrame(),res.getString("msgError"),res.getString("msgContainerNotExist"));
            dialog.setVisible(true);
            return false;
        }

        // The container must already be active (active date not after today) and not yet inactive
        // (inactive date strictly after today); a container that goes inactive today is rejected.
        if (ABSUtil.compareSQLDates(container.getDateActive(), new Date(System.currentTimeMillis()))>0 ||
                ABSUtil.compareSQLDates(container.getDateInactive(),new Date(System.currentTimeMillis()))<=0) {
            
            JOptionPane.showMessageDialog(this,res.getString("msgContainerActive"));                    
            return false;
        }
        
        // A container owned by another business unit is accepted only when it is flagged as usable
        // by other business units.
        if (container.getOwnerBusinessUnit() != null && container.getOwnerBusinessUnit().getID() != ABSSettings.getCurrentBusinessUnit().getID() && ! container.isUsedByOtherBU()){
            JOptionPane.showMessageDialog(this,res.getString("msgContainerOtherBu"));                    
            return false;
        }


        // A container owned by a customer must belong to the note's customer,
        // compared according to the customer's owned container setting
        if ( container.getOwnerCustomer() != null){
            boolean check=true;
            // Setting 0 and 1 both compare with the customer itself, 2 with its debtor and 3 with
            // its master account. Any other value leaves the check passed.
            switch(pnCustomer.getOwnedContainer()){
            case 0:
                if (container.getOwnerCustomer().getID() != pnCustomer.getID()){
                    check=false;
                }
                break;                
            case 1: 
                if (container.getOwnerCustomer().getID() != pnCustomer.getID()){
                    check=false;
                }
                break;                
            case 2:
                if (container.getOwnerCustomer().getID() != pnCustomer.getDebtor().getID()){
                    check=false;
                }
                break;                
            case 3: 
                if (container.getOwnerCustomer().getID() != pnCustomer.getMasterAccount().getID()){
                    check=false;
                }
                break;                
            }
            if (!check){
                JOptionPane.showMessageDialog(this,res.getString("msgContainerOtherCustomer"));
                return false;
            }
        }

        // Reached only after all checks passed; marks the form as changed so the new container
        // type and tare are saved.
        cmbContainerType.setSelectedItem(container.getContainerType());
        txtTare.setValue(container.getTareWeight());
        
        setSomethingChanged(true);
        return true;
    }

    /**
     * Displays the total net weight (gross minus tare minus soil portion)
     * of the Scanned Weights Table, rounded to a given number of decimals.
     */
    private void displayWeight(){
        if (!recordWeight){
            return;
        }

        double netWeight = 0;
        if (weightsTable==null) return;
        ArrayList weights = weightsTable.getTableModel().getDataArray();
        if (weights != null){
            for (Iterator it = weights.iterator(); it.hasNext();){
                PackingNoteContainer pnc =
                    (PackingNoteContainer)it.next();
                // Net weight per container is gross minus tare minus soil portion; for example
                // 12.5 - 2.0 - 0.5 gives 10.0, and the lines are summed.
                netWeight += pnc.getGrossWeight() - pnc.getTareWeight() - pnc.getSoilPortion();
            }
        }
        // A total of zero or below is shown as "0", so a negative sum from tare or soil larger
        // than gross is never displayed.
        if (netWeight > 0){
            txtWeight.setText(ABSUtil.round(netWeight, noOfDecimals) + "");
        }else{
            txtWeight.setText("0");
        }
    }

    
    /**
     * If weight is recorded, no weighing category is selected yet and there is
     * only one possible weighing category, then this one is selected.
     */
    public void selectByDefaultWeighingCategory(){
       if (recordWeight && cmbWeighingCategory.getSelectedItem() == null
            && cmbWeighingCategory.getItemCount() == 1){
            cmbWeighingCategory.setSelectedIndex(0);
        }
    }

    /**
     * Attaches the automatic max washes flag to the scanned item, if that flag
     * exists, and refreshes the item's flags when it was attached.
     */
    public void attachMaxXXWashesFlag(UniqueItemScanInfo uniqueItemScanInfo){
        try {
            Flag flagMaxXXWashes = ProxyAppServer.getInstance().getScanMgr().getAutoFlag(6);
            if (flagMaxXXWashes == null){
                return;
            }
            boolean maxXXWashesFlagAttached = ProxyAppServer.getInstance().getScanMgr()
                    .attachMaxXXWashesFlag(uniqueItemScanInfo.getId(), 11);
            if (maxXXWashesFlagAttached){
                uniqueItemScanInfo.setFlags(ProxyAppServer.getInstance().getScanMgr()
                        .getAndRefreshUniqueItemFlagsPerDialog(uniqueItemScanInfo.getId(), 15));
            }
        } catch (Exception e){
            ExceptionHandler.handleWithDialog(e, "");
        }
    }

    
    /**
     * Selects the scan mode and loads the unique ID configurations for it: mode 3 loads
     * configuration type 6, mode 2 type 1, any other mode type 4. A failure only logs the
     * exception and leaves the previous configurations and lastRBScan.
     */
    private void actionSelectRBScan(int nr, boolean select){
        if (select) {
            rbScan.getRBButton(nr).setSelected(true);
        }
        try {
            if(nr==3){
                IDCodeField.setUniqueIdConfigurations(ProxyAppServer.getInstance()
                        .getConfigurationMgrHelper().getAllUniqueIdConfigurations( 
                                ABSSettings.getCurrentBusinessUnit().getID(),6));
            }else if(nr==2){
                IDCodeField.setUniqueIdConfigurations(ProxyAppServer.getInstance()
                        .getConfigurationMgrHelper().getAllUniqueIdConfigurations(              
                                ABSSettings.getCurrentBusinessUnit().getID(),1));
            }else{
                IDCodeField.setUniqueIdConfigurations(ProxyAppServer.getInstance()
                        .getConfigurationMgrHelper().getAllUniqueIdConfigurations(              
                                ABSSettings.getCurrentBusinessUnit().getID(),4));
            }
            IDCodeField.requestFocus();
            lastRBScan = nr;
            // The scan mode buttons can be changed only at access level 0 and when the mode is not
            // 3.
            rbScan.getRBButton(1).setEnabled(getAccessLevel()==0 && getMode() != 3);
            rbScan.getRBButton(2).setEnabled(getAccessLevel()==0 && getMode() != 3);
            rbScan.getRBButton(3).setEnabled(getAccessLevel()==0 && getMode() != 3);
        } catch(Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // When unique bundles or OR packs are used, property changes from the scan mode buttons
        // are not passed to the superclass.
        if ((useUniqueBundles || useORPacks) && (evt.getSource() == rbScan.getRBButton(1) || evt.getSource()  == rbScan.getRBButton(2) ||
                evt.getSource() == rbScan.getRBButton(3)) ){
            return;
        }
        
        super.propertyChange(evt);
    }

    public void setNoDefault(boolean noDefault) {
        this.noDefault = noDefault;
    }

    
    public void setCalledFromGrid(boolean calledFromGrid){
        this.calledFromGrid = calledFromGrid;
        if (calledFromGrid){
            // The next note button is hidden when opened from a grid, and srfNumber is left
            // untouched elsewhere in that case.
            btnNextNote.setVisible(false);
        }
    }

    
    /**
     * Enables or disables certain controls after action MODIFY.
     */
    public void enableControlsAfterActionModify(){
        PackingNote pn = (PackingNote)getObject();
        cmbBusinessUnit.setEnabled(getMode() == 1);
        cmbBusinessUnitInternal.setEnabled(getMode() == 1);
        // header fields are locked once the note has lines
        if (hasDeliveryNoteLines()){
            srfCustomer.setEnabled(false);
            cmbDepartment.setEnabled(false);
            cmbDistributionPoint.setEnabled(false);
            cmbDeliveryPoint.setEnabled(false);

            // Printing during modify needs a row selected for processing with parent access level
            // 0, or the note in status 40 is excluded below, status 30 is always allowed.
            btnPrint.setEnabled((getParentDataEntryForm() != null && 
                                 getParentDataEntryForm().getAccessLevel() == 
                                 0 && isRowSelectedForProcess())
                || pn.getStatus().getCode().equals("30"));
            if (srfNumber.getSelectedNote() != null && srfNumber.getSelectedNote().getStatus() != null && srfNumber.getSelectedNote().getStatus().getCode().equals("40")){
                btnPrint.setEnabled(false);
            }            


            boolean isPrintEnabledForCustomerPackingNote = pn!=null && pn.getStatus() != null &&
                                    ((isCustomerPackingNote() && 
                                        pn.getStatus().getCode().equals("40") &&
                                        pn.isCustomerPNWithProcessedLinkedNotes()) ||                                                 
                                     (isCustomerPackingNote() && 
                                        (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20"))   ) ||
                                     (pn.isLinkedNote() && 
                                        pn.getStatus().getCode().equals("30"))                                                
                                        );

            // For customer packing notes printing is always enabled here, whatever the combined
            // rule says; a status 60 note is still disabled afterwards.
            if (pn != null && (isCustomerPackingNote() || pn.isLinkedNote())){
                if (isPrintEnabledForCustomerPackingNote || isCustomerPackingNote()){
                    btnPrint.setEnabled(true);
                }else {
                    btnPrint.setEnabled(false);
                }
            }        
                        
            if (pn != null &&
                pn.getStatus() != null && 
                "60".equals(pn.getStatus().getCode())){
                btnPrint.setEnabled(false);
            }
        }else{
            // Without lines, the business unit handlers are run so that dependent fields match the
            // units currently chosen.
            if (srfCustomer.isEnabled() && ! cmbBusinessUnit.isEnabled()){ // it's possible, that lines are not created yet.
                processingBusinessUnitChanged();
                internalBusinessUnitChanged();
            }                           
        }
        
        if (! calledFromGrid){
            srfNumber.setEnabled(false);
        }
        btnNextScreen.setEnabled(true);        
        // Sales order notes keep their transport, date and route; in modify mode only the remarks
        // stay editable, and only in status 10 or 20.
        if (pn.getOrigin() == 11 
                || pn.getOrigin() == 12
                || pn.getOrigin()==13){
            cmbTransportArticle.setEnabled(false);
            dfDeliveryDate.setEnabled(false);
            cmbRoute.setEnabled(false);
            if (getMode() == 2){
                // isExtendedRemark 0 uses plain text fields, any other value uses the external
                // remark fields.
                if (isExtendedRemark == 0){
                    txtRemark.setEnabled(pn.getStatus().getCode().equals("10") 
                            || pn.getStatus().getCode().equals("20"));
                    txtRemark2.setEnabled(pn.getStatus().getCode().equals("10") 
                                || pn.getStatus().getCode().equals("20"));
                } else{
                    efRemark.setEnabled(pn.getStatus().getCode().equals("10") 
                                || pn.getStatus().getCode().equals("20"));
                    efRemark2.setEnabled(pn.getStatus().getCode().equals("10") 
                                || pn.getStatus().getCode().equals("20"));
                            
                }
            }
        }
        
        // Cleanroom notes lock all header fields, regardless of the rules above.
        if (isCleanroomPN(pn)){
            dfDeliveryDate.setEnabled(false);
            cmbTransportArticle.setEnabled(false);
            cmbFreeOfChargeReason.setEnabled(false);
            cmbDeliveryPoint.setEnabled(false);
            srfCustomer.setEnabled(false);
            cmbDepartment.setEnabled(false);
            cmbDistributionPoint.setEnabled(false);
            cmbRoute.setEnabled(false);
        }
        try {
            // The setting is read again each time, so a change takes effect on the next modify or
            // add. If reading fails, the previous value is kept.
            allowSecretEmplyeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);            
        }
        if (recordEmployee){
            // With secret employee numbers, an asterisk may be typed and the search is turned off.
            if (allowSecretEmplyeeNumber){
                srfEmployee.setAllowAsterix(true);
                srfEmployee.setSearchable(false);
            }else{
                srfEmployee.setAllowAsterix(false);                        
                srfEmployee.setSearchable(true);                                        
            }
        }
    }

    /**
     * Enables or disables certain controls after action ADD.
     */
    public void enableControlsAfterActionAdd(){
        if (! calledFromGrid){
            srfNumber.setEnabled(false);
        }
        btnPrint.setEnabled(false);
        
        // A fresh note is set before moving back to the first screen so that screen shows empty
        // values.
        setCurrentObject(new PackingNote());
        btnNextNote.setEnabled(false);
        btnNextScreen.setEnabled(true);
        
        if (! isFirstScreenVisible()){
            actionGoToPreviousScreen(true);
        }
        
        srfCustomer.requestFocus();
        srfCustomer.getEditor().getEditorComponent().requestFocus();
        // Reset so that the first customer chosen for the new note counts as a change.
        srfCustomer.resetPreviousCustomer();
        
        try {
            allowSecretEmplyeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);            
        }
        if (recordEmployee){
            if (allowSecretEmplyeeNumber){
                srfEmployee.setAllowAsterix(true);
                srfEmployee.setSearchable(false);
            }else{
                srfEmployee.setAllowAsterix(false);                        
                srfEmployee.setSearchable(true);                                        
            }
        }
    }

    
    public void setFocusOnFirstField(){
        // In mode 1 the customer field gets focus first.
        if (getMode()  == 1) {
            srfCustomer.requestFocus();
            srfCustomer.getEditor().getEditorComponent().requestFocus();
        } else {
            super.setFocusOnFirstField();
        }
    }

    public void enableControlsAfterSave() {
        btnNextNote.setEnabled(true);
        btnPrint.setEnabled(false);
        btnNextScreen.setEnabled(false);
        // After a save or cancel the form returns to its first screen so the next note starts
        // there.
        if (!isFirstScreenVisible())
            actionGoToPreviousScreen(true);
    }

    public void enableControlsAfterCancel() {
        btnNextNote.setEnabled(true);
        btnNextScreen.setEnabled(true);
        if (!isFirstScreenVisible())
            actionGoToPreviousScreen(true);
    }

    /**
     * Returns false after showing a message when the lines disagree with the note's reason. A null
     * line list passes.
     */
    public boolean checkForReasonFreeOfCharge() {
        // When the free of charge reason can be edited, the lines must agree with the note:
        // a note without a reason may have no line with a reason, and a note with a reason
        // may have no line without one.
        if (initialReasonCode == null
                && cmbFreeOfChargeReason.isVisible()
                && cmbFreeOfChargeReason.isEnabled()) {
            boolean findReasonCode = false;
            if (deliveryNoteLinesTable.getTableModel().getDataArray() != null) {
                Iterator it = deliveryNoteLinesTable.getTableModel().getDataArray().iterator();
                while (it.hasNext() && !findReasonCode) {
                    PackingNoteLine pnl = (PackingNoteLine) it.next();
                    if (pnl.getFreeOfChargeReason() != null) findReasonCode = true;
                }
                if (findReasonCode) {
                    JOptionPane.showMessageDialog(this, res.getString("msgLinesFreeOfCharge"));
                    return false;
                }
            }
        }

        if (initialReasonCode != null
                && cmbFreeOfChargeReason.isVisible()
                && cmbFreeOfChargeReason.isEnabled()) {
            boolean findReasonCodeNull = false;
            if (deliveryNoteLinesTable.getTableModel().getDataArray() != null) {
                Iterator it = deliveryNoteLinesTable.getTableModel().getDataArray().iterator();
                while (it.hasNext() && !findReasonCodeNull) {
                    PackingNoteLine pnl = (PackingNoteLine) it.next();
                    if (pnl.getFreeOfChargeReason() == null) findReasonCodeNull = true;
                }
                if (findReasonCodeNull) {
                    JOptionPane.showMessageDialog(this, res.getString("msgLinesNoFreeOfCharge"));
                    return false;
                }
            }
        }

        return true;
    }

    public void setFocusFieldsForBulk() {
        // Container scanning takes focus first when it is in use. Otherwise the container type
        // editor gets it when weights are recorded.
        if (containerRecording && txtContainer != null)
            txtContainer.requestFocus();
        else if (recordWeight) {
            cmbContainerType.getEditor().getEditorComponent().requestFocus();
        }
    }

    public void actionOutScanPoolForBulk() {
        if (outscanPool)
            actionOutScanPool();
    }

    public void setInitialReasonCode(ReasonCode initialReasonCode) {
        this.initialReasonCode = initialReasonCode;
    }

    public boolean actionPrintPressed() {
        return actionPrintPressed(false);
    }

    public boolean actionPrintPressed(boolean processAlways) {
        return actionPrintPressed(processAlways, null);
    }

    public boolean actionPrintPressed(boolean processAlways, Integer noOfCopiesDeliveryNote_Int) {
        return actionPrintPressed(processAlways, noOfCopiesDeliveryNote_Int, false);
    }

    /**
     * Saves, processes and prints the current delivery note, or adds and prints the given
     * number of copies of it when a number of copies is passed.
     */
    public boolean actionPrintPressed(boolean processAlways, Integer noOfCopiesDeliveryNote_Int, boolean ignoreDeliveryBeforeCutOffSystemSetting) {
        JABSTable table = deliveryNoteLinesTable.getTable();
        // A non-null number of copies switches the whole method into copy mode, which adds new
        // notes instead of saving this one.
        fromCopyDeliveryNote = (noOfCopiesDeliveryNote_Int != null);
        // finish a pending edit in the lines table before the note is read
        if (table.isEditing() &&
                table.convertColumnIndexToModel(table.getSelectedColumn()) == 5) {
            table.editingStopped(new ChangeEvent(table));
        }
        PackingNote pn = (PackingNote) getCurrentObject();
        // The delivery date is taken from the note on screen before the note is reloaded from the
        // server, so the cut-off check uses the date being edited.
        java.sql.Date deliveryDate = pn.getDeliveryDate();
        try {
            // Reloads the stored note. If the lookup fails the exception is reported and the note
            // stays the form's object. A null result stops printing.
            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        if (pn == null) {
            return false;
        }
        if (!ignoreDeliveryBeforeCutOffSystemSetting && allowDeliveryBeforeCutOff > 0) {
            java.sql.Date oldestCutoffDate = null;
            try {
                oldestCutoffDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getDeliveryMgr().getOldestCutoffDate(pn.getID()));
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            // The warning applies only when the delivery date is on or before the oldest cut-off
            // date returned for this note. Mode 1 asks before continuing, and mode 2 refuses, both
            // only for customers without direct invoice deliveries. Mode 3 refuses for those
            // customers and asks for direct invoice customers. Direct invoice customers under
            // modes 1 and 2 pass without a prompt.
            if (allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null && ABSUtil.compareSQLDates(deliveryDate, oldestCutoffDate) <= 0) {
                if (allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries()) {
                    int r = JOptionPane.showConfirmDialog(this, res.getString("msgCutOffDate") + " "
                            + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + ". " + res.getString("msgContinue"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                    if (r == JOptionPane.NO_OPTION)
                        return false;
                } else if (allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries()) {
                    JOptionPane.showMessageDialog(this, res.getString("msgErrorCutOffDate") + " "
                            + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + "!", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                } else if (allowDeliveryBeforeCutOff == 3) {
                    if (!pn.getCustomer().isDirectInvDeliveries()) {
                        JOptionPane.showMessageDialog(this, res.getString("msgErrorCutOffDate") + " "
                                + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + "!", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    } else {
                        int r = JOptionPane.showConfirmDialog(this, res.getString("msgCutOffDate") + " "
                                + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate)
                                + ". " + res.getString("msgContinue"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                        if (r == JOptionPane.NO_OPTION)
                            return false;
                    }
                }
            }
        }

        // In copy mode with processAlways the copies are treated as new prints. Otherwise a note
        // whose status code is "30" counts as a reprint.
        if (fromCopyDeliveryNote && processAlways == true)
            setReprint(false);
        else {
            setReprint(pn.getStatus().getCode().equals("30"));
            setSomethingChanged(false);
        }
        boolean weight = false;
        if (!bulkForm) {
            if (weightsTable != null && weightsTable.getTableModel().getRowCount() > 0)
                weight = true;
        } else {
            if (cmbWeighingCategory != null && cmbWeighingCategory.getSelectedItem() != null)
                weight = true;
        }
        // The no-lines dialog only appears when this is not a copy run, the lines table is empty,
        // no weight was recorded and the status code is not "30". With finalizeDNwithoutLines set
        // to 2, it is also skipped when a negative delivery variation is linked to the note and no
        // amount is still to be delivered.
        if (!fromCopyDeliveryNote && isPackingNoteEmpty() && !weight && !pn.getStatus().getCode().equals("30") && !(finalizeDNwithoutLines == 2 && isNegativeDeliveryVariationLinkedToPN(pn.getID()) && !packingNoteHasToBeDeliveredAmount())) {
            Object[] options = null;
            // Options per finalizeDNwithoutLines: 0 offers print, cancel note and abort, while 1
            // and 2 offer only cancel note and abort. Any other value leaves options null, and
            // options[0] below would then throw.
            switch (finalizeDNwithoutLines) {
                case 0:
                    options = new Object[]{res.getString("lblPrint1"), res.getString("lblCancel_Note1"), res.getString("lblCancel_Print")};
                    break;
                case 1:
                    options = new Object[]{res.getString("lblCancel_Note1"), res.getString("lblCancel_Print")};
                    break;
                case 2:
                    options = new Object[]{res.getString("lblCancel_Note1"), res.getString("lblCancel_Print")};
                    break;
                default:
                    break;
            }
            JABSCheckBox cbShowOnAppendix = new JABSCheckBox();
            cbShowOnAppendix.setText(res.getString("cbShowOnAppendix_Text"));
            final JOptionPane pane = new JOptionPane(res.getString("msgNo_products"), JOptionPane.WARNING_MESSAGE, (finalizeDNwithoutLines == 0) ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
            final JDialog dialog = pane.createDialog(this, res.getString("titlePrint_Delivery_Note"));
            JPanel sp = new JPanel(new FlowLayout(FlowLayout.LEFT));
            sp.add(cbShowOnAppendix);
            dialog.getContentPane().add(sp, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setVisible(true);
            dialog.dispose();
            // Closing the dialog, or leaving it without a choice, aborts. The last option is
            // always the abort choice, whatever the option set.
            if (pane.getValue() == null || (pane.getValue() instanceof Integer && ((Integer) pane.getValue()).intValue() == JOptionPane.CLOSED_OPTION))
                return false;
            else if (options[options.length - 1].equals(pane.getValue()))
                return false;
            else if (options[(finalizeDNwithoutLines == 0) ? 1 : 0].equals(pane.getValue())) {
                pn.setStatus(cancelStatus);
                ((PackingNote) getCurrentObject()).setStatus(cancelStatus);
            }
            pn.setShowOnInvoiceAppendix(cbShowOnAppendix.isSelected());
        }
        setPrintConsignmentNote(false);
        try {
            if (!pn.getStatus().getCode().equals("30")) {
                if (!bulkForm) {
                    if (pn.getOrigin() == 0 || pn.getOrigin() == 2) {
                        if (!ProxyAppServer.getInstance().getDeliveryMgr().existOtherPNNotCompleted(pn.getID(), null)) {
                            int r = JOptionPane.showConfirmDialog(this, res.getString("msgThis_is_the_last"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                            if (r == JOptionPane.YES_OPTION) {
                                setPrintConsignmentNote(true);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        long id = pn.getID();
        String status = pn.getStatus().getCode();
        boolean b = status.equals("30");
        DataEntryFormIC defIC = getParentDataEntryForm();
        if (defIC instanceof DeliveryNoteForm) ((DeliveryNoteForm) defIC).setPrinting(true);
        try {
            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // Copy mode marks every line from the table with flag 'I' and resets the note number to 0
        // before each add. This lets the server create a separate note per iteration. For example,
        // a count of 3 calls addPackingNote three times. A failed add is reported and that copy is
        // skipped.
        if (fromCopyDeliveryNote) {
            int noOfCopiesDeliveryNote = noOfCopiesDeliveryNote_Int.intValue();
            pn.setAllPackingNoteLines(deliveryNoteLinesTable != null ? deliveryNoteLinesTable.getTableModel().getDataArray() : null);
            if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
                Iterator itLines = pn.getAllPackingNoteLines().iterator();
                while (itLines.hasNext()) {
                    PackingNoteLine pnl = (PackingNoteLine) itLines.next();
                    pnl.setDbFlag('I');
                }
            }
            // Each copy gets the in-progress status locally before it is processed and printed.
            for (int copyIt = 0; copyIt < noOfCopiesDeliveryNote; copyIt++) {
                PackingNote pnCopy = null;
                try {
                    pn.setNoteNumber(0L);
                    pnCopy = (PackingNote) ProxyAppServer.getInstance().getDeliveryMgr().addPackingNote(pn, true);
                    pnCopy.setStatus(inProgressStatus);
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                if (pnCopy != null)
                    actionProcessAndPrintDeliveryNote(status.equals("40"), pnCopy, processAlways);
            }
        } else {
            if (!b) {
                // For a status "10" note on the normal form, with point of sale enabled and
                // workstation print-and-processing setting 3, the note is moved to in progress
                // before the save.
                if (!bulkForm && status.equals("10") &&
                        usePointOfSale && ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 3) {
                    pn.setStatus(inProgressStatus);
                }
                // calledFromProcessing is set only for the duration of the save, so code reacting
                // to the save can tell it was triggered by printing.
                calledFromProcessing = true;
                // A save is only done when the status code is not "30". A note with that status
                // goes straight to printing, and b stays true for it.
                b = defIC.actionSave();
                calledFromProcessing = false;
                if (defIC instanceof DeliveryNoteForm) ((DeliveryNoteForm) defIC).setPrinting(false);
            }
            if (b) {
                if (!bulkForm) {
                    if (defIC instanceof DeliveryNoteForm) {
                        // Reloads the saved note into the form through the number field before
                        // processing, then fetches it again so the printed note matches what the
                        // form shows.
                        srfNumber.setPersistentObject(new PackingNote(id));
                        ((DeliveryNoteForm) defIC).actionEnterPressed();
                        try {
                            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
                        } catch (Exception e) {
                            ExceptionHandler.handle(e);
                        }
                    }
                    // The form is cleared only when processing and printing report success.
                    if (actionProcessAndPrintDeliveryNote(status.equals("40"), pn, processAlways)) {
                        defIC.actionCancel();
                        JReportPreviewFrameNew.getInstance().requestFocus();
                    }
                } else {
                    setCurrentObject(pn);
                    setSomethingChanged(false);
                    // For a first print on the bulk form, a weight outside tolerance that the user
                    // rejects returns to editing the row instead of printing. The method still
                    // returns true in that case.
                    if (!isReprint()) {
                        try {
                            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
                        } catch (Exception e) {
                            ExceptionHandler.handle(e);
                        }
                        if (!JDeliveryNote.checkWeights(pn, recordWeight, this)) {
                            ((BinDeliveryNotesTable) ((JDataEntryDialog) getParentDataEntryForm()).getTablePanel()).actionModify();
                            return true;
                        }
                    }
                    actionProcessAndPrintDeliveryNote(status.equals("40"), pn, processAlways);
                }
            }
        }
        return true;
    }

    /**
     * Returns true unless the user rejects a weight outside tolerance. Checks are skipped when
     * weights are not recorded or the WEIGHTDEVIATIONPERC setting is zero or less. Errors are
     * reported and treated as accepted.
     */
    public static boolean checkWeights(PackingNote pn, boolean recordWeight, JPanel parentPanel) {
        ABSResourceBundle res1 = ABSResourceBundle.getBundle("BulkDeliveryNote_Res");

        if (!recordWeight)
            return true;
        try {
            double weightDeviationPerc = ProxyAppServer.getInstance().getFloatSettingValue("WEIGHTDEVIATIONPERC").doubleValue();
            if (weightDeviationPerc <= 0)
                return true;
            // Only the first container is weighed. Net weight is gross minus tare.
            double weight = ((PackingNoteContainer) pn.getAllPNContainers().get(0)).getGrossWeight() - ((PackingNoteContainer) pn.getAllPNContainers().get(0)).getTareWeight();
            double theoretWeight = ProxyAppServer.getInstance().getDeliveryMgr().getTheoreticalWeightOfPackingNote(pn.getID(), false);
            // Deviation is a percentage of the theoretical weight. For example, a net weight of
            // 110 against a theoretical 100 gives +10, which with a setting of 5 triggers the
            // "more" warning.
            double perc = (weight - theoretWeight) * 100 / theoretWeight;
            if (Math.abs(perc) > weightDeviationPerc) {
                boolean more = (perc > 0);
                int ret = JOptionPane.showConfirmDialog(parentPanel, res1.getString("msgActualWeight") + " " + (more ? res1.getString("more") : res1.getString("less")) + " " + res1.getString("than") + " " + weightDeviationPerc + "%." + res1.getString("TheoretWeight") + " = " + theoretWeight + " lb." + res1.getString("ActualWeight") + " = " + weight + " lb." + res1.getString("msgThere_are") + " " + ABSUtil.round(Math.abs(weight - theoretWeight), 1) + " lb " + (more ? res1.getString("too_much") : res1.getString("too_less")) + "." + "\n" + res1.getString("msgContinue"), res1.getString("Warning"), JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.YES_OPTION)
                    return true;
                else
                    return false;
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return true;
    }

    private boolean canEnableWeightButton() {
        // In mode 2 with weighing certification, an existing weighing sequence number blocks the
        // weight button. A null or empty number does not.
        if (getMode() == 2 && weighingCertification && weighingSequencenr != null && !weighingSequencenr.equals(""))
            return false;
        return true;

    }

    public boolean isCalledFromGrid() {
        return calledFromGrid;
    }

    protected void actionGenerateAndPrintInvoices() {
        PackingNote pn = (PackingNote) getCurrentObject();
        if (pn == null) return;
        // A note that does not have status code "30" is first saved, processed and printed with
        // processAlways. If that step is refused, no invoice is generated.
        if (pn.getStatus() != null && !pn.getStatus().getCode().equals("30")) {
            boolean checkDirectInv = actionPrintPressed(true);
            if (!checkDirectInv) return;
        }
        ArrayList notes = new ArrayList();
        notes.add(pn);
        try {
            // The all-services invoice works per customer, frequency, date and stop. The stop
            // number is copied from the note onto its stop first. The other path invoices just
            // this note.
            if (isDirectInvoiceAllServices) {
                if (pn.getStop() != null)
                    pn.getStop().setStopNumber(pn.getStopNumber());
                RouteStop routeStop = new RouteStop();
                routeStop.setRoute(pn.getRoute());
                new GenerateDirectInvoiceAllServicesDeliveryNoteThread(this, "DeliveryNote", pn.getCustomer().getNumber(), pn.getCustomer().getInvoiceFrequency(), pn.getDeliveryDate(), pn.getInvoiceBU(), pn.getRouteControl(), routeStop, pn.getStop()).start();
            } else
                new GenerateDirectInvoicesFromDeliveryNoteThread(this, getParentFrame(), notes, true, pn.getDeliveryDate(), "DeliveryNote", -1, -999L, true).start();
        } catch (RemoteException e) {
            ExceptionHandler.handleWithDialog(e, "Error");
        }

    }

    protected void printContainerStickers() {
        // Only one stickers dialog is kept open. The previous one is disposed before a new one is
        // made.
        if (printContainerStickerDialog != null)
            printContainerStickerDialog.dispose();
        PackingNote po = (PackingNote) getCurrentObject();
        if (po == null) return;
        // A note without a department passes -1 as the department id.
        printContainerStickerDialog = new PrintContainerStickersDialog(getParentFrame(), po.getRoute(), po.getCustomer(), po.getStop(), po.getDeliveryDate(), po.getDistributionPoint(), po.getID(), po.getDepartment() != null ? po.getDepartment().getID() : -1L);
        printContainerStickerDialog.setRunContainerStickerReport(true);
    }

    protected void linkedNotes() {
        // Only one linked notes dialog is kept open at a time.
        if (linkedNotesDialog != null)
            linkedNotesDialog.dispose();
        PackingNote po = (PackingNote) getCurrentObject();
        if (po == null) return;
        linkedNotesDialog = new LinkedNotesDialog(this, po);

    }

    protected void actionCopyDeliveryNote() {
        // Any earlier copy dialog is disposed before a new one opens.
        if (copyDeliveryNoteDialog != null)
            copyDeliveryNoteDialog.dispose();
        copyDeliveryNoteDialog = new CopyDeliveryNoteForm(getParentFrame(), this);
    }

  protected void makePrintAdressStickerAction() {
    Customer cust = srfCustomer.getSelectedCustomer();
    java.util.HashSet deliveryPoints = new java.util.HashSet();
    deliveryPoints.add(cmbDeliveryPoint.getSelectedItem());

    if (getParentDataEntryForm() instanceof JDataEntryPanel)
      new PrintCustomerAddressStickerForm(((JDataEntryPanel) getParentDataEntryForm()).getParentFrame(),
                                          ((JDataEntryPanel) getParentDataEntryForm()).getParentFrame().getTitle(),
                                          cust, deliveryPoints);

    if (getParentDataEntryForm() instanceof JDataEntryDialog)
      new PrintCustomerAddressStickerForm( (JDataEntryDialog) getParentDataEntryForm(),
                                          ( (JDataEntryDialog) getParentDataEntryForm()).getTitleForm(),
                                          cust, deliveryPoints);
  }

  public void setInvoiceHeaderShortCut(ArrayList<InvoiceHeader> invoices) {

    try {

      // The shortcut is first set to a placeholder header with ID 0, so it is non-null even when
      // there is no current note or the list is empty; processFinished then takes its "clear"
      // branch rather than querying the server.
      invoiceHeaderShortCut = new InvoiceHeader(0L);
      PackingNote pn = (PackingNote) getCurrentObject();
      if (pn == null) {
        return;
      }

      // Only the first invoice in the list is kept as the shortcut; the button is re-enabled when
      // none are found.
      if (invoices != null && invoices.size() > 0) {
        invoiceHeaderShortCut = invoices.get(0);
        pn.setInvoiceHeaderShortCut(invoiceHeaderShortCut);
        btnInvoices.setEnabled(false);
      }
      else {
        btnInvoices.setEnabled(true);
      }
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }

  }

   /**
    * Runs when the invoice process ends. If no shortcut was set earlier, the invoices for this
    * note are fetched and the first one becomes the shortcut, disabling the invoices button; if a
    * shortcut was already set it is cleared instead, so the next finish fetches again.
    */
   public void processFinished() {

    try {

     if (invoiceHeaderShortCut == null) {
       PackingNote pn = (PackingNote) getCurrentObject();
       if (pn == null) {
         return;
       }
       ArrayList notes = new ArrayList();
       notes.add(pn);
       ArrayList invoices = ProxyAppServer.getInstance().getBillingMgr().getInvoicesToPrintForDeliveryNotes(notes);
       if (invoices != null && invoices.size() > 0) {
         invoiceHeaderShortCut = (InvoiceHeader) invoices.get(0);
         pn.setInvoiceHeaderShortCut(invoiceHeaderShortCut);
         btnInvoices.setEnabled(false);
       }
       else {
         btnInvoices.setEnabled(true);
       }
     }
     else {
       invoiceHeaderShortCut = null;
     }
   }
   catch (Exception e) {
     ExceptionHandler.handle(e);
   }
  }

  /**
   * The invoices button stays disabled while the process runs and is re-enabled only by
   * processFinished when no invoice is found.
   */
  public void processStarted() {
    btnInvoices.setEnabled(false);

  }

  public boolean areDeliveryScansAvailable() {

    PackingNote pn = (PackingNote) getCurrentObject();

    if (pn == null) {
      return false;
    }

    // -1 is passed when the note has no route control, while a missing stop is passed as 0; the
    // two defaults differ and each must stay as the server call expects it.
    long routeControlID = -1;
    if (pn.getRouteControl() != null) {
      routeControlID = pn.getRouteControl().getID();
    }

    long stopID = 0;
    if (pn.getStop() != null) {
      stopID = pn.getStop().getID();
    }

    try {
    // A NullPointerException from any missing header reference (process BU, customer, distribution
    // point, delivery point, workstation department) is treated as "no scans available" rather
    // than reported; only other exceptions reach the handler.
    return ProxyAppServer.getInstance().getDeliveryMgr().
                      areDeliveryScansAvailable(pn.getID(),   //lPackingNoteID
                                            pn.getProcessBU().getID(),
                                            pn.getCustomer().getID(),//iCustomerID
                                            pn.getDistributionPoint().getID(), //iDistributionPointID
                                            pn.getDeliveryPoint().getID(), //iDeliveryPointID
                                            routeControlID,
                                            stopID,
                                            workStation.getAddOutscans() == 2 ? -1 : workStation.getPlantDepartment().getID(),
                                            ABSUtil.fromDateToLong(pn.getDeliveryDate()),
                                            !pn.isEmptyPackingNote() && invBu != null ? invBu.getID() : -1
                                            );

  } catch (NullPointerException npe) {
    return false;
  } catch (Exception e) {
    ExceptionHandler.handle(e);
  }

  return false;
  }

  @Override
  public void clearAllFields() {
    // The business unit selections are read before the superclass clear and set back afterwards,
    // so clearing the form does not lose them.
    BusinessUnit buproc = (BusinessUnit)cmbBusinessUnit.getSelectedItem();
    BusinessUnit buinternal = (BusinessUnit)cmbBusinessUnitInternal.getSelectedItem();

    super.clearAllFields();

    pnCustomer = null;

    cmbDepartment.removeAllItems();
    cmbDistributionPoint.removeAllItems();
    cmbDeliveryPoint.removeAllItems();
    cmbRoute.removeAllItems();
    // Refreshes the route display after the route list is emptied so no stale route stays shown.
    redisplaySelectedRoute();

    // keep the business unit selections across the clear
    cmbBusinessUnit.setSelectedItem(buproc);
    cmbBusinessUnitInternal.setSelectedItem(buinternal);
  }

  @Override
  public void reinitialize() {
    super.reinitialize();

    srfCustomer.resetPreviousCustomer();
    dfDeliveryDate.initializeDeliveryCalendarCache();
    dfDeliveryDate.resetCustomerDepartmentAndDistributionPoint();

    if (recordEmployee) {
        try {
          allowSecretEmplyeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
        }
        catch (Exception e) {
          ExceptionHandler.handle(e);
        }
        if (allowSecretEmplyeeNumber) {
          srfEmployee.setAllowAsterix(true);
          srfEmployee.setSearchable(false);
        }
        else {
          srfEmployee.setAllowAsterix(false);
          srfEmployee.setSearchable(true);
        }

        try {
          systemUserEmployee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();
        }
        catch (Exception e) {
          ExceptionHandler.handle(e);
        }
        if (getMode() == 1 && systemUserEmployee != null) {
        }
    }

  }

  protected void actionShowContainers() {
    if(dialog1 != null)
    dialog1.dispose();
   dialog1 = new CompletnessContainer(getParentFrame(), this, srfCustomer.getSelectedCustomer().getID());
   dialog1.setVisible(true);
   dialog1.requestFocus();

}

/**
 * Updates the container counters only when both container recording and the completeness module
 * are on. Example: 5 containers on the note with server differences 2 and 3 show out 5, difference
 * 5 and in 10; the containers button is enabled only when the second difference is above 0.
 */
public void fillContainerScanInformation() {

  if (!containerRecording || !containerCompletnessModule) {
    return;
  }
  //check if customer has entry in CUSTOMER table and that he has to check containers
  Customer customer = srfCustomer.getSelectedCustomer();
  if (customer == null) {
    txtScannedIn.setText("");
    txtScannedOut.setText("");
    txtDifference.setText("");
    btnShowContainers.setEnabled(false);
    return;
  }
  // The lookup result is ignored; only whether it throws matters. A customer without a row flagged
  // COMPLETNESSCHECKCONTAINER = Y makes it throw, which blanks the counters and disables the
  // button.
  try {
    ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
        "CUSTOMER",
        "CUSTOMER_ID",
        "CUSTOMER_ID",
        Long.valueOf(customer.getID()),
        "COMPLETNESSCHECKCONTAINER",
        "Y");
  }
  catch (Exception e) {
    txtScannedIn.setText("");
    txtScannedOut.setText("");
    txtDifference.setText("");
    btnShowContainers.setEnabled(false);
    return;
  }

  int scannedOut = 0;
  int difference1 = 0;
  int difference2 = 0;
  ArrayList containers = weightsTable != null?weightsTable.getTableModel().getDataArray():null;
  ArrayList excludeContainers = null;
  if (containers != null) {
    scannedOut = containers.size();
    // In mode 1 the containers already in the table are sent as exclusions so the server does not
    // count them again; otherwise the exclusion list stays null.
    if (getMode() == 1) {
      for (Iterator it = containers.iterator(); it.hasNext(); ) {
        if (excludeContainers == null) {
          excludeContainers = new ArrayList();
        }
        excludeContainers.add(((PackingNoteContainer) it.next()).getContainer().getPrimaryID());
      }
    }
  }
  try {
    ArrayList differences = ProxyAppServer.getInstance().getDeliveryMgr().
        getContainersDifferenceForDeliveryNote(
            customer.getID(),
            excludeContainers);
    // The server list is read as two Integers at positions 0 and 1; if it is null both differences
    // stay 0.
    if (differences != null) {
      difference1 = ( (Integer) differences.get(0)).intValue();
      difference2 = ( (Integer) differences.get(1)).intValue();
    }
  }
  catch (Exception e) {
    ExceptionHandler.handle(e);
  }
  txtScannedOut.setText(scannedOut + "");
  txtDifference.setText(difference1 + difference2 + "");
  txtScannedIn.setText(scannedOut + difference1 + difference2 + "");
  btnShowContainers.setEnabled(difference2 > 0);
}

/**
 * True only when the note's status is the in-progress status and at least one line has delivered
 * an amount greater than or equal to what was to be delivered. A note without status gives false.
 */
private boolean verifyFinishedPacking() {
   ArrayList ar = deliveryNoteLinesTable.getTableModel().getDataArray();
        Iterator it = ar.iterator();
        boolean hasDelivMoreThanOrdered = false;
        while (it.hasNext()) {
          PackingNoteLine pnl = (PackingNoteLine) it.next();

          if (pnl.getDeliveredAmount() >= pnl.getToBeDeliveredAmount()) {
            hasDelivMoreThanOrdered = true;
          }
        }
        try {
          if (((PackingNote) getObject()).getStatus() == null) {
            return false;
          }
          return ( ( (PackingNote) getObject()).getStatus().getID() == inProgressStatus.getID() &&
                  hasDelivMoreThanOrdered);
        }
        catch (Exception ex) {
          ExceptionHandler.handle(ex);
        }
      return false;

  }

  /**
   * Adds the given IDs to the kept list, skipping any already present, so the list never holds
   * duplicates. The list is created on first use.
   */
  public void storeDelVarAdded(ArrayList delvar) {
    Iterator it = delvar.iterator();
    if (delVarAdded == null)
      delVarAdded = new ArrayList();
    while (it.hasNext()) {
      Long delID = (Long)it.next();
      if (delVarAdded.contains(delID) == false)
        delVarAdded.add(delID);
    }

  }

  /**
   * Replaces the list with a new empty one, so getDelVarAdded returns an empty list, not null,
   * after this call.
   */
  public void restoreDelVarAdded() {
    delVarAdded = null;
    delVarAdded =new ArrayList();
  }

  public ArrayList getDelVarAdded() {
    return delVarAdded;
  }

  /**
   * Pending edits are ended and the note is validated and stored before the scan dialog opens; a
   * failed validation stops here so the dialog never opens on an invalid note. A store failure is
   * only reported and the dialog still opens.
   */
  public void actionMultiReadScan() {
    if (isSomethingChanged()) {
      deliveryNoteLinesTable.cancelEditing();
      if (!validateObject(true)) {
        return;
      }
      try {
        store();
      }
      catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
    }


    // Any earlier scan dialog is disposed first so only one stays open.
    if (multiReadScanDialog != null)
      multiReadScanDialog.dispose();
    multiReadScanDialog = new MultiReadScanForDeliveryNoteDialog(getParentFrame(), this, srfCustomer.getSelectedCustomer());

    PackingNote pn = (PackingNote) getCurrentObject();
    try {
      updatePoInfo(pn);
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
  }

  /**
   * Sets the current object directly, bypassing any field mapping the normal setter would do.
   */
  public void setCurrentObjectNoMapping(PersistentObject currentObject) {
    this.currentObject = currentObject;
  }

  public DeliveryNoteLinesTable getDeliveryNoteLinesTable() {
    return deliveryNoteLinesTable;
  }

  /**
   * With no parent form the table takes this form's access level; with a parent at access level 0
   * the table is set to 0 as well. Every action button is then disabled, each null-checked because
   * not every button is always created.
   */
  public void enableDeliveryLinesTableDisableForm() {

    if (getParentDataEntryForm() == null) {
      getDeliveryNoteLinesTable().setAccessLevel( getAccessLevel());
    } else if (getParentDataEntryForm().getAccessLevel() == 0) {
       getDeliveryNoteLinesTable().setAccessLevel(0);
    }

    btnPrevScreen.setVisible(false);

    if (btnPrint != null) {
      btnPrint.setEnabled(false);
    }

    if (btnShowContainers != null) {
      btnShowContainers.setEnabled(false);;
    }
    if (btnOutScanPool != null) {
      btnOutScanPool.setEnabled(false);
    }
    if (btnAddOutScans != null) {
      btnAddOutScans.setEnabled(false);
    }
    if (btnPrintAddressStickers != null) {
      btnPrintAddressStickers.setEnabled(false);
    }
    if (btnCopyDeliveryNote != null) {
      btnCopyDeliveryNote.setEnabled(false);
    }
    if (btnInvoices != null) {
      btnInvoices.setEnabled(false);
    }

    if (btnPrintContainerStickers != null) {
      btnPrintContainerStickers.setEnabled(false);
    }

    if (btnLinkedNotes != null) {
      btnLinkedNotes.setEnabled(false);
    }

    if (btnDeliveryNoteBox != null) {
      btnDeliveryNoteBox.setEnabled(false);
    }

    if (btnUndoOutScan != null) {
      btnUndoOutScan.setEnabled(false);
    }

  }

  public void afterSelectingCustomer(Customer customer) {
    if (customer != null) {
    cmbBusinessUnit.setEnabled(false);
    cmbBusinessUnitInternal.setEnabled(false);
    }
  }

  /**
   * An invoice business unit that carries only an ID has its code and description loaded from the
   * server before being kept; if that load fails the bare unit is kept. The route is refreshed
   * last, after the units are set.
   */
  public void setBusinessUnits(BusinessUnit processBu, BusinessUnit internalBu, BusinessUnit invoiceBu) {
    try {
      if (invoiceBu != null && invoiceBu.getCode() == null) {
        invoiceBu = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitCodeAndDesc(invoiceBu.getID());
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    invBu = invoiceBu;

    if (txtProcessingBU1 != null && processBu != null) {
      txtProcessingBU1.setText(processBu.getCode() + " / " + processBu.getDescription());
      txtProcessingBU2.setText(processBu.getCode() + " / " + processBu.getDescription());
    }
    if (txtCurrentBU1 != null && internalBu != null) {
      txtCurrentBU1.setText(internalBu.getCode() + " / " + internalBu.getDescription());
      txtCurrentBU2.setText(internalBu.getCode() + " / " + internalBu.getDescription());
    }
    setRoute();
  }

  /**
   * The note must not be null; its number is read directly.
   */
  public void setPackingNote(PackingNote pn) {

    srfNumber.setPersistentObject(pn);
    txtNoteNumber.setText(Long.toString(pn.getNoteNumber()));
  }

  /**
   * Returns -1 when no note is loaded.
   */
  public long getPackingNoteNumber() {
    return (PackingNote) getObject() != null ? ( (PackingNote) getObject()).
        getNoteNumber() : -1;
  }

  // Sets stop and routeControl of this packing note.
  public void setStopAndRouteControl(PackingNote pn) {

    stop = pn.getStop();
    stopNumber = pn.getStopNumber();
    routeControl = pn.getRouteControl();
  }

  /**
   * Does nothing unless settlement is active. prevRoute keeps the same route from being handled
   * twice; it is reset to null whenever the selection is cleared, so picking that route again asks
   * once more.
   */
  public void actionRouteSelected() {

    if (!isSettlementActive) {
      return;
    }

    if (srfCustomer.getSelectedCustomer() == null) {
      cmbRoute.removeAllItems();
      redisplaySelectedRoute();
      return;
    }

    if (!hasCustomerRouteStops) {
      cmbRoute.removeAllItems();
      cmbRoute.setSelectedItem(null);
      redisplaySelectedRoute();
      prevRoute = null;
      return;
    }
    
    if (cmbRoute.getSelectedItem() == null) {
      return;
    }

    Route route = (Route) cmbRoute.getSelectedItem();

    if (route.equals(prevRoute)) {
      return;
    }

    prevRoute = route;

    try {

      Stop stop = ProxyAppServer.getInstance().getDeliveryMgr().getStopForCustomerForRoute(
          srfCustomer.getSelectedCustomer().getID(),
          route.getID(),
          ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));

      // A stop whose services value is 1 asks for confirmation; answering No clears the route
      // selection.
      if (stop != null && stop.getServices() == 1) {
        int opt = JOptionPane.showConfirmDialog(this,
                                                        res.getString("msgExcludeRegular1") + " " +
                                                        res.getString("msgExcludeRegular2") + " " +
                                                        stop.getStopNumber() + " " +
                                                        res.getString("msgExcludeRegular4"),
                                                        res.getString("msgQuestion"),
                                                        JOptionPane.YES_NO_OPTION);

        if (opt == JOptionPane.NO_OPTION) {
          cmbRoute.setSelectedNullItem();
          redisplaySelectedRoute();
          prevRoute = null;

        }
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
  }

public void initSignedField() {
 setSignedAction(false);
 signed = false;
}

/**
 * Fills the business unit lists only once; a non-empty processing list means they are already
 * filled. Without internal calculation the current unit is added as an extra item and selected.
 */
protected void headerControlDefaults() {
  if (cmbBusinessUnit.getItemCount() > 0) {
    return;
  }

  if (hasInternalCalc) {
  cmbBusinessUnit.refresh();
  cmbBusinessUnit.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
  }
  else {
    cmbBusinessUnit.refreshExtraObjectAndSelect(ABSSettings.getCurrentBusinessUnit());
  }

  cmbBusinessUnitInternal.refresh();
}

/**
 * With internal calculation, saved selections are loaded first and the internal unit is cleared
 * only when nothing was saved; its change handler runs before the processing one.
 */
public void restoreDefaultSelections() {

  if (hasInternalCalc) {
    boolean alreadySaved = loadSelections();
    if(!alreadySaved) {
      cmbBusinessUnitInternal.setSelectedNullItem();
    }
    internalBusinessUnitChanged();
  }
  processingBusinessUnitChanged();

  dialogOpenedIndividually = true;
}

    /**
     * Restores the saved business-unit choices from the per-user properties file. Returns false
     * when the file is missing or cannot be read, leaving the combo boxes untouched. Returns true
     * even when hasInternalCalc is false and nothing is applied.
     */
    private boolean loadSelections(){
        File f = new File( getSaveSelFileName());
        boolean exists = (f.isFile() && f.exists());
        if (!exists){
            return false;
        }
        Properties props = new Properties();
        FileInputStream fio = null;
        try{
            fio = new FileInputStream( getSaveSelFileName());
            props.load(fio);
        } catch (Exception e  ) {
            return false;
        } finally{
            try {
                if (fio != null) {
                    fio.close();
                }
                fio = null;
            } catch (IOException e1) {}
        }
        // Each combo falls back to its current selection's ID (or -1 when nothing is selected)
        // when the key is absent or not a number, so a partial file only changes the units it
        // names.
        long id = -1;
        if(hasInternalCalc){
        	id = cmbBusinessUnit.getSelectedItem() != null ? ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID() : -1;
        	cmbBusinessUnit.setSelectedItem(new BusinessUnit(readLongProperty(props, "cmbBusinessUnitSavedValue", id)));
        	id = -1;
        	id = cmbBusinessUnitInternal.getSelectedItem() != null ? ((BusinessUnit) cmbBusinessUnitInternal.getSelectedItem()).getID() : -1;
        	cmbBusinessUnitInternal.setSelectedItem(new BusinessUnit(readLongProperty(props, "cmbBusinessUnitInternalSavedValue", id)));
        }
        return true;

    }

    private long readLongProperty(Properties props, String propertyName, long defaultValue){
        return ABSUtil.toLong(props.getProperty(propertyName), defaultValue);
    }

    /**
     * Writes the selections only when hasInternalCalc is set and at least one unit is chosen. An
     * unselected unit has its key omitted, so loading keeps whatever that combo already shows. The
     * file is overwritten, not merged.
     */
    public void saveDefaultSelections(){
        Properties props = new Properties();
        long idProc = -1;
        long idInternal = -1;
        if(hasInternalCalc){
	        idProc = cmbBusinessUnit.getSelectedItem() == null ? -1 : ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID();
	        idInternal = cmbBusinessUnitInternal.getSelectedItem() == null ? -1 : ((BusinessUnit) cmbBusinessUnitInternal.getSelectedItem()).getID();
            if(idProc == -1 && idInternal == -1){
                return;
            }
            if(idProc != -1) props.setProperty("cmbBusinessUnitSavedValue", String.valueOf(idProc));
            if(idInternal != -1) props.setProperty("cmbBusinessUnitInternalSavedValue", String.valueOf(idInternal));
            FileOutputStream fos = null;
            try{
                fos = new FileOutputStream( getSaveSelFileName());
                // The header comment holds the save time. The load step ignores it.
                props.store(fos, "" + new Timestamp(System.currentTimeMillis()));
            } catch(Exception e){
                e.printStackTrace();
            } finally{
                try {
					if (fos != null) {
						fos.close();
					}
                    fos = null;
                } catch (IOException e1) {}
            }
        }
    }

    private String getSaveSelFileName() {
        return MainFrame.getFolders().getUserConfigFolder() + "deliveryNotes.properties";
    }

    
    /**
     * With no selection the filter gets 0, not -1, unlike the saved-selection methods. Which
     * customer filter applies depends on hasInternalCalc.
     */
    private void processingBusinessUnitChanged(){
    	long id = 0;
    	if(cmbBusinessUnit != null && cmbBusinessUnit.getSelectedItem() != null)
    		id = ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID();
    	if(!hasInternalCalc)
    		srfCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(id);
    	else
    		srfCustomer.setFilterCustActivitiesProcessingBU(id);
    }

    private void internalBusinessUnitChanged(){
    	long id = 0;
    	if(cmbBusinessUnitInternal != null && cmbBusinessUnitInternal.getSelectedItem() != null)
    		id = ((BusinessUnit) cmbBusinessUnitInternal.getSelectedItem()).getID();
    	srfCustomer.setFilterCustActivitiesInternalProcessBU(id);
    }

    
    /**
     * The route is cleared first so that setSelectedItem has to select again. A negative index
     * afterwards means the route is not in the combo's list, so it is added as an extra entry and
     * selected.
     */
    private void displayRoute(Route route) {
        if(route != null){
        	cmbRoute.setSelectedNullItem();
        	cmbRoute.setSelectedItem(route);
        	if(cmbRoute.getSelectedIndex()<0){
        		cmbRoute.refreshExtraObjectAndSelect(route);
        	}        	
        	txtRoute.setText(String.valueOf(route.getRouteNumber()), route.getDescription());
        }else{        	
        	cmbRoute.setSelectedItem(null);
        	txtRoute.setText("");
        }
	}

    /**
     * True only when the note may be left as empty: full access, not reached by copying, no lines
     * and no weights, status neither "30" nor "40". With finalizeDNwithoutLines equal to 2, a note
     * linked to a negative delivery variation that has no to-be-delivered amount does not count as
     * empty.
     */
    public boolean checkNoteEmptyForExit(){    	
		PackingNote pn = (PackingNote) getObject();
    	return (hasFullAccess() && !fromCopyDeliveryNote && isPackingNoteEmpty() && !packingNoteHasWeigths() 
    			&& !pn.getStatus().getCode().equals("30") 
    			&& !pn.getStatus().getCode().equals("40") 
    			&& !(finalizeDNwithoutLines == 2 && isNegativeDeliveryVariationLinkedToPN(pn.getID()) && !packingNoteHasToBeDeliveredAmount())); 
    }

	public Status getCancelStatus() {
		return cancelStatus;
	}

	/**
	 * Refuses to open while table edits are unsaved or no packing-note line is selected. Any
	 * earlier dialog is destroyed and disposed before a new one replaces it. The dialog type
	 * follows the selected line's product pack type: 2 opens the OR/packs variant, every other
	 * value opens the pool/non-pool variant.
	 */
	protected void actionUndoOutScan() {
		try {
			Object line = deliveryNoteLinesTable.getSelectedObject();
			if (getDeliveryNoteLinesTable().getTableModel().isAnythingEdited()) {
				JOptionPane.showMessageDialog(this, res.getString("msgPleaseSaveFirst"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (line == null || !(line instanceof PackingNoteLine)) {
				JOptionPane.showMessageDialog(this, res.getString("msgNoLineSelected"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			PackingNoteLine selectedLine = (PackingNoteLine) line;

		
			if (dlgUndoOutScan != null) {
				dlgUndoOutScan.actionDestroy();
				dlgUndoOutScan.dispose();
			}
			if (selectedLine.getProduct().getPackType() == 2) {
                    dlgUndoOutScan = new UndoOutScanORPacksDialog(getParentFrame(), this, (PackingNote) getCurrentObject());
                }
             else { 
               	    dlgUndoOutScan = new UndoOutScanPoolAndNonPoolDialog(getParentFrame(), this, (PackingNote) getCurrentObject());
               }
          
			dlgUndoOutScan.setLocationRelativeTo(this);
			dlgUndoOutScan.setVisible(true);
			dlgUndoOutScan.requestFocusOnScanField();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailedToOpenMoveDialog"));
		}
	}

	public boolean isParcelChangedAction() {
		return parcelChangedAction;
	}

	public void setParcelChangedAction(boolean parcelChangedAction) {
		this.parcelChangedAction = parcelChangedAction;
	}

	
	/**
	 * Only notes with origin 14 count, and only when hasCustomerPackingNote is set. Returns false
	 * when no note is loaded.
	 */
	public boolean isCustomerPackingNote() {
		PackingNote pn = (PackingNote) getObject();
		if (pn == null) {
			return false;
		}
		if (hasCustomerPackingNote && pn.getOrigin() == 14) {
			return true;
		}
		return false;
	}

	
	/**
	 * Notes with origin 6 or 13 are excluded. Returns false when no note is loaded.
	 */
	public boolean isRowSelectedForProcess() {
		PackingNote pn = (PackingNote) getObject();
		if (pn == null) {
			return false;
		}
		if (pn.getOrigin() != 6 && pn.getOrigin() != 13) {
			return true;
		}
		return false;
	}

	
	/**
	 * Passing true hides the navigation and out-scan buttons. Passing false does not show them
	 * again.
	 */
	public void setCalledFromOutscanMultiRead(boolean b) {
		this.calledFromOutscanMultiRead = b;
		if (calledFromOutscanMultiRead) {
			btnNextNote.setVisible(false);
			btnAddOutScans.setVisible(false);
			btnOutScanPool.setVisible(false);
			btnUndoOutScan.setVisible(false);
		}
		
	}

	public void setUniqueItemScanInfo(UniqueItemScanInfo uniqueItemScanInfo) {
		this.uniqueItemScanInfo = uniqueItemScanInfo;
	}
}
