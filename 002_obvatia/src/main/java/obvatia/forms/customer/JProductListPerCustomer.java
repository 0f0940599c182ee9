package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.billing.ImageCareField;
import obvatia.forms.garment.EmblemTemplateComboBox;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.JABSSupplierExternalField;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.forms.product.WashingProcessComboBox;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.util.Collection;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener
{
    /**
     * Listens for property changes on the product selector and forwards a selection change to
     * productChange(), the same path the action listener uses.
     */
    private class MyProductListener implements PropertyChangeListener
    {

        public void propertyChange(java.beans.PropertyChangeEvent evt)
        {
            // Only a change of the "selectedItem" property triggers a product refresh; any other
            // property event fired by the source is ignored, so a product change is not re-run for
            // unrelated bound properties.
            if (!evt.getPropertyName().equals("selectedItem"))
                return;

            productChange();
        }
    }

    /**
     * Action-event counterpart of MyProductListener; every action event runs productChange() with
     * no filtering, so a source that fires repeated actions reruns it each time.
     */
    private class MyProductActionListener implements ActionListener
    {

        public void actionPerformed(ActionEvent evt)
        {
            productChange();
        }
    }

    /**
     * Radio button model for how washes are charged. The stored option values are 1, 2 and 3, in
     * that order, paired with the texts for pack, pack content and both; persisted values must
     * keep this numbering, and reordering the arrays changes which text a stored value shows.
     */
    public static class ChargeWashesRBGroup extends ABSRBBtnGroupModel
    {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

        public ChargeWashesRBGroup()
        {
            // The option and text arrays are sized together from this count, so adding an option
            // means raising it and filling both arrays at the new index.
            int noOptions = 3;
            optionValues = new int[noOptions];
            optionText = new String[noOptions];

            optionValues[0] = 1;
            optionText[0] = res.getString("Pack");

            optionValues[1] = 2;
            optionText[1] = res.getString("Pack_Content");

            optionValues[2] = 3;
            optionText[2] = res.getString("Both");
        }
    }

    /**
     * Table of size conversions shown under the product conversion section. It is display only: it
     * builds its own column layout, has no entry dialog, returns no collection and ignores
     * deletes.
     */
    public class ConversionTable extends JABSTablePanel
    {
        public ConversionTable(JABSPresentationObject parentPresentationObject)
        {
            // The title comes from the enclosing form's bundle, so the outer res must already be
            // loaded before this table is constructed.
            super(true, 0);
            setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
            // Uses the outer form's bundle rather than a bundle of its own, so the title follows
            // the form's resources.
            setTitle(JProductListPerCustomer.this.res.getString("lblSize1"));
        }

        protected IABSTableModel initTableModel()
        {
            return new POCodeMLDescriptionTableModel();
        }

        /**
         * Two columns bound to model columns 0 and 1 with preferred widths 100 and 200; the model
         * indices must match the column order of POCodeMLDescriptionTableModel.
         */
        protected TableColumnModel initTableColumnModel()
        {
            TableColumnModel tcm = new DefaultTableColumnModel();
            tcm.addColumn(new TableColumn(0, 100));
            tcm.addColumn(new TableColumn(1, 200));
            return tcm;
        }

        // the conversion table has no data entry dialog of its own
        protected DataEntryFormIC createDataEntryDialog()
        {
            return null;
        }

        /**
         * Returns null rather than an empty collection, so callers of this table must handle a
         * null result.
         */
        public Collection getCollection(SelectionCriteria conditions)
        {
            return null;
        }

        /**
         * Deleting is a no-op; rows cannot be removed through this table.
         */
        public void deleteRecord(long id)
        {
        }
    }

    /**
     * Resource bundles are transient and are not kept across serialization, so they must be loaded
     * again before use after the form is restored.
     */
    transient ABSResourceBundle res;

    transient ABSResourceBundle resStockRoom;
    /**
     * Shared suffix for the percentage fields.
     */
    private static String PERCENT = "%";
    private Customer cust = null;
    private Product product = null;
    private SizeDefinition sizeDefinition = null;
    private FinishingMethod finishingMethod = null;
    private ProductListPerCustomer currentplpc = null;
    private int fixedQuantity;
    private boolean hasStdDelLines;
    private boolean normalSize;
    private int noOfConsPoints;
    private int noOfActiveConsPoints;
    private ViewDeliveryQuantitiesDialog dlgViewDeliveryQuantities;
    private long sizeStar;
    /**
     * Defaults to 0 and to a non-fixed value until a record or setting supplies them.
     */
    private int percAfterDepreciation = 0;
    private boolean percAfterDepreciationFixedValue = false;
    private boolean settlementActive;
    /**
     * Replacement method and SRC frequency start at 0 until loaded.
     */
    private int replacementMethod = 0;
    private int srcFrequency = 0;
    private boolean deliveryDaysUS = false;
    private boolean defaultOnSiteInventoryCount = false;
    private boolean wasAllowDepositStock = false;
    private boolean quitMat = false;
    /**
     * Null means no end date is known yet.
     */
    private Date endDate = null;
    private JLabel lblCustomer;


    private JABSRedisplayField txtCustomer;
    private Color savTxtColor;
    private JLabel lblProduct;
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private JLabel lblSizeDefinition;
    private SizeDefinitionComboBox cmbSizeDefinition;
    private JLabel lblFinishingMethod;
    private FinishingMethodComboBox cmbFinishingMethod;
    private JLabel lblStartDate;
    private JABSDateField dfStartDate;
    private JLabel lblEndDate;
    /**
     * Public so that code outside this form can read or set the end date directly.
     */
    public JABSDateField dfEndDate;
    private JABSFaddingLabel titleBilling;
    private JLabel lblBillingMethod;
    private JABSOptionsComboBox cmbBillingMethod;
    private JLabel lblResidualValueScheme;
    private ResidualValueSchemeComboBox cmbResidualValueScheme;
    private JABSCheckBox cbResetRvUponReissue;
    private JABSPriceField txtCustomerReissuePrice;
    private JLabel lblEndRentDateMethod;
    private JABSOptionsComboBox cmbEndRentDateMethod;
    private JABSCheckBox cbMinResidualValueAmount;
    private JGenericPriceField minResValueAmountField;
    private JLabel lblDepreciationLossScheme;
    private ResidualValueSchemeComboBox cmbDepreciationLossScheme;
    private JButton btnPerReasonCode;
    private JPanel cardPanel;
    private CardLayout cardLayout;

    private JLabel lblCircInventory1;
    private JABSRentalQtysField dfCircInventory1;
    private JABSRadioButton rbFixedQty;
    private JABSRedisplayField txtFixedQty;
    private JABSRadioButton rbChangesPerWeek;
    private JABSCheckBox cbChargeOveruse1;
    private JABSCheckBox cbDelFreqRelatedPricing;
    private JABSCheckBox cbChargeWashesOnlyCOG1;
    private JABSCheckBox cbChargeWash;
    private ButtonGroup btnGroup1;

    private JABSCheckBox cbUserFixedNumbersOfWearers;
    private JABSRedisplayField txtNumberOfWearer;
    private JABSRedisplayField txtNumberOfChanges;
    private JLabel lblOfChanges;
    private JABSButton btnFixedWearersChanges;
    private PlpcFixedWearersDialog fixedWearersDialog;

    private ABSRBBtnGroup btnGroupInvBillingTypeBM2;

    private JABSRentalQtysField dfCircInventory2;
    private JABSRealQtyInCircField dfRealCirc;
    private JLabel lblChargeBasedOn2;
    private JABSRadioButton rbMinTurnArround;
    private JABSSpinField spMinTurnArround;
    private JABSRealTextField txtMinTurnAround;
    private JLabel lblPercentage2;
    private JLabel lblMinTurnAround;
    private JABSRadioButton rbMinQuantity;
    private JABSSpinField spMinQuantity;
    private JLabel lblCalcRentEvery;
    private JABSOptionsComboBox cmbCalcRentEvery;
    private JABSCheckBox cbAutoReplacementDifference;
    private JLabel lblChargeExcess;
    private ABSRBBtnGroup rbChargeExcess;
    private JABSCheckBox cbChargeLossForPool;
    private JLabel lblPriceUsage;
    private ABSRBBtnGroup rbPriceUsage;
    private ABSRBBtnGroup btnGroupInvBillingType;
    private JABSCheckBox cbChargeLossForNotReturnedPool;

    private JABSRentalQtysField dfCircInventory3;
    private JABSCheckBox cbChargeOveruse3;
    private JLabel lblAfterDeprecCharge;
    private JABSSpinField spAfterDeprecCharge;
    private JLabel lblPercentage3;
    private JLabel lblChargeWashesFor3;
    private JABSCheckBox cbChargeWashesOnlyCOG3;
    private JABSOptionsComboBox cmbChargeWashesFor3;
    private JABSCheckBox cbInvoiceFrequencyRelatedRentPrice;
    private JABSCheckBox cbInvWashBasedOnSoil;

    private JLabel lblAfterWeeks;
    private JLabel lblAfterDays;
    private JLabel lblAfterDaysBM2;
    private JLabel lblChargeRentNotReturned;
    private JABSSpinField spAfterWeeks;
    private JABSSpinField spAfterDays;
    private JABSSpinField spAfterDaysBM2;
    private JABSOptionsComboBox cmbChargeRentNotReturned;
    private JABSCheckBox cbFreeCleanChange;
    private boolean hasFreeCleanChange;

    private JLabel lblCircInventory4;
    private JABSRentalQtysField dfCircInventory4;
    private JLabel lblChargeWashesFor4;
    private JABSOptionsComboBox cmbChargeWashesFor4;
    private JLabel lblChargeWashesOnlyCOG4;
    private ABSRBBtnGroup btnChargeWashesOnlyCOG4;
    private JABSCheckBox cbChargeLossForNotReturnedPoolCOG4;
    private JLabel lblChargeLossForNotReturnedPoolCOG4;
    private JLabel lblAfterDaysCOG4;
    private JABSSpinField spAfterDaysCOG4;

    private JLabel lblRealQty;
    private JABSRadioButton rbRealQty5;
    private JABSRadioButton rbChangesPerWeek5;
    private JABSCheckBox cbChargeOveruse5;
    private JABSCheckBox cbChargeWashesOnlyCOG5;
    private JABSCheckBox cbReturnStockAllowed5;

    private JButton btnBuyOut;
    private JABSFaddingLabel titlePrices;
    /**
     * Transient like the listeners below; it is not part of the serialized form state and must be
     * rebuilt after restore.
     */
    private transient PricesContainer pricesContainer;
    private boolean matchExactCustomerFrequency = false;

    private JABSFaddingLabel titleLogistics;
    private JABSRadioButton rbDelayedEvenExchange;
    private JABSRadioButton rbFixedDeliveryScheme;
    private JABSCheckBox cbStraightEvenExchange;
    private JLabel lblInclude;
    private JABSCheckBox cbDeeDeliveryFrequency;
    private JLabel lblReturnMerchandise;
    private JABSOptionsComboBox cmbReturnMerchandise;
    private JABSCheckBox cbSeasonRelated;
    private SeasonTypeComboBox cmbSeasonType;
    private JLabel lblSeasonalRent;
    private JABSOptionsComboBox cmbSeasonalRent;
    private JABSCheckBox cbChargeRentInactive;

    private JLabel lblDeliveryScheme;
    private JABSRedisplayField txtDeliveryScheme;
    private DeliverySchemeComboBox cmbDeliveryScheme;
    private JLabel lblDeliveryDays;
    private JProductDeliveryDays dfAllWeek;
    private JButton btnDefineDeliveryQuantity;
    private JABSFaddingLabel titleNewLogistics;
    private JABSCheckBox cbSoilCounted;
    private JLabel lblSoilCountMethod;
    private JABSOptionsComboBox cmbSoilCountMethod;
    private JLabel lblOnSiteInventory;
    private JABSRentalQtysField dfOnSiteInventory;
    private JABSCheckBox cbCleanCounted;
    private JABSCheckBox cbOnSiteInventoryCount;
    private JABSCheckBox cbSRCChargeRent;

    private JABSFaddingLabel titleCustSpecificDefinition;
    private JABSCheckBox cbChargeResValueNewOnly;
    private JABSCheckBox cbCodeUniquely;
    private JButton btnViewUI;
    private JABSCheckBox cbAutomaticSales;
    private JABSCheckBox cbCustomerRelated;
    private JABSCheckBox cbAutoReplAfterLifeTime;
    private JABSCheckBox cbAllowSales;
    private JDialog uniqueItemsInquiryDlg;

    private JABSFaddingLabel titleInventoryControl;
    /**
     * Transient helper that ties the systematic replacement check box to its radio group; it has
     * to be recreated after deserialization.
     */
    private transient CBRBGroup cbrbSystematicReplacement;
    private JABSCheckBox cbSystematicReplacement;
    private ABSRBBtnGroup btnGroupSystematicReplacement;
    private JABSRealTextField dfPercOfSoilCount;
    private JABSRealTextField dfPercOfCircInv;
    private JABSNumberTextField dfFixedQtyInventory;
    private JABSRealTextField dfPercOfBilledQty;
    private JABSCheckBox cbDeliverReplaceQty;
    private JLabel lblCalculateEvery;
    private JABSOptionsComboBox cmbCalculateEvery;

    private JABSFaddingLabel titleCustSpecDef;
    private JLabel lblCode;
    private JABSStringTextField txtCode;
    private JLabel lblDescription;
    private JABSStringTextField txtDescription;
    private JLabel lblLocation;
    private JABSStringTextField txtLocation;
    private JABSCheckBox cbUniqueLocation;

    private JABSCheckBox cbSpecificBundleSize;
    private JABSSpinField spSpecificBundleSize;
    private JABSCheckBox cbMaxWashes;
    private JABSSpinField spMaxWashes;

    private JLabel lblAvgWeight;
    private JABSRealTextField dfAvgWeight;

    private JLabel lblQtyFreeOfCharge;
    private JABSSpinField spQtyFreeOfCharge;
    private ABSRBBtnGroup btnGroupFreeOfChargeFreqency;
    private JLabel lblEmblemTemplate;
    private EmblemTemplateComboBox cmbEmblemTemplate;
    private JButton btnConnectTmpToWearer;

    private JLabel lblBulkPutUp;
    private JABSCheckBox cbBulkPutUp;
    private JABSOptionsComboBox cmbBulkPutUp;
    private JABSCheckBox cbWashingProcess;
    private JLabel lblWashingProcess;
    private WashingProcessComboBox cmbWashingProcess;
    private JABSCheckBox cbFinishingCode;
    private JLabel lblFinishingCode;
    private FinishingCodeComboBox cmbFinishingCode;
    private JLabel lblWashesSpecialTreatment1;
    private JABSCheckBox cbWashesSpecialTreatment;
    private JABSSpinField spWashesSpecialTreatment;
    private JLabel lblWashesSpecialTreatment2;
    private JLabel lblSalesPerson;
    private JABSEmployeeSearchField srfSalesPerson;
    private JABSCheckBox cbCommissionPayable;
    private JLabel lblSalesEmployee2;
    private JABSEmployeeSearchField srfSalesEmployee2;
    private JButton btnCustomLogoMatDetails;
    private MatOrderingInfoDialog dialogMatOrderingInfo;
    private JLabel lblValueWearerBudget;
    private JLabel lblPoints;
    private JABSSpinField spValueWearerBudget;
    private JABSCheckBox cbAllowModificationsForSales;
    private JABSCheckBox cbAllowModificationsForRent;
    private int noOfWashesNoCheckpoint;
    private int deliveryQtyMessage;

    private JLabel lblNoOfWashesNoCheckPoint2;
    private JABSSpinField spNoOfWashesNoCheckPoint;
    private JABSCheckBox cbBypassCheckpoint;
    /**
     * Holds the setting that decides whether a default supplier may be defined here; it governs
     * cbDefaultSupplier and srfDefaultSupplier.
     */
    private int settingDEFINEDEFAULTSUPPLIERPLPC;
    private JABSCheckBox cbDefaultSupplier;
    /**
     * Package visible so other forms in this package can reach the supplier field.
     */
    JABSSupplierExternalField srfDefaultSupplier;
    private JABSFaddingLabel titleBudgetControl;
    private JLabel lblBudgetControl;
    private JABSCheckBox cbBudgetRelevant;
    private JLabel lblcostReportingPrice;
    private JABSRealTextField totalPriceRedisplayInPLPC;
    private JButton costReportingButton;
    private CustomerCostReportPriceDialog costReportingDialog;

    private JLabel lblEANNumber;
    private JABSRedisplayField txtILNNumber;
    private JABSStringTextField dfEANNumber;
    /**
     * Protected so subclasses can show the check digit that goes with the EAN number.
     */
    protected JABSRedisplayField dfCheckDigit;

    private BusinessUnit bu;

    private JLabel lblNANNumber;
    private JABSNumberTextField txtNANNumber;

    private JABSFaddingLabel titleLostReason;
    private JLabel lblGainReason;
    private GainLostReasonComboBox cmbGainReason;
    private JLabel lblGainFrom;
    private CompetitorComboBox cmbGainCompetitor;
    private JLabel lblLostReason;
    private GainLostReasonComboBox cmbLostReason;
    private JLabel lblLostFrom;
    private CompetitorComboBox cmbLostCompetitor;

    private JABSFaddingLabel titleDepositStock;
    private JABSCheckBox cbAllowDepositStock;
    private JLabel lblDepositStockLocation;
    private JABSStringTextField txtDepositStockLocation;
    private JLabel lblDepositStockChargePerc;
    private JABSRealTextField dfDepositStockChargePerc;
    private JLabel lblDepositStockChargePerc2;

    private JLabel lblCalculatedRentPriceCurrency;
    private JABSRedisplayField txtCalculatedRentPrice;

    private JABSFaddingLabel titleSpecial;
    private JABSCheckBox cbAllowToReplace;
    private JLabel lblSortAddress;
    private JABSStringTextField txtSortAddress;
    private JLabel lblRemark;
    private JABSStringTextField txtRemark;
    private JLabel lblImageCare;
    private ImageCareField cmbImageCare;

    private ABSRBBtnGroup btnGroupBudgetUsage;

    private JLabel lblBudgetUsage;
    private CustomerBudgetDefinitionComboBox cmbCustomerBudgetDef;
    private JABSExternalField srfCustomerBudgetDefinition;

    private boolean hasSelfPayingClients;
    private JLabel lblSelfPayment;
    private ABSRBBtnGroup rbSelfPayment;

    private JABSCheckBox cbGDImportRelevant;

    private JABSFaddingLabel titleProductConversion;
    private JABSCheckBox cbConvert;
    private JLabel lblDestProduct;
    private JABSRedisplayField txtDestProduct;
    private JLabel lblSizeType;
    private JABSRedisplayField txtSizeType;
    private JLabel lblConversionStartDate;
    private JABSDateField dfConversionStartDate;
    private ConversionTable conversionTable;

    private JABSFaddingLabel titleRaggedItemActions;
    private JLabel lblRaggedItemAction;
    private JABSOptionsComboBox cmbRaggedItemAction;

    private ABSGridBagPanel panelGeneral;

    /**
     * -1 means no billing method has been seen yet, so the first real selection always counts as a
     * change.
     */
    private int lastBillingMethod = -1;

    /**
     * All listeners are transient; they are not serialized and have to be registered again when
     * the form is rebuilt.
     */
    private transient MyItemListener myItemListener;
    private transient MyPropertyChangeListener rbGroupListener;
    private transient MyCBListener cbListener;
    private transient MyProductListener myProductListener;
    private transient MyProductActionListener myProductActionListener;
    private transient MySizeFinishingMethodListener mySizeFinishingMethodListener;
    private transient ViewDeliveryQuantitiesListener myViewDeliveryQtysListener;
    private JABSCheckBox cbSpecificFillPercentage;
	private JABSSpinField spSpecificFillPercentage;
	private JLabel lblPercent;
	private transient ChargeWashesRBGroup chargeWashesRBGroup;

}
