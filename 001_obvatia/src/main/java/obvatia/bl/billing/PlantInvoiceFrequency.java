package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * PlantInvoiceFrequency entity.
 */
public class PlantInvoiceFrequency extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Date correctionDate;
    private InvoiceFrequency invoiceFrequency;

    public PlantInvoiceFrequency() {
        super();
    }

    public PlantInvoiceFrequency(long id) {
        super(id);
    }

    public Date getCorrectionDate() {
        return correctionDate;
    }

    public void setCorrectionDate(Date correctionDate) {
        this.correctionDate = correctionDate;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }
}
