/*
 * A closed day that belongs to one owner, which may be a plant, a stockroom, a customer or a
 * department of a customer. Besides the day itself it keeps a close status, a number of days to
 * move and a moved date. Every field is a plain property, and no rule links the owner references
 * or the move values.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Plant;

public class NonBusinessDay extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * A plain int code whose value is not checked here.
	 */
	private int closeStatus;
	private int moveDays;
	/**
	 * Kept next to moveDays, but this class does not derive one from the other, so the caller sets
	 * each one.
	 */
	private Date movedDate;
	// the day, and the one it belongs to: a plant, a stockroom, a customer or a department of a customer
	private Date nonBusinessDay;
	/**
	 * Each owner reference may be null; nothing here enforces that exactly one of the four is set.
	 */
	private Plant plant;
	private StockRoom stockRoom;
	private Customer customer;
	private Department department;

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

	public void setCloseStatus(int closeStatus)
	{
		this.closeStatus = closeStatus;
	}

	public void setMoveDays(int moveDays)
	{
		this.moveDays = moveDays;
	}

	public void setMovedDate(Date movedDate)
	{
		this.movedDate = movedDate;
	}

	public Date getNonBusinessDay()
	{
		return nonBusinessDay;
	}

	public void setNonBusinessDay(Date nonBusinessDay)
	{
		this.nonBusinessDay = nonBusinessDay;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}
}
