/*
 * Links a replenishment schedule ID to a customer ID and a distribution point ID under its own ID,
 * together with a count sequence. All five values are longs in a serializable bean with paired
 * accessors and no logic.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAReplenishmentScheduleDeptDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * countsequence has a lowercase s in the field and in both accessors. Code that looks up
     * getCountSequence by name will not find it.
     */
    private long countsequence;
    private long customerId;
    private long distributionPointId;
    private long replenishmentScheduleDeptId;
    private long replenishmentScheduleId;

    public long getCountsequence() {
        return countsequence;
    }

    public void setCountsequence(long countsequence) {
        this.countsequence = countsequence;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getDistributionPointId() {
        return distributionPointId;
    }

    public void setDistributionPointId(long distributionPointId) {
        this.distributionPointId = distributionPointId;
    }

    public long getReplenishmentScheduleDeptId() {
        return replenishmentScheduleDeptId;
    }

    public void setReplenishmentScheduleDeptId(long replenishmentScheduleDeptId) {
        this.replenishmentScheduleDeptId = replenishmentScheduleDeptId;
    }

    public long getReplenishmentScheduleId() {
        return replenishmentScheduleId;
    }

    public void setReplenishmentScheduleId(long replenishmentScheduleId) {
        this.replenishmentScheduleId = replenishmentScheduleId;
    }

}
