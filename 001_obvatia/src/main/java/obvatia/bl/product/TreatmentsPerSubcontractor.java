/*
 * Persistent record that ties a subcontractor to a treatment type at a plant. Each field is a
 * reference held as given, with no checks, and the id constructor passes the id straight to
 * PersistentObject.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class TreatmentsPerSubcontractor extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Subcontractor subcontractor;
	private TreatmentType treatmentType;
	/**
	 * Written through setPlant, which stores the reference as passed, null included.
	 */
	private Plant plant;

	public TreatmentsPerSubcontractor()
	{
		super();
	}

	public TreatmentsPerSubcontractor(long id)
	{
		super(id);
	}

	public Subcontractor getSubcontractor()
	{
		return subcontractor;
	}

	public void setSubcontractor(Subcontractor subcontractor)
	{
		this.subcontractor = subcontractor;
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
