/*
 * Radio button model whose values 0, 1 and 2 match their WorkOrder_Res texts by position; unlike
 * the other groups here, its values start at 0.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * Where the goods of a back order go: 0 the stock room, 1 another stock room, 2 the customer's
 * delivery point.
 */
public class ShipToRBtnModel extends ABSRBBtnGroupModel {

	public ShipToRBtnModel(JBackOrderExecution parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");
		optionValues = new int[] {0, 1, 2};
		optionText = new String[] {res.getString("rbShipToStockroom"), res.getString("rbShipToOtherStockroom"),
				res.getString("rbShipToDeliveryPoint")};
	}
}
