/*
 * Supplies the three options as a radio-button group, with values 1 to 3 paired by index with
 * texts from the BusinessUnit_Res bundle.
 */
package obvatia.forms.plant;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * For what the business unit creates contacts of its customer owned goods: 1 invoices, 2 contracts,
 * 3 both.
 */
public class SelectRBBtnGroup extends ABSRBBtnGroupModel {

	static ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");

	public SelectRBBtnGroup() {
		optionValues = new int[] {1, 2, 3};
		optionText = new String[] {res.getString("optCreateContactCOG1"), res.getString("optCreateContactCOG2"), res.getString("optCreateContactCOG3")};
	}
}
