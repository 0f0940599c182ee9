/*
 * A light persistent view of a stop for lists: customer name and number, stop number and the
 * non-business-day flag, each stored and returned as given.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * StopVO entity.
 */
public class StopVO extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String customerName;
    /**
     * A long, while stopNo is an int, matching the wider range kept for customer numbers here.
     */
    private long customerNo;
    private boolean onNonBusinessDay;
    private int stopNo;

    public StopVO() {
        super();
    }

    public StopVO(long id) {
        super(id);
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNo() {
        return customerNo;
    }

    public void setCustomerNo(long customerNo) {
        this.customerNo = customerNo;
    }

    /**
     * A boolean getter named get rather than is, like Stop's getter of the same name.
     */
    public boolean getOnNonBusinessDay() {
        return onNonBusinessDay;
    }

    public void setOnNonBusinessDay(boolean onNonBusinessDay) {
        this.onNonBusinessDay = onNonBusinessDay;
    }

    public int getStopNo() {
        return stopNo;
    }

    public void setStopNo(int stopNo) {
        this.stopNo = stopNo;
    }
}
