/*
 * Extends SizeDefinition with what a product adds, so a ProductSize can be used wherever a
 * SizeDefinition is read, as when ProductService casts the loaded sizes and checks their code.
 */
package obvatia.bl.product;

/**
 * A size definition as one of the sizes of a product (its ID is the size definition's), with what
 * the product adds to it.
 */
public class ProductSize extends SizeDefinition
{
	private static final long serialVersionUID = 1L;

	/**
	 * These values are stored as given, since the setters check no range; a new object starts at 0
	 * and false.
	 */
	private int packingAmount;
	private Product product;
	private short sequenceNumber;
	private boolean specialSize;

	public ProductSize()
	{
		super();
	}

	public ProductSize(long id)
	{
		super(id);
	}

	public int getPackingAmount()
	{
		return packingAmount;
	}

	public void setPackingAmount(int packingAmount)
	{
		this.packingAmount = packingAmount;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isSpecialSize()
	{
		return specialSize;
	}

	public void setSpecialSize(boolean specialSize)
	{
		this.specialSize = specialSize;
	}
}
