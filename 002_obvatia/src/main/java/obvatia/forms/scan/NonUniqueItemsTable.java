/*
 * Shows, in a grid with no toolbar, the non unique items of one wearer inventory, with a header
 * field for the number ticked. populate(WearerInventory) turns the inventory into selection
 * criteria and hands them to the inherited populate. The base panel then fetches the rows through
 * getCollection, shows them through the table model and lays them out with the column model built
 * here. The header label and count field are created in createHeaderPanel, so both the resource
 * bundle and getTxtNrItemsSelected stay null until that method has run.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.models.scan.NonUniqueItemsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.FlowLayout;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The non unique garments of a wearer inventory on the return to stock screen: the garments to
 * return or rag are ticked, and how many are ticked is shown.
 */
public class NonUniqueItemsTable extends JABSTablePanel {

	private transient ABSResourceBundle res;

	private JABSRedisplayField txtNrItemsSelected;

	public NonUniqueItemsTable(JABSPresentationObject parentPresentationObject) {
		super(false, 0);
		setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
		// After a populate no row is selected on its own, so nothing is ticked or acted on until
		// the user chooses.
		setSelectFirstLineAfterPopulate(false);
		setNoToolBar();
	}

	protected void createHeaderPanel() {
		res = ABSResourceBundle.getBundle("ReturnToStock_Res");
		txtNrItemsSelected = new JABSRedisplayField();
		txtNrItemsSelected.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		// The count starts at zero; the field is only redisplayed here and whoever ticks rows must
		// update it.
		txtNrItemsSelected.setText("0");
		headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		headerPanel.add(new JLabel(res.getString("lblNrItemsSelected")));
		headerPanel.add(txtNrItemsSelected);
	}

	/** The field showing how many garments are ticked. */
	public JABSRedisplayField getTxtNrItemsSelected() {
		return txtNrItemsSelected;
	}

	/**
	 * Shows the non unique garments of the wearer inventory.
	 */
	public void populate(WearerInventory wearerInventory) {
		SelectionCriteria sc = new SelectionCriteria();
		// The only condition narrows the rows to the ID of the given inventory; populate(sc) then
		// reads them through getCollection.
		sc.addCondition("wearerInventory", 1, Long.valueOf(wearerInventory.getID()), 9);
		populate(sc);
	}

	/** The conditions of the rows shown. */
	public void setCurrentSelectionCriteria(SelectionCriteria currentSelectionCriteria) {
		this.currentSelectionCriteria = currentSelectionCriteria;
	}

	/**
	 * The rows come from the scan manager on the application server, as NonUniqueItem objects
	 * matching the conditions; failures are thrown to the caller.
	 */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().genericGetAll(conditions, NonUniqueItem.class);
	}

	protected IABSTableModel initTableModel() {
		return new NonUniqueItemsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Seven columns bound to model indexes 0 to 6, each with its preferred width in pixels;
		// the model must offer at least seven columns.
		tcm.addColumn(new TableColumn(0, 50));
		tcm.addColumn(new TableColumn(1, 60));
		tcm.addColumn(new TableColumn(2, 90));
		tcm.addColumn(new TableColumn(3, 90));
		tcm.addColumn(new TableColumn(4, 150));
		tcm.addColumn(new TableColumn(5, 150));
		tcm.addColumn(new TableColumn(6, 60));
		return tcm;
	}

	/**
	 * No data entry dialog is created for these rows.
	 */
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}
}
