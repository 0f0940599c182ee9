/*
 * Persistent code table entry with an active flag, a code and a default marker; its per-language
 * descriptions are kept by PersistentObjectDesc.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;

/**
 * ShipmentType entity.
 */
public class ShipmentType extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private boolean active;
    private String code;
    private boolean defaultShipmentType;

    public ShipmentType() {
        super();
    }

    public ShipmentType(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Plain flag; nothing in this class makes sure that only one ShipmentType has it set.
     */
    public boolean isDefaultShipmentType() {
        return defaultShipmentType;
    }

    public void setDefaultShipmentType(boolean defaultShipmentType) {
        this.defaultShipmentType = defaultShipmentType;
    }

    /**
     * Keeps the description for the language, replacing the one it had.
     */
    public void setDescription(Language language, String description) {
        // Wraps the text in a DescriptionObject flagged 'U' and hands it to the inherited
        // addDescription, which does the replacing for that language.
        addDescription(new DescriptionObject('U', language, description));
    }
}
