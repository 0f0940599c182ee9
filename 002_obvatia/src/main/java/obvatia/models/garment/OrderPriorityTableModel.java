/*
 * Serves OrderPriority objects to a table that hides the ID column and shows the other ten. Every
 * cell is read by building the whole row with mapObjectToRow and taking the entry at the column
 * index. The entries there must therefore stay in the order of columnNames and COLUMN_CLASSES. The
 * nested radio group supplies the order type choices and their labels.
 */
package obvatia.models.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.StringAsNumber;

import java.util.ArrayList;

/**
 * Table model of the order priorities; its rows are the OrderPriority objects themselves (JOrderPriority
 * reads them and clears a default flag on the other rows), each cell taken from mapObjectToRow in the
 * order of the columns below.
 */
public class OrderPriorityTableModel extends ABSPOTableModel {

	/**
	 * Declared before columnNames because field initialisers run in order; placed after it, the
	 * bundle would still be null when the headers are read.
	 */
	transient ABSResourceBundle res = ABSResourceBundle.getBundle("OrderPriority_Res");

	/**
	 * The first header is the literal "ID", not a bundle text, since that column is hidden.
	 */
	private final String[] columnNames = { "ID", res.getString("lblCode_Text"), res.getString("lblDescription_Text"),
			res.getString("lblOrderType_Text"), res.getString("lblSequenceNumber_Text"), res.getString("lblPriorityColor_Text"),
			res.getString("lblCategory"), res.getString("cbStandardPriority_Text"), res.getString("cbDefaultForReplacement_Text"),
			res.getString("cbDefaultPriorityForCategory_Text"), res.getString("cbActive_Text") };

	/**
	 * Column 3 is declared as the order type radio group class, while its value is the order
	 * type's integer.
	 */
	private static final Class[] COLUMN_CLASSES = { Long.class, String.class, String.class, OrderPriorityTypeRBBtnGroup.class,
			Integer.class, String.class, Integer.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class };

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	/** The ID column is not shown. */
	public boolean isColumnSuposeToShow(int column) {
		// For example, with eleven columns, column 0 is hidden and 1 to 10 are shown; indexes out
		// of range count as hidden too.
		return column > 0 && column < getColumnCount();
	}

	public String getColumnProperty(int column) {
		return column == 0 ? "id" : null;
	}

	public Object getValueAt(int row, int column) {
		Object op = getObjectAt(row);
		// Missing rows and out-of-range columns give null. Otherwise a new row list is built on
		// every call, so one list is built for each cell read.
		return (op == null || column < 0 || column >= getColumnCount()) ? null : mapObjectToRow(op).get(column);
	}

	protected ArrayList mapObjectToRow(Object obj) {
		OrderPriority op = (OrderPriority) obj;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(op.getID()));
		row.add(new StringAsNumber(op.getCode()));
		row.add(op.getDescription());
		// A priority without an order type stores 0.
		row.add(Integer.valueOf(op.getOrderType() != null ? op.getOrderType().getValue() : 0));
		row.add(Integer.valueOf(op.getSequenceNumber()));
		row.add(op.getPriorityColor());
		row.add(Integer.valueOf(op.getPurchaseCategory()));
		row.add(Boolean.valueOf(op.isStandardPriority()));
		row.add(Boolean.valueOf(op.isDefaultForReplacement()));
		row.add(Boolean.valueOf(op.isDefaultForCategory()));
		row.add(Boolean.valueOf(op.isActive()));
		return row;
	}

	/**
	 * The order types a priority applies to: the values of OrderPriority.OrderType (1 work orders, 2
	 * purchase orders), and 0 for all types when asked for.
	 */
	public static class OrderPriorityTypeRBBtnGroup extends ABSRBBtnGroupModel {

		public OrderPriorityTypeRBBtnGroup() {
			this(false);
		}

		public OrderPriorityTypeRBBtnGroup(boolean withAll) {
			ABSResourceBundle res = ABSResourceBundle.getBundle("OrderPriority_Res");
			// Sizes the arrays for the optional all entry. For example, withAll true gives the
			// values 0, work order and purchase order, with i ending at 2; false places the two
			// types at 0 and 1.
			int n = withAll ? 3 : 2;
			optionValues = new int[n];
			optionText = new String[n];
			int i = 0;
			if (withAll) {
				optionValues[i] = 0;
				optionText[i++] = res.getString("orderTypeAll_text");
			}
			optionValues[i] = OrderPriority.OrderType.WORKORDER.getValue();
			optionText[i++] = res.getString("orderTypeWorkOrder");
			optionValues[i] = OrderPriority.OrderType.PURCHASEORDER.getValue();
			optionText[i] = res.getString("orderTypePurchaseOrder");
		}
	}
}
