/*
 * Holds one customer's delivery efficiency check settings and the outcome of its last run, as
 * plain fields behind getters and setters.
 */
package obvatia.bl.customer;

import java.sql.Date;

import obvatia.bl.PersistentObject;

/**
 * The delivery efficiency check of a customer (its key is the customer's): whether the plant
 * process DELIVERYEFFICIENCYCHECK checks the customer, over how many weeks, the efficiency
 * (percent) below which it is reported and to whom, and the result of the last check.
 */
public class CustomerEfficiencyCheck extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private boolean active;
	/**
	 * Any int is accepted, including zero or a negative number, and it stays 0 until set.
	 */
	private int periodWeeks;
	/**
	 * Held in percent, like lastEfficiency, so a threshold of eighty-five percent is written 85.0,
	 * not 0.85.
	 */
	private double minimumEfficiency;
	/**
	 * A single String holds the address the report goes to; it is null until set.
	 */
	private String emailAddress;
	/**
	 * Both last-check fields keep their defaults, null and 0.0, until a result is stored. A 0.0
	 * efficiency alone cannot show that no check ever ran, but a null lastCheckDate can.
	 */
	private Date lastCheckDate;
	private double lastEfficiency;

	public CustomerEfficiencyCheck()
	{
	}

	public CustomerEfficiencyCheck(long id)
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

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public int getPeriodWeeks()
	{
		return periodWeeks;
	}

	public void setPeriodWeeks(int periodWeeks)
	{
		this.periodWeeks = periodWeeks;
	}

	public double getMinimumEfficiency()
	{
		return minimumEfficiency;
	}

	public void setMinimumEfficiency(double minimumEfficiency)
	{
		this.minimumEfficiency = minimumEfficiency;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public Date getLastCheckDate()
	{
		return lastCheckDate;
	}

	public void setLastCheckDate(Date lastCheckDate)
	{
		this.lastCheckDate = lastCheckDate;
	}

	public double getLastEfficiency()
	{
		return lastEfficiency;
	}

	public void setLastEfficiency(double lastEfficiency)
	{
		this.lastEfficiency = lastEfficiency;
	}
}
