/*
 * Ties a survey type to a customer, with the dates of its last and next survey and an int
 * interval. Nothing here derives the next date from the last date and the interval, so callers
 * keep the three consistent themselves. All fields start at null or 0 after either constructor.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class CustomerSurveyType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private Date lastSurveyDate;
	private Date nextSurveyDate;
	/**
	 * An unset interval reads as 0; this class neither checks the value nor states its unit.
	 */
	private int surveyInterval;
	private SurveyType surveyType;

	public CustomerSurveyType()
	{
	}

	public CustomerSurveyType(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Date getLastSurveyDate()
	{
		return lastSurveyDate;
	}

	public void setLastSurveyDate(Date lastSurveyDate)
	{
		this.lastSurveyDate = lastSurveyDate;
	}

	public Date getNextSurveyDate()
	{
		return nextSurveyDate;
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

	public void setSurveyInterval(int surveyInterval)
	{
		this.surveyInterval = surveyInterval;
	}

	public void setSurveyType(SurveyType surveyType)
	{
		this.surveyType = surveyType;
	}
}
