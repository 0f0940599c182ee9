/*
 * Turns one general price list into a single table row, and keeps no state between calls, so one
 * instance can serve any number of rows.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.util.IPOTableRowHelper;

/**
 * The rows of the general price lists: ID, code, description, price type, currency code, price
 * index code, active, automatic price update, usage.
 */
public class GeneralPriceListTableRowHelper implements IPOTableRowHelper
{
	/**
	 * The argument must be a GeneralPriceList or the cast throws ClassCastException. Primitive
	 * values are boxed because the raw ArrayList holds only objects.
	 */
	public ArrayList mapObjectToRow(PersistentObject po)
	{
		GeneralPriceList gpl = (GeneralPriceList) po;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(gpl.getID()));
		row.add(gpl.getCode());
		row.add(gpl.getDescription());
		row.add(Short.valueOf(gpl.getPriceType()));
		// A price list without a currency gets a null cell instead of failing on getCode().
		row.add(gpl.getCurrency() == null ? null : gpl.getCurrency().getCode());
		row.add(gpl.getPriceIndexCode());
		row.add(Boolean.valueOf(gpl.isActive()));
		row.add(Boolean.valueOf(gpl.isAutoPriceUpdate()));
		row.add(Integer.valueOf(gpl.getUsage()));
		return row;
	}
}
