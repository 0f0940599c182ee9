/*
 * Builds and runs the data entry form for one work order. jbInit calls initialize, which reads
 * module licences and settings and creates every field with its listeners; jbInit then lays out
 * the general panel and the tabs. The constructor fetches the two starting statuses, more settings
 * and the current user's rights. load fetches the order, mapObjectToScreen fills the fields and
 * decides what is visible, mandatory and editable, and mapScreenToObject writes the fields back
 * before create or store send the order to the garment manager. The work order type combo is the
 * hub: actionWorkOrderTypeSelected reshapes the form for each type, and mapScreenToObject and
 * fromWOTypeToWOOrigin turn types into origins. Listeners on customer, department, distribution
 * point, delivery date, stock room, route and lines recompute routes, stock rooms and dates, and
 * the fromMapObjectToScreen flag keeps some of them quiet while an order is being mapped; static
 * helpers lock an order to one workstation.
 */
package obvatia.forms.garment;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Employee;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.scan.IssuedItemsTable;
import obvatia.forms.scan.ReplacedItemsTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.PlantDepartment;
import java.sql.Timestamp;
import java.util.Calendar;
import obvatia.bl.DescriptionObject;
import obvatia.bl.POUpdateInfo;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.exceptions.ExhaustedResultSetException;
import javax.swing.JOptionPane;
import obvatia.bl.garment.Wearer;
import obvatia.forms.scan.JIssueGarments;
import obvatia.models.garment.WorkOrderLinesTableModel;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.swing.table.IABSTableModel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import javax.swing.BoxLayout;
import javax.swing.JScrollPane;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Truck;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.forms.ABSSelectionDialog2;
import obvatia.models.garment.StockRoomComboModel;
import java.awt.Frame;

public class JWorkOrder  extends  JABSPresentationObject{
    /**
     * Values for the constructor's startedFrom. STARTED_FROM_WOSC sets fromWorkOrderStatusControl.
     * STARTED_FROM_SN makes load fetch through getWorkOrderForSales and lets canChangeDeliveryFrom
     * allow sales note changes. STARTED_FROM_WO_SPLIT switches the form to mode 3 at the end of
     * mapObjectToScreen and leaves a sales dialog parent's mode alone. STARTED_FROM_WO is the
     * default of the no-argument constructor.
     */
    public static final int STARTED_FROM_WOSC = 1;
    public static final int STARTED_FROM_SN = 2;
    public static final int STARTED_FROM_WO_APPROVAL = 3;
    public static final int STARTED_FROM_WO = 4;
    public static final int STARTED_FROM_WO_TABLE = 5;
    public static final int STARTED_FROM_WO_SPLIT = 6;
    public static final int STARTED_FROM_PURCHASEWOL = 7;
    public static final int STARTED_FROM_SO = 8;
    /**
     * Resource bundle WorkOrder_Res, loaded in initialize. Every label, tab title and message text
     * comes from it, so code that reads it must run after initialize.
     */
    transient ABSResourceBundle res;
    protected JLabel lblWorkOrder;
    /**
     * Shows the order being edited; mapObjectToScreen puts the order in it, and
     * checkFixedSalesStockroom and refreshStockRoom read that order's business unit and origin
     * back from it.
     */
    protected JABSWorkOrderSearchField srfWorkOrder;
    protected JLabel lblWorkOrderType;
    /**
     * Type selection built from WorkOrderTypeComboModel (values 1 to 7, 91 and 121). Its action
     * listener runs actionWorkOrderTypeSelected, and the selected option drives visibility,
     * mandatory flags and the origin that mapScreenToObject writes.
     */
    protected JABSOptionsComboBox cmbWorkOrderType;
    protected JLabel lblCustomerReference;
    protected JABSStringTextField txtCustomerReference;
    protected JLabel lblCreditForSalesNote;
    /**
     * The credited order, shown only for type 5. initialize limits the search to orders of origin
     * 6 with code 40, and a choice runs actionCreditForSalesNoteSelected, which copies customer,
     * department, point, route and stock room from it.
     */
    protected JABSWorkOrderSearchField srfCreditForSalesNote;
    protected JLabel lblCustomer;
    protected JABSCustomerSearchField srfCustomer;
    protected JLabel lblWearer;
    /**
     * Wearer employment of a type 1 order; a choice runs wearerSelected. mapObjectToScreen
     * disables it, and actionWorkOrderLinesChanged enables it again for a new type 1 order without
     * lines.
     */
    protected JABSWearerEmploymentSearchField srfWearerEmployment;
    protected JLabel lblEmployeeNr;
    /**
     * Sequence number of the employment. wearerSelected limits it to 1..max and enables it only
     * when the wearer has more than one; mapScreenToObject looks up another employment when it no
     * longer matches the chosen one.
     */
    protected JABSSpinField sfEmployeeNr;
    protected  JLabel lblAdminNr;
    protected  JABSRedisplayField txtAdminNr;
    protected JLabel lblDepartment;
    protected  JABSRedisplayField txtDepartment;
    protected JLabel lblFunction;
    protected  JABSRedisplayField txtFunction;
    protected  JLabel lblBankLocker;
    protected  JABSRedisplayField txtBank;
    protected  JABSRedisplayField txtLocker;
    protected  JLabel lblReasonCode;
    protected ReasonCodeComboBox cmbReasonCode;
    protected JLabel lblRemark;
    protected JABSTextArea txtRemark;
    protected JABSFaddingLabel titleRemark;
    protected ABSGridBagPanel panelRemark;
    protected  JLabel lblStatus;
    protected  JABSRedisplayField txtStatus;
    protected  JLabel lblStockRoom;
    protected  StockRoomComboBox cmbStockRoom;
    protected  JLabel lblEntryDate;
    protected  JABSDateField dfEntryDate;
    protected  JLabel lblOrderedByCustomer;
    protected  JABSDateField dfOrderedByCustomer;
    protected  JLabel lblDeliveryDate;
    protected  JABSDateField dfDeliveryDate;
    protected  JLabel lblExpectedFullfillmentDate;
    protected  JABSDateField dfExpectedFullfillmentDate;
    protected  JLabel lblFullfillmentDate;
    protected  JABSDateField dfFullfillmentDate;
    protected  JLabel lblDeliveryFrom;
    /**
     * Delivery source radio group from TypeRBBtnGroup with values 1, 2 and 3. mapScreenToObject
     * stores its value as deliverFrom; a change in modify mode is checked by validateObject and
     * handled by store.
     */
    protected  ABSRBBtnGroup rbType;
    protected  JABSFaddingLabel titleRepresentatives;
    protected  JLabel lblTimestamp;
    protected  JABSCheckBox cbAllowPhasedDelivery;
    private  JLabel lblOpportunity;
    private  JABSStringTextField txtOpportunity;
    JABSCheckBox cbDirectInvoice;
    private JABSCheckBox cbInvoicePastRequestedDelDate;
    /**
     * Setting SALESNOTEREADYFORINVOICIN. With a fixed setting, 1 decides the ready-for-invoicing
     * box alone; when adding with the box editable, any non-zero value ticks it.
     */
    private int settingSalesNoteReadyForInvoicin;
    /**
     * True when SALESNOTEREADYFORINVOICIN is not at its default value; the ready-for-invoicing box
     * is then hidden and follows the setting.
     */
    private boolean fixedSettingSalesNoteReadyForInvoicin;
    JLabel lblDepartment2;
    JLabel lblDistributionPoint;
    /**
     * Department and distribution point of types 3, 4 and 5. The department list comes from the
     * customer and the point list from the department; for type 4 with extConsumpPointSelection 1
     * the search field srfConsumptionPoint takes the point's place in the same grid cell.
     */
    DepartmentComboBox cmbDepartment;
    DistributionPointComboBox cmbDistributionPoint;
    protected  JABSConsumptionPointSearchField srfConsumptionPoint;
     protected  JABSRedisplayField txtDeliveryPoint;
   protected  JABSRedisplayField txtStreet;
   protected  JABSRedisplayField txtZipCode;
    protected  JABSRedisplayField txtCity;
   protected JLabel lblDeliveryPoint;
    protected  JLabel lblStreet;
    protected  JLabel lblZipCode;
    protected  JLabel lblCity;
    JLabel lblRoute;
    RouteComboBox cmbRoute;
    /**
     * Lines being edited. mapObjectToScreen fills it, its model listener runs
     * actionWorkOrderLinesChanged, and create and store take the order's lines from its data
     * array, so the table, not the order object, holds the current lines.
     */
    protected WorkOrderLinesTable linesTable;
    /**
     * Status type WO with code 10, set on new orders and on orders from the wizard.
     */
    Status statusNew;
    /**
     * Status WO with code 05, chosen by actionWorkOrderTypeSelected instead of statusNew when a
     * new order must wait for approval.
     */
    Status statusWaitApprove;
    ABSGridBagPanel panelGeneral;
    Customer customer;
    /**
     * True when DEFAULTWORKORDERDELFROM is not at its default value; the delivery source buttons
     * then stay disabled when adding.
     */
    boolean fixedSettingDeliveryFrom;
    /**
     * Delivery source from DEFAULTWORKORDERDELFROM, preselected for new orders with MAG and for
     * stored origin 3 orders with no source.
     */
    int settingDeliveryFrom;
    /**
     * True only while create hands the reloaded order to setCurrentObject, so mapObjectToScreen
     * returns at once for it.
     */
    boolean create = false;
    /**
     * Direct invoice default and its fixed flag; with the DR and MO pairs below they go to the
     * lines table's getDirectInvoiceCheckboxDefaultStatus to decide the direct invoice box.
     */
    boolean settingSalesNoteDirectInvoice;
    boolean fixedSalesNotDirectInvoice;
    /**
     * One of the STARTED_FROM constants; setStartedFrom keeps it and fromWorkOrderStatusControl in
     * step.
     */
    int startedFrom;
    boolean fromWorkOrderStatusControl;
    /**
     * Set from a ROUTESTOP lookup in customerSelected and calculateRoute; when false,
     * calculateRoute empties the route list.
     */
    boolean hasCustomerRouteStops;
    /**
     * AXAPTAWORKORDER module. The fields and tab of that module are created only when it is true,
     * so their uses test this flag or a null field first.
     */
    boolean hasAxapta;
    JABSFaddingLabel titleAxapta;
   JLabel lblLine;
   JABSRedisplayField txtLine;
    JLabel lblAxapta;
    JABSCheckBox cbExported;
    JABSDateField txtExportDate;
    JLabel lblVkoNumber;
    JABSRedisplayField txtVkoNumber;
    JLabel lblSlaDeliveryDate;
    JABSDateField txtSlaDeliveryDate;
    /**
     * Point to fall back to, given through setPrevDistributionPoint; checkLinesForCustomerPool
     * restores it when a type 3 order with non-unique lines gets another point.
     */
    DistributionPoint prevDp;
    /**
     * DETERMINESTARTRENT, 0 when unreadable. Type 1 orders store start rent only when it is above
     * 0; with 2 the start rent option is editable in modify mode and options 4 and 5 need a date.
     */
    int determineStartRent;
    /**
     * EXTCONSUMPPOINTSELECTION, 0 when unreadable; with 1 a type 4 order takes its point from
     * srfConsumptionPoint instead of cmbDistributionPoint.
     */
    int extConsumpPointSelection;
    JLabel lblStartRent;
    JABSOptionsComboBox cmbStartRent;
    JLabel lblStartDateRent;
    JABSDateField dfStartDateRent;
    protected JABSFaddingLabel titleAdditionalInformation;
    protected JTabbedPane workPanel;
    protected JABSFaddingLabel titleProdInformation;
    protected JABSFaddingLabel titleProdPrintInformation;
    protected JLabel lblCreated;
    protected JLabel lblWebUser;
    protected JLabel lblLastModif;
    protected JLabel lblPackingDepartment;
   protected JLabel lblExecutedBy;
   protected JLabel lblByUserName;
    protected JABSRedisplayField txtCreationUserName;
    protected JABSRedisplayField txtWebName;
    protected JABSDateField dfTimestamp;
    protected JLabel lblByLastModif;
    protected JABSRedisplayField txtSystemUserName;
   protected JABSRedisplayField txtPackingDept;
   protected JABSRedisplayField txtExecutedBy;
    protected JABSCheckBox cbReplacement;
    protected JABSCheckBox cbOrdered;
    protected JABSCheckBox cbPickListPrinted;
    protected JABSCheckBox cbEmblemPickList;
    protected JABSCheckBox cbLabels;
    protected JABSCheckBox cbWO;
    protected JLabel lblPickListNumber;
    protected JABSRedisplayField txtPickListNumber;
    /**
     * UPDATEWORKORDERPRINTED; cbWO is shown only when it is non-zero.
     */
    int updateWOPrinted;
    /**
     * DEFAULTREQUESTEDDELDAYS. customerSelected adds this many days to today before asking for the
     * next delivery date; 0 or an unreadable setting adds none.
     */
    int defaultRequestedDeliveryDays;
    /**
     * Set by mapObjectToScreen when the parent is the sales notes dialog; the form then takes
     * customer and stock room from the parent's JMaintainSalesNotes, preselects type 4 when adding
     * and hides line column 46.
     */
    boolean callfromSales = false;
    /**
     * Tab of the status control table the form was opened from, -1 otherwise. When adding, tabs 4,
     * 5 and 6 preselect types 2, 7 and 121, and tab 4 puts the lines table into pool mode.
     */
    int workOrderStatusControlTabNo;
    /**
     * Set through setCallFromWizz. When adding, type 4 is then offered and preselected, the order
     * gets status statusNew and origin 6 for type 4, and the DR direct invoice default applies.
     */
    boolean callFromWizz = false;
    boolean drSalesNoteDirectInvoice = false;
    boolean fixedDrSalesNoteDirectInvoice = false;
    boolean moSalesNoteDirectInvoice = false;
    boolean fixedMoSalesNoteDirectInvoice = false;
    /**
     * KEEP1SALESPERSONSALESNOTE and KEEP2SALESPERSONSALESNOTE: above 0 shows that sales person for
     * type 4, where 1 leaves it optional and higher values make it mandatory.
     */
    int keep1SalesPersonSalesNote;
    int keep2SalesPersonSalesNote;
    protected int extendedRemarkSalesNote;
    protected JABSEmployeeSearchField srfSalesPerson1;
    protected JABSEmployeeSearchField srfSalesPerson2;
    JLabel lblSalesPerson1;
    JLabel lblSalesPerson2;
    /**
     * ALLOWDUPLICATESALESPERSON; when false, validateObject refuses the same employee in both
     * sales person fields.
     */
    boolean allowDuplicateSalesPerson;
    /**
     * WASHROOM module. With RECORDPASSIVETRUCKSTOCK it guards route and delivery date changes of
     * sales notes, and it makes the type 4 route list depend on the weekday alone.
     */
    boolean hasWashRoom = false;
    boolean isRecordPassiveTruckStock = false;
    /**
     * Set by the route combo listener, only in modify mode with the washroom module and passive
     * truck stock; validateObject and store act on it.
     */
    boolean routeChanged = false;
    /**
     * False when the order's sales note comes from a truck load or the check failed; route and
     * delivery date changes are then refused. mapObjectToScreen sets it true whenever the check
     * does not apply.
     */
    boolean canChangeRoute = false;
    /**
     * ZIPSALESEMPLOYEE module: sales person fields become read-only and, when adding, show the
     * common employee of the lines.
     */
    boolean zipSalesEmployee;
    /**
     * Rights of the current user, read in the constructor: changing the delivery source of work
     * orders or of sales notes, and changing the stock room of a work order.
     */
    protected boolean userMayChangeWO;
    protected boolean userMayChangeSN;
    protected boolean userMayChangeStockroomWO;
    /**
     * Delivery source as loaded; validateObject and store compare it with the radio group to see a
     * change.
     */
    protected long prevDeliverFrom;
    /**
     * CENTRALSTOCK module, read in initialize. It adds the fixed stock room and express order
     * boxes, adds a condition to every reason code list, drives stock room editing and turns on
     * the reason code stock room check.
     */
    protected boolean hasCentralStock;
    protected JABSCheckBox cbFixedStockroom;
    protected  JLabel lblInternalShippingDate;
    protected  JABSDateField dfInternalShippingDate;
    private JABSCheckBox cbExpressOrder;
    /**
     * True when the loaded order has origin 6; validateObject then offers the route truck's stock
     * room.
     */
    protected boolean loadedSalesNote = false;
    /**
     * ID of the stock room shown after mapping, -1 when none. store compares it to see a changed
     * stock room and puts it back in the combo when the update fails.
     */
    protected long oldProcessingStockroomID = -1;
    protected JLabel lblEmployee;
    protected JABSRedisplayField txtEmployee;

    /**
     * SALESNOTERESERVATION: 1 or 2 make new origin 6 and 7 orders wait for approval, and 0 does so
     * for orders from the wizard.
     */
    int salesNoteReservationSetting;
    private JLabel lblTotalNetAmount;
    private JABSRedisplayField txtCurrency;
    JABSRealTextField txtTotalNetAmount;
    /**
     * Fraction digits of the customer's currency, used to show and round the total net amount.
     */
    private int decimals;
    protected JLabel lblPriority;
    protected OrderPriorityComboBox cmbPriority;
    /**
     * The user's right to change priorities, needed by isEnablePriority.
     */
    private boolean mayChargePriorityWO;
    protected JABSFaddingLabel titleSplitOrders;
    WorkOrderSplitTable splitOrdersTable;
    /**
     * ALLOWPARTLYISSUEINTPO; with 1, types 7 and 91 get phased delivery ticked.
     */
    int allowPartlyIssueIntPO;
    /**
     * FIXEDWOREFERENCE module; the reference number combo is shown only with it.
     */
    private boolean hasFIXEDWOREFERENCE;
    private JLabel lblWOReferenceNumber;
    private JABSComboBox cmbWOReferenceNumber;
    /**
     * Grid row at which the bank and locker label and fields are placed again when the wearer's
     * layout changes.
     */
    private static int theLineOfBankLocker = 7;
    /**
     * OPPORTUNITYIDNULLALLOWED makes the opportunity field mandatory when non-zero;
     * OPPORTUNITYIDMAXLENGTH sets its length.
     */
    private int ssOpportunityIDNullAllowed;
    private int ssOpportunityIDMaxLength;
    /**
     * WORKORDERACCESSRIGHTS, read in initialize; from 1 up, a read-only order in the status
     * control dialog also locks the lines table.
     */
    private int workOrderAccessRights;
    JPanel additionalInfoPanel;
    JPanel replacementInfoPanel;
    ReplacedItemsTable replacementForTable;
    IssuedItemsTable replacedWithTable;
    private JABSLabel lblEmployeeRepresentatives;
    private JABSLabel lblApproved;
    private JABSLabel lblPicked;
    private JABSLabel lblApprovedBySupervisor;
    protected  JABSDateField dfCreationDate1;
    protected  JABSDateField dfCreationDate2;
    protected  JABSDateField dfApproved;
    protected  JABSDateField dfPicked;
    private JABSRedisplayField txtApproved;
    private JABSRedisplayField txtPicked;
    /**
     * Type last handled by actionWorkOrderTypeSelected, so repeated events for one type are
     * ignored; -1 forces the next call to run, and mapObjectToScreen resets it for each order.
     */
    private int prevWorkOrderType;
    /**
     * True while mapObjectToScreen runs; the stock room listener and actionWorkOrderLinesChanged
     * then leave the expected and internal shipping dates alone.
     */
    protected boolean fromMapObjectToScreen;
    /**
     * Set when refreshExpectedDeliveryDate or refreshInternalShippingDate ran for this order;
     * store asks for server recomputation only when the flag is set and the date differs from the
     * original.
     */
    private boolean eddWasRecalculated;
    private boolean isdWasRecalculated;
    /**
     * Dates shown right after mapping, compared with the fields by store and
     * checkEDDChangedAndEnableSaveButton.
     */
    private Date originalEDD;
    private Date originalISD;
    private JABSDateField dfApprovedDate;
    private JABSRedisplayField txtApprovedBy;
    private boolean hasMAG;
    private boolean hasTRANSFERSTOCK;
    private boolean hasSalesForce;
    private boolean hasTrade;
    private boolean hasExtendedCustomerService;
    private boolean hasAdvancedPurchasing;
    /**
     * WORKORDERREASONCHANGE; with 1 the reason code stays editable in modify mode while the status
     * is 05.
     */
    private int workOrderReasonChange;
    /**
     * CALCMETHODWOISD; with 1 the internal shipping date of every type is computed the way a sales
     * note's is.
     */
    private int ssCalcMethodWOISD;
    /**
     * WEBORDERSUPERVISORAPPROVAL module; adds the supervision tab and fills it.
     */
    private boolean hasWEBORDERSUPERVISORAPPROVAL;
    protected JABSFaddingLabel titleApprovedBySupervisor;
    protected JLabel lblBy;

    public JWorkOrder() {
        this(STARTED_FROM_WO);
    }
    public JWorkOrder(int startedFrom) {
        this(startedFrom,-1);
    }
    /**
     * Stores where the form was opened from, sets an empty WorkOrder as current object and reads
     * statuses, settings and user rights. The first block shares one try, so a failure there
     * leaves the rest of that block at Java defaults (false, 0); delivery days, the washroom
     * module and the user's rights have their own try blocks.
     */
    public JWorkOrder(int startedFrom, int workOrderStatusControlTabNo) {
        this.startedFrom = startedFrom;
        fromWorkOrderStatusControl = (startedFrom == STARTED_FROM_WOSC);
        this.workOrderStatusControlTabNo = workOrderStatusControlTabNo;
        setPreferredSize(new Dimension(760, 450));
        prevWorkOrderType = -1;
        setCurrentObject(new WorkOrder());
        try {
            statusNew = (Status) ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "10");
            statusWaitApprove = (Status) ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "05");
            fixedSettingDeliveryFrom = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTWORKORDERDELFROM");
            settingDeliveryFrom = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTWORKORDERDELFROM");
            settingSalesNoteDirectInvoice = ProxyAppServer.getInstance().getBooleanSettingValue("SALESNOTEDIRECTINVOICE");
            fixedSalesNotDirectInvoice = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SALESNOTEDIRECTINVOICE");
            drSalesNoteDirectInvoice = ProxyAppServer.getInstance().getBooleanSettingValue("DRSALESNOTEDIRECTINVOICE");
            fixedDrSalesNoteDirectInvoice = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DRSALESNOTEDIRECTINVOICE");

            moSalesNoteDirectInvoice = ProxyAppServer.getInstance().getBooleanSettingValue("MOSALESNOTEDIRECTINVOICE");
            fixedMoSalesNoteDirectInvoice = !ProxyAppServer.getInstance().isSettingUsedAsDefault("MOSALESNOTEDIRECTINVOICE");
            keep1SalesPersonSalesNote = ProxyAppServer.getInstance().getIntegerSettingValue("KEEP1SALESPERSONSALESNOTE");
            keep2SalesPersonSalesNote = ProxyAppServer.getInstance().getIntegerSettingValue("KEEP2SALESPERSONSALESNOTE");
            allowDuplicateSalesPerson = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWDUPLICATESALESPERSON");
            isRecordPassiveTruckStock = ProxyAppServer.getInstance().getBooleanSettingValue("RECORDPASSIVETRUCKSTOCK");
            zipSalesEmployee = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ZIPSALESEMPLOYEE") ;
            allowPartlyIssueIntPO = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWPARTLYISSUEINTPO");
            hasFIXEDWOREFERENCE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FIXEDWOREFERENCE");
            salesNoteReservationSetting = ProxyAppServer.getInstance().getIntegerSettingValue("SALESNOTERESERVATION");
            settingSalesNoteReadyForInvoicin = ProxyAppServer.getInstance().getIntegerSettingValue("SALESNOTEREADYFORINVOICIN");
            fixedSettingSalesNoteReadyForInvoicin = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SALESNOTEREADYFORINVOICIN");
            // The Object value is cast to Integer and unboxed; a null value throws and is handled
            // like any failed read.
            workOrderReasonChange = (Integer)ProxyAppServer.getInstance().getSettingValue("WORKORDERREASONCHANGE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // Starts at 0 and falls back to 0, so a failed read adds no days.
        defaultRequestedDeliveryDays = 0;
        try {
            defaultRequestedDeliveryDays = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTREQUESTEDDELDAYS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            defaultRequestedDeliveryDays = 0;
        }
        try {
            hasWashRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHROOM") ;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            hasWashRoom =false;
        }
        try {
            // Reads the rights from the current user's profile; on failure they stay false and a
            // dialog shows the error.
            SysUserProfile currentUser = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class );
            userMayChangeWO= currentUser.isMayChangeDeliveryWO();
            userMayChangeSN= currentUser.isMayChangeDeliverySN();
            userMayChangeStockroomWO = currentUser.isMayChangeStockroomForWO();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "");
        }
    }
    // Returns the common sales employee of all lines, or a placeholder named "multiple" when the lines differ
    protected Employee redisplayEmployeeForZIPSales(WorkOrder wo, int salesPersonNo ) {
        // Only origins 6 and 7 carry sales employees on their lines; any other order gets null, as
        // does an order without a line list.
        if (wo.getOrigin() != 7 && wo.getOrigin() != 6) {
            return null;
        }
        ArrayList<WorkOrderLine> woList = wo.getAllWorkOrderLines();
        if (woList == null) {
            return null;
        }
        // The first non-null employee of the chosen field becomes the candidate, and a later line
        // with another non-null employee returns a placeholder with ID -1 named by lblMultiple.
        // Example for field 1: lines A, null, A give A; lines null, B, C give the placeholder at
        // the third line; lines without employees give null.
        Iterator<WorkOrderLine> it = woList.iterator();
        Employee salesEmpl = null;
        while (it.hasNext()){
            WorkOrderLine wol = it.next();
            if (salesPersonNo == 1 &&  salesEmpl != null && wol.getSalesEmployee1() != null && !wol.getSalesEmployee1().equals(salesEmpl) ){
                Employee empl = new Employee(-1L);
                empl.setName(res.getString("lblMultiple"));
                return empl;
            }
            if (salesPersonNo == 2 &&  salesEmpl != null && wol.getSalesEmployee2() != null && !wol.getSalesEmployee2().equals(salesEmpl) ){
                Employee empl = new Employee(-1L);
                empl.setName(res.getString("lblMultiple"));
                return empl;
            }
            if (salesPersonNo == 1 &&  salesEmpl == null){
                salesEmpl = wol.getSalesEmployee1();
            }
            if (salesPersonNo == 2 &&  salesEmpl == null){
                salesEmpl = wol.getSalesEmployee2();
            }
        }
        return salesEmpl;
    }

    /**
     * Whether the delivery source may change for a stored order. Only status WO 10 qualifies. From
     * the status control table, a user with the work order right may change any origin outside 6
     * to 11; from status control or sales notes, a user with the sales note right may change an
     * origin 6 order that is not driver or mounting sales and has no printed pick list. Example:
     * status 10, origin 3, status control, right given: true.
     */
    protected boolean canChangeDeliveryFrom(WorkOrder wo ){
        if (wo != null && wo.getStatus() != null  &&
            "WO".equals(wo.getStatus().getStatusType()) &&
            "10".equals(wo.getStatus().getCode() ) ) {
            if (startedFrom == STARTED_FROM_WOSC && userMayChangeWO && wo.getOrigin() != 6
                && wo.getOrigin() != 7
                && wo.getOrigin() != 8
                && wo.getOrigin() != 9
                && wo.getOrigin() != 10
                && wo.getOrigin() != 11
                ) {
                return true;
            } else if ((startedFrom == STARTED_FROM_WOSC || startedFrom == STARTED_FROM_SN)
                && userMayChangeSN
                && wo.getOrigin() == 6
                && !wo.isDriverSales()
                && !wo.isMountingOrderSales()
                && !wo.isPickListPrinted() ) {
                return true;
            }
        }
        return false;
    }


	/**
	 * Fills every field from the order and sets what is visible, mandatory and enabled for the
	 * mode, type, origin, status, modules and settings. The order of steps matters: type options
	 * are filtered, customer and type are set, type-dependent fields are mapped,
	 * actionWorkOrderTypeSelected runs on the mapped type, and access rules then lock fields
	 * again. Several steps call customerSelected and other handlers, which write to the order as
	 * well.
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		if (po == null) {
			return;
		}

		// create sets this flag while it hands over the reloaded order, so that order is not
		// mapped here.
		if (create) {
			return;
		}
		// Cleared at the very end; listeners read it to skip date recalculation while fields are
		// being filled.
		fromMapObjectToScreen = true;
		Customer cust = null;
		// Forgets the type of the previous order, so actionWorkOrderTypeSelected reshapes the form
		// for this one.
		prevWorkOrderType = -1;
		// This order's dates have not been recalculated yet; store relies on these flags.
		eddWasRecalculated = false;
		isdWasRecalculated = false;

		WorkOrder wo = (WorkOrder) po;

		// check if the selected WO may be handled at this workstation
		boolean checkIssueAtWorkstation = checkIssueAtWorkstation(wo);
		// super.setEnabled is called because this class's setEnabled passes changes on only at
		// access level 1.
		if(!checkIssueAtWorkstation){
			super.setEnabled(false);
		}

		// Mode numbers used throughout: 1 add, 2 modify, 3 inquiry, 4 duplicate.
		boolean isAddMode = (getMode() == 1);
		boolean isModifyMode = (getMode() == 2);
		boolean isDuplicateMode = (getMode() == 4);
		boolean isInquiryMode = (getMode() == 3);

		// With full access in modify mode the order is marked as in process at this workstation.
		if (getAccessLevel() == 0 && isModifyMode) {
			updateIssueAtWorkstation(wo,false);
		}

		// Opened from the sales notes dialog, except for a split: the parent form gets mode 2 or 3
		// to match this form's access level, and callfromSales turns on the sales handling below.
		if(getParentDataEntryForm()!=null &&getParentDataEntryForm().getClass() == SalesNotesTable.WorkOrderDialog.class && startedFrom != STARTED_FROM_WO_SPLIT){
			JDataEntryDialog dataEntry = (JDataEntryDialog) getParentDataEntryForm();
			dataEntry.getTablePanel().getParentPresentationObject().setMode((getAccessLevel() == 0) ? 2 : 3);
			callfromSales = true;
		}

		// Cleared here and filled again by mapObjectToScreenRepresentatives at the end.
		srfSalesPerson1.setPersistentObject(null);
		srfSalesPerson2.setPersistentObject(null);

		if (isAddMode) {
			if(cbExported!=null)
			{
			    	cbExported.setSelected(false);
			}
		    	// Reset credit sales note and some combo boxes
			srfCreditForSalesNote.setPersistentObject(null);
			cmbDistributionPoint.removeAllItems();
			cmbDistributionPoint.setSelectedItem(null);
			cmbReasonCode.setSelectedItem(null);
		}

		// txtOpportunity exists only with the SALESFORCE module, so the flag is tested before the
		// field.
		if(hasSalesForce && txtOpportunity.isVisible()) {
			txtOpportunity.setText(wo.getOpportunity());
		}
		final WorkOrderReferenceNumber prevRefNumber = wo.getWorkOrderReferenceNumber();

		//keep track of the previous setting for allow phased delivery
		//afterwards it may be altered if it cannot be activated
		boolean isAllowPhasedDelivery = wo.isAllowPhasedDelivery();

		// Outside sales, the status control table hides type 5.
		if (!callfromSales && fromWorkOrderStatusControl) {
	        cmbWorkOrderType.setOptionVisible(5, false);
		} else {
			cmbWorkOrderType.setOptionVisible(5, true);
		}

		// A new order belongs to the current business unit and starts with statusNew;
		// actionWorkOrderTypeSelected may replace that with the wait-for-approval status.
		if (isAddMode) {
			wo.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());

			wo.setStatus(statusNew);

			// When adding, types 1, 6 and 121 are hidden. Example: from sales or the wizard, types
			// 2, 3, 6, 7 and 91 go too, leaving 4 and 5.
			cmbWorkOrderType.setOptionVisible(1, false);
			cmbWorkOrderType.setOptionVisible(6, false);
			cmbWorkOrderType.setOptionVisible(121, false);

			if (callfromSales || callFromWizz) {
				cmbWorkOrderType.setOptionVisible(4, true);
				cmbWorkOrderType.setOptionVisible(2, false);
				cmbWorkOrderType.setOptionVisible(3, false);
				cmbWorkOrderType.setOptionVisible(6, false);
				cmbWorkOrderType.setOptionVisible(7, false);
				cmbWorkOrderType.setOptionVisible(91, false);
				if (callfromSales) {
					JDataEntryDialog dataEntry = (JDataEntryDialog) getParentDataEntryForm();
					//Take the customer of the sales notes
					cust = ((JMaintainSalesNotes) dataEntry.getTablePanel().getParentPresentationObject()).getCustomer();
					wo.setCustomer(cust);
				}
			}
			// From the status control table types 4 and 6 are hidden; tab 4 also hides 7 and 91,
			// leaving 2 and 3, and tab 5 hides 2 and 3, leaving 7 and 91, all still subject to the
			// licence checks below.
			if (fromWorkOrderStatusControl) {
				cmbWorkOrderType.setOptionVisible(4, false);
				cmbWorkOrderType.setOptionVisible(6, false);
				if (workOrderStatusControlTabNo == 4) {
					cmbWorkOrderType.setOptionVisible(7, false);
					cmbWorkOrderType.setOptionVisible(91, false);
				}else if (workOrderStatusControlTabNo == 5) {
					cmbWorkOrderType.setOptionVisible(2, false);
					cmbWorkOrderType.setOptionVisible(3, false);
				}
			}
		} else {
			// A stored order may have any type, so these are shown again; the licence checks below
			// still hide some.
			cmbWorkOrderType.setOptionVisible(1, true);
			cmbWorkOrderType.setOptionVisible(4, true);
			cmbWorkOrderType.setOptionVisible(6, true);
			cmbWorkOrderType.setOptionVisible(121, true);

		}
		// Type 91 needs MAG and TRANSFERSTOCK and type 121 MAG and ADVANCEDPURCHASING; with TRADE
		// outside sales, types 4 and 5 are hidden as well.
		if (!hasMAG || !hasTRANSFERSTOCK) {
			cmbWorkOrderType.setOptionVisible(91, false);
		}

		if(hasTrade && !callfromSales){
			//For these two work order types we need to hide the option 
			//from the type list
			cmbWorkOrderType.setOptionVisible(4, false);
			cmbWorkOrderType.setOptionVisible(5, false);
		}

		if (!hasMAG || !hasAdvancedPurchasing) {
			cmbWorkOrderType.setOptionVisible(121, false);
		}


		//FIRST SET THE OBJECTS INDEPENDENT OF THE WORK ORDER TYPE
		srfWorkOrder.setPersistentObject(wo);

		// A new order gets the standard work order priority; a stored order without a priority
		// leaves the combo as it was.
		if (isAddMode) {
			cmbPriority.setSelectedItem(getDefaultPriority());
		} else {
			if (wo.getOrderPriority() != null) {
				cmbPriority.setSelectedItem(wo.getOrderPriority());
			}
		}

		//NEXT MAP THE WORK ORDER TYPE, THEN THE OBJECTS WHICH ARE DEPENDENT ON WHICH TYPE IS SELECTED
		// AND THEN THE REST OF THE FIELDS!!
		//
		//FIRST THE WORK ORDER TYPE AND REALTED FIELDS!!!
		//IN CASE IT IS A WORK ORDER FOR A WEARER, THEN THIS EXISTS

		if ((wo.getDepartment() != null) && (cmbWorkOrderType.getSelectedOption() == 1)) {
			srfCustomer.setPersistentObject(wo.getDepartment().getCustomer());
			srfWearerEmployment.setCustomerToFilterFor(wo.getDepartment().getCustomer());

		} else	if (wo.getCustomer() != null) {
			srfCustomer.setPersistentObject(wo.getCustomer());
			this.customerSelected();
			srfWearerEmployment.setCustomerToFilterFor(wo.getCustomer());
		} else {
			srfCustomer.setPersistentObject(null);
			srfWearerEmployment.setCustomerToFilterFor(null);

		}
		//EXCEPT IF IT IS AN ADD VERSION WE NEED TO FOCUS ON THE WORK ORDER TYPE CAUSE THIS WHILL ENLABLE / DISABLE
		//VARIOUS VERSIONS WHICH WILL INFLUENCE THE SAME OBJECT
		if (isAddMode) {
			// When adding, the type is chosen in steps that each override the one before: the
			// order's own type, then the status control tab (5 gives 7, 4 gives 2, 6 gives 121),
			// then type 4 for sales and wizard calls.
			cmbWorkOrderType.setEnabled(true);
			if (wo.getWorkOrderType() > 0) {
				cmbWorkOrderType.setSelectedOption(wo.getWorkOrderType());
			}
			if (fromWorkOrderStatusControl) {
				if (workOrderStatusControlTabNo == 5) {
					cmbWorkOrderType.setSelectedOption(7);

				}else if(workOrderStatusControlTabNo == 4) {
					cmbWorkOrderType.setSelectedOption(2);
				}else if(workOrderStatusControlTabNo == 6) {
					cmbWorkOrderType.setSelectedOption(121);
				}

			}

			if (callfromSales || callFromWizz) {
				cmbWorkOrderType.setSelectedOption(4);
			}
		} else {
			// A stored order's type is derived: a wearer employment gives 1, origin 8 gives 6, 6
			// gives 4, 7 gives 5, 9 gives 7 or with sub type 1 gives 91, 12 gives 121, no customer
			// gives 2, anything else 3. Example: origin 9, sub type 1, no wearer gives 91.
			int type;
			if (wo.getWearerEmployment() != null) {
				type = 1;

			} else if (wo.getOrigin() == 8) {
				type = 6;

			} else if (wo.getOrigin() == 6) {
				type = 4;

			} else if (wo.getOrigin() == 7) {
				type = 5;

			} else if (wo.getOrigin() == 8) {
				type = 6;

			} else if (wo.getOrigin() == 9) {
				type = (wo.getSubType() == 0) ? 7 : 91;

			} else if (wo.getOrigin() == 12) {
				type = 121;

			} else if (wo.getCustomer() == null) {
				type = 2;

			} else {
				type = 3;
			}
			// the lines read the type from the order (a type the licence hides from the box too)
			cmbWorkOrderType.setSelectedOption(type);
			wo.setWorkOrderType(type);
		}



		txtCustomerReference.setText(wo.getReferenceNumber());

		// For an origin 7 order the credited order is shown and its customer, department, point,
		// route and stock room are copied in.
		if (wo.getOrigin() == 7) {
			srfCreditForSalesNote.setPersistentObject(wo.getCreditWorkOrder());
			actionCreditForSalesNoteSelected();
		}

		// wearerSelected reloads the wearer and fills its details, bank and locker.
		if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
			srfWearerEmployment.setPersistentObject(wo.getWearerEmployment());
			wearerSelected();
		} else {
			srfWearerEmployment.setPersistentObject(null);
		}

		if (wo.getWearerEmployment() != null) {
			sfEmployeeNr.setIntValue(wo.getWearerEmployment().getSequenceNumber());
		}

		if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
			txtAdminNr.setText(wo.getWearerEmployment().getWearer().getCustomerEmployeeNumber());
		} else {
			txtAdminNr.setText("");
		}

		if (wo.getDepartment() != null) {
			txtDepartment.setText(wo.getDepartment().getNumber() + " | " + wo.getDepartment().getDescription());
		} else {
			txtDepartment.setText("");
		}

		// The employee field appears only for origin 6 orders being modified or viewed.
		if((wo.getOrigin() == 6) && (isModifyMode || isInquiryMode)){
			lblEmployee.setVisible(true);
			txtEmployee.setVisible(true);
			if(wo.getEmployee() != null){
				txtEmployee.setText(wo.getEmployee().getEmployeeNumber() + "", wo.getEmployee().getName());
			}else{
				txtEmployee.setText("");
			}
		}else{
			lblEmployee.setVisible(false);
			txtEmployee.setVisible(false);
		}

		if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearerFunction() != null) {
			txtFunction.setText(wo.getWearerEmployment().getWearerFunction().getDescription());
		} else {
			txtFunction.setText("");
		}

		//Also update bank and locker information
		txtBank.setText("");
		txtLocker.setText("");
		// Three layouts: a garment dispenser spans the bank and locker columns at row 5; a locker
		// shows bank and locker side by side at theLineOfBankLocker; otherwise the delivery point
		// spans both columns there.
		if (wo.getWearerEmployment() != null) {
			if (wo.getWearerEmployment().getGarmentDispenser() != null) {
				lblBankLocker.setText(res.getString("lblDispenser_Text"));
				txtBank.setText(wo.getWearerEmployment().getGarmentDispenser().getDescription());
				panelGeneral.remove(txtLocker);
				panelGeneral.addFilledComponent(txtBank, 5, 5, 2, 1, 2);
			} else if (wo.getWearerEmployment().getLocker() != null) {
				lblBankLocker.setText(res.getString("lblBankLocker_Text"));
				txtBank.setText(wo.getWearerEmployment().getLocker().getBank());
				txtLocker.setText(wo.getWearerEmployment().getLocker().getLocker());
				panelGeneral.remove(lblBankLocker);
				panelGeneral.addComponent(lblBankLocker, theLineOfBankLocker, 4, 1,1);
				panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 1, 1, 2);
				panelGeneral.addFilledComponent(txtLocker, theLineOfBankLocker, 6, 1, 1, 2);
			} else {
				lblBankLocker.setText(res.getString("lblDeliveryPoint_Text"));
				if (wo.getWearerEmployment().getDeliveryPoint() != null) {
					txtBank.setText(wo.getWearerEmployment().getDeliveryPoint().getCode() + " | " + wo.getWearerEmployment().getDeliveryPoint().getDescription());
				}
				panelGeneral.remove(txtLocker);
				panelGeneral.remove(lblBankLocker);
				panelGeneral.addComponent(lblBankLocker, theLineOfBankLocker, 4, 1,1);
				panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 2, 1, 2);
			}
		}

		// The mapped stock room is remembered so store can see a change.
		if (wo.getProcessingStockRoom() != null) {
			cmbStockRoom.setSelectedItem(wo.getProcessingStockRoom());
			oldProcessingStockroomID = wo.getProcessingStockRoom().getID();
		} else {
			cmbStockRoom.setSelectedItem(null);
			oldProcessingStockroomID = -1;
		}

		cmbReasonCode.setSelectedItem(wo.getReasonCode());
		// The reason code is not in the list yet: add it
		if (wo.getReasonCode() != null && cmbReasonCode.getSelectedItem() == null) {
			((ABSPOTableModel) cmbReasonCode.getModel()).addObject(wo.getReasonCode());
			cmbReasonCode.setSelectedItem(wo.getReasonCode());
		}


		txtRemark.setText(wo.getRemark());

		if (callFromWizz) {
			if(cmbWorkOrderType.getSelectedOption()==4) {
				wo.setOrigin(6);
			}

			wo.setStatus(statusNew);
		}

		// getDescription may give null for the current language; the status code is shown instead.
		if (wo.getStatus() != null) {
			try {
				txtStatus.setText(wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			} catch (NullPointerException e) {
				txtStatus.setText(wo.getStatus().getCode());
			}
		}

		// With MAG an order without stock room gets a default. A sales call takes the parent's
		// combo (cmbStockRoom on tab 0, cmbStockRoom_All otherwise); when that is empty or <All>,
		// the customer's ordering stock room, else the highest priority one of the customer's
		// default business unit, else of the current one. Other origin 8 and 9 or wizard orders
		// take the customer's ordering stock room.
		if (wo.getProcessingStockRoom() != null){
			cmbStockRoom.setSelectedItem(wo.getProcessingStockRoom());
		} else if ((wo.getOrigin() == 8 ||
		wo.getOrigin() == 9 || callfromSales || callFromWizz) && hasMAG) {
			if (callfromSales) {
				JDataEntryDialog dataEntry = (JDataEntryDialog) getParentDataEntryForm();
				int tabNumber =((JMaintainSalesNotes) dataEntry.getTablePanel().getParentPresentationObject()).getSelectedTab();
				StockRoom stockroom;
				if(tabNumber==0){
					stockroom = (StockRoom) ((JMaintainSalesNotes) dataEntry.getTablePanel().getParentPresentationObject()).cmbStockRoom.getSelectedItem();
				} else {
					stockroom = (StockRoom) ((JMaintainSalesNotes) dataEntry.getTablePanel().getParentPresentationObject()).cmbStockRoom_All.getSelectedItem();
				}
				if (stockroom==null || stockroom.getCode().equals("<All>")){
					if (wo.getCustomer() != null && wo.getCustomer().getOrderingStockRoom() != null) {
						cmbStockRoom.setSelectedItemByID(wo.getCustomer().getOrderingStockRoom().getID());
					} else if (wo.getCustomer() != null) {
						try {
							cmbStockRoom.setSelectedItem(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForBU(wo.getCustomer().getDefaultBU().getID()));
						} catch (Exception e) {
							ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving getStockRoomHighestPriorityForBU..." + e.getMessage());
						}
					} else {
						try {
							cmbStockRoom.setSelectedItem(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForBU(ABSSettings.getCurrentBusinessUnit().getID()));
						} catch (Exception e) {
							ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving getStockRoomHighestPriorityForBU..." + e.getMessage());
						}

					}

				}else {
					cmbStockRoom.setSelectedItem(stockroom);
				}

			} else if (wo.getCustomer() != null && wo.getCustomer().getOrderingStockRoom() != null) {
				cmbStockRoom.setSelectedItem(wo.getCustomer().getOrderingStockRoom());
			}
		}

		// The entry date is shown read-only; a new order gets today for both entry date and
		// customer order date.
		dfEntryDate.setDate(wo.getEntryDate());
		dfEntryDate.setEnabled(false);

		if (isAddMode) {
			dfEntryDate.setDate(new java.sql.Date(System.currentTimeMillis()));
			dfOrderedByCustomer.setDate(new java.sql.Date(System.currentTimeMillis()));

	    		//calculate delivery date
			if (srfCustomer.getSelectedCustomer() != null) {
				customerSelected();
			} else {
				dfDeliveryDate.setDate(null);
			}

			// A new order shows ABSUtil.getABSMaxDate() as expected fulfilment date until lines or
			// a computation give one.
			dfExpectedFullfillmentDate.setDate(ABSUtil.getABSMaxDate());
		} else {
			dfOrderedByCustomer.setDate(wo.getRequestDate());
			dfDeliveryDate.setDate(wo.getNeededDate());
			dfExpectedFullfillmentDate.setDate(wo.getExpectedCompleteDate());
		}
		// Taken after mapping, so store can tell whether a recalculation changed it.
		originalEDD = dfExpectedFullfillmentDate.getSQLDate();
		dfExpectedFullfillmentDate.setEnabled(false);
		dfFullfillmentDate.setDate(wo.getCompletionDate());
		dfFullfillmentDate.setEnabled(false);

		// A stored origin 3 order without delivery source shows the setting with MAG and 1
		// without.
		if (wo.getOrigin() == 3 && wo.getDeliverFrom() == 0) {
			rbType.setSelectedValue(hasMAG ? settingDeliveryFrom : 1);
		} else {
			rbType.setSelectedValue( (int) wo.getDeliverFrom());
		}

		dfInternalShippingDate.setDate(wo.getInternalShippingDate());
		dfInternalShippingDate.setEnabled(false);
		originalISD = dfInternalShippingDate.getSQLDate();

		cbAllowPhasedDelivery.setSelected(wo.isAllowPhasedDelivery());
		cbDirectInvoice.setSelected(wo.isDirectInvoice());

		//Reset the Consumption-Point when adding
		if(isAddMode) {
			srfConsumptionPoint.setPersistentObject(null);
			displayDeliveryPointInfo();
		}

		// Types 3, 4 and 5 show department and point: the department list is filled for the
		// customer, and the point goes into the consumption point field (type 4 with
		// extConsumpPointSelection 1) or into the point list, which for driver sales holds just
		// the order's point.
		if ((cmbWorkOrderType.getSelectedOption() == 4) || (cmbWorkOrderType.getSelectedOption() == 5) || (cmbWorkOrderType.getSelectedOption() == 3)) {
			if (wo.getCustomer() != null) {
				cmbDepartment.refresh(wo.getCustomer().getID(), true);
			}
			if (wo.getDistributionPoint() != null) {
				if ((cmbWorkOrderType.getSelectedOption() == 4) && (extConsumpPointSelection == 1))
				{
					srfConsumptionPoint.setCustomer(srfCustomer.getSelectedCustomer());
					srfConsumptionPoint.setDepartment((Department) cmbDepartment.getSelectedItem());
					srfConsumptionPoint.setPersistentObject(wo.getDistributionPoint());
				} else {
					if (!wo.isDriverSales()) {
						cmbDistributionPoint.refresh(wo.getDistributionPoint().getDepartment().getID());
					} else {
						cmbDistributionPoint.refresh(wo.getDistributionPoint());
					}
				}
			}

			// A stored order selects its department, point and route; a new one starts with all
			// three empty.
			if (!isAddMode) {
				if (wo.getDistributionPoint() != null) {
					cmbDepartment.setSelectedItem(wo.getDistributionPoint().getDepartment());
				}
				if ((cmbWorkOrderType.getSelectedOption() == 4) && (extConsumpPointSelection == 1))
				{
					srfConsumptionPoint.setCustomer(srfCustomer.getSelectedCustomer());
					srfConsumptionPoint.setDepartment((Department) cmbDepartment.getSelectedItem());
					srfConsumptionPoint.setPersistentObject(wo.getDistributionPoint());
					displayDeliveryPointInfo();
				} else {
					cmbDistributionPoint.setSelectedItem(wo.getDistributionPoint());
				}
				cmbRoute.setSelectedItem(wo.getRoute());
			} else {
				cmbDepartment.setSelectedItem(null);
				if ((cmbWorkOrderType.getSelectedOption() == 4) && (extConsumpPointSelection == 1)) {
					srfConsumptionPoint.setPersistentObject(null);
				} else {
					cmbDistributionPoint.removeAllItems();
					cmbDistributionPoint.setSelectedItem(null);
				}
				cmbRoute.setSelectedItem(null);
			}
		} else {
			// Other types have no department or distribution point: the lists of the previous order
			// are emptied, as a mandatory box with one entry would keep that entry selected.
			cmbDepartment.removeAllItems();
			cmbDistributionPoint.removeAllItems();
		}
		//AXAPTA
		if(hasAxapta){
			txtLine.setText(wo.getLineNumber());
			cbExported.setSelected(wo.isExported());
			txtExportDate.setDate(wo.getExportDate());
			if(wo.getAxaptaVKONr() != null && wo.getAxaptaVKONr().equals("-999")){
				txtVkoNumber.setText("");
			} else if (wo.getAxaptaVKONr() == null) {
				txtVkoNumber.setText("");
			} else {
				txtVkoNumber.setText(wo.getAxaptaVKONr() + "");
			}
			txtSlaDeliveryDate.setDate(wo.getSLADeliveryDate());
		}

		// In modify mode the stock room starts disabled. With MAG it is enabled for an order that
		// is not driver sales, has status 05 or, with central stock, 10, 20 or 25, has an origin
		// other than 7 and 8, is not fixed to its stock room or on a pick list, and whose user may
		// change stock rooms (a right that counts only with central stock).
		if(isModifyMode && wo.getStatus() != null){
		    cmbStockRoom.setEnabled(false);
			boolean isConnectedToAPicklist = false;
			if (hasCentralStock) {
				try {
					isConnectedToAPicklist = ProxyAppServer.getInstance().getGarmentMgr().pickListCreatedForWorkOrder(wo.getID());
				} catch (Exception e) {
					ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving pickListCreatedForWorkOrder..." + e.getMessage());
				}
			}
		    if  (!wo.isDriverSales() && (wo.getStatus().getCode().equals("05") ||
			((wo.getStatus().getCode().equals("10")) ||(wo.getStatus().getCode().equals("20"))
				|| (wo.getStatus().getCode().equals("25")))&& hasCentralStock && !wo.getStatus().getCode().equals("15"))
				&& wo.getOrigin() != 8 && wo.getOrigin() != 7 && !wo.isFixedStockRoom() && !isConnectedToAPicklist &&
				(userMayChangeStockroomWO || !hasCentralStock)) {
		    	cmbStockRoom.setEnabled(hasMAG);
		    }
	    	// This second test enables it with MAG for an order that has no stock room yet and
	    	// status 10, 15, 20 or 25.
	    	if (!cmbStockRoom.isEnabled() && wo.getProcessingStockRoom() == null &&
		    	(wo.getStatus().getCode().equals("10") ||
		    	wo.getStatus().getCode().equals("15") ||
		    	wo.getStatus().getCode().equals("20") ||
		    	wo.getStatus().getCode().equals("25"))) {
	    		cmbStockRoom.setEnabled(hasMAG);
	    	}
		}

		// The fixed stock room box shows ticked only with MAG.
		cbFixedStockroom.setSelected(hasMAG && wo.isFixedStockRoom());
		//Determine by setting
		cmbStartRent.setSelectedOption(wo.getStartRentFrom());
		// Option 0 is hidden; a type 4 order without start rent option shows it again when the
		// setting is 0.
		cmbStartRent.setOptionVisible(0, false);
		dfStartDateRent.setDate(wo.getStartRentDate());


		// the lines of a loaded order carry only the order's key: they show the stock room that processes the order, as
		// a line added in the line window does
		if (wo.getAllWorkOrderLines() != null && wo.getProcessingStockRoom() != null) {
			// A stock room without name is only a key, so it is loaded once and shared by the
			// lines; a failure is logged and the lines keep theirs.
			try {
				StockRoom processing = wo.getProcessingStockRoom().getName() != null ? wo.getProcessingStockRoom()
						: (StockRoom) ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(wo.getProcessingStockRoom().getID(), StockRoom.class);
				for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
					if (wol.getWorkOrder() != null && wol.getWorkOrder().getProcessingStockRoom() == null)
						wol.getWorkOrder().setProcessingStockRoom(processing);
				}
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			}
		}
		//Add the lines which already exists
		linesTable.setParentObject(wo); // a deleted line's new order version goes onto it
		linesTable.populate(wo.getAllWorkOrderLines());
		// Option 1 of the lines toolbar is usable only with full access, no printed pick list and
		// lines open for sales.
		linesTable.getButtonForOption(1)
				.setEnabled(!wo.isPickListPrinted() && getAccessLevel() == 0 && linesTable.isEnableForSales());

		// Status 30 or 40, or inquiry mode, makes the form and the lines toolbar read-only.
		// Otherwise the form follows whether lines are open for sales, and the stock room and
		// reference combos keep the state decided earlier, because super.setEnabled would
		// overwrite it.
		if (wo.getStatus() != null) {
			if ( (wo.getStatus().getCode().equals("40")) || (wo.getStatus().getCode().equals("30")) || (isInquiryMode)) {
				super.setEnabled(false);
				linesTable.adjustToolbarButtons(true, 1);
			} else {
				boolean prevEnabledValue = cmbStockRoom.isEnabled();
		  		boolean prevEnabledValueWOReference = cmbWOReferenceNumber.isEnabled();
				super.setEnabled(linesTable.isEnableForSales());
				if (!linesTable.isEnableForSales() && wo.getOrigin() == 7) {
		   			linesTable.adjustToolbarButtons(true);
		   		} else {
		   			linesTable.adjustToolbarButtons(isInquiryMode);
		   		}

				cmbStockRoom.setEnabled(prevEnabledValue);
		  		cmbWOReferenceNumber.setEnabled(prevEnabledValueWOReference);
		  		if(hasAxapta){
			 		cbExported.setEnabled(wo.isExported());
				}

				linesTable.setAccessLevel(getAccessLevel());
			}
		}

		// A new order that arrives with lines gets its expected and internal shipping dates right
		// away.
		if(isAddMode && !ABSUtil.isEmpty(wo.getAllWorkOrderLines())){
			refreshExpectedDeliveryDate();
			setMaxExpectedDeliveryDate();
			refreshInternalShippingDate();
			setMaxInternalShippingDate();
		}

		// Only status control tab 4 puts the lines table into pool mode.
		linesTable.setPoolLines(workOrderStatusControlTabNo == 4);

		// Runs for the mapped type even without a combo change, because prevWorkOrderType was
		// reset.
		actionWorkOrderTypeSelected();
		if (isInquiryMode) {
			srfWorkOrder.setEnabled(getAccessLevel()==0);
		} else {
			srfWorkOrder.setEnabled(false);
		}
		// A stored order keeps its customer, department, point and type, and they are no longer
		// mandatory. The reason code stays editable only under WORKORDERREASONCHANGE 1 while the
		// status is 05.
		if(isModifyMode){
		    srfCustomer.setEnabled(false);
		    srfCustomer.setNotNull(false);
		    cmbDepartment.setEnabled(false);
		    cmbDepartment.setNotNull(false);
		    cmbDistributionPoint.setEnabled(false);
		    cmbDistributionPoint.setNotNull(false);
		    cmbWorkOrderType.setEnabled(false);

		    boolean enableReasonCode = (workOrderReasonChange == 1) && wo.getStatus().getCode().equals("05");
		    cmbReasonCode.setEnabled(enableReasonCode);
		}
		// Priority is editable and mandatory only when adding, for the types isEnablePriority
		// accepts and with the user's priority right.
		if (isAddMode) {
			cmbPriority.setEnabled(isEnablePriority(getMode()));
			cmbPriority.setNotNull(isEnablePriority(getMode()));
		} else {
			cmbPriority.setEnabled(false);
		}

		// Colours the combo with the selected priority's colour.
		if (cmbPriority.getSelectedItem() != null) {
			cmbPriority.setBackGroundColor(ABSUtil.getColorFromHexaValue ( ((OrderPriority) cmbPriority.getSelectedItem()).getPriorityColor()));
		}
		// Runs again now that the type is set, so departments, route, stock room and delivery date
		// of a new order follow the chosen type.
		if (isAddMode) {
			customerSelected();
		}
		// Shown read-only; actionWorkOrderLinesChanged below may enable type, customer and wearer
		// again for a new order without lines.
		srfWearerEmployment.setEnabled(false);
		sfEmployeeNr.setEnabled(false);
		dfEntryDate.setEnabled(false);
		dfExpectedFullfillmentDate.setEnabled(false);
		dfFullfillmentDate.setEnabled(false);
		dfInternalShippingDate.setEnabled(false);
		// With advanced purchasing, origin 12 orders always deliver from source 3, and the user
		// cannot change it. For all other orders button 3 is hidden. The source then comes from
		// the setting when adding with MAG, is 1 for a new order without MAG (a stored order shows its
		// own, as mapped above), and is forced for origins 8 and 9.
		if (hasAdvancedPurchasing && wo.getOrigin() == 12) {
			rbType.getRBButton(1).setEnabled(false);
			rbType.getRBButton(2).setEnabled(false);
			rbType.getRBButton(3).setEnabled(false);
            rbType.getRBButton(3).setVisible(true);
            rbType.getRBButton(3).setSelected(true);
		} else {
			rbType.getRBButton(3).setVisible(false);
			if (isAddMode && hasMAG) {
				rbType.setSelectedValue(settingDeliveryFrom);
				rbType.getRBButton(1).setEnabled(!fixedSettingDeliveryFrom);
				rbType.getRBButton(2).setEnabled(!fixedSettingDeliveryFrom);
			} else if (hasMAG){
				rbType.getRBButton(1).setEnabled(canChangeDeliveryFrom(wo));
				rbType.getRBButton(2).setEnabled(canChangeDeliveryFrom(wo));
			} else {
				if (isAddMode)
					rbType.setSelectedValue(1);
				rbType.getRBButton(1).setEnabled(false);
				rbType.getRBButton(2).setEnabled(false);
			}
			if (wo.getOrigin() == 9 || wo.getOrigin() == 8) {
				if (isAddMode && hasMAG) {
                    rbType.setSelectedValue(2);
				} else {
					rbType.setSelectedValue((int) wo.getDeliverFrom());
				}
				rbType.getRBButton(1).setEnabled(false);
				rbType.getRBButton(2).setEnabled(false);
			}

		}

		// Export and SLA dates of the AXAPTAWORKORDER tab are display only.
		if(hasAxapta){
			txtExportDate.setEnabled(false);
			txtSlaDeliveryDate.setEnabled(false);
		}

		// Applies the line-dependent locks and the total; the date refresh is skipped because the
		// mapping flag is still set.
		actionWorkOrderLinesChanged();

		// false keeps the mapped start rent date while the date field's state is set for the
		// option.
		startRentSelected(false);
		//Start Rent for advanced work orders
        if (cmbWorkOrderType.getSelectedOption() == 4) {

			// A type 4 order shows its stored option; otherwise option 0 when the setting is 0,
			// else the combo's default.
			if (wo.getStartRentFrom() != 0) {
				cmbStartRent.setSelectedOption(wo.getStartRentFrom());
			} else {
				//If setting specifies that Start Rent should be determine manually
				if (determineStartRent == 0) {
					cmbStartRent.setOptionVisible(0, true);
					cmbStartRent.setSelectedOption(0);
				} else {
					cmbStartRent.setSelectedOption(cmbStartRent.getDefaultOptionValue());
				}
			}
			dfStartDateRent.setDate(wo.getStartRentDate());

			//The Start Rent date is only changeable for start rent options 4 and 5
			boolean startRentDateModificable = false;
			if (determineStartRent == 2 && (cmbStartRent.getSelectedOption() == 4 || cmbStartRent.getSelectedOption() == 5)) {
				startRentDateModificable = true;
			}

			// The option changes only in modify mode with setting 2.
			cmbStartRent.setEnabled(isModifyMode && determineStartRent == 2);
			dfStartDateRent.setEnabled(isModifyMode && startRentDateModificable);
		}

		fillProductInformation(wo);
		// A modified driver sales order keeps its department, point, route and delivery date.
		if(isModifyMode && wo.isDriverSales()){
			cmbDepartment.setEnabled(false);
			if ((cmbWorkOrderType.getSelectedOption() == 4) && (extConsumpPointSelection == 1)) {
				srfConsumptionPoint.setEnabled(false);
			} else {
				cmbDistributionPoint.setEnabled(false);
			}
			cmbRoute.setEnabled(false);
			dfDeliveryDate.setEnabled(false);
		}

		// The lines table decides the direct invoice box from the type, the three direct invoice
		// settings with their fixed flags, and the mode.
		cbDirectInvoice.setEnabledSelected(
		linesTable.getDirectInvoiceCheckboxDefaultStatus(cmbWorkOrderType.getSelectedOption(),fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, fixedDrSalesNoteDirectInvoice, settingSalesNoteDirectInvoice, drSalesNoteDirectInvoice,
				moSalesNoteDirectInvoice, getMode()));

		if (isInquiryMode) {
			cbDirectInvoice.setEnabled(false);
		}

		//Calculate Route
		if (hasWashRoom  &&  cmbWorkOrderType.getSelectedOption() == 4) {
			calculateRoute();
		}

		// A modified origin 6 order with a route that is not driver or mounting sales may change
		// route only when its sales note is not from a truck load; every other case may change it.
		if(isModifyMode && hasWashRoom && isRecordPassiveTruckStock &&
			wo.getOrigin() == 6 && !wo.isDriverSales() &&
			!wo.isMountingOrderSales() && cmbRoute.getSelectedItem() != null) {
			canChangeRoute = canChangeRoute(wo.getID());
		} else {
			canChangeRoute = true;
		}

		// New type 2 and 3 orders start without a fixed stock room; other types start fixed with
		// MAG.
		if(isAddMode) { // When adding a workorder
			cbExpressOrder.setSelected(false);
			if (cmbWorkOrderType.getSelectedOption() == 2 || cmbWorkOrderType.getSelectedOption() == 3) {
				cbFixedStockroom.setSelected(false);
			} else {
				cbFixedStockroom.setSelected(hasMAG);
			}
		}

		// Fixed stock room and express order are display only; express order is visible only with
		// central stock for origins 1, 2 and 3.
		cbFixedStockroom.setEnabled(false);
		cbExpressOrder.setEnabled(false);
		cbExpressOrder.setVisible(false);
		cbExpressOrder.setSelected(wo.isExpressOrder());

		if (hasCentralStock && (wo.getOrigin()==1 || wo.getOrigin()==3 || wo.getOrigin()==2)) {
			cbExpressOrder.setVisible(true);
		}
		// With central stock, washroom and passive truck stock, a modified origin 6 order with a
		// route keeps its stock room.
		if(isModifyMode && hasCentralStock && hasWashRoom && isRecordPassiveTruckStock &&
				wo.getOrigin() == 6 && !wo.isDriverSales() &&
				wo.getRoute() != null) {
			cmbStockRoom.setEnabled(false);
		}

		// Total and currency show only for type 4, with the customer's currency digits.
		lblTotalNetAmount.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
		txtCurrency.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
		txtTotalNetAmount.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
		if (wo.getCustomer() != null && txtTotalNetAmount.isVisible()) {
			if (wo.getCustomer().getCurrency() != null) {
				decimals = wo.getCustomer().getCurrency().getDecimals();
				txtTotalNetAmount.setFractionDigits(decimals);
				txtCurrency.setText(wo.getCustomer().getCurrency().getCode());
			}
			txtTotalNetAmount.setValue(getTotalNetAmount());
		}

		linesTable.refreshToolbar();

		//Check if phased delivery is ok
		//And afterwards restore the AllowPhasedDelivery from WO
		enablePhasedDelivery();
		if (!isAddMode) {
			cbAllowPhasedDelivery.setSelected(isAllowPhasedDelivery);
		} else {
			// A new order starts with an empty remark and ABSUtil.getABSMaxDate() as fulfilment
			// date.
			txtRemark.setText("");
			dfFullfillmentDate.setDate(ABSUtil.getABSMaxDate());
		}

		// make split button visible for advanced sales notes (Work order type Advanced)
		boolean btnSplitVisible =  cmbWorkOrderType.getSelectedOption() == 4;
		// Any WorkOrderDialog, subclasses included, first hides the split button; the exact-class
		// checks below show it again for type 4 and enable it when the order can be split.
		try{
			if(getParentDataEntryForm()!= null && getParentDataEntryForm() instanceof WorkOrderDialog){
				((WorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(false);
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}


		if(getParentDataEntryForm()!=null) {
			if(getParentDataEntryForm().getClass() == WorkOrderForm.class) {
				((WorkOrderForm)getParentDataEntryForm()).setSplitButtonVisible(btnSplitVisible);
				((WorkOrderForm)getParentDataEntryForm()).setSplitButtonEnabled(btnSplitVisible && woCanBeSplitted(wo));
				((WorkOrderForm)getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible();
				((WorkOrderForm)getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled();
			} else if (getParentDataEntryForm().getClass() == WorkOrdersPerPurchaseRequestTable.PurchaseRequestWorkOrderDialog.class){
                ((WorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(false);
			} else if(getParentDataEntryForm().getClass() == WorkOrderDialog.class){
				((WorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(btnSplitVisible);
				((WorkOrderDialog)getParentDataEntryForm()).setSplitButtonEnabled(btnSplitVisible && woCanBeSplitted(wo));
				((WorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible();
				((WorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled();
			} else if (getParentDataEntryForm().getClass() == SalesNotesTable.WorkOrderDialog.class) {
				((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(btnSplitVisible);
				((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).setSplitButtonEnabled(btnSplitVisible && woCanBeSplitted(wo));
				((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled();
				((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible();
			} else if (getParentDataEntryForm().getClass() == WorkOrdersStatusControlTable.WOSCWorkOrderDialog.class) {
				((WorkOrdersStatusControlTable.WOSCWorkOrderDialog)getParentDataEntryForm()).setSplitButtonVisible(btnSplitVisible);
				((WorkOrdersStatusControlTable.WOSCWorkOrderDialog)getParentDataEntryForm()).setSplitButtonEnabled(btnSplitVisible && woCanBeSplitted(wo));
				((WorkOrdersStatusControlTable.WOSCWorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnVisible();
				((WorkOrdersStatusControlTable.WOSCWorkOrderDialog)getParentDataEntryForm()).setGenerateDeliveryNotesBtnEnabled();
			}
		}
		//Make tab split orders visible for workorder type advanced
		if(cmbWorkOrderType.getSelectedOption()!=4) {
			int index = workPanel.indexOfTab(res.getString("titleSplitOrders"));
			if(index>=0) {
				workPanel.remove(index);
			}
		}else {
			int index = workPanel.indexOfTab(res.getString("titleSplitOrders"));
			if(index<0) {
				workPanel.add(res.getString("titleSplitOrders"), splitOrdersTable);
			}
		}
		// The split orders of a type 4 order are listed; a failed fetch leaves the list empty.
		if(cmbWorkOrderType.getSelectedOption()==4) {
			ArrayList<WorkOrder> wordersSplit = new ArrayList<WorkOrder>();
			try{
			 wordersSplit = ProxyAppServer.getInstance().getGarmentMgr().getWOSplitPerWorkOrder(wo.getID());
			}catch (Exception e){

			}
			splitOrdersTable.populate(wordersSplit);
		}

		// A form opened to show a split order is read-only.
		if (startedFrom==STARTED_FROM_WO_SPLIT) setMode(3);

		// The reference number combo is shown by module and origin and refilled for the customer,
		// with new entries for add and duplicate; the reference saved at the start is then put
		// back, because customerSelected clears the selection.
		checkWOReferenceNumberVisible(fromWOTypeToWOOrigin(cmbWorkOrderType.getSelectedOption()));
		checkWOReferenceNumberEnabled(wo);
		if(wo.getCustomer() != null) {
			((WorkOrderReferenceNumberComboBox)cmbWOReferenceNumber).refresh(wo.getCustomer().getID(), isAddMode || isDuplicateMode);
		}
		wo.setWorkOrderReferenceNumber(prevRefNumber);
		cmbWOReferenceNumber.setSelectedItem(wo.getWorkOrderReferenceNumber());
		// The ready-for-invoicing box is shown and set from origin and direct invoice; a stored
		// order then shows its own flag.
		checkInvoicePastRequestedDelDateVisible(wo.getOrigin(), wo.isDriverSales(), wo.isMountingOrderSales());
		checkInvoicePastRequestedDelDateSelected(wo.getOrigin(), wo.isDirectInvoice());
		if(!isAddMode){
		  	 cbInvoicePastRequestedDelDate.setSelected(wo.getSalesNoteReadyForInvoicing() != 0);
		}

		// More restrictive access rights.
		if (!isInquiryMode) {
			// ALLOWCHANGEPRINTEDWO and LIMITEDWOLINEACCESS are read on each mapping.
			int settingAllowChangePrintedWO = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCHANGEPRINTEDWO");
			int woLineAcess = ProxyAppServer.getInstance().getIntegerSettingValue("LIMITEDWOLINEACCESS");
			boolean isWOLinkedToPOorPR = false;
			if (wo.getID() > 0) {
				try {
					isWOLinkedToPOorPR = ProxyAppServer.getInstance().getGarmentMgr().linkedToPurchReqOrPurchOrder(wo.getID(),-1,true,true,false);
				}catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
			// Orders other than origin 6 and 7 become read-only when linked to a purchase request
			// or order under LIMITEDWOLINEACCESS 1, or with no status, or status 30 or 40;
			// otherwise a printed order is read-only when ALLOWCHANGEPRINTEDWO is 0. Example: a
			// printed origin 1 order in status 10, not linked, setting 0: read-only.
			boolean makeReadOnlyPrintedWO = false;
			if (wo.getOrigin() != 6 && wo.getOrigin() != 7) {
				if (woLineAcess == 1 && isWOLinkedToPOorPR || wo.getStatus() == null || wo.getStatus().getCode().equals("30") ||
					wo.getStatus().getCode().equals("40")) {
					makeReadOnlyPrintedWO = true;
				} else {
					makeReadOnlyPrintedWO = (settingAllowChangePrintedWO == 0) ? wo.isWorkOrderPrinted() : false;
				}
			}
			// True when the order's stock room is managed by a business unit other than the
			// current one.
			boolean woNotLinkedToCurrentBU = (wo.getProcessingStockRoom()!= null && wo.getProcessingStockRoom().getManagedByBU() != null
					&& wo.getProcessingStockRoom().getManagedByBU().getID() != ABSSettings.getCurrentBusinessUnit().getID()) ? true:false;
			// In the status control dialog (started-from value 1) the dialog turns read-only for
			// an order of another business unit under access rights 1 on the Created tab, for a
			// printed read-only order, or for a WO order of origin 1 or 3, not in status 30 or 40,
			// linked to purchasing under LIMITEDWOLINEACCESS 1.
			if (getParentDataEntryForm() instanceof WorkOrderDialog && ((WorkOrderDialog)getParentDataEntryForm()).getStartedFrom() == 1) {
				// Work order status control table, tab Created
				boolean retrieveCreated = ((WorkOrdersStatusControlTable) ((WorkOrderDialog)getParentDataEntryForm()).getTablePanel()).getRetrieveDataOption() == 2;
				int woAccessRights = ((WorkOrdersStatusControlTable) ((WorkOrderDialog)getParentDataEntryForm()).getTablePanel()).getWorkOrderAccessRights();
				boolean isReadOnly = (woAccessRights == 1 && retrieveCreated && woNotLinkedToCurrentBU) || makeReadOnlyPrintedWO;
				((WorkOrderDialog)getParentDataEntryForm()).setAccessLevel((isReadOnly) ? 1 : 0);

				if ( wo.getStatus().getStatusType().equals("WO") && !wo.getStatus().getCode().equals("30") &&
					!wo.getStatus().getCode().equals("40") && (wo.getOrigin() == 1 || wo.getOrigin() == 3) && woLineAcess == 1 && isWOLinkedToPOorPR) {
					((WorkOrderDialog)getParentDataEntryForm()).setAccessLevel(1);
				}
				// The lines table is locked too under access rights 1 or higher, or for a printed
				// read-only order.
				if ( workOrderAccessRights >= 1 && isReadOnly || makeReadOnlyPrintedWO) {
					linesTable.setAccessLevel(1);
				}
				// Goes through this class's setEnabled, which passes it on only at access level 1.
				setEnabled(false);
			}
			// The work orders table dialog turns read-only for an order of another business unit
			// under access rights 1, or for a printed read-only order.
			if (getParentDataEntryForm() instanceof WorkOrdersTable.WorkOrderDialog) {
				int woAccessRights = ((WorkOrdersTable.WorkOrderDialog)getParentDataEntryForm()).getWorkOrderAccessRights();
				boolean isReadOnly = (woAccessRights == 1 && woNotLinkedToCurrentBU) || makeReadOnlyPrintedWO;
				((WorkOrdersTable.WorkOrderDialog)getParentDataEntryForm()).setAccessLevel((isReadOnly) ? 1 : 0);
				setEnabled(false);
			}

			// In the work order form the access rights setting is read fresh; a read-only order
			// disables the form but leaves the order search field usable.
			if(getParentDataEntryForm() instanceof WorkOrderForm){
				int woAccessRights = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERACCESSRIGHTS");
				boolean makeReadOnly = (woAccessRights >= 1 && woNotLinkedToCurrentBU) || (makeReadOnlyPrintedWO);
				if(makeReadOnly){
					super.setEnabled(false);
					srfWorkOrder.setEnabled(true);
				}
				linesTable.setAccessLevel((makeReadOnly) ? 1 : getAccessLevel());
			}
			// Lines sales mode 1 makes the whole form read-only.
			int isSalesEnabledMode = linesTable.isEnableForSalesMode();
			if (isSalesEnabledMode == 1) {
				super.setEnabled(false);
			}

		}

		// One pick list shows its number, several show <multiple>, none or a failed fetch shows
		// nothing.
		ArrayList<PickList> pickList = new ArrayList<>();
		try {
			pickList = ProxyAppServer.getInstance().getGarmentMgr().getPickListsForWorkOrder(wo.getID());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
			if (pickList.size() == 1) {
				PickList pl = pickList.get(0);
				txtPickListNumber.setText(String.valueOf(pl.getPicklistNumber()));
			} else {
				if (pickList.size() > 1) {
					txtPickListNumber.setText("<" + res.getString("lblMultiple") + ">");
				} else {
					txtPickListNumber.setText("");
				}
			}
		// WorkOrder Execution - Internal or External
		if (wo.getExecutedBy() == 1) {
			txtExecutedBy.setText(res.getString("lblInternal"));
		} else if (wo.getExecutedBy() == 2) {
			txtExecutedBy.setText(res.getString("lblExternal"));
		} else{
			txtExecutedBy.setText("");
		}
		// Replacement Info Panel
		int index = workPanel.indexOfTab(res.getString("titleReplacementInfo"));
		// The replacement tab appears only for replacement orders and lists what was replaced and
		// what was issued, both selected by WORKORDER_ID.
		if(wo.isReplacement()){
			if(index<0){
				workPanel.add(res.getString("titleReplacementInfo"), replacementInfoPanel);
			}
			workPanel.revalidate();
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("WORKORDER_ID", 1, wo.getID(), 9);
			replacementForTable.populate(sc);
			replacedWithTable.populate(sc);
		}else {
			if(index>=0){
				workPanel.removeTabAt(index);
			}
		}
		// Representatives come last, then supervision when licensed; the mapping flag is cleared
		// only after all of it.
		mapObjectToScreenRepresentatives(wo);
		if(hasWEBORDERSUPERVISORAPPROVAL){
			mapObjectToScreenSupervision(wo);
		}
		fromMapObjectToScreen = false;
	}

	
	/**
	 * Shows the supervisor approval date and user.
	 */
	protected void mapObjectToScreenSupervision(WorkOrder wo) {
		dfApprovedDate.setDate(wo.getWebOrderApprovalDate());
		txtApprovedBy.setText(wo.getWebOrderApprovalUser());
	}

	/**
	 * Fills the representatives tab: sales persons of origin 6 and 7 orders, then creation, web,
	 * approval, pick and last change dates and users, all read-only.
	 */
	protected void mapObjectToScreenRepresentatives(WorkOrder wo) {
		srfSalesPerson1.setPersistentObject(null);
		srfSalesPerson2.setPersistentObject(null);
		if ((wo.getOrigin() == 6) || (wo.getOrigin() == 7)) {
			// Sales person 1 shows for origin 6 under KEEP1SALESPERSONSALESNOTE, or for origins 6
			// and 7 with zip sales; when adding, zip sales show the lines' common employee,
			// otherwise the order's. An invoiced order disables the field, and zip sales always
			// leave it disabled.
			if ((keep1SalesPersonSalesNote > 0 && wo.getOrigin() == 6) || zipSalesEmployee) {
				if (zipSalesEmployee) {
					if (getMode() == 1) {
						srfSalesPerson1.setPersistentObject(redisplayEmployeeForZIPSales(wo, 1));
					} else {
						srfSalesPerson1.setPersistentObject(wo.getSalesEmployee1());
					}
					srfSalesPerson1.setVisible(true);
					srfSalesPerson1.setNotNull(false);
				} else {
					srfSalesPerson1.setPersistentObject(wo.getSalesEmployee1());
				}
				if (wo.getInvoiceHeader() != null && wo.getInvoiceHeader().getID() > 0) {
					srfSalesPerson1.setEnabled(false);
				} else if (getMode() == 2 && !zipSalesEmployee) { // zip sales employee fields are read-only
					srfSalesPerson1.setEnabled(true);
				}
				if (zipSalesEmployee) {
					srfSalesPerson1.setEnabled(false);				
				}
			}
			// Sales person 2 follows the same rules under KEEP2SALESPERSONSALESNOTE.
			if ((keep2SalesPersonSalesNote > 0 && wo.getOrigin() == 6) || zipSalesEmployee) {
				if (zipSalesEmployee) {
					if (getMode() == 1) {
						srfSalesPerson2.setPersistentObject(redisplayEmployeeForZIPSales(wo, 2));
					} else {
						srfSalesPerson2.setPersistentObject(wo.getSalesEmployee2());
					}
					srfSalesPerson2.setVisible(true);
					srfSalesPerson2.setNotNull(false);
				} else {
					srfSalesPerson2.setPersistentObject(wo.getSalesEmployee2());
				}
				if (wo.getInvoiceHeader() != null && wo.getInvoiceHeader().getID() > 0) {
					srfSalesPerson2.setEnabled(false);
				} else if (getMode() == 2) {
					srfSalesPerson2.setEnabled(true);
				}
				if (zipSalesEmployee) {
					srfSalesPerson2.setEnabled(false);				
				}
			}		
		} 
		// The web creation date repeats the creation date only when the order has a web user;
		// otherwise ABSUtil.getABSMaxDate() is shown.
		dfCreationDate1.setDate(ABSUtil.fromTimestampToDate(wo.getCreationTimestamp()));
		dfCreationDate2.setDate(wo.getWebUserName() != null ? ABSUtil.fromTimestampToDate(wo.getCreationTimestamp()) : ABSUtil.getABSMaxDate());
		dfApproved.setDate(ABSUtil.fromTimestampToDate(wo.getApprovalTimestamp()));
		txtApproved.setText(wo.getApprovalUser() != null ? wo.getApprovalUser().getName() : "");
		dfPicked.setDate(wo.getPickDate());
		// A pick user name is fetched only for a positive user ID.
		txtPicked.setText(wo.getPickUserID()>0 ? ProxyAppServer.getInstance().getSysUserName(wo.getPickUserID()) : "");
		
		dfCreationDate1.setEnabled(false);
		dfCreationDate2.setEnabled(false);
		dfApproved.setEnabled(false);
		dfPicked.setEnabled(false);
		dfTimestamp.setEnabled(false);
		// A new order shows the current user as creator and last modifier, with today's date.
		if (getMode() == 1) {
			txtCreationUserName.setText(ProxyAppServer.getInstance().getSysUserProfile().getName());
			txtSystemUserName.setText(ProxyAppServer.getInstance().getSysUserProfile().getName());
			dfTimestamp.setDate(new java.sql.Date(System.currentTimeMillis()));
		} else {
			txtCreationUserName.setText(ProxyAppServer.getInstance().getSysUserName(wo.getCreationUserID()));
			txtSystemUserName.setText(ProxyAppServer.getInstance().getSysUserName(wo.getSystemUserID()));
			txtWebName.setText(wo.getWebUserName());
			// The timestamp goes through a Calendar into a java.sql.Date for the date field.
			Timestamp t = wo.getTimestamp();
			if (t != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(t);
				dfTimestamp.setDate(new java.sql.Date(cal.getTime().getTime()));
			}
		}
	}

	
	/**
	 * Fills the production tab: packing department and the ordered, replacement, pick list,
	 * emblem, label and printed boxes, all read-only. A new order takes the packing department of
	 * this workstation and clears the boxes; a stored order shows its own. A failure, such as a
	 * department load, is reported and leaves the rest unset.
	 */
	private void fillProductInformation(WorkOrder wo) {
		try {
			cbOrdered.setEnabled(false);
			cbReplacement.setEnabled(false);
			cbPickListPrinted.setEnabled(false);
			cbEmblemPickList.setEnabled(false);
			cbLabels.setEnabled(false);
			cbWO.setEnabled(false);
			// cbWO is shown only when UPDATEWORKORDERPRINTED is non-zero.
			cbWO.setVisible(updateWOPrinted != 0);
			
			txtPackingDept.setText("");
			txtExecutedBy.setText("");
			PlantDepartment pd;
			
			if (getMode() == 1) {
				if (ABSSettings.getWorkstationSettings() != null && ABSSettings.getWorkstationSettings().getPlantDepartment() != null) {
					pd = (PlantDepartment) ProxyAppServer.getInstance().getPlantMgr().genericLoad(ABSSettings.getWorkstationSettings().getPlantDepartment().getID(), PlantDepartment.class);
					txtPackingDept.setText(pd.getCode(), pd.getDescription());
				}
				cbOrdered.setSelected(false);
				cbReplacement.setSelected(false);
				cbPickListPrinted.setSelected(false);
				cbEmblemPickList.setSelected(false);
				cbLabels.setSelected(false);
				cbWO.setSelected(false);
			} else {
				if (wo.getPlantDepartment() != null) {
					pd = (PlantDepartment) ProxyAppServer.getInstance().getPlantMgr().genericLoad(wo.getPlantDepartment().getID(), PlantDepartment.class);
					txtPackingDept.setText(pd.getCode(), pd.getDescription());
				}
				cbReplacement.setSelected(wo.isReplacement());
				cbOrdered.setSelected(wo.isOrdered());
				cbPickListPrinted.setSelected(wo.isPickListPrinted());
				cbEmblemPickList.setSelected(wo.isEmblemPickListPrinted());
				cbLabels.setSelected(wo.isLabelsPrinted());
				cbWO.setSelected(wo.isLabelsPrinted());
			}
			
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Writes the fields back into the order before create or store. The origin is set only when
	 * adding or duplicating; distribution point and route only for types 3, 4 and 5; start rent
	 * only for type 1.
	 */
	protected void mapScreenToObject(PersistentObject po) {
		if (po == null) {
			return;
		}
		WorkOrder wo = (WorkOrder)po;
		
		wo.setReferenceNumber(txtCustomerReference.getText());
		// a type the licence keeps out of the box (shown blank) stays the order's
		if (cmbWorkOrderType.getSelectedOption() > 0)
			wo.setWorkOrderType(cmbWorkOrderType.getSelectedOption());	
		wo.setCustomer(srfCustomer.getSelectedCustomer());
		//preserve employment information correct a WorkOrder comes from:
		//object will then have a correct state when stored in DB in case of changes
		//or when nothing has been changed in the screen
		if (srfWearerEmployment.getPersistentObject() != null) {
			WearerEmployment wearerEmployment = (WearerEmployment)srfWearerEmployment.getPersistentObject();
			// The spin field may name another employment of the same wearer: its ID is looked up
			// by wearer and sequence, and a stub with that ID, the wearer and the number is
			// stored. A failed lookup gives ID 0.
			if (wearerEmployment.getSequenceNumber() == sfEmployeeNr.getIntValue()) {
				wo.setWearerEmployment(wearerEmployment);
			} else {
				long wearer_id = wearerEmployment.getWearer().getID();
				long seq = (long) sfEmployeeNr.getIntValue();
				long employmentID = 0;
				try {
					employmentID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", "WEARER_ID", wearer_id, "SEQUENCENUMBER", seq);
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
				wo.setWearerEmployment(new WearerEmployment(employmentID));
				wo.getWearerEmployment().setWearer(wearerEmployment.getWearer());
				wo.getWearerEmployment().setSequenceNumber((short) sfEmployeeNr.getIntValue());
			}
		} else {
			wo.setWearerEmployment(null);
		}
		// An empty stock room combo does not clear a stock room the order already has.
		if (wo.getProcessingStockRoom() == null || cmbStockRoom.getSelectedItem() != null) {
			wo.setProcessingStockRoom((StockRoom)cmbStockRoom.getSelectedItem());
		}
		// Without MAG the combo stays empty: as the lines table does, the stock room with the
		// highest priority for the business unit processes the order.
		if (wo.getProcessingStockRoom() == null && !hasMAG && wo.getBusinessUnit() != null) {
			try {
				wo.setProcessingStockRoom(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomWithHighestPriorityForBusinessUnit(wo.getBusinessUnit().getID()));
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		wo.setReasonCode((ReasonCode)cmbReasonCode.getSelectedItem());
		wo.setRemark(txtRemark.getText());
		setSalesEmployees(wo);
		wo.setDeliverFrom(rbType.getSelectedValue());
		wo.setAllowPhasedDelivery(cbAllowPhasedDelivery.isSelected());
		// An empty entry date leaves the order's entry date as it is.
		if (dfEntryDate.getSQLDate() != null && !dfEntryDate.getSQLDate().toString().isEmpty()) {
			wo.setEntryDate(dfEntryDate.getSQLDate());
		}
		wo.setRequestDate(dfOrderedByCustomer.getSQLDate());
		wo.setNeededDate(dfDeliveryDate.getSQLDate());
		wo.setExpectedCompleteDate(dfExpectedFullfillmentDate.getSQLDate());
		wo.setCompletionDate(dfFullfillmentDate.getSQLDate());
		// New and duplicated orders get their origin from the type: 4 gives 6, 5 gives 7 with the
		// credited order and its invoice business unit, 7 and 91 give 9, the others 2; the sub
		// type is 1 only for 91.
		if (getMode() == 1 || getMode() == 4) {
			wo.setOrigin(2);
			if (cmbWorkOrderType.getSelectedOption() == 4) {
				wo.setOrigin(6);
			}
			if (cmbWorkOrderType.getSelectedOption() == 5) {
				wo.setOrigin(7);
				
				wo.setCreditWorkOrder((WorkOrder) srfCreditForSalesNote.getPersistentObject());
				if (wo.getCreditWorkOrder() != null) {
					wo.setInvoiceBusinessUnit(wo.getCreditWorkOrder().getInvoiceBusinessUnit());
				}
			}
			if (cmbWorkOrderType.getSelectedOption() == 7 ||
				 cmbWorkOrderType.getSelectedOption() == 91) {
				wo.setOrigin(9);
			}	
			wo.setSubType(cmbWorkOrderType.getSelectedOption()==91?1:0);
		}		
		wo.setDirectInvoice(cbDirectInvoice.isSelected());	
		
		// For types 4 and 5 the point comes from the consumption point field (type 4 with
		// extConsumpPointSelection 1) or the combo, and an empty field leaves the order's point;
		// the selected department is put on that point.
		if (cmbWorkOrderType.getSelectedOption() == 4 ||
				 cmbWorkOrderType.getSelectedOption() == 5) {
			
			if (cmbWorkOrderType.getSelectedOption() == 4 && extConsumpPointSelection == 1) {
				if (srfConsumptionPoint.getPersistentObject() != null) {
					wo.setDistributionPoint((DistributionPoint)srfConsumptionPoint.getPersistentObject());
				}	
			} else if (cmbDistributionPoint.getSelectedItem() != null) {
				wo.setDistributionPoint((DistributionPoint)cmbDistributionPoint.getSelectedItem());
			}
			if (cmbDepartment.getSelectedItem() != null && wo.getDistributionPoint() != null) {
				wo.getDistributionPoint().setDepartment((Department)cmbDepartment.getSelectedItem());
			}				
			// A route without driving day gets the weekday of the delivery date; if that Day
			// cannot be loaded, a Day carrying only the ID is used.
			if (cmbRoute.getSelectedItem() != null) {
				wo.setRoute((Route) cmbRoute.getSelectedItem());								
			} else {
				wo.setRoute(null);				
			}
			if (wo.getRoute() != null && wo.getRoute().getDrivingDay() == null) {
				long dayID = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate());
				Day day = null;
				try {
					day = (Day) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(dayID, Day.class);
				} catch (Exception e) {
					day = new Day(dayID);
				}
				wo.getRoute().setDrivingDay(day);
			}						
		}
		// Type 3 always takes the combo's point, even null.
		if (cmbWorkOrderType.getSelectedOption() == 3) {				
			wo.setDistributionPoint((DistributionPoint)cmbDistributionPoint.getSelectedItem());
			if (cmbDepartment.getSelectedItem() != null && wo.getDistributionPoint() != null) {
				wo.getDistributionPoint().setDepartment((Department)cmbDepartment.getSelectedItem());
			}		
		}
		// A type 4 order without lines has no invoice business unit.
		if (cmbWorkOrderType.getSelectedOption() == 4 && linesTable.getTableModel().getRowCount() == 0) {
			wo.setInvoiceBusinessUnit(null);
		}
		
		// A new type 3 order without route takes the route of the customer's next route stop from
		// the request date; when none is found it stays without route.
		if (cmbWorkOrderType.getSelectedOption() == 3 &&
			getMode() == 1 && wo.getRoute() == null && wo.getCustomer() != null) {
			try {
				wo.setRoute(
					ProxyAppServer.getInstance().getContractMgr().getNextRouteStopForCustomer(
						ABSUtil.fromDateToLong(wo.getRequestDate()), wo.getCustomer().getID(), -1, 2, true, -2).getRoute());				
			} catch (Exception e) {
				//no default route determined
			}
		}

		if (hasAxapta) {
			wo.setExported(cbExported.isSelected());
			if (!wo.isExported()) {
				wo.setExportDate(null);
			}
		}

		// Type 1 orders store start rent only when DETERMINESTARTRENT is above 0; given a date,
		// lines without their own start rent date receive it under setting 2.
		if (cmbWorkOrderType.getSelectedOption() == 1 && determineStartRent > 0) {
			wo.setStartRentFrom(cmbStartRent.getSelectedOption());
			final Date startRentDate = dfStartDateRent.getSQLDate();
			wo.setStartRentDate(startRentDate);
			if (startRentDate != null) {
				wo.getAllWorkOrderLines().stream().forEach(
					wol -> { if ((determineStartRent == 0 || determineStartRent == 2) && wol.getStartRentDate() == null) {
								wol.setStartRentDate(startRentDate);
							}
						}
					);
			}
		}
		
		// A new order records this workstation's packing department; a failed load leaves it
		// unset.
		if (getMode() == 1 && ABSSettings.getWorkstationSettings() != null && ABSSettings.getWorkstationSettings().getPlantDepartment() != null) {
			try {
				PlantDepartment pd = (PlantDepartment) ProxyAppServer.getInstance().getPlantMgr().genericLoad(ABSSettings.getWorkstationSettings().getPlantDepartment().getID(), PlantDepartment.class);
				wo.setPlantDepartment(pd);
			} catch (Exception e1) {
				
			}
		}

		wo.setFixedStockRoom(cbFixedStockroom.isSelected());
		wo.setOrderPriority((OrderPriority) cmbPriority.getSelectedItem());
		wo.setWorkOrderReferenceNumber((WorkOrderReferenceNumber) cmbWOReferenceNumber.getSelectedItem());
		
		// The ready-for-invoicing box is stored as 1 or 0.
		wo.setSalesNoteReadyForInvoicing(cbInvoicePastRequestedDelDate.isSelected() ? 1 : 0);
		if (hasSalesForce && txtOpportunity.isVisible()) {
			wo.setOpportunity(txtOpportunity.getText());
		}
		
		wo.setInternalShippingDate(dfInternalShippingDate.getSQLDate());
	}

            
    /**
     * Only when opened from the status control table: fills the order's DTO fields from its
     * status, wearer, customer, invoice business unit, point, service team, reason code, plant
     * department, departments, driver, truck and route, mostly with ID -1. In every other case it
     * returns at once.
     */
    protected void setDTOObjects(WorkOrder pwo) {
        if (pwo == null) return;
        if (!fromWorkOrderStatusControl) {
            return;
        }
        // The order must have a status here; the DTO keeps only its code.
        pwo.setDTOStatus(new DTOCodeDesc(pwo.getStatus().getCode()));
        if (pwo.getWearerEmployment()!=null) {
            pwo.setDTOWearerEmployment(new DTOWearerEmployment(
                    pwo.getWearerEmployment().getID()));
            if (pwo.getWearerEmployment().getWearer()!=null)    {
                DTOWearer dtoWearer = new DTOWearer(pwo.getWearerEmployment().getWearer().getRemark(),
                                                    pwo.getWearerEmployment().getWearer().getDateInactive(),
                                                    pwo.getWearerEmployment().getWearer().getWearerNumber(),
                                                    pwo.getWearerEmployment().getWearer().getFullName());
                pwo.getDTOWearerEmployment().setDTOWearer(dtoWearer);
            }
        }
        if (pwo.getCustomer()!=null) {
            pwo.setDTOCustomer(new DTONumber(pwo.getCustomer().getID(),
                    pwo.getCustomer().getNumber(),
                    pwo.getCustomer().getName()));
        }
        if (pwo.getInvoiceBusinessUnit()!=null) {
            pwo.setDTOInvoiceBusinessUnit(new DTOCodeDesc(pwo.getInvoiceBusinessUnit().getID(), 
                    pwo.getInvoiceBusinessUnit().getCode()));
        }
        if (pwo.getDistributionPoint()!= null) {
            pwo.setDTODistributionPoint(new DTOCodeDesc(-1,"",pwo.getDistributionPoint().getDescription()));    
        }
        
        if (pwo.getCustomer()!=null && pwo.getCustomer().getServiceTeam()!=null) {
            pwo.setDTOServiceTeam(new DTOCodeDesc(
                    -1, 
                    pwo.getCustomer().getServiceTeam().getCode(), 
                    pwo.getCustomer().getServiceTeam().getDescription()));
        }
        
        
        if (pwo.getReasonCode()!=null) 
        {
            DescriptionObject dd = pwo.getReasonCode().getDescription(ABSSettings.getCurrentLanguage());
            pwo.setDTOReasonCode(new DTOReasonCode(
                    -1, 
                    pwo.getReasonCode().getCode(), 
                    pwo.getReasonCode().getInventoryTrigger(),
                    dd));
        }
        
        if (pwo.getPlantDepartment()!=null) 
        {
            pwo.setDTOPlantDepartment(new DTOCodeDesc(
                    -1, 
                    pwo.getPlantDepartment().getCode(), 
                    pwo.getPlantDepartment().getDescription()));
        }
      
        if (pwo.getDistributionPoint()!=null && pwo.getDistributionPoint().getDepartment()!=null)
        {
            Department d = pwo.getDistributionPoint().getDepartment();
                pwo.setDTODepartmentPerDistribPoint(new DTONumber(-1,d.getNumber(),d.getDescription()));
        }
        
        if (pwo.getWearerEmployment()!=null && pwo.getWearerEmployment().getDistributionPoint()!=null
                && pwo.getWearerEmployment().getDistributionPoint().getDepartment()!=null)
        {
            Department d = pwo.getWearerEmployment().getDistributionPoint().getDepartment();
                pwo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(new DTONumber(-1,d.getNumber(),d.getDescription()));
        }
        
        if (pwo.getDriverEmployee()!=null)
        {
                pwo.setDTODriverEmployee(new DTONumber(-1,pwo.getDriverEmployee().getEmployeeNumber(),pwo.getDriverEmployee().getName()));
        }

        if (pwo.getTruck()!=null)
        {
                pwo.setDTOTruck(new DTOCodeDesc(-1,pwo.getTruck().getCode(),pwo.getTruck().getDescription()));
        }
        
        // As in mapScreenToObject, a route without driving day gets the weekday of the delivery
        // date, so the DTO can carry that day's description in the current language.
        if (pwo.getRoute()!=null) {
            if (pwo.getRoute().getDrivingDay()==null){
                long dayID = (ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate()));
                Day day = null;
                try {
                    day = (Day) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(dayID, Day.class);
                } catch (Exception e) {
                    day = new Day(dayID);
                }
                pwo.getRoute().setDrivingDay(day);
             }
                pwo.setDTORoute(new DTORoute(pwo.getRoute().getID(),
                        pwo.getRoute().getRouteNumber(),
                        pwo.getRoute().getDescription(),
                        new DTOCodeDesc(-1, "", pwo.getRoute().getDrivingDay().getDescription(ABSSettings.getCurrentLanguage()))));
        }
    }

    
    /**
     * Fetches the order by ID, through getWorkOrderForSales when opened from sales notes, and
     * records its delivery source and whether its origin is 6 for later comparison.
     */
    @Override
    public PersistentObject load(long id) throws Exception {
        WorkOrder wo = null;
        PersistentObject po = null;
        if (startedFrom == STARTED_FROM_SN) {
            po = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderForSales(id);
            wo = (WorkOrder)po;
        } else {
            po = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(id);
            wo = (WorkOrder)po;
        }
        setDTOObjects(wo);        
        prevDeliverFrom = wo.getDeliverFrom();
        loadedSalesNote = (wo.getOrigin() == 6);
        return po;
    }

    
    
    /**
     * Saves a modified order. A changed route is checked first; then the lines come from the table
     * with the server's timestamps, and one of three updates runs: stock room with route or
     * delivery source, stock room alone, or neither with optional date recomputation. A failure
     * resets the stock room combo, reports it and returns; on success reason code and start rent
     * changes reach the lines and the parent checks completed lines.
     */
    @Override
    public void store() throws Exception {
        //check if the route is changed and warn the user
        long processingStockRoomID1 = -1; 
        long processingStockRoomID2;        
        
        long reasonCodeID1 = -1;
        long reasonCodeID2;
        
        WorkOrder wo1 = (WorkOrder) currentObject;
        if (routeChanged){
            // An emptied route on an order whose route may not change is refused and the stored
            // route restored.
            if (cmbRoute.getSelectedItem() == null && !canChangeRoute) {
                JOptionPane.showMessageDialog(getParent(),res.getString("msgTruckLoadList1")+" "
                        +wo1.getWorkOrderNumber() +" "+res.getString("msgTruckLoadList2")+ " "+
                        wo1.getRoute().getRouteNumber()+ "."+res.getString("msgTruckLoadList3"),res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
                cmbRoute.setSelectedItem(wo1.getRoute());
            }
            // Only a route change records the stock room, so the stock room test of the first
            // update path applies only after route changes.
            processingStockRoomID1 = wo1.getProcessingStockRoom() != null ? wo1.getProcessingStockRoom().getID() : -1;
           
           // reset route control object
           wo1.setRouteControl(null);
           
        }
        
       
        // Both reason code IDs assume the order has a reason code; cmbReasonCode is mandatory.
        reasonCodeID1 = wo1.getReasonCode().getID();
                
        PersistentObject po = getCurrentObject();
        WorkOrder wo = (WorkOrder) po;
        // -1 when no stock room serves the business unit (the order has none)
        processingStockRoomID2 = wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1;
        reasonCodeID2 = wo.getReasonCode().getID();
        
        // The table holds the lines being edited, so they replace the order's list.
        wo.setAllWorkOrderLines(linesTable.getTableModel().getDataArray());
        for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
            if (wol.getID()>0) {
                // a line added in the line window was stored there (it has its key): not inserted again
                if (wol.getDbFlag() == 'I')
                    wol.setDbFlag(' ');
                // For stored lines a timestamp differing from the server's is replaced by the
                // server's timestamp and user before the update.
                POUpdateInfo poInfo = ProxyAppServer.getInstance().getConfigurationMgr().getPOUpdateInfo("WORKORDERLINE", 
                                                                                                wol.getID());
                if (!poInfo.getTimestamp().equals(wol.getTimestamp())) {
                  wol.setTimestamp(poInfo.getTimestamp());
                  wol.setSystemUserID(poInfo.getSystemUserID());
                }
            }
        }
        
        try {
            // Examples: route changed and stock room 5 became 7, or delivery source 1 became 2,
            // gives updateWorkOrderAndProcessingStockRoom; stock room mapped as 5 and now 7
            // without route change gives updateWorkOrderForChangedProcessingStockRoom; otherwise
            // updateWorkOrder, recomputing a date only if it was recalculated, differs from the
            // mapped one and shouldComputeEDD holds.
            if ((processingStockRoomID1 > 0 && processingStockRoomID1 != processingStockRoomID2) || 
                  prevDeliverFrom != rbType.getSelectedValue()) {
                ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderAndProcessingStockRoom(wo, true);
            } else if (oldProcessingStockroomID > 0 && oldProcessingStockroomID != wo.getProcessingStockRoom().getID())  {
                ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderForChangedProcessingStockRoom(wo);
            } else {
                boolean shouldRecalculateEDD = eddWasRecalculated && 
                                               ABSUtil.compareSQLDates(originalEDD, wo.getExpectedCompleteDate()) != 0 && 
                                               shouldComputeEDD();
                boolean shouldRecalculateISD = isdWasRecalculated && 
                                               ABSUtil.compareSQLDates(originalISD, wo.getInternalShippingDate()) != 0 && 
                                               shouldComputeEDD();
                ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrder(wo, shouldRecalculateEDD, shouldRecalculateISD);
            }
            
            // When the reason code changed and there are lines, the lines move from the old code
            // to the new one.
            if (wo.getAllWorkOrderLines()!=null && wo.getAllWorkOrderLines().size()>0 && reasonCodeID1 > 0 && reasonCodeID1!=reasonCodeID2){
                ProxyAppServer.getInstance().getGarmentMgr().updateWOLwithNewReasonCode(wo.getAllWorkOrderLines(), reasonCodeID1, reasonCodeID2);
            }
        } catch (Exception e) {
            // The combo shows a stock room with the old ID again, and the rest of store is
            // skipped.
            cmbStockRoom.setSelectedItem(new StockRoom(oldProcessingStockroomID));
            ExceptionHandler.handleWithDialog(e, "", getParentFrame());
            return;
        }
        
        setDTOObjects(wo);
        
        // let the parent form check the completed lines
        if (getParentDataEntryForm().getClass()==WorkOrderForm.class) {
            ((WorkOrderForm)getParentDataEntryForm()).checkCompletedLines(wo);
        } else if (getParentDataEntryForm().getClass()==WorkOrderDialog.class) {
            ((WorkOrderDialog)getParentDataEntryForm()).checkCompletedLines(wo);
        } else if (getParentDataEntryForm().getClass()==SalesNotesTable.WorkOrderDialog.class) {
            ((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).checkCompletedLines(wo);
        }
        
        //update the start rent date of existing lines
        if (wo.getID() >0 && wo.getAllWorkOrderLines()!=null){
            wo.getAllWorkOrderLines().stream().forEach(wol -> wol.setStartRentDate(wo.getStartRentDate()));
            ProxyAppServer.getInstance().getGarmentMgr().updateWOLwithNewStartRentDate(wo.getAllWorkOrderLines());
        }
    }

    
    /**
     * Copies the sales persons into origin 6 orders when the settings keep them and zip sales are
     * off; an empty field leaves the order's employee unchanged.
     */
    private void setSalesEmployees(WorkOrder wo) {
        if (wo.getOrigin() == 6 && !zipSalesEmployee) {
            if (keep1SalesPersonSalesNote > 0) {
                if (srfSalesPerson1.getPersistentObject() != null) {
                    wo.setSalesEmployee1((Employee)srfSalesPerson1.getPersistentObject());
                }
            }
            if (keep2SalesPersonSalesNote > 0) {
                if (srfSalesPerson2.getPersistentObject() != null) {
                    wo.setSalesEmployee2((Employee)srfSalesPerson2.getPersistentObject());
                }
            }        
        } 
    }

    
    
    /**
     * Adds the order: lines come from the table (marked new when duplicating), the server returns
     * the ID, the parent checks completed lines, and the stored order is reloaded and made current
     * with create set so mapObjectToScreen skips it.
     */
    @Override
    public void create() throws Exception {
        WorkOrder wo;
        PersistentObject po = getCurrentObject();
        wo = (WorkOrder) po;
        wo.setWorkOrderNumber(-999);
        
        
        wo.setAllWorkOrderLines(linesTable.getTableModel().getDataArray());
        // a duplicate's lines, copied with the order as stored lines, are new lines of the new order
        if (getMode() == 4)
            for (WorkOrderLine wol : wo.getAllWorkOrderLines())
                wol.setDbFlag('I');
       
        wo.setID(ProxyAppServer.getInstance().getGarmentMgr().addWorkOrder(wo));
        if (getParentDataEntryForm().getClass()==WorkOrderForm.class) {
            ((WorkOrderForm)getParentDataEntryForm()).checkCompletedLines(wo);
        } else if (getParentDataEntryForm().getClass()==WorkOrderDialog.class) {
            ((WorkOrderDialog)getParentDataEntryForm()).checkCompletedLines(wo);
        }
        
        wo = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(wo.getID());
        setDTOObjects(wo);
        // Set around setCurrentObject only, so later mappings run normally.
        create = true;
        setCurrentObject(wo);
        create = false;       
    }

    
    
    /**
     * Deletes the current order on the server by its ID.
     */
    public void remove() throws Exception {
        ProxyAppServer.getInstance().getGarmentMgr().deleteWorkOrder(getCurrentObject().getID());
    }

    
    
    /**
     * Handles a customer choice: filters wearer and consumption point searches, proposes a
     * delivery date when adding, reloads the customer with its work order details, refreshes
     * departments, points and routes for types 3, 4 and 5, and picks the stock room. When adding
     * it also locks type 2 fields, sets phased delivery and the currency, and at the end it
     * refills the reference number list and clears its selection.
     */
    protected void customerSelected() {
        customer = srfCustomer.getSelectedCustomer();
        srfConsumptionPoint.setCustomer(customer);
        
        if (srfCustomer.getSelectedCustomer()!=null) {
            srfWearerEmployment.setCustomerToFilterFor(srfCustomer.getSelectedCustomer());
            
            // Example: with DEFAULTREQUESTEDDELDAYS 3 on day D, the contract manager is asked for
            // the next delivery date from D plus 3; a failure leaves the delivery date empty.
            if (getMode()==1) {
                Date startDate = new Date(System.currentTimeMillis());
                if (defaultRequestedDeliveryDays>0) {
                    startDate = ABSUtil.getDatePlusDays(startDate, defaultRequestedDeliveryDays);
                }
                
                Date custDelivDate = null;
                try {
                    custDelivDate= ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getContractMgr().
                                                        getNextDeliveryDate(ABSUtil.fromDateToLong(startDate),
                                                                            customer.getID(), -1, 
                                                                            2, true));
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                    custDelivDate = null;
                } 
                dfDeliveryDate.setDate(custDelivDate);
            }
          
            try {
                // The selected customer is replaced by a fully loaded one, which is also set on
                // the order.
                customer = (Customer)ProxyAppServer.getInstance().getCustomerMgr().getInfoCustomerForWorkOrder(customer);

                srfCustomer.setPersistentObject(customer);
                ((WorkOrder)getObject()).setCustomer(customer);
                
                // A new type 3 order needs a customer whose getCustomerRelated is not 0; otherwise
                // an error shows, the customer is cleared and the method returns before the
                // reference number step.
                if (cmbWorkOrderType.getSelectedOption()==3 && 
                    (getMode()==1) && customer.getCustomerRelated()==0) {
                        JOptionPane.showMessageDialog(this, res.getString("msgFor_this_customer_is"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        srfCustomer.setPersistentObject(null);
                        customer = null;
                        return;
                }
                
                hasCustomerRouteStops = false;
                
                // For type 3 the department list is rebuilt keeping the previous choice, and the
                // points of the whole customer are listed.
                if (cmbWorkOrderType.getSelectedOption()==3) {
                    Object prevObj = cmbDepartment.getSelectedItem();
                    
                        cmbDepartment.refresh(customer.getID(),true);
                    cmbDepartment.setSelectedItem(prevObj);
                    
                    cmbDistributionPoint.refreshForCustomer(customer.getID());
                }
                // For types 4 and 5 the department list is rebuilt too; a single department is
                // chosen at once for new sales and wizard orders.
                if (cmbWorkOrderType.getSelectedOption()==4 ||
                         cmbWorkOrderType.getSelectedOption()==5) {
                    Object prevObj = cmbDepartment.getSelectedItem();
                    
                        cmbDepartment.refresh(customer.getID(),true);
                        //if the customer has only one department, select it when called from sales or the wizzard
                        if (cmbDepartment.getModel().getSize() ==1 && 
                             (callfromSales || callFromWizz) && getMode()==1){
                            cmbDepartment.setSelectedIndex(0);
                            departmentChanged();
                        } else {
                            cmbDepartment.setSelectedItem(prevObj);
                            
                        }

                        // A customer without route stop ends in ExhaustedResultSetException and
                        // leaves hasCustomerRouteStops false.
                        try {
                            long id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("ROUTESTOP", "CUSTOMER_ID", "ROUTE_ID", 
                                                                                              Long.valueOf(customer.getID()));
                            hasCustomerRouteStops = (id>0);
                        } catch (ExhaustedResultSetException ere) {
                            
                        } catch (Exception ex) {
                            ExceptionHandler.handle(ex);
                        }
                    
                        // With the washroom module a type 4 route depends on the delivery date,
                        // and the date listener calculates it.
                        if (!hasWashRoom || cmbWorkOrderType.getSelectedOption()!=4)  {
                            calculateRoute();
                        }
                }
                refreshStockRoom();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        } else {
            srfWearerEmployment.setEnabled(false);
            sfEmployeeNr.setEnabled(false);
            cmbDepartment.removeAllItems();
            cmbDistributionPoint.removeAllItems();
        }
        
        
       // Type 2 has no customer, so customer, department and point are disabled and not mandatory.
       if (getMode()==1) {
            if (cmbWorkOrderType.getSelectedOption()==2) {
                srfCustomer.setEnabled(false);
                srfCustomer.setNotNull(false);
                cmbDepartment.setEnabled(false);
                cmbDepartment.setNotNull(false);
                cmbDistributionPoint.setEnabled(false);
                cmbDistributionPoint.setNotNull(false);
            }
            
            enablePhasedDelivery();
            if (customer != null) {
                if (customer.getCurrency() != null) {
                    decimals = customer.getCurrency().getDecimals();
                    txtTotalNetAmount.setFractionDigits(decimals);
                    txtCurrency.setText(customer.getCurrency().getCode());
                }
                txtTotalNetAmount.setValue(getTotalNetAmount());
            }
        }
        checkWOReferenceNumberVisible(fromWOTypeToWOOrigin(cmbWorkOrderType.getSelectedOption()));
        checkWOReferenceNumberEnabled((WorkOrder)getObject());
        ((WorkOrderReferenceNumberComboBox)cmbWOReferenceNumber).refresh((srfCustomer.getSelectedCustomer() != null ? srfCustomer.getSelectedCustomer().getID() : -1), (getMode() == 1 || getMode() == 4));
        cmbWOReferenceNumber.setSelectedNullItem();
    }

							
	/**
	 * Fills the wearer details after an employment is chosen: sequence range, administration
	 * number, department, function, and the dispenser, bank and locker, or delivery point layout.
	 */
	protected void wearerSelected() {
		if ( srfWearerEmployment.getPersistentObject() == null ) {
			sfEmployeeNr.setEnabled(false);
			return;
		}
		WearerEmployment we = (WearerEmployment) srfWearerEmployment.getPersistentObject();
		
		// The highest sequence comes from the wearer; 0 falls back to the number of employments,
		// and a missing list leaves 0. Example: max 3 enables the spin field with range 1 to 3;
		// max 1 or 0 disables it.
		int max = we.getWearer().getMaxWearerEmploymentSeq();
		try {
			if ( max == 0 ) {
				max = we.getWearer().getWearerEmployments().size();
			}
		} catch ( NullPointerException e ) {			
		}
		
		if ( max <= 1 )
			sfEmployeeNr.setEnabled(false);
		else {
			sfEmployeeNr.setMinMaxValues(1, max);
			sfEmployeeNr.setEnabled(srfWearerEmployment.isEnabled());
		}
		sfEmployeeNr.setIntValue(we.getSequenceNumber());
		
		Wearer w = we.getWearer();
		try {
			// Employment and wearer are reloaded from the server; a missing point or department
			// ends in the catch below and stops the remaining updates.
			we = (WearerEmployment)ProxyAppServer.getInstance().getGarmentMgr().getWearerEmploymentWithoutWearerInventories(we);
			// reload the wearer from the server
			w = (Wearer)ProxyAppServer.getInstance().getGarmentMgr().genericLoad(w.getID(), Wearer.class);
			srfCustomer.setPersistentObject(w.getCustomer());
			txtAdminNr.setText(w.getCustomerEmployeeNumber());
			txtDepartment.setText(we.getDistributionPoint().getDepartment().getNumber() + " | "
								+ we.getDistributionPoint().getDepartment().getDescription());
			if ( we != null && we.getWearerFunction() != null )
				txtFunction.setText(we.getWearerFunction().getDescription());
			we.setWearer(w);
			if ( we != null) {
				txtBank.setText("");
				txtLocker.setText("");
				if ( we.getGarmentDispenser() != null) {
					lblBankLocker.setText(res.getString("lblDispenser_Text"));
					txtBank.setText(we.getGarmentDispenser().getDescription());
					panelGeneral.remove(txtLocker);
					panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 2, 1, 2);
				} else if ( we.getLocker() != null) {
					lblBankLocker.setText(res.getString("lblBankLocker_Text"));
					txtBank.setText(we.getLocker().getBank());
					txtLocker.setText(we.getLocker().getLocker());
					panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 1, 1, 2);
					panelGeneral.addFilledComponent(txtLocker, theLineOfBankLocker, 6, 1, 1, 2);
				} else {
					lblBankLocker.setText(res.getString("lblDeliveryPoint_Text"));
					if ( we.getDeliveryPoint() != null) {
						txtBank.setText(we.getDeliveryPoint().getDescription());
					}
					panelGeneral.remove(txtLocker);
					panelGeneral.addFilledComponent(txtBank, theLineOfBankLocker, 5, 2, 1, 2);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

		
	/**
	 * Makes the department follow the chosen consumption point, then shows its delivery point and
	 * address.
	 */
	protected void consumptionPointChanged() {
		if ( cmbDepartment.getSelectedItem() == null ||
			 ! ((Department)cmbDepartment.getSelectedItem()).equals(srfConsumptionPoint.getDepartment()) ) {
			cmbDepartment.setSelectedItem(srfConsumptionPoint.getDepartment());
		}
		displayDeliveryPointInfo();
	}

	
	/**
	 * Keeps the point in step with the department. For type 4 with extConsumpPointSelection 1, a
	 * point of another department is cleared and the search limited to customer and department;
	 * otherwise the point list is rebuilt, keeping the selection except when adding. No department
	 * empties the point list unless the search field is in use.
	 */
	protected void departmentChanged() {
		if ( cmbDepartment.getSelectedItem() != null ) {
			if ( cmbWorkOrderType.getSelectedOption() == 4 &&
				 extConsumpPointSelection == 1 ) {
				if ( ! ((Department)cmbDepartment.getSelectedItem()).equals(srfConsumptionPoint.getDepartment()) ) {
					srfConsumptionPoint.setPersistentObject(null);
				}
				srfConsumptionPoint.setCustomer(srfCustomer.getSelectedCustomer());
				srfConsumptionPoint.setDepartment((Department)cmbDepartment.getSelectedItem());
			} else {
				// retrieve all active distribution points from the current department
				Object prevObj = cmbDistributionPoint.getSelectedItem();
				cmbDistributionPoint.refresh(((Department)cmbDepartment.getSelectedItem()).getID(), true);
				// restore the previously selected distribution point unless in mode 1
				if ( getMode() != 1 )
					cmbDistributionPoint.setSelectedItem(prevObj);
				else
					cmbDistributionPoint.setSelectedItem(null);
			}
		} else {
			if ( cmbWorkOrderType.getSelectedOption() != 4 ||
				 extConsumpPointSelection != 1 )
				cmbDistributionPoint.removeAllItems();
		}
	}

	
	/**
	 * Reads module licences and settings, loads the resource bundle and creates every field with
	 * its listener; jbInit calls it before building the layout. Failed reads are handled and leave
	 * flags false and settings 0.
	 */
	@Override
	protected void initialize(){
		try
		{
			hasMAG = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
			hasTRANSFERSTOCK = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRANSFERSTOCK");
			hasSalesForce = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SALESFORCE");
			hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
			ssOpportunityIDNullAllowed = ProxyAppServer.getInstance().getIntegerSettingValue("OPPORTUNITYIDNULLALLOWED");
			ssOpportunityIDMaxLength = ProxyAppServer.getInstance().getIntegerSettingValue("OPPORTUNITYIDMAXLENGTH");
			extendedRemarkSalesNote = ProxyAppServer.getInstance().getIntegerSettingValue("EXTENDEDREMARKSALESNOTE");
			workOrderAccessRights = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERACCESSRIGHTS");
			hasExtendedCustomerService = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTENDEDCUSTOMERSERVICE");			
			hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");			
			ssCalcMethodWOISD = ProxyAppServer.getInstance().getIntegerSettingValue("CALCMETHODWOISD");
			hasWEBORDERSUPERVISORAPPROVAL = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEBORDERSUPERVISORAPPROVAL");
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}

		res = ABSResourceBundle.getBundle("WorkOrder_Res");

		lblWorkOrder = new JLabel();
		lblWorkOrder.setText(res.getString("lblWorkOrder_Text"));
		lblWorkOrder.setName(res.getString("lblWorkOrder_Text"));
		// Uses the nested search field that gives null for the number 0.
		srfWorkOrder = new JABSWorkOrderSearchFieldForWoDlg();
		srfWorkOrder.setFilterForBusinessUnit(false);
		// With TRADE outside sales, the search leaves out sales and credit notes.
		if (hasTrade && !callfromSales)
			srfWorkOrder.setFilterForNotSalesAndCreditNotes(true);
		srfWorkOrder.setFilterForBUorStockroomManagedByBU(true);
		srfWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		srfWorkOrder.getAccessibleContext().setAccessibleName(res.getString("lblWorkOrder_Text"));
		srfWorkOrder.setName(res.getString("lblWorkOrder_Text"));
		lblWorkOrder.setLabelFor(srfWorkOrder);
		
		lblWorkOrderType = new JLabel();
		lblWorkOrderType.setText(res.getString("lblWorkOrderType_Text"));
		cmbWorkOrderType = new WorkOrderTypeComboModel().createComboBox();
		cmbWorkOrderType.setPreferredSize(new Dimension(130, 19));
		cmbWorkOrderType.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				actionWorkOrderTypeSelected();				
			} 
		});
		lblWorkOrderType.setLabelFor(cmbWorkOrderType);
		
		lblCustomerReference = new JLabel();
		lblCustomerReference.setText(res.getString("lblCustomerReference_Text"));
		txtCustomerReference = new JABSStringTextField();
		txtCustomerReference.setNoOfChars(30);
		txtCustomerReference.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblCustomerReference.setLabelFor(txtCustomerReference);
		
		lblCreditForSalesNote = new JLabel();
		lblCreditForSalesNote.setText(res.getString("lblCreditForSalesNote"));
		srfCreditForSalesNote = new JABSWorkOrderSearchField();
		srfCreditForSalesNote.setFilterForBusinessUnit(false);
		srfCreditForSalesNote.setFilterForBUorStockroomManagedByBU(true);
		srfCreditForSalesNote.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		srfCreditForSalesNote.getAccessibleContext().setAccessibleName(lblCreditForSalesNote.getText());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("origin", 1, Integer.valueOf(6), 9); //sales
		sc.addCondition("code", 2, "40", 9); //Credit for Sales Note
		srfCreditForSalesNote.setAdditionalSelectionCriteria(sc);
		srfCreditForSalesNote.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				actionCreditForSalesNoteSelected();				
			} 
		});
		
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomer.setLabelFor(srfCustomer);
		srfCustomer.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				customerSelected();
			} 
		});
		srfCustomer.getAccessibleContext().setAccessibleName(lblCustomer.getText());

		lblWearer = new JLabel();
		lblWearer.setText(res.getString("lblWearer_Text"));
		srfWearerEmployment = new JABSWearerEmploymentSearchField();
		srfWearerEmployment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		srfWearerEmployment.setNotNull(true);
		srfWearerEmployment.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				wearerSelected();
			} 
		});
		srfWearerEmployment.getAccessibleContext().setAccessibleName(lblWearer.getText());
		lblWearer.setLabelFor(srfWearerEmployment);
		
		lblEmployeeNr = new JLabel();
		lblEmployeeNr.setText(res.getString("lblEmployeeNr_Text"));
		sfEmployeeNr = new JABSSpinField();
		sfEmployeeNr.setNotNull(true);
		// The wide range is narrowed by wearerSelected to the wearer's employments.
		sfEmployeeNr.setMinMaxValues(0, 999999);
		lblEmployeeNr.setLabelFor(sfEmployeeNr);
		
		lblAdminNr = new JLabel();
		lblAdminNr.setText(res.getString("lblAdminNr_Text"));
		txtAdminNr = new JABSRedisplayField();
		txtAdminNr.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		
		lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		txtDepartment = new JABSRedisplayField();
		txtDepartment.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		
		lblFunction = new JLabel();
		lblFunction.setText(res.getString("lblFunction_Text"));
		txtFunction = new JABSRedisplayField();
		txtFunction.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		
		lblBankLocker = new JLabel();
		lblBankLocker.setText(res.getString("lblBankLocker_Text"));
		txtBank = new JABSRedisplayField();
		txtBank.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtLocker = new JABSRedisplayField();
		txtLocker.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
			
		//stockroom
		lblStockRoom = new JLabel();
		lblStockRoom.setText(res.getString("lblStockroom"));
		// Without MAG the combo is neither mandatory nor editable and refreshStockRoom leaves it
		// alone; mapScreenToObject then uses the business unit's highest priority stock room.
		cmbStockRoom = StockRoomComboBox.createComboBox();
		cmbStockRoom.setNotNull(hasMAG);
		cmbStockRoom.setEnabled(hasMAG);
		refreshStockRoom();
		lblStockRoom.setLabelFor(cmbStockRoom);
		cmbStockRoom.addItemListener(new ItemListener() 	
			{
				@Override
				public void itemStateChanged(ItemEvent event)
				{
				    // A stock room change re-evaluates the fixed stock room box of sales notes.
				    checkFixedSalesStockroom(false);
					// pass the selected stock room on to the lines table
					if (linesTable != null && cmbStockRoom.getSelectedItem() != null) {
						linesTable.setStockRoomID(((StockRoom)cmbStockRoom.getSelectedItem()).getID());
					}
					// Outside mapping, a new stock room recalculates the expected and internal
					// shipping dates.
					if(!fromMapObjectToScreen&&cmbStockRoom.getSelectedItem() != null && currentObject != null)
					{
						refreshExpectedDeliveryDate();
						refreshInternalShippingDate();
					}
				}
			}
		);

		//reason code
		lblReasonCode = new JLabel();
		lblReasonCode.setText(res.getString("lblReasonCode_Text"));
		cmbReasonCode = ReasonCodeComboBox.createComboBox(true, "WorkOrder"); //$NON-NLS-1$
		cmbReasonCode.setNotNull(true);
		lblReasonCode.setLabelFor(cmbReasonCode);
		cmbReasonCode.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				ReasonCode rc = (ReasonCode) cmbReasonCode.getSelectedItem();
				// A reason code with inventory trigger 6 ticks the replacement box.
				if (rc != null)
				    cbReplacement.setSelected(rc.getInventoryTrigger() == 6);
				if(hasMAG)
				    checkFixedSalesStockroom(false);
			} 
		});
		cmbReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		
		lblStatus = new JLabel();
		lblStatus.setText(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblStatus.setLabelFor(txtStatus);
		
		lblEntryDate = new JLabel();
		lblEntryDate.setText(res.getString("lblEntryDate_Text"));
		dfEntryDate = new JABSDateField();
		lblEntryDate.setLabelFor(dfEntryDate);
		
		lblOrderedByCustomer = new JLabel();
		lblOrderedByCustomer.setText(res.getString("lblOrderedByCustomer_Text"));
		dfOrderedByCustomer = new JABSDateField();
		dfOrderedByCustomer.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		dfOrderedByCustomer.setNotNull(true);
		lblOrderedByCustomer.setLabelFor(dfOrderedByCustomer);
		
		lblDeliveryDate = new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
		dfDeliveryDate = new JABSDateField();
		dfDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		dfDeliveryDate.setNotNull(true);
		lblDeliveryDate.setLabelFor(dfDeliveryDate);
		dfDeliveryDate.addDateChangeListener(new DateChangeListener() {
			
			@Override
			public void dateChanged(DateChangeEvent e) {
				WorkOrder wo = (WorkOrder)currentObject;
				// In modify mode with washroom and passive truck stock, a new delivery date on an
				// origin 6 order that is not driver or mounting sales and whose route may not
				// change is refused and the stored date restored.
				if(getMode() == 2 && hasWashRoom && isRecordPassiveTruckStock && 0 != ABSUtil.compareSQLDates(dfDeliveryDate.getSQLDate(), wo.getNeededDate()) && wo.getOrigin() == 6 && !wo.isDriverSales() && !wo.isMountingOrderSales() && !canChangeRoute) {
					JOptionPane.showMessageDialog(getParent(), res.getString("msgTruckLoadList1") + " " + wo.getWorkOrderNumber() + " "+ res.getString("msgTruckLoadList2") + " " + wo.getRoute().getRouteNumber() + "." + res.getString("msgTruckLoadList3"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					dfDeliveryDate.setDate(wo.getNeededDate());
				} else {
					// With extended customer service and no computed dates, the expected date
					// follows the delivery date except for orders in status WO 05; then the route
					// list is recalculated for the new weekday.
					if (hasExtendedCustomerService && (getMode()==1 || getMode()==4 || getMode()==2) && !shouldComputeEDD()) {
						if (wo.getStatus() == null || !"WO".equals(wo.getStatus().getStatusType()) || !"05".equals(wo.getStatus().getCode()))
							dfExpectedFullfillmentDate.setDate(dfDeliveryDate.getSQLDate());
					}
					calculateRoute();
				}
			}
		});

		lblExpectedFullfillmentDate = new JLabel();
		lblExpectedFullfillmentDate.setText(res.getString("lblExpectedFullfillmentDate_Text"));
		dfExpectedFullfillmentDate = new JABSDateField();
		dfExpectedFullfillmentDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblExpectedFullfillmentDate.setLabelFor(dfExpectedFullfillmentDate);
		
		lblFullfillmentDate = new JLabel();
		lblFullfillmentDate.setText(res.getString("lblFullfillmentDate_Text"));
		dfFullfillmentDate = new JABSDateField();
		dfFullfillmentDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblFullfillmentDate.setLabelFor(dfFullfillmentDate);
		
		lblDeliveryFrom = new JLabel();
		lblDeliveryFrom.setText(res.getString("lblDeliveryFrom"));		
		
		// A new delivery source recalculates the expected and internal shipping dates.
		rbType = new TypeRBBtnGroup().createABSRBBtnGroup(); 
		rbType.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				refreshExpectedDeliveryDate();
				refreshInternalShippingDate();
			}
		});
		
		cbDirectInvoice = new JABSCheckBox();
		cbDirectInvoice.setText(res.getString("cbDirectInvoice_Text")); 
		// Ticking direct invoice re-decides the ready-for-invoicing box; errors are only logged.
		cbDirectInvoice.addItemListener(
				new ItemListener() {
					public void itemStateChanged(ItemEvent event) {
						try {
							if (getObject() != null) {
								checkInvoicePastRequestedDelDateSelected(((WorkOrder)getObject()).getOrigin(), cbDirectInvoice.isSelected());
							}
						} catch (Exception e) {
							ExceptionHandler.handleWithLogOnly(e, " Error on JWorkOrder.checkInvoicePastRequestedDelDateSelected() " + e.getMessage());
						}
					}
				}
			);
		cbInvoicePastRequestedDelDate = new JABSCheckBox();
		cbInvoicePastRequestedDelDate.setText(res.getString("cbInvoicePastRequestedDelDate_Text"));  
		cbAllowPhasedDelivery = new JABSCheckBox();
		cbAllowPhasedDelivery.setText(res.getString("lblAllow_phased_delivery"));
		
		// Opportunity fields exist only with SALESFORCE and start hidden; types 1 to 4 show them.
		if(hasSalesForce){
			lblOpportunity = new JLabel(res.getString("lblOpportunity"));	
			lblOpportunity.setVisible(false);
			txtOpportunity = new JABSStringTextField();
			txtOpportunity.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtOpportunity.setNoOfChars(ssOpportunityIDMaxLength);
			txtOpportunity.setVisible(false);
			lblOpportunity.setLabelFor(txtOpportunity);
		}

		
		lblDepartment2 = new JLabel();
		lblDepartment2.setText(res.getString("lblDepartment_Text"));
		cmbDepartment = DepartmentComboBox.createComboBox();
		cmbDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbDepartment.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				departmentChanged();
			} 
		});
		
		lblDepartment2.setLabelFor(cmbDepartment);
		
		lblDistributionPoint = new JLabel();
		lblDistributionPoint.setText(res.getString("lblDistributionPoint"));
		cmbDistributionPoint = DistributionPointComboBox.createComboBox();
		cmbDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDistributionPoint.setLabelFor(cmbDistributionPoint);
		cmbDistributionPoint.setNotNull(true);
		// A point change shows the delivery point for type 4, refuses changes that clash with
		// non-unique type 3 lines, and recalculates the route unless the washroom module takes
		// type 4 routes from the date.
		cmbDistributionPoint.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				if (cmbWorkOrderType.getSelectedOption()==4)
					displayDeliveryPointInfo();
				checkLinesForCustomerPool();
				if (!hasWashRoom || cmbWorkOrderType.getSelectedOption()!=4) {
					calculateRoute();
				}
			} 
		});
		// Created with the customer and department of the moment; customerSelected and
		// departmentChanged update them later.
		srfConsumptionPoint = new JABSConsumptionPointSearchField(srfCustomer.getSelectedCustomer(), (Department)cmbDepartment.getSelectedItem());
		srfConsumptionPoint.setNotNull(true);
		srfConsumptionPoint.getAccessibleContext().setAccessibleName(res.getString("lblDistributionPoint"));
		srfConsumptionPoint.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) 
			{
				consumptionPointChanged();
			} 
		});
		lblDeliveryPoint = new JLabel();
		lblDeliveryPoint.setText(res.getString("lblDeliveryPoint"));
		txtDeliveryPoint = new JABSRedisplayField();
		txtDeliveryPoint.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		
		lblStreet = new JLabel();
		lblStreet.setText(res.getString("lblStreet"));
		txtStreet = new JABSRedisplayField();
		txtStreet.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		
		lblZipCode = new JLabel();
		lblZipCode.setText(res.getString("lblZipCode"));
		txtZipCode = new JABSRedisplayField();
		txtZipCode.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		
		lblCity = new JLabel();
		lblCity.setText(res.getString("lblCity"));
		txtCity = new JABSRedisplayField();
		txtCity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		
		lblRoute = new JLabel();
		lblRoute.setText(res.getString("lblRoute"));
		cmbRoute = RouteComboBox.createComboBox();
		// Records whether the user changed the route in modify mode with washroom and passive
		// truck stock. A different or empty route on an origin 6 order under route control that
		// may not change is refused with a message and the stored route restored.
		cmbRoute.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				routeChanged = false;
				if (getMode() == 2 && hasWashRoom && isRecordPassiveTruckStock) {
					WorkOrder wo= (WorkOrder)currentObject;
					if (wo.getOrigin() == 6 
							&& !wo.isDriverSales() 
							&& !wo.isMountingOrderSales() 
							&& wo.getRouteControl()!=null 
							&& !canChangeRoute 
							&&  (cmbRoute.getSelectedItem()==null || ((Route)cmbRoute.getSelectedItem()).getID() != wo.getRoute().getID())) {
						JOptionPane.showMessageDialog(getParent(), res.getString("msgTruckLoadList1") + " " + wo.getWorkOrderNumber() + " "+ res.getString("msgTruckLoadList2") + " " + wo.getRoute().getRouteNumber() + "." + res.getString("msgTruckLoadList3"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						cmbRoute.setSelectedItem(wo.getRoute());
						// Should restoring the route fire this listener again, that call would
						// mark the route as changed; setting false here keeps the refused change
						// from counting.
						routeChanged = false;
					} else {
						routeChanged = true;
					}
				}
			} 
		});
		cmbRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblRoute.setLabelFor(cmbRoute);
		
		try
		{
			hasAxapta = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AXAPTAWORKORDER");
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}

		if (hasAxapta) {
			titleAxapta = new JABSFaddingLabel();
			titleAxapta.setText(res.getString("titleAxapta_Text"));
			
			lblLine = new JLabel();
			lblLine.setText(res.getString("lblLine"));
			txtLine = new JABSRedisplayField();
			txtLine.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
			
			lblAxapta = new JLabel();
			lblAxapta.setText(res.getString("lblAxapta"));
			cbExported = new JABSCheckBox();
			cbExported.setText(res.getString("cbExported"));
			cbExported.setSelected(res.getString("cbExported").equalsIgnoreCase("Y"));
			cbExported.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						if (!cbExported.isSelected())
							txtExportDate.setDate(null);
					} 
				});
			
			txtExportDate = new JABSDateField();
			
			lblVkoNumber = new JLabel();
			lblVkoNumber.setText(res.getString("lblVkoNumber"));
			txtVkoNumber = new JABSRedisplayField();
			txtVkoNumber.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
			
			
			lblSlaDeliveryDate = new JLabel();
			lblSlaDeliveryDate.setText(res.getString("lblSlaDeliveryDate"));
			txtSlaDeliveryDate = new JABSDateField();
		}

		// Defaults kept when the settings cannot be read.
		determineStartRent = 0;
		updateWOPrinted = 0;
		extConsumpPointSelection = 0;
		try
		{
			determineStartRent = ProxyAppServer.getInstance().getIntegerSettingValue("DETERMINESTARTRENT");
			updateWOPrinted = ProxyAppServer.getInstance().getIntegerSettingValue("UPDATEWORKORDERPRINTED");
			extConsumpPointSelection = ProxyAppServer.getInstance().getIntegerSettingValue("EXTCONSUMPPOINTSELECTION");
	    }
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}

		lblStartRent = new JLabel();
		lblStartRent.setText(res.getString("lblStartRent"));
		// Each option change runs startRentSelected, which clears the date for options 4 and 5.
		cmbStartRent = new JIssueGarments.StartRentRBGroup(lblStartRent, true).createComboBox();
		cmbStartRent.addItemListener(new MyStartRentListener());
		lblStartRent.setLabelFor(cmbStartRent);

		lblStartDateRent = new JLabel();
		lblStartDateRent.setText(res.getString("lblStartDateRent"));
		dfStartDateRent = new JABSDateField();
		lblStartDateRent.setLabelFor(dfStartDateRent);
		
		linesTable = new WorkOrderLinesWOTable(this) {
			@Override
			protected IABSTableModel initTableModel() { 
				return new WorkOrderLinesTableModel(){
					@Override
					public boolean isColumnSuposeToShow(int col){
						// this column is hidden when called from sales
						if (col == 46)
							return !callfromSales;
						return super.isColumnSuposeToShow(col);
					}
				};
			}
		};
		linesTable.setPreferredSize(new Dimension(400, 200));
		// Every change in the lines table runs actionWorkOrderLinesChanged.
		linesTable.getTableModel().addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged(TableModelEvent e) {
				actionWorkOrderLinesChanged();	 
			}
		});		
		
		titleAdditionalInformation = new JABSFaddingLabel();
		titleAdditionalInformation.setText(res.getString("titleAdditionalInfo_Text"));
		
		titleProdInformation = new JABSFaddingLabel();
		titleProdInformation.setText(res.getString("titleProdInformation"));
		titleProdPrintInformation = new JABSFaddingLabel();
		titleProdPrintInformation.setText(res.getString("titleProdPrintInformation"));
		lblLastModif = new JLabel();
		lblLastModif.setText(res.getString("lblLastModif"));
		lblPackingDepartment = new JLabel();
		lblPackingDepartment.setText(res.getString("lblPackingDepartment"));
		lblExecutedBy = new JLabel();
		lblExecutedBy.setText(res.getString("lblExecutedBy"));
		lblByUserName = new JLabel();
		lblByUserName.setText(res.getString("lblByUserName"));
		lblByLastModif = new JLabel();
		lblByLastModif.setText(res.getString("lblByUserName"));
		txtPackingDept = new JABSRedisplayField();
		txtPackingDept.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		txtExecutedBy = new JABSRedisplayField();	
		txtExecutedBy.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		cbReplacement = new JABSCheckBox();
		cbReplacement.setText(res.getString("cbReplacement"));
		cbOrdered = new JABSCheckBox();
		cbOrdered.setText(res.getString("cbOrdered"));
		cbPickListPrinted = new JABSCheckBox();
		cbPickListPrinted.setText(res.getString("cbPickListPrinted"));
		cbEmblemPickList = new JABSCheckBox();
		cbEmblemPickList.setText(res.getString("cbEmblemPickList"));
		cbLabels = new JABSCheckBox();
		cbLabels.setText(res.getString("cbLabels"));
		cbWO = new JABSCheckBox();
		cbWO.setText(res.getString("cbWO"));
		lblPickListNumber = new JLabel();
		lblPickListNumber.setText(res.getString("lblPickListNumber"));
		txtPickListNumber = new JABSRedisplayField();
		txtPickListNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

		//CentralStock
		hasCentralStock = false;
		try
		{
			hasCentralStock = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
			SysUserProfile currentUser = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
			currentUser.isMayChangeStockroomForWO();
		}
		catch(Exception e)
		{
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		cbFixedStockroom = new JABSCheckBox();
		cbFixedStockroom.setText(res.getString("lblFixedStockRoom_Text"));
		cbExpressOrder = new JABSCheckBox();
		cbExpressOrder.setText(res.getString("lblExpressOrder_Text"));
		cbExpressOrder.setVisible(false);
		lblInternalShippingDate = new JLabel();
		lblInternalShippingDate.setText(res.getString("lblInternalShippingDate"));
		dfInternalShippingDate = new JABSDateField();		
		lblInternalShippingDate.setLabelFor(dfInternalShippingDate);
		
		lblEmployee = new JLabel();
		lblEmployee.setText(res.getString("lblEmployee_Text"));
		txtEmployee = new JABSRedisplayField();
		txtEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		lblEmployee.setVisible(false);
		txtEmployee.setVisible(false);

		lblTotalNetAmount = new JLabel();
		lblTotalNetAmount.setText(res.getString("lblTotalNetAmount_Text"));
		txtCurrency = new JABSRedisplayField();
		txtCurrency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		
		txtTotalNetAmount = new JABSRealTextField(10){
			@Override
			public void setEnabled(boolean enabled){ //even if enabled comes as true here field must not be enabled
				super.setEnabled(false);
			}
		};
		
		this.lblTotalNetAmount.setVisible(false);
		this.txtCurrency.setVisible(false);
		this.txtTotalNetAmount.setVisible(false);
		
		titleSplitOrders = new JABSFaddingLabel();
		titleSplitOrders.setText(res.getString("titleSplitOrders"));
		splitOrdersTable = new WorkOrderSplitTable(this);

		lblPriority = new JLabel();
		lblPriority.setText(res.getString("lblPriority"));
		// Only work order priorities are listed.
		cmbPriority = OrderPriorityComboBox.createComboBoxEmptyCombobox();
		cmbPriority.refreshForOrderType(OrderPriority.OrderType.WORKORDER, true);
		cmbPriority.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				setPriorityBgColor();
			}
		});
		lblPriority.setLabelFor(cmbPriority);

		try {
			mayChargePriorityWO = ProxyAppServer.getInstance().getSysUserProfile().isMayChangePriorityForWO();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		lblWOReferenceNumber = new JLabel(res.getString("lblWOReferenceNumber"));
		// Stays disabled until checkWOReferenceNumberEnabled allows it.
		cmbWOReferenceNumber = WorkOrderReferenceNumberComboBox.createComboBox();
		cmbWOReferenceNumber.setEnabled(false);
		lblWOReferenceNumber.setLabelFor(cmbWOReferenceNumber);

		// initializeTabRepresentatives needs lblLastModif created above, and both tab builders
		// must run before jbInit lays the tabs out.
		initializeTabRepresentatives();

		initializeTabSupervision();
	}

  
//------------------------------------------------------------------------------
  protected void setPriorityBgColor(){
//------------------------------------------------------------------------------

   if (cmbPriority.getSelectedItem() != null)
     cmbPriority.setBackGroundColor(
	                           ABSUtil.getColorFromHexaValue( 
				                         ( (OrderPriority) cmbPriority.getSelectedItem()).getPriorityColor()
				                               )
                                 );
  
  }

//------------------------------------------------------------------------------
   protected boolean isEnablePriority( int accessMode){
//------------------------------------------------------------------------------
   // Only in access mode 1 and for these work order types
   return (accessMode == 1)  &&
	             (
                  (cmbWorkOrderType.getSelectedOption() == 3)  ||
	              (cmbWorkOrderType.getSelectedOption() == 2) 		||
    			  (cmbWorkOrderType.getSelectedOption() == 8)  ||
    			  (cmbWorkOrderType.getSelectedOption() == 5) ||
    			  (cmbWorkOrderType.getSelectedOption() == 2L) ||
    			  (cmbWorkOrderType.getSelectedOption() == 4)
 			     ) &&		 			     
			     mayChargePriorityWO;
   }

//------------------------------------------------------------------------------
  protected OrderPriority getDefaultPriority() {
//------------------------------------------------------------------------------
  ArrayList array=null;
  // getDefaultPriority returns the first priority in the combo's list with order type WORKORDER
  // that is marked standard, or null when the combo is missing, empty or has none.
  OrderPriority orderPriority;

        if (cmbPriority != null)
              array =((ABSCodeDescriptionTableModel)
	                                    cmbPriority.getModel()
	                                ). getDataArray();

		if ( (array == null) || (array.size() == 0)) return null;

		for ( Iterator it = array.iterator(); it.hasNext(); ) {
          orderPriority = (OrderPriority) it.next();
          if ((orderPriority.getOrderType() == OrderPriority.OrderType.WORKORDER)
              && (orderPriority.isStandardPriority()))
                      return orderPriority;
		  }
              return null;
 }

 // end getDefaultPriority

//------------------------------------------------------------------------------
  protected void displayDeliveryPointInfo(){
//------------------------------------------------------------------------------
    DistributionPoint distrPoint=null;
    
    // 1: the distribution point comes from the consumption point search field
    if (extConsumpPointSelection == 1)
      distrPoint = (DistributionPoint) srfConsumptionPoint.getPersistentObject();
    else
      distrPoint = (DistributionPoint) cmbDistributionPoint.getSelectedItem();
    
    // displayDeliveryPointInfo takes the point from the consumption point field when
    // extConsumpPointSelection is 1, else from the combo. No point clears the four fields; a point
    // without delivery point returns and leaves them unchanged. The delivery point is reloaded,
    // and on failure the one held is used.
    if (distrPoint == null) {
      txtDeliveryPoint.setText("");
      txtStreet.setText("");
      txtZipCode.setText("");
      txtCity.setText("");
      return;
    }
    
    DeliveryPoint dp = distrPoint.getDeliveryPoint();
    if (dp == null) {
      return;
    }
    try {
      dp = (DeliveryPoint) ProxyAppServer.getInstance().getDeliveryMgr().
          genericLoad(dp.getID(), DeliveryPoint.class);
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    txtDeliveryPoint.setText(dp.getCode() + " | " + dp.getDescription());

    // Without customer only the delivery point line is filled; street, zip code and city then come
    // from the delivery address, or else from the customer's mail address.
    Customer customer = srfCustomer.getSelectedCustomer();
    if (customer == null) {
      return;
    }
    
    Address address = null;
    try {
      address = ProxyAppServer.getInstance().getCustomerMgr().getAddressForCustomer(customer.getID(), "mail");
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    // The delivery address of the delivery point has priority over the customer's mail address
    if (dp.getDeliveryAddress() != null) {
      txtStreet.setText(dp.getDeliveryAddress().getStreet());
    }
    else {
      txtStreet.setText(address != null ? address.getStreet() : "");
    }
    if (dp.getDeliveryAddress() != null) {
      txtZipCode.setText(dp.getDeliveryAddress().getZipCode());
    }
    else {
      txtZipCode.setText(address != null ? address.getZipCode() : "");
    }
    if (dp.getDeliveryAddress() != null) {
      txtCity.setText(dp.getDeliveryAddress().getCity());
    }
    else {
      txtCity.setText(address != null ? address.getCity() : "");
    }

  }

//------------------------------------------------------------------------------
  protected void jbInit() {
//------------------------------------------------------------------------------

  if (getParentDataEntryForm() != null)
                     ((WorkOrderForm) getParentDataEntryForm()).initToolBar();

  // The parent form's toolbar is set up first; initialize must then create every field before the
  // layout below uses it.
  initialize();

  int line=1;
  //------------------------------------------
  // General panel
  //------------------------------------------

  panelGeneral = new ABSGridBagPanel();
  // General panel grid: each row holds a label and field in columns 1 and 2 and another pair from
  // column 4; line++ on the second pair moves on to the next row.
  panelGeneral.addComponent(lblWorkOrderType, line, 1,    1, 1);
  panelGeneral.addFilledComponent(cmbWorkOrderType, line, 2,    1, 1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblStatus, line, 4);
  panelGeneral.addFilledComponent(txtStatus, line++, 5, 2,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblWorkOrder, line, 1);
  panelGeneral.addFilledComponent(srfWorkOrder, line, 2,   1, 1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblCreditForSalesNote, line, 4);
  panelGeneral.addFilledComponent(srfCreditForSalesNote, line++, 5, 2, 1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblCustomer, line, 1);
  panelGeneral.addFilledComponent(srfCustomer, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
  panelGeneral.addComponent(lblWearer, line, 1);
  panelGeneral.addFilledComponent(srfWearerEmployment, line, 2, 1, 1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblAdminNr, line, 4);
  panelGeneral.addFilledComponent( txtAdminNr,line++, 5, 2,1 , GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblEmployeeNr, line, 1, 1, 1);
  panelGeneral.addFilledComponent(sfEmployeeNr, line, 2,   1,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblFunction, line, 4);
  panelGeneral.addFilledComponent(txtFunction, line++, 5, 2,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblDepartment2, line, 1);
  panelGeneral.addFilledComponent( cmbDepartment,line, 2,1,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblDeliveryPoint, line, 4);
  panelGeneral.addFilledComponent( txtDeliveryPoint, line++, 5, 1,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblDepartment, line, 1);
  panelGeneral.addFilledComponent(txtDepartment, line++, 2, 1, 1, GridBagConstraints.HORIZONTAL);
  panelGeneral.addComponent(lblDistributionPoint, line, 1);
  // Combo and consumption point field share this cell; enableDistributionPointSelection shows only
  // one of them.
  panelGeneral.addFilledComponent( cmbDistributionPoint,line, 2,  1,1, GridBagConstraints.HORIZONTAL);
  panelGeneral.addFilledComponent( srfConsumptionPoint,line, 2,  1,1, GridBagConstraints.HORIZONTAL);
  panelGeneral.addComponent(lblBankLocker, line, 4);
  panelGeneral.addFilledComponent(txtBank, line, 5, 1, 1, GridBagConstraints.HORIZONTAL);
  panelGeneral.addFilledComponent(txtLocker,line++, 6,  1,1, GridBagConstraints.HORIZONTAL);

  panelGeneral.addComponent(lblStockRoom, line, 1);
  panelGeneral.addFilledComponent(cmbStockRoom,line, 2,  1,1, GridBagConstraints.HORIZONTAL);

  if (hasCentralStock)
    panelGeneral.addComponent(cbFixedStockroom, line, 3,  1,1);

  panelGeneral.addComponent(lblRoute, line, 4);
  panelGeneral.addFilledComponent(cmbRoute, line, 5, 1, 1, GridBagConstraints.HORIZONTAL);

  // Tabs in order: additional info, ordered items, production, remark, representatives, then the
  // AXAPTAWORKORDER and supervision tabs when licensed; mapObjectToScreen adds and removes the
  // split orders and replacement tabs.
  workPanel = new JTabbedPane();
  
 
  
  // The replacement panel is built here but added as a tab only for replacement orders.
  replacementForTable = new ReplacedItemsTable();
  replacementForTable.setTitle(res.getString("titleReplacementFor"));
  replacedWithTable= new IssuedItemsTable();
  replacedWithTable.setTitle(res.getString("titleReplacedWith"));
  replacementInfoPanel = new JPanel();
  replacementInfoPanel.setLayout( new BoxLayout(replacementInfoPanel, BoxLayout.Y_AXIS));
  replacementInfoPanel.add(replacementForTable);
  replacementInfoPanel.add(replacedWithTable);
  
  //------------------- Additional Info Tab
    
   JPanel  additionalInfoPanel = new JPanel();
   additionalInfoPanel.setLayout(new BorderLayout() );
   ABSGridBagPanel gridBagPanelAdditionalInfo = jbInitAdditionalInfoTab();

   additionalInfoPanel.add(gridBagPanelAdditionalInfo, BorderLayout.NORTH  );

  //------------------ Production Information Tab

   JPanel panelProd = new JPanel();
   panelProd.setLayout(new BorderLayout());
   ABSGridBagPanel gridBagPanel_ProdInformation = jbInitProductionInfoTab();
   panelProd.add(gridBagPanel_ProdInformation, BorderLayout.NORTH);

  //------------------ Remark Tab
  initializeTabRemark();

  JPanel dummyPanelRemark = new JPanel();

  panelRemark.addFilledComponent(titleRemark, line++, 1, 2,1 ,GridBagConstraints.HORIZONTAL );

  JScrollPane scrollPane = new JScrollPane(txtRemark);
  scrollPane.setPreferredSize(new Dimension(450, 350));
  panelRemark.addFilledComponent(scrollPane, line, 1, 2,1, GridBagConstraints.BOTH);

  dummyPanelRemark.setLayout(new BorderLayout() );	
  dummyPanelRemark.add(panelRemark, BorderLayout.NORTH);
  
  //------------------ Representatives Tab
  
  JPanel representativesPanel = new JPanel();
  representativesPanel.setLayout(new BorderLayout());
  ABSGridBagPanel gridBagPanelRepresentatives = jbInitRepresentativesTab();
  representativesPanel.add(gridBagPanelRepresentatives, BorderLayout.NORTH);

  JPanel panelAxapta = new JPanel();
  if (hasAxapta) {
    panelAxapta.setLayout(new BorderLayout());
    ABSGridBagPanel gridBagPanelAxapta = jbInitAxaptaTab();
    panelAxapta.add(gridBagPanelAxapta, BorderLayout.NORTH);

  }
  //------------------ Supervisor Tab
  
  JPanel supervisorPanel= new JPanel();
  supervisorPanel.setLayout(new BorderLayout());
  ABSGridBagPanel gridBagPanelSupervisor= jbInitSupervisorTab();
  supervisorPanel.add(gridBagPanelSupervisor, BorderLayout.NORTH);
    
  
  workPanel.add(res.getString("titleAdditionalInfo")  , additionalInfoPanel);
  workPanel.add(res.getString("titleOrdered_Items") , linesTable );
  
  workPanel.add(res.getString("titleProdInformation") , panelProd );

  workPanel.add(res.getString("lblRemark")  , dummyPanelRemark);
  workPanel.add(res.getString("titleRepresentatives")  ,  representativesPanel);


  if (hasAxapta)
    	                     workPanel.add(res.getString("tabAxapta") , panelAxapta);

  if (hasWEBORDERSUPERVISORAPPROVAL ){
	  workPanel.add(res.getString("titleSupervision_Text"), supervisorPanel);
	  
  }
  JPanel panel1 = new JPanel(new BorderLayout());
  panel1.add(panelGeneral, BorderLayout.WEST);

  this.setLayout(new BorderLayout());
  this.add(panel1, BorderLayout.NORTH);
  this.add(workPanel, BorderLayout.CENTER);


}

  //------------------------------------------------------------------------------
   protected ABSGridBagPanel jbInitProductionInfoTab( ){
  //------------------------------------------------------------------------------
     ABSGridBagPanel gridBagPanel_ProdInformation = new ABSGridBagPanel();
      
     // Production tab: titles on the first row, packing department with pick list printed and
     // number, executed by with emblem pick list, then labels and printed in column 3.
     int line =1;
     gridBagPanel_ProdInformation.addFilledComponent(titleProdInformation, line, 1, 2, 1, GridBagConstraints.HORIZONTAL);
     gridBagPanel_ProdInformation.addFilledComponent(titleProdPrintInformation, line++, 3, 3, 1, GridBagConstraints.HORIZONTAL);
     gridBagPanel_ProdInformation.addComponent( lblPackingDepartment, line, 1);
     gridBagPanel_ProdInformation.addFilledComponent(txtPackingDept, line, 2,1,1, GridBagConstraints.HORIZONTAL);

     gridBagPanel_ProdInformation.addComponent( cbPickListPrinted, line, 3);
     gridBagPanel_ProdInformation.addComponent(lblPickListNumber, line, 4);
     gridBagPanel_ProdInformation.addFilledComponent(txtPickListNumber, line++, 5, 1,1, GridBagConstraints. NONE);

     gridBagPanel_ProdInformation.addComponent( lblExecutedBy, line, 1);
     gridBagPanel_ProdInformation.addFilledComponent(txtExecutedBy, line, 2,1,1, GridBagConstraints. NONE);

     gridBagPanel_ProdInformation.addComponent( cbEmblemPickList, line++, 3);

     gridBagPanel_ProdInformation.addComponent( cbLabels, line++, 3);
     gridBagPanel_ProdInformation.addComponent( cbWO, line++, 3);
     return gridBagPanel_ProdInformation;
}

  
  

 //------------------------------------------------------------------------------
    protected ABSGridBagPanel jbInitAdditionalInfoTab( ){
  //------------------------------------------------------------------------------

    ABSGridBagPanel gridBagPanelAdditionalInfo = new ABSGridBagPanel();
      
    // Additional info tab. The internal shipping date, express order and opportunity rows exist
    // only with their modules, and each moves the rows below it down.
    int line=1;
    gridBagPanelAdditionalInfo.addFilledComponent(titleAdditionalInformation, line++, 1, 6 ,1 , GridBagConstraints.HORIZONTAL);

    gridBagPanelAdditionalInfo.addComponent(lblReasonCode, line, 1);
    gridBagPanelAdditionalInfo.addFilledComponent(cmbReasonCode,line ,2,1,1, GridBagConstraints.HORIZONTAL);
    gridBagPanelAdditionalInfo.addComponent(lblCustomerReference, line, 3,1,1);
    gridBagPanelAdditionalInfo.addFilledComponent(txtCustomerReference,line++ ,4,3,1, GridBagConstraints.HORIZONTAL);
   
    gridBagPanelAdditionalInfo.addComponent(lblPriority, line, 1);
    gridBagPanelAdditionalInfo.addFilledComponent(cmbPriority, line ,2,1,1, GridBagConstraints.HORIZONTAL);

    gridBagPanelAdditionalInfo.addComponent(lblWOReferenceNumber, line, 3,1,1);
    gridBagPanelAdditionalInfo.addFilledComponent(cmbWOReferenceNumber, line++,4,1,1, GridBagConstraints.HORIZONTAL);
    
    gridBagPanelAdditionalInfo.addComponent(lblOrderedByCustomer, line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfOrderedByCustomer, line, 2);

    
    gridBagPanelAdditionalInfo.addComponent(lblDeliveryFrom, line, 3);

    // The three delivery source buttons sit side by side; button 3 is hidden except for origin 12
    // orders with advanced purchasing.
    gridBagPanelAdditionalInfo.addComponent(rbType.getRBButton(1),  line, 4,1,1);
    gridBagPanelAdditionalInfo.addComponent(rbType.getRBButton(2),  line, 5, 1, 1);
    gridBagPanelAdditionalInfo.addComponent(rbType.getRBButton(3),  line++, 6, 1, 1);

    
    gridBagPanelAdditionalInfo.addComponent(lblDeliveryDate, line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfDeliveryDate, line, 2);
    gridBagPanelAdditionalInfo.addComponent( cbAllowPhasedDelivery, line++, 3,1,1);
        
    gridBagPanelAdditionalInfo.addComponent(lblExpectedFullfillmentDate, line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfExpectedFullfillmentDate, line, 2 );
    gridBagPanelAdditionalInfo.addComponent(cbDirectInvoice,line++,3,1,1);

    if (hasExtendedCustomerService) {
      gridBagPanelAdditionalInfo.addComponent(lblInternalShippingDate, line, 1);
      gridBagPanelAdditionalInfo.addComponent(dfInternalShippingDate, line++, 2);
    }
    if (hasCentralStock)
      gridBagPanelAdditionalInfo.addComponent(cbExpressOrder, line++, 3);
    gridBagPanelAdditionalInfo.addComponent(lblFullfillmentDate, line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfFullfillmentDate, line,2 );
    gridBagPanelAdditionalInfo.addComponent(cbReplacement, line++, 3);
    gridBagPanelAdditionalInfo.addComponent(lblStartRent,line, 1);
    gridBagPanelAdditionalInfo.addComponent(cmbStartRent, line, 2);
    gridBagPanelAdditionalInfo.addComponent(cbOrdered, line++, 3);
    gridBagPanelAdditionalInfo.addComponent(lblStartDateRent , line, 1);
    gridBagPanelAdditionalInfo.addComponent(dfStartDateRent, line++, 2,1,1);
    if (hasSalesForce) {
      gridBagPanelAdditionalInfo.addComponent(lblOpportunity, line, 1);
      gridBagPanelAdditionalInfo.addComponent(txtOpportunity, line++, 2);
    }
    // Always the very last row
    gridBagPanelAdditionalInfo.addComponent(lblTotalNetAmount, line, 1);
    gridBagPanelAdditionalInfo.addComponent(txtTotalNetAmount,line++, 2);

    return gridBagPanelAdditionalInfo;
  }

	/**
	 * Representatives tab: header row, then creation, web user, approval, pick and last change
	 * rows of date and user, then the two sales persons.
	 */
	protected ABSGridBagPanel jbInitRepresentativesTab() {
		ABSGridBagPanel gridBagPanelRepresentatives = new ABSGridBagPanel();

		int lineR = 1;
		gridBagPanelRepresentatives.addFilledComponent(titleRepresentatives, lineR++, 1, 3, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblTimestamp, lineR, 2, 1, 1);
		gridBagPanelRepresentatives.addComponent(lblEmployeeRepresentatives, lineR++, 3, 1, 1);

		gridBagPanelRepresentatives.addComponent(lblCreated, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfCreationDate1, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtCreationUserName, lineR++, 3, 1, 1,
				2);

		gridBagPanelRepresentatives.addComponent(lblWebUser, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfCreationDate2, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtWebName, lineR++, 3, 1, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblApproved, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfApproved, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtApproved, lineR++, 3, 1, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblPicked, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfPicked, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtPicked, lineR++, 3, 1, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblLastModif, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(dfTimestamp, lineR, 2, 1, 1, 2);
		gridBagPanelRepresentatives.addFilledComponent(txtSystemUserName, lineR++, 3, 1, 1, 2);

		gridBagPanelRepresentatives.addComponent(lblSalesPerson1, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(srfSalesPerson1, lineR++, 2, 2, 1, 2);
		gridBagPanelRepresentatives.addComponent(lblSalesPerson2, lineR, 1);
		gridBagPanelRepresentatives.addFilledComponent(srfSalesPerson2, lineR++, 2, 2, 1, 2);
		return gridBagPanelRepresentatives;
	}

	/**
	 * Supervision tab: approval date and approving user.
	 */
	protected ABSGridBagPanel jbInitSupervisorTab() {
		ABSGridBagPanel gridBagPanelSupervisor = new ABSGridBagPanel();

		int lineR = 1;
		gridBagPanelSupervisor.addFilledComponent(titleApprovedBySupervisor, lineR++, 1, 6, 1,
				2);

		gridBagPanelSupervisor.addComponent(lblApprovedBySupervisor, lineR, 1);
		gridBagPanelSupervisor.addFilledComponent(dfApprovedDate, lineR, 2, 1, 1, 2);
		gridBagPanelSupervisor.addComponent(lblBy, lineR, 3, 1, 1);
		gridBagPanelSupervisor.addFilledComponent(txtApprovedBy, lineR++, 4, 1, 1, 2);

		return gridBagPanelSupervisor;
	}

	/**
	 * Creates the remark fields. EXTENDEDREMARKSALESNOTE 0 limits the remark to 80 characters and
	 * any other value to 1000, so this must run after initialize has read the setting.
	 */
	protected void initializeTabRemark() {
		// Tab Remark
		lblRemark = new JLabel();
		lblRemark.setText(res.getString("lblRemark_Text"));
		titleRemark = new JABSFaddingLabel();
		titleRemark.setText(res.getString("lblRemark_Text"));
		titleRemark.setName("lblRemark_Text");
		txtRemark = new JABSTextArea();
		txtRemark.setName("txtRemark");
		if (extendedRemarkSalesNote == 0)
			txtRemark.setNoOfChars(80);
		else
			txtRemark.setNoOfChars(1000);
		txtRemark.setPreferredSize(new Dimension(450, 150));
		lblRemark.setLabelFor(txtRemark);
		panelRemark = new ABSGridBagPanel();
	}

	/**
	 * Creates the representatives fields; both sales person searches are built with
	 * ProductListPerCustomer and filtered to the active plant.
	 */
	protected void initializeTabRepresentatives() {
		// Tab Representatives
		titleRepresentatives = new JABSFaddingLabel();
		titleRepresentatives.setText(res.getString("titleRepresentatives"));
		lblTimestamp = new JLabel();
		lblTimestamp.setText(res.getString("lblTimestamp"));

		lblCreated = new JLabel();
		lblCreated.setText(res.getString("lblCreated"));
		lblWebUser = new JLabel();
		lblWebUser.setText(res.getString("lblWebUser"));

		lblEmployeeRepresentatives = new JABSLabel();
		lblEmployeeRepresentatives.setText(res.getString("lblEmployeeNr_Text"));
		txtWebName = new JABSRedisplayField();
		txtWebName.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		txtSystemUserName = new JABSRedisplayField();
		txtSystemUserName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtCreationUserName = new JABSRedisplayField();
		txtCreationUserName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

		dfCreationDate1 = new JABSDateField();
		dfCreationDate2 = new JABSDateField();

		lblApproved = new JABSLabel();
		lblApproved.setText(res.getString("lblApprove_Text"));
		dfApproved = new JABSDateField();
		txtApproved = new JABSRedisplayField();

		dfTimestamp = new JABSDateField();
		lblLastModif.setLabelFor(dfTimestamp);

		lblPicked = new JABSLabel();
		lblPicked.setText(res.getString("lblPicked"));
		dfPicked = new JABSDateField();
		txtPicked = new JABSRedisplayField();
		txtPicked.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

		lblSalesPerson1 = new JLabel();
		lblSalesPerson1.setText(res.getString("lblSalesPerson1"));
		srfSalesPerson1 = new JABSEmployeeSearchField("ProductListPerCustomer");
		srfSalesPerson1.setFilterForActivePlantAndDialog(true);
		srfSalesPerson1.getAccessibleContext().setAccessibleName(lblSalesPerson1.getText());
		lblSalesPerson2 = new JLabel();
		lblSalesPerson2.setText(res.getString("lblSalesPerson2"));
		srfSalesPerson2 = new JABSEmployeeSearchField("ProductListPerCustomer");
		srfSalesPerson2.setFilterForActivePlantAndDialog(true);
		srfSalesPerson2.getAccessibleContext().setAccessibleName(lblSalesPerson2.getText());
	}

	protected void initializeTabSupervision() {
		titleApprovedBySupervisor = new JABSFaddingLabel();
		titleApprovedBySupervisor.setText(res.getString("titleApprovedBySupervisor"));
		lblApprovedBySupervisor = new JABSLabel();
		lblApprovedBySupervisor.setText(res.getString("lblApprovedBySupervisor_Text"));
		lblBy = new JABSLabel();
		lblBy.setText(res.getString("lblBy_Text"));
		dfApprovedDate = new JABSDateField();
		txtApprovedBy = new JABSRedisplayField();
		txtApprovedBy.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	}

	/**
	 * Tab of the AXAPTAWORKORDER module, built only with it since its fields exist only then.
	 */
	protected ABSGridBagPanel jbInitAxaptaTab() {
		ABSGridBagPanel gridBagPanelAxapta = new ABSGridBagPanel();

		int lineR = 1;
		gridBagPanelAxapta.addFilledComponent(titleAxapta, lineR++, 1, 3, 1, 2);
		gridBagPanelAxapta.addComponent(cbExported, lineR++, 1);
		gridBagPanelAxapta.addComponent(txtExportDate, lineR++, 1);
		gridBagPanelAxapta.addComponent(lblVkoNumber, lineR, 1);
		gridBagPanelAxapta.addFilledComponent(txtVkoNumber, lineR++, 2);
		gridBagPanelAxapta.addComponent(lblSlaDeliveryDate, lineR, 1);
		gridBagPanelAxapta.addComponent(txtSlaDeliveryDate, lineR++, 2);

		return gridBagPanelAxapta;
	}

	public void setCallFromWizz(boolean callFromWizz) {
		this.callFromWizz = callFromWizz;
	}

	public boolean isCallFromWizz() {
		return callFromWizz;
	}

	public void setWorkOrderStatusControlTabNo(int workOrderStatusControlTabNo) {
		this.workOrderStatusControlTabNo = workOrderStatusControlTabNo;
	}

	public int getWorkOrderStatusControlTabNo() {
		return workOrderStatusControlTabNo;
	}

	public JABSRedisplayField getTxtStatus() {
		return txtStatus;
	}

	/**
	 * Delivery source options: values 1, 2 and 3 with their resource texts.
	 */
	protected class TypeRBBtnGroup extends ABSRBBtnGroupModel {
		TypeRBBtnGroup() {
			optionValues = new int[3];
			optionText = new String[3];

			optionValues[0] = 1;
			optionText[0] = res.getString("Direct_Purchase_Order");
			optionValues[1] = 2;
			optionText[1] = res.getString("Delivery_From_Stock");
			optionValues[2] = 3;
			optionText[2] = res.getString("Deliver_From_NotApplicable");
		}
	}

	/**
	 * Passes enable changes on only at access level 1; at other levels the call does nothing,
	 * which is why mapObjectToScreen calls super.setEnabled where a change must apply.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (getAccessLevel() == 1)
			super.setEnabled(enabled);
	}

	/**
	 * Checks in order, the first failure showing an error and returning false: base checks, a
	 * customer order date that exists and is not in the future, the type 1 start rent date,
	 * duplicate sales persons, and the reason code's fixed stock room. Two steps ask the user
	 * instead and may change the stock room: the route truck's stock room and a changed delivery
	 * source.
	 */
	@Override
	protected boolean validateObject() {
		boolean ret = super.validateObject();
		if (ret == false)
			return ret;
		if (dfOrderedByCustomer.getSQLDate() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgOrdered_by_customer"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (ABSUtil.compareSQLDates(dfOrderedByCustomer.getSQLDate(),
				new Date(System.currentTimeMillis())) > 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgErrorFurureDate"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// With DETERMINESTARTRENT above 0 on a type 1 order, option 4 needs a date not before
		// today and option 5 a date not after today. Example: option 4 with yesterday fails;
		// option 5 with tomorrow fails.
		if (determineStartRent > 0 && (int) cmbWorkOrderType.getSelectedOption() == 1) {
			if ((int) cmbStartRent.getSelectedOption() == 4
					&& ABSUtil.compareSQLDates(dfStartDateRent.getSQLDate(),
							new Date(System.currentTimeMillis())) < 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgStartRentDateFuture"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			} else if ((int) cmbStartRent.getSelectedOption() == 5
					&& ABSUtil.compareSQLDates(dfStartDateRent.getSQLDate(),
							new Date(System.currentTimeMillis())) > 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgStartRentDatePast"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		// For types 8 and 4 with both sales persons kept and no zip sales, the same employee in
		// both fields is refused unless ALLOWDUPLICATESALESPERSON is on.
		if (!allowDuplicateSalesPerson &&
				((int) cmbWorkOrderType.getSelectedOption() == 8
						|| (int) cmbWorkOrderType.getSelectedOption() == 4)
				&& keep1SalesPersonSalesNote > 0 && keep2SalesPersonSalesNote > 0
				&& !zipSalesEmployee &&
				srfSalesPerson1.getPersistentObject() != null && srfSalesPerson2.getPersistentObject() != null
				&& ((Employee) srfSalesPerson1.getPersistentObject()).getID() == ((Employee) srfSalesPerson2
						.getPersistentObject()).getID()) {
			JOptionPane.showMessageDialog(this, res.getString("msgSalesPersons"), res.getString(
					"msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// For new orders or changed routes of origin 6 orders under washroom and passive truck
		// stock with stock room and route, and without pick lists, the user may switch to the
		// stock room of the route's truck. When adding no pick lists are fetched, so the offer
		// follows whenever the stock rooms differ.
		if (getMode() == 1 || routeChanged) {
			WorkOrder wo = (WorkOrder) getCurrentObject();
			if (hasWashRoom && isRecordPassiveTruckStock && wo.getOrigin() == 6
					&& !wo.isDriverSales() && !wo.isMountingOrderSales()) {
				if (wo.getProcessingStockRoom() != null && wo.getRoute() != null) {
					// Check if Work Order has Pick Lists
					ArrayList pickLists = null;
					if (getMode() == 2) {
						try {
							pickLists = ProxyAppServer.getInstance()
									.getGarmentMgr()
									.getPickListsForWorkOrder(
											wo.getID());
						} catch (Exception ex) {
							pickLists = null;
						}
					}

					// Offer the stockroom of the route's truck when it differs
					if (pickLists == null || pickLists.size() == 0) {
						long truckID = 0;
						try {
							truckID = ProxyAppServer.getInstance()
									.getHelperMgr()
									.getFirstID("ROUTE", "TRUCK_ID", "ROUTE_ID",
											Long.valueOf(wo.getRoute().getID()));
						} catch (Exception ex) {
							truckID = 0;
						}
						if (truckID > 0) {
							Truck truck = null;
							try {
								truck = (Truck) (Object) ProxyAppServer.getInstance().getDeliveryMgr()
										.genericLoad(truckID, Truck.class);
							} catch (Exception ex) {
								truck = null;
							}

							if (truck != null && truck.getStockRoom() != null) {
								if (wo.getProcessingStockRoom().getID() != truck.getStockRoom().getID()) {
									int op = JOptionPane.showConfirmDialog(this,
											(res.getString("msgAre_you_sure_to_change_stockroom1") + " "
													+ truck.getStockRoom().getCode() + " "
													+ res.getString("msgAre_you_sure_to_change_stockroom2")
													+ ((Route) cmbRoute.getSelectedItem()).getRouteNumber() + "."
													+ res.getString("msgAre_you_sure_to_change_stockroom3")),
											res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
									// 0 is JOptionPane.YES_OPTION.
									if (op == 0)
										cmbStockRoom.setSelectedItem(truck
												.getStockRoom());
								}

							}
						}

					}
				}
			}
		}

		// A changed delivery source in modify mode with the buttons enabled: from 1 the user picks
		// a stock room in a modal dialog, preset to the route truck's stock room for loaded origin
		// 6 orders under passive truck stock, and cancelling refuses the save; from 2 the user
		// must confirm.
		if (getMode() == 2 && rbType.getRBButton(1).isEnabled()
				&& this.prevDeliverFrom != (long) rbType.getSelectedValue()) {
			if (prevDeliverFrom == 1L) {
				StockRoom defaultStockroom = null;

				if (cmbRoute.getSelectedItem() != null &&
						isRecordPassiveTruckStock && loadedSalesNote) {
					Route route = (Route) cmbRoute.getSelectedItem();

					try {
						route = (Route) ProxyAppServer.getInstance()
								.getStockRoomMgr()
								.genericLoad(route.getID(), Route.class);
						defaultStockroom = (route.getTruck() != null ? route.getTruck()
								.getStockRoom() : null);
					} catch (Exception ex) {
						ExceptionHandler.handleWithLogOnly(ex, "");
					}
				}

				StockRoomInputDialog dialog = new StockRoomInputDialog(getParentFrame(),
						defaultStockroom);
				if (dialog.getStockRoom() == null)
					return false;
				else
					cmbStockRoom.setSelectedItem(dialog.getStockRoom());
			} else if (prevDeliverFrom == 2L) {
				int op = JOptionPane.showConfirmDialog(this, res.getString(
						"msgBeware") + "\n" + res.getString("msgContinue"),
						res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
				if (op != 0)
					return false;
			}
		}

		// Compare the reason code's default stockroom with the processing stockroom
		if (hasCentralStock &&
				(getMode() == 1 || getMode() == 2)) {
			// The reason code's default stock room for the current business unit must match the
			// processing one: a fixed default when adding refuses the save, a non-fixed one warns
			// unless the company short name equals CustomerCode.SMG's code, and a fixed one in
			// modify mode passes silently.
			ReasonCode selectedRC = (ReasonCode) cmbReasonCode.getSelectedItem();
			WorkOrder wo = (WorkOrder) getCurrentObject();
			if (selectedRC != null && wo.getProcessingStockRoom() != null) {
				if ((selectedRC.getDefaultStockroom(ABSSettings.getCurrentBusinessUnit()) != null
						&& selectedRC.getDefaultStockroom(ABSSettings.getCurrentBusinessUnit())
								.getID() != wo.getProcessingStockRoom().getID())) {
					String msg = res.getString("msgDifferentStockRooms1") + " " +
							selectedRC.getDefaultStockroom(ABSSettings.getCurrentBusinessUnit())
									.getCode()
							+ " " + res.getString("msgDifferentStockRooms2") + " " +
							wo.getProcessingStockRoom().getCode()
							+ " " + res.getString("msgDifferentStockRooms3");

					if (selectedRC.isFixedStockRoom(ABSSettings.getCurrentBusinessUnit())
							&& (getMode() == 1)) {
						JOptionPane.showMessageDialog(this, msg, res.getString("msgError"),
								JOptionPane.ERROR_MESSAGE);
						return false;
					} else {

						boolean isSMG = false;
						try {
							isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(
									ProxyAppServer.getInstance().getCompanyShortName());
						} catch (Exception e) {
							isSMG = false;
						}
						if (!selectedRC.isFixedStockRoom(ABSSettings.getCurrentBusinessUnit())
								&& !isSMG) {
							JOptionPane.showMessageDialog(this, msg, res.getString("msgWarning"),
									JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Options of the work order type selection.
	 */
	public class WorkOrderTypeComboModel extends ABSRBBtnGroupModel {
		/**
		 * Type options in list order: 1 to 7, 91 and 121, each with its resource text; these
		 * numbers are what setSelectedOption, setOptionVisible and fromWOTypeToWOOrigin use.
		 */
		public WorkOrderTypeComboModel() {
			optionValues = new int[9];
			optionText = new String[9];

			optionValues[0] = 1;
			optionText[0] = res.getString("lblPersonalized_Garments");
			optionValues[1] = 2;
			optionText[1] = res.getString("lblGeneral_Use_Pool");
			optionValues[2] = 3;
			optionText[2] = res.getString("lblCustomer_Related_Pool");
			optionValues[3] = 4;
			optionText[3] = res.getString("lblSalesNote");
			optionValues[4] = 5;
			optionText[4] = res.getString("lblCrediNote");
			optionValues[5] = 6;
			optionText[5] = res.getString("lblInternalPurchaseOrder");
			optionValues[6] = 7;
			optionText[6] = res.getString("lblStockDelivery");
			optionValues[7] = 91;
			optionText[7] = res.getString("lblPushOrderQuick");
			optionValues[8] = 121;
			optionText[8] = res.getString("lblStockReplenishment");
		}
	}


    /**
     * Updates the visibility, enabled state and mandatory flags of the form fields
     * after the work order type has changed.
     */
    public void actionWorkOrderTypeSelected()
    {
        // Runs on each type combo event and returns at once for the type last handled. It resets
        // shared fields to a neutral state, lets the switch set layout, mandatory fields and
        // reason codes for the type, and at the end updates the total, split button, phased
        // delivery, reference number and fixed stock room.
        int option = cmbWorkOrderType.getSelectedOption();
        if (prevWorkOrderType > -1 && option == prevWorkOrderType)
        {
            return; // no change
        }
        else
        {
            prevWorkOrderType = option;
        }

        boolean addMode = getMode() == 1;
        boolean duplMode = getMode() == 4;

        WorkOrder crtWO = (WorkOrder) getCurrentObject();

        // Read before the switch so each case can keep a stored fixed stock room.
        boolean isFixedStockRoom = crtWO != null ? crtWO.isFixedStockRoom() : false;

        boolean wasCmbStockRoomEnabled = cmbStockRoom.isEnabled();
        // Without a lines table yet, the form counts as open for sales.
        boolean enableForSales = linesTable != null ? linesTable.isEnableForSales() : true;
        int isEnableForSalesMode = linesTable != null ? linesTable.isEnableForSalesMode() : 0;


        if (addMode || duplMode)
        {
            // Example: SALESNOTERESERVATION 2 on a new origin 6 order gives status 05 and
            // ABSUtil.getABSMaxDate() as expected date; setting 0 does so only for wizard orders.
            boolean waitAppr = ((salesNoteReservationSetting == 1
                    || salesNoteReservationSetting == 2)
                    && (crtWO.getOrigin() == 6
                        || crtWO.getOrigin() == 7));
            waitAppr = waitAppr || salesNoteReservationSetting == 0 && callFromWizz; // called from the wizard with setting 0, also wait for approval

            crtWO.setStatus(waitAppr ? statusWaitApprove : statusNew);
            if (crtWO.getStatus() != null)
            {
                try
                {
                    txtStatus.setText(crtWO.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                }
                catch (NullPointerException e)
                {
                    // the description may be missing
                    txtStatus.setText(crtWO.getStatus().getCode());
                }
            }

            if (waitAppr) // If wait for approval, set it to max date
            {
                dfExpectedFullfillmentDate.setDate(ABSUtil.getABSMaxDate());
            }
        }

        lblCustomerReference.setVisible(true);
        txtCustomerReference.setVisible(true);
        lblCreditForSalesNote.setVisible(false);
        srfCreditForSalesNote.setVisible(false);
        srfCreditForSalesNote.setNotNull(false);
        // The delivery source is editable only when adding with MAG and a default that is not
        // fixed.
        rbType.setEnabled(addMode && !fixedSettingDeliveryFrom && hasMAG);

        txtRemark.setVisible(true);
        txtRemark.setEnabled(true);
        // Remarks are editable outside inquiry when lines are open for sales or in sales mode 4.
        txtRemark.setEditable(getMode() != 3 && (enableForSales || isEnableForSalesMode == 4));

        lblSalesPerson1.setVisible(false);
        srfSalesPerson1.setVisible(false);
        lblSalesPerson2.setVisible(false);
        srfSalesPerson2.setVisible(false);
        srfSalesPerson1.setNotNull(false);
        srfSalesPerson2.setNotNull(false);

        srfConsumptionPoint.setVisible(false);
        srfConsumptionPoint.setNotNull(false);

        if (hasSalesForce) // ready for SF
        {
            lblOpportunity.setVisible(false);
            txtOpportunity.setVisible(false);
            txtOpportunity.setNotNull(false);
        }

        setVisibleDeliveryPointInfo(false);

        // Clears extra customer filters; types 7 and 91 add their own below.
        SelectionCriteria s = new SelectionCriteria();
        srfCustomer.setAdditionalSelectionCriteria(s);

        switch (option)
        {
            // Type 1: customer and wearer mandatory, no direct invoice, wearer fields instead of
            // department and point, all reason codes, start rent shown.
            case 1:
                srfCustomer.setNotNull(true);
                srfCustomer.setEnabled(addMode);
                srfWearerEmployment.setNotNull(true);

                cbDirectInvoice.setSelected(false);
                cbDirectInvoice.setEnabled(false);

                enableDistributionPointSelection(false, false, false);
                refreshReasonCodeAll();
                enableStartRent(true);

                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                if (hasSalesForce)// ready for SF
                {
                    lblOpportunity.setVisible(true);
                    txtOpportunity.setVisible(true);
                    txtOpportunity.setNotNull(ssOpportunityIDNullAllowed != 0);
                }

                break;
            // Type 2: no customer, wearer, department or point; pool reason codes; stock room
            // editable with MAG when adding or when already enabled.
            case 2:

                srfCustomer.setNotNull(false);
                srfCustomer.setEnabled(false);
                srfCustomer.setPersistentObject(null);
                customer = null;
                srfWearerEmployment.setNotNull(false);
                srfWearerEmployment.setPersistentObject(null);

                cbDirectInvoice.setSelected(false);
                cbDirectInvoice.setEnabled(false);

                cmbDepartment.setSelectedItem(null);
                cmbDepartment.setEnabled(false);
                cmbDepartment.setNotNull(false);
                cmbDistributionPoint.setSelectedItem(null);
                cmbDistributionPoint.setEnabled(false);
                cmbDistributionPoint.setNotNull(false);

                enableDistributionPointSelection(true, false, false);
                refreshReasonCodePool();

                enableStartRent(false);
                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && hasMAG);
                cbFixedStockroom.setSelected(!addMode && isFixedStockRoom && hasMAG); // MUST BE GIVEN EXPLICITELY

                if (hasSalesForce)// ready for SF
                {
                    lblOpportunity.setVisible(true);
                    txtOpportunity.setVisible(true);
                    txtOpportunity.setNotNull(ssOpportunityIDNullAllowed != 0);
                }

                break;
            // Type 3: customer mandatory and editable when adding; department and point editable,
            // the point mandatory, when adding.
            case 3:
                srfCustomer.setNotNull(true);
                srfCustomer.setEnabled(addMode);
                srfWearerEmployment.setNotNull(false);
                srfWearerEmployment.setPersistentObject(null);

                cbDirectInvoice.setSelected(false);
                cbDirectInvoice.setEnabled(false);

                cmbDepartment.setEnabled(addMode);
                cmbDistributionPoint.setEnabled(addMode);
                cmbDistributionPoint.setNotNull(addMode);

                enableDistributionPointSelection(true, false, false);
                refreshReasonCodePool();

                enableStartRent(false);
                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && hasMAG);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                if (hasSalesForce)// ready for SF
                {
                    lblOpportunity.setVisible(true);
                    txtOpportunity.setVisible(true);
                    txtOpportunity.setNotNull(ssOpportunityIDNullAllowed != 0);
                }

                break;
            // Type 4: department and point, or consumption point, editable outside inquiry while
            // lines are open for sales, delivery address shown, direct invoice from the lines
            // table with the sales note default or, from the wizard, the DR default when adding,
            // route shown, sales reason codes, sales persons.
            case 4: // Sales
                srfCustomer.setNotNull(true);
                srfCustomer.setEnabled(addMode);
                srfWearerEmployment.setNotNull(false);
                srfWearerEmployment.setPersistentObject(null);

                cmbDepartment.setEnabled(getMode() != 3 && enableForSales);
                cmbDistributionPoint.setEnabled(getMode() != 3 && enableForSales);

                cmbDistributionPoint.setVisible(extConsumpPointSelection == 0);
                cmbDistributionPoint.setNotNull(extConsumpPointSelection == 0);
                srfConsumptionPoint.setEnabled(getMode() != 3 && enableForSales);
                srfConsumptionPoint.setVisible(extConsumpPointSelection == 1);
                srfConsumptionPoint.setNotNull(extConsumpPointSelection == 1);

                setVisibleDeliveryPointInfo(true);

                if (!callFromWizz)
                {
                    cbDirectInvoice.setEnabledSelected(linesTable.getDirectInvoiceCheckboxDefaultStatus(cmbWorkOrderType.getSelectedOption(),
                        fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, fixedDrSalesNoteDirectInvoice,
                        settingSalesNoteDirectInvoice, drSalesNoteDirectInvoice, moSalesNoteDirectInvoice, getMode()));
                    if (addMode)
                    {
                        cbDirectInvoice.setSelected(settingSalesNoteDirectInvoice);
                    }
                }
                else
                {
                    cbDirectInvoice.setEnabledSelected(linesTable.getDirectInvoiceCheckboxDefaultStatus(cmbWorkOrderType.getSelectedOption(),
                        fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, fixedDrSalesNoteDirectInvoice,
                        settingSalesNoteDirectInvoice, drSalesNoteDirectInvoice, moSalesNoteDirectInvoice, getMode()));
                    if (addMode)
                    {
                        cbDirectInvoice.setSelected(drSalesNoteDirectInvoice);
                    }
                }

                enableDistributionPointSelection(true, true, true);
                refreshReasonCodeSales();
                enableStartRent(false);

                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && enableForSales);

                // Sales person 1 shows under KEEP1SALESPERSONSALESNOTE above 0 or with zip sales:
                // setting 1 and zip sales leave it optional, higher settings make it mandatory,
                // and it is editable only when adding without zip sales.
                if (keep1SalesPersonSalesNote > 0 || zipSalesEmployee)
                {
                    lblSalesPerson1.setVisible(true);
                    srfSalesPerson1.setVisible(true);
                    if (!zipSalesEmployee)
                    {
                        if (keep1SalesPersonSalesNote == 1)
                        {
                            srfSalesPerson1.setNotNull(false);
                        }
                        else
                        {
                            if (!zipSalesEmployee)
                            {
                                srfSalesPerson1.setNotNull(true);
                            }
                        }
                    }
                    else
                    {
                        srfSalesPerson1.setNotNull(false); // If zipcode2, set notnull off to block manual selection
                    }

                    if (addMode && !zipSalesEmployee)
                    {
                        srfSalesPerson1.setEnabled(enableForSales);
                    }
                    else
                    {
                        srfSalesPerson1.setEnabled(false);
                    }
                }
                if (keep2SalesPersonSalesNote > 0 || zipSalesEmployee)
                {
                    lblSalesPerson2.setVisible(true);
                    srfSalesPerson2.setVisible(true);
                    if (zipSalesEmployee) // zipcode2 is used to select employees
                    {
                        srfSalesPerson2.setNotNull(false);
                    }
                    else if (keep2SalesPersonSalesNote == 1)
                    {
                        srfSalesPerson2.setNotNull(false);
                    }
                    else
                    {
                        if (!zipSalesEmployee)
                        {
                            srfSalesPerson2.setNotNull(true);
                        }
                    }

                    if (addMode && !zipSalesEmployee)
                    {
                        srfSalesPerson2.setEnabled(enableForSales);
                    }
                    else
                    {
                        srfSalesPerson2.setEnabled(false);
                    }
                }

                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                if (hasSalesForce)// ready for SF
                {
                    lblOpportunity.setVisible(true);
                    txtOpportunity.setVisible(true);
                    txtOpportunity.setNotNull(ssOpportunityIDNullAllowed != 0);
                }

                break;
            // Type 5: the credited order replaces the customer reference and is mandatory;
            // customer, department and point come from it and stay disabled; delivery source fixed
            // to 1; credit note reason codes; zip sales persons read-only.
            case 5: // Sales (Return)
                enableForSales = linesTable != null ? linesTable.isEnableForSales() : true;

                lblCustomerReference.setVisible(false);
                txtCustomerReference.setVisible(false);
                lblCreditForSalesNote.setVisible(true);
                srfCreditForSalesNote.setVisible(true);
                srfCreditForSalesNote.setNotNull(true);

                srfCustomer.setNotNull(true);
                srfCustomer.setEnabled(false);
                srfWearerEmployment.setNotNull(false);
                srfWearerEmployment.setPersistentObject(null);

                cbDirectInvoice.setEnabledSelected(linesTable.getDirectInvoiceCheckboxDefaultStatus(cmbWorkOrderType.getSelectedOption(),
                    fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, fixedDrSalesNoteDirectInvoice,
                    settingSalesNoteDirectInvoice, drSalesNoteDirectInvoice, moSalesNoteDirectInvoice, getMode()));

                enableDistributionPointSelection(true, true, true);

                cmbDepartment.setEnabled(false);
                cmbDistributionPoint.setVisible(true);
                cmbDistributionPoint.setNotNull(true);
                cmbDistributionPoint.setEnabled(false);

                rbType.setEnabled(false);
                rbType.setSelectedValue(1);

                refreshReasonCodeCreditNote();

                enableStartRent(false);
                if (zipSalesEmployee)
                {
                    lblSalesPerson1.setVisible(true);
                    srfSalesPerson1.setVisible(true);
                    srfSalesPerson1.setEnabled(false);
                }
                if (zipSalesEmployee)
                {
                    lblSalesPerson2.setVisible(true);
                    srfSalesPerson2.setVisible(true);
                    srfSalesPerson2.setEnabled(false);
                }

                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && hasMAG);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                break;
            // Type 6: stock delivery layout with customer, reference and reason code disabled,
            // reason code mandatory, stock room optional.
            case 6:
                srfCustomer.setEnabled(false);
                txtCustomerReference.setEnabled(false);

                enableStockDelivery(crtWO);

                cmbReasonCode.setEnabled(false);

                cmbStockRoom.setNotNull(false);

                cmbReasonCode.setNotNull(true);
                srfCustomer.setNotNull(false);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                break;
            // Types 7 and 91: customers filtered by customertype 1 and editable when adding; stock
            // delivery layout.
            case 7:
            case 91:
                srfCustomer.setEnabled(true);
                srfCustomer.setNotNull(true);
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customertype", 1, Integer.valueOf(1), 9);
                srfCustomer.setAdditionalSelectionCriteria(sc);

                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && hasMAG);
                srfCustomer.setEnabled(addMode);
                enableStockDelivery(crtWO);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                break;
            // Type 121: no customer; stock room and reason code disabled.
            case 121:
                lblCustomer.setVisible(false);
                srfCustomer.setVisible(false);
                srfCustomer.setNotNull(false);
                enableStockDelivery(crtWO);
                cmbStockRoom.setEnabled(false);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);
                cmbReasonCode.setEnabled(false);

                break;
            case 0: default:
                break;
        }

        lblTotalNetAmount.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
        txtCurrency.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
        txtTotalNetAmount.setVisible(cmbWorkOrderType.getSelectedOption() == 4);

        // When Work Order Type is changed
        if (getParentDataEntryForm() != null) // internal forms have no parent
        {
            if (getParentDataEntryForm().getClass() == WorkOrderForm.class)
            {
                ((WorkOrderForm) getParentDataEntryForm()).setSplitButtonVisible(cmbWorkOrderType.getSelectedOption() == 4);
            }
            else if (getParentDataEntryForm().getClass() == WorkOrderDialog.class
                    || getParentDataEntryForm().getClass() == WorkOrdersPerPurchaseRequestTable.PurchaseRequestWorkOrderDialog.class)
            {
                ((WorkOrderDialog) getParentDataEntryForm()).setSplitButtonVisible(cmbWorkOrderType.getSelectedOption() == 4);
            }
        }

        // Phased Delivery
        enablePhasedDelivery();

        checkWOReferenceNumberEnabled((WorkOrder) getObject());
        checkWOReferenceNumberVisible(fromWOTypeToWOOrigin(cmbWorkOrderType.getSelectedOption()));

        if (hasMAG)
        {
            checkFixedSalesStockroom(true);
        }

    }

    /**
     * Checks if current combination of stockroom and reason code makes current sales note
     * Fixed Stockroom.
     * @param actionOnWOType if true, and the origin is not 6, the fixed stockroom is selected in new or duplicate mode
     */
    protected void checkFixedSalesStockroom(boolean actionOnWOType)
    {
        // For origin 6 types (4 and 8) the box is ticked when the stock room registers picking for
        // sales notes, or when the reason code's fixed default stock room for the order's business
        // unit is the selected one; otherwise cleared. Example: default 12, fixed, stock room 12
        // selected: ticked. For other types, a type change when adding or duplicating ticks it.
        if (fromWOTypeToWOOrigin(cmbWorkOrderType.getSelectedOption()) == 6)
        {
            StockRoom selectedStockRoom = (StockRoom) cmbStockRoom.getSelectedItem();
            ReasonCode selectedReasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();

            cbFixedStockroom.setSelected(false);

            try
            {
                BusinessUnit workOrderBU;

                if ((WorkOrder) srfWorkOrder.getPersistentObject() != null)
                {
                    workOrderBU = ((WorkOrder) srfWorkOrder.getPersistentObject()).getBusinessUnit();
                }
                else
                {
                    workOrderBU = ABSSettings.getCurrentBusinessUnit();
                }

                if (selectedStockRoom != null && selectedReasonCode != null && (selectedStockRoom.isRegisterPickingForSalesNote() || (selectedReasonCode.getDefaultStockroom(workOrderBU) != null
                        && selectedReasonCode.getDefaultStockroom(workOrderBU).getID() == selectedStockRoom.getID() && selectedReasonCode.isFixedStockRoom(workOrderBU))))
                {
                    cbFixedStockroom.setSelected(true);
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handle(e);
            }
        }
        else if (actionOnWOType && (getMode() == 1 || getMode() == 4)) // only set fixed stockroom on new or dup
        {
            cbFixedStockroom.setSelected(true);
        }
    }

    private void setVisibleDeliveryPointInfo(boolean show)
    {
        lblDeliveryPoint.setVisible(show);
        lblStreet.setVisible(show);
        lblZipCode.setVisible(show);
        lblCity.setVisible(show);
        txtDeliveryPoint.setVisible(show);
        txtStreet.setVisible(show);
        txtZipCode.setVisible(show);
        txtCity.setVisible(show);
    }

 // 1 - allow changing the reason code while status is 05

	public void enableDistributionPointSelection( boolean b, boolean notNull, boolean route )
	{
		// department
		lblDepartment2.setVisible( b );
		// Shows either department and point fields (b true) or wearer fields (b false); notNull
		// makes the department mandatory and route shows the route. The point appears as the
		// search field for type 4 with extConsumpPointSelection 1, otherwise as the combo.
		cmbDepartment.setVisible( b );
		cmbDepartment.setNotNull( notNull );

		//distribution point
		lblDistributionPoint.setVisible( b );

		if ( b )
		{
			if ( cmbWorkOrderType.getSelectedOption() == 4
					&& extConsumpPointSelection == 1 )
			{
				srfConsumptionPoint.setVisible( b );
				cmbDistributionPoint.setVisible( !b );
			}
			else
			{
				srfConsumptionPoint.setVisible( !b );
				cmbDistributionPoint.setVisible( b );
			}
		}
		else
		{
			srfConsumptionPoint.setVisible( b );
			cmbDistributionPoint.setVisible( b );
		}

		//route
		lblRoute.setVisible( route );
		cmbRoute.setVisible( route );

		lblWearer.setVisible( !b );
		srfWearerEmployment.setVisible( !b );
		lblEmployeeNr.setVisible( !b );
		sfEmployeeNr.setVisible( !b );
		lblAdminNr.setVisible( !b );
		txtAdminNr.setVisible( !b );
		lblDepartment.setVisible( !b );
		txtDepartment.setVisible( !b );
		lblFunction.setVisible( !b );
		txtFunction.setVisible( !b );
		lblBankLocker.setVisible( !b );
		txtBank.setVisible( !b );
		txtLocker.setVisible( !b );
	}

	/**
	 * Stock delivery layout: no department, point, route or wearer fields, no direct invoice or
	 * phased delivery choice, delivery source 2 only (preset when adding with MAG). The reason
	 * code is editable when adding, or in modify mode under WORKORDERREASONCHANGE 1 while the
	 * status is 05.
	 */
	private void enableStockDelivery( WorkOrder crtWO )
	{
		boolean addMode = getMode() == 1;

		lblDepartment2.setVisible( false );
		cmbDepartment.setVisible( false );

		lblDistributionPoint.setVisible( false );

		if ( cmbWorkOrderType.getSelectedOption() == 4
				&& extConsumpPointSelection == 1 )
		{
			srfConsumptionPoint.setVisible( false );
			srfConsumptionPoint.setNotNull( false );
		}
		else
		{
			cmbDistributionPoint.setVisible( false );
			cmbDistributionPoint.setNotNull( false );
		}

		lblRoute.setVisible( false );
		cmbRoute.setVisible( false );

		lblWearer.setVisible( false );
		srfWearerEmployment.setVisible( false );
		lblEmployeeNr.setVisible( false );
		sfEmployeeNr.setVisible( false );
		lblAdminNr.setVisible( false );
		txtAdminNr.setVisible( false );
		lblDepartment.setVisible( false );
		txtDepartment.setVisible( false );

		boolean enableReasonCode = (addMode ||
				( getMode() == 2 &&
						workOrderReasonChange == 1 &&
						crtWO.getStatus().getCode().equals( "05" ) ));

		cmbReasonCode.setEnabled( enableReasonCode );
		refreshReasonCodeStockDelivery();

		rbType.getRBButton( 1 ).setEnabled( false );
		rbType.getRBButton( 2 ).setEnabled( hasMAG );
		if ( addMode )
		{
			if ( hasMAG )
				rbType.setSelectedValue( 2 );
		}

		cbDirectInvoice.setEnabled( false );
		cbDirectInvoice.setSelected( false );
		cbAllowPhasedDelivery.setEnabled( false );
		srfWearerEmployment.setNotNull( false );
	}

	/**
	 * Keeps the header in step with the lines. When adding or duplicating, any line locks type,
	 * customer, wearer and credited order, and no lines unlocks what the type uses; in other modes
	 * the credited order is editable only in modify mode without lines. It also updates the total
	 * and, outside mapping, the latest expected and internal shipping dates.
	 */
	public void actionWorkOrderLinesChanged()
	{
		if ( getMode() == 1 || getMode() == 4 )
		{
			if ( linesTable.getTableModel().getRowCount() > 0 )
			{
				cmbWorkOrderType.setEnabled( false );
				srfCustomer.setEnabled( false );
				srfWearerEmployment.setEnabled( false );
				srfCreditForSalesNote.setEnabled( false );
			}
			else
			{
				switch ( cmbWorkOrderType.getSelectedOption() )
				{
				case 1:
					cmbWorkOrderType.setEnabled( true );
					srfCustomer.setEnabled( true );
					srfWearerEmployment.setEnabled( true );
					break;
				case 2:
					cmbWorkOrderType.setEnabled( true );
					break;
				case 3:
					cmbWorkOrderType.setEnabled( true );
					srfCustomer.setEnabled( true );
					break;
				case 4:
					cmbWorkOrderType.setEnabled( true );
					srfCustomer.setEnabled( true );
					break;
				case 5:
					cmbWorkOrderType.setEnabled( true );
					srfCreditForSalesNote.setEnabled( true );
					break;
				}
			}

			// The first line of a new type 4 order fills an empty sales person 1 from the
			// customer's product list entry for its product, size and finishing; errors are only
			// logged.
			if ( linesTable.getTableModel().getRowCount() == 1
					&& cmbWorkOrderType.getSelectedOption() == 4
					&& keep1SalesPersonSalesNote > 0
					&& !zipSalesEmployee
					&& srfSalesPerson1.getPersistentObject() == null )
			{
				try
				{
					WorkOrderLine line = (WorkOrderLine)( linesTable.getTableModel().getObjectAt( 0 ) );
					ProductListPerCustomer plpc =
							ProxyAppServer.getInstance().getScanMgr().
									getProductListPerCustomer( srfCustomer.getSelectedCustomer().getID(),
									line.getProduct().getID(),
									line.getSizeDefinition().getID(),
									line.getFinishingMethod().getID(),
									ABSUtil.fromDateToLong( new Date( System.currentTimeMillis() ) ) );
					if ( plpc != null && plpc.getSalesPerson() != null
							&& plpc.getSalesPerson().getEmployeeNumber() > 0 )
					{
						Employee salesEmp1 =
								(Employee)srfSalesPerson1.getPersistentObjectForCode(
										Long.toString( plpc.getSalesPerson().getEmployeeNumber() ),
										false );
						srfSalesPerson1.setPersistentObject( salesEmp1 );
					}
				}
				catch ( Exception ex )
				{
					ExceptionHandler.handleWithLogOnly( ex,
							"Error on loading ProductListPerCustomer, Employee" );
				}
			}
		}
		else
		{
			boolean lines = linesTable.getTableModel().getDataArray() != null
					&& linesTable.getTableModel().getDataArray().size() > 0;
			srfCreditForSalesNote.setEnabled( getMode() == 2 && !lines );
		}

		if ( txtTotalNetAmount.isVisible() )
		{
			txtTotalNetAmount.setValue( getTotalNetAmount() );
		}

		if ( ! fromMapObjectToScreen )
		{
			// Set dates automatically
			setMaxExpectedDeliveryDate();
			setMaxInternalShippingDate();
		}

	}

	/**
	 * With extended customer service when adding, duplicating or modifying, the expected date
	 * becomes the latest expected date of the lines when it differs.
	 */
	protected void setMaxExpectedDeliveryDate()
	{
		if( hasExtendedCustomerService &&
				( getMode() == 1 || getMode() == 4 || getMode() == 2 )
				&& shouldComputeEDD() )
		{
			java.sql.Date newEDD =
					((WorkOrderLinesTableModel)linesTable.getTableModel()).getMaxExpectedDeliveryDate();
			if( ABSUtil.compareSQLDates( newEDD, dfExpectedFullfillmentDate.getSQLDate() ) != 0 )
			{
				dfExpectedFullfillmentDate.setDate( newEDD );
			}
		}
	}

	/**
	 * Same for the internal shipping date, using the lines' latest one.
	 */
	protected void setMaxInternalShippingDate()
	{
		if( hasExtendedCustomerService &&
				( getMode() == 1 || getMode() == 4 || getMode() == 2 )
				&& shouldComputeEDD() )
		{
			java.sql.Date newISD =
					((WorkOrderLinesTableModel)linesTable.getTableModel()).getMaxInternalShippingDate();
			if( ABSUtil.compareSQLDates( newISD, dfInternalShippingDate.getSQLDate() ) != 0 )
			{
				dfInternalShippingDate.setDate( newISD );
			}
		}
	}

	/**
	 * Rebuilds the route list for types 4 and 5: empty without customer or route stops; with the
	 * washroom module and type 4 the routes of the delivery weekday; otherwise the delivery note
	 * routes for customer, weekday, delivery point and date. The previous route is selected again,
	 * and any failure clears the selection.
	 */
	protected void calculateRoute()
	{
		if ( cmbWorkOrderType.getSelectedOption() != 4
				&& cmbWorkOrderType.getSelectedOption() != 5 )
		{
			return;
		}

		if ( customer == null )
		{
			cmbRoute.removeAllItems();
			return;
		}

		try
	    {
			long id =
				ProxyAppServer.getInstance().getHelperMgr().
				getIDByCode( "ROUTESTOP","CUSTOMER_ID","ROUTE_ID", new Long( customer.getID() ) );
			hasCustomerRouteStops = ( id > 0 );
	    }
		catch ( ExhaustedResultSetException enf )
	    {
	        // NOP - record was not found;
	    }
		catch ( Exception e )
	    {
			ExceptionHandler.handle( e );
	    }

		if ( ! hasCustomerRouteStops )
		{
			cmbRoute.removeAllItems();
			cmbRoute.setSelectedItem( null );
			return;
		}

		try
		{
			DeliveryPoint delPoint = null;
			try
			{
				// A missing point throws a null pointer, which is turned into no delivery point.
				if ( cmbWorkOrderType.getSelectedOption() == 4
						&& extConsumpPointSelection == 1 )
				{
					delPoint = ( (DistributionPoint)srfConsumptionPoint.getPersistentObject() ).getDeliveryPoint();
				}
				else
				{
					delPoint = ( (DistributionPoint)cmbDistributionPoint.getSelectedItem() ).getDeliveryPoint();
				}
			}
			catch( NullPointerException noPoint )
			{
				delPoint = null;
			}
			long dayID = ABSUtil.getABSDayOfWeek( dfDeliveryDate.getSQLDate() );
			Object prevObj = cmbRoute.getSelectedItem();
			if ( hasWashRoom && cmbWorkOrderType.getSelectedOption() == 4 )
			{
				cmbRoute.refresh( new Day( dayID ) );
			}
			else
				cmbRoute.refreshForDeliveryNote( customer.getID(),
					dayID, ( delPoint == null ? -1 : delPoint.getID() ),
					false, dfDeliveryDate.getSQLDate() );
			cmbRoute.setSelectedItem( prevObj );
		}
		catch ( Exception ex )
		{
			cmbRoute.setSelectedItem( null );
		}
	}

	/**
	 * Copies customer, department, point, route and stock room from the credited order; clearing
	 * the field clears customer, department and point.
	 */
	public void actionCreditForSalesNoteSelected()
	{
		WorkOrder creditWo = (WorkOrder)srfCreditForSalesNote.getPersistentObject();
		if( creditWo != null )
		{
			srfCustomer.setPersistentObject( creditWo.getCustomer() );
			customerSelected();
			if ( cmbDepartment != null && creditWo.getDistributionPoint() != null )
				cmbDepartment.setSelectedItem( creditWo.getDistributionPoint().getDepartment() );
			if ( cmbDistributionPoint != null && creditWo.getDistributionPoint() != null )
				cmbDistributionPoint.refresh( creditWo.getDistributionPoint().getDepartment().getID() );
			cmbDistributionPoint.setSelectedItem( creditWo.getDistributionPoint() );
			calculateRoute();
			cmbRoute.setSelectedItem( creditWo.getRoute() );
			if ( creditWo.getProcessingStockRoom() != null )
			 	cmbStockRoom.setSelectedItem( creditWo.getProcessingStockRoom() );
		}
		else
		{
			srfCustomer.setPersistentObject( null );
			cmbDepartment.setSelectedItem( null );
			cmbDistributionPoint.setSelectedItem( null );
		}
	}

	/**
	 * True when a line not marked deleted is not coded uniquely.
	 */
	private boolean areLinesForNonUnique()
	{
		ArrayList lines = linesTable.getTableModel().getDataArray();
		if ( lines == null )
			return false;

		Iterator it = lines.iterator();
		while ( it.hasNext() )
		{
			WorkOrderLine wol = (WorkOrderLine) it.next();
			// skip lines marked as deleted
			if ( ! wol.isCodeUniquely()
					&& wol.getDbFlag() != 'D' )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * For new or duplicated type 3 orders with non-unique lines, a point change is refused with a
	 * message and prevDp restored, reloading its department's points when it is missing from the
	 * list. Example: prevDp 4, point 9 chosen: message, then point 4 again.
	 */
	private void checkLinesForCustomerPool()
	{
		if ( getMode() != 1 && getMode() != 4 )
			return;

		if ( cmbWorkOrderType.getSelectedOption() != 3 )
			return;

		if ( ! areLinesForNonUnique() )
			return;

		DistributionPoint dp = (DistributionPoint) cmbDistributionPoint.getSelectedItem();

		if ( ( prevDp == null && dp != null )
				|| dp == null
				|| ( prevDp != null && prevDp.getID() != dp.getID() ) )
		{
			JOptionPane.showMessageDialog( this,
					res.getString( "msgChangeDistribPoint" ) );
			cmbDistributionPoint.setSelectedItem( prevDp );
			if ( prevDp != null
					&& cmbDistributionPoint.getSelectedItem() == null )
			{
				cmbDepartment.setSelectedItem( prevDp.getDepartment() );
				cmbDistributionPoint.refresh( prevDp.getDepartment().getID() );
				cmbDistributionPoint.setSelectedItem( prevDp );
			}
		}
	}

	public void setPrevDistributionPoint( DistributionPoint dp )
	{
		prevDp = dp;
	}

	/**
	 * Reason codes for type 1, with the central stock condition under that module. The previous
	 * code stays selected, and when the new list lacks it, it is added so the choice is kept.
	 */
	private void refreshReasonCodeAll()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();
		SelectionCriteria sc = new SelectionCriteria();
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );

		cmbReasonCode.refresh( sc );
		cmbReasonCode.setSelectedItem( prevRc );
		if ( cmbReasonCode.getSelectedItem() == null && prevRc != null )
		{
			// set current value
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			cmbReasonCode.setSelectedItem( prevRc );
		}
	}

	/**
	 * Reason codes for type 5, built and kept like those of type 1.
	 */
	protected void refreshReasonCodeCreditNote()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();

		SelectionCriteria sc = new SelectionCriteria();
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );
		cmbReasonCode.refresh( sc );

		cmbReasonCode.setSelectedItem( prevRc );
		if ( cmbReasonCode.getSelectedItem() == null && prevRc != null )
		{
			// set current value
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			cmbReasonCode.setSelectedItem( prevRc );
		}
	}

	/**
	 * Reason codes for types 2 and 3: conditions on inventory triggers 4, 7 and 8 and on invoice
	 * adjustment, plus central stock; the previous code is kept as in refreshReasonCodeAll.
	 */
	private void refreshReasonCodePool()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition( "inventoryTrigger", 2, Integer.valueOf(4), 9 );
		sc.addCondition( "inventoryTrigger", 2, Integer.valueOf(7), 9 );
		sc.addCondition( "inventoryTrigger", 2, Integer.valueOf(8), 9 );
		sc.addCondition( "invoiceAdjustment", 2, Integer.valueOf(1), 9 );
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );
		cmbReasonCode.refresh( sc );

		cmbReasonCode.setSelectedItem( prevRc );
		if ( cmbReasonCode.getSelectedItem() == null && prevRc != null )
		{
			// set current value
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			cmbReasonCode.setSelectedItem( prevRc );
		}
	}

	/**
	 * Sales reason codes: inventory trigger 9, or the driver sales flag for driver sales orders;
	 * the previous code is kept the same way.
	 */
	protected void refreshReasonCodeSales()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();
		WorkOrder wo = (WorkOrder)getCurrentObject();
		SelectionCriteria sc = new SelectionCriteria();
		if ( ! wo.isDriverSales() )
		{
			sc.addCondition( "inventoryTrigger", 1, new Integer(9), 9 );
		}
		else
		{
			sc.addCondition( "driversales", 1, "Y", 9 );
		}
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );
		cmbReasonCode.refresh( sc );

		cmbReasonCode.setSelectedItem( prevRc );

		if ( cmbReasonCode.getSelectedItem() == null && prevRc != null )
		{
			// set current value
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			cmbReasonCode.setSelectedItem( prevRc );
		}
	}

	/**
	 * Stock delivery reason codes with the invoice adjustment condition. A previous code missing
	 * from the list is added and reloaded with its details, and the loaded copy is selected.
	 */
	private void refreshReasonCodeStockDelivery()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();

		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition( "invoiceAdjustment", 2, Integer.valueOf(1), 9 );
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );
		cmbReasonCode.refresh( sc );

		int idx = ( (ABSPOTableModel)cmbReasonCode.getModel() ).getIndexOf( prevRc );
		if ( idx == -1)
		{
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			try
			{
				prevRc = ProxyAppServer.getInstance().getGarmentMgr()
					.genericLoad( ( ( ReasonCode ) prevRc ).getID(), ReasonCode.class );
			}
			catch ( Exception ex )
			{
				ExceptionHandler.handleWithLogOnly( ex, "Error on loading ReasonCode details." );
			}
		}
		cmbReasonCode.setSelectedItem( prevRc );
	}

	private class MyStartRentListener implements ItemListener
	{
		public void itemStateChanged( ItemEvent e )
		{
			startRentSelected( true );
		}
	}

	/**
	 * Sets the start rent date field for the option: with setting 2 on type 1, options 1 to 3 have
	 * no date and 4 and 5 need one; other setups have no date. fillWithNull true, from a user
	 * change, clears the date for 4 and 5; false, from mapping, keeps it.
	 */
	private void startRentSelected( boolean fillWithNull )
	{
		if ( determineStartRent == 2
				&& cmbWorkOrderType.getSelectedOption() == 1 )
		{
			switch( cmbStartRent.getSelectedOption() )
			{
			case 1:
			case 2:
			case 3:
				dfStartDateRent.setEnabled( false );
				dfStartDateRent.setNotNull( false );
				dfStartDateRent.setDate( null );
				break;
			case 4:
			case 5:
				dfStartDateRent.setEnabled( true );
				dfStartDateRent.setNotNull( true );
				if( fillWithNull )
					dfStartDateRent.setDate( null );
				break;
			default:
				break;
			}
		}
		else
		{
			dfStartDateRent.setEnabled( false );
			dfStartDateRent.setNotNull( false );
			dfStartDateRent.setDate( null );
		}
	}

	private void enableStartRent( boolean b )
	{
		lblStartRent.setVisible( b );
		cmbStartRent.setVisible( b );
		cmbStartRent.setNotNull( b );
		cmbStartRent.setEnabled( b );

		lblStartDateRent.setVisible( b );
		dfStartDateRent.setVisible( b );
	}

    
    /**
     * With MAG, refills the stock room list and picks one. With a customer ordering stock room and
     * either the shown order of origin 8 or 9 or type 91, the list is the business unit's with
     * that stock room; otherwise the work order list, from which a customer's stock room is taken
     * from the sales parent, the customer's ordering stock room or the highest priority one.
     */
    private void refreshStockRoom()
    {
    	if (!hasMAG)
    		return;
    	
    	if (((((WorkOrder)srfWorkOrder.getPersistentObject()) != null) && (srfCustomer.getSelectedCustomer()!=null)
                && (srfCustomer.getSelectedCustomer().getOrderingStockRoom()!=null)
        	&& ((((WorkOrder)srfWorkOrder.getPersistentObject()).getOrigin()==8) || 
        			(((WorkOrder)srfWorkOrder.getPersistentObject()).getOrigin()==9)))
        	|| (srfCustomer.getSelectedCustomer()!=null && srfCustomer.getSelectedCustomer().getOrderingStockRoom()!=null &&
        		(Integer)cmbWorkOrderType.getSelectedOption() == 91))
        	cmbStockRoom.refreshServicedByBU(ABSSettings.getCurrentBusinessUnit(),false,srfCustomer.getSelectedCustomer().getOrderingStockRoom().getID(),true);
    	else 
        	{
    			cmbStockRoom.refreshServicedByBUFromWO(ABSSettings.getCurrentBusinessUnit());
    			if(srfCustomer.getSelectedCustomer()!=null)
    			{
	    			if (callfromSales)
					{
    					JDataEntryDialog dataEntry =(JDataEntryDialog) getParentDataEntryForm();
    					int tabNumber = ((JMaintainSalesNotes)dataEntry.getTablePanel().getParentPresentationObject()).getSelectedTab();
						StockRoom stockroom;
						
						if(tabNumber == 0)
							 stockroom =  (StockRoom)((JMaintainSalesNotes)dataEntry.getTablePanel().getParentPresentationObject()).cmbStockRoom.getSelectedItem();
						else
							 stockroom =  (StockRoom)((JMaintainSalesNotes)dataEntry.getTablePanel().getParentPresentationObject()).cmbStockRoom_All.getSelectedItem();
						
		    			if (stockroom != null && !stockroom.getCode().equals("<All>"))
		    				cmbStockRoom.setSelectedItemByID(stockroom.getID());
		    			else if (srfCustomer.getSelectedCustomer()!=null && srfCustomer.getSelectedCustomer().getOrderingStockRoom()!=null)
		    				cmbStockRoom.setSelectedItemByID(srfCustomer.getSelectedCustomer().getOrderingStockRoom().getID());
    					else if (srfCustomer.getSelectedCustomer()!=null)
    						try{
	    							cmbStockRoom.setSelectedItem(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForBU(srfCustomer.getSelectedCustomer().getDefaultBU().getID()));
    						}catch (Exception e){ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving getStockRoomHighestPriorityForBU..."+e.getMessage());}
    					else
    						try{
	    							cmbStockRoom.setSelectedItem(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForBU(ABSSettings.getCurrentBusinessUnit().getID()));
							}catch (Exception e){ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving getStockRoomHighestPriorityForBU..."+e.getMessage());}
					}
					else
	    			if (srfCustomer.getSelectedCustomer().getOrderingStockRoom()!=null)
	    				cmbStockRoom.setSelectedItem(srfCustomer.getSelectedCustomer().getOrderingStockRoom());
	    			else
	    			{	
	    				StockRoom srHigh = cmbStockRoom.getStockRoomsHighestPriority();
	    				cmbStockRoom.setSelectedItem(srHigh!=null?srHigh:cmbStockRoom.getSelectedItem());
	    			}
    			}

        	}
    }

    
    
    /********************************************************************
     * The route may only be changed when the work order's sales note
     * does not come from a truck load; false if this cannot be checked.
     ********************************************************************/
    public boolean canChangeRoute(long woID) 
	{
    	// A failed check gives false, so route changes are refused.
    	boolean result = true;
    	try 
    	{
    		result = !ProxyAppServer.getInstance().getStockRoomMgr().isSalesNoteFromTruckLoad(woID);
		}catch(Exception e)	{result=false;}
		return result;
	}

    

    /**
     * Modal dialog for the stock room to deliver from; the constructor shows it and returns only
     * after it closes, so the caller reads getStockRoom at once.
     */
    public class StockRoomInputDialog extends ABSSelectionDialog2 
{
        
        private static final long serialVersionUID = 1L;
        
        private JLabel lblDlgStockRoom;
        private StockRoomComboBox cmbDlgStockRoom;
        
        private boolean cancelled = false;
        
        /**
         * A given stock room is added, selected and locked, leaving only save or cancel.
         */
        public StockRoomInputDialog(Frame frame, StockRoom stockroom) 
        {
            super(frame);
            
            try 
            {
                jbInit();
            } 
            catch (Exception e) {
                e.printStackTrace();
            }

            pack();
            setResizable(false);
            centerDialog();
            if (stockroom != null)
            {            	
            	cmbDlgStockRoom.refreshExtraObject(stockroom);
            	cmbDlgStockRoom.setSelectedItem(stockroom);
            	cmbDlgStockRoom.setEnabled(false);
                btnSave.setEnabled(true);
            }
            setModal(true);
            setVisible(true);
            
        }
        
        public void jbInit() throws Exception 
        {
            super.jbInit();
            
            btnSave.setEnabled(false);
            
            ABSGridBagPanel panel = new ABSGridBagPanel();
            setTitleDialog(res.getString("msgSelectStockroom"));
            
            lblDlgStockRoom = new JLabel();
            lblDlgStockRoom.setText(res.getString("lblDelivFromStockroom"));
            
            cmbDlgStockRoom = StockRoomComboBox.createComboBox();
            cmbDlgStockRoom.setNotNull(true);
            cmbDlgStockRoom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblDlgStockRoom.setLabelFor(cmbDlgStockRoom);
            
            // The options are copied from the form's stock room combo.
            ArrayList stockRooms = ((StockRoomComboModel)cmbStockRoom.getModel()).getDataArray();
            
            ((StockRoomComboModel)cmbDlgStockRoom.getModel()).setDataArray(stockRooms);
            
            cmbDlgStockRoom.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e) {
    				btnSave.setEnabled(cmbDlgStockRoom.getSelectedItem() != null);					
            }});
            
            // Save stays disabled until a stock room is chosen.
            cmbDlgStockRoom.setSelectedItem(null);
            btnSave.setEnabled(cmbDlgStockRoom.getSelectedItem() != null);
            
            panel.addComponent(lblDlgStockRoom, 1, 1);
            panel.addComponent(cmbDlgStockRoom, 1, 2);
            
            getContentPane().add(panel, BorderLayout.CENTER);
        }
        
        protected boolean actionCancel() 
        {
            super.actionCancel();
            cancelled = true;
            
            return true;
        }
        
        /**
         * null after cancel.
         */
        public StockRoom getStockRoom() 
        {
            return cancelled ? null : (StockRoom)cmbDlgStockRoom.getSelectedItem();
        }
    }

    
    /**
     * Sums the non-null net amounts of all lines and rounds the sum to the currency's decimals
     * when there are any. Example: 10.25, empty and 2.50 give 12.75.
     */
    private double getTotalNetAmount()
    {
        double totalNetAmount = 0d;
    
        // column 36 holds the net amount of the line
        for (int i = 0; i < linesTable.getTableModel().getRowCount(); i ++)
                if (linesTable.getTableModel().getValueAt(i, 36) != null)
                    totalNetAmount += ((Double)linesTable.getTableModel().getValueAt(i, 36)).doubleValue();
    
        if (decimals > 0)
            totalNetAmount = ABSUtil.round(totalNetAmount, decimals);
    
        return totalNetAmount;
    }

    
    /**
     * A type 4 order can be split only in status 20 or 25, not invoiced, not exported, and with a
     * line still open. Example: ordered 10, cancelled 2, filled 7 leaves 1 open: true; filled 8
     * leaves none.
     */
    private boolean woCanBeSplitted(WorkOrder wo)
    {
            if ((!wo.getStatus().getCode().equals("20") && !wo.getStatus().getCode().equals("25")) ||
                            wo.getInvoiceHeader() != null ||wo.isExported())
            {
                    return false;
            }
            
            ArrayList wolL = wo.getAllWorkOrderLines();
            Iterator it = wolL.iterator();
            while (it.hasNext())
            { 
                WorkOrderLine wol = (WorkOrderLine)it.next(); 
                if (wol.getQuantityOrdered() > (wol.getQuantityCancelled() + wol.getQuantityFilled()))
                    return true;
            }
    
            return false;
    }

    
    /**
     * Warns and returns false when another workstation holds the order, unless its status is 40;
     * true when none or this one holds it or the check throws. A null order gives false, and the
     * holder is put on the order for the message.
     */
    protected boolean checkIssueAtWorkstation(WorkOrder workOrder)
    {
            boolean updateOK = true;
            
            try
            {
                    if (workOrder == null)
                            return false;
                    
                    long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("workorder","workordernumber","inprocessatworkstation_id",workOrder.getWorkOrderNumber());
                    
                    if (inProcessatworkstationID <= 0)   //nothing to check...
                        return updateOK;
                    
                    if (workOrder.getStatus().getCode().equals("40"))
                            return updateOK;
                    
                    workOrder.setInProcessAtWorkStation((Workstation)ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(inProcessatworkstationID,Workstation.class));
                    
                    if (inProcessatworkstationID == ABSSettings.getWorkstationSettings().getID())
                            return updateOK;
            
                    //Display message
                    JOptionPane.showMessageDialog(this,res.getString("msgWorkOrderBeingProcessed1")+" "+workOrder.getWorkOrderNumber()+" "
                                                                                    +res.getString("msgWorkOrderBeingProcessed2")+" "+workOrder.getInProcessAtWorkStation().getCode()+" "+workOrder.getInProcessAtWorkStation().getDescription()+"\n"
                                                                                    +res.getString("msgWorkOrderBeingProcessed3"),
                                                                                    res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);
            
                    return false;
            }
            catch(Exception e){}
            return updateOK;
    }

    
    /**
     * Marks the order as in process at this workstation, or clears the mark when release is true.
     * Returns false for a null or unnumbered order or one held by another workstation; a server
     * failure is logged and still returns true.
     */
    public static boolean updateIssueAtWorkstation(WorkOrder workOrder, boolean release)
    {
            boolean updateOK = true;
            
            try
            {
                    if ((workOrder == null) || (workOrder.getWorkOrderNumber() <= 0))
                            return false;
                    
                    long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("workorder","workordernumber","inprocessatworkstation_id",workOrder.getWorkOrderNumber());
                    
                    if (inProcessatworkstationID > 0)
                    {        
                        
                            workOrder.setInProcessAtWorkStation((Workstation)ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(inProcessatworkstationID,Workstation.class));
                            if (inProcessatworkstationID != ABSSettings.getWorkstationSettings().getID())
                                    return false;
                    }
                    
                    if (release)
                            workOrder.setInProcessAtWorkStation(null);

                    ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(workOrder, release, false);
            }
            catch(Exception e) 
            {
            	ExceptionHandler.handleWithLogOnly(e, "Fail to update Workorder.InProcessAtWorkstation");
            }
            
            return updateOK;
    }

    
    /**
     * True only when a workstation other than this one holds the order; errors give false.
     */
    public static boolean isWorkOrderProcessByOtherWorkStation(WorkOrder workOrder)
    {
    	
            try
            {
                    if (workOrder == null)
                            return false;
                    
                    long inProcessatworkstationID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("workorder","workordernumber","inprocessatworkstation_id",workOrder.getWorkOrderNumber());
                    
                    if (inProcessatworkstationID <= 0)   //nothing to check...
                        return false;
                    workOrder.setInProcessAtWorkStation((Workstation)ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(inProcessatworkstationID,Workstation.class));
                    
                    if (inProcessatworkstationID == ABSSettings.getWorkstationSettings().getID())
                    	return false;
            
                    return true;
            }
            catch(Exception e) 
            {
            	ExceptionHandler.handleWithLogOnly(e, "Fail to to get Workorder.InProcessAtWorkstation");
            }
            return false;
    }

    

    
 /**
  * Phased delivery: off and locked for type 1 or 4 when the customer's setting for that type is 2,
  * and for types 5 and 6; locked to ALLOWPARTLYISSUEINTPO for 7 and 91; on and locked for 121;
  * otherwise off and editable outside inquiry, ticked for new type 4 orders whose customer's sales
  * note setting is 1.
  */
 public void enablePhasedDelivery()
 {	
 	if (((Integer)cmbWorkOrderType.getSelectedOption() == 1 &&
 		 (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getPhasedDeliveryWO() == 2)) ||
 		((Integer)cmbWorkOrderType.getSelectedOption() == 4 &&
 		 (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() == 2)) ||
 		((Integer)cmbWorkOrderType.getSelectedOption() == 5) ||
 		((Integer)cmbWorkOrderType.getSelectedOption() == 6)
 	   )
 	{
 		cbAllowPhasedDelivery.setSelected(false);
 		cbAllowPhasedDelivery.setEnabled(false);
 	}
 	else if ((Integer)cmbWorkOrderType.getSelectedOption() == 7 ||
 			 (Integer)cmbWorkOrderType.getSelectedOption() == 91	
 	   )
 	{
 		cbAllowPhasedDelivery.setSelected(allowPartlyIssueIntPO == 1);
 		cbAllowPhasedDelivery.setEnabled(false);
 	}
 	else if ((Integer)cmbWorkOrderType.getSelectedOption() == 121)
 	{
 		cbAllowPhasedDelivery.setSelected(true);
 		cbAllowPhasedDelivery.setEnabled(false);
 	}
 	else
 	{
 		cbAllowPhasedDelivery.setSelected(false);
 		cbAllowPhasedDelivery.setEnabled(getMode() != 3);	
 		if ((getMode() == 1) && 
 				 (Integer)cmbWorkOrderType.getSelectedOption() == 4 &&
 				 (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes()==1)) 	
 			cbAllowPhasedDelivery.setSelected(true);
 	}
 }

 
 
 /**
  * Keeps fromWorkOrderStatusControl in step with the new value.
  */
 public void setStartedFrom(int startedFrom)
 {
 	this.startedFrom = startedFrom;
 	fromWorkOrderStatusControl = startedFrom == STARTED_FROM_WOSC;
 }

 
 /**
  * Shown only with FIXEDWOREFERENCE and origins below 8. Example: type 7 maps to origin 9 and
  * hides it; type 121 maps to 5 and shows it.
  */
 private void checkWOReferenceNumberVisible(final int origin)
 {
 	cmbWOReferenceNumber.setVisible(hasFIXEDWOREFERENCE && origin < 8);
 	lblWOReferenceNumber.setVisible(cmbWOReferenceNumber.isVisible());
 	
 }

 
 /**
  * Editable only when adding an order with a customer and origin 2, 6 or 7.
  */
 private void checkWOReferenceNumberEnabled(final WorkOrder wo)
 {
	 
	 cmbWOReferenceNumber.setEnabled(getMode() == 1 && 
			 						 wo.getCustomer()!=null && 
			 						 (wo.getOrigin() == 2 || wo.getOrigin() == 6 || wo.getOrigin() == 7));
 }

 
 /**
  * Hidden when the setting is fixed; otherwise shown for origin 7, and for origin 6 that is not
  * driver or mounting sales.
  */
 private void checkInvoicePastRequestedDelDateVisible(final int origin, final boolean isDriverSales, final boolean isMountingOrderSales)
 {
    	cbInvoicePastRequestedDelDate.setVisible(!fixedSettingSalesNoteReadyForInvoicin && ((origin==6 && !isDriverSales && !isMountingOrderSales) || origin==7));
 }

 
 /**
  * Editable outside inquiry when shown and not direct invoiced. With a fixed setting 1 it is
  * ticked for origins 6 and 7 without direct invoice, otherwise cleared; unfixed, a disabled box
  * is cleared outside inquiry. When adding with the box editable it follows whether the setting is
  * non-zero.
  */
 private void checkInvoicePastRequestedDelDateSelected(final int origin, final boolean isDirectInvoice)
 {
    	cbInvoicePastRequestedDelDate.setEnabled(getMode()!=3 && cbInvoicePastRequestedDelDate.isVisible() && !isDirectInvoice);
    	if (fixedSettingSalesNoteReadyForInvoicin)
    	{
    		if (settingSalesNoteReadyForInvoicin==1)
    		{
    			if ((origin==6 || origin==7) && !isDirectInvoice)
    				cbInvoicePastRequestedDelDate.setSelected(true);
    			else
    				cbInvoicePastRequestedDelDate.setSelected(false);
    		}
    		else
    			cbInvoicePastRequestedDelDate.setSelected(false);
    	}
    	else
    		if (getMode()!=3 && !cbInvoicePastRequestedDelDate.isEnabled())
    			cbInvoicePastRequestedDelDate.setSelected(false);
    	
    	if (getMode() == 1 && cbInvoicePastRequestedDelDate.isEnabled())
    		cbInvoicePastRequestedDelDate.setSelected(settingSalesNoteReadyForInvoicin != 0);
 }

 
 
    /**
     * Type to origin: 1 to 1, 2 and 3 to 2, 4 and 8 to 6, 5 to 7, 6 to 8, 7 and 91 to 9, any other
     * type, 121 included, to 5.
     */
    private int fromWOTypeToWOOrigin(final int WOType)
    {
    	switch(WOType)
    	{
    	case 1: return 1; 
    	case 2:
    	case 3: return 2;
    	case 4:
    	case 8: 	return 6;
    	case 5:	return 7;
    	case 6: return 8;
    	case 7:
    	case 91: return 9;
    	default: return 5;
    	}
    }

    
    /**
     * True when a line in data has the same product, size and reason code as wol; null or empty
     * data gives false.
     */
    public static boolean isModelContainsSameProduct(ArrayList data, WorkOrderLine wol)
    {
            if ((data == null) || (data.size() == 0))
                    return false;
                    
            Iterator it = data.iterator();
            
            while (it.hasNext())
            {
            	WorkOrderLine wol2 = (WorkOrderLine)it.next();
                if ((wol2.getProduct().getID() == wol.getProduct().getID()) && 
                    (wol2.getSizeDefinition().getID() == wol.getSizeDefinition().getID()) && 
                    (wol2.getReasonCode().getID() == wol.getReasonCode().getID()))
                    return true;
            }
            
            return false;
    }

    
    
    /**
     * Releases the tables and the customer search before the base class cleans up.
     */
    public void actionDestroy()
    {
    	if (linesTable != null)
    		linesTable.actionDestroy();
    	if (splitOrdersTable != null)
    		splitOrdersTable.actionDestroy();
    	if (replacementForTable != null)
    		replacementForTable.actionDestroy();
    	if (replacedWithTable != null)
    		replacedWithTable.actionDestroy();
    	if (srfCustomer != null)
    		srfCustomer.actionDestroy();
    	
    	super.actionDestroy();
    }

    /**
     * ID of the selected department, or -1 when the department or the point, taken as in
     * displayDeliveryPointInfo, is missing.
     */
    public long getDepartmentID()
    {
		DistributionPoint distrPoint = null;
		
		if(extConsumpPointSelection == 1)
			distrPoint = (DistributionPoint)srfConsumptionPoint.getPersistentObject();
		else
			distrPoint = (DistributionPoint)cmbDistributionPoint.getSelectedItem();
				
		if (distrPoint != null && cmbDepartment.getSelectedItem() != null)
			return ((Department)cmbDepartment.getSelectedItem()).getID();
		else
			return -1;
	}

    
    /**
     * Dates are computed except for orders in status WO 05 and for types 2, 7 and 91.
     */
    public boolean shouldComputeEDD()
    {
    	WorkOrder wo = (WorkOrder)currentObject;
    	if(wo != null && wo.getStatus() != null && "WO".equals(wo.getStatus().getStatusType()) && "05".equals(wo.getStatus().getCode()))
    		return false;
    	int currentWOType = (Integer)cmbWorkOrderType.getSelectedOption();
    	return currentWOType != 2 && currentWOType != 91 && currentWOType != 7;
    }

    
    /**
     * Asks the stock room manager for the expected delivery date of a sales note from today, and
     * sets it in the field and on the lines model; a failure is logged and changes nothing.
     */
    public void computeEDDForSales(final long stockroomID, final long customerID, final long businessUnitID, final long wearerID)
	{
		DTOWorkOrderDelivery dto = null;
	    
		try
		{
			dto = ProxyAppServer.getInstance().getStockRoomMgr().calculateExpectedDeliveryDateForExtendedCustomerService(stockroomID, 
				customerID, wearerID, businessUnitID, ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())), 
				false, -1, 0, getDepartmentID(), 1);
		}
		catch (Exception e){ExceptionHandler.addToLog("Err on calculateDefaultDeliveryDate: "+e.getMessage());}
		
		if(dto != null)
		{
			dfExpectedFullfillmentDate.setDate(dto.getDefaultDeliveryDate());
			((WorkOrderLinesTableModel)linesTable.getTableModel()).setExpectedDeliveryDate(dto.getDefaultDeliveryDate());
		}
	}

	
	/**
	 * Same for the internal shipping date, without a wearer.
	 */
	public void computeISDForSales(long stockroomID, long customerID, long businessUnitID) 
	{
		DTOWorkOrderDelivery dto = null;
		try {
			dto = ProxyAppServer.getInstance().getStockRoomMgr().calculateInternalShippingDateForExtendedCustomerService(
													stockroomID, customerID, -1L, businessUnitID
													, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), 0);
		} catch (Exception e) {
			ExceptionHandler.addToLog("Err on calculateInternalShippingDate: " + e.getMessage());
		} 
		if(dto!=null)
		{
			dfInternalShippingDate.setDate(dto.getDefaultDeliveryDate());
			
			((WorkOrderLinesTableModel)linesTable.getTableModel()).
				setInternalShippingDate(dto.getDefaultDeliveryDate());
		}				
	}

	/**
	 * With extended customer service and dates to compute, marks the date as recalculated and
	 * computes it from stock room, customer, business unit and wearer (-1 when missing): as a
	 * sales note for type 4, otherwise per line by the table model, also passing the department.
	 */
	protected void refreshExpectedDeliveryDate() 
	{
		if( 
			hasExtendedCustomerService &&
			shouldComputeEDD()
		)
		{
			eddWasRecalculated = true;
			WorkOrder wo = (WorkOrder)currentObject;
			long stockroomID = cmbStockRoom.getSelectedItem()!=null? 
								((StockRoom)cmbStockRoom.getSelectedItem()).getID():-1L;
			long customerID = srfCustomer.getSelectedCustomer()!=null? 
								srfCustomer.getSelectedCustomer().getID():-1L;
			long wearerID = wo.getWearerEmployment()!=null && wo.getWearerEmployment().getWearer()!=null?
								wo.getWearerEmployment().getWearer().getID():-1L; 
			long businessUnitID = wo.getBusinessUnit().getID(); 
			
			// work order type 4: sales note
			if(cmbWorkOrderType.getSelectedOption() == 4)
			{
				computeEDDForSales(
						stockroomID, customerID, businessUnitID, wearerID);
			}
			else
			{
				((WorkOrderLinesTableModel)linesTable.getTableModel()).
					refreshExpectedDeliveryDate(
							stockroomID, customerID, 
							businessUnitID, 
							getDepartmentID(), 
							wearerID
							);				
			}
		}
	}

	 
	
	
	/**
	 * Same for the internal shipping date; type 4 or CALCMETHODWOISD 1 use the sales note
	 * computation.
	 */
	protected void refreshInternalShippingDate() 
	{
		if( 
			hasExtendedCustomerService &&
			shouldComputeEDD()
		)
		{
			isdWasRecalculated = true;
			long stockroomID = cmbStockRoom.getSelectedItem()!=null? 
								((StockRoom)cmbStockRoom.getSelectedItem()).getID():-1L;
			long customerID = srfCustomer.getSelectedCustomer()!=null? 
								srfCustomer.getSelectedCustomer().getID():-1L;
			long businessUnitID = ((WorkOrder)currentObject).getBusinessUnit().getID(); 
			
			if(cmbWorkOrderType.getSelectedOption() == 4 
				|| 
				ssCalcMethodWOISD == 1
			)
			{
				computeISDForSales(
						stockroomID, customerID, businessUnitID);
			}
			else
			{
				((WorkOrderLinesTableModel)linesTable.getTableModel()).
					refreshInternalShippingDate(
							stockroomID, customerID, 
							businessUnitID 
							);				
			}
		}
	}

	
	
	/**
	 * In modify mode with extended customer service, a changed expected or internal shipping date
	 * on a computed, non type 4 order marks the form as changed so it can be saved.
	 */
	public void checkEDDChangedAndEnableSaveButton()
	{
		if(hasExtendedCustomerService && getMode() == 2)
		{
			if(
				shouldComputeEDD() 
				&& cmbWorkOrderType.getSelectedOption() != 4
				&& 
					(
						ABSUtil.compareSQLDates(originalEDD, dfExpectedFullfillmentDate.getSQLDate())!=0
						||
						ABSUtil.compareSQLDates(originalISD, dfInternalShippingDate.getSQLDate())!=0
					)
			)
			{
				setSomethingChanged(true);
			}
		}
	}

	
	
	/**
	 * True in modify mode with extended customer service when shouldComputeEDD holds.
	 */
	public boolean shouldUpdateEDDOnWO()
	{
		if(
				hasExtendedCustomerService && getMode() == 2
				&&
				shouldComputeEDD()
		)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	
	
	
	/*
	 * This class is being used to prevent find manual input 0 (zero)
	 * 
	 */
	private class JABSWorkOrderSearchFieldForWoDlg extends JABSWorkOrderSearchField
	{

		/**
		 * Typing 0 finds nothing instead of searching for that number.
		 */
		@Override
		public PersistentObject getPersistentObjectForCode(String workOrderNumber) 
		{
			if(workOrderNumber.equals("0"))
			{
				return null;
			}
			else
			{
				return super.getPersistentObjectForCode(workOrderNumber);
			}
		}
		
	}

	/**
	 * Lets other code decide the direct invoice box again with the same inputs mapObjectToScreen
	 * uses.
	 */
	public void setCBDirectInvoiceEnabledSelected() {
		cbDirectInvoice.setEnabledSelected(
				linesTable.getDirectInvoiceCheckboxDefaultStatus(
					cmbWorkOrderType.getSelectedOption(), 
					fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, 
					fixedDrSalesNoteDirectInvoice,settingSalesNoteDirectInvoice, 
					drSalesNoteDirectInvoice, moSalesNoteDirectInvoice,
					getMode()));
	}
}
