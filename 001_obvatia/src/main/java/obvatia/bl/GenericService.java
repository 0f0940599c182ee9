/*
 * Carries out the generic entity operations by finding the persistence delegate of an entity class
 * through a naming rule and the application context, then calling it inside the transaction the
 * caller passes in. Nothing here opens, commits or releases a transaction; the managers do that.
 * It also resolves message bundles in the locale of the session bound to the current thread,
 * falling back to the default locale when there is none.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.billing.BillingService;
import obvatia.bl.customer.ContractService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.StockCountingService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.IPDPOChild;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Base of the services: business work that runs inside a transaction the caller owns. The
 * persistence delegates (the IPD... fields) are filled from the server's context.
 */
public class GenericService
{
	protected Logger logger = Logger.getLogger(getClass());

	/** The services the subclasses call, filled from the server's context. */
	protected transient ApplicationAccessService applicationAccessService;
	protected transient BillingService billingService;
	protected transient ContractService contractService;
	protected transient DeliveryService deliveryService;
	protected transient GarmentService garmentService;
	protected transient ScanService scanService;
	protected transient StockCountingService stockCountingService;
	protected transient StockRoomService stockRoomService;

	public GenericService()
	{
	}

	protected static Session getSession()
	{
		return AppServer.getCurrentSession();
	}

	private static Locale getSessionLocale()
	{
		try
		{
			return getSession().getLocale();
		}
		catch (RuntimeException e)
		{
			// no session bound to this thread
			return Locale.getDefault();
		}
	}

	/**
	 * The server's messages, in the language of the current session.
	 */
	protected static ABSResourceBundle getResourceBundle()
	{
		return getResourceBundle("ServerMessages_Res");
	}

	protected static ABSResourceBundle getResourceBundle(String bundleName)
	{
		// The locale is looked up on every call, so each request gets its own session's language.
		return ABSResourceBundle.getBundle(bundleName, getSessionLocale());
	}

	/**
	 * The delegate of an entity class, named after it: obvatia.bl.x.Name is kept by
	 * obvatia.dal.x.IPDName.
	 */
	@SuppressWarnings("rawtypes")
	static IPersistenceDelegate getPersistenceDelegate(Class entityClass)
	{
		String pack = entityClass.getPackage().getName();
		// The \b ends the match at a segment boundary, so only a package starting exactly with
		// obvatia.bl is moved; for CountInfo in obvatia.bl.applicationaccess this gives
		// obvatia.dal.applicationaccess and the interface IPDCountInfo.
		String dalPack = pack.replaceFirst("^obvatia\\.bl\\b", "obvatia.dal");
		try
		{
			Class<?> pdInterface = Class.forName(dalPack + ".IPD" + entityClass.getSimpleName());
			// The bean is fetched by its interface type, so exactly one matching bean must be
			// registered for it.
			return (IPersistenceDelegate) Main.applicationContext.getBean(pdInterface);
		}
		catch (ClassNotFoundException e)
		{
			// A class without a delegate interface is raised as an unchecked error, not passed to
			// the exception handler.
			throw new IllegalArgumentException("No persistence delegate for " + entityClass.getName(), e);
		}
	}

	/**
	 * The entity of the class with the given key, loaded with its details.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PersistentObject genericLoad(Transaction trans, long id, Class entityClass) throws ServerArchipelException
	{
		try
		{
			// Needs a public constructor that takes the key; without one the reflection error goes
			// to the handler below.
			PersistentObject po = (PersistentObject) entityClass.getConstructor(long.class).newInstance(id);
			getPersistenceDelegate(entityClass).load(trans, po);
			return po;
		}
		catch (ServerArchipelException e)
		{
			// Delegate errors pass through unchanged, so they skip the handler.
			throw e;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		// Reached only if the handler returns instead of throwing.
		return null;
	}

	/**
	 * genericLoad where the caller expects that the row may be missing: the
	 * NoDataFoundException is thrown all the same, and logged only with logNoDataFoundException.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PersistentObject genericLoad(Transaction trans, long id, Class entityClass, boolean logNoDataFoundException) throws ServerArchipelException
	{
		try
		{
			PersistentObject po = (PersistentObject) entityClass.getConstructor(long.class).newInstance(id);
			IPersistenceDelegate pd = getPersistenceDelegate(entityClass);
			// The row is loaded first, with the logging flag, and then its details; the other
			// overload makes a single load call instead.
			pd.loadInfo(trans, po, logNoDataFoundException);
			pd.loadDetails(trans, po);
			return po;
		}
		catch (ServerArchipelException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Every entity of the class that the criteria select.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList genericGetAll(Transaction trans, SelectionCriteria sc, Class entityClass) throws ServerArchipelException
	{
		// Null criteria become an empty SelectionCriteria, so the delegate always receives an
		// object.
		return getPersistenceDelegate(entityClass).getCollection(trans, (sc == null) ? new SelectionCriteria() : sc);
	}

	/**
	 * Every child entity of the class that belongs to the parent row (the delegate of the class
	 * is that of a child).
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList genericLoadAll(Transaction trans, long parentID, Class entityClass) throws ServerArchipelException
	{
		// The cast throws ClassCastException when the class's delegate is not a child delegate.
		return ((IPDPOChild) getPersistenceDelegate(entityClass)).loadAll(trans, parentID);
	}

	/**
	 * Inserts the entity through the delegate of its class and returns its new key.
	 */
	@SuppressWarnings("unchecked")
	public long genericCreate(Transaction trans, PersistentObject po) throws ServerArchipelException
	{
		// The delegate is chosen by the object's runtime class, so an instance of a subclass needs
		// a delegate named after that subclass.
		return getPersistenceDelegate(po.getClass()).create(trans, po);
	}

	@SuppressWarnings("unchecked")
	public void genericUpdate(Transaction trans, PersistentObject po) throws ServerArchipelException
	{
		getPersistenceDelegate(po.getClass()).store(trans, po);
	}

	@SuppressWarnings("rawtypes")
	public void genericDelete(Transaction trans, long id, Class entityClass) throws ServerArchipelException
	{
		getPersistenceDelegate(entityClass).remove(trans, id);
	}
}
