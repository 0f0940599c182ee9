/*
 * Collects purchase order details on a PersistentObject: the order number, the prewash and
 * unique-item flags, and up to three modification codes, all filled through setters.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;

public class DTOPurchaseOrderInformation extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private boolean prewashedBySupplier;
    /**
     * Defaults to zero until setPurchaseOrderNumber is called.
     */
    private long purchaseOrderNumber;
    private boolean uniqueItem;
    /**
     * The three modification slots are independent references; any of them stays null when its
     * setter is not called.
     */
    private DTOCode modification1;
    private DTOCode modification2;
    private DTOCode modification3;

    public void setPrewashedBySupplier(boolean prewashedBySupplier) {
        this.prewashedBySupplier = prewashedBySupplier;
    }

    public void setPurchaseOrderNumber(long purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    public void setUniqueItem(boolean uniqueItem) {
        this.uniqueItem = uniqueItem;
    }

    public void setModification1(DTOCode modification1) {
        this.modification1 = modification1;
    }

    public void setModification2(DTOCode modification2) {
        this.modification2 = modification2;
    }

    public void setModification3(DTOCode modification3) {
        this.modification3 = modification3;
    }

}
