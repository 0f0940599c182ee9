/*
 * Fills a button-group model with three category values, 0, 1 and 2, each paired by index with a
 * text from the Cart_Res bundle, so both arrays must stay aligned.
 */
package obvatia.forms.ors;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * Options of the category of a cart type: 0 other, 1 OR packs, 2 cleanroom batches.
 */
public class CategoryBtnGroup extends ABSRBBtnGroupModel {

	public CategoryBtnGroup(JCart parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Cart_Res");
		optionValues = new int[] {0, 1, 2};
		optionText = new String[] {res.getString("optCategoryOther"), res.getString("optCategoryOR"), res.getString("optCategoryCleanroom")};
	}
}
