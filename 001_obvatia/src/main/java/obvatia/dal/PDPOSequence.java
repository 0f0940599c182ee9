package obvatia.dal;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Base of the delegates of children that keep an order of their own (IPOSequence): storeAll
 * writes them in that order, after the deletions.
 */
public abstract class PDPOSequence<T extends PersistentObject> extends PDPOChild<T> implements IPDPOSequence<T>
{
	protected PDPOSequence()
	{
	}

	protected PDPOSequence(String insert, String update, String delete)
	{
		super(insert, update, delete);
	}

	/**
	 * Deletions first (as ChildComparator), then by sequence number.
	 */
	public static class SequenceComparator implements Comparator<PersistentObject>, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final ChildComparator childComparator = new ChildComparator();

		@Override
		public int compare(PersistentObject o1, PersistentObject o2)
		{
			boolean d1 = o1.getDbFlag() == 'D';
			boolean d2 = o2.getDbFlag() == 'D';
			if (d1 != d2)
				return d1 ? -1 : 1;
			if (o1 instanceof IPOSequence && o2 instanceof IPOSequence)
			{
				int r = ((IPOSequence) o1).getSequenceNumber() - ((IPOSequence) o2).getSequenceNumber();
				if (r != 0)
					return r;
			}
			return childComparator.compare(o1, o2);
		}
	}

	@Override
	protected Comparator<PersistentObject> getChildComparator()
	{
		return new SequenceComparator();
	}
}
