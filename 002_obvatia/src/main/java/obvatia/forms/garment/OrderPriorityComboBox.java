/*
 * Shows the order priorities of one order type in a combo box backed by a code/description table
 * model. The box starts empty, and refreshForOrderType fills the model: it reads the priorities
 * from the garment manager filtered by order type (and optionally by the active flag), sorts them
 * by sequence number and replaces the rows. selectDefaultPriority asks the server for the standard
 * priority of a type and selects it. Any failure is passed to ExceptionHandler and does not reach
 * the caller.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Combo box of the order priorities of one order type (work orders or purchase orders): code and
 * description, in the order of their sequence numbers.
 */
public class OrderPriorityComboBox extends JABSComboBox {

	/**
	 * The same model instance that was given to the superclass, kept so the rows can be replaced
	 * later without building a new box.
	 */
	private ABSCodeDescriptionTableModel cmbModel;

	private OrderPriorityComboBox(ABSCodeDescriptionTableModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box without rows; refreshForOrderType fills it. */
	public static OrderPriorityComboBox createComboBoxEmptyCombobox() {
		return new OrderPriorityComboBox(new ABSCodeDescriptionTableModel());
	}

	/**
	 * The priorities of the order type, by sequence number. A failed load clears the rows.
	 * @param onlyActive only the active priorities are loaded
	 */
	public void refreshForOrderType(OrderPriority.OrderType orderType, boolean onlyActive) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ORDERTYPE", 1, Integer.valueOf(orderType.getValue()), 9);
		if (onlyActive) {
			sc.addCondition("ACTIVE", 1, "Y", 9);
		}
		try {
			// A null result is treated as an empty list, so the sort and setDataArray below always
			// get a list.
			ArrayList priorities = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, OrderPriority.class);
			if (priorities == null) {
				priorities = new ArrayList();
			}
			// Ascending by sequence number, so sequences 3, 1, 2 end up as 1, 2, 3; priorities
			// with equal numbers keep their load order because Collections.sort is stable.
			Collections.sort(priorities, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((OrderPriority) o1).getSequenceNumber() - ((OrderPriority) o2).getSequenceNumber();
				}
			});
			cmbModel.setDataArray(priorities);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// After the error is reported the rows are cleared, so priorities of an earlier load
			// never stay visible under a new order type.
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Selects the standard priority of the order type; nothing when there is none. */
	public void selectDefaultPriority(OrderPriority.OrderType orderType) {
		try {
			// A null result means the type has no default, and the current selection is then left
			// as it is.
			OrderPriority priority = ProxyAppServer.getInstance().getGarmentMgr().getDefaultPriority(orderType, false);
			if (priority != null) {
				setSelectedItem(priority);
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	/** The background of the box, as the colour of the selected priority. */
	public void setBackGroundColor(Color color) {
		setBgColor(color);
	}
}
