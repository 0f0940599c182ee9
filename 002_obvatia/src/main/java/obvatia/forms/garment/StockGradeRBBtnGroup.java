/*
 * Builds the four options of a stock grade radio group. Each position pairs a grade code (1 to 4)
 * in optionValues with its label from the form's resource bundle in optionText.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;

/**
 * The stock grades to move within a stock room: 1 new, 2 used, 3 new and used, 4 defect (the
 * grade types the stock room manager selects on).
 */
public class StockGradeRBBtnGroup extends ABSRBBtnGroupModel {

	public StockGradeRBBtnGroup(MoveStockWithinStockroomForm form) {
		// Both arrays must keep the same length and order, because index i links a value to its
		// text.
		optionValues = new int[4];
		optionText = new String[4];

		optionValues[0] = 1;
		optionText[0] = form.res.getString("rbStockGradeNew");
		optionValues[1] = 2;
		optionText[1] = form.res.getString("rbStockGradeUsed");
		optionValues[2] = 3;
		optionText[2] = form.res.getString("rbStockGradeNewAndUsed");
		optionValues[3] = 4;
		optionText[3] = form.res.getString("rbStockGradeDefect");
	}
}
