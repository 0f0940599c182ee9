/*
 * Holds a status as an int id, a code and a description, each read and written unchanged through
 * plain accessors.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class StatusDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the long ids in the neighbouring DTOs, this id is an int; unset, it reads 0.
     */
    private int id;
    private String statusCode;
    private String statusDescription;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

}
