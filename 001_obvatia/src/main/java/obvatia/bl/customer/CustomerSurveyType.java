package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class CustomerSurveyType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Date lastSurveyDate;
	private String surveyInterval;
	private int surveyType;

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

	public String getSurveyInterval()
	{
		return surveyInterval;
	}

	public int getSurveyType()
	{
		return surveyType;
	}
}
