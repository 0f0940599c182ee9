/*
 * Two-option radio group for the treatment batch control, with values 1 and 2 labelled from
 * TreatmentBatchControl_Res.
 */
package obvatia.forms.ors;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * How the treatment batches are chosen: 1 by scanning an ID or batch code, 2 by selection
 * criteria.
 */
public class SelectionTypeRBBtnGroup extends ABSRBBtnGroupModel {

	public SelectionTypeRBBtnGroup(TreatmentBatchControlTable parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");
		// Values and labels pair by position, so value 1 gets the scan label.
		optionValues = new int[] {1, 2};
		optionText = new String[] {res.getString("optScan"), res.getString("optSelection")};
	}
}
