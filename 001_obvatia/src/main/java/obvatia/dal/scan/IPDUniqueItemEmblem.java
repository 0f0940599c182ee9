/*
 * Persistence contract for UniqueItemEmblem, used when emblems are put on a garment. Both list
 * methods take the garment's ID and, as the source, either a work order line or an emblem
 * template. hasEmblemsNotIn takes the garment with that same pair of sources, so one set of IDs
 * serves both fetching what to attach and testing for other emblems. The lists come back as raw
 * ArrayLists.
 */
package obvatia.dal.scan;

import java.util.ArrayList;
import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueItemEmblem extends IPersistenceDelegate<UniqueItemEmblem>
{
	/**
	 * The emblems of the work order line to put on the garment, each with the quantity the
	 * garment already carries of its emblem template line.
	 */
	ArrayList getUniqueItemEmblemsToAttachForWorkOrderLine(Transaction trans, long workOrderLineID, long uniqueItemID) throws ServerArchipelException;

	/**
	 * The emblems of the emblem template to put on the garment (only those it does not carry in
	 * full yet, when asked), each with the quantity it already carries.
	 */
	ArrayList getUniqueItemEmblemsToAttachForEmblemTemplate(Transaction trans, long emblemTemplateID, long uniqueItemID, boolean onlyMissing) throws ServerArchipelException;

	/**
	 * Whether the garment carries emblems of template lines other than those of the emblem
	 * template (when given) or of the work order line's emblems.
	 */
	boolean hasEmblemsNotIn(Transaction trans, long uniqueItemID, long emblemTemplateID, long workOrderLineID) throws ServerArchipelException;
}
