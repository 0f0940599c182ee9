/*
 * Persistent modification with a code, an active flag, a standard-size stock flag and an inactive
 * date, built on PersistentObjectDesc as Product and ModificationGroup are. The flags start false
 * and the date null. setActive and setDateInactive are independent, so setting one does not change
 * the other.
 */
package obvatia.bl.product;

import java.sql.Date;
import obvatia.bl.PersistentObjectDesc;

public class Modification extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private Date dateInactive;
	private boolean active;
	private boolean movedFromGroup;
	private boolean stockWithStandardSize;

	public Modification()
	{
		super();
	}

	public Modification(long id)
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

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isMovedFromGroup()
	{
		return movedFromGroup;
	}

	public boolean isStockWithStandardSize()
	{
		return stockWithStandardSize;
	}

	public void setStockWithStandardSize(boolean stockWithStandardSize)
	{
		this.stockWithStandardSize = stockWithStandardSize;
	}
}
