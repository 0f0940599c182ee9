package obvatia.dto.garment;

import java.io.Serializable;

public class DTOReplenishmentPurchaseOrderLineDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private long deliveryPointLinkID;
    private int orderType;
    private int shipTo;
    private long shipToStockroomID;
    private long supplierID;
    private long purchaseOrderNumber;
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

}
