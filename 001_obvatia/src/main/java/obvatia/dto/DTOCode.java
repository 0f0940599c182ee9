/*
 * Reduces a persistent object to its id, a code and an optional description. There are no setters,
 * so both fields are fixed once constructed.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * An object reduced to its id, code and description.
 */
public class DTOCode extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;

    /**
     * Leaves the id to PersistentObject's no-argument constructor and the description null.
     */
    public DTOCode(String code) {
        this.code = code;
    }

    public DTOCode(long id, String code) {
        super(id);
        this.code = code;
    }

    public DTOCode(long id, String code, String description) {
        super(id);
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
