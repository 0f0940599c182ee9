/*
 * Records treatment scans, either for one scanned item identified by batch number and ID code or
 * for a cleanroom batch with a linked characteristics document. The components are built in
 * initializeMainPanel, which must have run before the constructor lays them out. The constructor
 * then places the field rows, creates a RegisterTreatmentsPanel below them and, for a batch, fills
 * in the batch number and document path. actionOk copies the panel's results into fields that the
 * getters read, and actionCancel clears them. Closing the dialog hands the kept characteristic
 * values to an optional parent form.
 */
package obvatia.forms.scan;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.TreatmentScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSOpenButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Dimension;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JLabel;

public class RegisterTreatmentScanDialog extends ABSSelectionDialog {

    ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentScan_Res");

    /**
     * Result fields: filled by actionOk from the treatments panel and reset to null by
     * actionCancel.
     */
    private TreatmentType lastTreatment;
    private ArrayList registeredTreatments;

    // for Cleanroom Batch
    private CleanroomBatch cleanroomBatch;
    private JLabel lblBatchNumber;    
    private JABSStringTextField txtBatchNumber;
    private JLabel lblIDCode;
    private JABSRedisplayField txtIDCode;
    private RegisterTreatmentsPanel registerTreatmentsPanel;

    /**
     * Passed unchanged to every RegisterTreatmentsPanel this dialog creates.
     */
    private String treatmentTypeIDs;
    private Boolean onlyActive;

    private JLabel lblDocument;
    private JABSStringTextField txtDocument;
    private ABSFileChooserButton btnOpen;
    private JABSOpenButton btnGo;
    // Default start location for openFileChooser and fileName in lblFileLocationTreatmentResult
    private String systemSettingImpTreatmentResult;
    
    //true when a treatment scan is already stored for the cleanroom batch
    private boolean alreadyStoredCharacteristics; 
    
    //hashmap to keep the values of characteristics
    private HashMap <String, HashMap<String,Object>> keptValues = null; 
    
    /**
     * Receives keptValues when the dialog closes; the shorter constructors leave it null, and then
     * nothing is handed over.
     */
    private TreatmentScanForm parentForm = null; 

    public RegisterTreatmentScanDialog(Frame f, String treatmentTypeIDs,
            Boolean onlyActive) {
        this(f, treatmentTypeIDs, onlyActive, null);
    }

    public RegisterTreatmentScanDialog(Frame f, String treatmentTypeIDs,
            Boolean onlyActive, CleanroomBatch cleanroomBatch) {
        this(f, treatmentTypeIDs, onlyActive, cleanroomBatch, null); 

    }

    public RegisterTreatmentScanDialog(Frame f, String treatmentTypeIDs,
            Boolean onlyActive, CleanroomBatch cleanroomBatch, HashMap<String,HashMap<String,Object>> keptValues) {
        this(f, treatmentTypeIDs, onlyActive, cleanroomBatch, keptValues, null)  ;      
    }


    /**
     * Order matters: the components from initializeMainPanel must already exist when
     * addComponentsOnMainPanel places them. setValuesForCleanroomBatch runs after the treatments
     * panel is built, so its document path replaces the one set in display mode.
     */
    public RegisterTreatmentScanDialog(Frame f, String treatmentTypeIDs,
            Boolean onlyActive, CleanroomBatch cleanroomBatch, HashMap<String,HashMap<String,Object>> keptValues, TreatmentScanForm parentForm) {
        super(f,false,true,"");
        this.treatmentTypeIDs = treatmentTypeIDs;
        this.onlyActive = onlyActive;
        this.cleanroomBatch = cleanroomBatch;
        this.keptValues=keptValues; 
        this.parentForm=parentForm; 
        
        addComponentsOnMainPanel();

        initializeRegisterTreatmentsPanel();
        

        if (cleanroomBatch != null) {
            setValuesForCleanroomBatch();
        }
        setTitle(res.getString("title2"));
        pack();
        setLocationRelativeTo(f);
    }

    /**
     * If reading the setting fails, it falls back to an empty string and only logs the error, so
     * building the dialog continues.
     */
    private void initializeSystemSetting() {
        try {
            systemSettingImpTreatmentResult = ProxyAppServer.getInstance().getStringSettingValue("IMPTREATMENTRESULT");
        } catch (Exception ex) {
            systemSettingImpTreatmentResult = ""; 
            ExceptionHandler.handleWithLogOnly (ex , "Error"); 
        }                
    }

    private void setValuesForCleanroomBatch() {
        txtBatchNumber.setText(String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
        // A batch without a characteristics file shows the configured default path instead, which
        // is an empty field if the setting could not be read.
        if (cleanroomBatch.getCharacteristicsFile() == null) {
            txtDocument.setText(systemSettingImpTreatmentResult);
        } else {
            txtDocument.setText(cleanroomBatch.getCharacteristicsFile());
        }
    }

    public void initializeMainPanel() throws Exception {

        // res can still be null here if this method runs before this class's field initializers,
        // as during the superclass constructor, so it is loaded when needed.
        if (res == null) {
            res = ABSResourceBundle.getBundle("TreatmentScan_Res");
        }
               
        // Must come before the Open button setup below, which uses the setting as its start
        // location.
        initializeSystemSetting(); 
        
        lblBatchNumber = new JLabel();
        lblBatchNumber.setText(res.getString("lblBatchNumber_Text"));
        txtBatchNumber = new JABSStringTextField(15);
        txtBatchNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        // Not editable by the user: the batch number is only filled in by code, through
        // setParameters or setValuesForCleanroomBatch.
        txtBatchNumber.setEnabled(false);

        lblIDCode = new JLabel();
        lblIDCode.setText(res.getString("lblIDCode_Text"));
        txtIDCode = new JABSRedisplayField();
        txtIDCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        lblDocument = new JLabel();
        lblDocument.setText(res.getString("lblFileLocationTreatmentResult"));
        txtDocument = new JABSStringTextField();
        txtDocument.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtDocument.setEditable(true);
        lblDocument.setLabelFor(txtDocument);

        // Open button
        btnOpen = new ABSFileChooserButton(true);
        btnOpen.setNoFilter();
        btnOpen.setStartedLocation(systemSettingImpTreatmentResult);
        btnOpen.setSyncronizeTextField(txtDocument);
        btnOpen.setPreferredSize(new Dimension(19, 19));
        btnOpen.setSyncronizeTextField(txtDocument);

        // go button
        btnGo = new JABSOpenButton(MainFrame.getBrowserPath());
        btnGo.setPreferredSize(new Dimension(19, 19));
        btnGo.setTextFieldForFile(txtDocument);

        // mainPanel is created last; addComponentsOnMainPanel and
        // initializeRegisterTreatmentsPanel both add to it afterwards.
        mainPanel = new ABSGridBagPanel();
    }

    private void addComponentsOnMainPanel() {
        // Row 1 holds the batch number and row 2 either the ID code or the document row;
        // initializeRegisterTreatmentsPanel adds the treatments panel at row 3.
        int line = 1;
        mainPanel.addComponent(lblBatchNumber, line, 1, 1, 1);
        mainPanel.addComponent(txtBatchNumber, line, 2, 3, 1);

        line++;
        if (cleanroomBatch == null) {
            // for cleanroom scan add the id code field is necessary
            mainPanel.addComponent(lblIDCode, line, 1, 1, 1);
            mainPanel.addComponent(txtIDCode, line, 2, 3, 1);
            line++;
        } else {
            // for a Cleanroom Batch add open and go buttons
            mainPanel.addComponent(lblDocument, line, 1, 1, 1);
            mainPanel.addComponent(txtDocument, line, 2, 3, 1);
            mainPanel.addComponent(btnOpen, line, 5, 1, 1);
            mainPanel.addComponent(btnGo, line, 6, 1, 1);

            line++;
        }

    }

    @Override
    public void actionOkPressed() {
        super.actionOkPressed();
    }

    @Override
    public void actionCancel() {
        // Clearing the results lets callers detect a cancel, because both getters then return
        // null.
        lastTreatment = null;
        registeredTreatments = null;
        super.actionCancel();
    }
    
    @Override
    protected void closeSearchDialogs() {
        // Characteristics with the keep-value attribute are stored before the map goes to the
        // parent form. Defaults are updated and notes cleared only after that, and then the
        // superclass closing runs.
        registerTreatmentsPanel.storeCharacteristicsWithKeepValueAttribute(); 
        
        //hand the kept values over to the parent form
        if (parentForm != null)
        {
            parentForm.setKeptValues(keptValues);
        }
        
        registerTreatmentsPanel.updateCharacteristicsForDefaultValues()  ;     
        
        registerTreatmentsPanel.clearNotes(); 
        
        super.closeSearchDialogs();        
    }
    
   
    public boolean actionOk() {
        // A failed validation returns false and leaves any earlier results untouched.
        if (!registerTreatmentsPanel.validateSelections()) {
            return false;
        }
        lastTreatment = registerTreatmentsPanel.getLastRegisteredTreatment();
        registeredTreatments = registerTreatmentsPanel
                .getRegisteredTreatmentScans();
        return true;
    }

    public void setParameters(String batchNumber, String primaryID,
            Date treatmentDate) {
        txtBatchNumber.setText(batchNumber);
        // txtIDCode is created for batch dialogs too, even though it is not placed on their panel,
        // so this call works in both layouts.
        txtIDCode.setText(primaryID);
        registerTreatmentsPanel.setTreatmentDate(treatmentDate);
    }

    public TreatmentType getLastRegisteredTreatment() {
        return lastTreatment;
    }

    public ArrayList getRegisteredTreatmentScans() {
        // Shows the dialog, then returns whatever actionOk or actionCancel has left in
        // registeredTreatments by the time setVisible returns.
        setVisible(true);
        return registeredTreatments;
    }

    public RegisterTreatmentsPanel getRegisterTreatmentsPanel() {
        return registerTreatmentsPanel;
    }

    public String getTreatmentDocumentFileName() {
        return txtDocument.getText();
    }

    public void initializeRegisterTreatmentsPanel() {        
        if (cleanroomBatch != null) 
        {            
            TreatmentScan ts = null; 
            try
            {
                // An existing scan decides the mode. If one is found, the panel opens in display
                // mode 0 and the scan is mapped onto it; if none is found, it opens in mode 1 for
                // a new registration. If the lookup fails, the error goes through ExceptionHandler
                // and no panel is created or added.
                ts = ProxyAppServer.getInstance().getScanMgr().findTreatmentScanForCleanroomBatch(cleanroomBatch); 
                
                if (ts != null) { //display mode                     
                    alreadyStoredCharacteristics = true; 
                    
                    //display mode 
                    registerTreatmentsPanel = new RegisterTreatmentsPanel(
                            0, this, 
                            treatmentTypeIDs, onlyActive, cleanroomBatch);
                    registerTreatmentsPanel
                            .setPreferredSize(ABSGridBagPanel.HUGE_7_FIELD);
                    
                    int noOfCols = 20; 
                    mainPanel.addFilledComponent(registerTreatmentsPanel, 3, 1, 10, noOfCols, 1);                    
                    txtDocument.setText(cleanroomBatch.getCharacteristicsFile()); 
                                        
                    registerTreatmentsPanel.mapObjectToScreen(ts);                                  
                }
                else //to be stored                 
                {
                    registerTreatmentsPanel = new RegisterTreatmentsPanel(
                            1, this, treatmentTypeIDs,
                            onlyActive, cleanroomBatch);
                    registerTreatmentsPanel.setPreferredSize(ABSGridBagPanel.HUGE_7_FIELD);
                    
                    int noOfCols = 20; 
                    mainPanel.addFilledComponent(registerTreatmentsPanel, 3, 1, 10, noOfCols, 1);                 
                }
                                             
            }
            catch (ServerArchipelException e)
            {
                ExceptionHandler.handle(e) ; 
            }            
            
        } //for cleanroom batch 
        else 
        {
                // Without a batch there is nothing to look up, so the panel starts in mode 1.
                registerTreatmentsPanel = new RegisterTreatmentsPanel(
                        1, this, treatmentTypeIDs,
                        onlyActive, cleanroomBatch);
                registerTreatmentsPanel
                        .setPreferredSize(ABSGridBagPanel.HUGE_7_FIELD);
                int noOfCols = 20; 
                mainPanel.addFilledComponent(registerTreatmentsPanel, 3, 1, 10, noOfCols, 1);
        }        
        
    }

    public boolean isAlreadyStoredCharacteristics() {
        // True only when initializeRegisterTreatmentsPanel found a stored scan for the batch;
        // false for new registrations and for dialogs without a batch.
        return alreadyStoredCharacteristics; 
    }

    public void setKeptValues(HashMap<String,HashMap<String,Object>> keptValues) {
        // Replaces the map that closeSearchDialogs later hands to the parent form.
        this.keptValues=keptValues; 
        
    }
    
    public HashMap <String,HashMap<String,Object>> getKeptValues () {
        return keptValues; 
    }
    
}
