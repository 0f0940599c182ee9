package obvatia.forms.customer;
import obvatia.forms.AccessControllerCustomer;
import obvatia.forms.GenericAddressMapPanel;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.applicationaccess.LabelPrinterComboBox;
import obvatia.forms.billing.CityCountyComboBox;
import obvatia.forms.billing.InvoiceFrequencyComboBox;
import obvatia.forms.billing.StatesComboBox;
import obvatia.forms.delivery.DeliverySchemesPerStopTable;
import obvatia.forms.garment.DeliveryTermComboBox;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.plant.ServiceTeamComboBox;
import obvatia.forms.pwb.WebPortalUsersTable;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOpenButton;
import obvatia.util.ABSResourceBundle;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Abstract base that only declares the customer form's state: resource and access holders plus the
 * Swing components of each tab. Nothing here creates a component, so every reference field is null
 * until a subclass assigns it, and code that reads a field before then gets a
 * NullPointerException.
 */
public abstract class JCustomerBasic extends JCustomerInner {

    // ============ resources ==============
    protected transient ABSResourceBundle res;
    /**
     * The bundle and access controller are transient, so standard Java serialization of the form
     * skips them and they come back null after deserialization. Whatever restores the form has to
     * set them again before use.
     */
    protected transient AccessControllerCustomer acc;

    // ============ GUI components =========

    protected JTabbedPane mainPanel;
    /**
     * Each tab is its own grid-bag panel and is reached only through these fields. Renaming or
     * removing one breaks every subclass that lays components onto it.
     */
    protected ABSGridBagPanel garmentsTab;
    protected ABSGridBagPanel pwbTab;
    protected ABSGridBagPanel orderingTab;
    protected ABSGridBagPanel garmentChargesTab;
    protected ABSGridBagPanel panelSp;
    protected ABSGridBagPanel webPortalTab;
    protected ABSGridBagPanel generalTab;

    protected JABSLabel lblNumber;
    protected JABSCustomerSearchField srfCustomer;

    protected JABSFaddingLabel titleGeneral;
    protected JABSLabel lblName;
    protected JABSStringTextField txtName;
    protected JABSLabel lblLegacyCode;
    protected JABSStringTextField txtLegacyCode;
    protected JABSLabel lblLegalName;
    protected JABSStringTextField txtLegalName;
    protected JLabel lblSearchName;
    protected JABSStringTextField txtSearchName;
    protected JABSLabel lblAccountReceivable;
    protected JABSCustomerSearchField srfAccountReceivable;

    /**
     * Plain boolean state, not a component. It starts as false until set.
     */
    protected boolean hasContractPO;
    protected JABSCheckBox cbSubcontractor;
    protected JLabel lblSubcontractPartner;
    protected CompetitorComboBox cmbSubcontractPartner;
    protected JLabel lblDefaultBU;
    protected BusinessUnitComboBox cmbDefaultBU;
    protected JLabel lblDefaultInvoiceBU;
    protected BusinessUnitComboBox cmbDefaultInvoiceBU;
    protected JLabel lblInternalBU;
    protected BusinessUnitComboBox cmbInternalBU;
    protected JABSCheckBox cbChargeLossForPoolItems;

    protected JABSCheckBox cbTargetAccount;
    protected GenericAddressMapPanel mailAddressPanel;
    protected JLabel lblCountry;
    protected CountryComboBox cmbCountry;

    protected JLabel lblEmail;
    protected JLabel lblPhone;
    protected JABSStringTextField txtPhone;
    protected JLabel lblFax;
    protected JABSStringTextField txtFax;

    protected JLabel lblLanguage;
    protected LanguageComboBox cmbLanguage;
    protected JLabel lblCurrency;
    protected CurrencyComboBox cmbCurrency;

    protected JLabel lblMarketSegment;
    protected MarketSegmentComboBox cmbMarketSegment;
    protected JLabel lblSalesArea;
    protected SalesAreaComboBox cmbSalesArea;

    protected JLabel lblChain;
    protected ChainComboBox cmbChain;
    protected JLabel lblSiccode;
    protected JABSStringTextField txtSiccode;
    protected JLabel lblServiceEmployee;
    protected JABSEmployeeSearchField srfServiceEmployee;

    protected JABSLabel lblNationalAccount;
    protected NationalAccountComboBox cmbNationalAccount;
    protected JLabel lblRemark;
    protected JABSTextArea txtRemark;

    protected JLabel lblDateActive;
    protected JABSDateField dfDateActive;
    protected JLabel lblDateInactive;
    protected JABSDateField dfDateInactive;
    protected JLabel lblStatus;
    protected JABSCheckBox cbActive;

    protected JABSFaddingLabel titleContactInfo;
    protected JABSFaddingLabel titleCategories;
    protected JABSFaddingLabel titleMiscellaneous;

    protected JABSButton btnContactPersons;
    protected JABSButton btnContracts;
    protected JABSButton btnSurvey;
    protected JABSButton btnServicePeriods;

    protected JABSLabel lblCocNumber;
    protected JABSTextField txtCocNumber;
    protected JABSTextField txtPnNumber;

    protected JLabel lblRanking;
    protected CustomerRankingComboBox cmbRanking;
    protected JLabel lblAcquisition;
    protected AcquisitionCodeComboBox cmbAcquisitionCode;

    protected JLabel lblCommonCustomer;
    protected JABSCustomerSearchField srfCommonCustomer;

    protected JABSCheckBox cbInternalCustomer;

    protected JLabel lblSalesEmpl1;
    protected JABSEmployeeSearchField srfSalesEmpl1;
    protected JLabel lblSalesEmpl2;
    protected JABSEmployeeSearchField srfSalesEmpl2;

    protected JABSSicCodeSearchField srfSicCode;

    // delayed exchange variables
    protected JABSFaddingLabel titleDelayedEvenExchange;
    // standard quantities variables
    protected JABSFaddingLabel titleStandardQuantities;

    protected JABSCheckBox cbSoilCount;

    protected JLabel lblStandardQuantities;
    protected JLabel lblStandardsBasedOn;
    protected JLabel lblReturnLinen;
    protected ABSRBBtnGroup rbStandardQuantities;
    protected JABSOptionsComboBox cmbReturnLinen;
    protected JABSOptionsComboBox cmbStandardsBasedOn;

    protected JABSOptionsComboBox cmbCustomerType;

    protected JLabel lblCommunicationMethod;
    protected CommunicationMethodComboBox cmbCommunicationMethod;

    protected JABSCheckBox cbLinenOrderingMethod;

    // stock counting variables
    protected JABSFaddingLabel titleStockCounting;
    protected JABSCheckBox cbImportOccupancyHHT;
    protected JABSCheckBox cbAllowNegativeStockCount;
    protected JABSCheckBox cbInscanBasedForecast;

    protected JLabel lblStockRoom;
    protected StockRoomComboBox cmbOrderingStockRoom;

    protected JLabel lblCleanReturns;
    protected JABSCheckBox cbCleanReturnsFreeOfCharge;
    protected JLabel lblSecondLanguage;
    protected LanguageComboBox cmbSecondLanguage;

    protected JABSCheckBox cbAllowRecalcPlannedData;
    /**
     * Records whether the recalculation checkbox was changed, separately from its checked state.
     * Like every boolean field here it starts as false.
     */
    protected boolean cbAllowRecalcPlannedDataWasChanged;
    protected boolean useLinenSmoothener;
    protected JABSCheckBox cbLinenReduceFactor;
    protected JABSOptionsComboBox cmbLinenReduceFactor;
    /**
     * An int field, so it starts at 0 until assigned. Code that uses it as a factor sees 0 before
     * it is set.
     */
    protected int settingDefaultReduceFactor;
    /**
     * Starts as false. The name pairs it with the default reduce factor above.
     */
    protected boolean fixedSettingDefaultReduceFactor;

    protected JABSCheckBox cbInternetOrdering;
    protected JABSCheckBox cbStockCountWebPortal;
    protected JABSCheckBox cbOrderByDateWebPortal;
    protected JABSCheckBox cbMaintainStockLevels;
    protected JABSCheckBox cbMaintainStandardDelivery;
    protected JABSCheckBox cbOrderLinen;
    protected JABSCheckBox cbOrderGarments;
    protected JABSCheckBox cbOrderSalesItems;
    protected JABSCheckBox cbGarmentsWebPortal;
    protected JABSCheckBox cbGarmentsUseFunctions;
    protected JABSCheckBox cbResidentialWebPortal;
    protected JABSCheckBox cbShowWebPortalBilling;
    protected JABSCheckBox cbShowWebPortalDelayedPieces;
    protected JABSCheckBox cbAutoApproveWebWorkOrder;
    protected JABSCheckBox cbWearerWebPortal;
    protected JABSFaddingLabel titleOrdering;
    protected JABSFaddingLabel titleProductFilter;
    protected JABSFaddingLabel titleGarmentWearerServices;
    protected JABSFaddingLabel titleResidentialServices;


    protected JABSFaddingLabel titleShipmentCheckScans;
    protected JLabel lblCustomerUses;
    protected JLabel lblCustomerMaintains;
    protected JLabel lblAllow;
    protected JLabel lblCustomerUses2;
    protected JLabel lblCustomerUses3;
    protected JLabel lblShow;
    protected JLabel lblLabels;
    protected JLabel lblLabelPrinter;
    protected JLabel lblEmailAddress;
    protected JLabel lblPassword;
    protected JLabel lblCustomerScans;
    protected ABSRBBtnGroup rbLabels;
    protected WebPortalUsersTable tableWebUsers;
    protected LabelPrinterComboBox cmbLabelPrinter;
    protected JABSPasswordField txtPassword;
    protected JABSCheckBox cbApproveSupervisorRequired;

    // delivery components
    protected ABSGridBagPanel deliveryTab;
    protected JTabbedPane tabPaneDelScheme;
    protected GenericAddressPanel deliveryAddressPanel;

    protected JLabel lblOwnedContainer;
    protected JABSButton btnContainerRecording;
    protected JLabel lblDeliveryNoteLayout;
    protected FormLayoutComboBox cmbDeliveryNoteLayout;

    protected JABSCheckBox cbSuppressPrintingDelNotes;
    protected JABSCheckBox cbSuppressColDelNoteLinen;
    protected JLabel lblConsignmentNoteLayout;
    protected FormLayoutComboBox cmbConsignmentNoteLayout;

    protected JABSCheckBox cbConsignmentNote;
    protected JABSOptionsComboBox cmbConsignmentNoteLevel;

    protected JButton btnNonBusinessDays;

    protected JABSFaddingLabel titleConsignmentNote;
    protected JLabel lblLevel;
    protected JABSCheckBox cbDeliveryNotePrices;
    protected DeliveryTermComboBox cmbDeliveryTerm;
    protected JLabel lblDeliveryTerm;

    protected JABSFaddingLabel titleDeliveryPoints;
    protected JABSButton btnDeliveryPoints;
    protected JABSButton btnDeliveryEfficiencyCheck;
    /**
     * The dialog fields have no declared values, so they start as null. Code that reuses a dialog
     * has to handle the null case.
     */
    protected CustomerDeliveryPointsDialog dialog5;
    protected CustomerContactPersonsDialog dialog6;
    protected CustomerContractsDialog dialog7;
    protected ContractCustomerDialog contractCustDialog;
    protected CustomerSurveyTypeDialog dialog9;
    protected CustomerDeliveryEfficiencyCheckDialog deliveryEfficiencyCheckDialog;

    protected JABSFaddingLabel titleDeliveryAt;
    protected JABSFaddingLabel titleDeliveryDocuments;
    protected JABSFaddingLabel titleDeliveryOn;
    protected JABSFaddingLabel titleDeliveryDeviations;
    protected JLabel lblCorrection;
    protected JABSCheckBox cbShortages;
    protected JABSCheckBox cbOverDeliveries;
    protected JABSCheckBox cbPasserByCustomer;

    protected JABSCheckBox cbSignatureRequired;

    protected JLabel lblVisitOn;
    protected JLabel lblVisitEvery1;
    protected JLabel lblVisitEvery2;
    protected JLabel lblVisitMask;
    protected JLabel lblWeeks1;
    protected JLabel lblWeeks2;
    /**
     * The array fields start as null. Both the array and its elements must be created before
     * indexing, or the access throws.
     */
    protected JABSRedisplayField[] txtVisitFreq;

    protected CustomerDeliverySchemeTable deliverySchemesTable;
    protected DeliverySchemesPerStopTable deliverySchemesPerStopTable;
    /**
     * Declared separately from the day labels and text fields. Nothing in this class ties the
     * lengths of these arrays together, so code that walks them in parallel has to keep them the
     * same size.
     */
    protected JABSCheckBox[] cbDeliveryDays;
    protected JLabel lblDeliveryDaysGarments;
    protected JLabel lblDeliveryDaysPwb;
    protected JABSStringTextField[] txtDeliveryDay;
    protected JABSRedisplayField txtVisitEvery;
    protected JABSRedisplayField[] txtVisitMask;

    protected JLabel lblBundles;
    protected JABSCheckBox cbUsesBundles;
    protected JABSCheckBox cbBulkDelivery;
    protected JABSCheckBox cbPrintPackingNoteForBulk;
    protected JLabel lblCopies;
    protected JABSSpinField sfCopies;
    protected JLabel lblPriority;
    protected JABSRedisplayField txtPriority;
    protected JABSCheckBox cbAllocationMethod;
    protected JLabel lblPhasedDeliveryWO;
    protected JABSOptionsComboBox cmbPhasedDeliveryWO;

    // billing components
    protected ABSGridBagPanel billingTab;
    protected ABSGridBagPanel billingTab2;
    protected JPanel billingTabUS;

    protected JABSFaddingLabel titleInvoice;
    protected JABSFaddingLabel titleStatement;
    protected JABSFaddingLabel titleFinancialCharge;
    protected JABSFaddingLabel titleTaxAuthorities;
    protected JABSFaddingLabel titleCreditInformation;

    protected JLabel lblInvoiceLayout;
    protected FormLayoutComboBox cmbInvoiceLayout;
    protected JLabel lblInvoiceFrequency;
    protected JLabel lblInvoiceFrequencyRB;
    protected ABSRBBtnGroup rbFrequency;
    protected InvoiceFrequencyComboBox cmbInvoiceFrequency;
    protected JABSLabel lblPaymentMethod;
    protected ABSRBBtnGroup rbPaymentMethod;
    protected JABSOptionsComboBox cmbPaymentType;
    protected JABSLabel lblPayByCustomer;
    protected JABSPayByCustomerSearchField srfPayByCustomer;

    protected JABSCheckBox cbPayByCustomer;
    protected JABSCheckBox cbInsuranceCompany;
    protected ABSRBBtnGroup rbPayByCustomerType;

    protected JLabel lblInvoiceCopies;
    protected JABSSpinField sfInvoiceCopies;
    protected JLabel lblMinInvoiceAmount;
    protected JLabel lblMinInvoiceAmountToBeReached;
    protected JABSRealTextField txtMinInvoiceAmount;
    protected JABSRealTextField txtMinInvoiceAmountToBeReached;
    protected JABSCheckBox cbWeeklyMinInvAmount;

    protected JABSCheckBox cbSplitInvoicesPerActivity;

    protected JABSButton btnSpecialCharges;
    protected JABSButton btnCommentOnInvoice;
    protected JABSButton btnCustomerActivities;
    protected ABSRBBtnGroup rbTax;
    protected JABSCheckBox cbPrintTaxOnAppendix;
    protected JABSStringTextField txtTaxExemptCode;
    protected JABSLabel lblCertificate;
    protected JABSStringTextField txtCertificate;
    protected ABSFileChooserButton btnOpen;
    protected JABSOpenButton btnGo;
    protected JABSLabel lblCertifRecDate;
    protected JABSDateField dfCertifRecDate;
    protected JABSLabel lblState;
    protected StatesComboBox cmbStates;
    protected JABSCheckBox cbCounty;
    protected CityCountyComboBox cmbCountyTax;
    protected JABSCheckBox cbCity;
    protected CityCountyComboBox cmbCityTax;
    protected JLabel lblSendStatement;
    protected ABSRBBtnGroup rbSendStatement;
    /**
     * The explicit false matches Java's default for a boolean field, so removing the initializer
     * changes nothing.
     */
    protected boolean rbSendStatementIsSelected = false;

    protected InvoiceFrequencyComboBox cmbFrequencyStatement;
    protected JABSCheckBox cbSendByEmailDir;
    protected JABSCheckBox cbSendByFaxDir;
    protected JABSCheckBox cbSendByEmailStat;
    protected JABSCheckBox cbSendByFaxStat;

    protected JABSCheckBox cbSendByEmail;
    protected JABSCheckBox cbSendByFax;

    protected JABSCheckBox cbAttachInvoice;

    protected JABSCheckBox cbStatementPerCustomer;
    protected JLabel lblStatementLayout;
    protected FormLayoutComboBox cmbStatementLayout;
    protected JLabel lblStatementCopies;
    protected JABSSpinField sfStatementCopies;

    protected GenericAddressPanel billingAddress;
    protected GenericAddressPanel billingAddress2;

    protected JABSFaddingLabel titlePeriodical;
    protected JLabel lblStatementContactPerson;
    protected ContactPersonComboBox cmbStatementContactPerson;

    protected JABSButton btnLaunchEmailForContactPerson;

    protected JABSButton btnCommentOnStatement;
    protected JABSCheckBox cbFinancialCharge;
    protected JABSSpinField sfFinancialChargeDays;
    protected JLabel lblFinancialChargeDays;
    protected JLabel lblPutOn;
    protected ABSRBBtnGroup rbPutOn;
    protected JLabel lblCollectionResponsible;
    protected JABSEmployeeSearchField srfCollectionResponsible;

    protected JLabel lblPaymentTerms;
    protected PaymentTermsComboBox cmbPaymentTerms;
    protected JLabel lblCreditLimit;
    protected JABSRealTextField txtCreditLimit;
    protected JLabel lblDelinquentAfter;
    protected JABSSpinField sfDelinquentAfter;

    protected JABSFaddingLabel titleCreditCardInfo;
    protected JLabel lblCreditCardPayment;
    protected ABSRBBtnGroup rbCreditCardPayment;
    protected JLabel lblCreditCardProfileNumber;
    protected MyStringTextField txtCreditCardProfileNumber;

    protected JLabel lblCreditCardInternalInfo;
    protected JABSTextArea txtCreditCardInternalInfo;

    protected JLabel lblVisitOnGarments;
    /**
     * Starts as null like the other array fields. It holds the garment delivery-day inputs,
     * declared separately from the delivery-tab arrays.
     */
    protected DeliveryDayInputField[] garmentDeliveryDaysInputFields;

    protected JABSFaddingLabel titleServices;
    protected JLabel lblDistributionDelivery;
    protected JABSCheckBox cbLockerManagement;
    protected JABSCheckBox cbUseGarmentDispenser;
    protected JABSCheckBox cbCodeUniquely;
    /**
     * Unlike the other fields, this one has no access modifier, so it is package-private.
     * Subclasses in other packages cannot see it.
     */
    boolean useExtendedCodeUniqueCog;
    protected JABSCheckBox cbCogAllowedOnlyPlpc;
    protected JABSCheckBox cbPreWashForGarments;
    protected JABSCheckBox cbSwingSuitDelivery;
    protected JLabel lblServiceTeam;
    protected ServiceTeamComboBox cmbServiceTeam;
    protected JLabel lblReturnGarments;
    protected JABSOptionsComboBox cmbReturnGarments;

    protected JABSFaddingLabel titleLabelsEmblems;
    protected JLabel lblCustNameOnLabel;
    protected JABSStringTextField txtCustNameOnLabel;
    protected JLabel lblDefaultLayouts;
    protected JLabel lblCodeLabelLayout;
    protected JLabel lblPrice;
    protected LabelLayoutComboBox cmbCodeLabelLayout;
    protected JABSCheckBox cbNameTapeLayout;
    protected LabelLayoutComboBox cmbNameLabelLayout;
    protected JLabel lblCodeLabelPrice;
    protected JLabel lblNameLabelPrice;
    protected JABSPriceField txtCodeLabelLayoutPrice;
    protected JABSPriceField txtNameLabelLayoutPrice;
    protected JABSCheckBox cbGeneralPrepCharge;
    protected JLabel lblEmblemSpecification;
    protected JABSPriceField txtPrepChargePrice;
    protected JABSButton btnTemporaryRentStop;
    protected JLabel[] lblDeliveryDay;
    protected JLabel[] lblDeliveryDayEvery;
    protected JABSOptionsComboBox cmbEmblemSpecification;
    protected JABSButton btnEmblemTemplates;

    protected JABSFaddingLabel titleCharges;
    protected JABSFaddingLabel titlePrepCharges;
    protected JABSFaddingLabel titleLockerMainCustomer;
    protected JLabel lblChargeRepairs;
    protected JLabel lblChargeRepairsCOG;
    protected JLabel lblVariableServices;
    protected JLabel lblRepairSpecifOnInvoice;
    protected JABSCheckBox cbChargeRepairs;
    protected JABSCheckBox cbChargeRepairsCOG;
    protected JABSCheckBox cbChargeVariableServices;
    protected JABSCheckBox cbAllowVariable;
    protected JABSCheckBox cbAllow;
    protected JABSCheckBox cbAllowCOG;
    protected JABSOptionsComboBox cmbRepairSpecifOnInvoice;

    protected JLabel lblRentSpecification;
    protected JABSOptionsComboBox cmbRentSpecification;
    protected JLabel lblOutScanSort;
    protected JABSOptionsComboBox cmbOutScanSort;
    protected JLabel lblNoPrepChargesFor;
    protected JABSSpinField sfNoPrepChargesFor;
    protected JLabel lblDays;

    protected JABSFaddingLabel titleMinimumGrade;
    protected JLabel lblFirst;
    protected JABSSpinField sfFirst;
    protected JLabel lblDays1;
    protected QualityGradeComboBox cmbFirstDayGrade;
    protected JLabel lblFirstIssue;
    protected QualityGradeComboBox cmbFirstIssueGrade;
    protected JLabel lblAfterwards;
    protected QualityGradeComboBox cmbQualityGrade;
    protected JLabel lblCustomerRelated;
    protected JABSOptionsComboBox cmbCustomerRelated;
    protected JLabel lblOtherCustomer;
    protected JABSCustomerSearchField srfOtherCustomer;
    protected JABSCheckBox cbAllowAutomaticSales;
    protected JABSCheckBox cbChargeWashFirstIssue;
    protected JABSCheckBox cbChargeResidualValue;
    protected JABSCheckBox cbChargeLossCharge;
    protected JABSCheckBox cbDepreciationLossCharge;
    protected JLabel lblGarmentInsurance;
    protected CustomerInsuranceField cmbGarmentInsurance;
    protected JABSCheckBox cbRestockingPrice;
    protected JABSPriceField txtRestockingPrice;
    protected JABSCheckBox cbStockChargePrice;
    protected JABSPriceField txtStockChargePrice;
    protected JLabel lblLockerMainCustomer;
    protected LockerMainCustomerField txtLockerMainCustomer;
}
