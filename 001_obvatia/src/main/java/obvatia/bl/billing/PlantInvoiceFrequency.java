/*
 * A persistent link from a plant to an invoice frequency with a correction date. It is a plain
 * data holder: getters and setters only, with no checks and no rules between the fields.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * PlantInvoiceFrequency entity.
 */
public class PlantInvoiceFrequency extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Date correctionDate;
    private InvoiceFrequency invoiceFrequency;
    private Plant plant;

    public PlantInvoiceFrequency() {
        super();
    }

    /**
     * Passes the ID to PersistentObject; the other fields stay unset until set.
     */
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

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }
}
