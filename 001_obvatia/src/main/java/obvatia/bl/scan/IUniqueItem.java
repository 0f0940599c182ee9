/*
 * Declares only read accessors, so code typed against it can show an item's product, size, owner,
 * status, stay and wash, repair and rewash counters but never change them. Most current values
 * have a previous or last counterpart: status and stay, customer, department, distribution point
 * and wearer employment link. Status and stay also come with their change dates.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * What the unique item screens read from an item, whether it is in circulation or ragged.
 */
public interface IUniqueItem
{
	/**
	 * The list is raw, so callers must cast its elements themselves.
	 */
	public ArrayList getAllUniqueItemModifications();

	public Customer getCustomer();

	public Department getDepartment();

	public FinishingMethod getFinishingMethod();

	public long getID();

	public Customer getLastCustomer();

	public Department getLastDepartment();

	public DistributionPoint getLastDistributionPoint();

	public Timestamp getLastScanDate();

	public WearerEmploymentLink getLastWearerEmploymentLink();

	public int getPoolItem();

	public Status getPrevStatus();

	public Stay getPrevStay();

	public String getPrimaryID();

	public Product getProduct();

	public Customer getRelatedCustomer();

	public int getRepairsTotal();

	public int getRewashTotal();

	public String getSecondaryID();

	public SizeDefinition getSizeDefinition();

	public Status getStatus();

	public Timestamp getStatusChangeDate();

	public Stay getStay();

	public Timestamp getStayChangeDate();

	public UniqueItemBufferInfo getUniqueItemBufferInfo();

	public int getWashesTotal();

	public boolean isCustomerOwned();
}
