/*
 * Declares storage for OOSAction records with one list query whose selection is switched by the
 * hasADVANCEDPURCHASING flag.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.OOSAction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of oosaction.
 */
public interface IPDOOSAction extends IPersistenceDelegate<OOSAction> {

	ArrayList getAllOOSActions(Transaction trans, boolean hasADVANCEDPURCHASING) throws ServerArchipelException;
}
