/*
 * Declares reason code lookups for route transaction types: all codes for RA, codes available for
 * a given type, and codes for one specific type; the delegate is typed to PersistentObject.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for RouteTransTypeReasonCode.
 */
public interface IPDRouteTransTypeReasonCode extends IPersistenceDelegate<PersistentObject> {

	ArrayList getAllTransTypeReasonCodesForRA(Transaction trans) throws ServerArchipelException;

	ArrayList getAvailableReasonCodesForRouteTrans(Transaction trans, long routeTransactionType_ID) throws ServerArchipelException;

	ArrayList getReasonCodesForSpecificRouteTransactionType(Transaction trans, long routeTransactionType_ID) throws ServerArchipelException;
}
