package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class NonBusinessDay extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int closeStatus;
	private int moveDays;
	private Date movedDate;

	public NonBusinessDay()
	{
	}

	public NonBusinessDay(long id)
	{
		super(id);
	}

	public int getCloseStatus()
	{
		return closeStatus;
	}

	public int getMoveDays()
	{
		return moveDays;
	}

	public Date getMovedDate()
	{
		return movedDate;
	}
}
