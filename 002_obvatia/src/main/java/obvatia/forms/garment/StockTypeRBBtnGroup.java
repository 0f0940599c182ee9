/*
 * Supplies the three options of a stock type radio button group for a purchase order line detail:
 * stored values 1 to 3 in index order, each paired with a label read from the form's resource
 * bundle.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;

/**
 * The stock types of a purchase order line detail: 1 laundry owned, 2 customer related, 3 customer
 * owned goods.
 */
public class StockTypeRBBtnGroup extends ABSRBBtnGroupModel {

	public StockTypeRBBtnGroup(JPurchaseOrderLineDetail form) {
		// Index i of both arrays is one option, its stored value and the text shown for it, so the
		// two arrays must keep the same length and order.
		optionValues = new int[3];
		optionText = new String[3];

		optionValues[0] = 1;
		optionText[0] = form.res.getString("rbLaundryOwnedGoods");
		optionValues[1] = 2;
		optionText[1] = form.res.getString("rbCustomerRelatedGoods");
		optionValues[2] = 3;
		optionText[2] = form.res.getString("rbCustomerOwnedGoods");
	}
}
