/*
 * Radio button model for the date a work order status selection filters on; values 1 to 6 pair by
 * position with the texts, and 1 means no date selection.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * The date the work orders of the status control are selected on: 1 none, 2 entry date, 3 needed
 * date, 4 request date, 5 internal shipping date, 6 expected completion date.
 */
public class SelectDateRBBtnGroup extends ABSRBBtnGroupModel {

	public SelectDateRBBtnGroup() {
		ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		optionValues = new int[] {1, 2, 3, 4, 5, 6};
		optionText = new String[] {res.getString("optNoDateSelection"), res.getString("colEntryDate"),
				res.getString("colNeeded_Date"), res.getString("colRequestDate"), res.getString("colInternalShippingDate"),
				res.getString("colExpected_FulFill_Date")};
	}
}
