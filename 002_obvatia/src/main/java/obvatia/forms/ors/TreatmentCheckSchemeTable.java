/*
 * Table panel of all treatment check schemes, read and deleted through the product manager. Rows
 * open in an anonymous JDataEntryDialog whose form is a new JTreatmentCheckScheme. Rows are loaded
 * once while the panel is being built.
 */
package obvatia.forms.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.models.ors.TreatmentCheckSchemeTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.Collection;

/**
 * The treatment check schemes (menu item TreatmentCheckScheme); each is kept in the window of
 * JTreatmentCheckScheme.
 */
public class TreatmentCheckSchemeTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentCheckScheme_Res");

	public TreatmentCheckSchemeTable(Frame parent) {
		super();
		setTitle(res.getString("titleTreatmentCheckSchemes"));
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// sc is passed on unchanged and no condition is added, so every scheme matching the
		// caller's criteria, if any, is listed.
		return ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, TreatmentCheckScheme.class);
	}

	public void deleteRecord(long id) throws Exception {
		// Deletion goes to the server by ID at once, without going through the scheme's window.
		ProxyAppServer.getInstance().getProductMgr().genericDelete(id, TreatmentCheckScheme.class);
	}

	protected IABSTableModel initTableModel() {
		return new TreatmentCheckSchemeTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// A new anonymous dialog is built on each call, sharing this panel's table model.
		return new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				return new JTreatmentCheckScheme();
			}
		};
	}
}
