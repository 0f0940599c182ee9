/*
 * Holds the reply to a GA request: an error code, the web user, and lists of unique items and
 * products. Each part is set separately on an empty bean, so any part that is never set stays
 * null.
 */
package obvatia.dto.ga;

import java.util.ArrayList;
import java.io.Serializable;

public class GAResponseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Held beside the data rather than in place of it, so one response can carry both an error
     * code and filled lists.
     */
    private String errorCode;
    private GAWebUserDTO webUser;
    private ArrayList<GAUniqueItemDTO> uniqueItems;
    private ArrayList<GAProductDTO> products;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public GAWebUserDTO getWebUser() {
        return webUser;
    }

    public void setWebUser(GAWebUserDTO webUser) {
        this.webUser = webUser;
    }

    public ArrayList<GAUniqueItemDTO> getUniqueItems() {
        return uniqueItems;
    }

    public void setUniqueItems(ArrayList<GAUniqueItemDTO> uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    public ArrayList<GAProductDTO> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<GAProductDTO> products) {
        this.products = products;
    }
}
