package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;

public class SupplierProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Object actualPrice;
	private long boxQuantity;
	private int deliveryDays;
	private long minOrderQty;
	private int packing;
	private String remark;
	private Supplier supplier;
	private String supplierProductCode;
	private String supplierSizeCode;
	private TurnoverGroup turnoverGroup;
	private boolean active;
	private boolean unique;
	private ArrayList allVolumeDiscountPrices;
	private boolean preferedSupplier;

	public SupplierProduct()
	{
		super();
	}

	public SupplierProduct(long id)
	{
		super(id);
	}

	public Object getActualPrice()
	{
		return actualPrice;
	}

	public long getBoxQuantity()
	{
		return boxQuantity;
	}

	public void setBoxQuantity(long boxQuantity)
	{
		this.boxQuantity = boxQuantity;
	}

	public int getDeliveryDays()
	{
		return deliveryDays;
	}

	public long getMinOrderQty()
	{
		return minOrderQty;
	}

	public void setMinOrderQty(long minOrderQty)
	{
		this.minOrderQty = minOrderQty;
	}

	public int getPacking()
	{
		return packing;
	}

	public String getRemark()
	{
		return remark;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	public String getSupplierProductCode()
	{
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode)
	{
		this.supplierProductCode = supplierProductCode;
	}

	public String getSupplierSizeCode()
	{
		return supplierSizeCode;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public void setAllVolumeDiscountPrices(ArrayList allVolumeDiscountPrices)
	{
		this.allVolumeDiscountPrices = allVolumeDiscountPrices;
	}

	public void setPreferedSupplier(boolean preferedSupplier)
	{
		this.preferedSupplier = preferedSupplier;
	}
}
