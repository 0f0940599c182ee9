/*
 * Looks up work orders for a search field, either the one whose number is typed or a list for the
 * search dialog, and both paths go through GarmentMgr.getAllWorkOrdersForSearchField. Each lookup
 * starts from createSelectionCriteriaFromFilters, which turns the flags set by the setters into
 * conditions on a copy of the additional criteria. The status codes and the garment type are
 * passed as separate arguments. The setters therefore take effect only on lookups made after they
 * are called. The nested table model shows the WorkOrder objects found in seven columns, and
 * setPersistentObject writes the chosen one back into the code and description fields.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrder;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Search field for work orders, by work order number. The filters become the conditions and
 * pseudo conditions (filterFor...) that PDWorkOrder.getCollectionForSearchField reads: the
 * business unit, the business unit or the business unit that manages the processing stock room,
 * no sales and credit notes (or only those, or only sales notes), no stock deliveries and internal
 * purchase orders, the work orders of the purchase order received, the possible status codes and
 * the type of garments (0 all, 1 stock, 2 rental).
 */
public class JABSWorkOrderSearchField extends JABSExclusiveSearchField {

	private transient ABSResourceBundle res;

	private boolean filterForBUorStockroomManagedByBU;
	private boolean filterForNotSalesAndCreditNotes;
	private boolean filterForNotStockDeliveryAndInternalPO;
	private boolean filterForReceivePO;
	private boolean filterForSalesOnly;
	private boolean filterForOnlySalesAndCreditNotes;
	/**
	 * -1 means no purchase order. createSelectionCriteriaFromFilters adds the receive condition
	 * only when this is above 0, so setting filterForReceivePO alone adds nothing.
	 */
	private long receivePoID = -1;
	private int filterForGarments = 0;
	private ArrayList possibleStatusCodes;

	public JABSWorkOrderSearchField() {
		super();
		res = ABSResourceBundle.getBundle("WorkOrder_Res");
		setErrorMessageNotFound(res.getString("msgWorkOrder_not_found"));
		setTitle(res.getString("titleSearch_WorkOrder"));
		setFaddingLabelText(getTitle());
		setDisplayOneColumn(true);
	}

	public void setFilterForBUorStockroomManagedByBU(boolean filter) {
		this.filterForBUorStockroomManagedByBU = filter;
	}

	public void setFilterForNotSalesAndCreditNotes(boolean filter) {
		this.filterForNotSalesAndCreditNotes = filter;
	}

	public void setFilterForNotStockDeliveryAndInternalPO(boolean filter) {
		this.filterForNotStockDeliveryAndInternalPO = filter;
	}

	public void setFilterForReceivePO(boolean filter) {
		this.filterForReceivePO = filter;
	}

	public void setFilterForSalesOnly(boolean filter) {
		this.filterForSalesOnly = filter;
	}

	public void setFilterForOnlySalesAndCreditNotes(boolean filter) {
		this.filterForOnlySalesAndCreditNotes = filter;
	}

	/** The purchase order received (filterForReceivePO): its work orders with open lines. */
	public void setReceivePoID(long receivePoID) {
		this.receivePoID = receivePoID;
	}

	/** 0: all garments, 1: stock garments, 2: rental garments (work orders of a wearer). */
	public void setFilterForGarments(int typeOfGarments) {
		this.filterForGarments = typeOfGarments;
	}

	/** The status codes (String) a work order may have; null: any. */
	public void setPossibleStatusCodes(ArrayList possibleStatusCodes) {
		this.possibleStatusCodes = possibleStatusCodes;
	}

	public PersistentObject getPersistentObjectForCode(String workOrderNumber) {
		// Blank or whitespace-only input returns null before any server call is made.
		if (workOrderNumber == null || workOrderNumber.trim().equals("")) {
			return null;
		}
		ArrayList collection = null;
		try {
			SelectionCriteria sc = createSelectionCriteriaFromFilters();
			// The number is trimmed first, so " 123 " finds 123. Input that is not a number, such
			// as "12A", or one too large for a long makes Long.valueOf throw
			// NumberFormatException, which is shown below as "not found" with the trimmed text.
			sc.addCondition("workOrderNumber", 1, Long.valueOf(workOrderNumber.trim()), 9);
			collection = ProxyAppServer.getInstance().getGarmentMgr().getAllWorkOrdersForSearchField((CallbackObject) null, sc,
					possibleStatusCodes, null, filterForGarments);
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, res.getString("msgWorkOrder_not_found") + " " + workOrderNumber.trim(),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			// Both failure paths set notFoundShown after a message has been shown. The no-match
			// path below returns null without setting it.
			notFoundShown = true;
			return null;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			notFoundShown = true;
			return null;
		}
		// No match returns null. When several work orders match, the first one in the server's
		// order is used.
		if (collection == null || collection.size() == 0) {
			return null;
		}
		return (WorkOrder) collection.get(0);
	}

	public void setPersistentObject(PersistentObject po) {
		this.po = po;
		// Casting null succeeds, so the cast is safe before the null check.
		WorkOrder wo = (WorkOrder) po;
		if (wo == null) {
			setDisplayedCode(null);
			setDisplayedDescription(null);
		} else {
			setDisplayedCode(String.valueOf(wo.getWorkOrderNumber()));
			// The reference number is the displayed description, and an empty string is shown when
			// it is null.
			setDisplayedDescription(wo.getReferenceNumber() != null ? wo.getReferenceNumber() : "");
		}
		((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
	}

	/**
	 * The indices follow the order of the entries in addRowsInListModel: 0 work order, 1
	 * reference, 2 request date, 3 needed date. Any other index throws IllegalArgumentException.
	 */
	public String getPropertyNameForListIndex(int selectionCriteriaRow) {
		switch (selectionCriteriaRow) {
		case 0:
			return "workOrderNumber";
		case 1:
			return "referenceNumber";
		case 2:
			return "requestDate";
		case 3:
			return "neededDate";
		default:
			throw new IllegalArgumentException(String.valueOf(selectionCriteriaRow));
		}
	}

	public void addRowsInListModel() {
		try {
			// Clearing first keeps repeated calls from adding the four entries twice.
			columnSelectionModel.removeAllElements();
			columnSelectionModel.addElement(res.getString("lblWorkOrder_Text"));
			columnSelectionModel.addElement(res.getString("lblReference_Text"));
			columnSelectionModel.addElement(res.getString("lblRequestDate_Text"));
			columnSelectionModel.addElement(res.getString("lblNeededDate_Text"));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public void initTableModel() {
		tblSearchResultsModel = new WorkOrderSearchTableModel();
	}

	/**
	 * The seven widths cover model columns 0 to 6, matching
	 * WorkOrderSearchTableModel.getColumnCount of 7.
	 */
	private TableColumnModel getDefaultColumns() {
		DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
		tcmDefault.addColumn(new TableColumn(0, 90));
		tcmDefault.addColumn(new TableColumn(1, 90));
		tcmDefault.addColumn(new TableColumn(2, 80));
		tcmDefault.addColumn(new TableColumn(3, 180));
		tcmDefault.addColumn(new TableColumn(4, 150));
		tcmDefault.addColumn(new TableColumn(5, 80));
		tcmDefault.addColumn(new TableColumn(6, 120));
		return tcmDefault;
	}

	public void installDefaultforDialog() {
		tableColumnModel = getDefaultColumns();
		// A saved grid layout replaces the defaults when the dialog has one. If it cannot be built
		// for the current column count, the defaults are restored and the saved grid info is
		// deleted.
		if (dialog != null && dialog.getGridInfo() != null) {
			try {
				tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
			} catch (Exception e) {
				tableColumnModel = getDefaultColumns();
				dialog.deleteSavedGridInfo();
			}
		}
		tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
		// The cast relies on JABSTable exposing an ABSTableSorter as its model.
		tableSorter = (ABSTableSorter) tblSearchResults.getModel();
	}

	public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
		// the search dialog's criteria hold the filters of this field already (JABSSearchDialog.createSelectionCriteria)
		SelectionCriteria all = sc == null ? createSelectionCriteriaFromFilters() : sc;
		ArrayList list = ProxyAppServer.getInstance().getGarmentMgr().getAllWorkOrdersForSearchField(pl, all,
				possibleStatusCodes, null, filterForGarments);
		// A null result is replaced by an empty list, so the table is filled with no rows.
		setDataArrayNoRemoteDataContainer(list == null ? new ArrayList() : list);
	}

	/**
	 * Nothing to release here, because the rows are set through setDataArrayNoRemoteDataContainer.
	 */
	protected void destroyDataRemoteContainer() throws Exception {
	}

	/** Starts from a copy of the additional criteria, so that object is never changed here. */
	public SelectionCriteria createSelectionCriteriaFromFilters() {
		SelectionCriteria sc;
		if (getAdditionalSelectionCriteria() == null) {
			sc = new SelectionCriteria();
		} else {
			sc = (SelectionCriteria) getAdditionalSelectionCriteria().makeCopy();
		}
		// The current business unit ID is read once and used for both business unit conditions.
		long buID = ABSSettings.getCurrentBusinessUnit().getID();
		if (isFilterForBusinessUnit()) {
			sc.addCondition("businessUnit", 1, Long.valueOf(buID), 9);
		}
		if (filterForBUorStockroomManagedByBU) {
			sc.addCondition("filterForBUorStockroomManagedByBU", 1, Long.valueOf(buID), 9);
		}
		if (filterForNotSalesAndCreditNotes) {
			// The flag-like pseudo conditions all carry "Y" as their value.
			sc.addCondition("filterForNotSalesAndCreditNotes", 1, "Y", 9);
		}
		if (filterForNotStockDeliveryAndInternalPO) {
			sc.addCondition("filterForNotStockDeliveryAndInternalPO", 1, "Y", 9);
		}
		if (filterForSalesOnly) {
			sc.addCondition("filterForSalesOnly", 1, "Y", 9);
		}
		if (filterForOnlySalesAndCreditNotes) {
			sc.addCondition("filterForOnlySalesAndCreditNotes", 1, "Y", 9);
		}
		// With setFilterForReceivePO(true) but receivePoID still at -1, no receive condition is
		// added.
		if (filterForReceivePO && receivePoID > 0) {
			sc.addCondition("filterForReceivePurchaseOrder", 1, Long.valueOf(receivePoID), 9);
		}
		return sc;
	}

	/** Rows of the search dialog. */
	static class WorkOrderSearchTableModel extends ABSPOTableModel {

		/**
		 * Each model instance loads its own bundle for the column headers.
		 */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

		public int getColumnCount() {
			return 7;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return res.getString("lblWorkOrder_Text");
			case 1:
				return res.getString("lblReference_Text");
			case 2:
				return res.getString("lblStatus_Text");
			case 3:
				return res.getString("lblCustomer_Text");
			case 4:
				return res.getString("lblWearer_Text");
			case 5:
				return res.getString("lblNeededDate_Text");
			default:
				return res.getString("lblRequestDate_Text");
			}
		}

		/**
		 * Columns 2 to 4 (status, customer, wearer) return null because getValueAt derives them
		 * from related objects rather than from a property of the work order.
		 */
		public String getColumnProperty(int col) {
			switch (col) {
			case 0:
				return "workOrderNumber";
			case 1:
				return "referenceNumber";
			case 5:
				return "neededDate";
			case 6:
				return "requestDate";
			default:
				return null;
			}
		}

		/**
		 * The work order number is a Long and both dates are java.sql.Date. Status, customer and
		 * wearer are strings.
		 */
		public Class getColumnClass(int col) {
			switch (col) {
			case 0:
				return Long.class;
			case 5:
			case 6:
				return java.sql.Date.class;
			default:
				return String.class;
			}
		}

		public Object getValueAt(int row, int col) {
			WorkOrder wo = (WorkOrder) getObjectAt(row);
			// A row without an object shows an empty cell in every column.
			if (wo == null) {
				return null;
			}
			switch (col) {
			case 0:
				return Long.valueOf(wo.getWorkOrderNumber());
			case 1:
				return wo.getReferenceNumber();
			case 2:
				// Shows the status description in the current language when one exists, otherwise
				// the status code, and null when there is no status.
				return wo.getStatus() == null ? null
						: (wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()) != null
								? wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription()
								: wo.getStatus().getCode());
			case 3:
				return wo.getCustomer() == null ? null : wo.getCustomer().getName();
			case 4:
				// The wearer's full name is shown only when both the wearer employment and its
				// wearer are set.
				return wo.getWearerEmployment() == null || wo.getWearerEmployment().getWearer() == null ? null
						: wo.getWearerEmployment().getWearer().getFullName();
			case 5:
				return wo.getNeededDate();
			default:
				return wo.getRequestDate();
			}
		}
	}
}
