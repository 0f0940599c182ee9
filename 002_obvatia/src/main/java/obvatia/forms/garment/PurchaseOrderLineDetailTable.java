/*
 * Lists and edits the detail lines of one purchase order line, which is the parent form. The rows
 * are kept in the table model: DetailDialog adds a new object or replaces the selected one, and
 * JDetail maps a row to and from its fields. JDetail marks a new detail 'I' and a changed one 'U'
 * and writes nothing itself. Removing a row doesn't go to the database from this panel, so the
 * details are stored later together with the line.
 */
package obvatia.forms.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The detail lines of a purchase order line (advanced purchasing): the quantities ordered and
 * cancelled per customer and origin, with prewash and customer ownership. They are stored with
 * the line (savePurchaseOrderLineDetails).
 */
public class PurchaseOrderLineDetailTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrderLineDetails_Res");

	public PurchaseOrderLineDetailTable(JPurchaseOrderLineForAdvancedPurchasing parent) {
		super(false, 1 | 2 | 4);
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrderLineDetails_Res");
		}
		// The parent is registered so JDetail can attach new details to the parent's
		// PurchaseOrderLine.
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setDelFromDatabase(false);
		setTitle(res.getString("titleOrderLineDetails"));
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// A generic fetch of the PurchaseOrderLineDetail rows that match the criteria; null
		// becomes an empty list.
		ArrayList rows = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, PurchaseOrderLineDetail.class);
		return rows != null ? rows : new ArrayList();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog shares this panel's model, so whatever it saves lands straight in these rows.
		return new DetailDialog(getAccessLevel(), tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new DetailsModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < 6; i++) {
			// Six columns: the customer at 180 and the other five at 80.
			tcm.addColumn(new TableColumn(i, i == 0 ? 180 : 80));
		}
		return tcm;
	}

	class DetailsModel extends ABSPOChildTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrderLineDetails_Res");

		/**
		 * The order of the keys fixes the column order used by getValueAtColumn; an index outside
		 * 0 to 5 throws ArrayIndexOutOfBoundsException in getColumnName.
		 */
		private final String[] keys = {"colCustomer", "colQuantityOrdered", "colQuantityCancelled", "colOrigin", "colPrewash",
				"colCustomerOwned"};

		public int getColumnCount() {
			return keys.length;
		}

		public String getColumnName(int col) {
			return res.getString(keys[col]);
		}

		public Class getColumnClass(int col) {
			// The quantities and origin (1 to 3) are Integer, and prewash and customer owned (4
			// and 5) are Boolean, so they show as check boxes.
			switch (col) {
			case 0:
				return String.class;
			case 4:
			case 5:
				return Boolean.class;
			default:
				return Integer.class;
			}
		}

		protected Object getValueAtColumn(IPOChild poChild, int col) {
			PurchaseOrderLineDetail d = (PurchaseOrderLineDetail) poChild;
			switch (col) {
			case 0:
				// A detail without a customer link shows an empty customer cell.
				return d.getCustomerLink() != null ? d.getCustomerLink().getName() : null;
			case 1:
				return Integer.valueOf(d.getQuantityOrdered());
			case 2:
				return Integer.valueOf(d.getQuantityCancelled());
			case 3:
				return Integer.valueOf(d.getOrigin());
			case 4:
				// Prewash is stored as a number, and only 1 counts as true.
				return Boolean.valueOf(d.getPrewash() == 1);
			default:
				return Boolean.valueOf(d.isCustomerOwned());
			}
		}
	}

	/** Adds and changes one detail line (kept in the table until the line is stored). */
	class DetailDialog extends JDataEntryDialog {

		DetailDialog(int accessLevel, IABSTableModel tableModel) {
			super(accessLevel, tableModel, true);
			// Points the dialog at the enclosing table, whose selected row updateTableModel reads.
			this.tablePanel = PurchaseOrderLineDetailTable.this;
			setSize(420, 260);
			setTitleForm(res.getString("titleOrderLineDetails"));
		}

		protected JABSPresentationObjectGeneric createPresentationObject() {
			return new JDetail();
		}

		protected void updateTableModel(PersistentObject po) {
			// Modes 1 and 4 append the object as a new row. Every other mode replaces the selected
			// model row, and nothing happens when no row is selected.
			if (getMode() == 1 || getMode() == 4) {
				tableModel.addObject(po);
			} else {
				int row = getTablePanel().getSelectedModelRow();
				if (row >= 0) {
					((ABSPOChildTableModel) tableModel).updateObject(row, po, true);
				}
			}
		}
	}

	/**
	 * The form of the detail dialog. Only the quantities and the two flags can be edited here; the
	 * customer and origin are shown only in the table.
	 */
	class JDetail extends JABSPresentationObject {

		JABSNumberTextField txtOrdered;
		JABSNumberTextField txtCancelled;
		JABSCheckBox cbPrewash;
		JABSCheckBox cbCustomerOwned;

		protected void jbInit() {
			txtOrdered = new JABSNumberTextField();
			// Only positive numbers are accepted for both quantities.
			txtOrdered.setPositive(true);
			txtCancelled = new JABSNumberTextField();
			txtCancelled.setPositive(true);
			cbPrewash = new JABSCheckBox(res.getString("colPrewash"));
			cbCustomerOwned = new JABSCheckBox(res.getString("colCustomerOwned"));
			ABSGridBagPanel p = new ABSGridBagPanel();
			p.addFilledComponent(new JLabel(res.getString("colQuantityOrdered")), 1, 1, 1, 1, 2);
			p.addFilledComponent(txtOrdered, 1, 2, 1, 1, 2);
			p.addFilledComponent(new JLabel(res.getString("colQuantityCancelled")), 2, 1, 1, 1, 2);
			p.addFilledComponent(txtCancelled, 2, 2, 1, 1, 2);
			p.addFilledComponent(cbPrewash, 3, 2, 1, 1, 2);
			p.addFilledComponent(cbCustomerOwned, 4, 2, 1, 1, 2);
			setLayout(new BorderLayout());
			add(p, BorderLayout.NORTH);
		}

		public PersistentObject load(long id) throws Exception {
			// The id is ignored: the detail is taken from the selected table row, because it may
			// not exist in the database yet.
			int row = getSelectedModelRow();
			return row >= 0 ? (PersistentObject) getTableModel().getObjectAt(row) : null;
		}

		protected void mapObjectToScreen(PersistentObject po) {
			PurchaseOrderLineDetail d = (PurchaseOrderLineDetail) po;
			if (d == null) {
				// A new detail is flagged 'I' for insert and linked to the parent line. It is made
				// current so that mapScreenToObject has an object to fill when the dialog saves.
				d = new PurchaseOrderLineDetail();
				d.setDbFlag('I');
				if (getParentObject() instanceof PurchaseOrderLine) {
					d.setPurchaseOrderLine((PurchaseOrderLine) getParentObject());
				}
				setCurrentObject(d);
			}
			txtOrdered.setValue(d.getQuantityOrdered());
			txtCancelled.setValue(d.getQuantityCancelled());
			cbPrewash.setSelected(d.getPrewash() == 1);
			cbCustomerOwned.setSelected(d.isCustomerOwned());
		}

		protected void mapScreenToObject(PersistentObject po) {
			PurchaseOrderLineDetail d = (PurchaseOrderLineDetail) po;
			d.setQuantityOrdered((int) txtOrdered.getValue());
			d.setQuantityCancelled((int) txtCancelled.getValue());
			// Writes 1 or 0, matching the == 1 test used when reading.
			d.setPrewash(cbPrewash.isSelected() ? 1 : 0);
			d.setCustomerOwned(cbCustomerOwned.isSelected());
			// Only details that already have an ID become 'U'. A new one (ID 0) keeps the 'I' it
			// got in mapObjectToScreen, so it is still inserted.
			if (d.getID() > 0) {
				d.setDbFlag('U');
			}
		}

		/**
		 * Nothing is written here, because the detail waits in the table model until its line is
		 * stored.
		 */
		public void create() throws Exception {
		}

		public void store() throws Exception {
		}
	}
}
