/*
 * Declares an object with an ID and an activation date whose prices are kept per int type, as one
 * current GenericPrice and a raw list of all prices.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;

/**
 * An object that holds prices per price type (a product list per customer line, ...), as the
 * price fields of the screens edit them.
 */
public interface IPriceParent
{
	public long getID();

	public Date getDateActive();

	public GenericPrice getCurrentPrice(int type);

	public void setCurrentPrice(int type, GenericPrice price);

	public ArrayList getAllPrices(int type);

	public void setAllPrices(int type, ArrayList allPrices);
}
