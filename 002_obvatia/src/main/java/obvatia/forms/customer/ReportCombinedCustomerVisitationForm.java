/*
 * Builds a selection dialog that runs up to five reports in one batch. They share one set of main
 * selections (date range, chain, customer, department, wearer and product), and each report has
 * its own options on a tab. initializeMainPanel creates every control, wires the All check boxes
 * and search fields to the set...Enabled and check... helpers, lays out the grid and ends with
 * fillDefaults. actionOk validates each from/to pair in a fixed order and puts wide default bounds
 * wherever All is ticked. It then hands every value to a daemon MyThread, whose run method fills
 * report engine parameters, stores server-side rows where a report needs a run ID, and prints or
 * previews each ticked report in turn.
 */
package obvatia.forms.customer;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DTOMissingItemsParameters;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.ABSReportFormSelectionDialog;
import obvatia.forms.garment.FlagComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.StayComboBox;
import obvatia.forms.garment.WearerFunctionComboBox;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.forms.scan.RagReasonComboBox;
import obvatia.forms.scan.RepairTypeComboBox;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.sql.Date;
import java.util.Calendar;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The dialog keeps no report state between runs apart from its controls and the two cached
 * customers. Every value a report needs is read from the controls in actionOk and copied into the
 * thread object, so the controls may be changed or the dialog closed while reports are still being
 * produced. mainPanel, which initializeMainPanel assigns, is not declared in this class, so it is
 * inherited from the selection dialog superclass.
 */
public class ReportCombinedCustomerVisitationForm extends ABSReportFormSelectionDialog {
    
    /**
     * Loaded at the start of initializeMainPanel, which is the only place in this class that
     * assigns it. The constructor reads it immediately after super(f), so the title lookup depends
     * on initializeMainPanel having run by then. Both inner radio-button models load their own
     * copy of the same bundle instead of reading this field.
     */
    private transient ABSResourceBundle res;
    /**
     * Fading labels act as section headers. Each is added with addFilledComponent across all nine
     * grid columns, so the header spans the full width of its panel.
     */
    JABSFaddingLabel lblMainSelections;
    JABSFaddingLabel lblProductSelections;
    JABSFaddingLabel lblMiscellaneousSelection;
    /**
     * Loaded from the server in initializeMainPanel by the current system user ID. If the load
     * throws, the exception handler is called and the field stays null, because the assignment
     * never completes.
     */
    SysUserProfile currentUser;
    
    // From date, to date
    private javax.swing.JLabel lblFromDate;
    private javax.swing.JLabel lblToDate;
    /**
     * Both date fields are marked not-null, but actionOk still checks them for null explicitly
     * before reading their SQL dates. A property change listener on dfFromDate calls
     * checkDateSelection, so the two not-scanned dates on the report tabs follow whatever is
     * entered here.
     */
    private obvatia.swing.JABSDateField dfFromDate;
    private obvatia.swing.JABSDateField dfToDate;
    /**
     * Each redisplay component is bound with setRedisplayFor to the date field to its left and
     * sits beside it in the grid, spanning two columns.
     */
    private obvatia.swing.JABSRedisplayDate rdFromDate;
    private obvatia.swing.JABSRedisplayDate rdToDate;
    
    // From Chain, to Chain - From Customer, To Customer
    private javax.swing.JLabel lblFromChain;
    private javax.swing.JLabel lblToChain;
    /**
     * Created through the ChainComboBox factory and paired with linkFromToField. When the chain
     * range is enabled, setChainSelectionEnabled preselects the first entry in the From box and
     * the last entry in the To box, so the widest range is the starting point.
     */
    private obvatia.forms.customer.ChainComboBox cmbFromChain;
    private obvatia.forms.customer.ChainComboBox cmbToChain;
    private obvatia.swing.JABSCheckBox cbAllChains;
    private javax.swing.JLabel lblFromCustomer;
    private javax.swing.JLabel lblToCustomer;
    /**
     * Both customer search fields call checkCustomerSelection from their action listeners. The
     * customer range is the gate for the department, wearer and product filters: those narrower
     * filters open only when From and To hold the same customer.
     */
    private obvatia.forms.customer.JABSCustomerSearchField srfFromCustomer;
    private obvatia.forms.customer.JABSCustomerSearchField srfToCustomer;
    private obvatia.swing.JABSCheckBox cbAllCustomers;
    
    // From Department, to Department - From wearer, to Wearer
    private javax.swing.JLabel lblFromDepartment;
    private javax.swing.JLabel lblToDepartment;
    /**
     * The department boxes are refreshed with the From customer's ID only when they are enabled
     * and both customer fields are filled. Until then their lists are not tied to any customer.
     */
    private obvatia.forms.customer.DepartmentComboBox cmbFromDepartment;
    private obvatia.forms.customer.DepartmentComboBox cmbToDepartment;
    private obvatia.swing.JABSCheckBox cbAllDepartments;
    private javax.swing.JLabel lblFromWearer;
    private javax.swing.JLabel lblToWearer;
    /**
     * The wearer search fields are filtered with setCustomerToFilterFor on the From customer when
     * they are enabled. actionOk reads the wearer number through the WearerEmployment object held
     * in each field.
     */
    private obvatia.forms.garment.JABSWearerEmploymentSearchField srfFromWearer;
    private obvatia.forms.garment.JABSWearerEmploymentSearchField srfToWearer;
    private obvatia.swing.JABSCheckBox cbAllWearers;
    
    // From Product, to product
    private javax.swing.JLabel lblFromProduct;
    private javax.swing.JLabel lblToProduct;
    /**
     * The product fields restrict merchandise types and a type letter at creation. They call
     * checkProductSelection, which decides whether the size and finishing-method ranges may be
     * narrowed.
     */
    private obvatia.forms.product.JABSProductSearchField srfFromProduct;
    private obvatia.forms.product.JABSProductSearchField srfToProduct;
    private obvatia.swing.JABSCheckBox cbAllProducts;
    
    
    // tabbed panel
    JTabbedPane tabPanel;
    
    // BR Items
    JABSFaddingLabel lblBRItems;
    /**
     * The BR items box decides whether the first report runs. Its listener passes the box's state
     * to setBRItemsSelectionEnabled, which resets the tab's options and enables or disables them.
     */
    private obvatia.swing.JABSCheckBox cbBRItems;
    // From Reason, to reason
    private javax.swing.JLabel lblFromReason;
    private javax.swing.JLabel lblToReason;
    private obvatia.forms.garment.ReasonCodeComboBox cmbFromReason;
    private obvatia.forms.garment.ReasonCodeComboBox cmbToReason;
    private obvatia.swing.JABSCheckBox cbAllReasons;
    // From RagReason, to RagReason
    private javax.swing.JLabel lblFromRagReason;
    private javax.swing.JLabel lblToRagReason;
    private obvatia.forms.scan.RagReasonComboBox cmbFromRagReason;
    private obvatia.forms.scan.RagReasonComboBox cmbToRagReason;
    private obvatia.swing.JABSCheckBox cbAllRagReasons;
    // show details, show department level
    private obvatia.swing.JABSCheckBox cbShowDetails;
    private obvatia.swing.JABSCheckBox cbShowDepartmentLevel;
    
    
    // Inventory usage
    JABSFaddingLabel lblInventoryUsage;
    /**
     * The inventory usage box controls whether the usage report runs. The tab has one further
     * option, cbLayoutPerSize, which is passed to the report as PARAM_LAYOUTPERSIZE.
     */
    private obvatia.swing.JABSCheckBox cbInventoryUsage;
    // layout per size
    private obvatia.swing.JABSCheckBox cbLayoutPerSize;
    
    // Inventory Status (not scanned since)
    JABSFaddingLabel lblInventoryStatus;
    /**
     * The not-scanned-since date is required by actionOk even when this box is unticked.
     * checkDateSelection overwrites it whenever the main From date changes.
     */
    private obvatia.swing.JABSCheckBox cbInventoryStatus;
    private javax.swing.JLabel lblNotScannedSince;
    private obvatia.swing.JABSDateField dfNotScannedSince;
    private obvatia.swing.JABSRedisplayDate rdNotScannedSince;
    
    // Missing Items
    JABSFaddingLabel lblMissingItems;
    /**
     * The Missing Items tab has the most options: size, finishing-method, flag and stay ranges, a
     * not-scanned-after date, status and sort radio groups, and two flags. run turns these into
     * both report parameters and a server-side query object.
     */
    private obvatia.swing.JABSCheckBox cbMissingItems;
    // From Size, to Size
    private javax.swing.JLabel lblFromSize;
    private javax.swing.JLabel lblToSize;
    private obvatia.forms.product.SizeDefinitionComboBox cmbFromSize;
    private obvatia.forms.product.SizeDefinitionComboBox cmbToSize;
    private obvatia.swing.JABSCheckBox cbAllSizes;
    // From Fin, to Fin
    private javax.swing.JLabel lblFromFin;
    private javax.swing.JLabel lblToFin;
    private obvatia.forms.product.FinishingMethodComboBox cmbFromFin;
    private obvatia.forms.product.FinishingMethodComboBox cmbToFin;
    private obvatia.swing.JABSCheckBox cbAllFin;
    // From Flag, to Flag
    private javax.swing.JLabel lblFromFlag;
    private javax.swing.JLabel lblToFlag;
    private obvatia.forms.garment.FlagComboBox cmbFromFlag;
    private obvatia.forms.garment.FlagComboBox cmbToFlag;
    private obvatia.swing.JABSCheckBox cbAllFlags;
    // From Stay, to Stay
    private javax.swing.JLabel lblFromStay;
    private javax.swing.JLabel lblToStay;
    private obvatia.forms.garment.StayComboBox cmbFromStay;
    private obvatia.forms.garment.StayComboBox cmbToStay;
    private obvatia.swing.JABSCheckBox cbAllStays;
    // Not scanned after
    private javax.swing.JLabel lblNotScannedAfter;
    /**
     * Like dfNotScannedSince, this date is reset by checkDateSelection to the main From date, or
     * to six months ago when the From date is empty. It is passed to the report as PARAM_DATE.
     */
    private obvatia.swing.JABSDateField dfNotScannedAfter;
    // Status
    private javax.swing.JLabel lblStatus;
    /**
     * The status group is built from StatusRBBtnGroup, whose option values are 1 to 3. run maps
     * the selected value to the status code string sent to the report and to the server query.
     */
    private obvatia.swing.ABSRBBtnGroup btnGroupStatus;
    // Sort
    private javax.swing.JLabel lblSort;
    /**
     * The sort group is built from SortRBBtnGroup, whose option values are 0 and 1. The selected
     * value goes straight to the report as PARAM_SORTORDER.
     */
    private obvatia.swing.ABSRBBtnGroup btnGroupSort;
    // Apply depreciation
    private obvatia.swing.JABSCheckBox cbApplyDepreciation;
    // Don't show ID codes
    private obvatia.swing.JABSCheckBox cbDontShowIDCodes;
    
    // Repairs
    JABSFaddingLabel lblRepairs;
    private obvatia.swing.JABSCheckBox cbRepairs;
    // From wearer function, to wearerfunction
    private javax.swing.JLabel lblFromFunction;
    private javax.swing.JLabel lblToFunction;
    private obvatia.forms.garment.WearerFunctionComboBox cmbFromFunction;
    private obvatia.forms.garment.WearerFunctionComboBox cmbToFunction;
    private obvatia.swing.JABSCheckBox cbAllWearerFunctions;
    // From Repair type, to repairtype
    private javax.swing.JLabel lblFromRepairType;
    private javax.swing.JLabel lblToRepairType;
    private obvatia.forms.scan.RepairTypeComboBox cmbFromRepairType;
    private obvatia.forms.scan.RepairTypeComboBox cmbToRepairType;
    private obvatia.swing.JABSCheckBox cbAllRepairTypes;
    // Statuses
    private javax.swing.JLabel lblStatus2;
    /**
     * These four repair-status boxes become separate boolean report parameters. actionOk rejects
     * the run when all four are unticked, whether or not the repairs report is ticked.
     */
    private obvatia.swing.JABSCheckBox cbStatusCharged;
    private obvatia.swing.JABSCheckBox cbStatusFreeOfCharge;
    private obvatia.swing.JABSCheckBox cbStatusChargeCancelled;
    private obvatia.swing.JABSCheckBox cbStatusNoRepairCharge;
    // Show price and amount, customer level, department level, wearer level
    private javax.swing.JLabel lblShow;
    private obvatia.swing.JABSCheckBox cbPriceAndAmounts;
    private obvatia.swing.JABSCheckBox cbCustomerLevel;
    private obvatia.swing.JABSCheckBox cbDepartmentLevel;
    private obvatia.swing.JABSCheckBox cbWearerLevel;
    // Show ID Codes
    private obvatia.swing.JABSCheckBox cbShowIDCodes;
    
    // Miscellaneous
    private obvatia.swing.JABSCheckBox cbPagePerCustomer;
    private obvatia.swing.JABSCheckBox cbPreview;
    private obvatia.swing.JABSCheckBox cbSelections;
    
    /**
     * The lowest and highest customer for the current business unit, loaded once in fillDefaults.
     * setCustomerSelectionEnabled uses them to prefill the customer range. They stay null if the
     * load fails, and the single-customer branch is then skipped.
     */
    Customer minCustomer;
    Customer maxCustomer;
    
    /**
     * These five report files are used in this order by MyThread.run. A new ReportEngineNew is
     * created for each report that runs, except the first, whose engine is created up front.
     */
    private static final String reportName1 = "RaggedItemsFromCirc.rpt";
    private static final String reportName2 = "InventoryUsageAnalysis.rpt";
    private static final String reportName3 = "SummarizedInventoryActivity_sh.rpt";
    private static final String reportName4 = "NotScannedItemsRV.rpt";
    private static final String reportName5 = "Repairs.rpt";
    
    /**
     * The constructor sets the title from res right after the superclass constructor returns. res
     * must therefore already be loaded when super(f) completes, or the lookup fails.
     */
    public ReportCombinedCustomerVisitationForm(Frame f) throws Exception {
        super(f);
        setTitle(res.getString("titleReport"));
    }
    
    /**
     * A radio-button model with two options. It fills the inherited optionValues and optionText
     * arrays in parallel, so index i pairs a value with its label.
     */
    private class SortRBBtnGroup extends ABSRBBtnGroupModel {
        
        /**
         * The model loads its own bundle with the same name as the outer class's bundle. Its
         * labels therefore do not depend on the outer res field having been set.
         */
        ABSResourceBundle res = ABSResourceBundle.getBundle(
        "ReportCombinedCustomerVisitationForm_Res");
        
        SortRBBtnGroup() {
            // Both arrays are sized to the option count. A third option needs both sizes raised,
            // because the values and texts are matched by index.
            optionValues = new int[2];
            optionText = new String[2];
            optionValues[0] = 0;
            optionText[0] = res.getString("rbSortOnWearer");
            optionValues[1] = 1;
            optionText[1] = res.getString("rbSortOnLastScanDate");
        }
    }
    
    /**
     * A radio-button model with three options, whose values start at 1 rather than 0. The Missing
     * Items layout fetches these buttons with getRBButton(1), (2) and (3), matching these values.
     */
    private class StatusRBBtnGroup extends ABSRBBtnGroupModel {
        
        ABSResourceBundle res = ABSResourceBundle.getBundle(
        "ReportCombinedCustomerVisitationForm_Res");
        
        StatusRBBtnGroup() {
            optionValues = new int[3];
            optionText = new String[3];
            // run maps these values to status codes: 1 to "10", 2 to "20" and 3 to "30". Changing
            // a value here also changes which code is sent to the report and to the server query.
            optionValues[0] = 1;
            optionText[0] = res.getString("rbStock");
            optionValues[1] = 2;
            optionText[1] = res.getString("rbInCirc");
            optionValues[2] = 3;
            optionText[2] = res.getString("rbAssigned");
        }
    }
    
    /**
     * This methods sets all selections to corresponding default values;
     */
    private void fillDefaults() {
        
        // Main selections
        Calendar cal = Calendar.getInstance();
        // Each derived default date takes today from the Calendar created above and moves it six
        // months back with ABSUtil.getDatePlusMonths. dfNotScannedSince and dfNotScannedAfter get
        // the same value further down.
        dfFromDate.setDate(ABSUtil.getDatePlusMonths(new Date(cal.getTime().getTime()),-6));
        cbAllChains.setSelected(true);
        // Ticking All and then calling the setter with false clears both chain boxes and disables
        // them. The control state then matches what actionOk expects when All is ticked: no chain
        // needs to be read and the wide bounds are used.
        setChainSelectionEnabled(false);
        cbAllCustomers.setSelected(true);
        setCustomerSelectionEnabled(false);
        try {
            // The lowest and highest customer for the current business unit are fetched before any
            // customer range can be enabled, because setCustomerSelectionEnabled(true) prefills
            // the search fields from them. Failures go to the exception handler, and the rest of
            // the defaults are still applied.
            minCustomer = (Customer)ProxyAppServer.getInstance().
            getCustomerMgr().getMinCustomer(true,false,
            ABSSettings.getCurrentBusinessUnit().getID(),true,null);
            maxCustomer = (Customer)ProxyAppServer.getInstance().
            getCustomerMgr().getMaxCustomer(true,false,
            ABSSettings.getCurrentBusinessUnit().getID(),true,null);
        } catch(Exception e) {
            ExceptionHandler.handle(e);
        }
        cbAllDepartments.setSelected(true);
        // The All Departments box starts disabled. It is enabled only where the customer range
        // resolves to one customer, in setCustomerSelectionEnabled and checkCustomerSelection,
        // because the department list is loaded per customer.
        cbAllDepartments.setEnabled(false);
        setDepartmentSelectionEnabled(false);
        cbAllWearers.setSelected(true);
        // The wearer box starts disabled for the same reason as departments: the wearer search is
        // filtered by a single selected customer, which does not exist while All customers is
        // ticked.
        cbAllWearers.setEnabled(false);
        setWearerSelectionEnabled(false);
        cbAllProducts.setSelected(true);
        cbAllProducts.setEnabled(true);
        // setProductSelectionEnabled also resets the size and finishing-method rows, so the two
        // calls below for those rows repeat work that has already been done here.
        setProductSelectionEnabled(false);
        
        // BR Items selections
        cbBRItems.setSelected(true);
        cbAllReasons.setSelected(true);
        setReasonSelectionEnabled(false);
        cbAllRagReasons.setSelected(true);
        setRagReasonSelectionEnabled(false);
        cbShowDetails.setSelected(true);
        cbShowDepartmentLevel.setSelected(false);
        
        // Inventory usage selections
        cbInventoryUsage.setSelected(true);
        // cbLayoutPerSize is ticked here, but setInventoryUsageSelectionEnabled always unticks it.
        // Toggling the inventory usage box off and on therefore leaves it unticked.
        cbLayoutPerSize.setSelected(true);
        
        // Inventory status selections
        cbInventoryStatus.setSelected(true);
        dfNotScannedSince.setDate(ABSUtil.getDatePlusMonths(new Date(cal.getTime().getTime()),-6));
        
        // Missing items selections
        cbMissingItems.setSelected(true);
        cbAllSizes.setSelected(true);
        // Size filtering depends on a single chosen product, which All products excludes, so the
        // All Sizes box starts disabled. checkProductSelection and setMissingItemsSelectionEnabled
        // can enable it later.
        cbAllSizes.setEnabled(false);
        setSizeSelectionEnabled(false);
        cbAllFin.setSelected(true);
        cbAllFin.setEnabled(true);
        setFinishingSelectionEnabled(false);
        // The flag and stay boxes are refreshed with argument 1 before their All boxes are ticked.
        // Otherwise they would hold no list when their range is later enabled.
        cmbFromFlag.refresh(1);
        cmbToFlag.refresh(1);
        cbAllFlags.setSelected(true);
        setFlagSelectionEnabled(false);
        cmbFromStay.refresh(1);
        cmbToStay.refresh(1);
        cbAllStays.setSelected(true);
        setStaySelectionEnabled(false);
        dfNotScannedAfter.setDate(ABSUtil.getDatePlusMonths(new Date(cal.getTime().getTime()),-6));
        // The radio defaults use option values, not positions. Value 2 selects the second status
        // option and value 0 the first sort option. setMissingItemsSelectionEnabled restores the
        // same two values.
        btnGroupStatus.setSelectedValue(2);
        btnGroupSort.setSelectedValue(0);
        cbApplyDepreciation.setSelected(true);
        cbDontShowIDCodes.setSelected(false);
        
        // Repairs selections
        cbRepairs.setSelected(true);
        cbAllWearerFunctions.setSelected(true);
        cbAllWearerFunctions.setEnabled(true);
        // Functions are refreshed per customer in setFunctionSelectionEnabled. With All customers
        // ticked, that method returns before any refresh.
        setFunctionSelectionEnabled(false);
        cbAllRepairTypes.setSelected(true);
        cbAllRepairTypes.setEnabled(true);
        setRepairTypeSelectionEnabled(false);
        cbStatusCharged.setSelected(true);
        cbStatusFreeOfCharge.setSelected(true);
        cbStatusChargeCancelled.setSelected(true);
        cbStatusNoRepairCharge.setSelected(true);
        cbPriceAndAmounts.setSelected(true);
        cbCustomerLevel.setSelected(true);
        cbDepartmentLevel.setSelected(true);
        cbWearerLevel.setSelected(true);
        cbShowIDCodes.setSelected(false);
        
        // Miscellaneous
        cbPagePerCustomer.setSelected(true);
        // The miscellaneous defaults tick page-per-customer, printing of selections and preview,
        // so by default each report opens in preview rather than going straight to the printer.
        cbSelections.setSelected(true);
        cbPreview.setSelected(true);
    }
    
    /**
     * The fields are cleared before they are disabled, so a disabled range never keeps a stale
     * choice. When the range is enabled, the From box gets index 0 and the To box gets its last
     * index, the widest range. With five chains, the To index is 5 - 1 = 4.
     */
    private void setChainSelectionEnabled(boolean enabled) {
        if(!enabled) {
            cmbFromChain.clearField();
            cmbToChain.clearField();
        }
        cmbFromChain.setEnabled(enabled);
        cmbToChain.setEnabled(enabled);
        if(enabled) {
            cmbFromChain.setSelectedIndex(0);
            cmbToChain.setSelectedIndex(cmbToChain.getModel().getSize() - 1);
        }
    }
    
    /**
     * This runs when All customers is toggled. Enabling it prefills From and To with the cached
     * lowest and highest customers. Disabling it clears the fields and forces the department and
     * wearer rows back to All, disabled, with the product filter lifted.
     */
    private void setCustomerSelectionEnabled(boolean enabled) {
        if(!enabled) {
            srfFromCustomer.clearField();
            srfToCustomer.clearField();
        }
        srfFromCustomer.setEnabled(enabled);
        srfToCustomer.setEnabled(enabled);
        if(enabled) {
            srfFromCustomer.setPersistentObject(minCustomer);
            srfToCustomer.setPersistentObject(maxCustomer);
            // The equality test holds only when the business unit has exactly one customer, so the
            // lowest and the highest are the same. Departments and wearers then become selectable
            // at once, without waiting for checkCustomerSelection.
            if((minCustomer != null) && (maxCustomer != null) &&
            minCustomer.equals(maxCustomer)) {
                cbAllDepartments.setEnabled(true);
                cbAllDepartments.setSelected(true);
                setDepartmentSelectionEnabled(false);
                cbAllWearers.setEnabled(true);
                cbAllWearers.setSelected(true);
                setWearerSelectionEnabled(false);
                // The product filter takes the ID of the customer just placed in the From field.
                // That is minCustomer, and in this branch it equals maxCustomer.
                srfFromProduct.setFilterForCustomer(srfFromCustomer.
                getSelectedCustomer().getID());
                srfToProduct.setFilterForCustomer(srfFromCustomer.getSelectedCustomer().
                getID());
            }
        } else {
            cbAllDepartments.setSelected(true);
            cbAllDepartments.setEnabled(false);
            setDepartmentSelectionEnabled(false);
            cbAllWearers.setSelected(true);
            cbAllWearers.setEnabled(false);
            setWearerSelectionEnabled(false);
            // -1 is passed instead of a customer ID whenever the range does not name a single
            // customer. checkCustomerSelection uses the same value.
            srfFromProduct.setFilterForCustomer(-1);
            srfToProduct.setFilterForCustomer(-1);
        }
    }
    
    /**
     * Enabled and not-null are switched together, so a disabled range is optional and an enabled
     * one is required. When enabling, the method returns early if either customer field is empty.
     * The boxes are then enabled but keep whatever list they already had.
     */
    private void setDepartmentSelectionEnabled(boolean enabled) {
        cmbFromDepartment.setEnabled(enabled);
        cmbToDepartment.setEnabled(enabled);
        if(!enabled) {
            cmbFromDepartment.setNotNull(false);
            cmbToDepartment.setNotNull(false);
            cmbFromDepartment.setSelectedItem(null);
            cmbToDepartment.setSelectedItem(null);
        }
        if(enabled) {
            cmbFromDepartment.setNotNull(true);
            cmbToDepartment.setNotNull(true);
            if (srfFromCustomer.getSelectedCustomer() == null || srfToCustomer.getSelectedCustomer() == null)
                return;
            // Both boxes are refreshed with the From customer's ID. They therefore hold the same
            // list, which is why the To index can be computed from cmbFromDepartment's size: with
            // eight departments, the To box gets index 7.
            cmbFromDepartment.refresh(srfFromCustomer.getSelectedCustomer().getID(),true);
            cmbToDepartment.refresh(srfFromCustomer.getSelectedCustomer().getID(),true);
            cmbFromDepartment.setSelectedIndex(0);
            cmbToDepartment.setSelectedIndex(cmbFromDepartment.getModel().getSize()-1);
        }
    }
    
    /**
     * This mirrors the department setter. Disabling empties both wearer fields with
     * setPersistentObject(null), and enabling marks them required and filters the search to the
     * From customer when both customer fields are filled.
     */
    private void setWearerSelectionEnabled(boolean enabled) {
        srfFromWearer.setEnabled(enabled);
        srfToWearer.setEnabled(enabled);
        if(!enabled) {
            srfFromWearer.setNotNull(false);
            srfToWearer.setNotNull(false);
            srfFromWearer.setPersistentObject(null);
            srfToWearer.setPersistentObject(null);
        }
        if(enabled) {
            srfFromWearer.setNotNull(true);
            srfToWearer.setNotNull(true);
            if (srfFromCustomer.getSelectedCustomer() == null || srfToCustomer.getSelectedCustomer() == null)
                return;
            srfFromWearer.setCustomerToFilterFor(srfFromCustomer.getSelectedCustomer());
            srfToWearer.setCustomerToFilterFor(srfFromCustomer.getSelectedCustomer());
        }
    }
    
    /**
     * Whatever the argument, the size and finishing rows are reset, because a new product range
     * makes earlier size or finishing choices meaningless. All Sizes is disabled and All Finishing
     * stays enabled, as in fillDefaults.
     */
    private void setProductSelectionEnabled(boolean enabled) {
        if(!enabled) {
            srfFromProduct.clearField();
            srfToProduct.clearField();
        }
        srfFromProduct.setEnabled(enabled);
        srfToProduct.setEnabled(enabled);
        cbAllSizes.setSelected(true);
        cbAllSizes.setEnabled(false);
        setSizeSelectionEnabled(false);
        cbAllFin.setSelected(true);
        cbAllFin.setEnabled(true);
        setFinishingSelectionEnabled(false);
    }
    
    /**
     * The reason and rag-reason ranges and both display boxes are reset before anything is enabled
     * or disabled. Unticking and reticking the BR box therefore discards any custom choices. Only
     * the All boxes and display options follow the argument; the range boxes stay disabled until
     * their All box is unticked.
     */
    public void setBRItemsSelectionEnabled(boolean enabled) {
        cmbFromReason.clearField();
        cmbToReason.clearField();
        cmbFromRagReason.clearField();
        cmbToRagReason.clearField();
        cbAllReasons.setSelected(true);
        setReasonSelectionEnabled(false);
        cbAllRagReasons.setSelected(true);
        setRagReasonSelectionEnabled(false);
        cbShowDetails.setSelected(true);
        cbShowDepartmentLevel.setSelected(false);
        cbAllReasons.setEnabled(enabled);
        cbAllRagReasons.setEnabled(enabled);
        cbShowDetails.setEnabled(enabled);
        cbShowDepartmentLevel.setEnabled(enabled);
    }
    
    /**
     * The per-size layout box is unticked whatever the argument, and then enabled or disabled with
     * the report box.
     */
    public void setInventoryUsageSelectionEnabled(boolean enabled) {
        cbLayoutPerSize.setSelected(false);
        cbLayoutPerSize.setEnabled(enabled);
    }
    
    /**
     * Calling checkDateSelection here resets both not-scanned dates from the main From date,
     * including dfNotScannedAfter on the Missing Items tab. Only the not-scanned-since field
     * follows the argument.
     */
    public void setInventoryStatusSelectionEnabled(boolean enabled) {
        checkDateSelection();
        dfNotScannedSince.setEnabled(enabled);
    }
    
    /**
     * Every Missing Items option goes back to its default first: all four ranges cleared with All
     * ticked, the dates re-derived, status value 2, sort value 0, depreciation on and ID codes
     * shown. Only then are the All boxes, the date, both radio groups and the two flags enabled or
     * disabled with the argument.
     */
    public void setMissingItemsSelectionEnabled(boolean enabled) {
        cmbFromSize.clearField();
        cmbToSize.clearField();
        cbAllSizes.setSelected(true);
        setSizeSelectionEnabled(false);
        cmbFromFin.clearField();
        cmbToFin.clearField();
        cbAllFin.setSelected(true);
        setFinishingSelectionEnabled(false);
        cmbFromFlag.clearField();
        cmbToFlag.clearField();
        cbAllFlags.setSelected(true);
        setFlagSelectionEnabled(false);
        cmbFromStay.clearField();
        cmbToStay.clearField();
        cbAllStays.setSelected(true);
        setStaySelectionEnabled(false);
        checkDateSelection();
        btnGroupStatus.setSelectedValue(2);
        btnGroupSort.setSelectedValue(0);
        cbApplyDepreciation.setSelected(true);
        cbDontShowIDCodes.setSelected(false);
        cbAllSizes.setEnabled(enabled);
        cbAllFin.setEnabled(enabled);
        cbAllFlags.setEnabled(enabled);
        cbAllStays.setEnabled(enabled);
        dfNotScannedAfter.setEnabled(enabled);
        btnGroupStatus.setEnabled(enabled);
        btnGroupSort.setEnabled(enabled);
        cbApplyDepreciation.setEnabled(enabled);
        cbDontShowIDCodes.setEnabled(enabled);
    }
    
    /**
     * The same reset-then-toggle pattern as the other report tabs. Both ranges are cleared and set
     * to All, and the statuses and show levels are all ticked. Then every option on the tab except
     * cbShowIDCodes is enabled or disabled to match the repairs box.
     */
    public void setRepairsSelectionEnabled(boolean enabled) {
        cmbFromFunction.clearField();
        cmbToFunction.clearField();
        cbAllWearerFunctions.setSelected(true);
        setFunctionSelectionEnabled(false);
        cmbFromRepairType.clearField();
        cmbToRepairType.clearField();
        cbAllRepairTypes.setSelected(true);
        setRepairTypeSelectionEnabled(false);
        cbStatusCharged.setSelected(true);
        cbStatusFreeOfCharge.setSelected(true);
        cbStatusChargeCancelled.setSelected(true);
        cbStatusNoRepairCharge.setSelected(true);
        cbPriceAndAmounts.setSelected(true);
        cbCustomerLevel.setSelected(true);
        cbDepartmentLevel.setSelected(true);
        cbWearerLevel.setSelected(true);
        cbAllWearerFunctions.setEnabled(enabled);
        cbAllRepairTypes.setEnabled(enabled);
        cbStatusCharged.setEnabled(enabled);
        cbStatusFreeOfCharge.setEnabled(enabled);
        cbStatusChargeCancelled.setEnabled(enabled);
        cbStatusNoRepairCharge.setEnabled(enabled);
        cbPriceAndAmounts.setEnabled(enabled);
        cbCustomerLevel.setEnabled(enabled);
        cbDepartmentLevel.setEnabled(enabled);
        cbWearerLevel.setEnabled(enabled);
    }
    
    /**
     * The reason range is enabled before the selection is set and disabled before it is cleared.
     * When enabled, it runs from the first to the last reason in the list.
     */
    private void setReasonSelectionEnabled(boolean enabled) {
        cmbFromReason.setEnabled(enabled);
        cmbToReason.setEnabled(enabled);
        if(!enabled) {
            cmbFromReason.clearField();
            cmbToReason.clearField();
        }
        if(enabled) {
            cmbFromReason.setSelectedIndex(0);
            cmbToReason.setSelectedIndex(cmbToReason.getModel().getSize() - 1);
        }
    }
    
    /**
     * Same pattern as the reason range: the rag-reason range opens at the first and last entries
     * of the list, and is cleared when disabled.
     */
    private void setRagReasonSelectionEnabled(boolean enabled) {
        cmbFromRagReason.setEnabled(enabled);
        cmbToRagReason.setEnabled(enabled);
        if(!enabled) {
            cmbFromRagReason.clearField();
            cmbToRagReason.clearField();
        }
        if(enabled) {
            cmbFromRagReason.setSelectedIndex(0);
            cmbToRagReason.setSelectedIndex(cmbToRagReason.getModel().getSize() - 1);
        }
    }
    
    /**
     * When enabled, both size boxes are refreshed for the From product and set to its first and
     * last size. If either product field is empty, the method returns with the boxes enabled but
     * not refreshed.
     */
    private void setSizeSelectionEnabled(boolean enabled) {
        cmbFromSize.setEnabled(enabled);
        cmbToSize.setEnabled(enabled);
        if(!enabled) {
            cmbFromSize.clearField();
            cmbToSize.clearField();
        }
        if(enabled) {
            if (srfFromProduct.getSelectedProduct() == null || srfToProduct.getSelectedProduct() == null)
                return;
            cmbFromSize.refresh(srfFromProduct.getSelectedProduct().getID());
            cmbFromSize.setSelectedIndex(0);
            cmbToSize.refresh(srfFromProduct.getSelectedProduct().getID());
            cmbToSize.setSelectedIndex(cmbToSize.getModel().getSize() - 1);
        }
    }
    
    /**
     * Unlike sizes, a finishing-method range can be enabled without a product, since All Finishing
     * starts enabled under All products. When either product field is empty, the boxes get the
     * unfiltered list from refresh(). Otherwise they are refreshed for the From product.
     */
    private void setFinishingSelectionEnabled(boolean enabled) {
        cmbFromFin.setEnabled(enabled);
        cmbToFin.setEnabled(enabled);
        if(!enabled) {
            cmbFromFin.clearField();
            cmbToFin.clearField();
        }
        if(enabled) {
            if (srfFromProduct.getSelectedProduct() == null || srfToProduct.getSelectedProduct() == null) {
                cmbFromFin.refresh();
                cmbFromFin.setSelectedIndex(0);
                cmbToFin.refresh();
                cmbToFin.setSelectedIndex(cmbToFin.getModel().getSize() - 1);
                return;
            }
            cmbFromFin.refresh(srfFromProduct.getSelectedProduct().getID());
            cmbFromFin.setSelectedIndex(0);
            cmbToFin.refresh(srfFromProduct.getSelectedProduct().getID());
            cmbToFin.setSelectedIndex(cmbToFin.getModel().getSize() - 1);
        }
    }
    
    /**
     * The flag lists were loaded by the refresh in fillDefaults. Enabling only selects the first
     * and last entries, without reloading.
     */
    private void setFlagSelectionEnabled(boolean enabled) {
        if(!enabled) {
            cmbFromFlag.clearField();
            cmbToFlag.clearField();
        }
        cmbFromFlag.setEnabled(enabled);
        cmbToFlag.setEnabled(enabled);
        if(enabled) {
            cmbFromFlag.setSelectedIndex(0);
            cmbToFlag.setSelectedIndex(cmbToFlag.getModel().getSize() - 1);
        }
    }
    
    /**
     * The stay range works like flags: the lists come from the refresh in fillDefaults, and
     * enabling selects the first and last entries.
     */
    private void setStaySelectionEnabled(boolean enabled) {
        if(!enabled) {
            cmbFromStay.clearField();
            cmbToStay.clearField();
        }
        cmbFromStay.setEnabled(enabled);
        cmbToStay.setEnabled(enabled);
        if(enabled) {
            cmbFromStay.setSelectedIndex(0);
            cmbToStay.setSelectedIndex(cmbToStay.getModel().getSize() - 1);
        }
    }
    
    /**
     * The function lists are reloaded for the From customer whenever the range is enabled and both
     * customer fields are filled. With no customer chosen, the boxes are enabled but keep whatever
     * entries they already hold.
     */
    private void setFunctionSelectionEnabled(boolean enabled) {
        if(!enabled) {
            cmbFromFunction.clearField();
            cmbToFunction.clearField();
        }
        cmbFromFunction.setEnabled(enabled);
        cmbToFunction.setEnabled(enabled);
        if(enabled) {
            if (srfFromCustomer.getSelectedCustomer() == null || srfToCustomer.getSelectedCustomer() == null)
                return;
            cmbFromFunction.refresh(srfFromCustomer.getSelectedCustomer().getID());
            cmbToFunction.refresh(srfFromCustomer.getSelectedCustomer().getID());
            cmbFromFunction.setSelectedIndex(0);
            cmbToFunction.setSelectedIndex(cmbToFunction.getModel().getSize() - 1);
        }
    }
    
    /**
     * Repair types do not depend on customer or product. Enabling only selects the first and last
     * entries of the existing list.
     */
    private void setRepairTypeSelectionEnabled(boolean enabled) {
        if(!enabled) {
            cmbFromRepairType.clearField();
            cmbToRepairType.clearField();
        }
        cmbFromRepairType.setEnabled(enabled);
        cmbToRepairType.setEnabled(enabled);
        if(enabled) {
            cmbFromRepairType.setSelectedIndex(0);
            cmbToRepairType.setSelectedIndex(cmbToRepairType.getModel().getSize() - 1);
        }
    }
    
    public void initializeMainPanel() throws Exception {
        // The bundle has to be loaded before anything else here, because every label and box text
        // below is read from it. The constructor's title lookup reads the same field.
        res = ABSResourceBundle.getBundle("ReportCombinedCustomerVisitationForm_Res");

        try{
        // The profile of the logged-in user is loaded by ID through the application access
        // manager. A failure is reported and construction carries on.
        currentUser = (SysUserProfile)ProxyAppServer.getInstance().
        getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().
        getCurrentSysUserID(),SysUserProfile.class);
        } catch (Exception ex) {
          ExceptionHandler.handle(ex);
        }
        
        lblFromDate = new javax.swing.JLabel();
        lblFromDate.setText(res.getString("lblFromDate_Text"));
        dfFromDate = new obvatia.swing.JABSDateField();
        dfFromDate.setNotNull(true);
        rdFromDate = new obvatia.swing.JABSRedisplayDate();
        rdFromDate.setPreferredSize(obvatia.swing.ABSGridBagPanel.MEDIUM_FIELD);
        rdFromDate.setRedisplayFor(dfFromDate);
        // Any property change on the From date field triggers checkDateSelection, not only a
        // change of its date. The two not-scanned dates then follow the From date until the user
        // edits them.
        dfFromDate.addPropertyChangeListener(
        new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                checkDateSelection();
            }
        }
        );
        lblToDate = new javax.swing.JLabel();
        lblToDate.setText(res.getString("lblTo"));
        dfToDate = new obvatia.swing.JABSDateField();
        dfToDate.setNotNull(true);
        rdToDate = new obvatia.swing.JABSRedisplayDate();
        rdToDate.setPreferredSize(obvatia.swing.ABSGridBagPanel.MEDIUM_FIELD);
        rdToDate.setRedisplayFor(dfToDate);
        
        lblFromChain = new javax.swing.JLabel();
        lblFromChain.setText(res.getString("lblFromChain"));
        cmbFromChain = ChainComboBox.createComboBox();
        cmbFromChain.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbFromChain.setNotNull(true);
        lblToChain = new javax.swing.JLabel();
        lblToChain.setText(res.getString("lblTo"));
        cmbToChain = ChainComboBox.createComboBox();
        cmbToChain.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbToChain.setNotNull(true);
        // The chain boxes are paired through the superclass helper, as is each From/To pair below.
        // Each pair is created first and linked right after.
        linkFromToField(cmbFromChain, cmbToChain);
        cbAllChains = new obvatia.swing.JABSCheckBox();
        cbAllChains.setText(res.getString("cbAll"));
        // Ticking All disables the range and unticking it enables it, which is why the listener
        // passes the negated state. The same pattern is repeated for every All box in this method.
        cbAllChains.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setChainSelectionEnabled(!cbAllChains.isSelected());
            }
        }
        );
        lblMainSelections = new JABSFaddingLabel();
        lblMainSelections.setText(res.getString("lblMainSelections_Text"));
        lblFromCustomer = new javax.swing.JLabel();
        lblFromCustomer.setText(res.getString("lblFrom_Customer"));
        srfFromCustomer = new JABSCustomerSearchField();
        // Both customer fields get the same business-unit filter flag, so the two ends of the
        // range search the same set of customers.
        srfFromCustomer.setFilterForProcessedOrDefaultBU(true);
        srfFromCustomer.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        srfFromCustomer.setNotNull(true);
        // A choice in either customer field re-runs checkCustomerSelection. That method does
        // nothing until both fields are filled, then decides between the single-customer and range
        // cases.
        srfFromCustomer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                checkCustomerSelection();
            }
        });
        
        lblToCustomer = new javax.swing.JLabel();
        lblToCustomer.setText(res.getString("lblTo"));
        srfToCustomer = new JABSCustomerSearchField();
        srfToCustomer.setFilterForProcessedOrDefaultBU(true);
        srfToCustomer.setNotNull(true);
        srfToCustomer.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        srfToCustomer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                checkCustomerSelection();
            }
        });
        linkFromToField(srfFromCustomer, srfToCustomer);
        cbAllCustomers = new obvatia.swing.JABSCheckBox();
        cbAllCustomers.setText(res.getString("cbAll"));
        cbAllCustomers.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setCustomerSelectionEnabled(!cbAllCustomers.isSelected());
            }
        }
        );
        
        lblFromDepartment = new javax.swing.JLabel();
        lblFromDepartment.setText(res.getString("lblFrom_Department"));
        cmbFromDepartment = DepartmentComboBox.createComboBox();
        cmbFromDepartment.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbFromDepartment.setNotNull(true);
        lblToDepartment = new javax.swing.JLabel();
        lblToDepartment.setText(res.getString("lblTo"));
        cmbToDepartment = DepartmentComboBox.createComboBox();
        cmbToDepartment.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbToDepartment.setNotNull(true);
        linkFromToField(cmbFromDepartment, cmbToDepartment);
        cbAllDepartments = new obvatia.swing.JABSCheckBox();
        cbAllDepartments.setText(res.getString("cbAll"));
        cbAllDepartments.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setDepartmentSelectionEnabled(!cbAllDepartments.isSelected());
            }
        }
        );
        
        lblFromWearer = new javax.swing.JLabel();
        lblFromWearer.setText(res.getString("lblFrom_Wearer"));
        srfFromWearer = new obvatia.forms.garment.JABSWearerEmploymentSearchField();
        // The two wearer fields are the only search fields here not marked not-null at creation.
        // setWearerSelectionEnabled switches their not-null flag on and off.
        srfFromWearer.setFilterForActive(false);
        srfFromWearer.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        lblToWearer = new javax.swing.JLabel();
        lblToWearer.setText(res.getString("lblTo"));
        srfToWearer = new obvatia.forms.garment.JABSWearerEmploymentSearchField();
        srfToWearer.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        srfToWearer.setFilterForActive(false);
        linkFromToField(srfFromWearer, srfToWearer);
        cbAllWearers = new obvatia.swing.JABSCheckBox();
        cbAllWearers.setText(res.getString("cbAll"));
        cbAllWearers.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setWearerSelectionEnabled(!cbAllWearers.isSelected());
            }
        }
        );
        
        lblProductSelections = new JABSFaddingLabel();
        lblProductSelections.setText(res.getString("lblProduct_Selection"));
        lblFromProduct = new javax.swing.JLabel();
        lblFromProduct.setText(res.getString("lblFrom_Product"));
        srfFromProduct = new obvatia.forms.product.JABSProductSearchField();
        srfFromProduct.setNotNull(true);
        srfFromProduct.setAllowedTypesOfMerchandize(2, 1, 4, 3);
        srfFromProduct.setType('B');
        srfFromProduct.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        // A choice in either product field re-runs checkProductSelection. It resets the size and
        // finishing rows and enables their All boxes only when both fields hold the same product.
        srfFromProduct.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                checkProductSelection();
            }
        });
        lblToProduct = new javax.swing.JLabel();
        lblToProduct.setText(res.getString("lblTo"));
        srfToProduct = new obvatia.forms.product.JABSProductSearchField();
        srfToProduct.setNotNull(true);
        srfToProduct.setAllowedTypesOfMerchandize(2, 1, 4, 3);
        srfToProduct.setType('B');
        srfToProduct.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        srfToProduct.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                checkProductSelection();
            }
        });
        linkFromToField(srfFromProduct, srfToProduct);
        cbAllProducts = new obvatia.swing.JABSCheckBox();
        cbAllProducts.setText(res.getString("cbAll"));
        cbAllProducts.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setProductSelectionEnabled(!cbAllProducts.isSelected());
            }
        }
        );
        
        // BRItems
        lblBRItems = new JABSFaddingLabel();
        lblBRItems.setText(res.getString("titleBRReport"));
        cbBRItems = new obvatia.swing.JABSCheckBox();
        cbBRItems.setText(res.getString("cbBRItems"));
        // Unlike the All boxes, the report boxes pass their state without negation: ticked means
        // the report runs and its options are enabled.
        cbBRItems.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setBRItemsSelectionEnabled(cbBRItems.isSelected());
            }
        }
        );
        
        lblFromReason = new javax.swing.JLabel();
        lblFromReason.setText(res.getString("lblFromReason_Text"));
        cmbFromReason = ReasonCodeComboBox.createComboBox();
        cmbFromReason.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbFromReason.setNotNull(true);
        lblToReason = new javax.swing.JLabel();
        lblToReason.setText(res.getString("lblTo"));
        cmbToReason = ReasonCodeComboBox.createComboBox();
        cmbToReason.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbToReason.setNotNull(true);
        linkFromToField(cmbFromReason, cmbToReason);
        cbAllReasons = new obvatia.swing.JABSCheckBox();
        cbAllReasons.setText(res.getString("cbAll"));
        cbAllReasons.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setReasonSelectionEnabled(!cbAllReasons.isSelected());
            }
        }
        );
        
        lblFromRagReason = new javax.swing.JLabel();
        lblFromRagReason.setText(res.getString("lblFromRagReason_Text"));
        cmbFromRagReason = RagReasonComboBox.createComboBox();
        cmbFromRagReason.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbFromRagReason.setNotNull(true);
        lblToRagReason = new javax.swing.JLabel();
        lblToRagReason.setText(res.getString("lblTo"));
        cmbToRagReason = RagReasonComboBox.createComboBox();
        cmbToRagReason.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbToRagReason.setNotNull(true);
        linkFromToField(cmbFromRagReason, cmbToRagReason);
        cbAllRagReasons = new obvatia.swing.JABSCheckBox();
        cbAllRagReasons.setText(res.getString("cbAll"));
        cbAllRagReasons.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setRagReasonSelectionEnabled(!cbAllRagReasons.isSelected());
            }
        }
        );
        // The two BR display options are plain check boxes with no listener. actionOk reads them
        // directly.
        cbShowDepartmentLevel = new obvatia.swing.JABSCheckBox();
        cbShowDepartmentLevel.setText(res.getString("cbShowDepartmentLevel_Text"));
        cbShowDetails = new obvatia.swing.JABSCheckBox();
        cbShowDetails.setText(res.getString("cbShowDetails_Text"));
        
        // Inventory usage
        lblInventoryUsage = new JABSFaddingLabel();
        lblInventoryUsage.setText(res.getString("titleInventoryUsageAnalysisReport"));
        cbInventoryUsage = new obvatia.swing.JABSCheckBox();
        cbInventoryUsage.setText(res.getString("titleInventoryUsageAnalysisReport"));
        // The usage report box's listener only switches and unticks the per-size layout option.
        cbInventoryUsage.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setInventoryUsageSelectionEnabled(cbInventoryUsage.isSelected());
            }
        }
        );
        cbLayoutPerSize = new obvatia.swing.JABSCheckBox();
        cbLayoutPerSize.setText(res.getString("cbLayoutPerSize_Text"));
        
        // Inventory status
        lblInventoryStatus = new JABSFaddingLabel();
        lblInventoryStatus.setText(res.getString("titleSummarizedInventoryActivityReport"));
        cbInventoryStatus = new obvatia.swing.JABSCheckBox();
        cbInventoryStatus.setText(res.getString("titleSummarizedInventoryActivityReport"));
        // Toggling the inventory status box re-derives both not-scanned dates from the main From
        // date.
        cbInventoryStatus.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setInventoryStatusSelectionEnabled(cbInventoryStatus.isSelected());
            }
        }
        );
        lblNotScannedSince = new javax.swing.JLabel();
        lblNotScannedSince.setText(res.getString("lblDate_Text"));
        dfNotScannedSince = new obvatia.swing.JABSDateField();
        dfNotScannedSince.setNotNull(true);
        rdNotScannedSince = new obvatia.swing.JABSRedisplayDate();
        rdNotScannedSince.setPreferredSize(obvatia.swing.ABSGridBagPanel.MEDIUM_FIELD);
        rdNotScannedSince.setRedisplayFor(dfNotScannedSince);
        
        // Missing items
        lblMissingItems = new JABSFaddingLabel();
        lblMissingItems.setText(res.getString("titleMissingItems"));
        cbMissingItems = new obvatia.swing.JABSCheckBox();
        cbMissingItems.setText(res.getString("titleMissingItems"));
        // Toggling Missing Items resets the whole tab through setMissingItemsSelectionEnabled
        // before enabling or disabling its options.
        cbMissingItems.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setMissingItemsSelectionEnabled(cbMissingItems.isSelected());
            }
        }
        );
        lblFromSize = new javax.swing.JLabel();
        lblFromSize.setText(res.getString("lblFrom_Size"));
        cmbFromSize = SizeDefinitionComboBox.createComboBox();
        cmbFromSize.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbFromSize.setNotNull(true);
        lblToSize = new javax.swing.JLabel();
        lblToSize.setText(res.getString("lblTo"));
        cmbToSize = SizeDefinitionComboBox.createComboBox();
        cmbToSize.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbToSize.setNotNull(true);
        linkFromToField(cmbFromSize, cmbToSize);
        cbAllSizes = new obvatia.swing.JABSCheckBox();
        cbAllSizes.setText(res.getString("cbAll"));
        cbAllSizes.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setSizeSelectionEnabled(!cbAllSizes.isSelected());
            }
        }
        );
        lblFromFin = new javax.swing.JLabel();
        lblFromFin.setText(res.getString("lblFrom_Fin"));
        cmbFromFin = FinishingMethodComboBox.createComboBox();
        cmbFromFin.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbFromFin.setNotNull(true);
        lblToFin = new javax.swing.JLabel();
        lblToFin.setText(res.getString("lblTo"));
        cmbToFin = FinishingMethodComboBox.createComboBox();
        cmbToFin.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbToFin.setNotNull(true);
        linkFromToField(cmbFromFin, cmbToFin);
        cbAllFin = new obvatia.swing.JABSCheckBox();
        cbAllFin.setText(res.getString("cbAll"));
        cbAllFin.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setFinishingSelectionEnabled(!cbAllFin.isSelected());
            }
        }
        );
        lblFromFlag = new javax.swing.JLabel();
        lblFromFlag.setText(res.getString("lblFrom_Flag"));
        cmbFromFlag = FlagComboBox.createComboBox();
        cmbFromFlag.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbFromFlag.setNotNull(true);
        lblToFlag = new javax.swing.JLabel();
        lblToFlag.setText(res.getString("lblTo"));
        cmbToFlag = FlagComboBox.createComboBox();
        cmbToFlag.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbToFlag.setNotNull(true);
        linkFromToField(cmbFromFlag, cmbToFlag);
        cbAllFlags = new obvatia.swing.JABSCheckBox();
        cbAllFlags.setText(res.getString("cbAll"));
        cbAllFlags.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setFlagSelectionEnabled(!cbAllFlags.isSelected());
            }
        }
        );
        lblFromStay = new javax.swing.JLabel();
        lblFromStay.setText(res.getString("lblFrom_Stay"));
        cmbFromStay = StayComboBox.createComboBox();
        cmbFromStay.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbFromStay.setNotNull(true);
        lblToStay = new javax.swing.JLabel();
        lblToStay.setText(res.getString("lblTo"));
        cmbToStay = StayComboBox.createComboBox();
        cmbToStay.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbToStay.setNotNull(true);
        linkFromToField(cmbFromStay, cmbToStay);
        cbAllStays = new obvatia.swing.JABSCheckBox();
        cbAllStays.setText(res.getString("cbAll"));
        cbAllStays.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setStaySelectionEnabled(!cbAllStays.isSelected());
            }
        }
        );
        // The not-scanned-after date has no redisplay field, unlike the other three date fields in
        // the dialog.
        lblNotScannedAfter = new javax.swing.JLabel();
        lblNotScannedAfter.setText(res.getString("lblNotScannedAfter"));
        dfNotScannedAfter = new obvatia.swing.JABSDateField();
        dfNotScannedAfter.setNotNull(true);
        lblStatus = new javax.swing.JLabel();
        lblStatus.setText(res.getString("lblStatus"));
        // Both radio groups are built by first creating their model and then calling
        // createABSRBBtnGroup on it. Buttons are later fetched by option value, not by position.
        btnGroupStatus = new StatusRBBtnGroup().createABSRBBtnGroup();
        lblSort = new javax.swing.JLabel();
        lblSort.setText(res.getString("lblSort"));
        btnGroupSort = new SortRBBtnGroup().createABSRBBtnGroup();
        cbApplyDepreciation = new obvatia.swing.JABSCheckBox();
        cbApplyDepreciation.setText(res.getString("cbApplyDepreciation"));
        cbDontShowIDCodes = new obvatia.swing.JABSCheckBox();
        cbDontShowIDCodes.setText(res.getString("cbDontShowIDCodes"));
        
        // repairs
        lblRepairs = new JABSFaddingLabel();
        lblRepairs.setText(res.getString("titleRepairs"));
        cbRepairs = new obvatia.swing.JABSCheckBox();
        cbRepairs.setText(res.getString("titleRepairs"));
        cbRepairs.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setRepairsSelectionEnabled(cbRepairs.isSelected());
            }
        }
        );
        lblFromFunction = new javax.swing.JLabel();
        lblFromFunction.setText(res.getString("lblFromFunction_Text"));
        cmbFromFunction = WearerFunctionComboBox.createComboBox();
        // The function and repair-type boxes are not marked not-null at creation, unlike the other
        // range boxes. actionOk checks them for null before reading them.
        cmbFromFunction.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        
        lblToFunction = new javax.swing.JLabel();
        lblToFunction.setText(res.getString("lblTo"));
        cmbToFunction = WearerFunctionComboBox.createComboBox();
        cmbToFunction.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        linkFromToField(cmbFromFunction, cmbToFunction);
        cbAllWearerFunctions = new obvatia.swing.JABSCheckBox();
        cbAllWearerFunctions.setText(res.getString("cbAll"));
        cbAllWearerFunctions.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setFunctionSelectionEnabled(!cbAllWearerFunctions.isSelected());
            }
        }
        );
        lblFromRepairType = new javax.swing.JLabel();
        lblFromRepairType.setText(res.getString("lblFromRepairType_Text"));
        cmbFromRepairType = RepairTypeComboBox.createComboBox();
        cmbFromRepairType.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        lblToRepairType = new javax.swing.JLabel();
        lblToRepairType.setText(res.getString("lblTo"));
        cmbToRepairType = RepairTypeComboBox.createComboBox();
        cmbToRepairType.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        linkFromToField(cmbFromRepairType, cmbToRepairType);
        cbAllRepairTypes = new obvatia.swing.JABSCheckBox();
        cbAllRepairTypes.setText(res.getString("cbAll"));
        cbAllRepairTypes.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setRepairTypeSelectionEnabled(!cbAllRepairTypes.isSelected());
            }
        }
        );
        // The four repair-status boxes and the four show-level boxes are plain check boxes. Their
        // state is read only by actionOk and setRepairsSelectionEnabled.
        lblStatus2 = new javax.swing.JLabel();
        lblStatus2.setText(res.getString("lblStatus_Text"));
        cbStatusCharged = new obvatia.swing.JABSCheckBox();
        cbStatusCharged.setText(res.getString("cbStatusCharged_Text"));
        cbStatusFreeOfCharge = new obvatia.swing.JABSCheckBox();
        cbStatusFreeOfCharge.setText(res.getString("cbStatusFreeOfCharge_Text"));
        cbStatusChargeCancelled = new obvatia.swing.JABSCheckBox();
        cbStatusChargeCancelled.setText(res.getString("cbStatusChargeCancelled_Text"));
        cbStatusNoRepairCharge = new obvatia.swing.JABSCheckBox();
        cbStatusNoRepairCharge.setText(res.getString("cbStatusNoRepairCharge_Text"));
        lblShow = new javax.swing.JLabel();
        lblShow.setText(res.getString("lblShow_Text"));
        cbPriceAndAmounts = new obvatia.swing.JABSCheckBox();
        cbPriceAndAmounts.setText(res.getString("cbPriceAndAmounts_Text"));
        cbCustomerLevel = new obvatia.swing.JABSCheckBox();
        cbCustomerLevel.setText(res.getString("cbCustomerLevel_Text"));
        cbDepartmentLevel = new obvatia.swing.JABSCheckBox();
        cbDepartmentLevel.setText(res.getString("cbDepartmentLevel_Text"));
        cbWearerLevel = new obvatia.swing.JABSCheckBox();
        cbWearerLevel.setText(res.getString("cbWearerLevel_Text"));
        cbShowIDCodes = new obvatia.swing.JABSCheckBox();
        cbShowIDCodes.setText(res.getString("cbShowIDCodes_Text"));
        
        // Miscellaneous
        lblMiscellaneousSelection = new JABSFaddingLabel();
        lblMiscellaneousSelection.setText(res.getString("lblMiscellaneous"));
        // The three miscellaneous options apply to every report. pagePerCustomer, selections and
        // preview are sent to the reports or used to choose between print and preview.
        cbPagePerCustomer = new obvatia.swing.JABSCheckBox();
        cbPagePerCustomer.setText(res.getString("cbNewPagePerCustomer"));
        cbSelections = new obvatia.swing.JABSCheckBox();
        cbSelections.setText(res.getString("cbPrintSelections"));
        cbPreview = new obvatia.swing.JABSCheckBox();
        cbPreview.setText(res.getString("cbPreviewBeforePrint"));
        
        // The grid has nine columns. On a From/To row, the From label takes column 1, the From
        // field columns 2 to 4, the To label column 5, the To field columns 6 to 8 and the All box
        // column 9. line++ on the last component of a row moves to the next row.
        mainPanel = new ABSGridBagPanel();
        int line = 1;
        // A header row spans all nine columns. Because line++ is used here, the next component
        // starts on the following row: header row 1, dates row 2.
        mainPanel.addFilledComponent(this.lblMainSelections,line++,1,9,1,2);
        mainPanel.addComponent(this.lblFromDate, line, 1);
        mainPanel.addComponent(this.dfFromDate, line, 2,1,1);
        mainPanel.addComponent(this.rdFromDate, line, 3,2,1);
        mainPanel.addComponent(this.lblToDate, line, 5);
        mainPanel.addComponent(this.dfToDate, line, 6,1,1);
        mainPanel.addComponent(this.rdToDate, line++, 7,2,1);
        mainPanel.addComponent(this.lblFromChain, line, 1);
        mainPanel.addComponent(this.cmbFromChain, line, 2,3,1);
        mainPanel.addComponent(this.lblToChain, line, 5);
        mainPanel.addComponent(this.cmbToChain, line, 6,3,1);
        mainPanel.addComponent(this.cbAllChains, line++, 9,1,1);
        mainPanel.addComponent(this.lblFromCustomer, line, 1);
        mainPanel.addComponent(this.srfFromCustomer, line, 2,3,1);
        mainPanel.addComponent(this.lblToCustomer, line, 5);
        mainPanel.addComponent(this.srfToCustomer, line, 6,3,1);
        mainPanel.addComponent(this.cbAllCustomers, line++, 9,1,1);
        mainPanel.addComponent(this.lblFromDepartment, line, 1);
        mainPanel.addComponent(this.cmbFromDepartment, line, 2,3,1);
        mainPanel.addComponent(this.lblToDepartment, line, 5);
        mainPanel.addComponent(this.cmbToDepartment, line, 6,3,1);
        mainPanel.addComponent(this.cbAllDepartments, line++, 9,1,1);
        mainPanel.addComponent(this.lblFromWearer, line, 1);
        mainPanel.addComponent(this.srfFromWearer, line, 2,3,1);
        mainPanel.addComponent(this.lblToWearer, line, 5);
        mainPanel.addComponent(this.srfToWearer, line, 6,3,1);
        mainPanel.addComponent(this.cbAllWearers, line++, 9,1,1);
        mainPanel.addFilledComponent(this.lblProductSelections,line++,1,9,1,2);
        mainPanel.addComponent(this.lblFromProduct, line, 1);
        mainPanel.addComponent(this.srfFromProduct, line, 2,3,1);
        mainPanel.addComponent(this.lblToProduct, line, 5);
        mainPanel.addComponent(this.srfToProduct, line, 6,3,1);
        mainPanel.addComponent(this.cbAllProducts, line++, 9,1,1);
        
        // Reportselections
        tabPanel = new JTabbedPane();
        
        // BRItems
        int innerLine = 1;
        // The tab's grid is placed at the top of a BorderLayout wrapper, so it stays at the top of
        // the tab when the tab is taller than its contents. Three other tabs are wrapped the same
        // way.
        JPanel allignedPanel1 = new JPanel(new BorderLayout());
        ABSGridBagPanel panelBRItems = new ABSGridBagPanel();
        panelBRItems.addFilledComponent(this.lblBRItems,innerLine++,1,9,1,2);
        panelBRItems.addComponent(this.cbBRItems, innerLine++, 1,1,1);
        panelBRItems.addComponent(this.lblFromReason, innerLine, 1);
        panelBRItems.addComponent(this.cmbFromReason, innerLine, 2,3,1);
        panelBRItems.addComponent(this.lblToReason, innerLine, 5);
        panelBRItems.addComponent(this.cmbToReason, innerLine, 6,3,1);
        panelBRItems.addComponent(this.cbAllReasons, innerLine++, 9,1,1);
        panelBRItems.addComponent(this.lblFromRagReason, innerLine, 1);
        panelBRItems.addComponent(this.cmbFromRagReason, innerLine, 2,3,1);
        panelBRItems.addComponent(this.lblToRagReason, innerLine, 5);
        panelBRItems.addComponent(this.cmbToRagReason, innerLine, 6,3,1);
        panelBRItems.addComponent(this.cbAllRagReasons, innerLine++, 9,1,1);
        panelBRItems.addComponent(this.cbShowDetails, innerLine++, 2,1,1);
        panelBRItems.addComponent(this.cbShowDepartmentLevel, innerLine++, 2,1,1);
        allignedPanel1.add(panelBRItems,BorderLayout.NORTH);
        tabPanel.addTab(res.getString("titleBRReport"),allignedPanel1);
        
        //Inventory Usage
        innerLine = 1;
        JPanel allignedPanel2 = new JPanel(new BorderLayout());
        ABSGridBagPanel panelInventoryUsage = new ABSGridBagPanel();
        panelInventoryUsage.addFilledComponent(this.lblInventoryUsage,innerLine++,1,9,1,2);
        panelInventoryUsage.addComponent(this.cbInventoryUsage, innerLine++, 1,1,1);
        panelInventoryUsage.addComponent(this.cbLayoutPerSize, innerLine++, 2,1,1);
        allignedPanel2.add(panelInventoryUsage,BorderLayout.NORTH);
        tabPanel.addTab(res.getString("titleInventoryUsageAnalysisReport"),allignedPanel2);
        //Inventory Status
        innerLine = 1;
        JPanel allignedPanel3 = new JPanel(new BorderLayout());
        ABSGridBagPanel panelInventoryStatus = new ABSGridBagPanel();
        panelInventoryStatus.addFilledComponent(this.lblInventoryStatus,innerLine++,1,9,1,2);
        panelInventoryStatus.addComponent(this.cbInventoryStatus, innerLine++, 1,1,1);
        panelInventoryStatus.addComponent(this.lblNotScannedSince, innerLine, 1,1,1);
        panelInventoryStatus.addComponent(this.dfNotScannedSince, innerLine, 2,1,1);
        panelInventoryStatus.addComponent(this.rdNotScannedSince, innerLine++, 3,2,1);
        allignedPanel3.add(panelInventoryStatus,BorderLayout.NORTH);
        tabPanel.addTab(res.getString("titleSummarizedInventoryActivityReport"),allignedPanel3);
        //Missing Items
        innerLine = 1;
        ABSGridBagPanel panelMissingItems = new ABSGridBagPanel();
        panelMissingItems.addFilledComponent(this.lblMissingItems,innerLine++,1,9,1,2);
        panelMissingItems.addComponent(this.cbMissingItems, innerLine++, 1,1,1);
        panelMissingItems.addComponent(this.lblFromSize, innerLine, 1);
        panelMissingItems.addComponent(this.cmbFromSize, innerLine, 2,3,1);
        panelMissingItems.addComponent(this.lblToSize, innerLine, 5);
        panelMissingItems.addComponent(this.cmbToSize, innerLine, 6,3,1);
        panelMissingItems.addComponent(this.cbAllSizes, innerLine++, 9,1,1);
        panelMissingItems.addComponent(this.lblFromFin, innerLine, 1);
        panelMissingItems.addComponent(this.cmbFromFin, innerLine, 2,3,1);
        panelMissingItems.addComponent(this.lblToFin, innerLine, 5);
        panelMissingItems.addComponent(this.cmbToFin, innerLine, 6,3,1);
        panelMissingItems.addComponent(this.cbAllFin, innerLine++, 9,1,1);
        panelMissingItems.addComponent(this.lblFromFlag, innerLine, 1);
        panelMissingItems.addComponent(this.cmbFromFlag, innerLine, 2,3,1);
        panelMissingItems.addComponent(this.lblToFlag, innerLine, 5);
        panelMissingItems.addComponent(this.cmbToFlag, innerLine, 6,3,1);
        panelMissingItems.addComponent(this.cbAllFlags, innerLine++, 9,1,1);
        panelMissingItems.addComponent(this.lblFromStay, innerLine, 1);
        panelMissingItems.addComponent(this.cmbFromStay, innerLine, 2,3,1);
        panelMissingItems.addComponent(this.lblToStay, innerLine, 5);
        panelMissingItems.addComponent(this.cmbToStay, innerLine, 6,3,1);
        panelMissingItems.addComponent(this.cbAllStays, innerLine++, 9,1,1);
        panelMissingItems.addComponent(this.lblNotScannedAfter, innerLine, 1);
        panelMissingItems.addComponent(this.dfNotScannedAfter, innerLine++, 2,3,1);
        panelMissingItems.addComponent(this.lblStatus, innerLine, 1);
        // getRBButton takes option values, so the status buttons are fetched with 1 to 3 and the
        // sort buttons with 0 and 1. These match the values set in StatusRBBtnGroup and
        // SortRBBtnGroup.
        panelMissingItems.addComponent(this.btnGroupStatus.getRBButton(1), innerLine, 2,1,1);
        panelMissingItems.addComponent(this.btnGroupStatus.getRBButton(2), innerLine, 3,1,1);
        panelMissingItems.addComponent(this.btnGroupStatus.getRBButton(3), innerLine++, 4,1,1);
        panelMissingItems.addComponent(this.lblSort, innerLine, 1);
        panelMissingItems.addComponent(this.btnGroupSort.getRBButton(0), innerLine, 2,1,1);
        panelMissingItems.addComponent(this.btnGroupSort.getRBButton(1), innerLine++, 3,1,1);
        panelMissingItems.addComponent(this.cbApplyDepreciation, innerLine, 2,2,1);
        panelMissingItems.addComponent(this.cbDontShowIDCodes, innerLine++, 4,3,1);
        // The Missing Items panel is added to the tab directly, without a BorderLayout wrapper.
        tabPanel.addTab(res.getString("titleMissingItems"),panelMissingItems);
        //Repairs
        innerLine = 1;
        JPanel allignedPanel4 = new JPanel(new BorderLayout());
        ABSGridBagPanel panelRepairs = new ABSGridBagPanel();
        panelRepairs.addFilledComponent(this.lblRepairs,innerLine++,1,9,1,2);
        panelRepairs.addComponent(this.cbRepairs, innerLine++, 1,1,1);
        panelRepairs.addComponent(this.lblFromFunction, innerLine, 1);
        panelRepairs.addComponent(this.cmbFromFunction, innerLine, 2,3,1);
        panelRepairs.addComponent(this.lblToFunction, innerLine, 5);
        panelRepairs.addComponent(this.cmbToFunction, innerLine, 6,3,1);
        panelRepairs.addComponent(this.cbAllWearerFunctions, innerLine++, 9,1,1);
        panelRepairs.addComponent(this.lblFromRepairType, innerLine, 1);
        panelRepairs.addComponent(this.cmbFromRepairType, innerLine, 2,3,1);
        panelRepairs.addComponent(this.lblToRepairType, innerLine, 5);
        panelRepairs.addComponent(this.cmbToRepairType, innerLine, 6,3,1);
        panelRepairs.addComponent(this.cbAllRepairTypes, innerLine++, 9,1,1);
        panelRepairs.addComponent(this.lblStatus, innerLine, 1);
        panelRepairs.addComponent(this.cbStatusCharged, innerLine, 2,1,1);
        panelRepairs.addComponent(this.cbStatusFreeOfCharge, innerLine, 3,1,1);
        panelRepairs.addComponent(this.cbStatusChargeCancelled, innerLine, 4,3,1);
        panelRepairs.addComponent(this.cbStatusNoRepairCharge, innerLine++, 7,2,1);
        panelRepairs.addComponent(this.lblShow, innerLine, 1,1,1);
        panelRepairs.addComponent(this.cbPriceAndAmounts, innerLine, 2,1,1);
        panelRepairs.addComponent(this.cbCustomerLevel, innerLine, 3,1,1);
        panelRepairs.addComponent(this.cbDepartmentLevel, innerLine, 4,3,1);
        panelRepairs.addComponent(this.cbWearerLevel, innerLine++, 7,2,1);
        allignedPanel4.add(panelRepairs,BorderLayout.NORTH);
        tabPanel.addTab(res.getString("titleRepairs"),allignedPanel4);
        
        // The tabbed pane takes one full-width row of the main grid, between the product row and
        // the miscellaneous header.
        mainPanel.addComponent(tabPanel,line++,1,9,1);
        
        // miscellaneous and printing options
        mainPanel.addFilledComponent(this.lblMiscellaneousSelection,line++,1,9,1,2);
        
        mainPanel.addComponent(this.cbPagePerCustomer, line, 2,3,1);
        mainPanel.addComponent(this.cbSelections, line++, 6,2,1);
        mainPanel.addComponent(this.cbPreview, line++, 6,3,1);
        
        // fillDefaults is called last because it sets values on nearly every control created
        // above. Called earlier, it would reach fields that are still null.
        fillDefaults();
    }
    
    /**
     * Returns false after showing an error, and true once the report thread has started. The
     * reports themselves run in the background after this returns. Validation runs in a fixed
     * order and stops at the first failure. Every tab is checked, including tabs whose report is
     * unticked, and the check that at least one report is ticked comes near the end.
     */
    public boolean actionOk() {
        // defaults for the selections needed to run the reports
        String reason1 = " ";
        String reason2 = "ZZZZZZ";
        String ragReason1 = " ";
        String ragReason2 = "ZZZZZZ";
        boolean showDetails = false;
        boolean depLevel = false;
        boolean perSize = false;
        Date notScannedSince = null;
        Date notScannedAfter = null;
        
        // Obtain main selections
        // Obtain dates
        if(this.dfFromDate.getDate() == null) {
            // A missing From date is reported first. getSQLDate is read only after the null check
            // has passed.
            JOptionPane.showMessageDialog(this,res.getString("msgMinimum_date"),
            res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
            return false;
        }
        Date minDate = this.dfFromDate.getSQLDate();
        if(this.dfToDate.getDate() == null) {
            JOptionPane.showMessageDialog(this,res.getString("msgMaximum_date"),
            res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        Date maxDate = this.dfToDate.getSQLDate();
        // A From date later than the To date is refused. If From is one day after To, compareTo
        // returns a positive value and the dialog stays open. Equal dates are allowed.
        if (minDate.compareTo(maxDate) > 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgMaximum_date1"),
            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // Chain codes are compared with String.compareTo, so the order is lexicographic and
        // case-sensitive. From "B" and To "A" gives a positive result and is refused.
        String minChainCode;
        String maxChainCode;
        if (!cbAllChains.isSelected()) {
            if (this.cmbFromChain.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinimumChain"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minChainCode = ((Chain) this.cmbFromChain.getSelectedItem()).getCode();
            if (this.cmbToChain.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximumChain"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxChainCode = ((Chain) this.cmbToChain.getSelectedItem()).getCode();
            if (minChainCode.compareTo(maxChainCode) > 0) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximumChain1"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            // With All chains ticked, the range runs from " " to "ZZZZZZ", and these strings are
            // sent to the reports as the chain bounds. The same pair is used for the other All
            // code ranges that default to "ZZZZZZ".
            minChainCode = " ";
            maxChainCode = "ZZZZZZ";
        }
        long minCustomerNo;
        long maxCustomerNo;
        long minDepartmentNo;
        long maxDepartmentNo;
        long minWearerNo;
        long maxWearerNo;
        // Customers are compared by number, not by code. Department and wearer ranges are read
        // only when From and To are the same customer number. Customers 100 to 100 lets
        // departments be narrowed, while 100 to 200 forces departments 0 to 999999 and wearers 0
        // to 999999999999 whatever their boxes show.
        if (!cbAllCustomers.isSelected()) {
            if (srfFromCustomer.getSelectedCustomer() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinimum_Customer_must"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minCustomerNo = srfFromCustomer.getSelectedCustomer().getNumber();
            if (this.srfToCustomer.getSelectedCustomer() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Customer_must"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxCustomerNo = srfToCustomer.getSelectedCustomer().getNumber();
            if (maxCustomerNo < minCustomerNo) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Customer"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // The single-customer test compares customer numbers. checkCustomerSelection compares
            // the customer objects with equals, but both decide whether departments and wearers
            // are narrowed.
            if (minCustomerNo == maxCustomerNo) {
                if (!cbAllDepartments.isSelected()) {
                    if (cmbFromDepartment.getSelectedItem() == null) {
                        JOptionPane.showMessageDialog(this,
                        res.getString("msgMinimum_Department"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    minDepartmentNo = ((Department) cmbFromDepartment.
                    getSelectedItem()).getNumber();
                    if (cmbToDepartment.getSelectedItem() == null) {
                        JOptionPane.showMessageDialog(this,
                        res.getString("msgMaximum_Department"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    maxDepartmentNo = ((Department) cmbToDepartment.
                    getSelectedItem()).getNumber();
                    if (maxDepartmentNo < minDepartmentNo) {
                        JOptionPane.showMessageDialog(this,
                        res.getString("msgMaximum_Department1"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } else {
                    minDepartmentNo = 0;
                    maxDepartmentNo = 999999;
                }
                if (!cbAllWearers.isSelected()) {
                    if (srfFromWearer.getPersistentObject() == null) {
                        JOptionPane.showMessageDialog(this,
                        res.getString("msgMinimum_Wearer_must"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    // The wearer number is reached through the WearerEmployment held by the search
                    // field and its wearer. The cast assumes the field only holds WearerEmployment
                    // objects.
                    minWearerNo = ((WearerEmployment)srfFromWearer.
                    getPersistentObject()).getWearer().getWearerNumber();
                    if (srfToWearer.getPersistentObject() == null) {
                        JOptionPane.showMessageDialog(this,
                        res.getString("msgMaximum_Wearer_must"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    maxWearerNo = ((WearerEmployment)srfToWearer.
                    getPersistentObject()).getWearer().getWearerNumber();
                    if (maxWearerNo < minWearerNo) {
                        JOptionPane.showMessageDialog(this,
                        res.getString("msgMaximum_Wearer"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } else {
                    minWearerNo = 0;
                    // The wide wearer bound is a long literal, so it does not fit in an int.
                    // Wearer numbers are carried as long from here on.
                    maxWearerNo = 999999999999L;
                }
            } else {
                minDepartmentNo = 0;
                maxDepartmentNo = 999999;
                minWearerNo = 0;
                maxWearerNo = 999999999999L;
            }
        } else {
            // With All customers ticked, every customer, department and wearer bound takes its
            // wide default, whatever the other boxes show.
            minCustomerNo = 0;
            maxCustomerNo = 999999999;
            minDepartmentNo = 0;
            maxDepartmentNo = 999999;
            minWearerNo = 0;
            maxWearerNo = 999999999999L;
        }
        String minProductCode;
        String maxProductCode;
        String minSizeCode;
        String maxSizeCode;
        if (!cbAllProducts.isSelected()) {
            if (srfFromProduct.getSelectedProduct() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinimum_Product_must"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Product bounds are product codes, compared lexicographically like chain codes. From
            // "B200" and To "A100" is refused.
            minProductCode = srfFromProduct.getSelectedProduct().getCode();
            if (srfToProduct.getSelectedProduct() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Product_must"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxProductCode = srfToProduct.getSelectedProduct().getCode();
            if (minProductCode.compareTo(maxProductCode) > 0) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Product"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            minProductCode = " ";
            maxProductCode = "ZZZZZZ";
            minSizeCode = " ";
            maxSizeCode = "ZZZZZZZZZZZZ";
        }
        
        // obtain BRItems selections
        if (!cbAllReasons.isSelected()) {
            if (cmbFromReason.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinimumReason"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Reason codes are compared as strings. On success they replace the " " and "ZZZZZZ"
            // defaults set at the top of the method.
            reason1 = ((ReasonCode)cmbFromReason.getSelectedItem()).getCode();
            if (cmbToReason.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximumReason"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
            reason2 = ((ReasonCode)cmbToReason.getSelectedItem()).getCode();
            if (reason1.compareTo(reason2) > 0) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximumReason1"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            reason1 = " ";
            reason2 = "ZZZZZZ";
        }
        if (!cbAllRagReasons.isSelected()) {
            if (cmbFromRagReason.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinimumRagReason"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            ragReason1 = ((RagReason)cmbFromRagReason.getSelectedItem()).getCode();
            if (cmbToRagReason.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximumRagReason"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
            ragReason2 = ((RagReason)cmbToRagReason.getSelectedItem()).getCode();
            if (ragReason1.compareTo(ragReason2) > 0) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximumRagReason1"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            ragReason1 = " ";
            ragReason2 = "ZZZZZZ";
        }
        // The BR display options are read unconditionally. They go to the report as
        // PARAM_SHOW_DETAILS and PARAM_BREAK_DEPT.
        showDetails = cbShowDetails.isSelected();
        depLevel = cbShowDepartmentLevel.isSelected();
        
        // obtain Inventory usage selections
        perSize = cbLayoutPerSize.isSelected();
        
        // obtain Inventory status selections
        if (dfNotScannedSince.getDate() == null) {
            JOptionPane.showMessageDialog(this,
            res.getString("msgDate_should_be"), res.getString("msgError"),
            JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The inventory status report receives this date as PARAM_TO_DATE and also in the
        // server-side report row.
        notScannedSince = dfNotScannedSince.getSQLDate();
        
        // obtain missing items selections
        String minSizeCode1;
        String maxSizeCode1;
        // The Missing Items size range is held in minSizeCode1 and maxSizeCode1. These pass to the
        // thread as its size bounds, defaulting to " " and "ZZZZZZZZZZZZ".
        if (!cbAllSizes.isSelected()) {
            if (cmbFromSize.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinimum_Size_should"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minSizeCode1 = ((SizeDefinition)cmbFromSize.getSelectedItem()).getCode();
            if (cmbToSize.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Size_should"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxSizeCode1 = ((SizeDefinition)cmbToSize.getSelectedItem()).getCode();
            if (minSizeCode1.compareTo(maxSizeCode1) > 0) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Size"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            minSizeCode1 = " ";
            maxSizeCode1 = "ZZZZZZZZZZZZ";
        }
        String minFinCode;
        String maxFinCode;
        if (!cbAllFin.isSelected()) {
            if (cmbFromFin.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinimum_Fin_should"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Finishing-method codes are compared as strings. Their wide defaults use the longer
            // "ZZZZZZZZZZZZ" bound, like sizes.
            minFinCode = ((FinishingMethod)cmbFromFin.getSelectedItem()).
            getCode();
            if (cmbToFin.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Fin_should"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxFinCode = ((FinishingMethod)cmbToFin.getSelectedItem()).getCode();
            if (minFinCode.compareTo(maxFinCode) > 0) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Fin"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            minFinCode = " ";
            maxFinCode = "ZZZZZZZZZZZZ";
        }
        String minFlagCode;
        String maxFlagCode;
        if (!cbAllFlags.isSelected()) {
            if (cmbFromFlag.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinimum_Flag_should"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // The flag bounds go to the report as PARAM_MIN_FLAG and PARAM_MAX_FLAG, and are also
            // copied into every per-item row that run builds.
            minFlagCode = ((Flag)cmbFromFlag.getSelectedItem()).getCode();
            if (cmbToFlag.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Flag_should"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxFlagCode = ((Flag)cmbToFlag.getSelectedItem()).getCode();
            if (minFlagCode.compareTo(maxFlagCode) > 0) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Flag"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            minFlagCode = " ";
            maxFlagCode = "ZZZZZZ";
        }
        if (dfNotScannedAfter.getDate() == null) {
            JOptionPane.showMessageDialog(this,
            res.getString("msgDate_should_be"), res.getString("msgError"),
            JOptionPane.ERROR_MESSAGE);
            return false;
        }
        notScannedAfter = dfNotScannedAfter.getSQLDate();
        // The status group's selected option value (1, 2 or 3) is carried as is. run converts it
        // to a status code.
        int selectedStatus = btnGroupStatus.getSelectedValue();
        String minStayCode;
        String maxStayCode;
        if (!cbAllStays.isSelected()) {
            if (cmbFromStay.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinimum_Stay_should"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // The stay range is read as codes. Its All defaults are "0" and "999999" rather than
            // the blank-to-Z pair used for the other code ranges.
            minStayCode = ((Stay)cmbFromStay.getSelectedItem()).getCode();
            if (cmbToStay.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaximum_Stay_should"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxStayCode = ((Stay)cmbToStay.getSelectedItem()).getCode();
        } else {
            minStayCode = "0";
            maxStayCode = "999999";
        }
        int sortOrder = btnGroupSort.getSelectedValue();
        
        boolean applyDepreciation = cbApplyDepreciation.isSelected();
        boolean dontShowIDCodes = cbDontShowIDCodes.isSelected();
        
        // The repairs report gets week and year numbers, not dates. Each date's week number and
        // the year that week is counted in are derived through ABSUtil.
        int minWeek = ABSUtil.getWeekNumber(minDate);
        int maxWeek = ABSUtil.getWeekNumber(maxDate);
        int minYear = ABSUtil.getYearNumberOfWeek(minDate);
        int maxYear = ABSUtil.getYearNumberOfWeek(maxDate);
        
        // Obtain repair selections
        String minFunctionCode;
        String maxFunctionCode;
        // Wearer functions follow the same null and order checks as the other code ranges. The All
        // case gives " " and "ZZZZZZ".
        if (!cbAllWearerFunctions.isSelected()) {
            if (cmbFromFunction.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinFunction"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minFunctionCode = ((WearerFunction)cmbFromFunction.getSelectedItem()).
            getCode();
            if (cmbToFunction.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaxFunction"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxFunctionCode = ((WearerFunction)cmbToFunction.getSelectedItem()).
            getCode();
            if (minFunctionCode.compareTo(maxFunctionCode) > 0) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaxFunction1"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            minFunctionCode = " ";
            maxFunctionCode = "ZZZZZZ";
        }
        String minRepairType;
        String maxRepairType;
        if (!cbAllRepairTypes.isSelected()) {
            if (cmbFromRepairType.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMinRepairType"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minRepairType = ((RepairType)cmbFromRepairType.getSelectedItem()).
            getCode();
            if (cmbToRepairType.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaxRepairType"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxRepairType = ((RepairType)cmbToRepairType.getSelectedItem()).
            getCode();
            if (minRepairType.compareTo(maxRepairType) > 0) {
                JOptionPane.showMessageDialog(this,
                res.getString("msgMaxRepairType1"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            minRepairType = " ";
            maxRepairType = "ZZZZZZ";
        }
        boolean statusCharged = cbStatusCharged.isSelected();
        boolean statusFreeOfCharge = cbStatusFreeOfCharge.isSelected();
        boolean statusChargeCancelled = cbStatusChargeCancelled.isSelected();
        boolean statusNoRepairCharge = cbStatusNoRepairCharge.isSelected();
        // At least one repair status must stay ticked, otherwise the repairs selection is refused.
        // This check runs even when the repairs report is unticked.
        if (!statusCharged && !statusFreeOfCharge && !statusChargeCancelled &&
        !statusNoRepairCharge) {
            JOptionPane.showMessageDialog(this,
            res.getString("msgStatus"), res.getString("msgError"),
            JOptionPane.ERROR_MESSAGE);
            return false;
        }
        boolean showPriceAndAmounts = cbPriceAndAmounts.isSelected();
        boolean showCustomerLevel = cbCustomerLevel.isSelected();
        boolean showDeptLevel = cbDepartmentLevel.isSelected();
        boolean showWearerLevel = cbWearerLevel.isSelected();
        boolean showIDcodes = cbShowIDCodes.isSelected();
        
        // obtain miscellaneous selections
        boolean pagePerCustomer = cbPagePerCustomer.isSelected();
        boolean preview = cbPreview.isSelected();
        boolean selections = cbSelections.isSelected();
        
        // check input supplied and display error message if necessary
        boolean printBRItems = cbBRItems.isSelected();
        boolean printInventoryStatus = cbInventoryStatus.isSelected();
        boolean printInventoryUsage = cbInventoryUsage.isSelected();
        boolean printMissingItems = cbMissingItems.isSelected();
        boolean printRepairs = cbRepairs.isSelected();
        // At least one report has to be ticked. With none ticked, the dialog shows the reports
        // message and stays open.
        if(!printBRItems && !printInventoryStatus && !printInventoryUsage && !printMissingItems &&
        !printRepairs) {
            JOptionPane.showMessageDialog(this, res.getString("msgReports"),
            res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // obtain language for reports
        Language language = null;
        // The report language is the current language when it translates descriptions. Otherwise
        // it is the language of the current business unit's plant.
        if(ABSSettings.getCurrentLanguage().isTranslateDescription()) {
            language = ABSSettings.getCurrentLanguage();
        }else {
            language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
        }
        
        try {
            // The language is reloaded by ID so the full stored object is used. If the reload
            // throws, the exception is swallowed and the earlier object is used to read the code.
            language = (Language)ProxyAppServer.getInstance().getCustomerMgr().
            genericLoad(language.getID(),Language.class);
        } catch(Exception e) {
        }
        
        String languageCode = language.getCode();
        
        try {
            // Every validated value is passed by position into the thread constructor, so the
            // argument order must match the constructor's parameter list exactly. Two adjacent
            // arguments of the same type can be swapped without any compile error.
            new MyThread(printBRItems, printInventoryStatus, printInventoryUsage,
            printMissingItems, printRepairs,minDate, maxDate, minChainCode,
            maxChainCode, minCustomerNo, maxCustomerNo, minDepartmentNo,
            maxDepartmentNo, minWearerNo, maxWearerNo, minProductCode,
            maxProductCode, reason1, reason2, ragReason1, ragReason2, showDetails,
            depLevel, perSize, notScannedSince, minSizeCode1, maxSizeCode1,
            minFinCode, maxFinCode, minFlagCode, maxFlagCode, minStayCode,
            maxStayCode, notScannedAfter, selectedStatus, sortOrder,
            applyDepreciation, dontShowIDCodes, minYear, maxYear, minWeek,
            maxWeek, minFunctionCode, maxFunctionCode, minRepairType,
            maxRepairType, statusCharged, statusFreeOfCharge,
            statusChargeCancelled, statusNoRepairCharge, showPriceAndAmounts,
            showCustomerLevel, showDeptLevel, showWearerLevel, showIDcodes,
            pagePerCustomer, preview, selections, languageCode).start();
            // true is returned as soon as the thread has started, before any report has been
            // produced. Errors inside the reports are handled within the thread and do not reach
            // this method.
            return true;
        } catch(Exception e) {
            ExceptionHandler.handle(e);
            return false;
        }
    }
    
    /**
     * Both not-scanned dates are copied from the main From date, or set to six months before today
     * when it is empty. Setting From to the first of a month puts that date into both fields and
     * overwrites anything typed there.
     */
    public void checkDateSelection() {
        if(dfFromDate.getDate() == null) {
            Calendar cal = Calendar.getInstance();
            dfNotScannedSince.setDate(ABSUtil.getDatePlusMonths(new Date(cal.getTime().getTime()),-6));
            dfNotScannedAfter.setDate(ABSUtil.getDatePlusMonths(new Date(cal.getTime().getTime()),-6));
        }else {
            dfNotScannedSince.setDate(dfFromDate.getSQLDate());
            dfNotScannedAfter.setDate(dfFromDate.getSQLDate());
        }
    }
    
    /**
     * Nothing happens until both customer fields are filled. After that, departments and wearers
     * are reset to All and disabled, and their All boxes are enabled only when both fields hold
     * the same customer.
     */
    public void checkCustomerSelection() {
        if(srfFromCustomer.getSelectedCustomer() == null || srfToCustomer.
        getSelectedCustomer() == null) {
            return;
        }
        cbAllDepartments.setSelected(true);
        cbAllWearers.setSelected(true);
        if(srfFromCustomer.getSelectedCustomer().equals(srfToCustomer.
        getSelectedCustomer())){
            cbAllDepartments.setEnabled(true);
            cbAllWearers.setEnabled(true);
            // The product fields are filtered to the single customer. With a range of customers
            // they receive -1, the same value setCustomerSelectionEnabled uses when customers are
            // not narrowed.
            srfFromProduct.setFilterForCustomer(srfFromCustomer.getSelectedCustomer().
            getID());
            srfToProduct.setFilterForCustomer(srfFromCustomer.getSelectedCustomer().
            getID());
        }else {
            cbAllDepartments.setEnabled(false);
            cbAllWearers.setEnabled(false);
            srfFromProduct.setFilterForCustomer(-1);
            srfToProduct.setFilterForCustomer(-1);
        }
        // These run after the All boxes are ticked, so the department and wearer fields end up
        // cleared, optional and disabled, whichever branch was taken.
        setDepartmentSelectionEnabled(false);
        setWearerSelectionEnabled(false);
    }
    
    /**
     * This mirrors checkCustomerSelection for products. Both product fields must be filled, size
     * and finishing are reset to All, and their All boxes are enabled only for a single product.
     * The reset calls run last.
     */
    public void checkProductSelection() {
        if(srfFromProduct.getSelectedProduct() == null || srfToProduct.
        getSelectedProduct() == null) {
            return;
        }
        cbAllSizes.setSelected(true);
        cbAllFin.setSelected(true);
        if(srfFromProduct.getSelectedProduct().equals(srfToProduct.
        getSelectedProduct())) {
            cbAllSizes.setEnabled(true);
            cbAllFin.setEnabled(true);
        }else {
            cbAllSizes.setEnabled(false);
            cbAllFin.setEnabled(false);
        }
        setSizeSelectionEnabled(false);
        setFinishingSelectionEnabled(false);
    }
    
    /**
     * Holds a copy of every validated selection. run reads only these fields and the global
     * settings, never the dialog's controls, so later edits in the dialog do not affect a batch
     * that has already started.
     */
    private class MyThread extends java.lang.Thread{
        
        boolean printBRItems;
        boolean printInventoryStatus;
        boolean printInventoryUsage;
        boolean printMissingItems;
        boolean printRepairs;
        Date minDate;
        Date maxDate;
        String minChainCode;
        String maxChainCode;
        long minCustomerNo;
        long maxCustomerNo;
        long minDepartmentNo;
        long maxDepartmentNo;
        long minWearerNo;
        long maxWearerNo;
        String minProductCode;
        String maxProductCode;
        String minReason;
        String maxReason;
        String minRagReason;
        String maxRagReason;
        boolean showDetails;
        boolean showDepartmentLevel;
        boolean layoutPerSize;
        Date notScannedSince;
        String minSizeCode;
        String maxSizeCode;
        String minFinCode;
        String maxFinCode;
        String minFlagCode;
        String maxFlagCode;
        String minStayCode;
        String maxStayCode;
        Date notScannedAfter;
        int selectedStatus;
        int sortOrder;
        boolean applyDepreciation;
        boolean dontShowIDCodes;
        int minYear;
        int maxYear;
        int minWeek;
        int maxWeek;
        String minFunctionCode;
        String maxFunctionCode;
        String minRepairType;
        String maxRepairType;
        boolean statusCharged;
        boolean statusFreeOfCharge;
        boolean statusChargeCancelled;
        boolean statusNoRepairCharge;
        boolean showPriceAndAmounts;
        boolean showCustomerLevel;
        boolean showDeptLevel;
        boolean showWearerLevel;
        boolean pagePerCustomer;
        boolean preview;
        boolean selections;
        String languageCode;
        
        /**
         * This constructor initializes all variables needed to execute the method run
         * of this same class.
         */
        MyThread(boolean printBRItems, boolean printInventoryStatus,
        boolean printInventoryUsage, boolean printMissingItems,
        boolean printRepairs,
        Date minDate, Date maxDate, String minChainCode, String maxChainCode,
        long minCustomerNo, long maxCustomerNo, long minDepartmentNo,
        long maxDepartmentNo, long minWearerNo, long maxWearerNo,
        String minProductCode, String maxProductCode, String minReason,
        String maxReason, String minRagReason, String maxRagReason,
        boolean showDetails, boolean showDepartmentLevel, boolean layoutPerSize,
        Date notScannedSince, String minSizeCode, String maxSizeCode,
        String minFinCode, String maxFinCode, String minFlagCode,
        String maxFlagCode, String minStayCode, String maxStayCode,
        Date notScannedAfter, int selectedStatus, int sortOrder,
        boolean applyDepreciation, boolean dontShowIDCodes, int minYear,
        int maxYear, int minWeek, int maxWeek, String minFunctionCode,
        String maxFunctionCode, String minRepairType, String maxRepairType,
        boolean statusCharged, boolean statusFreeOfCharge,
        boolean statusChargeCancelled, boolean statusNoRepairCharge,
        boolean showPriceAndAmounts, boolean showCustomerLevel,
        boolean showDeptLevel, boolean showWearerLevel,
        boolean showIDCodes, boolean pagePerCustomer, boolean preview,
        boolean selections, String languageCode) throws java.rmi.RemoteException{
            // As a daemon thread, it does not keep the JVM running. If the application exits
            // mid-batch, the reports still to come are not produced.
            this.setDaemon(true);
            this.printBRItems = printBRItems;
            this.printInventoryStatus = printInventoryStatus;
            this.printInventoryUsage = printInventoryUsage;
            this.printMissingItems = printMissingItems;
            this.printRepairs = printRepairs;
            this.minDate = minDate;
            this.maxDate = maxDate;
            this.minChainCode = minChainCode;
            this.maxChainCode = maxChainCode;
            this.minCustomerNo = minCustomerNo;
            this.maxCustomerNo = maxCustomerNo;
            this.minDepartmentNo = minDepartmentNo;
            this.maxDepartmentNo = maxDepartmentNo;
            this.minWearerNo = minWearerNo;
            this.maxWearerNo = maxWearerNo;
            this.minProductCode = minProductCode;
            this.maxProductCode = maxProductCode;
            this.minReason = minReason;
            this.maxReason = maxReason;
            this.minRagReason = minRagReason;
            this.maxRagReason = maxRagReason;
            this.showDetails = showDetails;
            this.showDepartmentLevel = showDepartmentLevel;
            this.layoutPerSize = layoutPerSize;
            this.notScannedSince = notScannedSince;
            this.minSizeCode = minSizeCode;
            this.maxSizeCode = maxSizeCode;
            this.minFinCode = minFinCode;
            this.maxFinCode = maxFinCode;
            this.minFlagCode = minFlagCode;
            this.maxFlagCode = maxFlagCode;
            this.minStayCode = minStayCode;
            this.maxStayCode = maxStayCode;
            this.notScannedAfter = notScannedAfter;
            this.selectedStatus = selectedStatus;
            this.sortOrder = sortOrder;
            this.applyDepreciation = applyDepreciation;
            this.dontShowIDCodes = dontShowIDCodes;
            this.minYear = minYear;
            this.maxYear = maxYear;
            this.minWeek = minWeek;
            this.maxWeek = maxWeek;
            this.minFunctionCode = minFunctionCode;
            this.maxFunctionCode = maxFunctionCode;
            this.minRepairType = minRepairType;
            this.maxRepairType = maxRepairType;
            this.statusCharged = statusCharged;
            this.statusFreeOfCharge = statusFreeOfCharge;
            this.statusChargeCancelled = statusChargeCancelled;
            this.statusNoRepairCharge = statusNoRepairCharge;
            this.showPriceAndAmounts = showPriceAndAmounts;
            this.showCustomerLevel = showCustomerLevel;
            this.showDeptLevel = showDeptLevel;
            this.showWearerLevel = showWearerLevel;
            this.pagePerCustomer = pagePerCustomer;
            this.preview = preview;
            this.selections = selections;
            this.languageCode = languageCode;
        }
        
        /**
         * Description : This is the routine which actually executes the thread
         */
        public void run(){
            // All five reports run inside one try block, in order: BR items, inventory usage,
            // inventory status, missing items, repairs. An exception in any of them goes to the
            // exception handler and skips the reports after it.
            try {
                // The first engine is created even when BR items is unticked. Each later report
                // that runs replaces ren with a new engine for its own file.
                ReportEngineNew ren = new ReportEngineNew(reportName1);
                long reportRunID1;
                
                if (printBRItems){
                    // The BR report receives the plant name and business unit code from the global
                    // settings at the moment the thread runs, not at the moment the dialog was
                    // confirmed.
                    ren.setParameter("{?PARAM_PLANT}",ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                    ren.setParameter("{?PARAM_BUSINESSUNIT_CODE}",String.valueOf(ABSSettings.getCurrentBusinessUnit().getCode()));
                    ren.setParameter("{?PARAM_FROM_DATE}",String.valueOf(minDate));
                    ren.setParameter("{?PARAM_TO_DATE}",String.valueOf(maxDate));
                    ren.setParameter("{?PARAM_CHAIN_FROM}",String.valueOf(minChainCode));
                    ren.setParameter("{?PARAM_CHAIN_TO}",String.valueOf(maxChainCode));
                    ren.setParameter("{?PARAM_CUSTOMER_FROM}",String.valueOf(minCustomerNo));
                    ren.setParameter("{?PARAM_CUSTOMER_TO}",String.valueOf(maxCustomerNo));
                    ren.setParameter("{?PARAM_DEPT_FROM}",String.valueOf(minDepartmentNo));
                    ren.setParameter("{?PARAM_DEPT_TO}",String.valueOf(maxDepartmentNo));
                    ren.setParameter("{?PARAM_WEARER_FROM}",String.valueOf(minWearerNo));
                    ren.setParameter("{?PARAM_WEARER_TO}",String.valueOf(maxWearerNo));
                    ren.setParameter("{?PARAM_PRODUCT_FROM}",String.valueOf(minProductCode));
                    ren.setParameter("{?PARAM_PRODUCT_TO}",String.valueOf(maxProductCode));
                    ren.setParameter("{?PARAM_REASON_FROM}",String.valueOf(minReason));
                    ren.setParameter("{?PARAM_REASON_TO}",String.valueOf(maxReason));
                    ren.setParameter("{?PARAM_RAGREASON_FROM}",String.valueOf(minRagReason));
                    ren.setParameter("{?PARAM_RAGREASON_TO}",String.valueOf(maxRagReason));
                    // The customer break is always on for this report. Only the department break
                    // follows the user's choice.
                    ren.setParameter("{?PARAM_BREAK_CUST}",String.valueOf(true));
                    ren.setParameter("{?PARAM_BREAK_DEPT}",String.valueOf(showDepartmentLevel));
                    ren.setParameter("{?PARAM_SHOW_DETAILS}",String.valueOf(showDetails));
                    ren.setParameter("{?PARAM_PRINT_SELECTIONS}",String.valueOf(selections));
                    ren.setParameter("{?PARAM_LANGUAGE_CODE}",String.valueOf(languageCode));
                    ren.setParameter("{?PARAM_PAGE_PER_CUSTOMER}",String.valueOf(pagePerCustomer));
                    
                    // The same print-or-preview switch follows every report, so one preview
                    // setting covers the whole batch.
                    if(!preview) {
                        PrintingEngineManager.getInstance().print(ren);
                    }else {
                        PrintingEngineManager.getInstance().printPreview(ren);
                    }
                }
                
                if (printInventoryUsage){
                    // The usage report ignores the dialog's dates. It always covers the 13 weeks
                    // ending on the day it runs, computed from a fresh Calendar with
                    // ABSUtil.getDatePlusWeeks(today, -13).
                    Calendar cal2 = Calendar.getInstance();
                    ren = new ReportEngineNew(reportName2);
                    ren.setParameter("{?PARAM_BU}",String.valueOf(ABSSettings.getCurrentBusinessUnit().getCode()));
                    ren.setParameter("{?PARAM_FROM_DATE}",String.valueOf(ABSUtil.getDatePlusWeeks(new Date(cal2.getTime().getTime()),-13)));
                    ren.setParameter("{?PARAM_TO_DATE}",String.valueOf(new Date(cal2.getTime().getTime())));
                    ren.setParameter("{?PARAM_FROM_CHAIN}",String.valueOf(minChainCode));
                    ren.setParameter("{?PARAM_TO_CHAIN}",String.valueOf(maxChainCode));
                    ren.setParameter("{?PARAM_FROM_CUSTOMER}",String.valueOf(minCustomerNo));
                    ren.setParameter("{?PARAM_TO_CUSTOMER}",String.valueOf(maxCustomerNo));
                    ren.setParameter("{?PARAM_FROM_WEARER}",String.valueOf(minWearerNo));
                    ren.setParameter("{?PARAM_TO_WEARER}",String.valueOf(maxWearerNo));
                    ren.setParameter("{?PARAM_FROM_PRODUCT}",String.valueOf(minProductCode));
                    ren.setParameter("{?PARAM_TO_PRODUCT}",String.valueOf(maxProductCode));
                    ren.setParameter("{?PARAM_LAYOUTPERSIZE}",String.valueOf(layoutPerSize));
                    ren.setParameter("{?PARAM_PAGE_PER_CUSTOMER}",String.valueOf(pagePerCustomer));
                    
                    // A single server-side row with ID 0 stores that 13-week period and the
                    // customer range. createReportParams returns a run ID, which the report
                    // receives.
                    ReportParam rp1 = new ReportParam(0);
                    rp1.setDateValue1(ABSUtil.getDatePlusWeeks(new Date(cal2.getTime().getTime()),-13));
                    rp1.setDateValue2(new Date(cal2.getTime().getTime()));
                    rp1.setNumber1Value(minCustomerNo);
                    rp1.setNumber2Value(maxCustomerNo);
                    java.util.ArrayList<ReportParam> parameters = new java.util.ArrayList<ReportParam>();
                    parameters.add(rp1);
                    // If storing the row fails, the error is reported and -1 is still sent as the
                    // run ID, so the report is produced anyway.
                    reportRunID1 = -1;
                    try {
                        reportRunID1 = ProxyAppServer.getInstance().
                        getApplicationAccessMgr().createReportParams(parameters);
                    } catch(Exception e) {
                        ExceptionHandler.handle(e);
                    }
                    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID1));
                    
                    if(!preview) {
                        PrintingEngineManager.getInstance().print(ren);
                    }else {
                        PrintingEngineManager.getInstance().printPreview(ren);
                    }
                }
                
                // The inventory status report takes the full chain, customer, department, wearer
                // and product ranges as parameters. Its date is the not-scanned-since date, not
                // the main date range.
                if (printInventoryStatus) {
                    ren = new ReportEngineNew(reportName3);
                    ren.setParameter("{?PARAM_BUSINESSUNIT}",String.valueOf(ABSSettings.getCurrentBusinessUnit().getCode()));
                    ren.setParameter("{?PARAM_FROM_CHAIN}",String.valueOf(minChainCode));
                    ren.setParameter("{?PARAM_TO_CHAIN}",String.valueOf(maxChainCode));
                    ren.setParameter("{?PARAM_FROM_CUSTOMER}",String.valueOf(minCustomerNo));
                    ren.setParameter("{?PARAM_TO_CUSTOMER}",String.valueOf(maxCustomerNo));
                    ren.setParameter("{?PARAM_FROM_DEPARTMENT}",String.valueOf(minDepartmentNo));
                    ren.setParameter("{?PARAM_TO_DEPARTMENT}",String.valueOf(maxDepartmentNo));
                    ren.setParameter("{?PARAM_FROM_WEARER}",String.valueOf(minWearerNo));
                    ren.setParameter("{?PARAM_TO_WEARER}",String.valueOf(maxWearerNo));
                    ren.setParameter("{?PARAM_FROM_PRODUCT}",String.valueOf(minProductCode));
                    ren.setParameter("{?PARAM_TO_PRODUCT}",String.valueOf(maxProductCode));
                    ren.setParameter("{?PARAM_PAGE_PER_CUSTOMER}",String.valueOf(pagePerCustomer));
                    ren.setParameter("{?PARAM_LANGUAGE}",String.valueOf(languageCode));
                    ren.setParameter("{?PARAM_PRINT_SELECTIONS}",String.valueOf(selections));
                    ren.setParameter("{?PARAM_TO_DATE}",String.valueOf(notScannedSince));
                    
                    // As with the usage report, one row stores the date and customer range on the
                    // server. Its run ID, or -1 on failure, becomes PARAM_REPORT_RUN_ID.
                    ReportParam rp2 = new ReportParam(0);
                    rp2.setDateValue1(notScannedSince);
                    rp2.setNumber1Value(minCustomerNo);
                    rp2.setNumber2Value(maxCustomerNo);
                    java.util.ArrayList<ReportParam> parameters = new java.util.ArrayList<ReportParam>();
                    parameters.add(rp2);
                    long reportRunID2 = -1;
                    try {
                        reportRunID2 = ProxyAppServer.getInstance().
                        getApplicationAccessMgr().createReportParams(parameters);
                    } catch(Exception e) {
                        ExceptionHandler.handle(e);
                    }
                    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID2));
                    
                    if(!preview) {
                        PrintingEngineManager.getInstance().print(ren);
                    }else {
                        PrintingEngineManager.getInstance().printPreview(ren);
                    }
                }
                
                if (printMissingItems) {
                    // The missing items report gets every main range plus size, finishing method,
                    // flag and stay. The same values are copied into the query object built below.
                    ren = new ReportEngineNew(reportName4);
                    ren.setParameter("{?PARAM_MIN_CHAIN}",String.valueOf(minChainCode));
                    ren.setParameter("{?PARAM_MAX_CHAIN}",String.valueOf(maxChainCode));
                    ren.setParameter("{?PARAM_MIN_CUSTOMER}",String.valueOf(minCustomerNo));
                    ren.setParameter("{?PARAM_MAX_CUSTOMER}",String.valueOf(maxCustomerNo));
                    ren.setParameter("{?PARAM_MIN_DEPARTMENT}",String.valueOf(minDepartmentNo));
                    ren.setParameter("{?PARAM_MAX_DEPARTMENT}",String.valueOf(maxDepartmentNo));
                    ren.setParameter("{?PARAM_MIN_WEARER}",String.valueOf(minWearerNo));
                    ren.setParameter("{?PARAM_MAX_WEARER}",String.valueOf(maxWearerNo));
                    ren.setParameter("{?PARAM_MIN_PRODUCT}",String.valueOf(minProductCode));
                    ren.setParameter("{?PARAM_MAX_PRODUCT}",String.valueOf(maxProductCode));
                    ren.setParameter("{?PARAM_MIN_SIZE}",String.valueOf(minSizeCode));
                    ren.setParameter("{?PARAM_MAX_SIZE}",String.valueOf(maxSizeCode));
                    ren.setParameter("{?PARAM_MIN_FINISHINGMETHOD}",String.valueOf(minFinCode));
                    ren.setParameter("{?PARAM_MAX_FINISHINGMETHOD}",String.valueOf(maxFinCode));
                    ren.setParameter("{?PARAM_MIN_FLAG}",String.valueOf(minFlagCode));
                    ren.setParameter("{?PARAM_MAX_FLAG}",String.valueOf(maxFlagCode));
                    ren.setParameter("{?PARAM_DATE}",String.valueOf(notScannedAfter));
                    // The option value is mapped to a code string: 1 gives "10", 2 gives "20" and
                    // 3 gives "30". Any other value leaves it empty, and the empty string is still
                    // sent as the status.
                    String statusCode = "";
                    switch(selectedStatus) {
                        case 1: statusCode = "10";break;
                        case 2: statusCode = "20";break;
                        case 3: statusCode = "30";break;
                    }
                    ren.setParameter("{?PARAM_STATUS}",String.valueOf(statusCode));
                    ren.setParameter("{?PARAM_MIN_STAY}",String.valueOf(minStayCode));
                    ren.setParameter("{?PARAM_MAX_STAY}",String.valueOf(maxStayCode));
                    ren.setParameter("{?PARAM_SHOW_SELECTIONS}",String.valueOf(selections));
                    ren.setParameter("{?PARAM_PAGE_PER_CUSTOMER}",String.valueOf(pagePerCustomer));
                    ren.setParameter("{?PARAM_DONT_SHOW_ID}",String.valueOf(dontShowIDCodes));
                    ren.setParameter("{?PARAM_LANGUAGECODE}",String.valueOf(languageCode));
                    ren.setParameter("{?PARAM_PLANT}",ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                    ren.setParameter("{?PARAM_BUSINESSUNIT_CODE}",String.valueOf(ABSSettings.getCurrentBusinessUnit().getCode()));
                    ren.setParameter("{?PARAM_SORTORDER}",String.valueOf(sortOrder));
                    ren.setParameter("{?PARAM_APPLY_DEPRECIATION}",String.valueOf(applyDepreciation));
                    
                    // The query object carries the selection to the scan manager, which returns
                    // the items for this report. The report then reads their values through the
                    // run ID.
                    DTOMissingItemsParameters inputParameters = new DTOMissingItemsParameters();
                    inputParameters.setMinChainCode(minChainCode);
                    inputParameters.setMaxChainCode(maxChainCode);
                    inputParameters.setMinCustomerNo(minCustomerNo);
                    inputParameters.setMaxCustomerNo(maxCustomerNo);
                    inputParameters.setMinDepartmentNo(minDepartmentNo);
                    inputParameters.setMaxDepartmentNo(maxDepartmentNo);
                    inputParameters.setMinWearerNo(minWearerNo);
                    inputParameters.setMaxWearerNo(maxWearerNo);
                    inputParameters.setMinProductCode(minProductCode);
                    inputParameters.setMaxProductCode(maxProductCode);
                    inputParameters.setMinSizeCode(minSizeCode);
                    inputParameters.setMaxSizeCode(maxSizeCode);
                    inputParameters.setMinStayCode(minStayCode);
                    inputParameters.setMaxStayCode(maxStayCode);
                    inputParameters.setMinFinCode(minFinCode);
                    inputParameters.setMaxFinCode(maxFinCode);
                    inputParameters.setMaxFlagCode(maxFlagCode);
                    inputParameters.setStatusCode(statusCode);
                    inputParameters.setNotScannedAfter(notScannedAfter);
                    
                    // This server call is made before the report is printed and is not caught
                    // locally. If it throws, this report and the repairs report after it are
                    // skipped.
                    List<UniqueItem> uniqueItems = ProxyAppServer.getInstance().
                    getScanMgr().calculateUniqueItemsForReportMissingItems(inputParameters);
                    java.util.ArrayList<ReportParam> parameters = new java.util.ArrayList<ReportParam>();
                    // One row per returned item, keyed by the item's ID. Each row carries the
                    // depreciation flag as a string, the flag range and the item's residual value
                    // in two number slots. Fifty items produce fifty rows under one run ID.
                    for (UniqueItem ui : uniqueItems ) {
                        ReportParam rp = new ReportParam(ui.getID());
                        rp.setStringValue(String.valueOf(applyDepreciation));
                        rp.setStringValue1(minFlagCode);
                        rp.setStringValue2(maxFlagCode);
                        rp.setNumber3Value(ui.getResidualValue());
                        rp.setNumber5Value(ui.getResidualValue());
                        parameters.add(rp);
                    }
                    // On failure the run ID stays -1, the error is reported, and the report is
                    // still printed or previewed with that value.
                    long reportRunID3 = -1;
                    try {
                        reportRunID3 = ProxyAppServer.getInstance().
                        getApplicationAccessMgr().createReportParams(parameters);
                    } catch(Exception e) {
                        ExceptionHandler.handle(e);
                    }
                    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID3));
                    
                    if(!preview) {
                        PrintingEngineManager.getInstance().print(ren);
                    }else {
                        PrintingEngineManager.getInstance().printPreview(ren);
                    }
                }

                // The repairs report filters by year and week numbers instead of dates, and by
                // customer, department and wearer ranges. It has no chain or product bounds.
                if (printRepairs){
                    ren = new ReportEngineNew(reportName5);
                    ren.setParameter("{?PARAM_PLANT}",ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                    ren.setParameter("{?PARAM_MIN_CUSTOMER}",String.valueOf(minCustomerNo));
                    ren.setParameter("{?PARAM_MAX_CUSTOMER}",String.valueOf(maxCustomerNo));
                    ren.setParameter("{?PARAM_MIN_DEPARTMENT}",String.valueOf(minDepartmentNo));
                    ren.setParameter("{?PARAM_MAX_DEPARTMENT}",String.valueOf(maxDepartmentNo));
                    ren.setParameter("{?PARAM_MIN_WEARER}",String.valueOf(minWearerNo));
                    ren.setParameter("{?PARAM_MAX_WEARER}",String.valueOf(maxWearerNo));
                    ren.setParameter("{?PARAM_MIN_YEAR}",String.valueOf(minYear));
                    ren.setParameter("{?PARAM_MAX_YEAR}",String.valueOf(maxYear));
                    ren.setParameter("{?PARAM_MIN_WEEK}",String.valueOf(minWeek));
                    ren.setParameter("{?PARAM_MAX_WEEK}",String.valueOf(maxWeek));
                    ren.setParameter("{?PARAM_MIN_FUNCTION}",String.valueOf(minFunctionCode));
                    ren.setParameter("{?PARAM_MAX_FUNCTION}",String.valueOf(maxFunctionCode));
                    ren.setParameter("{?PARAM_MIN_REPAIR}",String.valueOf(minRepairType));
                    ren.setParameter("{?PARAM_MAX_REPAIR}",String.valueOf(maxRepairType));
                    ren.setParameter("{?PARAM_STATUS_CHARGED}",String.valueOf(statusCharged));
                    ren.setParameter("{?PARAM_STATUS_FREE_OF_CHARGE}",String.valueOf(statusFreeOfCharge));
                    ren.setParameter("{?PARAM_STATUS_CHARGE_CANCELLED}",String.valueOf(statusChargeCancelled));
                    ren.setParameter("{?PARAM_STATUS_NO_REPAIR_CHARGE}",String.valueOf(statusNoRepairCharge));
                    ren.setParameter("{?PARAM_SHOW_PRICE_AMOUNTS}",String.valueOf(showPriceAndAmounts));
                    ren.setParameter("{?PARAM_SHOW_CUSTOMER}",String.valueOf(showCustomerLevel));
                    ren.setParameter("{?PARAM_SHOW_DEPARTMENT}",String.valueOf(showDeptLevel));
                    ren.setParameter("{?PARAM_SHOW_WEARER}",String.valueOf(showWearerLevel));
                    
                    // Whether the plant has the VARIABLESERVICES module is asked of the server for
                    // the current plant's code. The answer is sent to the report as the string
                    // "true" or "false".
                    String strVariableCharges = String.valueOf(ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "VARIABLESERVICES"));
                    
                    ren.setParameter("{?PARAM_VARIABLECHARGES}",strVariableCharges);
                    ren.setParameter("{?PARAM_PAGE_PER_CUSTOMER}",String.valueOf(pagePerCustomer));
                    ren.setParameter("{?PARAM_SHOW_SELECTION}",String.valueOf(selections));
                    ren.setParameter("{?PARAM_LANGUAGECODE}",String.valueOf(languageCode));
                    // This report gets the current business unit's ID, where the other reports get
                    // its code.
                    ren.setParameter("{?PARAM_CURRENT_BU}",String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
                    if(!preview) {
                        PrintingEngineManager.getInstance().print(ren);
                    }else {
                        PrintingEngineManager.getInstance().printPreview(ren);
                    }
                }
            } catch(Exception e) {
                // Any exception escaping a report ends the batch here. The handler is called once
                // and the reports after the failing one are not produced.
                ExceptionHandler.handle(e);
            }
        }
    }
}
