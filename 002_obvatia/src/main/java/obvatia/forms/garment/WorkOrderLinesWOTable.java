/*
 * Adds nothing to WorkOrderLinesTable and only narrows the constructor argument to a JWorkOrder.
 */
package obvatia.forms.garment;

/**
 * The lines table of a work order in JWorkOrder (the lines, their dialogs and tool bar of
 * WorkOrderLinesTable).
 */
public class WorkOrderLinesWOTable extends WorkOrderLinesTable {

	public WorkOrderLinesWOTable(JWorkOrder parentDataEntryForm) {
		super(parentDataEntryForm);
	}
}
