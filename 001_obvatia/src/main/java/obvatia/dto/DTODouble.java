/*
 * Adds a decimal second value to DTONumber's id, number and name, set through the only
 * constructor.
 */
package obvatia.dto;

/**
 * A DTONumber with a second number that holds a decimal value.
 */
public class DTODouble extends DTONumber {

    private static final long serialVersionUID = 1L;

    private double number2;

    public DTODouble(long id, long number, double number2, String name) {
        super(id, number, name);
        this.number2 = number2;
    }

    public double getNumber2() {
        return number2;
    }

    public void setNumber2(double number2) {
        this.number2 = number2;
    }
}
