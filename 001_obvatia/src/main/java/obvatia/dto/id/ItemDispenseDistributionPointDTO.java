/*
 * Mutable bean with an id, a customerId and a description; ItemDispenseWebUserDTO carries a list
 * of these.
 */
package obvatia.dto.id;

import java.io.Serializable;

public class ItemDispenseDistributionPointDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * A bare long; nothing here checks that it matches an ItemDispenseCustomerDTO id.
     */
    private long customerId;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
