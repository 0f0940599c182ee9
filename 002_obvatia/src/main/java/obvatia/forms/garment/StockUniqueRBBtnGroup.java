/*
 * Supplies the three options of a radio button group choosing which stock to move within a stock
 * room: stored values 1 to 3 in index order, each with a label from the form's resource bundle.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;

/**
 * The stock to move within a stock room: 1 unique items only, 2 non unique items only, 3 all.
 */
public class StockUniqueRBBtnGroup extends ABSRBBtnGroupModel {

	public StockUniqueRBBtnGroup(MoveStockWithinStockroomForm form) {
		// Index i of both arrays is one option, its value and its text, so both arrays keep the
		// same length and order.
		optionValues = new int[3];
		optionText = new String[3];

		optionValues[0] = 1;
		optionText[0] = form.res.getString("rbUniqueStockOnly");
		optionValues[1] = 2;
		optionText[1] = form.res.getString("rbNonUniqueStockOnly");
		optionValues[2] = 3;
		optionText[2] = form.res.getString("rbAllStock");
	}
}
