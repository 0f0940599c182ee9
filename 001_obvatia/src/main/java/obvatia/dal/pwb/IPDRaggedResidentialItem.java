/*
 * Adds two lookups to RaggedResidentialItem persistence: an item ID from an ID-code string, and an
 * existence check for an ID code.
 */
package obvatia.dal.pwb;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.RaggedResidentialItem;
import obvatia.dal.IPersistenceDelegate;

public interface IPDRaggedResidentialItem extends IPersistenceDelegate<RaggedResidentialItem> {

	public long getRaggedResidentialItemID(Transaction trans, String idCodeStr) throws ServerArchipelException;
	/**
	 * Returns a long rather than a boolean. It takes a plant ID and the primaryID flag next to the
	 * text.
	 */
	public long existsRaggedItemForIDcode(Transaction trans, String text, long webUserPlantID, boolean primaryID) throws ServerArchipelException;

}
