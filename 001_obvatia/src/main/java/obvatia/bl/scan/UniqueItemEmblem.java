/*
 * Carries per-item emblem data for a persisted record: links to an emblem template line, product,
 * size, stock room, location and unique item link, plus quantity counters, type, placement, two
 * flags and up to three lettering lines. Each field sits in its own slot and is read or written
 * through plain accessors, with no derived values or checks between them. Object references start
 * null and numbers and flags zero or false until a setter runs.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class UniqueItemEmblem extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The three long counters start at zero and are never compared with one another here, so
	 * keeping the quantity, requested and attached-before amounts consistent rests on callers.
	 */
	private long attachedBeforeQty;
	/**
	 * The template line object and its numeric ID are separate fields; setting one leaves the
	 * other unchanged, so a caller changing the link must set both to keep them in step.
	 */
	private EmblemTemplateLine emblemTemplateLine;
	private long emblemTemplateLineID;
	private int emblemType;
	private String placement;
	private Product product;
	private long quantity;
	private long requestedQty;
	private StockRoom returnStockRoom;
	private SizeDefinition sizeDefinition;
	private StockRoomLocation stockRoomLocation;
	private UniqueItemLink uniqueItemLink;
	private long woEmblemLineID;
	private boolean embroideryLettering;
	private boolean fromStock;
	/**
	 * Declared as Object, the lettering lines accept any value without a type check, and this
	 * class only writes them, since it has no getter for them.
	 */
	private Object embroideryLetteringLine1;
	private Object embroideryLetteringLine2;
	private Object embroideryLetteringLine3;

	public UniqueItemEmblem()
	{
		super();
	}

	public UniqueItemEmblem(long id)
	{
		super(id);
	}

	public long getAttachedBeforeQty()
	{
		return attachedBeforeQty;
	}

	public void setAttachedBeforeQty(long attachedBeforeQty)
	{
		this.attachedBeforeQty = attachedBeforeQty;
	}

	public EmblemTemplateLine getEmblemTemplateLine()
	{
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine)
	{
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public long getEmblemTemplateLineID()
	{
		return emblemTemplateLineID;
	}

	public void setEmblemTemplateLineID(long emblemTemplateLineID)
	{
		this.emblemTemplateLineID = emblemTemplateLineID;
	}

	public int getEmblemType()
	{
		return emblemType;
	}

	public void setEmblemType(int emblemType)
	{
		this.emblemType = emblemType;
	}

	public String getPlacement()
	{
		return placement;
	}

	public void setPlacement(String placement)
	{
		this.placement = placement;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public long getQuantity()
	{
		return quantity;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	public long getRequestedQty()
	{
		return requestedQty;
	}

	public void setRequestedQty(long requestedQty)
	{
		this.requestedQty = requestedQty;
	}

	public StockRoom getReturnStockRoom()
	{
		return returnStockRoom;
	}

	public void setReturnStockRoom(StockRoom returnStockRoom)
	{
		this.returnStockRoom = returnStockRoom;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

	public UniqueItemLink getUniqueItemLink()
	{
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	/**
	 * This getter and getWoEmblemLineID both read the same woEmblemLineID field, so either
	 * spelling returns the value last passed to setWoEmblemLineID, or zero before any call.
	 */
	public long getWOEmblemLineID()
	{
		return woEmblemLineID;
	}

	public long getWoEmblemLineID()
	{
		return woEmblemLineID;
	}

	public void setWoEmblemLineID(long woEmblemLineID)
	{
		this.woEmblemLineID = woEmblemLineID;
	}

	public boolean isEmbroideryLettering()
	{
		return embroideryLettering;
	}

	public void setEmbroideryLettering(boolean embroideryLettering)
	{
		this.embroideryLettering = embroideryLettering;
	}

	public boolean isFromStock()
	{
		return fromStock;
	}

	public void setFromStock(boolean fromStock)
	{
		this.fromStock = fromStock;
	}

	public void setEmbroideryLetteringLine1(Object embroideryLetteringLine1)
	{
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine2(Object embroideryLetteringLine2)
	{
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine3(Object embroideryLetteringLine3)
	{
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}
}
