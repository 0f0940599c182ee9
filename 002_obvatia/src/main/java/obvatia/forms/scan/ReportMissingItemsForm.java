/*
 * Collects range filters for a missing-items report, validates them, and then builds and prints
 * the report on a background thread. initializeMainPanel creates the widgets, wires each "All"
 * checkbox and search field to a set…Enabled or check…Selection method, lays them out and calls
 * fillDefaults. Those methods enable, clear and refill the dependent pickers, so department and
 * wearer ranges only open when one customer is chosen, and size and finishing ranges only when one
 * product is chosen. actionOk turns the widgets into min/max codes or numbers, using wide bounds
 * for each "All" box. It then passes them to MyThread, which asks the scan manager for unique
 * items, stores per-item report rows and prints or previews the report.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DTOMissingItemsParameters;
import obvatia.bl.scan.UniqueItem;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSReportFormSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.ChainComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.FlagComboBox;
import obvatia.forms.garment.JABSWearerEmploymentSearchField;
import obvatia.forms.garment.StayComboBox;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JABSProgressBar;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Subclass of the report selection dialog that fills the inherited mainPanel and answers actionOk.
 * A true result means the report thread was started, not that printing finished.
 */
public class ReportMissingItemsForm
    extends ABSReportFormSelectionDialog {

    /**
     * Resource bundle for every label and message. It is assigned only in initializeMainPanel, so
     * anything reading it before that call sees null.
     */
    private transient ABSResourceBundle res;

    /**
     * Section headers placed across the full width of the grid, one above each group of range
     * rows.
     */
    JABSFaddingLabel lblCustomerSelection;
    JABSFaddingLabel lblProductSelections;
    JABSFaddingLabel lblScanSelections;
    JABSFaddingLabel lblShowLevels;
    JABSFaddingLabel lblMiscellaneousSelection;
    /**
     * Profile of the logged-in user, loaded in initializeMainPanel. It stays null if that load
     * throws, because the exception is handled and layout continues.
     */
    SysUserProfile currentUser;
    private JLabel lblFromChain;
    private JLabel lblToChain;
    private ChainComboBox cmbFromChain;
    private ChainComboBox cmbToChain;
    private JABSCheckBox cbAllChains;
    private JLabel lblFromCustomer;
    private JLabel lblToCustomer;
    private JABSCustomerSearchField srfFromCustomer;
    private JABSCustomerSearchField srfToCustomer;
    private JABSCheckBox cbAllCustomers;
    private JLabel lblFromDepartment;
    private JLabel lblToDepartment;
    private DepartmentComboBox cmbFromDepartment;
    private DepartmentComboBox cmbToDepartment;
    private JABSCheckBox cbAllDepartments;
    private JLabel lblFromWearer;
    private JLabel lblToWearer;
    private JABSWearerEmploymentSearchField srfFromWearer;
    private JABSWearerEmploymentSearchField srfToWearer;
    private JABSCheckBox cbAllWearers;
    private JLabel lblFromProduct;
    private JLabel lblToProduct;
    private JABSProductSearchField srfFromProduct;
    private JABSProductSearchField srfToProduct;
    private JABSCheckBox cbAllProducts;
    private JLabel lblFromSize;
    private JLabel lblToSize;
    private SizeDefinitionComboBox cmbFromSize;
    private SizeDefinitionComboBox cmbToSize;
    private JABSCheckBox cbAllSizes;
    private JLabel lblFromFin;
    private JLabel lblToFin;
    private FinishingMethodComboBox cmbFromFin;
    private FinishingMethodComboBox cmbToFin;
    private JABSCheckBox cbAllFin;
    private JLabel lblFromFlag;
    private JLabel lblToFlag;
    private FlagComboBox cmbFromFlag;
    private FlagComboBox cmbToFlag;
    private JABSCheckBox cbAllFlags;
    private JLabel lblNotScannedAfter;
    private JABSDateField dfNotScannedAfter;
    private JLabel lblStatus;
    private ABSRBBtnGroup btnGroupStatus;
    private JLabel lblFromStay;
    private JLabel lblToStay;
    private StayComboBox cmbFromStay;
    private StayComboBox cmbToStay;
    private JABSCheckBox cbAllStays;
    private JLabel lblSort;
    private ABSRBBtnGroup btnGroupSort;

    private JABSCheckBox cbPagePerCustomer;
    private JABSCheckBox cbDontShowIDCodes;
    private JABSCheckBox cbPreview;
    private JABSCheckBox cbSelections;
    private JABSCheckBox cbApplyDepreciation;

    /**
     * Lowest and highest customer for the current business unit, loaded once in fillDefaults.
     * setCustomerSelectionEnabled puts them into the from/to fields when "All customers" is
     * cleared. If the two are equal, the department and wearer rows open at once.
     */
    Customer minCustomer;
    Customer maxCustomer;

    /**
     * One report file name serves both the workstation print-configuration lookup in fillDefaults
     * and the ReportEngineNew built in MyThread.run, so both stay in step.
     */
    private static final String reportName = "NotScannedItemsRV.rpt";

    /**
     * res is set only by initializeMainPanel, so that method must already have run when setTitle
     * reads the title text here.
     */
    public ReportMissingItemsForm(Frame f) throws Exception {
        super(f);
        setTitle(res.getString("titleReport"));
    }

    /**
     * Radio model for the sort choice: value 0 is sort on wearer and value 1 is sort on last scan
     * date. fillDefaults selects 0, and actionOk sends the chosen value unchanged as
     * PARAM_SORTORDER.
     */
    private class SortRBBtnGroup
        extends ABSRBBtnGroupModel {

        /**
         * The group loads its own copy of the bundle instead of reading the outer res field.
         */
        ABSResourceBundle res =
            ABSResourceBundle.getBundle("ReportMissingItemsForm_Res");

        SortRBBtnGroup() {
            optionValues = new int[2];
            optionText = new String[2];
            optionValues[0] = 0;
            optionText[0] = res.getString("rbSortOnWearer");
            optionValues[1] = 1;
            optionText[1] = res.getString("rbSortOnLastScanDate");

        }

    }

    /**
     * Radio model for item status with values 1, 2 and 3. MyThread.run turns these into the status
     * strings "10", "20" and "30". The layout fetches buttons by these same values, so changing
     * them means changing both places.
     */
    private class StatusRBBtnGroup
        extends ABSRBBtnGroupModel {

        ABSResourceBundle res =
            ABSResourceBundle.getBundle("ReportMissingItemsForm_Res");

        StatusRBBtnGroup() {
            optionValues = new int[3];
            optionText = new String[3];
            optionValues[0] = 1;
            optionText[0] = res.getString("rbStock");
            optionValues[1] = 2;
            optionText[1] = res.getString("rbInCirc");
            optionValues[2] = 3;
            optionText[2] = res.getString("rbAssigned");
        }

    }

    /**
     * Puts every control into its starting state, with all ranges open, and loads the customer
     * bounds. It must run after initializeMainPanel has created every widget, because it touches
     * all of them. The dependent rows (departments, wearers, sizes) start with their "All" box
     * checked and disabled.
     */
    private void fillDefaults() {
        cbAllChains.setSelected(true);
        setChainSelectionEnabled(false);
        cbAllCustomers.setSelected(true);
        setCustomerSelectionEnabled(false);
        // The min/max customer lookups are for the current business unit. A failure is only
        // reported, leaving the bounds null. setCustomerSelectionEnabled then puts nulls into the
        // fields and skips the single-customer branch.
        try {
            minCustomer =
                (Customer)
                ProxyAppServer.getInstance().getCustomerMgr().getMinCustomer(
                true, false, ABSSettings.getCurrentBusinessUnit().getID(),
                true, null
            );
            maxCustomer =
                (Customer)
                ProxyAppServer.getInstance().getCustomerMgr().getMaxCustomer(true,
                    false, ABSSettings.getCurrentBusinessUnit().getID(),
                    true, null);
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // Selects sort option 0, sort on wearer.
        btnGroupSort.setSelectedValue(0);

        // Departments and wearers stay locked to "All" until exactly one customer is chosen;
        // checkCustomerSelection or setCustomerSelectionEnabled unlocks them.
        cbAllDepartments.setSelected(true);
        cbAllDepartments.setEnabled(false);
        setDepartmentSelectionEnabled(false);
        cbAllWearers.setSelected(true);
        cbAllWearers.setEnabled(false);
        setWearerSelectionEnabled(false);
        // Products and finishing methods can be narrowed at once. Sizes stay locked because
        // setSizeSelectionEnabled needs a selected product to load its size list.
        cbAllProducts.setSelected(true);
        cbAllProducts.setEnabled(true);
        setProductSelectionEnabled(false);
        cbAllSizes.setSelected(true);
        cbAllSizes.setEnabled(false);
        setSizeSelectionEnabled(false);
        cbAllFin.setSelected(true);
        cbAllFin.setEnabled(true);
        setFinishingSelectionEnabled(false);

        // Value 2 is the middle of the three status buttons, which MyThread.run maps to status
        // "20".
        btnGroupStatus.setSelectedValue(2);
        // The stay and flag lists are filled here with argument 1. When the user clears their
        // "All" box, setStaySelectionEnabled and setFlagSelectionEnabled only pick the first and
        // last entries and do not reload.
        cmbFromStay.refresh(1);
        cmbToStay.refresh(1);
        cbAllStays.setSelected(true);
        setStaySelectionEnabled(false);
        cmbFromFlag.refresh(1);
        cmbToFlag.refresh(1);
        cbAllFlags.setSelected(true);
        setFlagSelectionEnabled(false);

        // Default cut-off is today minus 91 days. For example, if today is 10 April, the field
        // shows 10 January of the same year (21 + 28 + 31 + 11 days back).
        Calendar cal = Calendar.getInstance();
        dfNotScannedAfter.setDate(ABSUtil.
                                  getDatePlusDays(new Date(cal.getTime().
            getTime()), -91));

        cbSelections.setSelected(true);

        // Looks up a stored print setup for this form and report on this workstation. Its preview
        // flag decides whether preview is ticked, and preview defaults to on when no setup exists.
        FormPrintConfiguration fpc = PrintingEngineManager.getInstance().
            hasPrintConfiguration("ReportMissingItems", reportName,
                                  ABSSettings.getWorkstationSettings());
        cbPreview.setSelected(fpc != null ? fpc.isPreview() : true);
        cbPagePerCustomer.setSelected(false);
        cbDontShowIDCodes.setSelected(false);

        cbApplyDepreciation.setSelected(true);
    }

    /**
     * Turns the size range on or off. Turning it off clears both combos. Turning it on loads the
     * sizes of the chosen product and selects the full range, first entry to last.
     */
    private void setSizeSelectionEnabled(boolean enabled) {
        cmbFromSize.setEnabled(enabled);
        cmbToSize.setEnabled(enabled);
        if (!enabled) {
            cmbFromSize.clearField();
            cmbToSize.clearField();
        }
        if (enabled) {
            // With either product missing there is nothing to load, so the combos are enabled but
            // left empty. actionOk then rejects them as null if "All sizes" stays unchecked.
            if (srfFromProduct.getSelectedProduct() == null ||
                srfToProduct.getSelectedProduct() == null) {
                return;
            }
            // Both lists are loaded from the from-product. checkProductSelection only enables "All
            // sizes" when from and to are the same product, so this is the one product in range.
            cmbFromSize.refresh(srfFromProduct.getSelectedProduct().getID());
            cmbFromSize.setSelectedIndex(0);
            cmbToSize.refresh(srfFromProduct.getSelectedProduct().getID());
            // Selecting index size - 1 picks the last entry. An empty list would give index -1,
            // which a Swing combo treats as no selection.
            cmbToSize.setSelectedIndex(cmbToSize.getModel().getSize() - 1);
        }

    }

    /**
     * Like setSizeSelectionEnabled, but with no product chosen it still loads the unfiltered
     * finishing-method list instead of leaving the combos empty. With products chosen it loads the
     * list for the from-product.
     */
    private void setFinishingSelectionEnabled(boolean enabled) {
        cmbFromFin.setEnabled(enabled);
        cmbToFin.setEnabled(enabled);
        if (!enabled) {
            cmbFromFin.clearField();
            cmbToFin.clearField();
        }
        if (enabled) {
            if (srfFromProduct.getSelectedProduct() == null ||
                srfToProduct.getSelectedProduct() == null
                ) {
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
     * Clears the flag combos when disabling. When enabling, it selects the full range of whatever
     * list fillDefaults loaded.
     */
    private void setFlagSelectionEnabled(boolean enabled) {
        if (!enabled) {
            cmbFromFlag.clearField();
            cmbToFlag.clearField();
        }
        cmbFromFlag.setEnabled(enabled);
        cmbToFlag.setEnabled(enabled);
        if (enabled) {
            cmbFromFlag.setSelectedIndex(0);
            cmbToFlag.setSelectedIndex(cmbToFlag.getModel().getSize() - 1);
        }

    }

    /**
     * Any change to product selection resets the sizes to locked "All" and the finishing methods
     * to an open "All", because both depend on which product is chosen. This runs both when the
     * product range is turned on and when it is turned off.
     */
    private void setProductSelectionEnabled(boolean enabled) {
        if (!enabled) {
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
     * Chain range toggle. Clearing happens before disabling, and enabling preselects first-to-last
     * so actionOk always finds both ends set.
     */
    private void setChainSelectionEnabled(boolean enabled) {
        if (!enabled) {
            cmbFromChain.clearField();
            cmbToChain.clearField();
        }
        cmbFromChain.setEnabled(enabled);
        cmbToChain.setEnabled(enabled);
        if (enabled) {
            cmbFromChain.setSelectedIndex(0);
            cmbToChain.setSelectedIndex(cmbToChain.getModel().getSize() - 1);
        }

    }

    /**
     * Opening the customer range prefills it with the business unit's min and max customers.
     * Closing it locks departments and wearers back to "All" and removes the customer filter from
     * product search (-1).
     */
    private void setCustomerSelectionEnabled(boolean enabled) {
        if (!enabled) {
            srfFromCustomer.clearField();
            srfToCustomer.clearField();
        }
        srfFromCustomer.setEnabled(enabled);
        srfToCustomer.setEnabled(enabled);
        if (enabled) {
            srfFromCustomer.setPersistentObject(minCustomer);
            srfToCustomer.setPersistentObject(maxCustomer);

            // When the unit has exactly one customer, min equals max. Departments and wearers
            // become selectable at once, and product search is filtered to that customer, matching
            // what checkCustomerSelection does after a manual pick.
            if (minCustomer != null && maxCustomer != null &&
                minCustomer.equals(maxCustomer)) {
                cbAllDepartments.setEnabled(true);
                cbAllDepartments.setSelected(true);
                setDepartmentSelectionEnabled(false);
                cbAllWearers.setEnabled(true);
                cbAllWearers.setSelected(true);
                setWearerSelectionEnabled(false);

                // Relies on srfFromCustomer holding minCustomer, which is non-null in this branch,
                // so getSelectedCustomer() should return it.
                srfFromProduct.setFilterForCustomer(srfFromCustomer.
                    getSelectedCustomer().getID());
                srfToProduct.setFilterForCustomer(srfFromCustomer.
                    getSelectedCustomer().getID());
            }
        }
        else {
            // Closing the customer range runs the same reset as fillDefaults: dependent rows are
            // forced to a disabled "All" state.
            cbAllDepartments.setSelected(true);
            cbAllDepartments.setEnabled(false);
            setDepartmentSelectionEnabled(false);
            cbAllWearers.setSelected(true);
            cbAllWearers.setEnabled(false);
            setWearerSelectionEnabled(false);
            srfFromProduct.setFilterForCustomer( -1);
            srfToProduct.setFilterForCustomer( -1);
        }

    }

    /**
     * Wearer range toggle. Search fields are required only while enabled, so a disabled, empty
     * pair does not fail field validation.
     */
    private void setWearerSelectionEnabled(boolean enabled) {
        srfFromWearer.setEnabled(enabled);
        srfToWearer.setEnabled(enabled);
        if (!enabled) {
            // Dropping the required flag before clearing lets the empty value be accepted.
            srfFromWearer.setNotNull(false);
            srfToWearer.setNotNull(false);
            srfFromWearer.setPersistentObject(null);
            srfToWearer.setPersistentObject(null);
        }
        if (enabled) {
            // Making both fields required on enable means the user must pick a wearer before the
            // form accepts the range.
            srfFromWearer.setNotNull(true);
            srfToWearer.setNotNull(true);
            // The wearer search is limited to the from-customer. That customer is also the
            // to-customer here, because the wearer "All" box is only enabled for a single
            // customer.
            if (srfFromCustomer.getSelectedCustomer() == null ||
                srfToCustomer.getSelectedCustomer() == null) {
                return;
            }
            srfFromWearer.setCustomerToFilterFor(srfFromCustomer.
                getSelectedCustomer());
            srfToWearer.setCustomerToFilterFor(srfFromCustomer.
                getSelectedCustomer());
        }

    }

    /**
     * Department range toggle, following the same required-flag pattern as the wearer fields.
     */
    private void setDepartmentSelectionEnabled(boolean enabled) {
        cmbFromDepartment.setEnabled(enabled);
        cmbToDepartment.setEnabled(enabled);
        if (!enabled) {
            cmbFromDepartment.setNotNull(false);
            cmbToDepartment.setNotNull(false);
            // setSelectedItem(null) leaves each combo with no selection, so the old department is
            // not carried over into a later customer.
            cmbFromDepartment.setSelectedItem(null);
            cmbToDepartment.setSelectedItem(null);
        }
        if (enabled) {
            cmbFromDepartment.setNotNull(true);
            cmbToDepartment.setNotNull(true);
            if (srfFromCustomer.getSelectedCustomer() == null ||
                srfToCustomer.getSelectedCustomer() == null) {
                return;
            }
            // Loads the departments of the single selected customer (second argument true) into
            // both combos before picking the first and last entries.
            cmbFromDepartment.refresh(srfFromCustomer.getSelectedCustomer().
                                      getID(), true);
            cmbToDepartment.refresh(srfFromCustomer.getSelectedCustomer().
                                    getID(), true);
            cmbFromDepartment.setSelectedIndex(0);
            // The to-combo takes its last index from the from-combo's list size. Both lists were
            // just loaded for the same customer.
            cmbToDepartment.setSelectedIndex(cmbFromDepartment.getModel().
                                             getSize() - 1);
        }

    }

    /**
     * Stay range toggle. It uses the list loaded by fillDefaults and preselects first-to-last on
     * enable.
     */
    private void setStaySelectionEnabled(boolean enabled) {
        if (!enabled) {
            cmbFromStay.clearField();
            cmbToStay.clearField();
        }
        cmbFromStay.setEnabled(enabled);
        cmbToStay.setEnabled(enabled);
        if (enabled) {
            cmbFromStay.setSelectedIndex(0);
            cmbToStay.setSelectedIndex(cmbToStay.getModel().getSize() - 1);
        }

    }

    /**
     * Builds every widget, wires its listeners and places it in the grid, then calls fillDefaults.
     * The order matters: listeners and fillDefaults call the set…Enabled methods, which use fields
     * created further down, so fillDefaults must stay last.
     */
    public void initializeMainPanel() throws Exception {
        res = ABSResourceBundle.getBundle("ReportMissingItemsForm_Res");

        // The user profile load is separate from layout. A failure is reported and the form is
        // still built with currentUser left null.
        try {
            currentUser =
                    (SysUserProfile)
                    ProxyAppServer.getInstance().getApplicationAccessMgr().
                    genericLoad( (ProxyAppServer.getInstance().getCurrentSysUserID()),
                                SysUserProfile.class);

        }
        catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        lblFromChain = new JLabel();
        lblFromChain.setText(res.getString("lblFromChain"));
        cmbFromChain = ChainComboBox.createComboBox();
        cmbFromChain.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFromChain.setNotNull(true);

        lblToChain = new JLabel();
        lblToChain.setText(res.getString("lblTo"));
        cmbToChain = ChainComboBox.createComboBox();
        cmbToChain.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbToChain.setNotNull(true);
        // linkFromToField pairs each from/to widget. The same call is made for every range on the
        // form.
        linkFromToField(cmbFromChain, cmbToChain);

        cbAllChains = new JABSCheckBox();
        cbAllChains.setText(res.getString("cbAll"));
        // Each "All" checkbox simply toggles its range to the opposite of its checked state. The
        // same pattern repeats for every range below.
        cbAllChains.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setChainSelectionEnabled(!cbAllChains.isSelected());
            }
        });

        lblCustomerSelection = new JABSFaddingLabel();
        lblCustomerSelection.setText(res.getString("lblCustomer_Selection"));
        lblFromCustomer = new JLabel();
        lblFromCustomer.setText(res.getString("lblFrom_Customer"));
        srfFromCustomer = new JABSCustomerSearchField();
        // Both customer fields are limited with the processed-or-default business unit filter, so
        // searches stay within the unit context.
        srfFromCustomer.setFilterForProcessedOrDefaultBU(true);
        srfFromCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfFromCustomer.setNotNull(true);
        // Picking either customer reruns checkCustomerSelection. It only acts once both ends are
        // set, and then decides whether the department and wearer rows may open.
        srfFromCustomer.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                checkCustomerSelection();
            }
        });

        lblToCustomer = new JLabel();
        lblToCustomer.setText(res.getString("lblTo"));
        srfToCustomer = new JABSCustomerSearchField();
        srfToCustomer.setFilterForProcessedOrDefaultBU(true);
        srfToCustomer.setNotNull(true);
        srfToCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfToCustomer.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                checkCustomerSelection();
            }
        });

        linkFromToField(srfFromCustomer, srfToCustomer);

        cbAllCustomers = new JABSCheckBox();
        cbAllCustomers.setText(res.getString("cbAll"));
        cbAllCustomers.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setCustomerSelectionEnabled(!cbAllCustomers.isSelected());
            }
        });

        lblFromDepartment = new JLabel();
        lblFromDepartment.setText(res.getString("lblFrom_Department"));
        cmbFromDepartment = DepartmentComboBox.createComboBox();
        cmbFromDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFromDepartment.setNotNull(true);

        lblToDepartment = new JLabel();
        lblToDepartment.setText(res.getString("lblTo"));
        cmbToDepartment = DepartmentComboBox.createComboBox();
        cmbToDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbToDepartment.setNotNull(true);
        linkFromToField(cmbFromDepartment, cmbToDepartment);

        cbAllDepartments = new JABSCheckBox();
        cbAllDepartments.setText(res.getString("cbAll"));
        cbAllDepartments.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setDepartmentSelectionEnabled(!cbAllDepartments.isSelected());
            }
        });

        lblFromWearer = new JLabel();
        lblFromWearer.setText(res.getString("lblFrom_Wearer"));
        srfFromWearer = new JABSWearerEmploymentSearchField();
        // Inactive wearer employments are kept in search (filter false), so items of wearers who
        // have left can still be picked as range ends.
        srfFromWearer.setFilterForActive(false);
        srfFromWearer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblToWearer = new JLabel();
        lblToWearer.setText(res.getString("lblTo"));
        srfToWearer = new JABSWearerEmploymentSearchField();
        srfToWearer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfToWearer.setFilterForActive(false);
        linkFromToField(srfFromWearer, srfToWearer);

        cbAllWearers = new JABSCheckBox();
        cbAllWearers.setText(res.getString("cbAll"));
        cbAllWearers.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setWearerSelectionEnabled(!cbAllWearers.isSelected());
            }
        });

        lblProductSelections = new JABSFaddingLabel();
        lblProductSelections.setText(res.getString("lblProduct_Selection"));
        lblFromProduct = new JLabel();
        lblFromProduct.setText(res.getString("lblFrom_Product"));
        srfFromProduct = new JABSProductSearchField();
        srfFromProduct.setNotNull(true);
        // Both product fields get the same merchandise-type list and type setting, so the from and
        // to ends search the same product set.
        srfFromProduct.setAllowedTypesOfMerchandize(2, 1, 4, 3);
        srfFromProduct.setType('B');
        srfFromProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        // Changing either product reruns checkProductSelection, which unlocks size and finishing
        // choices only for a single product.
        srfFromProduct.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                checkProductSelection();
            }
        });

        lblToProduct = new JLabel();
        lblToProduct.setText(res.getString("lblTo"));
        srfToProduct = new JABSProductSearchField();
        srfToProduct.setNotNull(true);
        srfToProduct.setAllowedTypesOfMerchandize(2, 1, 4, 3);
        srfToProduct.setType('B');
        srfToProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfToProduct.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                checkProductSelection();
            }
        });
        linkFromToField(srfFromProduct, srfToProduct);

        cbAllProducts = new JABSCheckBox();
        cbAllProducts.setText(res.getString("cbAll"));
        cbAllProducts.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setProductSelectionEnabled(!cbAllProducts.isSelected());
            }
        });

        lblFromSize = new JLabel();
        lblFromSize.setText(res.getString("lblFrom_Size"));
        cmbFromSize = SizeDefinitionComboBox.createComboBox();
        cmbFromSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFromSize.setNotNull(true);

        lblToSize = new JLabel();
        lblToSize.setText(res.getString("lblTo"));
        cmbToSize = SizeDefinitionComboBox.createComboBox();
        cmbToSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbToSize.setNotNull(true);
        linkFromToField(cmbFromSize, cmbToSize);

        cbAllSizes = new JABSCheckBox();
        cbAllSizes.setText(res.getString("cbAll"));
        cbAllSizes.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setSizeSelectionEnabled(!cbAllSizes.isSelected());
            }
        });

        lblFromFin = new JLabel();
        lblFromFin.setText(res.getString("lblFrom_Fin"));
        cmbFromFin = FinishingMethodComboBox.createComboBox();
        cmbFromFin.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFromFin.setNotNull(true);

        lblToFin = new JLabel();
        lblToFin.setText(res.getString("lblTo"));
        cmbToFin = FinishingMethodComboBox.createComboBox();
        cmbToFin.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbToFin.setNotNull(true);
        linkFromToField(cmbFromFin, cmbToFin);

        cbAllFin = new JABSCheckBox();
        cbAllFin.setText(res.getString("cbAll"));
        cbAllFin.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setFinishingSelectionEnabled(!cbAllFin.isSelected());
            }
        });

        lblFromFlag = new JLabel();
        lblFromFlag.setText(res.getString("lblFrom_Flag"));
        cmbFromFlag = FlagComboBox.createComboBox();
        cmbFromFlag.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFromFlag.setNotNull(true);

        lblToFlag = new JLabel();
        lblToFlag.setText(res.getString("lblTo"));
        cmbToFlag = FlagComboBox.createComboBox();
        cmbToFlag.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbToFlag.setNotNull(true);
        linkFromToField(cmbFromFlag, cmbToFlag);

        cbAllFlags = new JABSCheckBox();
        cbAllFlags.setText(res.getString("cbAll"));
        cbAllFlags.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setFlagSelectionEnabled(!cbAllFlags.isSelected());
            }
        });

        lblScanSelections = new JABSFaddingLabel();
        lblScanSelections.setText(res.getString("lblScan_Selections"));
        lblNotScannedAfter = new JLabel();
        lblNotScannedAfter.setText(res.getString("lblNotScannedAfter"));
        dfNotScannedAfter = new JABSDateField();
        dfNotScannedAfter.setNotNull(true);
        lblStatus = new JLabel();
        lblStatus.setText(res.getString("lblStatus"));
        // Status radio group built from StatusRBBtnGroup. Its buttons are fetched by option value
        // (1, 2, 3) when laid out.
        btnGroupStatus = (new StatusRBBtnGroup()).createABSRBBtnGroup();

        lblFromStay = new JLabel();
        lblFromStay.setText(res.getString("lblFrom_Stay"));
        cmbFromStay = StayComboBox.createComboBox();
        cmbFromStay.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFromStay.setNotNull(true);

        lblToStay = new JLabel();
        lblToStay.setText(res.getString("lblTo"));
        cmbToStay = StayComboBox.createComboBox();
        cmbToStay.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbToStay.setNotNull(true);
        linkFromToField(cmbFromStay, cmbToStay);

        cbAllStays = new JABSCheckBox();
        cbAllStays.setText(res.getString("cbAll"));
        cbAllStays.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setStaySelectionEnabled(!cbAllStays.isSelected());
            }
        });

        lblMiscellaneousSelection = new JABSFaddingLabel();
        lblMiscellaneousSelection.setText(res.getString("lblMiscellaneous"));

        lblSort = new JLabel();
        lblSort.setText(res.getString("lblSort"));
        // Sort radio group. Its buttons are fetched by values 0 and 1 in the layout.
        btnGroupSort = (new SortRBBtnGroup()).createABSRBBtnGroup();

        cbPagePerCustomer = new JABSCheckBox();
        cbPagePerCustomer.setText(res.getString("cbNewPagePerCustomer"));

        cbDontShowIDCodes = new JABSCheckBox();
        cbDontShowIDCodes.setText(res.getString("cbDontShowIDCodes"));
        cbPreview = new JABSCheckBox();
        cbPreview.setText(res.getString("cbPreviewBeforePrint"));
        cbSelections = new JABSCheckBox();
        cbSelections.setText(res.getString("cbPrintSelections"));

        cbApplyDepreciation = new JABSCheckBox();
        cbApplyDepreciation.setText(res.getString("cbApplyDepreciation"));

        // Grid columns run from 1 to 9: label in 1, from-field spanning 2–4, "to" label in 5,
        // to-field spanning 6–8, "All" checkbox in 9.
        mainPanel = new ABSGridBagPanel();
        // Row counter. It advances only after the last cell of each row (line++), so all cells
        // before that share one row.
        int line = 1;

        // Section headers span all 9 columns on a row of their own.
        mainPanel.addFilledComponent(lblCustomerSelection, line++, 1, 9, 1, 2);

        mainPanel.addComponent(lblFromChain, line, 1);
        mainPanel.addComponent(cmbFromChain, line, 2, 3, 1);
        mainPanel.addComponent(lblToChain, line, 5);
        mainPanel.addComponent(cmbToChain, line, 6, 3, 1);
        mainPanel.addComponent(cbAllChains, line++, 9, 1, 1);

        mainPanel.addComponent(lblFromCustomer, line, 1);
        mainPanel.addComponent(srfFromCustomer, line, 2, 3, 1);

        mainPanel.addComponent(lblToCustomer, line, 5);
        mainPanel.addComponent(srfToCustomer, line, 6, 3, 1);
        mainPanel.addComponent(cbAllCustomers, line++, 9, 1, 1);

        mainPanel.addComponent(lblFromDepartment, line, 1);
        mainPanel.addComponent(cmbFromDepartment, line, 2, 3, 1);

        mainPanel.addComponent(lblToDepartment, line, 5);
        mainPanel.addComponent(cmbToDepartment, line, 6, 3, 1);
        mainPanel.addComponent(cbAllDepartments, line++, 9, 1, 1);

        mainPanel.addComponent(lblFromWearer, line, 1);
        mainPanel.addComponent(srfFromWearer, line, 2, 3, 1);

        mainPanel.addComponent(lblToWearer, line, 5);
        mainPanel.addComponent(srfToWearer, line, 6, 3, 1);
        mainPanel.addComponent(cbAllWearers, line++, 9, 1, 1);

        mainPanel.addFilledComponent(lblProductSelections, line++, 1, 9, 1, 2);
        mainPanel.addComponent(lblFromProduct, line, 1);
        mainPanel.addComponent(srfFromProduct, line, 2, 3, 1);
        mainPanel.addComponent(lblToProduct, line, 5);
        mainPanel.addComponent(srfToProduct, line, 6, 3, 1);
        mainPanel.addComponent(cbAllProducts, line++, 9, 1, 1);
        mainPanel.addComponent(lblFromSize, line, 1);
        mainPanel.addComponent(cmbFromSize, line, 2, 3, 1);
        mainPanel.addComponent(lblToSize, line, 5);
        mainPanel.addComponent(cmbToSize, line, 6, 3, 1);
        mainPanel.addComponent(cbAllSizes, line++, 9, 1, 1);
        mainPanel.addComponent(lblFromFin, line, 1);
        mainPanel.addComponent(cmbFromFin, line, 2, 3, 1);
        mainPanel.addComponent(lblToFin, line, 5);
        mainPanel.addComponent(cmbToFin, line, 6, 3, 1);
        mainPanel.addComponent(cbAllFin, line++, 9, 1, 1);
        mainPanel.addComponent(lblFromFlag, line, 1);
        mainPanel.addComponent(cmbFromFlag, line, 2, 3, 1);
        mainPanel.addComponent(lblToFlag, line, 5);
        mainPanel.addComponent(cmbToFlag, line, 6, 3, 1);
        mainPanel.addComponent(cbAllFlags, line++, 9, 1, 1);

        mainPanel.addFilledComponent(lblScanSelections, line++, 1, 9, 1, 2);
        mainPanel.addComponent(lblNotScannedAfter, line, 1);
        mainPanel.addComponent(dfNotScannedAfter, line++, 2, 3, 1);

        mainPanel.addComponent(lblStatus, line, 1);
        // Status buttons are fetched by option value (1, 2, 3), not by position, and are placed in
        // columns 2, 3 and 4.
        mainPanel.addComponent(btnGroupStatus.getRBButton(1), line, 2, 1, 1);
        mainPanel.addComponent(btnGroupStatus.getRBButton(2), line, 3, 1, 1);
        mainPanel.addComponent(btnGroupStatus.getRBButton(3), line++, 4, 1, 1);

        mainPanel.addComponent(lblFromStay, line, 1);
        mainPanel.addComponent(cmbFromStay, line, 2, 3, 1);
        mainPanel.addComponent(lblToStay, line, 5);
        mainPanel.addComponent(cmbToStay, line, 6, 3, 1);
        mainPanel.addComponent(cbAllStays, line++, 9, 1, 1);
        mainPanel.addFilledComponent(lblMiscellaneousSelection, line++, 1, 9, 1,
                                     2);
        mainPanel.addComponent(lblSort, line, 1);
        // The sort buttons are stacked in column 2 on two rows. The misc checkboxes sit beside
        // them in column 6, and apply-depreciation and preview take the last row.
        mainPanel.addComponent(btnGroupSort.getRBButton(0), line, 2, 2, 1);
        mainPanel.addComponent(cbDontShowIDCodes, line++, 6, 3, 1);
        mainPanel.addComponent(btnGroupSort.getRBButton(1), line, 2, 2, 1);
        mainPanel.addComponent(cbSelections, line++, 6, 2, 1);
        mainPanel.addComponent(cbApplyDepreciation, line, 2, 3, 1);
        mainPanel.addComponent(cbPreview, line++, 6, 3, 1);

        // Defaults are applied only after every widget exists and is in place.
        fillDefaults();
    }

    /**
     * Checks each range in form order and stops at the first error, showing a message and
     * returning false. For each range, a checked "All" box gives fixed wide bounds. Otherwise both
     * ends must be set and min must not be above max. Values that pass are handed to a new
     * MyThread; false is also returned if starting it throws.
     */
    public boolean actionOk() {

        String minChainCode;
        String maxChainCode;

        // Chain ends are compared by code, so they are checked by string order, not list position.
        if (!cbAllChains.isSelected()) {
            if (cmbFromChain.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(
                    this, res.getString("msgMinimumChain"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minChainCode = ( (Chain) cmbFromChain.getSelectedItem()).getCode();

            if (cmbToChain.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(
                    this, res.getString("msgMaximumChain"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxChainCode = ( (Chain) cmbToChain.getSelectedItem()).getCode();

            // compareTo is lexicographic. For example, "B" against "A" gives a positive result and
            // fails, and "10" counts as lower than "9".
            if (minChainCode.compareTo(maxChainCode) > 0) {
                JOptionPane.showMessageDialog(
                    this, res.getString("msgMaximumChain1"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        else {
            // When all chains are chosen, the bounds are a single space and "ZZZZZZ". The same
            // pattern is used below for products, sizes, finishing methods and flags.
            minChainCode = " ";
            maxChainCode = "ZZZZZZ";
        }

        long minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo,
            minWearerNo, maxWearerNo;

        // Customers are compared by number, not code, and min and max must be set separately.
        if (!cbAllCustomers.isSelected()) {
            if (srfFromCustomer.getSelectedCustomer() == null) {
                JOptionPane.showMessageDialog(this,
                                              res.getString(
                    "msgMinimum_Customer_must"), res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minCustomerNo = srfFromCustomer.getSelectedCustomer().getNumber();

            if (srfToCustomer.getSelectedCustomer() == null) {
                JOptionPane.showMessageDialog(this,
                                              res.getString(
                    "msgMaximum_Customer_must"), res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxCustomerNo = srfToCustomer.getSelectedCustomer().getNumber();

            // Equal numbers pass, and that case is the one that allows department and wearer
            // ranges below.
            if (maxCustomerNo < minCustomerNo) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgMaximum_Customer"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Department and wearer ranges only apply when one customer is selected. For a range
            // of several customers they fall back to full bounds whatever their widgets show.
            if (minCustomerNo == (maxCustomerNo)) {
                if (!cbAllDepartments.isSelected()) {
                    if (cmbFromDepartment.getSelectedItem() == null) {
                        JOptionPane.showMessageDialog(this,
                            res.getString("msgMinimum_Department"),
                            res.getString("msgError"),
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    minDepartmentNo =
                            ( (Department) cmbFromDepartment.getSelectedItem()).
                            getNumber();
                    if (cmbToDepartment.getSelectedItem() == null) {
                        JOptionPane.showMessageDialog(this,
                            res.getString("msgMaximum_Department"),
                            res.getString("msgError"),
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    maxDepartmentNo =
                            ( (Department) cmbToDepartment.getSelectedItem()).
                            getNumber();

                    if (maxDepartmentNo < minDepartmentNo) {
                        JOptionPane.showMessageDialog(this,
                            res.getString("msgMaximum_Department1"),
                            res.getString("msgError"),
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
                else {
                    // Full department bounds are 0 to 999999.
                    minDepartmentNo = 0;
                    maxDepartmentNo = 999999;
                }

                // Wearer ends come from the employment's wearer number, so the check compares
                // wearer numbers and not employment records.
                if (!cbAllWearers.isSelected()) {

                    if (srfFromWearer.getPersistentObject() == null) {
                        JOptionPane.showMessageDialog(this,
                            res.getString("msgMinimum_Wearer_must"),
                            res.getString("msgError"),
                            JOptionPane.ERROR_MESSAGE);
                        return false;

                    }

                    minWearerNo = ( (WearerEmployment) srfFromWearer.
                                   getPersistentObject()).
                        getWearer().getWearerNumber();

                    if (srfToWearer.getPersistentObject() == null) {
                        JOptionPane.showMessageDialog(this,
                            res.getString("msgMaximum_Wearer_must"),
                            res.getString("msgError"),
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    }

                    maxWearerNo = ( (WearerEmployment) srfToWearer.
                                   getPersistentObject()).
                        getWearer().getWearerNumber();
                    if (maxWearerNo < minWearerNo) {
                        JOptionPane.showMessageDialog(this,
                            res.getString("msgMaximum_Wearer"),
                            res.getString("msgError"),
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
                else {
                    minWearerNo = 0;
                    // Full wearer bounds are 0 to 999999999999; the L suffix keeps the literal a
                    // long.
                    maxWearerNo = 999999999999L;
                }

            }
            else {
                // Several customers: department and wearer filters are forced to full bounds.
                minDepartmentNo = 0;
                maxDepartmentNo = 999999;
                minWearerNo = 0;
                maxWearerNo = 999999999999L;
            }
        }
        else {
            // All customers: the customer range is 0 to 999999999, with department and wearer at
            // full bounds too.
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

        // Size ranges are only read inside a narrowed product range. With all products selected,
        // size bounds are always the full " " to "ZZZZZZZZZZZZ".
        if (!cbAllProducts.isSelected()) {
            if (srfFromProduct.getSelectedProduct() == null) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMinimum_Product_must"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minProductCode = srfFromProduct.getSelectedProduct().getCode();

            if (srfToProduct.getSelectedProduct() == null) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMaximum_Product_must"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxProductCode = srfToProduct.getSelectedProduct().getCode();

            if (minProductCode.compareTo(maxProductCode) > 0) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMaximum_Product"), res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Sizes are compared by code with the same string-order rule as products.
            if (!cbAllSizes.isSelected()) {
                if (cmbFromSize.getSelectedItem() == null) {
                    JOptionPane.showMessageDialog(this,
                        res.getString("msgMinimum_Size_should"),
                        res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                minSizeCode = ( (SizeDefinition) cmbFromSize.getSelectedItem()).
                    getCode();

                if (cmbToSize.getSelectedItem() == null) {
                    JOptionPane.showMessageDialog(this,
                        res.getString("msgMaximum_Size_should"),
                        res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                maxSizeCode = ( (SizeDefinition) cmbToSize.getSelectedItem()).
                    getCode();

                if (minSizeCode.compareTo(maxSizeCode) > 0) {
                    JOptionPane.showMessageDialog(this,
                        res.getString("msgMaximum_Size"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            else {
                minSizeCode = " ";
                maxSizeCode = "ZZZZZZZZZZZZ";
            }
        }
        else {
            minProductCode = " ";
            maxProductCode = "ZZZZZZ";
            minSizeCode = " ";
            maxSizeCode = "ZZZZZZZZZZZZ";
        }

        String minFinCode;
        String maxFinCode;

        // The finishing-method range is checked on its own and does not depend on the product
        // choice here.
        if (!cbAllFin.isSelected()) {
            if (cmbFromFin.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMinimum_Fin_should"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minFinCode =
                    ( (FinishingMethod) cmbFromFin.getSelectedItem()).getCode();
            if (cmbToFin.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMaximum_Fin_should"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxFinCode = ( (FinishingMethod) cmbToFin.getSelectedItem()).getCode();
            if (minFinCode.compareTo(maxFinCode) > 0) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMaximum_Fin"), res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        else {
            minFinCode = " ";
            maxFinCode = "ZZZZZZZZZZZZ";
        }

        String minFlagCode;
        String maxFlagCode;

        // Flags follow the same code-range rule. The "All" bounds are " " to "ZZZZZZ".
        if (!cbAllFlags.isSelected()) {
            if (cmbFromFlag.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMinimum_Flag_should"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minFlagCode = ( (Flag) cmbFromFlag.getSelectedItem()).getCode();
            if (cmbToFlag.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMaximum_Flag_should"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxFlagCode = ( (Flag) cmbToFlag.getSelectedItem()).getCode();
            if (minFlagCode.compareTo(maxFlagCode) > 0) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMaximum_Flag"), res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        else {
            minFlagCode = " ";
            maxFlagCode = "ZZZZZZ";
        }

        // A cut-off date is always required; there is no "All" option for it.
        if (dfNotScannedAfter.getDate() == null) {
            JOptionPane.showMessageDialog(this,
                res.getString("msgDate_should_be"), res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The date is sent as java.sql.Date, whose String.valueOf form (yyyy-mm-dd) becomes the
        // date report parameter.
        Date notScannedAfter = dfNotScannedAfter.getSQLDate();
        // Raw radio value 1, 2 or 3. It is mapped to a status code in MyThread.run.
        int selectedStatus = btnGroupStatus.getSelectedValue();

        String minStayCode, maxStayCode;

        // Stay ends need only be present; no min/max order check is made here.
        if (!cbAllStays.isSelected()) {
            if (cmbFromStay.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMinimum_Stay_should"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            minStayCode = ( (Stay) cmbFromStay.getSelectedItem()).getCode();
            if (cmbToStay.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgMaximum_Stay_should"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            maxStayCode = ( (Stay) cmbToStay.getSelectedItem()).getCode();
        }
        else {
            // The "All" bounds for stays are the strings "0" and "999999".
            minStayCode = "0";
            maxStayCode = "999999";
        }

        int sortOrder = btnGroupSort.getSelectedValue();
        boolean pagePerCustomer = cbPagePerCustomer.isSelected();
        boolean dontShowIDCodes = cbDontShowIDCodes.isSelected();
        boolean preview = cbPreview.isSelected();
        boolean selections = cbSelections.isSelected();
        boolean applyDepreciation=cbApplyDepreciation.isSelected();
        Language language = null;
        // Report language: the user's current language if it is marked for translated
        // descriptions, otherwise the plant's language for the current business unit.
        if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
            language = ABSSettings.getCurrentLanguage();
        }
        else {
            language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
        }
        // Reloads the language by ID from the server. If that throws, the exception is dropped and
        // the object picked above is used as is.
        try {
            language = (Language) ProxyAppServer.getInstance().
                       getCustomerMgr().genericLoad(language.
                getID(), Language.class);
        }
        catch (Exception e1) {
        }
        // Only the language code is passed on to the report.
        String languageCode = language.getCode();

        try {

            // All values are copied into the thread before it starts, so the report uses what was
            // valid when OK was pressed even if the form changes later.
            new MyThread(minChainCode,
                         maxChainCode, minCustomerNo, maxCustomerNo,
                         minDepartmentNo, maxDepartmentNo, minWearerNo,
                         maxWearerNo,  minProductCode, maxProductCode,
                         minSizeCode, maxSizeCode, minFinCode, maxFinCode,
                         minFlagCode, maxFlagCode, notScannedAfter,
                         selectedStatus, minStayCode, maxStayCode, sortOrder,
                         pagePerCustomer, dontShowIDCodes, preview,selections,
                         applyDepreciation,languageCode).
                start();
            // Returns as soon as the thread starts; printing and any print errors happen later on
            // that thread.
            return true;
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
            return false;
        }
    }

    /**
     * Runs when either product changes. It does nothing until both ends are set, and then resets
     * the size and finishing choices to "All".
     */
    public void checkProductSelection() {
        if (srfFromProduct.getSelectedProduct() == null ||
            srfToProduct.getSelectedProduct() == null) {
            return;
        }
        // "All" is forced on before enabling, so the size and finishing combos end disabled and
        // cleared by the two set…Enabled(false) calls below.
        cbAllSizes.setSelected(true);
        cbAllFin.setSelected(true);
        // Narrowing sizes and finishing methods is only offered when from and to are the same
        // product, since their lists are per product.
        if (srfFromProduct.getSelectedProduct().equals(srfToProduct.
            getSelectedProduct())) {
            cbAllSizes.setEnabled(true);
            cbAllFin.setEnabled(true);
        }
        else {
            cbAllSizes.setEnabled(false);
            cbAllFin.setEnabled(false);
        }
        setSizeSelectionEnabled(false);
        setFinishingSelectionEnabled(false);
    }

    /**
     * Runs when either customer changes. Once both are set it resets department and wearer to
     * "All", and enables them plus the product customer filter only when both ends are the same
     * customer.
     */
    public void checkCustomerSelection() {

        if (srfFromCustomer.getSelectedCustomer() == null ||
            srfToCustomer.getSelectedCustomer() == null) {
            return;
        }
        cbAllDepartments.setSelected(true);
        cbAllWearers.setSelected(true);
        // For one customer, product search is filtered to that customer's ID. For a range of
        // customers the filter is removed with -1.
        if (srfFromCustomer.getSelectedCustomer().equals(srfToCustomer.
            getSelectedCustomer())) {
            cbAllDepartments.setEnabled(true);
            cbAllWearers.setEnabled(true);
            srfFromProduct.setFilterForCustomer(srfFromCustomer.
                                                getSelectedCustomer().getID());
            srfToProduct.setFilterForCustomer(srfFromCustomer.
                                              getSelectedCustomer().getID());
        }
        else {
            cbAllDepartments.setEnabled(false);
            cbAllWearers.setEnabled(false);
            srfFromProduct.setFilterForCustomer( -1);
            srfToProduct.setFilterForCustomer( -1);
        }
        // Always closes the department and wearer ranges after a customer change, clearing values
        // that may belong to the old customer.
        setDepartmentSelectionEnabled(false);
        setWearerSelectionEnabled(false);

    }

    /**
     * Background thread that runs the report with a fixed set of parameters copied at
     * construction. It shows a progress bar fed by a callback thread and always disposes that bar
     * when done.
     */
    private class MyThread
        extends Thread {

        /**
         * Snapshot of the validated range bounds and options from actionOk, in the same order as
         * the constructor arguments.
         */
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
        String minSizeCode;
        String maxSizeCode;
        String minFinCode;
        String maxFinCode;
        String minFlagCode;
        String maxFlagCode;
        Date notScannedAfter;
        int selectedStatus;
        String minStayCode;
        String maxStayCode;
        int sortOrder;
        boolean pagePerCustomer;
        boolean dontShowIDCodes;
        boolean preview;
        boolean selections;
        boolean applyDepreciation;
        String languageCode;

        /**
         * Positional constructor with 27 arguments. actionOk passes them in this exact order, so
         * adding or reordering one means changing both lists.
         */
        MyThread(String minChainCode, String maxChainCode,
        long minCustomerNo, long maxCustomerNo,
        long minDepartmentNo, long maxDepartmentNo,
        long minWearerNo, long maxWearerNo,

        String minProductCode, String maxProductCode,
        String minSizeCode, String maxSizeCode, String minFinCode,
        String maxFinCode, String minFlagCode, String maxFlagCode,
        Date notScannedAfter, int selectedStatus, String minStayCode,
        String maxStayCode, int sortOrder, boolean pagePerCustomer, boolean dontShowIDCodes,
        boolean preview, boolean selections, boolean applyDepreciation,String languageCode) throws
            RemoteException {
            // As a daemon, a report still running does not keep the JVM alive when the application
            // exits.
            setDaemon(true);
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
            this.minSizeCode = minSizeCode;
            this.maxSizeCode = maxSizeCode;
            this.minFinCode = minFinCode;
            this.maxFinCode = maxFinCode;
            this.minFlagCode = minFlagCode;
            this.maxFlagCode = maxFlagCode;
            this.notScannedAfter = notScannedAfter;
            this.selectedStatus = selectedStatus;
            this.minStayCode = minStayCode;
            this.maxStayCode = maxStayCode;
            this.sortOrder = sortOrder;
            this.pagePerCustomer = pagePerCustomer;
            this.dontShowIDCodes = dontShowIDCodes;
            this.preview = preview;
            this.selections = selections;
            this.applyDepreciation=applyDepreciation;
            this.languageCode=languageCode;
        }

        /**
         * Order of work: start the progress callback, set the report's filter parameters, compute
         * unique items on the server, store one parameter row per item, pass the resulting run ID
         * to the report, then print or preview. Any exception is reported, and the finally block
         * closes the progress bar in every case.
         */
        public void run() {
            // The progress bar is owned by the main frame and belongs to this run only.
            JABSProgressBar progressBar = new JABSProgressBar(MainFrame.getInstance());
            try {
                // The callback thread is started before the long server calls so the progress bar
                // can show server feedback while they run.
                CallbackThread callbackThread = getCallbackThread(progressBar);
                callbackThread.start();
                // The report is opened by the same file name used for the print-configuration
                // lookup in fillDefaults.
                ReportEngineNew ren = new ReportEngineNew(reportName);

                // Every value is passed as a string. The braced names are the report's parameter
                // placeholders.
                ren.setParameter("{?PARAM_MIN_CHAIN}", String.valueOf(minChainCode));
                ren.setParameter("{?PARAM_MAX_CHAIN}", String.valueOf(maxChainCode));

                ren.setParameter("{?PARAM_MIN_CUSTOMER}",
                              String.valueOf(minCustomerNo));
                ren.setParameter("{?PARAM_MAX_CUSTOMER}",
                              String.valueOf(maxCustomerNo));
                ren.setParameter("{?PARAM_MIN_DEPARTMENT}",
                              String.valueOf(minDepartmentNo));
                ren.setParameter("{?PARAM_MAX_DEPARTMENT}",
                              String.valueOf(maxDepartmentNo));
                ren.setParameter("{?PARAM_MIN_WEARER}",
                              String.valueOf(minWearerNo));
                ren.setParameter("{?PARAM_MAX_WEARER}",
                              String.valueOf(maxWearerNo));

                ren.setParameter("{?PARAM_MIN_PRODUCT}", String.valueOf(minProductCode));
                ren.setParameter("{?PARAM_MAX_PRODUCT}", String.valueOf(maxProductCode));
                ren.setParameter("{?PARAM_MIN_SIZE}", String.valueOf(minSizeCode));
                ren.setParameter("{?PARAM_MAX_SIZE}", String.valueOf(maxSizeCode));
                ren.setParameter("{?PARAM_MIN_FINISHINGMETHOD}", String.valueOf(minFinCode));
                ren.setParameter("{?PARAM_MAX_FINISHINGMETHOD}", String.valueOf(maxFinCode));
                ren.setParameter("{?PARAM_MIN_FLAG}", String.valueOf(minFlagCode));
                ren.setParameter("{?PARAM_MAX_FLAG}", String.valueOf(maxFlagCode));

                // The sql Date prints as yyyy-mm-dd. For example, 10 January 2024 becomes
                // "2024-01-10".
                ren.setParameter("{?PARAM_DATE}", String.valueOf(notScannedAfter));

                // Starts empty so that a radio value outside 1–3 sends an empty status instead of
                // failing.
                String statusCode = "";

                // Maps radio values to status codes: 1→"10", 2→"20", 3→"30". The last case has no
                // break, but it is the final branch.
                switch (selectedStatus) {
                    case 1:
                        statusCode = "10";
                        break;
                    case 2:
                        statusCode = "20";
                        break;
                    case 3:
                        statusCode = "30";
                }

                ren.setParameter("{?PARAM_STATUS}", String.valueOf(statusCode));
                ren.setParameter("{?PARAM_MIN_STAY}", String.valueOf(minStayCode));
                ren.setParameter("{?PARAM_MAX_STAY}", String.valueOf(maxStayCode));

                ren.setParameter("{?PARAM_SHOW_SELECTIONS}", String.valueOf(selections));
                ren.setParameter("{?PARAM_PAGE_PER_CUSTOMER}", String.valueOf(pagePerCustomer));
                ren.setParameter("{?PARAM_DONT_SHOW_ID}", String.valueOf(dontShowIDCodes));
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
                // Plant name and business-unit code come from the current settings when the thread
                // runs, not from the form.
                ren.setParameter("{?PARAM_PLANT}",
                                 ABSSettings.getCurrentBusinessUnit().getPlant().
                                 getName());
                ren.setParameter("{?PARAM_BUSINESSUNIT_CODE}",
                                 String.valueOf(ABSSettings.
                    getCurrentBusinessUnit().getCode()));
                ren.setParameter("{?PARAM_SORTORDER}", String.valueOf(sortOrder));
                ren.setParameter("{?PARAM_APPLY_DEPRECIATION}", String.valueOf(applyDepreciation));

                // Server-side input for the item calculation. It takes the same ranges, status
                // code and cut-off date as the report parameters.
                DTOMissingItemsParameters inputParameters=new DTOMissingItemsParameters();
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
                // The finishing-method range chosen on the form is passed to the item
                // calculation as well as to the report parameters.
                inputParameters.setMinFinCode(minFinCode);
                inputParameters.setMaxFinCode(maxFinCode);
                inputParameters.setMaxFlagCode(maxFlagCode);
                inputParameters.setStatusCode(statusCode);
                inputParameters.setNotScannedAfter(notScannedAfter);

                // The server returns the unique items that match the ranges. Each item becomes one
                // ReportParam keyed by its ID.
                List<UniqueItem> uniqueItems=ProxyAppServer.getInstance().getScanMgr().calculateUniqueItemsForReportMissingItems(inputParameters);
                ArrayList<ReportParam> parameters = new ArrayList<>();
                // Each row stores the depreciation flag as text, the flag range, and the item's
                // residual value in both number slots 3 and 5. An empty item list gives an empty
                // parameter list.
                for (UniqueItem ui:uniqueItems) {
                    ReportParam rp=new ReportParam(ui.getID());
                    rp.setStringValue(String.valueOf(applyDepreciation));
                    rp.setStringValue1(minFlagCode);
                    rp.setStringValue2(maxFlagCode);
                    rp.setNumber3Value(ui.getResidualValue());
                    rp.setNumber5Value(ui.getResidualValue());
                    parameters.add(rp);
                }

                // Stays -1 if storing the rows fails. The report still runs with run ID -1 after
                // the error is shown.
                long reportRunID = -1;
                try {
                    reportRunID =
                            ProxyAppServer.getInstance().getApplicationAccessMgr().
                            createReportParams(parameters);

                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                // The run ID ties the report to the rows just stored.
                ren.setParameter("{?PARAM_REPORT_RUN_ID}",
                                 String.valueOf(reportRunID));

                // Preview follows the checkbox captured at OK time.
                if (!preview) {
                    PrintingEngineManager.getInstance().print(ren);
                }
                else {

                    PrintingEngineManager.getInstance().printPreview(ren);
                }
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            finally{
                // Closing the bar in finally means no bar is left open after a failure in the
                // calls above.
                progressBar.dispose();
            }

        }

    /**
     * Sets up the progress bar (title, 300×50 size) and connects it to a new callback object.
     * Returns an unstarted thread that drives the bar; the caller must start it.
     */
    private CallbackThread getCallbackThread(JABSProgressBar progressBar) throws
        RemoteException {
        progressBar.setTitle(res.getString("titlePrepareData"));
        progressBar.setSize(new Dimension(300, 50));
        progressBar.validate();
        // The callback object is named from hashCode() as a string, giving each report run its own
        // callback name.
        CallbackObject callbackObj = new CallbackObject(hashCode() + "");
        progressBar.setCallbackObject(callbackObj);
        return new CallbackThread(progressBar,
            callbackObj);
    }
}

}
