/*
 * Adds a second whole number to DTONumber's id, number and name, set through the only constructor.
 */
package obvatia.dto;

/**
 * An object reduced to its id, two numbers and a name.
 */
public class DTONumber2 extends DTONumber {

    private static final long serialVersionUID = 1L;

    private long number2;

    public DTONumber2(long id, long number, long number2, String name) {
        super(id, number, name);
        this.number2 = number2;
    }

    public long getNumber2() {
        return number2;
    }

    public void setNumber2(long number2) {
        this.number2 = number2;
    }
}
