/*
 * Shows the scans of the unique item held by the parent presentation object, newest first.
 * getCollection ignores the criteria it is given and asks the scan manager for the scans linked to
 * the item's ID. It then sorts them by scan timestamp in descending order. No data-entry dialog is
 * supplied, and no row is selected after a fill.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.Scan;
import obvatia.models.scan.ScanTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The scans of the unique item shown on the maintain unique item screen, the newest first.
 */
public class ScanTable extends JABSTablePanel {

	private transient ABSResourceBundle res;

	public ScanTable(JABSPresentationObject parentPresentationObject) {
		super(false, 0);
		res = ABSResourceBundle.getBundle("MaintainUnique_Res");
		setTitle(res.getString("titleScans"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
		setSelectFirstLineAfterPopulate(false);
	}

	/**
	 * Reads the scans of the item; an inquiry (from the garments per wearer or the unique items
	 * inquiry) shows them without the tool bar.
	 */
	public void populate(boolean inquiry) {
		if (inquiry) {
			// The tool bar is removed before the fill, so an inquiry never shows it.
			setNoToolBar();
		}
		populate();
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		PersistentObject item = getParentPresentationObject() != null ? getParentPresentationObject().getObject() : null;
		// With no parent, no object, or an item without a positive ID, an empty list is returned
		// without a server call.
		if (item == null || item.getID() <= 0) {
			return new ArrayList();
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("uniqueItemLink", 1, Long.valueOf(item.getID()), 9);
		ArrayList scans = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, Scan.class);
		Collections.sort(scans, new Comparator() {
			public int compare(Object o1, Object o2) {
				// Comparing o2 to o1 reverses the natural order, so a later timestamp sorts first.
				return ((Scan) o2).getScanTimestamp().compareTo(((Scan) o1).getScanTimestamp());
			}
		});
		return scans;
	}

	protected IABSTableModel initTableModel() {
		return new ScanTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < 9; i++) {
			// Nine columns: columns 1 and 3 are 180 wide, the rest 100.
			tcm.addColumn(new TableColumn(i, i == 1 || i == 3 ? 180 : 100));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}
}
