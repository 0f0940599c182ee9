/*
 * Shows the products expected on a delivery date for a route, a customer or a department in a
 * Swing table panel, and prints completeness reports for that choice. The constructor takes its
 * context from the parent dialog, picks the date and fills the read-only fields. The header
 * buttons run PopulateAction, which asks the scan manager for the expected items and loads them
 * into the table model. SelectDateAction moves the date and, through setDate and populateGrid,
 * repeats the current selection. The shared field selectedStart holds that selection: it drives
 * the highlight, the refresh and the report PrintAction builds, and PrintAction stores a report
 * parameter row on the server and previews the report with its id.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.models.scan.CompletnessCheckProductsTableModel;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.ISortGridLastView;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CompletnessCheckProductsTable extends JABSTablePanel implements ISortGridLastView {
  
  /**
   * Loaded in createHeaderPanelControls, so every later use, including the constructor body and
   * the catch blocks, depends on that method having run first.
   */
  private transient ABSResourceBundle res;

  // Day selection controls
  private JScanButton btnEarlier;
  /**
   * Steps the date forward by one day through SelectDateAction; enabled or disabled by the
   * constructor's enableDateSelection flag.
   */
  private JScanButton btnLater;
  private JLabel lblDeliveryDate;
  /**
   * Holds the current date; dfDayOfWeek and dfDate are set to redisplay this field, so setting its
   * date updates both visible fields.
   */
  private JABSDateField dfHiddenDate;
  /**
   * Built with 2 and registered as a redisplay of dfHiddenDate; it sits beside dfDate in the
   * second header row.
   */
  private JABSRedisplayDate dfDayOfWeek;
  private JABSRedisplayDate dfDate;

  // Selection buttons and texts
  private JScanButton btnRoute;
  /**
   * Enabled in fillTextFields only when a customer is known, its field is filled, and
   * isShowNoDeliveryColumns is false.
   */
  private JScanButton btnCustomer;
  private JScanButton btnDepartment;

  /**
   * Kept as fields so populateGrid can call the same actions directly, with a null event, to
   * refill the grid for the current selection.
   */
  private PopulateAction actionBtnCustomer;
  private PopulateAction actionBtnDepartment;
  private PopulateAction actionBtnRoute;

  /**
   * Read-only fields showing number and name of the route, customer and department; fillTextFields
   * sets or clears them and refreshTextBackgrounds colours the current one.
   */
  private JABSRedisplayField txtRoute;
  private JABSRedisplayField txtCustomer;
  private JABSRedisplayField txtDepartment;

  // Report buttons
  private JScanButton btnPrint;
  private JScanButton btnPrintDetailed;
  private JScanButton btnClose;

  /**
   * Read from the SCANBYROUTE setting, true when that read fails; it decides whether the route
   * column is laid out and whether populateGrid may refresh by route.
   */
  private boolean scanByRoute;
  private boolean outscanConfirmChangeCust = false;
  private boolean outscanConfirmChangeDept = false;
  /**
   * When true and scanByRoute is on, fillTextFields blanks the customer and disables its button,
   * unless enableCustomerCompletnessOption returns true.
   */
  private boolean outscanConfirmChangeRoute = false;

  /**
   * Values of selectedStart; PopulateAction switches on them, and 0 (the field's default) means
   * nothing has been selected yet.
   */
  public static final int SELECT_FOR_ROUTE = 1;
  public static final int SELECT_FOR_CUSTOMER = 2;
  public static final int SELECT_FOR_DEPARTMENT = 3;

  /**
   * The selection whose data is shown; set by setSelectedStart or by a PopulateAction that had its
   * entity, and read by populateGrid, refreshTextBackgrounds and PrintAction.
   */
  private int selectedStart;

  /**
   * Compared in PrintAction with "OutScan", "BatchDeliveryNote" and "Consumption Point Logistics"
   * to choose the business unit and plant report parameters.
   */
  private String parentDialogCode;
  private Customer customer;
  private Department department;
  private Route route;
  /**
   * The date the grid and the reports are for; SelectDateAction falls back to today when it is
   * null.
   */
  private Date routeDate;
  private CloseAction actionClose;

  /**
   * Must be a CompletnessCheckDialog, since CloseAction casts it to call saveSelections before
   * disposing it.
   */
  private JDialog parentDialog;

  // Only show DeliveryDays (Zustellungstage)
  private boolean onlyDeliveryDays;
  /**
   * Day objects of the customer's delivery days, refilled by each PopulateAction; left empty for a
   * route selection, so date steps then move by single days.
   */
  private ArrayList deliveryDays;
  
  /**
   * Read from the SHOWALLINOUTSCANSORTBATCH setting at the end of the constructor and passed to
   * every expected-items query.
   */
  private boolean showAllInOutscanSortBatch;
  
  private String batchNumber;
  
  /**
   * IDs of -1 (as the short constructor passes) or any value not above zero count as no unit or
   * department; PrintAction tests them with > 0.
   */
  private long processingBusinessUnitID;
  private long processingPlantDepartmentID;
  
  private long internalBusinessUnitID;
  private long internalPlantDepartmentID;
  
  /**
   * These settings are loaded lazily by readSystemSettings on the first print and reused
   * afterwards; until then they hold Java defaults.
   */
  private long inCirculationStatus_id;
  private long assignedStatus_id;
  private int maxCompletenessDays;
  private boolean hasInternalCalc;
  private int settingDeliveryDayDetermination;
  private int settingDepositStock;
  /**
   * Set by readSystemSettings after its first pass, even if some reads failed, so failed values
   * are not retried in this panel.
   */
  private boolean settingsWereRead = false;
  /**
   * Passed to the expected-items query and switched on in PrintAction, where 4, 6 and 7 each
   * change how the department and plant parameters are filled.
   */
  private int plantDepartmentSelection;
  
  private boolean isGarmentBatchSort = false;

  /**
   * Short form for callers without batch or business-unit context: no batch number, -1 for all
   * four unit and department IDs, plant-department selection 0 and no garment batch sort.
   */
  public CompletnessCheckProductsTable(JDialog parentDialog, String parentDialogCode, Customer customer, Department department, 
                                        Route route, boolean outscanConfirmChangeCust, boolean outscanConfirmChangeDept, boolean outscanConfirmChangeRoute,
                                        Date routeDate, boolean enableDateSelection, boolean keepRouteDate) {
    this(
          parentDialog, 
          parentDialogCode, 
          customer, 
          department, 
          route, 
          outscanConfirmChangeCust, 
          outscanConfirmChangeDept,
          outscanConfirmChangeRoute,
          routeDate, 
          enableDateSelection, 
          keepRouteDate,
          null,
          -1,
          -1,
          -1,
          -1,
          0,
          false
        );
   }
  
  
  /**
   * The body uses res and the buttons created in createHeaderPanelControls and
   * createFooterPanelControls, so those must have run before this point; it then sets the date,
   * the button states and the text fields.
   */
  public CompletnessCheckProductsTable(JDialog parentDialog, String parentDialogCode, Customer customer, Department department, 
                                        Route route, boolean outscanConfirmChangeCust, boolean outscanConfirmChangeDept, 
                                        boolean outscanConfirmChangeRoute, Date routeDate, boolean enableDateSelection, 
                                        boolean keepRouteDate, String batchNumber, long processingBusinessUnitID,
                                        long processingPlantDepartmentId, long internalBusinessUnitID,
                                        long internalPlantDepartmentId, int plantDepartmentSelection,
                                        boolean isGarmentBatchSort) {

    super(false, 0, true, false, false);

    this.parentDialogCode = parentDialogCode;
    this.customer = customer;
    this.department = department;
    this.route = route;
    this.outscanConfirmChangeCust = outscanConfirmChangeCust;
    this.outscanConfirmChangeDept = outscanConfirmChangeDept;
    this.outscanConfirmChangeRoute = outscanConfirmChangeRoute;
    this.deliveryDays = new ArrayList();
    this.batchNumber = batchNumber;
    this.processingBusinessUnitID = processingBusinessUnitID;
    this.processingPlantDepartmentID = processingPlantDepartmentId;
    this.internalBusinessUnitID = internalBusinessUnitID;
    this.internalPlantDepartmentID = internalPlantDepartmentId;
    this.plantDepartmentSelection = plantDepartmentSelection;
    this.isGarmentBatchSort = isGarmentBatchSort;

    // determine the customer's next delivery date unless the given date is to be kept
    if (customer != null && !keepRouteDate) {
      try {
        // The server works with long dates, so today is converted to long for the call and the
        // answer back to java.sql.Date.
        this.routeDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getContractMgr().
                                    getNextDeliveryDate(ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
                                    customer.getID(), -1, 2, true, true, 1));
      }
      catch (Exception e) {
        ExceptionHandler.handleWithDialog(e, res.getString("Next_garment_delivery"));
        this.routeDate = routeDate;
      }
    }
    else {
      this.routeDate = routeDate;
    }

    // Date stepping is only possible when the caller allows it; setOnlyDeliveryDays may later
    // disable Earlier as well.
    btnEarlier.setEnabled(enableDateSelection);
    btnLater.setEnabled(enableDateSelection);

    this.parentDialog = parentDialog;

    // No route means nothing to show by route; fillTextFields applies the same rule again for
    // route, customer and department.
    if (this.route == null && btnRoute != null) {
      btnRoute.setEnabled(false);
    }

    btnClose.requestFocus();
    
    setTitle(res.getString("Completeness_Check"));
    
    // Must follow the routeDate assignment above, because fillTextFields copies routeDate into the
    // hidden date field.
    fillTextFields();
    
    try {
      // Read after the fields are filled; a failure is only reported, leaving the flag false for
      // the queries.
      this.showAllInOutscanSortBatch = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWALLINOUTSCANSORTBATCH");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }


  /**
   * Builds ten columns, 70 + 164 + 8 × 59 = 706 pixels wide, plus three more (89, 79 and 59) when
   * isShowNoDeliveryColumns is true, giving 933; the model from initTableModel gets the same flag
   * so both agree on the column count.
   */
  protected TableColumnModel initTableColumnModel() {

    TableColumnModel tcm = new DefaultTableColumnModel();
    int columnWidth = 59;
    
    tcm.addColumn(new TableColumn(0, 70));
    tcm.addColumn(new TableColumn(1, 164));
    
    tcm.addColumn(new TableColumn(2, columnWidth));
    tcm.addColumn(new TableColumn(3, columnWidth));
    tcm.addColumn(new TableColumn(4, columnWidth));
    tcm.addColumn(new TableColumn(5, columnWidth));
    tcm.addColumn(new TableColumn(6, columnWidth));
    tcm.addColumn(new TableColumn(7, columnWidth));
    tcm.addColumn(new TableColumn(8, columnWidth));
    tcm.addColumn(new TableColumn(9, columnWidth));
    
    // As written here isShowNoDeliveryColumns returns false, so only the first ten columns are
    // added.
    if (isShowNoDeliveryColumns()) {
      
      tcm.addColumn(new TableColumn(10, columnWidth + 30));
      tcm.addColumn(new TableColumn(11, columnWidth + 20));
      tcm.addColumn(new TableColumn(12, columnWidth));

    }
    
    return tcm;
  }

  /**
   * Creates the header controls only; createHeaderPanel places them. It also loads res, which the
   * rest of the class relies on.
   */
  protected void createHeaderPanelControls() {    
    res = ABSResourceBundle.getBundle("CompletenessCheck_Res");

    try {
      this.scanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
    }
    catch (Exception ex) {
      // Falls back to scanning by route, so the route button and field are still laid out when the
      // setting cannot be read.
      scanByRoute = true;
      ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
    }

    setShowFaddingLabelBelowHeaderPanel(false);
    headerPanel = new ABSGridBagPanel();

    // initialization of the Buttons for selection of the day

    btnEarlier = new JScanButton(KeyEvent.VK_LEFT, res.getString("Earlier"), new SelectDateAction(this, -1, null));
    btnEarlier.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/prior.gif"));
    btnEarlier.setText(res.getString("Earlier"));

    btnLater = new JScanButton(KeyEvent.VK_RIGHT, res.getString("Later"), new SelectDateAction(this, 1, null));
    btnLater.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/next.gif"));
    btnLater.setText(res.getString("Later"));

    lblDeliveryDate = new JLabel();
    lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));

    dfHiddenDate = new JABSDateField();

    dfDayOfWeek = new JABSRedisplayDate(2);
    // Both redisplay fields follow dfHiddenDate, so setDate only needs to update that one field.
    dfDayOfWeek.setRedisplayFor(dfHiddenDate);
    dfDayOfWeek.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

    dfDate = new JABSRedisplayDate(4);
    dfDate.setRedisplayFor(dfHiddenDate);
    dfDate.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    
    // initialization of the Buttons for selection of a transport-route, a customer and a department

    actionBtnCustomer = new PopulateAction(this, SELECT_FOR_CUSTOMER, null);
    btnCustomer = new JScanButton(KeyEvent.VK_F3, res.getString("Customer"), actionBtnCustomer);
    btnCustomer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/customer.gif"));

    actionBtnDepartment = new PopulateAction(this, SELECT_FOR_DEPARTMENT, null);
    btnDepartment = new JScanButton(KeyEvent.VK_F4, res.getString("Department"), actionBtnDepartment);
    btnDepartment.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/department.gif"));

    actionBtnRoute = new PopulateAction(this, SELECT_FOR_ROUTE, null);
    btnRoute = new JScanButton(KeyEvent.VK_F2, res.getString("Route"), actionBtnRoute);
    btnRoute.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/route.gif"));

    // initialization of the read-only field Customer, Department, Route
    txtCustomer = new JABSRedisplayField();
    txtCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

    txtDepartment = new JABSRedisplayField();
    txtDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

    txtRoute = new JABSRedisplayField();
    txtRoute.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
  }

  /**
   * Only records the selection; the grid is filled by the next populate or populateGrid call.
   */
  public void setSelectedStart(int selectedStart) {
    this.selectedStart = selectedStart;
  }

  /**
   * Lays out four rows: date label with the Earlier and Later buttons spanning two rows, the
   * weekday and date fields, then the selection buttons and under them their text fields. The
   * route column is added only when scanByRoute is true; otherwise customer and department share
   * the width.
   */
  @Override
  protected void createHeaderPanel() {      
    createHeaderPanelControls();      
            
    // Row counter for the grid bag positions; each line++ starts the next row.
    int line = 1;
    
    ((ABSGridBagPanel) headerPanel).addAnchoredComponent(lblDeliveryDate,line, 2, 2, 1, GridBagConstraints.CENTER);
    ((ABSGridBagPanel) headerPanel).addComponent(btnEarlier,        line, 1, 1, 2, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 0.25, 1.0);
    ((ABSGridBagPanel) headerPanel).addComponent(btnLater,          line, 4, 1, 2, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 0.25, 1.0);
    
    line++;
    
    ((ABSGridBagPanel) headerPanel).addComponent(dfDayOfWeek,       line, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.25, 1.0);
    ((ABSGridBagPanel) headerPanel).addComponent(dfDate,            line, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.25, 1.0);
    
    line++;

    if (scanByRoute)  {
      ((ABSGridBagPanel) headerPanel).addComponent(btnRoute,        line, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.3, 1.0);
      ((ABSGridBagPanel) headerPanel).addComponent(btnCustomer,     line, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.3, 1.0);
      ((ABSGridBagPanel) headerPanel).addComponent(btnDepartment,   line, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.3, 1.0);

      line++;

      ((ABSGridBagPanel) headerPanel).addComponent(txtRoute,        line, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.3, 1.0);
      ((ABSGridBagPanel) headerPanel).addComponent(txtCustomer,     line, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.3, 1.0); 
      ((ABSGridBagPanel) headerPanel).addComponent(txtDepartment,   line, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.3, 1.0);
    }
    else {
      ((ABSGridBagPanel) headerPanel).addComponent(btnCustomer,     line, 1, 2, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.5, 1.0); 
      ((ABSGridBagPanel) headerPanel).addComponent(btnDepartment,   line, 3, 2, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.5, 1.0);

      line++;

      ((ABSGridBagPanel) headerPanel).addComponent(txtCustomer,     line, 1, 2, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.5, 1.0); 
      ((ABSGridBagPanel) headerPanel).addComponent(txtDepartment,   line, 3, 2, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.5, 1.0);
    }
  }

  /**
   * F7 and F8 print the summary and the detailed report; the bindings react on key release
   * anywhere in the focused window, and Escape is bound for closing.
   */
  protected void createFooterPanelControls() {
    PrintAction printAction = new PrintAction(this, false);
    btnPrint = new JScanButton(KeyEvent.VK_F7, res.getString("Print_Report"), printAction);
    btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printreport.gif"));
    // The key stroke is mapped to the action's class name, the same string for both PrintAction
    // buttons.
    btnPrint.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true), printAction.getClass().getName());

    PrintAction printDetailedAction = new PrintAction(this, true);
    btnPrintDetailed = new JScanButton(KeyEvent.VK_F8, res.getString("Print_Detailed_Report"), printDetailedAction);
    btnPrintDetailed.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printdetailreport.gif"));
    btnPrintDetailed.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true), printDetailedAction.getClass().getName());

    CloseAction closeAction = new CloseAction();
    btnClose = new JScanButton(KeyEvent.VK_F10, res.getString("Close"), closeAction);
    btnClose.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), closeAction.getClass().getName());
    btnClose.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/close.gif"));
  }

  /**
   * Print buttons sit left with a 4-pixel gap, glue pushes Close to the right edge, and the row is
   * placed across two grid columns of the footer.
   */
  protected void createFooterPanel() {
    createFooterPanelControls();

    // create panel for buttons
    JPanel myBottomPanel = new JPanel();
    myBottomPanel.setLayout(new BoxLayout(myBottomPanel, BoxLayout.LINE_AXIS));
    myBottomPanel.add(btnPrint);
    myBottomPanel.add(Box.createRigidArea(new Dimension(4, 0)));
    myBottomPanel.add(btnPrintDetailed);
    myBottomPanel.add(Box.createHorizontalGlue());
    myBottomPanel.add(btnClose);

    footerPanel = new ABSGridBagPanel();
    ((ABSGridBagPanel) footerPanel).addFilledComponent(myBottomPanel, 1, 1, 2, 1, GridBagConstraints.HORIZONTAL);
  }

  /**
   * Not used for loading: this panel fills its model directly in PopulateAction, so it returns
   * null.
   */
  public Collection getCollection(SelectionCriteria conditions) throws Exception {
    return null;
  }

  /**
   * The selection criteria are ignored; the grid is refilled from the current selectedStart.
   */
  public void populate(SelectionCriteria sc) {
    populateGrid();
  }


  /**
   * This table has no data entry dialog, so null is returned.
   */
  protected DataEntryFormIC createDataEntryDialog() throws Exception {
    return null;
  }

  public void deleteRecord(long id) throws Exception {
    // do nothing
  }


  /**
   * The model gets the same no-delivery-columns flag as initTableColumnModel, so columns and model
   * match.
   */
  protected IABSTableModel initTableModel() {
    return new CompletnessCheckProductsTableModel(this.isShowNoDeliveryColumns());
  }


  /**
   * Loads the status IDs and settings the reports need, once per panel. Each read fails on its own
   * and keeps its previous value, and the flag is set even then, so a later print does not try
   * again.
   */
  private void readSystemSettings() {
    
    if (settingsWereRead) {
      return;
    }
    
    try {
      // The status IDs are looked up by code in the STATUS table for status type UI.
      inCirculationStatus_id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("STATUS","STATUS_ID","STATUSTYPE","UI","CODE","20"); 
    }
    catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, res.getString("Status_unique_item"));
    }

    try {
      assignedStatus_id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("STATUS","STATUS_ID","STATUSTYPE","UI","CODE","30");
    }
    catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, res.getString("Status_unique_item"));
    }      

    try {
      maxCompletenessDays = ProxyAppServer.getInstance().getIntegerSettingValue("MAXCOMPLETENESSDAYS");
    }
    catch (Exception ex) {
      ExceptionHandler.handleWithDialog(ex, res.getString("System_setting") + " " + "MAXCOMPLETENESSDAYS" + " " + res.getString("does_not_exist"));
    }

    try {
      // Checks whether the current plant has the INTERNALCALC module; this switches PrintAction to
      // the internal business unit and plant department parameters.
      hasInternalCalc = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }  

    try {
      settingDeliveryDayDetermination = ProxyAppServer.getInstance().getIntegerSettingValue("DELIVERYDETERMINATION");
    }
    catch (Exception ex) {
      ExceptionHandler.handleWithDialog(ex, res.getString("System_setting") + " " + "DELIVERYDETERMINATION" + " " + res.getString("does_not_exist"));
    }        


    try {
      settingDepositStock = ProxyAppServer.getInstance().getIntegerSettingValue("DEPOSITSTOCKINCC");
    }
    catch (Exception ex) {
      ExceptionHandler.handleWithDialog(ex, res.getString("System_setting") + " " + "DEPOSITSTOCKINCC" + " " + res.getString("does_not_exist"));
    }        
    
    settingsWereRead = true;
  }


  /**
   * Copies the state into the header: the date, the customer, department and route text, and the
   * enabled state of their buttons. A missing entity gives an empty field and a disabled button.
   */
  private void fillTextFields() {
    // fill customer
    dfHiddenDate.setDate(routeDate);
    // The customer is shown unless confirmation of a route change is required while scanning by
    // route; enableCustomerCompletnessOption returns false here, so it does not lift that rule.
    if (customer != null && (!outscanConfirmChangeRoute || !scanByRoute || enableCustomerCompletnessOption())) {
      txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName());
    }
    else {
      txtCustomer.setText("");
    }

    // fill department
    if (department != null) {
      txtDepartment.setText(String.valueOf(department.getNumber()), department.getDescription());
    }
    else {
     txtDepartment.setText("");
    }

    // fill route
    if (route != null) {
      txtRoute.setText(String.valueOf(route.getRouteNumber()), route.getDescription());
    }
    else {
      txtRoute.setText("");
    }

    btnRoute.setEnabled(route != null);
    // The same condition as the customer text, and the button is also off whenever the no-delivery
    // columns are shown.
    btnCustomer.setEnabled(customer != null && (!outscanConfirmChangeRoute || !scanByRoute || enableCustomerCompletnessOption()) && !isShowNoDeliveryColumns());
    btnDepartment.setEnabled(department != null);
    
    // With the no-delivery columns the customer button is off, so focus goes to the department
    // button.
    if (isShowNoDeliveryColumns()) {
      btnDepartment.requestFocus();
    }
  }

  // Visual indication of the selected start
  private void refreshTextBackgrounds() {
    // The current selection's field is green and the other two are a lighter shade of the scroll
    // bar foreground; with selectedStart 0 no colour is changed.
    if (selectedStart == SELECT_FOR_ROUTE) {
      txtRoute.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
      txtCustomer.setBackground(ABSSettings.getLighterColor(UIManager.getColor("ScrollBar.foreground")));
      txtDepartment.setBackground(ABSSettings.getLighterColor(UIManager.getColor("ScrollBar.foreground")));

    }
    else if (selectedStart == SELECT_FOR_CUSTOMER) {
      txtRoute.setBackground(ABSSettings.getLighterColor(UIManager.getColor("ScrollBar.foreground")));
      txtCustomer.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
      txtDepartment.setBackground(ABSSettings.getLighterColor(UIManager.getColor("ScrollBar.foreground")));
    }
    else if (selectedStart == SELECT_FOR_DEPARTMENT) {
      txtRoute.setBackground(ABSSettings.getLighterColor(UIManager.getColor("ScrollBar.foreground")));
      txtCustomer.setBackground(ABSSettings.getLighterColor(UIManager.getColor("ScrollBar.foreground")));
      txtDepartment.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
    }
  }


  // starts selection of Customer, Department, Route by pressing of button of Grid
  public void populateGrid() {
    
    // Refreshes the grid by running the action of the current selection again with a null event; a
    // route selection is refreshed only when scanByRoute is true.
    if (selectedStart == CompletnessCheckProductsTable.SELECT_FOR_DEPARTMENT) {
      actionBtnDepartment.actionPerformed(null);
    }
    else if (selectedStart == CompletnessCheckProductsTable.SELECT_FOR_CUSTOMER) {
      actionBtnCustomer.actionPerformed(null);
    }
    else if (selectedStart == CompletnessCheckProductsTable.SELECT_FOR_ROUTE && scanByRoute) {
      // With a customer but no department, a route refresh disables all three selection buttons
      // before loading the route.
      if (customer != null && department == null) {
        btnRoute.setEnabled(false);
        btnCustomer.setEnabled(false);
        btnDepartment.setEnabled(false);
      }      
      actionBtnRoute.actionPerformed(null);
    }
    
    addFooter();
  }

  /**
   * Setting the date always triggers a refill for the current selection, so SelectDateAction only
   * has to compute the new date.
   */
  public void setDate(Date date) {
    routeDate = date;    
    dfHiddenDate.setDate(date);
    populateGrid();
  }

  // Only show DeliveryDays (Zustellungstage)
  public void setOnlyDeliveryDays(boolean onlyDeliveryDays) {
    // Only changes Earlier while it is enabled, so a button disabled by the constructor stays
    // disabled; Later is not affected.
    this.onlyDeliveryDays = onlyDeliveryDays;
    if (btnEarlier.isEnabled()) {
      btnEarlier.setEnabled(!onlyDeliveryDays);
    }
  }
  
  /**
   * Returns false here; the column model, the table model and the customer button all read this
   * flag.
   */
  public boolean isShowNoDeliveryColumns() {
    return false;
  }  

  /**
   * Returns false here, so fillTextFields applies only the route-confirmation and scan-by-route
   * conditions to the customer.
   */
  public boolean enableCustomerCompletnessOption() {
    return false;
  }
  

  ///////////////////////////////////////////
  // ISortGridLastView interface methods
  @Override
  public String getName() {
    // Returns the runtime class name, so every instance of this class answers the same name.
    return this.getClass().getName();
  }
  ///////////////////////////////////////////



  ////////////////////////////////////////////////////////////////////////
  // Buttons Action

  // CloseAction
  protected class CloseAction extends AbstractAction {
    /**
     * Order matters: the grid layout and the dialog selections are stored first, then this panel
     * is torn down with actionDestroy, and only then the dialog is closed.
     */
    public void actionPerformed(ActionEvent e) {
      storeDefaultGridInfo();
      
      ((CompletnessCheckDialog) parentDialog).saveSelections();
      
      actionDestroy();
      parentDialog.dispose();
    }
  }


  // PrintAction
  protected class PrintAction extends AbstractAction {

    /**
     * Loaded separately from the panel's bundle with the same name, for the error messages of this
     * action.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CompletenessCheck_Res");
    private boolean showDetailed;
    private JPanel jPanel; 
    
    public PrintAction(JPanel jPanel, boolean showDetailed) {
      this.showDetailed = showDetailed;
      this.jPanel = jPanel;
    }

    /**
     * Builds one of four reports: detailed or summary, each for a route or for a customer. It
     * needs a selection, reads the system settings once, sends one ReportParam row to the server,
     * and shows a preview with that row's id. Any failure is passed to ExceptionHandler.
     */
    public void actionPerformed(ActionEvent ev) {

      // Without a selection there is no route or customer to report on, so the user is told and
      // nothing is printed.
      if (selectedStart == 0) {
        JOptionPane.showMessageDialog(jPanel, res.getString("msgFirstASel"),
                res.getString("Error"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      try {
        ReportEngineNew ren = null;
        // The report file depends on the button (summary or detailed) and on whether the selection
        // is a route; both customer and department use the customer reports.
        if (showDetailed) {
          if (selectedStart == SELECT_FOR_ROUTE) {
            ren = new ReportEngineNew("DetailedCompletenessReportRoute.rpt");
          }
          else {
            ren = new ReportEngineNew("DetailedCompletenessReportCust.rpt");
          }
        }
        else {
          if (selectedStart == SELECT_FOR_ROUTE) {
            ren = new ReportEngineNew("CompletenessReportRoute.rpt");
          }
          else {
            ren = new ReportEngineNew("CompletenessReportCust.rpt");
          }
        }

        
        readSystemSettings();

        long customerNo = -1;
        long routeNo = -1;
        boolean showRoute = false;
        // The switch below replaces this with "false" or "true" for each of the three selections.
        String showPerDepartment = "N";

        ArrayList parameters = new ArrayList();

        // A route report puts the route ID into the parameter row; the other selections pass -1.
        ReportParam rp = new ReportParam(selectedStart == SELECT_FOR_ROUTE ? route.getID() : -1);
        RouteControl routeControl = new RouteControl();
        
        long plantID = -1;
        long internalPlantID = -1;
        
        try {
          
          // The plant of each business unit is looked up only for a positive ID; otherwise the
          // plant stays -1. A failed lookup is reported and printing goes on.
          if (processingBusinessUnitID > 0) {
            plantID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", Long.valueOf(processingBusinessUnitID));
          }
          
          if (internalBusinessUnitID > 0) {
            internalPlantID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", Long.valueOf(internalBusinessUnitID));
          }
        }
        catch (Exception ex) {
          ExceptionHandler.handle(ex);
        }

        switch (selectedStart) {
          case SELECT_FOR_ROUTE:
            customerNo = -1;
            // The route report gets the negated route ID as both route bounds and no customer
            // bound; the row also holds the route control for this date and its original driving
            // date, or -1 and null when none is found.
            routeNo = -route.getID();
            showRoute = true;
            showPerDepartment = "false";
            try {
              routeControl = (RouteControl)ProxyAppServer.getInstance().getBillingMgr()
                .getRouteControlForRouteAndDate(route.getID(), ABSUtil.fromDateToLong(routeDate), true);
            }
            catch (Exception ex) {
              ExceptionHandler.handle(ex);
            }
            rp.setNumberValue(routeControl != null ? routeControl.getID() : -1);
            rp.setDateValue1(routeControl != null ? routeControl.getOriginalDrivingDate() : null);
            rp.setNumber8Value(route.getRouteNumber());
            rp.setNumber9Value(route.getRouteNumber());
            break;
          case SELECT_FOR_CUSTOMER:
            // Customer and department reports both bound the report by customer number; only the
            // per-department flag, "true" for department, tells them apart.
            customerNo = customer.getNumber();
            routeNo = -1;
            showRoute = false;
            showPerDepartment = "false";
            rp.setNumberValue(customer.getID());
            rp.setDateValue1(routeDate);
            rp.setNumber8Value(customerNo);
            rp.setNumber9Value(customerNo);

            break;
          case SELECT_FOR_DEPARTMENT:
            customerNo = customer.getNumber();
            routeNo = -1;
            showRoute = false;
            showPerDepartment = "true";
            rp.setNumberValue(customer.getID());
            rp.setDateValue1(routeDate);
            rp.setNumber8Value(customerNo);
            rp.setNumber9Value(customerNo);
            break;
        }

        Language language = null;
        // The report language is the user's language when it translates descriptions, otherwise
        // the plant's language; it is then loaded again by ID before its code is used.
        if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
          language = ABSSettings.getCurrentLanguage();
        }
        else {
          language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
        }

        language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

        // Minimum and maximum are set to the same value, so each report covers exactly one route
        // or one customer; the unused side stays -1.
        ren.setParameter("{?PARAM_MIN_ROUTE}", String.valueOf(routeNo));
        ren.setParameter("{?PARAM_MAX_ROUTE}", String.valueOf(routeNo));
        ren.setParameter("{?PARAM_MIN_CUSTOMER}", String.valueOf(customerNo));
        ren.setParameter("{?PARAM_MAX_CUSTOMER}", String.valueOf(customerNo));
        ren.setParameter("{?PARAM_SHOW_ROUTE}", String.valueOf(showRoute));
        ren.setParameter("{?PARAM_DELIVERY_DATE}", String.valueOf(routeDate));
        ren.setParameter("{?PARAM_SHOW_PER_DEPARTMENT}", String.valueOf(showPerDepartment));
        ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        ren.setParameter("{?PARAM_INCIRCULATIONSTATUS_ID}", String.valueOf(inCirculationStatus_id));
        ren.setParameter("{?PARAM_ASSIGNEDSTATUS_ID}", String.valueOf(assignedStatus_id));
        ren.setParameter("{?PARAM_MAXCOMPLETENESSDAYS}", String.valueOf(maxCompletenessDays));
        ren.setParameter("{?PARAM_WEEK_DAY}", String.valueOf(ABSUtil.getABSDayOfWeek(routeDate)));
        ren.setParameter("{?PARAM_PAGE_PER_CUSTOMER}", String.valueOf(false));
        
        // Without internal calculation the current business unit is passed with check option 1.
        // With it, OutScan passes the current unit as both unit and internal unit with option 3,
        // and other dialogs pass the processing and internal unit IDs.
        if (!hasInternalCalc) {
          ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
          ren.setParameter("{?PARAM_CHECKBUOPTION}", String.valueOf(1));
          ren.setParameter("{?PARAM_INTERNALBU_ID}", String.valueOf(-1));
        } 
        else {
          if ("OutScan".equals(parentDialogCode)) {
            ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
            ren.setParameter("{?PARAM_CHECKBUOPTION}", String.valueOf(3));
            ren.setParameter("{?PARAM_INTERNALBU_ID}", String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
          }
          else {
            ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(processingBusinessUnitID));
            ren.setParameter("{?PARAM_CHECKBUOPTION}", String.valueOf(1));
            ren.setParameter("{?PARAM_INTERNALBU_ID}", String.valueOf(internalBusinessUnitID));
          }
        }
        
        // Number1 is the weekday of the date, number2 the deposit stock setting and number4 the
        // delivery determination setting.
        rp.setNumber1Value(ABSUtil.getABSDayOfWeek(routeDate));
        rp.setNumber2Value(settingDepositStock);
        rp.setNumber4Value(settingDeliveryDayDetermination);
        
        // Defaults: number5 is the processing plant department when positive, otherwise -1, and
        // numbers 6 and 7 are -1; the internal calculation block below may replace them.
        rp.setNumber5Value((processingPlantDepartmentID > 0) ? processingPlantDepartmentID : -1);
        rp.setNumber6Value(-1);
        rp.setNumber7Value(-1);

        
        if (hasInternalCalc) {
          
          // Selection 4 uses the internal plant department first; when number5 is still -1,
          // number6 gets the internal plant, or the processing plant for BatchDeliveryNote,
          // OutScan and Consumption Point Logistics.
          if (plantDepartmentSelection == 4) {
            rp.setNumber5Value((internalPlantDepartmentID > 0) ? internalPlantDepartmentID : -1);
          }
          
          if (rp.getNumber5Value() == -1) {
            rp.setNumber6Value((internalBusinessUnitID > 0) ? internalPlantID : -1);
             
            if ("BatchDeliveryNote".equals(parentDialogCode)
                || "OutScan".equals(parentDialogCode) 
                || "Consumption Point Logistics".equals(parentDialogCode)) {
              rp.setNumber6Value(plantID);
            }
          }
          
          // The switch then overrides by selection. With 6 and no processing department, number5 =
          // -1, number6 = the current plant ID and number7 = -1; with 7 the plant goes into
          // number7 and number6 is cleared; other values keep the results above.
          switch (plantDepartmentSelection) {
            case 4:
              // Here a processing department above zero wins over the internal one; the internal
              // plant is used only when the result is -1.
              rp.setNumber5Value((processingPlantDepartmentID > 0) ? processingPlantDepartmentID : internalPlantDepartmentID);
              rp.setNumber6Value((rp.getNumber5Value() == -1) ? internalPlantID : -1);
              rp.setNumber7Value(-1);
              break;
            case 6:
              rp.setNumber5Value((processingPlantDepartmentID > 0) ? processingPlantDepartmentID : (-1));
              rp.setNumber6Value((rp.getNumber5Value() == -1) ? ABSSettings.getCurrentBusinessUnit().getPlant().getID() : -1);
              rp.setNumber7Value(-1);
              break;
            case 7:
              rp.setNumber7Value((rp.getNumber5Value() == -1) ? ABSSettings.getCurrentBusinessUnit().getPlant().getID() : -1);
              rp.setNumber6Value(-1);
              break;
          }   
        }
        
        parameters.add(rp);

        long reportRunID = -1;
        try {          
          // On failure the id stays -1 and is still passed to the report.
          reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        } 
        catch (Exception e) {
          ExceptionHandler.handle(e);
        }
        
        ren.setParameter("{?PARAM_REPORTPARAM_ID}", String.valueOf(reportRunID));
        
        // The preview is shown even if the parameter row could not be stored.
        PrintingEngineManager.getInstance().printPreview(ren);
      }
      catch (Exception exx)
      {
        ExceptionHandler.handle(exx);
      }
    }
  }
  ////////////////////////////////////////////////////////////////////////

  // PopulateAction
  /**
   * Fills the grid with the products expected on the date for the route, the customer or the
   * department of the button, and marks that selection as the current one.
   */
  protected class PopulateAction extends AbstractAction {

    /**
     * One of the SELECT_FOR_ constants; any other value makes actionPerformed return without doing
     * anything.
     */
    private int selection;

    public PopulateAction(JPanel jPanel, int selection, Icon icon) {
      super(null, icon);
      this.selection = selection;
    }

    public void actionPerformed(ActionEvent ev) {
      // Only the ID of the chosen entity is set and the other two stay -1, so the query filters by
      // exactly one of route, customer or department.
      long customerID = -1;
      long departmentID = -1;
      long routeID = -1;
      switch (selection) {
        case SELECT_FOR_ROUTE:
          if (route == null) {
            return;
          }
          routeID = route.getID();
          break;
        case SELECT_FOR_CUSTOMER:
          if (customer == null) {
            return;
          }
          customerID = customer.getID();
          break;
        case SELECT_FOR_DEPARTMENT:
          if (department == null) {
            return;
          }
          // the department alone selects (not also its customer)
          departmentID = department.getID();
          break;
        default:
          return;
      }
      // Set only after the null checks above, so a click without its entity keeps the previous
      // selection and grid.
      selectedStart = selection;
      refreshTextBackgrounds();
      try {
        // the delivery days of the customer, through which the date can be stepped
        deliveryDays.clear();
        // Delivery days are loaded only for customer and department selections; a route selection
        // leaves the list empty, so date steps then move one day at a time.
        if (customer != null && selection != SELECT_FOR_ROUTE) {
          ArrayList days = ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(customer.getID(), 2);
          if (days != null) {
            deliveryDays.addAll(days);
          }
        }
        // The query uses the current date and the whole unit, department and batch context given
        // to the constructor.
        ArrayList result = ProxyAppServer.getInstance().getScanMgr().getExpectedUniqueItems(ABSUtil.fromDateToLong(routeDate),
            customerID, departmentID, routeID, showAllInOutscanSortBatch, batchNumber, processingBusinessUnitID,
            processingPlantDepartmentID, internalBusinessUnitID, internalPlantDepartmentID, plantDepartmentSelection,
            isGarmentBatchSort);
        // result: [rows of [Product, int[] counts], int[] totals], null when nothing is expected
        getTableModel().setDataArray(result == null ? new ArrayList() : (ArrayList) result.get(0));
        // The view is told that all rows changed, because the array was replaced as a whole.
        getTableModel().fireTableDataChanged();
      }
      catch (Exception e) {
        // On failure the error dialog is shown and the model keeps whatever it held before.
        ExceptionHandler.handleWithDialog(e, res.getString("Error"));
      }
    }
  }


  // SelectDateAction
  /**
   * Steps the date of the check by the given number of days (with only delivery days to the next
   * delivery day of the customer in that direction) and fills the grid again.
   */
  protected class SelectDateAction extends AbstractAction {

    /**
     * -1 for Earlier and +1 for Later; each step in the loop below uses the same direction.
     */
    private int dayStep;

    public SelectDateAction(JPanel jPanel, int dayStep, Icon icon) {
      super(null, icon);
      this.dayStep = dayStep;
    }

    public void actionPerformed(ActionEvent ev) {
      // Moves one step from routeDate, or from today when no date is set.
      Date date = ABSUtil.getDatePlusDays(routeDate != null ? routeDate : new Date(System.currentTimeMillis()), dayStep);
      // Without delivery days the single step stands. For example, stepping forward from a Monday
      // when only Thursday is a delivery day: Tuesday and Wednesday fail, two more steps reach
      // Thursday. After seven extra steps, eight days in all, the date is used even if it is not a
      // delivery day.
      if (onlyDeliveryDays && !deliveryDays.isEmpty()) {
        // at most one week further, to the first day of the week that is a delivery day
        for (int i = 0; i < 7 && !isDeliveryDay(date); i++) {
          date = ABSUtil.getDatePlusDays(date, dayStep);
        }
      }
      setDate(date);
    }

    /**
     * Compares the Day IDs with the weekday number from ABSUtil.getABSDayOfWeek, so both must use
     * the same numbering.
     */
    private boolean isDeliveryDay(Date date) {
      int dayOfWeek = ABSUtil.getABSDayOfWeek(date);
      for (Object day : deliveryDays) {
        if (((Day) day).getID() == dayOfWeek) {
          return true;
        }
      }
      return false;
    }
  }

}
