package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * CustomerBillingComment entity.
 */
public class CustomerBillingComment extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String description;
    private Date endDate;
    private Date startDate;

    public CustomerBillingComment() {
        super();
    }

    public CustomerBillingComment(long id) {
        super(id);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
