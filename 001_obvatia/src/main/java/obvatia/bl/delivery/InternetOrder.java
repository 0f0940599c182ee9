/*
 * A persistent internet order: the distribution point and web user it belongs to, its date,
 * status, sequence number and order lines. These are kept in plain fields whose setters take any
 * value, null included, without checks.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;

/**
 * InternetOrder entity.
 */
public class InternetOrder extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private long countSequence;
    private Date date;
    private DistributionPoint distributionPoint;
    /**
     * A raw list that starts empty rather than null. getInternetOrderLines returns this same list,
     * so adding to it changes the order itself. setInternetOrderLines replaces it, null included,
     * and the type of the elements is not checked.
     */
    private ArrayList internetOrderLines = new ArrayList();
    private int status;
    private WEBUser webUser;

    public InternetOrder() {
        super();
    }

    public InternetOrder(long id) {
        super(id);
    }

    public long getCountSequence() {
        return countSequence;
    }

    public void setCountSequence(long countSequence) {
        this.countSequence = countSequence;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public ArrayList getInternetOrderLines() {
        return internetOrderLines;
    }

    public void setInternetOrderLines(ArrayList internetOrderLines) {
        this.internetOrderLines = internetOrderLines;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public WEBUser getWebUser() {
        return webUser;
    }

    public void setWebUser(WEBUser webUser) {
        this.webUser = webUser;
    }
}
