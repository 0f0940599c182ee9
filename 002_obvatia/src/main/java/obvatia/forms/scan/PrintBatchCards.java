/*
 * Prints the batch card of one cleanroom batch with the CleanroomBatchCard report, given the batch
 * ID and the user's language code. It goes through the print configuration stored under the code
 * CleanroomBatch, with this workstation's settings. It implements Runnable so it can run on a
 * thread of its own, and any failure is shown in a dialog over the parent component.
 */
package obvatia.forms.scan;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.Component;

/**
 * Prints the batch card of a treatment (cleanroom) batch closed at the inscan (report
 * CleanroomBatchCard, on the printer configured for the cleanroom batch screens); run in a
 * thread of its own.
 */
public class PrintBatchCards implements Runnable {

	/** The window the batch was closed in; print errors are shown over it. */
	private final Component parent;

	private final CleanroomBatch batch;

	public PrintBatchCards(Component parent, CleanroomBatch batch) {
		this.parent = parent;
		this.batch = batch;
	}

	public void run() {
		try {
			ReportEngineNew ren = new ReportEngineNew("CleanroomBatchCard.rpt");
			ren.setParameter("{?PARAM_CLEANROOMBATCH_ID}", String.valueOf(batch.getID()));
			ren.setParameter("{?PARAM_LANGUAGECODE}", ABSSettings.getCurrentLanguage().getCode());
			PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "CleanroomBatch", true, 0, ABSSettings.getWorkstationSettings());
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, e.getMessage(), parent);
		}
	}
}
