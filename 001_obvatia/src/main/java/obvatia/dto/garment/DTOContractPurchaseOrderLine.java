/*
 * Pairs a contract purchase order line's identifier, which goes to PersistentObject, with its line
 * number; both are fixed at construction and only read afterwards.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;

public class DTOContractPurchaseOrderLine extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private int lineNumber;

    public DTOContractPurchaseOrderLine(long id, int lineNumber) {
        super(id);
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
