/*
 * Shows the purchase requests of one stock room in a grid, lets the quantity to order and the
 * expected delivery date be edited, and writes the edited requests back to the application server.
 * populate(StockRoom) keeps the stock room and reloads, which reaches getCollection; with no stock
 * room the grid is empty. The inner model's setValueAt marks a changed request with the 'U' flag
 * and sets the panel's edited state. storeChangedRecords later walks the rows, checks each marked
 * one with getErrorMessage, updates it through the garment manager and clears its flag. Any change
 * of selection enables the purchasing screen's bottom toolbar.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.StockRoom;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The purchase requests of a stock room (purchasing screen). The quantity to order and the
 * expected delivery date of a request may be changed in the grid; changed requests are marked
 * ('U') and stored by storeChangedRecords.
 */
public class PurchaseRequestTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Purchasing_Res");

	/** column of the quantity to order */
	static final int COL_QUANTITY_ORDER = 10;
	/** column of the expected delivery date */
	static final int COL_EXPECTED_DELIVERY_DATE = 13;

	/**
	 * The purchasing screen holding this panel; it may be null, and then the selection listener
	 * does nothing and the two editable columns are open in every row.
	 */
	private final JPurchasing parentForm;

	/**
	 * Null until populate(StockRoom) gives one; while it is null, getCollection returns an empty
	 * list.
	 */
	private StockRoom stockRoom;

	public PurchaseRequestTable(JPurchasing parentForm) {
		super(false, 0);
		this.parentForm = parentForm;
		setTitle(res.getString("titlePurchaseRequest"));
		setNoToolBar();
		// Several rows, adjacent or not, may be selected at once, and enableProcessToPOButton only
		// needs one of them.
		getTable().setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Reacts only once a selection gesture has ended, so dragging over rows calls the
				// screen once; the toolbar is enabled even when the selection has just become
				// empty.
				if (!e.getValueIsAdjusting() && PurchaseRequestTable.this.parentForm != null) {
					PurchaseRequestTable.this.parentForm.setEnabledBottomToolBarPR(true);
				}
			}
		});
	}

	/**
	 * Whether the selected requests may be turned into purchase orders (the purchasing screen says
	 * which).
	 */
	public boolean enableProcessToPOButton() {
		// True as soon as one row is selected; an empty selection gives false.
		return getTable().getSelectedRowCount() > 0;
	}

	/**
	 * Shows the purchase requests of the stock room (none without one).
	 */
	public void populate(StockRoom stockRoom) {
		// Must be stored before populate() runs so that getCollection sees the new stock room;
		// passing null clears the grid.
		this.stockRoom = stockRoom;
		populate();
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		if (stockRoom == null) {
			return new ArrayList();
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoom", 1, Long.valueOf(stockRoom.getID()), 9);
		// Asks the server to load each request's supplier product as well, which getErrorMessage
		// needs for the minimum order quantity check.
		sc.addCondition("selectAlsoSupplierProduct", 1, Boolean.TRUE, 9);
		ArrayList requests = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, PurchaseRequest.class);
		// A null answer from the server becomes an empty list, so the grid never receives null.
		return requests != null ? requests : new ArrayList();
	}

	/**
	 * Stores the requests changed in the grid. A request that is not valid is selected and its
	 * error shown; then nothing more is stored and false is returned.
	 */
	public boolean storeChangedRecords() {
		// Ends any cell edit in progress before the rows are read.
		cancelEditing();
		ArrayList rows = getTableModel().getDataArray();
		if (rows == null) {
			// No rows means nothing to store, which counts as success.
			return true;
		}
		for (int row = 0; row < rows.size(); row++) {
			PurchaseRequest purchaseRequest = (PurchaseRequest) rows.get(row);
			// Only requests that setValueAt marked 'U' are sent; all others are skipped.
			if (purchaseRequest.getDBFlag() != 'U') {
				continue;
			}
			String errorMessage = getErrorMessage(purchaseRequest);
			// Stops at the first invalid request: marked rows before it have already been stored
			// and have lost their flag, while later ones stay marked for the next call.
			if (errorMessage != null) {
				JOptionPane.showMessageDialog(this, errorMessage, res.getString("msgEntered"), JOptionPane.ERROR_MESSAGE);
				// The loop index is a model row; it is converted to a view row because the grid
				// may show the rows in another order.
				int viewRow = getTable().convertModelRowToViewRow(row);
				getTable().setRowSelectionInterval(viewRow, viewRow);
				return false;
			}
			try {
				ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(purchaseRequest);
				// The flag is cleared only after a successful update, so a row whose update failed
				// stays marked and is sent again next time.
				purchaseRequest.setDbFlag(' ');
			} catch (Exception e) {
				ExceptionHandler.handle(e);
				// A server error is reported and ends the loop, leaving this row and all later
				// rows marked.
				return false;
			}
		}
		return true;
	}

	/**
	 * The error of the values entered for a request: no quantity to order, less than the minimum
	 * order quantity of its supplier product, or no expected delivery date; null when valid.
	 */
	public String getErrorMessage(PurchaseRequest purchaseRequest) {
		// The checks run in order and the first failure wins; for example, quantity 0 gives the
		// quantity message even when the date is missing too.
		if (purchaseRequest.getQuantityOrder() <= 0) {
			return res.getString("msgQuantityToOrder");
		}
		// Applies only when the supplier product was loaded; for example, quantity 5 with a
		// minimum of 12 gives the minimum message followed by " 12".
		if (purchaseRequest.getSupplierProduct() != null && purchaseRequest.getQuantityOrder() < purchaseRequest.getSupplierProduct().getMinOrderQty()) {
			return res.getString("msgMinOrderQuantity") + " " + purchaseRequest.getSupplierProduct().getMinOrderQty();
		}
		if (purchaseRequest.getExpectedDeliveryDate() == null) {
			return res.getString("msgExpectedDeliveryDate");
		}
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new PurchaseRequestTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Fourteen widths, one per model column in the same order; view column i is bound to model
		// column i, so this array has to stay in step with columnKeys.
		int[] widths = {150, 90, 180, 50, 150, 50, 60, 70, 70, 70, 70, 80, 90, 90};
		for (int i = 0; i < widths.length; i++) {
			tcm.addColumn(new TableColumn(i, widths[i]));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// No dialog is returned, so requests are changed only in the grid cells.
		return null;
	}

	/**
	 * A purchase request: supplier, product, size, customer, priority, grade, the quantities
	 * requested and to order, the price and the dates.
	 */
	class PurchaseRequestTableModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Purchasing_Res");

		/**
		 * The position of a key is the column index that getValueAt uses, so COL_QUANTITY_ORDER
		 * (10) and COL_EXPECTED_DELIVERY_DATE (13) must keep pointing at the quantity to order and
		 * the expected delivery date.
		 */
		private final String[] columnKeys = {"colSupplier", "colProduct", "colDescription", "colSize", "colCustomer", "colPriority",
				"colGrade", "colRequestedDirectIssue", "colRequestedStock", "colCalculatedOrder", "colQuantityToOrder", "colPurchasePrice",
				"colNeededDate", "colExpectedDeliveryDate"};

		/**
		 * Runs parallel to columnKeys; JTable picks renderers and editors by column class, for
		 * example Long for the quantities and java.sql.Date for the two dates.
		 */
		private final Class[] columnClasses = {String.class, String.class, String.class, String.class, String.class, Integer.class,
				String.class, Long.class, Long.class, Long.class, Long.class, Double.class, Date.class, Date.class};

		public int getColumnCount() {
			return columnKeys.length;
		}

		public String getColumnName(int column) {
			return res.getString(columnKeys[column]);
		}

		public Class getColumnClass(int column) {
			return columnClasses[column];
		}

		public boolean isCellEditable(int row, int column) {
			// Only the two editable columns can ever be edited, and only when there is no parent
			// screen or its access level is 0; any other level makes the whole grid read-only.
			return parentForm == null || parentForm.getAccessLevel() == 0
					? column == COL_QUANTITY_ORDER || column == COL_EXPECTED_DELIVERY_DATE : false;
		}

		public Object getValueAt(int row, int column) {
			PurchaseRequest pr = (PurchaseRequest) getObjectAt(row);
			if (pr == null) {
				return null;
			}
			switch (column) {
			case 0:
				return pr.getSupplier() != null ? pr.getSupplier().getName() : null;
			case 1:
				return pr.getProduct() != null ? pr.getProduct().getCode() : null;
			case 2:
				// The description is taken in the current language; a product with no description
				// in that language shows an empty cell.
				return pr.getProduct() != null && pr.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null
						? pr.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
			case 3:
				return pr.getSizeDefinition() != null ? pr.getSizeDefinition().getCode() : null;
			case 4:
				// Number and name are joined by a space; a missing name leaves the number followed
				// by a trailing space, for example "1042 ".
				return pr.getCustomer() != null ? pr.getCustomer().getNumber() + " " + (pr.getCustomer().getName() != null ? pr.getCustomer().getName() : "") : null;
			case 5:
				return Integer.valueOf(pr.getPriority());
			case 6:
				return pr.getRequestedGrade() != null ? pr.getRequestedGrade().getCode() : null;
			case 7:
				return Long.valueOf(pr.getRequestedDirectIssue());
			case 8:
				return Long.valueOf(pr.getRequestedStock());
			case 9:
				return Long.valueOf(pr.getCalculatedOrder());
			case COL_QUANTITY_ORDER:
				return Long.valueOf(pr.getQuantityOrder());
			case 11:
				return Double.valueOf(pr.getPurchasePrice());
			case 12:
				return pr.getRequestedDate();
			case COL_EXPECTED_DELIVERY_DATE:
				return pr.getExpectedDeliveryDate();
			default:
				return null;
			}
		}

		public void setValueAt(Object value, int row, int column) {
			PurchaseRequest pr = (PurchaseRequest) getObjectAt(row);
			if (pr == null) {
				return;
			}
			if (column == COL_QUANTITY_ORDER) {
				// A Number from the editor is used as it is; any value that is neither a Number
				// nor a String becomes 0.
				long quantity = value instanceof Number ? ((Number) value).longValue() : 0;
				// A non-blank String is parsed after trimming. Text that is not a whole number is
				// ignored and leaves the request unchanged, while a blank String keeps quantity 0.
				if (value instanceof String && ((String) value).trim().length() > 0) {
					try {
						quantity = Long.parseLong(((String) value).trim());
					} catch (NumberFormatException e) {
						return;
					}
				}
				// Entering the same quantity again does not mark the request, so an unchanged cell
				// stores nothing.
				if (quantity == pr.getQuantityOrder()) {
					return;
				}
				pr.setQuantityOrder(quantity);
			} else if (column == COL_EXPECTED_DELIVERY_DATE) {
				// The editor's java.util.Date is turned into a java.sql.Date; any other value,
				// such as an empty cell, sets the date to null.
				Date date = value instanceof java.util.Date ? new Date(((java.util.Date) value).getTime()) : null;
				// Compared with ABSUtil.compareSQLDates, and an equal date does not mark the
				// request.
				if (ABSUtil.compareSQLDates(date, pr.getExpectedDeliveryDate()) == 0) {
					return;
				}
				pr.setExpectedDeliveryDate(date);
			} else {
				// Values for other columns are dropped without marking the request.
				return;
			}
			// Marks the request for storeChangedRecords, flags the panel as edited and repaints
			// only this row.
			pr.setDbFlag('U');
			setIsAnythingEdited(true);
			fireTableRowsUpdated(row, row);
		}
	}
}
