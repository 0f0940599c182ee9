/*
 * Stores a customer's locker prices in CUSTOMERLOCKERPRICE, with all behaviour inherited from
 * PDCustomerTypePrice and only the table name given here.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerLockerPrice;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerLockerPrice extends PDCustomerTypePrice<CustomerLockerPrice> implements IPDCustomerLockerPrice
{
	public PDCustomerLockerPrice()
	{
		super("CUSTOMERLOCKERPRICE");
	}
}
