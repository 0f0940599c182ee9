/*
 * Holds an employee's id, employee number and name, plus an optional mobile number DTO.
 */
package obvatia.dto.plant;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTONumber;

public class DTOEmployee extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long employeeNumber;
    private String name;
    private DTONumber dtoMobile;

    /**
     * Leaves employeeNumber 0 and name null, and because name has no setter, an employee built
     * this way never gets a name.
     */
    public DTOEmployee(long id) {
        super(id);
    }

    public DTOEmployee(long id, long employeeNumber, String name) {
        super(id);
        this.employeeNumber = employeeNumber;
        this.name = name;
    }

    /**
     * Neither constructor sets dtoMobile, so this returns null until setDTOMobile is called.
     */
    public DTONumber getDTOMobile() {
        return dtoMobile;
    }

    public void setDTOMobile(DTONumber dtoMobile) {
        this.dtoMobile = dtoMobile;
    }

    public long getEmployeeNumber() {
        return employeeNumber;
    }

    public String getName() {
        return name;
    }

    /**
     * Writes employeeNumber, which getEmployeeNumber then returns.
     */
    public void setNumber(long number) {
        this.employeeNumber = number;
    }
}
