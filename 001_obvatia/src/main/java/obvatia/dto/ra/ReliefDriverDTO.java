/*
 * Describes a relief driver by employee id, employee number and name, and its nested mapper fills
 * one from an Employee by copying those three values across.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import obvatia.bl.plant.Employee;

public class ReliefDriverDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long employeeID;
    private long employeeNumber;
    private String name;

    public long getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(long employeeID) {
        this.employeeID = employeeID;
    }

    public long getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(long employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds the relief driver as the mobile device receives it from an employee.
     */
    public static class ReliefDriverMapper {
    
        /**
         * Reads three values from the given employee and copies them field for field into a new
         * DTO on every call. A null employee throws NullPointerException at the first getter call.
         */
        public static ReliefDriverDTO convert(Employee employee) {
            ReliefDriverDTO dto = new ReliefDriverDTO();
            dto.setEmployeeID(employee.getID());
            dto.setEmployeeNumber(employee.getEmployeeNumber());
            dto.setName(employee.getName());
            return dto;
        }
    }
}
