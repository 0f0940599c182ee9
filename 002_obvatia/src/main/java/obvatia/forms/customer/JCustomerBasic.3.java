package obvatia.forms.customer;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.delivery.DeliverySchemesPerStopTable;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JFlexComponent;
import obvatia.swing.button.JABSButton;
import obvatia.util.JGenerationProgress;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shared state for the customer form: system settings, feature flags and widgets that the
 * subclasses fill in. Fields starting with "prev" or "initial" hold the values seen before an
 * edit, so a later change can be compared against them.
 */
public abstract class JCustomerBasic extends JCustomerInner {
	protected DeliverySchemesPerStopTable deliverySchemesPerStopTable;

	protected JCustomerInner.MyStringTextField txtCreditCardProfileNumber;
	protected boolean sysuserAthorised;

	protected JABSStringTextField txtSortGroup;
	protected boolean useFakt;
	protected boolean hasCappedClientInvoices;

	protected boolean hasResidentialFlatRate;
	protected boolean useLAUNDRYTECHNIX;

	protected JPanel pwbPanel;
	protected JPanel pwbLayoutsPanel;

	protected int settingInscanBulkAllowed;
	protected int settingAcceptOtherClient;
	protected boolean fixedSettingInscanBulkAllowed;
	protected boolean fixedSettingAcceptOtherClient;

	protected boolean fixedSettingPresortAllowed;
	protected boolean fixedSettingAcceptResProducts;

	protected boolean settingPresortAllowed;
	protected boolean settingPWBScanByRoute;
	protected boolean settingAcceptResProducts;

	protected int settingInactiveClientDates;

	protected int settingInactiveClientServiceDays;

	protected boolean fixedSettingInactiveClientServiceDays;

	protected JABSCheckBox cbAllowRentPWB;

	protected int settingOneTimeCharge;
	protected boolean isSettingOneTimeChargeAsDefault;
	protected JABSCheckBox cbOneTimeCharge;
	protected JLabel lblOneTimeCharge;
	protected JABSCheckBox cbAllowClientInvoiceEmailing;
	protected JABSProductSearchField srfOneTimeChargeProduct;

	protected boolean useResidentDelNote;
	protected JLabel lblResDeliveryNoteLayout;
	protected FormLayoutComboBox cmbResDeliveryNoteLayout;

	protected int settingSpecialClients;

	protected boolean useBatchJob;
	protected JLabel lblLine;
	protected PlantDepartmentComboBox cmbPlantDepartment;

	protected boolean settingChargeLossCharge;
	protected boolean fixedSettingChargeLossCharge;
	protected boolean settingDepreciationLossCharge;
	protected boolean fixedSettingDepreciationLossCharge;

	protected boolean hasCRM;

	protected boolean isInCanada;
	protected boolean isTaxDefinitionUS;
	protected String taxdefinition;

	protected boolean useRouteAssistant;
	protected boolean hasRouteAssistantEU;
	protected boolean hasRouteAssitantPDS;

	protected boolean usePointOfSale;
	protected boolean isCustomerCodeBDE;

	protected boolean isCustomerCodeLLG;

	protected CustomerBillingInfo cb1;

	protected Customer prevCustomer;
	protected Customer prevDebtor;
	/**
	 * -1 means no debtor has been picked in the search field yet. Any real id compares as
	 * different from it.
	 */
	protected long prevDebtorIdSelectedInSrf = -1;
	protected boolean wasPayByCustomer;
	protected boolean bnl;
	protected UserGroup userGroup;

	protected boolean settingAllowAutomaticSales;
	protected boolean fixedSettingAllowAutomaticSales;

	protected int settingCogAllowOnlyPlpcExt; 		// Only plp and plpc external price tables allowed
	protected boolean fixedSettingCogAllowOnlyPlpcExt;
	protected boolean priceCogTableDefined;
	protected long cogGenPriceID;
	protected boolean addCogPrice = false;
	protected boolean separateHouseNr;
	protected int defaultPaymentType;
	protected boolean fixedSettingDefaultPaymentType;

	protected boolean useModuleAvgBasedStd;
	protected boolean useWearerGarmentsBudget;

	protected boolean hasBde;
	protected boolean hasEnvServices;
	protected boolean hasScrutiny;
	protected boolean hasCleanroomBatches;

	protected boolean isRestockDefault;
	protected boolean isGeneralPrepChargeDefault;
	protected boolean restockFeeValue;
	protected boolean generalPrepChargeValue;
	protected boolean isCorrectOverdeliveriesFixed;
	protected boolean isCorrectShortageFixed;
	protected boolean isStandardQtyFixed;

	protected boolean isWearerGarmentsBudgetFixed;
	protected int linenOrderingMethodDefault;
	protected boolean linenOrderingMethodFixed;
	protected boolean hasLinenDeliveryStabilizer;

	protected JButton btnEDISettings;
	protected CustomerEDISettingsDialog ediSettingsDialog;
	protected boolean ediMethodIsEnabled = true;

	protected long defaultCustomerMin;
	protected long defaultCustomerMax;

	protected boolean customerNrEditable;
	protected boolean displayStreet2;
	protected boolean postalCodeLookup;
	protected boolean hasPostalCode;
	protected boolean hasInvoicePerActivity;
	protected boolean hasMinInvoiceAmntToBeReached;
	protected boolean hasDirectInvoiceAllServices;
	protected boolean hasPhoneFaxValidation;
	protected int usePhoneFaxMask;
	protected int phoneFaxLength;
	protected boolean useNationalPrefix;
	protected boolean showPhoneMask;
	protected String phoneFaxMask;
	protected int clientInvoicedBasedOn;
	protected boolean hasBDE;
	protected boolean vatNumberAutoFill;
	protected ArrayList pfdList;
	protected boolean useNationalMask;
	/**
	 * Starts at -1 so the first country chosen always counts as a change of country.
	 */
	protected long lastCountryID = -1;

	protected boolean useProteus;
	protected String saveLastZipcode;

	protected long statusIDTestInvoice;
	protected int prevRentInvoiceMethod;
	protected Date newCutOffDate;
	protected JCustomerInner.MyRecordLostBusinessForm recordLostBusinessDialog;
	protected int settingInactivateCustomer;
	protected boolean bankInstitution;
	protected int bankAccountObligated;
	protected int SEPAAuthorization;

	protected Date addFlagStartDate;

	protected boolean useMAG;

	protected boolean isBDE;

	protected boolean isMAL;
	protected boolean isAMM;

	protected boolean isAUS;

	protected boolean isSMG;

	protected boolean hasCustomerCostSpec;

	protected boolean signatureRequired;

	protected boolean fixedSignatureRequired;
	protected int contractPeriod;
	protected int prolongationPeriod;
	protected int cancelAdvancePeriod;

	protected int settingContractPeriod;
	protected int settingProlongationPeriod;
	protected int settingCancelAdvancePeriod;

	protected int settingSortBatchInterface;

	protected int settingRemarkLength;

	protected int settingNameLength;

	protected boolean useTRADE;
	protected boolean hasORS;
	protected boolean hasWebPlannedData;

	protected boolean hasResidualValueHistory;
	protected boolean useCustomerEfficiencyCheck;
	protected CustomersPerCluster prevCustomersPerCluster;
	protected ContactPerson previousCp;

	protected int settingContractUsage;
	protected int settingDebtorChange;
	protected int settingWebWorkOrderReservation;
	protected boolean fixedSettingContractUsage;
	protected boolean defaultSettingWebWorkOrderReservation;

	protected boolean isCbConsolidatedInvoicesChanged;
	protected boolean useInvoiceJob;
	protected boolean useInvoicePerActivity;
	protected boolean useCustomerBillingLog;
	protected boolean settlementActive;

	protected int settingAragingMethod;
	protected boolean hasBusinessIntelligence;

	protected boolean settingInternalBU;
	protected boolean useLossForPool;
	protected int lossForPoolTrigger;
	protected boolean isLossForPoolTriggerDefault = true;

	protected int lossForPoolMethod;
	protected int chargeLossUniquePoolDays;
	protected int chargeLossForPoolItems;
	protected boolean isChargeLossForPoolItemsDefault;
	protected boolean isChargeLossUniquePoolDaysDefault;
	protected boolean hasZipSalesEmpl;
	protected boolean settingAllowDuplicateSalePers;
	protected boolean updateARTransactions;
	protected boolean hasExportDelNoteInfo;
	protected boolean hasPrintTransportLabelsInAdv;
	protected int cocDefinition;
	protected int settingOutRegistration;
	protected boolean settingOutRegistrationFixed;

	/**
	 * Starts empty rather than null, so it can be compared with a customer code without a null
	 * check.
	 */
	protected String lastSelectedCustomer = "";
	/**
	 * -1 marks "no previous payment term". Compare against it rather than against 0.
	 */
	protected long prevPaymentTermId = -1;
	/**
	 * -1 marks "no previous contact person", using the same convention as prevPaymentTermId.
	 */
	protected long prevContactPersonId = -1;
	// Splits an address into street, house number and house number suffix
	protected java.util.regex.Pattern regExPatternForAddress = Pattern.compile("((?:[\\w|\\s])+?)(?:\\s)*((?:\\d)+)(?:\\s)*((?:\\D)*)");
	protected boolean hasVariableServices;
	protected Date serviceStartDate;
	protected JGenerationProgress progressDlg;
	protected boolean useExportToCSV;
	protected JLabel lblCSVFileSeparator;
	protected JABSOptionsComboBox cmbCSVFileSeparator;

	protected boolean hasServiceCosts;
	protected JABSCheckBox cbChargeServiceCosts;
	protected JABSPriceField txtCustomerServiceCostsPrice;

	protected boolean hasRAS;

	protected ArrayList initialLinenDeliverydays;
	protected ArrayList initialGarmentDeliverydays;
	protected ArrayList initialPwbDeliverydays;

	protected int prevCustomerRelatedOption;

	protected long prevInvoiceFrecvency;
	protected double prevContractCoefficient;
	protected javax.swing.JLabel lblConsignmentContactPerson;
	protected obvatia.forms.customer.ContactPersonComboBox cmbConsignmentContactPerson;
	protected JABSCheckBox cbConsignmentNoteToEmail;

	protected boolean hasBudgetControlReallocate;
	protected int defConfirmDeptChangeScan;

	protected JABSFaddingLabel lblInternalCalculation;
	protected boolean hasInternalCalc;
	protected boolean hasEdiFaktUS;
	protected JABSCheckBox cbCalcLOG;
	protected JABSCheckBox cbCalcCOG;
	protected JLabel lblInternalCalcLOG, lblInternalCalcCOG;
	protected JABSRealTextField txtInternalCalcLOG;
	protected JABSRealTextField txtInternalCalcCOG;

	protected JABSFaddingLabel titleEDI;
	protected JABSCheckBox cbEdiInfo;
	protected EDIInfoComboBox cmbEDIInfo;
	protected JABSDescriptionField txtIdentifier1;
	protected JABSDescriptionField txtIdentifier2;
	protected JABSDescriptionField txtIdentifier3;

	protected JABSDescriptionField txtIdentifier4;
	protected JABSDescriptionField txtEdivalue1;
	protected JABSDescriptionField txtEdivalue2;
	protected JABSDescriptionField txtEdivalue3;
	protected JABSDescriptionField txtEdivalue4;

	/**
	 * Private copy of the last debtor id, with -1 meaning none. Subclasses see only
	 * prevDebtorIdSelectedInSrf, not this field.
	 */
	private long prevDebtorId = -1;
	private int prevNoOfCustomersConnected;

	protected boolean hasBM2Excess;
	protected boolean hasBagTag;

	protected boolean usePwbRent;

	protected boolean hasSiccodes;

	protected int ssACTIVATEMAINORDER;
	protected boolean hasBKLINTERMAINORDERS;
	protected JABSDateField mainOrderCutOffDate;
	protected JABSDateField mainOrderExpectedDeliveryDate;
	protected JLabel lbMainOrderCutOffDate;
	protected JLabel lbMainOrderExpectedDeliveryDate;
	protected JABSFaddingLabel lblMainOrders;

	protected JABSCheckBox cbOnSiteSoilScan;
	protected boolean hasRouteAssistantSoilScan;

	protected int ssALLOWCUSTLOCKERSHARING;
	protected boolean hasRelatedLoanBilling;
	protected JABSCheckBox cbNotChargeOutstandingLoans;

	protected boolean hasGarmentBatchSort;
	protected JABSFaddingLabel titleGarmentBatchSorting;
	protected JLabel lblGarmentBatchSorting;
	protected JABSOptionsComboBox cmbGarmentBatchSorting;

	protected JABSCheckBox cbBoxDeliveryDocument;

	protected boolean hasRentBasedOnReturnWeeks;

	protected boolean defaultSettingReturnRentMaxWeeks;
	protected int settingReturnRentMaxWeeks;
	protected JABSCheckBox cbReturnRent;
	protected JABSSpinField sfReturnRentWeeks;

	protected boolean defaultSettingMinRentMaxWeeks;
	protected int settingMinRentMaxWeeks;
	protected JABSCheckBox cbMinRent;
	protected JABSSpinField sfMinRentWeeks;

	protected JABSCheckBox cbChargeAmortizedUniqueItems;

	protected int settingPREWASHFORGARMENTS;
	protected boolean defaultPREWASHFORGARMENTS;

	protected boolean isFixedChargeLossUniquePoolDays, isFixedChargeLossForPoolItems;
	protected int prevGarmentDeliveryDaysNo, prevPWBDeliveryDaysNo;
	/**
	 * Keyed by field name. Holds the default values for garment and PWB delivery settings so they
	 * can be restored or compared later.
	 */
	protected Map<String, Object> memoDefaultValuesGarment, memoDefaultValuesPWB;
	protected int insuranceDefaultsSystemSetting;
	protected JABSCheckBox cbItemsReceivedFromLaundry, cbItemsToSendToLaundry;

	protected JABSButton btnViewWebAndAppUsers;

	protected int ssRepairSpecifOnInvoice;

	protected boolean hasFlexFields;
	protected JFlexComponent jFlexComp;
	protected int ssCombineLockerGD;

	/**
	 * Marked transient, so Java serialization of the form skips these email panels and they come
	 * back as null after deserializing.
	 */
	protected transient GenericEmailAddressPanel emailAddressPanel;
	protected transient GenericEmailAddressPanel emailAddressForWebTabPanel;

	/**
	 * Starts the form on a new, empty Customer and reads the credit card permission of the
	 * logged-in user once. Permission changes made later in the session are not picked up by this
	 * form instance.
	 */
	public JCustomerBasic() {
		Customer cust = new Customer();
		// The current object has to be set before child objects are attached, so that the children
		// belong to this customer.
		setCurrentObject(cust);
		// Registers the delivery scheme table as a child of the current object. At this point the
		// field holds whatever value it had when this constructor body began.
		addChildObject(deliverySchemesPerStopTable);
		// Requires a logged-in profile. If getSysUserProfile returns null, the next line throws a
		// NullPointerException.
		SysUserProfile sysUser = ProxyAppServer.getInstance().getSysUserProfile();
		sysuserAthorised = sysUser.isCreditCardAuthorised();
		// The credit card field may not exist yet while this constructor runs. The null check
		// skips it then, and sysuserAthorised keeps the result so the permission can be applied
		// when the field is created.
		if (txtCreditCardProfileNumber != null) {
			txtCreditCardProfileNumber.setUserAuthorized(sysuserAthorised);
		}
		// -1 marks the contract usage as not yet chosen, so it differs from every real option
		// value.
		contractUsage = -1;
		// Reset so that the consolidated invoices checkbox counts as unchanged until the user
		// toggles it.
		isCbConsolidatedInvoicesChanged = false;
		// A newly built form starts as not opened from the ERP side. Callers that open it from
		// there have to set this flag afterwards.
		calledFromErp = false;
	}

}
