/*
 * Runnable meant for a worker thread: run walks the notes in list order and prints each through
 * one PrintDeliveryNoteReport in PRINT mode, with the dialog code as the print setup.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ExceptionHandler;

import java.util.List;

/**
 * Prints the delivery notes one after the other (away from the Swing thread), with the print
 * configuration of the dialog; a note that fails is reported and the others are still printed.
 */
public class PrintMultipleDeliveryNotesRunnable implements Runnable {

	private List<PackingNote> packingNotes;
	private String dialogCode;

	public PrintMultipleDeliveryNotesRunnable(List<PackingNote> packingNotes, String dialogCode) {
		this.packingNotes = packingNotes;
		this.dialogCode = dialogCode;
	}

	public void run() {
		// A null list prints nothing.
		if (packingNotes == null) {
			return;
		}
		PrintDeliveryNoteReport report = new PrintDeliveryNoteReport(dialogCode, PrintDeliveryNoteReport.PRINT);
		for (PackingNote pn : packingNotes) {
			try {
				// A new ReportEngineNew on deliveryNoteRPT is built for every note, while the
				// report object is reused.
				report.printDeliveryNote(new ReportEngineNew(PrintDeliveryNoteReport.deliveryNoteRPT), pn);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
	}
}
