/*
 * Collects and checks the inputs for generating delivery notes for one or more customers,
 * departments and distribution points, then hands the work to a background MyThread. The
 * constructor stores the caller's selections and logs them, and init fills the read-only customer
 * and department fields. The panel built in initializeMainPanel shows optional employee and
 * sticker-count rows and a button bar chosen by the workstation's print-and-processing mode.
 * setDistributionPointsAndRoute should be called before the user confirms, since the route it
 * stores is passed to the thread. actionOk runs the date, week-history, employee and
 * customer-visit checks, then maps the mode and the pressed button to print, generate and finalize
 * flags; the print button starts a print-only run without these checks.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCustomSpinner;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Extends ABSSelectionDialog, whose btnOk, btnCancel, mainPanel and southPanel fields this class
 * fills, relabels and lays out.
 */
public class GenerationDeliveryNotes_ScansAndCountsForm extends ABSSelectionDialog {
    private JLabel lblDeliveryDate;
    private JABSDateField    dfDeliveryDate;
    private JABSRedisplayDate dfDayOfWeek;
    private JLabel lblCustomer;
    private JABSRedisplayField   txtCustomer ;
    private JLabel lblDepartment;
    private JABSRedisplayField   txtDepartment ;
    private JLabel lblDistributionPoint;
    private JABSRedisplayField txtDistributionPoint;
    private ArrayList customers = null;
    private ArrayList departments = null;
    private Date defaultDate = null;
    private JLabel lblEmployee;
    private JABSEmployeeSearchField srfEmployee;
    private JLabel lblContainerStickers;
    private JABSCustomSpinner spnQuantity;
    private JABSButton btnPrint;
    /**
     * Database ID of the employee accepted by actionEmployeeNumber; -1 means none has been
     * validated, and that is the value a run receives when the employee row is switched off or
     * validation failed.
     */
    private long employeeID = -1;
    private PlantDepartment processingPlantDepartment = null;
    private PlantDepartment internalPlantDepartment = null;
    private boolean recordEmployee;
    private boolean printContainerSticker;
    private transient ABSProcessListener progressListener = null;
    private JABSOKButton btnAdditionalOk;
    /**
     * True only while the additional OK button's listener is running actionOk, so the mode switch
     * in actionOk can tell which of the two OK buttons was pressed.
     */
    private boolean btnAdditionalOkPressed = false;
    private transient ABSResourceBundle res;
    /**
     * Captured once when the dialog is created, so the week-history check in actionOk compares the
     * delivery date with this moment rather than with the time OK is pressed.
     */
    private Date today = new Date(System.currentTimeMillis());
    ArrayList distributionPoints;
    /**
     * Stays null until setDistributionPointsAndRoute supplies it, and is passed to every run
     * started by actionOk or actionPrint.
     */
    private Route parentRoute = null;
    private HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed = null;
    private int defaultNumberOfStickers;
    private int parentType;
    private JABSTablePanel parent;
    private String dialogCode;
    private long processingBusinessUnitId;
    private long internalBusinessUnitId;
    /**
     * Only its null-ness is read here, to record in the log which tab opened the dialog.
     */
    ArrayList scanAndCountList;

    private long previousNumberOfStickers = -1;
    /**
     * Opens the dialog on the main frame with no listener and no selections, using the current
     * business unit as processing unit, -1 as internal unit and a default of zero stickers.
     */
    public GenerationDeliveryNotes_ScansAndCountsForm() {
        this(MainFrame.getInstance(), null, null, null, null, null, null, null,
                null, ABSSettings.getCurrentBusinessUnit().getID(),
                -1, 0, null);
    }

    /**
     * Stores every selection for later runs, logs them, fills the header fields, sizes the dialog
     * and sets the initial state of the OK buttons.
     */
    public GenerationDeliveryNotes_ScansAndCountsForm(
        Frame frame,
        ABSProcessListener listener,
        ArrayList customers,
        ArrayList departments,
        Date defaultDate,
        HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
        PlantDepartment processingPlantDepartment,
        PlantDepartment internalPlantDepartment,
        String dialogCode,
        long processingBusinessUnitId,
        long internalBusinessUnitId,
        int defaultNumberOfStickers,
        ArrayList scanAndCountList
    ) {
        super(frame);
        this.customers = customers;
        this.departments = departments;
        this.processingPlantDepartment = processingPlantDepartment;
        this.internalPlantDepartment = internalPlantDepartment;
        this.progressListener = listener;
        this.defaultDate = defaultDate;
        this.defaultNumberOfStickers = defaultNumberOfStickers;
        this.customerDeliverypointsToBeProcessed = customerDeliverypointsToBeProcessed;
        this.dialogCode = dialogCode;
        this.processingBusinessUnitId = processingBusinessUnitId;
        this.internalBusinessUnitId = internalBusinessUnitId;
        this.scanAndCountList = scanAndCountList;

        // Distribution points and route are not constructor arguments; they start empty and are
        // filled in later through setDistributionPointsAndRoute.
        this.distributionPoints = null;
        this.parentRoute = null;

        this.setTitle(res.getString("titleGenDelNotes"));
        displayInfoToLog(customers, departments, defaultDate, customerDeliverypointsToBeProcessed,
                processingPlantDepartment, internalPlantDepartment, dialogCode,
                processingBusinessUnitId, internalBusinessUnitId, defaultNumberOfStickers, scanAndCountList);
        // init writes into components created by initializeMainPanel, so that method must have run
        // before this call.
        this.init();
        this.pack();

        // When an employee is required, both OK buttons start enabled only if the employee
        // prefilled from the user's profile passes actionEmployeeNumber; a prefilled employee that
        // fails already shows its error dialog at this point.
        if (this.recordEmployee) {
            enableOKButtons(actionEmployeeNumber());
        }
        getDialogName();
    }

    /**
     * @param parentTable Table panel of instance, that was called by user
     * @param parentType indicates type of table panel
     */
    public void setParent(JABSTablePanel parentTable, int parentType) {
        parent = parentTable;
        this.parentType=parentType;
    }
    /**
     * Fills the read-only header fields from the constructor arguments and applies the sticker and
     * date defaults.
     */
    private void init() {
        // A single customer shows its number and name; a null, empty or multi-entry list shows the
        // localized multiple placeholder between angle brackets.
        if (customers != null && customers.size() == 1) {
            CustomerLink customerLink = (CustomerLink)customers.get(0);
            txtCustomer.setText(customerLink.getCustomerNumber() + "", customerLink.getName());
        }
        else {
            txtCustomer.setText("<" + res.getString("txtMultiple") + ">");
        }

        // A single department is shown only when its ID is positive; a lone department with ID 0
        // or below falls back to the multiple placeholder, just like a null or multi-entry list.
        if (departments != null && departments.size() == 1 && ((DepartmentLink)departments.get(0)).getID() > 0) {
            DepartmentLink departmentLink = (DepartmentLink)departments.get(0);
            txtDepartment.setText(departmentLink.getDepartmentNumber() + "", departmentLink.getDescription());

        }
        else {
            txtDepartment.setText("<" + res.getString("txtMultiple") + ">");
        }
        this.spnQuantity.setValue(defaultNumberOfStickers);
        // Stickers can only be printed for a positive count, so with the usual default of 0 the
        // print button starts disabled.
        btnPrint.setEnabled(spnQuantity.getValue()>0);
        dfDeliveryDate.setDate(defaultDate);
        // The delivery date comes from the caller and cannot be edited here; the checks in
        // actionOk and actionEmployeeNumber all use this fixed value.
        dfDeliveryDate.setEnabled(false);
    }

    /**
     * Builds every component and lays out the dialog; the employee and sticker rows exist only
     * when the matching workstation settings are on, and the button bar depends on the
     * print-and-processing mode.
     */
    public void initializeMainPanel() {
        // res is assigned here and read by init, the title and every message dialog, so those
        // depend on this method having run.
        res = ABSResourceBundle.getBundle("ComplenenessCheckScansAndCounts_Res");

        ABSSettings.setDeliveryNoteFont();

        // Both flags are read once; they decide which components are created, and recordEmployee
        // also decides whether actionOk validates an employee.
        recordEmployee = ABSSettings.getWorkstationSettings().isDelNoteReqEmployeeNumber();
        printContainerSticker = ABSSettings.getWorkstationSettings().isPrintContainerSticker();

        lblDeliveryDate = new JLabel();
        lblDeliveryDate.setText(res.getString("dfDeliveryDate"));

        dfDeliveryDate = new JABSDateField();
        lblDeliveryDate.setLabelFor(dfDeliveryDate);

        dfDayOfWeek = new JABSRedisplayDate(0);
        dfDayOfWeek.setRedisplayFor(dfDeliveryDate);

        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("txtCustomer"));

        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblDepartment = new JLabel();
        lblDepartment.setText(res.getString("txtDepartment"));

        txtDepartment = new JABSRedisplayField();
        txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblDistributionPoint = new JLabel();
        lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text"));

        txtDistributionPoint = new JABSRedisplayField();
        txtDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // The employee components are created only in this branch, so srfEmployee is null whenever
        // recordEmployee is false; every other use of it in this class is guarded by
        // recordEmployee or by listeners registered here.
        if (recordEmployee) {
            lblEmployee = new JLabel();
            lblEmployee.setText(res.getString("txtEmployee"));

            srfEmployee = new JABSEmployeeSearchField("DeliveryNote");

            boolean allowSecretEmplyeeNumber = false;

            // If the setting cannot be read, the error is handled and the field falls back to
            // searchable mode without asterisks.
            try {
                allowSecretEmplyeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
            } catch (Exception ex1) {
                ExceptionHandler.handle(ex1);
            }

            // With secret employee numbers on, the field accepts asterisk input and offers no
            // search; otherwise it is an ordinary searchable field.
            if (allowSecretEmplyeeNumber) {
                srfEmployee.setAllowAsterix(true);
                srfEmployee.setSearchable(false);
            }
            else {
                srfEmployee.setAllowAsterix(false);
                srfEmployee.setSearchable(true);
            }

            srfEmployee.setNotNull(true);

            srfEmployee.setFilterForActivePlantAndDialog(true);

            srfEmployee.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

            srfEmployee.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
        	   enableOKButtons(actionEmployeeNumber());
                }
            });

            // Leaving the field re-runs validation when it holds text and disables both OK buttons
            // when it is blank, so the user cannot confirm without an employee that has been
            // checked.
            srfEmployee.addFocusListener(new java.awt.event.FocusAdapter() {
        	public void focusLost(java.awt.event.FocusEvent e) {
                    if (srfEmployee.getText() != null && !srfEmployee.getText().trim().equals("")) {
                   	    enableOKButtons(actionEmployeeNumber());
                    }
                    else {
                   	    enableOKButtons(false);
                    }
        	}
            });

            lblEmployee.setLabelFor(srfEmployee);

            //Get the active employee for sys user profile of current user
            Employee systemUserEmployee = null;
            // A failure while fetching the profile is handled and simply leaves the field without
            // a default employee.
            try {
                systemUserEmployee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }

            //Show the employee by default
            if (systemUserEmployee != null && srfEmployee.getPersistentObjectForCode(String.valueOf(systemUserEmployee.getEmployeeNumber()), false) != null) {
                // Runs only when the profile has an employee and the field resolves that
                // employee's number to an object; the saved secret value is set as well, so the
                // editor also holds the number in secret-number mode.
                srfEmployee.setPersistentObject(systemUserEmployee);
                ((JABSStringTextField) srfEmployee.getEditor().getEditorComponent()).setSavedSecretValue(String.valueOf(systemUserEmployee.getEmployeeNumber()));
            }
        }

        int MIN_VALUE = 0;
        int MAX_VALUE = 99;
        int STEP = 1;
        Dimension btnSize = new Dimension(250, 35);

        btnPrint = new JABSButton();
        btnPrint.setText(res.getString("btnPrint_Text"));

        btnPrint.setPreferredSize(btnSize);
        btnPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
        	actionPrint();
            }
        });

       lblContainerStickers = new JLabel();
       lblContainerStickers.setText(res.getString("lblContainerStickers_Text"));

       // Counts run from 0 to 99 in steps of 1, starting at 0; the override replaces the inherited
       // forceUppercase hook with an empty body.
       spnQuantity = new JABSCustomSpinner(0L, 99L, 1, 0L) {
            protected void forceUppercase(String text) {
            }
        };

       // Every property change re-evaluates the count, so the print button stays enabled exactly
       // while the count is above 0.
       spnQuantity.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                 btnPrint.setEnabled(spnQuantity.getValue()>0);
            }
        });

       this.btnPrint.setEnabled(spnQuantity.getValue()>0);

       lblContainerStickers.setLabelFor(spnQuantity.getTextComponent());

       btnAdditionalOk = new JABSOKButton(false);

       // The flag brackets the call so that actionOk's mode switch knows the additional button was
       // used; the result of actionOk is ignored here.
       btnAdditionalOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                btnAdditionalOkPressed = true;
                actionOk();
                btnAdditionalOkPressed = false;
            }
        });

       btnAdditionalOk.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Okplus.gif"));
       btnAdditionalOk.setPreferredSize(btnSize);
       btnOk.setPreferredSize(btnSize);
       btnCancel.setPreferredSize(btnSize);

       mainPanel = new ABSGridBagPanel();
       // Each row uses the running index, which is increased once the row's field is added, so
       // optional rows that are left out take up no space.
       final int w = 2;
       int index = 1;

       mainPanel.addComponent(lblCustomer, index, 1);
       mainPanel.addFilledComponent(txtCustomer, index++, w, 8, 1, 2);

       mainPanel.addComponent(lblDepartment, index, 1);
       mainPanel.addFilledComponent(txtDepartment, index++, w, 8, 1, 2);

       mainPanel.addComponent(lblDistributionPoint, index, 1);
       mainPanel.addFilledComponent(txtDistributionPoint, index++, w, 8, 1, 2);

       mainPanel.addComponent(lblDeliveryDate, index, 1);
       mainPanel.addComponent(dfDeliveryDate, index, 2, 2, 1);
       mainPanel.addFilledComponent(dfDayOfWeek, index++, 4, 6, 1, 2);

       if (recordEmployee) {
           mainPanel.addComponent(lblEmployee, index, 1);
           mainPanel.addFilledComponent(srfEmployee, index++, w, 8, 1, w);
       }
       if (printContainerSticker) {
           mainPanel.addComponent(lblContainerStickers, index, 1, 1, 1);
           mainPanel.addFilledComponent(spnQuantity, index, 2, 4,1,1);
           index++;
       }
       // A blank label adds one more row below the fields as spacing.
       mainPanel.addFilledComponent(new JLabel(" "), index++, 1, 9, 1,2);

       getContentPane().setLayout(new BorderLayout());
       getContentPane().add(mainPanel, BorderLayout.CENTER);
       btnCancel.setText(res.getString("btnCancel_Text"));

       int delNotePrintAndProcessing = ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing();

       // Modes 1 and 2 show three buttons: additional OK, cancel and OK. Modes 3 and 4 relabel OK
       // as N/A and leave it out of a two-button bar, so only the additional OK button can
       // confirm. Any other value hits the assertion and leaves southPanel as it was.
       switch(delNotePrintAndProcessing) {
           case 1:
               btnAdditionalOk.setText(res.getString("btnPrintAndFinalizeDeliveryNotes1_Text"));
               btnOk.setText(res.getString("btnPrintAndFinalizeDeliveryNotes4_Text"));
               southPanel = new JPanel(new GridLayout(1, 3, 30, 0));
               southPanel.add(btnAdditionalOk);
               southPanel.add(btnCancel);
               southPanel.add(btnOk);
               break;
           case 2:
               btnAdditionalOk.setText(res.getString("btnPrintAndFinalizeDeliveryNotes2_Text"));
               btnOk.setText(res.getString("btnPrintAndFinalizeDeliveryNotes4_Text"));
               southPanel = new JPanel(new GridLayout(1, 3, 30, 0));
               southPanel.add(btnAdditionalOk);
               southPanel.add(btnCancel);
               southPanel.add(btnOk);
               break;
           case 3:
               btnAdditionalOk.setText(res.getString("btnPrintAndFinalizeDeliveryNotes3_Text"));
               btnOk.setText("N/A");
               southPanel = new JPanel(new GridLayout(1, 2, 30, 0));
               southPanel.add(btnAdditionalOk);
               southPanel.add(btnCancel);
               break;
           case 4:
               btnAdditionalOk.setText(res.getString("btnPrintAndFinalizeDeliveryNotes4_Text"));
               btnOk.setText("N/A");
               southPanel = new JPanel(new GridLayout(1, 2, 30, 0));
               southPanel.add(btnAdditionalOk);
               southPanel.add(btnCancel);
               break;
           default:
               assert false;
       }

       getContentPane().add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * Checks the employee chosen in the search field against the current plant and the delivery
     * date and stores its ID in employeeID; it returns true only when every check passes.
     */
    public boolean actionEmployeeNumber() {
       // Reset first, so that every early return leaves no stale ID from an earlier check.
       employeeID = -1;

       Employee selectedEmployee = (Employee)srfEmployee.getPersistentObject();
       if (selectedEmployee == null) {
           return false;
       }
       // The employee number is turned into a string and parsed back; if parsing fails the user
       // sees the not-found error and the field is cleared.
       String emplStr = String.valueOf(selectedEmployee.getEmployeeNumber());
       Long emplNo = null;

       //validate if employee number is Long number
       try {
           emplNo = Long.valueOf(emplStr);
       } catch (Exception ex) {
           JOptionPane.showMessageDialog(this, res.getString("msgEmployee_not_found_"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
           srfEmployee.setText("");
           return false;
       }

       try {
           SelectionCriteria sc = new SelectionCriteria();
           // The lookup is limited to the current business unit's plant and the selected employee
           // number.
           sc.addCondition("plant_id", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), 9);
           sc.addCondition("number", 1, emplNo, 9);

           ArrayList employeeList = ProxyAppServer.getInstance().getPlantMgr().genericGetAll(sc, Employee.class);
           //There is no employee with the given number in this plant
           if (employeeList.size() == 0 || employeeList == null) {
               srfEmployee.setText("");
               JOptionPane.showMessageDialog(this, res.getString("msgEmployee_not_found_"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
               employeeID = -1;
               return false;
           }

           // Only the first employee returned is examined, because the loop ends with break after
           // one pass; its ID is kept when it passes.
           for (Iterator it = employeeList.iterator(); it.hasNext();) {
               Employee empl = (Employee)it.next();
               employeeID = empl.getID();

               // The returned employee must carry exactly the requested number; for example,
               // asking for 1234 and getting 12340 back is treated as not found.
               if (empl.getEmployeeNumber() != emplNo.longValue()) {
                   srfEmployee.setText("");
                   JOptionPane.showMessageDialog(this, res.getString("msgEmployee_not_found_"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                   employeeID = -1;
                   return false;
               }

               //date delivery note must be between the date range
               if (empl.getDateActive().after(dfDeliveryDate.getSQLDate()) || empl.getDateInactive().before(dfDeliveryDate.getSQLDate())) {
                   srfEmployee.setText("");
                   JOptionPane.showMessageDialog(this, res.getString("msgEmployee_is_not"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                   employeeID = -1;
                   return false;
               }
               break;
           }
           return true;

       } catch (Exception ex) {
           // Any failure during the lookup is reported with the not-found message and leaves no
           // recorded ID.
           ExceptionHandler.handleWithDialog(ex, res.getString("msgEmployee_not_found_"));
           employeeID = -1;
           return false;
       }
    }

    /**
     * Both OK buttons are switched together, because either one can start processing.
     */
    protected void enableOKButtons(boolean enable) {
       btnOk.setEnabled(enable);
       btnAdditionalOk.setEnabled(enable);
    }

    /**
     * Runs its checks in order (date filled, week-history rule, employee, single-customer visit)
     * and stops at the first failure with an error dialog and false; on success it starts
     * processing in a background thread and returns true.
     */
    public boolean actionOk() {
       //Check general settings

       if (!this.dfDeliveryDate.isFilled()) {
           //Date should be filled
           JOptionPane.showMessageDialog(this, res.getString("msgDate_should_be_filled"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
           return false;
       }

       // Setting values below 3 limit how old the delivery date may be; values of 3 and above skip
       // this check.
       int delHist = ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult();

       if (delHist < 3 && this.dfDeliveryDate != null) {
           // Both dates are moved to the first day of their week before week numbers and
           // week-years are taken, so whole weeks are compared.
           Date tempNow = ABSUtil.getDateABSFirstDayOfWeek(today);
           Date tempDel = ABSUtil.getDateABSFirstDayOfWeek(this.dfDeliveryDate.getSQLDate());

           //Getting the week numbers and the years to compare
           int curWeek = ABSUtil.getWeekNumber(tempNow);
           int delWeek = ABSUtil.getWeekNumber(tempDel);

           int curYear = ABSUtil.getYearNumberOfWeek(tempNow);
           int delYear = ABSUtil.getYearNumberOfWeek(tempDel);


           // Mode 1 allows only the current week or later: with current week 10, delivery week 9
           // of the same week-year, or any week of an earlier week-year, is rejected. Mode 2 also
           // allows last week: in the same week-year, week 8 (difference 2) is rejected while week
           // 9 passes. Other values below 3 pass.
           if ((delHist==1 && (delWeek < curWeek && curYear == delYear || delYear < curYear)) //Not the current week OR not the current year
                   || (delHist==2 && (curWeek - delWeek > 0) && curWeek - delWeek > 1) && curYear == delYear) { //Not from the last week or current week
               JOptionPane.showMessageDialog(this, res.getString("msgNotAllowedDeliveryNoteForPastWeek"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
               return false;
           }
       }

       // Validating again here refreshes employeeID, so the run receives the ID checked at
       // confirmation time.
       if (recordEmployee) {
           if (!actionEmployeeNumber())
               return false;
       }

       //Check customer: depens on whether generation for a single customer or for several customers:
       if (customers.size() == 1) {
           // Visits are checked only when exactly one customer is selected, and only for a
           // customer with a positive ID; several customers skip this step.
           CustomerLink customerLink = (CustomerLink)customers.get(0);
           //only validation of customer is needed, not of contract of customer.
           if (customerLink.getID() > 0) {

               boolean customerVisitDate = false;

               // If the visit query fails, the error is handled and the flag stays false, so the
               // customer is reported as not visited.
               try {
                   customerVisitDate = ProxyAppServer.getInstance().getContractMgr().isCustomerVisitedOrHasMovedInStop(ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()), customerLink.getID(), true);
               } catch (Exception ex) {
                   ExceptionHandler.handle(ex);
               }

               if (!customerVisitDate) {
                   JOptionPane.showMessageDialog(this, res.getString("msgCustomer_not_visited"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                   return false;
               }
           }
       }

       boolean printReports = false;
       boolean generatePackingNotes = false;
       boolean finalizePackingNotes = false;

       int delNotePrintAndProcessing = ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing();

       // Turns the mode and the pressed button into three flags. In mode 1 the additional button
       // prints and finalizes; in mode 2 it only finalizes. In both modes plain OK only generates
       // packing notes. Mode 3 only prints and mode 4 only generates, whichever button was used.
       switch (delNotePrintAndProcessing) {

           case 1:

               if (btnAdditionalOkPressed) {                                     //print reports and finalize
                   printReports = true;
                   generatePackingNotes = false;
                   finalizePackingNotes = true;
               }
               else {
                   printReports = false;                                         //generate packing notes only
                   generatePackingNotes = true;
                   finalizePackingNotes = false;
               }
               break;

           case 2:

               if (btnAdditionalOkPressed) {                                     //finalize
                   printReports = false;
                   generatePackingNotes = false;
                   finalizePackingNotes = true;
               }
               else {                                                            //generate packing notes only
                   printReports = false;
                   generatePackingNotes = true;
                   finalizePackingNotes = false;
               }
               break;

           case 3:                                                               //print reports
               printReports = true;
               generatePackingNotes = false;
               finalizePackingNotes = false;
               break;

           case 4:                                                               //generate packing notes only
               printReports = false;
               generatePackingNotes = true;
               finalizePackingNotes = false;
               break;

           default:
               assert false;
           }

       // The fourth flag is true here, while actionPrint passes false; the work runs
       // asynchronously, and true is returned once the thread has started or its start error has
       // been handled.
       try {
           new MyThread(this, employeeID, customers, departments, dfDeliveryDate.getSQLDate(),
                        processingPlantDepartment, internalPlantDepartment,
                        dialogCode, parentRoute, spnQuantity.getValue(),
                        printReports, true, generatePackingNotes, finalizePackingNotes).start();
       } catch (Exception ex) {
           ExceptionHandler.handle(ex);
       }
       return true;
    }

    /**
     * Stores the caller's distribution points and route for the next run and updates the
     * distribution point field to match.
     */
    public void setDistributionPointsAndRoute(ArrayList distributionPoints, Route parentRoute) {
       this.distributionPoints = distributionPoints;
       this.parentRoute = parentRoute;

       // One point with a positive ID shows its number and description; a null or empty list
       // clears the field; anything else, including a lone point with ID 0 or below, shows the
       // multiple placeholder.
       if (this.distributionPoints != null && distributionPoints.size() == 1 && ((DistributionPointLink)distributionPoints.get(0)).getID() > 0) {
           DistributionPointLink dip = (DistributionPointLink)distributionPoints.get(0);
           txtDistributionPoint.setText(String.valueOf(dip.getDistributionPointNumber()), dip.getDescription());

       }
       else if (this.distributionPoints == null || this.distributionPoints.size() == 0) {
           txtDistributionPoint.clearField();
       }
       else {
           txtDistributionPoint.setText("<" + res.getString("txtMultiple") + ">");
       }

       // Each call is logged with a timestamp, the point IDs and the route ID, or null when there
       // is no route.
       String msgDisplay = new Timestamp(System.currentTimeMillis()) + " GenerationDeliveryNotes_ScansAndCountsForm.DistributionPointsAndRoute: "
       + " distributionPoints ID(s): "+ ABSUtil.displayListIDs(distributionPoints)
       + ", parentRoute ID: "+ ((parentRoute!=null) ? parentRoute.getID() : "null") ;
       ExceptionHandler.addToLog(msgDisplay);
    }

    /**
     * Starts a print-only run with the current count and whatever employeeID holds, then closes
     * the dialog; none of actionOk's checks run first, and if creating or starting the thread
     * throws, dispose is skipped and the dialog stays open.
     */
    private void actionPrint() {
       try {
           new MyThread(this, employeeID, customers, departments, dfDeliveryDate.getSQLDate(),
                        processingPlantDepartment, internalPlantDepartment,
                        dialogCode, parentRoute, spnQuantity.getValue(),
                        true, false, false, false).start();
           dispose();
       } catch (Exception ex) {
           ExceptionHandler.handle(ex);
       }
    }

    /**
     * Writes one log line describing how the dialog was opened; its parameters mirror the
     * constructor's.
     */
    public void displayInfoToLog(ArrayList customers, ArrayList departments, Date defaultDate,
            HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
            PlantDepartment processingPlantDepartment, PlantDepartment internalPlantDepartment,
            String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId,
            int defaultNumberOfStickers, ArrayList scanAndCountList) {

        // Any exception while building or writing the line is swallowed, so logging can never stop
        // the dialog from being constructed.
        try {

            // The tab is inferred only from scanAndCountList: non-null is logged as F2-route and
            // null as F3-Customer.
            String msgDisplay = new Timestamp(System.currentTimeMillis()) + " GenerationDeliveryNotes_ScansAndCountsForm.displayInfo: "
            + "customers ID(s): " + ABSUtil.displayListIDs(customers)
            + ", departments ID(s): " + ABSUtil.displayListIDs(departments) +", "

            + " processingPlantDepartment " + ((processingPlantDepartment != null)? processingPlantDepartment.getID() : null)
            + ", internalPlantDepartment " + ((internalPlantDepartment != null)? internalPlantDepartment.getID(): null)

            + ", processingBusinessUnitId " + processingBusinessUnitId
            + ", internalBusinessUnitId " + internalBusinessUnitId
            + ", from tab: "+ ((scanAndCountList != null)? " F2-route": "F3-Customer");

            ExceptionHandler.addToLog(msgDisplay);
        } catch(Exception ex){}
    }
}
