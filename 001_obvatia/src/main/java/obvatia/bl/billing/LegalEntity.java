/*
 * Plain persistent record of a legal entity: a code, a name, a legal name, two extra name lines
 * and an address, each read and written without checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;

/**
 * LegalEntity entity.
 */
public class LegalEntity extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Held by reference, so editing an Address shared with other objects changes it for all of
     * them.
     */
    private Address address;
    private String code;
    private String extraName1;
    private String extraName2;
    /**
     * legalName is kept apart from name, and neither is filled from the other.
     */
    private String legalName;
    private String name;

    /**
     * Leaves every field null; the id form passes its id to PersistentObject.
     */
    public LegalEntity() {
        super();
    }

    public LegalEntity(long id) {
        super(id);
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getExtraName1() {
        return extraName1;
    }

    public void setExtraName1(String extraName1) {
        this.extraName1 = extraName1;
    }

    public String getExtraName2() {
        return extraName2;
    }

    public void setExtraName2(String extraName2) {
        this.extraName2 = extraName2;
    }

    public String getLegalName() {
        return legalName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
