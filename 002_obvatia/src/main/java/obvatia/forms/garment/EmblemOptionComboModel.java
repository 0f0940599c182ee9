/*
 * A radio-button group model for the emblem name options. optionValues holds the codes 1 to 7 and
 * optionText, at the same index, the text read from Wearer_Res under emblemOption plus the code;
 * for example, value 3 reads emblemOption3.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * How the emblem name of a wearer follows from the names: 1 first name, 2 last name, 3 first
 * and last name, 4 last and first name, 5 initial and last name, 6 first name and initial,
 * 7 typed by hand.
 */
public class EmblemOptionComboModel extends ABSRBBtnGroupModel {

	public EmblemOptionComboModel() {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");
		optionValues = new int[] {1, 2, 3, 4, 5, 6, 7};
		optionText = new String[optionValues.length];
		for (int i = 0; i < optionValues.length; i++) {
			optionText[i] = res.getString("emblemOption" + optionValues[i]);
		}
	}
}
