/*
 * Holds one batch job as a persisted record with a batch number, the plant department it belongs
 * to, a status code, and its workstation, kept both as text and as a Workstation reference. Every
 * field starts at its Java default (0 or null) and changes only through its setter. The identity
 * comes from PersistentObject through the id constructor.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.PlantDepartment;

public class BatchJob extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long batchnumber;
	private PlantDepartment plantDepartment;
	private int status;
	/**
	 * Kept apart from the workstation field, and neither setter updates the other, so a caller
	 * that changes one must change the other itself.
	 */
	private String useAtWorkstation;
	private Workstation workstation;

	public BatchJob()
	{
		super();
	}

	public BatchJob(long id)
	{
		super(id);
	}

	public long getBatchnumber()
	{
		return batchnumber;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getUseAtWorkstation()
	{
		return useAtWorkstation;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}

	public void setBatchnumber(long batchnumber)
	{
		this.batchnumber = batchnumber;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public void setUseAtWorkstation(String useAtWorkstation)
	{
		this.useAtWorkstation = useAtWorkstation;
	}
}
