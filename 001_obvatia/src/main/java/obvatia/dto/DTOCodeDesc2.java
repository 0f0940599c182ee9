/*
 * Extends DTOCodeDesc with a number, an active flag and a free text, each 0, false or null until
 * set. Only the id constructor exists, so code and description stay null unless their setters are
 * called.
 */
package obvatia.dto;

/**
 * An object reduced to its id, code and description, with a number, an active flag and a free text,
 * as the work order grid reads its distribution point, department, priority (its colour is the free
 * text) and reference.
 */
public class DTOCodeDesc2 extends DTOCodeDesc {

    private static final long serialVersionUID = 1L;

    private long number;
    private boolean active;
    /**
     * Free text; the class gives it no meaning.
     */
    private String myString;

    public DTOCodeDesc2(long id) {
        super(id);
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getMyString() {
        return myString;
    }

    public void setMyString(String myString) {
        this.myString = myString;
    }
}
