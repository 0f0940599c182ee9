/*
 * Persistent survey type identified by a code string, which is set and read without checks.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A kind of customer survey (a stock take is one); customers have their survey types. */
public class SurveyType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;

	public SurveyType()
	{
	}

	public SurveyType(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
