/*
 * Offers the delivery notes that the delivery manager reports as not yet assigned for the current
 * RouteControl. On save it sends the notes moved into the selected table to
 * assignPackingNotesToRC. Nothing is offered until setRouteControl is called, which clears the
 * selection, reads the available notes for the new route and refills both tables. Saving clears
 * the changed flag only after the server call succeeds.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.PackingNote;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Assigns delivery notes to a route (of a driving date): the notes no route delivers yet are
 * offered, and saving assigns the chosen ones to the route.
 */
public class AvailableDeliveryNotes extends JABSAvailableOptions {

	/**
	 * Fetched again in the constructor if the initializer left it null.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

	private RouteControl routeControl;

	public AvailableDeliveryNotes(int accessLevel, JABSTablePanel tablePanel) {
		super(accessLevel, tablePanel);
		if (res == null) {
			res = ABSResourceBundle.getBundle("DeliveryNote_Res");
		}
		setTitleForm(res.getString("titleAssignToRoute"));
	}

	/** The route the notes are assigned to; the notes offered are read for it. */
	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
		// The old route's choices are dropped before the available list is read for the new route,
		// so no note chosen for another route stays selected.
		getTableModelSelected().removeAllRows();
		initialCollectionAvailable = getInitialCollectionAvailable();
		populateSelected();
		populateAvailable();
		refreshArrowToolbar();
		// Refilling the tables is not a user change, so the changed flag is reset last.
		setSomethingChanged(false);
	}

	protected IABSTableModel initTableModel() {
		return new DeliveryNotesTableModel();
	}

	public void fillHeaderPanelControls() {
	}

	public PersistentObject selectedObject2TableObject(PersistentObject po) {
		return po;
	}

	/** The notes chosen so far (none at the start). */
	public ArrayList getCollectionSelected() {
		// A copy, so a caller that changes the returned list does not change the table's rows.
		return getTableModelSelected() == null || getTableModelSelected().getDataArray() == null ? new ArrayList()
				: new ArrayList(getTableModelSelected().getDataArray());
	}

	/** The notes no route delivers yet. */
	public ArrayList getInitialCollectionAvailable() {
		// Without a route, and after a failed server call reported through ExceptionHandler, the
		// result is an empty list, never null.
		if (routeControl == null) {
			return new ArrayList();
		}
		try {
			return ProxyAppServer.getInstance().getDeliveryMgr().getNotAssignedDelNotes(routeControl);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return new ArrayList();
		}
	}

	/** Assigns the chosen notes to the route. */
	protected boolean saveSelectedItems() {
		ArrayList chosen = getTableModelSelected().getDataArray();
		// Nothing chosen, or no route, counts as success and makes no server call.
		if (chosen == null || chosen.isEmpty() || routeControl == null) {
			return true;
		}
		try {
			// A copy of the rows is sent. On failure the changed flag stays set and false is
			// returned.
			ProxyAppServer.getInstance().getDeliveryMgr().assignPackingNotesToRC(routeControl, new ArrayList(chosen));
			setSomethingChanged(false);
			return true;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return false;
		}
	}

	/** Rows: note number, customer and consumption point, delivery date. */
	static class DeliveryNotesTableModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 3;
		}

		public Object getValueAt(int row, int column) {
			PackingNote pn = (PackingNote) getObjectAt(row);
			if (pn == null) {
				return null;
			}
			switch (column) {
			case 0:
				// Column 1 reads "number description" of the consumption point, or null when the
				// note has none. Every column from 2 up shows the delivery date.
				return Long.valueOf(pn.getNoteNumber());
			case 1:
				return pn.getDistributionPoint() == null ? null : pn.getDistributionPoint().getDistributionPointNumber() + " "
						+ pn.getDistributionPoint().getDescription();
			default:
				return pn.getDeliveryDate();
			}
		}
	}
}
