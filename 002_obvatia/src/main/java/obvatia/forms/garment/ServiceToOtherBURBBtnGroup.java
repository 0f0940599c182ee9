/*
 * Radio button model pairing values 1 and 2 by position with their texts from the StockRoom_Res
 * bundle.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * Whom a stock room serves: 1 its own business unit only, 2 other business units too.
 */
public class ServiceToOtherBURBBtnGroup extends ABSRBBtnGroupModel {

	public ServiceToOtherBURBBtnGroup(JStockRoom parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");
		optionValues = new int[] { 1, 2 };
		optionText = new String[] { res.getString("rbServiceToOwnBU"), res.getString("rbServiceToOtherBU") };
	}
}
