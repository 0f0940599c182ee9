/*
 * Persistent employee of a plant: name, e-mail, active and inactive dates, function, mobile device
 * and several numbers. The EmployeeFunction decides which authorizations and purchase order
 * approvals apply. PlantMgr hands out Employee objects that the persistence layer loads, either
 * for a system user or by ID. The setters store values unchecked.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.garment.MobileDevice;

public class Employee extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Plant plant;

	/**
	 * Both dates are java.sql.Date and may be null; nothing here checks that the inactive date
	 * comes after the active one.
	 */
	private Date dateActive;
	private Date dateInactive;
	private String email;
	private EmployeeFunction employeeFunction;
	/**
	 * A number of its own, kept apart from the persistent ID that the constructor takes.
	 */
	private long employeeNumber;
	private MobileDevice mobileDevice;
	private String name;
	private int pDANumber;
	private String poApprovalPincode;
	/**
	 * A plain flag stored with the record; nothing in this class reads it.
	 */
	private boolean displayInactive;

	public Employee()
	{
	}

	public Employee(long id)
	{
		super(id);
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public EmployeeFunction getEmployeeFunction()
	{
		return employeeFunction;
	}

	public void setEmployeeFunction(EmployeeFunction employeeFunction)
	{
		this.employeeFunction = employeeFunction;
	}

	public long getEmployeeNumber()
	{
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber)
	{
		this.employeeNumber = employeeNumber;
	}

	public MobileDevice getMobileDevice()
	{
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice)
	{
		this.mobileDevice = mobileDevice;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPDANumber()
	{
		return pDANumber;
	}

	public void setPDANumber(int pDANumber)
	{
		this.pDANumber = pDANumber;
	}

	public String getPoApprovalPincode()
	{
		return poApprovalPincode;
	}

	public void setPoApprovalPincode(String poApprovalPincode)
	{
		this.poApprovalPincode = poApprovalPincode;
	}

	public boolean isDisplayInactive()
	{
		return displayInactive;
	}

	public void setDisplayInactive(boolean displayInactive)
	{
		this.displayInactive = displayInactive;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
