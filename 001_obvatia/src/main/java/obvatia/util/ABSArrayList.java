/*
 * ArrayList whose add watches the memory. It keeps an optional error log for the warnings, and
 * union builds a new list of the same kind that shares that log.
 */
package obvatia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list for large query results: every 10,000 elements it checks the free memory and, when
 * it is short, writes a warning to the error log and tries the garbage collector.
 */
public class ABSArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	private static final int CHECK_EVERY = 10000;
	private static final long MIN_FREE_MB = 32L;

	private final transient MessageQueueThread errorLog;

	public ABSArrayList(MessageQueueThread errorLog) {
		super();
		this.errorLog = errorLog;
	}

	public ABSArrayList(MessageQueueThread errorLog, int initialCapacity) {
		// A negative capacity is raised to 0, so ArrayList does not throw.
		super(Math.max(initialCapacity, 0));
		this.errorLog = errorLog;
	}

	/** A new list of the elements of this list and those of other that this list does not hold. */
	public ABSArrayList<E> union(List<E> other) {
		// The capacity is sized for the case where no element of other is already in this list.
		ABSArrayList<E> result = new ABSArrayList<E>(errorLog, size() + (other == null ? 0 : other.size()));
		result.addAll(this);
		if (other != null)
			for (E e : other)
				if (!contains(e))
					result.add(e);
		return result;
	}

	@Override
	public boolean add(E e) {
		boolean added = super.add(e);
		// The check runs only when the size reaches a multiple of 10000 (10000, 20000 and so on).
		// Whenever free memory is then below 32 MB, the collector is tried, whether or not there
		// is a log.
		if (size() % CHECK_EVERY == 0 && ABSUtil.getAvailableFreeMemoryInMegaBytes() < MIN_FREE_MB) {
			if (errorLog != null)
				errorLog.add("Low memory while reading " + size() + " rows: " + ABSUtil.getAvailableFreeMemoryInMegaBytes() + " MB free");
			ABSUtil.tryToRunGc();
		}
		return added;
	}
}
