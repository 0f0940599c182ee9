/*
 * Modal dialog with a route and date selector and a delivery table at the top, and a scan panel
 * below. "Deliveries" finds the route control for the route and driving date and lists its active
 * stock deliveries for this mode. Picking a row tells the scan manager which delivery to use, and
 * the scan panel refuses every scan until a delivery is picked. After each scan the list is read
 * again so the delivered amounts are current, and the picked delivery is found again by its ID.
 * The ports of the scan panel are opened at construction and closed by actionClose.
 */
package obvatia.ts.mat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.forms.delivery.JABSRouteSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JScanButton;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.ts.ButtonTS;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.ScreenTableTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

/**
 * The outscan of the mat storage station, in mode 1 (outscan from storage, scan type 15) or 2
 * (outscan per route, scan type 16): the route and driving date give the route control, whose
 * active stock deliveries (a line of its delivery notes each) are listed; the mats scanned are
 * booked on the delivery chosen, and the list shows what each delivery has delivered.
 */
public class OutscanDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * An instance field, so it is ready before the constructor body runs. The inner classes read
	 * it, and OutscanPanel already needs it in its own constructor.
	 */
	private final ABSResourceBundle res = ABSResourceBundle.getBundle("TSMatStorage_Res");

	/**
	 * Only 2 selects outscan per route. Every other value is treated as outscan from storage: its
	 * title, scan type 15, and the mode sent to the scan manager.
	 */
	private final int mode;
	private final JABSRouteSearchField srfRoute = new JABSRouteSearchField();
	private final JABSDateField dfDrivingDate = new JABSDateField();
	private final DeliveryTable deliveryTable = new DeliveryTable();
	private final OutscanPanel scanPanel;
	private RouteControl routeControl;
	// the deliveries of the rows, in their order (the table model keeps the rows made of them)
	private ArrayList deliveries = new ArrayList();
	/**
	 * The delivery the scans are booked on. It stays null until a row is picked and accepted by
	 * the scan manager; while it is null, every scan is refused.
	 */
	private ActiveStockDelivery delivery;

	/**
	 * @param mode 1: outscan from storage, 2: outscan per route
	 */
	public OutscanDialog(Frame owner, CleanroomBatch cb, int mode) throws Exception {
		// The bundle is loaded directly because the res field cannot be read before the superclass
		// constructor has run.
		super(owner, ABSResourceBundle.getBundle("TSMatStorage_Res").getString(mode == 2 ? "btnOutscanPerRoute" : "btnOutscanFromStorage"), true);
		this.mode = mode;
		// mode is assigned first, and it picks the scan type: 2 gives 16, anything else gives 15.
		scanPanel = new OutscanPanel(owner, mode == 2 ? 16 : 15);
		scanPanel.setTitle(getTitle());
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});

		srfRoute.setFilterForActive(true);
		// The driving date starts at today.
		dfDrivingDate.setDate(new java.sql.Date(System.currentTimeMillis()));
		ButtonTS btnDeliveries = new ButtonTS();
		btnDeliveries.setText(res.getString("btnDeliveries"));
		btnDeliveries.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionShowDeliveries();
			}
		});
		JPanel routePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		routePanel.add(new JLabel(res.getString("lblRoute")));
		routePanel.add(srfRoute);
		routePanel.add(new JLabel(res.getString("lblDrivingDate")));
		routePanel.add(dfDrivingDate);
		routePanel.add(btnDeliveries);

		deliveryTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					actionDeliverySelected();
				}
			}
		});
		deliveryTable.setPreferredSize(new Dimension(1000, 200));

		JPanel deliveriesPanel = new JPanel(new BorderLayout());
		deliveriesPanel.add(routePanel, BorderLayout.NORTH);
		deliveriesPanel.add(deliveryTable, BorderLayout.CENTER);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(deliveriesPanel, BorderLayout.NORTH);
		getContentPane().add(scanPanel, BorderLayout.CENTER);
		setPreferredSize(new Dimension(1024, 740));
		pack();
		setLocationRelativeTo(owner);
		try {
			// A failure to open the ports is reported, and the dialog is still built.
			scanPanel.openComports();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/** The route control of the route on the driving date, and its deliveries. */
	private void actionShowDeliveries() {
		// Reset first, so a route or date that is missing, or a lookup that finds nothing, leaves
		// no control from an earlier search.
		routeControl = null;
		Route route = (Route) srfRoute.getPersistentObject();
		try {
			if (route != null && dfDrivingDate.getSQLDate() != null) {
				// The driving date goes to the billing manager as the long made by
				// ABSUtil.fromDateToLong.
				routeControl = (RouteControl) ProxyAppServer.getInstance().getBillingMgr().getRouteControlForRouteAndDate(route.getID(),
						ABSUtil.fromDateToLong(dfDrivingDate.getSQLDate()));
			}
			if (routeControl == null) {
				OptionPaneTS.showMessageDialog(this, res.getString("msgNoRouteControl"), getTitle(), JOptionPane.ERROR_MESSAGE);
			}
			// Runs even when no control was found, so the table is emptied instead of showing
			// deliveries of an earlier route.
			refreshDeliveries();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "Error");
		}
	}

	/** Lists the deliveries of the route control again; the delivery chosen stays chosen. */
	private void refreshDeliveries() throws Exception {
		// The ID of the picked delivery is saved before the list is replaced, so its row can be
		// found in the new list. -1 is used when nothing is picked.
		long deliveryID = delivery == null ? -1 : delivery.getID();
		deliveries = routeControl == null ? new ArrayList()
				: ProxyAppServer.getInstance().getScanMgr().getActiveStockDeliveries(routeControl.getID(), mode);
		deliveryTable.populate(deliveries);
		for (int row = 0; row < deliveries.size(); row++) {
			if (((ActiveStockDelivery) deliveries.get(row)).getID() == deliveryID) {
				// Selecting the row fires actionDeliverySelected. That method sees the same ID and
				// only takes the new object, without calling the scan manager again.
				deliveryTable.getTable().setRowSelectionInterval(row, row);
			}
		}
	}

	/** The delivery of the selected row is the one the scanned mats are booked on. */
	private void actionDeliverySelected() {
		int row = deliveryTable.getTable().getSelectedRow();
		// The row index is used as the index into deliveries, so the list and the table rows must
		// keep the same order.
		ActiveStockDelivery selected = row < 0 ? null : (ActiveStockDelivery) deliveries.get(row);
		// Clearing the selection sets delivery to null. Picking the same delivery again only takes
		// the new object; neither case calls the server.
		if (selected == null || (delivery != null && delivery.getID() == selected.getID())) {
			delivery = selected;
			return;
		}
		try {
			// The server is told about the pick before delivery changes here. When it fails,
			// delivery becomes null and scans are refused until another row is picked.
			ProxyAppServer.getInstance().getScanMgr().setActiveStockOutscanDelivery(selected.getID(), mode);
			delivery = selected;
		} catch (Exception e) {
			delivery = null;
			ExceptionHandler.handleWithDialog(e, "Error");
		}
	}

	/** Closes the window when the scan allows it. */
	public boolean actionClose() {
		// The ports are closed before the scan panel is asked. When actionDestroy returns false,
		// the window stays open.
		scanPanel.closeComports();
		if (!scanPanel.actionDestroy()) {
			return false;
		}
		dispose();
		return true;
	}

	/** The deliveries of the route control: stop, customer, product, size, asked and delivered. */
	private class DeliveryTable extends ScreenTableTS {

		private static final long serialVersionUID = 1L;

		DeliveryTable() {
			super(false);
		}

		/**
		 * Each ActiveStockDelivery becomes a row of stop, customer, product, size, asked and
		 * delivered amount.
		 */
		protected IABSTableModel createTableModel() {
			ABSDefaultTableModel model = new ABSDefaultTableModel() {
				protected ArrayList mapObjectToRow(Object obj) {
					ActiveStockDelivery asd = (ActiveStockDelivery) obj;
					ArrayList row = new ArrayList();
					row.add(Integer.valueOf(asd.getStopNumber()));
					row.add(asd.getCustomer() == null ? "" : asd.getCustomer().getNumber() + " | " + asd.getCustomer().getName());
					// The product text is "code | description" in the current language, or the
					// code alone when there is no description for that language.
					DescriptionObject description = asd.getProduct().getDescription(ABSSettings.getCurrentLanguage());
					row.add(asd.getProduct().getCode() + (description == null ? "" : " | " + description.getDescription()));
					row.add(asd.getSizeDefinition().getCode());
					// The asked amount is the line's standard amount plus its variation amount.
					// For example, 10 and 2 give 12.
					row.add(Integer.valueOf(asd.getPackingNoteLine().getStandardAmount() + asd.getPackingNoteLine().getVariationAmount()));
					row.add(Long.valueOf(asd.getQuantityDelivered()));
					return row;
				}
			};
			model.addColumn("STOPNUMBER", res.getString("colStop"), Integer.class, true, "stopNumber");
			model.addColumn("CUSTOMER", res.getString("colCustomer"), String.class, true, "customer");
			model.addColumn("PRODUCT", res.getString("colProduct"), String.class, true, "product");
			model.addColumn("SIZE", res.getString("colSize"), String.class, true, "size");
			model.addColumn("ASKED", res.getString("colAsked"), Integer.class, true, "asked");
			model.addColumn("DELIVERED", res.getString("colDelivered"), Long.class, true, "delivered");
			return model;
		}

		protected TableColumnModel createTableColumnModel() {
			TableColumnModel columns = new DefaultTableColumnModel();
			// One width per column of createTableModel, by position.
			int[] widths = { 60, 300, 300, 80, 100, 100 };
			for (int i = 0; i < widths.length; i++) {
				TableColumn column = new TableColumn(i, widths[i]);
				column.setHeaderValue(tableModel.getColumnName(i));
				columns.addColumn(column);
			}
			return columns;
		}
	}

	/** Scan panel of the outscan: each mat is booked on the delivery chosen. */
	private class OutscanPanel extends JGenericScanPanel {

		private static final long serialVersionUID = 1L;

		private final JScanButton btnClose;

		/**
		 * dialogType is the scan type chosen in the outer constructor, 15 or 16.
		 */
		OutscanPanel(Frame owner, int dialogType) throws Exception {
			super(owner, dialogType);
			btnClose = new JScanButton(KeyEvent.VK_F10, res.getString("btnClose"), new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					OutscanDialog.this.actionClose();
				}
			});
			addToToolBar(btnClose);
		}

		/** A scan refused leaves the window closable. */
		protected void disableBottomToolBar() {
			super.disableBottomToolBar();
			// After the toolbar is disabled, the close button is enabled again, so the window can
			// still be closed.
			btnClose.setEnabled(true);
		}

		public UniqueItemScanInfo getUniqueItemForScan(ScanEvent se) throws Exception {
			// Without a picked delivery, every scan fails here with the message asking the
			// operator to choose one.
			if (delivery == null) {
				throw new ScanException(res.getString("msgChooseDelivery"));
			}
			return super.getUniqueItemForScan(se);
		}

		protected void actionIDCodeScanned(UniqueItemScanInfo uisi) throws Exception {
			// Shows the scanned item's primary ID, product code and, when there is one, its
			// description.
			txtMessageArea.setText(res.getString("msgDeliveredItem") + ": " + uisi.getPrimaryID() + " " + uisi.getProductCode() + " "
					+ (uisi.getProductDescription() == null ? "" : uisi.getProductDescription()));
		}

		/** The mat is booked on the delivery (scan type 15 or 16); the list shows it delivered. */
		protected void processScan() throws Exception {
			super.processScan();
			// The table is read again after the scan so the delivered column shows the mat just
			// booked; the picked row is kept.
			refreshDeliveries();
		}

		protected boolean validateUniqueItem(UniqueItemScanInfo uisi) throws Exception {
			// Only the business unit of the item is checked; any other check of the super class is
			// not called.
			validateCurrentBusinessUnit(uisi);
			return true;
		}

		protected void scanStart() {
		}

		protected void scanEnd() {
		}
	}
}
