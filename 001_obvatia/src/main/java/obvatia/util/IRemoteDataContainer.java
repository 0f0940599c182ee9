/*
 * Contract for a server-side row cache that a client pages through by name. Rows are changed by
 * object, removed by ID, sorted by column specification on read, and released to free memory.
 */
package obvatia.util;

import java.util.ArrayList;

import obvatia.dto.util.DTORemoteDataContainerInfo;

/**
 * The rows of a table kept on the server in the session of a client (registered under a
 * name, see AppServer.registerRemoteDataContainer), which the client reads a chunk at a time.
 * A row holds the ID of its object in element 0 and the value of column n in element n.
 */
public interface IRemoteDataContainer<T> {

	void addObject(T object);

	void updateObject(T object);

	/**
	 * Removal needs only the ID, because each row keeps it in element 0.
	 */
	void deleteObject(long id);

	/** Forgets the rows. */
	void releaseMemory();

	/**
	 * The rows read so far and the next chunkSize rows (every row when chunkSize is 0 or less),
	 * sorted by the sort specification; each row holds its ID and the visible columns, in the
	 * order of their numbers.
	 */
	ArrayList getRows(String visibleColumns, String sortedColumns, int chunkSize);

	/** Whether every row has been read. */
	boolean isFetchAllDone();

	int getNoOfRecords();

	/** What the client needs to read the container registered under uuid. */
	DTORemoteDataContainerInfo getDTORemoteDataContainerInfo(String uuid);
}
