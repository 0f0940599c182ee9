/*
 * Persistent definition of a recurring invoice job. It holds a code and description, an active
 * flag, an optional cluster with a flag to exclude that cluster's customers, an invoice type and
 * invoice frequency, and a summary email address. It also has separate frequencies and job days
 * for simulation runs and generation runs, and the list of per-business-unit entries. Every value
 * is stored exactly as given. No method here combines a frequency with its job day or checks that
 * the flags and references agree.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Cluster;

/**
 * InvoiceJob entity.
 */
public class InvoiceJob extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private boolean active;
    /**
     * Starts as an empty list, so a new job never returns null here. The setter replaces the list
     * as a whole and accepts null. The getter hands out the live list, so adding to it changes
     * this job. It is a raw list and its element type is not enforced.
     */
    private ArrayList allInvoiceJobBusinessUnits = new ArrayList();
    private Cluster cluster;
    private String code;
    private String description;
    private String emailAddressSummary;
    /**
     * Set independently of cluster. Nothing here stops it from being true while cluster is null.
     */
    private boolean excludeCustomersIncluster;
    private InvoiceFrequency generationRunFrequency;
    /**
     * A plain int with no range check. It is paired only by name with generationRunFrequency.
     */
    private int generationRunJobDay;
    private InvoiceFrequency invoiceFrequency;
    private int invoiceType;
    private InvoiceFrequency simulationRunFrequency;
    /**
     * Like generationRunJobDay, it is stored without a range check and is read together with
     * simulationRunFrequency only by callers.
     */
    private int simulationRunJobDay;

    public InvoiceJob() {
        super();
    }

    public InvoiceJob(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ArrayList getAllInvoiceJobBusinessUnits() {
        return allInvoiceJobBusinessUnits;
    }

    public void setAllInvoiceJobBusinessUnits(ArrayList allInvoiceJobBusinessUnits) {
        this.allInvoiceJobBusinessUnits = allInvoiceJobBusinessUnits;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmailAddressSummary() {
        return emailAddressSummary;
    }

    public void setEmailAddressSummary(String emailAddressSummary) {
        this.emailAddressSummary = emailAddressSummary;
    }

    public boolean isExcludeCustomersIncluster() {
        return excludeCustomersIncluster;
    }

    public void setExcludeCustomersIncluster(boolean excludeCustomersIncluster) {
        this.excludeCustomersIncluster = excludeCustomersIncluster;
    }

    public InvoiceFrequency getGenerationRunFrequency() {
        return generationRunFrequency;
    }

    public void setGenerationRunFrequency(InvoiceFrequency generationRunFrequency) {
        this.generationRunFrequency = generationRunFrequency;
    }

    public int getGenerationRunJobDay() {
        return generationRunJobDay;
    }

    public void setGenerationRunJobDay(int generationRunJobDay) {
        this.generationRunJobDay = generationRunJobDay;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public InvoiceFrequency getSimulationRunFrequency() {
        return simulationRunFrequency;
    }

    public void setSimulationRunFrequency(InvoiceFrequency simulationRunFrequency) {
        this.simulationRunFrequency = simulationRunFrequency;
    }

    public int getSimulationRunJobDay() {
        return simulationRunJobDay;
    }

    public void setSimulationRunJobDay(int simulationRunJobDay) {
        this.simulationRunJobDay = simulationRunJobDay;
    }
}
