package obvatia.models.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.StringAsNumber;

import java.util.ArrayList;

/**
 * Table model of the order priorities; each row is built from one OrderPriority in the order of
 * the columns added in the constructor.
 */
public class OrderPriorityTableModel extends ABSDefaultTableModel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("OrderPriority_Res");

	public OrderPriorityTableModel() {
		addColumn("COLUMN_0", "ID", Long.class, false, "id");
		addColumn("COLUMN_1", res.getString("lblCode_Text"), String.class, true, null);
		addColumn("COLUMN_2", res.getString("lblDescription_Text"), String.class, true, null);
		addColumn("COLUMN_3", res.getString("lblOrderType_Text"), OrderPriorityTypeRBBtnGroup.class, true, null);
		addColumn("COLUMN_4", res.getString("lblSequenceNumber_Text"), Integer.class, true, null);
		addColumn("COLUMN_5", res.getString("lblPriorityColor_Text"), String.class, true, null);
		addColumn("COLUMN_6", res.getString("lblCategory"), Integer.class, true, null);
		addColumn("COLUMN_7", res.getString("cbStandardPriority_Text"), Boolean.class, true, null);
		addColumn("COLUMN_8", res.getString("cbDefaultForReplacement_Text"), Boolean.class, true, null);
		addColumn("COLUMN_9", res.getString("cbDefaultPriorityForCategory_Text"), Boolean.class, true, null);
		addColumn("COLUMN_10", res.getString("cbActive_Text"), Boolean.class, true, null);
	}

	protected ArrayList mapObjectToRow(Object obj) {
		OrderPriority op = (OrderPriority) obj;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(op.getID()));
		row.add(new StringAsNumber(op.getCode()));
		row.add(op.getDescription());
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
