/*
 * Two radio options for the interface type, with labels taken from the dispenser form's resources;
 * each option value is its index.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;

/**
 * The interface types of a garment dispenser of interface 3 or 4: option 0 is interface type 1
 * (dispenser numbers up to 100), option 1 interface type 2; the dispenser stores the option plus 1.
 */
public class InterfaceTypeRBBtnGroupModel extends ABSRBBtnGroupModel {

	public InterfaceTypeRBBtnGroupModel(JCustomerGarmentDispenser form) {
		optionValues = new int[2];
		optionText = new String[2];

		// Value and label arrays are matched by index, so option i shows optionText[i] and yields
		// optionValues[i].
		optionValues[0] = 0;
		optionText[0] = form.res.getString("rbInterfaceType1");
		optionValues[1] = 1;
		optionText[1] = form.res.getString("rbInterfaceType2");
	}
}
