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

public class JWorkOrder  extends  JABSPresentationObject{
    public static final int STARTED_FROM_WOSC = 1;
    public static final int STARTED_FROM_SN = 2;
    public static final int STARTED_FROM_WO_APPROVAL = 3;
    public static final int STARTED_FROM_WO = 4;
    public static final int STARTED_FROM_WO_TABLE = 5;
    public static final int STARTED_FROM_WO_SPLIT = 6;
    public static final int STARTED_FROM_PURCHASEWOL = 7;
    public static final int STARTED_FROM_SO = 8;
    transient ABSResourceBundle res;
    protected JLabel lblWorkOrder;
    protected JABSWorkOrderSearchField srfWorkOrder;
    protected JLabel lblWorkOrderType;
    protected JABSOptionsComboBox cmbWorkOrderType;
    protected JLabel lblCustomerReference;
    protected JABSStringTextField txtCustomerReference;
    protected JLabel lblCreditForSalesNote;
    protected JABSWorkOrderSearchField srfCreditForSalesNote;
    protected JLabel lblCustomer;
    protected JABSCustomerSearchField srfCustomer;
    protected JLabel lblWearer;
    protected JABSWearerEmploymentSearchField srfWearerEmployment;
    protected JLabel lblEmployeeNr;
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
    protected  ABSRBBtnGroup rbType;
    protected  JABSFaddingLabel titleRepresentatives;
    protected  JLabel lblTimestamp;
    protected  JABSCheckBox cbAllowPhasedDelivery;
    private  JLabel lblOpportunity;
    private  JABSStringTextField txtOpportunity;
    JABSCheckBox cbDirectInvoice;
    private JABSCheckBox cbInvoicePastRequestedDelDate;
    private int settingSalesNoteReadyForInvoicin;
    private boolean fixedSettingSalesNoteReadyForInvoicin;
    JLabel lblDepartment2;
    JLabel lblDistributionPoint;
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
    protected WorkOrderLinesTable linesTable;
    Status statusNew;
    Status statusWaitApprove;
    ABSGridBagPanel panelGeneral;
    Customer customer;
    boolean fixedSettingDeliveryFrom;
    int settingDeliveryFrom;
    boolean create = false;
    boolean settingSalesNoteDirectInvoice;
    boolean fixedSalesNotDirectInvoice;
    int startedFrom;
    boolean fromWorkOrderStatusControl;
    boolean hasCustomerRouteStops;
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
    DistributionPoint prevDp;
    int determineStartRent;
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
    int updateWOPrinted;
    int defaultRequestedDeliveryDays;
    boolean callfromSales = false;
    int workOrderStatusControlTabNo;
    boolean callFromWizz = false;
    boolean drSalesNoteDirectInvoice = false;
    boolean fixedDrSalesNoteDirectInvoice = false;
    boolean moSalesNoteDirectInvoice = false;
    boolean fixedMoSalesNoteDirectInvoice = false;
    int keep1SalesPersonSalesNote;
    int keep2SalesPersonSalesNote;
    protected int extendedRemarkSalesNote;
    protected JABSEmployeeSearchField srfSalesPerson1;
    protected JABSEmployeeSearchField srfSalesPerson2;
    JLabel lblSalesPerson1;
    JLabel lblSalesPerson2;
    boolean allowDuplicateSalesPerson;
    boolean hasWashRoom = false;
    boolean isRecordPassiveTruckStock = false;
    boolean routeChanged = false;
    boolean canChangeRoute = false;
    boolean zipSalesEmployee;
    protected boolean userMayChangeWO;
    protected boolean userMayChangeSN;
    protected boolean userMayChangeStockroomWO;
    protected long prevDeliverFrom;
    protected boolean hasCentralStock;
    protected JABSCheckBox cbFixedStockroom;
    protected  JLabel lblInternalShippingDate;
    protected  JABSDateField dfInternalShippingDate;
    private JABSCheckBox cbExpressOrder;
    protected boolean loadedSalesNote = false;
    protected long oldProcessingStockroomID = -1;
    protected JLabel lblEmployee;
    protected JABSRedisplayField txtEmployee;

    int salesNoteReservationSetting;
    private JLabel lblTotalNetAmount;
    private JABSRedisplayField txtCurrency;
    JABSRealTextField txtTotalNetAmount;
    private int decimals;
    protected JLabel lblPriority;
    protected OrderPriorityComboBox cmbPriority;
    private boolean mayChargePriorityWO;
    protected JABSFaddingLabel titleSplitOrders;
    WorkOrderSplitTable splitOrdersTable;
    int allowPartlyIssueIntPO;
    private boolean hasFIXEDWOREFERENCE;
    private JLabel lblWOReferenceNumber;
    private JABSComboBox cmbWOReferenceNumber;
    private static int theLineOfBankLocker = 7;
    private int ssOpportunityIDNullAllowed;
    private int ssOpportunityIDMaxLength;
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
    private int prevWorkOrderType;
    protected boolean fromMapObjectToScreen;
    private boolean eddWasRecalculated;
    private boolean isdWasRecalculated;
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
    private int workOrderReasonChange;
    private int ssCalcMethodWOISD;
    private boolean hasWEBORDERSUPERVISORAPPROVAL;
    protected JABSFaddingLabel titleApprovedBySupervisor;
    protected JLabel lblBy;

    /**
     * This defaults to a plain work order start with no status-control tab, passed on as -1.
     */
    public JWorkOrder() {
        this(STARTED_FROM_WO);
    }
    public JWorkOrder(int startedFrom) {
        this(startedFrom,-1);
    }
    public JWorkOrder(int startedFrom, int workOrderStatusControlTabNo) {
        this.startedFrom = startedFrom;
        // Only STARTED_FROM_WOSC sets this flag. Every other start value, including the default
        // STARTED_FROM_WO, leaves it false.
        fromWorkOrderStatusControl = (startedFrom == STARTED_FROM_WOSC);
        this.workOrderStatusControlTabNo = workOrderStatusControlTabNo;
        // This is only the preferred size, 760 by 450. The layout manager may still resize the
        // form.
        setPreferredSize(new Dimension(760, 450));
        prevWorkOrderType = -1;
        // An empty WorkOrder is installed before the settings are read, so the form always has a
        // current object. This holds even when every server call below fails.
        setCurrentObject(new WorkOrder());
        // One try block covers every setting below. If any call throws, the settings after it keep
        // their Java defaults (false or 0), and the form is still built.
        try {
            // Both statuses are fetched once per form. canChangeDeliveryFrom does not use
            // statusNew; it compares the status type "WO" and code "10" as strings.
            statusNew = (Status) ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "10");
            statusWaitApprove = (Status) ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WO", "05");
            // A setting counts as "fixed" when it is not being used as the default. The same
            // negation pattern is used for each fixed flag below.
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
            // The raw setting is cast to Integer and unboxed. A null or non-Integer value throws
            // inside this try, so it is caught and reported like any other failure.
            // workOrderReasonChange then stays 0.
            workOrderReasonChange = (Integer)ProxyAppServer.getInstance().getSettingValue("WORKORDERREASONCHANGE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        defaultRequestedDeliveryDays = 0;
        // This has its own try so that a failed lookup still leaves the requested delivery days at
        // 0. It does not disturb the settings block above.
        try {
            defaultRequestedDeliveryDays = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTREQUESTEDDELDAYS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            defaultRequestedDeliveryDays = 0;
        }
        // This module check is isolated for the same reason. If it fails, the form behaves as if
        // there is no wash room.
        try {
            hasWashRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHROOM") ;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            hasWashRoom =false;
        }
        try {
            // If the profile cannot load, the three permission flags stay false and the user sees
            // a dialog. canChangeDeliveryFrom then always returns false.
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
        if (wo.getOrigin() != 7 && wo.getOrigin() != 6) {
            return null;
        }
        ArrayList<WorkOrderLine> woList = wo.getAllWorkOrderLines();
        if (woList == null) {
            return null;
        }
        Iterator<WorkOrderLine> it = woList.iterator();
        Employee salesEmpl = null;
        while (it.hasNext()){
            WorkOrderLine wol = it.next();
            // The mismatch checks run before the assignment. The first line that supplies an
            // employee is therefore never compared with itself.
            if (salesPersonNo == 1 &&  salesEmpl != null && wol.getSalesEmployee1() != null && !wol.getSalesEmployee1().equals(salesEmpl) ){
                // The placeholder has id -1L and exists only to show the "lblMultiple" text. It is
                // not a stored employee.
                Employee empl = new Employee(-1L);
                empl.setName(res.getString("lblMultiple"));
                return empl;
            }
            if (salesPersonNo == 2 &&  salesEmpl != null && wol.getSalesEmployee2() != null && !wol.getSalesEmployee2().equals(salesEmpl) ){
                Employee empl = new Employee(-1L);
                empl.setName(res.getString("lblMultiple"));
                return empl;
            }
            // Lines with no sales employee are skipped. They neither set the reference nor count
            // as a mismatch. For lines with employees null, A, A the result is A. For A, null, B
            // the result is the "multiple" placeholder. If every line is null, the result is null.
            if (salesPersonNo == 1 &&  salesEmpl == null){
                salesEmpl = wol.getSalesEmployee1();
            }
            if (salesPersonNo == 2 &&  salesEmpl == null){
                salesEmpl = wol.getSalesEmployee2();
            }
        }
        // The loop stops at the first differing employee. Reaching this point means all non-null
        // employees on the lines matched.
        return salesEmpl;
    }

    /**
     * Delivery-from may change only while the order has status type "WO" with code "10". A null
     * order or null status returns false.
     */
    protected boolean canChangeDeliveryFrom(WorkOrder wo ){
        if (wo != null && wo.getStatus() != null  &&
            "WO".equals(wo.getStatus().getStatusType()) &&
            "10".equals(wo.getStatus().getCode() ) ) {
            // From status control, users with the WO right may change regular orders. Origins 6
            // through 11 are excluded from this branch.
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
}
