/*
 * Persistence contract for saved grid views. For a grid it lists an owner's views, all views, or
 * the owner's personal non-shared ones. It also finds the grid's last view or a view by its
 * description.
 */
package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.applicationaccess.GridView;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDGridView extends IPersistenceDelegate<GridView> {

	public ArrayList<GridView> getGridViewsForGrid(Transaction trans, long gridID, long ownerID) throws ServerArchipelException;

	public GridView getLastGridView(Transaction trans, long gridID) throws ServerArchipelException;

	public ArrayList<GridView> getAllGridViewsForGrid(Transaction trans, long gridID) throws ServerArchipelException;

	public ArrayList<GridView> getPersonalNonSharedGridViews(Transaction trans, long gridID, long ownerID) throws ServerArchipelException;

	public GridView findGridViewByName(Transaction trans, String description, long gridID) throws ServerArchipelException;

}
