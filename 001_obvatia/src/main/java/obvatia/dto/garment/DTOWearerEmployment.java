/*
 * Links a wearer to a department-per-distribution-point number on a PersistentObject whose
 * identifier is fixed at construction. Both references start null and are then set through
 * setters, which store the given instances directly.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTONumber;

public class DTOWearerEmployment extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private DTONumber dtoDeptPerDistributionPoint;
    private DTOWearer dtoWearer;

    public DTOWearerEmployment(long id) {
        super(id);
    }

    public DTONumber getDTODeptPerDistributionPoint() {
        return dtoDeptPerDistributionPoint;
    }

    public void setDTODeptPerDistributionPoint(DTONumber dtoDeptPerDistributionPoint) {
        this.dtoDeptPerDistributionPoint = dtoDeptPerDistributionPoint;
    }

    public DTOWearer getDTOWearer() {
        return dtoWearer;
    }

    public void setDTOWearer(DTOWearer dtoWearer) {
        this.dtoWearer = dtoWearer;
    }

}
