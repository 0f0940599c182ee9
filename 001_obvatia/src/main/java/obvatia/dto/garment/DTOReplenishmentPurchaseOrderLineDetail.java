/*
 * Holds the routing details of a replenishment purchase order line detail as a plain serializable
 * bean. These are the delivery point link, order type, ship-to target and stock room, supplier,
 * order number, and line detail and supplier-product-size identifiers. Unlike the PersistentObject
 * DTOs, it carries its identifiers only in its own fields.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOReplenishmentPurchaseOrderLineDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private long deliveryPointLinkID;
    /**
     * orderType and shipTo are raw ints; this class does not check or interpret their values.
     */
    private int orderType;
    private int shipTo;
    /**
     * Every identifier is a primitive long, so an unset one reads as zero rather than null.
     */
    private long shipToStockroomID;
    private long supplierID;
    private long purchaseOrderNumber;
    /**
     * Identifies the line detail itself, while purchaseOrderNumber identifies its order; the two
     * are set separately.
     */
    private long purchaseOrderLineDetailID;
    private long aggSupplierProductSizeID;

    public long getDeliveryPointLinkID() {
        return deliveryPointLinkID;
    }

    public int getOrderType() {
        return orderType;
    }

    public int getShipTo() {
        return shipTo;
    }

    public long getShipToStockroomID() {
        return shipToStockroomID;
    }

    public long getSupplierID() {
        return supplierID;
    }

    public long getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public long getPurchaseOrderLineDetailID() {
        return purchaseOrderLineDetailID;
    }

    public long getAggSupplierProductSizeID() {
        return aggSupplierProductSizeID;
    }

    public void setDeliveryPointLinkID(long deliveryPointLinkID) {
        this.deliveryPointLinkID = deliveryPointLinkID;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public void setShipTo(int shipTo) {
        this.shipTo = shipTo;
    }

    public void setShipToStockroomID(long shipToStockroomID) {
        this.shipToStockroomID = shipToStockroomID;
    }

    public void setSupplierID(long supplierID) {
        this.supplierID = supplierID;
    }

    public void setPurchaseOrderNumber(long purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    public void setPurchaseOrderLineDetailID(long purchaseOrderLineDetailID) {
        this.purchaseOrderLineDetailID = purchaseOrderLineDetailID;
    }

    public void setAggSupplierProductSizeID(long aggSupplierProductSizeID) {
        this.aggSupplierProductSizeID = aggSupplierProductSizeID;
    }
}
