/*
 * Describes a subtype of an invoice line type: its number, an optional turnover group and a link
 * back to its InvoiceLineType, on top of the description data inherited from PersistentObjectDesc.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

/**
 * InvoiceLineSubType entity.
 */
public class InvoiceLineSubType extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    /**
     * Setting this link does not add the subtype to the type's subType list, and filling that list
     * does not set this link, so the caller must keep both sides in step.
     */
    private InvoiceLineType invoiceLineType;

    private long subtype;
    private TurnoverGroup turnoverGroup;

    public InvoiceLineSubType() {
        super();
    }

    public InvoiceLineSubType(long id) {
        super(id);
    }

    public long getSubtype() {
        return subtype;
    }

    public void setSubtype(long subtype) {
        this.subtype = subtype;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    /** The invoice line type the subtype belongs to. */
    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }
}
