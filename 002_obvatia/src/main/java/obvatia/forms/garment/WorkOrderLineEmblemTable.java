/*
 * A table panel that only lists the WorkOrderLineEmblem rows of one work order line and sits under
 * a JWorkOrderLine parent. It has no tool bar and no edit dialog. Rows arrive only through
 * populate, which passes the list to populateRows. The inner model turns each emblem into six
 * cells: product code, description in the current language, size code, the two quantities and the
 * sales price.
 */
package obvatia.forms.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The emblems of a work order line (from the lines of its emblem template): product, size,
 * quantity requested and issued, sales price. They are stored with the line.
 */
public class WorkOrderLineEmblemTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	public WorkOrderLineEmblemTable(JWorkOrderLine parent) {
		super(false, 0);
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrder_Res");
		}
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		// Rows removed from this table are not deleted from the database.
		setDelFromDatabase(false);
		setNoToolBar();
		setTitle(res.getString("titleEmblems"));
	}

	/** Shows the rows given. */
	public void populate(java.util.ArrayList rows) {
		populateRows(rows);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// No dialog is created, so a row cannot be opened for editing here.
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new EmblemTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// The six widths follow the six keys of the model in the same order.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 70));
		tcm.addColumn(new TableColumn(4, 70));
		tcm.addColumn(new TableColumn(5, 80));
		return tcm;
	}

	class EmblemTableModel extends ABSPOChildTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

		/**
		 * The position of each key sets the column index that getValueAtColumn and getColumnClass
		 * use, from 0 for the product code to 5 for the sales price.
		 */
		private final String[] keys = {"colProduct", "colDescription", "colSize", "colQtyRequested", "colQtyIssued",
				"colSalesPrice"};

		public int getColumnCount() {
			return keys.length;
		}

		public String getColumnName(int col) {
			return res.getString(keys[col]);
		}

		public Class getColumnClass(int col) {
			// Columns 3 and 4 are Integer and column 5 is Double, so the table can treat them as
			// numbers. All other columns are String.
			switch (col) {
			case 3:
			case 4:
				return Integer.class;
			case 5:
				return Double.class;
			default:
				return String.class;
			}
		}

		protected Object getValueAtColumn(IPOChild poChild, int col) {
			WorkOrderLineEmblem e = (WorkOrderLineEmblem) poChild;
			switch (col) {
			case 0:
				// An emblem without a product shows empty cells in columns 0 and 1.
				return e.getProduct() != null ? e.getProduct().getCode() : null;
			case 1:
				// The description is the one for ABSSettings.getCurrentLanguage(). If the product
				// has none in that language, the cell is empty.
				return e.getProduct() != null && e.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null
						? e.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
			case 2:
				return e.getSizeDefinition() != null ? e.getSizeDefinition().getCode() : null;
			case 3:
				return Integer.valueOf(e.getQtyRequested());
			case 4:
				return Integer.valueOf(e.getQtyIssued());
			default:
				// The default branch serves column 5, the sales price.
				return Double.valueOf(e.getSalesPrice());
			}
		}
	}
}
