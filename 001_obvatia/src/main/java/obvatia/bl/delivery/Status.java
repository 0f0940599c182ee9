/*
 * Persistent status entry with a code, a type, a legacy code and a factory description, plus
 * language descriptions kept by PersistentObjectDesc. getDescription prefers the inherited
 * description and falls back to the factory one, so a Status built only with a factory description
 * still shows text.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;

/**
 * Status entity.
 */
public class Status extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private String code;
    private String factoryDescription;
    private String legacyStatusCode;
    private String statusType;

    public Status() {
        super();
    }

    public Status(long id) {
        super(id);
    }

    /** A status the screens make for a choice of their own (JORPackStatusControl's label statuses): its factory description. */
    public Status(long id, String description) {
        // Sets only the factory description; code and type stay null, and getDescription returns
        // this text while the inherited description is null.
        super(id);
        setFactoryDescription(description);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    /** The description of the status's own row: its factory description (STATUS has no other). */
    @Override
    public String getDescription() {
        // For example, with no inherited description and factory text A, the result is A; once an
        // inherited description B exists, B wins. If both are null, the result is null.
        return super.getDescription() != null ? super.getDescription() : factoryDescription;
    }

    public String getLegacyStatusCode() {
        return legacyStatusCode;
    }

    public void setLegacyStatusCode(String legacyStatusCode) {
        this.legacyStatusCode = legacyStatusCode;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    /**
     * Status type of the purchase order (receive items) statuses.
     */
    public static final String VOEC_PROCESSINV = "VOEC_PROCESSINV";

    /**
     * A status of the given code, without type and descriptions.
     */
    public static Status getInstance(String code) {
        // Only the code is set; id, type and descriptions keep their defaults.
        Status s = new Status();
        s.setCode(code);
        return s;
    }

    /**
     * Keeps the one description given for the language.
     */
    public void setAllDescriptions(Language language, String description) {
        // Passes a one-element list to the inherited list overload, with the DescriptionObject
        // flagged ' ' rather than the 'U' used by ShipmentType.setDescription.
        java.util.ArrayList all = new java.util.ArrayList();
        all.add(new DescriptionObject(' ', language, description));
        setAllDescriptions(all);
    }
}
