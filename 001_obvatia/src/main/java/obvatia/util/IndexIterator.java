/*
 * Steps forward and backward over table row indexes and reports the first and last one.
 */
package obvatia.util;

/** Goes through the rows of a table model by their index. */
public interface IndexIterator {

	boolean hasNext();

	int getNextIndex();

	boolean hasPrevious();

	int getPreviousIndex();

	int getFirstIndex();

	int getLastIndex();
}
