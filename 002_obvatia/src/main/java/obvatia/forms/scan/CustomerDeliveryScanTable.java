/*
 * Swing table panel that lists delivery scans for the customer picked in a header search field and
 * lets the user act on the selected rows. A new customer choice calls fireSelectionChanged. In
 * route mode, so does a change of the All / Until-date choice or of the route date, and
 * getSelectedDate exposes that until-date. Toolbar buttons, bound to F4, F6, F8, F12, Ctrl+A and
 * Ctrl+U, take the selected rows, mapped from view order to model order. They pass them to
 * MakeDeliveryNoteDialog, CompletnessCheckDialog, PrintCustomerAddressStickerForm or
 * ContainerStickerUtil. refreshToolbar recomputes button states from row count, selection, access
 * level and whether a completeness dialog is open, so the toolbar must be built before it runs.
 * The business-unit setters narrow the customer search, and hasInternalCalc decides which filter
 * they set.
 */
package obvatia.forms.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dto.DTOBatchDeliveryNote;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.models.scan.CustomerDeliveryScanTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CustomerDeliveryScanTable extends BatchDeliveryNoteAbstractTable {

    /**
     * Holds the bundle BatchDeliveryNote_Res. It is transient, so it is not serialized with the
     * panel, and it is assigned in createHeaderPanel and getButtonsToolBarSpecial before any label
     * text is read.
     */
    private transient ABSResourceBundle res;
    private JABSButton btnCompleteness;
    private JABSButton btnContainerSticker;
    private JABSButton btnGenerateDeliveryNotes;
    private JABSButton btnMarkAll;
    private JABSButton btnUnMarkAll;
    /**
     * Like txtRouteDate, this exists only in route mode (isScanByRoute). Every method that reads
     * either one checks isScanByRoute first, or only runs from a listener registered in route
     * mode.
     */
    private ABSRBBtnGroup rbAll;
    private JABSDateFieldDelivery txtRouteDate;
    private JABSCustomerSearchField srfCustomer;
    /**
     * Stays null unless the plant has the PRINTADDRESSSTICKER module, which is why refreshToolbar
     * null-checks it before each use.
     */
    private JABSButton btnPrintAddressSticker;

    private AbstractAction actionCompleteness = null;
    /**
     * Non-null while a completeness check dialog is open. During that time refreshToolbar leaves
     * btnCompleteness in the disabled state set when the dialog opened, and the dialog's close
     * handler resets this field to null.
     */
    private CompletnessCheckDialog completnessCheckDialog;
    private AbstractAction actionGenerateDeliveryNotes = null;

    private long processingBusinessUnitID;

    /** True while mark all / unmark all runs from its button (not from its key). */
    private boolean match;

    /**
     * Creates a new CustomerDeliveryScanTable
     *
     * @param parentDataEntryForm The DataEntryForm to which this panel is
     * attached
     */
    public CustomerDeliveryScanTable(JABSPresentationObject parentDataEntryForm) {
        // The super constructor arguments are passed as they stand. res is assigned only in
        // createHeaderPanel and getButtonsToolBarSpecial, so it must already be loaded when the
        // title key is read here.
        super(parentDataEntryForm, 4, false, 98);
        setTitle(res.getString("msgOutscanned_items_not"));
        setDelFromDatabase(true);
        // Multiple intervals are allowed so that mark all, container stickers and delivery note
        // generation can work on many scans at once.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setOneFaddingLabel();
    }

    @Override
    protected void createHeaderPanel() {
        // The header panel is cleared first and rebuilt from scratch below.
        headerPanel = null;

        // Loaded before anything else because the label texts and AllRBBtnGroup below read res.
        res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
        JLabel lblCustomer;

        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        srfCustomer = new JABSCustomerSearchField();
        // The initial filters use -1L, the same id the business-unit setters use for a null
        // business unit. hasInternalCalc picks which filter set applies: both processing filters
        // when true, the default-or-processing filter when false.
        if (hasInternalCalc()) {
            //non-routetravel
            srfCustomer.setFilterCustActivitiesProcessingBU(-1L);
            srfCustomer.setFilterCustActivitiesInternalProcessBU(-1L);
        } else {
            //routetravel
            srfCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(-1L);
        }
        srfCustomer.setDisplayOneColumn(false);
        srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfCustomer.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A null selection counts as id -1L. Example: with current customer 17,
                        // choosing 17 again does nothing, while choosing 23 or clearing the field
                        // sets the new customer and refreshes. When there is no current customer,
                        // every event is taken, even a null one.
                        Customer cust = srfCustomer.getSelectedCustomer();
                        // The user selected another customer from the search box
                        if (getCustomer() == null
                                || getCustomer().getID() != (cust != null ? cust.getID() : -1L)) {
                            setCustomer(cust);
                            fireSelectionChanged();
                            srfCustomer.setFiringActionEvent(false);
                            srfCustomer.setEnabled(true);
                            // Passes the new customer id, or -1L, on to the route date field so
                            // that field follows the header choice.
                            refreshCustomerOnDeliveryDateField();

                            requestFocus();
                        }
                    }
                });
        lblCustomer.setLabelFor(srfCustomer);
        srfCustomer.setShowInstructions(true, "BatchDeliveryNote");
        srfCustomer.getAccessibleContext().setAccessibleName(res.getString("lblCustomer_Text"));

        headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        headerPanel.add(lblCustomer);
        headerPanel.add(srfCustomer);

        // Route mode only: adds the All / Until-date radio buttons and a route date field, which
        // getSelectedDate, generateDeliveryNotes and actionCompletenessCheck read.
        if (isScanByRoute()) {
            rbAll = new AllRBBtnGroup().createABSRBBtnGroup();
            // Defaults to UNTIL_DATE (2). The listener is added afterwards, so AllChangeListener
            // does not run for this initial value and the date field keeps its own initial state.
            rbAll.setSelectedValue(2);
            rbAll.addPropertyChangeListener(new AllChangeListener());

            txtRouteDate = new JABSDateFieldDelivery();
            txtRouteDate.setGarmentVisitDaysOnly(true);
            txtRouteDate.addDateChangeListener(new DateChangeListener() {
                public void processData(DateChangedEvent dce) {
                    // Every route date change triggers fireSelectionChanged, just as a customer
                    // change does.
                    fireSelectionChanged();
                }
            });

            headerPanel.add(rbAll.getRBButton(AllRBBtnGroup.ALL));
            headerPanel.add(rbAll.getRBButton(AllRBBtnGroup.UNTIL_DATE));
            headerPanel.add(txtRouteDate);
        }
    }

    /**
     * Only route mode has a date field; a cleared customer is passed to it as -1L.
     */
    private void refreshCustomerOnDeliveryDateField() {
        Customer cust = srfCustomer.getSelectedCustomer();
        if (isScanByRoute()) {
            if (cust == null) {
                txtRouteDate.setCustomerID(-1L);
            } else if (isScanByRoute()) {
                txtRouteDate.setCustomerID(cust.getID());
            }
        }
    }

    /**
     * Gets selected date from the rbUntilDate.
     *
     * @return Selected date from the date field.
     */
    protected Date getSelectedDate() {
        // Null means no date limit. It is returned outside route mode and when ALL is chosen; only
        // UNTIL_DATE returns the field's date.
        Date untilRouteDate = null;
        if (isScanByRoute() && rbAll.getSelectedValue() == AllRBBtnGroup.UNTIL_DATE) {
            untilRouteDate = txtRouteDate.getSQLDate();
        }
        return untilRouteDate;
    }

    /**
     * Deleting a record by id does nothing in this table.
     */
    public void deleteRecord(long id) throws Exception {
        // do nothing
    }

    /**
     * Builds one header row with the current customer's number and name, so getCustomer must be
     * non-null whenever printing is started.
     */
    public ArrayList getHeaderForPrint() {
        ArrayList header = new ArrayList();
        header.add(new ABSPrintGridHeaderRow(res.getString("lblCustomer"),
                Long.valueOf(getCustomer().getNumber()),
                getCustomer().getName()));
        return header;
    }

    @Override
    protected ArrayList getButtonsToolBarSpecial() {
        // Loaded again here so the button texts below do not depend on createHeaderPanel having
        // run first.
        res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
        // The parent's buttons come first in the list; a null list from the parent is replaced by
        // an empty one.
        ArrayList list = super.getButtonsToolBarSpecial();
        if (list == null) {
            list = new ArrayList();
        }

        // add the button for completenes check
        btnCompleteness = new JABSButton(true);
        btnCompleteness.setText("F4 " + res.getString("btnCompleteness"));
        btnCompleteness.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/completeness.gif"));
        // Link action
        actionCompleteness = new CompletenessAction();
        // The true flag of each KeyStroke in this method makes the shortcut fire on key release
        // rather than key press.
        linkActionToButton(actionCompleteness, btnCompleteness, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true));
        list.add(btnCompleteness);

        // add the button for container sticker
        btnContainerSticker = new JABSButton(true);
        btnContainerSticker.setText("F6 " + res.getString("btnContainerSticker"));
        btnContainerSticker.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printgrid.gif"));
        // Before each print, the current customer is copied into the sticker settings, then the
        // selected view rows are printed through ContainerStickerUtil.
        linkActionToButton(new AbstractAction("containerSticker") {
            public void actionPerformed(ActionEvent e) {
                //print
                getContainerStickerSettings().setCustomer(getCustomer());
                ContainerStickerUtil.printContainerSticker(CustomerDeliveryScanTable.this,
                        MainFrame.getInstance(),
                        getContainerStickerSettings(),
                        true,
                        getTableModel(),
                        getTable().getSelectedRows());
            }
        }, btnContainerSticker, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true));
        // The F6 action is linked in every case, but the button is only placed on the toolbar when
        // the workstation setting enables container stickers.
        if (ABSSettings.getWorkstationSettings().isPrintContainerSticker()) {
            list.add(btnContainerSticker);
        }

        // add the button for delivery note generation
        btnGenerateDeliveryNotes = new JABSButton(true);
        btnGenerateDeliveryNotes.setTABTraverseable(false);
        btnGenerateDeliveryNotes.setText("F8 " + res.getString("btnMakeDelNote_Text"));
        btnGenerateDeliveryNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));
        btnGenerateDeliveryNotes.setToolTipText(res.getString("btnMakeDelNote_Text"));
        // Starts disabled; refreshToolbar enables it once the grid has rows and the access level
        // allows it.
        btnGenerateDeliveryNotes.setEnabled(false);
        // Link action
        actionGenerateDeliveryNotes = new GenerateDeliveryNotes();
        linkActionToButton(actionGenerateDeliveryNotes, btnGenerateDeliveryNotes,
                KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true));
        list.add(btnGenerateDeliveryNotes);
        // add the mark all button
        btnMarkAll = new JABSButton(true);
        btnMarkAll.setText(res.getString("btnMarkAll_Text"));
        btnMarkAll.setToolTipText(res.getString("btnMarkAll_ToolTipText"));
        btnMarkAll.setTABTraverseable(false);
        btnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/selectall.gif"));
        AbstractAction markAllAction = new AbstractAction("markall") {
            public void actionPerformed(ActionEvent e) {
                actionMarkAll();
            }
        };
        // Ctrl+A and Ctrl+U are bound through the button's input map with WHEN_IN_FOCUSED_WINDOW,
        // so they work wherever focus is inside the window. The key path calls actionMarkAll
        // directly and leaves match false.
        btnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK, true), "markall");
        btnMarkAll.getActionMap().put(markAllAction.getValue(AbstractAction.NAME), markAllAction);
        // A click runs this listener instead, which sets match to true only for the duration of
        // the mark-all call.
        btnMarkAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                match = true;
                actionMarkAll();
                match = false;
            }
        });
        list.add(btnMarkAll);

        // add the unmark all button
        btnUnMarkAll = new JABSButton(true);
        btnUnMarkAll.setText(res.getString("btnUnMarkAll_Text"));
        btnUnMarkAll.setToolTipText(res.getString("btnUnMarkAll_ToolTipText"));
        btnUnMarkAll.setTABTraverseable(false);
        btnUnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deselectall.gif"));
        AbstractAction unmarkAllAction = new AbstractAction("unmarkall") {
            public void actionPerformed(ActionEvent e) {
                actionUnMarkAll();
            }
        };
        btnUnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK, true), "unmarkall");
        btnUnMarkAll.getActionMap().put(unmarkAllAction.getValue(AbstractAction.NAME), unmarkAllAction);

        // Same click-only match handling as for mark all, around actionUnMarkAll.
        btnUnMarkAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                match = true;
                actionUnMarkAll();
                match = false;
            }
        });
        list.add(btnUnMarkAll);

        // The module check asks the app server using the current plant's code. If it throws, the
        // error is handled and the list is returned without the address sticker button, leaving
        // btnPrintAddressSticker null.
        try {
            boolean hasModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRINTADDRESSSTICKER");
            if (hasModule) {
                btnPrintAddressSticker = new JABSButton(true);
                btnPrintAddressSticker.setTABTraverseable(false);
                btnPrintAddressSticker.setText(res.getString("btnPrintAddressSticker"));
                btnPrintAddressSticker.setToolTipText(res.getString("btnPrintAddressSticker_Tooltip"));
                btnPrintAddressSticker.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printreport.gif"));
                btnPrintAddressSticker.setEnabled(true);
                // Link action
                PrintCustomerAddressStickerAction printCustomerAddressStickerAction = new PrintCustomerAddressStickerAction();
                linkActionToButton(printCustomerAddressStickerAction, btnPrintAddressSticker, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true));
                list.add(btnPrintAddressSticker);
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        return list;
    }

    /**
     * Builds the input for MakeDeliveryNoteDialog from the selected rows; with no selection,
     * nothing happens.
     */
    protected void generateDeliveryNotes() {
        int[] selected = table.getSelectedRows();
        if (selected.length > 0) {
            HashMap<CustomerLink, ArrayList<Date>> customers = new HashMap();
            CustomerLink customer = null;
            Date dsPlannedDelDate = null;
            ArrayList departments = new ArrayList();
            ArrayList distributionPoints = new ArrayList();
            DeliveryScan ds;
            Date deliveryScansReferenceDate = null;
            Date deliveryDate = null;
            // Only an until-date choice in route mode yields a reference date. Otherwise it stays
            // null and is not passed to the dialog.
            if (isScanByRoute() && rbAll.getSelectedValue() == AllRBBtnGroup.UNTIL_DATE) {
                deliveryScansReferenceDate = txtRouteDate.getSQLDate();
            }
            for (int i = 0; i < selected.length; i++) {
                // View rows are converted to model rows so that sorting the table does not change
                // which scans are used; rows whose scan is null are skipped.
                ds = (DeliveryScan) getTableModel().getObjectAt(
                        getTable().convertViewRowToModelRow(selected[i]));
                if (ds != null) {
                    customer = ds.getCustomerLink();
                    dsPlannedDelDate = ds.getCalculatedPlannedDeliveryDate();
                    // deliveryDate survives only if every selected scan has the same planned date.
                    // Example: D1, D1 keeps D1, while D1, D1, D2 ends with null. Once null it
                    // stays null, because each later step either keeps it or sets it to null
                    // again.
                    if (customers.size() == 0) {
                        deliveryDate = dsPlannedDelDate;
                    } else if (ABSUtil.compareSQLDates(deliveryDate, dsPlannedDelDate) != 0) {
                        deliveryDate = null;
                    }
                    //if customer not exists add it
                    if (customers.get(customer) == null) {
                        customers.put(customer, (ArrayList) Stream.of(dsPlannedDelDate).collect(Collectors.toList()));
                    } else {
                        if (!customers.get(customer).contains(dsPlannedDelDate)) {
                            customers.get(customer).add(dsPlannedDelDate);
                        }
                    }
                    // departments and distributionPoints receive one entry per scan, so duplicates
                    // and null distribution points are kept.
                    departments.add(ds.getDepartmentLink());
                    distributionPoints.add(ds.getDistributionPointLink());
                    //set departmentlink if deliverypoint exists
                    if (ds.getDistributionPointLink() != null) {
                        // Mutates the scan's distribution point link so that it carries the scan's
                        // department link into the dialog.
                        ds.getDistributionPointLink().setDepartmentLink(ds.getDepartmentLink());
                    }
                }
            }

            MakeDeliveryNoteDialog makeDialog = new MakeDeliveryNoteDialog(
                    MainFrame.getInstance(),
                    getParentPresentationObject(),
                    0,
                    distributionPoints) {
                @Override
                protected boolean isFromBatchDeliveryNoteDialog() {
                    return true;
                }

                @Override
                protected boolean useDeliveryCalendarDate() {
                    // Returns true only when getDistributionPoints holds exactly one entry;
                    // otherwise the calendar date is not used.
                    if (getDistributionPoints() != null && getDistributionPoints().size() == 1) {
                        return true;
                    }
                    return false;
                }
            };

            makeDialog.setWithRoute(isScanByRoute());
            makeDialog.setParentTable(this, table.getSelectedRows());
            // A single RouteControl with id -1L is passed as the route list.
            ArrayList routecontrols = new ArrayList();
            routecontrols.add(new RouteControl(-1L));

            // Empty department or distribution point lists are passed as null. deliveryDate is
            // null unless all selected scans agreed on one planned date.
            makeDialog.setRedisplayFields(
                    ABSUtil.removeDuplicates(routecontrols),
                    customers,
                    departments != null && departments.size() > 0 ? departments : null,
                    distributionPoints != null && distributionPoints.size() > 0 ? distributionPoints : null,
                    deliveryDate);
            if (deliveryScansReferenceDate != null) {
                makeDialog.setDeliveryScansReferenceDate(deliveryScansReferenceDate);
            }
        }
    }

    protected void makePrintAdressStickerAction() {
        JABSPresentationObject parent = getParentPresentationObject();
        // Stickers are made only when the parent is a JBatchDeliveryNote; for any other parent the
        // action does nothing.
        if (parent instanceof JBatchDeliveryNote) {
            // The customer comes from the search field and may be null if none is picked.
            Customer cust = srfCustomer.getSelectedCustomer();

            // Retrieve the deliverpoints for selected delivery scans
            HashSet deliveryPoints = new HashSet();
            int[] selectedRows = getTable().getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++) {
                // Scans without a distribution point link are skipped. The set collapses scans
                // that share a delivery point into one sticker target.
                DeliveryScan ds = (DeliveryScan) getTableModel().getObjectAt(getTable().convertViewRowToModelRow(selectedRows[i]));
                if (ds.getDistributionPointLink() != null) {
                    deliveryPoints.add(ds.getDistributionPointLink().getDeliveryPoint());
                }
            }

            // Print the addressstickers
            new PrintCustomerAddressStickerForm(parent.getParentFrame(),
                    parent.getParentDataEntryForm().getTitle(), cust, deliveryPoints);
        }
    }

    @Override
    protected void refreshToolbar() {
        // The parent's state is applied first and the checks below override it. The access-level
        // check comes last so that it wins over the row-based enabling.
        super.refreshToolbar();
        boolean gridFilled = tableModel.getRowCount() != 0;
        // Level 0 is full access, and mark/unmark need it plus a non-empty grid. btnMarkAll is
        // used without a null check, so getButtonsToolBarSpecial must have run before this.
        boolean fullAccess = getAccessLevel() == 0;
        btnMarkAll.setEnabled(fullAccess && gridFilled);
        btnUnMarkAll.setEnabled(fullAccess && gridFilled);
        if (btnCompleteness != null) {
            // Only allow to call completeness check on 1 delivery scan
            if (completnessCheckDialog == null) {
                btnCompleteness.setEnabled(table.getSelectedRows().length == 1);
            }
        }
        if (btnContainerSticker != null) {
            // Container stickers need at least 1 selected delivery scan
            btnContainerSticker.setEnabled(table.getSelectedRows().length > 0);
        }
        // Delivery note generation and address stickers only need rows in the grid, not a
        // selection; modify needs exactly one selected row.
        if (getTableModel().getRowCount() > 0) {
            // one delivery scan must be selected to modify it
            btnModify.setEnabled(table.getSelectedRows().length == 1);
            // enable delivery notes
            btnGenerateDeliveryNotes.setEnabled(true);
            if (btnPrintAddressSticker != null) {
                btnPrintAddressSticker.setEnabled(true);
            }
        } else {
            btnGenerateDeliveryNotes.setEnabled(false);
            if (btnPrintAddressSticker != null) {
                btnPrintAddressSticker.setEnabled(false);
            }
        }

        //Check access level
        if (getAccessLevel() == 1) {
            // Modify deliverynote is not possible
            btnModify.setEnabled(false);
            // disable delivery notes
            btnGenerateDeliveryNotes.setEnabled(false);
        }

    }

    /**
     * Editing uses the inherited DeliveryScanDialog with this table's access level and model.
     */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return new BatchDeliveryNoteAbstractTable.DeliveryScanDialog(this,
                getAccessLevel(), tableModel);
    }

    /**
     * Initializes the table model.
     *
     * @return The initialized table model
     */
    protected IABSTableModel initTableModel() {
        return new CustomerDeliveryScanTableModel();
    }

    @Override
    public boolean isColumnSuposeToShow(int columnIndex) {
        // Column 12 is shown when hasOutScanNoDelivery or isCustomerEUT is true, and column 14
        // only when isCustomerEUT is true. Every other index is decided by the parent.
        if (columnIndex == 12) {
            return hasOutScanNoDelivery() || isCustomerEUT();
        } else if (columnIndex == 14) {
            return isCustomerEUT();
        } else {
            return super.isColumnSuposeToShow(columnIndex);
        }
    }

    /**
     * Initializes the table columns model.
     *
     * @return A TableColumnModel with all columns in it
     */
    protected TableColumnModel initTableColumnModel() {
        // Five columns with model indices 0 to 4 and their initial widths in pixels; column 1 is
        // the widest at 235 and column 4 the narrowest at 50.
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 110));
        tcm.addColumn(new TableColumn(1, 235));
        tcm.addColumn(new TableColumn(2, 75));
        tcm.addColumn(new TableColumn(3, 135));
        tcm.addColumn(new TableColumn(4, 50));

        return tcm;
    }

    /**
     * Opens a completeness check for the first selected row; refreshToolbar enables the button
     * only when exactly one row is selected. Any exception here, including one from an empty
     * selection, is shown with the cannotOpenComplCheck message.
     */
    public void actionCompletenessCheck() {
        try {
            Date date = null;
            DeliveryScan ds = (DeliveryScan) getTableModel().getObjectAt(getTable().convertViewRowToModelRow(table.getSelectedRows()[0]));
            // Business unit, plant department and selection parameters come from
            // determineCompletnessCheckParams and are passed to the dialog unchanged.
            DTOBatchDeliveryNote dto = determineCompletnessCheckParams();
            long processingBusinessUnitId = dto.getProcessingBusinessUnitId();
            long processingPlantDepartmentId = dto.getProcessingPlantDepartmentId();
            long internalBusinessUnitId = dto.getInternalBusinessUnitId();
            long internalPlantDepartmentId = dto.getInternalPlantDepartmentId();
            int plantDepartmentSelection = dto.getPlantDepartmentSelection();
            // Route mode passes the BatchDeliveryNote key and a date. Otherwise the key argument
            // is null and date stays null.
            if (isScanByRoute()) {
                if (rbAll.getSelectedValue() == AllRBBtnGroup.ALL) {
                    // ALL has no route date, so the customer's next delivery date for the scan's
                    // department is calculated instead. UNTIL_DATE takes the date field's value.
                    date = calculateDeliveryDate(getCustomer(), ds.getDepartmentLink().getDepartment());
                } else {
                    date = txtRouteDate.getSQLDate();
                }
                completnessCheckDialog = new CompletnessCheckDialog(MainFrame.getInstance(),
                        "BatchDeliveryNote", getCustomer(), ds.getDepartmentLink().getDepartment(),
                        null, false, true, false, date, true, false, null, 0,
                        processingBusinessUnitId, processingPlantDepartmentId, internalBusinessUnitId,
                        internalPlantDepartmentId, true, plantDepartmentSelection) {
                    @Override
                    protected void processWindowEvent(WindowEvent e) {
                        // On close, the table is notified, the field is cleared and refreshToolbar
                        // runs, which re-enables the button only if exactly one row is selected.
                        if (e.getID() == WindowEvent.WINDOW_CLOSED) {
                            CustomerDeliveryScanTable.this.dialogClosed();

                            // No completeness check is selected
                            completnessCheckDialog = null;
                            CustomerDeliveryScanTable.this.refreshToolbar();
                        }
                        // The default font is restored after every window event this dialog
                        // processes, not only after closing.
                        super.processWindowEvent(e);
                        // Restore the default font for the application
                        ABSSettings.setDefaultFont();
                    }

                    @Override
                    public void setOnlyDeliveryDays(boolean onlyDeliveryDays) {
                        // Ignores the argument and always limits the route-mode dialog to delivery
                        // days.
                        super.setOnlyDeliveryDays(true);
                    }
                };
                // dialogOpened runs after construction. The button is disabled below until the
                // close handler clears completnessCheckDialog.
                dialogOpened();
            } else {
                // Same dialog without a key or date; unlike the route-mode one, it does not
                // override setOnlyDeliveryDays.
                completnessCheckDialog = new CompletnessCheckDialog(MainFrame.getInstance(),
                        null, getCustomer(), ds.getDepartmentLink().getDepartment(),
                        null, false, true, false, date, true, false, null, 0,
                        processingBusinessUnitId, processingPlantDepartmentId, internalBusinessUnitId,
                        internalPlantDepartmentId, true, plantDepartmentSelection) {
                    @Override
                    protected void processWindowEvent(WindowEvent e) {
                        if (e.getID() == WindowEvent.WINDOW_CLOSED) {
                            CustomerDeliveryScanTable.this.dialogClosed();

                            // No completeness check is selected
                            completnessCheckDialog = null;
                            CustomerDeliveryScanTable.this.refreshToolbar();
                        }
                        super.processWindowEvent(e);
                        // Restore the default font for the application
                        ABSSettings.setDefaultFont();
                    }
                };
                dialogOpened();
            }
            btnCompleteness.setEnabled(false);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("cannotOpenComplCheck"));
        }
    }

    protected void setCurrentDeliveryScanInsideDialog(JDataEntryDialog dialog,
            DeliveryScan ds) {
        // A null scan leaves the dialog unchanged. Otherwise the scan's route (null without a
        // route control), customer, department, distribution point and delivery point links go to
        // the JDeliveryScan form with the plant department id, so the dialog's presentation object
        // must be a JDeliveryScan.
        if (ds == null) {
            return;
        }
        // Pass the customer and routecontrol
        if (ds.getRouteControl() != null) {
            ((JDeliveryScan) dialog.getPresentationObject()).setRedisplayFields(ds.getRouteControl().getRoute(), ds.getCustomerLink(),
                    ds.getDepartmentLink(), ds.getDistributionPointLink(), -1, getPlantDepartmentId(), ds.getDeliveryPointLink());
        } else {
            ((JDeliveryScan) dialog.getPresentationObject()).setRedisplayFields(null, ds.getCustomerLink(),
                    ds.getDepartmentLink(), ds.getDistributionPointLink(), -1, getPlantDepartmentId(), ds.getDeliveryPointLink());
        }
    }

    public void actionMarkAll() {
        // Selects every row from 0 to the last, then refreshToolbar updates the
        // selection-dependent buttons. The mark buttons are enabled only while the grid has rows.
        table.setRowSelectionInterval(0, tableModel.getRowCount() - 1);
        refreshToolbar();
    }

    public void actionUnMarkAll() {
        // Leaves exactly the first row selected rather than an empty selection, and then refreshes
        // the toolbar.
        table.setRowSelectionInterval(0, 0);
        refreshToolbar();
    }

    public void setProcessingBusinessUnitID(long processingBusinessUnitID) {
        this.processingBusinessUnitID = processingBusinessUnitID;
    }

    public long getProcessingBusinessUnitID() {
        return processingBusinessUnitID;
    }

    private Date calculateDeliveryDate(Customer cust, Department dept) {

        // Today is converted to the server's long form, and the answer is converted back to a
        // Date.
        Calendar now = Calendar.getInstance();
        Date currentDate = new Date(now.getTimeInMillis());

        Date delDate;
        try {
            delDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDateWithRouteStop(ABSUtil.fromDateToLong(currentDate),
                    cust.getID(), dept.getID(), 0, true, -1L));
        } catch (Exception ex) {
            // Any server error is only logged, and today is used as the delivery date.
            ExceptionHandler.handleWithLogOnly(ex, "Error");
            delDate = currentDate;
        }
        return delDate;
    }

    public Customer getSelectedCustomer() {
        // Reads the search field directly rather than the customer held by getCustomer.
        return srfCustomer.getSelectedCustomer();
    }

    public void setProcessingBusinessUnitFilter(BusinessUnit bu) {
        // A null business unit becomes -1L. hasInternalCalc chooses the filter as in
        // createHeaderPanel, while the internal processing filter is set separately by
        // setInternalBusinessUnitFilter.
        long id = bu == null ? -1L : bu.getID();
        if (!hasInternalCalc()) {
            //indicates that it's a routetravel
            srfCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(id);
        } else {
            //not a routetravel
            srfCustomer.setFilterCustActivitiesProcessingBU(id);
        }
    }

    public void setInternalBusinessUnitFilter(BusinessUnit bu) {
        // Applies the same null-to-minus-one rule to the internal processing filter, whatever
        // hasInternalCalc returns.
        long id = bu == null ? -1L : bu.getID();
        srfCustomer.setFilterCustActivitiesInternalProcessBU(id);
    }

    /**
     * These toolbar actions only delegate, so the F8, F4 and F12 shortcuts and the button clicks
     * share one code path.
     */
    protected class GenerateDeliveryNotes extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            generateDeliveryNotes();
        }
    }

    protected class CompletenessAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            actionCompletenessCheck();
        }
    }

    protected class PrintCustomerAddressStickerAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            makePrintAdressStickerAction();
        }
    }

    private class AllChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // ALL disables and clears the date and fires a selection change at once. UNTIL_DATE
            // enables the field and sets it to today.
            if (rbAll.getSelectedValue() == AllRBBtnGroup.ALL) {
                //Date of scan is not taken into account, only route and customer.
                txtRouteDate.setEnabled(false);
                txtRouteDate.setDate(null);
                fireSelectionChanged();
            } else {
                txtRouteDate.setEnabled(true);
                txtRouteDate.setDate(new Date(System.currentTimeMillis()));
            }
        }
    }

    private class AllRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * These values are compared against getSelectedValue; UNTIL_DATE is the default set in
         * createHeaderPanel.
         */
        static final int ALL = 1;
        static final int UNTIL_DATE = 2;

        /**
         * Reads res from the outer class, so it must be built after res is loaded, as
         * createHeaderPanel does.
         */
        AllRBBtnGroup() {
            optionValues = new int[2];
            optionText = new String[2];
            optionValues[0] = ALL;
            optionText[0] = res.getString("lblAll");
            optionValues[1] = UNTIL_DATE;
            optionText[1] = res.getString("All_UntilDate");

        }
    }

}
