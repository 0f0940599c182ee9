/*
 * Server-side table that holds each row as an ArrayList whose element 0 is the object's ID, the
 * key for updates and deletes. getRows sorts the whole list again only when the sort specification
 * changes. It then widens the delivered window by chunkSize and returns every row from the start
 * up to it, reduced to the ID plus the requested columns. fetched counts the rows delivered so
 * far; deletes and removals before that point lower it, so isFetchAllDone stays right. Changes and
 * reads lock the instance.
 */
package obvatia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import obvatia.bl.PersistentObject;
import obvatia.dto.util.DTORemoteDataContainerInfo;

/**
 * The rows of a table kept on the server for a client (see IRemoteDataContainer). The rows are
 * given as they are (rowsMapped) or made from the objects given by the row helper; objects added
 * or changed later are mapped by it too. With fetchAll the client gets every row at once.
 */
public class RemoteDataContainer implements IRemoteDataContainer<PersistentObject> {

	private final ITableRowHelper tableRowHelper;
	private final boolean fetchAll;
	private ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
	/**
	 * Rows 0 to fetched-1 have been handed out; the value never exceeds rows.size().
	 */
	private int fetched = 0;
	/**
	 * null and an empty specification count as the same unsorted state.
	 */
	private String sortedBy = null;

	public RemoteDataContainer(List data, ITableRowHelper tableRowHelper, boolean rowsMapped) {
		this(data, tableRowHelper, rowsMapped, false);
	}

	public RemoteDataContainer(List data, ITableRowHelper tableRowHelper, boolean rowsMapped, boolean fetchAll) {
		this.tableRowHelper = tableRowHelper;
		this.fetchAll = fetchAll;
		if (data != null) {
			// With rowsMapped each element must already be a row ArrayList; otherwise the row
			// helper maps it.
			rows.ensureCapacity(data.size());
			for (Object o : data)
				rows.add(rowsMapped ? (ArrayList) o : tableRowHelper.mapObjectToRow(o));
		}
	}

	private static long idOf(ArrayList row) {
		Object id = row == null || row.isEmpty() ? null : row.get(0);
		// A row without a numeric first element gets -1, so only a search for -1 can match it.
		return id instanceof Number ? ((Number) id).longValue() : -1L;
	}

	/**
	 * Linear scan; if IDs repeat, the first row with the ID is the one found.
	 */
	private int indexOf(long id) {
		for (int i = 0; i < rows.size(); i++)
			if (idOf(rows.get(i)) == id)
				return i;
		return -1;
	}

	public synchronized void addObject(PersistentObject object) {
		// Appended at the end, outside any sort already applied, until the sort specification
		// changes.
		rows.add(tableRowHelper.mapObjectToRow(object));
	}

	public synchronized void updateObject(PersistentObject object) {
		int i = indexOf(object.getID());
		// An object that is not held yet is added instead, so an update also works as an insert.
		if (i >= 0)
			rows.set(i, tableRowHelper.mapObjectToRow(object));
		else
			addObject(object);
	}

	public synchronized void deleteObject(long id) {
		int i = indexOf(id);
		if (i >= 0) {
			rows.remove(i);
			// Example: with 100 rows delivered, deleting index 40 leaves fetched at 99, while
			// deleting index 150 leaves it at 100.
			if (i < fetched)
				fetched--;
		}
	}

	/** Brings the rows of the changed objects in detail up to date (source is the object they belong to). */
	public void update(Object source, Collection detail) {
		if (detail == null)
			return;
		// Elements that are not PersistentObjects are skipped.
		for (Object o : detail)
			if (o instanceof PersistentObject)
				updateObject((PersistentObject) o);
	}

	/** Removes every row the constraint accepts. */
	public synchronized void removeRows(ABSConstraint constraint) {
		int i = 0;
		for (Iterator<ArrayList> it = rows.iterator(); it.hasNext(); i++) {
			// i follows the current index: after a removal, i-- and the loop's i++ leave it on the
			// row that moved into place.
			if (constraint.isOk(it.next())) {
				it.remove();
				if (i < fetched)
					fetched--;
				i--;
			}
		}
	}

	public synchronized void releaseMemory() {
		// Drops the rows but keeps sortedBy, so rows added later are not sorted for the same
		// specification.
		rows = new ArrayList<ArrayList>();
		fetched = 0;
	}

	public synchronized ArrayList getRows(String visibleColumns, String sortedColumns, int chunkSize) {
		String sortSpec = sortedColumns == null ? "" : sortedColumns.trim();
		// Compared with the last specification, so repeated calls with the same sort keep both the
		// order and the window.
		if (!sortSpec.equals(sortedBy == null ? "" : sortedBy)) {
			sort(sortSpec);
			sortedBy = sortSpec;
		}
		// Growing window: with 250 rows and a chunk of 100, successive calls return 100, 200 and
		// then 250 rows, each from the first row; fetchAll or a chunkSize of 0 or less returns all
		// rows.
		fetched = fetchAll || chunkSize <= 0 ? rows.size() : Math.min(rows.size(), fetched + chunkSize);
		// Columns come out once each in ascending number, whatever their order in visibleColumns.
		TreeSet<Integer> columns = parseColumns(visibleColumns);
		ArrayList<ArrayList> result = new ArrayList<ArrayList>(fetched);
		for (int i = 0; i < fetched; i++) {
			ArrayList row = rows.get(i);
			ArrayList out = new ArrayList(columns.size() + 1);
			// The ID always comes first; column 0 is never added again, because parseColumns drops
			// it.
			out.add(row.isEmpty() ? null : row.get(0));
			// A requested column past the end of a row gives null, so all rows have the same
			// width.
			for (int c : columns)
				out.add(c < row.size() ? row.get(c) : null);
			result.add(out);
		}
		return result;
	}

	public synchronized boolean isFetchAllDone() {
		// True for an empty table, and once the window covers all rows.
		return fetched >= rows.size();
	}

	public synchronized int getNoOfRecords() {
		return rows.size();
	}

	public DTORemoteDataContainerInfo getDTORemoteDataContainerInfo(String uuid) {
		return new DTORemoteDataContainerInfo(uuid, getNoOfRecords());
	}

	private static TreeSet<Integer> parseColumns(String spec) {
		TreeSet<Integer> columns = new TreeSet<Integer>();
		if (spec == null)
			return columns;
		for (String s : spec.split(",")) {
			s = s.trim();
			if (s.length() == 0)
				continue;
			try {
				int c = Integer.parseInt(s);
				// Keeps only positive numbers: "3,1,3,x,0" gives {1,3}.
				if (c > 0)
					columns.add(c);
			}
			catch (NumberFormatException e) {
				// not a column number
			}
		}
		return columns;
	}

	/** Sorts by the columns of the specification: "3,-5" or "3 asc,5 desc" (descending for 5). */
	private void sort(String spec) {
		if (spec.length() == 0)
			return;
		final ArrayList<int[]> keys = new ArrayList<int[]>();
		for (String s : spec.split(",")) {
			s = s.trim().toLowerCase();
			if (s.length() == 0)
				continue;
			// Either form marks descending: "-5" and "5 desc" both give the key {5,-1}.
			boolean desc = s.startsWith("-") || s.endsWith(" desc");
			// Removes every minus sign and both suffixes, leaving only the column number to parse.
			s = s.replace("-", "").replace(" desc", "").replace(" asc", "").trim();
			try {
				keys.add(new int[] { Integer.parseInt(s), desc ? -1 : 1 });
			}
			catch (NumberFormatException e) {
				// not a column number
			}
		}
		Collections.sort(rows, new Comparator<ArrayList>() {
			@SuppressWarnings("unchecked")
			public int compare(ArrayList r1, ArrayList r2) {
				for (int[] key : keys) {
					// A key past the end of a row reads as null.
					Object v1 = key[0] < r1.size() ? r1.get(key[0]) : null;
					Object v2 = key[0] < r2.size() ? r2.get(key[0]) : null;
					int c;
					// Nulls sort first when ascending and last when descending. Comparable values
					// of the same class compare naturally, and mixed types fall back to their
					// text, so 10 and "9" compare as "10" before "9".
					if (v1 == null)
						c = v2 == null ? 0 : -1;
					else if (v2 == null)
						c = 1;
					else if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
						c = ((Comparable) v1).compareTo(v2);
					else
						c = v1.toString().compareTo(v2.toString());
					// The key's sign flips the result for descending, and a tie goes on to the
					// next key.
					if (c != 0)
						return c * key[1];
				}
				// Rows tied on every key keep their order, since Collections.sort is stable.
				return 0;
			}
		});
	}
}
