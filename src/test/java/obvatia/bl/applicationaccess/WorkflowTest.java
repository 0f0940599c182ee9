/*
 * Builds a workflow with two steps in memory, stores it through the plant manager and reads its
 * steps back through the application access manager. It then stores the loaded workflow again with
 * one step dropped. step() gives each step a sequence number, the active flag and one description
 * in language 1. The test then attaches step text to the first step and a dialog to the second.
 * The business-unit and user-group lists are set to empty lists before each store, on create and
 * on update alike.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import obvatia.bl.DescriptionObject;
import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.proxy.ProxyAppServer;

/** A workflow with its steps, stored and read back as the workflow screen (JWorkflow, JWorkflowStep) does. */
class WorkflowTest {

	/**
	 * Every description and text is written in this language, and the same object is used to look
	 * them up after loading.
	 */
	private static final Language ENGLISH = new Language(1);

	private static WorkflowStep step(int number, String description) {
		WorkflowStep step = new WorkflowStep();
		step.setSequenceNumber(number);
		step.setActive(true);
		// A fresh mutable list holding one DescriptionObject with flag 'I', the same flag the
		// workflow's own description uses.
		step.setAllDescriptions(new ArrayList(Arrays.asList(new DescriptionObject('I', ENGLISH, description))));
		return step;
	}

	@Test
	void aWorkflowWithTwoStepsIsMadeAndAStepRemoved() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Workflow workflow = new Workflow();
		workflow.setCode("ONBOARD");
		workflow.setDescription("New customer onboarding");
		workflow.setAllDescriptions(new ArrayList(Arrays.asList(new DescriptionObject('I', ENGLISH, "New customer onboarding"))));
		workflow.setActive(true);
		// The display sequence is one past the current maximum, so it does not repeat an existing
		// workflow's value.
		workflow.setDisplaySequence(proxy.getApplicationAccessMgr().getMaxDisplaySequenceForWorkflow() + 1);

		WorkflowStep text = step(1, "Check contract");
		// This step gets type 2 and a text; the second step gets type 1 and a dialog.
		text.setStepType(2);
		WorkflowStepText t = new WorkflowStepText();
		t.setLanguage(ENGLISH);
		t.setText("Check the signed contract is on file");
		// The text refers back to its step as well as sitting in the step's text list.
		t.setWorkflowStep(text);
		text.setText(new ArrayList(Arrays.asList(t)));
		WorkflowStep dialog = step(2, "Open customer");
		dialog.setStepType(1);
		WorkflowStepDlg dlg = new WorkflowStepDlg();
		// Dialog 1 is expected to read back with code Customer, so the test depends on that seeded
		// dialog row.
		dlg.setDialog(new Dialogs(1));
		dialog.setDialog(dlg);
		workflow.setWorkflowSteps(new ArrayList(Arrays.asList(text, dialog)));
		workflow.setBusinessUnitsPerWorkflow(new ArrayList());
		workflow.setUserGroupsPerWorkflow(new ArrayList());

		long id = proxy.getPlantMgr().genericCreate(workflow);
		assertTrue(id > 0);
		Workflow stored = (Workflow) proxy.getPlantMgr().genericLoad(id, Workflow.class);
		assertEquals("ONBOARD", stored.getCode());
		// Index 0 is the text step and index 1 the dialog step, matching their sequence numbers 1
		// and 2.
		ArrayList<WorkflowStep> steps = proxy.getApplicationAccessMgr().getWorkflowStepsForWorflow(id);
		assertEquals(2, steps.size());
		assertEquals("Check contract", steps.get(0).getDescription(ENGLISH).getDescription());
		assertEquals("Check the signed contract is on file", steps.get(0).getText(ENGLISH).getText());
		assertEquals("Open customer", steps.get(1).getDescription(ENGLISH).getDescription());
		// the screen checks the licence of a step's dialog by its code
		assertEquals("Customer", steps.get(1).getDialog().getDialog().getCode());

		// the screen stores the workflow with the steps left in its list: the other one is deleted
		stored.setWorkflowSteps(new ArrayList(Arrays.asList(steps.get(1))));
		// The loaded copy also gets empty business-unit and user-group lists before the update, as
		// on create.
		stored.setBusinessUnitsPerWorkflow(new ArrayList());
		stored.setUserGroupsPerWorkflow(new ArrayList());
		proxy.getPlantMgr().genericUpdate(stored);
		// The steps are read again from storage rather than from the in-memory workflow, so the
		// count reflects what the update persisted.
		steps = proxy.getApplicationAccessMgr().getWorkflowStepsForWorflow(id);
		assertEquals(1, steps.size());
		assertEquals("Open customer", steps.get(0).getDescription(ENGLISH).getDescription());
	}
}
