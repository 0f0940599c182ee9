package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class SurveyScore extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Date surveyDate;
	private Customer customer;
	private SurveyTypeQuestion surveyTypeQuestion;
	private int score;
	private String remark;

	public SurveyScore()
	{
	}

	public SurveyScore(long id)
	{
		super(id);
	}

	public void setSurveyDate(Date surveyDate)
	{
		this.surveyDate = surveyDate;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setSurveyTypeQuestion(SurveyTypeQuestion surveyTypeQuestion)
	{
		this.surveyTypeQuestion = surveyTypeQuestion;
	}

	public void setScore(int score)
	{
		this.score = score;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}
}
