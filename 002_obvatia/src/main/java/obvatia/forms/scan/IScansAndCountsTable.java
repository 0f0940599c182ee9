/*
 * Four setters through which a scans and counts grid receives the processing and internal business
 * unit and plant department.
 */
package obvatia.forms.scan;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;

/**
 * Grid of the completeness check scans and counts form: it takes the business unit and plant department
 * selected on the form (processing, and internal when internal calculation is used).
 */
public interface IScansAndCountsTable {

	void setBusinessUnitProcessing(BusinessUnit businessUnitProcessing);

	void setPlantDepartmentProcessing(PlantDepartment plantDepartmentProcessing);

	/**
	 * The internal pair is set beside the processing pair, so an implementation can hold both at
	 * once.
	 */
	void setBusinessUnitInternal(BusinessUnit businessUnitInternal);

	void setPlantDepartmentInternal(PlantDepartment plantDepartmentInternal);
}
