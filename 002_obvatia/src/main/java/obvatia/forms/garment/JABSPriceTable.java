/*
 * Lists and edits the prices held by a JABSPriceField without writing to the database itself.
 * Every change builds a copy of the field's price list, passes it to priceField.pricesChanged and
 * then redraws the table from the field through populatePrices. PricesModel shows each price as a
 * start date and an amount, PriceDialog opens a JPrice for one price, and JPrice either creates a
 * price through the field or writes into the selected one. The state of each price is kept in its
 * db flag: 'I' when created, 'U' when a stored price changes, and 'D' when a stored price is
 * removed, after which the table hides it.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The prices of a price field (JABSPriceField) with their start dates. A price is added or
 * changed in its dialog and removed (marked deleted, it is stored with the parent object); the
 * field shows the price valid today after each change.
 */
public class JABSPriceTable extends JABSTablePanel {

	/**
	 * Also read by JPrice for its labels; transient, so the constructor reloads it if it is null.
	 */
	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");

	protected JABSPresentationObject parentDataEntryForm;
	/**
	 * The field whose price list this table shows and changes; it must not be null, because the
	 * constructor reads its title and mode.
	 */
	protected JABSPriceField priceField;
	protected int extraColumns;

	public JABSPriceTable(JABSPresentationObject parentDataEntryForm, JABSPriceField priceField) {
		this(parentDataEntryForm, priceField, 0);
	}

	/**
	 * extraColumns is only stored here; the column model built below always has two columns.
	 */
	public JABSPriceTable(JABSPresentationObject parentDataEntryForm, JABSPriceField priceField, int extraColumns) {
		super(false, 1 | 2 | 4);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Prices_Res");
		}
		this.parentDataEntryForm = parentDataEntryForm;
		this.priceField = priceField;
		this.extraColumns = extraColumns;
		// Removing a row must not delete it from the database here; deleteRecord only flags or
		// drops the price in the field's list.
		setDelFromDatabase(false);
		setTitle(priceField.getTitle());
		int mode = priceField.getMode();
		// Editing is allowed (level 0) only with a parent form at level 0 and a field mode other
		// than 3. A null parent or any other case gives level 1.
		setAccessLevel(parentDataEntryForm != null && parentDataEntryForm.getAccessLevel() == 0 && mode != 3 ? 0 : 1);
		// Called last, because it reads priceField, which is only set above.
		populatePrices();
	}

	/** Closes the price table (its frame). */
	public void actionCancel() {
		// Pending cell edits are stopped before the window goes away.
		cancelEditing();
		java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(this);
		if (w != null) {
			w.setVisible(false);
			w.dispose();
		}
	}

	/** Shows the prices of the field (those not removed). */
	public void populatePrices() {
		// Prices flagged 'D' stay in the field's list but are never shown; every other flag,
		// including none, is shown.
		ArrayList rows = new ArrayList();
		if (priceField != null && priceField.getAllPrices() != null) {
			for (Object o : priceField.getAllPrices()) {
				if (((IPOPrice) o).getDbFlag() != 'D') {
					rows.add(o);
				}
			}
		}
		populateRows(rows);
	}

	/**
	 * Gives the same rows as populatePrices, ignoring the criteria, but assumes priceField is not
	 * null.
	 */
	public Collection getCollection(obvatia.util.SelectionCriteria sc) throws Exception {
		ArrayList rows = new ArrayList();
		if (priceField.getAllPrices() != null) {
			for (Object o : priceField.getAllPrices()) {
				if (((IPOPrice) o).getDbFlag() != 'D') {
					rows.add(o);
				}
			}
		}
		return rows;
	}

	/** A removed price stays in the prices of the field, marked deleted (a new one is dropped). */
	public void deleteRecord(long id) throws Exception {
		// Works on a copy, so the field only sees the change through pricesChanged.
		ArrayList prices = priceField.getAllPrices() == null ? new ArrayList() : new ArrayList(priceField.getAllPrices());
		// The id argument is not used; the price to remove is the selected row.
		Object selected = getSelectedObject();
		if (selected != null) {
			IPOPrice p = (IPOPrice) selected;
			// A price with an ID above 0 is already stored, so it is kept and flagged 'D' for the
			// parent's save. A price with an ID of 0 or below only exists in the list and is
			// dropped from the copy.
			if (((PersistentObject) p).getID() > 0) {
				p.setDbFlag('D');
			} else {
				prices.remove(p);
			}
		}
		// Called even when nothing is selected; the field then gets an unchanged copy.
		priceField.pricesChanged(prices);
		populatePrices();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets this panel's access level, so a read-only table opens read-only dialogs.
		return new PriceDialog(getAccessLevel(), tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new PricesModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Model column 0 is the start date and column 1 the price, both 120 pixels wide.
		tcm.addColumn(new TableColumn(0, 120));
		tcm.addColumn(new TableColumn(1, 120));
		return tcm;
	}

	class PricesModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int col) {
			return col == 0 ? res.getString("colStartDate") : res.getString("colPrice");
		}

		public Class getColumnClass(int col) {
			// Matches getValueAt: the start date for column 0 and a boxed Double for column 1.
			return col == 0 ? java.util.Date.class : Double.class;
		}

		public Object getValueAt(int row, int col) {
			IPOPrice p = (IPOPrice) getObjectAt(row);
			if (p == null) {
				return null;
			}
			// The start date is taken through JABSPriceField.getStartDate rather than from the
			// price object directly.
			return col == 0 ? JABSPriceField.getStartDate(p) : Double.valueOf(p.getPrice());
		}
	}

	/** Adds or changes one price (start date and price). */
	class PriceDialog extends JDataEntryDialog {

		PriceDialog(int accessLevel, IABSTableModel tableModel) {
			super(accessLevel, tableModel, true);
			// Links the dialog back to the enclosing table.
			this.tablePanel = JABSPriceTable.this;
			setSize(360, 200);
			setTitleForm(priceField.getTitle());
		}

		protected JABSPresentationObjectGeneric createPresentationObject() {
			return new JPrice();
		}

		/**
		 * Receives both created and edited prices. A created one (from JPrice.create) is appended
		 * once; an edited one is already in the list, and contains keeps it from being added
		 * twice.
		 */
		protected void updateTableModel(PersistentObject po) {
			ArrayList prices = priceField.getAllPrices() == null ? new ArrayList() : new ArrayList(priceField.getAllPrices());
			if (!prices.contains(po)) {
				prices.add(po);
			}
			priceField.pricesChanged(prices);
			populatePrices();
		}
	}

	class JPrice extends JABSPresentationObject {

		JABSDateField dfStartDate;
		JABSRealTextField txtPrice;

		protected void jbInit() {
			dfStartDate = new JABSDateField();
			dfStartDate.setNotNull(true);
			txtPrice = new JABSRealTextField();
			// Uses the fraction digits of the price field's own inner field, so the dialog rounds
			// like the field.
			txtPrice.setFractionDigits(priceField.priceField.getFractionDigits());
			ABSGridBagPanel p = new ABSGridBagPanel();
			// Labels go in column 1 and inputs in column 2; the start date is on row 1 and the
			// price on row 2.
			p.addFilledComponent(new JLabel(res.getString("colStartDate")), 1, 1, 1, 1, 2);
			p.addFilledComponent(dfStartDate, 1, 2, 1, 1, 2);
			p.addFilledComponent(new JLabel(res.getString("colPrice")), 2, 1, 1, 1, 2);
			p.addFilledComponent(txtPrice, 2, 2, 1, 1, 2);
			setLayout(new BorderLayout());
			add(p, BorderLayout.NORTH);
		}

		/**
		 * The id is not used; the dialog always edits the row selected in the table.
		 */
		public PersistentObject load(long id) throws Exception {
			Object o = getSelectedObject();
			return (PersistentObject) o;
		}

		protected void mapObjectToScreen(PersistentObject po) {
			// A null object means a new price, which starts on today's date with a price of 0.
			if (po == null) {
				dfStartDate.setDate(new Date(System.currentTimeMillis()));
				txtPrice.setValue(0);
				return;
			}
			dfStartDate.setDate(JABSPriceField.getStartDate((IPOPrice) po));
			txtPrice.setValue(((IPOPrice) po).getPrice());
		}

		protected void mapScreenToObject(PersistentObject po) {
		}

		public void create() throws Exception {
			// The price object is built by the field from the entered date and amount and flagged
			// 'I'. It becomes the current object that PriceDialog.updateTableModel then adds to
			// the list.
			IPOPrice p = priceField.createPrice(dfStartDate.getSQLDate(), txtPrice.getValue());
			p.setDbFlag('I');
			setCurrentObject((PersistentObject) p);
		}

		public void store() throws Exception {
			// Writes the entered date and amount into the selected price object itself, so the
			// change is visible in the list before pricesChanged runs.
			IPOPrice p = (IPOPrice) getCurrentObject();
			try {
				JABSPriceField.setPrice(p, dfStartDate.getSQLDate(), txtPrice.getValue());
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			// Only stored prices (ID above 0) get 'U'; a price not yet stored keeps the flag set
			// in create.
			if (((PersistentObject) p).getID() > 0) {
				p.setDbFlag('U');
			}
		}
	}
}
