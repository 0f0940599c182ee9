/*
 * Runs a step-by-step workflow wizard in a side panel. The panel has a header with the workflow
 * name, step navigation and an exit button, a scrollable column with one button per step, and an
 * instructions box at the bottom. After construction, setCurrentWorkflow must be called: it caches
 * the main frame, rebuilds the step buttons and opens step 1. Each navigation callback first
 * paints the step before the target step green, then asks the main frame to open the target step's
 * dialog or form. Only when that succeeds is the button highlighted and its instructions shown.
 * Exit asks for confirmation unless on the last step, then closes the wizard tab and hides the
 * sidebar.
 */
package obvatia.swing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.bl.applicationaccess.WorkflowStepInst;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.applicationaccess.WizardWorkflowTextForm;
import obvatia.forms.applicationaccess.WizardWorkflowURLForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.button.JABSExitButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;

public class JABSSideBarWizard extends JPanel {
	/**
	 * Assigned only in setCurrentWorkflow, but every step-opening and exit path reads it, so that
	 * call must come before any of them.
	 */
	private MainFrame mainFrameInstance;

	// Risorse
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Workflow_Res");

	private JPanel panelNorth;
	private JPanel panelSouth;
	private JScrollPane scrollPaneCenter;
	private JPanel panelButtons;

	/**
	 * Its step list is indexed in parallel with sideIconButtonList.
	 */
	private Workflow currentWorkflow;

	private JLabel lblWorkflowName;
	private JABSExitButton btnExit;
	private StepNavigationComponent btnNavigation;
	private JLabel lblInstructions;
	private JABSTextArea txtInstructions;
	/**
	 * One button per workflow step in the same order, so step number n sits at index n-1. Holds
	 * the immutable empty list when the workflow has no steps.
	 */
	private List<JABSSideIconButton> sideIconButtonList;

	/**
	 * Set by openDialogForStep after a successful open when the step's dialog is not dialog-only;
	 * currentOpenedDialog covers the dialog-only case.
	 */
	private transient EmbeddedPanelIC currentOpenedForm;

	private transient JDialog currentOpenedDialog;

	public JABSSideBarWizard() {
		jbInit();
	}

	/**
	 * Stacks the header, the scroll pane and the instructions panel in a grid-bag panel. The
	 * scroll pane starts with an empty viewport, which setCurrentWorkflow fills with step buttons.
	 */
	void jbInit() {

		// Dichiarazione e istanziazione dei componenti usati
		BorderLayout borderLayoutSideBar = new BorderLayout();
		scrollPaneCenter = new JScrollPane();
		scrollPaneCenter.getViewport().setBackground(Color.white);
		scrollPaneCenter.setBorder(null);

		// Disabilita barra orizzontale
		scrollPaneCenter.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Permette lo scroll all'aggiunta di nuovi componenti
		scrollPaneCenter.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Imposta il border della sidebar
		setBorder(BorderFactory.createLineBorder(Color.white, 1));

		// Crea i vari panel che andranno a comporre la sidebar
		buildPanelNorth();
		buildPanelSouth();

		ABSGridBagPanel panel = new ABSGridBagPanel(new Insets(0, 0, 0, 0));
		panel.addComponent(panelNorth, 1, 1, 2, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
		panel.addComponent(scrollPaneCenter, 2, 1, 2, 2, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
		panel.addComponent(panelSouth, 4, 1, 2, 2, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

		this.setLayout(borderLayoutSideBar);
		this.add(panel, BorderLayout.CENTER);

		scrollPaneCenter.getViewport().setPreferredSize(new Dimension(70, 200));

	}

	/**
	 * The title falls back to the workflow code when there is no description in the current
	 * language. With no steps, the buttons and instructions are cleared and no step is opened.
	 * Otherwise a fresh button panel is built, one button per step numbered from 1, and step 1 is
	 * opened.
	 */
	public void setCurrentWorkflow(Workflow currentWorkflow) {
		this.currentWorkflow = currentWorkflow;

		mainFrameInstance = MainFrame.getInstance();

		DescriptionObject descObj = currentWorkflow
				.getDescription(ABSSettings.getCurrentLanguage());
		setWorkflowName(descObj != null ? descObj.getDescription()
				: currentWorkflow.getCode());

		if (ABSUtil.isEmpty(currentWorkflow.getWorkflowSteps())) {
			// The navigation is given one step even though the workflow has none.
			btnNavigation.setNumberOfSteps((short) 1);
			// Non ci sono step per questo workflow

			sideIconButtonList = Collections.emptyList();

			// Svuoto il pannello dei bottoni
			if (panelButtons != null) {
				panelButtons.removeAll();
			}

			// Svuoto il box delle istruzioni
			txtInstructions.clearField();

			return;
		}

		btnNavigation.setNumberOfSteps((short) currentWorkflow
				.getWorkflowSteps().size());

		sideIconButtonList = new ArrayList<JABSSideIconButton>(currentWorkflow
				.getWorkflowSteps().size());

		// Rimuovo il pannello dei bottoni dalla sidebar
		if (panelButtons != null) {
			// Detaches the previous workflow's button panel; a new one is always built right
			// after.
			scrollPaneCenter.remove(panelButtons);
		}

		createPanelButtonsWorkflowWiz();

		int indexStep = 1;
		for (WorkflowStep step : currentWorkflow.getWorkflowSteps()) {
			// Label choice: the description in the current language, else the first stored
			// description, else "-". A step with descriptions only in another language therefore
			// shows that other text.
			DescriptionObject stepDesc = step.getDescription(ABSSettings
					.getCurrentLanguage());
			if (stepDesc == null && !ABSUtil.isEmpty(step.getAllDescriptions()))
				stepDesc = (DescriptionObject) step.getAllDescriptions().get(0);
			String textSideIconButton = (stepDesc != null) ? stepDesc
					.getDescription() : "-";

			JABSSideIconButton sideIconButton;
			sideIconButton = createSideIconButtonWorkflowWiz(indexStep, step,
					textSideIconButton);

			sideIconButtonList.add(sideIconButton);
			indexStep++;

			// Aggiungo il bottone al pannello
			panelButtons.add(sideIconButton);
		}

		// Aggiungo il pannello dei bottoni al pannello scorrevole
		scrollPaneCenter.getViewport().add(panelButtons);

		// The result is ignored. If step 1 has no dialog or fails to open, no button is
		// highlighted and no instructions appear.
		openStep(1);

	}

	/**
	 * Each button carries a MenuItem built from the step's dialog. getDialogForStep may return
	 * null for an unknown step type or a failed server lookup, and then the button text is used
	 * as the menu item description.
	 */
	private JABSSideIconButton createSideIconButtonWorkflowWiz(
			final int stepNumber, WorkflowStep step, String textSideIconButton) {
		// The two overrides are required by JABSSideIconButton and are left empty here.
		JABSSideIconButton sideIconButton;
		sideIconButton = new JABSSideIconButton(textSideIconButton,
				textSideIconButton, null, null, null, stepNumber) {

			@Override
			public void emptyImplementation() {
				// Implementazione da attuare quando non si conosce il workflow
				// in uso
			}

			@Override
			public void freeCase() {
				// Implementazione da attuare quando si sta usando uno step
				// libero di un workflow
			}

		};
		sideIconButton.setUseIcon(false);
		// creo un nuovo menu item
		Dialogs dialog = getDialogForStep(step);

		// This cannot find an empty description list for a non-null dialog, because
		// getDialogForStep adds a description whenever the dialog has none.
		String menuItemDesc = (dialog != null) ? dialog.getFirstDescription()
				.getDescription() : textSideIconButton;
		// The menu item id is the step number. Carrying the possibly null dialog lets
		// openDialogForStep refuse steps that have nothing to open.
		MenuItem mi = new MenuItem(stepNumber, menuItemDesc,
				ABSSettings.getCurrentLanguage(), false, true, null, dialog);
		mi.setForWizard(true);
		sideIconButton.setMenuItem(mi);
		sideIconButton.setOpaque(true);
		sideIconButton.setBackground(Color.white);
		sideIconButton.setIcon(null);
		// This is the look of a step not yet reached: a thin blue bottom line plus 2/5 padding.
		// restartCurrentWorkflow rebuilds the same border to reset buttons, while
		// closePreviousStep switches to a white line.
		CompoundBorder buttonBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0,
						ABSStyleProperties.freshBlue),
				BorderFactory.createEmptyBorder(2, 5, 2, 5));
		sideIconButton.setBorder(buttonBorder);
		return sideIconButton;
	}

	private void createPanelButtonsWorkflowWiz() {
		panelButtons = new JPanel();
		VerticalFlowLayout verticalFlowLayout = new VerticalFlowLayout();
		verticalFlowLayout.setHgap(0);
		verticalFlowLayout.setVgap(0);
		panelButtons.setLayout(verticalFlowLayout);
	}

	/**
	 * Takes a 1-based step number. For example, 3 reads list index 2 in both the step list and the
	 * button list. A number outside 1..size makes List.get throw. Returns whether the step opened,
	 * and highlights the step only in that case.
	 */
	private boolean openStep(int stepNumber) {

		int stepIndex = stepNumber - 1;

		WorkflowStep step = currentWorkflow.getWorkflowSteps().get(stepIndex);
		JABSSideIconButton sideIconButton = sideIconButtonList.get(stepIndex);

		boolean dialogOpened = openDialogForStep(step, sideIconButton);

		// Mostro lo step solo se la dialog/tabella e' riuscita ad aprirsi
		if (dialogOpened) {
			showStep(step, sideIconButton);
		}

		return dialogOpened;
	}

	/**
	 * Shows the step's instruction in the current language, or an empty box when there is none,
	 * and paints the button yellow.
	 */
	protected void showStep(WorkflowStep currentStep,
			JABSSideIconButton currentSideIconButton) {

		// Mostro le istruzioni dello step in corso
		WorkflowStepInst instruction = currentStep
				.getInstruction(ABSSettings.getCurrentLanguage());
		txtInstructions.setText((instruction != null) ? instruction
				.getInstruction() : "");

		// Evidenziamo il bottone dello step in corso
		currentSideIconButton.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
		currentSideIconButton.setForeground(Color.black);

		// Se il bottone non e' completamente visibile, scorro fino ad esso
		Rectangle r = currentSideIconButton.getVisibleRect();
		// A visible height smaller than the full height means the button is partly hidden. Its
		// location is relative to the button panel, which is the viewport's view, so it can be
		// used directly as the view position and brings the button to the top.
		if (r.getSize().getHeight() != currentSideIconButton.getSize()
				.getHeight()) {
			scrollPaneCenter.getViewport().setViewPosition(
					currentSideIconButton.getLocation());
		}
	}

	/**
	 * Returns false at once when the menu item has no dialog, i.e. for an unknown step type or a
	 * failed server lookup. Otherwise the main frame opens it. On success the opened dialog or
	 * form is recorded and prepared: a selection dialog is marked as opened from the workflow
	 * menu, a text form receives the step's text in the current language, and a URL form receives
	 * the step's URL.
	 */
	protected boolean openDialogForStep(WorkflowStep currentStep,
			JABSSideIconButton currentSideIconButton) {

		if (currentSideIconButton.getMenuItem().getDialogs() == null) {
			return false;
		}

		boolean result = mainFrameInstance.actionSideIconButtonClick(
				currentSideIconButton.getMenuItem(), false, true);

		boolean isCurrentDialog = currentSideIconButton.getMenuItem().getDialogs().isDialogOnly();
		if (result) {
			if (isCurrentDialog) {
				currentOpenedDialog = mainFrameInstance.getDialog();
			} else {
				currentOpenedDialog = null;
				currentOpenedForm = mainFrameInstance.getInstanceCurrentForm();
			}
			if (currentOpenedDialog != null && currentOpenedDialog instanceof ABSSelectionDialog) {
				((ABSSelectionDialog) currentOpenedDialog).setFormOpenedFromWorkflowMenu(true);
			}

			// se e' una form, gli faccio i settaggi del caso
			else if (currentOpenedForm instanceof WizardWorkflowTextForm) {
				((WizardWorkflowTextForm) currentOpenedForm)
						.getPresentationObject()
						.setCurrentObject(
								currentStep
										.getText(ABSSettings
												.getCurrentLanguage()));
			} else if (currentOpenedForm instanceof WizardWorkflowURLForm) {
				((WizardWorkflowURLForm) currentOpenedForm)
						.getPresentationObject().setCurrentObject(
								currentStep.getUrl());
			}
		}
		return result;
	}

	/**
	 * Marks the step just before stepNumber as done, with a green background, white text and a
	 * white bottom line. For example, stepNumber 3 gives index 1, which is step 2; stepNumber 1
	 * changes nothing. Callers run it before openStep, so the marking stays even if the open
	 * fails.
	 */
	private void closePreviousStep(int stepNumber) {
		int stepIndex = stepNumber - 1;
		int previousStepIndex = stepIndex - 1;

		if (previousStepIndex >= 0) {
			// Coloro di verde lo step precedente
			sideIconButtonList.get(previousStepIndex).setBackground(
					ABSStyleProperties.NEW_GREEN_COLOR);
			sideIconButtonList.get(previousStepIndex)
					.setForeground(Color.white);
			CompoundBorder buttonBorder = BorderFactory
					.createCompoundBorder(
							BorderFactory.createMatteBorder(0, 0, 1, 0,
									Color.white),
							BorderFactory.createEmptyBorder(2, 5, 2, 5));
			sideIconButtonList.get(previousStepIndex).setBorder(buttonBorder);
		}
	}

	private void setWorkflowName(String text) {
		// html per gestire il wrap
		lblWorkflowName.setText("<html><center>" + text + "</center></html>");
	}

	/**
	 * Step types 1 and 4 take the dialog attached to the step's dialog or report. Types 2 and 3
	 * load a dialog from the server by a fixed code. Any other type yields null.
	 */
	private Dialogs getDialogForStep(WorkflowStep step) {
		Dialogs dialog = null;

		// Tipi di step: 1 dialog, 2 form di testo, 3 form URL, 4 report
		switch (step.getStepType()) {
		case 1:
			dialog = step.getDialog().getDialog();
			break;
		case 2:
			dialog = buildVirtualDialog("WizardWorkflowText");
			break;
		case 3:
			dialog = buildVirtualDialog("WizardWorkflowURL");
			break;
		case 4:
			dialog = step.getReport().getDialog();
			break;
		}

		// When the dialog has no descriptions, one is added to this same Dialogs object for the
		// current language. The text is picked by language-code prefix: NL uses getDescription2,
		// DE getDescription3, FR getDescription4, DA getDescription5, ES getDescription6, and
		// anything else getDescription. For example, a code starting with "FR" takes
		// getDescription4.
		if (dialog != null
				&& (dialog.getAllDescriptions() == null || dialog
						.getAllDescriptions().size() == 0)) {
			String currentLanguageCode = ABSSettings.getCurrentLanguage()
					.getCode();

			String dialogDesc = dialog.getDescription();
			if (currentLanguageCode.startsWith("NL")) {
				dialogDesc = dialog.getDescription2();
			} else if (currentLanguageCode.startsWith("DE")) {
				dialogDesc = dialog.getDescription3();
			} else if (currentLanguageCode.startsWith("FR")) {
				dialogDesc = dialog.getDescription4();
			} else if (currentLanguageCode.startsWith("DA")) {
				dialogDesc = dialog.getDescription5();
			} else if (currentLanguageCode.startsWith("ES")) {
				dialogDesc = dialog.getDescription6();
			}
			dialog.addDescription(new DescriptionObject(' ', ABSSettings
					.getCurrentLanguage(), dialogDesc));
		}

		return dialog;

	}

	/**
	 * A server error is passed to ExceptionHandler and null is returned, so the step's button
	 * carries no dialog and openDialogForStep returns false for it.
	 */
	private Dialogs buildVirtualDialog(String dialogCode) {
		Dialogs dialog = null;
		try {
			dialog = ProxyAppServer.getInstance().getApplicationAccessMgr()
					.getDialogByCode(dialogCode);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
		return dialog;
	}

	/**
	 * Expects a workflow with at least one step. Nothing changes unless step 1 opens. If it does,
	 * the navigation gets the step count again, every button returns to the not-yet-reached look,
	 * and step 1 is highlighted.
	 */
	private void restartCurrentWorkflow() {
		WorkflowStep firstStep = currentWorkflow.getWorkflowSteps().get(0);
		JABSSideIconButton firstSideIconButton = sideIconButtonList.get(0);

		if (openDialogForStep(firstStep, firstSideIconButton)) {
			btnNavigation.setNumberOfSteps((short) currentWorkflow
					.getWorkflowSteps().size());
			for (JABSSideIconButton button : sideIconButtonList) {
				button.setBackground(Color.white);
				button.setForeground(Color.black);
				CompoundBorder buttonBorder = BorderFactory
						.createCompoundBorder(
								BorderFactory.createMatteBorder(0, 0, 1, 0,
										ABSStyleProperties.freshBlue),
								BorderFactory.createEmptyBorder(2, 5, 2, 5));
				button.setBorder(buttonBorder);
			}

			showStep(firstStep, firstSideIconButton);
		}
	}

	/**
	 * Builds the "instructions" title and a read-only, blue text area below it; showStep fills the
	 * text and setCurrentWorkflow clears it.
	 */
	protected void buildPanelSouth() {
		panelSouth = new JPanel();
		panelSouth.setLayout(new BorderLayout());
		panelSouth.setName("panelSouth");
		panelSouth.setBackground(Color.white);

		lblInstructions = new JLabel(res.getString("lblInstructions"));
		lblInstructions.setOpaque(true);
		lblInstructions.setBackground(ABSStyleProperties.freshBlue);
		lblInstructions.setForeground(Color.white);
		lblInstructions.setHorizontalAlignment(SwingConstants.CENTER);
		// getFont is read while jbInit runs inside the constructor, so the label gets a bold
		// version of this panel's font at that moment.
		lblInstructions.setFont(getFont().deriveFont(Font.BOLD));
		lblInstructions.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
				Color.white));
		txtInstructions = new JABSTextArea();
		txtInstructions.setEditable(false);
		txtInstructions.setWrapStyleWord(true);
		txtInstructions.setBackground(ABSStyleProperties.freshBlue);
		txtInstructions.setForeground(Color.white);

		// Imposto un margine interno
		txtInstructions.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

		panelSouth.add(lblInstructions, BorderLayout.NORTH);
		panelSouth.add(txtInstructions, BorderLayout.CENTER);
	}

	protected void buildPanelNorth() {
		panelNorth = new JPanel();
		VerticalFlowLayout verticalFlowLayout = new VerticalFlowLayout();
		verticalFlowLayout.setHgap(0);
		verticalFlowLayout.setVgap(0);
		panelNorth.setLayout(verticalFlowLayout);
		panelNorth.setName("panelNorth");
		panelNorth.add(getHeaderComponent());
	}

	/**
	 * Creates lblWorkflowName and btnNavigation. It runs from the constructor, so both exist
	 * before setCurrentWorkflow uses them.
	 */
	private JPanel getHeaderComponent() {
		ABSGridBagPanel headerComponent = new ABSGridBagPanel(new Insets(0, 0,
				0, 0));

		lblWorkflowName = new JLabel(" ");
		lblWorkflowName.setOpaque(true);
		lblWorkflowName.setBackground(ABSStyleProperties.freshBlue);
		lblWorkflowName.setForeground(Color.white);
		lblWorkflowName.setHorizontalAlignment(SwingConstants.CENTER);
		lblWorkflowName.setFont(getFont().deriveFont(Font.BOLD));
		lblWorkflowName.setPreferredSize(new Dimension(70, 50));

		// The component's current step number is taken as the step to open. If the open succeeds,
		// the notification for the same direction is sent; if it fails, the opposite one is sent,
		// so a failed right move reports a left step.
		btnNavigation = new StepNavigationComponent() {

			@Override
			public void onButtonRightSteps() {
				closePreviousStep(btnNavigation.getStepNumber());
				if (openStep(btnNavigation.getStepNumber())) {
					btnNavigation.notifyOnRightStep();
				} else {
					btnNavigation.notifyOnLeftStep();
				}

			}

			@Override
			public void onButtonLeftSteps() {
				closePreviousStep(btnNavigation.getStepNumber());
				if (openStep(btnNavigation.getStepNumber())) {
					btnNavigation.notifyOnLeftStep();
				} else {
					btnNavigation.notifyOnRightStep();
				}
			}

			@Override
			public void onButtonRefresh() {
				// Do nothing
			}

			// The restart is wired to onButtonReferesh, while onButtonRefresh is left empty.
			@Override
			public void onButtonReferesh() {
				restartCurrentWorkflow();
			}
		};

		btnExit = new JABSExitButton();
		btnExit.setText("");
		btnExit.setToolTipText(res.getString("btnExit"));
		btnExit.setPreferredSize(ABSGridBagPanel.TOUCH_FIELD);

		btnExit.addActionListener(ev -> actionExitWorkflow(ev));

		// Costruisco il pannello con i componenti
		headerComponent.addComponent(lblWorkflowName, 1, 1, 2, 2,
				GridBagConstraints.WEST, GridBagConstraints.BOTH);
		headerComponent.addComponent(btnNavigation, 3, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.BOTH);
		headerComponent.addComponent(btnExit, 3, 2, 1, 1,
				GridBagConstraints.EAST, GridBagConstraints.NONE);

		return headerComponent;
	}

	/**
	 * On the last step the workflow closes without a question. Otherwise any answer other than
	 * Yes, including closing the dialog, keeps the wizard open. The message is two bundle strings
	 * joined by a newline.
	 */
	private void actionExitWorkflow(ActionEvent ev) {
		if (!btnNavigation.isLastStep()) {
			String message = res.getString("msgLeaveWorkflow1") + "\n"
					+ res.getString("msgLeaveWorkflow2");
			int userResponse = JOptionPane.showConfirmDialog(mainFrameInstance,
					message, res.getString("msgQuestion"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (userResponse != JOptionPane.YES_OPTION) {
				return;
			}
		}

		closeWizardTabAndRefreshSideMenu(ev);
	}

	/**
	 * Re-enables the workflow toolbar first. With fewer than two tabs, a single remaining tab is
	 * removed only if emptyRightPanel returns true. With two or more, the frame is flagged as
	 * leaving the wizard before actionCloseTab runs. The sidebar is hidden in every case.
	 */
	protected void closeWizardTabAndRefreshSideMenu(ActionEvent ev) {
		mainFrameInstance.getABSMenuBar().enableWorkflowToolbar(true);

		if (mainFrameInstance.getTabPanes().getTabCount() < 2) {
			if (mainFrameInstance.emptyRightPanel()) {
				if (mainFrameInstance.getTabPanes().getTabCount() == 1) {
					mainFrameInstance.getTabPanes().remove(0);
				}
			}
		} else {
			mainFrameInstance.setExitWorkflowWizard(true);
			mainFrameInstance.actionCloseTab(ev);
		}

		// Nascondo la sidebarwizard
		mainFrameInstance.showSideBarWizard(false);
	}

	public StepNavigationComponent getBtnNavigation() {
		return btnNavigation;
	}

}
