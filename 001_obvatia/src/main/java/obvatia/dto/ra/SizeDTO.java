/*
 * Pairs a size id with its description in a serializable bean whose accessors only read and write
 * the two fields.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class SizeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so it reads 0 until set.
     */
    private long id;
    private String sizeDescription;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

}
