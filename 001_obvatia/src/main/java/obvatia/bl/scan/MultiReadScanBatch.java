/*
 * The persistent header of a multi-read scan batch, linking it to a business unit, a workstation
 * and a packing note. Each link stays null until its setter runs; identity and persistence come
 * from PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;

public class MultiReadScanBatch extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set and returned by reference, so the batch shares these objects with whoever passed them
	 * in.
	 */
	private BusinessUnit businessUnit;
	private Workstation workstation;
	/** The delivery note a pool outscan batch is read for. */
	private PackingNote packingNote;

	public MultiReadScanBatch()
	{
		super();
	}

	public MultiReadScanBatch(long id)
	{
		super(id);
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}

	public PackingNote getPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote)
	{
		this.packingNote = packingNote;
	}
}
