/*
 * Lets a table ask for one row at a time, built from any persistent object it holds.
 */
package obvatia.util;

import java.util.ArrayList;

import obvatia.bl.PersistentObject;

/**
 * Makes the row of a table from a persistent object when the row is asked for: element 0
 * holds the ID of the object, element n the value of column n.
 */
public interface IPOTableRowHelper {

	ArrayList mapObjectToRow(PersistentObject po);
}
