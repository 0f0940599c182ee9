/*
 * A ServerArchipelException whose only content is the message passed to its constructor.
 */
package obvatia.bl.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Tells the user that the codes of price lists were changed while saving (the message lists them).
 */
public class PriceListCodeChangedException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	public PriceListCodeChangedException(String message)
	{
		super(message);
	}
}
