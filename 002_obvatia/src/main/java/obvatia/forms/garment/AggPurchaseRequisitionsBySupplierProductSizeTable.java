/*
 * Level 3 of the aggregated requisitions table: supplier product code, its description and the
 * size code sit between the supplier column and the five fixed columns, nine columns in all.
 */
package obvatia.forms.garment;

import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.swing.JABSPresentationObject;

/**
 * The purchase requisitions of a stock room summed per ordering terms of a size of a supplier
 * product.
 */
public class AggPurchaseRequisitionsBySupplierProductSizeTable extends AggPurchaseRequisitionsTable {

	public AggPurchaseRequisitionsBySupplierProductSizeTable(JABSPresentationObject parent) {
		super(parent, 3);
		setTitle(res.getString("lblSupplierProductSize"));
	}

	protected int getSubjectColumnCount() {
		return 3;
	}

	protected String getSubjectColumnName(int index) {
		// Index 2, and any higher index, gives the size column.
		switch (index) {
		case 0:
			return res.getString("lblSupplierProduct");
		case 1:
			return res.getString("colDescription");
		default:
			return res.getString("lblSupplierProductSize");
		}
	}

	protected Object getSubjectValue(DTOSupplierOrderingTerm dto, int index) {
		switch (index) {
		case 0:
			return dto.getSupplierProductCode();
		case 1:
			return dto.getSupplierProductDescription();
		default:
			return dto.getSupplierProductSizeCode();
		}
	}
}
