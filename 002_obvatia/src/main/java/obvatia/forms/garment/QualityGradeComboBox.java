/*
 * Combo box of quality grades, backed by a POCodeMLDescriptionTableModel whose data array the
 * refresh methods replace with grades from the application server. createComboBox builds the box
 * and fills it with every grade; refreshOnlyForNewAndUsed narrows the list to grades that are not
 * defect grades. getQualityGradeForHighPriority searches whatever is loaded at the time, so its
 * answer depends on which refresh ran last. setDefaultQualityGrade selects that answer.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of quality grades: code and description. A lower priority number is a better grade.
 */
public class QualityGradeComboBox extends JABSComboBox {

	/**
	 * The same model that is passed to the superclass, kept here so that its data can be replaced.
	 */
	private POCodeMLDescriptionTableModel model;

	QualityGradeComboBox(POCodeMLDescriptionTableModel model) {
		super(model);
		this.model = model;
	}

	public static QualityGradeComboBox createComboBox() {
		return createComboBox(true, false);
	}

	/**
	 * The box with every quality grade loaded.
	 * @param nullAllowed the box offers an empty row
	 * @param highlightUnavailable a selected grade that is not in the list is shown highlighted
	 */
	public static QualityGradeComboBox createComboBox(boolean nullAllowed, boolean highlightUnavailable) {
		QualityGradeComboBox combo = new QualityGradeComboBox(new POCodeMLDescriptionTableModel(nullAllowed));
		if (highlightUnavailable) {
			combo.setHighlightUnavailableObject(true, false);
		}
		// the screens use the box as created, with every grade to choose from
		combo.refresh();
		return combo;
	}

	/** Loads every quality grade. */
	public void refresh() {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(null, QualityGrade.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed load is reported and leaves the box empty rather than showing the old list.
			model.removeAllRows();
		}
	}

	/** Loads the grades of new and used garments, leaving out the defect grades. */
	public void refreshOnlyForNewAndUsed() {
		try {
			ArrayList all = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(null, QualityGrade.class);
			ArrayList grades = new ArrayList();
			// A null answer from the server gives an empty list.
			for (int i = 0; all != null && i < all.size(); i++) {
				QualityGrade qg = (QualityGrade) all.get(i);
				if (!qg.isDefectItem()) {
					grades.add(qg);
				}
			}
			model.setDataArray(grades);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void setModelData(ArrayList list) {
		model.setDataArray(list);
	}

	/**
	 * The loaded grade with the lowest priority number among those whose new-garment and defect
	 * flags are the ones given; null if none.
	 */
	public QualityGrade getQualityGradeForHighPriority(boolean newGarment, boolean defectItem) {
		ArrayList grades = model.getDataArray();
		QualityGrade best = null;
		for (int i = 0; grades != null && i < grades.size(); i++) {
			// Skips any entry that is not a QualityGrade.
			if (!(grades.get(i) instanceof QualityGrade)) {
				continue;
			}
			QualityGrade qg = (QualityGrade) grades.get(i);
			// Both flags must match exactly; among the grades that match, compareTo decides, and
			// on a tie the first one found is kept.
			if (qg.isNewGarment() == newGarment && qg.isDefectItem() == defectItem
					&& (best == null || qg.compareTo(best) < 0)) {
				best = qg;
			}
		}
		return best;
	}

	/** Selects the best grade for new garments that are not defect. */
	public void setDefaultQualityGrade() {
		// When no loaded grade matches, null is passed to setSelectedItem.
		setSelectedItem(getQualityGradeForHighPriority(true, false));
	}
}
