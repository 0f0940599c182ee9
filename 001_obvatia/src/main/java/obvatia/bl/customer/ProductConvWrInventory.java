/*
 * Records how one wearer inventory takes part in a product conversion: the conversion it belongs
 * to, the WearerInventory affected, the size definition and emblem template it should get at the
 * destination, and a DTO carrying wearer information. Every field is a plain reference, stored and
 * returned as given without any check, so any of them may be null. ProductConversion holds a typed
 * list of these entries, and each entry points back to its conversion. Code that builds one side
 * must therefore set the other for the link to match.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.customer.DTOProductConvWrInventory;

public class ProductConvWrInventory extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ProductConversion productConversion;
	private DTOProductConvWrInventory dtoWearerInfo;
	private WearerInventory wearerInventory;
	private SizeDefinition destinationWiSizeDefinition;
	private EmblemTemplate destinationWiEmblemTemplate;
	private Long oldWearerNumber;
	private String oldWearerInventoryNumber;

	public ProductConvWrInventory()
	{
	}

	/**
	 * Passes the record identifier to PersistentObject; the no-argument form leaves the identifier
	 * to that class.
	 */
	public ProductConvWrInventory(long id)
	{
		super(id);
	}

	public ProductConversion getProductConversion()
	{
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion)
	{
		this.productConversion = productConversion;
	}

	public DTOProductConvWrInventory getDtoWearerInfo()
	{
		return dtoWearerInfo;
	}

	public void setDtoWearerInfo(DTOProductConvWrInventory dtoWearerInfo)
	{
		this.dtoWearerInfo = dtoWearerInfo;
	}

	public WearerInventory getWearerInventory()
	{
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory)
	{
		this.wearerInventory = wearerInventory;
	}

	public SizeDefinition getDestinationWiSizeDefinition()
	{
		return destinationWiSizeDefinition;
	}

	public void setDestinationWiSizeDefinition(SizeDefinition destinationWiSizeDefinition)
	{
		this.destinationWiSizeDefinition = destinationWiSizeDefinition;
	}

	public EmblemTemplate getDestinationWiEmblemTemplate()
	{
		return destinationWiEmblemTemplate;
	}

	public void setDestinationWiEmblemTemplate(EmblemTemplate destinationWiEmblemTemplate)
	{
		this.destinationWiEmblemTemplate = destinationWiEmblemTemplate;
	}

	public Long getOldWearerNumber()
	{
		return oldWearerNumber;
	}

	public String getOldWearerInventoryNumber()
	{
		return oldWearerInventoryNumber;
	}
}
