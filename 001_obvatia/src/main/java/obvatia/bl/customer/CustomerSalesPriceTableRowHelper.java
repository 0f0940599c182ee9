/*
 * Turns one CustomerSalesPrice into a raw list of cell values, one call per price. The seven fixed
 * columns always come first. The two optional columns are appended only when their flag was set in
 * the constructor. The flags are final, so every row a helper builds has the same number of cells.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServer;
import obvatia.util.IPOTableRowHelper;

/**
 * The rows of the sales prices of customers: ID, product code and description (in the language),
 * size code, price, start date, volume; with master account management the customer (the label
 * for several customers when the price is not of one); with price ratification the ratification
 * start date.
 */
public class CustomerSalesPriceTableRowHelper implements IPOTableRowHelper
{
	private final String lblMultiple;
	private final Language language;
	private final boolean hasMasterAccountManagement;
	private final boolean hasPriceRatification;

	public CustomerSalesPriceTableRowHelper(AppServer appServer, String lblMultiple, Language language, boolean hasMasterAccountManagement,
			boolean hasPriceRatification)
	{
		this.lblMultiple = lblMultiple;
		this.language = language;
		this.hasMasterAccountManagement = hasMasterAccountManagement;
		this.hasPriceRatification = hasPriceRatification;
	}

	/**
	 * Casts po to CustomerSalesPrice, so any other type throws ClassCastException. A missing
	 * product or size gives null cells rather than an exception.
	 */
	public ArrayList mapObjectToRow(PersistentObject po)
	{
		CustomerSalesPrice price = (CustomerSalesPrice) po;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(price.getID()));
		row.add(price.getProduct() == null ? null : price.getProduct().getCode());
		// The description is looked up in this helper's language. If the product has no
		// description in that language, the cell is null.
		DescriptionObject description = price.getProduct() == null ? null : price.getProduct().getDescription(language);
		row.add(description == null ? null : description.getDescription());
		row.add(price.getSizeDefinition() == null ? null : price.getSizeDefinition().getCode());
		row.add(Double.valueOf(price.getPrice()));
		row.add(price.getStartDate());
		row.add(Integer.valueOf(price.getVolume()));
		// Example: with both flags on, the row has 9 entries. A price with customer ID 0 gets
		// lblMultiple in the eighth entry and its ratification start date in the ninth. With both
		// flags off, the row has only 7 entries.
		if (hasMasterAccountManagement)
			row.add(price.getCustomerID() > 0 ? (Object) Long.valueOf(price.getCustomerID()) : lblMultiple);
		if (hasPriceRatification)
			row.add(price.getRatificationStartDate());
		return row;
	}
}
