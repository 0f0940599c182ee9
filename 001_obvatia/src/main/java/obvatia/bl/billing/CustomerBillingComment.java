/*
 * Persistent billing comment of a customer link, with a comment type, a description and a start
 * and end date, through getters and setters only.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.CustomerLink;
import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * CustomerBillingComment entity.
 */
public class CustomerBillingComment extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * An int, 0 until set.
     */
    private int commentType;

    private CustomerLink customerLink;

    private String description;
    /**
     * No check keeps endDate after startDate, and either may be null.
     */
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

    /** The customer the comment is for. */
    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    /** 1 invoice comment, 2 statement comment. */
    public int getCommentType() {
        return commentType;
    }

    public void setCommentType(int commentType) {
        this.commentType = commentType;
    }
}
