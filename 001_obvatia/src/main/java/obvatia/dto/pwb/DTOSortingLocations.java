package obvatia.dto.pwb;

import java.io.Serializable;

public class DTOSortingLocations implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sortingStationLocationID;

    public long getSortingStationLocationID() {
        return sortingStationLocationID;
    }

    public void setSortingStationLocationID(long sortingStationLocationID) {
        this.sortingStationLocationID = sortingStationLocationID;
    }
}
