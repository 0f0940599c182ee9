/*
 * Lists the bag tags of one route on one driving date, together with their status. The route, the
 * date and whether tags are picked up or brought back come either from the constructor or from a
 * RouteControl loaded by the dialog; a RouteControl always means bring back. getBagTagCriteria
 * turns these values into the server criteria that BagTagTable reads. BagTagTable shows nothing
 * until both a route and a date are known. Opening a row starts BagTagDetailDialog with
 * JBagTagDetail, and BagTagTableModel supplies the eight list columns.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.Route;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.swing.JLabel;

/**
 * The bag tags of a route on a driving date: those to pick up on it (route for 1) or those to
 * bring back on it (route for 0), with their status; a bag tag's details open from the list.
 */
public class JBagTagStatusControl extends JABSPresentationObject {

	/**
	 * In getBagTagCriteria, only 1 selects the pickup date; 0 and any other value select the
	 * planned delivery date.
	 */
	public static final int ROUTE_FOR_RETURN = 0;
	public static final int ROUTE_FOR_PICKUP = 1;

	private transient ABSResourceBundle res;
	private JABSRedisplayField txtRoute;
	private JABSRedisplayField txtDate;
	private BagTagTable bagTagTable;

	private boolean standalone;
	/**
	 * route, drivingDate and routeFor have no initializers, so the constructor assignments made
	 * after super hold. The first constructor leaves them null until a RouteControl is mapped.
	 */
	private Route route;
	private Date drivingDate;
	private int routeFor;

	/** The bag tags of the route control shown by the dialog (of the row chosen), to bring back. */
	public JBagTagStatusControl(DataEntryFormIC parentDataEntryForm) {
		super(parentDataEntryForm);
	}

	/** The bag tags of the route on the driving date, to pick up (1) or to bring back (0). */
	public JBagTagStatusControl(boolean standalone, Route route, Date drivingDate, DataEntryFormIC parentDataEntryForm, int routeFor) {
		super(parentDataEntryForm);
		this.standalone = standalone;
		this.route = route;
		this.drivingDate = drivingDate;
		this.routeFor = routeFor;
		// The header can be written here because jbInit has already built the display fields.
		showHeader();
	}

	/** Runs from the base constructor, before the field initializers of this class. */
	protected void jbInit() {
		res = ABSResourceBundle.getBundle("BagTransferStatusControl_Res");
		txtRoute = new JABSRedisplayField();
		txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtDate = new JABSRedisplayField();
		bagTagTable = new BagTagTable(this);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("colRoute")), 1, 1);
		panel.addComponent(txtRoute, 1, 2);
		panel.addComponent(new JLabel(res.getString("colDrivingDate")), 2, 1);
		panel.addComponent(txtDate, 2, 2);
		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
		add(bagTagTable, BorderLayout.CENTER);
	}

	private void showHeader() {
		// For example, route 12 shows "12" beside its description; a null route shows both parts
		// empty.
		txtRoute.setText(route == null ? "" : String.valueOf(route.getRouteNumber()), route == null ? "" : route.getDescription());
		txtDate.setText(drivingDate == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(drivingDate));
	}

	/** Reads the bag tags again (the window showing this screen asks for it). */
	public void externalTriggeredPopulate() {
		bagTagTable.populate();
	}

	public PersistentObject load(long id) throws Exception {
		return ProxyAppServer.getInstance().getBillingMgr().genericLoad(id, RouteControl.class);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		if (po instanceof RouteControl) {
			RouteControl rc = (RouteControl) po;
			// A RouteControl supplies the route and the date, and always switches the list to
			// bring back.
			route = rc.getRoute();
			drivingDate = rc.getDrivingDate();
			routeFor = ROUTE_FOR_RETURN;
			showHeader();
		}
		// Any other object, including null, keeps the route and date given to the constructor and
		// only reads the list again.
		externalTriggeredPopulate();
	}

	/** The criteria of the bag tags: of the route, planned back (or picked up) on the date. */
	SelectionCriteria getBagTagCriteria() {
		SelectionCriteria sc = new SelectionCriteria();
		// route.getID() requires a route; BagTagTable calls this only after hasRoute is true.
		sc.addCondition("BT.ROUTE_ID", 1, Long.valueOf(route.getID()), 9);
		// For example, routeFor 1 matches tags whose BT.PICKUPDATE equals drivingDate, while 0
		// matches tags whose BT.PLANNEDDELIVERYDATE equals it.
		sc.addCondition(routeFor == ROUTE_FOR_PICKUP ? "BT.PICKUPDATE" : "BT.PLANNEDDELIVERYDATE", 1, drivingDate, 9);
		return sc;
	}

	boolean hasRoute() {
		// Both are required because the criteria use both the route and the date.
		return route != null && drivingDate != null;
	}

	/** The bag tags; the details of one open from here. */
	static class BagTagTable extends JABSTablePanel {

		private JBagTagStatusControl screen;

		BagTagTable(JBagTagStatusControl screen) {
			super(false, 97);
			this.screen = screen;
			setParentPresentationObject((JABSPresentationObjectGeneric) screen);
			setAccessLevel(1);
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			if (!screen.hasRoute()) {
				// Without a route or a date the list is empty and the server is not called.
				return new java.util.ArrayList();
			}
			// The criteria always come from the screen, not from conditions.
			return ProxyAppServer.getInstance().getDeliveryMgr().getAllForBagTagStatusControl(screen.getBagTagCriteria());
		}

		protected obvatia.swing.DataEntryFormIC createDataEntryDialog() throws Exception {
			// The detail dialog is given this table's model.
			return new BagTagDetailDialog(getTableModel());
		}

		protected IABSTableModel initTableModel() {
			return new BagTagTableModel();
		}
	}

	/** The details of a bag tag. */
	static class BagTagDetailDialog extends JDataEntryDialog {

		BagTagDetailDialog(IABSTableModel model) throws Exception {
			super(1, model, true);
			setSize(800, 550);
			// The title is the bag tag column label.
			setTitleForm(ABSResourceBundle.getBundle("BagTransferStatusControl_Res").getString("colBagTag"));
		}

		protected JABSPresentationObject createPresentationObject() {
			// The dialog is passed as the parent form of the detail screen.
			return new JBagTagDetail(this);
		}
	}

	/** Rows: code, status, priority, consumption point, planned and actual delivery date, extra, unexpected. */
	static class BagTagTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BagTransferStatusControl_Res");
		/**
		 * COLUMN_KEYS and COLUMN_CLASSES run in parallel and must keep the same length and order
		 * as the cases of getValueAt. The column count, 8, is taken from the keys.
		 */
		private static final String[] COLUMN_KEYS = {"colBagTag", "colStatus", "colPriority", "colConsumptionPoint", "colPlannedDeliveryDate",
				"colDeliveryDate", "colExtraBag", "colUnexpected"};
		private static final Class[] COLUMN_CLASSES = {String.class, Integer.class, Integer.class, Long.class, java.sql.Date.class,
				java.sql.Date.class, Boolean.class, Boolean.class};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			// An index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			BagTag bt = (BagTag) getObjectAt(row);
			if (bt == null) {
				return null;
			}
			switch (column) {
			case 0:
				return bt.getPrimaryID();
			case 1:
				return Integer.valueOf(bt.getStatus());
			case 2:
				return Integer.valueOf(bt.getPriority());
			case 3:
				// Gives null when the tag has no distribution point, and otherwise a Long,
				// matching the declared class of the column.
				return bt.getDistributionPoint() == null ? null : Long.valueOf(bt.getDistributionPoint().getDistributionPointNumber());
			case 4:
				return bt.getPlannedDeliveryDate();
			case 5:
				return bt.getDeliveryDate();
			case 6:
				return Boolean.valueOf(bt.isExtraBag());
			default:
				// Column 7, and any higher index, gives the unexpected flag.
				return Boolean.valueOf(bt.getUnexpected());
			}
		}
	}
}
