/*
 * Lets a table build its rows from plain objects instead of persistent ones.
 */
package obvatia.util;

import java.util.ArrayList;

/**
 * Makes the row of a table from an object: element 0 holds the ID of the object, element n
 * the value of column n.
 */
public interface ITableRowHelper {

	ArrayList mapObjectToRow(Object object);
}
