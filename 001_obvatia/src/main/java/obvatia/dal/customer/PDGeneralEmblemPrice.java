/*
 * Stores the emblem prices of general price lists in GENERALEMBLEMPRICE; all SQL and mapping come
 * from PDGeneralProductPrice.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralEmblemPrice;
import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralEmblemPrice extends PDGeneralProductPrice<GeneralEmblemPrice> implements IPDGeneralEmblemPrice
{
	public PDGeneralEmblemPrice()
	{
		super("GENERALEMBLEMPRICE");
	}
}
