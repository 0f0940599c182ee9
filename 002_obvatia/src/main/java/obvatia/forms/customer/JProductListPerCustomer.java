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
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.customer.Day;
import obvatia.bl.garment.StockRoom;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.product.SubcontractorComboBox;
import obvatia.forms.product.TreatmentsPerSubcontractorComboBox;
import obvatia.models.customer.RentalQtysTableModel;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JFlexComponent;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Activity;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.product.DTOProduct;
import obvatia.util.ABSUtil;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JOptionPane;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.WashingProcess;
import obvatia.models.customer.GenericRentPriceTableModel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.PlpcFixedWearers;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.product.Subcontractor;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.plant.Employee;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.button.JABSOKButton;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.forms.garment.JABSPriceTable;
import obvatia.models.customer.ProductListPerCustomerTableModel;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import javax.swing.SwingConstants;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.border.EmptyBorder;
import obvatia.util.ABSStyleProperties;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import obvatia.models.customer.ProductListPerCustomerResidentialTableModel;
import javax.swing.UIManager;
import obvatia.bl.customer.CustomerCode;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JTabbedPane;
import javax.swing.JScrollPane;
import obvatia.bl.customer.MarketSegment;
import javax.swing.event.TableModelEvent;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.forms.scan.UniqueItemsInquiryForm;
import java.awt.Cursor;
import javax.swing.BorderFactory;
import obvatia.forms.billing.RouteAssistantTransactionListTable;
import obvatia.bl.customer.EDIFactNumber;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.models.customer.SDLPerPLPDPTableModel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.JGenerationProgress;
import java.rmi.RemoteException;
import java.util.Calendar;
import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.sql.Timestamp;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSDataField;
import java.awt.Component;
import java.util.Collections;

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

	private ProductListPerCustomer parentPLPC = new ProductListPerCustomer();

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
	/** The rental quantities of the only distribution point of the customer, for a new line. */
	private ProductListPerDistributionPoint defaultPLPDP;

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

    /**
	 * Constructor
	 */
	public JProductListPerCustomer() 
	{
		super();
		// Keeps a reference to the form itself for use inside the inner listener classes, where
		// this names the listener.
		thisObj = this;
		try {
			// Reads the full business unit from the application server. If that call fails, the
			// unit cached in the session settings is used instead and the error is only logged, so
			// the form still opens.
			bu = (BusinessUnit) ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitInfo(ABSSettings.getCurrentBusinessUnit().getID());
		}
		catch (Exception ex) {
			bu = ABSSettings.getCurrentBusinessUnit();
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		allowPasteEndDate = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWPASTENDDATE");
		percAfterDepreciation = ProxyAppServer.getInstance().getFloatSettingValue(
			"PERCAFTERDEPRECIATION").intValue();
		// The value counts as fixed only when the setting is not used as its default, so a stored
		// value that equals the default still counts as not fixed.
		percAfterDepreciationFixedValue = !(ProxyAppServer.getInstance().isSettingUsedAsDefault("PERCAFTERDEPRECIATION"));
		replacementMethod = ProxyAppServer.getInstance().getIntegerSettingValue("REPLACEMENTMETHOD");
		srcFrequency = ProxyAppServer.getInstance().getIntegerSettingValue("SRCFREQUENCY");
		deliveryDaysUS = ProxyAppServer.getInstance().getBooleanSettingValue("DELIVERYDAYS_US"); 
		
		//Read setting for on-site inventory count
		defaultOnSiteInventoryCount = ProxyAppServer.getInstance().getBooleanSettingValue("DEFAULTONSITEINVCOUNT");
		settingKeepSalesPerson = ProxyAppServer.getInstance().getBooleanSettingValue("KEEPSALESPERSON");
		packWarning = ProxyAppServer.getInstance().getBooleanSettingValue("PACKWARNING");
		try
        {
            // Each module check is wrapped on its own. A failing check switches off only that
            // module and leaves the others as read.
            washChangesPerWeekModuleActive
            = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHCHANGESPERWEEK");
        }
		catch (Exception ex)
		{
	        washChangesPerWeekModuleActive = false;
		}
		try
		{
			// If reading UNDERUSEMETHOD fails, underUseMethod keeps its initial value of 1, which
			// selects rent calculation option 3 when under use is active.
			underUseMethod = ProxyAppServer.getInstance().getIntegerSettingValue("UNDERUSEMETHOD");	
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		try
        {
            hasBM2Excess
            = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS"); 
        }
		catch (Exception ex)
		{
	        hasBM2Excess = false;
		}
		try
        {
            hasLossForPool
            = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL"); 
        }
		catch (Exception ex)
		{
	        hasLossForPool = false;
		}
		try
		{
			// If the lookup fails, sizeStar stays 0 and the error is only logged.
			sizeStar = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("SIZEDEFINITION",
            		"CODE", "SIZEDEFINITION_ID", "*");
		}
		catch (ServerArchipelException e)
		{
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		
		allowFreqRelatedPrice = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWFREQRELATEDPRICE");
		
		// The current object must be set before any listener is attached, so that no listener
		// fires against an empty form while the fields are filled.
		setCurrentObject(new ProductListPerCustomer());

		myProductListener = new MyProductListener();
		myProductActionListener = new MyProductActionListener();
		srfProduct.addPropertyChangeListener(myProductListener);
		cmbProduct.addActionListener(myProductActionListener);

		mySizeFinishingMethodListener = new MySizeFinishingMethodListener();
		cmbSizeDefinition.addItemListener(mySizeFinishingMethodListener);
		cmbFinishingMethod.addItemListener(mySizeFinishingMethodListener);
		
		rbGroupListener = new MyPropertyChangeListener();
		btnGroupSystematicReplacement.addPropertyChangeListener(rbGroupListener);
		// The auto-soil controls are wired only when the setting holds a value, or when it is 0
		// and 0 is its default. The null checks cover forms where these controls are not built.
		if (autoSoilSystemSetting != 0
				|| (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) 
		{
			if (btnGroupAutoSoil != null)
			{
				btnGroupAutoSoil.addPropertyChangeListener(rbGroupListener);			
			}				
			if (dfAutoSoilPercentage != null)
			{
				dfAutoSoilPercentage.addPropertyChangeListener(rbGroupListener);
			}
		}                                                                         

		btnGroupInvBillingType.addPropertyChangeListener(rbGroupListener);
		btnGroupInvBillingTypeBM2.addPropertyChangeListener(rbGroupListener);
		// The price usage and service cost groups can be absent, so a listener is added only when
		// the group exists.
		if (rbPriceUsage != null) 
		{
			rbPriceUsage.addPropertyChangeListener(this.rbGroupListener);						
		}
		if (rbChargeServiceCosts != null) 
		{
			rbChargeServiceCosts.addPropertyChangeListener(this.rbGroupListener);						
		}
		cmbSoilCountMethod.addPropertyChangeListener(this.rbGroupListener); 
		
		cbListener = new MyCBListener();
		cbDeliverReplaceQty.addItemListener(cbListener);
		cbSpecificBundleSize.addItemListener(cbListener);
		// With a treatment check active, max washes, special treatment washes and, unless
		// multi-plant or cleanroom batches apply, the washing process are not wired. In that case
		// the treatment check scheme takes their place.
		if (useTreatmentCheck == 0) {
			cbMaxWashes.addItemListener(cbListener);                                     
		}
		cbSoilCounted.addItemListener(cbListener);                
		if (hasRelatedLoanBilling)
		{
			cbAllowSales.addItemListener(cbListener);
		}
		cbSystematicReplacement.addItemListener(cbListener);
		cbBulkPutUp.addItemListener(cbListener);
		if (useTreatmentCheck == 0
		    || hasMULTIPLANTSETTING
		    || hasCleanroomBatches)
		{
			cbWashingProcess.addItemListener(cbListener);
		}
		if (useTreatmentCheck != 0)
		{
			cbTreatmentCheckScheme.addItemListener(cbListener);
		}
		if (hasCleanroomBatches)
		{
			cbSterilisationRequired.addItemListener(cbListener);
		}
		if (hasORS)
		{
			cbDeliveryLabelLayout.addItemListener(cbListener);
		}
		cbFinishingCode.addItemListener(cbListener); 
		if (useTreatmentCheck == 0) {
		    cbWashesSpecialTreatment.addItemListener(cbListener);
		}
		cbSeasonRelated.addItemListener(cbListener);
		cbDelFreqRelatedPricing.addItemListener(cbListener);
		cbStraightEvenExchange.addItemListener(cbListener);  
		cbAllowDepositStock.addItemListener(cbListener);  
		cbCodeUniquely.addItemListener(cbListener);  
		cbChargeWashesOnlyCOG1.addItemListener(cbListener);
		cbChargeWash.addItemListener(cbListener);                  
        cbChargeWashesOnlyCOG3.addItemListener(cbListener);                  	       
        btnChargeWashesOnlyCOG4.addPropertyChangeListener(this.rbGroupListener);               
        cbChargeWashesOnlyCOG5.addItemListener(cbListener);
		cbAutoReplacementDifference.addItemListener(cbListener);   
		cbInvoiceFrequencyRelatedRentPrice.addItemListener(cbListener);
        cbChargeLossForNotReturnedPool.addItemListener(cbListener);
                cbUserFixedNumbersOfWearers.addItemListener(cbListener);
		// All billing method related controls share one item listener, so the order they are
		// registered in does not matter for dispatch.
		myItemListener = new MyItemListener();
		cmbBillingMethod.addItemListener(myItemListener);
		rbFixedQty.addItemListener(myItemListener);
		rbChangesPerWeek.addItemListener(myItemListener);
		rbRealQty5.addItemListener(myItemListener);
		rbChangesPerWeek5.addItemListener(myItemListener);		
		rbMinTurnArround.addItemListener(myItemListener);
		rbMinQuantity.addItemListener(myItemListener);

        rbDelayedEvenExchange.addItemListener(myItemListener);
        rbFixedDeliveryScheme.addItemListener(myItemListener);
        cmbSeasonType.addItemListener(myItemListener);    
        cmbReturnMerchandise.addItemListener(myItemListener);
        cmbDeliveryScheme.addItemListener(myItemListener);        
        cmbCalcRentEvery.addItemListener(myItemListener);
        if (hasCleanroomBatches) {
			cmbSubcontractor.addItemListener(myItemListener);            
        } 
        myViewDeliveryQtysListener = new ViewDeliveryQuantitiesListener();
		btnDefineDeliveryQuantity.addActionListener(myViewDeliveryQtysListener);
		
		spQtyFreeOfCharge.addChangeListener(new MyValueChangeListener());
		
		MyDateListener dateListener = new MyDateListener();
		dfStartDate.addDateChangeListener(dateListener);
		dfEndDate.addDateChangeListener(dateListener);
		
		// The form listens to the shared delivery history model, which is reached through
		// getInstance. The listener is added here, and every form instance that is created adds
		// itself once more.
		StandardDeliveryHistoryTableModel.getInstance().addTableModelListener(this);

		// Option 1 is shown with BM2 excess, without under use, or with under use methods 2 or 4.
		// Option 3 is shown only with under use methods 1 or 3, and options 2, 4 and 5 only
		// without under use. For example, with under use and method 3, only option 3 stays
		// visible.
		cmbCalcRentEvery.setOptionVisible(1, (hasBM2Excess || !hasUnderUse || (hasUnderUse && (underUseMethod == UNDERUSEMETHOD_UK || underUseMethod == UNDERUSEMETHOD_GARM_LINEN))));
		cmbCalcRentEvery.setOptionVisible(2, !hasUnderUse);
		cmbCalcRentEvery.setOptionVisible(3, (hasUnderUse && (underUseMethod == UNDERUSEMETHOD_MONTHLY || underUseMethod == UNDERUSEMETHOD_MONTHLY_COMBINED)));  
		cmbCalcRentEvery.setOptionVisible(4, !hasUnderUse);
        cmbCalcRentEvery.setOptionVisible(5, !hasUnderUse);		

       
        // The BM2 invoice billing type group can be used only with under use method 4. The rent
        // calculation interval is locked for method 4 and whenever BM2 excess is active.
        btnGroupInvBillingTypeBM2.setEnabled(underUseMethod == UNDERUSEMETHOD_GARM_LINEN);
        cmbCalcRentEvery.setEnabled(!hasBM2Excess && underUseMethod != UNDERUSEMETHOD_GARM_LINEN);
        
		// The sales person is hidden and made optional unless one of two things holds: the
		// salesperson is kept, or it comes from the zip code.
		if (!(settingKeepSalesPerson || hasZipSalesEmployee)) {
	        lblSalesPerson.setVisible(false);
	        srfSalesPerson.setVisible(false);   
		    srfSalesPerson.setNotNull(false);
		}  		
		// Commission extension 1 overrides the hiding above. The sales person becomes visible and
		// mandatory again, together with the commission payable flag and end date label.
		if (hasCommission && commissionExtension == 1) {
		    lblSalesPerson.setVisible(true);
		    srfSalesPerson.setVisible(true);
	        srfSalesPerson.setNotNull(true);
	        cbCommissionPayable.setVisible(true);
		    lblCommissionEndDate.setVisible(true);
		}
		// The value is reset before reading, so a failed read leaves mandatory prices switched off
		// (0) rather than holding a stale value.
		mandatoryPrices = 0;					
		try {
			mandatoryPrices = ProxyAppServer.getInstance().getIntegerSettingValue("MANDATORYPRICE");		 
		}
		catch (Exception e) {
			ExceptionHandler.handle(e); 
		} 
        // Default values are applied last, after all listeners are attached. As a result, the
        // defaulting runs through the registered listeners.
        cbrbSystematicReplacement.setDefaultValue(replacementMethod);
        if (autoSoilSystemSetting != 0
        		|| (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
        	cbrbAutoSoil.setDefaultValue(autoSoilSystemSetting);
        }					
	}

    /**
     * Copies the product, finishing method, size definition, emblem template, sales persons and
     * residual value scheme of the given entry into their DTO fields, using the current language
     * for descriptions. Each part is filled only when its business object is present; absent parts
     * leave the DTO field as it was. The same object is returned.
     */
    private ProductListPerCustomer setDTO(ProductListPerCustomer plpc) {
        if (plpc.getProduct() != null) {
            plpc.setDTOProduct(new DTOProduct(plpc.getProduct().getID(),
                    plpc.getProduct().getCode(), plpc.getProduct().getDescription(ABSSettings.getCurrentLanguage()),
                    plpc.getProduct().getTypeOfMerchandise(), plpc.getProduct().isPack(), plpc.getProduct().isModel()));

            if (plpc.getProduct().getColor() != null) {
                // A color without a code is reloaded through the product manager before the DTO is
                // built; if that load throws, the exception is dropped and the DTO is built from
                // the color as it stands.
                if (plpc.getProduct().getColor().getCode() == null
                        || plpc.getProduct().getColor().getCode().equals("")) {
                    try {
                        plpc.getProduct().setColor((obvatia.bl.product.Color) ProxyAppServer.getInstance().getProductMgr().
                                genericLoad(plpc.getProduct().getColor().getID(), obvatia.bl.product.Color.class));
                    } catch (Exception ex) {
                        ex.toString();
                    }
                }

                plpc.getDTOProduct().setDTOColor(new DTOCodeDesc(plpc.getProduct().getColor().getID(),
                        plpc.getProduct().getColor().getCode(),
                        plpc.getProduct().getColor().getDescription(ABSSettings.getCurrentLanguage())));

                // The activity is resolved only once: a DTO that already has one skips the extra
                // contract and product loads. The reload also copies the product group and default
                // stockroom onto the given entry, so they come from the stored entry rather than
                // the edited one.
                if (plpc.getDTOProduct().getDTOActivity() == null) {
                    try {
                        ProductListPerCustomer plc = (ProductListPerCustomer) ProxyAppServer.getInstance().
                                getContractMgr().genericLoad(plpc.getID(), ProductListPerCustomer.class);
                        plpc.getProduct().setProductGroup(plc.getProduct().getProductGroup());
                        plpc.setDefaultStockroom(plc.getDefaultStockroom());

                        Activity ac = (Activity) ProxyAppServer.getInstance().getProductMgr().
                                genericLoad(plpc.getProduct().getProductGroup().getActivity().getID(),
                                        Activity.class);
                        // Any failure here goes to the exception handler and leaves the activity
                        // DTO unset, so a later call tries again.
                        plpc.getDTOProduct().setDTOActivity(new DTOCodeDesc(ac.getID(), ac.getCode(),
                                ac.getDescription(ABSSettings.getCurrentLanguage())));
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                }
            }
        }

        if (plpc.getFinishingMethod() != null) {
            // A finishing method without its own color is shown with "FFFFFF".
            plpc.setDTOFinMethod(new DTOFinishingMethodCodeDesc(plpc.getFinishingMethod().getID(),
                    plpc.getFinishingMethod().getCode(),
                    plpc.getFinishingMethod().getDescription(ABSSettings.getCurrentLanguage()),
                    (plpc.getFinishingMethod().getColor() != null ? plpc.getFinishingMethod().getColor() : "FFFFFF")));
        }

        if (plpc.getSizeDefinition() != null) {
            plpc.setDTOSizeDefinition(new DTOCodeDesc(plpc.getSizeDefinition().getID(),
                    plpc.getSizeDefinition().getCode(),
                    plpc.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage())));
        }

        if (plpc.getEmblemTemplate() != null) {
            plpc.setDTOEmblemTemplate(new DTOCodeDesc(plpc.getEmblemTemplate().getID(),
                    plpc.getEmblemTemplate().getCode(),
                    plpc.getEmblemTemplate().getDescription()));
        }

        if (plpc.getSalesPerson() != null) {
            plpc.setDTOSalesPerson(new DTONumber(plpc.getSalesPerson().getID(),
                    plpc.getSalesPerson().getEmployeeNumber(),
                    plpc.getSalesPerson().getName()));
        }

        if (plpc.getSalesEmployee2() != null) {
            plpc.setDTOSalesEmployee2(new DTONumber(plpc.getSalesEmployee2().getID(),
                    plpc.getSalesEmployee2().getEmployeeNumber(),
                    plpc.getSalesEmployee2().getName()));
        }

        if (plpc.getResidualValueScheme() != null) {
            plpc.setDTOResidualValueScheme(new DTOCodeDesc(plpc.getResidualValueScheme().getID(),
                    plpc.getResidualValueScheme().getCode(),
                    plpc.getResidualValueScheme().getDescription(ABSSettings.getCurrentLanguage())));
        }
        return plpc;
    }

    @Override
    public PersistentObject load(long id) throws Exception {
        ProductListPerCustomer plc = (ProductListPerCustomer) ProxyAppServer.getInstance().getContractMgr().
                genericLoad(id, ProductListPerCustomer.class);

        // A missing product or finishing method counts as inactive.
        plc.setProductActive(plc.getProduct() != null ? plc.getProduct().isActive() : false);
        plc.setFinishingMethodActive(plc.getFinishingMethod() != null ? plc.getFinishingMethod().isActive() : false);

        if ((plc.getFinishingMethod() != null) && (plc.getProduct() != null)) {
            plc.getFinishingMethod().setProductFinishingMethodDefined(
                    ProxyAppServer.getInstance().getProductMgr().existsProductFinishingMethod(
                    plc.getProduct().getID(), plc.getFinishingMethod().getID()));
        }

        if ((plc.getSizeDefinition() != null) && (plc.getProduct() != null)) {
            plc.getSizeDefinition().setProductSizeDefined(
                    ProxyAppServer.getInstance().getProductMgr().existsProductSize(
                    plc.getProduct().getID(), plc.getSizeDefinition().getID()));
        }

        if (plc.getProductConversion() != null) {
            // Accesses the product conversion; the returned value is not used
            plc.getProductConversion().getStartDate();
        }

        // Remember the previous location and end date
        prevLoc = plc.getLocation();

        // The previous end date is a copy, and an open-ended entry is treated as ending on the
        // system's maximum date, so it can later be compared with an edited end date without a
        // null check.
        prevPLPCEndDate = (plc.getDateInactive() != null ? new Date(plc.getDateInactive().getTime()) : ABSUtil.getABSMaxDate());

        // The budget definition lookup only runs when one of these features is on; otherwise the
        // flag keeps its earlier value.
        if (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI) {
            existsCustomerBudgetDef = ProxyAppServer.getInstance().getCustomerMgr().
                    existsCustomerBudgetDefForCust(plc.getCustomer().getID(),
                    ABSUtil.fromDateToLong(plc.getDateActive()), ABSUtil.fromDateToLong(plc.getDateInactive()));
        }

        plc = setDTO(plc);
        return plc;
    }

    @Override
    public void store() throws Exception {
        if (hasEdiFakt && bu.getILNNumber() == 0l) {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgILNOfBussinesUnit"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        }

        ProductListPerCustomer plc = (ProductListPerCustomer) getCurrentObject();
        // DTOs are rebuilt only in modes 1 and 2.
        if ((getMode() == 1) || (getMode() == 2)) {
            plc = setDTO(plc);
        }

        // A rent business unit without an ID is treated as none
        if (plc.getRentBusinessUnit() != null && plc.getRentBusinessUnit().getID() == 0l) {
            plc.setRentBusinessUnit(null);
            ((ProductListPerCustomer) getCurrentObject()).setRentBusinessUnit(null);
        }

        // The update is sent with the form's current object, not the local reference; both point
        // to the same entry unless setDTO returned a different one.
        ProxyAppServer.getInstance().getContractMgr().updateProductListPerCustomer(
                (ProductListPerCustomer) getCurrentObject(), updateUnderlyingSDLEndDate, quitMat);

        // Refreshed after the update so the cost report price reflects today's date and the stored
        // prices.
        plc.setActualCostReportPrice((CustomerCostReportPrice) ProxyAppServer.getInstance().getContractMgr().getActualPriceForPLPC(plc.getID(),
                ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));
        if (hasCustomerProductConversion) //remove productconversion if hasCustomerProductConversion is true
        {
            plc.setProductConversion(null);
        }

        // Charge excess changes are sent only after the entry itself is saved, and the pending
        // list is cleared so the same changes are not sent twice.
        if (hasBM2Excess && forUpdateChargeExcess != null && forUpdateChargeExcess.size() > 0) {
            ProxyAppServer.getInstance().getContractMgr().updateChargeExcess(plc.getChargeExcess(),
                    forUpdateChargeExcess);
            forUpdateChargeExcess = null;
        }
    }

    @Override
    public void create() throws Exception {
        ProductListPerCustomer plpc1 = (ProductListPerCustomer) getCurrentObject();
        ProductListPerCustomer plc = (ProductListPerCustomer) pricesContainer.getParentPO();
        plpc1.setAllPrices(2, plc.getAllPrices(2));
        plpc1.setAllPrices(1, plc.getAllPrices(1));
        plpc1.setAllPrices(3, plc.getAllPrices(3));
        plpc1.setAllPrices(4, plc.getAllPrices(4));
        plpc1.setAllDiscounts(2, plc.getAllDiscounts(2));
        plpc1.setAllDiscounts(1, plc.getAllDiscounts(1));
        plpc1.setCurrentPrice(2,
                plc.getCurrentPrice(2));
        plpc1.setCurrentPrice(1,
                plc.getCurrentPrice(1));
        plpc1.setCurrentPrice(3,
                plc.getCurrentPrice(3));
        plpc1.setCurrentPrice(4,
                plc.getCurrentPrice(4));
        plpc1.setCurrentPrice(9,
                plc.getCurrentPrice(9));
        plpc1.setAllPrices(104, plc.getAllPrices(104));
        plpc1.setCurrentPrice(104, plc.getCurrentPrice(104));

        plpc1.setAllPrices(105, plc.getAllPrices(105));
        plpc1.setCurrentPrice(105, plc.getCurrentPrice(105));

        plpc1.setAllChangePerWeekCurrentPrices(plc.getAllChangePerWeekCurrentPrices());

        plpc1.setCurrentDiscount(2,
                plc.getCurrentDiscount(2));
        plpc1.setCurrentDiscount(1,
                plc.getCurrentDiscount(1));

        // Additional costs
        plpc1.setAllPrices(101, txtCustomerServiceCostsPrice.getAllPrices());
        plpc1.setAllPrices(107, txtCustomerReissuePrice.getAllPrices());

        plpc1.setAllPrices(108, plc.getAllPrices(108));
        plpc1.setCurrentPrice(108, plc.getCurrentPrice(108));

        // Standard delivery lines from the UI
        ArrayList sdLines = StandardDeliveryHistoryTableModel.getInstance().getDataArray();
        /*
         * Only used when there is a single distribution point.
         */
        if ((getMode() != 2) && (noOfConsPoints == 1)) {
            //Retrieving possible PLPDP DistributionPoint;
            if (StandardDeliveryHistoryTableModel.getInstance().getRowCount() == 0) {
                // When no delivery line was entered, the customer's first standard delivery is
                // used; a customer without any is refused with this exception and nothing is
                // stored.
                List<StandardDelivery> bl = ProxyAppServer.getInstance().getContractMgr().
                        getAllStandardDeliverysPerCustomer(cust.getID(), false);
                if (bl == null || bl.isEmpty()) {
                    throw new NullPointerException(res.getString("There_are_no_Standard"));
                }
                ProductListPerDistributionPoint plpdp = null;
                if (rentalQtysTableModel != null) {
                    plpdp = (ProductListPerDistributionPoint) rentalQtysTableModel.getObjectAt(0);
                }
                // A line is added only when there are rental quantity adjustments; otherwise the
                // entry is created without a delivery line.
                if (plpdp != null && plpdp.getAllRentalQuantitiesAdjustment() != null
                        && plpdp.getAllRentalQuantitiesAdjustment().size() != 0) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine();
                    plpdp.setProduct(plpc1.getProduct());
                    plpdp.setSizeDefinition(plpc1.getSizeDefinition());
                    plpdp.setFinishingMethod(plpc1.getFinishingMethod());
                    sdl.setProductListPerDistrPoint(plpdp);
                    sdl.setDateActive(plpc1.getDateActive());
                    sdl.setDateInactive(plpc1.getDateInactive());
                    sdl.setStandardDelivery(bl.get(0));
                    if (sdLines == null) {
                        sdLines = new ArrayList();
                    }
                    sdLines.add(sdl);
                }
            } else {
                ProductListPerDistributionPoint plpdp = null;
                if (rentalQtysTableModel != null) {
                    plpdp = (ProductListPerDistributionPoint) rentalQtysTableModel.getObjectAt(0);
                }
                if (plpdp != null && sdLines != null && sdLines.size() != 0
                        && plpdp.getAllRentalQuantitiesAdjustment() != null
                        && plpdp.getAllRentalQuantitiesAdjustment().size() != 0) {
                    // When lines already exist, only the first one gets the adjustments from the
                    // rental quantities table.
                    StandardDeliveryLine sdl = (StandardDeliveryLine) sdLines.get(0);
                    sdl.getProductListPerDistrPoint().setAllRentalQuantitiesAdjustment(plpdp.getAllRentalQuantitiesAdjustment());
                }
            }
        }

        //For MatOrderingInfo (custom logo materials)
        MatOrderingInfo matinfo = null;
        if (dialogMatOrderingInfo != null) {
            matinfo = dialogMatOrderingInfo.getMatInfo();
            // Material ordering info goes with the entry only when the custom logo button is shown
            // and the mode is not 2; in every other case null is sent.
            if ((matinfo != null)
                    && (getMode() != 2) && (btnCustomLogoMatDetails.isVisible())) {
                matinfo.setProductListPerCustomer(plpc1);
            } else {
                matinfo = null;
            }
        }

        // Product and finishing method must both be set here; a null one throws before anything is
        // stored.
        plpc1.setProductActive(plpc1.getProduct().isActive());
        plpc1.setFinishingMethodActive(plpc1.getFinishingMethod().isActive());

        // Entry, delivery lines and material info are added in one call; -1 is passed when there
        // is no route assistant transaction.
        plpc1.setID(ProxyAppServer.getInstance().getContractMgr().addProductListPerCustomerAndSDL(
                plpc1, sdLines, matinfo, (routeAssistantTrans != null ? routeAssistantTrans.getID() : -1)));

        plpc1.setActualCostReportPrice(((CustomerCostReportPrice) ProxyAppServer.getInstance().getContractMgr().getActualPriceForPLPC(plpc1.getID(),
                ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())))));

        // The charge excess is read from the prices container's parent, not from the new entry.
        if (hasBM2Excess && forUpdateChargeExcess != null && forUpdateChargeExcess.size() > 0) {
            ProxyAppServer.getInstance().getContractMgr().updateChargeExcess(plc.getChargeExcess(),
                    forUpdateChargeExcess);
            forUpdateChargeExcess = null;
        }

        plpc1 = setDTO(plpc1);
    }

    public void setPLPCID(long plpcID) {
    }

    public void remove() throws Exception {
        ProxyAppServer.getInstance().getContractMgr().deleteProductListPerCustomer(
                getCurrentObject().getID());
    }

    /**
     * The prices are shown with the currency's number of decimals. Price groups 1, 2 and 4 use one
     * label for changes per week, all other groups the second label.
     */
    public void setPriceSettings(int grSpec, Currency currency,
            Hashtable pricePriorities, Hashtable discountPriorities) {
        pricesContainer.setSettings(grSpec, currency.getDecimals(), pricePriorities, discountPriorities);
        titlePrices.setText(res.getString("titlePrices_Text")
                + currency.getCode() + res.getString("titlePrices_Text1"));
        if ((grSpec == 1)
                || (grSpec == 2)
                || (grSpec == 4)) {
            rbChangesPerWeek.setText(res.getString("trbChangesPerWeek_Text"));
        } else {
            rbChangesPerWeek.setText(res.getString("trbChangesPerWeek_Text1"));
        }
    }

    //If there is just one billing method, it is selected
    //and set on the object
    private void setBillingMethodDefault(ProductListPerCustomer plc) {
        // Runs only in mode 1, and only when a billing method is already selected and the combo
        // holds exactly one option, so a user choice among several is never overwritten.
        if (getMode() == 1
                && cmbBillingMethod.getSelectedItem() != null
                && ((IABSTableModel) cmbBillingMethod.getModel()).getDataArray().size() == 1) {
            cmbBillingMethod.setSelectedIndex(0);
            plc.setBillingMethod(cmbBillingMethod.getSelectedOption());
            ((ProductListPerCustomer) getObject()).setBillingMethod(cmbBillingMethod.getSelectedOption());
        }
        // Billing method option 3 enables the first invoice billing type option; this method never
        // disables it again.
        if (getMode() == 1 && cmbBillingMethod.getSelectedOption() == 3) {
            btnGroupInvBillingType.setOptionEnabled(0, true);
        }
    }

	/**
	 *	Shows the given product list per customer on the screen.
	 *	@param po the product list per customer to show.
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		// Stays true until near the end so listeners can tell the fields are being filled from the
		// record, not by the user.
		fetchRecord = true;
		if (dialogMatOrderingInfo != null) {
			dialogMatOrderingInfo.actionDestroy();
			dialogMatOrderingInfo.dispose();
		}
		Date currDate = new Date(System.currentTimeMillis());
		//disable components that should be disabled initially
		dfPercOfSoilCount.setEnabled(false);
		dfPercOfCircInv.setEnabled(false);
		dfFixedQtyInventory.setEnabled(false);
		if(hasRAS){
			dfPercOfBilledQty.setEnabled(false);
		}
		cbDeliverReplaceQty.setEnabled(false);
		cmbCalculateEvery.setEnabled(false);
		rbFixedDeliveryScheme.setEnabled(false);
		cmbSoilCountMethod.setEnabled(false);

		if (getMode() == 1)
		{
			cmbSizeDefinition.removeAllItems();
			cmbFinishingMethod.removeAllItems();
		}
		if (getMode() == 1 && 
			(hasTextileControlling || hasBudgetMGMInvoiceing||hasBudgetBI)) { 
			existsCustomerBudgetDef = ((Customer) getParentObject()).isCustomerBudgetDef();
		}
		
		//reset the ID, else the new objects are not saved
		if (getMode() == 4 || getMode() == 1)
		{
			// In mode 4 the record starts as a copy; an ID of -1 makes it save as a new row
			// instead of overwriting the source (a new one in mode 1: its prices wait for it).
			po.setID(-1L);
		}
		// Kept so the customer data loaded below is fetched again only when the customer really
		// changes.
		Customer oldCust = cust;
		// cust is reset by the dialog; this is not allowed when editing a plpc (it means that both customer and product change)
		if ( (getParentDataEntryForm() instanceof ProductListPerCustomersTable.ProductListPerCustomerDialog) || (cust == null))
		{
			cust = (Customer) getParentObject();
		}
		
		if (hasEdiFakt)
		{
			if( cust != null && cust.getPaymentType() == 4)
			{
				lblNANNumber.setVisible(true);
				txtNANNumber.setVisible(true);
			}
			else
			{
				lblNANNumber.setVisible(false);
				txtNANNumber.setVisible(false);
			}
		}
		
		if (rbPriceUsage != null)
			rbPriceUsage.deselectAll();
		
		ProductListPerCustomer plc = (ProductListPerCustomer) po;
		currentplpc = plc;
		
		// Internal Calculation
		if (hasInternalCalc) {
			// -999.0 marks "no percentage stored"; the field is then cleared and made optional
			// instead of showing -999.
			if (plc.getInternalCalcPercentageLog() != -999.0) {
				txtInternalCalcLOG.setValue(plc.getInternalCalcPercentageLog());
			} else {
				txtInternalCalcLOG.setNotNull(false);
				txtInternalCalcLOG.clearField();
			}

			if (plc.getInternalCalcPercentageCog() != -999.0) {
				txtInternalCalcCOG.setValue(plc.getInternalCalcPercentageCog());
			} else {
				txtInternalCalcCOG.setNotNull(false);
				txtInternalCalcCOG.clearField();
			}
		}

		// initiate
		lastBillingMethod = -1;	
		setBillingMethodDefault(plc);

		cmbBillingMethod.setSelectedOption(plc.getBillingMethod());

		// The size is saved before the product combo refresh, which can reset it, and is put back
		// right after.
		SizeDefinition sizeDefinition = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
		if(cust != null){
			cmbProduct.refresh(-1L, cust.getMasterAccount().getID(), false, typeOfMerchandise);
		}
	
		cmbSizeDefinition.setSelectedItem(sizeDefinition);

		// When using Master Accounts ...
		if (useMasterAccountManagement && cust != null)
		{
			if (cust.getContractUsage() == 1)
			{
				srfProduct.setFilterForPriceListPerCustomer(cust.getID());				
			} else
			{
				srfProduct.setFilterForPriceListPerCustomer(-1L);
			}
		} else
		{
			srfProduct.setFilterForPriceListPerCustomer(-1L);
		}

		if (!hasMasterAccountRestrictOnProduct(cust))
		{
			srfProduct.setPersistentObject(plc.getProduct());
		} else
		{
			cmbProduct.setSelectedItem(plc.getProduct());
		}
		// reset the combos before filling
		cmbSizeDefinition.setSelectedNullItem();
		cmbFinishingMethod.setSelectedNullItem();
		cmbSizeDefinition.setSelectedItem(plc.getSizeDefinition());
		cmbFinishingMethod.setSelectedItem(plc.getFinishingMethod());
		
		if (getMode() == 4)
		{
			if (plc.getProduct() != null)
			{
				// In mode 4 the lists are reloaded for the copied product so its size and
				// finishing method can be selected.
				cmbSizeDefinition.refresh(plc.getProduct().getID());
				cmbFinishingMethod.refresh(plc.getProduct().getID());
			}
		}
	    
		if (plc.getProduct() != null)
			setTypeOfMerchandise(plc.getProduct());
        
		// This flag is cleared and set around parts of the mapping; code that reads it acts
		// differently while it is set.
		setFromMapObjectToScreen(false);
		
		if (hasORS)
		{
			cbDeliveryLabelLayout.setSelected(plc.getDeliveryLabelLayout() != null);
			cmbDeliveryLabelLayout.setSelectedItem(plc.getDeliveryLabelLayout());
		}
    
		if (useTreatmentCheck != 0)
		{
			cbTreatmentCheckScheme.setSelected(plc.getTreatmentCheckScheme() != null);
			
			TreatmentCheckScheme treatmentCheckScheme = plc.getTreatmentCheckScheme();
			cmbTreatmentCheckScheme.setSelectedItem(treatmentCheckScheme);
		}
	
		if (hasCleanroomBatches){
			cbSterilisationRequired.setSelected(plc.isSterilisationRequired());
			cmbTreatmentsPerSubcontractor.setEnabled(plc.isSterilisationRequired());
			cmbSubcontractor.setEnabled(plc.isSterilisationRequired());
			if(plc.isSterilisationRequired()){
				if(plc.getTreatmentPerSubcontractor() != null)
					cmbSubcontractor.setSelectedItem(plc.getTreatmentPerSubcontractor().getSubcontractor());
				cmbTreatmentsPerSubcontractor.setSelectedItem(plc.getTreatmentPerSubcontractor());
			}
		}
	   
		if(cust != null) {
			cmbBillingMethod.setOptionVisible(1, true);
			cmbBillingMethod.setOptionVisible(2, true);
			cmbBillingMethod.setOptionVisible(3, true);
			cmbBillingMethod.setOptionVisible(4, true);
		
			customerRelated = (cust.getCustomerRelated() != 0);
			cmbBillingMethod.setOptionVisible(5, (customerRelated && !isORPack));
		}

		boolean loadCustomer = false;
      
		// The dialog opened from products in service gives no full customer, so it is loaded from
		// the server with its currency and the price and discount priorities valid today.
		if (getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)
		{
			try {
				cust = (Customer) ProxyAppServer
						.getInstance().getCustomerMgr().getCustomerInfoWithRestrict(plc.getCustomerID());
				// Tells the customer-change block below that the customer was just loaded, so the
				// master account restriction is not fetched again.
				loadCustomer = true;
				Currency currency = (Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getCurrency().getID(), Currency.class);
				cust.setCurrency(currency);

				Hashtable pricePriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificPriceListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));
				Hashtable discountPriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificDiscountListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));
				setPriceSettings(cust.getGarmentRentSpecification(), currency, pricePriorities, discountPriorities);

			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
			  
		dfStartDate.setDate(plc.getDateActive());
		dfEndDate.setDate(plc.getDateInactive());
		endDate = plc.getDateInactive();
		
		if (getMode() != 1)
			cmbProduct.refreshExtraObjectAndSelect(plc.getProduct());
	    
		if(cust != null){
			// When using Master Accounts ...
			if (!hasMasterAccountRestrictOnProduct(cust))
			{
				srfProduct.setVisible(true);
				srfProduct.setNotNull(true);
				cmbProduct.setVisible(false);
				cmbProduct.setNotNull(false);
			} else
			{
				srfProduct.setVisible(false);
				srfProduct.setNotNull(false);
				cmbProduct.setVisible(true);
				cmbProduct.setNotNull(true);
			}
		}
	    
		setFromMapObjectToScreen(true);
	    
		cmbSizeDefinition.refreshExtraObjectAndSelect(plc.getSizeDefinition());
		cmbFinishingMethod.refreshExtraObjectAndSelect(plc.getFinishingMethod());
		
		// Delivery days, distribution point counts, price priorities and currency are reloaded
		// only when the customer differs from the last record, to avoid server calls.
		if (cust != null && !cust.equals(oldCust))
		{
			try {
				if (!loadCustomer && !cust.isOwnMasterAccount())
				{
					cust.getMasterAccount().setRestrictOnMAProducts(ProxyAppServer.getInstance().getCustomerMgr().isRestrictOnMAProducts(cust.getMasterAccount().getID()));
				}
				
				cust.setLinenDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 1));
				cust.setGarmentDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 2));
				
				// Rent specifications 1, 2 and 4 use one changes-per-week label text; every other
				// value uses the other text.
				if ((cust.getGarmentRentSpecification() != 4)
						&& (cust.getGarmentRentSpecification() != 2)
						&& (cust.getGarmentRentSpecification() != 1)) {
					rbChangesPerWeek.setText(res.getString(" rbChangesPerWeek_Text1"));
				} else {
					rbChangesPerWeek.setText(res.getString(" rbChangesPerWeek_Text"));
				}

				cmbEmblemTemplate.refresh(cust.getID());
				noOfConsPoints = ProxyAppServer.getInstance().getCustomerMgr().getNoDistrPointsPerCustomer(cust.getID());
				noOfActiveConsPoints = ProxyAppServer.getInstance().getCustomerMgr().getNoDistrPointsPerCustomer(cust.getID(),true);
                
				currDate = new Date(System.currentTimeMillis());

				Hashtable pricePriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificPriceListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));
				Hashtable discountPriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificDiscountListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));

				Currency currency = (Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getCurrency().getID(), Currency.class);
				cust.setCurrency(currency);

				setPriceSettings(cust.getGarmentRentSpecification(), currency, pricePriorities, discountPriorities);

			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		else
		{
			//make sure that the settings loaded for the previous customer are kept
			if (cust != null)
			{
				// The customer object may be a new instance for the same customer, so settings
				// loaded earlier are copied over instead of being fetched again.
				cust.setMarketSegment(oldCust.getMarketSegment());
				cust.setLinenDeliveryDays(oldCust.getLinenDeliveryDays());
				cust.setGarmentDeliveryDays(oldCust.getGarmentDeliveryDays());
				cust.setSoilCount(oldCust.isSoilCount());
				cust.setCustomerRelated(oldCust.getCustomerRelated());
				cust.setAllowAutomaticSales(oldCust.isAllowAutomaticSales());
			}
		}
		
		//final setting
		if (cust != null)
		{
			// The record is tied to the shown customer here so the price and count fields set up
			// below see the same customer.
			plc.setCustomerID(cust.getID());
			plc.setCustomer(cust);
			
			txtCustomer.setText(String.valueOf(cust.getNumber()), cust.getName());
		}
	    
		if (cust != null && cust.isDisplayInactive())
		{
			txtCustomer.setBackground(ABSSettings.COLOR_INACTIVE);
		}
		else
		{
			txtCustomer.setBackground(savTxtColor);			
		}

		dfCircInventory1.setParentPO(plc, cust);
		dfCircInventory2.setParentPO(plc, cust);
		dfCircInventory3.setParentPO(plc, cust);
		dfCircInventory4.setParentPO(plc, cust);
		dfOnSiteInventory.setParentPO(plc, cust);
		dfOnSiteInventory.setOnSiteInventoryQuantity(plc.getOnSiteInventory());
		dfRealCirc.setParentPO(plc, underUseMethod == UNDERUSEMETHOD_GARM_LINEN);
		cmbResidualValueScheme.setSelectedItem(plc.getResidualValueScheme());
		cbResetRvUponReissue.setSelected(plc.getResetRvUponReissue() == 1);

		if (hasMinResidualValueAmount)
		{
			try
			{
				minResValueAmountField.setParentPO(plc);
				cbMinResidualValueAmount.setSelected(plc.isMinResidualValueAmount());
				actionMinResValueAmount();
				
				if (cbMinResidualValueAmount.isSelected())
				{
					if (plc.getCustomer() != null && plc.getCustomer().getCurrency() != null)
					{
						Currency currency = (Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(plc.getCustomer().getCurrency().getID(), Currency.class);
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMaximumFractionDigits(currency.getDecimals());
						nf.setMinimumFractionDigits(currency.getDecimals());
						minResValueAmountField.setNumberFormat(nf);
					}
					// Price type 108 is the minimum residual value amount; it is looked up for
					// today and shown with as many decimals as the customer currency uses.
					plc.setCurrentPrice(108, ProxyAppServer.getInstance().getContractMgr().findPrice(108, plc, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));					
					minResValueAmountField.setGenericPrice(plc.getCurrentPrice(108));
				}
			}
			catch(Exception ex)
			{
				ExceptionHandler.handle(ex);
			}
		}

		if (settingPLPCDETERMINEENDRENTDATE == 1)
		{
			cmbEndRentDateMethod.setSelectedOption(plc.getEndRentDateMethod());
		}
	    
		actionResetRvUponReissu();
		if (plpcResetRvOnReissueSystemSetting == 1 && plc.getCustomer() != null && plc.getCustomer().getCurrency() != null)
		{
			txtCustomerReissuePrice.setFractionDigits(plc.getCustomer().getCurrency().getDecimals());
			txtCustomerReissuePrice.clearField();
			if (txtCustomerReissuePrice.dialog != null)
			{
				txtCustomerReissuePrice.dialog.getTableModel().setDataArray(null);
				txtCustomerReissuePrice.dialog.actionCancel();
			}
			txtCustomerReissuePrice.refresh();
		}
		if (cust != null)
		{
			cmbDepreciationLossScheme.setVisible(cust.isDepreciationLossCharge());
			lblDepreciationLossScheme.setVisible(cust.isDepreciationLossCharge());
		}
		if (plc.getProduct() != null)
			cmbDepreciationLossScheme.setEnabled(plc.getProduct().getTypeOfMerchandise() == 2);
		
		if(getMode()==2){
				DefResidualValueScheme def = getDefaultResidualValueScheme(plc.getProduct());
				if(def!=null){
					//only make persistent value readonly if there is a residual value scheme defined
					if(def.isUseAsDefault()==false&&def.getResidualValueScheme()!=null&&def.getResidualValueScheme().getID()==plc.getResidualValueScheme().getID()){
						cmbResidualValueScheme.setEnabled(false);
					}else {
						cmbResidualValueScheme.setEnabled(getAccessLevel() == 0);
					}
				}else {
					cmbResidualValueScheme.setEnabled(getAccessLevel() == 0);
				}
		}
		cmbDepreciationLossScheme.setSelectedItem(plc.getDepreciationLossScheme());
        
		// -2 is passed when no sales person is set, so no employee number is allowed beyond the
		// search.
		srfSalesPerson.setEmployeeNumberAllowed(
				(plc.getSalesPerson() == null ? -2L : plc.getSalesPerson().getEmployeeNumber()));
		srfSalesPerson.setPersistentObject(plc.getSalesPerson());

		srfSalesEmployee2.setEmployeeNumberAllowed(
				(plc.getSalesEmployee2() == null ? -2L : plc.getSalesEmployee2().getEmployeeNumber()));
		srfSalesEmployee2.setPersistentObject(plc.getSalesEmployee2());

		btnChargeWashesOnlyCOG4.setSelectedValue(plc.getChargeWashesOnlyForCOG());
		
		cbChargeLossForNotReturnedPoolCOG4.setSelected(plc.isChargeLossForPool());

		if(plc.getCustomer() != null) {
			cbChargeLossForNotReturnedPoolCOG4.setVisible(plc.getCustomer().getChargeLossForPoolItems() == 1);
			spAfterDaysCOG4.setVisible((plc.getCustomer().getChargeLossForPoolItems() == 1) && (lossForPoolMethod == 2));
			lblChargeLossForNotReturnedPoolCOG4.setVisible(plc.getCustomer().getChargeLossForPoolItems() == 1);
			if(lossForPoolMethod != 2) {
				lblChargeLossForNotReturnedPoolCOG4.setText(res.getString("cbNotRetAfterDays2"));	
			} 
			lblAfterDaysCOG4.setVisible((plc.getCustomer().getChargeLossForPoolItems() == 1) && (lossForPoolMethod == 2));
		} else {
			cbChargeLossForNotReturnedPoolCOG4.setVisible(false);
			spAfterDaysCOG4.setVisible(false);
			lblChargeLossForNotReturnedPoolCOG4.setVisible(false);
			lblAfterDaysCOG4.setVisible(false);
		}
		
		// A new record takes the customer's default unique-pool days; an existing one keeps its
		// own value.
		if (getMode() == 1)
		{
			spAfterDaysCOG4.setIntValue(cust.getChargeLossUniquePoolDays());
		}
		else
		{
			spAfterDaysCOG4.setIntValue(plc.getChargeLossUniquePoolDays());
		}
		cmbChargeWashesFor4.setEnabled(true);
		cmbChargeWashesFor4.setSelectedOption(plc.getChargeWashesPack());	

		try
		{
			// A copy holds the prices for the price panels so changes there do not touch the
			// mapped record until it is saved.
			ProductListPerCustomer plpc1 = (ProductListPerCustomer)plc.makeCopy();
			// In mode 4 the copy is replaced by the source record loaded by the dialog's ID;
			// parent IDs -1 or 0 per price type make the panels load no stored prices for the new
			// record.
			if ((getParentDataEntryForm() != null) && (getMode() == 4)){
				long parentID = ((ProductListPerCustomersTable.ProductListPerCustomerDialog)getParentDataEntryForm()).getPLPCID();	
				plpc1 = (ProductListPerCustomer)ProxyAppServer.getInstance().getContractMgr().genericLoad(parentID, ProductListPerCustomer.class);
				pricesContainer.setParentID(-1L, 2);
				pricesContainer.setParentID(-1L, 1);				
				pricesContainer.setParentID(0L, 3);
				pricesContainer.setParentID(0L, 4);
				if(hasRelatedLoanBilling) {
					pricesContainer.setParentID(-1L, 104);
				}
				
				if (hasHeavySoil){
					pricesContainer.setParentID(-1L, 105);
				}
			} 
			else {
				pricesContainer.setOnlyActualPrice(false, 1, null);
				pricesContainer.setOnlyActualPrice(false, 2, null);
				pricesContainer.setOnlyActualPrice(false, 3, null);
				pricesContainer.setOnlyActualPrice(false, 4, null);
				if(hasRelatedLoanBilling) {
					pricesContainer.setOnlyActualPrice(false, 104, null);
				}
				if (hasHeavySoil)
				{
					pricesContainer.setOnlyActualPrice(false, 105, null);
				}
				
				pricesContainer.setParentID(0L, 2);
				pricesContainer.setParentID(0L, 1);				
				pricesContainer.setParentID(0L, 3);
				pricesContainer.setParentID(0L, 4);
				if(hasRelatedLoanBilling) {
					pricesContainer.setParentID(0L, 104);
				}
				if (hasHeavySoil)
				{
					pricesContainer.setParentID(0L, 105);
				}
			}
			// Exact frequency matching is used only for billing method 3 with invoice-frequency
			// pricing, split invoices per activity and the invoice-per-activity module.
			if (cust != null && cust.isSplitInvoicesPerActivity() && plc.isInvoiceFreqRelatedRentPrice() && plc.getBillingMethod() == 3 && hasInvoicePerActivity)
			{
				matchExactCustomerFrequency = true;
			} 
			else 
			{
				matchExactCustomerFrequency = false;
			}
			// Change-per-week prices can be read only when customer, product and size are all
			// known and the customer has a saved ID.
			if(plc.getCustomer() != null && plc.getCustomerID()>0L && plc.getProduct() != null &&  plc.getSizeDefinition() != null) {
				plpc1.setAllChangePerWeekCurrentPrices(ProxyAppServer.getInstance().getContractMgr().getCurrentCWRentPrices(plc, matchExactCustomerFrequency));
				plc.setAllChangePerWeekCurrentPrices(plpc1.getAllChangePerWeekCurrentPrices());
			}

			plpc1.setCurrentPrice(2, plc.getCurrentPrice(2));
			plpc1.setCurrentPrice(1, plc.getCurrentPrice(1));
			plpc1.setCurrentPrice(3, plc.getCurrentPrice(3));
			plpc1.setCurrentPrice(4, plc.getCurrentPrice(4));
			if(hasRelatedLoanBilling) {
				plpc1.setCurrentPrice(104, plc.getCurrentPrice(104));
			}
			if(hasHeavySoil) {
				plpc1.setCurrentPrice(105, plc.getCurrentPrice(105));
			}
			
			plpc1.setCurrentDiscount(2, plc.getCurrentDiscount(2));
			plpc1.setCurrentDiscount(1, plc.getCurrentDiscount(1));
			
			plpc1.setAllPrices(2, plc.getAllPrices(2));
			plpc1.setAllPrices(1, plc.getAllPrices(1));
			plpc1.setAllPrices(3, plc.getAllPrices(3));
			plpc1.setAllPrices(4, plc.getAllPrices(4));
			if(hasRelatedLoanBilling) {
				plpc1.setAllPrices(104, plc.getAllPrices(104));
			}
			if (hasHeavySoil) {
				plpc1.setAllPrices(105, plc.getAllPrices(105));
			}
			plpc1.setAllPrices(107, plc.getAllPrices(107));

			if (hasMinResidualValueAmount)
			{									
				plpc1.setCurrentPrice(108, plc.getCurrentPrice(108));
				plpc1.setAllPrices(108, plc.getAllPrices(108));
			}				
			
			setParentPLPC(plpc1);
			
			try {
				if ((plc.getCustomerID() > 0L) && (plc.getProduct() != null))
				{
					invoiceFrequencyNumber =
						ProxyAppServer.getInstance().getCustomerMgr().getInvoiceFrequencyForPLPC(
							plc.getCustomerID(),
							plc.getProduct().getID());
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
			
			rbPriceFrequencyNumber = GenericRentPriceTableModel.createRBPriceFrequencyNumber();
			
			cbInvoiceFrequencyRelatedRentPrice.setSelected((cust != null && cust.isSplitInvoicesPerActivity() && plc.isInvoiceFreqRelatedRentPrice()));
			
			if (cbInvoiceFrequencyRelatedRentPrice.isSelected() && cust.isSplitInvoicesPerActivity())
			{
				// The rent price columns show the invoice frequency text in braces, e.g. "{" +
				// option text + "}", and filter on its number; "" and -1 turn this off.
				pricesContainer.changeRentPriceFrequency("{"+GenericRentPriceTableModel.createRBPriceFrequencyNumber().getOptionText(invoiceFrequencyNumber)+"}");
				pricesContainer.changeRentPriceFrequency(invoiceFrequencyNumber);
			}
			else
			{
				pricesContainer.changeRentPriceFrequency("");
				pricesContainer.changeRentPriceFrequency(-1L);
			}

			// copy the prices of the source plpc as new prices
			if ((getMode() == 4) && (getParentDataEntryForm() != null))
			{
				try
				{
					JProductListPerCustomer jPLPC = (JProductListPerCustomer)((ProductListPerCustomersTable.ProductListPerCustomerDialog)getParentDataEntryForm()).getPresentationObject();
					ProductListPerCustomer sourcePLPC = jPLPC.getParentPLPC();
					pricesContainer.setParentPO((ProductListPerCustomer)po);
					ArrayList<CustomerWashPrice> sourcePLPCWashCurrentPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(1, sourcePLPC);
					if (sourcePLPCWashCurrentPrices != null && !sourcePLPCWashCurrentPrices.isEmpty())
					{
						for (CustomerWashPrice wp : sourcePLPCWashCurrentPrices)
						{
							wp.setID(-1L);
							wp.setProductListPerCustomer((ProductListPerCustomer)po);
							wp.setDbFlag('I');
						}
					}
					pricesContainer.savePrices(sourcePLPCWashCurrentPrices, 1);
					ArrayList<CustomerRentPrice> sourcePLPCRentCurrentPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(2, sourcePLPC);
					if (sourcePLPCRentCurrentPrices != null && !sourcePLPCRentCurrentPrices.isEmpty())
					{
						for (CustomerRentPrice rp : sourcePLPCRentCurrentPrices)
						{
							rp.setID(-1L);
							rp.setProductListPerCustomer((ProductListPerCustomer)po);
							rp.setDbFlag('I');
						}
					}
					pricesContainer.savePrices(sourcePLPCRentCurrentPrices, 2);
					ArrayList<CustomerReplacementPrice> sourcePLPCReplacementCurrentPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(3, sourcePLPC);
					if (sourcePLPCReplacementCurrentPrices != null && !sourcePLPCReplacementCurrentPrices.isEmpty()) {
						pricesContainer.savePrices(sourcePLPCReplacementCurrentPrices, 3);
					}
					ArrayList<CustomerSalesPrice> sourcePLPCSalesCurrentPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(4, sourcePLPC);
					if (sourcePLPCSalesCurrentPrices != null && !sourcePLPCSalesCurrentPrices.isEmpty()) {
						pricesContainer.savePrices(sourcePLPCSalesCurrentPrices, 4);
					}
				} catch (Exception e){
					ExceptionHandler.handle(e);
				}
			}
			
			if (getMode() != 4){
				pricesContainer.setParentPO(plpc1);
			}
			
			pricesContainer.setShowCopyMsg();
			
			plpc1.setCurrentPrice(9, plc.getCurrentPrice(9));
		
			if((getParentDataEntryForm() != null) && (getMode() == 4)){
				long parentID = ((ProductListPerCustomersTable.ProductListPerCustomerDialog)getParentDataEntryForm()).getPLPCID();    
				plpc1 = (ProductListPerCustomer)ProxyAppServer.getInstance().getContractMgr().genericLoad(parentID, ProductListPerCustomer.class);
				
				if(hasRelatedLoanBilling) {
					pricesContainer.setOnlyActualPrice(true, 104, plpc1);
				}
				if (hasHeavySoil)
				{
					pricesContainer.setOnlyActualPrice(true, 105, plpc1);
				}
			}
            
			// -999 marks "no fixed quantity"; it is replaced only for saved billing method 1
			// records that are not changes-per-week.
			plc.setFixedQuantity(-999);
			// Modes other than 2 and 3 show no standard delivery history, so the shared table
			// model is emptied.
			if ((getMode() != 2) && (getMode() != 3)){
				fixedQuantity = 0;
				StandardDeliveryHistoryTableModel.getInstance().setDataArray(null);
				hasStdDelLines = false;
			} else if (plc.getID() > 0L)
			{
				if ((plc.getBillingMethod() == 1) &&
				    !plc.isChangesPerWeek())
				{
					fixedQuantity = ProxyAppServer.getInstance().getContractMgr()
							 .getFixedRentQuantity(
							 ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
							 plc.getCustomerID(),
							 plc.getProduct().getID(),
							 plc.getSizeDefinition().getID(),
							 plc.getFinishingMethod().getID(), true);
							 
					plc.setFixedQuantity(fixedQuantity);
				}
            	
				// Get StandardDeliveryLines
				ArrayList sdlLines =
					ProxyAppServer.getInstance().getContractMgr().getAllStandardDeliveryLinesForPLPC(plc.getID());
				StandardDeliveryHistoryTableModel.getInstance().setDataArray(sdlLines);
				hasStdDelLines = ((sdlLines != null) && (sdlLines.size() != 0));
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
		}

		if(plc.getProduct() != null){
			lblChargeWashesFor3.setVisible(plc.getProduct().isPack());
			cmbChargeWashesFor3.setVisible(plc.getProduct().isPack());
			
			lblChargeWashesFor4.setVisible(plc.getProduct().isPack());
			cmbChargeWashesFor4.setVisible(plc.getProduct().isPack());
			cmbChargeRentNotReturned.setOptionVisible(0,plc.getProduct().isUniquePoolItem());			
			cmbChargeRentNotReturned.setOptionVisible(1,plc.getProduct().getTypeOfMerchandise() == 2);
			cmbChargeRentNotReturned.setOptionVisible(2,plc.getProduct().getTypeOfMerchandise() == 2);
			cmbChargeRentNotReturned.setEnabled((getAccessLevel() == 0) && (plc.getProduct().getTypeOfMerchandise() == 2) && (btnGroupInvBillingType.getSelectedValue() == 4));
		}
							
		if (getMode() == 2) {
			srfProduct.setEnabled(false);
			cmbProduct.setEnabled(false);
			cmbSizeDefinition.setEnabled(false);
			cmbFinishingMethod.setEnabled(false);
		} else
		{
			srfProduct.setEnabled(getAccessLevel() == 0);
			cmbProduct.setEnabled(getAccessLevel() == 0);
			cmbSizeDefinition.setEnabled(getAccessLevel() == 0);
			cmbFinishingMethod.setEnabled(getAccessLevel() == 0);
		}
		
		cmbBillingMethod.setSelectedOption(plc.getBillingMethod());
		
		// A new record with option 0 selected resets the last billing method so the first real
		// selection applies its defaults.
		if ((getMode() == 1) && (cmbBillingMethod.getSelectedOption() == 0)) lastBillingMethod = -1; 
		
		// initiate panels on billing method
		if (plc.isChangesPerWeek()){
			rbChangesPerWeek.setSelected(true);
			txtFixedQty.setText("" + fixedQuantity);
			if(settlementActive) 
				cbChargeOveruse1.setSelected(plc.isChargeOverUse());		
			
			cbChargeWash.setEnabled(true);
			cbChargeWash.setSelected(plc.getChargeWashesOnlyForCOG()==1);
			if (systemSettingFixedWearersChanges > 0) {
				if (getMode() == 1) {
					cbUserFixedNumbersOfWearers.setEnabled(false);
					btnFixedWearersChanges.setEnabled(false);
					cbUserFixedNumbersOfWearers.setSelected(false);
					txtNumberOfChanges.setEnabled(false);
					txtNumberOfChanges.setEnabled(false);
				}
				else
				{
					cbUserFixedNumbersOfWearers.setEnabled(true);
					btnFixedWearersChanges.setEnabled(cbUserFixedNumbersOfWearers.isSelected());
					cbUserFixedNumbersOfWearers.setSelected(plc.isBm1FixedWearers());
				}
				
				populateNumberOfWearersAndChangesRedisplayText();
			}
		}
		else{
			rbChangesPerWeek.setSelected(false);
			if (!rbFixedQty.isSelected())
				rbFixedQty.setSelected(true);
			
			if(settlementActive)
				cbChargeOveruse1.setSelected(false);
			
			cbUserFixedNumbersOfWearers.setEnabled(false);
			btnFixedWearersChanges.setEnabled(false);
			cbUserFixedNumbersOfWearers.setSelected(false);
			txtNumberOfChanges.setEnabled(false);
			txtNumberOfChanges.setEnabled(false);
		}
		cbDelFreqRelatedPricing.setSelected(plc.isRentPriceFrequency());
		
		// BM2
		if (getMode() == 1) {
			cbChargeLossForPool.setSelected(false);
			spAfterDaysBM2.setIntValue(cust.getChargeLossUniquePoolDays());	
			spAfterDaysBM2.setEditable(false);
		} else {
			cbChargeLossForPool.setSelected(plc.isChargeLossForPool());
			spAfterDaysBM2.setIntValue(plc.getChargeLossUniquePoolDays());
		}
		
		if(plc.getMinimumQuantity() == 0) {
			rbMinTurnArround.setSelected(true);
			
			if (underUseMethod == UNDERUSEMETHOD_GARM_LINEN)
				txtMinTurnAround.setValue(plc.getMinimumTurnAround());
			else
				spMinTurnArround.setIntValue(Double.valueOf(plc.getMinimumTurnAround()).intValue());
				
			spMinQuantity.setIntValue(0);
		} else {
			rbMinQuantity.setSelected(true);
			txtMinTurnAround.setValue(0.0);
			spMinTurnArround.setIntValue(0);
			spMinQuantity.setIntValue(plc.getMinimumQuantity());
		}			

		txtMinTurnAround.setVisible(underUseMethod == UNDERUSEMETHOD_GARM_LINEN);
		spMinTurnArround.setVisible(underUseMethod != UNDERUSEMETHOD_GARM_LINEN);
		
		lblChargeExcess.setVisible(hasBM2Excess);
		
		rbChargeExcess.setSelectedValue(plc.getChargeExcess());
		
		rbChargeExcess.setEnabled(hasBM2Excess && (getAccessLevel() == 0));
		rbChargeExcess.setVisible(hasBM2Excess);
	
		spAfterDaysCOG4.setVisible((plc.getCustomer().getChargeLossForPoolItems() == 1) && (lossForPoolMethod == 2));	
		
		if (bill3PriceType != 0)
		{
			if(((plc.getPriceUsage() == 0) && (plc.getBillingMethod() == 3)) || (getMode() == 1))
			{
				if(bill3PriceType == 1)
					plc.setPriceUsage(1);
				else if(bill3PriceType == 2)
					plc.setPriceUsage(2);
				else if(bill3PriceType == 3)
					plc.setPriceUsage(3);
			}
			if(plc.getPriceUsage() != 0)
				rbPriceUsage.setSelectedValue(plc.getPriceUsage());
			else
				rbPriceUsage.setSelectedValueNone();
			
			if(isFixedBill3PriceType)
				rbPriceUsage.setEnabled(false);
			else
				rbPriceUsage.setEnabled(getAccessLevel() == 0);
		}

		if (hasLossForPool){
			enableChargeLossNonReturnedAfterDays(cust, product);
			enableChargeLossNonReturnedCOG4(product);
		}

		btnGroupInvBillingType.setSelectedValue(plc.getInventoryBillingType());
		
		// fall back to the first option when the stored one is not offered
		if(((btnGroupInvBillingType.getNoOfOptions() == 3) && (plc.getInventoryBillingType() == 3)) ||
		   ((btnGroupInvBillingType.getNoOfOptions() < 5) && (plc.getInventoryBillingType() == 4))	)
			btnGroupInvBillingType.setSelectedValue(1);
			
		cbChargeLossForNotReturnedPool.setSelected(plc.isChargeLossForPool());
		if(plc != null) {
			if(spAfterDays != null && spAfterDays.isVisible()) {
				if (getMode() == 1) {
				spAfterDays.setIntValue(cust.getChargeLossUniquePoolDays());	
				} else {
				// The spinner shows at least 1 day even when the record stores 0 or less.
				spAfterDays.setIntValue(Math.max(plc.getChargeLossUniquePoolDays(),1));
				}
			}
		} else {
			spAfterDays.setIntValue(cust.getChargeLossUniquePoolDays());	
		}
		
		if (getMode() == 1) {
		spAfterDeprecCharge.setIntValue(0);
		} else {
		spAfterWeeks.setIntValue(plc.getChargeRentNoReturnPoolAfterWeeks());	
		}
		
		cmbChargeRentNotReturned.setSelectedOption(plc.getChargeRentNotReturned());
			
		//BM2	
		if (btnGroupInvBillingTypeBM2.isEnabled())
			btnGroupInvBillingTypeBM2.setSelectedValue(plc.getInventoryBillingType());	
			
		if(settlementActive){
			if(plc.getInventoryBillingType() == 1){
				cbChargeOveruse3.setSelected(plc.isChargeOverUse());	
			} else {
				if(plc.getInventoryBillingType() == 0){
					cbChargeOveruse3.setSelected(false);	
				}
			}
		}

		if (getMode() == 1) {
			spAfterDeprecCharge.setIntValue(percAfterDepreciation);
		} else {
			spAfterDeprecCharge.setIntValue(plc.getPercentageAfterDepreciation());
		}

		cmbChargeWashesFor3.setEnabled(true);
		cmbChargeWashesFor3.setSelectedOption(plc.getChargeWashesPack());	
		
		cbChargeWashesOnlyCOG1.setSelected(plc.getChargeWashesOnlyForCOG()==3);
		cbChargeWashesOnlyCOG3.setSelected(plc.getChargeWashesOnlyForCOG()==1);

		if (plc.isChangesPerWeek()) {
			rbChangesPerWeek5.setSelected(true);
			cbChargeOveruse5.setSelected(plc.isChargeOverUse());
		} else {
			rbChangesPerWeek5.setSelected(false);
			if (!rbRealQty5.isSelected())
				rbRealQty5.setSelected(true);
			cbChargeOveruse5.setSelected(false);
		}

		cbChargeWashesOnlyCOG5.setSelected(plc.getChargeWashesOnlyForCOG()==3);
		cbReturnStockAllowed5.setSelected(plc.isReturnStockAllowed());
		
		// Garments (merchandise type 2) use garment delivery days and everything else linen
		// delivery days; garment days are reloaded first.
		ArrayList defaultDeliveryDays =  new ArrayList<>();
		if(cust != null && plc.getProduct() != null){ 
			try {
				cust.setGarmentDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 2));

			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		    	
			defaultDeliveryDays = 
				(plc.getProduct().getTypeOfMerchandise()==2 ? cust.getGarmentDeliveryDays() : cust.getLinenDeliveryDays());
			dfAllWeek.setAllowedValues(defaultDeliveryDays, null);						
		}
		dfAllWeek.setDeliveryDays(plc.getDeliveryDays());
        
		cbAutoReplacementDifference.setSelected(plc.isAutoReplacementDifference());
        
		if (plc.getDelayedEvenExchange() != 0) 
		{
			rbDelayedEvenExchange.setSelected(true);
			
			cmbReturnMerchandise.setSelectedOption(plc.getDelayedEvenExchange());
			// The DEE delivery frequency box is ticked only when the return method supports a
			// delivery scheme and the stored frequency is 1.
			cbDeeDeliveryFrequency.setSelected(ProductListPerCustomer.isReturnMerchandiseForDeeDeliveryScheme(plc.getDelayedEvenExchange()) 
					&& plc.getDeeDeliveryFrequency() == 1);
		} 
		else 
		{
			cmbReturnMerchandise.setSelectedItem(null);
			cbDeeDeliveryFrequency.setSelected(false);
			rbFixedDeliveryScheme.setSelected(true); 
		}
		
		cmbCalcRentEvery.setSelectedOption(plc.getMinFrequency());
		
		try {
			// avoid network load of delivery schemes
			// the same for all plcs of a customer
			if (plc.getCustomer() != null && plc.getCustomerID()>0L && cust != null && !cust.equals(oldCust))
			{
				custDeliverySchemes = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomerDeliverySchemes(plc.getCustomer().getID());			
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			custDeliverySchemes = null;
		}
		
		((ABSPOTableModel)cmbDeliveryScheme.getModel()).setDataArray(custDeliverySchemes);
        
		// Return method 7 asks for a delivery scheme from the combo; other methods show the text
		// field.
		if (rbDelayedEvenExchange.isSelected() && cmbReturnMerchandise.getSelectedOption() == 7) {
			cmbDeliveryScheme.setVisible(true); cmbDeliveryScheme.setNotNull(true);
			txtDeliveryScheme.setVisible(false); 
			cmbDeliveryScheme.setSelectedItem(plc.getDeeDeliveryScheme());
		} else {
			cmbDeliveryScheme.setVisible(false); cmbDeliveryScheme.setNotNull(false);
			txtDeliveryScheme.setVisible(true);
		}			
		
		cbStraightEvenExchange.setSelected(plc.isStraightEvenExchange());
		
		cbSeasonRelated.setSelected(plc.getSeasonType() != null);
		
		if(plc.getSeasonType() != null && !plc.getSeasonType().isActive())
			cmbSeasonType.refreshExtraObjectAndSelect(plc.getSeasonType());
		else
			cmbSeasonType.setSelectedItem(plc.getSeasonType());
		cmbSeasonalRent.setSelectedOption(plc.getSeasonalRent());
		cbChargeRentInactive.setSelected(plc.isChargeRentInactiveSeason());
		setFromMapObjectToScreen(true);
		
		cbCodeUniquely.setSelected(plc.isCodeUniquely());
		
		setFromMapObjectToScreen(false);
		
		cbCleanCounted.setSelected(plc.isCleanCount());
		if (plc.getProduct() == null) { 
			cbSoilCounted.setEnabled(false);
			cbSoilCounted.setSelected(false);
			cbOnSiteInventoryCount.setSelected(false);
			cbOnSiteInventoryCount.setEnabled(false);
		} else {
			// A new record takes the soil count method of the product; an existing one uses its
			// own value. Any value above 0 means soil counted.
			int soilCountMeth = getMode() == 1 ? plc.getProduct().getSoilCountMethod() : plc.getSoilCountMethod();
			if(soilCountMeth > 0) 
			{
				cbSoilCounted.setSelected(true);
				cmbSoilCountMethod.setSelectedOption(soilCountMeth);
			}
			else 
			{
				cbSoilCounted.setSelected(false);
				cmbSoilCountMethod.setSelectedItem(null);
			}
		}
		
		if ((getMode() == 1))
		{
			plc.setOnSiteInventoryCount(defaultOnSiteInventoryCount && cbSoilCounted.isSelected());
		}
		cbOnSiteInventoryCount.setSelected(plc.isOnSiteInventoryCount());
		cbOnSiteInventoryCount.setEnabled(getAccessLevel() == 0 && cbSoilCounted.isSelected());
		
		if (chargeResValueForGrade != 0 && cust != null)
		{
			if (getMode() == 1)
			{
				if (!cust.isChargeResidualValue())
				{
					plc.setChargeResValueNewOnly(false);
				}
				else
				{
					plc.setChargeResValueNewOnly(chargeResValueForGrade == 2);
				}
				
			}
			cbChargeResValueNewOnly.setSelected(plc.isChargeResValueNewOnly());	
			cbChargeResValueNewOnly.setEnabled(getAccessLevel() == 0 && cust.isChargeResidualValue());
		
		}
		
		cbrbSystematicReplacement.setSelectedValue(plc.getSrcMethod());
		dfPercOfSoilCount.setValue(plc.getSrcPercentageSoilCount());
		dfPercOfCircInv.setValue(plc.getSrcPercentageInventory());
		dfFixedQtyInventory.setValue(plc.getSrcQuantity());
		if(hasRAS){
			dfPercOfBilledQty.setValue(plc.getSrcPercentageBilledQty());	
		}
		cbDeliverReplaceQty.setSelected(plc.isDeliverReplaceQty());
		if(cbrbSystematicReplacement.getSelectedValue() > 1){
			cmbCalculateEvery.setSelectedOption(plc.getSrcFrequency());
		} else {
			cmbCalculateEvery.setSelectedItem(null);
		}
		
		txtCode.setText(plc.getCustomCode());
		txtDescription.setText(plc.getCustomDescription());
		txtLocation.setText(plc.getLocation());
		checkLocation();
		cbUniqueLocation.setSelected(plc.isUniqueLocation());
		
		//specific bundle size
		cbSpecificBundleSize.setSelected(plc.getCustomBundleSize() != 0);
		spSpecificBundleSize.setIntValue(plc.getCustomBundleSize());
		
		if(useTreatmentCheck == 0){
			cbMaxWashes.setSelected(plc.getMaxWashes() != 0);
			spMaxWashes.setIntValue(plc.getMaxWashes());
		}
		
		if(useTreatmentCheck == 0){
			cbWashesSpecialTreatment.setSelected(plc.getNumberWashesSpecialTreatment() != 0);
			spWashesSpecialTreatment.setIntValue(plc.getNumberWashesSpecialTreatment());
		}
		
		//Weight per article
		dfAvgWeight.setValue(plc.getSoilWeight());
		spQtyFreeOfCharge.setIntValue(plc.getQtyFreeOfCharge());
		btnGroupFreeOfChargeFreqency.setSelectedValue(plc.getFreeQtyFrequency());
		lblQtyFreeOfCharge.setVisible((cust != null && cust.getSplitInvoices() != 2) && !freeOfChargeInclPerDate);
		spQtyFreeOfCharge.setVisible((cust != null && cust.getSplitInvoices() != 2) && !freeOfChargeInclPerDate);
		btnGroupFreeOfChargeFreqency.getRBButton(0).setVisible((cust != null && cust.getSplitInvoices() != 2) && !freeOfChargeInclPerDate);
		if(!freeOfChargeInclPerDate && hasInvoicePerActivity && cust != null && cust.isSplitInvoicesPerActivity())
		{
			// Invoice frequency 40 is shown as per 4 weeks, 110 as per month, any other value as
			// per week.
			switch (invoiceFrequencyNumber){
				case 40:
					btnGroupFreeOfChargeFreqency.getRBButton(0).setText(res.getString("Per_4weeks"));
					break;
				case 110:
					btnGroupFreeOfChargeFreqency.getRBButton(0).setText(res.getString("Per_month"));
					break;
				default:
					btnGroupFreeOfChargeFreqency.getRBButton(0).setText(res.getString("Per_week"));
					break;
			}
		}
		btnGroupFreeOfChargeFreqency.getRBButton(1).setVisible((cust != null && cust.getSplitInvoices() != 2) && !freeOfChargeInclPerDate);

		cmbEmblemTemplate.refreshExtraObjectAndSelect(plc.getEmblemTemplate());

		if (useMatStorage && plc.getProduct() != null)  {
			cmbBulkPutUp.setOptionVisible(4, !plc.getProduct().isStoreActiveStockLocation());
		}
		long putUpType = plc.getSpecificPutUpType();
		if (putUpType == 0L)
		{
			cbBulkPutUp.setSelected(false);
		} else
		{
			cbBulkPutUp.setSelected(true);
			cmbBulkPutUp.setSelectedOption((int)putUpType);
		}
		
		WashingProcess washingProcess = plc.getWashProcess();
		cbWashingProcess.setSelected(washingProcess != null);
		cmbWashingProcess.setSelectedItem(washingProcess);
		
		cbFinishingCode.setSelected(plc.getFinishingCode() != null);
		cmbFinishingCode.refreshExtraObjectAndSelect(plc.getFinishingCode());
		
		//EAN-number
		setEANValue(plc.getEANNumber());
		if(hasEdiFakt)
		{
			// 0 and -999 mean no NAN number; otherwise it is shown padded to 13 digits.
			if( plc.getNANNumber() != 0L && plc.getNANNumber() != -999L)
				txtNANNumber.setText(ABSUtil.getFixLengthLong(plc.getNANNumber(), 13, true));
			else
				txtNANNumber.setText("");
		}
		
		// A new record with the budget module or budget reallocation is budget relevant by
		// default; otherwise the stored flag is shown.
		if (!hasBudgetModule && !hasBudgetControlReallocate || getMode() != 1)
		{
			cbBudgetRelevant.setSelected(plc.isBudgetRelevant());	
		}
		else
		{
			cbBudgetRelevant.setSelected(true);
		}
	
		if(useWearerGarmentsBudget) {
			
			spValueWearerBudget.clearField();
			if (cust != null && !cust.isWearerGarmentsBudget()) {
				spValueWearerBudget.setEnabled(false);	
				cbAllowModificationsForSales.setEnabled(false);	
				cbAllowModificationsForRent.setEnabled(false);	
			} else {
				spValueWearerBudget.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				spValueWearerBudget.setIntValue(plc.getWearerGarmentsBudgetValue());
				
				cbAllowModificationsForSales.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				cbAllowModificationsForSales.setSelected(plc.isAllowModificationsForSales());
				cbAllowModificationsForRent.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				cbAllowModificationsForRent.setSelected(plc.isAllowModificationsForRent());
			}
		}
	    
		cmbGainReason.setSelectedItem(plc.getGainReason());
		cmbGainCompetitor.setSelectedItem(plc.getGainedFrom());
		cmbLostReason.setSelectedItem(plc.getLostReason());
		cmbLostCompetitor.setSelectedItem(plc.getLostTo());
		
		if (getMode() == 1) {
			cbAllowDepositStock.setEnabled(false);
			cbAllowDepositStock.setSelected(false);
			txtCalculatedRentPrice.setText(null);
			lblCalculatedRentPriceCurrency.setText(null);
			wasAllowDepositStock = false;
		}
		else{
			// Deposit stock needs a uniquely coded record, either a garment of a customer that
			// allows deposit stock, or a passive-stock product under billing method 3 with rent on
			// stock.
			boolean enable =	(hasDepositStock && plc.getCustomer().isDepositStockAllowed() && 
					plc.getProduct().getTypeOfMerchandise() == 2 && plc.isCodeUniquely()) || 
					(hasRentOnStock && plc.getProduct() != null && plc.getProduct().isRecordPassiveStock() && 
					plc.getBillingMethod() == 3 && 
					plc.isCodeUniquely());
			
			cbAllowDepositStock.setEnabled(getAccessLevel() == 0 && enable);
			cbAllowDepositStock.setSelected(plc.isDepositStockAllowed());
			txtDepositStockLocation.setText(plc.getDepositStockLocation());
			dfDepositStockChargePerc.setValue(plc.getDepositStockChargePercentage());
			recalculateDepositStockChargedPrice();
			wasAllowDepositStock = cbAllowDepositStock.isSelected();
		}

		if (getMode() == 1) {
			cbAllowToReplace.setSelected(true);
		} else {
			cbAllowToReplace.setSelected(plc.isAllowToReplace());
		}
		
		txtRemark.setText(plc.getRemark());
		txtSortAddress.setText(plc.getSortAddress());
		
		// Cleared before setSomethingChanged(false) so the changes made while filling the screen
		// are not counted as user edits.
		fetchRecord = false;
		
		setSomethingChanged(false);

		if (getMode() == 4)
		{
			updatePrices(true);	
		}
		
		if(hasTextileControlling || hasBudgetMGMInvoiceing||hasBudgetBI) {
			btnGroupBudgetUsage.setSelectedValue(plc.getBudgetUsage());
			// New and copied records take budget usage 2 when the customer has a budget
			// definition, else 0, instead of the stored value.
			if(getMode() == 1||getMode() == 4) {
				btnGroupBudgetUsage.setSelectedValue(existsCustomerBudgetDef ? 2 : 0);
			}
			btnGroupBudgetUsage.getRBButton(2).setEnabled(existsCustomerBudgetDef);
			if (hasBudgetBI)	{
				((ProductListPerCustomerBudgetsDlg)(srfCustomerBudgetDefinition.getDialog())).setParentPlpcAndSelect(currentplpc);
				if (cust != null) {
					((ProductListPerCustomerBudgetsDlg)(srfCustomerBudgetDefinition.getDialog())).refresh(cust.getID(), dfStartDate.getSQLDate(), dfEndDate.getSQLDate());
					existsCustomerBudgetDef = ((ProductListPerCustomerBudgetsDlg)(srfCustomerBudgetDefinition.getDialog())).existsCustomerBudgetDef();
				}
				srfCustomerBudgetDefinition.setEnabled(btnGroupBudgetUsage.getSelectedValue() == 2);
				srfCustomerBudgetDefinition.setNotNull(btnGroupBudgetUsage.getSelectedValue() == 2);
				
				if (srfCustomerBudgetDefinition.isEnabled())
				{
					((ProductListPerCustomerBudgetsDlg)(srfCustomerBudgetDefinition.getDialog())).setSelectedItems(plc);
				}
				fillCustomerBudgetDefSrf();
			} else if(hasTextileControlling || hasBudgetMGMInvoiceing) {
				cmbCustomerBudgetDef.setParentPlpc(plc);
				if(cust != null) {
					cmbCustomerBudgetDef.refresh(cust.getID(), dfStartDate.getSQLDate(), dfEndDate.getSQLDate(), true);
				}
				cmbCustomerBudgetDef.refreshExtraObjectAndSelect(plc.getCustomerBudegetDef());
				cmbCustomerBudgetDef.setEnabled(btnGroupBudgetUsage.getSelectedValue() == 2);
				cmbCustomerBudgetDef.setNotNull(btnGroupBudgetUsage.getSelectedValue() == 2);
			}
		}

		if (hasSelfPayingClients) {
			rbSelfPayment.setSelectedValue(plc.getSelfPayment());
			if ((plc.getProduct() != null) && (plc.getProduct().getTypeOfMerchandise() == 1)) {
				lblSelfPayment.setVisible(true);
				rbSelfPayment.getRBButton(1).setVisible(true);
				rbSelfPayment.getRBButton(2).setVisible(true);
			} else {
				lblSelfPayment.setVisible(false);
				rbSelfPayment.setSelectedValue(1);	
				rbSelfPayment.getRBButton(1).setVisible(false);
				rbSelfPayment.getRBButton(2).setVisible(false);
			}
		}

		if (getMode() != 1) {
			cbGDImportRelevant.setVisible((plc.getProduct() == null) ? false : ((plc.getProduct().getTypeOfMerchandise() == 2) && plc.isGDWithConditions()));
		}
		
		enableGDImportRelevant(plc);
		
		//automatic sale
		cbAutomaticSales.setEnabled(false); 
		cbCustomerRelated.setEnabled(false); 	
		
		if(cust != null) {
			if(cust.isAllowAutomaticSales()) {
				cbAutomaticSales.setEnabled(getAccessLevel() == 0); 
			}
			
			if((cust.getCustomerRelated() > 0) && (plc.getBillingMethod() != 5) && !isORPack) {
				cbCustomerRelated.setEnabled(getAccessLevel() == 0); 
			}
		}
		
		cbAutomaticSales.setSelected(plc.isAutomaticSales());
		
		if(btnChargeWashesOnlyCOG4.getSelectedValue() == 4) {
			cbAutomaticSales.setEnabled(false);
			cbAutomaticSales.setSelected(true);
		}
		cbCustomerRelated.setSelected(plc.isCustomerRelated());
		
		cbAutoReplAfterLifeTime.setSelected(plc.isAutoReplAfterLifeTime());
	
		if(hasRelatedLoanBilling) {
			cbAllowSales.setSelected(plc.getAllowSales() == 1);
		}
		
		SizeDefinition sdf = (SizeDefinition)cmbSizeDefinition.getSelectedItem();
		// A size code of "*" is not a normal size; such records cannot use a fixed delivery scheme
		// and default to delayed even exchange.
		normalSize = ((sdf != null) && !sdf.getCode().equals("*")) ;

		if (getMode() == 2)
		{
			rbDelayedEvenExchange.setEnabled(normalSize && getAccessLevel() == 0
					&& plc.getProduct().getTypeOfMerchandise() != 3);
			rbFixedDeliveryScheme.setEnabled(normalSize && getAccessLevel() == 0
					&& plc.getProduct().getTypeOfMerchandise() != 3);
		}
		else 
		{
			rbDelayedEvenExchange.setEnabled(normalSize && getAccessLevel() == 0);
			rbFixedDeliveryScheme.setEnabled(normalSize && getAccessLevel() == 0);
			if (!normalSize) {
				rbDelayedEvenExchange.setSelected(true);
			}
		}
		
		//book default distribution points into rental qty table model
		try {
			// With exactly one distribution point it is added to the rental quantities at once,
			// using the customer when the department has none.
			defaultPLPDP = null;
			if (getMode() != 2 && noOfConsPoints == 1) {
				ArrayList cpoints = ProxyAppServer.getInstance().getCustomerMgr().getAllDistributionPointsPerCustomer(cust.getID());
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(-1L);
				plpdp.setDistributionPoint((DistributionPoint)cpoints.get(0));
				if (plpdp.getDistributionPoint().getDepartment().getCustomer() == null) {
					plpdp.getDistributionPoint().getDepartment().setCustomer(new Customer(cust.getID()));
					plpdp.getDistributionPoint().getDepartment().getCustomer().setNumber(cust.getNumber());
					plpdp.getDistributionPoint().getDepartment().getCustomer().setName(cust.getName());
				}
				defaultPLPDP = plpdp;
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		
		// Called with null to recompute what depends on the table models after mapping.
		tableChanged(null);
		
		cbChargeRentInactive.setEnabled(cmbSeasonType.getSelectedItem() != null && getAccessLevel() == 0);
		cbCleanCounted.setEnabled(normalSize && getAccessLevel() == 0);
		
		if((rbMinQuantity.isSelected() || rbMinTurnArround.isSelected()) && (2 == getMode()) && hasBM2Excess)
		{
			rbMinQuantity.setEnabled(false);
			rbMinTurnArround.setEnabled(false);
		} else
		{
			if(hasUnderUse || underUseMethod == UNDERUSEMETHOD_GARM_LINEN)
			{
				rbMinTurnArround.setEnabled(getAccessLevel() == 0);
				rbMinQuantity.setEnabled(false);
			} else
			{
				rbMinQuantity.setEnabled(true);
				rbMinTurnArround.setEnabled(true);
			}
		}
		
		cbStraightEvenExchange.setEnabled(getAccessLevel() == 0 && rbFixedDeliveryScheme.isSelected());
		
		if(!washChangesPerWeekModuleActive) {
			rbChangesPerWeek5.setVisible(false);
			cbChargeOveruse5.setVisible(false);
		}
		
		if(plc.getBillingMethod() == 5) {
			setDefaultControlsForLease();
		}
		
		btnCustomLogoMatDetails.setVisible(false);
		if (plc.getSizeDefinition() != null) {
			btnCustomLogoMatDetails.setVisible(!"*".equals(plc.getSizeDefinition().getCode()) && plc.getProduct() != null && plc.getProduct().getTypeOfMerchandise() == 1);
		}
		
		checkInvWashBasedOnSoilCount(plc.getProduct(), plc.getCustomer(),plc.getSoilCountMethod());
		if(cbInvWashBasedOnSoil.isEnabled() && (getMode() == 1 || getMode() == 6)){
			cbInvWashBasedOnSoil.setSelected(invWashBasedOnSoilCount);
		} else{
			cbInvWashBasedOnSoil.setSelected(plc.isInvWashBasedOnSoil());
		}
		
		if(hasSRCRent) {
			checkSRCChargeRent();
			if(getMode() != 1 && getMode() != 6) {
				cbSRCChargeRent.setSelected(plc.getSrcChargeRent() != 0);
			} else {
				cbSRCChargeRent.setSelected(false);
			}	
		}
		
		if (hasFillPercentage)
		{
			checkSpecificFillPercentage();
			if (getMode() != 1 && getMode() != 6) {
				cbSpecificFillPercentage.setSelected(plc.getSpecificFillPercentage() != null);	
				selectFillPercentage();		
				spSpecificFillPercentage.setValue(plc.getSpecificFillPercentage());
			} else if (cmbBillingMethod.getSelectedOption() != 2 && cmbBillingMethod.getSelectedOption() != 3
					&& cmbBillingMethod.getSelectedOption() != 4) {
				cbSpecificFillPercentage.setSelected(false);
				selectFillPercentage();
			}
		} 	
		if((cust != null) && (plc.getProduct() != null))
		{
			// Billing method 4 and "*" sizes take the business unit list for billing method 4 and
			// its first entry; otherwise one single unit is selected and the combo locked.
			if (!(plc.getBillingMethod() == 4) && ((plc.getSizeDefinition() == null) || !"*".equals(plc.getSizeDefinition().getCode())))
			{
				cmbRentBU.refreshForResidentialRentBU(cust.getID(), plc.getProduct().getID());
				cmbRentBU.setSelectedItem(plc.getRentBusinessUnit());
				int items = cmbRentBU.getItemCount();
				if (items == 1) {
					cmbRentBU.setSelectedIndex(0); // there is only one choice - select this
					cmbRentBU.setEnabled(false);
				} else 
				if (cmbBillingMethod.getSelectedOption() != 4 &&
						(plc.getSizeDefinition() == null || !"*".equals(plc.getSizeDefinition().getCode()))) {
					cmbRentBU.setEnabled(true);
				}

			} 
			else 
			{
				cmbRentBU.refreshBURentForBillingMethod4();
				cmbRentBU.setSelectedItem(cmbRentBU.getDataArray().get(0));					
			}
		}

		if(hasCommission && commissionExtension == 1) {
			if(plc.isCommissionPayable()) {
				cbCommissionPayable.setSelected(true);
			} else {
				cbCommissionPayable.setSelected(false);
			}
			if (plc.getCommissionEndDate() != null) {
				dfCommissionEndDate.setDate(plc.getCommissionEndDate());
			} else {
				int commissionsWeeks = 0;
				try {
					commissionsWeeks = ProxyAppServer.getInstance().getIntegerSettingValue("COMMISSIONWEEKS");
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex, "");
				}
				// With no commission end date it defaults to the start date plus COMMISSIONWEEKS
				// weeks, e.g. 4 weeks gives 28 days.
				dfCommissionEndDate.setDate(ABSUtil.getDatePlusDays(dfStartDate.getSQLDate(), 7*commissionsWeeks));
			}

			if (getMode() == 1) {
				int val = 0;
				try {
					if(plc.getProduct() != null && plc.getSizeDefinition() != null) {
						val = (Integer)ProxyAppServer.getInstance().getContractMgr().existsProductListPerCustomer(plc).get(0);
					}
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex, "");
				}
				// When a matching record already exists for a new entry, no commission end date is
				// proposed.
				if (val >= 1) {
					dfCommissionEndDate.setDate(null);
				}
			}
		}

		if(hasImageCare) {
			cmbImageCare.setProductListPerCustomer(plc,true);
			cmbImageCare.setEnabled(getAccessLevel() == 0 && cust != null && sizeDefinition!= null && finishingMethod != null && imageCareEnabled(plc.getProduct()));
		}
		
		updateRentPrices();		
		if (hasCustomerProductConversion) {
			ProductConversion pc = plc.getProductConversion();
			if (pc != null) {
				boolean canModify = (getAccessLevel() == 0) && ProxyAppServer.getInstance().getSysUserProfile().isSysadmin() && (pc.getProductCategory() == 0);
				cbConvert.setEnabled(canModify);
				cbConvert.setSelected(true);
				dfConversionStartDate.setDate(pc.getStartDate());
				dfConversionStartDate.setEnabled(false);
				
				Product destProd = pc.getDestinationProduct();
				DescriptionObject dObj = destProd.getDescription(ABSSettings.getCurrentLanguage());
				txtDestProduct.setText(destProd.getCode(), (dObj != null ? dObj.getDescription() : ""));
				dObj = destProd.getSizeType().getDescription(ABSSettings.getCurrentLanguage());
				txtSizeType.setText(destProd.getSizeType().getCode(),(dObj != null ? dObj.getDescription() : ""));
				
				// Only target sizes whose source size is this record's size are listed.
				Iterator it = pc.getAllProductConversionSizes().iterator();
				ArrayList all = new ArrayList<>();
				while (it.hasNext()) {
					ProductConversionSize pcSize = (ProductConversionSize)it.next();
					if (pcSize.getSourceSizeDefinition().equals(plc.getSizeDefinition())) {
						all.add(pcSize.getDestinationSizeDefinition());
					}
				}
				conversionTable.getTableModel().setDataArray(all);
			} else {
				cbConvert.setEnabled(false);
				cbConvert.setSelected(false);
				dfConversionStartDate.setDate(null);
				dfConversionStartDate.setEnabled(false);
				txtDestProduct.setText("");
				txtSizeType.setText("");
				conversionTable.getTableModel().setDataArray(new ArrayList<>());
			}
		}
		
		if (plc.getSizeDefinition() != null && plc.getSizeDefinition().getCode().equals("*")) {
			cmbAllowReturnToStock.setOptionVisible(1, true);
			cmbAllowReturnToStock.setOptionVisible(0, true);
			cmbAllowReturnToStock.setOptionVisible(3, false);
			cmbAllowReturnToStock.setSelectedOption(plc.getAllowReturnToStock());
		} else 
		{
			cmbAllowReturnToStock.setOptionVisible(1, false);
			cmbAllowReturnToStock.setOptionVisible(0, false);
			cmbAllowReturnToStock.setOptionVisible(3, true);
			// For normal sizes option 0 is hidden, so a stored 0 is shown as option 3.
			cmbAllowReturnToStock.setSelectedOption((plc.getAllowReturnToStock() == 0 ? 3 : plc.getAllowReturnToStock()));
		}
         
		if (minMaxQtyToDeliverSetting > 0){			
			spMinQtyToDeliver.setIntValue(plc.getMinQtyToDeliver());
			spMaxQtyToDeliver.setIntValue(plc.getMaxQtyToDeliver());
		}			

		cbShowFOCInv.setVisible(!settlementActive && plc.getProduct() != null && plc.getProduct().getTypeOfMerchandise() == 2);
		cbShowFOCInv.setEnabled(plc.getBillingMethod() == 3
							&& plc.getInventoryBillingType() == 1
							&& plc.getPriceUsage() != 3);
		cbShowFOCInv.setSelected(plc.isShowFOCRentOnInvoice());
        
		if (hasContractPo)
		{
			cbSpecificPurchaseOrderNumber.setSelected(plc.getContractPurchaseOrder() != null);
			actionSpecificPurchaseOrder();
			if (plc.getContractPurchaseOrder() != null)
			{
				cmbPurchaseOrderNumber.refreshExtraObjectAndSelect(plc.getContractPurchaseOrder());
				oldContractPurchaseOrderID = plc.getContractPurchaseOrder().getID();
			}
			else
			{
				cmbPurchaseOrderNumber.clearField();
			}
			actionPurchaseOrderNumber();
			if (plc.getContractPurchaseOrderLine() != null)
			{
				cmbPurchaseOrderLine.refreshExtraObjectAndSelect(plc.getContractPurchaseOrderLine());
			}
			else
			{
				cmbPurchaseOrderLine.clearField();
			}
		}
    	
		cbOrderViaWeb.setEnabled((cust != null) && (cust.isInternetOrdering()) && (plc.getProduct() != null) && (plc.getProduct().getTypeOfMerchandise() == 2));
		cbOrderViaWeb.setSelected(plc.isOrderViaWeb());
		cbOrderViaWeb.setVisible(cbOrderViaWeb.isEnabled());
               
		// AllowPreWash
		boolean productAllowsPrewashDefault = (plc.getProduct() != null) && (plc.getProduct().getTypeOfMerchandise() == 2 || plc.getProduct().getTypeOfMerchandise() == 1) && (plc.getProduct().getAllowPreWash() == 1);
		boolean customerAllowsPrewash = (plc.getCustomer() != null) && (plc.getCustomer().getPreWashForGarments() == 1);
		cbAllowPreWash.setEnabled(productAllowsPrewashDefault && customerAllowsPrewash);       	
		cbAllowPreWash.setSelected(plc.getAllowPreWash() == 1);
		
		if (hasCentralStock)
		{
			cmbDummyAlreadyLoad  = false;
			cmbAlreadyLoad  = false;
			if (plc.getDefaultStockroom() != null) {
				cbStockroom.setSelected((plc.getDefaultStockroom() != null) && (!plc.getDefaultStockroom().isStockroomIsNotOfPLPC()));
				if (!plc.getDefaultStockroom().isStockroomIsNotOfPLPC())
				{
					cmbStockroom.setSelectedItem(plc.getDefaultStockroom());
					cmbStockroom.setForeground(Color.WHITE);	            	
					cmbStockroom.getEditor().getEditorComponent().setBackground(JABSComboBox.BLACK_FONT_BACKGROUND_BLUE);
					cbFixedStockroom.setSelected(plc.isFixedStockRoom());            	
				}
			} else if (getMode() == 1 || 
					(plc.getID() > 0L && plc.getDefaultStockroom() == null)) 
			{
				cbStockroom.setSelected(false);
			}
		}
		// Default supplier for plpc
		if (settingDEFINEDEFAULTSUPPLIERPLPC == 1)
		{
			if (plc.getCustomer() != null) srfDefaultSupplier.setCustomer(plc.getCustomer());
			if (plc.getProduct() != null) srfDefaultSupplier.setProduct(plc.getProduct());
			if (plc.getSizeDefinition() != null) srfDefaultSupplier.setSizeDefinition(plc.getSizeDefinition());
			if (plc.getDefaultSupplier() != null)
			{
				srfDefaultSupplier.setSupplier(plc.getDefaultSupplier());
				cbDefaultSupplier.setSelected(true);
			}
			else
			{
				srfDefaultSupplier.setSupplier(null);
				cbDefaultSupplier.setSelected(false);
			}
		}

		if (hasCustomerCostSpec && cust != null)
		{
			cmbCustomerCostSpecification.refresh(cust.getID());
			cmbCustomerCostSpecification.setSelectedItem(plc.getCustomerCostSpecification());
			int items = cmbCustomerCostSpecification.getItemCount();
			if (getMode() == 1 && items == 1) {
				cmbCustomerCostSpecification.setSelectedIndex(0); // there is only one choice - select this
			}

			cmbCustomerCostSpecification.setNotNull(items >= 1);
			
			if (getMode() == 2 && plc.getCustomerCostSpecification() == null)
			{
				cmbCustomerCostSpecification.setSelectedNullItem();	
			}
		} 
		
		if (hasServiceCosts)
		{
			rbChargeServiceCosts.setSelectedValue(plc.getChargeServiceCosts());
			rbChargeServiceCostsFor.setSelectedValue(plc.getChargeServiceCostsFor());
			if(plc.getCustomer() != null && plc.getCustomer().getCurrency() != null) txtCustomerServiceCostsPrice.setFractionDigits(plc.getCustomer().getCurrency().getDecimals());
		}
		
		// Displays the whole price of the PLPC
		if (totalPriceRedisplayInPLPC != null)
		{
			if(plc.getCustomer() != null && plc.getCustomer().getCurrency() != null)	
				totalPriceRedisplayInPLPC.setFractionDigits(plc.getCustomer().getCurrency().getDecimals());
			
			totalPriceRedisplayInPLPC.setValue(CustomerCostReportPriceDialog.calculatePrice(plc));
		}

		makeRaggedItemVisible(plc.getProduct());
		if (cmbRaggedItemAction.isVisible())
		{
			cmbRaggedItemAction.setSelectedOption(plc.getRaggedItemAction());
		}
        
		//Internal Calculation
		if (hasInternalCalc) {
			setInternalCalcFields(plc);
		}    

		//allow sales flag
		if(hasRelatedLoanBilling) {
			setAllowSalesField();
		}

		if (noOfWashesNoCheckpoint > 0) {
			spNoOfWashesNoCheckPoint.clearField();
			if (getMode() != 1 && getMode() != 6) {
				cbBypassCheckpoint.setEnabled(getAccessLevel() == 0 
						&& plc.getProduct() != null
								&& plc.getProduct().getTypeOfMerchandise() == 2);
				cbBypassCheckpoint.setSelected(getAccessLevel() == 0 
						&& plc.getNoOfWashesNoCheckPoint() != null);
				if (plc.getNoOfWashesNoCheckPoint() != null) {
					spNoOfWashesNoCheckPoint.setIntValue(plc.getNoOfWashesNoCheckPoint());
				}
				spNoOfWashesNoCheckPoint.setEnabled(getAccessLevel() == 0 
						&& cbBypassCheckpoint.isSelected());
			} else {
				spNoOfWashesNoCheckPoint.setIntValue(0);
				spNoOfWashesNoCheckPoint.setEnabled(false);
				cbBypassCheckpoint.setEnabled(false);
				cbBypassCheckpoint.setSelected(false);
			}
		}
	
		if(hasRelatedLoanBilling) {
			if(cust != null && cust.isNotChargeOutstandingLoans()) {
				cbNotChargeOutstandingLoans.setSelected(true);
				cbNotChargeOutstandingLoans.setEnabled(false);
			} else {
				cbNotChargeOutstandingLoans.setSelected(plc.isNotChargeOutstandingLoans());
				cbNotChargeOutstandingLoans.setEnabled(true);
			}
			
			notChargeOutstandingLoansSelected = cbNotChargeOutstandingLoans.isSelected();
		}

		if (hasRouteAssistant) {
			cmbConfirmProductOnPda.setSelectedOption(plc.getConfirmProductOnPda());
		}    	
    	
		if ((autoSoilSystemSetting != 0) || ((autoSoilSystemSetting == 0) && isDefaultAutoSoilSystemSetting))
		{
			setAutoSoilTabVisibility(cust, plc.getProduct());
			cbrbAutoSoil.setSelectedValue(plc.getAutoSoil());
			if((isDefaultAutoSoilSystemSetting) &&
					((!isDefaultAutoSoilSystemSetting) || 
							(cmbSoilCountMethod.getSelectedOption() != 0))) {
				cbAutoSoil.setEnabled(true);
			} else {
				cbAutoSoil.setEnabled(false);
			}
			dfAutoSoilPercentage.setValue(plc.getAutoSoilPercentage());
 
			// reset the quantities of all seven week days
			if(getMode() == 1 || cbrbAutoSoil.getSelectedValue() == 0) {
				// One entry per week day; a new record or auto soil value 0 clears and disables
				// all seven.
				for(int i = 0; i < 7; i++){
					cbAutoSoilDay[i].setEnabled(false);
					cbAutoSoilDay[i].setSelected(false);
					txtAutoSoilQty[i].setValue(0L);
					txtAutoSoilQty[i].setEnabled(false);
				}
			}
        	
			ArrayList autoSoilQuantities = plc.getAutoSoilQuantityLines();
			if (autoSoilQuantities != null && autoSoilQuantities.size()>0){
				Iterator it = autoSoilQuantities.iterator();
				while (it.hasNext()) {
					AutoSoilQuantity asq = (AutoSoilQuantity)it.next();
					// Each stored quantity goes to the day at the same index in days; quantities
					// can be edited only when auto soil value 2 is chosen.
					int index = Arrays.asList(days).indexOf(asq.getDay());
					cbAutoSoilDay[index].setSelected(true);
					txtAutoSoilQty[index].setValue(asq.getQuantity());
				}
			}
        	
			if(cbrbAutoSoil.getSelectedValue() == 2){
				for(int i = 0; i < 7; i++){
					if(cbAutoSoilDay[i].isSelected()) 
						txtAutoSoilQty[i].setEnabled(true);	
				}
			}
		}
            
		try {
			if (hasEasyCare && plc.getCustomer()!=null && plc.getCustomer().getCurrency()!=null) {
				mapObjectToScreenEasyCare(plc);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_retrieve"));
		}

		try {
			if (hasCustomerInsurancePriceProduct && plc.getCustomer()!=null && plc.getCustomer().getCurrency()!=null) {
				mapObjectToScreenPLPCInsurancePrice(plc);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_retrieve"));
		}

		if (hasFreeCleanChange)
		{
			// Free clean change applies only to billing method 3 and garments; new and copied
			// records start unticked.
			if (cmbBillingMethod.getSelectedOption() == 3)
			{
				cbFreeCleanChange.setVisible(true);
				cbFreeCleanChange.setEnabled(getAccessLevel() == 0 && plc.getProduct() != null
				&& plc.getProduct().getTypeOfMerchandise() == 2);
				if(getMode() != 1 && getMode() != 6) {
					cbFreeCleanChange.setSelected(plc.isFreeCleanChange());
				} else {
					cbFreeCleanChange.setSelected(false);
				}
			}
			else
			{
				cbFreeCleanChange.setVisible(true);
				cbFreeCleanChange.setEnabled(false);
				cbFreeCleanChange.setSelected(false);
			}
		}

		if(hasFlexFields)
		{
			jFlexComp.mapObjectToScreen(plc);
		}

		// Reset again because the steps after the first reset also fire change events.
		setSomethingChanged(false);
		
		linenDeliveryDaysNotDefined = false;
		garmentDeliveryDaysNotDefined = false;
		enableDefineDeliveryButton();
		emptyRentalTableModelsForBilling();
	}

	private void emptyRentalTableModelsForBilling(){
		// Rental quantity tables are only emptied in mode 1. In any other mode they keep their
		// rows.
		if ((getMode()== 1)){
			RentalQtysTableModel rentalQtysTableModel = (RentalQtysTableModel)dfCircInventory1.getRentalQtysTable().getTableModel();
			emptyTableModel(rentalQtysTableModel);
			RentalQtysTableModel rentalQtysTableModel2 = (RentalQtysTableModel)dfCircInventory2.getRentalQtysTable().getTableModel();
			emptyTableModel(rentalQtysTableModel2);
			RentalQtysTableModel rentalQtysTableModel3 = (RentalQtysTableModel)dfCircInventory3.getRentalQtysTable().getTableModel();
			emptyTableModel(rentalQtysTableModel3);
			RentalQtysTableModel rentalQtysTableModel4 = (RentalQtysTableModel)dfCircInventory4.getRentalQtysTable().getTableModel();
			emptyTableModel(rentalQtysTableModel4);
		}
	}

	/**
	 * A null model is skipped, so a rental field without a table model does not fail here.
	 */
	private void emptyTableModel(ABSPOTableModel tableModel) {
		if(tableModel != null){
			tableModel.removeAllRows();
		}
	}

	private void enableDefineDeliveryButton(){
		// Defining delivery quantities needs a concrete size and a finishing method. The size
		// whose ID equals sizeStar does not qualify.
		if (cmbSizeDefinition.getSelectedItem() == null || ((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getID()==sizeStar||cmbFinishingMethod.getSelectedItem()== null){
			btnDefineDeliveryQuantity.setEnabled(false);
		}
		else{
			btnDefineDeliveryQuantity.setEnabled(true);
		}
	}

	
	private void mapObjectToScreenPLPCInsurancePrice(ProductListPerCustomer plc)throws ServerArchipelException, Exception {
		// The number format takes its fraction digits from the customer's currency, so prices show
		// exactly that many decimals.
		Currency curr = (Currency)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(plc.getCustomer().getCurrency().getID(), Currency.class);
		NumberFormat nf = NumberFormat.getInstance();           
		nf.setMaximumFractionDigits(curr.getDecimals());
		nf.setMinimumFractionDigits(curr.getDecimals());
		plpcInsurancePriceField.setNumberFormat(nf);
		plpcInsurancePriceField.setAccessLevel(getAccessLevel());
        plpcInsurancePriceField.setParentPO(plc);
        // The current kind-9 price is only looked up again when a product is set, using today's
        // date. Otherwise the price already on plc is shown.
        if(plc.getProduct()!=null)
        	plc.setCurrentPrice(9,ProxyAppServer.getInstance().getContractMgr().findPrice(9, plc,ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));
        plpcInsurancePriceField.setGenericPrice(plc.getCurrentPrice(9));
		// Insurance price and label are shown only for merchandise type 2. With no product
		// selected, their visibility is left as it was.
		if(product!=null){
			lblPlpcInsurance.setVisible(product.getTypeOfMerchandise()==2);
			plpcInsurancePriceField.setVisible(product.getTypeOfMerchandise()==2);
		}
		// The insurance price is turned on only when the customer has garment insurance and a
		// nonzero insurance price type.
		if(cust!=null)
			setPLPCInsurancePrice(cust.getGarmentInsurance()!=0 && cust.getInsurancePriceType()!=0);
	}

	private void mapObjectToScreenEasyCare(ProductListPerCustomer plc)throws ServerArchipelException, Exception {
		Currency curr = (Currency)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(plc.getCustomer().getCurrency().getID(), Currency.class);
		NumberFormat nf = NumberFormat.getInstance();           
		nf.setMaximumFractionDigits(curr.getDecimals());
		nf.setMinimumFractionDigits(curr.getDecimals());
		easyCarePriceField.setNumberFormat(nf);
		easyCarePriceField.setAccessLevel(getAccessLevel());
        easyCarePriceField.setParentPO(plc);
        if(plc.getProduct()!=null)
        	plc.setCurrentPrice(9,ProxyAppServer.getInstance().getContractMgr().findPrice(9, plc,ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));
        easyCarePriceField.setGenericPrice(plc.getCurrentPrice(9));
        // Easy care controls are only touched when the feature is on and both customer and product
        // are known. The checkbox can only be used by customers with garment insurance.
        if(hasEasyCare){
        	if(cust!=null && product!=null){
		        if (product.getTypeOfMerchandise()!=2){
					cbEasyCare.setVisible(false);
					easyCarePriceField.setVisible(false);
				}
				else{
					cbEasyCare.setVisible(true);
					easyCarePriceField.setVisible(true);
					changeEasyCare(plc.getImageCare()!=0);
					cbEasyCare.setEnabled(cust.getGarmentInsurance()!=0);
				}
		    }
		}  
        
	}

		
	public void enableGDImportRelevant(ProductListPerCustomer plc){
		// When this is the only active row for the product and size, the flag is forced on and
		// locked, so the sole row always stays import relevant.
		if(plc.isTheOnlyActiveRowWithThisProdSize()){
			cbGDImportRelevant.setEnabled(false);
			cbGDImportRelevant.setSelected(true);
		}else{
			cbGDImportRelevant.setEnabled(true);
			cbGDImportRelevant.setSelected(plc.isGdImportRelevant());
		}
	}

	
	private void populateNumberOfWearersAndChangesRedisplayText() {
		if(cbUserFixedNumbersOfWearers.isSelected()){
			List<PlpcFixedWearers> fixedWearersList = getFixedWearersPlpc();
			if(fixedWearersList!=null && !fixedWearersList.isEmpty()){
				// One fixed wearers entry shows its own numbers. Several entries show the
				// "multiple" text in both fields. None, or no fixed wearers at all, shows 0.
				if(fixedWearersList.size()==1){
					txtNumberOfWearer.setText(String.valueOf(fixedWearersList.get(0).getNrOfWearers()));
					txtNumberOfChanges.setText(String.valueOf(fixedWearersList.get(0).getNrOfChanges()));
				}
				else{
					txtNumberOfWearer.setText(res.getString("txtBudgetDefinitionMultiple"));
					txtNumberOfChanges.setText(res.getString("txtBudgetDefinitionMultiple"));
				}
			}else{
				//No records with entry
				txtNumberOfWearer.setText("0");//NO I18N
				txtNumberOfChanges.setText("0");//NO I18N
			}
		}else{
			txtNumberOfWearer.setText("0");//NO I18N
			txtNumberOfChanges.setText("0");//NO I18N
		}
	}

	private List<PlpcFixedWearers> getFixedWearersPlpc() {
		// A system setting of 0 disables fixed wearers, and null here is shown as 0 by the caller.
		if (systemSettingFixedWearersChanges == 0){
			return null;
		}
		// currentplpc must be set when the setting is on, otherwise this throws.
		return currentplpc.getAllPlpcFixedWearers();
	}

	
	/**
	 * This method will populate internal calculation related fields, if any
	 * @param plc
	 */
	private void setInternalCalcFields(ProductListPerCustomer plc) {
		// Nothing is cleared here, so fields keep whatever they last showed when plc is null.
		if(plc == null) {
			//in case plc is null (product size not yet selected, then leave all the fields empty)
			return;
		}
		
		if(cust!=null && cust.getCurrency() !=null){
			// Decimal places follow the customer's currency. Without a currency, the fields keep
			// their previous formatting.
			txtWashPriceLOG.setFractionDigits(cust.getCurrency().getDecimals());
			txtWashPriceCOG.setFractionDigits(cust.getCurrency().getDecimals());
			
			txtCalcPriceLOG.setFractionDigits(cust.getCurrency().getDecimals());
			txtCalcPriceCOG.setFractionDigits(cust.getCurrency().getDecimals());
			
			txtWashPriceLOG.setColumns(10);
			txtWashPriceCOG.setColumns(10);
			
		}
		
		
		//Populate wash prices
		if(pricesContainer.getParentPO() != null && ((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices() != null 
				&& ((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices().size() > 0) {
			//Go trhough all prices and find price for given COG/LOG
			Double price = getWashPriceCOGLOG(((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices(), 1);
			if(price != null) {
				txtWashPriceLOG.setValue(price);
			} else {
				txtWashPriceLOG.clearField();
			}	
		} else if (pricesContainer.getParentPO() != null && (GenericWashPrice) pricesContainer.getParentPO().getCurrentPrice(1) != null) {
			GenericWashPrice gwp = (GenericWashPrice)pricesContainer.getParentPO().getCurrentPrice(1);
			if(gwp != null && gwp.getPriceType() == 1) {
				txtWashPriceLOG.setValue(gwp.getPrice());
			} else {
				txtWashPriceLOG.clearField();
			}
		} else {
			txtWashPriceLOG.clearField();
		}
		
		
		//Check if cog based on that billing method.
		if(cmbBillingMethod.getSelectedOption() == 4 &&
				btnChargeWashesOnlyCOG4.getSelectedValue() == 0) {
			//If charging washes for COG.
			txtWashPriceCOG.setValue(txtWashPriceLOG.getValue());
		} else {
			//If don't charge washes for COG.
			
			if(pricesContainer.getParentPO() != null && ((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices() != null && 
					((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices().size() > 0) {
				Double price = getWashPriceCOGLOG(((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices(), 2);
				if(price != null) {
					txtWashPriceCOG.setValue(price);
				} else {
					txtWashPriceCOG.clearField();
				}
			} else if (pricesContainer.getParentPO() != null && (GenericWashPrice) pricesContainer.getParentPO().getCurrentPrice(1) != null) {
				GenericWashPrice gwp = (GenericWashPrice)pricesContainer.getParentPO().getCurrentPrice(1);
				if(gwp != null && gwp.getPriceType() == 2) {
					txtWashPriceCOG.setValue(gwp.getPrice());
				} else {
					txtWashPriceCOG.clearField();
				}
			} else {
				txtWashPriceCOG.clearField();
			}		 
		}
		//Set include automatic calculation checkboxes initial state
		cbInternalCalcLOG.setSelected(plc.getInternalCalcPercentageLog() != -999.0);
		cbInternalCalcCOG.setSelected(plc.getInternalCalcPercentageCog() != -999.0);
		
		//Populate values for automatic price calculation percentages texfiles
		if(plc.getInternalCalcPercentageLog() != -999.0) {
			txtInternalCalcLOG.setValue(plc.getInternalCalcPercentageLog());
		} else {
			txtInternalCalcLOG.clearField();
		}
		if(plc.getInternalCalcPercentageCog() != -999.0) {
			txtInternalCalcCOG.setValue(plc.getInternalCalcPercentageCog());
		} else {
			txtInternalCalcCOG.clearField();
		}
		
		//set the values for the edit fields above according to the values that the checkboxes are set. 
		txtInternalCalcLOG.setEnabled(cbInternalCalcLOG.isSelected());
		txtInternalCalcCOG.setEnabled(cbInternalCalcCOG.isSelected());
		
		//Populate the prices for final calculation values
		if(txtInternalCalcLOG.isFilled() && txtWashPriceLOG.isFilled()) {
			// Calculated price = percentage / 100 × wash price. For example, 15 and a wash price
			// of 2.40 give 0.36. Both fields must be filled, or the result is cleared rather than
			// left stale.
			txtCalcPriceLOG.setValue((txtInternalCalcLOG.getValue()/100)*txtWashPriceLOG.getValue());
		} else {
			txtCalcPriceLOG.clearField();
		}
		if(txtInternalCalcCOG.isFilled() && txtWashPriceCOG.isFilled()) {
			txtCalcPriceCOG.setValue((txtInternalCalcCOG.getValue()/100)*txtWashPriceCOG.getValue());
		} else {
			txtCalcPriceCOG.clearField();
		}
	}

	
	/**
	 * This method will return price price for COG or LOG from wash prices array.
	 * @param prices
	 * @param priceType
	 * @return
	 */
	private Double getWashPriceCOGLOG(ArrayList prices, int priceType) {
		if(prices == null) {
			return null;
		}
		// The first price whose type matches wins, and later entries of the same type are ignored.
		// Returns null for a null list or no match, which the callers turn into a cleared field.
		for(Iterator it = prices.iterator(); it.hasNext();) {
			GenericWashPrice price = (GenericWashPrice)it.next();
			if(price.getPriceType() == priceType) {
				return price.getPrice();
			}
		}
		return null;
	}

	
	private void makeRaggedItemVisible(Product prod){
		// Ragged item actions apply only to merchandise types 1 and 2. With no product, they are
		// hidden.
		boolean isGarmentOrLinen = prod!=null && (prod.getTypeOfMerchandise()==1 || prod.getTypeOfMerchandise()==2);
		cmbRaggedItemAction.setVisible(isGarmentOrLinen);
		lblRaggedItemAction.setVisible(isGarmentOrLinen);
		titleRaggedItemActions.setVisible(isGarmentOrLinen);
	}

	private boolean imageCareEnabled(int type) {
		return type==1 || type==2;
	}

	
	private boolean imageCareEnabled(Product prod) {
		return prod!=null && imageCareEnabled(prod.getTypeOfMerchandise());
	}

	
	public void setParentPLPC (ProductListPerCustomer plpc){
		parentPLPC = plpc;
	}

	
	public ProductListPerCustomer getParentPLPC (){
		return parentPLPC;
	}

	
	/**
	 * This method checks that if according to masterAccount is it allowed to only 
	 * invoice washes based on soil status. 
	 */
	private void checkInvWashBasedOnSoilCount(){
		Customer c = cust; 
		Product p = null;
        
		// The product comes from the search field unless the master account restricts products, in
		// which case it comes from the combo box.
		if (!hasMasterAccountRestrictOnProduct(cust)) {
			p =  (Product)srfProduct.getPersistentObject();
        }else{
        	p =  (Product) cmbProduct.getSelectedItem(); 
        }
        // Soil count method counts as 0, meaning no method, unless soil counting is ticked and a
        // method is chosen.
        int soilCountMethod = (cbSoilCounted.isSelected() && cmbSoilCountMethod.isFilled()) ? cmbSoilCountMethod.getSelectedOption() : 0;
		
        checkInvWashBasedOnSoilCount(p, c, soilCountMethod);
	}

	
	/**
	 * checks based on configurations and fields selections if the field to enable the
	 * invoice wash based on soil should be enabled or not and sets the field as 
	 * appropriated
	 */
	private void checkInvWashBasedOnSoilCount(Product p, Customer c, int soilCountMethod){
        // The option can only be used with billing method 3, a type 1 or 2 product, a
        // soil-counting customer and a chosen count method. Even then it needs access level 0 and
        // a mode other than 3, otherwise it is disabled.
        if((cmbBillingMethod.getSelectedOption() == 3) && 
        		p != null && 
        		(p.getTypeOfMerchandise() == 1 || p.getTypeOfMerchandise() == 2) && 
        		c != null && c.isSoilCount() && soilCountMethod > 0){
        	cbInvWashBasedOnSoil.setEnabled(getAccessLevel()==0 && 3 != getMode());
        }else{
        	cbInvWashBasedOnSoil.setEnabled(false);
    	}
	}

    
    
    /**
     * Writes every field of the screen into the given ProductListPerCustomer. Nothing is written
     * when no customer is loaded, so the object keeps its previous values. The billing-method
     * switch runs first, because later steps read the billing method and product set here.
     */
    protected void mapScreenToObject(PersistentObject po) {
        ProductListPerCustomer plc = (ProductListPerCustomer) po;
        
        // Without a customer there is no customer ID to attach, and the delivery-day and insurance
        // defaults below depend on it, so the whole mapping is skipped.
        if( cust == null ) {
            return;
        }
        
        plc.setCustomerID(cust.getID());
        
        // Customers whose master account restricts products pick from a limited combo box; all
        // others use the free product search field.
        if( !hasMasterAccountRestrictOnProduct(cust) ){
            plc.setProduct(srfProduct.getSelectedProduct());
        } else {
            plc.setProduct((Product) cmbProduct.getSelectedItem());
        }
        plc.setSizeDefinition((SizeDefinition) cmbSizeDefinition.getSelectedItem());
        plc.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
        plc.setDateActive(dfStartDate.getSQLDate());
        plc.setDateInactive(dfEndDate.getSQLDate());
        plc.setBillingMethod(cmbBillingMethod.getSelectedOption());
        ((ProductListPerCustomer) getObject()).setBillingMethod(cmbBillingMethod.getSelectedOption());
        
        // Each billing method fills only its own fields and resets the shared ones it does not
        // use. For example, every method except 2 sets the minimum quantity and turn-around to
        // zero, so stale values from another method are not kept. A method outside 1 to 5 touches
        // none of these fields.
        switch( plc.getBillingMethod() ) {
            case 1:
                plc.setChangesPerWeek(rbChangesPerWeek.isSelected());
                // The over-use flag is only written while settlement is active; otherwise the
                // stored value stays as it was.
                if(settlementActive){
                    plc.setChargeOverUse(cbChargeOveruse1.isSelected());
                }
                plc.setRentPriceFrequency(cbDelFreqRelatedPricing.isSelected());
                plc.setBm1FixedWearers(cbUserFixedNumbersOfWearers.isSelected());
                plc.setChargeWashesPack(1);
                // -999 is the value for "no fixed quantity". A fixed quantity is only read when
                // changes-per-week is off and the field has text. Non-numeric text makes
                // Integer.parseInt throw.
                if( !plc.isChangesPerWeek() && txtFixedQty.getText().length() > 0 ) {
                    plc.setFixedQuantity(Integer.parseInt(txtFixedQty.getText()));
                } else {
                    plc.setFixedQuantity(-999);
                }
                
                // This system setting takes precedence over COG. COG alone stores 3 for a checked
                // box, while the setting stores 1. If neither applies, 0 is stored.
                if( cogEnabled && !systemSettingChargeWashChGPerWeek ) {
                    plc.setChargeWashesOnlyForCOG((cbChargeWashesOnlyCOG1.isSelected() ? 3 : 0));
                } else if( systemSettingChargeWashChGPerWeek ) {
                    plc.setChargeWashesOnlyForCOG((cbChargeWash.isSelected() ? 1 : 0));
                } else {
                    plc.setChargeWashesOnlyForCOG(0);
                }
                
                plc.setPriceUsage(0);
                plc.setMinimumQuantity(0);
                plc.setMinimumTurnAround(0d);
                
                break;
            case 2: {
                plc.setMinimumQuantity(spMinQuantity.getIntValue());
                // Under-use method 4 allows a fractional minimum turn-around from the real-number
                // field; any other method takes a whole number from the spinner.
                plc.setMinimumTurnAround(underUseMethod == UNDERUSEMETHOD_GARM_LINEN ? txtMinTurnAround.getValue() : spMinTurnArround.getIntValue());
                plc.setMinFrequency(cmbCalcRentEvery.getSelectedOption());
                plc.setChargeWashesPack(1);
                plc.setChargeWashesOnlyForCOG(0);
                plc.setFixedQuantity(-999);
                plc.setPriceUsage(0);
                plc.setInventoryBillingType(btnGroupInvBillingTypeBM2.getSelectedValue());
                // When BM2 excess is not available, the charge-excess value is always 0.
                plc.setChargeExcess(hasBM2Excess ? rbChargeExcess.getSelectedValue() : 0);
                // The unique-pool loss days are only stored when the spinner exists and is shown;
                // otherwise the earlier value remains.
                if (spAfterDaysBM2 != null && spAfterDaysBM2.isVisible() ) {
                    plc.setChargeLossUniquePoolDays(spAfterDaysBM2.getIntValue());
                }
                
                // A disabled loss-for-pool box counts as unchecked, even if it still shows a tick.
                plc.setChargeLossForPool(cbChargeLossForPool.isEnabled() && cbChargeLossForPool.isSelected());
                break;
            }
            case 3:
                plc.setInventoryBillingType(btnGroupInvBillingType.getSelectedValue());
                if(settlementActive){
                    plc.setChargeOverUse(cbChargeOveruse3.isSelected());
                }
                plc.setPercentageAfterDepreciation(spAfterDeprecCharge.getIntValue());
                // A hidden pack selector means the default pack of 1.
                if( cmbChargeWashesFor3.isVisible() ) {
                    plc.setChargeWashesPack(cmbChargeWashesFor3.getSelectedOption());
                } else {
                    plc.setChargeWashesPack(1);
                }
                plc.setChargeWashesOnlyForCOG((cbChargeWashesOnlyCOG3.isSelected() ? 1 : 0));
                plc.setFixedQuantity(-999);
                // A price-usage choice only counts when the billing-3 price type is non-zero;
                // otherwise 0 is stored.
                if( bill3PriceType != 0 ) {
                    plc.setPriceUsage(rbPriceUsage.getSelectedValue());
                } else {
                    plc.setPriceUsage(0);
                }
                plc.setInvoiceFreqRelatedRentPrice(cbInvoiceFrequencyRelatedRentPrice.isSelected() && cbInvoiceFrequencyRelatedRentPrice.isEnabled());
                plc.setMinimumQuantity(0);
                plc.setMinimumTurnAround(0d);
                // Hidden controls leave the stored values unchanged instead of resetting them.
                if (spAfterWeeks.isVisible()) plc.setChargeRentNoReturnPoolAfterWeeks(spAfterWeeks.getIntValue());
                if (cmbChargeRentNotReturned.isVisible()) plc.setChargeRentNotReturned(cmbChargeRentNotReturned.getSelectedOption());
                plc.setChargeLossForPool(cbChargeLossForNotReturnedPool.isSelected());
                if (spAfterDays != null && spAfterDays.isVisible()) {
                    plc.setChargeLossUniquePoolDays(spAfterDays.getIntValue());
                }
                
                break;
            case 4:
                if( cmbChargeWashesFor4.isVisible() ) {
                    plc.setChargeWashesPack(cmbChargeWashesFor4.getSelectedOption());
                } else {
                    plc.setChargeWashesPack(1);
                }
                plc.setChargeWashesOnlyForCOG(btnChargeWashesOnlyCOG4.getSelectedValue());
                plc.setFixedQuantity(-999);
                plc.setPriceUsage(0);
                plc.setMinimumQuantity(0);
                plc.setMinimumTurnAround(0d);
                // A visible, checked not-returned-pool box switches inventory billing type to 5
                // and turns on pool loss with its day count. Otherwise both are reset, to 0 and
                // false.
                if( cbChargeLossForNotReturnedPoolCOG4.isVisible() && cbChargeLossForNotReturnedPoolCOG4.isSelected() ) {
                    plc.setInventoryBillingType(5);
                    plc.setChargeLossUniquePoolDays(spAfterDaysCOG4.getIntValue());
                    plc.setChargeLossForPool(true);
                } else {
                    plc.setInventoryBillingType(0);
                    plc.setChargeLossForPool(false);
                }
                break;
            case 5:
                plc.setChangesPerWeek(rbChangesPerWeek5.isSelected());
                plc.setChargeOverUse(cbChargeOveruse5.isSelected());
                plc.setChargeWashesOnlyForCOG(cbChargeWashesOnlyCOG5.isSelected() ? 3 : 0);
                plc.setReturnStockAllowed(cbReturnStockAllowed5.isSelected());
                plc.setFixedQuantity(-999);
                plc.setPriceUsage(0);
                plc.setMinimumQuantity(0);
                plc.setMinimumTurnAround(0d);
        }
        
        // Washing based on soil count only applies to billing method 3. When the setting is fixed
        // and the box is enabled, the fixed setting value wins over what the box shows.
        if(plc.getBillingMethod() == 3) {
            plc.setInvWashBasedOnSoil((invWashBasedOnSoilCountFixed && cbInvWashBasedOnSoil.isEnabled()) ? invWashBasedOnSoilCount : (cbInvWashBasedOnSoil.isSelected()));
        } else {
            plc.setInvWashBasedOnSoil(false);
        }
        
        plc.setResidualValueScheme((ResidualValueScheme) cmbResidualValueScheme.getSelectedItem());
        plc.setResetRvUponReissue(cbResetRvUponReissue.isSelected() ? 1 : 0);
        plc.setMinResidualValueAmount(cbMinResidualValueAmount.isSelected());
        // The end-rent date method is only stored when the setting equals 1; otherwise the old
        // value is kept.
        if( settingPLPCDETERMINEENDRENTDATE == 1 ) {
            plc.setEndRentDateMethod(cmbEndRentDateMethod.getSelectedOption());
        }
        plc.setDepreciationLossScheme((ResidualValueScheme) cmbDepreciationLossScheme.getSelectedItem());
        
        // A return-merchandise option is only kept with a delayed even exchange. Without one, 0 is
        // stored.
        if( rbDelayedEvenExchange.isSelected() ) {
            plc.setDelayedEvenExchange(cmbReturnMerchandise.getSelectedOption());
        } else {
            plc.setDelayedEvenExchange(0);
        }
        
        // A delivery scheme only belongs to return-merchandise option 7. In every other case it is
        // cleared to null, so no scheme is left behind.
        if( rbDelayedEvenExchange.isSelected() && cmbReturnMerchandise.getSelectedOption() == 7 ) {
            plc.setDeeDeliveryScheme((DeliveryScheme) cmbDeliveryScheme.getSelectedItem());
        } else {
            plc.setDeeDeliveryScheme(null);
        }
        
        plc.setDeeDeliveryFrequency(cbDeeDeliveryFrequency.isSelected() ? 1 : 0);
        
        plc.setSeasonType((SeasonType) cmbSeasonType.getSelectedItem());
        plc.setSeasonalRent(cmbSeasonalRent.getSelectedOption());
        plc.setChargeRentInactiveSeason(cbChargeRentInactive.isSelected());
        
        plc.setStraightEvenExchange(cbStraightEvenExchange.isSelected());
        // The delivery days picked on screen are the default. They are replaced right below unless
        // US delivery days are used.
        plc.setDeliveryDays(dfAllWeek.getDeliveryDays());
        
        // Products with merchandise type 2 take the customer's garment delivery days; every other
        // type takes the linen delivery days.
        if( !deliveryDaysUS && plc.getProduct() != null && cust != null ) {
            plc.setDeliveryDays((plc.getProduct().getTypeOfMerchandise() == 2) ? cust.getGarmentDeliveryDays() : cust.getLinenDeliveryDays());
        }
        
        plc.setAutoReplacementDifference(cbAutoReplacementDifference.isSelected());
        plc.setCodeUniquely(cbCodeUniquely.isSelected());
        plc.setCleanCount(cbCleanCounted.isSelected());
        // With soil counting not ticked or no soil-count method selected, 0 is stored.
        if( cbSoilCounted.isSelected() && cmbSoilCountMethod.getSelectedItem() != null ){
            plc.setSoilCountMethod(cmbSoilCountMethod.getSelectedOption());
        } else{
            plc.setSoilCountMethod(0);
        }
        
        plc.setAutomaticSales(cbAutomaticSales.isSelected());
        plc.setCustomerRelated(cbCustomerRelated.isSelected());
        plc.setAutoReplAfterLifeTime(cbAutoReplAfterLifeTime.isSelected());
        if( hasRelatedLoanBilling ) {
            plc.setAllowSales(cbAllowSales.isSelected() ? 1 : 0);
        }
        plc.setOnSiteInventoryCount(cbOnSiteInventoryCount.isSelected());
        plc.setSrcMethod(cbrbSystematicReplacement.getSelectedValue());
        plc.setSrcPercentageSoilCount((float) dfPercOfSoilCount.getValue());
        plc.setSrcPercentageInventory((float) dfPercOfCircInv.getValue());
        plc.setSrcQuantity((int) dfFixedQtyInventory.getValue());
        if( hasRAS ) {
            plc.setSrcPercentageBilledQty((float) dfPercOfBilledQty.getValue());
        }
        plc.setDeliverReplaceQty(cbDeliverReplaceQty.isSelected());
        plc.setSrcFrequency(cmbCalculateEvery.getSelectedOption());

        if (chargeResValueForGrade != 0) {
            plc.setChargeResValueNewOnly(cbChargeResValueNewOnly.isSelected());
        }

        plc.setCustomCode(txtCode.getText());
        plc.setCustomDescription(txtDescription.getText());
        
        // Empty custom code and description are stored as null rather than "".
        if( (plc.getCustomCode() != null) && ("".equals(plc.getCustomCode())) ) {
            plc.setCustomCode(null);
        }
        
        if( (plc.getCustomDescription() != null) && ("".equals(plc.getCustomDescription())) ) {
            plc.setCustomDescription(null);
        }
        
        plc.setLocation(txtLocation.getText());
        // The location check runs after the location has been written to the object.
        checkLocation();
        plc.setUniqueLocation(cbUniqueLocation.isSelected());
        plc.setCustomBundleSize(spSpecificBundleSize.getIntValue());
        
        // Without treatment check, the maximum washes and special-treatment washes come from the
        // spinners. With it, the treatment check scheme set further down applies instead.
        if( useTreatmentCheck == 0 ) {
            plc.setMaxWashes(spMaxWashes.getIntValue());
            plc.setNumberWashesSpecialTreatment(spWashesSpecialTreatment.getIntValue());
        }
        
        
        
        plc.setSoilWeight(dfAvgWeight.getValue());
        plc.setQtyFreeOfCharge(spQtyFreeOfCharge.getIntValue());
        
        plc.setFreeQtyFrequency(btnGroupFreeOfChargeFreqency.getSelectedValue());
        // When the customer has no wearer budget, the budget is 0 and both kinds of modification
        // are allowed. The same "allowed" default applies when the feature is off altogether.
        if( useWearerGarmentsBudget ) {
            if( cust == null || cust.isWearerGarmentsBudget() ) {
                plc.setWearerGarmentsBudgetValue(spValueWearerBudget.getIntValue());
                plc.setAllowModificationsForSales(cbAllowModificationsForSales.isSelected());
                plc.setAllowModificationsForRent(cbAllowModificationsForRent.isSelected());
                
            } else {
                plc.setWearerGarmentsBudgetValue(0);
                plc.setAllowModificationsForSales(true);
                plc.setAllowModificationsForRent(true);
                
            }
        } else {
            plc.setAllowModificationsForSales(true);
            plc.setAllowModificationsForRent(true);
        }
        plc.setEmblemTemplate((EmblemTemplate) cmbEmblemTemplate.getSelectedItem());
        
        // An unchecked bulk put-up box stores put-up type 0, whatever the combo box shows.
        if( !cbBulkPutUp.isSelected() ) {
            plc.setSpecificPutUpType(0);
        } else {
            plc.setSpecificPutUpType(cmbBulkPutUp.getSelectedOption());
        }
        
        plc.setWashProcess((WashingProcess) cmbWashingProcess.getSelectedItem());
        plc.setFinishingCode((FinishingCode) cmbFinishingCode.getSelectedItem());
        
        // An empty EAN field is stored as 0. Filled text that is not numeric makes Long.parseLong
        // throw.
        if( dfEANNumber.isFilled() ) {
            plc.setEANNumber(Long.parseLong(dfEANNumber.getText()));
        } else {
            plc.setEANNumber(0L);
        }
        
        if( hasEdiFakt && txtNANNumber.isFilled() ) {
            plc.setNANNumber(txtNANNumber.getValue());
        }
        
        plc.setGainReason((GainLostReason) cmbGainReason.getSelectedItem());
        plc.setGainedFrom((Competitor) cmbGainCompetitor.getSelectedItem());
        plc.setLostReason((GainLostReason) cmbLostReason.getSelectedItem());
        plc.setLostTo((Competitor) cmbLostCompetitor.getSelectedItem());
        plc.setSalesPerson(srfSalesPerson.getSelectedEmployee());
        plc.setCommissionPayable(cbCommissionPayable.isSelected());
        plc.setSalesEmployee2(srfSalesEmployee2.getSelectedEmployee());
        plc.setBudgetRelevant(cbBudgetRelevant.isSelected());
        plc.setDepositStockAllowed(cbAllowDepositStock.isSelected());
        
        // Without deposit stock, the location and charge percentage are cleared so that old values
        // are not kept.
        if( cbAllowDepositStock.isSelected() ) {
            plc.setDepositStockLocation(txtDepositStockLocation.getText());
            plc.setDepositStockChargePercentage(dfDepositStockChargePerc.getValue());
        } else {
            plc.setDepositStockLocation(null);
            plc.setDepositStockChargePercentage(0.0);
        }
        
        plc.setAllowToReplace(cbAllowToReplace.isSelected());
        plc.setSortAddress(txtSortAddress.getText());
        plc.setRemark(txtRemark.getText());
        
        if( hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI ) {
            plc.setBudgetUsage(btnGroupBudgetUsage.getSelectedValue());
            
            // A customer budget definition only applies without BI budgeting. The combo box gets
            // the parent object first so it refers to this entry.
            if( (hasTextileControlling || hasBudgetMGMInvoiceing) && !hasBudgetBI ) {
                cmbCustomerBudgetDef.setParentPlpc(plc);
                plc.setCustomerBudegetDef((CustomerBudgetDefinition) cmbCustomerBudgetDef.getSelectedItem());
            }
        }
        
        if( hasSelfPayingClients ) {
            plc.setSelfPayment(rbSelfPayment.getSelectedValue());
        }
        
        plc.setGdImportRelevant(cbGDImportRelevant.isSelected());

        if( hasSRCRent ) {
            // SRC rent is charged (1) only when the box exists, is enabled and is checked; every
            // other case stores 0.
            plc.setSrcChargeRent((cbSRCChargeRent != null && cbSRCChargeRent.isEnabled() && cbSRCChargeRent.isSelected()) ? 1 : 0);
        } else {
            plc.setSrcChargeRent(0);
        }
        
        if( hasFillPercentage ) {
            // A fill percentage is only stored when its box is enabled and checked; otherwise null
            // is stored, meaning there is no specific value.
            plc.setSpecificFillPercentage((cbSpecificFillPercentage.isEnabled() && cbSpecificFillPercentage.isSelected()) ? (Integer) spSpecificFillPercentage.getValue() : null);
        } else {
            plc.setSpecificFillPercentage(null);
        }
        
        
        // A rent business unit needs a real ID above 0. With billing method 4 and the "*" size
        // definition it is always cleared.
        if( (BusinessUnit) cmbRentBU.getSelectedItem() != null && ((BusinessUnit) cmbRentBU.getSelectedItem()).getID() > 0 && !(cmbBillingMethod.getSelectedOption() == 4 && "*".equals(cmbSizeDefinition.getSelectedItem())) ) {
            plc.setRentBusinessUnit((BusinessUnit) cmbRentBU.getSelectedItem());
        } else {
            plc.setRentBusinessUnit(null);
        }
        
        plc.setCommissionEndDate(dfCommissionEndDate.getSQLDate());
        
        // With image care, the value is only reset to 0 for products where image care is not
        // enabled; otherwise the stored value is kept. With easy care, a checked box copies the
        // customer's garment insurance.
        if( hasImageCare ) {
            if( !imageCareEnabled(plc.getProduct()) ) {
                plc.setImageCare(0);
            }
        } else if( hasEasyCare ) {
            plc.setImageCare(cbEasyCare.isSelected() ? cust.getGarmentInsurance() : 0);
        } else {
            plc.setImageCare(0);
        }
        
        if( hasORS ) {
            plc.setDeliveryLabelLayout((LabelLayout) cmbDeliveryLabelLayout.getSelectedItem());
        }
        
        if( useTreatmentCheck != 0 ) {
            plc.setTreatmentCheckScheme((TreatmentCheckScheme) cmbTreatmentCheckScheme.getSelectedItem());
        }
        
        if( hasCleanroomBatches ) {
            plc.setSterilisationRequired(cbSterilisationRequired.isSelected());
            
            if( cbSterilisationRequired.isSelected() ) {
                if( (TreatmentsPerSubcontractor) cmbTreatmentsPerSubcontractor.getSelectedItem() != null ) {
                    plc.setTreatmentPerSubcontractor((TreatmentsPerSubcontractor) cmbTreatmentsPerSubcontractor.getSelectedItem());
                }
                // The subcontractor is set on the treatment object only when both a subcontractor
                // and a treatment exist.
                if( cmbSubcontractor.getSelectedItem() != null && plc.getTreatmentPerSubcontractor() != null ) {
                    plc.getTreatmentPerSubcontractor().setSubcontractor((Subcontractor) cmbSubcontractor.getSelectedItem());
                }
            }
        }
        
        if( hasRouteAssistant ) {
            plc.setConfirmProductOnPda(cmbConfirmProductOnPda.getSelectedOption());
        }
        
        if( hasCustomerProductConversion ) {
            ProductConversion pc = plc.getProductConversion();
            if( pc != null ) {
                // When conversion is switched off, the existing conversion is pushed to the
                // maximum date and given status 2. It is not removed.
                if( !cbConvert.isSelected() ) {
                    pc.setStartDate(ABSUtil.getABSMaxDate());
                    pc.setStatus(2);
                }
            }
        }
        // Return-to-stock option 3 is stored as 0; all other options are stored as they are.
        plc.setAllowReturnToStock(cmbAllowReturnToStock.getSelectedOption() == 3 ? 0 : cmbAllowReturnToStock.getSelectedOption());
        
        if( minMaxQtyToDeliverSetting > 0 ) {
            plc.setMinQtyToDeliver(spMinQtyToDeliver.getIntValue());
            plc.setMaxQtyToDeliver(spMaxQtyToDeliver.getIntValue());
        }
        plc.setShowFOCRentOnInvoice(cbShowFOCInv.isSelected());
        
        if( hasContractPo ) {
            plc.setContractPurchaseOrder((ContractPurchaseOrder) cmbPurchaseOrderNumber.getSelectedItem());
            plc.setContractPurchaseOrderLine((ContractPurchaseOrderLine) cmbPurchaseOrderLine.getSelectedItem());
        }
        plc.setOrderViaWeb(cbOrderViaWeb.isSelected());
        plc.setAllowPreWash(cbAllowPreWash.isSelected() ? 1 : 0);
        
        if( hasCentralStock ) {
            plc.setFixedStockRoom(cbFixedStockroom.isSelected());
            // A chosen stockroom is marked as defined at level 10 and copies the fixed flag set
            // just above. In modes 2 and 4 an unchecked box clears it; in other modes the old
            // value stays.
            if( cbStockroom.isSelected() && cmbStockroom.getSelectedItem() != null ) {
                plc.setDefaultStockroom((StockRoom) cmbStockroom.getSelectedItem());
                plc.getDefaultStockroom().setStockroomDefinedAtLevel(10);
                plc.getDefaultStockroom().setFixedStockroom(plc.isFixedStockRoom());
            } else if( (getMode() == 4) || (getMode() == 2) ){
                plc.setDefaultStockroom(null);
            }
        }
        
        // The default supplier is only changed in modes 1, 2 and 4 with the setting enabled. A
        // checked box with no supplier selected leaves it unchanged.
        if( (settingDEFINEDEFAULTSUPPLIERPLPC == 1) &&
                ((getMode() == 1) || (getMode() == 4) || (getMode() == 2)) &&
                cbDefaultSupplier.isSelected() && srfDefaultSupplier.getSupplier() != null ) {
            plc.setDefaultSupplier(srfDefaultSupplier.getSupplier());
        } else if( (settingDEFINEDEFAULTSUPPLIERPLPC == 1) &&
                ((getMode() == 1) || (getMode() == 4) || (getMode() == 2)) &&
                !cbDefaultSupplier.isSelected() ) {
            plc.setDefaultSupplier(null);
        }
        
        if( hasCustomerCostSpec ) {
            plc.setCustomerCostSpecification((CustomerCostSpecification) cmbCustomerCostSpecification.getSelectedItem());
        }
        
        if( hasServiceCosts ) {
            plc.setChargeServiceCosts(rbChargeServiceCosts.getSelectedValue());
            plc.setChargeServiceCostsFor(rbChargeServiceCostsFor.getSelectedValue());
        }

        /******** Ragged item changes **********/
        if( plc.getProduct() != null ){
            // Ragged-item actions only apply to merchandise types 1 and 2.
            if( (plc.getProduct().getTypeOfMerchandise() == 1) ||
                    (plc.getProduct().getTypeOfMerchandise() == 2)) {
                plc.setRaggedItemAction(cmbRaggedItemAction.getSelectedOption());
            }
        }

        // -999.0 means no internal calculation percentage: the feature is off or the field is
        // empty.
        plc.setInternalCalcPercentageLog(hasInternalCalc && txtInternalCalcLOG.isFilled() ? txtInternalCalcLOG.getValue() : -999.0);
        plc.setInternalCalcPercentageCog(hasInternalCalc && txtInternalCalcCOG.isFilled() ? txtInternalCalcCOG.getValue() : -999.0);

        // The value is set first and then cleared to null if bypass is unchecked, so only a
        // checked bypass keeps the count.
        if (noOfWashesNoCheckpoint > 0) {
            plc.setNoOfWashesNoCheckPoint(spNoOfWashesNoCheckPoint.getIntValue());
            if (!cbBypassCheckpoint.isSelected()) {
                plc.setNoOfWashesNoCheckPoint(null);
            }
        }

        if (hasRelatedLoanBilling) {
            plc.setNotChargeOutstandingLoans(cbNotChargeOutstandingLoans.isSelected());
        }
        
        // getting the current prices and wash prices
        ProductListPerCustomer plpcTemp = (ProductListPerCustomer) pricesContainer.getParentPO();
        if( plpcTemp != null ){
            plc.setAllWashCurrentPrices(plpcTemp.getAllWashCurrentPrices());
            plc.setCurrPrices(plpcTemp.getCurrPrices());
        }
        
        // In mode 4 both price lists are copied over too. The first entry of list 1 becomes the
        // current price under key 1, which assumes getCurrPrices returned a map.
        if( (getMode() == 4) && (plpcTemp != null) ){
            plc.setAllPrices(2, plpcTemp.getAllPrices(2));
            plc.setAllPrices(1, plpcTemp.getAllPrices(1));
            if( (plpcTemp.getAllPrices(1) != null) && !(plpcTemp.getAllPrices(1).isEmpty()) ){
                plc.getCurrPrices().put(1, plpcTemp.getAllPrices(1).get(0));
            }
        }

        // The second half of the condition makes it true when the setting is 0 and the default
        // flag is set, so auto soil is written for any non-zero setting or for the default case.
        if(  (autoSoilSystemSetting != 0) || ((autoSoilSystemSetting == 0) && isDefaultAutoSoilSystemSetting) ) {
            plc.setAutoSoil(cbrbAutoSoil.getSelectedValue());
            plc.setAutoSoilPercentage(dfAutoSoilPercentage.getValue());

            ArrayList autoSoilQuantities = new ArrayList();
            AutoSoilQuantity asq = null;

            // One quantity line per checked weekday, for example Monday and Friday checked gives
            // two lines. Unchecked days produce no line, and the previous list is replaced
            // completely.
            for(int i=0;i<7;i++) {
                if( cbAutoSoilDay[i].isSelected() ) {
                    asq = new AutoSoilQuantity();
                    asq.setDay(days[i]);
                    asq.setQuantity((int)txtAutoSoilQty[i].getValue());
                    autoSoilQuantities.add(asq);
                }
            }

            plc.setAutoSoilQuantityLines(autoSoilQuantities);
        }

        if( hasFreeCleanChange ) {
            plc.setFreeCleanChange(cbFreeCleanChange.isSelected());
        }
        if( hasFlexFields ) {
            // Flex fields are mapped last, so they see the object with all other fields already
            // set.
            jFlexComp.mapScreenToObject(plc);
        }
    }

    private void setBillingControls(int typeOfMerchandise, boolean specialSize) {
        // a size definition coded "*" is a special size
        SizeDefinition sdf = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
        // A size definition counts as normal only when one is selected and its code is not "*";
        // with nothing selected, normalSize is false, so controls gated on it stay disabled.
        normalSize = sdf != null && !sdf.getCode().equals("*");

        /* billing method specific controls */

        if (cmbBillingMethod.getSelectedOption() == 1) {
            // Billing method 1: the enabled radio buttons depend on merchandise type, and write
            // access (access level 0) is required for any of them.
            switch (typeOfMerchandise) {
                case 1:
                    btnGroup1.clearSelection();
                    rbFixedQty.setSelected(rbFixedDeliveryScheme.isSelected());
                    rbFixedQty.setEnabled(getAccessLevel() == 0&& !isGarmentProduct);
                    rbChangesPerWeek.setEnabled(false);
                    rbFixedDeliveryScheme.setEnabled(normalSize && getAccessLevel() == 0);

                    // Washes-only and charge-wash apply only when changes per week is chosen; they
                    // are cleared otherwise so no hidden selection is kept. In this case
                    // rbChangesPerWeek was just disabled, but its selected state is still
                    // honoured.
                    cbChargeWashesOnlyCOG1.setEnabled(getAccessLevel() == 0 && rbChangesPerWeek.isSelected());
                    if (!rbChangesPerWeek.isSelected()) {
                        cbChargeWashesOnlyCOG1.setSelected(false);
                    }
                    cbChargeWash.setEnabled(getAccessLevel() == 0 && rbChangesPerWeek.isSelected());
                    if (!rbChangesPerWeek.isSelected()) {
                        cbChargeWash.setSelected(false);
                    }
                    break;
                case 2:
                    rbFixedQty.setEnabled(false);
                    if (!rbChangesPerWeek.isSelected()) {
                        rbChangesPerWeek.setSelected(rbDelayedEvenExchange.isSelected());
                        rbDelayedEvenExchange.setSelected(!hasStdDelLines);
                        rbFixedDeliveryScheme.setEnabled(false);
                    }
                    rbChangesPerWeek.setEnabled(getAccessLevel() == 0);
                    if (hasUnderUse) {
                        rbMinTurnArround.setSelected(true);
                        rbMinTurnArround.setEnabled(false);
                        rbMinQuantity.setEnabled(false);
                    }

                    // In mode 2, an existing BM2 excess locks the minimum quantity or turnaround
                    // choice already made.
                    if ((rbMinQuantity.isSelected() || rbMinTurnArround.isSelected()) && (2 == getMode())) {
                        if (hasBM2Excess) {
                            rbMinQuantity.setEnabled(false);
                            rbMinTurnArround.setEnabled(false);

                        }
                    }
                    break;
                case 3:
                    rbFixedDeliveryScheme.setSelected(true);
                    rbFixedDeliveryScheme.setEnabled(false);
                    rbDelayedEvenExchange.setEnabled(false);
                    break;
            }
        } else {
            if (!rbFixedQty.isSelected()) {
                rbFixedQty.setSelected(true);
            }
        }

        if (cmbBillingMethod.getSelectedOption() == 2) {
            // Under BM2, invoice billing options stay disabled and are reset to option 0 unless
            // the under-use method is 4.
            boolean enableUndeuse4 = underUseMethod == UNDERUSEMETHOD_GARM_LINEN;
            if (!enableUndeuse4) {
                btnGroupInvBillingTypeBM2.setOptionEnabled(0, false);
                btnGroupInvBillingTypeBM2.setSelectedValue(0);
                btnGroupInvBillingTypeBM2.setOptionEnabled(1, false);
                dfRealCirc.setEnabled(false);
            } else {
                switch (typeOfMerchandise) {
                    case 1:
                        btnGroupInvBillingTypeBM2.setOptionEnabled(0, false);
                        btnGroupInvBillingTypeBM2.setSelectedValue(0);
                        btnGroupInvBillingTypeBM2.setOptionEnabled(1, false);
                        dfRealCirc.setEnabled(false);

                        break;

                    case 2:
                        btnGroupInvBillingTypeBM2.setOptionEnabled(0, normalSize && getAccessLevel() == 0);
                        btnGroupInvBillingTypeBM2.setSelectedValue(1);
                        btnGroupInvBillingTypeBM2.setOptionEnabled(1, normalSize && getAccessLevel() == 0);
                        dfRealCirc.setEnabled(getAccessLevel() == 0);
                        break;
                }

                // When under-use method 4 applies, the rent calculation period is fixed at option
                // 1 and cannot be edited.
                cmbCalcRentEvery.setEnabled(false);
                cmbCalcRentEvery.setSelectedOption(1);
            }
            // The rent period field is mandatory only under billing method 2.
            cmbCalcRentEvery.setNotNull(true);
           
        } else {
            cmbCalcRentEvery.setNotNull(false);
            
        }
        

        if (cmbBillingMethod.getSelectedOption() == 3) {
            if (specialSize) {
                btnGroupInvBillingType.setOptionEnabled(0, false);
                btnGroupInvBillingType.setOptionEnabled(1, getAccessLevel() == 0);
                if (getAccessLevel() == 0) {
                    btnGroupInvBillingType.setSelectedValue(1);
                }

            } else {
                // In mode 1, if option 0 was disabled and option 1 is still selected from an
                // earlier product, selection falls back to option 0, except for garments, which
                // always use option 1.
                if (getMode() == 1 && !btnGroupInvBillingType.getRBButton(0).isEnabled()
                        && btnGroupInvBillingType.getSelectedValue() == 1 && typeOfMerchandise != 2) {
                    btnGroupInvBillingType.setSelectedValue(0);
                }
                if (typeOfMerchandise == 2) {
                btnGroupInvBillingType.setSelectedValue(1);
                }
                btnGroupInvBillingType.setOptionEnabled(0, getAccessLevel() == 0 );

            }

        }

        if (cmbBillingMethod.getSelectedOption() == 4) {
            dfCircInventory4.setEnabled(!specialSize && getAccessLevel() == 0);


            switch (typeOfMerchandise) {
                case 1:
                case 2:
                    btnChargeWashesOnlyCOG4.setEnabled(getAccessLevel() == 0);
                    codeUniquelySelected();   
                    // Billing-type option 4 needs write access, and if a customer is loaded, that
                    // customer must allow automatic sales; with no customer it is allowed.
                    btnChargeWashesOnlyCOG4.getRBButton(4).setEnabled(getAccessLevel() == 0 && ((cust == null) || (cust.isAllowAutomaticSales())));
                    break;
                case 3:
                    btnChargeWashesOnlyCOG4.setEnabled(false);
                    btnChargeWashesOnlyCOG4.setSelectedValue(4);
                    break;
                default:
                    btnChargeWashesOnlyCOG4.setEnabled(false);
                    btnChargeWashesOnlyCOG4.setSelectedValue(0);
                    btnChargeWashesOnlyCOG4.getRBButton(4).setEnabled(getAccessLevel() == 0 && ((cust == null) || (cust.isAllowAutomaticSales())));
                    break;

            }

             // For BDE customers, defaults follow unique coding and the billing method; this runs
             // after codeUniquelySelected so it sees the current coding state.
             if (isBDECustomer) {
                setDefaultDependingOnCodeUniquelyAndBM(typeOfMerchandise);
            }          
            // The rent business unit can be chosen for every billing method except 4.
            cmbRentBU.setEnabled(false);
        } else {
            cmbRentBU.setEnabled(true);
        }

        if (cmbBillingMethod.getSelectedOption() == 5) {
            switch (typeOfMerchandise) {
                case 1:
                    rbRealQty5.setSelected(true);
                    rbRealQty5.setEnabled(getAccessLevel() == 0);
                    rbChangesPerWeek5.setEnabled(false);
                    break;
                default:
                    rbRealQty5.setEnabled(getAccessLevel() == 0);
                    rbChangesPerWeek5.setEnabled(getAccessLevel() == 0);
                    // Overuse charging follows the enabled state of changes per week under billing
                    // method 5.
                    cbChargeOveruse5.setEnabled(rbChangesPerWeek5.isEnabled());

                    break;
            }

            setDefaultControlsForLease();
        }
		
}

    @Override
    public boolean canCloseChildDialogs() {
        if(!super.canCloseChildDialogs())
            return false;
        // Child dialogs are checked only outside modes 1 and 4. If the delivery quantities dialog
        // exists, its close result is returned at once, so the remaining dialogs are not handled
        // in that call.
        if((getMode() != 1 && getMode() != 4)){
            if(dlgViewDeliveryQuantities != null)
                return dlgViewDeliveryQuantities.actionClose();

            if(uniqueItemsInquiryDlg != null)
                uniqueItemsInquiryDlg.dispose();

            if(resValPerPLPC != null)
            {
            	// A refused close of the residual value dialog keeps this form open.
            	if(! resValPerPLPC.actionClose())
            		return false;
            }
            
            	
            uniqueItemsInquiryDlg = null;

        }
        return true;
    }

    private void setTypeOfMerchandise(Product product) {

        ArrayList defaultDeliveryDays = new ArrayList();

        if (cust != null) {

            // Outside mode 2, delivery days and unique coding are reset from the customer
            // defaults; garments (type 2) use garment delivery days, everything else uses linen
            // days.
            if (getMode() != 2) {
                defaultDeliveryDays = (product.getTypeOfMerchandise() == 2) ? cust.getGarmentDeliveryDays() : cust.getLinenDeliveryDays();
                dfAllWeek.setAllowedValues(defaultDeliveryDays, null);
                dfAllWeek.setDeliveryDays(defaultDeliveryDays);
                if (product.getTypeOfMerchandise() == 2) {
                    cbCodeUniquely.setSelected(cust.isCodeGarmentsUniquely());
                } else {
                    cbCodeUniquely.setSelected(false);
                }

                codeUniquelySelected();
            }

            // Billing method 5 always codes items uniquely, overriding the customer default chosen
            // just above.
            if (cmbBillingMethod.getSelectedOption() == 5) {
                cbCodeUniquely.setSelected(true);
                codeUniquelySelected();
            }
        }
        SizeDefinition sdef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
        boolean specialSize = sdef != null ? sdef.getCode().equals("*") : false;

        // The selected billing method is saved before option visibility changes, then reselected
        // in each merchandise branch; type 3 overrides it to 4 because that is the only option
        // left visible.
        int savBillingMethod = cmbBillingMethod.getSelectedOption();
        
        isORPack = (product.getPackType() == 2);
        
        // OR packs are always coded uniquely and never customer related; both boxes are locked so
        // later code cannot re-enable them, because the enable calls below check !isORPack.
        if(isORPack)
        {
            cbCodeUniquely.setSelected(true);
            cbCodeUniquely.setEnabled(false);
            codeUniquelySelected();
            cbCustomerRelated.setSelected(false);
            cbCustomerRelated.setEnabled(false);
        }
        if(hasORS)
        {
            cbDeliveryLabelLayout.setEnabled(isORPack);
            cbDeliveryLabelLayout.setSelected(false);
            cmbDeliveryLabelLayout.setEnabled(false);
            if(isORPack)
                cmbDeliveryLabelLayout.refresh(5, product instanceof ProductORPack && ((ProductORPack) product).getSterile() == 1);
            cmbDeliveryLabelLayout.setSelectedItem(null);
        }
        isGarmentProduct = (product.getTypeOfMerchandise() == 2);
        // isGarmentProduct must be set before setBillingControls runs below, because billing
        // method 1 with merchandise type 1 reads it to decide whether rbFixedQty can be enabled.
        checkFixedQty(isSpecialSize());
        switch (product.getTypeOfMerchandise()) {
            case 1:
                if (cust != null && cust.isSoilCount()) {
                    rbDelayedEvenExchange.setSelected(true);
                } else {
                    rbFixedDeliveryScheme.setSelected(true);
                }

                if (getMode() == 1) {
                    cbrbSystematicReplacement.setSelectedValue(0);
                    cbSystematicReplacement.setEnabled(getAccessLevel() == 0);
                    cbSystematicReplacement.setSelected(product.getAutoReplacement() > 0);
                }

                if (getMode() == 1) {
                    setResidualValueScheme(product);
                }

                
                cmbBillingMethod.setOptionVisible(1, true);
                cmbBillingMethod.setOptionVisible(2, !specialSize);
                cmbBillingMethod.setOptionVisible(3, true);
                cmbBillingMethod.setOptionVisible(4, true);
                // Billing method 5 is offered only for customer related lines that are not OR
                // packs.
                cmbBillingMethod.setOptionVisible(5, customerRelated && !isORPack);

                cmbBillingMethod.setSelectedOption(savBillingMethod);
                
                cbSoilCounted.setEnabled(getAccessLevel() == 0);
                cbSoilCounted.setSelected(product.getSoilCountMethod() > 0 && cust != null && cust.isSoilCount());                
                cbOnSiteInventoryCount.setEnabled(getAccessLevel() == 0  && cbSoilCounted.isSelected());                
                cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
                cbFinishingCode.setEnabled(false);
                cbFinishingCode.setSelected(false);

                if(savBillingMethod != 5 && !isORPack)
                    cbCodeUniquely.setEnabled(getAccessLevel() == 0);
                cbAllowDepositStock.setSelected(false);
                cbAllowDepositStock.setEnabled(false);
                btnViewUI.setVisible(true);
                btnViewUI.setEnabled(getAccessLevel() == 0 && cbCodeUniquely.isSelected() && getMode() != 1);                
                // The per-reason-code button is shown only for BNL customers and never in mode 1.
                btnPerReasonCode.setVisible(isBNLCustomer && getMode() != 1);
                
                break;
            case 2:
                if (getMode() != 4) {
                    rbDelayedEvenExchange.setSelected(true);
                }                
                cbrbSystematicReplacement.setSelectedValue(0);
                cbSystematicReplacement.setEnabled(false);

                if (getMode() == 1) {
                    setResidualValueScheme(product);
                }

                cmbBillingMethod.setOptionVisible(1, true);
                // For garments a special size still allows billing method 2 when the under-use
                // method is 4; linen (type 1) hides it for any special size.
                cmbBillingMethod.setOptionVisible(2, !specialSize || (underUseMethod == UNDERUSEMETHOD_GARM_LINEN));
                cmbBillingMethod.setOptionVisible(3, true);

                cmbBillingMethod.setOptionVisible(4, true);
                cmbBillingMethod.setOptionVisible(5, customerRelated && !isORPack);

                
                cmbBillingMethod.setSelectedOption(savBillingMethod);
                cbSoilCounted.setEnabled(getAccessLevel() == 0);
                cbSoilCounted.setSelected(product.getSoilCountMethod() > 0 && cust != null && cust.isSoilCount());                
                cbOnSiteInventoryCount.setEnabled(getAccessLevel() == 0  && cbSoilCounted.isSelected());                
                cbDelFreqRelatedPricing.setEnabled(false);
                cbDelFreqRelatedPricing.setSelected(false);
                cbFinishingCode.setEnabled(getAccessLevel() == 0);
                if(savBillingMethod != 5 && !isORPack)
                    cbCodeUniquely.setEnabled(getAccessLevel() == 0);
                // Deposit stock needs the feature, a customer that allows it and unique coding;
                // with no customer it stays disabled.
                boolean enable = hasDepositStock && (cust != null) && cust.isDepositStockAllowed() && cbCodeUniquely.isSelected();
                cbAllowDepositStock.setEnabled(getAccessLevel() == 0 && enable);
                btnViewUI.setVisible(product.isUniquePoolItem());
                btnViewUI.setEnabled(getAccessLevel() == 0 && cbCodeUniquely.isSelected() && getMode() != 1);                
                btnPerReasonCode.setVisible(isBNLCustomer && getMode() != 1);
                
                break;
            case 3:
                rbFixedDeliveryScheme.setSelected(!specialSize);
                rbDelayedEvenExchange.setEnabled(isBDECustomer);
                rbFixedDeliveryScheme.setEnabled(isBDECustomer);
                
                cbrbSystematicReplacement.setSelectedValue(0);
                cbSystematicReplacement.setEnabled(false);
                if (getMode() == 1) {
                    setResidualValueScheme(product);

                }

                // Merchandise type 3 allows only billing method 4, so every other option is hidden
                // and 4 is forced whatever was selected before.
                savBillingMethod = 4;
                cmbBillingMethod.setOptionVisible(1, false);
                cmbBillingMethod.setOptionVisible(2, false);
                cmbBillingMethod.setOptionVisible(3, false);
                cmbBillingMethod.setOptionVisible(4, true);
                cmbBillingMethod.setOptionVisible(5, false);
                cmbBillingMethod.setSelectedOption(savBillingMethod);
                
                cbSoilCounted.setEnabled(isBDECustomer);
                cbSoilCounted.setSelected(false);
                cbOnSiteInventoryCount.setEnabled(false);
                cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
                cbFinishingCode.setEnabled(false);
                cbFinishingCode.setSelected(false);
                
                cbCodeUniquely.setEnabled(false);
                cbCodeUniquely.setSelected(false);
                cbAllowDepositStock.setSelected(false);
                cbAllowDepositStock.setEnabled(false);
                
                btnViewUI.setVisible(false);                
                btnPerReasonCode.setVisible(false);
                
                break;
        }


        btnGroupInvBillingType.setOptionEnabled(1, getAccessLevel()== 0 && product.getTypeOfMerchandise() == 2);
        btnGroupInvBillingType.setOptionEnabled(2, getAccessLevel() == 0 && product.getTypeOfMerchandise() == 2);        
        // The fifth billing-type option exists only in some layouts, so index 4 is touched only
        // when the group has five options, avoiding an out-of-range access.
        if(btnGroupInvBillingType.getNoOfOptions() == 5)
            btnGroupInvBillingType.setOptionEnabled(4, getAccessLevel() == 0 && (product.isUniquePoolItem() || product.getTypeOfMerchandise() == 2) && cbCodeUniquely.isSelected());


        // Billing controls are refreshed only after visibility and the reselected billing method
        // are settled, since setBillingControls reads getSelectedOption on cmbBillingMethod.
        setBillingControls(product.getTypeOfMerchandise(), specialSize);
        cmbEmblemTemplate.setEnabled(getAccessLevel() == 0 && product.getTypeOfMerchandise() == 2);
        if (product.getTypeOfMerchandise() == 2) {
            cmbEmblemTemplate.setSelectedItem(null);
        }
        btnConnectTmpToWearer.setEnabled(getAccessLevel() == 0 && product.getTypeOfMerchandise() == 2);
        
        // A special size disables both exchange radio buttons even when a merchandise branch above
        // enabled them, so this must stay after the switch and after setBillingControls.
        if (specialSize) {
            rbDelayedEvenExchange.setEnabled(false);
            rbFixedDeliveryScheme.setEnabled(false);
        }

        // The product's exchange method is applied last so it can override the defaults set per
        // merchandise type; method 2 only ticks straight even exchange when that box is already
        // enabled.
        switch (product.getExchangeMethod()) {
            case 1:
                if (getMode() != 4) {
                    rbDelayedEvenExchange.setSelected(true);
                }
                break;
            case 2:
                if (cbStraightEvenExchange.isEnabled()) {
                    cbStraightEvenExchange.setSelected(true);
                }
                break;
        }

        checkInvWashBasedOnSoilCount();
        checkSpecificFillPercentage();
        refreshResetRvUponReissue(product);
        refreshEndRentDateMethod(product);
    }

  private void refreshEndRentDateMethod(Product product) {
    // Only acts when the end-rent-date system setting is 1; otherwise the combo is left exactly as
    // it is.
    if (settingPLPCDETERMINEENDRENTDATE != 1) {
      return;
    }
    // A missing product counts as merchandise type 1, so the end rent date method is reset to
    // option 0 and disabled until a type 2 product is chosen.
    int typeOfMerch = (product == null ? 1 : product.getTypeOfMerchandise());
    boolean enabled = (typeOfMerch == 2);

    if (!enabled) {
      cmbEndRentDateMethod.setSelectedOption(0);
      cmbEndRentDateMethod.setEnabled(false);
    }
    else {
      cmbEndRentDateMethod.setEnabled( (getMode() != 3 &&
                                        getAccessLevel() == 0));
    }
  }

  private void refreshResetRvUponReissue(Product product) {
    // Only acts when the reset-on-reissue system setting is 1; otherwise the checkbox and the
    // reissue price field are left untouched.
    if (plpcResetRvOnReissueSystemSetting != 1) {
      return;
    }
    int billingMethod = cmbBillingMethod.getSelectedOption();
    int typeOfMerch = (product == null ? 1 : product.getTypeOfMerchandise());

    // Reset on reissue applies only to type 2 merchandise and never to billing method 5; a null
    // product counts as type 1 and disables it.
    boolean enabled = (billingMethod != 5 &&
                       typeOfMerch == 2);

    if (!enabled) {
      cbResetRvUponReissue.setSelected(false);
      cbResetRvUponReissue.setEnabled(false);
    }
    else {
      cbResetRvUponReissue.setEnabled( (getMode() != 3 &&
                                        getAccessLevel() == 0));
    }
    // Must run after the checkbox is changed so the reissue price field follows its final selected
    // state.
    actionResetRvUponReissu();
  }

  private void actionResetRvUponReissu() {
    txtCustomerReissuePrice.setEnabled(cbResetRvUponReissue.isSelected());
  }

  private void actionMinResValueAmount() {
    if (!cbMinResidualValueAmount.isSelected()) {
      // Unticking puts the amount field into its not-applicable state instead of just disabling
      // it.
      minResValueAmountField.setNotApplicable();
    }
    else {
      minResValueAmountField.setEnabled(true);
    }
  }

  private void setResidualValueScheme(Product product) {
    // Defaults are applied only in mode 1, so a scheme on an existing entry is never overwritten
    // here.
    if (getMode() == 1) {
      DefResidualValueScheme def = getDefaultResidualValueScheme(product);
      if (def != null) {
        cmbResidualValueScheme.setSelectedItem(def.getResidualValueScheme());
        // With a default scheme, the combo stays editable only when the default's use-as-default
        // flag is set.
        cmbResidualValueScheme.setEnabled(def.isUseAsDefault());
      }
      else {
        cmbResidualValueScheme.setSelectedItem(null);
        cmbResidualValueScheme.setEnabled(getAccessLevel() == 0);
      }
    }
  }

  private void checkSRCChargeRent() {
    if (hasSRCRent && cbrbSystematicReplacement != null) {
      // Charging rent for systematic replacement needs a replacement method other than 0, full
      // access and delivered replacement quantities.
      boolean enable = (cbrbSystematicReplacement.getSelectedValue() != 0 &&
                        getAccessLevel() == 0 &&
                        cbDeliverReplaceQty.isSelected());
                        
      cbSRCChargeRent.setEnabled(enable);
    }
  }

  
  private void checkSpecificFillPercentage() {
    if (hasFillPercentage &&
        cbSpecificFillPercentage != null &&
        spSpecificFillPercentage != null) {
      
      Product currentProduct = null;
      // The product comes from the combo box when the master account restricts products, otherwise
      // from the search field.
      if (!hasMasterAccountRestrictOnProduct(cust)) {
        currentProduct = srfProduct == null ? null : (Product) srfProduct.getPersistentObject();
      } else {
        currentProduct = cmbProduct == null ? null : (Product) cmbProduct.getSelectedItem();
      }
      
      // A specific fill percentage applies only to type 1 merchandise, never to billing method 5,
      // and needs full access.
      boolean enable = ((cmbBillingMethod.getSelectedOption() != 5) &&
                        (currentProduct != null && currentProduct.getTypeOfMerchandise() == 1) &&
                        (getAccessLevel() == 0));

      // Clears the selection only when the checkbox goes from enabled to disabled, so a selection
      // on an already disabled checkbox is kept.
      if (cbSpecificFillPercentage.isEnabled() && !enable) {
        cbSpecificFillPercentage.setSelected(false);
      }

      // New and copied entries preselect a specific fill percentage for billing methods 2, 3 and 4
      if (getMode() == 1 || getMode() == 6) {
        boolean selected = (cmbBillingMethod.getSelectedOption() == 2 ||
                            cmbBillingMethod.getSelectedOption() == 3 ||
                            cmbBillingMethod.getSelectedOption() == 4); 
        
        cbSpecificFillPercentage.setSelected(selected);
        selectFillPercentage();
      }
      cbSpecificFillPercentage.setEnabled(enable);
      
    }
  }

  private void setSystematicReplacement(Product product) {
    double defValueAutomaticReplacement = 0;
    if (product != null) {
      defValueAutomaticReplacement = product.getAutoReplacement();
    }
    // Each replacement method enables only its own quantity field and zeroes the others. Methods
    // 1, 2 and 4 prefill from the product's auto replacement, which is 0 without a product; method
    // 3 starts the fixed quantity at 0.
    switch (cbrbSystematicReplacement.getSelectedValue()) {
      case 0:
        dfPercOfSoilCount.setEnabled(false);
        dfPercOfSoilCount.setValue(0.0);
        dfPercOfCircInv.setEnabled(false);
        dfPercOfCircInv.setValue(0.0);
        dfFixedQtyInventory.setEnabled(false);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          dfPercOfBilledQty.setEnabled(false);
          dfPercOfBilledQty.setValue(0.0);
        }

        cmbCalculateEvery.setEnabled(false);
        cmbCalculateEvery.setSelectedItem(null);
        cbDeliverReplaceQty.setSelected(false);
        cbDeliverReplaceQty.setEnabled(false);

        // Method 0 also clears and disables delivered replacement, so checkSRCChargeRent below
        // disables rent charging.
        break;
      case 1:
        dfPercOfSoilCount.setEnabled(getAccessLevel() == 0);
        dfPercOfSoilCount.setValue(defValueAutomaticReplacement);
        dfPercOfCircInv.setEnabled(false);
        dfPercOfCircInv.setValue(0.0);
        dfFixedQtyInventory.setEnabled(false);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          dfPercOfBilledQty.setEnabled(false);
          dfPercOfBilledQty.setValue(0.0);
        }

        cmbCalculateEvery.setEnabled(false);
        cmbCalculateEvery.setSelectedItem(null);
        cbDeliverReplaceQty.setEnabled(getAccessLevel() == 0);
        break;
      case 2:
        dfPercOfSoilCount.setEnabled(false);
        dfPercOfSoilCount.setValue(0.0);
        dfPercOfCircInv.setEnabled(getAccessLevel() == 0);
        dfPercOfCircInv.setValue(defValueAutomaticReplacement);
        dfFixedQtyInventory.setEnabled(false);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          dfPercOfBilledQty.setEnabled(false);
          dfPercOfBilledQty.setValue(0.0);
        }

        cmbCalculateEvery.setEnabled(getAccessLevel() == 0);
        // Methods 2 and 3 keep an existing calculation frequency and only fall back to
        // srcFrequency when none is selected.
        if (cmbCalculateEvery.getSelectedItem() == null) {
          cmbCalculateEvery.setSelectedOption(srcFrequency);
        }
        cbDeliverReplaceQty.setEnabled(getAccessLevel() == 0);
        break;
      case 3:
        dfPercOfSoilCount.setEnabled(false);
        dfPercOfSoilCount.setValue(0.0);
        dfPercOfCircInv.setEnabled(false);
        dfPercOfCircInv.setValue(0.0);

        dfFixedQtyInventory.setEnabled(getAccessLevel() == 0);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          dfPercOfBilledQty.setEnabled(false);
          dfPercOfBilledQty.setValue(0.0);
        }

        cmbCalculateEvery.setEnabled(getAccessLevel() == 0);
        if (cmbCalculateEvery.getSelectedItem() == null) {
          cmbCalculateEvery.setSelectedOption(srcFrequency);
        }
        cbDeliverReplaceQty.setEnabled(getAccessLevel() == 0);
        break;

      case 4:
        dfPercOfSoilCount.setEnabled(false);
        dfPercOfSoilCount.setValue(0.0);
        dfPercOfCircInv.setEnabled(false);
        dfPercOfCircInv.setValue(0.0);
        dfFixedQtyInventory.setEnabled(false);
        dfFixedQtyInventory.setValue(0L);

        if (hasRAS) {
          // Method 4 enables its fields regardless of access level and always unticks delivered
          // replacement.
          dfPercOfBilledQty.setEnabled(true);
          dfPercOfBilledQty.setValue(defValueAutomaticReplacement);
        }

        cbDeliverReplaceQty.setEnabled(true);
        cbDeliverReplaceQty.setSelected(false);
        break;
    }
    // Must run after the delivered-replacement checkbox is updated, because rent charging depends
    // on it.
    checkSRCChargeRent();
  }

  private boolean validateBillingMethod(int billingMethod, int typeOfMerchandise, boolean specialSize) {
    // Special sizes are refused for billing method 1 on type 1 merchandise and for billing method
    // 2 unless underUseMethod is 4.
    if ( (billingMethod == 1 && typeOfMerchandise == 1 && specialSize) ||
        (billingMethod == 2 && specialSize &&
         underUseMethod != UNDERUSEMETHOD_GARM_LINEN)) {
      JOptionPane.showMessageDialog(this,
                                    res.getString("This_combination_of"),
                                    res.getString("Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else if ( ( (billingMethod == 1 ||
         billingMethod == 2 ||
         billingMethod == 3) && typeOfMerchandise == 3) ||
        (billingMethod == 2 &&
         typeOfMerchandise == 2 &&
         specialSize &&
         underUseMethod != UNDERUSEMETHOD_GARM_LINEN)) {
      JOptionPane.showMessageDialog(this,
                                    res.getString("This_combination_of1"),
                                    res.getString("Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else if (billingMethod == 5 &&
        !pricesContainer.isPriceDefined(2)) {
      JOptionPane.showMessageDialog(this,
                                    res.getString("msgLease_price_must_be_filled"),
                                    res.getString("Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else if (cbUserFixedNumbersOfWearers.isSelected() &&
             txtNumberOfWearer.getText().equals("0") &&
             txtNumberOfChanges.getText().equals("0")) {
      // Fixed wearer counts without any quantities need the user's confirmation
      int option = JOptionPane.showConfirmDialog(this,
                                      res.getString("msgNo_quantities_for_invoicing"),
                                      res.getString("Warning"),
                                      JOptionPane.YES_NO_CANCEL_OPTION,
                                      JOptionPane.QUESTION_MESSAGE);
      // Both No and Cancel, and closing the dialog, reject the entry.
      if (option!= JOptionPane.YES_OPTION) {
        return false;
      }
    }
    return true;
  }

    /** Validates the custom object before it is saved.
     */
    @Override
    protected boolean validateObject() {

        // Turn off the service costs not null flag; it is checked further below.
        boolean customerServiceCostsNotNullCheck = txtCustomerServiceCostsPrice.isNotNull();
        txtCustomerServiceCostsPrice.setNotNull(false);

        // Flex fields are checked before the standard field checks, so their errors are reported
        // first.
        if (hasFlexFields) {
          boolean isValidateObject = jFlexComp.validateObject();
          if (!isValidateObject) {
            return false;
          }
        }

        if (!super.validateObject()) {
            return false;
        }


        // Internal calculation values above 999.9 are rejected; 999.9 itself is still accepted.
        if (hasInternalCalc && (txtInternalCalcCOG.getValue()>999.9 || txtInternalCalcLOG.getValue()>999.9)){
            JOptionPane.showMessageDialog(this,res.getString("msgInternalCalculation"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (hasSRCRent){
              if (cbSRCChargeRent.isSelected()){
                    // Only a warning: a missing replacement price (index 2) does not stop the
                    // save.
                    if (cbrbSystematicReplacement != null && !pricesContainer.isPriceDefined(2)){
                          JOptionPane.showMessageDialog(this, res.getString("replacementChargeMsg"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                    }
              }
        }

        // With a master account product restriction the product comes from the combo box,
        // otherwise from the search field.
        Product currentProduct = null;
        if (!hasMasterAccountRestrictOnProduct(cust)) {
            currentProduct = (Product) srfProduct.getPersistentObject();
        }
        else {
            currentProduct = (Product) cmbProduct.getSelectedItem();
        }


        SizeDefinition currentSizeDefinition = (SizeDefinition)cmbSizeDefinition.getSelectedItem();

        FinishingMethod currentFinishingMethod = (FinishingMethod)cmbFinishingMethod.getSelectedItem();

        // A failing uniqueness lookup is only handled and does not stop the save.
        try {
            if (hasEdiFakt){
                if (dfEANNumber.isFilled()) {
                    // The EAN text is parsed as a long, so a non-numeric value throws and ends up
                    // in the handler below.
                    if (!ProxyAppServer.getInstance().getContractMgr().isEANPNumberUnique(cust.getID(), currentObject.getID()
                        , Long.parseLong(dfEANNumber.getText()))) {

                        int option = JOptionPane.showConfirmDialog(this
                        , res.getString("msgEanExist")
                        , res.getString("msgWarning")
                        ,JOptionPane.YES_NO_OPTION
                        , JOptionPane.QUESTION_MESSAGE);

                        if (option != JOptionPane.YES_OPTION) {
                            return false;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // Any exception here is only handled, and the checks after it still run.
        try {
            if ((hasMinResidualValueAmount && cbMinResidualValueAmount.isSelected() && minResValueAmountField.getGenericPrice() == null)){
                JOptionPane.showMessageDialog(this,res.getString("msgNoMinResValueAmount"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (hasEdiFakt){
                if ( (txtNANNumber.isFilled()) && (!ProxyAppServer.getInstance().getCustomerMgr().isNANNumberUnique(
                            ((ProductListPerCustomer) currentObject), txtNANNumber.getValue()))) {
                     int option = JOptionPane.showConfirmDialog(this
                     , res.getString("msgNANNumberAlreadyExists")
                     , res.getString("msgWarning")
                     , JOptionPane.YES_NO_OPTION
                     , JOptionPane.QUESTION_MESSAGE);
                     if (option != JOptionPane.YES_OPTION) {
                         txtNANNumber.requestFocus();
                         return false;
                    }
                }
           }
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
        }


        java.sql.Date date1 = dfStartDate.getSQLDate();
        java.sql.Date date2 = dfEndDate.getSQLDate();
        // The start date may equal the end date; only a start after the end is rejected.
        if (date1.compareTo(date2) > 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgEnd_Date_should_be"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (rbDelayedEvenExchange.isSelected() && cmbReturnMerchandise.getSelectedOption() < 1) {
            cmbReturnMerchandise.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("Return_Merchandise"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // deliveryQtyMessage selects the reaction to missing delivery quantities: 0 blocks the
        // save, 1 asks the user, and 2 or more skips the check. It only applies to a single active
        // consumption point and a size other than "*".
        if (deliveryQtyMessage < 2 && cmbReturnMerchandise.getSelectedOption() == 0
                && !((SizeDefinition) cmbSizeDefinition.getSelectedItem()).getCode().equals("*") && noOfActiveConsPoints == 1
                    &&  !StandardDeliveryHistoryTableModel.getInstance().isDeliveredAmountDefined() ) {
            if (deliveryQtyMessage == 0) {
                JOptionPane.showMessageDialog(this, res.getString("You_should_define"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (deliveryQtyMessage == 1) {
                int option = JOptionPane.showConfirmDialog(this
                    , res.getString("msgNoDeliveryQuantities")
                    , res.getString("msgWarning")
                    , JOptionPane.YES_NO_OPTION
                    , JOptionPane.QUESTION_MESSAGE);
                if (option != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
        }
        if (cmbCalculateEvery.isEnabled() && cmbCalculateEvery.getSelectedOption() <= 0 ) {
            cmbCalculateEvery.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("Charge_must_be_filled"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Systematic replacement value 1 needs soil counting. cbrbSystematicReplacement is
        // dereferenced here without the null check used above.
        if (!cbSoilCounted.isSelected() && cbrbSystematicReplacement.getSelectedValue() == 1) {
            JOptionPane.showMessageDialog(this, res.getString("You_can_define"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Each percentage must lie in 0..100 inclusive.
        if (dfPercOfSoilCount.getValue() < 0 || dfPercOfSoilCount.getValue() > 100) {
            JOptionPane.showMessageDialog(this, res.getString("Percentage_of_Soil"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (dfPercOfCircInv.getValue() < 0 || dfPercOfCircInv.getValue() > 100) {
            JOptionPane.showMessageDialog(this, res.getString("Percentage_of"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (dfDepositStockChargePerc.getValue() < 0 || dfDepositStockChargePerc.getValue() > 100) {
            JOptionPane.showMessageDialog(this, res.getString("Percentage_of_DepositStock"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        /** Budget BI. */
        if (hasBudgetBI){
            if ((btnGroupBudgetUsage != null)
                && (btnGroupBudgetUsage.getSelectedValue() == 2)
                 && (!((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).canBeClosed())){

                      JOptionPane.showMessageDialog(this
                          , res.getString("lblCustomerBudget") + " " + res.getString("msgshould_be_filled_")
                        , res.getString("msgWarning"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Each delivery day must have type 'B', 'D' or 'P', and at least one must be 'B'. The loop
        // stops at the first 'B', so days after it are not type-checked.
        if (deliveryDaysUS) {
            dfAllWeek.validateValues(null);
            ArrayList allDeliveryDays = dfAllWeek.getDeliveryDays();

            if (allDeliveryDays == null || allDeliveryDays.size() == 0 ) {
                JOptionPane.showMessageDialog(this, res.getString("At_least_one_day"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            boolean day = false;
            DeliveryDay dd = null;
            for (Iterator it = allDeliveryDays.iterator(); it.hasNext() && day == false;) {
                dd = (DeliveryDay) it.next();
                day = (dd.getDeliveryType() == 'B');
                if (!(dd.getDeliveryType() == 'B' ||
                       dd.getDeliveryType() == 'D' ||
                         dd.getDeliveryType() == 'P')) {
                    // every day needs a valid delivery type
                    JOptionPane.showMessageDialog(this, res.getString("msgCompleteDelyveryDays"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            if (day == false) {
                JOptionPane.showMessageDialog(this, res.getString("At_least_one_day1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // The answer is reset on each validation, so a save never reuses the choice from an
        // earlier attempt.
        updateUnderlyingSDLEndDate = false;
        answeredForUpdateUnderlyingSDLEndDate = false;
        if ( noOfConsPoints != 1) {
            ArrayList stdDelLines = null;
            try {
                stdDelLines = ProxyAppServer.getInstance().getContractMgr().getAllStandardDeliveryLinesForPLPCEndDate(getParentPLPC().getID(), getParentPLPC().getCustomerID());
            }
            catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
            }
            // Mode 4 skips the standard delivery line check. Only the first line ending after the
            // new end date prompts; the user's answer then applies to every line.
            if (stdDelLines != null && getMode() != 4) {
                for (Iterator it = stdDelLines.iterator(); it.hasNext() && answeredForUpdateUnderlyingSDLEndDate == false;) {
                    StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                    // A standard delivery line active before the new start date always blocks the
                    // save.
                    if (ABSUtil.compareSQLDates(sdl.getDateActive(), dfStartDate.getSQLDate()) < 0) {
                        JOptionPane.showMessageDialog(this, res.getString("There_are_Standard"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    } else if (ABSUtil.compareSQLDates(sdl.getDateInactive(), dfEndDate.getSQLDate()) > 0) {
                        // Yes sets the lines to be ended with this line, No keeps their end dates,
                        // and Cancel stops the save.
                        int r = JOptionPane.showConfirmDialog(this, res.getString("There_are_Standard") + "\n" + res.getString("msgEnd_SDL"), res.getString("msgError"), JOptionPane.YES_NO_CANCEL_OPTION);
                        if (r == JOptionPane.CANCEL_OPTION) {
                            return false;
                        } else if (r == JOptionPane.YES_OPTION) {
                            updateUnderlyingSDLEndDate = true;
                        } else
                        {
                            updateUnderlyingSDLEndDate = false;
                        }
                        answeredForUpdateUnderlyingSDLEndDate = true;
                    }
                }
            }
        }
        // rentalQty comes from the inventory field that belongs to the chosen billing method
        // (1..4); other options give 0, which turns off the fixed-quantity limit.
        int rentalQty = 0;

        switch (cmbBillingMethod.getSelectedOption()) {
            case 1:
                rentalQty = dfCircInventory1 != null ? dfCircInventory1.getRentalQuantity() : 0 ;
                break;
            case 2:
                rentalQty = dfCircInventory2 != null ? dfCircInventory2.getRentalQuantity() : 0 ;
                break;
            case 3:
                rentalQty = dfCircInventory3 != null ? dfCircInventory3.getRentalQuantity() : 0 ;
                break;
           case 4:
                rentalQty = dfCircInventory4 != null ? dfCircInventory4.getRentalQuantity() : 0 ;
                break;
            default:
                rentalQty =  0 ;
                break;
        }

        if (rentalQty > 0 && dfFixedQtyInventory.getValue() > rentalQty) {
            JOptionPane.showMessageDialog(this, res.getString("Fixed_Quantity_Inventory"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }


        try {
            // When editing (mode 2), deposit stock cannot be switched off while deposit stock
            // items still exist for this customer, product, size and finishing.
            if (getMode() == 2 && !cbAllowDepositStock.isSelected() && wasAllowDepositStock &&
                 ProxyAppServer.getInstance().getScanMgr().checkExistsUIDepositStock(cust.getID(),
                      currentProduct.getID(), currentSizeDefinition.getID(), currentFinishingMethod.getID())) {
                JOptionPane.showMessageDialog(this, res.getString("msgChangeDepositStock"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }


        try {
            // The mat question applies only when the end date was changed to a date other than the
            // maximum date and items are still flagged for it. quitMat records the user's answer.
            if (useMatStorage && getMode() != 1 && ProxyAppServer.getInstance().getAutoFlag(13,
                 (ABSSettings.getCurrentBusinessUnit() != null && ABSSettings.getCurrentBusinessUnit().getPlant() != null) ? ABSSettings.getCurrentBusinessUnit().getPlant().getID() : -1L) != null
                  && currentProduct.isStoreActiveStockLocation() && ABSUtil.compareSQLDates(endDate, dfEndDate.getSQLDate()) != 0
                   && ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), dfEndDate.getSQLDate()) != 0
                    && ProxyAppServer.getInstance().getScanMgr().countUniqueItemFlagForQuitMat(cust.getID(), ABSUtil.fromDateToLong(dfEndDate.getSQLDate())
                     , currentProduct.getID(), currentSizeDefinition.getID(), currentFinishingMethod.getID()) > 0) {
                quitMat = false;
                if (0 == JOptionPane.showConfirmDialog(this, res.getString("There_are_mat_items_in_circ")
                                                        , res.getString("titleQuestion"), JOptionPane.YES_NO_OPTION)) {
                    quitMat = true;
                }
            }
        }
        catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }
        // The line is reactivated when its old end date is in the past and the new end date is in
        // the future. The returned quantity is then reset to 0.
        if (ABSUtil.compareSQLDates(endDate, dfEndDate.getSQLDate()) < 0 && ABSUtil.compareSQLDates(endDate, currentDate) < 0 && ABSUtil.compareSQLDates(currentDate, dfEndDate.getSQLDate()) < 0) {
            ((ProductListPerCustomer) getObject()).setQuantityReturned(0);
            ((ProductListPerCustomer) getObject()).setReactivate(true);
        }
        /**  Check for all mandatory prices. */
        if (!getValidMandatoryPrices()) {
            return false;
        }
        if (linenDeliveryDaysNotDefined) {
            int resp = JOptionPane.showConfirmDialog( this
                                                    , res.getString("msgLinenDeliveryDaysMissing")
                                                    , res.getString("msgWarning")
                                                    , JOptionPane.YES_NO_OPTION
                                                    , JOptionPane.QUESTION_MESSAGE);
            // Only an explicit No stops the save; closing the dialog continues.
            if (resp == JOptionPane.NO_OPTION) {
                return false;
            }
        }
        if (garmentDeliveryDaysNotDefined) {
            int resp = JOptionPane.showConfirmDialog( this
                                                    , res.getString("msgGarmentDeliveryDaysMissing")
                                                    , res.getString("msgWarning")
                                                    , JOptionPane.YES_NO_OPTION
                                                    , JOptionPane.QUESTION_MESSAGE);
            if (resp == JOptionPane.NO_OPTION) {
                return false;
            }
        }
        // Only a warning: a zero minimum turnaround with billing method 2 under-use method 2 does
        // not block the save.
        if (hasUnderUse && underUseMethod == UNDERUSEMETHOD_UK
                && cmbBillingMethod.getSelectedOption()==2 && spMinTurnArround.getIntValue()==0) {
            JOptionPane.showMessageDialog(this, res.getString("msgUnderuse_perc_zero"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        }
        if (packWarning) {
            if (currentProduct.isPack()) {
                ArrayList allPackContents = null;
                try {
                    allPackContents = ProxyAppServer.getInstance().getProductMgr().
                        getPackContentsWithNoPLPC(currentProduct.getID(), cust.getID());
                } catch (Exception ex) {
                    ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
                }
                if (allPackContents != null) {
                   new JMissingPackContentsDialog(getParentFrame(), allPackContents);
                }
            }
        }
        if (isBDECustomer) {
            if (txtLocation.getText() != null) {
                checkLocation();
                java.sql.Date cDate = new java.sql.Date(System.currentTimeMillis());
                // Location uniqueness is checked when the unique flag is off, or when the end date
                // is empty or in the future.
                if (cbUniqueLocation.isSelected() == false
                        || // or has no end date, or it has in future
                        dfEndDate.getSQLDate() == null || ABSUtil.compareSQLDates(dfEndDate.getSQLDate(), cDate) > 0) {
                    boolean b = existsAnotherLocationDefined(txtLocation.getText(), true);
                    if (b) {
                        JOptionPane.showMessageDialog(this,
                                res.getString("msgUniqueLocation"),
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
        }
        // The price list check is skipped only in edit mode (mode 2).
        if (getMode() != 2) {
            if (!checkExistenceOfPriceList(currentProduct, currentSizeDefinition, currentFinishingMethod)) {
                return false;
            }
        }
        Date today = new java.sql.Date(System.currentTimeMillis());

        //IF with past end date
        if (ABSUtil.compareSQLDates(dfEndDate.getSQLDate(), today) < 0 && !allowPasteEndDate) {
            JOptionPane.showMessageDialog(
                thisObj,
                res.getString("msgEnd_Date_PastNotAllowed"),
                res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE
            );
            return false;
        }

        // Only when editing: the automatic flag start date is moved with the end date. With the
        // default, it is set 7 days before the new end date, e.g. end 2 Mar gives 23 Feb, before
        // getDateAddAutomaticFlag adjusts it.
        if (getMode() == 2) {
            //retrieve the flag ID linked to the automatic flag
            long getFlagID_LinkedToAutomaticFlag = -1;

            try {
                getFlagID_LinkedToAutomaticFlag =
                    ProxyAppServer.getInstance().getScanMgr().getFlagID_LinkedToAutomaticFlag(
                        17L
                    );
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }

            Date prevEndDate = prevPLPCEndDate;
            Date newEndDate = dfEndDate.getSQLDate();
            Date defaultDate = ABSUtil.getDatePlusDays(newEndDate, -7);

            //IF a valid flag id is retrieved AND the product's type of merchandise is 2
            if (getFlagID_LinkedToAutomaticFlag != -1 && currentProduct.getTypeOfMerchandise() == 2) {

               ArrayList al=null;
               ProductListPerCustomer plpc = ( ProductListPerCustomer) getCurrentObject();

                 //retrieve the scan items currently used for the PLPC
                 try {
                     al = ProxyAppServer.getInstance().getScanMgr().getUniqueGarmentsPerWePLPC(plpc.getCustomer().getID() , plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
                 } catch (Exception e) {
                  ExceptionHandler.handle(e);
                 }

                 // An end date set back to the maximum date removes the automatic flag by setting
                 // its start to the maximum date. An unchanged end date leaves the flag start
                 // untouched.
                 if ( al != null && al.size() > 0 ) {
                     //IF previous plpc end date is different than new one AND the new one is not future max date
                     if (ABSUtil.compareSQLDates(prevEndDate, newEndDate) != 0 && ABSUtil.compareSQLDates(newEndDate, ABSUtil.getABSMaxDate()) != 0) {
                       //Get and set the automatic flag start date
                       Date startDateAddFlag = getDateAddAutomaticFlag(
                           defaultDate);
                       plpc.setAddFlagStartDate(startDateAddFlag);
                   } else {
                   //IF previous plpc end date is different than new one AND the new plpc end date is future max date
                       if (ABSUtil.compareSQLDates(prevEndDate, newEndDate) != 0 &&
                             ABSUtil.compareSQLDates(newEndDate, ABSUtil.getABSMaxDate()) == 0)
                       {
                         //show dialog
                         JOptionPane.showMessageDialog(
                             this,
                             res.getString("msgRemoveAutomaticFlag"),
                             res.getString("msgWarning"),
                             JOptionPane.WARNING_MESSAGE
                         );
                         plpc.setAddFlagStartDate(ABSUtil.getABSMaxDate());
                       }
                   }
                 }
            }
        }

          // with a fixed setting the stored value is kept while the checkbox is enabled
          boolean invWashSoil = false;
          // invWashSoil is computed here but not used by the checks that follow.
          if (invWashBasedOnSoilCountFixed && cbInvWashBasedOnSoil.isEnabled()) {
            invWashSoil = invWashBasedOnSoilCount;
          } else {
            invWashSoil = cbInvWashBasedOnSoil.isSelected();
          }


        //both sales employees must differ unless duplicates are allowed
     if (hasZipSalesEmployee && !allowDuplicateSalesPersonSysSetting){
          Employee emp1 = srfSalesPerson.getSelectedEmployee();
           Employee emp2 = srfSalesEmployee2.getSelectedEmployee();
                // Employees are compared by ID, so two different instances of the same employee
                // also count as a duplicate.
                if ((emp1!= null) && (emp2!= null)&& (emp1.getID()) == (emp2.getID()) ) {
                    JOptionPane.showMessageDialog( this,
                                 res.getString("msgSameSalesEmployee") + "\n"+
                                  res.getString("msgPleaseSelectDifferentSalesEmployee"),
                                    res.getString("msgError"),
                                    JOptionPane.ERROR_MESSAGE );
                   return false;
                }
        }

        //conversion possible but not selected: ask twice before continuing
        if (hasCustomerProductConversion) {
            if (cbConvert.isEnabled()) {
                if (cbConvert.isSelected() == false) {
                    //IF user says to not continue
                    if (0 != JOptionPane.showConfirmDialog(this, res.getString("msgConversionCancelled") + "\n" + res.getString("msgContinue")
                                                       , res.getString("msgWarning")
                                                       , JOptionPane.YES_NO_OPTION
                                                       , JOptionPane.QUESTION_MESSAGE))
                    {
                        return false;
                    }

                    //IF user says to not continue
                    if (0 != JOptionPane.showConfirmDialog(this, res.getString("msgPleaseCheck")
                                                       , res.getString("msgWarning")
                                                       , JOptionPane.CANCEL_OPTION
                                                       , JOptionPane.QUESTION_MESSAGE))
                    {
                        return false;
                    }
                }
            }
        }

        // A setting of 1 reports delivery quantities, and any other positive value reports order
        // quantities.
        if ( minMaxQtyToDeliverSetting > 0
            && spMinQtyToDeliver.getIntValue() > spMaxQtyToDeliver.getIntValue() ) {
              JOptionPane.showMessageDialog(
                    this,
                    res.getString(minMaxQtyToDeliverSetting == 1 ? "msgMinMaxQtyToDeliver" : "msgMinMaxQtyToOrder" ),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
              return false;
        }

        //Error: No purchase order number selected
        if (hasContractPo &&
            ( cbSpecificPurchaseOrderNumber.isSelected() &&
                  cmbPurchaseOrderNumber.getSelectedItem() == null)
            )
        {
            JOptionPane.showMessageDialog(
                this,
                res.getString("msgPurchaseOrderNumberIsEmpty"),
                res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Only when the field was originally not-null: an empty price list stops the save here,
        // and the flag is restored before returning.
        if (customerServiceCostsNotNullCheck) {
          if (txtCustomerServiceCostsPrice.getAllPrices()== null || txtCustomerServiceCostsPrice.getAllPrices().size() == 0) {
              JOptionPane.showMessageDialog(
                this,
                res.getString("lblServiceCosts")+ " " + res.getString("lblPrice_text") + " " + res.getString("msgshould_be_filled_"),
                res.getString("msgWarning"),
                JOptionPane.WARNING_MESSAGE
              );
              // Puts service cost price not null flag back to its original value.
              txtCustomerServiceCostsPrice.setNotNull(customerServiceCostsNotNullCheck);
              return false;
            }
          }

         try {
            if (hasBM2Excess) {
                ProductListPerCustomer plpc = (ProductListPerCustomer) getCurrentObject();
                SelectionCriteria sc = new SelectionCriteria();
                // Looks for the customer's other PLPCs of this product that are still active today
                // but have a different excess charge. The list is kept in forUpdateChargeExcess
                // when the user agrees, and cleared on refusal.
                sc.addCondition("customerId", 1, Long.valueOf(cust.getID()), 9);
                sc.addCondition("product", 1, Long.valueOf(currentProduct.getID()), 9);
                sc.addCondition("dateInactive", 3, new java.sql.Date(System.currentTimeMillis()), 9);
                sc.addCondition("chargeExcess", 2, Integer.valueOf(plpc.getChargeExcess()), 9);
                forUpdateChargeExcess = ProxyAppServer.getInstance().getContractMgr().getAllOtherPLPCs(plpc.getID(), sc);
                if (forUpdateChargeExcess != null && forUpdateChargeExcess.size() > 0) {
                    int option = JOptionPane.showConfirmDialog(this
                        , res.getString("msgOtherExcessChargeAlreadyExists")
                        , res.getString("msgWarning")
                        , JOptionPane.YES_NO_OPTION
                        , JOptionPane.QUESTION_MESSAGE);
                    if (option != JOptionPane.YES_OPTION) {
                        forUpdateChargeExcess = null;
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        //auto soil per day: the quantity must not exceed the standard delivered amount of that day
        if (autoSoilSystemSetting != 0 || ( autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)){
              ProductListPerCustomer plpc = (ProductListPerCustomer) getCurrentObject();
             if (plpc.getAutoSoil() == 2) {
                for (int i = 0; i < 7; i++) {
                       // Index i stands for day i + 1 in the server call. A negative quantity is
                       // always rejected; the upper limit applies only when the day has a standard
                       // delivered amount above 0.
                       if (cbAutoSoilDay[i].isSelected()) {
                      txtAutoSoilQty[i].setEnabled(true);
                        int maxVal = 0;
                          try {
                               maxVal = ProxyAppServer.getInstance().getContractMgr().getSumOfStandardDelAmountForAutoSoil(cust.getID(), currentProduct.getID(), currentSizeDefinition.getID(), currentFinishingMethod.getID(), i + 1);
                           }
                      catch (Exception ex) {
                            ExceptionHandler.handle(ex);
                      }
                      if (maxVal > 0 && txtAutoSoilQty[i].getValue() > maxVal || txtAutoSoilQty[i].getValue() < 0 ) {
                            JOptionPane.showMessageDialog(this
                            , res.getString("AutoSoil")
                            + " " + res.getString("rbQuantity")
                            + " " +res.getString("msgShould_Be_Filled_Correctly")
                              , res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                            return false;
                            }
                        }
                    }
                }
            }

        //a default supplier must be chosen when its checkbox is selected
        if (settingDEFINEDEFAULTSUPPLIERPLPC == 1 && (getMode() == 1
                                                   || getMode() == 4
                                                   || getMode() == 2)
                                                   && cbDefaultSupplier.isSelected()
                                                   && srfDefaultSupplier.getSupplier() == null)
        {
          JOptionPane.showMessageDialog( this
                                       , res.getString("msgSupplierSelectError")
                                       , res.getString("msgError")
                                       , JOptionPane.ERROR_MESSAGE );
          return false;
        }

        // A subcontractor and its treatment must be chosen together or both left empty.
        if (hasCleanroomBatches) {
          if(cmbTreatmentsPerSubcontractor.getSelectedItem() != null && cmbSubcontractor.getSelectedItem()==null){
            JOptionPane.showMessageDialog( this
                                       , res.getString("msdSelectASubcontractor")
                                       , res.getString("msgError")
                                       , JOptionPane.ERROR_MESSAGE );
            return false;
          }
          if(cmbTreatmentsPerSubcontractor.getSelectedItem() == null && cmbSubcontractor.getSelectedItem()!=null){
            JOptionPane.showMessageDialog( this
                                       , res.getString("msdSelectATreatmentPerSubcontractor")
                                       , res.getString("msgError")
                                       , JOptionPane.ERROR_MESSAGE );
            return false;
          }
        }

        // The billing method check is last and decides the result once everything else has passed.
        return validateBillingMethod(cmbBillingMethod.getSelectedOption(), currentProduct.getTypeOfMerchandise(),((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getCode().equals("*"));
    }

    /**
     * A utility class to get the date modification for the additional flag.
     */
    class AddFlagDialog extends ABSSimpleDialog {

        protected JLabel lblAddFlagForCust;
        protected JABSDateField dfStartDate;
        protected Date defaultDate;

        private JABSOKButton btnOK;

        /**
         * The constructor blocks until the dialog is closed, because it is made modal and shown at
         * the end. A caller can read getDate() as soon as the constructor returns.
         */
        public AddFlagDialog(Frame frame,Date defaultDate) {
            super(frame);
            try {
                jbInit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // This overrides the current date that jbInit put in the field. If jbInit failed,
            // dfStartDate may still be null, and this line then throws out of the constructor.
            dfStartDate.setDate(defaultDate);
            this.defaultDate = defaultDate;

            pack();
            centerDialog();
            setModal(true);
            setVisible(true);
        }


        public void jbInit() throws Exception {
            ABSGridBagPanel utilPanel = new ABSGridBagPanel();
            setTitle(res.getString("msgAddFlag"));
            lblAddFlagForCust = new JLabel();
            lblAddFlagForCust.setText(res.getString("lblAddFlagForCust2"));

            dfStartDate = new JABSDateField();
            dfStartDate.setDate(new Date(System.currentTimeMillis()));
            utilPanel.addComponent(lblAddFlagForCust,1,1);
            utilPanel.addComponent(dfStartDate,1,2);

            btnOK = new JABSOKButton(false);
            btnOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionOk();
                }
            });
            btnOK.setEnabled(true);
            JPanel buttonPanel = new JPanel();
            buttonPanel.add(btnOK);

            getContentPane().add(utilPanel, BorderLayout.CENTER);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        }

        /**
         * Hiding the dialog first ends the modal wait in the constructor. The date field keeps its
         * value after actionDestroy, so getDate() is still read afterwards.
         */
        public void actionOk() {
            this.setVisible(false);
            actionDestroy();
        }

        public Date getDate() {
            return dfStartDate.getSQLDate();
        }
    }

    /**
     * Returns the date picked in the modal dialog, starting from inactiveDate. Returns null only
     * if building or showing the dialog throws. Closing the dialog without OK still returns
     * whatever date the field holds.
     */
    protected Date getDateAddAutomaticFlag(Date inactiveDate) {
        try {
            AddFlagDialog dialog = new AddFlagDialog(this.getParentFrame(),inactiveDate);
            return dialog.getDate();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        return null;
    }

    public boolean isFromMapObjectToScreen() {
        return fromMapObjectToScreen;
    }

    public void setFromMapObjectToScreen(boolean fromMapObjectToScreen) {
        this.fromMapObjectToScreen = fromMapObjectToScreen;
    }

    public void setDeliverySchemeForCMBDeliveryScheme(DeliveryScheme deliveryScheme) {
        cmbDeliveryScheme.setSelectedItem(deliveryScheme);

    }

    protected boolean checkExistenceOfPriceList(Product currentProduct,
                                              SizeDefinition currentSizeDefinition,
                                              FinishingMethod currentFinishingMethod) {

        boolean isProductDefinedInPriceListPerCustomer;

        // The check against the server applies only when master account management is on and the
        // customer's contract usage is 1. In every other case, and when the server call throws,
        // the method returns true and the save goes ahead.
        if (useMasterAccountManagement && cust.getContractUsage() == 1) {
            try {
                isProductDefinedInPriceListPerCustomer = ProxyAppServer
                    .getInstance()
                    .getContractMgr()
                    .isProductDefinedInPriceListPerCustomer(cust.getID(),
                                                            currentProduct.getID(),
                                                            currentSizeDefinition != null? currentSizeDefinition.getID() : -1,
                                                            currentFinishingMethod != null? currentFinishingMethod.getID() : -1);
                if (isProductDefinedInPriceListPerCustomer)
                    return true;

                JOptionPane.showMessageDialog(this
                                              , res.getString("msgProduct_not_def_pricelist")+"."
                                              , res.getString("msgError")
                                              , JOptionPane.WARNING_MESSAGE);

                return false;
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, "Error in checkExistenceOfPriceList!");
            }
        }
        return true;
    }

    /**
     * Gate before saving. mandatoryPrices 0 skips every check. The numbers passed to
     * pricesContainer are price slots. A slot counts as missing only if neither a single nor a
     * multiple price is defined and the slot is enabled. One exception: slot 1 under billing
     * method 3 with ChargeWashesOnlyForCOG 1 is required even when disabled. The billing method 4
     * branch runs for any non-zero mandatoryPrices, before the level 1 and 2 checks. Shows one
     * error dialog and returns false on the first failing rule.
     */
    protected boolean getValidMandatoryPrices(){
        if (mandatoryPrices == 0)
            return true;
        else if (cmbBillingMethod.getSelectedOption() == 4 && btnChargeWashesOnlyCOG4.getSelectedValue() == 4 &&
                 !pricesContainer.isPriceDefined(4) && !pricesContainer.isMultiplePriceDefined(4) && pricesContainer.isPriceEnabled(4)) {
            JOptionPane.showMessageDialog(this
                                          , res.getString("msgSales_price_must_be_filled1")
                                          , res.getString("msgError")
                                          , JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if (mandatoryPrices == 1 &&
                   ((!pricesContainer.isPriceDefined(2) && !pricesContainer.isMultiplePriceDefined(2) && pricesContainer.isPriceEnabled(2)) ||
                   (currentplpc.getBillingMethod() == 3 && currentplpc.getChargeWashesOnlyForCOG() == 1 && !pricesContainer.isMultiplePriceDefined(1) && !pricesContainer.isPriceDefined(1)) ||
                   ((currentplpc.getBillingMethod() != 3 || currentplpc.getChargeWashesOnlyForCOG() != 1) && !pricesContainer.isPriceDefined(1) && !pricesContainer.isMultiplePriceDefined(1) && pricesContainer.isPriceEnabled(1)))) {
            JOptionPane.showMessageDialog(this
                                          , res.getString("msgRentWash_price_must_be_filled1")
                                          , res.getString("msgError")
                                          , JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if (mandatoryPrices == 2 &&
                  ((!pricesContainer.isPriceDefined(2) && !pricesContainer.isMultiplePriceDefined(2) && pricesContainer.isPriceEnabled(2)) ||
                  (currentplpc.getBillingMethod() == 3 && currentplpc.getChargeWashesOnlyForCOG() == 1 && !pricesContainer.isPriceDefined(1)) ||
                  ((currentplpc.getBillingMethod() != 3 || currentplpc.getChargeWashesOnlyForCOG() != 1) && !pricesContainer.isPriceDefined(1) && !pricesContainer.isMultiplePriceDefined(1) && pricesContainer.isPriceEnabled(1)) ||
                  (!pricesContainer.isPriceDefined(4) && !pricesContainer.isMultiplePriceDefined(4) && pricesContainer.isPriceEnabled(4)) ||
                  (!pricesContainer.isPriceDefined(3) && !pricesContainer.isMultiplePriceDefined(3) && pricesContainer.isPriceEnabled(3)))) {
            JOptionPane.showMessageDialog(this
                                          , res.getString("msgRentWashSalesRepl_price_must_be_filled1")
                                          , res.getString("msgError")
                                          , JOptionPane.ERROR_MESSAGE);
            return false;
        } else { return true;}

    }

    /**
     * Editing the EAN number marks the panel changed but puts back the external data changed flag
     * as it was before super ran. The EAN edit therefore never switches that flag itself.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        boolean ext = isExternalDataChanged();
        super.propertyChange(evt);
        if (evt.getSource() == dfEANNumber) { //external data of the PLPC changed
            setSomethingChanged(true);
            setExternalDataChanged(ext);
        }
    }

    private void createHeaderPanel() {

        //////
        // Customer Components
        //////
        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));

        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        savTxtColor = txtCustomer.getBackground();

        lblCustomer.setLabelFor(txtCustomer);

        //////
        // Product Components
        //////
        lblProduct = new JLabel();
        lblProduct.setText(res.getString("lblProduct_Text"));

        srfProduct = new JABSProductSearchField();
        // The allowed merchandise types 1 to 3 here match the typeOfMerchandise list built further
        // down. Change both together.
        srfProduct.setType('B');
        srfProduct.setAllowedTypesOfMerchandize(
        		new int[] {
        				1,
        				2,
        				3});
        srfProduct.setNotNull(true);
        srfProduct.setDisplayOneColumn(false);
        srfProduct.setFilterForBusinessUnit(true);
        srfProduct.setFilterForActive(true);
        srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfProduct.setChangeBackgroundColorOnInactive(true, false);
        lblProduct.setLabelFor(srfProduct);
        srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));

        // The extra filters are set after the basic configuration of the search field.
        srfProduct.setFilterForMultiPlantSetting();
        srfProduct.setResetAfterCalendarClose(false);

        cmbProduct = ProductComboBox.createComboBox(true);
        cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
        cmbProduct.setHighlightUnavailableObject(true, false);

        typeOfMerchandise = new ArrayList(3);
        typeOfMerchandise.add(Integer.valueOf(1));
        typeOfMerchandise.add(Integer.valueOf(2));
        typeOfMerchandise.add(Integer.valueOf(3));

        /////
        // Size Definition Components
        /////
        lblSizeDefinition = new JLabel();
        lblSizeDefinition.setText(res.getString("lblSizeDefinition_Text"));

        cmbSizeDefinition = SizeDefinitionComboBox.createComboBox(true);
        cmbSizeDefinition.setNotNull(true);
        cmbSizeDefinition.setHighlightUnavailableObject(true, false);
        cmbSizeDefinition.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        lblSizeDefinition.setLabelFor(cmbSizeDefinition);

        /////
        // Finishing Method Components
        /////
        lblFinishingMethod = new JLabel();
        lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));

        cmbFinishingMethod = FinishingMethodComboBox.createComboBox(true);
        cmbFinishingMethod.setNotNull(true);
        cmbFinishingMethod.setHighlightUnavailableObject(true, false);
        cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        lblFinishingMethod.setLabelFor(cmbFinishingMethod);

        /////
        // Start Date Components
        /////
        lblStartDate = new JLabel();
        lblStartDate.setText(res.getString("lblStartDate_Text"));

        dfStartDate = new JABSDateField();
        dfStartDate.setNotNull(true);
        lblStartDate.setLabelFor(dfStartDate);

        /////
        // End Date Components
        /////
        lblEndDate = new JLabel();
        lblEndDate.setText(res.getString("lblEndDate_Text"));

        dfEndDate = new JABSDateField();
        dfEndDate.setNotNull(true);
        dfEndDate.setEndDateField();
        lblEndDate.setLabelFor(dfEndDate);

        // These price fields and cbEasyCare are created only under this flag. changeEasyCare and
        // setEasyCarePrice dereference them without a check, so they must not be called when
        // hasEasyCare is false.
        if(hasEasyCare) {
            easyCarePriceField = new JGenericPriceField(9);
            easyCarePriceField.setParentTitle(res.getString("priceField_ParentTitle1"));
            easyCarePriceField.setNumberFormat(NumberFormat.getInstance());
            easyCarePriceField.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
            easyCarePriceField.setTitle(res.getString("EasyCare"));

            cbEasyCare = new JABSCheckBox();
            cbEasyCare.setText(res.getString("EasyCare"));
            cbEasyCare.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setEasyCarePrice(cbEasyCare.isSelected());
                }
            });
        }

        if(hasCustomerInsurancePriceProduct) {
            lblPlpcInsurance = new JLabel();
            lblPlpcInsurance.setText(res.getString("lblInsurance"));

            plpcInsurancePriceField = new JGenericPriceField(9);
            plpcInsurancePriceField.setParentTitle(res.getString("priceField_ParentTitle1"));
            plpcInsurancePriceField.setNumberFormat(NumberFormat.getInstance());
            plpcInsurancePriceField.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
            plpcInsurancePriceField.setTitle(res.getString("plpcInsurancePriceField"));

            // Runs while the panel is still being built. The selection getters may return null at
            // this point, in which case no insurance price is looked up and the field falls into
            // the clear and not applicable or empty enabled branch.
            setPLPCInsurancePrice(plpcInsurancePriceField.isEnabled());
        }
    }

    /**
     * Keeps the check box and the price field in step when the state is set in code, since
     * setSelected does not fire the action listener that the user's click uses.
     */
    public void changeEasyCare(boolean b) {
        cbEasyCare.setSelected(b);
        setEasyCarePrice(b);
    }

    /**
     * Looks up today's insurance price for the selected customer, product, size and finishing
     * method, and only when all four are selected. If the lookup throws, the error is shown and
     * the field is left as it was.
     */
    private void setEasyCarePrice(boolean showPrice) {
        GenericPrice gp = null;

        try {
            Customer customer = getCustomerSelected();
            Product product = getProductSelected();
            SizeDefinition sizeDefinition = getSizeDefinitionSelected();
            FinishingMethod finishingMethod = getFinishingMethodSelected();

            if(customer != null && product != null && sizeDefinition != null && finishingMethod != null) {
                gp = ProxyAppServer.getInstance().getContractMgr().findInsurancePrice(
                        customer.getID(),
                        product.getID(),
                        sizeDefinition.getID(),
                        finishingMethod.getID(),
                        ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
                        false);
            }
        } catch(Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("INSURANCE"));
            return;
        }

        if(gp != null && showPrice) {
            easyCarePriceField.setGenericPrice(gp);

            PriceListPerCustomer customerPriceList = null;
            try{
                // try to load user specific price syst
                if (getCustomerSelected() != null) {
                    // 9 and -1 are passed on to getPriceListPerCustomer exactly as the
                    // JGenericPriceField(9) constructor uses 9.
                    customerPriceList = ProxyAppServer.getInstance().getContractMgr().getPriceListPerCustomer(
                            getCustomerSelected().getID(),
                            9,
                            -1,
                            ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));

                }
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "Cannot load price list per customer when loading PLPC.");
                customerPriceList = null;
                // If loading the customer price list fails, the field keeps the generic price
                // already set but its enabled state is left unchanged.
                return;
            }
            // A price that comes from the general price list, with no customer price list, is
            // shown read-only with specific priority -1. It can only be edited once a customer
            // price list exists.
            if(gp.getGeneralPriceList() != null && customerPriceList == null) {
                easyCarePriceField.setSpecificPriority(-1);
                easyCarePriceField.setEnabled(false);
            } else {
                easyCarePriceField.setEnabled(true);
            }
        } else {
            // Either no price was found or the price is hidden. When shown, the field is cleared
            // and left editable, and gp may be null here. When hidden, it is marked not
            // applicable.
            easyCarePriceField.clearField();
            if(showPrice) {
                easyCarePriceField.setEnabled(true);
                easyCarePriceField.setGenericPrice(gp);
            } else {
                easyCarePriceField.setNotApplicable();
            }
        }
    }

    /**
     * Same flow as setEasyCarePrice, applied to the customer insurance field.
     */
    private void setPLPCInsurancePrice(boolean showPrice) {
        GenericPrice gp = null;

        try {
            Customer customer = getCustomerSelected();
            Product product = getProductSelected();
            SizeDefinition sizeDefinition = getSizeDefinitionSelected();
            FinishingMethod finishingMethod = getFinishingMethodSelected();

            if(customer != null && product != null && sizeDefinition != null && finishingMethod != null) {
                gp = ProxyAppServer.getInstance().getContractMgr().findInsurancePrice(
                        customer.getID(),
                        product.getID(),
                        sizeDefinition.getID(),
                        finishingMethod.getID(),
                        ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
                        false);
            }
        } catch(Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("INSURANCE"));
            return;
        }

        if(gp != null && showPrice) {
            // In mode 1 the price found is not written into the field, so the value already there
            // is kept. The enabled state below is still updated.
            if(this.getMode() != 1) {
                plpcInsurancePriceField.setGenericPrice(gp);
            }

            PriceListPerCustomer customerPriceList = null;
            try{
                // try to load user specific price syst
                if (getCustomerSelected() != null) {
                    customerPriceList = ProxyAppServer.getInstance().getContractMgr().getPriceListPerCustomer(
                            getCustomerSelected().getID(),
                            9,
                            -1,
                            ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));

                }
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "Cannot load price list per customer when loading PLPC.");
                customerPriceList = null;
                return;
            }
            if(gp.getGeneralPriceList() != null && customerPriceList == null) {
                plpcInsurancePriceField.setSpecificPriority(-1);
                plpcInsurancePriceField.setEnabled(false);
            } else {
                plpcInsurancePriceField.setEnabled(true);
            }
        } else {
            plpcInsurancePriceField.clearField();
            if(showPrice) {
                plpcInsurancePriceField.setEnabled(true);
                plpcInsurancePriceField.setGenericPrice(gp);
            } else {
                plpcInsurancePriceField.setNotApplicable();
            }
        }
    }

	/**
	 * Builds every billing control and the five-card panel. Settings are read first because they
	 * decide which controls exist at all: the checkboxes made only under settlementActive,
	 * hasFreeCleanChange or bill3PriceType != 0 stay null otherwise, so any later use of them must
	 * check the same flag.
	 */
	private void createBillingPanel() {
		recOnSiteInv = ProxyAppServer.getInstance().getBooleanSettingValue("RECORDONSITEINVENTORY");

		try {
			// If reading this setting throws, bill3PriceType and isFixedBill3PriceType keep their
			// previous values and building goes on; the price-usage row of card 3 then follows
			// whatever bill3PriceType already held.
			bill3PriceType = ProxyAppServer.getInstance().getIntegerSettingValue("BILL3PRICETYPE");
			isFixedBill3PriceType = !ProxyAppServer.getInstance().isSettingUsedAsDefault("BILL3PRICETYPE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		try {
			// A failure here is only logged, not reported to the user, and lossForPoolMethod keeps
			// its prior value. The texts of the two not-returned-pool controls below switch on
			// this value being 2.
			lossForPoolMethod = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLMETHOD");
		} catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
		}

		settlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");

		// Both groups are created before the combo boxes that are built from them. Cards 3 and 4
		// each get their own combo box from the same chargeWashesRBGroup.
		chargeWashesRBGroup = new ChargeWashesRBGroup();
		chargeRentNotReturnedRBGroup = new ChargeRentNotReturnedRBGroup();

		// Create Billing panel
		// Title Label Graphic
		titleBilling = new JABSFaddingLabel();
		titleBilling.setText(res.getString("titleBilling_Text"));

		lblBillingMethod = new JLabel();
		lblBillingMethod.setText(res.getString("lblBillingMethod_Text"));

		cmbBillingMethod = ProductListPerCustomerTableModel.createBillingMethodRBGroupModel().createComboBox();
		cmbBillingMethod.setNotNull(true);
		// The billing method starts with no selection, so getSelectedOption() further down in this
		// method is read before any customer is loaded.
		cmbBillingMethod.setSelectedItem(null);
		lblBillingMethod.setLabelFor(cmbBillingMethod);

		lblResidualValueScheme = new JLabel();
		lblResidualValueScheme.setText(res.getString("lblResidualValueScheme_Text"));

		cmbResidualValueScheme = ResidualValueSchemeComboBox.createEmptyComboBox();

		cmbResidualValueScheme.setNotNull(true);
		// Both residual-value schemes take their entries from element 0 of comboFixedInfo, which
		// must be filled before this method runs.
		cmbResidualValueScheme.setModelData((ArrayList)comboFixedInfo.get(0));
		lblResidualValueScheme.setLabelFor(cmbResidualValueScheme);
		cmbResidualValueScheme.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The minimum-residual-value checkbox is enabled only when a scheme is picked, a
				// customer is loaded, and that customer charges residual value. With no customer
				// it stays disabled.
				cbMinResidualValueAmount.setEnabled(
						cmbResidualValueScheme.getSelectedItem() != null
								&& cust != null
								&& cust.isChargeResidualValue());
			}
		});

		cbResetRvUponReissue = new JABSCheckBox(res.getString("cbResetRvUponReissue"));
		cbResetRvUponReissue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionResetRvUponReissu();
			}
		});
		minResValueAmountField = new JGenericPriceField( 108 );
		minResValueAmountField.setNumberFormat(NumberFormat.getInstance());
		minResValueAmountField.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		minResValueAmountField.setTitle(res.getString("CustomerMinResValueAmount_History"));
		cbMinResidualValueAmount = new JABSCheckBox(res.getString("cbMinResidualValueAmount"));
		cbMinResidualValueAmount.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionMinResValueAmount();
			}
		});

		// The end-rent-date controls exist only when this setting is 1. Otherwise both fields stay
		// null and are not placed on any card.
		if (settingPLPCDETERMINEENDRENTDATE == 1){
			lblEndRentDateMethod = new JLabel(res.getString("lblEndRentDateMethod"));
			cmbEndRentDateMethod = new ProductListPerCustomerTableModel.EndRentDateMethodRBBtnGroup().createComboBox();
		}

		txtCustomerReissuePrice = new JABSPriceField(this);
		txtCustomerReissuePrice.setOptimizePriceField(true);
		txtCustomerReissuePrice.setPreferredSize(new Dimension(75, 19));
		txtCustomerReissuePrice.setPriceType("CUSTOMERREISSUEPRICE");
		txtCustomerReissuePrice.setTitle(res.getString("titleCustomerReissuePrices"));
		// Four fraction digits, the same as the service-costs price field below.
		txtCustomerReissuePrice.setFractionDigits( 4 );

		lblDepreciationLossScheme = new JLabel();
		lblDepreciationLossScheme.setText(res.getString("lblDepreciationLossScheme_Text"));

		cmbDepreciationLossScheme = ResidualValueSchemeComboBox.createEmptyComboBox();
		cmbDepreciationLossScheme.setModelData((ArrayList)comboFixedInfo.get(0));
		lblDepreciationLossScheme.setLabelFor(cmbDepreciationLossScheme);

		btnPerReasonCode = new JButton();
		btnPerReasonCode.setText(res.getString("btnPerReasonCode_Text"));
		btnPerReasonCode.setVisible(isBNLCustomer);
		btnPerReasonCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionPerReasonCode();
			}
		});

		// Card layout
		lblCircInventory1 = new JLabel();
		lblCircInventory1.setText(res.getString("lblCircInventory1_Text"));

		dfCircInventory1 = new JABSRentalQtysField(1);
		dfCircInventory1.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		dfCircInventory1.setParentTitle(res.getString("dfCircInventory1_ParentTitle"));

		rbFixedQty = new JABSRadioButton();
		rbFixedQty.setText(res.getString("rbFixedQty_Text"));

		txtFixedQty = new JABSRedisplayField();
		txtFixedQty.setHorizontalAlignment(SwingConstants.RIGHT);
		txtFixedQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		rbChangesPerWeek = new JABSRadioButton();
		rbChangesPerWeek.setText(res.getString("trbChangesPerWeek_Text"));

		if (settlementActive){
			cbChargeOveruse1 = new JABSCheckBox();
			cbChargeOveruse1.setText(res.getString("cbChargeOveruse_Text"));
		}

		// btnGroup1 is not created here, so it must already be set before this method runs, or
		// these calls throw. Adding both buttons to it makes fixed quantity and changes per week
		// mutually exclusive.
		btnGroup1.add(rbFixedQty);
		btnGroup1.add(rbChangesPerWeek);

		cbDelFreqRelatedPricing = new JABSCheckBox();
		cbDelFreqRelatedPricing.setText(res.getString("cbDelFreqRelatedPricing_Text"));

		cbChargeWashesOnlyCOG1 = new JABSCheckBox();
		cbChargeWashesOnlyCOG1.setText(res.getString("cbChargeWashesOnlyCOG_Text"));

		cbChargeWash = new JABSCheckBox();
		cbChargeWash.setText(res.getString("cbChargeWash_Text"));

		// create checkbox fixed number of wearers
		cbUserFixedNumbersOfWearers = new JABSCheckBox();
		cbUserFixedNumbersOfWearers.setText(res.getString("cbUserFixedNumberOfWearers"));

		// create fields number of wearer
		txtNumberOfWearer = new JABSRedisplayField();
		txtNumberOfWearer.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		// create fields number of changes
		txtNumberOfChanges = new JABSRedisplayField();
		txtNumberOfChanges.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblOfChanges = new JLabel(res.getString("lblNumberOfChanges"));

		// create button to open additional configuration dialog for fixed wearers and changes
		btnFixedWearersChanges = new JABSButton("...");
		// Opens the extra dialog for fixed wearers and changes. The button is placed on card 1
		// only when systemSettingFixedWearersChanges > 0.
		btnFixedWearersChanges.addActionListener(ev -> openFixedWearersDialog());

		btnGroupInvBillingTypeBM2 = ProductListPerCustomerTableModel.createInvBillingTypeBM2RBGroupModel()
				.createABSRBBtnGroup();

		dfCircInventory2 = new JABSRentalQtysField(1);
		dfCircInventory2.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		dfCircInventory2.setParentTitle(res.getString("dfCircInventory1_ParentTitle"));

		// getParentFrame() is read now, so the frame has to be known by the time the panel is
		// built.
		dfRealCirc = new JABSRealQtyInCircField(getParentFrame());
		dfRealCirc.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

		lblChargeBasedOn2 = new JLabel();
		lblChargeBasedOn2.setText(res.getString("lblChargeBasedOn"));

		rbMinTurnArround = new JABSRadioButton();
		rbMinTurnArround.setText(res.getString("rbMinTurnArround_Text"));

		spMinTurnArround = new JABSSpinField();
		spMinTurnArround.setMinMaxValues(0, 9999);

		lblMinTurnAround = new JLabel();
		lblMinTurnAround.setText(res.getString("rbMinTurnArround_Text"));

		// Minimum turnaround as a percentage: positive, two decimals, capped at 100. For example,
		// 12.5 is accepted and 150 is not.
		txtMinTurnAround = new JABSRealTextField(6, 2);
		txtMinTurnAround.setFractionDigits(2);
		txtMinTurnAround.setPositive(true);
		txtMinTurnAround.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblMinTurnAround.setLabelFor(txtMinTurnAround);
		txtMinTurnAround.setMaxValue(100D);

		lblChargeExcess = new JLabel();
		lblChargeExcess.setText(res.getString("lblChargeExcess"));

		rbChargeExcess = new ProductListPerCustomerTableModel.ChargeExcessRBBtnGroup().createABSRBBtnGroup();
		lblChargeExcess.setLabelFor(rbChargeExcess);

		cbChargeLossForPool = new JABSCheckBox();

		// This text is chosen only once, while building. Since the billing method has no selection
		// yet (see above), the label follows that initial state and does not change later in this
		// method.
		cbChargeLossForPool.setText(res
				.getString(
						cmbBillingMethod.getSelectedOption() == 2 && hasLossForPool ? "cbChargeLossForPool" : "cbChargeLossForPool2"
				));

		cbChargeLossForPool.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// spAfterDaysBM2 is only assigned a few lines further down. That works because the
				// listener runs later, on a click, after the field exists.
				spAfterDaysBM2.setEnabled(cbChargeLossForPool.isSelected());
			}
		});

		spAfterDaysBM2 = new JABSSpinField();
		// The day count starts at 1, not 0, the same as spAfterDays and spAfterDaysCOG4.
		spAfterDaysBM2.setMinMaxValues(1, 999);
		// Shown only for billing method 2 with loss-for-pool. As with the label text, this is
		// decided from the selection at build time.
		spAfterDaysBM2.setVisible(cmbBillingMethod.getSelectedOption() == 2 && hasLossForPool);
		spAfterDaysBM2.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblAfterDaysBM2 = new JLabel();
		lblAfterDaysBM2.setText(res.getString("lblAfterDays"));
		lblAfterDaysBM2.setVisible(cmbBillingMethod.getSelectedOption() == 2 && hasLossForPool);

		lblPercentage2 = new JLabel("%");

		rbMinQuantity = new JABSRadioButton();
		rbMinQuantity.setText(res.getString("rbMinQuantity_Text"));

		spMinQuantity = new JABSSpinField();
		spMinQuantity.setMinMaxValues(0, 9999);

		lblCalcRentEvery = new JLabel();
		lblCalcRentEvery.setText(res.getString("lblCalcRentEvery_Text"));

		cmbCalcRentEvery = ProductListPerCustomerTableModel.createCalcRentEveryRBGroupModel().createComboBox();
		lblCalcRentEvery.setLabelFor(cmbCalcRentEvery);

		// A local group that makes minimum turnaround and minimum quantity mutually exclusive on
		// card 2.
		ButtonGroup btnGroup2 = new ButtonGroup();
		btnGroup2.add(rbMinTurnArround);
		btnGroup2.add(rbMinQuantity);

		cbAutoReplacementDifference = new JABSCheckBox();
		cbAutoReplacementDifference.setText(res.getString("cbAutomReplForDiff"));
		if (bill3PriceType != 0) {
			lblPriceUsage = new JLabel();
			lblPriceUsage.setText(res.getString("lblPriceUsage"));
			rbPriceUsage = new ProductListPerCustomerTableModel.PriceUsageRBBtnGroup().createABSRBBtnGroup();
			lblPriceUsage.setLabelFor(rbPriceUsage);
		}

		btnGroupInvBillingType = ProductListPerCustomerTableModel.createInvBillingTypeRBGroupModel().createABSRBBtnGroup();

		cbChargeLossForNotReturnedPool = new JABSCheckBox();
		// Only method 2 uses the "cbNotRetAfterDays" text. Any other value, including a failed
		// read, uses the "2" variant.
		if (lossForPoolMethod == 2) {
			cbChargeLossForNotReturnedPool.setText(res.getString("cbNotRetAfterDays"));
		} else {
			cbChargeLossForNotReturnedPool.setText(res.getString("cbNotRetAfterDays2"));
		}

		dfCircInventory3 = new JABSRentalQtysField(1);
		dfCircInventory3.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		dfCircInventory3.setParentTitle(res.getString("dfCircInventory1_ParentTitle"));

		if (settlementActive){
			cbChargeOveruse3 = new JABSCheckBox();
			cbChargeOveruse3.setText(res.getString("cbChargeOveruse_Text"));
		}

		lblAfterDeprecCharge = new JLabel();
		lblAfterDeprecCharge.setText(res.getString("lblAfterDeprecCharge_Text"));

		spAfterDeprecCharge = new JABSSpinField();
		spAfterDeprecCharge.setMinMaxValues(0, 100);

		lblPercentage3 = new JLabel("%");

		lblAfterWeeks = new JLabel();
		lblAfterWeeks.setText(res.getString("lblAfterWeeks"));

		spAfterWeeks = new JABSSpinField();
		spAfterWeeks.setMinMaxValues(0, 999);
		spAfterWeeks.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblAfterDays = new JLabel();
		lblAfterDays.setText(res.getString("lblAfterDays"));
		lblAfterDays.setVisible(hasLossForPool);

		spAfterDays = new JABSSpinField();
		spAfterDays.setMinMaxValues(1, 999);
		// The days spinner and its label show only with loss-for-pool. The checkbox next to them
		// on card 3 is hidden in all cases further down.
		spAfterDays.setVisible(hasLossForPool);
		spAfterDays.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblChargeWashesFor3 = new JLabel();
		lblChargeWashesFor3.setText(res.getString("lblChargeWashesFor3_Text"));

		cmbChargeWashesFor3 = chargeWashesRBGroup.createComboBox();
		cmbChargeWashesFor3.setNotNull(true);
		lblChargeWashesFor3.setLabelFor(cmbChargeWashesFor3);

		lblChargeRentNotReturned = new JLabel();
		lblChargeRentNotReturned.setText(res.getString("lblChargeRentNotReturned"));

		cmbChargeRentNotReturned = chargeRentNotReturnedRBGroup.createComboBox();
		lblChargeRentNotReturned.setLabelFor(cmbChargeRentNotReturned);

		cbChargeWashesOnlyCOG3 = new JABSCheckBox();
		cbChargeWashesOnlyCOG3.setText(res.getString("cbSeparateWash"));
		cbInvoiceFrequencyRelatedRentPrice = new JABSCheckBox();
		cbInvoiceFrequencyRelatedRentPrice.setText(res.getString("cbInvoiceFrequencyRelatedRentPrice"));
		cbInvWashBasedOnSoil = new JABSCheckBox();
		cbInvWashBasedOnSoil.setText(res.getString("cbInvWashBasedOnSoil"));

		lblChargeServiceCosts = new JLabel();
		lblChargeServiceCosts.setText(res.getString("lblServiceCosts"));

		rbChargeServiceCosts = new ProductListPerCustomerTableModel.ChargeServiceCostsRBGroup().createABSRBBtnGroup();
		lblChargeServiceCosts.setLabelFor(rbChargeServiceCosts);

		lblChargeServiceCostsFor = new JLabel();
		lblChargeServiceCostsFor.setText(res.getString("lblServiceCostsBasedOn"));

		rbChargeServiceCostsFor = new ProductListPerCustomerTableModel.ChargeServiceCostsForRBGroup().createABSRBBtnGroup();
		lblChargeServiceCostsFor.setLabelFor(rbChargeServiceCostsFor);

		// This anonymous subclass changes how the service-costs price is displayed. If there is no
		// price or an empty list, the field and its tooltip are cleared. If the prices mix COG and
		// non-COG types, the field shows "Multiple" with an HTML table of all prices as the
		// tooltip. If every price is the same type, it shows the field's value and no tooltip.
		txtCustomerServiceCostsPrice = new JABSPriceField(this) {
			public JABSPriceTable createDialog() {
				// Uses the dialog variant whose delete button has no link action. The argument 1
				// is passed through as it stands.
				return super.createDialogWithNoLinkActionToButtonDelete(1);
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void refresh() {
				super.refresh();

				if (getAllPrices() == null || getAllPrices().size() == 0) {
					setToolTipText("");
					clearField();
				} else {
					// This local res is a different bundle ("Prices_Res") from the form's own res
					// field, and it hides that field inside this method.
					ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");
					String priceList = res.getString("Price_List");
					String cogOnly = res.getString("colCOGOnly");
					String price = res.getString("Price1");
					String priceListDesc = "";
					String tooltipText = "<HTML><head><title></title><style type=\"text/css\"><!-- td { font-size : 10pt;font-family : Arial;}//--></style></head><body>   <table border=\"0\" width=\"100%\"><tr> <td>" + priceList + "</td><td align=\"center\">" + cogOnly + "</td><td align=\"right\">" + price + "</td></tr>";
					Iterator it = getAllPrices().iterator();
					String type = "";
					boolean isMultiple = false;
					StringBuilder buf = new StringBuilder();

					while(it.hasNext()) {
						PlpcServiceCostsPrice poPrice = (PlpcServiceCostsPrice) it.next();

						// The first price fixes the reference type: type 1 means "COG", anything
						// else means "LOG".
						if (type.isEmpty()) {
							type = (poPrice.getPriceType() == 1) ? "COG" : "LOG";
						}

						// A later price of the other type sets isMultiple. For example, types 1,
						// 1, 0 give true, while 1, 1 give false. A type that is neither 0 nor 1
						// never sets it.
						if ((poPrice.getPriceType() == 1 && type.equals("LOG")) || (poPrice.getPriceType() == 0 && type.equals("COG"))) {
							isMultiple = true; //show "Multiple" in the price
						}

						priceListDesc = res.getString("Customer_specific");
						String strCOG = " ";
						if (poPrice.getPriceType() == 1) {
							strCOG = "X";
						}
						ABSUtil.concatenateStringsToStringBuilder(buf,
								new String[]{"<tr> <td>" + priceListDesc + "</td><td align=\"center\">" + strCOG + "</td><td align=\"right\">" + priceField.getFormatter().format(poPrice.getPrice()) + "</td></tr>"});
					}

					tooltipText += buf.toString() + "</table></body></html>";

					//set either the list prices or "Multiple"
					if (isMultiple) {
						setToolTipText(tooltipText);
						setText(res.getString("_multiple_1")); //Multiple
					} else {
						setToolTipText("");
						// With a single type, the text comes from priceField's value rather than
						// from the listed prices.
						setText(priceField.getFormatter().format(priceField.getValue()));
					}
				}
			}
		};
		txtCustomerServiceCostsPrice.setOptimizePriceField(true);
		txtCustomerServiceCostsPrice.setPreferredSize(new Dimension(75, 19));
		txtCustomerServiceCostsPrice.setPriceType("PLPCSERVICECOSTSPRICE");
		txtCustomerServiceCostsPrice.setTitle(res.getString("titleServiceCosts"));
		txtCustomerServiceCostsPrice.setFractionDigits(4);

		if (hasFreeCleanChange) {
			cbFreeCleanChange = new JABSCheckBox();
			cbFreeCleanChange.setText(res.getString("cbFreeCleanChange"));
		}

		lblCircInventory4 = new JLabel();
		lblCircInventory4.setText(res.getString("lblCircInventory1_Text"));

		dfCircInventory4 = new JABSRentalQtysField(1);
		dfCircInventory4.setParentTitle(res.getString("dfCircInventory1_ParentTitle"));
		dfCircInventory4.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

		lblChargeWashesFor4 = new JLabel();
		lblChargeWashesFor4.setText(res.getString("lblChargeWashesFor3_Text"));

		cmbChargeWashesFor4 = chargeWashesRBGroup.createComboBox();
		cmbChargeWashesFor4.setNotNull(true);
		lblChargeWashesFor4.setLabelFor(cmbChargeWashesFor4);

		lblChargeWashesOnlyCOG4 = new JLabel();
		lblChargeWashesOnlyCOG4.setText(res.getString("lblChargeWashesOnlyCOG4"));

		btnChargeWashesOnlyCOG4 = ProductListPerCustomerTableModel.createChargeWashPriceTypesRBGroupModel().createABSRBBtnGroup();

		cbChargeLossForNotReturnedPoolCOG4 = new JABSCheckBox();
		cbChargeLossForNotReturnedPoolCOG4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spAfterDaysCOG4.setEnabled(cbChargeLossForNotReturnedPoolCOG4.isSelected());
				// Toggling the not-returned-pool option on card 4 also enables the days spinner
				// and calls updatePrices(true).
				updatePrices(true);
			}
		});

		lblChargeLossForNotReturnedPoolCOG4 = new JLabel();
		if (lossForPoolMethod==2) {
			lblChargeLossForNotReturnedPoolCOG4.setText(res.getString("cbNotRetAfterDays"));
		} else {
			lblChargeLossForNotReturnedPoolCOG4.setText(res.getString("cbNotRetAfterDays2"));
		}

		spAfterDaysCOG4 = new JABSSpinField();
		// The initial value 1 is set before the range 1 to 999, so the start value already lies
		// inside it.
		spAfterDaysCOG4.setIntValue(1);
		spAfterDaysCOG4.setMinMaxValues(1, 999);

		lblAfterDaysCOG4 = new JLabel();
		lblAfterDaysCOG4.setText(res.getString("lblAfterDays"));

		lblRealQty = new JLabel();
		lblRealQty.setText(res.getString("lblChargeWashes_Text"));

		rbRealQty5 = new JABSRadioButton();
		rbRealQty5.setText(res.getString("rbRealQuantities_Text"));

		rbChangesPerWeek5 = new JABSRadioButton();
		rbChangesPerWeek5.setText(res.getString("trbChangesPerWeek_Text"));

		cbChargeOveruse5 = new JABSCheckBox();
		cbChargeOveruse5.setText(res.getString("cbChargeOveruse_Text"));

		cbChargeWashesOnlyCOG5 = new JABSCheckBox();
		cbChargeWashesOnlyCOG5.setText(res.getString("cbChargeWashesOnlyCOG_Text"));

		cbReturnStockAllowed5 = new JABSCheckBox();
		cbReturnStockAllowed5.setText(res.getString("cbReturnStockAllowed_Text"));

		btnBuyOut = new JButton();
		btnBuyOut.setText(res.getString("btnBuyOut_Text"));

		boolean enableLeaseBuyBack = false;
		try {
			// If reading the user-group flag fails, it stays false and the buy-out button stays
			// hidden.
			enableLeaseBuyBack = ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().isEnableLeaseBuyBack();
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		btnBuyOut.setVisible( enableLeaseBuyBack );
		btnBuyOut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Buy-out runs only if the user confirms. showConfirmDialog returns 0 for Yes.
				if (0 == JOptionPane.showConfirmDialog(thisObj, res.getString("msgBuyOut"), res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					actionBuyOut();
				}
			}
		});

		ButtonGroup btnGroup5 = new ButtonGroup();
		btnGroup5.add(rbRealQty5);
		btnGroup5.add(rbChangesPerWeek5);

		// Card Panel
		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);

		// Card 1
		ABSGridBagPanel gridBagPanel1 = new ABSGridBagPanel();
		gridBagPanel1.addComponent(lblCircInventory1, 1, 1, 2, 1);
		gridBagPanel1.addAnchoredComponent(dfCircInventory1, 1, 3, GridBagConstraints.EAST);

		gridBagPanel1.addComponent(rbFixedQty, 2, 1, 2, 1);
		gridBagPanel1.addAnchoredComponent(txtFixedQty, 2, 3, GridBagConstraints.EAST);

		gridBagPanel1.addComponent(rbChangesPerWeek, 3, 1, 2, 1);
		// Optional rows are counted with line so that card 1 leaves no gaps whichever checkboxes
		// are present. Rows 1 to 3 are fixed.
		int line = 4;
		if (settlementActive) {
			gridBagPanel1.addAnchoredComponent(cbChargeOveruse1, line++, 2, GridBagConstraints.EAST);
		}
		gridBagPanel1.addComponent(cbDelFreqRelatedPricing, line++, 2, 3, 1);
		// The charge-wash checkbox replaces the COG-only checkbox: at most one of the two is
		// added, and the COG one needs cogEnabled.
		if (systemSettingChargeWashChGPerWeek) {
			gridBagPanel1.addComponent(cbChargeWash, line++, 2, 3, 1);
		}
		else if (cogEnabled && !systemSettingChargeWashChGPerWeek) {
			gridBagPanel1.addComponent(cbChargeWashesOnlyCOG1, line++, 2, 3, 1);
		}

		if (systemSettingFixedWearersChanges > 0) {
			gridBagPanel1.addComponent(cbUserFixedNumbersOfWearers, line, 2, 1, 1);
			gridBagPanel1.addComponent(txtNumberOfWearer, line, 3, 1, 1);
			gridBagPanel1.addComponent(lblOfChanges, line, 4, 1, 1);
			gridBagPanel1.addComponent(txtNumberOfChanges, line, 5, 1, 1);
			// All five fixed-wearer controls share one row, so line only moves on with the last of
			// them.
			gridBagPanel1.addComponent(btnFixedWearersChanges, line++, 6, 1, 1);
		}

		// Card 2
		ABSGridBagPanel gridBagPanel2 = new ABSGridBagPanel();
		int rowBM2 = 1;
		gridBagPanel2.addComponent(btnGroupInvBillingTypeBM2.getRBButton(0), rowBM2, 1, 2, 1);
		gridBagPanel2.addAnchoredComponent(dfCircInventory2, rowBM2++, 2, 2, 1, GridBagConstraints.EAST);
		gridBagPanel2.addComponent(btnGroupInvBillingTypeBM2.getRBButton(1),
				rowBM2, 1, 2, 1);
		gridBagPanel2.addAnchoredComponent(dfRealCirc, rowBM2++, 2, 2, 1, GridBagConstraints.EAST);
		gridBagPanel2.addComponent(lblChargeBasedOn2, rowBM2++, 1, 2, 1);
		
		gridBagPanel2.addComponent(rbMinTurnArround, rowBM2, 1, 2, 1);
		// The turnaround text field and spinner sit in the same cell, so the code elsewhere is
		// expected to make only one of them visible.
		gridBagPanel2.addAnchoredComponent(txtMinTurnAround, rowBM2, 3, GridBagConstraints.EAST);
		gridBagPanel2.addAnchoredComponent(spMinTurnArround, rowBM2, 3, GridBagConstraints.EAST);
		gridBagPanel2.addAnchoredComponent(lblPercentage2, rowBM2++, 4, GridBagConstraints.WEST);
		gridBagPanel2.addComponent(rbMinQuantity, rowBM2, 1, 2, 1);
		gridBagPanel2.addAnchoredComponent(spMinQuantity, rowBM2++, 3, GridBagConstraints.EAST);
		gridBagPanel2.addComponent(lblCalcRentEvery, rowBM2, 1);
		gridBagPanel2.addFilledComponent(cmbCalcRentEvery, rowBM2++, 2, 4, 1,
				GridBagConstraints.HORIZONTAL);

		if (hasAutoReplaceDifference) {
			gridBagPanel2.addFilledComponent(cbAutoReplacementDifference, rowBM2++, 1, 4, 1,
					GridBagConstraints.HORIZONTAL);
		}
		gridBagPanel2.addComponent(lblChargeExcess, rowBM2, 1);
		gridBagPanel2.addComponent(rbChargeExcess.getRBButton(0), rowBM2++, 2, 2, 1);
		gridBagPanel2.addComponent(rbChargeExcess.getRBButton(1), rowBM2++, 2, 2, 1);
		gridBagPanel2.addComponent(rbChargeExcess.getRBButton(2), rowBM2++, 2, 2, 1);
		gridBagPanel2.addFilledComponent(cbChargeLossForPool, rowBM2, 1, 2, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel2.addComponent(spAfterDaysBM2, rowBM2, 3, 1, 1);
		gridBagPanel2.addComponent(lblAfterDaysBM2, rowBM2++, 4, 1, 1);

		// Card 3
		ABSGridBagPanel gridBagPanel3 = new ABSGridBagPanel();
		JPanel northPanelBM3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		int rowBM3 = 1;
		int colBM3 = 1;
		if (bill3PriceType != 0) {
			northPanelBM3.add(lblPriceUsage);
			northPanelBM3.add(rbPriceUsage.getRBButton(1));
			northPanelBM3.add(rbPriceUsage.getRBButton(2));
			northPanelBM3.add(rbPriceUsage.getRBButton(3));
			// The price-usage row appears only when bill3PriceType is not 0. It shows buttons 1 to
			// 3, and button 0 is never placed here.
			gridBagPanel3.addComponent(northPanelBM3, rowBM3++, colBM3);
		}
		gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(0), rowBM3, colBM3,
				1, 1);
		gridBagPanel3.addAnchoredComponent(dfCircInventory3, rowBM3++, colBM3 + 1, 1, 1, GridBagConstraints.EAST);
		gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(1), rowBM3++, colBM3, 3,
				1);
		gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(2), rowBM3++,
				colBM3, 3, 1);
		// Buttons 3 and 4 of the inventory billing type, the after-weeks spinner and the
		// not-returned rent combo need on-site inventory recording. Button 4 and what follows it
		// are also left out when settlement is active.
		if (recOnSiteInv) {
			gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(3), rowBM3++,
					colBM3, 3, 1);
			if (!settlementActive) {
				gridBagPanel3.addComponent(btnGroupInvBillingType.getRBButton(4),
						rowBM3, colBM3, 3, 1);
				gridBagPanel3.addAnchoredComponent(spAfterWeeks, rowBM3, colBM3 + 3, 1, 1,
						GridBagConstraints.EAST);
				gridBagPanel3.addAnchoredComponent(lblAfterWeeks, rowBM3++, colBM3 + 4, GridBagConstraints.WEST);

				gridBagPanel3.addAnchoredComponent(lblChargeRentNotReturned, rowBM3, colBM3, GridBagConstraints.EAST);
				gridBagPanel3.addFilledComponent(cmbChargeRentNotReturned, rowBM3++, colBM3 + 1, 4, 1,
						GridBagConstraints.HORIZONTAL);
			}
		}
		gridBagPanel3.addComponent(cbChargeLossForNotReturnedPool, rowBM3, colBM3, 3, 1);
		// The checkbox takes its grid cell but is hidden here. The days spinner and label in the
		// same row follow hasLossForPool on their own.
		cbChargeLossForNotReturnedPool.setVisible(false);
		gridBagPanel3.addAnchoredComponent(spAfterDays, rowBM3, colBM3 + 3, 1, 1, GridBagConstraints.EAST);
		gridBagPanel3.addAnchoredComponent(lblAfterDays, rowBM3++, colBM3 + 4, GridBagConstraints.WEST);

		if (settlementActive) {
			gridBagPanel3.addComponent(cbChargeOveruse3, rowBM3++, colBM3, 2, 1);
		}
		gridBagPanel3.addComponent(cbChargeWashesOnlyCOG3, rowBM3++, colBM3, 2, 1);
		gridBagPanel3.addComponent(lblAfterDeprecCharge, rowBM3, colBM3, 1, 1);
		gridBagPanel3.addAnchoredComponent(spAfterDeprecCharge, rowBM3, colBM3 + 1, 1, 1, GridBagConstraints.EAST);
		gridBagPanel3.addAnchoredComponent(lblPercentage3, rowBM3++, colBM3 + 2, GridBagConstraints.WEST);
		gridBagPanel3.addComponent(lblChargeWashesFor3, rowBM3, colBM3);
		// The combo box is put in the same column as its label and anchored east, so the two share
		// the cell width.
		gridBagPanel3.addAnchoredComponent(cmbChargeWashesFor3, rowBM3++, colBM3, 2, 1, GridBagConstraints.EAST);
		if (hasInvoicePerActivity) {
			gridBagPanel3.addComponent(cbInvoiceFrequencyRelatedRentPrice, rowBM3++, colBM3, 2, 1);
		}
		if (!invWashBasedOnSoilCountFixed) {
			gridBagPanel3.addComponent(cbInvWashBasedOnSoil, rowBM3++, colBM3, 1, 1);
		}
		if (hasFreeCleanChange) {
			gridBagPanel3.addComponent(cbFreeCleanChange, rowBM3++, colBM3, 1, 1);
		}
		// Service-costs rows: the "based on" choices sit next to service-costs buttons 1 and 2,
		// and the price field sits next to button 2.
		if (hasServiceCosts) {
			gridBagPanel3.addComponent(lblChargeServiceCosts, rowBM3++, 1);
			gridBagPanel3.addComponent(rbChargeServiceCosts.getRBButton(0), rowBM3++, colBM3);
			gridBagPanel3.addComponent(rbChargeServiceCosts.getRBButton(1), rowBM3, colBM3);
			gridBagPanel3.addAnchoredComponent(lblChargeServiceCostsFor, rowBM3, colBM3 + 1, 1, 1, GridBagConstraints.EAST);
			gridBagPanel3.addComponent(rbChargeServiceCostsFor.getRBButton(0), rowBM3++, colBM3 + 2);
			gridBagPanel3.addComponent(rbChargeServiceCosts.getRBButton(2), rowBM3, colBM3);
			gridBagPanel3.addAnchoredComponent(txtCustomerServiceCostsPrice, rowBM3, colBM3 + 1, 1, 1, GridBagConstraints.WEST);
			gridBagPanel3.addComponent(rbChargeServiceCostsFor.getRBButton(1), rowBM3++, colBM3 + 2);
		}

		// Card 4
		ABSGridBagPanel gridBagPanel4 = new ABSGridBagPanel();
		gridBagPanel4.addComponent(lblCircInventory4, 1, 1, 2, 1);
		gridBagPanel4.addAnchoredComponent(dfCircInventory4, 1, 3, 2, 1, GridBagConstraints.EAST);

		gridBagPanel4.addComponent(lblChargeWashesFor4, 2, 1, 2, 1);
		gridBagPanel4.addAnchoredComponent(cmbChargeWashesFor4, 2, 3, 2, 1, GridBagConstraints.EAST);

		gridBagPanel4.addComponent(lblChargeWashesOnlyCOG4, 3, 1, 3, 1);
		// The five wash price-type buttons are indented by 10 pixels under their label, one per
		// row from 4 to 8.
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(0), 4, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(1), 5, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(2), 6, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(3), 7, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));
		gridBagPanel4.addComponent(btnChargeWashesOnlyCOG4.getRBButton(4), 8, 1, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 0));

		gridBagPanel4.addAnchoredComponent(cbChargeLossForNotReturnedPoolCOG4, 9, 1, 1, 1, GridBagConstraints.EAST);
		gridBagPanel4.addComponent(lblChargeLossForNotReturnedPoolCOG4, 9, 2, 2, 1);
		gridBagPanel4.addComponent(spAfterDaysCOG4, 9, 4, 1, 1);
		gridBagPanel4.addComponent(lblAfterDaysCOG4, 9, 5, 1, 1);

		// Card 5
		ABSGridBagPanel gridBagPanel5 = new ABSGridBagPanel();
		gridBagPanel5.addComponent(lblRealQty, 1, 1, 1, 1);
		gridBagPanel5.addComponent(rbRealQty5, 1, 2, 1, 1);
		gridBagPanel5.addComponent(rbChangesPerWeek5, 2, 2, 1, 1);
		gridBagPanel5.addComponent(cbChargeOveruse5, 3, 2, 1, 1);
		gridBagPanel5.addComponent(cbChargeWashesOnlyCOG5, 4, 1, 2, 1);
		gridBagPanel5.addComponent(cbReturnStockAllowed5, 5, 1, 2, 1);
		gridBagPanel5.addComponent(btnBuyOut, 6, 1, 2, 1);

		// Card names "1" to "5" are the keys that CardLayout.show uses to switch cards. They have
		// to match whatever value selects the billing method card.
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel1), "1");
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel2), "2");
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel3), "3");
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel4), "4");
		cardPanel.add(getRightTopAlignedPanel(gridBagPanel5), "5");
	}

  private ArrayList comboFixedInfo = null;

  /**
   * A previous dialog is disposed first so only one wearers dialog exists at a time. The redisplay
   * text is refreshed after setVisible, which only waits for the user if the dialog is modal.
   */
  private void openFixedWearersDialog() {
    if (fixedWearersDialog != null) {
      fixedWearersDialog.dispose();
    }
    fixedWearersDialog = new PlpcFixedWearersDialog(this);
    fixedWearersDialog.setVisible(true);
    populateNumberOfWearersAndChangesRedisplayText();
  }

  /**
   * Wraps the panel so it sits at the top-left of its area with a 65 pixel left inset; NORTH stops
   * vertical stretching and WEST stops horizontal stretching.
   */
  private JPanel getRightTopAlignedPanel(JPanel initialPanel) {
    JPanel intermediatePanel = new JPanel();
    intermediatePanel.setBorder(new EmptyBorder(0, 65, 0, 0));
    intermediatePanel.setLayout(new BorderLayout());
    intermediatePanel.add(initialPanel, BorderLayout.NORTH);
    JPanel alignedPanel = new JPanel();
    alignedPanel.setLayout(new BorderLayout());
    alignedPanel.add(intermediatePanel, BorderLayout.WEST);
    return alignedPanel;
  }

  private void checkLocation() {
    // Location uniqueness only applies to BDE customers; for others the checkbox is left
    // untouched.
    if(!isBDECustomer) return;

    String loc = txtLocation.getText();
    if(loc == null || loc.trim().equals("")) {
      cbUniqueLocation.setSelected(false);
      cbUniqueLocation.setEnabled(false);
    }
    else {  // loc is not empty
      // A location counts as changed on the first check after prevLoc is cleared, and equals() is
      // case-sensitive, so "a" and "A" both trigger a server lookup.
      boolean locChanged = (prevLoc == null) || !loc.equals(prevLoc);
      if(locChanged) {
        // full access: access level 0 and not in mode 3
        boolean fullAccess = getAccessLevel() == 0 && getMode() != 3;
        // checkUnique is false here, so both dates stay null and the server is asked only whether
        // the location is used by another row, not whether the dates overlap.
        boolean b = existsAnotherLocationDefined(loc, false);
        // the location can only be marked unique if no other one is defined
        cbUniqueLocation.setEnabled(!b && fullAccess);
        // A disabled checkbox must never stay selected, otherwise a unique flag could be saved
        // that the user can no longer clear.
        if(!cbUniqueLocation.isEnabled()) {
          cbUniqueLocation.setSelected(false);
        }

        // prevLoc is only remembered after a lookup; an emptied field keeps the old prevLoc, so
        // retyping the same value later skips the server call and leaves the checkbox state as it
        // was.
        prevLoc = loc;
      }
    }
  }

  /**
   * Asks the customer manager whether this location is already used by a plpc or cpl entry other
   * than the current object. Returns false for a blank location, for no current object, or when
   * the server call fails, since the failure is only passed to the exception handler.
   */
  private boolean existsAnotherLocationDefined(String location,
                                               boolean checkUnique) {
    boolean b = false;
    if (location != null && !location.trim().equalsIgnoreCase("") &&
        getObject() != null) {
      try {
        // The null branch cannot be taken because the outer condition already requires a current
        // object; -1 would mean "no object".
        long objId = (getObject() == null) ? -1 : getObject().getID();
        long custID = -1;
        if (cust != null) {
          custID = cust.getID();
        }
        //use the selected product (for sec. account) or the one in the combo (for master account)
        Product prod = null;
        // The product comes from the search field unless the customer's master account restricts
        // products, in which case it comes from the combo; an unselected product is sent as -1.
        if(!hasMasterAccountRestrictOnProduct(cust)) {
          prod = srfProduct.getSelectedProduct();
        } else {
          prod = (Product) cmbProduct.getSelectedItem();
        }
        long prodID = -1;
        if (prod != null) {
          prodID = prod.getID();
        }
        Date date1 = null, date2 = null;
        // Dates are only sent for the uniqueness check; an empty date becomes the maximum date, so
        // an open-ended range reaches to the end of time rather than being skipped.
        if(checkUnique) {
          //an empty start date falls back to the max date
          if(dfStartDate.getSQLDate() != null)
            date1 = dfStartDate.getSQLDate();
          else
            date1 = ABSUtil.getABSMaxDate();

          //an empty end date falls back to the max date
          if(dfEndDate.getSQLDate() != null)
            date2 = dfEndDate.getSQLDate();
          else
            date2 = ABSUtil.getABSMaxDate();
        }
        b = ProxyAppServer.getInstance().getCustomerMgr().
            existsPlpcOrCplLocation(objId, custID, prodID, location,
                                    checkUnique, ABSUtil.fromDateToLong(date1),
                                    ABSUtil.fromDateToLong(date2));
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }
    return b;
  }

  /**
   * Builds the logistics controls only; layout happens elsewhere. res and comboFixedInfo must be
   * set before this runs, and comboFixedInfo needs at least two entries because index 1 feeds the
   * season types.
   */
  private void createLogisticsPanel() {
    titleLogistics = new JABSFaddingLabel();
    titleLogistics.setText(res.getString("titleLogistics_Text"));

    rbDelayedEvenExchange = new JABSRadioButton();
    rbDelayedEvenExchange.setText(res.getString("rbDelayedEvenExchange_Text"));
    rbFixedDeliveryScheme = new JABSRadioButton();
    rbFixedDeliveryScheme.setText(res.getString("rbFixedDeliveryScheme_Text"));
    // Putting both radio buttons in one group makes delayed even exchange and fixed delivery
    // scheme mutually exclusive.
    ButtonGroup btnGroup = new ButtonGroup();
    btnGroup.add(rbDelayedEvenExchange);
    btnGroup.add(rbFixedDeliveryScheme);

    lblInclude = new JLabel();
    lblInclude.setText(res.getString("lblInclude_Text"));

    cbDeeDeliveryFrequency = new JABSCheckBox();
    cbDeeDeliveryFrequency.setText(res.getString("cbDeeDeliveryFrequency_Text"));

    cbStraightEvenExchange = new JABSCheckBox();
    cbStraightEvenExchange.setText(res.getString("cbStraightEvenExchange_Text"));

    lblReturnMerchandise = new JLabel();
    lblReturnMerchandise.setText(res.getString("lblReturnMerchandise_Text"));
    cmbReturnMerchandise = ProductListPerCustomerTableModel.createReturnMerchandiseRBGroupModel().createComboBox();
    lblReturnMerchandise.setLabelFor(cmbReturnMerchandise);

    cbSeasonRelated = new JABSCheckBox();
    cbSeasonRelated.setText(res.getString("cbSeasonRelated_Text"));

    cmbSeasonType = SeasonTypeComboBox.createEmptyComboBox();
    cmbSeasonType.getAccessibleContext().setAccessibleName(res.getString(")_AccessibleName"));
    cmbSeasonType.setModelData((ArrayList)comboFixedInfo.get(1));

    lblSeasonalRent = new JLabel(res.getString("cmbSeasonalRent"));
    // Sorting is turned off so the seasonal rent options keep the order the group defines.
    cmbSeasonalRent = new ProductListPerCustomerTableModel.SeasonalRentRBBtnGroup().createComboBox(false);
    cmbSeasonalRent.setSortingAllowed(false);

    cbChargeRentInactive = new JABSCheckBox();
    cbChargeRentInactive.setText(res.getString("cbChargeRentInactive_Text"));

    lblDeliveryScheme = new JLabel();
    lblDeliveryScheme.setText(res.getString("lblDeliveryScheme_Text"));
    //the scheme is shown as redisplayed text; the combo starts hidden
    txtDeliveryScheme = new JABSRedisplayField();
    txtDeliveryScheme.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    cmbDeliveryScheme = DeliverySchemeComboBox.createEmptyComboBox();
    cmbDeliveryScheme.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    cmbDeliveryScheme.setVisible(false);
    lblDeliveryScheme.setLabelFor(cmbDeliveryScheme);

    lblDeliveryDays = new JLabel();
    lblDeliveryDays.setText(res.getString("lblDeliveryDays_Text"));

    dfAllWeek = new JProductDeliveryDays();
    dfAllWeek.getAccessibleContext().setAccessibleName(lblDeliveryDays.getText());

    btnDefineDeliveryQuantity = new JButton();
    btnDefineDeliveryQuantity.setText(res.getString("btnDefineDeliveryQuantity_Text"));
  }

  /**
   * cbSRCChargeRent and cbAllowSales are only created when the matching feature flag is set, so
   * they stay null otherwise and every use of them has to check the same flag. The flags must be
   * set before this method runs.
   */
  private void createNewLogisticsPanel() {
    titleNewLogistics = new JABSFaddingLabel();
    titleNewLogistics.setText(res.getString("titleNewLogistics_Text"));

    cbSoilCounted = new JABSCheckBox();
    cbSoilCounted.setText(res.getString("cbSoilCounted_Text"));
    lblSoilCountMethod = new JLabel();
    lblSoilCountMethod.setText(res.getString("lblSoilCountMethod_Text"));
    cmbSoilCountMethod = ProductListPerCustomerTableModel.createSoilCountedRBGroupModel().createComboBox();
    lblSoilCountMethod.setLabelFor(cmbSoilCountMethod);

    lblOnSiteInventory = new JLabel();
    lblOnSiteInventory.setText(res.getString("lblOnSiteInventory"));
    dfOnSiteInventory = new JABSRentalQtysField(2);
    dfOnSiteInventory.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

    cbCleanCounted = new JABSCheckBox();
    cbCleanCounted.setText(res.getString("cbCleanCounted_Text"));

    cbOnSiteInventoryCount = new JABSCheckBox();
    cbOnSiteInventoryCount.setText(res.getString("cbOnSiteInventoryCount_Text"));

    if(hasSRCRent) {
      cbSRCChargeRent = new JABSCheckBox();
      cbSRCChargeRent.setText(res.getString("cbSRCChargeRent_Text"));
    }

    titleCustSpecificDefinition = new JABSFaddingLabel();
    titleCustSpecificDefinition.setText(res.getString("titleCustSpecDef"));

    cbChargeResValueNewOnly = new JABSCheckBox();
    cbChargeResValueNewOnly.setText(res.getString("cbApplyResValCharge"));

    cbCodeUniquely = new JABSCheckBox();
    cbCodeUniquely.setText(res.getString("cbCodeUniquely_Text"));

    btnViewUI = new JButton();
    btnViewUI.setText(res.getString("btnViewUI_Text"));
    btnViewUI.setPreferredSize(new Dimension(60, 15));
    // A null margin lets the button fall back to its border's default insets inside the small
    // fixed 60 by 15 size.
    btnViewUI.setMargin(null);
    btnViewUI.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionUniqueItemsInquiry();
      }
    });

    cbAutomaticSales = new JABSCheckBox();
    cbAutomaticSales.setText(res.getString("lblAutomatic_Sales"));
    // The listener only acts with related loan billing, which is also the only case where
    // cbAllowSales exists.
    cbAutomaticSales.addItemListener(new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            if(hasRelatedLoanBilling)
              setAllowSalesField();
          }
    });
    cbCustomerRelated = new JABSCheckBox();
    cbCustomerRelated.setText(res.getString("lblCustomer_Related"));

    cbAutoReplAfterLifeTime = new JABSCheckBox();
    cbAutoReplAfterLifeTime.setText(res.getString("lblAuto_Repl_After_Life_Time"));

    if(hasRelatedLoanBilling) {
      cbAllowSales = new JABSCheckBox();
      cbAllowSales.setText(res.getString("lblAllowSales"));
    }

  }

  /**
   * Builds the inventory control fields. The percentage fields accept 0 to 100 with two fixed
   * decimals in six characters, so 12.5 is shown as 12.50. The billed quantity field only exists
   * when hasRAS is set.
   */
  private void createInvControlPanel() {
    titleInventoryControl = new JABSFaddingLabel();
    titleInventoryControl.setText(res.getString("titleInventoryControl_Text"));
    cbSystematicReplacement = new JABSCheckBox();
    cbSystematicReplacement.setText(res.getString("cbSystematicReplacement_Text"));
    btnGroupSystematicReplacement = ProductListPerCustomerTableModel.createSystematicReplacementRBGroupModel().createABSRBBtnGroup();
    btnGroupSystematicReplacement.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    dfPercOfSoilCount = new JABSRealTextField();
    dfPercOfSoilCount.setNoOfChars(6);
    dfPercOfSoilCount.setFractionDigits(2);
    dfPercOfSoilCount.useFixedFractionDigits(true);
    dfPercOfSoilCount.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
    dfPercOfSoilCount.setMaxValue(100);
    dfPercOfSoilCount.setMinValue(0);

    dfPercOfCircInv = new JABSRealTextField();
    dfPercOfCircInv.setNoOfChars(6);
    dfPercOfCircInv.setFractionDigits(2);
    dfPercOfCircInv.useFixedFractionDigits(true);
    dfPercOfCircInv.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
    dfPercOfCircInv.setMaxValue(100);
    dfPercOfCircInv.setMinValue(0);

    dfFixedQtyInventory = new JABSNumberTextField();
    dfFixedQtyInventory.setNoOfChars(6);
    dfFixedQtyInventory.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

    if(hasRAS) {
      dfPercOfBilledQty = new JABSRealTextField();
      dfPercOfBilledQty.setNoOfChars(6);
      dfPercOfBilledQty.setFractionDigits(2);
      dfPercOfBilledQty.useFixedFractionDigits(true);
      dfPercOfBilledQty.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
      dfPercOfBilledQty.setMinValue(0);
      dfPercOfBilledQty.setMaxValue(100);
    }

    // This links the checkbox to the radio button group so the replacement options follow the
    // checkbox; the meaning of the final 1 is defined by CBRBGroup.
    cbrbSystematicReplacement = new CBRBGroup(cbSystematicReplacement, btnGroupSystematicReplacement, 1);
    cbDeliverReplaceQty = new JABSCheckBox();
    cbDeliverReplaceQty.setText(res.getString("cbDeliverReplaceQty_Text"));

    lblCalculateEvery = new JLabel();
    lblCalculateEvery.setText(res.getString("lblCalculateEvery_Text"));
    cmbCalculateEvery = ProductListPerCustomerTableModel.createSrcFrequencyRBGroupModel().createComboBox();
    cmbCalculateEvery.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
  }

    
	/**
	 * Builds every component of the customer-specific section. Flags such as hasEdiFakt,
	 * isBDECustomer, useTreatmentCheck, hasORS and the budget flags, plus comboFixedInfo, must
	 * already be set before this runs. Fields are only created here, not placed in a layout.
	 */
	private void createCustSpecDefPanel()
  	{
    	titleCustSpecDef = new JABSFaddingLabel();
    	titleCustSpecDef.setText(res.getString("titleCustSpecDef_Text"));  

    	lblCode = new JLabel();
    	lblCode.setText(res.getString("lblCode_Text"));
    	txtCode = new JABSStringTextField();
    	txtCode.setNoOfChars(16);
    	txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    	lblCode.setLabelFor(txtCode);
		
		lblEANNumber = new JLabel();
		lblEANNumber.setText(res.getString("lblEAN"));
		txtILNNumber = new JABSRedisplayField();
		txtILNNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		dfEANNumber = new JABSStringTextField();
		dfEANNumber.setNoOfChars(5);
		dfEANNumber.setAllowOnlyDigits(true);
		dfEANNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
		// The check digit is recomputed on every insert, remove or attribute change of the EAN
		// text, so it follows each keystroke. Without EDI the listener is never attached.
		if(hasEdiFakt)
		{
			dfEANNumber.getDocument().addDocumentListener(new DocumentListener()
			{
				public void changedUpdate(DocumentEvent e)
			    {
			      updateCheckDigit();
			    }
				public void insertUpdate(DocumentEvent e)
			    {
			      updateCheckDigit();
			    }
			    public void removeUpdate(DocumentEvent e)
			    {
			      updateCheckDigit();
			    }
			  });
		
		}
		lblEANNumber.setLabelFor(dfEANNumber);
    	dfCheckDigit = new JABSRedisplayField();
	    // The check-digit box takes the width left over when SHORT_2_FIELD is cut from
	    // SHORT_FIELD, minus a 2 px gap. For example, 100 px and 60 px give 38 px.
	    int width = (int) (ABSGridBagPanel.SHORT_FIELD.getWidth() - ABSGridBagPanel.SHORT_2_FIELD.getWidth() - 2.0D);
	    int heigth = (int) ABSGridBagPanel.SHORT_FIELD.getHeight();
	    dfCheckDigit.setPreferredSize(new Dimension(width, heigth));
	    
	    // The NAN label and field exist only with EDI. Otherwise they stay null.
	    if(hasEdiFakt)
		{
	    	
	    	lblNANNumber = new JLabel();
	    	lblNANNumber.setText(res.getString("lblNAN"));	
	        lblNANNumber.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
	    	txtNANNumber = new JABSNumberTextField();
	    	txtNANNumber.setNoOfChars(13);
	    	txtNANNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
	    	lblNANNumber.setLabelFor(txtNANNumber);
    	}
    	
    	lblDescription = new JLabel();
    	lblDescription.setText(res.getString("lblDescription_Text"));
    	txtDescription = new JABSStringTextField();
    	txtDescription.setNoOfChars(30);
    	txtDescription.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    	lblDescription.setLabelFor(txtDescription);
    
    	lblLocation = new JLabel();
    	lblLocation.setText(res.getString("lblLocation"));
    	txtLocation = new JABSStringTextField();
    	txtLocation.setNoOfChars(6);
      	txtLocation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      	lblLocation.setLabelFor(txtLocation);
      	
    	cbUniqueLocation = new JABSCheckBox();
    	cbUniqueLocation.setText(res.getString("cbUniqueLocation_Text"));
    	
    	// Location is checked on focus loss only for BDE customers.
    	if(isBDECustomer)
    	{
    	  txtLocation.addFocusListener(new FocusAdapter()
		  {
		    public void focusLost(FocusEvent e)
		    {
		      checkLocation();
		    }
		  });	
    	} 
    	
    	cbSpecificBundleSize = new JABSCheckBox();
    	cbSpecificBundleSize.setText(res.getString("cbSpecificBundleSize_Text"));
    	spSpecificBundleSize = new JABSSpinField();
    	spSpecificBundleSize.setMinMaxValues(0,9999);
    	
    	// The max-washes and special-treatment fields belong to the case without a treatment check
    	// (0). Any other value builds the treatment-check scheme combo instead, so exactly one of
    	// the two sets is non-null.
    	if(useTreatmentCheck == 0)
    	{
    		cbMaxWashes = new JABSCheckBox();
    		cbMaxWashes.setText(res.getString("cbMaxWashes_Text"));
    		spMaxWashes = new JABSSpinField();
    		spMaxWashes.setMinMaxValues(0,9999);
    	}
    	
    	cbBulkPutUp = new JABSCheckBox();
    	cbBulkPutUp.setText(res.getString("cbWashingProcess_Text"));
    	lblBulkPutUp = new JLabel();
    	lblBulkPutUp.setText(res.getString("cbBulkPutUp_Text"));
    	cmbBulkPutUp = ProductListPerCustomerTableModel.createPutUpTypeGroupModel().createComboBox();
    	// Option 4 of the put-up type is hidden when material storage is off.
    	if (!useMatStorage) cmbBulkPutUp.setOptionVisible(4, false);
      	cmbBulkPutUp.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      	lblBulkPutUp.setLabelFor(cmbBulkPutUp);
      	
      	cbWashingProcess = new JABSCheckBox();
    	cbWashingProcess.setText(res.getString("cbWashingProcess_Text"));
    	lblWashingProcess = new JLabel();
    	lblWashingProcess.setText(res.getString("lblWashingProcess_Text"));
    	cmbWashingProcess = WashingProcessComboBox.createComboBox();
    	cmbWashingProcess.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
      	lblWashingProcess.setLabelFor(cmbWashingProcess);
        // comboFixedInfo is read by position: 2 is washing process, 3 is finishing code, 4 is
        // treatment-check scheme, 8 is delivery label layout. A change in that list's order
        // silently feeds the wrong data into these combos.
        cmbWashingProcess.setModelData(((ArrayList)comboFixedInfo.get(2)));
        
        if(hasORS)
        {
        	cbDeliveryLabelLayout = new JABSCheckBox();
        	cbDeliveryLabelLayout.setText(res.getString("cbDeliveryLabelLayout_Text"));
        	cmbDeliveryLabelLayout = LabelLayoutComboBox.createComboBox();
        	cmbDeliveryLabelLayout.setModelData((ArrayList)comboFixedInfo.get(8));
        	cmbDeliveryLabelLayout.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        }
      	
      	cbFinishingCode = new JABSCheckBox();
    	cbFinishingCode.setText(res.getString("cbFinishingCode_Text"));
    	lblFinishingCode = new JLabel();
    	lblFinishingCode.setText(res.getString("lblFinishingCode_Text"));
    	cmbFinishingCode = FinishingCodeComboBox.createComboBox(true);
    	cmbFinishingCode.setHighlightUnavailableObject(true);
    	cmbFinishingCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
      	lblFinishingCode.setLabelFor(cmbFinishingCode);
      	cmbFinishingCode.setModelData(((ArrayList)comboFixedInfo.get(3)));
    	
      	if(useTreatmentCheck == 0)
      	{
      		lblWashesSpecialTreatment1 = new JLabel();
      		lblWashesSpecialTreatment1.setText(res.getString("lblWashesSpecialTreatment1_Text"));
      		cbWashesSpecialTreatment = new JABSCheckBox();
      		cbWashesSpecialTreatment.setText(res.getString("cbWashesSpecialTreatment_Text"));
      		lblWashesSpecialTreatment1.setLabelFor(cbWashesSpecialTreatment);
      		spWashesSpecialTreatment = new JABSSpinField();
      		spWashesSpecialTreatment.setMinMaxValues(0,9999);
      		lblWashesSpecialTreatment2 = new JLabel();
      		lblWashesSpecialTreatment2.setText(res.getString("lblWashesSpecialTreatment2_Text"));
      	}
      	else
      	{
      	    cbTreatmentCheckScheme = new JABSCheckBox();
    	    cbTreatmentCheckScheme.setText(res.getString("cbTreatmentCheckScheme_Text"));
    	    lblTreatmentCheckScheme = new JLabel();
    	    lblTreatmentCheckScheme.setText(res.getString("lblTreatmentCheckScheme_Text"));
    	    cmbTreatmentCheckScheme = TreatmentCheckComboBox.createComboBox();
    	    cmbTreatmentCheckScheme.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
    	    cmbTreatmentCheckScheme.setModelData(((ArrayList)comboFixedInfo.get(4)));
          	lblTreatmentCheckScheme.setLabelFor(cmbTreatmentCheckScheme);
      	}
      	
      	if(hasCleanroomBatches)
      	{
      		lblSterilisationRequired = new JLabel();
        	lblSterilisationRequired.setText(res.getString("lblSterilisationRequired"));
        	cbSterilisationRequired = new JABSCheckBox();
        	lblSterilisationRequired.setLabelFor(cbSterilisationRequired);
      		
        	lblSubcontractor = new JLabel();
        	lblSubcontractor.setText(res.getString("lblSubcontractor"));
        	cmbSubcontractor = SubcontractorComboBox.createEmptyComboBox();
        	cmbSubcontractor.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
          	lblSubcontractor.setLabelFor(cmbSubcontractor);
          	
          	lblTreatmentsPerSubcontractor = new JLabel();
        	lblTreatmentsPerSubcontractor.setText(res.getString("lblTreatmentsPerSubcontractor"));
        	cmbTreatmentsPerSubcontractor = TreatmentsPerSubcontractorComboBox.createEmptyComboBox();
        	cmbTreatmentsPerSubcontractor.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
          	lblTreatmentsPerSubcontractor.setLabelFor(cmbTreatmentsPerSubcontractor);
      	}
      	
      	lblConfirmProductOnPda = new JLabel();
      	lblConfirmProductOnPda.setText(res.getString("lblConfirmOnPda_Text"));
      	cmbConfirmProductOnPda = ProductListPerCustomerTableModel.createConfirmProductOnPdaGroupModel().createComboBox();
      	cmbConfirmProductOnPda.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      	lblConfirmProductOnPda.setLabelFor(cmbConfirmProductOnPda);
      	
	    lblAvgWeight = new JLabel();
	    lblAvgWeight.setText(res.getString("lblAvgWeight_Text"));
	    dfAvgWeight = new JABSRealTextField();
	    dfAvgWeight.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	    lblAvgWeight.setLabelFor(dfAvgWeight);
	    dfAvgWeight.setNoOfChars(8);
	    dfAvgWeight.setFractionDigits(4);
	
	    lblQtyFreeOfCharge = new JLabel();
	    lblQtyFreeOfCharge.setText(res.getString("lblQtyFreeOfCharge_Text"));
	    spQtyFreeOfCharge = new JABSSpinField();
	    spQtyFreeOfCharge.setMinMaxValues(0, 99999);
	    lblQtyFreeOfCharge.setLabelFor(spQtyFreeOfCharge);
	    btnGroupFreeOfChargeFreqency = new FreeOfChargeFreqencyRBGroup().createABSRBBtnGroup();
	    
	    lblEmblemTemplate = new JLabel();
	    lblEmblemTemplate.setText(res.getString("lblEmblemTemplate_Text"));
	    cmbEmblemTemplate = EmblemTemplateComboBox.createComboBox(true);
	    cmbEmblemTemplate.setHighlightUnavailableObject(true);
	    cmbEmblemTemplate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD );
	    lblEmblemTemplate.setLabelFor(cmbEmblemTemplate);
	    btnConnectTmpToWearer = new JButton();
	    btnConnectTmpToWearer.setText(res.getString("btnConnectToWearer"));
	    btnConnectTmpToWearer.addActionListener(new java.awt.event.ActionListener()
		{
		  public void actionPerformed(java.awt.event.ActionEvent e)
		  {
		    actionConnectToWearer();
		  }
		});            
	    
	    lblSalesPerson = new JLabel();
	   	String labelNameStr = hasZipSalesEmployee ? res.getString("lblSalesEmployee1_Text") : res.getString("lblSalesPerson_Text");
	    lblSalesPerson.setText(labelNameStr);
	    srfSalesPerson = new JABSEmployeeSearchField("ProductListPerCustomer")
	    {
			protected boolean shouldDisplayInactive( Employee emp )
		    {
			  // An employee is shown as inactive only when one is set, employee numbers are
			  // allowed, and the employee does not correspond. The same rule is used for the
			  // second sales employee.
			  return emp != null && employeeNumberAllowed > 0 && employeeDoesNotCorespond;
		    }
	    };
	    srfSalesPerson.setChangeBackgroundColorOnInactive(true);
	    // The first sales person is mandatory only when the zip-based sales employee mode is off.
	    // The second sales employee is always optional.
	    srfSalesPerson.setNotNull(!hasZipSalesEmployee);
	    srfSalesPerson.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
	    srfSalesPerson.setFilterForActivePlantAndDialog(true);
	    srfSalesPerson.getAccessibleContext().setAccessibleName(labelNameStr);
	    cbCommissionPayable = new JABSCheckBox(res.getString("cbCommissionPayable"));
	    
	    lblSalesEmployee2 = new JLabel();
	    lblSalesEmployee2.setText(res.getString("lblSalesEmployee2_Text"));
	    srfSalesEmployee2 = new JABSEmployeeSearchField("ProductListPerCustomer")
	    {
			protected boolean shouldDisplayInactive( Employee emp )
		    {
			  return emp != null && employeeNumberAllowed > 0 && employeeDoesNotCorespond;
		    }
	    };
	    srfSalesEmployee2.setChangeBackgroundColorOnInactive(true);
	    srfSalesEmployee2.setNotNull(false);
	    srfSalesEmployee2.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
	    srfSalesEmployee2.setFilterForActivePlantAndDialog(true);
	    srfSalesEmployee2.getAccessibleContext().setAccessibleName(res.getString("lblSalesEmployee2_Text"));
	    
	    
	    btnCustomLogoMatDetails = new JButton();
	    btnCustomLogoMatDetails.setText(res.getString("btnCustomLogoMatDetails"));
	    btnCustomLogoMatDetails.addActionListener(new java.awt.event.ActionListener()
		{
		  public void actionPerformed(java.awt.event.ActionEvent e)
		  {
		    actionCustomLogoMatDetails();
		  }
		});            
		titleBudgetControl = new JABSFaddingLabel();
		titleBudgetControl.setText(res.getString("budgetControlTitle"));

		lblBudgetControl = new JLabel();
		lblBudgetControl.setText(res.getString("lblBudgetControl_Text"));
		cbBudgetRelevant = new JABSCheckBox(res.getString("cbBudgetRelevant"));
		
		lblcostReportingPrice = new JLabel();
		lblcostReportingPrice.setText(res.getString("costReportPrice"));
		
		totalPriceRedisplayInPLPC = new JABSRealTextField(12);
		totalPriceRedisplayInPLPC.setFractionDigits(4);
		totalPriceRedisplayInPLPC.useFixedFractionDigits(true);
		totalPriceRedisplayInPLPC.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		totalPriceRedisplayInPLPC.setEditable(false);
		
		costReportingButton = new JButton("...");
		costReportingButton.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
		costReportingButton.setRequestFocusEnabled(true);
		costReportingButton.setFocusPainted(false);
		costReportingButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				actionCostReportingDetails();				
			}});

		if(hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI)
		{
			lblBudgetUsage = new JLabel();
			lblBudgetUsage.setText(res.getString("lblProduct_in_Text"));
			btnGroupBudgetUsage = new BudgetUsageRBBtnGroup().createABSRBBtnGroup();
		 
			JLabel lblBudget = new JLabel();
			lblBudget.setText(res.getString("lblCustomerBudget"));

			// This reads as (neither textile controlling nor budget-MGM invoicing) or budget BI.
			// With BI, the budget is chosen through an external field with a dialog. Without BI
			// this branch builds nothing, so both budget widgets stay null. The else branch builds
			// a combo for textile controlling or MGM invoicing without BI.
			if(!hasTextileControlling && !hasBudgetMGMInvoiceing || hasBudgetBI)
			{
				if(hasBudgetBI)
				{
					srfCustomerBudgetDefinition = new JABSExternalField();
					srfCustomerBudgetDefinition.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
					srfCustomerBudgetDefinition.getEditor().setBorder(new EmptyBorder(0,4,0,0));
					ProductListPerCustomerBudgetsDlg dlg = new ProductListPerCustomerBudgetsDlg(getParentFrame())
					{
						@Override
						public boolean actionSave()
						{
							// Focus is requested first so that a pending edit in the dialog is
							// committed before canBeClosed is evaluated.
							requestFocus();
							// The save only goes through when the dialog can be closed and the
							// parent save succeeds. Only then are the wash, sales and rent
							// definitions copied to the object and the form marked changed. A
							// failed save shows a "must be filled" warning and keeps the dialog
							// open.
							boolean saveAction = ((ProductListPerCustomerBudgetsDlg)JProductListPerCustomer.this.srfCustomerBudgetDefinition.getDialog()).canBeClosed() && super.actionSave();
							if (saveAction) 
							{
								JProductListPerCustomer.this.fillCustomerBudgetDefSrf();
								ProductListPerCustomer plc = (ProductListPerCustomer)JProductListPerCustomer.this.getObject();
								plc.setCustomerBudegetDef(((ProductListPerCustomerBudgetsDlg)JProductListPerCustomer.this.srfCustomerBudgetDefinition.getDialog()).getWashSelectedItem());
								plc.setSalesCustBudgetDefinition(((ProductListPerCustomerBudgetsDlg)JProductListPerCustomer.this.srfCustomerBudgetDefinition.getDialog()).getSalesSelectedItem());
								plc.setRentCustBudgetDefinition(((ProductListPerCustomerBudgetsDlg)JProductListPerCustomer.this.srfCustomerBudgetDefinition.getDialog()).getRentSelectedItem());
								JProductListPerCustomer.this.setSomethingChanged(true);
							}
							else
							{
								JOptionPane.showMessageDialog(this,JProductListPerCustomer.this.res.getString("lblCustomerBudget") + " " + 
												JProductListPerCustomer.this.res.getString("msgshould_be_filled_"),JProductListPerCustomer.this.res.getString("msgWarning"),
													JOptionPane.WARNING_MESSAGE);
							}
							return saveAction;
						}
					};
					srfCustomerBudgetDefinition.setDialog(dlg);
					lblBudget.setLabelFor(srfCustomerBudgetDefinition);
					
					// Without a customer, the dialog or combo is not refreshed, and
					// existsCustomerBudgetDef keeps its previous value. The refresh uses the start
					// and end dates, so those fields must already exist.
					if(cust != null)
					{
						((ProductListPerCustomerBudgetsDlg)srfCustomerBudgetDefinition.getDialog())
						    .refresh(cust.getID(),dfStartDate.getSQLDate(),dfEndDate.getSQLDate());
						existsCustomerBudgetDef = ((ProductListPerCustomerBudgetsDlg)srfCustomerBudgetDefinition.getDialog())
						.existsCustomerBudgetDef();
					}
				}
			}
			else
			{
				cmbCustomerBudgetDef = CustomerBudgetDefinitionComboBox.createComboBox(true);
				cmbCustomerBudgetDef.setHighlightUnavailableObject(true);
				cmbCustomerBudgetDef.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
				
				lblBudget.setLabelFor(cmbCustomerBudgetDef);
				
				if(cust != null)
				{	
					cmbCustomerBudgetDef.refresh(cust.getID(),dfStartDate.getSQLDate(),dfEndDate.getSQLDate(),true);
				}
			}
			
			btnGroupBudgetUsage.addActionListener(new ActionListener() 
				{
		    	public void actionPerformed(ActionEvent e)
		        {
				 	checkBudgetUsage();
		      	}
		    });
		}
		
		if(useWearerGarmentsBudget)
		{
			lblValueWearerBudget = new JLabel();
			lblValueWearerBudget.setText(res.getString("lblValueWearerBudget_Text"));
			lblPoints = new JLabel();
			lblPoints.setText(res.getString("lblPoints_Text"));
		    spValueWearerBudget = new JABSSpinField();
		    spValueWearerBudget.setMinMaxValues(0, 9999);
		    cbAllowModificationsForSales = new JABSCheckBox();
		    cbAllowModificationsForSales.setText(res.getString("cbAllowModifForSales_Text"));
		    cbAllowModificationsForRent = new JABSCheckBox();
		    cbAllowModificationsForRent.setText(res.getString("cbAllowModifForRental_Text"));
		}
		
		lblAllowReturnToStock = new JLabel();
		lblAllowReturnToStock.setText(res.getString("lblAllowReturnToStock_Text"));
	 	cmbAllowReturnToStock = ProductListPerCustomerTableModel.createAllowReturnToStockRBGroup().createComboBox();
	 	cmbAllowReturnToStock.setNotNull(true);
	 	// The value is mandatory but starts empty, so the user must pick an option explicitly.
	 	cmbAllowReturnToStock.setSelectedItem(null);
	 	cmbAllowReturnToStock.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
	 	lblAllowReturnToStock.setLabelFor(cmbAllowReturnToStock);
	 	
	 	// 1 labels these fields as quantities to deliver and any other positive value as
	 	// quantities to order. At 0 or below the fields are not created.
	 	if(minMaxQtyToDeliverSetting > 0)
	 	{
	 		
	 		lblMinQtyToDeliver = new JLabel(res.getString(minMaxQtyToDeliverSetting == 1 ? "spMinQtyToDeliver" : "spMinQtyToOrder"));
	 		spMinQtyToDeliver = new JABSSpinField()
			{
				// When cleared, the field returns to range 0 to 999999 with value 0, not empty,
				// because it is mandatory.
				@Override
				public void clearField() 
				{
				   	setMinMaxValues(0, 999999);
			        setIntValue(0);
				}
			};
			spMinQtyToDeliver.setMinMaxValues(0,999999);
	 		spMinQtyToDeliver.setNotNull(true);
	 		spMinQtyToDeliver.setLabel(lblMinQtyToDeliver.getText());
	 		
	 		lblMaxQtyToDeliver = new JLabel(res.getString(minMaxQtyToDeliverSetting == 1 ? "spMaxQtyToDeliver" : "spMaxQtyToOrder"));
	 		spMaxQtyToDeliver = new JABSSpinField()
			{
				@Override
				public void clearField() 
				{
				   	setMinMaxValues(0, 999999);
			        setIntValue(0);
				}
			};
			spMaxQtyToDeliver.setMinMaxValues(0,999999);
	 		spMaxQtyToDeliver.setNotNull(true);
	 		spMaxQtyToDeliver.setLabel(lblMaxQtyToDeliver.getText());
	 	}
	 	
	 	if(hasContractPo)
		 {
			lblPurchaseOrderNumber = new JLabel(res.getString("lblPurchaseOrderNumber"));
			cbSpecificPurchaseOrderNumber = new JABSCheckBox(res.getString("cbSpecific"));
			cbSpecificPurchaseOrderNumber.addActionListener(new ActionListener()
			{
			  public void actionPerformed(ActionEvent e)
			  {
				 actionSpecificPurchaseOrder();
				 actionSpecificPurchaseOrderShowMessage();
				 actionPurchaseOrderNumber();
			  }
			});

			cmbPurchaseOrderNumber = ContractPurchaseOrderComboBox.createEmptyComboBox(true);
			cmbPurchaseOrderNumber.setHighlightUnavailableObject(true);
			cmbPurchaseOrderNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			lblPurchaseOrderNumber.setLabelFor(cmbPurchaseOrderNumber);
			cmbPurchaseOrderNumber.addActionListener(new ActionListener()
			{ 
			  public void actionPerformed(ActionEvent e)
			  {
				// The purchase-order action runs only when the selection is cleared or the ID
				// differs from the last one handled. This stops repeated action events for the
				// same order from re-running it. -1 marks "none".
				if (cmbPurchaseOrderNumber.getSelectedItem() == null || ((ContractPurchaseOrder)cmbPurchaseOrderNumber.getSelectedItem()).getID() != oldContractPurchaseOrderID )
				{
				  actionPurchaseOrderNumber();
				  oldContractPurchaseOrderID = cmbPurchaseOrderNumber.getSelectedItem() != null ? ((ContractPurchaseOrder)cmbPurchaseOrderNumber.getSelectedItem()).getID() : -1L;					  
				}
			  }
			});
			
      		cmbPurchaseOrderLine = ContractPurchaseOrderLineComboBox.createEmptyComboBox();
			cmbPurchaseOrderLine.setHighlightUnavailableObject(true);
			cmbPurchaseOrderLine.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		 }
		 
	 	cbOrderViaWeb = new JABSCheckBox();
	 	cbOrderViaWeb.setText(res.getString("cbOrderViaWeb_Text"));
	 	
	 	if(hasCentralStock)
		 {
					cbStockroom = new JABSCheckBox();
					cbStockroom.setText(res.getString("cbStockroom"));
					cbStockroom.addItemListener(new ItemListener()
					{
						public void itemStateChanged(ItemEvent e)
					    {
							// The fixed-stockroom box is enabled only when a real stockroom is
							// chosen. Unticking clears both the stockroom and the fixed flag.
							cmbStockroom.setEnabled(cbStockroom.isSelected());
							cbFixedStockroom.setEnabled(cbStockroom.isSelected() && (cmbStockroom.getSelectedItem() != null) );
								
							if(!cbStockroom.isSelected())
							{
								cmbStockroom.setSelectedNullItem();
								cbFixedStockroom.setSelected(false);
							}
							else 
							{
								// The stockroom list is loaded from the server once per form. This
								// call needs a non-null cust and product.
								if(!cmbAlreadyLoad)
								{
									cmbStockroom.refreshServicedByBUForCustomerProduct(cust.getID(),product.getID());
									cmbAlreadyLoad=true;
								}
							}
							cmbStockroom.setVisible(cbStockroom.isSelected());
							cmbStockroom.setNotNull(cbStockroom.isSelected());
							// The selection is cleared on every toggle, even right after a load,
							// so the user always chooses again.
							cmbStockroom.setSelectedNullItem();
							cbFixedStockroom.setVisible(cbStockroom.isSelected());
							
							// The dummy combo and check box are read-only. They show the inherited
							// default stockroom while no specific one is chosen.
							cmbStockroomDummy.setVisible(!cbStockroom.isSelected());
							cbFixedStockroomDummy.setVisible(!cbStockroom.isSelected());
							cmbStockroomDummy.setEnabled(false);
							cbFixedStockroomDummy.setEnabled(false);
							txtStockroomDefinedAtLevel.setVisible(!cbStockroom.isSelected());
							
							Product currentProduct = null;	
							// Customers restricted on products pick the product from a combo. All
							// others use the search field.
							if(!hasMasterAccountRestrictOnProduct(cust))
							{
								currentProduct = (Product)srfProduct.getPersistentObject();
							}
							else
							{
								currentProduct = (Product)cmbProduct.getSelectedItem();
							}
							
							try 
							{
								// The default stockroom is fetched once, only when customer,
								// product, size and finishing are all known. Later toggles reuse
								// the cached stockroomDummy.
								if(!cmbDummyAlreadyLoad && cust != null && product != null && sizeDefinition != null && finishingMethod != null)
								{
									stockroomDummy = ProxyAppServer.getInstance().getStockRoomMgr().getDefaultStockroomForPLPC(cust.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID(),-1L,false,-1L);
									cmbDummyAlreadyLoad = true;
								}
								
								if(stockroomDummy != null && !cbStockroom.isSelected() && cust != null && currentProduct != null &&cmbSizeDefinition.getSelectedItem() != null && cmbFinishingMethod.getSelectedItem() != null)
								{
									cmbStockroomDummy.refreshExtraObjectAndSelect(stockroomDummy);
									cbFixedStockroomDummy.setSelected(stockroomDummy.isFixedStockroom());
									// The level number is appended to a resource key, so each
									// defined level needs a matching key.
									txtStockroomDefinedAtLevel.setText(resStockRoom.getString("defaultstockroomlevel"+stockroomDummy.getStockroomDefinedAtLevel()));
								}
								else 
								{
									cmbStockroomDummy.setSelectedNullItem();
									cbFixedStockroomDummy.setSelected(false);
									txtStockroomDefinedAtLevel.setText("");
								}
								
								if(!cbStockroom.isSelected() && stockroomDummy != null && cmbStockroom.getSelectedItem() == null)
								{
									((JComponent)cmbStockroom.getEditor().getEditorComponent()).setOpaque(true);
									/* Editor colour by defined level: red for level 1, green for higher levels,
									   white otherwise. */
								    
								    if (stockroomDummy.getStockroomDefinedAtLevel()==1)
									{
										cmbStockroomDummy.setForeground(Color.WHITE);
										cmbStockroomDummy.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_RED_COLOR);
									}
									else if (stockroomDummy.getStockroomDefinedAtLevel()>1)
									{
										cmbStockroomDummy.setForeground(Color.WHITE);
										cmbStockroomDummy.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
									}
									else
									{
										cmbStockroomDummy.setForeground(Color.WHITE);
										cmbStockroomDummy.getEditor().getEditorComponent().setBackground(Color.WHITE);
									}
								}
								
								if(cbStockroom.isSelected() && stockroomDummy != null && cmbStockroom.getSelectedItem() == null)
								{
									((JComponent)cmbStockroom.getEditor().getEditorComponent()).setOpaque(true);
									/* Editor colour by defined level: red for level 1, green for higher levels,
									   white otherwise. */
								    
								    if (stockroomDummy.getStockroomDefinedAtLevel()==1)
									{
								    	cmbStockroom.setForeground(Color.WHITE);
										cmbStockroom.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_RED_COLOR);
									}
									else if (stockroomDummy.getStockroomDefinedAtLevel()>1)
									{
										cmbStockroom.setForeground(Color.WHITE);
										cmbStockroom.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
									}
									else
									{	
										cmbStockroom.setForeground(Color.WHITE);
										cmbStockroom.getEditor().getEditorComponent().setBackground(Color.WHITE);
									}
								}
							} 
							catch (Exception ex) 
							{
								ExceptionHandler.handle(ex);
							}
					    }
				    });
					
					cmbStockroom = StockRoomComboBox.createComboBox();
					cmbStockroom.addItemListener(new ItemListener()
					{
				    	public void itemStateChanged(ItemEvent e)
				        {
				    		// Any real selection colours the editor blue, which overrides the red
				    		// or green inherited-level colouring set by the check box.
				    		if ( cmbStockroom.getSelectedItem() != null)
				    		{
				    			cbFixedStockroom.setEnabled(true);
				    			cmbStockroom.setForeground(Color.WHITE);
								cmbStockroom.getEditor().getEditorComponent().setBackground(Color.BLUE);
				    		}
				      	}
					});
					
					cmbStockroom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
					lblDefStockroom = new JLabel(res.getString("colDefStockroom"));
					lblDefStockroom.setLabelFor(cmbStockroom);
					
					cbFixedStockroom = new JABSCheckBox();
		    	    cbFixedStockroom.setText(res.getString("cbFixedStockroom"));
		    	    
		    	    cmbStockroomDummy = StockRoomComboBox.createComboBox();
					cmbStockroomDummy.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
					cmbStockroomDummy.setEnabled(false);
					
					cbFixedStockroomDummy = new JABSCheckBox();
		    	    cbFixedStockroomDummy.setText(res.getString("cbFixedStockroom"));
		    	    cbFixedStockroomDummy.setEnabled(false);
					
		    	    txtStockroomDefinedAtLevel = new JABSRedisplayField();
		    	    txtStockroomDefinedAtLevel.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		 }
	 	
	 	if(noOfWashesNoCheckpoint > 0)
		{
			cbBypassCheckpoint = new JABSCheckBox();
			cbBypassCheckpoint.setText(res.getString("spNoOfWashesNoCheckPoint1"));	
			cbBypassCheckpoint.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					if(cbBypassCheckpoint.isSelected())
					{
						// The count can be edited only at access level 0. In modes 1 and 4 it is
						// prefilled with the preset count.
						spNoOfWashesNoCheckPoint.setEnabled(getAccessLevel() == 0);
						
						if(getMode() == 1 || getMode() == 4)
						{
							spNoOfWashesNoCheckPoint.setIntValue(noOfWashesNoCheckpoint);
						}
					}
					else
					{
						spNoOfWashesNoCheckPoint.setEnabled(false);
						spNoOfWashesNoCheckPoint.clearField();
					}
				}
			});
			lblNoOfWashesNoCheckPoint2 = new JLabel();
			lblNoOfWashesNoCheckPoint2.setText(res.getString("spNoOfWashesNoCheckPoint2"));
			spNoOfWashesNoCheckPoint = new JABSSpinField()
			{
				@Override
				public void clearField() 
				{
				    // Clearing resets to range 0 to 999 with value 0.
				    setMinMaxValues(0, 999);
			        setIntValue(0);
				}
			};
			spNoOfWashesNoCheckPoint.setMinMaxValues(0, 999);
			spNoOfWashesNoCheckPoint.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		}
	 	
	 	if(settingDEFINEDEFAULTSUPPLIERPLPC == 1)
		 {
			cbDefaultSupplier = new JABSCheckBox();
	 		cbDefaultSupplier.setText(res.getString("cbDefaultSupplier"));
	 		// Ticking makes the supplier mandatory. Unticking disables it, drops the supplier and
	 		// makes it optional again.
	 		cbDefaultSupplier.addItemListener(new ItemListener()
			{
		    	public void itemStateChanged(ItemEvent e)
		        {
		    		if (cbDefaultSupplier.isSelected())
		    		{
		    			srfDefaultSupplier.setEnabled(true);
		    			srfDefaultSupplier.setNotNull(true);
		    		}
		    		else
		    		{
		    			srfDefaultSupplier.setEnabled(false);
		    			srfDefaultSupplier.setSupplier(null);
		    			srfDefaultSupplier.setNotNull(false);
		    		}
		        }
	 		});
	 		srfDefaultSupplier = new JABSSupplierExternalField(this) 
			{
			    @Override
			    public void somethingChanged() 
			    {
					super.somethingChanged();
					JProductListPerCustomer.this.setSomethingChanged(true);				
			    }
			};
		    srfDefaultSupplier.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		    // Tab is not consumed by the field, so focus-lost logic drives the supplier lookup.
		    srfDefaultSupplier.setFocusTraversalKeysEnabled(false);
		    srfDefaultSupplier.setRequestedSupplierType(0);
		    srfDefaultSupplier.getEditor().addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e) 
				{
					// Entering the editor discards the current supplier. Leaving it looks up a
					// supplier again from the product and the selected size, and marks the form
					// changed even if nothing differs.
					srfDefaultSupplier.clearField();
					srfDefaultSupplier.setSupplier(null);
				}
				
				@Override
				public void focusLost(FocusEvent e) 
				{
					srfDefaultSupplier.populate((Product)srfProduct.getPersistentObject(), (SizeDefinition)cmbSizeDefinition.getSelectedItem());
					setSomethingChanged(true);
				}
			});
		 }
		 
		 cbShowFOCInv = new JABSCheckBox(res.getString("showFOCInv"));
		 
		 cbAllowPreWash = new JABSCheckBox(res.getString("cbAllowPreWash"));
  	}

    private void createGainLostPanel()
    {
        // create gain loss label
        this.titleLostReason = new JABSFaddingLabel();
        this.titleLostReason.setText(res
                .getString("titleLostReason_Text"));
                
        // create gain reason label
        this.lblGainReason = new JLabel();
        this.lblGainReason.setText(res.getString("lblGainReason_Text"));
        // create gain reason combo
        this.cmbGainReason = GainLostReasonComboBox.createComboBox((ArrayList)this.comboFixedInfo.get(5));
                
        this.cmbGainReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblGainReason.setLabelFor(this.cmbGainReason);

        // create gain from lable
        this.lblGainFrom = new JLabel();
        this.lblGainFrom.setText(res.getString("lblGainFrom_Text"));

        // create gain competitor combo
        this.cmbGainCompetitor = CompetitorComboBox.createComboBox((ArrayList)this.comboFixedInfo.get(6));
        this.cmbGainCompetitor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblGainFrom.setLabelFor(this.cmbGainCompetitor);

        // create loss reason label
        this.lblLostReason = new JLabel();
        this.lblLostReason.setText(res.getString("lblLostReason_Text"));

        // create loss reason combo
        this.cmbLostReason = GainLostReasonComboBox.createComboBox((ArrayList)this.comboFixedInfo.get(7));
              
        this.cmbLostReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblLostReason.setLabelFor(this.cmbLostReason);

        // create loss to label
        this.lblLostFrom = new JLabel();
        this.lblLostFrom.setText(res.getString("lblLostFrom_Text"));

        // create loss competitor combo
        this.cmbLostCompetitor = CompetitorComboBox.createComboBox((ArrayList)this.comboFixedInfo.get(6));
        this.cmbLostCompetitor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblLostFrom.setLabelFor(this.cmbLostCompetitor);
    }

   

    
    private void fillCustomerBudgetDefSrf() {
        // Wash, rent and sales selections are read before clearField so the field can be rebuilt
        // from the budgets dialog state; the dialog is assumed to be a
        // ProductListPerCustomerBudgetsDlg.
        CustomerBudgetDefinition washSelectedItem =    ((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).getWashSelectedItem();
        CustomerBudgetDefinition rentSelectedItem =    ((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).getRentSelectedItem();
        CustomerBudgetDefinition salesSelectedItem =    ((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).getSalesSelectedItem();
        // The field is always reset to blank, with the generic tooltip and default background, so
        // a stale value never survives when neither branch below sets text.
        srfCustomerBudgetDefinition.clearField();
        srfCustomerBudgetDefinition.setToolTipText(res
                .getString("lblCustomerBudget"));
        srfCustomerBudgetDefinition.setBackground(UIManager.getColor("ScrollBar.foreground"));
        // Text is shown only when budget usage option 2 is selected or when no budget is chosen at
        // all; any other usage with a selection leaves the field blank.
        if (btnGroupBudgetUsage.getSelectedValue() == 2 || (washSelectedItem == null && rentSelectedItem == null && salesSelectedItem == null)) {
            boolean sameValue = ((ProductListPerCustomerBudgetsDlg)srfCustomerBudgetDefinition.getDialog()).isSameValueForAllFields();
            // One shared budget, or a wash budget alone, is displayed as a single entry built from
            // the wash item.
            if (sameValue || (washSelectedItem != null && rentSelectedItem == null && salesSelectedItem == null)){
                // The code is padded to 7 characters so the " | " separator lines up, e.g. code
                // "AB" becomes "AB     | description".
                srfCustomerBudgetDefinition.setText(ABSUtil.rightPad(washSelectedItem.getCode(), 7, ' ')
                            + " | " + washSelectedItem.getDescription());
                
                // The orange highlight is applied only in mode 2 and only when the dialog reports
                // it; otherwise the default background set above stays.
                if (getMode() == 2 && ((ProductListPerCustomerBudgetsDlg)srfCustomerBudgetDefinition.getDialog()).isFieldOrange()){
                    srfCustomerBudgetDefinition.setBackground(Color.ORANGE);
                }
                
                srfCustomerBudgetDefinition
                        .setToolTipText(ABSUtil.rightPad(washSelectedItem.getCode(),
                                7, ' ')
                                + " | " + washSelectedItem.getDescription());
            }
            else if (!sameValue){
                // The multiple-budget text needs a stored wash budget (ID above 0) plus at least
                // one rent or sales budget; without a wash budget nothing is written.
                if (washSelectedItem != null && washSelectedItem.getID() > 0 &&
                        (rentSelectedItem != null && salesSelectedItem != null || rentSelectedItem == null && salesSelectedItem != null || rentSelectedItem != null && salesSelectedItem == null)) {
                    srfCustomerBudgetDefinition.setText(res.getString("txtBudgetDefinitionMultiple"));
                    // The tooltip is HTML so each budget appears on its own line through the br
                    // tags.
                    String toolTipText = "<html>"; 
                    toolTipText = toolTipText +  res.getString("lblBudgetForWash") + ": " + washSelectedItem.getCode() + " | " + washSelectedItem.getDescription() + "<br>";
                    if (rentSelectedItem != null) {
                        toolTipText = toolTipText + res.getString("lblBudgetForRent") + ": " + rentSelectedItem.getCode() + " | "+ rentSelectedItem.getDescription() + "<br>";
                    }
                    if (salesSelectedItem != null) {
                        toolTipText = toolTipText + res.getString("lblBudgetForSales") + ": " + salesSelectedItem.getCode() + " | "+ salesSelectedItem.getDescription() + "<br>";
                    }
                    toolTipText = toolTipText + "</html>";
                    srfCustomerBudgetDefinition.setToolTipText(toolTipText);
                }
            }
        }
    }

    private void actionConnectToWearer() {
        // A template must be chosen before the wizard opens, because the loaded record receives
        // the selected combo item as its emblem template.
        if ((EmblemTemplate) cmbEmblemTemplate.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, res
                    .getString("msgErrorEmbTemplate"), res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The record is reloaded from the contract manager by the current ID instead of reusing
        // currentplpc, so the wizard works on a separate instance.
        ProductListPerCustomer plpc = new ProductListPerCustomer(
                this.currentplpc.getID());
        try {
            plpc = (ProductListPerCustomer) ProxyAppServer.getInstance()
                    .getContractMgr()
                    .genericLoad(plpc.getID(), ProductListPerCustomer.class);

            // Customer, product and finishing method are replaced by fully loaded objects looked
            // up by the IDs on the reloaded record.
            plpc.setCustomer((Customer) ProxyAppServer.getInstance()
                    .getCustomerMgr().getCustomerMinimalInfo(
                            plpc.getCustomer().getID()));
            plpc.setProduct((Product) ProxyAppServer.getInstance()
                    .getProductMgr().getProduct(plpc.getProduct().getID()));
            plpc.setFinishingMethod((FinishingMethod) ProxyAppServer
                    .getInstance().getProductMgr().genericLoad(
                            plpc.getFinishingMethod().getID(),
                            FinishingMethod.class));
            plpc.setEmblemTemplate((EmblemTemplate) this.cmbEmblemTemplate
                    .getSelectedItem());

            // The active flag comes from the template held in currentplpc, so the newly selected
            // template keeps the shown state.
            if (this.currentplpc.getEmblemTemplate() != null) {
                plpc.getEmblemTemplate().setActive(
                        this.currentplpc.getEmblemTemplate().isActive());
            }
            
            // The size definition and finishing method defined flags are copied from the on-screen
            // record; these calls need both objects to be non-null on the reloaded record.
            plpc.getSizeDefinition().setProductSizeDefined(currentplpc.getSizeDefinition().isProductSizeDefined());
            
            plpc.getFinishingMethod().setProductFinishingMethodDefined(currentplpc.getFinishingMethod().isProductFinishingMethodDefined());

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        
        // Any wizard left over from an earlier call is disposed first, so only one connect wizard
        // belongs to this form.
        if (this.connectTemplateForm != null){
            this.connectTemplateForm.dispose();
        }

        this.connectTemplateForm = new ConnectTemplateWizzardForm(this
                .getParentFrame(), plpc);
    }

    private void createDepositStockPanel()
    {
        // create deposit stock label
        this.titleDepositStock = new JABSFaddingLabel();
        
        // With rent on stock, the title and checkbox use the rent-on-stock texts; otherwise they
        // use the deposit stock texts.
        if (hasRentOnStock) {
            this.titleDepositStock.setText(res.getString("titleRentOnStock_Text"));
        } else {
            this.titleDepositStock.setText(res
                .getString("titleDepositStock_Text"));
        }
        
        // create allow deposit class checkbox
        this.cbAllowDepositStock = new JABSCheckBox();
        
        if (hasRentOnStock) {
            this.cbAllowDepositStock.setText(res.getString("cbChargeRentForStock_Text"));
        } else {
            this.cbAllowDepositStock
                .setText(res.getString("cbDepositStock_Text"));
        }
        this.cbAllowDepositStock.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // default location
        this.lblDepositStockLocation = new JLabel();
        this.lblDepositStockLocation.setText(res
                .getString("lblDefaultLocation_Text"));

        // create default location textfield
        this.txtDepositStockLocation = new JABSStringTextField();
        this.txtDepositStockLocation.setNoOfChars(6);
        this.txtDepositStockLocation
                .setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.lblDepositStockLocation
                .setLabelFor(this.txtDepositStockLocation);

        // percent to be charged on rent price
        this.lblDepositStockChargePerc = new JLabel();
        this.lblDepositStockChargePerc.setText(res
                .getString("lblCharge_Text"));

        // create charge textfield
        this.dfDepositStockChargePerc = new JABSRealTextField();
        // The charge percentage allows up to 6 characters with two fixed decimals, e.g. 12.50.
        this.dfDepositStockChargePerc.setNoOfChars(6);
        this.dfDepositStockChargePerc.setFractionDigits(2);
        this.dfDepositStockChargePerc.useFixedFractionDigits(true);
        this.dfDepositStockChargePerc
                .setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        // second label containing the "%"
        this.lblDepositStockChargePerc2 = new JLabel();
        // The percent sign sits in a separate label after the field, and both labels point to the
        // same field.
        this.lblDepositStockChargePerc2.setText(PERCENT);

        this.lblDepositStockChargePerc.setLabelFor(this.dfDepositStockChargePerc);
        this.lblDepositStockChargePerc2.setLabelFor(this.dfDepositStockChargePerc);

        // create an actionlistener on the deposit Stock charge textfield
        this.dfDepositStockChargePerc
                .addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        recalculateDepositStockChargedPrice();
                    }
                });

        // create an focuslistener on the deposit Stock charge textfield
        this.dfDepositStockChargePerc
                .addFocusListener(new java.awt.event.FocusAdapter() {
                    public void focusLost(FocusEvent e) {
                        recalculateDepositStockChargedPrice();
                    }
                });
        
        // The calculated rent price is display only and right-aligned like other amounts; its
        // currency label starts without text.
        this.txtCalculatedRentPrice = new JABSRedisplayField();
        this.txtCalculatedRentPrice.setHorizontalAlignment(SwingConstants.RIGHT);
        this.txtCalculatedRentPrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        
        this.lblCalculatedRentPriceCurrency = new JLabel();
        this.lblCalculatedRentPriceCurrency.setLabelFor(this.txtCalculatedRentPrice);        
    }

    private void selectFillPercentage() {
        // Nothing happens unless the fill percentage controls were created, which only happens
        // when hasFillPercentage is true in createSpecialPanel.
        if (hasFillPercentage && spSpecificFillPercentage != null && cbSpecificFillPercentage != null && lblPercent != null) {
            spSpecificFillPercentage.setVisible(cbSpecificFillPercentage.isSelected());
            lblPercent.setVisible(cbSpecificFillPercentage.isSelected());
            // Checking the box resets the spinner each time: 0 when billing option 1 is selected,
            // 100 otherwise. Unchecking hides it but keeps the last value.
            if (cbSpecificFillPercentage.isSelected()) {
                if (cmbBillingMethod.getSelectedOption() == 1) {
                    spSpecificFillPercentage.setValue(0);
                } else {
                    spSpecificFillPercentage.setValue(100);
                }
            }
        }
    }

    
    
    private void createSpecialPanel()
    {
        // create special label
        this.titleSpecial = new JABSFaddingLabel();
        this.titleSpecial.setText(res.getString("titleSpecial_Text"));

        // remark label
        this.lblRemark = new JLabel();
        this.lblRemark.setText(res.getString("lblRemark"));

        // create remark text field
        this.txtRemark = new JABSStringTextField();
        this.txtRemark.setNoOfChars(80);
        this.txtRemark.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        this.lblRemark.setLabelFor(this.txtRemark);

        // create allow to replace checkbox
        this.cbAllowToReplace = new JABSCheckBox();
        this.cbAllowToReplace.setText(res.getString("cbAllowToReplace_Text"));
        this.cbAllowToReplace
                .setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // sort address
        this.lblSortAddress = new JLabel();
        this.lblSortAddress.setText(res.getString("lblSortAddress"));

        // create sort address textfield
        this.txtSortAddress = new JABSStringTextField();
        this.txtSortAddress.setNoOfChars(6);
        this.txtSortAddress.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.lblSortAddress.setLabelFor(this.txtSortAddress);

        // customer cost spec
        this.lblCustomerCostSpecification = new JLabel();
        this.lblCustomerCostSpecification.setText(res.getString("lblCostSpec"));

        this.cmbCustomerCostSpecification = CustomerCostSpecificationComboBox.createEmptyComboBox();
        this.cmbCustomerCostSpecification.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        this.cmbCustomerCostSpecification
                .setOptimiseCombo(true);
        this.lblCustomerCostSpecification
                .setLabelFor(this.cmbCustomerCostSpecification);
        
        if (hasFillPercentage) {
            // create check box for specific percentage value
            this.cbSpecificFillPercentage = new JABSCheckBox();
            this.cbSpecificFillPercentage.setText(res.getString("cbSpecificFillPercentage_Text"));
            this.cbSpecificFillPercentage.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            this.cbSpecificFillPercentage.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    selectFillPercentage();
                }
            });
            
            // The fill percentage is limited to 0 to 100 and may be left empty.
            this.spSpecificFillPercentage = new JABSSpinField();
            this.spSpecificFillPercentage.setMinMaxValues(0, 100);
            this.spSpecificFillPercentage.setNotNull(false);
            this.lblPercent = new JLabel();
            this.lblPercent.setText(PERCENT);            
        }
        
        // rent BU
        this.lblRentBU = new JLabel();
        this.lblRentBU.setText(res.getString("lblRentBU")); 

        this.cmbRentBU = new BusinessUnitComboBox();
        this.cmbRentBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblRentBU.setLabelFor(this.cmbRentBU);

        // commission end date
        this.lblCommissionEndDate = new JLabel();
        this.lblCommissionEndDate.setText(res.getString("lblCommissionEndDate"));
        this.dfCommissionEndDate = new JABSDateField();
        this.lblCommissionEndDate.setLabelFor(this.dfCommissionEndDate);
        
        // Image care, self payment and fill percentage controls exist only when their flag is set,
        // so code using them must allow for null fields.
        if (hasImageCare) {
            // image care
            this.lblImageCare = new JLabel();
            this.lblImageCare.setText(res.getString("lblImageCare_Text"));

            // The image care field is given this form and must always hold a value.
            this.cmbImageCare = new ImageCareField(this);
            this.cmbImageCare.setNotNull(true);
            this.cmbImageCare.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            this.lblImageCare.setLabelFor(this.cmbImageCare);
        }
        
        if (hasSelfPayingClients) {
            this.lblSelfPayment = new javax.swing.JLabel();
            lblSelfPayment.setText(res.getString("lblSelfPayment_Text"));
            // The self payment radio group comes from the residential table model, so its options
            // match that model.
            rbSelfPayment = new ProductListPerCustomerResidentialTableModel.SelfPaymentRBBtnGroup().createABSRBBtnGroup();
            lblSelfPayment.setLabelFor(rbSelfPayment);
        }
        
        // Clicking the checkbox marks the parent dialog as changed for the GD import flag; this
        // assumes the parent form is a ProductListPerCustomerDialog.
        this.cbGDImportRelevant = new JABSCheckBox();
        this.cbGDImportRelevant.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProductListPerCustomersTable.ProductListPerCustomerDialog plpcDlg = (ProductListPerCustomersTable.ProductListPerCustomerDialog) getParentDataEntryForm();
                if (plpcDlg != null) {
                    plpcDlg.setGdImportRelevantChanged(true);
                }
            }
        });
        
        this.cbGDImportRelevant.setText(res.getString("GDImportRelevant"));

    }

    private void checkBudgetUsage() {
        // Radio button 2 can only be chosen when a customer budget definition exists; this runs
        // before the branches, so both budget modes respect it.
        btnGroupBudgetUsage.getRBButton(2).setEnabled(existsCustomerBudgetDef);        
        // Textile controlling or budget invoicing use the combo only when the BI budget mode is
        // off; with BI on, the external field below is used instead.
        if ((hasTextileControlling || hasBudgetMGMInvoiceing) && !hasBudgetBI) {
            // Value 2 is the only budget-usage choice that enables the budget definition combo;
            // any other choice clears it first, so no stale definition stays selected while the
            // combo is disabled.
            if (btnGroupBudgetUsage.getSelectedValue() != 2) {
                cmbCustomerBudgetDef.setSelectedNullItem();
            }
            cmbCustomerBudgetDef.setNotNull(btnGroupBudgetUsage.getSelectedValue() == 2);
            cmbCustomerBudgetDef.setEnabled(btnGroupBudgetUsage.getSelectedValue() == 2);            
        }
        else if(hasBudgetBI){
            // In BI mode the field and its dialog selections are always reset, whatever option is
            // chosen, so a mode change starts from an empty selection.
            srfCustomerBudgetDefinition.clearField();
            ((ProductListPerCustomerBudgetsDlg)
                srfCustomerBudgetDefinition.getDialog()).setSelectedNullItems();
            
            // the field is colored manually
            srfCustomerBudgetDefinition.setBackground(UIManager.getColor("ScrollBar.foreground"));
            
            // Mandatory and enabled follow the same test, so the field is never required while it
            // cannot be edited.
            srfCustomerBudgetDefinition.setNotNull(btnGroupBudgetUsage.getSelectedValue() == 2);
            srfCustomerBudgetDefinition.setEnabled(btnGroupBudgetUsage.getSelectedValue() == 2);
            srfCustomerBudgetDefinition.setToolTipText(res.getString("lblCustomerBudget"));
        }
    }

    private void createPricesPanel() {
        titlePrices = new JABSFaddingLabel();
        titlePrices.setText(res.getString("titlePrices_Text2"));
        // The override makes every price change recheck rent charging and then recompute internal
        // calculation, in that order.
        pricesContainer = new PricesContainer(4, hasRelatedLoanBilling, hasHeavySoil) {
            public void checkPricesStatus() {
                JProductListPerCustomer.this.checkSRCChargeRent();

                JProductListPerCustomer.this.actionInternalCalc();
            }
        };
        // Price types are added in this order: 2, 1, 3, 4, then the optional ones.
        pricesContainer.addPriceType(2);
        pricesContainer.addPriceType(1);
        pricesContainer.addPriceType(3);
        pricesContainer.addPriceType(4);
        // Type 104 and the outstanding-loans checkbox share the related loan billing flag, so the
        // checkbox is null whenever that flag is off.
        if(hasRelatedLoanBilling) {
            pricesContainer.addPriceType(104);
        }
        // Type 105 is added only with heavy soil, matching the flag handed to the container.
        if(hasHeavySoil) {
            pricesContainer.addPriceType(105);
        }
        pricesContainer.setParentTitle(res.getString("pricesContainer_ParentTitle"));

        if(hasRelatedLoanBilling) {
            cbNotChargeOutstandingLoans = new JABSCheckBox();
            cbNotChargeOutstandingLoans.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionCBNotChargeOutstandingLoans();
                }
            });
            cbNotChargeOutstandingLoans.setText(res.getString("cbNotChargeOutstandingLoans"));
        }
    }

    
    private void actionInternalCalc() {
        if (hasInternalCalc) {
            // Only reached when internal calculation is on, so the edited object is assumed to be
            // a ProductListPerCustomer.
            ProductListPerCustomer plpc = (ProductListPerCustomer) getObject();
            // Either percentage field may be absent; each is written only when it exists, and the
            // other value is left as it was.
            if (txtInternalCalcLOG != null){
                // -999 marks an empty field
                plpc.setInternalCalcPercentageLog(txtInternalCalcLOG.isFilled() ? 
                    txtInternalCalcLOG.getValue(): -999);
            }
            
            if (txtInternalCalcCOG != null){
                plpc.setInternalCalcPercentageCog(txtInternalCalcCOG.isFilled() ? 
                    txtInternalCalcCOG.getValue(): -999);
                }
            
            // Runs after both percentages are stored, so the fields are refreshed from the updated
            // object.
            setInternalCalcFields(plpc);
        }

    }

    private void createProductConversion() {
        titleProductConversion = new JABSFaddingLabel();
        titleProductConversion.setText(res.getString("titleProductConversion"));
        cbConvert = new JABSCheckBox();
        cbConvert.setText(res.getString("cbConvert"));
        lblDestProduct = new JLabel();
        lblDestProduct.setText(res.getString("lblDestProduct"));
        txtDestProduct = new JABSRedisplayField();
        txtDestProduct.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblSizeType = new JLabel();
        lblSizeType.setText(res.getString("lblSizeType"));
        txtSizeType = new JABSRedisplayField();
        txtSizeType.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblConversionStartDate = new JLabel();
        lblConversionStartDate.setText(res.getString("lblStartDate_Text"));
        dfConversionStartDate = new JABSDateField();
        // The conversion start date starts out optional and disabled.
        dfConversionStartDate.setNotNull(false);
        dfConversionStartDate.setEnabled(false);
        // Linking the label to the date field gives the field the label's mnemonic and accessible
        // name.
        lblConversionStartDate.setLabelFor(dfConversionStartDate);
        conversionTable = new ConversionTable(this);
    }

    private void createRaggedItemActions() {
        titleRaggedItemActions = new JABSFaddingLabel();
        titleRaggedItemActions.setText(res.getString("titleRaggedItemActions_Text"));
        lblRaggedItemAction = new JLabel(res.getString("lblRaggedItemAction"));
        // The combo box takes its options from the ragged item actions radio group built by the
        // table model.
        cmbRaggedItemAction = ProductListPerCustomerTableModel.createRaggedItemActionsRBGroup().createComboBox();
    }

    /**
     * Builds the whole form. Module flags and system settings are read first because every panel
     * builder and layout branch below reads them to decide which components exist and which rows
     * they take; moving a read below its first use makes that branch see the field's default.
     */
    protected void jbInit() {
        try {
            hasEdiFakt = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "EDIFAKT");

        } catch (Exception ex) {
            hasEdiFakt = false;
        }

        try {
            hasUnderUse = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "UNDERUSE");
        } catch (Exception ex) {
            hasUnderUse = false;
        }

        // Wash COG charging needs both settings: the boolean must be true and the integer setting
        // must equal exactly 2. Any failure turns it off.
        try {
            boolean s1 = ProxyAppServer.getInstance().getBooleanSettingValue(
                "CHARGEWASHCOGCHG/WEEK");
            boolean s2 = (ProxyAppServer.getInstance().
                          getIntegerSettingValue("CHANGESWEEKRELATEDTOMAX") == 2);
            ssCOGEnabled = s1 && s2;
        } catch (Exception ex) {
            ssCOGEnabled = false;
        }



        try {
            useMatStorage = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "MATSTORAGE");
        } catch (Exception ex) {
            useMatStorage = false;
        }

     try {
      hasDepositStock = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "DEPOSITSTOCK");
    } catch (Exception ex) {
      hasDepositStock = false;
    }

    try {
      hasRentOnStock = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "RENTONSTOCK");
    } catch (Exception ex) {
      hasRentOnStock = false;
    }


     try {
      hasSRCRent = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "SRCRENT");
    } catch (Exception ex) {
      hasSRCRent = false;
    }


    try {
      hasRAS = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "RAS");
    } catch (Exception ex) {
      hasRAS = false;
    }


    try {
      isBNLCustomer = CustomerCode.BNL.getCode().equalsIgnoreCase(
          ProxyAppServer.getInstance().getCompanyShortName());
    } catch (Exception e) {ExceptionHandler.handle(e);
    }

    try {
      isBDECustomer = CustomerCode.BDE.getCode().equalsIgnoreCase(
          ProxyAppServer.getInstance().getCompanyShortName());
    } catch (Exception e) {ExceptionHandler.handle(e);
    }

        useWearerGarmentsBudget = false;
        try {
          useWearerGarmentsBudget = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().
              getCode(), "WEARERGARMENTSBUDGET");
        }
        catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex,"");
          useWearerGarmentsBudget = false;
        }

        useMasterAccountManagement = false;
        try {
            useMasterAccountManagement = ProxyAppServer.getInstance().
                hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                          getCode(), "MASTERACCOUNTMANAGEMENT");

        } catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "Cannot check module MASTERACCOUNTMANAGEMENT");
            useMasterAccountManagement = false;
        }


            hasRelatedLoanBilling = false;
    try {
      hasRelatedLoanBilling = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"RELATEDLOANBILLING");

    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Cannot check module RELATEDLOANBILLING");
      hasRelatedLoanBilling = false;
    }

        hasHeavySoil = false;
        try{
        hasHeavySoil = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
            "HEAVYSOIL");
            }
            catch(Exception ex){
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module HEAVYSOIL");
            hasHeavySoil = false;}

        hasAutoReplaceDifference = false;
        try {
            hasAutoReplaceDifference = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().
                getCode(), "AUTOREPLACEDIFFERENCE");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module AUTOREPLACEDIFFERENCE");
            hasAutoReplaceDifference = false;
        }

        try {
            hasInvoicePerActivity = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().
                getCode(), "INVOICEPERACTIVITY");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module INVOICEPERACTIVITY");
            hasInvoicePerActivity = false;
        }




        hasFillPercentage = false;
        try{
            hasFillPercentage = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"FILLPERCENTAGE");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module FILLPERCENTAGE");
        }


        try {
            hasInvoicePerActivity = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().
                getCode(), "INVOICEPERACTIVITY");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module INVOICEPERACTIVITY");
            hasInvoicePerActivity = false;
        }

        hasORS = false;
        try {
            hasORS = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"ORS");
       } catch (Exception ex) {
           ExceptionHandler.handleWithLogOnly(ex, "Cannot check module ORS");
       }
       hasImageCare=false;
       try {
          hasImageCare = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"IMAGECARE");
       } catch (Exception ex) {
         ExceptionHandler.handleWithLogOnly(ex, "Cannot check module FILLPERCENTAGE");
       }

       hasCustomerProductConversion = false;
       try {
         hasCustomerProductConversion = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"PHASEINOUTPLPC");
       } catch (Exception ex) {
         ExceptionHandler.handleWithLogOnly(ex, "Cannot check module PHASEINOUTPLPC");
       }

       useTreatmentCheck = 0;
                try {
            useTreatmentCheck = ProxyAppServer.getInstance().
                               getIntegerSettingValue(
                                   "USETREATMENTCHECK");
        } catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "");
        }

       commissionExtension = 0;
       try {
        commissionExtension = ProxyAppServer.getInstance().
                              getIntegerSettingValue(
                                  "COMMISSIONEXTENSION");
       } catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "");
       }

        // This read has no try, so an exception here leaves jbInit and nothing after it is built.
        freeOfChargeInclPerDate = ProxyAppServer.getInstance().
                                  getBooleanSettingValue("FREEOFCHARGEINCPLPERDATE");

        deliveryQtyMessage = 0;
        try {
          deliveryQtyMessage = ProxyAppServer.getInstance().getIntegerSettingValue(
              "DELIVERYQTYMESSAGE");
        }
        catch (Exception e) {
          deliveryQtyMessage=0;
          ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }

        // Same condition as ssCOGEnabled, but without a catch; a failing lookup stops the form
        // build.
        cogEnabled = ProxyAppServer.getInstance().getBooleanSettingValue(
            "CHARGEWASHCOGCHG/WEEK") &&
                (ProxyAppServer.getInstance().getIntegerSettingValue("CHANGESWEEKRELATEDTOMAX")==2);

        try {
          invWashBasedOnSoilCount =  ProxyAppServer.getInstance().getBooleanSettingValue("INVWASHBASEDONSOILCOUNT");
          // "Fixed" means the plant has its own value, so the setting is not the default.
          invWashBasedOnSoilCountFixed =  !ProxyAppServer.getInstance().isSettingUsedAsDefault("INVWASHBASEDONSOILCOUNT");

      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
        invWashBasedOnSoilCount = false;
        invWashBasedOnSoilCountFixed = false;
      }


      hasZipSalesEmployee = false;
      try {
          hasZipSalesEmployee = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                  "ZIPSALESEMPLOYEE");
      }
      catch(Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "");
      }

      hasCommission = false;
      try {
          hasCommission = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                  "COMMISSION");
      }
      catch(Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "");
      }

      // The duplicate sales person setting is only read when the ZIPSALESEMPLOYEE module is
      // present; otherwise the field keeps its prior value.
      if (hasZipSalesEmployee) {
        try {
          allowDuplicateSalesPersonSysSetting =
              ProxyAppServer.getInstance().getBooleanSettingValue(
                  "ALLOWDUPLSALESPERSONPLPC");
        }
        catch (Exception ex) {
          ExceptionHandler.handle(ex,res.getString("msgErrorGettingSystemSetting") + " " + "ALLOWDUPLSALESPERSONPLPC");
          allowDuplicateSalesPersonSysSetting = false;
        }
      }

      minMaxQtyToDeliverSetting=0;
      try {
        minMaxQtyToDeliverSetting = ProxyAppServer.getInstance().getIntegerSettingValue(
            "MINMAXQTYTODELIVER");
      }
      catch (Exception e) {
        minMaxQtyToDeliverSetting=0;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      noOfWashesNoCheckpoint = 0;
      try {
       noOfWashesNoCheckpoint = ProxyAppServer.getInstance().getIntegerSettingValue("NOOFWASHESNOCHECKPOINT");
      } catch (Exception e) {
       noOfWashesNoCheckpoint = 0;
       ExceptionHandler.handleWithLogOnly(e,e.getMessage());
      }

      // Both bundles must be loaded before the layout below, which takes all tab titles and label
      // texts from res.
      res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
      resStockRoom = ABSResourceBundle.getBundle("StockRoom_Res");
      try {
        comboFixedInfo = ProxyAppServer.getInstance().
                         getContractMgr().
                         getFixedInfoForCombosInPLPCScreen();
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }

      hasCentralStock = false;
      try {
       hasCentralStock = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
      }
      catch(Exception e) {
       ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      hasCustomerCostSpec = false;
      try {
      hasCustomerCostSpec = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "CUSTOMERCOSTSPEC");
      }
      catch(Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "");
      }

      hasServiceCosts = false;
      try {
        hasServiceCosts = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "SERVICECOSTS");
      }
      catch(Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "");
      }

      try {
        hasInternalCalc = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
            "INTERNALCALC");
      }
      catch(Exception e) {
        hasInternalCalc = false;
      }

      try {
                hasContractPo = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "CONTRACTPO");
      }
        catch (Exception e) {
        ExceptionHandler.handleWithLogOnly(e, "");
        hasContractPo = false;
      }


            hasTextileControlling = false;
      try {
        hasTextileControlling = ProxyAppServer.getInstance().hasModule(
                  ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                      "TEXTILECONTROLLING");
            }
            catch(Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "");
            }

    try {
        ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSUNIQUEPOOLDAYS");
      }catch(Exception ex){
        ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
      }

      hasRelatedLoanBilling = false;
      try {
        hasRelatedLoanBilling = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "RELATEDLOANBILLING");
      }
      catch(Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "");
      }

      hasSelfPayingClients = false;
      try {
          hasSelfPayingClients = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SELFPAYINGCLIENTS");
      }
      catch(Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "");
      }

      hasRouteAssistant = false;
      try {
          // Either the classic or the Android route assistant module turns on the route assistant
          // fields.
          hasRouteAssistant = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") ||
        				              ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");

      }
      catch(Exception e) { ExceptionHandler.handle(e); }

      hasCleanroomBatches = false;
      try {
          hasCleanroomBatches = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
      }

      catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "");
      }

      autoSoilSystemSetting = 0;
      try {
        autoSoilSystemSetting = ProxyAppServer.getInstance().getIntegerSettingValue("AUTOSOIL");
      }
      catch (Exception e) {
        autoSoilSystemSetting = 0;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      plpcResetRvOnReissueSystemSetting = 0;
      try {
        plpcResetRvOnReissueSystemSetting = ProxyAppServer.getInstance().getIntegerSettingValue(
            "PLPCRESETRVONREISSUE");
      }
      catch (Exception e) {
        plpcResetRvOnReissueSystemSetting = 0;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      settingPLPCDETERMINEENDRENTDATE = 0;
      try {
        settingPLPCDETERMINEENDRENTDATE = ProxyAppServer.getInstance().getIntegerSettingValue("PLPCDETERMINEENDRENTDATE");
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }

      isDefaultAutoSoilSystemSetting = false;
      try {
        isDefaultAutoSoilSystemSetting = ProxyAppServer.getInstance().isSettingUsedAsDefault("AUTOSOIL");
      }
      catch (Exception e) {
        isDefaultAutoSoilSystemSetting = false;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      hasEasyCare = false;
      try {
        hasEasyCare = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().
            getCode(), "EASYCARE");
        }
      catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "Cannot check module EASYCARE");
       }


      hasCustomerInsurancePriceProduct = false;
      try {
      hasCustomerInsurancePriceProduct = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().
            getCode(), "CUSTOMERINSURANCEPRICEPRODUCT");
          }
      catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "Cannot check module CUSTOMERINSURANCEPRICEPRODUCT");
       }

      hasMinResidualValueAmount = false;
      try {
        hasMinResidualValueAmount = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
            "MINRESIDUALVALUEAMOUNT");
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }

 
      settingDEFINEDEFAULTSUPPLIERPLPC = 0;
      try {
        settingDEFINEDEFAULTSUPPLIERPLPC = ProxyAppServer.getInstance().getIntegerSettingValue("DEFINEDEFAULTSUPPLIERPLPC");
      }
      catch (Exception e) {
        settingDEFINEDEFAULTSUPPLIERPLPC = 0;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      // All these flags share one try. If one lookup fails, the ones after it in this block keep
      // their earlier values.
      try {
          hasBudgetControl = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
              "BUDGETCONTROL");
          hasBudgetControlReallocate = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
              "BUDGETCONTROLREALLOCATE");
          hasWebPortalBI = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
              "WEBPORTALBI");
          hasBudgetMGMInvoiceing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
    "BUDGETMGMTINVOICING");

              //A BUDGETCONTROL module with value REALLOCATE does not count as the budget module.
              if (hasBudgetControl) {
                  hasBudgetModule =
                        true;
                  String moduleValue = ProxyAppServer.getInstance().getModuleValue(
                      ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                      "BUDGETCONTROL");
                  if ("REALLOCATE".equalsIgnoreCase(moduleValue))
                      hasBudgetModule = false;
              }

              // Budget BI needs both BUDGETCONTROL and WEBPORTALBI, whatever the BUDGETCONTROL
              // module value is.
              hasBudgetBI = hasBudgetControl && hasWebPortalBI;

              hasFreeCleanChange = ProxyAppServer.getInstance().hasModule(ABSSettings.
                  getCurrentBusinessUnit().getPlant().getCode(),
                  "FREECLEANCHANGE");

        }
        catch(Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }



            try {
              hasFlexFields = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FLEXFIELDS");
          } catch (Exception ex) {
              hasFlexFields = false;
          }

      try {
        systemSettingFixedWearersChanges = ProxyAppServer.getInstance().getIntegerSettingValue("FIXEDWEARERSCHANGESINV");
      }
      catch(Exception ex) {
        systemSettingFixedWearersChanges = 0;
      }

      try {
        systemSettingChargeWashChGPerWeek = ProxyAppServer.getInstance().getBooleanSettingValue("CHARGEWASHCHG/WEEK");
      }
      catch(Exception ex) {
        systemSettingChargeWashChGPerWeek = false;
      }



        // The button group must exist before the panel builders, which may add radio buttons to
        // it.
        btnGroup1 = new ButtonGroup();

        // Each builder creates the components that the layout code below places. They must all run
        // before any addComponent call, or a null component would be added.
        createHeaderPanel();
        createBillingPanel();
        createPricesPanel();
        createLogisticsPanel();
        createNewLogisticsPanel();
        createCustSpecDefPanel();
        createInvControlPanel();
        createGainLostPanel();
        createDepositStockPanel();
        createSpecialPanel();
        createProductConversion();
        createRaggedItemActions();

        if (hasInternalCalc) {
          createInternalCalculationPanel();
        }
      // This is true when the AUTOSOIL setting is non-zero, or when it is zero only because it is
      // the default. The same test decides the auto soil tab below.
      if (autoSoilSystemSetting != 0 || (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting))
        createAutoSoilPanel();

      createFlexFieldsTab();

//---------------- General Tab --------------------------------------
        panelGeneral = new ABSGridBagPanel(new Insets(1, 2, 0, 2));
        // The card panel fills rows 3 to 14 of columns 1 to 8. The right-hand logistics panel
        // starts at row 2 and spans CARD_H + 1 = 13 rows, so it also ends at row 14.
        final int CARD_H = 12;
        final int PRICE_H=5;
        // The right-column lower block starts at row 15, level with the prices title, so both
        // columns stay aligned.
        int savLine2=15;
        panelGeneral.addFilledComponent(titleBilling, 1, 1, 8, 1, 2);
        panelGeneral.addComponent(lblBillingMethod, 2, 1, 1, 1);
        panelGeneral.addFilledComponent(cmbBillingMethod, 2, 2, 7, 1, 2);

        // The left half uses columns 1 to 8 and the right half columns 9 to 14.
        panelGeneral.addFilledComponent(cardPanel, 3, 1, 8, CARD_H, GridBagConstraints.BOTH);

        ABSGridBagPanel gridBagPanel1;
        int line = 1;
        panelGeneral.addFilledComponent(titleLogistics, line++, 9, 6, 1, 2);
        gridBagPanel1 = new ABSGridBagPanel();
        // Rows inside gridBagPanel1 are counted again from 1. It is a separate grid, and its
        // column numbers are only local.
        line = 1;
        gridBagPanel1.addComponent(rbDelayedEvenExchange, line, 9, 6, 1);
        line++;

        gridBagPanel1.addComponent(Box.createRigidArea(ABSGridBagPanel.
                DUMMY_FIELD), line, 9);
        gridBagPanel1.addComponent(lblReturnMerchandise, line, 10);
        gridBagPanel1.addFilledComponent(cmbReturnMerchandise, line++, 11, 4, 1, 2);

        gridBagPanel1.addComponent(Box.createRigidArea(ABSGridBagPanel.
                DUMMY_FIELD), line, 9);
        gridBagPanel1.addComponent(lblInclude, line, 10);
        gridBagPanel1.addFilledComponent(cbDeeDeliveryFrequency, line++, 11, 4, 1, 2);

        gridBagPanel1.addComponent(rbFixedDeliveryScheme, line, 9, 4, 1);
        gridBagPanel1.addComponent(cbStraightEvenExchange, line++, 13, 2, 1);

        gridBagPanel1.addComponent(cbSeasonRelated, line, 9, 3, 1);
        gridBagPanel1.addFilledComponent(cmbSeasonType, line++, 12, 3, 1, 2);

        gridBagPanel1.addComponent(lblSeasonalRent, line, 9, 3, 1);
        gridBagPanel1.addFilledComponent(cmbSeasonalRent, line++, 12, 3, 1, 2);

        gridBagPanel1.addComponent(cbChargeRentInactive, line++, 9, 6, 1);

        gridBagPanel1.addFilledComponent(btnDefineDeliveryQuantity, line++, 12, 3, 1, 2);

        gridBagPanel1.addComponent(lblResidualValueScheme, line, 9, 3, 1);
        gridBagPanel1.addFilledComponent(cmbResidualValueScheme, line, 12, 2, 1, 2);
        gridBagPanel1.addAnchoredComponent(btnPerReasonCode, line++, 14, 13);

      if (plpcResetRvOnReissueSystemSetting == 1) {

        gridBagPanel1.addFilledComponent(cbResetRvUponReissue, line, 9, 5, 1, 2);
        gridBagPanel1.addAnchoredComponent(txtCustomerReissuePrice, line++, 14, 13);
      }

      if (hasMinResidualValueAmount) {
        gridBagPanel1.addFilledComponent(cbMinResidualValueAmount,line, 9, 5, 1, 2);
        gridBagPanel1.addAnchoredComponent(minResValueAmountField, line++, 14, 13);
      }

      if (settingPLPCDETERMINEENDRENTDATE == 1) {
          gridBagPanel1.addComponent(lblEndRentDateMethod, line, 9, 6, 1);
        gridBagPanel1.addFilledComponent(cmbEndRentDateMethod, line++, 13, 6, 1, 2);
      }

      //Per-product settings for Delivery Schemes/Logistics

      gridBagPanel1.addComponent(lblDeliveryScheme, line, 9, 3, 1);
      // The text field and the combo box take the same cell.
      gridBagPanel1.addFilledComponent(txtDeliveryScheme, line, 12, 3, 1, 2);
      gridBagPanel1.addFilledComponent(cmbDeliveryScheme, line++, 12, 3, 1, 2);

        deliveryDaysUS = ProxyAppServer.getInstance().
            getBooleanSettingValue("DELIVERYDAYS_US");
      // Per-product delivery days
        if (deliveryDaysUS) { //only if enabled in the system settings
          gridBagPanel1.addComponent(lblDeliveryDays, line, 9, 2, 1);
          gridBagPanel1.addFilledComponent(dfAllWeek, line++, 11, 4, 1, 2);
        }

      gridBagPanel1.addComponent(lblDepreciationLossScheme, line, 9, 2, 1);
      gridBagPanel1.addFilledComponent(cmbDepreciationLossScheme, line++, 11, 4, 1, 2);

        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(gridBagPanel1, BorderLayout.NORTH);

        // The BorderLayout NORTH wrapper keeps the logistics rows packed at the top of the 13-row
        // cell rather than spread over it.
        panelGeneral.addFilledComponent(panel2, 2, 9, 8, CARD_H + 1,GridBagConstraints.BOTH);

        panelGeneral.addFilledComponent(titlePrices, 15, 1, 8, 1, 2);
      panelGeneral.addComponent(pricesContainer.createPricesPanel(true), 16, 1, 8, PRICE_H, GridBagConstraints.NORTH,2);


      if (hasEasyCare) {
        // The prices panel takes rows 16 to 20 (PRICE_H = 5), so these extras go on row 21 and the
        // insurance price on row 22.
        panelGeneral.addAnchoredComponent(cbEasyCare, 16+PRICE_H, 1, GridBagConstraints.EAST);
        panelGeneral.addAnchoredComponent(easyCarePriceField, 16+PRICE_H, 3, GridBagConstraints.WEST);

      }

      if(hasCustomerInsurancePriceProduct) {
        panelGeneral.addAnchoredComponent(lblPlpcInsurance, 17+PRICE_H, 1, GridBagConstraints.WEST);
        panelGeneral.addAnchoredComponent(plpcInsurancePriceField, 17+PRICE_H, 3, GridBagConstraints.WEST);
      }
        panelGeneral.addFilledComponent(titleNewLogistics, savLine2++, 9, 6, 1, 2);

        // Column 13 starts at the same row as the soil-count checkbox, so it runs alongside column
        // 9 with its own counter.
        int savLine=savLine2;

        panelGeneral.addComponent(cbSoilCounted, savLine2++, 9, 4, 1);
        panelGeneral.addComponent(lblSoilCountMethod, savLine2, 10);
        panelGeneral.addAnchoredComponent(cmbSoilCountMethod, savLine2++, 11, 2, 1,GridBagConstraints.EAST);

        if (recOnSiteInv) {
          panelGeneral.addComponent(lblOnSiteInventory, savLine2, 10, 2, 1);
          panelGeneral.addAnchoredComponent(dfOnSiteInventory, savLine2++, 12, 13);
        }

       panelGeneral.addComponent(cbCleanCounted, savLine2++, 9, 4, 1);
       if(hasRelatedLoanBilling){
         panelGeneral.addComponent(cbNotChargeOutstandingLoans, savLine2++, 9);
       }

        JPanel dummyPanel2 = new JPanel();
        dummyPanel2.setLayout(new BorderLayout());
        dummyPanel2.add(cbCodeUniquely, BorderLayout.WEST);
        dummyPanel2.add(btnViewUI, BorderLayout.EAST);
        panelGeneral.addComponent(dummyPanel2, savLine++, 13, 2, 1);

        panelGeneral.addComponent(cbAutomaticSales, savLine++, 13, 2, 1);
        panelGeneral.addComponent(cbCustomerRelated, savLine++, 13, 2, 1);

        panelGeneral.addComponent(cbAutoReplAfterLifeTime, savLine++, 13, 2, 1);
        if(hasRelatedLoanBilling)
          panelGeneral.addComponent(cbAllowSales,savLine++, 13, 2, 1);

        ABSGridBagPanel panelAdditional = new ABSGridBagPanel();

//--------------- Additional Tab ---------------------------------
        int paLine = 1;

        // The Additional tab has two columns with separate counters. paLine is for columns 1 to 7
        // and lines, further down, is for columns 8 and up.
        panelAdditional.addFilledComponent(titleCustSpecDef, paLine++, 1, 7, 1, 2);
        if (hasEdiFakt) {
            panelAdditional.addComponent(lblCode, paLine, 1);
            panelAdditional.addComponent(txtCode, paLine, 2, 2, 1);
            panelAdditional.addComponent(lblEANNumber, paLine, 4, 1, 1, GridBagConstraints.WEST, 2);
            panelAdditional.addComponent(txtILNNumber, paLine, 5, 1, 1, GridBagConstraints.WEST, 2);
            panelAdditional.addComponent(dfEANNumber, paLine, 6, 1, 1);
            panelAdditional.addComponent(dfCheckDigit, paLine++, 7, 1, 1);
            panelAdditional.addComponent(lblDescription, paLine, 1);
            panelAdditional.addComponent(txtDescription, paLine, 2, 6, 1);
        }
        else {
            JLabel lblCodeDescription = new JLabel();
            lblCodeDescription.setText(res.getString("lblCode_Text") + " / " +
                                       res.getString("lblDescription_Text"));
            panelAdditional.addComponent(lblCodeDescription, paLine, 1);
            panelAdditional.addComponent(txtCode, paLine, 2, 2, 1);
            panelAdditional.addComponent(txtDescription, paLine++, 4, 6, 1);
        }
        if (hasEdiFakt) {
          panelAdditional.addComponent(lblNANNumber, paLine, 4, 1, 1, GridBagConstraints.WEST, 2);
          panelAdditional.addComponent(txtNANNumber, paLine++, 5, 1, 1, GridBagConstraints.WEST, 2);
        }

        panelAdditional.addComponent(lblLocation,paLine,1,1,1);
      panelAdditional.addComponent(txtLocation, paLine, 2, 1, 1);
        // A row is used either way, so the next rows stay on the same lines whether or not the
        // unique-location checkbox is shown.
        if (isBDECustomer)
          panelAdditional.addComponent(cbUniqueLocation,paLine++,3,1,1);
        else paLine++;

        panelAdditional.addComponent(cbSpecificBundleSize,paLine,2,3,1);
        panelAdditional.addComponent(spSpecificBundleSize,paLine++,5,2,1);
        // Treatment check setting 0 shows the max washes and special treatment fields. Any other
        // value swaps in the treatment check scheme combo.
        if (useTreatmentCheck == 0) {
        panelAdditional.addComponent(cbMaxWashes,paLine,2,3,1);
        panelAdditional.addComponent(spMaxWashes,paLine++,5,2,1);
        }

        panelAdditional.addComponent(lblBulkPutUp,paLine,1);
        panelAdditional.addComponent(cbBulkPutUp,paLine,2,1,1);
        panelAdditional.addFilledComponent(cmbBulkPutUp,paLine++,3,5,1, 2);

        panelAdditional.addComponent(lblWashingProcess,paLine,1);
        panelAdditional.addComponent(cbWashingProcess,paLine,2,1,1);
        panelAdditional.addFilledComponent(cmbWashingProcess,paLine++,3,5,1, 2);

        panelAdditional.addComponent(lblFinishingCode,paLine,1);
        panelAdditional.addComponent(cbFinishingCode,paLine,2,1,1);
        panelAdditional.addFilledComponent(cmbFinishingCode,paLine++,3,5,1, 2);


        if (useTreatmentCheck == 0) {
          panelAdditional.addComponent(lblWashesSpecialTreatment1,paLine,1);
        panelAdditional.addComponent(cbWashesSpecialTreatment,paLine,2);
        panelAdditional.addComponent(spWashesSpecialTreatment,paLine,3);
        panelAdditional.addComponent(lblWashesSpecialTreatment2,paLine++,4,3,1);
        }
        else {
            panelAdditional.addComponent(lblTreatmentCheckScheme,paLine,1);
            panelAdditional.addComponent(cbTreatmentCheckScheme,paLine,2,1,1);
            panelAdditional.addFilledComponent(cmbTreatmentCheckScheme,paLine++,3,5,1, 2);
        }

        //Cleanroom fields
        if (hasCleanroomBatches) {
                panelAdditional.addComponent(lblSterilisationRequired, paLine, 1);
                panelAdditional.addComponent(cbSterilisationRequired, paLine++, 2);
                panelAdditional.addComponent(lblSubcontractor, paLine, 1);
            panelAdditional.addFilledComponent(cmbSubcontractor, paLine++, 2, 5, 1, 2);
            panelAdditional.addComponent(lblTreatmentsPerSubcontractor, paLine, 1);
            panelAdditional.addFilledComponent(cmbTreatmentsPerSubcontractor, paLine++, 2, 5, 1, 2);
        }

        //Route Assistant fields
        if (hasRouteAssistant) {
                panelAdditional.addComponent(lblConfirmProductOnPda, paLine, 1);
            panelAdditional.addFilledComponent(cmbConfirmProductOnPda, paLine++, 2, 5, 1, 2);
        }

        panelAdditional.addComponent(lblAvgWeight, paLine, 1);
        panelAdditional.addComponent(dfAvgWeight, paLine, 2);
        panelAdditional.addComponent(btnCustomLogoMatDetails,paLine++,3,6,1 );

        panelAdditional.addComponent(lblQtyFreeOfCharge, paLine, 1);
        panelAdditional.addComponent(spQtyFreeOfCharge, paLine, 2);
        panelAdditional.addComponent(btnGroupFreeOfChargeFreqency.getRBButton(
                                       0), paLine, 3);
        panelAdditional.addComponent(btnGroupFreeOfChargeFreqency.getRBButton(
                                       1), paLine++, 4, 3, 1);
        panelAdditional.addComponent(lblEmblemTemplate, paLine, 1);
        panelAdditional.addFilledComponent(cmbEmblemTemplate, paLine, 2, 3, 1, 2);
        panelAdditional.addFilledComponent(btnConnectTmpToWearer, paLine++, 5, 3, 1, 2);

        panelAdditional.addComponent(lblSalesPerson, paLine, 1);
        // With the commission extension the sales person field gets 3 columns next to the payable
        // checkbox; otherwise it spans 6.
        if (hasCommission && (commissionExtension == 1)) {
          panelAdditional.addFilledComponent(srfSalesPerson, paLine, 2, 3, 1, 2);
          panelAdditional.addFilledComponent(cbCommissionPayable, paLine++, 5, 3, 1, 2);}
          else {
          panelAdditional.addFilledComponent(srfSalesPerson, paLine++, 2, 6, 1, 2);
        }

        if (hasZipSalesEmployee) {
            panelAdditional.addComponent(lblSalesEmployee2, paLine, 1);
            panelAdditional.addFilledComponent(srfSalesEmployee2, paLine++, 2, 6, 1, 2);
        }

        if (useWearerGarmentsBudget) {
            panelAdditional.addComponent(lblValueWearerBudget, paLine, 1, 1, 1);
            panelAdditional.addComponent(spValueWearerBudget, paLine, 2, 1, 1);
            panelAdditional.addComponent(lblPoints, paLine++, 3, 1, 1);
            panelAdditional.addComponent(cbAllowModificationsForSales,paLine++,2,2,1);
            panelAdditional.addComponent(cbAllowModificationsForRent,paLine++,2,2,1);
        }

        if(hasORS){
            panelAdditional.addComponent(cbDeliveryLabelLayout, paLine, 2, 1, 1);
            panelAdditional.addFilledComponent(cmbDeliveryLabelLayout, paLine++, 3, 5, 1, 2);
        }
        else paLine++;

       panelAdditional.addComponent(lblAllowReturnToStock, paLine, 1, 1, 1);
        panelAdditional.addComponent(cmbAllowReturnToStock, paLine++, 2, 3, 1);

        panelAdditional.addComponent(cbOrderViaWeb, paLine++, 2, 1, 1);

        if (minMaxQtyToDeliverSetting > 0) {
          panelAdditional.addComponent(lblMinQtyToDeliver, paLine, 1, 1, 1);
          panelAdditional.addComponent(spMinQtyToDeliver, paLine, 2, 2, 1);
          panelAdditional.addComponent(lblMaxQtyToDeliver, paLine, 3, 1, 1);
          panelAdditional.addComponent(spMaxQtyToDeliver, paLine++, 4, 2, 1);
        }

        if(hasContractPo) {
            panelAdditional.addComponent(lblPurchaseOrderNumber,paLine,1,1,1);
            panelAdditional.addComponent(cbSpecificPurchaseOrderNumber,paLine,2,1,1);
            panelAdditional.addComponent(cmbPurchaseOrderNumber,paLine,3,5,1);
            panelAdditional.addComponent(cmbPurchaseOrderLine,paLine,5,5,1);
            paLine++;
        }

        panelAdditional.addComponent(cbShowFOCInv, paLine++, 2);
        panelAdditional.addComponent(cbAllowPreWash, paLine++, 2, 1, 1);

        int lines=1;

          panelAdditional.addFilledComponent(titleInventoryControl, lines++, 8, 4, 1, 2);
          panelAdditional.addComponent(cbSystematicReplacement, lines++, 8, 4, 1);
          panelAdditional.addComponent(btnGroupSystematicReplacement.getRBButton(1), lines, 8, 2, 1);
          panelAdditional.addAnchoredComponent(dfPercOfSoilCount, lines, 10, 13);
          panelAdditional.addComponent(new JLabel("%"), lines++, 11);
          panelAdditional.addComponent(btnGroupSystematicReplacement.getRBButton(2), lines, 8, 2, 1);
          panelAdditional.addAnchoredComponent(dfPercOfCircInv, lines, 10, 13);
          panelAdditional.addComponent(new JLabel("%"), lines++, 11);
          panelAdditional.addComponent(btnGroupSystematicReplacement.getRBButton(3), lines, 8, 2, 1);
          panelAdditional.addAnchoredComponent(dfFixedQtyInventory,  lines++, 10, 13);
        if(hasRAS){
          panelAdditional.addComponent(btnGroupSystematicReplacement.getRBButton(4), lines, 8, 2, 1);
          panelAdditional.addAnchoredComponent(dfPercOfBilledQty, lines, 10, 13);
        }
          panelAdditional.addComponent(new JLabel("%"), lines++, 11);
          panelAdditional.addComponent(cbDeliverReplaceQty, lines++, 8, 3, 1);

          panelAdditional.addComponent(lblCalculateEvery, lines,  8,1,1);
          panelAdditional.addComponent(cmbCalculateEvery, lines++,9,4,1);

          if(hasSRCRent)
            panelAdditional.addComponent(cbSRCChargeRent, lines++, 8, 3, 1 );
          panelAdditional.addComponent(cbOnSiteInventoryCount, lines++, 8, 3, 1 );


        try{
          // The budget title is added only once, by whichever of the three blocks below is shown
          // first.
          boolean faddingLabelAdded = false;
          if (hasBudgetModule || hasBudgetControlReallocate) {
            if (!faddingLabelAdded) {
              panelAdditional.addFilledComponent(titleBudgetControl, lines++, 8, 4, 1, 2);
              faddingLabelAdded = true;
              }
            panelAdditional.addComponent(cbBudgetRelevant, lines++, 8, 4, 1);
           }
                if (hasBudgetControlReallocate || (hasBudgetControl && hasWebPortalBI) ) {
              if (!faddingLabelAdded) {
                panelAdditional.addFilledComponent(titleBudgetControl, lines++, 8, 4, 1, 2);
                faddingLabelAdded = true;
              }
                panelAdditional.addComponent(lblcostReportingPrice, lines, 8, 1, 1);
                JPanel listPane = new JPanel();
                listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));
                Box box = Box.createHorizontalBox();
                box.add(totalPriceRedisplayInPLPC);
                box.add(costReportingButton);
                panelAdditional.addComponent(box, lines++, 9, 2, 1);
            }
            if (hasTextileControlling || hasBudgetMGMInvoiceing ||hasBudgetBI){
              if (!faddingLabelAdded) {
                 panelAdditional.addFilledComponent(titleBudgetControl, lines++, 8, 4, 1, 2);
                 faddingLabelAdded = true;
              }

              int col = 8;
                panelAdditional.addComponent(lblBudgetUsage, lines, col++, 1, 1);
                ABSGridBagPanel internalPane = new ABSGridBagPanel();
                internalPane.addComponent(btnGroupBudgetUsage.getRBButton(2),1,1);
                // Textile controlling or invoicing without BI uses the budget combo; with BI it
                // uses the search field instead.
                if ((hasTextileControlling || hasBudgetMGMInvoiceing) && !hasBudgetBI) {
                  internalPane.addComponent(cmbCustomerBudgetDef,1,2);
                }
                else if (hasBudgetBI){
                internalPane.addComponent(srfCustomerBudgetDefinition,1, 2);
                  }
                 panelAdditional.addComponent(internalPane, lines++, col, 2, 1);
                 panelAdditional.addComponent(btnGroupBudgetUsage.getRBButton(0), lines++, col, 2, 1);
                 panelAdditional.addComponent(btnGroupBudgetUsage.getRBButton(1), lines++, col, 2, 1);
           }
          }
      catch(Exception ex){ ExceptionHandler.handleWithDialog(ex, "Error"); }

        // This read has no try; a failure goes to the catch-less path and ends the build.
        chargeResValueForGrade = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGERESVALUEFORGRADE");
        if ((chargeResValueForGrade != 0) || hasCentralStock) panelAdditional.addFilledComponent(titleCustSpecificDefinition, lines++, 8, 4, 1, 2);

        if (chargeResValueForGrade != 0) panelAdditional.addComponent(cbChargeResValueNewOnly, lines++, 8, 3, 1);

        if (hasCentralStock) {
          panelAdditional.addComponent(cbStockroom, lines++, 8, 1, 1);
          // The stockroom combo and its dummy twin, with their checkboxes, share the same cells.
          panelAdditional.addComponent(cmbStockroom, lines, 8, 3, 1);
          panelAdditional.addAnchoredComponent(cbFixedStockroom, lines, 11, 17);
          panelAdditional.addComponent(cmbStockroomDummy, lines, 8, 3, 1);
          panelAdditional.addAnchoredComponent(cbFixedStockroomDummy, lines++, 11, 17);
          panelAdditional.addAnchoredComponent(txtStockroomDefinedAtLevel, lines++, 8, 3, 1, 17);
        }

        if(settingDEFINEDEFAULTSUPPLIERPLPC == 1){
          panelAdditional.addComponent(cbDefaultSupplier,lines++,8,4,1);
          panelAdditional.addComponent(srfDefaultSupplier,lines++,8,4,1);
        }

//-------------Miscellaneous Tab--------------------------------------------------------
        ABSGridBagPanel panelMiscellaneous = new ABSGridBagPanel();
        int misLine1 = 1;

        panelMiscellaneous.addFilledComponent(titleLostReason, misLine1++, 1, 4, 1, 2);

        panelMiscellaneous.addComponent(lblGainReason, misLine1, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(cmbGainReason, misLine1++, 2, 3, 1, 2);
          panelMiscellaneous.addComponent(lblGainFrom, misLine1, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(cmbGainCompetitor, misLine1++, 2, 3, 1, 2);
          panelMiscellaneous.addComponent(lblLostReason, misLine1, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(cmbLostReason, misLine1++, 2, 3, 1, 2);
          panelMiscellaneous.addComponent(lblLostFrom, misLine1, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(cmbLostCompetitor, misLine1++, 2, 3, 1, 2);

      // The deposit stock block in columns 5 to 7 counts rows from 1, beside the gain/lost block
      // in columns 1 to 4.
      int misLine11 = 1;
      if (hasDepositStock || hasRentOnStock) {
        panelMiscellaneous.addFilledComponent(titleDepositStock, misLine11++, 5, 3, 1, 2);
        panelMiscellaneous.addFilledComponent(cbAllowDepositStock, misLine11++, 5, 3, 1, 2);
        if (!hasRentOnStock) {
          panelMiscellaneous.addComponent(lblDepositStockLocation, misLine11, 5, 1, 1);
          panelMiscellaneous.addComponent(txtDepositStockLocation, misLine11++, 6, 2, 1);
        }
        panelMiscellaneous.addComponent(lblDepositStockChargePerc, misLine11, 5, 1, 1);
        panelMiscellaneous.addComponent(dfDepositStockChargePerc, misLine11, 6, 1, 1);
        panelMiscellaneous.addComponent(lblDepositStockChargePerc2, misLine11++, 7, 1, 1);

        panelMiscellaneous.addComponent(txtCalculatedRentPrice, misLine11, 6, 1, 1);
        panelMiscellaneous.addComponent(lblCalculatedRentPriceCurrency, misLine11++, 7, 1, 1);

      }
      // The shared section starts below whichever of the two columns is taller. For example, 5
      // rows on the left and 7 on the right start it at row 7.
      if (misLine1 > misLine11)
      misLine11 = misLine1;

        panelMiscellaneous.addFilledComponent(titleSpecial, misLine11++, 1, 7, 1, 2);
        panelMiscellaneous.addComponent(lblRemark,misLine11,1);
        panelMiscellaneous.addFilledComponent(txtRemark,misLine11++,2,6,1,2);

        if(this.isBNLCustomer){
          panelMiscellaneous.addComponent(cbAllowToReplace,misLine11,2,3,1);
        }



        if(hasFillPercentage){
                ABSGridBagPanel myPanel = new ABSGridBagPanel(new Insets(0,0,0,0));
                myPanel.addComponent(cbSpecificFillPercentage,misLine11,1,1,1);
                myPanel.addComponent(spSpecificFillPercentage,misLine11,2,1,1);
                myPanel.addComponent(lblPercent,misLine11,3,1,1);
                panelMiscellaneous.addComponent(myPanel,misLine11,5,3,1);
        }
        // The replace checkbox and the fill percentage panel share one row, so the row advances
        // once if either is shown.
        if(hasFillPercentage || isBNLCustomer)
            misLine11++;


        panelMiscellaneous.addComponent(lblRentBU,misLine11,5,1,1);
        panelMiscellaneous.addFilledComponent(cmbRentBU,misLine11++,6,2,1,2);

        if(hasCommission && (commissionExtension == 1)) {
          panelMiscellaneous.addComponent(lblCommissionEndDate,misLine11,5,1,1);
          panelMiscellaneous.addFilledComponent(dfCommissionEndDate,misLine11++,6,2,1,2);
        }

        if(hasSelfPayingClients){
            panelMiscellaneous.addComponent(lblSelfPayment,misLine11,5);
            panelMiscellaneous.addComponent(rbSelfPayment.getRBButton(1),misLine11++,6);
            panelMiscellaneous.addComponent(rbSelfPayment.getRBButton(2),misLine11++,6);
        }

        panelMiscellaneous.addComponent(cbGDImportRelevant,misLine11++,6);

        hasAMTSORT = false;
      try {
            hasAMTSORT = ProxyAppServer.getInstance().hasModule(
                 ABSSettings.getCurrentBusinessUnit().getPlant().
                 getCode(), "AMTSORT");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module AMTSORT");
            hasAMTSORT = false;
        }

        hasSORTINGSYSTEM = false;
        try {
            hasSORTINGSYSTEM = ProxyAppServer.getInstance().hasModule(
                 ABSSettings.getCurrentBusinessUnit().getPlant().
                 getCode(), "SORTINGSYSTEM");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module SORTINGSYSTEM");
            hasSORTINGSYSTEM = false;
        }

        hasMULTIPLANTSETTING = false;
        try {
            hasMULTIPLANTSETTING = ProxyAppServer.getInstance().hasModule(
                 ABSSettings.getCurrentBusinessUnit().getPlant().
                 getCode(), "MULTIPLANTSETTINGS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module MULTIPLANTSETTINGS");
            hasMULTIPLANTSETTING = false;
        }

     try {
        settingSortBatchInterface = ProxyAppServer.getInstance().getIntegerSettingValue("SORTBATCHINTERFACE");
     } catch(Exception e) {ExceptionHandler.handle(e);}

    if (hasAMTSORT || (hasSORTINGSYSTEM && (settingSortBatchInterface == 1))) {
            panelMiscellaneous.addComponent(lblSortAddress, misLine11, 1);
            panelMiscellaneous.addComponent(txtSortAddress, misLine11, 2);
        }

        if (hasImageCare) {
            panelMiscellaneous.addComponent(lblImageCare,misLine11,5);
            panelMiscellaneous.addComponent(cmbImageCare,misLine11,6,2,1);
        }
        // The sort address and the image care fields share a row; it advances once if any of them
        // is present.
        if (hasImageCare || hasAMTSORT || (hasSORTINGSYSTEM && (settingSortBatchInterface == 1)) )
            misLine11++;

        if(hasCustomerCostSpec){
            panelMiscellaneous.addComponent(lblCustomerCostSpecification,misLine11,1);
            panelMiscellaneous.addFilledComponent(cmbCustomerCostSpecification,misLine11,2,6,1,2);
            misLine11++;
        }

        // This remembers where the product conversion block starts. Ragged item actions go in
        // column 5 from this same row.
        int idxProductPhase = misLine11;
        if(hasCustomerProductConversion){

          panelMiscellaneous.addFilledComponent(titleProductConversion, misLine11, 1, 4, 1, 2);
          misLine11++;
          panelMiscellaneous.addComponent(cbConvert, misLine11, 2, 1, 1);
          misLine11++;
          panelMiscellaneous.addComponent(lblDestProduct, misLine11, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(txtDestProduct, misLine11, 2, 3, 1, 2);
          misLine11++;
          panelMiscellaneous.addComponent(lblSizeType, misLine11, 1, 1, 1);
          panelMiscellaneous.addComponent(txtSizeType, misLine11, 2, 1, 1);
          misLine11++;
          panelMiscellaneous.addComponent(lblConversionStartDate, misLine11, 1, 1, 1);
          panelMiscellaneous.addComponent(dfConversionStartDate, misLine11, 2, 1, 1);
          misLine11++;
          panelMiscellaneous.addFilledComponent(conversionTable, misLine11, 1, 3, 1, 2);
          misLine11++;
        }

      // This row is past the conversion block. It equals idxProductPhase only when the block is
      // not shown.
      int idxtextileControlling = misLine11;
      misLine11 = idxProductPhase;
      panelMiscellaneous.addFilledComponent(titleRaggedItemActions,misLine11,5,3,1,2);
      misLine11++;
      panelMiscellaneous.addComponent(lblRaggedItemAction,misLine11,5,1,1);
      panelMiscellaneous.addFilledComponent(cmbRaggedItemAction,misLine11,6,2,1,2);
      misLine11++;

      // With the product conversion block shown, the checkpoint fields go to the right column
      if (noOfWashesNoCheckpoint > 0) {
        // Example: with conversion from row 10 taking 6 rows, ragged items use rows 10 and 11, and
        // the checkpoint fields go to row 12, column 5. Without it, they go to row 10, column 1.
        boolean hasProdConversionAndTextileContr = (idxtextileControlling != idxProductPhase);
        int col = hasProdConversionAndTextileContr ? 5 : 1;
        int l = hasProdConversionAndTextileContr ? misLine11 : idxtextileControlling;

        ABSGridBagPanel internalPane = new ABSGridBagPanel();
        internalPane.addComponent(cbBypassCheckpoint,1,1);
        internalPane.addComponent(spNoOfWashesNoCheckPoint,1,2);
        internalPane.addComponent(lblNoOfWashesNoCheckPoint2,1,3);
        panelMiscellaneous.addComponent(internalPane,l,col++,4,1);
      }

        ABSGridBagPanel panelInternalCalculation = new ABSGridBagPanel();
        if (hasInternalCalc) {
            int idx2 = 1;



            panelInternalCalculation.addFilledComponent(titleInternalCalculation,idx2++,1,6,1,2);

            panelInternalCalculation.addComponent(lblWashPriceLOG,idx2,1);
            panelInternalCalculation.addComponent(txtWashPriceLOG,idx2,2);

            panelInternalCalculation.addComponent(cbInternalCalcLOG,idx2,3);
            panelInternalCalculation.addComponent(txtInternalCalcLOG,idx2,4);

            panelInternalCalculation.addComponent(lblCalcPriceLOG,idx2,5);
            panelInternalCalculation.addComponent(txtCalcPriceLOG,idx2++,6);

            panelInternalCalculation.addComponent(lblWashPriceCOG,idx2,1);
            panelInternalCalculation.addComponent(txtWashPriceCOG,idx2,2);

            panelInternalCalculation.addComponent(cbInternalCalcCOG,idx2,3);
            panelInternalCalculation.addComponent(txtInternalCalcCOG,idx2,4);

            panelInternalCalculation.addComponent(lblCalcPriceCOG,idx2,5);
            panelInternalCalculation.addComponent(txtCalcPriceCOG,idx2++,6);

        }

        ABSGridBagPanel panelAutoSoilContent = new ABSGridBagPanel();
        if (autoSoilSystemSetting != 0 || (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
          int idxAutoSoil = 1;
          panelAutoSoilContent.addFilledComponent(titleAutoSoil, idxAutoSoil++, 1, 6, 1, 2);
          panelAutoSoilContent.addComponent(cbAutoSoil, idxAutoSoil, 1);
          panelAutoSoilContent.addComponent(btnGroupAutoSoil.getRBButton(1), idxAutoSoil, 2, 2, 1);
          panelAutoSoilContent.addComponent(dfAutoSoilPercentage, idxAutoSoil, 4);
          panelAutoSoilContent.addComponent(new JLabel("%"), idxAutoSoil++, 5);
          panelAutoSoilContent.addComponent(btnGroupAutoSoil.getRBButton(2), idxAutoSoil++, 2, 2, 1);
          // One row per weekday, seven in all, starting below the second radio button.
          for (int i = 0; i < 7; i++) {
            panelAutoSoilContent.addComponent(cbAutoSoilDay[i], idxAutoSoil + i, 2, 1, 1);
            panelAutoSoilContent.addFilledComponent(lblAutoSoilDay[i], idxAutoSoil + i, 3, 1, 1, 1);
            panelAutoSoilContent.addComponent(txtAutoSoilQty[i], idxAutoSoil + i, 4, 3, 1);
          }

        }
//-------------------------------------
      tabbedPane = new JTabbedPane();

      tabbedPane.addTab(res.getString("tabGeneral "), wrapForScroll(panelGeneral));
        tabbedPane.addTab(res.getString("Additional"), wrapForScroll(panelAdditional));
        tabbedPane.addTab(res.getString("Miscellaneous"), wrapForScroll(panelMiscellaneous));
        if (hasInternalCalc) {
          tabbedPane.addTab(res.getString("InternalCalculation"),
                            wrapForScroll(panelInternalCalculation));
        }
        if (autoSoilSystemSetting != 0 || (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting))
        tabbedPane.addTab(res.getString("AutoSoil"), wrapForScroll(panelAutoSoilContent));

            if (hasFlexFields) {
              // A null panel means no flex fields tab is added.
              JPanel p = jFlexComp.initialize();
                  if ( p != null )
                    tabbedPane.addTab(res.getString("titleFlexFields"), wrapForScroll(p));
            }

        ABSGridBagPanel headerPanel = new ABSGridBagPanel();
        headerPanel.addComponent(lblCustomer, 1, 1);
        headerPanel.addFilledComponent(txtCustomer, 1, 2, 4, 1, 2);
        headerPanel.addComponent(lblFinishingMethod, 1, 6, 2, 1);
        headerPanel.addComponent(lblProduct, 2, 1);
        // The product search field and the product combo take the same cell.
        headerPanel.addFilledComponent(srfProduct, 2, 2, 4, 1, 2);
        headerPanel.addFilledComponent(cmbProduct, 2, 2, 4, 1, 2);
        headerPanel.addComponent(cmbFinishingMethod, 2, 6, 2, 1);
        headerPanel.addComponent(lblSizeDefinition, 3, 1);
        headerPanel.addFilledComponent(cmbSizeDefinition, 3, 2, 2, 1, 2);
      headerPanel.addAnchoredComponent(lblStartDate, 3, 4, GridBagConstraints.EAST);
        headerPanel.addAnchoredComponent(dfStartDate, 3, 5, GridBagConstraints.EAST);
        headerPanel.addComponent(lblEndDate, 3, 6);
        headerPanel.addAnchoredComponent(dfEndDate, 3, 7, GridBagConstraints.EAST);
        this.setLayout(new BorderLayout());
        this.add(headerPanel,BorderLayout.NORTH);
        this.add(tabbedPane,BorderLayout.CENTER);

    }

    /**
     * Wraps the panel in a scroll pane so that it can be added to the
     * CardLayout panel.
     *
     * @param panelToWrap the panel to wrap
     */
    private JScrollPane wrapForScroll(JPanel panelToWrap) {
        // Placing the panel at NORTH keeps it at its preferred height instead of letting it
        // stretch, and the scroll pane takes over when the card area is smaller.
        JPanel wrappedPanel = new JPanel(new BorderLayout());
        wrappedPanel.add(panelToWrap, BorderLayout.NORTH);
        JScrollPane scrolledWrapPanel
                = new JScrollPane(wrappedPanel,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        return scrolledWrapPanel;
    }

    /**
     * It updates the rent prices for the selected product, size and
     * finishing method.
     */
    private synchronized void updateRentPrices() {
        try {
            ProductListPerCustomer plpc = (ProductListPerCustomer) pricesContainer.getParentPO();

            // Prices are not fetched while the screen is being filled from the object, so loading
            // a record never triggers server calls.
            if (isFromMapObjectToScreen()) {
                // return immediately without attempting to get the price
                return;
            }

            // A customer ID of -1 means no customer is linked yet, so there is nothing to price
            // against.
            if (plpc.getCustomerID() == -1) {
                return;
            }
            // Customers with a master-account product restriction choose from the combo box. All
            // others use the search field, so the null check has to match the source that is read
            // below.
            if (!hasMasterAccountRestrictOnProduct(plpc.getCustomer())) {
                if (srfProduct.getSelectedProduct() == null) {
                    return;
                }
            } else {
                if (cmbProduct.getSelectedItem() == null) {
                    return;
                }
            }

            if (cmbSizeDefinition.getSelectedItem() == null) {
                return;
            }
            if (cmbFinishingMethod.getSelectedItem() == null) {
                return;
            }

            Product prod = null;
            if (!hasMasterAccountRestrictOnProduct(plpc.getCustomer())) {
                prod = srfProduct.getSelectedProduct();
            } else {
                prod = (Product) cmbProduct.getSelectedItem();
            }
            SizeDefinition sizeDef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
            FinishingMethod finMeth = (FinishingMethod) cmbFinishingMethod.getSelectedItem();

            // nothing to do if the rent settings have not changed
            if ((plpc.isChangesPerWeek() == rbChangesPerWeek.isSelected())
                    && (plpc.isRentPriceFrequency() == cbDelFreqRelatedPricing.isSelected())) {
                return;
            }

            plpc.setProduct(prod);
            plpc.setSizeDefinition(sizeDef);
            plpc.setFinishingMethod(finMeth);
            plpc.setBillingMethod(cmbBillingMethod.getSelectedOption());
            ((ProductListPerCustomer) getObject()).setBillingMethod(cmbBillingMethod.getSelectedOption());
            plpc.setChangesPerWeek(rbChangesPerWeek.isSelected());
            plpc.setRentPriceFrequency(cbDelFreqRelatedPricing.isSelected());

            // The price lookups below are given a copy taken after all fields are set, so the
            // server sees a complete snapshot. The copy also stays unaffected by the
            // setCurrentPrice calls made on plpc afterwards.
            ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
            // The price and the discount are both looked up for price index 2 at the current
            // moment. Both calls build their own Date, so they can fall a few milliseconds apart.
            plpc.setCurrentPrice(2,
                    ProxyAppServer.getInstance().getContractMgr().findPrice(2,
                            plpcCopy, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));

            plpc.setCurrentDiscount(2,
                    ProxyAppServer.getInstance().getContractMgr().findDiscount(2,
                            plpcCopy, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));

            // Exact customer-frequency matching requires all of the following: a known customer
            // that splits invoices per activity, invoice-frequency related rent prices on the
            // line, billing method 3, and the invoice-per-activity flag. In every other case it is
            // reset to false, so a value from an earlier call never carries over.
            if ((cust != null) && cust.isSplitInvoicesPerActivity()
                    && plpc.isInvoiceFreqRelatedRentPrice()
                    && (plpc.getBillingMethod() == 3)
                    && hasInvoicePerActivity) {
                matchExactCustomerFrequency = true;
            } else {
                matchExactCustomerFrequency = false;
            }

            plpc.setAllChangePerWeekCurrentPrices(
                    ProxyAppServer.getInstance().
                            getContractMgr().getCurrentCWRentPrices(plpcCopy, matchExactCustomerFrequency));

            // The changed object is handed back to the container so it picks up the new current
            // prices.
            pricesContainer.setParentPO(plpc);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
        }
    }

    /**
     * It updates prices, with the new product (or with the new billing method).
     */
    private synchronized void updatePrices(boolean all) {
        try {
            // Skipped while a record is being fetched, so that values placed into the controls are
            // not taken for user edits.
            if (fetchRecord) {
                return;
            }
            ProductListPerCustomer plpc = (ProductListPerCustomer) pricesContainer.getParentPO();
            if (plpc.getCustomerID() == -1) {
                return;
            }
            if (!hasMasterAccountRestrictOnProduct(plpc.getCustomer())) {
                if (srfProduct.getSelectedProduct() == null) {
                    return;
                }
            } else {
                if (cmbProduct.getSelectedItem() == null) {
                    return;
                }
            }
            if (cmbSizeDefinition.getSelectedItem() == null) {
                return;
            }
            if (cmbFinishingMethod.getSelectedItem() == null) {
                return;
            }
            Product prod = null;

            if (!hasMasterAccountRestrictOnProduct(plpc.getCustomer())) {
                prod = srfProduct.getSelectedProduct();
            } else {
                prod = (Product) cmbProduct.getSelectedItem();
            }

            SizeDefinition sizeDef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
            FinishingMethod finMeth = (FinishingMethod) cmbFinishingMethod.getSelectedItem();

            boolean updateAll = all;
            boolean fmChanged = false;
            boolean rentalChanged = false;
            boolean billChanged = false;

            //check if product has changed
            if (!prod.equals(plpc.getProduct())) {
                updateAll = true;
            }

            if (!sizeDef.equals(plpc.getSizeDefinition())) {
                updateAll = true;
            }

            if (!finMeth.equals(plpc.getFinishingMethod())) {
                fmChanged = true;
            }

            // In mode 4 a finishing-method change alone does not trigger a reload. In that mode
            // the result is also never pushed back to the container.
            if (getMode() == 4) {
                fmChanged = false;
            }

            //check if billing method has changed
            if (plpc.getBillingMethod() != cmbBillingMethod.getSelectedOption()) {
                updateAll = true;
            }

            if (plpc.isChangesPerWeek() != rbChangesPerWeek.isSelected()) {
                rentalChanged = true;
            }
            // These are read before the setters below overwrite them, because the comparisons
            // further down need the old values.
            int savCOG = plpc.getChargeWashesOnlyForCOG();
            int savPriceUsage = plpc.getPriceUsage();

            plpc.setProduct(prod);
            plpc.setSizeDefinition(sizeDef);
            plpc.setFinishingMethod(finMeth);

            plpc.setBillingMethod(cmbBillingMethod.getSelectedOption());
            ((ProductListPerCustomer) getObject()).
                    setBillingMethod(cmbBillingMethod.getSelectedOption());

            plpc.setChangesPerWeek(rbChangesPerWeek.isSelected());
            // Price usage applies only to billing method 3. For any other method it is forced to
            // 0, and that still counts as a change when the old value was not 0.
            if ((rbPriceUsage != null)
                    && (plpc.getBillingMethod() == 3)) {
                plpc.setPriceUsage(rbPriceUsage.getSelectedValue());
            } else {
                plpc.setPriceUsage(0);
            }
            // The stored code depends on the billing method: method 3 and method 1 with the
            // wash-per-week setting store 1 when ticked, while method 5 and method 1 with COG
            // enabled store 3. The wash-per-week setting is tested before COG, so it wins when
            // both are on. Method 4 takes the radio group's value and also sets inventory billing
            // type 5 or 0.
            if (plpc.getBillingMethod() == 3) {
                plpc.setChargeWashesOnlyForCOG(cbChargeWashesOnlyCOG3.isSelected() ? 1 : 0);
            } else if (plpc.getBillingMethod() == 5) {
                plpc.setChargeWashesOnlyForCOG(cbChargeWashesOnlyCOG5.isSelected() ? 3 : 0);
            } else if (plpc.getBillingMethod() == 1 && systemSettingChargeWashChGPerWeek) {
                plpc.setChargeWashesOnlyForCOG(cbChargeWash.isSelected() ? 1 : 0);
            } else if (plpc.getBillingMethod() == 1 && cogEnabled) {
                plpc.setChargeWashesOnlyForCOG(cbChargeWashesOnlyCOG1.isSelected() ? 3 : 0);
            } else if (plpc.getBillingMethod() == 4) {
                plpc.setChargeWashesOnlyForCOG(btnChargeWashesOnlyCOG4.getSelectedValue());
                plpc.setInventoryBillingType(cbChargeLossForNotReturnedPoolCOG4.isSelected() ? 5 : 0);
            } else {
                plpc.setChargeWashesOnlyForCOG(0);
            }
            if (savCOG != plpc.getChargeWashesOnlyForCOG()) {
                rentalChanged = true;
            }
            // The checkbox is recalculated on every pass. This test does not include
            // hasInvoicePerActivity, so it can be ticked even when exact frequency matching stays
            // off.
            cbInvoiceFrequencyRelatedRentPrice.setSelected(
                    (cust != null) && cust.isSplitInvoicesPerActivity()
                    && plpc.isInvoiceFreqRelatedRentPrice()
                    && (plpc.getBillingMethod() == 3));

            // One reload covers current prices, discounts, change-per-week prices and wash prices.
            // It happens only when something that affects pricing has changed, or when the caller
            // forced it through the all argument.
            if (updateAll || fmChanged || billChanged || rentalChanged || savPriceUsage != plpc.getPriceUsage()) {
                ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
                plpc.setCurrPrices(
                        ProxyAppServer.getInstance().getContractMgr().getAllProductListPerCustomerPrices(plpcCopy));
                plpc.setCurrDiscounts(
                        ProxyAppServer.getInstance().getContractMgr().getAllProductListPerCustomerDiscounts(plpcCopy));

                if ((cust != null) && cust.isSplitInvoicesPerActivity()
                        && plpc.isInvoiceFreqRelatedRentPrice()
                        && (plpc.getBillingMethod() == 3)
                        && hasInvoicePerActivity) {
                    matchExactCustomerFrequency = true;
                } else {
                    matchExactCustomerFrequency = false;
                }

                plpc.setAllChangePerWeekCurrentPrices(
                        ProxyAppServer.getInstance().
                                getContractMgr().getCurrentCWRentPrices(plpcCopy, matchExactCustomerFrequency));
                plpc.setAllWashCurrentPrices(
                        ProxyAppServer.getInstance().
                                getContractMgr().getCurrentWashPrices(plpcCopy));

                if (getMode() != 4) {
                    pricesContainer.setParentPO(plpc);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
        }
    }

    private void recalculateDepositStockChargedPrice() {
        txtCalculatedRentPrice.setText(null);
        lblCalculatedRentPriceCurrency.setText(null);
        // The charged price is shown only for deposit or rent-on-stock setups under billing method
        // 3 when a current price exists. Both fields are cleared first so that stale text never
        // remains otherwise.
        if ((hasDepositStock || hasRentOnStock) && (pricesContainer.getParentPO().getCurrentPrice(2) != null)
                && (cust != null) && cmbBillingMethod.getSelectedOption() == 3) {
            //If the currency code of the customer is empty (or not initialised),
            //load the currency from the server by ID and set it in the customer.
            if (cust.getCurrency().getCode() == null || cust.getCurrency().getCode().equals("")) {
                try {
                    Currency currency = (Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getCurrency().getID(), Currency.class);
                    cust.setCurrency(currency);
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
            }
            // The charge is the percentage of the current rent price, rounded to the currency's
            // decimals. For example, a price of 12.50 at 40 % with 2 decimals gives 5.0.
            double value = pricesContainer.getParentPO().getCurrentPrice(2).getPrice()
                    * ((double) dfDepositStockChargePerc.getValue()) / 100;
            value = ABSUtil.round(value, cust.getCurrency().getDecimals());
            txtCalculatedRentPrice.setText("" + String.valueOf(value));
            lblCalculatedRentPriceCurrency.setText(cust.getCurrency().getCode());
        }
    }

    private void updateBillingMethodPanel(int billingMethod) {
        Product prod = null;
        if (!hasMasterAccountRestrictOnProduct(cust)) {
            prod = srfProduct.getSelectedProduct();
        } else {
            prod = (Product) cmbProduct.getSelectedItem();
        }

        // The charge-washes-for controls are shown and made mandatory only for packs of type 1 or
        // 2 under billing method 3 or 4. This part runs before the same-method check, so a product
        // change alone still refreshes them.
        if (prod != null) {
            lblChargeWashesFor3.setVisible((billingMethod == 3)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor3.setVisible((billingMethod == 3)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor3.setNotNull((billingMethod == 3)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            lblChargeWashesFor4.setVisible((billingMethod == 4)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor4.setVisible((billingMethod == 4)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor4.setNotNull((billingMethod == 4)
                    && prod.isPack() && ((prod.getPackType() == 1) || (prod.getPackType() == 2)));
            cmbChargeWashesFor3.setEnabled(true);
            cmbChargeWashesFor4.setEnabled(true);
            if (getMode() == 1) {
                cmbChargeWashesFor3.setSelectedOption(1);
                cmbChargeWashesFor4.setSelectedOption(1);
            }
        }

        // Everything below runs only when the billing method actually changes.
        if (lastBillingMethod == billingMethod) {
            return;
        }

        checkInvWashBasedOnSoilCount();

        // Leaving billing method 5 puts back the rent price title and the code-uniquely,
        // customer-related and residual-value controls. In mode 1 the two flags are reloaded from
        // the current object.
        if (lastBillingMethod == 5) {
            pricesContainer.changeRentPriceTitle(true);
            cbCodeUniquely.setEnabled((getAccessLevel() == 0) && !isORPack);
            cbCustomerRelated.setEnabled((getAccessLevel() == 0) && !isORPack);
            cmbResidualValueScheme.setEnabled((getAccessLevel() == 0));
            if (getMode() == 1) {
                cbCodeUniquely.setSelected(((ProductListPerCustomer) getCurrentObject()).isCodeUniquely());
                cbCustomerRelated.setSelected(((ProductListPerCustomer) getCurrentObject()).isCustomerRelated());
            }
        }
        // This is recorded before the card switch so that the next call compares against the
        // method now shown.
        lastBillingMethod = billingMethod;

        // Card names are the billing method numbers as strings. For example, method 3 shows the
        // card added under "3".
        cardLayout.show(cardPanel, String.valueOf(billingMethod));

        // Changes per week apply only to billing method 1, so the flag is cleared for every other
        // method.
        if (billingMethod != 1) {
            rbChangesPerWeek.setSelected(false);
        }
        // Only methods 1 to 4 have their own rental quantities field. Any other method leaves no
        // table model.
        switch (billingMethod) {
            case 1:
                rentalQtysTableModel = dfCircInventory1.getRentalQtysTable() != null
                        ? (RentalQtysTableModel) dfCircInventory1.getRentalQtysTable().
                        getTableModel() : null;
                break;
            case 2:
                rentalQtysTableModel = dfCircInventory2.getRentalQtysTable() != null
                        ? (RentalQtysTableModel) dfCircInventory2.getRentalQtysTable().
                        getTableModel() : null;
                break;
            case 3:
                rentalQtysTableModel = dfCircInventory3.getRentalQtysTable() != null
                        ? (RentalQtysTableModel) dfCircInventory3.getRentalQtysTable().
                        getTableModel() : null;
                break;
            case 4:
                rentalQtysTableModel = dfCircInventory4.getRentalQtysTable() != null
                        ? (RentalQtysTableModel) dfCircInventory4.getRentalQtysTable().
                        getTableModel() : null;
                break;
            default:
                rentalQtysTableModel = null;
                break;
        }

        // All four quantity dialogs are closed, because the one that was open may belong to the
        // card that has just been hidden.
        dfCircInventory1.closeDialog();
        dfCircInventory2.closeDialog();
        dfCircInventory3.closeDialog();
        dfCircInventory4.closeDialog();
        // The card now shown takes its rental quantities per distribution point.
        tableChanged(null);

        SizeDefinition sdef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
        if (prod != null && sdef != null) {
            // A size code of "*" is passed on as a flag when the billing controls are set up.
            setBillingControls(prod.getTypeOfMerchandise(), (sdef.getCode().equals("*")));
        }

        // Under lease billing (method 5), defaults are applied when the product or the size is
        // still missing, since the controls above could not be set up without them.
        if (((billingMethod == 5)) && ((prod == null) || (sdef == null))) {
            setDefaultControlsForLease();
        }
        cbStraightEvenExchange.setEnabled((getAccessLevel() == 0) && rbFixedDeliveryScheme.isSelected());

        cbSeasonRelated.setEnabled((prod != null) ? prod.getTypeOfMerchandise() == 2 : false);
        cmbSeasonType.setEnabled((getAccessLevel() == 0) && cbSeasonRelated.isSelected());

        lblChargeExcess.setVisible(hasBM2Excess
                && (billingMethod == 2));
        rbChargeExcess.getRBButton(0).setVisible(hasBM2Excess
                && (billingMethod == 2));
        rbChargeExcess.getRBButton(1).setVisible(hasBM2Excess
                && (billingMethod == 2));
        rbChargeExcess.getRBButton(2).setVisible(hasBM2Excess
                && (billingMethod == 2));
        if (hasRelatedLoanBilling) {
            this.setAllowSalesField();
        }
        // When BM2 excess is in use, rent is always calculated every period option 1 and cannot be
        // changed.
        if (hasBM2Excess) {
            cmbCalcRentEvery.setSelectedOption(1);
            cmbCalcRentEvery.setEnabled(false);
        }
        // In mode 1 under billing method 3, a price usage still at 1 is replaced by the system's
        // bill-3 price type when that type is 2 or 3.
        if (bill3PriceType != 0) {
            if ((rbPriceUsage.getSelectedValue() == 1) && (billingMethod == 3) && getMode() == 1) {
                if (bill3PriceType == 2) {
                    rbPriceUsage.setSelectedValue(2);
                } else if (bill3PriceType == 3) {
                    rbPriceUsage.setSelectedValue(3);
                }
            }
        }
        refreshResetRvUponReissue(product);
    }

	
	private void setDefaultControlsForLease() {
		pricesContainer.changeRentPriceTitle(false);
		cbCodeUniquely.setEnabled(false);
		cbCustomerRelated.setEnabled(false);
		cmbResidualValueScheme.setEnabled(false);
		
		// Lease products are always coded uniquely and customer related unless this is an OR pack.
		// Both boxes are disabled so the user cannot change that.
		cbCodeUniquely.setSelected(!isORPack);
		cbCustomerRelated.setSelected(!isORPack);
		
		// In mode 1 the residual value scheme combo must not stay empty, so it defaults to the
		// first entry.
		if (getMode() == 1 && cmbResidualValueScheme.getSelectedIndex() == -1) {
            cmbResidualValueScheme.setSelectedIndex(0);
        }
				
		// Check if overuse can be registered for this product
		if (rbChangesPerWeek5.isSelected()) {
			cbChargeOveruse5.setEnabled(getAccessLevel() == 0);
		} else {
			cbChargeOveruse5.setEnabled(false);
		}
	}

	
	// change view on the change of accessLevel
	public void setAccessLevel(int accessLevel) {
		super.setAccessLevel(accessLevel);
		pricesContainer.setAccessLevel(accessLevel);
		
		//set the delivery period all the week
		dfAllWeek.setEnabled(accessLevel == 0);
	}

	
	/**
	 * Finds the default residual value scheme in two steps. The product's own scheme wins.
	 * Otherwise, the customer's market segment scheme whose product group matches the product's
	 * group is used. Returns null when product is null, when nothing matches, or when loading
	 * fails, in which case the exception goes to ExceptionHandler.
	 */
	private DefResidualValueScheme getDefaultResidualValueScheme(Product product) {
		try {
			if (product != null) {
				// The product passed in may be only partly loaded. A null scheme triggers a full
				// reload before concluding that there is none.
				if (product.getDefaultResidualValueScheme() == null) {
					product = (Product)ProxyAppServer.getInstance().getProductMgr().getProductInfo(product.getID());
				}
				ResidualValueScheme rvs = product.getDefaultResidualValueScheme();
				if (rvs != null) {
					DefResidualValueScheme obj = new DefResidualValueScheme();
					obj.setResidualValueScheme(rvs);
					return obj;
				} else {
					MarketSegment ms = cust.getMarketSegment();
	
					if (ms != null) {
						// The segment is reloaded so its residual value scheme list is present.
						ms = (MarketSegment)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(ms.getID(), MarketSegment.class);
	
						// A missing group or a group id of -1 means the group was not loaded.
						// Reloading makes the id comparison below meaningful.
						if (product.getProductGroup() == null || product.getProductGroup().getID() == -1) {
							product = (Product)ProxyAppServer.getInstance().getProductMgr().getProductInfo(product.getID());
						}
						ArrayList all = ms.getAllResidualValueSchemes();
						if (all != null) {
							Iterator it = all.iterator();
							DefResidualValueScheme obj;
							while (it.hasNext()) {
								obj = (DefResidualValueScheme)it.next();
								// The first scheme with a matching group id is returned, so list
								// order decides between duplicates.
								if (obj.getProductGroup().getID() == product.getProductGroup().getID()) {
									return obj;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		return null;
	}

	/**
	 * Unregisters every listener before the references are nulled. The conditions here must match
	 * the ones under which the listeners were added, so that no form instance stays reachable from
	 * shared models.
	 */
	public void actionDestroy() {
		super.actionDestroy();

		StandardDeliveryHistoryTableModel.getInstance().removeTableModelListener(this);
		srfProduct.removePropertyChangeListener(myProductListener);
		cmbProduct.removeActionListener(myProductActionListener);
		cmbSizeDefinition.removeItemListener(mySizeFinishingMethodListener);
		cmbFinishingMethod.removeItemListener(mySizeFinishingMethodListener);
		btnGroupSystematicReplacement.removePropertyChangeListener(rbGroupListener);
		cbDeliverReplaceQty.removeItemListener(cbListener);
		cbSpecificBundleSize.removeItemListener(cbListener);
		// The max washes, washing process and special treatment boxes carry the listener only when
		// useTreatmentCheck is 0.
		if (useTreatmentCheck == 0)
			cbMaxWashes.removeItemListener(cbListener);
		cbSoilCounted.removeItemListener(cbListener);
		if (hasRelatedLoanBilling)
			cbAllowSales.removeItemListener(cbListener);
		cbSystematicReplacement.removeItemListener(cbListener);
		cbBulkPutUp.removeItemListener(cbListener);
		if (useTreatmentCheck == 0)
			cbWashingProcess.removeItemListener(cbListener);
		cbFinishingCode.removeItemListener(cbListener);
		if (useTreatmentCheck == 0)
			cbWashesSpecialTreatment.removeItemListener(cbListener);
		cbSeasonRelated.removeItemListener(cbListener);
		cbDelFreqRelatedPricing.removeItemListener(cbListener);
		cbAllowDepositStock.removeItemListener(cbListener);
		cbCodeUniquely.removeItemListener(cbListener);
		cbChargeWashesOnlyCOG1.removeItemListener(cbListener);
		cbChargeWash.removeItemListener(cbListener);
		cbChargeWashesOnlyCOG3.removeItemListener(cbListener);
		cbChargeWashesOnlyCOG5.removeItemListener(cbListener);
		cbAutoReplacementDifference.removeItemListener(cbListener);
		cbUserFixedNumbersOfWearers.removeItemListener(cbListener);
		cmbBillingMethod.removeItemListener(myItemListener);
		rbFixedQty.removeItemListener(myItemListener);
		rbChangesPerWeek.removeItemListener(myItemListener);
		rbRealQty5.removeItemListener(myItemListener);
		rbChangesPerWeek5.removeItemListener(myItemListener);
		rbMinTurnArround.removeItemListener(myItemListener);
		rbMinQuantity.removeItemListener(myItemListener);
		rbDelayedEvenExchange.removeItemListener(myItemListener);
		rbFixedDeliveryScheme.removeItemListener(myItemListener);
		cmbSeasonType.removeItemListener(myItemListener);
		cmbReturnMerchandise.removeItemListener(myItemListener);
		cmbDeliveryScheme.removeItemListener(myItemListener);
		cmbCalcRentEvery.removeItemListener(myItemListener);
		cmbSoilCountMethod.removePropertyChangeListener(rbGroupListener);
		// This reduces to: autoSoilSystemSetting is nonzero, or isDefaultAutoSoilSystemSetting is
		// true. The auto soil controls exist only in that case.
		if ((autoSoilSystemSetting != 0) || ((autoSoilSystemSetting == 0) && isDefaultAutoSoilSystemSetting)) {
			btnGroupAutoSoil.removePropertyChangeListener(rbGroupListener);
			dfAutoSoilPercentage.removePropertyChangeListener(rbGroupListener);
		}

		btnDefineDeliveryQuantity.removeActionListener(myViewDeliveryQtysListener);
		
		myProductListener = null;
		mySizeFinishingMethodListener = null;
		rbGroupListener = null;
		cbListener = null;
		myItemListener = null;
		myViewDeliveryQtysListener = null;

		if (cbrbSystematicReplacement != null)  cbrbSystematicReplacement.destroy();
		cbrbSystematicReplacement = null;
		
		if (pricesContainer != null) pricesContainer.destroy();
		pricesContainer = null;
		
		panelGeneral = null;
		
		if (dfOnSiteInventory != null) dfOnSiteInventory.actionDestroy();
		dfOnSiteInventory = null;
		
		if (dfCircInventory1 != null) dfCircInventory1.actionDestroy();
		dfCircInventory1 = null;

		if (dfCircInventory2 != null) dfCircInventory2.actionDestroy();
		dfCircInventory2 = null;

		if (dfCircInventory3 != null) dfCircInventory3.actionDestroy();
		dfCircInventory3 = null;

		if (dfCircInventory4 != null) dfCircInventory4.actionDestroy();
		dfCircInventory4 = null;
		
		chargeWashesRBGroup = null;
		chargeRentNotReturnedRBGroup = null;
		
		dfAllWeek = null;
		
		//refresh the transient instance 
		StandardDeliveryHistoryTableModel.getInstance().destroy();
		
		if (dlgViewDeliveryQuantities != null) {
			dlgViewDeliveryQuantities.actionDestroy();
			dlgViewDeliveryQuantities = null;
		}
		
		if (dialogMatOrderingInfo != null) {
			dialogMatOrderingInfo.actionDestroy();
			dialogMatOrderingInfo.dispose();
		}
		
		if ((autoSoilSystemSetting != 0) ||
			((autoSoilSystemSetting == 0) && isDefaultAutoSoilSystemSetting)) {
			if (cbrbAutoSoil != null) cbrbAutoSoil.destroy();
			cbrbAutoSoil = null;
		}
	}

	
	private boolean isSpecialSize() {
		SizeDefinition sdef = (SizeDefinition)cmbSizeDefinition.getSelectedItem();

		// The size code "*" marks a special size. A null selection counts as a normal size.
		return sdef != null && sdef.getCode().equals("*");
	}

	
	/**
	 * Fixed quantity is disabled for special sizes and garment products, and for any access level
	 * other than 0.
	 */
	private void checkFixedQty(boolean isSpecialSize) {
		rbFixedQty.setEnabled(!isSpecialSize && !isGarmentProduct && getAccessLevel() == 0);
	}

	//****************************************************************************************
	//TableModelListener interface
	//****************************************************************************************
	public void tableChanged(TableModelEvent e) {
		// Once any standard delivery line exists, the product identity fields and changes-per-week
		// are locked below, because the lines refer to the chosen product.
		hasStdDelLines = StandardDeliveryHistoryTableModel.getInstance().getRowCount() > 0;
		rbDelayedEvenExchange.setEnabled(getAccessLevel() == 0);
		// The fixed delivery scheme option is offered only when normalSize is set and the access
		// level is 0.
		rbFixedDeliveryScheme.setEnabled(normalSize && getAccessLevel() == 0);
		cbSeasonRelated.setEnabled(getAccessLevel() == 0);
		cmbSeasonType.setEnabled(cbSeasonRelated.isSelected());
		boolean specialSize = isSpecialSize();
		checkFixedQty(specialSize);
		// if standard delivery lines exist, changes per week cannot be used
		rbChangesPerWeek.setEnabled(!hasStdDelLines && !specialSize && getAccessLevel() == 0);
		if (rbFixedDeliveryScheme.isSelected()) {
			displayDeliveryScheme();
		} else {
			txtDeliveryScheme.setText("");
		}
		// The fixed quantity shown is always the model's sum, recomputed on every table event. For
		// example, lines of 3 and 5 display "8".
		txtFixedQty.setText("" + StandardDeliveryHistoryTableModel.getInstance().getSumFixRentQty());
		// The product, size and finishing fields share one rule: no standard delivery lines, mode
		// not 2, and access level 0. Keep the four conditions identical.
		srfProduct.setEnabled(!hasStdDelLines && getMode() != 2 && getAccessLevel() == 0);
		cmbProduct.setEnabled(!hasStdDelLines && getMode() != 2 && getAccessLevel() == 0);
		cmbSizeDefinition.setEnabled(!hasStdDelLines && getMode() != 2 && getAccessLevel() == 0);
		cmbFinishingMethod.setEnabled(!hasStdDelLines && getMode() != 2 && getAccessLevel() == 0);
		// The editor background takes the finishing method's hex colour. When there is no
		// finishing method or it has no colour, it falls back to "FFFFFF", so the field never
		// keeps a stale colour from a previous selection.
		cmbFinishingMethod.getEditor().getEditorComponent().setBackground(parentPLPC.getFinishingMethod() != null ? (parentPLPC.getFinishingMethod().getColor() != null ? ABSUtil.getColorFromHexaValue(parentPLPC.getFinishingMethod().getColor()) : ABSUtil.getColorFromHexaValue("FFFFFF")) : ABSUtil.getColorFromHexaValue("FFFFFF"));

		// Rental quantity fields are refreshed only when the customer has consumption points and a
		// rental table model exists.
		if (noOfConsPoints != 0) {
			ArrayList plpds = StandardDeliveryHistoryTableModel.getInstance().getProductListPerDistributionPoint();
			// Without standard delivery lines a new line of a customer with one distribution
			// point offers that point's rental quantities (create makes its line from them).
			if (plpds.isEmpty() && defaultPLPDP != null) {
				plpds.add(defaultPLPDP);
			}
			if (rentalQtysTableModel != null) {
				rentalQtysTableModel.setDataArray(plpds);
				int index = cmbBillingMethod.getSelectedOption();
				// Only the inventory field that matches the selected billing option (1 to 4) is
				// refreshed. Any other option leaves them all untouched.
				switch (index) {
					case 1:
						// Outside mode 2, and when not hosted in the products-in-service dialog,
						// the field reloads from the current distribution point lines. Otherwise
						// it only redraws what it already has.
						if (getMode() != 2 && !(getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)) {
							if (dfCircInventory1 != null) dfCircInventory1.refresh(plpds);
						} else {
							if (dfCircInventory1 != null) dfCircInventory1.refresh();
						}
						if (dfCircInventory1 != null) dfCircInventory1.setRentalQuantity(rentalQtysTableModel.getSumRentalQty());
						break;
					case 2:
						if (getMode() != 2 && !(getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)) {
							if (dfCircInventory2 != null) dfCircInventory2.refresh(plpds);
						} else {
							if (dfCircInventory2 != null) dfCircInventory2.refresh();
						}
						if (dfCircInventory2 != null) dfCircInventory2.setRentalQuantity(rentalQtysTableModel.getSumRentalQty());
						break;
					case 3:
						if (getMode() != 2 && !(getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)) {
							if (dfCircInventory3 != null) dfCircInventory3.refresh(plpds);
						} else {
							if (dfCircInventory3 != null) dfCircInventory3.refresh();
						}
						if (dfCircInventory3 != null) dfCircInventory3.setRentalQuantity(rentalQtysTableModel.getSumRentalQty());
						break;
					case 4:
						if (getMode() != 2 && !(getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)) {
							if (dfCircInventory4 != null) dfCircInventory4.refresh(plpds);
						} else {
							if (dfCircInventory4 != null) dfCircInventory4.refresh();
						}
						if (dfCircInventory4 != null) dfCircInventory4.setRentalQuantity(rentalQtysTableModel.getSumRentalQty());
						break;
				}
			}
		}
	}

/**
 * Verifies whether a selected product should be marked as season-related (or not)
 * based on the product's type of merchandise and sets enabling/disabling for the season-related checkbox
 */
private void verifySeason() {
	Product prod = (Product)srfProduct.getPersistentObject();
	if (prod != null) {
		// Only type of merchandise 2 allows the season-related checkbox; without a product it
		// stays disabled.
		cbSeasonRelated.setEnabled(prod.getTypeOfMerchandise() == 2);
	} else {
		cbSeasonRelated.setEnabled(false);
	}
}

/**
 * Displays the delivery scheme of the current StandardDeliveryHistoryLine
 */
private void displayDeliveryScheme() {
		ArrayList sdLines = StandardDeliveryHistoryTableModel.getInstance().getDataArray();
		CustomerDeliverySchemePerWeek week = null;
		if (sdLines != null && sdLines.size() != 0) {
			Iterator it = sdLines.iterator();
			Date cDate = new Date(System.currentTimeMillis());
			int cWeek = ABSUtil.getWeekNumber(cDate);
			while (it.hasNext()) {
				StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
				// A line counts when active now or starting later, as long as its inactive date is
				// still in the future; lines already ended are skipped.
				if (((ABSUtil.compareSQLDates(sdl.getDateActive(), cDate) <= 0) && (ABSUtil.compareSQLDates(sdl.getDateInactive(), cDate) > 0))
				|| ((ABSUtil.compareSQLDates(sdl.getDateActive(), cDate) >= 0) && (ABSUtil.compareSQLDates(sdl.getDateInactive(), cDate) > 0))) {
					// A line with no season applies in every week; otherwise the current week
					// number must fall inside the season.
					if (sdl.getSeason() == null || sdl.getSeason().containsWeek(cWeek)) {
						if (week == null) {
							week = sdl.getDeliveryScheme();
						} else {
							// Two matching lines with different scheme IDs give a fixed "multiple"
							// text and stop; lines with a null scheme never cause this.
							if ((sdl.getDeliveryScheme() != null) && (sdl.getDeliveryScheme().getID() != ((DeliveryScheme)(Object)week).getID())) {
								txtDeliveryScheme.setText(res.getString(" txtDeliveryScheme_Text"));
								return;
							}
						}
					}
				}
			}
			// No matching line leaves week null, which shows a separate fixed text; an empty or
			// null history list clears the field instead.
			if (week == null) {
				txtDeliveryScheme.setText(res.getString(" txtDeliveryScheme_Text1"));
			} else {
				DescriptionObject dObj = (DescriptionObject)((DeliveryScheme)(Object)week).getDescription(ABSSettings.getCurrentLanguage());
				// The description may be missing for the current language, so null is passed
				// rather than dereferencing it.
				txtDeliveryScheme.setText(((DeliveryScheme)(Object)week).getCode(), dObj == null ? null : dObj.getDescription());
			}
		} else {
			txtDeliveryScheme.setText("");
		}
}

/**
 * Starts the buyout of the current product list per customer in a background thread.
 */
private void actionBuyOut() {
	try {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		BuyOutThread buyOutThread = new BuyOutThread((ProductListPerCustomer) thisObj.getCurrentObject());
		buyOutThread.start();
		// The cursor is reset right after start, not when the buyout thread finishes, so it shows
		// busy only while the thread is created.
		setCursor(Cursor.getDefaultCursor());
	} catch (Exception ex) {
		ExceptionHandler.handleWithDialog(ex, res.getString("Error1"));		
	}
}

public void actionUniqueItemsInquiry() {
	// Only one inquiry dialog exists at a time; its dispose sets this field back to null so a
	// later call can create a new one.
	if (uniqueItemsInquiryDlg == null) {
		uniqueItemsInquiryDlg = new UniqueItemsInquiryDlg();
	}
}

public void actionCustomLogoMatDetails() {
	try {
		// A dialog that is already open is destroyed and disposed before a new one is built for
		// the current product list.
		if (dialogMatOrderingInfo != null) {
			dialogMatOrderingInfo.actionDestroy();
			dialogMatOrderingInfo.dispose();
		}
		dialogMatOrderingInfo = new MatOrderingInfoDialog(getAccessLevel(), (Frame)getParentDataEntryForm(), currentplpc);
		dialogMatOrderingInfo.setVisible(true);	
		dialogMatOrderingInfo.requestFocus();	
	} catch (Exception e) {
		ExceptionHandler.handle(e);
	}
}

public void actionCostReportingDetails() {
	try {
		if (costReportingDialog != null) {
			costReportingDialog.actionDestroy();
			costReportingDialog.dispose();
		}
		costReportingDialog = new CustomerCostReportPriceDialog(getAccessLevel(), this, (Frame)getParentDataEntryForm(), currentplpc, totalPriceRedisplayInPLPC);
		costReportingDialog.setVisible(true);
		costReportingDialog.requestFocus();
	} catch (Exception e) {
		ExceptionHandler.handle(e);
	}
}

private class UniqueItemsInquiryDlg extends JDialog {
	UniqueItemsInquiryForm uniqueItemsInquiryForm;	 
	public UniqueItemsInquiryDlg() {
		super(getParentFrame());
		setTitle(res.getString("title_UniquelyCodedItemsForm"));
		JPanel contentPane = (JPanel)this.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
		contentPane.setLayout(new BorderLayout());
		uniqueItemsInquiryForm = new UniqueItemsInquiryForm(this);
		uniqueItemsInquiryForm.setProductListPerCustomer((ProductListPerCustomer)getCurrentObject());
		contentPane.add(uniqueItemsInquiryForm);
		pack();
		setLocationRelativeTo(getParentFrame());
		setDefaultCloseOperation(this.DISPOSE_ON_CLOSE);
		setModal(false);
		setVisible(true);
	}
	/**
	 * The form is destroyed before the window is released, and the outer field is cleared last so
	 * the next inquiry creates a fresh dialog.
	 */
	public void dispose() {
		if (uniqueItemsInquiryForm != null) {
			uniqueItemsInquiryForm.actionDestroy();
		}
		uniqueItemsInquiryForm = null;
		super.dispose();
		uniqueItemsInquiryDlg = null;		
	}
}

private void actionPerReasonCode() {
	if (resValPerPLPC != null) {
		resValPerPLPC.actionDestroy();
		resValPerPLPC.dispose();
	}
	resValPerPLPC = new ResValSchemePerPLPCReasonCodeDialog((Frame)getParentDataEntryForm(), this);
	resValPerPLPC.setVisible(true);	
	resValPerPLPC.requestFocus();	
}

/**
 * Does enabling and disabling settings for cbChargeLossForNotReturnedPool
 */
private void enableChargeLossNonReturnedAfterDays(Customer cust, Product prod) {
  	// The checkboxes are shown only when the customer charges loss for pool items (value 1) and
  	// hasLossForPool is set.
  	boolean showInvBillLossNonReturned = (cust != null) && (cust.getChargeLossForPoolItems() == 1) && hasLossForPool;
	// Enabling also needs a product that charges loss for pool, unique coding selected, and a
	// price usage other than 2.
	boolean enableInvBillLossNonReturned = (prod != null) && prod.isChargeLossForPool() && cbCodeUniquely != null &&
		cbCodeUniquely.isSelected() && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 2);


	// The day spinners are shown only for loss-for-pool method 2, independent of whether the
	// checkboxes are enabled.
	boolean showInvBillLossNonReturnedDays = (cust != null ) && (cust.getChargeLossForPoolItems() == 1) && (lossForPoolMethod == 2);	

		cbChargeLossForNotReturnedPool.setVisible(showInvBillLossNonReturned);
		if (enableInvBillLossNonReturned) {
			cbChargeLossForNotReturnedPool.setEnabled(true);
		} else {
			// Disabling always clears the selection, so a stale tick cannot stay on a checkbox the
			// user cannot change.
			cbChargeLossForNotReturnedPool.setEnabled(false);
			cbChargeLossForNotReturnedPool.setSelected(false);			
		}
	
	if (spAfterDays != null) {		
		spAfterDays.setVisible(showInvBillLossNonReturnedDays);	
	}
	if (lblAfterDays != null) {
	    lblAfterDays.setVisible(showInvBillLossNonReturnedDays);
	}
	if (!enableInvBillLossNonReturned && getMode() == 1) {
		cbChargeLossForNotReturnedPool.setSelected(false);
	}

	// The days spinner is editable only while its checkbox is ticked, so this runs after the
	// selection may have been cleared.
	if (spAfterDays != null) {
		spAfterDays.setEnabled(cbChargeLossForNotReturnedPool.isSelected());
	}

	if (spAfterDaysBM2 != null) {
		spAfterDaysBM2.setVisible(showInvBillLossNonReturnedDays);
	}
	if (lblAfterDaysBM2 != null) {
	    lblAfterDaysBM2.setVisible(showInvBillLossNonReturnedDays);
	}
		cbChargeLossForPool.setVisible(showInvBillLossNonReturned);
		boolean enableCBChargeLossForPool = (prod != null) && prod.isChargeLossForPool() && cbCodeUniquely.isSelected();
		cbChargeLossForPool.setEnabled(enableCBChargeLossForPool);

		// This line assumes spAfterDaysBM2 is non-null, unlike the guarded calls around it.
		spAfterDaysBM2.setEnabled(cbChargeLossForPool.isSelected());

		if (spAfterDaysBM2 != null) {
			// The label text depends on whether the BM2 days spinner is visible.
			cbChargeLossForPool.setText(res.getString(spAfterDaysBM2.isVisible() ? "cbChargeLossForPool" : "cbChargeLossForPool2"));
		}
}

private void enableChargeLossNonReturnedCOG4(Product prod) {
	// Enabling needs a product that charges loss for pool and unique coding selected; the COG4
	// days spinner then follows the checkbox state.
	boolean enableCBChargeLossForNotReturnedPoolCOG4 = (prod != null) && prod.isChargeLossForPool() && cbCodeUniquely.isSelected();
	cbChargeLossForNotReturnedPoolCOG4.setEnabled(enableCBChargeLossForNotReturnedPoolCOG4);

	spAfterDaysCOG4.setEnabled(cbChargeLossForNotReturnedPoolCOG4.isSelected());
}

	
	/**
	 * Dispatches item events from the product-line form by source. Several controls share this one
	 * listener, so each block tests ie.getSource() and more than one block can run for a single
	 * event.
	 */
	private class MyItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent ie) {
			// The season-type block runs for both SELECTED and DESELECTED events, before the
			// deselect filter below, so clearing the season type also closes the quantities dialog
			// and refreshes the table.
			if (ie.getSource() == cmbSeasonType) {
				// Charging rent while inactive only applies when a season type is chosen, and only
				// at access level 0.
				cbChargeRentInactive.setEnabled((cmbSeasonType.getSelectedItem() != null) && (getAccessLevel() == 0));
				if (dlgViewDeliveryQuantities != null) {
					dlgViewDeliveryQuantities.setVisible(false);
					// The dialog is destroyed and the reference cleared rather than hidden, so the
					// next open builds it against the new season type.
					dlgViewDeliveryQuantities.actionDestroy();
					dlgViewDeliveryQuantities = null;
				}
				tableChanged(null);
				refreshSeasonRelated();	
			}

			// Every block after this point reacts only to selection. A radio button or combo
			// firing DESELECTED for the old choice would otherwise run the handler a second time
			// with stale state.
			if (ie.getStateChange() == ItemEvent.DESELECTED) return;
			
			Product prod = null;
			if (cust != null) {
				// Which control holds the product depends on the customer. Without a
				// master-account product restriction it is the search field, otherwise the
				// restricted combo. With no customer, prod stays null, and every block below
				// guards on that.
				if(!hasMasterAccountRestrictOnProduct(cust)) {
					prod = srfProduct.getSelectedProduct();
				} else {
					prod = (Product)cmbProduct.getSelectedItem();
				}
			}
			
			if (ie.getSource() == cmbBillingMethod || ie.getSource() == rbDelayedEvenExchange || ie.getSource() == rbFixedDeliveryScheme) {
				updateBillingMethodPanel(cmbBillingMethod.getSelectedOption());

				if (ie.getSource() == cmbBillingMethod) {
					// Prices are recalculated only when the billing method itself changes, not
					// when the delivery-type radio buttons change.
					updatePrices(true);
				}
				recalculateDepositStockChargedPrice();
				if(getMode()!= 4){
					checkDepositStockEnabled();
				}
				checkSpecificFillPercentage();
				
				displayServiceCostsFields(hasServiceCosts && prod != null && prod.getTypeOfMerchandise() == 2);

				// Billing method 4 takes a fixed rent business unit and locks the combo. Any other
				// method re-enables it and refreshes it for this customer and product, but only
				// when both are known.
				if (cmbBillingMethod.getSelectedOption() == 4) {
					cmbRentBU.setEnabled(false);
					cmbRentBU.refreshBURentForBillingMethod4();
				} else {
					cmbRentBU.setEnabled(true);
					if (cust != null && prod != null) {
						cmbRentBU.refreshForResidentialRentBU(cust.getID(), prod.getID());
					}
				}

				if (ie.getSource() == cmbBillingMethod && hasFreeCleanChange) {
					if (cmbBillingMethod.getSelectedOption() == 3) {
						cbFreeCleanChange.setVisible(true);
						cbFreeCleanChange.setEnabled(getAccessLevel() == 0 && prod != null && prod.getTypeOfMerchandise() == 2);
						cbFreeCleanChange.setSelected(false);
					} else {
						cbFreeCleanChange.setVisible(true);
						cbFreeCleanChange.setEnabled(getAccessLevel() == 0 && prod != null && prod.getTypeOfMerchandise() == 2);
						cbFreeCleanChange.setSelected(false);
					}
				}
				
				// Free-of-charge inventory display applies only to billing method 3 combined with
				// inventory billing type 1.
				cbShowFOCInv.setEnabled(cmbBillingMethod.getSelectedOption() == 3 && btnGroupInvBillingType.getSelectedValue() == 1);
			}

			if (ie.getSource() == rbFixedQty) {
				dfCircInventory1.setEnabled(getAccessLevel() == 0);
				// Fixed quantity shows the stored fixedQuantity, and rbChangesPerWeek clears the
				// field. Washes-only COG and wash charging only apply to changes per week, so they
				// are cleared here.
				txtFixedQty.setText(fixedQuantity + "");
				if (settlementActive) {
					cbChargeOveruse1.setEnabled(false);
				}
				rbFixedDeliveryScheme.setEnabled((getAccessLevel() == 0) && normalSize);
				cbChargeWashesOnlyCOG1.setEnabled(false);
				cbChargeWashesOnlyCOG1.setSelected(false);
				cbChargeWash.setEnabled(false);
				cbChargeWash.setSelected(false);
				// In mode 4 prices are not recalculated on this switch, unlike the
				// changes-per-week branch, which always recalculates.
				if(getMode()!=4) {
					updatePrices(true);
				}
			}
							
			if (ie.getSource() == rbChangesPerWeek) {
				dfCircInventory1.setEnabled(false);
				txtFixedQty.setText("");
				if (settlementActive) {
					cbChargeOveruse1.setEnabled(getAccessLevel() == 0);
				}
				// Without standard delivery lines, changes per week falls back to delayed even
				// exchange.
				if (!hasStdDelLines) {
					rbDelayedEvenExchange.setSelected(true);
				}
				// Billing method 1 cannot be combined with a fixed delivery scheme under changes
				// per week.
				rbFixedDeliveryScheme.setEnabled((getAccessLevel() == 0) && normalSize && (cmbBillingMethod.getSelectedOption() != 1));
				cbChargeWashesOnlyCOG1.setEnabled((getAccessLevel() == 0) && cogEnabled);
				cbChargeWashesOnlyCOG1.setSelected(cogEnabled);
				cbChargeWash.setEnabled(getAccessLevel() == 0 && rbChangesPerWeek.isSelected());
				if (!rbChangesPerWeek.isSelected()) {
					cbChargeWash.setSelected(false);
				}
				
				updatePrices(true);
			}

			if (ie.getSource() == rbRealQty5) {
				cbChargeOveruse5.setEnabled(false);
				cbChargeOveruse5.setSelected(false);
			}
								
			if (ie.getSource() == rbChangesPerWeek5) {
				cbChargeOveruse5.setEnabled((getAccessLevel() == 0));
			}
							
			// Minimum turnaround and minimum quantity exclude each other. The unselected value is
			// reset to 0 and disabled. Under-use method 4 keeps the turnaround as a real number in
			// txtMinTurnAround, while the other methods keep it as an integer in the spinner.
			if (ie.getSource() == rbMinTurnArround) {
				if (underUseMethod == UNDERUSEMETHOD_GARM_LINEN) {
					txtMinTurnAround.setEnabled(getAccessLevel() == 0);
				} else {
					spMinTurnArround.setEnabled(getAccessLevel() == 0);
				}
				spMinQuantity.setIntValue(0);
				spMinQuantity.setEnabled(false);
			}
								
			if (ie.getSource() == rbMinQuantity) {
				if (underUseMethod == UNDERUSEMETHOD_GARM_LINEN) {
					txtMinTurnAround.setValue(0.0);
					txtMinTurnAround.setEnabled(false);
				} else {
					spMinTurnArround.setIntValue(0);
					spMinTurnArround.setEnabled(false);
				}
				spMinQuantity.setEnabled(getAccessLevel() == 0);
			}
								
			if (ie.getSource() == rbDelayedEvenExchange) {
				cmbReturnMerchandise.setEnabled(getAccessLevel() == 0);
				if (prod != null && cust != null) {
					// The default return method is copied from the customer, linen for type 1 and
					// garments for type 2, except in mode 3.
					if (prod.getTypeOfMerchandise() == 1 && getMode() != 3) {
						cmbReturnMerchandise.setSelectedOption(cust.getReturnLinen());
					}
					if (prod.getTypeOfMerchandise() == 2 && getMode() != 3) {
						cmbReturnMerchandise.setSelectedOption(cust.getReturnGarments());
					}
				}
				// allowFreqRelatedPrice 0 forces frequency-related pricing off. 1 lets level-0
				// users set it. Any other value leaves the checkbox as it is.
				if (allowFreqRelatedPrice == 0) {
					cbDelFreqRelatedPricing.setEnabled(false);
					cbDelFreqRelatedPricing.setSelected(false);
				} else if (allowFreqRelatedPrice == 1) {
					cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
				}
				cbStraightEvenExchange.setEnabled(false);
				cbStraightEvenExchange.setSelected(false);
				
				cbSeasonRelated.setEnabled(getAccessLevel() == 0 && prod!=null && prod.getTypeOfMerchandise()==2);
				cbSeasonRelated.setSelected(false);
			}
								
			if (ie.getSource() == rbFixedDeliveryScheme) {
				cmbReturnMerchandise.setEnabled(false);
				cmbReturnMerchandise.setSelectedItem(null);
				cbDeeDeliveryFrequency.setSelected(false);
				cbDeeDeliveryFrequency.setEnabled(false);
				
				cmbDeliveryScheme.setVisible(false);
				cmbDeliveryScheme.setNotNull(false);
				cmbDeliveryScheme.setSelectedItem(null);
				txtDeliveryScheme.setVisible(true);
				displayDeliveryScheme();
				
				// Allowed days are cleared first, so a product or customer that is missing leaves
				// no days selectable instead of the previous product's days.
				dfAllWeek.setAllowedValues(null,null);
				if ( cust != null && prod != null) {
					ArrayList defaultDeliveryDays;
					if ( prod.getTypeOfMerchandise() == 2) {
						defaultDeliveryDays = cust.getGarmentDeliveryDays();
					} else {
						defaultDeliveryDays = cust.getLinenDeliveryDays();
					}
					dfAllWeek.setAllowedValues(defaultDeliveryDays,null);
					// The line's saved delivery days are restored over the customer defaults when
					// present.
					if(((ProductListPerCustomer)currentObject).getDeliveryDays()!=null) {
						dfAllWeek.setDeliveryDays(((ProductListPerCustomer)currentObject).getDeliveryDays());
					}	
				}

				cbSeasonRelated.setEnabled(getAccessLevel() == 0 && prod!=null && prod.getTypeOfMerchandise()==2);
				cbStraightEvenExchange.setEnabled(getAccessLevel() == 0);
				cbDelFreqRelatedPricing.setEnabled((getAccessLevel() == 0) && (prod != null) && (prod.getTypeOfMerchandise() != 2));

				tableChanged(null);
			}

			if (ie.getSource() == cmbReturnMerchandise) {
				// The delivery-frequency checkbox is unchecked whenever the selected return method
				// cannot carry a delivery scheme, so no hidden selection survives.
				boolean b = ((getAccessLevel() == 0) && ProductListPerCustomer.isReturnMerchandiseForDeeDeliveryScheme(cmbReturnMerchandise.getSelectedOption()));
				if (!b) {
					cbDeeDeliveryFrequency.setSelected(false);
				}
				cbDeeDeliveryFrequency.setEnabled(b);								
				// Return option 7 follows a delivery scheme. Only then is the scheme combo shown
				// and required, and rent option 5 offered, provided neither BM2 excess nor
				// under-use is active.
				boolean isAccordingToDelSch = (cmbReturnMerchandise.getSelectedOption() == 7);
				cmbCalcRentEvery.setOptionVisible(
					5, 
					!hasBM2Excess && !hasUnderUse && isAccordingToDelSch);
				if(isAccordingToDelSch) {
					cmbDeliveryScheme.setVisible(true);
					cmbDeliveryScheme.setNotNull(true);
					txtDeliveryScheme.setVisible(false);
				} else {
					cmbDeliveryScheme.setVisible(false);
					cmbDeliveryScheme.setNotNull(false);
					cmbDeliveryScheme.setSelectedItem(null);
					txtDeliveryScheme.setVisible(true);
					dfAllWeek.setAllowedValues(null,null);
					if ( cust != null && prod != null) {
						ArrayList defaultDeliveryDays;
						if ( prod.getTypeOfMerchandise() == 2) {
							defaultDeliveryDays = cust.getGarmentDeliveryDays();
						} else {
							defaultDeliveryDays = cust.getLinenDeliveryDays();
						}
						dfAllWeek.setAllowedValues(defaultDeliveryDays,null);
						if(((ProductListPerCustomer)currentObject).getDeliveryDays()!=null) {
							dfAllWeek.setDeliveryDays(((ProductListPerCustomer)currentObject).getDeliveryDays());
						}	
					}
				}
			}
			
			if(ie.getSource() == cmbDeliveryScheme){
				// Assumes a scheme is selected and that custDeliverySchemes contains it. Lookup is
				// by ID through CustomerDeliverySchemePerWeek equality. A null selection or idx of
				// -1 would throw here.
				long crtDeliverySchemeID = ((DeliveryScheme)cmbDeliveryScheme.getSelectedItem()).getID();
				int idx = custDeliverySchemes.indexOf(new CustomerDeliverySchemePerWeek(crtDeliverySchemeID));
				ArrayList days = ((CustomerDeliverySchemePerWeek)custDeliverySchemes.get(idx)).getAllDays();
				ArrayList defaultDeliveryDays = null;
				garmentDeliveryDaysNotDefined = false;
				linenDeliveryDaysNotDefined = false;
				if ( cust != null && prod != null) {
					if ( prod.getTypeOfMerchandise() == 2) {
						defaultDeliveryDays = cust.getGarmentDeliveryDays();
					} else {
						defaultDeliveryDays = cust.getLinenDeliveryDays();
					}
					// Flags record that the customer has no default days for this merchandise
					// type, where null and an empty list count the same.
					if((defaultDeliveryDays == null || defaultDeliveryDays.size() <1 )&& prod.getTypeOfMerchandise() == 2) {
						garmentDeliveryDaysNotDefined = true;
					}
					if((defaultDeliveryDays == null || defaultDeliveryDays.size() <1 )&& prod.getTypeOfMerchandise() != 2) {
						linenDeliveryDaysNotDefined = true;
					}
				}
				// Saved delivery days are kept only when the line had no stored scheme or the
				// stored scheme is the one now chosen. Otherwise the days are rebuilt fresh from
				// the new scheme.
				if(((ProductListPerCustomer)currentObject).getDeliveryDays()!=null) {
					if ((((ProductListPerCustomer)currentObject).getDeeDeliveryScheme() != null)
					&& (crtDeliverySchemeID == ((ProductListPerCustomer)currentObject).getDeeDeliveryScheme().getID()) 
					|| (((ProductListPerCustomer)currentObject).getDeeDeliveryScheme() == null) ){
						dfAllWeek.setAllowedValues(days,defaultDeliveryDays);
						dfAllWeek.setDeliveryDays(((ProductListPerCustomer)currentObject).getDeliveryDays());
					}
					else{
						ArrayList deliveryDays = new ArrayList(days.size());
						Iterator it = days.iterator();
						while(it.hasNext()){
							deliveryDays.add(new DeliveryDay((Day)it.next()));
						}
						dfAllWeek.setAllowedValues(days,defaultDeliveryDays);
						dfAllWeek.setDeliveryDays(deliveryDays);
					}	
				}
				else{
					// For a line with no saved days, each scheme day also carries its
					// active-in-future flag into the new DeliveryDay. The rebuild above does not
					// copy it.
					ArrayList deliveryDays = new ArrayList(days.size());
					Iterator it = days.iterator();
					while(it.hasNext()){
						Day day = (Day)it.next();
						DeliveryDay deliveryDay = new DeliveryDay(day) ;
						deliveryDay.setActiveInFuture(day.isActiveInFuture());
						deliveryDays.add(deliveryDay);
					}
					dfAllWeek.setAllowedValues(days,defaultDeliveryDays);
					dfAllWeek.setDeliveryDays(deliveryDays);
				}
				
			}
							
			if (ie.getSource() == cmbCalcRentEvery) {
				// Automatic replacement difference only applies when rent is calculated every
				// period option 2, and is cleared otherwise.
				if (cmbCalcRentEvery.getSelectedOption() == 2) {
					cbAutoReplacementDifference.setEnabled(getAccessLevel() == 0);
				} else {
					cbAutoReplacementDifference.setEnabled(false);
					cbAutoReplacementDifference.setSelected(false);
				}
			}
			if(hasCleanroomBatches) {
				if(ie.getSource() == cmbSubcontractor) {
					// Assumes a subcontractor is selected. A null selection would throw before the
					// treatments refresh.
					cmbTreatmentsPerSubcontractor.refresh(((Subcontractor)cmbSubcontractor.getSelectedItem()).getID());	
				}
			}
			
		}

	}

    /**
     * Re-applies all product-dependent screen state after the selected product changes. Returns
     * early when no customer is loaded, because nearly every later step reads cust. In mode 2 only
     * the residual value scheme and the GD import relevant visibility are refreshed.
     */
    private void productChange() {
        if (cust == null)
            return;

        Product prod = null;
        // With the master account product restriction the product comes from the combo box,
        // otherwise from the search field. Every later branch must read the product from the same
        // source, or the two controls can disagree.
        if (!hasMasterAccountRestrictOnProduct(cust))
            prod = (Product) srfProduct.getPersistentObject();
        else
            prod = (Product) cmbProduct.getSelectedItem();

        // The residual value scheme applies only to type of merchandise 2; a null product disables
        // it.
        cmbDepreciationLossScheme.setEnabled(prod != null && prod.getTypeOfMerchandise() == 2);
        showHideGDImportRelevant();
        // Mode 2 stops here, so none of the defaults below overwrite the shown values in that
        // mode.
        if (this.getMode() == 2) {
            return;
        }

        //Enable GDImportRelevant.
        checkEnableGDImportRelevant(prod);

        if (settingDEFINEDEFAULTSUPPLIERPLPC == 1)
            srfDefaultSupplier.setProduct(srfProduct.getSelectedProduct());

        verifySeason();

        checkInvWashBasedOnSoilCount();

        //check if the customer has a master account and if the product exists at the customer contract.
        if (useMasterAccountManagement && cust.getContractUsage() == 1
                && (((cust.getUseMasterAccount() == 2 && cust.getMasterAccountRelation() == 1)
                || (cust.getUseMasterAccount() == 3 && cust.getMasterAccount().getMasterAccountRelation() == 1)))) {
            try {
                long customerID = cust.getID();
                // With use master account 3 the contract belongs to the master account, so its ID
                // is checked instead of the customer's.
                if (cust.getUseMasterAccount() == 3)
                    customerID = cust.getMasterAccount().getID();
                // prod is not null-checked before this call. A null product throws here, and the
                // catch below only reports it, so processing goes on with the null branch.
                boolean defined = ProxyAppServer.getInstance().getContractMgr().isProductDefinedInCustomerContract(prod.getID(), customerID);
                if (!defined) {
                    JOptionPane.showMessageDialog(this, cust.getUseMasterAccount() == 3 ? res.getString("msgProduct_not_def_ma_contract") + "." : res.getString("msgProduct_not_def_contract") + ".", res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
                    // Clears both product controls and the dependent combos so that no size or
                    // finishing method is left for a rejected product.
                    srfProduct.setPersistentObject(null);
                    cmbProduct.setSelectedItem(null);
                    cmbSizeDefinition.removeAllItems();
                    cmbFinishingMethod.removeAllItems();
                    return;
                }
            } catch (Exception ex) {
                // A failed contract lookup is reported but does not reject the product.
                ExceptionHandler.handle(ex);
            }
        }

        // No product selected: resets the product-dependent controls to their empty state and
        // stops before any product ID is used.
        if (prod == null) {
            cbBulkPutUp.setSelected(false);
            cmbSizeDefinition.removeAllItems();
            cmbFinishingMethod.removeAllItems();
            if (rbDelayedEvenExchange.isSelected()) {
                if (allowFreqRelatedPrice == 0) {
                    cbDelFreqRelatedPricing.setEnabled(false);
                    cbDelFreqRelatedPricing.setSelected(false);
                } else if (allowFreqRelatedPrice == 1)
                    cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
            }
            cbOrderViaWeb.setEnabled(false);
            cbOrderViaWeb.setSelected(false);
            cbOrderViaWeb.setVisible(false);
            // The stockroom flag is kept while the screen is being filled from a stored object,
            // and in mode 4.
            if (hasCentralStock && !isFromMapObjectToScreen() && getMode() != 4) cbStockroom.setSelected(false);

            if (hasSelfPayingClients) {
                lblSelfPayment.setVisible(false);
                rbSelfPayment.getRBButton(1).setVisible(false);
                rbSelfPayment.getRBButton(2).setVisible(false);
            }

            refreshPurchaseOrders();
            actionPurchaseOrderNumber();
            return;
        }

        // if product has models ask user for models before allowing pl.
        try {
            // Products with models need the user's confirmation; declining clears the selection
            // the same way as a product missing from the contract.
            if (ProxyAppServer.getInstance().getProductMgr().hasModels(prod.getID())) {
                if (JOptionPane.showConfirmDialog(srfProduct, res.getString("msgThis_Product_Has"), res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    srfProduct.setPersistentObject(null);
                    cmbProduct.setSelectedItem(null);
                    cmbSizeDefinition.removeAllItems();
                    cmbFinishingMethod.removeAllItems();
                    if (hasCentralStock && !isFromMapObjectToScreen() && getMode() != 4) cbStockroom.setSelected(false);
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        if (useMatStorage)
            cmbBulkPutUp.setOptionVisible(4, !prod.isStoreActiveStockLocation());

        setDefaultValuesForMultiplantSetting(SOURCE_PUTUP_TYPE);

        // With contract usage, the size and finishing method lists are limited to entries that
        // already have price lists for this customer. sizeDefinitionID and finMethodID are read
        // but not used afterwards.
        if (useMasterAccountManagement && cust.getContractUsage() == 1) {
            long sizeDefinitionID = -1;
            if (cmbSizeDefinition.getSelectedItem() != null) sizeDefinitionID = ((SizeDefinition) cmbSizeDefinition.getSelectedItem()).getID();
            long finMethodID = -1;
            if (cmbFinishingMethod.getSelectedItem() != null) finMethodID = ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID();
            if (!hasMasterAccountRestrictOnProduct(cust))
                cmbSizeDefinition.refreshForExistingPriceLists(prod.getID(), prod.getTypeOfMerchandise() == 2, cust.getID(),
                        -1);
            else
                cmbSizeDefinition.refreshForExistingPriceLists(cust.getMasterAccount().getID(), prod.getID(), cust.getID(), -1);
            if (!hasMasterAccountRestrictOnProduct(cust))
                cmbFinishingMethod.refreshForExistingPriceLists(prod.getID(), cust.getID(), -1);
            else
                cmbFinishingMethod.refreshForExistingPriceLists(cust.getMasterAccount().getID(), prod.getID(), cust.getID(), -1);
        } else {

            if (!hasMasterAccountRestrictOnProduct(cust))
                cmbSizeDefinition.refresh(prod.getID(), (prod.getTypeOfMerchandise() == 2 && getMode() != 1));
            else
                cmbSizeDefinition.refresh(cust.getMasterAccount().getID(), prod.getID(), true, false);

            if (!hasMasterAccountRestrictOnProduct(cust))
                cmbFinishingMethod.refresh(prod.getID(), false, false);
            else
                cmbFinishingMethod.refresh(cust.getMasterAccount().getID(), prod.getID(), true, false);
        }

        if (cbWashingProcess.isSelected()) {
            // The multiplant default 2 is applied here when washing process is selected, and again
            // unconditionally further down.
            setDefaultValuesForMultiplantSetting(SOURCE_WASHING_PROCESS);
        }
        ((ProductListPerCustomer) (pricesContainer.getParentPO())).setProduct(prod);
        dfCircInventory1.getParentPO().setProduct(prod);
        try {
            // Reloads the full product info. On failure the previously selected instance is kept.
            prod = (Product) ProxyAppServer.getInstance().getProductMgr().getProductInfo(prod.getID());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        setTypeOfMerchandise(prod);

        // The stored replacement method is restored only when systematic replacement is checked;
        // otherwise value 0 is selected.
        if (cbSystematicReplacement.isSelected())
            cbrbSystematicReplacement.setSelectedValue(replacementMethod);
        else
            cbrbSystematicReplacement.setSelectedValue(0);
        setSystematicReplacement(prod);

        // Writes the reloaded product back into both controls so that later reads see the full
        // instance.
        srfProduct.setPersistentObject(prod);
        cmbProduct.setSelectedItem(prod);

        if (rbDelayedEvenExchange.isSelected()) {
            if (allowFreqRelatedPrice == 0) {
                cbDelFreqRelatedPricing.setEnabled(false);
                cbDelFreqRelatedPricing.setSelected(false);
            } else if (allowFreqRelatedPrice == 1) {
                cbDelFreqRelatedPricing.setEnabled(getAccessLevel() == 0);
            }
        }
        if (hasImageCare) {
            cmbImageCare.setEnabled(getAccessLevel() == 0 && imageCareEnabled(prod));
        }
        if (hasCustomerInsurancePriceProduct) {
            lblPlpcInsurance.setVisible(prod != null && prod.getTypeOfMerchandise() == 2);
            plpcInsurancePriceField.setVisible(prod != null && prod.getTypeOfMerchandise() == 2);
            plpcInsurancePriceField.setEnabled(
                    //user has full right
                    getAccessLevel() == 0 &&
                            //product is a garment
                            prod != null && prod.getTypeOfMerchandise() == 2 &&
                            //customer has an insurance
                            cust.getGarmentInsurance() != 0 && cust.getInsurancePriceType() != 0 &&
                            //existing prices
                            existsCustAndPriceType(cust.getID(), 9));
        }
        // Order via web is offered only for type 2 products of customers with internet ordering;
        // when offered it is preselected, and it is hidden when not offered.
        cbOrderViaWeb.setEnabled(cust.isInternetOrdering() && (prod.getTypeOfMerchandise() == 2));
        if (cbOrderViaWeb.isEnabled())
            cbOrderViaWeb.setSelected(true);
        else
            cbOrderViaWeb.setSelected(false);
        cbOrderViaWeb.setVisible(cbOrderViaWeb.isEnabled());

        // Resets the combo-loaded flags so the central stock combos reload for the new product.
        if (hasCentralStock && !isFromMapObjectToScreen()) {
            cmbAlreadyLoad = false;
            cmbDummyAlreadyLoad = false;
            if (getMode() != 4) cbStockroom.setSelected(false);
        }

        if (hasLossForPool) {
            enableChargeLossNonReturnedAfterDays(cust, prod);
            enableChargeLossNonReturnedCOG4(prod);
        }

        // Multiplant defaults 3 and then 2 are applied in this order after the product-specific
        // settings above.
        setDefaultValuesForMultiplantSetting(SOURCE_TREATMENT_CHECK_SCHEME);

        setDefaultValuesForMultiplantSetting(SOURCE_WASHING_PROCESS);

        displayServiceCostsFields(hasServiceCosts && prod.getTypeOfMerchandise() == 2);

        makeRaggedItemVisible(prod);
        // The ragged item action always returns to option 0 on a product change.
        cmbRaggedItemAction.setSelectedOption(0);

        refreshPurchaseOrders();
        actionPurchaseOrderNumber();

        ProductListPerCustomer plpc;
        // Mode 3 takes the current object from the field directly instead of through
        // getCurrentObject().
        if (this.getMode() != 3) plpc = (ProductListPerCustomer) getCurrentObject();
        else plpc = (ProductListPerCustomer) currentObject;

        setBillingMethodDefault(plpc);
        if (hasRelatedLoanBilling) {
            setAllowSalesField();
        }

        // number of washes without checkpoint
        if (noOfWashesNoCheckpoint > 0) {
            if (prod.getTypeOfMerchandise() == 2) {
                cbBypassCheckpoint.setEnabled(getAccessLevel() == 0);
                cbBypassCheckpoint.setSelected(true);
                spNoOfWashesNoCheckPoint.setEnabled(getAccessLevel() == 0 && cbBypassCheckpoint.isSelected());
                spNoOfWashesNoCheckPoint.setIntValue(noOfWashesNoCheckpoint);
            } else {
                cbBypassCheckpoint.setEnabled(false);
                cbBypassCheckpoint.setSelected(false);
                spNoOfWashesNoCheckPoint.setEnabled(false);
            }
        }
        //initialize the rent business unit combo box.
        if (cust != null) {

            // Billing method 4 or a size of "*" uses the method 4 business unit list and selects
            // its first entry, which assumes the list is not empty. Otherwise the residential rent
            // business units are loaded, and a single entry is selected and locked.
            if ((cmbBillingMethod.getSelectedOption() != 4 && !("*".equals(cmbSizeDefinition.getSelectedItem())))) {
                cmbRentBU.refreshForResidentialRentBU(cust.getID(), prod.getID());
                int items = cmbRentBU.getItemCount();
                if (items == 1) {
                    cmbRentBU.setSelectedIndex(0);
                    cmbRentBU.setEnabled(false);
                } else if (cmbBillingMethod.getSelectedOption() != 4 && !("*".equals(cmbSizeDefinition.getSelectedItem())))
                    cmbRentBU.setEnabled(true);
            } else {
                cmbRentBU.refreshBURentForBillingMethod4();

                cmbRentBU.setSelectedItem(cmbRentBU.getDataArray().get(0));
            }
        }
        if (hasSelfPayingClients) {
            // Self payment is offered only for type 1; other types are forced to value 1 and the
            // buttons are hidden.
            if (prod.getTypeOfMerchandise() == 1) {
                lblSelfPayment.setVisible(true);
                rbSelfPayment.getRBButton(1).setVisible(true);
                rbSelfPayment.getRBButton(2).setVisible(true);
            } else {
                lblSelfPayment.setVisible(false);
                rbSelfPayment.setSelectedValue(1);
                rbSelfPayment.getRBButton(1).setVisible(false);
                rbSelfPayment.getRBButton(2).setVisible(false);
            }
        }

        try {
            // The price container is rebound to the current object so the price table follows the
            // new product.
            pricesContainer.setParentPO(plpc);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        //Params For Auto Soil and Info Soil.
        if (autoSoilSystemSetting != 0 || (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
            setAutoSoilTabVisibility(cust, prod);
        }

        if (hasFreeCleanChange) {
            // Free clean change is always visible and always cleared; it can be enabled only with
            // billing method 3, full access, and a type 2 product.
            if (cmbBillingMethod.getSelectedOption() == 3) {
                cbFreeCleanChange.setVisible(true);
                cbFreeCleanChange.setEnabled(getAccessLevel() == 0 && prod != null && prod.getTypeOfMerchandise() == 2);
                cbFreeCleanChange.setSelected(false);
            } else {
                cbFreeCleanChange.setVisible(true);
                cbFreeCleanChange.setEnabled(false);
                cbFreeCleanChange.setSelected(false);
            }
        }

        refreshSeasonRelated(prod);

        cbShowFOCInv.setVisible(!settlementActive && prod.getTypeOfMerchandise() == 2);

        // Pre-wash can be edited only when the product's allow value is exactly 1, but it is
        // preselected for any positive value. Both need type 1 or 2 and a customer pre-wash
        // setting of 1.
        boolean productAllowsPrewashDefault = ((prod.getTypeOfMerchandise() == 2 || prod.getTypeOfMerchandise() == 1) && prod.getAllowPreWash() == 1);
        boolean customerAllowsPrewash = cust != null && (cust.getPreWashForGarments() == 1);
        cbAllowPreWash.setEnabled(productAllowsPrewashDefault && customerAllowsPrewash);

        boolean productAllowsPrewash = ((prod.getTypeOfMerchandise() == 2 || prod.getTypeOfMerchandise() == 1) && prod.getAllowPreWash() > 0);
        cbAllowPreWash.setSelected(productAllowsPrewash && customerAllowsPrewash);

        if (hasBudgetBI) {
            ((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).setParentPlpcAndSelect(currentplpc);
        }
    }

    //Enable GDImportRelevant that depend on specific rules/settings.
    public void checkEnableGDImportRelevant(Product prod) {
        // Only modes 1 and 4 evaluate the rule. Both the product and the size must be set, because
        // the check is per product and size.
        if (this.cust != null && (this.getMode() == 1 || this.getMode() == 4)) {
            //SizeDefinition is taken into account
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setCustomerID(cust.getID());
            plpc.setProduct(prod);
            plpc.setSizeDefinition((SizeDefinition) this.cmbSizeDefinition.getSelectedItem());
            if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) return;
            boolean isPLPCTheOnlyRowActive = false; //First row of active PlpC.
            try {
                //Check whether the same product/Size[/FinishingMethod] has already been created as an active PLPC.
                isPLPCTheOnlyRowActive = ProxyAppServer.getInstance().getGarmentMgr().isPLPCTheOnlyRowActive(plpc, true);
            } catch (Exception e) {
                // A failed lookup is only logged, and the row is then treated as not the only
                // active row.
                ExceptionHandler.handleWithLogOnly(e, "");
            }
            plpc.setTheOnlyActiveRowWithThisProdSize(isPLPCTheOnlyRowActive);
            //the selection of cbGDImportRelevant on the GUI.
            plpc.setGdImportRelevant(this.cbGDImportRelevant.isSelected());
            this.enableGDImportRelevant(plpc);
        }
    }

    //Season based rentals
    private void refreshSeasonRelated(Product product) {
        // A null product counts as type 1, which disables seasonal rent.
        int typeOfMerch = (product == null) ? 1 : product.getTypeOfMerchandise();
        boolean enabled = typeOfMerch == 2 && cmbSeasonType.getSelectedItem() != null;
        if (!enabled) {
            cmbSeasonalRent.setEnabled(false);
        } else {
            cmbSeasonalRent.setEnabled(getMode() != 3 && getAccessLevel() == 0);
        }

        // In modes 1 and 4 the seasonal rent option follows whether a season type is chosen: 1
        // when one is chosen, 0 when none is.
        if (getMode() == 1 || getMode() == 4)
            cmbSeasonalRent.setSelectedOption(cmbSeasonType.getSelectedItem() != null ? 1 : 0);
    }

    /**
     * Reads the product from the same control that productChange uses. Without a customer, the
     * product is null.
     */
    private void refreshSeasonRelated() {
        Product prod = null;
        if (cust != null) {
            if (!hasMasterAccountRestrictOnProduct(cust))
                prod = srfProduct.getSelectedProduct();
            else
                prod = (Product) cmbProduct.getSelectedItem();
        }
        refreshSeasonRelated(prod);
    }

    /**
     * Shows or hides the service cost label, its three charge options, the two "for" options and
     * the price field together.
     */
    protected void displayServiceCostsFields(boolean visible) {
        lblChargeServiceCosts.setVisible(visible);
        rbChargeServiceCosts.getRBButton(0).setVisible(visible);
        rbChargeServiceCosts.getRBButton(1).setVisible(visible);
        rbChargeServiceCosts.getRBButton(2).setVisible(visible);
        lblChargeServiceCostsFor.setVisible(visible);
        rbChargeServiceCostsFor.getRBButton(0).setVisible(visible);
        rbChargeServiceCostsFor.getRBButton(1).setVisible(visible);
        txtCustomerServiceCostsPrice.setVisible(visible);
    }

    /**
     * Price usage 3 disables most rent and billing controls and clears invoice-frequency pricing
     * and, when settlement is active, overuse charging. A null price-usage group is treated as
     * "not 3". Prices are recalculated at the end.
     */
    protected void enableControlsForPriceUsage() {
        btnGroupInvBillingType.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
        dfCircInventory3.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                && btnGroupInvBillingType.getSelectedValue() == 0);
        cbInvoiceFrequencyRelatedRentPrice.setEnabled(getAccessLevel() == 0
                && (btnGroupInvBillingType.getSelectedValue() == 0)
                && cust != null
                && cust.isSplitInvoicesPerActivity()
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
        if (rbPriceUsage != null && rbPriceUsage.getSelectedValue() == 3) {
            cbInvoiceFrequencyRelatedRentPrice.setSelected(false);
        }
        if (settlementActive) {
            if (rbPriceUsage != null && rbPriceUsage.getSelectedValue() == 3) {
                cbChargeOveruse3.setSelected(false);
            }
            cbChargeOveruse3.setEnabled(getAccessLevel() == 0
                    && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                    && btnGroupInvBillingType.getSelectedValue() == 1);
        }
        spAfterDeprecCharge.setEnabled(getAccessLevel() == 0
                && !percAfterDepreciationFixedValue
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                && (btnGroupInvBillingType.getSelectedValue() == 1
                || btnGroupInvBillingType.getSelectedValue() == 2));
        if (rbPriceUsage != null && rbPriceUsage.getSelectedValue() == 2) {
            cbChargeWashesOnlyCOG3.setSelected(false);
        }
        // Washes-only charging is available only for price usage 3, or when there is no
        // price-usage group; selecting price usage 2 clears it first.
        cbChargeWashesOnlyCOG3.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() == 3));
        // Weeks-based charging and charging rent for items not returned apply only to billing type
        // 4.
        spAfterWeeks.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                && (btnGroupInvBillingType.getSelectedValue() == 4));
        cmbChargeRentNotReturned.setEnabled(getAccessLevel() == 0
                && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3)
                && (btnGroupInvBillingType.getSelectedValue() == 4));
        updatePrices(true);
    }

    // Reacts to selection changes of the size definition and finishing method combo boxes.
    private class MySizeFinishingMethodListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (cust == null) {
                    return;
                }
                if (settingDEFINEDEFAULTSUPPLIERPLPC == 1) {
                    srfDefaultSupplier.setSizeDefinition((SizeDefinition) cmbSizeDefinition.getSelectedItem());
                }
                if (e.getSource() == cmbFinishingMethod) {
                    // When master account management applies outside mode 2, the size list is
                    // limited to sizes that have existing price lists for the product and
                    // finishing method; finMethodID stays -1 when no method is selected.
                    if (useMasterAccountManagement && getMode() != 2) {
                        if (cust.getContractUsage() == 1) {
                            Product prod = null;
                            // The product comes from the search field unless the customer's master
                            // account restricts products, in which case it comes from the product
                            // combo box.
                            if (!hasMasterAccountRestrictOnProduct(cust)) {
                                prod = (Product) srfProduct.getPersistentObject();
                            } else {
                                prod = (Product) cmbProduct.getSelectedItem();
                            }
                            if (prod == null) {
                                return;
                            }
                            long finMethodID = -1;
                            if (cmbFinishingMethod.getSelectedItem() != null) {
                                finMethodID = ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID();
                            }
                            // In the route assistant's new dialog, -1 is passed instead of the
                            // customer ID. Otherwise, customers restricted by their master account
                            // are looked up through the master account's ID.
                            if (thisObj.getParentDataEntryForm() instanceof RouteAssistantTransactionListTable.ProductListPerCustomerNewDialog) {
                                cmbSizeDefinition.refreshForExistingPriceLists(prod.getID(), prod.getTypeOfMerchandise() == 2, -1,
                                    finMethodID);
                            } else {
                                if (!hasMasterAccountRestrictOnProduct(cust)) {
                                    cmbSizeDefinition.refreshForExistingPriceLists(prod.getID(), prod.getTypeOfMerchandise() == 2,
                                        cust.getID(),finMethodID);
                                } else {
                                    cmbSizeDefinition.refreshForExistingPriceLists(cust.getMasterAccount().getID(), prod.getID(), cust.getID(), finMethodID);
                                }
                            }
                        }
                    }
                    updatePrices(true);
                }
                Product prod = null;
                if (!hasMasterAccountRestrictOnProduct(cust)) {
                    prod = (Product) srfProduct.getPersistentObject();
                } else {
                    prod = (Product) cmbProduct.getSelectedItem();
                }
                SizeDefinition sizeDef = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
                FinishingMethod finMeth = (FinishingMethod) cmbFinishingMethod.getSelectedItem();
                if ((prod == null) || (sizeDef == null) || (finMeth == null)) {
                    // The finishing method colour is applied even when the selection is
                    // incomplete, so the editor shows the chosen method's colour, or white
                    // ("FFFFFF") when there is no method or it has no colour, before returning.
                    cmbFinishingMethod.backgroundColorForTextEditor(finMeth != null ? finMeth.getColor() != null ? finMeth.getColor() : "FFFFFF" : "FFFFFF");
                    return;
                }
                // The product, size and finishing method fields are only overwritten once all
                // three selections are non-null, so a partial selection leaves the previous state
                // in place.
                product = prod;
                sizeDefinition = sizeDef;
                finishingMethod = finMeth;
                dfCircInventory1.getParentPO().setSizeDefinition(sizeDefinition);
                dfCircInventory1.getParentPO().setFinishingMethod(finishingMethod);
                // The billing option is saved before options are shown or hidden and restored
                // after, so hiding option 1 or 2 does not silently drop the user's choice.
                int savBillingMethod = cmbBillingMethod.getSelectedOption();
                if (getMode() != 4) {
                    // A size code of "*" marks a non-normal size: billing option 1 is hidden for
                    // merchandise type 1, option 2 appears only for type 2 with under-use method
                    // 4, and the return-to-stock options flip from 3 to 0 and 1.
                    if (sizeDefinition.getCode().equals("*")) {
                        cmbBillingMethod.setOptionVisible(2,
                                prod.getTypeOfMerchandise() == 2 && underUseMethod == UNDERUSEMETHOD_GARM_LINEN);
                        if (prod.getTypeOfMerchandise() == 1) {
                            cmbBillingMethod.setOptionVisible(1, false);
                        }
                        normalSize = false;
                        cmbAllowReturnToStock.setOptionVisible(1, true);
                        cmbAllowReturnToStock.setOptionVisible(3, false);
                        cmbAllowReturnToStock.setOptionVisible(0, true);
                    } else {
                        cmbBillingMethod.setOptionVisible(1, true);
                        if (prod.getTypeOfMerchandise() == 1
                            || prod.getTypeOfMerchandise() == 2) {
                            cmbBillingMethod.setOptionVisible(2, true);
                        }
                        normalSize = true;
                        cmbAllowReturnToStock.setOptionVisible(1, false);
                        cmbAllowReturnToStock.setOptionVisible(3, true);
                        cmbAllowReturnToStock.setOptionVisible(0, false);
                    }
                }
                btnCustomLogoMatDetails.setVisible(!"*".equals(sizeDefinition.getCode())
                    && prod.getTypeOfMerchandise() == 1);

                if (getMode() != 4) {
                    cmbBillingMethod.setSelectedOption(savBillingMethod);
                }
                checkSpecificFillPercentage();
                ProductListPerDistributionPoint lastPLPDP = null;
                // The fixed rent quantity is fetched only for user changes, not while an object is
                // being mapped to the screen, so loading a record does not overwrite its stored
                // quantity.
                if (!isFromMapObjectToScreen()) {
                    try {
                        // Today's date is converted to the long form the call expects.
                        fixedQuantity = ProxyAppServer.getInstance().getContractMgr().getFixedRentQuantity(
                                ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
                                cust.getID(),
                                prod.getID(),
                                sizeDef.getID(),
                                finMeth.getID(),
                                true);

                        // The fixed quantity text is only refreshed when the fixed-quantity option
                        // is active; otherwise the fetched value is kept in the field without
                        // being shown.
                        if (rbFixedQty.isSelected()) {
                            txtFixedQty.setText("" + fixedQuantity);
                        }
                    } catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                }
                setBillingControls(prod.getTypeOfMerchandise(), sizeDef.getCode().equals("*"));
                // After a user change with central stock, the stockroom combo caches are reset so
                // they reload for the new selection, and the stockroom box is cleared except in
                // mode 4.
                if (hasCentralStock && !isFromMapObjectToScreen()) {
                    cmbAlreadyLoad = false;
                    cmbDummyAlreadyLoad = false;
                    if (getMode() != 4) {
                        cbStockroom.setSelected(false);
                    }
                }
                // Always true here, since the null check above returns when sizeDef is null; this
                // block re-applies the selected size to the prices container's parent object.
                if (sizeDef != null) {
                    sizeDefinition = sizeDef;
                    normalSize = !sizeDefinition.getCode().equals("*");
                    ((ProductListPerCustomer)pricesContainer.getParentPO()).setSizeDefinition(sizeDef);
                }
                try {
                    // Mode 1 reloads price data from scratch; other modes recalculate the prices
                    // already present.
                    if (getMode() == 1) {
                        pricesContainer.refreshPriceData(-1);
                    } else {
                        updatePrices(false);
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
                // Non-normal sizes cannot use delayed even exchange, fixed delivery schemes or
                // clean counting; for normal sizes, fixed delivery is also blocked when billing
                // option 1 is combined with changes per week.
                if (!normalSize) {
                    rbDelayedEvenExchange.setEnabled(false);
                    rbFixedDeliveryScheme.setEnabled(false);
                    cbCleanCounted.setEnabled(false);
                } else {
                    boolean cw = cmbBillingMethod.getSelectedOption() == 1 && rbChangesPerWeek.isSelected();
                    rbDelayedEvenExchange.setEnabled((normalSize && getAccessLevel() == 0));
                    rbFixedDeliveryScheme.setEnabled(!cw && normalSize && getAccessLevel() == 0);
                    cbCleanCounted.setEnabled(getAccessLevel() == 0);
                }
                // The current option is selected again so any listeners on the billing combo
                // re-run against the newly visible options.
                cmbBillingMethod.setSelectedOption(cmbBillingMethod.getSelectedOption());
                btnDefineDeliveryQuantity.setEnabled(normalSize);
                // Fixed wearers and changes are editable only with changes per week and a positive
                // system setting; otherwise all related controls are disabled.
                if (rbChangesPerWeek.isSelected() && systemSettingFixedWearersChanges > 0) {
                    cbUserFixedNumbersOfWearers.setEnabled(true);
                    btnFixedWearersChanges.setEnabled(cbUserFixedNumbersOfWearers.isSelected());
                } else {
                    cbUserFixedNumbersOfWearers.setEnabled(false);
                    btnFixedWearersChanges.setEnabled(false);
                    txtNumberOfChanges.setEnabled(false);
                    txtNumberOfWearer.setEnabled(false);
                }

            } else if (settingDEFINEDEFAULTSUPPLIERPLPC == 1) {
                srfDefaultSupplier.setSizeDefinition((SizeDefinition) cmbSizeDefinition.getSelectedItem());
            }
            // This runs for every item event, including deselection, so the wearer and change
            // counts are zeroed whenever the user-fixed option is off.
            if (!cbUserFixedNumbersOfWearers.isSelected()) {
                txtNumberOfWearer.setText("0");
                txtNumberOfChanges.setText("0");
            }

            refreshPurchaseOrders();
            actionPurchaseOrderNumber();
            checkEnableGDImportRelevant(product);
            enableDefineDeliveryButton();
        }
    }

    private class MyPropertyChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // This check stands apart from the else-if chain below, so a systematic replacement
            // event is also tested against the later independent checks.
            if (evt.getSource() == btnGroupSystematicReplacement) {
                    setSystematicReplacement((Product) srfProduct.getPersistentObject());
            }
            if (evt.getSource() == btnGroupInvBillingType) {
                if (rbPriceUsage != null && !rbPriceUsage.isSelectedValueNone())
                    ((ProductListPerCustomer) getObject()).setPriceUsage(rbPriceUsage.getSelectedValue());
                ((ProductListPerCustomer) getObject()).setBillingMethod(cmbBillingMethod.getSelectedOption());
                // The FOC invoice checkbox is enabled only when billing method option 3 and
                // invoice billing type 1 are both selected; any other pair disables it.
                cbShowFOCInv.setEnabled((cmbBillingMethod.getSelectedOption() == 3) 
						&& (btnGroupInvBillingType.getSelectedValue() == 1));
                // Every billing type change first disables and zeroes the weeks spinner and
                // disables the not-returned combo; only case 4 turns them back on, so no stale
                // value survives a switch away from it.
                spAfterWeeks.setEnabled(false);
                spAfterWeeks.setValue(0);
                cmbChargeRentNotReturned.setEnabled(false);
                switch (btnGroupInvBillingType.getSelectedValue()) {
                    case 0:
                    	// In case 0, price usage value 3 locks the circulation inventory field
                    	// even at access level 0, and a null price usage group counts as not 3.
                    	dfCircInventory3.setEnabled(getAccessLevel() == 0 &&
		                		(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        // This only disables the overuse checkbox and never re-enables it; case 1
                        // re-enables it, and only while settlement is active.
                        if (settlementActive) {
                        	cbChargeOveruse3.setEnabled(false);
                        }
                        spAfterDeprecCharge.setEnabled(false);
                        cbSoilCounted.setEnabled(getAccessLevel() == 0);
                        cbInvoiceFrequencyRelatedRentPrice.setEnabled(getAccessLevel() == 0 &&
                        		cust != null && cust.isSplitInvoicesPerActivity() &&
                        		(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        break;
                    case 1:
                    	dfCircInventory3.setEnabled(false);
                    	if (settlementActive)
                    		cbChargeOveruse3.setEnabled(getAccessLevel() == 0 &&
                            		(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        // A fixed depreciation percentage keeps this spinner disabled whatever the
                        // billing type.
                        spAfterDeprecCharge.setEnabled(getAccessLevel() == 0 && !percAfterDepreciationFixedValue &&
                        		(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        cbSoilCounted.setEnabled(getAccessLevel() == 0);
        				cbInvoiceFrequencyRelatedRentPrice.setEnabled(false);
        				cbInvoiceFrequencyRelatedRentPrice.setSelected(false);
                        break;
                    case 2:
                    	cbInvoiceFrequencyRelatedRentPrice.setEnabled(false);
        				cbInvoiceFrequencyRelatedRentPrice.setSelected(false);
                        break;
                    case 3:
                    	// Billing type 3 forces soil counting on and locks the checkbox so it
                    	// cannot be cleared.
                    	cbSoilCounted.setSelected(true);
                        cbSoilCounted.setEnabled(false);
        				cbInvoiceFrequencyRelatedRentPrice.setEnabled(false);
        				cbInvoiceFrequencyRelatedRentPrice.setSelected(false);
        				spAfterDeprecCharge.setEnabled(false);
                        break;
                    case 4:
                    	spAfterWeeks.setEnabled(getAccessLevel() == 0 &&
                    			(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        spAfterDeprecCharge.setEnabled(false);
                        // The billing type test here is always true inside case 4, so only access
                        // level and garment product decide.
                        cmbChargeRentNotReturned.setEnabled(getAccessLevel() == 0 && isGarmentProduct &&
                        		btnGroupInvBillingType.getSelectedValue() == 4);
                        break;
                    default:
                        cbSoilCounted.setEnabled(getAccessLevel() == 0);
                        spAfterDeprecCharge.setEnabled(false);
                }
            } else if (evt.getSource() == btnChargeWashesOnlyCOG4) {
                // The code-uniquely checkbox is touched only for BDE customers on billing method
                // 4; otherwise its enabled state is left as it was.
                if (isBDECustomer && cmbBillingMethod.getSelectedOption() == 4) {
                    cbCodeUniquely.setEnabled(getAccessLevel() == 0 &&
                            !isORPack &&
                            (btnChargeWashesOnlyCOG4.getSelectedValue() == 2 || btnChargeWashesOnlyCOG4.getSelectedValue() == 3));
                }
                
            	// Wash charge option 4 forces automatic sales on and locks it; any other option
            	// clears it and enables it only if the customer allows automatic sales.
            	if (btnChargeWashesOnlyCOG4.getSelectedValue() == 4) {
        			cbAutomaticSales.setEnabled(false);
        			cbAutomaticSales.setSelected(true);
            	} else {
        			cbAutomaticSales.setEnabled(cust != null && cust.isAllowAutomaticSales() &&
        					getAccessLevel() == 0);
            		cbAutomaticSales.setSelected(false);
            	}
            	
                // Prices are recalculated after the automatic sales state is set, so they see the
                // new selection.
                updatePrices(true);
            } else if (evt.getSource() == rbPriceUsage) {
                enableControlsForPriceUsage();
                if (hasLossForPool)
                	enableChargeLossNonReturnedAfterDays(cust, (Product) srfProduct.getPersistentObject());
            }
            if (evt.getSource() == rbChargeServiceCosts) {
                // In mode 3 the price field stays disabled; in mode 1 it skips the refresh done
                // for the other modes.
                if (getMode() == 1) {
                	txtCustomerServiceCostsPrice.setEnabled(rbChargeServiceCosts.getSelectedValue() 
                			== 2 && rbChargeServiceCosts.isEnabled());
                } else {
                	txtCustomerServiceCostsPrice.setEnabled(rbChargeServiceCosts.getSelectedValue() 
                			== 2 && rbChargeServiceCosts.isEnabled() && getMode() != 3);
                	txtCustomerServiceCostsPrice.refresh();
                }
                // Leaving option 2 closes any open price dialog, except in mode 3, and empties the
                // field so no old price remains.
                if (rbChargeServiceCosts.getSelectedValue() != 2) {
                	if (txtCustomerServiceCostsPrice.dialog != null && getMode() != 3)
                		txtCustomerServiceCostsPrice.dialog.actionCancel();
			    	txtCustomerServiceCostsPrice.setEnabled(false);
			    	txtCustomerServiceCostsPrice.clearField();
			    	txtCustomerServiceCostsPrice.refresh();
                }
                // The price is required only while option 2 is selected.
                txtCustomerServiceCostsPrice.setNotNull(rbChargeServiceCosts.getSelectedValue() == 2);
            }
            if (evt.getSource() == cmbSoilCountMethod ) {
            	checkInvWashBasedOnSoilCount();
            	// With system setting 0 and a non-default setting, the auto soil checkbox is left
            	// alone; this condition is repeated below for the auto soil events.
            	if (autoSoilSystemSetting != 0 || //for other system setting
            			(autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
	            	// Soil count method 0 turns auto soil off and clears its values.
	            	if (cmbSoilCountMethod.getSelectedOption() == 0) {
	            		cbAutoSoil.setEnabled(false);
	            		clearAutoSoil();
	            	} else 
	            		cbAutoSoil.setEnabled(true);
            	}
            }
            if (evt.getSource() == btnGroupInvBillingTypeBM2) {
                // Values other than 0 and 1 change nothing here.
                switch (btnGroupInvBillingTypeBM2.getSelectedValue()) {
                    case 0:
                        dfCircInventory2.setEnabled(getAccessLevel() == 0);
                        // Real circulation is disabled for type 0 but not re-enabled for type 1.
                        dfRealCirc.setEnabled(false);
                        break;
                    case 1:
                        dfCircInventory2.setEnabled(false);
                        break;
                }
            }
            
            if (autoSoilSystemSetting != 0 || //for other system setting
            		(autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
				if (evt.getSource() == btnGroupAutoSoil)
					refreshAutoSoil((Product) srfProduct.getPersistentObject());
				if (evt.getSource() == dfAutoSoilPercentage)
					recalculateAutoSoilQuantities((Product) srfProduct.getPersistentObject(),
									(SizeDefinition) cmbSizeDefinition.getSelectedItem(),
									(FinishingMethod) cmbFinishingMethod.getSelectedItem());
            }
        } //propertyChange
    }

 //class MyPropertyChangeListener

    /**
     * Code-uniquely plus billing method 4 defaults the wash charge to option 2; every other case
     * resets it to 0.
     */
    public void setDefaultDependingOnCodeUniquelyAndBM() {
    	if (cbCodeUniquely.isSelected() && cmbBillingMethod.getSelectedOption() == 4)
    		btnChargeWashesOnlyCOG4.setSelectedValue(2);
    	else 
    		btnChargeWashesOnlyCOG4.setSelectedValue(0);
    }

    /**
     * This overload changes nothing unless billing method is 4; merchandise type 3 then takes
     * precedence over code-uniquely and selects option 4.
     */
    public void setDefaultDependingOnCodeUniquelyAndBM(int typeOfMerchandise) {
    	if (cmbBillingMethod.getSelectedOption() == 4)
    		if (typeOfMerchandise == 3)
    			btnChargeWashesOnlyCOG4.setSelectedValue(4);
    		else if (cbCodeUniquely.isSelected())
    			btnChargeWashesOnlyCOG4.setSelectedValue(2);
    		else
    			btnChargeWashesOnlyCOG4.setSelectedValue(0);
    }

 //setDefaultDependingOnCodeUniquelyAndBM
    
	public void checkDepositStockEnabled() {
    	Product prod = null;
    	// With a master account restriction on products, the product comes from the combo box
    	// instead of the search field.
    	if (!hasMasterAccountRestrictOnProduct(cust))
    		prod = (Product) srfProduct.getPersistentObject();
    	else
    		prod = (Product) cmbProduct.getSelectedItem();
		
		// Deposit stock is offered when either the deposit path (customer allows it, merchandise
		// type 2) or the rent-on-stock path (passive stock recorded, billing method 3) holds; both
		// require code-uniquely. Since && binds tighter than ||, each line pair forms one path.
		boolean enable = (hasDepositStock && cust != null && cust.isDepositStockAllowed() && prod != null &&
							prod.getTypeOfMerchandise() == 2 && cbCodeUniquely.isSelected() ||
						hasRentOnStock && prod != null && prod.isRecordPassiveStock() && 
							cmbBillingMethod.getSelectedOption() == 3 && cbCodeUniquely.isSelected()); 
		// Outside access level 0 the checkbox stays disabled even when a path holds.
		cbAllowDepositStock.setEnabled(enable && getAccessLevel() == 0);
		// Viewing items needs code-uniquely and is never allowed in mode 1.
		btnViewUI.setEnabled(cbCodeUniquely.isSelected() && getMode() != 1);
	}

    // Keeps the dependent controls, prices and settings in step with the form's checkboxes
    private class MyCBListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent ie)  {
            // Every branch reads customer settings or the selected product, so no checkbox change
            // has any effect until a customer is set.
            if (cust == null) return;
            Product prod = null;
            // The product comes from the search field by default, but from the combo box when the
            // customer's master account restricts products; prod may still be null.
            if (!hasMasterAccountRestrictOnProduct(cust)) prod = (Product)srfProduct.getPersistentObject();
            else prod = (Product)cmbProduct.getSelectedItem();

            if (ie.getSource() == cbSpecificBundleSize) {
                // Throughout, a dependent field is editable only when its checkbox is on and
                // getAccessLevel() is 0.
                spSpecificBundleSize.setEnabled(cbSpecificBundleSize.isSelected() && getAccessLevel()==0);
                // The lower bound drops to 0 when unchecked so the reset value below stays within
                // range; setting bounds first keeps setIntValue from meeting the old limits.
                if (cbSpecificBundleSize.isSelected()) spSpecificBundleSize.setMinMaxValues(1,9999);
                else spSpecificBundleSize.setMinMaxValues(0,9999);

                spSpecificBundleSize.setIntValue(cbSpecificBundleSize.isSelected() ? 1 : 0);
            }
            // Wash limits are edited here only when useTreatmentCheck is 0; otherwise the
            // treatment-check scheme branch applies.
            if (useTreatmentCheck == 0 && ie.getSource() == cbMaxWashes) {
                spMaxWashes.setEnabled(cbMaxWashes.isSelected() && getAccessLevel()==0);
                if (cbMaxWashes.isSelected()) spMaxWashes.setMinMaxValues(1,9999);
                else spMaxWashes.setMinMaxValues(0,9999);
                // When checked, the limit starts from the product's own max washes, or 0 without a
                // product; unchecked always writes 0.
                spMaxWashes.setIntValue(cbMaxWashes.isSelected() ? (prod!=null ? prod.getMaxWashes() : 0) : 0);
            }
            if (useTreatmentCheck == 0 && ie.getSource() == cbWashesSpecialTreatment) {
                spWashesSpecialTreatment.setEnabled(cbWashesSpecialTreatment.isSelected() && getAccessLevel()==0);
                if (cbWashesSpecialTreatment.isSelected()) spWashesSpecialTreatment.setMinMaxValues(1,9999);
                else spWashesSpecialTreatment.setMinMaxValues(0,9999);
                spWashesSpecialTreatment.setIntValue(cbWashesSpecialTreatment.isSelected() ? 1 : 0);
            }
            if (ie.getSource() == cbSoilCounted) {
                if (cbSoilCounted.isSelected()) {
                    cmbSoilCountMethod.setEnabled(getAccessLevel()==0);
                    cmbSoilCountMethod.setSelectedOption(1);
                    dfOnSiteInventory.setEnabled(getAccessLevel()==0);
                    cbOnSiteInventoryCount.setEnabled(getAccessLevel()==0);
                    // Checking soil counting restores the on-site inventory count to the form's
                    // default instead of keeping the previous choice.
                    cbOnSiteInventoryCount.setSelected(defaultOnSiteInventoryCount);
                }
                else {
                    cmbSoilCountMethod.setEnabled(false);
                    cmbSoilCountMethod.setSelectedItem(null);
                    dfOnSiteInventory.setEnabled(false);
                    cbOnSiteInventoryCount.setSelected(false);
                    cbOnSiteInventoryCount.setEnabled(false);
                }
                if (hasRelatedLoanBilling) {
                    // With related loan billing, sales and soil counting exclude each other: sales
                    // stay allowed only without soil counting and when there is no product, the
                    // product has merchandise type 3, automatic sales is on, or billing method
                    // option 4 is chosen.
                    cbAllowSales.setEnabled(!cbSoilCounted.isSelected() &&
                            (srfProduct.getPersistentObject()==null
                            || ((Product)srfProduct.getPersistentObject()).getTypeOfMerchandise()==3
                            || cbAutomaticSales.isSelected()
                            || cmbBillingMethod.getSelectedOption()==4));
                    // A disabled sales checkbox is also cleared so no hidden selection remains.
                    if (!cbAllowSales.isEnabled()) cbAllowSales.setSelected(false);
                }
                checkInvWashBasedOnSoilCount();
            }
            if (hasRelatedLoanBilling && ie.getSource() == cbAllowSales) {
                // Reverse side of the same exclusion: allowing sales disables and clears soil
                // counting.
                cbSoilCounted.setEnabled(!cbAllowSales.isSelected());
                if (!cbSoilCounted.isEnabled()) cbSoilCounted.setSelected(false);
            }
            if (ie.getSource() == cbWashingProcess) {
                // The numbers 1, 2 and 3 select which multiplant default is applied: bulk put-up,
                // washing process and treatment-check scheme.
                setDefaultValuesForMultiplantSetting(SOURCE_WASHING_PROCESS);
                cmbWashingProcess.setEnabled(cbWashingProcess.isSelected() && getAccessLevel()==0);
            }
            if (useTreatmentCheck != 0 && ie.getSource() == cbTreatmentCheckScheme) {
                cmbTreatmentCheckScheme.setEnabled(cbTreatmentCheckScheme.isSelected() && getAccessLevel()==0);
                setDefaultValuesForMultiplantSetting(SOURCE_TREATMENT_CHECK_SCHEME);
            }
            if (hasCleanroomBatches && ie.getSource() == cbSterilisationRequired) {
                // Checking sterilisation reloads the subcontractor list; unchecking clears both
                // the subcontractor and its treatment so no stale pair is kept.
                if (cbSterilisationRequired.isSelected()) cmbSubcontractor.refresh();
                else {
                    cmbSubcontractor.setSelectedNullItem();
                    cmbTreatmentsPerSubcontractor.setSelectedNullItem();
                }
                cmbSubcontractor.setEnabled(cbSterilisationRequired.isSelected() && getAccessLevel()==0);
                cmbTreatmentsPerSubcontractor.setEnabled(cbSterilisationRequired.isSelected() && getAccessLevel()==0);
            }
            if (hasORS && ie.getSource() == cbDeliveryLabelLayout) {
                cmbDeliveryLabelLayout.setEnabled(cbDeliveryLabelLayout.isSelected() && getAccessLevel()==0);
                // The label layout is cleared on every toggle, so re-checking starts empty.
                cmbDeliveryLabelLayout.setSelectedItem(null);
            }
            if (ie.getSource() == cbFinishingCode) {
                cmbFinishingCode.setEnabled(cbFinishingCode.isSelected() && getAccessLevel()==0);
                // The finishing code is required only while it is editable; when checked it is
                // prefilled from the product.
                cmbFinishingCode.setNotNull(cmbFinishingCode.isEnabled());
                if (cbFinishingCode.isSelected() && prod!=null) cmbFinishingCode.setSelectedItem(prod.getFinishingCode());
                else cmbFinishingCode.setSelectedItem(null);
            }
            if (ie.getSource() == cbSeasonRelated) {
                cmbSeasonType.setEnabled(cbSeasonRelated.isSelected() && getAccessLevel()==0);
                // The season type is required only while season-related is on, and the
                // charge-rent-inactive flag is reset on every toggle.
                cmbSeasonType.setNotNull(cbSeasonRelated.isSelected());
                cmbSeasonType.setSelectedItem(null);
                cbChargeRentInactive.setSelected(false);
                refreshSeasonRelated();
            }
            if (ie.getSource() == cbDelFreqRelatedPricing) {
                updateRentPrices();
            }
            if (ie.getSource() == cbStraightEvenExchange) {
                // Soil count methods 2 and 3 are offered only with straight even exchange.
                cmbSoilCountMethod.setOptionVisible(2,cbStraightEvenExchange.isSelected());
                cmbSoilCountMethod.setOptionVisible(3,cbStraightEvenExchange.isSelected());
            }
            if (ie.getSource() == cbBulkPutUp) {
                cmbBulkPutUp.setEnabled(cbBulkPutUp.isSelected() && getAccessLevel()==0);
                setDefaultValuesForMultiplantSetting(SOURCE_PUTUP_TYPE);
            }
            if (ie.getSource() == cbCodeUniquely) {
                checkDepositStockEnabled();
                codeUniquelySelected();
                // The loss-for-pool settings depend on unique coding, so they are recalculated
                // after it changes.
                if (hasLossForPool) {
                    enableChargeLossNonReturnedAfterDays(cust,prod);
                    enableChargeLossNonReturnedCOG4(prod);
                }
            }
            if (ie.getSource() == cbAllowDepositStock) {
                if (cbAllowDepositStock.isSelected()) {
                    txtDepositStockLocation.setEnabled(getAccessLevel() == 0);
                    // The deposit stock charge percentage can be edited only with billing method
                    // option 3.
                    dfDepositStockChargePerc.setEnabled(getAccessLevel() == 0
                            && cmbBillingMethod.getSelectedOption() == 3);
                } else {
                    txtDepositStockLocation.setEnabled(false);
                    // Unchecking deposit stock clears the location, the percentage (to 0.0) and
                    // the calculated rent price display.
                    txtDepositStockLocation.setText(null);
                    dfDepositStockChargePerc.setEnabled(false);
                    dfDepositStockChargePerc.setValue(0.0);
                    txtCalculatedRentPrice.setText(null);
                    lblCalculatedRentPriceCurrency.setText(null);
                }
            }
            if ((ie.getSource() == cbChargeWashesOnlyCOG3 || ie.getSource() == cbChargeWashesOnlyCOG5
                    || ie.getSource() == cbChargeWash || ie.getSource() == cbChargeWashesOnlyCOG1) && getMode()!=4) {
                updatePrices(true);
            }
            if (ie.getSource() == cbAutoReplacementDifference) {
                if (cbAutoReplacementDifference.isSelected()) {
                    // Automatic replacement of the difference turns off systematic replacement;
                    // re-enabling requires no product or merchandise type 1.
                    cbrbSystematicReplacement.setSelectedValue(0);
                    cbSystematicReplacement.setEnabled(false);
                }
                else {
                    cbSystematicReplacement.setEnabled(getAccessLevel()==0 && (prod==null || prod.getTypeOfMerchandise() == 1));
                }
            }
            if (hasInvoicePerActivity && ie.getSource() == cbInvoiceFrequencyRelatedRentPrice) {
                try {
                    // The rent price follows the invoice frequency only when the customer splits
                    // invoices per activity; otherwise the link is removed.
                    if (cbInvoiceFrequencyRelatedRentPrice.isSelected() && cust.isSplitInvoicesPerActivity()) {
                        ((ProductListPerCustomer)getObject()).setInvoiceFreqRelatedRentPrice(true);
                        // The container gets the current object again before each change so it
                        // edits the object now shown on the form.
                        pricesContainer.setParentPO((ProductListPerCustomer)getObject());
                        //rent frequency is set to the invoice frequency
                        pricesContainer.changeRentPriceFrequency("{" + rbPriceFrequencyNumber.getOptionText(invoiceFrequencyNumber) + "}");
                        pricesContainer.changeRentPriceFrequency(invoiceFrequencyNumber);
                    }
                    else {
                        ((ProductListPerCustomer)getObject()).setInvoiceFreqRelatedRentPrice(false);
                        pricesContainer.setParentPO((ProductListPerCustomer)getObject());
                        pricesContainer.changeRentPriceFrequency("");
                        // An empty text and -1 together clear the invoice-linked frequency.
                        pricesContainer.changeRentPriceFrequency(-1L);
                    }
                }
                catch (Exception ex) {
                    // Failures are shown in a dialog; the checkbox keeps its new state even if the
                    // price update did not complete.
                    ExceptionHandler.handleWithDialog(ex,res.getString("Cannot_retrieve"));
                }
            }
            if (ie.getSource() == cbDeliverReplaceQty) {
                checkSRCChargeRent();
            }
            if (ie.getSource() == cbChargeLossForNotReturnedPool) {
                // The days field is editable only while loss for non-returned pool items is
                // charged; no access-level check applies here.
                spAfterDays.setEnabled(cbChargeLossForNotReturnedPool.isSelected());
            }
            if (ie.getSource() == cbUserFixedNumbersOfWearers) {
                // The wearer-changes button and the redisplay text follow the
                // fixed-number-of-wearers checkbox.
                btnFixedWearersChanges.setEnabled(cbUserFixedNumbersOfWearers.isSelected());
                populateNumberOfWearersAndChangesRedisplayText();
            }
        }
    }

	/**
	 * Method set Code Uniquely checkbox
	 */

	private void codeUniquelySelected()
	{
		// set visible and enable depending on checkbox
		if (isBDECustomer && cmbBillingMethod.getSelectedOption() == 4)
		{

			// With billing method 4 for a BDE customer, the charge-washes choice can be edited
			// only at access level 0 and only when coding uniquely is off.
			btnChargeWashesOnlyCOG4.getRBButton(0).setEnabled(getAccessLevel() == 0 && !cbCodeUniquely.isSelected());
			btnChargeWashesOnlyCOG4.getRBButton(1).setEnabled(getAccessLevel() == 0 && !cbCodeUniquely.isSelected());
			// Defaults are not reset while the screen is being filled from the object, so stored
			// values are not overwritten on load.
			if (!isFromMapObjectToScreen())
			{
				setDefaultDependingOnCodeUniquelyAndBM();
			}

		}
		// enable the "after weeks" invoice billing option depending on checkbox
		if (btnGroupInvBillingType.getNoOfOptions() == 5)
		{
			// The fifth invoice billing option ("after weeks") is available only at access level
			// 0, when btnViewUI is visible and coding uniquely is on.
			final boolean afterWeeks = getAccessLevel() == 0 && btnViewUI.isVisible() && cbCodeUniquely.isSelected();

			btnGroupInvBillingType.setOptionEnabled(4, afterWeeks);
			spAfterWeeks.setEnabled(afterWeeks);
			// When "after weeks" is unavailable, the week count is reset to 0 and, in mode 1, the
			// billing type falls back to option value 0.
			if (!afterWeeks)
			{
				spAfterWeeks.setValue(0);
				if (getMode() == 1)
				{
					btnGroupInvBillingType.setSelectedValue(0);
				}
			}
		}
	}

	/**
	 * Ties a checkbox to a radio-button group: the group is enabled only while the box is ticked,
	 * and 0 stands for "unticked".
	 */
	private class CBRBGroup implements ItemListener
	{
		private JABSCheckBox checkBox;

		private ABSRBBtnGroup btnGroup;

		private int defValue;

		CBRBGroup(final JABSCheckBox checkBox, final ABSRBBtnGroup btnGroup, final int defValue)
		{
			this.checkBox = checkBox;
			this.btnGroup = btnGroup;
			this.defValue = defValue;
			this.checkBox.addItemListener(this);
		}

		/**
		 * @see java.awt.event.ItemListener#itemStateChanged(ItemEvent)
		 */
		@Override
		public void itemStateChanged(final ItemEvent ie)
		{
			// Ticking the box selects the default value and enables the group and its fifth button
			// only at access level 0; unticking clears and disables it.
			if (checkBox.isSelected())
			{
				btnGroup.setSelectedValue(defValue);
				btnGroup.setEnabled(getAccessLevel() == 0);
				btnGroup.getRBButton(4).setEnabled(getAccessLevel() == 0);
			}
			else
			{
				btnGroup.deselectAll();
				btnGroup.setEnabled(false);
			}
		}

		public void setSelectedValue(final int selectedValue)
		{
			// A value of 0 unticks the box; any other value ticks it and selects that value in the
			// group.
			if (selectedValue == 0)
			{
				checkBox.setSelected(false);
			}
			else
			{
				checkBox.setSelected(true);
				btnGroup.setSelectedValue(selectedValue);
			}
		}

		public int getSelectedValue()
		{
			if (checkBox.isSelected())
			{
				return btnGroup.getSelectedValue();
			}
			else
			{
				return 0;
			}
		}

		/**
		 * Removes the listener added in the constructor; call it when the group is dropped so the
		 * checkbox no longer refers to it.
		 */
		public void destroy()
		{
			checkBox.removeItemListener(this);
		}

		public void setDefaultValue(final int val)
		{
			defValue = val;
		}
	}

	private class ViewDeliveryQuantitiesListener implements ActionListener
	{
		@Override
		public void actionPerformed(final ActionEvent ae)
		{
			try
			{
				// Any earlier dialog is hidden and destroyed first, so only one delivery
				// quantities dialog is open at a time.
				if (dlgViewDeliveryQuantities != null)
				{
					dlgViewDeliveryQuantities.setVisible(false);
					dlgViewDeliveryQuantities.actionDestroy();
				}
				dlgViewDeliveryQuantities = new ViewDeliveryQuantitiesDialog(getAccessLevel());
				final ProductListPerCustomer plpc = (ProductListPerCustomer) getCurrentObject();
				dlgViewDeliveryQuantities.setParentObject(plpc);
				dlgViewDeliveryQuantities.setPlpcPresentation(JProductListPerCustomer.this);
				dlgViewDeliveryQuantities.setSize(700, 400);
				dlgViewDeliveryQuantities.setVisible(true);

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private class ViewDeliveryQuantitiesDialog extends JDataEntryDialog
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

		JABSPresentationObject plpcPresentation;

		public ViewDeliveryQuantitiesDialog(final int accessLevel) throws Exception
		{

			super(accessLevel);
			setTitleForm(res.getString("Product_List_Per"));
			titleLabel.setText(res.getString("titleLabel_Text"));
			btnFirst.setVisible(false);
			btnNext.setVisible(false);
			btnPrevious.setVisible(false);
			btnLast.setVisible(false);
		}

		@Override
		protected JABSPresentationObject createPresentationObject()
		{
			return new JStandardDeliveryLines(true)
			{
				public SDLPerPLPDPTable getSdlPerPLPDPTable()
				{
					return new SDLPerPLPDPTable(true)
					{
						protected IABSTableModel initTableModel()
						{
							return new SDLPerPLPDPTableModel();
						}

						/**
						 * Returns the Width in pixels of the HorizontalStrut.
						 * @return int
						 */
						@Override
						protected int getHorizontalStrutWidth()
						{
							// Only billing method 1 uses the default strut width; every other
							// method, or no current record, uses 210 pixels.
							if (currentplpc != null)
							{
								final int billingMethod = currentplpc.getBillingMethod();
								final ProductListPerCustomer customer = currentplpc;
								if (billingMethod == 1) return super.getHorizontalStrutWidth();

							}
							return 210;
						}


					};
				}
			};
		}

		/**
		 * Method setParentObject.
		 * @param po
		 */
		@Override
		public void setParentObject(final PersistentObject po)
		{
			((JStandardDeliveryLines) absPresentationObject).setCustomer(cust);
			absPresentationObject.setCurrentObject(po);

		}

		/**
		 * Method actionClose. Stops editing, hides the dialog and restores the parent frame.
		 *
		 */
		@Override
		public boolean actionClose()
		{
			try
			{
				if (absPresentationObject != null)
				{
					((JStandardDeliveryLines) absPresentationObject).stopEditing();
				}
				// An already hidden dialog closes at once; otherwise unsaved changes can stop the
				// close.
				if (!isVisible()) return true;
				if (!canChangeRecord()) return false;
				setVisible(false);
				final JFrame frame = (JFrame)getParentFrame();
				// If the parent frame is minimised it is restored, and its location and size are
				// kept across the state change.
				if (frame != null && frame.getState() == Frame.ICONIFIED )
				{
					// save the location and size
					java.awt.Point p = frame.getLocation();
					java.awt.Dimension size = frame.getSize();

					// de-iconify
					frame.setState(Frame.NORMAL);

					// restore the location and size
					frame.setLocation(p);
					frame.setSize(size);

					// show the frame
					frame.setVisible(true);
				}
				if (frame != null)frame.requestFocus();
				return true;
			}
			catch (Exception e)
			{
				ExceptionHandler.handleWithDialog(e, res.getString("Error1"));
				return false;
			}
		}

		/**
		 * Method actionSave.
		 * Stop editing and try to save the current record.
		 */
		@Override
		public boolean actionSave()
		{
			// Editing is stopped first so a cell still being edited is included in the save.
			if (absPresentationObject != null)
			{
				((JStandardDeliveryLines) absPresentationObject).stopEditing();
			}
			if (saveCurrentRecord())
			{
				setVisible(false);
				return true;
			}
			return false;
		}

		@Override
		public boolean saveCurrentRecord()
		{
			try
			{
				absPresentationObject.store();
				return true;
			}
			catch (Exception e)
			{
				ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_save_changes_1"));
				return false;
			}

		}

		public void setPlpcPresentation(final JABSPresentationObject plpcPresentation)
		{
			this.plpcPresentation = plpcPresentation;
			((JStandardDeliveryLines) getPresentationObject()).setPlpcPresentation(plpcPresentation);
		}

		/**
		 * Returns the plpcPresentation.
		 * @return JABSPresentationObject
		 */
		public JABSPresentationObject getPlpcPresentation()
		{
			return plpcPresentation;
		}


	}

	public static class FreeOfChargeFreqencyRBGroup extends ABSRBBtnGroupModel
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

		public FreeOfChargeFreqencyRBGroup()
		{
			int i = 0;
			// Option values are 0 (per week) and 1 (per invoice).
			final int noOptions = 2;
			optionValues = new int[noOptions];
			optionText = new String[noOptions];

			optionValues[i] = 0;
			optionText[i++] = res.getString("Per_week");

			optionValues[i] = 1;
			optionText[i++] = res.getString("Per_invoice");
		}
	}

	private class MyValueChangeListener implements ChangeListener
	{
		@Override
		public void stateChanged(final ChangeEvent e)
		{
			final JABSSpinField spinField = (JABSSpinField) e.getSource();
			final int newValue = spinField.getIntValue();
			// The free-of-charge frequency matters only for a non-zero count, and can be edited
			// only at access level 0.
			btnGroupFreeOfChargeFreqency.setEnabled(newValue != 0 && getAccessLevel() == 0);

		}
	}

	protected class MyDateListener implements DateChangeListener
	{
		/**
		 * @see obvatia.swing.calendar.DateChangeListener#dateChanged(DateChangeEvent)
		 */
		@Override
		public void dateChanged(final DateChangeEvent ev)
		{
			try
			{
				final Calendar cal = (Calendar) ev.getNewValue();
				// Empty dates produce a null calendar and are ignored, so clearing a date field
				// changes nothing on the record.
				if (cal != null) // can be null for empty dates
				{

					final Date newDate = new Date(((Calendar) ev.getNewValue()).getTime().getTime());
					if (ev.getSource() == dfStartDate)
					{

						((ProductListPerCustomer) pricesContainer.getParentPO()).setDateActive(newDate);

						((ProductListPerCustomer) getObject()).setDateActive(newDate);
						refreshPurchaseOrders();
						actionPurchaseOrderNumber();
					} // if dfStartDate
					if (ev.getSource() == dfEndDate)
					{
						final Date today = new Date(System.currentTimeMillis());

						// An end date before today is rejected unless past end dates are allowed;
						// the rejected date is not written to the parent object.
						if (ABSUtil.compareSQLDates(newDate, today) < 0 && !(allowPasteEndDate))
						{
							JOptionPane.showMessageDialog(thisObj,
								res.getString("msgEnd_Date_PastNotAllowed"),
								res.getString("msgError"),
								JOptionPane.ERROR_MESSAGE);

						}
						else
						{
							((ProductListPerCustomer) pricesContainer.getParentPO()).setDateInactive(newDate);
						}
					} // if dfEndDate
					if (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI)
					{
						if (ev.getSource() == dfStartDate || ev.getSource() == dfEndDate)
						{
							// refresh the budget definitions valid for the new period
							if ((!hasTextileControlling && !hasBudgetMGMInvoiceing) || hasBudgetBI)
							{
								if (hasBudgetBI)
								{
									if (cust != null)
										((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).refresh(
											cust.getID(),
											dfStartDate.getSQLDate(),
											dfEndDate.getSQLDate());
									existsCustomerBudgetDef =
										((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).existsCustomerBudgetDef();
								}
							}
							else
							{
								// The previous selection is remembered before refresh and
								// reselected afterwards, so a date change keeps the chosen budget
								// definition if it is still in the list.
								final CustomerBudgetDefinition prevCbd = (CustomerBudgetDefinition) cmbCustomerBudgetDef.getSelectedItem();
								cmbCustomerBudgetDef.refresh(cust.getID(), dfStartDate.getSQLDate(), dfEndDate.getSQLDate(), true);
								cmbCustomerBudgetDef.setSelectedItem(prevCbd);
								// A null data array means no budget definitions exist for the
								// period.
								if ((((ABSCodeDescriptionTableModel) cmbCustomerBudgetDef.getModel()).getDataArray() != null))
								{
									existsCustomerBudgetDef =
										((ABSCodeDescriptionTableModel) cmbCustomerBudgetDef.getModel()).getDataArray().size() > 0;
								}
								else
								{
									existsCustomerBudgetDef = false;
								}
							}
						}
					}
				} // cal != null
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleWithDialog(ex, res.getString("Error1"));
			}
		}
	}

	private class BuyOutThread extends Thread
	{
		JGenerationProgress progressDlg;

		ProductListPerCustomer plpc;

		BuyOutThread(final ProductListPerCustomer plpc) throws RemoteException
		{

			// A daemon thread, so a running buy-out does not keep the application alive on exit.
			this.setDaemon(true);
			this.plpc = plpc;

			progressDlg = new JGenerationProgress(res.getString("titleBuyOut"), false, true, true);
			progressDlg.setSize(600, 300);
			progressDlg.setVisible(true);
			// The callback object is named from this thread's hash code so progress messages reach
			// this dialog.
			final CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
			progressDlg.setCallbackObject(callbackObj);
			final CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			callbackThread.start();
		}

		@Override
		public void run()
		{
			try
			{
				ProxyAppServer.getInstance().getScanMgr().buyOut(progressDlg.getCallbackObject(), plpc, null);
				progressDlg.setSize(610, 300);
			}
			catch (final Exception ex)
			{
				// On failure the progress dialog is closed before the error is shown.
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("msgErrorBuyOut"));
			}

		}

	}

	private void setEANValue(final long eanNumber)
	{
		// An ILN of 0 means the business unit has none, so both the ILN and EAN fields are
		// cleared.
		if (bu.getILNNumber() == 0 )
		{
			txtILNNumber.setText("");
			dfEANNumber.setText("");
		}
		else
		{
			// Only the leading seven digits of the ILN are shown, zero-padded to seven; dividing
			// by 1000000 drops the trailing six digits.
			txtILNNumber.setText(ABSUtil.getFixLengthLong(bu.getILNNumber() / 1000000, 7, true));
		}

		// Both 0 and -999 mean no EAN number, so the field is left empty instead of showing a
		// padded value.
		if (eanNumber == 0 || eanNumber == -999)
		{
			dfEANNumber.setText("");
		}
		else
		{
			// The EAN number is shown zero-padded to five digits, which is the width
			// updateCheckDigit appends after the ILN prefix.
			dfEANNumber.setText((ABSUtil.getFixLengthLong(eanNumber, 5, true)));
		}

	}

	private void updateCheckDigit()
	{
		// No check digit is computed unless both an EAN number and a non-zero ILN are present;
		// otherwise the field is cleared so no stale digit stays shown.
		if (dfEANNumber.isFilled() && bu.getILNNumber() != 0)
		{
			// ILN prefix followed by the five-digit EAN number
			long number = bu.getILNNumber() / 1000000;
			number *= 100000;
			number += Long.parseLong(dfEANNumber.getText());
			dfCheckDigit.setText("" + EDIFactNumber.calculateCheckDigit(number));
		}
		else
		{
			dfCheckDigit.setText("");
		}
	}

	/**
	 * @param  c
	 * @return boolean
	 */
	private boolean hasMasterAccountRestrictOnProduct(final Customer c)
	{
		// True only when the customer has a master account that is not its own and that account
		// restricts products.
		if (c != null && c.getMasterAccount() != null)
		{
			return !c.isOwnMasterAccount() && c.getMasterAccount().isRestrictOnMAProducts();
		}
		return false;
	}

	/**
	 * Returns the cust.
	 * @return Customer
	 */
	public Customer getCustomerSelected()
	{
		return cust;
	}

	/**
	 * Returns the product.
	 * @return Product
	 */
	public Product getProductSelected()
	{
		return product;
	}

	/**
	 * Returns the sizeDefinition.
	 * @return SizeDefinition
	 */
	public SizeDefinition getSizeDefinitionSelected()
	{
		return sizeDefinition;
	}

	/**
	 * Returns the finishingMethod.
	 * @return FinishingMethod
	 */
	public FinishingMethod getFinishingMethodSelected()
	{
		return finishingMethod;
	}

    /**
     * Replaces the current object with one built from the transaction; a null transaction gives a
     * new empty record.
     */
    public void setRouteAssistantTransaction(RouteAssistantTransaction rat)
    {
        this.routeAssistantTrans = rat;
        setCurrentObject(setDefaultValuesFromRouteAssistantTransaction());
    }

	/**
	 * Builds the record shown for a route assistant transaction, loading the customer, product and
	 * pricing settings from the application server.
	 */
	private ProductListPerCustomer setDefaultValuesFromRouteAssistantTransaction() {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		if (this.routeAssistantTrans != null) {

			// An existing record is loaded only for a positive ID; otherwise, or if the load
			// throws, a new empty record is filled in.
			if (routeAssistantTrans.getPlpc() != null && routeAssistantTrans.getPlpc().getID() > 0) {

				try {
					plpc = (ProductListPerCustomer) load(routeAssistantTrans.getPlpc().getID());
				} catch (Exception e) {
				}
			}

			Date currDate = new Date(System.currentTimeMillis());

			try {
				// The customer is reloaded in full, with delivery days for kinds 1 and 2 and its
				// currency, so pricing uses current data.
				this.cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(routeAssistantTrans.getCustomerLink().getID());

				plpc.setProduct((Product) ProxyAppServer.getInstance().getProductMgr().getProductInfo(routeAssistantTrans.getProduct().getID()));

				cust.setLinenDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 1));
				cust.setGarmentDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 2));

				// Both priority tables use today's date, not the record's date active.
				Hashtable pricePriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificPriceListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));
				Hashtable discountPriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificDiscountListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));

				Currency currency = (Currency) (Object) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getCurrency().getID(), Currency.class);
				cust.setCurrency(currency);

				setPriceSettings(cust.getGarmentRentSpecification(), currency, pricePriorities, discountPriorities);

			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			// If loading the customer failed, this sets whatever customer the previous call left
			// in the field, or null on the first call.
			plpc.setCustomer(cust);

			this.txtCustomer.setText(String.valueOf(routeAssistantTrans.getCustomerLink().getCustomerNumber()), routeAssistantTrans.getCustomerLink().getName());
			plpc.setFinishingMethod(routeAssistantTrans.getFinishingMethod());
			plpc.setSizeDefinition(routeAssistantTrans.getSizeDefinition());

			// A route assistant date replaces any loaded date, but is never earlier than the
			// customer's own date active; without one, a loaded date is kept and only an empty one
			// falls back to today.
			if (routeAssistantTrans.getDateActive() == null) {
				if (plpc.getDateActive() == null) {
					plpc.setDateActive(currDate);
				}
			} else {
				try
				{
					// If this throws, for example because the customer failed to load, the date
					// active stays as loaded or empty.
					plpc.setDateActive(ABSUtil.getMaxDate(routeAssistantTrans.getDateActive(), cust.getDateActive()));
				} catch (Exception e)
				{
				}
			}

			// The quit date is copied even when null, so it clears any inactive date on a loaded
			// record.
			plpc.setDateInactive(routeAssistantTrans.getQuitDate());

			if (routeAssistantTrans.getBillingMethod() > 0)
			{
				// A size definition coded "*" is passed as a flag, and an invalid billing method
				// is dropped without a message, leaving the record's own value.
				boolean validBM = validateBillingMethod(routeAssistantTrans.getBillingMethod(), routeAssistantTrans.getProduct().getTypeOfMerchandise(), routeAssistantTrans.getSizeDefinition().getCode().equals("*"));
				if (validBM)
				{
					plpc.setBillingMethod(routeAssistantTrans.getBillingMethod());
					((ProductListPerCustomer) getObject()).setBillingMethod(routeAssistantTrans.getBillingMethod());
				}
			}

			plpc.setMinimumTurnAround(routeAssistantTrans.getMinPercentage());
			
			// price type follows the type of merchandise and the billing method
			int type = 0;
			// Merchandise type 3 always gets price type 4, whatever the billing method; only then
			// does billing method 4 give type 1, and every other case gives type 2.
			if (routeAssistantTrans.getProduct().getTypeOfMerchandise() == 3) {
				type = 4;
			} else if (routeAssistantTrans.getBillingMethod() == 4) {
				type = 1;
			} else {
				type = 2;
			}

			PriceListPerCustomer priceList = null;
			try {
				// The price list is looked up with the date active chosen above, so the date rules
				// must run before this lookup; the -1L argument is passed as is.
				priceList = ProxyAppServer.getInstance().getContractMgr().getPriceListPerCustomer(cust.getID(), type, -1L, ABSUtil.fromDateToLong(plpc.getDateActive()));
			} catch (Exception f) {
				// The PriceListPerCustomer is not necessary.
				// A BM class failed or price list cannot be found
				ExceptionHandler.handleWithLogOnly(f, "Cannot load price list per customer when loading PLPC.");
				priceList = null;
			}

			// A price is created only when a price list exists for this type and date; it takes
			// that list's priority and is flagged 'I' with the current user and time.
			if (priceList != null) {

				GenericPrice price = JGenericPriceField.createPriceObject(plpc, type, plpc.getDateActive(), hasUnderUse, cogEnabled, 1);
				price.setPriority(priceList.getPriority());
				price.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
				price.setTimestamp(new Timestamp(System.currentTimeMillis()));
				price.setDbFlag('I');
				price.setPrice(routeAssistantTrans.getPrice());
				plpc.setCurrentPrice(type, price);
				ArrayList allPrices = new ArrayList();
				allPrices.add(price);
				plpc.setAllPrices(type, allPrices);
			}
		}
		return plpc;

	}

    /**
     * Fills the combo tied to a checkbox with the product default: source 1 is bulk put-up, 2
     * washing process, 3 treatment check scheme; other values do nothing.
     */
    private void setDefaultValuesForMultiplantSetting(int source)
    {
        Product crtProd = null;
        // The product comes from the search field unless the customer has a master account
        // restriction, in which case it comes from the combo.
        if (!hasMasterAccountRestrictOnProduct(cust))
        {
            crtProd = (Product) srfProduct.getPersistentObject();
        } else
        {
            crtProd = (Product) cmbProduct.getSelectedItem();
        }
        if (source == SOURCE_PUTUP_TYPE)
        {
            if (!cbBulkPutUp.isSelected()) {
                cmbBulkPutUp.setSelectedItem(null);
            } else {
                long putUpType = -1;
                if (hasMULTIPLANTSETTING && crtProd != null)
                {
                    try {
                        putUpType = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("PLANTPRODUCTSETTINGS", "PUTUPTYPE", "PLANT_ID", Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), "PRODUCT_ID", Long.valueOf(crtProd.getID()));
                    } catch (Exception e) {
                        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
                    }
                }
                // The plant setting wins when positive; otherwise the product's own put-up type is
                // used, and 0 is selected when neither is positive.
                if (putUpType <= 0 && crtProd != null) {
                    putUpType = crtProd.getPutUpType();
                }
                cmbBulkPutUp.setSelectedOption(putUpType > 0 ? (int)putUpType : 0);
            }

        }
        else if (source == SOURCE_TREATMENT_CHECK_SCHEME)
        {
            // Treatment check scheme defaults apply only when treatment check is in use; the combo
            // may be null.
            if (this.useTreatmentCheck != 0)
            {
                if (cbTreatmentCheckScheme != null && cbTreatmentCheckScheme.isSelected() && crtProd != null)
                {
                    long treatmentCheckSchemeID = -1;
                    TreatmentCheckScheme treatmentCheckScheme = crtProd.getTreatmentCheckScheme();
                    if (hasMULTIPLANTSETTING)
                    {
                        try
                        {
                            treatmentCheckSchemeID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("PLANTPRODUCTSETTINGS", "TREATMENTCHECKSCHEME_ID", "PLANT_ID", Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), "PRODUCT_ID", Long.valueOf(crtProd.getID()));
                            // A plant ID of -1 means no plant setting, so the product's own scheme
                            // is kept; a failed lookup also keeps it.
                            if (treatmentCheckSchemeID != -1)
                            {
                                treatmentCheckScheme = new TreatmentCheckScheme(treatmentCheckSchemeID);
                            }
                        } catch (Exception e) {
                        }
                    }
                    cmbTreatmentCheckScheme.setSelectedItem(treatmentCheckScheme);
                } else if (cmbTreatmentCheckScheme != null) {
                    cmbTreatmentCheckScheme.setSelectedItem(null);
                }
            }
        }
        else if (source == SOURCE_WASHING_PROCESS)
        {
            if (cbWashingProcess.isSelected() && crtProd != null)
            {
                long washingProcessID = -1;
                WashingProcess washingProcess = crtProd.getWashingProcess();
                if (hasMULTIPLANTSETTING)
                {
                    try {
                        washingProcessID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("PLANTPRODUCTSETTINGS", "WASHINGPROCESS_ID", "PLANT_ID", Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), "PRODUCT_ID", Long.valueOf(crtProd.getID()));
                        // Only a positive plant ID replaces the product's washing process; zero,
                        // negative or a failed lookup keep the product default.
                        if (washingProcessID > 0)
                        {
                            washingProcess = new WashingProcess(washingProcessID);
                        }
                    } catch (Exception e) {
                    }
                }
                cmbWashingProcess.setSelectedItem(washingProcess);
            } else
            {
                cmbWashingProcess.setSelectedItem(null);
            }
        }
    }

    class GroupComponents

          implements ABSDataField {

        Component[] vector;

        String toolTip;

        public GroupComponents(Component[] vector) {

            this.vector = vector;

        }

        /**
         * Every component in the group must be an ABSDataEntryField, or the cast throws
         * ClassCastException.
         */
        public void setABSToolTipText(String toolTip) {

            this.toolTip = toolTip;

            for (int i = 0; i < vector.length; i++) {

                ((ABSDataEntryField) vector[i]).
                      setABSToolTipText(toolTip);
            }

        }

        /**
         * Returns the last tooltip set, or null if none has been set.
         */
        public String getABSToolTipText() {
            return toolTip;
        }

    }

    private void createInternalCalculationPanel() {

        titleInternalCalculation = new JABSFaddingLabel();

        titleInternalCalculation.setText(res.getString("InternalCalculation"));

        txtWashPriceLOG = new JABSRealRedisplayField(10, 4);

        txtWashPriceLOG.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

        lblWashPriceLOG = new javax.swing.JLabel();

        lblWashPriceLOG.setText(res.getString("lblWashPriceLOG"));

        lblWashPriceLOG.setLabelFor(txtWashPriceLOG);

        txtWashPriceCOG = new JABSRealRedisplayField(10, 4);

        txtWashPriceCOG.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

        lblWashPriceCOG = new javax.swing.JLabel();

        lblWashPriceCOG.setText(res.getString("lblWashPriceCOG"));

        lblWashPriceCOG.setLabelFor(txtWashPriceCOG);

        cbInternalCalcLOG = new JABSCheckBox(res.getString("cbInternalCalcLOG"));

        txtInternalCalcLOG = new JABSRealTextField(5, 1);

        txtInternalCalcLOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

        txtInternalCalcLOG.setPositive(true);

        txtInternalCalcLOG.setMaxValue(999.9);

        txtInternalCalcLOG.addFocusListener(new java.awt.event.FocusListener() {

            public void focusGained(java.awt.event.FocusEvent e) {

            }

            public void focusLost(java.awt.event.FocusEvent e) {

                // Calculated price = internal percentage / 100 × wash price. Example: 80.0 and
                // 12.5000 give 10.0. Dividing first keeps the percentage on a 0–999.9 scale.
                if (txtInternalCalcLOG.isFilled() &&
                      txtWashPriceLOG.isFilled()) {

                    txtCalcPriceLOG.setValue(txtInternalCalcLOG.getValue() /
                          100 * txtWashPriceLOG.getValue());

                } else {

                    // If either input is empty, the result is cleared rather than left stale.
                    txtCalcPriceLOG.clearField();

                }

            }

        });

        // Enter and focus loss run the same calculation, so the result is up to date whichever way
        // the user leaves the field.
        txtInternalCalcLOG.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                if (txtInternalCalcLOG.isFilled() &&
                      txtWashPriceLOG.isFilled()) {

                    txtCalcPriceLOG.setValue(txtInternalCalcLOG.getValue() /
                          100 * txtWashPriceLOG.getValue());

                } else {

                    txtCalcPriceLOG.clearField();

                }

            }

        });

        cbInternalCalcLOG.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                // The percentage is required and editable only while its checkbox is ticked.
                // Unticking it also clears both the percentage and the result.
                txtInternalCalcLOG.setNotNull(cbInternalCalcLOG.isSelected());

                txtInternalCalcLOG.setEnabled(cbInternalCalcLOG.isSelected());

                if (!cbInternalCalcLOG.isSelected()) {

                    txtInternalCalcLOG.clearField();

                    txtCalcPriceLOG.clearField();

                }

            }

        });

        lblInternalCalcLOG = new javax.swing.JLabel();

        lblInternalCalcLOG.setText(res.getString("cbInternalCalcLOG"));

        lblInternalCalcLOG.setLabelFor(txtInternalCalcLOG);

        cbInternalCalcCOG = new JABSCheckBox(res.getString("cbInternalCalcCOG"));

        txtInternalCalcCOG = new JABSRealTextField(5, 1);

        txtInternalCalcCOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

        txtInternalCalcCOG.setPositive(true);

        txtInternalCalcCOG.setMaxValue(999.9);

        txtInternalCalcCOG.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                if (txtInternalCalcCOG.isFilled() &&
                      txtWashPriceCOG.isFilled()) {

                    txtCalcPriceCOG.setValue(txtInternalCalcCOG.getValue() /
                          100 * txtWashPriceCOG.getValue());

                } else {

                    txtCalcPriceCOG.clearField();

                }

            }

        });

        txtInternalCalcCOG.addFocusListener(new java.awt.event.FocusListener() {

            public void focusGained(java.awt.event.FocusEvent e) {

            }

            public void focusLost(java.awt.event.FocusEvent e) {

                if (txtInternalCalcCOG.isFilled() &&
                      txtWashPriceCOG.isFilled()) {

                    txtCalcPriceCOG.setValue(txtInternalCalcCOG.getValue() /
                          100 * txtWashPriceCOG.getValue());

                } else {

                    txtCalcPriceCOG.clearField();

                }

            }

        });

        cbInternalCalcCOG.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                // Same rule as the LOG checkbox, written out branch by branch.
                if (!cbInternalCalcCOG.isSelected()) {

                    txtInternalCalcCOG.setNotNull(false);

                    txtInternalCalcCOG.setEnabled(false);

                    txtInternalCalcCOG.clearField();

                    txtCalcPriceCOG.clearField();

                } else {

                    txtInternalCalcCOG.setNotNull(true);

                    txtInternalCalcCOG.setEnabled(true);

                }

            }

        });

        lblInternalCalcCOG = new javax.swing.JLabel();

        lblInternalCalcCOG.setText(res.getString("cbInternalCalcCOG"));

        lblInternalCalcCOG.setLabelFor(txtInternalCalcCOG);

        // The result fields are created after the listeners above that use them. The listeners
        // only fire later, from user events, so they are assigned in time.
        txtCalcPriceLOG = new JABSRealRedisplayField();

        txtCalcPriceLOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

        lblCalcPriceLOG = new javax.swing.JLabel();

        lblCalcPriceLOG.setText(res.getString("lblCalcPriceLOG"));

        lblCalcPriceLOG.setLabelFor(txtCalcPriceLOG);

        txtCalcPriceCOG = new JABSRealRedisplayField();

        txtCalcPriceCOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

        lblCalcPriceCOG = new javax.swing.JLabel();

        lblCalcPriceCOG.setText(res.getString("lblCalcPriceCOG"));

        lblCalcPriceCOG.setLabelFor(txtCalcPriceCOG);

    }

    //AutoSoilPanel down below

    private void createAutoSoilPanel() {

        titleAutoSoil = new JABSFaddingLabel();

        titleAutoSoil.setText(res.getString("AutoSoil"));

        cbAutoSoil = new JABSCheckBox();

        cbAutoSoil.setText(res.getString("AutoSoil"));

        cbAutoSoil.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                // Turning auto-soil off clears the panel through refreshAutoSoil(null) and leaves
                // no radio button selected.
                if (!cbAutoSoil.isSelected()) {

                    refreshAutoSoil(null);

                    if (cbrbAutoSoil.getBtnGroup() != null) {

                        cbrbAutoSoil.getBtnGroup().deselectAll();

                    }

                } else if (!isDefaultAutoSoilSystemSetting && autoSoilSystemSetting != 0) {
                    //Set to systemsetting and disable

                    cbrbAutoSoil.setSelectedValue(autoSoilSystemSetting);

                    cbrbAutoSoil.setEnabled(false);
                }

            }

        });

        btnGroupAutoSoil = ProductListPerCustomerTableModel.createAutoSoilRBGroupModel().createABSRBBtnGroup();

        btnGroupAutoSoil.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        // Links the checkbox to the radio group. The third argument is passed as given.
        cbrbAutoSoil = new CBRBAutoSoilGroup(cbAutoSoil, btnGroupAutoSoil, 1);

        dfAutoSoilPercentage = new JABSRealTextField();

        dfAutoSoilPercentage.setNoOfChars(6);

        dfAutoSoilPercentage.setFractionDigits(1);

        dfAutoSoilPercentage.useFixedFractionDigits(true);

        dfAutoSoilPercentage.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        dfAutoSoilPercentage.setMaxValue(100.0);

        dfAutoSoilPercentage.setMinValue(0.0);


        //create days headers

        try {

            delDays = null;

            // The sort sets which weekday lands in which slot: days[i], the day labels and the
            // per-day soil checkboxes are all matched by position, and the server query is sent j
            // + 1 for slot j.
            delDays = this.getAllDaysForPresentationObject();
            Collections.sort(delDays);

            //re-initialize days

            Iterator it = delDays.iterator();

            int index = 0;
            // Fixed at seven slots. If more than seven days come back, the loop below overruns the
            // array; if fewer come back, the remaining slots stay null.
            days = new Day[7];
            while (it.hasNext()) {
                days[index] = (Day) it.next();
                index++;
            }

        } catch (Exception ex) {

            ExceptionHandler.handle(ex);

        }

        lblAutoSoilDay = new javax.swing.JLabel[7];

        for (int i = 0; i < 7; i++) {

            lblAutoSoilDay[i] = new javax.swing.JLabel();

            lblAutoSoilDay[i].setPreferredSize(new Dimension(30, 19));

        }

        // This loop always runs seven times, even if fewer days were loaded.
        for (int i = 0; i < 7; i++) {

            try {

                // A null delDays, a null code or a null description ends up in the catch below. An
                // index past the list's end throws IndexOutOfBoundsException, which this catch
                // does not handle.
                lblAutoSoilDay[i].setText(((Day) delDays.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());

            } catch (NullPointerException e) {

                // Fallback label: the resource key is the one-based slot number as a string, "1"
                // through "7".
                lblAutoSoilDay[i].setText(res.getString("" + (i + 1)));

            }

        }

        txtAutoSoilQty = new JABSNumberTextField[7];

        for (int i = 0; i < 7; i++) {

            txtAutoSoilQty[i] = new JABSNumberTextField();

            txtAutoSoilQty[i].setPreferredSize(ABSGridBagPanel.TINY_FIELD);

            txtAutoSoilQty[i].setNoOfChars(6);

        }

        groupAutoSoilQty = new GroupComponents(txtAutoSoilQty);

        cbAutoSoilDay = new JABSCheckBox[7];

        for (int i = 0; i < 7; i++) {

            cbAutoSoilDay[i] = new JABSCheckBox();

            cbAutoSoilDay[i].setPreferredSize(new Dimension(30, 19));

            final int j = i;

            cbAutoSoilDay[i].addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {

                    if (cbAutoSoilDay[j].isSelected()) {

                        // Value 2 lets the user type the quantity for this day. Any other
                        // selection fills the quantity in automatically and keeps the field
                        // read-only.
                        if (cbrbAutoSoil.getSelectedValue() == 2) {

                            txtAutoSoilQty[j].setEnabled(true);

                        } else {

                            // Only in mode 2 does a current record exist to read customer,
                            // product, size, finishing method and percentage from.
                            if (getMode() == 2) {
                                //Set Agreed Standard Sales Transaction Quantity
                                Customer cust = currentplpc.getCustomer();
                                Product product = currentplpc.getProduct();
                                SizeDefinition size = currentplpc.
                                      getSizeDefinition();
                                FinishingMethod fm = currentplpc.
                                      getFinishingMethod();
                                double perc = currentplpc.
                                      getAutoSoilPercentage();
                                // The server is asked only when all four keys are present and the
                                // percentage is non-zero. Otherwise the field keeps its old value.
                                if (cust != null && product != null &&
                                      size != null && fm != null && perc != 0) {
                                    // If the server call fails, the handler reports it and the
                                    // field is set to 0.
                                    int redisplayValue = 0;
                                    try {
                                        //redisplayValue of int is set on Autosoil Qty
                                        redisplayValue =
                                              ProxyAppServer.getInstance().
                                              getContractMgr().
                                              getSumOfStandardDelAmountForAutoSoil(
                                                    cust.getID(),
                                                    product.getID(),
                                                    size.getID(),
                                                    fm.getID(),
                                                    j + 1,
                                                    true,
                                                    perc);
                                    } catch (Exception ex) {
                                        ExceptionHandler.handle(ex);
                                    }
                                    // The result replaces the quantity shown for this day even
                                    // when the call failed.
                                    txtAutoSoilQty[j].setValue(redisplayValue);
                                }
                            }

                            txtAutoSoilQty[j].setEnabled(false);

                        }

                    } else {

                        // With manual entry, clearing the day also resets its quantity to 0. With
                        // automatic quantities, the old value stays and the field is only
                        // disabled.
                        if (cbrbAutoSoil.getSelectedValue() == 2) {

                            txtAutoSoilQty[j].setEnabled(false);

                            txtAutoSoilQty[j].setValue(0L);

                        } else {

                            txtAutoSoilQty[j].setEnabled(false);

                        }

                    }

                }

            });

        }

        groupAutoSoilDay = new GroupComponents(cbAutoSoilDay);

    }

    public void setAllowSalesField() {

        if (hasRelatedLoanBilling) {
            // Nothing is changed until a product, the automatic-sales checkbox and the billing
            // method combo are all present. The whole method does nothing when
            // hasRelatedLoanBilling is false.
            if ((Product) srfProduct.getPersistentObject() != null &&
                  cbAutomaticSales != null && cmbBillingMethod != null) {

                //Merchandise type 3 or automatic sales: sales allowed,
                // soil counting switched off
                if (((Product) srfProduct.getPersistentObject()).
                      getTypeOfMerchandise() == 3 ||
                      cbAutomaticSales.isSelected()) {

                    cbAllowSales.setSelected(true);

                    cbAllowSales.setEnabled(false);

                    cbSoilCounted.setSelected(false);

                    cbSoilCounted.setEnabled(false);

                    //Otherwise allowSales OR soilCounted is shown
                    // according to the billingMethod
                } else {

                    if (cmbBillingMethod.getSelectedOption() == 4) {
                        //If allowSale is selected, soilCounted is disabled
                        //If soilCounted is selected, allowSale is disabled
                        cbSoilCounted.setEnabled(!cbAllowSales.isSelected());

                        // The two lines read each other's current selection. Ticking one box
                        // disables the other, and both stay enabled while neither is ticked.
                        cbAllowSales.setEnabled(!cbSoilCounted.isSelected());

                    } else {

                        // For billing methods other than 4, sales are always switched off. Soil
                        // counting stays editable.
                        cbAllowSales.setSelected(false);

                        cbAllowSales.setEnabled(false);

                        cbSoilCounted.setEnabled(true);

                    }

                }

            }
        }

    }

    private class BudgetUsageRBBtnGroup

          extends ABSRBBtnGroupModel {

        /**
         * Option values 0, 1 and 2 match their array positions.
         */
        BudgetUsageRBBtnGroup() {

            optionValues = new int[3];

            optionText = new String[3];

            optionValues[0] = 0;

            optionText[0] = res.getString("lblNotIn_Budget_Definition");

            optionValues[1] = 1;

            optionText[1] = res.getString("lblSelf_Paid");

            optionValues[2] = 2;

            optionText[2] = res.getString("lblIn_Budget_Definition");

        }

    }

    private void actionCBNotChargeOutstandingLoans() {

        // A confirmation is asked only in mode 2, and only when the box differs from the loaded
        // value notChargeOutstandingLoansSelected.
        if (getMode() == 2 &&
              notChargeOutstandingLoansSelected !=
              cbNotChargeOutstandingLoans.isSelected()) {

            // showConfirmDialog returns 0 for Yes. Any other answer, including closing the dialog,
            // puts the box back to its loaded state.
            if (0 != JOptionPane.showConfirmDialog(JProductListPerCustomer.this,
                  res.getString("msgPLPCChanges"),
                  res.getString("msgWarning"),
                  JOptionPane.YES_NO_OPTION)) {

                cbNotChargeOutstandingLoans.setSelected(
                      notChargeOutstandingLoansSelected);

            }

        }

    }

    public JABSRentalQtysField getDfCircInventory1() {
        return dfCircInventory1;
    }

    public JABSRentalQtysField getDfCircInventory2() {
        return dfCircInventory2;
    }

    public JABSRentalQtysField getDfCircInventory3() {
        return dfCircInventory3;
    }

    public JABSRentalQtysField getDfCircInventory4() {
        return dfCircInventory4;
    }

    /**
     * All four fields must already exist, or this throws NullPointerException.
     */
    public void setEnabledDfCircInventory(boolean isEnabled) {
        this.dfCircInventory1.setEnabled(isEnabled);
        this.dfCircInventory2.setEnabled(isEnabled);
        this.dfCircInventory3.setEnabled(isEnabled);
        this.dfCircInventory4.setEnabled(isEnabled);

    }

	public void setEnabledDefineDelQty(boolean isEnabled)
	{
		btnDefineDeliveryQuantity.setEnabled(isEnabled);

	}

	public SizeDefinitionComboBox getSizeDefinitionComboBox() {
		return cmbSizeDefinition;
	}

	public FinishingMethodComboBox getFinishingMethodComboBox() {
		return cmbFinishingMethod;
	}

	private void actionSpecificPurchaseOrder() {
		// Full access means mode is not 3 and access level is 0; otherwise the purchase order
		// combo stays disabled even when the checkbox is ticked.
		boolean fullAccess = getMode() != 3 && getAccessLevel() == 0;
		boolean selected = cbSpecificPurchaseOrderNumber.isSelected();
		if (!selected) {
			cmbPurchaseOrderNumber.clearField();
			cmbPurchaseOrderLine.clearField();
		}
		cmbPurchaseOrderNumber.setEnabled(fullAccess && selected);
		// A single candidate purchase order is preselected so the user need not pick it.
		if (selected && cmbPurchaseOrderNumber.getModel().getSize() == 1) {
			cmbPurchaseOrderNumber.setSelectedIndex(0);
		}
	}

	/**
	 *  Warns the user if no purchase orders are active
	 */
	private void actionSpecificPurchaseOrderShowMessage() {
		boolean fullAccess = getMode() != 3 && getAccessLevel() == 0;
		if (cbSpecificPurchaseOrderNumber.isSelected() && fullAccess && cmbPurchaseOrderNumber.getModel().getSize() == 0)
			JOptionPane.showMessageDialog(this,res.getString("msgNoActivePO"),res.getString("msgError"),JOptionPane.WARNING_MESSAGE);
		}

	private void refreshPurchaseOrders() {
		if (hasContractPo) {
			// -1 is passed for any product, size or finishing method that is not selected yet.
			long productId = srfProduct.getSelectedProduct() == null ? -1 : srfProduct.getSelectedProduct().getID();
			long sizeDefinitionId = cmbSizeDefinition.getSelectedItem() == null ? -1 : ((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getID();
			long finishingMethodId = cmbFinishingMethod.getSelectedItem() == null ? -1 : ((FinishingMethod)cmbFinishingMethod.getSelectedItem()).getID();
			cmbPurchaseOrderNumber.refresh(cust.getID(), productId, dfStartDate.getSQLDate(), dfEndDate.getSQLDate(), -1L, sizeDefinitionId, finishingMethodId);
			// In mode 1, a single matching purchase order is forced: the checkbox is ticked and
			// locked, and the combo is disabled after actionSpecificPurchaseOrder has enabled it.
			// With zero or several matches the user decides.
			if (getMode()==1) {
				if (cmbPurchaseOrderNumber.getModel().getSize() == 1) {
					cbSpecificPurchaseOrderNumber.setSelected(true);
					cbSpecificPurchaseOrderNumber.setEnabled(false);
					actionSpecificPurchaseOrder();
					// Must come after actionSpecificPurchaseOrder, which would otherwise re-enable
					// the combo.
					cmbPurchaseOrderNumber.setEnabled(false);
				}else {
					cbSpecificPurchaseOrderNumber.setSelected(false);
					cbSpecificPurchaseOrderNumber.setEnabled(true);
					actionSpecificPurchaseOrder();
				}
			}
		}
	}

	protected ArrayList getAllDaysForPresentationObject() {
	
		// Returns an empty list when the server call fails.
		ArrayList delDays = new ArrayList();
		try {
			delDays = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null,Day.class);
		}catch(Exception e) {
			ExceptionHandler.handle(e);
		}
		return delDays;
	}

	private void refreshAutoSoil(Product product) {
		// The value is 0 when the auto soil checkbox is unticked, otherwise the radio group's
		// value. Every branch first resets the seven day rows so no stale quantities remain.
		switch (cbrbAutoSoil.getSelectedValue()) {
			case 0 : {
				for (int i = 0; i< 7 ; i++ ) {
					cbAutoSoilDay[i].setEnabled(false);
					cbAutoSoilDay[i].setSelected(false);
					txtAutoSoilQty[i].setValue(0L);
					txtAutoSoilQty[i].setEnabled(false);
				}
				dfAutoSoilPercentage.setValue(0.00);
				dfAutoSoilPercentage.setEnabled(false);
				break;
			}
			// Value 1: the percentage field becomes mandatory and the day boxes follow the
			// customer's delivery days for this product's type of merchandise.
			case 1: {
				for (int i=0; i<7;i++) {
					cbAutoSoilDay[i].setEnabled(false);
					cbAutoSoilDay[i].setSelected(false);
					txtAutoSoilQty[i].setValue(0L);
					txtAutoSoilQty[i].setEnabled(false);
				}
				dfAutoSoilPercentage.setEnabled(true);
				dfAutoSoilPercentage.setNotNull(true);
				ArrayList custDelDays = null;
				try {
					// If this call fails, custDelDays stays null and setEnabledFields disables
					// every day.
					custDelDays = ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), product.getTypeOfMerchandise());
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
				setEnabledFields(custDelDays);
				break;
			}
			// Value 2: the percentage is cleared and disabled; the day boxes are enabled per
			// delivery day but start unticked with zero quantity.
			case 2: {
				dfAutoSoilPercentage.setEnabled(false);
				dfAutoSoilPercentage.setValue(0.00);
				ArrayList customerDelDays = null;
				try {
					customerDelDays = ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), product.getTypeOfMerchandise());
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
				setEnabledFields(customerDelDays);
				for (int i=0; i<7; i++) {
					txtAutoSoilQty[i].setValue(0L);
					txtAutoSoilQty[i].setEnabled(false);
					cbAutoSoilDay[i].setSelected(false);
				}
				break;
			}
		}
	}

	private void setAutoSoilTabVisibility(Customer cust,Product product) {
		// With no customer or product, the tab state is left as it is.
		if(cust==null||product==null)
			return;
		else {
			// The AutoSoil tab is enabled only when the customer uses soil count and the product's
			// soil count method is not 0.
			if (cust.isSoilCount() && product.getSoilCountMethod()!=0)
				tabbedPane.setEnabledAt(tabbedPane.indexOfTab(res.getString("AutoSoil")),true);
			else
				tabbedPane.setEnabledAt(tabbedPane.indexOfTab(res.getString("AutoSoil")),false);
		}
	}

	public void setEnabledFields(ArrayList enabledDays) {
		for (int i=0; i<7; i++) {
			// A day is enabled only if the customer's delivery days contain days[i]; a null list
			// (for example after a failed server call) disables all seven.
			cbAutoSoilDay[i].setEnabled(enabledDays!=null && enabledDays.indexOf(days[i])!=-1);
		}
	}

	public boolean isDayChecked(int daynr) {
		// Takes a 1-based day number (1..7) and reads index daynr-1; passing 0 throws
		// ArrayIndexOutOfBoundsException.
		return cbAutoSoilDay[daynr-1].isSelected();
	}

	public boolean isDayEnabled(int daynr) {
		// Unlike isDayChecked, this takes a 0-based index (0..6) into the day arrays.
		return cbAutoSoilDay[daynr].isEnabled();
	}

	public void recalculateAutoSoilQuantities(Product product, SizeDefinition size, FinishingMethod fm) {
		// With no customer, product, size or finishing method, or a zero percentage, the
		// quantities are left untouched.
		if(cust==null||product==null||size==null||fm==null||dfAutoSoilPercentage.getValue()==0)
			return;
		else {
			ArrayList custDelDays=null;
			try {
				custDelDays = ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), product.getTypeOfMerchandise());
			}catch(Exception ex) {
				ExceptionHandler.handle(ex);
			}
			setEnabledFields(custDelDays);
			int redisplayValue;
			for (int i=0; i<7; i++) {
				redisplayValue=0;
				try {
					// The server is asked per day with a 1-based day number (i+1), so i here is
					// the 0-based array slot.
					redisplayValue = ProxyAppServer.getInstance().getContractMgr().getSumOfStandardDelAmountForAutoSoil(cust.getID(), product.getID(), size.getID(), fm.getID(), i+1,true, dfAutoSoilPercentage.getValue());
				}catch(Exception ex) {
					ExceptionHandler.handle(ex);
				}
				txtAutoSoilQty[i].setValue(redisplayValue);
				txtAutoSoilQty[i].setEnabled(false);
				// Only days that setEnabledFields just enabled are ticked; other days keep their
				// quantity but stay unchecked.
				if (isDayEnabled(i))
					cbAutoSoilDay[i].setSelected(true);
			}
		}
	}

	/**
	 * Couples the auto soil checkbox with its radio group: ticking it selects the default value
	 * and enables the group only at access level 0; unticking disables the group.
	 */
	private class CBRBAutoSoilGroup implements ItemListener {
		private JABSCheckBox checkBox;
		private ABSRBBtnGroup btnGroup;
		private int defValue;

		CBRBAutoSoilGroup(JABSCheckBox checkBox, ABSRBBtnGroup btnGroup, int defValue) {
			this.checkBox=checkBox;
			this.btnGroup=btnGroup;
			this.defValue=defValue;
			checkBox.addItemListener(this);
		}

		public void itemStateChanged(ItemEvent ie) {
			if (checkBox.isSelected()) {
				btnGroup.setSelectedValue(defValue);
				btnGroup.setEnabled(getAccessLevel()==0);
			}
			else
				btnGroup.setEnabled(false);
		}
		/**
		 * Zero means off and unticks the checkbox; any other value ticks it, whose listener first
		 * sets defValue, then stores the given value.
		 */
		public void setSelectedValue(int selectedValue) {
			if (selectedValue==0)
				checkBox.setSelected(false);
			else {
				checkBox.setSelected(true);
				btnGroup.setSelectedValue(selectedValue);
			}
		}
		public int getSelectedValue() {
			if (checkBox.isSelected())
				return btnGroup.getSelectedValue();
			else
				return 0;
		}
		/**
		 * Removes the listener added in the constructor.
		 */
		public void destroy() {
			checkBox.removeItemListener(this);
		}
		public void setDefaultValue(int val) {
			defValue=val;
		}
		public void setEnabled(boolean enabled) {
			btnGroup.setEnabled(enabled);
		}
		public ABSRBBtnGroup getBtnGroup() {
			return btnGroup;
		}
	}

	public void clearAutoSoil() {
		for (int i=0; i<7; i++) {
			cbAutoSoilDay[i].setEnabled(false);
			cbAutoSoilDay[i].setSelected(false);
			txtAutoSoilQty[i].setValue(0L);
			txtAutoSoilQty[i].setEnabled(false);
		}
		dfAutoSoilPercentage.setEnabled(false);
		dfAutoSoilPercentage.setValue(0.00);
		cbAutoSoil.setEnabled(false);
		cbAutoSoil.setSelected(false);
	}

	private void actionPurchaseOrderNumber() {
		if (hasContractPo) {
			boolean fullAccess = getMode() != 3 && getAccessLevel() == 0;
			// Lines are reloaded only when product, size and finishing method are all set;
			// otherwise the previous line list is kept.
			ContractPurchaseOrder contractPurchaseOrder = (ContractPurchaseOrder)cmbPurchaseOrderNumber.getSelectedItem();
			if (contractPurchaseOrder != null) {
				if (product != null && sizeDefinition != null && finishingMethod != null) {
					cmbPurchaseOrderLine.refresh(contractPurchaseOrder.getID(), product.getID(),sizeDefinition.getID(),finishingMethod.getID());
				}
			} else cmbPurchaseOrderLine.clearField();
			// The line combo is enabled only with full access, a chosen order and at least one
			// line; a single line is selected automatically.
			cmbPurchaseOrderLine.setEnabled(fullAccess && contractPurchaseOrder != null && cmbPurchaseOrderLine.getModel().getSize() > 0);
			if (contractPurchaseOrder != null &&  cmbPurchaseOrderLine.getModel().getSize() == 1) {
				cmbPurchaseOrderLine.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Shows the GD import relevant checkbox only when the customer is GD import relevant
	 * and the selected product has type of merchandise 2.
	 */
	private void showHideGDImportRelevant() {
		Product prod = null;
		// Fetch the product from the appropriate location
		if (!hasMasterAccountRestrictOnProduct(cust)) {
			prod = (Product) srfProduct.getPersistentObject();
		} else {
			prod = (Product)cmbProduct.getSelectedItem();
		}

		// The checkbox is hidden outside modes 1 and 4, for an unsaved customer (ID -1), with no
		// product, or a product whose type of merchandise is not 2.
		if ((getMode()!=1&&getMode()!=4)||cust==null||(cust!=null && cust.getID()==-1)	// Before the object is created
			||prod==null								// Product not selected
			||(prod!=null && prod.getTypeOfMerchandise()!=2)) {	// Product of another type of merchandise
			cbGDImportRelevant.setVisible(false);
		} else {
			boolean isVisible=false;
			try {
				isVisible = ProxyAppServer.getInstance().getGarmentMgr().isGDImportRelevant(cust.getID());
				cbGDImportRelevant.setVisible(isVisible);
			}catch (Exception ex) {
				ExceptionHandler.handle(ex);
				// A failed server check hides the checkbox.
				cbGDImportRelevant.setVisible(false);
			}
		}
	}

	private void createFlexFieldsTab()
	{
		if (hasFlexFields)
		{
			jFlexComp = new JFlexComponent("ProductListPerCustomer", this);
		}
	}

	/**
	 * Returns false when the server call fails.
	 */
	private boolean existsCustAndPriceType(long customerID, int priceType) {
		boolean exists = false;
		try {
		    exists = ProxyAppServer.getInstance().getContractMgr().existsCustAndPriceType(customerID, priceType);
		} catch (Exception e) {
		    ExceptionHandler.handle(e);
		}
		return exists;
	}
}
