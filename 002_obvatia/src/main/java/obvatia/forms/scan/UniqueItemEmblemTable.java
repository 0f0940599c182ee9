/*
 * Read-only table panel of the emblems linked to one unique item. The parent presentation object
 * supplies the item. getCollection loads that item's emblems from the scan manager, matching them
 * on the link column. Until a stored item is shown, the list is empty and no server call is made.
 * Rows come from UniqueItemEmblemTableModel in six columns, with no tool bar and no edit dialog.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.models.scan.UniqueItemEmblemTableModel;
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

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The emblems attached to the unique item shown on the maintain unique item screen.
 */
public class UniqueItemEmblemTable extends JABSTablePanel {

	private transient ABSResourceBundle res;

	public UniqueItemEmblemTable(JABSPresentationObject parentPresentationObject) {
		super(false, 0);
		res = ABSResourceBundle.getBundle("MaintainUnique_Res");
		setTitle(res.getString("titleEmblems"));
		// The parent must be a JABSPresentationObjectGeneric; any other JABSPresentationObject
		// fails this cast with a ClassCastException.
		setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
		// Populating leaves the selection alone, so loading an item's emblems does not select a
		// row.
		setSelectFirstLineAfterPopulate(false);
		setNoToolBar();
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		PersistentObject item = getParentPresentationObject() != null ? getParentPresentationObject().getObject() : null;
		// An item with no parent, or one not yet stored (ID zero or below), gives an empty list
		// without asking the server.
		if (item == null || item.getID() <= 0) {
			return new ArrayList();
		}
		SelectionCriteria sc = new SelectionCriteria();
		// The single condition compares the emblem's UNIQUEITEM_LINK_ID with the item's ID, boxed
		// as a Long.
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(item.getID()), 9);
		return ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, UniqueItemEmblem.class);
	}

	protected IABSTableModel initTableModel() {
		return new UniqueItemEmblemTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// Six columns, in model order, with widths in pixels. The indexes must match the columns
		// UniqueItemEmblemTableModel provides.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(2, 150));
		tcm.addColumn(new TableColumn(3, 70));
		tcm.addColumn(new TableColumn(4, 70));
		tcm.addColumn(new TableColumn(5, 70));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// There is no data entry dialog, so rows cannot be opened for editing from this panel.
		return null;
	}
}
