/*
 * A GenericPrice tied to one ProductListPerCustomer entry, built the same way as the other
 * per-customer price entities: GenericPrice holds the amount data and this class adds only that
 * link, null until set.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * CustomerMinResValueAmount entity.
 */
public class CustomerMinResValueAmount extends GenericPrice {
    private static final long serialVersionUID = 1L;

    private ProductListPerCustomer productListPerCustomer;

    public CustomerMinResValueAmount() {
        super();
    }

    public CustomerMinResValueAmount(long id) {
        super(id);
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }
}
