/*
 * Records one score that a customer gave to one survey type question on a survey date, with a
 * remark and a contact person text. The accessors store values unchecked, so any int score, and a
 * null customer, question or date, are kept as given.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class SurveyScore extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Date surveyDate;
	private Customer customer;
	private SurveyTypeQuestion surveyTypeQuestion;
	/**
	 * Defaults to 0 when never set, so an unset score and a score of 0 look the same.
	 */
	private int score;
	private String remark;
	private String randomSurveyContactPerson;

	public SurveyScore()
	{
	}

	public SurveyScore(long id)
	{
		super(id);
	}

	public Date getSurveyDate()
	{
		return surveyDate;
	}

	public void setSurveyDate(Date surveyDate)
	{
		this.surveyDate = surveyDate;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public SurveyTypeQuestion getSurveyTypeQuestion()
	{
		return surveyTypeQuestion;
	}

	public void setSurveyTypeQuestion(SurveyTypeQuestion surveyTypeQuestion)
	{
		this.surveyTypeQuestion = surveyTypeQuestion;
	}

	public int getScore()
	{
		return score;
	}

	public void setScore(int score)
	{
		this.score = score;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getRandomSurveyContactPerson()
	{
		return randomSurveyContactPerson;
	}

	public void setRandomSurveyContactPerson(String randomSurveyContactPerson)
	{
		this.randomSurveyContactPerson = randomSurveyContactPerson;
	}
}
