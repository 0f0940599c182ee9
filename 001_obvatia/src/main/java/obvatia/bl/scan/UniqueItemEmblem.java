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

	private long attachedBeforeQty;
	private EmblemTemplateLine emblemTemplateLine;
	private long emblemTemplateLineID;
	private long emblemType;
	private Product product;
	private long quantity;
	private long requestedQty;
	private StockRoom returnStockRoom;
	private SizeDefinition sizeDefinition;
	private StockRoomLocation stockRoomLocation;
	private long woEmblemLineID;
	private boolean fromStock;
	private boolean embroideryLettering;
	private Object embroideryLetteringLine1;
	private Object embroideryLetteringLine2;
	private Object embroideryLetteringLine3;
	private String placement;
	private UniqueItemLink uniqueItemLink;

	public long getAttachedBeforeQty()
	{
		return attachedBeforeQty;
	}

	public EmblemTemplateLine getEmblemTemplateLine()
	{
		return emblemTemplateLine;
	}

	public long getEmblemTemplateLineID()
	{
		return emblemTemplateLineID;
	}

	public long getEmblemType()
	{
		return emblemType;
	}

	public Product getProduct()
	{
		return product;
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

	public StockRoom getReturnStockRoom()
	{
		return returnStockRoom;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public long getWOEmblemLineID()
	{
		return woEmblemLineID;
	}

	public boolean isFromStock()
	{
		return fromStock;
	}

	public void setFromStock(boolean fromStock)
	{
		this.fromStock = fromStock;
	}

	public void setEmbroideryLettering(boolean embroideryLettering)
	{
		this.embroideryLettering = embroideryLettering;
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

	public void setPlacement(String placement)
	{
		this.placement = placement;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}
}
