/*
 * Persistent link between an Employee and a TurnoverGroup carrying a commission percentage. It has
 * no logic; both references are null until set.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

/**
 * EmployeeTurnoverGroup entity.
 */
public class EmployeeTurnoverGroup extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Plain double stored as given, with no range check; it reads 0 until set.
     */
    private double commissionPercentage;
    private Employee employee;
    private TurnoverGroup turnoverGroup;

    public EmployeeTurnoverGroup() {
        super();
    }

    public EmployeeTurnoverGroup(long id) {
        super(id);
    }

    public double getCommissionPercentage() {
        return commissionPercentage;
    }

    public void setCommissionPercentage(double commissionPercentage) {
        this.commissionPercentage = commissionPercentage;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }
}
