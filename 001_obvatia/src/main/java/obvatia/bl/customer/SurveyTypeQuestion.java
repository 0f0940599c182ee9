/*
 * Persistent survey type question that carries only the identity from PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SurveyTypeQuestion extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public SurveyTypeQuestion()
	{
	}

	public SurveyTypeQuestion(long id)
	{
		super(id);
	}
}
