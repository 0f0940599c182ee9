/*
 * Fills a combo box with TreatmentType objects loaded through the product manager, the ORS manager
 * or by selection criteria. Each row shows a code and a description in the current language. Every
 * loader replaces the model's whole data array, and on any exception it reports the error and
 * empties the box. The factory loads the box once at creation, and callers reload it through the
 * refresh variants. The editor's background can follow the selected type's colour.
 */
package obvatia.forms.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.product.TreatmentType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Combo box of treatment types (sterilization processes and other treatments): code and description.
 */
public class TreatmentTypeComboBox extends JABSComboBox {

	private TreatmentTypeComboModel cmbModel;

	/**
	 * Private, so boxes come only from the factories, which pass the model that refresh later
	 * fills.
	 */
	private TreatmentTypeComboBox(TreatmentTypeComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every treatment type. */
	public static TreatmentTypeComboBox createComboBox() {
		return createComboBox(null);
	}

	/** A box holding the treatment types the criteria select (all with null). */
	public static TreatmentTypeComboBox createComboBox(SelectionCriteria sc) {
		TreatmentTypeComboBox cmb = new TreatmentTypeComboBox(new TreatmentTypeComboModel());
		// An exception during this first load leaves the box empty rather than failing the
		// factory.
		cmb.refresh(sc);
		return cmb;
	}

	/** Loads the treatment types the criteria select (all with null). */
	public void refresh(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, TreatmentType.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// Emptying the model keeps the rows of a previous load from staying on screen after a
			// failed reload.
			cmbModel.removeAllRows();
		}
	}

	/** Loads the active treatment types. */
	public void refreshAllActive() {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("active", 1, "Y", 9);
		refresh(sc);
	}

	/** Loads the active sterilization processes (treatment type type 1). */
	public void refreshAllSterilizationProcesses() {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("active", 1, "Y", 9);
		// This adds a second condition to the same criteria as the active one, narrowing the
		// active list to type 1.
		sc.addCondition("treatmenttypetype", 1, Integer.valueOf(1), 9);
		refresh(sc);
	}

	/** Loads the treatment types the sterilizer can run. */
	public void refreshForSterilizer(Sterilizer sterilizer) {
		try {
			// The sterilizer's collection is wrapped in a new ArrayList before the model gets it.
			cmbModel.setDataArray(new ArrayList(ProxyAppServer.getInstance().getOrsMgr().getTreatmentTypesForSterilizer(sterilizer)));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Selects the treatment type and colours the editor with the treatment type's colour. */
	public void setSelectedItemWithBGCOlor(TreatmentType treatmentType) {
		setSelectedItem(treatmentType);
		// A type with no colour, or a null type, leaves the editor's background as it was.
		if (treatmentType != null && !ABSUtil.isEmpty(treatmentType.getColor())) {
			comboBoxEditor.txtEditor.setBackground(ABSUtil.getColorFromHexaValue(treatmentType.getColor()));
		}
	}

	/** Colours the editor. */
	public void setSelectedItemWithBGCOlor(Color color) {
		comboBoxEditor.txtEditor.setBackground(color);
	}

	/** Rows of the box: code and description. */
	static class TreatmentTypeComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			TreatmentType obj = (TreatmentType) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			if (column == 0) {
				return obj.getCode();
			}
			DescriptionObject d = obj.getDescription(ABSSettings.getCurrentLanguage());
			// Falls back to the plain description when the type has none for the current language.
			return d == null ? obj.getDescription() : d.getDescription();
		}
	}
}
