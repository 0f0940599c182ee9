/*
 * Level 1 of the aggregated requisitions table: the supplier model code and its description sit
 * between the supplier column and the five fixed columns, eight columns in all.
 */
package obvatia.forms.garment;

import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.swing.JABSPresentationObject;

/**
 * The purchase requisitions of a stock room summed per ordering terms of a supplier model.
 */
public class AggPurchaseRequisitionsBySupplierModelTable extends AggPurchaseRequisitionsTable {

	public AggPurchaseRequisitionsBySupplierModelTable(JABSPresentationObject parent) {
		super(parent, 1);
		setTitle(res.getString("lblSupplierModel"));
	}

	protected int getSubjectColumnCount() {
		return 2;
	}

	protected String getSubjectColumnName(int index) {
		return index == 0 ? res.getString("lblSupplierModel") : res.getString("colDescription");
	}

	protected Object getSubjectValue(DTOSupplierOrderingTerm dto, int index) {
		return index == 0 ? dto.getSupplierModelCode() : dto.getSupplierModelDescription();
	}
}
