/*
 * Says how a form is printed: whether to show a preview first, the shared Printer, the printer
 * configured per workstation, and the number of copies.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class FormPrintConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public FormPrintConfiguration() {
		super();
	}

	public FormPrintConfiguration(long id) {
		this();
		setID(id);
	}

	private boolean preview;
	private Printer printer;
	private PrinterPerWorkstation localPrinter;
	/**
	 * Starts at 0 and is not checked. Both printer references may be set at once, and this class
	 * does not choose between them.
	 */
	private int numberOfCopies;

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public Printer getPrinter() {
		return printer;
	}

	public void setPrinter(Printer printer) {
		this.printer = printer;
	}

	public PrinterPerWorkstation getLocalPrinter() {
		return localPrinter;
	}

	public void setLocalPrinter(PrinterPerWorkstation localPrinter) {
		this.localPrinter = localPrinter;
	}

	public int getNumberOfCopies() {
		return numberOfCopies;
	}

	public void setNumberOfCopies(int numberOfCopies) {
		this.numberOfCopies = numberOfCopies;
	}

}
