/*
 * Lists the cost price lists as code and description and opens each in a JCostPriceList screen
 * inside a 900 by 650 JDataEntryDialog. Rows are loaded through the plant manager's genericGetAll
 * when the panel is built and deleted by id through genericDelete. Column widths are fixed at 120
 * pixels for the code and 300 for the description.
 */
package obvatia.forms.plant;

import obvatia.bl.plant.CostPriceList;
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

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The cost price lists (menu item CostPriceList); each is kept with its prices in the window of JCostPriceList.
 */
public class CostPriceListTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CostPriceList_Res");

	public CostPriceListTable(Frame parent) {
		super();
		setTitle(res.getString("Title"));
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return ProxyAppServer.getInstance().getPlantMgr().genericGetAll(sc, CostPriceList.class);
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericDelete(id, CostPriceList.class);
	}

	protected IABSTableModel initTableModel() {
		// built from the superclass constructor, before the field initializers
		return new ABSCodeDescriptionTableModel() {
			// Loaded by the anonymous class's own initializer, so getColumnName does not depend on
			// the outer res field, which is not yet set while this model is built.
			private transient ABSResourceBundle columnRes = ABSResourceBundle.getBundle("CostPriceList_Res");

			protected String getDescription(Object obj) {
				return ((CostPriceList) obj).getDescription();
			}

			public String getColumnName(int column) {
				// Column 0 uses the "Code" key, every other column "Description".
				return columnRes.getString(column == 0 ? "Code" : "Description");
			}
		};
	}

	protected TableColumnModel initTableColumnModel() {
		// Model indexes 0 and 1 map to the code and description of the table model; a column added
		// to the model needs its own TableColumn here as well.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 120));
		tcm.addColumn(new TableColumn(1, 300));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				// The dialog itself is passed in, so the JCostPriceList screen is bound to the
				// dialog that shows it.
				return new JCostPriceList(this);
			}
		};
		dialog.setTitleForm(res.getString("Title"));
		dialog.setSize(900, 650);
		return dialog;
	}
}
