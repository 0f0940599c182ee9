/*
 * Screen for receiving purchase order lines. A chosen order is reloaded from the server,
 * validated, and shown in two tabs. The first tab books the selected line into a stock room
 * through the ID-code panel and the row/location button. The second hands received goods straight
 * to work orders through issue dialogs. Shared fields carry the current order, the selected lines,
 * the default locations with their per-location quantities, and a snapshot that saves recomputing
 * locations. initialize must build the components before mapObjectToScreen fills them, and each
 * issue dialog's exit drains a queue of work order lines by calling actionIssueWO again.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockLabels;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dto.DTONumber;
import obvatia.dto.DTOPrintQueue;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.ABSSimpleFrame;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.scan.ConfirmPrintLabelDialog;
import obvatia.forms.scan.IssueGarmentsWODirectForm;
import obvatia.forms.scan.IssueGarmentsWOFromStockForm;
import obvatia.forms.scan.IssuePoolGarmentsDirectForm;
import obvatia.forms.scan.IssuePoolGarmentsFromStockForm;
import obvatia.forms.scan.IssueSalesItemsForm;
import obvatia.forms.scan.IssueStockDeliveryForm;
import obvatia.forms.scan.IssueWorkOrderForm;
import obvatia.forms.scan.JIssueGarments;
import obvatia.forms.scan.JIssuePoolItem;
import obvatia.forms.scan.JIssueStockDelivery;
import obvatia.forms.scan.JIssueWorkOrder;
import obvatia.forms.scan.JReturnToStock;
import obvatia.forms.scan.JSNIssueGarments;
import obvatia.forms.scan.JWOIssueGarments;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class JReceiveItemsPO extends JABSPresentationObject
{
  /**
   * Texts of this screen; the bundle is assigned in initialize, not at construction, so the
   * constructor's message lookups run before it is set.
   */
  private transient ABSResourceBundle res;
  /**
   * Second bundle, used only for the message shown when a work order is already being processed at
   * another workstation.
   */
  private transient ABSResourceBundle res2 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
  /**
   * Separator placed between the texts and numbers of the distribute-quantity confirmation in
   * checkDistributeQuantityOnMoreOrderlines.
   */
  private static String SPACE = " ";
  
  JLabel lblPurchaseOrder;
  JABSPurchaseOrderSearchField srfPurchaseOrder;

  JLabel lblSupplier;
  JABSCheckBox cbInternalOrder;
  JABSRedisplayField txtSupplier;
  
  JLabel lblStockroom;
  JABSRedisplayField txtStockroom;
  
  JLabel lblStatus;
  JABSRedisplayField txtStatus;
  
  JLabel lblCustomer;
  JABSRedisplayField txtCustomer;
  
  JABSTextArea txtRemark;
  private JABSRemarkExternalField efRemark;
  /**
   * Lines of the current order for the receive-into-stock tab; its selection drives
   * actionProductSelected and with it the ID-code panel and the row/location button.
   */
  PurchaseOrderLinesForReceiveTable productsTable;

  JLabel lblReasoncode;
  ReasonCodeComboBox cmbReasoncode;
  JABSCheckBox cbCustomerOwned;
  JABSCustomerSearchField srfCustomer;
  
  JLabel lblReference;
  JABSStringTextField txtReference;
  JLabel lblReferenceImmediateIssue;
  JABSStringTextField txtReferenceImmediateIssue;  
      
  JLabel lblRow;
  JABSRedisplayField txtRow;
  
  JLabel lblLocation;
  JABSRedisplayField txtLocation;
  
  JLabel lblArea;
  JABSRedisplayField txtArea;
  
  RowLocationButton btnRowLocation;
  JABSCheckBox cbTemporaryID;
  /**
   * Scan/generate panel for the receive tab, created through initializeIDCodesPanel so a subclass
   * can supply its own; its quantity and radio selection feed getQuantityEntered and
   * receiveItemsInStock.
   */
  protected MyAssignIDCodesPanel idCodesPanel;
      
  /**
   * Lines of the same order for the direct-issue tab; its selected row becomes polIssue and fills
   * workOrdersTable with the matching work order lines.
   */
  PurchaseOrderLinesForIssueTable productsIssueTable;
  WorkOrderLinesIssueTable workOrdersTable;
  JABSButton btnIssue;
  
  /**
   * Grade with priority 1, loaded once in the constructor; used for a receipt when no requested
   * grade is known, and passed to the row/location button as the grade to place.
   */
  QualityGrade gradeNew;
  StockRoom stockroom;
  /**
   * Snapshot of the last stock room, product, size, customer, owned flag and quantity for which
   * default locations were fetched; refreshRowLocationInfo skips the server round trip when
   * nothing in it changed, and afterAssignProducts clears it.
   */
  StockRoom previousStockRoom;
  Product product;
  Product previousProduct;
  SizeDefinition size;
  SizeDefinition previousSize;
  Customer customer;
  Customer previousCustomer;
  boolean previousCustomerOwned;
  /**
   * quantities and stockRoomLocationIDs are parallel lists: entry i of quantities goes into the
   * location at entry i of the IDs; checkToFitInLocation rebuilds both before each receipt.
   */
  ArrayList<Integer> quantities=new ArrayList<Integer>();
  ArrayList<Long> stockRoomLocationIDs = new ArrayList<Long>();
  ArrayList<StockRoomLocation> stockRoomLocations =new ArrayList<StockRoomLocation>();
  int previousQty;
  UniqueItem scannedUniqueItem;
  protected String scannedCode;
  /**
   * po is the order loaded from the server, and pol is the line selected in the receive tab; both
   * are replaced each time a row or order is picked.
   */
  PurchaseOrderHeader po;
  PurchaseOrderLine pol;
  /**
   * True when the current receipt is of unique items; set from the line in actionProductSelected
   * and from the panel's non-unique option in receiveItemsInStock.
   */
  boolean forUnique;
  /**
   * Value of the PRINTLABELRECEIVEONSTOCK setting; getLabelLayoutReceiveOnStock only acts on 1 and
   * 2.
   */
  int printLabels = 0;
  /**
   * Line selected in the direct-issue tab; its ID is handed to the issue forms and used to reload
   * the work order for issuing.
   */
  PurchaseOrderLine polIssue;
  private JTabbedPane tabbedPanel;
  /**
   * Tab index and line selections remembered when the order is reselected after a tab change, so
   * actionTabSelectionChanged can select the same line in the other tab.
   */
  private int prevSelTabIndex = -1;
  private PurchaseOrderLine polSelInProdTable;
  private PurchaseOrderLine polSelInProdIssueTable;
  /**
   * Issue forms and their dialogs are created on demand by createIssueDialog and mostly reused;
   * closeComports disposes them and sets the fields to null so the next issue builds fresh ones.
   */
  IssueGarmentsWODirectForm nonPoolDirectIssueForm;
  IssuePoolGarmentsDirectForm poolDirectIssueForm;
  IssueGarmentsWOFromStockForm nonPoolStockIssueForm;
  IssuePoolGarmentsFromStockForm poolStockIssueForm;
  private IssueStockDeliveryForm stockDeliveryForm;
  private IssueSalesItemsForm salesItemsForm;
  
  JDialog nonPoolDirectIssueDialog;
  JDialog poolDirectIssueDialog;
  JDialog nonPoolStockIssueDialog;
  JDialog poolStockIssueDialog;
  private JDialog stockDeliveryDialog;
  private JDialog salesItemsDialog;
  
  private IssueWorkOrderForm issueWorkOrderForm;
  private JDialog issueWorkOrderDialog;

  
  
  protected boolean isPrinterDefinedPerWorkStation;
  
  /**
   * Dialog kinds passed to createIssueDialog; IssueDialog switches on them to pick the form, its
   * title and which form's ports to open or close.
   */
  static final int ISSUE_DIALOG_GARMENTS_DIRECT = 0;
  static final int ISSUE_DIALOG_GARMENTS_STOCK = 1;
  static final int ISSUE_DIALOG_POOL_DIRECT = 2;
  static final int ISSUE_DIALOG_POOL_STOCK = 3;
  static final int ISSUE_DIALOG_STOCK_DELIVERY = 4;
  static final int ISSUE_DIALOG_SALES_ITEMS = 5;
  private static final int ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM = 6;
  
  /**
   * Work order claimed for this workstation by updateIssueAtWorkstation(wo, false) in
   * actionIssueWO; it is released with true on the next issue, when an issue dialog is hidden, and
   * in actionDestroy.
   */
  WorkOrder lastWorkOrder;
  boolean hasTransferStock;
  boolean fixedSystemSettingInternalPO;
  boolean fixedSystemSettingExternalPO;
  JDialog parentDialog;
  protected JLabel lblQualityGrade;
  protected QualityGradeComboBox cmbQualityGrade;
  int allowPartlyIssueIntPo;
  boolean useWorkOrderPicking;
  int settingSUPPLDELNOENTRYRECEIVEPO;
  int settingSHOWPOREMARKUPONRECEIPT;
  int settingSHOWWORESERVEDUPONRECEIPT;
  /**
   * Reset to Integer.MIN_VALUE whenever an order is selected.
   */
  protected int selectedRow = Integer.MIN_VALUE;
  /**
   * ID of the last order shown; the reference fields and the reason code are reset only when a
   * different order is selected, so re-selecting the same order after a receipt keeps what the
   * user entered.
   */
  long prevPOID = -1;
  boolean hasPRINTSTOCKRECEPTIONSTICKERS;  
  boolean hasPSPOOS;
  /**
   * Sticker settings of the current stock room for auto printing, taken from cachedStockLabels so
   * each stock room is asked for at most once per screen.
   */
  private ArrayList<StockLabels> stockLabels;
  private HashMap<Long, ArrayList<StockLabels>> cachedStockLabels = new HashMap<Long, ArrayList<StockLabels>>();
  /**
   * Map of scanned codes to IDs kept for the screen.
   */
  HashMap<String, Long> scannedItems = new HashMap<String, Long>();
  boolean isCustomerSMG;
  /**
   * IDs stay -1 unless the configured reason code is found; rCodeInt and rCodeExt are the objects
   * preselected for internal and external orders.
   */
  long reasonCodeIntID = -1;
  long reasonCodeExtID = -1;
  ReasonCode rCodeInt, rCodeExt;
  String reasonCodeInt = null;
  String reasonCodeExt = null;
  final Dimension DIM3 = new Dimension(200, 38);
  JABSButton btnShowWorkOrderReservations;
  StockRoomWorkorderReservationsForm formWorkOrders;
  
  boolean hasKardexShuttle;
  int settingExpToReceiveFromPO2Kardex;
  int useStockRoomLocationArea;
  public PurchaseOrdersInProgressStatusControlTable poInProgressTable;
  private boolean actionProductIssueSelected = false;
  
  /**
   * Queue of work order lines selected for issue; actionIssueWO handles and removes the head, and
   * each dialog's actionExit calls it again until the queue is empty or the user stops.
   */
  ArrayList selectedWOLs = null;
  
  
  /**
   * Reads the settings and module flags this screen needs; each read sits in its own try so one
   * failing setting leaves its default and the others still load.
   */
  public JReceiveItemsPO()
  {
    try
    {
      this.gradeNew = ProxyAppServer.getInstance().getGarmentMgr().getQualityGradeForPriority(1);
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    try
    {
      // Failure here shows a dialog but leaves printLabels at 0, which disables label layout
      // selection.
      this.printLabels = ProxyAppServer.getInstance().getIntegerSettingValue("PRINTLABELRECEIVEONSTOCK");
    }
    catch (Exception e)
    {
      ExceptionHandler.handleWithDialog(e, "");
    }
    // Label layouts are only chosen for a receipt when some printer is defined per workstation for
    // this workstation.
    this.isPrinterDefinedPerWorkStation = ProxyAppServer.getInstance().getApplicationAccessHelperMgr().isAnyPrinterDefinedPerWorkStation(ABSSettings.getWorkstationSettings().getID());
    try
    {
      this.allowPartlyIssueIntPo = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWPARTLYISSUEINTPO");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    try
    {
      this.useWorkOrderPicking = ProxyAppServer.getInstance().getBooleanSettingValue("USEWORKORDERPICKING");
    }
    catch (Exception e)
    {
      // Without the setting, work order picking counts as off, which lets the quality grade combo
      // be enabled.
      this.useWorkOrderPicking = false;
      ExceptionHandler.handleWithLogOnly(e, "");
    }
    
    this.hasPRINTSTOCKRECEPTIONSTICKERS = false;
    try
    {
      // Missing or failing module lookups count as not licensed.
      this.hasPRINTSTOCKRECEPTIONSTICKERS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRINTSTOCKRECEPTIONSTICKERS");
    }
    catch (Exception ex)
    {
      this.hasPRINTSTOCKRECEPTIONSTICKERS = false;
    }
    
    this.hasPSPOOS = false;
    try
    {
      this.hasPSPOOS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PSPOOS");
    }
    catch (Exception ex)
    {
      this.hasPSPOOS = false;
    }
    
    try {
      this.reasonCodeInt = ProxyAppServer.getInstance().getStringSettingValue("REASONCODEFORINTERNALPO");
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, res.getString("errReasonCodeForInternalPO"));
    }
    // The code is only resolved to a reason code ID when the setting has a value; the lookup reads
    // REASONCODE_ID from table REASONCODE by its CODE column.
    if (this.reasonCodeInt != null) {
      try {
        this.reasonCodeIntID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", this.reasonCodeInt);
        this.rCodeInt = new ReasonCode(this.reasonCodeIntID);
      } catch (Exception ex) {
        ExceptionHandler.handleWithDialog(ex, res.getString("errFindingReasonCode") + " " + this.reasonCodeInt + " !");
      }
    }
    try {
      this.reasonCodeExt = ProxyAppServer.getInstance().getStringSettingValue("DEFAULTRCRECEIVEEXTPO");
      this.rCodeExt = new ReasonCode(this.reasonCodeExtID);
      
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, res.getString("errReadingSysSetting") + " " + "DEFAULTRCRECEIVEEXTPO");
    }
    // When the external setting names a code, its ID and object replace the earlier rCodeExt.
    if (this.reasonCodeExt != null) {
      try {
        this.reasonCodeExtID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", this.reasonCodeExt);
        this.rCodeExt = new ReasonCode(this.reasonCodeExtID);
      } catch (Exception ex) {
        ExceptionHandler.handleWithDialog(ex, res.getString("errFindingReasonCodeExt") + " " + this.reasonCodeExt + " !");
      }
    }
    
    try {
      // Both the KARDEXSHUTTLE module and EXPTORECEIVEFROMPO2KARDEX equal to 1 are needed before
      // actionPurchaseOrderSelected asks whether the transfer-to-storage button should be enabled.
      this.hasKardexShuttle = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KARDEXSHUTTLE");
    }
    catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Fail to check KARDEXSHUTTLE module!");
    }

    try {
      this.settingExpToReceiveFromPO2Kardex = ProxyAppServer.getInstance().getIntegerSettingValue("EXPTORECEIVEFROMPO2KARDEX");
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, res.getString("errSettingExpToReceiveFromPO2Kardex"));
    }
  }
  
  
  /**
   * Reads SUPPLDELNOENTRYRECEIVEPO, which defaults to 0 on failure. initialize, createScanPanel
   * and jbInit only build and place the reference fields when this value is above zero, so it has
   * to be read before initialize runs for those fields to exist.
   */
  protected void setSistemSettings_Modules()
    throws RuntimeException
  {
	this.settingSUPPLDELNOENTRYRECEIVEPO = 0;
    try {
        this.settingSUPPLDELNOENTRYRECEIVEPO = ProxyAppServer.getInstance().getIntegerSettingValue("SUPPLDELNOENTRYRECEIVEPO");
    } catch (Exception e) {
       ExceptionHandler.handleWithLogOnly(e, e.getMessage());
    }  
  }
  
  public void openComports()throws Exception
  {
    // Only the scanner of the visible tab is opened: the ID-code panel on the receive tab, or the
    // work order ID field on the issue tab when its receive option is 1.
    if (this.tabbedPanel.getSelectedIndex() == 0)
    {
      if (this.idCodesPanel != null) {
        this.idCodesPanel.openCOMPorts();
      }
    } else if ((this.tabbedPanel.getSelectedIndex() == 1) && 
      (this.productsIssueTable.rbPoReceiveOption.getSelectedValue() == 1) && 
      (this.productsIssueTable != null) && 
      (this.productsIssueTable.IDCodeFieldWO != null)) {  
    	this.productsIssueTable.IDCodeFieldWO.openComPorts();
    }
  }
  
  /**
   * Closes both scanners and tears down every issue dialog and form; the fields are nulled so
   * createIssueDialog builds new instances on the next issue instead of reusing disposed ones.
   */
  public void closeComports()
  {
    if (this.idCodesPanel != null) {
      this.idCodesPanel.closeCOMPorts();
    }
    if ((this.productsIssueTable != null) && 
      (this.productsIssueTable.IDCodeFieldWO != null)) {
      this.productsIssueTable.IDCodeFieldWO.closeComPorts();
    }
    
    // Each dialog is disposed before its form's actionDestroy runs, the same order used in
    // actionDestroy.
    if (this.nonPoolDirectIssueDialog != null) {
      this.nonPoolDirectIssueDialog.dispose();
    }
    if (this.nonPoolDirectIssueForm != null) {
      this.nonPoolDirectIssueForm.actionDestroy();
    }
    this.nonPoolDirectIssueDialog = null;
    this.nonPoolDirectIssueForm = null;
    if (this.nonPoolStockIssueDialog != null) {
      this.nonPoolStockIssueDialog.dispose();
    }
    if (this.nonPoolStockIssueForm != null) {
      this.nonPoolStockIssueForm.actionDestroy();
    }
    this.nonPoolStockIssueDialog = null;
    this.nonPoolStockIssueForm = null;
    if (this.poolDirectIssueDialog != null) {
      this.poolDirectIssueDialog.dispose();
    }
    if (this.poolDirectIssueForm != null) {
      this.poolDirectIssueForm.actionDestroy();
    }
    this.poolDirectIssueDialog = null;
    this.poolDirectIssueForm = null;
    if (this.poolStockIssueDialog != null) {
      this.poolStockIssueDialog.dispose();
    }
    if (this.poolStockIssueForm != null) {
      this.poolStockIssueForm.actionDestroy();
    }
    this.poolStockIssueDialog = null;
    this.poolStockIssueForm = null;
    if (this.stockDeliveryDialog != null) {
      this.stockDeliveryDialog.dispose();
    }
    if (this.stockDeliveryForm != null){
      this.stockDeliveryForm.actionDestroy();
    }
    this.stockDeliveryDialog = null;
    this.stockDeliveryForm = null;
    if (this.salesItemsDialog != null) {
      this.salesItemsDialog.dispose();
    }
    if (this.salesItemsForm != null){
    	this.salesItemsForm.actionDestroy();
    }
    this.salesItemsDialog = null;
    this.salesItemsForm = null;
    if (this.issueWorkOrderDialog != null) {
    	this.issueWorkOrderDialog.dispose();
      }
      if (this.issueWorkOrderForm != null){
      	this.issueWorkOrderForm.actionDestroy();
      }
      this.issueWorkOrderDialog = null;
      this.issueWorkOrderForm = null;
  }
  
  protected void mapObjectToScreen(PersistentObject obj)
  {
    // The database code is compared with the SMG customer code; when they match the reference
    // fields accept 16 characters instead of 20.
    this.isCustomerSMG = false;
    try {
      this.isCustomerSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
    } catch (Exception e) {
      this.isCustomerSMG = false;
    }    
    // The stock room and customer are kept in fields because refreshRowLocationInfo and
    // receiveItemsInStock read them later.
    this.po = ((PurchaseOrderHeader)obj);
    this.stockroom = this.po.getStockRoom();
    this.customer = this.po.getCustomer();
    this.txtSupplier.setText(this.po.getSupplier().getSupplierNumber() + "", this.po.getSupplier().getName());
    this.txtStockroom.setText(this.po.getStockRoom().getCode(), this.po.getStockRoom().getName());
    // Falls back to the factory description when the status has no description in the current
    // language.
    if (this.po.getStatus().getDescription(ABSSettings.getCurrentLanguage()) != null) {
      this.txtStatus.setText(this.po.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
    } else {
      this.txtStatus.setText(this.po.getStatus().getFactoryDescription());
    }
    // The internal-order box is checked only for order type 1 and is never editable here.
    this.cbInternalOrder.setSelected(this.po.getPurchaseorderType() == 1);
    this.cbInternalOrder.setEnabled(false);
    // A customer on the order checks customer-owned and fills the customer field; both controls
    // are then disabled, so receipts always follow the order's customer.
    if (this.po.getCustomer() != null) {
      this.txtCustomer.setText(this.po.getCustomer().getNumber() + "", this.po.getCustomer().getName());
      this.cbCustomerOwned.setSelected(true);
      this.srfCustomer.setPersistentObject(this.po.getCustomer());
    } else {
      this.txtCustomer.setText("");
      this.cbCustomerOwned.setSelected(false);
      this.srfCustomer.setPersistentObject(null);
    }
    // Remark mode 1 uses the read-only text area and mode 2 the external remark field; jbInit
    // creates only the one matching the setting, so other values show nothing.
    if (this.settingSHOWPOREMARKUPONRECEIPT == 1) { 
      this.txtRemark.setText(this.po.getRemark());
      this.txtRemark.setCaretPosition(0);
    } else if (this.settingSHOWPOREMARKUPONRECEIPT == 2) {
      this.efRemark.setText(this.po.getRemark());
      this.efRemark.setToolTipText(this.po.getRemark());
      this.efRemark.setCaretPosition(0);
    }
    
    this.cbCustomerOwned.setEnabled(false);
    this.srfCustomer.setEnabled(false);
    // Both tabs are filled from the same line list of the freshly loaded order.
    this.productsTable.populate(this.po.getAllPurchaseOrderLines());
    this.productsIssueTable.populate(this.po.getAllPurchaseOrderLines());
    // The grade combo is shown only for internal orders (type 1) and enabled only when the
    // TRANSFERSTOCK module is present and work order picking is off.
    this.lblQualityGrade.setVisible(this.po.getPurchaseorderType() == 1);
    this.cmbQualityGrade.setVisible(this.po.getPurchaseorderType() == 1);
    boolean isQualityGradeEnabled = (this.cmbQualityGrade.isVisible()) && (!this.useWorkOrderPicking) && (this.hasTransferStock);
    this.cmbQualityGrade.setEnabled(isQualityGradeEnabled);
    
    // Lot number stays off until a line is selected; actionProductSelected then enables it when
    // the product requires a lot.
    this.idCodesPanel.enableOrDisableLotNumber(false); 
    
    // Reference rules: only supplier type 0 gets an editable reference, and setting 2 also makes
    // it mandatory. Example: setting 2, type 0, empty field shows the placeholder text in the
    // not-null colour. Setting 1 leaves the field optional and clears a leftover placeholder so it
    // is not sent as a reference.
    if(this.settingSUPPLDELNOENTRYRECEIVEPO > 0){      	
    	this.txtReference.setEnabled(po.getSupplier().getSupplierType()==0); 
    	this.txtReference.setNotNull(po.getSupplier().getSupplierType() == 0 && (this.settingSUPPLDELNOENTRYRECEIVEPO == 2)); 
    	if(this.txtReference.isNotNull()){
    	    if((this.txtReference.getText() == null) || (this.txtReference.getText().isEmpty())){
    	    	this.txtReference.setText(this.txtReference.getNotNullText());
    	    	this.txtReference.setForeground(this.txtReference.getNotNullColor());
    	    }
    	}else{
    	   if(this.txtReference.getNotNullText().equals(this.txtReference.getText()))  this.txtReference.clearField();
    	}
    	this.txtReference.setNoOfChars(this.isCustomerSMG? 16 : 20);
    		
    	this.txtReferenceImmediateIssue.setEnabled(po.getSupplier().getSupplierType()==0); 
    	this.txtReferenceImmediateIssue.setNotNull(po.getSupplier().getSupplierType()==0 && (this.settingSUPPLDELNOENTRYRECEIVEPO == 2));
    	if(this.txtReferenceImmediateIssue.isNotNull()){
    	    if((this.txtReferenceImmediateIssue.getText() == null) || (this.txtReferenceImmediateIssue.getText().isEmpty())){
    	    	this.txtReferenceImmediateIssue.setText(this.txtReferenceImmediateIssue.getNotNullText());
    	    	this.txtReferenceImmediateIssue.setForeground(this.txtReferenceImmediateIssue.getNotNullColor());
    	    }
    	}else{
    	   if(this.txtReferenceImmediateIssue.getNotNullText().equals(this.txtReferenceImmediateIssue.getText())) this.txtReferenceImmediateIssue.clearField();
    	}
    	this.txtReferenceImmediateIssue.setNoOfChars(this.isCustomerSMG? 16 : 20);    	
    }
    // Sticker settings for the order's stock room are fetched here so receiveItemsInStock can
    // decide on auto printing without another server call.
    this.stockLabels = getStockLabels(this.po.getStockRoom().getID());
    actionsAfterInit();
  }
  
  /**
   * Returns the auto-print label settings of a stock room, caching them per ID. An ID of 0 or less
   * returns null and is not cached. A failed or empty server answer is stored as an empty list, so
   * that stock room is not asked again during the screen's life.
   */
  private ArrayList<StockLabels> getStockLabels(long stockroomId) {
    ArrayList<StockLabels> value = null;
    if (stockroomId <= 0L)
      return value;
    if (this.cachedStockLabels == null) {
      this.cachedStockLabels = new HashMap<Long, ArrayList<StockLabels>>();
    }
    Long key = Long.valueOf(stockroomId);
    value = this.cachedStockLabels.get(key);
    if (value != null) {
      return value;
    }try
    {
      value = ProxyAppServer.getInstance().getStockRoomMgr().getAutoPrintPerStockroom(stockroomId, "ReceiveItemsFromPO");
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    if (value == null) {
      value = new ArrayList<StockLabels>();
    }
    this.cachedStockLabels.put(key, value);
    return value;
  }
  
  /**
   * The persistence hooks do nothing: receipts and issues are written through the server calls in
   * receiveItemsInStock and the issue forms, not by storing this screen's object.
   */
  protected void mapScreenToObject(PersistentObject po) {}
  
  public PersistentObject load(long id) throws Exception
  {
    return null;
  }
  
  public void store() throws Exception {}
  
  public void create() throws Exception {}
  
  public void remove() throws Exception {}
  
  /**
   * Ctrl+R (key code 82 is KeyEvent.VK_R) opens the remark dialog when the external remark field
   * is in use; the method returns false in every case.
   */
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
  {
    int code = e.getKeyCode();
    if ((82 == code) && 
      (e.isControlDown()) && (this.settingSHOWPOREMARKUPONRECEIPT == 2)) {
      this.efRemark.openDialog();
    }
    return false;
  }
  
  protected void initialize()
  {
    // The bundle must be loaded before any component text below is read.
    this.res = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");
    
	try {
    	// TRANSFERSTOCK decides whether the grade combo can be enabled, whether internal receipts
    	// update transfer stock, and whether internal receipts are capped at the open quantity.
    	hasTransferStock = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRANSFERSTOCK");
    } catch (Exception e) {
		hasTransferStock = false;
	}
	
	settingSHOWPOREMARKUPONRECEIPT = 0;
	try {
        this.settingSHOWPOREMARKUPONRECEIPT = ProxyAppServer.getInstance().getIntegerSettingValue("SHOWPOREMARKUPONRECEIPT");
    } catch (Exception e) {
       ExceptionHandler.handleWithLogOnly(e, "Error retrieving system setting: SHOWPOREMARKUPONRECEIPT");
    }
    settingSHOWWORESERVEDUPONRECEIPT = 0;
    try {
        this.settingSHOWWORESERVEDUPONRECEIPT = ProxyAppServer.getInstance().getIntegerSettingValue("SHOWWORESERVEDUPONRECEIPT");
    } catch (Exception e) {
       ExceptionHandler.handleWithLogOnly(e, "Error retrieving system setting: SHOWWORESERVEDUPONRECEIPT");
    }
	
	
    // A flag is true when the reason code setting is not on its default; actionProductSelected
    // then forces the configured code on every line selection, otherwise it is only preselected
    // when a new order is chosen.
    fixedSystemSettingInternalPO = false;
    try{
      fixedSystemSettingInternalPO = !ProxyAppServer.getInstance().isSettingUsedAsDefault("REASONCODEFORINTERNALPO");
    } catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e, "Error retrieving system setting: REASONCODEFORINTERNALPO");
    }
    
    fixedSystemSettingExternalPO = false;
    try{
      fixedSystemSettingExternalPO = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTRCRECEIVEEXTPO");
    } catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e, "Error retrieving system setting: DEFAULTRCRECEIVEEXTPO");
    }
    
    // Value 1 adds an area field and switches createScanPanel to its wider layout; a failure falls
    // back to 0.
    try {
		this.useStockRoomLocationArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA"); 
	} catch (Exception ex) {
		ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));  
		this.useStockRoomLocationArea = 0; 
	}   
    
    this.lblPurchaseOrder = new JLabel();
    this.lblPurchaseOrder.setText(this.res.getString("lblPurchaseOrder_Text"));
    this.srfPurchaseOrder = new JABSPurchaseOrderSearchField()
    {
      // After the search field finishes its own setup, its status column 3 gets a renderer built
      // from the server descriptions of status "20" and that status as its default, then the
      // screen's own actionsAfterInit runs.
      public void actionsAfterInit()
      {
        super.actionsAfterInit();
        ArrayList statuses = new ArrayList();
        statuses.add(Status.getInstance("20"));
        TableColumn col = this.table1.getTable().getColumnModel().getColumn(3);
        TableCellRenderer renderer = new JABSOptionComboBox.OptionCellRenderer(JReceiveItemsPO.this.generateComboFilledWithStatuses(statuses));
        col.setCellRenderer(renderer);
        this.table1.setDefaultColumn(3, Status.VOEC_PROCESSINV, statuses);
        JReceiveItemsPO.this.actionsAfterInit();
      }
      
      // The search is limited by the conditions built in addSpecialConditions.
      public ArrayList generateExtraConditions()
      {
    	  return addSpecialConditions();
      }
    };
    this.srfPurchaseOrder.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    // Any pick in the search field loads and shows the order through actionPurchaseOrderSelected.
    this.srfPurchaseOrder.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        JReceiveItemsPO.this.actionPurchaseOrderSelected();
      }
    });
    this.lblPurchaseOrder.setLabelFor(this.srfPurchaseOrder);
    
    this.lblSupplier = new JLabel();
    this.lblSupplier.setText(this.res.getString("lblSupplier_Text"));
    this.txtSupplier = new JABSRedisplayField();
    this.txtSupplier.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    
    this.lblStockroom = new JLabel();
    this.lblStockroom.setText(this.res.getString("lblStockroom_Text"));
    this.txtStockroom = new JABSRedisplayField();
    this.txtStockroom.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    
    this.lblStatus = new JLabel();
    this.lblStatus.setText(this.res.getString("lblStatus_Text"));
    this.txtStatus = new JABSRedisplayField();
    this.txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    
    this.cbInternalOrder = new JABSCheckBox();
    this.cbInternalOrder.setText(this.res.getString("cbInternalOrder_Text"));
    
    this.lblCustomer = new JLabel();
    this.lblCustomer.setText(this.res.getString("lblCustomer_Text"));
    this.txtCustomer = new JABSRedisplayField();
    this.txtCustomer.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    
    this.productsTable = new PurchaseOrderLinesForReceiveTable(this)
    {
      // Each repopulation also refreshes the order and checks its version; a result of 5 warns who
      // changed it and when, but only when the screen is not inside its own dialog.
      public ArrayList populateTable(int showValue)
      {
        ArrayList polList = new ArrayList();
        polList = super.populateTable(showValue);
        if (JReceiveItemsPO.this.po != null) {
          int ret = JReceiveItemsPO.this.po.refreshAndCheckOrderVersion();
          if ((ret == 5) && (!JReceiveItemsPO.this.isInDialog())) {
            JOptionPane.showMessageDialog(JReceiveItemsPO.this, JReceiveItemsPO.this.res.getString("msgPO_changed_by") + " " + JReceiveItemsPO.this.po.getUpdateInfo().getPersonnel().getPersonnelNumber() + " ( " + JReceiveItemsPO.this.po.getUpdateInfo().getPersonnel().getName() + " ) " + JReceiveItemsPO.this.res.getString("at") + " " + JReceiveItemsPO.this.po.getUpdateInfo().getTimestamp() + ".", JReceiveItemsPO.this.res.getString("Warning"), 2);
          }
        }
        return polList;
      }
    };
    this.productsTable.setPreferredSize(new Dimension(300, 220));
    this.productsTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Adjusting events are skipped so a drag selection is handled once, at its end.
        if (e.getValueIsAdjusting()) {
          return;
        }
        // The scan panels are enabled only when a line is selected and loaded; with no row
        // selected they are disabled.
        if (JReceiveItemsPO.this.actionProductSelected()) {
          JReceiveItemsPO.this.idCodesPanel.enableAll();
        } else {
          JReceiveItemsPO.this.idCodesPanel.disablePanels();
        }
      }
    });
    this.productsTable.setParentPresentationObject(this);
    
    this.lblReasoncode = new JLabel();
    this.lblReasoncode.setText(this.res.getString("lblReasoncode_Text"));
    // Offers only reason codes registered for "ReceiveItemsFromPO", makes the choice mandatory,
    // and narrows the list further by the invoiceAdjustment condition with value 0.
    this.cmbReasoncode = ReasonCodeComboBox.createComboBox(true, "ReceiveItemsFromPO");
    this.cmbReasoncode.setNotNull(true);
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("invoiceAdjustment", 1, Integer.valueOf(0), 9);
    this.cmbReasoncode.refresh(sc);
    this.cmbReasoncode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    this.lblReasoncode.setLabelFor(this.cmbReasoncode);
    
    this.cbCustomerOwned = new JABSCheckBox();
    this.cbCustomerOwned.setText(this.res.getString("cbCustomerOwned_Text"));
    this.srfCustomer = new JABSCustomerSearchField();
    this.srfCustomer.setPreferredSize(new Dimension(120, 19));
    
    // Reference fields exist only when SUPPLDELNOENTRYRECEIVEPO is above zero; every later use of
    // them checks the same setting.
    if(this.settingSUPPLDELNOENTRYRECEIVEPO > 0){
       this.lblReference = new JLabel();
       this.lblReference.setText(this.res.getString("lblReference_Text"));
       this.txtReference = new JABSStringTextField(){
         // Editable and enabled only when an order is loaded and its supplier type is 0; the label
         // is updated only when the editable state actually changes.
         public void enableOrDisable()
         {
           boolean oldEditable = this.editable;
           this.editable = ((JReceiveItemsPO.this.po != null) && (JReceiveItemsPO.this.po.getSupplier().getSupplierType() == 0)); 
           JReceiveItemsPO.this.txtReference.setEditable(this.editable); 
           JReceiveItemsPO.this.txtReference.setEnabled((JReceiveItemsPO.this.po != null) && (JReceiveItemsPO.this.po != null) && ((JReceiveItemsPO.this.po.getSupplier().getSupplierType() == 0)));
           if (this.editable == oldEditable) return;
           enableOrDisableLabel(this.editable);
         }
       };
       this.lblReference.setLabelFor(this.txtReference);
       this.txtReference.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
       
       this.lblReferenceImmediateIssue = new JLabel();
       this.lblReferenceImmediateIssue.setText(this.res.getString("lblReference_Text"));
       this.txtReferenceImmediateIssue = new JABSStringTextField(){
         public void enableOrDisable()
         {
           boolean oldEditable = this.editable;
           this.editable = ((JReceiveItemsPO.this.po != null) && (JReceiveItemsPO.this.po.getSupplier().getSupplierType() == 0));
           JReceiveItemsPO.this.txtReferenceImmediateIssue.setEditable(this.editable);
           JReceiveItemsPO.this.txtReferenceImmediateIssue.setEnabled((JReceiveItemsPO.this.po != null) && (JReceiveItemsPO.this.po.getSupplier().getSupplierType() == 0));
           if (this.editable == oldEditable) return;
           enableOrDisableLabel(this.editable);
         }
       };
       this.lblReferenceImmediateIssue.setLabelFor(this.txtReferenceImmediateIssue);
       this.txtReferenceImmediateIssue.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);   
      
       // Typing in or clearing the immediate-issue reference re-evaluates the issue button, which
       // needs a real reference when the setting is 2.
       this.txtReferenceImmediateIssue.getDocument().addDocumentListener(new DocumentListener()
       {
         public void changedUpdate(DocumentEvent e) {}
   
         public void insertUpdate(DocumentEvent e)
         {
           JReceiveItemsPO.this.enableDisableIssueButton();
         }   
         
         public void removeUpdate(DocumentEvent e)
         {
           JReceiveItemsPO.this.enableDisableIssueButton();
         }

       });       
    } 
    
    // The area field is built only in area mode; other code touches txtArea only under the same
    // check.
    if(this.useStockRoomLocationArea == 1){
    	this.lblArea = new JLabel();
        this.lblArea.setText(this.res.getString("lblArea_Text"));
        this.txtArea = new JABSRedisplayField();
        this.lblArea.setLabelFor(txtArea);
        this.txtArea.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    }
    
    this.lblRow = new JLabel();
    this.lblRow.setText(this.res.getString("lblRow_Text"));
    this.txtRow = new JABSRedisplayField();
    this.lblRow.setLabelFor(txtRow);
    this.txtRow.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    
    this.lblLocation = new JLabel();
    this.lblLocation.setText(this.res.getString("lblLocation_Text"));
    this.txtLocation = new JABSRedisplayField();
    this.lblLocation.setLabelFor(txtLocation);
    this.txtLocation.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    
    this.lblQualityGrade = new JLabel();
    this.lblQualityGrade.setText(this.res.getString("lblReservationGrade"));
    // The button gets this screen as its owner; propertyChange reads its chosen locations when
    // "locationschanged" arrives.
    this.btnRowLocation = new RowLocationButton(this, MainFrame.getInstance());
    
    this.cbTemporaryID = new JABSCheckBox();
    this.cbTemporaryID.setText(this.res.getString("cbTemporaryID_Text"));
    this.cmbQualityGrade = QualityGradeComboBox.createComboBox();
    this.cmbQualityGrade.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    // Changing the grade can enable or disable the issue button, since a visible grade combo must
    // have a selection.
    this.cmbQualityGrade.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e) 
        {
        	JReceiveItemsPO.this.enableDisableIssueButton();
        }
    });
    // The panel is built before the issue tables and starts with quantity 1 until a line sets the
    // open quantity.
    initializeIDCodesPanel();
    this.idCodesPanel.setDefaultQuantity(1);
    
    this.productsIssueTable = new PurchaseOrderLinesForIssueTable(this);
    this.productsIssueTable.setPreferredSize(new Dimension(300, 180));
    this.productsIssueTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        if (e.getValueIsAdjusting()) {
          return;
        }
        // A new issue-tab line reloads the work order lines shown for it.
        JReceiveItemsPO.this.actionProductIssueSelected();
      }
    });
    this.workOrdersTable = new WorkOrderLinesIssueTable(this);
    this.workOrdersTable.setPreferredSize(new Dimension(300, 180));
    this.workOrdersTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        if (e.getValueIsAdjusting()) {
          return;
        }
        // A new work order selection may select the matching order line and always re-checks the
        // issue button.
        JReceiveItemsPO.this.actionWOIssueSelected();
      }
    });
    this.btnIssue = new JABSButton();
    this.btnIssue.setText(this.res.getString("btnIssue_Text"));
    this.btnIssue.setFont(ABSScanSettings.IDCODE_FONT);
    this.btnIssue.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
    // Issuing always starts from the selected work order lines, queued by actionIssue.
    this.btnIssue.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        JReceiveItemsPO.this.actionIssue();
      }
    });
  }
  
  protected void initializeIDCodesPanel()
  {
    this.idCodesPanel = new MyAssignIDCodesPanel(this);
  }
  
  /**
   * Enables the issue button only when every rule holds. The null check is needed because the
   * grade combo's listener is added before the button is created.
   */
  private void enableDisableIssueButton()   {
	    if(this.btnIssue == null) return;	
		boolean enable = true;		
				
		// For internal orders the grade combo is visible and must have a selection.
		if(this.cmbQualityGrade.isVisible()) enable  = enable && (this.cmbQualityGrade.getSelectedItem() != null);      
				
		// The work order on the print button must have an origin below 10.
		if((this.workOrdersTable != null) && (this.workOrdersTable.btnPrintWO != null) && (this.workOrdersTable.btnPrintWO.getWorkOrder() != null))   		 
			 enable = enable && (this.workOrdersTable.btnPrintWO.getWorkOrder().getOrigin() < 10); 
		
	    // With setting 2 the immediate-issue reference must hold real text; the placeholder text
	    // counts as empty.
	    if(this.settingSUPPLDELNOENTRYRECEIVEPO == 2) enable  = enable && (this.txtReferenceImmediateIssue.getText()!=null) && (!this.txtReferenceImmediateIssue.getText().isEmpty()) &&
        !this.txtReferenceImmediateIssue.getText().equals(this.txtReferenceImmediateIssue.getNotNullText());
	    
	    // All selected work order lines must share one origin. Example: origins 6, 6, 8 disable
	    // the button at the third row, while 6, 6 keep it enabled.
	    if(enable){  		
	  		int prevOrigin = -1;	  		
	        int[] selectedRows = this.workOrdersTable.getTable().getSelectedRows();
	        for (int index = 0; index < selectedRows.length; index++) { 	        	
	        	WorkOrderLine wol = (WorkOrderLine) this.workOrdersTable.getTableModel().getObjectAt(this.workOrdersTable.getTable().convertViewRowToModelRow(selectedRows[index]));
	        	WorkOrder wo = wol.getWorkOrder();	        	
	        	if((wo != null) && (prevOrigin > -1) && (wo.getOrigin() != prevOrigin)) {
	        		enable = false;
	        	}
	        	prevOrigin = wo.getOrigin();        	
			}
	    }
	    
	    this.btnIssue.setEnabled(enable);
  }
  
  protected void jbInit()
  {
    // Components are created in initialize and only placed here, so initialize must come first.
    initialize();
    JPanel headerPanel = new JPanel(new BorderLayout());
  

    ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
    
    gridBagPanel.addFilledComponent(this.lblPurchaseOrder, 1, 1, 2);
    gridBagPanel.addFilledComponent(this.srfPurchaseOrder, 1, 2, 2);
    
    gridBagPanel.addFilledComponent(this.lblSupplier, 1, 3, 2);
    gridBagPanel.addFilledComponent(this.txtSupplier, 1, 4, 2);
    gridBagPanel.addFilledComponent(this.cbInternalOrder, 2, 2, 2);
 
    gridBagPanel.addFilledComponent(this.lblStockroom, 2, 3, 2);
    gridBagPanel.addFilledComponent(this.txtStockroom, 2, 4, 2);
   
    gridBagPanel.addFilledComponent(this.lblStatus, 1, 5, 2);
    gridBagPanel.addFilledComponent(this.txtStatus, 1, 6, 2);
    gridBagPanel.addFilledComponent(this.lblCustomer, 2, 5, 2);
    gridBagPanel.addFilledComponent(this.txtCustomer, 2, 6, 2);
    // Mode 1 shows the remark in a read-only three-row area limited to 300 characters.
    if (this.settingSHOWPOREMARKUPONRECEIPT == 1) {
      this.txtRemark = new JABSTextArea(3, 13);
      this.txtRemark.setNoOfChars(300);
      this.txtRemark.setEditable(false);
      JScrollPane scrollPaneMessage = new JScrollPane(this.txtRemark);
      scrollPaneMessage.setPreferredSize(ABSGridBagPanel.DIMENSION_318); 
      gridBagPanel.addFilledComponent(scrollPaneMessage, 1, 7, 2, 2, 2);
    } else if (this.settingSHOWPOREMARKUPONRECEIPT == 2) {
      // Mode 2 uses an external remark field: a successful check shows the returned remark, a
      // failed one shows an error, and any returned remark makes the field read-only.
      this.efRemark = new JABSRemarkExternalField(this)
      {
        public void remarkExternalChecked(boolean succes, String remark)
        {
          if (succes) {
            JReceiveItemsPO.this.efRemark.setText(remark);
            JReceiveItemsPO.this.efRemark.setToolTipText(remark);
            JReceiveItemsPO.this.efRemark.setCaretPosition(0);
          } else {
            JOptionPane.showMessageDialog(this, JReceiveItemsPO.this.res.getString("msgError"), JReceiveItemsPO.this.res.getString("msgError"), 0);
          }
          requestFocus();
          if (remark != null) {
            setRemarkReadOnly(true);
          }
        }
      };
      this.efRemark.setNotNull(false);
      this.efRemark.setPreferredSize(ABSGridBagPanel.DIMENSION_318);
      gridBagPanel.addFilledComponent(this.efRemark, 1, 7, 2, 1, 2);     
    } 

    // Overridable hook for the receive tab's lower panel.
    ABSGridBagPanel gridBagPanel2 = createScanPanel();
     
    this.tabbedPanel = new JTabbedPane();
    // Switching tabs re-selects the remembered line in the other tab's table and moves the scanner
    // ports to the visible tab.
    this.tabbedPanel.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        JReceiveItemsPO.this.actionTabSelectionChanged(JReceiveItemsPO.this.polSelInProdTable, JReceiveItemsPO.this.polSelInProdIssueTable);
      }
    });
    JPanel panel1 = new JPanel(new BorderLayout());
    panel1.add(this.productsTable, "Center");
  
    JPanel panel4 = new JPanel(new BorderLayout());
    panel4.add(gridBagPanel2, "West");
  
    panel1.add(panel4, "South");
    
    // Tab 0 receives into stock and tab 1 issues directly; openComports and
    // actionTabSelectionChanged rely on this index order.
    this.tabbedPanel.addTab(this.res.getString("tabReceive_In_Stock"), panel1);
    
    ABSGridBagPanel panel2 = new ABSGridBagPanel();
    
    panel2.addFilledComponent(this.productsIssueTable, 1, 1, 2, 2, 1);
    panel2.addFilledComponent(this.workOrdersTable, 3, 1, 2, 2, 1);
    
    // The immediate-issue reference and the issue button sit below the two issue tables.
    if(this.settingSUPPLDELNOENTRYRECEIVEPO > 0) {
       panel2.addComponent(this.lblReferenceImmediateIssue , 5, 1);
       panel2.addComponent(this.txtReferenceImmediateIssue, 5, 2);
    }
    panel2.addAnchoredComponent(this.btnIssue, 6, 2, 10);
    panel2.addComponent(new JLabel("              "), 7, 1);
    this.tabbedPanel.addTab(this.res.getString("tabDirect_Issue"), panel2);
    
    setLayout(new BorderLayout());
    headerPanel.add(gridBagPanel, "West");
    
    add(headerPanel, "North");
    add(this.tabbedPanel, "Center");
  }
  
  /**
   * Lays out the reason code, customer, reference, row/location controls, grade and ID-code panel
   * for the receive tab; area mode inserts the area field and shifts the other columns right.
   */
  protected ABSGridBagPanel createScanPanel()
  {
    ABSGridBagPanel gridBagPanel2 = new ABSGridBagPanel();   
       
    if(this.useStockRoomLocationArea == 0){
        gridBagPanel2.addComponent(this.lblReasoncode, 1, 1);
        gridBagPanel2.addComponent(this.cmbReasoncode, 1, 2, 2, 1);
              
        gridBagPanel2.addComponent(this.cbCustomerOwned, 1, 4);
        gridBagPanel2.addComponent(this.srfCustomer, 1, 5);
        if(this.settingSUPPLDELNOENTRYRECEIVEPO > 0) {
           gridBagPanel2.addComponent(this.lblReference, 1, 6); 
           gridBagPanel2.addComponent(this.txtReference, 1, 7);
        }

        gridBagPanel2.addComponent(this.lblRow, 2, 1);
        gridBagPanel2.addComponent(this.txtRow, 2, 2);
        gridBagPanel2.addComponent(this.lblLocation, 2, 3);
        gridBagPanel2.addComponent(this.txtLocation, 2, 4);
        gridBagPanel2.addFilledComponent(this.btnRowLocation, 2, 5, 1, 1, 2);
        gridBagPanel2.addComponent(this.cbTemporaryID, 2, 6, 2, 1);
    }else{  
    	gridBagPanel2.addComponent(this.lblReasoncode, 1, 1);
        gridBagPanel2.addComponent(this.cmbReasoncode, 1, 2, 3, 1);

        gridBagPanel2.addComponent(this.cbCustomerOwned, 1, 5, 2, 1);
        gridBagPanel2.addComponent(this.srfCustomer, 1, 7);
        if(this.settingSUPPLDELNOENTRYRECEIVEPO > 0) {
           gridBagPanel2.addComponent(this.lblReference, 1, 8); 
           gridBagPanel2.addComponent(this.txtReference, 1, 9);
        }
        
        gridBagPanel2.addComponent(this.lblArea, 2, 1);
        gridBagPanel2.addComponent(this.txtArea, 2, 2);

        gridBagPanel2.addComponent(this.lblRow, 2, 3);
        gridBagPanel2.addComponent(this.txtRow, 2, 4);

        gridBagPanel2.addComponent(this.lblLocation, 2, 5);
        gridBagPanel2.addComponent(this.txtLocation, 2, 6);

        gridBagPanel2.addFilledComponent(this.btnRowLocation, 2, 7, 1, 1, 2);
        gridBagPanel2.addComponent(this.cbTemporaryID, 2, 8, 1, 1);
    }
      
    // The grade row is always added; mapObjectToScreen hides it for non-internal orders.
    gridBagPanel2.addComponent(this.lblQualityGrade, 3, 1); 
    gridBagPanel2.addComponent(this.cmbQualityGrade, 3, 2);
    
    gridBagPanel2.addComponent(this.idCodesPanel, 4, 1, 8, 1);

    return gridBagPanel2;
  }
  
  public PurchaseOrderHeader getPurchaseOrder()
  {
    return this.po;
  }
  
  public void setPoInProgressTable(PurchaseOrdersInProgressStatusControlTable poInProgressTable)
  {
    this.poInProgressTable = poInProgressTable;
  }
  

  public PurchaseOrdersInProgressStatusControlTable getPoInProgressTable()
  {
    return this.poInProgressTable;
  }
  
  public JPanel getCOMDevicesPanel()
  {
    return this.idCodesPanel.getCOMDevicesPanel();
  }
  
  /**
   * Disposes every issue dialog and form, stops the row/location button, closes both scanners and
   * releases the last claimed work order at this workstation.
   */
  public void actionDestroy()
  {
    super.actionDestroy();
    if (this.nonPoolDirectIssueDialog != null) {
      this.nonPoolDirectIssueDialog.dispose();
    }
    if (this.nonPoolDirectIssueForm != null) {
      this.nonPoolDirectIssueForm.actionDestroy();
    }
    if (this.nonPoolStockIssueDialog != null) {
      this.nonPoolStockIssueDialog.dispose();
    }
    if (this.nonPoolStockIssueForm != null) {
      this.nonPoolStockIssueForm.actionDestroy();
    }
    if (this.poolDirectIssueDialog != null) {
      this.poolDirectIssueDialog.dispose();
    }
    if (this.poolDirectIssueForm != null) {
      this.poolDirectIssueForm.actionDestroy();
    }
    if (this.poolStockIssueDialog != null) {
      this.poolStockIssueDialog.dispose();
    }
    if (this.poolStockIssueForm != null) {
      this.poolStockIssueForm.actionDestroy();
    }
    if (this.stockDeliveryDialog != null) {
      this.stockDeliveryDialog.dispose();
    }
    if (this.stockDeliveryForm != null){
      this.stockDeliveryForm.actionDestroy();
    }

    if (this.salesItemsDialog != null) {
        this.salesItemsDialog.dispose();
      }
      if (this.salesItemsForm != null){
      	this.salesItemsForm.actionDestroy();
      }
      
      if (this.issueWorkOrderDialog != null) {
      	this.issueWorkOrderDialog.dispose();
        }
        if (this.issueWorkOrderForm != null){
        	this.issueWorkOrderForm.actionDestroy();
        }
        
    if (this.btnRowLocation != null){
      this.btnRowLocation.actionDestroy();
    }
    if (this.idCodesPanel != null) {
      this.idCodesPanel.closeCOMPorts();
    }
    if ((this.productsIssueTable != null) && (this.productsIssueTable.IDCodeFieldWO != null)) {
      this.productsIssueTable.IDCodeFieldWO.closeComPorts();
    }
    try {
        // true releases the workstation claim made when the work order was issued.
        if(lastWorkOrder != null)
     	   ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(lastWorkOrder, true); 
     } catch (Exception e) {
        ExceptionHandler.handle(e);
     } 
  }
  
  /**
   * Returns the quantity to receive: 1 for scanning, the generate quantity when generating, or the
   * non-unique quantity when that option is set, the last check winning. Example: non-unique
   * quantity 0 is raised to 1, and generate quantity 5 returns 5.
   */
  protected int getQuantityEntered()
  {
    int qty = 1;
    if (this.idCodesPanel.isGenerateSelected()) {
      qty = this.idCodesPanel.getQuantity();
    }
    if (this.idCodesPanel.isNonUniqueSelected()) {
      qty = this.idCodesPanel.getQuantityNonUnique();
    }
    if (qty <= 0) {
      qty = 1;
    }
    return qty;
  }
  
  /**
   * Reloads and shows the order picked in the search field, or clears the screen when nothing is
   * picked. It then refreshes the issue tab's work order lines and re-applies the tab selections.
   */
  public void actionPurchaseOrderSelected()
  {   
    this.po = null;
    this.selectedRow = Integer.MIN_VALUE;
    if (this.srfPurchaseOrder.getPersistentObject() != null) {
      this.po = ((PurchaseOrderHeader)this.srfPurchaseOrder.getPersistentObject());
      try
      {
        // The order is reloaded by ID so lines and quantities reflect the server state, not the
        // search result.
        this.po = ((PurchaseOrderHeader)ProxyAppServer.getInstance().getGarmentMgr().genericLoad(this.po.getID(), PurchaseOrderHeader.class));
        if (getPoInProgressTable() != null) {
          getPoInProgressTable().actionRefreshGrid();
        }
        // A rejected status or internal-order check clears the search field, so the screen keeps
        // no order.
        if (!JReceiveItemsPO.validatePurchaseOrderStatus(this, this.res, getParentFrame(), this.po.getStatus(), this.po.getPurchaseOrderNumber()))
        {
          this.po = null;
          this.srfPurchaseOrder.setPersistentObject(null);
          return;
        }
        if (!JReceiveItemsPO.validateInternalPurchaseOrder(this, this.res, this.allowPartlyIssueIntPo, this.po))
        {
          this.po = null;
          this.srfPurchaseOrder.setPersistentObject(null);
          return;
        }
        // When the visible tab changed since the last selection, the selected line of each table
        // is remembered for actionTabSelectionChanged.
        if (this.tabbedPanel.getSelectedIndex() != this.prevSelTabIndex)
        {
          this.prevSelTabIndex = this.tabbedPanel.getSelectedIndex();
          if (this.productsTable.getTable().getSelectedRow() != -1) {
            this.polSelInProdTable = ((PurchaseOrderLine)this.productsTable.getTableModel().getObjectAt(this.productsTable.getTable().convertViewRowToModelRow(this.productsTable.getTable().getSelectedRow())));
          }
          if (this.productsIssueTable.getTable().getSelectedRow() != -1) {
            this.polSelInProdIssueTable = ((PurchaseOrderLine)this.productsIssueTable.getTableModel().getObjectAt(this.productsIssueTable.getTable().convertViewRowToModelRow(this.productsIssueTable.getTable().getSelectedRow())));
          }
        }
        mapObjectToScreen(this.po);
        boolean existTransForExportShuttle = false;

        // Only a different order clears both reference fields and preselects the internal or
        // external reason code; re-selecting the same order keeps the user's entries.
        if (this.prevPOID != this.po.getID()){         
          if(this.settingSUPPLDELNOENTRYRECEIVEPO > 0){
           this.txtReference.clearField();
           this.txtReferenceImmediateIssue.clearField();
          }
          this.cmbReasoncode.setSelectedItem((this.po.getPurchaseorderType() == 1)? this.rCodeInt: this.rCodeExt);
        }
        // The transfer-to-storage button is enabled only when the server reports transactions for
        // export to the shuttle for this order.
        if (this.hasKardexShuttle && this.settingExpToReceiveFromPO2Kardex == 1){
    	   existTransForExportShuttle = ProxyAppServer.getInstance().getStockRoomMgr().existTransForExportKardexShuttle(this.po.getID());
    	   this.productsTable.getBtnTransferToStorageSystem().setEnabled(existTransForExportShuttle); 
        }
        this.prevPOID = this.po.getID();
        this.productsTable.setSelectedPONumber(this.po.getPurchaseOrderNumber());  
      }
      catch (Exception e)
      {
        ExceptionHandler.handle(e);
      }
    } else {
      // With no order picked, tables, location fields and location lists are emptied.
      clearAllFields();
      this.productsTable.clearTable();
      this.productsIssueTable.clearTable();
      this.txtRow.setText("");
      this.txtLocation.setText("");
      if(this.useStockRoomLocationArea==1) this.txtArea.setText("");
      this.stockRoomLocations = null;
      this.stockRoomLocationIDs = null;
      this.quantities = null;
    } 
    if (this.po != null) {
      // The work order search of the issue tab is limited to work orders for this order.
      this.productsIssueTable.srfWO.setReceivePoID(this.po.getID());
    }

    // Work order lines are rebuilt for the remembered issue line, using the table's current
    // show-work-order choice.
    this.workOrdersTable.clearTable();
    if ((this.polIssue != null) && (this.polIssue.getID() > 0)) {
      this.workOrdersTable.populate(this.polIssue.getID(), this.workOrdersTable.getSelectedShowWorkOrderValue());
    }

    if (!this.actionProductIssueSelected) {
      actionProductIssueSelected();
    }
    this.actionProductIssueSelected = false;
    actionTabSelectionChanged(this.polSelInProdTable, this.polSelInProdIssueTable);
  }
  
  /**
   * Checks an order's status before it can be received. Codes "20" and "10" show an error and
   * reject the order. Code "40" shows a warning and closes the parent frame when it is an
   * ABSSimpleFrame, yet still returns true, as does any other code.
   */
  public static boolean validatePurchaseOrderStatus(Component comp, ABSResourceBundle res, Frame parentFrame, Status st, long purchaseOrderNumber)
  {
      if (st.getCode().equals("20")) {
          
      	JOptionPane.showMessageDialog(comp, res.getString("msgStatus1") + " " + purchaseOrderNumber + " " + res.getString("msgStatus2"), res.getString("Error"), 0);
      	
      	return false;
      }     
      if (st.getCode().equals("40")) {//order completed
          JOptionPane.showMessageDialog(comp, res.getString("msgPurchase_order_completed"), res.getString("Warning"), 2);
          if ((parentFrame instanceof ABSSimpleFrame)) {
        	  ((ABSSimpleFrame)parentFrame).actionClose();
          }
      } 
      if (st.getCode().equals("10")){
        JOptionPane.showMessageDialog(comp, res.getString("msgStatus1") + " " + purchaseOrderNumber + " " + res.getString("msgStatus3"), res.getString("Error"), 0);
        
        return false;
      }
      return true;
   }
  
  /**
   * For internal orders (type 1), checks the delivery work order of the supplying stock room
   * before receiving. The status found carries the stock room code in its factory description and
   * the work order number in its legacy code. Other order types always pass.
   */
  public static boolean validateInternalPurchaseOrder(Component comp, ABSResourceBundle res, int ssAllowPartlyIssueIntPo, PurchaseOrderHeader poh)
    throws ServerArchipelException
  {
    Status st = null;   
    if (poh.getPurchaseorderType() == 1) {
      if (poh.getSupplyingStockroom() != null) {
        // Only the work order with origin 8 for this order number and supplying stock room is
        // looked up.
        st = ProxyAppServer.getInstance().getStockRoomMgr().getWOStatusPerNoOrigin(poh.getPurchaseOrderNumber(), 8, poh.getSupplyingStockroom().getID());
      }
      String supplyingStockroomCode = " ";
      String workorderNr = "";
      if (st != null)
      {
          supplyingStockroomCode = st.getFactoryDescription();
          workorderNr = st.getLegacyStatusCode();
      }      
      // No supplying stock room, no status or no work order number rejects the order.
      if ((st == null) || (workorderNr == null))
      {
          JOptionPane.showMessageDialog(comp, res.getString("msgNoInternalStockDelivery1") + " " + poh.getPurchaseOrderNumber() + " " + res.getString("msgNoInternalStockDelivery2") + res.getString("msgNoInternalStockDelivery3") + " " + supplyingStockroomCode, res.getString("Error"), 0);
          
          return false;
      }      
      // With ALLOWPARTLYISSUEINTPO at 0 only status "30" is accepted; at 1, "30", "20" and "25"
      // are. Other setting values skip both checks.
      if ((ssAllowPartlyIssueIntPo == 0) && (!st.getCode().equals("30")))
      {
          JOptionPane.showMessageDialog(comp, res.getString("msgNoInternalStockDelivery1") + " " + poh.getPurchaseOrderNumber() + " " + res.getString("msgNoInternalStockDelivery2") + res.getString("msgNoWOCompleted1") + " " + workorderNr + " " + res.getString("msgNoWOCompleted2") + " " + supplyingStockroomCode, res.getString("Error"), 0);
          
          return false;
      }     
      boolean isStatusComplOrInProgOrInProgPrio = (st.getCode().equals("30")) || (st.getCode().equals("20")) || (st.getCode().equals("25"));
      if ((ssAllowPartlyIssueIntPo == 1) && (!isStatusComplOrInProgOrInProgPrio))
      {
          JOptionPane.showMessageDialog(comp, res.getString("msgNoInternalStockDelivery1") + " " + poh.getPurchaseOrderNumber() + " " + res.getString("msgNoInternalStockDelivery2") + res.getString("msgNoWOCompleted1") + " " + workorderNr + " " + res.getString("msgNoWOCompleted3") + " " + supplyingStockroomCode, res.getString("Error"), 0);
          
          return false;
      }
    }
    return true;
  }
  
  /**
   * Loads the line selected in the receive tab and prepares the scan panel, location controls,
   * reason code and out-of-service state for it. Returns false only when no row is selected.
   */
  public boolean actionProductSelected()
  {
    if (this.productsTable.getTable().getSelectedRow() < 0) {
      return false;
    }
    this.pol = ((PurchaseOrderLine)this.productsTable.getTableModel().getObjectAt(this.productsTable.getTable().convertViewRowToModelRow(this.productsTable.getTable().getSelectedRow())));
   
    try
    {
      // The line's header is reloaded so its stock room and customer are current; if the load
      // fails the line keeps the header it had.
      PurchaseOrderHeader poh = (PurchaseOrderHeader)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(this.pol.getPurchaseOrderHeader().getID(), PurchaseOrderHeader.class);      
      this.pol.setPurchaseOrderHeader(poh);
    } catch (Exception e) {}
    this.product = this.pol.getProduct();
    this.size = this.pol.getSizeDefinition();
    // Open stock quantity is ordered minus outstanding direct-issue quantity, received and
    // cancelled. Example: ordered 10, direct-issue ordered 4 with 1 received, received 3,
    // cancelled 1 gives 10 - 3 - 3 - 1 = 3.
    int quantity = this.pol.getQuantityOrdered() - Math.max(0, this.pol.getQuantityOrderedDirrectIssue() - this.pol.getQuantityReceivedDirectIssue()) - this.pol.getQuantityReceived() - this.pol.getQuantityCancelled();
    if (quantity <= 0) {
      quantity = 0;
    }
    // Unique lines default to unique handling, except products with merchandise type 4, which are
    // always handled as non-unique.
    if ((this.pol.isUniqueitem()) && (this.product.getTypeOfMerchandise() != 4)) {
      this.idCodesPanel.setDefaultUnique(quantity);
    } else {
      this.idCodesPanel.setDefaultNonUnique(quantity);
    }
    
    // Merchandise type 4 disables options 1 and 2; otherwise option 1 is on. On internal orders,
    // unique lines also lose options 2 and 3.
    if (this.product.getTypeOfMerchandise() == 4) {
      this.idCodesPanel.rbScanOrGenerate.getRBButton(1).setEnabled(false);
      this.idCodesPanel.rbScanOrGenerate.getRBButton(2).setEnabled(false);
    } else {
      this.idCodesPanel.rbScanOrGenerate.getRBButton(1).setEnabled(true);
      this.idCodesPanel.rbScanOrGenerate.getRBButton(2).setEnabled((this.po.getPurchaseorderType() != 1) || (!this.pol.isUniqueitem()));
    }
    this.idCodesPanel.rbScanOrGenerate.getRBButton(3).setEnabled((this.po.getPurchaseorderType() != 1) || (!this.pol.isUniqueitem()));
    this.idCodesPanel.setDefaultQuantity(quantity);
    
    // Unique lines start on option 1 and others on option 3.
    this.forUnique = this.pol.isUniqueitem();
    if (this.forUnique) {
      this.idCodesPanel.rbScanOrGenerate.setSelectedValue(1);
    } else {
      this.idCodesPanel.rbScanOrGenerate.setSelectedValue(3);
    }
    // Only products that record passive stock get locations; for others the location fields and
    // lists are cleared, and receiveItemsInStock books them without a location.
    if (this.product.isRecordPassiveStock()) {
      this.btnRowLocation.setEnabled(true);
      refreshRowLocationInfo();
    } else {
      this.btnRowLocation.setEnabled(false);
      this.txtRow.setText("");
      this.txtLocation.setText("");
      if(this.useStockRoomLocationArea==1) this.txtArea.setText("");
      this.stockRoomLocations = null;
      this.stockRoomLocationIDs = null;
      this.quantities = null;
    }
        
    this.idCodesPanel.enableOrDisableLotNumber(this.product.isLotNumberRequired());
    
    // The configured reason code for the order type is forced onto the combo only when that
    // setting is fixed; the code object is only built when its ID was resolved.
    ReasonCode rcode = null;
    switch (this.po.getPurchaseorderType()) {  	
	    case 0: 
	        if (this.reasonCodeExtID > 0)
	          rcode = new  ReasonCode(this.reasonCodeExtID); 
	        break;
	    case 1: 
	      if (this.reasonCodeIntID != -1)
	          rcode = new  ReasonCode(this.reasonCodeIntID);
	      break;
	    default:
	        rcode = null;
    }
    if (this.po.getPurchaseorderType() == 1) { // internal po
      if((rcode != null) && (this.fixedSystemSettingInternalPO)) this.cmbReasoncode.setSelectedItem(rcode);
    } else { //external po
      if((rcode != null) && (this.fixedSystemSettingExternalPO))this.cmbReasoncode.setSelectedItem(rcode);
    }    
    // Out of Service
    if ((this.hasPSPOOS) && (purchaseOrderLineOutOfService(false))){ 
        // When the line is out of service, the stock room restriction for receiving on stock
        // limits the location button, and restriction 2 disables the scan panel; -1 means no
        // restriction.
        OOSRestriction oosRestriction = getStockRoomOOSRestriction(this.pol.getPurchaseOrderHeader().getStockRoom().getID(), OOSAction.ACTION_RECEIVE_ITEMS_ON_STOCK);
        int restriction = (oosRestriction != null)? (int)oosRestriction.getID(): -1;
        this.btnRowLocation.setOosRestriction(restriction);
        this.idCodesPanel.setEnabled(restriction != 2);
    }  else { 
        this.idCodesPanel.setEnabled(true);
        this.btnRowLocation.setOosRestriction(-1);
    }	
    return true;
  }
  
  protected void refreshRowLocationInfo()
  {
    refreshRowLocationInfo(getQuantityEntered());
  }
  
  protected void refreshRowLocationInfo(int qty)
  {
    // Lines whose product records no passive stock need no locations.
    if ((this.btnRowLocation == null) || (!this.product.isRecordPassiveStock())) {
      return;
    }
    // The button always gets the current criteria, even when the defaults below are not refetched.
    this.btnRowLocation.setFields(this.stockroom, this.product, this.size, this.customer, this.cbCustomerOwned.isSelected(), this.gradeNew, qty);
    // Unchanged stock room, product, size, customer (both null counts as equal), owned flag and
    // quantity keep the locations already chosen. Example: changing only the quantity from 1 to 3
    // refetches the defaults.
    if ((this.previousStockRoom != null) && (this.stockroom != null) && (this.previousStockRoom.equals(this.stockroom)) && (this.previousProduct != null) && (this.product != null) && (this.previousProduct.equals(this.product)) && (this.previousSize != null) && (this.size != null) && (this.previousSize.equals(this.size)) && (((this.previousCustomer != null) && (this.customer != null) && (this.previousCustomer.equals(this.customer))) || ((this.previousCustomer == null) && (this.customer == null))) && (this.previousCustomerOwned == this.cbCustomerOwned.isSelected()) && (qty == this.previousQty))
    {
      return;
    }
    this.previousStockRoom = this.stockroom;
    this.previousProduct = this.product;
    this.previousSize = this.size;
    this.previousCustomer = this.customer;
    this.previousCustomerOwned = this.cbCustomerOwned.isSelected();
    this.previousQty = qty;
    
    // Clears any manual choice before taking the button's default locations.
    this.btnRowLocation.selectLocation(null);
    this.stockRoomLocations = this.btnRowLocation.getDefaultLocations();
    displayRowLocationInfo();
  }
  
  /**
   * Shows the single chosen location's row, location and area codes; with more than one location
   * every field shows the bracketed placeholder text instead.
   */
  protected void displayRowLocationInfo()
  {
    this.txtRow.setText("");
    this.txtLocation.setText("");
    if(this.useStockRoomLocationArea==1) this.txtArea.setText("");
    if ((this.stockRoomLocations != null) && (this.stockRoomLocations.size() > 0)) {
      if (this.stockRoomLocations.size() > 1) {
        this.txtRow.setText("<" + this.res.getString(" txtRow_Text1") + ">");
        this.txtLocation.setText("<" + this.res.getString(" txtRow_Text1") + ">");
        if(this.useStockRoomLocationArea==1)	this.txtArea.setText("<" + this.res.getString(" txtRow_Text1") + ">");
      } else {
        StockRoomLocation srl = this.stockRoomLocations.get(0);
        this.txtRow.setText(srl.getRowCode());
        this.txtLocation.setText(srl.getLocationCode());
        if(this.useStockRoomLocationArea==1) this.txtArea.setText(srl.getAreaCode());
      }
    }
  }
  
  /**
   * Returns the free volume of a location as its reloaded volume minus its used volume. On failure
   * it shows a dialog and returns 0, so checkToFitInLocation puts nothing there.
   */
  protected long getEmptyVolumeAvailable(long srlID)
  {
    try
    {
      StockRoomLocation srlUpdated = (StockRoomLocation)ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(srlID, StockRoomLocation.class);
      
      long usedVolume = ProxyAppServer.getInstance().getStockRoomMgr().getUsedVolum(srlID, true);
      
      return srlUpdated.getVolume() - usedVolume;
    }
    catch (Exception e)
    {
      ExceptionHandler.handleWithDialog(e, "");
    }
    return 0;
  }
  
  /**
   * Splits a quantity over the chosen locations and fills the parallel lists used by the server
   * call; returns false with a message when there is no product, no location or not enough room.
   */
  protected boolean checkToFitInLocation(int quantity)
  {
    this.quantities = new ArrayList<Integer>();
    this.stockRoomLocationIDs = new ArrayList<Long>();
    // Products without passive stock get one quantity and no location ID.
    if ((this.product != null) && (!this.product.isRecordPassiveStock()))
    {
      this.quantities.add(Integer.valueOf(quantity));
      return true;
    }
    if (this.product == null)
    {
      JOptionPane.showMessageDialog(this.idCodesPanel, this.res.getString("msgProduct_not_selected_"), this.res.getString("Error"), 0);
      
      return false;
    }
    if ((this.stockRoomLocations != null) && (this.stockRoomLocations.size() > 0))
    {
      // With volume check, locations are filled in list order. Example: 8 items of 10 units,
      // location A with 50 free and B with 40 free gives A 5, B 3. With only A, 3 remain and the
      // receipt is refused.
      if (this.stockroom.isVolumeCheck())
      {
        long qtysStillToReceive = quantity;
        Iterator it = this.stockRoomLocations.iterator();
        while ((it.hasNext()) && (qtysStillToReceive > 0L))
        {
          StockRoomLocation srl = (StockRoomLocation)it.next();
          long emptyVolumeAvailable = getEmptyVolumeAvailable(srl.getID());
          
          // The cast to long drops any fraction, so a partly fitting item does not count.
          long howManyItemsWouldFit = (long)(emptyVolumeAvailable / this.product.getVolumeUnits());
          if (howManyItemsWouldFit > 0L)
          {
            long howManyItemsWePutOnThisLocation = Math.min(qtysStillToReceive, howManyItemsWouldFit);
            
            qtysStillToReceive -= howManyItemsWePutOnThisLocation;
            
            this.stockRoomLocationIDs.add(Long.valueOf(srl.getID()));
            this.quantities.add(Integer.valueOf((int)howManyItemsWePutOnThisLocation));
          }
        }
        if (qtysStillToReceive > 0L)
        {
          JOptionPane.showMessageDialog(this.idCodesPanel, this.res.getString("msgThere_is_not_enough"), this.res.getString("Error"), 0);
          
          return false;
        }
      }
      else
      {
        // Without volume check the whole quantity goes to the first location.
        StockRoomLocation srl = this.stockRoomLocations.get(0);
        this.stockRoomLocationIDs.add(Long.valueOf(srl.getID()));
        this.quantities.add(Integer.valueOf(quantity));
      }
    }
    else
    {
      JOptionPane.showMessageDialog(this.idCodesPanel, this.res.getString("msgNo_stockroom_location"), this.res.getString("Error"), 0);
      
      return false;
    }
    return true;
  }
  
  /**
   * Checks the quantity against the line's open quantity, ordered minus received minus cancelled.
   * Internal orders without TRANSFERSTOCK are refused above it: ordered 10, received 7, cancelled
   * 1 leaves 2, so 3 shows an error naming 2. External orders only ask for confirmation, and only
   * a No answer (1) stops the receipt.
   */
  protected boolean validatePurchaseOrderLine(int quantity)
  { 
	  if((!this.hasTransferStock) && (this.po.getPurchaseorderType() == 1)) {	  
		  ABSResourceBundle ress = ABSResourceBundle.getBundle("ReceiveItemsInStock_Res");
		  if(this.pol.getQuantityOrdered()-this.pol.getQuantityReceived()-this.pol.getQuantityCancelled() < quantity){
		        JOptionPane.showMessageDialog(this, ress.getString("msgLargerQuantity") + " " + (this.pol.getQuantityOrdered() - this.pol.getQuantityReceived() - this.pol.getQuantityCancelled()), this.res.getString("Error"), 0);         
		        return false;
		  }
	  }
	  if ((this.po.getPurchaseorderType() == 0) && 
	      (this.pol.getQuantityOrdered() - this.pol.getQuantityReceived() - this.pol.getQuantityCancelled() < quantity)) {
	    int i = JOptionPane.showConfirmDialog(this, this.res.getString("msgReceive_more"), this.res.getString("Warning"), 0);
	    if (i == 1) {
	      return false;
	    }
	  }
	  return true;
  }
  
  /**
   * Receives a scanned or generated quantity of the selected line into the stock room through the
   * server. It then prints the returned label queues, may print reception stickers, and always
   * refreshes the screen in the finally block, including after early returns.
   */
  protected boolean receiveItemsInStock(String idCode, int quantity, boolean isGenerate, QualityGrade selectedQualityGrade, String lotNumber)
  {
    boolean scanOK = false;
    try
    {
      // Cursor type 3 is the wait cursor; the finally block restores the default one.
      setCursor(new Cursor(3));
      
      // -1 is sent when no customer is chosen.
      long customerID = -1L;
      if (this.srfCustomer.getSelectedCustomer() != null) {
        customerID = this.srfCustomer.getSelectedCustomer().getID();
      }
      // Products without passive stock are booked with one quantity against location ID -1.
      if (!this.product.isRecordPassiveStock())
      {
        this.quantities = new ArrayList<Integer>();
        this.quantities.add(Integer.valueOf(quantity));

        this.stockRoomLocationIDs = new ArrayList<Long>();
        this.stockRoomLocationIDs.add(Long.valueOf(-1L));
      }
      // The panel's non-unique option decides unique handling, overriding the value set from the
      // line.
      this.forUnique = (!this.idCodesPanel.isNonUniqueSelected());
      LabelLayout labelLayout = null;
      if (this.isPrinterDefinedPerWorkStation) {
        labelLayout = getLabelLayoutReceiveOnStock();
      }
      QualityGrade requestedGrade = null;
      // The line is re-read from the current selection so validation and the server call use the
      // row shown.
      if (this.productsTable.getTable().getSelectedRow() >= 0) {
          
        this.pol = ((PurchaseOrderLine)this.productsTable.getTableModel().getObjectAt(this.productsTable.getTable().convertViewRowToModelRow(this.productsTable.getTable().getSelectedRow())));
        this.product = this.pol.getProduct();
        this.size = this.pol.getSizeDefinition();
        
        // For non-external orders a chosen grade wins; otherwise the line's grade is used, and
        // gradeNew fills in when that is null.
        if((po.getPurchaseorderType() != 0) && (selectedQualityGrade != null))requestedGrade = selectedQualityGrade;
        else requestedGrade = this.pol.getQualityGrade();
        
        boolean polOK = validatePurchaseOrderLine(quantity);
        if (!polOK) {
          return false;
        }
      }
      int type = ((PurchaseOrderHeader)this.srfPurchaseOrder.getPersistentObject()).getPurchaseorderType();      
      // Transfer stock is updated only for internal orders with the TRANSFERSTOCK module.
      boolean isUpdatingTransferStock = (this.hasTransferStock) && (type == 1);
      String reference = null;
      // An unfilled reference is sent as null.
      if(this.settingSUPPLDELNOENTRYRECEIVEPO > 0){
    	  reference = (this.txtReference.isFilled()? this.txtReference.getText() : null);
      }
      // The quantity received is split over the chosen (or default) locations, also when they
      // were chosen for another quantity; without a location (or room) nothing is received.
      if (this.product.isRecordPassiveStock() && !checkToFitInLocation(quantity)) {
        return false;
      }
      // The server books the items and returns the label print queues; a temporary ID is only
      // requested for unique receipts.
      ArrayList printQueues = ProxyAppServer.getInstance().getStockRoomMgr().receiveItemIntoStockPO(this.forUnique, isGenerate, idCode, -1L, this.stockroom.getID(), this.product.getID(), this.size.getID(), (requestedGrade != null)? requestedGrade.getID() : this.gradeNew.getID(), ((ReasonCode)this.cmbReasoncode.getSelectedItem()).getID(), this.cbCustomerOwned.isSelected(), customerID, this.stockRoomLocationIDs, this.quantities, (this.forUnique) ? this.cbTemporaryID.isSelected() : false, labelLayout, this.po.getSupplier().getID(), this.product.isRecordPassiveStock(),
        		this.po.getID(), this.pol.getID(), isUpdatingTransferStock, lotNumber, reference);     
      ProxyAppServer.getInstance().printLabelDirectly(printQueues);      
      if (!this.forUnique) {// serialized scans get no confirmation dialog
          JOptionPane.showMessageDialog(this,  this.res.getString("msgItem_s_successfully"), this.res.getString("Receive_item_s_in"), 1);
      }else scanOK = true;     
      boolean isAutoPrint = false;
      // For each printed entry, the stock room's sticker settings with the same new-garment flag
      // decide by merchandise type (1 to 4) whether a reception sticker is printed for that item.
      if (this.hasPRINTSTOCKRECEPTIONSTICKERS) {
        Iterator it = printQueues.iterator();
        while(it.hasNext()){
          DTOPrintQueue pq = (DTOPrintQueue)it.next();          
          if ((this.stockLabels != null) && (this.stockLabels.size() > 0)) {          
            Iterator itL = this.stockLabels.iterator();
            while(itL.hasNext()){
              StockLabels sl = (StockLabels)itL.next();              
              if (sl.isNew() == pq.isQualityGradeNewGarment()) {                
                switch (pq.getProductTypeOfMerchandise())
                {                
                case 1: 
                  isAutoPrint = sl.isGeneral();
                  break;                
                case 2: 
                  isAutoPrint = sl.isGarments();
                  break;                
                
                case 3: 
                  isAutoPrint = sl.isEmblems();
                  break;
                
                case 4: 
                  isAutoPrint = sl.isSales();
                }
              }
            }
          } 
          // Every returned entry is logged with the scanned code and the unique item ID.
          ABSSettings.addToLog(this.scannedCode + "/" + pq.getPrimaryID(), pq.getUnqueItemId() + "", "ReceiveItemsInStockPO");
         if (isAutoPrint)  JReturnToStock.printStockReceptionSticker(true, pq.getUnqueItemId(), "ReceiveItemsFromPO",
               null);
        }
      }
      return true;
    }
    catch (RecordChangedException rce)
    {
      // A concurrent change reports who saved the record and when, and refuses the receipt.
      ExceptionHandler.handleWithDialog(
        rce, 
        this.res.getString("CannotSaveRecord") + "\n" + this.res.getString("msgRecord_changed_by") + " " + ProxyAppServer.getInstance().getSysUserName(rce.getPOUpdateInfo().getSystemUserID()) + " " + this.res.getString("at") + " " + rce.getPOUpdateInfo().getTimestamp(), 
        
        getParentFrame());
      
      return false;
    }
    catch (Exception e)
    {
        // Any other failure shows the server message and is logged.
        JOptionPane.showMessageDialog(this, this.res.getString("msgCannot_receive_item_s") + " " + e.getMessage(), this.res.getString("Error"), 0);
        ExceptionHandler.handleWithLogOnly(e, this.res.getString("msgCannot_receive_item_s"));
    }
    finally
    {
      // Refreshing here reloads the order so the tables show the new received quantities after
      // every attempt.
      afterAssignProducts();
      setCursor(Cursor.getDefaultCursor());
      if (scanOK) {
        this.idCodesPanel.setBackground(ABSScanSettings.COLOR_OK);
      }
    }
    return false;
  }
  
  /**
   * Clears the location snapshot, re-selects the same order to reload it, and restores the
   * selected row and scan option. When the row is gone the first row is selected instead.
   */
  protected void afterAssignProducts()
  {
    this.previousStockRoom = null;
    this.previousProduct = null;
    this.previousSize = null;
    this.previousQty = 1;
    this.previousCustomer = null;
    this.previousCustomerOwned = false;
    PurchaseOrderHeader prevObj = (PurchaseOrderHeader)this.srfPurchaseOrder.getPersistentObject();
    int prevRow = this.productsTable.getTable().getSelectedRow();
    int prevRB = 0;
    if (this.idCodesPanel != null) {
      prevRB = this.idCodesPanel.rbScanOrGenerate.getSelectedValue();
    }
    this.srfPurchaseOrder.setPersistentObject(prevObj);
    // In fixed-order mode (search field disabled), losing the order closes the parent dialog.
    if ((this.srfPurchaseOrder.getPersistentObject() == null) && (!this.srfPurchaseOrder.isEnabled()) && (this.parentDialog != null)) {
      this.parentDialog.dispose();
    }
    actionPurchaseOrderSelected();
    // The previous row and option are restored only when the same order came back with at least as
    // many rows; otherwise the first row is selected.
    if ((this.srfPurchaseOrder.getPersistentObject() != null) && (this.srfPurchaseOrder.getPersistentObject().equals(prevObj)) && (this.productsTable.getTableModel().getRowCount() > prevRow))
    {
      this.productsTable.getTable().setRowSelectionInterval(prevRow, prevRow);
      if (this.idCodesPanel != null) {
        this.idCodesPanel.rbScanOrGenerate.setSelectedValue(prevRB);
      }
    }
    else if (this.productsTable.getTableModel().getRowCount() > 0)
    {
      this.productsTable.getTable().setRowSelectionInterval(0, 0);
    }
  }
  
  protected boolean validateObject()
  {
    return validateObject(true, false);
  }
  
  /**
   * Checks that an order, a line and a reason code are chosen, optionally warns about taking stock
   * meant for direct issue, and optionally requires locations.
   */
  protected boolean validateObject(boolean checkQuantities, boolean checkStockroomLocations)
  {
	// The immediate-issue reference belongs to the issue tab, so its not-null flag is lifted while
	// the base validation runs and restored in finally, even when validation fails.
	if(this.settingSUPPLDELNOENTRYRECEIVEPO > 0){
	   try {
		 if(this.txtReferenceImmediateIssue.isNotNull()) this.txtReferenceImmediateIssue.setNotNull(false);
	     boolean ret = super.validateObject();
	     if (!ret) return false;
	   } finally {
		   this.txtReferenceImmediateIssue.setNotNull(true);  
	   }
	}
	if (this.srfPurchaseOrder.getPersistentObject() == null) {
      JOptionPane.showMessageDialog(this, this.res.getString("msgYou_should_select_a"));
      
      return false;
    }
    if (this.productsTable.getTable().getSelectedRow() < 0) {
      JOptionPane.showMessageDialog(this, this.res.getString("msgYou_should_select_a1"));
      
      return false;
    }
    if (this.cmbReasoncode.getSelectedItem() == null) {
      JOptionPane.showMessageDialog(this, this.res.getString("msgYou_should_select_a2"), this.res.getString("Error"), 0);
      
      return false;
    }
    // Warns when stock receipts would exceed the ordered stock quantity while direct-issue
    // quantity is still open. Example: stock ordered 5, received 6 of which 2 direct, entering 2
    // gives 4 + 2 = 6 > 5, so the user is asked.
    if ((checkQuantities) && 
      (this.pol.getQuantityReceived() - this.pol.getQuantityReceivedDirectIssue() + getQuantityEntered() > this.pol.getQuantityOrderedStock()) && 
      (this.pol.getQuantityOrderedDirrectIssue() - this.pol.getQuantityReceivedDirectIssue() > 0))
    {
      // Option type 1 is YES_NO_CANCEL; anything but Yes (0) stops.
      int i = JOptionPane.showConfirmDialog(this, this.res.getString("msgYou_are_about_to"), this.res.getString("Warning"), 1);
      if (i != 0) {
        return false;
      }
    }
    if ((checkStockroomLocations) && 
      ((this.stockRoomLocations == null) || (this.stockRoomLocations.size() <= 0)))
    {
      JOptionPane.showMessageDialog(this.idCodesPanel, this.res.getString("msgNo_stockroom_location"), this.res.getString("Error"), 0);
      
      return false;
    }
    return true;
  }
  
  /**
   * Picks the label layout for a receipt from PRINTLABELRECEIVEONSTOCK. 2 uses the server's layout
   * directly, 1 lets the user confirm or change it in a dialog, and any other value, a missing
   * layout or a failure returns null.
   */
  protected LabelLayout getLabelLayoutReceiveOnStock()
  {
	  if ((this.printLabels > 0) && (this.printLabels <= 2)){

      LabelLayout ll = null;
      try {
          ll = ProxyAppServer.getInstance().getGarmentMgr().getLabelLayoutForReceiveOnStock(-1);
      } catch (Exception e) {
          ExceptionHandler.handle(e);
          return null;
      }
      if (ll == null) {
        return null;
      }
      if (this.printLabels == 2) {
        return ll;
      }
      ConfirmPrintLabelDialog confirmPrintLabels = new ConfirmPrintLabelDialog(MainFrame.getInstance(), ll);
      
      return confirmPrintLabels.getSelectedLabelLayout();
    }
    return null;
  }
  
  /**
   * Fills the work order table for the line selected in the issue tab and selects its first row.
   * Receive option 1 is skipped because the work order drives that mode.
   */
  protected void actionProductIssueSelected()
  {
    if (this.productsIssueTable.rbPoReceiveOption.getSelectedValue() == 1) {
      return;
    }
    if (this.productsIssueTable.getTable().getSelectedRow() < 0)
    {
      // Without a line, the print button's work order is cleared.
      this.workOrdersTable.btnPrintWO.setWorkOrder(null);
      return;
    }
    this.polIssue = ((PurchaseOrderLine)this.productsIssueTable.getTableModel().getObjectAt(this.productsIssueTable.getTable().convertViewRowToModelRow(this.productsIssueTable.getTable().getSelectedRow())));
    this.workOrdersTable.populate(this.polIssue.getID(), this.workOrdersTable.getSelectedShowWorkOrderValue());
    if (this.workOrdersTable.getTable().getRowCount() > 0) {
      this.workOrdersTable.getTable().setRowSelectionInterval(0, 0);
    }
    if (this.workOrdersTable.getTable().getSelectedRow() < 0) {
      this.workOrdersTable.btnPrintWO.setWorkOrder(null);
    }
  }
  
  protected void actionWOIssueSelected()
  { 
	  
      // Without a selected row nothing changes, including the issue button.
      if (this.workOrdersTable.getTable().getSelectedRow() < 0)return;
      WorkOrderLine wol = ((WorkOrderLine)this.workOrdersTable.getTableModel().getObjectAt(this.workOrdersTable.getTable().convertViewRowToModelRow(this.workOrdersTable.getTable().getSelectedRow())));
      
      WorkOrder wo = ((WorkOrderLine)this.workOrdersTable.getTableModel().getObjectAt(this.workOrdersTable.getTable().convertViewRowToModelRow(this.workOrdersTable.getTable().getSelectedRow()))).getWorkOrder();
      this.workOrdersTable.setWorkOrder(wo);
      // Under option 1 the issue-tab line whose ID matches the work order line's order line is
      // selected and becomes polIssue; with no match polIssue stays null.
      if (this.productsIssueTable.rbPoReceiveOption.getSelectedValue() == 1)
      {   
          this.polIssue = null;        
          for (int i = 0; i < this.productsIssueTable.getTable().getRowCount(); i++) {
        	  PurchaseOrderLine l = (PurchaseOrderLine)this.productsIssueTable.getTableModel().getObjectAt(this.productsIssueTable.getTable().convertViewRowToModelRow(i));
             
        	  if (wol.getPurchaseOrderLine().getID() == l.getID()) {
        		  this.productsIssueTable.getTable().setRowSelectionInterval(i, i);
                  this.polIssue = l;           
                  break;
        	  }
          }
      }      
      enableDisableIssueButton();     
  }
  
  /**
   * Issues the head of the selected-lines queue. It reloads the work order for issue, refuses one
   * in process at another workstation, claims it for this workstation, and opens the issue dialog
   * that fits its delivery source and origin.
   */
  protected void actionIssueWO()
  {
    try{
    	
      boolean linked = true;
      // Read on each call, so changing the setting takes effect for the next line.
      boolean improvedIssueFromWOSC  = ProxyAppServer.getInstance().getBooleanSettingValue("IMPROVEDISSUEFROMWOSC"); 
      
      boolean isWorkOrderLinkedToPurchaseOrder = false;
      WorkOrderLine wol = (WorkOrderLine)this.selectedWOLs.get(0);
      WorkOrder wo = (wol != null) ? wol.getWorkOrder() : null;
      WorkOrderLine crtWol = null;
      isWorkOrderLinkedToPurchaseOrder = false;
      // Option 1 takes the work order from the work order field, reloads it for this order, and
      // treats it as linked to the order.
      if (this.productsIssueTable.rbPoReceiveOption.getSelectedValue() == 1) {
        wo = (WorkOrder)this.productsIssueTable.srfWO.getPersistentObject();
        if (wo == null) {
          return;
        }
        isWorkOrderLinkedToPurchaseOrder = true;
        long poID = this.srfPurchaseOrder.getPersistentObject().getID();
        wo = (WorkOrder)ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderForIssue(wo.getID(), false, -1L, poID, 0);
      } else {
        if (wo == null) {
          return;
        }        
        // A line counts as linked when its order line and its purchase request refer to the same
        // ID.
        linked = (wol.getPurchaseOrderLine() != null) && (wol.getPurchaseRequestID() != null) && (wol.getPurchaseOrderLine().getID() == wol.getPurchaseRequestID().getID());
        if (!linked) {
          // For an unlinked line, the user is asked to confirm when any line in the table is
          // linked; No stops the issue.
          for (int crtLine = 0; crtLine < this.workOrdersTable.getTableModel().getRowCount(); crtLine++) {
            crtWol = (WorkOrderLine)this.workOrdersTable.getTableModel().getObjectAt(this.workOrdersTable.getTable().convertViewRowToModelRow(crtLine));
            if ((crtWol.getPurchaseOrderLine() != null) && (crtWol.getPurchaseRequestID() != null) && (crtWol.getPurchaseOrderLine().getID() == crtWol.getPurchaseRequestID().getID())) {
              int option = JOptionPane.showConfirmDialog(this, this.res.getString("msgPONotMadeForThisWO"), this.res.getString("Warning"), 0);
              
              if (option == 1) {
                return;
              }
              break;
            }
          }
        }
        // The work order is reloaded with the linked flag, the issue line and the receive option,
        // so it holds the lines to issue for this line.
        wo = (WorkOrder)ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderForIssue(wo.getID(), linked, this.polIssue.getID(), -1L, this.productsIssueTable.rbPoReceiveOption.getSelectedValue());

        // Any work order line with an order line marks the work order as assigned to the order.
        for (Iterator localIterator = wo.getAllWorkOrderLines().iterator(); localIterator.hasNext();) { WorkOrderLine workOrderLine = (WorkOrderLine)localIterator.next();
          if (workOrderLine.getPurchaseOrderLine() != null) {
            isWorkOrderLinkedToPurchaseOrder = true;
          }
        }
      }
      // A work order being processed at another workstation is refused with that workstation's
      // code and description.
      Workstation wsProcessing = wo.getInProcessAtWorkStation();
      if ((wsProcessing != null) && (wsProcessing.getID() != ABSSettings.getWorkstationSettings().getID()))
      {
        JOptionPane.showMessageDialog(this, this.res2.getString("lblWorkOrder_Text") + " " + wo.getWorkOrderNumber() + " " + this.res2.getString("msgWork_order_is21") + " " + wsProcessing.getCode() + " " + wsProcessing.getDescription() + "." + this.res2.getString("msgWork_order_is31"), this.res2.getString("msgError1"), 0);

        wo = null;
        return;
      }     
      this.lastWorkOrder = wo;
      // false claims the work order for this workstation until it is released with true.
      ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(wo, false);
      
      String referenceImmediateIssue = null;
      if(this.settingSUPPLDELNOENTRYRECEIVEPO > 0){
           referenceImmediateIssue = (this.txtReferenceImmediateIssue.isFilled()? this.txtReferenceImmediateIssue.getText() : null);
      }
      wo.setReferenceImmediateIssue(referenceImmediateIssue);
      // Delivery source 1 uses the direct forms and any other value the from-stock forms; in both,
      // wearer employment, origins 8 or 9 and origin 6 pick the form, and the rest go to the pool
      // or single form.
      if (wo.getDeliverFrom() == 1L)
      {
        // The receive scanner is closed before an issue form opens its own ports.
        this.idCodesPanel.closeCOMPorts();
        if (wo.getWearerEmployment() != null) {
        	if(improvedIssueFromWOSC){
        		   if (this.issueWorkOrderDialog == null) this.issueWorkOrderDialog = createIssueDialog(ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM);
                   this.issueWorkOrderForm.closeCOMPorts();
                   this.issueWorkOrderForm.setCalledFromReceiveItemsFromPO(true);
                   this.issueWorkOrderForm.setPurchaseOrderLineID(this.polIssue.getID());
                   this.issueWorkOrderForm.setAssignedToPurchaseOrder(isWorkOrderLinkedToPurchaseOrder);
                   this.issueWorkOrderForm.setReceiveByOption(this.productsIssueTable.rbPoReceiveOption.getSelectedValue());
                   this.issueWorkOrderForm.setWorkOrder(wo);
                   this.issueWorkOrderDialog.setVisible(true);
                   ((JIssueWorkOrder)this.issueWorkOrderForm.getPresentationObject()).bringToFrontInstructionsScreenDialog();
                   ((JIssueWorkOrder)this.issueWorkOrderForm.getPresentationObject()).setWOIssueParams(linked, 0);
        	}else{
               // Garments dialogs are created once and reused for later work orders.
               if (this.nonPoolDirectIssueDialog == null) this.nonPoolDirectIssueDialog = createIssueDialog(ISSUE_DIALOG_GARMENTS_DIRECT);
               this.nonPoolDirectIssueForm.closeCOMPorts();
               this.nonPoolDirectIssueForm.setCalledFromReceiveItemsFromPO(true);
               this.nonPoolDirectIssueForm.setExternalPO(this.po.getPurchaseorderType() == 0);
               this.nonPoolDirectIssueForm.setWorkOrder(wo);
               this.nonPoolDirectIssueDialog.setVisible(true);
               ((JWOIssueGarments)this.nonPoolDirectIssueForm.getPresentationObject()).bringToFrontInstructionsScreenDialog();
               ((JWOIssueGarments)this.nonPoolDirectIssueForm.getPresentationObject()).setWOIssueParams(linked, 0);
        	}
        } else if ((wo.getOrigin() == 8) || (wo.getOrigin() == 9)) {
          if (this.stockDeliveryDialog == null) this.stockDeliveryDialog = createIssueDialog(ISSUE_DIALOG_STOCK_DELIVERY);

          this.stockDeliveryForm.closeCOMPorts();
          this.stockDeliveryForm.setCalledFromReceiveItemsFromPO(true);
          this.stockDeliveryForm.setWorkOrder(wo);
          this.stockDeliveryDialog.setVisible(true);
          ((JIssueGarments)this.stockDeliveryForm.getPresentationObject()).bringToFrontInstructionsScreenDialog();
        }else if((wo.getOrigin() == 6)){
            if (this.salesItemsDialog == null) this.salesItemsDialog = createIssueDialog(ISSUE_DIALOG_SALES_ITEMS);              
            this.salesItemsForm.closeCOMPorts();
            this.salesItemsForm.setCalledFromReceiveItemsFromPO(true);
            this.salesItemsForm.setPurchaseOrderLineID(this.polIssue.getID());
            this.salesItemsForm.setAssignedToPurchaseOrder(isWorkOrderLinkedToPurchaseOrder);
            this.salesItemsForm.setReceiveByOption(this.productsIssueTable.rbPoReceiveOption.getSelectedValue());
            ((JSNIssueGarments)this.salesItemsForm.getPresentationObject()).setWOIssueParams(linked, 0);
            this.salesItemsForm.setWorkOrder(wo);
            this.salesItemsDialog.setVisible(true);            
        }else {
        	if(improvedIssueFromWOSC){
        	   if (this.issueWorkOrderDialog == null) this.issueWorkOrderDialog = createIssueDialog(ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM);
               this.issueWorkOrderForm.closeCOMPorts();
               this.issueWorkOrderForm.setCalledFromReceiveItemsFromPO(true);
               this.issueWorkOrderForm.setPurchaseOrderLineID(this.polIssue.getID());
               this.issueWorkOrderForm.setAssignedToPurchaseOrder(isWorkOrderLinkedToPurchaseOrder);
               this.issueWorkOrderForm.setReceiveByOption(this.productsIssueTable.rbPoReceiveOption.getSelectedValue());
               this.issueWorkOrderForm.setWorkOrder(wo);
               this.issueWorkOrderDialog.setVisible(true);
               ((JIssueWorkOrder)this.issueWorkOrderForm.getPresentationObject()).bringToFrontInstructionsScreenDialog();
               // The queue head is removed before this early return, so the next line comes first in
               // the queue.
               this.selectedWOLs.remove(0);
               return;
            }else{
        	   if (this.poolDirectIssueDialog == null) this.poolDirectIssueDialog = createIssueDialog(ISSUE_DIALOG_POOL_DIRECT);
               this.poolDirectIssueForm.closeCOMPorts();
               this.poolDirectIssueForm.setCalledFromReceiveItemsFromPO(true, this.polIssue.getQualityGrade().getID());
               this.poolDirectIssueForm.setWorkOrder(wo);
               this.poolDirectIssueDialog.setVisible(true);
           }
        }
      }
      else
      {
        this.idCodesPanel.closeCOMPorts();
        if (wo.getWearerEmployment() != null) {
        	
        	if(improvedIssueFromWOSC){
        		   if (this.issueWorkOrderDialog == null) this.issueWorkOrderDialog = createIssueDialog(ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM);
                   this.issueWorkOrderForm.closeCOMPorts();
                   this.issueWorkOrderForm.setCalledFromReceiveItemsFromPO(true);
                   this.issueWorkOrderForm.setPurchaseOrderLineID(this.polIssue.getID());
                   this.issueWorkOrderForm.setAssignedToPurchaseOrder(this.polIssue.getID() > 0L);
                   this.issueWorkOrderForm.setReceiveByOption(this.productsIssueTable.rbPoReceiveOption.getSelectedValue());
                   this.issueWorkOrderForm.setWorkOrder(wo);
                   this.issueWorkOrderDialog.setVisible(true);
                   ((JIssueWorkOrder)this.issueWorkOrderForm.getPresentationObject()).bringToFrontInstructionsScreenDialog();
                   ((JIssueWorkOrder)this.issueWorkOrderForm.getPresentationObject()).setWOIssueParams(linked, 0);
           }else {        	   
        	   // The stock garments dialog is disposed and rebuilt for every work order, unlike
        	   // the other dialogs.
        	   if (this.nonPoolStockIssueDialog != null) this.nonPoolStockIssueDialog.dispose();
                this.nonPoolStockIssueDialog = createIssueDialog(ISSUE_DIALOG_GARMENTS_STOCK);
                this.nonPoolStockIssueForm.closeCOMPorts();
                this.nonPoolStockIssueForm.setCalledFromReceiveItemsFromPO(true);
                this.nonPoolStockIssueForm.setExternalPO(this.po.getPurchaseorderType() == 0);
                this.nonPoolStockIssueForm.setPurchaseOrderLineID(this.polIssue.getID());
                this.nonPoolStockIssueForm.setAssignedToPurchaseOrder(this.polIssue.getID() > 0L);
                this.nonPoolStockIssueForm.setWorkOrder(wo);
                this.nonPoolStockIssueDialog.setVisible(true);
                ((JWOIssueGarments)this.nonPoolStockIssueForm.getPresentationObject()).bringToFrontInstructionsScreenDialog();
                ((JWOIssueGarments)this.nonPoolStockIssueForm.getPresentationObject()).setWOIssueParams(linked, this.productsIssueTable.rbPoReceiveOption.getSelectedValue());
           }
        }else if ((wo.getOrigin() == 8) || (wo.getOrigin() == 9)){
          if (this.stockDeliveryDialog == null) this.stockDeliveryDialog = createIssueDialog(ISSUE_DIALOG_STOCK_DELIVERY);
          this.stockDeliveryForm.closeCOMPorts();
          this.stockDeliveryForm.setCalledFromReceiveItemsFromPO(true);
          this.stockDeliveryForm.setWorkOrder(wo);
          this.stockDeliveryDialog.setVisible(true);
          ((JIssueGarments)this.stockDeliveryForm.getPresentationObject()).bringToFrontInstructionsScreenDialog();
        }else if((wo.getOrigin() == 6)){
          if (this.salesItemsDialog == null) this.salesItemsDialog = createIssueDialog(ISSUE_DIALOG_SALES_ITEMS);              
          this.salesItemsForm.closeCOMPorts();
          this.salesItemsForm.setCalledFromReceiveItemsFromPO(true);
          this.salesItemsForm.setPurchaseOrderLineID(this.polIssue.getID());
          this.salesItemsForm.setAssignedToPurchaseOrder(isWorkOrderLinkedToPurchaseOrder);
          this.salesItemsForm.setReceiveByOption(this.productsIssueTable.rbPoReceiveOption.getSelectedValue());
          ((JSNIssueGarments)this.salesItemsForm.getPresentationObject()).setWOIssueParams(linked, 0);
          this.salesItemsForm.setWorkOrder(wo);
          this.salesItemsDialog.setVisible(true);            
        }  else {
        	
        	if(improvedIssueFromWOSC){
     		   if (this.issueWorkOrderDialog == null) this.issueWorkOrderDialog = createIssueDialog(ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM);
                this.issueWorkOrderForm.closeCOMPorts();
                this.issueWorkOrderForm.setCalledFromReceiveItemsFromPO(true);
                this.issueWorkOrderForm.setPurchaseOrderLineID(this.polIssue.getID());
                this.issueWorkOrderForm.setAssignedToPurchaseOrder(isWorkOrderLinkedToPurchaseOrder);
                this.issueWorkOrderForm.setReceiveByOption(this.productsIssueTable.rbPoReceiveOption.getSelectedValue());
                this.issueWorkOrderForm.setWorkOrder(wo);
                this.issueWorkOrderDialog.setVisible(true);
                ((JIssueWorkOrder)this.issueWorkOrderForm.getPresentationObject()).bringToFrontInstructionsScreenDialog();
                this.selectedWOLs.remove(0);
                return;
             }else{        	
        	  if (this.poolStockIssueDialog == null) this.poolStockIssueDialog = createIssueDialog(ISSUE_DIALOG_POOL_STOCK);
              this.poolStockIssueForm.closeCOMPorts();
              this.poolStockIssueForm.setCalledFromReceiveItemsFromPO(true, -1L);
              this.poolStockIssueForm.setWorkOrder(wo);
              this.poolStockIssueDialog.setVisible(true);
             }   
        }
      } 
      // Dialogs are non-modal, so the head is removed right after the dialog opens; its actionExit
      // later calls this method for the next line.
      this.selectedWOLs.remove(0);  
    } catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, this.res.getString("msgCannot_issue_"));
    }
  }
  
  /**
   * Releases the previous work order, queues the selected work order lines and issues the first
   * one. Both a line and a work order line must be selected.
   */
  protected void actionIssue()
  { 
    try {
        if(this.lastWorkOrder != null)
    	   ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(this.lastWorkOrder, true); 
        if ((this.polIssue == null) || (this.productsIssueTable.getTable().getSelectedRow() < 0) || (this.workOrdersTable.getTable().getSelectedRow() < 0))
        {
          JOptionPane.showMessageDialog(this, this.res.getString("msgSelect_first_a"));   
          return;
        }    
    
        // The queue follows the view order of the selected rows.
        this.selectedWOLs = new ArrayList();    
        int[] selectedRows = this.workOrdersTable.getTable().getSelectedRows();
        for (int index = 0; index < selectedRows.length; index++) { 	        	
        	WorkOrderLine wol = (WorkOrderLine) this.workOrdersTable.getTableModel().getObjectAt(this.workOrdersTable.getTable().convertViewRowToModelRow(selectedRows[index]));
        	this.selectedWOLs.add(wol);  	
        }    
        actionIssueWO(); 
    } catch (Exception e) {
       ExceptionHandler.handleWithDialog(e, this.res.getString("msgCannot_issue_"));
    }     
  }
 
  /**
   * Builds an issue dialog of the given kind with the wait cursor shown while its form is created;
   * the dialog also stores the form in the matching field.
   */
  private JDialog createIssueDialog(int issueType)
  {
    setCursor(new Cursor(3));
    JReceiveItemsPO.IssueDialog dlg = new JReceiveItemsPO.IssueDialog(issueType);
    setCursor(Cursor.getDefaultCursor());
    
    return dlg;
  }
  
  /**
   * Issue dialogs call this to lock the screen while they are shown and to unlock it when hidden.
   */
  public void setEnabledPresObj(boolean enabled){
    this.setEnabled(enabled);
  }
  
  /**
   * Fixes the screen on one order: the search field is disabled and the reason code combo stays
   * usable. afterAssignProducts relies on the disabled search field to close the parent dialog
   * when the order disappears.
   */
  public void setPurchaseOrder(PurchaseOrderHeader po)
  {
    this.srfPurchaseOrder.setPersistentObject(po);
    this.srfPurchaseOrder.setEnabled(false);
    actionPurchaseOrderSelected();
    this.cmbReasoncode.setEnabled(true);
  }
  
  public void setParentDialog(JDialog parentDialog)
  {
    this.parentDialog = parentDialog;
  }
  
  /** Whether the screen is shown in a dialog of its own (set by setParentDialog). */
  protected boolean isInDialog()
  {
    return this.parentDialog != null;
  }
  
  /**
   * A combo box of the purchase order statuses with the codes given, read from the server, so
   * the status column of the search grid shows their descriptions.
   */
  protected JComboBox generateComboFilledWithStatuses(ArrayList statuses)
  {
    JComboBox combo = new JComboBox();
    for (Iterator it = statuses.iterator(); it.hasNext();) {
      Status st = (Status)it.next();
      try {
        Status loaded = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PO", st.getCode());
        combo.addItem(loaded != null ? loaded : st);
      } catch (Exception e) {
        ExceptionHandler.handleWithLogOnly(e, "Error reading purchase order status " + st.getCode());
        combo.addItem(st);
      }
    }
    return combo;
  }
  
  /**
   * The conditions (field, relation, value, boolean operator) the purchase order search adds:
   * only the orders of stock rooms managed by the current business unit.
   */
  protected ArrayList addSpecialConditions()
  {
    ArrayList conditions = new ArrayList();
    conditions.add(new Object[] {"managedByBU", Integer.valueOf(1), Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), Integer.valueOf(9)});
    return conditions;
  }
  
  /**
   * When the row/location button reports new locations, they are shown and the quantity it needs
   * is split over them again.
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    super.propertyChange(evt);
    if (evt.getPropertyName().equals("locationschanged"))
    {
      this.stockRoomLocations = this.btnRowLocation.getSelectedLocations();
      displayRowLocationInfo();
      checkToFitInLocation(this.btnRowLocation.getQuantityRequired());
    }
  }
  
  /**
   * Keeps the same line selected when switching tabs and moves the scanner ports to the visible
   * tab. A null remembered line leaves the selection alone.
   */
  private void actionTabSelectionChanged(PurchaseOrderLine polSelInProdTable, PurchaseOrderLine polSelInProdIssueTable)
  {
    int index = this.tabbedPanel.getSelectedIndex();
    // Receive tab: select the issue tab's remembered line, close the work order scanner, enable
    // the panel and open its ports when option 1 is set.
    if (index == 0)
    {
      if (polSelInProdIssueTable == null) {
        return;
      }
      int selectedRowModel = this.productsTable.getTableModel().getDataArray().indexOf(polSelInProdIssueTable);
      int selectedRowTable = this.productsTable.getTable().convertModelRowToViewRow(selectedRowModel);
      this.productsTable.getTable().setRowSelectionInterval(selectedRowTable, selectedRowTable);
      this.productsIssueTable.IDCodeFieldWO.closeComPorts();
      this.idCodesPanel.setEnabled(true);
      if (this.idCodesPanel.rbScanOrGenerate.getSelectedValue() == 1) {
        this.idCodesPanel.openCOMPorts();
      }
    }
    else if (index == 1)
    {
      // Issue tab: the receive panel is closed and disabled; the work order scanner is opened only
      // under receive option 1.
      this.idCodesPanel.closeCOMPorts();
      this.idCodesPanel.setEnabled(false);
      if (this.productsIssueTable.rbPoReceiveOption.getSelectedValue() == 1) {
        try
        {
          this.productsIssueTable.IDCodeFieldWO.openComPorts();
        }
        catch (Exception ex)
        {
          ExceptionHandler.handleWithLogOnly(ex, "Error opening com ports");
        }
      }
      if (polSelInProdTable == null) {
        return;
      }
      int selectedRowModel = this.productsIssueTable.getTableModel().getDataArray().indexOf(polSelInProdTable);
      int selectedRowTable = this.productsIssueTable.getTable().convertModelRowToViewRow(selectedRowModel);
      this.productsIssueTable.getTable().setRowSelectionInterval(selectedRowTable, selectedRowTable);
    }
  }
  
  protected void actionAfterPressingShowOnlyInactiveInGrid()
  {}
  
  public void actionsAfterInit()
  {
    // The external remark field is usable only when the order has a remark, and it becomes
    // read-only then.
    if (this.settingSHOWPOREMARKUPONRECEIPT == 2) {
      this.efRemark.setEnabled((this.po != null) && (this.po.getRemark() != null));
      if ((this.po != null) && (this.po.getRemark() != null)) {
        this.efRemark.setRemarkReadOnly(true);
      }
    }

    if (this.tabbedPanel.getSelectedIndex() == 1)
    {
      // Option 1 clears the chosen work order, fixes the show-work-order value at 1 and disables
      // the line table, since lines follow the scanned work order. Option 0 re-enables both.
      if (this.productsIssueTable.rbPoReceiveOption.getSelectedValue() == 1)
      {
        this.productsIssueTable.srfWO.setPersistentObject(null);
        this.workOrdersTable.setSelectedShowWorkOrderValue(1, false);
        this.productsIssueTable.getTable().setEnabledCompletely(false);
        try {
          this.productsIssueTable.IDCodeFieldWO.openComPorts();
        } catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "Error opening com ports");
        }
      } else if (this.productsIssueTable.rbPoReceiveOption.getSelectedValue() == 0) {
        this.workOrdersTable.setSelectedShowWorkOrderValue(1, true);
        this.productsIssueTable.getTable().setEnabledCompletely(true);
      }

    }
  }

  /**
   * Closes any open reservations form and opens a new one for the selected line's product and size
   * in this stock room, showing new and used reserved quantities and the order number.
   */
  protected void actionShowWorkOrderReservations()
  {
    if (this.formWorkOrders != null) {
      this.formWorkOrders.actionClose();
    }
    PurchaseOrderLine pol = this.productsTable.getPOL();

    long poNumber = -1;
    try {
        Customer c = pol.getPurchaseOrderHeader().getCustomer();
        // The stock definition is looked up as customer-owned when the order has a customer.
        StockDefinitionPerItem sdi = (StockDefinitionPerItem)ProxyAppServer.getInstance().getStockRoomMgr().getStockDefinitionPerItem(this.stockroom.getID(), pol.getProduct().getID(), pol.getSizeDefinition().getID(), c != null, c != null ? c.getID() : -1, true);
        DTONumber reservedDTO = calculateReservedStockQuantities(sdi);
        if (pol.getPurchaseOrderHeader() != null) {
          poNumber = pol.getPurchaseOrderHeader().getPurchaseOrderNumber();
        }
        this.formWorkOrders = new StockRoomWorkorderReservationsForm(sdi, reservedDTO.getID(), reservedDTO.getNumber(), poNumber);
    } catch (Exception e) {
       ExceptionHandler.handleWithLogOnly(e, "Error on actionShowWorkOrderReservations(): " + e.getMessage());
    }
    this.formWorkOrders.setVisible(true);
  }

  /**
   * Sums unique, non-unique and modified reservations into new-grade and used-grade totals; defect
   * grades count in neither. Example: a new grade with 2+3+1 and a used grade with 4+0+0 give new
   * 6, used 4. The totals are stored as the ID and number of the returned DTONumber.
   */
  protected DTONumber calculateReservedStockQuantities(StockDefinitionPerItem sdi)
  {
   long reservedNew = 0;
   long reservedUsed = 0;
   ArrayList reservations = sdi.getAllStockReservationsPerGrade();
   if (reservations != null) {
      for (Iterator i = reservations.iterator(); i.hasNext();) {
         StockReservationPerGrade srg = (StockReservationPerGrade)i.next();
         if (srg.getQualityGrade().isNewGarment()){
            reservedNew = (reservedNew + srg.getQtyNonUniqueReserved() + srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved());
         }  else{
            if (!srg.getQualityGrade().isDefectItem()) {
               reservedUsed = (reservedUsed + srg.getQtyNonUniqueReserved() + srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved());
      	    }
         }     
      }
   }
   return new DTONumber(reservedNew, reservedUsed);
 }

 /**
  * Returns whether the selected line's product, size and grade are out of service in its stock
  * room. With displayMessage, each stored location is checked against the stock room's receive
  * restriction and warnings are shown.
  */
 protected boolean purchaseOrderLineOutOfService(boolean displayMessage)
 {
   PurchaseOrderLine crtpol;    
   boolean oos = false;
   
   if(!this.hasPSPOOS) return false;   
   try{
    crtpol = (PurchaseOrderLine)this.productsTable.getTableModel().getObjectAt(this.productsTable.getTable().convertViewRowToModelRow(this.productsTable.getTable().getSelectedRow()));
    long stockRoomID = crtpol.getPurchaseOrderHeader().getStockRoom().getID();
    long prodID = crtpol.getProduct().getID();
    long sizeID = crtpol.getSizeDefinition().getID();
    long gradeID = crtpol.getQualityGrade().getID();
    // The server decides out-of-service for the line's stock room, product, size and grade.
    oos = ProxyAppServer.getInstance().getStockRoomMgr().checkOutOfService(stockRoomID, prodID, sizeID, gradeID, null, -1L);
       
    if (displayMessage && oos) {
         
       OOSRestriction oosRestriction = getStockRoomOOSRestriction(this.pol.getPurchaseOrderHeader().getStockRoom().getID(), OOSAction.ACTION_RECEIVE_ITEMS_ON_STOCK);
       int restriction = (oosRestriction != null)? (int)oosRestriction.getID(): -1;
    	        
       if (this.stockRoomLocations != null) {
          StockRoomLocation srl;
          Iterator it = this.stockRoomLocations.iterator();
          while(it.hasNext()){
             srl = (StockRoomLocation)it.next();
             // A location without its type loaded is reloaded first, so its type ID and picking
             // flag can be read.
             if (srl.getLocationType() == null) {
                srl = (StockRoomLocation)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(srl.getID(), StockRoomLocation.class);
             }
             // Restriction 3 warns for any location whose type ID is not 11; restriction 4 also
             // lets picking locations through; in both cases the location keeps oos true, and any
             // other case sets it false.
             if ((restriction == 3) && (srl.getLocationType().getID() != 11L)) {
                	
                JOptionPane.showMessageDialog(this, this.res.getString("msgOOSOnlyBlockedLocations"), this.res.getString("Warning"), 2);
                oos = true;
                    
             } else if ((restriction == 4) && (srl.getLocationType().getID() != 11L) && (!srl.getLocationType().isPickingLocation())) {
                JOptionPane.showMessageDialog(this, this.res.getString("msgOOSOnlyPickOrBlockedLocations"), this.res.getString("Warning"), 2);
                	
                oos = true;
             } else  oos = false;       
          }  
       }     
    } 
   } catch (ServerArchipelException e) { }
   return oos;
 }
  
  /**
   * Returns the restriction of the first configured out-of-service action of the stock room with
   * the given action ID, or null when there is none or the lookup fails.
   */
  public OOSRestriction getStockRoomOOSRestriction(long stockroomID, long oosActionID)
  {
    try{
       ArrayList list = ProxyAppServer.getInstance().getStockRoomMgr().getAllStockroomOOSActions(stockroomID);
       for (Iterator iterator = list.iterator(); iterator.hasNext();){          
          StockroomOOSActions sooa = (StockroomOOSActions)iterator.next();         
          if (sooa.getOOSAction().getID() == oosActionID)  return sooa.getOOSRestriction(); 
       } 
       return null;
      } catch (Exception ex) {
         ExceptionHandler.handle(ex);
         return null;
      }
  }
  
  /**
   * Returns false when the user agrees to spread a quantity above the selected line's open
   * quantity over other lines of the same product and size; otherwise true. Example: open 10,
   * input 12, and Yes for the first matching line returns false.
   */
  public boolean checkDistributeQuantityOnMoreOrderlines(long inputQuantity)
  {   
    PurchaseOrderLine selectedPol = (PurchaseOrderLine)this.productsTable.getTableModel().getObjectAt(this.productsTable.getTable().convertViewRowToModelRow(this.productsTable.getTable().getSelectedRow()));
    Product productSelectedPol = selectedPol.getProduct();
    SizeDefinition sizeSelectedPol = selectedPol.getSizeDefinition();  
    long qtySelectedPol  = (selectedPol.getQuantityOrdered() - selectedPol.getQuantityReceived() - selectedPol.getQuantityCancelled());
    if(inputQuantity > qtySelectedPol){
       int confirmOption;
       ArrayList listPolWithThisProduct = this.productsTable.getTableModel().getDataArray();
       for (Iterator localIterator = listPolWithThisProduct.iterator(); localIterator.hasNext();){
    	  PurchaseOrderLine polIt = (PurchaseOrderLine)localIterator.next();
          if((polIt.getProduct().equals(productSelectedPol)) && (polIt.getSizeDefinition().equals(sizeSelectedPol)) && (polIt.getID() != selectedPol.getID())){
        	 confirmOption = JOptionPane.showConfirmDialog(this, this.res.getString("msgCheckDistributeQuantityOnMoreOrderlines01") + SPACE + inputQuantity + SPACE 
        		         + this.res.getString("msgCheckDistributeQuantityOnMoreOrderlines02") + SPACE + qtySelectedPol + SPACE   
	                     + this.res.getString("msgCheckDistributeQuantityOnMoreOrderlines03") + this.res.getString("msgCheckDistributeQuantityOnMoreOrderlines04")
	                     + this.res.getString("msgCheckDistributeQuantityOnMoreOrderlines05"), this.res.getString("msgConfirmation"), 
	                     JOptionPane.YES_NO_OPTION);    
             
             if(confirmOption == JOptionPane.YES_OPTION) return false;
          }  
       }
    }
    return true;
  }
  
  /**
   * Non-modal dialog hosting one issue form. Hiding it reloads the order, releases the work order
   * and swaps the scanner ports back, and each form's actionExit continues or stops the issue
   * queue.
   */
  public class IssueDialog
    extends JDialog
  {
    /**
     * Its own bundle for dialog titles, separate from the screen's bundle.
     */
    ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
    private int issueType;
    
    public IssueDialog(int issueType)
    {
      super(JReceiveItemsPO.this.getParentFrame(), "", false);
      getContentPane().setLayout(new BorderLayout());
      
      this.issueType = issueType;
      String titleIssue = "";

      // The receive scanner is closed before the form is built and opens its own ports.
      JReceiveItemsPO.this.idCodesPanel.closeCOMPorts();
      switch (issueType) {
        case ISSUE_DIALOG_GARMENTS_DIRECT: 
          titleIssue = this.res.getString("title1");
          JReceiveItemsPO.this.nonPoolDirectIssueForm = new IssueGarmentsWODirectForm(JReceiveItemsPO.this.getParentFrame(), true, JReceiveItemsPO.this)
          {
            // Hides the dialog, then either drops the rest of the queue or issues the next queued
            // line.
            public void actionExit(boolean stopIssue){
              JReceiveItemsPO.IssueDialog.this.setVisible(false);
              if (stopIssue){
            	JReceiveItemsPO.this.selectedWOLs.clear();
               } else if(!JReceiveItemsPO.this.selectedWOLs.isEmpty()){
            	   JReceiveItemsPO.this.actionIssueWO();        	 
               }
            }
          };          
          this.getContentPane().add(JReceiveItemsPO.this.nonPoolDirectIssueForm, "Center");
          ((JIssueGarments)JReceiveItemsPO.this.nonPoolDirectIssueForm.getPresentationObject()).srfCustomer.setShowInstructions(true, this, false, "Issue");
          break;
        case ISSUE_DIALOG_GARMENTS_STOCK: 
          titleIssue = this.res.getString("title2");          
          JReceiveItemsPO.this.nonPoolStockIssueForm = new IssueGarmentsWOFromStockForm(JReceiveItemsPO.this.getParentFrame(), true, JReceiveItemsPO.this)
          {
            public void actionExit(boolean stopIssue)
            {
              JReceiveItemsPO.IssueDialog.this.setVisible(false);
              if (stopIssue){
                  JReceiveItemsPO.this.selectedWOLs.clear();
              } else if(!JReceiveItemsPO.this.selectedWOLs.isEmpty()){
                  JReceiveItemsPO.this.actionIssueWO();       	 
              }
            }
          };
          this.getContentPane().add(JReceiveItemsPO.this.nonPoolStockIssueForm, "Center");
          ((JIssueGarments)JReceiveItemsPO.this.nonPoolStockIssueForm.getPresentationObject()).srfCustomer.setShowInstructions(true, this, false, "Issue");
          break;
        case ISSUE_DIALOG_POOL_DIRECT: 
          titleIssue = this.res.getString("title3");          
          JReceiveItemsPO.this.poolDirectIssueForm = new IssuePoolGarmentsDirectForm(JReceiveItemsPO.this.getParentFrame(), true, JReceiveItemsPO.this)
          {
            public void actionExit(boolean stopIssue)
            {
              JReceiveItemsPO.IssueDialog.this.setVisible(false);
              if (stopIssue){
                  JReceiveItemsPO.this.selectedWOLs.clear();
              } else if(!JReceiveItemsPO.this.selectedWOLs.isEmpty()){
                  JReceiveItemsPO.this.actionIssueWO();       	 
              }
            }
          };
          this.getContentPane().add(JReceiveItemsPO.this.poolDirectIssueForm, "Center");
          ((JIssuePoolItem)JReceiveItemsPO.this.poolDirectIssueForm.getPresentationObject()).srfCustomer.setShowInstructions(true, this, false, "Issue");
          break;
        
        case ISSUE_DIALOG_POOL_STOCK: 
          titleIssue = this.res.getString("title4");
          
          JReceiveItemsPO.this.poolStockIssueForm = new IssuePoolGarmentsFromStockForm(JReceiveItemsPO.this.getParentFrame(), true, JReceiveItemsPO.this)
          {
            public void actionExit(boolean stopIssue){
              JReceiveItemsPO.IssueDialog.this.setVisible(false);
              if (stopIssue){
                  JReceiveItemsPO.this.selectedWOLs.clear();
              } else if(!JReceiveItemsPO.this.selectedWOLs.isEmpty()){
                  JReceiveItemsPO.this.actionIssueWO();       	 
              }
            }
          };
          // The pool stock form gets the receive tab's selected line, not the issue line.
          JReceiveItemsPO.this.poolStockIssueForm.setPurchaseOrderLine(JReceiveItemsPO.this.pol);
          ((JIssuePoolItem)JReceiveItemsPO.this.poolStockIssueForm.getPresentationObject()).srfCustomer.setShowInstructions(true, this, false, "Issue");
          this.getContentPane().add(JReceiveItemsPO.this.poolStockIssueForm, "Center");
          break;
          
        case ISSUE_DIALOG_STOCK_DELIVERY: 
          titleIssue = this.res.getString("title6");         
          JReceiveItemsPO.this.stockDeliveryForm = new IssueStockDeliveryForm(JReceiveItemsPO.this.getParentFrame(), true)
          {    	  
            public void actionExit(boolean stopIssue)
            {
              JReceiveItemsPO.this.stockDeliveryDialog.setVisible(false);
              if (stopIssue){
                  JReceiveItemsPO.this.selectedWOLs.clear();
              } else if(!JReceiveItemsPO.this.selectedWOLs.isEmpty()){
                  JReceiveItemsPO.this.actionIssueWO();       	 
              }
            }
          };
         ((JIssueStockDelivery)JReceiveItemsPO.this.stockDeliveryForm.getPresentationObject()).srfCustomer.setShowInstructions(true, this, false, "Issue");    
         this.getContentPane().add(JReceiveItemsPO.this.stockDeliveryForm, "Center");
         break;          
        case ISSUE_DIALOG_SALES_ITEMS:
            
             titleIssue = this.res.getString("title5");			
             JReceiveItemsPO.this.salesItemsForm = new IssueSalesItemsForm(JReceiveItemsPO.this.getParentFrame(), true)
             {
               public void actionExit(boolean stopIssue){
                 JReceiveItemsPO.this.salesItemsDialog.setVisible(false);
                 if (stopIssue){
                	 JReceiveItemsPO.this.selectedWOLs.clear();
                 } else if(!JReceiveItemsPO.this.selectedWOLs.isEmpty()){
               	      JReceiveItemsPO.this.actionIssueWO();       	 
                 }
               }
             };
            this.getContentPane().add(JReceiveItemsPO.this.salesItemsForm, "Center");
            break;
        case ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM:
            titleIssue = this.res.getString("title7");           
            JReceiveItemsPO.this.issueWorkOrderForm = new IssueWorkOrderForm(JReceiveItemsPO.this.getParentFrame(), true)
            {
              public void actionExit(boolean stopIssue)
              {
                JReceiveItemsPO.this.issueWorkOrderDialog.setVisible(false);

                if (stopIssue)
                  JReceiveItemsPO.this.selectedWOLs.clear();
                else if (!JReceiveItemsPO.this.selectedWOLs.isEmpty())
                  JReceiveItemsPO.this.actionIssueWO();
              }
            };
            ((JIssueWorkOrder)JReceiveItemsPO.this.issueWorkOrderForm.getPresentationObject()).srfCustomer.setShowInstructions(true, this, false, "Issue");
            getContentPane().add(JReceiveItemsPO.this.issueWorkOrderForm, "Center");
            break;
    	  
      }
      setTitle(titleIssue);
      pack();
      // The fixed 750 by 550 size replaces the packed size.
      setSize(new Dimension(750, 550));
      
      setLocationRelativeTo(JReceiveItemsPO.this.getParentFrame());
    }
    
    public void setVisible(boolean visible)
    {
      if (!visible)
      {
    	// Hiding re-enables the screen, reloads the order and releases the claimed work order
    	// before the next queued line may claim again.
    	JReceiveItemsPO.this.setEnabledPresObj(true);
        JReceiveItemsPO.this.actionPurchaseOrderSelected();
        try {
            if(JReceiveItemsPO.this.lastWorkOrder != null)
         	   ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(JReceiveItemsPO.this.lastWorkOrder, true); 
        } catch (Exception e) {
           ExceptionHandler.handle(e);
        } 
        // Only the listed kinds close their form's ports; stock delivery and sales forms are not
        // included.
        switch (this.issueType)
        {
        case ISSUE_DIALOG_GARMENTS_DIRECT: 
          JReceiveItemsPO.this.nonPoolDirectIssueForm.closeCOMPorts();
          break;
        case ISSUE_DIALOG_GARMENTS_STOCK: 
          JReceiveItemsPO.this.nonPoolStockIssueForm.closeCOMPorts();
          break;
        case ISSUE_DIALOG_POOL_DIRECT: 
          JReceiveItemsPO.this.poolDirectIssueForm.closeCOMPorts();
          break;
        case ISSUE_DIALOG_POOL_STOCK: 
          JReceiveItemsPO.this.poolStockIssueForm.closeCOMPorts();
          break;
        case ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM: 
            JReceiveItemsPO.this.issueWorkOrderForm.closeCOMPorts();
            break;
          
        }
        
        // The receive scanner is reopened once the dialog's form has closed its ports.
        JReceiveItemsPO.this.idCodesPanel.openCOMPorts();

      }
      else
      {
        // Showing locks the screen and moves the scanner from the receive panel to the form.
        JReceiveItemsPO.this.setEnabledPresObj(false);
        
        JReceiveItemsPO.this.idCodesPanel.closeCOMPorts();
        switch (this.issueType)
        {
        case ISSUE_DIALOG_GARMENTS_DIRECT: 
          JReceiveItemsPO.this.nonPoolDirectIssueForm.openCOMPorts();
          break;
        case ISSUE_DIALOG_GARMENTS_STOCK: 
          JReceiveItemsPO.this.nonPoolStockIssueForm.openCOMPorts();
          break;
        case ISSUE_DIALOG_POOL_DIRECT: 
          JReceiveItemsPO.this.poolDirectIssueForm.openCOMPorts();
          break;
        case ISSUE_DIALOG_POOL_STOCK: 
          JReceiveItemsPO.this.poolStockIssueForm.openCOMPorts();
          break;
        case ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM: 
            JReceiveItemsPO.this.issueWorkOrderForm.openCOMPorts();
            break;

        }
      }
      super.setVisible(visible);
    }
  }
  
}
