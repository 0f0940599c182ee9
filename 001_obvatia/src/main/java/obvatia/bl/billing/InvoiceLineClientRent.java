/*
 * Extends InvoiceLine with the client the rent is charged for and a quantity; both are only stored
 * and returned.
 */
package obvatia.bl.billing;

import obvatia.bl.pwb.Client;

/**
 * InvoiceLineClientRent entity.
 */
public class InvoiceLineClientRent extends InvoiceLine {
    private static final long serialVersionUID = 1L;

    private Client client;
    /**
     * Separate from the inherited billedQty; setting it does not change billedQty or amount.
     */
    private double quantity;

    public InvoiceLineClientRent() {
        super();
    }

    public InvoiceLineClientRent(long id) {
        super(id);
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
