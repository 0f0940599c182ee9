/*
 * Persistent record that ties a business unit to an activity code and names the business unit that
 * invoices the activity. It can also carry a list of internal activities. The setters store the
 * values as given and check nothing.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;
import java.util.ArrayList;

public class BusinessUnitActivities extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;

	private String code;
	/**
	 * A raw list, so the compiler fixes no element type. The getter and setter hand over the
	 * caller's list itself, so changes made through either reference are shared.
	 * InternalBUActivities points back to this class through its activity field.
	 */
	private ArrayList internalBUActivities;
	private BusinessUnit invoicedbyBussinesUnit;

	public BusinessUnitActivities()
	{
	}

	public BusinessUnitActivities(long id)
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

	public ArrayList getInternalBUActivities()
	{
		return internalBUActivities;
	}

	public void setInternalBUActivities(ArrayList internalBUActivities)
	{
		this.internalBUActivities = internalBUActivities;
	}

	public BusinessUnit getInvoicedbyBussinesUnit()
	{
		return invoicedbyBussinesUnit;
	}

	public void setInvoicedbyBussinesUnit(BusinessUnit invoicedbyBussinesUnit)
	{
		this.invoicedbyBussinesUnit = invoicedbyBussinesUnit;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}
}
