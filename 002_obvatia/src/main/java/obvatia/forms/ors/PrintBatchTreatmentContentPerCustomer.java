/*
 * Prints the per-customer content report of one treatment batch as a Runnable. run fills the
 * report with the batch ID and the current language code. It then hands the report to the printing
 * engine under the key TreatmentBatchControl. A null batch prints nothing.
 */
package obvatia.forms.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

/**
 * Prints the content of a treatment batch per customer (report BatchTreatmentContentPerCustomer);
 * run in a thread of its own.
 */
public class PrintBatchTreatmentContentPerCustomer implements Runnable {

	private final TreatmentBatchControlTable parentTable;
	private final CleanroomBatch cleanroomBatch;

	public PrintBatchTreatmentContentPerCustomer(TreatmentBatchControlTable parentTable, CleanroomBatch cleanroomBatch) {
		this.parentTable = parentTable;
		this.cleanroomBatch = cleanroomBatch;
	}

	public void run() {
		if (cleanroomBatch == null) {
			return;
		}
		try {
			ReportEngineNew ren = new ReportEngineNew("BatchTreatmentContentPerCustomer.rpt");
			ren.setParameter("{?PARAM_CLEANROOMBATCH_ID}", String.valueOf(cleanroomBatch.getID()));
			ren.setParameter("{?PARAM_LANGUAGECODE}", ABSSettings.getCurrentLanguage().getCode());
			PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "TreatmentBatchControl", true, 0, ABSSettings.getWorkstationSettings());
		} catch (Exception e) {
			// Failures are only logged, since no caller waits on the job to show them.
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}
}
