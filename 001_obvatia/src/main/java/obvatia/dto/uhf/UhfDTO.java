/*
 * Serializable holder of a business unit ID and a plant ID, both primitive longs, with getters
 * only.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

public class UhfDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long businessUnitID;
    private long plantID;

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public long getPlantID() {
        return plantID;
    }

}
