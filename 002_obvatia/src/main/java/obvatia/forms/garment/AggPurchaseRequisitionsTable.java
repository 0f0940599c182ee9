/*
 * A table panel, with only a modify button, that asks the garment manager for purchase
 * requisitions summed at the subclass's level for one stock room and supplier.
 * populate(stockRoomID, supplierID) stores both keys and runs the panel's usual populate, which
 * calls getCollection. Columns are the supplier, then the subclass's subject columns, then five
 * fixed ones. Opening a row builds a JDataEntryDialog whose JMakeUpPurchaseRequisition takes the
 * selected row itself rather than loading it by ID, with the table's screen as parent.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The purchase requisitions of a stock room (and supplier) summed per ordering terms of one
 * level (GarmentMgr.getAggregatedPurchaseRequisitions): supplier, the model, product or size
 * the terms are for, delivery days, minimum order and package quantity, purchase price and the
 * quantity to order in total. A row is a DTOSupplierOrderingTerm; the screen shows the
 * requisitions of the row selected.
 */
public abstract class AggPurchaseRequisitionsTable extends JABSTablePanel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");

	private final int level;
	/** the screen the table is on (JPurchaseRequisition) */
	private final JABSPresentationObject parent;
	/**
	 * -1 means no stock room chosen yet; getCollection then returns no rows.
	 */
	private long stockRoomID = -1;
	private long supplierID = -1;

	/**
	 * @param level 1 supplier model, 2 supplier product, 3 supplier product size
	 */
	protected AggPurchaseRequisitionsTable(JABSPresentationObject parent, int level) {
		super(false, BTN_MODIFY);
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
		}
		this.level = level;
		this.parent = parent;
		setNoRemoteDataContainer(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public int getLevel() {
		return level;
	}

	/** The sums of the requisitions of the stock room, of the supplier when above 0. */
	public void populate(long stockRoomID, long supplierID) {
		this.stockRoomID = stockRoomID;
		this.supplierID = supplierID;
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// A zero or negative stock room, the -1 default included, gives an empty list without
		// asking the server.
		if (stockRoomID <= 0) {
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getGarmentMgr().getAggregatedPurchaseRequisitions(stockRoomID, supplierID, level);
	}

	/**
	 * A no-op: nothing is deleted from this table.
	 */
	public void deleteRecord(long id) throws Exception {
	}

	/**
	 * The row opens in JMakeUpPurchaseRequisition, whose parent is the screen of the table: the
	 * requisitions of the row's ordering terms, made up with new ones (JPurchasingRequisition).
	 */
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), getTableModel(), true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				return new JMakeUpPurchaseRequisition() {
					// the row is the ordering terms with their sums, as the table holds it
					public PersistentObject load(long id) {
						// The id argument is ignored; the screen gets the selected row object.
						return (PersistentObject) AggPurchaseRequisitionsTable.this.getSelectedObject();
					}
				};
			}
		};
		// after the dialog made itself the parent
		dialog.getPresentationObject().setParentPresentationObject(parent);
		dialog.setTitleForm(res.getString("titleAggregatePurchaseRequistions"));
		dialog.setSize(1000, 650);
		return dialog;
	}

	/** The title of the column that names what the terms are for, and its value. */
	protected abstract String getSubjectColumnName(int index);

	protected abstract Object getSubjectValue(DTOSupplierOrderingTerm dto, int index);

	/** How many columns name what the terms are for. */
	protected abstract int getSubjectColumnCount();

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			public int getColumnCount() {
				// One supplier column, the subject columns, then five fixed ones; e.g. level 3
				// with three subject columns gives 1 + 3 + 5 = 9.
				return 1 + getSubjectColumnCount() + 5;
			}

			public String getColumnName(int col) {
				// the model is used while the panel is built, before the fields of the panel are set
				if (res == null) {
					res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
				}
				if (col == 0) {
					return res.getString("lblSupplier");
				}
				int s = getSubjectColumnCount();
				// Table columns 1 to s are the subject columns, passed on as index col - 1, so
				// subject index 0 is table column 1.
				if (col <= s) {
					return getSubjectColumnName(col - 1);
				}
				// Past the subject columns col - s runs 1 to 5; with s = 2, column 3 is delivery
				// days and column 7 the quantity to order.
				switch (col - s) {
				case 1:
					return res.getString("lblSupplierDeliveryDays");
				case 2:
					return res.getString("lblMinOrderQuantity");
				case 3:
					return res.getString("lblPackageQuantity");
				case 4:
					return res.getString("lblPurchasePrice");
				default:
					return res.getString("lblQtyToOrder");
				}
			}

			public Class getColumnClass(int col) {
				int s = getSubjectColumnCount();
				// Column 0 also falls here, so the supplier column is text.
				if (col <= s) {
					return String.class;
				}
				// Only the purchase price (col - s == 4) is a Double; the other fixed columns are
				// integers.
				return col - s == 4 ? Double.class : Integer.class;
			}

			public Object getValueAt(int row, int col) {
				DTOSupplierOrderingTerm dto = (DTOSupplierOrderingTerm) getObjectAt(row);
				if (dto == null) {
					return null;
				}
				if (col == 0) {
					// Supplier number and name joined by a space; a null name leaves just the
					// number and a trailing space, e.g. "123 ".
					return dto.getSupplierNumber() + " " + (dto.getSupplierName() != null ? dto.getSupplierName() : "");
				}
				int s = getSubjectColumnCount();
				if (col <= s) {
					return getSubjectValue(dto, col - 1);
				}
				switch (col - s) {
				case 1:
					return Integer.valueOf(dto.getDeliveryDays());
				case 2:
					// Shown only when the value is a Number, cut to its int part (12.7 shows 12);
					// any other value leaves the cell empty.
					return dto.getMinOrderQuantity() instanceof Number ? Integer.valueOf(((Number) dto.getMinOrderQuantity()).intValue()) : null;
				case 3:
					return Integer.valueOf(dto.getPackageQuantity());
				case 4:
					return Double.valueOf(dto.getPurchasePrice());
				default:
					return Integer.valueOf(dto.getQtyOrdered());
				}
			}
		};
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// n matches the model's getColumnCount, so every model column gets a view column.
		int n = 1 + getSubjectColumnCount() + 5;
		tcm.addColumn(new TableColumn(0, 160));
		for (int i = 1; i < n; i++) {
			// Subject columns get width 140, the five fixed columns 80.
			tcm.addColumn(new TableColumn(i, i <= getSubjectColumnCount() ? 140 : 80));
		}
		return tcm;
	}
}
