/*
 * Persistent record pairing an old product, size definition and finishing method with a new
 * product, size definition and finishing method. It also holds a conversion timestamp, an integer
 * status and a marked-as-inactive flag. Each of the six references has its own setter and starts
 * null, so a record can hold any mix of them.
 */
package obvatia.bl.product;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class OldItemToNewItem extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * A Timestamp, so the conversion moment keeps the time of day, unlike the java.sql.Date fields
	 * elsewhere in this package.
	 */
	private Timestamp conversionDate;
	private FinishingMethod newFinishingMethod;
	private Product newProduct;
	private SizeDefinition newSizeDefinition;
	private FinishingMethod oldFinishingMethod;
	private Product oldProduct;
	private SizeDefinition oldSizeDefinition;
	/**
	 * A plain int starting at 0; this class does not interpret its values.
	 */
	private int status;
	/**
	 * False until setMarkedAsInactive(true) runs, and independent of status.
	 */
	private boolean markedAsInactive;

	public OldItemToNewItem()
	{
		super();
	}

	public OldItemToNewItem(long id)
	{
		super(id);
	}

	public Timestamp getConversionDate()
	{
		return conversionDate;
	}

	public void setConversionDate(Timestamp conversionDate)
	{
		this.conversionDate = conversionDate;
	}

	public FinishingMethod getNewFinishingMethod()
	{
		return newFinishingMethod;
	}

	public void setNewFinishingMethod(FinishingMethod newFinishingMethod)
	{
		this.newFinishingMethod = newFinishingMethod;
	}

	public Product getNewProduct()
	{
		return newProduct;
	}

	public void setNewProduct(Product newProduct)
	{
		this.newProduct = newProduct;
	}

	public SizeDefinition getNewSizeDefinition()
	{
		return newSizeDefinition;
	}

	public void setNewSizeDefinition(SizeDefinition newSizeDefinition)
	{
		this.newSizeDefinition = newSizeDefinition;
	}

	public FinishingMethod getOldFinishingMethod()
	{
		return oldFinishingMethod;
	}

	public void setOldFinishingMethod(FinishingMethod oldFinishingMethod)
	{
		this.oldFinishingMethod = oldFinishingMethod;
	}

	public Product getOldProduct()
	{
		return oldProduct;
	}

	public void setOldProduct(Product oldProduct)
	{
		this.oldProduct = oldProduct;
	}

	public SizeDefinition getOldSizeDefinition()
	{
		return oldSizeDefinition;
	}

	public void setOldSizeDefinition(SizeDefinition oldSizeDefinition)
	{
		this.oldSizeDefinition = oldSizeDefinition;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public boolean isMarkedAsInactive()
	{
		return markedAsInactive;
	}

	public void setMarkedAsInactive(boolean markedAsInactive)
	{
		this.markedAsInactive = markedAsInactive;
	}
}
