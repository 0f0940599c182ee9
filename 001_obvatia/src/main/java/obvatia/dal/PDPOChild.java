package obvatia.dal;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Base of the delegates of child entities. The children of one parent are written together by
 * storeAll, each as its flag says ('I' insert, 'U' update, 'D' delete); the subclass binds a child
 * with the key of its parent.
 */
public abstract class PDPOChild<T extends PersistentObject> extends PersistenceDelegate<T> implements IPDPOChild<T>
{
	/** Deletes every child of one parent; its only parameter is the parent's key. */
	protected String REMOVE_ALL = null;

	protected PDPOChild()
	{
	}

	protected PDPOChild(String insert, String update, String delete)
	{
		CREATE = insert;
		STORE = update;
		REMOVE = delete;
	}

	/**
	 * Orders the children for storeAll: deletions first, then updates, then insertions, so a key
	 * freed by one child is free before another takes it; within each kind by key.
	 */
	public static class ChildComparator implements Comparator<PersistentObject>, Serializable
	{
		private static final long serialVersionUID = 1L;

		private static int rank(char dbFlag)
		{
			switch (dbFlag)
			{
				case 'D':
					return 0;
				case 'U':
					return 1;
				case 'I':
					return 2;
				default:
					return 3;
			}
		}

		@Override
		public int compare(PersistentObject o1, PersistentObject o2)
		{
			int r = rank(o1.getDbFlag()) - rank(o2.getDbFlag());
			return (r != 0) ? r : Long.compare(o1.getID(), o2.getID());
		}
	}

	/**
	 * The order in which storeAll writes the children.
	 */
	protected Comparator<PersistentObject> getChildComparator()
	{
		return new ChildComparator();
	}

	// ------------------------------------------------------------------------------------------
	// what the subclasses give

	protected abstract long getParentID(PersistentObject po);

	/**
	 * Text naming the child in an error message.
	 */
	protected abstract String getErrorMessage(PersistentObject po);

	protected abstract long create(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

	protected abstract void store(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

	/**
	 * Runs REMOVE for one child; by default its only parameter is the child's key.
	 */
	protected void remove(PreparedStatement stmt, long parentID, T po) throws SQLException
	{
		stmt.setLong(1, po.getID());
		stmt.executeUpdate();
	}

	public abstract ArrayList<T> loadAll(Transaction trans, long parentID) throws ServerArchipelException;

	/**
	 * The children of the parent, in a transaction of the current session of their own.
	 */
	public ArrayList<T> loadAll(long parentID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return loadAll(trans, parentID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	protected void actionsBeforeCreate(Transaction trans, T po) throws ServerArchipelException
	{
	}

	protected void actionsAfterCreate(Transaction trans, T po) throws ServerArchipelException
	{
	}

	protected void actionsBeforeStore(Transaction trans, T po) throws ServerArchipelException
	{
	}

	protected void actionsAfterStore(Transaction trans, T po) throws ServerArchipelException
	{
	}

	protected void actionsBeforeRemove(Transaction trans, long parentID, T po) throws ServerArchipelException
	{
	}

	// ------------------------------------------------------------------------------------------
	// the template of PersistenceDelegate, with the parent's key

	@Override
	public long create(Connection conn, PreparedStatement stmt, T obj, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(obj), obj, sysUserID);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, T obj, long sysUserID) throws Exception
	{
		store(stmt, getParentID(obj), obj, sysUserID);
	}

	private boolean isConversion()
	{
		try
		{
			return getSession().isConversion();
		}
		catch (RuntimeException e)
		{
			// no session bound to this thread
			return false;
		}
	}

	/**
	 * Inserts one child, with the hooks around it.
	 */
	@Override
	public long create(Transaction trans, T obj) throws ServerArchipelException
	{
		boolean hooks = !isConversion();
		if (hooks)
			actionsBeforeCreate(trans, obj);
		long id = super.create(trans, obj);
		if (hooks)
			actionsAfterCreate(trans, obj);
		return id;
	}

	/**
	 * Updates one child, with the hooks around it.
	 */
	@Override
	public void store(Transaction trans, T obj) throws ServerArchipelException
	{
		boolean hooks = !isConversion();
		if (hooks)
			actionsBeforeStore(trans, obj);
		super.store(trans, obj);
		if (hooks)
			actionsAfterStore(trans, obj);
	}

	/**
	 * Deletes one child.
	 */
	@Override
	public void remove(Transaction trans, T obj) throws ServerArchipelException
	{
		long parentID = getParentID(obj);
		actionsBeforeRemove(trans, parentID, obj);
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(REMOVE);
			remove(stmt, parentID, obj);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e, getErrorMessage(obj), getSession());
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public void storeAll(Transaction trans, long parentID, ArrayList<T> objectList) throws ServerArchipelException
	{
		storeAll(trans, parentID, objectList, false);
	}

	/**
	 * Writes the children of one parent as their flags say; with onlyInfo (and while converting
	 * data) the hooks of insertions and updates are skipped.
	 */
	public void storeAll(Transaction trans, long parentID, ArrayList<T> objectList, boolean onlyInfo) throws ServerArchipelException
	{
		if (objectList == null || objectList.size() < 1)
			return;
		Collections.sort(objectList, getChildComparator());
		boolean hooks = !onlyInfo && !isConversion();
		Connection con = trans.getConnection();
		long sysUserID = trans.getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtStore = null;
		PreparedStatement stmtRemove = null;
		T child = null;
		try
		{
			for (T po : objectList)
			{
				child = po;
				switch (po.getDbFlag())
				{
					case 'I':
						if (hooks)
							actionsBeforeCreate(trans, po);
						if (stmtCreate == null)
							stmtCreate = con.prepareStatement(CREATE);
						create(stmtCreate, parentID, po, sysUserID);
						if (hooks)
							actionsAfterCreate(trans, po);
						break;
					case 'U':
						if (hooks)
							actionsBeforeStore(trans, po);
						if (stmtStore == null)
							stmtStore = con.prepareStatement(STORE);
						store(stmtStore, parentID, po, sysUserID);
						if (hooks)
							actionsAfterStore(trans, po);
						break;
					case 'D':
						actionsBeforeRemove(trans, parentID, po);
						if (stmtRemove == null)
							stmtRemove = con.prepareStatement(REMOVE);
						remove(stmtRemove, parentID, po);
						break;
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			handleWriteException(e, (child == null) ? "" : getErrorMessage(child));
		}
		finally
		{
			DbUtils.close(stmtCreate);
			DbUtils.close(stmtStore);
			DbUtils.close(stmtRemove);
		}
	}

	/**
	 * Deletes every child of the parent (REMOVE_ALL, or one by one when the delegate has none).
	 */
	public void removeAll(Transaction trans, long parentID) throws ServerArchipelException
	{
		if (REMOVE_ALL == null)
		{
			ArrayList<T> children = loadAll(trans, parentID);
			if (children != null)
			{
				for (T child : children)
					remove(trans, child);
			}
			return;
		}
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(REMOVE_ALL);
			stmt.setLong(1, parentID);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
