/*
 * A GenericPrice keyed by three references: a customer, a product and a size definition. The price
 * values come from GenericPrice; this class only carries the three links, each null until its
 * setter runs, with no check that they fit together.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * CustomerImageCarePrice entity.
 */
public class CustomerImageCarePrice extends GenericPrice {
    private static final long serialVersionUID = 1L;

    private Customer customer;
    private Product product;
    /**
     * Set independently of the product; nothing here ties the size definition to the chosen
     * product.
     */
    private SizeDefinition sizeDefinition;

    public CustomerImageCarePrice() {
        super();
    }

    public CustomerImageCarePrice(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
