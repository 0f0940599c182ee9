/*
 * Holds the header of a product conversion for one customer. It keeps the source product, the
 * destination product and emblem template, a status, a start date, a product category and an int
 * customerSelection. It also keeps lists of size, finishing method, wearer inventory and CPL
 * entries. It only stores and returns values; nothing here checks that source and destination
 * differ or that the lists are filled. ProductConvWrInventory and ProductConversionCPL each carry
 * a back reference to a ProductConversion, so adding an entry to a list here and setting its
 * conversion are two separate steps.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.Product;

public class ProductConversion extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int customerSelection;
	private Product sourceProduct;
	private EmblemTemplate destinationEmblemTemplate;
	/**
	 * Raw lists: the compiler does not check what goes in, so readers cast each element. Like the
	 * typed lists, the stored list itself is taken in by the setter and handed out by the getter,
	 * not a copy, so changes through either side show in this object.
	 */
	private ArrayList allProductConversionSizes;
	private ArrayList allProductConversionFMs;
	/**
	 * Typed, unlike the two lists above, so its elements are known to be ProductConvWrInventory
	 * entries whose getProductConversion should lead back here.
	 */
	private ArrayList<ProductConvWrInventory> allProductConversionWearerInventories;
	private ArrayList<ProductConversionCPL> allProductConversionCPLs;
	private int status;
	/**
	 * A java.sql.Date, the same date type ProductListPerCustomer uses for its active and inactive
	 * dates.
	 */
	private Date startDate;
	private int productCategory;
	private Product destinationProduct;

	public ProductConversion()
	{
	}

	public ProductConversion(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getCustomerSelection()
	{
		return customerSelection;
	}

	public void setCustomerSelection(int customerSelection)
	{
		this.customerSelection = customerSelection;
	}

	public Product getSourceProduct()
	{
		return sourceProduct;
	}

	public void setSourceProduct(Product sourceProduct)
	{
		this.sourceProduct = sourceProduct;
	}

	public EmblemTemplate getDestinationEmblemTemplate()
	{
		return destinationEmblemTemplate;
	}

	public void setDestinationEmblemTemplate(EmblemTemplate destinationEmblemTemplate)
	{
		this.destinationEmblemTemplate = destinationEmblemTemplate;
	}

	public ArrayList getAllProductConversionSizes()
	{
		return allProductConversionSizes;
	}

	public void setAllProductConversionSizes(ArrayList allProductConversionSizes)
	{
		this.allProductConversionSizes = allProductConversionSizes;
	}

	public ArrayList getAllProductConversionFMs()
	{
		return allProductConversionFMs;
	}

	public void setAllProductConversionFMs(ArrayList allProductConversionFMs)
	{
		this.allProductConversionFMs = allProductConversionFMs;
	}

	public ArrayList<ProductConvWrInventory> getAllProductConversionWearerInventories()
	{
		return allProductConversionWearerInventories;
	}

	public void setAllProductConversionWearerInventories(ArrayList<ProductConvWrInventory> allProductConversionWearerInventories)
	{
		this.allProductConversionWearerInventories = allProductConversionWearerInventories;
	}

	public ArrayList<ProductConversionCPL> getAllProductConversionCPLs()
	{
		return allProductConversionCPLs;
	}

	public void setAllProductConversionCPLs(ArrayList<ProductConversionCPL> allProductConversionCPLs)
	{
		this.allProductConversionCPLs = allProductConversionCPLs;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public int getProductCategory()
	{
		return productCategory;
	}

	public void setProductCategory(int productCategory)
	{
		this.productCategory = productCategory;
	}

	public Product getDestinationProduct()
	{
		return destinationProduct;
	}

	public void setDestinationProduct(Product destinationProduct)
	{
		this.destinationProduct = destinationProduct;
	}
}
