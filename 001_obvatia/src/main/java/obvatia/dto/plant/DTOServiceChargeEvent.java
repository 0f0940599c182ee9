/*
 * Carries one repair type's service charge setting for a business unit. The constructor fixes the
 * repair type's ID, code and description, and only the charged flag can change afterwards.
 */
package obvatia.dto.plant;

import obvatia.bl.PersistentObject;

/**
 * A service charge event of a business unit (module VARIABLESERVICES): a repair type (its ID,
 * code and description) and whether its service is charged in the business unit.
 */
public class DTOServiceChargeEvent extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    private boolean charged;

    public DTOServiceChargeEvent(long repairTypeID, String code, String description, boolean charged) {
        // The repair type's ID becomes this object's own ID in PersistentObject, so there is no
        // separate repair type ID field.
        super(repairTypeID);
        this.code = code;
        this.description = description;
        this.charged = charged;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCharged() {
        return charged;
    }

    /**
     * This is the only setter, so code and description keep their constructor values for the
     * object's whole life.
     */
    public void setCharged(boolean charged) {
        this.charged = charged;
    }
}
