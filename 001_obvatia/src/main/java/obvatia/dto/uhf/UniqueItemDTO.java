/*
 * Serializable record of one scanned item: its ID code and the scan timestamp as a long, with
 * plain getters and setters.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

public class UniqueItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idCode;
    private long scanTimestamp;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public long getScanTimestamp() {
        return scanTimestamp;
    }

    public void setScanTimestamp(long scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }
}
