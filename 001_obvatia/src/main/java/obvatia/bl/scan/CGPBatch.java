/*
 * Persisted record for one batch: batch and cart numbers, a status code, a weight, and two sets of
 * user, timestamp and workstation fields, one for the soil side and one for the clean side, plus a
 * district and a washing process. The soil user, timestamp and workstation are typed and have
 * getters and setters. The clean user and workstation and the district are held as plain Object,
 * and the clean fields, district and washing process can be set but not read back through this
 * class. CGPBatchContents and CGPSortBox refer to a batch by reference.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.product.WashingProcess;

public class CGPBatch extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int batchNumber;
	private int cartNumber;
	private SysUserProfile soilSystemUser;
	private Timestamp soilTimestamp;
	private Workstation soilWorkstation;
	private int status;
	private double weight;
	/**
	 * Typed Object, so any value is accepted with no compile-time check of which kind of user
	 * record it is.
	 */
	private Object cleanSystemUser;
	private Timestamp cleanTimestamp;
	private Object cleanWorkstation;
	private Object district;
	private WashingProcess washingProcess;

	public CGPBatch()
	{
		super();
	}

	public CGPBatch(long id)
	{
		super(id);
	}

	public int getBatchNumber()
	{
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public int getCartNumber()
	{
		return cartNumber;
	}

	public void setCartNumber(int cartNumber)
	{
		this.cartNumber = cartNumber;
	}

	public SysUserProfile getSoilSystemUser()
	{
		return soilSystemUser;
	}

	public void setSoilSystemUser(SysUserProfile soilSystemUser)
	{
		this.soilSystemUser = soilSystemUser;
	}

	public Timestamp getSoilTimestamp()
	{
		return soilTimestamp;
	}

	public void setSoilTimestamp(Timestamp soilTimestamp)
	{
		this.soilTimestamp = soilTimestamp;
	}

	public Workstation getSoilWorkstation()
	{
		return soilWorkstation;
	}

	public void setSoilWorkstation(Workstation soilWorkstation)
	{
		this.soilWorkstation = soilWorkstation;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public double getWeight()
	{
		return weight;
	}

	public void setWeight(double weight)
	{
		this.weight = weight;
	}

	public void setCleanSystemUser(Object cleanSystemUser)
	{
		this.cleanSystemUser = cleanSystemUser;
	}

	public void setCleanTimestamp(Timestamp cleanTimestamp)
	{
		this.cleanTimestamp = cleanTimestamp;
	}

	public void setCleanWorkstation(Object cleanWorkstation)
	{
		this.cleanWorkstation = cleanWorkstation;
	}

	public void setDistrict(Object district)
	{
		this.district = district;
	}

	public void setWashingProcess(WashingProcess washingProcess)
	{
		this.washingProcess = washingProcess;
	}
}
