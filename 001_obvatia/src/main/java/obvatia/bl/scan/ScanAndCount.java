/*
 * One line of the scans and counts figures: counted and scanned quantities in and out, keyed by a
 * distribution point, a stop or a contract line (ProductListPerCustomer), depending on the
 * constructor that made it. Each constructor fills exactly one key and the four quantities; the
 * distribution point form adds the next delivery date and route info, and one contract line form
 * adds scansOUTandIn. equals and hashCode look only at the three keys, by ID, so two lines for the
 * same key are equal whatever their quantities, and a hash-based collection keeps one of them.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;

public class ScanAndCount extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The counts and the scans are separate tallies; nothing in this class relates them or checks
	 * that they agree.
	 */
	private long countsIN;
	private long countsOUT;
	private DistributionPoint distributionPoint;
	private Date nextDeliveryDate;
	private ProductListPerCustomer productListPerCustomer;
	private DTORouteDeliveryDateInfo routeInfo;
	private long scansIN;
	private long scansOUT;
	/**
	 * Filled only by the six-argument contract line constructor or its setter; every other
	 * constructor leaves 0 here.
	 */
	private long scansOUTandIn;
	private Stop stop;
	private boolean productUniquePoolItem;
	private Customer customer;

	/**
	 * Leaves all three keys null, so by equals such a line is equal to any other line without
	 * keys.
	 */
	public ScanAndCount()
	{
	}

	public ScanAndCount(Stop stop, long countsIN, long countsOUT, long scansIN, long scansOUT)
	{
		this.stop = stop;
		this.countsIN = countsIN;
		this.countsOUT = countsOUT;
		this.scansIN = scansIN;
		this.scansOUT = scansOUT;
	}

	public ScanAndCount(ProductListPerCustomer productListPerCustomer, long countsIN, long countsOUT, long scansIN, long scansOUT)
	{
		this.productListPerCustomer = productListPerCustomer;
		this.countsIN = countsIN;
		this.countsOUT = countsOUT;
		this.scansIN = scansIN;
		this.scansOUT = scansOUT;
	}

	/**
	 * Reuses the five-argument contract line constructor and then sets the combined out-and-in
	 * figure on top.
	 */
	public ScanAndCount(ProductListPerCustomer productListPerCustomer, long countsIN, long countsOUT, long scansIN, long scansOUT, long scansOUTandIn)
	{
		this(productListPerCustomer, countsIN, countsOUT, scansIN, scansOUT);
		this.scansOUTandIn = scansOUTandIn;
	}

	public ScanAndCount(DistributionPoint distributionPoint, long countsIN, long countsOUT, long scansIN, long scansOUT, Date nextDeliveryDate,
			DTORouteDeliveryDateInfo routeInfo)
	{
		this.distributionPoint = distributionPoint;
		this.countsIN = countsIN;
		this.countsOUT = countsOUT;
		this.scansIN = scansIN;
		this.scansOUT = scansOUT;
		this.nextDeliveryDate = nextDeliveryDate;
		this.routeInfo = routeInfo;
	}

	public long getCountsIN()
	{
		return countsIN;
	}

	public void setCountsIN(long countsIN)
	{
		this.countsIN = countsIN;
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

	public Date getNextDeliveryDate()
	{
		return nextDeliveryDate;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public DTORouteDeliveryDateInfo getRouteInfo()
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

	public long getScansOUTandIn()
	{
		return scansOUTandIn;
	}

	public void setScansOUTandIn(long scansOUTandIn)
	{
		this.scansOUTandIn = scansOUTandIn;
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

	public Customer getCustomer()
	{
		return customer;
	}

	/**
	 * Two lines are equal when they count for the same distribution point, stop or contract line.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// A null argument fails the instanceof test as well, so it is never equal.
		if (!(obj instanceof ScanAndCount))
			return false;
		ScanAndCount other = (ScanAndCount) obj;
		// Each key pair must match: both missing, or both present with the same ID. Example: two
		// lines for distribution point 7 with no stop or contract line are equal; a line keyed by
		// point 7 and one keyed by stop 7 are not, because on each key one side is missing.
		return sameID(distributionPoint, other.distributionPoint) && sameID(stop, other.stop)
			&& sameID(productListPerCustomer, other.productListPerCustomer);
	}

	@Override
	public int hashCode()
	{
		return (int) (idOf(distributionPoint) * 31 + idOf(stop) * 17 + idOf(productListPerCustomer));
	}

	private static long idOf(PersistentObject po)
	{
		// A missing object counts as ID 0; sameID adds its own null test, so an object whose ID is
		// 0 still differs from no object.
		return (po == null) ? 0 : po.getID();
	}

	private static boolean sameID(PersistentObject a, PersistentObject b)
	{
		// Example: (null, null) is true; (null, object with ID 0) is false, since the IDs match
		// but only one side is null.
		return idOf(a) == idOf(b) && (a == null) == (b == null);
	}
}
