/*
 * Flat, serializable snapshot of one container as seen at a scan. It holds the container's own ID,
 * code, type and tare weight; its owning business unit and customer; the business unit, customer,
 * department and consumption point it is currently linked to; and its stay, with the last in-scan,
 * out-scan and stay-change times. Unlike the entity classes it does not extend PersistentObject,
 * and it carries only IDs, codes, descriptions and times, never references to other objects. The
 * first seven values have getters and setters; the rest are write-only here.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Timestamp;

public class ContainerScanInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long containerID;
	private String containerIDCode;
	private String containerTypeCode;
	/**
	 * Typed Object, unlike the String descriptions beside it, so any value fits and a reader must
	 * cast it.
	 */
	private Object containerTypeDescr;
	/**
	 * Owner business unit, held apart from buID, and the two may differ. usedByOtherBU is a
	 * separately set flag that no code here derives from comparing them.
	 */
	private long ownerBU_ID;
	private double tareWeight;
	private boolean usedByOtherBU;
	private long buID;
	private String businessUnitCode;
	private String businessUnitDescr;
	private String consPointDescription;
	private long consPointNumber;
	private long containerTypeID;
	private long customerID;
	private String customerName;
	private long customerNumber;
	private String departmentDescription;
	private long departmentNumber;
	private long dipID;
	/**
	 * Held as text rather than a boolean, so it carries whatever code the caller supplies.
	 */
	private String disinfect;
	private Timestamp lastInscanDate;
	private Timestamp lastOutscanDate;
	private String ownerCustomerName;
	/**
	 * Typed Object while customerNumber is a long, so a reader cannot assume the two share a type.
	 */
	private Object ownerCustomerNumber;
	private long ownerCustomer_ID;
	private Timestamp stayChangeDate;
	private String stayDescription;
	private long stayID;
	private int stayNr;

	/**
	 * Leaves every long, int and double at 0, the boolean at false and every reference at null.
	 * There is no id-taking constructor, unlike the PersistentObject subclasses.
	 */
	public ContainerScanInfo()
	{
	}

	public long getContainerID()
	{
		return containerID;
	}

	public void setContainerID(long containerID)
	{
		this.containerID = containerID;
	}

	public String getContainerIDCode()
	{
		return containerIDCode;
	}

	public void setContainerIDCode(String containerIDCode)
	{
		this.containerIDCode = containerIDCode;
	}

	public String getContainerTypeCode()
	{
		return containerTypeCode;
	}

	public void setContainerTypeCode(String containerTypeCode)
	{
		this.containerTypeCode = containerTypeCode;
	}

	public Object getContainerTypeDescr()
	{
		return containerTypeDescr;
	}

	public void setContainerTypeDescr(Object containerTypeDescr)
	{
		this.containerTypeDescr = containerTypeDescr;
	}

	public long getOwnerBU_ID()
	{
		return ownerBU_ID;
	}

	public void setOwnerBU_ID(long ownerBU_ID)
	{
		this.ownerBU_ID = ownerBU_ID;
	}

	public double getTareWeight()
	{
		return tareWeight;
	}

	public void setTareWeight(double tareWeight)
	{
		this.tareWeight = tareWeight;
	}

	public boolean isUsedByOtherBU()
	{
		return usedByOtherBU;
	}

	public void setUsedByOtherBU(boolean usedByOtherBU)
	{
		this.usedByOtherBU = usedByOtherBU;
	}

	public void setBuID(long buID)
	{
		this.buID = buID;
	}

	public void setBusinessUnitCode(String businessUnitCode)
	{
		this.businessUnitCode = businessUnitCode;
	}

	public void setBusinessUnitDescr(String businessUnitDescr)
	{
		this.businessUnitDescr = businessUnitDescr;
	}

	public void setConsPointDescription(String consPointDescription)
	{
		this.consPointDescription = consPointDescription;
	}

	public void setConsPointNumber(long consPointNumber)
	{
		this.consPointNumber = consPointNumber;
	}

	public void setContainerTypeID(long containerTypeID)
	{
		this.containerTypeID = containerTypeID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public void setDepartmentDescription(String departmentDescription)
	{
		this.departmentDescription = departmentDescription;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public void setDipID(long dipID)
	{
		this.dipID = dipID;
	}

	public void setDisinfect(String disinfect)
	{
		this.disinfect = disinfect;
	}

	public void setLastInscanDate(Timestamp lastInscanDate)
	{
		this.lastInscanDate = lastInscanDate;
	}

	public void setLastOutscanDate(Timestamp lastOutscanDate)
	{
		this.lastOutscanDate = lastOutscanDate;
	}

	public void setOwnerCustomerName(String ownerCustomerName)
	{
		this.ownerCustomerName = ownerCustomerName;
	}

	public void setOwnerCustomerNumber(Object ownerCustomerNumber)
	{
		this.ownerCustomerNumber = ownerCustomerNumber;
	}

	public void setOwnerCustomer_ID(long ownerCustomer_ID)
	{
		this.ownerCustomer_ID = ownerCustomer_ID;
	}

	public void setStayChangeDate(Timestamp stayChangeDate)
	{
		this.stayChangeDate = stayChangeDate;
	}

	public void setStayDescription(String stayDescription)
	{
		this.stayDescription = stayDescription;
	}

	public void setStayID(long stayID)
	{
		this.stayID = stayID;
	}

	public void setStayNr(int stayNr)
	{
		this.stayNr = stayNr;
	}
}
