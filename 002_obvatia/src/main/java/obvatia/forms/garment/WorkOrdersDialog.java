/*
 * Shows a wearer's work orders in a non-modal dialog whose table is the inner
 * WearerWorkOrdersTable. That inner class reads the dialog's wearer, parent presentation and
 * resources, and opens a work order in WorkOrderDialog. The constructor must store wearer and
 * parentPresentation before it creates the table, then fills the table once, and repopulateTable
 * reloads it. Closing by button or by the window frame goes through actionClose so
 * actionsBeforeClosing can veto it. actionDestroy also tears down the table.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The work orders of a wearer (of the wearer's customer); a work order is shown and changed in
 * WorkOrderDialog.
 */
public class WorkOrdersDialog extends JDialog {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	/** The wearer whose work orders are shown. */
	public Wearer wearer;

	protected JABSPresentationObject parentPresentation;
	protected WearerWorkOrdersTable workOrdersTable;

	public WorkOrdersDialog(Frame parent, JABSPresentationObject parentPresentation, Wearer wearer) {
		super(parent, false);
		this.wearer = wearer;
		this.parentPresentation = parentPresentation;
		// With a wearer the title is the title text, " - ", the wearer number, a space and the
		// full name. Without a wearer it is the title text alone.
		setTitle(res.getString("titleWorkOrders") + (wearer != null ? " - " + wearer.getWearerNumber() + " " + wearer.getFullName() : ""));
		// The frame's close box does nothing by itself. The listener below sends it to actionClose
		// so the same veto applies as for the button.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});
		// Created after the fields above are set, because its constructor reads
		// parentPresentation.
		workOrdersTable = new WearerWorkOrdersTable();
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(e -> actionClose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(workOrdersTable, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(900, 450);
		setLocationRelativeTo(parent);
		repopulateTable();
	}

	/** Reads the work orders of the wearer again. */
	public void repopulateTable() {
		workOrdersTable.populate();
	}

	/** Done before the dialog closes; false keeps it open. */
	public boolean actionsBeforeClosing() {
		return true;
	}

	public boolean actionClose() {
		if (!actionsBeforeClosing()) {
			return false;
		}
		// Only hides the dialog, without dispose, so it can be shown again with its rows.
		setVisible(false);
		return true;
	}

	public boolean actionDestroy() {
		// Releases the table before hiding. Unlike actionClose, this does not ask
		// actionsBeforeClosing.
		workOrdersTable.actionDestroy();
		setVisible(false);
		return true;
	}

	/** The work orders of the wearer. */
	class WearerWorkOrdersTable extends JABSTablePanel {

		WearerWorkOrdersTable() {
			super(false, 2 | 0x20 | 0x40);
			setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentation);
			// Without a parent presentation the table gets access level 1.
			setAccessLevel(parentPresentation != null ? parentPresentation.getAccessLevel() : 1);
			setTitle(res.getString("titleWorkOrders"));
		}

		public void populate() {
			// No wearer, or an unsaved one, empties the table without a server call.
			if (wearer == null || wearer.getID() <= 0) {
				clearTable();
				return;
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("wearerNumber", 1, Long.valueOf(wearer.getWearerNumber()), 9);
			// The customer condition is added only when the wearer has a customer. Otherwise rows
			// are matched by wearer number alone.
			if (wearer.getCustomer() != null) {
				sc.addCondition("customer", 1, Long.valueOf(wearer.getCustomer().getID()), 9);
			}
			populate(sc);
		}

		public Collection getCollection(SelectionCriteria sc) throws Exception {
			ArrayList rows = ProxyAppServer.getInstance().getGarmentMgr().getAllWorkOrders(sc);
			// A null answer becomes an empty list, so the panel always gets a collection.
			return rows != null ? rows : new ArrayList();
		}

		public void deleteRecord(long id) throws Exception {
			ProxyAppServer.getInstance().getGarmentMgr().genericDelete(id, WorkOrder.class);
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			// The dialog gets this table's access level and model, plus the work order start mode.
			return new WorkOrderDialog(this, getAccessLevel(), tableModel, JWorkOrder.STARTED_FROM_WO);
		}

		protected IABSTableModel initTableModel() {
			return new WorkOrderStatusControlTableModel(0);
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// Model column index, then width. For example, model column 17 is shown as the third
			// column.
			tcm.addColumn(new TableColumn(0, 90));
			tcm.addColumn(new TableColumn(1, 100));
			tcm.addColumn(new TableColumn(17, 90));
			tcm.addColumn(new TableColumn(2, 90));
			tcm.addColumn(new TableColumn(19, 90));
			tcm.addColumn(new TableColumn(15, 120));
			tcm.addColumn(new TableColumn(35, 80));
			tcm.addColumn(new TableColumn(27, 200));
			return tcm;
		}
	}
}
