/*
 * Offers the active plants in an available / selected window. The plants a product already has
 * settings for start on the selected side. On save, each chosen plant that has no setting yet gets
 * a new PlantProductSettings flagged 'I', added to the product. The window then marks itself
 * unchanged, records the result in selectedAndSaved, and calls actionSave on the product form if
 * one was set. The product is held by reference, so the new settings live on that same object.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Chooses the plants a new product is set up for (with several plants, each plant keeps settings of
 * its own for the product): the active plants are offered, and saving gives the product a setting
 * per chosen plant, after which the product screen saves the product.
 */
public class SelectActivePlants extends JABSAvailableOptions {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	/**
	 * The given object must be a Product; the constructor casts it.
	 */
	private Product product;
	/** The product form when the product screen is not in a window of a table. */
	private JDataEntryPanel parentDataEntryForm;
	/**
	 * Set only by a save with at least one chosen plant; read through isSelectedAndSaved.
	 */
	private boolean selectedAndSaved;

	public SelectActivePlants(int accessLevel, JABSTablePanel tablePanel, PersistentObject product) {
		super(accessLevel, tablePanel);
		this.product = (Product) product;
		if (res == null) {
			res = ABSResourceBundle.getBundle("Product_Res");
		}
		setTitleForm(res.getString("titleSelectActivePlants"));
	}

	public void setParentDataEntryForm(JDataEntryPanel parentDataEntryForm) {
		this.parentDataEntryForm = parentDataEntryForm;
	}

	/** Whether plants were chosen and saved (the product can be saved now). */
	public boolean isSelectedAndSaved() {
		return selectedAndSaved;
	}

	protected IABSTableModel initTableModel() {
		return new PlantsTableModel();
	}

	public void fillHeaderPanelControls() {
	}

	/** The window has an empty header (the base class lays out and validates one). */
	protected void createHeaderPanel() {
		headerPanel = new javax.swing.JPanel();
	}

	public PersistentObject selectedObject2TableObject(PersistentObject po) {
		// The chosen objects stay plants here; saveSelectedItems turns them into settings.
		return po;
	}

	/** The plants the product already has settings for. */
	public ArrayList getCollectionSelected() {
		ArrayList plants = new ArrayList();
		if (product != null && product.getAllPlantsProductSettings() != null) {
			for (Object o : product.getAllPlantsProductSettings()) {
				Plant plant = ((PlantProductSettings) o).getPlant();
				// Two settings for the same plant list it once.
				if (plant != null && !plants.contains(plant)) {
					plants.add(plant);
				}
			}
		}
		return plants;
	}

	/** The active plants. */
	public ArrayList getInitialCollectionAvailable() {
		ArrayList plants = new ArrayList();
		try {
			for (Object o : ProxyAppServer.getInstance().getPlantMgr().genericGetAll(null, Plant.class)) {
				// Inactive plants are not offered. A failed fetch is reported and gives the plants
				// gathered before it, which is none if the fetch itself failed.
				if (((Plant) o).isActive()) {
					plants.add(o);
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		return plants;
	}

	/** Gives the product a setting per chosen plant, then lets the product screen save the product. */
	protected boolean saveSelectedItems() {
		ArrayList chosen = getTableModelSelected().getDataArray();
		// With nothing chosen, nothing is added and selectedAndSaved stays as it was.
		if (chosen == null || chosen.isEmpty()) {
			return false;
		}
		ArrayList already = getCollectionSelected();
		for (Object o : chosen) {
			// For example, with settings for plants A and B and plants A and C chosen, one setting
			// is added, for C. Plants left out of the choice keep their settings.
			if (!already.contains(o)) {
				PlantProductSettings settings = new PlantProductSettings();
				settings.setPlant((Plant) o);
				settings.setProduct(product);
				settings.setDbFlag('I');
				product.addPlantsProductSetting(settings);
			}
		}
		selectedAndSaved = true;
		// Marked unchanged before the product form saves, so the window shows no pending change.
		setSomethingChanged(false);
		if (parentDataEntryForm != null) {
			// Without a product form, saving the product is left to the caller.
			parentDataEntryForm.actionSave();
		}
		return true;
	}

	/** Rows: code and name of the plant. */
	static class PlantsTableModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Object getValueAt(int row, int column) {
			Plant p = (Plant) getObjectAt(row);
			if (p == null) {
				return null;
			}
			return column == 0 ? p.getCode() : p.getName();
		}
	}
}
