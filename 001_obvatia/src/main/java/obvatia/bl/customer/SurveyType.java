package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A kind of customer survey (a stock take is one); customers have their survey types. */
public class SurveyType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public SurveyType()
	{
	}

	public SurveyType(long id)
	{
		super(id);
	}
}
