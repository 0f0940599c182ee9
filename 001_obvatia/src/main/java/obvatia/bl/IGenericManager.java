/*
 * Declares generic load, list, create, update and delete by entity class, each answered by that
 * class's persistence delegate in a transaction of the caller's session.
 */
package obvatia.bl;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * What every manager offers the clients for any entity, through the delegate of its class.
 */
public interface IGenericManager
{
	@SuppressWarnings("rawtypes")
	public PersistentObject genericLoad(long id, Class entityClass) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public PersistentObject genericLoad(long id, Class entityClass, boolean logNoDataFoundException) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList genericGetAll(SelectionCriteria sc, Class entityClass) throws ServerArchipelException;

	/** The child entities of the class that belong to the parent row. */
	public ArrayList genericLoadAll(long parentID, Class entityClass) throws ServerArchipelException;

	/**
	 * Returns the key the delegate gave the new row.
	 */
	public long genericCreate(PersistentObject po) throws ServerArchipelException;

	public void genericUpdate(PersistentObject po) throws ServerArchipelException;

	/**
	 * Commits only when the delegate's remove succeeded.
	 */
	@SuppressWarnings("rawtypes")
	public void genericDelete(long id, Class entityClass) throws ServerArchipelException;
}
