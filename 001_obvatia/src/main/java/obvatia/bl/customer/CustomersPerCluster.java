/*
 * Links one customer to one cluster as its own persistent object; both references are null until
 * set through their setters.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomersPerCluster extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Cluster cluster;
	private Customer customer;

	public CustomersPerCluster()
	{
	}

	public CustomersPerCluster(long id)
	{
		super(id);
	}

	public Cluster getCluster()
	{
		return cluster;
	}

	public void setCluster(Cluster cluster)
	{
		this.cluster = cluster;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
