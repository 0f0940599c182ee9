/*
 * Options 0, 1 and 2 for how repairs appear on a customer's invoice, each with a label taken from
 * Customer_Res.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * How repairs are specified on the invoice of a customer (as the invoice generator reads it):
 * 0 not specified (one line per repair subtype), 1 specified per repair, 2 specified per wearer.
 */
public class RepairSpecifOnInvoiceComboModel extends ABSRBBtnGroupModel {

	public RepairSpecifOnInvoiceComboModel() {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
		optionValues = new int[] {0, 1, 2};
		optionText = new String[optionValues.length];
		for (int i = 0; i < optionValues.length; i++) {
			// Each text key is built from its value, for example 2 reads "repairSpecifOnInvoice2",
			// so a new value needs a matching key in the bundle.
			optionText[i] = res.getString("repairSpecifOnInvoice" + optionValues[i]);
		}
	}
}
