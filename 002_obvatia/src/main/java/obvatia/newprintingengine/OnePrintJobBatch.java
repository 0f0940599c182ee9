/*
 * Batch for printReportsInOnePrintJob, which joins the pages of all its reports into one job.
 * printerName, when set, takes the place of the first report's printer. The no-argument
 * constructor leaves both fields null.
 */
package obvatia.newprintingengine;

/**
 * Batch whose reports are sent to the printer as one print job: to the batch's printer (none: the
 * printer of its first report).
 */
public class OnePrintJobBatch extends AbstractPrintBatch {

	protected String printerName;

	protected String dialogCode;

	public OnePrintJobBatch() {
	}

	public OnePrintJobBatch(String printerName, String dialogCode) {
		this.printerName = printerName;
		this.dialogCode = dialogCode;
	}

	public String getPrinterName() {
		return this.printerName;
	}

	public String getDialogCode() {
		return this.dialogCode;
	}
}
