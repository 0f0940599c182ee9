/*
 * Radio button group model for sort order, pairing values 0, 1 and 2 with localized labels for
 * sorting on wearer, bank and department.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

class SortRBBtnGroup extends ABSRBBtnGroupModel
{
	ABSResourceBundle res = ABSResourceBundle.getBundle("ReportWearerInventoryForm_Res");

	SortRBBtnGroup()
	{
		optionValues = new int[3];
		optionText = new String[3];
		optionValues[0] = 0;
		optionText[0] = res.getString("rbSortOnWearer");
		optionValues[1] = 1;
		optionText[1] = res.getString("rbSortOnBank");
		optionValues[2] = 2;
		optionText[2] = res.getString("rbSortOnDepartment");
	}
}
