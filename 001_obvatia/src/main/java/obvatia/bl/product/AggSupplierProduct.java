/*
 * Central record for a supplier's product: code, description, remark, active and inactive dates,
 * flags and term levels, links to its supplier, size type and supplier model, and three lists for
 * ordering terms, pricing terms and sizes. The lists are raw ArrayLists whose element type the
 * code does not fix. Nothing here keeps those lists in step with the aggSupplierProduct
 * back-references held by AggSupplierProductSize and the two terms classes, so callers must update
 * both sides themselves.
 */
package obvatia.bl.product;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class AggSupplierProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The lists are null until a setter runs. The setters store the caller's list reference and
	 * the getters return it directly, so a change made through either side alters this product's
	 * list too.
	 */
	private ArrayList allSupplierOrderingTerms;
	private ArrayList allSupplierPricingTerms;
	private ArrayList allSupplierProductSizes;
	/**
	 * These ints default to 0 and take any value; nothing here limits them to a fixed set.
	 */
	private int allowSupplierModifications;
	private String code;
	private int codeUniquely;
	/**
	 * java.sql.Date values, null until set; nothing checks that dateInactive falls after
	 * dateActive.
	 */
	private Date dateActive;
	private Date dateInactive;
	private String description;
	/**
	 * orderTermsLevel and priceTermsLevel are plain ints here, while AggSupplierPriceTerms holds
	 * its priceTermsLevel as Object, so copying between the two needs boxing or a cast.
	 */
	private int orderTermsLevel;
	private int preWash;
	private int priceTermsLevel;
	private String remark;
	/**
	 * Each link is null until set and is replaced outright by its setter; nothing checks that
	 * supplierModel belongs to supplier.
	 */
	private SizeType sizeType;
	private Supplier supplier;
	private SupplierModel supplierModel;

	public AggSupplierProduct()
	{
		super();
	}

	public AggSupplierProduct(long id)
	{
		super(id);
	}

	public ArrayList getAllSupplierOrderingTerms()
	{
		return allSupplierOrderingTerms;
	}

	public void setAllSupplierOrderingTerms(ArrayList allSupplierOrderingTerms)
	{
		this.allSupplierOrderingTerms = allSupplierOrderingTerms;
	}

	public ArrayList getAllSupplierPricingTerms()
	{
		return allSupplierPricingTerms;
	}

	public void setAllSupplierPricingTerms(ArrayList allSupplierPricingTerms)
	{
		this.allSupplierPricingTerms = allSupplierPricingTerms;
	}

	public ArrayList getAllSupplierProductSizes()
	{
		return allSupplierProductSizes;
	}

	public void setAllSupplierProductSizes(ArrayList allSupplierProductSizes)
	{
		this.allSupplierProductSizes = allSupplierProductSizes;
	}

	public int getAllowSupplierModifications()
	{
		return allowSupplierModifications;
	}

	public void setAllowSupplierModifications(int allowSupplierModifications)
	{
		this.allowSupplierModifications = allowSupplierModifications;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getCodeUniquely()
	{
		return codeUniquely;
	}

	public void setCodeUniquely(int codeUniquely)
	{
		this.codeUniquely = codeUniquely;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getOrderTermsLevel()
	{
		return orderTermsLevel;
	}

	public void setOrderTermsLevel(int orderTermsLevel)
	{
		this.orderTermsLevel = orderTermsLevel;
	}

	public int getPreWash()
	{
		return preWash;
	}

	public void setPreWash(int preWash)
	{
		this.preWash = preWash;
	}

	public int getPriceTermsLevel()
	{
		return priceTermsLevel;
	}

	public void setPriceTermsLevel(int priceTermsLevel)
	{
		this.priceTermsLevel = priceTermsLevel;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public SizeType getSizeType()
	{
		return sizeType;
	}

	public void setSizeType(SizeType sizeType)
	{
		this.sizeType = sizeType;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public SupplierModel getSupplierModel()
	{
		return supplierModel;
	}

	public void setSupplierModel(SupplierModel supplierModel)
	{
		this.supplierModel = supplierModel;
	}
}
