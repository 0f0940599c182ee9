/*
 * Declares persistence for OR labels per workstation on the generic delegate, adding a removal and
 * an update that receives both the new and the previous object.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.dal.IPersistenceDelegate;

public interface IPDOrLabelsPerWorkstation extends IPersistenceDelegate<OrLabelsPerWorkstation> {

	public void removeObject(Transaction trans, PersistentObject obj) throws ServerArchipelException;
	public void updateORLabelForWorkstation(Transaction trans, OrLabelsPerWorkstation obj, OrLabelsPerWorkstation prev) throws ServerArchipelException;

}
