/*
 * Prints one cleanroom sticker per unique item with the CleanroomSticker report. printStickers
 * stores one report parameter row per item ID on the server and passes the run ID, the language,
 * the business unit and the batch number to the report. printStickersWithinThread does the same on
 * a new daemon thread, so the caller returns at once.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Prints the cleanroom stickers of the items outscanned (one sticker per item, with the cleanroom
 * batch number), on a thread of its own so scanning goes on while they print.
 */
public class PrintCleanRoomSticker {

	/**
	 * Prints the stickers of the items in the background.
	 */
	public void printStickersWithinThread(final ArrayList<UniqueItemScanInfo> items, final String cleanroomBatchNumber) {
		Thread t = new Thread("PrintCleanRoomSticker") {
			public void run() {
				printStickers(items, cleanroomBatchNumber);
			}
		};
		// As a daemon thread it does not keep the application running when the application exits.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Prints the stickers of the items: one report parameter row per unique item.
	 */
	public void printStickers(ArrayList<UniqueItemScanInfo> items, String cleanroomBatchNumber) {
		try {
			Language language;
			// The user's language is used when it translates descriptions, otherwise the plant
			// language of the current business unit.
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			// the language is read again so that its code is filled in
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

			ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			for (UniqueItemScanInfo uisi : items) {
				parameters.add(new ReportParam(uisi.getId()));
			}
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

			ReportEngineNew ren = new ReportEngineNew("CleanroomSticker.rpt");
			ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
			ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
			// A null batch number is passed as an empty string, so the parameter is always set.
			ren.setParameter("{?PARAM_CLEANROOMBATCHNUMBER}", cleanroomBatchNumber != null ? cleanroomBatchNumber : "");
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			PrintingEngineManager.getInstance().print(ren);
		} catch (Exception e) {
			// Failures go to the general handler; on the background thread they are not passed
			// back to the caller.
			ExceptionHandler.handle(e);
		}
	}
}
