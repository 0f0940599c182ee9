/*
 * Read-only table of the customer products linked to the treatment check scheme that the parent
 * JTreatmentCheckScheme currently shows. getCollection reads the parent's current object on every
 * load, so the rows follow whichever scheme the parent displays. A missing scheme, or one whose ID
 * is not positive, gives no rows. The nested model turns each ProductListPerCustomer into six
 * columns, with headers from the TreatmentCheckScheme_Res bundle.
 */
package obvatia.forms.ors;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

/**
 * The products of customers that use the treatment check scheme shown in JTreatmentCheckScheme.
 */
public class ProductTreatmentCheckSchemeTable extends JABSTablePanel {

	private static final long serialVersionUID = 1L;

	private final JTreatmentCheckScheme parent;

	public ProductTreatmentCheckSchemeTable(JTreatmentCheckScheme parent, String title) {
		super(false, BTN_PRINT | BTN_SHOW_COLUMNS);
		this.parent = parent;
		setTitle(title);
		setReportTitle(title);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		TreatmentCheckScheme scheme = (TreatmentCheckScheme) parent.getCurrentObject();
		// A missing scheme, or one with an ID of zero or below, yields an empty list without any
		// server call.
		if (scheme == null || scheme.getID() <= 0) {
			return new ArrayList();
		}
		// Callers may pass null criteria; a fresh set is made so that the scheme condition can
		// still be added.
		if (sc == null) {
			sc = new SelectionCriteria();
		}
		// The scheme filter is added to the caller's criteria, so any conditions already in sc
		// also apply to the query.
		sc.addCondition("TREATMENTCHECKSCHEME_ID", 1, Long.valueOf(scheme.getID()), 9);
		return ProxyAppServer.getInstance().getContractMgr().genericGetAll(sc, ProductListPerCustomer.class);
	}

	protected IABSTableModel initTableModel() {
		return new ProductTreatmentCheckSchemeTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			// Columns 1 and 3 (customer name and product description) get 180; every other column
			// gets 80.
			tcm.addColumn(new TableColumn(i, i == 1 || i == 3 ? 180 : 80));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// the products are only shown
		return null;
	}

	static class ProductTreatmentCheckSchemeTableModel extends ABSPOTableModel {

		private static final String[] COLUMN_KEYS = {"colCustomerNumber", "colCustomerName", "colProductCode", "colProductDescription", "colSize", "colFinishingMethod"};

		private static final Class[] COLUMN_CLASSES = {Long.class, String.class, String.class, String.class, String.class, String.class};

		protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentCheckScheme_Res");

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			// Each related object may be absent: a missing customer, product, size definition or
			// finishing method leaves its cells empty instead of failing.
			ProductListPerCustomer o = (ProductListPerCustomer) getObjectAt(row);
			if (o == null) {
				return null;
			}
			switch (column) {
			case 0:
				// Boxed as Long to match the class given for column 0.
				return o.getCustomer() == null ? null : Long.valueOf(o.getCustomer().getNumber());
			case 1:
				return o.getCustomer() == null ? null : o.getCustomer().getName();
			case 2:
				return o.getProduct() == null ? null : o.getProduct().getCode();
			case 3:
				return o.getProduct() == null ? null : o.getProduct().getDescription();
			case 4:
				return o.getSizeDefinition() == null ? null : o.getSizeDefinition().getCode();
			case 5:
				return o.getFinishingMethod() == null ? null : o.getFinishingMethod().getCode();
			default:
				return null;
			}
		}
	}
}
