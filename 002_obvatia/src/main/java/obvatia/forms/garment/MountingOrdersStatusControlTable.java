/*
 * Loads the work orders of origin 10 and 11 for one route status control, shows a row for each,
 * and prints a report for one of the two kinds. getCollection calls the garment manager once per
 * kind for the order IDs and then once per ID for each order. The two print buttons pick the rows
 * of their kind, and the static report method stores a parameter row per order on the server and
 * prints with the run ID it gets back. The resource bundle is loaded lazily because the model and
 * buttons use it during construction.
 */
package obvatia.forms.garment;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WorkOrder;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The mounting orders (work orders of origin 10) and dismounting orders (origin 11) of a route status
 * control, with the printing of their reports.
 */
public class MountingOrdersStatusControlTable extends JABSTablePanel {

	public static final String DIALOG_CODE = "MountingOrdersStatusControl";

	/**
	 * Work order origins compared with WorkOrder.getOrigin, both when loading rows and when
	 * picking rows to print.
	 */
	private static final int TYPE_MOUNTING = 10;
	private static final int TYPE_DISMOUNTING = 11;

	private ABSResourceBundle res;
	private RouteControl routeControl;

	private JABSButton btnPrintMounting;
	private JABSButton btnPrintDismounting;

	public MountingOrdersStatusControlTable() {
		super(false, BTN_PRINT | BTN_REFRESH);
		setTitle(getRes().getString("titleMountingOrders"));
		setDelFromDatabase(false);
	}

	private ABSResourceBundle getRes() {
		// Loaded on first use, so it also works when called before the constructor body runs; with
		// no initializer, the field keeps a bundle set that early.
		if (res == null) {
			res = ABSResourceBundle.getBundle("MountingOrdersStatusControl_Res");
		}
		return res;
	}

	/**
	 * The route status control whose orders are shown; the rows are loaded.
	 */
	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
		// setting the route control reloads the rows at once; the criteria are empty because
		// getCollection does not read them.
		populate(new SelectionCriteria());
	}

	/**
	 * The mounting and dismounting orders of the route status control.
	 */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		ArrayList result = new ArrayList();
		if (routeControl == null) {
			return result;
		}
		ArrayList routeControlIDs = new ArrayList();
		// Passed as a one-element list because the manager takes a list of route control IDs.
		routeControlIDs.add(Long.valueOf(routeControl.getID()));
		int[] types = { TYPE_MOUNTING, TYPE_DISMOUNTING };
		for (int i = 0; i < types.length; i++) {
			ArrayList ids = ProxyAppServer.getInstance().getGarmentMgr().getAllOrdersToPrintForRouteStatusControls(routeControlIDs, types[i]);
			if (ids == null) {
				continue;
			}
			for (int j = 0; j < ids.size(); j++) {
				// One server call per order: 3 mounting and 2 dismounting IDs make 2 ID calls and
				// 5 order calls. Mounting orders come first in the result, and IDs with no order
				// are skipped.
				WorkOrder wo = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(((Number) ids.get(j)).longValue());
				if (wo != null) {
					result.add(wo);
				}
			}
		}
		return result;
	}

	protected IABSTableModel initTableModel() {
		return new MountingOrdersTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected ArrayList getButtonsToolBarSpecial() {
		ArrayList buttons = new ArrayList();
		btnPrintMounting = new JABSButton(true);
		btnPrintMounting.setText(getRes().getString("btnPrintMountingOrders"));
		btnPrintMounting.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printgrid.gif"));
		btnPrintMounting.addActionListener(e -> actionPrintSelected(false));
		buttons.add(btnPrintMounting);
		btnPrintDismounting = new JABSButton(true);
		btnPrintDismounting.setText(getRes().getString("btnPrintDismountingOrders"));
		btnPrintDismounting.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printgrid.gif"));
		btnPrintDismounting.addActionListener(e -> actionPrintSelected(true));
		buttons.add(btnPrintDismounting);
		return buttons;
	}

	/**
	 * Prints the report of the selected orders of the kind (all of that kind when none is selected).
	 */
	private void actionPrintSelected(boolean dismounting) {
		int type = dismounting ? TYPE_DISMOUNTING : TYPE_MOUNTING;
		// Each selected view row is mapped to its model row, so sorting the table does not print
		// the wrong order.
		int[] rows = table.getSelectedRows();
		ArrayList ids = new ArrayList();
		if (rows.length == 0) {
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				WorkOrder wo = (WorkOrder) tableModel.getObjectAt(i);
				// With nothing selected, every row of the kind is printed.
				if (wo.getOrigin() == type) {
					ids.add(Long.valueOf(wo.getID()));
				}
			}
		} else {
			for (int i = 0; i < rows.length; i++) {
				WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(rows[i]));
				// Selected rows of the other kind are skipped, so selecting 2 mounting and 1
				// dismounting order and printing dismounting prints 1. When nothing of the kind is
				// selected the list is empty and nothing prints.
				if (wo != null && wo.getOrigin() == type) {
					ids.add(Long.valueOf(wo.getID()));
				}
			}
		}
		actionPrintMountingDismountingOrderReport(ids, dismounting);
	}

	/**
	 * Prints the mounting (or dismounting) order report of the work orders, one report parameter row
	 * per order, as the print configuration of the screen says.
	 */
	public static void actionPrintMountingDismountingOrderReport(ArrayList workOrderIds, boolean dismounting) {
		if (workOrderIds == null || workOrderIds.isEmpty()) {
			return;
		}
		try {
			ReportEngineNew ren = new ReportEngineNew(dismounting ? "DismountingOrder.rpt" : "MountingOrder.rpt");
			Language language = null;
			// The user's language is used when descriptions are translated, the plant's language
			// otherwise. It is then reloaded by ID to get its code for the report.
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
			ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

			ArrayList parameters = new ArrayList();
			for (int i = 0; i < workOrderIds.size(); i++) {
				parameters.add(new ReportParam(((Number) workOrderIds.get(i)).longValue()));
			}
			// The orders go to the report through stored parameter rows rather than a long
			// parameter string; the run ID returned is what links the report to them.
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			Workstation ws = ABSSettings.getWorkstationSettings();
			// The printer and copies come from the print configuration stored for this screen
			// under DIALOG_CODE.
			PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, DIALOG_CODE, true,
					ren.getNoOfCopies(), ws);
		} catch (Exception ex) {
			// Any failure, from loading the language to printing, is passed to ExceptionHandler,
			// and nothing is printed.
			ExceptionHandler.handle(ex);
		}
	}

	/**
	 * A work order per row: number, kind, customer, distribution point, status, expected and actual
	 * mounting date.
	 */
	private class MountingOrdersTableModel extends ABSPOTableModel {

		/**
		 * The index of each key is the column index used by getColumnClass and getValueAt.
		 */
		private final String[] columnKeys = { "colWorkOrderNumber", "colOrderKind", "colCustomerNumber", "colCustomerName",
				"colDistributionPoint", "colStatus", "colExpectedMountingDate", "colMountingDate" };

		public int getColumnCount() {
			return columnKeys.length;
		}

		@Override
		public String getColumnName(int column) {
			return getRes().getString(columnKeys[column]);
		}

		@Override
		public Class getColumnClass(int column) {
			switch (column) {
				case 0:
				case 2:
					// Number columns are typed Long and date columns Date, so they sort as numbers
					// and dates rather than as text.
					return Long.class;
				case 6:
				case 7:
					return Date.class;
				default:
					return String.class;
			}
		}

		public Object getValueAt(int row, int column) {
			WorkOrder wo = (WorkOrder) getObjectAt(row);
			if (wo == null) {
				return null;
			}
			switch (column) {
				case 0:
					return Long.valueOf(wo.getWorkOrderNumber());
				case 1:
					// Any origin other than 11 is shown as mounting.
					return getRes().getString(wo.getOrigin() == TYPE_DISMOUNTING ? "lblDismounting" : "lblMounting");
				case 2:
					return wo.getCustomer() == null ? null : Long.valueOf(wo.getCustomer().getNumber());
				case 3:
					return wo.getCustomer() == null ? null : wo.getCustomer().getName();
				case 4:
					return wo.getDistributionPoint() == null ? null : wo.getDistributionPoint().getDescription();
				case 5:
					if (wo.getStatus() == null) {
						return null;
					}
					obvatia.bl.DescriptionObject d = wo.getStatus().getDescription(ABSSettings.getCurrentLanguage());
					// The status text is in the user's language when a description exists for it,
					// and the status's own description otherwise.
					return d != null ? d.getDescription() : wo.getStatus().getDescription();
				case 6:
					return wo.getExpectedMountingDate();
				case 7:
					return wo.getMountingDate();
				default:
					return null;
			}
		}
	}
}
