/*
 * A grid of the unique garments for one wearer employment, optionally narrowed to one inventory
 * line. getCollection asks the scan manager for them by wearer ID, employment sequence number and
 * inventory line. The inner GarmentsTableModel turns each UniqueItem into nine cells. The
 * toolbar's Move button gathers the selected garments and opens MoveUniqueItemsDialog, passing the
 * employment and this panel. The static createDtoWearerProduct is independent of the grid and
 * builds the wearer and product key of a single garment.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The unique garments a wearer has in circulation for one employment (all of them, or those of
 * one line of the wearer's inventory). The garments selected can be moved to another wearer.
 */
public class GarmentPerWearerTable extends JABSTablePanel {

	/**
	 * Set once in the constructor; every refill queries the same employment and inventory line.
	 */
	private WearerEmployment wearerEmployment;
	private WearerInventory wearerInventory;

	/**
	 * Created in getButtonsToolBarSpecial, not in the constructor.
	 */
	private JABSButton btnMove;

	/**
	 * @param wearerInventory the inventory line whose garments are shown; null: all garments of
	 *        the employment
	 */
	public GarmentPerWearerTable(WearerEmployment wearerEmployment, WearerInventory wearerInventory) {
		super(false, 0);
		this.wearerEmployment = wearerEmployment;
		this.wearerInventory = wearerInventory;
		setSelectFirstLineAfterPopulate(false);
	}

	/**
	 * The wearer and product of the garment, as the check of open work orders reads them (ID: the
	 * wearer employment of the garment; finishing method -1: any).
	 */
	public static DTOWearerProduct createDtoWearerProduct(UniqueItem uniqueItem) {
		DTOWearerProduct d = new DTOWearerProduct();
		// Only a non-pool garment that has an employment gets an ID; pool garments keep the DTO's
		// default ID.
		if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
			d.setID(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID());
		}
		// A missing product, size or finishing method is passed as -1.
		d.setProductId(uniqueItem.getProduct() != null ? uniqueItem.getProduct().getID() : -1L);
		d.setSizeId(uniqueItem.getSizeDefinition() != null ? uniqueItem.getSizeDefinition().getID() : -1L);
		d.setFinshingMethodId(uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L);
		return d;
	}

	protected ArrayList getButtonsToolBarSpecial() {
		ArrayList buttons = new ArrayList();
		// called while the panel is built: the bundle is read here
		btnMove = new JABSButton(ABSResourceBundle.getBundle("Wearer_Res").getString("btnMoveGarments_Text"));
		btnMove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionMove();
			}
		});
		// The special toolbar holds only this one button.
		buttons.add(btnMove);
		return buttons;
	}

	/** The garments selected move to another wearer. */
	private void actionMove() {
		// Returns with no selection, so the move dialog never opens empty.
		int[] rows = getTable().getSelectedRows();
		if (rows == null || rows.length == 0) {
			return;
		}
		ArrayList uniqueItems = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			// Selected rows are view indexes; converting them to model rows picks the right
			// garment even when the view is sorted.
			uniqueItems.add(getTableModel().getObjectAt(getTable().convertViewRowToModelRow(rows[i])));
		}
		try {
			// The dialog is given this panel as well as the garments and their current employment.
			MoveUniqueItemsDialog dlg = new MoveUniqueItemsDialog(getParentFrame(), wearerEmployment, this, uniqueItems);
			dlg.openDialog();
		} catch (Exception e) {
			// A failure opening the dialog is shown to the user and not thrown further.
			ExceptionHandler.handle(e);
		}
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// Without a saved wearer (ID of 0 or less) the server is not asked and the grid stays
		// empty.
		if (wearerEmployment == null || wearerEmployment.getWearer() == null || wearerEmployment.getWearer().getID() <= 0) {
			return new ArrayList();
		}
		ArrayList garments = ProxyAppServer.getInstance().getScanMgr().getUniqueGarmentsPerWearer(
				wearerEmployment.getWearer().getID(), wearerEmployment.getSequenceNumber(), wearerInventory);
		// A null reply from the server is shown as an empty grid.
		return garments != null ? garments : new ArrayList();
	}

	protected IABSTableModel initTableModel() {
		return new GarmentsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Nine widths, in the same order as the columnKeys of GarmentsTableModel.
		int[] widths = {110, 90, 200, 60, 140, 140, 90, 90, 60};
		for (int i = 0; i < widths.length; i++) {
			tcm.addColumn(new TableColumn(i, widths[i]));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	/**
	 * A garment: its ID code, product, size, status, stay, last scans and washes.
	 */
	private class GarmentsTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

		/**
		 * columnKeys and columnClasses must stay the same length and order: column count, headers
		 * and cell types are all read by index from them.
		 */
		private final String[] columnKeys = {"colPrimaryID", "colProduct", "colDescription", "colSize", "colStatus", "colStay",
				"colLastInScanDate", "colLastOutScanDate", "colWashes"};

		/**
		 * The two scan dates are typed as Date and the washes as Integer, so the table renders
		 * them as such rather than as text.
		 */
		private final Class[] columnClasses = {String.class, String.class, String.class, String.class, String.class, String.class,
				java.util.Date.class, java.util.Date.class, Integer.class};

		public int getColumnCount() {
			return columnKeys.length;
		}

		public String getColumnName(int column) {
			return res.getString(columnKeys[column]);
		}

		public Class getColumnClass(int column) {
			return columnClasses[column];
		}

		public Object getValueAt(int row, int column) {
			UniqueItem ui = (UniqueItem) getObjectAt(row);
			// A row without a garment shows empty cells.
			if (ui == null) {
				return null;
			}
			switch (column) {
			case 0:
				return ui.getPrimaryID();
			case 1:
				return ui.getProduct() != null ? ui.getProduct().getCode() : null;
			case 2:
				return ui.getProduct() != null ? ui.getProduct().getDescription() : null;
			case 3:
				return ui.getSizeDefinition() != null ? ui.getSizeDefinition().getCode() : null;
			case 4:
				// A status with code "10" and description "In use" shows as "10 In use"; the stay
				// joins its number and description the same way.
				return ui.getStatus() != null ? ui.getStatus().getCode() + " " + ui.getStatus().getDescription() : null;
			case 5:
				return ui.getStay() != null ? ui.getStay().getStayNr() + " " + ui.getStay().getDescription() : null;
			case 6:
				return ui.getLastInScanDate();
			case 7:
				return ui.getLastOutScanDate();
			case 8:
				// Boxed to match the Integer class declared for this column.
				return Integer.valueOf(ui.getWashesTotal());
			default:
				return null;
			}
		}
	}
}
