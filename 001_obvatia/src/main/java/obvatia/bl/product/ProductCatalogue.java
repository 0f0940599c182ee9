/*
 * Serializable holder pairing a Product with the long key of its catalogue; both fields are set
 * and read without checks, so catalogueID stays 0 until set.
 */
package obvatia.bl.product;

import java.io.Serializable;

public class ProductCatalogue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Product product;
	private long catalogueID;

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public Product getProduct()
	{
		return product;
	}

	/** The key of the catalogue the product is in. */
	public long getCatalogueID()
	{
		return catalogueID;
	}

	public void setCatalogueID(long catalogueID)
	{
		this.catalogueID = catalogueID;
	}
}
