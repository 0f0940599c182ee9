/*
 * Prints advance container stickers for the selected rows of a batch delivery note table.
 * printContainerSticker asks for the number of stickers, loads the language, and goes through the
 * selected rows once per distribution point. For each one, print looks up the route stop number,
 * stores one report parameter row per sticker on the server, and sends the
 * ContainerStickersInAdvance report with the resulting run ID. Any failure stops the remaining
 * rows and is reported once.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.DeliveryScan;
import obvatia.forms.delivery.SelectContainerStickerReportDlg;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Prints the container stickers in advance for the distribution points of the delivery scans
 * selected in a batch delivery note table.
 */
public class ContainerStickerUtil {

	/**
	 * Holds only static methods and is never instantiated.
	 */
	private ContainerStickerUtil() {
	}

	/**
	 * Asks how many stickers each distribution point gets and prints them.
	 *
	 * @param customerOfSettings the customer of the settings is printed (the table is limited to
	 *            it) instead of the customer of each scan
	 */
	public static void printContainerSticker(JABSTablePanel table, Frame frame, ContainerStickerSettings settings,
			boolean customerOfSettings, IABSTableModel model, int[] selectedRows) {
		// Nothing is selected, so no dialog is shown.
		if (selectedRows == null || selectedRows.length == 0) {
			return;
		}
		SelectContainerStickerReportDlg dlg = new SelectContainerStickerReportDlg(frame, 1);
		dlg.setVisible(true);
		// 3: the dialog was cancelled
		if (dlg.getSelectedAction() == 3 || dlg.getSelectedNoOfColi() < 1) {
			return;
		}
		int noOfStickers = dlg.getSelectedNoOfColi();
		try {
			// The user's language is used when it translates descriptions; otherwise the plant's
			// language is used. It is then reloaded from the server by its ID.
			Language language = ABSSettings.getCurrentLanguage().isTranslateDescription() ? ABSSettings.getCurrentLanguage()
					: ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

			// one set of stickers per distribution point
			HashSet<Long> done = new HashSet<Long>();
			// Selected rows are view indexes and are converted to model rows before the scan is
			// read.
			for (int i = 0; i < selectedRows.length; i++) {
				DeliveryScan ds = (DeliveryScan) model.getObjectAt(table.getTable().convertViewRowToModelRow(selectedRows[i]));
				// done.add returns false for an ID already seen, so only the first selected scan
				// of each distribution point is printed. For example, rows with points 7, 7 and 9
				// give two print runs. Scans with no distribution point are skipped.
				if (ds == null || ds.getDistributionPointLink() == null || !done.add(Long.valueOf(ds.getDistributionPointLink().getID()))) {
					continue;
				}
				long distributionPointID = ds.getDistributionPointLink().getID();
				long deliveryPointID = ds.getDeliveryPointLink() != null ? ds.getDeliveryPointLink().getID() : -1;
				Route route = ds.getRouteControl() != null ? ds.getRouteControl().getRoute() : null;
				// The settings' customer replaces the scan's customer only when customerOfSettings
				// is set and the settings actually hold one.
				long customerID = (customerOfSettings && settings.getCustomer() != null) ? settings.getCustomer().getID()
						: ds.getCustomerLink().getID();
				// The calculated planned date wins over the planned date when it is present.
				Date deliveryDate = ds.getCalculatedPlannedDeliveryDate() != null ? ds.getCalculatedPlannedDeliveryDate()
						: ds.getPlannedDeliveryDate();
				print(language, route != null ? route.getID() : -1, distributionPointID, deliveryPointID, customerID, deliveryDate,
						noOfStickers);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	private static void print(Language language, long routeID, long distributionPointID, long deliveryPointID, long customerID,
			Date deliveryDate, int noOfStickers) throws Exception {
		// The stop number stays 0 when there is no route (ID -1) or when no route stop matches the
		// customer, route and delivery point.
		int stopNr = 0;
		if (routeID > 0) {
			obvatia.bl.delivery.RouteStop rs = ProxyAppServer.getInstance().getDeliveryMgr().getRouteStopForCustRouteDelPoint(customerID,
					routeID, deliveryPointID);
			if (rs != null) {
				stopNr = rs.getStopNumber();
			}
		}
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		// One parameter row per sticker, numbered 1 to noOfStickers under the distribution point
		// ID; for 3 stickers, the rows are (point, 1), (point, 2) and (point, 3).
		for (int k = 1; k <= noOfStickers; k++) {
			ReportParam rp = new ReportParam(distributionPointID, k);
			rp.setNumber1Value(routeID);
			rp.setNumber4Value(deliveryPointID);
			rp.setStringValue2(language.getCode());
			parameters.add(rp);
		}
		ReportEngineNew ren = new ReportEngineNew("ContainerStickersInAdvance.rpt");
		// With no delivery date, the application's maximum date is sent instead.
		ren.setParameter("{?PARAM_DELIVERYDATE}", String.valueOf(deliveryDate != null ? deliveryDate : ABSUtil.getABSMaxDate()));
		ren.setParameter("{?PARAM_STOP_NUMBER}", String.valueOf(stopNr));
		ren.setParameter("{?PARAM_PLANT_NAME}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
		String phone = ABSSettings.getCurrentBusinessUnit().getPlant().getPhoneNo();
		ren.setParameter("{?PARAM_PLANT_PHONE_NO}", phone == null ? "" : phone);
		ren.setParameter("{?PARAM_BUSINESSUNIT_DESC}", ABSSettings.getCurrentBusinessUnit().getDescription());
		ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
		// The rows are stored on the server first, because the report reads them back through the
		// run ID passed in its last parameter.
		long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		PrintingEngineManager.getInstance().print(ren);
	}
}
