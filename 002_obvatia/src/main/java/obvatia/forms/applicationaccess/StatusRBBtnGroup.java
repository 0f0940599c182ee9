/*
 * Fills the inherited radio-button model with the contact statuses: the value and the text at the
 * same index form one option, so both arrays must keep the same length and order.
 */
package obvatia.forms.applicationaccess;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * The statuses of a contact: 1 new, 2 follow up, 3 in progress, 4 closed.
 */
public class StatusRBBtnGroup extends ABSRBBtnGroupModel {

	public StatusRBBtnGroup(JContact parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ContactManager_Res");
		optionValues = new int[] {1, 2, 3, 4};
		optionText = new String[] {res.getString("optStatusNew"), res.getString("optStatusFollowUp"), res.getString("optStatusInProgress"),
				res.getString("optStatusClosed")};
	}
}
