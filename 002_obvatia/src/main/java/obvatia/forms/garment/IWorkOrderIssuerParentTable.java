/*
 * Contract for a table that issues work orders: the issue dialog reports its opening and closing
 * and reaches the grid through getTable.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSTable;

/**
 * A table from which work orders are issued (WorkOrdersStatusControlTable.WorkOrderIssuer): while
 * the issue dialog is open its buttons and grid are disabled.
 */
public interface IWorkOrderIssuerParentTable {

	void disableButtons();

	void refreshButtons();

	void dialogOpened();

	void dialogClosed();

	JABSTable getTable();
}
