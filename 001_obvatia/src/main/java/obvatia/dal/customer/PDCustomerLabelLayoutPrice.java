/*
 * Stores a customer's label layout prices in CUSTOMERLABELLAYOUTPRICE by playing each price's
 * change flag against the create, store and remove methods of PDCustomerTypePrice.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLabelLayoutPrice;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerLabelLayoutPrice extends PDCustomerTypePrice<CustomerLabelLayoutPrice> implements IPDCustomerLabelLayoutPrice
{
	public PDCustomerLabelLayoutPrice()
	{
		super("CUSTOMERLABELLAYOUTPRICE");
	}

	/**
	 * Inserts (for the customer), updates or removes each label layout price of the price type
	 * (1 code, 2 name label layout) as its flag says ('I', 'U', 'D').
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allLabelLayoutPrices, int type) throws ServerArchipelException
	{
		if (allLabelLayoutPrices == null)
			return;
		for (Object o : allLabelLayoutPrices)
		{
			CustomerLabelLayoutPrice price = (CustomerLabelLayoutPrice) o;
			// Every price gets the customer and type in memory before its flag is checked. A null
			// list does nothing, and a flag other than 'I', 'U' or 'D' writes nothing.
			price.setCustomer(new Customer(customerID));
			price.setType(type);
			if (price.getDbFlag() == 'I')
				create(trans, price);
			else if (price.getDbFlag() == 'U')
				store(trans, price);
			else if (price.getDbFlag() == 'D')
				remove(trans, price.getID());
		}
	}
}
