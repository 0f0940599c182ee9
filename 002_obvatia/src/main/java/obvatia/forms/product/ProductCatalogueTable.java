/*
 * Lists the ProductCatalogue rows of a product by catalogue number. Rows are added only through an
 * extra toolbar button, which asks for a number and appends a new row, because the table opens no
 * data entry dialog. Adding a row marks the parent screen as changed, so the list is saved with
 * the product. Deletions do not reach the database from this table.
 */
package obvatia.forms.product;

import obvatia.bl.product.Product;
import obvatia.bl.product.ProductCatalogue;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * The catalogues a product is in (by the catalogue's number). The rows are the product's own list,
 * saved with the product; a catalogue is added by its number.
 */
public class ProductCatalogueTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	private JABSButton btnAddCatalogue;

	public ProductCatalogueTable(JABSPresentationObject parent) {
		super(false, 4);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Product_Res");
		}
		setTitle(res.getString("tabCatalogues"));
		// the tab of the product screen names it already: only the counter line shows
		setTitleVisible(false);
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
	}

	protected ArrayList<JABSButton> getButtonsToolBarOthers() {
		// If the base constructor makes this call, field initializers have not run yet and res is
		// still null, so the bundle is fetched here.
		if (res == null) {
			res = ABSResourceBundle.getBundle("Product_Res");
		}
		// A new button is built each time the toolbar is built, and the field keeps the latest one
		// so that refreshButtons can switch it.
		btnAddCatalogue = new JABSButton(true);
		btnAddCatalogue.setText(res.getString("btnAddCatalogue"));
		btnAddCatalogue.addActionListener(e -> actionAddCatalogue());
		ArrayList<JABSButton> buttons = super.getButtonsToolBarOthers();
		buttons.add(btnAddCatalogue);
		return buttons;
	}

	public void refreshButtons() {
		super.refreshButtons();
		// The field is null until the toolbar exists.
		if (btnAddCatalogue != null) {
			// Adding a catalogue is allowed only at access level 0.
			btnAddCatalogue.setEnabled(getAccessLevel() == 0);
		}
	}

	/** Shows the catalogues of the product. */
	public void populate(ArrayList rows) {
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
	}

	/** Asks for the number of a catalogue and puts the product in it. */
	private void actionAddCatalogue() {
		String number = JOptionPane.showInputDialog(this, res.getString("msgCatalogueNumber"), res.getString("tabCatalogues"), JOptionPane.QUESTION_MESSAGE);
		// Cancel (null) or blank input leaves the table unchanged.
		if (number == null || number.trim().length() == 0) {
			return;
		}
		long catalogueID;
		try {
			// Surrounding spaces are removed first, so " 42 " becomes 42. Input such as "4a" shows
			// an error using the prompt text and adds nothing.
			catalogueID = Long.parseLong(number.trim());
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, res.getString("msgCatalogueNumber"), res.getString("tabCatalogues"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A number that is already listed is ignored without a message, so the list never holds
		// the same catalogue twice.
		for (Object o : getTableModel().getDataArray()) {
			if (((ProductCatalogue) o).getCatalogueID() == catalogueID) {
				return;
			}
		}
		ProductCatalogue pc = new ProductCatalogue();
		pc.setCatalogueID(catalogueID);
		pc.setProduct((Product) getParentObject());
		// The rows are copied and shown again through populate, so the counter and buttons follow
		// the new row.
		ArrayList rows = new ArrayList(getTableModel().getDataArray());
		rows.add(pc);
		populate(rows);
		getParentPresentationObjectGeneric().setSomethingChanged(true);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// No dialog: rows are added only through the catalogue button.
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ProductCatalogueTableModel();
	}

	/** Rows: the number of the catalogue. */
	static class ProductCatalogueTableModel extends obvatia.swing.table.ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int column) {
			return res.getString("colCatalogue");
		}

		public Class getColumnClass(int column) {
			return Long.class;
		}

		public long getRowID(int row) {
			ProductCatalogue pc = (ProductCatalogue) getObjectAt(row);
			// The catalogue number serves as the row ID; a row with no object gives -1.
			return pc == null ? -1 : pc.getCatalogueID();
		}

		public Object getValueAt(int row, int column) {
			ProductCatalogue pc = (ProductCatalogue) getObjectAt(row);
			return pc == null ? null : Long.valueOf(pc.getCatalogueID());
		}
	}
}
