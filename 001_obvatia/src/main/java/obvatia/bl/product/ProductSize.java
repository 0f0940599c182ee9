package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class ProductSize extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String legacySizeCode;
	private int packingAmount;
	private Product product;
	private short sequenceNumber;
	private SizeGroupingCode sizeGroupingCode;
	private boolean specialSize;

	public ProductSize()
	{
		super();
	}

	public ProductSize(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getLegacySizeCode()
	{
		return legacySizeCode;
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

	public SizeGroupingCode getSizeGroupingCode()
	{
		return sizeGroupingCode;
	}

	public boolean isSpecialSize()
	{
		return specialSize;
	}
}
