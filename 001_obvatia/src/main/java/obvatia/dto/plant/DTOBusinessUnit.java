/*
 * Holds a business unit's id, code, description and plant id.
 */
package obvatia.dto.plant;

import obvatia.bl.PersistentObject;

public class DTOBusinessUnit extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    private long plantId;

    /**
     * Leaves code and description null and plantId 0. Afterwards only plantId can be set, because
     * code and description have no setters.
     */
    public DTOBusinessUnit(long id) {
        super(id);
    }

    /**
     * Sets all four values at once, and it is the only way to give code and description a value.
     */
    public DTOBusinessUnit(long id, String code, String description, long plantId) {
        super(id);
        this.code = code;
        this.description = description;
        this.plantId = plantId;
    }

    public void setPlantId(long plantId) {
        this.plantId = plantId;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public long getPlantId() {
        return plantId;
    }
}
