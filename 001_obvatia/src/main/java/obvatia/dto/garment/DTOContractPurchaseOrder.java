/*
 * Holds a contract purchase order's code, order date, and ordered and delivered quantities as a
 * PersistentObject that its constructor fills once and that is only read afterwards.
 */
package obvatia.dto.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOContractPurchaseOrder extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private Date dateOrdered;
    /**
     * Quantities are doubles, so fractional values pass through; nothing compares the delivered
     * quantity with the ordered one.
     */
    private double quantity;
    private double quantityDelivered;

    public DTOContractPurchaseOrder(long id, String code, Date dateOrdered, double quantity, double quantityDelivered) {
        super(id);
        this.code = code;
        this.dateOrdered = dateOrdered;
        this.quantity = quantity;
        this.quantityDelivered = quantityDelivered;
    }

    public String getCode() {
        return code;
    }

    public Date getDateOrdered() {
        return dateOrdered;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getQuantityDelivered() {
        return quantityDelivered;
    }
}
