/*
 * One scheduled or executed run of an invoice job. It records which job, its status, priority and
 * run type, and the invoicing period with the next period. It also holds invoice and cut-off
 * dates, start and end timestamps, option flags for client invoices, corrections, credit invoices,
 * revenue export, week statistics and auto-scheduling the next run, a weeks-in-advance count,
 * residential services, and results as created and failed counts and totals with and without VAT.
 * It holds state only. No method derives one date from another or fills the result fields, so each
 * value is whatever was passed to its setter.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * InvoiceJobSchedule entity.
 */
public class InvoiceJobSchedule extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private boolean autoScheduleNextRun;
    private boolean clientInvoices;
    private boolean corrections;
    /**
     * The dates use java.sql.Date. The start and end below are Timestamps, so the run's duration
     * keeps time of day.
     */
    private Date cutOffDate;
    private Timestamp endTimestamp;
    private boolean exportRevenue;
    private Date fromDate;
    /**
     * The next period's bounds are stored beside the current ones, not computed from them.
     * Changing fromDate or toDate does not move them, and no check keeps from before to.
     */
    private Date fromDateNextPeriod;
    private boolean generateCreditInvoice;
    /**
     * The created and failed counts are ints here, while InvoiceJobBusinessUnit keeps its failed
     * count as a String. Totalling across the two needs a conversion.
     */
    private int invoiceCreated;
    private Date invoiceDate;
    private int invoiceFailed;
    /**
     * The parent job. It may be null, since nothing here requires it to be set.
     */
    private InvoiceJob invoiceJob;
    private int priority;
    private Date processingDate;
    /**
     * Starts empty and the getter returns the live list. The setter replaces it as a whole and can
     * set null.
     */
    private ArrayList residentialServices = new ArrayList();
    private Timestamp startTimestamp;
    /**
     * A byte, so it holds only values from -128 to 127. No value is named or checked here.
     */
    private byte status;
    private Date toDate;
    private Date toDateNextPeriod;
    /**
     * The run totals are doubles, so sums carry floating-point rounding. Nothing here keeps them
     * equal to the sum of the per-business-unit totals.
     */
    private double totalValueExclVAT;
    private double totalValueInclVAT;
    private int typeRun;
    private boolean weekStatistics;
    /**
     * A short, so it is limited to -32768 through 32767. No check keeps it non-negative.
     */
    private short weeksInAdvance;

    public InvoiceJobSchedule() {
        super();
    }

    public InvoiceJobSchedule(long id) {
        super(id);
    }

    public boolean isAutoScheduleNextRun() {
        return autoScheduleNextRun;
    }

    public void setAutoScheduleNextRun(boolean autoScheduleNextRun) {
        this.autoScheduleNextRun = autoScheduleNextRun;
    }

    public boolean isClientInvoices() {
        return clientInvoices;
    }

    public void setClientInvoices(boolean clientInvoices) {
        this.clientInvoices = clientInvoices;
    }

    public boolean isCorrections() {
        return corrections;
    }

    public void setCorrections(boolean corrections) {
        this.corrections = corrections;
    }

    public Date getCutOffDate() {
        return cutOffDate;
    }

    public void setCutOffDate(Date cutOffDate) {
        this.cutOffDate = cutOffDate;
    }

    public Timestamp getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Timestamp endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public boolean isExportRevenue() {
        return exportRevenue;
    }

    public void setExportRevenue(boolean exportRevenue) {
        this.exportRevenue = exportRevenue;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getFromDateNextPeriod() {
        return fromDateNextPeriod;
    }

    public void setFromDateNextPeriod(Date fromDateNextPeriod) {
        this.fromDateNextPeriod = fromDateNextPeriod;
    }

    public boolean isGenerateCreditInvoice() {
        return generateCreditInvoice;
    }

    public void setGenerateCreditInvoice(boolean generateCreditInvoice) {
        this.generateCreditInvoice = generateCreditInvoice;
    }

    public int getInvoiceCreated() {
        return invoiceCreated;
    }

    public void setInvoiceCreated(int invoiceCreated) {
        this.invoiceCreated = invoiceCreated;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public int getInvoiceFailed() {
        return invoiceFailed;
    }

    public void setInvoiceFailed(int invoiceFailed) {
        this.invoiceFailed = invoiceFailed;
    }

    public InvoiceJob getInvoiceJob() {
        return invoiceJob;
    }

    public void setInvoiceJob(InvoiceJob invoiceJob) {
        this.invoiceJob = invoiceJob;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getProcessingDate() {
        return processingDate;
    }

    public void setProcessingDate(Date processingDate) {
        this.processingDate = processingDate;
    }

    public ArrayList getResidentialServices() {
        return residentialServices;
    }

    public void setResidentialServices(ArrayList residentialServices) {
        this.residentialServices = residentialServices;
    }

    public Timestamp getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Timestamp startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public Date getToDateNextPeriod() {
        return toDateNextPeriod;
    }

    public void setToDateNextPeriod(Date toDateNextPeriod) {
        this.toDateNextPeriod = toDateNextPeriod;
    }

    public double getTotalValueExclVAT() {
        return totalValueExclVAT;
    }

    public void setTotalValueExclVAT(double totalValueExclVAT) {
        this.totalValueExclVAT = totalValueExclVAT;
    }

    public double getTotalValueInclVAT() {
        return totalValueInclVAT;
    }

    public void setTotalValueInclVAT(double totalValueInclVAT) {
        this.totalValueInclVAT = totalValueInclVAT;
    }

    public int getTypeRun() {
        return typeRun;
    }

    public void setTypeRun(int typeRun) {
        this.typeRun = typeRun;
    }

    public boolean isWeekStatistics() {
        return weekStatistics;
    }

    public void setWeekStatistics(boolean weekStatistics) {
        this.weekStatistics = weekStatistics;
    }

    public short getWeeksInAdvance() {
        return weeksInAdvance;
    }

    public void setWeeksInAdvance(short weeksInAdvance) {
        this.weeksInAdvance = weeksInAdvance;
    }
}
