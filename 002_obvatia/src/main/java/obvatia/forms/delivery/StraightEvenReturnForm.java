/*
 * Shows the delivery and pick-up lines of a set of routes in a table and stores the returned
 * quantities typed into its last column. fillRouteControls must run before anything shows: it
 * first has the server update the straight even return records of all the given routes, then loads
 * every delivery and pick-up of those routes into the model. Saving sends the model's lines back
 * with the same routes, repopulates the route table given at construction and then reloads the
 * form. Closing cancels any edit, empties the model and disposes the frame if one was given.
 */
package obvatia.forms.delivery;

import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Entry of the straight even returns of routes: for each stop, distribution point and article what
 * was delivered, what is expected back and (entered here) what was returned. Opening it brings the
 * straight even return records of the routes up to date; saving stores the returned quantities.
 */
public class StraightEvenReturnForm extends JPanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

	private JABSTablePanel routeTable;
	private int accessLevel;
	private JFrame frame;
	/** Whether the form has a window of its own (closing it closes the window) or sits in the route status control's. */
	private boolean independentForm = true;

	/**
	 * Starts empty, so saving before fillRouteControls sends an empty route list; afterwards it
	 * holds the routes of the last fill, which actionSave reuses both to store and to reload.
	 */
	private ArrayList routeControls = new ArrayList();
	private StraightEvenReturnTableModel tableModel;
	private JABSTable table;
	private JButton btnSave;

	public StraightEvenReturnForm(JABSTablePanel routeTable, int accessLevel, JFrame frame) {
		this.routeTable = routeTable;
		this.accessLevel = accessLevel;
		this.frame = frame;
		tableModel = new StraightEvenReturnTableModel();
		// Only access level 0 may change returned quantities; the model checks this flag in
		// isCellEditable, and the save button just below follows the same rule.
		tableModel.editable = accessLevel == 0;
		table = new JABSTable(tableModel);
		btnSave = new JButton(res.getString("btnSave"));
		btnSave.setEnabled(accessLevel == 0);
		btnSave.addActionListener(e -> actionSave());
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(e -> actionClose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnSave);
		buttons.add(btnClose);
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	public void setIndependentForm(boolean independentForm) {
		this.independentForm = independentForm;
	}

	/** Brings the records of the routes up to date and shows their lines. */
	public void fillRouteControls(ArrayList routeControls) {
		// A null list is replaced by an empty one so that the RouteControlsArray built here and in
		// actionSave always wraps a list.
		this.routeControls = routeControls == null ? new ArrayList() : routeControls;
		try {
			// The records are updated on the server before the lines are read, so the table shows
			// the state after that update.
			ProxyAppServer.getInstance().getDeliveryMgr().updateStraightEvenReturnRecordsForAllRoutes(this.routeControls);
			tableModel.setDataArray(ProxyAppServer.getInstance().getDeliveryMgr().getAllDeliveriesAndPickUps(new RouteControlsArray(this.routeControls), false));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// On any failure the table is emptied rather than left showing lines of earlier
			// routes.
			tableModel.removeAllRows();
		}
	}

	/** Stores the returned quantities and shows the routes again. */
	private void actionSave() {
		// stopCellEditing commits a value still in the editor to the model through setValueAt
		// before the lines are sent; without it the last quantity typed would not be stored.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		try {
			ProxyAppServer.getInstance().getDeliveryMgr().updateAllDeliveriesAndPickUps(new RouteControlsArray(routeControls), tableModel.getDataArray());
			// routeTable may be null; then only this form is reloaded.
			if (routeTable != null) {
				routeTable.populate();
			}
			// Reloading runs the server update again and reads the lines back, so the table shows
			// what was stored.
			fillRouteControls(routeControls);
		} catch (Exception ex) {
			// A failed store skips the reload, so the edited lines stay in the table and can be
			// saved again.
			ExceptionHandler.handle(ex);
		}
	}

	private void actionClose() {
		actionDestroy();
		if (frame != null) {
			frame.dispose();
		}
	}

	/** Stops a pending edit and forgets the lines; true: the form may close. */
	public boolean actionDestroy() {
		if (table.isEditing()) {
			// Unlike saving, a pending edit is cancelled here, so a half-typed value never reaches
			// the model.
			table.getCellEditor().cancelCellEditing();
		}
		tableModel.removeAllRows();
		// Always true; nothing in this form prevents closing.
		return true;
	}

	/** Lines: stop, distribution point, article, delivered, expected and returned (editable). */
	static class StraightEvenReturnTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
		private static final String[] COLUMN_KEYS = {"colStopNumber", "colDistributionPoint", "colProduct", "colSize", "colFinishingMethod",
				"colQtyDelivered", "colQtyExpected", "colQtyReturned"};
		boolean editable;

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			// Column 0 (stop number) and columns 5 to 7 (quantities) are integers; columns 1 to 4
			// are text.
			return column == 0 || column >= 5 ? Integer.class : String.class;
		}

		public boolean isCellEditable(int row, int column) {
			// Only column 7, the returned quantity, is editable, and only when the form set
			// editable for access level 0.
			return editable && column == 7;
		}

		public void setValueAt(Object value, int row, int column) {
			DeliveryOrPickUp line = (DeliveryOrPickUp) getObjectAt(row);
			// A value that is not a Number, such as null from a cleared cell, is ignored and the
			// old quantity stays.
			if (line != null && column == 7 && value instanceof Number) {
				line.setQtyReturned(((Number) value).intValue());
				// A line flagged 'I' keeps that flag so it is still stored as an insert; any other
				// line becomes 'U' once a quantity is typed.
				if (line.getDbFlag() != 'I') {
					line.setDbFlag('U');
				}
				fireTableCellUpdated(row, column);
			}
		}

		public Object getValueAt(int row, int column) {
			DeliveryOrPickUp line = (DeliveryOrPickUp) getObjectAt(row);
			if (line == null) {
				return null;
			}
			switch (column) {
			case 0:
				return line.getStop() == null ? null : Integer.valueOf(line.getStop().getStopNumber());
			case 1:
				// Number and description are joined by one space, e.g. 12 and "Main" give "12
				// Main".
				return line.getDistributionPoint() == null ? null : line.getDistributionPoint().getDistributionPointNumber() + " "
						+ line.getDistributionPoint().getDescription();
			case 2:
				return line.getProduct() == null ? null : line.getProduct().getCode();
			case 3:
				return line.getSizeDefinition() == null ? null : line.getSizeDefinition().getCode();
			case 4:
				return line.getFinishingMethod() == null ? null : line.getFinishingMethod().getCode();
			case 5:
				return Integer.valueOf(line.getQtyDelivered());
			case 6:
				return Integer.valueOf(line.getQtyExpected());
			// Column 7 falls here, the only column above 6 in this eight-column model.
			default:
				return Integer.valueOf(line.getQtyReturned());
			}
		}
	}
}
