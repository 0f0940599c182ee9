package obvatia.forms.customer;

import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockRoom;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.product.SubcontractorComboBox;
import obvatia.forms.product.TreatmentsPerSubcontractorComboBox;
import obvatia.models.customer.RentalQtysTableModel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JFlexComponent;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JLabel;

/**
 * As a TableModelListener this form receives change events from table models it is registered
 * with, such as rentalQtysTableModel.
 */
public class JProductListPerCustomer extends obvatia.swing.JABSPresentationObject
        implements javax.swing.event.TableModelListener
{

    /**
     * Radio-button model for the three charge-rent-not-returned options. Each option's value
     * equals its index (0, 1, 2), so a stored value can also be used as a position in optionText.
     */
    public static class ChargeRentNotReturnedRBGroup extends obvatia.swing.ABSRBBtnGroupModel
    {
        /**
         * An instance initializer, so it runs before the constructor body. The constructor can
         * therefore read labels from it.
         */
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

        public ChargeRentNotReturnedRBGroup()
        {
            // Sizes both parallel arrays. To add a fourth option, raise this count and fill index
            // 3 in both optionValues and optionText, or the arrays go out of step.
            int noOptions = 3;

            optionValues = new int[noOptions];
            optionText = new String[noOptions];

            optionValues[0] = 0;
            // Label texts come from the ProductListPerCustomer_Res bundle under keys
            // chargeRentNotReturned0..2. A missing key fails when the group is built.
            optionText[0] = res.getString("chargeRentNotReturned0");

            optionValues[1] = 1;
            optionText[1] = res.getString("chargeRentNotReturned1");

            optionValues[2] = 2;
            optionText[2] = res.getString("chargeRentNotReturned2");

        }
    }
    /**
     * Transient, so it is left out of serialization and is null after deserialization until it is
     * created again.
     */
    private transient obvatia.forms.customer.JProductListPerCustomer.ChargeRentNotReturnedRBGroup chargeRentNotReturnedRBGroup;
    /**
     * Starts false, so no record fetch is flagged until it is set explicitly.
     */
    private boolean fetchRecord = false;
    private boolean hasEdiFakt;
    private boolean hasUnderUse;
    private boolean ssCOGEnabled;
    private boolean recOnSiteInv;
    private boolean useMatStorage;
    private boolean settingKeepSalesPerson;
    private boolean customerRelated;
    private boolean washChangesPerWeekModuleActive;
    private boolean hasDepositStock;
    private boolean hasCustomerProductConversion;
    private boolean hasRentOnStock;
    private boolean hasSRCRent;
    private boolean hasBudgetMGMInvoiceing;
    private boolean hasWebPortalBI;
    private boolean hasBudgetControlReallocate;
    private boolean hasBudgetControl;
    private boolean hasBudgetBI;
    private boolean hasBudgetModule;
    private boolean hasBM2Excess;
    private boolean hasLossForPool;
    private boolean hasRAS;
    private boolean systemSettingChargeWashChGPerWeek;
    private JProductListPerCustomer thisObj;
	/**
	 * Paired with the flag below. The answer to the underlying-SDL end-date question is kept so
	 * the user is asked only once while answered is false.
	 */
	private boolean updateUnderlyingSDLEndDate = false;
	private boolean answeredForUpdateUnderlyingSDLEndDate = false;
	private ConnectTemplateWizzardForm connectTemplateForm;
	private ArrayList custDeliverySchemes = null;
	private ArrayList typeOfMerchandise = null;
        private boolean isBNLCustomer;
        private boolean isBDECustomer;
        ResValSchemePerPLPCReasonCodeDialog resValPerPLPC;
	private boolean cogEnabled;
        private boolean packWarning;
	/**
	 * Taken once when the form is built. A form left open past midnight keeps the earlier day.
	 */
	private Date currentDate = new Date(System.currentTimeMillis());
        private int mandatoryPrices;
	private boolean garmentDeliveryDaysNotDefined = false;
	private boolean linenDeliveryDaysNotDefined = false;
	private boolean useWearerGarmentsBudget;
	private int chargeResValueForGrade;
	private boolean useMasterAccountManagement;
    /**
     * Starts as the monthly method. Valid values are the UNDERUSEMETHOD_* constants 1 to 4.
     */
    private int underUseMethod = UNDERUSEMETHOD_MONTHLY;
    private static final int UNDERUSEMETHOD_MONTHLY = 1;
    private static final int UNDERUSEMETHOD_UK = 2;
    private static final int UNDERUSEMETHOD_MONTHLY_COMBINED = 3;
    private static final int UNDERUSEMETHOD_GARM_LINEN = 4;
    private boolean hasAutoReplaceDifference;
        private String prevLoc;
        private Date prevPLPCEndDate;
        private boolean allowPasteEndDate;
    private int bill3PriceType;
    private boolean isFixedBill3PriceType;
    private boolean hasAMTSORT;
    private boolean hasSORTINGSYSTEM;
    private boolean hasMULTIPLANTSETTING;
	private int settingSortBatchInterface;
	private int allowFreqRelatedPrice;
	private boolean fromMapObjectToScreen;
	private boolean hasInvoicePerActivity;
	private boolean hasFillPercentage;
	private boolean hasImageCare;
	private boolean freeOfChargeInclPerDate;
	private boolean invWashBasedOnSoilCount;
	private boolean invWashBasedOnSoilCountFixed;
	private boolean hasZipSalesEmployee;
	private boolean hasCommission;
	private boolean allowDuplicateSalesPersonSysSetting;
	private int invoiceFrequencyNumber;
	private transient ABSRBBtnGroupModel rbPriceFrequencyNumber;
	private ProductListPerCustomer parentPLPC;
        private boolean isORPack = false;
	private int useTreatmentCheck;
	private int commissionExtension;
	private boolean hasORS;
	/**
	 * Public, so other classes may compare useTreatmentCheck against 0 for the normal
	 * treatment-check mode.
	 */
	public static final int TREATMENTCHECK_NORMAL = 0;
	
	
	private JABSCheckBox cbDeliveryLabelLayout;
	private LabelLayoutComboBox cmbDeliveryLabelLayout;
    private JLabel lblTreatmentCheckScheme;
	private JABSCheckBox cbTreatmentCheckScheme;
	private TreatmentCheckComboBox cmbTreatmentCheckScheme;
	private RentalQtysTableModel rentalQtysTableModel;
	private JLabel lblAllowReturnToStock;
	private JABSOptionsComboBox cmbAllowReturnToStock;
	private JLabel lblMinQtyToDeliver;
	private JABSSpinField spMinQtyToDeliver;
	private JLabel lblMaxQtyToDeliver;
	private JABSSpinField spMaxQtyToDeliver;

	private int minMaxQtyToDeliverSetting;
	private boolean hasContractPo; 
	private JLabel lblPurchaseOrderNumber;	
	private JABSCheckBox cbSpecificPurchaseOrderNumber;
	private ContractPurchaseOrderComboBox cmbPurchaseOrderNumber;
	private ContractPurchaseOrderLineComboBox cmbPurchaseOrderLine;
	/**
	 * -1 means no contract purchase order has been recorded yet. Real ids are compared against it.
	 */
	private long oldContractPurchaseOrderID = -1;
	private JABSCheckBox cbOrderViaWeb;	
	private boolean hasCentralStock;
	private JABSCheckBox cbStockroom;
	private JABSCheckBox cbFixedStockroom;
	private JABSCheckBox cbFixedStockroomDummy;
	private StockRoomComboBox cmbStockroom;
	private StockRoomComboBox cmbStockroomDummy;
	private JABSRedisplayField txtStockroomDefinedAtLevel;
	/**
	 * Track whether each stockroom combo has been filled, so its contents are loaded once and not
	 * reloaded.
	 */
	private boolean cmbAlreadyLoad;
	private boolean cmbDummyAlreadyLoad;
	private StockRoom stockroomDummy;
	private boolean isGarmentProduct = false;
	private JLabel lblDefStockroom;
	private boolean hasCustomerCostSpec; 
	private JLabel lblCustomerCostSpecification;
	private CustomerCostSpecificationComboBox cmbCustomerCostSpecification;
	private JABSCheckBox cbAllowPreWash;
	private boolean hasServiceCosts; 
	private JLabel lblChargeServiceCosts;
	private ABSRBBtnGroup rbChargeServiceCosts;
	JABSPriceField txtCustomerServiceCostsPrice;
	private JLabel lblChargeServiceCostsFor;
	private ABSRBBtnGroup rbChargeServiceCostsFor;
	
	private RouteAssistantTransaction routeAssistantTrans;

	/**
	 * Codes 1 to 3 tell which input (put-up type, washing process or treatment check scheme)
	 * triggered a change. They must stay distinct.
	 */
	private static final int SOURCE_PUTUP_TYPE = 1;
	private static final int SOURCE_WASHING_PROCESS = 2;
	private static final int SOURCE_TREATMENT_CHECK_SCHEME = 3;
	private JABSFaddingLabel titleInternalCalculation;
	protected JLabel lblWashPriceLOG;
	protected JLabel lblWashPriceCOG;
	protected JABSRealRedisplayField txtWashPriceLOG;
	protected JABSRealRedisplayField txtWashPriceCOG;
	protected JABSCheckBox cbInternalCalcLOG;
	protected JABSCheckBox cbInternalCalcCOG;
	protected JLabel lblInternalCalcLOG;
	protected JLabel lblInternalCalcCOG;
	protected JABSRealTextField txtInternalCalcLOG;
	protected JABSRealTextField txtInternalCalcCOG;
	protected JLabel lblCalcPriceLOG;
	protected JLabel lblCalcPriceCOG;
	protected JABSRealRedisplayField txtCalcPriceLOG;
	protected JABSRealRedisplayField txtCalcPriceCOG;

	private boolean  hasInternalCalc  ;
    private boolean hasMinResidualValueAmount;
	private boolean hasRelatedLoanBilling;	
	private boolean hasHeavySoil;
	private boolean hasEasyCare;
	private boolean hasCustomerInsurancePriceProduct;
	private ArrayList forUpdateChargeExcess;
	private boolean hasTextileControlling;
	private boolean existsCustomerBudgetDef;
	private JABSCheckBox cbNotChargeOutstandingLoans;
	private boolean notChargeOutstandingLoansSelected;
	private int lossForPoolMethod;
	protected JLabel lblRentBU;
	protected BusinessUnitComboBox cmbRentBU;
	protected JLabel lblCommissionEndDate;
	protected JABSDateField dfCommissionEndDate;
	protected JLabel lblConfirmProductOnPda;
	protected JABSOptionsComboBox cmbConfirmProductOnPda;
	protected boolean hasRouteAssistant;
	
	
	private int autoSoilSystemSetting;
	private boolean isDefaultAutoSoilSystemSetting;
	private JABSFaddingLabel titleAutoSoil;
	private JABSCheckBox cbAutoSoil;
	private transient CBRBAutoSoilGroup cbrbAutoSoil;
	private obvatia.swing.ABSRBBtnGroup btnGroupAutoSoil;
	private JABSRealTextField dfAutoSoilPercentage;
	private ArrayList delDays;
	/**
	 * Parallel arrays indexed per delivery day: label, checkbox and quantity field at the same
	 * index belong to the same day.
	 */
	private JLabel[] lblAutoSoilDay;
	private JABSCheckBox[] cbAutoSoilDay;
	private JABSNumberTextField[] txtAutoSoilQty;
	transient obvatia.swing.ABSDataField groupAutoSoilDay;
	transient obvatia.swing.ABSDataField groupAutoSoilQty;
	/**
	 * Static, so all instances of the form share one Day array. Setting it from one form changes
	 * it for every other form.
	 */
	private static Day[] days=null;
	private javax.swing.JPanel panelAutoSoil;

	
	private javax.swing.JTabbedPane tabbedPane;
    private JABSCheckBox cbShowFOCInv;	
	private JGenericPriceField easyCarePriceField;
    protected JABSCheckBox cbEasyCare;	
	private JLabel lblPlpcInsurance;
	private JGenericPriceField plpcInsurancePriceField;
	private int plpcResetRvOnReissueSystemSetting;
	private int settingPLPCDETERMINEENDRENTDATE;
	private boolean hasFlexFields;
	protected JFlexComponent jFlexComp;
	private int systemSettingFixedWearersChanges;
	private boolean  hasCleanroomBatches;
    private JABSCheckBox cbSterilisationRequired;
    private javax.swing.JLabel lblSterilisationRequired;
    private SubcontractorComboBox cmbSubcontractor;
    private javax.swing.JLabel lblSubcontractor;
    private TreatmentsPerSubcontractorComboBox cmbTreatmentsPerSubcontractor;
    private javax.swing.JLabel lblTreatmentsPerSubcontractor;
}
