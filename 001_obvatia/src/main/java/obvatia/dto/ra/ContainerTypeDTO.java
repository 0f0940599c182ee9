/*
 * Serializable holder pairing a container type ID with its description.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ContainerTypeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String description;

    /**
     * JavaBeans naming turns getID and setID into a property called ID rather than id.
     */
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
