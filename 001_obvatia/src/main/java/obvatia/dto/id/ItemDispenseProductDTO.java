/*
 * Mutable bean of a code, a description and a long id, listed by ItemDispenseWebUserDTO; both
 * strings are stored as given, so either may be null or empty.
 */
package obvatia.dto.id;

import java.io.Serializable;

public class ItemDispenseProductDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    private long id;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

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
