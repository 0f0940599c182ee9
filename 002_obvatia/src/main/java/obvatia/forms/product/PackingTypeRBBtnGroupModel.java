/*
 * Gives the packing type radio group its two options, values 1 and 2. Their labels come from
 * Product_Res in the same order, so value and text stay paired by position.
 */
package obvatia.forms.product;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * How a product is packed: 1 as a base product, 2 together with a base product.
 */
public class PackingTypeRBBtnGroupModel extends ABSRBBtnGroupModel {

	static ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	public PackingTypeRBBtnGroupModel() {
		optionValues = new int[] {1, 2};
		optionText = new String[] {res.getString("optPackingType1"), res.getString("optPackingType2")};
	}
}
