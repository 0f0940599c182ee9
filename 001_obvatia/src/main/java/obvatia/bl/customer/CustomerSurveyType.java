package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class CustomerSurveyType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Date lastSurveyDate;
	private Date nextSurveyDate;
	private int surveyInterval;
	private SurveyType surveyType;

	public CustomerSurveyType()
	{
	}

	public CustomerSurveyType(long id)
	{
		super(id);
	}

	public void setLastSurveyDate(Date lastSurveyDate)
	{
		this.lastSurveyDate = lastSurveyDate;
	}

	public void setNextSurveyDate(Date nextSurveyDate)
	{
		this.nextSurveyDate = nextSurveyDate;
	}

	public int getSurveyInterval()
	{
		return surveyInterval;
	}

	public SurveyType getSurveyType()
	{
		return surveyType;
	}
}
