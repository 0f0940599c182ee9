/*
 * Persistent record of an on-site inventory adjustment: a day, an int origin code, the
 * distribution point product list it applies to, a quantity and a free-text reference. It is a
 * plain holder. One constructor leaves the id to PersistentObject and the other passes an existing
 * id through. Every setter stores its argument unchanged.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;

/**
 * OnSiteInventoryAdjustment entity.
 */
public class OnSiteInventoryAdjustment extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * A java.sql.Date, the JDBC day type; null until set.
     */
    private Date inventoryDate;
    private int origin;
    private ProductListPerDistributionPoint productListPerDistribPoint;
    /**
     * No sign or range check here, so a negative value is stored as given.
     */
    private int quantity;
    private String reference;

    public OnSiteInventoryAdjustment() {
        super();
    }

    public OnSiteInventoryAdjustment(long id) {
        super(id);
    }

    public Date getInventoryDate() {
        return inventoryDate;
    }

    public void setInventoryDate(Date inventoryDate) {
        this.inventoryDate = inventoryDate;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public ProductListPerDistributionPoint getProductListPerDistribPoint() {
        return productListPerDistribPoint;
    }

    public void setProductListPerDistribPoint(ProductListPerDistributionPoint productListPerDistribPoint) {
        this.productListPerDistribPoint = productListPerDistribPoint;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
