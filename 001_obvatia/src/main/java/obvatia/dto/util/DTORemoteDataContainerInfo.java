/*
 * Pairs a UUID string with a record count. Both fields are set only by the constructor and are
 * then only read.
 */
package obvatia.dto.util;

import java.io.Serializable;

public class DTORemoteDataContainerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uuid;
    private int noOfRecords;

    public DTORemoteDataContainerInfo(String uuid, int noOfRecords) {
        this.uuid = uuid;
        this.noOfRecords = noOfRecords;
    }

    public String getUuid() {
        return uuid;
    }

    public int getNoOfRecords() {
        return noOfRecords;
    }

}
