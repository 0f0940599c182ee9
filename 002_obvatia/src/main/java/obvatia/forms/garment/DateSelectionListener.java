/*
 * An ActionListener that, on any action event, has the given WorkOrdersStatusControlTable call
 * setRB; it keeps no state besides the table.
 */
package obvatia.forms.garment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Another date to select on in a status control table: its date fields are enabled or disabled
 * for it.
 */
public class DateSelectionListener implements ActionListener {

	private final WorkOrdersStatusControlTable table;

	public DateSelectionListener(WorkOrdersStatusControlTable table) {
		this.table = table;
	}

	public void actionPerformed(ActionEvent e) {
		table.setRB();
	}
}
