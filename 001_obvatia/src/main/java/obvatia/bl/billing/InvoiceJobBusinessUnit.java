/*
 * Records one business unit's share of an invoice job run. It holds the business unit, an email
 * address, a log file reference, simulation and generation run flags, first and last invoice
 * numbers, counts of created and finalized invoices, a failed-invoice value, and totals excluding
 * and including VAT. All fields are plain state with getters and setters. Nothing is derived or
 * checked here, so the counts and totals only say what the code that filled them put in.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;

/**
 * InvoiceJobBusinessUnit entity.
 */
public class InvoiceJobBusinessUnit extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    private String emailAddress;
    private IScheduledProcessLogFile fileLogOk;
    /**
     * No check keeps firstInvNo at or below lastInvNo, or ties the width of the range to
     * noOfInvoiceCreated.
     */
    private int firstInvNo;
    /**
     * The generationRun and simulationRun flags are independent of each other. Nothing here makes
     * them exclusive, so both or neither may be true.
     */
    private boolean generationRun;
    private int lastInvNo;
    private int noOfInvoiceCreated;
    /**
     * Typed as String while the other counts are int. It cannot be summed or compared as a number
     * without parsing, and it is null until set.
     */
    private String noOfInvoiceFailed;
    private int noOfInvoiceFinalized;
    private boolean simulationRun;
    /**
     * The totals are doubles, so adding them up carries binary floating-point rounding. Nothing
     * here ensures the VAT-inclusive total is at least the exclusive one.
     */
    private double totalAmountExclVATforBU;
    private double totalAmountInclVATforBU;

    public InvoiceJobBusinessUnit() {
        super();
    }

    public InvoiceJobBusinessUnit(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public IScheduledProcessLogFile getFileLogOk() {
        return fileLogOk;
    }

    public void setFileLogOk(IScheduledProcessLogFile fileLogOk) {
        this.fileLogOk = fileLogOk;
    }

    public int getFirstInvNo() {
        return firstInvNo;
    }

    public void setFirstInvNo(int firstInvNo) {
        this.firstInvNo = firstInvNo;
    }

    public boolean isGenerationRun() {
        return generationRun;
    }

    public void setGenerationRun(boolean generationRun) {
        this.generationRun = generationRun;
    }

    public int getLastInvNo() {
        return lastInvNo;
    }

    public void setLastInvNo(int lastInvNo) {
        this.lastInvNo = lastInvNo;
    }

    public int getNoOfInvoiceCreated() {
        return noOfInvoiceCreated;
    }

    public void setNoOfInvoiceCreated(int noOfInvoiceCreated) {
        this.noOfInvoiceCreated = noOfInvoiceCreated;
    }

    public String getNoOfInvoiceFailed() {
        return noOfInvoiceFailed;
    }

    public void setNoOfInvoiceFailed(String noOfInvoiceFailed) {
        this.noOfInvoiceFailed = noOfInvoiceFailed;
    }

    public int getNoOfInvoiceFinalized() {
        return noOfInvoiceFinalized;
    }

    public void setNoOfInvoiceFinalized(int noOfInvoiceFinalized) {
        this.noOfInvoiceFinalized = noOfInvoiceFinalized;
    }

    public boolean isSimulationRun() {
        return simulationRun;
    }

    public void setSimulationRun(boolean simulationRun) {
        this.simulationRun = simulationRun;
    }

    public double getTotalAmountExclVATforBU() {
        return totalAmountExclVATforBU;
    }

    public void setTotalAmountExclVATforBU(double totalAmountExclVATforBU) {
        this.totalAmountExclVATforBU = totalAmountExclVATforBU;
    }

    public double getTotalAmountInclVATforBU() {
        return totalAmountInclVATforBU;
    }

    public void setTotalAmountInclVATforBU(double totalAmountInclVATforBU) {
        this.totalAmountInclVATforBU = totalAmountInclVATforBU;
    }
}
