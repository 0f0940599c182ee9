package obvatia.dto.id;

import java.io.Serializable;

/**
 * Records one unique item's assignment: the item id, the issue distribution point id, an optional
 * employment id, and the optional moments of clean issue and soiled collection. Both
 * ItemDispenseWebUserDTO and the synchronize request carry lists of it.
 */
public class ItemDispenseWearerAssignmentDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long cleanIssueDate;
    /**
     * Boxed and nullable, unlike uniqueItemId and issueDistributionPointId, which read 0 when
     * unset; unboxing a null value here throws NullPointerException.
     */
    private Long employmentId;
    private long issueDistributionPointId;
    private Long soiledCollectionDate;
    /**
     * Nothing here checks that this id matches an ItemDispenseUniqueItemDTO in any list.
     */
    private long uniqueItemId;

    /** The moment of the clean issue in milliseconds; null when the item was not issued clean. */
    public Long getCleanIssueDate() {
        return cleanIssueDate;
    }

    public void setCleanIssueDate(Long cleanIssueDate) {
        this.cleanIssueDate = cleanIssueDate;
    }

    public Long getEmploymentId() {
        return employmentId;
    }

    public void setEmploymentId(Long employmentId) {
        this.employmentId = employmentId;
    }

    public long getIssueDistributionPointId() {
        return issueDistributionPointId;
    }

    public void setIssueDistributionPointId(long issueDistributionPointId) {
        this.issueDistributionPointId = issueDistributionPointId;
    }

    /** The moment of the soiled collection in milliseconds; null when not collected. */
    public Long getSoiledCollectionDate() {
        return soiledCollectionDate;
    }

    public void setSoiledCollectionDate(Long soiledCollectionDate) {
        this.soiledCollectionDate = soiledCollectionDate;
    }

    public long getUniqueItemId() {
        return uniqueItemId;
    }

    public void setUniqueItemId(long uniqueItemId) {
        this.uniqueItemId = uniqueItemId;
    }

}
