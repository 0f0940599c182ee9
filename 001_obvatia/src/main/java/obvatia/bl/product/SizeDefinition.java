/*
 * Describes one size: its code, length, width, grouping code and flags, with links to alternative
 * sizes and to another size definition held as its unfinished one. ProductSize extends it, and
 * ProductService reads its code to drop the "*" entry from a product's sizes. Every accessor
 * stores or returns the value as given, with no checks and no copies.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class SizeDefinition extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * A raw list of alternative size definitions; the setter keeps the caller's list itself, so
	 * later changes to that list show here.
	 */
	private ArrayList allAlternativeSizeDef;
	/**
	 * ProductService compares this with "*", so an entry with the code "*" is the one
	 * getAllSizeDefinitionsForProductWithoutStar leaves out.
	 */
	private String code;
	private int executedBy;
	private String legacySizeCode;
	/**
	 * Length and width are strings, so no number, unit or range is checked here.
	 */
	private String length;
	private SizeGroupingCode sizeGroupingCode;
	private String sortAddress;
	private String strDescription;
	/**
	 * Another SizeDefinition held by reference; it may be null until set.
	 */
	private SizeDefinition unfinishedSizeDefinition;
	private String width;
	/**
	 * These flags start false on a new object until a setter changes them.
	 */
	private boolean productSizeDefined;
	private boolean reserveAlternativeSize;
	private boolean unfinishedLength;
	private boolean usedForEmblem;

	public SizeDefinition()
	{
		super();
	}

	public SizeDefinition(long id)
	{
		super(id);
	}

	public ArrayList getAllAlternativeSizeDef()
	{
		return allAlternativeSizeDef;
	}

	public void setAllAlternativeSizeDef(ArrayList allAlternativeSizeDef)
	{
		this.allAlternativeSizeDef = allAlternativeSizeDef;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getExecutedBy()
	{
		return executedBy;
	}

	public void setExecutedBy(int executedBy)
	{
		this.executedBy = executedBy;
	}

	public String getLegacySizeCode()
	{
		return legacySizeCode;
	}

	public void setLegacySizeCode(String legacySizeCode)
	{
		this.legacySizeCode = legacySizeCode;
	}

	public String getLength()
	{
		return length;
	}

	public void setLength(String length)
	{
		this.length = length;
	}

	public SizeGroupingCode getSizeGroupingCode()
	{
		return sizeGroupingCode;
	}

	public void setSizeGroupingCode(SizeGroupingCode sizeGroupingCode)
	{
		this.sizeGroupingCode = sizeGroupingCode;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public String getStrDescription()
	{
		return strDescription;
	}

	public SizeDefinition getUnfinishedSizeDefinition()
	{
		return unfinishedSizeDefinition;
	}

	public void setUnfinishedSizeDefinition(SizeDefinition unfinishedSizeDefinition)
	{
		this.unfinishedSizeDefinition = unfinishedSizeDefinition;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public boolean isProductSizeDefined()
	{
		return productSizeDefined;
	}

	public void setProductSizeDefined(boolean productSizeDefined)
	{
		this.productSizeDefined = productSizeDefined;
	}

	public boolean isReserveAlternativeSize()
	{
		return reserveAlternativeSize;
	}

	public void setReserveAlternativeSize(boolean reserveAlternativeSize)
	{
		this.reserveAlternativeSize = reserveAlternativeSize;
	}

	public boolean isUnfinishedLength()
	{
		return unfinishedLength;
	}

	public void setUnfinishedLength(boolean unfinishedLength)
	{
		this.unfinishedLength = unfinishedLength;
	}

	public boolean isUsedForEmblem()
	{
		return usedForEmblem;
	}

	public void setUsedForEmblem(boolean usedForEmblem)
	{
		this.usedForEmblem = usedForEmblem;
	}
}
