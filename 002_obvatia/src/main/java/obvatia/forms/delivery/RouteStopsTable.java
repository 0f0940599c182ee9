/*
 * Shows the stops of one delivery route in a sortable grid and lets the user add, edit, delete,
 * move and auto-order them. The route is set from outside through setRedisplayFields and cleared
 * by resetRoute, and most actions and toolbar states depend on whether it is null. Stops are
 * loaded from the delivery manager with getAllRouteStops, filtered by the active-only check box,
 * and the refresh paths save and restore the parent's changed flag so that reloading does not
 * count as an edit. Stop numbering is kept by RouteStopTableModel, which is told about each sort
 * and about each swap before rows move.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.forms.MainFrame;
import obvatia.forms.POSequenceTable;
import obvatia.models.delivery.RouteStopTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSTableSorter;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RouteStopsTable extends POSequenceTable {
    /**
     * Labels and messages come from this bundle; transient keeps it out of serialization.
     */
    transient ABSResourceBundle res = ABSResourceBundle.getBundle("Route_Res");

    private Route route = null;
    /**
     * When true, stop numbers are fixed: the up/down buttons and the auto-order button are hidden
     * and auto-order stays disabled.
     */
    private boolean stopNrImportant;

    private JABSButton btnMove;
    private JABSButton btnAutoOrder;

    /**
     * The open move dialog, kept so that a new move or destroying the table disposes it first.
     */
    private MoveStopDialog moveStopDialog;
    private JABSCheckBox cbShowActiveOnly;

    public RouteStopsTable(JABSPresentationObject parentPresentationObject) {
        super(parentPresentationObject, 111);
        setTitle(res.getString("titleStops"));
        setReportTitle(res.getString("titleRoute_Stops1"));
        //OTHER ACTIONS
        btnAdd.setEnabled(false);
        setAccessLevel(parentPresentationObject.getAccessLevel());
        // Relies on stopNrImportant having been read in createGrid.
        setVisibleUpDownButtons(!stopNrImportant);
        btnAutoOrder.setVisible(!stopNrImportant);
        setDelFromDatabase(true);
        cbShowActiveOnly.setSelected(true);
    }

    protected void createGrid() {
        super.createGrid();
        // Defaults to true, so a failed settings lookup leaves the restrictive mode with
        // reordering hidden.
        stopNrImportant = true;
        try {
            stopNrImportant = ProxyAppServer.getInstance().getBooleanSettingValue("STOPNRIMPORTANT");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // Turns sorting on and registers model column 0 as the sort column.
        table.setSortingAllowed(true);
        ((ABSTableSorter) table.getModel()).addSortingColumn(0, true, true);
    }

    @Override
    public ArrayList getHeaderForPrint() {
        String dayDescr = "";
        // getWeekdays is indexed by the Calendar day constants, so the route's day number is first
        // converted to Java's numbering.
        String[] weekDays = new DateFormatSymbols().getWeekdays();
        try {
            // Any null along this chain throws NullPointerException, which the catch below turns
            // into the weekday fallback.
            dayDescr = route.getDrivingDay().getDescription(ABSSettings.getCurrentLanguage()).getDescription();
        } catch(NullPointerException e) {
            // no description for the driving day: use the locale's weekday name
            dayDescr = weekDays[ABSUtil.fromABSToJavaDayOfWeek(route.getDrivingDay().getDayNumber())];
        }
        // Two header rows for the printout: the driving day, then the route number with its
        // description.
        ArrayList header = new ArrayList();
        header.add(new ABSPrintGridHeaderRow(res.getString("dayDescr"), dayDescr));
        header.add(new ABSPrintGridHeaderRow(res.getString("titleRoute"), Long.valueOf(route.getRouteNumber()), route.getDescription()));
        return header;
    }

    /**
     * Returning false cancels the delete; a stored stop can trigger up to two confirmations.
     */
    protected boolean actionsBeforeDelete(Object obj) throws Exception {
        RouteStop routeStop = (RouteStop) obj;
        // Stops not yet saved (ID 0 or less) skip the server checks and may always be deleted.
        if (routeStop.getID() > 0) {
            // Outstanding straight-even returns for this stop and customer only warn; the user may
            // still go on.
            boolean straightEvenReturnRecordsExists = ProxyAppServer.getInstance().getDeliveryMgr().existsOutstandingStraightEvenReturns(routeStop.getID(), routeStop.getCustomer().getID());
            if (straightEvenReturnRecordsExists && JOptionPane.showConfirmDialog(this, res.getString("msgDeleteOutStLine"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return false;
            }

            // Only a result of 1 asks about cleaning standards; any other value lets the delete
            // proceed.
            int ret = ProxyAppServer.getInstance().getDeliveryMgr().canDeleteRouteStop(routeStop.getCustomer().getID(), routeStop.getID(), routeStop.getRoute().getDrivingDay().getID());
            if (ret == 1 && JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
                    res.getString("msgCleanStandards"),
                    res.getString("msgWarning"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteRecord(long id) throws Exception {
        // a stop not stored yet (no positive ID) only leaves the grid
        if (id > 0)
            ProxyAppServer.getInstance().getDeliveryMgr().deleteRouteStop(id);
    }

    /**
     * The open dialog is updated as well, so a stop edited after a route change uses the new
     * route.
     */
    public void setRedisplayFields(Route route) {
        if (dataEntryDialog != null) {
            RouteStopDialog rsd = (RouteStopDialog) dataEntryDialog;
            rsd.setRedisplayFields(route);
        }
        this.route = route;
    }

    protected void resetRoute() {
        this.route = null;
        // the buttons that need a route (Add, Auto order) follow
        refreshToolbar();
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        RouteStopDialog rsd = new RouteStopDialog(getAccessLevel(), (tableModel));
        // A new dialog starts with the current route, which may be null.
        rsd.setRedisplayFields(route);
        return rsd;
    }

    public void actionRefreshGrid() {
    }

    /**
     * After filling the model the status bar shows the row count, and the first row is selected
     * when there is one.
     */
    public void populate(ArrayList data) {
        getTableModel().setDataArray(data);
        MainFrame.getInstance().statusBarPanel.displayCounterLines(getTableModel().getRowCount());
        if (tableModel.getRowCount() > 0)
            table.setRowSelectionInterval(0, 0);
    }

    protected void createJustGrid() {
        // The table bolds rows chosen by isRowShowInBold, and after each sort it hands the
        // sorter's index array to the model so the model's indexes match the displayed order.
        table = new JABSTable(tableModel, tableColumnModel) {
            protected boolean shouldRowUseBoldFont(int row) {
                return isRowShowInBold(row);
            }

            @Override
            public void sort() {
                // The sort must run first so the index array reflects the new order.
                super.sort();
                try {
                    RouteStopTableModel model = (RouteStopTableModel) tableModel;
                    ABSTableSorter sorter = (ABSTableSorter) table.getModel();
                    model.updateIndexesForSwap(sorter.getIndexesArray());
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }

        };
    }

    protected IABSTableModel initTableModel() {
        return new RouteStopTableModel();
    }

    /**
     * Model columns 3 and 7 get no view column, so they are never shown; the second argument is
     * the width.
     */
    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 75));
        tcm.addColumn(new TableColumn(1, 75));
        tcm.addColumn(new TableColumn(2, 170));
        tcm.addColumn(new TableColumn(4, 160));
        tcm.addColumn(new TableColumn(5, 82));
        tcm.addColumn(new TableColumn(6, 118));
        tcm.addColumn(new TableColumn(8, 75));
        return tcm;
    }

    @Override
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        return null;
    }

    /**
     * Stop numbers are recalculated from the selected row's model index, not its view index; for
     * example view row 2 may map to model row 5 after a sort, and 5 is what the model gets.
     */
    protected void actionBeforeSwapRows() {
        int selectedIndex = table.getSelectedRow();
        int modelRow = table.convertViewRowToModelRow(selectedIndex);
        ((RouteStopTableModel) tableModel).recalculateStopNumbers(modelRow);
    }

    /**
     * Edit dialog for one stop, with a JRouteStop as its form.
     */
    private class RouteStopDialog extends JDataEntryDialog {
        public RouteStopDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel, false);
            setTitleForm(res.getString("titleStop"));
        }

        public void setRedisplayFields(Route route) {
            ((JRouteStop) absPresentationObject).setRedisplayFields(route);
        }

        @Override
        protected JABSPresentationObject createPresentationObject() {
            return new JRouteStop();
        }
    }

    @Override
    protected void refreshToolbar() {
        // The superclass sets the standard buttons first; the extra buttons below are derived from
        // that result.
        super.refreshToolbar();
        // Mode 3 of the parent is kept read-only for adding, even after the superclass re-enabled
        // the Add button; so is the table before a route is shown (Add is off from the start).
        if (route == null || getParentPresentationObject() != null && getParentPresentationObject().getMode() == 3)
            btnAdd.setEnabled(false);
        // Move is allowed exactly when Modify is.
        btnMove.setEnabled(btnModify.isEnabled());
        // Auto-order needs a route, access level 0 and a non-fixed numbering; for example access
        // level 1 keeps it disabled even with a route shown.
        btnAutoOrder.setEnabled((route != null) && (getAccessLevel() == 0) && (!stopNrImportant));
    }

    protected ArrayList getButtonsToolBarSpecial() {
        ArrayList buttons = super.getButtonsToolBarSpecial();
        // The bundle is reloaded here in case this runs from the superclass constructor, before
        // the field initializer has assigned res.
        res = ABSResourceBundle.getBundle("Route_Res");
        btnMove = new JABSButton(true);
        btnMove.setText(res.getString("btnMove_Text"));
        btnMove.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/MoveStop.gif"));
        btnMove.setToolTipText(res.getString("btnMove_Text"));
        btnMove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionMove();
            }
        });

        btnAutoOrder = new JABSButton(true);
        btnAutoOrder.setText(res.getString("btnAutoOrder"));
        btnAutoOrder.setToolTipText(res.getString("btnAutoOrder"));
        btnAutoOrder.setTABTraverseable(false);
        btnAutoOrder.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/autoorder.gif"));
        btnAutoOrder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionAutoOrder();
            }
        });

        // Move starts disabled until refreshToolbar matches it to Modify; it is placed first in
        // the toolbar and Auto-order last.
        btnMove.setEnabled(false);
        buttons.add(0, btnMove);
        buttons.add(btnAutoOrder);
        return buttons;
    }

    /**
     * Moves the selected stop to another place through MoveStopDialog, which receives this table
     * and the stop's customer.
     */
    protected void actionMove() {
        int modelRow = table.convertViewRowToModelRow(table.getSelectedRow());
        // A model row of -1 means no usable selection.
        if (modelRow == -1)
            return;
        RouteStop rs = (RouteStop) tableModel.getObjectAt(modelRow);
        // Stops with a pending insert ('I') or update ('U') are refused with a message until they
        // are saved.
        if (rs.getDbFlag() == 'I' || rs.getDbFlag() == 'U') {
            JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgNotSaved"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Any earlier move dialog is disposed so only one stays open.
        if (moveStopDialog != null) {
            moveStopDialog.dispose();
        }
        try {
            moveStopDialog = new MoveStopDialog(getParentFrame(), rs.getCustomer(), rs, this);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("Error"));
        }
    }

    /**
     * Replaces the moved stop rs1 by its new state rs2, but only when rs2 is still on the same
     * route by ID; a stop moved from route 5 to route 7 simply leaves this grid.
     */
    public void refreshAfterMove(RouteStop rs1, RouteStop rs2) {
        boolean savFlag = getParentPresentationObject().isSomethingChanged();
        if (tableModel.getDataArray() != null)
            tableModel.getDataArray().remove(rs1);

        if (rs1.getRoute().getID() == rs2.getRoute().getID()) {
            if (tableModel.getDataArray() == null)
                tableModel.setDataArray(new ArrayList());
            tableModel.getDataArray().add(rs2);
        }
        // The model is repopulated from its own list and the first row selected, then the parent's
        // changed flag is put back as it was before.
        tableModel.populate(tableModel.getDataArray());
        table.getSelectionModel().setSelectionInterval(0, 0);
        getParentPresentationObject().setSomethingChanged(savFlag);
    }

    /**
     * Lets the server reorder all stops of the route, then reloads them into this table and into
     * the parent JRouteStops so both hold the same list.
     */
    public void actionAutoOrder() {
        if (route == null)
            return;
        // With Modify visible, unsaved changes in the parent block auto-order, because the reload
        // would replace them.
        if (btnModify.isVisible() && getParentPresentationObject().isSomethingChanged()) {
            JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgNotSaved2"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, res.getString("msgAutoOrder1") +
                "\n" +
                res.getString("msgAutoOrder2") +
                "\n" +
                res.getString("msgAutoOrder3"),
                res.getString("msgWarning"),
                JOptionPane.OK_CANCEL_OPTION)) {
            return;
        }
        try {
            int rowSelected = table.getSelectedRow();
            boolean savFlag = getParentPresentationObject().isSomethingChanged();//refresh routes after autoorder
            // Ordering runs through the billing manager while the reload uses the delivery
            // manager, with the same active-only filter as the grid.
            ProxyAppServer.getInstance().getBillingMgr().autoOrderRouteStops(route.getID());
            ArrayList routeStops = ProxyAppServer.getInstance().getDeliveryMgr().getAllRouteStops(route.getID(), cbShowActiveOnly.isSelected());
            getTableModel().setDataArray(routeStops);
            ((JRouteStops) getParentPresentationObject()).setRouteStops(routeStops);
            getParentPresentationObject().setSomethingChanged(savFlag);
            if (tableModel.getRowCount() > 0)//and restore selection
                table.setRowSelectionInterval(rowSelected, rowSelected);
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_autoorder_"));
        }
    }

    /**
     * Exposes the active-only filter so other code can load stops the same way.
     */
    public boolean showActiveOnly() {
        return cbShowActiveOnly.isSelected();
    }

    public boolean actionDestroy() {
        return actionDestroy(false);
    }

    /**
     * The move dialog is disposed before the superclass teardown so it does not outlive the table.
     */
    public boolean actionDestroy(boolean poolJPO) {
        if (moveStopDialog != null) {
            moveStopDialog.dispose();
        }
        return super.actionDestroy(poolJPO);
    }

    @Override
    protected void createAddToolPanel() {
        // The check box starts selected; toggling it reloads the stops without marking the parent
        // as changed.
        cbShowActiveOnly = new JABSCheckBox(res.getString("cbShowActiveOnly"));
        cbShowActiveOnly.setSelected(true);
        cbShowActiveOnly.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionRefreshWithoutFireSomethingChanged();
            }
        });
        addToolPanel = new JPanel();
        addToolPanel.setLayout(new BorderLayout());
        addToolPanel.add(cbShowActiveOnly, BorderLayout.CENTER);
    }

    /**
     * With no route the data array is set to null, which empties the table; a missing parent is
     * treated as having no changes.
     */
    public void actionRefreshWithoutFireSomethingChanged() {
        try {
            JABSPresentationObject parent = getParentPresentationObject();
            boolean savFlag = parent == null ? false : parent.isSomethingChanged();
            ArrayList routeStops = null;
            if (route != null) {
                routeStops = ProxyAppServer.getInstance().getDeliveryMgr().getAllRouteStops(route.getID(), cbShowActiveOnly.isSelected());
            }
            getTableModel().setDataArray(routeStops);
            if(parent != null) {
                parent.setSomethingChanged(savFlag);
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Unlike the method above, this leaves the data untouched when there is no route or no check
     * box yet, and does not restore the parent's changed flag.
     */
    public void actionRefresh() {
        try {
            if (route != null && cbShowActiveOnly != null) {
                ArrayList routeStops = ProxyAppServer.getInstance().getDeliveryMgr().getAllRouteStops(route.getID(),cbShowActiveOnly.isSelected());
                getTableModel().setDataArray(routeStops);
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }
}
