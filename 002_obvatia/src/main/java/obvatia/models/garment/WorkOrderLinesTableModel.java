/*
 * Shows the lines of a work order as rows, derives the quantities still to do and the rounded
 * amounts, and sets or recalculates the delivery dates of all lines. getValueAtColumn maps each
 * column to a line field, using decimals through round for the price and net amount. The date
 * setters and the two refresh methods change the lines from getDataArray and then fire one table
 * data change so the view redraws. The refresh methods ask the stock room manager on the
 * application server for one date per line.
 */
package obvatia.models.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOActiveChildTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The lines of a work order. A line is active while part of its quantity is neither filled nor
 * cancelled. Columns 34 to 36 (sales price, discount, net amount) are rounded to the decimals of
 * the customer's currency (setDecimals). The expected delivery dates and internal shipping dates
 * of the lines can be set for all lines at once or computed per line by the stock room manager.
 */
public class WorkOrderLinesTableModel extends ABSPOActiveChildTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	/**
	 * The order of these keys must match COLUMN_CLASSES and the cases of getValueAtColumn;
	 * getColumnCount comes from this array.
	 */
	private static final String[] COLUMN_KEYS = {"colProduct", "colSize", "colFinishingMethod", "colDescription",
			"colQtyOrdered", "colQtyReserved", "colQtyFilled", "colQtyPicked", "colQtyCancelled", "colQtyReturned",
			"colQtyToDo", "colQtyPendingOrder", "colExpectedDate", "colInternalShippingDate", "colCompletionDate",
			"colReasonCode", "colInstructions", "colEmblemTemplate", "colRequestedGrade", "colStartRentDate",
			"colQtyPhaseIn", "colQtySubstitute", "colPrewash", "colStockRoom", "colQtyFirstDelivery", "colQtyMounted",
			"colQtyToBeCredited", "colSalesItem", "colDefaultSupplier", "colAvailability", "colFulfillmentGroup",
			"colSLADeliveryDate", "colPurchaseOrder", "colSalesPriceOrigin", "colSalesPrice", "colDiscount",
			"colNetAmount", "colSalesEmployee1", "colSalesEmployee2", "colCodeUniquely", "colToBeMounted",
			"colStartService", "colReplaceOption", "colQtyPrepared", "colInitialIssued", "colManualPriceChange",
			"colExecutedBy"};

	/**
	 * Columns 5 and 43 are Long to match the Long values built for them.
	 */
	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class,
			Integer.class, Long.class, Integer.class, Integer.class, Integer.class, Integer.class,
			Integer.class, Integer.class, Date.class, Date.class, Date.class,
			String.class, String.class, String.class, String.class, Date.class,
			Integer.class, Integer.class, Integer.class, Object.class, Integer.class, Integer.class,
			Integer.class, Boolean.class, String.class, Integer.class, Integer.class,
			Date.class, Long.class, Integer.class, Double.class, Double.class,
			Double.class, String.class, String.class, Boolean.class, Boolean.class,
			Boolean.class, Integer.class, Long.class, Integer.class, Integer.class,
			Integer.class};

	/**
	 * Stays 0 until setDecimals is called, so amounts are rounded to whole units by default.
	 */
	private int decimals = 0;

	private JABSTablePanel parentPanel;

	public WorkOrderLinesTableModel() {
	}

	public void setParentPanel(JABSTablePanel parentPanel) {
		this.parentPanel = parentPanel;
	}

	public JABSTablePanel getParentPanel() {
		return parentPanel;
	}

	/** The decimals of the amounts (the customer's currency of a sales order). */
	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	protected boolean checkAllActive(Object obj) {
		WorkOrderLine wol = (WorkOrderLine) obj;
		// For example ordered 8, filled 5 and cancelled 3 gives 8 > 8, which is false, so the line
		// is no longer active.
		return wol.getQuantityOrdered() > wol.getQuantityFilled() + wol.getQuantityCancelled();
	}

	/**
	 * The line goes from the lines: a stored one was deleted from the database as its row was deleted
	 * (WorkOrderLinesTable.deleteRecord), so it is not kept to be deleted with the order.
	 */
	public void removeRow(int row) {
		// A row outside the visible rows is ignored.
		if (row >= 0 && row < visibleIndexes.size()) {
			// The visible row is mapped to its position in objectList; intValue makes the call
			// remove by index rather than look for an Integer element.
			objectList.remove(((Integer) visibleIndexes.get(row)).intValue());
			isAnythingEdited = true;
			// Rebuilds the visible index list so it no longer points at the removed position.
			updateVisibleRows();
		}
	}

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int col) {
		return res.getString(COLUMN_KEYS[col]);
	}

	public Class getColumnClass(int col) {
		return COLUMN_CLASSES[col];
	}

	protected Object getValueAtColumn(IPOChild poChild, int col) {
		WorkOrderLine wol = (WorkOrderLine) poChild;
		switch (col) {
		case 0:
			return wol.getProduct() != null ? wol.getProduct().getCode() : null;
		case 1:
			return wol.getSizeDefinition() != null ? wol.getSizeDefinition().getCode() : null;
		case 2:
			return wol.getFinishingMethod() != null ? wol.getFinishingMethod().getCode() : null;
		case 3:
			// Unlike the product column, there is no fallback: without a description in the
			// current language the cell is null.
			return wol.getProduct() != null && wol.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null
					? wol.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
		case 4:
			return Integer.valueOf(wol.getQuantityOrdered());
		case 5:
			return Long.valueOf(wol.getQtyReserved());
		case 6:
			return Integer.valueOf(wol.getQuantityFilled());
		case 7:
			return Integer.valueOf(wol.getQuantityPicked());
		case 8:
			return Integer.valueOf(wol.getQuantityCancelled());
		case 9:
			return Integer.valueOf(wol.getQuantityReturned());
		case 10:
			// The quantity still to do never goes below zero: ordered 5, filled 4, cancelled 2
			// gives -1, shown as 0.
			return Integer.valueOf(Math.max(0, wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled()));
		case 11:
			return Integer.valueOf(wol.getQuantityPendingOrder());
		case 12:
			return wol.getExpectedDate();
		case 13:
			return wol.getInternalShippingDate();
		case 14:
			return wol.getCompletionDate();
		case 15:
			return wol.getReasonCode() != null ? wol.getReasonCode().getCode() : null;
		case 16:
			return wol.getInstructions();
		case 17:
			return wol.getEmblemTemplate() != null ? wol.getEmblemTemplate().getCode() : null;
		case 18:
			return wol.getRequestedGrade() != null ? wol.getRequestedGrade().getCode() : null;
		case 19:
			return wol.getStartRentDate();
		case 20:
			return Integer.valueOf(wol.getQuantityPhaseIn());
		case 21:
			return Integer.valueOf(wol.getQuantitySubstitute());
		case 22:
			return Integer.valueOf(wol.getPrewash());
		case 23: {
			WorkOrder wo = wol.getWorkOrder();
			// Every line of one work order shows the same stock room, the processing stock room of
			// that order.
			return wo != null && wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getName() : null;
		}
		case 24:
			return Integer.valueOf(wol.getQtyFirstDelivery());
		case 25:
			return Integer.valueOf(wol.getQtyMounted());
		case 26:
			return Integer.valueOf(wol.getQuantityToBeCredited());
		case 27:
			return Boolean.valueOf(wol.isSalesItem());
		case 28:
			return wol.getDefaultSupplier() != null ? wol.getDefaultSupplier().getName() : null;
		case 29:
			return Integer.valueOf(wol.getAvailability());
		case 30:
			return wol.getFulfillmentGroup();
		case 31:
			return wol.getSLADeliveryDate();
		case 32:
			// The purchase order number of the linked purchase order line; null when there is no
			// link or no header.
			return wol.getPurchaseOrderLine() != null && wol.getPurchaseOrderLine().getPurchaseOrderHeader() != null
					? Long.valueOf(wol.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber()) : null;
		case 33:
			return Integer.valueOf(wol.getSalesPriceOrigin());
		case 34:
			return Double.valueOf(round(wol.getSalesPrice()));
		case 35:
			// The discount is a percentage and is shown unrounded.
			return Double.valueOf(wol.getDiscount());
		case 36:
			// The net amount is price × quantity ordered × (100 − discount) / 100, then rounded:
			// 12.5 × 3 × 90 / 100 = 33.75, which becomes 34.0 with 0 decimals and 33.75 with 2.
			return Double.valueOf(round(wol.getSalesPrice() * wol.getQuantityOrdered() * (100 - wol.getDiscount()) / 100));
		case 37:
			return wol.getSalesEmployee1() != null ? wol.getSalesEmployee1().getName() : null;
		case 38:
			return wol.getSalesEmployee2() != null ? wol.getSalesEmployee2().getName() : null;
		case 39:
			return Boolean.valueOf(wol.isCodeUniquely());
		case 40:
			return Boolean.valueOf(wol.isToBeMounted());
		case 41:
			return Boolean.valueOf(wol.isStartService());
		case 42:
			return Integer.valueOf(wol.getReplaceOption());
		case 43:
			return Long.valueOf(wol.getQtyPrepared());
		case 44:
			return Integer.valueOf(wol.getInitialIssued());
		case 45:
			return Integer.valueOf(wol.getManualPriceChange());
		case 46:
			return Integer.valueOf(wol.getExecutedBy());
		default:
			return null;
		}
	}

	private double round(double amount) {
		// Scales by 10 to the power decimals, rounds to the nearest whole number and scales back,
		// e.g. 2.346 with 2 decimals gives 235 / 100 = 2.35.
		double factor = Math.pow(10, decimals);
		return Math.round(amount * factor) / factor;
	}

	/** The latest expected delivery date of the lines; null if no line has one. */
	public Date getMaxExpectedDeliveryDate() {
		Date max = null;
		for (int row = 0; row < getRowCount(); row++) {
			Date d = ((WorkOrderLine) getObjectAt(row)).getExpectedDate();
			// Lines without a date are skipped; on equal dates the first one found is kept.
			if (d != null && (max == null || d.after(max))) {
				max = d;
			}
		}
		return max;
	}

	/** The latest internal shipping date of the lines; null if no line has one. */
	public Date getMaxInternalShippingDate() {
		Date max = null;
		for (int row = 0; row < getRowCount(); row++) {
			Date d = ((WorkOrderLine) getObjectAt(row)).getInternalShippingDate();
			if (d != null && (max == null || d.after(max))) {
				max = d;
			}
		}
		return max;
	}

	/** Gives every line the expected delivery date. */
	public void setExpectedDeliveryDate(java.util.Date date) {
		// Runs over getDataArray rather than the rows, and the table is told once at the end.
		for (Iterator it = getDataArray().iterator(); it.hasNext();) {
			((WorkOrderLine) it.next()).setExpectedDate(date);
		}
		fireTableDataChanged();
	}

	/** Gives every line the internal shipping date. */
	public void setInternalShippingDate(java.util.Date date) {
		for (Iterator it = getDataArray().iterator(); it.hasNext();) {
			((WorkOrderLine) it.next()).setInternalShippingDate(date);
		}
		fireTableDataChanged();
	}

	/**
	 * Computes the expected delivery date of each line for its product (from today, with the
	 * purchase order delivery terms), as the stock room manager does for the extended customer
	 * service. A line whose date can't be computed keeps its date.
	 */
	public void refreshExpectedDeliveryDate(long stockroomID, long customerID, long businessUnitID, long departmentID,
			long wearerID) {
		// Today is taken once, so every line is calculated from the same date even if the loop
		// passes midnight.
		long today = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
		ArrayList lines = getDataArray();
		for (Iterator it = lines.iterator(); it.hasNext();) {
			WorkOrderLine wol = (WorkOrderLine) it.next();
			// A line without a product is skipped and keeps its date.
			if (wol.getProduct() == null) {
				continue;
			}
			try {
				// The server call takes the wearer before the product, unlike the order of this
				// method's parameters, and passes true as a fixed flag.
				DTOWorkOrderDelivery dto = ProxyAppServer.getInstance().getStockRoomMgr()
						.calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(stockroomID, customerID, wearerID,
								wol.getProduct().getID(), businessUnitID, today, true, departmentID, wol.getPrewash(),
								wol.getProduct().getTypeOfMerchandise());
				// A null result leaves the line's current date.
				if (dto != null) {
					wol.setExpectedDate(dto.getDefaultDeliveryDate());
				}
			} catch (Exception e) {
				// A failure only goes to the log through ExceptionHandler.addToLog; the loop goes
				// on with the next line.
				ExceptionHandler.addToLog("Err on calculateExpectedDeliveryDate: " + e.getMessage());
			}
		}
		// One notification after all lines keeps the table from redrawing per line.
		fireTableDataChanged();
	}

	/** Computes the internal shipping date of each line for its product, from today. */
	public void refreshInternalShippingDate(long stockroomID, long customerID, long businessUnitID) {
		// Same single today as in refreshExpectedDeliveryDate.
		long today = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
		ArrayList lines = getDataArray();
		for (Iterator it = lines.iterator(); it.hasNext();) {
			WorkOrderLine wol = (WorkOrderLine) it.next();
			if (wol.getProduct() == null) {
				continue;
			}
			try {
				// Unlike the expected date call, this one needs no wearer, department or
				// merchandise type; the DTO's default delivery date is taken as the internal
				// shipping date.
				DTOWorkOrderDelivery dto = ProxyAppServer.getInstance().getStockRoomMgr()
						.calculateInternalShippingDateForExtendedCustomerService(stockroomID, customerID,
								wol.getProduct().getID(), businessUnitID, today, wol.getPrewash());
				if (dto != null) {
					wol.setInternalShippingDate(dto.getDefaultDeliveryDate());
				}
			} catch (Exception e) {
				// Failures are logged and the next line is tried; the table is updated once at the
				// end.
				ExceptionHandler.addToLog("Err on calculateInternalShippingDate: " + e.getMessage());
			}
		}
		fireTableDataChanged();
	}
}
