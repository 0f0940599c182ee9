/*
 * Shows the packs currently loaded on the cart that the enclosing JCart displays, as primary ID,
 * product code and product description. getCollection reads the cart from the JCart each time the
 * table loads, so the table follows whatever cart that screen shows. No record is opened from
 * here.
 */
package obvatia.forms.ors;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.bl.ors.Cart;
import obvatia.bl.ors.UniqueORPackCart;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

/**
 * The packs loaded on the cart shown in JCart.
 */
public class CartCurrentContentsTable extends JABSTablePanel {

	/**
	 * The cart screen whose current object decides which cart's contents are loaded.
	 */
	private final JCart parent;

	public CartCurrentContentsTable(JCart parent) {
		super(false, BTN_SHOW_COLUMNS);
		this.parent = parent;
		setTitle(ABSResourceBundle.getBundle("Cart_Res").getString("titleCurrentContents"));
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		Cart cart = (Cart) parent.getCurrentObject();
		// A missing or unsaved cart gives an empty table without a server call.
		if (cart == null || cart.getID() <= 0) {
			return new ArrayList();
		}
		// The panel's selection criteria are passed on together with the cart ID.
		return ProxyAppServer.getInstance().getOrsMgr().getCurrentContents(sc, cart.getID());
	}

	protected IABSTableModel initTableModel() {
		return new CartCurrentContentsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Model column index, then width, for the model's three columns.
		tcm.addColumn(new TableColumn(0, 120));
		tcm.addColumn(new TableColumn(1, 90));
		tcm.addColumn(new TableColumn(2, 200));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// the contents are only shown
		return null;
	}

	static class CartCurrentContentsTableModel extends ABSPOTableModel {

		/**
		 * Resource keys of the headers. Its length sets the column count.
		 */
		private static final String[] COLUMN_KEYS = {"colPrimaryID", "colProductCode", "colProductDescription"};

		private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class};

		protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Cart_Res");

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			UniqueORPackCart o = (UniqueORPackCart) getObjectAt(row);
			if (o == null) {
				return null;
			}
			switch (column) {
			case 0:
				// Without a unique item all three cells are null. Without a product only the code
				// and description are null.
				return o.getUniqueItem() == null ? null : o.getUniqueItem().getPrimaryID();
			case 1:
				return o.getUniqueItem() == null || o.getUniqueItem().getProduct() == null ? null : o.getUniqueItem().getProduct().getCode();
			case 2:
				return o.getUniqueItem() == null || o.getUniqueItem().getProduct() == null ? null : o.getUniqueItem().getProduct().getDescription();
			default:
				return null;
			}
		}
	}
}
