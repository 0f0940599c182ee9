/*
 * Lists every variable service registered for one unique item in the current business unit. The
 * owner sets the item through setUniqueItemID; when the table panel fills itself it calls
 * getCollection, which asks the scan manager on the application server for the item's repairs, and
 * RepairHistoryTableModel turns them into rows.
 */
package obvatia.forms.scan;

import obvatia.models.scan.RepairHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The variable services (service charges and repairs) registered for a unique item in the
 * current business unit, all of them. The screen that shows the table opens the registration of
 * services (openDialog).
 */
public class VariableServicesHistoryTable extends JABSTablePanel {

	/** the unique item whose services are shown; -1: none */
	private long uniqueItemID = -1L;

	public VariableServicesHistoryTable(JABSPresentationObject parentPresentationObject) {
		// Add registers services (openDialog of the screen that shows the table)
		super(false, BTN_ADD);
		setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
		setSelectFirstLineAfterPopulate(false);
	}

	/**
	 * Only stores the ID; the rows change at the next fill, which calls getCollection.
	 */
	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// With no item set (-1) or an ID of 0 the server is not asked and the table shows no rows.
		if (uniqueItemID <= 0) {
			return new ArrayList();
		}
		// The minimum application date is passed as the start, so the whole history from then on
		// is returned.
		return ProxyAppServer.getInstance().getScanMgr().getRepairsForUniqueItem(ABSSettings.getCurrentBusinessUnit().getID(),
				uniqueItemID, ABSUtil.fromDateToLong(ABSUtil.getABSMinDate()));
	}

	protected IABSTableModel initTableModel() {
		return new RepairHistoryTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Six columns over model columns 0 to 5 in model order; the second argument is the width
		// in pixels.
		tcm.addColumn(new TableColumn(0, 130));
		tcm.addColumn(new TableColumn(1, 180));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 60));
		tcm.addColumn(new TableColumn(4, 80));
		tcm.addColumn(new TableColumn(5, 80));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}
}
