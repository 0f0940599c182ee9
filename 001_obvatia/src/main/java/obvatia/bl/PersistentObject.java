/*
 * Gives every stored entity its key, its change stamp and its storage flag, plus the identity
 * rules the rest of the code relies on. equals and hashCode go by key once the object is stored
 * and by object identity before that. Setting a key therefore changes the hash, so an object must
 * get its key before it is put into a hash set or map. makeCopy gives an independent copy through
 * serialization, while clone gives a shallow one that shares the timestamp and any lists of a
 * subclass. union and intersect compare elements by exact class and key.
 */
package obvatia.bl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Base of every entity kept in the database: the primary key (-1 until the object is stored), the
 * user and time of the last change (used for optimistic locking) and the flag that tells a child
 * delegate what to do with the object when its parent is stored ('I' insert, 'U' update, 'D' delete).
 */
public class PersistentObject implements Serializable, Cloneable, IPOChild
{
	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks an object that is not yet stored; equals treats every key of 0 or below as not
	 * stored.
	 */
	private long id = -1;
	private long systemUserID = 0;
	private Timestamp timestamp = null;
	/**
	 * Starts blank, which is none of 'I', 'U' or 'D'.
	 */
	private char dbFlag = ' ';

	public PersistentObject()
	{
	}

	public PersistentObject(long id)
	{
		this.id = id;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	/**
	 * Same as getID; kept for the callers that name the key this way.
	 */
	public long getObjectID()
	{
		return id;
	}

	public long getSystemUserID()
	{
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID)
	{
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	/**
	 * Deep copy through serialization, so the copy shares no mutable state with this object.
	 */
	public PersistentObject makeCopy()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Every object reachable from this one must be serializable; otherwise writeObject
			// throws and makeCopy fails with a RuntimeException.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			oos.close();
			// Reading the bytes back builds new instances of every reachable object, which is what
			// makes the copy deep.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			return (PersistentObject) ois.readObject();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object clone()
	{
		try
		{
			// This cannot fail because the class implements Cloneable; fields are copied as
			// references, so the copy is shallow.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Two stored objects are equal when they are of the same class (or the one's class extends the
	 * other's, as an amount per day its day) and have the same key; objects without a key are
	 * equal only to themselves.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Testing in both directions keeps equals symmetric. An object of class A with key 7
		// equals an object of a subclass of A with key 7, whichever side is asked, but objects of
		// two sibling subclasses never match.
		if (obj == null || !(getClass().isInstance(obj) || obj.getClass().isInstance(this)))
			return false;
		PersistentObject other = (PersistentObject) obj;
		// Keys 0 and -1 both mean not stored, so two new objects never compare equal even when
		// they have the same key.
		if (id <= 0 || other.id <= 0)
			return false;
		return id == other.id;
	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit key into 32 bits. Key 5 gives 5, and key 2^32+5 gives 4, because the
		// upper word 1 is XORed with the lower word 5. Objects that are not stored hash by
		// identity, which matches equals.
		return (id <= 0) ? System.identityHashCode(this) : (int) (id ^ (id >>> 32));
	}

	/**
	 * Elements of the first list followed by those of the second that the first does not hold.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList union(Collection first, Collection second)
	{
		ArrayList result = new ArrayList();
		// A null argument counts as an empty list, for both arguments.
		if (first != null)
			result.addAll(first);
		if (second != null)
		{
			for (Object o : second)
			{
				// Each element is checked against the growing result, so a duplicate within the
				// second list is added once, while duplicates within the first list all stay.
				if (!containsByID(result, o))
					result.add(o);
			}
		}
		return result;
	}

	/**
	 * Elements of the first list that the second also holds.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList intersect(Collection first, Collection second)
	{
		ArrayList result = new ArrayList();
		// If either list is null, the result is empty.
		if (first == null || second == null)
			return result;
		for (Object o : first)
		{
			// Duplicates in the first list are kept, provided the second list holds a match for
			// them.
			if (containsByID(second, o))
				result.add(o);
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	private static boolean containsByID(Collection c, Object o)
	{
		for (Object e : c)
		{
			if (e == o)
				return true;
			// Unlike equals, this check needs exactly the same class and does not test whether the
			// keys are stored. Two unsaved objects of one class, both with key -1, therefore count
			// as the same element.
			if (e instanceof PersistentObject && o instanceof PersistentObject && e.getClass() == o.getClass()
					&& ((PersistentObject) e).getID() == ((PersistentObject) o).getID())
				return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
