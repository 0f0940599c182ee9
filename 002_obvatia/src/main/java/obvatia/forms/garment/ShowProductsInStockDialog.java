/*
 * Modal dialog listing, for one product in one stock room, a size code and a quantity for each
 * size. populate clears the table and then asks the stock room manager for each size's quantity,
 * one call per size. The constructor builds the table and fills it once; populate can be called
 * again to refill it.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the stock of a product in a stock room, per size (the non unique quantity on stock that
 * the stock room manager counts).
 */
public class ShowProductsInStockDialog extends JDialog {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	private DefaultTableModel model;

	public ShowProductsInStockDialog(Frame parent, StockRoom stockRoom, Product product, ArrayList sizes) {
		super(parent, true);
		setTitle(res.getString("titleProductsInStock"));
		model = new DefaultTableModel(new Object[] {res.getString("colSize"), res.getString("colQuantity")}, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		setSize(450, 350);
		setLocationRelativeTo(parent);
		populate(stockRoom, product, sizes);
	}

	/** Rows: size code and quantity on stock. */
	public void populate(StockRoom stockRoom, Product product, ArrayList sizes) {
		model.setRowCount(0);
		// Any missing input leaves the table empty.
		if (stockRoom == null || product == null || sizes == null) {
			return;
		}
		try {
			for (int i = 0; i < sizes.size(); i++) {
				SizeDefinition size = (SizeDefinition) sizes.get(i);
				long quantity = ProxyAppServer.getInstance().getStockRoomMgr().getNUQuantityOnStock(product.getID(), size.getID(), -1, 0,
						-1, false, stockRoom.getID());
				// Rows follow the order of the sizes list, and each quantity is boxed as a Long
				// for the table.
				model.addRow(new Object[] {size.getCode(), Long.valueOf(quantity)});
			}
		} catch (Exception e) {
			// A failure ends the loop, so sizes already added stay in the table and later sizes
			// are missing.
			ExceptionHandler.handle(e);
		}
	}
}
