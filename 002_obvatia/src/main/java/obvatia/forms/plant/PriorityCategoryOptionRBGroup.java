/*
 * Supplies the five priority categories as a radio-button option group, each value paired with a
 * text loaded from the OrderPriority_Res bundle.
 */
package obvatia.forms.plant;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * The purchase categories an order priority applies to: 1 all, 2 new contract, 3 renewal,
 * 4 replacement, 5 increase of the stock level.
 */
public class PriorityCategoryOptionRBGroup extends ABSRBBtnGroupModel {

	static ABSResourceBundle res = ABSResourceBundle.getBundle("OrderPriority_Res");

	public PriorityCategoryOptionRBGroup() {
		// optionValues and optionText pair by index, so value 3 shows the categoryRenewal text;
		// both arrays must keep the same length and order.
		optionValues = new int[] {1, 2, 3, 4, 5};
		optionText = new String[] {res.getString("categoryAll_text"), res.getString("categoryNewContract"), res.getString("categoryRenewal"),
				res.getString("categoryReplacement"), res.getString("categoryIncreaseStockLevel")};
	}
}
