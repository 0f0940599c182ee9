/*
 * Carries a reason code as its id, code and invTrigger, with a description kept by
 * PersistentObjectDesc. The four-argument constructor adds one description object, and setCodeDesc
 * replaces the code together with the description text.
 */
package obvatia.dto.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class DTOReasonCode extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * Only the four-argument constructor sets this, because there is no setter, so the
     * one-argument constructor leaves it at 0.
     */
    private int invTrigger;

    public DTOReasonCode(long id) {
        super(id);
    }

    public DTOReasonCode(long id, String code, int invTrigger, DescriptionObject description) {
        super(id);
        this.code = code;
        this.invTrigger = invTrigger;
        addDescription(description);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getInvTrigger() {
        return invTrigger;
    }

    /**
     * Sets the code and the description text in the current language.
     */
    public void setCodeDesc(String code, String description) {
        this.code = code;
        setDescription(description);
    }
}
