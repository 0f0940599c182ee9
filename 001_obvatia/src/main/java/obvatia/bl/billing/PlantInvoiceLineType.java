/*
 * A persistent link from a plant to an invoice line type with a sequence number, given as a plain
 * data holder with getters and setters and no checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * PlantInvoiceLineType entity.
 */
public class PlantInvoiceLineType extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private InvoiceLineType invoiceLineType;
    private Plant plant;
    /**
     * An int set and read as is; nothing here checks its range or uniqueness per plant.
     */
    private int sequenceNumber;

    public PlantInvoiceLineType() {
        super();
    }

    /**
     * Passes the ID to PersistentObject; the other fields stay unset until set.
     */
    public PlantInvoiceLineType(long id) {
        super(id);
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
