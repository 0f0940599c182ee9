/*
 * Swing editor for a single workflow step. It shows the step number, an active flag, a
 * description, a four-way type choice, one type-specific control and free instructions. The
 * selected type drives two card layouts, so the matching label and control are swapped in
 * together. mapObjectToScreen fills the fields from a WorkflowStep, and validateObject gates
 * saving. mapScreenToObject then writes the fields back into the step's language-specific child
 * records, flagging new ones 'I' and edited ones 'U'. jbInit has to load the resource bundle
 * before the fields are built, and build the fields before the card panels and main grid that hold
 * them.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.bl.applicationaccess.WorkflowStepDlg;
import obvatia.bl.applicationaccess.WorkflowStepInst;
import obvatia.bl.applicationaccess.WorkflowStepRpt;
import obvatia.bl.applicationaccess.WorkflowStepText;
import obvatia.bl.applicationaccess.WorkflowStepUrl;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Typed on WorkflowStep. The constructor seeds an empty step, so a current object exists before
 * any real step is mapped in.
 */
public class JWorkflowStep extends JABSPresentationObjectGeneric<WorkflowStep> {
    /**
     * Loaded in jbInit and read by every label and message. It is transient, so it is not
     * serialized with the panel.
     */
    private transient ABSResourceBundle res;

    private JLabel lblStepNumber;
    private JABSRedisplayField txtStepNumber;
    private JABSCheckBox cbActive;
    private JLabel lblStepDescription;
    private JABSStringTextField txtStepDescription;
    private JLabel lblType;
    private ABSRBBtnGroup rbType;

    /**
     * The labels card panel and the controls card panel use the same card names. actionTypeChanged
     * shows the same name in both so they stay in step.
     */
    private CardLayout cardLayoutLabels;
    private JPanel cardPanelLabels;
    private CardLayout cardLayoutControls;
    private JPanel cardPanelControls;
    private JLabel lblDialog;
    private DialogComboBox cmbDialog;
    private JLabel lblText;
    private JABSTextArea txtText;
    private JLabel lblUrl;
    private JABSStringTextField txtUrl;
    private JABSCheckBox cbAutoOpen;
    private JLabel lblReport;
    private DialogComboBox cmbReport;

    private JLabel lblInstructions;
    private JABSTextArea txtInstructions;

    /**
     * The last URL that actionUrlChanged has already checked. Leaving the field without editing it
     * therefore does not repeat the warning. mapObjectToScreen resets it to null for each step.
     */
    private String previousUrl;

    public JWorkflowStep() {
        super();
        setCurrentObject(new WorkflowStep());
    }

    /**
     * The order matters: initializeFields reads res, and buildCardPanels and buildMainPanel place
     * components that initializeFields creates.
     */
    protected void jbInit() {
        res = ABSResourceBundle.getBundle("Workflow_Res");

        initializeFields();
        buildCardPanels();

        ABSGridBagPanel mainPanel = buildMainPanel();

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Lays out a grid with the number and active flag on the first row, then the description, the
     * type choice, the swapped card pair and the instructions. The four radio buttons are split
     * into two sub-panels (1 and 3 west, 2 and 4 east), which gives a two-by-two block.
     */
    protected ABSGridBagPanel buildMainPanel() {
        ABSGridBagPanel panelTypeWest = new ABSGridBagPanel();
        panelTypeWest.addComponent(rbType.getRBButton(1), 1, 1);
        panelTypeWest.addComponent(rbType.getRBButton(3), 2, 1);

        ABSGridBagPanel panelTypeEast = new ABSGridBagPanel();
        panelTypeEast.addComponent(rbType.getRBButton(2), 1, 2);
        panelTypeEast.addComponent(rbType.getRBButton(4), 2, 2);

        JScrollPane scrollPane = new JScrollPane(txtInstructions);
        scrollPane.setPreferredSize(ABSGridBagPanel.LONG_AND_WIDE_FIELD);

        ABSGridBagPanel mainPanel = new ABSGridBagPanel();
        int row = 1;
        mainPanel.addComponent(lblStepNumber, row, 1);
        mainPanel.addComponent(txtStepNumber, row, 2);
        mainPanel.addComponent(cbActive, row, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        row++;
        mainPanel.addComponent(lblStepDescription, row, 1);
        mainPanel.addComponent(txtStepDescription, row, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblType, row, 1);
        mainPanel.addComponent(panelTypeWest, row, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        mainPanel.addComponent(panelTypeEast, row, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        row++;
        // Both card panels share one row, so the label column and the control column change
        // together when the type changes.
        mainPanel.addComponent(cardPanelLabels, row, 1);
        mainPanel.addComponent(cardPanelControls, row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblInstructions, row, 1);
        // The instructions scroll pane spans two columns and two rows and fills both ways. The row
        // counter therefore advances by two.
        mainPanel.addComponent(scrollPane, row, 2, 2, 2, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        row += 2;

        return mainPanel;
    }

    /**
     * Builds the label cards and control cards under the same four names, so one show call per
     * layout keeps them aligned.
     */
    protected void buildCardPanels() {
        // card names are the step types: 1 dialog, 2 text, 3 url, 4 report
        cardLayoutLabels = new CardLayout();
        cardPanelLabels = new JPanel();
        cardPanelLabels.setLayout(cardLayoutLabels);
        cardPanelLabels.add(lblDialog, String.valueOf(1));
        cardPanelLabels.add(lblText, String.valueOf(2));
        cardPanelLabels.add(lblUrl, String.valueOf(3));
        cardPanelLabels.add(lblReport, String.valueOf(4));

        cardLayoutControls = new CardLayout();
        cardPanelControls = new JPanel();
        cardPanelControls.setLayout(cardLayoutControls);

        // panelDialog
        ABSGridBagPanel panelDialog = new ABSGridBagPanel(new Insets(0, 0, 0, 0));
        panelDialog.addComponent(cmbDialog, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        // Each control panel sits in the WEST of a BorderLayout wrapper. The control keeps its
        // preferred width instead of stretching across the wider card area.
        JPanel outerPanelDialog = new JPanel(new BorderLayout());
        outerPanelDialog.add(panelDialog, BorderLayout.WEST);

        // panelText
        ABSGridBagPanel panelText = new ABSGridBagPanel(new Insets(0, 0, 0, 0));
        JScrollPane scrollPane = new JScrollPane(txtText);
        scrollPane.setPreferredSize(ABSGridBagPanel.HUGE_10_FIELD);
        panelText.addComponent(scrollPane, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        JPanel outerPanelText = new JPanel(new BorderLayout());
        outerPanelText.add(panelText, BorderLayout.WEST);

        // panelUrl
        ABSGridBagPanel panelUrl = new ABSGridBagPanel(new Insets(0, 0, 0, 0));
        panelUrl.addComponent(txtUrl, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        // The auto-open checkbox sits to the right of the URL field with a small left inset, so
        // both appear on the URL card.
        panelUrl.addComponent(cbAutoOpen, 1, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0));

        JPanel outerPanelUrl = new JPanel(new BorderLayout());
        outerPanelUrl.add(panelUrl, BorderLayout.WEST);

        // panelReport
        ABSGridBagPanel panelReport = new ABSGridBagPanel(new Insets(0, 0, 0, 0));
        panelReport.addComponent(cmbReport, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        JPanel outerPanelReport = new JPanel(new BorderLayout());
        outerPanelReport.add(panelReport, BorderLayout.WEST);

        cardPanelControls.add(outerPanelDialog, String.valueOf(1));
        cardPanelControls.add(outerPanelText, String.valueOf(2));
        cardPanelControls.add(outerPanelUrl, String.valueOf(3));
        cardPanelControls.add(outerPanelReport, String.valueOf(4));
    }

    /**
     * Creates every label, field and listener, with the label texts taken from res. It must run
     * after res is assigned in jbInit.
     */
    protected void initializeFields() {
        lblStepNumber = new JLabel(res.getString("lblStepNumber"));
        txtStepNumber = new JABSRedisplayField();
        txtStepNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtStepNumber.setName("txtStepNumber");
        lblStepNumber.setLabelFor(txtStepNumber);

        cbActive = new JABSCheckBox();
        cbActive.setText(res.getString("cbActive"));
        cbActive.setName("cbActive");

        lblStepDescription = new JLabel(res.getString("lblStepDescription"));
        txtStepDescription = new JABSStringTextField();
        txtStepDescription.setNoOfChars(24);
        txtStepDescription.setName("txtStepDescription");
        txtStepDescription.setNotNull(true);
        lblStepDescription.setLabelFor(txtStepDescription);

        lblType = new JLabel(res.getString("lblType"));
        // The group comes from a TypeRBBtnGroup factory given this panel. Every selection change
        // swaps the visible cards through actionTypeChanged.
        rbType = new TypeRBBtnGroup(this).createABSRBBtnGroup();
        rbType.setName("rbType");
        rbType.addActionListener(ev -> actionTypeChanged());
        lblType.setLabelFor(rbType);

        lblDialog = new JLabel(res.getString("lblDialog"));
        cmbDialog = DialogComboBox.createComboBox();
        // The same combo class serves both selectors. The dialog combo is limited to dialog types
        // 0 and 1, while the report combo below is limited to type 2.
        cmbDialog.refreshForDialogTypes(true, new int[]{0, 1});
        cmbDialog.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbDialog.setName("cmbDialog");
        lblDialog.setLabelFor(cmbDialog);

        lblText = new JLabel(res.getString("lblText"));
        txtText = new JABSTextArea();
        txtText.setWrapStyleWord(true);
        txtText.setName("txtText");
        lblText.setLabelFor(txtText);

        lblUrl = new JLabel(res.getString("lblUrl"));
        txtUrl = new JABSStringTextField();
        txtUrl.setNoOfChars(2038);
        txtUrl.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtUrl.setName("txtUrl");
        // The URL prefix is checked when focus leaves the field, as a warning only. The blocking
        // confirmation happens again in validateObject.
        txtUrl.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                actionUrlChanged();
            }
        });
        lblUrl.setLabelFor(txtUrl);

        cbAutoOpen = new JABSCheckBox();
        cbAutoOpen.setText(res.getString("cbAutoOpen"));
        cbAutoOpen.setName("cbAutoOpen");

        lblReport = new JLabel(res.getString("lblReport"));
        cmbReport = DialogComboBox.createComboBox();
        cmbReport.refreshForDialogTypes(true, new int[]{2});
        cmbReport.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbReport.setName("cmbReport");
        lblReport.setLabelFor(cmbReport);

        lblInstructions = new JLabel(res.getString("lblInstructions"));
        txtInstructions = new JABSTextArea();
        txtInstructions.setNoOfChars(512);
        txtInstructions.setWrapStyleWord(true);
        txtInstructions.setName("txtInstructions");
        lblInstructions.setLabelFor(txtInstructions);
    }

    @Override
    public void actionDestroy() {
        super.actionDestroy();
    }

    @Override
    protected boolean validateObject() {
        boolean valid = super.validateObject();

        if (valid) {
            String errorMessage = null;
            // There is no default branch, so a type value outside 1 to 4 leaves errorMessage null
            // and passes this stage.
            switch (rbType.getSelectedValue()) {
            case 1:
                if (cmbDialog.getSelectedItem() == null) {
                    errorMessage = res.getString("msgDialogShouldBeFilled");
                }
                break;
            case 2:
                if (ABSUtil.isEmpty(txtText.getText())) {
                    errorMessage = res.getString("msgTextShouldBeFilled");
                }
                break;
            case 3:
                if (ABSUtil.isEmpty(txtUrl.getText())) {
                    errorMessage = res.getString("msgUrlShouldBeFilled");
                }
                break;
            case 4:
                if (cmbReport.getSelectedItem() == null) {
                    errorMessage = res.getString("msgReportShouldBeFilled");
                }
                break;
            }

            if (errorMessage != null) {
                JOptionPane.showMessageDialog(this, errorMessage, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
        }

        // A dialog code is taken only for types 1 and 4. Stage one has already failed on a null
        // selection for those types, so getCode is not reached on a null item.
        if (valid) {
            String dialogCode = null;
            if (rbType.getSelectedValue() == 1) {
                dialogCode = ((Dialogs) cmbDialog.getSelectedItem()).getCode();
            } else if (rbType.getSelectedValue() == 4) {
                dialogCode = ((Dialogs) cmbReport.getSelectedItem()).getCode();
            }

            // The plant check runs only when this panel is embedded in a JWorkflow. It passes the
            // single code as a one-element list, along with the parent's plant IDs, and the
            // parent's answer becomes the result.
            if (dialogCode != null && getParentPresObjGeneric() instanceof JWorkflow) {
                JWorkflow parentPersObjectWF = (JWorkflow) getParentPresObjGeneric();
                List<Long> plantIDs = parentPersObjectWF.getPlantIDs();
                valid = parentPersObjectWF.validateDialogsAndPlants(Arrays.asList(dialogCode), plantIDs, true);
            }
        }

        if (valid && rbType.getSelectedValue() == 3) {
            // check if url valid
            final String url = txtUrl.getText();
            // Prefix test only: a URL beginning with http, https or ftp passes, and anything else
            // triggers the confirmation.
            if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
                String message = res.getString("msgUrlShouldStartWith") + "\n" + res.getString("msgContinue");
                valid = (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, message, res.getString("msgWarning"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
            }
        }
        return valid;
    }

    /**
     * Warns at most once per distinct non-empty URL. An empty field is never warned about.
     * previousUrl is updated whether or not the warning was shown.
     */
    private void actionUrlChanged() {
        final String url = txtUrl.getText();
        if (!ABSUtil.isEmpty(url) && !url.equals(previousUrl)) {
            if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
                JOptionPane.showMessageDialog(this, res.getString("msgUrlShouldStartWith"), res.getString("msgWarning"),
                        JOptionPane.WARNING_MESSAGE);
            }
            previousUrl = url;
        }
    }

    @Override
    protected void mapObjectToScreen(WorkflowStep step) {
        if (step == null) {
            return;
        }

        txtStepNumber.setText(String.valueOf(step.getSequenceNumber()));
        DescriptionObject description = step.getDescription(ABSSettings.getCurrentLanguage());
        txtStepDescription.setText(description != null ? description.getDescription() : "");
        cbActive.setSelected(step.isActive());
        rbType.setSelectedValue(step.getStepType());
        actionTypeChanged();
        rbType.setEnabled(getAccessLevel() == 0 && getMode() != 3 &&
                getMode() != 2);

        WorkflowStepInst instruction = step.getInstruction(ABSSettings.getCurrentLanguage());
        txtInstructions.setText(instruction != null ? instruction.getInstruction() : "");

        // In modes 1 and 4, all type-specific controls are emptied first. Controls for the other
        // types then do not keep values from a previously shown step; the switch below refills
        // only the current type's control.
        if (getMode() == 1 || getMode() == 4) {
            clearFieldsDependingOnStepType();
        }

        // Cleared so that the first focus loss after loading checks the URL again.
        previousUrl = null;
        switch (step.getStepType()) {
        case 1:
            if (step.getDialog() != null) {
                cmbDialog.refreshExtraObjectAndSelect(step.getDialog().getDialog());
            } else {
                cmbDialog.clearField();
            }
            break;

        case 2:
            // The text list is checked for emptiness first. If texts exist but none is in the
            // current language, the field shows an empty string.
            if (!ABSUtil.isEmpty(step.getText())) {
                WorkflowStepText text = step.getText(ABSSettings.getCurrentLanguage());
                txtText.setText(text != null ? text.getText() : "");
            } else {
                txtText.clearField();
            }
            break;

        case 3:
            if (step.getUrl() != null) {
                txtUrl.setText(step.getUrl().getUrl());
                cbAutoOpen.setSelected(step.getUrl().isAutoOpen());
            } else {
                txtUrl.clearField();
                cbAutoOpen.setSelected(false);
            }
            break;

        case 4:
            if (step.getReport() != null) {
                cmbReport.refreshExtraObjectAndSelect(step.getReport().getDialog());
            } else {
                cmbReport.clearField();
            }
            break;
        }

        // In modes 1 and 4 this replaces the number shown above with the parent workflow's highest
        // display sequence number plus one. For example, a maximum of 5 shows 6. In other modes
        // the stored number is written again.
        if (getMode() == 1 || getMode() == 4) {
            Workflow workflow = (Workflow) getParentObject();
            if (workflow != null) {
                txtStepNumber.setText(String.valueOf(workflow.getMaxDisplaySequenceNumber() + 1));
            }
        } else {
            txtStepNumber.setText(String.valueOf(step.getSequenceNumber()));
        }
    }

    @Override
    protected void mapScreenToObject(WorkflowStep step) {
        if (step == null) {
            return;
        }

        if (!ABSUtil.isEmpty(txtStepNumber.getText())) {
            step.setSequenceNumber(Short.parseShort(txtStepNumber.getText()));
        }

        step.setActive(cbActive.isSelected());
        step.setStepType(rbType.getSelectedValue());

        // An empty description leaves the existing records untouched. A description already
        // present in the current language is edited in place and flagged 'U', unless it still
        // carries 'I', so a record not yet inserted stays an insert.
        if (!ABSUtil.isEmpty(txtStepDescription.getText())) {
            DescriptionObject description = step.getDescription(ABSSettings.getCurrentLanguage());
            if (description == null) {
                description = buildNewDescription();
                if (step.getAllDescriptions() == null) {
                    step.setAllDescriptions(Arrays.asList(description));
                } else {
                    step.getAllDescriptions().add(description);
                }
            } else {
                description.setDescription(txtStepDescription.getText());
                if (description.getDbFlag() != 'I') {
                    description.setDbFlag('U');
                }
            }
        }

        // The instructions follow the same rule as the description: skipped when empty, otherwise
        // added as a new 'I' record or updated and flagged 'U'.
        if (!ABSUtil.isEmpty(txtInstructions.getText())) {
            WorkflowStepInst instruction = step.getInstruction(ABSSettings.getCurrentLanguage());
            if (instruction == null) {
                instruction = buildNewWorkflowStepInstruction(step);
                if (step.getInstructions() == null) {
                    step.setInstructions(Arrays.asList(instruction));
                } else {
                    step.getInstructions().add(instruction);
                }
            } else {
                instruction.setInstruction(txtInstructions.getText());
                if (instruction.getDbFlag() != 'I') {
                    instruction.setDbFlag('U');
                }
            }
        }

        // Only the child for the selected type is created or updated. Children that the step holds
        // for other types are left as they are.
        switch (step.getStepType()) {
        case 1:
            if (step.getDialog() == null) {
                // A missing dialog child is created with the step's ID before the combo selection
                // is stored in it.
                step.setDialog(new WorkflowStepDlg(step.getID()));
            }
            step.getDialog().setDialog((Dialogs) cmbDialog.getSelectedItem());
            break;

        case 2:
            // Unlike the description and the instructions, the text is written even when the field
            // is empty, because no emptiness check guards this case.
            WorkflowStepText text = step.getText(ABSSettings.getCurrentLanguage());
            if (text == null) {
                text = buildNewWorkflowStepText(step);
                if (step.getText() == null) {
                    step.setText(Arrays.asList(text));
                } else {
                    step.getText().add(text);
                }
            } else {
                text.setText(txtText.getText());
                if (text.getDbFlag() != 'I') {
                    text.setDbFlag('U');
                }
            }
            break;

        case 3:
            if (step.getUrl() == null) {
                step.setUrl(new WorkflowStepUrl(step.getID()));
            }
            step.getUrl().setUrl(txtUrl.getText());
            step.getUrl().setAutoOpen(cbAutoOpen.isSelected());
            break;

        case 4:
            if (step.getReport() == null) {
                step.setReport(new WorkflowStepRpt(step.getID()));
            }
            step.getReport().setDialog((Dialogs) cmbReport.getSelectedItem());
            break;
        }
    }

    /**
     * Creates a description in the current language with the field's text. It is flagged 'I' so
     * the update branch in mapScreenToObject keeps it as an insert.
     */
    protected DescriptionObject buildNewDescription() {
        DescriptionObject description = new DescriptionObject();
        description.setLanguage(ABSSettings.getCurrentLanguage());
        description.setDescription(txtStepDescription.getText());
        description.setDbFlag('I');
        return description;
    }

    /**
     * Creates an instruction linked back to the step, in the current language, with the field's
     * text, and flags it 'I'.
     */
    protected WorkflowStepInst buildNewWorkflowStepInstruction(WorkflowStep step) {
        WorkflowStepInst instruction = new WorkflowStepInst();
        instruction.setWorkflowStep(step);
        instruction.setLanguage(ABSSettings.getCurrentLanguage());
        instruction.setInstruction(txtInstructions.getText());
        instruction.setDbFlag('I');
        return instruction;
    }

    /**
     * Creates a text record linked back to the step, in the current language, with the field's
     * text, and flags it 'I'.
     */
    protected WorkflowStepText buildNewWorkflowStepText(WorkflowStep step) {
        WorkflowStepText text = new WorkflowStepText();
        text.setWorkflowStep(step);
        text.setLanguage(ABSSettings.getCurrentLanguage());
        text.setText(txtText.getText());
        text.setDbFlag('I');
        return text;
    }

    /**
     * Turns the selected type into the card name used in buildCardPanels. For example, type 3
     * shows the URL label and the URL card. CardLayout.show does nothing for a name with no card.
     */
    protected void actionTypeChanged() {
        cardLayoutLabels.show(cardPanelLabels, String.valueOf(rbType.getSelectedValue()));
        cardLayoutControls.show(cardPanelControls, String.valueOf(rbType.getSelectedValue()));
    }

    /**
     * Also resets the auto-open flag, so a new step never inherits it from the step shown before.
     */
    private void clearFieldsDependingOnStepType() {
        // when adding, the fields that depend on step type shall be cleared
        cmbDialog.clearField();
        txtText.clearField();
        txtUrl.clearField();
        cbAutoOpen.setSelected(false);
        cmbReport.clearField();
    }
}
