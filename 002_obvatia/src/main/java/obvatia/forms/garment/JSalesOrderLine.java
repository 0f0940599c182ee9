/*
 * Holds the state of one order-line row of an OrderLinesTable: the work order line behind it, its
 * column values, and item data derived from that line. The constructor derives the item, the
 * item-and-color code and the first work order item key from the work order line. The find methods
 * pass the line's mail code and codes on to the owning table's item and mail code tables.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Item;
import obvatia.bl.garment.MailCode;
import obvatia.bl.garment.WorkOrderLine;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The data of one row of the order lines of a sales order (OrderLinesTable): the work order
 * line, the values the row shows (quantities as BigDecimal), the item (the product) and item
 * and color code (product and size) it is for, its mail code, and the keys of the work order
 * items and AWO records it was made from.
 */
public class JSalesOrderLine {

	/**
	 * Owning table; findItemAndColorCodeIndex and findLowerBoundIndex read its itemTable and
	 * mailcodeTable.
	 */
	private final OrderLinesTable table;
	private final WorkOrderLine workOrderLine;
	/** the values of the row, per model column */
	private final Vector rowVector;

	private Item item;
	private MailCode mailCode;
	private String itemAndColor;
	private final Set aWORecKeys = new HashSet();
	private final Set workOrderItemKeys = new HashSet();

	public JSalesOrderLine(OrderLinesTable table, WorkOrderLine workOrderLine, Vector rowVector) {
		this.table = table;
		this.workOrderLine = workOrderLine;
		this.rowVector = rowVector;
		// Item and item-and-color are set only when the line has a product, else both stay null;
		// e.g. product A12 with size L gives "A12/L", and without a size just "A12".
		if (workOrderLine.getProduct() != null) {
			item = new Item(workOrderLine.getProduct().getID());
			itemAndColor = workOrderLine.getProduct().getCode()
					+ (workOrderLine.getSizeDefinition() != null ? "/" + workOrderLine.getSizeDefinition().getCode() : "");
		}
		// Only a positive ID is recorded, so a line with ID 0 or below matches no key in
		// hasWorkOrderItemKey; keys are stored as Long, so lookups must pass a Long to match.
		if (workOrderLine.getID() > 0) {
			workOrderItemKeys.add(Long.valueOf(workOrderLine.getID()));
		}
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	/** The value of the row in the model column; numbers as BigDecimal. */
	public Object getValueAt(int column) {
		// A column past the end of the row vector gives null instead of an exception.
		return column < rowVector.size() ? rowVector.get(column) : null;
	}

	public boolean hasAWORecKey(Long aWORecKey) {
		return aWORecKeys.contains(aWORecKey);
	}

	public boolean hasWorkOrderItemKey(Long workOrderItemKey) {
		return workOrderItemKeys.contains(workOrderItemKey);
	}

	/**
	 * Whether the line may be removed: nothing of it is filled, picked or prepared yet.
	 */
	public boolean getRemovable() {
		// All three quantities must be exactly zero; a single nonzero one, e.g. one piece picked,
		// makes the line not removable.
		return workOrderLine.getQuantityFilled() == 0 && workOrderLine.getQuantityPicked() == 0 && workOrderLine.getQtyPrepared() == 0;
	}

	public MailCode getMailCode() {
		return mailCode;
	}

	public Item getItem() {
		return item;
	}

	public String getItemAndColor() {
		return itemAndColor;
	}

	/** The index of the item and color code of the line among the items of the table (-1: none). */
	public int findItemAndColorCodeIndex() {
		return table.itemTable.indexOf(mailCode, itemAndColor);
	}

	/**
	 * The first index of the rows of the mail code of the line that hold the quantity given (of
	 * the mail code lines of the table; -1: none).
	 */
	public int findLowerBoundIndex(BigDecimal qty) {
		return table.mailcodeTable.lowerBoundIndex(mailCode, qty);
	}
}
