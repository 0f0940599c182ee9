/*
 * Lists the alternatives of the washing process on the parent screen, read through the product
 * manager by the parent's ID. Alternatives are chosen in the AvailableAltWashingProcess dialog,
 * which receives this table and the current access level. Removals stay in the table until the
 * parent is saved.
 */
package obvatia.forms.product;

import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WashingProcessAlternative;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The alternative washing programs of a washing process (those a batch of it may also be washed
 * with): chosen in the available / selected dialog and saved with the washing process.
 */
public class AlternativeProgramTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WashingProcess_Res");

	public AlternativeProgramTable(JABSPresentationObject parent) {
		super(false, 111);
		if (res == null) {
			res = ABSResourceBundle.getBundle("WashingProcess_Res");
		}
		setTitle(res.getString("titleAlternative_Wash_Processes"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		// Deleting takes the row out of the table only; the stored alternative is left to the save
		// of the washing process.
		setDelFromDatabase(false);
	}

	/** The alternatives stored for the washing process shown; none for a new one. */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		WashingProcess wp = (WashingProcess) getParentObject();
		// The check runs before the query, so a process with an ID of zero or less never causes a
		// server call.
		if (wp == null || wp.getID() <= 0) {
			return new ArrayList();
		}
		SelectionCriteria sc = new SelectionCriteria();
		// Restricts the query by the parent's ID on the WASHINGPROCESS_ID column.
		sc.addCondition("WASHINGPROCESS_ID", 1, Long.valueOf(wp.getID()), 9);
		return ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, WashingProcessAlternative.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new AvailableAltWashingProcess(getAccessLevel(), this);
	}

	protected IABSTableModel initTableModel() {
		return new AlternativeWashingProgramModel();
	}

	/** Rows: code and description of the alternative washing process. */
	public static class AlternativeWashingProgramModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WashingProcess_Res");

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int column) {
			// Every column other than 0 takes the description heading.
			return res.getString(column == 0 ? "colCode" : "colDescription");
		}

		public Object getValueAt(int row, int column) {
			WashingProcessAlternative wpa = (WashingProcessAlternative) getObjectAt(row);
			// An entry without an alternative process yields null in both columns instead of
			// failing.
			if (wpa == null || wpa.getAlternativeWashingProcess() == null) {
				return null;
			}
			return column == 0 ? wpa.getAlternativeWashingProcess().getCode() : wpa.getAlternativeWashingProcess().getDescription();
		}
	}
}
