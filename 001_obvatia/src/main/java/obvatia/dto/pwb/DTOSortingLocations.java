/*
 * Holds one sorting station location: its ID plus row and position codes. It is Serializable and
 * has no base class, so the location ID is its only identifier and reads 0 until set.
 */
package obvatia.dto.pwb;

import java.io.Serializable;

public class DTOSortingLocations implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sortingStationLocationID;
    /**
     * The row and position codes are kept as separate strings and are never combined here.
     */
    private String rowCode;
    private String positionCode;

    public long getSortingStationLocationID() {
        return sortingStationLocationID;
    }

    public void setSortingStationLocationID(long sortingStationLocationID) {
        this.sortingStationLocationID = sortingStationLocationID;
    }

    public String getRowCode() {
        return rowCode;
    }

    public void setRowCode(String rowCode) {
        this.rowCode = rowCode;
    }

    public String getPositionCode() {
        return positionCode;
    }

    public void setPositionCode(String positionCode) {
        this.positionCode = positionCode;
    }
}
