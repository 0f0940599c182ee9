/*
 * A serializable holder of a single period end date, readable only through its getter; this class
 * never assigns the field, so a new instance returns null.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;

/** The loss period of a unique item loss; billing dates a loss by the end of its period. */
public class LossPeriods implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Date periodEndDate;

	public Date getPeriodEndDate()
	{
		return periodEndDate;
	}
}
