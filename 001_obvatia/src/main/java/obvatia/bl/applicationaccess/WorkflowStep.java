/*
 * Persistent step of a workflow with a type, a sequence number, an active flag and optional URL,
 * dialog and report parts, plus texts and instructions in several languages. The two lookups pick
 * the entry for one language by comparing language IDs.
 */
package obvatia.bl.applicationaccess;

import java.util.List;
import obvatia.bl.DescriptionObject;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;

public class WorkflowStep extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public WorkflowStep() {
		super();
	}

	public WorkflowStep(long id) {
		this();
		setID(id);
	}

	private WorkflowStepUrl url;
	private int stepType;
	private WorkflowStepDlg dialog;
	private WorkflowStepRpt report;
	private boolean active;
	private int sequenceNumber;
	/**
	 * Both lists may be null until set; the lookups below treat a null list as having no entry.
	 */
	private List<WorkflowStepText> text;
	private List<WorkflowStepInst> instructions;

	public WorkflowStepUrl getUrl() {
		return url;
	}

	public void setUrl(WorkflowStepUrl url) {
		this.url = url;
	}

	public int getStepType() {
		return stepType;
	}

	public void setStepType(int stepType) {
		this.stepType = stepType;
	}

	public WorkflowStepDlg getDialog() {
		return dialog;
	}

	public void setDialog(WorkflowStepDlg dialog) {
		this.dialog = dialog;
	}

	public WorkflowStepRpt getReport() {
		return report;
	}

	public void setReport(WorkflowStepRpt report) {
		this.report = report;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public List<WorkflowStepText> getText() {
		return text;
	}

	public void setText(List<WorkflowStepText> text) {
		this.text = text;
	}

	public List<WorkflowStepInst> getInstructions() {
		return instructions;
	}

	public void setInstructions(List<WorkflowStepInst> instructions) {
		this.instructions = instructions;
	}

	/**
	 * The text of the step in the language, or null when it has none in it.
	 */
	public WorkflowStepText getText(Language language) {
		// A null list or language gives null at once rather than an exception.
		if (text == null || language == null)
			return null;
		for (WorkflowStepText t : text) {
			// Compares IDs rather than objects, so a different Language instance with the same ID
			// matches. Entries without a language are skipped, and the first match wins, so a
			// later duplicate is never returned.
			if (t.getLanguage() != null && t.getLanguage().getID() == language.getID())
				return t;
		}
		return null;
	}

	/**
	 * The instruction of the step in the language, or null when it has none in it.
	 */
	public WorkflowStepInst getInstruction(Language language) {
		// Works like getText(Language): the same ID comparison, the same handling of null, and the
		// first match returned.
		if (instructions == null || language == null)
			return null;
		for (WorkflowStepInst instruction : instructions) {
			if (instruction.getLanguage() != null && instruction.getLanguage().getID() == language.getID())
				return instruction;
		}
		return null;
	}

}
