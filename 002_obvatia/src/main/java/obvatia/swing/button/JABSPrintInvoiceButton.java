/*
 * Standard Print invoice button, labelled from key btnPrintInvoice and showing the Print.gif icon.
 */
package obvatia.swing.button;

/**
 * Standard Print invoice button.
 */
public class JABSPrintInvoiceButton extends JABSButton {

	public JABSPrintInvoiceButton() {
		this(false);
	}

	public JABSPrintInvoiceButton(boolean withinToolBar) {
		super(withinToolBar, "btnPrintInvoice", "Print.gif");
	}
}
