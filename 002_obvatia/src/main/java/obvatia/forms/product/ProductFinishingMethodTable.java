/*
 * Shows a product's ProductFinishingMethod rows. Editing goes through Available, a choice window
 * that offers every FinishingMethod from the server next to the rows not flagged 'D'. Each method
 * the user picks becomes a new ProductFinishingMethod flagged 'I', carrying the method's ID, code,
 * descriptions and product. Both table models show the code and a description in the current
 * language through description(). Rows are removed only from the product's list, never from the
 * database, and are saved with the product.
 */
package obvatia.forms.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.product.Product;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductFinishingMethod;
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
 * The finishing methods of a product. The rows are the product's own list,
 * chosen in the available / selected window and saved with the product.
 */
public class ProductFinishingMethodTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	public ProductFinishingMethodTable(JABSPresentationObject parent) {
		super(false, 5);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Product_Res");
		}
		setTitle(res.getString("tabFinishingMethods"));
		// the tab of the product screen names it already: only the counter line shows
		setTitleVisible(false);
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
	}

	/** Shows the rows of the product. */
	public void populate(ArrayList rows) {
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// Adding rows opens the choice window, which receives this panel so it can read the
		// current rows.
		return new Available(getAccessLevel(), this);
	}

	protected IABSTableModel initTableModel() {
		return new RowsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 250));
		return tcm;
	}

	/** The finishing methods of the product: code and description. */
	static String description(PersistentObjectDesc po) {
		// Null gives null, so empty rows show blank.
		if (po == null) {
			return null;
		}
		// The description in ABSSettings.getCurrentLanguage() is used, falling back to
		// po.getDescription() when that language has no entry.
		DescriptionObject d = po.getDescription(ABSSettings.getCurrentLanguage());
		return d == null ? po.getDescription() : d.getDescription();
	}

	/** Chooses the finishing methods of the product out of all of them. */
	private class Available extends JABSAvailableOptions {

		Available(int accessLevel, JABSTablePanel tablePanel) {
			super(accessLevel, tablePanel);
			setTitleForm(res.getString("tabFinishingMethods"));
		}

		protected IABSTableModel initTableModel() {
			return new ChoiceTableModel();
		}

		/**
		 * Left empty because the header holds no controls.
		 */
		public void fillHeaderPanelControls() {
		}

		/** The window has an empty header (the base class lays out and validates one). */
		protected void createHeaderPanel() {
			// A plain empty JPanel takes the place of the base class's header.
			headerPanel = new javax.swing.JPanel();
		}

		public PersistentObject selectedObject2TableObject(PersistentObject po) {
			FinishingMethod fm = (FinishingMethod) po;
			// The new row keeps the FinishingMethod's ID, so a chosen row and its source method
			// share one ID.
			ProductFinishingMethod pfm = new ProductFinishingMethod(fm.getID());
			pfm.setCode(fm.getCode());
			pfm.setAllDescriptions(fm.getAllDescriptions());
			pfm.setDescription(fm.getDescription());
			// The row belongs to the product that is open on the parent screen.
			pfm.setProduct((Product) getParentObject());
			// Flag 'I' makes the product save insert the row.
			pfm.setDbFlag('I');
			return pfm;
		}

		public ArrayList getCollectionSelected() {
			ArrayList selected = new ArrayList();
			for (Object o : parentTablePanel.getTableModel().getDataArray()) {
				// Rows flagged 'D' are left out, so they show as not selected in the choice
				// window.
				if (((PersistentObject) o).getDbFlag() != 'D') {
					selected.add(o);
				}
			}
			return selected;
		}

		public ArrayList getInitialCollectionAvailable() {
			try {
				// A failed load is reported, and an empty list lets the window open with nothing
				// available.
				return ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, FinishingMethod.class);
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
			FinishingMethod o = (FinishingMethod) getObjectAt(row);
			if (o == null) {
				return null;
			}
			// Column 0 is the code; every other column is the description from description().
			return column == 0 ? o.getCode() : description(o);
		}
	}

	/** Rows of the product: code and description; the choice window makes them equal to the chosen ones. */
	static class RowsTableModel extends ABSPOChildTableModel {

		protected Object getValueAtColumn(IPOChild poChild, int column) {
			// Looks up the child's row index and reuses getValueAt, so both paths show the same
			// values.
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
			ProductFinishingMethod r = (ProductFinishingMethod) getObjectAt(row);
			if (r == null) {
				return null;
			}
			// ProductFinishingMethod is read through its FinishingMethod type, which supplies the
			// code and the description.
			FinishingMethod o = r;
			if (o == null) {
				return null;
			}
			return column == 0 ? o.getCode() : description(o);
		}
	}
}
