/*
 * Radio button model pairing values 1 and 2 by position with their texts from the Wearer_Res
 * bundle.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * The sex of a wearer: 1 male, 2 female.
 */
public class SexRBBtnGroup extends ABSRBBtnGroupModel {

	public SexRBBtnGroup(JWearer parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");
		optionValues = new int[] {1, 2};
		optionText = new String[] {res.getString("rbMale"), res.getString("rbFemale")};
	}
}
