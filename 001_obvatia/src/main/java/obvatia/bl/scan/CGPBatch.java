package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;

public class CGPBatch extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int batchNumber;
	private int cartNumber;
	private Object cleanSystemUser;
	private Object cleanTimestamp;
	private Object cleanWorkstation;
	private Object district;
	private SysUserProfile soilSystemUser;
	private Timestamp soilTimestamp;
	private Workstation soilWorkstation;
	private int status;
	private Object washingProcess;
	private double weight;

	public CGPBatch()
	{
		super();
	}

	public CGPBatch(long id)
	{
		super(id);
	}

	public void setBatchNumber(int batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public void setCartNumber(int cartNumber)
	{
		this.cartNumber = cartNumber;
	}

	public void setCleanSystemUser(Object cleanSystemUser)
	{
		this.cleanSystemUser = cleanSystemUser;
	}

	public void setCleanTimestamp(Object cleanTimestamp)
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

	public void setSoilSystemUser(SysUserProfile soilSystemUser)
	{
		this.soilSystemUser = soilSystemUser;
	}

	public void setSoilTimestamp(Timestamp soilTimestamp)
	{
		this.soilTimestamp = soilTimestamp;
	}

	public void setSoilWorkstation(Workstation soilWorkstation)
	{
		this.soilWorkstation = soilWorkstation;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setWashingProcess(Object washingProcess)
	{
		this.washingProcess = washingProcess;
	}

	public void setWeight(double weight)
	{
		this.weight = weight;
	}
}
