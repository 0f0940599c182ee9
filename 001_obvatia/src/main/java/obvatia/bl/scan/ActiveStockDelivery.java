/*
 * A persistent record of a delivery from active stock. It says which product, in which size and
 * finishing method, went to which customer and business unit, on which route control and stop
 * number, and against which packing note line. It also holds the quantities delivered and
 * substituted and an int deliverFrom value. The class holds data only, and the two quantities are
 * separate longs that nothing here relates to each other.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ActiveStockDelivery extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private FinishingMethod finishingMethod;
	private PackingNoteLine packingNoteLine;
	private Product product;
	/**
	 * A long that defaults to 0. Its setter accepts any value, including negative ones.
	 */
	private long quantityDelivered;
	private long quantitySubstituted;
	private RouteControl routeControl;
	private SizeDefinition sizeDefinition;
	private BusinessUnit businessUnit;
	private int deliverFrom;
	private int stopNumber;

	public ActiveStockDelivery()
	{
		super();
	}

	/**
	 * Hands the ID straight to the PersistentObject constructor instead of calling setID after the
	 * default setup.
	 */
	public ActiveStockDelivery(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public PackingNoteLine getPackingNoteLine()
	{
		return packingNoteLine;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public long getQuantityDelivered()
	{
		return quantityDelivered;
	}

	public void setQuantityDelivered(long quantityDelivered)
	{
		this.quantityDelivered = quantityDelivered;
	}

	public long getQuantitySubstituted()
	{
		return quantitySubstituted;
	}

	public void setQuantitySubstituted(long quantitySubstituted)
	{
		this.quantitySubstituted = quantitySubstituted;
	}

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public void setDeliverFrom(int deliverFrom)
	{
		this.deliverFrom = deliverFrom;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public int getDeliverFrom()
	{
		return deliverFrom;
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine)
	{
		this.packingNoteLine = packingNoteLine;
	}
}
