/*
 * Issues non-pool garments against a selected work order, one scanned or generated item at a time.
 * Selecting an order fills the header and the table of order lines. Selecting a line loads the
 * price-list entry, wearer inventory, delivery and rent dates and the stock options into the item
 * details. A scanned unique item is scored against every line to pick the best fit.
 * doProcessAssign then validates, runs a chain of dialogs and calls the scan manager once per item
 * or batch, printing labels after each call. Fields such as crtWorkOrder, customer,
 * wearerEmployment, wearerInventory and productListPerCustomer carry state between these steps, so
 * the order must be mapped before a line, and a line before matching or issuing.
 */
package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.DTONumber2;
import obvatia.forms.MainFrame;
import obvatia.forms.garment.JABSWorkOrderSearchField;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.StockReservationPerGradeNUForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.ScanMgrHelper;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Builds on JIssueGarments and uses its fields (tablePanel, panelAssignIDCode, crtWorkOrderLine,
 * ui, substitute, issuedSize and the rent and stock controls). Several methods cast tablePanel to
 * WorkOrderLinesToIssueTable, which holds only because createTablePanel below always creates that
 * type.
 */
public class JWOIssueGarments extends JIssueGarments {

    /*
     * The new line character
     */
    protected static final String NEW_LINE = "\r\n";

    /**
     * Loaded in createHeaderPanel. Every message lookup in this class, including those in
     * createDetailsPanel and the nested dialog, depends on it, so it is null until the header
     * panel has been built. It is transient and is therefore not kept when the form is serialized.
     */
    private transient ABSResourceBundle res;

    protected JLabel lblWorkOrder;

    /**
     * The order is read back from this field by getWorkOrderID and after each issue to find the
     * current status, so it must hold a work order before any issue call.
     */
    protected JABSWorkOrderSearchField srfWorkOrder;

    protected JLabel lblCustomerReference;

    protected JABSRedisplayField txtCustomerReference;

    protected JLabel lblStatus;

    protected JABSRedisplayField txtStatus;

    protected JLabel lblRequireDelivery;

    protected JABSRedisplayDate txtRequireDelivery;

    /**
     * Shows the order's allowPhasedDelivery value. The anonymous subclass in createHeaderPanel
     * ignores setEnabled arguments, so the user can never change it.
     */
    protected JABSCheckBox cbPhaseDelivery;

    /**
     * False when the order status code is "30" or "40", when the customer has no garment delivery
     * days, or after an issue completes the order. While false, item details stay disabled and
     * warnings about missing price-list entries or wearer inventory are not shown.
     */
    protected boolean isWorderActive = true;

    // for new items
    protected QualityGrade newQualityGrade;

    /**
     * Reset to false by reinitialize. While true, the grade combo stays disabled, the first order
     * line is mapped at once, over-receipt of the PO line is confirmed, and the stock reservation
     * and picking checks are skipped.
     */
    protected boolean calledFromReceiveItemsFromPO = false;

    /**
     * Kept between issues so the next issue on the same line can reuse it without showing it again
     * (see firstShowNuForm in doProcessAssign). It is disposed when replaced and in actionDestroy.
     */
    StockReservationPerGradeNUForm nuForm = null;

    /**
     * Set by mapObjectToScreen and null when no order is selected. Rent defaults, picking rules,
     * the processing stockroom and the completion handling read from it.
     */
    protected WorkOrder crtWorkOrder;

    /**
     * True only when the plant of the current business unit has the WEARERGARMENTSBUDGET module.
     * doValidateQuantity then refuses to issue more than requested for budgeted customers.
     */
    boolean moduleWearerGarmentBudget;

    /**
     * ALLOWCOGSALES setting. In getMatchingWorkOrderLineIndex, 0 refuses a customer-owned item
     * that would be sold again and 1 asks the user. Any other value lets the issue go on without a
     * question. It falls back to 0 when the setting cannot be read.
     */
    int allowCOGSales;

    /**
     * Number of items the stock reservation form asks to issue directly. The from-stock branch of
     * doProcessAssign handles these first, one decrement per issue call.
     */
    int quantDirect = 0;

    /**
     * CONFIRMEMBLEMS setting. It stays false when the read fails.
     */
    boolean isConfirmEmblems;

    /**
     * CONFIRMEMBLEMOPTION setting. Values below 2 enforce the stock emblem check before issuing, 0
     * skips the emblem attach dialog, 1 picks one EmblemAttachDlg constructor and higher values
     * pick the other.
     */
    int ssConfirmEmblemOption = 0;

    /**
     * Unique item that the issue replaces, or -1 for none. It is passed unchanged to every issue
     * call.
     */
    private long uniqueItemToBeReplacedId = -1;

    private boolean replaceStarted = false;

    /**
     * UPDATEGRADEUPONISSUE setting, 1 when it cannot be read. In getMatchingWorkOrderLineIndex, 3
     * (when not the default) refuses any grade mismatch, 4 refuses an item whose priority number
     * is higher than the requested one, and values other than 4 add a confirmation when
     * reservations differ.
     */
    private int updateGradeUponIssue;

    /**
     * Whether UPDATEGRADEUPONISSUE still has its default value. Only then does a grade mismatch
     * open the IssueGradeWOOptionPane choice dialog.
     */
    private boolean isDefaultUpdateGradeUponIssue;

    /**
     * Grade handling chosen for the current scan. It starts from updateGradeUponIssue and may be
     * replaced by the dialog answer. 2 copies the requested grade onto the scanned item, 3 cancels
     * the scan, and the value is passed to every issue call.
     */
    int optionSelected = 0;

    protected boolean externalPO;

    private String parentDialogNameForReport;

    private boolean allowIssueMoreThanRequest;

    /**
     * PO line the issue is received for, or -1. It is forwarded to the lines table and to the
     * from-stock issue calls.
     */
    private long purchaseOrderLineID = -1;

    public JWOIssueGarments() {
        this(false, null);
    }

    /**
     * @param direct
     *            - true or false flag
     */
    public JWOIssueGarments(boolean direct) {
        this(direct, null);
    }

    /**
     * @param direct
     *            = true or false flag
     * @param parent
     */
    public JWOIssueGarments(boolean direct, DataEntryFormIC parent) {
        // The direct argument is not passed on, and the superclass always receives false. Each
        // setting read below has its own try block, so one unreadable setting leaves its fallback
        // value and does not stop the others from loading.
        super(false, parent); // direct flag must be always false here

        // Starts with an empty WorkOrder, so getCurrentObject returns a work order before the user
        // has searched for one.
        setCurrentObject(new WorkOrder());

        moduleWearerGarmentBudget = false;

        try {
            // Checks the module for the plant of the current business unit. Any failure, including
            // a missing business unit or plant, leaves the module off, and no error is shown.
            moduleWearerGarmentBudget = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");
        } catch (Exception e) {
            moduleWearerGarmentBudget = false;
        }

        // COG sales setting
        try {
            allowCOGSales = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCOGSALES");
        } catch (Exception e) {
            allowCOGSales = 0;
            ExceptionHandler.handle(e);
        }

        isConfirmEmblems = false;
        try {
            isConfirmEmblems = ProxyAppServer.getInstance().getBooleanSettingValue("CONFIRMEMBLEMS");
        } catch (Exception e) {
            // leave value to false
            ExceptionHandler.handle(e);
        }

        try {
            ssConfirmEmblemOption = ProxyAppServer.getInstance().getIntegerSettingValue(
                    "CONFIRMEMBLEMOPTION");
        } catch (Exception e) {
            ssConfirmEmblemOption = 0;
            ExceptionHandler.handle(e);
        }

        // Fallbacks are set before the reads. If the first read fails, both keep these values. If
        // only the second read fails, the value already read is kept and it counts as not default.
        updateGradeUponIssue = 1;
        isDefaultUpdateGradeUponIssue = false;
        try {
            updateGradeUponIssue = ProxyAppServer.getInstance().getIntegerSettingValue(
                    "UPDATEGRADEUPONISSUE");
            isDefaultUpdateGradeUponIssue = ProxyAppServer.getInstance().isSettingUsedAsDefault(
                    "UPDATEGRADEUPONISSUE");

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            // A failed read leaves the field at false, so issuing more than requested is refused.
            this.allowIssueMoreThanRequest = ProxyAppServer.getInstance().getBooleanSettingValue(
                    "ALLOWISSUEMORETHANREQUEST");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

    }

    /**
     * Flag set when called from receive items from PO screen
     * 
     * @param calledFromReceiveItemsFromPO
     *            - called or not from receive items from PO button
     */
    public void setCalledFromReceiveItemsFromPO(boolean calledFromReceiveItemsFromPO) {
        // The grade of priority 1 is loaded on every call, whatever the flag value. A failed load
        // leaves newQualityGrade unchanged, possibly null.
        this.calledFromReceiveItemsFromPO = calledFromReceiveItemsFromPO;

        try {
            this.newQualityGrade = ProxyAppServer.getInstance().getGarmentMgr()
                    .getQualityGradeForPriority(1);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Dialogs kept open across issues (the ID code change form and the stock reservation form) are
     * disposed here with the form.
     */
    public void actionDestroy() {
        super.actionDestroy();

        if (changeIDCodeform != null) {
            changeIDCodeform.dispose();
        }

        if (nuForm != null) {
            nuForm.dispose();
        }
    }

    /**
     * After the superclass has set every control, the work order search and the delivery date stay
     * enabled whatever the argument. Customer, wearer and reason code stay disabled because they
     * come from the selected order and line.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        srfWorkOrder.setEnabled(true);
        srfCustomer.setEnabled(false);
        srfWearerEmployment.setEnabled(false);
        cmbReasonCode.setEnabled(false);
        dfDeliveryDate.setEnabled(true);
    }

    protected void enableItemDetails(boolean enabled) {
        // An inactive order (completed status, no delivery days, or completed by the last issue)
        // forces every item detail to disabled.
        if (!isWorderActive) {
            enabled = false;
        }

        super.enableItemDetails(enabled);
        // Start-rent choice is editable when determineStartRent is 0 or 2, or when the order
        // leaves startRentFrom at 0. With determineStartRent 1 and an order that sets
        // startRentFrom, the order's choice is fixed.
        cmbStartRent.setEnabled(enabled
                && (determineStartRent == 0 || (crtWorkOrder != null && crtWorkOrder
                        .getStartRentFrom() == 0) || determineStartRent == 2));
        // Start date is editable in the same cases as the combo, and also when the order has no
        // start rent date. With determineStartRent 2 it is also editable when option 4 or 5 is
        // selected. The start-rent-date term dereferences crtWorkOrder, so callers reach it with
        // an order mapped.
        dfStartDateRent.setEnabled(enabled
                && (determineStartRent == 0 || (crtWorkOrder != null && crtWorkOrder
                        .getStartRentFrom() == 0) || crtWorkOrder.getStartRentDate() == null
                        || determineStartRent == 2
                        && (cmbStartRent.getSelectedOption() == 4 || cmbStartRent.getSelectedOption() == 5)));

        // The reason code comes from the work order line and is shown only.
        cmbReasonCode.setEnabled(false);
        // From PO receipt the grade is fixed to newQualityGrade and cannot be changed here.
        cmbQualityGrade.setEnabled(enabled && !calledFromReceiveItemsFromPO);

        // else the AssignIDCode panel is enabled manually
        if (!enabled) {
            // Enabling the ID code panel is left to mapObjectToScreen and mapObjectToItemDetails,
            // which also set its scan modes, so only disabling happens here.
            panelAssignIDCode.setEnabled(enabled);
        }

        if (calledFromReceiveItemsFromPO) {
            // From PO receipt the stock option follows the superclass fromUniqueStock value: 2 for
            // unique stock, 1 otherwise.
            btnGroupFromStock.setSelectedValue(super.fromUniqueStock ? 2 : 1);
        }

    }

    /**
     * @param purchaseOrderLineID
     *            the purchaseOrderLineID to set
     */
    public void setPurchaseOrderLineID(long purchaseOrderLineID) {
        // Kept here for the from-stock issue calls and also forwarded to the lines table.
        this.purchaseOrderLineID = purchaseOrderLineID;
        ((WorkOrderLinesToIssueTable) tablePanel).setPurchaseOrderLineID(purchaseOrderLineID);
    }

    public void setAssignedToPurchaseOrder(boolean isAssignedToPurchaseOrder) {
        ((WorkOrderLinesToIssueTable) tablePanel)
                .setAssignedToPurchaseOrder(isAssignedToPurchaseOrder);
    }

    /**
     * Both values are only forwarded to the lines table.
     */
    public void setWOIssueParams(boolean poLinked, int poReceiveOption) {
        ((WorkOrderLinesToIssueTable) tablePanel).setPoLinked(poLinked);
        ((WorkOrderLinesToIssueTable) tablePanel).setPoReceiveOption(poReceiveOption);
    }

    /**
     * Builds the header controls after the superclass ones. createDetailsPanel reads res, so it
     * relies on this method having run first.
     */
    protected void createHeaderPanel() {
        super.createHeaderPanel();

        panelRedisplayWearer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
        lblWorkOrder = new JLabel();
        lblWorkOrder.setText(res.getString("lblWorkOrder_Text"));

        srfWorkOrder = new JABSWorkOrderSearchField();
        // The work order search is narrowed to garment orders and to orders of the business unit
        // or of stockrooms it manages, not to the business unit alone.
        srfWorkOrder.setFilterForGarments(2);
        srfWorkOrder.setFilterForBUorStockroomManagedByBU(true);
        srfWorkOrder.setFilterForBusinessUnit(false);

        srfWorkOrder.getAccessibleContext().setAccessibleName(res.getString("lblWorkOrder_Text"));
        srfWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblWorkOrder.setLabelFor(srfWorkOrder);

        lblStatus = new JLabel();
        lblStatus.setText(res.getString("lblStatus_Text"));

        txtStatus = new JABSRedisplayField();
        txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        lblStatus.setLabelFor(txtStatus);

        lblCustomerReference = new JLabel();
        lblCustomerReference.setText(res.getString("lblCustomerReference_Text"));

        txtCustomerReference = new JABSRedisplayField();
        txtCustomerReference.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        lblCustomerReference.setLabelFor(txtCustomerReference);

        lblRequireDelivery = new JLabel();
        lblRequireDelivery.setText(res.getString("lblRequireDelivery_Text"));

        // The required delivery date is display-only and is filled from the order's needed date.
        txtRequireDelivery = new JABSRedisplayDate(4);
        txtRequireDelivery.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        lblRequireDelivery.setLabelFor(txtRequireDelivery);

        // The anonymous override keeps the check box disabled even though setEnabled is called on
        // all controls. Phased delivery can therefore only be shown, never edited.
        cbPhaseDelivery = new JABSCheckBox() {
            /**
             * Keeps the check box always disabled, so its value cannot be changed
             */
            public void setEnabled(boolean enable) {
                super.setEnabled(false);
            }
        };

        cbPhaseDelivery.setText(res.getString("cbPhaseDelivery_Text"));

    }

    /**
     * @param gridBagPanel
     *            the panel where the header fields will be laid out
     */
    protected int layoutHeaderPanel(ABSGridBagPanel gridBagPanel) {

        // Places the header on three or more grid rows and returns the last row used, so the
        // caller can add rows below it. Without moduleFixedWoReference the wearer panel and the
        // phased check box share row 4 and 4 is returned. With it the reference sits on row 3, the
        // remark on row 4, the check box on row 5, and 5 is returned. The increment after
        // returnedLine does not change the result.
        int lineNo = 1;

        // first line

        gridBagPanel.addComponent(lblWorkOrder, lineNo, 1);
        gridBagPanel.addComponent(srfWorkOrder, lineNo, 2);
        gridBagPanel.addComponent(lblStatus, lineNo, 3);
        gridBagPanel.addFilledComponent(txtStatus, lineNo, 4, 2, 1, 2);
        gridBagPanel.addComponent(lblCustomerReference, lineNo, 6);
        gridBagPanel.addFilledComponent(txtCustomerReference, lineNo, 7, 2, 1, 2);
        gridBagPanel.addComponent(lblDeliveryDate, lineNo, 9);

        // The delivery date spans three grid columns, starting at column 10.
        gridBagPanel.addFilledComponent(dfDeliveryDate, lineNo, 10, 3, 1, 2);

        lineNo++;

        // second line
        gridBagPanel.addComponent(lblCustomer, lineNo, 1);
        gridBagPanel.addFilledComponent(srfCustomer, lineNo, 2, 4, 1, 2);
        gridBagPanel.addComponent(lblRequireDelivery, lineNo, 6);
        gridBagPanel.addFilledComponent(txtRequireDelivery, lineNo, 7, 2, 1, 2);

        // Route and stop share column 10, one anchored west and one anchored east. They appear
        // only when scanning by route.
        if (scanByRoute) {
            gridBagPanel.addComponent(lblRouteStop, lineNo, 9);
            gridBagPanel.addAnchoredComponent(txtRoute, lineNo, 10,
                    GridBagConstraints.WEST);
            gridBagPanel.addAnchoredComponent(txtStop, lineNo, 10, 3, 1,
                    GridBagConstraints.EAST);

        }

        lineNo++;
        // third line

        gridBagPanel.addComponent(lblWearer, lineNo, 1);
        gridBagPanel.addFilledComponent(srfWearerEmployment, lineNo, 2, 4, 1, 2);

        // The remark area always shows a vertical scroll bar and never a horizontal one, with a
        // fixed preferred size of 250 by 38 pixels.
        scrollPane = new JScrollPane(txtRemark, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(250, 38));

        // Additional field for WO reference
        if (moduleFixedWoReference) {
            // With the fixed work order reference module, the reference takes the remark's place
            // on this row, and the remark moves one row down.
            gridBagPanel.addComponent(lblWorkOrderReferenceNumber, lineNo, 6);
            gridBagPanel.addFilledComponent(txtWorkOrderReferenceNumber, lineNo, 7, 3, 1, 2);
            lineNo++;
            gridBagPanel.addComponent(lblRemark, lineNo, 6);
            gridBagPanel.addComponent(scrollPane, lineNo, 7, 5, 2, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, 0.0, 0.0, new Insets(-6, 0, 0, 0));
            // The three-dots button for editing the remark is added only when remark editing is
            // allowed. Its placement is the same in both branches.
            if (allowEditRemark) {
                gridBagPanel.addAnchoredComponent(btnThreeDotsRemark, lineNo, 12,
                        GridBagConstraints.EAST);
            }
        } else {
            gridBagPanel.addComponent(lblRemark, lineNo, 6);
            gridBagPanel.addComponent(scrollPane, lineNo, 7, 5, 2, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, 0.0, 0.0, new Insets(-6, 0, 0, 0));
            if (allowEditRemark) {
                gridBagPanel.addAnchoredComponent(btnThreeDotsRemark, lineNo, 12,
                        GridBagConstraints.EAST);
            }
            lineNo++;
        }

        gridBagPanel.addComponent(panelRedisplayWearer.getLabel(), lineNo, 1);

        // The wearer text panel gets two pixels of vertical inset and fills horizontally across
        // two columns.
        gridBagPanel.addComponent(panelRedisplayWearer.getTextPanel(), lineNo, 2, 2, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                new Insets(2, 0, 2, 0));

        // with moduleFixedWoReference the check box is set on the next row
        if (moduleFixedWoReference) {
            // With the reference module the remark's two-row span already covers this row, so the
            // check box moves to a new row under the wearer panel.
            lineNo++;
            gridBagPanel.addFilledComponent(cbPhaseDelivery, lineNo, 2, 2, 1, 2);
        } else {
            gridBagPanel.addComponent(cbPhaseDelivery, lineNo, 4, 3, 1);
        }

        int returnedLine = lineNo;

        lineNo++;

        return returnedLine;
    }

    /**
     * After the superclass details, the reason code combo is replaced by a ReasonCodeComboBox, and
     * the grade label reads as the requested grade. This uses res, which createHeaderPanel loads.
     */
    protected void createDetailsPanel() {
        super.createDetailsPanel();

        cmbReasonCode = ReasonCodeComboBox.createComboBox();
        cmbStartRent.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

        lblQualityGrade.setText(res.getString("lblGradeRequested"));

    }

    /**
     * @return JABSTablePanel with all order lines
     */
    public JABSTablePanel getWorkOrderLinesToIssueTable() {
        return tablePanel;
    }

    /**
     * Model columns are shown in the listed order and width. Column 23 comes sixth, between 6 and
     * 8. Model columns not listed, such as 2, 5, 7, 10 and 11, exist in the model but are not
     * displayed.
     */
    protected void createTablePanel() {

        tablePanel = new WorkOrderLinesToIssueTable(this) {
            /**
             * Initialize table columns
             * 
             * @return TableColumnModel
             */
            protected TableColumnModel initTableColumnModel() {
                TableColumnModel tcm = new DefaultTableColumnModel();
                tcm.addColumn(new TableColumn(0, 60));
                tcm.addColumn(new TableColumn(1, 60));
                tcm.addColumn(new TableColumn(3, 120));
                tcm.addColumn(new TableColumn(4, 60));
                tcm.addColumn(new TableColumn(6, 60));
                tcm.addColumn(new TableColumn(23, 70));
                tcm.addColumn(new TableColumn(8, 70));
                tcm.addColumn(new TableColumn(9, 70));
                tcm.addColumn(new TableColumn(20, 70));
                tcm.addColumn(new TableColumn(12, 70));
                return tcm;
            }
        };

        tablePanel.setPreferredSize(new Dimension(400, 160));
    }

    /**
     * Before the customer is filled the screen clear was done with super. <br>
     * If there is a customer the values should be set here
     */

    protected void clearAll() {

        // The superclass clears first. When no customer is selected, the customer-dependent state
        // is also reset: the delivery calendar cache, route and stop, and the wearer. With a
        // customer kept, these stay for the next order.
        super.clearAll();

        if (srfCustomer.getSelectedCustomer() == null) {
            dfDeliveryDate.setDate(null);
            dfDeliveryDate.resetCustomerDepartmentAndDistributionPoint();
            dfDeliveryDate.initializeDeliveryCalendarCache();
            this.prevDeliveryDate = null;
            if (scanByRoute) {
                txtRoute.setText(null);
                txtRoute.setPersistenObjectID(-1);
                txtStop.setText(null);
            }
            srfWearerEmployment.setPersistentObject(null);
        }

        // These header fields are cleared in every case. dfDeliveryDate is cleared again here, so
        // it ends empty even when a customer stays selected.
        txtStatus.setText("");
        txtCustomerReference.setText("");
        dfDeliveryDate.setDate(null);
        this.prevDeliveryDate = null;
        txtRequireDelivery.setDate(null);
        panelRedisplayWearer.setWearerEmployment(null);
        txtRemark.setText(null);
        ((WorkOrderLinesToIssueTable) tablePanel).getTableModel().removeAllRows();

        // From PO receipt the grade combo goes back to the priority-1 grade after each clear.
        if (calledFromReceiveItemsFromPO) {
            cmbQualityGrade.setSelectedItem(newQualityGrade);
        }
    }

    protected void mapObjectToScreen(PersistentObject po) {

        // Stored before the null check, so after clearing crtWorkOrder is null too and later code
        // sees that no order is loaded.
        crtWorkOrder = (WorkOrder) po;
        // A null order clears the whole screen and disables every input that depends on an order.
        if (po == null) {
            srfCustomer.setPersistentObject(null);
            clearAll();
            cmbQualityGrade.setEnabled(false);
            setEnabled(false);
            enableItemDetails(false);

            return;
        }

        WorkOrder wo = (WorkOrder) po;

        srfWorkOrder.setPersistentObject(wo);

        if (wo.getStatus() != null) {
            // A status without a description in the current language throws NullPointerException
            // when getDescription is read. The catch falls back to the status code.
            try {

                txtStatus
                        .setText(wo.getStatus().getDescription(ABSSettings.getCurrentLanguage())
                                .getDescription());
            } catch (NullPointerException e) {
                txtStatus.setText(wo.getStatus().getCode());
            }
        } else {
            txtStatus.setText("");
        }

        // With no customer on the order the method stops here. Customer reference, lines table,
        // wearer and remark then keep whatever they showed before.
        customer = wo.getCustomer();
        srfCustomer.setPersistentObject(customer);

        if (customer == null) {
            return;
        }

        // Status codes "30" and "40" make the order inactive. Any other status, or no status at
        // all, keeps it active.
        if (wo.getStatus() != null
                && (wo.getStatus().getCode().equals("30") || wo.getStatus()
                        .getCode().equals("40"))) {
            isWorderActive = false;
        } else {
            isWorderActive = true;
        }

        if (isWorderActive) {
            // Loads the customer-dependent settings, including garmentDeliveryDays. A customer
            // without delivery days makes the order inactive, so nothing can be issued for it.
            getInfoAfterSelectingCustomer();

            // Check delivery days
            if (garmentDeliveryDays == null || garmentDeliveryDays.size() == 0) {
                isWorderActive = false;
            }
        }

        txtCustomerReference.setText(wo.getReferenceNumber());
        txtRequireDelivery.setDate(wo.getNeededDate());
        srfWearerEmployment.setPersistentObject(wo.getWearerEmployment());

        // Shows the work order remark followed by the wearer remark, when the order has a wearer (a
        // sales order has none).
        txtRemark.setText((wo.getRemark() != null ? wo.getRemark() : "")
                + (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer().getRemark() != null ? NEW_LINE
                        + wo.getWearerEmployment().getWearer().getRemark() : ""));

        cbPhaseDelivery.setSelected(wo.isAllowPhasedDelivery());

        // The order's wearer employment is shown first, then replaced by the version the garment
        // manager returns for issuing on the current delivery date. If that call fails, the
        // order's copy stays and the error is reported.
        wearerEmployment = wo.getWearerEmployment();
        panelRedisplayWearer.setWearerEmployment(wearerEmployment);

        try {
            if (wearerEmployment != null) {
                wearerEmployment = ProxyAppServer.getInstance().getGarmentMgr()
                        .getWearerEmploymentToIssue(wearerEmployment.getID(),
                                ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        // display and set the work order reference field
        if (moduleFixedWoReference && wo.getWorkOrderReferenceNumber() != null) {
            // The reference is shown as number plus description. It is cleared when the module is
            // off or the order has none.
            txtWorkOrderReferenceNumber.setText(
                    String.valueOf(wo.getWorkOrderReferenceNumber().getReferenceNumber()), wo
                            .getWorkOrderReferenceNumber().getDescription());
        } else {
            txtWorkOrderReferenceNumber.setText(null);
        }

        ((WorkOrderLinesToIssueTable) tablePanel).setWorkOrderID(wo.getID());
        ((WorkOrderLinesToIssueTable) tablePanel).populate(wo.getAllWorkOrderLines());

        // Grade and ID code input open only for an active order that has lines. Otherwise the
        // whole form is disabled.
        if ((isWorderActive) && (wo.getAllWorkOrderLines() != null)
                && (wo.getAllWorkOrderLines().size() > 0)) {
            cmbQualityGrade.setEnabled(!calledFromReceiveItemsFromPO);

            if (!direct) {
                // The from-stock choice is offered only for a uniquely coded current line, and
                // only when the superclass has not fixed it.
                btnGroupFromStock.setEnabled(isCodeUniquely() && !fromUniqueStockFixed);
                panelAssignIDCode.setEnabled(true);
                panelAssignIDCode.setScanModeOn(true);

                // Value 2 of the stock choice (issue from unique stock) restricts the ID code
                // panel to scanning.
                panelAssignIDCode.setScanModeOnly(btnGroupFromStock.getSelectedValue() == 2);
            }
        } else {
            cmbQualityGrade.setEnabled(false);
            setEnabled(false);
            enableItemDetails(false);
        }

        // Inactive orders also lose the customer-related option.
        if (!isWorderActive) {
            // no order lines allowed
            cbCustomerRelated.setEnabled(false);
        }

        // select the first WOL
        if ((tablePanel.getTableModel().getDataArray() != null)
                && tablePanel.getTableModel().getDataArray().size() >= 1) {
            // Selecting the first row gives the form a current line without user action.
            tablePanel.getTable().setRowSelectionInterval(0, 0);
        }

        dfDeliveryDate.setEnabled(isWorderActive);

        // select row and map all object to item details
        if (calledFromReceiveItemsFromPO && tablePanel.getTableModel().getDataArray().size() >= 1) {
            // From PO receipt the first line is mapped to the details directly, so the item
            // details are filled as soon as the order is shown. Errors there are reported but do
            // not stop the mapping.
            tablePanel.getTable().grabFocus();
            tablePanel.getTable().setRowSelectionInterval(0, 0);

            try {
                mapObjectToItemDetails(tablePanel.getSelectedObject());
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }

        // When the ID code panel is in scan mode (option 1), the scan field gets the focus so the
        // next scan goes straight into it.
        if (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1) {
            panelAssignIDCode.txtIDCode.requestFocusInWindow();
            if (!direct) {
                btnGroupFromStock.setEnabled(isCodeUniquely() && !fromUniqueStockFixed);
            }
        }
    }

    public void requestFocusOnScanField() {
        // Every part of the chain is checked, because this public method can be called before the
        // details panel has been built.
        if (panelAssignIDCode != null
                && panelAssignIDCode.rbScanOrGenerate != null
                && panelAssignIDCode.txtIDCode != null
                && panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1) {
            panelAssignIDCode.txtIDCode.requestFocusInWindow();
        }
    }

    /**
     * Empty because issuing goes through the scan manager calls in doProcessAssign, and the work
     * order itself is never written back from the screen.
     */
    protected void mapScreenToObject(PersistentObject po) {

    }

    /**
     * check if the selected WOL is uniquely coded
     * 
     * @return
     */
    protected boolean isCodeUniquely() {
        // False when no line is selected, so no-line states behave like a non-uniquely coded line
        // in every check that uses this.
        if (crtWorkOrderLine == null) {
            return false;
        } else {
            return crtWorkOrderLine.isCodeUniquely();
        }
    }

    /**
     * Bring to front an instruction screen from dialog
     * 
     */
    public void bringToFrontInstructionsScreenDialog() {
        // brings to front an instruction screen
        if (srfCustomer != null) {
            srfCustomer.bringToFrontInstructionsScreenDialog();
        }
    }

    protected void mapObjectToItemDetails(Object obj) throws Exception {

        // The superclass sets crtWorkOrderLine from obj. Without a line, customer or wearer, the
        // details are cleared and nothing else is loaded.
        super.mapObjectToItemDetails(obj);

        if ((crtWorkOrderLine == null) || (customer == null) || (wearerEmployment == null)) {
            super.clearAll();
            return;
        }

        if (srfCustomer.getSelectedCustomer() != null) {
            // Gives the delivery date field the customer it must check delivery days against.
            dfDeliveryDate.setCustomerID(srfCustomer.getSelectedCustomer().getID());
        }

        // A line missing product, size or finishing method cannot be priced or issued. The current
        // line is dropped and the details cleared.
        if ((crtWorkOrderLine.getProduct() == null)
                || (crtWorkOrderLine.getSizeDefinition() == null)
                || (crtWorkOrderLine.getFinishingMethod() == null)) {
            crtWorkOrderLine = null;
            super.clearAll();
            return;
        }

        // Must run before the price and inventory checks below. It sets productListPerCustomer and
        // processBusinessUnitID and shows warnings when the product is not on the customer's list.
        determinePLPC(obj);

        // getNextCustomerDate with departmentID from wearerEmployment
        long departmentID = -1;
        // -1 means no department. It is used when the wearer has no distribution point or the
        // point has no department.
        if ((wearerEmployment != null) && (wearerEmployment.getDistributionPoint() != null)
                && (wearerEmployment.getDistributionPoint().getDepartment() != null)) {
            departmentID = wearerEmployment.getDistributionPoint().getDepartment().getID();
        }

        // First choice for the delivery date is the customer's next delivery date for this wearer
        // and department.
        java.sql.Date nextDeliveryDate = getNextCustomerDate(
                srfCustomer.getSelectedCustomer().getID(), wearerEmployment.getWearer().getID(), -1,
                departmentID);

        if (nextDeliveryDate == null) {
            /*
             * Use the work order needed date; if it lies in the past, take the next delivery
             * date from today
             */
            nextDeliveryDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance()
                    .getGarmentMgr().getWorkOrderNeededDate(crtWorkOrderLine.getID()));

            // If no next date is found, the order's needed date is used. If that date lies before
            // today, the next delivery date from today for the wearer's delivery point replaces
            // it. For example, a needed date of last week becomes the first route delivery date
            // after today.
            if (ABSUtil.compareSQLDates(nextDeliveryDate, new java.sql.Date(System
                    .currentTimeMillis())) < 0) {
                long deliveryPointID = ProxyAppServer.getInstance().getContractMgr()
                        .getDeliveryPointOfEmployment(wearerEmployment.getWearer().getID(), 1);
                nextDeliveryDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance()
                        .getContractMgr().getNextDeliveryDateWithRouteStop(
                                ABSUtil.fromDateToLong(new java.sql.Date(System
                                        .currentTimeMillis())),
                                srfCustomer.getSelectedCustomer().getID(), -1,
                                2, true, deliveryPointID));
            }

        }

        // Stored as the earliest date the user may choose.
        minDeliveryDate = nextDeliveryDate;

        if ((wearerEmployment != null) && (wearerEmployment.getDistributionPoint() != null)) {
            if (wearerEmployment.getDistributionPoint().getDepartment() != null) {
                dfDeliveryDate.setDepartmentID(wearerEmployment.getDistributionPoint()
                        .getDepartment().getID());
            }

            dfDeliveryDate.setDistributionPointID(wearerEmployment.getDistributionPoint().getID());
            // Stop checking is switched off for this field, so the date validation uses the
            // department and distribution point set above rather than route stops.
            dfDeliveryDate.setCheckStops(false);
        }

        dfDeliveryDate.setDate(nextDeliveryDate);

        // Reset first, so a failed lookup leaves no inventory of an earlier line. A null inventory
        // disables the item details further down and makes validateObject refuse the issue.
        wearerInventory = null;

        try {
            wearerInventory = ProxyAppServer.getInstance().getGarmentMgr()
                    .getWearerInvMinInfoToIssue(wearerEmployment.getID(),
                            crtWorkOrderLine.getProduct().getID(),
                            crtWorkOrderLine.getSizeDefinition().getID());
        } catch (Exception e) {
            // The missing-inventory warning is shown only for active orders. Inactive orders are
            // only displayed.
            if (isWorderActive) {
                JOptionPane.showMessageDialog(tablePanel, res.getString("msgWearerInv"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            }

            wearerInventory = null;
        }

        // get modifications for this
        try {

            // The line's modifications are reloaded from the server each time it is mapped.
            // fillModifications reads them below.
            crtWorkOrderLine
                    .setAllWorkOrderLineModification(ProxyAppServer.getInstance().getGarmentMgr()
                            .getWorkOrderLineModifications(crtWorkOrderLine.getID()));
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // Runs once with the reason code still in the combo from the previous line. It runs again
        // after the line's own reason code has been set.
        displayItemWillBeSold((ReasonCode) cmbReasonCode.getSelectedItem());
        tablePanel.getTable().repaint();

        // The product is shown as code plus description. The description is left empty when none
        // exists in the current language.
        DescriptionObject dObj = crtWorkOrderLine.getProduct().getDescription(
                ABSSettings.getCurrentLanguage());
        txtProduct.setText(crtWorkOrderLine.getProduct().getCode(), (dObj == null) ? null : dObj
                .getDescription());

        cmbReasonCode.setSelectedItem(crtWorkOrderLine.getReasonCode());

        // From PO receipt the priority-1 grade replaces the grade the line requests.
        if (calledFromReceiveItemsFromPO) {
            cmbQualityGrade.setSelectedItem(newQualityGrade);
        } else {
            cmbQualityGrade.setSelectedItem(crtWorkOrderLine.getRequestedGrade());
        }

        displayFreeOfCharge(crtWorkOrderLine.getReasonCode());

        displayItemWillBeSold(crtWorkOrderLine.getReasonCode());

        // Emblem templates are built from the line's emblems with the pool-item helpers. The same
        // list is later used to decide whether emblems are attached when issuing.
        emblemTemplateLines = JIssuePoolItem.getEmblemTemplates(crtWorkOrderLine.getAllEmblems());
        JIssuePoolItem.displayEmblems(emblemTemplateLines, txtNoRequiredEmblems,
                txtRequiredEmblems, 3);
        btnShowEmblems.setEmblemTemplateLines(emblemTemplateLines);

        fillModifications();
        displayModifications();
        btnInfo.setTextToDisplay(crtWorkOrderLine.getInstructions());

        if (stockDelivery) {
            btnGroupDeliveryType.setSelectedValue(1);
        } else {
            btnGroupDeliveryType.setSelectedValue(2);
        }

        // Options 2 and 3 are shown only for uniquely coded lines, and only when the matching
        // start-rent settings allow them. When the order sets no start-rent-from (0), the
        // configured default is used if visible, otherwise option 1. An order asking for 2 or 3 on
        // a line that is not uniquely coded falls back to option 1. Otherwise the order's choice
        // is shown and selected.
        setDefaultOptionVisible_StartRent();

        int woStartRentFrom = crtWorkOrder.getStartRentFrom();
        cmbStartRent.setOptionVisible(2,
                isCodeUniquely() && isSTARTRENT2ATDELIVERY);
        cmbStartRent.setOptionVisible(3,
                isCodeUniquely() && isSTARTRENT3INUSE);
        if (woStartRentFrom == 0) {
            if (cmbStartRent.isOptionVisible(defaultStartRent)) {
                cmbStartRent.setOptionVisible(defaultStartRent, true);
                cmbStartRent.setSelectedOption(defaultStartRent);
            } else {
                cmbStartRent.setOptionVisible(1, true);
                cmbStartRent.setSelectedOption(1);
            }
        } else {
            if (!isCodeUniquely()
                    && (woStartRentFrom == 2 || woStartRentFrom == 3)) {
                cmbStartRent.setOptionVisible(2, false);
                cmbStartRent.setOptionVisible(3, false);
                cmbStartRent.setOptionVisible(1, true);
                cmbStartRent.setSelectedOption(1);
            } else {
                cmbStartRent.setOptionVisible(woStartRentFrom, true);
                cmbStartRent.setSelectedOption(woStartRentFrom);
            }
        }

        // Rent dates are refreshed after the start-rent option is chosen, because the default
        // start date below depends on that option.
        refreshRentDates();

        /*
         * Set the default start rent date
         */
        dfStartDateRent.setDate(getDefaultStartDateRent());

        // For a PO-linked line received from PO, the ID code panel starts in the user's last
        // scan-or-generate choice for uniquely coded items.
        if (calledFromReceiveItemsFromPO && crtWorkOrderLine != null
                && crtWorkOrderLine.getPurchaseOrderLine() != null) {
            panelAssignIDCode.setDefaultLastUserScanOrGenSelection(crtWorkOrderLine
                    .isCodeUniquely());
        }

        // The next sequence number of the wearer inventory is shown. It is blank when no inventory
        // was found.
        if (wearerInventory != null) {
            txtSequence.setText("" + ProxyAppServer.getInstance().getScanMgr()
                    .getNextSequenceWI(wearerInventory.getID()));
        } else {
            txtSequence.setText("");
        }

        // Item details open only when both the price-list entry and the wearer inventory were
        // found. enableItemDetails also keeps them closed for inactive orders.
        enableItemDetails((productListPerCustomer != null) && (wearerInventory != null));

        displayItemWillBeSold(crtWorkOrderLine.getReasonCode());

        fillCustomerRelated();

        if (!isWorderActive) {
            // no substitution allowed
            cbCustomerRelated.setEnabled(false);
            btnSubstitute.setEnabled(false);
        }

        // With the first stock option selected in non-direct mode, the scan-or-generate choice may
        // be changed.
        if ((btnGroupFromStock.getSelectedValue() == 1) && !direct) {
            panelAssignIDCode.rbScanOrGenerate.setEnabled(true);
        }

        // Direct issue always issues new items: option 1 is selected and both stock options are
        // locked.
        if (direct) {
            btnGroupFromStock.setSelectedValue(1);
            btnGroupFromStock.getRBButton(1).setEnabled(false);
            btnGroupFromStock.getRBButton(2).setEnabled(false);
        } else {
            // Not direct: a uniquely coded line defaults to option 2 (unique stock) and may
            // switch, while other lines are fixed to option 1.
            btnGroupFromStock.setSelectedValue(isCodeUniquely() ? 2 : 1);
            btnGroupFromStock.getRBButton(1).setEnabled(isCodeUniquely());
            btnGroupFromStock.getRBButton(2).setEnabled(isCodeUniquely());

            if (isCodeUniquely()) {
                // When the business unit has an ID code range marked for generating codes and
                // ALLOWCHIPNOWLATER is positive, option 1 is selected. Otherwise the superclass
                // fromUniqueStock value decides.
                boolean existsIDCodeRangeMarkedForGenerateCodes = ProxyAppServer
                        .getInstance()
                        .getScanMgr()
                        .existsIDCodeRangeMarkedForGenerateCodes(1,
                                ABSSettings.getCurrentBusinessUnit().getID());
                btnGroupFromStock.setEnabled(!fromUniqueStockFixed);

                if (existsIDCodeRangeMarkedForGenerateCodes) {

                    // Use the value found in configuration;
                    // if it is not > 0 then use the available option
                    allowChipNowLater = ProxyAppServer.getInstance().getIntegerSettingValue(
                            "ALLOWCHIPNOWLATER");
                    if (allowChipNowLater > 0) {
                        btnGroupFromStock.setSelectedValue(1);
                    } else {
                        btnGroupFromStock.setSelectedValue(fromUniqueStock ? 2 : 1);
                    }
                } else {
                    btnGroupFromStock.setSelectedValue(fromUniqueStock ? 2 : 1);
                }
            } else {
                btnGroupFromStock.setSelectedValue(1);
                btnGroupFromStock.setEnabled(false);
            }
        }

        // Whatever the branches above chose, a non-direct line that is not uniquely coded issues
        // from normal stock with the scan-or-generate choice on 2.
        if (!isCodeUniquely() && !direct) {
            btnGroupFromStock.setSelectedValue(1);
            btnGroupFromStock.setEnabled(false);
            panelAssignIDCode.rbScanOrGenerate.setSelectedValue(2);
        }

        // Can be visible but only one active value
        if (rbChipItems.getRBButton(1).isVisible() && fixedAllowChipNowLater) {
            // A fixed chip-now-or-later setting shows its value with both buttons locked. A
            // non-fixed setting shows the same value but lets the user change it.
            rbChipItems.getRBButton(1).setEnabled(false);
            rbChipItems.getRBButton(2).setEnabled(false);
            rbChipItems.setSelectedValue(allowChipNowLater);
        } else if (rbChipItems.getRBButton(1).isVisible() && (!fixedAllowChipNowLater)) {
            rbChipItems.getRBButton(1).setEnabled(true);
            rbChipItems.getRBButton(2).setEnabled(true);
            rbChipItems.setSelectedValue(allowChipNowLater);
        }

        if (isWorderActive) {
            // Scan mode is on when the stock choice is visible and either the superclass takes
            // items from unique stock or option 2 is selected. In direct issue it is on for
            // uniquely coded lines.
            boolean isScanMode = ((btnGroupFromStock.getRBButton(1).isVisible()) && (super.fromUniqueStock || (btnGroupFromStock
                    .getSelectedValue() == 2))) || (direct && isCodeUniquely());
            panelAssignIDCode.setScanModeOn(isScanMode);

            // Not direct: scan-only follows option 2. Direct: scan-only applies to uniquely coded
            // lines when the panel found no configuration for generating codes.
            if (!direct) {
                panelAssignIDCode.setScanModeOnly(btnGroupFromStock.getSelectedValue() == 2);
            } else {
                panelAssignIDCode.setScanModeOnly(isCodeUniquely()
                        && (!panelAssignIDCode.isGenConfigFound()));
            }
            // The quantity defaults to what is still to do on the line.
            panelAssignIDCode.setDefaultQuantity(crtWorkOrderLine.getQuantityTODO());
        }

        // When issuing from a pick list line origin, the stock choice follows the pick list line's
        // stock type if confirmPickNoScan is 1. Stock type 1 gives option 1, anything else option
        // 2. Lines that are not uniquely coded stay on option 1.
        if (pickListLineOriginID > 0) {

            if (confirmPickNoScan == 1) {
                if (!crtWorkOrderLine.isCodeUniquely()) {
                    btnGroupFromStock.setSelectedValue(1);
                    btnGroupFromStock.setEnabled(false);
                } else {
                    btnGroupFromStock.setSelectedValue((pll.getStockType() == 1) ? 1 : 2);
                    btnGroupFromStock.setEnabled(true);
                }
            }
            // The pending quantity of the pick list origin overrides the line's to-do quantity as
            // default, and its maximum is stored for validation.
            PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);
            ploDefaultQty = ploTemp.getPendingQty();
            maxQtyAllowed = ploTemp.getMaxQtyAllowed();
            panelAssignIDCode.setDefaultQuantity(ploDefaultQty);

            // The grade is taken from the pick list line's stock reservation.
            if (pll != null) {
                cmbQualityGrade.setSelectedItem(pll.getStockReservationPerGrade()
                        .getQualityGrade());
            }
        }

        // The issued size is computed only when not set yet. The size field below reads it
        // unconditionally.
        if (issuedSize == null) {
            setIssuedSize();
        }

        if (issuedSize.getDescription(ABSSettings.getCurrentLanguage()) != null) {
            txtSizeDefinition.setText(
                    issuedSize.getCode(),
                    issuedSize.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        } else {
            txtSizeDefinition.setText(issuedSize.getCode());
        }

    }

    /**
     * @return always null
     */
    public PersistentObject load(long id) throws Exception {
        return null;
    }

    /**
     * Make a copy of the current modifications. Either the default list of modifications of the
     * WO-lines, or modify what is on the screen
     * 
     */
    protected void fillModifications() {
        // After the superclass fills allModifications, its first three slots are overwritten with
        // the line's modifications numbered 1 to 3. allModifications must therefore be an array
        // with at least three elements.
        super.fillModifications();
        // For 3 modif
        for (int i = 0; i < 3; i++) {
            ((Object[]) allModifications)[i] = crtWorkOrderLine.getModification((short) (i + 1));
        }
    }

    protected boolean doValidateIDCode(ScanEvent e) {
        // When rows exist but none is selected, the first model row is selected, so the superclass
        // validation has a current line to check the ID code against.
        if ((tablePanel.getTable().getRowCount() > 0) && (tablePanel.getTable().getSelectedRow() < 0)) {
            tablePanel.setSelectedModelIndex(0);
        }

        return super.doValidateIDCode(e);
    }

    protected boolean foundLine(UniqueItem ui) {
        // The grade is reset to an empty QualityGrade before matching.
        // getMatchingWorkOrderLineIndex replaces it with a copy of the scanned item's grade when
        // the item has one.
        originalQualityGrade = new QualityGrade();
        return selectMatchingWorkOrderLine(ui);
    }

    /**
     * @return true if the nameLabelLayout is not null & emblemTemplate has print name label or if
     *         the emblemTemplate is null
     */
    protected boolean getSelectDefaultNameLabelPrinting() {
        // Returns false when the line's emblem template says not to print a name label. When there
        // is no template, or the template prints one, the result depends only on whether the
        // customer has a name label layout. Callers must have a line and a customer mapped.
        if ((crtWorkOrderLine.getEmblemTemplate() != null)
                && (!crtWorkOrderLine.getEmblemTemplate().isPrintNameLabel())) {
            return false;
        } else if (customer.getNameLabelLayout() == null) {
            return false;
        }
        return true;
    }

    protected long getWorkOrderID() {
        // Throws when no work order is selected, so issue calls are made only after an order has
        // been mapped.
        return srfWorkOrder.getPersistentObject().getID();
    }

    /**
     * Stored and passed unchanged to every issue call. -1 means nothing is replaced.
     */
    public void setUniqueItemToBeReplaced(long uiId) {
        uniqueItemToBeReplacedId = uiId;
    }

    /**
     * Intentionally does nothing. Missing delivery days are handled in mapObjectToScreen by
     * marking the order inactive.
     */
    protected void actionNotFoundGarmentDeliveryDays() {

    }

    /**
     * Determines the product list per customer and the processing business unit of the given
     * work order line
     * 
     * @param obj
     *            the selected work order line
     */
    protected void determinePLPC(Object obj) throws Exception {
        // Leaves productListPerCustomer and processBusinessUnitID unchanged for a null or
        // incomplete line, so mapObjectToItemDetails checks completeness before calling this.
        if (obj == null) {
            return;
        }

        WorkOrderLine workOrderLine = (WorkOrderLine) obj;
        if ((workOrderLine.getProduct() == null) || (workOrderLine.getSizeDefinition() == null)
                || (workOrderLine.getFinishingMethod() == null)) {
            return;
        }

        // Looks up the entry by customer, product, size, finishing method and the delivery date
        // currently on screen, so changing the delivery date can change the result.
        productListPerCustomer = ProxyAppServer.getInstance().getScanMgr()
                .getProductListPerCustomer(customer.getID(), workOrderLine.getProduct().getID(),
                        workOrderLine.getSizeDefinition().getID(),
                        workOrderLine.getFinishingMethod().getID(),
                        ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));

        if (productListPerCustomer == null) {
            if (isWorderActive) {
                JOptionPane.showMessageDialog(tablePanel, res.getString("msgProduct_is_not_in1"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            }
        } else {
            // A product with no processing business unit (-1) cannot be issued. The entry is
            // dropped, which later disables the item details and fails validateObject.
            processBusinessUnitID = ProxyAppServer.getInstance().getCustomerMgr()
                    .getProcessBUForProduct(customer.getID(), workOrderLine.getProduct().getID());
            if (processBusinessUnitID == -1) {
                if (isWorderActive) {
                    JOptionPane.showMessageDialog(tablePanel, res.getString("msgProduct_group1"),
                            res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                }
                productListPerCustomer = null;
            }
        }

        // For billing method 5 the entry's price of type 3 is looked up for the delivery date.
        // doProcessAssign reads that price back as the replacement price, and the same method
        // value marks the issue as a lease item.
        if ((productListPerCustomer != null) && (productListPerCustomer.getBillingMethod() == 5)) {
            productListPerCustomer.setCurrentPrice(3, ProxyAppServer.getInstance().getContractMgr()
                    .findPrice(3, productListPerCustomer,
                            ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate())));
        }
    }

    /**
     * Matching score of a work order line against a scanned item; a later enum constant scores
     * higher
     */
    static class MyWolMatching implements Comparable<MyWolMatching> {
        /**
         * Inside this class the names Product, SizeDefinition and QualityGrade refer to the nested
         * enums, not to the imported domain classes. Outer code therefore qualifies them as
         * MyWolMatching.Product and so on.
         */
        Product product;

        SizeDefinition sizeDefinition;

        QualityGrade qualityGrade;

        /**
         * Not part of the ordering. getMatchingWorkOrderLineIndex reads it to stop when the
         * winning line has nothing left to do.
         */
        long quantityTodo;

        /**
         * Enum order is the score: compareTo on enums compares declaration position, so EXACT
         * beats CONVERSION, which beats INEXACT.
         */
        enum Product {
            INEXACT, CONVERSION, EXACT
        }

        enum SizeDefinition {
            INEXACT, ALTERNATIVE, EXACT
        }

        enum QualityGrade {
            INEXACT, EXACT
        }

        /**
         * All-INEXACT entry with quantity -1. It is used for rows skipped in a pass, so list
         * positions stay aligned with row positions and a skipped row can never win.
         */
        MyWolMatching() {
            product = Product.INEXACT;
            sizeDefinition = SizeDefinition.INEXACT;
            qualityGrade = QualityGrade.INEXACT;
            quantityTodo = -1;
        }

        MyWolMatching(Product productMatch, SizeDefinition sizeDefinitionMatch,
                QualityGrade qualityGradeMatch, long quantityTodo) {
            product = productMatch;
            sizeDefinition = sizeDefinitionMatch;
            qualityGrade = qualityGradeMatch;
            this.quantityTodo = quantityTodo;
        }

        /**
         * Compares product first, then size, then grade, and stops at the first difference. For
         * example, (EXACT, ALTERNATIVE, INEXACT) beats (CONVERSION, EXACT, EXACT) because the
         * product score decides before size is looked at. Equal scores return 0, so the matcher
         * keeps the earlier row.
         */
        @Override
        public int compareTo(MyWolMatching other) {
            int result = product.compareTo(other.product);
            if (result != 0) {
                return result;
            }
            result = sizeDefinition.compareTo(other.sizeDefinition);
            if (result != 0) {
                return result;
            }
            result = qualityGrade.compareTo(other.qualityGrade);
            if (result != 0) {
                return result;
            }
            return result;
        }
    }

    /**
     * Modal question shown when a scanned item's grade differs from the requested one. Its three
     * options are keep the issued grade, take the requested grade, or cancel. The constructor does
     * not return until the user closes the dialog, so the caller reads the answer right after
     * creating it.
     */
    class IssueGradeWOOptionPane extends JDialog {

        private JABSOKButton btnOk;

        private ABSRBBtnGroup btnOption;

        private JLabel lblMessage1, lblMessage2, lblMessage3, lblIssuedGrade, lblReqGrade;

        /**
         * Updated by setOption on OK and re-read from the radio group by getOption. Closing the
         * window without OK still returns the current radio selection.
         */
        private int option;

        ABSResourceBundle res1 = null;

        /**
         * @param parentFrame
         * @param message
         */
        public IssueGradeWOOptionPane(Frame parentFrame, String issuedGrade, String requestedGrade,
                String message, int optionSelected) {
            // Created non-modal and made modal just before setVisible. setVisible then blocks
            // until the dialog is disposed, which is why the layout and pack calls happen first.
            super(parentFrame, "", false);

            setTitle(res.getString("titleWarning"));

            // The radio group's values 1, 2 and 3 match the three options offered: issued grade,
            // requested grade and cancel.
            btnOption = new IssueGradeRBGroup().createABSRBBtnGroup();

            btnOk = new JABSOKButton(false);

            // OK stores the selected radio value and disposes the dialog, which lets the blocked
            // constructor return.
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setOption(btnOption.getSelectedValue());
                    dispose();
                }
            });

            lblMessage1 = new JLabel(message, JLabel.LEFT);

            Font fontBold = new Font(ABSSettings.getABSFontName(), Font.BOLD,
                    lblMessage1.getFont().getSize());
            lblMessage1.setFont(fontBold);

            lblMessage2 = new JLabel(res.getString("msgQuestionGrade"), JLabel.LEFT);

            lblMessage3 = new JLabel(ABSIconProvider.getInstance().getImageIcon(
                    "/obvatia/icons/Question.gif"));
            lblMessage3.setPreferredSize(new java.awt.Dimension(120, 40));

            lblIssuedGrade = new JLabel(issuedGrade, JLabel.LEFT);
            lblIssuedGrade.setFont(fontBold);
            lblReqGrade = new JLabel(requestedGrade, JLabel.LEFT);
            lblReqGrade.setFont(fontBold);

            getContentPane().setLayout(new BorderLayout());

            ABSGridBagPanel mainPanel = new ABSGridBagPanel();

            mainPanel.addComponent(lblMessage1, 1, 1, 4, 1);
            mainPanel.addComponent(lblMessage3, 2, 1, 1, 1);
            mainPanel.addComponent(lblMessage2, 2, 2, 3, 1);

            mainPanel.addComponent(btnOption.getRBButton(1), 3, 1, 2, 1);
            mainPanel.addComponent(lblIssuedGrade, 3, 3);
            mainPanel.addComponent(btnOption.getRBButton(2), 4, 1, 2, 1);
            mainPanel.addComponent(lblReqGrade, 4, 3);
            mainPanel.addComponent(btnOption.getRBButton(3), 5, 1, 2, 1);

            // Option 4 from the setting means the issued grade is fixed. It is shown as option 1
            // with the requested-grade choice disabled. The change to the parameter affects only
            // this dialog.
            if (optionSelected == 4) {
                optionSelected = 1;
                btnOption.getRBButton(2).setEnabled(false); // issued grade is "fixed"
                lblReqGrade.setEnabled(false);
            }

            btnOption.setSelectedValue(optionSelected);

            getContentPane().add(mainPanel, BorderLayout.NORTH);

            // add ok button
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

            buttonPanel.add(btnOk);

            getContentPane().add(buttonPanel, BorderLayout.CENTER);
            validate();
            pack();
            // Modal is set after pack so that setVisible below blocks until OK.
            setModal(true);

            // locate on the center
            setLocationRelativeTo(parentFrame);

            setVisible(true);
        }

        public void setOption(int option) {
            btnOption.setSelectedValue(option);
            this.option = option;
        }

        public int getOption() {

            // Reads the current radio selection each time it is called instead of trusting the
            // stored value.
            this.option = btnOption.getSelectedValue();
            return this.option;
        }
    }

    /**
     * Obtain current selected Work Order Line matching an scanned unique item
     * it will scan in two turn for matching workOrderLine:
     * First the rows with and quantity>0 (turn one = firstInteration) 
     * Second turn all rows will be scanned looking
     * for an exact match providing maximum score
     * 
     * @param parentPanel
     *            possible parent panel
     * @param scannedUI
     *            scanned unique item
     * @param linesTable
     *            orderlines table to search
     * @param uniquelyCodedLines
     *            if uniquely coded lines or not
     * @param isMatchWOLPhaseOutProduct
     * @param firstIteration -
     *            if is first iteration on table (=boolean)
     * @param checkOnlyActiveRows
     * @return a wrapper of type: selectedLine - WorkOrderLine if a matching row was found, -1 if no
     *         row found matching, or other negative values to indicate other situation that does
     *         not allow to get a match
     */
    protected SelectedWOLWrapper getMatchingWorkOrderLineIndex(JPanel parentPanel,
            UniqueItem scannedUI, JABSTablePanel linesTable, boolean uniquelyCodedLines,
            MyBoolean isMatchWOLPhaseOutProduct, boolean firstIteration, boolean checkOnlyActiveRows) {
        // Scores every row against the scanned item and then applies a chain of checks and
        // confirmations. The returned line index is one of: a row index, -1 for no match or a
        // refused lease item, -2 for a grade that is not accepted, -3 for a declined
        // unfinished-length question, -4 for a declined alternative size, -5 when the best line
        // has nothing left to do, and -11 for a refused COG sale. The out parameter
        // isMatchWOLPhaseOutProduct and the field isConversion report whether a product conversion
        // matched.
        ABSResourceBundle resPool = ABSResourceBundle.getBundle("IssuePoolItem_Res");
        ABSResourceBundle res2 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

        // The scanned item's grade may be null. Then uniqueItemPriority is -1, which skips the
        // grade refusal and treats the grade as unknown in the confirmation step.
        QualityGrade uniqueItemGrade = scannedUI.getUniqueItemFixedInfo().getQualityGrade();

        if (uniqueItemGrade != null) {
            originalQualityGrade = (QualityGrade) uniqueItemGrade.makeCopy();
        }

        int uniqueItemPriority = (uniqueItemGrade != null) ? uniqueItemGrade.getPriority() : -1;
        // -1 until a row qualifies. If it is still -1 at the end and no later check refuses, the
        // caller receives -1 with a null line.
        int selectedRow = -1;
        WorkOrderLine selectedWOL = null;

        // Collection of matching per row
        ArrayList<MyWolMatching> wolMatchingList = new ArrayList<MyWolMatching>();

        ArrayList alternativeSizes = new ArrayList();
        SizeDefinition alternativeSizeFound = null;

        List<WorkOrderLine> tableDataArray = linesTable.getTableModel().getDataArray();
        // When checkOnlyActiveRows is set, only lines whose to-do quantity is zero or less are
        // kept. Every row index computed afterwards, including the returned one, then refers to
        // this filtered list, not to the table model.
        if (checkOnlyActiveRows) {
            tableDataArray = tableDataArray.stream()
                    .filter(wol -> wol.getQuantityTODO() <= 0)
                    .collect(Collectors.toList());
        }

        int crtRow = 0;

        // Product conversions for the scanned product and size, keyed by product ID with a size ID
        // as value, as the check inside the loop reads them. It stays empty without a customer or
        // when the lookup fails, and then no row can match by conversion.
        HashMap<Long, Long> hm = new HashMap<Long, Long>();

        if (customer != null) {
            try {
                hm = ProxyAppServer
                        .getInstance()
                        .getProductMgr()
                        .getAllProductConversionForScannedUI(customer.getID(),
                                scannedUI.getProduct().getID(), scannedUI.getSizeDefinition().getID(),
                                (wearerInventory != null) ? wearerInventory.getID() : -1);
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "");
            }
        }
        // Each row adds exactly one entry to wolMatchingList, including skipped rows, so list
        // position n always describes row n when rows are compared later.
        while (crtRow < tableDataArray.size()) {
            WorkOrderLine crtWOL = tableDataArray.get(crtRow);

            // Skip processing if match will never happen for this step
            if ((firstIteration && crtWOL.getQuantityTODO() <= 0)
                    || (!firstIteration && crtWOL.getQuantityTODO() > 0)) {
                // The first pass considers only lines with something left to do. The second pass
                // (firstIteration false) considers only the rest. The same row is never scored in
                // both passes of one scan.
                wolMatchingList.add(new MyWolMatching()); // put zeros so it is not selected
                crtRow++;
                continue;
            }

            // check matching field:
            MyWolMatching.Product myMatchingProduct = MyWolMatching.Product.INEXACT;
            // Reset per row so a conversion found on an earlier row does not mark this one.
            isMatchWOLPhaseOutProduct.setValue(false);
            if (crtWOL.getProduct().equals(scannedUI.getProduct())) {
                // PRODUCT MATCHES EXACTLY - ignore possible different product conversion if
                // exists a conversion
                myMatchingProduct = MyWolMatching.Product.EXACT;
            } else {
                // PRODUCTS DIFFERENT - check product conversion
                try {
                    if ((customer != null) && (crtWOL.getProduct() != null)
                            && (crtWOL.getSizeDefinition() != null) && (scannedUI.getProduct() != null)
                            && (scannedUI.getSizeDefinition() != null)) {

                        // A row whose product differs still matches by conversion when the size
                        // the map holds for its product equals the row's own size. With no map
                        // entry, hm.get returns null and the equals gives false.
                        isMatchWOLPhaseOutProduct.setValue(Long.valueOf(
                                crtWOL.getSizeDefinition().getID()).equals(hm.get(crtWOL.getProduct()
                                .getID())));
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "");
                }
                // Overwritten for every row whose product differs, and recomputed for the chosen
                // line at the end of the method, so only that final value matters to callers.
                isConversion = isMatchWOLPhaseOutProduct.getValue();

                if (isMatchWOLPhaseOutProduct.getValue()) {
                    myMatchingProduct = MyWolMatching.Product.CONVERSION;
                }

            }

            MyWolMatching.SizeDefinition myMatchingSizeDefinition = MyWolMatching.SizeDefinition.INEXACT;
            // An unfinished-length scanned size matches a row whose size has that exact size as
            // its unfinished size. Any other scanned size must equal the row's size.
            boolean isMatchWOLSize = (scannedUI.getSizeDefinition().isUnfinishedLength() && (crtWOL
                    .getSizeDefinition().getUnfinishedSizeDefinition() != null) && (scannedUI
                    .getSizeDefinition().equals(crtWOL.getSizeDefinition()
                    .getUnfinishedSizeDefinition())))
                    || (!scannedUI.getSizeDefinition().isUnfinishedLength() && (crtWOL
                            .getSizeDefinition().equals(scannedUI.getSizeDefinition())));

            // The labeled block lets the search leave as soon as an alternative size matches.
            // Without a match the size score stays INEXACT and the row cannot win.
            loop: if (!isMatchWOLSize) {
                try {
                    // The alternative sizes of each non-matching row are fetched from the server.
                    // A failed fetch keeps the previous row's list, which is only logged.
                    alternativeSizes = ProxyAppServer.getInstance().getProductMgr()
                            .getAllAlternativeSizesForProductSize(
                                    crtWOL.getSizeDefinition().getID(), crtWOL.getProduct().getID());
                } catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "");
                }

                Iterator itAlt = alternativeSizes.iterator();
                while (itAlt.hasNext()) {
                    SizeDefinition sd = (SizeDefinition) itAlt.next();
                    if (sd.getID() == scannedUI.getSizeDefinition().getID()) {
                        myMatchingSizeDefinition = MyWolMatching.SizeDefinition.ALTERNATIVE;
                        break loop;
                    }
                }
            } else {
                myMatchingSizeDefinition = MyWolMatching.SizeDefinition.EXACT;
            }

            // check requested grade if sizes match
            MyWolMatching.QualityGrade myMatchingQualityGrade = MyWolMatching.QualityGrade.INEXACT; // zero
                                                                                                    // score
            if (crtWOL.getRequestedGrade().equals(uniqueItemGrade)) {
                // Only an equal requested grade scores. A scanned item without a grade never
                // scores here, because no requested grade equals null.
                myMatchingQualityGrade = MyWolMatching.QualityGrade.EXACT; // max score
            }

            // save matching fields found on current row
            MyWolMatching currWolMatching = new MyWolMatching(myMatchingProduct,
                    myMatchingSizeDefinition, myMatchingQualityGrade, crtWOL.getQuantityTODO());

            // Added after scoring so its position equals crtRow and the comparison below can look
            // up the current winner by index.
            wolMatchingList.add(currWolMatching);

            // check if current row fulfills all matches
            // to be considered has max matching score, check that has some score assigned in
            // product and size definition

            if (((crtWOL.isCodeUniquely() || (!uniquelyCodedLines)) && (!MyWolMatching.Product.INEXACT
                    .equals(currWolMatching.product))) && ((!MyWolMatching.SizeDefinition.INEXACT
                    .equals(currWolMatching.sizeDefinition)))) {
                // A row can win only when it is uniquely coded (if uniquely coded lines are
                // required) and has some product and size score. A later row replaces the winner
                // only with a strictly higher score, so on a tie the earlier row stays.
                if (selectedRow == -1) { // choose if no row was selected
                    selectedRow = crtRow;
                } else if (currWolMatching.compareTo(wolMatchingList.get(selectedRow)) > 0) {
                    // check if current row has higher score than previous selected row
                    selectedRow = crtRow;
                }
            }

            crtRow++;
        }

        if (selectedRow != -1) {
            // The winner of the second pass always has nothing left to do, so that pass returns -5
            // here and the caller decides how to go on.
            if (wolMatchingList.get(selectedRow).quantityTodo <= 0) {
                return new SelectedWOLWrapper(-5, null); // stop wrong results
            }
            selectedWOL = tableDataArray.get(selectedRow);

            // check and confirm only if the grade is exact or unknown
            MyWolMatching selectedWolMatching = wolMatchingList.get(selectedRow);
            // Confirmation questions are asked here only when the grade is unknown or matches
            // exactly. Other cases go to the closest-grade search below.
            if (uniqueItemPriority == -1
                    || selectedWolMatching.qualityGrade == MyWolMatching.QualityGrade.EXACT) {

                if (selectedWolMatching.sizeDefinition == MyWolMatching.SizeDefinition.ALTERNATIVE) {
                    // An alternative size is confirmed with the user. Yes accepts the row at once
                    // and skips every later check, because OK_OPTION and YES_OPTION are both 0. No
                    // returns -4.
                    int option = JOptionPane.showConfirmDialog(this, res
                            .getString("msgAlternative1")
                            + " "
                            + scannedUI.getSizeDefinition().getCode()
                            + ", "
                            + res.getString("msgAlternative2")
                            + " "
                            + selectedWOL.getSizeDefinition().getCode() + res.getString("KEY"), res
                            .getString("Confirmation"), JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.OK_OPTION) {
                        panelAssignIDCode.showNormalPanel();
                        return new SelectedWOLWrapper(selectedRow, selectedWOL); // work order line
                    } else {
                        return new SelectedWOLWrapper(-4, null);
                    }
                } else if (scannedUI.getSizeDefinition().isUnfinishedLength()) {
                    // Unfinished length: Yes returns the row at once. No does not return here; the
                    // method continues and asks the same question again further down, where No
                    // then gives -3.
                    String message1 = (selectedWOL.getSizeDefinition().getLength() != null) ? (res2
                            .getString("Unfinished_length")
                            + " " + selectedWOL.getSizeDefinition().getLength())
                            : res2.getString("Unfinished_length1");
                    int option = JOptionPane.showConfirmDialog(this, message1 + res2.getString("KEY"),
                            res2.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.OK_OPTION) {
                        return new SelectedWOLWrapper(selectedRow, selectedWOL); // work order line
                    }
                }
            }

            // get the row whose requested grade is closest to the unique item grade

            if (selectedWolMatching.qualityGrade != MyWolMatching.QualityGrade.EXACT) {
                // Without an exact grade, every row is compared with the winner so far. A row
                // takes over when it has to-do quantity and the winner has none, when it matches
                // the item's grade and the winner does not, or when neither matches and its
                // priority is closer to the item's. On equal distance the lower priority number
                // wins. For an item of priority 2 and a winner of priority 4, a row of priority 1
                // or 3 takes over. Between 1 and 3, row 1 is kept. The row must still pass the
                // product, size and coding rules.
                for (crtRow = 0; crtRow < tableDataArray.size(); crtRow++) {
                    WorkOrderLine crtWOL = tableDataArray.get(crtRow);
                    int crtPriority = crtWOL.getRequestedGrade().getPriority();
                    int selectedPriority = selectedWOL.getRequestedGrade().getPriority();
                    if (((crtWOL.getQuantityTODO() > 0) && (selectedWOL.getQuantityTODO() <= 0))
                            || ((uniqueItemGrade != null)
                                    && crtWOL.getRequestedGrade().equals(uniqueItemGrade) && (!selectedWOL
                                    .getRequestedGrade().equals(uniqueItemGrade)))
                            || ((!crtWOL.getRequestedGrade().equals(uniqueItemGrade))
                                    && (!selectedWOL.getRequestedGrade().equals(uniqueItemGrade)) && ((Math
                                    .abs(crtPriority - uniqueItemPriority)) < (Math
                                    .abs(selectedPriority - uniqueItemPriority))))
                            || ((!crtWOL.getRequestedGrade().equals(uniqueItemGrade))
                                    && (!selectedWOL.getRequestedGrade().equals(uniqueItemGrade))
                                    && ((Math.abs(crtPriority - uniqueItemPriority)) == (Math
                                    .abs(selectedPriority - uniqueItemPriority))) && (crtPriority < selectedPriority))) {
                        // The same eligibility rule as in the scoring loop, using the scores
                        // stored for that row.
                        if (((crtWOL.isCodeUniquely()) || (!uniquelyCodedLines))
                                && (!MyWolMatching.Product.INEXACT.equals(wolMatchingList
                                        .get(crtRow).product))
                                && (!MyWolMatching.SizeDefinition.INEXACT
                                        .equals(wolMatchingList.get(crtRow).sizeDefinition))) {
                            selectedRow = crtRow;
                            selectedWOL = crtWOL;
                        }
                    }
                }
            }

        }

        // Check that is possible to issue
        if ((uniqueItemGrade != null) && (selectedWOL != null)) {
            // The price-list entry is looked up for the chosen line on the current delivery date.
            // Any exception here returns -1 with no line.
            try {
                ProductListPerCustomer thisPLPC = ProxyAppServer
                        .getInstance()
                        .getScanMgr()
                        .getProductListPerCustomer(customer.getID(),
                                selectedWOL.getProduct().getID(),
                                selectedWOL.getSizeDefinition().getID(),
                                selectedWOL.getFinishingMethod().getID(),
                                ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));

                // A lease garment (with lease weeks) cannot be issued on a line whose billing
                // method is not 5. This check reads the form's ui field, not the scannedUI
                // parameter.
                if ((thisPLPC != null)
                        && (thisPLPC.getBillingMethod() != 5)
                        && (ui.getLeaseWeeks() != null)) {
                    panelAssignIDCode.showErrorPanel();
                    JOptionPane.showMessageDialog(parentPanel,
                            res.getString("msgGarment_NOT_Accepted") + "\n"
                                    + res.getString("msg_nGarment_is_related3"),
                            res.getString("msgError2"), JOptionPane.ERROR_MESSAGE);
                    panelAssignIDCode.showNormalPanel();
                    return new SelectedWOLWrapper(-1, selectedWOL);
                }

                // COG issue
                if (!direct) {
                    // An automatic-sales entry, or a reason code with inventory trigger 9, would
                    // sell the item. For a customer-owned item, allowCOGSales then decides: 0
                    // refuses with -11, 1 asks and a No answer refuses with -11, and other values
                    // continue without a question.
                    final ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
                    if ((((thisPLPC != null) && thisPLPC.isAutomaticSales()) || ((reasonCode != null) && reasonCode
                            .getInventoryTrigger() == 9))
                            && (ui != null) && ui.isCustomerOwned()) {
                        if (allowCOGSales == 0) {
                            panelAssignIDCode.showErrorPanel();
                            JOptionPane.showMessageDialog(this, res.getString("msgErrSoldTwice"),
                                    res.getString("msgError2"), JOptionPane.ERROR_MESSAGE);
                            panelAssignIDCode.showNormalPanel();
                            return new SelectedWOLWrapper(-11, selectedWOL);
                        } else if (allowCOGSales == 1) {
                            panelAssignIDCode.showErrorPanel();
                            if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this,
                                    res.getString("msgCOGSoldTwice"), res.getString("msgQuestion"),
                                    JOptionPane.YES_NO_OPTION)) {
                                panelAssignIDCode.showNormalPanel();
                                return new SelectedWOLWrapper(-11, selectedWOL);
                            } else {
                                panelAssignIDCode.showNormalPanel();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "");
                return new SelectedWOLWrapper(-1, null);
            }
        }

        // The grade handling starts from the setting for every scan. The dialog below may change
        // it for this scan only.
        this.optionSelected = this.updateGradeUponIssue;

        if (selectedWOL != null) {
            int selectedPriority = selectedWOL.getRequestedGrade().getPriority();
            QualityGrade selectedGrade = selectedWOL.getRequestedGrade();

            // A visible, selected grade combo overrides the line's requested grade for the
            // comparisons and messages that follow.
            if (cmbQualityGrade != null && cmbQualityGrade.isVisible()
                    && cmbQualityGrade.getSelectedItem() != null) {
                selectedPriority = ((QualityGrade) cmbQualityGrade.getSelectedItem())
                        .getPriority();
                selectedGrade = (QualityGrade) cmbQualityGrade.getSelectedItem();
            }

            // Readable grade names for the messages: the description in the current language, else
            // the code, else an empty string when the item has no grade.
            String qualityGradeScanned = (uniqueItemGrade == null) ? ""
                    : (scannedUI.getUniqueItemFixedInfo().getQualityGrade()
                    .getDescription(ABSSettings.getCurrentLanguage()) != null) ? scannedUI
                    .getUniqueItemFixedInfo().getQualityGrade()
                    .getDescription(ABSSettings.getCurrentLanguage()).getDescription() : scannedUI
                    .getUniqueItemFixedInfo().getQualityGrade().getCode();

            String qualityGradeSelected = (selectedGrade.getDescription(ABSSettings
                    .getCurrentLanguage()) != null) ? selectedGrade.getDescription(
                    ABSSettings.getCurrentLanguage()).getDescription() : selectedGrade.getCode();

            // Hard refusal (-2) on any difference when the setting is 3 and not the default. With
            // setting 4 the refusal applies only when the item's priority number is higher than
            // the requested one.
            if (uniqueItemPriority != selectedPriority) {
                if (((!isDefaultUpdateGradeUponIssue) && (updateGradeUponIssue == 3))
                        || ((updateGradeUponIssue == 4) && (uniqueItemPriority > selectedPriority))) {
                    JOptionPane.showMessageDialog(this,
                            res2.getString("msgCannotIssue1") + " \"" + qualityGradeScanned + "\" "
                                    + res2.getString("msgCannotIssue2") + " \"" + qualityGradeSelected
                                    + "\"", res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return new SelectedWOLWrapper(-2, null);
                }
            }

            // 9 is kept when the reservation lookup fails. The failure is only logged.
            int highestPriorityReserved = 9;

            try {
                highestPriorityReserved = ProxyAppServer.getInstance().getStockRoomMgr()
                        .getHighestPriorityReserved(selectedWOL.getID());
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "Issue");

            }
            // Reached when reservations hold a higher priority number than the item, or when the
            // item's number is higher than the requested one. With the default setting the user
            // chooses in IssueGradeWOOptionPane: the message calls the item lower when its number
            // is higher, higher when lower, and the option for cancel returns -2.
            if ((highestPriorityReserved > uniqueItemPriority)
                    || (uniqueItemPriority > selectedPriority)) {
                if (isDefaultUpdateGradeUponIssue) {
                    String strLH = "";
                    if (uniqueItemPriority > selectedPriority) {
                        strLH = resPool.getString("msglower");
                    }
                    if (uniqueItemPriority < selectedPriority) {
                        strLH = resPool.getString("msghigher");
                    }

                    String message = res2.getString("msgGrade_of_item") + " \"" + qualityGradeScanned
                            + "\" " + res2.getString("msgIs") + " " + strLH + " "
                            + res2.getString("msgthan_requested_grade") + " \"" + qualityGradeSelected
                            + "\" ";
                    IssueGradeWOOptionPane chooseActionForm = new IssueGradeWOOptionPane(
                            getParentFrame(), qualityGradeScanned, qualityGradeSelected, message,
                            this.optionSelected);
                    this.optionSelected = chooseActionForm.getOption();
                    /* 3- Cancel */
                    if (this.optionSelected == 3) {
                        return new SelectedWOLWrapper(-2, null);
                    }
                }
                // Unless the setting is 4, a reservation grade different from the item's must also
                // be confirmed. A No answer returns -2.
                if (((updateGradeUponIssue != 4)
                        && (highestPriorityReserved != uniqueItemPriority) && 0 != JOptionPane
                        .showConfirmDialog(this, res2.getString("msgGarment_NOT_Accepted4"),
                                res.getString("Warning"), JOptionPane.YES_NO_OPTION))) {
                    return new SelectedWOLWrapper(-2, null);
                }
                // Option 2 copies the requested grade onto the scanned item's fixed info, but only
                // when the item's priority number is higher than the requested one.
                if ((uniqueItemPriority > selectedPriority)
                        && (this.optionSelected == 2)) {
                    scannedUI.getUniqueItemFixedInfo().setQualityGrade(selectedGrade);

                }
            }
        }

        // Check for an alternative size of the selected WOL matching the scanned size
        if (selectedWOL == null) {
            // The alternative-size question is asked a second time against the selected line, here
            // using the form's ui rather than scannedUI. With no line the list is empty and
            // nothing is asked.
            alternativeSizes = new ArrayList();
        } else {
            try {
                alternativeSizes = ProxyAppServer
                        .getInstance()
                        .getProductMgr()
                        .getAllAlternativeSizesForProductSize(selectedWOL.getSizeDefinition().getID(),
                                selectedWOL.getProduct().getID());
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "");
            }
        }
        Iterator itAlt = alternativeSizes.iterator();
        alternativeSizeFound = null;
        while (itAlt.hasNext()) {
            SizeDefinition sd = (SizeDefinition) itAlt.next();
            if (sd.getID() == ui.getSizeDefinition().getID()) {
                alternativeSizeFound = sd;
                break;
            }
        }
        if ((selectedWOL != null) && (alternativeSizeFound != null)) {

            // A line with nothing left to do returns -5 before any question is asked.
            if (selectedWOL.getQuantityTODO() <= 0) {
                return new SelectedWOLWrapper(-5, selectedWOL); // stop wrong results
            }
            // A declined alternative size returns -4 with the line attached, so the caller stops
            // without a message.
            int option = JOptionPane.showConfirmDialog(this, res.getString("msgAlternative1") + " "
                    + alternativeSizeFound.getCode() + ", " + res.getString("msgAlternative2") + " "
                    + selectedWOL.getSizeDefinition().getCode() + res.getString("KEY"),
                    res.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
            if (option != JOptionPane.OK_OPTION) {
                return new SelectedWOLWrapper(-4, selectedWOL);
            }
        }
        // Any unfinished-length item is confirmed against the line's length. The fallback text is
        // used when the line's size has no length, and No returns -3.
        if ((selectedWOL != null) && scannedUI.getSizeDefinition().isUnfinishedLength()) {
            String message1 = (selectedWOL.getSizeDefinition().getLength() != null) ? (res2
                    .getString("Unfinished_length")
                    + " " + selectedWOL.getSizeDefinition().getLength())
                    : res2.getString("Unfinished_length1");
            int option = JOptionPane.showConfirmDialog(this, message1 + res2.getString("KEY"),
                    res2.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
            if (option != JOptionPane.OK_OPTION) {
                return new SelectedWOLWrapper(-3, selectedWOL);
            }

        }

        try {
            // The conversion flag is recomputed from the server for the final pair of line and
            // scanned item, replacing the per-row value. A failed call leaves the earlier value.
            if ((customer != null) && (selectedWOL != null) && (selectedWOL.getProduct() != null)
                    && (selectedWOL.getSizeDefinition() != null) && (scannedUI.getProduct() != null)
                    && (scannedUI.getSizeDefinition() != null)) {
                isMatchWOLPhaseOutProduct.setValue(ProxyAppServer
                        .getInstance()
                        .getProductMgr()
                        .existsProductConversionForWearerInvProductAndSizeDef(
                                customer.getID(),
                                selectedWOL.getProduct().getID(),
                                scannedUI.getProduct().getID(),
                                selectedWOL.getSizeDefinition().getID(),
                                scannedUI.getSizeDefinition().getID(),
                                (wearerInventory != null) ? wearerInventory.getID() : -1));
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "");
        }
        isConversion = isMatchWOLPhaseOutProduct.getValue();

        // Reached also when nothing matched. The caller then receives -1 with a null line and
        // tries its second pass.
        return new SelectedWOLWrapper(selectedRow, selectedWOL);

    }

    /**
     * look for one item of current row dataArray matching a scanned to use that row for processing
     * scanned items. All rows in dataArray will be scanned looking for and exact match (providing
     * maximum score)
     * 
     * @param scannedUniqueItem
     *            unique item that will be looked for a match with dataArray rows
     * @return true if current dataArray can be used, and selectedRow property set, or false.
     */
    private boolean selectMatchingWorkOrderLine(UniqueItem scannedUniqueItem) {
        // Scans every line, not only the active ones, on the first try.
        return selectMatchingWorkOrderLine(scannedUniqueItem, false);
    }

    /**
     * look for one item of current row dataArray matching a scanned to use that row for processing
     * scanned items. All rows in dataArray will be scanned looking for and exact match (providing
     * maximum score)
     * 
     * @param scannedUniqueItem
     *            unique item that will be looked for a match with dataArray rows
     * @param checkOnlyActiveRows
     *            - if true the WO lines are filtered on their quantity to do before matching
     * @return true if current dataArray can be used, and selectedRow property set, or false.
     */
    private boolean selectMatchingWorkOrderLine(UniqueItem scannedUniqueItem, boolean checkOnlyActiveRows) {
        // Cleared before matching so an earlier scan's substitution does not carry over when this
        // scan matches directly.
        substitute = false;
        MyBoolean matchWOLPhaseOutProduct = new MyBoolean();
        try {
            // First pass: lines that still have something to do, uniquely coded lines only.
            SelectedWOLWrapper selectedRowWrapper = getMatchingWorkOrderLineIndex(this,
                    scannedUniqueItem, tablePanel, true, matchWOLPhaseOutProduct, true, checkOnlyActiveRows);
            
            WorkOrderLine wol = selectedRowWrapper.getCurrentWOL();

            // obtain the currently selected row
            int selectedRow = selectedRowWrapper.getCurrentLine();
            System.out.println("1. selROw=" + tablePanel.getTable().getSelectedRow());
            // we found a row where ui matches wol
            if (selectedRow >= 0) {

                // Selecting the row makes the table load that line into the details. When the
                // selected object is not the matched line (for example because the view order
                // differs), the matching runs once more against the new selection.
                tablePanel.setSelectedModelIndex(selectedRow);
                System.out.println("2. selROw=" + tablePanel.getTable().getSelectedRow());

                // if the matched line is not the selected row, recalculate
                if ((wol == null) || (!wol.equals(tablePanel.getSelectedObject()))) {

                    // warning: this call moves the table selection!!!
                    selectedRowWrapper = getMatchingWorkOrderLineIndex(this, scannedUniqueItem,
                            tablePanel, true, matchWOLPhaseOutProduct, true, checkOnlyActiveRows);
                    selectedRow = selectedRowWrapper.getCurrentLine();
                }

                // The local variable shadows the field of the same name. It is read only for the
                // reason code used in the substitution check.
                WorkOrderLine crtWorkOrderLine = (WorkOrderLine) tablePanel.getTableModel()
                        .getDataArray().get(selectedRow);
                // The row is usable only when mapObjectToItemDetails found a price-list entry and
                // a wearer inventory for it. Otherwise false is returned without a message.
                // Scanned product, size and grade become the substitute when direct substitution
                // is allowed or a conversion matched.
                if ((productListPerCustomer != null) && (wearerInventory != null)) {
                    // set substitute product & size even if the product & size does
                    // not match if allowSubstitute is enabled
                    if (((allowSubstitute && direct && ((btnSubstitute.isEnabled()) || (canMakeSubstitute(
                            crtWorkOrderLine.getReasonCode(), false)))) || matchWOLPhaseOutProduct
                            .getValue())) {
                        substituteProduct = new SubstituteProduct();
                        substituteProduct.setProduct(ui.getProduct());
                        substituteSize = new SubstituteSize();
                        substituteSize.setSize(ui.getSizeDefinition());
                        substituteSize
                                .setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
                        substitute = true;
                    }
                    return true;
                }
                return false;
            } else if ((selectedRow == -4) || (selectedRow == -2)) {
                // selection already checked: -4 alternative size rejected, -2 grade not accepted
                return false;
            } else { // check another time for the not quantityTodo>0 rows
                // A first pass without a usable row (-1, -3, -5 or -11) leads to a second pass
                // over lines with nothing left to do. Refusals already answered by the user (-4
                // and -2) end without another question.
                selectedRowWrapper = getMatchingWorkOrderLineIndex(this, scannedUniqueItem,
                        tablePanel, true, matchWOLPhaseOutProduct, false, checkOnlyActiveRows);

                selectedRow = selectedRowWrapper.getCurrentLine();
                if (selectedRow >= 0) {

                    tablePanel.setSelectedModelIndex(selectedRow);
                    WorkOrderLine crtWorkOrderLine = (WorkOrderLine) tablePanel.getTableModel()
                            .getDataArray().get(selectedRow);
                    if ((productListPerCustomer != null) && (wearerInventory != null)) {
                        // set substitute product & size even if the product & size
                        // does not match if allowSubstitute is enabled
                        if (((allowSubstitute && direct && ((btnSubstitute.isEnabled()) || (canMakeSubstitute(
                                crtWorkOrderLine.getReasonCode(), false)))) || matchWOLPhaseOutProduct
                                .getValue())) {
                            substituteProduct = new SubstituteProduct();
                            substituteProduct.setProduct(ui.getProduct());
                            substituteSize = new SubstituteSize();
                            substituteSize.setSize(ui.getSizeDefinition());
                            substituteSize.setQualityGrade(ui.getUniqueItemFixedInfo()
                                    .getQualityGrade());
                            substitute = true;
                        }
                        return true;
                    }
                    return false;

                } else if ((selectedRow == -4) || (selectedRow == -2)) {
                    // selection already checked: -4 alternative size rejected, -2 grade not
                    // accepted
                    return false;
                } else if (selectedRow == -5 && !checkOnlyActiveRows && !((WorkOrderLinesToIssueTable) tablePanel).isSelectOnlyActive()) {
                    // try one more time on the filtered rows
                    boolean resultFromSecondCall = selectMatchingWorkOrderLine(scannedUniqueItem, true);
                    // resultFromSecondCall comes from one retry limited to lines whose to-do
                    // quantity is zero or less. That retry runs with checkOnlyActiveRows set and
                    // cannot recurse again. If it fails, the user is warned and the scan is
                    // dropped.
                    if (!resultFromSecondCall) {
                        JOptionPane.showMessageDialog(getParentFrame(),
                                res.getString("Work_order_line_is"), res.getString("msgWarning"),
                                JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    return true;
                } else { // A scanned product and size must be set as substitute
                    // A scan with no matching line can still be issued as a substitute when
                    // substitution is allowed and the issue is direct, the substitute button is
                    // enabled, the reason code permits it, or the button shows the red highlight.
                    // The scanned product, size and grade are then copied into the substitute
                    // fields.
                    if (allowSubstitute
                            && (direct || (btnSubstitute.isEnabled())
                                    || (canMakeSubstitute(crtWorkOrderLine.getReasonCode(), false)) || btnSubstitute
                                    .getBackground() == ABSStyleProperties.NEW_RED_COLOR)) {

                        substituteProduct = new SubstituteProduct();
                        substituteProduct.setProduct(ui.getProduct());
                        substituteSize = new SubstituteSize();
                        substituteSize.setSize(ui.getSizeDefinition());
                        substituteSize.setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
                        substitute = true;
                        return true;
                    }
                    // -11 means the COG sale was already refused with its own message, so no
                    // second error is shown.
                    if (selectedRow == -11) {
                        return false;
                    }

                    // The error panel stays visible only while the modal message is open, then the
                    // normal panel returns.
                    panelAssignIDCode.showErrorPanel();
                    JOptionPane.showMessageDialog(this,
                            res.getString("msgGarment_NOT_Accepted3") + " "
                                    + ui.getProduct().getCode() + " "
                                    + (ui.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null ? ui
                                            .getProduct().getDescription(ABSSettings.getCurrentLanguage())
                                            .getDescription() : "") + " " + res.getString("msgSize")
                                    + " " + scannedUniqueItem.getSizeDefinition().getCode() + ".\n"
                                    + res.getString("msgScanCancelled"), res.getString("msgError1"),
                            JOptionPane.ERROR_MESSAGE);

                    panelAssignIDCode.showNormalPanel();
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception rejects the scan after it has been reported.
            ExceptionHandler.handle(e);
            return false;
        }
    }

    /**
     * Simple boolean wrapper class, to use an object of this type as parameter by reference
     * variable.
     */
    private class MyBoolean {
        /**
         * Lets getMatchingWorkOrderLineIndex report the conversion result back to its caller
         * across both matching passes.
         */
        boolean value = false;

        public void setValue(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return this.value;
        }

    }

    /**
     * Obtains the default start rent date
     */
    protected java.sql.Date getDefaultStartDateRent() {
        java.sql.Date defaultStartDateRent;
        // The rent rule applies only when determineStartRent is set and the order has a start rent
        // date. With determineStartRent 2 the line's own date comes first; otherwise options 2 and
        // 3 start today and other options use the order's date.
        if (determineStartRent != 0
                && crtWorkOrder.getStartRentDate() != null) {
            if ((determineStartRent == 1)
                    && (crtWorkOrder.getStartRentDate() == null)) {
                if ((crtWorkOrderLine != null) && (crtWorkOrderLine.getStartRentDate() != null)) {
                    defaultStartDateRent = crtWorkOrderLine.getStartRentDate();
                } else {
                    defaultStartDateRent = null;
                }
            } else if (determineStartRent == 2) {
                if ((crtWorkOrderLine != null) && (crtWorkOrderLine.getStartRentDate() != null)) {
                    defaultStartDateRent = crtWorkOrderLine.getStartRentDate();
                } else {
                    if ((cmbStartRent.getSelectedOption() == 2)
                            || (cmbStartRent.getSelectedOption() == 3)) {
                        defaultStartDateRent = new java.sql.Date(System.currentTimeMillis());
                    } else {
                        defaultStartDateRent = crtWorkOrder.getStartRentDate();
                    }
                }
            } else {
                // Other non-zero modes ignore the line's date. For example, with mode 1 and option
                // 2 selected the result is today, and with option 1 it is the order's date.
                if ((cmbStartRent.getSelectedOption() == 2)
                        || (cmbStartRent.getSelectedOption() == 3)) {
                    defaultStartDateRent = new java.sql.Date(System.currentTimeMillis());
                } else {
                    defaultStartDateRent = crtWorkOrder.getStartRentDate();
                }
            }
        } else if ((crtWorkOrderLine != null) && (crtWorkOrderLine.getStartRentDate() != null)) {
            // Without the order rule, the line's own start date is used. If there is none, option
            // 1 starts today and any other option leaves the date empty.
            defaultStartDateRent = crtWorkOrderLine.getStartRentDate();
        } else if (cmbStartRent.getSelectedOption() == 1) {
            defaultStartDateRent = new java.sql.Date(System.currentTimeMillis());
        } else {
            defaultStartDateRent = null;
        }
        return defaultStartDateRent;
    }

    protected boolean doValidateQuantity(long quantity) {
        // Checks run in this order, and the first refusal stops the rest, before the superclass
        // check runs: zero quantity, no line, PO over-receipt, nothing left to do, garment budget,
        // over-issue, passive stock, reservation.
        if (quantity == 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgQuantity_should_be_at"),
                    res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (crtWorkOrderLine == null) {
            JOptionPane.showMessageDialog(this, res.getString("msgNo_row_selected_"),
                    res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // From PO receipt of an external PO, the open PO quantity is ordered minus cancelled minus
        // received. For 10 ordered, 2 cancelled and 5 received it is 3, so entering 4 needs a
        // confirmation.
        if (calledFromReceiveItemsFromPO
                && (crtWorkOrderLine.getPurchaseOrderLine() != null)
                && (((crtWorkOrderLine.getPurchaseOrderLine().getQuantityOrdered()
                        - crtWorkOrderLine.getPurchaseOrderLine().getQuantityCancelled() - crtWorkOrderLine
                        .getPurchaseOrderLine().getQuantityReceived()) < quantity) && isExternalPO())) {

            if (0 != JOptionPane.showConfirmDialog(this, res.getString("msgOverReceivingPO") + "\n"
                    + res.getString("msg_nAre_you_sure_you"), res.getString("msgWarning"),
                    JOptionPane.YES_NO_OPTION)) {
                return false;
            }
        }

        // A line with nothing left to do needs an explicit Yes. That confirmation covers
        // over-issuing, so the checks below skip lines whose to-do quantity is zero.
        if ((crtWorkOrderLine.getQuantityTODO() <= 0)
                && (0 != JOptionPane.showConfirmDialog(this, res.getString("msgWork_orderline")
                        + "\n" + res.getString("msg_nAre_you_sure_you"), res
                        .getString("msgWarning"), JOptionPane.YES_NO_OPTION))) {
            return false;
        }

        // Negative to-do quantities count as 0. With 2 to do and 3 entered, the budget and
        // over-issue checks apply. With 0 to do they do not.
        long toDoQty = Math.max(0, crtWorkOrderLine.getQuantityTODO());
        if (moduleWearerGarmentBudget && toDoQty < quantity && toDoQty > 0) {
            // A failed customer lookup leaves poNew null, which skips the budget refusal.
            PersistentObject poNew = null;
            try {
                poNew = ProxyAppServer.getInstance().getCustomerMgr()
                        .getCustomerMinimalInfo(customer.getID());
            } catch (Exception e) {
            }
            if (poNew != null && ((Customer) poNew).isWearerGarmentsBudget()) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoMoreIssue"),
                        res.getString("msgError2"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Over-issue on a line that still has to-do quantity is refused unless
        // ALLOWISSUEMORETHANREQUEST is set, and even then it must be confirmed.
        if ((toDoQty < quantity) && (toDoQty > 0)) {
            if (!this.allowIssueMoreThanRequest) {
                JOptionPane.showMessageDialog(this, res.getString("msgQuantityTooLarge"),
                        res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
                return false;
            } else {
                if (0 != (JOptionPane.showConfirmDialog(this, res.getString("msgThe_EnteredQty"),
                        res.getString("msgWarning"), JOptionPane.YES_NO_OPTION))) {
                    return false;
                }
            }
        }

        // Non-direct issue of a passive-stock product from normal stock must find enough
        // non-unique quantity on stock. PO receipt and lines linked to a pick list skip this
        // check.
        if (!direct
                && crtWorkOrderLine.getProduct().isRecordPassiveStock()
                && (btnGroupFromStock.getSelectedValue() == 1)
                && !calledFromReceiveItemsFromPO
                && !isWorkOrderLineLinkedToPickList
                && !isNUQtyEnoughOnStock(quantity)) {
            return false;
        }
        // Non-direct issue of a passive-stock product must also have a reservation for the line.
        // Substitutes and work-order picking skip this check.
        if (!direct
                && crtWorkOrderLine.getProduct().isRecordPassiveStock()
                && !substitute
                && !bIsUseWorkOrderPicking
                && !JIssuePoolItem.existsWorkOrderlineReservation(this,
                        crtWorkOrderLine.getID())) {
            return false;
        }

        return super.doValidateQuantity(quantity);

    }

    protected boolean validateObject() {
        // The superclass validation comes first. Then a price-list entry and a wearer inventory
        // are both required.
        boolean validate = super.validateObject();

        if (!validate) {
            return false;
        }

        if ((productListPerCustomer == null) || (wearerInventory == null)) {
            JOptionPane.showMessageDialog(tablePanel, res.getString("msgProduct_is_not_in1"),
                    res.getString("msgWarning"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Picking
        if (!calledFromReceiveItemsFromPO && !direct) {
            // When the order delivers from stock (deliverFrom 2) with advanced picking, and the
            // processing stockroom registers picking from stock, the line must be linked to a pick
            // list in status 30 or 50.
            if ((this.crtWorkOrder.getDeliverFrom() == 2)
                    && hasADVANCEDPICKING
                    && this.crtWorkOrder.getProcessingStockRoom().isRegisterPickingFromStock()) {

                ArrayList possibleStatuses = new ArrayList();
                possibleStatuses.add(Integer.valueOf(30));
                possibleStatuses.add(Integer.valueOf(50));

                try {
                    isWorkOrderLineLinkedToPickList = ProxyAppServer
                            .getInstance()
                            .getScanMgr()
                            .isWorkOrderLineLinkedToPickList(crtWorkOrderLine.getID(),
                                    possibleStatuses);
                    // The link result is also kept in isWorkOrderLineLinkedToPickList.
                    // doValidateQuantity and the from-stock issue calls read it.
                    if (isWorkOrderLineLinkedToPickList) {
                        return true;
                    } else {
                        JOptionPane.showMessageDialog(this, res.getString("msgNoItemsPicked"),
                                res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } catch (Exception e) {
                    // If the lookup fails, the error is reported and validation passes, so a
                    // failing server call does not block issuing.
                    ExceptionHandler.handle(e);
                    /*
                     * if the procedure to get the link fails, then we continue
                     */
                }
            }
        }

        return true;
    }

    private boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) {

        // Returns false when the server call fails, so a lookup error counts as "not an
        // alternative".
        boolean b = false;
        try {
            b = ProxyAppServer.getInstance().getProductMgr()
                    .isAlternativeForSize(sizeDefID, alternativeSIzeToCheck);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        return b;
    }

    /**
     * @return result of super.doProcessAssign
     */

    protected boolean doProcessAssign() {
        // Issues the current line for the scanned or entered item(s). Every dialog that is
        // cancelled returns false, and nothing is issued before the final issue calls. Exceptions
        // from the issue calls are shown in a dialog and the method still returns true.
        if (!super.doProcessAssign()) {
            return false;
        }

        try {
            // The wait cursor is reset in the finally block on every exit path. Some dialogs below
            // set it again after they close.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            if (!validateObject()) {
                return false;
            }

            // A copy, so a phase-in conversion can replace it with a WearerInventory carrying the
            // conversion ID without touching the field that later gets the circulation count and
            // the sequence.
            WearerInventory wiForIssue = (WearerInventory) wearerInventory.makeCopy();
            ArrayList uiEmblemLines = null;
            DTONumber2 dtoPhaseInQty = null;
            boolean updateUniqueItemProductSize = false;
            boolean issueDirectSubstituteAsFromStock = false;

            // product and size used for the stock handling
            Product productForStockHandling = crtWorkOrderLine.getProduct();
            // By default stock is handled for the line's product and the issued size. A
            // substitution switches both to the substitute.
            SizeDefinition sizeDefForStockHandling = issuedSize;

            // Subtracted from the end rent date passed to every issue call. An item without fixed
            // info subtracts nothing.
            int daysInCirculationPrevIssue = 0;
            if ((ui != null) && (ui.getUniqueItemFixedInfo() != null)) {
                daysInCirculationPrevIssue = ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue();
            }

            // A substitution is refused when substitutes, filled and cancelled already reach the
            // ordered quantity, unless a product conversion matched. For 5 ordered, 3 filled, 1
            // cancelled and 1 substitute the sum is 5 and the issue is refused. Because filled
            // plus cancelled is only 4, the second message is shown. The substitute button is then
            // disabled.
            if (substitute) {

                // Check if we can substitute

                if ((!isConversion)
                        && ((crtWorkOrderLine.getQuantitySubstitute()
                                + crtWorkOrderLine.getQuantityFilled() + crtWorkOrderLine
                                    .getQuantityCancelled()) >= crtWorkOrderLine.getQuantityOrdered())) {
                    if ((crtWorkOrderLine.getQuantityFilled() + crtWorkOrderLine
                            .getQuantityCancelled()) >= crtWorkOrderLine.getQuantityOrdered()) {
                        JOptionPane.showMessageDialog(getParentFrame(),
                                res.getString("msgSubstCompl_1"), res.getString("msgWarning"),
                                JOptionPane.WARNING_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(getParentFrame(),
                                res.getString("msgSubstCompl_2"), res.getString("msgWarning"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                    btnSubstitute.setEnabled(false);

                    return false;
                }

                productForStockHandling = substituteProduct.getProduct();
                sizeDefForStockHandling = substituteSize.getSize();
                // Substitute equal to the line's product and issued size. Together with an equal
                // grade, the decision dialog is then skipped.
                boolean sameProductSize = (substituteProduct.getProduct().equals(crtWorkOrderLine
                        .getProduct()) && substituteSize.getSize().equals(issuedSize));

                if (dlgIssueSubstitute != null) {
                    dlgIssueSubstitute.dispose();
                }

                // In the decision dialog, the change button needs a scanned item when product and
                // size are the same, or when allowChangeIssueSubtitute is 0. Otherwise it is
                // always offered.
                boolean enableChangeBtn = (sameProductSize) ? (ui != null)
                        : ((allowChangeIssueSubtitute == 0) ? (ui != null) : true);

                ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
                // Issuing as a substitute is offered only when the entry is not automatic sales,
                // the reason code does not trigger inventory 9, and the wearer has no garment
                // dispenser. This reads the reason code without a null check.
                boolean enableSustitute = productListPerCustomer == null ? false : (!productListPerCustomer
                        .isAutomaticSales())
                        && (reasonCode.getInventoryTrigger() != 9)
                        && (wearerEmployment.getGarmentDispenser() == null);

                // The scanned item's own grade is preferred over the grade copied into the
                // substitute, and it is compared with the grade currently selected in the combo.
                QualityGrade scannedGrade = substituteSize.getQualityGrade();
                if (ui != null && ui.getUniqueItemFixedInfo() != null) {
                    scannedGrade = ui.getUniqueItemFixedInfo().getQualityGrade();
                }
                QualityGrade requestedGrade = (cmbQualityGrade != null) ? (QualityGrade) cmbQualityGrade
                        .getSelectedItem() : crtWorkOrderLine.getRequestedGrade();
                boolean sameProductSizeGrade = sameProductSize
                        && (scannedGrade.getID() == requestedGrade.getID());

                // check if for the current wol the product conversion allows this use
                ProductConversionSize pcs = null;
                // The conversion for this line is fetched even when it does not apply. A failure
                // is logged with the current state and reported, and the normal substitute path
                // follows.
                try {
                    pcs = ProxyAppServer
                            .getInstance()
                            .getGarmentMgr()
                            .getProductConversionForIssueSubstitute(crtWorkOrderLine.getID(), 0);
                } catch (Exception e1) {
                    ExceptionHandler
                            .addToLog("JWOIssueGarments.doProcessAssign() direct = " + direct
                                    + ", substitute=" + substitute + "ui=" + ui
                                    + ". Error when retrieving productConversion: "
                                    + e1.getMessage());
                    ExceptionHandler.handle(e1);
                }

                // The conversion applies when the scanned product is its destination product, and
                // the scanned size is its destination size or an alternative of it.
                if ((pcs != null) && (pcs.getProductConversion() != null)
                        && (pcs.getDestinationSizeDefinition() != null) && (ui != null)
                        && ui.getProduct().getID() == pcs.getProductConversion().getDestinationProduct().getID()
                        && ((pcs.getDestinationSizeDefinition().getID() == ui.getSizeDefinition().getID())
                                || (isAlternativeForSize(ui.getSizeDefinition().getID(), pcs.getDestinationSizeDefinition().getID())))) {

                    // A conversion with ID -1 is not valid for this wearer. The user is told, the
                    // substitute is cleared and nothing is issued.
                    if (pcs.getID() == -1) { // not valid conversion
                        JOptionPane.showMessageDialog(
                                this,
                                res.getString("msgPhaseInWearerInventory1")
                                        + " "
                                        + pcs.getProductConversion().getDestinationProduct().getCode() + "/"
                                        + pcs.getDestinationSizeDefinition().getCode() + " "
                                        + res.getString("msgPhaseInWearerInventory2"));
                        clearSubstituteProductSize();
                        return false;
                    } else {
                        wiForIssue = new WearerInventory(pcs.getID()); // creates a fake
                                                                       // wearerinv with the pc.ID
                        dtoPhaseInQty = new DTONumber2(pcs.getID(), wearerInventory.getID(), -1, null);
                        dtoPhaseInQty.setID(pcs.getID());
                        dtoPhaseInQty.setNumber(wearerInventory.getID()); // wi id
                        dtoPhaseInQty.setNumber2(pcs.getDestinationFinishingMethodID());
                        // clear, so it is not issued as substitution
                        clearSubstituteProductSize();
                    }

                }

                else {
                    if (!sameProductSizeGrade) {

                        setSubstituteProductSize(substituteProduct, substituteSize);

                        // The dialog blocks until answered. 1 issues as substitute, 2 updates the
                        // unique item to the line's product and size, and 3 or 0 cancels. In
                        // direct issue, answers 1 and 2 send the item through the from-stock path.
                        dlgIssueSubstitute = new IssueSubstituteDecisionDlg(getParentFrame(),
                                allowSubstitute, substituteProduct.getProduct(),
                                substituteSize.getSize(), crtWorkOrderLine.getProduct(), issuedSize,
                                scannedGrade, requestedGrade, enableChangeBtn, sameProductSize,
                                enableSustitute);

                        int answer = dlgIssueSubstitute.getAnswer();
                        if (answer == 1) { // issue as substitute
                            // Issuing as substitute needs the automatic flag 12. Without it the
                            // user is told and nothing is issued.
                            Flag flag = null;
                            try {
                                flag = ProxyAppServer.getInstance().getScanMgr()
                                        .getAutoFlag(12);
                            } catch (Exception e) {
                                ExceptionHandler.handle(e);
                            }

                            if (flag == null) {
                                JOptionPane
                                        .showMessageDialog(this,
                                                res.getString("msgAutoFlagSubstitute"));
                                clearSubstituteProductSize();
                                return false;
                            }
                            substitute = true;

                            try {

                                // The substitute product is reloaded with full product info so the
                                // passive-stock check and the issue call see all its properties. A
                                // failed reload keeps the old object.
                                substituteProduct.setProduct((Product) ProxyAppServer.getInstance()
                                        .getProductMgr().getProductInfo(
                                                substituteProduct.getProduct().getID()));
                            } catch (Exception e) {
                                ExceptionHandler.handle(e);

                            }

                            if (direct) {
                                issueDirectSubstituteAsFromStock = true;
                            }
                        } else if (answer == 2) {
                            // the unique item is updated with the substitute product and size
                            clearSubstituteProductSize();
                            updateUniqueItemProductSize = true;

                            if (direct) {
                                issueDirectSubstituteAsFromStock = true;
                            }
                        } else if (answer == 3 || answer == 0) {
                            clearSubstituteProductSize();
                            return false;
                        }
                    } else {// sameProductSizeGrade
                        // Same product, size and grade are issued as an ordinary item. Only direct
                        // issue still switches to the from-stock path.
                        clearSubstituteProductSize();
                        if (direct) {
                            issueDirectSubstituteAsFromStock = true;
                        }
                    }
                } // not pc phaseout
            } // substitute
            else if ((emblemTemplateLines != null) && (emblemTemplateLines.size() > 0)) {
                // get emblem quantity
                int qty = panelAssignIDCode.getQuantity();
                // Quantity 0 means a single scanned item.
                if (qty == 0) {
                    qty = 1;
                }

                // get available stock emblems
                uiEmblemLines = ProxyAppServer
                        .getInstance()
                        .getScanMgr()
                        .getUniqueIemEmblemsToAttachWOL(crtWorkOrderLine.getID(),
                                ((ui != null) ? ui.getID() : -1));

                // show message if not enough
                if ((ssConfirmEmblemOption < 2)
                        && !EmblemAttachDlg.checkAvailableStockEmblems(this, qty, uiEmblemLines)) {
                    // Returned when the check, run with a confirm option below 2, reports too few
                    // stock emblems for the quantity.
                    return false;
                }
            }

            // Scan mode on a line with nothing left to do asks once more before issuing.
            if ((panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1)
                    && (crtWorkOrderLine != null) && (crtWorkOrderLine.getQuantityTODO() <= 0)
                    && (0 != JOptionPane.showConfirmDialog(this, res
                            .getString("msgWork_orderline") + "\n"
                            + res.getString("msg_nAre_you_sure_you"), res.getString("msgWarning"),
                            JOptionPane.YES_NO_OPTION))) {

                return false;
            }

            // Diagnostics only, for ordinary items (no phase-in, no substitute). They compare the
            // line, the wearer inventory and the scanned item and log the details on any mismatch.
            // Exceptions are logged and never stop the issue.
            try {

                // log a mismatch between the work order line, the wearer inventory and the unique
                // item
                if (dtoPhaseInQty == null && !substitute) { // only do this for not phaseout products
                    Product wiForIssueProduct = wiForIssue.getProduct();
                    SizeDefinition wiForIssueSizeDefinition = wiForIssue.getSizeDefinition();
                    FinishingMethod wiForIssueFinishingMethod = wiForIssue.getFinishingMethod();

                    Product product = crtWorkOrderLine.getProduct();
                    SizeDefinition crtWoSizeDefinition = crtWorkOrderLine.getSizeDefinition();
                    FinishingMethod crtWoFinishingMethod = crtWorkOrderLine.getFinishingMethod();
                    WearerEmployment wiForIssueWearerEmployment = wiForIssue.getWearerEmployment();

                    if (wearerEmployment != null && wiForIssue != null && wearerEmployment.getID() != wiForIssueWearerEmployment.getID()) {
                        logger.debug("[ABS-20919]: wearer employment ID = " + wearerEmployment.getID()
                                + " wiForIssueWearerEmployment = " + wiForIssueWearerEmployment.getID());
                    }

                    if (((product != null) && (wiForIssueProduct != null) && (product.getID() != wiForIssueProduct
                            .getID()))
                            || ((crtWoSizeDefinition != null) && (wiForIssueSizeDefinition != null) && (crtWoSizeDefinition
                                    .getID() != wiForIssueSizeDefinition.getID()))
                            || ((crtWoFinishingMethod != null) && (wiForIssueFinishingMethod != null) && (crtWoFinishingMethod
                                    .getID() != wiForIssueFinishingMethod.getID()))
                            || ((ui != null) && (wiForIssueProduct != null) && (ui.getProduct()
                                    .getID() != wiForIssueProduct.getID()))
                            || ((ui != null) && (wiForIssueSizeDefinition != null) && (ui
                                    .getSizeDefinition().getID() != wiForIssueSizeDefinition.getID()))
                            || ((ui != null) && (wiForIssueFinishingMethod != null)
                                    && (ui.getFinishingMethod() != null) && (ui
                                    .getFinishingMethod()
                                    .getID() != wiForIssueFinishingMethod.getID()))) {

                        WearerInventory expectedWearerInventory = null;

                        expectedWearerInventory = ProxyAppServer
                                .getInstance()
                                .getGarmentMgr()
                                .getWearerInventory(wearerEmployment.getID(),
                                        product.getID(), crtWoSizeDefinition.getID());

                        WearerInventory expectedWearerInventoryUI = null;
                        if (ui != null) {
                            expectedWearerInventoryUI = ProxyAppServer
                                    .getInstance()
                                    .getGarmentMgr()
                                    .getWearerInventory(wearerEmployment.getID(),
                                            ui.getProduct().getID(),
                                            ui.getSizeDefinition().getID());
                        }

                        logger.debug("[ABS-20919], product ID = " + product.getID()
                                + " wearer inventory product ID = " + wiForIssueProduct.getID()
                                + " size definition ID = " + crtWoSizeDefinition.getID()
                                + " wearer inventory size definition ID = "
                                + wiForIssueSizeDefinition.getID() + "\n"
                                + " finishing method ID = " + crtWoFinishingMethod.getID()
                                + " wearer inventory finishing method ID = "
                                + wiForIssueFinishingMethod.getID() + "\n"
                                + " wearer inventory ID = " + wearerInventory.getID()
                                + " expectedWearerInventoryID = "
                                + (expectedWearerInventory != null ? expectedWearerInventory.getID() : "null") + " expectedWearerInventoryUI_ID = "
                                + (expectedWearerInventoryUI != null ? expectedWearerInventoryUI.getID() : "null" + (ui != null ?
                                        ", PRIMARYID=" + ui.getPrimaryID() : "")));

                        // debug
                        StringBuffer msgDebug = new StringBuffer(
                                "MODEL_INDEX\t\tVIEW_INDEX\t\tWOL_ID\t\tSELECTED\n");
                        // The logged table lists the model row, view row, line ID and "[x]" for
                        // rows that would match the item's product, size and grade.
                        for (int crtRow = 0; crtRow < tablePanel.getTableModel().getDataArray()
                                .size(); crtRow++) {
                            WorkOrderLine crtWOL = (WorkOrderLine) tablePanel.getTableModel()
                                    .getDataArray().get(crtRow);

                            int uniqueItemPriority = -1;

                            QualityGrade uniqueItemGrade = (ui != null) ? ui
                                    .getUniqueItemFixedInfo().getQualityGrade()
                                    : (QualityGrade) cmbQualityGrade
                                            .getSelectedItem();

                            if (uniqueItemGrade != null) {
                                uniqueItemPriority = uniqueItemGrade.getPriority();
                            }

                            int crtPriority = crtWOL.getRequestedGrade().getPriority();

                            msgDebug.append(ABSUtil.rightPad("" + crtRow, 11, ' ')
                                    + "\t\t"
                                    + ABSUtil.rightPad(
                                            ""
                                                    + tablePanel.getTable().convertModelRowToViewRow(
                                                            crtRow), 10, ' ')
                                    + "\t\t"
                                    + ABSUtil.rightPad("" + crtWOL.getID(), 6, ' ')
                                    + "\t\t"
                                    + ((
                                            (crtWOL.getQuantityTODO() > 0 && (uniqueItemPriority == -1 || crtWOL
                                            .getRequestedGrade().equals(uniqueItemGrade) || crtPriority >= uniqueItemPriority))
                                            && crtWOL.getProduct().getID() == (ui != null ? ui
                                            .getProduct().getID() : wiForIssue.getProduct()
                                            .getID()) && crtWOL.getSizeDefinition().equals(
                                            ui != null ? ui.getSizeDefinition() : wiForIssue
                                                    .getSizeDefinition())) ? "[x]" : "") + "\n");

                        }
                        logger.debug(msgDebug.toString());
                    }
                }

            } catch (Exception sae) {
                logger.debug("[ABS-20919]" + ", exception: "
                        + sae.getMessage() + "\n"
                        + ABSUtil.getPrintStackTrace(0, -1));
            }
            ArrayList<StockReservationPerGrade> stockReservations = null;
            boolean firstShowNuForm = true;

            // Stock reservation is asked for a non-direct, non-PO issue from normal stock of a
            // passive-stock product without substitute, unless advanced picking registers picking
            // for work orders.
            if (!calledFromReceiveItemsFromPO
                    && !direct
                    && (!hasADVANCEDPICKING || !crtWorkOrder.getProcessingStockRoom()
                            .isRegisterPickingForWorkorder())
                    && (btnGroupFromStock.getSelectedValue() == 1) && (substituteProduct == null)
                    && crtWorkOrderLine.getProduct().isRecordPassiveStock()) {

                StockRoom defaultStockRoom = (getCurrentObject() != null) ? ((WorkOrder) getCurrentObject())
                        .getProcessingStockRoom() : null;

                if (nuForm != null) {
                    // The form is shown again only for a different line, or when its quantity no
                    // longer fits. Otherwise the reservations computed for the previous issue on
                    // this line are reused without a dialog.
                    firstShowNuForm = nuForm.getWorkOrderLineID() != crtWorkOrderLine.getID();
                    nuForm.dispose();
                    nuForm = null;
                }

                QualityGrade grade = (QualityGrade) cmbQualityGrade.getSelectedItem();
                nuForm = new StockReservationPerGradeNUForm(getParentFrame());

                boolean existsWOLRForUnfSize = false;
                Boolean existsWOLRForAlternativeSize = null;
                try {
                    // For unfinished sizes, checks whether a reservation exists for the line with
                    // the unfinished size, the product and stock type 1. A failure shows a dialog
                    // and leaves the flag false.
                    if (issuedSize
                            .getUnfinishedSizeDefinition() != null) {
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("sizeDefID", 1,
                                Long.valueOf(issuedSize
                                        .getUnfinishedSizeDefinition().getID()),
                                9);
                        sc.addCondition("productID", 1,
                                Long.valueOf(crtWorkOrderLine
                                        .getProduct().getID()),
                                9);
                        sc.addCondition("stockType", 1,
                                Integer.valueOf(1),
                                9);
                        sc.addCondition("workOrderLineID", 1,
                                Long.valueOf(crtWorkOrderLine.getID()),
                                9);
                        existsWOLRForUnfSize = ProxyAppServer.getInstance()
                                .getStockRoomMgr()
                                .existsWorkOrderlineReservation(sc);

                    }
                    // The alternative-size flag stays null for products without alternative-size
                    // reservation, unlike the unfinished-size flag, which defaults to false.
                    if (crtWorkOrderLine.getProduct()
                            .isAlternativeSizeReservation()) {
                        existsWOLRForAlternativeSize = ProxyAppServer.getInstance()
                                .getStockRoomMgr().existsWorkOrderlineReservationForAlternativeSize(
                                        crtWorkOrderLine.getSizeDefinition().getID(),
                                        crtWorkOrderLine.getProduct().getID(),
                                        1,
                                        crtWorkOrderLine.getID());
                    }

                } catch (Exception ex1) {
                    ExceptionHandler.handleWithDialog(ex1, "WorkOrderLineRes not found!");
                }

                nuForm.show(productForStockHandling, sizeDefForStockHandling, (panelAssignIDCode
                        .getQuantity() == 0) ? 1 : panelAssignIDCode.getQuantity(), customer,
                        productListPerCustomer.isCustomerRelated(), grade, existsWOLRForUnfSize,
                        existsWOLRForAlternativeSize, defaultStockRoom, crtWorkOrderLine.getID(),
                        false);

                // Cancelling the form, whether it was shown now or earlier, ends the issue.
                if (firstShowNuForm || !nuForm.isQtyOkForIssue()) {
                    nuForm.displayForm();
                }
                if (nuForm.isCancel()) {
                    return false;
                }

                stockReservations = nuForm.getStockReservations();

                // Items the user chose to issue directly. The from-stock loop below issues these
                // first.
                quantDirect = nuForm.getIssueDirectQty();

            }
            // Substitutes of a passive-stock product also need a reservation: non-direct from
            // normal stock without advanced work-order picking, or direct issue when generating
            // new codes.
            if ((!calledFromReceiveItemsFromPO
                            && !direct
                            && (btnGroupFromStock.getSelectedValue() == 1)
                            && (substituteProduct != null)
                            && (!hasADVANCEDPICKING || !crtWorkOrder.getProcessingStockRoom()
                                    .isRegisterPickingForWorkorder())
                        || (!calledFromReceiveItemsFromPO && direct && panelAssignIDCode
                                .isGenerateSelected() && (substituteProduct != null)))
                    && substituteProduct.getProduct().isRecordPassiveStock()) {

                StockRoom defaultStockRoom = crtWorkOrder.getProcessingStockRoom();
                // Without a processing stockroom on the order, the stockroom with the highest
                // priority for this line in the current business unit is used.
                if (defaultStockRoom == null) {
                    defaultStockRoom = ProxyAppServer
                            .getInstance()
                            .getStockRoomMgr()
                            .getStockRoomWithHigherPriorityForWOL(
                                    ABSSettings.getCurrentBusinessUnit().getID(),
                                    crtWorkOrderLine.getID());
                }
                if (nuForm != null) {
                    nuForm.dispose();
                    nuForm = null;
                }
                nuForm = new StockReservationPerGradeNUForm(MainFrame.getInstance());
                // This form is always shown without a customer or customer relation, at the
                // substitute's grade.
                nuForm.show(productForStockHandling, sizeDefForStockHandling, (panelAssignIDCode
                        .getQuantity() == 0) ? 1 : panelAssignIDCode.getQuantity(), null, false,
                        substituteSize.getQualityGrade(), false, null, defaultStockRoom, true);
                if (nuForm.isCancel()) {
                    return false;
                }

                stockReservations = nuForm.getStockReservations();

                quantDirect = nuForm.getIssueDirectQty();

            }

            ArrayList confirmModifications = new ArrayList();
            ArrayList uiFlagMissingModifications = new ArrayList();

            if ((ui != null) && (ui.getAllUniqueItemFlags() != null)) {
                uiFlagMissingModifications = ui.getAllUniqueItemFlags();
            }

            // Modifications are confirmed for non-substitutes when the line or the scanned item
            // has any. Items the dialog marks as missing are added to the item's flags, which the
            // issue calls pass on.
            if ((!substitute)
                    && (oneModificationExist() || ((ui != null)
                            && (ui.getAllUniqueItemModifications() != null) && (ui
                            .getAllUniqueItemModifications().size() != 0)))) {

                if ((ui != null) && (ui.getAllUniqueItemModifications() != null)) {
                    confirmModifications = ui.getAllUniqueItemModifications();
                }

                ConfirmModificationsDlg dlg = new ConfirmModificationsDlg(getParentFrame(),
                        crtWorkOrderLine.getProduct().getID(), allModifications,
                        confirmModifications);
                // Closing the dialog without OK returns true, but nothing is issued.
                if (!dlg.isOk()) {
                    return true;
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                if ((dlg.getUIFlagMissingModifications() != null)
                        && (dlg.getUIFlagMissingModifications().size() > 0)) {
                    uiFlagMissingModifications.addAll(dlg.getUIFlagMissingModifications());
                }

            }

            // free of charge?
            boolean freeOfChargeFlagPut = false;
            // The free-of-charge flag starts today unless the dialog picks another date. The
            // dialog appears only when the start date field is visible and automatic flag 5 has a
            // flag.
            java.sql.Date flagStartDate = new java.sql.Date(System.currentTimeMillis());
            if (txtStartDateDescription.isVisible()) {
                AutomaticFlag autoFlag = ProxyAppServer.getInstance().getScanMgr()
                        .getAutomaticFlag(5L);
                if (autoFlag.getFlag() != null) {
                    DescriptionObject dObj = autoFlag.getFlag().getDescription(
                            ABSSettings.getCurrentLanguage());
                    IssueFreeOfChargeDlg dlg = new IssueFreeOfChargeDlg(getParentFrame(),
                            dfDeliveryDate.getSQLDate(), (dObj == null) ? null : dObj
                                    .getDescription());
                    flagStartDate = dlg.getSelectedDate();
                    freeOfChargeFlagPut = true;
                }
            }

            String IDCode = panelAssignIDCode.getIDCode();

            // Scan mode with unique stock and no code entered falls back to the scanned item's
            // primary ID.
            if ((btnGroupFromStock.getSelectedValue() == 2)
                    && (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1)
                    && IDCode == null) // scan and button was not pressed
            {
                IDCode = ui.getPrimaryID();
            }

            // temp ID code requirement in case the item is issued immediately
            if ((ui != null) && ui.getUniqueItemFixedInfo().isTemporaryID() && !direct) {
                // Temporary IDs are replaced before a non-direct issue. The communication ports
                // are closed while the change dialog is open and reopened in the finally block
                // even if the change fails.
                try {

                    ui.setWearerEmployment(wearerEmployment);
                    panelAssignIDCode.closeCOMPorts(); // close communication ports
                    if (changeIDCodeform != null) {
                        changeIDCodeform.dispose();
                    }
                    changeIDCodeform = new ChangeIDCode(getParentFrame(), this, ProxyAppServer
                            .getInstance().getConfigurationMgrHelper().getAllUniqueIdConfigurations(
                                    ABSSettings.getCurrentBusinessUnit().getID(),
                                    1), ui, null, false);
                    // Read after the dialog so the new primary ID is the one issued.
                    IDCode = ui.getPrimaryID();
                } catch (Exception ex) {
                    ExceptionHandler.handleWithDialog(ex, ex.getMessage());
                } finally {
                    try {
                        panelAssignIDCode.openCOMPorts();
                    } catch (Exception ex) {
                        ExceptionHandler.handleWithDialog(ex, ex.getMessage());
                    }
                }
            }

            // If this is a new line in the workOrder
            if (isPrinterDefinedPerWorkStation && newLineSelected) {
                // Labels are chosen once per new line when printers are defined per workstation.
                // The wearer function's layouts come first, then the customer's. Both are reloaded
                // in full, and the user confirms or changes them.
                newLineSelected = false;
                codeLabelLayout = null;
                nameLabelLayout = null;
                isWearerChanged = false;

                boolean selectDefaultNameLabelPrinting = getSelectDefaultNameLabelPrinting();

                if (wearerEmployment.getWearerFunction() != null) {
                    codeLabelLayout = wearerEmployment.getWearerFunction().getCodeLabelLayout();
                    nameLabelLayout = wearerEmployment.getWearerFunction().getNameLabelLayout();
                }

                // if no labels are set on the wearer function, use the customer ones
                if (codeLabelLayout == null) {
                    codeLabelLayout = customer.getCodeLabelLayout();
                }

                if (nameLabelLayout == null) {
                    nameLabelLayout = customer.getNameLabelLayout();
                }

                if (codeLabelLayout != null) {
                    codeLabelLayout = (LabelLayout) ProxyAppServer.getInstance().getGarmentMgr()
                            .genericLoad(codeLabelLayout.getID(), LabelLayout.class);
                }
                if (nameLabelLayout != null) {
                    nameLabelLayout = (LabelLayout) ProxyAppServer.getInstance().getGarmentMgr()
                            .genericLoad(nameLabelLayout.getID(), LabelLayout.class);
                }
                ConfirmPrintLabelsDialog confirmPrintLabels = new ConfirmPrintLabelsDialog(
                        getParentFrame(), codeLabelLayout, nameLabelLayout, true,
                        selectDefaultNameLabelPrinting, true, true);

                codeLabelLayout = confirmPrintLabels.getSelectedCodeLabelLayout();
                nameLabelLayout = confirmPrintLabels.getSelectedNameLabelLayout();
            }

            ArrayList confirmEmblems = new ArrayList();
            boolean putMissingFlag = false;
            java.sql.Date missingFlagDate = null;
            String missingFlagRemark = null;

            // Verify always if the emblems should be removed from the item
            if ((ui != null)
                    && ProxyAppServer.getInstance().getScanMgr()
                            .shouldDetachEmblems(ui.getID(), -1, crtWorkOrderLine.getID())) {

                // Emblems that the server says must be removed need a Yes and a completed detach
                // dialog. Either refusal ends the issue.
                if (JOptionPane.showConfirmDialog(this, res.getString("msgRemoveEmblems"),
                        res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) {
                    return false;
                }

                DetachEmblemDialog detachDlg = new DetachEmblemDialog(getParentFrame(), this, ui,
                        null, 1, 6, crtWorkOrderLine);

                if (!detachDlg.isOkPressed()) {
                    return false;
                }
            }

            int totalQty = panelAssignIDCode.getQuantity();
            boolean isIDCodeScanned = false;

            // Quantity 0 means a single scanned item. isIDCodeScanned then forces quantity 1 in
            // the from-stock calls.
            if (totalQty == 0) {
                totalQty = 1;
                isIDCodeScanned = true;
            }

            if ((emblemTemplateLines != null) && (emblemTemplateLines.size() > 0)
                    && (!substitute)) {
                // here only in case of not substitute
                // need to set putMissingFlag, missingFlagDate, missingFlagRemark

                boolean showPutMissingFlag = false;
                // The missing-emblem flag is offered only when that automatic flag is defined.
                // Uniquely coded items skip it when they already carry auto flag 11, and other
                // items skip it when the free-of-charge flag was put.
                if (autoFlagMissingEmblemDefined) {
                    if (productListPerCustomer.isCodeUniquely()) {
                        if (ui == null) {
                            showPutMissingFlag = true;
                        } else {
                            showPutMissingFlag = !ProxyAppServer.getInstance().getScanMgr()
                                    .hasAutoFlagDefined(ui.getID(), 11);
                        }
                    } else {
                        showPutMissingFlag = !freeOfChargeFlagPut;
                    }
                }
                // The attach action is 5 for direct uniquely coded issue, 7 for non-direct
                // uniquely coded issue, and 6 for items that are not uniquely coded.
                int action = 5;
                if (productListPerCustomer.isCodeUniquely()) {
                    if (direct) {
                        action = 5;
                    } else {
                        action = 7;
                    }
                } else {
                    action = 6;
                }

                // The attach dialog runs only when stock emblems were fetched earlier and the
                // confirm option is positive. Cancelling it ends the issue, and OK supplies the
                // emblems and the missing-flag data.
                if ((uiEmblemLines != null) && (ssConfirmEmblemOption > 0)) {
                    EmblemAttachDlg dlg = null;
                    if (ssConfirmEmblemOption == 1) {

                        dlg = new EmblemAttachDlg(getParentFrame(), uiEmblemLines, totalQty,
                                showPutMissingFlag, action, null,
                                productListPerCustomer.isCodeUniquely()
                                        && panelAssignIDCode.isGenerateSelected(),
                                crtWorkOrder.getProcessingStockRoom());
                    } else {
                        dlg = new EmblemAttachDlg(getParentFrame(), uiEmblemLines, totalQty,
                                showPutMissingFlag, action, null,
                                productListPerCustomer.isCodeUniquely()
                                        && panelAssignIDCode.isGenerateSelected(),
                                crtWorkOrder.getProcessingStockRoom(), false);
                    }
                    if (!dlg.isOkPressed()) {
                        return false;
                    }
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    confirmEmblems = dlg.getUIEmblems();
                    putMissingFlag = dlg.isPutMissingFlag();
                    missingFlagDate = dlg.getDate();
                    missingFlagRemark = dlg.getRemark();
                }
            }

            requiredGrade = (QualityGrade) cmbQualityGrade.getSelectedItem();
            // Starts from the order's current status. Each label print below replaces it with the
            // status returned by the server.
            long newStatusID = ((WorkOrder) srfWorkOrder.getPersistentObject()).getStatus().getID();
            boolean issueAsLeaseItem = (productListPerCustomer.getBillingMethod() == 5);
            // The replacement price is price type 3 of the line's entry, or of the substitute's
            // entry when substituting, and 0 when no price exists.
            double replacementPrice = 0d;
            if (productListPerCustomer != null) {
                GenericPrice genericPrice = productListPerCustomer
                        .getCurrentPrice(3);
                replacementPrice = (genericPrice != null) ? genericPrice.getPrice() : 0d;
            }
            if (substitute) {
                ProductListPerCustomer plpc = determinePLPCForSubstitute();
                replacementPrice = 0d;
                if (plpc != null) {
                    GenericPrice genericPrice = plpc
                            .getCurrentPrice(3);
                    replacementPrice = (genericPrice != null) ? genericPrice.getPrice() : 0d;
                }
            } else {
                // Non-substitute issues pass null substitute product and size to the server.
                substituteProduct = null;
                substituteSize = null;
            }

            // The pick list origin is taken from whichever of the two known parent forms hosts
            // this panel, and is null otherwise.
            PickListLineOrigin plo = (getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListLineOrigin
                    : ((getParentDataEntryForm() instanceof IssueGarmentsForm)) ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListLineOrigin
                            : null;

            // Direct issue makes new items. Without chip-later secondary IDs, one call issues the
            // whole quantity and the loop breaks. With them, each pass issues one item with its
            // own primary ID, so a quantity of 3 makes three calls.
            if ((direct && (!issueDirectSubstituteAsFromStock))) {
                for (int qtyIssued = 0; qtyIssued < totalQty; qtyIssued++) {

                    boolean isSecondaryIDScanned = false;
                    String primaryIdCode = panelAssignIDCode.getIDCode();
                    // Check code is uniquely to define how it will behave
                    if (isCodeUniquely() && (allowChipNowLater > 0) && (rbChipItems.getSelectedValue() == 1) && !isIDCodeScanned) {
                        isSecondaryIDScanned = true;
                        // Code to create a new internal secondary:
                        if (isEmptyUniqueItem() && (primaryIdCode == null || "".equals(primaryIdCode))) {
                            // With no scanned item and no code, a new primary ID is generated and
                            // a secondary ID is attached to a new item. A failed attach clears
                            // secondaryIDCode, so the call goes ahead without one.
                            primaryIdCode = ProxyAppServer.getInstance().getScanMgr()
                                    .generateIdCode(1);
                            UniqueItem uiForAdd = new UniqueItemNonPool();
                            uiForAdd.setPrimaryID(primaryIdCode);
                            uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
                            
                            
                            if (this.addSecondaryID(uiForAdd, true) < 1) {
                                secondaryIDCode = null;
                            }
                        } else {
                            if (addSecondaryID(ui, true) < 1) {
                                secondaryIDCode = null;
                            }
                        }
                    }
                    
                    ArrayList IDAndprintQueues = ProxyAppServer.getInstance().getScanMgr()
                            .issueNonPoolItemDirectWO(
                                    ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()),
                                    txtRoute != null ? ((txtRoute.getText() != null && txtRoute
                                            .getText().equals("")) ? -1 : txtRoute
                                            .getPersistenObjectID()) : -1,
                                    wiForIssue.getID(), crtWorkOrderLine.getID(),
                                    getWorkOrderID(), wearerEmployment.getID(),
                                    processBusinessUnitID, isCodeUniquely(),
                                    ((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
                                    requiredGrade.getID(),
                                    // The issueDirect takes the actual quality grade
                                    ((QualityGrade) cmbQualityGrade.getSelectedItem()).getID(), // toQG
                                    cmbStartRent.getSelectedOption(),
                                    ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),
                                    ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(
                                            dfEndDateRent.getSQLDate(),
                                            -daysInCirculationPrevIssue)),
                                    ABSUtil.fromDateToLong(flagStartDate), // freeOfChargeFlagStartDate
                                    txtStartDateDescription.isVisible(),
                                    txtEndDateDescription.isVisible(),
                                    cbCustomerRelated.isSelected(),
                                    (btnGroupDeliveryType.getSelectedValue() == 2), // rush order
                                    primaryIdCode, // primaryIdCode
                                    isSecondaryIDScanned ? 1 : totalQty,
                                    confirmModifications, confirmEmblems,
                                    codeLabelLayout == null ? -1 : codeLabelLayout.getID(),
                                    nameLabelLayout == null ? -1 : nameLabelLayout.getID(),
                                    calledFromReceiveItemsFromPO,
                                    issueAsLeaseItem, // issueAsLeaseItem
                                    replacementPrice, // replacementPrice
                                    putMissingFlag,
                                    ABSUtil.fromDateToLong(missingFlagDate),
                                    missingFlagRemark, substituteProduct, substituteSize,
                                    stockReservations, issueDirectSubstituteAsFromStock,
                                    uniqueItemToBeReplacedId, uiFlagMissingModifications,
                                    optionSelected,
                                    (getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListId
                                            : ((getParentDataEntryForm() instanceof IssueGarmentsForm)) ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListId
                                                    : -1,
                                    plo != null ? plo.getID() : -1, secondaryIDCode,
                                    txtStop != null ? txtStop.getPersistenObjectID() : -1, null,
                                    crtWorkOrder.getReferenceImmediateIssue());

                    // Labels are printed after each call, and the status the print step returns
                    // becomes the order's new status.
                    newStatusID = ScanMgrHelper.printLabelsForIssue(IDAndprintQueues);
                    if (isSecondaryIDScanned == false) {
                        break;
                    }
                }
            } else {
                // Stock type and the unique-stock choice come from the reservations and the stock
                // option; in direct issue, from whether codes are scanned rather than generated.
                ArrayList stockType = getStockTypeFromStockReservations(stockReservations);
                boolean fromUniqueStock;
                if (!direct) {
                    fromUniqueStock = (btnGroupFromStock.getSelectedValue() == 2);
                } else {
                    fromUniqueStock = !panelAssignIDCode.isGenerateSelected();
                }

                Iterator<StockReservationPerGrade> it = (stockReservations != null) ? stockReservations
                        .iterator() : null;
                boolean usesSecondaryID = isCodeUniquely() && (allowChipNowLater > 0) && (rbChipItems.getSelectedValue() == 1);
                int qty = 0;

                while (totalQty > 0) {
                    // The labels are printed one by one
                    ArrayList IDAndprintQueues = new ArrayList();
                    // Directly issued items go first. Each call lowers both counters by one.
                    // Without secondary IDs the first call carries the whole quantity and the loop
                    // ends: for 3 items with 1 direct, one call passes quantity 3 and direct
                    // quantity 1.
                    if (quantDirect > 0) {
                        String primaryIdCode = IDCode;
                        if (!fromUniqueStock && usesSecondaryID) {
                            if ((isEmptyUniqueItem()
                                    && (primaryIdCode == null || "".equals(primaryIdCode)))) {
                                primaryIdCode = ProxyAppServer.getInstance().getScanMgr()
                                        .generateIdCode(1);
                                UniqueItem uiForAdd = new UniqueItemNonPool();
                                uiForAdd.setPrimaryID(primaryIdCode);
                                uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
                                if (addSecondaryID(uiForAdd, true) < 1) {
                                    secondaryIDCode = null;
                                }
                            } else if (addSecondaryID(ui, true) < 1) {
                                secondaryIDCode = null;
                            }
                        }

                        IDAndprintQueues = ProxyAppServer
                                .getInstance()
                                .getScanMgr()
                                .issueNonPoolItemFromStockWO(
                                        ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()),
                                        txtRoute != null ? ((txtRoute.getText() != null && txtRoute
                                                .getText().equals("")) ? -1 : txtRoute
                                                .getPersistenObjectID()) : -1,
                                        wiForIssue.getID(), crtWorkOrderLine.getID(),
                                        getWorkOrderID(), wearerEmployment.getID(),
                                        processBusinessUnitID, isCodeUniquely(),
                                        ((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
                                        requiredGrade.getID(), // fromQG
                                        // The issueFromStock takes the actual quality grade
                                        ((QualityGrade) cmbQualityGrade.getSelectedItem()).getID(), // toQG
                                        cmbStartRent.getSelectedOption(),
                                        ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),
                                        ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(
                                                dfEndDateRent.getSQLDate(),
                                                -daysInCirculationPrevIssue)),
                                        ABSUtil.fromDateToLong(flagStartDate), // freeOfChargeFlagStartDate
                                        txtStartDateDescription.isVisible(),
                                        txtEndDateDescription.isVisible(),
                                        cbCustomerRelated.isSelected(),
                                        (btnGroupDeliveryType.getSelectedValue() == 2), // rush
                                                                                        // order
                                        fromUniqueStock, stockType, primaryIdCode,
                                        usesSecondaryID ? 1 : totalQty, confirmModifications,
                                        confirmEmblems, codeLabelLayout == null ? -1
                                                : codeLabelLayout.getID(),
                                        nameLabelLayout == null ? -1 : nameLabelLayout.getID(),
                                        calledFromReceiveItemsFromPO,
                                        issueAsLeaseItem, // issueAsLeaseItem
                                        replacementPrice,
                                        putMissingFlag,
                                        ABSUtil.fromDateToLong(missingFlagDate),
                                        missingFlagRemark, substituteProduct, substituteSize,
                                        stockReservations, updateUniqueItemProductSize,
                                        issueDirectSubstituteAsFromStock, usesSecondaryID ? 1
                                                : quantDirect,
                                        uniqueItemToBeReplacedId, uiFlagMissingModifications,
                                        optionSelected,
                                        (getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListId
                                                : -1,
                                        plo != null ? plo.getID() : -1, dtoPhaseInQty,
                                        secondaryIDCode,
                                        txtStop != null ? txtStop.getPersistenObjectID() : -1,
                                        isWorkOrderLineLinkedToPickList, purchaseOrderLineID,
                                        pll,
                                        reference,
                                        crtWorkOrder.getReferenceImmediateIssue());
                        quantDirect--;
                        totalQty--;

                        newStatusID = ScanMgrHelper.printLabelsForIssue(IDAndprintQueues);

                        if (totalQty == 0 || !usesSecondaryID) {
                            break;
                        }
                        continue;
                    }

                    // Each reservation is taken once, removed from the list and its quantity
                    // subtracted from the total. For reservations of 2 and 1 on a total of 3, the
                    // first pass issues 2 with the first reservation and the next pass issues 1
                    // with the second.
                    StockReservationPerGrade srg = it != null && it.hasNext() ? it.next() : null;

                    ArrayList<StockReservationPerGrade> reservation = null;

                    if (srg != null) {
                        reservation = new ArrayList<StockReservationPerGrade>();
                        reservation.add(srg);
                        it.remove();
                        qty = (int) (srg.getQtyNonUniqueOrdered() + srg.getQtyUniqueOrdered() + srg
                                .getQtyOnStock());
                        totalQty -= qty;
                    }

                    // Without secondary IDs one call covers the whole reservation, or the whole
                    // remaining quantity when no reservation is left, and the break below ends
                    // this loop.
                    for (int qtyIssued = 0; qtyIssued < (srg != null ? qty : totalQty); qtyIssued++) {
                        String primaryIdCode = IDCode;
                        boolean isSecondaryIDScanned = false;
                        if (!fromUniqueStock && isCodeUniquely() && (allowChipNowLater > 0) && (rbChipItems.getSelectedValue() == 1)) {
                            isSecondaryIDScanned = true;
                            if (isEmptyUniqueItem()
                                    && (primaryIdCode == null || "".equals(primaryIdCode))) {
                                primaryIdCode = ProxyAppServer
                                        .getInstance()
                                        .getScanMgr()
                                        .generateIdCode(1);
                                UniqueItem uiForAdd = new UniqueItemNonPool();
                                uiForAdd.setPrimaryID(primaryIdCode);
                                uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
                                if (addSecondaryID(uiForAdd, true) < 1) {
                                    secondaryIDCode = null;
                                }
                            } else if (addSecondaryID(ui, true) < 1) {
                                secondaryIDCode = null;
                            }
                            // Without a reservation, each secondary-ID item counts down the total
                            // itself, because no reservation quantity was subtracted for it.
                            if (srg == null) {
                                totalQty--;
                            }
                        }

                        IDAndprintQueues = ProxyAppServer
                                .getInstance()
                                .getScanMgr()
                                .issueNonPoolItemFromStockWO(
                                        ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()),
                                        txtRoute != null ? ((txtRoute.getText() != null && txtRoute
                                                .getText().equals("")) ? -1 : txtRoute
                                                .getPersistenObjectID()) : -1,
                                        wiForIssue.getID(), crtWorkOrderLine.getID(),
                                        getWorkOrderID(), wearerEmployment.getID(),
                                        processBusinessUnitID, isCodeUniquely(),
                                        ((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
                                        requiredGrade.getID(), // fromQG
                                        srg == null ? ((QualityGrade) cmbQualityGrade
                                                .getSelectedItem()).getID() // toQG
                                                : srg.getQualityGrade().getID(),
                                        cmbStartRent.getSelectedOption(),
                                        ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),
                                        ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(
                                                dfEndDateRent.getSQLDate(),
                                                -daysInCirculationPrevIssue)),
                                        ABSUtil.fromDateToLong(flagStartDate), // freeOfChargeFlagStartDate
                                        txtStartDateDescription.isVisible(),
                                        txtEndDateDescription.isVisible(),
                                        cbCustomerRelated.isSelected(),
                                        (btnGroupDeliveryType.getSelectedValue() == 2), // rush
                                                                                        // order
                                        fromUniqueStock, stockType, primaryIdCode,
                                        isIDCodeScanned
                                                ? 1
                                                : !isSecondaryIDScanned ? (srg != null ? qty
                                                        : totalQty) : 1, confirmModifications,
                                        confirmEmblems, (codeLabelLayout == null) ? -1
                                                : codeLabelLayout.getID(),
                                        (nameLabelLayout == null) ? -1 : nameLabelLayout.getID(),
                                        calledFromReceiveItemsFromPO,
                                        issueAsLeaseItem, // issueAsLeaseItem
                                        replacementPrice,
                                        putMissingFlag,
                                        ABSUtil.fromDateToLong(missingFlagDate),
                                        missingFlagRemark, substituteProduct, substituteSize,
                                        (srg != null) ? reservation : stockReservations,
                                        updateUniqueItemProductSize,
                                        issueDirectSubstituteAsFromStock, quantDirect,
                                        uniqueItemToBeReplacedId, uiFlagMissingModifications,
                                        optionSelected,
                                        (getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListId
                                                : -1,
                                        plo != null ? plo.getID() : -1, dtoPhaseInQty,
                                        secondaryIDCode,
                                        txtStop != null ? txtStop.getPersistenObjectID() : -1,
                                        isWorkOrderLineLinkedToPickList, purchaseOrderLineID,
                                        null,
                                        0,
                                        crtWorkOrder.getReferenceImmediateIssue());

                        newStatusID = ScanMgrHelper.printLabelsForIssue(IDAndprintQueues);

                        // Ending a batch zeroes its counter. Without a reservation the outer loop
                        // ends too, and with one the next reservation is taken.
                        if (isSecondaryIDScanned == false) {
                            if (srg != null) {
                                qty = 0;
                            } else {
                                totalQty = 0;
                            }
                            break;
                        }

                    }
                }

            }
            // The wearer inventory sequence is read again after issuing so the next scan shows the
            // updated number.
            txtSequence.setText(""
                    + ProxyAppServer.getInstance().getScanMgr()
                            .getNextSequenceWI(wearerInventory.getID()));

            Status newStatus = (Status) ProxyAppServer.getInstance().getDeliveryMgr()
                    .genericLoad(newStatusID, Status.class);

            if (newStatus.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                txtStatus.setText(newStatus.getDescription(ABSSettings.getCurrentLanguage())
                        .getDescription());
            } else {
                txtStatus.setText("");
            }

            // The local line counts are raised by the entered quantity, or by 1 for a single scan:
            // filled for ordinary items, substitute for substitutes. This keeps the table right
            // without reloading the order.
            int quantity = panelAssignIDCode.getQuantity();

            if (quantity == 0) {
                quantity = 1;
            }

            if (!substitute) {
                crtWorkOrderLine.setQuantityFilled((crtWorkOrderLine.getQuantityFilled())
                        + quantity);
            } else {
                crtWorkOrderLine
                        .setQuantitySubstitute((crtWorkOrderLine.getQuantitySubstitute())
                                + quantity);
            }

            wearerInventory.setCircInventory(wearerInventory.getCircInventory() + quantity);

            
            // The pick list origin's pending quantity is fetched again to serve as the next
            // default.
            PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);
            ploDefaultQty = ploTemp.getPendingQty();
            maxQtyAllowed = ploTemp.getMaxQtyAllowed(); 
            panelAssignIDCode.setDefaultQuantity(ploDefaultQty);

            tablePanel.getTable().repaint();

            // Status code "30" means the issue completed the order. Replacement flags are
            // activated for the old items, the completion dialog is shown, and the form becomes
            // inactive.
            if (newStatus.getCode().equals("30")) {
                ProxyAppServer
                        .getInstance()
                        .getScanMgr()
                        .activateReplacementFlagForAllOldItems(getWorkOrderID(),
                                crtWorkOrder.getStartRentFrom(),
                                ABSUtil.fromDateToLong(crtWorkOrder.getStartRentDate()));

                JIssueGarments.CompletedWOOptionPaneWithDeliveryNote woCompleted = new JIssueGarments.CompletedWOOptionPaneWithDeliveryNote(
                        crtWorkOrder, issueWorkOrderPrint, getParentFrame(),
                        res.getString("msgWork_order_completed_"),
                        res.getString("msgWork_order_completed_"), parentDialogNameForReport);

                isWorderActive = false;

                Runnable doWorkRunnable = new Runnable() {
                    public void run() {
                        srfWorkOrder.requestFocus();
                    }
                };

                // Focus moves back to the work order search after the pending events, including
                // the completion dialog, have been handled.
                SwingUtilities.invokeLater(doWorkRunnable);


                enableItemDetails(false);
                cmbQualityGrade.setEnabled(false);

                if (getParentDataEntryForm() instanceof IssueGarmentsForm) {
                    ((IssueGarmentsForm) getParentDataEntryForm()).actionExit(false);
                }
                // The delivery note dialog opens only if the completion dialog asked for one. The
                // flag is then cleared so it is not opened again.
                if (woCompleted.getMakeDialog() != null) {
                    if (woCompleted.isMakeDeliveryNote()) {
                        woCompleted.getMakeDialog().setVisible(true); // opens ask for print make
                                                                      // delivery note
                    }
                }
                woCompleted.setMakeDeliveryNote(false);
            } else {
                // A fully handled pick list origin closes the parent issue form, except when
                // receiving from PO.
                if ((plo != null) && (ploDefaultQty <= 0 && !calledFromReceiveItemsFromPO)
                        && (getParentDataEntryForm() instanceof IssueGarmentsForm)) {
                    ((IssueGarmentsForm) getParentDataEntryForm()).actionExit(false);
                }

                // When the line is not complete (filled plus substitute differs from ordered minus
                // cancelled), an over-substitution warning may follow and close the parent form.
                // For 5 ordered, 1 cancelled and 3 filled, 3 differs from 4, so the check runs.
                if ((crtWorkOrderLine.getQuantitySubstitute() + crtWorkOrderLine.getQuantityFilled()) != (crtWorkOrderLine
                        .getQuantityOrdered() - crtWorkOrderLine.getQuantityCancelled())) {

                    // at least one item has not been delivered
                    // give a warning and allow next selection:
                    String msgWarn = getWarnMessageIfNeeded(quantity, substitute);
                    if (msgWarn != null) {
                        JOptionPane.showMessageDialog(getParentFrame(), msgWarn,
                                res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                        if (!calledFromReceiveItemsFromPO
                                && (getParentDataEntryForm() instanceof IssueGarmentsForm)) {
                            ((IssueGarmentsForm) getParentDataEntryForm()).actionExit(false);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Server errors from any step above end here with a dialog. Items already issued in
            // earlier passes stay issued.
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_issue_1"),
                    getParentFrame());
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        return true;
    }

    private boolean isEmptyUniqueItem() {
        // True when there is no scanned item or its primary ID is null or empty. doProcessAssign
        // then generates a new primary ID for chip-later issues.
        return ui == null || ui.getPrimaryID() == null || ui.getPrimaryID().equals("");
    }

    /**
     * Checked only for substitutes that are not conversions. Filled, substitute, cancelled and the
     * quantity just issued are added up and compared with the ordered quantity. For 4 ordered, 2
     * filled, 1 substitute, 0 cancelled and 2 just issued the sum is 5, above 4, so the second
     * message is returned and the substitute button is disabled. Returns null when no warning
     * applies.
     */
    private String getWarnMessageIfNeeded(int qtyJustIssued, boolean substitute) {
        String msgWarn = null;
        // only checked for substitutes that are not phase-out products
        if ((crtWorkOrderLine != null) && substitute && !isConversion) {
            if ((crtWorkOrderLine.getQuantityFilled()
                    + crtWorkOrderLine.getQuantitySubstitute()
                    + crtWorkOrderLine.getQuantityCancelled() + qtyJustIssued) > crtWorkOrderLine
                        .getQuantityOrdered()) {
                if ((crtWorkOrderLine.getQuantityFilled() + crtWorkOrderLine
                        .getQuantityCancelled()) >= crtWorkOrderLine.getQuantityOrdered()) {
                    msgWarn = res.getString("msgSubstCompl_1");
                } else {
                    msgWarn = res.getString("msgSubstCompl_2");
                }
                btnSubstitute.setEnabled(false);
            }
        }
        return msgWarn;
    }
    
    @Override
    public void reinitialize() {
        super.reinitialize();

        // After the superclass reset the PO receipt mode is cleared.
        // setCalledFromReceiveItemsFromPO must be called again to reuse the form for PO receipt.
        calledFromReceiveItemsFromPO = false;
    }

    /**
     * @param replaceStarted
     */
    public void setReplaceStarted(boolean replaceStarted) {
        this.replaceStarted = replaceStarted;

    }

    /**
     * @return
     */
    public boolean isReplaceStarted() {
        return replaceStarted;
    }

    /**
     * @param val
     */
    public void setExternalPO(boolean val) {
        externalPO = val;
    }

    /**
     * @return Flag if external PO
     */
    public boolean isExternalPO() {
        return externalPO;
    }

    /**
     * @param parentDialogNameForReport
     */
    public void setParentDialogNameForReport(String parentDialogNameForReport) {
        this.parentDialogNameForReport = parentDialogNameForReport;
    }

    /**
     * @return ParentDialog
     */
    public String getParentDialogNameForReport() {
        return parentDialogNameForReport;
    }

    /**
     * @return the srfWorkOrder field
     */
    public JABSWorkOrderSearchField getWorkOrderSearchField() {
        return srfWorkOrder;
    }

    /**
     * @param workOrderLine
     */
    public void setSelectedWorkOrderLine(WorkOrderLine workOrderLine) {
        // The line is found by ID in the model and its index is converted to the view index, so
        // the selection lands on the right row when the table is sorted. This expects the line to
        // be present in the table.
        int newRow = tablePanel.getTableModel().getIndexOf(workOrderLine.getID());
        newRow = tablePanel.getTable().convertModelRowToViewRow(newRow);
        tablePanel.getTable().setRowSelectionInterval(newRow, newRow);
    }

    /**
     * Result of the work order line matching: the row index (negative values report why no row
     * was selected) and the matched line
     */
    private class SelectedWOLWrapper {
        /**
         * Negative values of currentLine are the reasons listed for the matcher's result. The line
         * may be filled even for a negative code, for example -4, -5 or -11.
         */
        private int currentLine = -1;

        private WorkOrderLine currentWOL = null;

        public SelectedWOLWrapper(int currentLine, WorkOrderLine currentWOL) {
            this.currentLine = currentLine;
            this.currentWOL = currentWOL;
        }

        public int getCurrentLine() {
            return currentLine;
        }

        public WorkOrderLine getCurrentWOL() {
            return currentWOL;
        }
    }

}
