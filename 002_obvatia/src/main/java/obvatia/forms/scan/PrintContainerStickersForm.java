package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Printing of container stickers (use case "PrintContainerStickers"): the stickers of a packing
 * note printed in advance, when its notes are printed.
 */
public class PrintContainerStickersForm {

	public static final String DIALOG_CODE = "PrintContainerStickers";

	/**
	 * Prints the container stickers in advance of a packing note under this use case.
	 */
	public static void printContainerStickerInAdvance(boolean askIfNotConfigured, int noOfStickers, long packingNoteID,
			Language language) {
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

			ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			for (int k = 1; k <= noOfStickers; k++) {
				parameters.add(new ReportParam(packingNoteID, k));
			}

			ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, dialogCode, askIfNotConfigured, 0,
					ABSSettings.getWorkstationSettings());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
