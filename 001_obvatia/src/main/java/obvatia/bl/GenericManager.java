/*
 * Gives every client-facing manager the generic load, list, create, update and delete operations
 * by wrapping the matching GenericService call in a transaction of the current session. Reads
 * release the transaction without committing; writes commit only after the service call returned,
 * so an exception skips the commit while the release still runs. Subclasses follow the same
 * pattern for their own calls and reach the services through the protected fields.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.billing.BillingService;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.ors.OrsService;
import obvatia.bl.product.ProductService;
import obvatia.bl.pwb.PWBService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.AppServer;
import obvatia.bl.uhf.UhfService;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Base of the managers the clients call: each call runs in the session of the caller, opens its
 * transaction, commits it when the work succeeded and releases it in every case.
 */
public class GenericManager implements IGenericManager
{
	/**
	 * Created directly rather than taken from the context; the generic calls need no injected
	 * fields because they find their delegates through the application context themselves.
	 */
	private final GenericService genericService = new GenericService();

	/**
	 * Named after the runtime class, so each subclass logs under its own name.
	 */
	protected Logger logger = Logger.getLogger(getClass());

	/** The services the managers call, filled from the server's context. */
	protected transient ApplicationAccessService applicationAccessService;
	protected transient BillingService billingService;
	protected transient ContractService contractService;
	protected transient CustomerService customerService;
	protected transient DeliveryService deliveryService;
	protected transient GarmentService garmentService;
	protected transient HelperService helperService;
	protected transient OrsService orsService;
	protected transient ProductService productService;
	protected transient PWBService pwbService;
	protected transient ScanService scanService;
	protected transient StockRoomService stockRoomService;
	protected transient UhfService uhfService;

	public GenericManager()
	{
	}

	/**
	 * The session of the client whose call this thread is serving.
	 */
	protected static Session getSession()
	{
		// Tied to the thread, so it is only meaningful while a client call is being served.
		return AppServer.getCurrentSession();
	}

	protected static ABSResourceBundle getResourceBundle()
	{
		// Both overloads defer to GenericService, which picks the locale of the current session.
		return GenericService.getResourceBundle();
	}

	protected static ABSResourceBundle getResourceBundle(String bundleName)
	{
		return GenericService.getResourceBundle(bundleName);
	}

	@SuppressWarnings("rawtypes")
	public PersistentObject genericLoad(long id, Class entityClass) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// The transaction belongs to the caller's session; it is released in finally even when
			// the load throws.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return genericService.genericLoad(trans, id, entityClass);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public PersistentObject genericLoad(long id, Class entityClass, boolean logNoDataFoundException) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return genericService.genericLoad(trans, id, entityClass, logNoDataFoundException);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList genericGetAll(SelectionCriteria sc, Class entityClass) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Null criteria are allowed here; the service replaces them before the delegate sees
			// them.
			return genericService.genericGetAll(trans, sc, entityClass);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList genericLoadAll(long parentID, Class entityClass) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Works only for entity classes whose delegate is a child delegate; for any other
			// class the service's cast fails.
			return genericService.genericLoadAll(trans, parentID, entityClass);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long genericCreate(PersistentObject po) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The key comes from the delegate's create; the commit follows only if that call
			// returned.
			long id = genericService.genericCreate(trans, po);
			trans.commit();
			return id;
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void genericUpdate(PersistentObject po) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// If store throws, the commit is skipped and the transaction is only released.
			genericService.genericUpdate(trans, po);
			trans.commit();
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("rawtypes")
	public void genericDelete(long id, Class entityClass) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Delete keeps the same commit-on-success order as create and update.
			genericService.genericDelete(trans, id, entityClass);
			trans.commit();
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
