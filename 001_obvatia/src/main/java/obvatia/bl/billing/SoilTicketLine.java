/*
 * Holds one line of a soil ticket: the SoilLine data plus four whole-number counts and a link back
 * to its SoilTicket. Every accessor reads or writes its field directly, with no check or derived
 * value, so the counts start at 0 and the ticket at null until a caller sets them.
 */
package obvatia.bl.billing;


/**
 * SoilTicketLine entity.
 */
public class SoilTicketLine extends SoilLine {
    private static final long serialVersionUID = 1L;

    /**
     * Neither constructor sets this field, so a new line has no ticket until setSoilTicket is
     * called.
     */
    private SoilTicket soilTicket;

    private int autoSoilQuantity;
    private int countLoss;
    private int inventory;
    private int invoiceLineNumber;

    public SoilTicketLine() {
        super();
    }

    public SoilTicketLine(long id) {
        super(id);
    }

    public int getAutoSoilQuantity() {
        return autoSoilQuantity;
    }

    public void setAutoSoilQuantity(int autoSoilQuantity) {
        this.autoSoilQuantity = autoSoilQuantity;
    }

    public int getCountLoss() {
        return countLoss;
    }

    public void setCountLoss(int countLoss) {
        this.countLoss = countLoss;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public int getInvoiceLineNumber() {
        return invoiceLineNumber;
    }

    public void setInvoiceLineNumber(int invoiceLineNumber) {
        this.invoiceLineNumber = invoiceLineNumber;
    }

    /** The soil ticket of the line. */
    public SoilTicket getSoilTicket() {
        return soilTicket;
    }

    public void setSoilTicket(SoilTicket soilTicket) {
        this.soilTicket = soilTicket;
    }
}
