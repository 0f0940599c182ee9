/*
 * Mutable pairing of a long id with a description, carried as a list by ItemDispenseWebUserDTO;
 * the id stays 0 and the description null until set.
 */
package obvatia.dto.id;

import java.io.Serializable;

public class ItemDispenseFlagDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private long id;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
