/*
 * Fills the inherited radio-button model with the contact priorities: the value and the text at
 * the same index form one option, so both arrays must keep the same length and order.
 */
package obvatia.forms.applicationaccess;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * The priorities of a contact: 1 high, 2 normal, 3 low.
 */
public class PriorityOptionsRBGroup extends ABSRBBtnGroupModel {

	public PriorityOptionsRBGroup(JContact parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ContactManager_Res");
		optionValues = new int[] {1, 2, 3};
		optionText = new String[] {res.getString("optPriorityHigh"), res.getString("optPriorityNormal"), res.getString("optPriorityLow")};
	}
}
