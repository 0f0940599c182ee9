/*
 * Adapts an IPOTableRowHelper to the ITableRowHelper that RemoteDataContainer expects by casting
 * each object to PersistentObject. With rowsMapped false every object in the list is mapped on
 * construction, and an object that is not a PersistentObject fails with ClassCastException.
 */
package obvatia.util;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;

/** A RemoteDataContainer made from persistent objects, each mapped to its row by the row helper. */
public class PORemoteDataContainer extends RemoteDataContainer {

	public PORemoteDataContainer(List objects, final IPOTableRowHelper tableRowHelper) {
		super(objects, new ITableRowHelper() {
			public ArrayList mapObjectToRow(Object object) {
				return tableRowHelper.mapObjectToRow((PersistentObject) object);
			}
		}, false);
	}
}
