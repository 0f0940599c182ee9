/*
 * Collects delivery-note options in a JMakeDeliveryNote panel and, on OK, starts a background
 * MyThread that asks the application server to generate packing notes from delivery scans, from a
 * shipment list when work order IDs are set, or from a single work order. Callers prepare the
 * dialog through setters before OK: parent table and rows, redisplay fields, work order, woIDs,
 * shipment list line IDs and distribution points. Subclasses change its behaviour by overriding
 * hooks such as isFromBatchDeliveryNoteDialog, useDeliveryCalendarDate, isFieldEnabled and
 * getContainerStickersNo. The thread reports through a JGenerationProgress dialog, and when that
 * finishes the produced notes are printed according to workstation settings and the parent table
 * is repopulated. The inner thread reads outer state directly: parentTable, mainPanel, sortOrder,
 * isLST, hasTradeModule and progressDlg.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.DeliveryScan;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.MainFrame;
import obvatia.forms.delivery.PNThread;
import obvatia.forms.delivery.PrintASCIIContainerStickerLSTClient;
import obvatia.forms.delivery.PrintDeliveryNoteReport;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Dialog for making delivery notes, either from delivery scans, from a
 * shipment list or for a Work Order.
 */

public class MakeDeliveryNoteDialog extends JDialog {
    private static final String CRLF = "\r\n";
    /**
     * Transient, so it is not serialized with the dialog; MyThread loads its own copy of the same
     * bundle for its titles and messages.
     */
    private transient ABSResourceBundle res =
        ABSResourceBundle.getBundle("BatchDeliveryNote_Res");

    /**
     * Sort orders are handed to PrintDeliveryNoteReport as sortOrder whenever notes are printed;
     * the short constructors use SORT_ON_NOTENUMBER.
     */
    public static final int SORT_ON_NOTENUMBER = 0;
    public static final int SORT_ON_ROUTENUMBER_STOPNUMBER = 1;
    public static final int SORT_ON_STOPNUMBER = 2;

    private JMakeDeliveryNote mainPanel;
    private JABSPresentationObject parentDataEntryForm;

    private JABSFaddingLabel titleFaddingLabel;
    private JPanel southPanel;
    private JABSOKButton btnOk;
    private JABSCancelButton btnCancel;
    /**
     * Table whose rows are DeliveryScan objects; actionOk reads scans from it, and processFinished
     * repopulates it once and then sets it to null.
     */
    protected JABSTablePanel parentTable = null;
    private int currentRow = -1; // current row in the parent table

    private boolean printDispatchCards = false;
    /**
     * When true and dispatch cards are active, actionOk gathers every row of the parent table
     * instead of only the selection.
     */
    private boolean allDeliveryScans = false;
    /**
     * True only when the server reports the DISPATCHCARDS module for the current plant; any
     * failure of that lookup leaves it false.
     */
    private boolean dispatchCardsActive = false;
    private int sortOrder = SORT_ON_NOTENUMBER;
    /**
     * Created in the MyThread constructor and then used by run for the callback object and by
     * processFinished for the produced packing notes.
     */
    private JGenerationProgress progressDlg;
    /**
     * The selection lists from setRedisplayFields; MyThread replaces a null list with a single
     * link of ID -1 and removes duplicates from the others.
     */
    private ArrayList routeControls;
    private ArrayList departments;
    private ArrayList distributionPoints;
    /**
     * Its keys become the customer list sent to the server; the values are null when it was built
     * from a plain customer list.
     */
    private HashMap<CustomerLink, ArrayList<Date>> deliveryDatesPerCustomer;
    /**
     * Passed unchanged to the delivery-scan and shipment-list server calls; set through
     * setDeliveryPointsToBeProcessed.
     */
    private HashMap<Long, HashMap<Long, ArrayList<Long>>>
    deliveryPointsPerCustomerAndRouteControlId;
    /**
     * Converted to a long with ABSUtil.fromDateToLong and passed to the server along with the
     * delivery date.
     */
    private Date deliveryScansReferenceDate;


    /**
     * Indices in view order; each is converted with convertViewRowToModelRow before its scan is
     * read, so sorting the table does not pick wrong scans.
     */
    private int[] selectedRows;
    /**
     * When set, generation goes through generateDeliveryNotesFromWorkOrder and the dispatch-card
     * scan collection is skipped.
     */
    private WorkOrder workOrder = null;

    /**
     * A non-null list switches the scan route from delivery-scan generation to shipment-list
     * generation in MyThread.run.
     */
    private ArrayList woIDs = null;
    private ArrayList shipmentListLineIDs = null;

    /**
     * True only when the company short name equals the LST code, ignoring case; false if the
     * lookup throws.
     */
    private boolean isLST;
    private boolean hasTradeModule;

    private JABSTablePanel callerTablePanel;

    /**
     * Set to true by the constructor only after jbInit succeeds, so a failed UI build leaves it
     * false; actionOk rejects past dates while it is false.
     */
    boolean allowDeliveryDatePast;

    /**
     * Still 0 when jbInit pushes it to the panel, because the constructor never sets it;
     * setRedisplayFields pushes the current value again, so setProcessingBuID must come before
     * setRedisplayFields for the panel to see it.
     */
    private long processingBuID;

    /**
     * The shorter constructors all chain to the six-argument one, filling in note-number sort,
     * visible display, no caller table and no distribution points.
     */
    public MakeDeliveryNoteDialog(Frame frame, JABSPresentationObject parentDataEntryForm) {
        this(frame, parentDataEntryForm, SORT_ON_NOTENUMBER);
    }

    public MakeDeliveryNoteDialog(Frame frame, JABSPresentationObject parentDataEntryForm, int sortOrder) {
        this(frame, parentDataEntryForm, sortOrder, true);
    }

    public MakeDeliveryNoteDialog(Frame frame, JABSPresentationObject parentDataEntryForm, int sortOrder,
            boolean makeVisible) {
        this(frame, parentDataEntryForm, sortOrder, makeVisible, null, null);
    }

    public MakeDeliveryNoteDialog(Frame frame, JABSPresentationObject parentDataEntryForm, int sortOrder,
            ArrayList distributionPoints) {
        this(frame, parentDataEntryForm, sortOrder, true, null, distributionPoints);
    }
    
    /**
     * Order matters: fields first, then the LST check, the UI build, the module flags, pack,
     * centring and finally display. Callers that must call setters before the user sees the dialog
     * pass makeVisible false and show it themselves.
     */
    public MakeDeliveryNoteDialog(Frame frame, 
            JABSPresentationObject parentDataEntryForm, 
            int sortOrder, 
            boolean makeVisible, 
            JABSTablePanel callerTablePanel, 
            ArrayList distributionPoints) {
        super(frame);
        this.parentDataEntryForm = parentDataEntryForm;
        this.sortOrder = sortOrder;
        this.callerTablePanel = callerTablePanel;
        this.distributionPoints = distributionPoints;
        try {
            this.isLST = CustomerCode.LST.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
        } catch(Exception ex) {
            ex.printStackTrace();
            this.isLST = false;
        }
        // A failure here is only printed; the dialog is still packed and shown, but
        // allowDeliveryDatePast stays false.
        try {
            jbInit();
            this.allowDeliveryDatePast = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.dispatchCardsActive = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                            getCode(), "DISPATCHCARDS");
        } catch (Exception ex) {
            dispatchCardsActive = false;
        }
        // Read later by processFinish, where trade-module printing applies only to work orders of
        // origin 6.
        this.hasTradeModule = false;
        try {
            this.hasTradeModule = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                            getCode(),"TRADE");
        } catch (Exception ex) {
            hasTradeModule = false;
        }
        // --- pack() must be done before center dialog ...
        pack();
        // centerDialog reads getSize, which holds the real size only after pack has laid out the
        // components.
        centerDialog();

        if(makeVisible) {
            setVisible(true);
        }
    }

    
    /**
     * Hook for subclasses: returning true makes a batch dialog read the delivery date from
     * dfDateDelivery rather than dfDate, through the panel's
     * calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate.
     */
    protected boolean useDeliveryCalendarDate() {
        return false;
    }
    
    public void setPrintDispatchCards(boolean print) {
        printDispatchCards = print;
    }

    public void setAllDeliveryScans(boolean all) {
        allDeliveryScans = all;
    }

    /**
     * The row variant stores a single current row; the panel gets the table only when mainPanel
     * exists, which after construction means jbInit succeeded.
     */
    public void setParentTable(JABSTablePanel table, int row) {
        parentTable = table;
        currentRow = row;
        if ((parentTable != null) && (mainPanel != null)) {
            mainPanel.setParentTable(parentTable);
        }
    }

    /**
     * @param selectedRows the selected rows in the parentTable
     */
    public void setParentTable(JABSTablePanel table, int[] selectedRows) {
        // A null selectedRows makes actionOk fall back to the table's live selection when it
        // collects dispatch-card scans.
        parentTable = table;
        this.selectedRows = selectedRows;
        if ((parentTable != null) && (mainPanel != null)) {
            mainPanel.setParentTable(parentTable);
        }
    }

    public void setDeliveryScansReferenceDate(Date deliveryScansReferenceDate) {
        this.deliveryScansReferenceDate = deliveryScansReferenceDate;
    }

    /**
     * A date equal to ABSUtil's maximum date is shown but the field is then disabled, so the user
     * cannot change it.
     */
    public void setDeliveryDate(Date deliveryDate) {
        mainPanel.dfDateDelivery.setDate(deliveryDate);
        if (deliveryDate.equals(ABSUtil.getABSMaxDate())) {
            mainPanel.dfDateDelivery.setEnabled(false);
        }
    }

    /**
     * Returns false and keeps the dialog open when validation or a date check fails; otherwise it
     * starts generation in the background and closes the dialog, returning true.
     */
    public boolean actionOk() {
        if (mainPanel.validateFields()) {
            try {
                // A batch dialog that does not use the calendar date always reads dfDate; other
                // dialogs read dfDateDelivery when the panel has one and dfDate otherwise.
                JABSDateField deliveryDateField =
                    mainPanel.calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate() ? mainPanel.dfDate : 
                        mainPanel.dfDateDelivery != null ? mainPanel.dfDateDelivery : mainPanel.dfDate;

                // Only dialogs other than the batch one require a date; the batch dialog may pass
                // a null delivery date on to the server.
                if (deliveryDateField.getSQLDate() == null && !isFromBatchDeliveryNoteDialog()) {
                    JOptionPane.showMessageDialog(this, res.getString("msgDelivDateNotNull"),
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                // Example: with past dates disallowed and a visible field holding yesterday,
                // compareSQLDates returns a negative value and the error is shown; hidden date
                // fields skip this check.
                if (!isAllowDeliveryDatePast() &&  
                    (ABSUtil.compareSQLDates(deliveryDateField.getDate(), new java.sql.Date(System.currentTimeMillis())) < 0 
                     && !deliveryDateField.isHiddenDate())) {
                    JOptionPane.showMessageDialog(this, res.getString("msgNotAllowedDeliveryNoteForPast"),
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                // OK is disabled while the thread is built; the finally block enables it again on
                // every path, including the early return below.
                btnOk.setEnabled(false);
                // Mode 1 is the default sent to the server; it becomes 2 only when the user
                // answers Yes to the planned-later warning.
                int deliveryDateSelectionMode = 1;
                Date deliveryDate = deliveryDateField.getSQLDate();
                Date currentDate = ABSUtil.getTruncSysdate();
                // Asks only when there is no delivery date and explicit rows were given. The first
                // selected scan planned after today raises a Yes/No/Cancel prompt: Yes sets mode
                // 2, No keeps mode 1, and either answer stops the scan. Cancel or closing the
                // prompt closes the dialog without generating anything.
                if(selectedRows != null && deliveryDate == null) {
                    for(int i : selectedRows) {
                        DeliveryScan ds = (DeliveryScan) 
                        parentTable.getTableModel().getObjectAt (
                            parentTable.getTable().convertViewRowToModelRow(i)
                        );
                        if(ds.getCalculatedPlannedDeliveryDate() != null &&
                           ABSUtil.compareSQLDates(ds.getCalculatedPlannedDeliveryDate(),currentDate) > 0 &&
                           !deliveryDateField.isHiddenDate()
                        ) {
                            int answer = JOptionPane.showConfirmDialog(this, 
                                res.getString("ItemsPlannedDeliverLater1")+"\r\n"+
                                res.getString("ItemsPlannedDeliverLater2"), 
                                res.getString("msgWarning"),
                                JOptionPane.YES_NO_CANCEL_OPTION);
                            if(answer == JOptionPane.YES_OPTION || answer == JOptionPane.NO_OPTION) {
                                if(answer == JOptionPane.YES_OPTION) {
                                    deliveryDateSelectionMode = 2;
                                }
                                break;
                            } else {
                                return actionClose();
                            }
                        }
                        
                    }
                }
                // Stays -1 unless the panel records an employee; it is passed to every server
                // generation call.
                long emplID = -1;
                if (mainPanel.isRecordEmployee()) {
                    emplID = mainPanel.employeeID;
                }
                // get dispatch cards linked to the delivery scans to be added in the delivery note
                ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>();

                // Dispatch-card scans are gathered only when the module is active and no work
                // order is set. The rows come from the whole table, from selectedRows, or from the
                // table's current selection, and only scans with at least one dispatch card are
                // kept.
                if (dispatchCardsActive && workOrder == null) {
                    if (allDeliveryScans) {
                        DeliveryScan ds = null;
                        final int size = parentTable.getTableModel().getRowCount();
                        for (int k = 0; k < size; k++) {
                            ds = (DeliveryScan)parentTable.getTableModel().
                                     getObjectAt(parentTable.getTable().convertViewRowToModelRow(k));
                            if (ds != null && ds.getNumberOfDispatchCards() > 0) {
                                deliveryScans.add(ds);
                            }
                        }
                    } else {
                        if (selectedRows != null) {
                            DeliveryScan ds = null;
                            for(int k = 0; k < selectedRows.length; k++) {
                                ds = (DeliveryScan)parentTable.getTableModel().
                                         getObjectAt(parentTable.getTable().convertViewRowToModelRow(selectedRows[k]));
                                if (ds != null && ds.getNumberOfDispatchCards() > 0) {
                                    deliveryScans.add(ds);
                                }
                            }
                        } else {
                            int[] rows = parentTable.getTable().getSelectedRows();
                            DeliveryScan ds = null;
                            for (int i = 0; i < rows.length; i++) {
                                ds = (DeliveryScan)parentTable.getTableModel().
                                         getObjectAt(parentTable.getTable().convertViewRowToModelRow(rows[i]));
                                if (ds != null && ds.getNumberOfDispatchCards() > 0) {
                                    deliveryScans.add(ds);
                                }
                            }
                        }
                    }
                }

                // The number of colli is sent to the delivery-scan server call and also sets how
                // many container stickers are printed per note.
                int noOfColli = mainPanel.getNumberOfColli();
                // For work orders of origin 6 or 7, the parcel tracking text from the panel is
                // stored on the work order before it is handed to the thread.
                if(workOrder != null && (workOrder.getOrigin() == 6 || workOrder.getOrigin() == 7)) {
                    workOrder.setAxaptaVKONr(mainPanel.getParcelTracking());
                }
                // The thread receives the dialog's current values; its constructor opens the
                // progress dialog on the calling thread before start is called.
                MyThread thread =
                    new MyThread(emplID , routeControls, deliveryDatesPerCustomer,  departments, distributionPoints, 
                                deliveryPointsPerCustomerAndRouteControlId, deliveryDate,
                            deliveryScans, workOrder, noOfColli, isFromBatchDeliveryNoteDialog(), 
                            deliveryDateSelectionMode, deliveryScansReferenceDate, woIDs);
                thread.start();
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            } finally {
                btnOk.setEnabled(true);
            }
            // The dialog closes right after the thread starts; generation carries on in the daemon
            // thread with the progress dialog still open.
            return actionClose();
        } else {
            return false;
        }
    }

    /**
     * Builds the title label, the OK and Cancel buttons, the Escape handling and the panel, then
     * applies the parent form's access level.
     */
    private void jbInit() throws Exception {
        titleFaddingLabel = new JABSFaddingLabel();
        titleFaddingLabel.setText(res.getString("titleFaddingLabel_Text"));
        setTitle(res.getString("Batch_Delivery_Note"));
        btnOk = new JABSOKButton(false);
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionOk();
            }
        });
        btnOk.setPreferredSize(new Dimension(120, 35));
        btnCancel = new JABSCancelButton(false);
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionClose();
            }
        });
        // Escape is bound on key release for the whole focused window to a "close" action, so it
        // closes the dialog whichever component has focus.
        AbstractAction closeAction = new AbstractAction("close") {
            public void actionPerformed(ActionEvent e) {
                actionClose();
            }
        };
        btnCancel.setTABTraverseable(false);
        btnCancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
            put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "close");
        btnCancel.getActionMap().put(closeAction.getValue(Action.NAME), closeAction);
        btnCancel.setPreferredSize(new Dimension(120, 35));

        // Also closes on an Escape release that reaches the dialog itself; every key release
        // delivered here is consumed.
        addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                e.consume();
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    actionClose();
                }
            }
        });

        // Anonymous panel subclass that forwards the panel's hooks to the dialog's overridable
        // methods, so subclasses of the dialog steer the panel's behaviour.
        mainPanel = new JMakeDeliveryNote() {
            protected long processingBusinessUnitID;
            // Looks up the company short name again on every call instead of reading the dialog's
            // isLST field; a failed lookup counts as not LST.
            protected boolean printAlsoLSTStickers() {
                boolean isLST;
                try {
                    isLST = CustomerCode.LST.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
                } catch(Exception ex) {
                    ex.printStackTrace();
                    isLST = false;
                }
                return isLST && ABSSettings.getWorkstationSettings().isPrintContainerSticker();
            }
            // Same check for the BDE code, with the extra condition that BDE stickers are never
            // printed from the batch dialog.
            protected boolean printAlsoBDEStickers() {
                boolean isBDE;
                try {
                    isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
                } catch(Exception ex) {
                    ex.printStackTrace();
                    isBDE = false;
                }
                return isBDE && ABSSettings.getWorkstationSettings().isPrintContainerSticker() && 
                        !calledFromBatchDeliveryNoteDialog();
            }
            protected boolean calledFromBatchDeliveryNoteDialog() {
                return MakeDeliveryNoteDialog.this.isFromBatchDeliveryNoteDialog();
            }
            public boolean calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate() {
                return calledFromBatchDeliveryNoteDialog() && !MakeDeliveryNoteDialog.this.useDeliveryCalendarDate();    
            }
            protected boolean calledForSalesOrder() {
                return MakeDeliveryNoteDialog.this.isForSalesOrder();
            }
        };
        // processingBuID is still 0 here; setRedisplayFields pushes the real value later.
        mainPanel.setProcessingBusinessUnitID(getProcessingBuID());
        southPanel = new JPanel();
        southPanel.add(btnOk);
        southPanel.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(titleFaddingLabel, BorderLayout.NORTH);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        // The panel takes the parent form's access level, and level 1 also disables OK; without a
        // parent form both are left as they are.
        if (parentDataEntryForm != null) {
            mainPanel.setAccessLevel(parentDataEntryForm.getAccessLevel());
            if (parentDataEntryForm.getAccessLevel() == 1) {
                btnOk.setEnabled(false);
            }
        }
        // Clears the change flag so the setup done above does not count as a user edit.
        mainPanel.setSomethingChanged(false);
    }


    private boolean isStickerPrintingAllowed () {
        return this.isLST && 
            ABSSettings.getWorkstationSettings().isPrintContainerSticker();
    }

    public void setAccessDisabled() {
        btnOk.setEnabled(false);
    }

    public void setAccessEnabled() {
        btnOk.setEnabled(true);
    }

    /**
     * Drops modality before dispose and returns true, so actionOk and the handlers can return its
     * result directly.
     */
    public boolean actionClose() {
        setModal(false);
        dispose();
        return true;
    }

    public void setWithRoute(boolean b) {
        // the route is shown only where the caller allows the field
        mainPanel.setWithRoute(b && isFieldEnabled("route", 0));
    }

    /**
     * Whether a field of the dialog is used; callers restrict fields by overriding.
     *
     * @param fieldName the name of the field ("route", ...)
     * @param mode the mode of the dialog (0: making delivery notes)
     */
    public boolean isFieldEnabled(String fieldName, int mode) {
        // Every field is enabled by default; setWithRoute asks for "route" in mode 0.
        return true;
    }

    /**
     * The label shown for a field; null keeps the label of the dialog. Callers give their own
     * labels by overriding.
     */
    public String getLabelFor(String fieldName) {
        // Returning null keeps the dialog's own label for every field.
        return null;
    }


    protected void setDeliveryPointsToBeProcessed(HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId) {
        this.deliveryPointsPerCustomerAndRouteControlId = deliveryPointsPerCustomerId;
    }

    /**
     * Wraps a plain customer list into a map with null date lists; customers must not be null,
     * because stream is called on it.
     */
    public void setRedisplayFields(ArrayList routeControls, 
                                   ArrayList customers,
                                   ArrayList departments, 
                                   ArrayList distributionPoints, 
                                   Date date) {
        HashMap<CustomerLink, ArrayList<Date>> deliveryDatesPerCustomer = new HashMap<CustomerLink, ArrayList<Date>>();
        customers.stream().forEach(k -> deliveryDatesPerCustomer.put((CustomerLink)k, null));      
        setRedisplayFields(routeControls, deliveryDatesPerCustomer, departments, distributionPoints, date);
    }
    
    /**
     * Stores the selections for the thread and redisplays them in the panel, pushing
     * processingBuID into the panel first.
     */
    public void setRedisplayFields(ArrayList routeControls,
                                   HashMap<CustomerLink, ArrayList<Date>> customers,
                                   ArrayList departments, 
                                   ArrayList distributionPoints, 
                                   Date date) {
        this.routeControls = routeControls;
        this.deliveryDatesPerCustomer = customers;
        this.departments = departments;
        this.distributionPoints = distributionPoints;
        mainPanel.setProcessingBusinessUnitID(getProcessingBuID());
        mainPanel.setRedisplayFields(routeControls, 
                                     deliveryDatesPerCustomer, 
                                     departments, 
                                     distributionPoints, 
                                     date);
    }

    protected void setWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }

    /**
     * Window closing goes through actionClose before the default handling, so modality is dropped
     * and the dialog disposed.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            actionClose();
        super.processWindowEvent(e);
    }

    /**
     * Centres over MainFrame, not the screen, clamping the dialog size to the frame. Example: a
     * frame of 1000x800 at (100,50) and a dialog of 600x400 give location (300,250).
     */
    protected void centerDialog() {
        Dimension screenSize = MainFrame.getInstance().getSize();
        Point p = MainFrame.getInstance().getLocation();
        Dimension frameSize = this.getSize();

        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        this.setLocation((int)p.getX() + (screenSize.width - frameSize.width) / 2,
                   (int)p.getY() + (screenSize.height - frameSize.height) / 2);
    }

    /**
     * Hook for subclasses; it picks the date field, relaxes the null-date check, names the
     * "BatchDeliveryNote" source and controls container-sticker printing.
     */
    protected boolean isFromBatchDeliveryNoteDialog() {
        return false;
    }
    
    /**
     * Hook forwarded to the panel as calledForSalesOrder.
     */
    protected boolean isForSalesOrder() {
        return false;
    }

    /**
     * A non-null list makes the thread generate packing notes from a shipment list instead of from
     * delivery scans.
     */
    public void setWoIDs(ArrayList woIDs) {
        this.woIDs = woIDs;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList getWoIDs() {
        return this.woIDs;
    }

    public void setDistributionPoints(ArrayList distributionPoints) {
        this.distributionPoints = distributionPoints;
    }

    public ArrayList getDistributionPoints() {
        return distributionPoints;
    }

    public void setProcessingBuID(long processingBuID) {
        this.processingBuID = processingBuID;
    }

    public long getProcessingBuID() {
        return processingBuID;
    }

    /**
     * Runs the server generation off the UI thread; the constructor sets up progress reporting,
     * run makes the server call, and processFinished and processFinish print the resulting notes.
     */
    private class MyThread extends PNThread {
        private ABSResourceBundle res =
            ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
        private long employeeID;
        private ArrayList departments;
        private ArrayList distributionPoints;
        private ArrayList routeControls;
        private HashMap<CustomerLink, ArrayList<Date>> deliveryDatesPerCustomer;
        private HashMap<Long, HashMap<Long, ArrayList<Long>>>
        deliveryPointsPerCustomerAndRouteControlId;
        private Date deliveryDate;
        private ArrayList deliveryScans;
        private WorkOrder workOrder;
        private int noOfColli;
        private boolean fromBatchDeliveryNoteDialog;
        private int deliveryDateSelectionMode;
        private Date deliveryScansReferenceDate;
        private ArrayList  woIDs;

        MyThread(
            long employeeID , 
            ArrayList routeControls, 
            HashMap<CustomerLink, ArrayList<Date>> deliveryDatesPerCustomer,
            ArrayList departments, 
            ArrayList distributionPoints, 
            HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, 
            Date deliveryDate, 
            ArrayList deliveryScans,
            WorkOrder workOrder, 
            int noOfColli, 
            boolean fromBatchDeliveryNoteDialog, 
            int deliveryDateSelectionMode, 
            Date deliveryScansReferenceDate,
            ArrayList woIDs 
        ) throws RemoteException {
            // Daemon, so a running generation does not keep the JVM alive on exit.
            setDaemon(true);
            this.employeeID = employeeID;
            this.routeControls = routeControls;
            this.deliveryDatesPerCustomer = deliveryDatesPerCustomer;
            this.departments = departments;
            this.distributionPoints = distributionPoints;
            this.deliveryPointsPerCustomerAndRouteControlId = 
                    deliveryPointsPerCustomerId;
            this.deliveryDate = deliveryDate;
            this.deliveryScans = deliveryScans; 
            this.workOrder = workOrder;
            this.noOfColli = noOfColli;
            this.fromBatchDeliveryNoteDialog = fromBatchDeliveryNoteDialog;
            this.deliveryDateSelectionMode = deliveryDateSelectionMode;
            this.deliveryScansReferenceDate = deliveryScansReferenceDate;
            // An empty route list gets a single RouteControl(-1); the list is the dialog's own
            // routeControls object, so the entry is added there too.
            if (this.routeControls != null) {
                if(this.routeControls.size() == 0) {
                    this.routeControls.add(new RouteControl(-1));
                }
            }
            this.woIDs = woIDs;

            // A 600x300 progress dialog that registers this thread as its process listener, so
            // processFinished is called on this object when the process ends.
            progressDlg = new JGenerationProgress(res.getString("titleGenerate_Delivery"), true, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);
            progressDlg.setCreateFinishedThread(true);

            // The callback object is named after this thread's hash code; the same object reaches
            // the server through progressDlg.getCallbackObject() in run, and the CallbackThread
            // started here is bound to it and to the dialog.
            CallbackObject callbackObj = new CallbackObject("" + hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        public void run() {
            try {
                // Null selections become a single entry of ID -1 and non-null lists are
                // deduplicated; a null customer map becomes one CustomerLink(-1) with null dates.
                if(routeControls == null) {
                    routeControls = new ArrayList<RouteControl>();
                    routeControls.add(new RouteControl(-1));
                } else {
                    routeControls = ABSUtil.removeDuplicates(routeControls);
                }
                if (this.deliveryDatesPerCustomer == null) {
                    this.deliveryDatesPerCustomer = new HashMap<CustomerLink, ArrayList<Date>>();
                    this.deliveryDatesPerCustomer.put(new CustomerLink(-1), null);
                }
                if(departments == null) {
                    departments = new ArrayList<DepartmentLink>();
                    departments.add(new DepartmentLink(-1));
                } else {
                    departments = ABSUtil.removeDuplicates(departments);
                }
                if(distributionPoints == null) {
                    distributionPoints = new ArrayList<DistributionPointLink>();
                    distributionPoints.add(new DistributionPointLink(-1));
                } else {
                    distributionPoints = ABSUtil.removeDuplicates(distributionPoints);
                }
                // These stay at -1 and 0 unless the parent table is a
                // BatchDeliveryNoteAbstractTable.
                long processingBusinessUnitId = -1;
                long internalBusinessUnitId = -1;
                long processingPlantDepartmentId = -1;
                long internalPlantDepartmentId = -1;
                int plantDepartmentSelection = 0;
                // first we check if usage by batch delivery note dialog
                if (parentTable instanceof BatchDeliveryNoteAbstractTable) {
                    BatchDeliveryNoteAbstractTable bdnTable =
                        (BatchDeliveryNoteAbstractTable)parentTable;
                    // A chosen plant department goes to the internal or the processing ID
                    // depending on hasInternalCalc, with selection 0. Without one, the selection
                    // is 6 when the parent form's show-by-plant type is 1, 7 for a processing
                    // plant department, and 4 otherwise. The parent form is cast to
                    // JBatchDeliveryNote on that path.
                    if (bdnTable.getPlantDepartmentId() > 0) {
                        if(bdnTable.hasInternalCalc()) {
                            internalPlantDepartmentId = bdnTable.getPlantDepartmentId();
                        } else {
                            processingPlantDepartmentId = bdnTable.getPlantDepartmentId();
                        }
                        plantDepartmentSelection = 0;
                    } else if(((JBatchDeliveryNote)parentDataEntryForm).getShowByPlantType() == 1) {
                        plantDepartmentSelection = 6;
                    } else if (bdnTable.isProcessingPlantDepartment()) {
                        plantDepartmentSelection = 7;
                    } else {
                        plantDepartmentSelection = 4;
                    }
                    // With internal calculation both business unit IDs come from the table, -1
                    // when absent, and the plant department ID is reassigned by
                    // isProcessingPlantDepartment. Without it the current business unit processes,
                    // and any processing plant department ID set above is kept.
                    if(bdnTable.hasInternalCalc()) {
                        processingBusinessUnitId = bdnTable.getBusinessUnitProcessing() == null ?
                            -1 : bdnTable.getBusinessUnitProcessing().getID();
                        internalBusinessUnitId = bdnTable.getBusinessUnitInternal() == null ?
                                        -1 : bdnTable.getBusinessUnitInternal().getID();
                        if (bdnTable.isProcessingPlantDepartment()) {
                            processingPlantDepartmentId = bdnTable.getPlantDepartmentId();
                        } else {
                            internalPlantDepartmentId = bdnTable.getPlantDepartmentId();
                        }
                    } else {
                        processingBusinessUnitId = ABSSettings.getCurrentBusinessUnit().getID();
                        internalBusinessUnitId = -1;
                        internalPlantDepartmentId = -1;
                    }
                }
                if (workOrder == null) { // processing based on delivery scans or a shipment list
                    // Only the map's keys are sent; the date lists are not passed to either server
                    // call.
                    ArrayList<CustomerLink> customers = new ArrayList<CustomerLink>(this.deliveryDatesPerCustomer.keySet());
                    // The delivery-scan call is the only one here that receives noOfColli and the
                    // dialog's dispatch-card scans.
                    if(woIDs == null) {
                        ProxyAppServer.getInstance()
                            .getDeliveryMgr()
                                .generateDeliveryNotesFromDeliveryScans(
                                progressDlg.getCallbackObject(),
                                employeeID, routeControls, 
                                customers, departments, 
                                distributionPoints,  
                                ABSUtil.fromDateToLong(deliveryDate),
                                processingPlantDepartmentId, deliveryScans,
                                null,
                                fromBatchDeliveryNoteDialog ? "BatchDeliveryNote" : null, 
                                processingBusinessUnitId, internalBusinessUnitId, internalPlantDepartmentId,
                                null, deliveryDateSelectionMode, true, plantDepartmentSelection,
                                ABSUtil.fromDateToLong(deliveryScansReferenceDate),
                                deliveryPointsPerCustomerAndRouteControlId, noOfColli);
                    } else {
                    	// The shipment-list call reads shipmentListLineIDs from the dialog when
                    	// run executes, so it must be set before OK; the caller's table is
                    	// repopulated from this worker thread once the call returns.
                    	ProxyAppServer.getInstance()
                            .getScanMgr()
                                .generatePackingNoteFromShipmentList(
                                progressDlg.getCallbackObject(),
                                employeeID, routeControls, 
                                customers, departments, 
                                distributionPoints,  
                                ABSUtil.fromDateToLong(deliveryDate),
                                processingPlantDepartmentId, deliveryScans,
                                null,
                                fromBatchDeliveryNoteDialog ? "BatchDeliveryNote" : null, 
                                processingBusinessUnitId, internalBusinessUnitId, internalPlantDepartmentId,
                                null, deliveryDateSelectionMode, true, plantDepartmentSelection,
                                ABSUtil.fromDateToLong(deliveryScansReferenceDate),
                                deliveryPointsPerCustomerAndRouteControlId,woIDs,shipmentListLineIDs);
                    	if(callerTablePanel != null) {
                    		callerTablePanel.populate();
                    	}
                    }
                } else { // processing based on a Work Order
                    // The work-order call takes only the employee, the delivery date, -1 and the
                    // work order; the selection lists and colli are not sent.
                    ProxyAppServer.getInstance()
                        .getDeliveryMgr()
                            .generateDeliveryNotesFromWorkOrder(
                            progressDlg.getCallbackObject(),
                            employeeID, ABSUtil.fromDateToLong(deliveryDate),
                            -1, workOrder);
                }
            } catch (Exception ex) {
                // On failure the progress dialog is disposed and the error is shown with the
                // msgCannot_generate text.
                progressDlg.dispose();
                ExceptionHandler.handle(ex, res.getString("msgCannot_generate"));
            }
        }

        /**
         * The processed objects of the progress dialog are the packing notes. From a
         * JBatchDeliveryNote form that scans containers, a DeliveryNoteContainerScanDialog opens
         * first and its close runs processFinish with its own packing notes; otherwise
         * processFinish runs at once.
         */
        public void processFinished() {
            if (progressDlg.getProcessedObjects().size() != 0) {
                final ArrayList packingNotes = progressDlg.getProcessedObjects();
                if ((parentDataEntryForm instanceof JBatchDeliveryNote) &&
                    mainPanel.isScanContainers()) {
                    DeliveryNoteContainerScanDialog makeDialog = new
                        DeliveryNoteContainerScanDialog(MainFrame.getInstance()) {
                            public boolean actionClose() {
                                this.setModal(false);
                                this.dispose();
                                MyThread.this.processFinish(this.packingNotes);
                                return true;
                            }
                        };
                    makeDialog.setPackingNotes(progressDlg.getProcessedObjects());
                } else{
                    processFinish(packingNotes);
                }
            }
            // Runs even when no notes were produced: the previous batch criteria are cleared, the
            // table is repopulated and recounted, and parentTable is set to null so this happens
            // once.
            if (parentTable != null && parentTable.isVisible()) {
                if (parentTable instanceof BatchDeliveryNoteAbstractTable) {
                    ((BatchDeliveryNoteAbstractTable)parentTable).clearPrevSelectionCriteria();
                }
                parentTable.populate(); // repopulate parent table
                parentTable.displayCounter();
                parentTable = null;
            }
        }

        public void processStarted() {
        }

        /**
         * The BNL database turns off the second argument of the base processFinished. After that,
         * the notes are printed in one of three ways: trade work orders of origin 6, other work
         * orders, and scan-based runs.
         */
        public void processFinish(ArrayList<PackingNote> notes) {
            try {
                if (notes == null)
                    return;
                boolean isCustomerBNL = CustomerCode.BNL.getCode().
                    equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
                super.processFinished(notes, !isCustomerBNL,null);

                Iterator<PackingNote> it = notes.iterator();
                ArrayList<Long> pnIDs = new ArrayList<Long>();
                while(it.hasNext()) {
                    PackingNote pn = it.next();
                    pnIDs.add(pn.getID());
                }
                // LST stickers are printed only with at least one colli, on an LST company, with
                // the workstation's container-sticker setting on; noOfColli stickers go to the
                // collected note IDs.
                if(noOfColli > 0 && pnIDs != null && pnIDs.size() > 0 &&
                   isLST && ABSSettings.getWorkstationSettings().isPrintContainerSticker()) {
                    PrintASCIIContainerStickerLSTClient p = new PrintASCIIContainerStickerLSTClient();
                    p.printStickers(pnIDs, noOfColli);
                }

                // Trade module with a work order of origin 6: setting 1 prints DeliveryNote.rpt
                // through the "SalesOrder" configuration, previewing when no configuration exists,
                // and setting 3 prints packing notes. Any other setting prints nothing here.
                if(hasTradeModule && workOrder != null && workOrder.getOrigin() == 6) {
                    PrintDeliveryNoteReport pnr = 
                        new PrintDeliveryNoteReport(ABSSettings.getCurrentOpenedForm(), -1, 
                                sortOrder);
                    if(ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 1) {
                        if (notes.isEmpty() == false) {
                            FormPrintConfiguration fpc = 
                                PrintingEngineManager.getInstance().hasPrintConfiguration("SalesOrder", "DeliveryNote.rpt", ABSSettings.getWorkstationSettings());
                            if(fpc == null) {
                                pnr.printDeliveryNotesRpt(null, notes, true);
                            } else {
                                pnr.printDeliveryNotesRpt(null, notes, fpc.isPreview());                                                        
                            }
                            attemptToPrintContainerStickersInAdvance(notes);
                            
                        }
                    } else if(ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 3) {
                        pnr.printPackingNotes(notes);
                    }
                } else if (workOrder != null) {
                	//If the setting popup Print Delivery Notes is not active and the order is suppressed delivery note, then just do nothing
                    if(workOrder.getCustomer().isSuppressPrintDelNoteBatch() == false && 
                      ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() != 2 &&
                      (notes.isEmpty() == false)) {
                        PrintDeliveryNoteReport pnr = 
                            new PrintDeliveryNoteReport(ABSSettings.getCurrentOpenedForm(), -1, 
                                    sortOrder);
                        pnr.printDeliveryNotes(null, notes);
                        attemptToPrintContainerStickersInAdvance(notes);
                        
                    }
                    // container stickers are printed here only when not called from the batch delivery note dialog
                    if(notes.isEmpty() == false && !isFromBatchDeliveryNoteDialog() && !isLST && ABSSettings.getWorkstationSettings().isPrintContainerSticker()) {
                        for(PackingNote pn:notes) {
                            printContainerStickers(pn);
                        }
                    }
                } else {
                    // Scan-based runs drop every note whose customer suppresses batch printing, or
                    // every note when the setting is 2; the removal changes the list passed in,
                    // and whatever remains is printed in sortOrder.
                    Iterator<PackingNote> it1 = notes.iterator();
                    while(it1.hasNext()) {
                        PackingNote pn = it1.next();
                        if(pn.getCustomer().isSuppressPrintDelNoteBatch() ||
                           ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 2) {
                            it1.remove();
                        }
                    }
                    if(notes.isEmpty() == false) {
                        PrintDeliveryNoteReport pnr = 
                            new PrintDeliveryNoteReport(ABSSettings.getCurrentOpenedForm(),-1, 
                                    sortOrder);
                        pnr.printDeliveryNotes(null, notes);
                        attemptToPrintContainerStickersInAdvance(notes);
                        
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
         /**
          * Prints one ContainerStickersInAdvance report per note, each with noOfColli parameters.
          * The language is the current one when it translates descriptions and the plant's
          * otherwise, reloaded from the server. Example: two notes with 3 colli give two report
          * runs of 3 parameters each, labelled "2" and "3".
          */
         private void attemptToPrintContainerStickersInAdvance(ArrayList<PackingNote> notes) {
            // Print container stickers in advance if setting enabled.
         
            if(isPrintContainerStickersEnabled() && noOfColli > 0) {
                try {
                    ReportEngineNew ren = new ReportEngineNew("ContainerStickersInAdvance.rpt");
                    Language language = null;
                    if(ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                        language = ABSSettings.getCurrentLanguage();
                    } else {
                        language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
                    }
                    language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
                    ReportParam rp = null;
                    ArrayList parameters = null;
                    // Incremented before first use, so the first note's parameters carry "2".
                    int zz = 1;
                    for(PackingNote note: notes) {    
                        // Stays -1 when the note has no route; it is stored in each parameter's
                        // number value.
                        long routeID = -1;
                        if(note.getRoute()!=null) {
                            routeID = note.getRoute().getID();
                        }
                        parameters = new ArrayList();       
                        zz++;                 
                        for(int k = 1; k <= noOfColli; k++) {
                            rp = new ReportParam(note.getDistributionPoint().getID(), k,"" + zz);
                            rp.setNumber1Value(routeID);
                            rp.setStringValue2(language.getCode());
                            parameters.add(rp);
                        }
                        // Get the route stop for the calculation of the stop number.
                        int stopNr = -1;
                        try {
                            RouteStop rs = null;
                            if (note.getRoute() != null)
                                rs =
                                    ProxyAppServer.getInstance().getDeliveryMgr().getRouteStopForCustRouteDelPoint(note.getCustomer().getID(),
                                                                                                                    note.getRoute().getID(),
                                                                                                                    note.getDeliveryPoint().getID());
                            stopNr = (rs != null ? rs.getStopNumber() : -1);
                        } catch (Exception ex) {
                            ExceptionHandler.handleWithLogOnly(ex, res.getString("ErrorDeterminingRouteStop"));
                        }
    
    
                        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
                        ren.setParameter("{?PARAM_STOP_NUMBER}", "" + stopNr);
                        ren.setParameter("{?PARAM_PLANT_NAME}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                        String phone = ABSSettings.getCurrentBusinessUnit().getPlant().getPhoneNo();
                        if (phone == null) {
                            phone = "";
                        }
                        ren.setParameter("{?PARAM_PLANT_PHONE_NO}", phone);
                        ren.setParameter("{?PARAM_BUSINESSUNIT_DESC}", ABSSettings.getCurrentBusinessUnit().getDescription());
                        ren.setParameter("{?PARAM_DELIVERYDATE}", String.valueOf(deliveryDate));
                        // The parameters are stored on the server, and the returned run ID is the
                        // only link the report gets to them.
                        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                        // The configuration is looked up under "BatchDeliveryNote" or
                        // "DeliveryNote"; without one the report opens in print preview.
                        String dialogForConfiguration =
                                             isFromBatchDeliveryNoteDialog()?"BatchDeliveryNote":"DeliveryNote";
                             FormPrintConfiguration printConfigured =
                                 PrintingEngineManager.getInstance().hasPrintConfiguration(dialogForConfiguration,
                                             ren.getReportFileName(), ABSSettings.getWorkstationSettings()); //what dialog , what report//
                             if(printConfigured!=null) {
                                     PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, dialogForConfiguration,true,1, ABSSettings.getWorkstationSettings());
                             } else {
                                PrintingEngineManager.getInstance().printPreview(ren);
                             }
                    }
                } catch (Exception exx) {
                    ExceptionHandler.handle(exx);
                }
            }
        
               
                     
        }
    }

    /**
     * Read by MyThread at run time on the shipment-list route.
     */
    public void setShipmentListLineIDs(ArrayList shipmentListLineIDs) {
        this.shipmentListLineIDs = shipmentListLineIDs;
    }

    public ArrayList getShipmentListLineIDs() {
        return shipmentListLineIDs;
    }

    /**
     * True only in the batch dialog, on a company other than LST, with the workstation's
     * container-sticker setting on.
     */
    protected boolean isPrintContainerStickersEnabled() {
        if(isFromBatchDeliveryNoteDialog() && !isLST && ABSSettings.getWorkstationSettings().isPrintContainerSticker()) {
            return true;
        }
        return false;
    }

    /**
     * Checked only by actionOk, which rejects a visible date before today while this is false.
     */
    public void setAllowDeliveryDatePast(boolean allowDeliveryDatePast) {
        this.allowDeliveryDatePast = allowDeliveryDatePast;
    }

    public boolean isAllowDeliveryDatePast() {
        return allowDeliveryDatePast;
    }

    /**
     * Prints ContainerSticker.rpt for one packing note, with parameters for k from 0 through
     * getContainerStickersNo inclusive; with the default of 0 the loop runs once, for k = 0.
     */
    private void printContainerStickers(PackingNote packingNote) {
        try {
            ReportEngineNew ren = new ReportEngineNew("ContainerSticker.rpt");
            Language language = null;
            if(ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            ReportParam rp = null;
            ArrayList parameters = new ArrayList();
            int noOfStickers = getContainerStickersNo();
            for(int k = 0; k <= noOfStickers; k++) {
                rp = new ReportParam(packingNote.getID(),k);
                parameters.add(rp);
            }

            ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            // Always printed through the "MaintainDeliveryNotes" configuration, with no preview
            // fallback; any failure is handled here, so the caller's loop goes on to the next
            // note.
            PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "MaintainDeliveryNotes",true,0, ABSSettings.getWorkstationSettings());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Hook for subclasses; it sets the upper bound of the parameter loop in
     * printContainerStickers.
     */
    protected int getContainerStickersNo() {
        return 0;
    }
}
