/*
 * Lists every business unit as code and description, loaded when the panel is built. Rows come
 * from the plant manager's genericGetAll and deletes go to genericDelete by id. Opening a row
 * shows a 900 by 750 JDataEntryDialog that hosts a JBusinessUnit screen.
 */
package obvatia.forms.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.Collection;

/**
 * The business units (menu item BusinessUnit); each is kept in the window of JBusinessUnit.
 */
public class BusinessUnitTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");

	public BusinessUnitTable(Frame parent) {
		super();
		setTitle(res.getString("titleBusinessUnit"));
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// sc is passed through to the plant manager unchanged.
		return ProxyAppServer.getInstance().getPlantMgr().genericGetAll(sc, BusinessUnit.class);
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericDelete(id, BusinessUnit.class);
	}

	protected IABSTableModel initTableModel() {
		// built from the superclass constructor, before the field initializers
		return new ABSCodeDescriptionTableModel() {
			// Loaded by the anonymous class's own initializer, so getColumnName does not depend on
			// the outer res field, which is not yet set while this model is built.
			private transient ABSResourceBundle columnRes = ABSResourceBundle.getBundle("BusinessUnit_Res");

			protected String getDescription(Object obj) {
				return ((BusinessUnit) obj).getDescription();
			}

			public String getColumnName(int column) {
				// Column 0 takes the code label, every other column the description label.
				return columnRes.getString(column == 0 ? "lblCode_Text" : "lblDescription_Text");
			}
		};
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets the panel's access level and table model, and each call builds a new
		// JBusinessUnit screen for it.
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				return new JBusinessUnit();
			}
		};
		dialog.setTitleForm(res.getString("titleBusinessUnit"));
		dialog.setSize(900, 750);
		return dialog;
	}
}
