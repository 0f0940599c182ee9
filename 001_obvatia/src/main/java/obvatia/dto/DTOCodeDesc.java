/*
 * Reduces an object to its id and code, with its description kept as plain text. When the
 * description comes with its language, it is also stored as a per-language entry in
 * PersistentObjectDesc. The two copies are set together only by the constructors; the setters
 * touch the plain text alone.
 */
package obvatia.dto;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;

/**
 * An object reduced to its id, code and description; the description is kept as a
 * plain text and, when given with its language, as a description per language.
 */
public class DTOCodeDesc extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;

    public DTOCodeDesc(String code) {
        this.code = code;
    }

    /**
     * Code and description stay null.
     */
    public DTOCodeDesc(long id) {
        super(id);
    }

    public DTOCodeDesc(long id, String code) {
        super(id);
        this.code = code;
    }

    public DTOCodeDesc(long id, String code, String description) {
        super(id);
        this.code = code;
        this.description = description;
    }

    public DTOCodeDesc(long id, String code, DescriptionObject description) {
        super(id);
        this.code = code;
        // A null description leaves the plain text null and adds no per-language entry.
        if (description != null) {
            this.description = description.getDescription();
            addDescription(description);
        }
    }

    public DTOCodeDesc(long id, String code, Language language, String description) {
        // Wraps the language and text in a DescriptionObject and goes through the constructor
        // above, so the text lands in both places.
        this(id, code, new DescriptionObject('X', language, description));
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Replaces only the plain text; entries added through addDescription keep their old text.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The business unit this object stands for (by its id), for the business unit fields.
     */
    public BusinessUnit getBusinessUnit() {
        // Creates a new BusinessUnit from this object's id on every call; nothing else about the
        // unit is loaded.
        return new BusinessUnit(getID());
    }
}
