/*
 * Persistent pairing of a product with a size definition. Both are plain references that may be
 * null, and besides its inherited ID the class keeps no quantity or ordering of its own.
 */
package obvatia.bl.ors;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import obvatia.bl.PersistentObject;

public class PackContentsAlternative extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public PackContentsAlternative() {
		super();
	}

	public PackContentsAlternative(long id) {
		this();
		setID(id);
	}

	private Product product;
	private SizeDefinition sizeDefinition;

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
