/*
 * A GenericPrice tied to one ProductListPerCustomer entry; the price data itself lives in
 * GenericPrice, and this class only adds that link.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * CustomerEasyCarePrice entity.
 */
public class CustomerEasyCarePrice extends GenericPrice {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setProductListPerCustomer is called; nothing here requires it to be set.
     */
    private ProductListPerCustomer productListPerCustomer;

    public CustomerEasyCarePrice() {
        super();
    }

    public CustomerEasyCarePrice(long id) {
        super(id);
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }
}
