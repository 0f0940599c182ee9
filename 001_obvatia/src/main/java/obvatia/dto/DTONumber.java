/*
 * Reduces an object to its id, a number and a name, with constructors for each prefix of those
 * three.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * An object reduced to its id, number and name.
 */
public class DTONumber extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long number;
    private String name;

    /**
     * The id is left to PersistentObject's default, the number is 0 and the name is null.
     */
    public DTONumber() {
    }

    public DTONumber(long id) {
        super(id);
    }

    public DTONumber(long id, long number) {
        super(id);
        this.number = number;
    }

    public DTONumber(long id, long number, String name) {
        super(id);
        this.number = number;
        this.name = name;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
