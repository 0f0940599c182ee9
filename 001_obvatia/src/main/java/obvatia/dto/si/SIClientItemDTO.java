/*
 * Wraps a list of residential items together with an error code in one serializable reply, so a
 * caller gets either items or an error code back in a single object.
 */
package obvatia.dto.si;

import java.util.List;
import java.io.Serializable;

public class SIClientItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the list fields in the ra package, this list starts as null, so callers must
     * null-check getItems before iterating.
     */
    private List<SIUniqueResidentialItemDTO> items;
    private String errorCode;

    public List<SIUniqueResidentialItemDTO> getItems() {
        return items;
    }

    public void setItems(List<SIUniqueResidentialItemDTO> items) {
        this.items = items;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
