/*
 * Holds the component and setting fields of a customer maintenance form, together with the code
 * that lays them out and keeps them consistent with each other. retrieveSystemSettings copies
 * system setting values, "fixed" flags (a setting that is not used as a default) and plant module
 * flags from ProxyAppServer into fields. The buildTab methods read those flags to decide which
 * rows each grid panel gets, so the settings have to be loaded before the tabs are built. The
 * action and refresh methods run from component listeners and from the inner
 * PropertyChangeListeners; they enable, require, clear or reselect dependent components based on
 * the mode, the access level and other selections. Inner classes add a service period dialog, a
 * cluster field, a route start date dialog, a billing address synchronizer, a thread that adds a
 * customer on the server, and a wrapper that shows a delivery day as either a checkbox or a text
 * field.
 */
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
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.Day;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.billing.BankInstitutionComboBox;
import obvatia.forms.billing.LossChargeTriggerComboBox;
import obvatia.forms.billing.LossGraceSchemeComboBox;
import obvatia.forms.delivery.ContainerRecordingDialog;
import obvatia.forms.garment.TemporaryGarmentRentStopDialog;
import obvatia.forms.product.MISTurnoverSegmentComboBox;
import obvatia.forms.pwb.CustomerClientDelNoteRemarksDialog;
import obvatia.forms.pwb.LTXSortingMethodComboBox;
import obvatia.swing.ABSDataField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.button.JABSColorChooserButton;
import java.util.ArrayList;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JFlexComponent;
import obvatia.util.JGenerationProgress;
import java.sql.Date;
import java.util.Map;
import java.util.regex.Pattern;
import obvatia.bl.customer.CustomerCode;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;
import java.util.Locale;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import javax.swing.JScrollPane;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Insets;
import javax.swing.Box;
import obvatia.bl.customer.DeliveryDay;
import obvatia.forms.MainFrame;
import java.awt.Frame;
import javax.swing.JOptionPane;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.CustomerEfficiencyCheck;
import obvatia.bl.customer.PhoneFaxDefinition;
import obvatia.forms.plant.CustomerActivitiesTable;
import obvatia.util.ABSStyleProperties;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Iterator;
import javax.swing.BorderFactory;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.forms.erp.Erp_I_CustomerTable;
import obvatia.bl.customer.Address;
import obvatia.util.ABSUtil;
import obvatia.bl.customer.CustomerCoverPageInfo;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSScrollableToolBar;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ProcessCancelledException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import obvatia.swing.ABSDataEntryField;

/**
 * Abstract base for the customer form. getMode, getAccessLevel, setCurrentObject and the
 * contactPersons, contracts, deliveryPoints and similar lists used below come from JCustomerInner
 * or its ancestors. This class creates the tab panels, dialogs and frames in its build and action
 * methods, but none of the other component fields, so they must be set before any build, disable
 * or action method touches them.
 */
public abstract class JCustomerBasic extends JCustomerInner {

    // ============ resources ==============
    protected transient ABSResourceBundle res;
    /**
     * Access controller. buildTabDelivery asks isFullAccess() whether one or two rows of vertical
     * glue go above the phased-delivery row.
     */
    protected transient AccessControllerCustomer acc;

    // ============ GUI components =========

    protected JTabbedPane mainPanel;
    /**
     * Tab panels. buildTabGarments, buildTabGarmentsLimited, buildTabGarmentCharges,
     * buildTabWebPortal and buildTabDelivery assign garmentsTab, garmentChargesTab, webPortalTab
     * and deliveryTab and also return them. buildTabGeneral and buildTabOrdering return new local
     * panels and leave generalTab and orderingTab as they were.
     */
    protected ABSGridBagPanel garmentsTab;
    protected ABSGridBagPanel pwbTab;
    protected ABSGridBagPanel orderingTab;
    protected ABSGridBagPanel garmentChargesTab;
    protected ABSGridBagPanel panelSp;
    protected ABSGridBagPanel webPortalTab;
    protected ABSGridBagPanel generalTab;

    protected JABSLabel lblNumber;
    /**
     * Search field holding the customer being edited. actionDebtorSelected and
     * checkPayByForPaymentType compare its text with the debtor's number. actionDebtorSelected
     * also compares its customer's country with the debtor's, and actionLockerManagement reads the
     * main customer type of its persistent object.
     */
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
    /**
     * Debtor search field. Many billing methods compare its selected customer's ID with
     * initialCustomer's ID. A different ID means another customer receives the bill:
     * cbPayByCustomer is hidden, srfPayByCustomer is filled from the debtor, and the
     * inform-price-update checkbox is disabled.
     */
    protected JABSCustomerSearchField srfAccountReceivable;

    /**
     * Set from the CONTRACTPO module in retrieveSystemSettings. Only when it is true does
     * buildTabGeneral add the subcontractor checkbox and the subcontract partner combo, which
     * pushes every later left-column row down by two.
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
    /**
     * Mailing address panel of the general tab. setLastCustBillingInfo falls back to its fields
     * for any address part the last billing info left empty. changeAddress copies it into a new
     * Address for the billing panel when the customer has no invoice address yet.
     */
    protected GenericAddressMapPanel mailAddressPanel;
    protected JLabel lblCountry;
    protected CountryComboBox cmbCountry;

    protected JLabel lblEmail;
    protected JLabel lblPhone;
    /**
     * Phone field. setPhoneFax writes the country's mask into it when it is empty, holds a single
     * question mark or already shows that mask, and then colours it with NEW_RED_COLOR.
     */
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

    /**
     * SIC code search field, placed on the general tab instead of txtSiccode when the SICCODES
     * module is present. disableLimitedComponentsGeneral disables it under the same condition.
     */
    protected JABSSicCodeSearchField srfSicCode;

    // delayed exchange variables
    protected JABSFaddingLabel titleDelayedEvenExchange;
    // standard quantities variables
    protected JABSFaddingLabel titleStandardQuantities;

    protected JABSCheckBox cbSoilCount;

    protected JLabel lblStandardQuantities;
    protected JLabel lblStandardsBasedOn;
    protected JLabel lblReturnLinen;
    /**
     * Standard quantities choice. buildTabOrdering places only its buttons 1 and 2, on two
     * consecutive rows, and the linen reduce factor controls share the row of button 2.
     */
    protected ABSRBBtnGroup rbStandardQuantities;
    protected JABSOptionsComboBox cmbReturnLinen;
    protected JABSOptionsComboBox cmbStandardsBasedOn;

    /**
     * Customer type combo, placed on the general tab and disabled in limited mode only when useMAG
     * or settingInternalBU is true.
     */
    protected JABSOptionsComboBox cmbCustomerType;

    protected JLabel lblCommunicationMethod;
    protected CommunicationMethodComboBox cmbCommunicationMethod;

    /**
     * Placed on the ordering tab only with the LINENDELIVERYSTABILIZER module. Its default and
     * fixed state come from linenOrderingMethodDefault and linenOrderingMethodFixed.
     */
    protected JABSCheckBox cbLinenOrderingMethod;

    // stock counting variables
    protected JABSFaddingLabel titleStockCounting;
    protected JABSCheckBox cbImportOccupancyHHT;
    protected JABSCheckBox cbAllowNegativeStockCount;
    /**
     * Shown on the ordering tab only when the plant's SORTINGSYSTEM module value is DVT.
     * retrieveSystemSettings loads settingInscanBasedForecast and its fixed flag under the same
     * condition.
     */
    protected JABSCheckBox cbInscanBasedForecast;

    protected JLabel lblStockRoom;
    protected StockRoomComboBox cmbOrderingStockRoom;

    protected JLabel lblCleanReturns;
    protected JABSCheckBox cbCleanReturnsFreeOfCharge;
    protected JLabel lblSecondLanguage;
    protected LanguageComboBox cmbSecondLanguage;

    protected JABSCheckBox cbAllowRecalcPlannedData;
    protected boolean cbAllowRecalcPlannedDataWasChanged;
    /**
     * Set from the LINENSMOOTHENER module. When true, buildTabOrdering puts cbLinenReduceFactor
     * and cmbLinenReduceFactor beside the second standard quantities button.
     */
    protected boolean useLinenSmoothener;
    protected JABSCheckBox cbLinenReduceFactor;
    /**
     * Reduce factor combo. refreshLinenReduceFactor shows options 1 to 4 or options 5 and 6,
     * depending on settingDefaultReduceFactor and on whether cbLinenReduceFactor is checked.
     */
    protected JABSOptionsComboBox cmbLinenReduceFactor;
    /**
     * DEFAULTREDUCEFACTOR, or 0 when the read fails. refreshLinenReduceFactor works with options 1
     * to 4 when it is 4 or less, and with options 5 and 6 when it is higher.
     */
    protected int settingDefaultReduceFactor;
    protected boolean fixedSettingDefaultReduceFactor;

    /**
     * Master web ordering checkbox. actionInternetGarmentsSelected enables the wearer web,
     * auto-approve and supervisor approval checkboxes only while this one is selected.
     */
    protected JABSCheckBox cbInternetOrdering;
    protected JABSCheckBox cbStockCountWebPortal;
    protected JABSCheckBox cbOrderByDateWebPortal;
    protected JABSCheckBox cbMaintainStockLevels;
    protected JABSCheckBox cbMaintainStandardDelivery;
    protected JABSCheckBox cbOrderLinen;
    protected JABSCheckBox cbOrderGarments;
    protected JABSCheckBox cbOrderSalesItems;
    /**
     * Garment web portal checkbox. When it is cleared, actionInternetGarmentsSelected disables and
     * clears every garment web option, including the wearer e-mail address and the password.
     */
    protected JABSCheckBox cbGarmentsWebPortal;
    protected JABSCheckBox cbGarmentsUseFunctions;
    protected JABSCheckBox cbResidentialWebPortal;
    protected JABSCheckBox cbShowWebPortalBilling;
    protected JABSCheckBox cbShowWebPortalDelayedPieces;
    protected JABSCheckBox cbAutoApproveWebWorkOrder;
    /**
     * Wearer web portal checkbox. While it is selected, actionInternetWearerSelected fills and
     * enables the wearer e-mail and makes txtPassword required; when it is cleared, both are
     * emptied and disabled.
     */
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
    /**
     * Label choice for the residential web portal. buildTabWebPortal places its buttons 1, 2 and 3
     * in column 5 on three consecutive rows.
     */
    protected ABSRBBtnGroup rbLabels;
    /**
     * Web users table, placed only when useShipmentCheckScan is false. Its preferred height is set
     * to a third of the screen height.
     */
    protected WebPortalUsersTable tableWebUsers;
    protected LabelPrinterComboBox cmbLabelPrinter;
    /**
     * Wearer web password. It is required only while cbWearerWebPortal is selected, and it is
     * emptied whenever that checkbox or the garment web portal checkbox is cleared.
     */
    protected JABSPasswordField txtPassword;
    protected JABSCheckBox cbApproveSupervisorRequired;

    // delivery components
    protected ABSGridBagPanel deliveryTab;
    /**
     * Created again on every buildTabDelivery call, with two pages: the delivery scheme grid and
     * the per-stop table.
     */
    protected JTabbedPane tabPaneDelScheme;
    /**
     * Delivery address panel. Its setComponentsOnPanel returns the next free row, and
     * buildTabDelivery places the container recording button on that row.
     */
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
    /**
     * Consignment note level. actionConsignmentNote hides option 0 while a consignment note is
     * selected and forces option 0 when it is cleared. Otherwise it takes the level from
     * settingConsignmentNoteLevel or from the customer.
     */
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
     * Dialogs opened from buttons. Each action method that opens one first calls actionDestroy and
     * dispose on the instance left from an earlier call, then creates a new one for the current
     * customer.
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
     * Visit frequency fields, one per weekday and indexed 0 to 6 like days. buildTabDelivery lays
     * them out under the delivery-day inputs in either week-scheme layout.
     */
    protected JABSRedisplayField[] txtVisitFreq;

    protected CustomerDeliverySchemeTable deliverySchemesTable;
    protected DeliverySchemesPerStopTable deliverySchemesPerStopTable;
    /**
     * Weekday checkboxes used when settingDeliveryDays is false. getLinenDeliveryDays turns each
     * checked box into a DeliveryDay of type 'D'.
     */
    protected JABSCheckBox[] cbDeliveryDays;
    protected JLabel lblDeliveryDaysGarments;
    protected JLabel lblDeliveryDaysPwb;
    /**
     * Weekday text fields used when settingDeliveryDays is true. A non-empty field marks a
     * delivery day, and getLinenDeliveryDays uses its first character as the delivery type.
     */
    protected JABSStringTextField[] txtDeliveryDay;
    protected JABSRedisplayField txtVisitEvery;
    /**
     * Four visit mask fields, placed in columns 11 to 14 of the delivery tab under the column
     * headers 1 to 4.
     */
    protected JABSRedisplayField[] txtVisitMask;

    protected JLabel lblBundles;
    protected JABSCheckBox cbUsesBundles;
    protected JABSCheckBox cbBulkDelivery;
    protected JABSCheckBox cbPrintPackingNoteForBulk;
    protected JLabel lblCopies;
    protected JABSSpinField sfCopies;
    protected JLabel lblPriority;
    /**
     * Priority field, placed on the delivery scheme page only when the company short name is LLG
     * and the BAGTAGS module is present.
     */
    protected JABSRedisplayField txtPriority;
    /**
     * Allocation method checkbox, placed and disabled in limited mode only when
     * hasBudgetControlReallocate is true.
     */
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
    /**
     * Invoice frequency choice. For value 1, actionInvoiceFrequencyUS uses frequency ID 0.
     * FrequencyChangeListener enables the second billing page and makes frequency, split invoice
     * and the second billing address required only for value 2.
     */
    protected ABSRBBtnGroup rbFrequency;
    /**
     * Invoice frequency combo. refreshInvoiceFreqComboBox reloads it for a business unit, and the
     * listeners that reload it save the selection first and put it back afterwards.
     */
    protected InvoiceFrequencyComboBox cmbInvoiceFrequency;
    protected JABSLabel lblPaymentMethod;
    /**
     * Payment method. PaymentMethodChangeListener handles value 1, which locks payment type and
     * frequency, and value 2, which makes the payment type editable. checkPayByForPaymentType also
     * lets cbPayByCustomer be enabled for value 2.
     */
    protected ABSRBBtnGroup rbPaymentMethod;
    /**
     * Payment type. Option 7 (pay-by-customer) makes srfPayByCustomer required. Option 2 enables
     * the credit card fields when hasCreditCardInterface is set. actionCheckEdiFaktMethod resets
     * the EDI method for every option other than 4.
     */
    protected JABSOptionsComboBox cmbPaymentType;
    protected JABSLabel lblPayByCustomer;
    /**
     * Pay-by customer field. It is required, and filled from billing info, when the payment type
     * is option 7. It is cleared and disabled when neither option 7 nor a different debtor
     * applies.
     */
    protected JABSPayByCustomerSearchField srfPayByCustomer;

    /**
     * Pay-by checkbox. It is hidden when the debtor is another customer, and enabled only with
     * full access when no other customers are connected to this one as pay-by.
     */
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
    /**
     * Tax choice. TaxChangeListener treats value 1 as tax applied, where state, county and city
     * taxes are editable. It treats value 2 as tax not applied, where the exemption code,
     * certificate and receipt date are editable.
     */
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
     * Set to true by SendStatementChangeListener on any change of rbSendStatement; nothing in this
     * class resets it.
     */
    protected boolean rbSendStatementIsSelected = false;

    /**
     * Statement frequency combo, enabled and required only while rbSendStatement is 1 and its
     * first button is enabled.
     */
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

    /**
     * Billing address panel used when settingBillingTab is 1; billingAddress2 takes its role for
     * other values. MyDocumentListener copies one into the other while the invoice goes to the
     * debtor.
     */
    protected GenericAddressPanel billingAddress;
    protected GenericAddressPanel billingAddress2;

    protected JABSFaddingLabel titlePeriodical;
    protected JLabel lblStatementContactPerson;
    /**
     * Statement contact person. setContactPersons refreshes it from the contact person dialog, and
     * changeAddress reloads it with the customer's or the debtor's invoice contact person.
     */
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
    /**
     * Credit card profile number. The constructor passes sysuserAthorised to it when the field
     * already exists. actionPaymentTypeUSSelected enables it only for payment type option 2 and an
     * authorised user.
     */
    protected MyStringTextField txtCreditCardProfileNumber;

    protected JLabel lblCreditCardInternalInfo;
    protected JABSTextArea txtCreditCardInternalInfo;

    protected JLabel lblVisitOnGarments;
    /**
     * Garment delivery day inputs, seven entries indexed like days. The build methods place each
     * getComponent(), and getGarmentDeliveryDays reads their selection and type.
     */
    protected DeliveryDayInputField[] garmentDeliveryDaysInputFields;

    protected JABSFaddingLabel titleServices;
    protected JLabel lblDistributionDelivery;
    protected JABSCheckBox cbLockerManagement;
    protected JABSCheckBox cbUseGarmentDispenser;
    protected JABSCheckBox cbCodeUniquely;
    /**
     * Package-private flag gating cbCogAllowedOnlyPlpc. That checkbox is placed, disabled in
     * limited mode and updated by actionCodeUniquely only when this flag is true.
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
    /**
     * Weekday labels used by both the delivery tab and the garments tab in the text-field week
     * scheme. A Swing component can have only one parent, so the tab built last ends up holding
     * them.
     */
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
    /**
     * Allow-repairs checkbox. actionAllowSelected enables cbChargeRepairs only while this box is
     * selected and enabled, and unchecks it when this box is unselected. cbAllowCOG and
     * cbAllowVariable do the same for the COG and variable service charges.
     */
    protected JABSCheckBox cbAllow;
    protected JABSCheckBox cbAllowCOG;
    /**
     * Repair specification on invoice. actionChargeRepairsSelected enables it only when
     * REPAIRSPECIFONINVOICE is used as a default, a repair charge is selected and variable
     * services are not allowed.
     */
    protected JABSOptionsComboBox cmbRepairSpecifOnInvoice;

    protected JLabel lblRentSpecification;
    /**
     * Rent specification, options 1 to 7. refreshRentSpecificationComboModel decides which are
     * visible from setting1 to setting7, the invoice frequency and settlementActive.
     * refreshByRentSpecification then narrows the emblem specification to match.
     */
    protected JABSOptionsComboBox cmbRentSpecification;
    protected JLabel lblOutScanSort;
    /**
     * Outscan sort. Option 5 makes cmbServiceTeam required. With the ASSISTEDSORTING module,
     * option 8 is offered only while locker management is selected, and choosing it disables
     * cbLockerManagement.
     */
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
    /**
     * First-issue quality grade. actionAllowSelected preselects qualityGradePriority1 here when
     * nothing is selected.
     */
    protected QualityGradeComboBox cmbFirstIssueGrade;
    protected JLabel lblAfterwards;
    protected QualityGradeComboBox cmbQualityGrade;
    protected JLabel lblCustomerRelated;
    /**
     * Customer related option. actionDebtorSelected shows option 2 only when a debtor is selected
     * whose number differs from the customer number in srfCustomer.
     */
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
    /**
     * Locker main customer field. actionLockerManagement sets it to 1 and disables it when locker
     * management is cleared while customer locker sharing is active.
     */
    protected LockerMainCustomerField txtLockerMainCustomer;

  /* CONSTANTS & GROUPS */
  protected JABSFaddingLabel              titleDeliveryNoteSettings;

  protected JLabel                        lblQuantitiesPer;

  /** Er word onderscheid gemaakt tussen goederen die te besteden hebben aan deze klant of goederen die geleend zijn
   * aan deze klant.
   */
  protected ABSRBBtnGroup           rbQuantitiesPer;

  protected JLabel lblShowIDCodes;

  protected JABSCheckBox cbOutscannedItems;

  protected JABSCheckBox cbItemsDeliveredFromStock;

  protected JABSCheckBox cbItemsReturnedToStock;

  protected JLabel lblDeliveryNotePrinting;

  protected JABSCheckBox cbSuppressPrintingDelNotesBatch;

  protected JABSCheckBox cbSeasonAutoflagAllowed;

  protected JABSCheckBox cbDepositStockAllowed;

  protected JABSCheckBox cbUseLockerObligated;

  protected JABSFaddingLabel titleLockerServiceCharges;

  protected JABSCheckBox cbChargeRent;

  protected JLabel lblRentPrice;

  protected JABSPriceField txtRentPrice;

  /**
   * Charge rent choice. ChargeRentListener enables sfNrBankLockers only for value 1, with charge
   * rent and locker management selected at access level 0; any other value resets the locker count
   * to 0.
   */
  protected ABSRBBtnGroup rbChargeRent;

  protected JABSSpinField sfNrBankLockers;

  protected JABSCheckBox cbChargeService;

  protected JABSPriceField txtServicePrice;

  /**
   * Charge service choice, enabled by actionChargeService only while cbChargeService is selected
   * and locker management is selected and enabled at access level 0.
   */
  protected ABSRBBtnGroup rbChargeService;

  protected JABSCheckBox cbShowLockerOnRouteList;

  protected JABSCheckBox cbOutscanConfirmWearerChange;

  protected JABSCheckBox cbShowReasonCodeOutscan;

  protected JABSCheckBox cbInOutscanConfirmDept;

  protected JABSCheckBox cbFlatRatedTypeCharge;

  protected JLabel lblPhasedDeliverySN;

  /**
   * Phased delivery combo, placed on the delivery tab only without the TRADE module;
   * cmbDeliveryTerm appears instead when TRADE is present.
   */
  protected JABSOptionsComboBox cmbPhasedDeliverySN;

  protected JABSLabel lblMasterAccount;

  protected MasterAccountField txtMasterAccount;

  /** settingLegacyCode<br />
   * 0 = not legacy code<br />
   * 1 = two position legacy code override possible<br />
   * 2 = three position legacy code override possible<br />
   * 3 = five position legacy code override possible<br />
   * 4 = not two position legacy code<br />
   * 5 = not three position legacy code <br />
   * 6 = not five position legacy code<br />
   */
  protected int                     settingLegacyCode;

  /**
   * True when SOILCOUNT is not used as a default. retrieveSystemSettings computes this and the
   * other fixed flags it loads as the negation of isSettingUsedAsDefault, while the paired setting
   * fields hold the values themselves.
   */
  protected boolean                 fixedSettingSoilCount;

  protected boolean                 settingSoilCount;

  protected boolean                 fixedSettingConsignment;

  protected boolean                 fixedRepairRented;

  protected boolean                 fixedRepairCog;

  protected boolean                 fixedChargeWashFirstIssue;

  protected boolean fixedSettingChargeResidualValue;

  protected CustomerInternetOptions customerInternetOptions = null;

  protected boolean                 settingCodeGarmentsUniquely;

  protected boolean                 settingSwingSuitDelivery;

  protected boolean                 fixedCodeGarmentsUniquely;

  protected boolean                 fixedSwingSuitDelivery;

  protected boolean                 fixedOutscanConfirmWearerChange;

  protected int                     settingRepairRented;

  protected int                     settingRepairCog;

  protected boolean                 settingChargeWashFirstIssue;

  protected int                     settingReturnGarments;

  protected int                     settingDaysNoPrepCharge;

  protected boolean                 fixedSettingDaysNoPrepCharge;

  /**
   * Quality grade whose PRIORITY is 1, looked up in retrieveSystemSettings. It stays null after a
   * failed lookup, and actionAllowSelected reads its ID to preselect the first-issue grade.
   */
  protected QualityGrade qualityGradePriority1;

  /**
   * Default COMMUNICATIONMETHOD for the default locale, or null when the lookup failed.
   */
  protected CommunicationMethod defCommunicationMethod;

  /**
   * Customer as loaded. Many methods pass its ID to server calls (deposit stock, bulk delivery,
   * efficiency check) and compare it with the debtor's ID to tell whether billing goes to another
   * customer.
   */
  public Customer                 initialCustomer;

  /** Supported values:<br />
   *  0: no check<br />
   *  1: show warning<br />
   *  2: give error / no return
   */
  protected int                     settingReturnLinen;

  protected int                     settingStandardQtyDefinition;

  /**
   * Chooses the week scheme. True uses the txtDeliveryDay text fields with per-day labels; false
   * uses the cbDeliveryDays checkboxes, on the delivery tab and for the garment day inputs alike.
   */
  protected boolean                 settingDeliveryDays;

  protected boolean                 settingCorrectShortages;

  protected boolean                 settingCorrectOverDeliveries;

  /**
   * Weekdays indexed 0 to 6. The delivery-day methods wrap days.get(i) in a DeliveryDay for each
   * selected index, so the list must hold seven entries.
   */
  protected ArrayList<Day>          days;

  /* BILLING */
  protected boolean       customerBillingInfoActivated;

  protected double        settingMinimumInvoiceAmount;

  protected double        settingCreditLimit;

  protected int           settingSendStatement;

  protected int           settingFinanceChargePutOn;

  /**
   * DELINQUENTAFTER after retrieveSystemSettings has rounded it up to a multiple of 15.
   */
  protected int           settingDelinquentAfter;

  protected int           settingFinanceChargeDays;

  protected boolean       fixedSettingFinanceChargeDays;

  /**
   * BILLINGTAB, or 0 when the read fails. Values 1 and 2 pick different billing layouts:
   * billingAddress or billingAddress2, cbChargeVat or rbTax, and different refresh calls for the
   * frequency combo. A value of 0 or less makes setContactPersons skip the statement contact
   * person.
   */
  protected int           settingBillingTab;

  /* DIALOGS */
  protected CustomerNonBusinessDaysForm custNonBusinessDaysForm;

  protected CustomerSpecialChargesDialog dialog1;

  protected CustomerBillingCommentDialog dialog2;

  protected CustomerBillingCommentDialog dialog3;

  protected CustomerEmblemTemplatesDialog dialog4;

  protected TemporaryGarmentRentStopDialog dialogTemporaryRentStop;

  protected ContainerRecordingDialog dialogContainerRecording;

  protected MyJFrame customerActivitiesFrame;

  /* REST  */
  protected int                     settingRentSpecification;

  protected int                     settingEmblemSpecification;

  /**
   * RENTSPECIFICATION1 to RENTSPECIFICATION7. In refreshRentSpecificationComboModel, each of these
   * flags makes the rent specification option with the same number visible.
   */
  protected boolean                 setting1;

  protected boolean                 setting2;

  protected boolean                 setting3;

  protected boolean                 setting4;

  protected boolean                 setting5;

  protected boolean                 setting6;

  protected boolean                 setting7;

  
  protected BusinessUnit currentBU;

  
  protected transient ABSDataField groupDeliveryDay, groupDeliveryDayGarments, groupDeliveryDayPwb;

  
  protected boolean firstTime;

  protected boolean firstTimePwb;

  
  /* SHOW IN CALENDAR */
  protected CustomerShowInCalendarForm showInCalendarForm;

  /* EXTERNALFIELDS */
  protected JABSCheckBox          cbChargeVat;

  protected JABSCheckBox cbChargeLossForPoolAfterXDays;

  protected JABSSpinField sfChargeLossForPoolNoDays;

  protected JLabel                lblChargeLossForPoolNoDays;

  protected JLabel lblLossGraceScheme;

  /** Loss grace scheme code.<br />
   * <table border="0" cellpadding="0" cellspacing="0">
   * <tr><th align="left" valign="top"> 0 =</th><td>&nbsp;</td><td>no scheme</td></tr>
   * <tr><th align="left" valign="top"> 1 =</th><td> </td><td>garments</td></tr>
   * <tr><th align="left" valign="top"> 2 =</th><td> </td><td>garments and containers</td></tr>
   * </table>
   */
  protected LossGraceSchemeComboBox cmbLossGraceScheme;

  protected JABSFaddingLabel   titleSendTo;

  /**
   * Consolidated invoices. While it is selected without activated billing info,
   * actionConsolidatedInvoicesSelect disables the cover page. With settingBillingTab 1, it also
   * makes the consolidated invoice layout required only while this box is selected and enabled.
   */
  protected JABSCheckBox cbConsolidatedReportInvoice,
  cbConsolidatedInvoices;

  protected JLabel lblEdiFaktMethod;

  protected JABSOptionsComboBox cmbEdiFaktMethod;

  protected JLabel                lblCreditSqueeze;

  protected JABSRealTextField txtCreditSqueeze;

  protected JABSCheckBox  cbCreditSqueeze;

  protected JLabel lblSplitInvoice,
  lblRentPeriod,
  lblVatNumber,
  lblBankAccount;

  protected JABSOptionsComboBox cmbSplitInvoice;

  protected JABSCheckBox cbAllowPartialInvoicing;

  protected LossChargeTriggerComboBox cmbLossChargeTrigger;

  protected JABSLabel lblSalesOrderDisc;

  protected JABSRealTextField txtSalesOrderDisc;

  protected JABSCheckBox cbContractCoefficient;

  protected JABSRealTextField txtContractCoefficientValue;

  protected JLabel  lblContractCoefficientValue;

  protected JABSCheckBox cbMinInvoicePerCostCenter;

  /* RADIOBUTTONS */
  protected ABSRBBtnGroup           rbRentPeriod;

  /* NO-LABELED CHECKBOXES */
  protected JABSCheckBox cbCorrectAdditionsOnly;

  /* FREE TEXT FIELDS */
  protected JABSStringTextField   txtVatNumber;

  protected JABSButton btnAppendixes;

  protected JABSStringTextField   txtBankAccount;

  /* PAYMENT & BANK FIELDS */
  protected JABSFaddingLabel        titlePayment,
  titleBankInfo;

  /* REDISPLAYFIELDS */
  protected JABSRedisplayField    txtMinInvoiceAmountCurrency,
  txtCreditLimitCurrency,
  txtMinInvoiceAmountToBeReachedCurrency;

  /* MISC. */
  protected JLabel                lblCluster;

  /**
   * Cluster combo. actionInvoiceFrequencyUS reloads it for the chosen invoice frequency and makes
   * it required only for a non-direct frequency when settingClusterObligated is set.
   */
  protected ClusterComboBox       cmbCluster;

  protected CustomerInvoiceAppendixDialog dialog8;

  /**
   * Cluster obligation. Besides cmbCluster's required state, it makes
   * ClustersPerCustomerExternalField show a question mark when no live cluster record exists.
   */
  protected boolean                settingClusterObligated;

  protected JLabel                lblBankInstitution;

  protected BankInstitutionComboBox cmbBankInstitution;

  protected JLabel                lblIbanno;

  protected JABSStringTextField txtIbanno;

  protected JABSCheckBox cbSpecificBankForDeposit;

  protected BankInstitutionComboBox cmbLaundryBankInstitution;

  protected JLabel                lblSEPAAuthorizationNumber;

  protected JABSTextField txtSEPAAuthorizationNumber;

  protected JLabel lblSEPAEndDate;

  protected JABSDateField dfSEPAEndDate;

  protected JABSButton btnRouteDescription;

  protected CustomerRouteInfoDialog routeInfo;

  protected JLabel lblSendInvoiceTo;

  protected ABSRBBtnGroup rbSendInvoiceTo;

  protected JABSCheckBox cbInformPriceUpdate;

  /**
   * Billing info shown when the invoice goes to the debtor. changeAddress maps it into the billing
   * panel; in mode 1 setLastCustBillingInfo first refreshes it from the panels.
   */
  protected CustomerBillingInfo lastCustomerBillingInfo;

  protected JLabel lblILNNumber;

  protected JABSStringTextField txtILNNumber;

  protected JABSRedisplayField txt13Digit;

  protected JLabel lblExtraname1;

  protected JABSStringTextField txtExtraname1;

  protected JLabel lblExtraname2;

  protected JABSStringTextField txtExtraname2;

  protected JLabel lblDirectInvoice;

  protected CustomerDirectInvoiceSettingsField txtDirectInvoice;

  protected FormLayoutComboBox cmbConsolidatedInvoiceLayout;

  protected JLabel lblLayout;

  protected boolean useModuleEditFakt;

  protected boolean useModuleEDIFAKTOIO;

  protected boolean useModuleEdiFaktLgr;

  protected boolean useModuleKua;

  protected boolean useModuleKnt;

  protected boolean useKntCompletness;

  protected boolean useExtInvoice;

  protected boolean hasWashRoom;

  protected boolean useExportInvoicesItella;

  protected boolean useExtInvoiceSMG;

  protected boolean hasAssistedSorting;

  protected boolean useMasterAccountManagement;

  /** chainPerGeneralPriceListSystemSetting<br />
   * 0 = use chain<br />
   * 1 = suppress chain<br />
   * 2 = individual<br />
   */
  protected int chainPerGeneralPriceListSystemSetting;

  protected boolean settingUsesBundles;

  protected boolean fixedSettingUsesBundles;

  protected boolean settingBulkDelivery;

  protected boolean fixedSettingBulkDelivery;

  protected boolean fixedSettingFlagRatedTypeCharge;

  protected boolean deleteGDTransactions;

  protected boolean hasAmtSort;

  protected boolean hasSortingSystem;

  protected boolean hasImageCare;

  protected boolean hasEasyCare;

  /** settingScansOnDelNote<br>
   * 0 = no<br>
   * 1 = only scanned (stock level) items<br>
   * 2 = only NOT scanned (ready lists or reused) items<br>
   * 3 = scanned (stock level) and re-used (ready lists or re-stock)<br>
   */
  protected int settingScansOnDelNote;

  protected boolean settingScansOnDelNoteFixed;

  protected JABSCheckBox cbUseCoverPage;

  protected JButton btnCoverPageAddress;

  /** Field to maintain customer cluster contact info.
   */
  protected ClustersPerCustomerExternalField extClusterDetails;

  protected CustomerCoverPageDialog coverPageAddressDialog;

  protected JABSCheckBox cbPrintInvoice;

  protected JABSOptionsComboBox cmbPrintInvoiceType;

  protected JLabel lblSendInvoiceBy;

  protected JABSOptionsComboBox cmbSendInvoiceBy;

  protected boolean useLvmInternet;

  protected boolean useBklInternet;

  protected boolean useWearerWeb;

  protected boolean usePwbInternet;

  protected boolean useShipmentCheckScan;

  /** settingDefaultCustomerNr<br>
   * 0: no proposal<br>
   * 1: proposal<br>
   * 2: auto generate<br>
   * */
  protected int settingDefaultCustomerNr;

  /** settingInvoiceMethod<br>
   * 0: ILN invoice<br>
   * 1: Direct invoice<br>
   * 2: CWE invoice<br>
   * 3: Detailed invoice<br>
   */
  protected int settingInvoiceMethod;

  protected boolean fixedSettingInvoiceMethod;

  /**
   * Credit card interface flag. actionPaymentTypeUSSelected changes the credit card fields only
   * when it is set.
   */
  protected boolean hasCreditCardInterface;

  /**
   * Whether the logged-in user is credit card authorised, read from the SysUserProfile in the
   * constructor. The credit card fields are enabled only when this is true.
   */
  protected boolean sysuserAthorised;

  protected int settingDefPartialInvDelSalesNote;

  protected boolean isFixedDefPartialInvDelSalesNote;

  protected boolean hasWEBORDERSUPERVISORAPPROVAL;

  protected JPanel specialPanel;

  protected JABSFaddingLabel titleSpecial;

  protected JLabel                  lblMisTurnoverSegment;

  protected MISTurnoverSegmentComboBox cmbMisTurnoverSegment;

  protected boolean                 useMisInterface;

  protected boolean                 useMicross;

  protected int showCRMCustomerNumber;

  protected boolean                 useCRMCustomerNumber;

  protected JLabel                  lblCRMCustomerNumber;

  protected JABSStringTextField txtCRMCustomerNumber;

  protected JLabel lblLoadingProgram;

  protected JABSStringTextField txtLoadingProgram;

  protected boolean useLoadOptimizer;

  protected JABSCheckBox cbAutoLoadPacking;

  protected JABSCheckBox cbAutoLoadPackingDocument;

  protected JLabel                  lblAllowedTransportArticles;

  protected CustomerTransportArticleExternalField srfAllowedTransportArticles;

  protected JLabel lblAllowedContainerTypes;

  protected AllowedContainerTypesExternalField srfAllowedContainerTypes;

  protected JLabel lblTdcCode;

  protected JABSNumberTextField                txtTdcCode;

  protected JLabel                  lblVisitingMonths;

  protected VisitingMonthsField srfVisitingMonths;

  protected JABSCheckBox cbBonusAgreement;

  protected JABSCheckBox cbUseWearerGarmentsBudget;

  protected boolean                 settingWearerGarmentsBudget;

  protected JABSCheckBox cbReturnSameContainer;

  protected JABSCheckBox cbOwnBatch;

  protected JLabel lblSoldToCustomer;

  protected JABSStringTextField                txtSoldToCustomer;

  protected JABSLabel       lblBillToCustomer;

  protected JABSStringTextField                txtBillToCustomer;

  protected JABSFaddingLabel      titleExport;

  protected JABSCheckBox cbExportDelNoteInfo;

  protected JLabel lblTransportLabelColor;

  protected JABSStringTextField txtTransportLabelColor;

  protected JABSColorChooserButton btnTransportLabelColorChooser;

  protected boolean hasCGPWorkspots;

  protected JLabel lblCGPSortingDefinition;

  protected JABSOptionsComboBox cmbCGPSortingDefinition;

  protected JABSCheckBox cbCGPSealCustomer;

  protected JABSCheckBox cbCGPContainerCustomer;

  protected int passwordComplexitySysSetting, minPassLengthSysSetting, defaultPasswordExpiration;

  protected boolean isDefaultValue;

  protected boolean isDefaultValue2;

  
  protected boolean hasCUSTOMERBONUS;

  protected JABSFaddingLabel titleBonus;

  protected JLabel lblBonusPaidTo;

  protected ABSRBBtnGroup rbBonusPaidTo;

  protected JABSCheckBox cbBonusPayable;

  protected JLabel lblBonus;

  protected JLabel lblBonusInterval;

  protected JLabel lblMonths;

  protected JLabel lblBonusRemark;

  protected JABSCustomerSearchField srfCustomerBonus;

  protected JABSRealTextField txtBonus;

  protected JABSNumberTextField  txtBonusInterval;

  protected JABSRemarkExternalField txtBonusRemark;

  protected JPanel panelBonusInterval;

  
  protected String lastSelectedCustomerBonus="";

  protected boolean hasDownPayments;

  protected JABSButton btnDownPayments;

  protected CustomerDownPaymentsDialog customerDownPaymentsDialog;

  protected boolean useFinPos;

  /* MISC. */
  protected JLabel                lblDistrict;

  protected JABSSpinField sfDistrict;

  /** Statement flag code field.
   */
  protected JLabel lblStatementFlagCode;

  /** Statement flag code combo box.
   */
  protected JABSOptionsComboBox cmbStatementFlagCode;

  protected JLabel                  lblLastExportDate;

  /**
   * Last export date. actionResetLastExportDate sets it to null after a yes answer and marks the
   * form as changed.
   */
  protected JABSRedisplayDate txtLastExportDate;

  protected JABSButton           btnResetLastExportDate;

  protected JLabel lblPriceConcernCode;

  protected JABSStringTextField txtPriceConcernCode;

  protected JLabel lblInvoiceCouplingCode;

  protected JABSStringTextField txtInvoiceCouplingCode;

  
  /**
   * Environmental Services Fields
   */
  protected JABSFaddingLabel lblEnvironmentalServices;

  protected JLabel        lblWastePerYear;

  protected JABSNumberTextField txtWastePerYear;

  protected JLabel        lblWeighingUnit;

  protected JLabel        lblPowerOfAtt;

  protected JLabel        lblPowerStartDate;

  protected JABSDateField dfPowerStartDate;

  protected JLabel        lblPowerEndDate;

  protected JABSDateField dfPowerEndDate;

  protected JLabel lblMunicipality;

  protected MunicipalityComboBox cmbMunicipality;

  protected JLabel lblWasteSite;

  protected WasteSiteComboBox cmbWasteSite;

  
  /** Scrutiny
   */
  protected JABSFaddingLabel lblScrutiny;

  protected JLabel    lblExcludeCheck;

  protected JABSCheckBox cbExcludeBags;

  protected JABSCheckBox cbExcludeDeliveryVariations;

  protected boolean settingVatNumberObligated;

  protected boolean useDepositStock;

  
  protected boolean                 useRentOnStock;

  protected boolean settingOutscanConfirmWearerChange;

  protected boolean                 settingShowReasonCodeOutscan;

  protected boolean                 fixedShowReasonCodeOutscan;

  protected boolean                 settingFlagRatedTypeCharge;

  protected boolean otherBUBillTo;

  protected boolean useSortingSystemDVT;

  
  protected boolean                 settingInscanBasedForecast;

  protected boolean fixedSettingInscanBasedForecast;

  protected boolean settingChargeResidualValue;

  
  /** Consignment note levels:<br>
   * 0 = on item<br>
   * 1 = on customer<br>
   * 2 = suppress<br>
   */
  protected int    settingConsignmentNoteLevel;

  protected boolean  fixedSettingConsignmentNoteLevel;

  protected boolean alternateSorting;

  protected boolean sysSettingSuppressPrintingDelNotes;

  protected boolean sysSettingSuppressPrintingDelNotesFixed;

  protected boolean sysSettingSuppressPrintingDelNotesBatch;

  protected boolean sysSettingSuppressPrintingDelNotesBatchFixed;

  /**<table border="0" cellpadding="0" cellspacing="0"><caption>Supported values for <i>colDelNoteLinen</i></caption>
   * <tr><th align="right" valign="top">0 = </th><td> </td><td>Don't show linen on collection delivery note</td></tr>
   * <tr><th align="right" valign="top">1 = </th><td> </td><td>Show garments on collection delivery note</td></tr>
   * <tr><th align="right" valign="top">2 = </th><td> </td><td>Show garments and moving items on collection delivery note</td></tr>
   * </table>
   */
  protected int settingSuppressColDelNoteLinen;

  protected int settingOptimizedLoadPackingDoc;

  protected boolean fixedSettingOptimizedLoadPackingDoc;

  protected JTabbedPane tabbedPaneBilling;

  /* PWB */
  protected boolean usePWB;

  
  protected ABSGridBagPanel pwb1Tab;

  protected ABSGridBagPanel pwb2Tab;

  
  protected JABSFaddingLabel        titleServicesPwb;

  protected JABSFaddingLabel        titleSoilReceiving;

  protected JABSFaddingLabel        titleOutscanSorting;

  protected JABSFaddingLabel        titleClientDeliveryNoteLayout;

  protected JLabel                  lblDeliveryOn;

  
  /**
   * Residential delivery day inputs. The array may be null, so every reader here checks for null
   * first: getCountPWBDeliveryDaysSelected then returns 0 and getPwbDeliveryDays returns an empty
   * list.
   */
  protected DeliveryDayInputField[] pwbDeliveryDaysInputFields;

  protected JLabel                  lblCustomerClients;

  /**
   * Customer-or-clients choice. actionCustomerClients treats value 1 as clients and every other
   * value as customer.
   */
  protected ABSRBBtnGroup           rbClients;

  protected JLabel                  lblAllowClients;

  protected JABSCheckBox            cbAllowUnknownClient;

  protected JABSCheckBox            cbAllowPoolClient;

  protected JABSOptionsComboBox cmbAllowPoolClient;

  protected JLabel                  lblContinueServiceClients;

  protected JLabel                  lblDaysAfterDateInactive;

  protected JABSSpinField           sfInactiveClientsServiceDays;

  protected JLabel                  lblEndUserPriceList;

  protected GeneralPriceListComboBox cmbEndUserPriceList;

  /** Inscan<br>
   * <table border="0" cellpadding="0" cellspacing="0"><caption>Supported <i>inscan</i> flags</caption>
   * <tr valign="top"><th align="right">0 = </th><td>&nbsp;</td><td>No inscan</td></tr>
   * <tr valign="top"><th align="right">1 = </th><td>&nbsp;</td><td>Inscan per item</td></tr>
   * <tr valign="top"><th align="right">2 = </th><td>&nbsp;</td><td>Inscan per item for inactive clients</td></tr>
   * <tr valign="top"><th align="right">3 = </th><td>&nbsp;</td><td>Inscan per wash</td></tr>
   * <tr valign="top"><th align="right">4 = </th><td>&nbsp;</td><td>Inscan per wash for inactive clients</td></tr>
   * </table><br>
   */
  protected JLabel lblInscan;

  protected JABSCheckBox cbInscan;

  /**
   * Inscan type. actionInscanRb reads its value only while cbInscan is selected and uses 0
   * otherwise.
   */
  protected ABSRBBtnGroup rbInscan;

  protected JABSCheckBox cbNotRegisteredOut;

  protected JLabel lblInscanPerWash;

  /** Behaviors<br>
   * <table border="0" cellpadding="0" cellspacing="0"><caption>Supported <i>return</i> flags</caption>
   * <tr valign="top"><th align="right">0 = </th><td>&nbsp;</td><td>Don't accept</td></tr>
   * <tr valign="top"><th align="right">1 = </th><td>&nbsp;</td><td>Accept on stock only</td></tr>
   * <tr valign="top"><th align="right">2 = </th><td>&nbsp;</td><td>Accept and reclean</td></tr>
   */
  protected JABSCheckBox cbAcceptItems;

  protected ABSRBBtnGroup rbReturn;

  protected JABSCheckBox cbAcceptItemsInactive;

  protected ABSRBBtnGroup rbReturnInactive;

  /** Behaviors<br>
   * <table border="0" cellpadding="0" cellspacing="0"><caption>Supported <i>acceptProducts</i> flags</caption>
   * <tr valign="top"><th align="right">0 = </th><td>&nbsp;</td><td>Don't accept</td></tr>
   * <tr valign="top"><th align="right">1 = </th><td>&nbsp;</td><td>Accepted</td></tr>
   */
  protected JLabel lblProducts;

  protected ABSRBBtnGroup rbAcceptProducts;

  protected JLabel lblReturnItems;

  protected JABSOptionsComboBox cmbReturnItems;

  /** Sort per<br>
   * <table border="0" cellpadding="0" cellspacing="0"><caption>Supported <i>sortPer</i> flags</caption>
   * <tr valign="top"><th align="right">1 = </th><td>&nbsp;</td><td>Items</td></tr>
   * <tr valign="top"><th align="right">2 = </th><td>&nbsp;</td><td>Specs</td></tr>
   */
  protected JLabel lblSortPer;

  protected JABSOptionsComboBox cmbSortPer;

  protected JLabel lblCustomerNameOnLabelPwb;

  protected JABSStringTextField txtCustomerNameOnLabelPwb;

  protected JABSCheckBox cbPrintSticker;

  protected JABSCheckBox cbPrintWashList;

  protected JABSCheckBox cbPresortCustomer;

  protected JABSCheckBox cbOutscanBulk;

  protected JABSFaddingLabel          titlePrintedLabels;

  
  protected JLabel                  lblLabelLayout;

  protected LabelLayoutComboBox   cmbLabelLayout;

  
  protected JLabel                  lblLabelPrice;

  protected JABSPriceField                txtLabelPrice;

  
  protected JLabel                  lblPatchPrice;

  protected JABSPriceField                txtPatchPrice;

  
  protected JLabel                  lblFirstTimeFreeOfCharge;

  protected JABSSpinField                   txtFirstTimeFreeOfCharge;

  protected JABSCheckBox              cbShowQtyReceived;

  protected JABSCheckBox              cbShowIDCodes;

  protected JABSCheckBox              cbPrintLatePieces;

  
  protected JButton                   btnRemarksOnClientDeliveryNote;

  protected Object                    defaultClientDelNoteLayout;

  /**
   * Client delivery note print option. actionInscanRb shows options 1 to 5 according to the inscan
   * type and the bulk-outscan and not-registered-out flags.
   */
  protected JABSOptionsComboBox cmbPrintClientDeliveryNote;

  
  protected JLabel                  lblPrintCDN;

  protected CustomerClientDelNoteRemarksDialog custClientDelNoteRemarkDialog;

  
  protected JABSFaddingLabel        titleInvoicingPWB;

  protected JLabel                  lblInvoiceLayoutPWB;

  protected FormLayoutComboBox      cmbInvoiceLayoutPWB;

  protected JLabel                  lblPricePWB;

  protected JABSOptionsComboBox cmbPricePWB;

  
  protected JABSCheckBox            cbCappedClientInvoicesPWB;

  
  protected JLabel                  lblExcessInvoiceLayoutPWB;

  protected FormLayoutComboBox      cmbExcessInvoiceLayoutPWB;

  
  protected JLabel                  lblLayoutClient;

  protected FormLayoutComboBox      cmbLayoutClient;

  protected JLabel lblOutScanSortForResidential;

  protected JABSOptionsComboBox cmbOutScanSortForResidential;

  protected JABSCheckBox cbRejectOnDeviceFull;

  protected JLabel lblLtxSortingMethod,
  lblSortGroup;

  protected LTXSortingMethodComboBox cmbLtxSortingMethod;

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

	/**
	 * Special clients setting. Values 1, 2, 4 and 5 allow pool clients, and 2 and 5 add a
	 * per-client combo. Values of 3 and above allow unknown clients. The same four values 1, 2, 4
	 * and 5 enable the second inactive-return button.
	 */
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

	/**
	 * Previous debtor. Its ID is what getNoOfCustomersConnectedToPayBy is called with; when it is
	 * null, the connected count is taken as 0.
	 */
	protected Customer prevDebtor;

	protected long prevDebtorIdSelectedInSrf = -1;

	protected boolean wasPayByCustomer;

	protected boolean bnl;

	protected UserGroup userGroup;

	protected boolean settingAllowAutomaticSales;

	protected boolean fixedSettingAllowAutomaticSales;

	protected int settingCogAllowOnlyPlpcExt;

 		// Only plp and plpc external price tables allowed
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

	/**
	 * DEFAULTCUSTOMERMIN and DEFAULTCUSTOMERMAX. Each value is cast to Long and unboxed, so a null
	 * or non-Long setting throws; the exception is handled and the field keeps 0 or its earlier
	 * value.
	 */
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

	/**
	 * Phone/fax mask that determineMask last produced for lastCountryID. An empty string means no
	 * mask.
	 */
	protected String phoneFaxMask;

	protected int clientInvoicedBasedOn;

	protected boolean hasBDE;

	protected boolean vatNumberAutoFill;

	/**
	 * Phone/fax definitions for the last country looked up. They are passed to the contact person
	 * dialog together with the mask.
	 */
	protected ArrayList pfdList;

	protected boolean useNationalMask;

	/**
	 * Country ID that the cached phoneFaxMask belongs to; it is -1 until determineMask has run
	 * once.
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

	protected String lastSelectedCustomer = "";

	protected long prevPaymentTermId = -1;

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
	 * Key of the single-entry cache in getNoOfCustomersConnectedToPayBy; -1 means nothing is
	 * cached yet.
	 */
	private long prevDebtorId = -1;

	/**
	 * Connected-customer count cached for prevDebtorId.
	 */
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

	protected Map<String, Object> memoDefaultValuesGarment, memoDefaultValuesPWB;

	protected int insuranceDefaultsSystemSetting;

	protected JABSCheckBox cbItemsReceivedFromLaundry, cbItemsToSendToLaundry;

	protected JABSButton btnViewWebAndAppUsers;

	protected int ssRepairSpecifOnInvoice;

	protected boolean hasFlexFields;

	protected JFlexComponent jFlexComp;

	protected int ssCombineLockerGD;

	/**
	 * Main e-mail address panel. actionInternetWearerSelected copies its address into the wearer
	 * e-mail when the customer has no internet options.
	 */
	protected transient GenericEmailAddressPanel emailAddressPanel;

	/**
	 * Wearer web e-mail panel on the web portal tab, enabled only while the wearer web portal is
	 * selected.
	 */
	protected transient GenericEmailAddressPanel emailAddressForWebTabPanel;

	/**
	 * Starts the form with a new Customer as current object, reads the user's credit card
	 * authorisation, and resets the contract usage, the consolidated-invoice change flag and the
	 * ERP flag.
	 */
	public JCustomerBasic() {
		Customer cust = new Customer();
		setCurrentObject(cust);
		addChildObject(deliverySchemesPerStopTable);
		SysUserProfile sysUser = ProxyAppServer.getInstance().getSysUserProfile();
		sysuserAthorised = sysUser.isCreditCardAuthorised();
		// The profile number field is not created in this class, so it receives the authorisation
		// only if it already exists.
		if (txtCreditCardProfileNumber != null) {
			txtCreditCardProfileNumber.setUserAuthorized(sysuserAthorised);
		}
		// contractUsage and calledFromErp come from the superclass chain. With calledFromErp
		// false, changeAddress refreshes the last billing info from the panels before showing it.
		contractUsage = -1;
		isCbConsolidatedInvoicesChanged = false;
		calledFromErp = false;
	}

	





// Loads the system settings and module flags used by the customer form.
protected void retrieveSystemSettings()
{
    // Each module flag from here on is read in its own try block, so one failing lookup does not
    // stop the others. Several blocks also reset the flag to false first or in the catch.
    hasRAS = false;
    try
    {
    	hasRAS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RAS");
    }
    catch (Exception e) {
    	hasRAS = false;
    	ExceptionHandler.handleWithLogOnly(e, "");
    }
    
	try
	{
		hasBusinessIntelligence = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUSINESSINTELLIGENCE");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, e.getMessage());
	}
	
	// One try block covers everything up to its catch. The first call that throws leaves every
	// later setting in this block unread, with its earlier value, and a single dialog with
	// msgErrorSystemSettings is shown.
	try
	{
		isRestockDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("RESTOCKFEEDEFAULT");
		isGeneralPrepChargeDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("GENERALPREPCHARGEDEFAULT");
		restockFeeValue = ProxyAppServer.getInstance().getBooleanSettingValue("RESTOCKFEEDEFAULT");
		generalPrepChargeValue = ProxyAppServer.getInstance().getBooleanSettingValue("GENERALPREPCHARGEDEFAULT");
		
        // Where the form uses a fixed flag, it locks the matching control; for example,
        // cbFlatRatedTypeCharge and cmbConsignmentNoteLevel are enabled only when their setting is
        // not fixed.
        fixedSettingConsignment = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CONSIGNMENTNOTE");
        // SOIL COUNT
        fixedSettingSoilCount = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SOILCOUNT"); //Soil count : Fixed setting of system settings
		settingSoilCount = ProxyAppServer.getInstance().getBooleanSettingValue("SOILCOUNT");
		
		settingCodeGarmentsUniquely = ProxyAppServer.getInstance().getBooleanSettingValue("CODEGARMENTSUNIQUELY");
		fixedCodeGarmentsUniquely = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CODEGARMENTSUNIQUELY");
			
		settingSwingSuitDelivery = ProxyAppServer.getInstance().getBooleanSettingValue("SWINGSUITDELIVERY");
		fixedSwingSuitDelivery = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SWINGSUITDELIVERY");
			
		// REPAIRRENTED and REPAIRCOG are integer settings; their fixed flags are read alongside
		// them.
		settingRepairRented = ProxyAppServer.getInstance().getIntegerSettingValue("REPAIRRENTED");
		fixedRepairRented = !ProxyAppServer.getInstance().isSettingUsedAsDefault("REPAIRRENTED");
		
		settingRepairCog = ProxyAppServer.getInstance().getIntegerSettingValue("REPAIRCOG");
		fixedRepairCog = !ProxyAppServer.getInstance().isSettingUsedAsDefault("REPAIRCOG");
		
		settingChargeWashFirstIssue = ProxyAppServer.getInstance().getBooleanSettingValue("CHARGEWASHFIRSTISSUE");
        fixedChargeWashFirstIssue = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGEWASHFIRSTISSUE");
		
		settingReturnGarments = ProxyAppServer.getInstance().getIntegerSettingValue("RETURNGARMENTS");
        settingDaysNoPrepCharge = ProxyAppServer.getInstance().getIntegerSettingValue("DAYSNOPREPCHARGE");
		fixedSettingDaysNoPrepCharge = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DAYSNOPREPCHARGE");
		
		settingReturnLinen = ProxyAppServer.getInstance().getIntegerSettingValue("RETURNLINEN");
		settingStandardQtyDefinition = ProxyAppServer.getInstance().getIntegerSettingValue("STANDARDQTYDEFINITION"); 
		
		settingCorrectShortages = ProxyAppServer.getInstance().getBooleanSettingValue("CORRECTSHORTAGES");
        settingCorrectOverDeliveries = ProxyAppServer.getInstance().getBooleanSettingValue("CORRECTOVERDELIVERIES");
        isCorrectOverdeliveriesFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CORRECTOVERDELIVERIES");
        isCorrectShortageFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CORRECTSHORTAGES");
        isStandardQtyFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("STANDARDQTYDEFINITION"); 
        // Float settings are returned as objects and converted with doubleValue; a null result
        // throws and ends the shared block.
        settingMinimumInvoiceAmount = ProxyAppServer.getInstance().getFloatSettingValue("MINIMUMINVOICEAMOUNT").doubleValue();
        settingSendStatement = ProxyAppServer.getInstance().getIntegerSettingValue("SENDSTATEMENT");
		
		settingFinanceChargeDays = ProxyAppServer.getInstance().getIntegerSettingValue("FINANCECHARGEDAYS");
		fixedSettingFinanceChargeDays  = !ProxyAppServer.getInstance().isSettingUsedAsDefault("FINANCECHARGEDAYS");
        
		settingFinanceChargePutOn = ProxyAppServer.getInstance().getIntegerSettingValue("FINANCECHARGEPUTON");
        // Worked example for the loop below: 40 becomes 45, 30 stays 30 and 0 stays 0. A negative
        // value climbs to the next multiple of 15 above it, so -7 ends at 0.
        settingDelinquentAfter = ProxyAppServer.getInstance().getIntegerSettingValue("DELINQUENTAFTER");
        // round up to a multiple of 15
        while(settingDelinquentAfter%15 != 0) settingDelinquentAfter++;
        settingCreditLimit = ProxyAppServer.getInstance().getFloatSettingValue("CREDITLIMIT").doubleValue();
        settingRentSpecification = ProxyAppServer.getInstance().getIntegerSettingValue("GARMENTRENTSPECIFICATION");
        settingEmblemSpecification = ProxyAppServer.getInstance().getIntegerSettingValue("PREPEMBLEMSPECIFICATION");
        
        setting1 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION1");
        setting2 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION2");
        setting3 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION3");
        setting4 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION4");
        setting5 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION5");
        setting6 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION6");
        setting7 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION7");
		
		settingUsesBundles = ProxyAppServer.getInstance().getBooleanSettingValue("USEBUNDLES");	
        fixedSettingUsesBundles = !ProxyAppServer.getInstance().isSettingUsedAsDefault("USEBUNDLES");
         
        settingBulkDelivery = ProxyAppServer.getInstance().getBooleanSettingValue("DEFAULTBULKDELIVERY");
        fixedSettingBulkDelivery = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTBULKDELIVERY");

        settingScansOnDelNote = ProxyAppServer.getInstance().getIntegerSettingValue("SHOWONDELIVERYNOTE");
        settingScansOnDelNoteFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SHOWONDELIVERYNOTE");
                		
		settingDefaultCustomerNr = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTCUSTOMERNR");		

		settingInvoiceMethod = ProxyAppServer.getInstance().getIntegerSettingValue("INVOICEMETHOD");
		fixedSettingInvoiceMethod = !ProxyAppServer.getInstance().isSettingUsedAsDefault("INVOICEMETHOD");
		
		settingVatNumberObligated = ProxyAppServer.getInstance().getBooleanSettingValue("VATNUMBEROBLIGATED");

		settingOutscanConfirmWearerChange = ProxyAppServer.getInstance().getBooleanSettingValue("OUTSCANCONFIRMWEARERCHNG");
		fixedOutscanConfirmWearerChange = !ProxyAppServer.getInstance().isSettingUsedAsDefault("OUTSCANCONFIRMWEARERCHNG");

		settingShowReasonCodeOutscan = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWREASONCODEOUTSCAN");
		fixedShowReasonCodeOutscan = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SHOWREASONCODEOUTSCAN");
		
		settingFlagRatedTypeCharge = ProxyAppServer.getInstance().getBooleanSettingValue("FLATRATEDTYPECHARGE");
		fixedSettingFlagRatedTypeCharge = !ProxyAppServer.getInstance().isSettingUsedAsDefault("FLATRATEDTYPECHARGE");		
		
		settingConsignmentNoteLevel = ProxyAppServer.getInstance().getIntegerSettingValue("CONSIGNMENTNOTELEVEL");
		fixedSettingConsignmentNoteLevel = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CONSIGNMENTNOTELEVEL");
 		
		// useSortingSystemDVT is looked up here first, so the INSCANBASEDFORECAST fields below
		// are loaded on the first call too. It is read again later in this method.
		try {
			useSortingSystemDVT = "DVT".equals(ProxyAppServer.getInstance().getModuleValue(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM"));
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		// Read only when the sorting system is DVT; otherwise both fields keep their earlier
		// values.
		if (useSortingSystemDVT)
		{
			settingInscanBasedForecast = ProxyAppServer.getInstance().getBooleanSettingValue("INSCANBASEDFORECAST");
			fixedSettingInscanBasedForecast  = !ProxyAppServer.getInstance().isSettingUsedAsDefault("INSCANBASEDFORECAST");			
		}
		
	    settingChargeResidualValue = ProxyAppServer.getInstance().getBooleanSettingValue("CHARGERESIDUALVALUE");
	    fixedSettingChargeResidualValue = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGERESIDUALVALUE");

	    settingChargeLossCharge = ProxyAppServer.getInstance().getBooleanSettingValue("CHARGELOSSCHARGE");
	    fixedSettingChargeLossCharge = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSCHARGE");
		
	    settingDepreciationLossCharge = ProxyAppServer.getInstance().getBooleanSettingValue("DEPRECIATIONLOSSCHARGE");
	    fixedSettingDepreciationLossCharge = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEPRECIATIONLOSSCHARGE");
	    
	    alternateSorting = ProxyAppServer.getInstance().getBooleanSettingValue("ALTERNATESORTING");

	    settingAllowAutomaticSales = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWAUTOMATICSALES");
	    fixedSettingAllowAutomaticSales = !ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWAUTOMATICSALES");

	    settingCogAllowOnlyPlpcExt = ProxyAppServer.getInstance().getIntegerSettingValue("COGALLOWEDONLYPLPCEXT");
	    fixedSettingCogAllowOnlyPlpcExt = !ProxyAppServer.getInstance().isSettingUsedAsDefault("COGALLOWEDONLYPLPCEXT");

	    // Kept as a local and used after the settings reads to decide priceCogTableDefined.
	    String settingCogPriceTablecode = ProxyAppServer.getInstance().getStringSettingValue("COGPRICETABLECODE");
	   
	    settingWearerGarmentsBudget = ProxyAppServer.getInstance().getBooleanSettingValue("USEWEARERGARMENTSBUDGET");
	    isWearerGarmentsBudgetFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("USEWEARERGARMENTSBUDGET");
	    
	    settingInactivateCustomer = ProxyAppServer.getInstance().getIntegerSettingValue("INACTIVATECUSTOMER");

	    bankInstitution = ProxyAppServer.getInstance().getBooleanSettingValue("BANKINSTITUTION");
	    
	    bankAccountObligated = ProxyAppServer.getInstance().getIntegerSettingValue("BANKACCOUNTOBLIGATED");
	    SEPAAuthorization = ProxyAppServer.getInstance().getIntegerSettingValue("SEPAAUTHORIZATION");
	    signatureRequired = ProxyAppServer.getInstance().getBooleanSettingValue("SIGNATUREREQUIRED");
	    fixedSignatureRequired = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SIGNATUREREQUIRED");
	    
	    settingContractUsage = ProxyAppServer.getInstance().getIntegerSettingValue("CONTRACTUSAGE");
	    fixedSettingContractUsage = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CONTRACTUSAGE");
	    
	    settingDebtorChange = ProxyAppServer.getInstance().getIntegerSettingValue("DEBTORCHANGE");
	    settingAragingMethod = ProxyAppServer.getInstance().getIntegerSettingValue("ARAGINGMETHOD");
	    // True only when INTERNALBUSINESSUNIT is exactly 1.
	    settingInternalBU = ProxyAppServer.getInstance().getIntegerSettingValue("INTERNALBUSINESSUNIT") == 1;
		
	    // Not negated: true means WEBWORKORDERRESERVATION is used as a default.
	    // actionInternetGarmentsSelected requires this before it enables
	    // cbAutoApproveWebWorkOrder.
	    defaultSettingWebWorkOrderReservation = ProxyAppServer.getInstance().isSettingUsedAsDefault("WEBWORKORDERRESERVATION");
	    settingWebWorkOrderReservation = ProxyAppServer.getInstance().getIntegerSettingValue("WEBWORKORDERRESERVATION");

	    settlementActive =  ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
			
		// Becomes true only when COGPRICETABLECODE is non-empty and a GENERALPRICELIST row with
		// that CODE and PRICETYPE 1 has a positive ID. A failed lookup leaves the ID at 0, so the
		// flag stays false.
		priceCogTableDefined = false;
		if(settingCogPriceTablecode != null && !settingCogPriceTablecode.equals(""))
		{
			cogGenPriceID = 0L;
			try
			{	
				// GENERALPRICELIST_ID
				cogGenPriceID = ProxyAppServer.getInstance().getHelperMgr().
					getIDByCode("GENERALPRICELIST", "GENERALPRICELIST_ID", "CODE", settingCogPriceTablecode, "PRICETYPE", Integer.valueOf(1));
			}
			catch (Exception e) {
				ExceptionHandler.addToLog("cog priceID not found");
			}
			priceCogTableDefined = cogGenPriceID > 0L;
		}						
		isSettingOneTimeChargeAsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("ONETIMECHARGE");
		settingOneTimeCharge = ProxyAppServer.getInstance().getIntegerSettingValue("ONETIMECHARGE");
		ssALLOWCUSTLOCKERSHARING = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCUSTLOCKERSHARING");
		defaultSettingReturnRentMaxWeeks  = ProxyAppServer.getInstance().isSettingUsedAsDefault("RETURNRENTMAXWEEKS");
		settingReturnRentMaxWeeks  = ProxyAppServer.getInstance().getIntegerSettingValue("RETURNRENTMAXWEEKS");
		defaultSettingMinRentMaxWeeks  = ProxyAppServer.getInstance().isSettingUsedAsDefault("MINRENTMAXWEEKS");
		settingMinRentMaxWeeks  = ProxyAppServer.getInstance().getIntegerSettingValue("MINRENTMAXWEEKS");
		settingPREWASHFORGARMENTS  = ProxyAppServer.getInstance().getIntegerSettingValue("PREWASHFORGARMENTS");
		defaultPREWASHFORGARMENTS  = ProxyAppServer.getInstance().isSettingUsedAsDefault("PREWASHFORGARMENTS");
		ssCombineLockerGD = ProxyAppServer.getInstance().getIntegerSettingValue("COMBINELOCKERGD");
			
	}
	catch (Exception e)
	{
		// The dialog message comes from res, so res must be set before this method runs.
		ExceptionHandler.handleWithDialog(e, res.getString("msgErrorSystemSettings"));
	}

	usePointOfSale = false;
	try
	{
		usePointOfSale = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POINTOFSALE");
	}
	catch (Exception e)
	{
		ExceptionHandler.handle(e);
	}
	
	try
	{
		// True when either ROUTEASSISTANT or ROUTEASSISTANTANDROID is present; if the lookup
		// fails, the earlier value is kept.
		useRouteAssistant = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") || 
        	ProxyAppServer.getInstance().
        		hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");
	}
	catch (Exception e){
		ExceptionHandler.handle(e);
	}

	try
	{
		hasRouteAssistantEU = ProxyAppServer.getInstance().
	    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTEU");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, e.getMessage());
	}
  	
	try
	{
		hasRouteAssitantPDS = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTPDS");
	}
	catch (Exception e){
		ExceptionHandler.handle(e);
	}
	
	try
	{
		hasRouteAssistantSoilScan = ProxyAppServer.getInstance().
	    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTSOILSCAN");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, e.getMessage());
	}	  	
	
	// These defaults are set before the try. If the company or TAXDEFINITION read throws,
	// taxdefinition stays empty and isTaxDefinitionUS comes out false.
	isCustomerCodeBDE = false;
	taxdefinition = "";
	try {
		isCustomerCodeBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
		taxdefinition = ProxyAppServer.getInstance().getStringSettingValue(
		"TAXDEFINITION");
	} catch (Exception e) {
		ExceptionHandler.handle(e);
	}
	isTaxDefinitionUS = taxdefinition.equalsIgnoreCase("US");
	
	try
	{
		// The stabilizer default and its fixed flag are read only when the module is present; the
		// catch resets them to 0 and false.
		hasLinenDeliveryStabilizer = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LINENDELIVERYSTABILIZER");
		if(hasLinenDeliveryStabilizer)
		{
			linenOrderingMethodDefault = ProxyAppServer.getInstance().getIntegerSettingValue("LINENDELIVERYSTABILIZER");
		
			linenOrderingMethodFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("LINENDELIVERYSTABILIZER");
		}
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, "LINENDELIVERYSTABILIZER");
		linenOrderingMethodDefault = 0;
		linenOrderingMethodFixed = false;		
	}
	
	try
	{
		// Both delivery-note suppression settings fall back to false and not fixed when their read
		// fails.
		sysSettingSuppressPrintingDelNotes =  ProxyAppServer.getInstance().getBooleanSettingValue("SUPPRESSPRINTDELNOTE");
		sysSettingSuppressPrintingDelNotesFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SUPPRESSPRINTDELNOTE");
			
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, "SUPPRESSPRINTDELNOTE");
		sysSettingSuppressPrintingDelNotes = false;
		sysSettingSuppressPrintingDelNotesFixed = false;
	}
	
	try
	{
		sysSettingSuppressPrintingDelNotesBatch =  ProxyAppServer.getInstance().getBooleanSettingValue("SUPPRESSPRINTDELNOTEBATCH");
		sysSettingSuppressPrintingDelNotesBatchFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SUPPRESSPRINTDELNOTEBATCH");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, "SUPPRESSPRINTDELNOTEBATCH");
		sysSettingSuppressPrintingDelNotesBatch = false;
		sysSettingSuppressPrintingDelNotesBatchFixed = false;
	}
	
	try
	{
		settingSuppressColDelNoteLinen = ProxyAppServer.getInstance().getIntegerSettingValue("SUPPRESSCOLDELNOTELINEN");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, "SUPPRESSCOLDELNOTELINEN");
		settingSuppressColDelNoteLinen = 0;
	}
	
	try
	{
		// Looks up the QUALITYGRADE_ID whose PRIORITY is 1. A failure shows a dialog and leaves
		// the field null.
		qualityGradePriority1 = new QualityGrade(ProxyAppServer.getInstance().getHelperMgr().getIDByCode("QUALITYGRADE","PRIORITY", "QUALITYGRADE_ID", Integer.valueOf(1)));
	}
	catch (Exception e){
		ExceptionHandler.handleWithDialog(e, res.getString("msgErrorQualityGrade"));
		qualityGradePriority1 = null;
	}
	
	try
	{
		// Default row of the COMMUNICATIONMETHOD table for the default locale; a failure shows a
		// dialog and leaves the field null.
		defCommunicationMethod = new CommunicationMethod(ProxyAppServer.getInstance().getAppServerMgr().getDefaultForTable("COMMUNICATIONMETHOD",Locale.getDefault()));
	}
	catch (Exception e){
		ExceptionHandler.handleWithDialog(e, res.getString("msgErrorDefComunnication"));
		defCommunicationMethod = null;
	}
	
	try{
		useModuleKua = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KUA");
	}catch (Exception e){ExceptionHandler.handle(e);}	 

	try{
		useModuleKnt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
	}catch (Exception e){ExceptionHandler.handle(e);}	 
 	
 	try{
 		hasAssistedSorting = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ASSISTEDSORTING");
 	}catch (Exception e){ExceptionHandler.handle(e);}
 	try{
 		hasSortingSystem = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM");
 	}catch (Exception e){ExceptionHandler.handle(e);}
 	try{
 		hasAmtSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AMTSORT");
 	}catch (Exception e){ExceptionHandler.handle(e);}
 	try{
 		hasImageCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "IMAGECARE");
 	}catch (Exception e){ExceptionHandler.handle(e);}
		
	try{
		hasEasyCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EASYCARE");
	}catch (Exception e){
		ExceptionHandler.handle(e);
		hasEasyCare = false;
	}
	
	try{
		useMasterAccountManagement = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MASTERACCOUNTMANAGEMENT");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
	
	// Starts at 0, which the field's javadoc calls use chain, and returns to 0 if the read fails.
	chainPerGeneralPriceListSystemSetting = 0;
	try{
		chainPerGeneralPriceListSystemSetting  = ProxyAppServer.getInstance().getIntegerSettingValue("CHAINPERGENERALPRICELIST");
	}catch (Exception e){
		ExceptionHandler.handle(e);
		chainPerGeneralPriceListSystemSetting = 0;
		}
	
	// This separate read sets DEFAULTCUSTOMERNR even when the shared block above stopped before
	// reaching its own read.
	try{
		settingDefaultCustomerNr = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTCUSTOMERNR");
	}catch (Exception e){ExceptionHandler.handle(e);}

	// customer number range
	try{
		// The value is cast to Long and unboxed; a missing or differently typed value throws and
		// is handled.
		defaultCustomerMin = (Long) ProxyAppServer.getInstance().getSettingValue("DEFAULTCUSTOMERMIN"); 
	}catch (Exception e){ExceptionHandler.handle(e);}
	try{
		defaultCustomerMax = (Long) ProxyAppServer.getInstance().getSettingValue("DEFAULTCUSTOMERMAX");
	}catch (Exception e){ExceptionHandler.handle(e);}		
	
	try{
		useInvoiceJob = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEJOBS");
	}catch (Exception e){ExceptionHandler.handle(e);}
	
	try{
		useInvoicePerActivity = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY");
	}catch (Exception e){ExceptionHandler.handle(e);}
	
	try{
		useCustomerBillingLog = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERBILLINGLOG");
	}catch (Exception e){ExceptionHandler.handle(e);}
	
	// Not wrapped in a try. It compares the plant country code with CA, ignoring case.
	isInCanada = ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().getCode().equalsIgnoreCase("CA");
	
	hasBde = false;
	try{
		hasBde = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BDE");
	}catch (Exception ex){
		ExceptionHandler.handleWithLogOnly(ex, "");
		hasBde = false;
	}
	
	isCustomerCodeLLG = false;
	try {
		isCustomerCodeLLG = ProxyAppServer.getInstance().getCompanyShortName().equals("LLG");
	} catch (Exception e) {
		ExceptionHandler.handle(e);
	}
	// cocDefinition is 10 with the BDE module. Without it, COCDEFINITION 2 maps to 20 and any
	// other value, or a failed read, maps to 10; for example, a setting of 1 gives 10.
	if (hasBde) {
		cocDefinition = 10;
	} else {
		try{
			cocDefinition = ProxyAppServer.getInstance().getIntegerSettingValue("COCDEFINITION");
			if(cocDefinition == 2) {
				cocDefinition = 20;
			} else {
				cocDefinition = 10; // default
			}
		}catch (Exception e){ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			cocDefinition = 10;}
	}
	
		hasContractPO = false;
		try{
			hasContractPO = ProxyAppServer.getInstance().
	        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasContractPO = false;
		}
		try{
			settingOutRegistration = ProxyAppServer.getInstance().getIntegerSettingValue("OUTREGISTRATION");
			settingOutRegistrationFixed = ! ProxyAppServer.getInstance().isSettingUsedAsDefault("OUTREGISTRATION");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			settingOutRegistration = 0;
			settingOutRegistrationFixed = false;
		}
		
		hasEnvServices = false;
		try{
			hasEnvServices = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ENVIRONMENTALSERVICES");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasEnvServices = false;
		}
		hasScrutiny = false;
		try{
			hasScrutiny = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SCRUTINY");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasScrutiny = false;
		}
		hasCleanroomBatches = false;
		try{
			hasCleanroomBatches = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasCleanroomBatches = false;
		}
		
		useWearerGarmentsBudget = false;
		try{
			useWearerGarmentsBudget = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			useWearerGarmentsBudget = false;
		}		
		// The following flags each start at false and return to false when their read fails.
		customerNrEditable = false;
		try{
			customerNrEditable = ProxyAppServer.getInstance().getBooleanSettingValue("CUSTOMERNREDITABLE");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			customerNrEditable = false;	
		}			
		
		displayStreet2 = false;
		try{
			displayStreet2 = ProxyAppServer.getInstance().getBooleanSettingValue("DISPLAYSTREET2");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			displayStreet2 = false;	
		}
						
		// Contract, prolongation and cancellation periods have no fallback; after a failed read
		// they keep their earlier values.
		try{
			settingContractPeriod = ProxyAppServer.getInstance().getIntegerSettingValue("DEFCONTRACTPERIOD");
		}catch (Exception ex){ 
			ExceptionHandler.handleWithLogOnly(ex, "");
		}		
		try{
			settingProlongationPeriod = ProxyAppServer.getInstance().getIntegerSettingValue("DEFPROLONGATIONPERIOD");
		}catch (Exception ex){ 
			ExceptionHandler.handleWithLogOnly(ex, "");
		}		
		try{
			settingCancelAdvancePeriod = ProxyAppServer.getInstance().getIntegerSettingValue("DEFCANCELLATIONPERIOD");
		}catch (Exception ex){ 
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		try{
			settingSortBatchInterface = ProxyAppServer.getInstance().getIntegerSettingValue("SORTBATCHINTERFACE"); 
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		// customer remark length
		try{
			// Remark and name lengths keep their earlier values when the read fails.
			settingRemarkLength = ProxyAppServer.getInstance().getIntegerSettingValue("CUSTOMERREMARKLENGTH");
		}catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");			
		}
		
		// customer name length
		try{
			settingNameLength = ProxyAppServer.getInstance().getIntegerSettingValue("CUSTOMERNAMELENGTH");
		}catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");			
		}
		
		try{
			hasWashRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHROOM");
		}catch (Exception e){
			hasWashRoom = false;
			ExceptionHandler.handle(e);
		}

		hasZipSalesEmpl = false;
		try{
			hasZipSalesEmpl = ProxyAppServer.getInstance().
				hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ZIPSALESEMPLOYEE");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		settingAllowDuplicateSalePers = false;
		try {
			settingAllowDuplicateSalePers = ProxyAppServer.getInstance()
					.getBooleanSettingValue("ALLOWDUPLSALESPERSONCUST");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	 
		
		// These internet modules decide which sections buildTabWebPortal adds.
		try {
			useBklInternet = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNET");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			useWearerWeb = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERWEB");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			useLvmInternet = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LVMINTERNET");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			usePwbInternet = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBINTERNET");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			useShipmentCheckScan = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SHIPMENTCHECKSCAN");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		useModuleAvgBasedStd = false;
		try{
			useModuleAvgBasedStd = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AVERAGEBASEDSTANDARDS");
		}catch (Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		useMAG = false;
		try{
			useMAG = ProxyAppServer.getInstance().
		    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");	    	
		}catch (Exception e){
			ExceptionHandler.handle(e);
			useMAG = false;
		}		
		
		hasExportDelNoteInfo = false;
		try{
			hasExportDelNoteInfo = ProxyAppServer.getInstance().
		    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTDELNOTEINFO");	    	
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		hasPrintTransportLabelsInAdv = false;
		try{
			hasPrintTransportLabelsInAdv = ProxyAppServer.getInstance().
		    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRINTTRANSPORTLABELSINADV");	    	
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		// Starts at 1 and keeps it if DEFCONFIRMDEPTCHANGESCAN cannot be read.
		defConfirmDeptChangeScan = 1;
		try{
			defConfirmDeptChangeScan = ProxyAppServer.getInstance().getIntegerSettingValue("DEFCONFIRMDEPTCHANGESCAN");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		try {
			hasCRM = ProxyAppServer.getInstance().
				hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CRMINTERFACE");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		// bnl is true when the database code equals the BNL customer code, ignoring case. In that
		// case the user group is reloaded with genericLoad, and PaymentMethodChangeListener later
		// reads isAllowChngCustPaymentTerm from it when bnl is true.
		try{
			bnl = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
			SysUserProfile sysUser = ProxyAppServer.getInstance().getSysUserProfile();
			userGroup = sysUser.getUserGroup();
			if (bnl){
				userGroup = (UserGroup)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(userGroup.getID(), UserGroup.class);
			}
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		// defaultPaymentType starts at 1. The fixed flag is read first, so it can already be set
		// when the value read then fails.
		defaultPaymentType = 1;
		try{
			fixedSettingDefaultPaymentType = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTPAYMENTTYPE");
	        defaultPaymentType = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTPAYMENTTYPE");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasPostalCode = false;
		try{
			hasPostalCode = ProxyAppServer.getInstance().
			    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POSTALCODE");	    	
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasPhoneFaxValidation = false;
		try{
			hasPhoneFaxValidation = ProxyAppServer.getInstance().
			    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PHONEFAXVALIDATION");	    	
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		// determineMask looks up a mask only for USEPHONEFAXMASK 1 or 2 together with the
		// PHONEFAXVALIDATION module.
		usePhoneFaxMask = 0;
		try{
			usePhoneFaxMask = ProxyAppServer.getInstance().getIntegerSettingValue("USEPHONEFAXMASK");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		phoneFaxLength = 0;
		try{
			phoneFaxLength = ProxyAppServer.getInstance().getIntegerSettingValue("PHONEFAXLENGTH");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasPhoneFaxValidation = false;
		try{
			hasPhoneFaxValidation = ProxyAppServer.getInstance().
			    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PHONEFAXVALIDATION");	    	
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());		
		}
		
		useNationalPrefix = false;
		try{
			useNationalPrefix = ProxyAppServer.getInstance().getBooleanSettingValue("USENATIONALPREFIX");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		showPhoneMask = false;
		try{
			showPhoneMask = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWPHONEFAXMASK");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		vatNumberAutoFill = false;
		try{
			vatNumberAutoFill = ProxyAppServer.getInstance().getBooleanSettingValue("VATNUMBERAUTOFILL");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		postalCodeLookup = false;
		try{
			postalCodeLookup = ProxyAppServer.getInstance().getBooleanSettingValue("POSTALCODELOOKUP");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		clientInvoicedBasedOn = 0;
		try{
			clientInvoicedBasedOn = ProxyAppServer.getInstance().getIntegerSettingValue("CLIENTINVOICEDBASEDON");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		// ID of status IN with code 1 for the default locale.
		try
		{
			statusIDTestInvoice = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN","1", Locale.getDefault());
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasBusinessIntelligence = false;
		try{
			hasBusinessIntelligence = ProxyAppServer.getInstance().
	        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUSINESSINTELLIGENCE");
        }
		catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		// True when BUDGETCONTROL is present with the module value REALLOCATE (compared ignoring
		// case), or when the BUDGETCONTROLREALLOCATE module is present. For example, BUDGETCONTROL
		// with any other value and no BUDGETCONTROLREALLOCATE gives false.
		try
		{
			hasBudgetControlReallocate = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BUDGETCONTROL");
			if(hasBudgetControlReallocate)
			{
				String moduleValue = ProxyAppServer.getInstance().getModuleValue(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETCONTROL");
				
				if(!"REALLOCATE".equalsIgnoreCase(moduleValue))
				{
					hasBudgetControlReallocate = false;
				}
			}
			hasBudgetControlReallocate = hasBudgetControlReallocate || ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETCONTROLREALLOCATE");
		}catch (Exception ex){
			ExceptionHandler.handleWithDialog(ex, "Error");			
		}
		

		// Second read of the DVT flag. This one calls equals on the module value itself, so a
		// missing value throws, is handled, and leaves the flag from the first read.
		try{
			useSortingSystemDVT = ProxyAppServer.getInstance().getModuleValue(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM").equals("DVT");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}

		// BILLINGTAB, which falls back to 0 when the read fails.
		settingBillingTab = 0;
		try
		{
			settingBillingTab = ProxyAppServer.getInstance().getIntegerSettingValue("BILLINGTAB");
		}
		catch(Exception e){
			ExceptionHandler.handle(e);
		}
		
		hasVariableServices = false;
		try{
			hasVariableServices = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		hasServiceCosts = false;
		try{
			hasServiceCosts = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SERVICECOSTS");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		useDepositStock = false;
		try{
			useDepositStock = ProxyAppServer.getInstance().
				hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DEPOSITSTOCK");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		// These two reads have no try of their own: an exception here ends retrieveSystemSettings
		// and skips every read below.
		settingOptimizedLoadPackingDoc = ProxyAppServer.getInstance().getIntegerSettingValue("OPTIMIZEDLOADPACKINGDOC");
		fixedSettingOptimizedLoadPackingDoc = !ProxyAppServer.getInstance().isSettingUsedAsDefault("OPTIMIZEDLOADPACKINGDOC");
		
		useTRADE = false;
		try {
			useTRADE = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"TRADE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			useTRADE = false;
		}
		
		useCustomerEfficiencyCheck = false;
		try {
			useCustomerEfficiencyCheck = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"CUSTOMEREFFICIENCYCHECK");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			useCustomerEfficiencyCheck = false;
		}
		
		hasORS = false;
		try {
			hasORS = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"ORS");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			hasORS = false;
		}
		
		try{
			usePwbRent = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBRENT");
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		hasBM2Excess = false;
		try{
			hasBM2Excess = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BM2EXCESS");
		}catch (Exception e){ 
			ExceptionHandler.handle(e);
		}
		
		hasBagTag = false;
		try{
			hasBagTag = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
					"BAGTAGS");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		hasSiccodes = false;
		try{
			hasSiccodes = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
					"SICCODES");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
    	hasGarmentBatchSort = false;
    	try{
    		hasGarmentBatchSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"GARMENTBATCHSORT");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	hasRentBasedOnReturnWeeks = false;
    	try{
    		hasRentBasedOnReturnWeeks = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"RENTBASEDONRETURNWEEKS");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}

    	try {
        	isFixedChargeLossUniquePoolDays = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSUNIQUEPOOLDAYS");
	    }
	    catch (Exception e) {
	        ExceptionHandler.handle(e);
	    }
	    try {
        	isFixedChargeLossForPoolItems = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSFORPOOLITEMS");
	    }
	    catch (Exception e) {
	        ExceptionHandler.handle(e);
	    }
    	hasCGPWorkspots = false;
    	try{
    		hasCGPWorkspots = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"CGPWORKSPOTS");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	hasCUSTOMERBONUS = false;
    	try{
    		hasCUSTOMERBONUS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"CUSTOMERBONUS");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	// isDefaultValue records whether DEFAULTPASSWEXPIRATION is used as a default.
    	try{
    		passwordComplexitySysSetting = ProxyAppServer.getInstance().getIntegerSettingValue("PASSWORDCOMPLEXITY");
    		minPassLengthSysSetting = ProxyAppServer.getInstance().getIntegerSettingValue("MINPASSWLENGTH");
    		defaultPasswordExpiration = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTPASSWEXPIRATION");
    		isDefaultValue = ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTPASSWEXPIRATION");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	try{
    		insuranceDefaultsSystemSetting = ProxyAppServer.getInstance().getIntegerSettingValue("INSURANCEDEFAULTS");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    		insuranceDefaultsSystemSetting = 0;
    	}
    	
    	// isDefaultValue2 is true when REPAIRSPECIFONINVOICE is used as a default;
    	// actionChargeRepairsSelected requires it before enabling cmbRepairSpecifOnInvoice.
    	try{
    		useFakt = ProxyAppServer.getInstance().
    			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FAKT");
    		
    		ssRepairSpecifOnInvoice = ProxyAppServer.getInstance().getIntegerSettingValue("REPAIRSPECIFONINVOICE");
    		isDefaultValue2 = ProxyAppServer.getInstance().isSettingUsedAsDefault("REPAIRSPECIFONINVOICE");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	hasWebPlannedData = false;
    	try{
    		hasWebPlannedData = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"WEBPLANNEDDATA");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
		try{
			hasResidualValueHistory = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
					"RESIDUALVALUEHISTORY");
		}catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		hasFlexFields = false;
		try{
			hasFlexFields = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FLEXFIELDS");
		}catch (Exception ex){
			ExceptionHandler.handle(ex);
			hasFlexFields = false;
		}
		
		useLinenSmoothener = false;
		try {
			useLinenSmoothener = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LINENSMOOTHENER");
		}catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		settingDefaultReduceFactor = 0;
		try{
			settingDefaultReduceFactor = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTREDUCEFACTOR");
		}catch(Exception ex){
		ExceptionHandler.handle(ex);
		}
		
		// Read outside any try: a failure here ends the method before the down payment, partial
		// invoice and supervisor approval reads.
		fixedSettingDefaultReduceFactor = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTREDUCEFACTOR");
		
		try {
			hasDownPayments = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"DOWNPAYMENTS");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}	
		
		settingDefPartialInvDelSalesNote = 0;
			try{
				settingDefPartialInvDelSalesNote = ProxyAppServer.getInstance().getIntegerSettingValue("DEFPARTIALINVDELSALESNOTE");
			}catch(Exception ex){
			ExceptionHandler.handle(ex);
			}
		    try {
	        	isFixedDefPartialInvDelSalesNote = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFPARTIALINVDELSALESNOTE");
		    }
		    catch (Exception e) {
		        ExceptionHandler.handle(e);
		    }
		    
		    try{
	    		// Falls back to false with a log entry only, so the supervisor approval checkbox
	    		// is simply not placed.
	    		hasWEBORDERSUPERVISORAPPROVAL = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
	    				"WEBORDERSUPERVISORAPPROVAL");
			}catch (Exception e) {
				hasWEBORDERSUPERVISORAPPROVAL = false;
				ExceptionHandler.handleWithLogOnly(e, "");
			}
}
















  
   /**
    * Builds the reduced general tab. Row 1 holds the miscellaneous and contact titles; below, the
    * remark area spans columns 2 to 4 over two rows, and phone, fax and the contact persons button
    * fill columns 5 to 8.
    */
   protected ABSGridBagPanel buildTabGeneralLimited()
   {
      ABSGridBagPanel generalTab = new ABSGridBagPanel();

      int idx = 1;
      
      generalTab.addFilledComponent(titleMiscellaneous, idx, 1, 4, 1, GridBagConstraints.HORIZONTAL);
      generalTab.addFilledComponent(titleContactInfo,   idx, 5, 4, 1, GridBagConstraints.HORIZONTAL);
      
      idx ++;

      //Col 1
      generalTab.addComponent(lblRemark, idx, 1);
      
      // The remark area sits in a 275 by 60 pixel scroll pane that spans two grid rows.
      JScrollPane scrollPane = new JScrollPane(txtRemark);
         scrollPane.setPreferredSize(new Dimension(275, 60));
         int noOfRows = 2;
         generalTab.addFilledComponent(scrollPane, idx, 2, 3, noOfRows, GridBagConstraints.HORIZONTAL);
      //Col 3
      generalTab.addComponent(lblPhone, 		idx,             5);
      generalTab.addComponent(txtPhone, 		idx,             6, 1, 1);
      generalTab.addFilledComponent(btnContactPersons, 	idx,             7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      idx ++;
      
      //Col 3      
      generalTab.addComponent(lblFax, idx, 	5, 1, 1);
      generalTab.addComponent(txtFax, idx,   		6, 1, 1);
      
      idx ++;      
      idx = Math.max(idx, idx + 2);
      
      return generalTab;
   }

   /**
    * Disables the general-tab fields for limited access. The conditional groups use the same
    * conditions under which buildTabGeneral places those components, so each call finds the
    * components it expects.
    */
   protected void disableLimitedComponentsGeneral()
   {
      lblLegalName.setEnabled(false);
      txtLegalName.setEnabled(false);
      
      lblSearchName.setEnabled(false);
      txtSearchName.setEnabled(false);
      
      btnContracts.setEnabled(false);
      
      lblAccountReceivable.setEnabled(false);
      srfAccountReceivable.setEnabled(false);
      
      lblDateActive.setEnabled(false);
      dfDateActive.setEnabled(false);
      
      lblDefaultBU.setEnabled(false);
      cmbDefaultBU.setEnabled(false);
    
      lblDateInactive.setEnabled(false);
      dfDateInactive.setEnabled(false);
      
      cbInternalCustomer.setEnabled(false);
      if(useMAG || settingInternalBU)
      {
         cmbCustomerType.setEnabled(false);
      }
      
      
      lblDefaultInvoiceBU.setEnabled(false);
      cmbDefaultInvoiceBU.setEnabled(false);
      // The mail address panel's labels are disabled one by one in addition to the panel itself.
      mailAddressPanel.setEnabled(false);
      mailAddressPanel.lblAddress2.setEnabled(false);
      mailAddressPanel.lblCity_State_ZipCode.setEnabled(false);
      mailAddressPanel.lblStreetHouse.setEnabled(false);
      mailAddressPanel.lblAddress1.setEnabled(false);
      lblCountry.setEnabled(false);
      cmbCountry.setEnabled(false);
      lblEmail.setEnabled(false);
      // Only the text field inside the e-mail panel is disabled, reached through
      // getTxtEmailAddress.
      emailAddressPanel.getTxtEmailAddress().setEnabled(false);
      lblLanguage.setEnabled(false);
      cmbLanguage.setEnabled(false);
      
      lblServiceEmployee.setEnabled(false);
      srfServiceEmployee.setEnabled(false);
      if(hasZipSalesEmpl)
      {
         lblSalesEmpl1.setEnabled(false);
         srfSalesEmpl1.setEnabled(false);
         
         lblSalesEmpl2.setEnabled(false);
         srfSalesEmpl2.setEnabled(false);
      }
      
      lblMarketSegment.setEnabled(false);
      cmbMarketSegment.setEnabled(false);
      
      lblSiccode.setEnabled(false);
      if(hasSiccodes)
      {
         srfSicCode.setEnabled(false);	
      }
      
      lblSalesArea.setEnabled(false);
      cmbSalesArea.setEnabled(false);
      
      lblNationalAccount.setEnabled(false);
      cmbNationalAccount.setEnabled(false);
      
      lblChain.setEnabled(false);
      cmbChain.setEnabled(false);
      
      lblMasterAccount.setEnabled(false);
      txtMasterAccount.setEnabled(false);

      if(hasBde||isAMM||hasBusinessIntelligence)
      {
         srfCommonCustomer.setEnabled(false);
      }
      
      lblCurrency.setEnabled(false);
      cmbCurrency.setEnabled(false);
      
      btnSurvey.setEnabled(false);
      lblCocNumber.setEnabled(false);
      txtCocNumber.setEnabled(false);
      txtPnNumber.setEnabled(false);
      
      cmbRanking.setEnabled(false);
      
      if(hasWashRoom)
      {
         btnServicePeriods.setEnabled(false);
      }
      
      if(hasBde)
      {
         cmbAcquisitionCode.setEnabled(false);
      }
   }

   /**
    * Disables the delivery-tab fields for limited access, with the same conditions
    * buildTabDelivery uses to place the allocation, signature, soil scan and delivery-note price
    * checkboxes.
    */
   protected void disableLimitedComponentsDelivery()
   {
      if(hasBudgetControlReallocate)
      {
         cbAllocationMethod.setEnabled(false);   
      }
      
      cbBulkDelivery.setEnabled(false);
      cbUsesBundles.setEnabled(false);
      
      cbShortages.setEnabled(false);
      
      cbOverDeliveries.setEnabled(false);
   
      cbPasserByCustomer.setEnabled(false);
      if(useRouteAssistant || hasRouteAssistantEU || hasRouteAssitantPDS)
      {
         cbSignatureRequired.setEnabled(false);
      }
      if(hasRouteAssistantSoilScan)
      {
         cbOnSiteSoilScan.setEnabled(false);
      }
      if ((usePointOfSale || isCustomerCodeBDE)&& taxdefinition.equals("EU"))
      {
         cbDeliveryNotePrices.setEnabled(false);
      }
      cbConsignmentNote.setEnabled(false);
      cmbConsignmentNoteLevel.setEnabled(false);
      cmbConsignmentNoteLayout.setEnabled(false);
      cmbConsignmentContactPerson.setEnabled(false);
      cbConsignmentNoteToEmail.setEnabled(false);
   }

   /**
    * Disables the garments-tab fields for limited access; the deposit stock and COG checkboxes
    * follow the same conditions as in buildTabGarments.
    */
   protected void disableLimitedComponentsGarments()
   {
      lblServiceTeam.setEnabled(false);
      cmbServiceTeam.setEnabled(false);
      lblReturnGarments.setEnabled(false);
      cmbReturnGarments.setEnabled(false);
      lblOutScanSort.setEnabled(false);
      cmbOutScanSort.setEnabled(false);

      lblPhasedDeliveryWO.setEnabled(false);
      cmbPhasedDeliveryWO.setEnabled(false);

      cbLockerManagement.setEnabled(false);
      cbUseLockerObligated.setEnabled(false);
      cbUseGarmentDispenser.setEnabled(false);
      cbCodeUniquely.setEnabled(false);
      cbSwingSuitDelivery.setEnabled(false);      
      
      cbAllowAutomaticSales.setEnabled(false);
      cbSeasonAutoflagAllowed.setEnabled(false);
      if(useDepositStock||useRentOnStock)
      {
         cbDepositStockAllowed.setEnabled(false);
      }
      cbOutscanConfirmWearerChange.setEnabled(false);
      cbShowReasonCodeOutscan.setEnabled(false);
      cbInOutscanConfirmDept.setEnabled(false);

      if(useExtendedCodeUniqueCog)
      {
         cbCogAllowedOnlyPlpc.setEnabled(false);
      }
      
      lblFirst.setEnabled(false);
      lblDays1.setEnabled(false);
      sfFirst.setEnabled(false);
      cmbFirstDayGrade.setEnabled(false);
      lblFirstIssue.setEnabled(false);
      cmbFirstIssueGrade.setEnabled(false);
      lblAfterwards.setEnabled(false);
      cmbQualityGrade.setEnabled(false);
      cbShowLockerOnRouteList.setEnabled(false);
      cbNameTapeLayout.setEnabled(false);
	}

   /**
    * Builds the full general tab in two columns. idxLeft tracks the next row in columns 1 to 4 and
    * idxRight the next row in columns 5 to 8. Before each full-width section title, idxLeft
    * becomes the larger of the two, so the title starts below whichever column is longer.
    */
   protected ABSGridBagPanel buildTabGeneral()
   {
      int idxLeft = 1, idxRight = 1;
      ABSGridBagPanel generalTab = new ABSGridBagPanel();
      
      generalTab.addFilledComponent(titleGeneral, 1, 1, 8, 1, GridBagConstraints.HORIZONTAL);
//Col 1
      generalTab.addComponent(lblLegalName, 		2, 1);
      generalTab.addFilledComponent(txtLegalName, 	2, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblSearchName, 2, 5, 1, 1);
      generalTab.addFilledComponent(txtSearchName, 	2, 6, 1, 1, GridBagConstraints.HORIZONTAL);
      generalTab.addFilledComponent(btnContracts, 	2, 7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addFilledComponent(titleGeneral, idxLeft++, 1, 8, 1, GridBagConstraints.HORIZONTAL);
      
      // Both columns start on the row after the title.
      idxRight = idxLeft;
      
      generalTab.addComponent(lblLegalName, idxLeft, 1);
      generalTab.addFilledComponent(txtLegalName, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblAccountReceivable, idxLeft, 1);
      generalTab.addFilledComponent(srfAccountReceivable, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      if(hasContractPO)
      {
      	 generalTab.addComponent(cbSubcontractor, idxLeft ++, 2);
      	 generalTab.addComponent(lblSubcontractPartner, idxLeft, 1);
      	 generalTab.addFilledComponent(cmbSubcontractPartner, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      }
      generalTab.addComponent(lblDefaultBU, idxLeft, 1);
      generalTab.addFilledComponent(cmbDefaultBU, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);

      generalTab.addComponent(lblDefaultInvoiceBU, idxLeft, 1);
      generalTab.addFilledComponent(cmbDefaultInvoiceBU, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);

//Col 3
      generalTab.addComponent(lblSearchName, 	 		idxRight, 5, 1, 1);
      generalTab.addFilledComponent(txtSearchName, 		idxRight, 6, 1, 1, GridBagConstraints.HORIZONTAL);
      generalTab.addFilledComponent(btnContracts, 	 	idxRight ++, 7, 2, 1, GridBagConstraints.HORIZONTAL);

//Col 3-4      
      generalTab.addComponent(lblDateActive, 	idxRight,               5);
      generalTab.addComponent(dfDateActive,  	idxRight,            6);
      generalTab.addComponent(cbActive,      	idxRight ++,            7);

      generalTab.addComponent(lblDateInactive, 	idxRight,               5);
      generalTab.addComponent(dfDateInactive,  	idxRight,            6);
      // Both branches advance idxRight by two rows, so the right column ends on the same row
      // whether or not the internal customer controls are shown.
      if(useMAG||settingInternalBU)
      {
         generalTab.addComponent(cbInternalCustomer, idxRight ++, 7);
         generalTab.addFilledComponent(cmbCustomerType, idxRight ++,  7, 2,  1, GridBagConstraints.HORIZONTAL);	
      }
      else
      {
         idxRight ++;
         idxRight ++;
      }
      		   
      generalTab.addFilledComponent(titleContactInfo, idxLeft ++, 1, 8, 1, GridBagConstraints.HORIZONTAL);
      // Example: with no contract PO, the left column reaches row 6 and the right one row 6, so
      // the next title lands on the row after the taller column.
      idxLeft = Math.max(idxLeft, idxRight);
      
      generalTab.addFilledComponent(titleContactInfo, idxLeft ++, 1, 8, 1, GridBagConstraints.HORIZONTAL);

      idxRight = idxLeft;
      
      // The return value of setComponentsOnPanel is not used here; the fixed step of three rows
      // has to match the rows the address panel occupies.
      mailAddressPanel.setComponentsOnPanel(generalTab, idxLeft, 1, 4);
      idxLeft += 3;      
      //Wegen Adresse drei Zeilen
            
      generalTab.addComponent(lblCountry, 		idxLeft ,     1);
      generalTab.addFilledComponent(cmbCountry,	idxLeft ++,   2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblEmail, 	  	idxLeft ,              1);
      // The e-mail panel is placed from column 2 with a width of 3.
      emailAddressPanel.setComponentsOnPanel(generalTab, idxLeft ++, 2, 3, 2);
      if(hasZipSalesEmpl)
      {
         generalTab.addComponent(lblSalesEmpl1, idxLeft,1);
         generalTab.addFilledComponent(srfSalesEmpl1, idxLeft ++, 2, 3, 1,  GridBagConstraints.HORIZONTAL);
      }
      
//Col 3      
      generalTab.addComponent(lblPhone, 		idxRight,             5);
      generalTab.addComponent(txtPhone, 		idxRight,             6, 1, 1);
      generalTab.addFilledComponent(btnContactPersons, 	idxRight ++,               7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblFax, idxRight, 5, 1, 1);
      generalTab.addComponent(txtFax, idxRight ++, 6, 1, 1);
      // This extra step leaves an empty row under phone and fax in the right column.
      idxRight ++;
      //Col 3      
      
      generalTab.addComponent(lblLanguage, 		idxRight,                 5);
      generalTab.addFilledComponent(cmbLanguage,   idxRight ++,                 6, 3, 1,  GridBagConstraints.HORIZONTAL);
            
      generalTab.addComponent(lblServiceEmployee, 		idxRight,                 5);
      generalTab.addFilledComponent(srfServiceEmployee,   idxRight ++,           6, 3, 1,  GridBagConstraints.HORIZONTAL);
        
      if(hasZipSalesEmpl)
      {
         generalTab.addComponent(lblSalesEmpl2, idxRight,5);
         generalTab.addFilledComponent(srfSalesEmpl2, idxRight ++, 6, 3, 1,  GridBagConstraints.HORIZONTAL);
      }
      idxLeft = Math.max(idxLeft, idxRight);
      
      generalTab.addFilledComponent(titleCategories, idxLeft ++,   1, 8, 1, GridBagConstraints.HORIZONTAL);

      idxRight = idxLeft;
      
      // Market segment and SIC code share one row; only the SIC branch advances idxLeft.
      generalTab.addComponent(lblMarketSegment, 	idxLeft,               1);
      generalTab.addFilledComponent(cmbMarketSegment, 	idxLeft,                   2, 1, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblSiccode, 	        	idxLeft,         3);
      if(hasSiccodes)
      {
         generalTab.addFilledComponent(srfSicCode,       idxLeft ++,              4, 1, 1, GridBagConstraints.HORIZONTAL);
      }
      else
      {
         generalTab.addFilledComponent(txtSiccode,       idxLeft ++,             4, 1, 1, GridBagConstraints.HORIZONTAL);
      }

      generalTab.addComponent(lblSalesArea, 		idxLeft,                 1);
      generalTab.addFilledComponent(cmbSalesArea, 		idxLeft ++,                 2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblNationalAccount, 	idxRight,              5);
      generalTab.addFilledComponent(cmbNationalAccount, 	idxRight ++,               6, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblChain, 			idxRight,               5);
      generalTab.addFilledComponent(cmbChain,    idxRight ++,               6, 3, 1, GridBagConstraints.HORIZONTAL);
      
      idxLeft = Math.max(idxLeft, idxRight);
     
      generalTab.addFilledComponent(titleMiscellaneous, idxLeft ++,   1, 8, 1, GridBagConstraints.HORIZONTAL);

      idxRight = idxLeft;

      generalTab.addComponent(lblMasterAccount, 			idxLeft,                 1);
      generalTab.addFilledComponent(txtMasterAccount, 	    idxLeft ++,         2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblRemark, idxLeft,1);
      
      JScrollPane scrollPane = new JScrollPane(txtRemark);
         scrollPane.setPreferredSize(new Dimension(275, 60));
         int noOfRows = 2;
         generalTab.addFilledComponent(scrollPane, idxLeft, 2, 3, noOfRows, GridBagConstraints.HORIZONTAL);
         idxLeft += noOfRows;
         
      if(hasBde||isAMM||hasBusinessIntelligence)
      {
      
         generalTab.addComponent(lblCommonCustomer, idxLeft, 		   1);
         generalTab.addFilledComponent(srfCommonCustomer, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      }            
//END SPLIT Col 1

//BEGIN COl3/4      
      generalTab.addComponent(lblCurrency, 	idxRight,             5);
      generalTab.addComponent(cmbCurrency, 	idxRight,             6, 1, 1);
      generalTab.addFilledComponent(btnSurvey, 	idxRight ++,               7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblCocNumber, 	    	idxRight,              5);
      generalTab.addComponent(txtCocNumber, 	        idxRight,              6);
      generalTab.addFilledComponent(txtPnNumber, 	idxRight ++,               7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblRanking,      idxRight,              5);
      generalTab.addComponent(cmbRanking,      idxRight,               6);
      // Without WASHROOM the row still advances, so ranking keeps its own row whether or not the
      // service periods button is shown.
      if(hasWashRoom)
      {
         generalTab.addFilledComponent(btnServicePeriods, idxRight ++,               7, 2, 1, GridBagConstraints.HORIZONTAL);
      }
      else
      {
         idxRight ++;
      }
      
      if(hasBde)
      {
         generalTab.addComponent(lblAcquisition, idxRight, 				5);
         generalTab.addFilledComponent(cmbAcquisitionCode, idxRight ++,    6, 3, 1, GridBagConstraints.HORIZONTAL);
      }
	  return generalTab;      		   
   }



	/**
	 * Builds the ordering tab on a new local panel. It holds stock counting, standard quantities,
	 * communication method and miscellaneous rows; the rows for reduce factor, averages,
	 * stabilizer, DVT forecast, stock room, clean returns, second language and planned data are
	 * added only when their modules are present.
	 */
	protected ABSGridBagPanel buildTabOrdering() {
		int indx = 1;
		ABSGridBagPanel orderingTab = new ABSGridBagPanel();
		orderingTab.addFilledComponent(titleDelayedEvenExchange, indx, 1, 4, 1,
				GridBagConstraints.HORIZONTAL);
		orderingTab.addFilledComponent(titleStockCounting, indx++, 5, 3, 1,
				GridBagConstraints.HORIZONTAL);
		orderingTab.addComponent(cbSoilCount, indx, 2, 3, 1);

		// A new local label is created here because the lblAllow field is placed on the web portal
		// tab, and a Swing component can only live in one container.
		JLabel lblAllow = new JLabel();
		lblAllow.setText(res.getString("lblAllow"));
		orderingTab.addComponent(lblAllow, indx, 5);
		orderingTab.addComponent(cbImportOccupancyHHT, indx++, 6);
		orderingTab.addComponent(lblReturnLinen, indx, 1);
		orderingTab.addComponent(cmbReturnLinen, indx, 2, 2, 1);
		orderingTab.addComponent(cbAllowNegativeStockCount, indx++, 6);
		orderingTab.addFilledComponent(titleStandardQuantities, indx++, 1, 7, 1,
				GridBagConstraints.HORIZONTAL);
		orderingTab.addComponent(lblStandardQuantities, indx, 1);
		// Buttons 1 and 2 get consecutive rows; the reduce factor controls are placed on the row
		// of button 2.
		orderingTab.addComponent(rbStandardQuantities.getRBButton(1), indx++, 2);

		if (this.useLinenSmoothener) {
			orderingTab.addComponent(cbLinenReduceFactor, indx, 6);
			orderingTab.addComponent(cmbLinenReduceFactor, indx, 7);
		}
		orderingTab.addComponent(rbStandardQuantities.getRBButton(2), indx++, 2,
				2, 1);

		if (this.useModuleAvgBasedStd) {
			orderingTab.addComponent(lblStandardsBasedOn, indx, 1);
			orderingTab.addFilledComponent(cmbStandardsBasedOn, indx++, 2, 3, 1,
					GridBagConstraints.HORIZONTAL);
		}
		orderingTab.addComponent(lblCommunicationMethod, indx, 1);
		orderingTab.addFilledComponent(cmbCommunicationMethod, indx++, 2, 3, 1,
				GridBagConstraints.HORIZONTAL);
		if (this.hasLinenDeliveryStabilizer)
			orderingTab.addComponent(cbLinenOrderingMethod, indx++, 2, 3, 1);

		// A separate title label for the same reason as lblAllow: titleMiscellaneous already sits
		// on the general tab.
		JABSFaddingLabel titleMiscellaneous2 = new JABSFaddingLabel();
		titleMiscellaneous2.setText(res.getString("titleMiscellaneous_Text"));
		orderingTab.addFilledComponent(titleMiscellaneous2, indx++, 1, 7, 1,
				GridBagConstraints.HORIZONTAL);

		orderingTab.addComponent(lblCustomerRelated, indx, 1);
		orderingTab.addFilledComponent(cmbCustomerRelated, indx++, 2, 3, 1,
				GridBagConstraints.HORIZONTAL);
		orderingTab.addComponent(lblOtherCustomer, indx, 1);
		orderingTab.addFilledComponent(srfOtherCustomer, indx++, 2, 3, 1,
				GridBagConstraints.HORIZONTAL);

		if (this.useSortingSystemDVT) {
			orderingTab.addComponent(cbInscanBasedForecast, indx++, 2, 3, 1);
		}

		if (this.useMAG) {
			orderingTab.addComponent(lblStockRoom, indx, 1);
			orderingTab.addFilledComponent(cmbOrderingStockRoom, indx++, 2, 3,
					1, GridBagConstraints.HORIZONTAL);
		}

		if (this.hasBM2Excess) {
			orderingTab.addComponent(lblCleanReturns, indx, 1);
			orderingTab.addComponent(cbCleanReturnsFreeOfCharge, indx++, 2, 3, 1);
		}

		if (this.hasORS) {
			orderingTab.addComponent(lblSecondLanguage, indx, 1);
			orderingTab.addComponent(cmbSecondLanguage, indx++, 2, 3, 1);
		}
		if (this.hasWebPlannedData)
			orderingTab.addComponent(cbAllowRecalcPlannedData, indx++, 2, 3, 1);

		return orderingTab;
	}

	/**
	 * Builds the web portal tab and stores it in webPortalTab. The ordering, garment/wearer and
	 * residential sections appear only with LVMINTERNET, BKLINTERNET and PWBINTERNET. The bottom
	 * holds either the web users table or, with SHIPMENTCHECKSCAN, the shipment check scan
	 * options.
	 */
	protected ABSGridBagPanel buildTabWebPortal() {
		int indx = 1;
		webPortalTab = new ABSGridBagPanel();
		// With shipment check scans, the users button shares the first row with the ordering
		// checkbox, right-aligned in a flow panel.
		if (this.useShipmentCheckScan) {
			webPortalTab.addComponent(cbInternetOrdering, indx, 1, 2, 1);

			JPanel panelTop = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			panelTop.add(this.btnViewWebAndAppUsers);

			webPortalTab.addFilledComponent(panelTop, indx++, 3, 3, 1,
					GridBagConstraints.HORIZONTAL);
		} else
			webPortalTab.addComponent(cbInternetOrdering, indx++, 1, 2, 1);

		if (this.useLvmInternet) {
			webPortalTab.addFilledComponent(titleOrdering, indx, 1, 3, 1,
					GridBagConstraints.HORIZONTAL);
			webPortalTab.addFilledComponent(titleProductFilter, indx++, 4, 4, 1,
					GridBagConstraints.HORIZONTAL);
			webPortalTab.addComponent(lblCustomerUses, indx, 1, 1, 1);

			webPortalTab.addComponent(cbStockCountWebPortal, indx, 2, 2, 1);
			webPortalTab.addComponent(lblAllow, indx, 4, 1, 1);
			webPortalTab.addComponent(cbOrderLinen, indx++, 5, 1, 1);

			webPortalTab.addComponent(cbOrderByDateWebPortal, indx, 2, 2, 1);
			webPortalTab.addComponent(cbOrderGarments, indx++, 5, 1, 1);

			webPortalTab.addComponent(lblCustomerMaintains, indx, 1, 1, 1);
			webPortalTab.addComponent(cbMaintainStockLevels, indx, 2, 2, 1);
			webPortalTab.addComponent(cbOrderSalesItems, indx++, 5, 1, 1);
			webPortalTab.addComponent(cbMaintainStandardDelivery, indx++, 2, 2,
					1);
		}
		if (useBklInternet) {
			webPortalTab.addFilledComponent(titleGarmentWearerServices, indx++,
					1, 7, 1, GridBagConstraints.HORIZONTAL);
			webPortalTab.addComponent(lblCustomerUses2, indx, 1, 1, 1);

			webPortalTab.addComponent(cbGarmentsWebPortal, indx, 2, 2, 1);
			webPortalTab.addComponent(cbGarmentsUseFunctions, indx++, 5, 3, 1);

			// The wearer checkbox and the auto-approve checkbox share one row; without WEARERWEB
			// that row holds only auto-approve.
			if (this.useWearerWeb)
				webPortalTab.addComponent(cbWearerWebPortal, indx, 2, 2, 1);

			webPortalTab
					.addComponent(cbAutoApproveWebWorkOrder, indx++, 5, 3, 1);

			if (this.hasWEBORDERSUPERVISORAPPROVAL)
				webPortalTab.addComponent(cbApproveSupervisorRequired, indx++,
						5, 3, 1);
			if (this.useWearerWeb) {
				webPortalTab.addComponent(lblEmailAddress, indx, 2, 1, 1);

				// The wearer e-mail and password rows exist only with WEARERWEB, matching the
				// fields actionInternetWearerSelected enables.
				emailAddressForWebTabPanel.setComponentsOnPanel(webPortalTab,
						indx++, 3);

				webPortalTab.addComponent(lblPassword, indx, 2, 1, 1);
				webPortalTab.addFilledComponent(txtPassword, indx++, 3, 5, 1,
						GridBagConstraints.HORIZONTAL);
			}
		}
		if (usePwbInternet) {
			webPortalTab.addFilledComponent(titleResidentialServices, indx++, 1,
					7, 1, GridBagConstraints.HORIZONTAL);
			webPortalTab.addComponent(lblCustomerUses3, indx, 1, 1, 1);

			webPortalTab.addComponent(cbResidentialWebPortal, indx, 2, 2, 1);
			webPortalTab.addComponent(lblLabels, indx, 4, 1, 1);

			webPortalTab.addComponent(rbLabels.getRBButton(1), indx++, 5, 1, 1);

			webPortalTab.addComponent(lblShow, indx, 2, 1, 1);
			webPortalTab.addComponent(cbShowWebPortalBilling, indx, 3, 1, 1);
			webPortalTab.addComponent(rbLabels.getRBButton(2), indx, 5, 1, 1);

			webPortalTab.addComponent(lblLabelPrinter, indx, 6, 1, 1);
			webPortalTab.addComponent(cmbLabelPrinter, indx++, 7, 1, 1);

			webPortalTab.addComponent(cbShowWebPortalDelayedPieces, indx, 3, 1,
					1);
			webPortalTab.addComponent(rbLabels.getRBButton(3), indx++, 5, 1, 1);
		}

		if (!this.useShipmentCheckScan) {
			// Example: on a 1080-pixel-high screen, the table's preferred height becomes 360
			// pixels; it spans 17 grid rows and fills both directions.
			int screenHeight = (int) Toolkit.getDefaultToolkit()
					.getScreenSize().getHeight();
			this.tableWebUsers.setPreferredSize(new Dimension(tableWebUsers
					.getWidth(), screenHeight / 3));
			webPortalTab.addFilledComponent(tableWebUsers, indx++, 1, 7, 17,
					GridBagConstraints.BOTH);
		} else {
			// Shipment Check Message
			webPortalTab.addFilledComponent(titleShipmentCheckScans, indx++, 1,
					7, 1, GridBagConstraints.HORIZONTAL);
			webPortalTab.addComponent(lblCustomerScans, indx, 1, 1, 1);
			webPortalTab.addComponent(cbItemsReceivedFromLaundry, indx++, 2, 1,
					1);
			webPortalTab.addComponent(cbItemsToSendToLaundry, indx++, 2, 1, 1);
		}

		return webPortalTab;
	}

	/**
	 * Builds the delivery tab and stores it in deliveryTab. The address sits in a nested panel at
	 * the top left. A column stack from column 10 downward is tracked by idxCol2. A tabbed pane
	 * with the week scheme and the per-stop table sits below the address, and a
	 * documents/consignment panel goes below everything at the final idxCol2.
	 */
	protected ABSGridBagPanel buildTabDelivery() {
		deliveryTab = new ABSGridBagPanel();
		
		deliveryTab.addFilledComponent(titleDeliveryAt, 1, 1, 9, 1, GridBagConstraints.HORIZONTAL);
		ABSGridBagPanel adres = new ABSGridBagPanel();
		int idxx = 1;
		// setComponentsOnPanel returns the next free row of the nested panel, which is where the
		// container recording button goes when KNT is present.
		idxx = deliveryAddressPanel.setComponentsOnPanel(adres, idxx, 1, 5);
		if (useModuleKnt) {
			adres.addFilledComponent(btnContainerRecording, idxx, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		}
		deliveryTab.addComponent(adres, 2, 1, 8, 4);
		
		// idxCol2 counts rows of the right-hand stack, which starts at column 10 on row 1.
		int idxCol2 = 1;
		
		deliveryTab.addFilledComponent(titleDeliveryDeviations, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
		idxCol2++;
		deliveryTab.addComponent(cbBulkDelivery, idxCol2, 10, 4, 1);	// Knellerlevering = bulk
		idxCol2++;
		
		// Handmatige keuze verdeelmethode DEM
		if (hasBudgetControlReallocate) {
			deliveryTab.addFilledComponent(cbAllocationMethod, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
			idxCol2++;
		}

		deliveryTab.addComponent(cbUsesBundles, idxCol2, 10, 4, 1);
		idxCol2++;
		
		deliveryTab.addComponent(lblCorrection, idxCol2, 10, 5, 1);
		idxCol2++;
		deliveryTab.addComponent(cbShortages, idxCol2, 10, 2, 1);
		deliveryTab.addComponent(cbOverDeliveries, idxCol2, 12, 3, 1);
		idxCol2++;
		deliveryTab.addComponent(cbPasserByCustomer, idxCol2, 10, 5, 1);
		idxCol2++;

		// The signature and soil scan checkboxes share one row. Soil scan moves to column 14 when
		// the signature checkbox is there, and stays in column 10 otherwise.
		if (useRouteAssistant || hasRouteAssistantEU || hasRouteAssitantPDS || hasRouteAssistantSoilScan) {
			int col = 10;
			if (useRouteAssistant || hasRouteAssistantEU || hasRouteAssitantPDS) {
	    		deliveryTab.addComponent(cbSignatureRequired, idxCol2, col, 4, 1);
	    		col = 14;
			}
			if (hasRouteAssistantSoilScan) {
				deliveryTab.addComponent(cbOnSiteSoilScan, idxCol2, col, 1, 1);
			}
    		idxCol2++;
		}
		
		tabPaneDelScheme = new JTabbedPane();
		ABSGridBagPanel gpPanelDelScheme = new ABSGridBagPanel();
		gpPanelDelScheme.addFilledComponent(titleDeliveryOn, 6, 1, 15, 1, GridBagConstraints.HORIZONTAL);
		gpPanelDelScheme.addFilledComponent(deliverySchemesTable, 6, 1, 10, 8, GridBagConstraints.BOTH);

		gpPanelDelScheme.addComponent(lblVisitOn, 14, 1);
	
		// Text-field scheme: each day takes two columns in a nested panel, with its label in
		// column 2+2i and its field in 3+2i. For example, day index 6 uses columns 14 and 15.
		if (settingDeliveryDays) {	// Weekschema (nieuw)
			ABSGridBagPanel panel = new ABSGridBagPanel();
			for (int i = 0; i < 7; i++) {
				panel.addComponent(lblDeliveryDay[i], 1, 2 + i * 2);
				panel.addComponent(txtDeliveryDay[i], 1, 3 + i * 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
			}
			gpPanelDelScheme.addComponent(panel, 14, 2);
		}
		else {						// Weekschema (oud)
			// Checkbox scheme: one checkbox per day in columns 2 to 8, directly on the scheme
			// panel.
			for (int i = 0; i < 7; i++) {
				gpPanelDelScheme.addComponent(cbDeliveryDays[i], 14, 2 + i, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 8, 2, 2));
			}
		}
		// Priority is shown only for LLG with BAGTAGS, after the weekday inputs.
		if (isCustomerCodeLLG && hasBagTag) {
			gpPanelDelScheme.addComponent(lblPriority,	14, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0));
			gpPanelDelScheme.addComponent(txtPriority, 14, 10, 1, 1);
			lblPriority.setLabelFor(txtPriority);
		}

		// The frequency row mirrors the weekday row above, so each frequency sits under its day.
		// The weeks label goes to column 16 in the text-field scheme and column 9 in the checkbox
		// scheme.
		if (settingDeliveryDays) {	// Weekschema (nieuw)
			gpPanelDelScheme.addComponent(lblVisitEvery1, 15, 1);
			ABSGridBagPanel panel = new ABSGridBagPanel();
			for (int i = 0; i < 7; i++) {
				panel.addComponent(lblDeliveryDayEvery[i], 1, 2 + i * 2);
				panel.addComponent(txtVisitFreq[i], 1, 3 + i * 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0));				
			}
			panel.addComponent(lblWeeks1, 1, 16, 1, 1);
			gpPanelDelScheme.addComponent(panel, 15, 2);
		}
		else {						// Weekschema (oud)
			gpPanelDelScheme.addComponent(lblVisitEvery1, 15, 1);
			for (int i = 0; i < 7; i++) {
				gpPanelDelScheme.addComponent(txtVisitFreq[i], 15, 2 + i, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 8, 2, 2));
			}
			gpPanelDelScheme.addComponent(lblWeeks1, 15, 9, 1, 1);		
		}
		tabPaneDelScheme.addTab(res.getString("titleDelivery_Schemes"), gpPanelDelScheme);
		// The second page shows the per-stop table directly.
		tabPaneDelScheme.addTab(res.getString("titleRouteStops"), deliverySchemesPerStopTable);	// 'Route (per stop)'
		
		deliveryTab.addFilledComponent(tabPaneDelScheme, 6, 1, 7, 11, GridBagConstraints.BOTH);

		deliveryTab.addFilledComponent(Box.createVerticalGlue(), 5, 10, 6, 8, GridBagConstraints.VERTICAL);
		deliveryTab.addComponent(lblVisitEvery2, idxCol2, 10, 1, 1);
		deliveryTab.addComponent(txtVisitEvery, idxCol2, 11, 2, 1);
		deliveryTab.addComponent(lblWeeks2, idxCol2, 13, 2, 1);
		idxCol2++;

		// Column headers 1 to 4 above the four visit mask fields in columns 11 to 14.
		JLabel lbl1 = new JLabel("1");
		JLabel lbl2 = new JLabel("2");
		JLabel lbl3 = new JLabel("3");
		JLabel lbl4 = new JLabel("4");

		deliveryTab.addComponent(lbl1, idxCol2, 11, 1, 1);
		deliveryTab.addComponent(lbl2, idxCol2, 12, 1, 1);
		deliveryTab.addComponent(lbl3, idxCol2, 13, 1, 1);
		deliveryTab.addComponent(lbl4, idxCol2, 14, 1, 1);
	
		idxCol2++;
		deliveryTab.addComponent(lblVisitMask, idxCol2, 10, 1, 1);
		for (int i = 0; i < 4; i++) {
			deliveryTab.addComponent(txtVisitMask[i], idxCol2, 11 + i, 1, 1);
		}
		idxCol2++;

		// One glue row with full access, two otherwise.
		int rows = (acc.isFullAccess() ? 1 : 2);
		deliveryTab.addFilledComponent(Box.createVerticalGlue(), idxCol2, 10, 2, rows, GridBagConstraints.VERTICAL);
		idxCol2 += rows;
		
		// Fasering mag niet voor TRADE klanten
		if (!useTRADE) {
			deliveryTab.addComponent(lblPhasedDeliverySN, idxCol2, 10, 1, 1);
			deliveryTab.addFilledComponent(cmbPhasedDeliverySN, idxCol2, 11, 5, 1, GridBagConstraints.HORIZONTAL);
		}
		// idxCol2 advances even when TRADE hides the phased delivery row, so that row stays empty
		// for TRADE.
		idxCol2++;
		
		if (useTRADE) {
			deliveryTab.addComponent(lblDeliveryTerm, idxCol2, 10, 1, 1);
			deliveryTab.addFilledComponent(cmbDeliveryTerm, idxCol2, 11, 5, 1, GridBagConstraints.HORIZONTAL);
			idxCol2++;
		}
		
		// Non-business days
		deliveryTab.addFilledComponent(btnNonBusinessDays, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
		idxCol2++;

		// Efficiencycheck
		if (useCustomerEfficiencyCheck) {
			deliveryTab.addFilledComponent(btnDeliveryEfficiencyCheck, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
			idxCol2++;
		}	
		
		deliveryTab.addFilledComponent(btnDeliveryPoints, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
		idxCol2++;
		deliveryTab.addFilledComponent(btnRouteDescription, idxCol2, 10, 6, 1, GridBagConstraints.HORIZONTAL);
		idxCol2++;

		// Documenten en consignatienota's net eronder
		// titleDeliveryDocuments
		ABSGridBagPanel myPanel = new ABSGridBagPanel();
		int idx = 1;
		myPanel.addFilledComponent(titleDeliveryDocuments, idx, 1, 5, 1, GridBagConstraints.HORIZONTAL);
		myPanel.addFilledComponent(titleConsignmentNote, idx, 6, 10, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		myPanel.addComponent(cbSuppressPrintingDelNotes, idx, 1, 2, 1);
		myPanel.addComponent(lblDeliveryNoteLayout, idx, 3);		// Leveringsbon layout
		myPanel.addFilledComponent(cmbDeliveryNoteLayout, idx, 4, 2, 1, GridBagConstraints.HORIZONTAL);
		
		myPanel.addComponent(cbConsignmentNote, idx, 6);
		myPanel.addComponent(cmbConsignmentNoteLevel, idx, 7);
		myPanel.addComponent(lblLevel, idx, 9);	// Niveau consignatienota
		idx++;
		
		if ((usePointOfSale || isCustomerCodeBDE) && taxdefinition.equals("EU")) {
			myPanel.addAnchoredComponent(cbDeliveryNotePrices, idx, 5, 1, 1, GridBagConstraints.EAST);
		}

		myPanel.addComponent(lblConsignmentNoteLayout, idx, 6);
		myPanel.addComponent(cmbConsignmentNoteLayout, idx, 7, 2, 1);

		// When SUPPRESSCOLDELNOTELINEN is above 0, this checkbox takes the row beside the
		// consignment layout and the packing note moves down to share the contact person row.
		if (settingSuppressColDelNoteLinen > 0) {
			myPanel.addComponent(cbSuppressColDelNoteLinen, idx, 1, 2, 1);	// Blokkering callofdeldoc artikelen
			idx++;
		}

		myPanel.addComponent(cbPrintPackingNoteForBulk, idx, 1, 2, 1);	// Inpak bon bij knellerleveringen
		myPanel.addComponent(lblCopies, idx, 3);						// 'Aantal'
		myPanel.addAnchoredComponent(sfCopies, idx, 4, 1, 1, GridBagConstraints.WEST);
		
		// When SUPPRESSCOLDELNOTELINEN is 0, the packing note sits beside the consignment layout
		// and only then does idx advance. Either way, the contact person row is the fourth row of
		// the panel.
		if (settingSuppressColDelNoteLinen == 0) {
			idx++;
		}
		// Contactpersoon tbv consignatienota
		myPanel.addComponent(lblConsignmentContactPerson, idx, 6);
		myPanel.addComponent(cmbConsignmentContactPerson, idx, 7, 2, 1);
		myPanel.addComponent(cbConsignmentNoteToEmail, idx, 9, 1, 1);
		idx++;
	
		// The documents panel goes below the last right-hand row, spanning 15 columns.
		deliveryTab.addFilledComponent(myPanel, idxCol2, 1, 15, 4, GridBagConstraints.HORIZONTAL);
		
		return deliveryTab;
	}

	/**
	 * Builds the reduced garments tab with delivery days, delivery-note settings and label layouts
	 * only, and stores it in garmentsTab.
	 */
	protected ABSGridBagPanel buildTabGarmentsLimited() {
		garmentsTab = new ABSGridBagPanel();
		int idx = 1;
		garmentsTab.addFilledComponent(titleServices, idx, 1, 12, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(lblVisitOnGarments, idx++, 1);
		for (int i = 0; i < 7; i++) {
			garmentDeliveryDaysInputFields[i].setMargin(new Insets(0, 0, 0, 0));
			// getComponent returns the checkbox or the text field, depending on how each input was
			// built.
			garmentsTab.addComponent(garmentDeliveryDaysInputFields[i].getComponent(), idx, 2 + i, 1, 1);
		}
		idx++;
		garmentsTab.addFilledComponent(titleDeliveryNoteSettings, idx, 1, 8, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(lblQuantitiesPer, idx, 1, 1, 1);
		garmentsTab.addComponent(rbQuantitiesPer.getRBButton(0), idx, 2, 3, 1);
		garmentsTab.addComponent(rbQuantitiesPer.getRBButton(1), idx, 5, 4, 1);
		idx++;
		garmentsTab.addComponent(lblShowIDCodes, idx, 1, 1, 1);						// 'Toon artikelen op leveringsbon'
		// Outscannen-->Bij wassen, = 'Items gewassen & drogen'
		garmentsTab.addFilledComponent(cbOutscannedItems, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addFilledComponent(cbItemsDeliveredFromStock, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addFilledComponent(cbItemsReturnedToStock, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(lblDeliveryNotePrinting, idx, 1, 1, 1);			// 'Afdrukken leveringsbonnen'
		garmentsTab.addComponent(cbSuppressPrintingDelNotesBatch, idx, 2, 7, 1);
		idx++;
		garmentsTab.addFilledComponent(titleLabelsEmblems, idx, 1, 8, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(lblCustNameOnLabel, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(txtCustNameOnLabel, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(lblCodeLabelLayout, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbCodeLabelLayout, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		garmentsTab.addComponent(cbNameTapeLayout, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbNameLabelLayout, idx, 2, 7, 1, GridBagConstraints.HORIZONTAL);
		idx++;
		return garmentsTab;
	}

	/**
	 * Builds the full garments tab and stores it in garmentsTab. The literal 2 passed as fill is
	 * GridBagConstraints.HORIZONTAL. Columns 1 to 8 hold service and delivery-note settings;
	 * columns 9 to 12 hold the flags and, further down, the minimum grade settings.
	 */
	protected ABSGridBagPanel buildTabGarments() 
	{
		garmentsTab = new ABSGridBagPanel();
		int idx = 1;
		garmentsTab.addFilledComponent(titleServices, idx++, 1, 12, 1, 2);
		
		// The text-field scheme uses labels and two columns per day in a nested panel, like the
		// delivery tab.
		if (settingDeliveryDays) 
		{
			garmentsTab.addComponent(lblVisitOnGarments, idx, 1);
			
			ABSGridBagPanel panel = new ABSGridBagPanel();
			for (int i = 0; i < 7; i++) 
			{
				garmentDeliveryDaysInputFields[i].setMargin(new Insets(0, 0, 0, 0));
				panel.addComponent(lblDeliveryDay[i], 1, 2 + i * 2);
				panel.addComponent(garmentDeliveryDaysInputFields[i].getComponent(), 1, 3 + i * 2, 1, 1);
			}
			garmentsTab.addComponent(panel, idx++, 2);
		} else {
			// In the checkbox scheme, the day inputs are placed on grid row 2 in columns 2 to 8,
			// the row just after the title.
			garmentsTab.addComponent(lblVisitOnGarments, idx++, 1);
			for (int i = 0; i < 7; i++) 
			{
				garmentDeliveryDaysInputFields[i].setMargin(new Insets(0, 0, 0, 0));
				garmentsTab.addComponent(garmentDeliveryDaysInputFields[i].getComponent(), 2, 2 + i, 1, 1);
			}
		}
		
		garmentsTab.addComponent(lblServiceTeam, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbServiceTeam, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbLockerManagement, idx, 9, 4, 1);
		idx++;
		garmentsTab.addComponent(lblReturnGarments, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbReturnGarments, idx, 2, 7, 1, 2);
		// Indented by 20 pixels under locker management, with fill NONE (0).
		garmentsTab.addComponent(cbUseLockerObligated,idx ,9, 4, 1, GridBagConstraints.WEST, 0, new Insets(0,20,0,0));
		idx++;
		garmentsTab.addComponent(lblOutScanSort, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbOutScanSort, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbUseGarmentDispenser, idx, 9, 4, 1);
		idx++;
		garmentsTab.addComponent(lblPhasedDeliveryWO, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbPhasedDeliveryWO, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbCodeUniquely, idx, 9, 1, 1);
		idx++;
		garmentsTab.addFilledComponent(titleDeliveryNoteSettings, idx, 1, 8, 1, 2);
		garmentsTab.addComponent(cbSwingSuitDelivery, idx++, 9, 4, 1);
		garmentsTab.addComponent(lblQuantitiesPer, idx, 1, 1, 1);
		garmentsTab.addComponent(rbQuantitiesPer.getRBButton(0), idx, 2, 3, 1);
		garmentsTab.addComponent(rbQuantitiesPer.getRBButton(1), idx, 5, 4, 1);
		garmentsTab.addComponent(cbAllowAutomaticSales, 8,9, 4, 1);
		idx++;
		garmentsTab.addComponent(lblShowIDCodes, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cbOutscannedItems, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbSeasonAutoflagAllowed, idx, 9, 4, 1);
		idx++;
		garmentsTab.addFilledComponent(cbItemsDeliveredFromStock, idx, 2, 7, 1, 2);
		if (this.useDepositStock || this.useRentOnStock) {
			garmentsTab.addComponent(cbDepositStockAllowed, idx, 9, 4, 1);
		}
		
		idx++;
		garmentsTab.addFilledComponent(cbItemsReturnedToStock, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(cbOutscanConfirmWearerChange, idx, 9, 4, 1);
		idx++;
		garmentsTab.addComponent(cbShowReasonCodeOutscan, idx, 9, 4, 1);
		idx++;
		garmentsTab.addComponent(lblDeliveryNotePrinting, idx, 1, 1, 1);
		garmentsTab.addComponent(cbSuppressPrintingDelNotesBatch, idx, 2, 7, 1);
		garmentsTab.addComponent(cbInOutscanConfirmDept, idx, 9, 4, 1);
		idx++;
		// Customer locker sharing
		if (this.ssALLOWCUSTLOCKERSHARING==1){
			garmentsTab.addFilledComponent(titleLockerMainCustomer, idx, 1, 8, 1, 2);
		}

		// The COG restriction checkbox takes its own row only with useExtendedCodeUniqueCog.
		if (useExtendedCodeUniqueCog)
		{
			garmentsTab.addComponent(cbCogAllowedOnlyPlpc, idx, 9, 3, 1);
			idx++;
		}
		garmentsTab.addComponent(cbPreWashForGarments, idx, 9, 3, 1);
		idx++;
		// Customer locker sharing
		if (this.ssALLOWCUSTLOCKERSHARING==1){
			garmentsTab.addFilledComponent(lblLockerMainCustomer, idx, 1, 1, 1, 2);
			garmentsTab.addFilledComponent(txtLockerMainCustomer, idx, 2, 7, 1, 2);
			idx++;
		}
		
		garmentsTab.addFilledComponent(titleLabelsEmblems, idx, 1, 8, 1, 2);
		garmentsTab.addFilledComponent(titleMinimumGrade, idx++, 9, 4, 1, 2);
		garmentsTab.addComponent(lblCustNameOnLabel, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(txtCustNameOnLabel, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(lblFirst, idx, 9, 1, 1);
		garmentsTab.addComponent(sfFirst, idx, 10, 1, 1);
		garmentsTab.addComponent(lblDays1, idx, 11, 1, 1);
		garmentsTab.addComponent(cmbFirstDayGrade, idx++, 12, 1, 1);
		garmentsTab.addComponent(lblCodeLabelLayout, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbCodeLabelLayout, idx, 2, 7, 1, 2);
		garmentsTab.addComponent(lblFirstIssue, idx, 9, 1, 1);
		garmentsTab.addComponent(cmbFirstIssueGrade, idx, 10, 1, 1);
		garmentsTab.addComponent(lblAfterwards, idx, 11, 1, 1);
		garmentsTab.addComponent(cmbQualityGrade, idx++, 12, 1, 1);

		garmentsTab.addComponent(cbNameTapeLayout, idx, 1, 1, 1);
		garmentsTab.addFilledComponent(cmbNameLabelLayout, idx++, 2, 7, 1, 2);

		// Garment batch sorting
		if(hasGarmentBatchSort) {
			garmentsTab.addFilledComponent(titleGarmentBatchSorting, idx++, 1, 8, 1, 2);
			garmentsTab.addComponent(lblGarmentBatchSorting, idx, 1, 1, 1);
			garmentsTab.addFilledComponent(cmbGarmentBatchSorting, idx++, 2, 7, 1, 2);
			garmentsTab.addFilledComponent(cbBoxDeliveryDocument, idx, 2, 7, 1, 2);
		}
		return garmentsTab;
	}

	/**
	 * Builds the garment charges tab and stores it in garmentChargesTab. Columns 1 and 2 hold
	 * charge checkboxes and prices, starting with gcLine and continuing with i. Columns 3 to 6
	 * hold repair and other charge flags from row 2 down, and then the locker service charges.
	 */
	protected ABSGridBagPanel buildTabGarmentCharges() 
	{
		garmentChargesTab = new ABSGridBagPanel();
		int gcLine = 1;
		
		garmentChargesTab.addFilledComponent(titleCharges, gcLine++, 1, 7, 1, 2);
		garmentChargesTab.addComponent(lblRentSpecification, gcLine, 1);
		garmentChargesTab.addComponent(cmbRentSpecification, gcLine++, 2, 1, 1);
		
		// Insurance is omitted when the IMAGECARE module is present.
		if (!hasImageCare)
		{
			garmentChargesTab.addComponent(lblGarmentInsurance, gcLine, 1);
			garmentChargesTab.addComponent(cmbGarmentInsurance, gcLine++, 2, 1, 1);
		}

		garmentChargesTab.addComponent(cbRestockingPrice, gcLine, 1);
		garmentChargesTab.addComponent(txtRestockingPrice, gcLine++, 2);
		garmentChargesTab.addComponent(cbStockChargePrice, gcLine, 1);
		garmentChargesTab.addComponent(txtStockChargePrice, gcLine++, 2);
		if (hasServiceCosts)
		{
			garmentChargesTab.addComponent(cbChargeServiceCosts, gcLine, 1);
			garmentChargesTab.addComponent(txtCustomerServiceCostsPrice, gcLine++, 2);
		}
		
		// Repair rows are fixed at rows 2 and 3 in columns 3 to 5, independent of gcLine.
		garmentChargesTab.addComponent(lblChargeRepairs, 2, 3);
		garmentChargesTab.addComponent(cbAllow, 2,4, 2 , 1);
		garmentChargesTab.addComponent(cbChargeRepairs, 2, 5);
		garmentChargesTab.addComponent(lblChargeRepairsCOG, 3, 3);
		garmentChargesTab.addComponent(cbAllowCOG, 3,4, 2, 1);
		garmentChargesTab.addComponent(cbChargeRepairsCOG, 3, 5);
		// i is the next row in columns 3 and following: row 4, or row 5 when a variable services
		// row is added.
		int i = 4;
		if (hasVariableServices)
		{
			garmentChargesTab.addComponent(lblVariableServices, 4, 3);
			garmentChargesTab.addComponent(cbAllowVariable, 4,4, 2, 1);
			garmentChargesTab.addComponent(cbChargeVariableServices, 4, 5);
			i = 5;
		}
		JLabel lblCharge = new JLabel(res.getString("lblCharge"));
		garmentChargesTab.addComponent(lblCharge, i, 3);
		// With FAKT, the repair specification shares the row of the charge label, and i advances
		// one more row.
		if (useFakt)
		{
			garmentChargesTab.addComponent(lblRepairSpecifOnInvoice, i, 5);
			garmentChargesTab.addComponent(cmbRepairSpecifOnInvoice, i, 6,2,1);
			i++;
		}
		garmentChargesTab.addComponent(cbChargeResidualValue, i++, 4, 2, 1);
		garmentChargesTab.addComponent(cbChargeWashFirstIssue, i++, 4, 2, 1);
		garmentChargesTab.addComponent(cbChargeLossCharge, i, 4, 2, 1);
		garmentChargesTab.addComponent(cbDepreciationLossCharge, i++, 5, 2, 1);
		// The two weekly rent rows are added only with RENTBASEDONRETURNWEEKS and no active
		// settlement.
		if (hasRentBasedOnReturnWeeks && !settlementActive)
		{
			garmentChargesTab.addComponent(cbReturnRent, i, 4, 2, 1);
			JPanel panel1 = new JPanel();
			panel1.setLayout(new FlowLayout());
			panel1.add(sfReturnRentWeeks);
			panel1.add(new JLabel(res.getString("lblWeeks")));
			garmentChargesTab.addComponent(panel1, i++, 5);
			garmentChargesTab.addComponent(cbMinRent, i, 4, 2, 1);
			JPanel panel2 = new JPanel();
			panel2.setLayout(new FlowLayout());
			panel2.add(sfMinRentWeeks);
			panel2.add(new JLabel(res.getString("lblWeeks")));
			garmentChargesTab.addComponent(panel2, i++, 5);
		}
		if (hasResidualValueHistory)
		{
			//already using residual value history
			garmentChargesTab.addComponent(cbChargeAmortizedUniqueItems, i, 4, 2, 1);
		}
		// The amortized-items checkbox and the rent stop button share one row.
		garmentChargesTab.addComponent(btnTemporaryRentStop, i++, 6, 2, 1);
		
		// From here, the left column continues on the row after the rent stop button.
		garmentChargesTab.addFilledComponent(titlePrepCharges, i++, 1, 2, 1, 2);
		garmentChargesTab.addComponent(cbGeneralPrepCharge, i, 1);
		garmentChargesTab.addComponent(txtPrepChargePrice, i++, 2);
		garmentChargesTab.addComponent(cbFlatRatedTypeCharge, i++, 2);
		garmentChargesTab.addComponent(lblNoPrepChargesFor, i, 1);
		garmentChargesTab.addComponent(sfNoPrepChargesFor, i++, 2);
		garmentChargesTab.addComponent(lblEmblemSpecification, i, 1);
		garmentChargesTab.addComponent(cmbEmblemSpecification, i++, 2, 1, 1);
		garmentChargesTab.addComponent(btnEmblemTemplates, i++, 2, 1, 1);
		garmentChargesTab.addComponent(lblCodeLabelPrice, i, 1);
		garmentChargesTab.addComponent(txtCodeLabelLayoutPrice, i++, 2);
		garmentChargesTab.addComponent(lblNameLabelPrice, i, 1);
		garmentChargesTab.addComponent(txtNameLabelLayoutPrice, i++, 2);

		// locker service charges start below the rows used in columns 3 and following
		i = 8;
		// Example: with variable services and FAKT but no weekly rent rows, the rent stop button
		// lands on row 9 and the locker title on row 8+1+1 = 10; with none of the three, the
		// button is on row 7 and the title on row 8.
		if (hasVariableServices)
			i++;
		if (hasRentBasedOnReturnWeeks && !settlementActive){
			i++;
			i++;			
		}
		if (useFakt)
		{
			i++;
		}
		garmentChargesTab.addFilledComponent(titleLockerServiceCharges, i++, 3, 5, 1, 2);
		garmentChargesTab.addComponent(cbChargeRent, i, 3, 3, 1);
		garmentChargesTab.addComponent(lblRentPrice, i, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,20,0,0));
		garmentChargesTab.addComponent(txtRentPrice, i++, 5, 1, 1);
		garmentChargesTab.addComponent(rbChargeRent.getRBButton(1), i, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,10,0,0));
		garmentChargesTab.addComponent(sfNrBankLockers, i++, 5, 1, 1);
		garmentChargesTab.addComponent(rbChargeRent.getRBButton(2), i++, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,10,0,0));
		garmentChargesTab.addComponent(cbChargeService, i, 3, 2, 1);
		garmentChargesTab.addComponent(txtServicePrice, i++, 5, 1, 1);
		garmentChargesTab.addComponent(rbChargeService.getRBButton(1), i++, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,10,0,0));
		garmentChargesTab.addComponent(rbChargeService.getRBButton(2), i++, 3, 2, 1, GridBagConstraints.WEST, 0, new Insets(0,10,0,0));
		garmentChargesTab.addComponent(cbShowLockerOnRouteList, i++, 3, 2, 1);
		
		return garmentChargesTab;
	}

	
	/**
	 * Delivery type text for day index i in the text-field scheme; in the checkbox scheme it is
	 * always an empty string.
	 */
	protected String getDeliveryTypeForDay(int i) 
	{
		if (settingDeliveryDays)
			return txtDeliveryDay[i].getText();
		return "";
	}

	
	/**
	 * Collects linen delivery days, wrapping days.get(i) for each selected index 0 to 6.
	 */
	protected ArrayList<DeliveryDay> getLinenDeliveryDays() 
	{
		ArrayList<DeliveryDay> linenDeliveryDays = new ArrayList<DeliveryDay>();
	
		// Text-field scheme: a non-empty field selects the day, and its first character is the
		// type.
		if (settingDeliveryDays) 
		{
			for (int i = 0; i < 7; i++) 
			{
				if (!txtDeliveryDay[i].getText().equals("")) 
				{
					DeliveryDay dd = new DeliveryDay(days.get(i));
					dd.setDeliveryType(txtDeliveryDay[i].getText().charAt(0));
					linenDeliveryDays.add(dd);
				}
			}
		}else{
			// Checkbox scheme: every checked day gets type 'D'.
			for (int i = 0; i < 7; i++) 
			{
				if (cbDeliveryDays[i].isSelected()) 
				{
					DeliveryDay dd = new DeliveryDay(days.get(i));
					dd.setDeliveryType('D');
					linenDeliveryDays.add(dd);
				}
			}
		}
		return linenDeliveryDays;
	}

	
	/**
	 * Uses the inherited findDeliveryDay. It returns the found day's type as a one-character
	 * string, or an empty string when that day is not in the list.
	 */
	protected String findDeliveryType(ArrayList<DeliveryDay> dDays, int dayNo) 
	{
		DeliveryDay dd = findDeliveryDay(dDays, dayNo);
		if (dd != null)
			return ""+dd.getDeliveryType();
		return "";
	}

	/**
	 * Builds a DeliveryDay for each selected garment input, taking the type from the input: 'D' in
	 * checkbox mode, or the first character in text mode.
	 */
	protected ArrayList<DeliveryDay> getGarmentDeliveryDays() 
	{
		ArrayList<DeliveryDay> garmentDeliveryDays = new ArrayList<DeliveryDay>();
		
		for (int i = 0; i < 7; i++) 
		{
			if (garmentDeliveryDaysInputFields[i].isSelected()) 
			{
				DeliveryDay dd = new DeliveryDay(days.get(i));
				dd.setDeliveryType(garmentDeliveryDaysInputFields[i].getDeliveryType());
				garmentDeliveryDays.add(dd);
			}
		}
		return garmentDeliveryDays;
	}

	
	/**
	 * Counts the selected garment inputs among the seven.
	 */
	protected int getCountGarmentDeliveryDaysSelected() 
	{
		int count = 0;
		
		for (int i = 0; i < 7; i++) 
		{
			if (garmentDeliveryDaysInputFields[i].isSelected()) 
			{
				count++;
			}
		}
		return count;
	}

	
	/**
	 * Returns 0 when the residential inputs do not exist.
	 */
	protected int getCountPWBDeliveryDaysSelected() 
	{
		int count = 0;
		
		if (pwbDeliveryDaysInputFields != null)
			for (int i = 0; i < 7; i++) 
				if (pwbDeliveryDaysInputFields[i].isSelected()) 
					count++;
		return count;
	}

	/**
	 * The null check runs inside the loop, so a missing array yields an empty list.
	 */
	protected ArrayList<DeliveryDay> getPwbDeliveryDays() 
	{
		ArrayList<DeliveryDay> pwbDeliveryDays = new ArrayList<DeliveryDay>();

		for (int i = 0; i < 7; i++) 
		{
			if (pwbDeliveryDaysInputFields != null && pwbDeliveryDaysInputFields[i].isSelected()) 
			{
				DeliveryDay dd = new DeliveryDay(days.get(i));
				dd.setDeliveryType(pwbDeliveryDaysInputFields[i].getDeliveryType());
				pwbDeliveryDays.add(dd);
			}
		}
		return pwbDeliveryDays;
	}


	/**
	 * Enables the cover page checkbox at access level 0 outside mode 3, except that it is disabled
	 * while consolidated invoices are selected and billing info is not activated.
	 */
	protected void actionConsolidatedInvoicesSelect() {
		if (cbConsolidatedInvoices.isSelected() && !customerBillingInfoActivated) {
			cbUseCoverPage.setEnabled(false);
		} else {
			cbUseCoverPage.setEnabled((getAccessLevel() == 0 && getMode() != 3));
		}

		// With settingBillingTab 1, the layout combo is enabled and required only while the
		// consolidated checkbox is selected and enabled; unselecting the checkbox also clears the
		// layout.
		if (settingBillingTab == 1) {
			cmbConsolidatedInvoiceLayout.setEnabled(
					cbConsolidatedInvoices.isSelected() && cbConsolidatedInvoices.isEnabled());
			cmbConsolidatedInvoiceLayout
					.setNotNull(cmbConsolidatedInvoiceLayout.isEnabled());
			if (!cbConsolidatedInvoices.isSelected()) {
				cmbConsolidatedInvoiceLayout.setSelectedItem(null);
			}
		}
	}

	/**
	 * Does nothing without BKLINTERNET. While the garment portal is selected, wearer web,
	 * auto-approve and supervisor approval follow cbInternetOrdering, access level 0 and not mode
	 * 3. When it is cleared, every dependent control is disabled and unchecked or emptied.
	 */
	protected void actionInternetGarmentsSelected() {
		if (!useBklInternet)
			return;

		if (cbGarmentsWebPortal.isSelected()) {

			cbWearerWebPortal.setEnabled(cbInternetOrdering.isSelected());
			cbGarmentsUseFunctions
					.setEnabled(getAccessLevel() == 0
							&& getMode() != 3);
			cbAutoApproveWebWorkOrder.setEnabled(cbInternetOrdering.isSelected()
					&& getAccessLevel() == 0
					&& getMode() != 3
					&& defaultSettingWebWorkOrderReservation);

			// In mode 1, auto-approve is preselected exactly when WEBWORKORDERRESERVATION is 1.
			if (getMode() == 1) {
				cbAutoApproveWebWorkOrder
						.setSelected((settingWebWorkOrderReservation == 1) ? true : false);
			}

			cbApproveSupervisorRequired.setEnabled(cbInternetOrdering.isSelected()
					&& getAccessLevel() == 0
					&& getMode() != 3);
		} else {
			cbWearerWebPortal.setEnabled(false);
			txtPassword.setNotNull(false);
			cbGarmentsUseFunctions.setEnabled(false);
			cbGarmentsUseFunctions.setSelected(false);
			cbAutoApproveWebWorkOrder.setEnabled(false);
			cbAutoApproveWebWorkOrder.setSelected(false);
			emailAddressForWebTabPanel.getTxtEmailAddress().setText("");
			emailAddressForWebTabPanel.getTxtEmailAddress().setEnabled(false);
			txtPassword.setText("");
			txtPassword.setEnabled(false);
			cbApproveSupervisorRequired.setEnabled(false);
		}
	}

	/**
	 * Does nothing without BKLINTERNET. It switches the wearer e-mail and password between
	 * editable-and-required and empty-and-disabled.
	 */
	protected void actionInternetWearerSelected() {
		if (!useBklInternet)
			return;
		if (cbWearerWebPortal.isSelected()) {
			// The e-mail comes from the customer's internet options when they exist, and from the
			// main e-mail panel otherwise.
			if (((Customer) currentObject).getCustomerInternetOptions() != null) {
				emailAddressForWebTabPanel.getTxtEmailAddress().setText(
						((Customer) currentObject).getCustomerInternetOptions()
								.getWebWearersEmailAddress());
			} else {
				emailAddressForWebTabPanel.getTxtEmailAddress()
						.setText(emailAddressPanel.getEmailAddress());
			}
			emailAddressForWebTabPanel.getTxtEmailAddress().setEnabled(true);
			txtPassword.setEnabled(true);
			txtPassword.setNotNull(true);
		} else {
			emailAddressForWebTabPanel.getTxtEmailAddress().setEnabled(false);
			emailAddressForWebTabPanel.getTxtEmailAddress().setText("");
			txtPassword.setText("");
			txtPassword.setEnabled(false);
			txtPassword.setNotNull(false);
		}
	}

	protected void actionOutScanSortSelected() {
		// Option 5 needs a service team: the combo becomes required and, when empty, its first
		// entry is selected. Any other option, or a disabled outscan sort, makes it optional
		// again.
		if ((cmbOutScanSort.getSelectedOption() == 5)
				&& cmbOutScanSort.isEnabled()) {
			cmbServiceTeam.setNotNull(true);
			if (cmbServiceTeam.getSelectedItem() == null)
				cmbServiceTeam.setSelectedIndex(0);
		} else
			cmbServiceTeam.setNotNull(false);

		// With assisted sorting, option 8 disables locker management; any other option lets it
		// follow the outscan sort's enabled state.
		if (hasAssistedSorting) {
			if (cmbOutScanSort.getSelectedOption() == 8)
				cbLockerManagement.setEnabled(false);
			else
				cbLockerManagement.setEnabled(cmbOutScanSort.isEnabled());
		}
	}

	/**
	 * Listener form: both flags false, so the option 8 visibility and the locker main customer
	 * field are updated and the locker sharing check runs.
	 */
	protected void actionLockerManagement() {
		actionLockerManagement(false, false);
	}

	/**
	 * The flags say the call comes from filling the screen or building tabs. During mapping,
	 * option 8 visibility is left as it is; in both cases the locker main customer field is not
	 * enabled and the sharing check with its warning dialogs is skipped.
	 */
	protected void actionLockerManagement(boolean calledFromMapScreenToObject,
			boolean calledFromInitTabs) {
		if (hasAssistedSorting && !calledFromMapScreenToObject)
			cmbOutScanSort.setOptionVisible(8,
					cbLockerManagement.isSelected());
		// Selected: the obligated, rent, service and route-list controls follow the enabled state
		// of the locker checkbox, and the rent and service sub-controls are refreshed.
		if (cbLockerManagement.isSelected()) {
			cbUseLockerObligated.setEnabled(cbLockerManagement.isEnabled());
			cbChargeRent.setEnabled(cbLockerManagement.isEnabled());
			actionChargeRent();
			cbChargeService.setEnabled(cbLockerManagement.isEnabled());
			actionChargeService();
			cbShowLockerOnRouteList.setEnabled(cbLockerManagement.isEnabled());
			if ((txtLockerMainCustomer != null) && !calledFromInitTabs && !calledFromMapScreenToObject) {
				txtLockerMainCustomer.setEnabled(true);
			}
		} else {
			cbUseLockerObligated.setEnabled(false);
			cbUseLockerObligated.setSelected(false);
			cbChargeRent.setEnabled(false);
			cbChargeRent.setSelected(false);
			txtRentPrice.clearField();
			actionChargeRent();
			cbChargeService.setEnabled(false);
			cbChargeService.setSelected(false);
			txtServicePrice.clearField();
			actionChargeService();
			cbShowLockerOnRouteList.setSelected(false);
			cbShowLockerOnRouteList.setEnabled(false);
			// The early returns skip the garment dispenser update at the end of this method.
			if ((ssALLOWCUSTLOCKERSHARING == 1) && !calledFromInitTabs && !calledFromMapScreenToObject) {
				// a customer that is a locker main customer for others keeps its locker management
				if (srfCustomer.getPersistentObject() != null) {
					Customer cust = (Customer) srfCustomer.getPersistentObject();
					if (cust.getMainCustomerType() == 2) {
						JOptionPane.showMessageDialog(getParent(),
								res.getString("errorMessLocker1"),
								res.getString("msgWarning"),
								JOptionPane.WARNING_MESSAGE);
						cbLockerManagement.setSelected(true);
						return;
					} else if (cust.getMainCustomerType() == 3) {
						JOptionPane.showMessageDialog(getParent(),
								res.getString("errorMessLocker2"),
								res.getString("msgWarning"),
								JOptionPane.WARNING_MESSAGE);
						cbLockerManagement.setSelected(true);
						return;
					}
				}
				// Setting the value to 1 and disabling the field happens only when no warning was
				// shown.
				txtLockerMainCustomer.setValue(1);
				txtLockerMainCustomer.setEnabled(false);
			}
		}
		// With COMBINELOCKERGD 0, lockers and the garment dispenser exclude each other: selecting
		// lockers unchecks and disables the dispenser. In every other case, the dispenser follows
		// the locker checkbox's enabled state.
		if (cbLockerManagement.isSelected()
				&& (ssCombineLockerGD == 0)) {
			cbUseGarmentDispenser.setSelected(false);
			cbUseGarmentDispenser.setEnabled(false);
		} else
			cbUseGarmentDispenser.setEnabled(cbLockerManagement.isEnabled());
	}

	/**
	 * Opens the survey type dialog for the current customer, owned by the grid dialog when opened
	 * from a grid and by MainFrame otherwise, after destroying any earlier instance.
	 */
	protected void actionSurvey() {
		if (dialog9 != null) {
			dialog9.actionDestroy();
			dialog9.dispose();
		}
		if (isOpenedFromGrid())
			dialog9 =
					new CustomerSurveyTypeDialog(
							(Frame) getParentDataEntryForm(), (Customer) getCurrentObject(),
							this, surveyTypes);
		else
			dialog9 =
					new CustomerSurveyTypeDialog(
							MainFrame.getInstance(), (Customer) getCurrentObject(), this,
							surveyTypes);
		dialog9.setVisible(true);
		dialog9.requestFocus();
	}

	/**
	 * Opens the modal ServicePeriodDialog, editable only at access level 0 outside mode 3; any
	 * exception while building it is handled here.
	 */
	protected void actionServicePeriods() {
		try {
			ServicePeriodDialog dialog = new ServicePeriodDialog(getParentFrame(), (Customer) getObject(), this);
			dialog.setEditable((getAccessLevel() == 0) && (getMode() != 3));
			dialog.setVisible(true);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * The layout and level combos are enabled only while the consignment note checkbox is enabled
	 * and selected; the level also requires CONSIGNMENTNOTELEVEL not to be fixed.
	 */
	protected void actionConsignmentNote() {
		cmbConsignmentNoteLayout.setEnabled(cbConsignmentNote.isEnabled()
				&& cbConsignmentNote.isSelected());
		cmbConsignmentNoteLevel
				.setEnabled(cbConsignmentNote.isEnabled() && cbConsignmentNote.isSelected()
						&& !fixedSettingConsignmentNoteLevel);
		// Level 0 is offered only while no consignment note is selected.
		cmbConsignmentNoteLevel.setOptionVisible(0, !cbConsignmentNote.isSelected());
		cmbConsignmentNoteLevel.setNotNull(cmbConsignmentNoteLevel.isEnabled());
		// The layout's required flag follows the level combo's enabled state, so a fixed level
		// also leaves the layout optional.
		cmbConsignmentNoteLayout.setNotNull(cmbConsignmentNoteLevel.isEnabled());
		// Clearing the checkbox resets the level to 0 and empties and disables the layout, contact
		// person and e-mail controls.
		if (!cbConsignmentNote.isSelected()) {
			cmbConsignmentNoteLevel.setSelectedOption(0);
			cmbConsignmentNoteLayout.setSelectedItem(null);
			cmbConsignmentContactPerson.setSelectedItem(null);
			cmbConsignmentContactPerson.setEnabled(false);
			cbConsignmentNoteToEmail.setSelected(false);
			cbConsignmentNoteToEmail.setEnabled(false);
		} else {
			// In mode 1 or 6 the level comes from CONSIGNMENTNOTELEVEL; in other modes it comes
			// from the stored customer.
			if (getMode() == 1 || getMode() == 6)
				cmbConsignmentNoteLevel.setSelectedOption(settingConsignmentNoteLevel);
			else {
				if (getObject() != null)
					cmbConsignmentNoteLevel.setSelectedOption(((Customer) getObject())
							.getConsignmentNoteLevel());
			}
		}
	}

	/**
	 * Keeps the prep, restocking, stock charge and service cost prices in line with their
	 * checkboxes: enabled, required, or cancelled and cleared.
	 */
	protected void actionPrepStockCharges() {
		txtPrepChargePrice.setNotNull(cbGeneralPrepCharge.isSelected());

		// In mode 1 the price fields follow their checkboxes' enabled state; in other modes they
		// follow the selection (outside mode 3) and are refreshed. The blocks further down then
		// disable and clear each price whose checkbox is unselected, in every mode.
		if (getMode() == 1) {
			txtRestockingPrice.setEnabled(cbRestockingPrice.isEnabled());
			txtPrepChargePrice.setEnabled(cbGeneralPrepCharge.isEnabled());
			txtStockChargePrice.setEnabled(cbStockChargePrice.isSelected()
					&& cbStockChargePrice.isEnabled());
			if (txtCustomerServiceCostsPrice != null) {
				txtCustomerServiceCostsPrice.setEnabled(cbChargeServiceCosts != null && cbChargeServiceCosts.isSelected() && cbChargeServiceCosts.isEnabled());
			}
		} else {
			txtPrepChargePrice.setEnabled(cbGeneralPrepCharge.isSelected()
					&& getMode() != 3);
			txtPrepChargePrice.refresh();
			txtRestockingPrice.setEnabled(cbRestockingPrice.isSelected()
					&& getMode() != 3);
			txtRestockingPrice.refresh();
			txtStockChargePrice.setEnabled(cbStockChargePrice.isSelected()
					&& cbStockChargePrice.isEnabled() && getMode() != 3);
			txtStockChargePrice.refresh();
			if (txtCustomerServiceCostsPrice != null) {
				txtCustomerServiceCostsPrice.setEnabled(cbChargeServiceCosts != null && cbChargeServiceCosts.isSelected() && cbChargeServiceCosts.isEnabled() && getMode() != 3);
				txtCustomerServiceCostsPrice.refresh();
			}
		}
		txtStockChargePrice.setNotNull(cbStockChargePrice.isSelected());
		// Flat-rated charging is editable only when FLATRATEDTYPECHARGE is not fixed and the prep
		// charge price is enabled.
		cbFlatRatedTypeCharge.setEnabled(!fixedSettingFlagRatedTypeCharge
				&& txtPrepChargePrice.isEnabled());

		ArrayList<DeliveryDay> garmDelDays = getGarmentDeliveryDays();

		// The restocking price is required only when it is selected and at least one garment
		// delivery day is chosen.
		txtRestockingPrice
				.setNotNull(cbRestockingPrice.isSelected() && (garmDelDays != null)
						&& (garmDelDays.size() > 0));
		// An open price dialog is cancelled before the field is cleared, except in mode 3.
		if (!cbGeneralPrepCharge.isSelected()) {
			if ((txtPrepChargePrice.dialog != null) && (getMode() != 3)) {
				txtPrepChargePrice.dialog.actionCancel();
			}
			txtPrepChargePrice.clearField();
			txtPrepChargePrice.setEnabled(false);
			txtPrepChargePrice.refresh();
			// Unselecting the general prep charge unchecks flat-rated charging; when that setting
			// is fixed, the box is reset to the system value instead.
			if (!fixedSettingFlagRatedTypeCharge)
				cbFlatRatedTypeCharge.setSelected(false);
			else
				cbFlatRatedTypeCharge.setSelected(settingFlagRatedTypeCharge);
		}
		if (!cbRestockingPrice.isSelected()) {
			if ((txtRestockingPrice.dialog != null) && (getMode() != 3)) {
				txtRestockingPrice.dialog.actionCancel();
			}
			txtRestockingPrice.setEnabled(false);
			txtRestockingPrice.clearField();
			txtRestockingPrice.refresh();
		}
		if (!cbStockChargePrice.isSelected()) {
			if ((txtStockChargePrice.dialog != null)
					&& (getMode() != 3)) {
				txtStockChargePrice.dialog.actionCancel();
			}
			txtStockChargePrice.setEnabled(false);
			txtStockChargePrice.clearField();
			txtStockChargePrice.refresh();
		}
		// The service cost price exists only with service costs, and cbChargeServiceCosts is read
		// here without its own null check, so both are expected to exist together.
		if (txtCustomerServiceCostsPrice != null) {
			if (!cbChargeServiceCosts.isSelected()) {
				if ((txtCustomerServiceCostsPrice.dialog != null) && (getMode() != 3)) {
					txtCustomerServiceCostsPrice.dialog.actionCancel();
				}
				txtCustomerServiceCostsPrice.setEnabled(false);
				txtCustomerServiceCostsPrice.clearField();
				txtCustomerServiceCostsPrice.refresh();
			}
			txtCustomerServiceCostsPrice.setNotNull(cbChargeServiceCosts.isSelected());
		}


	}

	/**
	 * A cover page dialog with unsaved changes is shown again. Otherwise any old one is disposed
	 * and a new dialog is created.
	 */
	protected void actionCoverPageAddress() {
		if ((coverPageAddressDialog != null) && coverPageAddressDialog.isSomethingModified()) {
			coverPageAddressDialog.setVisible(true);
			coverPageAddressDialog.requestFocus();

		} else {
			if (coverPageAddressDialog != null) {
				coverPageAddressDialog.dispose();
			}
			if (isOpenedFromGrid()) {
				coverPageAddressDialog =
						new CustomerCoverPageDialog((Frame) getParentDataEntryForm(), this);
			} else {
				coverPageAddressDialog =
						new CustomerCoverPageDialog(MainFrame.getInstance(), this);
			}

			coverPageAddressDialog.setVisible(true);
			coverPageAddressDialog.requestFocus();
		}
	}

	/**
	 * Acts only with useModuleEdiFaktLgr, a selected payment type and an existing EDI combo. Any
	 * payment type other than option 4 resets the EDI method to option 0 and disables it; option 4
	 * leaves the combo as it is.
	 */
	protected void actionCheckEdiFaktMethod() {
		if (!useModuleEdiFaktLgr)
			return;

		if (cmbPaymentType.getSelectedItem() == null)
			return;
		if (cmbEdiFaktMethod == null)
			return;

		if (cmbPaymentType.getSelectedOption() != 4) {
			cmbEdiFaktMethod.setSelectedOption(0);
			cmbEdiFaktMethod.setEnabled(false);
			return;
		}
	}

	/**
	 * Returns 0 for an ID of 0 or less, or when the server call fails; otherwise returns the
	 * customer's country ID.
	 */
	public long getCountryIDForCustomerID(long customerID) {
		if (customerID <= 0)
			return 0;
		long countryID = 0L;
		try {
			countryID = ProxyAppServer.getInstance().getCustomerMgr()
					.getCountryIDForCustomerID(customerID);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		return countryID;
	}

	/**
	 * Refreshes the customer-related option, the bonus fields and the country's editability after
	 * a debtor change.
	 */
	protected void actionDebtorSelected() {
		if ((srfAccountReceivable.getSelectedCustomer() != null)
				&& !srfCustomer.getText().equals(
						String.valueOf(srfAccountReceivable.getSelectedCustomer().getNumber())))
			cmbCustomerRelated.setOptionVisible(2, true);
		else
			cmbCustomerRelated.setOptionVisible(2, false);

		// When bonuses are paid to the debtor (value 2), the debtor's bonus, payable flag and
		// interval are copied; otherwise all three reset to zero or false.
		if (hasCUSTOMERBONUS) {
			if ((srfAccountReceivable.getSelectedCustomer() != null) && (rbBonusPaidTo.getSelectedValue() == 2)) {
				txtBonus.setValue(srfAccountReceivable.getSelectedCustomer()
						.getBonus());
				cbBonusPayable.setSelected(srfAccountReceivable.getSelectedCustomer()
						.isBonusPayable());
				txtBonusInterval.setValue(srfAccountReceivable.getSelectedCustomer()
						.getBonusInterval());
			} else {
				txtBonus.setValue(0.0D);
				cbBonusPayable.setSelected(false);
				txtBonusInterval.setValue(0L);
			}
		}

		// With US tax definition, a debtor whose country differs from the customer's makes the
		// country combo editable at access level 0 outside mode 3. Each country check is a
		// separate server call.
		if (isTaxDefinitionUS && (srfAccountReceivable.getSelectedCustomer() != null)
				&& (srfCustomer.getSelectedCustomer() != null)
				&& (srfAccountReceivable.getSelectedCustomer().getID() != srfCustomer
						.getSelectedCustomer().getID())
				&& (getCountryIDForCustomerID(srfAccountReceivable.getSelectedCustomer()
						.getID()) != getCountryIDForCustomerID(srfCustomer
						.getSelectedCustomer().getID()))) {
			cmbCountry.setEnabled((getMode() != 3)
					&& (getAccessLevel() == 0));
		}
	}

	/**
	 * The VAT number is required only when VAT is charged, the checkbox is enabled and
	 * VATNUMBEROBLIGATED is set.
	 */
	protected void actionChargeVat() {
		txtVatNumber.setNotNull(cbChargeVat.isSelected() && cbChargeVat.isEnabled()
				&& settingVatNumberObligated);
		if (hasCustomerCostSpec)
			cbPrintTaxOnAppendix.setSelected(getPrintTaxOnAppendixDefaultValue());
	}

	/**
	 * Rent price, rent choice and locker count are editable only with charge rent selected,
	 * outside inquiry mode, at access level 0, with locker management selected. Unselecting charge
	 * rent also resets the locker count to 0.
	 */
	protected void actionChargeRent() {
		boolean fullAccess =
				(!isInquiryMode() && (getAccessLevel() == 0) && cbLockerManagement
						.isSelected());
		try {
			if (cbChargeRent.isSelected()) {
				txtRentPrice.setEnabled(fullAccess);
				rbChargeRent.setEnabled(fullAccess);
				sfNrBankLockers.setEnabled(fullAccess);
			} else {
				txtRentPrice.setEnabled(false);
				rbChargeRent.setEnabled(false);
				sfNrBankLockers.setEnabled(false);
				sfNrBankLockers.setIntValue(0);
			}
		} catch (NullPointerException e) {
			ExceptionHandler.handleWithLogOnly(e , "NPE is actionChargeRent()");
		}
	}


		


	/**
	 * Service price and choice are editable only when charge service is selected, at access level
	 * 0, with locker management selected and enabled.
	 */
	protected void actionChargeService() {
		boolean isBtnEnabled = (getAccessLevel() == 0) && cbLockerManagement.isSelected() && cbLockerManagement.isEnabled();
		
		try {
			if (cbChargeService.isSelected()) {
				txtServicePrice.setEnabled(isBtnEnabled);
				rbChargeService.setEnabled(isBtnEnabled);
			} else {
				txtServicePrice.setEnabled(false);
				rbChargeService.setEnabled(false);
			}
			
			// In mode 1 the route-list flag follows charge service, so a new customer with service
			// charges is shown on route lists.
			if ((getMode() == 1)) {
				cbShowLockerOnRouteList.setSelected(cbChargeService.isSelected() && isBtnEnabled);
			}
		} catch (NullPointerException npEx){
			ExceptionHandler.handleWithLogOnly(npEx,"NPE is actionChargeService()");
		}
	}

	/**
	 * Returns false, shows an error and re-checks the box when the user clears deposit stock in
	 * mode 2 while a product list entry for this customer still has DEPOSITSTOCKALLOWED Y. In
	 * every other case it returns true.
	 */
	protected boolean actionDepositStock() {

		if ((!useDepositStock) && (!useRentOnStock)) {
			return true;
		}

		if (getMode() != 2) {
			// the check only applies when updating an existing customer
			return true;
		}

		// If the lookup fails, id stays -1 and the change is accepted.
		if (!cbDepositStockAllowed.isSelected()) {
			long id = -1;
			try {
				id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
						"PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID",
						"CUSTOMER_ID", Long.valueOf(initialCustomer.getID()),
						"DEPOSITSTOCKALLOWED", "Y");
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e,res
						.getString("msgNoPLPCStockDeposit"));
			}

			// The first message line depends on the RENTONSTOCK flag; the second is shared.
			if (id>0){
				String mess;
				if (useRentOnStock){
					mess=res.getString("msgRentOnStockAllowed");
				} else {
					mess=res.getString("msgDepositStockAllowed");
				}
				JOptionPane.showMessageDialog(this,
						mess + "\n"
								+ res.getString("msgDepositStockAllowed2"), res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				cbDepositStockAllowed.setSelected(true);
				return false;
			}
		}
		return true;
	}

	/**
	 * Refuses to turn off bulk delivery when the customer's bulk delivery department already has
	 * packing notes. Example: department ID 12 with packing notes gives ok false, an error dialog,
	 * and the box re-checked.
	 */
	protected void actionBulkDeliveryChange() {
		boolean ok = false;
		long bulkDepartmentID = -1;
		try {
			bulkDepartmentID = ProxyAppServer.getInstance().getCustomerMgr()
					.getBulkDeliveryDepartment(initialCustomer.getID());
			
			// Without a bulk department (ID 0 or less) the change is allowed.
			if (bulkDepartmentID > 0) {
				ok = !ProxyAppServer.getInstance().getDeliveryMgr()
						.existsBulkPackingNotes(initialCustomer.getID(),
								bulkDepartmentID);
			} else {
				ok = true;
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// A server failure leaves ok false, so it is refused in the same way.
		if (!ok) {
			JOptionPane.showMessageDialog(this,
					res.getString("msgUseBulkDelivery"), 
					res.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
			cbBulkDelivery.setSelected(true);
		}
	}

	/**
	 * Reopens the non-business days form for the current customer; in mode 3 the form gets access
	 * level 1.
	 */
	protected void actionNonBusinessDays() {
		if (custNonBusinessDaysForm != null) {
			custNonBusinessDaysForm.dispose();
		}
		if (getMode() == 3) {
			custNonBusinessDaysForm = new CustomerNonBusinessDaysForm(
					1, (Customer) getCurrentObject(), this);
		} else {
			custNonBusinessDaysForm = new CustomerNonBusinessDaysForm(
					getAccessLevel(), (Customer) getCurrentObject(), this);
		}
		custNonBusinessDaysForm.setVisible(true);
	}

	/**
	 * Opens the emblem templates dialog for initialCustomer, replacing any earlier instance.
	 */
	protected void actionEmblemTemplates() {
		if (dialog4 != null) {
			dialog4.actionDestroy();
			dialog4.dispose();
		}
		if (isOpenedFromGrid()) {
			dialog4 = new CustomerEmblemTemplatesDialog(
					(Frame) getParentDataEntryForm(), initialCustomer, this);
		} else {
			dialog4 = new CustomerEmblemTemplatesDialog(MainFrame.getInstance(),
					initialCustomer, this);
		}
		dialog4.setVisible(true);
		dialog4.requestFocus();
	}

	
	/**
	 * Opens the temporary rent stop dialog with the form's access level, replacing any earlier
	 * instance; failures are handled here.
	 */
	protected void actionTemporaryRentStop() {
			try {
				if (dialogTemporaryRentStop != null) {
					dialogTemporaryRentStop.actionDestroy();
					dialogTemporaryRentStop.dispose();
				}
				if (isOpenedFromGrid()) {
					dialogTemporaryRentStop = new TemporaryGarmentRentStopDialog(
							getAccessLevel(), (Frame) getParentDataEntryForm(), initialCustomer);
				} else {
					dialogTemporaryRentStop = new TemporaryGarmentRentStopDialog(getAccessLevel(), MainFrame.getInstance(),
							initialCustomer);
				}
				dialogTemporaryRentStop.setVisible(true);
				dialogTemporaryRentStop.requestFocus();
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
	}

	/**
	 * Loads the customer's efficiency check from the server, or creates a new one tied to
	 * initialCustomer when none exists, and opens the dialog with the current mode.
	 */
	protected void actionDeliveryEfficiencyCheck() {

		CustomerEfficiencyCheck customerEfficiencyCheck = null;
		try {
			customerEfficiencyCheck = ProxyAppServer.getInstance()
					.getCustomerMgr().getCustomerEfficiencyCheck(
							initialCustomer.getID());

			if (customerEfficiencyCheck == null) {
				customerEfficiencyCheck = new CustomerEfficiencyCheck(
						initialCustomer.getID());
				customerEfficiencyCheck.setCustomer(initialCustomer);
			}

		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			if (deliveryEfficiencyCheckDialog != null) {
				deliveryEfficiencyCheckDialog.actionDestroy();
				deliveryEfficiencyCheckDialog.dispose();
			}
			if (isOpenedFromGrid()) {
				deliveryEfficiencyCheckDialog = new CustomerDeliveryEfficiencyCheckDialog(
						getAccessLevel(), this,
						(Frame) getParentDataEntryForm(), customerEfficiencyCheck, getMode());
			} else {
				deliveryEfficiencyCheckDialog = new CustomerDeliveryEfficiencyCheckDialog(
						getAccessLevel(), this, MainFrame.getInstance(),
						customerEfficiencyCheck, getMode());
			}
			deliveryEfficiencyCheckDialog.setVisible(true);
			deliveryEfficiencyCheckDialog.requestFocus();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Opens the delivery points dialog with the current customer and the deliveryPoints list,
	 * replacing any earlier instance.
	 */
	protected void actionDeliveryPoints() {
		if (dialog5 != null) {
			dialog5.actionDestroy();
			dialog5.dispose();
		}
		if (isOpenedFromGrid()) {
			dialog5 = new CustomerDeliveryPointsDialog(
					(Frame) getParentDataEntryForm(),
					(Customer) getCurrentObject(), this, deliveryPoints);
		} else {
			dialog5 = new CustomerDeliveryPointsDialog(MainFrame.getInstance(),
					(Customer) getCurrentObject(), this, deliveryPoints);
		}
		dialog5.setVisible(true);
		dialog5.requestFocus();
	}

		
	/**
	 * Always destroys the previous dialog first, so only one container recording dialog exists at
	 * a time.
	 */
	protected void actionOpenDialogContainerRecording(){
		
		try {			
			destroyDialogContainerRecording();
			
			if (isOpenedFromGrid()) {
				dialogContainerRecording = new ContainerRecordingDialog(getAccessLevel(), 
							this, (Frame) getParentDataEntryForm(), initialCustomer, getMode());
			} else {
				dialogContainerRecording = new ContainerRecordingDialog(getAccessLevel(), 
							this, MainFrame.getInstance(), initialCustomer, getMode());
			}
			dialogContainerRecording.setVisible(true);
			dialogContainerRecording.requestFocus();
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		
	}

	
	/**
	 * Destroys, disposes and forgets the dialog; with no dialog open it does nothing.
	 */
	protected void destroyDialogContainerRecording (){
		if (dialogContainerRecording != null) {
			dialogContainerRecording.actionDestroy();
			dialogContainerRecording.dispose();
			dialogContainerRecording = null;
		}
		
	}

	
	/**
	 * Does nothing without a selected country. Otherwise it gets the country's mask and writes it
	 * into phone and fax only when those are empty, a single question mark or already equal to the
	 * mask.
	 */
	protected void setPhoneFax () {
		if (cmbCountry.getSelectedItem() == null) {
			return;
		}
		
		phoneFaxMask = determineMask(((Country) cmbCountry.getSelectedItem()).getID());
		
		if ((phoneFaxMask != null) && ! phoneFaxMask.equals("")) {
			if ( (txtPhone.getText().equals("")) || (txtPhone.getText().equals("?")) || (txtPhone.getText().equals(phoneFaxMask))) {
				txtPhone.setText(phoneFaxMask);
				txtPhone.setForeground(ABSStyleProperties.NEW_RED_COLOR);
			}
			if ( (txtFax.getText().equals("")) || (txtFax.getText().equals("?")) || (txtFax.getText().equals(phoneFaxMask))) {
				// The fax mask is shown in black, unlike the phone mask.
				txtFax.setText(phoneFaxMask);
				txtFax.setForeground(Color.black);
			}
		}
	}

		
	/**
	 * Returns the mask for a country. A repeated call for lastCountryID returns the cached value
	 * without a server call.
	 */
	protected String determineMask(long countryID) {
		if (lastCountryID == countryID) {
			return phoneFaxMask;
		}
		// the national mask is used only for the plant's own country and when no national prefix is required
		if (((usePhoneFaxMask == 1) ||
				(usePhoneFaxMask == 2)) && (hasPhoneFaxValidation)) {
			useNationalMask = false;
			if (countryID == ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().getID()) {
				useNationalMask = true;
				if (useNationalPrefix) {
					useNationalMask = false;
				}
			}
			// With SHOWPHONEFAXMASK off, the mask is not looked up, so the previous mask is
			// returned and cached for the new country.
			if (showPhoneMask) {
				try {
					//get national and international mask by the country
					pfdList = ProxyAppServer.getInstance().getCustomerMgr().getDefaultPhoneFaxDefinition(countryID);
					if ((pfdList != null) && (pfdList.size() > 0)) {
						PhoneFaxDefinition pfd = (PhoneFaxDefinition) pfdList.get(0);
						// Example: the plant's own country with no national prefix gets the
						// national mask; any other country, or a required national prefix, gets
						// the international one. An empty definition list gives an empty mask.
						phoneFaxMask = useNationalMask ? pfd.getNationalPhoneNoMask() : pfd.getInternationalPhoneMask();
					} else {
						phoneFaxMask = "";
					}
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}
		}
		// The country is recorded even when no lookup ran, so the next call for it returns at
		// once.
		lastCountryID = countryID;
		return phoneFaxMask;
	}

	
	/////////////BEGIN///////////contact person////////////////////////
	
	protected void actionContactPersons() {		
		// The previous contact persons dialog is destroyed and set to null before a new one is
		// built.
		if (dialog6 != null) {
			dialog6.actionDestroy();
			dialog6.dispose();
			dialog6 = null;
		}
		
		// A mask is computed only when the cached mask is an empty string. The selected country is
		// used first, then the customer's stored country.
		if ((phoneFaxMask != null) && phoneFaxMask.equals("")) {
			if (cmbCountry.getSelectedItem() != null) {
				determineMask(((Country) cmbCountry.getSelectedItem()).getID());
			} else {
				if ((srfCustomer.getSelectedCustomer() != null) && (srfCustomer.getSelectedCustomer().getCountry() != null)) {
					determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
				}
			}
		}
		
		if (isOpenedFromGrid()) {
			dialog6 = new CustomerContactPersonsDialog(
					(Frame) getParentDataEntryForm(),
					(Customer) getCurrentObject(), this, contactPersons, 
					phoneFaxMask, pfdList, useNationalMask);
		} else {
			// The owner is the parent form when it is a Frame, and MainFrame otherwise.
			dialog6 = new CustomerContactPersonsDialog(
					getParentDataEntryForm() instanceof Frame ? (Frame)getParentDataEntryForm() :
					MainFrame.getInstance(),
					(Customer) getCurrentObject(), this, contactPersons, 
					phoneFaxMask, pfdList, useNationalMask);
		}
		// Remembered so that setContactPersons can tell whether the statement contact person
		// changed.
		previousCp = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
		dialog6.setVisible(true);
		dialog6.requestFocus();
	}

	/**
	 * Stores the list from the contact person dialog. It then refreshes the statement contact
	 * person combo, except in mode 3, without activated billing info, or when settingBillingTab is
	 * 0 or less.
	 */
	public void setContactPersons(ArrayList<ContactPerson> cps) {
		
		// Captured before anything changes, so an unchanged form can be reset to unchanged at the
		// end.
		boolean firstSomethingChanged = isSomethingChanged();
		contactPersons = cps;

		if( getMode()==3){
			return;
		}

		if(!customerBillingInfoActivated){
			return;
		}
		if((settingBillingTab<=0) ){
			return;
		}	
		ContactPerson cp = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
		
		// In mode 1, each person's ID is overwritten with its contact person number before the
		// combo is refreshed.
		if (getMode() == 1) {
			Iterator it = cps.iterator();
			while (it.hasNext()) {
				ContactPerson obj = (ContactPerson) it.next();
				obj.setID(obj.getContactPersonNumber());
			}
		}
		// The earlier selection is reselected when there was one, and cleared otherwise.
		cmbStatementContactPerson.refresh(cps, true);
		if (cp!=null){
			if((getMode() != 3) && (getAccessLevel() != 1)){
				cmbStatementContactPerson.setEnabled(true);
			}
			cmbStatementContactPerson.refreshExtraObjectAndSelect(cp);
		} else {
			cmbStatementContactPerson.setSelectedItem(null);
		}
		// An empty combo is disabled; a filled one is enabled outside mode 3.
		if (cmbStatementContactPerson.getModel().getSize()==0){
			cmbStatementContactPerson.setEnabled(false);
		}else if (getMode() != 3){
			cmbStatementContactPerson.setEnabled(true);
		}
		// When the selection has the same ID as before the dialog and the form was unchanged
		// before this call, the changed flag is reset to false.
		if ((previousCp==null) || (cp==null) || (previousCp.getID()!=cp.getID())){
			//ok
		}else {
			if (!firstSomethingChanged){
				setSomethingChanged(false);
			}
		}
	}

	
	public ArrayList getContactPersons() {
		return contactPersons;
	}

	
	/**
	 * Returns only the active persons; a null list yields an empty list.
	 */
	public ArrayList<ContactPerson> getActiveContactPersons() {
		ArrayList<ContactPerson> list = new ArrayList<ContactPerson>();
		
		for (int i = 0; (contactPersons != null) && (i < contactPersons.size()); i++) {
			ContactPerson person = (ContactPerson) contactPersons.get(i);
			if (person.isActive()) {
				list.add(person);
			}
		}
		
		return list;
	}

	
	/**
	 * Asks for confirmation; on anything other than yes, focus returns to the customer name and
	 * nothing changes.
	 */
	protected void actionResetLastExportDate() {
		int op = JOptionPane.showConfirmDialog(this,
				res.getString("askResetLastExportDate"), 
				res.getString("msgQuestion"),
				JOptionPane.YES_NO_OPTION);
		if (op != JOptionPane.YES_OPTION) {
			((JCustomer)this).restoreFocusOnCustomerName();
			return;
		}
		
		txtLastExportDate.setDate(null);
		setSomethingChanged(true);
	}

	
	/////////////END///////////contact person////////////////////////

	/// contracts of the customer and their grid ////
	
	protected void actionContractCustomer() {
		// Opens the contract customer dialog with the contract usage setting and its fixed flag,
		// replacing any earlier instance; inactive contracts are shown in colour.
		if (contractCustDialog != null) {
			contractCustDialog.actionDestroy();
			contractCustDialog.dispose();
		}
		
		if (isOpenedFromGrid()) {
			contractCustDialog = new ContractCustomerDialog(
					(Frame) getParentDataEntryForm(),
					(Customer) getCurrentObject(), this, contracts, settingContractUsage,fixedSettingContractUsage);
			contractCustDialog.setUseColorForInactive(true);
		} else {
			contractCustDialog = new ContractCustomerDialog(
					MainFrame.getInstance(),
					(Customer) getCurrentObject(), this, contracts,settingContractUsage,fixedSettingContractUsage);
			contractCustDialog.setUseColorForInactive(true);
		}
		contractCustDialog.setVisible(true);
		contractCustDialog.requestFocus();
		
	}

	/**
	 * Opens the customer contracts dialog with the contracts list, replacing any earlier instance;
	 * inactive contracts are shown in colour.
	 */
	protected void actionContracts() {
		if (dialog7 != null) {
			dialog7.actionDestroy();
			dialog7.dispose();
		}
		
		if (isOpenedFromGrid()) {
			dialog7 = new CustomerContractsDialog(
					(Frame) getParentDataEntryForm(),
					(Customer) getCurrentObject(), this, contracts);
			dialog7.setUseColorForInactive(true);
		} else {
			dialog7 = new CustomerContractsDialog(
					MainFrame.getInstance(),
					(Customer) getCurrentObject(), this, contracts);
			dialog7.setUseColorForInactive(true);
		}
		dialog7.setVisible(true);
		dialog7.requestFocus();
	}

	/**
	 * Stores the list returned by the contracts dialogs.
	 */
	public void setContracts(ArrayList co) {
		contracts = co;
	}

	
	/// end of the customer contracts code ////	
	
	protected void actionSpecialCharge() {
		// Opens the special charges dialog with customerSpecialCharges, replacing any earlier
		// instance.
		if (dialog1 != null) {dialog1.actionDestroy(); dialog1.dispose();}
		if (isOpenedFromGrid())	{
			dialog1 = new CustomerSpecialChargesDialog((Frame) getParentDataEntryForm(), this, customerSpecialCharges);
		} else {
  		dialog1 = new CustomerSpecialChargesDialog(MainFrame.getInstance(), this, customerSpecialCharges);
		}
		dialog1.setVisible(true);
		dialog1.requestFocus();
	}

	/**
	 * An invoice comment dialog with unsaved changes is shown again. Otherwise a new one is built
	 * for the given type, disposing the old one.
	 */
	protected void actionInvoiceComment(int type) {
		if(dialog2 != null && dialog2.isSomethingModified()) {
			dialog2.setVisible(true);
			dialog2.requestFocus();
			return;
		}
		
		if(dialog2 != null) {dialog2.dispose();}
		if (isOpenedFromGrid())	{
			dialog2 = new CustomerBillingCommentDialog((Frame) getParentDataEntryForm(), this,type);
		} else {
  		dialog2 = new CustomerBillingCommentDialog(MainFrame.getInstance(), this,type);
		}
		dialog2.setVisible(true);
		dialog2.requestFocus();
	}

	/**
	 * Same reuse rule as actionInvoiceComment, applied to the statement comment dialog.
	 */
	protected void actionStatementComment(int type) {
		if(dialog3 != null && dialog3.isSomethingModified()){
			dialog3.setVisible(true);
			dialog3.requestFocus();
			return;
		}
		
		if(dialog3 != null) {
			dialog3.dispose();
		}
		if (isOpenedFromGrid())	{
			dialog3 = new CustomerBillingCommentDialog((Frame) getParentDataEntryForm(), this,type);
		} else {
  		dialog3 = new CustomerBillingCommentDialog(MainFrame.getInstance(), this,type);
		}
		// The dialog is read-only without activated billing info. For type 2 it is also read-only
		// when the statement comment button has access level 1 or higher (any level above -1
		// except 0).
		if(!customerBillingInfoActivated){
			dialog3.setAccessDisabled();
		}
		else if(type == 2){
			if(btnCommentOnStatement.getAccessLevel() > -1 &&
			   btnCommentOnStatement.getAccessLevel() != 0){	
				dialog3.setAccessDisabled();
			}
		}
		dialog3.setVisible(true);
		dialog3.requestFocus();
	}

	
	/**
	 * Opens a frame with the customer's activities table, parented to this form and centred on the
	 * parent frame.
	 */
	protected void actionCustomerActivities() { 		 			
		CustomerActivitiesTable table = new CustomerActivitiesTable(customerActivitiesFrame);
		customerActivitiesFrame = new MyJFrame(this,res.getString("CustomerActivities_Text"),table,this);
		customerActivitiesFrame.setIconImage(MainFrame.getInstance().getIconImage());
		JPanel contentPane = (JPanel) customerActivitiesFrame.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
		contentPane.setLayout(new BorderLayout());
		int accessLevel = getAccessLevel(); 
		
		// Access level 0 is lowered to 1 outside mode 2; the code elsewhere treats level 1 as read
		// only, so the table is editable only in mode 2.
		if(0 == accessLevel && getMode() != 2) {
			accessLevel = 1;
		}
		
		table.setAccessLevel(accessLevel);
		contentPane.add(table);		
		customerActivitiesFrame.pack();
		customerActivitiesFrame.setLocationRelativeTo(getParentFrame());
		customerActivitiesFrame.setVisible(true);    
		// The customer is set after the frame is visible, so the table loads while it is already
		// on screen.
		table.setCustomer((Customer)getObject());
	}

    /**
     * Selecting not-registered-out clears and disables sticker, wash list, presort and bulk
     * outscan, plus sort-per (without LAUNDRYTECHNIX) and residential outscan sort. Clearing it
     * re-enables them at access level 0 outside mode 3, with presort also requiring its setting
     * not to be fixed.
     */
    protected void actionNotRegisteredOut() {
        if (cbNotRegisteredOut.isSelected()) {
            cbPrintSticker.setSelected(false);
            cbPrintSticker.setEnabled(false);
            cbPrintWashList.setSelected(false);
            cbPrintWashList.setEnabled(false);
            cbPresortCustomer.setSelected(false);
            cbPresortCustomer.setEnabled(false);
            cbOutscanBulk.setSelected(false);
            cbOutscanBulk.setEnabled(false);
            if (!useLAUNDRYTECHNIX) {
                cmbSortPer.setSelectedOption(0);
                cmbSortPer.setEnabled(false);
            }
            cmbOutScanSortForResidential.setSelectedOption(0);
            cmbOutScanSortForResidential.setEnabled(false);
        } else {
            boolean fullAccess = this.getAccessLevel() == 0;
            boolean inquryMode = this.getMode() == 3;

            boolean enabled = !inquryMode && fullAccess;

            cbPrintSticker.setEnabled(enabled);
            cbPrintWashList.setEnabled(enabled);
            cbPresortCustomer.setEnabled(enabled && !fixedSettingPresortAllowed);
            cbOutscanBulk.setEnabled(enabled);
            if (!useLAUNDRYTECHNIX) {
                cmbSortPer.setEnabled(enabled);
            }
            cmbOutScanSortForResidential.setEnabled(enabled);
        }
        // The print option combo depends on this flag, so it is refreshed last.
        this.actionInscanRb();
    }

    /**
     * Bulk outscan affects which client delivery note options are offered, so only that combo is
     * refreshed.
     */
    protected void outscanBulk() {
        this.actionInscanRb();
    }

    /**
     * Recomputes which client delivery note options are visible and keeps the selection if it is
     * still offered.
     */
    protected void actionInscanRb() {
        int inscanBulkAllowed = 0;
        if (cbInscan.isSelected()) {
            inscanBulkAllowed = rbInscan.getSelectedValue();
        }
        boolean outscanBulk = cbOutscanBulk.isSelected();
        boolean notRegisteredOut = cbNotRegisteredOut.isSelected();

        int selOption = cmbPrintClientDeliveryNote.getSelectedOption();

        // Example: inscan selected with type 2, no bulk outscan and not not-registered-out shows
        // options 1 to 5. With inscan off, only options 1 and 4 remain, and with
        // not-registered-out also set, none of the options 1 to 5 remains.
        cmbPrintClientDeliveryNote.setOptionVisible(2, inscanBulkAllowed!=0);
        cmbPrintClientDeliveryNote.setOptionVisible(3, inscanBulkAllowed==2);
        cmbPrintClientDeliveryNote.setOptionVisible(5, inscanBulkAllowed==2 && !outscanBulk && !notRegisteredOut);
        cmbPrintClientDeliveryNote.setOptionVisible(4, !outscanBulk && !notRegisteredOut);
        cmbPrintClientDeliveryNote.setOptionVisible(1, !notRegisteredOut);

        // If the old option is now hidden, the first entry is selected.
        cmbPrintClientDeliveryNote.setSelectedOption(selOption);
        if (cmbPrintClientDeliveryNote.getSelectedIndex()<0) {
            cmbPrintClientDeliveryNote.setSelectedIndex(0);
        }
    }

    protected void actionInscan() {
        // The inscan type is editable when inscan is selected and either the inscan checkbox is
        // enabled, or clients are invoiced on basis 1 with a positive, non-fixed
        // INSCANBULKALLOWED.
        rbInscan.setEnabled((cbInscan.isEnabled()||
                (clientInvoicedBasedOn==1 && (settingInscanBulkAllowed>0) && !fixedSettingInscanBulkAllowed))
                && cbInscan.isSelected());
        // Without inscan, items are always accepted with return value 2, and the received quantity
        // and not-registered-out flags are cleared and locked.
        if (!cbInscan.isSelected()) {
            cbAcceptItems.setSelected(true);
            cbAcceptItems.setEnabled(false);
            rbReturn.setSelectedValue(2);
            rbReturn.setEnabled(false);
            cbShowQtyReceived.setSelected(false);
            cbShowQtyReceived.setEnabled(false);
            cbNotRegisteredOut.setSelected(false);
            cbNotRegisteredOut.setEnabled(false);
            cbAcceptItemsInactive.setSelected(true);
            cbAcceptItemsInactive.setEnabled(false);
        } else {
            // mode 3 is the read-only (inquiry) mode
            cbAcceptItems.setEnabled(!fixedSettingAcceptOtherClient && getMode() != 3);
            cbShowQtyReceived.setEnabled(cbInscan.isEnabled());
            actionAcceptItems();
            cbNotRegisteredOut.setSelected(settingOutRegistration==1);
            cbNotRegisteredOut.setEnabled(getMode()!= 3);
        }
        // Order matters here: not-registered-out and client settings are refreshed first, and
        // actionInscanRb, which reads them, runs last.
        this.actionNotRegisteredOut();
        this.actionCustomerClients();

        if (useLAUNDRYTECHNIX) {
            // For LAUNDRYTECHNIX, the sorting methods are reloaded with 0 when inscan is on and -1
            // when it is off.
            cmbLtxSortingMethod.refresh(cbInscan.isSelected()?0:-1);
        }

        actionInscanRb();
    }

    /**
     * Return options are editable only while accept items is enabled and selected.
     */
    protected void actionAcceptItems() {
        rbReturn.setEnabled(cbAcceptItems.isEnabled() && cbAcceptItems.isSelected());
    }

    /**
     * Inactive return options require the checkbox to be visible, enabled and selected; button 2
     * also needs special clients setting 1, 2, 4 or 5.
     */
    protected void actionAcceptItemsInactive() {
        rbReturnInactive.setEnabled(cbAcceptItemsInactive.isVisible() && cbAcceptItemsInactive.isEnabled() && cbAcceptItemsInactive.isSelected());
        rbReturnInactive.getRBButton(2).setEnabled(rbReturnInactive.isEnabled() &&
                (settingSpecialClients == 1 || settingSpecialClients == 2 || settingSpecialClients == 4 || settingSpecialClients == 5));
    }

    /**
     * True only when the parent form is one of the two CustomerDialog classes. The action methods
     * then use that form as the dialog owner instead of MainFrame.
     */
    protected boolean isOpenedFromGrid() {
        if (this.getParentDataEntryForm()==null) {
            return false;
        } else {
            return this.getParentDataEntryForm().getClass().equals(CustomerTable.CustomerDialog.class) || this.getParentDataEntryForm().getClass().equals(Erp_I_CustomerTable.CustomerDialog.class);
        }
    }

    /**
     * Opens the client delivery note remarks dialog with clientDelNoteRemarks, replacing any
     * earlier instance.
     */
    protected void actionRemarksOnClientDeliveryNote() {
        if (custClientDelNoteRemarkDialog!=null) {
            custClientDelNoteRemarkDialog.actionDestroy();
            custClientDelNoteRemarkDialog.dispose();
        }

        if (isOpenedFromGrid()) {
            custClientDelNoteRemarkDialog = new CustomerClientDelNoteRemarksDialog((Frame)this.getParentDataEntryForm(),(Customer)this.getCurrentObject(), this, clientDelNoteRemarks);
        } else {
            custClientDelNoteRemarkDialog = new CustomerClientDelNoteRemarksDialog(MainFrame.getInstance(),(Customer)this.getCurrentObject(), this, clientDelNoteRemarks);
        }

        custClientDelNoteRemarkDialog.setVisible(true);
        custClientDelNoteRemarkDialog.requestFocus();
    }

    /**
     * With FAKT and all four components present, the repair specification is enabled only when
     * REPAIRSPECIFONINVOICE is used as a default, a repair charge is selected and variable
     * services are not allowed.
     */
    protected void actionChargeRepairsSelected() {

        if ((useFakt) && (cmbRepairSpecifOnInvoice!=null) && (cbChargeRepairs!=null) && (cbChargeRepairsCOG!=null) && (cbAllowVariable!=null)) {

            cmbRepairSpecifOnInvoice.setEnabled(isDefaultValue2 && (cbChargeRepairs.isSelected() || cbChargeRepairsCOG.isSelected()) && !cbAllowVariable.isSelected());

        }

    }

    /**
     * Each allow checkbox enables and, when unselected, unchecks its charge checkbox. The repair
     * specification is then refreshed and empty grades get defaults.
     */
    protected void actionAllowSelected() {


        cbChargeRepairs.setEnabled(cbAllow.isSelected() && cbAllow.isEnabled());
        if (!cbAllow.isSelected()) {
            cbChargeRepairs.setSelected(false);
        }
        cbChargeRepairsCOG.setEnabled(cbAllowCOG.isSelected() && cbAllowCOG.isEnabled());
        if (!cbAllowCOG.isSelected()) {
            cbChargeRepairsCOG.setSelected(false);
        }

        if (hasVariableServices) {
            cbChargeVariableServices.setEnabled(cbAllowVariable.isSelected() && cbAllowVariable.isEnabled());
            if (!cbAllowVariable.isSelected()) {
                cbChargeVariableServices.setSelected(false);
            }
        }
        
        actionChargeRepairsSelected();

        // Empty grades get defaults: the priority-1 grade for first issue, and the combo's own
        // default for the later grade.
        if (cmbFirstIssueGrade.getSelectedItem() == null) {
            cmbFirstIssueGrade.setSelectedItemByID(qualityGradePriority1.getID());
        }

        if (cmbQualityGrade.getSelectedItem() == null) {
            cmbQualityGrade.setDefaultQualityGrade();
        }
    }

    /**
     * With variable services allowed, FAKT resets the repair specification to index 0; otherwise
     * it keeps the current index.
     */
    protected void actionAllowSelectedVariable() {
        if (hasVariableServices) {
            cbChargeVariableServices.setEnabled(cbAllowVariable.isSelected() && cbAllowVariable.isEnabled());
            if (!cbAllowVariable.isSelected()) {
                cbChargeVariableServices.setSelected(false);
            }
        }
        if (useFakt) {
            actionChargeRepairsSelected();
            cmbRepairSpecifOnInvoice.setSelectedIndex(cbAllowVariable.isSelected()?0:cmbRepairSpecifOnInvoice.getSelectedIndex());
        }
    }

    /**
     * Only with useExtendedCodeUniqueCog. The COG restriction is editable when lockers are
     * enabled, unique coding is selected, the setting is not fixed and a COG price table exists;
     * clearing unique coding unchecks it.
     */
    protected void actionCodeUniquely() {
        if (!useExtendedCodeUniqueCog) {
            return;
        }

        cbCogAllowedOnlyPlpc.setEnabled(cbLockerManagement.isEnabled() && cbCodeUniquely.isSelected() && !fixedSettingCogAllowOnlyPlpcExt && priceCogTableDefined);
        if (!cbCodeUniquely.isSelected()) {
            cbCogAllowedOnlyPlpc.setSelected(false);
        }
    }

    /**
     * Returns the default for printing tax on the appendix and, as a side effect, sets the
     * checkbox's enabled state.
     */
    protected boolean getPrintTaxOnAppendixDefaultValue() {

        boolean defaultPrintTaxValue = false;
        boolean settingPrintTaxOnAppendix, settingPrintTaxOnAppendixFixed;
        // Without customer cost specifications, the default is simply whether the stored customer
        // is taxable.
        if (!hasCustomerCostSpec) {
            defaultPrintTaxValue = this.initialCustomer.isTaxable();
        } else {
            // Taxable means VAT charged with settingBillingTab 1, and tax value 1 otherwise. Not
            // taxable gives false and disables the box; taxable takes PRINTTAXONAPPENDIX and
            // enables the box unless that setting is fixed.
            boolean taxable = settingBillingTab == 1 ? cbChargeVat.isSelected() : rbTax.getSelectedValue() == 1;
            if (!taxable) {
                defaultPrintTaxValue = false;
                cbPrintTaxOnAppendix.setEnabled(false);
            } else {
                settingPrintTaxOnAppendix = ProxyAppServer.getInstance().getBooleanSettingValue("PRINTTAXONAPPENDIX");
                settingPrintTaxOnAppendixFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("PRINTTAXONAPPENDIX");
                cbPrintTaxOnAppendix.setEnabled((settingBillingTab == 1 ? cbChargeVat.isEnabled() : rbTax.isEnabled()) && !settingPrintTaxOnAppendixFixed);
                defaultPrintTaxValue = settingPrintTaxOnAppendix;
            }
        }
        return defaultPrintTaxValue;
    }

    /**
     * Limits the emblem specification options to those that fit rent specification nr, and keeps
     * the earlier choice when possible.
     */
    protected void refreshByRentSpecification(int nr) {
        int prevOption = cmbEmblemSpecification.getSelectedOption();
        // An empty choice (0) falls back to the stored customer's emblem specification.
        if (prevOption==0 && initialCustomer!=null) {
            prevOption = initialCustomer.getEmblemSpecification();
        }
        cmbEmblemSpecification.setOptionVisible(1, false);
        cmbEmblemSpecification.setOptionVisible(2, false);
        cmbEmblemSpecification.setOptionVisible(3, false);
        cmbEmblemSpecification.setOptionVisible(4, false);
        // Example: nr 2 shows options 1 and 2 and selects 1; nr 5 shows options 3 and 4 and
        // selects 3; any other nr hides options 1 to 4.
        if (nr==1 || nr==2 || nr==3) {
            cmbEmblemSpecification.setOptionVisible(1, true);
            cmbEmblemSpecification.setOptionVisible(2, true);
            cmbEmblemSpecification.setSelectedOption(1);
        } else if (nr==4 || nr==5 || nr==6 || nr==7) {
            cmbEmblemSpecification.setOptionVisible(3, true);
            cmbEmblemSpecification.setOptionVisible(4, true);
            cmbEmblemSpecification.setSelectedOption(3);
        }

        // A previous choice above 0 is reselected. If it is hidden and nothing stays selected, the
        // fallback below applies.
        if (prevOption>0) {
            cmbEmblemSpecification.setSelectedOption(prevOption);
        }

        // Fallback order: EMBLEMSPECIFICATION first, then the first entry.
        if (cmbEmblemSpecification.getSelectedItem()==null) {
            cmbEmblemSpecification.setSelectedOption(settingEmblemSpecification);
            if (cmbEmblemSpecification.getSelectedItem()==null) {
                cmbEmblemSpecification.setSelectedIndex(0);
            }
        }
    }

    /**
     * Applies only in mode 1 or 4: it sets rent and emblem specifications and their default
     * options from system settings.
     */
    protected void setRentAndEmblemSpecificationValuesFromSystemSettings() {
        if (this.getMode() != 1 && this.getMode() != 4) {
            return;
        }

        // A frequency is non-direct when the selected frequency ID is not 0 (billing tab 1), or
        // when rbFrequency is not 1 (billing tab 2). Billing tab 1 selects the default frequency
        // first when none is chosen.
        boolean noDirectFrequency = false;
        if (settingBillingTab == 1) {
            if (cmbInvoiceFrequency.getSelectedItem()==null) {
                cmbInvoiceFrequency.setDefaultFrequency();
            }

            noDirectFrequency = cmbInvoiceFrequency.getSelectedItem() != null ? ((InvoiceFrequency) cmbInvoiceFrequency.getSelectedItem()).getID()!=0L : false;
        } else if (settingBillingTab == 2) {
            noDirectFrequency = rbFrequency.getSelectedValue() != 1;
        }

        // A non-direct frequency forces rent specification 4; otherwise GARMENTRENTSPECIFICATION
        // applies, with the first entry as fallback.
        if (noDirectFrequency) {
            cmbRentSpecification.setSelectedOption(4);
            cmbRentSpecification.setDefaultOptionValue(4);
        } else {
            cmbRentSpecification.setSelectedOption(settingRentSpecification);
            cmbRentSpecification.setDefaultOptionValue(settingRentSpecification);
        }

        if (cmbRentSpecification.getSelectedItem()==null) {
            cmbRentSpecification.setSelectedIndex(0);
        }

        if (cmbRentSpecification.getSelectedItem()!=null) {
            refreshByRentSpecification(cmbRentSpecification.getSelectedOption());
        } else {
            refreshByRentSpecification(0);
        }

        // Emblem specification then comes from PREPEMBLEMSPECIFICATION, falling back to option 2
        // and then to the first entry.
        cmbEmblemSpecification.setSelectedOption(settingEmblemSpecification);
        cmbEmblemSpecification.setDefaultOptionValue(settingEmblemSpecification);

        if (cmbEmblemSpecification.getSelectedItem()==null) {
            cmbEmblemSpecification.setSelectedOption(2);
            if (cmbEmblemSpecification.getSelectedItem()==null) {
                cmbEmblemSpecification.setSelectedIndex(0);
            }
        }
    }

    /**
     * Sets which rent specification options are visible for a mode and frequency type, reselects
     * the previous option, and then reapplies the system defaults.
     */
    protected void refreshRentSpecificationComboModel(int mode, boolean noDirectFrequency) {

        int prevOp = cmbRentSpecification.getSelectedOption();

        if (!noDirectFrequency) {
            // Direct frequency: mode 3 shows all seven options. Other modes show only those whose
            // setting flag is set, with option 7 also hidden during an active settlement.
            if (mode == 3) {
                cmbRentSpecification.setOptionVisible(1, true);
                cmbRentSpecification.setOptionVisible(2, true);
                cmbRentSpecification.setOptionVisible(3, true);
                cmbRentSpecification.setOptionVisible(4, true);
                cmbRentSpecification.setOptionVisible(5, true);
                cmbRentSpecification.setOptionVisible(6, true);
                cmbRentSpecification.setOptionVisible(7, true);
            } else {
                cmbRentSpecification.setOptionVisible(1, false);
                cmbRentSpecification.setOptionVisible(2, false);
                cmbRentSpecification.setOptionVisible(3, false);
                cmbRentSpecification.setOptionVisible(4, false);
                cmbRentSpecification.setOptionVisible(5, false);
                cmbRentSpecification.setOptionVisible(6, false);
                cmbRentSpecification.setOptionVisible(7, false);

                if (setting1) {
                    cmbRentSpecification.setOptionVisible(1, true);
                }
                if (setting2) {
                    cmbRentSpecification.setOptionVisible(2, true);
                }
                if (setting3) {
                    cmbRentSpecification.setOptionVisible(3, true);
                }
                if (setting4) {
                    cmbRentSpecification.setOptionVisible(4, true);
                }
                if (setting5) {
                    cmbRentSpecification.setOptionVisible(5, true);
                }
                if (setting6) {
                    cmbRentSpecification.setOptionVisible(6, true);
                }
                if (setting7) {
                    cmbRentSpecification.setOptionVisible(7, !settlementActive);
                }
            }

            // In mode 1 with no rent setting at all, option 1 is shown so the combo is never
            // empty.
            if (mode == 1) {
                if (!setting1 && !setting2 && !setting3 && !setting4 && !setting5 && !setting6 && !setting7) {
                    cmbRentSpecification.setOptionVisible(1, true);
                }
            }
        } else {
            // Non-direct frequency always offers option 4. Options 1, 6 and 7 follow their
            // settings, or are shown in mode 3.
            cmbRentSpecification.setOptionVisible(1, setting1 || mode == 3);
            cmbRentSpecification.setOptionVisible(2, false);
            cmbRentSpecification.setOptionVisible(3, false);
            cmbRentSpecification.setOptionVisible(4, true);
            cmbRentSpecification.setOptionVisible(5, false);
            cmbRentSpecification.setOptionVisible(6, setting6 || mode == 3);
            cmbRentSpecification.setOptionVisible(7, setting7 && !settlementActive || mode== 3);
        }

        if (!noDirectFrequency) {
            cmbRentSpecification.setOptionVisible(4, true);
        }

        // The previous option is forced visible again, except option 7 during an active
        // settlement, so the current value survives the refresh.
        cmbRentSpecification.setOptionVisible(prevOp, prevOp !=7 ? true : !settlementActive);
        cmbRentSpecification.setSelectedOption(prevOp);

        setRentAndEmblemSpecificationValuesFromSystemSettings();

    }

    /**
     * Reacts to a new invoice frequency in the second billing layout: it updates the cluster
     * combo, the rent specification options and the cluster requirement.
     */
    protected void actionInvoiceFrequencyUS() {

        Object prevCluster = null;
        if (cmbCluster != null) {
            prevCluster = cmbCluster.getSelectedItem();
        }

        long id = -1;
        // Radio value 1 means a direct frequency with ID 0; otherwise the ID comes from the combo,
        // and stays -1 when the combo is empty.
        if (rbFrequency.getSelectedValue() == 1) {
            id = 0;
        }
        if ((id == -1) && (cmbInvoiceFrequency.getSelectedItem()!=null)) {
            id = ((InvoiceFrequency) cmbInvoiceFrequency.getSelectedItem()).getID();
        }

        // A non-direct frequency (including -1) reloads clusters for it and defaults the rent
        // specification to option 4 when nothing is selected.
        if (id != 0) {

            if (cmbCluster != null) {
                cmbCluster.refresh(id);
            }

            cmbRentSpecification.setEnabled(cmbOutScanSort.isEnabled());
            refreshRentSpecificationComboModel(this.getMode(), true);

            if (cmbRentSpecification.getSelectedItem() == null) {
                cmbRentSpecification.setSelectedOption(4);
            }
            if (cmbCluster != null) {
                cmbCluster.setNotNull(settingClusterObligated);
            }

        } else {
            // A direct frequency keeps the previous rent and emblem choices and makes the cluster
            // optional.
            int op2 = cmbEmblemSpecification.getSelectedOption();
            int op = cmbRentSpecification.getSelectedOption();

            cmbRentSpecification.setEnabled(cmbOutScanSort.isEnabled());
            refreshRentSpecificationComboModel(this.getMode(), false);

            cmbRentSpecification.setSelectedOption(op);
            cmbEmblemSpecification.setSelectedOption(op2);
            if (cmbEmblemSpecification.getSelectedItem()==null) {
                cmbEmblemSpecification.setSelectedIndex(0);
            }

            if (cmbCluster != null) {
                cmbCluster.setNotNull(false);
            }
        }

        setRentAndEmblemSpecificationValuesFromSystemSettings();

        // The cluster selected before the reload is reselected, or added as an extra entry if it
        // is missing.
        if (cmbCluster != null) {
            cmbCluster.refreshExtraObjectAndSelect(prevCluster);
        }
    }

    protected void refreshInvoiceFreqComboBox() {
        refreshInvoiceFreqComboBox(null);
    }

	
	/**
	 * With a null business unit, the one in cmbDefaultBU is used.
	 */
	protected void refreshInvoiceFreqComboBox(BusinessUnit bu){
		if (bu == null) {
			bu = (BusinessUnit) cmbDefaultBU.getSelectedItem();	
		}	
		if (settingBillingTab == 1) {
			// With billing tab 1, no rent period and no consolidated invoices, the
			// invoice-specific refresh is used (the BDE variant when isBDE); otherwise the general
			// refresh with argument 1.
			if (rbRentPeriod.getSelectedValue() == 0 && !cbConsolidatedInvoices.isSelected()) {
				if (isBDE) {
					cmbInvoiceFrequency.refreshForBDE(bu);
				} else {
					cmbInvoiceFrequency.refreshInvoice(bu);
				}
			} else {
				cmbInvoiceFrequency.refresh(bu, 1, false, true);
			}
		} else if (settingBillingTab == 2){
			cmbInvoiceFrequency.refresh(bu, 1, true);
		}
	}

	// Caches the result of the last call
	protected int getNoOfCustomersConnectedToPayBy(long debtorId) {
		// Only the last debtor ID is remembered. A failed server call is cached as 0 for that ID
		// as well.
		if (prevDebtorId == debtorId) {
			return prevNoOfCustomersConnected;
		}	
		int noOfCustomersConnected = 0;
		try {
			noOfCustomersConnected = ProxyAppServer.getInstance().getCustomerMgr().getNumberOfCustomersConnectedToPayBy(debtorId);
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
		prevNoOfCustomersConnected = noOfCustomersConnected;
		prevDebtorId = debtorId;
		return noOfCustomersConnected;
	}

	/**
	 * Sets the pay-by checkbox and pay-by customer field from the payment type and the debtor.
	 * noOfCustomersConnected decides whether this customer may become a pay-by customer.
	 */
	private void checkPayByForPaymentType(int noOfCustomersConnected) {
		boolean fullAccess = this.getAccessLevel() == 0 && this.getMode() != 3 && this.customerBillingInfoActivated;

		// The checkbox is visible only when there is no debtor or the debtor is this customer.
		if(srfAccountReceivable.getSelectedCustomer() != null && srfAccountReceivable.getSelectedCustomer().getID() != initialCustomer.getID() ) {
			cbPayByCustomer.setVisible(false);
		} else {
			cbPayByCustomer.setVisible(true);
		}

		// Payment type 7 requires a pay-by customer. A different debtor supplies it from its
		// billing info, which is loaded from the server when it is not in memory.
		if(cmbPaymentType.getSelectedOption() == 7 ) {
			if(srfAccountReceivable.getSelectedCustomer() != null && srfAccountReceivable.getSelectedCustomer().getID() != initialCustomer.getID()) {
				CustomerBillingInfo bi = srfAccountReceivable.getSelectedCustomer().getCustomerBillingInfo();
				if(bi == null){
					bi = new CustomerBillingInfo(srfAccountReceivable.getSelectedCustomer().getID());
					try {
						bi = (CustomerBillingInfo) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
				srfPayByCustomer.setPersistentObject(bi.getPayByCustomer());
			}

			// Editable with full access, or in mode 1 when the debtor shown is the customer being
			// entered.
			srfPayByCustomer.setEnabled(fullAccess || (this.getMode() == 1 && srfCustomer.getText().equals(String.valueOf(srfAccountReceivable.getDisplayedCode()))));
			srfPayByCustomer.setNotNull(true);
			if (cbPayByCustomer.isVisible()) {
				cbPayByCustomer.setEnabled(false);	
				cbPayByCustomer.setSelected(false);
			}
		} else if (srfAccountReceivable.getSelectedCustomer() != null && srfAccountReceivable.getSelectedCustomer().getID() != initialCustomer.getID()) {
			// A different debtor with payment type 7 passes on its own pay-by customer; any other
			// debtor becomes the pay-by customer itself. Both stay locked.
			if(srfAccountReceivable.getSelectedCustomer().getPaymentType() == 7){
				CustomerBillingInfo bi = srfAccountReceivable.getSelectedCustomer().getCustomerBillingInfo();
				if (bi == null) {
					bi = new CustomerBillingInfo(srfAccountReceivable.getSelectedCustomer().getID());
					try {
						bi = (CustomerBillingInfo) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
				srfPayByCustomer.setPersistentObject(bi.getPayByCustomer());
			} else {
				srfPayByCustomer.setPersistentObject(srfAccountReceivable.getSelectedCustomer());
			}
			srfPayByCustomer.setEnabled(false);
			cbPayByCustomer.setEnabled(false);
			cbPayByCustomer.setSelected(false);
		} else {
			// No other debtor and not type 7: the field is cleared. The checkbox stays available
			// only for payment method 2 or type 7, with full access and no customers connected to
			// this one.
			srfPayByCustomer.setEnabled(false);
			srfPayByCustomer.setNotNull(false);
			srfPayByCustomer.clearField();
			if (cbPayByCustomer.isVisible() && (rbPaymentMethod.getSelectedValue() == 2 || cmbPaymentType.getSelectedOption() == 7)) {
				cbPayByCustomer.setEnabled(fullAccess && (noOfCustomersConnected==0));
			} else {
				cbPayByCustomer.setEnabled(false);
				cbPayByCustomer.setSelected(false);
			}
		}
	}

	/**
	 * Updates the credit card fields for the chosen payment type and then the pay-by controls.
	 */
	protected void actionPaymentTypeUSSelected() {
		int noOfCustomersConnected = 0 ;	
		if (prevDebtor != null) {
			noOfCustomersConnected = getNoOfCustomersConnectedToPayBy(prevDebtor.getID());
		}
		// Option 2 enables the credit card fields for an authorised user with full access; in mode
		// 1 or 6 it also preselects credit card value 1. Other options clear and lock them.
		if (hasCreditCardInterface) {
			boolean fullAccess = this.getAccessLevel() == 0 && this.getMode() != 3 && this.customerBillingInfoActivated;
			if (cmbPaymentType.getSelectedOption() == 2) {
				rbCreditCardPayment.setEnabled(fullAccess && this.sysuserAthorised);
				if (this.getMode() == 1 || this.getMode() == 6) {
					rbCreditCardPayment.setSelectedValue(1);
				}
				txtCreditCardProfileNumber.setEnabled(fullAccess && this.sysuserAthorised);
				txtCreditCardInternalInfo.setEnabled(fullAccess && this.sysuserAthorised);
			} else {
				rbCreditCardPayment.setSelectedValue(0);
				rbCreditCardPayment.setEnabled(false);
				txtCreditCardProfileNumber.setEnabled(false);
				txtCreditCardInternalInfo.setEnabled(false);
				txtCreditCardProfileNumber.clearField();
				txtCreditCardInternalInfo.clearField();
			}
		}
		checkPayByForPaymentType(noOfCustomersConnected);
	}

	/**
	 * Shows and labels the unknown and pool client options according to settingSpecialClients; the
	 * pool combo is required only when visible and enabled.
	 */
	protected void actionAllowClients() {
		cbAllowUnknownClient.setVisible(3 <= this.settingSpecialClients);
		cbAllowUnknownClient.setEnabled(getMode() != 3);

		cbAllowPoolClient.setVisible(this.settingSpecialClients == 1 || this.settingSpecialClients == 2
				|| this.settingSpecialClients == 4
				|| this.settingSpecialClients == 5);
		cbAllowPoolClient.setEnabled(getMode() != 3);
		cmbAllowPoolClient.setVisible(this.settingSpecialClients == 2 || this.settingSpecialClients == 5);
		cmbAllowPoolClient.setEnabled(getMode() != 3 && cbAllowPoolClient.isSelected());
		cmbAllowPoolClient.setNotNull(cmbAllowPoolClient.isVisible() && cmbAllowPoolClient.isEnabled());
		if (this.settingSpecialClients != 2 &&
				this.settingSpecialClients != 5) {
			cbAllowPoolClient.setText(res.getString("cbAllowPool"));
		} else {
			cbAllowPoolClient.setText(res.getString("cbAllowPoolPer"));
		}
	}

	/**
	 * Updates sort options, capped client invoicing and the inscan type for the
	 * customer-or-clients choice. Exceptions are only logged with their stack trace.
	 */
	protected void actionCustomerClients() {
		try {
			// Sort-per options 3 and 4 exist only for value 0; residential outscan options 1, 2
			// and 7 are hidden for value 1.
			cmbSortPer.setOptionVisible(3, rbClients.getSelectedValue()==0);
			cmbSortPer.setOptionVisible(4, rbClients.getSelectedValue()==0);
			cmbOutScanSortForResidential.setOptionVisible(1, rbClients.getSelectedValue()!=1);
			cmbOutScanSortForResidential.setOptionVisible(2, rbClients.getSelectedValue()!=1);
			cmbOutScanSortForResidential.setOptionVisible(7, rbClients.getSelectedValue()!=1);
			boolean enable = true;
			// For clients, capped invoicing is cleared and locked, inscan type 1 is disabled, and
			// a selected type 1 moves to type 2.
			if (rbClients.getSelectedValue() == 1) { // Clients
				if (hasCappedClientInvoices || this.hasResidentialFlatRate){
					cbCappedClientInvoicesPWB.setSelected(false);
					cbCappedClientInvoicesPWB.setEnabled(false);
					cmbExcessInvoiceLayoutPWB.setSelectedItem(null);
					cmbExcessInvoiceLayoutPWB.setEnabled(false);
		
				}
				rbInscan.getRBButton(1).setEnabled(false);
				if(rbInscan.getSelectedValue()==1)
					rbInscan.setSelectedValue(2);
			} else { // Customer
				if (hasCappedClientInvoices || this.hasResidentialFlatRate){
					// Insurance companies always get capped client invoices
					if(initialCustomer != null && initialCustomer.isInsuranceCompany()){
						cbCappedClientInvoicesPWB.setEnabled(false);
						cbCappedClientInvoicesPWB.setSelected(true);
					} else {
						// Outside mode 3, capped invoicing can be edited only when at least one
						// residential delivery day is chosen; without days it is cleared and
						// locked.
						if (this.getMode() != 3){
							ArrayList<DeliveryDay> pwbDeliveryDaysSelected = getPwbDeliveryDays();
							if (pwbDeliveryDaysSelected == null || pwbDeliveryDaysSelected.size() == 0){
								enable = false;
							} else {
								enable = true;
							}
						}
						if (enable == false){
							cbCappedClientInvoicesPWB.setEnabled(false);
							cmbExcessInvoiceLayoutPWB.setEnabled(false);
							cbCappedClientInvoicesPWB.setSelected(false);
							cmbExcessInvoiceLayoutPWB.setSelectedItem(null);
						} else {
							if (this.getMode() != 3){
								cbCappedClientInvoicesPWB.setEnabled(true);
								cmbExcessInvoiceLayoutPWB.setEnabled(true);
							}
						}
					}
				}
				// For customers, inscan type 1 is available whenever inscan is enabled and
				// selected.
				rbInscan.getRBButton(1).setEnabled(cbInscan.isEnabled() && cbInscan.isSelected());
			}
		} catch (Exception e) {
			ExceptionHandler.addToLog(e.getMessage()+"\n"+ABSUtil.getPrintStackTrace(0,-1));
		}
	}

	/**
	 * In mode 1 with a billing tab, copies the current address fields into lastCustomerBillingInfo
	 * before it is shown.
	 */
	private void setLastCustBillingInfo() {

		if (this.getMode() == 1 && this.settingBillingTab > 0) {
			// For each address part: if the stored billing info already has a value, it takes the
			// billing panel's text, otherwise the mailing panel's. Example: an empty stored city
			// takes the city typed on the mailing address.
			if(lastCustomerBillingInfo.getInvoiceAddress().getStreet() != null && !lastCustomerBillingInfo.getInvoiceAddress().getStreet().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setStreet(billingAddress.txtAddress1.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setStreet(mailAddressPanel.txtAddress1.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getStreet2() != null && !lastCustomerBillingInfo.getInvoiceAddress().getStreet2().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setStreet2(billingAddress.txtAddress2.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setStreet2(mailAddressPanel.txtAddress2.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getCity() != null && !lastCustomerBillingInfo.getInvoiceAddress().getCity().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setCity(billingAddress.txtCity.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setCity(mailAddressPanel.txtCity.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getZipCode() != null && !lastCustomerBillingInfo.getInvoiceAddress().getZipCode().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setZipCode(billingAddress.txtZipCode.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setZipCode(mailAddressPanel.txtZipCode.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getState() != null && !lastCustomerBillingInfo.getInvoiceAddress().getState().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setState(billingAddress.txtState.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setState(mailAddressPanel.txtState.getText());
			if(lastCustomerBillingInfo.getInvoiceAddress().getCounty() != null && !lastCustomerBillingInfo.getInvoiceAddress().getCounty().equals(""))
				lastCustomerBillingInfo.getInvoiceAddress().setCounty(billingAddress.txtCounty.getText());
			else
				lastCustomerBillingInfo.getInvoiceAddress().setCounty(mailAddressPanel.txtCounty.getText());

			// A non-empty billing street always wins, whatever the branch above chose.
			if (billingAddress.txtAddress1.getText() != null && billingAddress.txtAddress1.getText().length() > 0) {
				lastCustomerBillingInfo.getInvoiceAddress().setStreet(billingAddress.txtAddress1.getText());
			}
			// House number, extension and the extra names always come from the billing controls.
			lastCustomerBillingInfo.getInvoiceAddress().setHouseNr(billingAddress.txtHouse.getValue());
			lastCustomerBillingInfo.getInvoiceAddress().setHouseNrExt(billingAddress.txtHouseNrExt.getText());
			lastCustomerBillingInfo.setExtraname1(txtExtraname1.getText());
			lastCustomerBillingInfo.setExtraname2(txtExtraname2.getText());
		}
	}

	/**
	 * With CHAINPERGENERALPRICELIST 1, the inform-price-update flag is copied from whoever
	 * receives the invoice and is locked when that is another customer.
	 */
	protected void refreshInformPriceUpdate() {
		if (this.chainPerGeneralPriceListSystemSetting == 1 && this.cbInformPriceUpdate!=null) {
			boolean enabled = true;
			// Value 1 sends the invoice to the debtor. A missing or different debtor disables the
			// checkbox and shows the debtor's flag; otherwise the stored customer's flag is shown.
			if (rbSendInvoiceTo.getSelectedValue() == 1) {
				Customer debtor = srfAccountReceivable.getSelectedCustomer();
				if (this.initialCustomer == null || debtor ==null || this.initialCustomer.getID() != debtor.getID()) {
					enabled = false;
					if (debtor != null) {
						cbInformPriceUpdate.setSelected(debtor.isInformPriceUpdate());
					}
				}
			} else {
				if (this.initialCustomer != null) {
					cbInformPriceUpdate.setSelected(this.initialCustomer.isInformPriceUpdate());
				}
			}
			// Even when allowed, the box is editable only outside mode 3 at access level 0.
			enabled = enabled && (this.getMode() != 3 && this.getAccessLevel() == 0);
			if (this.cbInformPriceUpdate != null) {
				cbInformPriceUpdate.setEnabled(enabled);
			}		
		}
	}

	/**
	 * With CHAINPERGENERALPRICELIST 1, the chain is required except for an internal customer in
	 * MAG or internal business unit setups.
	 */
	protected void refreshChainForPriceUpdate() {
		if (this.chainPerGeneralPriceListSystemSetting == 1) {
			if (!(this.useMAG || this.settingInternalBU)) {
				cmbChain.setNotNull(true);
			} else {
				if (!this.cbInternalCustomer.isSelected()) {
					cmbChain.setNotNull(true);
				}else {
					cmbChain.setNotNull(false);
				}
			}
		}
	}

	/**
	 * Switches the billing address, extra names and statement contact person between the
	 * customer's own data (value 0) and the debtor's data (value 1).
	 */
	protected void changeAddress() {

		if (this.settingBillingTab == 1) {
			billingAddress.setEnabled(false);
		} else {
			billingAddress2.setEnabled(false);
		}
		txtExtraname1.setEnabled(false);
		txtExtraname2.setEnabled(false);
		// Everything is disabled first; each case then enables what applies at access level 0
		// outside mode 3.
		boolean enabled = (getMode() != 3 && getAccessLevel() == 0);
		switch (rbSendInvoiceTo.getSelectedValue()) {
		// Value 0 loads data only when billing info is not activated. The address comes from the
		// customer's invoice address, or from the mailing address when none exists.
		case 0:
			if (customerBillingInfoActivated == false) {
				if (this.settingBillingTab == 1) {
					billingAddress.setEnabled(enabled);
				} else {
					billingAddress2.setEnabled(enabled);
				}
				txtExtraname1.setEnabled(enabled);
				txtExtraname2.setEnabled(enabled);
				if (initialCustomer.getInvoiceAddress() == null) {
					Address a = new Address();
					this.mailAddressPanel.mapPanelToObject(a);
					if (this.settingBillingTab == 1) {
						billingAddress.mapObjectToPanel(a);
					} else {
						billingAddress2.mapObjectToPanel(a);
					}
				} else {
					if (this.settingBillingTab == 1) {
						billingAddress.mapObjectToPanel(initialCustomer.getInvoiceAddress());
					} else {
						billingAddress2.mapObjectToPanel(initialCustomer.getInvoiceAddress());
					}
				}
				txtExtraname1.setText(initialCustomer.getExtraname1());
				txtExtraname2.setText(initialCustomer.getExtraname2());

				cmbStatementContactPerson.refresh(initialCustomer.getID(), true);
				try {
					cmbStatementContactPerson.setSelectedItem(ProxyAppServer.getInstance().getCustomerMgr().getInvoiceContactPerson(initialCustomer.getID()));
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandler.handle(e);
				}

				cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);

			}
			break;
		// Value 1 is editable only when billing info is activated, and shows
		// lastCustomerBillingInfo when it exists.
		case 1:
			if (settingBillingTab == 1) {
				billingAddress.setEnabled(enabled && customerBillingInfoActivated);
			} else {
				billingAddress2.setEnabled(enabled && customerBillingInfoActivated);
			}
			txtExtraname1.setEnabled(enabled && customerBillingInfoActivated);
			txtExtraname2.setEnabled(enabled && customerBillingInfoActivated);
			if (lastCustomerBillingInfo != null) {
				// Outside ERP calls, the info is first refreshed from the panels.
				if (!calledFromErp) {
					setLastCustBillingInfo();
				}
				if (settingBillingTab == 1) {
					billingAddress.mapObjectToPanel((lastCustomerBillingInfo.getInvoiceAddress() == null) ? new Address() : lastCustomerBillingInfo.getInvoiceAddress());
				} else {
					billingAddress2.mapObjectToPanel(lastCustomerBillingInfo.getInvoiceAddress());
				}
				txtExtraname1.setText(lastCustomerBillingInfo.getExtraname1());
				txtExtraname2.setText(lastCustomerBillingInfo.getExtraname2());
			}

			// With another customer as debtor, the contact person is locked, and the debtor's
			// invoice contact person is selected.
			if (initialCustomer != null && initialCustomer.getDebtor() != null && initialCustomer.getDebtor().getID() != initialCustomer.getID()) {
				cmbStatementContactPerson.setEnabled(false);
			} else {
				cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);
			}
			if (initialCustomer != null && initialCustomer.getDebtor() != null) {
				try {
					cmbStatementContactPerson.refreshExtraObjectAndSelect(
							ProxyAppServer.getInstance().getCustomerMgr().getInvoiceContactPerson(initialCustomer.getDebtor().getID()));

				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandler.handle(e);
				}
			}

		}

	}

	/* Check if the box delivery document can be chosen */
	protected void checkBoxDeliveryDocument() {
		// If no sorting, we will not print delivery documents!
		if(cmbGarmentBatchSorting.getSelectedOption() == 0) {
			// Sorting option 0 means no box delivery document can be printed, so the checkbox is
			// cleared and locked.
			cbBoxDeliveryDocument.setEnabled(false);
			cbBoxDeliveryDocument.setSelected(false);
		} else {
			cbBoxDeliveryDocument.setEnabled(true);
		}
	}

  /**
   * Modal dialog for the outer form's contractPeriod, prolongationPeriod and cancelAdvancePeriod.
   * OK validates the values, writes them back and marks the outer form as changed.
   */
  protected class ServicePeriodDialog extends ABSSimpleDialog {

    protected JLabel lblCustomer;
    protected JLabel lblContractPeriod;
    protected JLabel lblProlongation;
    protected JLabel lblCancelInAdvance;
    protected JLabel lblDays1;
    protected JLabel lblDays2;
    protected JLabel lblDays3;

    protected JABSNumberTextField txtContractPeriod;
    protected JABSNumberTextField txtProlongation;
    protected JABSNumberTextField txtCancelInAdvance;
    
    protected JABSCustomerSearchField srfCustomer; 

    private Customer cust;
    
    private JABSButton btnOk;

   //reference to the parent form , which can be an instance of a customer dataentryform
    private JABSPresentationObject parentDataEntryForm = null;    

    // Bundle
    transient ABSResourceBundle res;


    /**
     * Builds the controls, sets title, size and position, shows the current periods and makes
     * itself modal; the caller shows it.
     */
    public ServicePeriodDialog(Frame frame,Customer cust, JABSPresentationObject pres) throws Exception {
      super(frame);
      this.cust=cust;
      
      //Set reference to parent form
      parentDataEntryForm=pres;
      
      res = ABSResourceBundle.getBundle("Customer_Res");
      try {
        jbInit();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      setTitleDialog(res.getString("ServicePeriods_Text"));
      pack();
      centerDialog();
      mapObjectToScreen();
      setModal(true);
    }
    
    /**
     * On closing, focus returns to the customer name when the parent is a JCustomer.
     */
    protected boolean actionsBeforeClosing(){
      if((parentDataEntryForm!=null) && (parentDataEntryForm instanceof JCustomer)){
        ((JCustomer)parentDataEntryForm).restoreFocusOnCustomerName();
      }

      return true;
    }
    

    /**
     * The exit button is relabelled as cancel. The OK button closes the dialog only when actionOk
     * accepts the values.
     */
    protected JABSScrollableToolBar buildToolBar() {
      btnExit.setText(res.getString("btnCancel"));
      JABSScrollableToolBar listToolBar = super.buildToolBar();
      ArrayList btnList = new ArrayList();

      btnOk = new JABSOKButton(true);
      btnOk.setTABTraverseable(false);
      btnOk.addActionListener(new ActionListener() {
                             public void actionPerformed(ActionEvent e) {
                               if (actionOk()) {
                                 actionClose();
                               }
                             }
                           });

      btnList.add(btnOk);
      listToolBar.addButtonsToolBar(btnList, true);
      return listToolBar;
    }


    public void jbInit() throws Exception {
      super.jbInit();
      lblCustomer = new JLabel();
      lblCustomer.setText(res.getString("lblCustomer"));
      // The customer is shown for reference only and cannot be edited.
      srfCustomer = new JABSCustomerSearchField();
      srfCustomer.setNotNull(true);
      srfCustomer.setFilterForBusinessUnit(true);
      srfCustomer.setFilterForActive(false);
      srfCustomer.setNoOfChars(12);
      srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfCustomer.setEnabled(false);
      
      lblContractPeriod = new JLabel();
      lblContractPeriod.setText(res.getString("lblContractPeriod_Text"));
      lblProlongation= new JLabel();
      lblProlongation.setText(res.getString("lblProlongation_Text"));
      lblCancelInAdvance= new JLabel();
      lblCancelInAdvance.setText(res.getString("lblCancelInAdvance_Text"));

      txtContractPeriod = new JABSNumberTextField();
      txtContractPeriod.setNoOfChars(4);
      // Each period accepts positive numbers of up to four characters.
      txtContractPeriod.setPositive(true);
      txtContractPeriod.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

      txtProlongation = new JABSNumberTextField();
      txtProlongation.setNoOfChars(4);
      txtProlongation.setPositive(true);
      txtProlongation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

      txtCancelInAdvance= new JABSNumberTextField();
      txtCancelInAdvance.setNoOfChars(4);
      txtCancelInAdvance.setPositive(true);
      txtCancelInAdvance.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

      lblDays1=new JLabel();
      lblDays1.setText(res.getString("lblFinancialChargeDays_Text"));

      lblDays2=new JLabel();
      lblDays2.setText(res.getString("lblFinancialChargeDays_Text"));

      lblDays3=new JLabel();
      lblDays3.setText(res.getString("lblFinancialChargeDays_Text"));

      int idx = 1;
      ABSGridBagPanel mainPanel = new ABSGridBagPanel();
      mainPanel.addComponent(lblCustomer, idx, 1);
      mainPanel.addFilledComponent(srfCustomer, idx++, 2, 2, 1, 2);
      
      mainPanel.addComponent(lblContractPeriod, idx, 1);
      mainPanel.addComponent(txtContractPeriod, idx, 2);      
      mainPanel.addComponent(lblDays1, idx++, 3);

      mainPanel.addComponent(lblProlongation, idx, 1);
      mainPanel.addComponent(txtProlongation, idx, 2);      
      mainPanel.addComponent(lblDays2, idx++, 3);
      
      mainPanel.addComponent(lblCancelInAdvance, idx, 1);
      mainPanel.addComponent(txtCancelInAdvance, idx, 2);      
      mainPanel.addComponent(lblDays3, idx++, 3);
      
      getContentPane().add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Map Object to Screen
     */
    public void mapObjectToScreen() {
        // The periods come from the outer form's fields, not from the customer object.
        srfCustomer.setPersistentObject(cust);
        txtContractPeriod.setValue(contractPeriod);
        txtProlongation.setValue(prolongationPeriod);
        txtCancelInAdvance.setValue(cancelAdvancePeriod);
    }

    
    /**
     * Read-only mode hides OK and relabels the cancel button as exit.
     */
    public void setEditable(boolean isEditable){
      txtContractPeriod.setEnabled(isEditable);
      txtProlongation.setEnabled(isEditable);
      txtCancelInAdvance.setEnabled(isEditable);

      if (isEditable) {
        btnExit.setText(res.getString("btnCancel"));
        btnExit.setABSText();
        btnOk.setVisible(true);
      } else {
        btnExit.setText(res.getString("btnExit"));
        btnExit.setABSText();
        btnOk.setVisible(false);
      }
    }
    
    public boolean isPeriodValid(){
      // Cancellation notice must be shorter than a non-zero contract period and a non-zero
      // prolongation. Example: contract 12 with cancel 12 is rejected; prolongation 0 skips its
      // check.
      if (txtContractPeriod.getValue()>0 && txtCancelInAdvance.getValue()>= txtContractPeriod.getValue()) {
        JOptionPane.showMessageDialog(this,
          res.getString("msgGreaterContractPeriod"),
          res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      else if( txtProlongation.getValue()>0 && txtCancelInAdvance.getValue()>= txtProlongation.getValue()){
        JOptionPane.showMessageDialog(this,
          res.getString("msgGreaterProlongationPeriod"),
          res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      return true;
    }

    /**
     * Stores the validated values as ints in the outer form.
     */
    public boolean actionOk() {
      if (!isPeriodValid())
        return false;

      contractPeriod=(int)txtContractPeriod.getValue();
      prolongationPeriod=(int)txtProlongation.getValue();
      cancelAdvancePeriod=(int)txtCancelInAdvance.getValue();
      JCustomerBasic.this.setSomethingChanged(true);
      return true;
    }
    
  }

 /**
  * External field showing the clusters assigned to the customer
  */
 protected class ClustersPerCustomerExternalField extends JABSExternalField {

   //Bundle
   transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

   /**
    * Customer whose cluster list is shown and edited.
    */
   private Customer customer;
   private JABSPresentationObject parentPresentation;

   /**
    * Current clusters dialog; it is not reset to null after being destroyed.
    */
   CustomersPerClusterDialog theDialog;

   public ClustersPerCustomerExternalField(JABSPresentationObject parentPresentation) {
     this.parentPresentation = parentPresentation;
   }

   /**
    * Closes an open dialog without saving.
    */
   private void destroyDialog(){
     //If the dialog exists, destroys it
     if (theDialog!=null){
       theDialog.actionDestroy();
       theDialog.dispose();
     }

   }

   public void actionDestroy(){
     actionDestroy(false);
   }

   /**
    * Closes the dialog before the field itself is destroyed.
    */
   public void actionDestroy(boolean jpoPool){
     destroyDialog();
     super.actionDestroy(jpoPool);
   }


   protected void actionClusters() {
       //Destroy the dialog if it already exist
       destroyDialog();

       Frame frame= getParentFrame();

       // On close, the dialog's table rows are copied into the customer and the field text is
       // recalculated before the normal closing check.
       theDialog=new CustomersPerClusterDialog(frame, parentPresentation) {
         public boolean actionsBeforeClosing() {
           // When closing transfers the customerPerCluster arraylist to the customer object
           ClustersPerCustomerExternalField.this.customer.setAllCustomersPerCluster(customersPerClusterTable.getTableModel().
               getDataArray());

           ClustersPerCustomerExternalField.this.calculateText();
           return super.actionsBeforeClosing();
         }
       };
       theDialog.setVisible(true);
       theDialog.populate(customer.getAllCustomersPerCluster());

       theDialog.requestFocus();
   }

   public void openDialog() {
     actionClusters();
   }

   public void setCustomer(Customer c) {
     this.customer = c;
       calculateText();
   }

   /**
    * Shows the single live cluster as code | description, a multiple-clusters text for two or
    * more, and otherwise a question mark when clusters are obligatory or an empty string when not.
    */
   public void calculateText() {
      if (customer==null){
         setText(settingClusterObligated?"?":"");//No customer yet
         return;
      }

     ArrayList ar = customer.getAllCustomersPerCluster();
     if (ar == null || ar.size() == 0) {
        setText(settingClusterObligated?"?":"");
       return;
     }

     Iterator it = ar.iterator();
     CustomersPerCluster foundCPC = null;
     while (it.hasNext()) {
        CustomersPerCluster cpc = (CustomersPerCluster) it.next();
        // Records flagged 'D' are ignored. Example: three records with two flagged 'D' show the
        // remaining cluster.
        if (cpc.getDbFlag() != 'D') {
          if (foundCPC != null) { // if at least two alive (non-deleted) records exist
             setText(res.getString("multiple_text"));
           return;
        }
          foundCPC = cpc;
       }
     }
      if (foundCPC == null) {
         setText(settingClusterObligated?"?":"");
      } else {
         setText(foundCPC.getCluster().getCode() + " | " +
               foundCPC.getCluster().getDescription());
      }
    }
 }

 /**
  * Modal dialog asking whether and from which date to add the customer to future routes.
  */
 protected class AddCustomerToRouteDialog extends ABSSelectionDialog {
    protected JLabel lblNewDate;
    protected JABSDateField dfNewDate;
    JABSCheckBox cbAddCustomer;
      //Today's Date
      Date currentDate;


      /**
       * Becomes visible and modal inside the constructor, so construction returns only after the
       * dialog closes; the cancel button is hidden.
       */
      public AddCustomerToRouteDialog(Frame frame) {
        super(frame, false, false, "");
      setTitle(JCustomerBasic.this.res.getString("msgAddCustomerToFutureRoutes"));
      btnCancel.setVisible(false);
      setModal(true);
      setVisible(true);
   }

   /**
    * Returns the selected date, or null if the customer is not to be added
    */
   public java.sql.Date getDate() {
      // Null means the customer should not be added.
      return cbAddCustomer.isSelected() ? dfNewDate.getSQLDate() : null;
   }

   /**
    * Builds the checkbox and date field. The date starts at the later of the customer's active
    * date and today, and the checkbox starts selected.
    */
   public void initializeMainPanel() throws Exception {

        // Get Today's Date
        currentDate = new java.sql.Date(System.currentTimeMillis());


      lblNewDate = new JLabel();
      lblNewDate.setText(JCustomerBasic.this.res.getString("dfStartOfServiceDate"));
      //Date Field
      dfNewDate = new JABSDateField();
        dfNewDate.setDate(ABSUtil.getMaxDate(JCustomerBasic.this.dfDateActive.getSQLDate(), currentDate));

      cbAddCustomer = new JABSCheckBox();
      cbAddCustomer.setText(JCustomerBasic.this.res.getString("msgAddCustomerToFutureRoutes"));

      // Re-checking resets the date to the later of the active date and today.
      cbAddCustomer.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            dfNewDate.setEnabled(cbAddCustomer.isSelected());
            if (cbAddCustomer.isSelected()) {
                try {
                    dfNewDate.setDate(ABSUtil.getMaxDate(JCustomerBasic.this.dfDateActive.getSQLDate(), currentDate));
         } catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "");
                }
            }
          }
        });

      mainPanel = new ABSGridBagPanel();
      ((ABSGridBagPanel) mainPanel).addComponent(cbAddCustomer, 1, 1);

      ((ABSGridBagPanel) mainPanel).addComponent(lblNewDate, 2, 1);
      ((ABSGridBagPanel) mainPanel).addComponent(dfNewDate, 2, 2);
      cbAddCustomer.setSelected(true);

   }

   /**
    * Accepted only on or after both the customer's active date and today. Example: active date
    * next month and today's date entered gives an error.
    */
   public boolean actionOk() {
        if (ABSUtil.compareSQLDates(dfNewDate.getSQLDate(), JCustomerBasic.this.dfDateActive.getSQLDate()) >= 0
      && ABSUtil.compareSQLDates(dfNewDate.getSQLDate(), currentDate) >= 0) {
         return true;
      }
      JOptionPane.showMessageDialog(this,JCustomerBasic.this.res.getString("msgEnteredDate"),JCustomerBasic.this.res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
      return false;
   }

   /**
    * Clears the proposed date after the normal cancel.
    */
   public void actionCancel() {
      super.actionCancel();
      dfNewDate.setDate(null);
   }

 }

 
 /**
  * Keeps the two billing address panels the same while the invoice goes to the debtor, by copying
  * the panel on the selected billing page into the other one.
  */
 protected class MyDocumentListener implements DocumentListener{

   /**
    * Set while a copy is queued, so a burst of edits schedules only one copy.
    */
   boolean billingAddressWasModified=false;
   
  public void insertUpdate(DocumentEvent e) {
    synchronizeAddress();
  }
  
  public void removeUpdate(DocumentEvent e) {
    synchronizeAddress();
  }  
  
  public void changedUpdate(DocumentEvent e) {
    synchronizeAddress();
  }

  /**
   * The copy runs later on the event thread, after the current document change, and clears the
   * flag when it finishes.
   */
  private void synchronizeAddress() {
    if (!billingAddressWasModified){
      billingAddressWasModified=true;
      Runnable synchronize = new Runnable() {
        public void run() {
          // With billing page 0 selected, billingAddress is copied into billingAddress2; otherwise
          // the other way round.
          if (rbSendInvoiceTo.getSelectedValue() == 1) {
            if (tabbedPaneBilling.getSelectedIndex() == 0) {
              billingAddress2.synchronizeWithAddress(billingAddress);
            } else {
              billingAddress.synchronizeWithAddress(billingAddress2);
            }
          }
          billingAddressWasModified=false;
        }
      };        
      SwingUtilities.invokeLater(synchronize);
    }
  }
}

 /**
  * Adds a new customer with all its lists on the server while a progress dialog shows callbacks,
  * then stores the returned ID.
  */
 protected class MyThread extends Thread implements ABSProcessListener {

   Customer po;
   ArrayList deliveryPoints;
   ArrayList contactPersons;
   ArrayList contracts;
   ArrayList clientDelNoteRemarks; // Del Note Remarks
   ArrayList invoiceAppendixes;
   ArrayList surveyTypes;
   ArrayList specialCharges;
   
   CustomerCoverPageInfo coverPageInfo;
   CustomerEDIInfo customerEDIInfo;

   Date serviceStartDate;

   /**
    * Runs on the calling thread: it shows the progress dialog and starts the callback thread
    * before run() begins.
    */
   MyThread(Customer po,
            ArrayList deliveryPoints, ArrayList contactPersons,
            ArrayList contracts, ArrayList invoiceAppendixes,
            CustomerCoverPageInfo coverPageInfo, ArrayList surveyTypes,
            ArrayList clientDelNoteRemarks, // Del Note Remarks
            CustomerEDIInfo customerEDIInfo, Date serviceStartDate, 
            ArrayList specialCharges) throws
      RemoteException {

     this.po = po;
     this.deliveryPoints = deliveryPoints;
     this.contactPersons = contactPersons;
     this.invoiceAppendixes = invoiceAppendixes;
     this.coverPageInfo = coverPageInfo;
     this.surveyTypes = surveyTypes;
     this.clientDelNoteRemarks = clientDelNoteRemarks;
     this.customerEDIInfo = customerEDIInfo;
     this.serviceStartDate = serviceStartDate;
     this.contracts = contracts;
     this.specialCharges = specialCharges;

     progressDlg = new JGenerationProgress(res.getString(
         "msgAddCustomerToFutureRoutes"));
     progressDlg.setSize(600, 300);
     progressDlg.setVisible(true);
     progressDlg.addABSProcessListener(this);
     // The callback object is keyed by this thread's hash code.
     CallbackObject callbackObj = new CallbackObject(hashCode() + "");
     progressDlg.setCallbackObject(callbackObj);
     CallbackThread callbackThread = new CallbackThread(progressDlg,
         callbackObj);
     callbackThread.start();
   }

   public void processStarted() {
   }

   public void processFinished() {}

   /**
    * A cancelled process is ignored; any other failure closes the progress dialog and shows an
    * error.
    */
   public void run() {
     try {
       // The service start date is converted to a long before the server call.
       long lServiceStartDate = ABSUtil.fromDateToLong(serviceStartDate);
       
       po.setID(ProxyAppServer.getInstance().getCustomerMgr().addCustomer(
           progressDlg.getCallbackObject(),
           po, deliveryPoints,
           contactPersons, contracts, invoiceAppendixes,  coverPageInfo,
           surveyTypes, clientDelNoteRemarks, customerEDIInfo, lServiceStartDate, specialCharges));
     }
     catch (ProcessCancelledException e) {
     }
     catch (Exception ex) {
       progressDlg.dispose();
       ExceptionHandler.handleWithDialog(ex,
                                         res.getString("msgError"));
     }
   }
 }

  /**
   * Opens the same progress dialog and callback thread as MyThread, but does no work itself.
   */
  protected class MyProcessListener implements ABSProcessListener {
    MyProcessListener() throws RemoteException {
      progressDlg = new JGenerationProgress(res.getString("msgAddCustomerToFutureRoutes"));
      progressDlg.setSize(600, 300);
      progressDlg.setVisible(true);
      progressDlg.addABSProcessListener(this);
      CallbackObject callbackObj = new CallbackObject(hashCode() + "");
      progressDlg.setCallbackObject(callbackObj);
      CallbackThread callbackThread=new CallbackThread(progressDlg, callbackObj);
      callbackThread.start();
  }
  public void processStarted(){}
  public void processFinished(){}

  }

  /**
   * Enables the locker count only for rent value 1 with charge rent and locker management selected
   * at access level 0; any other value disables it and resets it to 0.
   */
  protected class ChargeRentListener implements PropertyChangeListener{
    public void propertyChange(PropertyChangeEvent evt){
      if(evt.getSource() == rbChargeRent){
        if(rbChargeRent.getSelectedValue()==1){
          sfNrBankLockers.setEnabled(cbChargeRent.isSelected() && getAccessLevel()==0 &&
              cbLockerManagement.isSelected());
        }
        else{
          sfNrBankLockers.setEnabled(false);
          sfNrBankLockers.setIntValue(0);
        }
      }
    }
  }

  /**
   * Reapplies the customer-or-clients rules whenever rbClients changes.
   */
  protected class CustomerClientChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent evt) {
          if (evt.getSource() == rbClients) {
             actionCustomerClients();
          }
    }
  }

  /**
   * Value 2 enables the second billing page and makes frequency, split invoice and second billing
   * address required; clusters are required only when obligatory. Other values return to page 0.
   */
  protected class FrequencyChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent evt) {
         if (evt.getSource() == rbFrequency) {
            boolean enabled = rbFrequency.getSelectedValue() == 2;
            tabbedPaneBilling.setEnabledAt(1, enabled);
            if (!enabled)
               tabbedPaneBilling.setSelectedIndex(0);
            cmbInvoiceFrequency.setNotNull(enabled);
            cmbCluster.setNotNull(enabled && settingClusterObligated);
            cmbSplitInvoice.setNotNull(enabled);
            billingAddress2.setNotNull(enabled);
            // Runs afterwards to update clusters and rent specifications for the new frequency.
            actionInvoiceFrequencyUS();
         }
      }
  }

   /**
    * Switches the billing address source and the inform-price-update flag when the invoice
    * recipient changes.
    */
   protected class SendInvoiceToChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent evt) {
         if (evt.getSource() == rbSendInvoiceTo) {
            changeAddress();
            refreshInformPriceUpdate();
         }
      }
   }

    /**
     * Listener for tax changes
     *
     */
    protected class TaxChangeListener implements PropertyChangeListener{
        /**
         * Applies tax value 1 or 2 and then refreshes the print-tax-on-appendix default when cost
         * specifications are used.
         */
        public void propertyChange(PropertyChangeEvent evt){
            if (evt.getSource() == rbTax){
                // Tax applied: state, county and city are editable, exemption data is cleared, and
                // each tax combo is enabled only with its checkbox; combos are optional for Canada
                // with US tax definition.
                if (rbTax.getSelectedValue() == 1 && rbTax.getRBButton(1).isEnabled()){
                    //tax applied
                    cmbStates.setEnabled(true);
                    cmbStates.setNotNull(true);
                    cbCounty.setEnabled(true);
                    cbCity.setEnabled(true);

                    txtTaxExemptCode.setEnabled(false);
                    txtTaxExemptCode.clearField();
                    txtCertificate.setEnabled(false);
                    txtCertificate.clearField();
                    dfCertifRecDate.setEnabled(false);
                    dfCertifRecDate.clearField();

                    //combo for city tax
                    if (cbCity.isSelected() && cbCity.isEnabled()){
                        cmbCityTax.setEnabled(true);
                        cmbCityTax.setNotNull(!(isInCanada && isTaxDefinitionUS));
                    }else{
                        cmbCityTax.setEnabled(false);
                        cmbCityTax.setNotNull(false);
                    }

                    //combo for county tax
                    if (cbCounty.isSelected() && cbCounty.isEnabled()){
                        cmbCountyTax.setEnabled(true);
                        cmbCountyTax.setNotNull(!(isInCanada && isTaxDefinitionUS));
                    }else{
                        cmbCountyTax.setEnabled(false);
                        cmbCountyTax.setNotNull(false);
                    }

                    if (!cbCounty.isSelected())
                        cmbCountyTax.setSelectedItem(null);
                    if (!cbCity.isSelected())
                        cmbCityTax.setSelectedItem(null);

                } else {
                    cmbStates.setEnabled(false);
                    cmbStates.setNotNull(false);

                    // The state and checkboxes are cleared only when the value really is not 1; a
                    // selected but disabled value 1 keeps them.
                    if (rbTax.getSelectedValue() != 1){
                        cmbStates.setSelectedItem(null);
                        cbCounty.setSelected(false);
                        cbCity.setSelected(false);
                    }
                    cbCounty.setEnabled(false);
                    cbCity.setEnabled(false);
                    cmbCityTax.setEnabled(false);
                    cmbCityTax.setNotNull(false);
                    cmbCountyTax.setEnabled(false);
                    cmbCountyTax.setNotNull(false);

                    if (!cbCounty.isSelected())
                        cmbCountyTax.setSelectedItem(null);
                    if (!cbCity.isSelected())
                        cmbCityTax.setSelectedItem(null);
                }

                // Tax not applied: exemption code, certificate and receipt date become editable.
                if (rbTax.getSelectedValue() == 2 && rbTax.getRBButton(2).isEnabled()){
                    //tax not applied
                    txtTaxExemptCode.setEnabled(true);
                    txtCertificate.setEnabled(true);
                    dfCertifRecDate.setEnabled(true);
                }

                if (hasCustomerCostSpec)
                    cbPrintTaxOnAppendix.setSelected(getPrintTaxOnAppendixDefaultValue());
            }
        }
    }

    /**
     * Listener for send statement changes
     *
     */
    protected class SendStatementChangeListener implements PropertyChangeListener{
        /**
         * Value 1 reloads statement frequencies and keeps the earlier choice; values 2 and 3 clear
         * and lock the frequency.
         */
        public void propertyChange(PropertyChangeEvent evt){
            if (evt.getSource() == rbSendStatement){
                rbSendStatementIsSelected = true;
                switch (rbSendStatement.getSelectedValue()){
                    case 1:
                        InvoiceFrequency stFreq = (InvoiceFrequency) cmbFrequencyStatement.getSelectedItem();
                        cmbFrequencyStatement.refreshStatement((BusinessUnit) cmbDefaultBU.getSelectedItem());
                        if (stFreq != null)
                            cmbFrequencyStatement.setSelectedItem(stFreq);
                        if (rbSendStatement.getRBButton(1).isEnabled()){
                            cmbFrequencyStatement.setEnabled(true);
                            cmbFrequencyStatement.setNotNull(true);
                        } else {
                            cmbFrequencyStatement.setEnabled(false);
                            cmbFrequencyStatement.setNotNull(false);
                        }
                        break;
                    case 2:
                        cmbFrequencyStatement.setEnabled(false);
                        cmbFrequencyStatement.setNotNull(false);
                        cmbFrequencyStatement.setSelectedItem(null);
                        break;
                    case 3:
                        cmbFrequencyStatement.setEnabled(false);
                        cmbFrequencyStatement.setNotNull(false);
                        cmbFrequencyStatement.setSelectedItem(null);
                        break;
                }
            }
        }
    }

    /**
     * Rent period change listener
     *
     */
    protected class RentPeriodChangeListener implements PropertyChangeListener{
        /**
         * The correct-additions option needs a rent period above 0, a non-fixed invoice method,
         * access level other than 1 and not mode 3; rent period 0 clears it.
         */
        public void propertyChange(PropertyChangeEvent evt){
            if (evt.getSource() == rbRentPeriod){
                int rentPeriod=rbRentPeriod.getSelectedValue();
                cbCorrectAdditionsOnly.setEnabled(!fixedSettingInvoiceMethod && rentPeriod>0 && getAccessLevel()!=1 && getMode()!=3);
                if(rentPeriod == 0)
                    cbCorrectAdditionsOnly.setSelected(false);
                // down payments only if no rent period is set
                if (hasDownPayments)
                    btnDownPayments.setEnabled(rentPeriod==0 && getMode()!=1 && getMode()!=6);
                
                // The selected frequency is kept across the reload; monthly price frequencies are
                // removed for a rent period above 0 without BM2EXCESS.
                Object freq=cmbInvoiceFrequency.getSelectedItem();
                refreshInvoiceFreqComboBox();
                if (rentPeriod > 0 && !hasBM2Excess)
                  cmbInvoiceFrequency.excludeMonthlyPriceFrequency();
                cmbInvoiceFrequency.setSelectedItem(freq);
            }
        }
    }

    /**
     * Action listener for payment method changes
     *
     */
    protected class PaymentMethodChangeListener implements PropertyChangeListener{
        /**
         * Applies payment method 1 or 2 to the payment type, frequency and pay-by controls, then
         * always refreshes credit card and pay-by settings.
         */
        public void propertyChange(PropertyChangeEvent evt){
            if (evt.getSource() == rbPaymentMethod){
                switch (rbPaymentMethod.getSelectedValue()){
                    case 1:
                        //3rd party invoicing
                        cmbInvoiceFrequency.refreshAll();
                        // Third-party invoicing locks payment type, forces frequency 1 on billing
                        // page 0 and clears pay-by.
                        cmbPaymentType.setEnabled(false);
                        cmbPaymentType.setNotNull(false);
                        rbFrequency.setEnabled(false);
                        rbFrequency.setSelectedValue(1);
                        tabbedPaneBilling.setSelectedIndex(0);
                        cmbPaymentType.setSelectedItem(null);
                        cbPayByCustomer.setEnabled(false);
                        cbPayByCustomer.setSelected(false);
                        break;
                    case 2:
                        // The frequency choice is kept across the reload.
                        InvoiceFrequency freq = (InvoiceFrequency) cmbInvoiceFrequency.getSelectedItem();
                        refreshInvoiceFreqComboBox();
                        cmbInvoiceFrequency.setSelectedItem(freq);
                        // when access level is read only or in view mode, the financial fields are always disabled
                        if(getAccessLevel()!=1 && getMode()!=3){
                            cmbPaymentType.setEnabled(true);

                            // in BNL countries, users not allowed to change the payment term cannot change it
                            // for a customer that is its own debtor
                            if(bnl && getMode()==2 && !userGroup.isAllowChngCustPaymentTerm() &&
                              initialCustomer.getDebtor()!=null && initialCustomer.getDebtor().getID()==initialCustomer.getID()) {
                              cmbPaymentType.setEnabled(false);
                            }
                            cmbPaymentType.setNotNull(true);

                            boolean isEnable = ((getAccessLevel()==0) && getMode()!=3&&customerBillingInfoActivated);

                            int noOfCustomerConnected=0;
                            if(prevDebtor!=null)
                                noOfCustomerConnected=getNoOfCustomersConnectedToPayBy(prevDebtor.getID());

                            // Payment type 7 takes the pay-by customer from a different debtor's
                            // billing info and makes it required; other types clear it and allow
                            // the checkbox only when no customers are connected.
                            if(cmbPaymentType.getSelectedOption()==7){

                                // when payment type is 'PayByCustomer'-7, and the current user has 'full access' then PayByCustomer will be enabled
                                if ((initialCustomer.getDebtor()!=null) && initialCustomer.getDebtor().getID()!=initialCustomer.getID()&&initialCustomer.getDebtor().getCustomerBillingInfo()!=null){
                                    srfPayByCustomer.setPersistentObject(initialCustomer.getDebtor().getCustomerBillingInfo().getPayByCustomer());
                                }
                                srfPayByCustomer.setEnabled(isEnable);
                                srfPayByCustomer.setNotNull(true);
                                cbPayByCustomer.setEnabled(false);
                                cbPayByCustomer.setSelected(false);
                            } else {
                                srfPayByCustomer.setEnabled(false);
                                srfPayByCustomer.setNotNull(false);
                                srfPayByCustomer.clearField();

                                // when the current user has 'full access', there are no customers connected, and PaymentType is NOT 'PayByCustomer'-7 then PayByCustomer will be enabled
                                cbPayByCustomer.setEnabled(isEnable && noOfCustomerConnected==0);
                            }

                            rbFrequency.setEnabled(true);
                        }else{
                            cmbPaymentType.setEnabled(false);
                            cmbPaymentType.setNotNull(false);
                            rbFrequency.setEnabled(false);
                        }
                        break;
                }
                actionPaymentTypeUSSelected();
            }
        }
    }

    /**
     * Abstract base class for all delivery days input fields.
     *
     */
    protected abstract class DeliveryDayInputField implements ABSDataEntryField
    {

        private JABSCheckBox cbDelivery;
        private CustomerDeliveryTextField txtDelivery;
        private boolean deliveryDaysUsEnabled;
        private int dayNo;
        /**
         * Checkbox or text field chosen in the constructor; every ABSDataEntryField call is
         * forwarded to it.
         */
        private ABSDataEntryField currentField;
        /**
         * Text restored by setSelected(true) in text mode.
         */
        private String initialValue;


        /**
         * Create an input field for the delivery day nr. dayNo
         *
         * @param deliveryDaysUsEnabled
         *  Indicates if Delivery days USE/NAVY mode is enabled
         * @param dayNo
         *  Index of the day, starting at 0
         */
        public DeliveryDayInputField(boolean deliveryDaysUsEnabled, int dayNo)
        {
            // The mode is fixed at construction; all later calls use the component chosen here.
            this.deliveryDaysUsEnabled = deliveryDaysUsEnabled;
            this.dayNo = dayNo;

            int i = this.dayNo;
            if (!this.deliveryDaysUsEnabled) {
                // Normal mode: simple checkbox
                cbDelivery = new JABSCheckBox();
                // The label is the day's description in the current language; a missing code falls
                // back to lblDay plus the day number, for example lblDay1 for index 0.
                try {
                    cbDelivery.setText(days.get(i).getCode(ABSSettings.getCurrentLanguage()).getDescription());
                } catch (NullPointerException e) {
                    cbDelivery.setText(res.getString("lblDay" + (i + 1)));

                }
                cbDelivery.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        deliveryDayChanged();
                    }
                });

                currentField = cbDelivery;
            } else {
                // Text mode reports changes on action and on losing focus.
                txtDelivery = initDeliveryTextField();
                txtDelivery.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        deliveryDayChanged();
                    }
                });

                txtDelivery.addFocusListener(new java.awt.event.FocusListener() {
                    @Override
                    public void focusGained(java.awt.event.FocusEvent e) {
                    }

                    @Override
                    public void focusLost(java.awt.event.FocusEvent e) {
                        deliveryDayChanged();
                    }
                });
                currentField = txtDelivery;
            }
        }

        /**
         * Method is to be overridden by subclasses.
         *
         * It is called whenever the delivery day changes state.
         */
        protected abstract void deliveryDayChanged();

        public void setInitialValue(String initialValue) {
            this.initialValue = initialValue;
        }

        /**
         * Returns the component to place on a panel.
         */
        public java.awt.Component getComponent()
        {
            if (deliveryDaysUsEnabled)
                return txtDelivery;
            else
                return cbDelivery;
        }

        /**
         * Get the char describing the delivery type of
         * this delivery day.
         *
         * If delivery days USE/Navy mode is disabled or the txtDelivery field is empty
         * always 'D' is returned; otherwise the delivery type is retrieved from the txtDelivery field.
         *
         * @return
         *  The delivery type of this day.
         */
        public char getDeliveryType()
        {
            if (deliveryDaysUsEnabled && !txtDelivery.getText().equals(""))
                return txtDelivery.getText().charAt(0);
            else
                return 'D';
        }

        /**
         *  Indicates if this day has been selected. In traditional mode (= checkbox)
         *  if the checkbox is checked this method will return true.
         *  If Delivery days USE/NAVY mode is enabled a day is considered selected if the
         *  txtDelivery field is not empty.
         *
         *
         * @return
         *  true if this day has already been selected, false otherwise.
         */
        public boolean isSelected()
        {
            if (deliveryDaysUsEnabled)
                return txtDelivery.isFilled();
            else
                return cbDelivery.isSelected();
        }

        /**
         * Text mode restores initialValue when selected and clears the field when not.
         */
        public void setSelected(boolean b)
        {
            if (deliveryDaysUsEnabled) {
                if(b)
                    txtDelivery.setText(initialValue);
                else
                    txtDelivery.clearField();
            }
            else
                cbDelivery.setSelected(b);
        }


        /**
         * Margins apply only to the checkbox.
         */
        public void setMargin(java.awt.Insets insets)
        {
            if (!deliveryDaysUsEnabled)
                cbDelivery.setMargin(insets);
        }

        public void setEnabled(boolean b)
        {
            if (deliveryDaysUsEnabled)
                txtDelivery.setEnabled(b);
            else
                cbDelivery.setEnabled(b);
        }

        public boolean isEnabled() {
            if (deliveryDaysUsEnabled)
                return txtDelivery.isEnabled();
            else
                return cbDelivery.isEnabled();
        }

        /**
         * Sets the field name.
         *
         * @param fieldName
         *  The new field name.
         */
        public void setFieldName(String fieldName)
        {
            // This and the methods below forward to currentField.
            currentField.setFieldName(fieldName);
        }

        /**
         * Gets the field name.
         *
         * @return
         *  The field name.
         */
        public String getFieldName()
        {
            return currentField.getFieldName();
        }

        /**
         * Sets the color of the field when "Field must be filled"
         *
         * @param notNullColor
         *  The new NotNullColor
         */
        public void setNotNullColor(java.awt.Color notNullColor)
        {
            currentField.setNotNullColor(notNullColor);
        }

        /**
         * Get the color of the field when "Field must be filled"
         *
         * @return
         *  The NotNullColor
         */
        public java.awt.Color getNotNullColor()
        {
            return currentField.getNotNullColor();
        }

        /**
         * Sets the notNullText.
         *
         * @param notNullText
         *  The new NotNullText
         */
        public void setNotNullText(String notNullText)
        {
            currentField.setNotNullText(notNullText);
        }

        /**
         * Gets the notNullText.
         *
         * @return
         *  The notNullText
         */
        public String getNotNullText()
        {
            return currentField.getNotNullText();
        }

        /**
         * Sets the not null flag for this component.
         *
         * @param isNull
         *  Not null flag.
         */
        public void setNotNull(boolean isNull)
        {
            currentField.setNotNull(isNull);
        }

        /**
         * Gets the not null flag for this component.
         *
         * @return
         *  isNotNull Not null flag.
         */
        public boolean isNotNull()
        {
            return currentField.isNotNull();
        }

        /**
         * If field is not mandatory then fill always true else check is it filled.
         *
         * @return
         *  true if field is filled.
         */
        public boolean isFilled()
        {
            return currentField.isFilled();
        }

        /**
         * Sets a field blank.
         */
        public void clearField()
        {
            currentField.clearField();
        }

        /**
         * Disposes everything set up for this field.
         */
        public void actionDestroy()
        {
            currentField.actionDestroy();
        }

        /**
         *  Sets a tool tip text.
         *
         * @param toolTip
         *  New tool tip text.
         */
        public void setABSToolTipText(String toolTip)
        {
            currentField.setABSToolTipText(toolTip);
        }

        /**
         * Gets the tool tip text .
         *
         * @return
         *  The tool tip text.
         */
        public String getABSToolTipText()
        {
            return currentField.getABSToolTipText();
        }

        /**
         * @return
         *  The field currently used for input.
         */
        public ABSDataEntryField getCurrentField()
        {
            return currentField;
        }

    }

    /**
     * Notifies all PWB fields that the underlying state has changed.
     *
     */
    protected void firePwbDeliveryDayChanged()
    {
        // Notifies only enabled residential day inputs; does nothing when the array is null.
        for (int i=0; i<7; i++)
            if (pwbDeliveryDaysInputFields != null && pwbDeliveryDaysInputFields[i].isEnabled()) {
                pwbDeliveryDaysInputFields[i].deliveryDayChanged();
            }
    }

    /**
     * Unchecked: a single fallback option is selected, 4 for a default of 4 or less and 6
     * otherwise. Checked: options 1 to 3 are offered with 4 hidden, or option 5 is selected with 6
     * hidden.
     */
    protected void refreshLinenReduceFactor () {
        if (!cbLinenReduceFactor.isSelected()) {
            if (settingDefaultReduceFactor <= 4) {
                cmbLinenReduceFactor.setOptionVisible(4, true);
                cmbLinenReduceFactor.setSelectedOption(4);
                cmbLinenReduceFactor.setOptionVisible(1, false);
                cmbLinenReduceFactor.setOptionVisible(2, false);
                cmbLinenReduceFactor.setOptionVisible(3, false);
            } else {
                cmbLinenReduceFactor.setOptionVisible(5, false);
                cmbLinenReduceFactor.setOptionVisible(6, true);
                cmbLinenReduceFactor.setSelectedOption(6);
            }
        } else {
            if (settingDefaultReduceFactor <= 4) {
                cmbLinenReduceFactor.setOptionVisible(1, true);
                cmbLinenReduceFactor.setOptionVisible(2, true);
                cmbLinenReduceFactor.setOptionVisible(3, true);
                cmbLinenReduceFactor.setOptionVisible(4, false);
            } else {
                cmbLinenReduceFactor.setOptionVisible(5, true);
                cmbLinenReduceFactor.setOptionVisible(6, false);
                cmbLinenReduceFactor.setSelectedOption(5);
            }
        }
        
   }

    /**
     * Opens the down payments dialog with customerDownPayments, replacing any earlier instance.
     */
    protected void actionDownPayments () {
        if (customerDownPaymentsDialog != null ) {
            customerDownPaymentsDialog.actionDestroy();
            customerDownPaymentsDialog.dispose();
        } 
        if(isOpenedFromGrid())
            customerDownPaymentsDialog = new CustomerDownPaymentsDialog((Frame)getParentDataEntryForm(), this, customerDownPayments, (Customer) getCurrentObject());
        else
            customerDownPaymentsDialog = new CustomerDownPaymentsDialog(MainFrame.getInstance(), this, customerDownPayments, (Customer) getCurrentObject());
        customerDownPaymentsDialog.setVisible(true);
        customerDownPaymentsDialog.requestFocus();
       
    }
}
