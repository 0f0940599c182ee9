/*
 * Hosts an IssueWorkOrderForm in a non-modal window opened from an IssueItemsForSDOTable. The
 * embedded form's actionExit is replaced, so ending the issue closes its ports, hides this window
 * and fills the table again. Closing the window takes the same path. setWorkOrderLine must be
 * called after construction to load the line, and actionDestroy releases both the form and the
 * window.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Issue (from stock) of the items prepared in check-in for a line of a stock delivery work
 * order: the issue of the work order opens on the line; when the issue ends the lines of the
 * table are read again.
 */
public class IssueItemsPreparedInCheckInDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueWorkOrder_Res");

	private IssueItemsForSDOTable parentTable;
	private IssueWorkOrderForm issueWorkOrderForm;
	/** back orders or reservations (IssueItemsForSDOTable.ISSUE_FOR_...) */
	private int calledFor;

	public IssueItemsPreparedInCheckInDialog(IssueItemsForSDOTable parentTable, int accessLevel) {
		// not modal: the table sets the line once the dialog shows
		super(parentTable.getParentFrame(), false);
		this.parentTable = parentTable;
		// Closing is handled in processWindowEvent instead, so the ports and the table refresh are
		// not skipped.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		issueWorkOrderForm = new IssueWorkOrderForm(parentTable.getParentFrame(), true) {
			// This override replaces the default exit that hides the window or closes a tab;
			// stopIssue is ignored.
			public void actionExit(boolean stopIssue) {
				closeCOMPorts();
				exitIssue();
			}
		};
		issueWorkOrderForm.setAccessLevel(accessLevel);
		setTitle(res.getString("Title"));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(issueWorkOrderForm, BorderLayout.CENTER);
		pack();
		// setSize replaces the size that pack computed, giving a 750 by 550 window.
		setSize(new Dimension(750, 550));
		setLocationRelativeTo(parentTable.getParentFrame());
	}

	/** The line whose prepared items are issued (its work order set on it). */
	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		// The work order is set first, so the line is selected within the work order already
		// shown.
		issueWorkOrderForm.setWorkOrder(workOrderLine.getWorkOrder());
		issueWorkOrderForm.setSelectedWorkOrderLine(workOrderLine);
	}

	public void setCalledFor(int calledFor) {
		this.calledFor = calledFor;
	}

	/** The issue has ended: the dialog closes and the lines show what is left to issue. */
	private void exitIssue() {
		setVisible(false);
		parentTable.populate();
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Goes through the override above, so the close box ends the dialog like a finished
			// issue.
			issueWorkOrderForm.actionExit(true);
		}
	}

	public boolean actionDestroy() {
		// The ports are closed before the form is destroyed and the window is disposed.
		issueWorkOrderForm.closeCOMPorts();
		boolean result = issueWorkOrderForm.actionDestroy();
		dispose();
		return result;
	}
}
