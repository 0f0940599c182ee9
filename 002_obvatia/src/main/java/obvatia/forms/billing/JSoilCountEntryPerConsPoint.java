/*
 * Drives a Swing screen for entering soil counts for one customer, department and distribution
 * point on one date, with the counted lines held in productsTable. The user picks the customer,
 * department and distribution point by hand, or scans a barcode that fills them in. Each change
 * goes through populateGrid, which loads the matching SoilCount from the application server and
 * hands it to the table. The prev* fields remember the last loaded selection so repeated events
 * don't reload, and canChangeRecord asks about unsaved edits before anything is replaced. When the
 * CLEANROOMBATCHES module is present and getCleanroomBatch returns a batch, a distribution point
 * search field replaces the combo box, and weight and container fields appear. jbInit must run
 * first, since it calls initialize to read the settings and build every component.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.delivery.JABSDistributionPointSearchField;
import obvatia.forms.scan.CustomerContainerInscanDialog;
import obvatia.forms.scan.InScanForm;
import obvatia.models.billing.SoilTicketLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTable;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSUserInstructionButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class JSoilCountEntryPerConsPoint extends JABSPresentationObject
{
    /**
     * Loaded at the start of initialize; every dialog and label text is looked up here, so no
     * message-showing method works before initialize has run.
     */
    private transient ABSResourceBundle res;

    protected JLabel lblBarcode;
    protected JABSStringTextField txtBarcode;

    protected JLabel lblDate;
    protected JABSDateFieldDelivery dfDate;

    protected JLabel lblCustomer;
    protected JABSCustomerSearchField srfCustomer;

    protected JLabel lblDepartment;
    protected DepartmentComboBox cmbDepartment;

    protected JLabel lblDistributionPoint;
    protected DistributionPointComboBox cmbDistributionPoint;
    protected JABSDistributionPointSearchField srfDistributionPoint;

    protected JABSRedisplayDate txtDate;

    /**
     * Holds the counted lines and their unsaved-change state; canChangeRecord, clearTable and
     * saveIfChanged all go through it.
     */
    protected SoilTicketLinesTable productsTable;

    /**
     * Set by setInscanDate; setDefaultDate uses it as the base date instead of today, but only
     * while isUsingBatchJob is true.
     */
    private Date inscanDate;

    /**
     * ID of the customer last handled by actionCustomerSelected, or -1 for none; selecting the
     * same ID again returns early there.
     */
    protected long prevCustomerID = -1;
    /**
     * Date of the last load; dateChangedByUser and populateGrid compare against it to skip
     * reloads, and actionsAfterSave nulls it so the next populateGrid reloads.
     */
    protected Date prevDate;
    protected DistributionPoint prevDistributionPoint;

    /**
     * Distribution point ID of the last load, or -1 after the table was cleared;
     * populateGrid(boolean) skips a reload when both this ID and the date match.
     */
    private long prevDipID = -1;
    /**
     * Result of the last loadSoilCount, or null when nothing was found or the load failed.
     */
    protected SoilCount crtSoilCount;
    /**
     * Maps each line to its sclHashCode fingerprint at load time; validateChangedRecordData
     * iterates this map, so it must be set before that method is called.
     */
    protected Map<SoilCountLine, Long> initialSclRecordHash;

    /**
     * True when the current plant has the BATCHJOB module; it only takes effect together with
     * fromInscan, see isUsingBatchJob.
     */
    boolean useBatchJob;
    boolean fromInscan;

    boolean isModuleRouteAssistantEU;
    boolean isModuleRouteAssistant;
    /**
     * Once set, the route assistant checks return their cached flag instead of querying the server
     * again.
     */
    boolean systemChecked;
    InScanForm inscanForm;

    /**
     * Barcode text last handled by afterSelectingBarcode; pressing Enter again on the same text
     * does nothing.
     */
    String prevBarcode = null;
    /**
     * Set in initialize by comparing the company short name, ignoring case, with the CustomerCode
     * codes; this mode skips the non-delivery-day and future-date warnings and takes the base date
     * as it is in setDefaultDate.
     */
    boolean isLAV;
    /**
     * In this mode dateChangedByUser refuses a date that is not a delivery and visit day and moves
     * the field to the next allowed date.
     */
    boolean isBDE;
    // variabil pentru a stii daca avem autocalculare si ID propagare global unic
    boolean hasInternalCalcAndOverallUniqueID = false;
    /**
     * ROUTEOBLIGATED setting, passed to the date field as setCheckStops; false when reading the
     * setting fails.
     */
    private boolean ssRouteObligated;

    protected JLabel lblCurrentBU;
    protected JLabel lblProcessingBU;
    protected JABSStringTextField txtCurrentBU;
    protected JABSStringTextField txtProcessingBU;
    /**
     * Passed to loadSoilCount. populateGrid resets it to customerProcessingBU before each load,
     * then replaces it with the loaded count's own processing unit.
     */
    private BusinessUnit processingBU;//BU current BU or  customer processing BU
    String processingBUCode;
    /**
     * Processing unit chosen from the customer's activities in afterSelectingCustomer; stays null
     * when no activity matches the current unit.
     */
    BusinessUnit customerProcessingBU;
    /**
     * When true, afterSelectingCustomer recomputes the processing unit; a successful load sets it
     * false and clearing the table sets it true again.
     */
    boolean refreshBUs = true;

    /** ultima data a livrarii, la care se permite procesarea */
    private Date lastDeliveryDate;

    private JABSUserInstructionButton btnUserInstruction;
    /**
     * One-time warning flags: the future-date question and the non-delivery-day warning each
     * appear once, until dateChangedByUser (or, for warnNotDelivDate, a customer selection) resets
     * them.
     */
    boolean askedDateInFuture = false;
    boolean warnNotDelivDate = false;

    private boolean hasCleanroomBatchesModule;
    /**
     * CHECKPICKEDUPCONTAINERS setting; existPickUpContainer asks the server only when it equals 1.
     */
    private int ssCheckPickedUpContainers;
    /**
     * BATCHTOLERANCERULE setting; with value 2 the percentage is forced to 0 and the weight unit
     * to null instead of being read.
     */
    int batchToleranceRule;
    int batchTolerancePercentage;
    String weightUit;
    private JLabel lblCurrentWeight;
    private JABSRedisplayField txtCurrentWeight;
    private JLabel lblMaxWeight;
    private JABSRedisplayField txtMaxWeight;
    private JLabel lblCurrentContainer;
    private JABSRedisplayField txtCurrentContainer;
    private JABSButton btnNewContainer;
    private CustomerContainerInscanDialog customerContainerDialog;
    /**
     * Server weight data: getNumber holds the maximum, getNumber2 the current weight and getName a
     * hex colour; refreshMaxAndCurrentWeight fills it.
     */
    DTODouble maxAndCurrentWeight;
    /**
     * Pattern "#0.000" always gives three decimals, so 12.5 shows as 12.500.
     */
    private NumberFormat weightFormatter;
    /**
     * Set when pickedUpContainer finds no picked-up containers; while it is set and the temp*
     * snapshot still matches the screen, populateGrid does not repeat the check and its dialog.
     */
    private boolean pickedUpContainerError;

    /**
     * Resets the selection memory and reads the BATCHJOB and INTERNALCALC module flags; if the
     * server call throws, the flags keep their defaults of false. initialize reads the
     * INTERNALCALC flag again.
     */
    public JSoilCountEntryPerConsPoint()
    {
        weightFormatter = new DecimalFormat("#0.000");
        prevCustomerID = -1;
        prevDistributionPoint = null;
        prevDipID = -1;
        prevDate = null;
        crtSoilCount = null;
        refreshBUs = true;
        scanId = false;
        pickedUpContainerError = false;
        // Starts the screen on an empty SoilCount, so a current object exists before any load.
        setCurrentObject(new SoilCount());
        try
        {
            useBatchJob = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB");
            hasInternalCalcAndOverallUniqueID = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") && ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID());
        }
        catch (Exception ex)
        {
            ExceptionHandler.handle(ex);
        }

    }

    /**
     * The persistence hooks of JABSPresentationObject are left empty here; counts are loaded by
     * populateGrid and saved through productsTable.
     */
    protected void mapObjectToScreen(PersistentObject po)
    {

    }

    protected void mapScreenToObject(PersistentObject po)
    {

    }

    public PersistentObject load(long oID)
    {
        return null;
    }

    public void create()
    {

    }

    public void remove()
    {
    }

    public void store() throws Exception
    {
    }

    public void propertyChange(PropertyChangeEvent event)
    {
    }

    /**
     * The usual path lets the user cancel and stay on the current record.
     */
    protected boolean canChangeRecord()
    {
        return canChangeRecord(true);
    }

    /**
     * Returns true when the grid may be replaced. Nothing changed means true at once. In normal
     * mode a Yes/No(/Cancel) question is asked: No discards and returns true, Cancel or close
     * returns false, and Yes returns the result of actionSave. In new-count mode
     * showUnprocessedDialog is used instead, and its button index lines up with the JOptionPane
     * constants (0 yes, 1 no, 2 cancel, -1 closed). With hasCancelOption false, closing the dialog
     * counts as No.
     */
    protected boolean canChangeRecord(boolean hasCancelOption)
    {
        // Ends any open cell editor before the changed flag is read.
        productsTable.cancelEditing();
        if (productsTable.isSomethingChanged())
        {
            if (!productsTable.isNewCountMode2())
            {
                int option = JOptionPane.showConfirmDialog(this, res.getString("msgYou_made_some_changes"), res.getString("msgConfirmation"),(hasCancelOption ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION));
                // Without a Cancel button, closing the window is treated like No, so the caller
                // goes on and the edits are dropped.
                if(JOptionPane.NO_OPTION == option || (!hasCancelOption && JOptionPane.CLOSED_OPTION == option) )
                {
                    return true;
                }else
                if(JOptionPane.CANCEL_OPTION == option  || JOptionPane.CLOSED_OPTION == option)
                    return false;
                //pentru optiunea yes, continuam cu salvarea modificarilor.
                return productsTable.actionSave();
            }

            // The returned index is compared with JOptionPane constants: "process" is index 0
            // (YES_OPTION) and "cancel counts" is index 1 (NO_OPTION).
            int option = showUnprocessedDialog(hasCancelOption);
            if(JOptionPane.NO_OPTION == option || (!hasCancelOption && JOptionPane.CLOSED_OPTION == option) )
            {
                // Here the counted lines are also rolled back through actionCancel before the grid
                // is released.
                productsTable.actionCancel();
                return true;
            }else
            if(JOptionPane.CANCEL_OPTION == option || JOptionPane.CLOSED_OPTION == option)
                return false;
            return productsTable.actionSave();
        }
        return true;
    }

    /**
     * Queries the ROUTEASSISTANTEU module once; a server error is only logged and leaves the
     * result false.
     */
    public boolean isRouteAssistantEU()
    {
        if (!systemChecked)
        {
            isModuleRouteAssistantEU = false;
            try
            {
                isModuleRouteAssistantEU = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTEU");
            }
            catch (Exception e)
            {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            systemChecked = true;
        }
        return isModuleRouteAssistantEU;
    }
    
    /**
     * True when either ROUTEASSISTANT or ROUTEASSISTANTANDROID is licensed for the current plant;
     * errors are logged and leave false.
     */
    public boolean isRouteAssistant()
    {
        if (!systemChecked)
        {            
            isModuleRouteAssistant = false;
            try
            {
                isModuleRouteAssistant = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") || ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");
            }
            catch (Exception e)
            {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            systemChecked = true;
        }
        return isModuleRouteAssistant;
    }
    /**
     * Runs on focus loss or Enter in the date field, so it can run twice for one edit; the
     * prevDate comparison makes the second call a no-op. It reloads only when the date really
     * changed and customer, department and distribution point are all set.
     */
    private void dateChangedByUser()
    {
        // Cleared first, so only the date now being committed can set a last delivery date.
        lastDeliveryDate = null;
        boolean distributionPointEmpty = false;
        // The distribution point is read from the search field in cleanroom mode and from the
        // combo box otherwise, matching the field that jbInit put on screen.
        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
        {
            if (srfDistributionPoint.getPersistentObject() == null)
            {
                distributionPointEmpty = true;
            }
        }
        else
        {
            if (cmbDistributionPoint.getSelectedItem() == null)
            {
                distributionPointEmpty = true;
            }
        }
        // Once the user moves away from the date proposed by setDefaultDate, the proposed-date
        // flag is dropped; populateGrid then skips loading after a barcode scan.
        if (isDefaultDate && prevDate != null && !prevDate.equals(dfDate.getSQLDate()))
        {
            isDefaultDate = false;
        }
        if (prevDate == null || !prevDate.equals(dfDate.getSQLDate()))
        {
            if (srfCustomer.getSelectedCustomer() != null && cmbDepartment.getSelectedItem() != null && !distributionPointEmpty)
            {
                askedDateInFuture = false;
                warnNotDelivDate = false;
                // A non-delivery day is refused here: the date is replaced with the next delivery
                // or move-in date counted from today, and prevDate is left unchanged, so the
                // replacement counts as a change the next time the field commits.
                if (isBDE && !dfDate.isDeliveryAndVisitDay())
                {
                    JOptionPane.showMessageDialog(
                            getParentFrame(),
                            res.getString("msgNotDeliveryDate") + "\n" + res.getString("msgPleaseSelect"),
                            res.getString("warning"),
                            JOptionPane.WARNING_MESSAGE);

                    // invokeLater runs the reset after the current event has been handled, not
                    // inside the focus or key listener that called this method.
                    SwingUtilities.invokeLater(
                            new Runnable()
                            {

                                public void run()
                                {
                                    dfDate.setDate(dfDate.getNextDeliveryOrMovedInDate(new Date(System.currentTimeMillis())));
                                }
                            });
                    return;
                }
                // For other companies a non-delivery date is accepted, but the previous delivery
                // and visit date is kept so populateGrid can store it on the count.
                if (!dfDate.isDeliveryAndVisitDay())
                {
                    lastDeliveryDate = dfDate.getPreviousDeliveryAndVisitDate(dfDate.getSQLDate());
                }
                // Clearing the error flag makes populateGrid run the picked-up-container check
                // again for the new date.
                pickedUpContainerError = false;
                productsTable.setDate(dfDate.getSQLDate());
                prevDate = dfDate.getSQLDate();
                // populateGrid() calls populateGrid(true), so the same-date shortcut in the
                // overload is bypassed here.
                populateGrid();
            }
        }
    }

    /**
     * Starts from true, so the check passes in every case except one: cleanroom module, setting
     * value 1, and a batch that is not a repair batch. Only then does the server decide. A server
     * exception is shown and leaves the result true.
     */
    protected boolean existPickUpContainer(Date pickUpDate, long distributionPointID)
    {
        boolean existPickUpContainer = true;
        if (hasCleanroomBatchesModule && ssCheckPickedUpContainers == 1 && getCleanroomBatch() != null && !getCleanroomBatch().isRepairBatch())
        {
            try
            {
                existPickUpContainer = (ProxyAppServer.getInstance().getOrsMgr().existsPickUpContainersForThisDateAndCustomer(ABSUtil.fromDateToLong(pickUpDate), distributionPointID));
            }
            catch (ServerArchipelException e)
            {
                ExceptionHandler.handle(e);

            }
        }
        return existPickUpContainer;
    }

    /**
     * Reads company identity, module flags and settings first, because they decide which
     * components exist: the cleanroom weight and container fields and the BU fields are created
     * only when their flags are set, and jbInit lays out the screen from the same flags.
     */
    protected void initialize()
    {
        res = ABSResourceBundle.getBundle( "SoilCountEntryPerConsPoint_Res" );
        
        // Each company check fails soft: an exception is logged and the flag stays false.
        isLAV = false;
        try
        {
            isLAV = CustomerCode.LAV.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleWithLogOnly(ex, "");
            isLAV = false;
        }
        isBDE = false;
        try
        {
            isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleWithLogOnly(ex, "");
        }

        try
        {
            hasInternalCalcAndOverallUniqueID = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") && ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID());
        }
        catch (Exception ex)
        {
            ExceptionHandler.handle(ex);
        }

        ssRouteObligated = false;
        try
        {
            ssRouteObligated = ProxyAppServer.getInstance().getBooleanSettingValue("ROUTEOBLIGATED");
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }

        try
        {
            hasCleanroomBatchesModule = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
        }
        catch (Exception ex)
        {
            ExceptionHandler.handle(ex);
        }
        // The cleanroom settings are read only with the module; otherwise the ints stay 0 and
        // weightUit stays null.
        if (hasCleanroomBatchesModule)
        {
            batchToleranceRule = ProxyAppServer.getInstance().getIntegerSettingValue("BATCHTOLERANCERULE");

            if (batchToleranceRule == 2)
            {
                batchTolerancePercentage = 0;
                weightUit = null;
            }
            else
            {
                batchTolerancePercentage = ProxyAppServer.getInstance().getIntegerSettingValue("BATCHTOLERANCEPERCENTAGE");
                weightUit = ProxyAppServer.getInstance().getStringSettingValue("WEIGHTUNIT");
            }

            ssCheckPickedUpContainers = ProxyAppServer.getInstance().getIntegerSettingValue("CHECKPICKEDUPCONTAINERS");
        }

        lblBarcode = new JLabel();
        lblBarcode.setText(res.getString("lblBarcode_Text"));
        // Twelve-column field that upper-cases what is typed or scanned.
        txtBarcode = new JABSStringTextField( 12 );
        txtBarcode.setPreferredSize( ABSGridBagPanel.SHORT_FIELD );
        txtBarcode.setUppercase( true );

        txtBarcode.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                if(!e.isTemporary())
                {
                }
            }

        });

        // Enter, typically sent by a scanner after the code, resolves the barcode.
        txtBarcode.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    afterSelectingBarcode();
                }
            }
        });


        lblDate = new JLabel();
        lblDate.setText( res.getString("lblDate_Text") );

        // Anonymous subclass that makes the date field load the customer together with its
        // delivery schemes, which the field uses to decide delivery days. A non-positive customer
        // ID gives null; a server failure is shown and the bare Customer holding only the ID is
        // returned.
        dfDate = new JABSDateFieldDelivery()
        {

            protected Customer getCustomerInfo()
            {
                if (customerID <= 0)
                {
                    return null;
                }
                Customer c = new Customer(customerID);
                //asa incarcam insa si DeliverySchemes
                try
                {
                    c = ProxyAppServer.getInstance().getCustomerMgr().getCustomerAndDeliverySchemesForDateField(customerID);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handle(ex);
                }
                return c;

            }
        };
        // The field offers only the department's days, checks stops according to ROUTEOBLIGATED,
        // and starts on today.
        dfDate.setOnlyDepartmentDays(true);
        dfDate.setCheckStops(ssRouteObligated);
        dfDate.setDate(new Date(System.currentTimeMillis()));
        lblDate.setLabelFor( dfDate );

        // Focus loss and Enter both commit the date through dateChangedByUser.
        dfDate.addFocusListener(new FocusListener(){
//focus gained ignored
            public void focusGained(FocusEvent e) {                
            }
            public void focusLost(FocusEvent e)
            {
                dateChangedByUser();
            }
        });

        dfDate.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    dateChangedByUser();
                }
            }
        });

        // Read-only companion that redisplays the value of dfDate.
        txtDate = new JABSRedisplayDate(0);
        txtDate.setRedisplayFor( dfDate );

        lblCustomer = new JLabel();
        lblCustomer.setText( res.getString("lblCustomer_Text") );

        // The search offers only customers processed by, or defaulting to, the current business
        // unit; with INTERNALCALC plus unique garment IDs it also filters on internal processing
        // for the current unit.
        srfCustomer = new JABSCustomerSearchField();
        srfCustomer.setFilterForProcessedOrDefaultBU(true);
        srfCustomer.setShowInactiveWarnings(true);
        if (hasInternalCalcAndOverallUniqueID)
        {
            srfCustomer.setFilterCustomerActivitiesInternalProcessingCurrentBU(true);
        }
        srfCustomer.setNotNull( true );
        srfCustomer.setPreferredSize( ABSGridBagPanel.LONG_2_FIELD );
        lblCustomer.setLabelFor( srfCustomer );
        srfCustomer.setResetAfterCalendarClose(false);
        // After a selection, when the grid has rows, editing starts in the first row at model
        // column 4 (converted to its view index), so counting can begin right away.
        srfCustomer.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                actionCustomerSelected();
                if(productsTable != null && productsTable.getTableModel() != null
                        && productsTable.getTableModel().getDataArray() != null && productsTable.getTableModel().getDataArray().size() > 0)
                {
                    productsTable.requestFocus();
                    JABSTable table = productsTable.getTable();
                    table.editCellAt(table.convertViewRowToModelRow(0),
                            table.convertColumnIndexToView(4));
                }
            }
        });

        lblDepartment = new JLabel();
        lblDepartment.setText( res.getString("lblDepartment_Text") );

        cmbDepartment = DepartmentComboBox.createComboBox();
        cmbDepartment.setNotNull( true );
        cmbDepartment.setPreferredSize( ABSGridBagPanel.LONG_2_FIELD );
        lblDepartment.setLabelFor( cmbDepartment );
        // -1 means no distribution point should be preselected after the department changes.
        cmbDepartment.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                actionDepartmentSelected(-1);
            }
        });

        lblDistributionPoint = new JLabel();
        lblDistributionPoint.setText( res.getString("lblConsumptionPoint_Text") );

        cmbDistributionPoint = DistributionPointComboBox.createComboBox();
        cmbDistributionPoint.setNotNull( true );
        cmbDistributionPoint.setPreferredSize( ABSGridBagPanel.LONG_2_FIELD );
        // An ItemListener gets both the deselect and the select event of a change;
        // actionDistributionPointSelected reads the current selection each time and returns early
        // when there is none.
        cmbDistributionPoint.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                actionDistributionPointSelected();
            }
        });
        lblDistributionPoint.setLabelFor( cmbDistributionPoint );

        // Used instead of the combo box in cleanroom mode; choosing a point there fills customer
        // and department through selectDisitributionPoint.
        srfDistributionPoint = new JABSDistributionPointSearchField();
        srfDistributionPoint.setPreferredSize( ABSGridBagPanel.LONG_2_FIELD );
        srfDistributionPoint.setResetAfterCalendarClose(false);
        srfDistributionPoint.addActionListener((ev) -> selectDisitributionPoint());

        // The weight, container and new-container controls exist only when the module is present
        // and a cleanroom batch is set; otherwise these fields stay null.
        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
        {
            lblCurrentWeight = new JLabel(res.getString("lblCurrentWeight"));
            txtCurrentWeight = new JABSRedisplayField();
            txtCurrentWeight.setPreferredSize(ABSGridBagPanel.HUGE_11_FIELD);
            txtCurrentWeight.setHorizontalAlignment(JTextField.RIGHT);
            // Copies the left margin to the right so right-aligned numbers keep the same padding
            // on both sides.
            txtCurrentWeight.getMargin().right = txtCurrentWeight.getMargin().left;
            txtCurrentWeight.setName("txtCurrentWeight");
            lblCurrentWeight.setLabelFor(txtCurrentWeight);

            lblMaxWeight = new JLabel(res.getString("lblMaxWeight"));
            txtMaxWeight = new JABSRedisplayField();
            txtMaxWeight.setPreferredSize(ABSGridBagPanel.HUGE_11_FIELD);
            txtMaxWeight.setHorizontalAlignment(JTextField.RIGHT);
            txtMaxWeight.getMargin().right = txtMaxWeight.getMargin().left;
            txtMaxWeight.setName("txtMaxWeight");
            lblMaxWeight.setLabelFor(txtMaxWeight);

            // productsTable is still null at this point, so only the server weights are shown; the
            // table listener added later brings in the counted weight.
            refreshMaxAndCurrentWeight();

            lblCurrentContainer = new JLabel(res.getString("lblCurrentContainer"));
            txtCurrentContainer = new JABSRedisplayField();
            txtCurrentContainer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            txtCurrentContainer.setName("txtCurrentContainer");
            lblCurrentContainer.setLabelFor(txtCurrentContainer);

            btnNewContainer = new JABSButton("F7 " + res.getString("btnNewContainer"));
            btnNewContainer.addActionListener((ev) -> actionNewContainer());
            // F7 triggers NewContainerAction while the window has focus; the true flag binds it to
            // key release.
            btnNewContainer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true), "newContainerAction");
            btnNewContainer.getActionMap().put("newContainerAction", new NewContainerAction());
            btnNewContainer.setVisible(true);
        }

        productsTable = new JSoilCountEntryPerConsPointClosure10(this, this, 97, false);

        productsTable.setPreferredSize(new Dimension(300, 330));

        productsTable.getTable().addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
            }
        });

        // Every table model change recomputes the weights, so the counted-but-unprocessed weight
        // follows each edit.
        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
        {
            productsTable.getTableModel().addTableModelListener(new TableModelListener()
            {
                @Override
                public void tableChanged(TableModelEvent e)
                {
                    refreshMaxAndCurrentWeight();

                }
            });
        }
        // The BU fields exist only with INTERNALCALC and unique garment IDs; populateGrid,
        // afterSelectingCustomer, jbInit and setAccessLevel check the same flag before touching
        // them.
        if (hasInternalCalcAndOverallUniqueID)
        {
            //Current BU field
            lblCurrentBU = new JLabel();
            lblCurrentBU.setText(res.getString("lblCurrentBU_Text"));

            //Processing BU field
            lblProcessingBU = new JLabel();
            lblProcessingBU.setText(res.getString("lblProcessingBU_Text"));


            //Current BU field
            txtCurrentBU = new JABSStringTextField(12);
            txtCurrentBU.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            lblCurrentBU.setLabelFor(txtCurrentBU);

            //Processing BU field
            txtProcessingBU = new JABSStringTextField(12);
            txtProcessingBU.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            lblProcessingBU.setLabelFor(txtProcessingBU);

        }
        // Stays disabled until afterSelectingCustomer finds instructions for the chosen customer.
        btnUserInstruction = new JABSUserInstructionButton(getParentFrame(), "SoilCountEntryPerConsPoint");
        btnUserInstruction.setEnabled(false);
        btnUserInstruction.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e){
                btnUserInstruction.showManualInfo(srfCustomer.getSelectedCustomer());
            }});

    }

    /**
     * Clears only when canChangeRecord(false) agrees; if the user picks save and the save fails,
     * the grid is kept. After clearing, the next customer selection recomputes the processing
     * unit.
     */
    private void clearTable()
    {
        if(canChangeRecord(false))
        {
            productsTable.setSoilHeader(null);
            productsTable.setSomethingChanged(false);
            refreshBUs = true;
        }
    }


    /**
     * Handles a choice in the distribution point search field. The customer and department are
     * taken from the point itself. actionCustomerSelected clears the search field in cleanroom
     * mode, so the point is set back afterwards, but only if the customer passed validation. The
     * date field then gets all three IDs before the grid loads.
     */
    private void selectDisitributionPoint()
    {
        if (prevDistributionPoint != null && prevDistributionPoint.equals(srfDistributionPoint.getPersistentObject()))
            return;

        DistributionPoint distributionPoint = (DistributionPoint) srfDistributionPoint.getPersistentObject();
        if (distributionPoint == null)
            return;

        //asta populeaza Customer
        srfCustomer.setPersistentObject(distributionPoint.getDepartment().getCustomer());
        cmbDepartment.setSelectedItem(distributionPoint.getDepartment());

        actionCustomerSelected();
        if (srfCustomer.getSelectedCustomer() != null)
        {
            srfDistributionPoint.setPersistentObject(distributionPoint);
        }
        dfDate.setCustomerID(distributionPoint.getDepartment().getCustomer().getID());
        dfDate.setDepartmentID(distributionPoint.getDepartment().getID());
        dfDate.setDistributionPointID(distributionPoint.getID());
        populateGrid();
    }

    /**
     * Cleanroom mode normally reads the search field, but right after a barcode scan (scanId) the
     * combo box holds the scanned point and is read instead.
     */
    public DistributionPoint getDistributionPoint()
    {
        DistributionPoint distributionPoint = null;
        if (hasCleanroomBatchesModule && getCleanroomBatch() != null && !scanId)
        {
            distributionPoint = (DistributionPoint) srfDistributionPoint.getPersistentObject();
        }
        else
        {
            distributionPoint = (DistributionPoint) cmbDistributionPoint.getSelectedItem();
        }
        return distributionPoint;
    }

    /**
     * Returns true when loading must stop. In that case the selection is stored in the temp*
     * fields and prevDate is updated, so the same selection is not checked and reported again, and
     * then an error dialog is shown and the grid is cleared. Focus moves to the table in both
     * cases. It assumes a distribution point is selected, which populateGrid() checks first.
     */
    private boolean pickedUpContainer()
    {
        DistributionPoint distributionPoint = getDistributionPoint();
        if (!existPickUpContainer(dfDate.getSQLDate(), distributionPoint.getID()))
        {
            pickedUpContainerError = true;
            setTempInfoWhenPickUpContainerWarning();
            prevDate = dfDate.getSQLDate();
            JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgNoContainersCollected"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            clearTable();
            productsTable.grabFocus();
            return true;
        }
        else
        {
            productsTable.grabFocus();
            return false;
        }
    }

    /**
     * Snapshot of the selection that failed the picked-up-container check, used by
     * equalTempInfoAndCurrentInfo.
     */
    private void setTempInfoWhenPickUpContainerWarning()
    {
        tempDP = getDistributionPoint();
        tempDepartment = (Department) cmbDepartment.getSelectedItem();
        tempCustomer = srfCustomer.getSelectedCustomer();
        tempDate = dfDate.getSQLDate();
    }

    /**
     * True only when all four snapshot values are set and each equals the current screen value;
     * any null snapshot value gives false, so the check runs again.
     */
    private boolean equalTempInfoAndCurrentInfo()
    {
        boolean result = true;
        if (tempDP == null || tempDepartment == null || tempCustomer == null || tempDate == null)
        {
            result = false;
        }
        else
        {
            if (!tempDP.equals(getDistributionPoint()))
            {
                result = false;
            }
            else
            {
                if (!tempDepartment.equals((Department) cmbDepartment.getSelectedItem()))
                {
                    result = false;
                }
                else
                {
                    if (!tempCustomer.equals(srfCustomer.getSelectedCustomer()))
                    {
                        result = false;
                    }
                    else
                    {
                        if (!tempDate.equals(dfDate.getSQLDate()))
                        {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Loads and shows the count for the current selection. In order it: returns for an unchanged
     * date and point (unless fromGv is set); clears the table when a required field is missing;
     * asks about unsaved edits; warns once about non-delivery days and future dates; checks the
     * plant department for inscan batch jobs; then loads. On success the on-screen customer,
     * department and point are attached to the count before the table receives it.
     */
    protected void populateGrid(boolean fromGv)
    {
        // scanId is reset here, so it only affects the one populateGrid() call that follows a
        // scan.
        scanId = false;
        DistributionPoint dp = getDistributionPoint();
        long dip2ID = (dp == null?-1:dp.getID());

        // populateGrid() always passes true, so this shortcut applies only to callers that pass
        // false.
        if(prevDate != null && dfDate.getSQLDate() != null
                && prevDipID == dip2ID
                && ABSUtil.compareSQLDates(prevDate, dfDate.getSQLDate()) == 0 && !fromGv)
            return;

        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
        {
            if (srfDistributionPoint.getPersistentObject() == null)
            {
                prevDipID = -1;
                clearTable();
                refreshBUs = true;
                return;
            }
        }
        else
        {
            if (srfCustomer.getSelectedCustomer() == null ||
                    cmbDepartment.getSelectedItem() == null ||
                    cmbDistributionPoint.getSelectedItem() == null ||
                    dfDate.getSQLDate() == null)
            {
                prevDipID = -1;
                clearTable();
                refreshBUs = true;
                return;
            }
            else
            {
                if (srfCustomer.getSelectedCustomer() == null ||
                    cmbDistributionPoint.getSelectedItem() == null ||
                    dfDate.getSQLDate() == null)
                {
                    refreshBUs = false;
                    return;
                }
                // The same point and date without fromGv leaves the grid as it is and keeps the
                // processing unit.
                if(prevDistributionPoint != null)
                {
                    if(prevDistributionPoint.equals(cmbDistributionPoint.getSelectedItem()) &&
                        prevDate != null && prevDate.equals(dfDate.getSQLDate())&& !fromGv)
                    {
                        refreshBUs = false;
                        return;
                    }
                }
            }
        }
        // The user may refuse here, leaving the old grid and the prev* values untouched.
        if(!canChangeRecord(false))
            return;

        // Each load starts from the customer's processing unit found in afterSelectingCustomer,
        // which may be null.
        processingBU = customerProcessingBU;
        prevDipID = dip2ID;

        //daca nu e zi de livrare, avertizeaza o singura data. Mai putin la LAV.
        if(!dfDate.isDeliveryAndVisitDay() && !dfDate.isDayWithMoveIn(dfDate.getSQLDate()) && !isLAV && !warnNotDelivDate)
        {
            // The flag and prevDate are set before the dialog, so one warning is shown per
            // customer or date change.
            warnNotDelivDate = true;
            prevDate = dfDate.getSQLDate();
            JOptionPane.showMessageDialog(this, res.getString("msgNotDeliveryDate"), res.getString("warning"), JOptionPane.WARNING_MESSAGE);
        }
        // A date after today asks once for confirmation; answering No empties the date and clears
        // the grid.
        if((ABSUtil.compareSQLDates(dfDate.getSQLDate(),new Date(System.currentTimeMillis())) > 0) && !isLAV
                && !askedDateInFuture)
        {
            askedDateInFuture = true;
            int userResponse = JOptionPane.showConfirmDialog(this, res.getString("msgDateInFuture"), res.getString("warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (userResponse == JOptionPane.NO_OPTION)
            {
                dfDate.setDate(null);
                prevDipID = -1;
                clearTable();
                refreshBUs = true;
                return;
            }

        }
        prevDate = dfDate.getSQLDate();
        prevDistributionPoint = dp;

        // For inscan batch jobs a customer outside the current plant department stops here, after
        // the prev* values were already updated.
        if(useBatchJob && fromInscan && !checkPlantDepartment())
        {
            return;
        }

        try
        {
            crtSoilCount = loadSoilCount();
            if (crtSoilCount != null)
            {
                prevDate = dfDate.getSQLDate();
                if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
                {
                    prevDistributionPoint = (DistributionPoint) srfDistributionPoint.getPersistentObject();
                }
                else
                {
                    prevDistributionPoint = (DistributionPoint) cmbDistributionPoint.getSelectedItem();
                }
                // The loaded count is linked to the objects chosen on screen, not to its own
                // department and customer references.
                crtSoilCount.setDistributionPoint(prevDistributionPoint);
                crtSoilCount.getDistributionPoint().setDepartment((Department)cmbDepartment.getSelectedItem());
                crtSoilCount.getDistributionPoint().getDepartment().setCustomer(srfCustomer.getSelectedCustomer());
                if (hasInternalCalcAndOverallUniqueID)
                {
                    txtProcessingBU.setText(crtSoilCount.getProcessBusinessUnit().getCode() + " / " + crtSoilCount.getProcessBusinessUnit().getDescription());
                }
                processingBUCode = crtSoilCount.getProcessBusinessUnit().getCode();
                processingBU = crtSoilCount.getProcessBusinessUnit();
                // Keeps afterSelectingCustomer from overwriting the unit just taken from the
                // loaded count.
                refreshBUs = false;

                if(lastDeliveryDate != null)
                {
                    crtSoilCount.setLastDeliveryDate(lastDeliveryDate);
                }
            }
            //copiaza din screen in header
            productsTable.setHeaderToPrintInfo(dfDate.getSQLDate(), srfCustomer.getSelectedCustomer(), (Department)cmbDepartment.getSelectedItem(), dp);
            // The header info is always set from the screen, even when no count was found and a
            // null header is set below.
            productsTable.setSoilHeader(crtSoilCount);
            setCurrentObject(crtSoilCount);

        }
        catch(Exception ex)
        {
            // On failure the error is shown, the grid is emptied and focus returns to the date so
            // the user can correct it.
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCannotRetrieveLined"));
            crtSoilCount = null;
            productsTable.setSoilHeader(null);
            dfDate.requestFocus();
        }
    }

    /**
     * Decides whether a load is allowed, then loads with fromGv true. It stops when: a barcode was
     * scanned but the date is not the proposed default; the point or date is missing (only then is
     * the table cleared); the picked-up-container error is still current for this selection; or
     * pickedUpContainer fails. That check comes last in the condition, so its server call and
     * dialog happen only when the others pass.
     */
    protected void populateGrid()
    {
        boolean isDateAndDPNotNull = getDistributionPoint() != null && dfDate.getDate() != null;
        // Example: after a scan setDefaultDate sets isDefaultDate, so this is true and loading
        // goes on; if the user then changes the date, isDefaultDate is false and scanned points no
        // longer load.
        boolean populateWhenIdIsScanned = (scanId && isDefaultDate) ? true : false;
        if ((scanId && !populateWhenIdIsScanned) || !isDateAndDPNotNull ||
                (pickedUpContainerError && pickedUpContainerError == true && equalTempInfoAndCurrentInfo()) ||
                pickedUpContainer())
        {
            if (!isDateAndDPNotNull)
            {
                clearTable();
            }
            return;
        }
        populateGrid(true);
    }

    /**
     * Requests the count for the selected point (-1 if none), customer and date, for the current
     * processingBU. With a cleanroom batch it passes that batch's washing process, or -1 for a
     * repair batch. A customer must be selected, since its ID is read without a null check.
     */
    private SoilCount loadSoilCount() throws Exception
    {
        DistributionPoint dp = getDistributionPoint();
        long dipID = (dp == null?-1:dp.getID());
        long washingProcessID = -1;
        boolean calledFromCleanroomBatch = false;
        if (getCleanroomBatch() != null)
        {
            calledFromCleanroomBatch = true;
            washingProcessID = (getCleanroomBatch().isRepairBatch() ? -1 : getCleanroomBatch().getWashingProcess().getID());
        }
        return ProxyAppServer.getInstance().getBillingMgr().getSoilCountForInternalCalc(
                dipID, srfCustomer.getSelectedCustomer().getID(),
                ABSUtil.fromDateToLong(dfDate.getSQLDate()), true,
                processingBU, true, calledFromCleanroomBatch, washingProcessID);
    }

    /**
     * Builds one fingerprint per line; the map uses SoilCountLine equality, so lines that are
     * equal to each other keep only the last fingerprint.
     */
    protected Map<SoilCountLine, Long> buildSclRecordDataHash(SoilCount soilCount)
    {
        Map<SoilCountLine, Long> sclRecordDataHash = new HashMap<>();
        for (SoilCountLine scl: (ArrayList<SoilCountLine>) soilCount.getAllSoilLines()){
            sclRecordDataHash.put(scl, sclHashCode(scl));
        }
        return sclRecordDataHash;
    }

    /**
     * Folds the six counters into one long with fixed multipliers. With all counts zero the result
     * is 2·5·11·23·47·97·197 = 2,272,251,190, already above the int range, hence long. Different
     * counts can give the same value, so equal fingerprints do not prove equal counts.
     */
    private long sclHashCode(SoilCountLine scl){
        long hash=2;
        hash=5*hash+scl.getCountKeyPad();
        hash=11*hash+scl.getCountAbused();
        hash=23*hash+scl.getCountLoss();
        hash=47*hash+scl.getCountRejected();
        hash=97*hash+scl.getCountShortage();
        hash=197*hash+scl.getCountCustomer();
        return hash;
    }

    /**
     * Reloads the count for the current selection from the server and compares each line's
     * fingerprint with the one stored in initialSclRecordHash. At the first changed line whose
     * checkUpdate is true, it returns a message with the product, size and finishing codes plus
     * the user and timestamp of the reloaded line. It returns null when nothing changed. Every
     * stored line is expected to be present in the reload.
     */
    protected String validateChangedRecordData() throws Exception{
        String msgErrorSoilCountLineChangedRecordData = null;
        Map<SoilCountLine, Long> currentSclRecordHash=buildSclRecordDataHash(loadSoilCount());
        for (Map.Entry<SoilCountLine, Long> initSclEntry: initialSclRecordHash.entrySet()){
            SoilCountLine initScl =  initSclEntry.getKey();
            Long initRecordHash=initSclEntry.getValue();
            if (!currentSclRecordHash.get(initScl).equals(initRecordHash) && initScl.checkUpdate()){
                SoilCountLine currScl = null;
                // The map key is the old object, so the reloaded line with its user and timestamp
                // is found by equality among the new keys.
                for (SoilCountLine iterScl: currentSclRecordHash.keySet()){
                    if (iterScl.equals(initScl)){
                        currScl=iterScl;
                        break;
                    }
                }
                msgErrorSoilCountLineChangedRecordData=String.format(res.getString("msgErrorSCLRecordMeanwhileChanged"),
                        initScl.getProduct().getCode(),
                        initScl.getSizeDefinition().getCode(),
                        initScl.getFinishingMethod().getCode(),
                        ProxyAppServer.getInstance().getSysUserName(currScl.getSystemUserID()),
                        currScl.getTimestamp());
                break;
            }
        }
        return msgErrorSoilCountLineChangedRecordData;
    }

    /**
     * Builds the components through initialize, then places them row by row, with idx as the grid
     * row. Example without route assistant, cleanroom or BU modules: customer row 1, department 2,
     * distribution point 3, date 4; the BU row is only added with INTERNALCALC.
     */
    protected void jbInit()
    {
        initialize();

        ABSGridBagPanel panel = new ABSGridBagPanel();
        int idx = 1;
        // The barcode row appears only with one of the route assistant modules; txtBarcode is
        // still created and stays the focused component.
        if (isRouteAssistantEU() || isRouteAssistant())
        {
            panel.addComponent(lblBarcode, idx, 1);
            panel.addComponent(txtBarcode, idx, 2, 1, 1);
            idx += 1;
        }
        panel.addComponent(lblCustomer, idx, 1);
        panel.addComponent( srfCustomer, idx, 2, 3, 1 );
        // The instruction button spans two columns and two rows at column 6, with a -15 top inset
        // that moves it up beside the customer field.
        panel.addComponent(btnUserInstruction, idx, 6, 2, 2, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(-15, 0, 0, 0));

        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
        {
            ABSGridBagPanel weightsPanel = new ABSGridBagPanel();
            weightsPanel.addComponent(lblCurrentWeight, 1, 1);
            weightsPanel.addComponent(txtCurrentWeight, 1, 2);
            weightsPanel.addComponent(lblMaxWeight, 2, 1);
            weightsPanel.addComponent(txtMaxWeight, 2, 2);
            // The weight panel sits in column 8 and spans three rows, starting at the customer
            // row.
            panel.addComponent(weightsPanel, idx, 8, 1, 3, GridBagConstraints.NORTH,
                    GridBagConstraints.BOTH, new Insets(2, 10, 2, 2));
        }

        idx += 1;

        panel.addComponent(lblDepartment, idx, 1);
        panel.addComponent( cmbDepartment, idx, 2, 3, 1 );
        idx += 1;

        panel.addComponent(lblDistributionPoint, idx, 1);
        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
        {
            panel.addComponent(srfDistributionPoint, idx, 2, 3, 1 );
        }
        else
        {
            panel.addComponent( cmbDistributionPoint, idx, 2, 3, 1 );
        }
        idx += 1;

        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
        {
            panel.addComponent(lblCurrentContainer, idx, 1);
            panel.addComponent( txtCurrentContainer, idx, 2, 3, 1 );
            panel.addComponent(btnNewContainer, idx, 8);
            idx += 1;
        }

        panel.addComponent(lblDate, idx, 1);
        panel.addComponent( dfDate, idx, 2, 1, 1 );
        panel.addComponent( txtDate, idx, 3, 2, 1 );

        idx += 1;
        if(hasInternalCalcAndOverallUniqueID)
        {
            //Current
            panel.addComponent(lblCurrentBU, idx, 1);
            panel.addComponent(txtCurrentBU, idx, 2, 1 , 1);

            txtCurrentBU.setText(ABSSettings.getCurrentBusinessUnit().getCode() + " / " + ABSSettings.getCurrentBusinessUnit().getDescription());

            //Processing
            panel.addComponent(lblProcessingBU, idx, 3, 1, 1);
            panel.addAnchoredComponent(txtProcessingBU, idx, 4, 1, 1, GridBagConstraints.WEST);

        }

        idx += 1;
        setLayout(new BorderLayout());
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(panel, BorderLayout.WEST);

        add(northPanel, BorderLayout.NORTH);

        add(productsTable, BorderLayout.CENTER);

    }

    /**
     * Forgetting the date and point makes the next populateGrid reload the saved count instead of
     * skipping it.
     */
    public void actionsAfterSave()
    {
        prevDate = null;
        prevDistributionPoint = null;
    }

    /**
     * Resolves a scanned proof-of-visit barcode. Unchanged text does nothing. Otherwise, once
     * unsaved edits are settled, the grid is emptied and the barcode is looked up. A hit fills
     * customer, department, point and date and locks those fields; a miss clears them, unlocks
     * them and moves focus to the customer editor.
     */
    public void afterSelectingBarcode()
    {
        pickedUpContainerError = false;

        boolean barcodeChanged = false;

        if ((prevBarcode == null && txtBarcode.getText() != null)
                || (prevBarcode != null && txtBarcode.getText() == null)
                || !prevBarcode.equals(txtBarcode.getText()))
        {
            barcodeChanged = true;
        }

        // Stored before the unsaved-changes question, so the same barcode is not handled again
        // even if the user declines.
        prevBarcode = txtBarcode.getText();

        if (!barcodeChanged)
        {
            return;
        }

        if(canChangeRecord(false))
        {

            // Old lines are dropped before the lookup, so a barcode that resolves to nothing still
            // leaves an empty grid.
            productsTable.setSomethingChanged(false);
            productsTable.getTableModel().removeAllRows();

            DistributionPoint dip = null;
            String idCode = txtBarcode.getText();
            if(idCode != null && !idCode.trim().equalsIgnoreCase(""))
            {
                try
                {
                    // Any lookup exception is shown and leaves dip null, so it is handled like an
                    // unknown barcode.
                    dip = ProxyAppServer.getInstance().getCustomerMgr().getDistributionPointForProofOfVisitBarcode(idCode, true);
                }
                catch(Exception ex)
                {
                    ExceptionHandler.handle(ex);
                }
            }

            if(dip != null)
            {
                // A customer rejected for the cleanroom batch is cleared together with the search
                // field and the grid.
                if (!additionalCustomerValidationForCleanroomBatch(dip.getDepartment().getCustomer()))
                {
                    srfCustomer.setPersistentObject(null);
                    srfDistributionPoint.setPersistentObject(null);
                    clearTable();
                    return;
                }

                // Makes getDistributionPoint read the combo box that is filled below, and limits
                // loading to the proposed default date.
                scanId = true;

                srfCustomer.setPersistentObject(dip.getDepartment().getCustomer());

                // The order matters: each refresh fills the next combo box before it is set, first
                // departments for the customer, then points for the department.
                afterSelectingCustomer(dip.getDepartment().getCustomer());
                cmbDepartment.setSelectedItem(dip.getDepartment());
                actionDepartmentSelected(-1);
                cmbDistributionPoint.setSelectedItem(dip);
                setDefaultDate();
                dfDate.setCustomerID(dip.getDepartment().getCustomer().getID());
                dfDate.setDepartmentID(dip.getDepartment().getID());
                dfDate.setDistributionPointID(dip.getID());
                // The scanned selection stays locked until a barcode that resolves to nothing
                // unlocks it.
                makeDIPSelectionEnabled(false);
                populateGrid();
            }
            else
            {
                //nu exista punct de distributie pentru acest barcode, curata tot
                if ( hasCleanroomBatchesModule && getCleanroomBatch() != null)
                {
                    srfDistributionPoint.clearField();
                    srfDistributionPoint.setPersistentObject(null);
                }

                dfDate.resetCustomerDepartmentAndDistributionPoint();
                srfCustomer.clearField();
                afterSelectingCustomer(null);
                makeDIPSelectionEnabled(true);
                ((JABSStringTextField)srfCustomer.getEditor().getEditorComponent()).requestFocusInWindow();
            }
        }
        else
        {
            txtBarcode.requestFocus();
        }
    }

    private void makeDIPSelectionEnabled(boolean enabled)
    {
        srfCustomer.setEnabled(enabled);
        cmbDepartment.setEnabled(enabled);
        cmbDistributionPoint.setEnabled(enabled);
        srfDistributionPoint.setEnabled(enabled);
    }

    /**
     * Sets up the screen for a chosen customer, or empties it for null. When refreshBUs is set and
     * INTERNALCALC applies, the processing unit is picked from the customer's activities: first an
     * activity processed by the current unit; otherwise one whose internal processing unit is the
     * current unit, taking that activity's processing unit. Example: current unit ID 7 and
     * activities [process 3 / internal 7] → unit 3. With [process 3 / internal 7, process 7] the
     * first pass picks unit 7.
     */
    public void afterSelectingCustomer(Customer customer)
    {
        if(customer != null)
        {
            warnNotDelivDate = false;
            txtBarcode.setText("");
            dfDate.setCustomerID(customer.getID());
            if(refreshBUs)
            {
                // The current business unit is the default when no activity matches.
                processingBU = ABSSettings.getCurrentBusinessUnit();
                processingBUCode = ABSSettings.getCurrentBusinessUnit().getCode();

                if (hasInternalCalcAndOverallUniqueID)
                {
                    //daca nici una, ramine pe current
                    txtProcessingBU.setText(ABSSettings.getCurrentBusinessUnit().getCode() + " / " + ABSSettings.getCurrentBusinessUnit().getDescription());
                    ArrayList custActivities = null;
                    try
                    {
                        custActivities = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomerActivitiesExtraInfo(customer.getID());
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handle(ex);
                        custActivities = new ArrayList();
                    }

                    customerProcessingBU = null;
                    // If loading activities failed the list is empty and the current unit stays.
                    for (Object activity : custActivities)
                    {
                        CustomerActivities ca = (CustomerActivities) activity;
                        // In this first pass the match has the current unit's ID, so processingBU,
                        // already set to the current unit, is left as is.
                        if (ca.getProcessBusinessUnit().getID() == ABSSettings.getCurrentBusinessUnit().getID())
                        {
                            customerProcessingBU = ca.getProcessBusinessUnit();
                            txtProcessingBU.setText(ca.getProcessBusinessUnit().getCode() + " / " + ca.getProcessBusinessUnit().getDescription());
                            processingBUCode = ca.getProcessBusinessUnit().getCode();
                            break;
                        }
                    }
                    if (customerProcessingBU == null)
                    {
                        for (Object activity : custActivities)
                        {
                            CustomerActivities ca = (CustomerActivities) activity;
                            if (ca.getInternalProcessingBU() != null &&
                                    ca.getInternalProcessingBU().getID() == ABSSettings.getCurrentBusinessUnit().getID())
                            {
                                customerProcessingBU = ca.getProcessBusinessUnit();
                                txtProcessingBU.setText(ca.getProcessBusinessUnit().getCode() + " / " + ca.getProcessBusinessUnit().getDescription());
                                processingBUCode = ca.getProcessBusinessUnit().getCode();
                                break;
                            }
                        }
                        if (customerProcessingBU != null)
                        {
                            processingBU = customerProcessingBU;
                        }
                    }
                }
            }
            // For inscan batch jobs the department list is limited to the current plant
            // department.
            if(useBatchJob && fromInscan && ABSSettings.getCurrentPlantDepartment() != null)
            {
                cmbDepartment.refresh(customer.getID(), true, ABSSettings.getCurrentPlantDepartment().getID());
            }else
            {
                cmbDepartment.refresh(customer.getID(), true);
            }
            // A single department is selected at once, so its points load without another user
            // action.
            if(cmbDepartment.getModel().getSize() == 1)
                cmbDepartment.setSelectedIndex(0);


            // actionCustomerSelected updates prevCustomerID only after this call, so a new
            // customer always refreshes the points here.
            if(customer.getID() != prevCustomerID)
            {
                actionDepartmentSelected(-1);

            }
            if(btnUserInstruction != null)
            {
                btnUserInstruction.setEnabled(btnUserInstruction.hasUserInstruction(customer));
            }
        }
        else
        {
            dfDate.setCustomerID(-1);
            cmbDepartment.removeAllItems();
            cmbDistributionPoint.removeAllItems();
            btnUserInstruction.setEnabled(false);

        }
        // Forgetting the point forces the next populateGrid to reload for the new customer.
        prevDistributionPoint = null;

        // A customer flagged to display inactive and not active today, dates included, gets table
        // access level 1 instead of 0.
        if(customer != null && customer.isDisplayInactive() && !customer.isActiveAlsoConsideringDates(new Date(System.currentTimeMillis())))
        {
            productsTable.setAccessLevel(1);
        }
        else
        {
            productsTable.setAccessLevel(0);
        }
    }

    /**
     * When the customer returns the same container, a container must be scanned through the
     * dialog; the new-container button is shown only for such customers. A server error is shown
     * and leaves the result true.
     */
    public boolean validateCustomerContainer(Customer customer)
    {
        boolean result = true;
        try
        {
            boolean returnSameContainer = ProxyAppServer.getInstance().getCustomerMgr().isReturnSameContainer(customer.getID());
            if (returnSameContainer)
            {
                result = useCustomerContainerDialog(customer);
            }
            btnNewContainer.setVisible(returnSameContainer);
        }
        catch (ServerArchipelException ex)
        {
            ExceptionHandler.handle(ex);
        }
        return result;
    }

    /**
     * Replaces any earlier dialog with a new one showing the batch ID and number, the customer
     * number and the text of the customer field. The scanned container ID is read once setVisible
     * returns; an empty ID clears the container field and gives false. Either way the table model
     * gets the new container.
     */
    protected boolean useCustomerContainerDialog(Customer customer)
    {
        boolean result = true;
        if (customerContainerDialog != null)
        {
            customerContainerDialog.dispose();
        }
        DTONumber2 cleanroomBatchInfo = new DTONumber2(0, 0, 0, null);
        cleanroomBatchInfo.setID(getCleanroomBatch().getID());
        cleanroomBatchInfo.setNumber(getCleanroomBatch().getCleanRoomBatchNumber());
        cleanroomBatchInfo.setNumber2(customer.getNumber());
        cleanroomBatchInfo.setName(srfCustomer.getText());

        customerContainerDialog = new CustomerContainerInscanDialog(getParentFrame(), this, cleanroomBatchInfo);
        customerContainerDialog.setVisible(true);

        if (ABSUtil.isEmpty(customerContainerDialog.getScannedContanerID()))
        {
            result = false;
            txtCurrentContainer.setText("");
        }
        else
        {
            txtCurrentContainer.setText(customerContainerDialog.getScannedContanerID());
        }
        actionCurrentContainerChanged();
        return result;
    }

    /**
     * Marks the screen as opened from an inscan form; saveIfChanged then notifies that form after
     * a save in batch-job mode.
     */
    public void setFromInscan(InScanForm inscanForm)
    {
        fromInscan = true;
        this.inscanForm = inscanForm;
    }

    public boolean isFromInscan()
    {
        return fromInscan;
    }

    /**
     * Returns true when no plant department is active or the selected department has one set.
     * Otherwise the customer's plant department is read, with a lookup error giving 0. The method
     * returns false with a message when that value is 0 or differs from the current plant
     * department. It assumes a department is selected.
     */
    private boolean checkPlantDepartment()
    {
        if (ABSSettings.getCurrentPlantDepartment() == null)
        {
            return true;
        }
        if (((Department)cmbDepartment.getSelectedItem()).getPlantDepartment() == null)
        {
            Customer customer = srfCustomer.getSelectedCustomer();
            long pdID = 0;
            try
            {
                pdID = ProxyAppServer.getInstance().getHelperMgr().
                        getIDByCode("CUSTOMER", "CUSTOMER_ID", "PLANTDEPARTMENT_ID",
                        Long.valueOf(customer.getID()));
            }
            catch (Exception ex)
            {
            }
            if (pdID == 0)
            {
                JOptionPane.showMessageDialog(this, res.getString("msgPlantDepartmentNotSet"));
                return false;
            }
            if (pdID != ABSSettings.getCurrentPlantDepartment().getID())
            {
                JOptionPane.showMessageDialog(this, res.getString("msgCustomerNotProcessByPlantDepartment"));
                return false;
            }
        }
        return true;
    }

    /**
     * Batch-job behaviour applies only when both the BATCHJOB module and the inscan origin are
     * present.
     */
    public boolean isUsingBatchJob()
    {
        return (useBatchJob && fromInscan);
    }

    /**
     * Reacts to a new distribution point: no point means nothing happens. When the point differs
     * from the one the date field holds, the default date is proposed again. The table gets the
     * point's ID, then populateGrid decides whether to load.
     */
    private void actionDistributionPointSelected()
    {
        boolean setDefaultDate = false;
        DistributionPoint distrPoint = getDistributionPoint();
        long currDistributionPointID = distrPoint == null ? -1 : distrPoint.getID();
        if (currDistributionPointID == -1)
        {
            return;
        } 
        if (dfDate.getDistributionPointID() != currDistributionPointID)
        {
            setDefaultDate = true;
        }
        if (distrPoint == null)
        {
            dfDate.setDistributionPointID(-1);
        } else
        {
            dfDate.setDistributionPointID(distrPoint.getID());
            if (setDefaultDate)
            {
                setDefaultDate();
            }
            productsTable.setDistributionPointID(distrPoint.getID());
        }
        populateGrid();
    }
    /**
     * True while the date shown is the one setDefaultDate proposed; dateChangedByUser clears it
     * when the user moves away.
     */
    private boolean isDefaultDate = false;
    private DistributionPoint tempDP;
    private Department tempDepartment;
    private Customer tempCustomer;
    private Date tempDate;
    /**
     * Set when a barcode filled the selection, cleared by populateGrid(boolean); it selects which
     * field getDistributionPoint reads.
     */
    private boolean scanId;

    /**
     * Proposes a date once customer, department and point are all known; otherwise today is used
     * and isDefaultDate is left as it was. The base date is today, or the inscan date in batch-job
     * mode. In LAV mode the base date is taken as is. Otherwise the field gets the three IDs and
     * searches back for a delivery and visit date from the day after the base date. prevDate is
     * set to the result, so dateChangedByUser does not treat it as a user change.
     */
    private void setDefaultDate()
    {
        DistributionPoint dip = getDistributionPoint();
        Department dep = (dip == null ? null : dip.getDepartment());
        Customer cust = srfCustomer.getSelectedCustomer();
        Date defaultDate = new Date(System.currentTimeMillis());
        if (cust != null && dep != null && dip != null)
        {
            isDefaultDate = true;
            //* daca este de la InScan
            if (isUsingBatchJob() && inscanDate != null)
            {
                defaultDate = inscanDate;
            }

            if (isLAV)
            {
                dfDate.setDate(defaultDate);
            }
            else
            {
                //setez customerul si departmentul si apoi gasesc ultima zi de livrare
                dfDate.setCustomerID(cust.getID());
                dfDate.setDepartmentID(dep.getID());
                dfDate.setDistributionPointID(dip.getID());
                Date proposedDate = dfDate.getPreviousDeliveryAndVisitDate(ABSUtil.getDatePlusDays(defaultDate, 1));
                dfDate.setDate(proposedDate);
                prevDate = proposedDate;
            }
        }
        else
        {
            dfDate.setDate(defaultDate);
        }
    }

    /**
     * Refreshes the distribution points for the selected department. A single point is selected
     * directly, and mirrored into the search field in cleanroom mode. With several points, a
     * positive distributionPointID is preselected; an ID missing from the list is only logged.
     * With no department, the department is restored from the current point if there is one, and
     * the point list is emptied.
     */
    public void actionDepartmentSelected(long distributionPointID)
    {
        Department department = (Department)cmbDepartment.getSelectedItem();
        if(department != null)
        {
            cmbDistributionPoint.refresh(department.getID(), true);
            if (cmbDistributionPoint.getModel().getSize() == 1)
            {
                cmbDistributionPoint.setSelectedIndex(0);
                if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
                {
                    DistributionPoint dp = (DistributionPoint) cmbDistributionPoint.getSelectedItem();
                    if (dp != null)
                    {
                        srfDistributionPoint.setPersistentObject(dp);
                    }
                }
            }
            else
            {
                try
                {
                    if(distributionPointID > 0)
                    {
                        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
                        {
                            // In cleanroom mode the point is found by its index in the combo model
                            // and set on the search field, which is the field getDistributionPoint
                            // reads in that mode.
                            int index = cmbDistributionPoint.getDistributionPointModel().getIndexOf(new DistributionPoint(distributionPointID));
                            DistributionPoint dp = (DistributionPoint) cmbDistributionPoint.getDistributionPointModel().getElementAt(index);
                            srfDistributionPoint.setPersistentObject(dp);
                        }
                        else
                        {
                            cmbDistributionPoint.setSelectedItemByID(distributionPointID);
                        }
                    }
                }catch(Exception ex)
                {
                    ExceptionHandler.handleWithLogOnly(ex, "Error, distributionPointID not found:  JSoilCountEntryPerConsPoint.actionDepartmentSelected, distributionPointID = " + distributionPointID);
                }
            }
            dfDate.setDepartmentID(department.getID());
            actionDistributionPointSelected();
        }
        else
        {
            if(getDistributionPoint() != null)
            {
                cmbDepartment.setSelectedItem(getDistributionPoint().getDepartment());
                dfDate.setDepartmentID(getDistributionPoint().getID());
            }
            else
                dfDate.setDepartmentID(-1);

            cmbDistributionPoint.removeAllItems();
            refreshBUs = true;
        }
        // Cleared in every case, so the next load is not skipped as an unchanged point.
        prevDistributionPoint = null;

    }

    /**
     * After a successful save in inscan batch mode, the inscan form is told to continue its
     * process.
     */
    public boolean saveIfChanged()
    {
        boolean b = productsTable.saveIfChanged();
        if (b && useBatchJob && fromInscan)
        {
            inscanForm.actionsAfterProcess(true);
        }
        return b;
    }

    /**
     * The barcode field gets first focus whatever the mode, even when jbInit did not place it on
     * screen.
     */
    public  JComponent getFocusedComponent(int mode)
    {
       return txtBarcode;
    }

    public void setInscanDate(Date inscanDate)
    {
        this.inscanDate = inscanDate;
    }
    public Date getInscanDate()
    {
        return inscanDate;
    }

    /**
     * Shows a warning with its own buttons: process, cancel counts and, when allowed, return to
     * the dialog, which is then the default. F10, Delete and Escape (on key release) press them.
     * The result is the pressed button's index, or -1 when the dialog is closed. Those indexes
     * equal YES_OPTION, NO_OPTION, CANCEL_OPTION and CLOSED_OPTION, which canChangeRecord relies
     * on.
     */
    private int showUnprocessedDialog(boolean hasCancelOption)
    {
        javax.swing.JButton[] options = new javax.swing.JButton[(hasCancelOption ? 3 : 2)];
        options[0] = new JButton(res.getString("msgProcessSoilCounts"),
            ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
        options[1] = new JButton(res.getString("msgCancelSoilCounts"),
            ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/No.gif"));
        if(hasCancelOption)
        {
            options[2] = new JButton(res.getString("msgReturnToDialog"),
                ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
        }

        final JOptionPane pane = new JOptionPane(res.getString("msgSoilContsNotProcessed"),
            JOptionPane.WARNING_MESSAGE, (hasCancelOption ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION),
            null, options, options[(hasCancelOption ? 2 : 1)]);

        options[0].getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10,0,true),"yes");
        options[0].getActionMap().put("yes", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                pane.setValue(options[0]);
            }
        });

        options[1].getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0,true),"no");
        options[1].getActionMap().put("no", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
              pane.setValue(options[1]);
            }
        });
        if(hasCancelOption)
        {
            options[2].getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0,true),"cancel");
            options[2].getActionMap().put("cancel", new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    pane.setValue(options[2]);
                }
            });
        }

        // createDialog builds a modal dialog that closes when the pane value is set, so setVisible
        // blocks until a button or key is used.
        JDialog dialog = pane.createDialog(this, res.getString("warning"));

        dialog.pack();
        dialog.setVisible(true);
        Object selectedValue = pane.getValue();

        if (selectedValue == null) return -1;

        int counter, maxCounter = options.length;
        for (counter=0; counter < maxCounter; counter++) {
                if (options[counter].equals(selectedValue)) return counter;
        }
        return -1;
    }

    /**
     * The BU fields stay disabled at every access level, since they only display values.
     */
    public void setAccessLevel(int accessLevel)
    {
        super.setAccessLevel(accessLevel);
        if(hasInternalCalcAndOverallUniqueID)
        {
            txtCurrentBU.setEnabled(false);
            txtProcessingBU.setEnabled(false);
        }
    }

    /**
     * Combines the server weights with the weight of items counted but not yet processed in the
     * table. Example: server current 40.5 plus local 2.25 gives 42.750. The colour is fetched
     * again only when local weight was added; otherwise the server colour stays. Nothing happens
     * without a batch or machine compartment, and server errors are shown.
     */
    public void refreshMaxAndCurrentWeight()
    {
        if (getCleanroomBatch() == null || getCleanroomBatch().getMachineCompartment() == null)
        {
            return;
        }
        try
        {
            maxAndCurrentWeight = ProxyAppServer.getInstance().getOrsMgr().getMaxAndCurrentWeight(getCleanroomBatch().getID(), getCleanroomBatch().getMachineCompartment().getID());
            maxAndCurrentWeight.setID(getCleanroomBatch().getID());
            if (productsTable != null && productsTable.getTableModel() instanceof SoilTicketLinesTableModel)
            {
                //iau greutatea articolelor numarate si neprocesate separat si o adaug la cea returnata de server
                double weightForItemsCountedAndNotProcessed = ((SoilTicketLinesTableModel) productsTable.getTableModel()).getWeightForItemsCountedAndNotProcessed();
                maxAndCurrentWeight.setNumber2(maxAndCurrentWeight.getNumber2() + weightForItemsCountedAndNotProcessed);

                //culoarea se recalculeaza doar daca s-a adaugat greutate
                if (weightForItemsCountedAndNotProcessed != 0)
                {
                    maxAndCurrentWeight.setName(ProxyAppServer.getInstance().getOrsMgr().getColorFromMachineCompartmentLimit(getCleanroomBatch().getMachineCompartment().getID(), maxAndCurrentWeight.getNumber2()));
                }

                ((SoilTicketLinesTableModel) productsTable.getTableModel()).setMaxAndCurrentWeight(maxAndCurrentWeight);
            }
            txtMaxWeight.setText(String.valueOf(maxAndCurrentWeight.getNumber()));
            weightFormatter = new DecimalFormat("#0.000");
            // The formatted value has commas replaced by dots, so locales with a decimal comma
            // still show a dot.
            txtCurrentWeight.setText(String.valueOf(weightFormatter.format(maxAndCurrentWeight.getNumber2())).replace(",", "."));
            if (maxAndCurrentWeight.getName() != null)
            {
                txtCurrentWeight.setBackground(ABSUtil.getColorFromHexaValue(maxAndCurrentWeight.getName()));
            }
        }
        catch (ServerArchipelException ex)
        {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Handles a new customer from the search field. The same ID as before returns at once. A
     * customer rejected for the cleanroom batch is cleared. Otherwise the point is cleared and the
     * table emptied, with pending edits cancelled first when a customer was already shown.
     * setDefaultDate runs while no point is selected, so the date becomes the base date.
     * prevCustomerID is updated last because afterSelectingCustomer compares against the old
     * value.
     */
    protected void actionCustomerSelected()
    {
        Customer customer = srfCustomer.getSelectedCustomer();

        long customerID = customer != null ? customer.getID() : -1;
        if (customerID == prevCustomerID)
        {
            return;
        }

        if (!additionalCustomerValidationForCleanroomBatch(customer))
        {
            srfCustomer.setPersistentObject(null);
            srfDistributionPoint.setPersistentObject(null);
            clearTable();
            return;
        }

        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
        {
            srfDistributionPoint.clearField();
            srfDistributionPoint.setPersistentObject(null);
        }
        else
        {
            cmbDistributionPoint.setSelectedItem(null);
        }
        if (prevCustomerID != -1)
        {
            productsTable.actionCancel();
        }

        productsTable.clearTable();
        setDefaultDate();
        afterSelectingCustomer(customer);

        prevCustomerID = customer != null ? customer.getID() : -1;
    }

    /**
     * Always true outside cleanroom mode. For a normal batch, a newly chosen customer is checked
     * by the server, and an error result shows the matching message and returns false. A customer
     * that passes must also have a container when it returns the same container. A server
     * exception is shown and leaves the result true. A repair batch, or a cleared customer, hides
     * the container controls and empties the container.
     */
    protected boolean additionalCustomerValidationForCleanroomBatch(Customer customer)
    {
        if (hasCleanroomBatchesModule && getCleanroomBatch() != null)
        {
            boolean result = true;
            if (!getCleanroomBatch().isRepairBatch())
            {
                if (customer != null && customer.getID() != prevCustomerID)
                {
                    try
                    {
                        CleanroomBatch.CustomerValidation validationResult =
                                ProxyAppServer.getInstance().getOrsMgr().validateCustomerForCleanroomBatch(
                                customer.getID(), getCleanroomBatch().getID());

                        if (validationResult != CleanroomBatch.CustomerValidation.NO_ERROR)
                        {
                            String errorMessage = null;
                            switch (validationResult)
                            {
                                case ERROR_FOR_MARKET_SEGMENT:
                                    errorMessage = res.getString("msgCustomerNotAllowedInBatch") + "\n" +
                                            res.getString("msgCustomerNotAllowedInBatch2");
                                    break;
                                case ERROR_FOR_OWN_BATCH:
                                    errorMessage = res.getString("msgCustomerOwnBatch");
                                    break;
                                case ERROR_FOR_ALREADY_EXIST_OWNBATCHCUSTOMER_IN_BATCH:
                                    errorMessage = res.getString("msgCustomerOwnBatch2");
                                    break;
                            }
                            JOptionPane.showMessageDialog(this, errorMessage,
                                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            result = false;
                        }

                        if (result && !validateCustomerContainer(customer))
                        {
                            JOptionPane.showMessageDialog(this, res.getString("msgContainerCompulsory"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            result = false;
                        }
                    }
                    catch (ServerArchipelException ex)
                    {
                        ExceptionHandler.handle(ex);
                    }
                }
                else
                {
                    if (customer == null)
                    {
                        btnNewContainer.setVisible(false);
                        txtCurrentContainer.setText("");
                        actionCurrentContainerChanged();
                    }
                }
            }
            else
            {
                btnNewContainer.setVisible(false);
                txtCurrentContainer.setText("");
                actionCurrentContainerChanged();
            }
            return result;
        }
        else
        {
            return true;
        }
    }

    /**
     * This class never has a cleanroom batch, so every cleanroom branch is taken only when an
     * override returns one.
     */
    public CleanroomBatch getCleanroomBatch()
    {
        // no cleanroom batch by default
        return null;
    }

    public DTODouble getMaxAndCurrentWeight()
    {
        return maxAndCurrentWeight;
    }

    /**
     * Null when the container field does not exist or is empty, so the table model never gets an
     * empty container string.
     */
    public String getCustomerContainer()
    {
        return (txtCurrentContainer != null && !ABSUtil.isEmpty(txtCurrentContainer.getText()) ? txtCurrentContainer.getText() : null);
    }

    /**
     * Action behind the F7 binding on the new-container button.
     */
    private class NewContainerAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            actionNewContainer();
        }
    }

    /**
     * Asks for another container for the selected customer. When none is scanned, an error is
     * shown and the customer is cleared through actionCustomerSelected, which also clears the
     * point and empties the table.
     */
    public void actionNewContainer()
    {
        Customer customer = srfCustomer.getSelectedCustomer();
        if (customer == null)
        {
            return;
        }
        boolean containerSelected = useCustomerContainerDialog(customer);
        if (!containerSelected)
        {
            //a container is compulsory, so the customer selection is reset
            JOptionPane.showMessageDialog(this, res.getString("msgContainerCompulsory"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            srfCustomer.setPersistentObject(null);
            actionCustomerSelected();
        }

    }

    /**
     * Pushes the current container to the table model, but only when it is a
     * SoilTicketLinesTableModel.
     */
    private void actionCurrentContainerChanged()
    {
        if (productsTable != null && productsTable.getTableModel() instanceof SoilTicketLinesTableModel)
        {
            ((SoilTicketLinesTableModel) productsTable.getTableModel()).setCustomerContainer(getCustomerContainer());
        }

    }
}
