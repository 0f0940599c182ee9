/*
 * Hands the table name GENERALREPLACEMENTPRICE to PDGeneralProductPrice, typed to
 * GeneralReplacementPrice; all behaviour comes from that base.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralReplacementPrice;
import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralReplacementPrice extends PDGeneralProductPrice<GeneralReplacementPrice> implements IPDGeneralReplacementPrice
{
	public PDGeneralReplacementPrice()
	{
		super("GENERALREPLACEMENTPRICE");
	}
}
