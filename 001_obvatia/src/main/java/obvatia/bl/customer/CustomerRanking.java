/*
 * A persisted customer ranking with a display text, an integer priority and a code. The
 * two-argument constructor sets the id through the superclass and the code through setCode.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerRanking extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String ranking;
	private int priority;
	private String code;

	public CustomerRanking()
	{
	}

	public CustomerRanking(long id)
	{
		super(id);
	}

	public String getRanking()
	{
		return ranking;
	}

	public void setRanking(String ranking)
	{
		this.ranking = ranking;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public CustomerRanking(long id, String code)
	{
		super(id);
		setCode(code);
	}
}
