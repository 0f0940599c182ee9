/*
 * Option group for where a stock room buys from: the values 1 and 2, each paired with its label
 * from StockRoom_Res.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * Where a stock room purchases (supply chain rule): 1 from an external supplier, 2 from an
 * internal supplier (another stock room).
 */
public class PurchasingStockroomRBBtnGroup extends ABSRBBtnGroupModel {

	public PurchasingStockroomRBBtnGroup(JStockRoom parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");
		// Values and texts are matched by position: index 0 pairs 1 with the external supplier
		// text, and index 1 pairs 2 with the internal one.
		optionValues = new int[] { 1, 2 };
		optionText = new String[] { res.getString("lblExternalSupplier"), res.getString("cbInternalSupplier_Text") };
	}
}
