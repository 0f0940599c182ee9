/*
 * Carries four quantity counters for confirming a picking, under the ID passed to
 * PersistentObject. The constructor sets only that ID. Each counter starts at 0 and is filled
 * through its own setter, in any order.
 */
package obvatia.dto.product;

import obvatia.bl.PersistentObject;

public class DTOConfirmPicking extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The four counters are long and have no range check, so negative values are stored as given.
     */
    private long qtyIssuedWOQty;
    private long qtyNOSales;
    private long qtySalesOriginMO;
    private long qtySalesOriginSN;

    public DTOConfirmPicking(long id) {
        super(id);
    }

    public long getQtyIssuedWOQty() {
        return qtyIssuedWOQty;
    }

    public void setQtyIssuedWOQty(long qtyIssuedWOQty) {
        this.qtyIssuedWOQty = qtyIssuedWOQty;
    }

    public long getQtyNOSales() {
        return qtyNOSales;
    }

    public void setQtyNOSales(long qtyNOSales) {
        this.qtyNOSales = qtyNOSales;
    }

    public long getQtySalesOriginMO() {
        return qtySalesOriginMO;
    }

    public void setQtySalesOriginMO(long qtySalesOriginMO) {
        this.qtySalesOriginMO = qtySalesOriginMO;
    }

    public long getQtySalesOriginSN() {
        return qtySalesOriginSN;
    }

    public void setQtySalesOriginSN(long qtySalesOriginSN) {
        this.qtySalesOriginSN = qtySalesOriginSN;
    }

}
