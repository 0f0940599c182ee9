/*
 * Supplies the five merchandise-type options of a radio-button group: values 1 to 5, each paired
 * by position with its label from the product resource bundle.
 */
package obvatia.forms.product;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * The types of merchandise of a product: 1 linen, 2 garments, 3 sales articles, 4 services,
 * 5 customer owned goods.
 */
public class MerchandiseTypeRBBtnGroupModel extends ABSRBBtnGroupModel {

	static ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	public MerchandiseTypeRBBtnGroupModel() {
		optionValues = new int[] {1, 2, 3, 4, 5};
		optionText = new String[] {res.getString("optMerchandiseType1"), res.getString("optMerchandiseType2"), res.getString("optMerchandiseType3"),
				res.getString("optMerchandiseType4"), res.getString("optMerchandiseType5")};
	}
}
