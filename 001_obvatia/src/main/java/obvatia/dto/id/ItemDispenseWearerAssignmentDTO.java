package obvatia.dto.id;

import java.io.Serializable;
import java.util.Date;

public class ItemDispenseWearerAssignmentDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date cleanIssueDate;
    private long employmentId;
    private long issueDistributionPointId;
    private Date soiledCollectionDate;
    private long uniqueItemId;

    public Date getCleanIssueDate() {
        return cleanIssueDate;
    }

    public void setCleanIssueDate(Date cleanIssueDate) {
        this.cleanIssueDate = cleanIssueDate;
    }

    public long getEmploymentId() {
        return employmentId;
    }

    public void setEmploymentId(long employmentId) {
        this.employmentId = employmentId;
    }

    public long getIssueDistributionPointId() {
        return issueDistributionPointId;
    }

    public void setIssueDistributionPointId(long issueDistributionPointId) {
        this.issueDistributionPointId = issueDistributionPointId;
    }

    public Date getSoiledCollectionDate() {
        return soiledCollectionDate;
    }

    public void setSoiledCollectionDate(Date soiledCollectionDate) {
        this.soiledCollectionDate = soiledCollectionDate;
    }

    public long getUniqueItemId() {
        return uniqueItemId;
    }

    public void setUniqueItemId(long uniqueItemId) {
        this.uniqueItemId = uniqueItemId;
    }

}
