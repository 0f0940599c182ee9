/*
 * Persistent entity that pairs an old and a new value for a customer link's cluster, invoice
 * frequency and rent period, next to a debtor link, a business unit and a cut-off date. It only
 * holds state through getters and setters; nothing here compares the pairs or checks that old and
 * new differ.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;

/**
 * CustomerBillingLog entity.
 */
public class CustomerBillingLog extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    /**
     * Stored as java.sql.Date, so a caller holding a java.util.Date must convert it before calling
     * setCutOffDate.
     */
    private Date cutOffDate;
    private CustomerLink customerLink;
    /**
     * A second CustomerLink, separate from customerLink; nothing here requires the two to be the
     * same link or different ones.
     */
    private CustomerLink debtor;
    private Cluster newCluster;
    private InvoiceFrequency newInvoiceFrequency;
    /**
     * Rent periods are plain ints, so an entry that never had them set reads 0 rather than null,
     * unlike the cluster and frequency references.
     */
    private int newRentPeriod;
    private Cluster oldCluster;
    private InvoiceFrequency oldInvoiceFrequency;
    private int oldRentPeriod;

    /**
     * Builds an entry without an id; the long constructor hands an existing id to PersistentObject
     * instead.
     */
    public CustomerBillingLog() {
        super();
    }

    public CustomerBillingLog(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public CustomerLink getDebtor() {
        return debtor;
    }

    public void setDebtor(CustomerLink debtor) {
        this.debtor = debtor;
    }

    public Cluster getNewCluster() {
        return newCluster;
    }

    public void setNewCluster(Cluster newCluster) {
        this.newCluster = newCluster;
    }

    public InvoiceFrequency getNewInvoiceFrequency() {
        return newInvoiceFrequency;
    }

    public void setNewInvoiceFrequency(InvoiceFrequency newInvoiceFrequency) {
        this.newInvoiceFrequency = newInvoiceFrequency;
    }

    public int getNewRentPeriod() {
        return newRentPeriod;
    }

    public void setNewRentPeriod(int newRentPeriod) {
        this.newRentPeriod = newRentPeriod;
    }

    public Cluster getOldCluster() {
        return oldCluster;
    }

    public void setOldCluster(Cluster oldCluster) {
        this.oldCluster = oldCluster;
    }

    public InvoiceFrequency getOldInvoiceFrequency() {
        return oldInvoiceFrequency;
    }

    public void setOldInvoiceFrequency(InvoiceFrequency oldInvoiceFrequency) {
        this.oldInvoiceFrequency = oldInvoiceFrequency;
    }

    public int getOldRentPeriod() {
        return oldRentPeriod;
    }

    public void setOldRentPeriod(int oldRentPeriod) {
        this.oldRentPeriod = oldRentPeriod;
    }

    /** The cut-off date the change sets for the customer. */
    public Date getCutOffDate() {
        return cutOffDate;
    }

    public void setCutOffDate(Date cutOffDate) {
        this.cutOffDate = cutOffDate;
    }
}
