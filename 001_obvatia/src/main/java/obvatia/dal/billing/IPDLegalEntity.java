/*
 * Declares LegalEntity queries: an existence check that takes only the Transaction, and a grid
 * listing filtered by SelectionCriteria.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.LegalEntity;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for LegalEntity.
 */
public interface IPDLegalEntity extends IPersistenceDelegate<LegalEntity> {

	boolean existsLegalEntity(Transaction trans) throws ServerArchipelException;

	/**
	 * Unlike most list methods in this package, the result is typed as ArrayList<LegalEntity>.
	 */
	ArrayList<LegalEntity> getCollectionForGrid(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
}
