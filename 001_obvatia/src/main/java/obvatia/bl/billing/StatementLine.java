/*
 * A persistent link row that ties one invoice to the statement that lists it. Both ends are
 * InvoiceHeader objects, told apart only by the field that holds them.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * StatementLine entity.
 */
public class StatementLine extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private InvoiceHeader invoiceHeader;

    private InvoiceHeader statementHeader;

    /**
     * Builds an unsaved line; the long form builds one for a known key. Both leave the two headers
     * null until set.
     */
    public StatementLine() {
        super();
    }

    public StatementLine(long id) {
        super(id);
    }



    /** The statement (a header of document type statement) the line belongs to. */
    public InvoiceHeader getStatementHeader() {
        return statementHeader;
    }

    public void setStatementHeader(InvoiceHeader statementHeader) {
        this.statementHeader = statementHeader;
    }

    /** The invoice the statement lists. */
    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }
}
