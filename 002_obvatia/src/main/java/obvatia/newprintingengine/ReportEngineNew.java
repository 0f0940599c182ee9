/*
 * Holds everything one report job needs and turns it into a flat Properties request for the report
 * server. A caller builds it with the report file name, adds parameters with setParameter, and
 * sets the printer, copies, export folder and file name, and optionally an InvoiceInfo.
 * toRequestProperties then reads all of these in one pass. The print batch is transient, so
 * serialization drops it. The invoice info is Serializable and travels with the report.
 */
package obvatia.newprintingengine;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A report to print, preview or export: the report file (.rpt), its parameters ("{?PARAM_NAME}" ->
 * value), the printer, the number of copies, the folder of a PDF export and the batch it is printed in.
 * For invoices and notes the invoice info tells the report server which document it prints.
 */
public class ReportEngineNew implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The document a report prints: its number, its type and the number of the customer or debtor.
	 */
	public static class InvoiceInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		protected long number;

		protected int type;

		protected long customerNumber;

		/**
		 * The no-argument constructor leaves number, type and customer number at 0. If such an
		 * info is set, toRequestProperties sends each of them as "0".
		 */
		public InvoiceInfo() {
		}

		public InvoiceInfo(long number, int type, long customerNumber) {
			this.number = number;
			this.type = type;
			this.customerNumber = customerNumber;
		}

		public long getNumber() {
			return this.number;
		}

		public int getType() {
			return this.type;
		}

		public long getCustomerNumber() {
			return this.customerNumber;
		}
	}

	protected String reportFileName;

	/**
	 * Putting the same name again replaces its value. A null value is allowed and becomes an empty
	 * string in the request.
	 */
	protected LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

	protected String printerName;

	/**
	 * Defaults to one copy. The setter does no range check, so 0 or a negative count is stored as
	 * given.
	 */
	protected int noOfCopies = 1;

	protected String pdfExportPath;

	protected String fileNameForExport;

	protected String dialogCode;

	/**
	 * Transient: after serialization and deserialization this is null, so the receiving side must
	 * set the batch again.
	 */
	protected transient AbstractPrintBatch printBatch;

	protected InvoiceInfo invoiceInfo;

	public ReportEngineNew(String reportFileName) {
		this.reportFileName = reportFileName;
	}

	public String getReportFileName() {
		return this.reportFileName;
	}

	public void setReportFileName(String reportFileName) {
		this.reportFileName = reportFileName;
	}

	/**
	 * Sets a parameter of the report ("{?PARAM_NAME}") to the value.
	 */
	public void setParameter(String name, String value) {
		this.parameters.put(name, value);
	}

	public Map<String, String> getParameters() {
		// Returns the live map, not a copy. Changes made through it alter what toRequestProperties
		// sends.
		return this.parameters;
	}

	public void clearParameters() {
		this.parameters.clear();
	}

	public String getPrinterName() {
		return this.printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public int getNoOfCopies() {
		return this.noOfCopies;
	}

	public void setNoOfCopies(int noOfCopies) {
		this.noOfCopies = noOfCopies;
	}

	public String getPdfExportPath() {
		return this.pdfExportPath;
	}

	public void setPdfExportPath(String pdfExportPath) {
		this.pdfExportPath = pdfExportPath;
	}

	public String getFileNameForExport() {
		return this.fileNameForExport;
	}

	public void setFileNameForExport(String fileNameForExport) {
		this.fileNameForExport = fileNameForExport;
	}

	public String getDialogCode() {
		return this.dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public AbstractPrintBatch getPrintBatch() {
		return this.printBatch;
	}

	public void setPrintBatch(AbstractPrintBatch printBatch) {
		this.printBatch = printBatch;
	}

	public InvoiceInfo getInvoiceInfo() {
		return this.invoiceInfo;
	}

	public void setInvoiceInfo(InvoiceInfo invoiceInfo) {
		this.invoiceInfo = invoiceInfo;
	}

	/**
	 * The request for the report server: the report, the parameters (names without "{?" and "}"), the
	 * number of the document and the PDF export folder.
	 */
	public Properties toRequestProperties() {
		Properties p = new Properties();
		// A missing report name becomes an empty string, because Properties is a Hashtable and
		// rejects null values.
		p.setProperty("report", this.reportFileName == null ? "" : this.reportFileName);
		for (Iterator<Map.Entry<String, String>> it = this.parameters.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			String name = e.getKey();
			// A name is stripped only when it is wrapped in both "{?" and "}". For example,
			// "{?FROM_DATE}" becomes key param_from_date, and "FROM_DATE" maps to the same key, so
			// whichever is iterated later wins.
			if (name.startsWith("{?") && name.endsWith("}")) {
				name = name.substring(2, name.length() - 1);
			}
			p.setProperty("param_" + name.toLowerCase(), e.getValue() == null ? "" : e.getValue());
		}
		// The three invoice keys are sent together or not at all.
		if (this.invoiceInfo != null) {
			p.setProperty("invoicenumber", String.valueOf(this.invoiceInfo.getNumber()));
			p.setProperty("customernumber", String.valueOf(this.invoiceInfo.getCustomerNumber()));
			p.setProperty("reporttype", String.valueOf(this.invoiceInfo.getType()));
		}
		// When unset, the export folder and the file name are left out entirely instead of being
		// sent empty.
		if (this.pdfExportPath != null) {
			p.setProperty("pdfexportpath", this.pdfExportPath);
		}
		if (this.fileNameForExport != null) {
			p.setProperty("filenameforexport", this.fileNameForExport);
		}
		return p;
	}
}
