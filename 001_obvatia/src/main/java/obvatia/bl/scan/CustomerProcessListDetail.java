/*
 * Join record that puts one BatchJobContent into one CustomerProcessList, persisted through
 * PersistentObject. Through it a list reaches batch job contents, and through
 * BatchJobContent.getBatchJob the batch job behind each one. Both references are held as given and
 * start null.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class CustomerProcessListDetail extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private BatchJobContent batchJobContent;
	private CustomerProcessList customerProcessList;

	public CustomerProcessListDetail()
	{
		super();
	}

	public CustomerProcessListDetail(long id)
	{
		super(id);
	}

	public void setBatchJobContent(BatchJobContent batchJobContent)
	{
		this.batchJobContent = batchJobContent;
	}

	public void setCustomerProcessList(CustomerProcessList customerProcessList)
	{
		this.customerProcessList = customerProcessList;
	}

	public BatchJobContent getBatchJobContent()
	{
		return batchJobContent;
	}

	public CustomerProcessList getCustomerProcessList()
	{
		return customerProcessList;
	}
}
