/*
 * Lists scans and counts for one customer. setCustomerInfo holds the customer, delivery point and
 * date, and addConditions turns them into selection criteria that read passes to the scan manager.
 * refreshToolbar enables the F8 button only while the selected rows resolve to at least one
 * distribution point. actionGenerateDeliveryNotes builds customer, department and distribution
 * point links from that selection and opens the delivery note dialog with the route from
 * setRouteInfo. The grid is read again when that dialog closes. setCustomerInfo must be called
 * before a read, because without a customer no criteria are built.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.ScanAndCount;
import obvatia.forms.delivery.GenerationDeliveryNotes_ScansAndCountsForm;
import obvatia.models.scan.ScansAndCountsTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.swing.button.JABSButton;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Scans and counts per distribution point of one customer (and delivery point) for the next
 * delivery date, on the customer tab of the completeness check scans and counts form. The
 * delivery notes of the distribution points selected can be generated from here.
 */
public class CustomerScansAndCountsTable extends ScansAndCountsBaseTable {

	/**
	 * Has no initializer. createActionsAndButtons loads it when it is still null, before the
	 * button text needs it.
	 */
	protected transient ABSResourceBundle res;

	/** Opens the generation of the delivery notes for the distribution points selected. */
	protected JABSButton btnGenerateDeliveryNotes;

	/**
	 * Set by setCustomerInfo and used as the date condition of addConditions.
	 */
	private Date nextDeliveryDate;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	/**
	 * Set by setRouteInfo. The route date is passed to the delivery note dialog, and the route
	 * goes to setDistributionPointsAndRoute.
	 */
	private Date routeDate;
	private Route route;

	public CustomerScansAndCountsTable(JABSPresentationObject presObj) {
		super(presObj);
	}

	protected IABSTableModel initTableModel() {
		return new ScansAndCountsTableModel();
	}

	/**
	 * The customer, delivery point (may be null: all of the customer) and next delivery date
	 * the rows are read for.
	 */
	public void setCustomerInfo(Date nextDeliveryDate, Customer customer, DeliveryPoint deliveryPoint) {
		this.nextDeliveryDate = nextDeliveryDate;
		this.customer = customer;
		this.deliveryPoint = deliveryPoint;
	}

	/** The route and route date chosen on the form (for the generation of delivery notes). */
	public void setRouteInfo(Date routeDate, Route route) {
		this.routeDate = routeDate;
		this.route = route;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Date getNextDeliveryDate() {
		return nextDeliveryDate;
	}

	public Date getRouteDate() {
		return routeDate;
	}

	public Route getRoute() {
		return route;
	}

	/** The distribution point of the row selected, null without a selection. */
	public DistributionPoint getSelectedDistributionPoint() {
		Object o = getSelectedObject();
		if (o instanceof ScanAndCount) {
			return ((ScanAndCount) o).getDistributionPoint();
		}
		return null;
	}

	/** The distribution points of all the rows selected. */
	public ArrayList<DistributionPoint> getSelectedDistributionPoints() {
		ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
		// Selected rows are view indices. Each one is converted to a model row so that sorting
		// does not pick the wrong object. Negative conversions and rows without a distribution
		// point are skipped, so the result can be shorter than the selection.
		int[] rows = getTable().getSelectedRows();
		if (rows == null) {
			return points;
		}
		for (int i = 0; i < rows.length; i++) {
			int modelRow = getTable().convertViewRowToModelRow(rows[i]);
			if (modelRow < 0) {
				continue;
			}
			Object o = getTableModel().getObjectAt(modelRow);
			if (o instanceof ScanAndCount && ((ScanAndCount) o).getDistributionPoint() != null) {
				points.add(((ScanAndCount) o).getDistributionPoint());
			}
		}
		return points;
	}

	protected boolean addConditions(SelectionCriteria sc) {
		// Without a customer no condition is added and false is returned.
		if (customer == null) {
			return false;
		}
		// The customer condition is always added. A null delivery point, or one with ID 0 or less,
		// adds no delivery point condition, so all delivery points of the customer are read. A
		// null date adds no date condition.
		sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
		if (deliveryPoint != null && deliveryPoint.getID() > 0) {
			sc.addCondition("DELIVERY_POINT_ID", 1, Long.valueOf(deliveryPoint.getID()), 9);
		}
		if (nextDeliveryDate != null) {
			sc.addCondition("NEXT_DELIVERY_DATE", 1, nextDeliveryDate, 9);
		}
		return true;
	}

	protected Collection read(SelectionCriteria sc) throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().getScansAndCountsPerCustomer(sc);
	}

	protected void createActionsAndButtons() {
		super.createActionsAndButtons();
		if (res == null) {
			res = ABSResourceBundle.getBundle("ComplenenessCheckScansAndCounts_Res");
		}
		// Starts disabled. refreshToolbar enables it once distribution points are selected.
		btnGenerateDeliveryNotes = new JABSButton(true);
		btnGenerateDeliveryNotes.setName("btnGenerateDeliveryNotes");
		btnGenerateDeliveryNotes.setText("F8 " + res.getString("titleGenDelNotes"));
		btnGenerateDeliveryNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));
		btnGenerateDeliveryNotes.setEnabled(false);
		// The third argument of getKeyStroke makes F8 fire on key release.
		linkActionToButton(new GenerateDeliveryNotesAction(), btnGenerateDeliveryNotes, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true));
	}

	protected ArrayList getButtonsToolBarSpecial() {
		ArrayList list = super.getButtonsToolBarSpecial();
		// A null list from the superclass is replaced, so the button can still be added.
		if (list == null) {
			list = new ArrayList();
		}
		if (btnGenerateDeliveryNotes != null) {
			list.add(btnGenerateDeliveryNotes);
		}
		return list;
	}

	/** The generation of delivery notes needs at least one distribution point selected. */
	protected void refreshToolbar() {
		super.refreshToolbar();
		if (btnGenerateDeliveryNotes != null) {
			// Re-evaluates the whole selection on every refresh, using the same filtering as
			// getSelectedDistributionPoints.
			btnGenerateDeliveryNotes.setEnabled(!getSelectedDistributionPoints().isEmpty());
		}
	}

	/**
	 * Opens the dialog generating the delivery notes of the customer for the distribution points selected
	 * (GenerationDeliveryNotes_ScansAndCountsForm; from the customer tab: no list of scans and counts).
	 */
	protected void actionGenerateDeliveryNotes() {
		ArrayList<DistributionPoint> points = getSelectedDistributionPoints();
		// Does nothing when no selected row has a distribution point or when no customer is set.
		if (points.isEmpty() || customer == null) {
			return;
		}
		try {
			// getAncestorOfClass returns null when the table is not inside a Frame. The dialog
			// then gets a null owner.
			Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
			ArrayList customers = new ArrayList();
			customers.add(customer.makeCustomerLink());
			// the links of the distribution points (with their departments), as the grids of the scans give them
			ArrayList links = new ArrayList();
			ArrayList departments = new ArrayList();
			// Keeps each department once. For example, if two points both belong to department 7,
			// the first adds it and the second is skipped because add returns false.
			HashSet<Long> departmentIDs = new HashSet<Long>();
			for (DistributionPoint point : points) {
				DistributionPointLink link = point.makeDistributionPointLink();
				links.add(link);
				if (link.getDepartmentLink() != null && departmentIDs.add(Long.valueOf(link.getDepartmentLink().getID()))) {
					departments.add(link.getDepartmentLink());
				}
			}
			// The processing business unit falls back to the current business unit. The internal
			// business unit falls back to -1.
			long processingBusinessUnitId = getBusinessUnitProcessing() != null ? getBusinessUnitProcessing().getID()
					: ABSSettings.getCurrentBusinessUnit().getID();
			long internalBusinessUnitId = getBusinessUnitInternal() != null ? getBusinessUnitInternal().getID() : -1;
			GenerationDeliveryNotes_ScansAndCountsForm dialog = new GenerationDeliveryNotes_ScansAndCountsForm(frame, null, customers, departments,
					routeDate, null, getPlantDepartmentProcessing(), getPlantDepartmentInternal(), "ComplenenessCheckScansAndCounts",
					processingBusinessUnitId, internalBusinessUnitId, 0, null);
			dialog.setDistributionPointsAndRoute(links, route);
			// Tells the dialog which form and which table type it was opened from.
			dialog.setParent(this, JComplenenessCheckScansAndCountsForm.TABLE_TYPE_CUSTOMER);
			// The delivery notes made change the scans out: the rows are read again when the dialog closes.
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					actionRefreshGrid(true);
				}
			});
			dialog.openDialog();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	private class GenerateDeliveryNotesAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			// F8 runs the action only while the button is enabled, so the key does nothing without
			// a usable selection.
			if (btnGenerateDeliveryNotes != null && btnGenerateDeliveryNotes.isEnabled()) {
				actionGenerateDeliveryNotes();
			}
		}
	}
}
