/*
 * Pairs an invoice line with its index in the list it was found in. The owner passed to the
 * constructor is not kept.
 */
package obvatia.bl.billing;

/**
 * An invoice line that InvoiceManualMaintenance found among the lines of an invoice, with its
 * position in that list.
 */
public class InvLineAndIndex {
    private final InvoiceLine invoiceLine;
    private final int indexOf;

    public InvLineAndIndex(InvoiceManualMaintenance owner, InvoiceLine invoiceLine, int indexOf) {
        this.invoiceLine = invoiceLine;
        this.indexOf = indexOf;
    }

    /**
     * The line, which is one of the various lines (special charges, taxes) that the search looks
     * for.
     */
    public InvoiceLineVarious getInvLineVarious() {
        // The cast throws ClassCastException when the line is of another type.
        return (InvoiceLineVarious) invoiceLine;
    }

    public int getIndexOf() {
        return indexOf;
    }
}
