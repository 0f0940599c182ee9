/*
 * Radio button model with two options whose values and texts pair by index: 0 with the company
 * text and 1 with the customer text.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * Who a back order is billed to: 0 the company, 1 the customer.
 */
public class BillToRBtnModel extends ABSRBBtnGroupModel {

	public BillToRBtnModel(JBackOrderExecution parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");
		optionValues = new int[] {0, 1};
		optionText = new String[] {res.getString("rbBillToCompany"), res.getString("rbBillToCustomer")};
	}
}
