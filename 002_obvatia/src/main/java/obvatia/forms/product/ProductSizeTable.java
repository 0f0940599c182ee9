/*
 * Shows the sizes of a product in a table panel, and lets them be changed in the Available window.
 * That window lists every size definition next to the sizes the product already has. Each chosen
 * SizeDefinition becomes a new ProductSize row that copies its ID, code and descriptions, points
 * to the parent's product and carries flag 'I'. Rows flagged 'D' do not count as chosen. populate
 * puts the product's list into the rows. description gives the text in the current language, or
 * the default description when that language has none.
 */
package obvatia.forms.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The sizes a product is made in. The rows are the product's own list,
 * chosen in the available / selected window and saved with the product.
 */
public class ProductSizeTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	public ProductSizeTable(JABSPresentationObject parent) {
		super(false, 5);
		// A second try in case the field initialiser got no bundle, since setTitle needs one.
		if (res == null) {
			res = ABSResourceBundle.getBundle("Product_Res");
		}
		setTitle(res.getString("tabSizes"));
		// The parent must be a JABSPresentationObjectGeneric, or this cast throws.
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		// Removed rows are not deleted from the database by this panel.
		setDelFromDatabase(false);
	}

	/** Shows the rows of the product. */
	public void populate(ArrayList rows) {
		// A product without a list shows as zero rows instead of passing null to the model.
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		// The counter and buttons follow the new row count.
		refreshButtons();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The data entry dialog of this panel is the choice window, opened with the panel's access
		// level.
		return new Available(getAccessLevel(), this);
	}

	protected IABSTableModel initTableModel() {
		return new RowsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Column 0 (code) is 100 wide and column 1 (description) 250.
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 250));
		return tcm;
	}

	/** The sizes of the product: code and description. */
	static String description(PersistentObjectDesc po) {
		if (po == null) {
			return null;
		}
		DescriptionObject d = po.getDescription(ABSSettings.getCurrentLanguage());
		// For example, with no description in the current language, po.getDescription() is
		// returned.
		return d == null ? po.getDescription() : d.getDescription();
	}

	/** Chooses the sizes of the product out of all of them. */
	private class Available extends JABSAvailableOptions {

		Available(int accessLevel, JABSTablePanel tablePanel) {
			super(accessLevel, tablePanel);
			setTitleForm(res.getString("tabSizes"));
		}

		protected IABSTableModel initTableModel() {
			return new ChoiceTableModel();
		}

		public void fillHeaderPanelControls() {
		}

		/** The window has an empty header (the base class lays out and validates one). */
		protected void createHeaderPanel() {
			headerPanel = new javax.swing.JPanel();
		}

		public PersistentObject selectedObject2TableObject(PersistentObject po) {
			SizeDefinition sd = (SizeDefinition) po;
			// The new row keeps the size definition's ID, code and descriptions.
			ProductSize ps = new ProductSize(sd.getID());
			ps.setCode(sd.getCode());
			ps.setAllDescriptions(sd.getAllDescriptions());
			ps.setDescription(sd.getDescription());
			// The parent object must be a Product for this cast.
			ps.setProduct((Product) getParentObject());
			// Flag 'I' is set on every newly chosen row.
			ps.setDbFlag('I');
			return ps;
		}

		public ArrayList getCollectionSelected() {
			ArrayList selected = new ArrayList();
			// The chosen side starts from the parent panel's rows, leaving out those flagged 'D'.
			for (Object o : parentTablePanel.getTableModel().getDataArray()) {
				if (((PersistentObject) o).getDbFlag() != 'D') {
					selected.add(o);
				}
			}
			return selected;
		}

		public ArrayList getInitialCollectionAvailable() {
			try {
				// No criteria: every size definition is offered. A failure is reported and offers
				// nothing.
				return ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, SizeDefinition.class);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
				return new ArrayList();
			}
		}
	}

	/** Rows of the choice: code and description. */
	static class ChoiceTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int column) {
			return res.getString(column == 0 ? "lblCode_Text" : "lblDescription_Text");
		}

		public Object getValueAt(int row, int column) {
			SizeDefinition o = (SizeDefinition) getObjectAt(row);
			if (o == null) {
				return null;
			}
			return column == 0 ? o.getCode() : description(o);
		}
	}

	/** Rows of the product: code and description; the choice window makes them equal to the chosen ones. */
	static class RowsTableModel extends ABSPOChildTableModel {

		protected Object getValueAtColumn(IPOChild poChild, int column) {
			// Finds the child's row and reuses getValueAt, so both paths give the same texts.
			return getValueAt(dataArray.indexOf(poChild), column);
		}

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int column) {
			return res.getString(column == 0 ? "lblCode_Text" : "lblDescription_Text");
		}

		public Object getValueAt(int row, int column) {
			ProductSize r = (ProductSize) getObjectAt(row);
			if (r == null) {
				return null;
			}
			// A ProductSize is itself a SizeDefinition, so the row shows its own code and
			// description.
			SizeDefinition o = r;
			if (o == null) {
				return null;
			}
			return column == 0 ? o.getCode() : description(o);
		}
	}
}
