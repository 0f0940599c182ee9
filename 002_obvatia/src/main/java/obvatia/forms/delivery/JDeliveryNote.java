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
          status = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "20");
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


}
