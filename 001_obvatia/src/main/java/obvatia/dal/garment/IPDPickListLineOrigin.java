/*
 * Declares persistence for PickListLineOrigin records: issued and cancelled quantity updates, sum
 * and default quantity queries, and a relation check by table name and link ID, all inside a
 * caller's Transaction with failures reported as ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLineOrigin;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber2;
import obvatia.dto.product.DTOConfirmPicking;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDPickListLineOrigin extends IPersistenceDelegate<PickListLineOrigin> {

    /**
     * The table is passed as a name String together with the link ID.
     */
    boolean isPickListLineRelated(Transaction trans, String table
    ,long link_id) throws ServerArchipelException;
    void updatePickListIssuedQuantity(Transaction trans, long quantity,
				 long link_id,
                 int origin,
                 long srg_id,
                 int stockType,
                 long workorderId) throws ServerArchipelException;
	/**
	 * Differs from the overload above by taking a base-line table name and a
	 * picked-with-differences flag instead of stock and work order IDs, and returns a long where
	 * the other returns nothing.
	 */
	long updatePickListIssuedQuantity(Transaction trans, long quantity,
				 long link_id,
				 int origin,
				 String baseLineTable,
				 boolean pickedWithDifferences) throws ServerArchipelException;
	void updateCancelledQuantity(Transaction trans,
                         int cancelledQuantity,
                         long wolID,
                         int origin) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so callers must cast its elements themselves.
	 */
	ArrayList getAllPLLOriginForPickList(Transaction trans, long pickListId) throws ServerArchipelException;
	void updatePLIssuedQuantityFromPLBasedIssue(Transaction trans, long quantity,
				 long pickListId,
				 long pickListLineOriginId,
				 long workorderId
                 ) throws ServerArchipelException;
    PickListLineOrigin getDefaultIssueQty(Transaction trans,long pickListLineDetailId) throws ServerArchipelException;
	DTONumber2 getSumPLLOforOrigin(Transaction trans, long orderLineDetailId) throws ServerArchipelException;
	DTOConfirmPicking getPLLOSalesQuantities(Transaction trans, long salesLineId) throws ServerArchipelException;
}
