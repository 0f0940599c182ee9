/*
 * Shows a product's maximum cart quantities per transport article, in the current business unit's
 * plant, as one line of text, with a modal dialog to edit them. setProduct stores the product and
 * reads its lines from the product manager. The dialog's table edits quantities in memory; Save
 * sends all lines back and reads them again, while Cancel only reads them again, so edits are
 * dropped. The given product screen decides whether the quantity column can be edited.
 */
package obvatia.forms.product;

import obvatia.bl.product.Product;
import obvatia.bl.product.ProductTransportArticle;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The maximum load per transport article (cart) of a product in the plant of the current business
 * unit: the field shows them in one line; its window lists the transport articles of the product
 * and stores the changed maximum quantities.
 */
public class MaxLoadQtyPerTransportArticleExternalField extends JABSExternalField {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	private JABSPresentationObject productScreen;
	private Product product;
	private TransportArticlesTableModel tableModel = new TransportArticlesTableModel();
	private JABSTable table;

	public MaxLoadQtyPerTransportArticleExternalField(JABSPresentationObject productScreen) {
		super();
		this.productScreen = productScreen;
		// The table shares tableModel, so re-reading the lines refreshes both the dialog and the
		// field's text.
		table = new JABSTable(tableModel);
		JDialog d = new JDialog(getParentFrame(), res.getString("lblMaxCartQtyPerTransportArticle"), true);
		JButton btnSave = new JButton(res.getString("btnSave"));
		btnSave.addActionListener(e -> {
			actionSave();
			d.setVisible(false);
		});
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(e -> {
			// Cancel discards edits made in the table by replacing the rows with a fresh read.
			setTransportArticlesList();
			d.setVisible(false);
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnSave);
		buttons.add(btnCancel);
		d.getContentPane().setLayout(new BorderLayout());
		d.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		d.getContentPane().add(buttons, BorderLayout.SOUTH);
		d.setSize(450, 300);
		setDialog(d);
	}

	/** The product whose transport articles are shown. */
	public void setProduct(Product product) {
		this.product = product;
		setTransportArticlesList();
	}

	/** Reads the transport articles of the product in the plant again and shows them. */
	public void setTransportArticlesList() {
		ArrayList lines = new ArrayList();
		// A product with a key of 0 or less, or no product, gets no server call and an empty list.
		// A failed read is reported and also leaves the list empty.
		if (product != null && product.getID() > 0) {
			try {
				lines = ProxyAppServer.getInstance().getProductMgr().getTransportArticlesPerPlantProduct(
						ABSSettings.getCurrentBusinessUnit().getPlant().getID(), product.getID());
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		// Quantities are editable only when the product screen isn't in mode 3 and its access
		// level is 0. This is checked again on every read.
		tableModel.editable = productScreen.getMode() != 3 && productScreen.getAccessLevel() == 0;
		tableModel.setDataArray(lines == null ? new ArrayList() : lines);
		StringBuilder sb = new StringBuilder();
		for (Object o : tableModel.getDataArray()) {
			ProductTransportArticle pta = (ProductTransportArticle) o;
			// Lines with no maximum quantity are left out of the text: lines A: 20, B: none and C:
			// 15 give "A: 20, C: 15".
			if (pta.getMaxCartQty() != null) {
				sb.append(sb.length() > 0 ? ", " : "").append(pta.getTransportArticle() == null ? "" : pta.getTransportArticle().getCode())
						.append(": ").append(pta.getMaxCartQty());
			}
		}
		setText(sb.toString());
	}

	/** Stores the maximum quantities of the lines. */
	private void actionSave() {
		// A cell still being edited is committed first; otherwise its typed value would not reach
		// the saved lines.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		try {
			// Every line is sent, changed or not. A failed save is reported, and the lines are
			// read again anyway, showing what the server holds.
			ProxyAppServer.getInstance().getProductMgr().saveTransportArticlesPerPlantProduct(tableModel.getDataArray());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		setTransportArticlesList();
	}

	/** Rows: transport article, size and maximum quantity (changeable). */
	static class TransportArticlesTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");
		boolean editable;

		public int getColumnCount() {
			return 3;
		}

		public String getColumnName(int column) {
			return res.getString(column == 0 ? "colTransportArticle" : column == 1 ? "colSize" : "colMaxCartQty");
		}

		public Class getColumnClass(int column) {
			return column == 2 ? Integer.class : String.class;
		}

		public boolean isCellEditable(int row, int column) {
			return editable && column == 2;
		}

		public void setValueAt(Object value, int row, int column) {
			ProductTransportArticle pta = (ProductTransportArticle) getObjectAt(row);
			if (pta != null && column == 2) {
				// Any Number is stored as an Integer; null clears the quantity.
				pta.setMaxCartQty(value == null ? null : Integer.valueOf(((Number) value).intValue()));
				// A line flagged 'I' keeps its flag; any other line is flagged 'U'.
				if (pta.getDbFlag() != 'I') {
					pta.setDbFlag('U');
				}
				fireTableCellUpdated(row, column);
			}
		}

		public Object getValueAt(int row, int column) {
			ProductTransportArticle pta = (ProductTransportArticle) getObjectAt(row);
			if (pta == null) {
				return null;
			}
			switch (column) {
			case 0:
				// Transport article and size show their codes, or null when the line has none.
				return pta.getTransportArticle() == null ? null : pta.getTransportArticle().getCode();
			case 1:
				return pta.getSizeDefinition() == null ? null : pta.getSizeDefinition().getCode();
			default:
				return pta.getMaxCartQty();
			}
		}
	}
}
