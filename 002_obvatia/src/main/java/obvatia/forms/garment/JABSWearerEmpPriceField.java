/*
 * Adds nothing but the "WEAREREMPPRICE" price type to JABSPriceField.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObject;

/**
 * The price of a wearer's employment (WearerEmpPrice), with its start dates; the employment is
 * the parent object of the prices.
 */
public class JABSWearerEmpPriceField extends JABSPriceField {

	public JABSWearerEmpPriceField(JABSPresentationObject parentDataEntryForm) {
		super(parentDataEntryForm);
		setPriceType("WEAREREMPPRICE");
	}
}
