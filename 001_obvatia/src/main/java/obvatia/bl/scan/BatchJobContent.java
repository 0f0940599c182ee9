/*
 * Links one department to a batch job, with its own planned delivery date, status code and bulk
 * flag, persisted through PersistentObject. The BatchJob is held by the reference passed to
 * setBatchJob, so later changes to that job show through this object. A new instance has a null
 * job and date, status 0 and bulk false.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;

public class BatchJobContent extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private BatchJob batchJob;
	private Department department;
	private Date plannedDeliveryDate;
	private int status;
	private boolean bulk;

	public BatchJobContent()
	{
		super();
	}

	public BatchJobContent(long id)
	{
		super(id);
	}

	public BatchJob getBatchJob()
	{
		return batchJob;
	}

	public void setBatchJob(BatchJob batchJob)
	{
		this.batchJob = batchJob;
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public Date getPlannedDeliveryDate()
	{
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate)
	{
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setBulk(boolean bulk)
	{
		this.bulk = bulk;
	}

	public boolean isBulk()
	{
		return bulk;
	}
}
