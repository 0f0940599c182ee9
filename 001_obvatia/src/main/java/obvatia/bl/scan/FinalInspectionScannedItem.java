/*
 * Gathers, through setters only, the data of one scanned item: customer id, name and number, a
 * flag code, the id code, product description, route id and date, a stay number, and wearer id,
 * number and full name. The class declares no getters, so nothing in it reads these values back,
 * and the two constructors only pass nothing or an id to PersistentObject.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class FinalInspectionScannedItem extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * customerId and customerNumber are separate longs, as are wearerId and wearerNumber; each has
	 * its own setter and none is derived from another.
	 */
	private long customerId;
	private String customerName;
	private long customerNumber;
	private String flagCode;
	private String idCode;
	private String productDescription;
	private Date routeDate;
	private long routeId;
	private int stayNr;
	private String wearerFullName;
	private long wearerId;
	private long wearerNumber;

	public FinalInspectionScannedItem()
	{
		super();
	}

	public FinalInspectionScannedItem(long id)
	{
		super(id);
	}

	public void setCustomerId(long customerId)
	{
		this.customerId = customerId;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public void setFlagCode(String flagCode)
	{
		this.flagCode = flagCode;
	}

	public void setIdCode(String idCode)
	{
		this.idCode = idCode;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public void setRouteDate(Date routeDate)
	{
		this.routeDate = routeDate;
	}

	public void setRouteId(long routeId)
	{
		this.routeId = routeId;
	}

	public void setStayNr(int stayNr)
	{
		this.stayNr = stayNr;
	}

	public void setWearerFullName(String wearerFullName)
	{
		this.wearerFullName = wearerFullName;
	}

	public void setWearerId(long wearerId)
	{
		this.wearerId = wearerId;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}
}
