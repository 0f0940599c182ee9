/*
 * The price table of the prep charge price field, which differs from JABSPriceTable only in its
 * title, taken from the inherited bundle res.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObject;

/**
 * The prep charge prices of a customer (the price table of the prep charge price field).
 */
public class PricePrepChargeTable extends JABSPriceTable {

	public PricePrepChargeTable(JABSPresentationObject parentDataEntryForm, JABSPriceField priceField) {
		super(parentDataEntryForm, priceField);
		setTitle(res.getString("titlePrepChargePrices"));
	}
}
