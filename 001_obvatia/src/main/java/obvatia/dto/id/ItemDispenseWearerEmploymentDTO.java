/*
 * Describes one wearer employment: its own id, the wearer's id, name and function, a distribution
 * point id, and a nested list of ItemDispenseWearerInventoryDTO entries. ItemDispenseWebUserDTO
 * carries a list of these, so inventory data sits two levels deep under a web user.
 */
package obvatia.dto.id;

import java.io.Serializable;
import java.util.List;

public class ItemDispenseWearerEmploymentDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * Stored and returned as the same list reference, not a copy; it is null until set, so code
     * that iterates it needs a null check.
     */
    private List<ItemDispenseWearerInventoryDTO> wearerInventories;
    private long distributionPointId;
    private String wearerFunction;
    private long wearerId;
    private String wearerName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<ItemDispenseWearerInventoryDTO> getWearerInventories() {
        return wearerInventories;
    }

    public void setWearerInventories(List<ItemDispenseWearerInventoryDTO> wearerInventories) {
        this.wearerInventories = wearerInventories;
    }

    public long getDistributionPointId() {
        return distributionPointId;
    }

    public void setDistributionPointId(long distributionPointId) {
        this.distributionPointId = distributionPointId;
    }

    public String getWearerFunction() {
        return wearerFunction;
    }

    public void setWearerFunction(String wearerFunction) {
        this.wearerFunction = wearerFunction;
    }

    public long getWearerId() {
        return wearerId;
    }

    public void setWearerId(long wearerId) {
        this.wearerId = wearerId;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

}
