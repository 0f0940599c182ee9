/*
 * Shows the delivery variation lines of one distribution point in an editable Swing grid and saves
 * them through the delivery manager on the application server. Lines can be typed in or added from
 * helper dialogs. The constructor reads settings and module flags once, and these fields then
 * decide which toolbar buttons exist, which server checks run on save and delete, and how packing
 * notes are printed. Saving runs actionSave, then saveRecordWithMessage, then mapRowToObject,
 * which turns a row's ArrayList into a DeliveryVariations object; changed saved rows are updated
 * before unsaved rows are created. Packing note generation and adding lines to existing packing
 * notes run on background threads that report to a progress dialog and reload the grid; the
 * generating thread prints its results on a further daemon thread.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteVO;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.customer.NetPriceCellRenderer;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.scan.PrintContainerStickersForm;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSEditableTablePanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSSelectDeliveryDateField;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.swing.table.ABSEditableTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.NumberCellEditor;
import obvatia.swing.table.StringCellEditor;
import obvatia.swing.table.TableModelConstraintException;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.IndexValidator;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Each grid row is an ArrayList read by fixed positions: 0 holds the line ID, 4 the processed
 * flag, 10 the amount, 12 the translated origin label, 13 the reference, 47 the
 * add-to-existing-packing-note flag, and 48/49 the product conversion data. As the selection
 * listener of its own table, the panel re-enables the delete and toolbar buttons whenever the
 * selected row changes.
 */
public final class DeliveryVariationsChildTable extends JABSEditableTablePanel implements IGeneratingPackingNotes, ListSelectionListener {

    /**
     * Reassigned in getButtonsToolBarSpecial and reloaded in configureTable when null, because
     * that method may run while this field is still unset.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
    /**
     * Only the texts of the warning shown when none of the generated packing notes may be printed
     * come from this bundle.
     */
    private transient ABSResourceBundle resDeliveryNotes = ABSResourceBundle.getBundle("MaintainDeliveryNotes_Res");

    JABSButton btnCopy;
    JABSButton btnZeroLines;
    JABSButton btnGenerate;
    private JABSButton btnAddAverages;
    private JABSButton btnApproveScrutiny;
    private JABSButton btnAddToExistingPN;

    GenerationDeliveryDateDialog dateDialog;
    ApproveScrutinyDialog approveScrutinyDialog;

    /**
     * Setting OVERFREEQTYWARNING; when true, checkOrderedAmount asks the server whether a saved
     * quantity exceeds the free quantity and warns, without blocking the save.
     */
    boolean settingOverFreeQtyWarning;
    /**
     * Settings CHECKONSITEINVLIMIT and CHECKONSITEINVLIMIT3; each selects one of the on-site
     * inventory checks below.
     */
    boolean settingCheckOnSiteInvLimit;
    boolean settingCheckOnSiteInvLimit3;

    /**
     * When set, the next actionSave returns false without saving and clears the flag, so a
     * rejected cell value stops exactly one save.
     */
    boolean invalidNumber = false;
    /**
     * True when the plant has the PACKERS module; together with sysSettingPrintPackers it decides
     * in MyPrintThread whether packer reports, packing notes or both are printed.
     */
    boolean hasPackers = false;
    /**
     * Setting PRINTPACKERS: 2 prints packer reports only, 3 prints packer reports and then packing
     * notes, any other value prints packing notes only.
     */
    private int sysSettingPrintPackers;

    /**
     * Setting DVSHOWPRICEINFO; when true, setCustomer installs currency-aware renderers on the
     * price and amount columns.
     */
    private boolean isDvShowPriceInfo;

    /**
     * ID of the distribution point whose lines are loaded, or -1 when nothing is loaded;
     * populate(long) skips reloading the same ID, clearTable resets it, and actionRefreshGrid only
     * refreshes when it is not -1.
     */
    private long distributionPointIdUsedToPopulate = -1;
    /**
     * Set by setCustomer and read by checkCustomerUsesLoadOptimizerDoc, so it must be set before
     * packing notes are printed with the load optimizer module.
     */
    private Customer customer;
    private boolean showAvgDelQty = false;
    /**
     * Distribution point captured by actionGeneratePackingNotes, actionApproveScrutiny and
     * actionAddToExistingPN; generatePackingNotes and approveScrutiny are called back later by
     * dialogs and use this value, so it must have been set by one of those actions first.
     */
    DistributionPoint dp;
    /**
     * With the LOADOPTIMIZER module, lines are loaded by a special server call, edits of
     * multi-origin lines store only the change, and rows whose position 0 is not a positive ID
     * cannot be opened or modified.
     */
    private boolean hasLoadOptimizer;
    /**
     * Read in configureTable, not in the constructor; the approve scrutiny button and the scrutiny
     * status renderer only exist when it was true at the time they were set up.
     */
    private boolean hasScrutiny;
    private boolean hasORS;
    /**
     * Setting DELIVERYVARREFERENCE; the value 1 makes the reference field mandatory in the zero
     * lines, copy and average dialogs.
     */
    private int ssDeliveryVarReference;
    /**
     * Setting MAINTAINDELIVERYVARIATION; with the value 1, only lines of manual or stock count
     * origin open for editing, and other origins make the toolbar inactive.
     */
    private int maintainDeliveryVariation;
    private boolean hasBagTags;
    private boolean isLLG;
    private int ssDeliveriesForAVGDelVar;
    /**
     * Setting DELIVERYVARREASONCODE; 0 hides the reason code field in the average orders dialog, 2
     * makes it mandatory there.
     */
    private int deliveryVarReasonCode;
    private boolean hasRELATEDLOANBILLING;
    /**
     * Setting ALLOWDELVARWITHOUTRQA; when false, a new line that does not update the rent quantity
     * is only created if the distribution point already has a positive rent amount for that
     * product, size and finishing method.
     */
    private boolean isAllowDelVarWithoutRQA;
    /**
     * Returned by saveRecordWithMessage after a normal save; actionSave collects any other
     * non-null return as an error line.
     */
    public final String VALIDATION_OK = "OK";

    /**
     * Business unit IDs handed to the data entry dialog; the second constructor sets them.
     */
    private long processingBuID;
    private long internalBuID;
    /**
     * When true, the copy and zero lines buttons stay disabled in refreshToolbar.
     */
    private boolean isCalledFromORS;
    
    /**
     * Reads every setting and module flag the panel depends on. Most reads sit in their own try
     * block so one failure does not stop the rest; a failed read leaves the field at false or 0
     * unless the catch sets a value. Reads that share a block are lost together: if PRINTPACKERS
     * fails, DELIVERYVARREFERENCE is not read either, and the same goes for
     * MAINTAINDELIVERYVARIATION and DELIVERYVARREASONCODE.
     */
    public DeliveryVariationsChildTable(JABSPresentationObject parentDataEntryForm) {
        super("", false, 111);
        setTitle(res.getString("titleProducts"));
        setAccessLevel(parentDataEntryForm.getAccessLevel());
        setDelFromDatabase(true);
        setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);

        setReportTitle(res.getString("Delivery_Variations"));
        try {
            settingOverFreeQtyWarning = ProxyAppServer.getInstance().getBooleanSettingValue("OVERFREEQTYWARNING");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            settingCheckOnSiteInvLimit = ProxyAppServer.getInstance().getBooleanSettingValue("CHECKONSITEINVLIMIT");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            settingCheckOnSiteInvLimit3 = ProxyAppServer.getInstance().getBooleanSettingValue("CHECKONSITEINVLIMIT3");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasPackers = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PACKERS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            hasPackers = false;
        }
        try {
            sysSettingPrintPackers = ProxyAppServer.getInstance().getIntegerSettingValue("PRINTPACKERS");
            ssDeliveryVarReference = ProxyAppServer.getInstance().getIntegerSettingValue("DELIVERYVARREFERENCE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            isDvShowPriceInfo = ProxyAppServer.getInstance().getBooleanSettingValue("DVSHOWPRICEINFO");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            showAvgDelQty = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWAVGDELQTY");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasLoadOptimizer = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOADOPTIMIZER");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        try {
            maintainDeliveryVariation = ProxyAppServer.getInstance().getIntegerSettingValue("MAINTAINDELIVERYVARIATION");
            deliveryVarReasonCode = ProxyAppServer.getInstance().getIntegerSettingValue("DELIVERYVARREASONCODE");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            deliveryVarReasonCode = 0;
        }
        try {
            hasBagTags = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasRELATEDLOANBILLING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
        } catch (Exception e) {
            hasRELATEDLOANBILLING = false;
            ExceptionHandler.handle(e);
        }
        // Defaults to true, so a failed read keeps allowing lines without a rent quantity.
        isAllowDelVarWithoutRQA = true;
        try {
            isAllowDelVarWithoutRQA = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
        } catch (Exception e) {
            isAllowDelVarWithoutRQA = true;
            ExceptionHandler.handle(e);
        }
        // The company short name decides isLLG, which switches printing to bag tag handling when
        // the BAGTAGS module is also present.
        String dbName = "";
        try {
            dbName = ProxyAppServer.getInstance().getCompanyShortName();
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "");
            dbName = "";
        }
        if (dbName == null) {
            dbName = "";
        }
        isLLG = CustomerCode.LLG.getCode().equalsIgnoreCase(dbName);
        // Without this listener, valueChanged would not run and the delete button would keep the
        // state of a previously selected row.
        table.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Like the first constructor, but also keeps the business unit IDs and whether the panel was
     * opened from the ORS form.
     */
    public DeliveryVariationsChildTable(JABSPresentationObject parentDataEntryForm, long processingBuID, long internalBuID, boolean isCalledFromORS) {
        this(parentDataEntryForm);
        this.processingBuID = processingBuID;
        this.internalBuID = internalBuID;
        this.isCalledFromORS = isCalledFromORS;
    }

    /**
     * Builds the three print header rows for customer, department and distribution point from the
     * parent object, which must be a non-null DistributionPoint.
     */
    public ArrayList getHeaderForPrint() {
        ArrayList header = new ArrayList();
        DistributionPoint dp = (DistributionPoint) getParentObject();
        header.add(new ABSPrintGridHeaderRow(res.getString("Customer"), Long.valueOf(dp.getDepartment().getCustomer().getNumber()), dp.getDepartment().getCustomer().getName()));
        header.add(new ABSPrintGridHeaderRow(res.getString("Department"), Long.valueOf(dp.getDepartment().getNumber()), dp.getDepartment().getDescription()));
        header.add(new ABSPrintGridHeaderRow(res.getString("Distribution_point"), Long.valueOf(dp.getDistributionPointNumber()), dp.getDescription()));
        return header;
    }

    /**
     * An ID of 0 marks a row that was never saved, so there is nothing to delete on the server.
     */
    public void deleteRecord(long id) throws Exception {
        if (id != 0) {
            ProxyAppServer.getInstance().getDeliveryMgr().genericDelete(id, DeliveryVariations.class);
        }
    }

    /**
     * Resetting the loaded ID makes the next populate call reload even when the same distribution
     * point is chosen again.
     */
    @Override
    public void clearTable() {
        super.clearTable();
        distributionPointIdUsedToPopulate = -1;
    }

    /**
     * Loads the lines of one distribution point. A non-positive ID clears the grid, and the ID
     * already loaded is not fetched again: populate(42) twice reads the server once, but after
     * clearTable the second call reads it again. The wait cursor is restored in the finally block
     * even when loading throws, and the ID is only recorded after populate returns normally, so a
     * failed load is retried next time.
     */
    public void populate(long distributionPointId) {
        if (distributionPointId <= 0) {
            clearTable();
            return;
        }
        if (distributionPointId == distributionPointIdUsedToPopulate) {
            return;
        }
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("distributionpoint_id", 1, Long.valueOf(distributionPointId), 9);
            populate(sc);
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        distributionPointIdUsedToPopulate = distributionPointId;
    }

    /**
     * Applies the same delete rule as valueChanged to the current selection: delete is allowed
     * only for an unprocessed line of manual origin (code 3) that is not a blocked product
     * conversion line. Example: position 48 set and position 49 holding 1 disables delete, while
     * 49 holding 2 allows it. With no row selected, the button keeps its state.
     */
    public void disableDeleteBtn() {
        int selected = table.getSelectedRow();
        if (selected >= 0) {
            ArrayList dv = (ArrayList) tableModel.getObjectAt(table.convertViewRowToModelRow(selected));
            if (dv != null) {
                String origin = (String) dv.get(12);
                boolean processed = (Boolean) dv.get(4);
                boolean disableDeleteForProductConversion = (dv.get(48) != null && dv.get(49) != null && (Integer) dv.get(49) != 2);
                int originCode = getOriginCode(origin);
                if (!processed && originCode == 3 && !disableDeleteForProductConversion) {
                    btnDelete.setEnabled(true);
                } else {
                    btnDelete.setEnabled(false);
                }
            }
        }
    }

    /**
     * Completes the criteria before querying: the coloredPlantDepartment condition is only added
     * when the caller did not give one, and the fromDeliveryVariations marker replaces any earlier
     * one when the parent is the delivery variations form. A server failure is reported and leaves
     * data null before it is turned into rows.
     */
    public Collection getCollection(SelectionCriteria conditions) {
        ArrayList data = null;
        if (conditions == null) {
            conditions = new SelectionCriteria();
        }
        
        SelectionCriteria.ConditionObject co = conditions.getConditionForField("coloredPlantDepartment");
        if (co == null) {
            conditions.addCondition("coloredPlantDepartment", 1, Boolean.TRUE, 9);
        }
        //mark the selection as coming from the Delivery Variations form
        if (getParentPresentationObject() instanceof JDeliveryVariations) {
            conditions.addConditionWithDeletePrevious("fromDeliveryVariations", -1, null, -1);
        }
        try {
            if (!hasLoadOptimizer) {
                data = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(conditions, DeliveryVariations.class);
            } else {
                data = ProxyAppServer.getInstance().getDeliveryMgr().getAllDeliveryVariationssLoadOpt(conditions, true, true, true);
            }

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        return static_objects.DeliveryVariationsColumnsConstants.toRows(data);
    }

    /**
     * The dialog works on this panel's table model, so records it saves and navigates are the
     * grid's rows.
     */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return new DeliveryVariationsDialog(getAccessLevel(), tableModel);
    }

    /**
     * The column layout, visibility, widths, types and editability all come from the column
     * constants. The override applies to new rows only: it detaches every selection listener while
     * it starts editing column 1, so valueChanged and the other listeners do not fire for that
     * selection, then puts them back in the same order.
     */
    protected IABSTableModel initTableModel() {
        IABSTableModel customTableModel;
        customTableModel = new ABSEditableTableModel(
                new static_objects.DeliveryVariationsColumnsConstants().ALLWAYS_VISIBLE_COLUMNS,
                new static_objects.DeliveryVariationsColumnsConstants().getColumnNames(),
                new static_objects.DeliveryVariationsColumnsConstants().NO_VISIBLE_COLUMNS,
                new static_objects.DeliveryVariationsColumnsConstants().MANDATORY_COLUMNS,
                new static_objects.DeliveryVariationsColumnsConstants().MINIMUM_WIDTH,
                new static_objects.DeliveryVariationsColumnsConstants().PREFERRED_WIDTH,
                new static_objects.DeliveryVariationsColumnsConstants().CLASS_TYPES,
                new static_objects.DeliveryVariationsColumnsConstants().EDITABLE_COLUMNS,
                null,
                new static_objects.DeliveryVariationsColumnsConstants().INITIAL_SORT_COLUMNS) {
            @Override
            public void selectedCellChanged(int row, int col) {
                if (((ABSEditableTableModel) tableModel).newRow) {
                    ListSelectionListener[] listeners = table.getSelectionModel().getListSelectionListeners();
                    for (ListSelectionListener l : listeners) {
                        table.getSelectionModel().removeListSelectionListener(l);
                    }
                    if (col == 1) {
                        table.editCellAt(row, col);
                    }
                    for (ListSelectionListener l : listeners) {
                        table.getSelectionModel().addListSelectionListener(l);
                    }
                }
            }
        };

        return customTableModel;
    }

    /**
     * Asks the server whether the quantity fits the on-site inventory limit. Zero or negative
     * quantities always pass. The server signals a breach by throwing. The message text must be an
     * integer: the number of pieces still possible. Any other message is logged and gives the
     * general message.
     */
    protected boolean checkOnSiteInventory(Object value, int row) {
        int qty = ((Integer) value).intValue();
        if (qty <= 0) {
            return true;
        }
        // A fresh object has ID 0, so mapRowToObject takes the new-line branch and reads product,
        // size, finishing method and delivery date from the row. Example of the message rule: a
        // server message of "15" shows the amount text with 15 pieces possible, while "0" or
        // non-numeric text shows the general message.
        DeliveryVariations dv = new DeliveryVariations();
        dv = (DeliveryVariations) mapRowToObject(row, dv);
        DistributionPoint dp = (DistributionPoint) getParentObject();
        try {
            ProxyAppServer.getInstance().getDeliveryMgr().checkOnSiteInvLimit(dp.getDepartment().getCustomer().getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), qty, ABSUtil.fromDateToLong(dv.getDeliveryDate()));
            return true;
        } catch (Exception e) {//the exception message carries the quantity still possible
            int qty2 = 0;
            try {
                qty2 = Integer.parseInt(e.getMessage());
            } catch (NumberFormatException nfe) {
                ExceptionHandler.handleWithLogOnly(e, "Error");
            }
            if (qty2 > 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgExceedOnSiteInv2") + " " + qty2 + " " + res.getString("msgPiecesPossible"));
            } else {
                JOptionPane.showMessageDialog(this, res.getString("msgExceedOnSiteInv"));
            }
            return false;
        }
    }

    /**
     * Same server protocol as checkOnSiteInventory, but asks the circulating inventory variant of
     * the limit and shows its own messages. It also passes when there is no parent object, because
     * then no distribution point or customer is known.
     */
    protected boolean checkOnSiteInventory3(Object value, int row) {
        int qty = ((Integer) value).intValue();
        if (qty <= 0) {
            return true;
        }
        DeliveryVariations dv = new DeliveryVariations();

        if (getParentObject() == null) {
            return true;
        }
        dv = (DeliveryVariations) mapRowToObject(row, dv);
        DistributionPoint dp = (DistributionPoint) getParentObject();
       
        try {
            ProxyAppServer.getInstance().getDeliveryMgr().checkOnSiteInvLimitCircInventory(dp.getDepartment().getCustomer().getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), qty, ABSUtil.fromDateToLong(dv.getDeliveryDate()));
            return true;
        } catch (Exception e) {//the exception message carries the quantity still possible
            int qty2 = 0;
            try {
                qty2 = Integer.parseInt(e.getMessage());
            } catch (NumberFormatException nfe) {
                ExceptionHandler.handleWithLogOnly(e, "Error");
            }
            if (qty2 > 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgExceedOnSiteInvCircInv2") + " " + qty2 + " " + res.getString("msgPiecesPossible"));
            } else {
                JOptionPane.showMessageDialog(this, res.getString("msgExceedOnSiteInvCircInv"));
            }
            return false;
        }
    }

    /**
     * Nine columns for model indexes 0 to 8, each created with its own width.
     */
    protected TableColumnModel initTableColumnModel() {
        DefaultTableColumnModel tcm = new DefaultTableColumnModel();
        TableColumn tc;

        tcm.addColumn(new TableColumn(0, 75));
        tcm.addColumn(new TableColumn(1, 150));
        tcm.addColumn(new TableColumn(2, 75));
        tcm.addColumn(new TableColumn(3, 75));
        tcm.addColumn(new TableColumn(4, 80));
        tc = new TableColumn(5, 75);
        tcm.addColumn(tc);
        tcm.addColumn(new TableColumn(6, 60));
        tcm.addColumn(new TableColumn(7, 75));
        tcm.addColumn(new TableColumn(8, 75));
        return tcm;
    }

    /**
     * Maps the selected view row to its model row through the sorter and fills the object from it;
     * the table's model must be an ABSTableSorter.
     */
    public PersistentObject mapRowToObject(PersistentObject obj) {
        int selected = table.getSelectedRow();
        selected = ((ABSTableSorter) table.getModel()).getModelRow(selected);
        return mapRowToObject(selected, obj);
    }

    /**
     * Fills a DeliveryVariations object from a model row. A new object (ID at most 0) gets every
     * field from the row: positions 1, 2, 3 hold the product, size and finishing method IDs, 5, 7,
     * 8 their codes, 9 the delivery date, 11 the fixed-amount flag, 15 the update-rent flag and 20
     * the end date. A loaded object keeps its references and only takes the codes and, with the
     * load optimizer, the multi-line flag and original amount. Both paths end by copying the
     * amount and reference. With no parent object, a new object comes back unchanged.
     */
    public PersistentObject mapRowToObject(int row, PersistentObject obj) {
        DeliveryVariations dv = (DeliveryVariations) obj;
        ArrayList rowData = null;
        if (dv.getID() <= 0) { //we add a new object
            if (getParentObject() == null) {
                return dv;
            }
            rowData = (ArrayList) tableModel.getObjectAt(row);
            dv.setDistributionPoint(new DistributionPoint(getParentObject().getID()));
            dv.setProduct(new Product(((Long) rowData.get(1)).longValue()));
            dv.getProduct().setCode((String) rowData.get(5));
            dv.setSizeDefinition(new SizeDefinition(((Long) rowData.get(2)).longValue()));
            dv.getSizeDefinition().setCode((String) rowData.get(7));
            dv.setFinishingMethod(new FinishingMethod((Long) rowData.get(3)));
            dv.getFinishingMethod().setCode((String) rowData.get(8));
            dv.setDeliveryDate((java.sql.Date) rowData.get(9));
            dv.setFixedAmount(((Boolean) rowData.get(11)).booleanValue());
            // The row holds the translated origin label, which is turned back into its numeric
            // code.
            String origin = rowData.get(12).toString();
            dv.setOrigin(getOriginCode(origin));
            dv.setReference((String) rowData.get(13));

            // A missing or non-positive reason ID clears the reason code instead of keeping a
            // reference to ID 0.
            Long rcID = (Long) rowData.get(35);
            if (rcID != null && rcID > 0) {
                dv.setReasonCode(new ReasonCode(rcID.longValue()));
            } else {
                dv.setReasonCode(null);
            }
            
            dv.setUpdateRentQty(((Boolean) rowData.get(15)).booleanValue());
            
            // The adjustment reason also takes its inventory trigger from position 45, because the
            // save checks compare that trigger with 3 without loading the reason.
            rcID = (Long) rowData.get(37);
            if (rcID != null && rcID > 0) {
                dv.setAdjustmentReason(new ReasonCode(rcID.longValue()));
                dv.getAdjustmentReason().setInventoryTrigger((Integer) rowData.get(45));
            } else {
                dv.setAdjustmentReason(null);
            }
            
            dv.setEndDate((java.sql.Date) rowData.get(20));
        } else { //we edit an already added object
            rowData = (ArrayList) tableModel.getObjectAt(row);
            dv.getProduct().setCode((String) rowData.get(5));
            dv.getSizeDefinition().setCode((String) rowData.get(7));
            if (hasLoadOptimizer) {
                dv.setMultipleDVLines(((Boolean) rowData.get(43)).booleanValue());
                dv.setOriginalAmount((Integer) rowData.get(42));
            }
        }
        dv.setAmount(((Integer) rowData.get(10)).intValue());
        dv.setReference((String) rowData.get(13));
        return dv;
    }

    /**
     * Turns a translated origin label back into its code: 1 soil count, 2 stock count, 3 manual, 4
     * packing note, 5 delivery note, 6 electronic order, 7 for any of the three replacement
     * labels, 8 settlement. Any other text gives 0. The labels come from the same bundle as the
     * grid text, so a row shown as "Manual" in the current language yields 3, the only origin the
     * delete and edit rules accept as manual.
     */
    private int getOriginCode(String origin) {
        int nr = 0;
        if (origin.equals(res.getString("Soil_Count"))) {
            nr = 1;
        } else if (origin.equals(res.getString("Stock_Count"))) {
            nr = 2;
        } else if (origin.equals(res.getString("Manual"))) {
            nr = 3;
        } else if (origin.equals(res.getString("Packing_Note"))) {
            nr = 4;
        }  else if (origin.equals(res.getString("Delivery_Note"))) {
            nr = 5;
        }  else if (origin.equals(res.getString("Electronic_Order"))) {
            nr = 6;
        } else if (origin.equals(res.getString("Replacement")) || origin.equals(res.getString("Replacement_abuse")) || origin.equals(res.getString("Replacement_loss"))) {
            nr = 7;
        } else if (origin.equals(res.getString("Settlement"))) {
            nr = 8;
        }
        return nr;
    }

    /**
     * Turns a translated scrutiny status label into its code: 10, 11, 21 or 30 for not applicable,
     * not checked, not approved and approved; unknown text gives 0.
     */
    private int getScrutinyStatus(String status) {
        int nr = 0;
        if (status.equals(res.getString("statusNotApplicable"))) {
            nr = 10;
        } else if (status.equals(res.getString("statusNotChecked"))) {
            nr = 11;
        } else if (status.equals(res.getString("statusNotApproved"))) {
            nr = 21;
        } else if (status.equals(res.getString("statusApproved"))) {
            nr = 30;
        }
        return nr;
    }

    /**
     * Ending the cell edit first commits the value being typed into the model, so it is included
     * in the save.
     */
    public boolean actionSave() {
        setMode(3);
        table.editingStopped(new ChangeEvent(table));
        if (invalidNumber) {
            invalidNumber = false;
            return false;
        }
        // First pass: updates changed rows that already have a server ID. The first exception
        // shows a dialog and stops the save; rows updated before it stay saved.
        if (((ABSEditableTableModel) tableModel).somethingChanged) {//save updates
            int index = ((ABSEditableTableModel) tableModel).modifiedRows.size();
            for (int i = 0; i < index; i++) {
                int row = ((Integer) ((ABSEditableTableModel) tableModel).modifiedRows.get(i)).intValue();
                if (tableModel.getRowID(row) > 0) {
                    try {
                        saveRecordWithMessage(row);
                    } catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, "");
                        return false;
                    }
                }
            }
        }
        // Second pass: creates every row with ID 0. Failed rent quantity checks return text that
        // is gathered into one error message; the counter starts at 1 and stops collecting at 6,
        // so at most five lines are listed. A null return means the line already showed its own
        // dialog and is not collected.
        int index = tableModel.getRowCount();
        int counterMsgRQA = 1;
        StringBuffer rqaMsg = new StringBuffer(res.getString("Total_Circulating_quantity1") + '\n');
        for (int i = 0; i < index; i++) { //save new rows
            if (tableModel.getRowID(i) == 0) {
                try {
                    String s = saveRecordWithMessage(i);
                    if ((counterMsgRQA < 6) && s != null && !s.equals(VALIDATION_OK)) {
                        counterMsgRQA++;
                        rqaMsg.append(s).append("\n");
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleWithDialog(e, "");
                    return false;
                }
            }
        }
        if (counterMsgRQA  > 1) {
                JOptionPane.showMessageDialog(this, rqaMsg.toString()
                        ,res.getString("msgError")  ,JOptionPane.ERROR_MESSAGE);
        }
        ((ABSEditableTableModel) tableModel).somethingChanged = false;
        ((ABSEditableTableModel) tableModel).modifiedRows.clear();
        // Clears selection, selects the first row when there is one, and reloads from the server,
        // so new lines get their IDs and the change markers start empty.
        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.clearSelection();
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
        populate(getCurrentSelectionCriteria());
        return true;
    }

    /**
     * Saves one model row and returns VALIDATION_OK after a normal save, a padded line of product,
     * size and finishing codes when the rent quantity check blocks creation, or null after a
     * blocking dialog was shown. For an existing line, the server copy is loaded and the row is
     * mapped onto a copy of it, so oldAmount keeps the stored amount to measure the change.
     */
    public String saveRecordWithMessage(int row) throws Exception {
        long id = tableModel.getRowID(row);
        String msg = VALIDATION_OK;
        if (id != 0) //update old row
        {
            DeliveryVariations originalDV = (DeliveryVariations) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(id, DeliveryVariations.class);
            DeliveryVariations currentDV = (DeliveryVariations) originalDV.makeCopy();
            int oldAmount = originalDV.getAmount();
            currentDV = (DeliveryVariations) mapRowToObject(row, currentDV);//will return the same object with changed fields
            // With related loan billing, a negative amount is refused when the reason code or the
            // adjustment reason has inventory trigger 3.
            if (currentDV.getAmount() < 0 && hasRELATEDLOANBILLING && ((currentDV.getReasonCode() != null && currentDV.getReasonCode().getInventoryTrigger() == 3) || (currentDV.getAdjustmentReason() != null && currentDV.getAdjustmentReason().getInventoryTrigger() == 3))) {
                JOptionPane.showMessageDialog(this, res.getString("msgNOLoanNegative"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
            // Example: the row's original amount is 10 and the user types 14, so 4 is added to the
            // stored line; a stored amount of 25 becomes 29. Only the load optimizer sets the
            // multi-line flag and original amount.
            if (currentDV.isMultipleDVLines() && hasLoadOptimizer) {
                //As this was a DV with several origins, only the changed quantity is added to the original line
                int amountIncreased = currentDV.getAmount() - currentDV.getOriginalAmount();
                originalDV.setAmount(originalDV.getAmount() + amountIncreased);
                ProxyAppServer.getInstance().getDeliveryMgr().genericUpdate(originalDV);
            } else {
                // The over-free warning only informs; the update continues whatever the answer.
                checkOrderedAmount(id, currentDV);
                //only if the rent qty is updated, the amount does not increase and the reason code is not "Order RENT inv."
                if (currentDV.isUpdateRentQty() && currentDV.getAmount() - oldAmount <= 0 && ((currentDV.getReasonCode() != null && currentDV.getReasonCode().getInventoryTrigger() != 3) || (currentDV.getAdjustmentReason() != null &&  currentDV.getAdjustmentReason().getInventoryTrigger() != 3))) {
                    // The server answers with the first date on which the quantity would turn
                    // negative, converted here; a non-null date blocks the save. The change itself
                    // is sent, so lowering 20 to 15 checks -5. A failed check is reported and
                    // leaves the date null, so the update goes on.
                    Date wrongDate = null;
                    try {
                        int typeOfFieldChecked = 4;
                        if (hasRELATEDLOANBILLING) {
                            typeOfFieldChecked = 1;
                            typeOfFieldChecked = 1;
                        }
                        int qty = currentDV.getAmount() - oldAmount;
                            wrongDate = ABSUtil.fromLongToDate(
                                    ProxyAppServer.getInstance().getDeliveryMgr().checkCirculatingInvLimit(
                                    currentDV.getDistributionPoint().getID(),
                                    currentDV.getProduct().getID(),
                                    currentDV.getSizeDefinition().getID(),
                                    currentDV.getFinishingMethod().getID(),
                                    qty,
                                    ABSUtil.fromDateToLong(currentDV.getChargeStartDate()),
                                    ABSUtil.fromDateToLong(currentDV.getDeliveryDate()),
                                    false,
                                    null,
                                    typeOfFieldChecked,
                                    (currentDV.getReasonCode() != null ? Boolean.valueOf(currentDV.getReasonCode().isSampleIssue()) : null)
                                    ));
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                    // Cancelling the edit drops the rejected value from the grid before null is
                    // returned.
                    if (wrongDate != null) {
                            //Can not save DV line.
                            JOptionPane.showMessageDialog(this, res.getString("Nominal_quantity") + wrongDate.toString() + res.getString("msgbecomes_negative_"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            actionCancel();
                            return null;                    
                    }
                }
                ProxyAppServer.getInstance().getDeliveryMgr().genericUpdate(currentDV);
            }
        } else { //create new row
            // ID 0 makes mapRowToObject build the whole object from the row.
            DeliveryVariations currentDV = new DeliveryVariations();
            currentDV.setID(0);
            currentDV = (DeliveryVariations) mapRowToObject(row, currentDV);
            if (currentDV.getAmount() < 0 && hasRELATEDLOANBILLING && ((currentDV.getReasonCode() != null && currentDV.getReasonCode().getInventoryTrigger() == 3) || (currentDV.getAdjustmentReason() != null && currentDV.getAdjustmentReason().getInventoryTrigger() == 3))) {
                JOptionPane.showMessageDialog(this, res.getString("msgNOLoanNegative"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
            // The server's rent amount for distribution point, product, size and finishing method
            // must be positive; otherwise the line is not created and its codes come back as text
            // for the combined message. Example: product AB12 and size M give "AB12, " with 6 pad
            // spaces, then "M, " with 9 pad spaces, then the finishing code.
            if (!isAllowDelVarWithoutRQA && !currentDV.isUpdateRentQty()) {
                int sumRQA = ProxyAppServer.getInstance().getDeliveryMgr().getRentAmountPerPLPDip(currentDV.getDistributionPoint().getID(), currentDV.getProduct().getID(), currentDV.getSizeDefinition().getID(), currentDV.getFinishingMethod().getID());
                if (sumRQA <= 0) {
                   msg = currentDV.getProduct().getCode() + ", "+ABSUtil.fillWithChars(" ", 10-currentDV.getProduct().getCode().length())+currentDV.getSizeDefinition().getCode()+", "+ABSUtil.fillWithChars(" ", 10-currentDV.getSizeDefinition().getCode().length())+currentDV.getFinishingMethod().getCode()+ABSUtil.fillWithChars(" ", 12-currentDV.getSizeDefinition().getCode().length());
                   return msg;
                }            
            }
            // A line is created when it has a fixed amount or a non-zero amount; a zero line
            // without a fixed amount is skipped and still reports VALIDATION_OK.
            if (!currentDV.isFixedAmount() && currentDV.getAmount() != 0 || currentDV.isFixedAmount()) {
                //a negative amount with a reason code other than "Order RENT inv." must not make the circulating quantity negative
                if (currentDV.getAmount() < 0 && ((currentDV.getReasonCode() != null && currentDV.getReasonCode().getInventoryTrigger() != 3) || (currentDV.getAdjustmentReason() != null && currentDV.getAdjustmentReason().getInventoryTrigger() != 3))) {
                    // For a new line the full negative amount is checked, with field type 1; a
                    // returned date cancels the edit and blocks creation, while a failed check is
                    // reported and creation continues.
                    Date wrongDate = null;
                    try {
                        wrongDate = ABSUtil.fromLongToDate(
                                ProxyAppServer.getInstance().getDeliveryMgr().checkCirculatingInvLimit(
                                currentDV.getDistributionPoint().getID(),
                                currentDV.getProduct().getID(),
                                currentDV.getSizeDefinition().getID(),
                                currentDV.getFinishingMethod().getID(),
                                currentDV.getAmount(),
                                ABSUtil.fromDateToLong(currentDV.getChargeStartDate()),
                                ABSUtil.fromDateToLong(currentDV.getDeliveryDate()),
                                false,
                                null,
                                1,
                                (currentDV.getReasonCode() != null ? Boolean.valueOf(currentDV.getReasonCode().isSampleIssue()) : null)
                                ));
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                    if (wrongDate != null) {
                      
                            //Can not save DV line.
                            JOptionPane.showMessageDialog(this, res.getString("Nominal_quantity") + wrongDate.toString() + res.getString("msgbecomes_negative_"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            actionCancel();
                            return null;
 
                    }
                }
                // The line ID passed is 0 here because the line does not exist yet.
                checkOrderedAmount(id, currentDV); //checks if more than ordered for the entered date
                long dvID = ProxyAppServer.getInstance().getDeliveryMgr().genericCreate(currentDV);
                // Only this local object gets the new ID; the grid row receives it when actionSave
                // reloads the data.
                currentDV.setID(dvID);
            }
        }
        return msg;
    }

    /**
     * Asks the server how many pieces the line's quantity exceeds the free quantity for that date
     * and, for a positive answer such as 3, names that count with the product and size codes. A
     * failed call is reported and counts as 0, so no warning appears.
     */
    protected void checkOrderedAmount(long id, DeliveryVariations dv) {
        if (settingOverFreeQtyWarning) {
            DistributionPoint dp = (DistributionPoint) getParentObject();
            int check = 0;
            try {
                check = ProxyAppServer.getInstance().getDeliveryMgr().checkQuantityOfDeliveryVariation(dp.getDepartment().getCustomer().getID(), dp.getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), ABSUtil.fromDateToLong(dv.getDeliveryDate()), dv.getAmount(), id);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if (check > 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgOverFree") + " " + check + " " + res.getString("msgPieces") + res.getString("lblProduct_Text") + " " + dv.getProduct().getCode() + "/" + res.getString("lblSize_Text") + " " + dv.getSizeDefinition().getCode());
            }
        }
    }

    /**
     * Builds the special toolbar buttons. The averages setting and the ORS module are read here
     * instead of in the constructor, and res is reloaded, because this can run before those fields
     * are set. Zero lines, copy and generate are bound to F8, F3 and F9 on key release across the
     * focused window and call the same methods as their click listeners.
     */
    protected ArrayList getButtonsToolBarSpecial() {
        try {
            ssDeliveriesForAVGDelVar = ProxyAppServer.getInstance().getIntegerSettingValue("DELIVERIESFORAVGDELVAR");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        hasORS = false;
        try {
            hasORS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
        } catch (Exception e) {
            hasORS = false;
            ExceptionHandler.handle(e);
        }
        res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
        ArrayList listToolBar = new ArrayList();
        btnZeroLines = new JABSButton(true);
        btnZeroLines.setText(res.getString("btnZeroLines_Text"));
        btnZeroLines.setToolTipText(res.getString("btnZeroLines_ToolTipText"));
        btnZeroLines.setTABTraverseable(false);
        btnZeroLines.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/AddZero.gif"));
        final AbstractAction zeroLinesAction = new AbstractAction("zeroLines") {

            @Override
            public void actionPerformed(ActionEvent e) {
                actionAddZeroLines();
            }
        };
        btnZeroLines.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true), "zeroLines");
        btnZeroLines.getActionMap().put(zeroLinesAction.getValue(Action.NAME), zeroLinesAction);

        btnZeroLines.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                actionAddZeroLines();
            }
        });
        listToolBar.add(btnZeroLines);
        btnCopy = new JABSButton(true);
        btnCopy.setText(res.getString("btnCopy_Text"));
        btnCopy.setToolTipText(res.getString("btnCopy_ToolTipText"));
        btnCopy.setTABTraverseable(false);
        btnCopy.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Copy.gif"));
        final AbstractAction copyDelivStdAction = new AbstractAction("copyDelivStd") {

            @Override
            public void actionPerformed(ActionEvent e) {
                actionCopyDelivStd();
            }
        };
        btnCopy.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true), "copyDelivStd");
        btnCopy.getActionMap().put(copyDelivStdAction.getValue(Action.NAME), copyDelivStdAction);
        btnCopy.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                actionCopyDelivStd();
            }
        });
        listToolBar.add(btnCopy);
        btnGenerate = new JABSButton(true);
        btnGenerate.setText(res.getString("btnGenerate_Text"));
        btnGenerate.setToolTipText(res.getString("btnGenerate_ToolTipText"));
        btnGenerate.setTABTraverseable(false);
        btnGenerate.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/generatepackingnote.gif"));
        final AbstractAction generateAction = new AbstractAction("generate") {

            @Override
            public void actionPerformed(ActionEvent e) {
                actionGeneratePackingNotes();
            }
        };
        btnGenerate.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true), "generate");
        btnGenerate.getActionMap().put(generateAction.getValue(Action.NAME), generateAction);

        btnGenerate.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                actionGeneratePackingNotes();
            }
        });

        listToolBar.add(btnGenerate);

        // The averages button only exists when DELIVERIESFORAVGDELVAR is positive; code that uses
        // it checks for null.
        if (ssDeliveriesForAVGDelVar > 0) {
            btnAddAverages = new JABSButton(true);
            btnAddAverages.setText(res.getString("btnAddAverages"));
            btnAddAverages.setToolTipText(res.getString("btnAddAverages_Tooltip"));
            btnAddAverages.setTABTraverseable(false);
            btnAddAverages.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Add.gif"));
            btnAddAverages.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true), "addAverages");
            btnAddAverages.getActionMap().put(generateAction.getValue(Action.NAME), generateAction);
            btnAddAverages.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    actionAddAverages();
                }
            });
            listToolBar.add(btnAddAverages);
        }
        // Depends on configureTable having set hasScrutiny before this method runs; otherwise no
        // approve button is created.
        if (hasScrutiny) {
            btnApproveScrutiny = new JABSButton(true);
            btnApproveScrutiny.setText(res.getString("btnApproveScrutiny"));
            btnApproveScrutiny.setToolTipText(res.getString("btnApproveScrutiny_Tooltip"));
            btnApproveScrutiny.setTABTraverseable(false);
            btnApproveScrutiny.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
            btnApproveScrutiny.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true), "approveScrutiny");
            btnApproveScrutiny.getActionMap().put(generateAction.getValue(Action.NAME), generateAction);
            btnApproveScrutiny.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    actionApproveScrutiny();
                }
            });
            listToolBar.add(btnApproveScrutiny);
        }

        if (hasORS) {
            btnAddToExistingPN = new JABSButton(true);
            btnAddToExistingPN.setText(res.getString("btnAddToExistingPN"));
            btnAddToExistingPN.setToolTipText(res.getString("btnToExistingPN_Tooltip"));
            btnAddToExistingPN.setTABTraverseable(false);
            btnAddToExistingPN.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Add.gif"));
            btnAddToExistingPN.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true), "addToExistingPN");
            btnAddToExistingPN.getActionMap().put(generateAction.getValue(Action.NAME), generateAction);
            btnAddToExistingPN.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    actionAddToExistingPN();
                }
            });
            listToolBar.add(btnAddToExistingPN);
        }

        return listToolBar;
    }

    /**
     * Refused while unsaved rows exist. On OK, each returned line that passes checkDoubleEntry is
     * added, the grid is sorted, the row count is shown, the first row is selected and the parent
     * form is marked changed so the new rows get saved.
     */
    public void actionAddZeroLines() {
        if (areNewRowsInTable()) {
            JOptionPane.showMessageDialog(this, res.getString("msgSave_first"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        DistributionPoint dp = (DistributionPoint) getParentObject();
        // The last argument tells the form whether the parent is the delivery variations form.
        final AddZeroLinesForm frame = new AddZeroLinesForm(getParentFrame(), getParentObject().getID(), dp.getDepartment(), (getParentPresentationObject() instanceof JDeliveryVariations));
        frame.txtReference.setNotNull(ssDeliveryVarReference == 1);
        frame.setVisible(true);
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                if (frame.okPressed) {
                    frame.okPressed = false;
                    try {
                        if (frame.returnData != null) {
                            Iterator it = frame.returnData.iterator();
                            while (it.hasNext()) {
                                DeliveryVariations dv = (DeliveryVariations) it.next();
                                if (checkDoubleEntry(dv)) {
                                    tableModel.addObject(dv);
                                }
                            }
                            table.sort();
                            MainFrame.getInstance().statusBarPanel.displayCounterLines(tableModel.getRowCount());
                            ListSelectionModel selectionModel = table.getSelectionModel();
                            selectionModel.clearSelection();
                            table.setRowSelectionInterval(0, 0);
                            getParentPresentationObject().setSomethingChanged(true);
                        }
                    } catch (Exception e1) {
                        ExceptionHandler.handle(e1);
                    }
                }
            }
        });
    }

    /**
     * Same flow as actionAddZeroLines, starting from the delivery standards. A form that reports
     * an error during construction is disposed instead of shown.
     */
    public void actionCopyDelivStd() {
        if (areNewRowsInTable()) {
            JOptionPane.showMessageDialog(this, res.getString("msgSave_first"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        DistributionPoint dp = (DistributionPoint) getParentObject();
        final CopyDeliveryStandardsForm frame = new CopyDeliveryStandardsForm(dp.getID(), dp.getDepartment(), getParentPresentationObject().getParentFrame(), (getParentPresentationObject() instanceof JDeliveryVariations));
        frame.txtReference.setNotNull(ssDeliveryVarReference == 1);
        if (!frame.error) {
            frame.setVisible(true);
        } else {
            frame.dispose();
        }
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                if (frame.okPressed) {
                    frame.okPressed = false;
                    if (frame.returnData != null) {
                        Iterator it = frame.returnData.iterator();
                        while (it.hasNext()) {
                            try {
                                DeliveryVariations dv = (DeliveryVariations) it.next();
                                // A constraint failure for one line is reported and the loop goes
                                // on with the remaining lines.
                                if (checkDoubleEntry(dv)) {
                                    tableModel.addObject(dv);
                                }
                            } catch (TableModelConstraintException tmce) {
                                ExceptionHandler.handle(tmce);
                            }
                        }
                        table.sort();
                        MainFrame.getInstance().statusBarPanel.displayCounterLines(tableModel.getRowCount());
                        ListSelectionModel selectionModel = table.getSelectionModel();
                        selectionModel.clearSelection();
                        table.setRowSelectionInterval(0, 0);
                        getParentPresentationObject().setSomethingChanged(true);
                    }
                }
            }
        });
    }

    /**
     * A row ID of 0 marks a row added in the grid but not yet saved.
     */
    public boolean areNewRowsInTable() {
        int index = tableModel.getRowCount();
        for (int i = 0; i < index; i++) {
            if (tableModel.getRowID(i) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a 7-digit number editor and a 15-character text editor, blocks unsaved rows through the
     * index validator, and colors the plant department columns. The scrutiny module is read here,
     * and its renderer is only installed when the module is present.
     */
    protected void configureTable() {
        table.setCellEditor(5, NumberCellEditor.createNumberCellEditor(7));
        table.setCellEditor(8, StringCellEditor.createStringCellEditor(15));
        table.setIndexValidator(new MyIndexValidator());
        
        final MyColorCellRenderer tcr = new MyColorCellRenderer();
        if (res == null) {
            res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
        }
        table.setCellRenderer(tableModel.findColumn(res.getString("PlantDepartmentCode")), tcr);
        table.setCellRenderer(tableModel.findColumn(res.getString("PlantDepartmentDescr")), tcr);

        try {
            hasScrutiny = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SCRUTINY");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        if (hasScrutiny) {
            final MyColorScrutinyStatusCellRenderer scrutinyStatusRenderer = new MyColorScrutinyStatusCellRenderer();
            table.setCellRenderer(tableModel.findColumn(res.getString("scrutinyStatus")), scrutinyStatusRenderer);
        }

    }

    /**
     * Colors the scrutiny status column by the hidden status text at position 38: not approved is
     * white on red, approved black on green, not checked red on white, and these colors also
     * replace the selection highlight. Any other status falls back to the table's normal or
     * selection colors. The fallback is set explicitly because DefaultTableCellRenderer keeps a
     * color set through setBackground for later cells.
     */
    private class MyColorScrutinyStatusCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            if (value != null && table instanceof JABSTable) {
                int modelRow = ((JABSTable) table).convertViewRowToModelRow(row);
                String rowData = (String) ((ABSDefaultTableModel) getTableModel()).getValueAtForNotVisibleColumn(modelRow, 38);
                if (rowData != null && rowData.equals(res.getString("statusNotApproved"))) {
                    comp.setBackground(ABSStyleProperties.NEW_RED_COLOR);
                    comp.setForeground(Color.WHITE);
                    return comp;
                } else if (rowData != null && rowData.equals(res.getString("statusApproved"))) {
                    comp.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
                    comp.setForeground(Color.BLACK);
                    return comp;
                } else if (rowData != null && rowData.equals(res.getString("statusNotChecked"))) {
                    comp.setBackground(Color.WHITE);
                    comp.setForeground(ABSStyleProperties.NEW_RED_COLOR);
                    return comp;
                }
            }
            comp.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            comp.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            return comp;
        }
    }

    /**
     * Marks plant department cells yellow when the hidden Boolean at position 36 is false; null or
     * true renders normally. Each branch sets the background explicitly, because
     * DefaultTableCellRenderer reuses itself for every cell and keeps the last color set through
     * setBackground.
     */
    private class MyColorCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

            if (value == null || !(table instanceof JABSTable)) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                comp.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                return comp;
            }

            int modelRow = ((JABSTable) table).convertViewRowToModelRow(row);

            Object rowData = ((ABSDefaultTableModel) getTableModel()).getValueAtForNotVisibleColumn(modelRow, 36);

            if (rowData == null || (Boolean)rowData ) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                comp.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                return comp;
            }


            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            comp.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
            // Selected text turns black so it stays readable on the yellow background.
            if (isSelected) //keep the selected text readable on the yellow background
                comp.setForeground(Color.BLACK);
            setOpaque(true);
            return comp;


        }
    }
    
    /**
     * Dialog that asks the server to add lines based on average orders for a destination date,
     * with an optional reason code and a reference. actionOk runs the server call behind a
     * progress dialog and keeps the lines in returnData, which actionAddAverages reads through
     * getReturnData.
     */
    private class AddAverageOrders extends ABSSelectionDialog {

        private javax.swing.JLabel lblDestinationDate;
        private JABSSelectDeliveryDateField dfDestinationDatePanel;
        private JABSDateFieldDelivery dfDestinationDate;
        private javax.swing.JLabel lblReasonCode;
        private ReasonCodeComboBox cmbReasonCode;
        private javax.swing.JLabel lblReference;
        private JABSTextField txtReference;
        private long distributionPointID;
        private long departmentID;
        private long customerID;
        private ArrayList<DeliveryVariations> returnData;

        AddAverageOrders(Frame f) {
            super(f);
            setTitle(DeliveryVariationsChildTable.this.res.getString("titleAddAverageOrders"));
        }

        public void initializeMainPanel() throws Exception {
            this.mainPanel = new ABSGridBagPanel();
            this.lblDestinationDate = new JLabel(DeliveryVariationsChildTable.this.res.getString("lblDestinationDate"));
            dfDestinationDatePanel = new JABSSelectDeliveryDateField();
            dfDestinationDate = dfDestinationDatePanel.getDateField();
            // The reason code field exists only when DELIVERYVARREASONCODE is not 0; otherwise
            // cmbReasonCode stays null and no reason is sent.
            if (DeliveryVariationsChildTable.this.deliveryVarReasonCode != 0) {
                this.lblReasonCode = new JLabel(DeliveryVariationsChildTable.this.res.getString("lblReasonCode"));
                this.cmbReasonCode = ReasonCodeComboBox.createComboBox(false, "DeliveryVariations");
                this.cmbReasonCode.refreshForDeliveryVariationsRC(-1, false);
                this.cmbReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            }
            lblReference = new JLabel(DeliveryVariationsChildTable.this.res.getString("lblReference"));
            txtReference = new JABSTextField();
            txtReference.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            if (DeliveryVariationsChildTable.this.ssDeliveryVarReference == 1) {
                txtReference.setNotNull(true);
            }

            // Rows are counted up so the optional reason code row pushes the reference down: with
            // a reason code the reference is on row 3, without it on row 2.
            int line = 1;
            this.mainPanel.addComponent(this.lblDestinationDate, line, 1);
            this.mainPanel.addComponent(this.dfDestinationDatePanel, line++, 2);
            if (DeliveryVariationsChildTable.this.deliveryVarReasonCode != 0) {
                this.mainPanel.addComponent(this.lblReasonCode, line, 1);
                this.mainPanel.addComponent(this.cmbReasonCode, line++, 2);
            }
            mainPanel.addComponent(lblReference, line, 1);
            mainPanel.addComponent(txtReference, line++, 2);
        }

        /**
         * Stores the IDs used by actionOk and limits the date field to that customer, department
         * and distribution point. The date field comes from initializeMainPanel, so that must run
         * first. The date starts at the first delivery, visit or moved-in date; the ROUTEOBLIGATED
         * setting turns on stop checking and counts as false when it cannot be read.
         */
        public void setData(long distributionPointID, long departmentID, long customerID) {
            this.distributionPointID = distributionPointID;
            this.departmentID = departmentID;
            this.customerID = customerID;
            dfDestinationDate.setCustomerID(customerID);
            dfDestinationDate.setDepartmentID(departmentID);
            dfDestinationDate.setDistributionPointID(distributionPointID);
            boolean isRouteObligated = false;
            try {
                isRouteObligated = ProxyAppServer.getInstance().getBooleanSettingValue("ROUTEOBLIGATED");
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
                isRouteObligated = false;
            }
            dfDestinationDate.setCheckStops(isRouteObligated);
            dfDestinationDate.setDate(dfDestinationDate.getFirstDeliveryAndVisitOrMovedInDate());
            // Clearing the result keeps lines from an earlier run from being added again.
            returnData = null;// avoid double entries
        }

        /**
         * Refuses OK when DELIVERYVARREASONCODE is 2 and no reason is chosen, or when a mandatory
         * reference is empty.
         */
        public boolean actionOk() {
            if (DeliveryVariationsChildTable.this.deliveryVarReasonCode == 2 && this.cmbReasonCode.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, DeliveryVariationsChildTable.this.res.getString("msgReasonCodeNotFilled"), DeliveryVariationsChildTable.this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return Boolean.FALSE;
            }
            if (txtReference.isNotNull() && !txtReference.isFilled()) {
                JOptionPane.showMessageDialog(this, DeliveryVariationsChildTable.this.res.getString("msgReferenceMandatory"), DeliveryVariationsChildTable.this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // The progress dialog and its callback thread are started before the server call so
            // progress reported through the callback object is shown during the call.
            JGenerationProgress progressBar = new JGenerationProgress(DeliveryVariationsChildTable.this.res.getString("titleAddAverageOrders"), false, true, true);
            progressBar.setSize(600, 300);
            progressBar.setVisible(true);
            try {
                CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
                progressBar.setCallbackObject(callbackObj);
                CallbackThread callbackThread = new CallbackThread(progressBar, callbackObj);
                callbackThread.start();
                
                returnData = ProxyAppServer.getInstance().getDeliveryMgr().addAverageOrders(progressBar.getCallbackObject(), distributionPointID, ABSUtil.fromDateToLong(dfDestinationDate.getSQLDate()), (cmbReasonCode != null ? (ReasonCode) cmbReasonCode.getSelectedItem() : null), txtReference.getText(), customerID);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
                return false;
            }
            this.dispose();
            return Boolean.TRUE;
        }

        public ArrayList<DeliveryVariations> getReturnData() {
            return returnData;
        }
    }

    //------------------------------------------------------------------------------------------------------
    //A thread for printing separately
    private class MyPrintThread extends Thread {

        private ArrayList packNotes;
        private boolean printTransportLabels;

        MyPrintThread(ArrayList packNotes, boolean printTransportLabels) throws RemoteException {
            setDaemon(true);
            this.packNotes = packNotes;
            this.printTransportLabels = printTransportLabels;
        }

        @Override
        public void run() {
            try {
                if (packNotes.size() == 0) {
                    return;
                }

                if (!hasPackers) {
                    printPackingNoteReport(packNotes, printTransportLabels);
                } else {
                    switch (sysSettingPrintPackers) {
                        default:
                            printPackingNoteReport(packNotes, printTransportLabels);
                            break;
                        case 2:
                            printPackerReports(packNotes);
                            break;
                        case 3:
                            printPackerReports(packNotes);
                            printPackingNoteReport(packNotes, printTransportLabels);
                            break;
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------
    //A thread adding the delivery variations to existing packing notes in background
    //------------------------------------------------------------------------------------------------------
    private class MyThreadAddToExistingPN extends Thread implements ABSProcessListener {

        ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
        private JGenerationProgress progressDlg;
        DistributionPoint dp;
        ArrayList dvList;

        MyThreadAddToExistingPN(DistributionPoint dp, ArrayList dvList) throws RemoteException {
            this.dp = dp;
            this.dvList = dvList;
            progressDlg = new JGenerationProgress(res.getString("cbAddToExistingPN"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);
            CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        public void processFinished() {
        }

        public void processStarted() {
        }

        @Override
        public void run() {
            try {
                ProxyAppServer.getInstance().getDeliveryMgr().addDeliveryVariationsToExistingPackingNote(progressDlg.getCallbackObject(), dvList, dp.getDepartment().getCustomer().getNumber(), ABSSettings.getWorkstationSettings().getID());
                DeliveryVariationsChildTable.this.populate(currentSelectionCriteria);
            } catch (Exception ex) {
                progressDlg.dispose();
                ExceptionHandler.handleWithDialog(ex, res.getString("msgCannotAddToExistingPN"));
            }
        }
    }

    //------------------------------------------------------------------------------------------------------
    //A thread for generating so that it can run in background
    //------------------------------------------------------------------------------------------------------
    private class MyThread extends Thread implements ABSProcessListener {

        ABSResourceBundle res = ABSResourceBundle.getBundle("GeneratePackingNote_Res");
        private JGenerationProgress progressDlg;
        private boolean printed;
        DistributionPoint dp;
        Date deliveryDate;
        private int deliveriesType;
        private String reference;
        private boolean printTransportLabels;
        private String pnRemark;
        private String dnRemark;
        private boolean generatePrePackingNotes;

        MyThread(DistributionPoint dp, Date deliveryDate, int deliveriesType, String reference, boolean printTransportLabels, String pnRemark, String dnRemark, boolean generatePrePackingNotes) throws RemoteException {
            this.dp = dp;
            this.deliveryDate = deliveryDate;
            this.deliveriesType = deliveriesType;
            this.reference = reference;
            this.printTransportLabels = printTransportLabels;
            this.pnRemark = pnRemark;
            this.dnRemark = dnRemark;
            this.generatePrePackingNotes = generatePrePackingNotes;
            progressDlg = new JGenerationProgress(res.getString("titleGenerate_packing"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            printed = false;
            progressDlg.addABSProcessListener(this);
            CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        public void processStarted() {
        }

        /**
         * Prints the notes processed by the server, once: the printed flag ignores later finish
         * calls, nothing happens when no note was processed, and pre-packing notes are not
         * printed. Printing runs on its own thread.
         */
        public void processFinished() {
            if (!printed) {
                if (progressDlg.getProcessedObjects().size() == 0) {
                    return;
                }
                printed = true;

                //pre-packing notes are not printed
                if (!generatePrePackingNotes) {
                    ArrayList packNotes = progressDlg.getProcessedObjects();
                    try {
                        new MyPrintThread(packNotes, printTransportLabels).start();
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                ArrayList<DistributionPoint> dPoints = new ArrayList<DistributionPoint>();
                dPoints.add(dp);
                boolean isCalledFromDeliveryVarForm = true;
                ProxyAppServer.getInstance().getDeliveryMgr().generatePackingNotes(progressDlg.getCallbackObject(), ABSSettings.getCurrentBusinessUnit().getPlant().getID(), ABSSettings.getCurrentBusinessUnit().getID(), dPoints, ABSUtil.fromDateToLong(deliveryDate), ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), ABSUtil.fromTimeToLong(new Time(System.currentTimeMillis())), isCalledFromDeliveryVarForm, "DeliveryVariations", deliveriesType, reference, pnRemark, dnRemark, generatePrePackingNotes);
                DeliveryVariationsChildTable.this.populate(currentSelectionCriteria);
            } catch (ProcessCancelledException e) {
            } catch (Exception ex) {
                progressDlg.dispose();
                ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_generate_"));
            }
        }
    }

    /**
     * Takes the ORS flag from the parent delivery variations form on every call, so the parent
     * presentation object must be a JDeliveryVariations.
     */
    private class JDeliveryVariationsChildPresObject extends JDeliveryVariationsChild {

        public JDeliveryVariationsChildPresObject(DataEntryFormIC dataEntryFormIC, DeliveryVariationsChildTable parentTable, long processingBuID, long internalBuID) {
            super(dataEntryFormIC, parentTable, processingBuID, internalBuID);
        }

        @Override
        public boolean isCalledFromORS() {
            return ((JDeliveryVariations) DeliveryVariationsChildTable.this.getParentPresentationObject()).isCalledfromORS();
        }
    }

    /**
     * Record dialog over the grid's model; navigation methods are synchronized on the dialog so
     * they do not overlap.
     */
    public class DeliveryVariationsDialog extends JDataEntryDialog {

        public DeliveryVariationsDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel);
            setTitleForm(DeliveryVariationsChildTable.this.res.getString("Title"));
        }

        //keep focus in grid
        protected void restoreFocus() {
            requestFocus();
        }

        @Override
        protected JABSPresentationObject createPresentationObject() {
            // The child is built with this panel's business unit IDs, which are then replaced by
            // those of the parent delivery variations form, so the parent's values are the ones
            // used.
            JDeliveryVariationsChild varChild = new JDeliveryVariationsChildPresObject(this, DeliveryVariationsChildTable.this, DeliveryVariationsChildTable.this.getProcessingBuID(), DeliveryVariationsChildTable.this.getInternalBuID());
            long procBuID = ((JDeliveryVariations) DeliveryVariationsChildTable.this.getParentPresentationObject()).getProcessingBuID();
            long internBuID = ((JDeliveryVariations) DeliveryVariationsChildTable.this.getParentPresentationObject()).getInternalBuID();
            varChild.setProcessingBuID(procBuID);
            varChild.setInternalBuID(internBuID);
            return varChild;
        }

        public DeliveryVariationsForm getDeliveryVariationsForm() {
            return DeliveryVariationsChildTable.this.getParentPresentationObject() != null ? (DeliveryVariationsForm) ((JDeliveryVariations) DeliveryVariationsChildTable.this.getParentPresentationObject()).getParentDataEntryForm() : null;
        }

        @Override
        public synchronized boolean actionFirst() {
            return super.actionFirst();
        }

        @Override
        public synchronized boolean actionNext() {
            return super.actionNext();
        }

        @Override
        public synchronized boolean actionPrevious() {
            return super.actionPrevious();
        }

        @Override
        public synchronized boolean actionLast() {
            return super.actionLast();
        }

        /**
         * After a successful save, the row is refreshed with the server's rent amount per
         * distribution point for the line's date at position 46 and with the product's packing
         * sequence at position 21. A failure there is reported, but the save still counts as done.
         */
        @Override
        public boolean saveCurrentRecord() {
            boolean save = super.saveCurrentRecord();
            PersistentObject po = absPresentationObject.getObject();
            if (save) {//update the col "rent amount per dip"
                try {
                    int rqa = ProxyAppServer.getInstance().getDeliveryMgr().getRentAmountForProduct(((DeliveryVariations) po).getDistributionPoint().getID(), ((DeliveryVariations) po).getProduct().getID(), ((DeliveryVariations) po).getSizeDefinition().getID(), ((DeliveryVariations) po).getFinishingMethod().getID(), ABSUtil.fromDateToLong(((DeliveryVariations) po).getDeliveryDate()));
                    ((ArrayList) tableModel.getObjectAt(tableModel.getIndexOf(po.getID()))).set(46, rqa);
                    long productID = ((DeliveryVariations) po).getProduct().getID();
                    int packingSequence = ProxyAppServer.getInstance().getDeliveryMgr().getPackingSequenceForDeliveryVariations(productID);
                    ((ArrayList) tableModel.getObjectAt(tableModel.getIndexOf(po.getID()))).set(21, packingSequence);
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
            return save;
        }
    }

    /**
     * Rejects negative indexes and unsaved rows: index 3 with row ID 0 gives false, with ID 77
     * true, and -1 gives false.
     */
    private class MyIndexValidator implements IndexValidator {

        @Override
        public boolean validate(int index) {
            if (index >= 0 && tableModel.getRowID(index) == 0) {
                return false;
            }
            return index >= 0;
        }
    }

    /**
     * Keeps the distribution point for approveScrutiny, which the dialog calls back, and disposes
     * an earlier dialog so only one is open.
     */
    public void actionApproveScrutiny() {
        dp = (DistributionPoint) getParentObject();
        ((JDeliveryVariations) getParentPresentationObject()).setFromGeneratePN(true);

        if (approveScrutinyDialog != null) {
            approveScrutinyDialog.dispose();
        }
        approveScrutinyDialog = new ApproveScrutinyDialog(getParentFrame(), this);
        approveScrutinyDialog.setVisible(true);
    }

    /**
     * Applies the delete rule to the new selection. The toolbar turns inactive for product
     * conversion lines and, when MAINTAINDELIVERYVARIATION is 1, for lines whose origin is not
     * manual; then the modify button is rechecked.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        int selected = table.getSelectedRow();
        if (selected < 0) {
            return;
        }
        ArrayList dv = (ArrayList) tableModel.getObjectAt(table.convertViewRowToModelRow(selected));
        if (dv == null) {
            return;
        }
        String origin = (String) dv.get(12);
        boolean processed = (Boolean) dv.get(4);
        //DVs created by the Product Conversion form can only be deleted in status 2
        boolean isCreatedByProductConversion = (dv.get(48) != null);
        boolean disableDeleteForProductConversion = (isCreatedByProductConversion && dv.get(49) != null && (Integer) dv.get(49) != 2);
        if (processed || getOriginCode(origin) != 3 || disableDeleteForProductConversion) {
            btnDelete.setEnabled(false);
        } else {
            btnDelete.setEnabled(true);
        }
        if (isCreatedByProductConversion || (maintainDeliveryVariation == 1 && getOriginCode(origin) != 3)) {
            adjustToolbarButtons(true);
        } else {
            adjustToolbarButtons(false);
        }

        viewEnabled();
    }

    /**
     * When DVSHOWPRICEINFO is on, installs price and amount renderers with the customer's currency
     * decimals; if the currency cannot be loaded, the renderers keep their default decimals.
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
        if (customer != null && isDvShowPriceInfo) {
            NetPriceCellRenderer priceNPCellRenderer = new NetPriceCellRenderer();
            NetPriceCellRenderer amountNPCellRenderer = new NetPriceCellRenderer();
            try {
                Currency currency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(customer.getID());
                priceNPCellRenderer.setNoOfDecimals(currency.getDecimals());
                amountNPCellRenderer.setNoOfDecimals(currency.getDecimals());
            } catch (Exception e) {
            }   //do nothing (use defaults)
            table.setCellRenderer(getTableModel().findColumn(res.getString("lblPrice")), priceNPCellRenderer);
            table.setCellRenderer(getTableModel().findColumn(res.getString("lblAmount")), amountNPCellRenderer);
        }
    }

    public Customer getCustomer() {
        return customer;
    }


    public void setProcessingBuID(long processingBuID) {
        this.processingBuID = processingBuID;
    }

    public long getProcessingBuID() {
        return processingBuID;
    }

    public void setInternalBuID(long internalBuID) {
        this.internalBuID = internalBuID;
    }

    public long getInternalBuID() {
        return internalBuID;
    }

    /**
     * True runs the normal refresh; false disables every JABSButton among the standard, other and
     * the three always-present special buttons.
     */
    protected void refreshToolbar(boolean b) {
        if (b) {
            refreshToolbar();
        } else {
            ArrayList toolbarBtns = getButtonsToolBarStandard();
            toolbarBtns.addAll(getButtonsToolBarOthers());
            toolbarBtns.addAll(getAllButtonsToolBarSpecial());
            if (toolbarBtns != null && toolbarBtns.size() > 0) {
                Iterator btnIt = toolbarBtns.iterator();
                while (btnIt.hasNext()) {
                    Object btn = btnIt.next();
                    if (btn instanceof JABSButton) {
                        ((JABSButton) btn).setEnabled(false);
                    }
                }
            }

        }
    }

    /**
     * Only the three buttons that getButtonsToolBarSpecial always creates; the optional ones are
     * left out because they can be null.
     */
    protected ArrayList getAllButtonsToolBarSpecial() {
        ArrayList tbList = new ArrayList();
        tbList.add(btnZeroLines);
        tbList.add(btnCopy);
        tbList.add(btnGenerate);
        return tbList;
    }

    /**
     * Enables buttons from access level, parent and grid state. Example: distribution point 5
     * loaded, empty grid, access level 0: copy and zero lines are enabled unless opened from ORS,
     * while generate and approve stay disabled until there are rows. Add to existing packing notes
     * needs at least one row whose position 47 is true.
     */
    @Override
    protected void refreshToolbar() {
        super.refreshToolbar();
        DistributionPoint dp = (DistributionPoint) getParentObject();
        boolean parentExists = (dp != null) && (dp.getID() > 0);
        boolean gridFilled = tableModel.getRowCount() != 0;

        if (getAccessLevel() == 0) {
            btnCopy.setEnabled(parentExists && !isCalledFromORS);
            btnZeroLines.setEnabled(parentExists && !isCalledFromORS);
            btnAdd.setEnabled(parentExists);
            if (btnAddAverages != null) {
                btnAddAverages.setEnabled(parentExists);
            }
        } else {
            btnCopy.setEnabled(false);
            btnZeroLines.setEnabled(false);
            if (btnAddAverages != null) {
                btnAddAverages.setEnabled(false);
            }
        }
        btnGenerate.setEnabled(gridFilled && parentExists && getAccessLevel() == 0);
        if (hasScrutiny) {
            btnApproveScrutiny.setEnabled(gridFilled && parentExists && getAccessLevel() == 0);
        }
        if (hasORS) {
            if (btnAddToExistingPN != null) {
                ArrayList list = tableModel.getDataArray();
                boolean isAddToExisting = false;
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        ArrayList dvRow = (ArrayList) (tableModel.getObjectAt(table.convertViewRowToModelRow(i)));
                        if (dvRow != null) {
                            isAddToExisting = (Boolean) dvRow.get(47);
                            if (isAddToExisting) {
                                break;
                            }
                        }
                    }
                }
                btnAddToExistingPN.setEnabled(gridFilled && isAddToExisting && parentExists && getAccessLevel() == 0);
            }
        }

        viewEnabled();
        disableDeleteBtn();
    }

    /**
     * Does nothing while a cell is edited and refuses unsaved rows. With the load optimizer, only
     * rows whose position 0 holds a positive ID open.
     */
    @Override
    protected void openDialogFromExistingRow(int mode) throws Exception {
        if (table.isEditing()) {
            return;
        }
        int row = table.getSelectedRow();
        if (row >= 0 && tableModel.getRowID(table.convertViewRowToModelRow(row)) == 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgYou_must_save_first"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (hasLoadOptimizer) {
            ArrayList dv = (ArrayList) (tableModel.getObjectAt(table.convertViewRowToModelRow(row)));
            if (dv != null) {
                if ((Long) dv.get(0) > 0) {
                    super.openDialogFromExistingRow(mode);
                }
            }
        } else {
            super.openDialogFromExistingRow(mode);
        }
    }

    @Override
    public boolean actionDestroy() {
        return actionDestroy(false);
    }

    /**
     * The generate dialog is disposed here so it does not outlive the panel.
     */
    @Override
    public boolean actionDestroy(boolean poolJPO) {
        //dispose the generate dialog
        if (dateDialog != null) {
            dateDialog.dispose();
        }
        return super.actionDestroy(poolJPO);
    }

    //------------------------------------------------------------------------------------------------------
    //Synchronize the customer/department/distribution point
    //------------------------------------------------------------------------------------------------------
    private void actionGeneratePackingNotes() {
        // The distribution point is read before saving and is used afterwards to select the same
        // customer, department and distribution point again in the parent form, firing their
        // handlers in that order. Generation stops when the save fails; otherwise the delivery
        // date dialog opens and calls generatePackingNotes.
        dp = (DistributionPoint) getParentObject();
        ((JDeliveryVariations) getParentPresentationObject()).setFromGeneratePN(true);
        if (!getParentPresentationObject().getParentDataEntryForm().actionSave()) { //there was an error on save
            return;
        }
        ((JDeliveryVariations) getParentPresentationObject()).setFromGeneratePN(false);
        ((JDeliveryVariations) getParentPresentationObject()).srfCustomer.setPersistentObject(dp.getDepartment().getCustomer());
        ((JDeliveryVariations) getParentPresentationObject()).actionCustomerSelected(true);
        ((JDeliveryVariations) getParentPresentationObject()).cmbDepartment.setSelectedItem(dp.getDepartment());
        ((JDeliveryVariations) getParentPresentationObject()).actionDepartmentSelected();
        ((JDeliveryVariations) getParentPresentationObject()).cmbDistributionPoint.setSelectedItem(dp);
        ((JDeliveryVariations) getParentPresentationObject()).cmbDistributionPoint.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ((JDeliveryVariations) getParentPresentationObject()).cmbDistributionPoint.getActionCommand()));
        if (dateDialog != null) {
            dateDialog.dispose();
        }
        dateDialog = new GenerationDeliveryDateDialog(getParentFrame(), this, false);
        dateDialog.setVisible(true);
    }

    /**
     * Uses deliveries type 1, no reference, no transport labels, no remarks and no pre-packing
     * notes.
     */
    public void generatePackingNotes(Date deliveryDate, boolean allDepartments) {
        generatePackingNotes(deliveryDate, allDepartments, 1, null, false, null, null, false);
    }

    /**
     * Uses the dp captured by actionGeneratePackingNotes. The thread's constructor shows the
     * progress dialog on the calling thread before generation starts.
     */
    public void generatePackingNotes(Date deliveryDate, boolean allDepartments, int deliveriesType, String reference, boolean printTransportLabels, String pnRemark, String dnRemark, boolean generatePrePackingNotes) {
        try {
            new MyThread(dp, deliveryDate, deliveriesType, reference, printTransportLabels, pnRemark, dnRemark, generatePrePackingNotes).start();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Error");
        }
    }

    /**
     * Sends the approval for the captured distribution point and refreshes the grid, also when the
     * server call failed.
     */
    public void approveScrutiny(Date deliveryDate, boolean onlyWithReference, String reference) {
        try {
            ProxyAppServer.getInstance().getDeliveryMgr().approveScrutiny(dp, ABSUtil.fromDateToLong(deliveryDate), onlyWithReference, reference);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Error");
        }

        actionRefreshGrid();

    }

    //------------------------------------------------------------------------------------------------------
    private void actionAddAverages() {
        if (areNewRowsInTable()) {
            JOptionPane.showMessageDialog(this, res.getString("msgSave_first"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        AddAverageOrders dialog = new AddAverageOrders(getParentFrame()) {

            @Override
            public boolean actionOk() {
                if (super.actionOk()) {
                    ArrayList<DeliveryVariations> returnData = getReturnData();
                    if (returnData != null && returnData.size() > 0) {
                        Iterator it = returnData.iterator();
                        while (it.hasNext()) {
                            try {
                                DeliveryVariations dv = (DeliveryVariations) it.next();
                                if (DeliveryVariationsChildTable.this.checkDoubleEntry(dv)) {
                                    DeliveryVariationsChildTable.this.tableModel.addObject(dv);
                                }
                            } catch (TableModelConstraintException tmce) {
                                ExceptionHandler.handle(tmce);
                            }
                        }
                        DeliveryVariationsChildTable.this.table.sort();
                        MainFrame.getInstance().statusBarPanel.displayCounterLines(DeliveryVariationsChildTable.this.tableModel.getRowCount());
                        ListSelectionModel selectionModel = DeliveryVariationsChildTable.this.table.getSelectionModel();
                        selectionModel.clearSelection();
                        DeliveryVariationsChildTable.this.table.setRowSelectionInterval(0, 0);
                        DeliveryVariationsChildTable.this.getParentPresentationObject().setSomethingChanged(true);
                    }
                }
                return false;
            }
        };
        // Uses the loaded distribution point ID and the department and customer chosen in the
        // parent form, so those selections must not be empty.
        dialog.setData(distributionPointIdUsedToPopulate, ((Department) ((JDeliveryVariations) getParentPresentationObject()).cmbDepartment.getSelectedItem()).getID(), ((JDeliveryVariations) getParentPresentationObject()).srfCustomer.getSelectedCustomer().getID());
        dialog.setVisible(Boolean.TRUE);
    }

    //---------------------------------------------------------------------------------------------------------------
    //Print the packing notes, with the optimized load document where the customer uses it
    private void printPackingNoteReport(ArrayList packNotes, boolean printTransportLabels) throws Exception {
        // When the customer uses the load optimizer document and the LLG bag tag case does not
        // apply, notes marked for the old report are moved out of the list, which is changed in
        // place. Example: of 5 notes, 2 marked ones print with the classic report and 3 with the
        // optimized document.
        if (hasLoadOptimizer && checkCustomerUsesLoadOptimizerDoc() && (!isLLG || !hasBagTags)) {
            Iterator it = packNotes.iterator();
            ArrayList packingNoteReportList = new ArrayList();
            PackingNoteVO pnVO = null;
            while (it.hasNext()) {
                pnVO = PackingNoteVO.extractVO(it.next());
                if (pnVO.isUseOldPackingNoteReport()) {
                    packingNoteReportList.add(pnVO);
                    it.remove();
                }
            }
            printPackingNoteWithReport(packNotes, printTransportLabels, true);
            printPackingNoteWithReport(packingNoteReportList, printTransportLabels, false);
        } else {
            printPackingNoteWithReport(packNotes, printTransportLabels, false);
        }
    }

    /**
     * Prints only the notes the server allows; a note whose check fails is left out, and with none
     * left a warning is shown. For LLG with bag tags, the bag tags of the printable notes replace
     * the notes as report input. The language is the user's when descriptions are translated, else
     * the plant's, reloaded from the server.
     */
    private void printPackingNoteWithReport(ArrayList packNotes, boolean printTransportLabels, boolean useOptimizedLoadDoc) throws Exception {
        if (packNotes == null || packNotes.isEmpty()) {
            return;
        }
        ArrayList<PackingNoteVO> packNotesToPrint = null;
        packNotesToPrint = (ArrayList<PackingNoteVO>) packNotes.stream().filter((packingNote) -> {
            try {
                return ProxyAppServer.getInstance().getDeliveryMgr().canPrintPackingNote(((PackingNoteVO) packingNote).getID());
            } catch (ServerArchipelException ex) {
                ExceptionHandler.handle(ex);
                return false;
            }
        }).collect(Collectors.toCollection(ArrayList::new));
        if (packNotesToPrint == null || packNotesToPrint.isEmpty()) {
            JOptionPane.showMessageDialog(getParentFrame(), resDeliveryNotes.getString("NoPNPrinted"), resDeliveryNotes.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        ArrayList bagTags = null;
        if (isLLG && hasBagTags) {
            ArrayList packingNoteIDs = new ArrayList(packNotesToPrint.size());
            Iterator it = packNotesToPrint.iterator();
            while (it.hasNext()) {
                packingNoteIDs.add(Long.valueOf(((PackingNoteVO) it.next()).getID()));
            }
            bagTags = ProxyAppServer.getInstance().getDeliveryMgr().getBagTagsForPackingNotes(packingNoteIDs, true);
        }
        //check to see if the user selected to translate the description
        Language language = null;
        if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
            language = ABSSettings.getCurrentLanguage();
        } else {
            language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
        }
        language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
        
        // Without transport labels, or in the LLG bag tag case, all notes print in one batch.
        if (!printTransportLabels || (isLLG && hasBagTags)) {
            if (useOptimizedLoadDoc && (!isLLG || !hasBagTags)) {
                printOptimizedLoadPackingDocReport(packNotesToPrint, language);
            } else {
                printPackingNoteReport(isLLG && hasBagTags ? bagTags : packNotesToPrint, language);
            }
            return;
        }
        //print each packing note followed by its transport labels
        PackingNoteVO pnVO = null;
        // This loop walks only the printable notes. Each note is
        // printed alone and followed by its transport labels when its distribution point asks for
        // more than 0.
        Iterator it = packNotesToPrint.iterator();
        // One reused list holding a single note, so each note prints alone before its labels.
        ArrayList dummyList = new ArrayList();

        while (it.hasNext()) {
            dummyList.clear();
            pnVO = PackingNoteVO.extractVO(it.next());
            dummyList.add(pnVO);
            if (useOptimizedLoadDoc && (!isLLG || !hasBagTags)) {
                printOptimizedLoadPackingDocReport(dummyList, language);
            } else {
                printPackingNoteReport(dummyList, language);
            }
            // The label count comes from the note's distribution point after loading the full
            // packing note, and labels are only printed when it is above 0.
            PackingNote pn = (PackingNote) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(pnVO.getID(), PackingNote.class);
            if ((pn.getDistributionPoint() != null) && (pn.getDistributionPoint().getNoOfTransportLabels() > 0)) {
                PrintContainerStickersForm.printContainerStickerInAdvance(true, pn.getDistributionPoint().getNoOfTransportLabels(), pn.getID(), language, "DeliveryVariations");
            }
        }
    }

    /**
     * Builds report parameters for the packing note report, stores them on the server under a run
     * ID and passes that ID and the language to the report.
     */
    private void printPackingNoteReport(ArrayList all, Language language) throws Exception {
        if (all == null || all.size() == 0) {
            return;
        }
        ReportEngineNew ren = new ReportEngineNew("Packingnote" + ".rpt");
        ArrayList parameters = new ArrayList();
        ReportParam rp = null;
        PackingNoteVO pnVO = null;
        Iterator it = all.iterator();

        // Here the elements are bag tags. Positions count from 1 and restart each time the
        // delivery point changes; extra bags get 0 and do not advance the count. Example: point A
        // normal, extra, normal gives 1, 0, 2, then point B normal gives 1.
        if (isLLG && hasBagTags) {
            BagTag bt = null;
            long prevDeliveryPointID = -1;
            int pos = 0;
            while (it.hasNext()) {
                bt = (BagTag) it.next();
                if (prevDeliveryPointID != bt.getPackingNote().getDeliveryPoint().getID()) {
                    prevDeliveryPointID = bt.getPackingNote().getDeliveryPoint().getID();
                    pos = 1;
                }
                rp = new ReportParam(bt.getPackingNote().getNoteNumber());
                parameters.add(rp);
                rp.setNumber1Value(bt.isExtraBag() ? 0L : pos++);
                rp.setNumber2Value(bt.getPriority());
                rp.setStringValue(bt.getPrimaryID());
                rp.setStringValue2(bt.isExtraBag() ? "Y" : "N");
            }
        } else {
            //calculate TOTAL and CURRENT PN Sequence
            ArrayList objects = calculateSequencePerDepartment(all);
            HashMap<Long, Integer> noteTotalPerDepartment = (HashMap<Long, Integer>) objects.get(0);
            //Set the PN number and position 
            ArrayList<PackingNoteVO> notesVO = (ArrayList<PackingNoteVO>) objects.get(1);
            it = notesVO.iterator();
            
            while (it.hasNext()) {
                pnVO = (PackingNoteVO) it.next();
                rp = new ReportParam(pnVO.getNoteNumber());
                rp.setNumber1Value(pnVO.getSequence());
                rp.setNumber2Value(noteTotalPerDepartment.get(pnVO.getDepartmentID()).intValue());
                parameters.add(rp);
            }
            ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "false");
            ren.setParameter("{?REPRINT}", "false");
        }

        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());

        PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "DeliveryVariations", true, 0, ABSSettings.getWorkstationSettings());
    }
    
    /**
     * Numbers notes per department in list order and returns a two-element list: the map of
     * department ID to count, which ends as each department's total, and the notes as value
     * objects with their sequences. Example: departments 7, 7, 9 give sequences 1, 2, 1 and totals
     * 7 to 2, 9 to 1.
     */
    public static ArrayList calculateSequencePerDepartment(ArrayList notes) {
        HashMap<Long, Integer> map = new HashMap<>();
        PackingNoteVO pnVO = null;
        int prio = 0;
        ArrayList<PackingNoteVO> notesVO = new ArrayList<>(notes.size());
        for (int i = 0; i < notes.size(); i++) {
            pnVO = PackingNoteVO.extractVO(notes.get(i));
            notesVO.add(pnVO);
            if (map.get(pnVO.getDepartmentID()) != null) {
                prio = map.get(pnVO.getDepartmentID()) ;
                prio++;
                pnVO.setSequence(prio);
                map.put(pnVO.getDepartmentID(), prio);
            } else {
                map.put(pnVO.getDepartmentID(), 1);
                pnVO.setSequence(1);
            }
        }
        ArrayList objects = new ArrayList(2);
        objects.add(map);
        objects.add(notesVO);
        return objects;
    }

    /**
     * Passes only the note numbers, with no sequence values, to the optimized load document
     * report.
     */
    private void printOptimizedLoadPackingDocReport(ArrayList all, Language language) throws Exception {
        ReportEngineNew ren = new ReportEngineNew("OptimizedLoadPackingDoc" + ".rpt");
        ArrayList parameters = new ArrayList();
        ReportParam rp = null;
        PackingNoteVO pnVO = null;
        Iterator it = all.iterator();
        while (it.hasNext()) {
            pnVO = PackingNoteVO.extractVO(it.next());
            rp = new ReportParam(pnVO.getNoteNumber());
            parameters.add(rp);
        }
        ren.setParameter("{?REPRINT}", "false");
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "false");
        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "DeliveryVariations", true, 0, ABSSettings.getWorkstationSettings());
    }

    //---------------------------------------------------------------------------------------------------------------
    //Print packer reports
    private void printPackerReports(ArrayList notes) {

        if (!hasPackers || notes == null || notes.size() == 0) {
            return;
        }
        ArrayList packingNotes = null;
        try {
            packingNotes = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNotesForPrintingPackers(notes);
        } catch (Exception e) {
            ExceptionHandler.handle(e); //do nothing-> just dont print the packing notes if error
        }
        if (packingNotes == null) {
            return;
        }
        PackingNote pn = null;
        Iterator it = packingNotes.iterator();
        ArrayList flatwRoutes = new ArrayList();
        ArrayList garmRoutes = new ArrayList();
        boolean fOk = false;
        boolean gOk = false;
        //collect the packing notes whose route has bundle tags for flatwork or garments
        while (it.hasNext()) {
            pn = (PackingNote) it.next();
            fOk = (pn.getRoute().getBundleTagsFlatw() == 0 ? false : true);
            gOk = (pn.getRoute().getBundleTagsGarm() == 0 ? false : true);
            if (fOk) {
                flatwRoutes.add(Long.valueOf(pn.getID()));
            }
            if (gOk) {
                garmRoutes.add(Long.valueOf(pn.getID()));
            }
        }
        if (flatwRoutes != null && flatwRoutes.size() > 0) {
            printPackerReport(flatwRoutes, true, false, false);
        }
        if (garmRoutes != null && garmRoutes.size() > 0) {
            printPackerReport(garmRoutes, false, true, false);
        }

    }

    /**
     * Chooses the report from the flags; later checks override earlier ones, so garment beats
     * loose linen, which beats linen, and no flag prints nothing. The company code falls back to a
     * single space. All errors are handled here, so callers continue.
     */
    private void printPackerReport(ArrayList packingNoteIds, boolean linnenPacker, boolean garmentPacker, boolean looseLinnenPacker) {
        try {
            String companyCode = " ";
            try {
                companyCode = ProxyAppServer.getInstance().getStringSettingValue("COMPANYCODE");
            } catch (Exception e) {
                ExceptionHandler.handle(e);
                companyCode = " ";
            }
            String rptFileName = null;
            if (linnenPacker) {
                rptFileName = "PackerLinen" + ".rpt";
            }
            if (looseLinnenPacker) {
                rptFileName = "PackerLooseLinen" + ".rpt";
            }
            if (garmentPacker) {
                rptFileName = "PackerGarmentLinen" + ".rpt";
            }
            if (rptFileName == null) {
                return;
            }
            ReportEngineNew ren = new ReportEngineNew(rptFileName);
            //check to see if the user selected to translate the description
            Language language = null;
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
            ren.setParameter("{?PARAM_COMPANYCODE}", companyCode);
            ren.setParameter("{?PARAM_LINENPACKER}", String.valueOf(linnenPacker));
            ren.setParameter("{?PARAM_GARMENTPACKER}", String.valueOf(garmentPacker));
            ren.setParameter("{?PARAM_LOOSELINENPACKER}", String.valueOf(looseLinnenPacker));
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;
            for (int i = 0; i < packingNoteIds.size(); i++) {
                rp = new ReportParam(((Long) packingNoteIds.get(i)).longValue());
                parameters.add(rp);
            }
            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "DeliveryVariations", true, 0, ABSSettings.getWorkstationSettings());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Clears the grid without a parent, keeps unsaved rows by refusing to refresh, and refreshes
     * only when a distribution point was loaded.
     */
    @Override
    public void actionRefreshGrid() {

        if (getParentObject() == null) {
            clearTable();
            return;

        }
        if (areNewRowsInTable()) {
            JOptionPane.showMessageDialog(this, res.getString("msgNewLines"));
            return;
        }
        if (distributionPointIdUsedToPopulate != -1) {
            super.actionRefreshGrid();
        }
    }

    /**
     * Decides whether a line may be added when a packing note for the same distribution point,
     * product, size, finishing method and date exists. No such note gives true, a note with status
     * code 40 gives true without asking, and otherwise the user chooses. Any other error is
     * reported and the line is still allowed.
     */
    public boolean checkDoubleEntry(DeliveryVariations dv) {
        try {
            PackingNote pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNoteFromDeliveryVariations(Long.valueOf(dv.getDistributionPoint().getID()), Long.valueOf(dv.getProduct().getID()), Long.valueOf(dv.getSizeDefinition().getID()), Long.valueOf(dv.getFinishingMethod().getID()), ABSUtil.fromDateToLong(dv.getDeliveryDate()), "Y");
            if (pn.getStatus().getCode().equals("40")) {
                //entry exists with status created: ok
                return true;
            }
            int answer = JOptionPane.showConfirmDialog(this, res.getString("lblProduct_Text") + " " + dv.getProduct().getCode() + " " + res.getString("msgDoubleDelivVariation2") + " " + pn.getNoteNumber() + " " + res.getString("msgContinue2"), res.getString("Warning"), JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                return true;
            } else {
                return false;
            }
        } catch (ExhaustedResultSetException e) {
            return true; //no entry exists in DB: ok
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            return true;
        }
    }

    /**
     * Needs setCustomer to have been called: true only with auto load packing on and a load
     * optimizer document setting of 1.
     */
    private boolean checkCustomerUsesLoadOptimizerDoc() {
        if (customer.isAutoLoadPacking() && customer.getPrintLoadOptimizerDocument() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Modes 2 and 3 open the dialog read-only unless the line may be edited: not a product
     * conversion line, and either MAINTAINDELIVERYVARIATION is not 1 or the origin is manual or
     * stock count. Example: with the setting at 1, a soil count line (origin 1) opens read-only.
     */
    @Override
    protected void openDialog(int mode) throws Exception {
        if (mode == 2 || mode == 3) {
            int selected = table.getSelectedRow();
            if (selected < 0) {
                return;
            }
            ArrayList dv = (ArrayList) tableModel.getObjectAt(table.convertViewRowToModelRow(selected));
            if (dv == null) {
                return;
            }
            String origin = (String) dv.get(12);
            boolean isCreatedByProductConversion = (dv.get(48) != null);
            boolean editable = !isCreatedByProductConversion && (maintainDeliveryVariation != 1 || getOriginCode(origin) == 3 || getOriginCode(origin) == 2);
            super.openDialogReadOnly(editable, mode);
        } else {
            super.openDialog(mode);
        }
    }

    /**
     * With the load optimizer, modify follows the add button and also needs a selected row whose
     * position 0 holds a positive ID.
     */
    public void viewEnabled() {
        if (hasLoadOptimizer) {
            int selected = table.getSelectedRow();
            if (selected < 0) {
                return;
            }
            ArrayList dv = (ArrayList) tableModel.getObjectAt(table.convertViewRowToModelRow(selected));
            btnModify.setEnabled(btnAdd.isEnabled() && (dv != null && (Long) dv.get(0) > 0));
        }
    }

    /**
     * The base call may re-enable modify, so the load optimizer rule is applied again afterwards.
     */
    @Override
    public void adjustToolbarButtons(boolean inactive) {
        super.adjustToolbarButtons(inactive);
        viewEnabled();
    }

    /**
     * Collects the IDs at position 0 of rows whose flag at position 47 is true and passes them to
     * the background thread; with none, nothing starts.
     */
    public void actionAddToExistingPN() {
        dp = (DistributionPoint) getParentObject();
        ArrayList dvList = new ArrayList();
        ArrayList list = tableModel.getDataArray();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ArrayList dvRow = (ArrayList) (tableModel.getObjectAt(table.convertViewRowToModelRow(i)));
                if (dvRow != null && ((Boolean) dvRow.get(47))) {
                    dvList.add((Long) dvRow.get(0));
                }
            }
        }
        if (dvList != null && dvList.size() > 0) {
            try {
                new MyThreadAddToExistingPN(dp, dvList).start();
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * Ends editing and refuses unsaved rows. The line is loaded from the server so the check uses
     * stored values. A positive line that updates the rent quantity is checked for removing its
     * full amount, e.g. amount 12 checks -12; with related loan billing, only when a reason has a
     * trigger other than 3. Field type 3 is used when a reason has trigger 3, else 1.
     */
    @Override
    protected boolean actionsBeforeDelete(Object obj) throws Exception {

        cancelEditing();
        int row = table.getSelectedRow();
        if (row >= 0) {
            row = table.convertViewRowToModelRow(row);
            long dvID = tableModel.getRowID(row);
            if (dvID <= 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgCannotDeleteBeforeSave"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            } else {
                DeliveryVariations dv = (DeliveryVariations) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(dvID, DeliveryVariations.class);
                
                if (dv.isUpdateRentQty() && dv.getAmount() > 0 && ((hasRELATEDLOANBILLING && ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 3) ||
                        (dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger() != 3))) || 
                        !hasRELATEDLOANBILLING)) {
                    Date wrongDate = null;
                    int typeOfFieldChecked = ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() == 3) ||
                        (dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger() == 3)) ? 3 : 1;
                    try {
                        
                        wrongDate = ABSUtil.fromLongToDate(
                                ProxyAppServer.getInstance().getDeliveryMgr().checkCirculatingInvLimit(
                                dv.getDistributionPoint().getID(),
                                dv.getProduct().getID(),
                                dv.getSizeDefinition().getID(),
                                dv.getFinishingMethod().getID(),
                                (-1) * dv.getAmount(),
                                ABSUtil.fromDateToLong(dv.getChargeStartDate()),
                                ABSUtil.fromDateToLong(dv.getDeliveryDate()),
                                false,
                                null,
                                typeOfFieldChecked,
                                (dv.getReasonCode() != null ? Boolean.valueOf(dv.getReasonCode().isSampleIssue()) : null)
                                ));
                        
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                    // A returned date stops the delete and names the loan or nominal quantity that
                    // would become negative; a failed check is reported and the delete goes ahead.
                    if (wrongDate != null) {
                            JOptionPane.showMessageDialog(this, 
                                (typeOfFieldChecked == 1 ? res.getString("Nominal_quantity") : res.getString("Loan_quantity")) + wrongDate.toString() + res.getString("msgbecomes_negative_")
                                , res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            return false;
                    }
                }
            }
        }
        return true;
    }
}
