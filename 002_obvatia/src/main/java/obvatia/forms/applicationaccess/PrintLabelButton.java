/*
 * Button holding a label type and an optional label printer. openDialog looks up the label layout
 * for the item's customer, the current plant and the type, then opens the print preview with them.
 */
package obvatia.forms.applicationaccess;

import java.awt.Frame;

import javax.swing.SwingUtilities;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.scan.UniqueItem;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.button.JABSButton;
import obvatia.util.ExceptionHandler;

/**
 * Button that prints the code label (type 1) or name label (type 2) of a unique item on the label
 * printer set for it, through the label preview.
 */
public class PrintLabelButton extends JABSButton {

	private static final long serialVersionUID = 1L;

	private final int labelType;
	/**
	 * Null until setLabelPrinter is called, and passed to the preview as it stands.
	 */
	private LabelPrinter labelPrinter;

	public PrintLabelButton(int labelType) {
		super();
		this.labelType = labelType;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	/** Opens the label preview for the item with the layout configured for its customer. */
	public void openDialog(UniqueItem uniqueItem, int quantity) {
		try {
			// An item without a customer is looked up with customer ID -1.
			long customerID = uniqueItem.getCustomer() == null ? -1 : uniqueItem.getCustomer().getID();
			LabelLayout layout = ProxyAppServer.getInstance().getScanMgr().getConfiguredLabelLayout(customerID,
					ABSSettings.getCurrentBusinessUnit().getPlant().getID(), labelType);
			// The owner is the frame that contains this button, or null if the button sits in
			// none.
			new PrintLabelPreviewDialog((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this), uniqueItem, labelType, labelPrinter, layout, quantity, true);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
