/*
 * Carries one department ID and one occupation level as a serializable pair with plain accessors.
 * Both fields start at zero until set, and nothing checks their range.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAOccupancyLevelsTransactionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long departmentID;
    private int occupationLevel;

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public int getOccupationLevel() {
        return occupationLevel;
    }

    public void setOccupationLevel(int occupationLevel) {
        this.occupationLevel = occupationLevel;
    }

}
