/*
 * Edits one work order through a JWorkOrder presentation object and adds two extra buttons to the
 * button panel, split and generate delivery notes, both hidden until a caller shows them. The work
 * behind them lives in the static helpers splitWorkOrder, generateDeliveryNotes and hasOpenLines,
 * so WorkOrderForm can call the same code with its own presentation object and parent component.
 * Each action calls the server through ProxyAppServer, then reloads the work order by ID and
 * displays it again, so the screen shows what the server stored. The generate button does not act
 * on the object on screen. It acts on the ID last passed to setGenerateDeliveryNotesBtnEnabled, so
 * callers must pass that ID when they enable it.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Adds, changes and shows one work order of a table (JWorkOrder). Besides save and cancel it has
 * a button that splits the open quantities of the order into a new order and one that
 * generates the delivery notes of a sales order.
 */
public class WorkOrderDialog extends JDataEntryDialog {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	protected JABSButton btnSplit;
	protected JABSButton btnGenerateDeliveryNotes;

	/** Where the dialog was opened from (JWorkOrder.STARTED_FROM_...). */
	protected int startedFrom;

	/** The work order whose delivery notes the button generates. */
	private long generateDeliveryNotesWorkOrderID = -1;

	public WorkOrderDialog(JABSTablePanel tablePanel, int accessLevel, IABSTableModel tableModel, int startedFrom) {
		// Passes -1 as the status-control tab number.
		this(tablePanel, accessLevel, tableModel, startedFrom, -1);
	}

	public WorkOrderDialog(JABSTablePanel tablePanel, int accessLevel, IABSTableModel tableModel, int startedFrom,
			int workOrderStatusControlTabNo) {
		// The JWorkOrder casts below rely on absPresentationObject being the object that
		// createPresentationObject returns.
		super(accessLevel, tableModel, true);
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrder_Res");
		}
		this.tablePanel = tablePanel;
		// startedFrom is kept here for getStartedFrom and is also handed to the JWorkOrder, so
		// both see the same value.
		this.startedFrom = startedFrom;
		((JWorkOrder) absPresentationObject).setStartedFrom(startedFrom);
		((JWorkOrder) absPresentationObject).setWorkOrderStatusControlTabNo(workOrderStatusControlTabNo);
		setSize(900, 650);
		setTitleForm(res.getString("titleWorkOrder"));

		btnSplit = new JABSButton();
		btnSplit.setText(res.getString("btnSplit"));
		// Both buttons start hidden and only appear through setSplitButtonVisible or
		// setGenerateDeliveryNotesBtnVisible.
		btnSplit.setVisible(false);
		btnSplit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSplit();
			}
		});
		btnGenerateDeliveryNotes = new JABSButton();
		btnGenerateDeliveryNotes.setText(res.getString("btnGenerateDeliveryNotes"));
		btnGenerateDeliveryNotes.setVisible(false);
		btnGenerateDeliveryNotes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionGenerateDeliveryNotes();
			}
		});
		// Indexes 0 and 1 put the two buttons before any buttons the base dialog has already added
		// to buttonPanel.
		buttonPanel.add(btnSplit, 0);
		buttonPanel.add(btnGenerateDeliveryNotes, 1);
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JWorkOrder();
	}

	public int getStartedFrom() {
		return startedFrom;
	}

	public void setSplitButtonVisible(boolean visible) {
		btnSplit.setVisible(visible);
	}

	public void setSplitButtonEnabled(boolean enabled) {
		// Whatever the argument, the button stays disabled unless the access level is 0. A dialog
		// opened with any other access level can therefore never split.
		btnSplit.setEnabled(enabled && getAccessLevel() == 0);
	}

	/** The generate delivery notes button is shown for a sales order of the trade module only. */
	public void setGenerateDeliveryNotesBtnVisible() {
		// The no-argument form always hides the button.
		setGenerateDeliveryNotesBtnVisible(false);
	}

	public void setGenerateDeliveryNotesBtnVisible(boolean visible) {
		btnGenerateDeliveryNotes.setVisible(visible);
	}

	public void setGenerateDeliveryNotesBtnEnabled() {
		setGenerateDeliveryNotesBtnEnabled(false, -1);
	}

	/** Enabled for a stored work order (not in add mode). */
	public void setGenerateDeliveryNotesBtnEnabled(boolean enabled, long workOrderID) {
		// The ID is stored even when the button ends up disabled, and generateDeliveryNotes checks
		// it again for a value above 0.
		generateDeliveryNotesWorkOrderID = workOrderID;
		// Example: enabled true with workOrderID 0 still disables the button, because the ID must
		// be above 0.
		btnGenerateDeliveryNotes.setEnabled(enabled && workOrderID > 0 && getAccessLevel() == 0);
	}

	/** A work order with no open line left cannot be split any more. */
	public void checkCompletedLines(WorkOrder wo) {
		// The enabled state is recomputed only while the button is visible, so a hidden split
		// button keeps whatever state it had.
		if (btnSplit.isVisible()) {
			setSplitButtonEnabled(hasOpenLines(wo));
		}
	}

	/**
	 * A line is open while ordered exceeds cancelled plus filled. For example, ordered 10,
	 * cancelled 2 and filled 8 gives 10 > 10, so the line is not open; filled 7 makes it open. A
	 * null order or a null line list gives false.
	 */
	static boolean hasOpenLines(WorkOrder wo) {
		ArrayList lines = wo != null ? wo.getAllWorkOrderLines() : null;
		if (lines == null) {
			return false;
		}
		for (Iterator it = lines.iterator(); it.hasNext();) {
			WorkOrderLine wol = (WorkOrderLine) it.next();
			if (wol.getQuantityOrdered() > wol.getQuantityCancelled() + wol.getQuantityFilled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the open quantities of the work order shown into a new work order (remark and needed
	 * date asked from the user) and shows the order again.
	 */
	protected void actionSplit() {
		// getObject may return null for an order not yet loaded, and splitWorkOrder then does
		// nothing.
		WorkOrder wo = (WorkOrder) absPresentationObject.getObject();
		splitWorkOrder(this, absPresentationObject, wo, res);
	}

	static void splitWorkOrder(java.awt.Component parent, JABSPresentationObjectGeneric po, WorkOrder wo,
			ABSResourceBundle res) {
		// Only a stored order, with an ID above 0, can be split.
		if (wo == null || wo.getID() <= 0) {
			return;
		}
		// The split works on the stored order and the reload below would overwrite the fields, so
		// unsaved edits stop the split with a message.
		if (po.isSomethingChanged()) {
			JOptionPane.showMessageDialog(parent, res.getString("msgSaveBeforeSplit"));
			return;
		}
		// The prompt starts with the current remark. Cancel returns null and stops the split,
		// while an empty string still splits.
		String remark = JOptionPane.showInputDialog(parent, res.getString("msgSplitRemark"), wo.getRemark());
		if (remark == null) {
			return;
		}
		try {
			// The new order gets the original order's needed date unchanged.
			WorkOrder child = ProxyAppServer.getInstance().getGarmentMgr().splitWorkOrder(wo, remark, wo.getNeededDate());
			// The message with the new number appears only when the server returns an order, but
			// the reload below runs either way.
			if (child != null) {
				JOptionPane.showMessageDialog(parent, res.getString("msgWorkOrderSplit") + " " + child.getWorkOrderNumber());
			}
			// Reloading by ID shows the quantities as they are after the server moved the open
			// ones.
			po.displayObject(po.load(wo.getID()));
		} catch (Exception e) {
			// A failure in the split or in the reload goes to ExceptionHandler, and the screen is
			// not reloaded.
			ExceptionHandler.handle(e);
		}
	}

	protected void actionGenerateDeliveryNotes() {
		generateDeliveryNotes(this, absPresentationObject, generateDeliveryNotesWorkOrderID, res);
	}

	/** Generates the delivery notes of the sales order for today and shows the order again. */
	static void generateDeliveryNotes(java.awt.Component parent, JABSPresentationObjectGeneric po, long workOrderID,
			ABSResourceBundle res) {
		// With no stored ID, nothing happens.
		if (workOrderID <= 0) {
			return;
		}
		try {
			// The order is loaded fresh from the server, not taken from the screen.
			WorkOrder wo = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(workOrderID, WorkOrder.class);
			// -1 when there is no user profile or the profile has no employee.
			long employeeID = ProxyAppServer.getInstance().getSysUserProfile() != null
					&& ProxyAppServer.getInstance().getSysUserProfile().getEmployee() != null
					? ProxyAppServer.getInstance().getSysUserProfile().getEmployee().getID() : -1;
			// -1 when no current plant department is set.
			long plantDepartmentID = ABSSettings.getCurrentPlantDepartment() != null ? ABSSettings.getCurrentPlantDepartment().getID() : -1;
			// The callback is keyed by the parent component's hash code as a string.
			CallbackObject callbackObj = new CallbackObject(parent.hashCode() + "");
			// The notes are generated for today's date, converted with ABSUtil.fromDateToLong.
			ArrayList errors = ProxyAppServer.getInstance().getDeliveryMgr().generateDeliveryNotesFromWorkOrder(callbackObj,
					employeeID, ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())), plantDepartmentID, wo);
			// A non-empty list is shown as one warning box, one entry per line, titled with the
			// button's text. An empty or null list gives the success message.
			if (errors != null && errors.size() > 0) {
				StringBuffer msg = new StringBuffer();
				for (Iterator it = errors.iterator(); it.hasNext();) {
					msg.append(String.valueOf(it.next())).append('\n');
				}
				JOptionPane.showMessageDialog(parent, msg.toString(), res.getString("btnGenerateDeliveryNotes"),
						JOptionPane.WARNING_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(parent, res.getString("msgDeliveryNotesGenerated"));
			}
			// The order is shown again whether warnings came back or not.
			po.displayObject(po.load(workOrderID));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
