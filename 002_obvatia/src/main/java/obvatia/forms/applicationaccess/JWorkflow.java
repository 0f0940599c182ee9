/*
 * Swing form for editing one workflow: its code, description, active flag and display sequence,
 * plus three tabbed tables of steps, business units and user groups. mapObjectToScreen fills the
 * fields and tables from a Workflow, fetching its steps from the application-access manager by ID,
 * and mapScreenToObject writes them back. Before a save, validateObject asks the server which step
 * dialogs and reports are unlicensed on the plants of the listed business units, blocking on
 * active steps and asking for confirmation on inactive ones. load, create and store go through the
 * plant manager, and create and store then reload the wizard toolbar. initialize must run before
 * any mapping, because it creates the fields and tables the mapping methods read.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.Module;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.BusinessUnitPerWorkflow;
import obvatia.bl.applicationaccess.UserGroupPerWorkflow;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.JPOCodeMLDescription;
import obvatia.models.applicationaccess.WorkflowStepTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSMenuBar;
import obvatia.swing.JABSNumberTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JWorkflow extends JPOCodeMLDescription {

    /**
     * Loaded in initialize; every label, tab title and message text of the form is read from it.
     */
    private ABSResourceBundle res;
    protected JABSCheckBox cbActive;
    protected JLabel lblDisplaySequence;
    protected JABSNumberTextField txtDisplaySequence;
    protected JTabbedPane tabbedPane;
    protected WorkflowStepTable workflowStepTable;
    /**
     * Its rows supply both the business units written back to the workflow and, through
     * getBusinessUnits and getPlantIDs, the plants used by the licence checks.
     */
    private BusinessUnitPerWorkflowTable buTable;
    private UserGroupPerWorkflowTable userGroupTable;

    public JWorkflow() {
        super();
        // Matches the 60-character limit that initialize puts on txtDescription.
        setDescriptionLength(60);
        // Gives the form a current object before anything has been loaded.
        setCurrentObject(new Workflow());
    }

    @Override
    protected void mapScreenToObject(PersistentObject po) {
        if (po == null) {
            return;
        }
        super.mapScreenToObject(po);
        Workflow wf = (Workflow) po;
        wf.setActive(cbActive.isSelected());
        wf.setDisplaySequence((int)txtDisplaySequence.getValue());
        // Goes through getWorkflowSteps rather than the table model, so that in copy mode the
        // steps are sent as new records.
        wf.setWorkflowSteps(getWorkflowSteps());
        wf.setBusinessUnitsPerWorkflow(buTable.getTableModel().getDataArray());
        wf.setUserGroupsPerWorkflow(userGroupTable.getTableModel().getDataArray());
    }

    /**
     * Returns the step table's list as it stands, except in mode 4, where it builds a new list of
     * makeCopy() results flagged 'I' and leaves the table's own rows untouched; a null list is
     * returned as null in every mode.
     */
    protected List<WorkflowStep> getWorkflowSteps() {
        List<WorkflowStep> result = workflowStepTable.getTableModel().getDataArray();
        // mode 4: copy, the steps are inserted as new records
        if(getMode() == 4 && result != null) {
            List<WorkflowStep> newStepsList = new ArrayList<>(result.size());
            WorkflowStep newStepElement = null;
            for (WorkflowStep step : result) {
                newStepElement = (WorkflowStep) step.makeCopy();
                newStepElement.setDbFlag('I');                    
                newStepsList.add(newStepElement);
            }
            result = newStepsList;
        }
        return result;
    }

    @Override
    protected void mapObjectToScreen(PersistentObject po) {
        if (po == null) {
            return;
        }
        super.mapObjectToScreen(po);
        Workflow workflow = (Workflow) po;
        cbActive.setSelected(workflow.isActive());
        // In modes 1 and 4 the stored sequence is ignored and the next free value is proposed: a
        // server maximum of 7 gives 8, and a failed lookup (maximum 0) gives 1.
        if (getMode() == 1 || getMode() == 4) {
            txtDisplaySequence.setValue(getMaxDisplaySequenceForWorkflow() + 1);
        } else {
            txtDisplaySequence.setValue(workflow.getDisplaySequence());
        }
        // Steps are not taken from the workflow object but reloaded from the server by the current
        // object's ID.
        populateStepsTable();
        
        // Each list is copied into a fresh ArrayList before populating the table; a null list
        // stays null and is passed on as null.
        ArrayList<BusinessUnitPerWorkflow> businessUnitsPerWorkflow = null;
        if (workflow.getBusinessUnitsPerWorkflow() != null) {
            businessUnitsPerWorkflow = workflow.getBusinessUnitsPerWorkflow().stream().collect(Collectors.toCollection(ArrayList::new));
        }
        buTable.populate(businessUnitsPerWorkflow);        
        ArrayList<UserGroupPerWorkflow> userGroupsPerWorkflow = null;
        if (workflow.getUserGroupsPerWorkflow()!= null) {
            userGroupsPerWorkflow = workflow.getUserGroupsPerWorkflow().stream().collect(Collectors.toCollection(ArrayList::new));
        }
        userGroupTable.populate(userGroupsPerWorkflow);        
    }

    @Override
    protected void initialize() {
        // Set before the label texts below are read from it.
        res = ABSResourceBundle.getBundle("Workflow_Res");
        super.initialize();
        lblCode.setText(res.getString("lblCode_Text"));
        txtCode.setNotNull(true);
        txtCode.setUppercase(true);
        txtCode.setNoOfChars(12);
        txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblCode.setLabelFor(txtCode);
        lblDescription.setText(res.getString("colDescription"));
        txtDescription.setNoOfChars(60);
        txtDescription.setPreferredSize(ABSGridBagPanel.LONG_5_FIELD);
        lblDescription.setLabelFor(txtDescription);
        cbActive = new JABSCheckBox();
        cbActive.setText(res.getString("cbActive"));
        cbActive.setName("cbActive");
        lblDisplaySequence = new JLabel();
        lblDisplaySequence.setText(res.getString("lblDisplaySequence"));
        lblDisplaySequence.setName("lblDisplaySequence");
        txtDisplaySequence = new JABSNumberTextField();
        txtDisplaySequence.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtDisplaySequence.setName("txtDisplaySequence");
        // Each table is given this form as its owner.
        workflowStepTable = new WorkflowStepTable(this);
        buTable = new BusinessUnitPerWorkflowTable(this);
        userGroupTable = new UserGroupPerWorkflowTable(this);
    }

    protected void jbInit() {
        initialize();

        ABSGridBagPanel mainPanel = new ABSGridBagPanel();
        // index is the grid row; code, active flag, description and display sequence fill rows 1
        // to 3.
        int index = 1;
        mainPanel.addComponent(lblCode, index, 1);
        mainPanel.addComponent(txtCode, index, 2);
        mainPanel.addComponent(cbActive, index, 3);
        index++; // 2
        mainPanel.addComponent(lblDescription, index, 1, 1, 1);
        mainPanel.addComponent(txtDescription, index, 2, 2, 1);
        index++; // 3
        mainPanel.addComponent(lblDisplaySequence, index, 1, 1, 1);
        mainPanel.addComponent(txtDisplaySequence, index, 2, 2, 1);

        tabbedPane = new JTabbedPane();
        tabbedPane.add(res.getString("titleSteps"), workflowStepTable);
        tabbedPane.add(res.getString("tabBusinessUnits"), buTable);
        tabbedPane.add(res.getString("tabUserGroup"), userGroupTable);
        
        JPanel westOne = new JPanel(new BorderLayout());
        // Placing the grid in the WEST slot of a BorderLayout keeps it at its preferred width on
        // the left instead of stretching it across the form.
        westOne.add(mainPanel, BorderLayout.WEST);
        setLayout(new BorderLayout());
        add(westOne, BorderLayout.NORTH);
        add(tabbedPane, BorderLayout.CENTER);
    }

    @Override
    public Workflow load(long oID) throws Exception {
        return (Workflow) ProxyAppServer.getInstance().getPlantMgr().genericLoad(oID, Workflow.class);
    }

    @Override
    public void store() throws Exception {
        ProxyAppServer.getInstance().getPlantMgr().genericUpdate(getCurrentObject());
        // Reloaded after the update so the toolbar for the current business unit is rebuilt from
        // the saved data.
        JABSMenuBar.getInstance().reloadWizardToolbar(ABSSettings.getCurrentBusinessUnit());
    }

    @Override
    public void create() throws Exception {
        // genericCreate returns the new ID; storing it on the current object lets later saves go
        // through store as updates.
        getCurrentObject().setID(ProxyAppServer.getInstance().getPlantMgr().genericCreate(getCurrentObject()));
        JABSMenuBar.getInstance().reloadWizardToolbar(ABSSettings.getCurrentBusinessUnit());
    }

    private void populateStepsTable() {
        ArrayList<WorkflowStep> workflowSteps = null;
        // Only a saved workflow (ID above 0) has steps to fetch; an unsaved one, or a failed call
        // after the handler runs, leaves the table with null.
        if (getObject() != null && getObject().getID() > 0L) {
            try {
                workflowSteps = ProxyAppServer.getInstance().getApplicationAccessMgr().getWorkflowStepsForWorflow(getObject().getID());
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        workflowStepTable.getTableModel().setDataArray(workflowSteps);
    }
    
    private int getMaxDisplaySequenceForWorkflow(){
        int displaySequence = 0;
        try {
            // Any failure is passed to the handler and the method returns 0.
            displaySequence = ProxyAppServer.getInstance().getApplicationAccessMgr().getMaxDisplaySequenceForWorkflow();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        return displaySequence;
    }

    /**
     * Validate all entries in the object
     */
    @Override
    protected boolean validateObject() {
        boolean result = super.validateObject();
        if (!result) {
            return result;
        }

        // Check steps on: Active
        List<String> dialogCodes = getDialogCodes(ChecksOnSteps.ACTIVE);
        // Plant IDs are computed once and reused for both the active and the inactive check.
        List<Long> plantIDs = getPlantIDs();
        // With warning false, any unlicensed dialog on an active step shows an error and fails
        // validation.
        result = validateDialogsAndPlants(dialogCodes, plantIDs, false);
        if (result) {
            // Check steps on:Inactive. If check is successful, show a warning and continue
            dialogCodes = getDialogCodes(ChecksOnSteps.INACTIVE);
            // Inactive steps only warn; the result becomes the user's Yes or No answer.
            result = validateDialogsAndPlants(dialogCodes, plantIDs, true);
        }
        // Once the licence checks pass, a step table with no active steps clears the active flag,
        // but validation still returns true.
        if (result && !((WorkflowStepTableModel) workflowStepTable.getTableModel()).hasActiveSteps()) {
            actionsForWorkflowWithoutSteps();
        }
        return result;
    }

    /**
     * If this workflow not has active steps and active checkbox is checked,
     * show a message and deactivate workflow
     *
     */
    public void actionsForWorkflowWithoutSteps() {
        if (cbActive.isSelected()) {
            JOptionPane.showMessageDialog(JWorkflow.this, res.getString("msgWorkflowNoSteps"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            cbActive.setSelected(false);
            // Marks the form as changed so the cleared active flag counts as an edit.
            setSomethingChanged(true);
        }

    }

    /**
     * Gets all dialog codes and report codes for this workflow steps depending
     * on the active check.
     */
    protected List<String> getDialogCodes(ChecksOnSteps check) {
        // ACTIVE keeps active steps, INACTIVE keeps inactive ones, and ALL skips the activity
        // test.
        boolean activeStepsOnly = (check == ChecksOnSteps.ACTIVE);
        List<WorkflowStep> steps = workflowStepTable.getTableModel().getDataArray();
        // step type 1: launch application
        List<String> dialogCodes = steps.stream()
                .filter(step -> 
                        (step.getStepType() == 1 &&
                         (check == ChecksOnSteps.ALL || step.isActive() == activeStepsOnly)))
                .map(step -> step.getDialog().getDialog().getCode()).collect(Collectors.toList());
        // step type 4: report
        List<String> reportCodes = steps.stream()
                .filter(step -> 
                        (step.getStepType() == 4 &&
                         (check == ChecksOnSteps.ALL || step.isActive() == activeStepsOnly)))
                .map(step -> step.getReport().getDialog().getCode()).collect(Collectors.toList());
        // Dialog codes come first, then report codes; duplicates are kept.
        dialogCodes.addAll(reportCodes);
        return dialogCodes;
    }

    /**
     * Collects codes from every type 1 and type 4 step, active or not.
     */
    protected List<String> getDialogCodes() {
        return getDialogCodes(ChecksOnSteps.ALL);
    }

    /**
     * Validate is all dialogs are licensed on selected plants
     */
    protected boolean validateDialogsAndPlants(List<String> dialogCodes, List<Long> plantIDs, boolean warning) {
        // Stays true when the server reports nothing, or when the call throws
        // ServerArchipelException, which is passed to the handler.
        boolean result = true;
        try {
            Map<String, List<DTOCode>> notLicensedDialogs
                    = ProxyAppServer.getInstance().getApplicationAccessMgr().getNotLicensedWorkflowDialogs(dialogCodes, plantIDs);
            // Keys are dialog codes; each value is the list of plants on which that code is not
            // licensed, as built into the message text below.
            if (notLicensedDialogs != null && !notLicensedDialogs.isEmpty()) {
                List<BusinessUnitPerWorkflow> businessUnits = getBusinessUnits();
                if (warning) {
                    result = showWarningMessageNotLicensedDialogs(notLicensedDialogs, businessUnits);
                } else {
                    showErrorMessageNotLicensedDialogs(notLicensedDialogs, businessUnits);
                    result = false;
                }
            }
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
        return result;
    }

    protected List<Long> getPlantIDs() {
        List<BusinessUnitPerWorkflow> businessUnits = getBusinessUnits();
        // Duplicate plant IDs are removed, so two business units on the same plant give one ID;
        // rows flagged for deletion are already excluded.
        return businessUnits.stream().map(bu -> bu.getPlant().getID()).distinct().collect(Collectors.toList());
    }

    /**
     * Get business units of this workflow
     */
    protected List<BusinessUnitPerWorkflow> getBusinessUnits() {
        List<BusinessUnitPerWorkflow> businessUnits = buTable.getTableModel().getDataArray();
        // Rows flagged 'D' are left out, so business units removed in the table no longer count
        // towards licensing.
        return businessUnits.stream().filter(bu -> (bu.getDbFlag() != 'D')).collect(Collectors.toList());
    }

    private void showErrorMessageNotLicensedDialogs(Map<String, List<DTOCode>> notLicensedDialogs, List<BusinessUnitPerWorkflow> businessUnits) {
        StringBuilder sb = buildErrorMessageNotLicensedDialogs(notLicensedDialogs, businessUnits);
        JOptionPane.showMessageDialog(this, sb.toString(),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows warning message
     *
     * @return false when user click on an option to cancel the save, true when
     * user click on an option to continue
     */
    protected boolean showWarningMessageNotLicensedDialogs(Map<String, List<DTOCode>> notLicensedDialogs, List<BusinessUnitPerWorkflow> businessUnits) {

        StringBuilder sb = buildErrorMessageNotLicensedDialogs(notLicensedDialogs, businessUnits);
        sb.append("\n").append(res.getString("msgContinue"));

        // YES is option 0; No, or closing the dialog, returns false and cancels the save.
        return (0 == JOptionPane.showConfirmDialog(this, sb.toString(),
                res.getString("msgWarning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
    }

    /**
     * Formats one line per unlicensed dialog, with {0} the code, {1} its modules and {2} its
     * plants, in keySet order. After five lines the loop appends the msgMore text and stops, so
     * seven dialogs give five lines plus that text, while exactly five give five lines and none.
     * Every line starts with a newline.
     */
    protected StringBuilder buildErrorMessageNotLicensedDialogs(Map<String, List<DTOCode>> notLicensedDialogs, List<BusinessUnitPerWorkflow> businessUnits) {
        String pattern = res.getString("msgErrorNotLicensedDialogs");
        StringBuilder sb = new StringBuilder("");
        int index = 0;
        for (String dialogCode : notLicensedDialogs.keySet()) {
            if (index == 5) {
                sb.append("\n" + res.getString("msgMore"));
                break;
            }
            // Each dialog costs one server call for its modules.
            String modules = getModulesMessageForDialog(dialogCode);
            List<DTOCode> plantList = notLicensedDialogs.get(dialogCode);
            String plants = getPlantsMessageForDialog(plantList);
            MessageFormat messageForm = new MessageFormat("");
            messageForm.applyPattern(pattern);
            String messageModel = messageForm.format(new String[]{dialogCode, modules, plants});
            sb.append("\n" + messageModel);
            index++;
        }
        return sb;
    }

    private String getModulesMessageForDialog(String dialogCode) {
        List<Module> moduleList = null;
        try {
            moduleList = ProxyAppServer.getInstance().getApplicationAccessMgr().getModulesForDialog(dialogCode);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        StringBuilder sbModules = new StringBuilder("");
        if (moduleList != null && !moduleList.isEmpty()) {
            for (Module module : moduleList) {
                // Every code is followed by ", "; the last two characters are cut afterwards, so
                // "A, B, " becomes "A, B". A failed or empty lookup gives "".
                sbModules.append(module.getCode() + ", ");
            }
        }
        String modules = "";
        if (sbModules.length() > 0) {
            modules = sbModules.substring(0, sbModules.length() - 2);
        }
        return modules;
    }

    private String getPlantsMessageForDialog(List<DTOCode> plants) {
         int index = 0;
        StringBuilder sbPlants = new StringBuilder("");

        if (plants != null && !plants.isEmpty()) {
            // At most five plant descriptions are listed; index is declared outside the loop so
            // its final value can be checked below.
            for (index = 0; index < Math.min(5, plants.size()); index++) {
                DTOCode plant = plants.get(index);
                sbPlants.append(plant.getDescription() + ", ");                
            }
        }
        String plantDescriptions = "";
        if (sbPlants.length() > 0) {
            plantDescriptions = sbPlants.substring(0, sbPlants.length() - 2);
            // index reaches 5 only when five plants were listed, and the suffix is added only if
            // more exist: seven plants give five names plus the msgMore text, exactly five give no
            // suffix.
            if(index==5 && plants.size() > 5){
                plantDescriptions+= " "+ res.getString("msgMore");
            }
        }
        return plantDescriptions;
    }

}
