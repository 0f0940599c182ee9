/*
 * Builds a Swing panel that collects the header data for creating delivery notes from scanned
 * deliveries: route, customer, department, consumption point, date, and optionally an employee,
 * parcel tracking, a colli count and a container scan choice. jbInit calls initialize, which reads
 * workstation and server settings once and uses them both to decide which optional widgets exist
 * and where they sit on the grid. A caller then passes the current selection to
 * setRedisplayFields, which fills the read-only fields and picks a default date. validateFields
 * checks the entries before the getters hand them out. Protected hooks that return false here let
 * subclasses switch between a plain date field and a delivery-calendar date field and add or drop
 * rows.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.DeliveryScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class JMakeDeliveryNote extends JABSPresentationObject {
    /**
     * Loaded in initialize. Every label and message text comes from this bundle, so no other
     * method may run before initialize.
     */
    ABSResourceBundle res;
    /**
     * Read-only displays filled by setRedisplayFields with a number and description pair, or with
     * a placeholder text when the selection has no single value.
     */
    private JABSRedisplayField   txtRoute;
    private JABSRedisplayField   txtCustomer;
    private JABSRedisplayField   txtDepartment;
    private JABSRedisplayField   txtConsumptionPoint;
    private JLabel       lblRoute;
    private JLabel       lblEmployee;
    
    /**
     * initialize creates exactly one of dfDate and dfDateDelivery, chosen by
     * calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate. The other stays null, so its
     * uses sit behind that same check or a null test.
     */
    protected JABSDateField dfDate;
    protected JABSDateFieldDelivery dfDateDelivery;
    /**
     * Read-only mirror of whichever date field exists; during multi-row selection it shows a
     * multiple-values placeholder in place of the hidden date field.
     */
    private JABSRedisplayDate txtRedisplayDate;
    
    /**
     * Created only when recordEmployee is true, so it is null otherwise.
     */
    JABSEmployeeSearchField srfEmployee;
    private JLabel lblColli1;
    private JLabel lblColli2;
    /**
     * Exists only when printContainerSticker was true in initialize. It is bounded to 0..99 and
     * starts at 1.
     */
    private JABSSpinField sfNoOfColi;
    /**
     * Construction time, used by setRedisplayFields as the starting point when asking the server
     * for a customer's next delivery date.
     */
    private Date currentDate;
    /**
     * When true, the route row stays visible even without a single route control, showing a
     * multiple placeholder or an empty text.
     */
    private boolean withRoute = false;
    /**
     * Holds -1 when no employee is chosen. validateFields refreshes it from srfEmployee on every
     * call.
     */
    protected long employeeID = -1;
    protected boolean recordEmployee;
    /**
     * Its selected-row count decides the multi-selection behaviour in setRedisplayFields and
     * validateFields; null disables those branches.
     */
    protected JABSTablePanel parentTable;
    private JABSCustomerSearchField srfCustomer;
    private JLabel lblCustomer;
    /**
     * Set by setRedisplayFields when the batch dialog receives exactly one customer. It enables
     * the server check in validateFields that the date is a visit or move-in day for that
     * customer.
     */
    private boolean onlyOneCustCalledFromBatchDelNote;
    /**
     * Read from a server setting. When true, the employee field hides the number behind asterisks
     * and cannot be searched.
     */
    private boolean allowSecretEmplyeeNumber;
    private Employee systemUserEmployee;
    JABSStringTextField txtParcelTracking;
    JLabel lblParcelTracking;
    
    /**
     * Wraps the current moment as a java.sql.Date, time of day included, not truncated.
     */
    public JMakeDeliveryNote() {
        currentDate = new Date(Calendar.getInstance().getTime().getTime());
    }

    /**
     * Hook that is false in this class. A subclass that overrides it to true gets the customer
     * search field and the plain date field.
     */
    protected boolean calledFromBatchDeliveryNoteDialog() {
        return false;
    }
    
    /**
     * Same answer as calledFromBatchDeliveryNoteDialog. It selects dfDate when true and
     * dfDateDelivery when false.
     */
    public boolean calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate() {
        return calledFromBatchDeliveryNoteDialog();
    }

        /**
         * The panel edits no persistent object, so these lifecycle hooks do nothing, load yields
         * null and the panel never reports changes.
         */
        protected void mapObjectToScreen(PersistentObject po) {}
         protected void mapScreenToObject(PersistentObject po) {}
        @Override
        public PersistentObject load(long oID) {
            return null;}
        @Override
        public void store() {}
        @Override
        public void create() {}
        public void remove() {}
        @Override
        public boolean isSomethingChanged() {
            return false;}
    
   protected void initialize() {
        res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
        
        // Reads the workstation settings that decide whether the employee row and the colli row
        // are built further down.
        recordEmployee = ABSSettings.getWorkstationSettings().isDelNoteReqEmployeeNumber(); 
        printContainerSticker = ABSSettings.getWorkstationSettings().isPrintContainerSticker();
        
        // Container recording needs the plant to hold the given module. Any lookup failure leaves
        // it off, which hides the checkbox.
        hasContainerRecording = false;
        try
        {
            hasContainerRecording = ProxyAppServer.getInstance().hasModule((ABSSettings.getCurrentBusinessUnit().getPlant()).getCode(), "KNT");
        }
        catch(Exception ex) {
            hasContainerRecording = false;
        }
        
        // A failed lookup is logged only, and route obligation then counts as off. That value
        // later controls stop checking on the delivery date field.
        isRouteObligated = false;
        try
        {
            isRouteObligated = ProxyAppServer.getInstance().getBooleanSettingValue("ROUTEOBLIGATED");
        }
        catch(Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            isRouteObligated = false;
        }
        
        ArrayList idCodeRangeList = null;
        // All three conditions must hold, and the server must also return at least one id
        // configuration. Otherwise the container checkbox is never built, and isScanContainers
        // reports false.
        allowContainerRecording = calledFromBatchDeliveryNoteDialog() && hasContainerRecording && obvatia.swing.ABSSettings.getWorkstationSettings().isAllowScanContainers();
        if(allowContainerRecording) {
            try {
                idCodeRangeList = ProxyAppServer.getInstance().getConfigurationMgrHelper().getAllUniqueIdConfigurations(-1, 3);
            } catch(Exception e) {
                ExceptionHandler.handle(e);
            }
            allowContainerRecording = (idCodeRangeList != null) && (idCodeRangeList.size() > 0);
        }
        
        lblRoute = new JLabel();
        lblRoute.setText(res.getString("lblRoute_Text"));
        txtRoute = new JABSRedisplayField();
        txtRoute.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblRoute.setLabelFor(txtRoute);
        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblCustomer.setLabelFor(txtCustomer);
        // The customer search field and txtCustomer share one grid cell. switchToOneCustomer later
        // shows one and hides the other.
        if(calledFromBatchDeliveryNoteDialog()) {
            srfCustomer = new JABSCustomerSearchField();
            srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            srfCustomer.setEnabled(false);
            srfCustomer.setShowInstructions(true, "BatchDeliveryNote");
        }
        JLabel lblDepartment = new JLabel();
        lblDepartment.setText(res.getString("lblDepartment_Text1"));
        txtDepartment = new JABSRedisplayField();
        txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblDepartment.setLabelFor(txtDepartment);
        JLabel lblConsumptionPoint = new JLabel();
        lblConsumptionPoint.setText(res.getString("lblConsumptionPoint_Text1"));
        txtConsumptionPoint = new JABSRedisplayField();
        txtConsumptionPoint.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblConsumptionPoint.setLabelFor(txtConsumptionPoint);
        JLabel lblDate = new JLabel();
        lblDate.setText(res.getString("lblDate_Text"));
        
        // This choice is repeated for the redisplay target and the grid placement, so all three
        // must keep the same condition.
        if(calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate()) {
            dfDate = new JABSDateField();
            lblDate.setLabelFor(dfDate);
            dfDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        } else {
            dfDateDelivery = new JABSDateFieldDelivery();
            dfDateDelivery.addDateChangeListener(new DateChangeListener() {
                @Override
                public void dateChanged(DateChangeEvent e) {
                    // Fires only for a filled date that is neither a delivery-and-visit day nor a
                    // move-in day. Answering No clears the date, and answering Yes keeps it.
                    if(dfDateDelivery.isNotNull() && !dfDateDelivery.isDeliveryAndVisitDay() && !dfDateDelivery.isDayWithMoveIn(dfDateDelivery.getSQLDate())) {
                        int userResponse = JOptionPane.showConfirmDialog(getParentFrame(), res.getString("msgNotDeliveryDate"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        if(userResponse == JOptionPane.NO_OPTION) {
                            dfDateDelivery.setDate(null);
                        }
                    }
                }
            });
            // Takes the business unit known at init time; setRedisplayFields sets it again before
            // computing a date, so a later setProcessingBusinessUnitID is still honoured.
            dfDateDelivery.setProcessingBusinessUnitID(getProcessingBusinessUnitID());

            // Stop checking starts on here; setRedisplayFields replaces it with isRouteObligated
            // once a single customer is known.
            dfDateDelivery.setOnlyDepartmentDays(true);
            dfDateDelivery.setCheckStops(true);
        }
        
        txtRedisplayDate= new JABSRedisplayDate();

        if(calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate()) {
            txtRedisplayDate.setRedisplayFor(dfDate);
        } else {
            txtRedisplayDate.setRedisplayFor(dfDateDelivery);
        }

        txtRedisplayDate.setEnabled(false);
        txtRedisplayDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
                
        // A failure in either server lookup is reported, after which the secret flag stays false
        // and no employee is preselected.
        if(recordEmployee) {
            lblEmployee = new JLabel();
            lblEmployee.setText(res.getString("lblEmployee_Text"));
            
            try {
                allowSecretEmplyeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            
            try {
                systemUserEmployee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }            
            
            srfEmployee = new JABSEmployeeSearchField("BatchDeliveryNote");     // Dialogname zum Laden der Settings
            
            // In secret mode the employee is typed rather than looked up, and asterisks are
            // accepted as input.
            if(allowSecretEmplyeeNumber) {
                srfEmployee.setSearchable(false);
                srfEmployee.setAllowAsterix(true);
            }
            
            // Marks the employee as mandatory. validateFields enforces this separately through
            // employeeID.
            srfEmployee.setNotNull(true);
            srfEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            
            srfEmployee.setFilterForActivePlantAndDialog(true);
            lblEmployee.setLabelFor(srfEmployee);
            
            // The logged-in user's employee is preselected only if the search field, under its
            // plant and dialog filter, resolves that employee's number as a valid code. In secret
            // mode the number is also stored as the editor's saved secret value.
            if(systemUserEmployee != null && srfEmployee.getPersistentObjectForCode(String.valueOf(systemUserEmployee.getEmployeeNumber()), false) != null) {
                srfEmployee.setPersistentObject(systemUserEmployee);
                
                if(allowSecretEmplyeeNumber) {
                    ((JABSStringTextField) srfEmployee.getEditor().getEditorComponent()).setSavedSecretValue(String.valueOf(systemUserEmployee.getEmployeeNumber()));
                }
            }
        }

        if (printContainerSticker)
        {
            lblColli1 = new JLabel();
            lblColli1.setText(res.getString("lblColli1_Text"));

            // The second colli label is left out when BDE stickers are printed as well, so
            // getNumberOfColli and the layout must tolerate a null lblColli2.
            if (!printAlsoBDEStickers()) {
                lblColli2 = new JLabel();
                lblColli2.setText(res.getString("lblColli2_Text"));
            }

            sfNoOfColi = new JABSSpinField();
            // Allows 0 so that setRedisplayFields can show 0 while a multi-row selection disables
            // the count. Single selections start at 1.
            sfNoOfColi.setMinMaxValues(0, 99);
            sfNoOfColi.setIntValue(1);
            lblColli1.setLabelFor(sfNoOfColi);      
        }
        
        if(calledForSalesOrder()) {
            lblParcelTracking = new JLabel();
            lblParcelTracking.setText(res.getString("lblParcelTracking_txt"));

            // Parcel tracking is limited to 30 characters and upper-cased as typed. It exists only
            // for the sales-order variant, so getParcelTracking needs that hook to be true.
            txtParcelTracking = new JABSStringTextField(30);
            txtParcelTracking.setNoOfChars(30);
            txtParcelTracking.setUppercase(true);
            lblParcelTracking.setLabelFor(txtParcelTracking);      
        }

        if (allowContainerRecording)
        {
            cbScanContainer = new JABSCheckBox();
            cbScanContainer.setText(res.getString("lbl_ScanContainer"));
        }
        
        ABSGridBagPanel mainPanel= new ABSGridBagPanel();
        mainPanel.addComponent(lblRoute, 1, 1);
        mainPanel.addComponent(txtRoute, 1, 2, 3, 1);
        mainPanel.addComponent(lblCustomer, 2, 1);
        if(calledFromBatchDeliveryNoteDialog()) {
            mainPanel.addComponent(srfCustomer, 2, 2, 3, 1);
        }
        // txtCustomer is added to the same cell as srfCustomer even in the batch case; visibility
        // decides which one shows.
        mainPanel.addComponent(txtCustomer, 2, 2, 3, 1);
        mainPanel.addComponent(lblDepartment, 3, 1);
        mainPanel.addComponent(txtDepartment, 3, 2, 3, 1);
        mainPanel.addComponent(lblConsumptionPoint, 4, 1);
        mainPanel.addComponent(txtConsumptionPoint, 4, 2, 4, 1);
        mainPanel.addComponent(lblDate, 5, 1);
        if(calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate()) {
            mainPanel.addComponent(dfDate, 5, 2);
        } else {
            mainPanel.addComponent(dfDateDelivery, 5, 2);
        }
        mainPanel.addComponent(txtRedisplayDate, 5, 3);
        
        // Rows after the date row are numbered dynamically. For example, with the employee row and
        // the colli row but no parcel tracking, the employee goes to row 6, colli to row 7, and
        // the container checkbox to row 8, column 4.
        int idx = 6;
        if(recordEmployee) {
            mainPanel.addComponent(lblEmployee, idx, 1);
            // The post-increment advances the row only after this field is placed, so label and
            // field share one row.
            mainPanel.addComponent(srfEmployee, idx++, 2, 4, 1);
        }
        if(calledForSalesOrder()) {
            mainPanel.addComponent(lblParcelTracking, idx, 1);
            mainPanel.addComponent(txtParcelTracking, idx++, 2, 4, 1);            
        }
        if (printContainerSticker)
        {
            mainPanel.addComponent(lblColli1, idx, 1);
            mainPanel.addComponent(sfNoOfColi, idx, 2);
            // The colli row increments idx once after all of its cells, unlike the single-field
            // rows above that use a post-increment.
            if (!printAlsoBDEStickers())
                mainPanel.addComponent(lblColli2, idx, 3);
            idx++;
        }
        if (allowContainerRecording)
        {
            mainPanel.addComponent(cbScanContainer, idx, 4);
        }
       
        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
    }
   
    /**
     * Entry point that builds the whole UI by delegating to initialize.
     */
    protected void jbInit() {
        initialize();
    }
   
    /**
     * Runs its checks in a fixed order: mandatory date, age of the delivery date, mandatory
     * employee, then a server check for a single batch customer. The first failure shows an error
     * and returns false, and only a full pass returns true.
     */
    protected boolean validateFields() {
        if(calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate()) {
            // A hidden date field means a multi-row selection with no common date, so the empty
            // date is accepted then.
            if(dfDate.isVisible()) {
                if(dfDate.getSQLDate() == null) {
                    JOptionPane.showMessageDialog(this, res.getString("msgDelivery_Date_cannot"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        // History level 1 forbids dates before today, and level 2 forbids dates before the first
        // day of last week. Any other value below 3 passes unchecked, and 3 or more skips this
        // block.
        int delHist = obvatia.swing.ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult();

        if(delHist < 3 && dfDate != null)
        {
            Date deliveryDate = null;
            // This local shadows the field; here the date is truncated to the day so that
            // comparisons ignore time.
            Date currentDate = ABSUtil.getTruncSysdate();
            Date firstDayLastWeek = ABSUtil.getDateABSFirstDayOfWeek(ABSUtil.getDatePlusWeeks(currentDate, -1));
            // With no date entered, the planned delivery date of each selected scan is checked
            // instead. This happens only for AllDeliveryScanTable with more than one selected row.
            if(dfDate.getSQLDate() == null)
            {
                if (parentTable != null && parentTable instanceof AllDeliveryScanTable && parentTable.getTable().getSelectedRows().length > 1)
                {
                    int[] selectedRows = parentTable.getTable().getSelectedRows();
                    int index = 0;

                    while (index < selectedRows.length)
                    {
                        // View rows are converted to model rows so that sorting or filtering of
                        // the table does not pick the wrong scan.
                        DeliveryScan currentDeliveryScan = (DeliveryScan) parentTable.getTableModel().getObjectAt(parentTable.getTable().convertViewRowToModelRow(selectedRows[index++]));
                        deliveryDate = currentDeliveryScan.getCalculatedPlannedDeliveryDate();

                        // Level 1 skips scans without a planned date. Level 2 passes the planned
                        // date to compareSQLDates even when it is null.
                        if (currentDeliveryScan != null &&
                                ((delHist == 1 && deliveryDate != null &&
                                ABSUtil.compareSQLDates(deliveryDate, currentDate) < 0) ||
                                (delHist == 2 && ABSUtil.compareSQLDates(deliveryDate, firstDayLastWeek) < 0)))
                        {
                            JOptionPane.showMessageDialog(this, res.getString("msgNotAllowedDeliveryNoteForPastWeek"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    }
                }
            }
            else
            {
                deliveryDate = dfDate.getSQLDate();
                if((delHist == 1 && ABSUtil.compareSQLDates(deliveryDate, currentDate) < 0) ||
                        (delHist == 2 && ABSUtil.compareSQLDates(deliveryDate, firstDayLastWeek) < 0))
                {
                    JOptionPane.showMessageDialog(this, res.getString("msgNotAllowedDeliveryNoteForPastWeek"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }

            }
        }
       
        // employeeID is reset on each call, so clearing the field after an earlier valid pass
        // still fails here.
        if(recordEmployee) {
            if(srfEmployee.getSelectedEmployee() != null) {
                employeeID = srfEmployee.getSelectedEmployee().getID();
            } else {
                employeeID = -1;
            }
            
            if (recordEmployee && employeeID == -1)
            {
                JOptionPane.showMessageDialog(this, res.getString("msgEmployee_mandatory"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                srfEmployee.grabFocus();
                return false;
            }
            
        }
       
        // The server check uses the dfDate value and the customer placed into srfCustomer by
        // setRedisplayFields.
        if(calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate() && onlyOneCustCalledFromBatchDelNote && dfDate.isVisible()) {
            boolean validDate = false;
            try {
                validDate = ProxyAppServer.getInstance().getContractMgr().isCustomerVisitedOrHasMovedInStop(ABSUtil.fromDateToLong(dfDate.getSQLDate()), srfCustomer.getSelectedCustomer().getID(), true);
            } catch (ServerArchipelException e) {
                JOptionPane.showMessageDialog(this, res.getString("Customer_is_not") + "\n" + e.getMessage(), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if(!validDate) {
                JOptionPane.showMessageDialog(this, res.getString("Customer_is_not"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }
   
    /**
     * Must be set before setRedisplayFields, since that method reads it both to accept a route
     * control and to keep the route row visible.
     */
    protected void setWithRoute(boolean withRoute) {
        this.withRoute = withRoute;
    }
   
    /**
     * true shows the read-only customer text and false shows the search field. This works only in
     * the batch case, where srfCustomer exists.
     */
    private void switchToOneCustomer(boolean oneCust) {
        txtCustomer.setVisible(oneCust);
        srfCustomer.setVisible(!oneCust);
        repaint();
    }
   
    /**
     * Each collection fills one row only when it holds exactly one entry; otherwise a placeholder
     * text is shown. The method also chooses the default date, enables or disables the colli and
     * container controls for multi-row selections, and stores the single customer for
     * validateFields.
     */
    protected void setRedisplayFields(ArrayList routecontrols, HashMap<CustomerLink, ArrayList<Date>> customers, ArrayList departments, ArrayList distributionPoints, Date date) {
        RouteControl rc = null;
        // Cleared first so that the isFilled checks below reflect only what this call sets.
        if(calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate()) {
            dfDate.setDate(null);
        }
        // A single route control is used when the caller asks for routes or when its ID is
        // positive. For example, one control with ID 0 is ignored unless withRoute is set.
        if(routecontrols != null && routecontrols.size() == 1 && (withRoute || ((RouteControl) routecontrols.get(0)).getID() > 0)) {
            rc = (RouteControl) routecontrols.get(0);
        }
        // On the plain date field an explicit date wins and the route's driving date is the
        // fallback; the customer lookup below runs only if both are missing.
        if(calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate()) {
            if(date != null) {
                dfDate.setDate(date);
            } else if(rc != null) {
                dfDate.setDate(rc.getDrivingDate());
            }
        }
      
        // The route row shows the single route, or a multiple placeholder or empty text when
        // withRoute is set, and is hidden otherwise.
        if(rc != null && rc.getRoute() != null) {
            txtRoute.setVisible(true);
            lblRoute.setVisible(true);
            txtRoute.setText(String.valueOf(rc.getRoute().getRouteNumber()), rc.getRoute().getDescription());
        } else if(withRoute) {
            txtRoute.setVisible(true);
            lblRoute.setVisible(true);
            txtRoute.setText((routecontrols != null && routecontrols.size() > 1) ? "<" + res.getString("lblMultiple") + ">" : "");
        } else {
            txtRoute.setVisible(false);
            lblRoute.setVisible(false);
        }
        
        CustomerLink customer = null;
       
        // customers maps each customer to dates, but only the key of a one-entry map is used here.
        if(customers != null && customers.size() == 1) {
            customer = customers.keySet().iterator().next();
        }
       
       
        // In the batch dialog a lightweight Customer built from the link's id, number and name
        // feeds the disabled search field. Elsewhere only the text field is filled.
        if(customer != null) {
            if(calledFromBatchDeliveryNoteDialog()) {
                switchToOneCustomer(false);
                Customer cust = new Customer(customer.getID());
                cust.setNumber(customer.getCustomerNumber());
                cust.setName(customer.getName());
                srfCustomer.setPersistentObject(cust);
                srfCustomer.setEnabled(false);
                onlyOneCustCalledFromBatchDelNote = true;
            } else {
                txtCustomer.setText(String.valueOf(customer.getCustomerNumber()), customer.getName());
            }
           
            // The next delivery date is fetched from the server starting at construction time. A
            // failure is reported and leaves the date empty.
            if(calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate()) {
                if(!dfDate.isFilled()) {
                    Date delDate;
                    try {
                        delDate = ABSUtil.fromLongToDate(   ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(
                                                            ABSUtil.fromDateToLong(currentDate),
                                                            customer.getID(),
                                                            -1, 2, true));
                        dfDate.setDate(delDate);
                    } catch(Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                }
            }
        } else {
            // With zero or several customers the batch dialog falls back to the text field and
            // turns off the single-customer server check.
            if(calledFromBatchDeliveryNoteDialog()) {
                switchToOneCustomer(true);
                onlyOneCustCalledFromBatchDelNote = false;
            }
            txtCustomer.setText(res.getString("txtCustomer_Text"));
        }

        if(calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate()) {
            if(parentTable != null) {
                // For several selected rows an unfilled date is hidden in favour of the multiple
                // placeholder, and colli are forced to 0 and disabled. A single selection
                // re-enables them and restores 1 only if they had been disabled.
                if (parentTable.getTable().getSelectedRows().length > 1) {
                    if (!dfDate.isFilled()) {
                        dfDate.setVisible(false);
                        txtRedisplayDate.setText("<" + res.getString("lblMultiple") + ">");
                    }
                    if (customer == null) {
                        txtCustomer.setText("<" + res.getString("lblMultiple") + ">");
                    }
                    if(obvatia.swing.ABSSettings.getWorkstationSettings().isPrintContainerSticker() || printAlsoBDEStickers()) {
                        sfNoOfColi.setEnabled(false);
                        sfNoOfColi.setIntValue(0);
                    }                
                } else {
                    dfDate.setEnabled(true);
                    if(obvatia.swing.ABSSettings.getWorkstationSettings().isPrintContainerSticker() || printAlsoBDEStickers()) {
                        if (!sfNoOfColi.isEnabled()) {
                            sfNoOfColi.setIntValue(1);
                        }
                        sfNoOfColi.setEnabled(true);
                    }
                    dfDate.setVisible(true);                
                }
            }
        }
    
        // Department and distribution point follow the same single-entry rule and reuse the
        // customer placeholder text.
        DepartmentLink department = null;
       
        if(departments != null && departments.size() == 1) {
            department = (DepartmentLink) departments.get(0);
        }
       
        if(department != null) {
            txtDepartment.setText(String.valueOf(department.getDepartmentNumber()) , department.getDescription());
        } else {
            txtDepartment.setText(res.getString("txtCustomer_Text"));
        }

        DistributionPointLink distributionPoint = null;

        if(distributionPoints != null && distributionPoints.size() == 1) {
            distributionPoint = (DistributionPointLink) distributionPoints.get(0);
        }

        if(distributionPoint != null) {
            txtConsumptionPoint.setText(String.valueOf(distributionPoint.getDistributionPointNumber()), distributionPoint.getDescription());
        } else {
            txtConsumptionPoint.setText(res.getString("txtCustomer_Text"));
        }

        // Successive setDate calls override each other, so the last applicable source wins. The
        // order is the customer's next delivery or move-in date, then the route's driving date,
        // then the explicit date, and finally, for sales orders, the next delivery date again.
        if(!calledFromBatchDeliveryNoteDialogNotUsingDeliveryCalendarDate()) {
            if(customer != null) {
                // Customer, department and distribution point ids scope the calendar. Department
                // and point are set only when single, so earlier ids can persist from a previous
                // call.
                dfDateDelivery.setCustomerID(customer.getID());
                if(department != null) {
                    dfDateDelivery.setDepartmentID(department.getID());
                }
                if(distributionPoint != null) {
                    dfDateDelivery.setDistributionPointID(distributionPoint.getID());
                }
                dfDateDelivery.setProcessingBusinessUnitID(getProcessingBusinessUnitID());
                dfDateDelivery.setCheckStops(isRouteObligated);
                dfDateDelivery.setDate(dfDateDelivery.getNextDeliveryOrMovedInDate(new Date(System.currentTimeMillis())));
            }
            
            if(rc != null && rc.getDrivingDate() != null) {
                dfDateDelivery.setDate(rc.getDrivingDate());
            }
            if(date != null) {
                dfDateDelivery.setDate(date);
            }
            
            if(calledForSalesOrder()) {
                dfDateDelivery.setDate(dfDateDelivery.getNextDeliveryOrMovedInDate(new Date(System.currentTimeMillis())));
            }
        }

        // Scanning containers is offered only for single selections. For several selected rows in
        // either scan table it is unchecked and locked.
        if (allowContainerRecording) {
            if (parentTable != null && (parentTable instanceof AllDeliveryScanTable || parentTable instanceof DayDeliveryScanTable)
                    && parentTable.getTable().getSelectedRows().length > 1) {
                cbScanContainer.setSelected(false);
                cbScanContainer.setEnabled(false);
            } else {
                cbScanContainer.setSelected(true);
                cbScanContainer.setEnabled(true);
            }            
        }
    }
   
    /**
     * Hook that is false here; no code in this class reads it.
     */
    protected boolean printAlsoLSTStickers() {
        return false;
    }

    protected boolean printAlsoBDEStickers() {
        return false;
    }
    /**
     * Returns 1 unless container or BDE stickers apply, in which case the spin value is returned;
     * for multi-row selections that value is 0.
     */
    public int getNumberOfColli() {
        int result = 1;
        if(obvatia.swing.ABSSettings.getWorkstationSettings().isPrintContainerSticker() || printAlsoBDEStickers()) {
            result = sfNoOfColi.getIntValue();
        }
        return result;
    }
   
    /**
     * Must be set before setRedisplayFields and validateFields for their selection-dependent
     * branches to run.
     */
    public void setParentTable(JABSTablePanel table) {
        this.parentTable = table;
    }
    
    public boolean isRecordEmployee() {
        return recordEmployee;
    }
    
    public void setOnlyOneCustCalledFromBatchDelNote(boolean onlyOneCustCalledFromBatchDelNote) {
        this.onlyOneCustCalledFromBatchDelNote = onlyOneCustCalledFromBatchDelNote;
    }
    
    public boolean isOnlyOneCustCalledFromBatchDelNote() {
        return onlyOneCustCalledFromBatchDelNote;
    }
    
    protected boolean calledForSalesOrder() {
        return false;
    }
    
    /**
     * Valid only for the sales-order variant, where the field exists.
     */
    public String getParcelTracking() {
        return txtParcelTracking.getText();
    }
    
    /**
     * false whenever container recording was not allowed, because the checkbox is then null.
     */
    public boolean isScanContainers() {
        return (cbScanContainer != null) && cbScanContainer.isSelected();
    }


    /**
     * Settings captured once in initialize. Later changes to the workstation or server settings do
     * not affect an already built panel.
     */
    private boolean hasContainerRecording;
    private boolean isRouteObligated;
    private boolean allowContainerRecording;
    private JABSCheckBox cbScanContainer;
    private boolean printContainerSticker;
    /**
     * Business unit used to scope the delivery calendar; set it before jbInit and before each
     * setRedisplayFields call that should use it.
     */
    private long processingBusinessUnitID;

    public void setProcessingBusinessUnitID(long processingBusinessUnitID) {
        this.processingBusinessUnitID = processingBusinessUnitID;
    }

    public long getProcessingBusinessUnitID() {
        return processingBusinessUnitID;
    }
}
