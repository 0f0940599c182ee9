/*
 * Level 2 of the aggregated requisitions table: the supplier product code and its description sit
 * between the supplier column and the five fixed columns, eight columns in all.
 */
package obvatia.forms.garment;

import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.swing.JABSPresentationObject;

/**
 * The purchase requisitions of a stock room summed per ordering terms of a supplier product.
 */
public class AggPurchaseRequisitionsBySupplierProductTable extends AggPurchaseRequisitionsTable {

	public AggPurchaseRequisitionsBySupplierProductTable(JABSPresentationObject parent) {
		super(parent, 2);
		setTitle(res.getString("lblSupplierProduct"));
	}

	protected int getSubjectColumnCount() {
		return 2;
	}

	protected String getSubjectColumnName(int index) {
		return index == 0 ? res.getString("lblSupplierProduct") : res.getString("colDescription");
	}

	protected Object getSubjectValue(DTOSupplierOrderingTerm dto, int index) {
		return index == 0 ? dto.getSupplierProductCode() : dto.getSupplierProductDescription();
	}
}
