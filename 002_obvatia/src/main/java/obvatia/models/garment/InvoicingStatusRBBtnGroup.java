/*
 * Gives a radio button group the three invoicing status values with their labels, read from a
 * static bundle when the class loads. Each value is paired with the text at the same index.
 */
package obvatia.models.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * Labels of the invoicing status of a sales note: 0 not invoiced, 1 partly invoiced, 2 invoiced.
 */
public class InvoicingStatusRBBtnGroup extends ABSRBBtnGroupModel {

	static ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainSalesNotes_Res");

	public static final int NOT_INVOICED = 0;
	public static final int PARTLY_INVOICED = 1;
	public static final int INVOICED = 2;

	public InvoicingStatusRBBtnGroup() {
		optionValues = new int[] {NOT_INVOICED, PARTLY_INVOICED, INVOICED};
		optionText = new String[] {res.getString("txtNotInvoiced"), res.getString("txtPartlyInvoiced"),
				res.getString("txtInvoiced")};
	}
}
