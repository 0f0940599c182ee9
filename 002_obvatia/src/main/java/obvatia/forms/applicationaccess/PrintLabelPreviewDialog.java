/*
 * Builds a print-queue entry for the labels of one item, either at once or after a modal preview.
 * The three public constructors fix the kind of item (unique item, work order line or wearer
 * employment) and all pass to the private constructor, which stores the printer, layout, label
 * type and invoicing business unit in final fields. With show false that constructor calls print
 * directly and never builds the window. Otherwise jbInit lays out the fixed values and an editable
 * quantity, and setVisible blocks until Print or Cancel disposes the dialog. print copies the
 * item's product, size, customer and finishing method into a PrintQueue record and creates it on
 * the server.
 */
package obvatia.forms.applicationaccess;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.Timestamp;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSNumberTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * Preview of a code label (type 1) or name label (type 2) of a unique item, a work order line or a
 * wearer employment: the layout, the printer and the number of labels, which the user may change.
 * Print puts the labels in the print queue of the server, which prints them on the label printer.
 * Without the preview the labels go to the queue at once.
 */
public class PrintLabelPreviewDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the titles, captions and button texts that jbInit looks up by key.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("GenerateLabels_Res");

	private final PersistentObject item;
	private final int labelType;
	private final LabelPrinter labelPrinter;
	private final LabelLayout labelLayout;
	private final BusinessUnit invoiceBU;
	private JABSNumberTextField txtQuantity;

	/**
	 * Only this constructor takes the show flag. The other two always show the preview.
	 */
	public PrintLabelPreviewDialog(Frame parent, UniqueItem uniqueItem, int labelType, LabelPrinter labelPrinter, LabelLayout labelLayout, int quantity, boolean show) {
		this(parent, (PersistentObject) uniqueItem, labelType, labelPrinter, labelLayout, quantity, show, null);
	}

	/**
	 * Only the wearer-employment constructor passes an invoicing business unit, so entries queued
	 * from here carry a null one.
	 */
	public PrintLabelPreviewDialog(Frame parent, WorkOrderLine workOrderLine, int labelType, LabelPrinter labelPrinter, LabelLayout labelLayout, int quantity) {
		this(parent, workOrderLine, labelType, labelPrinter, labelLayout, quantity, true, null);
	}

	public PrintLabelPreviewDialog(Frame parent, WearerEmployment wearerEmployment, int labelType, LabelPrinter labelPrinter, LabelLayout labelLayout, int quantity, BusinessUnit invoiceBU) {
		this(parent, wearerEmployment, labelType, labelPrinter, labelLayout, quantity, true, invoiceBU);
	}

	private PrintLabelPreviewDialog(Frame parent, PersistentObject item, int labelType, LabelPrinter labelPrinter, LabelLayout labelLayout, int quantity, boolean show, BusinessUnit invoiceBU) {
		// Modal, so the setVisible call at the end does not return until Print or Cancel has
		// disposed the dialog.
		super(parent, true);
		this.item = item;
		this.labelType = labelType;
		this.labelPrinter = labelPrinter;
		this.labelLayout = labelLayout;
		this.invoiceBU = invoiceBU;
		// On this path no components are built and txtQuantity stays null, so print must take the
		// quantity from the argument.
		if (!show) {
			print(quantity);
			return;
		}
		// pack sizes the window to the components, so it must follow jbInit. Centring must follow
		// pack, because it uses the packed size.
		jbInit(quantity);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	private void jbInit(int quantity) {
		// Any label type other than 2 gets the code-label title.
		setTitle(res.getString(labelType == 2 ? "titlePrintNameLabel" : "titlePrintCodeLabel"));
		ABSGridBagPanel panel = new ABSGridBagPanel();
		// Each row places the caption in column 1 on the current line. The value call then
		// post-increments line, so caption and value share one row before the next row starts.
		int line = 1;
		panel.addComponent(new JLabel(res.getString("lblLabelLayout")), line, 1);
		// With no layout the value cell is an empty label.
		panel.addComponent(new JLabel(labelLayout == null ? "" : labelLayout.getCode() + " " + labelLayout.getDescription()), line++, 2);
		panel.addComponent(new JLabel(res.getString("lblLabelPrinter")), line, 1);
		panel.addComponent(new JLabel(labelPrinter == null ? "" : labelPrinter.getCode()), line++, 2);
		panel.addComponent(new JLabel(res.getString("lblLabelFor")), line, 1);
		panel.addComponent(new JLabel(describeItem()), line++, 2);
		panel.addComponent(new JLabel(res.getString("lblNumberOfLabels")), line, 1);
		// Starts with the quantity the caller proposed, in a field 4 columns wide.
		txtQuantity = new JABSNumberTextField(quantity, 4);
		panel.addComponent(txtQuantity, line++, 2);

		JButton btnPrint = new JButton(res.getString("btnPrint"));
		btnPrint.addActionListener(e -> {
			// A quantity of zero or less makes print return without queuing anything, and the
			// dialog still closes.
			print((int) txtQuantity.getValue());
			dispose();
		});
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnPrint);
		buttons.add(btnCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter anywhere in the dialog acts as Print.
		getRootPane().setDefaultButton(btnPrint);
	}

	/**
	 * Builds the text for the "label for" row. A unique item gives its primary ID plus the product
	 * description when there is a product. A work order line gives product and size descriptions,
	 * each only when present. A wearer employment gives the wearer's full name. Anything else, or
	 * an employment without a wearer, gives an empty string.
	 */
	private String describeItem() {
		if (item instanceof UniqueItem) {
			UniqueItem ui = (UniqueItem) item;
			return ui.getPrimaryID() + (ui.getProduct() == null ? "" : " " + ui.getProduct().getDescription());
		}
		if (item instanceof WorkOrderLine) {
			WorkOrderLine wol = (WorkOrderLine) item;
			return (wol.getProduct() == null ? "" : wol.getProduct().getDescription()) + (wol.getSizeDefinition() == null ? "" : " " + wol.getSizeDefinition().getDescription());
		}
		if (item instanceof WearerEmployment && ((WearerEmployment) item).getWearer() != null) {
			return ((WearerEmployment) item).getWearer().getFullName();
		}
		return "";
	}

	/** Puts the labels of the item in the print queue of the server. */
	private void print(int quantity) {
		// Zero or negative quantity: no record, no server call and no message.
		if (quantity <= 0) {
			return;
		}
		PrintQueue pq = new PrintQueue();
		pq.setLabelPrinter(labelPrinter);
		pq.setLabelLayout(labelLayout);
		pq.setLabelType(labelType);
		pq.setQuantity(quantity);
		// The creation time comes from the client's clock.
		pq.setCreationDate(new Timestamp(System.currentTimeMillis()));
		// The business unit of the current session and this workstation's station number are
		// recorded along with the labels.
		pq.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
		pq.setInvoicedBusinessUnit(invoiceBU);
		pq.setStationNumber(MainFrame.getStationNumber());
		// Which fields are filled depends on the kind of item. A unique item also references
		// itself. A work order line takes customer and wearer employment from its work order, and
		// only when it has one. A wearer employment sets only itself, with no product or size.
		if (item instanceof UniqueItem) {
			UniqueItem ui = (UniqueItem) item;
			pq.setUniqueItem(ui);
			pq.setProduct(ui.getProduct());
			pq.setSizeDefinition(ui.getSizeDefinition());
			pq.setCustomer(ui.getCustomer());
			pq.setFinishingMethod(ui.getFinishingMethod());
		} else if (item instanceof WorkOrderLine) {
			WorkOrderLine wol = (WorkOrderLine) item;
			pq.setProduct(wol.getProduct());
			pq.setSizeDefinition(wol.getSizeDefinition());
			pq.setFinishingMethod(wol.getFinishingMethod());
			if (wol.getWorkOrder() != null) {
				pq.setCustomer(wol.getWorkOrder().getCustomer());
				pq.setWearerEmployment(wol.getWorkOrder().getWearerEmployment());
			}
		} else if (item instanceof WearerEmployment) {
			pq.setWearerEmployment((WearerEmployment) item);
		}
		// A server failure is reported through ExceptionHandler and not rethrown. The Print button
		// therefore still disposes the dialog after a failed queue.
		try {
			ProxyAppServer.getInstance().getApplicationAccessMgr().genericCreate(pq);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
