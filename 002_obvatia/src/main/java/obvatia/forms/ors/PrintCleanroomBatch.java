/*
 * Fills the batch card report with the batch ID and the current language code and sends it to the
 * printing engine under the key CleanroomBatch.
 */
package obvatia.forms.ors;

import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

/**
 * Prints the batch card of a cleanroom batch (report CleanroomBatchCard) on the printer configured
 * for the cleanroom batch screens; run in a thread of its own.
 */
public class PrintCleanroomBatch implements Runnable {

	private final DTOCleanroomBatch cleanroomBatchDto;

	public PrintCleanroomBatch(DTOCleanroomBatch cleanroomBatchDto) {
		this.cleanroomBatchDto = cleanroomBatchDto;
	}

	public void run() {
		try {
			ReportEngineNew ren = new ReportEngineNew("CleanroomBatchCard.rpt");
			// A null DTO throws here, inside the try, so that failure also ends only in the log.
			ren.setParameter("{?PARAM_CLEANROOMBATCH_ID}", String.valueOf(cleanroomBatchDto.getID()));
			ren.setParameter("{?PARAM_LANGUAGECODE}", ABSSettings.getCurrentLanguage().getCode());
			PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "CleanroomBatch", true, 0, ABSSettings.getWorkstationSettings());
		} catch (Exception e) {
			// Errors are only logged, because the caller has already moved on.
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}
}
