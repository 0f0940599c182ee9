/*
 * Edits the PackContents list of a pack in a six-column table. populate hands the rows to the
 * model, and adding or changing a row goes through PackContentDialog, whose JPackContent copies
 * one row into fields and back. New rows are flagged 'I' and joined to the model; changed rows get
 * 'U' unless they are still 'I'. The pack is then saved with its list, and deletions never reach
 * the database from here. The editable and deleteEnabled flags trim the toolbar after the base
 * refresh, and enabledORS decides whether position and location can be edited and are copied back.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The contents of a pack product: which article, size and finishing method, how many; for OR packs
 * also the position in the pack and the location. The rows are the pack's own list, saved with it.
 */
public class PackContentsTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	private boolean editable = true;
	private boolean deleteEnabled = true;
	/** Whether the pack is an OR pack (position and location of each article). */
	private boolean enabledORS;

	public PackContentsTable(JABSPresentationObject parent) {
		super(false, 7);
		// The bundle is fetched again if the field initializer left res null, because the title on
		// the next line needs it.
		if (res == null) {
			res = ABSResourceBundle.getBundle("Product_Res");
		}
		setTitle(res.getString("tabPackContents"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
	}

	/** Shows the contents of the pack. */
	public void populate(ArrayList rows) {
		// A null argument becomes an empty list, so later calls on getDataArray, such as the one
		// in create(), always find a list.
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
	}

	/** Whether contents may be added and changed. */
	public void setEditable(boolean editable) {
		this.editable = editable;
		refreshButtons();
	}

	/** Whether contents may be deleted. */
	public void setDeleteEnabled(boolean deleteEnabled) {
		this.deleteEnabled = deleteEnabled;
		refreshButtons();
	}

	/**
	 * No refresh happens here: the flag takes effect the next time mapObjectToScreen or
	 * mapScreenToObject runs.
	 */
	public void setEnabledORS(boolean enabledORS) {
		this.enabledORS = enabledORS;
	}

	public void refreshButtons() {
		// The base class sets the buttons first, so the restrictions below override it.
		super.refreshButtons();
		if (!editable) {
			// A table that is not editable hands the toolbar to adjustToolbarButtons(true);
			// otherwise only the delete button can be switched off.
			adjustToolbarButtons(true);
		} else if (!deleteEnabled && btnDelete != null) {
			btnDelete.setEnabled(false);
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new PackContentDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new PackContentsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// There are six view columns. Their model indices 0 to 5 match the order of COLUMN_KEYS in
		// PackContentsTableModel, and the second argument is the preferred width.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 60));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 60));
		tcm.addColumn(new TableColumn(4, 60));
		tcm.addColumn(new TableColumn(5, 100));
		return tcm;
	}

	/** Adds, changes and shows an article of the pack. */
	private class PackContentDialog extends JDataEntryDialog {

		PackContentDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setSize(480, 300);
			setTitleForm(res.getString("tabPackContents"));
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JPackContent(this);
		}
	}

	/** The fields of an article of the pack. */
	private class JPackContent extends JABSPresentationObject {

		private JABSProductSearchField srfProduct;
		private SizeDefinitionComboBox cmbSize;
		private FinishingMethodComboBox cmbFinishingMethod;
		private JABSNumberTextField txtAmount;
		private JABSNumberTextField txtPositionNumber;
		private JABSStringTextField txtLocation;

		JPackContent(DataEntryFormIC dialog) {
			super(dialog);
			// A fresh PackContents is the current object from the start, so the screen has an
			// object before the first mapping.
			setCurrentObject(new PackContents());
		}

		protected void jbInit() {
			ABSResourceBundle r = ABSResourceBundle.getBundle("Product_Res");
			srfProduct = new JABSProductSearchField();
			srfProduct.setNotNull(true);
			cmbSize = SizeDefinitionComboBox.createComboBox();
			cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
			// Choosing a product reloads the size and finishing method lists with that product's
			// own entries. Clearing the product leaves the lists as they were.
			srfProduct.addActionListener(e -> {
				Product p = srfProduct.getSelectedProduct();
				if (p != null) {
					cmbSize.refreshWithoutStar(p.getID());
					cmbFinishingMethod.refresh(p.getID());
				}
			});
			txtAmount = new JABSNumberTextField(5);
			txtPositionNumber = new JABSNumberTextField(4);
			txtLocation = new JABSStringTextField(30);
			ABSGridBagPanel panel = new ABSGridBagPanel();
			// The grid has rows 1 to 6, with labels in column 1 and fields in column 2. Each field
			// line advances the row; the last one does not, because nothing follows it.
			int row = 1;
			panel.addComponent(new JLabel(r.getString("lblProduct_Text")), row, 1);
			panel.addComponent(srfProduct, row++, 2);
			panel.addComponent(new JLabel(r.getString("colSize")), row, 1);
			panel.addComponent(cmbSize, row++, 2);
			panel.addComponent(new JLabel(r.getString("tabFinishingMethods")), row, 1);
			panel.addComponent(cmbFinishingMethod, row++, 2);
			panel.addComponent(new JLabel(r.getString("colAmount")), row, 1);
			panel.addComponent(txtAmount, row++, 2);
			panel.addComponent(new JLabel(r.getString("colPositionNumber")), row, 1);
			panel.addComponent(txtPositionNumber, row++, 2);
			panel.addComponent(new JLabel(r.getString("colLocation")), row, 1);
			panel.addComponent(txtLocation, row, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.NORTH);
		}

		/** The row of the table (rows not yet stored too). */
		public PersistentObject load(long id) throws Exception {
			// The id is ignored and the table's selected row is returned instead.
			return (PersistentObject) PackContentsTable.this.getSelectedObject();
		}

		protected void mapObjectToScreen(PersistentObject po) {
			PackContents pc = (PackContents) po;
			// A null object means a new entry: a fresh PackContents is created and made current,
			// so the fields have something to show and mapScreenToObject has something to fill.
			if (pc == null) {
				pc = new PackContents();
				setCurrentObject(pc);
			}
			srfProduct.setPersistentObject(pc.getProduct());
			// The combo lists are reloaded for the stored product before the selection below, so
			// the stored size and finishing method are among the rows when they are selected.
			if (pc.getProduct() != null) {
				cmbSize.refreshWithoutStar(pc.getProduct().getID());
				cmbFinishingMethod.refresh(pc.getProduct().getID());
			}
			cmbSize.setSelectedItem(pc.getSizeDefinition());
			cmbFinishingMethod.setSelectedItem(pc.getFinishingMethod());
			txtAmount.setValue(pc.getAmount());
			txtPositionNumber.setValue(pc.getPositionNumber());
			txtLocation.setText(pc.getLocation());
			// Position and location are editable only for an OR pack and only when getMode() is
			// not 3.
			txtPositionNumber.setEnabled(enabledORS && getMode() != 3);
			txtLocation.setEnabled(enabledORS && getMode() != 3);
		}

		protected void mapScreenToObject(PersistentObject po) {
			PackContents pc = (PackContents) po;
			// The pack is taken from the parent object each time, so every row points at the
			// product that is open on the parent screen.
			pc.setPack((Product) PackContentsTable.this.getParentObject());
			pc.setProduct(srfProduct.getSelectedProduct());
			pc.setSizeDefinition((SizeDefinition) cmbSize.getSelectedItem());
			pc.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
			pc.setAmount((int) txtAmount.getValue());
			// Outside an OR pack, position and location are not copied, and the object keeps
			// whatever values it already had.
			if (enabledORS) {
				pc.setPositionNumber((int) txtPositionNumber.getValue());
				pc.setLocation(txtLocation.getText());
			}
		}

		protected boolean validateObject() {
			// The entry is refused unless a product is chosen and the amount is above zero. For
			// example, an amount of 0 shows the warning and returns false.
			if (srfProduct.getSelectedProduct() == null || txtAmount.getValue() <= 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgPackContentMandatory"), res.getString("tabPackContents"), JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}

		/** A new article joins the pack's list. */
		public void create() throws Exception {
			PackContents pc = (PackContents) getCurrentObject();
			// Flag 'I' marks the row to be inserted when the pack is saved.
			pc.setDbFlag('I');
			// The contains check uses equals, so running create again for the same object does not
			// add a second row.
			if (!getTableModel().getDataArray().contains(pc)) {
				((ABSPOTableModel) getTableModel()).addObject(pc);
			}
		}

		public void store() throws Exception {
			// A row that is still waiting to be inserted keeps 'I', so changing it before the save
			// still inserts it rather than updating it. Any other row becomes 'U'.
			if (getCurrentObject().getDbFlag() != 'I') {
				getCurrentObject().setDbFlag('U');
			}
		}
	}

	/** Rows: article, size, finishing method, amount, position and location. */
	static class PackContentsTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");
		private static final String[] COLUMN_KEYS = {"lblProduct_Text", "colSize", "tabFinishingMethods", "colAmount", "colPositionNumber", "colLocation"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			// The column must be between 0 and 5; a higher index falls outside COLUMN_KEYS.
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			// Amount (column 3) and position (column 4) are reported as Integer and every other
			// column as String, matching the values that getValueAt returns.
			return column == 3 || column == 4 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			PackContents pc = (PackContents) getObjectAt(row);
			if (pc == null) {
				return null;
			}
			switch (column) {
			case 0:
				// A missing product, size or finishing method shows as a blank cell.
				return pc.getProduct() == null ? null : pc.getProduct().getCode();
			case 1:
				return pc.getSizeDefinition() == null ? null : pc.getSizeDefinition().getCode();
			case 2:
				return pc.getFinishingMethod() == null ? null : pc.getFinishingMethod().getCode();
			case 3:
				return Integer.valueOf(pc.getAmount());
			case 4:
				return Integer.valueOf(pc.getPositionNumber());
			default:
				// Column 5, and any index above it, shows the location.
				return pc.getLocation();
			}
		}
	}
}
