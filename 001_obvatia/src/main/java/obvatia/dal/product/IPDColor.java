package obvatia.dal.product;

import obvatia.bl.product.Color;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence contract for Color rows, loaded within the caller's Transaction.
 */
public interface IPDColor extends IPersistenceDelegate<Color> {
    public ArrayList<Color> getCollectionForCombo(Transaction t,
                                                  SelectionCriteria sc) throws ServerArchipelException;

    /**
     * includeInactive widens the result to inactive colors as well.
     */
    public ArrayList<Color> getAllColorsForWeb(Transaction t, long idRA,
                                               boolean includeInactive) throws ServerArchipelException;
}
