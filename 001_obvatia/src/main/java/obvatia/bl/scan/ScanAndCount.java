package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;

public class ScanAndCount implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Object countsIN;
	private long countsOUT;
	private DistributionPoint distributionPoint;
	private Timestamp nextDeliveryDate;
	private ProductListPerCustomer productListPerCustomer;
	private Object routeInfo;
	private long scansIN;
	private long scansOUT;
	private Object scansOUTandIn;
	private Stop stop;
	private boolean productUniquePoolItem;
	private Customer customer;

	public ScanAndCount()
	{
	}

	public Object getCountsIN()
	{
		return countsIN;
	}

	public long getCountsOUT()
	{
		return countsOUT;
	}

	public void setCountsOUT(long countsOUT)
	{
		this.countsOUT = countsOUT;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public Timestamp getNextDeliveryDate()
	{
		return nextDeliveryDate;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public Object getRouteInfo()
	{
		return routeInfo;
	}

	public long getScansIN()
	{
		return scansIN;
	}

	public void setScansIN(long scansIN)
	{
		this.scansIN = scansIN;
	}

	public long getScansOUT()
	{
		return scansOUT;
	}

	public void setScansOUT(long scansOUT)
	{
		this.scansOUT = scansOUT;
	}

	public Object getScansOUTandIn()
	{
		return scansOUTandIn;
	}

	public Stop getStop()
	{
		return stop;
	}

	public boolean isProductUniquePoolItem()
	{
		return productUniquePoolItem;
	}

	public void setProductUniquePoolItem(boolean productUniquePoolItem)
	{
		this.productUniquePoolItem = productUniquePoolItem;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
