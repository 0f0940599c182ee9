package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PackingNoteLinePerDelScheme.
 */
public interface IPDPackingNoteLinePerDelScheme extends IPersistenceDelegate<PackingNoteLinePerDelScheme> {

	ArrayList loadAll(Transaction trans, long iD) throws ServerArchipelException;

	void storeAll(Transaction trans, long iD, ArrayList allDeliverySchemes) throws ServerArchipelException;
}
