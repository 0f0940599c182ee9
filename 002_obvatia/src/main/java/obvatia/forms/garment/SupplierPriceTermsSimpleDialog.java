/*
 * Dialog showing one set of supplier price terms above a table of purchase requisitions, with the
 * total quantity they order. The caller maps the terms and sets the requisitions, and it shows the
 * dialog itself. The constructor does not show it. Close only hides the dialog, so the caller can
 * fill it again and reuse it; actionDestroy empties the table, releases the panel and disposes the
 * dialog. The subject rows, labels and resource bundle come from the shared terms panel.
 */
package obvatia.forms.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows (only) the price terms of a supplier a purchase requisition is made up with (the
 * supplier, model, product and size they are for, start date, level, purchase price, order
 * quantity, delivery days, prewash and unique coding) with the purchase requisitions listed on
 * the screen and the quantity they order in total.
 */
public class SupplierPriceTermsSimpleDialog extends JDialog {

	private final SupplierTermsPanel presentation = new SupplierTermsPanel();
	private final JABSRedisplayField txtStartDate;
	private final JABSRedisplayField txtLevel;
	private final JABSRedisplayField txtPurchasePrice;
	private final JABSRedisplayField txtOrderQuantity;
	private final JABSRedisplayField txtDeliveryDays;
	private final JABSRedisplayField txtPrewash;
	private final JABSRedisplayField txtCodeUniquely;
	private final JABSRedisplayField txtTotalToOrder;
	/**
	 * Model of the requisitions table; it is filled by setPurchaseRequisitions.
	 */
	private final RequisitionsModel requisitionsModel = new RequisitionsModel();

	public SupplierPriceTermsSimpleDialog(JABSPresentationObject parent) {
		// owned by the window of the screen (a modal dialog at times), so that shown non-modal it stays in front of it
		super(parent != null ? SwingUtilities.getWindowAncestor(parent) : null, ModalityType.APPLICATION_MODAL);
		setTitle(presentation.res.getString("titlePriceTerms"));
		txtStartDate = presentation.addField("lblStartDate");
		txtLevel = presentation.addField("lblTermsLevel");
		txtPurchasePrice = presentation.addField("lblPurchasePrice");
		txtOrderQuantity = presentation.addField("lblOrderQuantity");
		txtDeliveryDays = presentation.addField("lblSupplierDeliveryDays");
		txtPrewash = presentation.addField("lblPrewash");
		txtCodeUniquely = presentation.addField("lblUniquelyCoded");
		txtTotalToOrder = presentation.addField("lblQtyToOrder");
		JABSButton btnClose = new JABSButton();
		btnClose.setText(presentation.res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is only hidden here; it is released by actionDestroy.
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(presentation, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(new JTable(requisitionsModel)), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(600, 560);
		// The dialog is centred on its owner window, or on the screen when there is no parent.
		setLocationRelativeTo(getOwner());
	}

	public JABSPresentationObject getPresentation() {
		return presentation;
	}

	/** The purchase requisitions shown with the terms, and their total quantity to order. */
	public void setPurchaseRequisitions(ArrayList requisitions) {
		// The list is copied, so later changes to the caller's list do not reach the table; null
		// gives an empty table.
		requisitionsModel.setDataArray(requisitions == null ? new ArrayList() : new ArrayList(requisitions));
		// The total is the sum of the quantities to order over all rows, e.g. rows ordering 5, 0
		// and 12 give "17", and no rows give "0".
		long total = 0;
		for (Object o : requisitionsModel.getDataArray()) {
			total += ((PurchaseRequisition) o).getQtyToOrder();
		}
		txtTotalToOrder.setText(String.valueOf(total));
	}

	public void mapObjectToScreen(AggSupplierPriceTerms pt) {
		if (pt == null) {
			return;
		}
		presentation.showSubject(pt.getSupplierModel(), pt.getAggSupplierProduct(), pt.getAggSupplierProductSize());
		txtStartDate.setText(pt.getStartDate() != null ? pt.getStartDate().toString() : "");
		// Null values of the level, order quantity, prewash and unique coding are shown as empty
		// fields.
		txtLevel.setText(pt.getPriceTermsLevel() != null ? pt.getPriceTermsLevel().toString() : "");
		txtPurchasePrice.setText(String.valueOf(pt.getPurchasePrice()));
		txtOrderQuantity.setText(pt.getOrderQuantity() != null ? pt.getOrderQuantity().toString() : "");
		txtDeliveryDays.setText(String.valueOf(pt.getDeliveryDays()));
		txtPrewash.setText(pt.getPreWash() != null ? pt.getPreWash().toString() : "");
		txtCodeUniquely.setText(pt.getCodeUniquely() != null ? pt.getCodeUniquely().toString() : "");
	}

	public void actionDestroy() {
		// The rows are removed before the panel is released and the dialog disposed.
		requisitionsModel.removeAllRows();
		presentation.actionDestroy();
		dispose();
	}

	/** The purchase requisitions: product, size, quantity requested and to order. */
	class RequisitionsModel extends ABSPOTableModel {

		/**
		 * Product, size, quantity requested and quantity to order.
		 */
		public int getColumnCount() {
			return 4;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return presentation.res.getString("lblLaundryProduct");
			case 1:
				return presentation.res.getString("lblLaundrySizeDefinition");
			case 2:
				return presentation.res.getString("lblQtyRequested");
			default:
				return presentation.res.getString("lblQtyToOrder");
			}
		}

		public Class getColumnClass(int col) {
			// The two quantity columns are Long; product and size are text.
			return col >= 2 ? Long.class : String.class;
		}

		public Object getValueAt(int row, int col) {
			PurchaseRequisition pr = (PurchaseRequisition) getObjectAt(row);
			if (pr == null) {
				return null;
			}
			switch (col) {
			case 0:
				if (pr.getProduct() == null) {
					return null;
				}
				DescriptionObject d = pr.getProduct().getDescription(ABSSettings.getCurrentLanguage());
				// The product code followed by its description in the current language, e.g. code
				// A1 and description Shirt give "A1 Shirt"; without a description only the code is
				// shown.
				return pr.getProduct().getCode() + (d != null ? " " + d.getDescription() : "");
			case 1:
				return pr.getSizeDefinition() != null ? pr.getSizeDefinition().getCode() : null;
			case 2:
				return Long.valueOf(pr.getQtyRequested());
			default:
				return Long.valueOf(pr.getQtyToOrder());
			}
		}
	}
}
