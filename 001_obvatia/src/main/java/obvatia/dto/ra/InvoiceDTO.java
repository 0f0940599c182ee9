/*
 * Serializable holder for one invoice: customer ID, date and number, original_id, a prebilled
 * amount, a minimum invoice amount, the StopDTO it belongs to and its list of InvoiceLineDTO
 * lines. The accessors store and return references as given, so the stop and the line list are
 * shared with whoever set them and changes through either side show on both.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class InvoiceDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long customerID;
    /**
     * The date is kept as a long, not as a java.util.Date; its unit and epoch are fixed by whoever
     * fills it.
     */
    private long invoiceDate;
    private long invoiceNumber;
    private long original_id;
    /**
     * Amounts are doubles, so sums of them carry binary rounding error, e.g. 0.1 + 0.2 gives
     * 0.30000000000000004.
     */
    private double prebilledAmount;
    private StopDTO stop;
    private List<InvoiceLineDTO> invoiceLineList;
    private double minInvoiceAmount;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(long invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public long getOriginal_id() {
        return original_id;
    }

    public void setOriginal_id(long original_id) {
        this.original_id = original_id;
    }

    public double getPrebilledAmount() {
        return prebilledAmount;
    }

    public void setPrebilledAmount(double prebilledAmount) {
        this.prebilledAmount = prebilledAmount;
    }

    public StopDTO getStop() {
        return stop;
    }

    public void setStop(StopDTO stop) {
        this.stop = stop;
    }

    public List<InvoiceLineDTO> getInvoiceLineList() {
        return invoiceLineList;
    }

    public void setInvoiceLineList(List<InvoiceLineDTO> invoiceLineList) {
        this.invoiceLineList = invoiceLineList;
    }

    public double getMinInvoiceAmount() {
        return minInvoiceAmount;
    }

    public void setMinInvoiceAmount(double minInvoiceAmount) {
        this.minInvoiceAmount = minInvoiceAmount;
    }

}
