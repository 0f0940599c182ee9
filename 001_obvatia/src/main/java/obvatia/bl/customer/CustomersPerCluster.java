package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomersPerCluster extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Cluster cluster;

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
}
