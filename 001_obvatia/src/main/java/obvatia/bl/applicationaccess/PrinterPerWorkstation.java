/*
 * A persistent record found by ID that keeps only a printer name, as a plain string rather than a
 * link to a Printer.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class PrinterPerWorkstation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public PrinterPerWorkstation() {
		super();
	}

	public PrinterPerWorkstation(long id) {
		this();
		setID(id);
	}

	private String printerName;

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

}
