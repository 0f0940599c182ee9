/*
 * Lists the treatment types in a code-and-description table panel, loaded and deleted through the
 * product manager's generic calls. New and changed rows go through a JDataEntryDialog that wraps a
 * JTreatmentType screen. The dialog shares this panel's table model and access level.
 */
package obvatia.forms.product;

import obvatia.bl.product.TreatmentType;
import obvatia.models.POCodeMLDescriptionTableModel;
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
 * The treatment types (menu item TreatmentType); each is kept in the window of JTreatmentType.
 */
public class TreatmentTypeTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentType_Res");

	public TreatmentTypeTable(Frame parent) {
		super();
		setTitle(res.getString("titleTreatmentType"));
		// Loads the rows as soon as the panel exists, through getCollection.
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, TreatmentType.class);
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getProductMgr().genericDelete(id, TreatmentType.class);
	}

	protected IABSTableModel initTableModel() {
		// built from the superclass constructor, before the field initializers
		return new POCodeMLDescriptionTableModel(false) {
			// The outer res field is still null while this model is being built, so the model
			// loads its own bundle.
			private transient ABSResourceBundle columnRes = ABSResourceBundle.getBundle("TreatmentType_Res");

			public String getColumnName(int column) {
				// Column 0 is headed as the code, and every other column as the description.
				return columnRes.getString(column == 0 ? "lblCode_Text" : "lblDescription_Text");
			}
		};
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// Each call builds a fresh dialog, 750 by 600 pixels, over the panel's own table model.
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				return new JTreatmentType();
			}
		};
		dialog.setTitleForm(res.getString("titleTreatmentType"));
		dialog.setSize(750, 600);
		return dialog;
	}
}
