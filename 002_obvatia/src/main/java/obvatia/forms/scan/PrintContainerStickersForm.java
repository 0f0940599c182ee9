/*
 * Prints container stickers in advance for a packing note with ContainerStickersInAdvance.rpt,
 * without a dialog. The packing note is loaded from the server. One report parameter row per
 * sticker carries its distribution point, route, delivery point and the language code. Plant,
 * business unit, stop and delivery date go to the report as parameters before it is printed
 * through the print configuration of the use case code given.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Printing of container stickers (use case "PrintContainerStickers"): the stickers of a packing
 * note's distribution point printed in advance, when its notes are printed.
 */
public class PrintContainerStickersForm {

	public static final String DIALOG_CODE = "PrintContainerStickers";

	/**
	 * Prints the container stickers in advance of a packing note under this use case.
	 */
	public static void printContainerStickerInAdvance(boolean askIfNotConfigured, int noOfStickers, long packingNoteID,
			Language language) {
		// Uses the configuration stored under DIALOG_CODE.
		printContainerStickerInAdvance(askIfNotConfigured, noOfStickers, packingNoteID, language, DIALOG_CODE);
	}

	/**
	 * Prints noOfStickers container stickers in advance of a packing note, one report parameter
	 * row per sticker numbered 1 to n, as the print configuration of the given use case says.
	 */
	public static void printContainerStickerInAdvance(boolean askIfNotConfigured, int noOfStickers, long packingNoteID,
			Language language, String dialogCode) {
		try {
			ReportEngineNew ren = new ReportEngineNew("ContainerStickersInAdvance.rpt");

			// the report is keyed as its other callers key it: the note's distribution point, route and delivery point
			PackingNote pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(packingNoteID);
			ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			// For example, 2 stickers for a note whose distribution point has ID 7 give rows
			// numbered 1 and 2, both keyed on 7.
			for (int k = 1; k <= noOfStickers; k++) {
				// A missing distribution point, route or delivery point is written as -1.
				ReportParam rp = new ReportParam(pn.getDistributionPoint() != null ? pn.getDistributionPoint().getID() : -1, k);
				rp.setNumber1Value(pn.getRoute() != null ? pn.getRoute().getID() : -1);
				rp.setNumber4Value(pn.getDeliveryPoint() != null ? pn.getDeliveryPoint().getID() : -1);
				rp.setStringValue2(language.getCode());
				parameters.add(rp);
			}

			// A note without a delivery date is given the maximum date of ABSUtil.
			ren.setParameter("{?PARAM_DELIVERYDATE}", String.valueOf(pn.getDeliveryDate() != null ? pn.getDeliveryDate() : ABSUtil.getABSMaxDate()));
			ren.setParameter("{?PARAM_STOP_NUMBER}", String.valueOf(pn.getStopNumber()));
			ren.setParameter("{?PARAM_PLANT_NAME}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
			String phone = ABSSettings.getCurrentBusinessUnit().getPlant().getPhoneNo();
			ren.setParameter("{?PARAM_PLANT_PHONE_NO}", phone == null ? "" : phone);
			ren.setParameter("{?PARAM_BUSINESSUNIT_DESC}", ABSSettings.getCurrentBusinessUnit().getDescription());
			ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
			// The run ID exists only after the rows are stored, so the run parameter is set last.
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, dialogCode, askIfNotConfigured, 0,
					ABSSettings.getWorkstationSettings());
		} catch (Exception e) {
			// A failure at any step, such as a null language, is passed to the handler and nothing
			// is sent to print.
			ExceptionHandler.handle(e);
		}
	}
}
