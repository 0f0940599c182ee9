/*
 * Looks up cleanroom batches by number, either typed as a code or picked in a search dialog. Every
 * query starts from createSelectionCriteriaFromFilters, which adds the current business unit and,
 * when set, the allowed statuses to a copy of any additional criteria. The server returns DTO
 * rows; whichever path is taken, the chosen batch is then loaded whole by its ID before it is
 * stored and displayed.
 */
package obvatia.forms.ors;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.callback.CallbackObject;
import obvatia.dto.ors.DTOCleanroomBatch;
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

/**
 * Search field of the cleanroom batches of the current business unit, by batch number; it can be
 * limited to batches of some statuses. The batch chosen is loaded whole.
 */
public class JABSCleanroomBatchSearchField extends JABSExclusiveSearchField {

	private static final long serialVersionUID = 1L;

	private transient ABSResourceBundle res;

	/** the statuses the batches may have, null for all */
	private int[] statuses;

	public JABSCleanroomBatchSearchField() {
		super();
		res = ABSResourceBundle.getBundle("CleanroomBatch_Res");
		setErrorMessageNotFound(res.getString("msgCleanroomBatchNotFound"));
		setTitle(res.getString("titleCleanroomBatches"));
		setFaddingLabelText(getTitle());
	}

	/** Only batches with one of the statuses are found. */
	public void setStatuses(int[] statuses) {
		this.statuses = statuses;
	}

	public SelectionCriteria createSelectionCriteriaFromFilters() {
		// Conditions are added to the result of makeCopy, never to the additional criteria object
		// itself.
		SelectionCriteria sc = getAdditionalSelectionCriteria() == null ? new SelectionCriteria() : (SelectionCriteria) getAdditionalSelectionCriteria().makeCopy();
		sc.addCondition("businessUnit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
		// An empty statuses array still adds a status condition, with an empty list of values.
		if (statuses != null) {
			List<Integer> values = new ArrayList<Integer>();
			for (int status : statuses) {
				values.add(Integer.valueOf(status));
			}
			sc.addCondition("status", 17, values, 9);
		}
		return sc;
	}

	public PersistentObject getPersistentObjectForCode(String code) {
		// Blank input finds nothing, without a server call.
		if (code == null || code.trim().equals("")) {
			return null;
		}
		try {
			SelectionCriteria sc = createSelectionCriteriaFromFilters();
			// The code is trimmed and read as a number, so " 42 " searches for 42; text such as
			// "12a" raises NumberFormatException and returns null without a message.
			sc.addCondition("cleanroombatchnumber", 1, Long.valueOf(code.trim()), 9);
			ArrayList<DTOCleanroomBatch> list = ProxyAppServer.getInstance().getOrsMgr().getCollectionForCleanroomBatchSearchField(sc);
			if (list == null || list.isEmpty()) {
				return null;
			}
			// Only the first match is used, and it is loaded whole by its ID.
			return ProxyAppServer.getInstance().getOrsMgr().genericLoad(list.get(0).getID(), CleanroomBatch.class);
		} catch (NumberFormatException e) {
			return null;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return null;
		}
	}

	public void setPersistentObject(PersistentObject po) {
		// a row of the search dialog is loaded whole
		if (po instanceof DTOCleanroomBatch) {
			try {
				po = ProxyAppServer.getInstance().getOrsMgr().genericLoad(po.getID(), CleanroomBatch.class);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
				po = null;
			}
		}
		this.po = po;
		CleanroomBatch batch = (CleanroomBatch) po;
		// The code shown is the batch number and the description is the remark; both are cleared
		// when there is no batch.
		setDisplayedCode(batch == null ? null : String.valueOf(batch.getCleanRoomBatchNumber()));
		setDisplayedDescription(batch == null ? null : batch.getRemark());
		((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
	}

	public String getPropertyNameForListIndex(int selectionCriteriaRow) {
		// Index 0 is the only entry that addRowsInListModel puts in the list; any other index
		// throws IllegalArgumentException.
		if (selectionCriteriaRow == 0) {
			return "cleanroombatchnumber";
		}
		throw new IllegalArgumentException(String.valueOf(selectionCriteriaRow));
	}

	public void addRowsInListModel() {
		columnSelectionModel.removeAllElements();
		columnSelectionModel.addElement(res.getString("lblBatchNumberSearch"));
	}

	public void initTableModel() {
		tblSearchResultsModel = new CleanroomBatchSearchTableModel();
	}

	public void installDefaultforDialog() {
		DefaultTableColumnModel tcm = new DefaultTableColumnModel();
		// Widths for batch number, creation date, plant department and status, in the column order
		// of CleanroomBatchSearchTableModel.
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 130));
		tcm.addColumn(new TableColumn(2, 100));
		tcm.addColumn(new TableColumn(3, 60));
		tableColumnModel = tcm;
		tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
		// The cast requires the table's model to be an ABSTableSorter.
		tableSorter = (ABSTableSorter) tblSearchResults.getModel();
	}

	public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
		SelectionCriteria criteria = createSelectionCriteriaFromFilters();
		// The dialog's own conditions are appended after the fixed filters; a null list from the
		// server becomes an empty table.
		if (sc != null) {
			for (Object co : sc.getConditions()) {
				criteria.addCondition((SelectionCriteria.ConditionObject) co);
			}
		}
		ArrayList list = ProxyAppServer.getInstance().getOrsMgr().getCollectionForCleanroomBatchSearchField(criteria);
		setDataArrayNoRemoteDataContainer(list == null ? new ArrayList() : list);
	}

	protected void destroyDataRemoteContainer() throws Exception {
	}

	/** Rows of the search dialog: batch number, creation, plant department and status. */
	static class CleanroomBatchSearchTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CleanroomBatch_Res");

		public int getColumnCount() {
			return 4;
		}

		/**
		 * Every column index from 3 up gets the status title, matching getValueAt.
		 */
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return res.getString("lblBatchNumberSearch");
			case 1:
				return res.getString("lblCreationDate");
			case 2:
				return res.getString("lblPlantDepartment");
			default:
				return res.getString("lblStatus");
			}
		}

		public Object getValueAt(int row, int col) {
			DTOCleanroomBatch dto = (DTOCleanroomBatch) getObjectAt(row);
			if (dto == null) {
				return null;
			}
			switch (col) {
			case 0:
				return Long.valueOf(dto.getBatchNumber());
			case 1:
				return dto.getCreationDate();
			case 2:
				return dto.getPlantDepartmentCode();
			default:
				return Integer.valueOf(dto.getBatchStatus());
			}
		}
	}
}
