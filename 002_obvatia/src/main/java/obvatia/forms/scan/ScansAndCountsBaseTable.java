/*
 * Shared base of the scans-and-counts grids. The form sets the processing and internal business
 * units and plant departments, and getCollection turns them into conditions. It then lets the
 * subclass add its own through addConditions, fetches the rows through read, and remembers the
 * criteria used in prevSelCriteria. actionRefreshGrid wraps a repopulate with the
 * actionsBeforeRefresh and actionsAfterRefresh hooks and keeps the selected row when asked. A
 * selection listener on the grid keeps the tool bar in step with the selected row.
 */
package obvatia.forms.scan;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base of the grids of the completeness check scans and counts form (per route date, per route
 * and per customer): the business units and plant departments chosen on the form limit what the
 * server counts, and the conditions of the rows shown are kept.
 */
abstract class ScansAndCountsBaseTable extends JABSTablePanel implements IScansAndCountsTable, ListSelectionListener {

	/**
	 * Scope chosen on the form; a null field adds no condition for that level.
	 */
	private BusinessUnit businessUnitProcessing;
	private PlantDepartment plantDepartmentProcessing;
	private BusinessUnit businessUnitInternal;
	private PlantDepartment plantDepartmentInternal;

	/** The conditions the rows shown were read with, null before the first read. */
	private SelectionCriteria prevSelCriteria;

	/**
	 * When false, actionRefreshGrid skips actionsAfterRefresh.
	 */
	private boolean executeActionsAfterRefresh = true;

	/**
	 * Starts at -1, which is not a row index.
	 */
	private int lastSelectedRow = -1;

	ScansAndCountsBaseTable(JABSPresentationObject presObj) {
		super(false, 0);
		setParentPresentationObject((JABSPresentationObjectGeneric) presObj);
		// The panel listens to its own table's selection model so the tool bar follows the row
		// chosen.
		getTable().getSelectionModel().addListSelectionListener(this);
	}

	public void setBusinessUnitProcessing(BusinessUnit businessUnitProcessing) {
		this.businessUnitProcessing = businessUnitProcessing;
	}

	public void setPlantDepartmentProcessing(PlantDepartment plantDepartmentProcessing) {
		this.plantDepartmentProcessing = plantDepartmentProcessing;
	}

	public void setBusinessUnitInternal(BusinessUnit businessUnitInternal) {
		this.businessUnitInternal = businessUnitInternal;
	}

	public void setPlantDepartmentInternal(PlantDepartment plantDepartmentInternal) {
		this.plantDepartmentInternal = plantDepartmentInternal;
	}

	public BusinessUnit getBusinessUnitProcessing() {
		return businessUnitProcessing;
	}

	public PlantDepartment getPlantDepartmentProcessing() {
		return plantDepartmentProcessing;
	}

	public BusinessUnit getBusinessUnitInternal() {
		return businessUnitInternal;
	}

	public PlantDepartment getPlantDepartmentInternal() {
		return plantDepartmentInternal;
	}

	/** The selection of the grid changed: the tool bar follows it. */
	public void valueChanged(ListSelectionEvent e) {
		// Only the final event of a selection change refreshes the tool bar, not each intermediate
		// step while the selection is still adjusting.
		if (!e.getValueIsAdjusting()) {
			refreshToolbar();
		}
	}

	public SelectionCriteria getPrevSelCriteria() {
		return prevSelCriteria;
	}

	/** The next read does not reuse the conditions of the rows shown. */
	public void clearPrevSelectionCriteria() {
		prevSelCriteria = null;
	}

	public boolean isSelectFirstLineAfterPopulate() {
		return selectFirstLineAfterPopulate;
	}

	/** Checks before the rows are read again; false keeps the rows. */
	public boolean actionsBeforeRefresh() {
		// Subclasses override this to refuse a refresh; the default always allows it.
		return true;
	}

	/** Done after the rows were read again. */
	public void actionsAfterRefresh() {
	}

	public boolean isExecuteActionsAfterRefresh() {
		return executeActionsAfterRefresh;
	}

	public void setExecuteActionsAfterRefresh(boolean executeActionsAfterRefresh) {
		this.executeActionsAfterRefresh = executeActionsAfterRefresh;
	}

	public int getLastSelectedRow() {
		return lastSelectedRow;
	}

	public void setLastSelectedRow(int lastSelectedRow) {
		this.lastSelectedRow = lastSelectedRow;
	}

	/**
	 * Reads the rows again.
	 *
	 * @param keepSelection the row selected stays selected
	 */
	public void actionRefreshGrid(boolean keepSelection) {
		if (!actionsBeforeRefresh()) {
			return;
		}
		// The row index is taken before populate replaces the rows.
		int row = keepSelection ? getTable().getSelectedRow() : -1;
		populate();
		// The row is reselected only if the new rows still reach that index: with 5 rows before
		// and 3 after, a selection on row 4 is dropped.
		if (row >= 0 && row < getTableModel().getRowCount()) {
			getTable().setRowSelectionInterval(row, row);
		}
		// Runs whether or not a row was reselected.
		if (executeActionsAfterRefresh) {
			actionsAfterRefresh();
		}
	}

	/**
	 * The business units, plants and plant departments chosen on the form, as the conditions
	 * the server reads.
	 */
	protected void addScopeConditions(SelectionCriteria sc) {
		// A plant condition is added only together with its business unit, and only when that unit
		// has a plant. For example, a processing unit with a plant and no department gives two
		// conditions.
		if (businessUnitProcessing != null) {
			sc.addCondition("PROCESSING_BUSINESSUNIT_ID", 1, Long.valueOf(businessUnitProcessing.getID()), 9);
			if (businessUnitProcessing.getPlant() != null) {
				sc.addCondition("PROCESSING_PLANT_ID", 1, Long.valueOf(businessUnitProcessing.getPlant().getID()), 9);
			}
		}
		if (plantDepartmentProcessing != null) {
			sc.addCondition("PROCESSING_PLANTDEPARTMENT_ID", 1, Long.valueOf(plantDepartmentProcessing.getID()), 9);
		}
		if (businessUnitInternal != null) {
			sc.addCondition("INTERNAL_BUSINESSUNIT_ID", 1, Long.valueOf(businessUnitInternal.getID()), 9);
			if (businessUnitInternal.getPlant() != null) {
				sc.addCondition("INTERNAL_PLANT_ID", 1, Long.valueOf(businessUnitInternal.getPlant().getID()), 9);
			}
		}
		if (plantDepartmentInternal != null) {
			sc.addCondition("INTERNAL_PLANTDEPARTMENT_ID", 1, Long.valueOf(plantDepartmentInternal.getID()), 9);
		}
	}

	/**
	 * Adds the conditions of the grid to those of the form; false when the grid has nothing to
	 * show (no customer, no route, ...).
	 */
	protected abstract boolean addConditions(SelectionCriteria sc);

	/** Reads the rows with the conditions. */
	protected abstract Collection read(SelectionCriteria sc) throws Exception;

	/**
	 * The rows for the choices of the form (conditions given are used as they are; criteria without
	 * conditions, as the table's populate passes them with its columns, get those of the form).
	 */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		SelectionCriteria sc = conditions;
		// Criteria that already hold conditions are used unchanged, without the scope or the
		// subclass conditions.
		if (sc == null || sc.getNoConditions() == 0) {
			if (sc == null) {
				sc = new SelectionCriteria();
			}
			addScopeConditions(sc);
			// When the subclass has nothing to show, the criteria are still remembered and an
			// empty list is returned without a server call.
			if (!addConditions(sc)) {
				prevSelCriteria = sc;
				return new ArrayList();
			}
		}
		// Set on every read, so prevSelCriteria describes the rows last asked for.
		prevSelCriteria = sc;
		return read(sc);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}
}
